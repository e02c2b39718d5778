/*
 * Implements the notification DAO on a Room database, using SQL for the NotificationCenterItem
 * table. The constructor builds three statement adapters, for insert, delete and update; each
 * binds an item's fields to numbered placeholders, and the write methods run them inside a
 * transaction. The read methods acquire a pooled query, bind its arguments and copy cursor columns
 * into a new item through its setters. They release both cursor and query in finally, and return
 * null, or an empty list, when no row matches.
 */
package com.samsung.srjo.redemption.interfaces;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.samsung.srjo.redemption.model.NotificationCenterItem;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class NotificationCenterDao_Impl implements NotificationCenterDao {
    /**
     * Database that every statement and query in this class runs against; all three adapters are
     * built on it.
     */
    private final RoomDatabase __db;

    private final EntityInsertionAdapter __insertionAdapterOfNotificationCenterItem;

    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfNotificationCenterItem;

    private final EntityDeletionOrUpdateAdapter __updateAdapterOfNotificationCenterItem;

    /**
     * Each adapter pairs the SQL text from createQuery with a bind method that fills that SQL's
     * placeholders from one item.
     */
    public NotificationCenterDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfNotificationCenterItem = new EntityInsertionAdapter<NotificationCenterItem>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) sends NULL instead of 0 for the key, so an item whose
                // notificationId is still 0 is inserted without an explicit key. OR ABORT makes
                // any constraint conflict fail the statement with an error.
                return "INSERT OR ABORT INTO `NotificationCenterItem`(`notificationId`,`status`,`type`,`campaignId`,`jsonString`,`date`,`schedule`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, NotificationCenterItem value) {
                // Placeholder indexes follow the column order in the INSERT text; changing one
                // without the other would store fields in the wrong columns.
                stmt.bindLong(1, value.getNotificationId());
                stmt.bindLong(2, value.getStatus());
                // Unset string fields are bound with bindNull, because bindString does not accept
                // null.
                if (value.getType() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getType());
                }
                if (value.getCampaignId() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getCampaignId());
                }
                if (value.getJsonString() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getJsonString());
                }
                // date and schedule are bound as longs, the same type the read methods load them
                // back with via getLong.
                stmt.bindLong(6, value.getDate());
                stmt.bindLong(7, value.getSchedule());
            }
        };
        this.__deletionAdapterOfNotificationCenterItem = new EntityDeletionOrUpdateAdapter<NotificationCenterItem>(__db) {
            @Override
            public String createQuery() {
                // Only the key is bound, so a row is deleted even if its other fields differ from
                // the item; an id with no stored row deletes nothing.
                return "DELETE FROM `NotificationCenterItem` WHERE `notificationId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, NotificationCenterItem value) {
                stmt.bindLong(1, value.getNotificationId());
            }
        };
        this.__updateAdapterOfNotificationCenterItem = new EntityDeletionOrUpdateAdapter<NotificationCenterItem>(__db) {
            @Override
            public String createQuery() {
                // Rewrites every column of the row whose notificationId equals the item's id. The
                // key appears twice, as SET value 1 and WHERE value 8, both bound from the same
                // getter.
                return "UPDATE OR ABORT `NotificationCenterItem` SET `notificationId` = ?,`status` = ?,`type` = ?,`campaignId` = ?,`jsonString` = ?,`date` = ?,`schedule` = ? WHERE `notificationId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, NotificationCenterItem value) {
                stmt.bindLong(1, value.getNotificationId());
                stmt.bindLong(2, value.getStatus());
                if (value.getType() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getType());
                }
                if (value.getCampaignId() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getCampaignId());
                }
                if (value.getJsonString() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getJsonString());
                }
                stmt.bindLong(6, value.getDate());
                stmt.bindLong(7, value.getSchedule());
                // Index 8 feeds the WHERE clause; an item with no stored row updates nothing and
                // raises no error.
                stmt.bindLong(8, value.getNotificationId());
            }
        };
    }

    @Override
    public void insertNotification(NotificationCenterItem... item) {
        // The transaction makes a multi-item insert all-or-nothing. If one row throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back the rows already
        // written.
        __db.beginTransaction();
        try {
            __insertionAdapterOfNotificationCenterItem.insert(item);
            // Must run before endTransaction in the finally block, or the work is discarded.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteNotification(NotificationCenterItem item) {
        __db.beginTransaction();
        try {
            // handle deletes the single item; its count of changed rows is not used.
            __deletionAdapterOfNotificationCenterItem.handle(item);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void updateNotification(NotificationCenterItem... item) {
        __db.beginTransaction();
        try {
            // handleMultiple runs the UPDATE once per item, all within this one transaction.
            __updateAdapterOfNotificationCenterItem.handleMultiple(item);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public NotificationCenterItem fetchNotificationByDate() {
        // Only the newest row is returned: with date DESC ordering, the first cursor row has the
        // largest date. Ties come in an order SQLite does not fix.
        final String _sql = "SELECT * FROM NotificationCenterItem ORDER BY date DESC";
        // The 0 is the number of bound arguments; the pooled query must be released after use,
        // which the finally block does.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = __db.query(_statement);
        try {
            // getColumnIndexOrThrow raises IllegalArgumentException if the table lacks a column,
            // rather than reading from index -1.
            final int _cursorIndexOfNotificationId = _cursor.getColumnIndexOrThrow("notificationId");
            final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
            final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
            final int _cursorIndexOfCampaignId = _cursor.getColumnIndexOrThrow("campaignId");
            final int _cursorIndexOfJsonString = _cursor.getColumnIndexOrThrow("jsonString");
            final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
            final int _cursorIndexOfSchedule = _cursor.getColumnIndexOrThrow("schedule");
            final NotificationCenterItem _result;
            // An empty table gives the cursor no first row, so the method returns null and callers
            // must check for it.
            if(_cursor.moveToFirst()) {
                _result = new NotificationCenterItem();
                _result.setNotificationId(_cursor.getInt(_cursorIndexOfNotificationId));
                _result.setStatus(_cursor.getInt(_cursorIndexOfStatus));
                _result.setType(_cursor.getString(_cursorIndexOfType));
                _result.setCampaignId(_cursor.getString(_cursorIndexOfCampaignId));
                _result.setJsonString(_cursor.getString(_cursorIndexOfJsonString));
                _result.setDate(_cursor.getLong(_cursorIndexOfDate));
                _result.setSchedule(_cursor.getLong(_cursorIndexOfSchedule));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // Closing the cursor and releasing the statement in finally returns the query to the
            // pool even when the mapping throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public NotificationCenterItem fetchNotificationById(String id) {
        // The lookup matches the campaignId column, not notificationId. Only the first matching
        // row is returned, and which one that is among several is not ordered.
        final String _sql = "SELECT * FROM NotificationCenterItem WHERE campaignId == ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        // A null id binds NULL, and campaignId == NULL is never true in SQL, so a null argument
        // always yields null.
        if (id == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, id);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfNotificationId = _cursor.getColumnIndexOrThrow("notificationId");
            final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
            final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
            final int _cursorIndexOfCampaignId = _cursor.getColumnIndexOrThrow("campaignId");
            final int _cursorIndexOfJsonString = _cursor.getColumnIndexOrThrow("jsonString");
            final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
            final int _cursorIndexOfSchedule = _cursor.getColumnIndexOrThrow("schedule");
            final NotificationCenterItem _result;
            // No match returns null rather than throwing.
            if(_cursor.moveToFirst()) {
                _result = new NotificationCenterItem();
                _result.setNotificationId(_cursor.getInt(_cursorIndexOfNotificationId));
                _result.setStatus(_cursor.getInt(_cursorIndexOfStatus));
                _result.setType(_cursor.getString(_cursorIndexOfType));
                _result.setCampaignId(_cursor.getString(_cursorIndexOfCampaignId));
                _result.setJsonString(_cursor.getString(_cursorIndexOfJsonString));
                _result.setDate(_cursor.getLong(_cursorIndexOfDate));
                _result.setSchedule(_cursor.getLong(_cursorIndexOfSchedule));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<NotificationCenterItem> fetchNotificationByStatus(int status) {
        final String _sql = "SELECT * FROM NotificationCenterItem WHERE status == ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        // status is the only argument and binds to placeholder 1.
        int _argIndex = 1;
        _statement.bindLong(_argIndex, status);
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfNotificationId = _cursor.getColumnIndexOrThrow("notificationId");
            final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
            final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
            final int _cursorIndexOfCampaignId = _cursor.getColumnIndexOrThrow("campaignId");
            final int _cursorIndexOfJsonString = _cursor.getColumnIndexOrThrow("jsonString");
            final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
            final int _cursorIndexOfSchedule = _cursor.getColumnIndexOrThrow("schedule");
            // The list is presized to the cursor's row count; with no matching rows it stays empty
            // and is returned, never null.
            final List<NotificationCenterItem> _result = new ArrayList<NotificationCenterItem>(_cursor.getCount());
            // The cursor starts before the first row, so moveToNext maps each matching row in
            // turn, each into a new item.
            while(_cursor.moveToNext()) {
                final NotificationCenterItem _item;
                _item = new NotificationCenterItem();
                _item.setNotificationId(_cursor.getInt(_cursorIndexOfNotificationId));
                _item.setStatus(_cursor.getInt(_cursorIndexOfStatus));
                _item.setType(_cursor.getString(_cursorIndexOfType));
                _item.setCampaignId(_cursor.getString(_cursorIndexOfCampaignId));
                _item.setJsonString(_cursor.getString(_cursorIndexOfJsonString));
                _item.setDate(_cursor.getLong(_cursorIndexOfDate));
                _item.setSchedule(_cursor.getLong(_cursorIndexOfSchedule));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public NotificationCenterItem fetchNotificationToDate(long date) {
        // Matches strictly later dates, so a row dated exactly date is excluded. With rows dated
        // 100 and 200, a date of 100 returns the 200 row, and a date of 200 returns null.
        final String _sql = "SELECT * FROM NotificationCenterItem WHERE date > ? ORDER BY date DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, date);
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfNotificationId = _cursor.getColumnIndexOrThrow("notificationId");
            final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
            final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
            final int _cursorIndexOfCampaignId = _cursor.getColumnIndexOrThrow("campaignId");
            final int _cursorIndexOfJsonString = _cursor.getColumnIndexOrThrow("jsonString");
            final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
            final int _cursorIndexOfSchedule = _cursor.getColumnIndexOrThrow("schedule");
            final NotificationCenterItem _result;
            // Only the first row in descending order, the newest one after the threshold, is
            // mapped; later rows are ignored.
            if(_cursor.moveToFirst()) {
                _result = new NotificationCenterItem();
                _result.setNotificationId(_cursor.getInt(_cursorIndexOfNotificationId));
                _result.setStatus(_cursor.getInt(_cursorIndexOfStatus));
                _result.setType(_cursor.getString(_cursorIndexOfType));
                _result.setCampaignId(_cursor.getString(_cursorIndexOfCampaignId));
                _result.setJsonString(_cursor.getString(_cursorIndexOfJsonString));
                _result.setDate(_cursor.getLong(_cursorIndexOfDate));
                _result.setSchedule(_cursor.getLong(_cursorIndexOfSchedule));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
