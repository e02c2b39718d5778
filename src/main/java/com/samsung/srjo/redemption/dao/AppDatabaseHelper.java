package com.samsung.srjo.redemption.dao;

import android.arch.b.b.e;

import com.samsung.srjo.redemption.Redemption;

public class AppDatabaseHelper {

    /**
     * Nothing is cached here, so every call repeats e.a(...).b(). Callers wanting one shared
     * database should keep the result.
     */
    public AppDatabase getAppDatabase() {
        return (AppDatabase) e.a(
                Redemption.getInstance(),
                AppDatabase.class,
                "app_database"
        ).b();
    }

    public NotificationCenterDatabase getNotificationCenterDatabase() {
        return (NotificationCenterDatabase) e.a(
                Redemption.getInstance(),
                NotificationCenterDatabase.class,
                "notification_center_database"
        ).b();
    }
}
