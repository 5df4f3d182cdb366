package garnera.WildGameTracker

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.hardware.SensorEventListener
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import b3.c_2
import b3.e_2
import b3.f_2
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.snackbar.Snackbar
import d3.i_2
import d3.k_2
import k5.b0_2
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

class WildGameTracker : AppCompatActivity(), f_2, e_2, b3.c_2.e_2, SensorEventListener, b3.c_2.a_2, b3.c_2.b_2, b0_2 {
    companion object {
        private const val RC_LOCATION_PERMISSION = 123
    }

    private var googleMap: c_2? = null
    private var recordIndex = 0
    private var nameList: List<String>? = null
    private var routeTracking = false
    private var routeLine: k_2? = null
    private lateinit var satellite: ImageButton
    private var areaLine: k_2? = null
    private lateinit var street: ImageButton
    private lateinit var hybrid: ImageButton
    private var routeIndex = 0
    private lateinit var terrain: ImageButton
    private var areaIndex = 0
    private lateinit var driving: ImageButton
    private var dataClient: q4.c_2? = null
    private lateinit var gpsNorth: ImageButton
    private lateinit var compass: ImageButton
    private lateinit var off: ImageButton
    private var extraButton: ImageButton? = null
    private var toolButton: ImageButton? = null
    private var dateSet = false
    private var settingsChanged = false
    private var heading = 0f
    private var animalIndex = 0
    private var latitude = 0.0
    private var totalDistance = 0.0
    private var unitSystem = 0
    private var lastLocation = Location("gps")
    private val deleteMarkerAction: Int
    private val deleteAreaAction: Int
    private val deleteMode: Int
    private val areaMode: Int
    private var routePoints: ArrayList<LatLng>? = null
    private var areaPoints: ArrayList<LatLng>? = null
    private var labels: Array<String>? = null
    private var markers: ArrayList<i_2>? = null
    private var areaShapes: ArrayList<d3.f_2>? = null

