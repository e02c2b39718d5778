package com.samsung.srjo.redemption.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Trigger;
import com.samsung.srjo.redemption.dao.AppDatabaseHelper;
import com.samsung.srjo.redemption.gcm.NotificationRebootJobService;
import com.samsung.srjo.redemption.model.NotificationCenterItem;

import java.util.List;

public class BootReceiver extends BroadcastReceiver {
    public BootReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only boot completion is handled; every other action is ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // Room refuses the main thread, where onReceive runs, so the lookup runs on its own.
            new CustomThread() {
                @Override
                protected void doInBackground() {
                    //Restart notification center jobs.
                    List<NotificationCenterItem> notifications = new AppDatabaseHelper().getNotificationCenterDatabase().notificationCenterDao().fetchNotificationByStatus(2);
                    // A single job is scheduled, and only when at least one notification with status 2
                    // exists. The fixed tag identifies that job.
                    if (notifications != null && !notifications.isEmpty()) {
                        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
                        dispatcher.mustSchedule(dispatcher.newJobBuilder()
                                .setService(NotificationRebootJobService.class)
                                .setTag("reboot_notification_center_task")
                                .setTrigger(Trigger.NOW)
                                .build());
                    }
                }
            }.start();
        }
    }
}
