/*
 * Implements the notification center Room database, which holds one table, NotificationCenterItem.
 * createOpenHelper gives the configured open-helper factory a RoomOpenHelper whose delegate, at
 * schema version 1, creates or drops the table, checks the live schema after a migration and
 * forwards create and open events to registered callbacks. The invalidation tracker watches that
 * table, clearAllTables empties it, and notificationCenterDao lazily builds one DAO shared by all
 * callers.
 */
package com.samsung.srjo.redemption.dao;

import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;

import com.samsung.srjo.redemption.interfaces.NotificationCenterDao;
import com.samsung.srjo.redemption.interfaces.NotificationCenterDao_Impl;

import java.util.HashMap;
import java.util.HashSet;

public class NotificationCenterDatabase_Impl extends NotificationCenterDatabase {
  /**
   * volatile lets the unlocked null check in notificationCenterDao see a fully built DAO published
   * by another thread.
   */
  private volatile NotificationCenterDao _notificationCenterDao;

  @Override
  protected android.arch.persistence.db.SupportSQLiteOpenHelper createOpenHelper(android.arch.persistence.room.DatabaseConfiguration config) {
    // The delegate version is 1. The two hash strings are what RoomOpenHelper compares with the
    // value stored in room_master_table to decide whether the on-disk schema matches.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // notificationId is the autoincrement key; status, date and schedule are NOT NULL, while
        // the text columns may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `NotificationCenterItem` (`notificationId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `status` INTEGER NOT NULL, `type` TEXT, `campaignId` TEXT, `jsonString` TEXT, `date` INTEGER NOT NULL, `schedule` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row under the fixed id, so recreating the tables
        // rewrites the stored hash instead of failing.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"69581ec2400f58ee029e1820b482494c\")");
      }

      @Override
      public void dropAllTables(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // Only the data table is dropped; room_master_table stays.
        _db.execSQL("DROP TABLE IF EXISTS `NotificationCenterItem`");
      }

      @Override
      protected void onCreate(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // mCallbacks is null when no callback was registered, and then the loop is skipped.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) mCallbacks.get(_i)).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // The database is stored and the invalidation tracker set up before the callbacks run, so
        // each callback's onOpen sees a ready database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) mCallbacks.get(_i)).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(android.arch.persistence.db.SupportSQLiteDatabase _db) {
        // Each Column gives the name, SQL type, not-null flag and primary key position; only
        // notificationId has position 1.
        final HashMap<String, android.arch.persistence.room.util.TableInfo.Column> _columnsNotificationCenterItem = new HashMap<String, android.arch.persistence.room.util.TableInfo.Column>(7);
        _columnsNotificationCenterItem.put("notificationId", new android.arch.persistence.room.util.TableInfo.Column("notificationId", "INTEGER", true, 1));
        _columnsNotificationCenterItem.put("status", new android.arch.persistence.room.util.TableInfo.Column("status", "INTEGER", true, 0));
        _columnsNotificationCenterItem.put("type", new android.arch.persistence.room.util.TableInfo.Column("type", "TEXT", false, 0));
        _columnsNotificationCenterItem.put("campaignId", new android.arch.persistence.room.util.TableInfo.Column("campaignId", "TEXT", false, 0));
        _columnsNotificationCenterItem.put("jsonString", new android.arch.persistence.room.util.TableInfo.Column("jsonString", "TEXT", false, 0));
        _columnsNotificationCenterItem.put("date", new android.arch.persistence.room.util.TableInfo.Column("date", "INTEGER", true, 0));
        _columnsNotificationCenterItem.put("schedule", new android.arch.persistence.room.util.TableInfo.Column("schedule", "INTEGER", true, 0));
        final HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey> _foreignKeysNotificationCenterItem = new HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey>(0);
        final HashSet<android.arch.persistence.room.util.TableInfo.Index> _indicesNotificationCenterItem = new HashSet<android.arch.persistence.room.util.TableInfo.Index>(0);
        final android.arch.persistence.room.util.TableInfo _infoNotificationCenterItem = new android.arch.persistence.room.util.TableInfo("NotificationCenterItem", _columnsNotificationCenterItem, _foreignKeysNotificationCenterItem, _indicesNotificationCenterItem);
        final android.arch.persistence.room.util.TableInfo _existingNotificationCenterItem = android.arch.persistence.room.util.TableInfo.read(_db, "NotificationCenterItem");
        // Any difference in columns, foreign keys or indices from the expected description aborts
        // the open, with both descriptions in the message.
        if (! _infoNotificationCenterItem.equals(_existingNotificationCenterItem)) {
          throw new IllegalStateException("Migration didn't properly handle NotificationCenterItem(com.samsung.srjo.redemption.model.NotificationCenterItem).\n"
                  + " Expected:\n" + _infoNotificationCenterItem + "\n"
                  + " Found:\n" + _existingNotificationCenterItem);
        }
      }
    }, "69581ec2400f58ee029e1820b482494c", "eb9c1e76e000a3ad9a089d761723e00d");
    final android.arch.persistence.db.SupportSQLiteOpenHelper.Configuration _sqliteConfig = android.arch.persistence.db.SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    final android.arch.persistence.db.SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected android.arch.persistence.room.InvalidationTracker createInvalidationTracker() {
    return new android.arch.persistence.room.InvalidationTracker(this, "NotificationCenterItem");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, since the delete and vacuum block.
    super.assertNotMainThread();
    final android.arch.persistence.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `NotificationCenterItem`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, the WAL is checkpointed in full, and VACUUM runs only when no
      // outer transaction is open, because SQLite refuses VACUUM inside a transaction. Both steps
      // run even if the delete failed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public NotificationCenterDao notificationCenterDao() {
    // Fast path without locking; the synchronized block re-checks the field so that only one DAO
    // is ever created.
    if (_notificationCenterDao != null) {
      return _notificationCenterDao;
    } else {
      synchronized(this) {
        if(_notificationCenterDao == null) {
          _notificationCenterDao = new NotificationCenterDao_Impl(this);
        }
        return _notificationCenterDao;
      }
    }
  }
}
