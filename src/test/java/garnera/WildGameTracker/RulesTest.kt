/*
 * Reaches private helpers of the running WildGameTracker activity by reflection and checks their
 * answers directly, along with a few menu-driven behaviours such as snackbar actions and the
 * eight-slot link and route lists. Most tests call start first, because the helpers run on the
 * live activity and read its current settings, such as the unit system chosen with menu items 19
 * and 20. Dates are built in MM/dd/yy relative to today, so some expected answers depend on where
 * today falls in its month and year.
 */
package garnera.WildGameTracker

import android.location.Location
import app.database.RouteDbHelper
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenu
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** The rules the jobs rest on, reached in the running activity. */
@RunWith(RobolectricTestRunner::class)
class RulesTest : AppTest() {
    /**
     * Finds the activity method by name alone; single() throws if the name is missing or
     * overloaded. Setting isAccessible lets private methods be invoked. The varargs are spread
     * into invoke, so the arguments must fit the method's parameter types.
     */
    private fun call(name: String, vararg args: Any?): Any? =
        WildGameTracker::class.java.declaredMethods.single { it.name == name }
            .apply { isAccessible = true }.invoke(activity, *args)

    /**
     * Today's date shifted by the given Calendar field and amount, in MM/dd/yy. For example, DATE,
     * -3 gives three days ago, and YEAR, -1 gives the same day last year.
     */
    private fun date(field: Int, amount: Int): String =
        SimpleDateFormat("MM/dd/yy", Locale.US).format(Calendar.getInstance().apply { add(field, amount) }.time)

    /**
     * Runs all eight filters, index 0 to 7, on one date and collects the eight answers.
     */
    private fun filters(date: String) = (0..7).map { call("isDateFilterMatch", it, date) as Boolean }

    @Test
    fun dateFilters() {
        start()
        fun match(m1: String, m2: String, d1: String, d2: String, y1: String, y2: String) =
            call("matchDate", m1, m2, d1, d2, y1, y2, 7) as Boolean
        assertTrue(match("03", "03", "10", "17", "25", "25"))
        assertFalse(match("03", "03", "10", "18", "25", "25"))
        // Across a month end: 3 + 28 - 27 = 4 days; across New Year 3 + 31 - 29 = 5.
        assertTrue(match("03", "02", "03", "27", "25", "25"))
        assertTrue(match("01", "12", "03", "29", "25", "24"))
        assertFalse(match("01", "12", "03", "20", "25", "24"))
        // Months two apart never match, and a month that is not a number gives false rather than
        // an exception.
        assertFalse(match("03", "05", "01", "01", "25", "25"))
        assertFalse(match("xx", "05", "01", "01", "25", "25"))

        val today = date(Calendar.DATE, 0)
        // Today passes every filter except index 7, which matches nothing here.
        assertEquals(listOf(true, true, true, true, true, true, true, false), filters(today))
        // A date one year back passes only filters 4 to 6.
        assertEquals(listOf(false, false, false, false, true, true, true, false), filters(date(Calendar.YEAR, -1)))
        val threeDaysAgo = date(Calendar.DATE, -3)
        // In MM/dd/yy, substring(6) is the two-digit year and substring(0, 2) the month. These
        // flags say whether three days ago fell in the current year and month, since near a month
        // or year end the expected answers change.
        val sameYear = threeDaysAgo.endsWith(today.substring(6))
        val sameMonth = threeDaysAgo.startsWith(today.substring(0, 2))
        assertEquals(listOf(false, sameYear, sameMonth && sameYear, sameYear, false, true, sameMonth, false), filters(threeDaysAgo))
    }

    @Test
    fun validDates() {
        // isValidDate is static and needs no started activity. It refuses an impossible month or
        // day, unpadded fields, a four-digit year and a blank string.
        assertTrue(WildGameTracker.isValidDate("12/15/26", "MM/dd/yy"))
        assertFalse(WildGameTracker.isValidDate("13/01/26", "MM/dd/yy"))
        assertFalse(WildGameTracker.isValidDate("02/30/26", "MM/dd/yy"))
        assertFalse(WildGameTracker.isValidDate("1/5/26", "MM/dd/yy"))
        assertFalse(WildGameTracker.isValidDate("12/15/2026", "MM/dd/yy"))
        assertFalse(WildGameTracker.isValidDate("        ", "MM/dd/yy"))
    }

