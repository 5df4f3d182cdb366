package garnera.WildGameTracker

import android.Manifest
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.StrictMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import b3.e_2
import b3.f_2
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.snackbar.Snackbar
import d3.i_2
import d3.k_2
import app.database.AreaDbHelper
import app.database.RouteDbHelper
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import k5.b0_2
import k5.c0_2

/**
 * The activity is its own listener for the map callbacks and for both motion sensors, and it
 * delegates b0_2 to c0_2.a(); onDestroy passes this activity to c0_2.c after super.onDestroy.
 */
class WildGameTracker : AppCompatActivity(), f_2, e_2, b3.c_2.e_2,
    SensorEventListener, b3.c_2.a_2, b3.c_2.b_2,
    b0_2 by c0_2.a() {
    private var orientation: FloatArray? = null
    private var lastSensorEvent: SensorEvent? = null
    private lateinit var myLocation: TextView
    private var nameList: List<String>? = null
    private var valueList: List<String>? = null
    private var initialized = false
    private var routeTracking = false
    private var currentRoute: k_2? = null
    private var actionMode = 0
    private var defaultMode = 0
    private var routeDbHelper: RouteDbHelper? = null
    private var areaDatabase: AreaDbHelper? = null
    private lateinit var weather: TextView
    private var includeCoordinates = false
    private var animalIndex = 0
    private var heading = 0.0
    private var areaAdded = false
    private var sensorManager: SensorManager? = null
    /**
     * Eight link slots that back menu ids 0 to 7. Each id opens the slot with the same index, so
     * the array must keep at least eight entries.
     */
    private var emptyItems = arrayOf("Empty", "Empty", "Empty", "Empty", "Empty", "Empty", "Empty", "Empty")
    private var gpsLocation = Location("gps")
    private val deleteMarkerAction: Int
    private val deleteMode: Int
    private val deleteAreaAction: Int
    private val kindSmallGame: Int
    private val kindOutpost: Int
    private val kindLandArea: Int
    private var navigationMode = 0
    private val compassMode: Int
    private val followMode: Int
    private var mapType = 0
    private var showAreas = false
    private var locationUpdateInterval = 0
    private var routePoints: ArrayList<LatLng>
    private var routeNames: Array<String>
    private var areaPolygons: ArrayList<i_2>
    private val locationReceiver: BroadcastReceiver

    override fun onCreate(bundle: Bundle?) {
        x.c_2.b.a(this)
        super.onCreate(bundle)
        b3.d_2.b(applicationContext, b3.d_2.a_2.LATEST, this)
        initViews()
        initMap()
        initSettings()
        // onResume and onStop use this manager with !!, so it must be set here before either runs.
        sensorManager = this.getSystemService(android.content.Context.SENSOR_SERVICE) as SensorManager
        // This builder sets no detections, so the VM policy installed here reports nothing.
        StrictMode.setVmPolicy(
            StrictMode.VmPolicy.Builder().build()
        )
        areaDatabase = AreaDbHelper(this)
        routeDbHelper = RouteDbHelper(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        populateMenu(menu)
        return true
    }

    /**
     * Route tracking and area overlays are torn down before the activity is destroyed.
     */
    override fun onDestroy() {
        stopRouteTracking()
        clearAreas()
        super.onDestroy()
        c0_2.c(this, null, 1, null)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            // If no app can open the slot's text as a link, a snackbar is shown instead of the
            // activity crashing.
            0 -> try {
                val googleMap = Intent(Intent.ACTION_VIEW)
                googleMap.data = Uri.parse(emptyItems[0])
                startActivity(googleMap)
            } catch (e: ActivityNotFoundException) {
                showActionSnackbar(this, R.string.error_link_error, Snackbar.LENGTH_LONG)
            }

            1 -> try {
                val googleMap = Intent(Intent.ACTION_VIEW)
                googleMap.data = Uri.parse(emptyItems[1])
                startActivity(googleMap)
            } catch (e: ActivityNotFoundException) {
                showActionSnackbar(this, R.string.error_link_error, Snackbar.LENGTH_LONG)
            }

            2 -> try {
                val googleMap = Intent(Intent.ACTION_VIEW)
                googleMap.data = Uri.parse(emptyItems[2])
                startActivity(googleMap)
            } catch (e: ActivityNotFoundException) {
                showActionSnackbar(this, R.string.error_link_error, Snackbar.LENGTH_LONG)
            }

            3 -> try {
                val googleMap = Intent(Intent.ACTION_VIEW)
                googleMap.data = Uri.parse(emptyItems[3])
                startActivity(googleMap)
            } catch (e: ActivityNotFoundException) {
                showActionSnackbar(this, R.string.error_link_error, Snackbar.LENGTH_LONG)
            }

            4 -> try {
                val googleMap = Intent(Intent.ACTION_VIEW)
                googleMap.data = Uri.parse(emptyItems[4])
                startActivity(googleMap)
            } catch (e: ActivityNotFoundException) {
                showActionSnackbar(this, R.string.error_link_error, Snackbar.LENGTH_LONG)
            }

            5 -> try {
                val googleMap = Intent(Intent.ACTION_VIEW)
                googleMap.data = Uri.parse(emptyItems[5])
                startActivity(googleMap)
            } catch (e: ActivityNotFoundException) {
                showActionSnackbar(this, R.string.error_link_error, Snackbar.LENGTH_LONG)
            }

            6 -> try {
                val googleMap = Intent(Intent.ACTION_VIEW)
                googleMap.data = Uri.parse(emptyItems[6])
                startActivity(googleMap)
            } catch (e: ActivityNotFoundException) {
                showActionSnackbar(this, R.string.error_link_error, Snackbar.LENGTH_LONG)
            }

            7 -> try {
                val googleMap = Intent(Intent.ACTION_VIEW)
                googleMap.data = Uri.parse(emptyItems[7])
                startActivity(googleMap)
            } catch (e: ActivityNotFoundException) {
                showActionSnackbar(this, R.string.error_link_error, Snackbar.LENGTH_LONG)
            }


            8 -> {
                showAddLinkDialog(this)
                return true
            }

            9 -> {
                // A pending area is cleared before entering a delete mode, so the two modes never
                // overlap. The indefinite snackbar stays until it is replaced, for example by the
                // one shown when id 12 turns delete mode off.
                clearPendingArea()
                actionMode = deleteMarkerAction
                updateControls(navigationMode, mapType, routeTracking, animalIndex)
                showActionSnackbar(
                    this, R.string.instruct_delete_markers_message, Snackbar.LENGTH_INDEFINITE
                )
                return true
            }

            10 -> {
                clearPendingArea()
                actionMode = deleteAreaAction
                updateControls(navigationMode, mapType, routeTracking, animalIndex)
                showActionSnackbar(
                    this, R.string.instruct_delete_areas_message, Snackbar.LENGTH_INDEFINITE
                )
                return true
            }

            11 -> {
                clearPendingArea()
                actionMode = deleteMode
                updateControls(navigationMode, mapType, routeTracking, animalIndex)
                showActionSnackbar(
                    this, R.string.instruct_delete_routes_message, Snackbar.LENGTH_INDEFINITE
                )
                return true
            }

            12 -> {
                actionMode = defaultMode
                updateControls(navigationMode, mapType, routeTracking, animalIndex)
                showActionSnackbar(this, R.string.info_delete_off, Snackbar.LENGTH_SHORT)
                return true
            }

            13 -> {
                val routeOpt = AlertDialog.Builder(this)
                routeOpt.setTitle(R.string.confirm)
                routeOpt.setMessage(R.string.question_delete_request)
                routeOpt.setNegativeButton(R.string.no) { dialog, which ->
                    dismissDeleteDialog(dialog, which)
                }
                routeOpt.setPositiveButton(R.string.yes) { dialog, which ->
                    confirmDeleteAll(this, dialog, which)
                }
                val alertR = routeOpt.create()
                alertR.show()
                return true
            }

            14 -> {
                val areaOpt = AlertDialog.Builder(this)
                areaOpt.setTitle(R.string.confirm)
                areaOpt.setMessage(R.string.question_delete_request_areas)
                areaOpt.setNegativeButton(R.string.no) { dialog, which ->
                    dismissDialog(dialog, which)
                }
                areaOpt.setPositiveButton(R.string.yes) { dialog, which ->
                    confirmDeleteAllAreas(this, dialog, which)
                }
                val alertA = areaOpt.create()
                alertA.show()
                return true
            }

            15 -> try {
                val weatherLink = Intent(Intent.ACTION_VIEW)
                weatherLink.data = Uri.parse("https://openweathermap.org/")
                startActivity(weatherLink)
            } catch (e: ActivityNotFoundException) {
                showActionSnackbar(this, R.string.error_no_app_to_handle, Snackbar.LENGTH_LONG)
            }

            16 -> {
                setImperialUnits2()
                return true
            }

            17 -> {
                setMetricUnits2()
                return true
            }

            18 -> {
                setAutoUnits()
                return true
            }

            19 -> {
                setImperialUnits()
                return true
            }

            20 -> {
                setMetricUnits()
                return true
            }

            21 -> {
                showActionSnackbar(this, R.string.info_show_areas, Snackbar.LENGTH_SHORT)
                // showAreas is set only inside the loop. With no polygons it keeps its previous
                // value.
                for (markers in areaPolygons) {
                    markers.d(true)
                    showAreas = true
                }
                return true
            }

            22 -> {
                showActionSnackbar(this, R.string.info_hide_areas, Snackbar.LENGTH_SHORT)
                for (markers in areaPolygons) {
                    markers.d(false)
                    showAreas = false
                }
                return true
            }

            23 -> {
                // "Empty" marks an unused route slot. Here it gives a snackbar instead of trying
                // to draw a route.
                if (routeNames[0] == "Empty") {
                    showActionSnackbar(this, R.string.info_route_none, Snackbar.LENGTH_SHORT)
                } else showRoute(0)

                return true
            }

            24 -> {
                showRoute(1)
                return true
            }

            25 -> {
                showRoute(2)
                return true
            }

            26 -> {
                showRoute(3)
                return true
            }

            27 -> {
                showRoute(4)
                return true
            }

            28 -> {
                showRoute(5)
                return true
            }

            29 -> {
                showRoute(6)
                return true
            }

            30 -> {
                showRoute(7)
                return true
            }

            31 -> {
                // The snackbar shows even when no route is displayed.
                if (currentRoute != null) {
                    currentRoute!!.a()
                }
                showActionSnackbar(this, R.string.info_hide_route, Snackbar.LENGTH_SHORT)
                return true
            }

            // Both coordinate toggles fall through to the shared return true below.
            32 -> includeCoordinates = true
            33 -> includeCoordinates = false
            107 -> try {
                val wgtLink = Intent(Intent.ACTION_VIEW)
                wgtLink.data = Uri.parse("https://www.vendor.example/WGT.html")
                startActivity(wgtLink)
            } catch (e: ActivityNotFoundException) {
                showActionSnackbar(this, R.string.error_no_app_to_handle, Snackbar.LENGTH_LONG)
            }

            108 -> try {
                val webLink = Intent(Intent.ACTION_VIEW)
                webLink.data = Uri.parse("https://vendor.example/WGTprivacy.html")
                startActivity(webLink)
            } catch (e: ActivityNotFoundException) {
                showActionSnackbar(this, R.string.error_no_app_to_handle, Snackbar.LENGTH_LONG)
            }

            else -> {
                // Unknown ids are reported as not handled.
                return false
            }
        }
        return true
    }

    override fun onPause() {
        super.onPause()
        // Preferences saved here are read back in onResume.
        savePreferences()
    }

    /**
     * The menu is cleared before it is rebuilt. Without the clear, every opening would append a
     * second copy of the items.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.clear()
        populateMenu(menu)
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Make sure it's our original GPS request.
        if (requestCode == 123) {
            if (grantResults.size > 0) {
                when (grantResults[0]) {
                    PackageManager.PERMISSION_GRANTED-> updateLocationTracking()
                    // A denied first permission is not final: if the second result was granted,
                    // tracking still starts. Only when both are refused are the location and
                    // weather views hidden and navigation set back to followMode.
                    PackageManager.PERMISSION_DENIED-> if (grantResults.size > 1) {
                        if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                            updateLocationTracking()
                        } else {
                            myLocation.visibility = View.GONE
                            weather.visibility = View.GONE
                            navigationMode = followMode
                            updateControls(navigationMode, mapType, routeTracking, animalIndex)
                        }
                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(
                            this, Manifest.permission.ACCESS_FINE_LOCATION
                        )
                    ) {
                        showLocationPermissionDialog()
                    }
                }
            }
        }

        // Request for route tracking permission
        if (requestCode == 126) {
            // Background location result. On grant the location request runs again, so tracking
            // continues with the new access.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestLocationPermission()
                if (routeTracking) {
                    showActionSnackbar(this, R.string.info_route_tracking_on, Snackbar.LENGTH_SHORT)
                }
            } else if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) { if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                showBackgroundLocationDialog()
            } else {
                showActionSnackbar(this, R.string.error_background_access_disabled,
                        Snackbar.LENGTH_LONG
                )
            } }
        }

        // Request for notifications permission
        if (requestCode == 127) {
            // Notification result. Route tracking starts whether or not notifications were
            // allowed; only the snackbar differs.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showActionSnackbar(
                    this, R.string.info_notifications_enabled, Snackbar.LENGTH_LONG
                )
            } else showActionSnackbar(
                this, R.string.error_notification_access_disabled, Snackbar.LENGTH_LONG
            )
            startRouteTracking()
        }
    }

    /**
     * Preferences load first because routeTracking, checked next, comes from them.
     */
    override fun onResume() {
        super.onResume()
        loadPreferences()
        if (routeTracking) {
            requestLocationPermission()
        } else {
            stopRouteTracking()
            clearAreas()
        }

        updateLocationTracking()

        // Listen for location broadcasts from the monitoring service.
        j0.a_2.b(applicationContext).c(
            locationReceiver, IntentFilter(LocationMonitoringService.locationAction())
        )

        // Register for accelerometer and magnetometer sensors.
        sensorManager!!.registerListener(
            this, sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
            SensorManager.SENSOR_DELAY_GAME
        )
        sensorManager!!.registerListener(
            this, sensorManager!!.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
            SensorManager.SENSOR_DELAY_GAME
        )
        locationUpdateInterval = 100

        loadAds()
    }

    /**
     * Every event is stored. The location is only refreshed in compass mode while no area is being
     * added, so area placement is not disturbed by sensor updates.
     */
    override fun onSensorChanged(event: SensorEvent) {
        lastSensorEvent = event
        if (navigationMode == compassMode) {
            if (!areaAdded) {
                updateLocation()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The stored position is reset to 0,0 on every start.
        gpsLocation.latitude = 0.0
        gpsLocation.longitude = 0.0
    }

    override fun onStop() {
        super.onStop()
        j0.a_2.b(applicationContext).e(locationReceiver)
        sensorManager!!.unregisterListener(this)
    }

    /**
     * Map marker taps. In delete-marker mode the marker is only deleted; otherwise actionMode
     * picks between SMS, email, stake handling or plain selection. Returning true marks the tap as
     * consumed.
     */
    override fun p(marker: d3.f_2): Boolean {
        // Remove markers.
        if (actionMode == deleteMarkerAction) {
            deleteWaypoint(marker)
        } else {
            marker.d()
            // The shared link puts the marker's latitude and longitude as a comma-separated
            // destination pair, so both values must stay in that order.
            val mapLink =
                "http://maps.google.com/maps?daddr=" + marker.a().f + "," + marker.a().g
            val markerLink = "The location of the marker " + marker.b() + " is: " + mapLink +
                    "  Sent via Wild Game Tracker Play Store: https://short.example/WGTAndroid or App Store: https://short.example/WGTiOS"
            if (actionMode == kindSmallGame) {
                sendBySms(markerLink)
            } else if (actionMode == kindOutpost) {
                sendByEmail(markerLink)
            } else if (actionMode == kindLandArea) {
                onStakeClick(marker)
            } else {
                selectMarker(marker)
                showMarkerInfo(marker)
            }
            // Outside delete mode the stored position follows the last tapped marker, replacing
            // the 0,0 set in onStart.
            gpsLocation.latitude = marker.a().f
            gpsLocation.longitude = marker.a().g
        }
        updateControls(navigationMode, mapType, routeTracking, animalIndex)
        return true
    }

    /**
     * Clears the area flag so sensor events drive location updates again, then refreshes the map.
     */
    override fun r() {
        areaAdded = false
        refreshMapState()
    }

    private inner class KeyboardHideFocusListener : View.OnFocusChangeListener {
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            // The soft keyboard is hidden when any of these five input fields loses focus.
            if ((v.id == R.id.Notes && !hasFocus) || (v.id == R.id.DateEdit && !hasFocus) || (v.id == R.id.Contact && !hasFocus) || (v.id == R.id.Phone && !hasFocus) || (v.id == R.id.EmailEnter && !hasFocus)) {
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, 0)
            }
        }
    }

    companion object {
        // Formats the time of day, e.g. 2:38 PM.
        fun formatTime(date: Date?): String {
            // Locale.US keeps the AM/PM marker in English whatever the device locale is. A null
            // date throws at the !! operator.
            val sdf: DateFormat = SimpleDateFormat("h:mm a", Locale.US)
            return sdf.format(date!!)
        }

        // Check for Empty. Return true if a valid date and false if bad.
        fun isValidDate(strDate: String, dFormat: String): Boolean {
            // Blank input, or input whose length differs from the pattern, fails before parsing. A
            // ten-character pattern therefore needs exactly ten characters. The length check
            // matters because DateFormat.parse(String) may stop before the end of the text, so
            // trailing characters would otherwise pass.
            if (strDate.trim { it <= ' ' } == "" || strDate.length != dFormat.length) return false
            else {
                val sdf = SimpleDateFormat(dFormat, Locale.US)
                // Strict parsing rejects out-of-range fields instead of rolling them into the next
                // month or year.
                sdf.isLenient = false

                try {
                    sdf.parse(strDate)
                    println("$strDate is valid date format")
                } catch (e: ParseException) {
                    println("$strDate is Invalid Date format")
                    return false
                }
            }
            return true
        }
    }
}
