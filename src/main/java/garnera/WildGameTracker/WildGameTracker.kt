/*
 * Runs a map-based field log in one activity: species and outpost markers kept in AnimalsDB, drawn
 * areas and eight saved route slots kept through two database helpers, a live track, camera
 * heading modes, weather and spoken commands. Location broadcasts registered under
 * LocationMonitoringService.locationAction arrive through locationReceiver, are copied into
 * currentLocation and drive updateLocation, which moves the camera and writes the status lines,
 * and appendLocation, which grows the live track. The shared actionMode integer decides what map
 * taps, marker taps and snackbar buttons do. onCreate builds views and lists before onMapReady
 * loads markers and areas; onResume reloads settings and registers listeners, onPause saves
 * settings and onStop unregisters them.
 */
package garnera.WildGameTracker

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.provider.MediaStore
import android.speech.RecognizerIntent
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.URLUtil
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.database.AnimalsDbAdapter
import app.database.AreaDbHelper
import app.database.RouteDbHelper
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.OnMapsSdkInitializedCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URL
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Activity that manages a wildlife map: location tracking, compass headings,
// saved routes and areas, and the add-record form.
/**
 * Activity that puts species, contact and picture markers on the map. Contact and picture data are
 * kept in parallel lists keyed by coordinate strings.
 *
 * Map activity that also takes sensor, camera-move and marker events. onActivityResult turns
 * speech results into named saves or map commands, and stores picked or captured photos through
 * saveImage.
 *
 * The activity is its own listener for the map callbacks and for both motion sensors, and it
 * delegates CoroutineScope to MainScope(); onDestroy cancels that scope after super.onDestroy.
 *
 * The lateinit views below are valid only after setupViews has run. Touching them earlier throws.
 */
