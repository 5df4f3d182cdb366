/*
 * Runs the three database helpers under Robolectric against real SQLite files. The animal table is
 * inserted into, read back in column order and deleted from, and an older animals file must be
 * rebuilt on open. Area and route points are inserted, updated and deleted. Every cursor is closed
 * through use, and every helper is closed at the end of its test.
 */
package app.database

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun animalsAreInsertedReadBackAndDeleted() {
        val db = AnimalsDbAdapter(context).open()
        // insertAnimal returns the new row id, which the fetch below expects to find in column 0.
        val id = db.insertAnimal("Moose", "12/01/26", "52.5", "-113.25", "big one")
        val second = db.insertAnimal("Pike", "12/02/26", "53.0", "-114.0", "")
        db.fetchAll().use { c ->
            assertEquals(2, c.count)
            assertTrue(c.moveToFirst())
            // Columns 0 to 5 are read as strings: the id, then the five inserted values in the
            // order they were passed.
            assertEquals(listOf(id.toString(), "Moose", "12/01/26", "52.5", "-113.25", "big one"), (0..5).map { c.getString(it) })
        }
        assertTrue(db.deleteById(id))
        // Deleting the same id a second time must report false, so the result reflects whether a
        // row was actually removed.
        assertFalse(db.deleteById(id))
        db.fetchAll().use { c ->
            assertEquals(1, c.count)
            c.moveToFirst()
            assertEquals(second, c.getLong(0))
        }
        db.close()
    }

    @Test
    fun anOlderAnimalsFileIsRebuiltWithTheCurrentColumns() {
        // The file is created first with only three columns and version 3, so the adapter must
        // deal with a stale table before it inserts.
        context.openOrCreateDatabase("AnimalsDB", 0, null).use { old ->
            old.execSQL("create table animals (id integer primary key autoincrement, type VARCHAR not null, date date)")
            old.version = 3
        }
        val db = AnimalsDbAdapter(context).open()
        // A positive id shows the insert could write all five values into the rebuilt table.
        assertTrue(db.insertAnimal("Moose", "12/01/26", "52.5", "-113.25", "big one") > 0)
        db.fetchAll().use { c -> assertEquals(1, c.count) }
        db.close()
    }

    @Test
    fun areaPointsAreStoredUpdatedAndDeleted() {
        val db = AreaDbHelper(context)
        assertTrue(db.insertArea("0", "52.1", "-113.1", "hArea"))
        assertTrue(db.insertArea("0", "52.2", "-113.2", "hArea"))
        // Reads back the first point: column 1 as the integer 0 and column 2 as 52.1. The id
        // string is kept for the update and delete calls.
        val id = db.allAreas.use { c -> c.moveToFirst(); assertEquals(2, c.count); assertEquals(0, c.getInt(1)); assertEquals(52.1, c.getDouble(2), 0.0); c.getString(0) }
        assertTrue(db.updateArea(id, "0", "0", "0", "hArea"))
        db.allAreas.use { c -> c.moveToFirst(); assertEquals(id, c.getString(0)); assertEquals(0.0, c.getDouble(2), 0.0); assertEquals("hArea", c.getString(4)) }
        assertEquals(1, db.deleteArea(id))
        // The second delete of the same id removes nothing, which leaves one of the two points.
        assertEquals(0, db.deleteArea(id))
        db.allAreas.use { c -> assertEquals(1, c.count) }
        db.close()
    }

    @Test
    fun routePointsAreStoredUpdatedAndDeleted() {
        val db = RouteDbHelper(context)
        assertTrue(db.insertRoute("3", "12.5", "-7.25", "Ridge"))
        val id = db.allRoutes.use { c -> c.moveToFirst(); assertEquals(3, c.getInt(1)); assertEquals(12.5, c.getDouble(2), 0.0); assertEquals("Ridge", c.getString(4)); c.getString(0) }
        // The update's own result is not checked here; reading the row back again confirms the
        // change.
        db.updateRoute(id, "3", "0", "0", "Empty")
        db.allRoutes.use { c -> c.moveToFirst(); assertEquals(id, c.getString(0)); assertEquals("Empty", c.getString(4)) }
        assertEquals(1, db.deleteRoute(id))
        db.allRoutes.use { c -> assertEquals(0, c.count) }
        db.close()
    }
}
