/*
 * Runs the app's SQLite reads and writes through one shared DatabaseHelper, scoping most
 * statements to the current account. getInstance creates the singleton once and, on every call,
 * loads the encrypted account id into the static userId if it is null; clearUserId drops it so the
 * next getInstance call reloads it. The SQL-string methods build "... WHERE user_id=?", append any
 * extra whereClause after AND as raw SQL and bind only the user id. Statement errors are logged
 * and swallowed, so a failing call returns 0 or does nothing instead of throwing.
 */
package com.samsung.srjo.redemption.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.model.LastUpdateTime;
import com.samsung.srjo.redemption.utilities.SamLogger;
import com.samsung.srjo.redemption.utilities.SamsungAccountManager;

import java.util.List;

/**
 * SyncDao - Executes Database transactions
 *
 */
public class SyncDao {

    protected static final String TAG = "SyncDao";
    protected static SyncDao instance;
    /**
     * Shared by every instance; the first constructor call creates it with the application
     * instance as context.
     */
    protected static DatabaseHelper mDatabaseHelper;
    /**
     * Encrypted account id bound to each user_id=? placeholder; static, so all callers share it
     * until clearUserId.
     */
    protected static String userId;

    /**
     * Protected so subclasses reuse the one static helper instead of opening another.
     */
    protected SyncDao() {
        if (mDatabaseHelper == null) {
            mDatabaseHelper = new DatabaseHelper(Redemption.getInstance());
        }
    }

    /**
     * Synchronized so concurrent first calls create a single instance; initUserId runs every time,
     * so a cleared or still-null id is retried on each call.
     */
    public static synchronized SyncDao getInstance() {
        if (instance == null) {
            instance = new SyncDao();
        }
        initUserId();
        return instance;
    }

    public static void clearUserId() {
        userId = null;
    }

    protected static void initUserId() {
        if (userId == null) {
            userId = SamsungAccountManager.getInstance().getEncryptedSamsungAccount();
        }
    }

    /**
     * Accepts null, in which case nothing happens.
     */
    protected void closeResources(Cursor cursor) {

        if (cursor != null) {
            cursor.close();
        }

    }

    /**
     * Updates the current user's rows with setValue and whereClause inserted verbatim; ("tbl_x",
     * "seen=1", "id=5") gives "UPDATE tbl_x SET seen=1 WHERE user_id=? AND id=5".
     */
    public void updateItem(String tableName, String setValue, String whereClause) {

        SQLiteDatabase sqLiteDatabase = null;
        try {
            sqLiteDatabase = mDatabaseHelper.getWritableDatabaseInternal();
            String query = "UPDATE " + tableName
                    + " SET " + setValue + " WHERE " +
                    "user_id=?";
            // A null or empty whereClause leaves only the user filter, so every row of that user
            // is updated.
            if (!TextUtils.isEmpty(whereClause)) {
                query += (" AND " + whereClause);
            }
            sqLiteDatabase.execSQL(query, new Object[]{userId});

        } catch (Exception e) {
            SamLogger.error(TAG, "updateItem() called with: tableName = [" + tableName + "], setValue = ["
                    + setValue + "], whereClause = [" + whereClause + "]", e);
        } finally {
            closeResources(null);
        }

    }

    /**
     * Same statement as above, but the userId parameter shadows the static field, so the given
     * account's rows are updated.
     */
    public void updateItem(String tableName, String setValue, String whereClause, String userId) {

        SQLiteDatabase sqLiteDatabase = null;
        try {
            sqLiteDatabase = mDatabaseHelper.getWritableDatabaseInternal();
            String query = "UPDATE " + tableName
                    + " SET " + setValue + " WHERE " +
                    "user_id=?";
            if (!TextUtils.isEmpty(whereClause)) {
                query += (" AND " + whereClause);
            }
            sqLiteDatabase.execSQL(query, new Object[]{userId});


        } catch (Exception e) {
            SamLogger.error(TAG, "updateItem() called with: tableName = [" + tableName + "], setValue = ["
                    + setValue + "], whereClause = [" + whereClause + "]", e);
        } finally {
            closeResources(null);
        }
    }

