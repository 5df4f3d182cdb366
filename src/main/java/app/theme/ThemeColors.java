package app.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import resources.AttributeResolver;

/** A utility class providing theme color and effects. */
public class ThemeColors {

  /** Returns the color with its alpha scaled by the given alpha (0-255). */
  public static int withAlpha(int color, int alpha) {
    // The alpha is scaled, not replaced: alpha 128 with alpha 128 gives 128*128/255 = 64.
    return ColorUtils.setAlphaComponent(color, Color.alpha(color) * alpha / 255);
  }

  /** Returns the color from the theme for the given attribute ID or a default color. */
  public static int getThemeColor(Context context, int attributeId, int defaultColor) {
    TypedValue typedValue = AttributeResolver.resolve(context, attributeId);
    // A null resolution falls back to the default color.
    return typedValue == null ? defaultColor : resolveColor(context, typedValue);
  }

  /** Returns the color from the theme for the given attribute ID, which must be set. */
  public static int getColorByName(Context context, int attributeId, String componentName) {
    return resolveColor(
        context, AttributeResolver.resolveOrThrow(context, attributeId, componentName));
  }

  /** Returns the color from the view's context theme for the given attribute ID. */
  public static int getViewThemeColor(View view, int attributeId) {
    return resolveColor(view.getContext(), AttributeResolver.resolveOrThrowForView(view, attributeId));
  }

  /** Returns the color from the view's theme for the given attribute ID or a default color. */
  public static int getThemeColorOr(View view, int attributeId, int defaultColor) {
    return getThemeColor(view.getContext(), attributeId, defaultColor);
  }

  /** Returns the color state from the theme for the given attribute ID or a default color. */
  public static ColorStateList getThemeColorStateList(
      Context context, int attributeId, ColorStateList defaultColor) {
    TypedValue typedValue = AttributeResolver.resolve(context, attributeId);
    ColorStateList colorStateList = typedValue == null ? null : resolveColorStateList(context, typedValue);
    // Also falls back when the resource lookup yields no list.
    return colorStateList != null ? colorStateList : defaultColor;
  }

  /**
   * Returns true if the given color is considered light.
   *
   * <p>The current implementation determines this by using the relative luminance of the color.
   */
  public static boolean isLight(int color) {
    // Fully transparent is never light. The threshold is 0.5 relative luminance: white (1.0) is
    // light, mid grey 0x808080 (about 0.22) is not.
    return color != Color.TRANSPARENT && ColorUtils.calculateLuminance(color) > 0.5d;
  }

  /** Returns the color resulting from compositing the overlay over the background. */
  public static int compositeOver(int background, int overlay) {
    // compositeColors takes the foreground first, hence the swapped order.
    return ColorUtils.compositeColors(overlay, background);
  }

  /**
   * Returns the color resulting from compositing the second color, with its alpha scaled by the
   * ratio, over the first color.
   */
  public static int blendColors(int color1, int color2, float ratio) {
    // The ratio scales color2's own alpha: opaque color2 at 0.25 gets alpha round(255*0.25) = 64.
    return compositeOver(
        color1, ColorUtils.setAlphaComponent(color2, Math.round(Color.alpha(color2) * ratio)));
  }

  /**
   * Blends the two colors resolved from the given attributes for the view's context theme, as
   * {@link #blendColors(int, int, float)} does.
   */
  public static int blendThemeColors(View view, int attributeColor1, int attributeColor2, float ratio) {
    return blendColors(getViewThemeColor(view, attributeColor1), getViewThemeColor(view, attributeColor2), ratio);
  }

  /** Returns the color of the resolved value, loading it from resources when it refers to one. */
  private static int resolveColor(Context context, TypedValue typedValue) {
    // A non-zero resourceId means the attribute points to a color resource; otherwise data holds
    // the color itself.
    return typedValue.resourceId != 0 ? ContextCompat.getColor(context, typedValue.resourceId) : typedValue.data;
  }

  /** Returns the color state of the resolved value, loading it from resources when it refers to one. */
  private static ColorStateList resolveColorStateList(Context context, TypedValue typedValue) {
    return typedValue.resourceId != 0
        ? ContextCompat.getColorStateList(context, typedValue.resourceId)
        : ColorStateList.valueOf(typedValue.data);
  }
}
