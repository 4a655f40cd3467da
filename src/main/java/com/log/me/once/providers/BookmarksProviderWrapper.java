package com.log.me.once.providers;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.log.me.once.activities.EditBookmarkActivity;

/**
 * History and bookmarks of the in-app browsers, kept in the app's own SQLite file: one row per
 * address and browser, with its visit count, last visit and bookmark flag. Rows of the secure
 * browser (private) and of the regular browser are kept apart. The ContentResolver parameters
 * are part of the callers' signatures; everything is read from and written to this table.
 */
public class BookmarksProviderWrapper {
    public static final String TABLE = "bookmarks";
    public static final String ID = "_id";
    public static final String TITLE = "title";
    public static final String URL = "url";
    public static final String VISITS = "visits";
    public static final String LAST_VISITED = "last_visited";
    public static final String BOOKMARK = "bookmark";
    public static final String IS_PRIVATE = "is_private";

    private static final String[] COLUMNS = {ID, TITLE, URL};

    private static DatabaseHelper helper;
    private static Context helperContext;

    /**
     * The helper follows the application context, so a new application object opens its own
     * file.
     */
    private static synchronized SQLiteDatabase getDatabase(Context context) {
        Context appContext = context.getApplicationContext();
        if (helper == null || helperContext != appContext) {
            helper = new DatabaseHelper(appContext);
            helperContext = appContext;
        }
        return helper.getWritableDatabase();
    }

    private static String flag(boolean value) {
        return value ? "1" : "0";
    }

    /**
     * Visited addresses of one browser, most recent first, with the columns _id, title and url.
     */
    public static Cursor getStockHistory(ContentResolver contentResolver, Activity activity, boolean isPrivate) {
        return getDatabase(activity).query(TABLE, COLUMNS, VISITS + " > 0 AND " + IS_PRIVATE + " = ?",
                new String[]{flag(isPrivate)}, null, null, LAST_VISITED + " DESC");
    }

    /**
     * Bookmarks of one browser, by title, with the columns _id, title and url.
     */
    public static Cursor getBookmarks(Context context, boolean isPrivate) {
        return getDatabase(context).query(TABLE, COLUMNS, BOOKMARK + " = 1 AND " + IS_PRIVATE + " = ?",
                new String[]{flag(isPrivate)}, null, null, TITLE + " COLLATE NOCASE");
    }

    /**
     * Records a visit. The row of the address, or of the address first asked for before a
     * redirect (originalUrl), gets the final address, the page title and one more visit; an
     * unknown address gets a new row. A page without a title is listed under its address.
     */
    public static void updateHistory(ContentResolver contentResolver, String title, String url, String originalUrl,
                                     Activity activity, boolean isPrivate) {
        if (url == null || url.length() == 0)
            return;
        SQLiteDatabase db = getDatabase(activity);
        String original = originalUrl != null ? originalUrl : url;
        ContentValues values = new ContentValues();
        values.put(TITLE, title != null && title.length() > 0 ? title : url);
        values.put(URL, url);
        values.put(LAST_VISITED, System.currentTimeMillis());
        Cursor cursor = db.rawQuery("SELECT " + ID + ", " + VISITS + " FROM " + TABLE + " WHERE " + IS_PRIVATE
                        + " = ? AND (" + URL + " = ? OR " + URL + " = ?) ORDER BY " + URL + " = ? DESC LIMIT 1",
                new String[]{flag(isPrivate), url, original, url});
        try {
            if (cursor.moveToFirst()) {
                values.put(VISITS, cursor.getInt(1) + 1);
                db.update(TABLE, values, ID + " = ?", new String[]{String.valueOf(cursor.getLong(0))});
            } else {
                values.put(VISITS, 1);
                values.put(BOOKMARK, 0);
                values.put(IS_PRIVATE, isPrivate ? 1 : 0);
                db.insert(TABLE, null, values);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Saves a bookmark from EditBookmarkActivity. An existing row id is updated with the title,
     * address and flag; otherwise the row of that address in the same browser gets them, or a
     * new bookmark row is added. isPrivate null counts as the regular browser.
     */
    public static void setAsBookmark(ContentResolver contentResolver, long id, String title, String url,
                                     boolean isBookmark, Boolean isPrivate, EditBookmarkActivity activity) {
        boolean inPrivate = isPrivate != null && isPrivate;
        SQLiteDatabase db = getDatabase(activity);
        ContentValues values = new ContentValues();
        values.put(TITLE, title != null && title.length() > 0 ? title : url);
        values.put(URL, url);
        values.put(BOOKMARK, isBookmark ? 1 : 0);
        int updated = 0;
        if (id != -1) {
            updated = db.update(TABLE, values, ID + " = ?", new String[]{String.valueOf(id)});
        }
        if (updated == 0) {
            updated = db.update(TABLE, values, URL + " = ? AND " + IS_PRIVATE + " = ?",
                    new String[]{url, flag(inPrivate)});
        }
        if (updated == 0 && isBookmark) {
            values.put(VISITS, 0);
            values.put(LAST_VISITED, 0);
            values.put(IS_PRIVATE, inPrivate ? 1 : 0);
            db.insert(TABLE, null, values);
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "bookmarks.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + TITLE + " TEXT, " + URL + " TEXT NOT NULL, "
                    + VISITS + " INTEGER NOT NULL DEFAULT 0, " + LAST_VISITED + " INTEGER NOT NULL DEFAULT 0, "
                    + BOOKMARK + " INTEGER NOT NULL DEFAULT 0, " + IS_PRIVATE + " INTEGER NOT NULL DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
