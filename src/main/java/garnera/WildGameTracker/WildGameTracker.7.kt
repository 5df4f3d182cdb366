package garnera.WildGameTracker

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.SensorEventListener
import android.location.Location
import android.provider.MediaStore
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import app.database.AnimalsDbAdapter

import com.google.android.gms.maps.model.LatLng
import com.google.android.material.snackbar.Snackbar

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Activity that puts species, contact and picture markers on the map. Contact and picture data are
 * kept in parallel lists keyed by coordinate strings.
 */
class WildGameTracker : AppCompatActivity(), b3.f_2, b3.e_2,

    b3.c_2.e_2,
    SensorEventListener, b3.c_2.a_2,
    b3.c_2.b_2, k5.b0_2 {

    private var waypointLocation = Location("gps")

    private var longitudeText: String? = null
    private var overlays = ArrayList<d3.f_2>()



    private var pendingPicturePath: String = ""
    private var markerLabels: MutableList<String>? = null

    private val currentLocation: Location

    private val areaMode: Int
    private val compassMode: Int
    private val gpsMode: Int
    private lateinit var addImage: Button
    private var optionList: MutableList<String>? = null
    private lateinit var cancB: Button
    private lateinit var animalPic: ImageView
    private var currentBitmap: Bitmap? = null
    private var emailText: String = ""
    private var emailAddress: String = ""
    private var currentLatLng: LatLng? = null
    private var dateText: String? = null
    private var animalNames: MutableList<String>? = null
    private var contactLatLon: MutableList<String>? = null
    private var pictureFilePaths: MutableList<String>? = null
    private var emailAddresses: MutableList<String>? = null

    private lateinit var animalTypePicker: NumberPicker
    private lateinit var animalSpeciesPicker: NumberPicker
    private lateinit var pickerInfo: TextView
    private var selectedSpecies: String = "Whitetail"
    private var routeNames: Array<String?> = arrayOfNulls(8)
    private var contactText: String? = null
    private var emptyItems: Array<String?> = arrayOf("Empty", "Empty", "Empty", "Empty", "Empty", "Empty", "Empty", "Empty")


    private lateinit var dismiss: Button
    private lateinit var submit: Button



    private lateinit var contactName: TextView
    private lateinit var phone: EditText
    private lateinit var notes: EditText

    private lateinit var clearButton2: ImageButton
    private lateinit var adPermView1: ImageButton
    private lateinit var adPermView4: ImageButton
    private lateinit var adPermView5: ImageButton
    private lateinit var adViewSlot2: ImageButton
    private lateinit var actionButton: ImageButton
    private lateinit var contact: EditText
    private lateinit var emailEnter: EditText
    private lateinit var dateEdit: EditText
    private lateinit var markerInfo: TextView
    private var includeCoordinates: Boolean = false

    private var routeTracking: Boolean = false
    private var showAreas: Boolean = false
    private var areaVisible: Boolean = false
    private var dateSet: Boolean = false
    private var askOnce: Boolean = true

    private var linkCount = 0
    private var actionMode = 0
    private var mapType: Int = 4
    private lateinit var weatherView: TextView
    private lateinit var sMS: Button
    private lateinit var email: Button
    private lateinit var phoneCall: Button
    private var altitude = 0.0
    private var animalIndex: Int = 0
    private var zoomLevel: Float = 15f
    private var unitSystem: Int = 0
    private var distanceUnits: Int = 2
    private var locationUpdateInterval: Int = 0
    private var currentPolyline = 0
    private var totalDistance = 0.0


    private var latitudeText: String? = null

    private inner class KeyboardHideFocusListener : View.OnFocusChangeListener {
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            // Hides the soft keyboard when any of the five entry fields loses focus.
            if ((v.id == R.id.Notes && !hasFocus)
                || (v.id == R.id.DateEdit && !hasFocus)
                || (v.id == R.id.Contact && !hasFocus)
                || (v.id == R.id.Phone && !hasFocus)
                || (v.id == R.id.EmailEnter && !hasFocus)) {
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, 0)
            }
        }
    }

    /**
     * Request code 3 marks a gallery pick and 2 a camera capture; results must be told apart by
     * these codes. If no app can handle the intent, a snackbar is shown instead of a crash. Labels
     * other than the three listed do nothing.
     */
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
     * Saves a marker and waypoint, hides the entry form, and in area mode or with a pending
     * picture also stores the linked contact or picture entry.
     */
    private fun onSaveClick(activity: WildGameTracker, v: View) {
        val date = activity.dateEdit.text.toString()
        activity.dateText = date
        // Nothing is saved unless the date field matches MM/dd/yy.
        if (isValidDate(date, "MM/dd/yy")) {
            val rawNotes = activity.notes.text.toString()
            activity.contactText = rawNotes
            // The notes go through appendTimestamp, controlled by includeCoordinates (the
            // "showTime" preference). contactText ends up holding the result, not the raw notes.
            val info = activity.appendTimestamp(activity.includeCoordinates, rawNotes)
            activity.contactText = info
            activity.addMarker(activity.selectedSpecies, info,
                activity.dateText, activity.currentLatLng)
            val loc = activity.currentLatLng
            // currentLatLng must be set before saving; the !! throws if no position is known yet.
            // Only latitude and longitude are overwritten, so the reused Location keeps its "gps"
            // provider.
            activity.waypointLocation.latitude = loc!!.latitude
            activity.waypointLocation.longitude = loc.longitude
            activity.saveWaypoint()
            // 4 is View.INVISIBLE and keeps layout space. The contact fields below use 8,
            // View.GONE, which frees it.
            activity.animalTypePicker.setVisibility(4)
            activity.animalSpeciesPicker.setVisibility(4)
            activity.cancB.setVisibility(4)
            activity.addImage.setVisibility(4)
            activity.submit.setVisibility(4)
            activity.notes.setVisibility(4)
            activity.dateEdit.setVisibility(4)
            activity.contact.setVisibility(8)
            activity.phone.setVisibility(8)
            activity.emailEnter.setVisibility(8)
            activity.pickerInfo.setVisibility(4)
            activity.notes.setText("")
            activity.dateEdit.setText("")
            // In area mode, the four lists get one entry each in the same call, so index i means
            // the same contact in all of them. showContactMarker depends on this alignment. The
            // Contact field goes into animalNames and the Phone field into optionList.
            if (activity.actionMode == activity.areaMode) {
                activity.contactLatLon!!.add(activity.currentLatLng.toString())
                activity.animalNames!!.add(activity.contact.getText().toString())
                activity.optionList!!.add(activity.phone.getText().toString())
                activity.emailAddresses!!.add(activity.emailEnter.getText().toString())
                activity.saveContacts()
                activity.contact.setText("")
                activity.phone.setText("")
                activity.emailEnter.setText("")
                activity.showActionSnackbar(activity, R.string.instruct_draw_area, Snackbar.LENGTH_INDEFINITE)
            }
            if (activity.areaVisible) {
                // markerLabels and pictureFilePaths are parallel lists keyed by the coordinate
                // string. showPictureMarker finds the picture path by matching that string.
                activity.markerLabels!!.add(activity.currentLatLng.toString())
                activity.pictureFilePaths!!.add(activity.pendingPicturePath)
                activity.savePictureData()
                activity.areaVisible = false
            }
        } else {
            activity.showActionSnackbar(activity, R.string.error_invalid_date_message, Snackbar.LENGTH_LONG)
            // The field is reset to today's date in the same pattern. Locale.US keeps the digits
            // ASCII whatever the device locale.
            val simpleDateFormat = SimpleDateFormat("MM/dd/yy", Locale.US)
            activity.dateEdit.setText(simpleDateFormat.format(Date()))
        }
    }

    private fun showContactMarker(overlay: d3.f_2) {
        for (i in contactLatLon!!.indices) {
            // Markers are matched by the string form of their coordinates. Every matching index is
            // applied in turn, so later duplicates overwrite earlier ones. If a list is shorter
            // than contactLatLon, the catch gives "" and that group of controls stays hidden.
            if (contactLatLon!![i] == overlay.a().toString()) {
                emailText = try { optionList!![i] } catch (e: Exception) { "" }
                emailAddress = try { emailAddresses!![i] } catch (e: Exception) { "" }
                try {
                    contactName.text = animalNames!![i]
                } catch (e: Exception) {
                    contactName.text = ""
                }
                // Each non-empty field reveals only its own controls. markerInfo and dismiss
                // appear if at least one field is non-empty.
                if (contactName.text.toString() != "") {
                    markerInfo.text = overlay.b()
                    markerInfo.visibility = View.VISIBLE
                    contactName.visibility = View.VISIBLE
                    dismiss.visibility = View.VISIBLE
                }
                if (emailText != "") {
                    markerInfo.text = overlay.b()
                    markerInfo.visibility = View.VISIBLE
                    phoneCall.visibility = View.VISIBLE
                    sMS.visibility = View.VISIBLE
                    dismiss.visibility = View.VISIBLE
                }
                if (emailAddress != "") {
                    markerInfo.text = overlay.b()
                    markerInfo.visibility = View.VISIBLE
                    email.visibility = View.VISIBLE
                    dismiss.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun onStreetMapClick(activity: WildGameTracker, v: View) {
        // Map type codes used here: 1 street, 2 satellite, 3 terrain, 4 hybrid. The stored default
        // of 4 therefore opens in hybrid.
        activity.setMapType(1)
        activity.showActionSnackbar(activity, R.string.info_street_map, Snackbar.LENGTH_SHORT)
    }

    private fun loadAnimals() {
        val databaseManager: AnimalsDbAdapter
        val DB_PATH = "/data/data/$packageName/databases/"
        // Copy the bundled database out of the assets on first run
        try {
            val path = DB_PATH + "AnimalsDB"
            // The asset "mydb" is copied only when AnimalsDB does not exist yet, so an existing
            // file is never replaced. Copy errors are only printed, and the adapter is still
            // opened below.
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
        databaseManager = AnimalsDbAdapter(this@WildGameTracker)
        databaseManager.open()
        val cursor = databaseManager.fetchAll()
        // Columns read by position: 1 species, 2 date, 3 latitude, 4 longitude, 5 notes. A null or
        // non-numeric coordinate throws and stops loading.
        if (cursor.moveToFirst()) {
            do {
                latitudeText = cursor.getString(3)
                longitudeText = cursor.getString(4)
                selectedSpecies = cursor.getString(1)
                contactText = cursor.getString(5)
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
                // The shared fields are reused as loop variables, so after loading they hold the
                // last row's values.
                addMarker(selectedSpecies, contactText, dateText, coordinates)
            } while (cursor.moveToNext())
        }
        databaseManager.close()
    }

    private fun onTerrainMapClick(activity: WildGameTracker, v: View) {
        activity.setMapType(3)
        activity.showActionSnackbar(activity, R.string.info_terrain_map, Snackbar.LENGTH_SHORT)
    }

    /**
     * Shows the stored picture for every picture entry whose coordinate string matches the
     * overlay.
     */
    private fun showPictureMarker(overlay: d3.f_2) {
        for (i in markerLabels!!.indices) {
            if (markerLabels!![i] == overlay.a().toString()) {
                try {
                    currentBitmap = BitmapFactory.decodeFile(pictureFilePaths!![i])
                    // decodeFile returns null for a missing or undecodable file. The !! then
                    // throws, and the catch turns that into the load-failed snackbar.
                    if (currentBitmap!!.getByteCount() > 0) {
                        animalPic.setImageBitmap(currentBitmap)
                        animalPic.setVisibility(View.VISIBLE)
                        dismiss.setVisibility(View.VISIBLE)
                        markerInfo.text = overlay.b()
                        markerInfo.visibility = View.VISIBLE
                    }
                } catch (e: Exception) {
                    showActionSnackbar(this, R.string.error_image_load_failed, Snackbar.LENGTH_LONG)
                }
            }
        }
    }

    private fun onSatelliteMapClick(activity: WildGameTracker, v: View) {
        activity.setMapType(2)
        activity.showActionSnackbar(activity, R.string.info_satellite_map, Snackbar.LENGTH_SHORT)
    }

    private fun loadPreferences() {
        // Mode 0 is MODE_PRIVATE. Several keys differ from the field names ("weatherUnits",
        // "sortSelected", "firstLaunch", "showTime", "view"), so any save code must use these
        // exact keys. Defaults match the fields' initial values, e.g. zoom 15 and map type 4.
        val settings = getSharedPreferences("MyPrefsFile", 0)
        zoomLevel = settings.getFloat("zoomLevel", 15f)
        routeTracking = settings.getBoolean("routeTracking", routeTracking)
        unitSystem = settings.getInt("weatherUnits", 0)
        distanceUnits = settings.getInt("distanceUnits", 2)
        showAreas = settings.getBoolean("showAreas", true)
        animalIndex = settings.getInt("sortSelected", 0)
        dateSet = settings.getBoolean("firstLaunch", true)
        includeCoordinates = settings.getBoolean("showTime", false)
        askOnce = settings.getBoolean("askOnce", true)
        mapType = settings.getInt("view", 4)
        // Keys run links0..links7 to fill all eight slots, with "Empty" used when a key is absent.
        emptyItems[0] = settings.getString("links0", "Empty")
        emptyItems[1] = settings.getString("links1", "Empty")
        emptyItems[2] = settings.getString("links2", "Empty")
        emptyItems[3] = settings.getString("links3", "Empty")
        emptyItems[4] = settings.getString("links4", "Empty")
        emptyItems[5] = settings.getString("links5", "Empty")
        emptyItems[6] = settings.getString("links6", "Empty")
        emptyItems[7] = settings.getString("links7", "Empty")
        linkCount = settings.getInt("linkNumber", 0)
        // Same scheme as links: routeList0..routeList7, defaulting to "Empty".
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

    private fun onHybridMapClick(activity: WildGameTracker, v: View) {
        activity.setMapType(4)
        activity.showActionSnackbar(activity, R.string.info_hybrid_map, Snackbar.LENGTH_SHORT)
    }

    private fun onCompassModeClick(activity: WildGameTracker, v: View) {
        activity.setHeadingMode(activity.compassMode)
        activity.showActionSnackbar(activity, R.string.info_compass_mode_on, Snackbar.LENGTH_SHORT)
    }

    private fun onNorthNavigationClick(activity: WildGameTracker, v: View) {
        activity.setHeadingMode(activity.gpsMode)
        activity.showActionSnackbar(activity, R.string.info_north_navigation_mode_on, Snackbar.LENGTH_SHORT)
    }
}
