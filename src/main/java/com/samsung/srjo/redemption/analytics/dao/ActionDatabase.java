/*
 * Keeps one process-wide Room database, action_database, created on first request and exposing a
 * DAO for each action table.
 */
package com.samsung.srjo.redemption.analytics.dao;

import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

public abstract class ActionDatabase extends RoomDatabase {

    private static final String DATABASE_NAME = "action_database";

    private static ActionDatabase instance;

    private static final android.arch.persistence.room.migration.Migration MIGRATION_1_2 = new android.arch.persistence.room.migration.Migration(1, 2) {
        @Override
        public void migrate(android.arch.persistence.db.SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE action_tbl ADD COLUMN networkType int;");
        }
    };

    public abstract ActionDaoInterface actionDao();

    public abstract NotificationActionDaoInterface NotificationActionDao();

    /**
     * Synchronized so concurrent first calls build one database; with destructive fallback, a
     * version change lacking a migration recreates the tables and drops stored rows.
     */
    public static synchronized ActionDatabase getActionDatabase(Context context) {
        if (null == instance) {
            instance = Room.databaseBuilder(
                    context, ActionDatabase.class, DATABASE_NAME)
                    .fallbackToDestructiveMigration()
                    .build();
        }
        return instance;
    }

    /**
     * Clears only the static reference; the next getActionDatabase call builds a new database
     * object.
     */
    public void destroyInstance() {
        instance = null;
    }
}
