package garnera.WildGameTracker

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.net.Uri
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.database.AreaDbHelper
import app.database.RouteDbHelper
import b3.e_2
import b3.f_2
import com.google.android.gms.maps.model.LatLng
import d3.i_2
import d3.k_2
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import k5.b0_2

// Activity that manages a wildlife map: location tracking, compass headings,
// saved routes and areas, and the add-record form.
// Members declared elsewhere in this class and used below:
//   private fun saveWaypoint()
//   private fun distanceBetween(location: Location, location1: Location): Float
//   private fun clearAreas()
//   private fun buildCameraPosition(lng: LatLng, zoom: Float, bearing: Float, tilt: Float): CameraPosition
//   private fun appendTimestamp(include: Boolean, text: String): String
//   private fun formatDistance(distance: Float): String
//   private fun showMessageSnackbar(activity: Activity, message: String, length: Int)
//   private fun computeTrackDistance(list: ArrayList<LatLng>): Float
//   private fun setMapType(mapType: Int)
//   private fun showActionSnackbar(activity: Activity, messageId: Int, length: Int)
//   private fun setHeadingMode(mode: Int)
//   private fun applyModeState(mode: Int, mapType: Int, tracking: Boolean, index: Int)
//   private fun saveRecord(species: String?, notes: String?, date: String?, lng: LatLng?)
@Suppress("DEPRECATION")
class WildGameTracker : AppCompatActivity(), f_2, e_2, b3.c_2.e_2,
    SensorEventListener, b3.c_2.a_2, b3.c_2.b_2, b0_2 {

    private lateinit var phone: EditText
    private var gravityValues: FloatArray? = null
    private lateinit var emailEnter: EditText
    private var magneticValues: FloatArray? = null
    private lateinit var notes: EditText
    private var lastSensorEvent: SensorEvent? = null
    private var googleMap: b3.c_2? = null
    private lateinit var dateEdit: EditText
    private lateinit var myLocation: TextView
    private var selectedIndex = 0
    private lateinit var addImage: Button
    private var nameList: List<String>? = null
    private lateinit var submit: Button
    private lateinit var cancB: Button
    private var routeTracking = false
    private var currentLatLng: LatLng? = null
    private var routePolyline: k_2? = null
    private var geomagneticField: GeomagneticField? = null
    private var currentRoute: k_2? = null
    private var actionMode = 0
    private var defaultMode = 0
    private var currentPolyline = 0
    private var accuracyLimit = 0
    private var locationManager: RouteDbHelper? = null
    private var areaDatabase: AreaDbHelper? = null
    private lateinit var routeon: ImageButton
    private var drivingMode = 0
    private lateinit var imageButton: ImageButton
    private lateinit var routeoff: ImageButton
    private lateinit var weather: TextView
    private var includeCoordinates = false
    private var dateText: String? = null
    private var speedValue = 0f
    private var animalIndex = 0
    private var accuracyValue = 0f
    private var latitude = 0.0
    private var contactText: String? = null
    private var totalDistance = 0.0
    private var altitude = 0.0
    private lateinit var animalTypePicker: NumberPicker
    private lateinit var animalSpeciesPicker: NumberPicker
    private lateinit var pickerInfo: TextView
    private lateinit var contact: EditText
    private var animalType: String? = "Big Game"
    private var selectedSpecies: String? = "Whitetail"
    private var animalTypes =
        arrayOf("Big Game", "Fish", "Bird", "Predator", "Small Game", "Outpost/Other", "Area")
    private var gpsLocation = Location("gps")
    private val deleteAreaAction: Int
    private val deleteMode: Int
    private val areaMode: Int
    private var navigationMode = 0
    private val compassMode: Int
    private val gpsMode: Int
    private val followMode: Int
    private val modeFour: Int
    private var mapType = 0
    private var showAreas = false
    private var zoomLevel = 0f
    private lateinit var endingLocation: Location
    private var distanceUnits = 0
    private val currentLocation: Location
    private lateinit var headingHistory: FloatArray
    private var routePoints: ArrayList<LatLng> = ArrayList()
    private lateinit var routeNames: Array<String>
    private lateinit var areaPolygons: ArrayList<i_2>
    private lateinit var currentAreaPoints: ArrayList<LatLng>
    private lateinit var areaOverlays: ArrayList<d3.f_2>

    // Hides the soft keyboard when one of the form's text fields loses focus.
    private inner class KeyboardHideFocusListener : View.OnFocusChangeListener {
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            // The keyboard is hidden only when one of the five form fields loses focus.
            if (v.id == R.id.Notes && !hasFocus ||
                v.id == R.id.DateEdit && !hasFocus ||
                v.id == R.id.Contact && !hasFocus ||
                v.id == R.id.Phone && !hasFocus ||
                v.id == R.id.EmailEnter && !hasFocus
            ) {
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, 0)
            }
        }
    }

    private fun openPrivacyPolicy(activity: WildGameTracker, dialog: View) {
        // Tracking is stopped and the areas are cleared before the browser is opened.
        activity.stopRouteTracking()
        activity.clearAreas()
        try {
            val browserIntent = Intent(Intent.ACTION_VIEW)
            browserIntent.data = Uri.parse("https://privacy.example/WGTprivacy.html")
            activity.startActivity(browserIntent)
        } catch (e: ActivityNotFoundException) {
            activity.showActionSnackbar(activity, R.string.error_no_app_to_handle, 0)
        }
    }

    private fun setupMapListeners() {
        googleMap?.let {
            it.n(this)
            it.m { latLng -> showAddForm(this, latLng) }
            it.l { addStakeOnMap(this, it) }
            it.o { index -> onAreaClick(this, index) }
            it.p { routeOverlay ->
                onStakeClick(
                    this,
                    routeOverlay
                )
            }
            // endingLocation is seeded here so that the first driving-mode bearing has a reference
            // point.
            endingLocation.latitude = it.e().f.latitude
            endingLocation.longitude = it.e().f.longitude
            // A mapType outside 1 to 4, such as the default 0, leaves the map type untouched.
            if (mapType in 1..4) setMapType(mapType)
        }
    }

    private fun stopRouteTracking() {
        routeTracking = false
        routeoff.visibility = View.VISIBLE
        routeon.visibility = View.INVISIBLE
        applyModeState(navigationMode, mapType, routeTracking, animalIndex)
        val pref = getSharedPreferences("MyPrefsFile", AppCompatActivity.MODE_PRIVATE)
        val prefsEditor = pref.edit()
        // The tracking flag is persisted under "routeTracking" in MyPrefsFile. apply() writes
        // asynchronously.
        prefsEditor.putBoolean("routeTracking", routeTracking)
        prefsEditor.apply()
    }

    private fun cancelDialogAndReset(activity: WildGameTracker, view: AlertDialog, dialog: View){
        activity.stopRouteTracking()
        activity.clearAreas()
        view.dismiss()
        activity.myLocation.visibility = View.GONE
        activity.weather.visibility = View.GONE
        // Follow mode leaves the camera where it is in updateLocation, so the view stays put after
        // cancelling.
        activity.navigationMode = activity.followMode
        activity.applyModeState(
            activity.navigationMode,
            activity.mapType,
            activity.routeTracking,
            activity.animalIndex
        )
    }

    private fun showAddForm(activity: WildGameTracker, latLng: LatLng) {
        // An actionMode of 1 to 3 is turned back to defaultMode before the form opens, and the
        // user is told.
        if (activity.actionMode in 1..3) {
            activity.actionMode = activity.defaultMode
            activity.showActionSnackbar(activity, R.string.info_delete_off, -1)
        }
        activity.animalTypePicker.visibility = View.VISIBLE
        activity.animalSpeciesPicker.visibility = View.VISIBLE
        activity.pickerInfo.visibility = View.VISIBLE
        activity.notes.visibility = View.VISIBLE
        activity.dateEdit.visibility = View.VISIBLE
        activity.addImage.visibility = View.VISIBLE
        activity.submit.visibility = View.VISIBLE
        activity.cancB.visibility = View.VISIBLE
        val dateFormat: DateFormat =
            SimpleDateFormat("MM/dd/yy", Locale.US)
        activity.dateEdit.setText(dateFormat.format(Date()))

        // animalTypes[6] is "Area". Choosing it switches to areaMode, so addStakeOnMap starts
        // collecting points, and it also shows the contact fields.
        if (activity.animalType == activity.animalTypes[6]) {
            activity.actionMode = activity.areaMode
            activity.contact.visibility = View.VISIBLE
            activity.phone.visibility = View.VISIBLE
            activity.emailEnter.visibility = View.VISIBLE
        }
        activity.currentLatLng = latLng
    }

    private fun startRouteTracking() {
        routeTracking = true
        routeoff.visibility = View.INVISIBLE
        routeon.visibility = View.VISIBLE
        applyModeState(navigationMode, mapType, routeTracking, animalIndex)
        val pref = getSharedPreferences("MyPrefsFile", AppCompatActivity.MODE_PRIVATE)
        val prefsEditor = pref.edit()
        prefsEditor.putBoolean("routeTracking", routeTracking)
        prefsEditor.apply()
    }

    private fun loadAreas() {
        var tempNumber = -1
        val res = areaDatabase!!.allAreas
        if (res.count == 0) {
            println("No Data")
        } else {
            while (res.moveToNext()) {
                // A non-numeric stored value throws NumberFormatException here.
                val number = res.getString(1).toInt()
                val lat = res.getString(2).toDouble()
                val lng = res.getString(3).toDouble()
                val tempLatLng = LatLng(lat, lng)
                if (tempNumber == number) {
                    currentAreaPoints.add(tempLatLng)
                    // Rows for one area number must arrive consecutively, and each new number must
                    // equal the current size of areaPolygons. Otherwise areaPolygons[number] is
                    // not the polygon just added, or it is out of range. Each extra row resends
                    // the whole point list.
                    areaPolygons[number].c(currentAreaPoints)
                } else {
                    currentAreaPoints.clear()
                    currentAreaPoints.add(tempLatLng)
                    val polygonOptions: d3.j_2 =
                        d3.j_2()
                            .y(5f)
                            .x(-0x6f010000)
                            .m(0x2000ff00)
                            .c(tempLatLng)
                    areaPolygons.add(googleMap!!.b(polygonOptions))
                    areaPolygons[number].b(true)
                    tempNumber = number
                }
            }
            // The shared point list is emptied so that addStakeOnMap starts a new area with no
            // leftover points.
            currentAreaPoints.clear()
        }
        if (showAreas) {
            for (area: i_2 in areaPolygons) {
                area.d(true)
            }
        } else {
            for (area: i_2 in areaPolygons) {
                area.d(false)
            }
        }
        // The area database is closed after every load, including when it has no rows.
        areaDatabase!!.close()
    }

    private fun addStakeOnMap(activity: WildGameTracker, latLng: LatLng) {
        // Stakes are placed and collected only in areaMode. In any other mode the event does
        // nothing.
        if (activity.actionMode == activity.areaMode) {
            activity.currentAreaPoints.add(latLng)
            activity.areaOverlays.add(
                activity.googleMap!!.a(
                    d3.g_2()
                        .w(
                            d3.b_2.a(
                                R.drawable.stake
                            )
                        ).c(0.2f, 1.0f).A(latLng)
                )
            )
        }
    }

    private fun updateLocation() {
        latitude = currentLocation.latitude
        // totalDistance holds the longitude here, and it is shown as such in the location text.
        totalDistance = currentLocation.longitude
        altitude = currentLocation.altitude
        // This value goes in as the tilt argument of buildCameraPosition.
        speedValue = googleMap!!.e().h
        val nextLatLng = LatLng(latitude, totalDistance)
        val updateLine = Location("ending point")

        if (navigationMode == drivingMode) {
            // If Driving Mode is set, set the bearing from the starting point to the ending point.
            updateLine.latitude = nextLatLng.latitude
            updateLine.longitude = nextLatLng.longitude
            // Below 22 m of movement, the camera only recenters and keeps its bearing.
            // endingLocation is not moved, so small steps add up until they pass 22 m from the
            // last reference point.
            if (endingLocation.distanceTo(updateLine) < 22) {
                googleMap!!.d(b3.b_2.b(nextLatLng, zoomLevel))
            } else {
                accuracyValue = endingLocation.bearingTo(updateLine)
                googleMap!!.d(
                    b3.b_2.a(
                        buildCameraPosition(
                            nextLatLng,
                            zoomLevel, accuracyValue, speedValue
                        )
                    )
                )
                // The reference point is reset only after a bearing update, so the next bearing is
                // measured from here.
                endingLocation.latitude = googleMap!!.e().f.latitude
                endingLocation.longitude = googleMap!!.e().f.longitude
            }
        } else if (navigationMode == compassMode) {
            // If Compass Mode is set, read the Compass.
            if (lastSensorEvent != null) {
                if (lastSensorEvent!!.sensor.type == Sensor.TYPE_ACCELEROMETER) {
                    gravityValues = lastSensorEvent!!.values
                }
                if (lastSensorEvent!!.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
                    magneticValues = lastSensorEvent!!.values
                }
                val R = FloatArray(9)
                val I = FloatArray(9)
                // Each event carries one sensor's values, so the last accelerometer and magnetic
                // readings are both kept. The rotation matrix is only attempted once both exist.
                // getRotationMatrix returns false when no matrix can be computed.
                val success = gravityValues != null && magneticValues != null && SensorManager.getRotationMatrix(R, I, gravityValues, magneticValues)
                var newBearing: Float? = null
                if (success) {
                    val orientation = FloatArray(3)
                    SensorManager.getOrientation(R, orientation)
                    newBearing = orientation[0] // Azimuth
                }
                if (newBearing != null) {
                    // The azimuth is in radians in [-π, π]. Adding 360 and taking % 360 maps it to
                    // [0, 360). For example, -π/2 gives (-90 + 360) % 360 = 270.
                    var degree = (Math.toDegrees(newBearing.toDouble()) + 360).toFloat() % 360
                    if (geomagneticField != null) {
                        degree = geomagneticField!!.declination + degree // The bearing must be adjusted for the difference between True North and Magnetic North.
                    }
                    // Smooth the direction of the camera by averaging the stored bearings together.
                    if (selectedIndex >= headingHistory.size) {
                        selectedIndex = 0
                    }
                    headingHistory[selectedIndex] = degree
                    var headingSum = 0f
                    for (i in headingHistory.indices) {
                        // A zero entry counts as an unfilled slot and is seeded with the current
                        // degree, so early readings are not pulled toward north. An exact 0°
                        // reading cannot be told apart from an empty slot.
                        if (headingHistory[i] == 0f) {
                            headingHistory[i] = degree
                        }
                        val diff =
                            (headingHistory[i] - headingHistory[0] + 180 + 360) % 360 - 180
                        headingSum += diff
                    }
                    // The average is the first heading plus the mean offset, wrapped back into [0,
                    // 360). For example, with entries 350 and 10, the offsets are 0 and 20, and
                    // (350 + 360 + 10) % 360 = 0, which is north rather than 180.
                    val averageHeading = (headingHistory[0] + 360 + headingSum / headingHistory.size) % 360
                    selectedIndex++
                    // Set the ending point at the starting point using the new heading. Set the camera at the new location.
                    updateLine.latitude = nextLatLng.latitude
                    updateLine.longitude = nextLatLng.longitude
                    accuracyValue = averageHeading
                    googleMap!!.g(
                        b3.b_2.a(
                            buildCameraPosition(
                                nextLatLng,
                                zoomLevel, accuracyValue, speedValue
                            )
                        )
                    )
                }
            }
        } else if (navigationMode == gpsMode) {
            // If GPS Mode is set, set the bearing to zero (due North).
            accuracyValue = 0f
            googleMap!!.d(
                b3.b_2.a(
                    buildCameraPosition(
                        nextLatLng,
                        zoomLevel, accuracyValue, speedValue
                    )
                )
            )
        } else if (navigationMode == followMode) { // Follow Mode leaves the camera where it is.
        } else if (navigationMode == modeFour) {
            // Restore the saved zoom level and navigation mode, facing north.
            val pref = getSharedPreferences("MyPrefsFile", AppCompatActivity.MODE_PRIVATE)
            zoomLevel = pref.getFloat("zoomLevel", 15f)
            // The restored mode replaces modeFour, so this branch runs once per restore unless the
            // saved mode is modeFour itself. The defaults are zoom 15 and mode 3.
            navigationMode = pref.getInt("navigationMode", 3)
            accuracyValue = 0f
            googleMap!!.d(
                b3.b_2.a(
                    buildCameraPosition(
                        nextLatLng,
                        zoomLevel, accuracyValue, speedValue
                    )
                )
            )
            // Any saved mode not recognised here falls back to follow mode.
            if (navigationMode == drivingMode) {
                setHeadingMode(drivingMode)
            } else if (navigationMode == compassMode) {
                setHeadingMode(compassMode)
            } else if (navigationMode == gpsMode) {
                setHeadingMode(gpsMode)
            } else {
                setHeadingMode(followMode)
            }
        }
        if (routeTracking) {
            routeoff.visibility = View.INVISIBLE
            routeon.visibility = View.VISIBLE
        } else {
            routeoff.visibility = View.VISIBLE
            routeon.visibility = View.INVISIBLE
        }
        // A saved point at 0,0 means none has been set, so the distance suffix is left empty. Both
        // coordinates must be non-zero.
        val dist: String = if (gpsLocation.latitude != 0.0 && gpsLocation.longitude != 0.0) {
            val distance = distanceBetween(currentLocation, gpsLocation)
            "  Dist: " + formatDistance(distance)
        } else {
            ""
        }
        if (distanceUnits == 2) {
            // The field is converted in place. Each call re-reads altitude from currentLocation,
            // so the conversion never compounds. For example, 100 m becomes 328.08, shown as 328
            // ft because toInt truncates.
            altitude = (altitude * 3.2808399)
            val iAltitude = altitude.toInt()
            myLocation.text = "Loc: $latitude, $totalDistance  Alt: $iAltitude ft$dist"
        } else {
            myLocation.text = "Loc: $latitude, $totalDistance  Alt: ${altitude.toInt()} m$dist"
        }

        applyModeState(navigationMode, mapType, routeTracking, animalIndex)
    }

    private fun onAreaClick(activity: WildGameTracker, tempArea: i_2) {
        if (activity.actionMode == activity.deleteMode) {
            // The last polygon equal to the clicked one gives the area number.
            var position = 0
            var index = 0
            for (area in activity.areaPolygons) {
                if (area == tempArea) {
                    index = position
                }
                position++
            }
            val res = activity.areaDatabase!!.allAreas
            if (res.count == 0) {
                println("No Data")
            } else {
                while (res.moveToNext()) {
                    val number = res.getString(1).toInt()
                    val rowNumber = res.getString(0).toInt()
                    if (number == index) {
                        // Rows are rewritten with zero coordinates and the "hArea" tag instead of
                        // being removed, so the other rows keep their numbers.
                        activity.areaDatabase!!.updateArea(
                            rowNumber.toString(),
                            number.toString(),
                            "0",
                            "0",
                            "hArea"
                        )
                    }
                }
            }
            tempArea.a()
        }
    }

    private fun saveRoute2(activeSpecies: String) {
        val origSpecies = selectedSpecies
        // The species is swapped only for this save and restored afterwards, so the form's
        // selection is unchanged.
        selectedSpecies = activeSpecies
        latitude = currentLocation.latitude
        totalDistance = currentLocation.longitude
        currentLatLng = LatLng(latitude, totalDistance)
        // gpsLocation becomes this waypoint, so the distance shown in updateLocation is measured
        // from it from now on.
        gpsLocation.latitude = currentLatLng!!.latitude
        gpsLocation.longitude = currentLatLng!!.longitude
        dateText = SimpleDateFormat("MM/dd/yy", Locale.US).format(Date())
        contactText = ""
        contactText = appendTimestamp(includeCoordinates, contactText!!)
        saveRecord(selectedSpecies, contactText, dateText, currentLatLng)
        saveWaypoint()
        selectedSpecies = origSpecies
    }

    private fun onStakeClick(activity: WildGameTracker, it: k_2) {
        if (activity.actionMode == activity.deleteAreaAction) {
            val res = activity.locationManager!!.allRoutes
            if (res.count == 0) {
                println("No Data")
            } else {
                while (res.moveToNext()) {
                    val number = res.getString(1).toInt()
                    val route = res.getString(0).toInt()
                    if (number == activity.accuracyLimit) {
                        // A blanked route keeps its row. It gets the name "Empty" in both
                        // routeNames and the table.
                        activity.routeNames[activity.accuracyLimit] = "Empty"
                        activity.locationManager!!.updateRoute(
                            route.toString(),
                            number.toString(),
                            "0",
                            "0",
                            "Empty"
                        )
                        activity.currentPolyline = activity.accuracyLimit
                    }
                }
            }
            activity.currentRoute!!.a()
        } else {
            // Outside delete mode, a click only reports the distance travelled, and only while
            // tracking is on.
            if (activity.routeTracking) {
                activity.showMessageSnackbar(
                    activity,
                    "Distance Travelled: " + activity.formatDistance(activity.computeTrackDistance(activity.routePoints)),
                    -1
                )
            }
        }
    }
}
