package garnera.WildGameTracker

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.hardware.SensorEventListener
import android.location.Location
import android.net.Uri
import android.view.Menu
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.NumberPicker
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import b3.c_2
import b3.e_2
import b3.f_2
import com.google.android.gms.maps.model.LatLng
import d3.i_2
import d3.j_2
import d3.k_2
import app.database.AreaDbHelper
import k5.b0_2
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class WildGameTracker : AppCompatActivity(), f_2, e_2, c_2.e_2,
    SensorEventListener, c_2.a_2, c_2.b_2,
    b0_2 {
    /**
     * Chooses the path taken once background location is already granted: true starts background
     * tracking, false starts route tracking.
     */
    private var askOnce = false
    private var selectedIndex = 0
    private var animalType = "Big Game"
    private var selectedSpecies = "Whitetail"
    private val areaMode: Int
    private var actionMode = 0
    private var defaultMode = 0
    private var areaAdded = false
    private var areaVisible = false
    private var currentPolyline = 0
    private var linkCount = 0
    private var googleMap: c_2? = null
    private var areaDatabase: AreaDbHelper? = null
    private var areaPolygon: k_2? = null
    private var savedRoutePolyline: k_2? = null
    private var markerLabels: List<String>? = null
    private var markerNotes: List<String>? = null
    private var contactLatLon: List<String>? = null
    private var animalNames: List<String>? = null
    private var optionList: List<String>? = null
    private var emailAddresses: List<String>? = null
    private var emailText: String? = null
    private var emailAddress: String? = null
    private var currentRouteName: String? = null
    private var overlays: ArrayList<d3.f_2?>
    private var routePoints: ArrayList<LatLng>
    private var routeNames: Array<String>
    private var areaPolygons: ArrayList<i_2>
    private var currentAreaPoints: ArrayList<LatLng>

    private var animalTypes = arrayOf(
        "Big Game",
        "Fish",
        "Bird",
        "Predator",
        "Small Game",
        "Outpost/Other",
        "Area"
    )

    private var bigGameSpecies = arrayOf(
        "Whitetail",
        "Mule Deer",
        "Blacktail",
        "Moose",
        "Elk",
        "Caribou",
        "Pronghorn",
        "Bighorn",
        "Dall Sheep",
        "Mountain Goat",
        "Muskox",
        "Bison",
        "Wild Boar",
        "Other Big Game"
    )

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

    private var areaTypes = arrayOf(
        "Land Area"
    )

    /**
     * Eight link slots. The literal "Empty" marks an unused slot, and the menu code checks for
     * that text.
     */
    private var emptyItems = arrayOf(
        "Empty",
        "Empty",
        "Empty",
        "Empty",
        "Empty",
        "Empty",
        "Empty",
        "Empty"
    )

    /**
     * Starts as a placeholder Location rather than null, so it can be read before any fix arrives.
     */
    private var lastLocation: Location? = Location("gps")
    private lateinit var markerButton: ImageButton
    private lateinit var clearButton2: ImageButton
    private lateinit var animalSpeciesPicker: NumberPicker
    private lateinit var contact: EditText
    private lateinit var phone: EditText
    private lateinit var emailEnter: EditText

    // Hides the soft keyboard when one of the text fields loses focus.
    private inner class KeyboardHidingFocusListener : View.OnFocusChangeListener {
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            if (v.id == R.id.Notes && !hasFocus
                || v.id == R.id.DateEdit && !hasFocus
                || v.id == R.id.Contact && !hasFocus
                || v.id == R.id.Phone && !hasFocus
                || v.id == R.id.EmailEnter && !hasFocus
            ) {
                val systemService = getSystemService("input_method")
                (systemService as InputMethodManager).hideSoftInputFromWindow(v.windowToken, 0)
            }
        }
    }

    /**
     * Switches the species picker to the list for the category at newVal, which indexes
     * animalTypes in order (6 is "Area"), and resets the choice to that list's first entry.
     */
    private fun updateSpeciesPicker(tracker: WildGameTracker, picker: NumberPicker, oldVal: Int, newVal: Int) {
        tracker.animalType = tracker.animalTypes[newVal]
        // Reset to 0 first so the current value always fits the new, possibly shorter, list.
        tracker.animalSpeciesPicker.value = 0
        tracker.actionMode = tracker.defaultMode
        // Contact, phone and email fields are hidden for every category; only the Area branch
        // shows them again.
        tracker.contact.visibility = View.GONE
        tracker.phone.visibility = View.GONE
        tracker.emailEnter.visibility = View.GONE
        when (newVal) {
            0 -> {
                tracker.selectedSpecies = tracker.bigGameSpecies[0]
                // displayedValues is cleared before the range changes, so the old labels are never
                // checked against the new bounds; with 14 big game names, maxValue becomes 13.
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
                // Area is the only category that puts taps into areaMode; every other category
                // falls back to defaultMode.
                tracker.actionMode = tracker.areaMode
                tracker.contact.visibility = View.VISIBLE
                tracker.phone.visibility = View.VISIBLE
                tracker.emailEnter.visibility = View.VISIBLE
            }

            else -> {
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
        for (overlay in overlays) {
            // Every entry must be non-null here; a null would throw before the list is cleared.
            overlay!!.c()
        }
        overlays.clear()
    }

    /**
     * Checks for foreground location permission before proceeding to background location setup.
     * Without foreground permission it shows the permission dialog, or an error when no rationale may be shown.
     * If background permission is granted, it proceeds to start tracking; otherwise it requests background location.
     */
    private fun requestLocationPermission() {
        // checkSelfPermission returns 0 for granted. This branch runs only when fine and coarse
        // are both denied.
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != 0
            && ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != 0
        ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.ACCESS_FINE_LOCATION")) {
                showLocationPermissionDialog()
            } else {
                showActionSnackbar(this, R.string.error_background_access_disabled, 0)
            }
        } else if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_BACKGROUND_LOCATION") == 0) {
            if (askOnce) {
                startBackgroundTracking()
            } else {
                startRouteTracking()
            }
        } else {
            requestBackgroundLocation()
        }
    }

    private fun dialPhone(tracker: WildGameTracker, view: View) {
        tracker.hideMarkerInfo()
        try {
            val intent = Intent("android.intent.action.DIAL")
            // The number dialed is the text held in emailText. ACTION_DIAL only opens the dialer
            // with it and places no call.
            intent.data = Uri.parse("tel:" + tracker.emailText)
            tracker.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            tracker.showActionSnackbar(tracker, R.string.error_no_app_to_handle, 0)
        }
    }

    private fun clearAreas() {
        // Drops the collected route points before acting on areaPolygon, which may be null.
        routePoints.clear()
        val polygon = areaPolygon
        polygon?.a()
    }

    /**
     * Landscape or square images are turned 90 degrees, and portrait ones are copied unrotated. A
     * 400x300 bitmap comes back 300x400. The final true enables filtering while rotating.
     */
    private fun rotateBitmap(bitmap: Bitmap): Bitmap {
        val matrix = Matrix()
        val width = bitmap.width
        matrix.postRotate(if (width >= bitmap.height) 90.0f else 0.0f)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    private fun sendSms(tracker: WildGameTracker, view: View) {
        tracker.hideMarkerInfo()
        try {
            // Opens a messaging app addressed to the number in emailText.
            val intent = Intent("android.intent.action.VIEW", Uri.fromParts("sms", tracker.emailText, null))
            tracker.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            tracker.showActionSnackbar(tracker, R.string.error_no_app_to_handle, 0)
        }
    }

    /**
     * Copies in 1024-byte chunks until read reports no more bytes (-1 at end of stream), then
     * closes both streams. Callers must not use either stream afterwards.
     */
    @Throws(IOException::class)
    private fun copyStream(input: InputStream, output: OutputStream) {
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
     * Stores the points being drawn as one area, then always leaves area mode, even when there are
     * no points.
     */
    private fun finishArea() {
        if (!currentAreaPoints.isEmpty()) {
            // The map object for the area is anchored at the last point added.
            val latLng = LatLng(
                currentAreaPoints[currentAreaPoints.size - 1].latitude,
                currentAreaPoints[currentAreaPoints.size - 1].longitude
            )
            val options = j_2().y(5.0f).x(-1862336512).m(536936192).c(latLng)
            areaPolygons.add(googleMap!!.b(options))
            areaPolygons[areaPolygons.size - 1].b(true)
            areaPolygons[areaPolygons.size - 1].c(currentAreaPoints)
            // Each point row is saved with the area's position in areaPolygons as its id, so all
            // rows of one area share that id and the "hArea" tag.
            val index = areaPolygons.size - 1
            for (point in currentAreaPoints) {
                val pointLat = point.latitude
                val pointLng = point.longitude
                val db = areaDatabase
                val message = "Area Inserted=" + db!!.insertAreaPoint(index.toString(), pointLat.toString(), pointLng.toString(), "hArea")
                System.out.print(message)
            }
        }
        // Pending points are cleared only after they have been copied to the polygon and the
        // database.
        clearPendingArea()
        actionMode = defaultMode
    }

    private fun sendEmail(tracker: WildGameTracker, view: View) {
        tracker.hideMarkerInfo()
        try {
            val intent = Intent("android.intent.action.SEND")
            // EXTRA_EMAIL must be a String array, even when there is only one address.
            intent.type = "text/html"
            intent.putExtra("android.intent.extra.EMAIL", arrayOf(tracker.emailAddress))
            // Going through a chooser lets the user pick the mail app, and the catch still covers
            // devices with no app that can send.
            tracker.startActivity(Intent.createChooser(intent, "Send Email"))
        } catch (e: ActivityNotFoundException) {
            tracker.showActionSnackbar(tracker, R.string.error_no_app_to_handle, 0)
        }
    }

    /**
     * Adds the option submenus and their items,
     * including the saved info links and saved routes.
     */
    private fun populateMenu(menu: Menu) {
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
        // of emptyItems. With linkCount 3 and 8 slots, the order is 2, 1, 0, 7, 6, 5, 4, 3. Slots
        // still holding "Empty" are skipped.
        for (i in linkCount - 1 downTo 0) {
            if (emptyItems[i] != "Empty") {
                // A link's item id is its slot index, 0 to 7, so ids 8 and up stay free for the
                // fixed items below.
                linksMenu.add(1, i, 0, emptyItems[i])
            }
        }
        var index = emptyItems.size - 1
        val low = linkCount
        if (low <= index) {
            while (true) {
                if (emptyItems[index] != "Empty") {
                    linksMenu.add(1, index, 0, emptyItems[index])
                }
                if (index == low) {
                    break
                }
                index--
            }
        }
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
        // Routes use the same wrap-around order as links, starting at currentPolyline - 1. Their
        // item ids are slot + 23, giving 23 to 30, which sit below "Hide Route" at 31.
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
        // This reads routeNames[0] to [7] directly, so routeNames needs at least 8 entries. When
        // every slot is "Empty", one "Empty" item with id 23 is shown so the submenu is never
        // blank.
        if (routeNames[0] == "Empty" && routeNames[1] == "Empty" && routeNames[2] == "Empty" && routeNames[3] == "Empty" && routeNames[4] == "Empty" && routeNames[5] == "Empty" && routeNames[6] == "Empty" && routeNames[7] == "Empty") {
            routeMenu.add(6, 23, 0, routeNames[0])
        }
        routeMenu.add(6, 31, 0, "Hide Route")
    }

    /**
     * Each list is stored as a string under its own key: animalNames under "contactKey" and
     * optionList under "phoneKey". Whatever reads these back must use the same keys. apply()
     * writes in the background and does not report failure.
     */
    private fun saveContacts() {
        val sharedPreferences = getSharedPreferences("shared preferences", 0)
        val edit = sharedPreferences.edit()
        val helper = h4.e_2()
        edit.putString("contactLatLonKey", helper.q(contactLatLon))
        edit.putString("contactKey", helper.q(animalNames))
        edit.putString("phoneKey", helper.q(optionList))
        edit.putString("emailKey", helper.q(emailAddresses))
        edit.apply()
    }
}
