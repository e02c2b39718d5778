/*
 * Room database type whose single DAO accessor returns a StringResourcesDao.
 */
package com.samsung.srjo.redemption.dao;

import android.arch.persistence.room.RoomDatabase;

public abstract class AppDatabase extends RoomDatabase {
    public abstract StringResourcesDao stringResourcesDao();
}
