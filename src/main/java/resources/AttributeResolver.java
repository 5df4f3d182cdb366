/*
 * Looks attributes up in a context's theme. When the theme leaves an attribute unset, the lookup
 * either returns null or throws an error naming the component and the attribute's resource name.
 */
package resources;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

/** Resolves attributes of a context's theme. */
public final class AttributeResolver {
  private AttributeResolver() {
  }

  /** Returns the attribute's value in the theme, or null when the theme does not set it. */
  public static TypedValue resolve(Context context, int attributeId) {
    TypedValue typedValue = new TypedValue();
    // With resolveRefs true, references are followed through to the final value. Each call fills a
    // fresh TypedValue, so a caller can keep the result.
    return context.getTheme().resolveAttribute(attributeId, typedValue, true) ? typedValue : null;
  }

  /** Returns the attribute's value, or throws naming the component that needs it set. */
  public static TypedValue resolveOrThrow(Context context, int attributeId, String componentName) {
    TypedValue typedValue = resolve(context, attributeId);
    if (typedValue == null) {
      // getResourceName gives the package:type/entry form, for example android:attr/colorAccent as
      // the theme test expects. An unknown id makes it throw NotFoundException instead of this
      // exception.
      throw new IllegalArgumentException(String.format(
          "%1$s requires a value for the %2$s attribute to be set in your app theme.",
          componentName, context.getResources().getResourceName(attributeId)));
    }
    return typedValue;
  }

  /** As resolveOrThrow, on the view's theme, naming the view's class. */
  public static TypedValue resolveOrThrowForView(View view, int attributeId) {
    // getCanonicalName is null for anonymous and local classes, and the message then starts with
    // null.
    return resolveOrThrow(view.getContext(), attributeId, view.getClass().getCanonicalName());
  }
}
