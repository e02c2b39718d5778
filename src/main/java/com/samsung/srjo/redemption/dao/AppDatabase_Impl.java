package com.samsung.srjo.redemption.dao;

import android.arch.b.b.f;
import android.arch.b.b.h;

import java.util.HashMap;
import java.util.HashSet;

public class AppDatabase_Impl extends AppDatabase {
    private volatile StringResourcesDao _stringResourcesDao;

    protected android.arch.b.a.c createOpenHelper(android.arch.b.b.a_2 configuration) {
        h delegate = new h(configuration, new h.a_2(1) {
            public void createAllTables(android.arch.b.a.b db) {
                // resourceId is the only NOT NULL column and the primary key. validateMigration
                // expects exactly these three columns, so edit both together.
                db.c("CREATE TABLE IF NOT EXISTS `string_resources_tbl` (`resourceId` INTEGER NOT NULL, `locale` TEXT, `resourceValue` TEXT, PRIMARY KEY(`resourceId`))");
                db.c("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // This hash string must stay identical to the first hash passed to h below.
                db.c("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"0e83c2826d19801807e5b814e39bca9a\")");
            }

            public void dropAllTables(android.arch.b.a.b db) {
                db.c("DROP TABLE IF EXISTS `string_resources_tbl`");
            }

            protected void onCreate(android.arch.b.a.b db) {
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int _size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((f.b) AppDatabase_Impl.this.mCallbacks.get(_i)).a(db);
                    }
                }
            }

            public void onOpen(android.arch.b.a.b db) {
                // Assigned before the callbacks run, so anything they trigger sees this database
                // and an initialised tracker.
                AppDatabase_Impl.this.mDatabase = db;
                AppDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int _size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((f.b) AppDatabase_Impl.this.mCallbacks.get(_i)).b(db);
                    }
                }
            }

            protected void validateMigration(android.arch.b.a.b db) {
                HashMap<String, android.arch.b.b.b.a_2.a_3> _columnsStringResourcesTbl = new HashMap(3);
                _columnsStringResourcesTbl.put("resourceId", new android.arch.b.b.b.a_2.a_3("resourceId", "INTEGER", true, 1));
                _columnsStringResourcesTbl.put("locale", new android.arch.b.b.b.a_2.a_3("locale", "TEXT", false, 0));
                _columnsStringResourcesTbl.put("resourceValue", new android.arch.b.b.b.a_2.a_3("resourceValue", "TEXT", false, 0));
                HashSet<android.arch.b.b.b.a_2.b> _foreignKeysStringResourcesTbl = new HashSet(0);
                HashSet<android.arch.b.b.b.a_2.d> _indicesStringResourcesTbl = new HashSet(0);
                android.arch.b.b.b.a_2 _infoStringResourcesTbl = new android.arch.b.b.b.a_2("string_resources_tbl", _columnsStringResourcesTbl, _foreignKeysStringResourcesTbl, _indicesStringResourcesTbl);
                android.arch.b.b.b.a_2 _existingStringResourcesTbl = android.arch.b.b.b.a_2.a(db, "string_resources_tbl");
                // The table must match exactly, with no foreign keys and no indices. Any
                // difference aborts with both descriptions in the message.
                if (!_infoStringResourcesTbl.equals(_existingStringResourcesTbl)) {
                    throw new IllegalStateException("Migration didn't properly handle string_resources_tbl(com.samsung.srjo.redemption.model.StringResources).\n Expected:\n" + _infoStringResourcesTbl + "\n" + " Found:\n" + _existingStringResourcesTbl);
                }
            }
        },  "0e83c2826d19801807e5b814e39bca9a", "0fb36b6a8d96b50ea9e12c7978e47842");
        android.arch.b.a.c.b _sqliteConfigBuilder = android.arch.b.a.c.b.a(configuration.b).a(configuration.c).a(delegate).a();
        return configuration.a.a(_sqliteConfigBuilder);
    }

    protected android.arch.b.b.d createInvalidationTracker() {
        // Only this table is tracked, so any new table must be listed here too.
        return new android.arch.b.b.d(this, "string_resources_tbl");
    }

    public void clearAllTables() {
        // Clearing blocks on disk work, so it is refused on the main thread.
        super.assertNotMainThread();
        android.arch.b.a.b _db = super.getOpenHelper().a();
        try {
            super.beginTransaction();
            _db.c("DELETE FROM `string_resources_tbl`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // This runs in finally, after the transaction ends, because SQLite rejects VACUUM
            // inside a transaction. VACUUM is skipped whenever _db.d() is true.
            _db.b("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.d()) {
                _db.c("VACUUM");
            }
        }
    }

    public StringResourcesDao stringResourcesDao() {
        // The volatile field lets this unlocked read see a fully built instance. The lock ensures
        // only one StringResourcesDao_Impl is ever created.
        if (this._stringResourcesDao != null) {
            return this._stringResourcesDao;
        }
        synchronized (this) {
            if (this._stringResourcesDao == null) {
                this._stringResourcesDao = new StringResourcesDao_Impl(this);
            }
            return this._stringResourcesDao;
        }
    }
}
