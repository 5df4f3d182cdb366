/*
 * Robolectric tests that drive the app's activity through location access and route tracking,
 * using the helpers it inherits from AppTest. The first test declines the location dialog and then
 * allows the request made on a tap of routeoff, expecting LocationMonitoringService to start. The
 * second test grants location, turns tracking on through two dialogs and permission requests, and
 * feeds three fixes. It then checks the drawn line and its distance, saves it under a name, and
 * works the saved route through options-menu items. allowRequested asserts each request code, so
 * 123, 126 and 127 must match the codes the activity sends.
 */
package garnera.WildGameTracker

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.widget.EditText
import android.widget.TextView
import app.database.RouteDbHelper
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class TrackingTest : AppTest() {

    /** Answers the app's last permission request as the system does once the user allows it. */
    private fun allowRequested(code: Int) {
        // Robolectric only records a permission request and never answers it. This grants the
        // permissions in the shadow app, so later permission checks pass, and then delivers the
        // result by hand.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(code, request.requestCode)
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        // Gives one PERMISSION_GRANTED per requested permission, so the results array is as long
        // as the permissions array.
        activity.onRequestPermissionsResult(code, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        idle()
    }

    /**
     * Reads every row as columns 1 to 4: an int, two doubles and a string. Column 0 is skipped.
     * The sequence ends at the first null, which comes once moveToNext is false, and use closes
     * the cursor.
     */
    private fun routeRows() = RouteDbHelper(app).allRoutes.use { c ->
        generateSequence { if (c.moveToNext()) listOf(c.getInt(1), c.getDouble(2), c.getDouble(3), c.getString(4)) else null }.toList()
    }

    @Test
    fun aFreshInstallAsksForLocationWhenTrackingIsTurnedOn() {
        start()
        assertEquals("Enable Location Access", shadowOf(dialog()).title)
        dialogButton(AlertDialog.BUTTON_NEGATIVE)
        click(R.id.routeoff)
        allowRequested(123)
        // nextStartedService takes the oldest service start from the shadow's queue, so this sees
        // the start caused by the allowed request.
        assertEquals(LocationMonitoringService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun aRouteIsTrackedSavedShownAndDeleted() {
        grantLocation()
        start()
        assertEquals(LocationMonitoringService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        click(R.id.routeoff)
        assertEquals("Enable Route Tracking", shadowOf(dialog()).title)
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        allowRequested(126)
        assertEquals("Enable Notifications", shadowOf(dialog()).title)
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        allowRequested(127)
        assertTrue(view<TextView>(R.id.info).text.contains("Track: On"))
        assertTrue(prefs().getBoolean("routeTracking", false))

        val points = listOf(LatLng(46.87365, -114.0115), LatLng(46.87465, -114.01152), LatLng(46.87565, -114.01153))
        points.forEach { fix(it.latitude, it.longitude) }
        // single() fails unless exactly one line exists, so the three fixes must extend one
        // polyline rather than add one each.
        val track = map.polylines.single()
        assertEquals(points, track.points)
        // The test calls the map's listener itself in place of a tap, and idle() runs whatever the
        // click posted to the main thread.
        map.onPolylineClickListener.onPolylineClick(track)
        idle()
        // The fixes are 0.001 degrees of latitude apart, about 111.2 m each. Two legs make about
        // 222.4 m, and 222.4 / 0.9144 is about 243 yd.
        assertTrue(shows("Distance Travelled: 243 yd"))

        click(R.id.routeon)
        chooseItem(1)
        (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as EditText).setText("Ridge")
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        assertTrue(view<TextView>(R.id.info).text.contains("Track: Off"))
        assertTrue(map.polylines.isEmpty())
        // Saving writes one row per fix, and the first row holds 0, the first fix's coordinates
        // and the name typed into the dialog.
        assertEquals(3, routeRows().size)
        assertEquals(listOf(0, 46.87365, -114.0115, "Ridge"), routeRows()[0])
        val label = "Ridge - 243 yd - " + SimpleDateFormat("MM/dd/yy", Locale.US).format(Date())
        controller.pause()
        assertEquals(label, prefs().getString("routeList0", null))
        controller.resume()
        idle()
        // A fresh RoboMenu is prepared by the activity, and item 106's submenu must list the saved
        // route as item 23 under the stored label.
        val menu = org.robolectric.fakes.RoboMenu(activity)
        activity.onPrepareOptionsMenu(menu)
        assertEquals(label, menu.findItem(106).subMenu!!.findItem(23).title)

        menu(23)
        assertEquals(points, map.polylines.single().points)
        menu(31)
        assertTrue(map.polylines.isEmpty())

        // Menu 23 draws the saved route again. Menu 11 followed by a click on the line must leave
        // the map empty and rename every row to Empty.
        menu(23)
        menu(11)
        map.onPolylineClickListener.onPolylineClick(map.polylines.single())
        idle()
        assertTrue(map.polylines.isEmpty())
        assertTrue(routeRows().all { it[3] == "Empty" })
        menu(12)
        menu(23)
        assertTrue(shows(string(R.string.info_route_none)))
    }
}
