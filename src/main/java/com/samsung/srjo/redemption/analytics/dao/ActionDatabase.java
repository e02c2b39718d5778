package com.samsung.srjo.redemption.analytics.dao;

import android.arch.b.b.e;
import android.arch.b.b.f;
import android.content.Context;

/**
 * Holds one process-wide database named action_database and exposes both DAOs.
 */
public abstract class ActionDatabase extends f {

    private static final String DATABASE_NAME = "action_database";

    private static ActionDatabase instance;

    private static final android.arch.b.b.a.a_2 MIGRATION_1_2 = new android.arch.b.b.a.a_2(1, 2) {
        @Override
        public void migrate(android.arch.b.a.b database) {
            database.c("ALTER TABLE action_tbl ADD COLUMN networkType int;");
        }
    };

    public abstract ActionDaoInterface actionDao();

    public abstract NotificationActionDaoInterface NotificationActionDao();

    /**
     * Builds the instance lazily on the first call. Later calls return the same object whatever
     * context is passed.
     */
    public static ActionDatabase getActionDatabase(Context context) {
        if (null == instance) {
            instance = e.a(
                    context, ActionDatabase.class, DATABASE_NAME)
                    .a()
                    .b();
        }
        return instance;
    }

    /**
     * Clears the shared reference, so the next getActionDatabase call builds a new instance.
     */
    public void destroyInstance() {
        instance = null;
    }
}
