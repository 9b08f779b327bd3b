/*
 * Keeps a local SQLite file with two tables, opened through the nested helper. Locations are
 * stored one row per name, and a new write for a name replaces the old row. Notifications only
 * ever gain rows, and reads return the newest one. Every method opens the database on its own, and
 * close releases it.
 */
package com.jalvivio.client.android.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import java.util.Date;

/**
 * The app's own storage: named locations (such as the device's last fix) and the latest
 * notification.
 */
public class AppDatabase {

    /**
     * Column names shared by both tables; _ID is used only by the notification table.
     */
    public static final String _ID = "_id";
    public static final String NAME = "name";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String TIME = "time";
    public static final String MESSAGE = "message";
    public static final String EXPIRATION_TIME = "expiration_time";
    public static final String CREATED_TIME = "created_time";
    protected static final String LOCATION_TABLE_NAME = "location";
    protected static final String NOTIFICATION_TABLE_NAME = "notification";

    /**
     * The helper creates the file and its tables the first time the database is opened.
     */
    private final AppOpenHelper databaseOpenHelper;

    public AppDatabase(Context context) {
        databaseOpenHelper = new AppOpenHelper(context);
    }

    public void close() {
        databaseOpenHelper.close();
    }

    /**
     * Stores the location under the name, replacing any earlier one, with the current time as the
     * time of the fix.
     */
    public void updateOrInsertLocation(String name, double latitude, double longitude) {
        // May create the database and run onCreate on the first call.
        SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
        ContentValues cols = new ContentValues();
        cols.put(NAME, name);
        cols.put(LATITUDE, latitude);
        cols.put(LONGITUDE, longitude);
        // Milliseconds since the epoch, in the same unit getLocation passes to Location.setTime.
        cols.put(TIME, new Date().getTime());
        // name is the primary key, so REPLACE deletes the old row for that name and writes the new
        // one. Each name therefore keeps one row.
        db.insertWithOnConflict(LOCATION_TABLE_NAME, null, cols, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns the location stored under the name, with the time it was stored, or null.
     */
    public Location getLocation(String name) {
        SQLiteDatabase db = databaseOpenHelper.getReadableDatabase();
        Cursor c = db.query(LOCATION_TABLE_NAME, new String[] { LATITUDE, LONGITUDE, TIME },
                NAME + " = ?", new String[] { name }, null, null, null);
        Location l = null;
        // An empty result leaves l null.
        if (c.moveToFirst()) {
            l = new Location(name);
            // Indexes follow the projection order: latitude, longitude, time.
            l.setLatitude(c.getDouble(0));
            l.setLongitude(c.getDouble(1));
            l.setTime(c.getLong(2));
        }
        c.close();
        return l;
    }

    /**
     * Returns the most recently stored notification, or null when there is none.
     */
    public Notification getNotification() {
        SQLiteDatabase db = databaseOpenHelper.getReadableDatabase();
        Cursor c = db.query(NOTIFICATION_TABLE_NAME,
                new String[] { _ID, MESSAGE, EXPIRATION_TIME, CREATED_TIME },
                null, null, null, null, CREATED_TIME + " DESC, " + _ID + " DESC", "1");
        Notification n = null;
        if (c.moveToFirst()) {
            n = new Notification(c.getInt(0), c.getString(1),
                    c.isNull(2) ? null : new Date(c.getLong(2)), new Date(c.getLong(3)));
        }
        c.close();
        return n;
    }

    public void setNotification(String message, Date expirationTime, Date createdTime) {
        SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
        ContentValues cols = new ContentValues();
        cols.put(MESSAGE, message);
        // A null expiration is stored as SQL NULL, which getNotification turns back into null.
        cols.put(EXPIRATION_TIME, expirationTime == null ? null : expirationTime.getTime());
        // createdTime is needed; getNotification sorts on it.
        cols.put(CREATED_TIME, createdTime.getTime());
        // A plain insert, so earlier notifications stay in the table.
        db.insert(NOTIFICATION_TABLE_NAME, null, cols);
    }

    private static class AppOpenHelper extends SQLiteOpenHelper {
        /**
         * Android calls onUpgrade when this number is higher than the version stored in the file.
         */
        private static final int DATABASE_VERSION = 1;

        /**
         * The TEXT primary key on name is what makes the REPLACE in updateOrInsertLocation act per
         * name.
         */
        private static final String LOCATION_TABLE_CREATE = "CREATE TABLE " + LOCATION_TABLE_NAME + " (" +
                NAME + " TEXT PRIMARY KEY, " +
                LATITUDE + " REAL, " +
                LONGITUDE + " REAL, " +
                TIME + " INTEGER);";
        /**
         * AUTOINCREMENT gives every new row a larger _id than any before it, which the tie-break
         * in getNotification relies on.
         */
        private static final String NOTIFICATION_TABLE_CREATE = "CREATE TABLE " + NOTIFICATION_TABLE_NAME + " (" +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                MESSAGE + " TEXT, " +
                EXPIRATION_TIME + " INTEGER, " +
                CREATED_TIME + " INTEGER);";

        AppOpenHelper(Context context) {
            super(context, "app.db", null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when app.db does not exist yet, and creates both tables together.
            db.execSQL(LOCATION_TABLE_CREATE);
            db.execSQL(NOTIFICATION_TABLE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