    @Test
    fun distancesInBothUnitSystems() {
        start()
        menu(20)
        // Metres are cut, not rounded: 850.7 reads 850 and 999.9 reads 999. From 1000 m up the
        // value switches to kilometres with one decimal.
        assertEquals(listOf("850 m", "999 m", "1.0 km", "2.5 km"), listOf(850.7f, 999.9f, 1000f, 2500f).map { call("formatDistance", it) })
        menu(19)
        // In imperial units 500 m is 546.8 yd, shown as 546. 1608.4 m is 1758.97 yd and stays in
        // yards because it is under a mile of 1609.344 m. 2000 m is 1.2427 mi, shown as 1.24 mi.
        assertEquals(listOf("546 yd", "1758 yd", "1.24 mi"), listOf(500f, 1608.4f, 2000f).map { call("formatDistance", it) })

        val points = arrayListOf(LatLng(50.0, -110.0), LatLng(50.001, -110.0), LatLng(50.001, -109.999))
        // The expected length is the sum of the two legs measured by Location.distanceBetween, one
        // leg north and one east.
        val expected = FloatArray(1).also { Location.distanceBetween(50.0, -110.0, 50.001, -110.0, it) }[0] +
            FloatArray(1).also { Location.distanceBetween(50.001, -110.0, 50.001, -109.999, it) }[0]
        assertEquals(expected, call("computeTrackDistance", points) as Float, 0.01f)
        // A track of one point or none has no legs, so its length is 0.
        assertEquals(0f, call("computeTrackDistance", arrayListOf(LatLng(1.0, 1.0))))
        assertEquals(0f, call("computeTrackDistance", arrayListOf<LatLng>()))
    }

    @Test
    fun timestamps() {
        start()
        assertEquals("Deer", call("appendTimestamp", false, "Deer"))
        // With the flag set, the text gets a 12-hour time such as 07:45 PM between dashes; without
        // it, the text comes back unchanged.
        assertTrue((call("appendTimestamp", true, "Deer") as String).matches(Regex("Deer - (0\\d|1[0-2]):[0-5]\\d [AP]M - ")))
    }

    @Test
    fun snackbarActionsFollowTheMode() {
        start()
        addMarker(45.0, -100.0, "a")
        // The first launch hint is acknowledged with Ok.
        assertTrue(shows(string(R.string.instruct_long_press)))
        snackbarAction("Ok")
        // Delete modes end with Done.
        menu(9)
        snackbarAction("Done")
        assertTrue(shows(string(R.string.info_delete_off)))
        // Once Done has ended delete mode, a tap on the marker no longer removes it.
        tap(markerAt(45.0, -100.0))
        assertEquals(1, map.markers.size)
        // Picking a marker to send or navigate to is called off with Cancel.
        click(R.id.navigate)
        snackbarAction("Cancel")
        tap(markerAt(45.0, -100.0))
        // After Cancel, tapping the marker starts no activity.
        assertEquals(null, nextStarted())
        // In the default mode a lasting bar closes with X.
        call("showActionSnackbar", activity, R.string.info_delete_off, -2)
        snackbarAction("X")
        assertFalse(shows(string(R.string.info_delete_off)))
    }

    @Test
    fun linkSlotsFormARingOfEightNewestFirst() {
        start()
        // Nine links go into eight slots: the newest comes first, the first link drops off, and
        // Add Link stays last.
        for (i in 1..9) {
            menu(8)
            (org.robolectric.Shadows.shadowOf(dialog()).view as android.widget.EditText).setText("https://l$i.example/")
            dialogButton(android.app.AlertDialog.BUTTON_POSITIVE)
        }
        val menu = RoboMenu(activity)
        activity.onPrepareOptionsMenu(menu)
        val links = menu.findItem(100).subMenu!!
        assertEquals(listOf(9, 8, 7, 6, 5, 4, 3, 2).map { "https://l$it.example/" } + "Add Link",
            (0 until links.size()).map { links.getItem(it).title.toString() })
        // The newest link holds item id 0, the id that menu(0) opens in the link test.
        assertEquals(0, links.getItem(0).itemId)
    }

    @Test
    fun routeSlotsFormARingOfEightNewestFirst() {
        start()
        for (i in 1..9) {
            // Each route gets two points 0.001 degrees apart at latitude i, so every save stores a
            // distinct, non-empty track.
            activity.getRoutePoints()!!.apply { clear(); add(LatLng(i.toDouble(), 0.0)); add(LatLng(i.toDouble(), 0.001)) }
            call("saveRoute", "r$i")
        }
        val menu = RoboMenu(activity)
        activity.onPrepareOptionsMenu(menu)
        val routes = menu.findItem(106).subMenu!!
        assertEquals(listOf(9, 8, 7, 6, 5, 4, 3, 2).map { "r$it" } + "Hide Route",
            (0 until routes.size()).map { routes.getItem(it).title.toString().substringBefore(" - ") })
        assertEquals(23, routes.getItem(0).itemId)
        // Slot 0 now holds only the ninth route's points.
        val slot0 = RouteDbHelper(app).allRoutes.use { c ->
            generateSequence { if (c.moveToNext()) c.getInt(1) to c.getString(4) else null }.filter { it.first == 0 }.toList()
        }
        assertEquals(listOf(0 to "r9", 0 to "r9"), slot0)
    }
}
