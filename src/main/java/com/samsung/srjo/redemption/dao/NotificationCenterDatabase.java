package com.samsung.srjo.redemption.dao;

import android.arch.b.b.f;

import com.samsung.srjo.redemption.interfaces.NotificationCenterDao;

public abstract class NotificationCenterDatabase extends f {
    public abstract NotificationCenterDao notificationCenterDao();
}
