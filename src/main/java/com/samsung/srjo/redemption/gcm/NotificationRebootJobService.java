/*
 * Reschedules deferred marketing notifications from the local notification-center store. A
 * background thread reads every stored item with status 2, the status prepareNotificationBundle
 * gives to notifications set for a future time. It rebuilds each bundle from the item's saved JSON
 * and sets a new alarm for each item whose time is still ahead. Items whose time has passed are
 * skipped and left unchanged.
 */
package com.samsung.srjo.redemption.gcm;

import android.os.Bundle;
import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.samsung.srjo.redemption.dao.AppDatabaseHelper;
import com.samsung.srjo.redemption.interfaces.NotificationCenterDao;
import com.samsung.srjo.redemption.model.NotificationCenterItem;
import com.samsung.srjo.redemption.utilities.CustomThread;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class NotificationRebootJobService extends JobService {

    private static final String TAG = "NotifRebootJobService";

    @Override
    public boolean onStartJob(final JobParameters job) {
        Log.d(TAG, "Performing long running task in scheduled job");

        CustomThread customThread = new CustomThread() {

            @Override
            protected void doInBackground() {
                AppDatabaseHelper dbHelper = new AppDatabaseHelper();
                NotificationCenterDao notificationCenterDao = dbHelper.getNotificationCenterDatabase().notificationCenterDao();
                List<NotificationCenterItem> notifications = notificationCenterDao.fetchNotificationByStatus(2);
                Iterator<NotificationCenterItem> itemIterator = notifications.iterator();
                NotificationCenterItem item;
                Date scheduledDate;
                long scheduledTime;

                while (itemIterator.hasNext()) {
                    item = itemIterator.next();
                    scheduledTime = item.getSchedule();
                    scheduledDate = new Date(scheduledTime);
                    // The time must be strictly later than now; an item due at this millisecond or
                    // earlier is not scheduled.
                    boolean shouldBeScheduledInFuture = scheduledDate.compareTo(new Date(System.currentTimeMillis())) > 0;

                    if (shouldBeScheduledInFuture) {
                        // Stored items carry type MARKETING_CENTER_CODE, whose branch never reads
                        // the message, so null is passed. For a non-zero id this call also inserts
                        // a new store row. It returns null for a mock payload or bad JSON, and
                        // such items are skipped.
                        Bundle bundle = RedFirebaseMessagingService.prepareNotificationBundle(item.getJsonString(), null, item.getType());

                        if (bundle != null) {
                            RedFirebaseMessagingService.scheduleJobForLater(bundle, NotificationRebootJobService.this, scheduledTime);
                        }
                    }
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();

                // Finishes without a reschedule request; the alarms set above carry the remaining
                // work.
                jobFinished(job, false);
            }
        };

        customThread.start();

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
