/*
 * Stand-in for androidx.core.content.ContextCompat (AndroidX is served only as an AAR that this
 * build cannot use): the members the project calls, over the framework's own calls.
 */
package androidx.core.content;

import android.content.Context;
import android.content.res.ColorStateList;

public final class ContextCompat {
  private ContextCompat() {
  }

  public static int getColor(Context context, int id) {
    // Framework call only; the library also covers platforms that lack Context.getColor.
    return context.getColor(id);
  }

  public static ColorStateList getColorStateList(Context context, int id) {
    return context.getColorStateList(id);
  }

  public static int checkSelfPermission(Context context, String permission) {
    return context.checkSelfPermission(permission);
  }
}
