/*
 * Stand-in for androidx.core.graphics.ColorUtils (AndroidX is served only as an AAR that this
 * build cannot use): the colour arithmetic that the project calls, written from its callers.
 */
package androidx.core.graphics;

import android.graphics.Color;

public final class ColorUtils {
  private ColorUtils() {
  }

  /** The colour with its alpha replaced by the given one (0-255). */
  public static int setAlphaComponent(int color, int alpha) {
    if (alpha < 0 || alpha > 255) {
      throw new IllegalArgumentException("alpha must be between 0 and 255.");
    }
    return (color & 0x00ffffff) | (alpha << 24);
  }

  /** Relative luminance of the colour, 0 for black to 1 for white (WCAG, sRGB). */
  public static double calculateLuminance(int color) {
    return 0.2126 * linear(Color.red(color)) + 0.7152 * linear(Color.green(color))
        + 0.0722 * linear(Color.blue(color));
  }

  private static double linear(int channel) {
    double c = channel / 255.0;
    return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
  }

  /** The foreground composited over the background with the source-over rule. */
  public static int compositeColors(int foreground, int background) {
    int fa = Color.alpha(foreground);
    int ba = Color.alpha(background);
    int a = 0xff - (0xff - ba) * (0xff - fa) / 0xff;
    return Color.argb(a,
        channel(Color.red(foreground), fa, Color.red(background), ba, a),
        channel(Color.green(foreground), fa, Color.green(background), ba, a),
        channel(Color.blue(foreground), fa, Color.blue(background), ba, a));
  }

  private static int channel(int fc, int fa, int bc, int ba, int a) {
    if (a == 0) {
      return 0;
    }
    return (0xff * fc * fa + bc * ba * (0xff - fa)) / (a * 0xff);
  }
}
