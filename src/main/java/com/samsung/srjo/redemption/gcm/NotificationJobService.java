/*
 * Builds and shows a marketing notification from a scheduled job, with an image loaded for one
 * entry of the payload's image list. A background thread parses the images from the job's bundle
 * and downloads the current one at 400dp wide by half that high. When there are several images, it
 * schedules this same job again for the next index in flip mode. It also sets the stored
 * notification-center entry for the campaign ID to status 1. The post-execute step then builds the
 * notification and finishes the job, unless parsing or the download failed.
 */
package com.samsung.srjo.redemption.gcm;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Trigger;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.DeepLinkLauncherActivity;
import com.samsung.srjo.redemption.dao.AppDatabaseHelper;
import com.samsung.srjo.redemption.enums.ImageQuality;
import com.samsung.srjo.redemption.enums.NotificationType;
import com.samsung.srjo.redemption.interfaces.NotificationCenterDao;
import com.samsung.srjo.redemption.model.NotificationCenterImage;
import com.samsung.srjo.redemption.model.NotificationCenterItem;
import com.samsung.srjo.redemption.utilities.CustomThread;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.SamLogger;
import com.samsung.srjo.redemption.utilities.SamNotificationManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationJobService extends JobService {

    private static final String TAG = "NotificationJobService";
    /**
     * ACTION_BIND marks the first run from a received message and turns sound on; ACTION_FLIP
     * marks the follow-up runs that rotate through the images, which play silently.
     */
    public static final String ACTION_FLIP = "action_flip";
    public static final String ACTION_BIND = "action_bind";
    public static final String EXTRA_ITEM_INDEX = "extra_item_index";

    @Override
    public boolean onStartJob(final JobParameters job) {
        Log.d(TAG, "Performing long running task in scheduled job");

        // The anonymous thread's fields carry results from doInBackground to onPostExecute.
        CustomThread customThread = new CustomThread() {

            private NotificationCenterImage[] mImages;
            private int mItemIndex = 0;
            private String mode;
            private Bitmap logo;
            // Set only in the catch block; it keeps onPostExecute from building a notification
            // after jobFinished was already called there.
            private boolean mFailed;

            @Override
            protected void doInBackground() {
                Bundle extras = job.b();

                if (extras == null) {
                    return;
                }

                // A missing mode reads as empty, which matches neither flip nor bind, so the index
                // stays 0 and sound is off.
                mode = extras.getString("param_mode", "");

                // parse data out of extras
                try {
                    final String imageJson = extras.getString("json");

                    JSONObject rootObject = new JSONObject(imageJson);
                    final JSONArray imagesArray = rootObject.optJSONArray("images");

                    // An absent "images" array counts as size 0, which skips the image step but
                    // still updates the stored item below.
                    int size = imagesArray == null ? 0 : imagesArray.length();

                    if (size > 0) {
                        mImages = new NotificationCenterImage[size];

                        for (int i = 0; i < size; i++) {
                            final JSONObject imageObj = (JSONObject) imagesArray.get(i);
                            NotificationCenterImage image = new NotificationCenterImage();
                            image.setUrl(imageObj.optString("url", ""));
                            image.setAction(imageObj.optString("action", ""));
                            image.setActionUrl(imageObj.optString("actionUrl", ""));
                            mImages[i] = image;
                        }

                        if (mode.equalsIgnoreCase(ACTION_FLIP)) {
                            // The index wraps with modulo: with 3 images, a stored index of 4
                            // shows image 1. In bind mode the index stays 0.
                            mItemIndex = extras.getInt(EXTRA_ITEM_INDEX, 0) % size;
                        }

                        String url = mImages[mItemIndex].getUrl();

                        if (!TextUtils.isEmpty(url)) {
                            // Example: if 400dp converts to 800 px, the height is 400 px, and both
                            // go into the cropper URL format together with the original image URL.
                            int width = UIUtils.convertDpToPixel(getResources(), 400);
                            int height = width / 2;

                            String imageUrl = String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL, width, height, url);
                            imageUrl = Utilities.appendImageMetaData(imageUrl, ImageQuality.HIGH);
                            // The image load blocks on this background thread; an IOException goes
                            // to the catch block and fails the job.
                            logo = Redemption.getInstance().getPicassoClient().load(imageUrl)
                                    .get();

                            // The same extras bundle is updated and rescheduled. With 3 images and
                            // index 2, the next run gets (2+1)%3 = 0 in flip mode, so the images
                            // cycle, within a window of 0 to 10 seconds.
                            if (size > 1) {
                                int nextIndex = (mItemIndex + 1) % size;
                                extras.putInt(EXTRA_ITEM_INDEX, nextIndex);
                                extras.putString("param_mode", ACTION_FLIP);
                                RedFirebaseMessagingService.scheduleJob(extras, NotificationJobService.this, Trigger.executionWindow(0, 10));
                            }
                        }
                    }

                    // Looks up the entry by param_id; a deferred entry stored with status 2 by
                    // prepareNotificationBundle becomes 1 when this job runs.
                    String campaignId = job.b().getString("param_id");
                    AppDatabaseHelper dbHelper = new AppDatabaseHelper();
                    NotificationCenterDao notificationCenterDao = dbHelper.getNotificationCenterDatabase().notificationCenterDao();
                    NotificationCenterItem notificationCenterItem = notificationCenterDao.fetchNotificationById(campaignId);

                    if (notificationCenterItem != null) {
                        notificationCenterItem.setStatus(1);
                        notificationCenterDao.updateNotification(notificationCenterItem);
                    }
                } catch (JSONException | IOException e) {
                    SamLogger.error(TAG, e.getMessage());
                    mFailed = true;
                    jobFinished(job, false);
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();

                if (mFailed) {
                    return;
                }

                SamNotificationManager notificationManager = new SamNotificationManager(getApplicationContext());
                notificationManager.setTargetClass(DeepLinkLauncherActivity.class);
                notificationManager.setBundle(job.b());
                notificationManager.setNotificationType(NotificationType.MARKETING_CENTER);
                notificationManager.setSoundEnabled(mode.equalsIgnoreCase(ACTION_BIND));
                notificationManager.setTitleAndSubtitle(job.b().getString("extra_title"), job.b().getString("extra_message"));
                notificationManager.buildMarketingCenter(mImages, logo, mItemIndex);
                // Finishes without a reschedule request; any next image was already scheduled
                // above as a separate job.
                jobFinished(job, false);
            }
        };

        customThread.start();

        // Returning true tells the dispatcher the work continues on the thread, which calls
        // jobFinished later.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false asks the dispatcher not to retry the job if it is stopped early.
        return false;
    }
}
