/*
 * Reacts to a dismissed notification according to the type id in the intent's "notification_type"
 * extra, read as 0 when absent. Download notifications clear the stored notifications, and a
 * streaming notification broadcasts a request to dismiss the player. A marketing-center
 * notification records a cancel action for its "param_id" and cancels the scheduled Firebase jobs.
 * Other types do nothing here.
 */
package com.samsung.srjo.redemption.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.samsung.srjo.redemption.analytics.enums.Scope;
import com.samsung.srjo.redemption.dao.NotificationDao;
import com.samsung.srjo.redemption.enums.NotificationType;

public class NotificationDismissReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        NotificationType notificationType = NotificationType.getById(intent.getIntExtra("notification_type", 0));

        if(notificationType == NotificationType.OFFLINE_DOWNLOADED ||
                notificationType == NotificationType.MAGAZINE_DOWNLOADED ||
                notificationType == NotificationType.MUSIC_DOWNLOADED ||
                notificationType == NotificationType.RINGTONE_DOWNLOADED){
            NotificationDao.getInstance(context).clearNotifications();
        } else if(notificationType == NotificationType.STREAMING){
            AppBroadcastManager.getInstance().sendBroadcast("com.samsung.srjo.redemption.dismiss_player");
        } else if(notificationType == NotificationType.MARKETING_CENTER){
            ActionHelper.add(context, intent.getStringExtra("param_id"), "action_cancel", Scope.NOTIFICATION);
            (new FirebaseJobDispatcher(new GooglePlayDriver(context))).cancelAll();
        }

    }
}
