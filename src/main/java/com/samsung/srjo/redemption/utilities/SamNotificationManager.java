/*
 * Builds and posts the app's system notifications: a media-player notification with transport
 * buttons, download progress and download-finished notifications, push notifications and marketing
 * notifications. Callers first set shared state (notification type, target activity class, bundle,
 * title and subtitle, sound flag) and then call a build or notify method. Every post from the
 * private notify uses the current type's id as the notification id, so the type must be set before
 * anything is built or posted. Download and push builders come from getBuilder, which caches one
 * builder per download type and rebuilds it through buildNotificationMedia() when forced. The
 * player builder is a single reused instance whose large icon is filled in later by a background
 * image task. On Oreo and later the constructor creates the three channels used here, after an
 * optional one-time wipe of the existing channels.
 */
package com.samsung.srjo.redemption.utilities;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.app.NotificationCompat.MediaStyle;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.HomeDistributorActivity;
import com.samsung.srjo.redemption.activities.RingtoneGeneratorActivity;
import com.samsung.srjo.redemption.dao.NotificationDao;
import com.samsung.srjo.redemption.dao.PlaylistDao;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.enums.ImageQuality;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.LibraryType;
import com.samsung.srjo.redemption.enums.NotificationType;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.LibraryItem;
import com.samsung.srjo.redemption.model.MagazineItem;
import com.samsung.srjo.redemption.model.MusicItem;
import com.samsung.srjo.redemption.model.NotificationCenterImage;
import com.samsung.srjo.redemption.model.PlaylistItem;
import com.samsung.srjo.redemption.model.RingtoneItem;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.redemption.view.PlaylistImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Wraps a Context so that resources, strings and PendingIntents are created against it.
 * Deprecation warnings are suppressed because the player builder uses the deprecated notification
 * priority constants.
 */
@SuppressWarnings("deprecation")
public class SamNotificationManager extends ContextWrapper {

    private static final String TAG = "SamNotificationManager";

    /**
     * This class implements a LargeImageTask that fetches a notification image
     */
    private class NotificationLargeImageTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Holds the first argument passed to execute; each caller in this class passes exactly one
         * string.
         */
        String imageURL;

        @Override
        protected Bitmap doInBackground(String... urls) {

            // Only the first argument is read, and it is used both as a local image key and as the
            // source URL for the cropper.
            this.imageURL = urls[0];

            Bitmap imageBitmap = null;

            try {

                /*
                 * use the local image if available, otherwise fetch a cropped
                 * one from the server
                 */
                if (PlaylistImage.getInstance().getImagePath(imageURL) != null) {
                    // A locally stored image is decoded as a square whose edge is
                    // mNotificationImageSpecs pixels, so no network request is made.
                    imageBitmap = PlaylistImage.getInstance().getNotificationImage(imageURL,
                            mNotificationImageSpecs, mNotificationImageSpecs);
                } else {
                    // The cropper template receives the width, the height and then the source URL,
                    // in that order, and low-quality image metadata is appended to the result.
                    String conversionURL = Utilities.appendImageMetaData(String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL,
                            mNotificationImageSpecs, mNotificationImageSpecs, imageURL), ImageQuality.LOW);

                    // get() loads synchronously. That is allowed here because doInBackground runs
                    // off the main thread. A load failure throws and is caught below.
                    imageBitmap = Redemption.getInstance().getPicassoClient().load(conversionURL).get();
                }

                if (imageBitmap != null) {

                    // Cancellation is checked only after the load has finished, so a cancelled
                    // task still fetches the image but hands back nothing.
                    if (isCancelled()) {
                        return null;
                    }

                    // give time to show placeholder
                    SystemClock.sleep(200);
                }
            } catch (Exception ex) {

                // Any failure yields null. onPostExecute ignores null, so the notification keeps
                // its current large icon, which is the placeholder when the builder is new.
                imageBitmap = null;
            }

            return imageBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            super.onPostExecute(result);

            // Guards against a result arriving after cancelTask() or cancel(STREAMING). AsyncTask
            // normally sends cancelled tasks to onCancelled instead.
            if (isCancelled()) {
                return;
            }

