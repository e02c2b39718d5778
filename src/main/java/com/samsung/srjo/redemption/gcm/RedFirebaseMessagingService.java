/*
 * Receives push messages and turns them into either an immediate subscription notice or a
 * marketing notification job. onMessageReceived picks the payload text for the device language,
 * falling back to English, and prepareNotificationBundle parses it into a bundle. Marketing items
 * are stored in the notification-center database with status 2 if deferred and 1 otherwise.
 * Subscription codes stop playback and notify at once, while marketing code 3 runs
 * NotificationJobService now or sets an alarm for its time. The static helpers are shared with the
 * job services, which reschedule from the same bundle format.
 */
package com.samsung.srjo.redemption.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.JobTrigger;
import com.firebase.jobdispatcher.Trigger;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.samsung.srjo.redemption.activities.HomeDistributorActivity;
import com.samsung.srjo.redemption.analytics.enums.Scope;
import com.samsung.srjo.redemption.dao.AppDatabaseHelper;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.enums.NotificationType;
import com.samsung.srjo.redemption.enums.SubscriptionPeriodType;
import com.samsung.srjo.redemption.interfaces.NotificationCenterDao;
import com.samsung.srjo.redemption.model.NotificationCenterItem;
import com.samsung.srjo.redemption.utilities.ActionHelper;
import com.samsung.srjo.redemption.utilities.AlarmReceiver;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.SamLogger;
import com.samsung.srjo.redemption.utilities.SamNotificationManager;
import com.samsung.srjo.redemption.utilities.SubscriptionManager;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class RedFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "RedFirebaseMessagingService";
    /**
     * Values of the "c" data key; any other code is parsed but neither notified nor scheduled.
     */
    public static final String SUBSCRIPTION_CANCELED_CODE = "1";
    public static final String SUBSCRIPTION_INSUFFICIENT_CODE = "2";
    public static final String MARKETING_CENTER_CODE = "3";
    private static final String CODE_EXTRA = "c";

    public static void scheduleJob(Bundle bundle, Context context, JobTrigger trigger) {
        // Builds a new dispatcher on each call, and mustSchedule throws if scheduling fails; every
        // job shares the tag notification_center_task.
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        dispatcher.mustSchedule(dispatcher.newJobBuilder().setService(NotificationJobService.class)
                .setTag("notification_center_task")
                .setTrigger(trigger)
                .setExtras(bundle)
                .build());
    }

    /**
     * Builds the bundle read by the notification and job code: title, message and expanded text
     * for every code, plus purchase fields for code 2 or marketing fields for code 3. Returns null
     * on a JSON error or when the payload's mock flag is true.
     */
    public static Bundle prepareNotificationBundle(String response, RemoteMessage remoteMessage, String code) {
        Bundle bundle;

        boolean mock = false;

        try {
            JSONObject jsonObject = new JSONObject(response);

            String message = jsonObject.optString("m", "");
            String exMessage = jsonObject.optString("ex_m", "");

            // use the expanded text if it's available
            if (TextUtils.isEmpty(exMessage)) {
                exMessage = message;
            }

            String title = jsonObject.optString("t", "");
            mock = jsonObject.optBoolean("mock", false);
            NotificationCenterItem item;
            Date scheduledDate = new Date(0);
            long scheduledTime = 0;
            boolean shouldBeScheduledInFuture = false;
            AppDatabaseHelper dbHelper;
            NotificationCenterDao notificationCenterDao;
            bundle = new Bundle();
            bundle.putBoolean("extra_open_message_dialog", true);
            bundle.putString("extra_title", title);
            bundle.putString("extra_message", message);
            bundle.putString("action_type", code);
            bundle.putString("extra_query", exMessage);

            if (code.equals(SUBSCRIPTION_INSUFFICIENT_CODE)) {
                // Precondition: remoteMessage must hold gid, pm, pv, mt and pt. pv must parse as
                // an int, and mt and pt must name enum constants, or an unchecked exception leaves
                // this method.
                String gid = remoteMessage.b().get("gid");
                String pm = remoteMessage.b().get("pm");
                String pv = remoteMessage.b().get("pv");
                MediaType mt = MediaType.valueOf(remoteMessage.b().get("mt"));
                SubscriptionPeriodType pt = SubscriptionPeriodType.valueOf(remoteMessage.b().get("pt"));

                bundle.putString("res", jsonObject.optString("res", ""));
                bundle.putString("gid", gid);
                bundle.putString("pm", pm);
                bundle.putInt("pv", Integer.parseInt(pv));
                bundle.putInt("mt", mt.getId());
                bundle.putInt("pt", pt.getId());
            } else if (code.equals(MARKETING_CENTER_CODE)) {
                // marketing notification
                bundle.putString("json", response);
                // url and id are required: getString throws JSONException when either is missing,
                // and the method then returns null.
                bundle.putString("url", jsonObject.getString("url"));
                String id = jsonObject.getString("id");
                bundle.putString("param_id", id);
                bundle.putString("param_mode", NotificationJobService.ACTION_BIND);
                // dt is epoch milliseconds; a missing dt reads as 0, which is in the past, so the
                // item is not deferred.
                scheduledTime = jsonObject.optLong("dt", 0);
                scheduledDate = new Date(scheduledTime);
                shouldBeScheduledInFuture = scheduledDate.compareTo(new Date(System.currentTimeMillis())) > 0;
                bundle.putLong("dt", scheduledTime);

                // An id of "0" still gets a bundle but no stored entry, so the job's status update
                // later finds nothing.
                if (!id.equalsIgnoreCase("0")) {
                    // store a copy for the notification center
                    dbHelper = new AppDatabaseHelper();
                    notificationCenterDao = dbHelper.getNotificationCenterDatabase().notificationCenterDao();
                    item = new NotificationCenterItem();
                    item.setCampaignId(id);
                    item.setJsonString(response);
                    item.setDate(System.currentTimeMillis());
                    item.setSchedule(scheduledTime);
                    item.setType(MARKETING_CENTER_CODE);
                    // Status 2 marks a future schedule that NotificationRebootJobService looks
                    // for; 1 is used otherwise, and NotificationJobService also sets 1 when it
                    // runs.
                    item.setStatus(shouldBeScheduledInFuture? 2 : 1);
                    notificationCenterDao.insertNotification(item);
                }
            }
        } catch (JSONException e) {
            SamLogger.debug(TAG, e.getMessage());
            return null;
        }

        // Mock payloads yield null, so callers skip notifying and scheduling.
        return mock ? null : bundle;
    }

    /**
     * Sends the bundle as a broadcast to AlarmReceiver. A random request code keeps each
     * PendingIntent distinct, so alarms for different notifications do not replace each other.
     * Returns silently if the alarm service is unavailable.
     */
    public static void scheduleJobForLater(Bundle bundle, Context context, long alarmTime) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager == null) {
            return;
        }

        Intent intent = new Intent(context, AlarmReceiver.class);

        intent.putExtras(bundle);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, new Random().nextInt(), intent, 0);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(alarmTime);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        SamLogger.debug(TAG, "From: " + remoteMessage.a());

        // Check if message contains a data payload.
        if (remoteMessage.b().size() > 0) {
            SamLogger.debug(TAG, "Message data payload: " + remoteMessage.b());
        }

        if (remoteMessage.c() != null) {
            SamLogger.debug(TAG, "Message Notification Body: " + remoteMessage.c().a());
        }

        if (remoteMessage.b() == null) {
            return;
        }

        // Payload text is keyed by language code, for example "fr" on a French device; if that key
        // is absent or empty, the "en" entry is used.
        String localeCode = Locale.getDefault().getLanguage();
        String code = remoteMessage.b().get(CODE_EXTRA);
        boolean isCodeEmpty = TextUtils.isEmpty(code);

        // Messages without the code key are dropped here, before the analytics event at the end.
        if (isCodeEmpty) {
            return;
        }

        String response = remoteMessage.b().get(localeCode);

        if (TextUtils.isEmpty(response)) {
            response = remoteMessage.b().get(Locale.ENGLISH.getLanguage());
        }

        Bundle bundle = prepareNotificationBundle(response, remoteMessage, code);

        switch (code) {
            case SUBSCRIPTION_CANCELED_CODE:
            case SUBSCRIPTION_INSUFFICIENT_CODE:
                // stop playing
                SubscriptionManager.getInstance().checkAllAccessSubscription(this, true);
                AppBroadcastManager.getInstance().sendBroadcast("com.samsung.srjo.redemption.pause_playing_stream_action");
                if (bundle != null) {
                    sendNotification(bundle);
                }
                break;
            case MARKETING_CENTER_CODE:
                if (bundle != null) {
                    long alarmTime = bundle.getLong("dt", 0);
                    // Example: a dt of 0, or any time not after now, runs the job at once; a
                    // future dt sets an alarm for that time instead.
                    boolean shouldBeScheduledInFuture = new Date(alarmTime).compareTo(new Date(System.currentTimeMillis())) > 0;

                    // schedule the job
                    if (alarmTime == 0 || !shouldBeScheduledInFuture) {
                        scheduleJob(bundle, RedFirebaseMessagingService.this, Trigger.NOW);
                    } else {
                        scheduleJobForLater(bundle, this, alarmTime);
                    }
                }
                break;
        }

        // Logged for every message with a non-empty code, as VISIBLE or INVISIBLE depending on
        // whether notifications are enabled.
        ActionHelper.add(this, "", "action_received", new SamNotificationManager(this).areNotificationsEnabled() ? "VISIBLE" : "INVISIBLE", Scope.NOTIFICATION);
    }

    /**
     * Shows the subscription notice at once with sound; it targets HomeDistributorActivity and
     * carries the full bundle.
     */
    public void sendNotification(Bundle bundle) {
        SamNotificationManager notificationManager = new SamNotificationManager(this);
        notificationManager.setNotificationType(NotificationType.PUSH);
        notificationManager.setTitleAndSubtitle(bundle.getString("extra_title"), bundle.getString("extra_message"));
        notificationManager.setSoundEnabled(true);
        notificationManager.setTargetClass(HomeDistributorActivity.class);
        notificationManager.setBundle(bundle);
        notificationManager.notifyNotification();
    }
}
