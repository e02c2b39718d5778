/*
 * Forwards each received alarm's intent extras to RedFirebaseMessagingService.scheduleJob with
 * Trigger.NOW, so the job is scheduled to run immediately.
 */
package com.samsung.srjo.redemption.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.firebase.jobdispatcher.Trigger;
import com.samsung.srjo.redemption.gcm.RedFirebaseMessagingService;

public class AlarmReceiver extends BroadcastReceiver {

    public AlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        RedFirebaseMessagingService.scheduleJob(intent.getExtras(), context, Trigger.NOW);
    }
}
