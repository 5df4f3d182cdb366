/*
 * Stores drawn routes in a SQLite file as points. Each row holds a polyline number, a latitude, a
 * longitude and a route name, so one route takes as many rows as it has points. Every method gets
 * the writable database from the helper, which builds the table the first time and drops it when
 * the version changes.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class RouteDbHelper extends SQLiteOpenHelper {
    private static final String KEY_ID = "ID";
    private static final String KEY_ROUTE_NAME = "ROUTE_NAME";

    public static final Companion companion = new Companion(null);

    public RouteDbHelper(Context context) {
        // Version 1; a higher number triggers onUpgrade, which deletes all stored routes.
        super(context, "routes.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Intrinsics.checkNotNullParameter(db, "db");
        // The insert and update methods pass numbers as strings, and SQLite's affinity for INTEGER
        // and DOUBLE columns turns text such as "3" or "-0.12" into numbers.
        db.execSQL("create table route_data(ID INTEGER PRIMARY KEY AUTOINCREMENT,POLYLINE_NUMBER INTEGER,LAT DOUBLE,LON DOUBLE,ROUTE_NAME TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Intrinsics.checkNotNullParameter(db, "db");
        db.execSQL("DROP TABLE IF EXISTS route_data");
        onCreate(db);
    }

    public final boolean insertRoute(String polylineNumber, String lat, String lon, String routeName) {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("POLYLINE_NUMBER", polylineNumber);
        contentValues.put("LAT", lat);
        contentValues.put("LON", lon);
        contentValues.put(KEY_ROUTE_NAME, routeName);
        // A result of -1 from insert means the row was not written, so this returns false.
        return writableDatabase.insert("route_data", null, contentValues) != -1;
    }

    public final Cursor getAllRoutes() {
        SQLiteDatabase writableDatabase = getWritableDatabase();
        // Returns all columns in table order, with ID first.
        Cursor rawQuery = writableDatabase.rawQuery("select * from route_data", null);
        Intrinsics.checkNotNullExpressionValue(rawQuery, "db.rawQuery(\"select * from $TABLE_NAME\", null)");
        return rawQuery;
    }

    public final boolean updateRoute(String id, String polylineNumber, String lat, String lon, String routeName) {
        Intrinsics.checkNotNullParameter(id, "id");
        SQLiteDatabase writableDatabase = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        // Setting ID to the same id matched in the where clause leaves the row's key unchanged.
        contentValues.put(KEY_ID, id);
        contentValues.put("POLYLINE_NUMBER", polylineNumber);
        contentValues.put("LAT", lat);
        contentValues.put("LON", lon);
        contentValues.put(KEY_ROUTE_NAME, routeName);
        // update returns the number of rows changed, so false means no row has that id.
        return writableDatabase.update("route_data", contentValues, "ID = ?", new String[]{id}) > 0;
    }

    public final int deleteRoute(String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        SQLiteDatabase writableDatabase = getWritableDatabase();
        // Returns how many rows were removed, which is 0 when the id matches none.
        return writableDatabase.delete("route_data", "ID = ?", new String[]{id});
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
