package com.samsung.srjo.redemption.analytics.dao;

import android.arch.b.b.c;
import android.arch.b.b.f;
import android.arch.b.b.i;
import android.arch.b.b.j;
import android.database.Cursor;

import com.samsung.srjo.redemption.analytics.model.NotificationAction;
import com.samsung.srjo.redemption.analytics.model.ScopeConverter;

/**
 * Maps NotificationAction objects to and from notification_action_tbl rows. Reads match columns by
 * name, and writes match them by position, so the column list and the bind order must agree.
 */
public class NotificationActionDaoInterface_Impl implements NotificationActionDaoInterface {
    public NotificationActionDaoInterface_Impl(f database) {
        __db = database;
        __insertionAdapterOfNotificationAction = new c<NotificationAction>(database) {
            // The sixteen placeholders follow the column list in order, and bind fills them by
            // index from 1 to 16. nullif(?, 0) sends NULL in place of an id of 0, which is the
            // default of a new object's int field. OR REPLACE overwrites any existing row whose
            // key conflicts.
            public String createQuery() {
                return "INSERT OR REPLACE INTO `notification_action_tbl`(`id`,`action`,`actionItemId`,`clickSource`,`scope`,`time`,`associatedUri`,`userId`,`countryCode`,`extra`,`networkType`,`deviceId`,`deviceName`,`buildType`,`mnc`,`mcc`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            // Each nullable text field uses the one-argument call when it is null. The int and
            // long fields are bound directly and are never null.
            public void bind(android.arch.b.a.f stmt, NotificationAction value) {
                stmt.a(1, (long) value.getId());
                if (value.getAction() == null) {
                    stmt.a(2);
                } else {
                    stmt.a(2, value.getAction());
                }
                if (value.getActionItemId() == null) {
                    stmt.a(3);
                } else {
                    stmt.a(3, value.getActionItemId());
                }
                if (value.getClickSource() == null) {
                    stmt.a(4);
                } else {
                    stmt.a(4, value.getClickSource());
                }
                // A null scope is written as NOT_SET's id 0, so it reads back as NOT_SET, not
                // null.
                stmt.a(5, (long) ScopeConverter.toInteger(value.getScope()));
                stmt.a(6, value.getTime());
                if (value.getAssociatedUri() == null) {
                    stmt.a(7);
                } else {
                    stmt.a(7, value.getAssociatedUri());
                }
                if (value.getUserId() == null) {
                    stmt.a(8);
                } else {
                    stmt.a(8, value.getUserId());
                }
                if (value.getCountryCode() == null) {
                    stmt.a(9);
                } else {
                    stmt.a(9, value.getCountryCode());
                }
                if (value.getExtra() == null) {
                    stmt.a(10);
                } else {
                    stmt.a(10, value.getExtra());
                }
                stmt.a(11, (long) value.getNetworkType());
                if (value.getDeviceId() == null) {
                    stmt.a(12);
                } else {
                    stmt.a(12, value.getDeviceId());
                }
                if (value.getDeviceName() == null) {
                    stmt.a(13);
                } else {
                    stmt.a(13, value.getDeviceName());
                }
                if (value.getBuildType() == null) {
                    stmt.a(14);
                } else {
                    stmt.a(14, value.getBuildType());
                }
                stmt.a(15, (long) value.getMnc());
                stmt.a(16, (long) value.getMcc());
            }
        };
        __preparedStmtOfDeleteActions = new j(database) {
            public String createQuery() {
                return "DELETE FROM notification_action_tbl";
            }
        };
    }

    private final f __db;
    private final c __insertionAdapterOfNotificationAction;
    private final j __preparedStmtOfDeleteActions;

    /**
     * All entries share one transaction. setTransactionSuccessful is reached only if the whole
     * insert returns, so a throw partway through the array leaves none of them committed.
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
     * The statement is acquired before the transaction and handed back through release after
     * endTransaction, even if execution throws.
     */
    public void deleteActions() {
        android.arch.b.a.f stmt = this.__preparedStmtOfDeleteActions.acquire();
        this.__db.beginTransaction();
        try {
            stmt.a();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteActions.release(stmt);
        }
    }

    /**
     * Returns an empty array, never null, when the table has no rows. The query has no ORDER BY,
     * so rows come in no stated order.
     */
    public NotificationAction[] loadAllActions() {
        NotificationAction[] _result;
        i _statement = i.a("SELECT * FROM notification_action_tbl", 0);
        Cursor _cursor = this.__db.query(_statement);
        try {
            // getColumnIndexOrThrow throws IllegalArgumentException for a missing column, so a
            // table lacking any of these names fails before any row is read.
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
            // The array is sized from getCount before the loop and filled in cursor order.
            // moveToNext visits each row once, so _index stays within bounds.
            _result = new NotificationAction[_cursor.getCount()];
            int _index = 0;
            while (_cursor.moveToNext()) {
                NotificationAction _item = new NotificationAction();
                _item.setId(_cursor.getInt(_cursorIndexOfId));
                _item.setAction(_cursor.getString(_cursorIndexOfAction));
                _item.setActionItemId(_cursor.getString(_cursorIndexOfActionItemId));
                _item.setClickSource(_cursor.getString(_cursorIndexOfClickSource));
                // A stored id that no Scope constant holds becomes a null scope.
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
            // Runs on success and on any exception thrown while reading.
            _cursor.close();
            _statement.b();
        }
        return _result;
    }

    public int getNotificationActionsCount() {
        i _statement = i.a("SELECT COUNT(*) FROM notification_action_tbl", 0);
        Cursor _cursor = this.__db.query(_statement);
        try {
            // COUNT(*) always yields exactly one row, so the 0 fallback applies only to a cursor
            // with no rows.
            return !_cursor.moveToFirst() ? 0 : _cursor.getInt(0);
        } finally {
            _cursor.close();
            _statement.b();
        }
    }
}
