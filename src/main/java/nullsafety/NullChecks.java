package nullsafety;

/** Null checks that the database classes run on their arguments and results. */
public final class NullChecks {
  private NullChecks() {
  }

  /** Throws when a parameter that must not be null is null, naming the parameter. */
  public static void requireParameterNotNull(Object value, String name) {
    if (value == null) {
      throw new NullPointerException("Parameter specified as non-null is null: " + name);
    }
  }

  /** Throws when a value that must be set, such as an opened database, is null. */
  public static void requireNotNull(Object value) {
    if (value == null) {
      throw new NullPointerException();
    }
  }

  /** Throws when an expression that must not yield null did, naming the expression. */
  public static void requireExpressionNotNull(Object value, String expression) {
    if (value == null) {
      throw new NullPointerException(expression + " must not be null");
    }
  }
}
