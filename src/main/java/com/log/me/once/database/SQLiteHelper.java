/*
 * Stores a per-user log of recent activity in one SQLite table and reads it back. AddActivity acts
 * as an upsert keyed by activity type, activity id and user id: isActivityAlreadyExist decides
 * between updating the existing row and inserting a new one. getAllActivities returns the current
 * Config.user's rows newest first, and deleteActivity removes rows by the same three-part key. The
 * methods share one cached database handle, taken from onCreate or obtained lazily from
 * getWritableDatabase.
 */
package com.log.me.once.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.log.me.once.extension.Config;
import com.log.me.once.models.RecentActivityVC;

import java.util.ArrayList;

public class SQLiteHelper extends SQLiteOpenHelper {

    public final static int NOTE_ACTIVITY = 0;
    public final static int WALLET_ACTIVITY = 1;
    public final static int APP_ACTIVITY = 2;
    public final static int MUGSHOT_ACTIVITY = 3;
    public final static int PASSWORD_GENERATOR_ACTIVITY = 4;
    public final static int SECURE_BROWSING_ACTIVITY = 5;
    public final static int ANTI_THEFT_ACTIVITY = 6;
    public final static int INVITE_FRIEND = 7;
    public final static int SECURE_NOTE_ACTIVITY = 8;
    public final static int SECURE_WALLET_ACTIVITY = 9;
    public final int VIEW_DATA = 0;
    public final int ADD_DATA = 1;
    public final int EDIT_DATA = 2;


    private static final String TAG = "SQLiteHelper";
    final private static int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "LogMeOnce";
    final private Context context;
    /**
     * Cached handle shared by the methods below. It is filled by onCreate or onUpgrade, or by
     * getWritableDatabase on first use.
     */
    private SQLiteDatabase db;
    // table and column names for the recent activity table
    private String KEY_AUTO_ID = "autoId";
    private String KEY_USER_ID = "userId";
    private String KEY_ACTIVITY_ID = "id";
    private String KEY_DATA = "data";
    private String KEY_TIME = "timeStamp";
    private String KEY_IMG = "img_url";
    private String KEY_ACTIVITY_TYPE = "activityType";
    private String KEY_TASK_TYPE = "taskType";
    private String TABLE_RECENT_ACT = "RcenetActivityTable";
    // create table query for the recent activity table
    final private String CreateTableQuery_RecentActivity =
            "CREATE TABLE IF NOT EXISTS " + TABLE_RECENT_ACT + 
                    " ( "+KEY_AUTO_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    KEY_USER_ID + " TEXT,"+
                    KEY_ACTIVITY_ID + " INTEGER, "+
                    KEY_ACTIVITY_TYPE + " INTEGER, "+
                    KEY_TASK_TYPE + " INTEGER, "+
                    KEY_TIME+" LONG,"+
                    KEY_IMG + " TEXT,"+
                    KEY_DATA+" TEXT " + 
                    ");";

