/*
 * Checks the theme color helpers against a Material Light activity, whose theme sets colorAccent,
 * and against a wrapper context whose empty theme sets nothing. Lookups must either resolve or
 * fall back, and the throwing lookups must name the component and the attribute. The color math
 * for lightness, alpha, compositing and blending is checked against fixed values.
 */
package app.theme

import android.app.Activity
import android.content.ContextWrapper
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Color
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeColorsTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).create().get().apply {
        setTheme(android.R.style.Theme_Material_Light)
    }

    /** A context whose theme sets nothing. */
    private val bare = object : ContextWrapper(activity) {
        // newTheme starts with no style applied, so every attribute lookup on it fails.
        val empty: Resources.Theme = activity.resources.newTheme()
        override fun getTheme() = empty
    }

    @Test
    fun themeColorsResolveOrFallBack() {
        // This is the accent the Material Light theme resolves to here, and every helper that
        // resolves must return it.
        val accent = 0xFF008577.toInt()
        assertEquals(accent, ThemeColors.getThemeColor(activity, android.R.attr.colorAccent, Color.RED))
        assertEquals(accent, ThemeColors.getColorByName(activity, android.R.attr.colorAccent, "Button"))
        assertEquals(accent, ThemeColors.getViewThemeColor(View(activity), android.R.attr.colorAccent))
        assertEquals(accent, ThemeColors.getThemeColorStateList(activity, android.R.attr.colorAccent, null).defaultColor)
        assertEquals(Color.RED, ThemeColors.getThemeColor(bare, android.R.attr.colorAccent, Color.RED))
        assertEquals(Color.RED, ThemeColors.getThemeColorOr(View(bare), android.R.attr.colorAccent, Color.RED))
        val fallback = ColorStateList.valueOf(Color.BLUE)
        // assertSame requires the fallback list itself to come back, not a list built from it.
        assertSame(fallback, ThemeColors.getThemeColorStateList(bare, android.R.attr.colorAccent, fallback))
    }

    @Test
    fun theThrowingLookupNamesTheComponent() {
        try {
            ThemeColors.getColorByName(bare, android.R.attr.colorAccent, "MapButton")
            fail()
        } catch (e: IllegalArgumentException) {
            // The prefix matches AttributeResolver's message, with the resource name in
            // package:type/entry form.
            assertTrue(e.message!!, e.message!!.startsWith("MapButton requires a value for the android:attr/colorAccent attribute"))
        }
        try {
            ThemeColors.getViewThemeColor(View(bare), android.R.attr.colorAccent)
            fail()
        } catch (e: IllegalArgumentException) {
            // For a view, the component name is the view's canonical class name.
            assertTrue(e.message!!, e.message!!.startsWith("android.view.View requires"))
        }
    }

    @Test
    fun lightnessFollowsRelativeLuminance() {
        // Relative luminance is about 1.0 for white and about 0.93 for yellow. Mid grey, at about
        // 0.22, and blue, at about 0.07, must count as dark.
        assertTrue(ThemeColors.isLight(Color.WHITE))
        assertTrue(ThemeColors.isLight(Color.YELLOW))
        assertFalse(ThemeColors.isLight(0xFF808080.toInt()))
        assertFalse(ThemeColors.isLight(Color.BLUE))
        // Transparent has black color channels and must count as dark.
        assertFalse(ThemeColors.isLight(Color.TRANSPARENT))
    }

    @Test
    fun alphaAndCompositingArithmetic() {
        // The expected value shows the new alpha multiplies the old: 128 × 128 / 255 is about 64,
        // which is 0x40, while the red channel stays as it was.
        assertEquals(0x40FF0000, ThemeColors.withAlpha(0x80FF0000.toInt(), 128))
        assertEquals(Color.RED, ThemeColors.withAlpha(Color.RED, 255))
        // Opaque overlay hides the background; a transparent one leaves it.
        assertEquals(Color.BLUE, ThemeColors.compositeOver(Color.RED, Color.BLUE))
        assertEquals(Color.RED, ThemeColors.compositeOver(Color.RED, Color.TRANSPARENT))
        // Half white over black gives mid grey.
        assertEquals(0xFF808080.toInt(), ThemeColors.compositeOver(Color.BLACK, 0x80FFFFFF.toInt()))
        // Blue at ratio 0.25 gets alpha 64 over white: 255 - 255*64/255 = 191 left of red and green.
        assertEquals(Color.rgb(191, 191, 255), ThemeColors.blendColors(Color.WHITE, Color.BLUE, 0.25f))
        // A ratio of 0 returns the first color unchanged.
        assertEquals(Color.WHITE, ThemeColors.blendColors(Color.WHITE, Color.BLUE, 0f))
    }
}
