/*
 * Persists Action records into action_tbl of the Room database passed in, reading and writing each
 * of its sixteen columns by position. The constructor builds one insertion adapter and one shared
 * delete statement, and every later call reuses them. Each public method wraps its statement in a
 * database transaction or a cursor and releases pooled resources in a finally block. Rows go in
 * through bind() and come back out through loadAllActions() in cursor order. The scope field
 * passes through ScopeConverter in both directions.
 */
package com.samsung.srjo.redemption.analytics.dao;

import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.samsung.srjo.redemption.analytics.model.Action;
import com.samsung.srjo.redemption.analytics.model.ScopeConverter;

public class ActionDaoInterface_Impl implements ActionDaoInterface {
    /**
     * Database this DAO runs against; every transaction and query goes through it.
     */
    private final RoomDatabase __db;
    /**
     * Built once in the constructor; for each element inserted, it binds that Action to the INSERT
     * OR REPLACE statement.
     */
    private final EntityInsertionAdapter __insertionAdapterOfAction;
    /**
     * Shared, so the compiled DELETE is acquired and released instead of being compiled again on
     * each call.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteActions;

    public ActionDaoInterface_Impl(RoomDatabase database) {
        this.__db = database;
        this.__insertionAdapterOfAction = new EntityInsertionAdapter<Action>(database) {
            // Parameter indexes 1 to 16 follow the column list in createQuery, so adding or
            // reordering a column means changing both. Nullable string fields are bound as SQL
            // NULL explicitly instead of being passed to bindString. Primitive getters (id, time,
            // networkType, mnc, mcc) are bound directly.
            @Override
            public void bind(android.arch.persistence.db.SupportSQLiteStatement statement, Action value) {
                // An id of 0 reaches the nullif(?, 0) in the query and becomes NULL, which lets
                // SQLite assign the next AUTOINCREMENT key; any other id targets that row.
                statement.bindLong(1, value.getId());
                if (value.getAction() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getAction());
                }
                if (value.getActionItemId() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getActionItemId());
                }
                if (value.getClickSource() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getClickSource());
                }

                // Scope is stored as the integer ScopeConverter produces; loadAllActions reverses
                // it with ScopeConverter.fromScope.
                statement.bindLong(5, ScopeConverter.toInteger(value.getScope()));

                statement.bindLong(6, value.getTime());
                if (value.getAssociatedUri() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.getAssociatedUri());
                }
                if (value.getUserId() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, value.getUserId());
                }
                if (value.getCountryCode() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, value.getCountryCode());
                }
                if (value.getExtra() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, value.getExtra());
                }
                statement.bindLong(11, value.getNetworkType());
                if (value.getDeviceId() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, value.getDeviceId());
                }
                if (value.getDeviceName() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, value.getDeviceName());
                }
                if (value.getBuildType() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, value.getBuildType());
                }
                statement.bindLong(15, value.getMnc());
                statement.bindLong(16, value.getMcc());
            }

            // INSERT OR REPLACE means an Action whose id already exists overwrites that row.
            // Inserting id 5 twice leaves one row holding the second values, while inserting id 0
            // twice adds two rows with new keys.
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `action_tbl`(`id`,`action`,`actionItemId`,`clickSource`,`scope`,`time`,`associatedUri`,`userId`,`countryCode`,`extra`,`networkType`,`deviceId`,`deviceName`,`buildType`,`mnc`,`mcc`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }
        };
        // Removes every row of action_tbl with no WHERE clause; a DELETE does not reset the key
        // sequence that AUTOINCREMENT keeps.
        this.__preparedStmtOfDeleteActions = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM action_tbl";
            }
        };
    }

    /**
     * All elements of the varargs array are inserted in one transaction, so a failure on any
     * element rolls back the whole batch. setTransactionSuccessful is reached only if insert
     * returns without throwing, and an empty array commits an empty transaction.
     */
    @Override
    public void insertAction(Action... action) {
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfAction.insert(action);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    /**
     * Acquires the shared statement before opening the transaction and releases it in finally
     * after ending it, so the statement returns to the pool even when the delete throws.
     */
    @Override
    public void deleteActions() {
        android.arch.persistence.db.SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteActions.acquire();
        this.__db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteActions.release(_stmt);
        }
    }

    /**
     * Builds an array sized from the cursor's row count and fills it in cursor order, so an empty
     * table yields a zero-length array rather than null. Column indexes are looked up by name
     * once, before the loop, and getColumnIndexOrThrow fails at once if the result lacks any
     * expected column.
     */
    @Override
    public Action[] loadAllActions() {
        Action _item;
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM action_tbl", 0);
        Cursor _cursor = this.__db.query(_statement);
        try {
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
            Action[] _result = new Action[_cursor.getCount()];
            int _index = 0;
            // Each row becomes a fresh Action; text columns stored as NULL come back from
            // getString as null.
            while (_cursor.moveToNext()) {
                _item = new Action();
                _item.setId(_cursor.getInt(_cursorIndexOfId));
                _item.setAction(_cursor.getString(_cursorIndexOfAction));
                _item.setActionItemId(_cursor.getString(_cursorIndexOfActionItemId));
                _item.setClickSource(_cursor.getString(_cursorIndexOfClickSource));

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
            return _result;
        } finally {
            // The cursor is closed and the pooled query released even if mapping a row throws.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * COUNT(*) yields a single row, so moveToFirst normally succeeds; the 0 default covers a
     * cursor that comes back empty.
     */
    @Override
    public int getActionsCount() {
        int _result = 0;
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM action_tbl", 0);
        Cursor _cursor = this.__db.query(_statement);
        try {
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
