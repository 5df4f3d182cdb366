package nullsafety;

/** Marks the synthetic constructor of a companion; it is only ever passed as null. */
public final class ConstructorMarker {
  private ConstructorMarker() {
  }
}
