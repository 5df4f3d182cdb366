package garnera.WildGameTracker

import android.Manifest
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.GeomagneticField
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import app.database.RouteDbHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class WildGameTracker : AppCompatActivity(),
    b3.f_2,
    b3.e_2,
    GoogleMap.e_2,
    SensorEventListener,
    GoogleMap.a_2,
    GoogleMap.b_2,
    CoroutineScope {

    ////////////////////MAP AND LOCATION SERVICES/////////
    private var locationManager: RouteDbHelper? = null
    private var gpsLocation = Location(LocationManager.GPS_PROVIDER)
    private var recordedPoints: ArrayList<LatLng> = ArrayList()
    private var trackPoints: ArrayList<LatLng> = ArrayList()

    private var currentRoute: Polyline? = null

    private var googleMap: GoogleMap? = null

    private var mapType: Int = 0
    private var ASK_ONCE = false

    ////////////MATH VARIABLES//////////////////////////////////////////////
    private var distance: Float = 0.0f
    private var azimuth: Float = 0.0f
    private var pitch: Float = 0.0f
    private var roll: Float = 0.0f

    private var centerLongitude: Double = 0.0

    private var stepMultiplier = 1
    private var activeTransaction: Boolean = false
    private val currentLocation: Location = Location("")

    private var geomagneticField: GeomagneticField? = null

    private var range: Int = 0

    private var sensorManager: SensorManager? = null

    private var latitude: Double = 0.0              // Latitude of last known location.
    private var totalDistance: Double = 0.0         // Longitude of last known location.
    private var gravityValues: FloatArray? = null

    private var areaVisible: Boolean = false
    private var overlays: ArrayList<Marker> = ArrayList()

    private var endingLocation: Location? = null
    private var routeTracking: Boolean = false


    private lateinit var info: TextView

    ////////////TEXT INPUT//////////////////////////////////////////////////////
    private lateinit var notes: EditText


    ////////////SETTINGS WIDGET CHOICES////////////////////////////////////////
    private var drivingMode: Int = 3
    private var navigationMode: Int = 1

    ////////////MACHINE STATE MODES/////////////////////////////////////////////
    private var actionMode: Int = 5
    private var defaultMode: Int = 5
    private val kindSmallGame: Int
    private val kindOutpost: Int
    private val kindLandArea: Int
    private val followMode: Int

    private lateinit var cancB: Button



    ////////////WINDOW DIALOG///////////////////////////////////////////////////
    private lateinit var animalTypePicker: NumberPicker
    private lateinit var animalSpeciesPicker: NumberPicker
    private var optionList: List<String>? = null
    private var animalNames: List<String>? = null
    private var contactLatLon: List<String>? = null
    private var markerLabels: List<String>? = null
    private var pictureFilePaths: List<String>? = null
    private var emailAddresses: List<String>? = null

    private lateinit var dateEdit: EditText
    private lateinit var pickerInfo: TextView

    private lateinit var submit: Button
    private lateinit var contact: EditText
    private lateinit var phone: EditText

    private lateinit var emailEnter: EditText

    private lateinit var addImage: Button

    private var locationUpdateInterval = 3000
    private var accuracyLimit = 101
    private var animalIndex = 0



    private inner class KeyboardHideFocusListener : View.OnFocusChangeListener {
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            // && binds tighter than ||, so this reads as "one of the five text fields lost focus";
            // focus changes on any other view, or gaining focus, leave the keyboard as it is.
            if (v.id == R.id.Notes && !hasFocus || v.id == R.id.DateEdit && !hasFocus || v.id == R.id.Contact && !hasFocus || v.id == R.id.Phone && !hasFocus || v.id == R.id.EmailEnter && !hasFocus) {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, 0)
            }
        }
    }

    private fun showRoute(key: Int) {
        accuracyLimit = key
        val database = locationManager!!
        val res = database.allRoutes
        // With no rows at all, nothing is drawn and no snackbar shows, but the helper is still
        // closed below.
        if (res.count == 0) {
            println("No Data")
        } else {
            while (res.moveToNext()) {
                val value = res.getString(1).toInt()
                if (key == value) {
                    val lat = res.getString(2).toDouble()
                    val lon = res.getString(3).toDouble()
                    recordedPoints.add(LatLng(lat, lon))
                }
            }
            val polylineOptions = PolylineOptions()
                .color(Color.rgb(255, 0, 0))
                .width(15f)
                .geodesic(true)
            polylineOptions.addAll(recordedPoints)
            // Only one route is on the map at a time: the line from the previous call is removed
            // before the new one is added.
            currentRoute?.remove()
            currentRoute = googleMap!!.addPolyline(polylineOptions)
            currentRoute!!.b(true)
            // Cleared after drawing so the next call collects only its own route's points.
            recordedPoints.clear()
            showActionSnackbar(this, R.string.info_show_route, Snackbar.LENGTH_SHORT)
        }
        database.close()
    }


    private fun onNavigationOffClicked(
            w: WildGameTracker,
            view: View
    ) {
        w.setHeadingMode(w.followMode)
        w.showActionSnackbar(w, R.string.info_navigation_off, Snackbar.LENGTH_SHORT)
    }


    private fun onDrivingModeClicked(
            w: WildGameTracker,
            v: View
    ) {
        w.setHeadingMode(w.drivingMode)
        w.showActionSnackbar(w, R.string.info_driving_mode_on, Snackbar.LENGTH_SHORT)
    }

    private fun launchLocationUpdate(
        lat: Double,
        lon: Double
    ) {
        launch {
            appendLocation(this@WildGameTracker, lat, lon)
        }
    }

    private fun onNavigateClicked(
            w: WildGameTracker,
            v: View
    ) {
        w.actionMode = w.kindLandArea
        w.clearPendingArea()
        w.updateInfoText(w.navigationMode, w.mapType, w.routeTracking, w.animalIndex)
        w.showActionSnackbar(w, R.string.instruct_navigate, Snackbar.LENGTH_INDEFINITE)
    }

    /**
     * Shows the navigation, map type, route tracking and sort states in the info text.
     */
    private fun updateInfoText(navigation: Int, mapType: Int, routeTracking: Boolean, animalIndex: Int) {
        // Same order as the options in onSortClicked, so the level chosen there picks the matching
        // label here.
        val sortLabels = arrayOf(
                "Sort: Today",
                "Sort: C. Week",
                "Sort: C. Month",
                "Sort: C. Year",
                "Sort: Day",
                "Sort: Week",
                "Sort: Month",
                "Sort: Off"
        )
        val navTrackingStrings = arrayOf(
                "Nav: Driving",
                "Nav: Compass",
                "Nav: GPS North",
                "Nav: Off",
                "Nav: Loading"
        )
        val mapTypeStrings = arrayOf(
                "Map: None",
                "Map: Street",
                "Map: Satellite",
                "Map: Terrain",
                "Map: Hybrid"
        )
        val trackingStrings = if (routeTracking) "Track: On" else "Track: Off"
        val text = navTrackingStrings[navigation] + ", " +
                   mapTypeStrings[mapType] + ", " +
                   trackingStrings + ", " +
                   sortLabels[animalIndex]
        info.text = text
    }

    /*
     * Hides the animal type/species pickers and entry fields, clears the fields
     * and returns to the default mode.
     */
    private fun onCancelEntryClicked(
            w: WildGameTracker,
            view: View
    ) {
        w.animalTypePicker.visibility = View.INVISIBLE
        w.animalSpeciesPicker.visibility = View.INVISIBLE
        w.cancB.visibility = View.INVISIBLE
        w.addImage.visibility = View.INVISIBLE
        w.submit.visibility = View.INVISIBLE
        w.notes.visibility = View.INVISIBLE
        w.dateEdit.visibility = View.INVISIBLE
        // These three use GONE, so they give up their layout space; the others stay INVISIBLE and
        // keep theirs.
        w.contact.visibility = View.GONE
        w.phone.visibility = View.GONE
        w.emailEnter.visibility = View.GONE
        w.pickerInfo.visibility = View.INVISIBLE
        // Emptied so the next entry does not start with the previous one's text.
        w.notes.setText("")
        w.dateEdit.setText("")
        w.contact.setText("")
        w.phone.setText("")
        w.emailEnter.setText("")
        w.areaVisible = false
        w.actionMode = w.defaultMode
    }


    private fun loadContacts() {
        val preference = getSharedPreferences(
                "shared preferences",
                Context.MODE_PRIVATE
        )
        // Read the saved contact lists.
        val latlonContact = preference.getString("contactLatLonKey", null)
        contactLatLon =
                Gson().fromJson(latlonContact, object : TypeToken<List<String>>() {}.type)
        val contactNames = preference.getString("contactKey", null)
        animalNames = Gson().fromJson(contactNames, object : TypeToken<List<String>>() {}.type)
        val phoneContacts = preference.getString("phoneKey", null)
        optionList =
                Gson().fromJson(phoneContacts, object : TypeToken<List<String>>() {}.type)
        val emailContacts = preference.getString("emailKey", null)
        emailAddresses =
                Gson().fromJson(emailContacts, object : TypeToken<List<String>>() {}.type)
        if (contactLatLon == null) {
            contactLatLon = ArrayList()
        }
        if (animalNames == null) {
            animalNames = ArrayList()
        }
        if (optionList == null) {
            optionList = ArrayList()
        }
        if (emailAddresses == null) {
            emailAddresses = ArrayList()
        }
    }

    private fun onSendLocationClicked(w: WildGameTracker, view: View) {
        val items: Array<CharSequence> = arrayOf(
                "My Current Location Via Text",
                "My Current Location Via Email",
                "A Marker Location Via Text",
                "A Marker Location Via Email",
                "A Screenshot",
                "Cancel"
        )
        val sendUriString =
                "http://maps.google.com/maps?daddr=" +
                        w.latitude + "," + w.totalDistance
        val myLocationMessage =
                "My current location is: " + sendUriString +
                        "   Sent via Wild Game Tracker Play Store: https://appmaker.example/WGTAndroid or App Store: https://appmaker.example/WGTiOS"
        val builder = AlertDialog.Builder(w)
        builder.setTitle("Send:")
        // setItems closes the dialog after a tap, so onSendChoice runs with it already dismissed.
        builder.setItems(items) { di, i ->
            onSendChoice(w, myLocationMessage, di, i)
        }
        val alert = builder.create()
        alert.show()
    }


    private fun loadPictures() {
        val preference = getSharedPreferences(
                "shared preferences",
                Context.MODE_PRIVATE
        )
        // Read the saved picture positions and file paths.
        val latlonContact = preference.getString("picLatLngKey", null)
        markerLabels =
                Gson().fromJson(latlonContact, object : TypeToken<List<String>>() {}.type)
        val pictureFileNames = preference.getString("picFilePath", null)
        pictureFilePaths =
                Gson().fromJson(pictureFileNames, object : TypeToken<List<String>>() {}.type)
        if (markerLabels == null) {
            markerLabels = ArrayList()
        }
        if (pictureFilePaths == null) {
            pictureFilePaths = ArrayList()
        }
    }

    private fun onSendChoice(w: WildGameTracker, myLocationMessage: String, di: DialogInterface, i: Int) {
        // Indexes follow the order of items in onSendLocationClicked; 5 ("Cancel") matches no
        // branch and does nothing.
        when (i) {
            0 -> w.sendBySms(myLocationMessage)
            1 -> w.sendByEmail(myLocationMessage)
            2 -> {
                val kindSmallGameLocal = w.kindSmallGame
                // Choices 2 and 3 only change the mode and prompt with an indefinite snackbar; the
                // message is sent later, once a marker is picked.
                w.actionMode = kindSmallGameLocal
                w.clearPendingArea()
                w.showActionSnackbar(w, R.string.instruct_send_marker, Snackbar.LENGTH_INDEFINITE)
            }
            3 -> {
                val kindOutpostLocal = w.kindOutpost
                w.actionMode = kindOutpostLocal
                w.clearPendingArea()
                w.showActionSnackbar(w, R.string.instruct_send_marker, Snackbar.LENGTH_INDEFINITE)
            }
            4 -> w.takeScreenshot()
        }
    }


    // Returns true if the list holds any of the given items.
    private fun containsAny(array: ArrayList<String>?, items: Array<String>): Boolean {
        for (item in items) {
            // array must not be null; an empty items array returns false.
            if (array!!.contains(item)) {
                return true
            }
        }
        return false
    }

    private fun onSortClicked(
            w: WildGameTracker,
            v: View
    ) {
        val sortOptions: Array<CharSequence> = arrayOf(
                "By Today",
                "By Current Week (+/-7 Days)",
                "By Current Month",
                "By Current Year",
                "By This Day Any Year",
                "By This Week (+/-7 Days) Any Year",
                "By This Month Any Year",
                "Sort Off")
        val builder = AlertDialog.Builder(w)
        builder.setTitle("Sort Markers:")
        builder.setItems(sortOptions) { dialog, which ->
            onSortSelected(w, dialog, which)
        }
        val alert = builder.create()
        alert.show()
    }




    /* Opens directions to the marker's position in a maps app. */
    private fun navigateTo(area: Marker) {
        // The mode is reset before the maps app opens, so returning to this screen does not leave
        // navigate mode active.
        actionMode = defaultMode
        showActionSnackbar(this, R.string.info_navigate_to, Snackbar.LENGTH_SHORT)
        val lat = area.position.latitude
        val lng = area.position.longitude
        try {
            val allowedAddress = ("http://maps.google.com/maps?daddr=" + lat + "," + lng)
            startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(allowedAddress))
            )
        } catch (e: ActivityNotFoundException) {
            showActionSnackbar(this, R.string.error_no_app_to_handle, Snackbar.LENGTH_LONG)
        }
    }
    private fun onSortSelected(
            w: WildGameTracker,
            di: DialogInterface?,
            which: Int
    ) {
        // Options 0..6 map to zoom levels 0..6. Index 7 ("Sort Off"), and anything else, falls to
        // level 7.
        val strValue = when (which) {
            0 -> {
                w.setZoomLevel(0)
                R.string.info_sort_today
            }
            1 -> {
                w.setZoomLevel(1)
                R.string.info_sort_week_year
            }
            2 -> {
                w.setZoomLevel(2)
                R.string.info_sort_current_month
            }
            3 -> {
                w.setZoomLevel(3)
                R.string.info_sort_current_year
            }
            4 -> {
                w.setZoomLevel(4)
                R.string.info_sort_day
            }
            5 -> {
                w.setZoomLevel(5)
                R.string.info_sort_week_all
            }
            6 -> {
                w.setZoomLevel(6)
                R.string.info_sort_month
            }
            else -> {
                w.setZoomLevel(7)
                R.string.info_sort_off
            }
        }
        w.showActionSnackbar(w, strValue, Snackbar.LENGTH_LONG)
    }

    /**
     * Adds a marker with the species icon and label at the given position.
     */

    private fun addSpeciesMarker(speciesName: String, displayName: String, distance: String, latLng: LatLng?) {
        val speciesIcon = getSpeciesIcon(speciesName)
        // Generic category names get no prefix; any other species name is put in front of the
        // label. For example, "Deer", "Buck", "120 m" gives "Deer Buck(120 m)", while "Fish" with
        // the same values gives "Buck(120 m)".
        val prefix = when (speciesName) {
            "Fish" -> ""
            "Other Fish" -> ""
            "Bird" -> ""
            "Small" -> ""
            "Other Small Game" -> ""
            "Other" -> ""
            "Big Game" -> ""
            "Predator" -> ""
            "Other Big Game" -> ""
            "Other Bird" -> ""
            "Other Predator" -> ""
            "Area" -> ""
            "Land Area" -> ""
            "Outpost/Other" -> ""
            "Outpost" -> ""
            "Other Outpost" -> ""
            else -> speciesName + " "
        }
        val labelString = "$prefix$displayName($distance)"
        overlays.add(
                googleMap!!.addMarker(
                        MarkerOptions()
                                .position(LatLng(latLng!!.latitude, latLng.longitude))
                                .icon(speciesIcon)
                                .B(labelString)
                )
        )
    }
    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, tracking starts
        // at once with no prompt.
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(
                            this,
                            Manifest.permission.POST_NOTIFICATIONS
                    ) != PackageManager.PERMISSION_GRANTED
            ) {
                val alertDialog = AlertDialog.Builder(this)
                alertDialog.setTitle("Enable Notifications")
                alertDialog.setMessage("Enabling notifications allows you to see when route tracking is turned on from the notification bar.  This is not required but recommended so that route tracking is not accidentally left on.")
                alertDialog.setPositiveButton("Ok", ::onNotificationsOkClicked)
                val dialog = alertDialog.create()
                dialog.show()
                val w = this
                // AlertDialog buttons exist only after show(). Replacing the click listener keeps
                // the dialog from closing on its own, so grantNotificationsAndDismiss requests the
                // permission first and then dismisses it.
                val permBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                permBtn.setOnClickListener { _: View ->
                    grantNotificationsAndDismiss(w, dialog)
                }
            }
            // Reset on API 33+ whether or not the prompt was shown.
            ASK_ONCE = false
        } else {
            startRouteTracking()
        }
    }

    private fun onTrackingSwitchClicked(w: WildGameTracker, view: View) {
        w.requestLocationPermission()
        if (w.routeTracking) {
            w.showActionSnackbar(w, R.string.info_route_tracking_on, Snackbar.LENGTH_SHORT)
        }
    }
    private fun showBackgroundPermissionDialog() {
        // The background location prompt is used only on API 29+.
        if (Build.VERSION.SDK_INT >= 29) {
            val alertDialog = AlertDialog.Builder(this)
            alertDialog.setTitle("Enable Route Tracking")
            alertDialog.setMessage(R.string.question_background_access_request)
            alertDialog.setPositiveButton("Update Settings", ::onUpdateSettingsClicked)
            alertDialog.setNeutralButton("Privacy Policy", ::onPrivacyPolicyClicked)
            alertDialog.setNegativeButton("No Thanks", ::onNoThanksClicked)
            val dialog = alertDialog.create()
            dialog.show()
            val w = this
            // Set after show() for the same reason as in requestNotificationPermission: each
            // button's action runs in place of the dialog's default close.
            val permBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            permBtn.setOnClickListener { view: View ->
                requestBackgroundLocation(w, dialog, view)
            }
            val privacyBtn = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
            privacyBtn.setOnClickListener { view: View ->
                openPrivacyPolicy2(w, view)
            }
            val noThanks = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            noThanks.setOnClickListener { view: View ->
                resetAndDismiss(w, dialog, view)
            }
        } else if (ASK_ONCE) {
            requestNotificationPermission()
        } else {
            startRouteTracking()
        }
    }

    private fun onNotificationsOkClicked(di: DialogInterface, which: Int) {
    }

    private fun onStopTrackingClicked(w: WildGameTracker, view: View) {
        val items = arrayOf("Confirm", "Confirm and Save Route", "Cancel")
        val builder = AlertDialog.Builder(w)
        builder.setTitle("Turn off route tracking?")
        builder.setItems(items) { dialog, which ->
            onStopChoice(items, w, dialog, which)
        }
        builder.show()
    }

    private fun onUpdateSettingsClicked(di: DialogInterface, which: Int) {
    }

    private fun grantNotificationsAndDismiss(w: WildGameTracker, dialog: AlertDialog) {
        w.requestPermissions(
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                127
        )
        dialog.dismiss()
    }

    private fun onStopChoice(
            items: Array<String>,
            w: WildGameTracker,
            dialog: DialogInterface,
            which: Int
    ) {
        // Matched by label text, so these strings must stay identical to the ones in items.
        when (items[which]) {
            "Confirm" -> {
                w.stopRouteTracking()
                w.clearAreas()
                w.showActionSnackbar(w, R.string.info_route_tracking_off, Snackbar.LENGTH_SHORT)
            }
            "Confirm and Save Route" -> {
                w.showSaveRouteDialog(w)
            }
            "Cancel" -> {
                dialog.dismiss()
            }
        }
    }

    private fun onPrivacyPolicyClicked(di: DialogInterface, which: Int) {
    }

    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }


    private fun openWebsite(w: WildGameTracker, view: View) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://www.appmaker.example/WGT.html")
            w.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            w.showActionSnackbar(w, R.string.error_no_app_to_handle, Snackbar.LENGTH_LONG)
        }
    }

    private fun onNoThanksClicked(di: DialogInterface, which: Int) {
    }



}
