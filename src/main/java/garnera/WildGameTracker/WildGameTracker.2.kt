package garnera.WildGameTracker

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.hardware.SensorEventListener
import android.location.Location
import android.net.Uri
import android.os.Environment
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.URLUtil
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import app.database.AnimalsDbAdapter
import app.database.AreaDbHelper
import app.database.RouteDbHelper

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.snackbar.Snackbar

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

import kotlin.math.roundToInt

class WildGameTracker : AppCompatActivity(), b3.f_2, b3.e_2, b3.c_2.e_2, SensorEventListener,
    b3.c_2.a_2, b3.c_2.b_2, k5.b0_2 {

    private var areaVisible = false
    private lateinit var routeNames: Array<String>
    private var currentPolyline = 0
    private var includeCoordinates = false
    private var linkCount = 0
    private var bearingValue = 0f
    private var zoomLevel = 0f
    private var routeTracking = false
    private var storedValue = 0.0
    private var currentBitmap: Bitmap? = null
    private lateinit var markerInfo: TextView
    private lateinit var animalPic: ImageView
    private var animalNames: List<String>? = null
    private var nameList: List<String>? = null
    private var photo: Bitmap? = null
    private lateinit var phoneCall: Button
    private lateinit var dismiss: Button
    private lateinit var sMS: Button
    private lateinit var email: Button
    private var navigationMode = 0
    private var dateSet = false
    private var mapType = 0
    private lateinit var areaPolygons: ArrayList<d3.i_2>
    private var emptyItems = arrayOf("Empty", "Empty", "Empty", "Empty", "Empty", "Empty", "Empty", "Empty")
    private var showAreas = false
    private lateinit var imageText: String
    private var routeDbHelper: RouteDbHelper? = null
    private var areaPolygon: d3.k_2? = null
    private var unitSystem = 0
    private var distanceUnits = 0
    private var gpsLocation = Location("gps")
    private lateinit var currentAreaPoints: ArrayList<LatLng>
    private lateinit var areaOverlays: ArrayList<d3.f_2?>
    private lateinit var contactName: TextView
    private var markerLabels: List<String>? = null
    private var pictureFilePaths: List<String>? = null
    private var requestCode = 0
    private var areaDatabase: AreaDbHelper? = null
    private lateinit var routePoints: ArrayList<LatLng>
    private var askOnce = false
    private var animalIndex = 0
    private lateinit var clearButton2: ImageButton
    private var adViewSlot2: ImageButton? = null
    private var actionButton: ImageButton? = null
    private inner class KeyboardHideFocusListener : View.OnFocusChangeListener {
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            // Hides the soft keyboard when any of these five input fields loses focus.
            if (v.id == R.id.Notes && !hasFocus
                    || v.id == R.id.DateEdit && !hasFocus
                    || v.id == R.id.Contact && !hasFocus
                    || v.id == R.id.Phone && !hasFocus
                    || v.id == R.id.EmailEnter && !hasFocus) {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, 0)
            }
        }
    }
    private fun startVoiceRecognition(v: View) {
        val voiceIntent = Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        voiceIntent.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL, android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        voiceIntent.putExtra(android.speech.RecognizerIntent.EXTRA_PROMPT, "Say an animal name to add a marker or say a voice command.")
        try {
            // The request code 1234 identifies this result when it comes back to the activity.
            startActivityForResult(voiceIntent, 1234)
        } catch (e: ActivityNotFoundException) {
            showActionSnackbar(this@WildGameTracker, R.string.error_voice_command, Snackbar.LENGTH_LONG)
        }
    }

    private fun saveImage(finalBitmap: Bitmap?): String {
        var imgPath = ""
        try {
            val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            var filePath = storageDir!!.absolutePath
            val dir = File(filePath)
            if (!dir.exists()) dir.mkdirs()
            // Names have one-second resolution, so two saves within the same second write to the
            // same file.
            val imageFileName = "WGT" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ".png"
            filePath = "$filePath/$imageFileName"
            val file = File(filePath)
            val fos = FileOutputStream(file)
            val edited = rotateBitmap(finalBitmap!!)
            // PNG is lossless, so the quality value of 90 has no effect.
            edited!!.compress(Bitmap.CompressFormat.PNG, 90, fos)
            fos.flush()
            fos.close()
            imgPath = filePath
            areaVisible = true
        } catch (e: Exception) {
            e.printStackTrace()
            showActionSnackbar(this@WildGameTracker, R.string.error_image_save_failed, Snackbar.LENGTH_LONG)
            areaVisible = false
        }
        // Returns "" on any failure, and areaVisible is then false; callers can check either one.
        return imgPath
    }

    private fun savePictureData() {
        val preferences = getSharedPreferences("shared preferences", MODE_PRIVATE)
        val spEditor = preferences.edit()
        val gson = h4.e_2()
        var json = gson.q(markerLabels)
        val json2 = gson.q(pictureFilePaths)
        spEditor.putString("picLatLngKey", json)
        spEditor.putString("picFilePath", json2)
        spEditor.apply()
    }

    private fun zoomIn(v: View) {
        bearingValue = 1.0f
        applyZoomStep()
    }

    private fun savePreferences() {
        val prefs = getSharedPreferences("MyPrefsFile", 0)
        val editor = prefs.edit()
        editor.putFloat("zoomLevel", zoomLevel)
        editor.putInt("navigationMode", navigationMode)
        editor.putBoolean("routeTracking", routeTracking)
        // Key names must match the ones used when reading these values back. Some keys differ from
        // the field names ("weatherUnits", "firstLaunch", "showTime", "sortSelected", "view").
        editor.putInt("weatherUnits", unitSystem)
        editor.putInt("distanceUnits", distanceUnits)
        editor.putBoolean("showAreas", showAreas)
        editor.putInt("sortSelected", animalIndex)
        editor.putInt("view", mapType)
        editor.putString("links0", emptyItems[0])
        editor.putString("links1", emptyItems[1])
        editor.putString("links2", emptyItems[2])
        editor.putString("links3", emptyItems[3])
        editor.putString("links4", emptyItems[4])
        editor.putString("links5", emptyItems[5])
        editor.putString("links6", emptyItems[6])
        editor.putString("links7", emptyItems[7])
        editor.putInt("linkNumber", linkCount)
        // routeNames needs at least eight entries here, or this throws an index error.
        editor.putString("routeList0", routeNames[0])
        editor.putString("routeList1", routeNames[1])
        editor.putString("routeList2", routeNames[2])
        editor.putString("routeList3", routeNames[3])
        editor.putString("routeList4", routeNames[4])
        editor.putString("routeList5", routeNames[5])
        editor.putString("routeList6", routeNames[6])
        editor.putString("routeList7", routeNames[7])
        editor.putInt("currentPolyline", currentPolyline)
        editor.putBoolean("firstLaunch", dateSet)
        editor.putBoolean("askOnce", askOnce)
        editor.putBoolean("showTime", includeCoordinates)
        editor.apply()
    }

    private fun zoomOut(v: View) {
        bearingValue = -1.0f
        applyZoomStep()
    }

    private fun daysInMonth(month: Int): Int {
        return when (month) {
            // February always counts 28 days; the year is not considered.
            2 -> 28
            4, 6, 9, 11 -> 30
            else -> 31
        }
    }

    private fun saveRoute(name: String) {
        if (routePoints.isNotEmpty()) {
            // Route slots run 0 to 7, matching the eight routeNames entries, so a ninth save
            // reuses slot 0.
            if (currentPolyline > 7) currentPolyline = 0
            var res: Cursor
            var latString: String
            var lngString: String
            res = routeDbHelper!!.allRoutes
            if (res.count == 0) {
                println("No Data")
            } else {
                // Column 1 holds the slot number. Rows already in the current slot are deleted
                // first, so the slot holds only the new route's points.
                while (res.moveToNext()) {
                    val n2 = res.getString(1)
                    val number = Integer.parseInt(n2)
                    if (currentPolyline != number) {
                        continue
                    }
                    routeDbHelper!!.deleteRoute(res.getString(0))
                }
            }
            routeDbHelper!!.close()
            var dateString: String?
            val standardDate = Date()
            val format = SimpleDateFormat("MM/dd/yy", Locale.US)
            dateString = format.format(standardDate)
            // The stored label has the form "name - distance - MM/dd/yy", with the distance
            // measured over the whole track.
            routeNames[currentPolyline] = "$name - ${formatDistance(computeTrackDistance(routePoints))} - $dateString"
            for (i in routePoints.indices) {
                // dateString is reused here to hold the slot number, which is the first argument
                // of each inserted row.
                dateString = currentPolyline.toString()
                var latitude = routePoints[i].latitude
                var longitude = routePoints[i].longitude
                latString = latitude.toString()
                lngString = longitude.toString()
                val isInserted = routeDbHelper!!.insertRoute(dateString, latString, lngString, name)
                val msg = "Route Inserted=$isInserted"
                print(msg)
            }
            // The slot advances only when a route with points was saved. An empty route leaves the
            // slot unchanged.
            currentPolyline++
        }
    }

    private fun showAddLinkDialog(context: Context) {
        val addEditText = EditText(context)
        val addDialog: AlertDialog.Builder
        addDialog = AlertDialog.Builder(context)
        addDialog.setTitle("Add Link:")
        addDialog.setMessage("Paste or type your URL(website address) in http:// or https:// format here:")
        addDialog.setView(addEditText)
        addDialog.setPositiveButton("Submit") { arg0, arg1 ->
            if (URLUtil.isValidUrl(addEditText.text.toString())) {
                // Links form a ring of eight: after slot 7 the count wraps to 0, and the next link
                // overwrites the oldest.
                val link = Uri.parse(emptyItems[linkCount])
                emptyItems[linkCount] = addEditText.text.toString()
                linkCount++
                if (linkCount > 7) linkCount = 0
                // Rebuilds the options menu so it shows the updated link list.
                invalidateOptionsMenu()
            } else {
                showActionSnackbar(this@WildGameTracker, R.string.error_link_submit, Snackbar.LENGTH_LONG)
            }
        }
        addDialog.setNegativeButton("Cancel", null)
        addDialog.create().show()
    }

    private fun deleteAllLinks() {
        val db = AnimalsDbAdapter(this)
        db.open()
        val c = db.fetchAll()
        if (c.moveToFirst()) {
            do {
                val linkID = c.getString(0)
                // Column 0 holds the numeric row id used for deletion.
                val ID = Integer.parseInt(linkID)
                db.deleteById(ID)
            } while (c.moveToNext())
        }
        db.close()
        clearOverlays()
        showActionSnackbar(this@WildGameTracker, R.string.info_delete_all, Snackbar.LENGTH_SHORT)
    }

    private fun deleteAllAreas() {
        val c: Cursor
        c = areaDatabase!!.allAreas
        if (c.moveToFirst()) {
            do {
                val name = c.getString(0)
                areaDatabase!!.deleteArea(name)
            } while (c.moveToNext())
        }
        currentAreaPoints.clear()
        // Each overlay and polygon is removed from the map before its list is cleared, so no shape
        // stays on screen after its list entry is gone.
        for (overlay in areaOverlays) overlay!!.c()
        areaOverlays.clear()
        for (areaShape in areaPolygons) areaShape.a()
        areaPolygons.clear()
        showActionSnackbar(this@WildGameTracker, R.string.info_delete_all_areas, Snackbar.LENGTH_SHORT)
    }

    private fun showSaveRouteDialog(context: Context) {
        // Tracking stops before the dialog opens, so routePoints stays fixed while the name is
        // entered.
        stopRouteTracking()
        val addEditText: EditText
        val addDialog: AlertDialog.Builder
        addEditText = EditText(context)
        addDialog = AlertDialog.Builder(context)
        addDialog.setTitle("Save Route")
        addDialog.setMessage("Enter the route name:")
        addDialog.setView(addEditText)
        addDialog.setPositiveButton("Submit") { arg0, arg1 ->
            saveRoute(addEditText.text.toString())
            invalidateOptionsMenu()
            clearAreas()
            showActionSnackbar(this@WildGameTracker, R.string.info_route_saved, Snackbar.LENGTH_SHORT)
        }
        addDialog.setNegativeButton("Cancel", null)
        addDialog.create().show()
    }

    private fun clearPendingArea() {
        currentAreaPoints.clear()
        // Unlike deleteAllAreas, this removes the overlays from the map but leaves the
        // areaOverlays entries in place.
        for (overlay in areaOverlays) overlay!!.c()
    }

    private fun setImperialUnits() {
        showActionSnackbar(this@WildGameTracker, R.string.info_set_distance_imperial, Snackbar.LENGTH_LONG)
        // distanceUnits 2 selects yards and miles in formatDistance.
        distanceUnits = 2
    }
    private fun hideMarkerInfo() {
        markerInfo.visibility = View.GONE //make invisable
        animalPic.visibility = View.GONE
        contactName.visibility = View.GONE
        phoneCall.visibility = View.GONE
        sMS.visibility = View.GONE
        email.visibility = View.GONE
        dismiss.visibility = View.GONE
    }

    private fun setMetricUnits() {
        showActionSnackbar(this@WildGameTracker, R.string.info_set_distance_metric, Snackbar.LENGTH_LONG)
        // distanceUnits 1 selects meters and kilometers.
        distanceUnits = 1
    }

    private fun formatDistance(distanceInMeters: Float): String {
        val amount: Int
        val amount2: Float
        val label: String
        if (distanceUnits == 2) {
            // Any distanceUnits other than 2 formats as metric. Imperial example: 500 m is 546.8
            // yd, shown as "546 yd"; 2000 m is 2187.2 yd, which reaches 1760 and shows as "1.24
            // mi".
            val distanceInYards = distanceInMeters * 1.0936133f
            if (distanceInYards >= 1760.0f) {
                // Multiplying by 100, rounding and dividing by 100 keeps two decimals, so 1.2427
                // mi becomes 1.24.
                amount2 = ((distanceInYards / 1760 * 100).roundToInt() / 100.0f)
                label = " mi"
                return amount2.toString() + label
            }
            amount = distanceInYards.toInt()
            label = " yd"
        } else {
            if (distanceInMeters >= 1000.0f) {
                // Metric example: 2500 m gives 250 after scaling, then "2.5 km"; below 1000 the
                // value is truncated, so 850.7 m shows as "850 m".
                amount2 = ((distanceInMeters / 1000 * 100).roundToInt() / 100.0f)
                label = " km"
                return amount2.toString() + label
            }
            amount = distanceInMeters.toInt()
            label = " m"
        }
        return amount.toString() + label
    }

    private fun buildCameraPosition(target: LatLng?, zoom: Float, bearing: Float, tilt: Float): CameraPosition {
        val cameraPosition: CameraPosition
        val builder = CameraPosition.Builder()
        // target must not be null, or the non-null assertion throws.
        cameraPosition = builder.target(target!!).bearing(bearing).tilt(tilt).zoom(zoom).build()
        return cameraPosition
    }

    private fun appendTimestamp(showTime: Boolean, inputText: String): String {
        var combinedText = inputText
        if (showTime) {
            val pattern = SimpleDateFormat("hh.mm aa", Locale.US)
            val timeString = pattern.format(Date()).toString()
            // "hh.mm aa" yields text like "03.45 PM": the first two characters are the hour and
            // everything after the dot is the minute plus AM/PM, giving "03:45 PM".
            val hour = timeString.substring(0, 2)
            val minute = timeString.substring(3)
            val formattedTime = "$hour:$minute"
            // The result ends with a trailing " - ", for example "Deer - 03:45 PM - ".
            combinedText = "$combinedText - $formattedTime - "
        }
        return combinedText
    }
}
