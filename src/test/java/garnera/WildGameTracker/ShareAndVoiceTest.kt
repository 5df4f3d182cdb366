/*
 * Exercises the outward actions of the main activity: links, sending places and markers,
 * navigation, voice commands, settings across pause and resume, and the rotating house ads. Each
 * outgoing action is checked by reading the next intent Robolectric recorded as started. A chooser
 * intent is first opened up to the intent it wraps. Voice input is simulated by answering the
 * recognizer request with candidate phrases, and the activity matches those against species before
 * categories and commands. Native graphics mode is on so that the screenshot has real pixels to
 * encode.
 */
package garnera.WildGameTracker

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.speech.RecognizerIntent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.database.AnimalsDbAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenu
import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareAndVoiceTest : AppTest() {

    /**
     * Share and email go through a chooser, so the intent under test is the one packed in its
     * EXTRA_INTENT.
     */
    private fun chooserTarget(): Intent = nextStarted()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!

    /**
     * Taps the voice button and checks that it asked for speech recognition. It then hands back
     * the words as the recognizer's result list, first candidate first, and drains the looper so
     * the activity acts on them.
     */
    private fun say(vararg words: String) {
        click(R.id.voice)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(*words)))
        idle()
    }

    @Test
    fun linksAreAddedAndOpenedFromTheMenu() {
        start()
        // A text that is not a link is refused with an error message and not saved.
        menu(8)
        (shadowOf(dialog()).view as EditText).setText("not a link")
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        assertTrue(shows(string(R.string.error_link_submit)))
        menu(8)
        (shadowOf(dialog()).view as EditText).setText("https://regs.example/hunting")
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        val menu = RoboMenu(activity)
        activity.onPrepareOptionsMenu(menu)
        // The saved link appears as item 0 of submenu 100, and choosing menu item 0 starts an
        // intent whose data is that link.
        assertEquals("https://regs.example/hunting", menu.findItem(100).subMenu!!.findItem(0).title)
        menu(0)
        assertEquals("https://regs.example/hunting", nextStarted()!!.dataString)
    }

    @Test
    fun placesAreSentByTextEmailAndScreenshotAndMarkersNavigatedTo() {
        grantLocation()
        start()
        fix(50.0, -110.0)
        addMarker(51.0, -111.0, "blind")
        click(R.id.send)
        chooseItem(0)
        var sent = nextStarted()!!
        // Item 0 sends by SMS: an sms: URI with the message in sms_body, which gives the current
        // fix as a maps link.
        assertEquals("sms:", sent.dataString)
        assertTrue(sent.getStringExtra("sms_body")!!.startsWith("My current location is: http://maps.google.com/maps?daddr=50.0,-110.0"))
        click(R.id.send)
        chooseItem(1)
        assertTrue(chooserTarget().getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("My current location is:"))

        click(R.id.send)
        chooseItem(2)
        assertTrue(shows(string(R.string.instruct_send_marker)))
        tap(markerAt(51.0, -111.0))
        sent = nextStarted()!!
        // The marker items first ask for a tap on a marker. The message then names the marker by
        // its title and links to its position.
        assertTrue(sent.getStringExtra("sms_body")!!.startsWith("The location of the marker Whitetail blind("))
        assertTrue(sent.getStringExtra("sms_body")!!.contains("daddr=51.0,-111.0"))
        click(R.id.send)
        chooseItem(3)
        tap(markerAt(51.0, -111.0))
        assertTrue(chooserTarget().getStringExtra(Intent.EXTRA_TEXT)!!.contains("daddr=51.0,-111.0"))

        // The screenshot goes to the media store, then to the app the user picks.
        click(R.id.send)
        chooseItem(4)
        val share = chooserTarget()
        assertEquals(Intent.ACTION_SEND, share.action)
        val stored = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertTrue(stored.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()))
        // More than 100 bytes in the stored image shows that a real picture was written, not an
        // empty entry.
        assertTrue(app.contentResolver.openInputStream(stored)!!.use { it.readBytes() }.size > 100)

        click(R.id.navigate)
        assertTrue(shows(string(R.string.instruct_navigate)))
        tap(markerAt(51.0, -111.0))
        // Navigate starts a maps directions link to the tapped marker.
        assertEquals("http://maps.google.com/maps?daddr=51.0,-111.0", nextStarted()!!.dataString)
    }

    @Test
    fun voiceSavesSpeciesAndRunsCommands() {
        grantLocation()
        start()
        fix(50.0, -110.0)
        // The first candidate names no species, so the second, moose, saves a Moose marker at the
        // current fix and a row in the animals table.
        say("mouse", "moose")
        assertTrue(markerAt(50.0, -110.0).title!!.startsWith("Moose ("))
        AnimalsDbAdapter(app).open().fetchAll().use { c -> c.moveToFirst(); assertEquals("Moose", c.getString(1)) }
        say("satellite")
        assertEquals(2, map.mapType)
        assertTrue(shows(string(R.string.info_satellite_map)))
        say("zoom in")
        // The test fires the camera idle listener itself before reading the new zoom.
        map.onCameraIdleListener.onCameraIdle()
        assertEquals(16f, map.cameraPosition.zoom)
        say("drive mode")
        assertTrue(view<TextView>(R.id.info).text.startsWith("Nav: Driving"))
        say("sort off")
        assertTrue(shows(string(R.string.info_sort_off)))
        // Words that match nothing show the voice failure message.
        say("banana")
        assertTrue(shows(string(R.string.error_voice_failed)))
    }

    @Test
    fun theFirstPhraseListThatMatchesWins() {
        grantLocation()
        start()
        fix(50.0, -110.0)
        // Species come before categories and commands: "well" is Walleye, "bird" only a bird.
        say("bird", "well")
        assertTrue(markerAt(50.0, -110.0).title!!.startsWith("Walleye ("))
        say("lost arrow")
        assertTrue(map.markers.any { it.title!!.startsWith("Lost Arrow (") })
        // Zoom takes "in" only when nothing else matched; "this week" is the current week sort.
        say("in")
        map.onCameraIdleListener.onCameraIdle()
        assertEquals(16f, map.cameraPosition.zoom)
        say("week", "this week")
        assertTrue(shows(string(R.string.info_sort_week_year)))
        say("track off")
        assertTrue(shows(string(R.string.info_route_tracking_off)))
    }

    @Test
    fun settingsAreSavedOnPauseAndLoadedOnResume() {
        grantLocation()
        start()
        menu(20)
        menu(17)
        // Pausing writes the settings: each of the two menu choices is stored as 1, and
        // firstLaunch is cleared.
        controller.pause()
        assertEquals(1, prefs().getInt("distanceUnits", 0))
        assertEquals(1, prefs().getInt("weatherUnits", 0))
        assertEquals(false, prefs().getBoolean("firstLaunch", true))
        // The stored value is changed while paused, so the 328 ft that follows shows that resume
        // reads it back and that 2 brings feet.
        prefs().edit().putInt("distanceUnits", 2).apply()
        controller.resume()
        idle()
        fix(50.0, -110.0, 100.0)
        assertTrue(view<TextView>(R.id.my_location).text.endsWith("328 ft"))
    }

    @Test
    fun houseAdsTakeTurnsAndOpenTheirPages() {
        start()
        val ads = listOf(R.id.adPerm, R.id.adPerm2, R.id.adPerm3, R.id.adPerm4, R.id.adPerm5)
        val pages = mutableListOf<String>()
        // Six turns over five ads: each pause and resume moves on one ad, so the sixth turn wraps
        // back to the first. Clicking the shown ad opens its page.
        for (turn in 0..5) {
            val shown = ads.filter { view<View>(it).visibility == View.VISIBLE }
            assertEquals(listOf(ads[turn % 5]), shown)
            click(shown.single())
            pages += nextStarted()!!.dataString!!
            controller.pause().resume()
            idle()
        }
        assertEquals(pages[0], pages[5])
        assertEquals(5, pages.toSet().size)
        // Menu item 107 opens the same page as the fifth ad. Item 108 opens the privacy page, and
        // item 15 opens the weather service's site.
        menu(107)
        assertEquals(pages[4], nextStarted()!!.dataString)
        menu(108)
        assertTrue(nextStarted()!!.dataString!!.endsWith("WGTprivacy.html"))
        menu(15)
        assertEquals("https://openweathermap.org/", nextStarted()!!.dataString)
    }
}
