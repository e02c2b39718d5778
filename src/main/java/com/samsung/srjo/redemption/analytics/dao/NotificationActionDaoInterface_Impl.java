/*
 * Stores, reads, counts and clears NotificationAction rows in notification_action_tbl through the
 * RoomDatabase passed to the constructor. The constructor builds two reusable statements, an
 * insert adapter and a delete statement, which the write methods share; each read builds a fresh
 * query. Writes run inside a transaction that commits only when the statement finishes without
 * throwing. Every read or write returns its cursor or statement in a finally block. Scope values
 * cross the column boundary as integers through ScopeConverter, in both directions.
 */
package com.samsung.srjo.redemption.analytics.dao;

import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.samsung.srjo.redemption.analytics.model.NotificationAction;
import com.samsung.srjo.redemption.analytics.model.ScopeConverter;

public class NotificationActionDaoInterface_Impl implements NotificationActionDaoInterface {
    public NotificationActionDaoInterface_Impl(RoomDatabase database) {
        __db = database;
        // The adapter binds one entity per execution; its sixteen placeholders match the sixteen
        // columns, in the same order as the bind calls below.
        __insertionAdapterOfNotificationAction = new EntityInsertionAdapter<NotificationAction>(database) {
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so an entity with id 0 stores NULL in
                // the id column instead of 0; OR REPLACE overwrites a row that clashes on a unique
                // column rather than failing the insert.
                return "INSERT OR REPLACE INTO `notification_action_tbl`(`id`,`action`,`actionItemId`,`clickSource`,`scope`,`time`,`associatedUri`,`userId`,`countryCode`,`extra`,`networkType`,`deviceId`,`deviceName`,`buildType`,`mnc`,`mcc`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            public void bind(android.arch.persistence.db.SupportSQLiteStatement stmt, NotificationAction value) {
                stmt.bindLong(1, (long) value.getId());
                // Each String field goes through bindNull when it is null rather than through
                // bindString, so a missing value is stored as SQL NULL; the same pattern repeats
                // for every String column below.
                if (value.getAction() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getAction());
                }
                if (value.getActionItemId() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getActionItemId());
                }
                if (value.getClickSource() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getClickSource());
                }
                // A null scope is written as NOT_SET's id 0 through ScopeConverter, so after a
                // reload it comes back as NOT_SET, not null.
                stmt.bindLong(5, (long) ScopeConverter.toInteger(value.getScope()));
                stmt.bindLong(6, value.getTime());
                if (value.getAssociatedUri() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getAssociatedUri());
                }
                if (value.getUserId() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getUserId());
                }
                if (value.getCountryCode() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getCountryCode());
                }
                if (value.getExtra() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getExtra());
                }
                stmt.bindLong(11, (long) value.getNetworkType());
                if (value.getDeviceId() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.getDeviceId());
                }
                if (value.getDeviceName() == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindString(13, value.getDeviceName());
                }
                if (value.getBuildType() == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, value.getBuildType());
                }
                stmt.bindLong(15, (long) value.getMnc());
                stmt.bindLong(16, (long) value.getMcc());
            }
        };
        // Reused delete statement; deleteActions borrows it with acquire and returns it with
        // release.
        __preparedStmtOfDeleteActions = new SharedSQLiteStatement(database) {
            public String createQuery() {
                return "DELETE FROM notification_action_tbl";
            }
        };
    }

    /**
     * Database that every statement and query in this class runs against.
     */
    private final RoomDatabase __db;
    private final EntityInsertionAdapter __insertionAdapterOfNotificationAction;
    private final SharedSQLiteStatement __preparedStmtOfDeleteActions;

    /**
     * All entries go into one transaction, so an exception on any entry ends the transaction
     * without setTransactionSuccessful and none of the batch is kept.
     */
    public void insertAction(NotificationAction... actionEntries) {
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfNotificationAction.insert(actionEntries);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    /**
     * Clears the whole table. The statement is acquired before the transaction and released in
     * finally after endTransaction, so it is returned even when the delete throws.
     */
    public void deleteActions() {
        android.arch.persistence.db.SupportSQLiteStatement stmt = this.__preparedStmtOfDeleteActions.acquire();
        this.__db.beginTransaction();
        try {
            stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteActions.release(stmt);
        }
    }

    /**
     * Returns every row as a new NotificationAction; an empty table gives an array of length 0,
     * not null.
     */
    public NotificationAction[] loadAllActions() {
        NotificationAction[] _result;
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM notification_action_tbl", 0);
        Cursor _cursor = this.__db.query(_statement);
        try {
            // Column positions are looked up once by name before the loop; getColumnIndexOrThrow
            // throws if a column is missing, and the finally still closes the cursor afterwards.
            int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            int _cursorIndexOfAction = _cursor.getColumnIndexOrThrow("action");
            int _cursorIndexOfActionItemId = _cursor.getColumnIndexOrThrow("actionItemId");
            int _cursorIndexOfClickSource = _cursor.getColumnIndexOrThrow("clickSource");
            int _cursorIndexOfScope = _cursor.getColumnIndexOrThrow("scope");
            int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
            int _cursorIndexOfAssociatedUri = _cursor.getColumnIndexOrThrow("associatedUri");
            int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("userId");
            int _cursorIndexOfCountryCode = _cursor.getColumnIndexOrThrow("countryCode");
            int _cursorIndexOfExtra = _cursor.getColumnIndexOrThrow("extra");
            int _cursorIndexOfNetworkType = _cursor.getColumnIndexOrThrow("networkType");
            int _cursorIndexOfDeviceId = _cursor.getColumnIndexOrThrow("deviceId");
            int _cursorIndexOfDeviceName = _cursor.getColumnIndexOrThrow("deviceName");
            int _cursorIndexOfBuildType = _cursor.getColumnIndexOrThrow("buildType");
            int _cursorIndexOfMnc = _cursor.getColumnIndexOrThrow("mnc");
            int _cursorIndexOfMcc = _cursor.getColumnIndexOrThrow("mcc");
            // The array is sized from getCount before iterating, and _index fills it in cursor
            // order.
            _result = new NotificationAction[_cursor.getCount()];
            int _index = 0;
            while (_cursor.moveToNext()) {
                NotificationAction _item = new NotificationAction();
                _item.setId(_cursor.getInt(_cursorIndexOfId));
                _item.setAction(_cursor.getString(_cursorIndexOfAction));
                _item.setActionItemId(_cursor.getString(_cursorIndexOfActionItemId));
                _item.setClickSource(_cursor.getString(_cursorIndexOfClickSource));
                // The stored integer is mapped back to a Scope; a value with no matching constant,
                // such as 17, leaves scope null.
                _item.setScope(ScopeConverter.fromScope(_cursor.getInt(_cursorIndexOfScope)));
                _item.setTime(_cursor.getLong(_cursorIndexOfTime));
                _item.setAssociatedUri(_cursor.getString(_cursorIndexOfAssociatedUri));
                _item.setUserId(_cursor.getString(_cursorIndexOfUserId));
                _item.setCountryCode(_cursor.getString(_cursorIndexOfCountryCode));
                _item.setExtra(_cursor.getString(_cursorIndexOfExtra));
                _item.setNetworkType(_cursor.getInt(_cursorIndexOfNetworkType));
                _item.setDeviceId(_cursor.getString(_cursorIndexOfDeviceId));
                _item.setDeviceName(_cursor.getString(_cursorIndexOfDeviceName));
                _item.setBuildType(_cursor.getString(_cursorIndexOfBuildType));
                _item.setMnc(_cursor.getInt(_cursorIndexOfMnc));
                _item.setMcc(_cursor.getInt(_cursorIndexOfMcc));
                _result[_index] = _item;
                _index++;
            }
        } finally {
            // The cursor is closed before the query object is released, even if reading a row
            // throws.
            _cursor.close();
            _statement.release();
        }
        return _result;
    }

    /**
     * Counts rows without loading them.
     */
    public int getNotificationActionsCount() {
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM notification_action_tbl", 0);
        Cursor _cursor = this.__db.query(_statement);
        try {
            // COUNT(*) yields one row, but an empty cursor is still handled by returning 0.
            return !_cursor.moveToFirst() ? 0 : _cursor.getInt(0);
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
