/*
 * Stores markers as three text columns in one SQLite table, through a nested open helper that
 * creates the table when the file is first made. open must run before any add, delete or list
 * call, because each of them uses the database handle that open sets; close then releases the
 * helper's connection. Rows hold the marker fields as given and have no key of their own, so
 * adding the same marker twice stores two rows.
 */
package com.welsavan.survivaltools.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welsavan.survivaltools.model.Marker;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the user's map markers in the app's SQLite database, so they outlive the screen and the app.
 */
public class MarkerDataSource {

    private static final String TABLE_MARKERS = "markers";
    private static final String COLUMN_TITLE = "title";
    private static final String COLUMN_COLOR = "color";
    private static final String COLUMN_POSITION = "position";

    private final MarkerDatabaseHelper dbHelper;
    /**
     * Null until open is called; the other methods use it without a check.
     */
    private SQLiteDatabase database;

    public MarkerDataSource(Context context) {
        dbHelper = new MarkerDatabaseHelper(context);
    }

    public void open() {
        // On first use this creates markers.db and runs the helper's onCreate, so the table exists
        // before any insert.
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public void addMarker(Marker marker) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_TITLE, marker.getTitle());
        values.put(COLUMN_COLOR, marker.getColor());
        values.put(COLUMN_POSITION, marker.getPosition());
        database.insert(TABLE_MARKERS, null, values);
    }

    /**
     * Removes the stored marker at the given marker's position. Title and color play no part.
     */
    public void deleteMarker(Marker marker) {
        // Every row with this position string is removed, so duplicates at one spot go together.
        // The match is exact text: "52.37 4.89" does not match "52.370 4.89".
        database.delete(TABLE_MARKERS, COLUMN_POSITION + " = ?", new String[]{marker.getPosition()});
    }

    public List<Marker> getMyMarkers() {
        List<Marker> markers = new ArrayList<Marker>();
        // The columns are asked for in this order so that indices 0, 1 and 2 below read title,
        // color and position. With no selection and no ordering, every row comes back in whatever
        // order SQLite returns it.
        Cursor cursor = database.query(TABLE_MARKERS, new String[]{COLUMN_TITLE, COLUMN_COLOR, COLUMN_POSITION},
                null, null, null, null, null);
        while (cursor.moveToNext()) {
            markers.add(new Marker(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
        }
        cursor.close();
        return markers;
    }

    private static class MarkerDatabaseHelper extends SQLiteOpenHelper {

        MarkerDatabaseHelper(Context context) {
            // Version 1 and no cursor factory; onUpgrade runs only when this number goes up.
            super(context, "markers.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_MARKERS + " (" + COLUMN_TITLE + " TEXT, "
                    + COLUMN_COLOR + " TEXT, " + COLUMN_POSITION + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