            if (result != null) {

                /* build the notification with the new image */
                if (streamBuilder != null) {
                    // streamBuilder is the same instance reused by the player notification, so the
                    // image lands on the current one. It is posted under the player's own id,
                    // whatever notificationType is current when the image arrives.
                    streamBuilder.setLargeIcon(result);
                    // Checked again because the user may turn notifications off while the image is
                    // loading.
                    if (areNotificationsEnabled()) {
                        try {
                            notificationManagerCompat.notify(NotificationType.STREAMING.getId(),
                                    streamBuilder.build());
                        } catch (Exception ex) {
                            // Build or post failures are only logged, so the notification already
                            // shown stays as it was.
                            SamLogger.debug(TAG, ex.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * The system keeps channel ids once they are created, so a new string here makes a separate
     * channel and the old one stays in the user's settings.
     */
    private static final String MEDIA_CENTER_MANGER_CHANNEL_ID = "media_center_manger_channel_id";
    private static final String DOWNLOAD_MANGER_CHANNEL_ID = "download_manger_channel_id";
    /**
     * The player channel is created with low importance, so repeated player updates post without
     * sound.
     */
    private static final String PLAYER_CHANNEL_ID = "silent_channel_id";

    /**
     * Static flag used to enable/disable internal notifications
     */
    public static boolean internalNotificationsEnabled = true;
    /*
     * True if the current music item is a sample or false if it is a full item.
     */
    private boolean isSampleItem;

    /**
     * Created lazily by getMediaStyle and then reused. associateMediaSession does nothing until
     * this exists.
     */
    private MediaStyle mediaStyle;

    /**
     * This is the platform NotificationManager. Every channel, post and cancel call in this class
     * goes through it.
     */
    private NotificationManager notificationManagerCompat;

    /**
     * Caller-supplied extras shared by every build. Several branches here and in makeUpdateIntent
     * write keys into this same object, so values written for one notification remain for the next
     * build until setBundle replaces it.
     */
    private Bundle bundle;

    /**
     * Activity opened when a notification is tapped. When it is null, makeUpdateIntent returns
     * null and the notification has no tap action.
     */
    private Class<?> targetClass;

    /**
     * Set by setTitleAndSubtitle. The downloaded branches of buildNotificationMedia() overwrite
     * both with values derived from the stored item.
     */
    private String title, subtitle;

    /**
     * Selects the build branch, the cached builder and the id used for every post. It is
     * dereferenced without a null check, so it must be set before the first build or notify.
     */
    private NotificationType notificationType;

    /**
     * When true, builds apply setDefaults(-1), which enables every default (sound, vibration,
     * lights). When false, the sound is cleared.
     */
    private boolean soundEnabled;

    /**
     * Each download type keeps one cached builder, which is rebuilt only when forced or null.
     * streamBuilder is the single player builder, and the image task also updates it.
     */
    private NotificationCompat.Builder musicBuilder, magazineBuilder, downloadBuilder,
            streamBuilder, offlineDownloadedBuilder, offlineDownloadingBuilder, ringtoneBuilder;

    /**
     * At most one image task is tracked. cancelTask stops the previous one before a new one is
     * started.
     */
    private NotificationLargeImageTask notificationLargeImageTask;

    /* Placeholder image */
    private Bitmap mPlaceHolder;

    /* cached notification image url */
    private String mCurThumbUrl;

    /**
     * Edge length, in pixels, of the square notification image, read once from the general_100_dp
     * dimension.
     */
    private final int mNotificationImageSpecs;

    public SamNotificationManager(Context base) {
        super(base);

        notificationManagerCompat = (NotificationManager) base.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Utilities.isOreo()) {
            // A stored preference requests a one-time deletion of every existing channel. The key
            // is removed afterwards, so the wipe runs only once for each time the flag is set.
            boolean isOreoChannelApplied = SamPreferencesManager.getInstance().
                    getBooleanValueForKey("clear_notification_channel", false);
            if (isOreoChannelApplied) {
                List<NotificationChannel> notificationChannels = notificationManagerCompat.getNotificationChannels();
                for (NotificationChannel channel: notificationChannels) {
                    notificationManagerCompat.deleteNotificationChannel(channel.getId());
                }
                SamPreferencesManager.getInstance().
                        removeKey("clear_notification_channel");
            }

            // Creating a channel that already exists leaves the user's settings for it unchanged,
            // so this block safely runs on every construction.
            List<NotificationChannel> notificationChannels = new ArrayList<>(3);
            NotificationChannel playerChannel = new NotificationChannel(PLAYER_CHANNEL_ID, "Player controllers", NotificationManager.IMPORTANCE_LOW);
            notificationChannels.add(playerChannel);

            NotificationChannel downloadChannel = new NotificationChannel(DOWNLOAD_MANGER_CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannels.add(downloadChannel);

            NotificationChannel mediaCenterChannel = new NotificationChannel(MEDIA_CENTER_MANGER_CHANNEL_ID, "Media center", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannels.add(mediaCenterChannel);

            notificationManagerCompat.createNotificationChannels(notificationChannels);
        }

        BitmapFactory.Options bmOps = new BitmapFactory.Options();
        // Disabling inScaled decodes the drawable at its stored pixel size instead of scaling it
        // to the screen density.
        bmOps.inScaled = false;

        // Placeholder large icon given to a newly created player builder. It stays until a fetched
        // image replaces it.
        mPlaceHolder = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_music,
                bmOps);

        mNotificationImageSpecs = getResources().getDimensionPixelSize(R.dimen.general_100_dp);
    }

    /**
     * Rebuilds the builder of the current type and notifies it
     */
    public void notifyNotification() {
        // Forcing a rebuild discards the cached builder for the current type, so a changed title,
        // bundle or item lookup is picked up. Only types handled by getBuilder work here; any
        // other type throws IllegalAccessError.
        if (areNotificationsEnabled() == false) {
            return;
        }

        notify(getBuilder(true));
    }

    /**
     * Builds a fresh builder for the current notificationType from title, subtitle, bundle and
     * targetClass. It returns null when notifications are off, or when a single downloaded item
     * has no stored row. In that case the stored notifications of that type are cleared and the
     * posted one is cancelled. Types not handled below throw.
     */
    private NotificationCompat.Builder buildNotificationMedia() {

        NotificationCompat.Builder builder = null;

        if (areNotificationsEnabled() == false)
        {
            return builder;
        }

        Intent dismissIntent = new Intent(this, NotificationDismissReceiver.class);

        builder = new NotificationCompat.Builder(this, PLAYER_CHANNEL_ID);

        builder.setWhen(System.currentTimeMillis());

        if (soundEnabled) {
            // -1 sets every default at once: sound, vibration and lights.
            builder.setDefaults(-1);
        } else {
            builder.setSound((Uri) null);
        }

        /*
         * Check notification type, as the builder is used for downloading and
         * downloaded
         */
        if (notificationType == NotificationType.PUSH) {
            // Push notifications disappear when tapped because of auto-cancel.
            builder.setSmallIcon(R.drawable.ic_notification)
                    .setContentIntent(makeUpdateIntent(targetClass, bundle, isSampleItem))
                    .setContentTitle((CharSequence) title)
                    .setContentText(subtitle)
                    .setOngoing(false)
                    .setAutoCancel(true);
        } else if (notificationType == NotificationType.DOWNLOADING
                || notificationType == NotificationType.OFFLINE_DOWNLOADING) {
            // An indeterminate bar with a maximum of 100 is shown until setProgress supplies a
            // value. The notification is ongoing, so the user cannot swipe it away while the
            // download runs.
            builder.setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentIntent(makeUpdateIntent(targetClass, bundle, isSampleItem))
                    .setContentTitle((CharSequence) title)
                    .setContentText(subtitle)
                    .setProgress(100, 0, true)
                    .setOngoing(true)
                    .setAutoCancel(false);
        } else if (notificationType == NotificationType.OFFLINE_DOWNLOADED) {
            // Navigation keys are written into the shared bundle so that a tap opens the library
            // song list. The keys stay in the bundle for later builds.
            bundle.putInt("extra_title",
                    R.string.library_view_type_item);
            bundle.putString("param_id",
                    getString(R.string.library_song_id));
            bundle.putInt("param_index", 1);
            bundle.putInt("fragment_id", 13);

            // extra_navigation_data is a comma-separated list of download keys, and only the last
            // one is shown. For example, "a,b,c" splits into [a, b, c] and the item id comes from
            // "c". A missing value throws a NullPointerException here.
            String navigationData = bundle
                    .getString("extra_navigation_data");
            List<String> keys = Arrays.asList(navigationData.split(","));
            // The count chooses between the single-item form and the aggregate form below.
            int numberOfItemsDownloaded = bundle
                    .getInt("extra_navigation_count");

            /*
             * offlineDownloadedNotification will be music type as we are
             * downloading entire albums only.
             */
            String key = SamDownloadManager.getPlainKeys(keys.get(keys.size() - 1))[0];

            if (numberOfItemsDownloaded == 1) {
                /*
                 * No need to show aggregate notification, directly show
                 * downloaded song title
                 */

                PlaylistItem playlistItem = PlaylistDao.getInstance().getPlaylistItem(
                        "item_id=?", new String[]{
                                key
                        });

                // The row for the key is missing. Stored notifications of this type are cleared,
                // the posted one is cancelled, and null is returned. Both getBuilder and notify
                // pass a null builder through without posting.
                if (playlistItem == null) {
                    NotificationDao.getInstance(this).clearNotifications(
                            notificationType);
                    cancel(notificationType);
                    return null;
                }

                // The composer becomes the title, and the formatted song name becomes the
                // subtitle.
                title = playlistItem.getComposerName();
                subtitle = String.format(
                        getResources().getString(
                                R.string.listen_offline_notification_aggregate_formatter),
                        playlistItem.getItemName());
            } else {
                /* Show aggregate notification */
                String notificationTypeCount = Utilities.StringFormatter.applyNewNumberFormatter(this,
                        numberOfItemsDownloaded,
                        StoreType.MUSIC,
                        ItemType.ITEM);
                // In aggregate form the title is the app name plus the store name, and the
                // subtitle holds the count formatted for music items.
                title = getNotificationTitle();
                subtitle = getResources().getString(
                        R.string.listen_offline_notification_aggregate_formatter,
                        notificationTypeCount);
            }
            // The item id is stored before the content intent is built, so the target screen
            // receives it.
            bundle.putString("item_id",
                    key);
            // Moves the notification from the low-importance player channel, used when the builder
            // was created, to the downloads channel, so the finished download alerts at default
            // importance.
            builder.setSmallIcon(R.drawable.ic_notification)
                    .setContentIntent(makeUpdateIntent(targetClass, bundle, isSampleItem))
                    .setContentTitle((CharSequence) title)
                    .setContentText(subtitle)
                    .setOngoing(false)
                    .setAutoCancel(false)
                    .setChannelId(DOWNLOAD_MANGER_CHANNEL_ID);

        } else if (notificationType == NotificationType.MUSIC_DOWNLOADED
                || notificationType == NotificationType.RINGTONE_DOWNLOADED
                || notificationType == NotificationType.MAGAZINE_DOWNLOADED) {
            /* Handle notification of downloads */

            String navigationData;
            int numberOfItemsDownloaded;
            List<String> keys;
            String key;

            // Each downloaded type writes its own navigation keys into the shared bundle. Music
            // opens the song list, while ringtones and magazines set the store id and library id.
            if (notificationType == NotificationType.MUSIC_DOWNLOADED) {
                bundle.putString("param_id",
                        getString(R.string.library_song_id));
                bundle.putInt("extra_title",
                        R.string.library_view_type_item);
                bundle.putInt("param_index", 1);
                bundle.putInt("fragment_id", 13);
            } else if (notificationType == NotificationType.RINGTONE_DOWNLOADED) {
                bundle.putInt("extra_navigation_store", LibraryType.RINGTONE.getId());
                bundle.putString("param_id", getString(R.string.library_ringtone_id));
            } else if (notificationType == NotificationType.MAGAZINE_DOWNLOADED) {
                bundle.putInt("extra_navigation_store", LibraryType.MAGAZINE.getId());
                bundle.putString("param_id", getString(R.string.library_magazine_id));
            } else {
                throw new IllegalAccessError("Please Handle New BaseItem Type");
            }

            navigationData = bundle.getString("extra_navigation_data");
            // Uses the same comma-separated key list as the offline branch. The last key is the
            // item shown, and the count decides single versus aggregate.
            keys = Arrays.asList(navigationData.split(","));
            numberOfItemsDownloaded = bundle.getInt("extra_navigation_count");

            // The raw last key is kept because getSelectionForItem builds the three query
            // arguments from it, while getPlainKeys(...)[0] gives the item id stored in the
            // bundle.
            String plainKey = keys.get(keys.size() - 1);
            key = SamDownloadManager.getPlainKeys(plainKey)[0];

            if (numberOfItemsDownloaded == 1) {
                Intent intent;

                /*
                 * No need to show aggregate notification, directly show
                 * downloaded song title
                 */

                LibraryItem libraryItem = SamDownloadManager.getInstance().getLibraryItem(
                        "item_id=? AND group_id=? AND item_type=?", SamDownloadManager
                                .getSelectionForItem(plainKey));

                // With no stored row the stale notification is removed and null is returned,
                // exactly as in the offline branch.
                if (libraryItem == null) {
                    NotificationDao.getInstance(this).clearNotifications(
                            notificationType);
                    cancel(notificationType);
                    return null;
                }

                // The play icon is the default, and ringtones swap it for the set-as icon further
                // down.
                int iconResId = R.drawable.ic_play;
                title = libraryItem.getComposerName();
                subtitle = String.format(
                        getResources().getString(R.string.notification_aggregate_formatter),
                        libraryItem.getItemName());

                // Downloaded music starts playback through createPlayIntent. Other stores open
                // through the media view intent.
                if (libraryItem.getStoreType() == StoreType.MUSIC) {
                    intent = createPlayIntent(libraryItem);
                } else {
                    intent = Utilities.getMediaViewIntent(this, libraryItem, true);
                }

                PendingIntent pendingIntent = null;

                // A null intent leaves the action button without a PendingIntent.
                if (intent != null) {
                    // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier PendingIntent
                    // that matches the same intent, so only the newest one holds live extras.
                    pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                            PendingIntent.FLAG_CANCEL_CURRENT);
                }

                // The button label depends on the store: Play for music, Open for magazines, Set
                // as for ringtones.
                String actionTitle = getResources().getString(R.string.play_word);
                if (libraryItem.getStoreType() == StoreType.MAGAZINE) {
                    actionTitle = getResources().getString(R.string.open_word);
                } else if (libraryItem.getStoreType() == StoreType.RINGTONE) {
                    actionTitle = getResources().getString(R.string.set_as_title);
                    iconResId = R.drawable.ic_set_as;

                    /* ringtones open the target screen with the set-as option */
                    Bundle newBundle = new Bundle();
                    // A copy is used so that the set-as flag and the per-item param_id do not
                    // reach the shared bundle, which the content intent below still uses.
                    newBundle.putAll(bundle);
                    newBundle.putBoolean("extra_show_set_as", true);
                    newBundle.putString("param_id", libraryItem.getItemId());
                    pendingIntent = makeUpdateIntent(targetClass, newBundle, isSampleItem);
                }

                // A ringtone with no composer name falls back to the app name plus the ringtone
                // store name as its title.
                if (libraryItem.getStoreType() == StoreType.RINGTONE
                        && TextUtils.isEmpty(title)) {
                    String generalTitle = getResources().getString(R.string.app_name) + " - "
                            + getResources().getString(R.string.ringtone_store);
                    title = generalTitle;
                }

                builder.addAction(iconResId, actionTitle, pendingIntent);

                if (libraryItem.getStoreType() == StoreType.MUSIC) {
                    MusicItem item = new MusicItem();
                    item.setId(libraryItem.getItemId());
                    item.setTitle(libraryItem.getItemName());
                    item.setComposerName(libraryItem.getComposerName());
                    item.setCoverURL(libraryItem.getGroupImageURL());
                    item.setImageURL(libraryItem.getGroupImageURL());

                    Intent targetIntent = new Intent(this, RingtoneGeneratorActivity.class);
                    Bundle targetBundle = new Bundle();
                    targetBundle.putParcelable("param_item", item);
                    targetBundle.putInt("item_type", 0);
                    targetIntent.putExtras(targetBundle);
                }

            } else {
                /* Show aggregate notification */
                title = getNotificationTitle();
                // The count is formatted for the store matching the current type; for example,
                // RINGTONE_DOWNLOADED formats it for ringtones.
                String notificationTypeCount = Utilities.StringFormatter.
                        applyNewNumberFormatter(this, numberOfItemsDownloaded,
                                getStoreBasedOnNotificationType(), ItemType.ITEM);
                subtitle = getResources().getString(
                        R.string.notification_aggregate_formatter,
                        notificationTypeCount);
            }

            // item_id is set after either form, so the content intent built next carries it.
            bundle.putString("item_id",
                    key);

            builder.setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle((CharSequence) title)
                    .setContentIntent(makeUpdateIntent(targetClass, bundle, isSampleItem))
                    .setContentText(subtitle)
                    .setOngoing(false)
                    .setAutoCancel(false)
                    .setChannelId(DOWNLOAD_MANGER_CHANNEL_ID);
        } else {
            // Only the push, downloading and downloaded types are handled above. Any other type,
            // such as STREAMING or MARKETING_CENTER, throws here.
            throw new IllegalAccessError("Please Handle New BaseItem Type");
        }

        // Intent extras are not part of PendingIntent matching, so the notification type id is
        // used as request code, giving each type its own dismiss PendingIntent whose extras
        // FLAG_UPDATE_CURRENT keeps current.
        dismissIntent.putExtra("notification_type", notificationType.getId());
        PendingIntent dismissPendingIntent =
                PendingIntent.getBroadcast(getApplicationContext(),
                        notificationType.getId() /* Request code */,
                        dismissIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setDeleteIntent(dismissPendingIntent);

        return builder;
    }

    /**
     * Builds an activity intent that plays a downloaded track. The stored library row is copied
     * into a MusicItem marked as downloaded, and a clone of it is passed as param_item to
     * HomeDistributorActivity, together with a from-notification flag.
     */
    private Intent createPlayIntent(LibraryItem libraryItem) {
        MusicItem musicItem = new MusicItem();
        musicItem.setId(libraryItem.getItemId());
        musicItem.setTitle(libraryItem.getItemName());

        musicItem.setGroupId(libraryItem.getGroupId());
        musicItem.setGroupName(libraryItem.getGroupName());
        musicItem.setComposerId(libraryItem.getComposerId());
        musicItem.setComposerName(libraryItem.getComposerName());
        musicItem.setCoverURL(libraryItem.getGroupImageURL());
        musicItem.setItemsCount(libraryItem.getCount());
        musicItem.setUseTypes(libraryItem.getUseTypes());
        musicItem.setDownloadStatus(DownloadStatus.DOWNLOADED);
        /*
         * Size and length.
         */
        musicItem.setSize(libraryItem.getItemSize());
        musicItem.setLength(libraryItem.getItemLength());
        Bundle newBundle = new Bundle();

        newBundle.remove("extra_navigation_dest");
        newBundle.remove("param_item");
        newBundle.remove("param_boolean");
        newBundle.putBoolean("param_boolean", true);
        newBundle.putParcelable("param_item", musicItem.clone());
        newBundle.putBoolean("extra_navigation_from_notification",
                true);
        newBundle.putInt("selected_navigation_drawer_position",
                50);

        Intent targetIntent = new Intent(this, HomeDistributorActivity.class);
        // NEW_TASK is required because the activity is started from a PendingIntent fired outside
        // any existing activity task.
        targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        targetIntent.putExtras(newBundle);
        return targetIntent;
    }

    /**
     * This function builds the current media notification
     *
     * @param item the item being played
     * @param isPlaying true while playback is running
     * @param pauseTime negative to hide the timestamp
     * @param isFullPlaying false if the item is a sample
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public NotificationCompat.Builder buildNotificationMedia(BaseItem item, boolean isPlaying,
            long pauseTime, boolean isFullPlaying) {

        NotificationCompat.Builder builder = null;

        // Recorded before the early returns, so the sample flag also affects content intents built
        // later by other methods, even when this call builds nothing.
        isSampleItem = !isFullPlaying;

        if (areNotificationsEnabled() == false) {
            return builder;
        }

        /* internal notifications can be disabled, samples are still shown */
        if (!internalNotificationsEnabled && !isSampleItem) {
            return builder;
        }

        // With no item, or while an offline download type is current, null is returned and the
        // player notification is not touched.
        if (item == null
                || notificationType == NotificationType.OFFLINE_DOWNLOADING
                || notificationType == NotificationType.OFFLINE_DOWNLOADED) {
            return builder;
        }

        /* create only one instance of builder */
        if (streamBuilder == null) {
            // Created once and reused, so later calls and the async image task all update the same
            // notification.
            streamBuilder = new NotificationCompat.Builder(this, PLAYER_CHANNEL_ID);
            streamBuilder.setVisibility(Notification.VISIBILITY_PUBLIC).setPriority(
                    Notification.PRIORITY_MAX).setColorized(true).setUsesChronometer(false);

            streamBuilder.setLargeIcon(mPlaceHolder);
        }

        // getMediaStyle returns the shared style, with its compact-view slots updated for full or
        // sample playback.
        MediaStyle mediaStyle = getMediaStyle(isFullPlaying);

        streamBuilder.setStyle(mediaStyle);
        streamBuilder.setContentTitle((CharSequence) item.getComposerName());
        streamBuilder.setContentText(item.getTitle());
        streamBuilder.setSubText(item.getGroupName());

        // mActions is the builder's own action list. Clearing it keeps actions from piling up
        // across rebuilds of the reused builder.
        if (streamBuilder.mActions.size() > 0) {
            streamBuilder.mActions.clear();
        }

        // The small icon is the play drawable while playing and the pause drawable while paused.
        int playPauseResource = R.drawable.ic_pause_notification;

        if (isPlaying) {
            playPauseResource = R.drawable.ic_play_notification;
        }

        if (isFullPlaying) {
            // In right-to-left layouts the left button sends next instead of previous, matching
            // the mirrored order.
            String action = UIUtils.isLayoutDirectionRTL() ? "CMD_NEXT"
                    : "CMD_PREVIOUS";

            int backwardDrawable = Utilities.isKitkat() ? R.drawable.baseline_skip_previous_white_24
                    : R.drawable.ic_skip_previous_white_32dp;
            streamBuilder.addAction(new NotificationCompat.Action(backwardDrawable, "Previous", Utilities
                    .getMusicPendingIntent(this, action)));
        }

        // The middle action is chosen as follows: paused gives Play, a playing sample gives Stop,
        // and a playing full item gives Pause. A full item therefore has Previous, Play/Pause and
        // Next at indexes 0, 1 and 2, and a sample has a single action at index 0.
        if (!isPlaying) {
            int playResId = R.drawable.ic_play;
            if (!Utilities.isKitkat()) {
                playResId = R.drawable.play;
            }

            streamBuilder.addAction(new NotificationCompat.Action(playResId, "Play", Utilities.getMusicPendingIntent(this,
                    "CMD_RESUME")));
        } else if (isSampleItem) {
            streamBuilder.addAction(new NotificationCompat.Action(R.drawable.ic_stop, "Stop",
                    Utilities.getMusicPendingIntent(
                            this, "CMD_STOP")));
        } else {
            int pauseResId = R.drawable.ic_pause_notification;
            if (!Utilities.isKitkat()) {
                pauseResId = R.drawable.pause;
            }

            streamBuilder.addAction(new NotificationCompat.Action(pauseResId, "Pause", Utilities.getMusicPendingIntent(
                    this, "CMD_PAUSE")));
        }

        if (isFullPlaying) {
            String action = UIUtils.isLayoutDirectionRTL() ? "CMD_PREVIOUS"
                    : "CMD_NEXT";

            int fowardDrawable = Utilities.isKitkat() ? R.drawable.baseline_skip_next_white_24
                    : R.drawable.ic_skip_next_white_32dp;
            streamBuilder.addAction(new NotificationCompat.Action(fowardDrawable, "Next", Utilities
                    .getMusicPendingIntent(this, action)));
        }

        streamBuilder.setSmallIcon(playPauseResource);
        // The notification is ongoing only while playing, so a paused player notification can be
        // swiped away.
        streamBuilder.setShowWhen(isPlaying).setOngoing(isPlaying);

        // pre-API 21 or no pause time
        if (!Utilities.isLollipop() || pauseTime < 0) {
            // A negative pauseTime, or a device before Lollipop, hides the timestamp and resets
            // when to 0.
            streamBuilder.setShowWhen(false);
            streamBuilder.setWhen(0L);
        }

        if (!isSampleItem) {
            // Full items record the current type as the origin in the shared bundle, so the bundle
            // must be non-null before this method runs.
            bundle.putInt("notification_origin",
                    notificationType.getId());
        }

        // On the STREAMING path makeUpdateIntent removes fragment_id for full items before it
        // attaches the extras.
        streamBuilder.setContentIntent(makeUpdateIntent(targetClass, bundle, isSampleItem));
        // Posted at once with the current large icon. The image task later re-posts the same
        // builder with the fetched image.
        notify(streamBuilder);

        String imageURL = item.getImageURL();

        // Falls back to the cover URL when the item has no image URL.
        if (TextUtils.isEmpty(imageURL)) {
            imageURL = item.getCoverURL();
        }

        // A null URL is skipped, and the icon already on the builder stays.
        fetchBitmapFromURLAsync(imageURL);

        Intent dismissIntent = new Intent(this, NotificationDismissReceiver.class);
        dismissIntent.putExtra("notification_type", notificationType.getId());
        PendingIntent dismissPendingIntent =
                PendingIntent.getBroadcast(getApplicationContext(),
                        notificationType.getId() /* Request code */,
                        dismissIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        // The delete intent is set after the post above, so it first takes effect on the next post
        // of this builder, such as the re-post made by the image task.
        streamBuilder.setDeleteIntent(dismissPendingIntent);
        return streamBuilder;
    }

    /**
     * Makes sure the player builder exists, then starts a new image task with title as its image
     * URL. The result reaches the player notification only if an image loads.
     */
    public void applyNotification(String title) {
        if (streamBuilder == null) {
            streamBuilder = new NotificationCompat.Builder(this, PLAYER_CHANNEL_ID);
            streamBuilder.setVisibility(Notification.VISIBILITY_PUBLIC).setPriority(
                    Notification.PRIORITY_MAX).setColorized(true).setUsesChronometer(false);

            streamBuilder.setLargeIcon(mPlaceHolder);
        }
        cancelTask();
        notificationLargeImageTask = new NotificationLargeImageTask();
        notificationLargeImageTask.execute(title);
    }

    /**
     * Posts a marketing notification on the media-center channel, with an optional big picture and
     * at most one action taken from list[playId]. The bundle must be set, because param_id is read
     * from it for the dismiss intent.
     */
    public void buildMarketingCenter(NotificationCenterImage[] list, Bitmap bitmap, int playId) {
        if (areNotificationsEnabled() == false) {
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, MEDIA_CENTER_MANGER_CHANNEL_ID);

        builder.setWhen(System.currentTimeMillis());

        if (soundEnabled) {
            builder.setDefaults(-1);
        } else {
            builder.setSound((Uri) null);
        }

        // setOnlyAlertOnce means re-posting under the same id updates the notification without
        // another sound.
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(makeUpdateIntent(targetClass, bundle, isSampleItem))
                .setOngoing(false)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true);

        // An empty title or subtitle is left unset rather than shown as empty text.
        if (!TextUtils.isEmpty(title)) {
            builder.setContentTitle((CharSequence) title);
        }

        if (!TextUtils.isEmpty(subtitle)) {
            builder.setContentText(subtitle);
        }

        if (bitmap != null) {
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
            style.bigPicture(bitmap);

            builder.setStyle(style);
        }

        Intent dismissIntent = new Intent(this, NotificationDismissReceiver.class);
        dismissIntent.putExtra("notification_type", notificationType.getId());
        // The dismiss broadcast also carries param_id, so the receiver can tell which marketing
        // entry was dismissed.
        dismissIntent.putExtra("param_id", bundle.getString("param_id"));
        PendingIntent dismissPendingIntent =
                PendingIntent.getBroadcast(getApplicationContext(),
                        notificationType.getId() /* Request code */,
                        dismissIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setDeleteIntent(dismissPendingIntent);
        if (builder.mActions.size() > 0) {
            builder.mActions.clear();
        }
        if (list != null && list.length > 0) {
            // playId indexes the array directly; a value outside 0 to list.length - 1 throws
            // ArrayIndexOutOfBoundsException.
            NotificationCenterImage notificationCenterImage = list[playId];
            if (!TextUtils.isEmpty(notificationCenterImage.getAction())) {
                // The action has no icon, and it opens targetClass with the entry's action URL as
                // a deep link.
                builder.addAction(new NotificationCompat.Action(0, notificationCenterImage.getAction(),
                        getNotificationActionPendingIntent(notificationCenterImage.getActionUrl())));
            }
        }
        notify(builder);
    }

    private boolean isImageAvailable(String url) {

        // True only when url equals the cached thumbnail URL; a null on either side gives false.
        return url != null && mCurThumbUrl != null && mCurThumbUrl.equals(url);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private MediaStyle getMediaStyle(boolean fullPlaying) {
        // The cancel button sends CMD_PAUSE_CLEAR_NOTIFICATION, and it is set only once, when the
        // style is first created.
        if (mediaStyle == null) {
            mediaStyle = new MediaStyle();
            mediaStyle.setCancelButtonIntent(Utilities.getMusicPendingIntent(this,
                    "CMD_PAUSE_CLEAR_NOTIFICATION"));

            mediaStyle.setShowCancelButton(true);
        }
        // The indexes refer to the action order in buildNotificationMedia(BaseItem, ...). Full
        // items show Previous, Play/Pause and Next (0, 1, 2) in compact view, and samples show
        // their only action (0).
        mediaStyle.setShowActionsInCompactView(fullPlaying ? new int[]{0, 1, 2} : new int[]{0});
        return mediaStyle;
    }

    private void fetchBitmapFromURLAsync(String bitmapUrl) {
        if (bitmapUrl == null) {
            return;
        }

        // The URL is recorded before the task starts, and the cancel methods clear it.
        mCurThumbUrl = bitmapUrl;

        // A newer request replaces a task still running, so a late result for an older track
        // cannot overwrite the current icon.
        cancelTask();

        notificationLargeImageTask = new NotificationLargeImageTask();
        notificationLargeImageTask.execute(bitmapUrl);
    }

    private void cancelTask() {
        if (notificationLargeImageTask != null) {
            // cancel(true) interrupts the worker thread, which can cut short the synchronous load
            // or the sleep.
            notificationLargeImageTask.cancel(true);

            notificationLargeImageTask = null;
        }
    }

    /**
     * Cancels the notification with this type's id. For STREAMING it also drops the cached URL and
     * the image task, so a late image cannot re-post the player notification.
     */
    public void cancel(NotificationType notificationType) {
        SamLogger.debug(TAG, "cancel() called with: notificationType = [" + notificationType + "]");
        notificationManagerCompat.cancel(notificationType.getId());

        if (notificationType == NotificationType.STREAMING) {
            mCurThumbUrl = null;

            cancelTask();
        }
    }

    /**
     * Cancels all the notifications except DOWNLOADING
     */
    public void cancel() {
        SamLogger.debug(TAG, "cancel() called");
        // Every type except DOWNLOADING is cancelled, so an in-progress download notification
        // stays visible.
        for (NotificationType notificationType : NotificationType.values()) {
            /* Exclude downloading notification */
            if (notificationType != NotificationType.DOWNLOADING) {
                notificationManagerCompat.cancel(notificationType.getId());
            }
        }

        mCurThumbUrl = null;
        cancelTask();
    }

    private String getNotificationTitle() {
        StoreType storeType = getStoreBasedOnNotificationType();

        // Produces the app name, " - ", and then the store name resolved from the current type;
        // for example, RINGTONE_DOWNLOADED gives the ringtone store name.
        return getResources().getString(R.string.app_name)
                + " - "
                + getResources().getString(storeType.name);
    }

    private StoreType getStoreBasedOnNotificationType() {
        StoreType storeType;

        // Both music download types map to MUSIC; every type not listed maps to MAIN.
        switch (notificationType) {
            case MUSIC_DOWNLOADED:
            case OFFLINE_DOWNLOADED:
                storeType = StoreType.MUSIC;
                break;

            case RINGTONE_DOWNLOADED:
                storeType = StoreType.RINGTONE;
                break;

            case MAGAZINE_DOWNLOADED:
                storeType = StoreType.MAGAZINE;
                break;

            default:
                storeType = StoreType.MAIN;
                break;
        }
        return storeType;
    }

    /**
     * Returns null when no target class is set, or for a download that has no library row. For
     * several types the passed bundle is modified in place before being attached.
     */
    private PendingIntent makeUpdateIntent(Class<?> c, Bundle bundle, boolean isSampleItem) {

        if (c == null) {
            return null;
        }

        // An explicit component makes the intent open exactly class c.
        Intent targetIntent = new Intent();
        ComponentName comp = new ComponentName(this, c);
        targetIntent.setComponent(comp);
        targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (bundle != null) {
            // A downloading notification rebuilds a BaseItem from the stored library row and puts
            // it in the bundle, so a tap opens that download's detail screen.
            if (notificationType == NotificationType.DOWNLOADING) {
                StoreType storeType = StoreType.getById(bundle
                        .getInt("extra_navigation_store"));
                String groupId = bundle.getString("param_id");
                String groupKeyId = bundle
                        .getString("extra_navigation_data");

                LibraryItem selectedLibraryItem;

                // Magazines are looked up as a single item, with param_id filling item_id and
                // extra_navigation_data filling group_id. Other stores are looked up by the group
                // row keyed by extra_navigation_data.
                if (storeType == StoreType.MAGAZINE) {
                    selectedLibraryItem = SamDownloadManager.getInstance().getLibraryItem(
                            "item_id=? AND group_id=? AND item_type=?",
                            SamDownloadManager.getSelectionArgs(groupId, groupKeyId,
                                    ItemType.ITEM.getId()));
                } else {
                    selectedLibraryItem = SamDownloadManager.getInstance().getLibraryItem("group_id=? AND item_type=?",
                            SamDownloadManager.getSelectionArgs(groupKeyId, ItemType.GROUP.getId()));
                }
                // With no stored row there is no tap action, because null becomes the content
                // intent.
                if (selectedLibraryItem == null) {
                    return null;
                }

                BaseItem item;
                if (selectedLibraryItem.getStoreType() == StoreType.MUSIC) {
                    item = new MusicItem();
                    item.setId(groupKeyId);
                    item.setTitle(selectedLibraryItem.getGroupName());
                } else if (selectedLibraryItem.getStoreType() == StoreType.RINGTONE) {
                    item = new RingtoneItem();
                    item.setId(groupKeyId);
                    item.setTitle(selectedLibraryItem.getGroupName());
                } else if (selectedLibraryItem.getStoreType() == StoreType.MAGAZINE) {
                    item = new MagazineItem();
                    item.setId(groupId);
                    item.setTitle(selectedLibraryItem.getItemName());
                    item.setGroupName(selectedLibraryItem.getGroupName());
                    item.setImageURL(selectedLibraryItem.getGroupImageURL());
                    // Group thumb URLs are comma-separated. All of them become sample links, and
                    // the first becomes the magazine cover.
                    String[] coverURLs = selectedLibraryItem.getGroupThumbURL().split(",");
                    ArrayList<String> list = new ArrayList<String>(Arrays.asList(coverURLs));
                    item.setSampleLink(list);
                    ((MagazineItem) item).setMagazineCoverURL(list.get(0));
                } else {
                    throw new IllegalArgumentException("Please Handle New BaseItem Type");
                }

                item.setCoverURL(selectedLibraryItem.getGroupImageURL());
                item.setComposerId(selectedLibraryItem.getComposerId());
                item.setComposerName(selectedLibraryItem.getComposerName());
                item.setItemsCount(selectedLibraryItem.getCount());
                // Marked as downloading, so the target screen shows the item as still in progress.
                item.setDownloadStatus(DownloadStatus.DOWNLOADING);
                item.setGroupId(groupKeyId);

                /*
                 * Add this checked exception due to the Bad Parcelable
                 * exception.
                 */
                try {
                    bundle.putParcelable("param_item", item);
                } catch (Exception ignored) {
                }

                bundle.putInt("more_param_click_origin",
                        ItemType.GROUP.getId());
                bundle.putInt("param_store_type", Redemption
                        .getInstance().getStoreType().id);

                bundle.putBoolean("extra_navigation_from_notification",
                        true);
            } else if (notificationType == NotificationType.STREAMING) {
                // For a full item, fragment_id is removed from the shared bundle before the intent
                // is built.
                if (!isSampleItem && bundle.containsKey("fragment_id")) {
                    bundle.remove("fragment_id");
                }
            } else if (notificationType == NotificationType.OFFLINE_DOWNLOADING) {
                // Offline downloading writes fixed item-type, position and fragment keys into the
                // bundle.
                bundle.putInt(
                        "item_type",
                        2);
                bundle.putString(
                        "param_item_position",
                        "00000000-0000-0000-0000-000000000000");
                bundle.putInt("fragment_id", 14);
            } else if (notificationType == NotificationType.PUSH) {
                bundle.putAll(bundle);
            } else if (notificationType == NotificationType.MARKETING_CENTER) {
                // The marketing URL is copied to deepLink, and the type id is added so the target
                // activity can tell where it was opened from.
                String url = bundle.getString("url");
                bundle.putString("deepLink", url);
                bundle.putInt("notification_type", notificationType.getId());
            }

            // Extras are attached after the type-specific edits, and those edits also remain in
            // the shared bundle.
            targetIntent.putExtras(bundle);
        }

        // A random request code makes each PendingIntent distinct, so FLAG_UPDATE_CURRENT does not
        // rewrite the extras of intents held by other notifications.
        return PendingIntent.getActivity(
                this,
                new Random().nextInt(),
                targetIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Opens targetClass with the given deep link. Like makeUpdateIntent, it uses a random request
     * code so each action keeps its own extras.
     */
    public PendingIntent getNotificationActionPendingIntent(String deepLink) {
        Intent i = new Intent(this, targetClass);
        i.putExtra("deepLink", deepLink);
        return PendingIntent.getActivity(
                this,
                new Random().nextInt(),
                i,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Updates title and subtitle of the current builder and notifies it again
     *
     * @param notificationTitle
     * @param notificationSubTitle
     */
    public void updateTitleAndSubtitle(String notificationTitle, String notificationSubTitle) {
        // The text is stored first so that later rebuilds keep it. The cached builder is then
        // changed in place and posted again, without a rebuild. Types not handled by getBuilder
        // throw.
        setTitleAndSubtitle(notificationTitle, notificationSubTitle);
        NotificationCompat.Builder builder = getBuilder();
        if (builder != null && notificationManagerCompat != null) {
            builder.setContentTitle((CharSequence) notificationTitle);
            builder.setContentText(notificationSubTitle);
            notify(builder);
        }
    }

    // Setters and getters
    public void setTargetClass(Class<?> c) {
        this.targetClass = c;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Update the progress of progress bar as well as the percentage, the
     * percentage text is passed separately from the bar value and is only
     * shown when the progress is determinate
     *
     * @param progress
     * @param indeterminate
     * @param percentage
     */
    public void setProgress(int progress, boolean indeterminate, String percentage) {
        // Uses the cached builder for the current type and does not rebuild it.
        NotificationCompat.Builder builder = getBuilder();
        if (builder != null && notificationManagerCompat != null) {
            // The value is capped at 100 against a maximum of 100; for example, a progress of 130
            // shows a full bar.
            builder.setProgress(100, Math.min(100, progress), indeterminate);

            if (!indeterminate) {
                // The percentage text is shown only for determinate progress; for example, "45" is
                // shown as "45%".
                builder.setContentInfo(percentage + "%");
            }

            notify(builder);
        }
    }

    public void setTitleAndSubtitle(String notificationTitle, String notificationSubTitle) {
        this.title = notificationTitle;
        this.subtitle = notificationSubTitle;
    }

    public void setNotificationType(NotificationType notificationType) {
        this.notificationType = notificationType;
    }

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    /**
     * Impl to avoid duplicate code by calling notify directly.
     *
     * @param builder
     */
    private void notify(NotificationCompat.Builder builder) {
        // Every path that posts a builder goes through this check, so nothing is posted while
        // notifications are off.
        if (areNotificationsEnabled() == false) {
            return;
        }

        if (builder != null) {
            try {
                Notification notification = builder.build();
                // Posts under the current type's id, so a second post with the same type replaces
                // the first. Build or post exceptions are logged rather than thrown.
                notificationManagerCompat.notify(notificationType.getId(), notification);
            } catch (Exception ex) {
                SamLogger.debug(TAG, ex.getMessage());
            }
        }
    }

    /**
     * Return one instance of the builder depending on the passed type
     *
     * @return
     */
    private NotificationCompat.Builder getBuilder() {
        // Reuses the cached builder and builds one only when the cache for the current type is
        // empty.
        return getBuilder(false);
    }

    /*
     * Return one instance of the builder depending on the passed type
     */
    private NotificationCompat.Builder getBuilder(boolean force) {
        NotificationCompat.Builder builder;
        // Each download type keeps its own cached builder, and PUSH is rebuilt on every call.
        // Any other type, including STREAMING and MARKETING_CENTER, throws.
        switch (notificationType) {
            // Each download type keeps its own cached builder, and PUSH is rebuilt on every call.
            // Any other type, including STREAMING and MARKETING_CENTER, throws.
            case MUSIC_DOWNLOADED:
                if (force || musicBuilder == null) {
                    musicBuilder = buildNotificationMedia();
                }
                builder = musicBuilder;
                break;
            case RINGTONE_DOWNLOADED:
                if (force || ringtoneBuilder == null) {
                    ringtoneBuilder = buildNotificationMedia();
                }
                builder = ringtoneBuilder;
                break;
            case MAGAZINE_DOWNLOADED:
                if (force || magazineBuilder == null) {
                    magazineBuilder = buildNotificationMedia();
                }
                builder = magazineBuilder;
                break;
            case OFFLINE_DOWNLOADED:
                if (force || offlineDownloadedBuilder == null) {
                    offlineDownloadedBuilder = buildNotificationMedia();
                }
                builder = offlineDownloadedBuilder;
                break;
            case OFFLINE_DOWNLOADING:
                if (force || offlineDownloadingBuilder == null) {
                    offlineDownloadingBuilder = buildNotificationMedia();
                }
                builder = offlineDownloadingBuilder;
                break;
            case PUSH:
                builder = buildNotificationMedia();
                break;
            case DOWNLOADING:
                if (force || downloadBuilder == null) {
                    downloadBuilder = buildNotificationMedia();
                }
                builder = downloadBuilder;
                break;
            default:
                throw new IllegalAccessError("Please Handle New BaseItem Type");
        }
        return builder;
    }

    public boolean areNotificationsEnabled() {
        boolean enabled = true;
        // Before Android N there is no system query, so the method reports enabled. From N on it
        // asks the manager, and a null manager counts as disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            enabled = notificationManagerCompat == null ? false : notificationManagerCompat
                    .areNotificationsEnabled() ? true : false;
        }

        return enabled;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void associateMediaSession(MediaSessionCompat mediaSessionCompat) {
        // Does nothing until the player notification has been built once, because the media style
        // is created there.
        if (mediaSessionCompat == null || mediaStyle == null) {
            return;
        }
        // Links the style to the media session token so the system media controls follow that
        // session.
        mediaStyle.setMediaSession(mediaSessionCompat.getSessionToken());
        // Re-posts the player builder so the session token takes effect on the visible
        // notification.
        notify(streamBuilder);
    }
}
