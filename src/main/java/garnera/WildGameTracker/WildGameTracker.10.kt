package garnera.WildGameTracker

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.hardware.SensorEventListener
import android.location.Location
import android.os.Build
import android.speech.RecognizerIntent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import coroutines.CoroutineScopeHolder
import maps.ListenerContracts
import maps.OnMapClickListener
import maps.OnMapReadyListener
import java.io.IOException

/**
 * Map activity that also takes sensor, camera-move and marker events. onActivityResult turns
 * speech results into named saves or map commands, and stores picked or captured photos through
 * saveImage.
 */
class WildGameTracker : AppCompatActivity(), OnMapReadyListener, OnMapClickListener,
    ListenerContracts.OnCameraMoveListener, SensorEventListener, ListenerContracts.OnMarkerClickListener,
    ListenerContracts.OnInfoWindowClickListener, CoroutineScopeHolder {

    private var markerLabels: List<String>? = null
    private var animalNames: List<String>? = null

    /**
     * Holds the most recently decoded or captured bitmap. A failed decode leaves the earlier one
     * in place.
     */
    private var photo: Bitmap? = null

    private var routeTracking = false
    private var drivingMode = 0
    private var actionButton: ImageButton? = null
    private var bearingValue = 0f
    private var totalDistance = 0.0
    /**
     * A new Location starts at latitude and longitude 0 until it is replaced. The string only
     * names the provider.
     */
    private var location = Location("gps")

    private val compassMode: Int
    private val gpsMode: Int
    private val followMode: Int

    /**
     * Result of the latest saveImage call. Both photo paths overwrite it, except when decoding
     * throws.
     */
    private var imageText: String? = null

    /**
     * Hides the soft keyboard when one of the five text fields (Notes, DateEdit, Contact, Phone,
     * EmailEnter) loses focus. Gaining focus and all other views are ignored.
     */
    private inner class KeyboardHideFocusListener : View.OnFocusChangeListener {
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            if ((v.id == R.id.Notes && !hasFocus)
                || (v.id == R.id.DateEdit && !hasFocus)
                || (v.id == R.id.Contact && !hasFocus)
                || (v.id == R.id.Phone && !hasFocus)
                || (v.id == R.id.EmailEnter && !hasFocus)
            ) {
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                // The window token comes from the view that just lost focus. The flag 0 requests
                // no special hide options.
                imm.hideSoftInputFromWindow(v.windowToken, 0)
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The super call runs before the result check, so base-class handling also happens for
        // cancelled or failed results.
        super.onActivityResult(requestCode, resultCode, data)

        // Handle only success
        if (resultCode != RESULT_OK) return

        when (requestCode) {
            // Speech recognizer reply. EXTRA_RESULTS holds the candidate transcriptions, and each
            // phrase list below is tested against all of them through matchesAny.
            1234 -> {
                // data is dereferenced with !!, so a RESULT_OK reply for this request code must
                // carry an Intent, or this throws. The EXTRA_RESULTS list itself may still be null
                // and is handed to matchesAny as is.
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

                // The generic categories come after every species list. A candidate that fits both
                // a species and a category is therefore saved under the species.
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
                    "Lost Arrow, lost arrow",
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

                // zoomIn accepts the bare word "in", and zoomOut accepts "out". They are checked
                // only after every saving list, so they fire only when no save matched.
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
                // routeOn is tested before routeOff, and both lists share much of the same wording
                // ("track", "road", "wrote"). Reordering them or adding phrases can shift which
                // one wins.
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

                // weekYear is checked before currentMonth, year, day, week and month. Phrases like
                // "this week" and "week year" are therefore claimed before the plain "week" and
                // "year" lists get a turn.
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
                // Branches that yield a String fall through to saveRoute2(name) below. Branches
                // that end in return never reach it.
                name =
                    if (matchesAny(result, walleye)) "Walleye"
                    else if (matchesAny(result, pike)) "Pike"
                    else if (matchesAny(result, perch)) "Perch"
                    else if (matchesAny(result, bass)) "Bass"
                    else if (matchesAny(result, trout)) "Trout"

                    else if (matchesAny(result, salmon)) {
                        // Salmon, catfish, musky and carp call saveRoute2 themselves and return
                        // instead of yielding a name. They skip the shared call below, but they
                        // pass the same literal, so the effect is the same.
                        saveRoute2("Salmon")
                        return
                    } else if (matchesAny(result, catfish)) {
                        saveRoute2("Catfish")
                        return
                    } else if (matchesAny(result, musky)) {
                        saveRoute2("Musky")
                        return
                    } else if (matchesAny(result, carp)) {
                        saveRoute2("Carp")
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
                        // The zoom commands only set bearingValue to 1 or -1. They save nothing
                        // and show no confirmation.
                        bearingValue = 1f
                        return
                    } else if (matchesAny(result, zoomOut)) {
                        bearingValue = -1f
                        return
                    } else if (matchesAny(result, routeOn)) {
                        // requestLocationPermission always runs first. The confirmation is shown
                        // only if routeTracking is already true afterwards. When it is still
                        // false, the command ends without any message.
                        requestLocationPermission()
                        if(!routeTracking) {
                            return
                        }
                        showActionSnackbar(
                            this,
                            R.string.info_route_tracking_on,
                            -1
                        )
                        return
                    } else if (matchesAny(result, routeOff)) {
                        // Turning tracking off also calls clearAreas before the confirmation.
                        // Spoken "route off" therefore does more than stop tracking.
                        stopRouteTracking()
                        clearAreas()
                        showActionSnackbar(
                            this,
                            R.string.info_route_tracking_off,
                            -1
                        )
                        return
                    } else if (matchesAny(result, drive)) {
                        // drivingMode is a mutable field that starts at 0, unlike the three fixed
                        // mode values. The heading mode applied here is whatever drivingMode holds
                        // at this moment.
                        setHeadingMode(drivingMode)
                        showActionSnackbar(
                            this,
                            R.string.info_driving_mode_on,
                            -1
                        )
                        return
                    } else if (matchesAny(result, compass)) {
                        setHeadingMode(compassMode)
                        showActionSnackbar(
                            this,
                            R.string.info_compass_mode_on,
                            -1
                        )
                        return
                    } else if (matchesAny(result, north)) {
                        setHeadingMode(gpsMode)
                        showActionSnackbar(
                            this,
                            R.string.info_north_navigation_mode_on,
                            -1
                        )
                        return
                    } else if (matchesAny(result, navOff)) {
                        setHeadingMode(followMode)
                        showActionSnackbar(
                            this,
                            R.string.info_navigation_off,
                            -1
                        )
                        return
                    }

                    // Map type
                    else if (matchesAny(result, street)) {
                        // Each spoken map name passes its own numeric code straight to setMapType
                        // and confirms with a matching message. The codes are used as they stand.
                        setMapType(1)
                        showActionSnackbar(
                            this,
                            R.string.info_street_map,
                            -1
                        )
                        return
                    } else if (matchesAny(result, hybrid)) {
                        setMapType(4)
                        showActionSnackbar(
                            this,
                            R.string.info_hybrid_map,
                            -1
                        )
                        return
                    } else if (matchesAny(result, satellite)) {
                        setMapType(2)
                        showActionSnackbar(
                            this,
                            R.string.info_satellite_map,
                            -1
                        )
                        return
                    } else if (matchesAny(result, terrain)) {
                        setMapType(3)
                        showActionSnackbar(
                            this,
                            R.string.info_terrain_map,
                            -1
                        )
                        return
                    }

                    // Sort by
                    else if (matchesAny(result, today)) {
                        // Each sort phrase maps to one setZoomLevel value from 0 to 7, with sort
                        // off using 7. The numbers follow the branch order below, not the order in
                        // which the lists are declared above.
                        setZoomLevel(0)
                        showActionSnackbar(
                            this,
                            R.string.info_sort_today,
                            -1
                        )
                        return
                    } else if (matchesAny(result, weekYear)) {
                        setZoomLevel(1)
                        showActionSnackbar(
                            this,
                            R.string.info_sort_week_year,
                            -1
                        )
                        return
                    } else if (matchesAny(result, currentMonth)) {
                        setZoomLevel(2)
                        showActionSnackbar(
                            this,
                            R.string.info_sort_current_month,
                            -1
                        )
                        return
                    } else if (matchesAny(result, year)) {
                        setZoomLevel(3)
                        showActionSnackbar(
                            this,
                            R.string.info_sort_current_year,
                            -1
                        )
                        return
                    } else if (matchesAny(result, day)) {
                        setZoomLevel(4)
                        showActionSnackbar(
                            this,
                            R.string.info_sort_day,
                            -1
                        )
                        return
                    } else if (matchesAny(result, week)) {
                        setZoomLevel(5)
                        showActionSnackbar(
                            this,
                            R.string.info_sort_week_all,
                            -1
                        )
                        return
                    } else if (matchesAny(result, month)) {
                        setZoomLevel(6)
                        showActionSnackbar(
                            this,
                            R.string.info_sort_month,
                            -1
                        )
                        return
                    } else if (matchesAny(result, sortOff)) {
                        setZoomLevel(7)
                        showActionSnackbar(
                            this,
                            R.string.info_sort_off,
                            -1
                        )
                        return
                    }

                    // Nothing matched
                    else {
                        // Reached when no list matched. Nothing is saved and a failure message is
                        // shown. Failures pass 0 as the last argument, while every confirmation
                        // above passes -1.
                        showActionSnackbar(
                            this,
                            R.string.error_voice_failed,
                            0
                        )
                        return
                    }

                // Only branches that produced a name reach this line. The saved label is the
                // canonical string, never the spoken one. For example, a candidate "porch" that no
                // earlier list claims is saved as "Perch".
                saveRoute2(name)
                return
            }

            // Picked image reply. data must be non-null here, and its data Uri is the content to
            // decode.
            3 -> {
                val fotoUri = data!!.data
                try {
                    // ImageDecoder on API 28+
                    photo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // fotoUri is forced non-null only on this path. The older getBitmap path
                        // receives it as nullable.
                        val source = ImageDecoder.createSource(
                            this.contentResolver,
                            fotoUri!!
                        )
                        ImageDecoder.decodeBitmap(source)
                    } else {
                        // MediaStore.Images.Media.getBitmap is deprecated. It is used only below
                        // API 28, where ImageDecoder is unavailable.
                        @Suppress("DEPRECATION")
                        android.provider.MediaStore.Images.Media.getBitmap(
                            this.contentResolver,
                            fotoUri
                        )
                    }

                    // Save image
                    imageText = saveImage(
                        photo
                    )
                } catch (e: IOException) {
                    // A load failure shows a message and returns normally. The activity keeps
                    // whatever photo and imageText it had before.
                    showActionSnackbar(
                        this,
                        R.string.error_image_load_failed,
                        0
                    )

                }

            }

            2 -> {
                // The captured bitmap is read from the "data" extra. data and its extras must be
                // non-null, or !! throws. A missing "data" entry yields a null photo, which is
                // still passed to saveImage. An entry of another type makes the cast throw.
                val bundle = data!!.extras
                photo = bundle!!["data"] as Bitmap?
                imageText = saveImage(
                    photo
                )
            }
        }
    }
}
