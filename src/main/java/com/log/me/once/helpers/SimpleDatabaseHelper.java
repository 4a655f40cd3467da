package com.log.me.once.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SimpleDatabaseHelper
 * <p/>
 * Helper class to simplify database access.
 **/
public class SimpleDatabaseHelper {

    private SQLiteOpenHelper _openHelper;

    /**
     * Create a new SimpleDatabaseHelper and get access to readable and
     * writeable databases.
     *
     * @param context The Context within which to work, used to create the DB
     */
    public SimpleDatabaseHelper(Context context) {
        this._openHelper = new SimpleSQLiteOpenHelper(context);
    }

    // get one photo
    public byte[] getScreenshot(int id) {
        SQLiteDatabase db = this._openHelper.getReadableDatabase();
        if (db == null) {
            return null;
        }

        // Column 1 is bytes, per the column order in onCreate. Only the first matching row is
        // returned.
        Cursor c = db.rawQuery("select * from screenshots where screenshot_id = \'" + id + "\'", null);
        try {
            while (c.moveToNext()) {
                return c.getBlob(1);
            }
            return null;
        } finally {
            c.close();
        }
    }

    // get one photo
    public byte[] getCameraPic() {
        SQLiteDatabase db = this._openHelper.getReadableDatabase();
        if (db == null) {
            return null;
        }

        // Camera pictures use one slot, always id 0.
        Cursor c = db.rawQuery("select * from camera_pics where camera_pic_id = 0", null);
        try {
            while (c.moveToNext()) {
                return c.getBlob(1);
            }
            return null;
        } finally {
            c.close();
        }
    }

    /**
     * Returns an empty ContentValues when no row matches. Returns null only when no database is
     * available.
     */
    public ContentValues get(long _id) {
        // Lookup the database we'll be reading from
        SQLiteDatabase db = this._openHelper.getReadableDatabase();
        if (db == null) {
            return null;
        }

        // Construct a ContentValues for the result
        ContentValues row = new ContentValues();

        // Perform a SQL query to get back the matching data
        Cursor cur = db.rawQuery("select title, priority from todos where _id = ?", new String[]{String.valueOf(_id)});

        // Only the first matching row is used
        if (cur.moveToNext()) {
            row.put("title", cur.getString(0));
            row.put("priority", cur.getInt(1));
        }

        // Clean up
        cur.close();
        db.close();

        return row;
    }

    /**
     * Returns the new row id, -1 if the insert fails, or 0 with no database.
     */
    public long add(String title, String location, String password, String created) {
        // Lookup the database we'll be writing to
        SQLiteDatabase db = this._openHelper.getWritableDatabase();
        if (db == null) {
            return 0;
        }
        // Construct a ContentValues with all the data for this row
        ContentValues row = new ContentValues();

        row.put("title", title);
        row.put("location", location);
        row.put("password", password);
        row.put("created", created);

        // Perform the insert and return the results
        long ret = db.insert("albums", null, row);
        db.close();
        return ret;
    }

    public void addPhoto(int screenshot_id, byte[] bytes) {

        SQLiteDatabase db = this._openHelper.getWritableDatabase();

        ContentValues row = new ContentValues();

        row.put("screenshot_id", screenshot_id);
        row.put("bytes", bytes);
        // The table has no unique key, so lookup-then-update keeps one row per id. A plain insert
        // would add duplicates.
        if (getScreenshot(screenshot_id) == null) {
            db.insert("screenshots", null, row);
        } else {
            String[] selectionArgs = {String.valueOf(screenshot_id)};
            db.update("screenshots", row, "screenshot_id = ?", selectionArgs);
        }
        db.close();
    }

    public void addCameraPic(byte[] bytes) {

        SQLiteDatabase db = this._openHelper.getWritableDatabase();
        ContentValues row = new ContentValues();

        // A new picture always replaces the previous one in slot 0.
        int camera_pic_id = 0;
        row.put("camera_pic_id", camera_pic_id);
        row.put("bytes", bytes);
        if (getCameraPic() == null) {
            db.insert("camera_pics", null, row);
        } else {
            String[] selectionArgs = {String.valueOf(camera_pic_id)};
            db.update("camera_pics", row, "camera_pic_id = ?", selectionArgs);
        }
        db.close();
    }

    public void addMugshot(byte[] bytes) {
        SQLiteDatabase db = this._openHelper.getWritableDatabase();
        ContentValues row = new ContentValues();

        int mugshot_id = 0;
        row.put("mugshot_id", mugshot_id);
        row.put("bytes", bytes);
        // check whether a mugshot row is already stored
        Cursor c = db.rawQuery("select * from mugshot where mugshot_id = 0", null);
        boolean exists = c.moveToNext();
        c.close();
        if (!exists) {
            db.insert("mugshot", null, row);
        } else {
            String[] selectionArgs = {String.valueOf(mugshot_id)};
            db.update("mugshot", row, "mugshot_id = ?", selectionArgs);
        }
        db.close();
    }

    /**
     * Implementation detail, a proper SQLiteOpenHelper. This can be used to
     * manage lifecycle of the database, as well as provides access to a cached
     * database connection.
     */
    class SimpleSQLiteOpenHelper extends SQLiteOpenHelper {
        SimpleSQLiteOpenHelper(Context context) {
            // Version 2 added the todos and albums tables. Every table is created "if not exists",
            // so onUpgrade runs onCreate again to add the missing ones.
            super(context, "lmo.db", null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // table for mug shots
            db.execSQL("create table if not exists mugshot (" +
                    "mugshot_id integer" +
                    ", bytes BLOB " +
                    ")");

            // table for camera pictures
            db.execSQL("create table if not exists camera_pics (" +
                    "camera_pic_id integer" +
                    ", bytes BLOB " +
                    ")");

            // table for screenshots
            db.execSQL("create table if not exists screenshots (" +
                    "screenshot_id integer" +
                    ", bytes BLOB" +
                    ")");

            // tables for get and add
            db.execSQL("create table if not exists todos (" +
                    "_id integer primary key autoincrement" +
                    ", title text" +
                    ", priority integer" +
                    ")");
            db.execSQL("create table if not exists albums (" +
                    "_id integer primary key autoincrement" +
                    ", title text" +
                    ", location text" +
                    ", password text" +
                    ", created text" +
                    ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onCreate(db);
        }
    }
}
