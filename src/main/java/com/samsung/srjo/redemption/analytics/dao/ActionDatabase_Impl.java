/*
 * Implements ActionDatabase for Room. It supplies the open helper that creates, validates and
 * drops the two action tables, the invalidation tracker watching them, bulk clearing, and lazily
 * created DAOs. Room calls createOpenHelper when the database is built, and the delegate's
 * callbacks then run as the file is created or opened. validateMigration checks the on-disk schema
 * against the expected one after a migration. Both tables share an identical sixteen-column
 * schema, so any column change must be mirrored in createAllTables, validateMigration and the DAO
 * statements.
 */
package com.samsung.srjo.redemption.analytics.dao;

import android.arch.persistence.room.RoomOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

public class ActionDatabase_Impl extends ActionDatabase {
    /**
     * Volatile so the double-checked creation in actionDao publishes a fully built DAO to other
     * threads.
     */
    private volatile ActionDaoInterface _actionDaoInterface;
    private volatile NotificationActionDaoInterface _notificationActionDaoInterface;

    @Override
    protected android.arch.persistence.db.SupportSQLiteOpenHelper createOpenHelper(android.arch.persistence.room.DatabaseConfiguration configuration) {
        // Delegate version 3 is the schema version Room compares with the file's stored version to
        // choose between create, migrate or destructive recreate. The two hash strings passed at
        // the end are compared on open with the one stored in room_master_table.
        RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
            // Runs when the database file is first created, and IF NOT EXISTS keeps it harmless if
            // a table is already present. id is the only primary key and is AUTOINCREMENT, which
            // suits the nullif(?, 0) insert. time, networkType, mnc and mcc are NOT NULL.
            @Override
            public void createAllTables(android.arch.persistence.db.SupportSQLiteDatabase _db) {
                _db.execSQL("CREATE TABLE IF NOT EXISTS `action_tbl` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `action` TEXT, `actionItemId` TEXT, `clickSource` TEXT, `scope` INTEGER, `time` INTEGER NOT NULL, `associatedUri` TEXT, `userId` TEXT, `countryCode` TEXT, `extra` TEXT, `networkType` INTEGER NOT NULL, `deviceId` TEXT, `deviceName` TEXT, `buildType` TEXT, `mnc` INTEGER NOT NULL, `mcc` INTEGER NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `notification_action_tbl` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `action` TEXT, `actionItemId` TEXT, `clickSource` TEXT, `scope` INTEGER, `time` INTEGER NOT NULL, `associatedUri` TEXT, `userId` TEXT, `countryCode` TEXT, `extra` TEXT, `networkType` INTEGER NOT NULL, `deviceId` TEXT, `deviceName` TEXT, `buildType` TEXT, `mnc` INTEGER NOT NULL, `mcc` INTEGER NOT NULL)");
                // room_master_table holds a single row with fixed id 42 storing the schema
                // identity hash; INSERT OR REPLACE keeps it at one row.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"b2b48ce4265699ae94339612b863a405\")");
            }

            // Used when the schema must be rebuilt, as under destructive fallback. It drops only
            // the two entity tables, and createAllTables later overwrites the room_master_table
            // row with INSERT OR REPLACE.
            @Override
            public void dropAllTables(android.arch.persistence.db.SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `action_tbl`");
                _db.execSQL("DROP TABLE IF EXISTS `notification_action_tbl`");
            }

            // Forwards creation to each callback registered on the builder, in list order;
            // mCallbacks may be null when none were added.
            @Override
            protected void onCreate(android.arch.persistence.db.SupportSQLiteDatabase _db) {
                if (ActionDatabase_Impl.this.mCallbacks != null) {
                    int _size = ActionDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ActionDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            // mDatabase and the invalidation tracker are set before any user callback runs, so a
            // callback that queries or observes the database finds it ready.
            @Override
            public void onOpen(android.arch.persistence.db.SupportSQLiteDatabase _db) {
                ActionDatabase_Impl.this.mDatabase = _db;
                ActionDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (ActionDatabase_Impl.this.mCallbacks != null) {
                    int _size = ActionDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ActionDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            // Rebuilds the expected shape of each table and compares it with what TableInfo.read
            // finds in the file. Each Column records the name, declared type, NOT NULL flag and
            // primary key position; id is position 1 and every other column is 0. Any difference,
            // such as a missing column or a changed NULL constraint, throws IllegalStateException
            // listing both shapes, and the database does not open.
            @Override
            protected void validateMigration(android.arch.persistence.db.SupportSQLiteDatabase _db) {
                HashMap<String, android.arch.persistence.room.util.TableInfo.Column> _columnsActionTbl = new HashMap<>(16);
                _columnsActionTbl.put("id", new android.arch.persistence.room.util.TableInfo.Column("id", "INTEGER", true, 1));
                _columnsActionTbl.put("action", new android.arch.persistence.room.util.TableInfo.Column("action", "TEXT", false, 0));
                _columnsActionTbl.put("actionItemId", new android.arch.persistence.room.util.TableInfo.Column("actionItemId", "TEXT", false, 0));
                _columnsActionTbl.put("clickSource", new android.arch.persistence.room.util.TableInfo.Column("clickSource", "TEXT", false, 0));
                _columnsActionTbl.put("scope", new android.arch.persistence.room.util.TableInfo.Column("scope", "INTEGER", false, 0));
                _columnsActionTbl.put("time", new android.arch.persistence.room.util.TableInfo.Column("time", "INTEGER", true, 0));
                _columnsActionTbl.put("associatedUri", new android.arch.persistence.room.util.TableInfo.Column("associatedUri", "TEXT", false, 0));
                _columnsActionTbl.put("userId", new android.arch.persistence.room.util.TableInfo.Column("userId", "TEXT", false, 0));
                _columnsActionTbl.put("countryCode", new android.arch.persistence.room.util.TableInfo.Column("countryCode", "TEXT", false, 0));
                _columnsActionTbl.put("extra", new android.arch.persistence.room.util.TableInfo.Column("extra", "TEXT", false, 0));
                _columnsActionTbl.put("networkType", new android.arch.persistence.room.util.TableInfo.Column("networkType", "INTEGER", true, 0));
                _columnsActionTbl.put("deviceId", new android.arch.persistence.room.util.TableInfo.Column("deviceId", "TEXT", false, 0));
                _columnsActionTbl.put("deviceName", new android.arch.persistence.room.util.TableInfo.Column("deviceName", "TEXT", false, 0));
                _columnsActionTbl.put("buildType", new android.arch.persistence.room.util.TableInfo.Column("buildType", "TEXT", false, 0));
                _columnsActionTbl.put("mnc", new android.arch.persistence.room.util.TableInfo.Column("mnc", "INTEGER", true, 0));
                _columnsActionTbl.put("mcc", new android.arch.persistence.room.util.TableInfo.Column("mcc", "INTEGER", true, 0));
                // No foreign keys or indices are declared for either table.
                HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey> _foreignKeysActionTbl = new HashSet<>(0);
                HashSet<android.arch.persistence.room.util.TableInfo.Index> _indicesActionTbl = new HashSet<>(0);
                android.arch.persistence.room.util.TableInfo _infoActionTbl = new android.arch.persistence.room.util.TableInfo("action_tbl", _columnsActionTbl, _foreignKeysActionTbl, _indicesActionTbl);
                android.arch.persistence.room.util.TableInfo _existingActionTbl = android.arch.persistence.room.util.TableInfo.read(_db, "action_tbl");
                if (!_infoActionTbl.equals(_existingActionTbl)) {
                    throw new IllegalStateException("Migration didn't properly handle action_tbl(com.samsung.srjo.redemption.analytics.model.Action).\n Expected:\n" + _infoActionTbl + "\n Found:\n" + _existingActionTbl);
                }
                // notification_action_tbl is checked against the same sixteen columns as
                // action_tbl, and only after action_tbl has passed.
                HashMap<String, android.arch.persistence.room.util.TableInfo.Column> _columnsNotificationActionTbl = new HashMap<>(16);
                _columnsNotificationActionTbl.put("id", new android.arch.persistence.room.util.TableInfo.Column("id", "INTEGER", true, 1));
                _columnsNotificationActionTbl.put("action", new android.arch.persistence.room.util.TableInfo.Column("action", "TEXT", false, 0));
                _columnsNotificationActionTbl.put("actionItemId", new android.arch.persistence.room.util.TableInfo.Column("actionItemId", "TEXT", false, 0));
                _columnsNotificationActionTbl.put("clickSource", new android.arch.persistence.room.util.TableInfo.Column("clickSource", "TEXT", false, 0));
                _columnsNotificationActionTbl.put("scope", new android.arch.persistence.room.util.TableInfo.Column("scope", "INTEGER", false, 0));
                _columnsNotificationActionTbl.put("time", new android.arch.persistence.room.util.TableInfo.Column("time", "INTEGER", true, 0));
                _columnsNotificationActionTbl.put("associatedUri", new android.arch.persistence.room.util.TableInfo.Column("associatedUri", "TEXT", false, 0));
                _columnsNotificationActionTbl.put("userId", new android.arch.persistence.room.util.TableInfo.Column("userId", "TEXT", false, 0));
                _columnsNotificationActionTbl.put("countryCode", new android.arch.persistence.room.util.TableInfo.Column("countryCode", "TEXT", false, 0));
                _columnsNotificationActionTbl.put("extra", new android.arch.persistence.room.util.TableInfo.Column("extra", "TEXT", false, 0));
                _columnsNotificationActionTbl.put("networkType", new android.arch.persistence.room.util.TableInfo.Column("networkType", "INTEGER", true, 0));
                _columnsNotificationActionTbl.put("deviceId", new android.arch.persistence.room.util.TableInfo.Column("deviceId", "TEXT", false, 0));
                _columnsNotificationActionTbl.put("deviceName", new android.arch.persistence.room.util.TableInfo.Column("deviceName", "TEXT", false, 0));
                _columnsNotificationActionTbl.put("buildType", new android.arch.persistence.room.util.TableInfo.Column("buildType", "TEXT", false, 0));
                _columnsNotificationActionTbl.put("mnc", new android.arch.persistence.room.util.TableInfo.Column("mnc", "INTEGER", true, 0));
                _columnsNotificationActionTbl.put("mcc", new android.arch.persistence.room.util.TableInfo.Column("mcc", "INTEGER", true, 0));
                HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey> _foreignKeysNotificationActionTbl = new HashSet<>(0);
                HashSet<android.arch.persistence.room.util.TableInfo.Index> _indicesNotificationActionTbl = new HashSet<>(0);
                android.arch.persistence.room.util.TableInfo _infoNotificationActionTbl = new android.arch.persistence.room.util.TableInfo("notification_action_tbl", _columnsNotificationActionTbl, _foreignKeysNotificationActionTbl, _indicesNotificationActionTbl);
                android.arch.persistence.room.util.TableInfo _existingNotificationActionTbl = android.arch.persistence.room.util.TableInfo.read(_db, "notification_action_tbl");
                if (!_infoNotificationActionTbl.equals(_existingNotificationActionTbl)) {
                    throw new IllegalStateException("Migration didn't properly handle notification_action_tbl(com.samsung.srjo.redemption.analytics.model.NotificationAction).\n Expected:\n" + _infoNotificationActionTbl + "\n Found:\n" + _existingNotificationActionTbl);
                }
            }
        }, "b2b48ce4265699ae94339612b863a405", "4e2b9153e7a857f3e0b38549349a9591");
        // Wraps the RoomOpenHelper callback in an open-helper configuration that uses the name
        // from the builder, then lets the configured factory create the helper.
        android.arch.persistence.db.SupportSQLiteOpenHelper.Configuration _sqliteConfig = android.arch.persistence.db.SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    /**
     * Both table names are registered, so writes to either table notify observers.
     */
    @Override
    protected android.arch.persistence.room.InvalidationTracker createInvalidationTracker() {
        return new android.arch.persistence.room.InvalidationTracker(this, "action_tbl", "notification_action_tbl");
    }

    /**
     * Refuses to run on the main thread. Both tables are emptied in one transaction, so neither is
     * cleared alone. After the transaction ends, a full WAL checkpoint flushes the log, and VACUUM
     * runs only when no transaction is still open on this connection, since SQLite cannot vacuum
     * inside one.
     */
    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        android.arch.persistence.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `action_tbl`");
            _db.execSQL("DELETE FROM `notification_action_tbl`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The checkpoint is issued as a query, and its cursor is closed at once to free it.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    /**
     * Double-checked creation: the unlocked read returns an existing DAO without taking the lock,
     * and the second check under the lock stops two threads that both saw null from creating two
     * instances.
     */
    @Override
    public ActionDaoInterface actionDao() {
        if (_actionDaoInterface != null) {
            return _actionDaoInterface;
        } else {
            synchronized (this) {
                if (_actionDaoInterface == null) {
                    _actionDaoInterface = new ActionDaoInterface_Impl(this);
                }
                return _actionDaoInterface;
            }
        }
    }

    /**
     * Same double-checked lazy creation as actionDao, applied to the notification table's DAO.
     */
    @Override
    public NotificationActionDaoInterface NotificationActionDao() {
        if (_notificationActionDaoInterface != null) {
            return _notificationActionDaoInterface;
        } else {
            synchronized (this) {
                if (_notificationActionDaoInterface == null) {
                    _notificationActionDaoInterface = new NotificationActionDaoInterface_Impl(this);
                }
                return _notificationActionDaoInterface;
            }
        }
    }
}
