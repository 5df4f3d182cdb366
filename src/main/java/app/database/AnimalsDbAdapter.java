/*
 * Keeps animal sightings in a local SQLite database, one row per sighting with type, date,
 * latitude, longitude and notes. The nested helper creates the table and rebuilds it on a version
 * change. Callers must call open() before any data method, because open() stores the writable
 * database that those methods read, and should call close() afterwards.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AnimalsDbAdapter {
    private final AnimalsDbHelper helper;
    /**
     * Stays null until open() runs, and each data method fails on null.
     */
    private SQLiteDatabase database;

    public static final Companion companion = new Companion(null);

    public AnimalsDbAdapter(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.helper = new AnimalsDbHelper(context);
    }

    private static final class AnimalsDbHelper extends SQLiteOpenHelper {
        public AnimalsDbHelper(Context context) {
            // Version 4, so a database file saved at a lower version runs onUpgrade, which wipes
            // the table.
            super(context, "AnimalsDB", null, 4);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Intrinsics.checkNotNullParameter(db, "db");
            try {
                Log.w("DBAdapter", "Create new database");
                // A SQLException is only printed and not rethrown, so a failed create leaves the
                // database without the table.
                db.execSQL("create table if not exists animals (id integer primary key autoincrement, type VARCHAR not null, date date, lati VARCHAR, longi VARCHAR, notes VARCHAR);");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Intrinsics.checkNotNullParameter(db, "db");
            Log.w("DBAdapter", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            // The table is dropped instead of migrated, so every stored sighting is lost on a
            // version change, for example from 3 to 4.
            db.execSQL("DROP TABLE IF EXISTS animals");
            onCreate(db);
        }
    }

    public final AnimalsDbAdapter open() {
        this.database = this.helper.getWritableDatabase();
        return this;
    }

    public final void close() {
        this.helper.close();
    }

    public final boolean deleteById(long id) {
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        // The id is joined straight into the where clause; the result is true when at least one
        // row with that id was removed and false when none matched.
        return db.delete("animals", "id=" + id, null) > 0;
    }

    public final Cursor fetchAll() {
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        // With no selection or order, this returns every row with all six columns.
        Cursor cursor = db.query("animals", new String[]{"id", "type", "date", "lati", "longi", "notes"}, null, null, null, null, null);
        Intrinsics.checkNotNullExpressionValue(cursor, "db!!.query(\n            \u2026           null\n        )");
        return cursor;
    }

    public final long insertAnimal(String type, String date, String latitude, String longitude, String notes) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("type", type);
        contentValues.put("date", date);
        contentValues.put("lati", latitude);
        contentValues.put("longi", longitude);
        contentValues.put("notes", notes);
        SQLiteDatabase db = this.database;
        Intrinsics.checkNotNull(db);
        // Returns the new row id, or -1 when the insert fails, for example when a null type breaks
        // the not null rule.
        return db.insert("animals", null, contentValues);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
