/*
 * Declares batch insert, delete-all, load-all and count operations over stored NotificationAction
 * records.
 */
package com.samsung.srjo.redemption.analytics.dao;

import com.samsung.srjo.redemption.analytics.model.NotificationAction;

public interface NotificationActionDaoInterface {
    void insertAction(NotificationAction... action);

    void deleteActions();

    NotificationAction[] loadAllActions();

    int getNotificationActionsCount();
}
