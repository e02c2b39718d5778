/*
 * Wraps the action database, which has two tables: plain actions and notification actions. Each
 * method gets the database from ActionDatabase.getActionDatabase with the stored context on every
 * call and does one DAO step, so no connection is held between calls. release calls
 * destroyInstance, and any later call goes back through getActionDatabase.
 */
package com.samsung.srjo.redemption.analytics;

import android.content.Context;

import com.samsung.srjo.redemption.analytics.dao.ActionDatabase;
import com.samsung.srjo.redemption.analytics.model.Action;
import com.samsung.srjo.redemption.analytics.model.NotificationAction;

import java.util.HashMap;

public class ActionDatabaseAccess {

    /**
     * Used only as the key for getActionDatabase on each call.
     */
    private final Context context;

    public ActionDatabaseAccess(Context context) {
        this.context = context;
    }

    public int getActionCount() {
        ActionDatabase actionDatabase = ActionDatabase.getActionDatabase(context);
        return actionDatabase.actionDao().getActionsCount();
    }

    public int getNotificationActionCount() {
        ActionDatabase actionDatabase = ActionDatabase.getActionDatabase(context);
        return actionDatabase.NotificationActionDao().getNotificationActionsCount();
    }

    /**
     * When map is non-null, the same map instance is set as the extras of every loaded action; a
     * null map leaves the extras as loaded.
     */
    public Action[] getActionList(HashMap<String, String> map) {
      ActionDatabase actionDatabase = ActionDatabase.getActionDatabase(context);
        Action[] actionList = actionDatabase.actionDao().loadAllActions();
        if (map != null) {
            for (Action action : actionList) {
                action.setExtras(map);
            }
        }
        return actionList;
    }

    /**
     * Works like getActionList, but on the notification-action table.
     */
    public NotificationAction[] getNotificationActionActionList(HashMap<String, String> map) {
        ActionDatabase actionDatabase = ActionDatabase.getActionDatabase(context);
        NotificationAction[] actionList = actionDatabase.NotificationActionDao().loadAllActions();

        if (map != null) {
            for (NotificationAction action : actionList) {
                action.setExtras(map);
            }
        }
        return actionList;
    }

    /**
     * Takes any number of actions, including none, and inserts them in one DAO call.
     */
    public void addAction(Action... actions) {
        ActionDatabase actionDatabase = ActionDatabase.getActionDatabase(context);
      actionDatabase.actionDao().insertAction(actions);
    }

    public void addNotificationAction(NotificationAction... notificationActions) {
        ActionDatabase actionDatabase = ActionDatabase.getActionDatabase(context);
        actionDatabase.NotificationActionDao().insertAction(notificationActions);
    }

    /**
     * Clears the plain action table only; deleteNotificationAction clears the other table.
     */
    public void deleteActions() {
        ActionDatabase actionDatabase = ActionDatabase.getActionDatabase(context);
        actionDatabase.actionDao().deleteActions();
    }

    public void deleteNotificationAction() {
        ActionDatabase actionDatabase = ActionDatabase.getActionDatabase(context);
        actionDatabase.NotificationActionDao().deleteActions();
    }

    public void release() {
      ActionDatabase actionDatabase = ActionDatabase.getActionDatabase(context);
      // Calls destroyInstance on the instance just fetched, so if none existed yet,
      // getActionDatabase sets one up first.
      actionDatabase.destroyInstance();
    }
}
