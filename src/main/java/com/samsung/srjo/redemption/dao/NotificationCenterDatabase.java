/*
 * Declares the Room database type whose only accessor hands out the notification center DAO.
 */
package com.samsung.srjo.redemption.dao;

import android.arch.persistence.room.RoomDatabase;

import com.samsung.srjo.redemption.interfaces.NotificationCenterDao;

public abstract class NotificationCenterDatabase extends RoomDatabase {
    public abstract NotificationCenterDao notificationCenterDao();
}
