/*
 * Stores map areas in a SQLite file with one row per point: a polygon number, a latitude, a
 * longitude and an area type. A polygon's outline is therefore spread over several rows that share
 * its number. Each method opens the writable database through the helper, which creates the table
 * on first use and drops it on a version change.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AreaDbHelper extends SQLiteOpenHelper {
    private static final String KEY_ID = "ID";

    public static final Companion companion = new Companion(null);

    public AreaDbHelper(Context context) {
        // Version 1; raising it runs onUpgrade, which loses all rows.
        super(context, "area.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Intrinsics.checkNotNullParameter(db, "db");
        // Values arrive as strings, and SQLite's column affinity stores numeric text such as "12"
        // or "51.5" in these INTEGER and DOUBLE columns as numbers.
        db.execSQL("create table area_data(ID INTEGER PRIMARY KEY AUTOINCREMENT,POLYGON_NUMBER INTEGER,LAT DOUBLE,LON DOUBLE,AREA_TYPE TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Intrinsics.checkNotNullParameter(db, "db");
        db.execSQL("DROP TABLE IF EXISTS area_data");
        onCreate(db);
    }

    public final boolean insertArea(String polygonNumber, String lat, String lon, String areaType) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("POLYGON_NUMBER", polygonNumber);
        contentValues.put("LAT", lat);
        contentValues.put("LON", lon);
        contentValues.put("AREA_TYPE", areaType);
        // Returns true unless insert reports -1 for a row that was not written.
        return writableDatabase.insert("area_data", null, contentValues) != -1;
    }

    public final Cursor getAllAreas() {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        // Returns every row and column in table order, with ID first.
        Cursor rawQuery = writableDatabase.rawQuery("select * from area_data", null);
        Intrinsics.checkNotNullExpressionValue(rawQuery, "db.rawQuery(\"select * from $TABLE_NAME\", null)");
        return rawQuery;
    }

    public final boolean updateArea(String id, String polygonNumber, String lat, String lon, String areaType) {
        Intrinsics.checkNotNullParameter(id, "id");
        SQLiteDatabase writableDatabase = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        // The id written back into ID is the same one the where clause matches, so the row keeps
        // its key.
        contentValues.put(KEY_ID, id);
        contentValues.put("POLYGON_NUMBER", polygonNumber);
        contentValues.put("LAT", lat);
        contentValues.put("LON", lon);
        contentValues.put("AREA_TYPE", areaType);
        // update returns the number of rows changed, so false means no row has that id.
        return writableDatabase.update("area_data", contentValues, "ID = ?", new String[]{id}) > 0;
    }

    public final int deleteArea(String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        SQLiteDatabase writableDatabase = getWritableDatabase();
        // Returns the number of rows removed, which is 0 when no row has that id.
        return writableDatabase.delete("area_data", "ID = ?", new String[]{id});
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