@Suppress("DEPRECATION")
class WildGameTracker : AppCompatActivity(), OnMapReadyCallback, OnMapsSdkInitializedCallback,
    GoogleMap.OnMarkerClickListener, SensorEventListener, GoogleMap.OnCameraIdleListener,
    GoogleMap.OnCameraMoveListener, CoroutineScope by MainScope() {

    /**
     * Loaded from the "askOnce" preference with default true. While it is true,
     * requestLocationPermission and showBackgroundPermissionDialog go through
     * requestNotificationPermission instead of starting tracking directly; on API 33 and up that
     * method clears it, and savePreferences stores the new value at the next onPause.
     */
    private var askOnce = false
    /**
     * Next slot of headingHistory that the compass branch of updateLocation writes. It wraps to 0
     * once it reaches the array size, so with the five slots made by initMap it runs 0, 1, 2, 3, 4
     * and back to 0.
     */
    private var headingIndex = 0
    /**
     * Label of the category chosen on the type picker, copied from animalTypes by
     * updateSpeciesPicker. showAddForm compares it with animalTypes[6] to decide whether a long
     * press opens an area entry with the contact fields and area mode.
     */
    private var animalType = "Big Game"
    /**
     * onMapReady resets this field to the same default each time the map becomes ready.
     */
    private var selectedSpecies: String = "Whitetail"
    /**
     * Set to 4 in the second init block. While actionMode holds it, map taps add stakes through
     * addStakeOnMap, onSaveClick stores the contact fields, and the indefinite snackbar's button
     * runs finishArea.
     */
    private val areaMode: Int

    ////////////MACHINE STATE MODES/////////////////////////////////////////////
    private var actionMode = 0
    /**
     * The idle mode, 0. showMessageSnackbar and any showActionSnackbar call that is not indefinite
     * only show while actionMode equals this value, which is why several handlers set actionMode
     * back to it before they post a confirmation.
     */
    private var defaultMode = 0
    /**
     * Raised by onCameraMove and lowered by onCameraIdle. While it is true, onSensorChanged makes
     * no compass camera updates, and a fix still moves the camera through locationReceiver.
     */
    private var cameraMoving = false
    /**
     * Set by saveImage once a picture file is written and cleared when writing fails. onSaveClick
     * uses it to attach pendingPicturePath to the record being saved and then clears it;
     * onCancelEntryClicked clears it too, so a cancelled picture is not attached to the next saved
     * record.
     */
    private var hasPendingPicture = false
    /**
     * Route slot, 0 to 7, that the next saveRoute fills. saveRoute wraps values above 7 to 0
     * before writing and increments after, deleting a route in onRouteClick moves it to the freed
     * slot, and populateMenu starts its newest-first listing just below it. Persisted as
     * "currentPolyline".
     */
    private var currentPolyline = 0
    /**
     * Slot in links that the next Add Link fills. showAddLinkDialog increments it and wraps 8 back
     * to 0, so after eight links the ninth overwrites slot 0; populateMenu starts its listing just
     * below it. Persisted as "linkNumber".
     */
    private var linkCount = 0

    // Map instance, set once the map is ready
    private var googleMap: GoogleMap? = null
    /**
     * Helper for the area rows: one row per polygon point, with the row id read from column 0, the
     * area number from column 1, and latitude and longitude from columns 2 and 3. Created in
     * onCreate and used with !! by every area method.
     */
    private var areaDatabase: AreaDbHelper? = null
    /**
     * Live track polyline created by appendLocation and stored through setCurrentTrack. clearTrack
     * removes it from the map but keeps the reference, which is why appendLocation also starts a
     * new line whenever routePoints is back to a single point.
     */
    private var trackLine: Polyline? = null
    private var savedRoutePolyline: Polyline? = null
    /**
     * Coordinate strings, in LatLng.toString form, of records that have a picture. Index i pairs
     * with pictureFilePaths[i]; both are loaded by loadPictures, appended by onSaveClick and saved
     * together by savePictureData.
     */
    private var pictureLatLngs: MutableList<String>? = null
    private var markerNotes: List<String>? = null
    /**
     * Contact lists for area records. The four lists grow together in onSaveClick, so one index
     * describes one contact in each; contactLatLon holds the LatLng.toString text of the record's
     * position, which showContactMarker compares with a tapped marker's position text.
     */
    private var contactLatLon: MutableList<String>? = null
    private var contactNames: MutableList<String>? = null
    private var contactPhones: MutableList<String>? = null
    private var contactEmails: MutableList<String>? = null
    /**
     * Phone and email of the contact marker last tapped, set by showContactMarker and read by
     * dialPhone, sendSms and sendEmail. They hold "" when the matching list entry is missing.
     */
    private var contactPhone: String? = null
    private var contactEmail: String? = null
    private var currentRouteName: String? = null
    /**
     * Species markers on the map, in the order addSpeciesMarker added them. clearOverlays empties
     * it before a reload or after deleting all rows, and deleteWaypoint removes a single marker.
     */
    private lateinit var overlays: ArrayList<Marker>
    /**
     * Points of the live track, appended by appendLocation while routeTracking is true. saveRoute
     * writes them under the current slot and measures them for the route name, onRouteClick
     * measures them for the distance message, and clearTrack empties the list.
     */
    private lateinit var routePoints: ArrayList<LatLng>
    /**
     * Labels of the eight route slots, with "Empty" marking a free one. The index is the slot
     * number and also the route menu item id minus 23. saveRoute writes "name - distance -
     * MM/dd/yy" labels and loadPreferences restores "routeList0" to "routeList7".
     */
    private var routeNames: Array<String>
    /**
     * Area polygons in area-number order. finishArea uses the list size as a new area's number,
     * and loadAreas reads areaPolygons[number] for each stored row, so an area's stored number
     * must equal its position here. onAreaClick takes a polygon off the map only, so its position
     * stays taken.
     */
    private lateinit var areaPolygons: ArrayList<Polygon>
    /**
     * Points of the area being drawn, one per stake placed by addStakeOnMap. loadAreas also uses
     * it as a working list while rebuilding polygons and empties it when done.
     */
    private lateinit var currentAreaPoints: ArrayList<LatLng>

    /**
     * The order fixes the type picker indexes that updateSpeciesPicker switches on: 0 big game
     * through 5 outposts, and 6 "Area", which starts area drawing and shows the contact fields.
     */
    private var animalTypes = arrayOf(
        "Big Game", "Fish", "Bird", "Predator", "Small Game", "Outpost/Other", "Area"
    )


    /**
     * Species list for type 0 and the picker's first list in setupViews. A name gets its own icon
     * only if getSpeciesIcon has a branch with the same spelling; any other name gets the outpost
     * icon. Each entry here has such a branch.
     */
    private var bigGameSpecies = arrayOf(
        "Whitetail", "Mule Deer", "Blacktail", "Moose", "Elk",
        "Caribou", "Pronghorn", "Bighorn", "Dall Sheep", "Mountain Goat",
        "Muskox", "Bison", "Wild Boar", "Other Big Game"
    )

    /**
     * Species list for type 1. Every entry has a matching icon branch in getSpeciesIcon, and only
     * "Other Fish" loses its label prefix in addSpeciesMarker.
     */
    private var fishSpecies = arrayOf(
        "Walleye",
        "Pike",
        "Perch",
        "Bass",
        "Trout",
        "Salmon",
        "Catfish",
        "Musky",
        "Carp",
        "Cod",
        "Sturgeon",
        "Grayling",
        "Crappie",
        "Goldeye",
        "Whitefish",
        "Sunfish",
        "Other Fish"
    )

    /**
     * Species list for type 2. Every entry has a matching icon branch, and only "Other Bird" loses
     * its label prefix in addSpeciesMarker.
     */
    private var birdSpecies = arrayOf(
        "Goose",
        "Duck",
        "Pheasant",
        "Grouse",
        "Ptarmigan",
        "Partridge",
        "Turkey",
        "Crane",
        "Other Bird"
    )

    /**
     * Species list for type 3. Every entry has a matching icon branch, and only "Other Predator"
     * loses its label prefix in addSpeciesMarker.
     */
    private var predatorSpecies = arrayOf(
        "Grizzly Bear",
        "Black Bear",
        "Wolf",
        "Cougar",
        "Coyote",
        "Fox",
        "Crocodile",
        "Alligator",
        "Polar Bear",
        "Bobcat",
        "Lynx",
        "Wolverine",
        "Other Predator"
    )

    /**
     * Species list for type 4. Every entry has a matching icon branch, and only "Other Small Game"
     * loses its label prefix in addSpeciesMarker.
     */
    private var smallGameSpecies = arrayOf(
        "Squirrel",
        "Raccoon",
        "Rabbit",
        "Skunk",
        "Porcupine",
        "Badger",
        "Woodchuck",
        "Weasel",
        "Gopher",
        "Beaver",
        "Muskrat",
        "Other Small Game"
    )

    /**
     * Item list for type 5. "Other" shares the outpost icon with unknown names and, like the
     * generic categories, gets no label prefix in addSpeciesMarker.
     */
    private var outpostItems = arrayOf(
        "Tree Stand",
        "Blind",
        "Camp",
        "Truck",
        "Boat Launch",
        "Trail Camera",
        "Lookout",
        "Backpack",
        "Shed",
        "Lost Arrow",
        "Other"
    )

    /**
     * The only entry for type 6. "Land Area" has no icon branch, so area records get the outpost
     * icon, and addSpeciesMarker gives it no label prefix.
     */
    private var areaTypes = arrayOf(
        "Land Area"
    )

    /**
     * Eight saved link URLs; "Empty" marks a free slot that populateMenu leaves out. The slot
     * index is also the menu item id, which onOptionsItemSelected uses to choose the URL it opens.
     * Persisted as "links0" to "links7".
     */
    private var links = arrayOf(
        "Empty",
        "Empty",
        "Empty",
        "Empty",
        "Empty",
        "Empty",
        "Empty",
        "Empty"
    )
    private var lastLocation: Location = Location("gps")
    private lateinit var markerButton: ImageButton
    private lateinit var clearButton2: ImageButton
    private lateinit var animalSpeciesPicker: NumberPicker
    private lateinit var contact: EditText
    private lateinit var phone: EditText
    private lateinit var emailEnter: EditText
    /**
     * Whether appendTimestamp adds the time to notes. Menu items 32 and 33 switch it, and
     * savePreferences stores it under "showTime" at the next onPause.
     */
    private var showTime = false
    /**
     * Pending zoom change in whole levels, +1 or -1. The zoom buttons apply it at once through
     * applyZoomStep; the voice commands only set it, and it is applied at the next onCameraIdle.
     */
    private var zoomStep = 0f
    /**
     * Zoom used by each updateLocation camera move. Restored from "zoomLevel" with default 15 and
     * refreshed from the map after each applyZoomStep. A pinch zoom does not change it, so the
     * next camera move in driving, compass or north mode returns to this zoom.
     */
    private var zoomLevel = 0f
    /**
     * Whether fixes are added to the live track. startRouteTracking and stopRouteTracking save it
     * to "routeTracking" at once, and onResume uses the saved value to run the permission chain
     * again or to clear the track.
     */
    private var routeTracking = false
    private var storedValue = 0.0
    /**
     * Last picture decoded by showPictureMarker for the marker popup.
     */
    private var currentBitmap: Bitmap? = null
    private lateinit var markerInfo: TextView
    private lateinit var animalPic: ImageView
    private var nameList: List<String>? = null

    /**
     * Last bitmap returned by the camera or the gallery, handed to saveImage.
     */
    private var photo: Bitmap? = null
    private lateinit var phoneCall: Button
    private lateinit var dismiss: Button
    private lateinit var sms: Button
    private lateinit var email: Button
    /**
     * Current heading mode, drivingMode 0 through loadingMode 4, and the index into the "Nav:"
     * labels of updateInfoText. savePreferences stores it as "navigationMode", which the loading
     * branch of updateLocation reads back.
     */
    private var navigationMode = 0
    /**
     * Loaded as "firstLaunch" with default true. onMapReady shows the long-press instruction while
     * it is true and clears it; showActionSnackbar, called before the flag is cleared, labels that
     * snackbar's button "Ok".
     */
    private var firstLaunch = false
    /**
     * Map type code passed to GoogleMap.setMapType: 1 street, 2 satellite, 3 terrain, 4 hybrid,
     * matching the "Map:" labels of updateInfoText. Saved as "view" with default 4.
     */
    private var mapType = 0
    /**
     * Whether area polygons are visible. loadAreas applies it to every polygon, menu items 21 and
     * 22 change it, and it is saved as "showAreas".
     */
    private var showAreas = false
    /**
     * File path returned by saveImage for the pending picture, "" after a failed save. onSaveClick
     * reads it only while hasPendingPicture is true.
     */
    private lateinit var pendingPicturePath: String
    private var routeDbHelper: RouteDbHelper? = null
    /**
     * Weather units: 0 follows the locale, 1 metric, 2 imperial. Saved as "weatherUnits" and read
     * by updateWeather.
     */
    private var unitSystem = 0
    /**
     * Distance units: 2 shows yards, miles and feet, any other value metres and kilometres. Saved
     * as "distanceUnits" with default 2, and read by formatDistance and the altitude text.
     */
    private var distanceUnits = 0
    /**
     * Point the "Dist:" figure in updateLocation is measured to. A latitude or longitude of
     * exactly 0.0 means no target; onStart resets it, and saving a record or tapping a marker sets
     * it.
     */
    private var waypointLocation = Location("gps")
    /**
     * Stake markers of the area being drawn, added by addStakeOnMap and removed by
     * clearPendingArea and deleteAllAreas.
     */
    private lateinit var areaOverlays: ArrayList<Marker>
    private lateinit var contactName: TextView
    /**
     * Picture file paths written by saveImage, parallel to pictureLatLngs.
     */
    private var pictureFilePaths: MutableList<String>? = null
    private var requestCode = 0
    /**
     * Date filter for marker icons, 0 to 7 in the order of the sort dialog; 7 and any value
     * outside 0 to 6 highlight nothing. Read by getSpeciesIcon through isDateFilterMatch, shown by
     * updateInfoText and saved as "sortSelected".
     */
    private var sortIndex = 0
    private var adViewSlot2: ImageButton? = null
    private var actionButton: ImageButton? = null
    private var longitude: Double = 0.0         // Longitude of last known location.
    /**
     * Date text, MM/dd/yy, of the record being placed or loaded. getSpeciesIcon reads it to choose
     * the highlighted icon and saveWaypoint stores it, so it must be set before either runs.
     */
    private var dateText: String? = null
    private var recordIndex = 0
    private var routeLine: Polyline? = null
    private lateinit var satellite: ImageButton
    private var areaLine: Polyline? = null
    private lateinit var street: ImageButton
    private lateinit var hybrid: ImageButton
    private var routeIndex = 0
    private lateinit var terrain: ImageButton
    private var areaIndex = 0
    private lateinit var driving: ImageButton
    private lateinit var gpsNorth: ImageButton
    private lateinit var compass: ImageButton
    private lateinit var off: ImageButton
    private var extraButton: ImageButton? = null
    private var toolButton: ImageButton? = null
    private var settingsChanged = false
    private var heading = 0f

    private var latitude: Double = 0.0              // Latitude of last known location.
    private val deleteMarkerAction: Int
    private val deleteAreaAction: Int
    private val deleteRouteAction: Int
    private var areaPoints: ArrayList<LatLng>? = null
    private var labels: Array<String>? = null
    private var markers: ArrayList<Polygon>? = null
    private var areaShapes: ArrayList<Marker>? = null


    ////////////SETTINGS WIDGET CHOICES////////////////////////////////////////
    private var drivingMode = 0
    private val compassMode: Int
    private val gpsMode: Int
    private val followMode: Int
    private val loadingMode: Int

    private var weatherFixCount = 0
    /**
     * Last accelerometer and magnetic field readings. getRotationMatrix needs both, so the compass
     * turns nothing until each sensor has delivered at least one event.
     */
    private var gravityValues: FloatArray? = null
    private var magneticValues: FloatArray? = null

    ////////////TEXT INPUT//////////////////////////////////////////////////////
    private lateinit var notes: EditText
    /**
     * Most recent event from either registered sensor. The compass branch of updateLocation reads
     * only this event, so each call refreshes either gravityValues or magneticValues, never both.
     */
    private var lastSensorEvent: SensorEvent? = null
    private lateinit var dateEdit: EditText
    private lateinit var myLocation: TextView
    private lateinit var addImage: Button
    private lateinit var submit: Button
    private lateinit var cancB: Button
    /**
     * Position of the record being placed: the long-press point from showAddForm or the current
     * fix in saveAtCurrentLocation. onSaveClick and saveWaypoint read it with !!, so it must be
     * set before a save.
     */
    private var currentLatLng: LatLng? = null
    private var routePolyline: Polyline? = null
    /**
     * Rebuilt from each fix in locationReceiver; its declination turns the compass azimuth from
     * magnetic to true north. While it is null, before the first fix, the raw azimuth is used.
     */
    private var geomagneticField: GeomagneticField? = null
    /**
     * The one saved route on the map. showRoute replaces it, menu item 31 removes it, and a click
     * in delete-route mode removes it.
     */
    private var currentRoute: Polyline? = null
    /**
     * Slot number of the route last drawn by showRoute. onRouteClick deletes this slot, whichever
     * polyline was clicked.
     */
    private var shownRoute = 0
    private lateinit var routeon: ImageButton
    private lateinit var imageButton: ImageButton
    private lateinit var routeoff: ImageButton
    private lateinit var weather: TextView
    /**
     * Tilt read from the map before each updateLocation move, so camera moves keep the tilt the
     * user set.
     */
    private var cameraTilt = 0f
    /**
     * Bearing of the last camera move: 0 in north and loading modes, the travel bearing in driving
     * mode and the smoothed heading in compass mode.
     */
    private var cameraBearing = 0f
    /**
     * Notes of the record being placed or loaded; saveWaypoint stores it.
     */
    private var notesText: String? = null
    /**
     * Altitude of the last fix in metres. With distanceUnits 2, updateLocation converts it to feet
     * in place for display, e.g. 300 m becomes 984 ft, and the next call reads metres from the fix
     * again.
     */
    private var altitude = 0.0



    ////////////WINDOW DIALOG///////////////////////////////////////////////////
    private lateinit var animalTypePicker: NumberPicker
    private lateinit var pickerInfo: TextView
    /**
     * Start point for driving-mode bearings. setupMapListeners seeds it with the camera target,
     * and updateLocation moves it to the camera target after each turn, so the bearing is measured
     * from the last turn point rather than from the previous fix.
     */
    private lateinit var endingLocation: Location
    /**
     * Shared Location that locationReceiver overwrites with each fix through set(), so the object
     * stays the same while its fields change.
     */
    private val currentLocation: Location
    /**
     * Recent compass headings in degrees, five slots created by initMap, averaged by
     * updateLocation to smooth the camera bearing.
     */
    private lateinit var headingHistory: FloatArray
    private lateinit var adPerm: ImageButton
    private lateinit var voice: ImageButton
    private lateinit var zoomOut: ImageButton
    private lateinit var send: ImageButton
    private lateinit var navigate: ImageButton
    private lateinit var zoomIn: ImageButton
    private lateinit var adPerm2: ImageButton
    private lateinit var adPerm3: ImageButton
    private lateinit var adPerm4: ImageButton
    private lateinit var adPerm5: ImageButton
    private lateinit var sort: ImageButton
    /**
     * Receiver for location broadcasts, registered in onResume and unregistered in onStop.
     */
    private val locationReceiver: BroadcastReceiver

    /**
     * The receiver reads currentLocation only when a broadcast arrives, which is after the later
     * init block has assigned it.
     */
    init {
        locationReceiver = object : BroadcastReceiver() {
            // Takes each fix that LocationMonitoringService broadcasts.
            override fun onReceive(context: Context, intent: Intent) {
                // A broadcast without the location extra is ignored.
                val location = intent.getParcelableExtra<Location>(LocationMonitoringService.EXTRA_LOCATION) ?: return
                // set() copies the fix into the shared object, so latitude, longitude and altitude
                // read by updateLocation come from this fix.
                currentLocation.set(location)
                // Built from the fix's latitude, longitude, altitude in metres and time in
                // milliseconds, so the declination used by compass mode follows the device.
                geomagneticField = GeomagneticField(
                    location.latitude.toFloat(), location.longitude.toFloat(), location.altitude.toFloat(), location.time
                )
                updateLocation()
                // Track points are added through a coroutine on the main scope, and only while
                // tracking is on.
                if (routeTracking) {
                    launchLocationUpdate(location.latitude, location.longitude)
                }
                // The weather is refreshed every 100 fixes, and on the first fix after onResume or a
                // unit change, which set the count to 100.
                weatherFixCount++
                if (weatherFixCount >= 100) {
                    weatherFixCount = 0
                    updateWeather(currentLocation.latitude, currentLocation.longitude)
                }
            }
        }
    }

    private var longitudeText: String? = null
    private lateinit var adPermView1: ImageButton
    private lateinit var adPermView4: ImageButton
    private lateinit var adPermView5: ImageButton


    private var latitudeText: String? = null
    /**
     * Scratch list for showRoute's points, cleared after each polyline is built.
     */
    private var recordedPoints: ArrayList<LatLng> = ArrayList()
    private var trackPoints: ArrayList<LatLng> = ArrayList()

    ////////////MATH VARIABLES//////////////////////////////////////////////
    private var distance: Float = 0.0f
    private var azimuth: Float = 0.0f
    private var pitch: Float = 0.0f
    private var roll: Float = 0.0f

    private var centerLongitude: Double = 0.0

    private var stepMultiplier = 1
    private var activeTransaction: Boolean = false

    private var range: Int = 0

    /**
     * Set in onCreate; onResume registers the accelerometer and the magnetic sensor and onStop
     * unregisters them.
     */
    private var sensorManager: SensorManager? = null


    /**
     * Status line written by updateInfoText.
     */
    private lateinit var info: TextView
    private val sendTextAction: Int
    private val sendEmailAction: Int
    private val navigateAction: Int
    /**
     * House-ad slot, 0 to 4, advanced by loadAds at each onResume. It is not saved, so a new
     * activity starts at slot 0.
     */
    private var storedSessionCount: Int = 0

    /**
     * Read by loadAds; setSessionCount writes the backing field.
     */
    val sessionCount: Int
        get() = storedSessionCount

    /**
     * appendLocation reads the map through this getter; it is null until onMapReady.
     */
    val map: GoogleMap?
        get() = googleMap
    private var location = Location("gps")
    private var orientation: FloatArray? = null
    private var valueList: List<String>? = null
    private var initialized = false

    init {
        // Action modes, in the order of the Delete menu: 1 to 3 delete markers, areas or routes,
        // 4 draws an area, and 5 to 7 wait for a marker to send by text, by email or to navigate to.
        deleteMarkerAction = 1
        deleteAreaAction = 2
        deleteRouteAction = 3
        areaMode = 4
        sendTextAction = 5
        sendEmailAction = 6
        navigateAction = 7
        // Navigation modes index the "Nav:" labels of updateInfoText; drivingMode is 0. The start
        // mode, loadingMode, makes updateLocation restore the saved mode on the first fix.
        compassMode = 1
        gpsMode = 2
        followMode = 3
        loadingMode = 4
        navigationMode = loadingMode
        currentLocation = Location("gps")
        routeNames = arrayOf("Empty", "Empty", "Empty", "Empty", "Empty", "Empty", "Empty", "Empty")
    }

    companion object {
        /**
         * Request code for the foreground location asks, checked in onRequestPermissionsResult.
         * Background location uses 126 and notifications 127 as literals.
         */
        private const val RC_LOCATION_PERMISSION = 123

        private fun onAddImageClick(activity: WildGameTracker, view: View) {
            // showMessageSnackbar shows this hint only in the default mode, so during area entry
            // only the picture dialog appears.
            activity.showMessageSnackbar(activity, "For best results use a portrait image.", Snackbar.LENGTH_LONG)
            // Opens the camera/gallery choice dialog
            activity.showPictureSourceDialog()
        }

        // Formats the time of day, e.g. 2:38 PM.
        fun formatTime(date: Date?): String {
            // A null date throws at the !!. The US locale keeps AM and PM in English.
            val sdf: DateFormat = SimpleDateFormat("h:mm a", Locale.US)
            return sdf.format(date!!)
        }

        // Check for Empty. Return true if a valid date and false if bad.
        fun isValidDate(strDate: String, dFormat: String): Boolean {
            // Example: "1/5/24" against "MM/dd/yy" fails the length test, and "13/01/24" fails the
            // parse because lenient mode is off, so month 13 is not rolled into the next year.
            if (strDate.trim { it <= ' ' } == "" || strDate.length != dFormat.length) return false
            else {
                val sdf = SimpleDateFormat(dFormat, Locale.US)
                sdf.isLenient = false

                try {
                    sdf.parse(strDate)
                    // The result is only printed to standard output.
                    println("$strDate is valid date format")
                } catch (e: ParseException) {
                    println("$strDate is Invalid Date format")
                    return false
                }
            }
            return true
        }
    }

    /**
     * Runs when the type picker changes. It switches the species picker to the list for the new
     * type, selects that list's first entry, resets actionMode and hides the contact fields,
     * except for type 6, which re-enters area mode and shows them.
     */
    private fun updateSpeciesPicker(tracker: WildGameTracker, picker: NumberPicker, oldVal: Int, newVal: Int) {
        tracker.animalType = tracker.animalTypes[newVal]
        tracker.animalSpeciesPicker.value = 0
        tracker.actionMode = tracker.defaultMode
        tracker.contact.visibility = View.GONE
        tracker.phone.visibility = View.GONE
        tracker.emailEnter.visibility = View.GONE
        when (newVal) {
            0 -> {
                tracker.selectedSpecies = tracker.bigGameSpecies[0]
                // NumberPicker needs displayedValues to cover maxValue - minValue + 1 entries, so
                // the old list is cleared before the range changes and the new list is set after.
                tracker.animalSpeciesPicker.displayedValues = null
                tracker.animalSpeciesPicker.minValue = 0
                tracker.animalSpeciesPicker.maxValue = tracker.bigGameSpecies.size - 1
                tracker.animalSpeciesPicker.displayedValues = tracker.bigGameSpecies
            }

            1 -> {
                tracker.selectedSpecies = tracker.fishSpecies[0]
                tracker.animalSpeciesPicker.displayedValues = null
                tracker.animalSpeciesPicker.minValue = 0
                tracker.animalSpeciesPicker.maxValue = tracker.fishSpecies.size - 1
                tracker.animalSpeciesPicker.displayedValues = tracker.fishSpecies
            }

            2 -> {
                tracker.selectedSpecies = tracker.birdSpecies[0]
                tracker.animalSpeciesPicker.displayedValues = null
                tracker.animalSpeciesPicker.minValue = 0
                tracker.animalSpeciesPicker.maxValue = tracker.birdSpecies.size - 1
                tracker.animalSpeciesPicker.displayedValues = tracker.birdSpecies
            }

            3 -> {
                tracker.selectedSpecies = tracker.predatorSpecies[0]
                tracker.animalSpeciesPicker.displayedValues = null
                tracker.animalSpeciesPicker.minValue = 0
                tracker.animalSpeciesPicker.maxValue = tracker.predatorSpecies.size - 1
                tracker.animalSpeciesPicker.displayedValues = tracker.predatorSpecies
            }

            4 -> {
                tracker.selectedSpecies = tracker.smallGameSpecies[0]
                tracker.animalSpeciesPicker.displayedValues = null
                tracker.animalSpeciesPicker.minValue = 0
                tracker.animalSpeciesPicker.maxValue = tracker.smallGameSpecies.size - 1
                tracker.animalSpeciesPicker.displayedValues = tracker.smallGameSpecies
            }

            5 -> {
                tracker.selectedSpecies = tracker.outpostItems[0]
                tracker.animalSpeciesPicker.displayedValues = null
                tracker.animalSpeciesPicker.minValue = 0
                tracker.animalSpeciesPicker.maxValue = tracker.outpostItems.size - 1
                tracker.animalSpeciesPicker.displayedValues = tracker.outpostItems
            }

            6 -> {
                tracker.selectedSpecies = tracker.areaTypes[0]
                tracker.animalSpeciesPicker.displayedValues = null
                tracker.animalSpeciesPicker.minValue = 0
                tracker.animalSpeciesPicker.maxValue = tracker.areaTypes.size - 1
                tracker.animalSpeciesPicker.displayedValues = tracker.areaTypes
                // Choosing Area in the open form switches to area mode at once, so later map taps
                // add stakes and the save stores the contact fields.
                tracker.actionMode = tracker.areaMode
                tracker.contact.visibility = View.VISIBLE
                tracker.phone.visibility = View.VISIBLE
                tracker.emailEnter.visibility = View.VISIBLE
            }

            else -> {
                // Reached only for values outside 0 to 6, which the type picker's range from
                // setupViews does not produce.
                tracker.selectedSpecies = tracker.bigGameSpecies[0]
                tracker.animalSpeciesPicker.displayedValues = null
                tracker.animalSpeciesPicker.displayedValues = tracker.bigGameSpecies
                tracker.animalSpeciesPicker.minValue = 0
                tracker.animalSpeciesPicker.maxValue = tracker.bigGameSpecies.size - 1
            }
        }
    }

    /**
     * Removes every overlay in the list from the map, then clears the list.
     */
    private fun clearOverlays() {
        // Used before markers are reloaded and after all rows are deleted, so a reload does not
        // leave two markers for one row.
        for (overlay in overlays) {
            overlay!!.remove()
        }
        overlays.clear()
    }

    /**
     * Checks for foreground location permission before proceeding to background location setup.
     * Without foreground permission it shows the permission dialog, or asks for the permission when no rationale may be shown.
     * If background permission is granted, it proceeds to start tracking; otherwise it requests background location.
     */
    private fun requestLocationPermission() {
        // This branch runs only when fine and coarse are both denied.
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED
        ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.ACCESS_FINE_LOCATION")) {
                showLocationPermissionDialog()
            } else {
                // Coarse comes first in the array, so onRequestPermissionsResult reads coarse from
                // grantResults[0] and fine from grantResults[1].
                ActivityCompat.requestPermissions(this, arrayOf("android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"), RC_LOCATION_PERMISSION)
            }
        } else if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_BACKGROUND_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            // With background access held, askOnce true routes through
            // requestNotificationPermission: on API 33 and up it asks for notifications and
            // tracking starts from the 127 result, below that it starts tracking itself.
            if (askOnce) {
                requestNotificationPermission()
            } else {
                startRouteTracking()
            }
        } else {
            showBackgroundPermissionDialog()
        }
    }

    private fun dialPhone(tracker: WildGameTracker, view: View) {
        // The popup is hidden before the launch, so it closes even when no dialer is found.
        tracker.hideMarkerInfo()
        try {
            val intent = Intent("android.intent.action.DIAL")
            // The number dialed is the text held in contactPhone. ACTION_DIAL only opens the dialer
            // with it and places no call.
            intent.data = Uri.parse("tel:" + tracker.contactPhone)
            tracker.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            tracker.showActionSnackbar(tracker, R.string.error_no_app_to_handle, Snackbar.LENGTH_LONG)
        }
    }

    /**
     * Called whenever tracking stops without a save. trackLine keeps its reference after removal,
     * and appendLocation starts a fresh polyline because routePoints then restarts at one point.
     */
    private fun clearTrack() {
        // Drops the collected route points before acting on trackLine, which may be null.
        routePoints.clear()
        trackLine?.remove()
    }

    /**
     * Turns landscape and square bitmaps by 90 degrees clockwise and copies portrait ones
     * unrotated. Example: a 640 x 480 camera thumbnail becomes 480 x 640, while a 480 x 640
     * picture keeps its shape.
     */
    private fun rotateBitmap(bitmap: Bitmap): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(if (bitmap.width >= bitmap.height) 90.0f else 0.0f)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    private fun sendSms(tracker: WildGameTracker, view: View) {
        tracker.hideMarkerInfo()
        try {
            // Opens a messaging app addressed to the number in contactPhone.
            val intent = Intent("android.intent.action.VIEW", Uri.fromParts("sms", tracker.contactPhone, null))
            tracker.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            tracker.showActionSnackbar(tracker, R.string.error_no_app_to_handle, Snackbar.LENGTH_LONG)
        }
    }

    @Throws(IOException::class)
    private fun copyStream(input: InputStream, output: OutputStream) {
        // Copies in 1024-byte chunks until read returns -1 or 0, then closes both streams, so
        // callers must not use them afterwards.
        val buffer = ByteArray(1024)
        while (true) {
            val read = input.read(buffer)
            if (read <= 0) {
                break
            }
            output.write(buffer, 0, read)
        }
        input.close()
        output.close()
    }

    /**
     * Turns the staked points into a saved polygon and leaves area mode. With no points it only
     * clears the stakes and resets the mode.
     */
    private fun finishArea() {
        if (!currentAreaPoints.isEmpty()) {
            val latLng = LatLng(
                currentAreaPoints[currentAreaPoints.size - 1].latitude,
                currentAreaPoints[currentAreaPoints.size - 1].longitude
            )
            // Starts the polygon with the last point, then setPoints gives it the full list. The
            // stroke and fill numbers equal the hex values used in loadAreas, so new and reloaded
            // areas look alike.
            val options = PolygonOptions().strokeWidth(5.0f).strokeColor(-1862336512).fillColor(536936192).add(latLng)
            areaPolygons.add(googleMap!!.addPolygon(options))
            areaPolygons[areaPolygons.size - 1].setClickable(true)
            areaPolygons[areaPolygons.size - 1].setPoints(currentAreaPoints)
            // The new area's number is its position in areaPolygons, which loadAreas relies on
            // when it indexes the list by stored number.
            val index = areaPolygons.size - 1
            for (point in currentAreaPoints) {
                // One row per point, each with the area number as text and "hArea" as the last
                // value; insertArea's result is only printed.
                val message = "Area Inserted=" + areaDatabase!!.insertArea(index.toString(), point.latitude.toString(), point.longitude.toString(), "hArea")
                System.out.print(message)
            }
        }
        clearPendingArea()
        actionMode = defaultMode
    }

    /**
     * Opens an email chooser addressed to contactEmail from the contact popup. EXTRA_EMAIL takes
     * an array of addresses, so the single address is wrapped in one.
     */
    private fun sendEmail(tracker: WildGameTracker, view: View) {
        tracker.hideMarkerInfo()
        try {
            val intent = Intent("android.intent.action.SEND")
            intent.type = "text/html"
            intent.putExtra("android.intent.extra.EMAIL", arrayOf(tracker.contactEmail))
            tracker.startActivity(Intent.createChooser(intent, "Send Email"))
        } catch (e: ActivityNotFoundException) {
            tracker.showActionSnackbar(tracker, R.string.error_no_app_to_handle, Snackbar.LENGTH_LONG)
        }
    }

    /**
     * Adds the option submenus and their items,
     * including the saved info links and saved routes.
     */
    private fun populateMenu(menu: Menu) {
        // Submenus 100 to 106 hold the items below; 107 and 108 have no items and are opened as
        // pages by onOptionsItemSelected. Item ids drive onOptionsItemSelected: links 0 to 7, Add
        // Link 8, delete 9 to 14, weather 15 to 18, distance 19 and 20, areas 21 and 22, routes 23
        // to 31, time 32 and 33.
        val linksMenu = menu.addSubMenu(1, 100, 0, "Regulations & Info Links")
        val deleteMenu = menu.addSubMenu(2, 101, 0, "Delete")
        val weatherMenu = menu.addSubMenu(3, 102, 0, "Weather Settings")
        val distanceMenu = menu.addSubMenu(4, 103, 0, "Distance Settings")
        val markerMenu = menu.addSubMenu(5, 104, 0, "Marker Settings")
        val areaMenu = menu.addSubMenu(6, 105, 0, "Areas (Show/Hide)")
        val routeMenu = menu.addSubMenu(7, 106, 0, "Saved Routes (Show/Hide)")
        menu.addSubMenu(8, 107, 0, "Merchandise/Support")
        menu.addSubMenu(9, 108, 0, "Privacy Policy")
        // Link slots are listed starting at linkCount - 1 and counting down, wrapping to the end
        // of links. With linkCount 3 and 8 slots, the order is 2, 1, 0, 7, 6, 5, 4, 3. Slots
        // still holding "Empty" are skipped.
        for (i in linkCount - 1 downTo 0) {
            if (links[i] != "Empty") {
                linksMenu.add(1, i, 0, links[i])
            }
        }
        var index = links.size - 1
        val low = linkCount
        if (low <= index) {
            while (true) {
                if (links[index] != "Empty") {
                    linksMenu.add(1, index, 0, links[index])
                }
                if (index == low) {
                    break
                }
                index--
            }
        }
        // Add Link always comes after the saved links.
        linksMenu.add(1, 8, 0, "Add Link")
        deleteMenu.add(2, 9, 0, "Delete Individual Markers")
        deleteMenu.add(2, 10, 0, "Delete Individual Areas")
        deleteMenu.add(2, 11, 0, "Delete Individual Routes")
        deleteMenu.add(2, 12, 0, "Delete Off")
        deleteMenu.add(2, 13, 0, "Delete All Markers")
        deleteMenu.add(2, 14, 0, "Delete All Areas")
        weatherMenu.add(3, 15, 0, "Provided by: Openweathermap.org")
        weatherMenu.add(3, 16, 0, "Weather Units = Imperial")
        weatherMenu.add(3, 17, 0, "Weather Units = Metric")
        weatherMenu.add(3, 18, 0, "Weather Units = Auto Regional")
        distanceMenu.add(4, 19, 0, "Units = Imperial")
        distanceMenu.add(4, 20, 0, "Units = Metric")
        markerMenu.add(5, 32, 0, "Add Time")
        markerMenu.add(5, 33, 0, "Don't Add Time")
        areaMenu.add(6, 21, 0, "Show All Areas")
        areaMenu.add(6, 22, 0, "Hide All Areas")
        // Routes are listed the same way as links, newest first from currentPolyline - 1 and
        // wrapping to slot 7; each item id is 23 plus the slot. Example: currentPolyline 2 gives
        // slots 1, 0, 7, 6 and so on, skipping "Empty".
        for (i in currentPolyline - 1 downTo 0) {
            if (routeNames[i] != "Empty") {
                routeMenu.add(6, i + 23, 0, routeNames[i])
            }
        }
        var routeIndex = routeNames.size - 1
        val routeLow = currentPolyline
        if (routeLow <= routeIndex) {
            while (true) {
                if (routeNames[routeIndex] != "Empty") {
                    routeMenu.add(6, routeIndex + 23, 0, routeNames[routeIndex])
                }
                if (routeIndex == routeLow) {
                    break
                }
                routeIndex--
            }
        }
        // With all eight slots free, one item 23 titled "Empty" is added; selecting it shows the
        // no-route message because item 23 checks slot 0 for "Empty".
        if (routeNames[0] == "Empty" && routeNames[1] == "Empty" && routeNames[2] == "Empty" && routeNames[3] == "Empty" && routeNames[4] == "Empty" && routeNames[5] == "Empty" && routeNames[6] == "Empty" && routeNames[7] == "Empty") {
            routeMenu.add(6, 23, 0, routeNames[0])
        }
        // Item 31 takes whichever saved route is shown off the map.
        routeMenu.add(6, 31, 0, "Hide Route")
    }

    /**
     * Each list is stored as a string under its own key: contactNames under "contactKey" and
     * contactPhones under "phoneKey". Whatever reads these back must use the same keys. apply()
     * writes in the background and does not report failure.
     */
    private fun saveContacts() {
        // Contacts and pictures use the "shared preferences" file, while settings use
        // "MyPrefsFile"; loadContacts must read the same file.
        val sharedPreferences = getSharedPreferences("shared preferences", MODE_PRIVATE)
        val edit = sharedPreferences.edit()
        val helper = Gson()
        // contactLatLon goes under "contactLatLonKey"; all four lists are put in one editor, so
        // they are written together by the single apply.
        edit.putString("contactLatLonKey", helper.toJson(contactLatLon))
        edit.putString("contactKey", helper.toJson(contactNames))
        edit.putString("phoneKey", helper.toJson(contactPhones))
        edit.putString("emailKey", helper.toJson(contactEmails))
        edit.apply()
    }
    private fun startVoiceRecognition(v: View) {
        // The recognizer returns its candidate phrases to onActivityResult under request code
        // 1234.
        val voiceIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        voiceIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say an animal name to add a marker or say a voice command.")
        try {
            startActivityForResult(voiceIntent, 1234)
        } catch (e: ActivityNotFoundException) {
            showActionSnackbar(this@WildGameTracker, R.string.error_voice_command, Snackbar.LENGTH_LONG)
        }
    }

    /**
     * Writes the bitmap, rotated by rotateBitmap, as a PNG under the app's external pictures
     * folder and returns its path. The name is WGT plus a yyyyMMdd_HHmmss timestamp.
     */
    private fun saveImage(finalBitmap: Bitmap?): String {
        var imgPath = ""
        try {
            val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            var filePath = storageDir!!.absolutePath
            val dir = File(filePath)
            if (!dir.exists()) dir.mkdirs()
            val imageFileName = "WGT" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ".png"
            filePath = "$filePath/$imageFileName"
            val file = File(filePath)
            val fos = FileOutputStream(file)
            // A null bitmap throws here and is reported like any other failure.
            val edited = rotateBitmap(finalBitmap!!)
            edited.compress(Bitmap.CompressFormat.PNG, 90, fos)
            fos.flush()
            fos.close()
            imgPath = filePath
            hasPendingPicture = true
        } catch (e: Exception) {
            e.printStackTrace()
            showActionSnackbar(this@WildGameTracker, R.string.error_image_save_failed, Snackbar.LENGTH_LONG)
            hasPendingPicture = false
        }
        // Returns "" on any failure, and hasPendingPicture is then false; callers can check either one.
        return imgPath
    }

    /**
     * Both picture lists go into one editor, so they are saved as a pair.
     */
    private fun savePictureData() {
        val preferences = getSharedPreferences("shared preferences", MODE_PRIVATE)
        val spEditor = preferences.edit()
        val gson = Gson()
        var json = gson.toJson(pictureLatLngs)
        val json2 = gson.toJson(pictureFilePaths)
        spEditor.putString("picLatLngKey", json)
        spEditor.putString("picFilePath", json2)
        spEditor.apply()
    }

    /**
     * Button handler; the step is applied at once instead of waiting for onCameraIdle.
     */
    private fun zoomIn(v: View) {
        zoomStep = 1.0f
        applyZoomStep()
    }

    /**
     * Called from onPause. Each key has a reader in loadPreferences except "navigationMode", which
     * the loading branch of updateLocation reads.
     */
    private fun savePreferences() {
        val prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putFloat("zoomLevel", zoomLevel)
        editor.putInt("navigationMode", navigationMode)
        editor.putBoolean("routeTracking", routeTracking)
        editor.putInt("weatherUnits", unitSystem)
        editor.putInt("distanceUnits", distanceUnits)
        editor.putBoolean("showAreas", showAreas)
        editor.putInt("sortSelected", sortIndex)
        editor.putInt("view", mapType)
        editor.putString("links0", links[0])
        editor.putString("links1", links[1])
        editor.putString("links2", links[2])
        editor.putString("links3", links[3])
        editor.putString("links4", links[4])
        editor.putString("links5", links[5])
        editor.putString("links6", links[6])
        editor.putString("links7", links[7])
        editor.putInt("linkNumber", linkCount)
        editor.putString("routeList0", routeNames[0])
        editor.putString("routeList1", routeNames[1])
        editor.putString("routeList2", routeNames[2])
        editor.putString("routeList3", routeNames[3])
        editor.putString("routeList4", routeNames[4])
        editor.putString("routeList5", routeNames[5])
        editor.putString("routeList6", routeNames[6])
        editor.putString("routeList7", routeNames[7])
        editor.putInt("currentPolyline", currentPolyline)
        editor.putBoolean("firstLaunch", firstLaunch)
        editor.putBoolean("askOnce", askOnce)
        editor.putBoolean("showTime", showTime)
        editor.apply()
    }

    private fun zoomOut(v: View) {
        zoomStep = -1.0f
        applyZoomStep()
    }

    /**
     * Days per month for matchDate's cross-month arithmetic. February is always 28, and month 13,
     * which matchDate uses for a January of the later year, falls to 31 like December and January.
     */
    private fun daysInMonth(month: Int): Int {
        return when (month) {
            2 -> 28
            4, 6, 9, 11 -> 30
            else -> 31
        }
    }

    /**
     * Stores routePoints in slot currentPolyline, replacing the slot's old rows, labels the slot
     * and moves on to the next one. Nothing happens when the track is empty.
     */
    private fun saveRoute(name: String) {
        if (routePoints.isNotEmpty()) {
            if (currentPolyline > 7) currentPolyline = 0
            val res = routeDbHelper!!.allRoutes
            if (res.count == 0) {
                println("No Data")
            } else {
                while (res.moveToNext()) {
                    // Column 1 holds the slot number and column 0 the row id, so every old row of
                    // this slot is deleted before the new points go in.
                    val number = res.getString(1).toInt()
                    if (currentPolyline != number) {
                        continue
                    }
                    routeDbHelper!!.deleteRoute(res.getString(0))
                }
            }
            routeDbHelper!!.close()
            val standardDate = Date()
            val format = SimpleDateFormat("MM/dd/yy", Locale.US)
            val dateString = format.format(standardDate)
            // Example label: a 2,200 m track named "Ridge" with imperial units gives "Ridge - 1.37
            // mi - " followed by today's MM/dd/yy date.
            routeNames[currentPolyline] = "$name - ${formatDistance(computeTrackDistance(routePoints))} - $dateString"
            for (i in routePoints.indices) {
                // The slot number is the first argument of each inserted row.
                val latString = routePoints[i].latitude.toString()
                val lngString = routePoints[i].longitude.toString()
                val isInserted = routeDbHelper!!.insertRoute(currentPolyline.toString(), latString, lngString, name)
                val msg = "Route Inserted=$isInserted"
                print(msg)
            }
            // The next save uses the next slot; a value above 7 is wrapped at the start of that
            // call.
            currentPolyline++
        }
    }

    /**
     * The typed text is stored only if URLUtil.isValidUrl accepts it; invalidateOptionsMenu then
     * makes onPrepareOptionsMenu rebuild the list. The link reaches storage at the next
     * savePreferences.
     */
    private fun showAddLinkDialog(context: Context) {
        val addEditText = EditText(context)
        val addDialog = AlertDialog.Builder(context)
        addDialog.setTitle("Add Link:")
        addDialog.setMessage("Paste or type your URL(website address) in http:// or https:// format here:")
        addDialog.setView(addEditText)
        addDialog.setPositiveButton("Submit") { arg0, arg1 ->
            if (URLUtil.isValidUrl(addEditText.text.toString())) {
                links[linkCount] = addEditText.text.toString()
                linkCount++
                if (linkCount > 7) linkCount = 0
                invalidateOptionsMenu()
            } else {
                showActionSnackbar(this@WildGameTracker, R.string.error_link_submit, Snackbar.LENGTH_LONG)
            }
        }
        addDialog.setNegativeButton("Cancel", null)
        addDialog.create().show()
    }

    private fun deleteAllMarkers() {
        // Deletes every row by its id in column 0, then removes all species markers from the map.
        val db = AnimalsDbAdapter(this)
        db.open()
        val c = db.fetchAll()
        if (c.moveToFirst()) {
            do {
                db.deleteById(c.getLong(0))
            } while (c.moveToNext())
        }
        db.close()
        clearOverlays()
        showActionSnackbar(this@WildGameTracker, R.string.info_delete_all, Snackbar.LENGTH_SHORT)
    }

    /**
     * Deletes every area row by its id, then clears the stakes, the unfinished points and every
     * polygon.
     */
    private fun deleteAllAreas() {
        val c = areaDatabase!!.allAreas
        if (c.moveToFirst()) {
            do {
                val name = c.getString(0)
                areaDatabase!!.deleteArea(name)
            } while (c.moveToNext())
        }
        currentAreaPoints.clear()
        for (overlay in areaOverlays) overlay!!.remove()
        areaOverlays.clear()
        for (areaShape in areaPolygons) areaShape.remove()
        areaPolygons.clear()
        showActionSnackbar(this@WildGameTracker, R.string.info_delete_all_areas, Snackbar.LENGTH_SHORT)
    }

    private fun showSaveRouteDialog(context: Context) {
        // Tracking stops before the dialog opens, so no fix is added while the name is typed.
        // Cancel leaves tracking off with the track still drawn.
        stopRouteTracking()
        val addEditText = EditText(context)
        val addDialog = AlertDialog.Builder(context)
        addDialog.setTitle("Save Route")
        addDialog.setMessage("Enter the route name:")
        addDialog.setView(addEditText)
        addDialog.setPositiveButton("Submit") { arg0, arg1 ->
            saveRoute(addEditText.text.toString())
            // After saving under the typed name, which may be empty, the route menu is rebuilt and
            // the live track cleared.
            invalidateOptionsMenu()
            clearTrack()
            showActionSnackbar(this@WildGameTracker, R.string.info_route_saved, Snackbar.LENGTH_SHORT)
        }
        addDialog.setNegativeButton("Cancel", null)
        addDialog.create().show()
    }

    /**
     * Drops the points of an unfinished area and takes its stakes off the map. Called before
     * entering delete, send and navigate modes.
     */
    private fun clearPendingArea() {
        currentAreaPoints.clear()
        for (overlay in areaOverlays) overlay!!.remove()
    }

    /**
     * Affects formatDistance and the altitude text only; weather units are set separately.
     */
    private fun setImperialUnits() {
        showActionSnackbar(this@WildGameTracker, R.string.info_set_distance_imperial, Snackbar.LENGTH_LONG)
        distanceUnits = 2
    }
    /**
     * Hides the marker popup and all its buttons.
     */
    private fun hideMarkerInfo() {
        markerInfo.visibility = View.GONE //make invisable
        animalPic.visibility = View.GONE
        contactName.visibility = View.GONE
        phoneCall.visibility = View.GONE
        sms.visibility = View.GONE
        email.visibility = View.GONE
        dismiss.visibility = View.GONE
    }

    private fun setMetricUnits() {
        showActionSnackbar(this@WildGameTracker, R.string.info_set_distance_metric, Snackbar.LENGTH_LONG)
        distanceUnits = 1
    }

    /**
     * Formats metres for display. Imperial: 2,200 m is 2,405.9 yd, at least 1,760, so it becomes
     * 2405.9 / 1760 = 1.367, rounded to 1.37 mi; 500 m is 546.8 yd, shown as "546 yd". Metric:
     * 1,234 m gives "1.23 km" and 850.7 m gives "850 m", as short distances are truncated.
     */
    private fun formatDistance(distanceInMeters: Float): String {
        val amount: Int
        val amount2: Float
        val label: String
        if (distanceUnits == 2) {
            val distanceInYards = distanceInMeters * 1.0936133f
            if (distanceInYards >= 1760.0f) {
                amount2 = ((distanceInYards / 1760 * 100).roundToInt() / 100.0f)
                label = " mi"
                return amount2.toString() + label
            }
            amount = distanceInYards.toInt()
            label = " yd"
        } else {
            if (distanceInMeters >= 1000.0f) {
                amount2 = ((distanceInMeters / 1000 * 100).roundToInt() / 100.0f)
                label = " km"
                return amount2.toString() + label
            }
            amount = distanceInMeters.toInt()
            label = " m"
        }
        return amount.toString() + label
    }

    /**
     * target must not be null; the !! throws otherwise.
     */
    private fun buildCameraPosition(target: LatLng?, zoom: Float, bearing: Float, tilt: Float): CameraPosition {
        return CameraPosition.Builder().target(target!!).bearing(bearing).tilt(tilt).zoom(zoom).build()
    }

    /**
     * Example with showTime true: a time formatted "02.38 PM" is split into "02" and "38 PM" and
     * rejoined as "02:38 PM", so notes "Buck" become "Buck - 02:38 PM - " and empty notes " -
     * 02:38 PM - ". With showTime false the text comes back unchanged.
     */
    private fun appendTimestamp(showTime: Boolean, inputText: String): String {
        var combinedText = inputText
        if (showTime) {
            val pattern = SimpleDateFormat("hh.mm aa", Locale.US)
            val timeString = pattern.format(Date()).toString()
            val hour = timeString.substring(0, 2)
            val minute = timeString.substring(3)
            val formattedTime = "$hour:$minute"
            combinedText = "$combinedText - $formattedTime - "
        }
        return combinedText
    }

    // Hides the soft keyboard when one of the text fields loses focus.
    private inner class KeyboardHideFocusListener : View.OnFocusChangeListener {
        /**
         * Only a focus loss on one of these five fields hides the keyboard; gaining focus changes
         * nothing.
         */
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            if (v.id == R.id.Notes && !hasFocus || v.id == R.id.DateEdit && !hasFocus || v.id == R.id.Contact && !hasFocus || v.id == R.id.Phone && !hasFocus || v.id == R.id.EmailEnter && !hasFocus) {
                val imm = getSystemService(
                    INPUT_METHOD_SERVICE
                ) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, 0)
            }
        }
    }

    // Icon for a marker type; the "2" drawable is the highlighted variant, unknown types get the outpost icon.
    private fun getSpeciesIcon(species: String?): BitmapDescriptor {
        // The highlight choice does not come from the species argument. It comes from the
        // sortIndex and dateText fields as they stand at call time. Callers must set both fields
        // for the current marker before asking for its icon, or the icon will follow the previous
        // marker's filter result. It is computed once so every branch of the when below uses the
        // same answer.
        val highlight = isDateFilterMatch(sortIndex, dateText)
        // Keys are the display names of the species lists plus "Other Outpost". Category words
        // such as "Fish", "Small", "Area" or "Land Area" have no branch and use the else icon.
        // isDateFilterMatch applies !! to dateText, so a null dateText throws before any branch.
        return when (species) {
            "Porcupine" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.porcupine2) else BitmapDescriptorFactory.fromResource(R.drawable.porcupine)
            "Raccoon" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.raccoon2) else BitmapDescriptorFactory.fromResource(R.drawable.raccoon)
            "Walleye" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.walleye2) else BitmapDescriptorFactory.fromResource(R.drawable.walleye)
            "Crappie" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.crappie2) else BitmapDescriptorFactory.fromResource(R.drawable.crappie)
            "Sunfish" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.sunfish2) else BitmapDescriptorFactory.fromResource(R.drawable.sunfish)
            "Caribou" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.caribou2) else BitmapDescriptorFactory.fromResource(R.drawable.caribou)
            "Turkey" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.turkey2) else BitmapDescriptorFactory.fromResource(R.drawable.turkey)
            "Pheasant" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.pheasant2) else BitmapDescriptorFactory.fromResource(R.drawable.pheasant)
            "Weasel" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.weasel2) else BitmapDescriptorFactory.fromResource(R.drawable.weasel)
            "Crane" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.crane2) else BitmapDescriptorFactory.fromResource(R.drawable.crane)
            "Rabbit" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.rabbit2) else BitmapDescriptorFactory.fromResource(R.drawable.rabbit)
            "Partridge" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.partridge2) else BitmapDescriptorFactory.fromResource(R.drawable.partridge)
            "Duck" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.duck2) else BitmapDescriptorFactory.fromResource(R.drawable.duck)
            "Goose" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.goose2) else BitmapDescriptorFactory.fromResource(R.drawable.goose)
            "Grouse" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.grouse2) else BitmapDescriptorFactory.fromResource(R.drawable.grouse)
            "Shed" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.shed2) else BitmapDescriptorFactory.fromResource(R.drawable.shed)
            "Ptarmigan" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.ptarmigan2) else BitmapDescriptorFactory.fromResource(R.drawable.ptarmigan)
            "Bison" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.bison2) else BitmapDescriptorFactory.fromResource(R.drawable.bison)
            "Bighorn" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.bighorn2) else BitmapDescriptorFactory.fromResource(R.drawable.bighorn)
            "Mountain Goat" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.mountaingoat2) else BitmapDescriptorFactory.fromResource(
                R.drawable.mountaingoat
            )
            "Moose" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.moose2) else BitmapDescriptorFactory.fromResource(R.drawable.moose)
            "Wolf" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.wolf2) else BitmapDescriptorFactory.fromResource(R.drawable.wolf)
            "Wild Boar" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.wildboar2) else BitmapDescriptorFactory.fromResource(R.drawable.wildboar)
            "Goldeye" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.goldeye2) else BitmapDescriptorFactory.fromResource(R.drawable.goldeye)
            "Bass" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.bass2) else BitmapDescriptorFactory.fromResource(R.drawable.bass)
            "Muskrat" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.muskrat2) else BitmapDescriptorFactory.fromResource(R.drawable.muskrat)
            "Musky" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.musky2) else BitmapDescriptorFactory.fromResource(R.drawable.musky)
            "Perch" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.perch2) else BitmapDescriptorFactory.fromResource(
                R.drawable.perch
            )
            "Pike" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.pike2) else BitmapDescriptorFactory.fromResource(R.drawable.pike)
            "Carp" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.carp2) else BitmapDescriptorFactory.fromResource(R.drawable.carp)
            "Catfish" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.catfish2) else BitmapDescriptorFactory.fromResource(
                R.drawable.catfish
            )
            "Salmon" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.salmon2) else BitmapDescriptorFactory.fromResource(R.drawable.salmon)
            "Sturgeon" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.sturgeon2) else BitmapDescriptorFactory.fromResource(R.drawable.sturgeon)
            "Trout" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.trout2) else BitmapDescriptorFactory.fromResource(R.drawable.trout)
            "Whitefish" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.whitefish2) else BitmapDescriptorFactory.fromResource(R.drawable.whitefish)
            "Grayling" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.grayling2) else BitmapDescriptorFactory.fromResource(R.drawable.grayling)
            "Alligator" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.alligator2) else BitmapDescriptorFactory.fromResource(R.drawable.alligator)
            "Crocodile" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.crocodile2) else BitmapDescriptorFactory.fromResource(R.drawable.crocodile)
            "Cod" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.cod2) else BitmapDescriptorFactory.fromResource(
                R.drawable.cod
            )
            "Squirrel" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.squirrel2) else BitmapDescriptorFactory.fromResource(
                R.drawable.squirrel
            )
            "Elk" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.elk2) else BitmapDescriptorFactory.fromResource(
                R.drawable.elk
            )
            "Coyote" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.coyote2) else BitmapDescriptorFactory.fromResource(
                R.drawable.coyote
            )
            "Other Outpost" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.otheroutpost2) else BitmapDescriptorFactory.fromResource(
                R.drawable.otheroutpost
            )
            "Other Bird" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.otherbird2) else BitmapDescriptorFactory.fromResource(
                R.drawable.otherbird
            )
            "Other Fish" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.otherfish2) else BitmapDescriptorFactory.fromResource(
                R.drawable.otherfish
            )
            "Other Small Game" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.othersmallgame2) else BitmapDescriptorFactory.fromResource(
                R.drawable.othersmallgame
            )
            "Other Big Game" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.otherbiggame2) else BitmapDescriptorFactory.fromResource(
                R.drawable.otherbiggame
            )
            "Other Predator" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.otherpredator2) else BitmapDescriptorFactory.fromResource(
                R.drawable.otherpredator
            )
            "Lookout" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.lookout2) else BitmapDescriptorFactory.fromResource(
                R.drawable.lookout
            )
            "Tree Stand" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.treestand2) else BitmapDescriptorFactory.fromResource(
                R.drawable.treestand
            )
            "Blind" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.blind2) else BitmapDescriptorFactory.fromResource(
                R.drawable.blind
            )
            "Lost Arrow" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.lostarrow2) else BitmapDescriptorFactory.fromResource(
                R.drawable.lostarrow
            )
            "Truck" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.truck2) else BitmapDescriptorFactory.fromResource(
                R.drawable.truck
            )
            "Boat Launch" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.boatlaunch2) else BitmapDescriptorFactory.fromResource(
                R.drawable.boatlaunch
            )
            "Other" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.otheroutpost2) else BitmapDescriptorFactory.fromResource(
                R.drawable.otheroutpost
            )
            "Backpack" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.pack2) else BitmapDescriptorFactory.fromResource(
                R.drawable.pack
            )
            "Camp" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.camp2) else BitmapDescriptorFactory.fromResource(
                R.drawable.camp
            )
            "Wolverine" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.wolverine2) else BitmapDescriptorFactory.fromResource(
                R.drawable.wolverine
            )
            "Fox" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.fox2) else BitmapDescriptorFactory.fromResource(
                R.drawable.fox
            )
            "Lynx" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.lynx2) else BitmapDescriptorFactory.fromResource(
                R.drawable.lynx
            )
            "Badger" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.badger2) else BitmapDescriptorFactory.fromResource(
                R.drawable.badger
            )
            "Beaver" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.beaver2) else BitmapDescriptorFactory.fromResource(
                R.drawable.beaver
            )
            "Skunk" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.skunk2) else BitmapDescriptorFactory.fromResource(
                R.drawable.skunk
            )
            "Cougar" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.cougar2) else BitmapDescriptorFactory.fromResource(
                R.drawable.cougar
            )
            "Bobcat" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.bobcat2) else BitmapDescriptorFactory.fromResource(
                R.drawable.bobcat
            )
            "Black Bear" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.blackbear2) else BitmapDescriptorFactory.fromResource(
                R.drawable.blackbear
            )
            "Dall Sheep" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.dallsheep2) else BitmapDescriptorFactory.fromResource(
                R.drawable.dallsheep
            )
            "Polar Bear" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.polarbear2) else BitmapDescriptorFactory.fromResource(
                R.drawable.polarbear
            )
            "Mule Deer" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.muledeer2) else BitmapDescriptorFactory.fromResource(
                R.drawable.muledeer
            )
            "Whitetail" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.whitetail2) else BitmapDescriptorFactory.fromResource(
                R.drawable.whitetail
            )
            "Grizzly Bear" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.grizzly2) else BitmapDescriptorFactory.fromResource(
                R.drawable.grizzly
            )
            "Blacktail" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.blacktail2) else BitmapDescriptorFactory.fromResource(
                R.drawable.blacktail
            )
            "Gopher" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.gopher2) else BitmapDescriptorFactory.fromResource(
                R.drawable.gopher
            )
            "Woodchuck" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.woodchuck2) else BitmapDescriptorFactory.fromResource(
                R.drawable.woodchuck
            )
            "Pronghorn" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.pronghorn2) else BitmapDescriptorFactory.fromResource(
                R.drawable.pronghorn
            )
            "Muskox" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.muskox2) else BitmapDescriptorFactory.fromResource(
                R.drawable.muskox
            )
            "Trail Camera" -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.trailcamera2) else BitmapDescriptorFactory.fromResource(
                R.drawable.trailcamera
            )

            else -> if (highlight) BitmapDescriptorFactory.fromResource(R.drawable.otheroutpost2) else BitmapDescriptorFactory.fromResource(
                R.drawable.otheroutpost
            )
        }
    }

    private fun showMessageSnackbar(activity: Activity?, message: String, duration: Int) {
        if (activity == null) return

        val snack = Snackbar.make(
            activity.findViewById(android.R.id.content), message, duration
        )
        snack.setBackgroundTint(ContextCompat.getColor(this, R.color.colorOrange))
        // String messages show only in the default mode and are dropped otherwise, long ones
        // included.
        if (actionMode == defaultMode) {
            snack.show()
        }
    }

    /**
     * Sums the straight-line distances in metres between each pair of neighbouring points with
     * Location.distanceTo. Fewer than two points give 0. Example: three points 100 m and then 150
     * m apart total 250.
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

    private fun setMapType(type: Int) {
        // The value is stored even while the map is not ready, and setupMapListeners applies it
        // again from onMapReady.
        mapType = type

        when (type) {
            1 -> {
                googleMap?.let {
                    // Only the button for the active type stays visible; tapping it moves to the
                    // next type, as wired in setupViews.
                    it.setMapType(1)
                    street.visibility = View.VISIBLE
                    hybrid.visibility = View.INVISIBLE
                    satellite.visibility = View.INVISIBLE
                    terrain.visibility = View.INVISIBLE
                }
            }
            2 -> {
                googleMap?.let {
                    it.setMapType(2)
                    satellite.visibility = View.VISIBLE
                    street.visibility = View.INVISIBLE
                    hybrid.visibility = View.INVISIBLE
                    terrain.visibility = View.INVISIBLE
                }
            }
            3 -> {
                googleMap?.let {
                    it.setMapType(3)
                    terrain.visibility = View.VISIBLE
                    street.visibility = View.INVISIBLE
                    hybrid.visibility = View.INVISIBLE
                    satellite.visibility = View.INVISIBLE
                }
            }
            4 -> {
                googleMap?.let {
                    it.setMapType(4)
                    hybrid.visibility = View.VISIBLE
                    street.visibility = View.INVISIBLE
                    satellite.visibility = View.INVISIBLE
                    terrain.visibility = View.INVISIBLE
                }
            }
        }

        updateInfoText(navigationMode, mapType, routeTracking, sortIndex)
    }

    private fun showActionSnackbar(activity: Activity?, message: Int, duration: Int) {
        if (activity == null) return

        val snackBar = Snackbar.make(
            activity.findViewById(android.R.id.content), message, duration)

        snackBar.setBackgroundTint(ContextCompat.getColor(this, R.color.colorOrange))

        // Optional dismiss button if duration is indefinite
        if (duration == Snackbar.LENGTH_INDEFINITE) {
            // The order matters: firstLaunch takes priority over the action mode when choosing the
            // label.
            val btnText = when {
                firstLaunch -> "Ok"
                actionMode in 1..4 -> "Done"
                actionMode in 5..7 -> "Cancel"
                else -> "X"
            }

            // Indefinite snackbars always show and carry a button that runs handleSnackbarAction;
            // other durations show only in the default mode, so callers leaving a mode set
            // actionMode back first, as sendByEmail and navigateTo do.
            snackBar.setAction(btnText) { view -> handleSnackbarAction(view) }
        } else if (actionMode != defaultMode) {
            return
        }
        snackBar.show()
    }

    /**
     * Sends the text through an email chooser with a fixed subject and no recipient. The mode is
     * reset first so the short confirmation can show.
     */
    private fun sendByEmail(message: String) {

        actionMode = defaultMode
        showActionSnackbar(this, R.string.info_send_marker, Snackbar.LENGTH_SHORT)

        try {
            val emailIntent = Intent(Intent.ACTION_SEND)
            emailIntent.type = "text/html"
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Wild Game Tracker Coordinates")
            emailIntent.putExtra(Intent.EXTRA_TEXT, message)
            startActivity(Intent.createChooser(emailIntent, "Send Email"))
        } catch (e: ActivityNotFoundException) {
            showActionSnackbar(this, R.string.error_no_app_to_handle, Snackbar.LENGTH_LONG)
        }
    }

    private fun setHeadingMode(mode: Int) {
        navigationMode = mode

        // Each branch leaves only the button for the chosen mode visible. A mode matching no
        // branch, such as loadingMode, leaves the buttons as they were, but it is still stored and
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

        updateInfoText(navigationMode, mapType, routeTracking, sortIndex)
    }

    /**
     * Runs when an indefinite snackbar's button is pressed. Area mode finishes and saves the area;
     * finishArea resets actionMode before the confirmation, so that message can show. Delete modes
     * end with a message, send and navigate modes end silently, and the default mode does nothing.
     */
    private fun handleSnackbarAction(view: View) {
        when (actionMode) {
            areaMode -> {
                finishArea()
                showActionSnackbar(this, R.string.info_area_data_saved, Snackbar.LENGTH_SHORT)
            }

            deleteMarkerAction, deleteRouteAction, deleteAreaAction -> {
                actionMode = defaultMode
                showActionSnackbar(this, R.string.info_delete_off, Snackbar.LENGTH_SHORT)
            }

            in 5..7 -> {
                actionMode = defaultMode
            }
        }

        updateInfoText(navigationMode, mapType, routeTracking, sortIndex)
    }

    /**
     * Explains why location is needed and offers the system prompt, the privacy page or a refusal.
     */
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
        // getButton returns a button only after show(), so the real handlers are attached below.
        // They replace the builder listeners and the automatic dismiss, which is why the confirm
        // and refuse handlers dismiss the dialog themselves while the privacy button leaves it
        // open.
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
     * Tells whether two dates given as month, day and two-digit year strings lie within range days
     * of each other, allowing only neighbouring months. When the first year is later and its month
     * is 1, that month counts as 13 so it follows December; the same holds for the second. Years
     * are otherwise not compared, so callers check them where needed. A parse failure gives false.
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
            if (y1 > y2 && adjM1 == 1) adjM1 = 13
            if (y2 > y1 && m2 == 1) m2 = 13
            if (y1 > y2 && adjM1 == 1) adjM1 = 13
            if (y2 > y1 && m2 == 1) m2 = 13
        } catch (e: Exception) {
            return false
        }
        // Months more than one apart never match, whatever the range.
        if (Math.abs(adjM1 - m2) > 1) return false

        if (adjM1 > m2) {
            // First date in the later month: it matches when its day is within range and its day
            // plus the days left in the other month stay within range. Example with range 7: month
            // 13 day 3 against month 12 day 30 gives 3 + 31 - 30 = 4, a match.
            return !(d1 > range || d1 + daysInMonth(m2) - d2 > range)
        } else if (m2 > adjM1) {
            // Mirror case with the second date later. Example with range 7: month 3 day 28 against
            // month 4 day 2 gives 2 + 31 - 28 = 5, a match.
            return !(d2 > range || d2 + daysInMonth(adjM1) - d1 > range)
        } else {
            // Same month: the days may differ by at most range, so days 10 and 17 match for range
            // 7 while 10 and 18 do not.
            return Math.abs(d1 - d2) <= range
        }
    }

    /**
     * The builder listeners do nothing; both permission dialogs replace them with button handlers
     * after show().
     */
    private fun onUpdateSettingsClicked(dialog: DialogInterface, which: Int) {}

    private fun onNoThanksClicked(dialog: DialogInterface, which: Int) {}

    private fun onPrivacyPolicyClicked(dialog: DialogInterface, which: Int) {}

    /**
     * Changes the date filter and redraws every marker from the database so the icons follow it.
     * loadAnimals overwrites selectedSpecies with each row's species, so the picked species is
     * saved and put back.
     */
    private fun setSortLevel(level: Int) {
        sortIndex = level

        clearOverlays()
        val chosenSpecies = selectedSpecies
        loadAnimals()
        selectedSpecies = chosenSpecies
    }

    /**
     * Decides whether a record date, MM/dd/yy, passes filter n compared with today: 0 same date, 1
     * within 7 days in the same year, 2 same month and year, 3 same year, 4 same month and day in
     * any year, 5 within 7 days in any year, 6 same month in any year. Any other n gives false.
     */
    private fun isDateFilterMatch(n: Int, selectedDate: String?): Boolean {
        val dateFormat = SimpleDateFormat("MM/dd/yy", Locale.US)
        val today = dateFormat.format(Date())
        val todayDay = today.substring(3, 5)
        val todayMonth = today.substring(0, 2)
        val todayYear = today.substring(6, 8)
        // The substrings assume exactly eight characters; a shorter date throws, and a null one
        // throws at the !!.
        val selectedDay = selectedDate!!.substring(3, 5)
        val selectedMonth = selectedDate.substring(0, 2)
        val selectedYear = selectedDate.substring(6, 8)
        val dateMatch = selectedDate == today

        return when {
            dateMatch && n == 0 -> true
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
     * Sets unitSystem to 0, as setMetricWeatherUnits uses 1 and setImperialWeatherUnits uses 2.
     * Each of these also sets weatherFixCount to 100 and refreshes the weather.
     */
    private fun setAutoWeatherUnits() {
        // latitude and longitude come from the last fix handled by updateLocation and are 0.0
        // before the first one.
        showActionSnackbar(this, R.string.info_set_auto, Snackbar.LENGTH_LONG)
        unitSystem = 0
        weatherFixCount = 100
        updateWeather(latitude, longitude)
    }

    /**
     * Turns on the my-location layer and starts LocationMonitoringService when either location
     * permission is held, or turns the layer off and asks for both. It returns early until the map
     * exists, so onMapReady calls it again when both permissions are held.
     */
    private fun updateLocationTracking() {
        val map = googleMap ?: return

        try {
            val hasFine = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
            val hasCoarse = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED

            if (!hasFine && !hasCoarse) {
                map.setMyLocationEnabled(false)
                map.uiSettings.setMyLocationButtonEnabled(false)

                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        "android.permission.ACCESS_COARSE_LOCATION",
                        "android.permission.ACCESS_FINE_LOCATION"
                    ),
                    RC_LOCATION_PERMISSION
                )
            } else {
                // setMyLocationEnabled throws SecurityException without permission; the catch
                // below only logs it.
                map.setMyLocationEnabled(true)
                map.uiSettings.setMyLocationButtonEnabled(true)

                // The service is started only when isRunning() reports false; the receiver
                // registered in onResume listens for its location broadcasts.
                if (!LocationMonitoringService.isRunning()) {
                    startService(Intent(this, LocationMonitoringService::class.java))
                }
            }
        } catch (e: SecurityException) {
            Log.e("Exception: %s", e.message!!)
        }
    }

    private fun setImperialWeatherUnits() {
        showActionSnackbar(this, R.string.info_set_imperial, Snackbar.LENGTH_LONG)
        unitSystem = 2
        weatherFixCount = 100
        updateWeather(latitude, longitude)
    }

    /**
     * Saves a map snapshot as a JPEG and offers it for sharing. From API 29 it goes through
     * MediaStore into Pictures/WGT; earlier versions write to the app's external pictures folder
     * and share a file Uri.
     */
    private fun takeScreenshot() {
        val callback = object : GoogleMap.SnapshotReadyCallback {
            override fun onSnapshotReady(bitmap: Bitmap?) {
                try {
                    val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
                    val fileUri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val resolver = contentResolver
                        val contentValues = ContentValues().apply {
                            put(MediaStore.MediaColumns.DISPLAY_NAME, "WGT$timeStamp.jpg")
                            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "WGT")
                        }
                        // insert returns null on failure; the !! then throws and the catch shows
                        // the error message. A null snapshot fails the same way at bitmap!!.
                        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)!!.also { uri ->
                            val outputStream = resolver.openOutputStream(uri)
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
                    showActionSnackbar(this@WildGameTracker, R.string.error_screenshot_failed, Snackbar.LENGTH_LONG)
                }
            }
        }

        googleMap!!.snapshot(callback)
    }

    /**
     * Requests coarse and fine together under RC_LOCATION_PERMISSION, then closes the dialog.
     */
    private fun onPermissionDialogConfirmed(tracker: WildGameTracker, dialog: AlertDialog, view: View) {
        val permissions = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        ActivityCompat.requestPermissions(tracker, permissions, RC_LOCATION_PERMISSION)
        dialog.dismiss()
    }

    private fun setMetricWeatherUnits() {
        showActionSnackbar(this, R.string.info_set_metric, Snackbar.LENGTH_LONG)
        unitSystem = 1
        weatherFixCount = 100
        updateWeather(latitude, longitude)
    }

    /**
     * Opens a messaging app with the text and no recipient; with no messaging app the same text
     * goes to sendByEmail. The mode is reset first so the confirmation can show.
     */
    private fun sendBySms(text: String) {
        actionMode = defaultMode
        showActionSnackbar(this, R.string.info_send_marker, Snackbar.LENGTH_SHORT)

        try {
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

    private fun openPrivacyPolicy(activity: WildGameTracker, view: View) {
        // Tracking is stopped and the live track is cleared before the browser is opened.
        activity.stopRouteTracking()
        activity.clearTrack()
        try {
            val browserIntent = Intent(Intent.ACTION_VIEW)
            browserIntent.data = Uri.parse("https://privacy.example/WGTprivacy.html")
            activity.startActivity(browserIntent)
        } catch (e: ActivityNotFoundException) {
            activity.showActionSnackbar(activity, R.string.error_no_app_to_handle, Snackbar.LENGTH_LONG)
        }
    }

    /**
     * Connects map gestures once the map exists: long press opens the entry form, tap adds a stake
     * in area mode, and polygon and polyline clicks go to the delete and distance handlers. It
     * also seeds endingLocation and applies the saved map type.
     */
    private fun setupMapListeners() {
        googleMap?.let {
            it.setOnMarkerClickListener(this)
            it.setOnMapLongClickListener { latLng -> showAddForm(this, latLng) }
            // The tap handler adds a stake only in area mode; other modes ignore plain taps.
            it.setOnMapClickListener { addStakeOnMap(this, it) }
            it.setOnPolygonClickListener { index -> onAreaClick(this, index) }
            it.setOnPolylineClickListener { routeOverlay ->
                onRouteClick(
                    this,
                    routeOverlay
                )
            }
            // Without this seed, the first driving-mode bearing would be measured from the 0, 0
            // position that endingLocation starts with.
            endingLocation.latitude = it.cameraPosition.target.latitude
            endingLocation.longitude = it.cameraPosition.target.longitude
            if (mapType in 1..4) setMapType(mapType)
        }
    }

    private fun stopRouteTracking() {
        // The flag is stored at once, not only in onPause, so a restart sees tracking as off. The
        // track and its points stay; clearTrack removes them.
        routeTracking = false
        routeoff.visibility = View.VISIBLE
        routeon.visibility = View.INVISIBLE
        updateInfoText(navigationMode, mapType, routeTracking, sortIndex)
        val pref = getSharedPreferences("MyPrefsFile", MODE_PRIVATE)
        val prefsEditor = pref.edit()
        prefsEditor.putBoolean("routeTracking", routeTracking)
        prefsEditor.apply()
    }

    /**
     * Used when the user refuses: tracking stops, the track is cleared, the location and weather
     * lines are hidden and the camera is left in follow mode.
     */
    private fun cancelDialogAndReset(activity: WildGameTracker, dialog: AlertDialog, view: View){
        activity.stopRouteTracking()
        activity.clearTrack()
        dialog.dismiss()
        activity.myLocation.visibility = View.GONE
        activity.weather.visibility = View.GONE
        activity.navigationMode = activity.followMode
        activity.updateInfoText(
            activity.navigationMode,
            activity.mapType,
            activity.routeTracking,
            activity.sortIndex
        )
    }

    private fun showAddForm(activity: WildGameTracker, latLng: LatLng) {
        // A long press ends any delete mode first. Send and navigate modes are left as they are.
        if (activity.actionMode in 1..3) {
            activity.actionMode = activity.defaultMode
            activity.showActionSnackbar(activity, R.string.info_delete_off, Snackbar.LENGTH_SHORT)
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
        // The date field starts at today in MM/dd/yy, the format onSaveClick validates.
        activity.dateEdit.setText(dateFormat.format(Date()))

        if (activity.animalType == activity.animalTypes[6]) {
            activity.actionMode = activity.areaMode
            activity.contact.visibility = View.VISIBLE
            activity.phone.visibility = View.VISIBLE
            activity.emailEnter.visibility = View.VISIBLE
        }
        // currentLatLng now holds the long-press point that onSaveClick saves.
        activity.currentLatLng = latLng
    }

    /**
     * Turns tracking on, shows the stop button and stores the flag at once. locationReceiver adds
     * fixes to the track from then on.
     */
    private fun startRouteTracking() {
        routeTracking = true
        routeoff.visibility = View.INVISIBLE
        routeon.visibility = View.VISIBLE
        updateInfoText(navigationMode, mapType, routeTracking, sortIndex)
        val pref = getSharedPreferences("MyPrefsFile", MODE_PRIVATE)
        val prefsEditor = pref.edit()
        prefsEditor.putBoolean("routeTracking", routeTracking)
        prefsEditor.apply()
    }

    /**
     * Rebuilds the area polygons from the rows. Rows of one area are expected to follow each
     * other: a row with the same number as the previous one adds a point, a new number starts a
     * polygon. Example: numbers 0, 0, 0, 1, 1 give a three-point area 0 and a two-point area 1.
     */
    private fun loadAreas() {
        var tempNumber = -1
        val res = areaDatabase!!.allAreas
        if (res.count == 0) {
            println("No Data")
        } else {
            while (res.moveToNext()) {
                val number = res.getString(1).toInt()
                val lat = res.getDouble(2)
                val lng = res.getDouble(3)
                val tempLatLng = LatLng(lat, lng)
                if (tempNumber == number) {
                    currentAreaPoints.add(tempLatLng)
                    // areaPolygons[number] is the polygon added for this number, which holds when
                    // the numbers start at 0 and rise by one.
                    areaPolygons[number].setPoints(currentAreaPoints)
                } else {
                    currentAreaPoints.clear()
                    currentAreaPoints.add(tempLatLng)
                    val polygonOptions: PolygonOptions =
                        PolygonOptions()
                            .strokeWidth(5f)
                            .strokeColor(-0x6f010000)
                            .fillColor(0x2000ff00)
                            .add(tempLatLng)
                    // The polygon is created with its first point; later rows of the same area
                    // replace its point list through setPoints.
                    areaPolygons.add(googleMap!!.addPolygon(polygonOptions))
                    areaPolygons[number].setClickable(true)
                    tempNumber = number
                }
            }
            currentAreaPoints.clear()
        }
        if (showAreas) {
            for (area: Polygon in areaPolygons) {
                area.setVisible(true)
            }
        } else {
            for (area: Polygon in areaPolygons) {
                area.setVisible(false)
            }
        }
        areaDatabase!!.close()
    }

    private fun addStakeOnMap(activity: WildGameTracker, latLng: LatLng) {
        if (activity.actionMode == activity.areaMode) {
            activity.currentAreaPoints.add(latLng)
            // The anchor puts the point 20% across the stake image and at its bottom edge on the
            // tapped position.
            activity.areaOverlays.add(
                activity.googleMap!!.addMarker(
                    MarkerOptions()
                        .icon(
                            BitmapDescriptorFactory.fromResource(
                                R.drawable.stake
                            )
                        ).anchor(0.2f, 1.0f).position(latLng)
                )
            )
        }
    }

    /**
     * Called for each fix and, in compass mode, for each sensor event. It copies the fix into the
     * fields, moves the camera by navigation mode, syncs the tracking buttons and writes the
     * location line and status text.
     */
    private fun updateLocation() {
        latitude = currentLocation.latitude
        longitude = currentLocation.longitude
        altitude = currentLocation.altitude
        cameraTilt = googleMap!!.cameraPosition.tilt
        val nextLatLng = LatLng(latitude, longitude)
        val updateLine = Location("ending point")

        if (navigationMode == drivingMode) {
            // If Driving Mode is set, set the bearing from the starting point to the ending point.
            updateLine.latitude = nextLatLng.latitude
            updateLine.longitude = nextLatLng.longitude
            // Moves under 22 m from endingLocation only recentre the camera at zoomLevel with the
            // bearing unchanged, so small position jitter does not turn the map.
            if (endingLocation.distanceTo(updateLine) < 22) {
                googleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(nextLatLng, zoomLevel))
            } else {
                // Example: a fix 30 m due east of endingLocation gives a bearing near 90 degrees,
                // so the direction of travel points up the screen.
                cameraBearing = endingLocation.bearingTo(updateLine)
                googleMap!!.animateCamera(
                    CameraUpdateFactory.newCameraPosition(
                        buildCameraPosition(
                            nextLatLng,
                            zoomLevel, cameraBearing, cameraTilt
                        )
                    )
                )
                endingLocation.latitude = googleMap!!.cameraPosition.target.latitude
                endingLocation.longitude = googleMap!!.cameraPosition.target.longitude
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
                val success = gravityValues != null && magneticValues != null && SensorManager.getRotationMatrix(R, I, gravityValues, magneticValues)
                var newBearing: Float? = null
                if (success) {
                    val orientation = FloatArray(3)
                    SensorManager.getOrientation(R, orientation)
                    newBearing = orientation[0] // Azimuth
                }
                if (newBearing != null) {
                    // The azimuth in radians, -pi to pi, becomes 0 to 360 degrees; for example
                    // -pi/2 gives 270.
                    var degree = (Math.toDegrees(newBearing.toDouble()) + 360).toFloat() % 360
                    if (geomagneticField != null) {
                        degree = geomagneticField!!.declination + degree // The bearing must be adjusted for the difference between True North and Magnetic North.
                    }
                    // Smooth the direction of the camera by averaging the stored bearings together.
                    if (headingIndex >= headingHistory.size) {
                        headingIndex = 0
                    }
                    // An exact 0 reading counts as an empty slot and is filled with the new
                    // heading. Differences from slot 0 are wrapped to -180..180 before averaging,
                    // so 350 and 10 average near 0, not 180. Example: 350, 10, 10, 10, 10 gives
                    // differences 0, 20, 20, 20, 20, mean 16, and (350 + 360 + 16) % 360 = 6.
                    headingHistory[headingIndex] = degree
                    var headingSum = 0f
                    for (i in headingHistory.indices) {
                        if (headingHistory[i] == 0f) {
                            headingHistory[i] = degree
                        }
                        val diff =
                            (headingHistory[i] - headingHistory[0] + 180 + 360) % 360 - 180
                        headingSum += diff
                    }
                    val averageHeading = (headingHistory[0] + 360 + headingSum / headingHistory.size) % 360
                    headingIndex++
                    // Set the ending point at the starting point using the new heading. Set the camera at the new location.
                    updateLine.latitude = nextLatLng.latitude
                    updateLine.longitude = nextLatLng.longitude
                    cameraBearing = averageHeading
                    // moveCamera jumps without animation on each reading.
                    googleMap!!.moveCamera(
                        CameraUpdateFactory.newCameraPosition(
                            buildCameraPosition(
                                nextLatLng,
                                zoomLevel, cameraBearing, cameraTilt
                            )
                        )
                    )
                }
            }
        } else if (navigationMode == gpsMode) {
            // If GPS Mode is set, set the bearing to zero (due North).
            cameraBearing = 0f
            googleMap!!.animateCamera(
                CameraUpdateFactory.newCameraPosition(
                    buildCameraPosition(
                        nextLatLng,
                        zoomLevel, cameraBearing, cameraTilt
                    )
                )
            )
        } else if (navigationMode == followMode) { // Follow Mode leaves the camera where it is.
        } else if (navigationMode == loadingMode) {
            // Restore the saved zoom level and navigation mode, facing north.
            val pref = getSharedPreferences("MyPrefsFile", MODE_PRIVATE)
            zoomLevel = pref.getFloat("zoomLevel", 15f)
            // The restored mode replaces loadingMode, so this branch runs once per restore unless the
            // saved mode is loadingMode itself. The defaults are zoom 15 and follow mode.
            navigationMode = pref.getInt("navigationMode", followMode)
            cameraBearing = 0f
            googleMap!!.animateCamera(
                CameraUpdateFactory.newCameraPosition(
                    buildCameraPosition(
                        nextLatLng,
                        zoomLevel, cameraBearing, cameraTilt
                    )
                )
            )
            // Any other saved value, loadingMode included, ends in follow mode through
            // setHeadingMode, which also sets navigationMode.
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
        // Keeps the tracking buttons in step with routeTracking on every fix.
        if (routeTracking) {
            routeoff.visibility = View.INVISIBLE
            routeon.visibility = View.VISIBLE
        } else {
            routeoff.visibility = View.VISIBLE
            routeon.visibility = View.INVISIBLE
        }
        // A target at exactly 0.0 latitude or longitude counts as none, and no distance is shown.
        val dist: String = if (waypointLocation.latitude != 0.0 && waypointLocation.longitude != 0.0) {
            val distance = distanceBetween(currentLocation, waypointLocation)
            "  Dist: " + formatDistance(distance)
        } else {
            ""
        }
        if (distanceUnits == 2) {
            altitude = (altitude * 3.2808399)
            val iAltitude = altitude.toInt()
            myLocation.text = "Loc: $latitude, $longitude  Alt: $iAltitude ft$dist"
        } else {
            myLocation.text = "Loc: $latitude, $longitude  Alt: ${altitude.toInt()} m$dist"
        }

        updateInfoText(navigationMode, mapType, routeTracking, sortIndex)
    }

    /**
     * In delete-area mode, removes the clicked area: its rows keep their area number but get
     * coordinates 0, 0, and the polygon leaves the map while keeping its list position, so later
     * area numbers still match positions on reload. Other modes ignore area clicks.
     */
    private fun onAreaClick(activity: WildGameTracker, tempArea: Polygon) {
        if (activity.actionMode == activity.deleteAreaAction) {
            // The last polygon equal to the clicked one gives the area number.
            var position = 0
            var index = 0
            for (area in activity.areaPolygons) {
                if (area == tempArea) {
                    index = position
                }
                position++
            }
            // Column 1 is the area number and column 0 the row id passed to updateArea.
            val res = activity.areaDatabase!!.allAreas
            if (res.count == 0) {
                println("No Data")
            } else {
                while (res.moveToNext()) {
                    val number = res.getString(1).toInt()
                    val rowNumber = res.getString(0).toInt()
                    if (number == index) {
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
            tempArea.remove()
        }
    }

    /**
     * Saves a record of the given species at the current fix, used by voice commands.
     * selectedSpecies is swapped in because saveWaypoint reads the field, and restored afterwards.
     * Before the first fix the position is 0, 0.
     */
    private fun saveAtCurrentLocation(activeSpecies: String) {
        val origSpecies = selectedSpecies
        selectedSpecies = activeSpecies
        latitude = currentLocation.latitude
        longitude = currentLocation.longitude
        currentLatLng = LatLng(latitude, longitude)
        // waypointLocation becomes this waypoint, so the distance shown in updateLocation is measured
        // from it from now on.
        waypointLocation.latitude = currentLatLng!!.latitude
        waypointLocation.longitude = currentLatLng!!.longitude
        // dateText is set before addSpeciesMarker because the icon highlight reads it.
        dateText = SimpleDateFormat("MM/dd/yy", Locale.US).format(Date())
        // Voice records carry no notes, only the time when showTime is on.
        notesText = ""
        notesText = appendTimestamp(showTime, notesText!!)
        addSpeciesMarker(selectedSpecies, notesText, dateText, currentLatLng)
        saveWaypoint()
        selectedSpecies = origSpecies
    }

    /**
     * In delete-route mode any route click deletes slot shownRoute: its name becomes "Empty", its
     * rows get coordinates 0, 0 and name "Empty", and currentPolyline points at it so the next
     * save reuses it. Otherwise, while tracking, a click shows the live track's length.
     */
    private fun onRouteClick(activity: WildGameTracker, route: Polyline) {
        if (activity.actionMode == activity.deleteRouteAction) {
            val res = activity.routeDbHelper!!.allRoutes
            if (res.count == 0) {
                println("No Data")
            } else {
                while (res.moveToNext()) {
                    val number = res.getString(1).toInt()
                    val route = res.getString(0).toInt()
                    if (number == activity.shownRoute) {
                        activity.routeNames[activity.shownRoute] = "Empty"
                        activity.routeDbHelper!!.updateRoute(
                            route.toString(),
                            number.toString(),
                            "0",
                            "0",
                            "Empty"
                        )
                        activity.currentPolyline = activity.shownRoute
                    }
                }
            }
            activity.currentRoute!!.remove()
        } else {
            if (activity.routeTracking) {
                // The distance is that of routePoints, the live track, whichever line was clicked.
                activity.showMessageSnackbar(
                    activity,
                    "Distance Travelled: " + activity.formatDistance(activity.computeTrackDistance(activity.routePoints)),
                    Snackbar.LENGTH_SHORT
                )
            }
        }
    }

    // Applies the pending zoom step to the map, keeping the current camera target
    private fun applyZoomStep() {
        if (zoomStep != 0f && googleMap != null) {
            // zoomStep works here as a pending zoom delta added to the current zoom. For
            // example, a zoom of 12.0 with a zoomStep of -1.0 requests 11.0.
            zoomLevel = googleMap!!.cameraPosition.zoom + zoomStep
            val latLng = googleMap!!.cameraPosition.target
            googleMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel))
            zoomStep = 0f
            zoomLevel = googleMap!!.cameraPosition.zoom
        }
    }

    /**
     * The choices lead to request codes in onOptionPicked: camera 2, gallery 3.
     */
    private fun showPictureSourceDialog() {
        val options = arrayOf("Camera", "Gallery", "Cancel")
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Add an optional picture from:")
        builder.setItems(options) { dialog, item ->
            onOptionPicked(options, this, dialog, item)
        }
        builder.show()
    }

    /**
     * Inflates the layout, asks for the map, whose readiness arrives in onMapReady, and binds
     * every view and listener.
     */
    private fun setupViews() {
        setContentView(R.layout.activity_main)
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment!!.getMapAsync(this)
        info = findViewById(R.id.info)
        pickerInfo = findViewById(R.id.pickerInfo)
        notes = findViewById(R.id.Notes)
        dateEdit = findViewById(R.id.DateEdit)
        contact = findViewById(R.id.Contact)
        phone = findViewById(R.id.Phone)
        emailEnter = findViewById(R.id.EmailEnter)
        contactName = findViewById(R.id.ContactName)
        myLocation = findViewById(R.id.my_location)
        weather = findViewById(R.id.weather)

        val focusListener = KeyboardHideFocusListener()
        notes.setOnFocusChangeListener(focusListener)
        dateEdit.setOnFocusChangeListener(focusListener)
        contact.setOnFocusChangeListener(focusListener)
        phone.setOnFocusChangeListener(focusListener)
        emailEnter.setOnFocusChangeListener(focusListener)

        addImage = findViewById(R.id.AddImage)
        animalPic = findViewById(R.id.animalpic)
        markerInfo = findViewById(R.id.markerinfo)
        addImage.setOnClickListener { v: View -> onAddImageClick(this, v) }
        submit = findViewById(R.id.Submit)
        submit.setOnClickListener { v: View -> onSaveClick(this, v) }
        cancB = findViewById(R.id.Cancel)
        cancB.setOnClickListener { v: View -> onCancelEntryClicked(this, v) }
        dismiss = findViewById(R.id.dismiss)
        dismiss.setOnClickListener { v: View -> hideMarkerInfo() }
        phoneCall = findViewById(R.id.PhoneCall)
        phoneCall.setOnClickListener { v: View -> dialPhone(this, v) }
        sms = findViewById(R.id.SMS)
        sms.setOnClickListener { v: View -> sendSms(this, v) }
        email = findViewById(R.id.Email)
        email.setOnClickListener { v: View -> sendEmail(this, v) }
        voice = findViewById(R.id.voice)
        voice.setOnClickListener { v: View -> startVoiceRecognition(v) }
        zoomIn = findViewById(R.id.zoomIn)
        zoomIn.setOnClickListener { v: View -> zoomIn(v) }
        zoomOut = findViewById(R.id.zoomOut)
        zoomOut.setOnClickListener { v: View -> zoomOut(v) }
        // The four map buttons form a cycle: only the current type's button is visible, and
        // tapping it selects the next type, street to satellite to terrain to hybrid and back to
        // street.
        hybrid = findViewById(R.id.hybrid)
        hybrid.setOnClickListener { v: View -> onStreetMapClick(this, v) }
        street = findViewById(R.id.street)
        street.setOnClickListener { v: View -> onSatelliteMapClick(this, v) }
        terrain = findViewById(R.id.terrain)
        terrain.setOnClickListener { v: View -> onHybridMapClick(this, v) }
        satellite = findViewById(R.id.satellite)
        satellite.setOnClickListener { v: View -> onTerrainMapClick(this, v) }
        // The heading buttons cycle the same way: driving leads to compass, compass to north,
        // north to follow (off), and off back to driving.
        driving = findViewById(R.id.gpsTurn)
        driving.setOnClickListener { v: View -> onCompassModeClick(this, v) }
        compass = findViewById(R.id.compass)
        compass.setOnClickListener { v: View -> onNorthNavigationClick(this, v) }
        gpsNorth = findViewById(R.id.gps)
        gpsNorth.setOnClickListener { v: View -> onNavigationOffClicked(this, v) }
        off = findViewById(R.id.off)
        off.setOnClickListener { v: View -> onDrivingModeClicked(this, v) }
        navigate = findViewById(R.id.navigate)
        navigate.setOnClickListener { v: View -> onNavigateClicked(this, v) }
        send = findViewById(R.id.send)
        send.setOnClickListener { v: View -> onSendLocationClicked(this, v) }
        sort = findViewById(R.id.sort)
        sort.setOnClickListener { v: View -> onSortClicked(this, v) }
        // routeoff shows while not tracking and starts the permission chain; routeon shows while
        // tracking and asks how to stop.
        routeoff = findViewById(R.id.routeoff)
        routeoff.setOnClickListener { v: View -> onTrackingSwitchClicked(this, v) }
        routeon = findViewById(R.id.routeon)
        routeon.setOnClickListener { v: View -> onStopTrackingClicked(this, v) }
        // Five house-ad buttons; loadAds keeps one visible at a time.
        adPerm = findViewById(R.id.adPerm)
        adPerm.setOnClickListener { v: View -> openWebsite(this, v) }
        adPerm2 = findViewById(R.id.adPerm2)
        adPerm2.setOnClickListener { v: View -> openPartnerWebsite(this, v) }
        adPerm3 = findViewById(R.id.adPerm3)
        adPerm3.setOnClickListener { v: View -> openPlayStoreListing(this, v) }
        adPerm4 = findViewById(R.id.adPerm4)
        adPerm4.setOnClickListener { v: View -> openYouTubeChannel(this, v) }
        adPerm5 = findViewById(R.id.adPerm5)
        adPerm5.setOnClickListener { v: View -> onAdPerm5Click(this, v) }


        // The species picker starts on the big-game list, matching type 0 on the type picker.
        animalSpeciesPicker = findViewById(R.id.animalSpeciesPicker)
        animalSpeciesPicker.setDisplayedValues(bigGameSpecies)
        animalSpeciesPicker.setMinValue(0)
        animalSpeciesPicker.setMaxValue(bigGameSpecies.size - 1)
        animalSpeciesPicker.setOnValueChangedListener { picker, oldVal, newVal ->
            onSpeciesPicked(
                this,
                picker,
                oldVal,
                newVal
            )
        }

        animalTypePicker = findViewById(R.id.animalTypePicker)
        animalTypePicker.setDisplayedValues(animalTypes)
        animalTypePicker.setMinValue(0)
        animalTypePicker.setMaxValue(animalTypes.size - 1)
        animalTypePicker.setOnValueChangedListener { picker, oldVal, newVal ->
            updateSpeciesPicker(
                this,
                picker, oldVal, newVal
            )
        }
    }

    private fun onOptionPicked(items: Array<String>, activity: WildGameTracker, dialog: DialogInterface, itemIndex: Int) {
        when (items[itemIndex]) {
            "Gallery" -> {
                val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
                    type = "image/*"
                }
                try {
                    activity.startActivityForResult(Intent.createChooser(intent, "Select Image"), 3)
                } catch (e: ActivityNotFoundException) {
                    activity.showActionSnackbar(activity, R.string.error_no_app_to_handle, Snackbar.LENGTH_LONG)
                }
            }
            "Camera" -> {
                // Without EXTRA_OUTPUT the camera returns only a small bitmap in the "data" extra,
                // which onActivityResult reads for code 2.
                val photoCaptureIntent = Intent("android.media.action.IMAGE_CAPTURE")
                try {
                    activity.startActivityForResult(photoCaptureIntent, 2)
                } catch (e: ActivityNotFoundException) {
                    activity.showActionSnackbar(activity, R.string.error_no_app_to_handle, Snackbar.LENGTH_LONG)
                }
            }
            "Cancel" -> dialog.dismiss()
        }
    }

    /**
     * Saves the form as a record when the date parses as MM/dd/yy; otherwise it shows an error and
     * resets the date to today with the form left open. A save adds the marker, stores the row,
     * makes the spot the distance target and hides the form.
     */
    private fun onSaveClick(activity: WildGameTracker, v: View) {
        val date = activity.dateEdit.text.toString()
        activity.dateText = date
        if (isValidDate(date, "MM/dd/yy")) {
            val rawNotes = activity.notes.text.toString()
            activity.notesText = rawNotes
            // The notes go through appendTimestamp, controlled by showTime (the
            // "showTime" preference). notesText ends up holding the result, not the raw notes.
            val info = activity.appendTimestamp(activity.showTime, rawNotes)
            activity.notesText = info
            // dateText and notesText are set above because getSpeciesIcon and saveWaypoint read
            // those fields rather than arguments.
            activity.addSpeciesMarker(activity.selectedSpecies, info,
                activity.dateText, activity.currentLatLng)
            val loc = activity.currentLatLng
            activity.waypointLocation.latitude = loc!!.latitude
            activity.waypointLocation.longitude = loc.longitude
            activity.saveWaypoint()
            // INVISIBLE keeps layout space. The contact fields below use GONE, which frees it.
            activity.animalTypePicker.setVisibility(View.INVISIBLE)
            activity.animalSpeciesPicker.setVisibility(View.INVISIBLE)
            activity.cancB.setVisibility(View.INVISIBLE)
            activity.addImage.setVisibility(View.INVISIBLE)
            activity.submit.setVisibility(View.INVISIBLE)
            activity.notes.setVisibility(View.INVISIBLE)
            activity.dateEdit.setVisibility(View.INVISIBLE)
            activity.contact.setVisibility(View.GONE)
            activity.phone.setVisibility(View.GONE)
            activity.emailEnter.setVisibility(View.GONE)
            activity.pickerInfo.setVisibility(View.INVISIBLE)
            activity.notes.setText("")
            activity.dateEdit.setText("")
            // In area mode, the four lists get one entry each in the same call, so index i means
            // the same contact in all of them. showContactMarker depends on this alignment. The
            // Contact field goes into contactNames and the Phone field into contactPhones.
            if (activity.actionMode == activity.areaMode) {
                activity.contactLatLon!!.add(activity.currentLatLng.toString())
                activity.contactNames!!.add(activity.contact.getText().toString())
                activity.contactPhones!!.add(activity.phone.getText().toString())
                activity.contactEmails!!.add(activity.emailEnter.getText().toString())
                activity.saveContacts()
                activity.contact.setText("")
                activity.phone.setText("")
                activity.emailEnter.setText("")
                // Area mode stays on after the save; the indefinite snackbar's Done button ends it
                // through finishArea once the stakes are placed.
                activity.showActionSnackbar(activity, R.string.instruct_draw_area, Snackbar.LENGTH_INDEFINITE)
            }
            if (activity.hasPendingPicture) {
                // pictureLatLngs and pictureFilePaths are parallel lists keyed by the coordinate
                // string. showPictureMarker finds the picture path by matching that string.
                activity.pictureLatLngs!!.add(activity.currentLatLng.toString())
                activity.pictureFilePaths!!.add(activity.pendingPicturePath)
                activity.savePictureData()
                activity.hasPendingPicture = false
            }
        } else {
            activity.showActionSnackbar(activity, R.string.error_invalid_date_message, Snackbar.LENGTH_LONG)
            val simpleDateFormat = SimpleDateFormat("MM/dd/yy", Locale.US)
            activity.dateEdit.setText(simpleDateFormat.format(Date()))
        }
    }

    /**
     * Finds the contact entry whose stored coordinate text equals the marker's position text and
     * shows buttons for each non-empty field: the name alone, the phone with call and text, the
     * email with mail. With every field empty nothing appears. A missing list entry counts as
     * empty through the try blocks.
     */
    private fun showContactMarker(overlay: Marker) {
        for (i in contactLatLon!!.indices) {
            if (contactLatLon!![i] == overlay.position.toString()) {
                contactPhone = try { contactPhones!![i] } catch (e: Exception) { "" }
                contactEmail = try { contactEmails!![i] } catch (e: Exception) { "" }
                try {
                    contactName.text = contactNames!![i]
                } catch (e: Exception) {
                    contactName.text = ""
                }
                if (contactName.text.toString() != "") {
                    markerInfo.text = overlay.title
                    markerInfo.visibility = View.VISIBLE
                    contactName.visibility = View.VISIBLE
                    dismiss.visibility = View.VISIBLE
                }
                if (contactPhone != "") {
                    markerInfo.text = overlay.title
                    markerInfo.visibility = View.VISIBLE
                    phoneCall.visibility = View.VISIBLE
                    sms.visibility = View.VISIBLE
                    dismiss.visibility = View.VISIBLE
                }
                if (contactEmail != "") {
                    markerInfo.text = overlay.title
                    markerInfo.visibility = View.VISIBLE
                    email.visibility = View.VISIBLE
                    dismiss.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Handler of the hybrid button, the last step of the map-type cycle.
     */
    private fun onStreetMapClick(activity: WildGameTracker, v: View) {
        activity.setMapType(1)
        activity.showActionSnackbar(activity, R.string.info_street_map, Snackbar.LENGTH_SHORT)
    }

    /**
     * Draws a marker for every AnimalsDB row, first copying the bundled "mydb" asset to
     * databases/AnimalsDB if that file is missing. A failed copy is only printed and loading goes
     * on.
     */
    private fun loadAnimals() {
        val DB_PATH = "/data/data/$packageName/databases/"
        // Copy the bundled database out of the assets on first run
        try {
            val path = DB_PATH + "AnimalsDB"
            if (!File(path).exists()) {
                val assetsDB = baseContext.assets.open("mydb")
                val dbOut = FileOutputStream(path)
                copyStream(assetsDB, dbOut)
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        val databaseManager = AnimalsDbAdapter(this@WildGameTracker)
        databaseManager.open()
        val cursor = databaseManager.fetchAll()
        if (cursor.moveToFirst()) {
            do {
                // Columns: 1 species, 2 date, 3 latitude, 4 longitude, 5 notes. The row's date and
                // notes go into the shared fields before addSpeciesMarker, so the icon highlight
                // follows this row's date.
                latitudeText = cursor.getString(3)
                longitudeText = cursor.getString(4)
                selectedSpecies = cursor.getString(1)
                notesText = cursor.getString(5)
                dateText = cursor.getString(2)
                val lat = latitudeText!!.toDouble()
                val lon = longitudeText!!.toDouble()
                val coordinates = LatLng(lat, lon)
                // Map older species spellings to the current names
                    when (selectedSpecies) {
                    "White Tail"  -> selectedSpecies = "Whitetail"
                    "Blacktail"  -> selectedSpecies = "Blacktail"
                    "Antelope"  -> selectedSpecies = "Pronghorn"
                    "Black Tail"  -> selectedSpecies = "Blacktail"
                    "Big Horn"  -> selectedSpecies = "Bighorn"
                }
                addSpeciesMarker(selectedSpecies, notesText, dateText, coordinates)
            } while (cursor.moveToNext())
        }
        databaseManager.close()
    }

    /**
     * Handler of the satellite button.
     */
    private fun onTerrainMapClick(activity: WildGameTracker, v: View) {
        activity.setMapType(3)
        activity.showActionSnackbar(activity, R.string.info_terrain_map, Snackbar.LENGTH_SHORT)
    }

    /**
     * Shows the picture whose stored coordinate text equals the marker's. decodeFile returns null
     * for a missing or unreadable file; the !! then throws and the catch shows the load error.
     */
    private fun showPictureMarker(overlay: Marker) {
        for (i in pictureLatLngs!!.indices) {
            if (pictureLatLngs!![i] == overlay.position.toString()) {
                try {
                    currentBitmap = BitmapFactory.decodeFile(pictureFilePaths!![i])
                    if (currentBitmap!!.getByteCount() > 0) {
                        animalPic.setImageBitmap(currentBitmap)
                        animalPic.setVisibility(View.VISIBLE)
                        dismiss.setVisibility(View.VISIBLE)
                        markerInfo.text = overlay.title
                        markerInfo.visibility = View.VISIBLE
                    }
                } catch (e: Exception) {
                    showActionSnackbar(this, R.string.error_image_load_failed, Snackbar.LENGTH_LONG)
                }
            }
        }
    }

    /**
     * Handler of the street button.
     */
    private fun onSatelliteMapClick(activity: WildGameTracker, v: View) {
        activity.setMapType(2)
        activity.showActionSnackbar(activity, R.string.info_satellite_map, Snackbar.LENGTH_SHORT)
    }

    private fun loadPreferences() {
        // Several keys differ from the field names ("weatherUnits",
        // "sortSelected", "firstLaunch", "showTime", "view"), so any save code must use these
        // exact keys. Defaults match the fields' initial values, e.g. zoom 15 and map type 4.
        val settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE)
        // Runs on every onResume, so in-memory values are replaced by what the last onPause
        // stored.
        zoomLevel = settings.getFloat("zoomLevel", 15f)
        // routeTracking falls back to its current value when no key has been stored.
        routeTracking = settings.getBoolean("routeTracking", routeTracking)
        unitSystem = settings.getInt("weatherUnits", 0)
        distanceUnits = settings.getInt("distanceUnits", 2)
        showAreas = settings.getBoolean("showAreas", true)
        sortIndex = settings.getInt("sortSelected", 0)
        firstLaunch = settings.getBoolean("firstLaunch", true)
        showTime = settings.getBoolean("showTime", false)
        askOnce = settings.getBoolean("askOnce", true)
        mapType = settings.getInt("view", 4)
        links[0] = settings.getString("links0", "Empty")
        links[1] = settings.getString("links1", "Empty")
        links[2] = settings.getString("links2", "Empty")
        links[3] = settings.getString("links3", "Empty")
        links[4] = settings.getString("links4", "Empty")
        links[5] = settings.getString("links5", "Empty")
        links[6] = settings.getString("links6", "Empty")
        links[7] = settings.getString("links7", "Empty")
        linkCount = settings.getInt("linkNumber", 0)
        routeNames[0] = settings.getString("routeList0", "Empty")
        routeNames[1] = settings.getString("routeList1", "Empty")
        routeNames[2] = settings.getString("routeList2", "Empty")
        routeNames[3] = settings.getString("routeList3", "Empty")
        routeNames[4] = settings.getString("routeList4", "Empty")
        routeNames[5] = settings.getString("routeList5", "Empty")
        routeNames[6] = settings.getString("routeList6", "Empty")
        routeNames[7] = settings.getString("routeList7", "Empty")
        currentPolyline = settings.getInt("currentPolyline", 0)
    }

    /**
     * Handler of the terrain button.
     */
    private fun onHybridMapClick(activity: WildGameTracker, v: View) {
        activity.setMapType(4)
        activity.showActionSnackbar(activity, R.string.info_hybrid_map, Snackbar.LENGTH_SHORT)
    }

    /**
     * Handler of the driving button.
     */
    private fun onCompassModeClick(activity: WildGameTracker, v: View) {
        activity.setHeadingMode(activity.compassMode)
        activity.showActionSnackbar(activity, R.string.info_compass_mode_on, Snackbar.LENGTH_SHORT)
    }

    /**
     * Handler of the compass button.
     */
    private fun onNorthNavigationClick(activity: WildGameTracker, v: View) {
        activity.setHeadingMode(activity.gpsMode)
        activity.showActionSnackbar(activity, R.string.info_north_navigation_mode_on, Snackbar.LENGTH_SHORT)
    }

    /**
     * Draws slot key's saved route in red, replacing any route shown, and remembers the slot in
     * shownRoute for deletion. An empty table draws nothing and shows no message.
     */
    private fun showRoute(key: Int) {
        shownRoute = key
        val database = routeDbHelper!!
        val res = database.allRoutes
        if (res.count == 0) {
            println("No Data")
        } else {
            while (res.moveToNext()) {
                val value = res.getString(1).toInt()
                if (key == value) {
                    val lat = res.getDouble(2)
                    val lon = res.getDouble(3)
                    recordedPoints.add(LatLng(lat, lon))
                }
            }
            val polylineOptions = PolylineOptions()
                .color(Color.RED)
                .width(15f)
                .geodesic(true)
            polylineOptions.addAll(recordedPoints)
            currentRoute?.remove()
            currentRoute = googleMap!!.addPolyline(polylineOptions)
            currentRoute!!.setClickable(true)
            recordedPoints.clear()
            showActionSnackbar(this, R.string.info_show_route, Snackbar.LENGTH_SHORT)
        }
        database.close()
    }


    /**
     * Handler of the north button.
     */
    private fun onNavigationOffClicked(
            activity: WildGameTracker,
            view: View
    ) {
        activity.setHeadingMode(activity.followMode)
        activity.showActionSnackbar(activity, R.string.info_navigation_off, Snackbar.LENGTH_SHORT)
    }


    /**
     * Handler of the off button.
     */
    private fun onDrivingModeClicked(
            activity: WildGameTracker,
            v: View
    ) {
        activity.setHeadingMode(activity.drivingMode)
        activity.showActionSnackbar(activity, R.string.info_driving_mode_on, Snackbar.LENGTH_SHORT)
    }

    /**
     * MainScope runs on the main thread, where map objects must be changed, so appendLocation
     * draws there.
     */
    private fun launchLocationUpdate(
        lat: Double,
        lon: Double
    ) {
        launch {
            appendLocation(this@WildGameTracker, lat, lon)
        }
    }

    /**
     * The next marker tap opens directions to that marker through navigateTo.
     */
    private fun onNavigateClicked(
            activity: WildGameTracker,
            v: View
    ) {
        activity.actionMode = activity.navigateAction
        activity.clearPendingArea()
        activity.updateInfoText(activity.navigationMode, activity.mapType, activity.routeTracking, activity.sortIndex)
        activity.showActionSnackbar(activity, R.string.instruct_navigate, Snackbar.LENGTH_INDEFINITE)
    }

    /**
     * Shows the navigation, map type, route tracking and sort states in the info text.
     */
    private fun updateInfoText(navigation: Int, mapType: Int, routeTracking: Boolean, sortIndex: Int) {
        // Example: navigation 3, mapType 4, tracking off and sortIndex 7 give "Nav: Off, Map:
        // Hybrid, Track: Off, Sort: Off". Each index must lie in range for its array: 0 to 4, 0 to
        // 4 and 0 to 7.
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
                   sortLabels[sortIndex]
        info.text = text
    }

    /*
     * Hides the animal type/species pickers and entry fields, clears the fields
     * and returns to the default mode.
     */
    private fun onCancelEntryClicked(
            activity: WildGameTracker,
            view: View
    ) {
        activity.animalTypePicker.visibility = View.INVISIBLE
        activity.animalSpeciesPicker.visibility = View.INVISIBLE
        activity.cancB.visibility = View.INVISIBLE
        activity.addImage.visibility = View.INVISIBLE
        activity.submit.visibility = View.INVISIBLE
        activity.notes.visibility = View.INVISIBLE
        activity.dateEdit.visibility = View.INVISIBLE
        activity.contact.visibility = View.GONE
        activity.phone.visibility = View.GONE
        activity.emailEnter.visibility = View.GONE
        activity.pickerInfo.visibility = View.INVISIBLE
        activity.notes.setText("")
        activity.dateEdit.setText("")
        activity.contact.setText("")
        activity.phone.setText("")
        activity.emailEnter.setText("")
        // A picture already written to a file stays on disk; only its link to the next record is
        // dropped.
        activity.hasPendingPicture = false
        activity.actionMode = activity.defaultMode
    }


    /**
     * Reads the four contact lists. Gson returns null for a missing key's null string, and each
     * null list becomes empty, so the lists exist before onSaveClick appends to them.
     */
    private fun loadContacts() {
        val preference = getSharedPreferences(
                "shared preferences",
                Context.MODE_PRIVATE
        )
        // Read the saved contact lists.
        val latlonContact = preference.getString("contactLatLonKey", null)
        contactLatLon =
                Gson().fromJson(latlonContact, object : TypeToken<List<String>>() {}.type)
        val nameContacts = preference.getString("contactKey", null)
        contactNames = Gson().fromJson(nameContacts, object : TypeToken<List<String>>() {}.type)
        val phoneContacts = preference.getString("phoneKey", null)
        contactPhones =
                Gson().fromJson(phoneContacts, object : TypeToken<List<String>>() {}.type)
        val emailContacts = preference.getString("emailKey", null)
        contactEmails =
                Gson().fromJson(emailContacts, object : TypeToken<List<String>>() {}.type)
        if (contactLatLon == null) {
            contactLatLon = ArrayList()
        }
        if (contactNames == null) {
            contactNames = ArrayList()
        }
        if (contactPhones == null) {
            contactPhones = ArrayList()
        }
        if (contactEmails == null) {
            contactEmails = ArrayList()
        }
    }

    /**
     * The message uses the latitude and longitude fields as they stand when the dialog opens;
     * before the first fix both are 0.0.
     */
    private fun onSendLocationClicked(activity: WildGameTracker, view: View) {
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
                        activity.latitude + "," + activity.longitude
        val myLocationMessage =
                "My current location is: " + sendUriString +
                        "   Sent via Wild Game Tracker Play Store: https://appmaker.example/WGTAndroid or App Store: https://appmaker.example/WGTiOS"
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Send:")
        builder.setItems(items) { di, i ->
            onSendChoice(activity, myLocationMessage, di, i)
        }
        val alert = builder.create()
        alert.show()
    }


    /**
     * Reads the picture lists the same way loadContacts reads contacts; missing keys give empty
     * lists.
     */
    private fun loadPictures() {
        val preference = getSharedPreferences(
                "shared preferences",
                Context.MODE_PRIVATE
        )
        // Read the saved picture positions and file paths.
        val latlonContact = preference.getString("picLatLngKey", null)
        pictureLatLngs =
                Gson().fromJson(latlonContact, object : TypeToken<List<String>>() {}.type)
        val pictureFileNames = preference.getString("picFilePath", null)
        pictureFilePaths =
                Gson().fromJson(pictureFileNames, object : TypeToken<List<String>>() {}.type)
        if (pictureLatLngs == null) {
            pictureLatLngs = ArrayList()
        }
        if (pictureFilePaths == null) {
            pictureFilePaths = ArrayList()
        }
    }

    /**
     * Choices 0 and 1 send the current location at once; 2 and 3 set a mode so the next marker tap
     * sends that marker; 4 shares a screenshot. Cancel, choice 5, has no branch.
     */
    private fun onSendChoice(activity: WildGameTracker, myLocationMessage: String, di: DialogInterface, i: Int) {
        when (i) {
            0 -> activity.sendBySms(myLocationMessage)
            1 -> activity.sendByEmail(myLocationMessage)
            2 -> {
                activity.actionMode = activity.sendTextAction
                activity.clearPendingArea()
                activity.showActionSnackbar(activity, R.string.instruct_send_marker, Snackbar.LENGTH_INDEFINITE)
            }
            3 -> {
                activity.actionMode = activity.sendEmailAction
                activity.clearPendingArea()
                activity.showActionSnackbar(activity, R.string.instruct_send_marker, Snackbar.LENGTH_INDEFINITE)
            }
            4 -> activity.takeScreenshot()
        }
    }


    // Returns true if the list holds any of the given items.
    private fun matchesAny(array: ArrayList<String>?, items: Array<String>): Boolean {
        // Matches whole strings exactly, case included, so "Trout" matches while "a trout" does
        // not. The outer loop runs over items, so any candidate phrase can match, whatever its
        // rank. A null list throws at the !!.
        for (item in items) {
            if (array!!.contains(item)) {
                return true
            }
        }
        return false
    }

    private fun onSortClicked(
            activity: WildGameTracker,
            v: View
    ) {
        // Position in this list is the sort level that onSortSelected passes on.
        val sortOptions: Array<CharSequence> = arrayOf(
                "By Today",
                "By Current Week (+/-7 Days)",
                "By Current Month",
                "By Current Year",
                "By This Day Any Year",
                "By This Week (+/-7 Days) Any Year",
                "By This Month Any Year",
                "Sort Off")
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Sort Markers:")
        builder.setItems(sortOptions) { dialog, which ->
            onSortSelected(activity, dialog, which)
        }
        val alert = builder.create()
        alert.show()
    }




    /* Opens directions to the marker's position in a maps app. */
    private fun navigateTo(marker: Marker) {
        actionMode = defaultMode
        showActionSnackbar(this, R.string.info_navigate_to, Snackbar.LENGTH_SHORT)
        val lat = marker.position.latitude
        val lng = marker.position.longitude
        try {
            val directionsAddress = ("http://maps.google.com/maps?daddr=" + lat + "," + lng)
            startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(directionsAddress))
            )
        } catch (e: ActivityNotFoundException) {
            showActionSnackbar(this, R.string.error_no_app_to_handle, Snackbar.LENGTH_LONG)
        }
    }
    /**
     * Each choice sets the matching level and shows its message; any value past 6, Sort Off
     * included, becomes level 7.
     */
    private fun onSortSelected(
            activity: WildGameTracker,
            di: DialogInterface?,
            which: Int
    ) {
        val strValue = when (which) {
            0 -> {
                activity.setSortLevel(0)
                R.string.info_sort_today
            }
            1 -> {
                activity.setSortLevel(1)
                R.string.info_sort_week_year
            }
            2 -> {
                activity.setSortLevel(2)
                R.string.info_sort_current_month
            }
            3 -> {
                activity.setSortLevel(3)
                R.string.info_sort_current_year
            }
            4 -> {
                activity.setSortLevel(4)
                R.string.info_sort_day
            }
            5 -> {
                activity.setSortLevel(5)
                R.string.info_sort_week_all
            }
            6 -> {
                activity.setSortLevel(6)
                R.string.info_sort_month
            }
            else -> {
                activity.setSortLevel(7)
                R.string.info_sort_off
            }
        }
        activity.showActionSnackbar(activity, strValue, Snackbar.LENGTH_LONG)
    }

    /**
     * Adds a marker with the species icon and label at the given position.
     */

    private fun addSpeciesMarker(speciesName: String, notes: String?, date: String?, latLng: LatLng?) {
        val speciesIcon = getSpeciesIcon(speciesName)
        // Generic category names get no prefix; any other species name is put in front of the
        // label. For example, "Deer", "Buck", "10/05/24" gives "Deer Buck(10/05/24)", while "Fish"
        // with the same values gives "Buck(10/05/24)".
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
        val labelString = "$prefix$notes($date)"
        // googleMap!! requires onMapReady to have run. The marker is kept in overlays so
        // clearOverlays and deleteWaypoint can remove it.
        overlays.add(
                googleMap!!.addMarker(
                        MarkerOptions()
                                .position(LatLng(latLng!!.latitude, latLng.longitude))
                                .icon(speciesIcon)
                                .title(labelString)
                )
        )
    }
    /**
     * On API 33 and up, asks for permission to post notifications if it is missing and clears
     * askOnce; tracking then starts from the 127 result. Earlier versions need no such permission
     * and start tracking at once.
     */
    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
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
                val permBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                permBtn.setOnClickListener { _: View ->
                    grantNotificationsAndDismiss(this, dialog)
                }
            }
            askOnce = false
        } else {
            startRouteTracking()
        }
    }

    /**
     * requestLocationPermission may start tracking right away; the snackbar only confirms when it
     * did.
     */
    private fun onTrackingSwitchClicked(activity: WildGameTracker, view: View) {
        activity.requestLocationPermission()
        if (activity.routeTracking) {
            activity.showActionSnackbar(activity, R.string.info_route_tracking_on, Snackbar.LENGTH_SHORT)
        }
    }
    /**
     * Background location is a separate permission from API 29, and there this dialog asks for it.
     * Older versions skip the dialog and carry on as requestLocationPermission would.
     */
    private fun showBackgroundPermissionDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val alertDialog = AlertDialog.Builder(this)
            alertDialog.setTitle("Enable Route Tracking")
            alertDialog.setMessage(R.string.question_background_access_request)
            alertDialog.setPositiveButton("Update Settings", ::onUpdateSettingsClicked)
            alertDialog.setNeutralButton("Privacy Policy", ::onPrivacyPolicyClicked)
            alertDialog.setNegativeButton("No Thanks", ::onNoThanksClicked)
            val dialog = alertDialog.create()
            dialog.show()
            val permBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            permBtn.setOnClickListener { view: View ->
                requestBackgroundLocation(this, dialog, view)
            }
            val privacyBtn = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
            privacyBtn.setOnClickListener { view: View ->
                openBackgroundPrivacyPolicy(this, view)
            }
            val noThanks = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            noThanks.setOnClickListener { view: View ->
                cancelDialogAndReset(this, dialog, view)
            }
        } else if (askOnce) {
            requestNotificationPermission()
        } else {
            startRouteTracking()
        }
    }

    /**
     * Empty: the Ok button's real handler is grantNotificationsAndDismiss, attached after show().
     */
    private fun onNotificationsOkClicked(di: DialogInterface, which: Int) {
    }

    /**
     * Confirms how tracking stops: plain confirm clears the track, the save choice opens the
     * route-name dialog, and cancel keeps tracking.
     */
    private fun onStopTrackingClicked(activity: WildGameTracker, view: View) {
        val items = arrayOf("Confirm", "Confirm and Save Route", "Cancel")
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Turn off route tracking?")
        builder.setItems(items) { dialog, which ->
            onStopChoice(items, activity, dialog, which)
        }
        builder.show()
    }

    /**
     * Uses code 127, which onRequestPermissionsResult answers by starting tracking whether or not
     * notifications were allowed.
     */
    private fun grantNotificationsAndDismiss(activity: WildGameTracker, dialog: AlertDialog) {
        activity.requestPermissions(
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                127
        )
        dialog.dismiss()
    }

    private fun onStopChoice(
            items: Array<String>,
            activity: WildGameTracker,
            dialog: DialogInterface,
            which: Int
    ) {
        when (items[which]) {
            "Confirm" -> {
                activity.stopRouteTracking()
                activity.clearTrack()
                activity.showActionSnackbar(activity, R.string.info_route_tracking_off, Snackbar.LENGTH_SHORT)
            }
            "Confirm and Save Route" -> {
                activity.showSaveRouteDialog(activity)
            }
            "Cancel" -> {
                dialog.dismiss()
            }
        }
    }

    /**
     * Shared No handler of the two delete-all dialogs.
     */
    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }


    private fun openWebsite(activity: WildGameTracker, view: View) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://www.appmaker.example/WGT.html")
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            activity.showActionSnackbar(activity, R.string.error_no_app_to_handle, Snackbar.LENGTH_LONG)
        }
    }

    /**
     * Shows only the ad button for currentIndex and returns the next index. Example: 4 shows
     * adPerm5 and returns 0; 2 shows adPerm3 and returns 3. An index outside 0 to 4 changes no
     * button and returns 0.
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
        // Stored in storedSessionCount, which sessionCount reads back, so the two form a matched
        // setter and getter.
        this.storedSessionCount = count
    }

    fun setCurrentTrack(v: Polyline?) {
        // Writes trackLine, the same field getCurrentTrack returns.
        trackLine = v
    }

    /**
     * Latitude and longitude of the last fix handled by updateLocation, 0.0 before any.
     */
    fun getLatitude2() : Double {
        return latitude
    }

    fun getLongitude2(): Double {
        return longitude
    }

    /**
     * Manipulates the map when it's available.
     * This callback is triggered when the map is ready to be used.
     */
    override fun onMapReady(map: GoogleMap) {
        // The map is stored before the listeners and loads below, which all use googleMap.
        this.googleMap = map

        // Setup map listeners
        setupMapListeners()

        // loadAnimals leaves the last row's species in selectedSpecies, which is why the default
        // is set again after it.
        loadAnimals()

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

        // Both permissions must be held here; holding only coarse leads to the explanation dialog,
        // although updateLocationTracking accepts either one.
        if (hasFineLocation && hasCoarseLocation) {
            updateLocationTracking()
        } else {
            showLocationPermissionDialog()
        }

        // Register this activity as a listener on the map
        googleMap!!.setOnCameraIdleListener(this)
        // Camera move and idle events drive cameraMoving and the pending zoom step.
        googleMap!!.setOnCameraMoveListener(this)

        // Show instruction message
        if (firstLaunch) {
            // The instruction is shown once per time firstLaunch is raised, because the flag is
            // cleared straight after.
            showActionSnackbar(this, R.string.instruct_long_press, Snackbar.LENGTH_INDEFINITE)
            firstLaunch = false
        }
    }

    /**
     * Raised on every camera movement, whether from a gesture or from code.
     */
    override fun onCameraMove() {
        cameraMoving = true
    }

    /**
     * Accessors for appendLocation, which is a top-level function.
     */
    fun getRoutePoints(): ArrayList<LatLng>? = routePoints
    fun getCurrentTrack(): Polyline? = trackLine
    fun isRouteTracking(): Boolean = routeTracking

    /**
     * Logs which renderer the map SDK chose after onCreate asked for the latest; any other value
     * logs nothing.
     */
    override fun onMapsSdkInitialized(renderer: MapsInitializer.Renderer) {
        val message = when (renderer) {
            MapsInitializer.Renderer.LATEST -> "The latest version of the renderer is used."
            MapsInitializer.Renderer.LEGACY ->  "The legacy version of the renderer is used."
            else -> return
        }
        Log.d("MapsRender", message)
    }

    /**
     * Accuracy changes are ignored.
     */
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    // Dialog button handler: deletes all links, then closes the dialog
    private fun deleteAllMarkersAndDismiss(activity: WildGameTracker, dialog: DialogInterface, id: Int) {
        // Deletes every AnimalsDB row and species marker through deleteAllMarkers, then closes the
        // confirmation dialog.
        activity.deleteAllMarkers()
        dialog.dismiss()
    }

    // Opens the partner website
    private fun openPartnerWebsite(activity: WildGameTracker, v: View) {
        try {
            val i = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("http://outdoor-partner.example/")
            }
            activity.startActivity(i)
        } catch (e: ActivityNotFoundException) {
            activity.showActionSnackbar(activity, R.string.error_no_app_to_handle, Snackbar.LENGTH_LONG)
        }
    }

    // Requests the background location permission, then closes the dialog
    private fun requestBackgroundLocation(activity: WildGameTracker, dialog: AlertDialog, view: View) {
        // API 30 and up use the activity's own requestPermissions, API 29 ActivityCompat; below 29
        // nothing is requested and only the dialog closes. Code 126 is answered in
        // onRequestPermissionsResult.
        val permissions = arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val apiVersion = Build.VERSION.SDK_INT
        if (apiVersion >= Build.VERSION_CODES.R) {
            activity.requestPermissions(permissions, 126)
        } else if (apiVersion == Build.VERSION_CODES.Q) {
            ActivityCompat.requestPermissions(activity, permissions, 126)
        }
        dialog.dismiss()
    }

    // Opens the Play Store listing
    private fun openPlayStoreListing(activity: WildGameTracker, v: View) {
        try {
            val i = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("https://play.google.com/store/apps/details?id=com.example.archer")
            }
            activity.startActivity(i)
        } catch (e: ActivityNotFoundException) {
            activity.showActionSnackbar(activity, R.string.error_no_app_to_handle, Snackbar.LENGTH_LONG)
        }
    }

    // Stops route tracking, clears the live track and opens the privacy policy
    private fun openBackgroundPrivacyPolicy(activity: WildGameTracker, v: View) {
        // Tracking is stopped and the live track is cleared before the launch is attempted, so both
        // happen even when no app can open the link.
        activity.stopRouteTracking()
        activity.clearTrack()
        try {
            val i = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("https://app-maker.example/WGTprivacy.html")
            }
            activity.startActivity(i)
        } catch (e: ActivityNotFoundException) {
            activity.showActionSnackbar(activity, R.string.error_no_app_to_handle, Snackbar.LENGTH_LONG)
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
        } catch (e: ActivityNotFoundException) {
            activity.showActionSnackbar(activity, R.string.error_no_app_to_handle, Snackbar.LENGTH_LONG)
        }
    }


    /**
     * Handles three request codes: 1234 voice results, 3 gallery picks and 2 camera thumbnails.
     * Cancelled or failed results are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Handle only success
        if (resultCode != RESULT_OK) return

        when (requestCode) {
            1234 -> {
                // EXTRA_RESULTS holds the recognizer's candidate phrases, and a phrase at any
                // position can match.
                val result = data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)

                // Voice commands: each array lists the phrasings the recognizer may return
                val walleye = arrayOf(
                    "walleye",
                    "Walleye",
                    "well I",
                    "Well I",
                    "Will I",
                    "will I",
                    "where I",
                    "were I",
                    "why",
                    "well",
                    "Why",
                    "Well",
                    "walla",
                    "Walla",
                    "Wall Life",
                    "Wall life",
                    "wall life",
                    "will life",
                    "well life",
                    "Will life",
                    "Well life",
                    "Wawa",
                    "wawa",
                    "Walmart",
                    "walmart"
                )
                // Phrases other than the species name also count, so "Jack" or "bike" saves a
                // pike.
                val pike = arrayOf(
                    "pike",
                    "Pike",
                    "Mike",
                    "mike",
                    "dike",
                    "bike",
                    "strike",
                    "Jack",
                    "jack",
                    "Northern",
                    "northern"
                )
                val perch = arrayOf(
                    "perch",
                    "Perch",
                    "porch",
                    "Porch",
                    "search",
                    "Search"
                )
                val bass = arrayOf(
                    "bass",
                    "Bass",
                    "ass",
                    "Ass",
                    "as",
                    "As"
                )
                val trout = arrayOf(
                    "trout",
                    "Trout",
                    "Trade",
                    "trade",
                    "throat",
                    "Throat"
                )
                val salmon = arrayOf(
                    "salmon",
                    "Salmon"
                )
                val catfish = arrayOf(
                    "catfish",
                    "Catfish"
                )
                val musky = arrayOf(
                    "musky",
                    "Musky"
                )
                val carp = arrayOf(
                    "carp",
                    "Carp"
                )

                val cod = arrayOf(
                    "cod",
                    "Cod",
                    "code",
                    "Code",
                    "Burbot",
                    "burbot"
                )
                val sturgeon = arrayOf(
                    "sturgeon",
                    "Sturgeon"
                )
                val grayling = arrayOf(
                    "grayling",
                    "Grayling"
                )
                val crappie = arrayOf(
                    "crappie",
                    "Crappie",
                    "Crappy",
                    "crappy"
                )
                val goldeye = arrayOf(
                    "goldeye",
                    "Goldeye",
                    "Gold eye",
                    "gold eye"
                )
                val whitefish = arrayOf(
                    "Whitefish",
                    "whitefish",
                    "White fish",
                    "white fish"
                )
                val sunfish = arrayOf(
                    "Sunfish",
                    "sunfish",
                    "Sun fish",
                    "sun fish",
                    "Bluegill",
                    "bluegill",
                    "Blue gill",
                    "blue gill"
                )

                val whitetail = arrayOf(
                    "whitetail",
                    "Whitetail",
                    "White tail",
                    "white tail",
                    "wait till",
                    "Wait till",
                    "Wait Till"
                )
                val muleDeer = arrayOf(
                    "mule deer",
                    "Mule Deer",
                    "muledeer",
                    "Muledeer"
                )
                val moose = arrayOf(
                    "moose",
                    "Moose"
                )
                val elk = arrayOf(
                    "elk",
                    "Elk"
                )
                val caribou = arrayOf(
                    "caribou",
                    "Caribou"
                )

                val pronghorn = arrayOf(
                    "pronghorn",
                    "Pronghorn",
                    "antelope",
                    "Antelope"
                )
                val bighorn = arrayOf(
                    "bighorn",
                    "Bighorn",
                    "Big horn",
                    "Big Horn",
                    "big horn",
                    "sheep",
                    "Sheep"
                )
                val blacktail = arrayOf(
                    "blacktail",
                    "Blacktail",
                    "Black tail",
                    "black tail",
                    "Black Tail",
                    "black tale",
                    "Black tale",
                    "Black Tale"
                )
                val dallSheep = arrayOf(
                    "doll sheep",
                    "Doll sheep",
                    "Doll Sheep",
                    "dall sheep",
                    "Dall sheep",
                    "Dall Sheep"
                )
                val mountainGoat = arrayOf(
                    "mountain goat",
                    "Mountain goat",
                    "Billy",
                    "billy",
                    "Nanny",
                    "nanny",
                    "goat",
                    "Goat"
                )
                val muskox = arrayOf(
                    "muskox",
                    "Muskox"
                )
                val bison = arrayOf(
                    "bison",
                    "Bison",
                    "buffalo",
                    "Buffalo"
                )

                val grizzly = arrayOf(
                    "Grizzly",
                    "grizzly",
                    "Kodiak",
                    "kodiak",
                    "grizzly bear",
                    "Grizzly bear",
                    "Brown bear",
                    "brown bear",
                    "Grizzly Bear",
                    "Brown Bear"
                )
                val blackBear = arrayOf(
                    "black bear",
                    "Black Bear",
                    "Black bear"
                )
                val wolf = arrayOf(
                    "wolf",
                    "Wolf",
                    "woof",
                    "Woof"
                )
                val cougar = arrayOf(
                    "cougar",
                    "Cougar",
                    "Mountain Lion",
                    "Mountain lion",
                    "mountain lion",
                    "mountain line",
                    "Mountain Line",
                    "Puma",
                    "puma"
                )
                val wildBoar = arrayOf(
                    "wild boar",
                    "Wild Boar",
                    "Hog",
                    "hog",
                    "pig",
                    "Pig",
                    "Boar",
                    "boar",
                    "bore",
                    "Bore"
                )
                val coyote = arrayOf(
                    "coyote",
                    "Coyote",
                    "Toyota",
                    "tired",
                    "Tired",
                    "tight",
                    "Tight"
                )
                val fox = arrayOf(
                    "fox",
                    "Fox"
                )

                val crocodile = arrayOf(
                    "Crocodile",
                    "crocodile",
                    "Croc",
                    "croc",
                    "Crock",
                    "crock"
                )
                val alligator = arrayOf(
                    "alligator",
                    "Alligator",
                    "gator",
                    "Gator"
                )
                val raccoon = arrayOf(
                    "raccoon",
                    "Raccoon"
                )

                val polarBear = arrayOf(
                    "polar bear",
                    "Polar bear",
                    "Polar Bear"
                )
                val bobcat = arrayOf(
                    "Bobcat",
                    "bobcat"
                )
                val lynx = arrayOf(
                    "Lynx",
                    "lynx"
                )
                val wolverine = arrayOf(
                    "Wolverine",
                    "wolverine"
                )

                val goose = arrayOf(
                    "Goose",
                    "goose"
                )
                val duck = arrayOf(
                    "Duck",
                    "duck",
                    "Doc",
                    "doc",
                    "Dock",
                    "dock"
                )
                val pheasant = arrayOf(
                    "pheasant",
                    "Pheasant",
                    "pleasant",
                    "Pleasant"
                )
                val grouse = arrayOf(
                    "grouse",
                    "Grouse",
                    "Chicken",
                    "chicken",
                    "Prairie chicken",
                    "prairie chicken",
                    "Gross",
                    "gross"
                )
                val ptarmigan = arrayOf(
                    "ptarmigan",
                    "Ptarmigan",
                    "time again",
                    "Time again",
                    "Time Again"
                )
                val partridge = arrayOf(
                    "partridge",
                    "Partridge",
                    "part ridge",
                    "Part ridge",
                    "Part Ridge",
                    "chukar",
                    "Chukar",
                    "Checker",
                    "checker",
                    "chucker",
                    "Chucker"
                )
                val turkey = arrayOf(
                    "Turkey",
                    "turkey",
                    "turn key",
                    "Turn Key",
                    "Turn key"
                )
                val crane = arrayOf(
                    "Crane",
                    "crane",
                    "Rain",
                    "rain"
                )

                val bird = arrayOf(
                    "Bird",
                    "bird"
                )
                val fish = arrayOf(
                    "Fish",
                    "fish"
                )
                val bigGame = arrayOf(
                    "Big Game",
                    "Big game",
                    "big game"
                )
                val predator = arrayOf(
                    "Predator",
                    "predator"
                )

                val smallGame = arrayOf(
                    "Small Game",
                    "small game",
                    "Small game"
                )
                val other = arrayOf(
                    "outpost",
                    "Outpost",
                    "Other",
                    "other"
                )
                val treeStand = arrayOf(
                    "Tree Stand",
                    "tree stand",
                    "Tree stand",
                    "Treestand",
                    "treestand"
                )
                val blind = arrayOf(
                    "blind",
                    "Blind"
                )
                val camera = arrayOf(
                    "camera",
                    "Camera",
                    "Trail camera",
                    "trail camera",
                    "Trail Camera"
                )
                val lookout = arrayOf(
                    "lookout",
                    "Lookout",
                    "Look Out",
                    "look out",
                    "Look out",
                    "luck out",
                    "Luck Out",
                    "Luck out"
                )
                val backpack = arrayOf(
                    "Backpack",
                    "backpack",
                    "Back Pack",
                    "back pack",
                    "Back pack",
                    "Pack",
                    "pack"
                )
                val shed = arrayOf(
                    "Shed",
                    "shed",
                    "bed",
                    "Bed"
                )
                val lostArrow = arrayOf(
                    "Lost Arrow",
                    "lost arrow",
                    "Lost arrow",
                    "arrow",
                    "Arrow"
                )
                val camp = arrayOf(
                    "Camp",
                    "camp"
                )
                val truck = arrayOf(
                    "Truck",
                    "truck"
                )
                val boatLaunch = arrayOf(
                    "Boat",
                    "boat",
                    "boat launch",
                    "Boat Launch",
                    "Boat launch"
                )
                val squirrel = arrayOf(
                    "Squirrel",
                    "squirrel"
                )
                val rabbit = arrayOf(
                    "Rabbit",
                    "rabbit"
                )
                val porcupine = arrayOf(
                    "porcupine",
                    "Porcupine"
                )
                val skunk = arrayOf(
                    "skunk",
                    "Skunk"
                )
                val badger = arrayOf(
                    "badger",
                    "Badger"
                )
                val woodchuck = arrayOf(
                    "woodchuck",
                    "Woodchuck",
                    "Wood Chuck",
                    "wood chuck",
                    "Wood chuck"
                )
                val weasel = arrayOf(
                    "weasel",
                    "Weasel"
                )
                val gopher = arrayOf(
                    "Gopher",
                    "gopher",
                    "Ground Squirrel",
                    "ground squirrel",
                    "Ground squirrel"
                )
                val beaver = arrayOf(
                    "Beaver",
                    "beaver",
                    "Bieber",
                    "Weaver",
                    "weaver"
                )
                val muskrat = arrayOf(
                    "Muskrat",
                    "muskrat"
                )

                // Single words such as "in" and "out" zoom only when no species list matched
                // first.
                val zoomIn = arrayOf(
                    "Zoom In",
                    "zoom in",
                    "in",
                    "In",
                    "Zoom in"
                )
                val zoomOut = arrayOf(
                    "Zoom Out",
                    "zoom out",
                    "out",
                    "Out",
                    "Oat",
                    "oat"
                )
                // Plain "track" is here, so saying just that word starts the tracking chain.
                val routeOn = arrayOf(
                    "Route On",
                    "route on",
                    "Route on",
                    "Tracking",
                    "tracking",
                    "Trac",
                    "trac",
                    "track",
                    "Track",
                    "track on",
                    "Track On",
                    "Track on",
                    "Tracking on",
                    "tracking on",
                    "Tracking On",
                    "roton",
                    "Roton",
                    "Road on",
                    "Road On",
                    "road on",
                    "Wrote On",
                    "Wrote on",
                    "wrote on"
                )
                val routeOff = arrayOf(
                    "Route Off",
                    "route off",
                    "Route off",
                    "Tracking Off",
                    "Trac off",
                    "trac off",
                    "Trac Off",
                    "tracking off",
                    "Tracking off",
                    "track off",
                    "Track off",
                    "Track Off",
                    "Tracking off",
                    "tracking off",
                    "Tracking Off",
                    "Road Off",
                    "Road off",
                    "road off",
                    "wrote off",
                    "Wrote off",
                    "Wrote Off"
                )
                val drive = arrayOf(
                    "Drive",
                    "drive",
                    "driving",
                    "Driving",
                    "Drive Mode",
                    "Drive mode",
                    "drive mode",
                    "Driving Mode",
                    "Driving mode",
                    "driving mode"
                )
                val compass = arrayOf(
                    "Compass",
                    "compass",
                    "Compass mode",
                    "compass mode",
                    "Compass Mode"
                )
                val north = arrayOf(
                    "North",
                    "north",
                    "North Mode",
                    "North mode",
                    "north mode",
                    "GPS north",
                    "GPS North",
                    "gps north"
                )
                val navOff = arrayOf(
                    "nav off",
                    "Nav off",
                    "Nav Off",
                    "Navigation Off",
                    "Navigation off",
                    "navigation off"
                )

                val street = arrayOf(
                    "Street",
                    "street"
                )
                val hybrid = arrayOf(
                    "Hybrid",
                    "hybrid"
                )
                val terrain = arrayOf(
                    "Terrain",
                    "terrain",
                    "train",
                    "Train"
                )
                val satellite = arrayOf(
                    "Satellite",
                    "satellite"
                )

                val today = arrayOf(
                    "today",
                    "Today",
                    "Sort today",
                    "Sort Today",
                    "sort today",
                    "Sort by today",
                    "Short today",
                    "short today",
                    "Short Today"
                )
                val currentMonth = arrayOf(
                    "current month",
                    "Current Month",
                    "Current month",
                    "Sort current month",
                    "Sort Current Month",
                    "sort current month",
                    "Sort by current month",
                    "Sort by this month",
                    "sort by current month",
                    "sort by this month",
                    "Short current month",
                    "short current month"
                )
                val year = arrayOf(
                    "Year",
                    "year",
                    "Sort year",
                    "sort year",
                    "Sort Year",
                    "Sort by year",
                    "sort by year",
                    "short year",
                    "Short year",
                    "Short Year"
                )
                val month = arrayOf(
                    "Month",
                    "month",
                    "sort month",
                    "Sort month",
                    "Sort Month",
                    "Sort by month",
                    "sort by month",
                    "Short Month",
                    "Short month",
                    "short month",
                    "sore mouth",
                    "Sore mouth",
                    "Sore Mouth"
                )
                val day = arrayOf(
                    "Day",
                    "day",
                    "Sort day",
                    "Sort Day",
                    "sort day",
                    "Sort by day",
                    "sort by day",
                    "Short day",
                    "short day",
                    "Short Day"
                )

                // weekYear is tested before week in the chain, so "this week" sets level 1 while a
                // bare "week" sets level 5.
                val weekYear = arrayOf(
                    "Week Year",
                    "week year",
                    "Week this year",
                    "week this year",
                    "Week year",
                    "Weak year",
                    "weak year",
                    "Week and Year",
                    "week and year",
                    "This week",
                    "this week",
                    "sort this week",
                    "Sort this week"
                )
                val week = arrayOf(
                    "Week",
                    "week",
                    "weak",
                    "Weak",
                    "Sort week",
                    "sort week"
                )
                val sortOff = arrayOf(
                    "Sort off",
                    "sort off",
                    "Sort off",
                    "short off",
                    "Short off",
                    "Short Off"
                )

                val name: String
                // The chain is tested from top to bottom, and the first list whose matchesAny call
                // succeeds decides the outcome, so branch order is part of the behavior. Several
                // lists hold short, loose words such as "well", "why", "in", "out", "track" and
                // "as", so moving a branch can change which command an utterance triggers.
                // Branches that yield a String fall through to saveAtCurrentLocation(name) below. Branches
                // that end in return never reach it.
                name =
                    if (matchesAny(result, walleye)) "Walleye"
                    else if (matchesAny(result, pike)) "Pike"
                    else if (matchesAny(result, perch)) "Perch"
                    else if (matchesAny(result, bass)) "Bass"
                    else if (matchesAny(result, trout)) "Trout"

                    else if (matchesAny(result, salmon)) {
                        // Salmon, catfish, musky and carp call saveAtCurrentLocation themselves and return
                        // instead of yielding a name. They skip the shared call below, but they
                        // pass the same literal, so the effect is the same.
                        saveAtCurrentLocation("Salmon")
                        return
                    } else if (matchesAny(result, catfish)) {
                        saveAtCurrentLocation("Catfish")
                        return
                    } else if (matchesAny(result, musky)) {
                        saveAtCurrentLocation("Musky")
                        return
                    } else if (matchesAny(result, carp)) {
                        saveAtCurrentLocation("Carp")
                        return
                    }

                    else if (matchesAny(result, cod)) "Cod"
                    else if (matchesAny(result, sturgeon)) "Sturgeon"
                    else if (matchesAny(result, grayling)) "Grayling"
                    else if (matchesAny(result, crappie)) "Crappie"
                    else if (matchesAny(result, goldeye)) "Goldeye"
                    else if (matchesAny(result, whitefish)) "Whitefish"
                    else if (matchesAny(result, sunfish)) "Sunfish"

                    else if (matchesAny(result, whitetail)) "Whitetail"
                    else if (matchesAny(result, muleDeer)) "Mule Deer"
                    else if (matchesAny(result, moose)) "Moose"
                    else if (matchesAny(result, elk)) "Elk"
                    else if (matchesAny(result, caribou)) "Caribou"
                    else if (matchesAny(result, pronghorn)) "Pronghorn"
                    else if (matchesAny(result, bighorn)) "Bighorn"
                    else if (matchesAny(result, blacktail)) "Blacktail"
                    else if (matchesAny(result, dallSheep)) "Dall Sheep"
                    else if (matchesAny(result, mountainGoat)) "Mountain Goat"
                    else if (matchesAny(result, muskox)) "Muskox"
                    else if (matchesAny(result, bison)) "Bison"

                    else if (matchesAny(result, grizzly)) "Grizzly Bear"
                    else if (matchesAny(result, blackBear)) "Black Bear"
                    else if (matchesAny(result, wolf)) "Wolf"
                    else if (matchesAny(result, cougar)) "Cougar"
                    else if (matchesAny(result, wildBoar)) "Wild Boar"
                    else if (matchesAny(result, coyote)) "Coyote"
                    else if (matchesAny(result, fox)) "Fox"
                    else if (matchesAny(result, crocodile)) "Crocodile"
                    else if (matchesAny(result, alligator)) "Alligator"
                    else if (matchesAny(result, raccoon)) "Raccoon"

                    else if (matchesAny(result, polarBear)) "Polar Bear"
                    else if (matchesAny(result, bobcat)) "Bobcat"
                    else if (matchesAny(result, lynx)) "Lynx"
                    else if (matchesAny(result, wolverine)) "Wolverine"

                    else if (matchesAny(result, goose)) "Goose"
                    else if (matchesAny(result, duck)) "Duck"
                    else if (matchesAny(result, pheasant)) "Pheasant"
                    else if (matchesAny(result, grouse)) "Grouse"
                    else if (matchesAny(result, ptarmigan)) "Ptarmigan"
                    else if (matchesAny(result, partridge)) "Partridge"
                    else if (matchesAny(result, turkey)) "Turkey"
                    else if (matchesAny(result, crane)) "Crane"

                    else if (matchesAny(result, bird)) "Bird"
                    else if (matchesAny(result, fish)) "Fish"
                    else if (matchesAny(result, bigGame)) "Big Game"
                    else if (matchesAny(result, predator)) "Predator"
                    else if (matchesAny(result, smallGame)) "Small"
                    else if (matchesAny(result, other)) "Other"
                    else if (matchesAny(result, treeStand)) "Tree Stand"
                    else if (matchesAny(result, blind)) "Blind"
                    else if (matchesAny(result, camera)) "Trail Camera"
                    else if (matchesAny(result, lookout)) "Lookout"
                    else if (matchesAny(result, backpack)) "Backpack"
                    else if (matchesAny(result, shed)) "Shed"
                    else if (matchesAny(result, lostArrow)) "Lost Arrow"
                    else if (matchesAny(result, camp)) "Camp"
                    else if (matchesAny(result, truck)) "Truck"

                    else if (matchesAny(result, boatLaunch)) "Boat Launch"
                    else if (matchesAny(result, squirrel)) "Squirrel"
                    else if (matchesAny(result, rabbit)) "Rabbit"
                    else if (matchesAny(result, skunk)) "Skunk"
                    else if (matchesAny(result, porcupine)) "Porcupine"
                    else if (matchesAny(result, badger)) "Badger"
                    else if (matchesAny(result, woodchuck)) "Woodchuck"
                    else if (matchesAny(result, weasel)) "Weasel"
                    else if (matchesAny(result, gopher)) "Gopher"
                    else if (matchesAny(result, beaver)) "Beaver"
                    else if (matchesAny(result, muskrat)) "Muskrat"

                    // Commands that do not save a record
                    else if (matchesAny(result, zoomIn)) {
                        // The zoom commands only set zoomStep to 1 or -1. They save nothing
                        // and show no confirmation.
                        zoomStep = 1f
                        return
                    } else if (matchesAny(result, zoomOut)) {
                        zoomStep = -1f
                        return
                    } else if (matchesAny(result, routeOn)) {
                        // requestLocationPermission may start tracking at once or open a
                        // permission dialog; the confirmation shows only if tracking is already on
                        // when it returns.
                        requestLocationPermission()
                        if(!routeTracking) {
                            return
                        }
                        showActionSnackbar(
                            this,
                            R.string.info_route_tracking_on,
                            Snackbar.LENGTH_SHORT
                        )
                        return
                    } else if (matchesAny(result, routeOff)) {
                        // Turning tracking off also calls clearTrack before the confirmation.
                        // Spoken "route off" therefore does more than stop tracking.
                        stopRouteTracking()
                        clearTrack()
                        showActionSnackbar(
                            this,
                            R.string.info_route_tracking_off,
                            Snackbar.LENGTH_SHORT
                        )
                        return
                    } else if (matchesAny(result, drive)) {
                        setHeadingMode(drivingMode)
                        showActionSnackbar(
                            this,
                            R.string.info_driving_mode_on,
                            Snackbar.LENGTH_SHORT
                        )
                        return
                    } else if (matchesAny(result, compass)) {
                        setHeadingMode(compassMode)
                        showActionSnackbar(
                            this,
                            R.string.info_compass_mode_on,
                            Snackbar.LENGTH_SHORT
                        )
                        return
                    } else if (matchesAny(result, north)) {
                        setHeadingMode(gpsMode)
                        showActionSnackbar(
                            this,
                            R.string.info_north_navigation_mode_on,
                            Snackbar.LENGTH_SHORT
                        )
                        return
                    } else if (matchesAny(result, navOff)) {
                        setHeadingMode(followMode)
                        showActionSnackbar(
                            this,
                            R.string.info_navigation_off,
                            Snackbar.LENGTH_SHORT
                        )
                        return
                    }

                    // Map type
                    else if (matchesAny(result, street)) {
                        setMapType(1)
                        showActionSnackbar(
                            this,
                            R.string.info_street_map,
                            Snackbar.LENGTH_SHORT
                        )
                        return
                    } else if (matchesAny(result, hybrid)) {
                        setMapType(4)
                        showActionSnackbar(
                            this,
                            R.string.info_hybrid_map,
                            Snackbar.LENGTH_SHORT
                        )
                        return
                    } else if (matchesAny(result, satellite)) {
                        setMapType(2)
                        showActionSnackbar(
                            this,
                            R.string.info_satellite_map,
                            Snackbar.LENGTH_SHORT
                        )
                        return
                    } else if (matchesAny(result, terrain)) {
                        setMapType(3)
                        showActionSnackbar(
                            this,
                            R.string.info_terrain_map,
                            Snackbar.LENGTH_SHORT
                        )
                        return
                    }

                    // Sort by
                    else if (matchesAny(result, today)) {
                        // Each sort phrase maps to one setSortLevel value from 0 to 7, with sort
                        // off using 7. The numbers follow the branch order below, not the order in
                        // which the lists are declared above.
                        setSortLevel(0)
                        showActionSnackbar(
                            this,
                            R.string.info_sort_today,
                            Snackbar.LENGTH_SHORT
                        )
                        return
                    } else if (matchesAny(result, weekYear)) {
                        setSortLevel(1)
                        showActionSnackbar(
                            this,
                            R.string.info_sort_week_year,
                            Snackbar.LENGTH_SHORT
                        )
                        return
                    } else if (matchesAny(result, currentMonth)) {
                        setSortLevel(2)
                        showActionSnackbar(
                            this,
                            R.string.info_sort_current_month,
                            Snackbar.LENGTH_SHORT
                        )
                        return
                    } else if (matchesAny(result, year)) {
                        setSortLevel(3)
                        showActionSnackbar(
                            this,
                            R.string.info_sort_current_year,
                            Snackbar.LENGTH_SHORT
                        )
                        return
                    } else if (matchesAny(result, day)) {
                        setSortLevel(4)
                        showActionSnackbar(
                            this,
                            R.string.info_sort_day,
                            Snackbar.LENGTH_SHORT
                        )
                        return
                    } else if (matchesAny(result, week)) {
                        setSortLevel(5)
                        showActionSnackbar(
                            this,
                            R.string.info_sort_week_all,
                            Snackbar.LENGTH_SHORT
                        )
                        return
                    } else if (matchesAny(result, month)) {
                        setSortLevel(6)
                        showActionSnackbar(
                            this,
                            R.string.info_sort_month,
                            Snackbar.LENGTH_SHORT
                        )
                        return
                    } else if (matchesAny(result, sortOff)) {
                        setSortLevel(7)
                        showActionSnackbar(
                            this,
                            R.string.info_sort_off,
                            Snackbar.LENGTH_SHORT
                        )
                        return
                    }

                    // Nothing matched
                    else {
                        // Reached when no list matched. Nothing is saved and a failure message is
                        // shown. Failures show for LENGTH_LONG, while every confirmation above
                        // shows for LENGTH_SHORT.
                        showActionSnackbar(
                            this,
                            R.string.error_voice_failed,
                            Snackbar.LENGTH_LONG
                        )
                        return
                    }

                // Category words such as "Bird", "Small" or "Other" are saved as the species;
                // "Other" has the outpost icon, the rest fall to getSpeciesIcon's else branch, and
                // none gets a label prefix.
                saveAtCurrentLocation(name)
                return
            }

            3 -> {
                // data!! assumes the picker returned an Intent; its data is the picked image's
                // Uri.
                val photoUri = data!!.data
                try {
                    // ImageDecoder on API 28+
                    photo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // photoUri is forced non-null only on this path. The older getBitmap path
                        // receives it as nullable.
                        val source = ImageDecoder.createSource(
                            this.contentResolver,
                            photoUri!!
                        )
                        ImageDecoder.decodeBitmap(source)
                    } else {
                        @Suppress("DEPRECATION")
                        MediaStore.Images.Media.getBitmap(
                            this.contentResolver,
                            photoUri
                        )
                    }

                    // Save image
                    pendingPicturePath = saveImage(
                        photo
                    )
                } catch (e: IOException) {
                    // A load failure shows a message and returns normally. The activity keeps
                    // whatever photo and pendingPicturePath it had before.
                    showActionSnackbar(
                        this,
                        R.string.error_image_load_failed,
                        Snackbar.LENGTH_LONG
                    )

                }

            }

            2 -> {
                val bundle = data!!.extras
                // The camera's "data" extra is a small bitmap; saveImage stores it and sets
                // hasPendingPicture for onSaveClick.
                photo = bundle!!["data"] as Bitmap?
                pendingPicturePath = saveImage(
                    photo
                )
            }
        }
    }

    override fun onCreate(bundle: Bundle?) {
        // The splash screen must be installed before super.onCreate.
        SplashScreen.installSplashScreen(this)
        super.onCreate(bundle)
        // Asks for the latest map renderer and reports the choice to onMapsSdkInitialized.
        MapsInitializer.initialize(applicationContext, MapsInitializer.Renderer.LATEST, this)
        // setupViews starts getMapAsync; initMap and initSettings create the lists that onMapReady
        // and the first save use.
        setupViews()
        initMap()
        initSettings()
        sensorManager = this.getSystemService(SENSOR_SERVICE) as SensorManager
        // An empty VM policy turns off the VM checks, including the one that rejects file Uris
        // handed to other apps, which takeScreenshot shares below API 29.
        StrictMode.setVmPolicy(
            StrictMode.VmPolicy.Builder().build()
        )
        // loadAreas, saveRoute, showRoute and the delete handlers use these helpers with !!.
        areaDatabase = AreaDbHelper(this)
        routeDbHelper = RouteDbHelper(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Builds the same menu that onPrepareOptionsMenu rebuilds before each showing.
        populateMenu(menu)
        return true
    }

    /**
     * Route tracking and its live track are torn down before the activity is destroyed.
     */
    override fun onDestroy() {
        stopRouteTracking()
        clearTrack()
        super.onDestroy()
        // cancel() stops the MainScope coroutines, such as a running weather fetch or a pending
        // track update.
        cancel()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            // Ids 0 to 7 open the link stored in that slot; with no app to open it, the link error
            // is shown.
            0 -> try {
                val linkIntent = Intent(Intent.ACTION_VIEW)
                linkIntent.data = Uri.parse(links[0])
                startActivity(linkIntent)
            } catch (e: ActivityNotFoundException) {
                showActionSnackbar(this, R.string.error_link_error, Snackbar.LENGTH_LONG)
            }

            1 -> try {
                val linkIntent = Intent(Intent.ACTION_VIEW)
                linkIntent.data = Uri.parse(links[1])
                startActivity(linkIntent)
            } catch (e: ActivityNotFoundException) {
                showActionSnackbar(this, R.string.error_link_error, Snackbar.LENGTH_LONG)
            }

            2 -> try {
                val linkIntent = Intent(Intent.ACTION_VIEW)
                linkIntent.data = Uri.parse(links[2])
                startActivity(linkIntent)
            } catch (e: ActivityNotFoundException) {
                showActionSnackbar(this, R.string.error_link_error, Snackbar.LENGTH_LONG)
            }

            3 -> try {
                val linkIntent = Intent(Intent.ACTION_VIEW)
                linkIntent.data = Uri.parse(links[3])
                startActivity(linkIntent)
            } catch (e: ActivityNotFoundException) {
                showActionSnackbar(this, R.string.error_link_error, Snackbar.LENGTH_LONG)
            }

            4 -> try {
                val linkIntent = Intent(Intent.ACTION_VIEW)
                linkIntent.data = Uri.parse(links[4])
                startActivity(linkIntent)
            } catch (e: ActivityNotFoundException) {
                showActionSnackbar(this, R.string.error_link_error, Snackbar.LENGTH_LONG)
            }

            5 -> try {
                val linkIntent = Intent(Intent.ACTION_VIEW)
                linkIntent.data = Uri.parse(links[5])
                startActivity(linkIntent)
            } catch (e: ActivityNotFoundException) {
                showActionSnackbar(this, R.string.error_link_error, Snackbar.LENGTH_LONG)
            }

            6 -> try {
                val linkIntent = Intent(Intent.ACTION_VIEW)
                linkIntent.data = Uri.parse(links[6])
                startActivity(linkIntent)
            } catch (e: ActivityNotFoundException) {
                showActionSnackbar(this, R.string.error_link_error, Snackbar.LENGTH_LONG)
            }

            7 -> try {
                val linkIntent = Intent(Intent.ACTION_VIEW)
                linkIntent.data = Uri.parse(links[7])
                startActivity(linkIntent)
            } catch (e: ActivityNotFoundException) {
                showActionSnackbar(this, R.string.error_link_error, Snackbar.LENGTH_LONG)
            }


            8 -> {
                showAddLinkDialog(this)
                return true
            }

            9 -> {
                clearPendingArea()
                actionMode = deleteMarkerAction
                updateInfoText(navigationMode, mapType, routeTracking, sortIndex)
                showActionSnackbar(
                    this, R.string.instruct_delete_markers_message, Snackbar.LENGTH_INDEFINITE
                )
                return true
            }

            10 -> {
                clearPendingArea()
                actionMode = deleteAreaAction
                updateInfoText(navigationMode, mapType, routeTracking, sortIndex)
                showActionSnackbar(
                    this, R.string.instruct_delete_areas_message, Snackbar.LENGTH_INDEFINITE
                )
                return true
            }

            11 -> {
                clearPendingArea()
                actionMode = deleteRouteAction
                updateInfoText(navigationMode, mapType, routeTracking, sortIndex)
                showActionSnackbar(
                    this, R.string.instruct_delete_routes_message, Snackbar.LENGTH_INDEFINITE
                )
                return true
            }

            12 -> {
                actionMode = defaultMode
                updateInfoText(navigationMode, mapType, routeTracking, sortIndex)
                showActionSnackbar(this, R.string.info_delete_off, Snackbar.LENGTH_SHORT)
                return true
            }

            13 -> {
                // Items 13 and 14 ask for confirmation before deleting everything.
                val markerOpt = AlertDialog.Builder(this)
                markerOpt.setTitle(R.string.confirm)
                markerOpt.setMessage(R.string.question_delete_request)
                markerOpt.setNegativeButton(R.string.no) { dialog, which ->
                    dismissDialog(dialog, which)
                }
                markerOpt.setPositiveButton(R.string.yes) { dialog, which ->
                    deleteAllMarkersAndDismiss(this, dialog, which)
                }
                val alertM = markerOpt.create()
                alertM.show()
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
                    deleteAllAreasAndDismiss(this, dialog, which)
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
                setImperialWeatherUnits()
                return true
            }

            17 -> {
                setMetricWeatherUnits()
                return true
            }

            18 -> {
                setAutoWeatherUnits()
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
                for (markers in areaPolygons) {
                    markers.setVisible(true)
                    showAreas = true
                }
                return true
            }

            22 -> {
                showActionSnackbar(this, R.string.info_hide_areas, Snackbar.LENGTH_SHORT)
                for (markers in areaPolygons) {
                    markers.setVisible(false)
                    showAreas = false
                }
                return true
            }

            // Item 23 is also the placeholder added when every route slot is empty, hence the
            // "Empty" check.
            23 -> {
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
                if (currentRoute != null) {
                    currentRoute!!.remove()
                }
                showActionSnackbar(this, R.string.info_hide_route, Snackbar.LENGTH_SHORT)
                return true
            }

            // The choice reaches storage at the next onPause.
            32 -> showTime = true
            33 -> showTime = false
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
                return false
            }
        }
        return true
    }

    /**
     * Settings are saved each time the activity pauses; onResume reads them back through
     * loadPreferences.
     */
    override fun onPause() {
        super.onPause()
        savePreferences()
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The menu is rebuilt each time it opens, so new links and route names appear without a
        // restart.
        menu.clear()
        populateMenu(menu)
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Answers three request codes: 123 foreground location, 126 background location and 127
     * notifications.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Make sure it's our original GPS request.
        if (requestCode == RC_LOCATION_PERMISSION) {
            if (grantResults.size > 0) {
                // grantResults[0] is coarse and [1] fine, following the request array order;
                // either grant is enough to start location tracking.
                when (grantResults[0]) {
                    PackageManager.PERMISSION_GRANTED-> updateLocationTracking()
                    PackageManager.PERMISSION_DENIED-> if (grantResults.size > 1) {
                        if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                            updateLocationTracking()
                        } else {
                            // With both refused, the location and weather lines are hidden and the
                            // camera is left in follow mode.
                            myLocation.visibility = View.GONE
                            weather.visibility = View.GONE
                            navigationMode = followMode
                            updateInfoText(navigationMode, mapType, routeTracking, sortIndex)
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
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // With background access granted, requestLocationPermission runs again and now
                // reaches the tracking step.
                requestLocationPermission()
                if (routeTracking) {
                    showActionSnackbar(this, R.string.info_route_tracking_on, Snackbar.LENGTH_SHORT)
                }
            } else if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) { if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                showBackgroundPermissionDialog()
            } else {
                showActionSnackbar(this, R.string.error_background_access_disabled,
                        Snackbar.LENGTH_LONG
                )
            } }
        }

        // Request for notifications permission
        if (requestCode == 127) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showActionSnackbar(
                    this, R.string.info_notifications_enabled, Snackbar.LENGTH_LONG
                )
            } else showActionSnackbar(
                this, R.string.error_notification_access_disabled, Snackbar.LENGTH_LONG
            )
            // Tracking starts whatever the notification answer was.
            startRouteTracking()
        }
    }

    override fun onResume() {
        super.onResume()
        // Settings are loaded first because routeTracking, read next, comes from them.
        loadPreferences()
        if (routeTracking) {
            requestLocationPermission()
        } else {
            stopRouteTracking()
            clearTrack()
        }

        updateLocationTracking()

        // Listen for location broadcasts from the monitoring service.
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(
            locationReceiver, IntentFilter(LocationMonitoringService.locationAction())
        )

        // Register for accelerometer and magnetometer sensors.
        sensorManager!!.registerListener(
            this, sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
            SensorManager.SENSOR_DELAY_GAME
        )
        // Both sensor listeners stay registered until onStop, not onPause.
        sensorManager!!.registerListener(
            this, sensorManager!!.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
            SensorManager.SENSOR_DELAY_GAME
        )
        weatherFixCount = 100

        loadAds()
    }

    /**
     * Every event is stored. The location is only refreshed in compass mode while the camera is not
     * moving, so a pan or zoom is not disturbed by sensor updates.
     */
    override fun onSensorChanged(event: SensorEvent) {
        lastSensorEvent = event
        if (navigationMode == compassMode) {
            if (!cameraMoving) {
                updateLocation()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The distance target is cleared each time the activity becomes visible, so "Dist:" stays
        // hidden until a new save or marker tap.
        waypointLocation.latitude = 0.0
        waypointLocation.longitude = 0.0
    }

    override fun onStop() {
        super.onStop()
        // Receiver and sensors are released here, pairing with the registrations in onResume.
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(locationReceiver)
        sensorManager!!.unregisterListener(this)
    }

    /**
     * Returning true consumes the click, so the map does not center on the marker or open its info
     * window by itself; the info window is opened explicitly below.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        // Remove markers.
        if (actionMode == deleteMarkerAction) {
            // In delete-marker mode the tap deletes the record and marker, and nothing else
            // happens.
            deleteWaypoint(marker)
        } else {
            marker.showInfoWindow()
            // The message carries a directions link to the marker's position and its title.
            val mapLink =
                "http://maps.google.com/maps?daddr=" + marker.position.latitude + "," + marker.position.longitude
            val markerLink = "The location of the marker " + marker.title + " is: " + mapLink +
                    "  Sent via Wild Game Tracker Play Store: https://short.example/WGTAndroid or App Store: https://short.example/WGTiOS"
            if (actionMode == sendTextAction) {
                sendBySms(markerLink)
            } else if (actionMode == sendEmailAction) {
                sendByEmail(markerLink)
            } else if (actionMode == navigateAction) {
                navigateTo(marker)
            } else {
                showContactMarker(marker)
                showPictureMarker(marker)
            }
            // Every tap outside delete mode makes the marker the distance target for "Dist:".
            waypointLocation.latitude = marker.position.latitude
            waypointLocation.longitude = marker.position.longitude
        }
        updateInfoText(navigationMode, mapType, routeTracking, sortIndex)
        return true
    }

    /**
     * Clears the moving flag so sensor events drive location updates again, then applies a pending
     * zoom step.
     */
    override fun onCameraIdle() {
        cameraMoving = false
        applyZoomStep()
    }

    // Gives the map state its start values, before the map and the saved items arrive.
    private fun initMap() {
        // Creates the marker, area, track and heading containers; it runs from onCreate before the
        // map or any fix can use them.
        overlays = ArrayList()
        areaOverlays = ArrayList()
        areaPolygons = ArrayList()
        routePoints = ArrayList()
        currentAreaPoints = ArrayList()
        headingHistory = FloatArray(5)
        endingLocation = Location("gps")
    }

    // Loads the contact and picture lists, so they exist before a save or a marker tap.
    private fun initSettings() {
        loadContacts()
        loadPictures()
    }

    // Stores the record just put on the map at currentLatLng in AnimalsDB.
    private fun saveWaypoint() {
        val db = AnimalsDbAdapter(this)
        db.open()
        // Writes the shared fields selectedSpecies, dateText, currentLatLng and notesText, so
        // callers set all four first. Coordinates are stored as Double.toString text, which
        // loadAnimals parses back to the same values.
        db.insertAnimal(selectedSpecies, dateText, currentLatLng!!.latitude.toString(), currentLatLng!!.longitude.toString(), notesText)
        db.close()
    }

    // Deletes the AnimalsDB row at the marker's position and takes the marker off the map.
    private fun deleteWaypoint(marker: Marker) {
        val db = AnimalsDbAdapter(this)
        db.open()
        val c = db.fetchAll()
        if (c.moveToFirst()) {
            do {
                // Matches by exact double equality between the stored text and the marker's
                // position, which holds because the text came from those same doubles. Only the
                // first matching row is deleted, and the marker is removed whether or not a row
                // matched.
                if (c.getString(3).toDouble() == marker.position.latitude && c.getString(4).toDouble() == marker.position.longitude) {
                    db.deleteById(c.getLong(0))
                    break
                }
            } while (c.moveToNext())
        }
        c.close()
        db.close()
        marker.remove()
        overlays.remove(marker)
    }

    // Metres from the first location to the second.
    private fun distanceBetween(location: Location, location1: Location): Float {
        return location.distanceTo(location1)
    }

    // The picked entry of the shown species list becomes the selected species.
    private fun onSpeciesPicked(tracker: WildGameTracker, picker: NumberPicker, oldVal: Int, newVal: Int) {
        // displayedValues[newVal] is the name shown, since the picker's range starts at 0.
        tracker.selectedSpecies = picker.displayedValues[newVal]
    }

    // Offers the saved screenshot to other apps.
    private fun onScreenshotSaved(tracker: WildGameTracker, uri: Uri) {
        // The read grant lets the chosen app open the image Uri.
        try {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "image/jpeg"
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            tracker.startActivity(Intent.createChooser(intent, "Share Screenshot"))
        } catch (e: ActivityNotFoundException) {
            tracker.showActionSnackbar(tracker, R.string.error_no_app_to_handle, Snackbar.LENGTH_LONG)
        }
    }

    // Opens the Merchandise/Support page, as menu item 107 does.
    private fun onAdPerm5Click(tracker: WildGameTracker, v: View) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://www.vendor.example/WGT.html")
            tracker.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            tracker.showActionSnackbar(tracker, R.string.error_no_app_to_handle, Snackbar.LENGTH_LONG)
        }
    }

    // Shows the next house-ad button; each resume moves one slot on.
    private fun loadAds() {
        // Example: sessionCount 2 shows adPerm3 and stores 3 for the next resume.
        setSessionCount(updateAdVisibility(sessionCount))
    }

    /**
     * Fetches the current weather at the point off the main thread and shows it in the weather
     * view. unitSystem 1 asks for metric, 2 for imperial, 0 for the locale's (imperial in the US).
     */
    private fun updateWeather(lat: Double, lon: Double) {
        // Example: unitSystem 0 on a device whose locale country is US gives imperial; any other
        // country gives metric.
        val imperial = unitSystem == 2 || unitSystem == 0 && Locale.getDefault().country == "US"
        val units = if (imperial) "imperial" else "metric"
        // The base address comes from the "weatherUrl" preference, falling back to the weather_url
        // resource; the key comes from weather_app_id.
        val address = getSharedPreferences("MyPrefsFile", MODE_PRIVATE).getString("weatherUrl", getString(R.string.weather_url)) +
                "?lat=" + lat + "&lon=" + lon + "&units=" + units + "&appid=" + getString(R.string.weather_app_id)
        // The network read runs on the IO dispatcher, and the text is applied back on the main
        // thread.
        launch {
            val text = withContext(Dispatchers.IO) {
                try {
                    val json = JsonParser.parseString(URL(address).readText()).asJsonObject
                    // The temperature is rounded to a whole degree, e.g. 12.6 becomes 13, and
                    // joined with the first weather description.
                    val temp = json.getAsJsonObject("main").get("temp").asDouble.roundToInt()
                    val description = json.getAsJsonArray("weather")[0].asJsonObject.get("description").asString
                    "Weather: $temp°" + (if (imperial) "F" else "C") + ", " + description
                } catch (e: Exception) {
                    Log.e("Weather", e.toString())
                    null
                }
            }
            // On any failure the old weather text stays.
            if (text != null) {
                weather.text = text
            }
        }
    }
}

/**
 * Adds a fix to the live track while route tracking is on, and draws the track: the polyline is
 * created on the first point of a track and then given the growing point list.
 */
fun appendLocation(tracker: WildGameTracker, lat: Double, lon: Double) {
    val points = tracker.getRoutePoints()
    // Fixes are dropped while tracking is off.
    if (!tracker.isRouteTracking() || points == null) {
        return
    }
    points.add(LatLng(lat, lon))
    val track = tracker.getCurrentTrack()
    // After clearTrack the old line is off the map but still referenced, and routePoints restarts
    // at one point, so this test starts a fresh line for the new track.
    if (track == null || points.size == 1) {
        val line = tracker.map!!.addPolyline(PolylineOptions().color(Color.RED).width(15f).geodesic(true).addAll(points))
        line.setClickable(true)
        tracker.setCurrentTrack(line)
    } else {
        // setPoints hands the existing line the whole list, new point included.
        track.setPoints(points)
    }
}
