package com.samsung.srjo.redemption.dao;

import android.arch.persistence.room.Room;

import com.samsung.srjo.redemption.Redemption;

public class AppDatabaseHelper {

    /**
     * Nothing is cached here, so every call repeats databaseBuilder(...).build(). Callers wanting one shared
     * database should keep the result.
     */
    public AppDatabase getAppDatabase() {
        return (AppDatabase) Room.databaseBuilder(
                Redemption.getInstance(),
                AppDatabase.class,
                "app_database"
        ).build();
    }

    public NotificationCenterDatabase getNotificationCenterDatabase() {
        return (NotificationCenterDatabase) Room.databaseBuilder(
                Redemption.getInstance(),
                NotificationCenterDatabase.class,
                "notification_center_database"
        ).build();
    }
}
