package garnera.WildGameTracker

import android.hardware.SensorEventListener
import android.location.Location
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import b3.e_2
import b3.f_2
import k5.b0_2

class WildGameTracker : AppCompatActivity(), f_2,
    e_2,
    b3.c_2.e_2,
    SensorEventListener,
    b3.c_2.a_2,
    b3.c_2.b_2,
    b0_2 {

    // Hides the soft keyboard when one of the text fields loses focus.
    private inner class KeyboardHideFocusListener : View.OnFocusChangeListener {
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            // && binds tighter than ||, so every id is paired with !hasFocus. The test reduces to
            // "focus was lost and the view is one of these five fields". Gaining focus never hides
            // the keyboard, and views with other ids are ignored even if this listener is attached
            // to them.
            if (v.id == R.id.Notes && !hasFocus || v.id == R.id.DateEdit && !hasFocus || v.id == R.id.Contact && !hasFocus || v.id == R.id.Phone && !hasFocus || v.id == R.id.EmailEnter && !hasFocus) {
                // getSystemService returns a plain Object, so the cast is required to reach
                // hideSoftInputFromWindow.
                val imm = getSystemService(
                    INPUT_METHOD_SERVICE
                ) as InputMethodManager
                // The token comes from the view that just lost focus. Flags of 0 hide the keyboard
                // whether it was shown implicitly or explicitly.
                imm.hideSoftInputFromWindow(v.windowToken, 0)
            }
        }
    }
    private var totalDistance = 0.0
    /**
     * "gps" is the same provider name as LocationManager.GPS_PROVIDER. A Location built this way
     * has latitude and longitude of 0.0 until a real fix is copied in, so it should not be treated
     * as a position before then.
     */
    private var gpsLocation = Location("gps")
    /**
     * This is lateinit, so any read before the first assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var overlays: java.util.ArrayList<d3.f_2>
    /**
     * This is an implicit input to getSpeciesIcon. It must point at the marker whose icon is being
     * built when that method runs.
     */
    private var animalIndex = 0
    /**
     * This is also read by getSpeciesIcon on every call. It can be null, and it is passed on
     * unchanged.
     */
    private var dateText: String? = null

    // Icon for a marker type; the "2" drawable is the highlighted variant, unknown types get the outpost icon.
    private fun getSpeciesIcon(species: String?): d3.a_2 {
        // The highlight choice does not come from the species argument. It comes from the
        // animalIndex and dateText fields as they stand at call time. Callers must set both fields
        // for the current marker before asking for its icon, or the icon will follow the previous
        // marker's filter result. It is computed once so every branch of the when below uses the
        // same answer.
        val highlight = isDateFilterMatch(animalIndex, dateText)
        // The match is an exact, case-sensitive String comparison. A null species, a different
        // capitalization or a stray space falls through to else and gets the outpost icon. "Other"
        // and "Other Outpost" map to the same drawables as else, so removing those two cases would
        // not change any result.
        return when (species) {
            "Porcupine" -> if (highlight) d3.b_2.a(R.drawable.porcupine2) else d3.b_2.a(R.drawable.porcupine)
            "Raccoon" -> if (highlight) d3.b_2.a(R.drawable.raccoon2) else d3.b_2.a(R.drawable.raccoon)
            "Walleye" -> if (highlight) d3.b_2.a(R.drawable.walleye2) else d3.b_2.a(R.drawable.walleye)
            "Crappie" -> if (highlight) d3.b_2.a(R.drawable.crappie2) else d3.b_2.a(R.drawable.crappie)
            "Sunfish" -> if (highlight) d3.b_2.a(R.drawable.sunfish2) else d3.b_2.a(R.drawable.sunfish)
            "Caribou" -> if (highlight) d3.b_2.a(R.drawable.caribou2) else d3.b_2.a(R.drawable.caribou)
            "Turkey" -> if (highlight) d3.b_2.a(R.drawable.turkey2) else d3.b_2.a(R.drawable.turkey)
            "Pheasant" -> if (highlight) d3.b_2.a(R.drawable.pheasant2) else d3.b_2.a(R.drawable.pheasant)
            "Weasel" -> if (highlight) d3.b_2.a(R.drawable.weasel2) else d3.b_2.a(R.drawable.weasel)
            "Crane" -> if (highlight) d3.b_2.a(R.drawable.crane2) else d3.b_2.a(R.drawable.crane)
            "Rabbit" -> if (highlight) d3.b_2.a(R.drawable.rabbit2) else d3.b_2.a(R.drawable.rabbit)
            "Partridge" -> if (highlight) d3.b_2.a(R.drawable.partridge2) else d3.b_2.a(R.drawable.partridge)
            "Duck" -> if (highlight) d3.b_2.a(R.drawable.duck2) else d3.b_2.a(R.drawable.duck)
            "Goose" -> if (highlight) d3.b_2.a(R.drawable.goose2) else d3.b_2.a(R.drawable.goose)
            "Grouse" -> if (highlight) d3.b_2.a(R.drawable.grouse2) else d3.b_2.a(R.drawable.grouse)
            "Shed" -> if (highlight) d3.b_2.a(R.drawable.shed2) else d3.b_2.a(R.drawable.shed)
            "Ptarmigan" -> if (highlight) d3.b_2.a(R.drawable.ptarmigan2) else d3.b_2.a(R.drawable.ptarmigan)
            "Bison" -> if (highlight) d3.b_2.a(R.drawable.bison2) else d3.b_2.a(R.drawable.bison)
            "Bighorn" -> if (highlight) d3.b_2.a(R.drawable.bighorn2) else d3.b_2.a(R.drawable.bighorn)
            "Mountain Goat" -> if (highlight) d3.b_2.a(R.drawable.mountaingoat2) else d3.b_2.a(
                R.drawable.mountaingoat
            )
            "Moose" -> if (highlight) d3.b_2.a(R.drawable.moose2) else d3.b_2.a(R.drawable.moose)
            "Wolf" -> if (highlight) d3.b_2.a(R.drawable.wolf2) else d3.b_2.a(R.drawable.wolf)
            "Wild Boar" -> if (highlight) d3.b_2.a(R.drawable.wildboar2) else d3.b_2.a(R.drawable.wildboar)
            "Goldeye" -> if (highlight) d3.b_2.a(R.drawable.goldeye2) else d3.b_2.a(R.drawable.goldeye)
            "Bass" -> if (highlight) d3.b_2.a(R.drawable.bass2) else d3.b_2.a(R.drawable.bass)
            "Muskrat" -> if (highlight) d3.b_2.a(R.drawable.muskrat2) else d3.b_2.a(R.drawable.muskrat)
            "Musky" -> if (highlight) d3.b_2.a(R.drawable.musky2) else d3.b_2.a(R.drawable.musky)
            "Perch" -> if (highlight) d3.b_2.a(R.drawable.perch2) else d3.b_2.a(
                R.drawable.perch
            )
            "Pike" -> if (highlight) d3.b_2.a(R.drawable.pike2) else d3.b_2.a(R.drawable.pike)
            "Carp" -> if (highlight) d3.b_2.a(R.drawable.carp2) else d3.b_2.a(R.drawable.carp)
            "Catfish" -> if (highlight) d3.b_2.a(R.drawable.catfish2) else d3.b_2.a(
                R.drawable.catfish
            )
            "Salmon" -> if (highlight) d3.b_2.a(R.drawable.salmon2) else d3.b_2.a(R.drawable.salmon)
            "Sturgeon" -> if (highlight) d3.b_2.a(R.drawable.sturgeon2) else d3.b_2.a(R.drawable.sturgeon)
            "Trout" -> if (highlight) d3.b_2.a(R.drawable.trout2) else d3.b_2.a(R.drawable.trout)
            "Whitefish" -> if (highlight) d3.b_2.a(R.drawable.whitefish2) else d3.b_2.a(R.drawable.whitefish)
            "Grayling" -> if (highlight) d3.b_2.a(R.drawable.grayling2) else d3.b_2.a(R.drawable.grayling)
            "Alligator" -> if (highlight) d3.b_2.a(R.drawable.alligator2) else d3.b_2.a(R.drawable.alligator)
            "Crocodile" -> if (highlight) d3.b_2.a(R.drawable.crocodile2) else d3.b_2.a(R.drawable.crocodile)
            "Cod" -> if (highlight) d3.b_2.a(R.drawable.cod2) else d3.b_2.a(
                R.drawable.cod
            )
            "Squirrel" -> if (highlight) d3.b_2.a(R.drawable.squirrel2) else d3.b_2.a(
                R.drawable.squirrel
            )
            "Elk" -> if (highlight) d3.b_2.a(R.drawable.elk2) else d3.b_2.a(
                R.drawable.elk
            )
            "Coyote" -> if (highlight) d3.b_2.a(R.drawable.coyote2) else d3.b_2.a(
                R.drawable.coyote
            )
            "Other Outpost" -> if (highlight) d3.b_2.a(R.drawable.otheroutpost2) else d3.b_2.a(
                R.drawable.otheroutpost
            )
            "Other Bird" -> if (highlight) d3.b_2.a(R.drawable.otherbird2) else d3.b_2.a(
                R.drawable.otherbird
            )
            "Other Fish" -> if (highlight) d3.b_2.a(R.drawable.otherfish2) else d3.b_2.a(
                R.drawable.otherfish
            )
            "Other Small Game" -> if (highlight) d3.b_2.a(R.drawable.othersmallgame2) else d3.b_2.a(
                R.drawable.othersmallgame
            )
            "Other Big Game" -> if (highlight) d3.b_2.a(R.drawable.otherbiggame2) else d3.b_2.a(
                R.drawable.otherbiggame
            )
            "Other Predator" -> if (highlight) d3.b_2.a(R.drawable.otherpredator2) else d3.b_2.a(
                R.drawable.otherpredator
            )
            "Lookout" -> if (highlight) d3.b_2.a(R.drawable.lookout2) else d3.b_2.a(
                R.drawable.lookout
            )
            "Tree Stand" -> if (highlight) d3.b_2.a(R.drawable.treestand2) else d3.b_2.a(
                R.drawable.treestand
            )
            "Blind" -> if (highlight) d3.b_2.a(R.drawable.blind2) else d3.b_2.a(
                R.drawable.blind
            )
            "Lost Arrow" -> if (highlight) d3.b_2.a(R.drawable.lostarrow2) else d3.b_2.a(
                R.drawable.lostarrow
            )
            "Truck" -> if (highlight) d3.b_2.a(R.drawable.truck2) else d3.b_2.a(
                R.drawable.truck
            )
            "Boat Launch" -> if (highlight) d3.b_2.a(R.drawable.boatlaunch2) else d3.b_2.a(
                R.drawable.boatlaunch
            )
            "Other" -> if (highlight) d3.b_2.a(R.drawable.otheroutpost2) else d3.b_2.a(
                R.drawable.otheroutpost
            )
            "Backpack" -> if (highlight) d3.b_2.a(R.drawable.pack2) else d3.b_2.a(
                R.drawable.pack
            )
            "Camp" -> if (highlight) d3.b_2.a(R.drawable.camp2) else d3.b_2.a(
                R.drawable.camp
            )
            "Wolverine" -> if (highlight) d3.b_2.a(R.drawable.wolverine2) else d3.b_2.a(
                R.drawable.wolverine
            )
            "Fox" -> if (highlight) d3.b_2.a(R.drawable.fox2) else d3.b_2.a(
                R.drawable.fox
            )
            "Lynx" -> if (highlight) d3.b_2.a(R.drawable.lynx2) else d3.b_2.a(
                R.drawable.lynx
            )
            "Badger" -> if (highlight) d3.b_2.a(R.drawable.badger2) else d3.b_2.a(
                R.drawable.badger
            )
            "Beaver" -> if (highlight) d3.b_2.a(R.drawable.beaver2) else d3.b_2.a(
                R.drawable.beaver
            )
            "Skunk" -> if (highlight) d3.b_2.a(R.drawable.skunk2) else d3.b_2.a(
                R.drawable.skunk
            )
            "Cougar" -> if (highlight) d3.b_2.a(R.drawable.cougar2) else d3.b_2.a(
                R.drawable.cougar
            )
            "Bobcat" -> if (highlight) d3.b_2.a(R.drawable.bobcat2) else d3.b_2.a(
                R.drawable.bobcat
            )
            "Black Bear" -> if (highlight) d3.b_2.a(R.drawable.blackbear2) else d3.b_2.a(
                R.drawable.blackbear
            )
            "Dall Sheep" -> if (highlight) d3.b_2.a(R.drawable.dallsheep2) else d3.b_2.a(
                R.drawable.dallsheep
            )
            "Polar Bear" -> if (highlight) d3.b_2.a(R.drawable.polarbear2) else d3.b_2.a(
                R.drawable.polarbear
            )
            "Mule Deer" -> if (highlight) d3.b_2.a(R.drawable.muledeer2) else d3.b_2.a(
                R.drawable.muledeer
            )
            "Whitetail" -> if (highlight) d3.b_2.a(R.drawable.whitetail2) else d3.b_2.a(
                R.drawable.whitetail
            )
            "Grizzly Bear" -> if (highlight) d3.b_2.a(R.drawable.grizzly2) else d3.b_2.a(
                R.drawable.grizzly
            )
            "Blacktail" -> if (highlight) d3.b_2.a(R.drawable.blacktail2) else d3.b_2.a(
                R.drawable.blacktail
            )
            "Gopher" -> if (highlight) d3.b_2.a(R.drawable.gopher2) else d3.b_2.a(
                R.drawable.gopher
            )
            "Woodchuck" -> if (highlight) d3.b_2.a(R.drawable.woodchuck2) else d3.b_2.a(
                R.drawable.woodchuck
            )
            "Pronghorn" -> if (highlight) d3.b_2.a(R.drawable.pronghorn2) else d3.b_2.a(
                R.drawable.pronghorn
            )
            "Muskox" -> if (highlight) d3.b_2.a(R.drawable.muskox2) else d3.b_2.a(
                R.drawable.muskox
            )
            "Trail Camera" -> if (highlight) d3.b_2.a(R.drawable.trailcamera2) else d3.b_2.a(
                R.drawable.trailcamera
            )

            else -> if (highlight) d3.b_2.a(R.drawable.otheroutpost2) else d3.b_2.a(
                R.drawable.otheroutpost
            )
        }
    }

}
