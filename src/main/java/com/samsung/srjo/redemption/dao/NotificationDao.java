/*
 * Stores and reads notification rows in the tbl_notifications SQLite table, keyed by item id and
 * notification type id. A single shared instance, created lazily by either getInstance overload,
 * owns a static DatabaseHelper. Each method asks that helper for a writable database, runs a
 * delete, insert or query, and logs and swallows any exception, so callers get a default value (0
 * or an empty list) instead. Adding a notification first deletes rows with the same item id, so an
 * item added twice keeps only the newer row.
 */
package com.samsung.srjo.redemption.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.NotificationType;
import com.samsung.srjo.redemption.model.NotificationItem;
import com.samsung.srjo.redemption.utilities.SamLogger;

import java.util.ArrayList;
import java.util.List;

public class NotificationDao {

    private final String TAG = NotificationDao.class.getSimpleName();

    private NotificationDao() {
        // no implementation needed
    }

    private static NotificationDao instance;
    private static DatabaseHelper mDatabaseHelper;

    /**
     * Builds the helper from the application instance only on the first call. Later calls return
     * the existing object unchanged.
     */
    public static NotificationDao getInstance() {
        if (instance == null) {
            instance = new NotificationDao();
            mDatabaseHelper = new DatabaseHelper(Redemption.getInstance());
        }
        return instance;
    }

    /**
     * Whichever overload runs first decides the context the helper is built with. Once an instance
     * exists, the given context is ignored.
     */
    public static NotificationDao getInstance(Context c) {
        if (instance == null) {
            instance = new NotificationDao();
            mDatabaseHelper = new DatabaseHelper(c);
        }
        return instance;
    }

    private void closeResources(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    public long addNotification(NotificationItem item) {
        /**
         * Replace any stored notification for the same item with the given one
         *
         */
        SQLiteDatabase db = null;
        long notificationId = 0;
        try {
            db = mDatabaseHelper.getWritableDatabaseInternal();
            // The delete count stored here is overwritten by the insert result on the next line.
            // The method therefore returns the new row id, -1 if the insert fails, or 0 if an
            // exception was thrown.
            notificationId = db.delete("tbl_notifications", "item_id=?", new String[]{String.valueOf(item.getItemId())});
            notificationId = db.insert("tbl_notifications", null, item.getContentValues());
        } catch (Exception e) {
            SamLogger.error(TAG, "there was exception inserting new notification", e);
        } finally {
            closeResources(null);
        }
        return notificationId;
    }

    public void clearNotifications(NotificationType... notificationTypes) {
        /**
         * Delete notification types specified
         * Remove all if none is specified
         *
         */
        SQLiteDatabase db;
        try {
            db = mDatabaseHelper.getWritableDatabaseInternal();
            // A null or empty varargs array falls through to the delete-all branch. Passing two
            // types, for example, runs two separate deletes, one per type id.
            if (notificationTypes != null && notificationTypes.length > 0) {
                for (NotificationType type : notificationTypes) {
                    db.delete("tbl_notifications", "type_id=?", new String[]{String.valueOf(type.getId())});
                }
            } else {
                db.delete("tbl_notifications", null, null);
            }
        } catch (Exception e) {
            SamLogger.error(TAG, "there was exception deleting notifications", e);
        } finally {
            closeResources(null);
        }
    }

    public int getNotificationCountOfType(NotificationType notificationType) {
        SQLiteDatabase db;
        Cursor cursor = null;
        try {
            db = mDatabaseHelper.getWritableDatabaseInternal();
            cursor = db.query("tbl_notifications", null, "type_id=?", new String[]{String.valueOf(notificationType.getId())}, null, null, null);
            // moveToFirst returns false on an empty result, so no match yields the fallback 0
            // below rather than a count from the cursor.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getCount();
            }
        } catch (Exception e) {
            SamLogger.error(TAG, "there was exception getting magazines list", e);
        } finally {
            closeResources(cursor);
        }
        return 0;
    }

    public void clearNotification(String itemId, NotificationType notificationType) {
        /**
         * Delete notification for the given item of given type
         *
         */
        SQLiteDatabase db;
        try {
            db = mDatabaseHelper.getWritableDatabaseInternal();
            // Both item id and type id must match, so notifications of other types for the same
            // item remain.
            db.delete("tbl_notifications", "item_id=? AND type_id=?", new String[]{itemId, String.valueOf(notificationType.getId())});
        } catch (Exception e) {
            SamLogger.error(TAG, "there was exception deleting notifications", e);
        } finally {
            closeResources(null);
        }
    }

    public List<String> getNotificationByType(NotificationType notificationType) {
        /**
         * Get the item ids of all notifications of the given type
         * @param notificationType The type of the notification
         * @return List<String> containing the item ids of the corresponding notifications
         *
         */
        List<String> entry = new ArrayList<String>();
        SQLiteDatabase db;
        Cursor cursor = null;
        try {
            db = mDatabaseHelper.getWritableDatabaseInternal();
            cursor = db.query("tbl_notifications", null, "type_id=?", new String[]{String.valueOf(notificationType.getId())}, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Reads only the item_id column from each row, looking its index up by name on
                    // every iteration.
                    String magazine = cursor.getString(cursor.getColumnIndex("item_id"));
                    entry.add(magazine);
                }
            }
        } catch (Exception e) {
            SamLogger.error(TAG, "there was exception getting magazines list", e);
        } finally {
            closeResources(cursor);
        }
        // Returns an empty list when nothing matches or the query throws.
        return entry;
    }
}
