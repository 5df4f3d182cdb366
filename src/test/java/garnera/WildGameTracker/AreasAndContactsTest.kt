/*
 * Plays through areas, marker contacts and pictures as a user would. Areas are drawn by a long
 * press followed by staked map taps, and the test checks both the polygons on the map and the rows
 * in the area table. It reloads the activity and deletes areas. It also uses a marker's contact
 * panel and the camera flow, asserting through the screen, the map and the files the app wrote.
 */
package garnera.WildGameTracker

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.database.AreaDbHelper
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Native graphics mode gives bitmaps real pixels, so the photo can be encoded into a non-empty PNG
 * and keeps its size when it is turned.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AreasAndContactsTest : AppTest() {

    /** Long press, type Area with a contact, Submit, then stakes and Done. */
    private fun drawArea(vararg stakes: Pair<Double, Double>) {
        longPress(50.0, -110.0)
        pick(R.id.animalTypePicker, 6)
        // Once value 6 is picked, the contact field must be visible.
        assertEquals(View.VISIBLE, view<View>(R.id.Contact).visibility)
        type(R.id.Contact, "Bob Smith")
        type(R.id.Phone, "5551234")
        type(R.id.EmailEnter, "bob@example.com")
        click(R.id.Submit)
        assertTrue(shows(string(R.string.instruct_draw_area)))
        stakes.forEach { tapMap(it.first, it.second) }
        // Each tap adds one marker with the stake icon.
        assertEquals(stakes.size, map.markers.count { it.icon.resourceId == R.drawable.stake })
        snackbarAction("Done")
    }

    /**
     * There is one row per stake: column 1 is the area's number, then latitude and longitude, then
     * the text column.
     */
    private fun areaRows() = AreaDbHelper(app).allAreas.use { c ->
        generateSequence { if (c.moveToNext()) listOf(c.getInt(1), c.getDouble(2), c.getDouble(3), c.getString(4)) else null }.toList()
    }

    @Test
    fun anAreaIsDrawnSavedAndReloaded() {
        start()
        val stakes = arrayOf(46.87365 to -114.0115, 46.87412 to -114.01283, 46.87538 to -114.01197)
        drawArea(*stakes)
        val area = map.polygons.single()
        assertEquals(stakes.map { LatLng(it.first, it.second) }, area.points)
        // Done turns the stakes into a polygon and removes the stake markers.
        assertTrue(map.markers.none { it.icon.resourceId == R.drawable.stake })
        assertEquals(stakes.map { listOf(0, it.first, it.second, "hArea") }, areaRows())
        assertTrue(shows(string(R.string.info_area_data_saved)))

        // Tearing the activity down and starting a new one shows that the polygon comes back from
        // the table.
        controller.pause().stop().destroy()
        start()
        assertEquals(area.points, map.polygons.single().points)
        menu(22)
        assertFalse(map.polygons.single().isVisible)
        menu(21)
        assertTrue(map.polygons.single().isVisible)
    }

    @Test
    fun areasAreDeletedOneByOneOrAll() {
        start()
        drawArea(50.0 to -110.0, 50.1 to -110.0, 50.1 to -110.1)
        drawArea(51.0 to -110.0, 51.1 to -110.0, 51.1 to -110.1)
        menu(10)
        assertTrue(shows(string(R.string.instruct_delete_areas_message)))
        val second = map.polygons[1]
        // After the delete instruction, tapping the second polygon removes that area alone.
        map.onPolygonClickListener.onPolygonClick(second)
        idle()
        assertEquals(1, map.polygons.size)
        // The rows of the deleted area stay, blanked, so the others keep their numbers.
        assertEquals(listOf(1, 0.0, 0.0, "hArea"), areaRows()[3])
        // Row 3 is the second area's first stake, since the first area uses rows 0 to 2; row 0
        // keeps its latitude of 50.0.
        assertEquals(50.0, areaRows()[0][1])
        menu(12)
        menu(14)
        // Clearing everything goes through a confirmation dialog, and its positive button empties
        // both the map and the table.
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        assertTrue(map.polygons.isEmpty())
        assertTrue(areaRows().isEmpty())
    }

    @Test
    fun aMarkerTapShowsItsContactWhoCanBeCalledTextedAndMailed() {
        start()
        drawArea(50.0 to -110.0, 50.1 to -110.0)
        // The first stake sits on the long-press spot, so markerAt finds a single marker there
        // only because Done removed the stakes.
        tap(markerAt(50.0, -110.0))
        assertEquals("Bob Smith", view<TextView>(R.id.ContactName).text)
        listOf(R.id.markerinfo, R.id.PhoneCall, R.id.SMS, R.id.Email, R.id.dismiss)
            .forEach { assertEquals(View.VISIBLE, view<View>(it).visibility) }
        // The marker is tapped again before each action, because click only taps views that are
        // shown.
        click(R.id.PhoneCall)
        assertEquals("tel:5551234", nextStarted()!!.dataString)
        tap(markerAt(50.0, -110.0))
        click(R.id.SMS)
        assertEquals("sms:5551234", nextStarted()!!.dataString)
        tap(markerAt(50.0, -110.0))
        click(R.id.Email)
        // The started intent wraps the mail intent in EXTRA_INTENT, and the inner intent carries
        // the address list.
        val mail = nextStarted()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("bob@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        tap(markerAt(50.0, -110.0))
        click(R.id.dismiss)
        // Dismiss must hide the whole contact panel.
        listOf(R.id.markerinfo, R.id.ContactName, R.id.PhoneCall, R.id.dismiss)
            .forEach { assertEquals(View.GONE, view<View>(it).visibility) }
    }

    @Test
    fun aPictureFromTheCameraIsSavedAndShownOnItsMarker() {
        start()
        longPress(44.0, -90.0)
        click(R.id.AddImage)
        assertTrue(shows("portrait"))
        // The source dialog is on screen; item 0 must start the image capture action, as the next
        // lines check.
        chooseItem(0)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        val photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
        // The camera result comes back as a 40 by 30 bitmap in the data extra.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("data", photo))
        idle()
        // Exactly one PNG must have been written to the app's pictures folder.
        val saved = activity.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES)!!.listFiles()!!.single()
        assertTrue(saved.name.endsWith(".png"))
        type(R.id.Notes, "stand")
        click(R.id.Submit)
        tap(markerAt(44.0, -90.0))
        val shown = view<ImageView>(R.id.animalpic)
        assertEquals(View.VISIBLE, shown.visibility)
        assertNotNull(shown.drawable)
        // Landscape pictures are turned upright.
        assertEquals(30, shown.drawable.intrinsicWidth)
        // This preferences file stores the picture paths as a JSON list, which is read back here
        // with Gson.
        assertEquals(listOf(saved.absolutePath), com.google.gson.Gson().fromJson(
            prefs("shared preferences").getString("picFilePath", null), List::class.java))
        assertTrue(File(saved.absolutePath).length() > 0)
    }
}
