package garnera.WildGameTracker

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import b3.c_2
import b3.d_2
import b3.e_2
import b3.f_2
import com.google.android.gms.maps.model.LatLng
import d3.k_2
import k5.b0_2

class WildGameTracker : AppCompatActivity(),
    f_2,
    e_2,
    c_2.e_2,
    SensorEventListener,
    c_2.a_2,
    c_2.b_2,
    b0_2 {

    // Map instance, set once the map is ready
    private var googleMap: c_2? = null
    /**
     * f resets this field to the same default each time the map becomes ready.
     */
    private var selectedSpecies: String = "Whitetail"
    private var markerLabels: List<String>? = null
    private var optionList: List<String>? = null
    private var currentBitmap: Bitmap? = null
    private var photo: Bitmap? = null
    private var routeTracking: Boolean = false
    private var areaPolygon: k_2? = null
    private var currentRoute: k_2? = null
    private var areaDatabase: q4.b_2? = null
    private var pickedHour: Int = 0

    private lateinit var adPerm: ImageButton
    private lateinit var adPerm2: ImageButton
    private lateinit var adPerm3: ImageButton
    private lateinit var adPerm4: ImageButton
    private lateinit var adPerm5: ImageButton

    private var dateSet: Boolean = false
    private var latitude: Double = 0.0
    private var totalDistance : Double = 0.0
    private var areaAdded: Boolean = false

    private lateinit var sensorManager: SensorManager
    /**
     * Location created with the "gps" provider name and no fix yet, so its coordinates start at
     * 0.0.
     */
    private var gpsLocation: Location = Location("gps")
    private val currentLocation: Location

    private var routePoints: ArrayList<LatLng>? = null
    private var currentAreaPoints: ArrayList<LatLng>? = null
    private var areaOverlays: ArrayList<d3.f_2>? = null

    /**
     * Exactly one of the five buttons is made visible for indexes 0 to 4, and the return value is
     * the next index to pass in. Any other index leaves all visibility unchanged and returns 0.
     * For example, 4 shows adPerm5 and returns 0, so repeated calls cycle 0, 1, 2, 3, 4, 0.
     */
    fun updateAdVisibility(currentIndex: Int): Int {
        when (currentIndex) {
            0 -> {
                adPerm.visibility = View.VISIBLE
                adPerm2.visibility = View.INVISIBLE
                adPerm3.visibility = View.INVISIBLE
                adPerm4.visibility = View.INVISIBLE
                adPerm5.visibility = View.INVISIBLE
            }
            1 -> {
                adPerm.visibility = View.INVISIBLE
                adPerm2.visibility = View.VISIBLE
                adPerm3.visibility = View.INVISIBLE
                adPerm4.visibility = View.INVISIBLE
                adPerm5.visibility = View.INVISIBLE
            }
            2 -> {
                adPerm.visibility = View.INVISIBLE
                adPerm2.visibility = View.INVISIBLE
                adPerm3.visibility = View.VISIBLE
                adPerm4.visibility = View.INVISIBLE
                adPerm5.visibility = View.INVISIBLE
            }
            3 -> {
                adPerm.visibility = View.INVISIBLE
                adPerm2.visibility = View.INVISIBLE
                adPerm3.visibility = View.INVISIBLE
                adPerm4.visibility = View.VISIBLE
                adPerm5.visibility = View.INVISIBLE
            }
            4 -> {
                adPerm.visibility = View.INVISIBLE
                adPerm2.visibility = View.INVISIBLE
                adPerm3.visibility = View.INVISIBLE
                adPerm4.visibility = View.INVISIBLE
                adPerm5.visibility = View.VISIBLE
            }
        }
        // Next slot index; wraps to 0 after the last slot or on an unknown index
        return if (currentIndex in 0..3) currentIndex + 1 else 0
    }

    fun setSessionCount(count: Int) {
        // Stored in pickedHour, which sessionCount reads back, so the two form a matched setter
        // and getter.
        this.pickedHour = count
    }

    fun setCurrentTrack(v: k_2?) {
        // Writes areaPolygon, the same field getCurrentTrack returns.
        areaPolygon = v
    }

    val sessionCount: Int
        get() = pickedHour

    val map: c_2?
        get() = googleMap

    fun getLatitude2() : Double {
        return latitude
    }

    fun getLongitude2(): Double {
        // Backed by totalDistance.
        return totalDistance
    }

    /**
     * Manipulates the map when it's available.
     * This callback is triggered when the map is ready to be used.
     */
    override fun f(map: c_2) {
        // The map is stored first, so the !! dereferences further down always see the map passed
        // in here.
        this.googleMap = map

        // Setup map listeners
        setupMapListeners()

        loadMapItems()

        // Reset the selected species
        selectedSpecies = "Whitetail"

        // Load existing areas
        loadAreas()

        // Check for location permissions and set up location tracking
        val hasFineLocation = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val hasCoarseLocation = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // Tracking starts only when both fine and coarse location are granted. If either one is
        // missing, the permission dialog is shown.
        if (hasFineLocation && hasCoarseLocation) {
            updateLocationTracking()
        } else {
            showLocationPermissionDialog()
        }

        // Register this activity as a listener on the map
        googleMap!!.j(this)
        googleMap!!.k(this)

        // Show instruction message
        if (dateSet) {
            // The instruction is shown once per time dateSet is raised, because the flag is
            // cleared straight after.
            showActionSnackbar(this, R.string.instruct_long_press, -2)
            dateSet = false
        }
    }

    override fun g() {
        areaAdded = true
    }

    fun getPinLocations(): ArrayList<LatLng>? = routePoints
    fun getCurrentTrack(): k_2? = areaPolygon
    /**
     * Backed by routeTracking.
     */
    fun isMapReady(): Boolean = routeTracking

    override fun n(renderer: d_2.a_2) {
        // Renderer values other than LATEST and LEGACY return early without logging.
        val message = when (renderer) {
            d_2.a_2.LATEST -> "The latest version of the renderer is used."
            d_2.a_2.LEGACY ->  "The legacy version of the renderer is used."
            else -> return
        }
        Log.d("MapsRender", message)
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    private inner class KeyboardHideFocusListener : View.OnFocusChangeListener {
        /**
         * Only losing focus on one of these five views hides the keyboard. Gaining focus, or any
         * other view, does nothing.
         */
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            // Hide keyboard when focus leaves one of the input views
            if (v.id == R.id.Notes && !hasFocus) {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, 0)
            } else if (v.id == R.id.DateEdit && !hasFocus) {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, 0)
            } else if (v.id == R.id.Contact && !hasFocus) {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, 0)
            } else if (v.id == R.id.Phone && !hasFocus) {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, 0)
            } else if (v.id == R.id.EmailEnter && !hasFocus) {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, 0)
            }
        }
    }

    // Dialog button handler: deletes all links, then closes the dialog
    private fun deleteAllLinksAndDismiss(activity: WildGameTracker, dialog: DialogInterface, id: Int) {
        activity.deleteAllLinks()
        dialog.dismiss()
    }

    // Opens the partner website
    private fun openWebsite2(activity: WildGameTracker, v: View) {
        // With no app able to handle ACTION_VIEW, a snackbar is shown instead of letting
        // startActivity throw.
        try {
            val i = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("http://outdoor-partner.example/")
            }
            activity.startActivity(i)
        } catch (e: android.content.ActivityNotFoundException) {
            activity.showActionSnackbar(activity, R.string.error_no_app_to_handle, 0)
        }
    }

    // Requests the background location permission, then closes the dialog
    private fun requestBackgroundLocation(activity: WildGameTracker, dialog: AlertDialog, id: View) {
        val permissions = arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val apiVersion = Build.VERSION.SDK_INT
        // On API 30 and above the request goes through the Activity method directly. On API 29 it
        // goes through ActivityCompat. Below 29 nothing is requested, but the dialog is still
        // dismissed.
        if (apiVersion >= 30) {
            activity.requestPermissions(permissions, 126)
        } else if (apiVersion == 29) {
            ActivityCompat.requestPermissions(activity, permissions, 126)
        }
        dialog.dismiss()
    }

    // Closes the dialog
    private fun dismissDialog(dialog: DialogInterface, id: Int) {
        dialog.dismiss()
    }

    // Opens the Play Store listing
    private fun openPlayStoreListing(activity: WildGameTracker, v: View) {
        try {
            val i = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("https://play.google.com/store/apps/details?id=com.example.archer")
            }
            activity.startActivity(i)
        } catch (e: android.content.ActivityNotFoundException) {
            activity.showActionSnackbar(activity, R.string.error_no_app_to_handle, 0)
        }
    }

    // Stops route tracking, clears areas and opens the privacy policy
    private fun openPrivacyPolicy2(activity: WildGameTracker, v: View) {
        // Tracking is stopped and areas are cleared before the launch is attempted, so they happen
        // even when no app can open the link.
        activity.stopRouteTracking()
        activity.clearAreas()
        try {
            val i = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("https://app-maker.example/WGTprivacy.html")
            }
            activity.startActivity(i)
        } catch (e: android.content.ActivityNotFoundException) {
            activity.showActionSnackbar(activity, R.string.error_no_app_to_handle, 0)
        }
    }

    // Dialog button handler: deletes all areas, then closes the dialog
    private fun deleteAllAreasAndDismiss(activity: WildGameTracker, dialog: DialogInterface, id: Int) {
        activity.deleteAllAreas()
        dialog.dismiss()
    }

    // Opens the YouTube channel
    private fun openYouTubeChannel(activity: WildGameTracker, v: View) {
        try {
            val i = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID")
            }
            activity.startActivity(i)
        } catch (e: android.content.ActivityNotFoundException) {
            activity.showActionSnackbar(activity, R.string.error_no_app_to_handle, 0)
        }
    }
}