    /**
     * Deletes the current user's rows; a null whereClause removes all of them, which clearUserData
     * relies on.
     */
    public void deleteItem(String tableName, String whereClause) {

        SQLiteDatabase sqLiteDatabase = null;
        try {
            sqLiteDatabase = mDatabaseHelper.getWritableDatabaseInternal();
            String query = "DELETE FROM " + tableName + " WHERE " +
                    "user_id=?";
            if (!TextUtils.isEmpty(whereClause)) {
                query += (" AND " + whereClause);
            }

            sqLiteDatabase.execSQL(query, new Object[]{userId});

        } catch (Exception e) {
            SamLogger.error(TAG, "deleteItem() called with: tableName = [" + tableName + "], whereClause = ["
                    + whereClause + "]", e);
        } finally {
            closeResources(null);
        }


    }

    /**
     * Like the two-argument version, but bound to the passed userId, which shadows the static
     * field.
     */
    public void deleteItem(String tableName, String whereClause, String userId) {

        SQLiteDatabase sqLiteDatabase = null;
        try {
            sqLiteDatabase = mDatabaseHelper.getWritableDatabaseInternal();
            String query = "DELETE FROM " + tableName + " WHERE " +
                    "user_id=?";
            if (!TextUtils.isEmpty(whereClause)) {
                query += (" AND " + whereClause);
            }

            sqLiteDatabase.execSQL(query, new Object[]{userId});

        } catch (Exception e) {
            SamLogger.error(TAG, "deleteItem() called with: tableName = [" + tableName + "], whereClause = ["
                    + whereClause + "]", e);
        } finally {
            closeResources(null);
        }


    }


    /**
     * Counts the current user's rows matching whereClause; returns 0 when no row comes back or the
     * query throws.
     */
    public int getItemCount(String tablename, String whereClause) {
        Cursor cursor = null;
        int count = 0;

        try {

            SQLiteDatabase sqLiteDatabase = mDatabaseHelper.getReadableDatabase();

            String query = "SELECT COUNT(*) FROM " + tablename + " WHERE " +
                    "user_id=?";

            if (!TextUtils.isEmpty(whereClause)) {
                query += (" AND " + whereClause);
            }

            cursor = sqLiteDatabase.rawQuery(query, new String[]{userId});


            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }

        } catch (Exception e) {
            SamLogger.error(TAG, "getItemCount() called with: tableName = [" + tablename + "], whereClause = ["
                    + whereClause + "]", e);
        } finally {
            closeResources(cursor);
        }

