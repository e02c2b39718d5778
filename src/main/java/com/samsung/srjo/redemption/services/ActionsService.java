/*
 * Uploads locally stored analytics actions to the server as a scheduled job. onStartJob reads two
 * upload URLs from preferences and starts a background thread. The thread loads pending actions
 * and notification actions from ActionDatabaseAccess, serializes each list to JSON with Jackson,
 * and posts it with device-info headers. Each table is cleared only after its own post returns the
 * SUCCESS status. IntegrityCheckService writes both URLs into preferences, so nothing is uploaded
 * until a check has stored at least the event URL.
 */
package com.samsung.srjo.redemption.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.Headers;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.analytics.ActionDatabaseAccess;
import com.samsung.srjo.redemption.analytics.model.Action;
import com.samsung.srjo.redemption.analytics.model.NotificationAction;
import com.samsung.srjo.redemption.model.APIResponseStatus;
import com.samsung.srjo.redemption.model.ResponseData;
import com.samsung.srjo.redemption.utilities.CustomThread;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.redemption.utilities.Utilities;

import java.util.HashMap;
import java.util.Set;

/**
 * This class will run as background service to push the actions to server
 */
public class ActionsService extends JobService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onStartJob(JobParameters params) {

        final String analyticalUrl = SamPreferencesManager.getInstance().getStringValue("pref_event_analytical_url", null);
        final String notificationAnalyticalUrl = SamPreferencesManager.getInstance().getStringValue("pref_event_notification_analytical_url", null);

        // Only the event URL is required here; the notification URL may still be null when
        // notification actions are posted below.
        if (TextUtils.isEmpty(analyticalUrl)) {
            return false;
        }

        new CustomThread() {
            @Override
            protected void doInBackground() {
                ActionDatabaseAccess actionDatabaseAccess = new ActionDatabaseAccess(ActionsService.this);
                int actionsCount = actionDatabaseAccess.getActionCount();
                int notificationActionsCount = actionDatabaseAccess.getNotificationActionCount();
                Action[] actions = null;
                NotificationAction[] notificationActions = null;
                HashMap<String, String> dynamicValues = null;
                if ((actionsCount != 0 || notificationActionsCount != 0) && SamPreferencesManager.getInstance().isKeyExist("affiliate_program_tag")) {
                    Uri referral = Uri.parse(SamPreferencesManager.getInstance().getStringValue("affiliate_program_tag", ""));
                    Set<String> params = referral.getQueryParameterNames();
                    dynamicValues = new HashMap<>(params.size());
                    for (String param : params) {
                        dynamicValues.put(param, referral.getQueryParameter(param));
                    }
                }

                // A zero count leaves the array null, so that upload is skipped entirely.
                if (actionsCount != 0) {
                    actions = actionDatabaseAccess.getActionList(dynamicValues);
                }

                if (notificationActionsCount != 0) {
                    notificationActions = actionDatabaseAccess.getNotificationActionActionList(dynamicValues);
                }
                ObjectMapper mapper = new ObjectMapper();
                try {
                    if (actions != null) {
                        String actionString = mapper.writeValueAsString(actions);
                        // Rows are deleted only when the response result string equals
                        // APIResponseStatus.SUCCESS by name. Any other reply leaves them in the
                        // table, to be sent again on the next job run.
                        if (!TextUtils.isEmpty(actionString)) {
                            Headers.Builder builder = Utilities.HTTPUtils.generateDeviceInfoBuilder(Redemption.getInstance());
                            Headers object = builder.build();
                            ResponseData responseData = Utilities.HTTPUtils.callURL(analyticalUrl, object, actionString);
                            if (!TextUtils.isEmpty((CharSequence) responseData.result) && ((String) responseData.result).equals(APIResponseStatus.SUCCESS.name())) {
                                actionDatabaseAccess.deleteActions();
                            }
                        }
                    }
                    // This shares one try block with the action upload, so an exception there also
                    // skips the notification upload.
                    if (notificationActions != null) {
                        String notificationActionString = mapper.writeValueAsString(notificationActions);
                        if (!TextUtils.isEmpty(notificationActionString)) {
                            Headers.Builder builder = Utilities.HTTPUtils.generateDeviceInfoBuilder(Redemption.getInstance());
                            Headers object = builder.build();
                            ResponseData responseData = Utilities.HTTPUtils.callURL(notificationAnalyticalUrl, object, notificationActionString);
                            if (!TextUtils.isEmpty((CharSequence) responseData.result) && ((String) responseData.result).equals(APIResponseStatus.SUCCESS.name())) {
                                actionDatabaseAccess.deleteNotificationAction();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }.start();
        // The thread is started and not awaited. Returning false tells the scheduler this job has
        // no work still in progress.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks the scheduler not to reschedule the job when it is stopped.
        return false;
    }
}