    private var actionMode = 0
    private var defaultMode = 0
    // === KEYBOARD AUTO-HIDE SUPPORT ===
    private inner class KeyboardHideFocusListener : View.OnFocusChangeListener {
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            // Hides the keyboard only when one of the five listed form fields loses focus. Other
            // views and focus gains are ignored.
            val shouldHide = (v.id == R.id.Notes ||
                    v.id == R.id.DateEdit ||
                    v.id == R.id.Contact ||
                    v.id == R.id.Phone ||
                    v.id == R.id.EmailEnter) && !hasFocus

            if (shouldHide) {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, 0)
            }
        }
    }

    private fun showMessageSnackbar(activity: Activity?, message: String, duration: Int) {
        if (activity == null) return

        val snack = Snackbar.make(
            activity.findViewById(android.R.id.content), message, duration
        )
        snack.n0(ContextCompat.getColor(this, R.color.colorOrange))
        // As with the timed action bars, the final call is skipped while a non-default action mode
        // is active.
        if (actionMode == defaultMode) {
            snack.T()
        }
    }

    /**
     * Sums the straight-line distances in metres between consecutive points. Empty or single-point
     * lists give 0.
     */
    private fun computeTrackDistance (points: ArrayList<LatLng>): Float {

            var totalDistance = 0f
            if (points.size > 1) {
                for (i in points.indices) {
                    if (i > 0) {
                        val location1 = Location(LocationManager.GPS_PROVIDER).apply {
                            latitude = points[i].latitude
                            longitude = points[i].longitude
                        }
                        val location2 = Location(LocationManager.GPS_PROVIDER).apply {
                            latitude = points[i - 1].latitude
                            longitude = points[i - 1].longitude
                        }
                        totalDistance += location1.distanceTo(location2)
                    }
                }
            }
            return totalDistance
        }

    private var mapType: Int = 0

    private fun setMapType(type: Int) {
        mapType = type

        // Only values 1 to 4 change the map. For these, exactly one of the four type buttons stays
        // visible to show the current type. Other values, or a null map, still store the type and
        // refresh the controls.
        when (type) {
            1 -> {
                googleMap?.let {
                    it.h(1)
                    street.visibility = View.VISIBLE
                    hybrid.visibility = View.INVISIBLE
                    satellite.visibility = View.INVISIBLE
                    terrain.visibility = View.INVISIBLE
                }
            }
            2 -> {
                googleMap?.let {
                    it.h(2)
                    satellite.visibility = View.VISIBLE
                    street.visibility = View.INVISIBLE
                    hybrid.visibility = View.INVISIBLE
                    terrain.visibility = View.INVISIBLE
                }
            }
            3 -> {
                googleMap?.let {
                    it.h(3)
                    terrain.visibility = View.VISIBLE
                    street.visibility = View.INVISIBLE
                    hybrid.visibility = View.INVISIBLE
                    satellite.visibility = View.INVISIBLE
                }
            }
            4 -> {
                googleMap?.let {
                    it.h(4)
                    hybrid.visibility = View.VISIBLE
                    street.visibility = View.INVISIBLE
                    satellite.visibility = View.INVISIBLE
                    terrain.visibility = View.INVISIBLE
                }
            }
        }

        updateControls(navigationMode, mapType, routeTracking, animalIndex)
    }

    /**
     * Duration follows Snackbar's constants: -2 indefinite, -1 short, 0 long. Only indefinite bars
     * get an action button. Timed bars are dropped while a non-default action mode is active.
     */
    private fun showActionSnackbar(activity: Activity?, message: Int, duration: Int) {
        if (activity == null) return

        val snackBar = Snackbar.make(
            activity.findViewById(android.R.id.content), message, duration)

        snackBar.n0(ContextCompat.getColor(this, R.color.colorOrange))

        // Optional dismiss button if duration is indefinite (-2)
        if (duration == -2) {
            // The order matters: dateSet takes priority over the action mode when choosing the
            // label.
            val btnText = when {
                dateSet -> "Ok"
                actionMode in 1..4 -> "Done"
                actionMode in 5..7 -> "Cancel"
                else -> "X"
            }

            snackBar.setAction(btnText) { view -> handleSnackbarAction(view) }
        } else if (actionMode != defaultMode) {
            return
        }
        snackBar.T()
    }

    private fun sendByEmail(message: String) {

        actionMode = defaultMode
        showActionSnackbar(this, R.string.info_send_marker, -1)

        try {
            val emailIntent = Intent(Intent.ACTION_SEND)
            emailIntent.type = "text/html"
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Wild Game Tracker Coordinates")
            emailIntent.putExtra(Intent.EXTRA_TEXT, message)
            startActivity(Intent.createChooser(emailIntent, "Send Email"))
        } catch (e: ActivityNotFoundException) {
            showActionSnackbar(this, R.string.error_no_app_to_handle, 0)
        }
    }

    private var navigationMode = 0
    private var drivingMode = 0
    private val compassMode: Int
    private val gpsMode: Int
    private val followMode: Int
    private val modeFour: Int

    private fun setHeadingMode(mode: Int) {
        navigationMode = mode

        // Each branch leaves only the button for the chosen mode visible. A mode matching no
        // branch, such as modeFour, leaves the buttons as they were, but it is still stored and
        // passed on.
        when (mode) {
            drivingMode -> {
                navigationMode = drivingMode
                driving.visibility = View.VISIBLE
                compass.visibility = View.INVISIBLE
                gpsNorth.visibility = View.INVISIBLE
                off.visibility = View.INVISIBLE
            }
            compassMode -> {
                navigationMode = compassMode
                compass.visibility = View.VISIBLE
                driving.visibility = View.INVISIBLE
                gpsNorth.visibility = View.INVISIBLE
                off.visibility = View.INVISIBLE
            }
            gpsMode -> {
                navigationMode = gpsMode
                gpsNorth.visibility = View.VISIBLE
                driving.visibility = View.INVISIBLE
                compass.visibility = View.INVISIBLE
                off.visibility = View.INVISIBLE
            }
            followMode -> {
                navigationMode = followMode
                off.visibility = View.VISIBLE
                driving.visibility = View.INVISIBLE
                compass.visibility = View.INVISIBLE
                gpsNorth.visibility = View.INVISIBLE
            }
        }

        updateControls(navigationMode, mapType, routeTracking, animalIndex)
    }

    private var locationUpdateInterval = 0

    private fun handleSnackbarAction(view: View) {
        // Branches are tried in order, so a mode equal to areaMode or a delete mode never reaches
        // the 5..7 branch.
        when (actionMode) {
            areaMode -> {
                finishArea()
                showActionSnackbar(this, R.string.info_area_data_saved, -1)
            }

            deleteMarkerAction, deleteMode, deleteAreaAction -> {
                actionMode = defaultMode
                showActionSnackbar(this, R.string.info_delete_off, -1)
            }

            in 5..7 -> {
                actionMode = defaultMode
            }
        }

        updateControls(navigationMode, mapType, routeTracking, animalIndex)
    }

    private fun showLocationPermissionDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Enable Location Access")
        builder.setMessage(R.string.question_location_access_request)

        builder.setPositiveButton("Update Settings") { dialog, which ->
            onUpdateSettingsClicked(dialog, which)
        }

        builder.setNeutralButton("Privacy Policy") { dialog, which ->
            onPrivacyPolicyClicked(dialog, which)
        }

        builder.setNegativeButton("No Thanks") { dialog, which ->
            onNoThanksClicked(dialog, which)
        }

        val dialog = builder.create()
        dialog.show()

        // Set click listeners for each button
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            onPermissionDialogConfirmed(this, dialog, it)
        }

        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
            openPrivacyPolicy(this, it)
        }

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
            cancelDialogAndReset(this, dialog, it)
        }
    }

    /**
     * Compares two dates split into two-digit strings and is true when they are at most range days
     * apart across no more than one month boundary. Any field that does not parse as an integer
     * makes it return false.
     */
    private fun matchDate(month1: String, month2: String, day1: String, day2: String, year1: String, year2: String, range: Int): Boolean {
        var adjM1 = 0
        var m2 = 0
        var d1 = 0
        var d2 = 0
        try {
            val m1 = Integer.parseInt(month1)
            m2 = Integer.parseInt(month2)
            d1 = Integer.parseInt(day1)
            d2 = Integer.parseInt(day2)
            val y1 = Integer.parseInt(year1)
            val y2 = Integer.parseInt(year2)
            adjM1 = m1
            // A January in the later year becomes month 13 so it sits next to the previous
            // December. For example, Jan 3 of year 25 against Dec 29 of year 24 gives 13 and 12,
            // and the test below computes 3 + 31 - 29 = 5 days.
            if (y1 > y2 && adjM1 == 1) adjM1 = 13
            if (y2 > y1 && m2 == 1) m2 = 13
            if (y1 > y2 && adjM1 == 1) adjM1 = 13
            if (y2 > y1 && m2 == 1) m2 = 13
        } catch (e: Exception) {
            return false
        }
        // Months more than one apart can never be within range, so later day arithmetic only ever
        // crosses one boundary.
        if (Math.abs(adjM1 - m2) > 1) return false

        if (adjM1 > m2) {
            // The first date is in the later month: its day count plus the days left in the
            // earlier month must both stay within range.
            return !(d1 > range || d1 + daysInMonth(m2) - d2 > range)
        } else if (m2 > adjM1) {
            return !(d2 > range || d2 + daysInMonth(adjM1) - d1 > range)
        } else {
            return Math.abs(d1 - d2) <= range
        }
    }

    private fun onUpdateSettingsClicked(dialog: DialogInterface, which: Int) {}

    private fun onNoThanksClicked(dialog: DialogInterface, which: Int) {}

    private fun onPrivacyPolicyClicked(dialog: DialogInterface, which: Int) {}

    private fun setZoomLevel(level: Int) {
        animalIndex = level

        // Clears the overlays before redrawing so the redraw starts from an empty map for the new
        // index.
        clearOverlays()
        refreshOverlays()
    }

    /**
     * selectedDate must be non-null and in the same MM/dd/yy layout as today, or the substrings
     * throw. n picks the filter: 0 same date, 1 within 7 days in the same year, 2 same month and
     * year, 3 same year, 4 same day and month in any year, 5 within 7 days across a year boundary,
     * 6 same month in any year. Any other n matches nothing.
     */
    private fun isDateFilterMatch(n: Int, selectedDate: String?): Boolean {
        val dateFormat = SimpleDateFormat("MM/dd/yy", Locale.US)
        val today = dateFormat.format(Date())
        val todayDay = today.substring(3, 5)
        val todayMonth = today.substring(0, 2)
        val todayYear = today.substring(6, 8)
        val selectedDay = selectedDate!!.substring(3, 5)
        val selectedMonth = selectedDate.substring(0, 2)
        val selectedYear = selectedDate.substring(6, 8)
        val dateMatch = selectedDate == today

        return when {
            dateMatch && n == 0 -> true
            // Unlike case 5, this also requires the same two-digit year, so a week spanning New
            // Year fails here.
            matchDate(
                todayMonth,
                selectedMonth,
                todayDay,
                selectedDay,
                todayYear,
                selectedYear,
                7
            ) && todayYear == selectedYear && n == 1 -> true

            todayMonth == selectedMonth && todayYear == selectedYear && n == 2 -> true
            todayYear == selectedYear && n == 3 -> true
            todayDay == selectedDay && todayMonth == selectedMonth && n == 4 -> true
            matchDate(
                todayMonth,
                selectedMonth,
                todayDay,
                selectedDay,
                todayYear,
                selectedYear,
                7
            ) && n == 5 -> true

            todayMonth == selectedMonth && n == 6 -> true
            else -> false
        }
    }

    /**
     * Sets unitSystem to 0, as setMetricUnits2 uses 1 and setImperialUnits2 uses 2. Each of these
     * also resets the interval to 100 and redraws the stats.
     */
    private fun setAutoUnits() {
        showActionSnackbar(this, R.string.info_set_auto, 0)
        unitSystem = 0
        locationUpdateInterval = 100
        updateStats(latitude, totalDistance)
    }

    private fun updateLocationTracking() {
        val map = googleMap ?: return

        try {
            // Either fine or coarse location is enough to enable location display and start the
            // service.
            val hasFine = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
            val hasCoarse = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED

            if (!hasFine && !hasCoarse) {
                map.i(false)
                map.f().a(false)

                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        "android.permission.ACCESS_COARSE_LOCATION",
                        "android.permission.ACCESS_FINE_LOCATION"
                    ),
                    RC_LOCATION_PERMISSION
                )
            } else {
                map.i(true)
                map.f().a(true)

                // Starts the service only if it is not already running, so repeated calls do not
                // start it again.
                if (!LocationMonitoringService.isRunning()) {
                    startService(Intent(this, LocationMonitoringService::class.java))
                }
            }
        } catch (e: SecurityException) {
            Log.e("Exception: %s", e.message!!)
        }
    }

    private fun setImperialUnits2() {
        showActionSnackbar(this, R.string.info_set_imperial, 0)
        unitSystem = 2
        locationUpdateInterval = 100
        updateStats(latitude, totalDistance)
    }

    private fun takeScreenshot() {
        val callback = object : c_2.h_2 {
            private var bitmap: Bitmap? = null

            override fun a(bitmapInput: Bitmap?) {
                bitmap = bitmapInput
                try {
                    val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
                    // From Android Q on, the image goes through MediaStore into Pictures/WGT.
                    // Earlier versions write to the app's own external pictures folder. The name
                    // has one-second resolution, so two shots in the same second reuse a name.
                    val fileUri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val resolver = contentResolver
                        val contentValues = ContentValues().apply {
                            put(MediaStore.MediaColumns.DISPLAY_NAME, "WGT$timeStamp.jpg")
                            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg")
                            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "WGT")
                        }
                        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)!!.also { uri ->
                            val outputStream = resolver.openOutputStream(uri) as FileOutputStream?
                            bitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                        }
                    } else {
                        val folderPath = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.absolutePath + "/"
                        val folder = File(folderPath)
                        if (!folder.exists()) folder.mkdirs()
                        val fullPath = folderPath + "WGT$timeStamp.jpg"
                        val out = FileOutputStream(fullPath)
                        bitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, out)
                        out.flush()
                        out.close()
                        Uri.fromFile(File(fullPath))
                    }

                    onScreenshotSaved(this@WildGameTracker, fileUri)
                } catch (e: Exception) {
                    e.printStackTrace()
                    showSnackbarFor(this@WildGameTracker, this@WildGameTracker, R.string.error_screenshot_failed, 0)
                }
            }
        }

        // Throws if called before the map is assigned.
        googleMap!!.q(callback)
    }

    private fun onPermissionDialogConfirmed(tracker: WildGameTracker, dialog: AlertDialog, view: View) {
        val permissions = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        // Uses the same request code as updateLocationTracking so both requests end in the same
        // permission result handling.
        ActivityCompat.requestPermissions(tracker, permissions, WildGameTracker.RC_LOCATION_PERMISSION)
        dialog.dismiss()
    }

    private fun setMetricUnits2() {
        showActionSnackbar(this, R.string.info_set_metric, 0)
        unitSystem = 1
        locationUpdateInterval = 100
        updateStats(latitude, totalDistance)
    }

    private fun sendBySms(text: String) {
        actionMode = defaultMode
        showActionSnackbar(this, R.string.info_send_marker, -1)

        try {
            // An empty recipient leaves the choice of number to the messaging app. The text
            // travels in the sms_body extra.
            val uri: Uri = Uri.fromParts("sms", "", null)
            val smsIntent = Intent(Intent.ACTION_VIEW, uri).apply {
                putExtra("sms_body", text)
            }
            startActivity(smsIntent)
        } catch (e: ActivityNotFoundException) {
            // No app to handle SMS, try email
            sendByEmail(text)
        }
    }
}
