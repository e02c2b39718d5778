/*
 * Concrete Room database behind AppDatabase, holding one table, string_resources_tbl, at schema
 * version 1. createOpenHelper builds a RoomOpenHelper delegate that creates or drops tables,
 * checks the table shape after migration, and forwards create and open events to registered
 * callbacks. The open helper is then made through the configuration's factory. The invalidation
 * tracker, the table wipe in clearAllTables and the lazily built DAO all work against this same
 * table.
 */
package com.samsung.srjo.redemption.dao;

import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

public class AppDatabase_Impl extends AppDatabase {
    /**
     * volatile so a thread reading the field outside the lock in stringResourcesDao sees a fully
     * constructed DAO.
     */
    private volatile StringResourcesDao _stringResourcesDao;

    protected android.arch.persistence.db.SupportSQLiteOpenHelper createOpenHelper(android.arch.persistence.room.DatabaseConfiguration configuration) {
        // The 1 passed to Delegate is the schema version; the two trailing strings are the
        // identity hashes that RoomOpenHelper checks against the one stored in room_master_table.
        RoomOpenHelper delegate = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            public void createAllTables(android.arch.persistence.db.SupportSQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `string_resources_tbl` (`resourceId` INTEGER NOT NULL, `locale` TEXT, `resourceValue` TEXT, PRIMARY KEY(`resourceId`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The fixed id 42 with INSERT OR REPLACE keeps room_master_table at one row,
                // holding the same string as the first hash argument below.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"0e83c2826d19801807e5b814e39bca9a\")");
            }

            public void dropAllTables(android.arch.persistence.db.SupportSQLiteDatabase db) {
                // Only the entity table is dropped; room_master_table stays and is rewritten by
                // createAllTables.
                db.execSQL("DROP TABLE IF EXISTS `string_resources_tbl`");
            }

            protected void onCreate(android.arch.persistence.db.SupportSQLiteDatabase db) {
                // mCallbacks is null when no callback was registered, so the loop is skipped.
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int _size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((RoomDatabase.Callback) AppDatabase_Impl.this.mCallbacks.get(_i)).onCreate(db);
                    }
                }
            }

            public void onOpen(android.arch.persistence.db.SupportSQLiteDatabase db) {
                // mDatabase is set and invalidation tracking started before user callbacks run, so
                // callbacks already see a usable database.
                AppDatabase_Impl.this.mDatabase = db;
                AppDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int _size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((RoomDatabase.Callback) AppDatabase_Impl.this.mCallbacks.get(_i)).onOpen(db);
                    }
                }
            }

            protected void validateMigration(android.arch.persistence.db.SupportSQLiteDatabase db) {
                // Expected shape: resourceId is non-null INTEGER at primary-key position 1; locale
                // and resourceValue are nullable TEXT outside the key.
                HashMap<String, android.arch.persistence.room.util.TableInfo.Column> _columnsStringResourcesTbl = new HashMap(3);
                _columnsStringResourcesTbl.put("resourceId", new android.arch.persistence.room.util.TableInfo.Column("resourceId", "INTEGER", true, 1));
                _columnsStringResourcesTbl.put("locale", new android.arch.persistence.room.util.TableInfo.Column("locale", "TEXT", false, 0));
                _columnsStringResourcesTbl.put("resourceValue", new android.arch.persistence.room.util.TableInfo.Column("resourceValue", "TEXT", false, 0));
                // No foreign keys or indices are expected, so an index added by a migration also
                // makes the comparison fail.
                HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey> _foreignKeysStringResourcesTbl = new HashSet(0);
                HashSet<android.arch.persistence.room.util.TableInfo.Index> _indicesStringResourcesTbl = new HashSet(0);
                android.arch.persistence.room.util.TableInfo _infoStringResourcesTbl = new android.arch.persistence.room.util.TableInfo("string_resources_tbl", _columnsStringResourcesTbl, _foreignKeysStringResourcesTbl, _indicesStringResourcesTbl);
                android.arch.persistence.room.util.TableInfo _existingStringResourcesTbl = android.arch.persistence.room.util.TableInfo.read(db, "string_resources_tbl");
                // For example, if a migration made locale NOT NULL, its Column no longer equals
                // the expected one and opening throws with both shapes.
                if (!_infoStringResourcesTbl.equals(_existingStringResourcesTbl)) {
                    throw new IllegalStateException("Migration didn't properly handle string_resources_tbl(com.samsung.srjo.redemption.model.StringResources).\n Expected:\n" + _infoStringResourcesTbl + "\n" + " Found:\n" + _existingStringResourcesTbl);
                }
            }
        },  "0e83c2826d19801807e5b814e39bca9a", "0fb36b6a8d96b50ea9e12c7978e47842");
        // The delegate is installed as the SQLite callback, so create, open and upgrade events on
        // the named file reach the methods above.
        android.arch.persistence.db.SupportSQLiteOpenHelper.Configuration _sqliteConfigBuilder = android.arch.persistence.db.SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(delegate).build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfigBuilder);
    }

    protected android.arch.persistence.room.InvalidationTracker createInvalidationTracker() {
        // Only string_resources_tbl is tracked, so observers are notified only when this table
        // changes.
        return new android.arch.persistence.room.InvalidationTracker(this, "string_resources_tbl");
    }

    public void clearAllTables() {
        // Room throws here when called on the main thread.
        super.assertNotMainThread();
        android.arch.persistence.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // The DELETE only commits if setTransactionSuccessful is reached; an exception skips
            // it and endTransaction rolls back.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `string_resources_tbl`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // This runs in finally, after the transaction ends, because SQLite rejects VACUUM
            // inside a transaction. VACUUM is skipped whenever _db.inTransaction() is true.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    public StringResourcesDao stringResourcesDao() {
        // Fast path without locking once the DAO exists.
        if (this._stringResourcesDao != null) {
            return this._stringResourcesDao;
        }
        synchronized (this) {
            // Second check inside the lock, so two threads racing past the first check still
            // create only one DAO.
            if (this._stringResourcesDao == null) {
                this._stringResourcesDao = new StringResourcesDao_Impl(this);
            }
            return this._stringResourcesDao;
        }
    }
}
