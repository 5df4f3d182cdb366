/*
 * Gives tests a user's view of the app. start launches the main activity through its launch
 * intent. Each helper acts on a view, dialog, menu or map listener and then drains the main
 * looper, so its effects are in place before the next assertion. Location fixes go through the
 * real LocationMonitoringService run by Robolectric, and that service is destroyed after each
 * test.
 */
package garnera.WildGameTracker

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog

/** Starts the app as the launcher does and acts as its user; Robolectric plays the system. */
abstract class AppTest {
    val app: Application = RuntimeEnvironment.getApplication()
    lateinit var controller: ActivityController<WildGameTracker>
    val activity: WildGameTracker get() = controller.get()
    /**
     * Throws if the activity has no map yet.
     */
    val map: GoogleMap get() = activity.map!!
    /**
     * The service is built on the first fix and reused, so one instance handles every fix in a
     * test.
     */
    private var service: ServiceController<LocationMonitoringService>? = null

    fun grantLocation() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    )

    fun prefs(name: String = "MyPrefsFile") = app.getSharedPreferences(name, 0)

    fun start(): WildGameTracker {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        // setup runs create, start, postCreate, resume and visible, so the activity is fully on
        // screen.
        controller = Robolectric.buildActivity(WildGameTracker::class.java, launch).setup()
        idle()
        return activity
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun <T : View> view(id: Int): T = activity.findViewById(id)

    /** Taps a view, which only a view on screen takes. */
    fun click(id: Int) {
        // performClick works on hidden views as well, so this check makes a tap on a view the user
        // could not see fail.
        check(view<View>(id).isShown) { "view ${app.resources.getResourceEntryName(id)} is not on screen" }
        view<View>(id).performClick()
        idle()
    }

    /** Taps whichever of the views is on screen. */
    fun clickShown(vararg ids: Int) = click(ids.single { view<View>(it).isShown })

    /** Turns a number picker to the value, as a swipe on it does. */
    fun pick(id: Int, value: Int) {
        val picker = view<NumberPicker>(id)
        val old = picker.value
        // Setting the value in code does not notify the listener, so the shadow's listener is
        // called with the old and new values, as a swipe would.
        picker.value = value
        shadowOf(picker).onValueChangeListener.onValueChange(picker, old, value)
    }

    fun type(id: Int, text: String) = view<EditText>(id).setText(text)

    fun menu(id: Int) {
        shadowOf(activity).clickMenuItem(id)
        idle()
    }

    /** The texts of the visible views, the snackbar's among them. */
    fun screenTexts(root: View = activity.window.decorView): List<String> {
        // A view that is gone or invisible hides its whole subtree.
        if (root.visibility != View.VISIBLE) return emptyList()
        // Buttons and edit texts are TextViews too, so their labels and typed text are included.
        val own = if (root is TextView && root.text.isNotEmpty()) listOf(root.text.toString()) else emptyList()
        return own + if (root is ViewGroup) (0 until root.childCount).flatMap { screenTexts(root.getChildAt(it)) } else emptyList()
    }

    /**
     * This is a substring match, so a message with extra text around it still counts.
     */
    fun shows(text: String) = screenTexts().any { it.contains(text) }

    fun string(id: Int): String = app.getString(id)

    /** Taps the button of the snackbar on screen. */
    fun snackbarAction(label: String) {
        // The search is depth first. The first shown TextView whose text equals the label wins,
        // and if none is found the !! below throws.
        fun find(v: View): View? = if (v is TextView && v.text == label && v.isShown) v
            else if (v is ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) } else null
        find(activity.window.decorView)!!.performClick()
        idle()
    }

    /**
     * This is the most recent AlertDialog shown, and chooseItem and dialogButton act on it.
     */
    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    fun chooseItem(index: Int) {
        shadowOf(dialog()).clickOnItem(index)
        idle()
    }

    fun dialogButton(which: Int) {
        dialog().getButton(which).performClick()
        idle()
    }

    fun longPress(lat: Double, lon: Double) {
        // Calls the listener the activity set on the map, as a long press on the map itself would.
        map.onMapLongClickListener.onMapLongClick(LatLng(lat, lon))
        idle()
    }

    fun tapMap(lat: Double, lon: Double) {
        map.onMapClickListener.onMapClick(LatLng(lat, lon))
        idle()
    }

    fun tap(marker: Marker) {
        map.onMarkerClickListener.onMarkerClick(marker)
        idle()
    }

    /**
     * Coordinates must match exactly, and the call fails unless exactly one marker sits there.
     */
    fun markerAt(lat: Double, lon: Double): Marker = map.markers.single { it.position == LatLng(lat, lon) }

    /**
     * Takes the oldest activity start not yet read, so each call sees the next one in turn.
     */
    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /** Fills the add form opened by a long press and submits it. */
    fun addMarker(lat: Double, lon: Double, notes: String, date: String? = null) {
        longPress(lat, lon)
        type(R.id.Notes, notes)
        if (date != null) type(R.id.DateEdit, date)
        click(R.id.Submit)
    }

    /** Runs the location service the app started and feeds it a fix. */
    fun fix(lat: Double, lon: Double, altitude: Double = 100.0) {
        if (service == null) {
            // Calling create and then startCommand runs onStartCommand, which requests updates
            // from both providers.
            service = Robolectric.buildService(LocationMonitoringService::class.java).create().startCommand(0, 1)
        }
        // Fixes come a second apart, as the service asks for.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100))
        // The clock has moved on 1100 ms, past the service's 1000 ms interval. The fix is stamped
        // from the advanced clocks, so each fix is newer than the one before.
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            this.altitude = altitude
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        }
        // The fix goes to the GPS listeners, here the service, which rebroadcasts it within the
        // app.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        idle()
    }

    @org.junit.After
    fun stopService() {
        // Destroying the service removes its location updates and clears its running flag.
        service?.destroy()
    }
}
