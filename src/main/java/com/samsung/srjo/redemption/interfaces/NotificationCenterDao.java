/*
 * Data-access contract for stored notification entries. It inserts, updates or deletes entries,
 * fetches one by newest date, by id or after a date threshold, and lists all entries with a given
 * status.
 */
package com.samsung.srjo.redemption.interfaces;

import com.samsung.srjo.redemption.model.NotificationCenterItem;

import java.util.List;

public interface NotificationCenterDao {
    void insertNotification(NotificationCenterItem... item);

    void deleteNotification(NotificationCenterItem item);

    void updateNotification(NotificationCenterItem... item);

    NotificationCenterItem fetchNotificationByDate();

    NotificationCenterItem fetchNotificationById(String id);

    List<NotificationCenterItem> fetchNotificationByStatus(int status);

    NotificationCenterItem fetchNotificationToDate(long date);
}
