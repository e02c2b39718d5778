package com.samsung.srjo.redemption.dao;

import android.arch.b.b.f;
import android.arch.b.b.h;

import com.samsung.srjo.redemption.interfaces.NotificationCenterDao;
import com.samsung.srjo.redemption.interfaces.NotificationCenterDao_Impl;

import java.util.HashMap;
import java.util.HashSet;

public class NotificationCenterDatabase_Impl extends NotificationCenterDatabase {
  private volatile NotificationCenterDao _notificationCenterDao;

  @Override
  protected android.arch.b.a.c createOpenHelper(android.arch.b.b.a_2 config) {
    final h _openCallback = new h(config, new h.a_2(1) {
      @Override
      public void createAllTables(android.arch.b.a.b _db) {
        _db.c("CREATE TABLE IF NOT EXISTS `NotificationCenterItem` (`notificationId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `status` INTEGER NOT NULL, `type` TEXT, `campaignId` TEXT, `jsonString` TEXT, `date` INTEGER NOT NULL, `schedule` INTEGER NOT NULL)");
        _db.c("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.c("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"69581ec2400f58ee029e1820b482494c\")");
      }

      @Override
      public void dropAllTables(android.arch.b.a.b _db) {
        _db.c("DROP TABLE IF EXISTS `NotificationCenterItem`");
      }

      @Override
      protected void onCreate(android.arch.b.a.b _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            ((f.b) mCallbacks.get(_i)).a(_db);
          }
        }
      }

      @Override
      public void onOpen(android.arch.b.a.b _db) {
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            ((f.b) mCallbacks.get(_i)).b(_db);
          }
        }
      }

      @Override
      protected void validateMigration(android.arch.b.a.b _db) {
        final HashMap<String, android.arch.b.b.b.a_2.a_3> _columnsNotificationCenterItem = new HashMap<String, android.arch.b.b.b.a_2.a_3>(7);
        _columnsNotificationCenterItem.put("notificationId", new android.arch.b.b.b.a_2.a_3("notificationId", "INTEGER", true, 1));
        _columnsNotificationCenterItem.put("status", new android.arch.b.b.b.a_2.a_3("status", "INTEGER", true, 0));
        _columnsNotificationCenterItem.put("type", new android.arch.b.b.b.a_2.a_3("type", "TEXT", false, 0));
        _columnsNotificationCenterItem.put("campaignId", new android.arch.b.b.b.a_2.a_3("campaignId", "TEXT", false, 0));
        _columnsNotificationCenterItem.put("jsonString", new android.arch.b.b.b.a_2.a_3("jsonString", "TEXT", false, 0));
        _columnsNotificationCenterItem.put("date", new android.arch.b.b.b.a_2.a_3("date", "INTEGER", true, 0));
        _columnsNotificationCenterItem.put("schedule", new android.arch.b.b.b.a_2.a_3("schedule", "INTEGER", true, 0));
        final HashSet<android.arch.b.b.b.a_2.b> _foreignKeysNotificationCenterItem = new HashSet<android.arch.b.b.b.a_2.b>(0);
        final HashSet<android.arch.b.b.b.a_2.d> _indicesNotificationCenterItem = new HashSet<android.arch.b.b.b.a_2.d>(0);
        final android.arch.b.b.b.a_2 _infoNotificationCenterItem = new android.arch.b.b.b.a_2("NotificationCenterItem", _columnsNotificationCenterItem, _foreignKeysNotificationCenterItem, _indicesNotificationCenterItem);
        final android.arch.b.b.b.a_2 _existingNotificationCenterItem = android.arch.b.b.b.a_2.a(_db, "NotificationCenterItem");
        if (! _infoNotificationCenterItem.equals(_existingNotificationCenterItem)) {
          throw new IllegalStateException("Migration didn't properly handle NotificationCenterItem(com.samsung.srjo.redemption.model.NotificationCenterItem).\n"
                  + " Expected:\n" + _infoNotificationCenterItem + "\n"
                  + " Found:\n" + _existingNotificationCenterItem);
        }
      }
    }, "69581ec2400f58ee029e1820b482494c", "eb9c1e76e000a3ad9a089d761723e00d");
    final android.arch.b.a.c.b _sqliteConfig = android.arch.b.a.c.b.a(config.b)
        .a(config.c)
        .a(_openCallback)
        .a();
    final android.arch.b.a.c _helper = config.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected android.arch.b.b.d createInvalidationTracker() {
    return new android.arch.b.b.d(this, "NotificationCenterItem");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final android.arch.b.a.b _db = super.getOpenHelper().a();
    try {
      super.beginTransaction();
      _db.c("DELETE FROM `NotificationCenterItem`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.b("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.d()) {
        _db.c("VACUUM");
      }
    }
  }

  @Override
  public NotificationCenterDao notificationCenterDao() {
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
