package garnera.WildGameTracker

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.hardware.SensorEventListener
import android.location.Location
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import b3.e_2
import b3.f_2
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import k5.b0_2

/**
 * The lateinit views below are valid only after setupViews has run. Touching them earlier throws.
 */
class WildGameTracker : AppCompatActivity(), f_2, e_2, GoogleMap.e_2,
    SensorEventListener, GoogleMap.a_2, GoogleMap.b_2, b0_2 {
    private lateinit var contact: EditText
    private lateinit var phone: EditText
    private lateinit var adPerm: ImageButton
    private lateinit var voice: ImageButton
    private lateinit var zoomOut: ImageButton
    private lateinit var email: Button
    private lateinit var emailEnter: EditText
    private lateinit var notes: EditText
    private lateinit var send: ImageButton
    private lateinit var submit: Button
    private lateinit var gpsNorth: ImageButton
    private lateinit var compass: ImageButton
    private lateinit var driving: ImageButton
    private val gpsMode: Int
    private lateinit var hybrid: ImageButton
    private lateinit var navigate: ImageButton
    private lateinit var animalPicView: ImageView
    private lateinit var markerInfoView: TextView
    private lateinit var dateEdit: EditText
    private lateinit var animalSpeciesPicker: NumberPicker
    private lateinit var animalTypePicker: NumberPicker
    private lateinit var myLocationView: TextView
    private lateinit var off: ImageButton
    private lateinit var street: ImageButton
    private lateinit var satellite: ImageButton
    private lateinit var zoomIn: ImageButton
    private lateinit var addImage: Button
    private lateinit var sMS: Button
    private lateinit var routeoff: ImageButton
    private lateinit var hourLabel: TextView
    private lateinit var infoTextView: TextView
    private lateinit var cancB: Button
    private lateinit var dismiss: Button
    private lateinit var terrain: ImageButton
    private lateinit var contactNameView: TextView
    private lateinit var phoneCall: Button
    private lateinit var routeon: ImageButton
    private lateinit var adPerm2: ImageButton
    private lateinit var adPerm3: ImageButton
    private lateinit var adPerm4: ImageButton
    private lateinit var adPerm5: ImageButton
    private lateinit var sort: ImageButton
    private lateinit var weatherView: TextView
    private var zoomLevel = 0f

    private var bearingValue = 0f
    private var googleMap: GoogleMap? = null

    /**
     * One instance is shared by several fields, so it tells them apart by view id.
     */
    private inner class KeyboardHideFocusListener :
        android.view.View.OnFocusChangeListener {
        override fun onFocusChange(v: android.view.View, hasFocus: Boolean) {
            // Hides keyboard when specific text fields lose focus
            if (((v.id == R.id.Notes && !hasFocus)
                        || (v.id == R.id.DateEdit && !hasFocus)
                        || (v.id == R.id.Contact && !hasFocus)
                        || (v.id == R.id.Phone && !hasFocus)
                        || (v.id == R.id.EmailEnter && !hasFocus))
            ) {
                // The window token of the field losing focus identifies which window's keyboard to
                // hide.
                val inputManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(
                    v.windowToken, 0
                )
            }
        }
    }


    /**
     * The array order defines the picker indexes passed to onSpeciesPicked. Reordering or removing
     * entries changes what each index means. Its 14 entries give indexes 0 to 13.
     */
    private var bigGameSpecies = arrayOf(
        "Whitetail", "Mule Deer", "Blacktail", "Moose", "Elk",
        "Caribou", "Pronghorn", "Bighorn", "Dall Sheep", "Mountain Goat",
        "Muskox", "Bison", "Wild Boar", "Other Big Game"
    )

    /**
     * The order defines the indexes 0 to 6 that updateSpeciesPicker receives. Appending is the
     * only change that keeps existing indexes stable.
     */
    private var animalTypes = arrayOf(
        "Big Game", "Fish", "Bird", "Predator", "Small Game", "Outpost/Other", "Area"
    )
    /**
     * This starts as an empty Location instead of null, so reads before any fix see coordinates of
     * 0.0, 0.0 rather than failing.
     */
    private var lastLocation: Location = Location("gps")
    private val locationReceiver: BroadcastReceiver

    private var pictureFilePaths: List<String>? = null

    // Applies the pending zoom step to the map, keeping the current camera target
    private fun adjustBearing() {
        // A value of zero means no step is pending. The call does nothing while the map is still
        // null.
        if (bearingValue != 0f && googleMap != null) {
            // bearingValue works here as a pending zoom delta added to the current zoom. For
            // example, a zoom of 12.0 with a bearingValue of -1.0 requests 11.0.
            zoomLevel = googleMap!!.cameraPosition.zoom + bearingValue
            // The current target is reused so the view zooms in place instead of moving.
            val latLng = googleMap!!.cameraPosition.target
            googleMap!!.g(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel))
            // This is reset so that a repeat call does not apply the same step twice.
            bearingValue = 0f
            // This is re-read from the camera rather than kept as the requested sum, so zoomLevel
            // reflects what the map reports after the update.
            zoomLevel = googleMap!!.cameraPosition.zoom
        }
    }

    private fun showPictureSourceDialog() {
        val options = arrayOf("Camera", "Gallery", "Cancel")
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Add an optional picture from:")
        // The item index follows the order of options, so the handler receives the array to map
        // the index back to its label.
        builder.setItems(options) { dialog, item ->
            onPictureSourceChosen(options, this, dialog, item)
        }
        builder.show()
    }

    private fun setupViews() {
        // This must run before any findViewById call. Otherwise the lookups find no views, and
        // assigning them to the non-null lateinit fields fails.
        setContentView(R.layout.activity_main)
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment!!.getMapAsync(this)
        infoTextView = findViewById(R.id.info)
        hourLabel = findViewById(R.id.pickerInfo)
        notes = findViewById(R.id.Notes)
        dateEdit = findViewById(R.id.DateEdit)
        contact = findViewById(R.id.Contact)
        phone = findViewById(R.id.Phone)
        emailEnter = findViewById(R.id.EmailEnter)
        contactNameView = findViewById(R.id.ContactName)
        myLocationView = findViewById(R.id.my_location)
        weatherView = findViewById(R.id.weather)

        // This same listener must be attached to each field that KeyboardHideFocusListener checks
        // by id. A new field needs both an attachment here and an id check there.
        val focusListener = KeyboardHideFocusListener()
        notes.setOnFocusChangeListener(focusListener)
        dateEdit.setOnFocusChangeListener(focusListener)
        contact.setOnFocusChangeListener(focusListener)
        phone.setOnFocusChangeListener(focusListener)
        emailEnter.setOnFocusChangeListener(focusListener)

        addImage = findViewById(R.id.AddImage)
        animalPicView = findViewById(R.id.animalpic)
        markerInfoView = findViewById(R.id.markerinfo)
        addImage.setOnClickListener { v: android.view.View -> onAddImageClick(this, v) }
        submit = findViewById(R.id.Submit)
        submit.setOnClickListener { v: android.view.View -> onSubmitClick(this, v) }
        cancB = findViewById(R.id.Cancel)
        cancB.setOnClickListener { v: android.view.View -> onCancelClick(this, v) }
        dismiss = findViewById(R.id.dismiss)
        dismiss.setOnClickListener { v: android.view.View -> onPhotoClick(this, v) }
        phoneCall = findViewById(R.id.PhoneCall)
        phoneCall.setOnClickListener { v: android.view.View -> dialPhone(this, v) }
        sMS = findViewById(R.id.SMS)
        sMS.setOnClickListener { v: android.view.View -> sendSms(this, v) }
        email = findViewById(R.id.Email)
        email.setOnClickListener { v: android.view.View -> sendEmail(this, v) }
        voice = findViewById(R.id.voice)
        voice.setOnClickListener { v: android.view.View -> startVoiceRecognition(this, v) }
        zoomIn = findViewById(R.id.zoomIn)
        zoomIn.setOnClickListener { v: android.view.View -> onZoomInClick(this, v) }
        zoomOut = findViewById(R.id.zoomOut)
        zoomOut.setOnClickListener { v: android.view.View -> onZoomOutClick(this, v) }
        hybrid = findViewById(R.id.hybrid)
        hybrid.setOnClickListener { v: android.view.View -> onHybridClick(this, v) }
        street = findViewById(R.id.street)
        street.setOnClickListener { v: android.view.View -> onStreetClick(this, v) }
        terrain = findViewById(R.id.terrain)
        terrain.setOnClickListener { v: android.view.View -> onTerrainClick(this, v) }
        satellite = findViewById(R.id.satellite)
        satellite.setOnClickListener { v: android.view.View -> onSatelliteClick(this, v) }
        driving = findViewById(R.id.gpsTurn)
        driving.setOnClickListener { v: android.view.View -> onDrivingClick(this, v) }
        compass = findViewById(R.id.compass)
        compass.setOnClickListener { v: android.view.View -> onCompassClick(this, v) }
        gpsNorth = findViewById(R.id.gps)
        gpsNorth.setOnClickListener { v: android.view.View -> onGpsNorthClick(this, v) }
        off = findViewById(R.id.off)
        off.setOnClickListener { v: android.view.View -> onOffClick(this, v) }
        navigate = findViewById(R.id.navigate)
        navigate.setOnClickListener { v: android.view.View -> onNavigateClick(this, v) }
        send = findViewById(R.id.send)
        send.setOnClickListener { v: android.view.View -> onSendClick(this, v) }
        sort = findViewById(R.id.sort)
        sort.setOnClickListener { v: android.view.View -> onSortClick(this, v) }
        routeoff = findViewById(R.id.routeoff)
        routeoff.setOnClickListener { v: android.view.View -> onRouteOffClick(this, v) }
        routeon = findViewById(R.id.routeon)
        routeon.setOnClickListener { v: android.view.View -> onRouteOnClick(this, v) }
        adPerm = findViewById(R.id.adPerm)
        adPerm.setOnClickListener { v: android.view.View -> openWebsite(this, v) }
        adPerm2 = findViewById(R.id.adPerm2)
        adPerm2.setOnClickListener { v: android.view.View -> openWebsite2(this, v) }
        adPerm3 = findViewById(R.id.adPerm3)
        adPerm3.setOnClickListener { v: android.view.View -> openPlayStoreListing(this, v) }
        adPerm4 = findViewById(R.id.adPerm4)
        adPerm4.setOnClickListener { v: android.view.View -> openYouTubeChannel(this, v) }
        adPerm5 = findViewById(R.id.adPerm5)
        adPerm5.setOnClickListener { v: android.view.View -> onAdPerm5Click(this, v) }


        animalSpeciesPicker = findViewById(R.id.animalSpeciesPicker)
        // The displayed values are set before the range. The array must cover max - min + 1
        // entries, and size - 1 keeps the range exactly equal to the array.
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

    companion object {
        private fun onAddImageClick(this_: WildGameTracker, view: View) {
            // The hint is shown first, then the source dialog opens on top of it.
            this_.showMessageSnackbar(this_, "For best results use a portrait image.", 0)
            // Opens the camera/gallery choice dialog
            this_.showPictureSourceDialog()
        }
    }
}
