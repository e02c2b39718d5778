/*
 * Android application object that prepares process-wide state when the app starts and then acts as
 * a shared hub for the rest of the code. onCreate stores the instance, resets banner flags, clears
 * notifications, drops a stale affiliate tag, schedules a periodic actions job and installs a
 * crash handler that queues a log upload job. The HTTP and image clients are built lazily on first
 * request, and the image client reuses the same HTTP client after giving it a disk cache. login
 * and logout call into preferences, sync, downloads and broadcasts, most of which keep their own
 * singleton state.
 */
package com.samsung.srjo.redemption;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.os.PersistableBundle;
import android.support.multidex.MultiDexApplication;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.samsung.srjo.redemption.activities.HomeDistributorActivity;
import com.samsung.srjo.redemption.dao.NotificationDao;
import com.samsung.srjo.redemption.dao.PlaylistDao;
import com.samsung.srjo.redemption.dao.StoreDao;
import com.samsung.srjo.redemption.dao.SyncDao;
import com.samsung.srjo.redemption.dao.SyncManager;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.iap.SamIapManager;
import com.samsung.srjo.redemption.iap.http.RedeemRequest;
import com.samsung.srjo.redemption.model.APIResponseStatus;
import com.samsung.srjo.redemption.model.LibraryBaseItem;
import com.samsung.srjo.redemption.model.OfflinePlaylistCounter;
import com.samsung.srjo.redemption.model.SyncItem;
import com.samsung.srjo.redemption.services.ActionsService;
import com.samsung.srjo.redemption.services.DownloadManagerService;
import com.samsung.srjo.redemption.services.LogService;
import com.samsung.srjo.redemption.services.MusicPlaybackService;
import com.samsung.srjo.redemption.themes.ColorLoader;
import com.samsung.srjo.redemption.utilities.AccessoryCommandChannel;
import com.samsung.srjo.redemption.utilities.ActionHelper;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.CustomThread;
import com.samsung.srjo.redemption.utilities.JsonMapper;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.SamDownloadManager;
import com.samsung.srjo.redemption.utilities.SamLogger;
import com.samsung.srjo.redemption.utilities.SamNotificationManager;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.redemption.utilities.SamsungAccountManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.view.civ.MediaPlayerUtils;
import com.samsung.srjo.view.civ.OfflineDownloader;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class Redemption extends MultiDexApplication {

    /**
     * Assigned at the start of onCreate. Before that, getInstance returns null.
     */
    private static Redemption instance;
    private Picasso picassoClient;
    private ColorLoader colorLoader;
    private OkHttpClient okHTTPClient;
    private String mediaPath;
    /**
     * Starts as MAIN and is held only in memory, so it returns to MAIN whenever the process
     * restarts.
     */
    private StoreType storeType = StoreType.MAIN;
    private String imagesDomain;
    private String forcedLocale;
    /**
     * Group id the user has open, or null when none. isShowSampleNotification compares against it.
     */
    private String currentOpenedGroup = null;
    private boolean loginHappened;

    // global var to determine password is by pass or not
    boolean confirmPasswordAllowed = true;

    /**
     * synchronized only guards this read. The field itself is assigned in onCreate.
     */
    public static synchronized Redemption getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        // Assigned before super.onCreate and the helpers below, so anything they reach can already
        // get this object through getInstance.
        instance = this;
        super.onCreate();

        // Both banner flags are set to false on every process start.
        resetBannerShowing();
        // Records the device locale at startup in a shared constant.
        SamConstants.defaultLocale = Locale.getDefault();
        removeNotification();
        manageUserAffiliateProgram();

        // Returns early after the first scheduling; see scheduleActionServiceBatch.
        scheduleActionServiceBatch();

        // Installed last, so an exception thrown by an earlier step of onCreate does not pass
        // through this handler.
        handleUnCaughtException();
    }

    public boolean isConfirmPasswordAllowed() {
        return confirmPasswordAllowed;
    }

    public void setConfirmPasswordAllowed(boolean confirmPasswordAllowed) {
        this.confirmPasswordAllowed = confirmPasswordAllowed;
    }

    /**
     * Removes the affiliate tag when it has no expiry key, or when its expiry has passed. For
     * example, an expiry of 1000 ms checked at 2000 ms removes the tag. The expiry key itself is
     * never removed here.
     */
    private void manageUserAffiliateProgram() {
        if (SamPreferencesManager.getInstance().isKeyExist("affiliate_program_tag")) {
            if (SamPreferencesManager.getInstance().isKeyExist("affiliate_program_tag_exp")) {
                long expire = SamPreferencesManager.getInstance().getLongValue("affiliate_program_tag_exp",
                        0);
                // Expiry is compared as epoch milliseconds. An expiry equal to the current time
                // keeps the tag.
                if (System.currentTimeMillis() > expire) {
                    SamPreferencesManager.getInstance().removeKey("affiliate_program_tag");
                }
            } else {
                SamPreferencesManager.getInstance().removeKey("affiliate_program_tag");
            }
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // TRIM_MEMORY_UI_HIDDEN means all of the app's UI has gone to the background. At that
        // point internal notifications are enabled, and a playing item that is not a sample gets
        // its playback notification shown.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            SamNotificationManager.internalNotificationsEnabled = true;
            if (MediaPlayerUtils.getInstance().isPlaying() && !MusicPlaybackService.isPlayingSampleItem()) {
                MusicPlaybackService.sMusicService.showNotification();
            }
        }
    }

    private void handleUnCaughtException() {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(final Thread thread, final Throwable ex) {
                // Writes the trace to stderr and to player_trace.txt, queues it for upload, then
                // ends the process with status 2. Because System.exit never returns, no other
                // handler runs after this one.
                ex.printStackTrace();
                final StringWriter sw = new StringWriter();
                ex.printStackTrace(new PrintWriter(sw));
                SamLogger.appendLog("REDEMPTION :: EXCEPTION " + sw.toString(), "player_trace.txt");
                // scheduleLogService queues nothing below Lollipop, so on those devices the trace
                // exists only in the local file.
                scheduleLogService(sw.toString());
                System.exit(2);
            }
        });
    }

    /**
     * Schedule job service to send uncaught exception logs to the server
     *
     * @param exceptionMessage uncaught exception message
     */
    public void scheduleLogService(String exceptionMessage) {
        scheduleLogService("", exceptionMessage);
    }

    public void scheduleLogService(String tag, String exceptionMessage) {
        // JobScheduler needs API 21. On older devices the message is dropped.
        if (Utilities.isLollipop()) {
            // Each call takes a fresh job id from preferences and then stores id + 1, giving 0,
            // then 1, and so on. Scheduling with a reused id would replace the pending job, so
            // queued log uploads do not overwrite one another.
            int jobId = SamPreferencesManager.getInstance().getIntValue("preference_job_id", 0);
            ComponentName serviceName = new ComponentName(this, LogService.class);
            JobInfo.Builder builder = new JobInfo.Builder(jobId, serviceName);

            // The job runs no sooner than 10 s later and needs an unmetered network. The override
            // deadline of 3 * 60 * 60 * 1000 = 10,800,000 ms (3 h) makes it run by then even if
            // the network constraint is still unmet.
            builder.setMinimumLatency(10000);
            builder.setOverrideDeadline(3 * 60 * 60 * 1000);
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
            builder.setRequiresDeviceIdle(false);
            builder.setRequiresCharging(false);

            PersistableBundle bundle = new PersistableBundle();
            bundle.putString("exception_message", exceptionMessage);
            bundle.putString("tag", tag);
            builder.setExtras(bundle);

            JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
            if (null != jobScheduler) {
                jobScheduler.schedule(builder.build());
            }

            // The counter advances even when jobScheduler was null and nothing was scheduled.
            SamPreferencesManager.getInstance().setIntValueForKey("preference_job_id", jobId + 1, true);
        }
    }

    /**
     * Schedule to get and upload actions
     */
    public void scheduleActionServiceBatch() {
        if (Utilities.isLollipop()) {
            // -1 means never scheduled. Once the fixed id is stored below, every later call
            // returns early, even if jobScheduler was null on that first call.
            int state = SamPreferencesManager.getInstance().getIntValue("preference_action_id", -1);

            if (state != -1)
                return;

            ComponentName serviceName = new ComponentName(this, ActionsService.class);
            // Fixed job id. The same value is written to preferences at the end of this method.
            JobInfo.Builder builder = new JobInfo.Builder(159357, serviceName);

            // Repeats every 15 * 60 * 1000 = 900,000 ms, the smallest period that newer platform
            // versions accept.
            builder.setPeriodic(15 * 60 * 1000);
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
            builder.setRequiresDeviceIdle(false);
            builder.setRequiresCharging(false);
            // Scheduled once for good (the stored id above), so the job is kept over a reboot.
            builder.setPersisted(true);

            JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
            if (null != jobScheduler) {
                jobScheduler.schedule(builder.build());
            }

            SamPreferencesManager.getInstance().setIntValueForKey("preference_action_id", 159357, true);
        }
    }

    public void resetBannerShowing() {
        // reset banner boolean values in preference manager
        SamPreferencesManager.getInstance().setBooleanValueForKey(
                "music_small_banner_key", false);
        SamPreferencesManager.getInstance().setBooleanValueForKey(
                "music_big_banner_key", false);
    }

    private void removeNotification() {
        // Clears the stored notification records first, then cancels the notifications on screen.
        NotificationDao.getInstance(this).clearNotifications();
        SamNotificationManager samNotificationManager = new SamNotificationManager(this);
        samNotificationManager.cancel();
    }

    public void bindDownloadManagerService() {
        // Starts the service with startService rather than binding to it, so it keeps running
        // until it stops itself.
        final Intent downloadServiceIntent = new Intent(this, DownloadManagerService.class);
        startService(downloadServiceIntent);
    }

    public OkHttpClient getOkHttpClient() {
        // Built once per process with 30 s connect and read timeouts. trustcert sets a TLS socket
        // factory and the default hostname verifier only when the SSL flag is on, and returns the
        // same client, so its result is not needed.
        if (okHTTPClient == null) {
            okHTTPClient = new OkHttpClient();
            okHTTPClient.setConnectTimeout(30, TimeUnit.SECONDS);
            okHTTPClient.setReadTimeout(30, TimeUnit.SECONDS);
            MySSLTrust.trustcert(instance, okHTTPClient);
        }

        return okHTTPClient;
    }

    public Picasso getPicassoClient() {
        if (picassoClient == null) {
            File cacheDirectory;
            // Uses the external cache directory when it exists and falls back to internal storage
            // when it is null, for example when external storage is unmounted.
            File externalCacheDir = getExternalCacheDir();

            if (externalCacheDir == null) {
                cacheDirectory = getCacheDir();
            } else {
                cacheDirectory = externalCacheDir;
            }

            // Attaches a 50 * 1024 * 1024 = 52,428,800-byte disk cache to the shared HTTP client.
            // Every later user of getOkHttpClient therefore shares this cache, not only Picasso.
            getOkHttpClient().setCache(
                    new Cache(cacheDirectory, 50 * 1024 * 1024));

            picassoClient = new Picasso.Builder(this)
                    .memoryCache(new LruCache(Utilities.FileUtils.calculateMemoryCacheSize(this)))
                    .downloader(new OkHttpDownloader(getOkHttpClient())).build();
        }

        return picassoClient;
    }

    public SamDownloadManager getDownloadManager() {
        return SamDownloadManager.getInstance();
    }

    public synchronized SamIapManager getIAPManager() {
        return SamIapManager.getInstance();
    }

    public ColorLoader getColorLoader() {
        // Fetched once and kept for later calls.
        if (colorLoader == null) {
            colorLoader = ColorLoader.getInstance(this);
        }

        return colorLoader;
    }

    public String getToken() {
        // Returns an empty string when no token is stored.
        return SamPreferencesManager.getInstance().getStringValue("token", "");
    }

    public void setToken(String token) {
        SamPreferencesManager.getInstance().setStringValueForKey("token", token);
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    public StoreType getStoreType() {
        return storeType;
    }

    public void setStoreType(StoreType storeType) {
        this.storeType = storeType;
    }

    public boolean isSubscribed() {
        // Both conditions must hold. A stored subscription flag without a signed-in account
        // returns false.
        return SamPreferencesManager.getInstance()
                .getBooleanValueForKey(SamConstants.PREFERENCE_SUBSCRIBE_MUSIC_ALL_ACCESS_KEY, false)
                && SamsungAccountManager.getInstance().isLoggedInUser();
    }

    public void sendOfflinePlaylistCount() {
        // Runs on a CustomThread so the database read and network post stay off the caller's
        // thread. The thread returns without posting when there are no counters. Local counters
        // are deleted only when the server reports SUCCESS, so they are kept and sent again on the
        // next call after any other result.
        new CustomThread() {
            @Override
            protected void doInBackground() {
                List<OfflinePlaylistCounter> counters = PlaylistDao.getInstance().getOfflinePlaylistCounters();
                if (counters.isEmpty()) {
                    return;
                }

                String jsonString = null;
                try {
                    jsonString = JsonMapper.getObjectMapper().writeValueAsString(counters);
                    APIResponseStatus apiResponseStatus = Utilities.HTTPUtils.checkServerResponse(
                            Utilities.HTTPUtils.postExternalURL(
                                    SamConstants.ServicesConstants.OFFLINE_PLAYLIST_COUNT_URL,
                                    jsonString,
                                    Utilities.HTTPUtils.generateDeviceInfoHeaders(Redemption.getInstance())));
                    if (apiResponseStatus == APIResponseStatus.SUCCESS) {
                        PlaylistDao.getInstance().deleteOfflinePlaylistCounter();
                    }
                } catch (JsonProcessingException ignored) {
                    ignored.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Returns whether the sample item notification should be shown for the given group
     */
    public boolean isShowSampleNotification(String groupId) {
        // True unless groupId is the open group. With no open group (null), it is true for every
        // id. For example, with "g1" open, "g1" gives false and "g2" gives true.
        return currentOpenedGroup == null || !currentOpenedGroup.equals(groupId);
    }

    /**
     * This method is responsible for showing sample item notification
     */
    public void setIsShowSampleNotification(String groupId) {
        // Stores the group and then updates any sample item that is playing or paused. If its
        // group is not the open one, a playing sample shows its notification and a paused one
        // calls hideNotification(false). If it is the open group, it calls hideNotification().
        // Passing null makes every group count as not open.
        this.currentOpenedGroup = groupId;
        if (MusicPlaybackService.isPlayingOrPausedSampleItem()) {
            if (isShowSampleNotification(MusicPlaybackService.sMusicService.getItem().getGroupId())) {
                if (MusicPlaybackService.isPlayingSampleItem()) {
                    MusicPlaybackService.sMusicService.showNotification();
                } else {
                    MusicPlaybackService.sMusicService.hideNotification(false);
                }
            } else {
                MusicPlaybackService.sMusicService.hideNotification();
            }
        }
    }

    public void login() {
        // Sends a redeem request keyed by the device IMEI, then requests the transaction item list
        // from the server.
        new RedeemRequest(this, 0, null).execute(Utilities.SecurityUtils.getDeviceIMEI(Redemption.this));
        Redemption.getInstance().getIAPManager().requestTransactionItemListFromServer(null);

        // Reset last update time before syncing
        SyncDao.getInstance().saveLastUpdateTime(0);
        // Runs after the reset above, so this GET sync starts from a last update time of 0.
        SyncManager.getInstance().sync(SyncManager.SyncMode.GET);

        // Observers are notified of the login before the download maps are initialised.
        AppBroadcastManager.getInstance().sendBroadcast("com.samsung.srjo.redemption.action_login");
        SamDownloadManager.getInstance().initLibraryItemsMap();
        OfflineDownloader.getInstance().initItemDownloadStatus();
    }

    public void logout() {
        logout(false);
    }

    public void logout(boolean isRedirectTo) {
        // The password confirmation prompt is re-enabled for the next session.
        setConfirmPasswordAllowed(true);

        // Notifies a connected accessory of the logout and dismisses the player before any account
        // data is cleared.
        String notificationContent = AccessoryCommandChannel.writeCommand("",
                "user_logout");
        AppBroadcastManager.getInstance().sendAccessoryBroadcast(notificationContent);
        AppBroadcastManager.getInstance().sendBroadcast("com.samsung.srjo.redemption.dismiss_player");

        SamPreferencesManager.getInstance().removeKey("oreo_account_email", true);
        // The token is cleared before the redeem request below, so that request is made without
        // it.
        setToken(null);

        new RedeemRequest(this, 0, null).execute(Utilities.SecurityUtils.getDeviceIMEI(this));
        SamsungAccountManager.getInstance().cleanUpAccountPreferences();
        // Callers pass true to skip the redirect to home and handle navigation themselves.
        if (!isRedirectTo) {
            HomeDistributorActivity.redirectToHome();
        }

        // Stops offline downloads and clears the library map, so no download or lookup continues
        // for the previous user.
        OfflineDownloader.getInstance().stop();
        SamDownloadManager.getInstance().clearLibraryItemsMap();
        PlaylistDao.getInstance().syncRegularPlaylistAsync(true);
        // Each of these classes holds its own user id state, so each is cleared separately.
        // Leaving one out would keep the old user's id in that class.
        LibraryBaseItem.clearUserId();
        SyncDao.clearUserId();
        SyncItem.clearUserId();
        StoreDao.clearUserId();
        ActionHelper.clearUserId();
    }

    public String getForcedLocale() {
        return forcedLocale;
    }

    public void setForcedLocale(String forcedLocale) {
        this.forcedLocale = forcedLocale;
    }

    public void resetForcedLocale() {
        // Same effect as setForcedLocale(null). getForcedLocale then returns null.
        forcedLocale = null;
    }

    public boolean isLoginHappened() {
        return loginHappened;
    }

    public void setLoginHappened(boolean loginHappened) {
        this.loginHappened = loginHappened;
    }

    public void setImagesDomain(String imagesDomain) {
        // Stored in memory only, and reset whenever the process restarts.
        this.imagesDomain = imagesDomain;
    }
}