        return count;

    }

    /**
     * Inserts each non-null ContentValues inside one transaction; a null list throws on iteration,
     * which is caught and logged.
     */
    public void addItemMultiple(String tablename, List<ContentValues> contentValues) {
        SQLiteDatabase sqLiteDatabase = null;

        try {
            sqLiteDatabase = mDatabaseHelper.getWritableDatabaseInternal();
            sqLiteDatabase.beginTransaction();

            for (ContentValues cv : contentValues) {
                if (cv != null)
                    sqLiteDatabase.insert(tablename, null, cv);
            }

        } catch (Exception e) {
            SamLogger.error(TAG, "addItemMultiple() called with: tableName = [" + tablename + "], contentValues = [" + contentValues + "]", e);
        } finally {
            if (sqLiteDatabase != null) {
                // Marked successful even after an exception, so rows inserted before the failure
                // are committed; insert signals a failed row by returning -1 rather than throwing,
                // so such rows are simply absent.
                sqLiteDatabase.setTransactionSuccessful();
                sqLiteDatabase.endTransaction();
            }
            closeResources(null);
        }

    }

    /**
     * Single insert in a transaction that is committed the same way as in addItemMultiple.
     */
    public void addItem(String tablename, ContentValues contentValues) {
        SQLiteDatabase sqLiteDatabase = null;
        try {
            sqLiteDatabase = mDatabaseHelper.getWritableDatabaseInternal();
            sqLiteDatabase.beginTransaction();

            if (contentValues != null)
                sqLiteDatabase.insert(tablename, null, contentValues);

        } catch (Exception e) {
            SamLogger.error(TAG, "addItem() called with: tableName = [" + tablename + "], contentValues = [" + contentValues + "]", e);
        } finally {
            if (sqLiteDatabase != null) {
                sqLiteDatabase.setTransactionSuccessful();
                sqLiteDatabase.endTransaction();
            }
            closeResources(null);
        }
    }

    /**
     * No user_id filter is added here: whereClause alone selects rows, and null updates every row
     * of the table. Returns the affected-row count, or 0 if the update threw.
     */
    public long updateItem(String tablename, String whereClause, ContentValues contentValues) {
        SQLiteDatabase sqLiteDatabase = null;
        int updateSucceed = 0;

        try {
            sqLiteDatabase = mDatabaseHelper.getWritableDatabaseInternal();

            updateSucceed = sqLiteDatabase.update(tablename, contentValues, whereClause, null);
        } catch (Exception e) {
            SamLogger.error(TAG, "updateItem() called with: tableName = [" + tablename + "], " +
                    "whereClause = [" + whereClause + "], contentValues = [" + contentValues + "]", e);
        } finally {
            closeResources(null);
        }
        return updateSucceed;
    }

    /**
     * Removes the current user's follow, history and purchase rows, plus their playlist items and
     * playlists except those of type 2, which are kept.
     */
    public void clearUserData() {
        getInstance().deleteItem("tbl_follow_list", null);
        getInstance().deleteItem("tbl_history_item_info", null);
        getInstance().deleteItem("tbl_purchased_item_info", null);
        getInstance().deleteItem("tbl_playlist_item_info", "item_type<>2");
        getInstance().deleteItem("tbl_playlist_info", "type<>2");
    }

    /**
     * Replaces the current user's stored sync time by deleting their rows and inserting the new
     * value; returns the new row id, -1 if insert fails, or 0 if an exception is thrown first.
     */
    public long saveLastUpdateTime(long updateTime) {
        LastUpdateTime lastUpdateTime = new LastUpdateTime(updateTime);
        SQLiteDatabase sqLiteDatabase = null;
        long lastId = 0;

        try {
            sqLiteDatabase = mDatabaseHelper.getWritableDatabaseInternal();
            // The delete runs outside any transaction before the insert, so a failed insert leaves
            // the user with no stored time and getLastUpdateTime then returns 0.
            deleteLastUpdateTime();
            lastId = sqLiteDatabase.insert("last_update_time", null, lastUpdateTime.getContentValues());

        } catch (Exception e) {
            SamLogger.error(TAG, "saveLastUpdateTime() called with: time = [" + updateTime + "]", e);
        }
        return lastId;
    }

    /**
     * Sorting by "time DESC" makes the first row the newest, so this returns the user's largest
     * stored time, or 0 when none exists or the query fails.
     */
    public long getLastUpdateTime() {
        long lastUpdateTime = 0;
        Cursor cursor = null;
        try {
            cursor = mDatabaseHelper.getReadableDatabase().query("last_update_time",
                    null, "user_id=?", new String[]{userId}, null, null, "time DESC");
            if (cursor != null && cursor.moveToFirst()) {
                lastUpdateTime = cursor.getLong(cursor.getColumnIndex("time"));
            }
        } catch (Exception e) {
            SamLogger.error(TAG, "getLastUpdateTime() called", e);
        } finally {
            closeResources(cursor);
        }
        return lastUpdateTime;
    }

    /**
     * Errors here are only logged, and saveLastUpdateTime still goes on to insert.
     */
    private void deleteLastUpdateTime() {
        try {
            SQLiteDatabase sqLiteDatabase = mDatabaseHelper.getWritableDatabaseInternal();
            sqLiteDatabase.delete("last_update_time", "user_id=?", new String[]{userId});
        } catch (Exception e) {
            SamLogger.error(TAG, "Exception", e);
        }

    }

}
