/*
 * Checks the map screen's start-up and its marker form. Saved animals, areas and settings are
 * written to the databases and preferences before start. They are then read back as markers, a
 * polygon, the map type and the info line. The other tests open the form with a long press or
 * addMarker and follow a marker through saving, date checking, timestamps, sort highlighting and
 * deletion. After each step they check both the map and the animals table. A marker title joins
 * species, notes and the date in parentheses.
 */
package garnera.WildGameTracker

import android.view.View
import android.widget.EditText
import app.database.AnimalsDbAdapter
import app.database.AreaDbHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class StartAndMarkersTest : AppTest() {
    /**
     * Formatted like the form's default date, so expected titles match markers saved today.
     */
    private val today: String = SimpleDateFormat("MM/dd/yy", Locale.US).format(Date())

    @Test
    fun startLoadsSavedItemsAndSettings() {
        AnimalsDbAdapter(app).open().apply { insertAnimal("Moose", "01/02/24", "52.5", "-113.5", "bull") }.close()
        AreaDbHelper(app).apply {
            // Three rows of the same area become one polygon of three points.
            insertArea("0", "52.0", "-113.0", "hArea")
            insertArea("0", "52.1", "-113.0", "hArea")
            insertArea("0", "52.1", "-113.1", "hArea")
        }.close()
        // Preference view 2 comes back as the satellite map type. sortSelected 7 comes back as
        // sort off, the same index that clears highlighting in the sort dialog.
        prefs().edit().putInt("view", 2).putInt("sortSelected", 7).apply()
        start()
        assertEquals("Moose bull(01/02/24)", markerAt(52.5, -113.5).title)
        assertEquals(3, map.polygons.single().points.size)
        assertEquals(com.google.android.gms.maps.GoogleMap.MAP_TYPE_SATELLITE, map.mapType)
        // No fix has been sent yet, so navigation reads Loading.
        assertEquals("Nav: Loading, Map: Satellite, Track: Off, Sort: Off", view<android.widget.TextView>(R.id.info).text)
        assertTrue(shows(string(R.string.instruct_long_press)))
    }

    @Test
    fun longPressFormSavesAMarker() {
        start()
        longPress(45.0, -100.0)
        // A long press shows every form control at once.
        listOf(R.id.animalTypePicker, R.id.animalSpeciesPicker, R.id.Notes, R.id.DateEdit, R.id.Submit, R.id.Cancel)
            .forEach { assertEquals(View.VISIBLE, view<View>(it).visibility) }
        assertEquals(today, view<EditText>(R.id.DateEdit).text.toString())
        type(R.id.Notes, "big buck")
        click(R.id.Submit)
        assertEquals(View.INVISIBLE, view<View>(R.id.Submit).visibility)
        val marker = markerAt(45.0, -100.0)
        assertEquals("Whitetail big buck($today)", marker.title)
        AnimalsDbAdapter(app).open().fetchAll().use { c ->
            assertTrue(c.moveToFirst())
            // The animals row stores species, date, latitude, longitude and notes in columns 1 to
            // 5, with the coordinates as text.
            assertEquals(listOf("Whitetail", today, "45.0", "-100.0", "big buck"), (1..5).map { c.getString(it) })
        }
    }

    @Test
    fun aBadDateIsRefusedAndCancelClosesTheForm() {
        start()
        // Month 13 and day 45 are refused: the form stays open, the date resets to today and no
        // marker is added.
        addMarker(45.0, -100.0, "x", "13/45/26")
        assertTrue(shows(string(R.string.error_invalid_date_message)))
        assertEquals(today, view<EditText>(R.id.DateEdit).text.toString())
        assertTrue(map.markers.isEmpty())
        click(R.id.Cancel)
        assertEquals(View.INVISIBLE, view<View>(R.id.Notes).visibility)
        // Cancel hides the form and also clears the notes, so the next form starts empty.
        assertEquals("", view<EditText>(R.id.Notes).text.toString())
    }

    @Test
    fun addTimePutsTheTimeInTheNotes() {
        start()
        // Menu item 32 turns the time on: the notes gain a 12-hour time between dashes before the
        // date.
        menu(32)
        addMarker(45.0, -100.0, "doe")
        assertTrue(markerAt(45.0, -100.0).title!!.matches(Regex("Whitetail doe - \\d\\d:\\d\\d [AP]M - \\(.*\\)")))
        // Menu item 33 turns the time off again.
        menu(33)
        addMarker(46.0, -100.0, "doe")
        assertEquals("Whitetail doe($today)", markerAt(46.0, -100.0).title)
    }

    @Test
    fun sortHighlightsMatchingMarkers() {
        start()
        addMarker(45.0, -100.0, "new")
        addMarker(46.0, -100.0, "old", "01/01/20")
        // The user picks Bird / Pheasant, then cancels that form.
        longPress(47.0, -100.0)
        pick(R.id.animalTypePicker, 2)
        pick(R.id.animalSpeciesPicker, 2)
        click(R.id.Cancel)
        click(R.id.sort)
        // The sort dialog offers eight choices.
        assertEquals(8, dialog().listView.adapter.count)
        chooseItem(0)
        // Sorting by today gives the marker dated today the whitetail2 icon, while the 2020 marker
        // keeps the plain one. Choice 7 restores the plain icon.
        assertEquals(R.drawable.whitetail2, markerAt(45.0, -100.0).icon.resourceId)
        assertEquals(R.drawable.whitetail, markerAt(46.0, -100.0).icon.resourceId)
        assertTrue(shows(string(R.string.info_sort_today)))
        click(R.id.sort)
        chooseItem(7)
        assertEquals(R.drawable.whitetail, markerAt(45.0, -100.0).icon.resourceId)
        // The pickers still show Bird / Pheasant, and the sort's redraw leaves that choice alone.
        addMarker(47.0, -100.0, "cock")
        assertEquals("Pheasant cock($today)", markerAt(47.0, -100.0).title)
    }

    @Test
    fun markersAreDeletedOneByOneOrAll() {
        start()
        addMarker(45.0, -100.0, "a")
        addMarker(46.0, -100.0, "b")
        addMarker(47.0, -100.0, "c")
        menu(9)
        assertTrue(shows(string(R.string.instruct_delete_markers_message)))
        tap(markerAt(45.0, -100.0))
        assertEquals(2, map.markers.size)
        assertEquals(2, AnimalsDbAdapter(app).open().fetchAll().count)
        // Menu item 12 ends delete mode, so the next tap deletes nothing.
        menu(12)
        tap(markerAt(46.0, -100.0))
        assertEquals(2, map.markers.size)
        menu(13)
        // Delete all asks for confirmation. After the positive button, the map and the animals
        // table are both empty and the dialog has closed.
        dialogButton(android.app.AlertDialog.BUTTON_POSITIVE)
        assertTrue(map.markers.isEmpty())
        assertEquals(0, AnimalsDbAdapter(app).open().fetchAll().count)
        assertFalse(dialog().isShowing)
    }
}