    /**
     * Opens nothing yet. SQLiteOpenHelper creates or opens the file lazily on the first
     * getWritableDatabase call, which is when onCreate runs.
     */
    public SQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        Log.e(TAG, "SQLiteHelper: Create : " + CreateTableQuery_RecentActivity);
        this.context = context;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // Keeping the handle the helper passes in lets later calls skip getWritableDatabase.
        this.db = db;
        Log.e(TAG + "onCreate: ", CreateTableQuery_RecentActivity);
        this.db.execSQL(CreateTableQuery_RecentActivity);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only caches the handle; the table layout is not touched here.
        this.db = db;
    }

    /**
     * The timestamp is always set to the current time, so re-adding an existing activity moves it
     * to the top of getAllActivities. Any exception is caught and printed, so the caller gets no
     * signal of failure.
     */
    public void AddActivity(RecentActivityVC activity) {
        try {
            if (db == null)
                db = this.getWritableDatabase();
            // Existence is tested by type, id and user. The update below uses the same three
            // columns in its WHERE clause, so it touches the same rows.
            boolean update = isActivityAlreadyExist(activity.getActivityType(), activity.getActivityId(), activity.getUserId());
            if (update) {
                ContentValues cValues = new ContentValues();
                // On update, the key columns and autoId keep their values; only task type, image,
                // time and data are replaced.
                cValues.put(KEY_TASK_TYPE, activity.getTaskType());
                cValues.put(KEY_IMG, activity.getImgUrl());
                cValues.put(KEY_TIME, System.currentTimeMillis());
                cValues.put(KEY_DATA, activity.getData());
                db.update(TABLE_RECENT_ACT, cValues, KEY_ACTIVITY_ID + " = ? AND " + KEY_ACTIVITY_TYPE + " = ? AND " + KEY_USER_ID + " = ?", new String[]{String.valueOf(activity.getActivityId()), String.valueOf(activity.getActivityType()), String.valueOf(activity.getUserId())});

            } else {
                ContentValues cValues = new ContentValues();
                cValues.put(KEY_USER_ID, activity.getUserId());
                cValues.put(KEY_ACTIVITY_ID, activity.getActivityId());
                cValues.put(KEY_ACTIVITY_TYPE, activity.getActivityType());
                cValues.put(KEY_TASK_TYPE, activity.getTaskType());
                cValues.put(KEY_IMG, activity.getImgUrl());
                cValues.put(KEY_TIME, System.currentTimeMillis());
                cValues.put(KEY_DATA, activity.getData());
                // insert returns the new row id, or -1 if the row could not be written.
                long rowAffected = db.insert(TABLE_RECENT_ACT, null, cValues);
                Log.e(TAG, "AddActivity: inserted" + rowAffected);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no user is loaded, and an empty list when the user has no rows. Rows are
     * ordered newest first by timeStamp.
     */
    public ArrayList<RecentActivityVC> getAllActivities() {
        if (Config.user == null)
            return null;
        String SelectQuery = "SELECT * FROM " + TABLE_RECENT_ACT + " WHERE " + KEY_USER_ID + " = ? ORDER BY " + KEY_TIME + " DESC";
        ArrayList<RecentActivityVC> list = new ArrayList<RecentActivityVC>();
        if (db == null)
            db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(SelectQuery, new String[]{String.valueOf(Config.user.getUserId())});
        if (cursor.moveToFirst()) {
            do {
                RecentActivityVC activity = new RecentActivityVC();
                // Columns are read by position, which relies on the order in the create query:
                // autoId, userId, id, activityType, taskType, timeStamp, img_url, data.
                activity.setAutoId(cursor.getInt(0));
                activity.setUserId(cursor.getString(1));
                activity.setActivityId(cursor.getInt(2));
                activity.setActivityType(cursor.getInt(3));
                activity.setTaskType(cursor.getInt(4));
                activity.setTimeStamp(cursor.getLong(5));
                activity.setImgUrl(cursor.getString(6));
                activity.setData(cursor.getString(7));
                list.add(activity);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * True when at least one row matches; moveToFirst only checks that a first row exists.
     */
    private boolean isActivityAlreadyExist(int activityType, int activityId, String userId) {
        // The two ints are written straight into the SQL text, while userId is bound as a
        // parameter.
        String selectQuery = "SELECT * FROM " + TABLE_RECENT_ACT + " WHERE " + KEY_ACTIVITY_TYPE + " = " + activityType + " AND " + KEY_ACTIVITY_ID + " = " + activityId + " AND " + KEY_USER_ID + " = ?";
        if (db == null)
            db = this.getWritableDatabase();
        // String.valueOf turns a null userId into the text "null", which is then bound as the
        // value to match.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(userId)});
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    /**
     * Deletes every row matching the type, id and user. Finding no match is not an error, and
     * exceptions from execSQL are printed and swallowed.
     */
    public void deleteActivity(int activityType, int activityId, String userId) {
        String deleteQuery = "DELETE FROM " + TABLE_RECENT_ACT + " WHERE " + KEY_ACTIVITY_TYPE + " = " + activityType + " AND " + KEY_ACTIVITY_ID + " = " + activityId + " AND " + KEY_USER_ID + " = ?";
        if (db == null)
            db = this.getWritableDatabase();
        try {
            db.execSQL(deleteQuery, new Object[]{String.valueOf(userId)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
