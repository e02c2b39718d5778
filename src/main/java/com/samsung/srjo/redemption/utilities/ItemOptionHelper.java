/*
 * Builds, shows and acts on an options dialog for one media item, or for a group of items. A
 * caller gets a fresh helper, sets the item, group, position, layout type and callbacks through
 * chained setters, adds the option ids it wants, then calls show(). show() draws the header, runs
 * prepareItemOption for every requested id against playback, database, purchase and download
 * state, and draws one row for each non-null result. A tap on a row reaches
 * OptionItemClickListener, which dispatches on the row's id to playback, library, follow, offline,
 * purchase, ringtone, delete and navigation actions. The static lastDialogInstance limits the app
 * to one such dialog at a time, and the broadcast receivers registered on first show are removed
 * on dismiss.
 */
package com.samsung.srjo.redemption.utilities;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.BaseActivity;
import com.samsung.srjo.redemption.activities.HomeDistributorActivity;
import com.samsung.srjo.redemption.activities.UserProfileActivity;
import com.samsung.srjo.redemption.analytics.enums.Scope;
import com.samsung.srjo.redemption.dao.FavoriteDao;
import com.samsung.srjo.redemption.dao.FollowDao;
import com.samsung.srjo.redemption.dao.HistoryDao;
import com.samsung.srjo.redemption.dao.PlaylistDao;
import com.samsung.srjo.redemption.dao.PurchasedDao;
import com.samsung.srjo.redemption.dao.StoreDao;
import com.samsung.srjo.redemption.dao.SyncDao;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.enums.ImageQuality;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.ListenOfflineStatus;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.enums.StreamLayoutType;
import com.samsung.srjo.redemption.enums.UpdateStatus;
import com.samsung.srjo.redemption.fragments.MusicPlayerFragment;
import com.samsung.srjo.redemption.fragments.SubscriptionPlansFragment;
import com.samsung.srjo.redemption.iap.TransactionsManager;
import com.samsung.srjo.redemption.iap.model.SubscriptionTransaction;
import com.samsung.srjo.redemption.interfaces.PlayListCallBack;
import com.samsung.srjo.redemption.interfaces.PlaylistDialogCallBack;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.FavoriteItem;
import com.samsung.srjo.redemption.model.FollowItem;
import com.samsung.srjo.redemption.model.ItemOption;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.LibraryAttribute;
import com.samsung.srjo.redemption.model.LibraryItem;
import com.samsung.srjo.redemption.model.MusicItem;
import com.samsung.srjo.redemption.model.PlayingOptionsBuilder;
import com.samsung.srjo.redemption.model.Playlist;
import com.samsung.srjo.redemption.model.PlaylistItem;
import com.samsung.srjo.redemption.model.PurchasedItem;
import com.samsung.srjo.redemption.model.UseType;
import com.samsung.srjo.redemption.services.DownloadManagerService;
import com.samsung.srjo.redemption.services.MusicPlaybackService;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.themes.Utils;
import com.samsung.srjo.redemption.utilities.ui.CircularTransformation;
import com.samsung.srjo.redemption.utilities.ui.TintDrawable;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.redemption.view.PlaylistImage;
import com.samsung.srjo.view.civ.CircularImageView;
import com.samsung.srjo.view.civ.OfflineDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The class implements the dismiss listener and the playlist dialog callback so it can pass itself
 * to the follow-up dialogs it opens (add to playlist, offline size limit, offline removal) and get
 * their results back. onDismiss unregisters the receivers that show() registered.
 */
public class ItemOptionHelper implements DialogInterface.OnDismissListener, PlaylistDialogCallBack {

    /**
     * Header layouts for setHeaderType. TITLE_HEADER_VIEW shows only the uppercased mTitle in a
     * fixed-height header. COMPOSER_HEADER_VIEW shows the item title and its round thumbnail.
     * GROUP_HEADER_VIEW also adds the composer name as a subtitle.
     */
    public static final int TITLE_HEADER_VIEW = 0;
    public static final int COMPOSER_HEADER_VIEW = 1;
    public static final int GROUP_HEADER_VIEW = 2;

    /**
     * Option request ids. Each one is a key in optionMap, the view id of its row and the value the
     * click listener dispatches on. optionMap is a TreeMap, so rows appear in ascending order of
     * the requested id. prepareItemOption may return a row with a different id, for example
     * REMOVE_ITEM_FROM_LIBRARY for an ADD_ITEM_TO_LIBRARY request, and that returned id decides
     * what a click does.
     */
    public static final int PLAY_NEXT = 1;//0x1;
    public static final int ADD_TO_PLAYLIST = 2;//0x2;
    public static final int ADD_ITEM_TO_LIBRARY = 3;//0x3;
    public static final int REMOVE_ITEM_FROM_LIBRARY = 4;//0x4;
    public static final int LISTEN_OFFLINE = 5;//0x5;
    public static final int REMOVE_OFFLINE = 6;//0x6;
    public static final int IN_PROGRESS = 7;//0x7;
    public static final int PLAY_ALL = 8;//0x8;
    public static final int SHUFFLE_PLAY = 9;//0x9;
    public static final int ADD_GROUP_TO_LIBRARY = 10;//0xa;
    public static final int REMOVE_GROUP_FROM_LIBRARY = 11;//0xb;
    public static final int LISTEN_ALL_OFFLINE = 12;//0xc;
    /**
     * Private ids such as this one cannot be passed in by callers outside the class;
     * prepareItemOption returns them as the swapped form of a public request (REMOVE_ALL_OFFLINE
     * comes from a LISTEN_ALL_OFFLINE request).
     */
    private static final int REMOVE_ALL_OFFLINE = 13;//0xd;

    public static final int FOLLOW_COMPOSER = 14;//0xe;
    private static final int UN_FOLLOW_COMPOSER = 15;//0xf;
    public static final int FOLLOW_PLAYLIST = 16;//0x10;
    private static final int UN_FOLLOW_PLAYLIST = 17;//0x11;
    /**
     * Ids here jump from 17 to 27. The ringtone and navigation ids declared further down use 20 to
     * 26, so every id in the class is still distinct as a map key.
     */
    public static final int CLEAR = 27;//0x1b;
    public static final int CLEAR_ALL = 28;//0x1c;
    public static final int DELETE = 29;//0x1d;
    public static final int DELETE_ALL = 30;//0x1e;
    public static final int RENAME_PLAYLIST = 31;//0x1f;
    public static final int DELETE_PLAYLIST = 32;//0x20;
    public static final int DELETE_PLAYLIST_ITEM = 33;//0x21;
    /**
     * DOWNLOAD_ALBUM and DOWNLOAD_ALL are private, so only code inside this class can request
     * them.
     */
    public static final int DOWNLOAD = 34;//0x22;
    private static final int DOWNLOAD_ALBUM = 35;//0x23;
    private static final int DOWNLOAD_ALL = 36;//0x24;
    public static final int OWN_IT_ITEM = 37;//0x25;
    public static final int OWN_IT_ALBUM = 38;//0x26;
    /**
     * Purchase removal ids for a single item, a group and a composer. Each one leads to
     * removePurchasedItem with the matching ItemType.
     */
    public static final int REMOVE_PURCHASE_ITEM = 39;
    public static final int REMOVE_PURCHASE_ALBUM = 40;
    public static final int REMOVE_PURCHASE_ARTIST = 41;
    /**
     * SHARE has its own branches in prepareItemOption and in the click listener, but addItemOption
     * ignores it.
     */
    public static final int SHARE = 42;

    /**
     * The item the dialog is about. Unless the header is TITLE_HEADER_VIEW it must be set before
     * show(), because the header reads its title, composer name and image URL without a null
     * check. Most option branches return null when it is unset.
     */
    private BaseItem mBaseItem;
    /**
     * Defaults to the full header with title, composer subtitle and thumbnail.
     */
    private int mHeaderType = GROUP_HEADER_VIEW;
    /**
     * Pixel size from the circular_image_size dimension. It is used to resize the thumbnail, to
     * build the circular transformation and as the width and height in the cropper URL.
     */
    private int circularImageSize = 0;
    private Context mContext;
    /**
     * Inflated on first show and kept, so a refresh through show(true) can find the same action
     * container and redraw its rows.
     */
    private View mDialogView;
    /**
     * Receives onItemSelected for play, shuffle, queue removal and sort. When it is null, play and
     * shuffle fall back to playItem(), and the queue actions do nothing.
     */
    private PlayListCallBack mCallback;
    /**
     * The list or collection the item belongs to. Several branches read it without a null check:
     * GO_TO_ARTIST, ADD_GROUP_TO_LIBRARY, playItem and startListenAllOffline.
     */
    private ItemsGroup mItemsGroup;
    /**
     * The screen the dialog was opened from. It hides or shows some options and chooses the player
     * mode and data source in playItem and getStreamableItemsFromDb.
     */
    private StreamLayoutType mStreamLayoutType = StreamLayoutType.HOME;
    /**
     * Holds the helper most recently made by getInstance. Nothing else in this class reads it.
     */
    private static ItemOptionHelper mDialogHelper;
    /**
     * Static placeholder shared by every helper. It is built once, from the first instance's
     * resources and the store type current at that time.
     */
    private static Drawable mPlaceHolder;
    /**
     * One receiver instance is registered for three download actions in show(), and the same
     * instance is unregistered in unregisterReceiver.
     */
    private BroadcastReceiver refreshReceiver = new RefreshBroadcastReceiver();
    private DismissReceiver dismissReceiver;
    /**
     * Index into mItemsGroup.getItems(). It is the selected track for playback, and in several
     * paths it supplies the id, group id, title and composer of the item at that index, so it must
     * be within the list's range.
     */
    private int mPosition;
    /**
     * Subscriptions for the music store option. Null makes the option do nothing on click. An
     * empty list sends the user to the store to subscribe. A non-empty list opens the plans
     * screen.
     */
    private List<SubscriptionTransaction> activeSubscription;
    /**
     * Passed to the player only on the connected, subscribed path of playItem. Every other path
     * forces false.
     */
    private boolean fetchData;
    /**
     * The most recent options dialog across all helpers. It is static so show() can refuse to open
     * a second dialog while any of them is still on screen.
     */
    private static AlertDialog lastDialogInstance;
    /**
     * When true, GO_TO_ALBUM stays visible in the GROUP layout, where it would otherwise be
     * hidden.
     */
    private boolean isPlaylistGroup;
    /**
     * Passed to the add-to-playlist dialog as its toggle flag.
     */
    private boolean showOfflineToggle;
    /**
     * Text colours at two alphas, read once from the colour loader: 87 for titles and icons, 54
     * for the subtitle.
     */
    private int defaultColor87, defaultColor54;
    /**
     * Header text for TITLE_HEADER_VIEW. It must be set through setTitle before show() with that
     * header type, because the header calls toUpperCase on it.
     */
    private String mTitle;
    /**
     * When set, it receives the add-to-playlist results instead of this helper.
     */
    private PlaylistDialogCallBack mDialogHelperCallback;
    /**
     * Id given to a disabled, informational row. Its click does not dismiss the dialog and matches
     * no action branch.
     */
    private static final int NO_ACTION = -1;
    /**
     * Navigation ids 70 to 73. Each one opens another screen, or another store for the ringtone
     * and subscription ids.
     */
    public static final int GO_TO_SONG = 70;
    public static final int GO_TO_ISSUE = 71;
    public static final int GO_TO_RINGTONE = 72;
    public static final int GO_TO_MUSIC_SUBSCRIPTION = 73;

    /**
     * Ringtone source for the four ringtone options. When it is null they are hidden, and its item
     * id is passed to the write-settings request.
     */
    private LibraryItem mLibraryItem;
    /**
     * Ringtone ids. Three of them pass a RingtoneManager type to Utilities.setDefaultRingtone, and
     * ASSIGN_TO_CONTACT sets a contact's ringtone instead.
     */
    public static final int ASSIGN_TO_CONTACT = 21;
    public static final int DEFAULT_RINGTONE = 20;
    public static final int NOTIFICATION_RINGTONE = 22;
    public static final int ALARM_RINGTONE = 23;

    public static final int GO_TO_ALBUM = 25;
    public static final int GO_TO_ARTIST = 26;

    /**
     * Queue ids. A click forwards the id and position to mCallback's two-argument onItemSelected
     * and does nothing else.
     */
    public static final int REMOVE_FROM_QUEUE = 80;
    public static final int START_SORT = 81;

    /**
     * Requested ids mapped to their computed rows. A value is null until show() evaluates it, and
     * stays null when the option is hidden. A TreeMap keeps the rows in ascending order of the
     * requested id.
     */
    private Map<Integer, ItemOption> optionMap = new TreeMap<>();

    /**
     * The constructor is private, so instances come only from getInstance. It reads the size and
     * colours once, and builds the shared placeholder only while the static field is still null.
     */
    private ItemOptionHelper(Context context) {
        this.mContext = context;
        circularImageSize = mContext.getResources().getDimensionPixelSize(R.dimen.circular_image_size);
        defaultColor87 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A87);
        defaultColor54 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A54);
        if (mPlaceHolder == null) {
            // The placeholder is the PLACEHOLDER colour for the current store type, passed through
            // the circular transformation at circularImageSize.
            mPlaceHolder = new BitmapDrawable(mContext.getResources(),
                    new CircularTransformation(circularImageSize).transform(Redemption.getInstance().getColorLoader().getColorID(ColorType.PLACEHOLDER, Redemption.getInstance().getStoreType())));
        }
    }

    /**
     * Each call builds a new helper and overwrites the static reference. Options, setters and
     * receivers therefore never carry over from one dialog to the next, and callers must chain
     * their setup on the returned object.
     */
    public static synchronized ItemOptionHelper getInstance(Context context) {
        mDialogHelper = new ItemOptionHelper(context);
        return mDialogHelper;
    }

    public ItemOptionHelper setItemGroup(ItemsGroup itemsGroup) {
        this.mItemsGroup = itemsGroup;
        return this;
    }

    public ItemOptionHelper setItemPosition(int position) {
        this.mPosition = position;
        return this;
    }

    /**
     * Sets the item that the header and most options depend on. See mBaseItem for which paths need
     * it before show().
     */
    public ItemOptionHelper setBaseItem(BaseItem item) {
        this.mBaseItem = item;
        return this;
    }

    public ItemOptionHelper setActiveSubscription(List<SubscriptionTransaction> activeSubscription) {
        this.activeSubscription = activeSubscription;
        return this;
    }

    public ItemOptionHelper setLibraryItem(LibraryItem mLibraryItem) {
        this.mLibraryItem = mLibraryItem;
        return this;
    }

    /**
     * The string is looked up immediately from the resource id, using the helper's context.
     */
    public ItemOptionHelper setTitle(int titleRes) {
        this.mTitle = this.mContext.getResources().getString(titleRes);
        return this;
    }

    public ItemOptionHelper setStreamLayoutType(StreamLayoutType streamLayoutType) {
        this.mStreamLayoutType = streamLayoutType;
        return this;
    }

    /**
     * Adds an id to be evaluated on show(). A SHARE request is ignored, so it never produces a row
     * through this method. Adding the same id twice keeps one entry.
     */
    public ItemOptionHelper addItemOption(int requestId) {
        if (requestId == SHARE) {
            return this;
        }
        if (!optionMap.containsKey(requestId)) {
            // The value stays null until show() computes the row. If show() is not called, nothing
            // is drawn.
            optionMap.put(requestId, null);
        }
        return this;
    }

    public ItemOptionHelper isPlaylistGroup(boolean isPlaylistGroup) {
        this.isPlaylistGroup = isPlaylistGroup;
        return this;
    }

    public ItemOptionHelper showOfflineToggle(boolean showOfflineToggle) {
        this.showOfflineToggle = showOfflineToggle;
        return this;
    }

    /**
     * Only the connected, subscribed branch of playItem passes this value to the player.
     */
    public ItemOptionHelper setPlayerFetchData(boolean fetchData) {
        this.fetchData = fetchData;
        return this;
    }

    public ItemOptionHelper setHeaderType(int headerType) {
        this.mHeaderType = headerType;
        return this;
    }

    public ItemOptionHelper setPlaylistDialogCallBack(PlaylistDialogCallBack callback) {
        this.mDialogHelperCallback = callback;
        return this;
    }

    /*
    * Load option object from requestId;
    * Note that object could be null
    * */
    private ItemOption prepareItemOption(int requestId) {
        // Each branch reads the current state and returns a row to draw, a row with a swapped id
        // and label (add versus remove, follow versus unfollow), or null to hide it. Any branch
        // that does not return falls through to the final return null. show() calls this once per
        // key on every pass, so results follow state changes between refreshes.
        if (requestId == SHUFFLE_PLAY) {
            return new ItemOption(SHUFFLE_PLAY, R.string.overflow_shuffle_play, R.drawable.ic_shuffle);
        }
        // Play Next has three outcomes. It is hidden when the playback service is playing this
        // very item and that item is not a sample. It is labelled plain Play when the context is
        // HomeDistributorActivity and no player fragment has been added yet. Otherwise it is
        // labelled Play Next. Both visible rows keep the PLAY_NEXT id, so a click always builds an
        // add-to-queue request.
        if (requestId == PLAY_NEXT) {
            // Remove Play Next option if the same item is already playing and it is not a sample
            if (MusicPlaybackService.sMusicService != null &&
                    MusicPlaybackService.sMusicService.getItem() != null &&
                    !MusicPlaybackService.isPlayingSampleItem() &&
                    MusicPlaybackService.sMusicService.getItem().getId().equals(mBaseItem.getId())) {
                return null;
            }
            // No player fragment yet, so offer plain play
            if (mContext instanceof HomeDistributorActivity &&
                    ((HomeDistributorActivity) mContext).getSupportFragmentManager()
                            .findFragmentByTag(MusicPlayerFragment.class.getSimpleName()) == null) {
                return new ItemOption(PLAY_NEXT, R.string.play_word, R.drawable.ic_queue_music);
            }
            return new ItemOption(PLAY_NEXT, R.string.item_option_play_next, R.drawable.ic_queue_music);
        }
        if (requestId == PLAY_ALL) {
            return new ItemOption(PLAY_ALL, R.string.overflow_play_all, R.drawable.ic_queue_music);
        }
        if (requestId == ADD_TO_PLAYLIST) {
            return new ItemOption(ADD_TO_PLAYLIST, R.string.add_playlist_message, R.drawable.ic_playlist_add);
        }
        // In the GROUP layout this row is shown only for playlist groups. Every other layout
        // always shows it.
        if (requestId == GO_TO_ALBUM) {
            if (mStreamLayoutType == StreamLayoutType.GROUP && !isPlaylistGroup) {
                return null;
            }
            return new ItemOption(GO_TO_ALBUM, R.string.item_option_go_to_group, R.drawable.ic_album);
        }
        if (requestId == GO_TO_SONG) {
            return new ItemOption(GO_TO_SONG, R.string.item_option_go_to_song, R.drawable.ic_music_note);
        }
        if (requestId == GO_TO_ISSUE) {
            return new ItemOption(GO_TO_ISSUE, R.string.item_option_go_to_issue, R.drawable.ic_books);
        }
        if (requestId == GO_TO_RINGTONE) {
            return new ItemOption(GO_TO_RINGTONE, R.string.item_option_go_to_ringtone, R.drawable.ic_ringtone);
        }
        if (requestId == GO_TO_MUSIC_SUBSCRIPTION) {
            return new ItemOption(GO_TO_MUSIC_SUBSCRIPTION, R.string.item_option_go_to_music_sub, R.drawable.ic_music);
        }
        // Hidden on curator and composer screens and for playlist groups. mItemsGroup is read here
        // without a null check, so it must be set whenever this id is requested.
        if (requestId == GO_TO_ARTIST) {
            if (mStreamLayoutType == StreamLayoutType.CURATOR ||
                    mStreamLayoutType == StreamLayoutType.COMPOSER ||
                    mItemsGroup.getItemTypeEnum() == ItemType.PLAYLIST) {
                return null;
            }
            // Not shown for various artists
            if (mBaseItem != null &&
                    mBaseItem.getMediaType() == MediaType.AUDIO &&
                    ((MusicItem) mBaseItem).isVariousArtist()) {
                return null;
            }
            return new ItemOption(GO_TO_ARTIST, R.string.item_option_go_to_artist, R.drawable.ic_composer);
        }
        // Library add or remove for a single item. It is hidden when the item is downloaded, on
        // the device or purchased with ADD status. Otherwise an active favourite row of type ITEM
        // turns the row into REMOVE_ITEM_FROM_LIBRARY, and no such row keeps ADD_ITEM_TO_LIBRARY.
        if (requestId == ADD_ITEM_TO_LIBRARY) {
            if (mBaseItem == null) {
                return null;
            }
            ListenOfflineStatus offlineStatus
                    = OfflineDownloader.getInstance().getDownloadStatus(mBaseItem.getId());
            PurchasedItem item
                    = PurchasedDao.getInstance().getPurchasedItem(
                            "item_id=? AND update_status=?",
                            new String[]{mBaseItem.getId(), String.valueOf(UpdateStatus.ADD.id)});
            if (offlineStatus == ListenOfflineStatus.DOWNLOADED ||
                    offlineStatus == ListenOfflineStatus.ON_DEVICE ||
                    item != null) {
                return null;
            }
            FavoriteItem favoriteItem
                    = FavoriteDao.getInstance().getFavoriteItem(
                            "item_id=? AND item_type=? AND update_status=?",
                            new String[]{mBaseItem.getId(), String.valueOf(ItemType.ITEM.id), String.valueOf(UpdateStatus.ADD.id)});
            if (favoriteItem == null) {
                return new ItemOption(ADD_ITEM_TO_LIBRARY, R.string.item_option_add_to_library, R.drawable.ic_downloads);
            } else {
                return new ItemOption(REMOVE_ITEM_FROM_LIBRARY, R.string.item_option_remove_from_library, R.drawable.ic_downloads);
            }
        }
        // Library add or remove for the item's group. Playlist groups never get this row, and
        // mItemsGroup must be non-null because it is read first.
        if (requestId == ADD_GROUP_TO_LIBRARY) {
            if (mItemsGroup.getItemTypeEnum() == ItemType.PLAYLIST) {
                return null;
            }
            if (mBaseItem == null) {
                return null;
            }
            // The group id falls back to the item's own id. For example, an item with id "a1" and
            // an empty group id makes every query below use "a1".
            String groupId = "";
            if (TextUtils.isEmpty(mBaseItem.getGroupId())) {
                groupId = mBaseItem.getId();
            } else {
                groupId = mBaseItem.getGroupId();
            }
            LibraryItem libraryItem
                    = StoreDao.getInstance().getLibraryItem(
                            "group_id=? AND download_status=? AND item_type=?",
                            new String[]{groupId, String.valueOf(DownloadStatus.DOWNLOADED.id), String.valueOf(ItemType.GROUP.id)});
            // Already on device, remove it
            if (libraryItem != null) {
                return null;
            }
            // Also hidden when any playlist entry of this group is downloaded, and when the group
            // has a purchased row with ADD status. Only after those checks does the favourite
            // lookup choose between add and remove.
            PlaylistItem item
                    = PlaylistDao.getInstance().getPlaylistItem(
                            "group_id=? AND download_status=?",
                            new String[]{groupId, String.valueOf(DownloadStatus.DOWNLOADED.id)});
            if (item != null) {
                return null;
            }
            PurchasedItem purchasedItem
                    = PurchasedDao.getInstance().getPurchasedItem(
                            "group_id=? AND update_status=?",
                            new String[]{groupId, String.valueOf(UpdateStatus.ADD.id)});
            if (purchasedItem != null) {
                return null;
            }
            FavoriteItem favoriteItem
                    = FavoriteDao.getInstance().getFavoriteItem(
                            "group_id=? AND item_type=? AND update_status=?",
                            new String[]{groupId, String.valueOf(ItemType.GROUP.id), String.valueOf(UpdateStatus.ADD.id)});
            if (favoriteItem == null) {
                return new ItemOption(ADD_GROUP_TO_LIBRARY, R.string.item_option_add_to_library, R.drawable.ic_downloads);
            } else {
                return new ItemOption(REMOVE_GROUP_FROM_LIBRARY, R.string.item_option_remove_from_library, R.drawable.ic_downloads);
            }
        }
        // Offline toggle for a single item, shown only to subscribed users. An item already on the
        // device gets no row. That check comes before the use-type check, so an on-device item
        // that is not offline-able is also hidden rather than shown as disabled.
        if (requestId == LISTEN_OFFLINE) {
            if (mBaseItem == null) {
                return null;
            }
            // Only offered to subscribed users
            if (!Redemption.getInstance().isSubscribed()) {
                return null;
            }
            ListenOfflineStatus downloadStatus
                    = OfflineDownloader.getInstance().getDownloadStatus(mBaseItem.getId());
            // If already on device, don't show listen offline option
            if (downloadStatus == ListenOfflineStatus.ON_DEVICE) {
                return null;
            }
            // An item whose use types do not allow offline still gets a row, drawn disabled with
            // the NO_ACTION id, so the user sees why the option is unavailable.
            if (!UseType.isOfflineAble(mBaseItem.getUseTypes())) {
                return new ItemOption(NO_ACTION, R.string.listen_offline_not_allowed_title, R.drawable.not_allowed, false);
            }
            // Status mapping: NORMAL offers the download, DOWNLOADED offers removal, and
            // DOWNLOADING and QUEUED give an IN_PROGRESS row labelled downloading or wait. Any
            // other status falls through to null.
            if (downloadStatus == ListenOfflineStatus.NORMAL) {
                return new ItemOption(LISTEN_OFFLINE, R.string.listen_offline_title, R.drawable.ic_cloud_download);
            } else if (downloadStatus == ListenOfflineStatus.DOWNLOADED) {
                return new ItemOption(REMOVE_OFFLINE, R.string.remove_item_from_offline, R.drawable.ic_check_circle);
            } else if (downloadStatus == ListenOfflineStatus.DOWNLOADING) {
                return new ItemOption(IN_PROGRESS, R.string.download_state_caption_downloading, R.drawable.ic_cloud_download);
            } else if (downloadStatus == ListenOfflineStatus.QUEUED) {
                return new ItemOption(IN_PROGRESS, R.string.wait_word, R.drawable.ic_cloud_download);
            }
        } else if (requestId == LISTEN_ALL_OFFLINE) {
            if (mItemsGroup == null) {
                return null;
            }
            // Only offered to subscribed users
            if (!Redemption.getInstance().isSubscribed()) {
                return null;
            }
            ListenOfflineStatus offlinestatus
                    = OfflineDownloader.getInstance().getPlaylistDownloadStatus(
                            mItemsGroup);
            DownloadStatus status = SamDownloadManager.getInstance().getGroupDownloadStatus(mItemsGroup.getId());

            // Return null if item group is downloading or downloaded
            if (status == DownloadStatus.DOWNLOADED
                    || status == DownloadStatus.DOWNLOADING) {
                return null;
            }
            // Add download option if not downloaded
            if (offlinestatus == ListenOfflineStatus.NORMAL) {
                return new ItemOption(LISTEN_ALL_OFFLINE, R.string.listen_offline_title, R.drawable.ic_cloud_download);
            } else if (mItemsGroup.getItemTypeEnum() != ItemType.PLAYLIST
                    && mStreamLayoutType == StreamLayoutType.GROUP) {
                return null;
            }
            // Remove downloaded item
            if (offlinestatus == ListenOfflineStatus.DOWNLOADED) {
                return new ItemOption(REMOVE_ALL_OFFLINE, R.string.remove_item_from_offline, R.drawable.ic_check_circle);
            } else if (offlinestatus == ListenOfflineStatus.DOWNLOADING) {
                return new ItemOption(IN_PROGRESS, R.string.download_state_caption_downloading, R.drawable.ic_cloud_download);
            } else if (offlinestatus == ListenOfflineStatus.QUEUED) {
                return new ItemOption(IN_PROGRESS, R.string.wait_word, R.drawable.ic_cloud_download);
            }
        } else if (requestId == DEFAULT_RINGTONE) {
            if (mLibraryItem == null) {
                return null;
            }
            return new ItemOption(DEFAULT_RINGTONE, R.string.ringtone_set_as_default_ringtone, R.drawable.ic_set_as);
        } else if (requestId == ASSIGN_TO_CONTACT) {
            if (mLibraryItem == null) {
                return null;
            }
            return new ItemOption(ASSIGN_TO_CONTACT, R.string.ringtone_set_as_assign_to_contact, R.drawable.ic_set_as);
        } else if (requestId == NOTIFICATION_RINGTONE) {
            if (mLibraryItem == null) {
                return null;
            }
            return new ItemOption(NOTIFICATION_RINGTONE, R.string.ringtone_set_as_notification_ringtone, R.drawable.ic_set_as);
        } else if (requestId == ALARM_RINGTONE) {
            if (mLibraryItem == null) {
                return null;
            }
            return new ItemOption(ALARM_RINGTONE, R.string.ringtone_set_as_default_alarm_ringtone, R.drawable.ic_set_as);
        } else if (requestId == FOLLOW_COMPOSER) {
            if (mBaseItem == null) {
                return null;
            }
            if (FollowDao.getInstance().isItemFollowed(mBaseItem.getComposerId(), ItemType.COMPOSER)) {
                return new ItemOption(UN_FOLLOW_COMPOSER, R.string.overflow_unfollow_item, R.drawable.ic_follow_artist);
            } else {
                return new ItemOption(FOLLOW_COMPOSER, R.string.overflow_follow_item, R.drawable.ic_follow_artist);
            }
        } else if (requestId == FOLLOW_PLAYLIST) {
            if (mBaseItem == null) {
                return null;
            }
            if (FollowDao.getInstance().isItemFollowed(mBaseItem.getId(), ItemType.PLAYLIST)) {
                return new ItemOption(UN_FOLLOW_PLAYLIST, R.string.overflow_unfollow_item, R.drawable.ic_follow_artist);
            } else {
                return new ItemOption(FOLLOW_PLAYLIST, R.string.overflow_follow_item, R.drawable.ic_follow_artist);
            }
        } else if (requestId == DELETE) {
            if (mBaseItem == null) {
                return null;
            }
            ListenOfflineStatus offlineStatus = OfflineDownloader.getInstance().getDownloadStatus(mBaseItem.getId());
            // Only show delete item for already on device item
            if (offlineStatus == ListenOfflineStatus.ON_DEVICE) {
                return new ItemOption(DELETE, R.string.delete_title, R.drawable.ic_delete);
            }
        } else if (requestId == DELETE_ALL) {
            if (mStreamLayoutType != StreamLayoutType.LIBRARY) {
                return null;
            }
            if (mBaseItem == null) {
                return null;
            }
            long count
                    = StoreDao.getInstance().getLibraryItemCount(
                            "item_type=? AND group_id=? AND download_status=?",
                            new String[]{String.valueOf(ItemType.ITEM.id), mBaseItem.getId(), String.valueOf(DownloadStatus.DOWNLOADED.id)});
            if (count > 0) {
                return new ItemOption(DELETE_ALL, R.string.delete_title, R.drawable.ic_delete);
            }
        } else if (requestId == DELETE_PLAYLIST) {
            if (mBaseItem == null) {
                return null;
            }
            return new ItemOption(DELETE_PLAYLIST, R.string.delete_title, R.drawable.ic_delete);
        } else if (requestId == REMOVE_FROM_QUEUE) {
            if (mBaseItem == null) {
                return null;
            }
            return new ItemOption(REMOVE_FROM_QUEUE, R.string.remove_from_queue, R.drawable.ic_remove_purchase);
        } else if (requestId == START_SORT) {
            return new ItemOption(START_SORT, R.string.queue_change_order, R.drawable.ic_drag_handle);
        } else if (requestId == CLEAR) {
            if (mBaseItem == null) {
                return null;
            }
            return new ItemOption(CLEAR, R.string.overflow_clear, R.drawable.ic_clear_all);
        } else if (requestId == CLEAR_ALL) {
            if (mItemsGroup == null) {
                return null;
            }
            return new ItemOption(CLEAR_ALL, R.string.overflow_clear_all, R.drawable.ic_clear_all);
        } else if (requestId == RENAME_PLAYLIST) {
            if (mItemsGroup == null) {
                return null;
            }
            return new ItemOption(RENAME_PLAYLIST, R.string.rename_word, R.drawable.ic_edit);
        } else if (requestId == DELETE_PLAYLIST_ITEM) {
            if (mBaseItem == null) {
                return null;
            }
            return new ItemOption(DELETE_PLAYLIST_ITEM, R.string.delete_title, R.drawable.ic_delete);
        } else if (requestId == REMOVE_PURCHASE_ITEM) {
            if (mBaseItem != null) {
                PurchasedItem item
                        = PurchasedDao.getInstance().getPurchasedItem(
                                "item_id=? AND update_status=?",
                                new String[]{mBaseItem.getId(), String.valueOf(UpdateStatus.ADD.id)});
                if (item != null) {
                    return new ItemOption(REMOVE_PURCHASE_ITEM, R.string.overflow_remove_from_purchase, R.drawable.ic_remove_purchase);
                }
            }
        } else if (requestId == REMOVE_PURCHASE_ALBUM) {
            if (mBaseItem != null) {
                if (LibraryAttribute.isPurchaseAttribute(mBaseItem.getLibraryAttribute())) {
                    return new ItemOption(REMOVE_PURCHASE_ALBUM, R.string.overflow_remove_from_purchase, R.drawable.ic_remove_purchase);
                }
            }
        } else if (requestId == REMOVE_PURCHASE_ARTIST) {
            if (mBaseItem != null) {
                if (LibraryAttribute.isPurchaseAttribute(mBaseItem.getLibraryAttribute())) {
                    return new ItemOption(REMOVE_PURCHASE_ARTIST, R.string.overflow_remove_from_purchase, R.drawable.ic_remove_purchase);
                }
            }
        } else if (requestId == DOWNLOAD) {
            if (mBaseItem != null) {
                if (LibraryAttribute.isPurchaseAttribute(mBaseItem.getLibraryAttribute())) {
                    return new ItemOption(DOWNLOAD, R.string.overflow_download, R.drawable.ic_download);
                }
            }
        } else if (requestId == DOWNLOAD_ALBUM) {
            if (mBaseItem != null) {
                if (LibraryAttribute.isPurchaseAttribute(mBaseItem.getLibraryAttribute())
                        && mBaseItem.getDownloadStatus() == DownloadStatus.NORMAL) {
                    return new ItemOption(DOWNLOAD_ALBUM, R.string.overflow_download, R.drawable.ic_download);
                }
            }
        } else if (requestId == DOWNLOAD_ALL) {
            if (mBaseItem == null) {
                return null;
            } else {
                return new ItemOption(DOWNLOAD_ALL, R.string.overflow_download_all, R.drawable.ic_download);
            }
        } else if (requestId == OWN_IT_ITEM) {
            if (mBaseItem == null ||
                    !UseType.isDownloadable(mBaseItem.getUseTypes())) {
                return null;
            }
            ListenOfflineStatus offlineStatus = OfflineDownloader.getInstance().getDownloadStatus(mBaseItem.getId());
            if (!TransactionsManager.INSTANCE.isPurchased(mBaseItem, ItemType.ITEM)) {
                return new ItemOption(OWN_IT_ITEM, R.string.menu_own_it, R.drawable.ic_download);
            } else if (offlineStatus != ListenOfflineStatus.ON_DEVICE) {
                return new ItemOption(OWN_IT_ITEM, R.string.download_state_caption_download, R.drawable.ic_download);
            }
        } else if (requestId == OWN_IT_ALBUM) {
            if (mBaseItem == null ||
                    !UseType.isDownloadable(mBaseItem.getUseTypes())) {
                return null;
            }
            // The group id falls back to the item id, as in ADD_GROUP_TO_LIBRARY.
            String groupId = TextUtils.isEmpty(mBaseItem.getGroupId()) ?
                    mBaseItem.getId() :
                    mBaseItem.getGroupId();
            // The purchase check is made on a clone carrying the group id, so mBaseItem's own id
            // is left unchanged here. The click branch for this id does change it.
            BaseItem clone = mBaseItem.clone();
            clone.setId(groupId);
            // An unpurchased group shows Own It. A purchased group whose download status is still
            // NORMAL shows Download. Any other purchased state gets no row.
            if (!TransactionsManager.INSTANCE.isGroupPurchased(clone)) {
                return new ItemOption(OWN_IT_ALBUM, R.string.menu_own_it, R.drawable.ic_download);
            } else if (SamDownloadManager.getInstance().getGroupDownloadStatus(groupId) == DownloadStatus.NORMAL) {
                return new ItemOption(OWN_IT_ALBUM, R.string.download_state_caption_download, R.drawable.ic_download);
            }
        } else if (requestId == SHARE) {
            return new ItemOption(SHARE, R.string.item_option_share, R.drawable.ic_share);
        }
        // Reached by ids with no branch and by branches whose conditions all failed, so the option
        // is hidden.
        return null;
    }

    public ItemOptionHelper setPlaylistCallback(PlayListCallBack callBack) {
        this.mCallback = callBack;
        return this;
    }

    /**
     * Opens the dialog for the first time. Refreshes come through show(true) from the refresh
     * receiver instead.
     */
    public void show() {
        show(false);
    }

    /**
     * With isUpdate false this builds the header and dialog and registers the receivers. With
     * isUpdate true it reuses mDialogView and the existing dialog and only recomputes and redraws
     * the rows.
     */
    private void show(final boolean isUpdate) {
        // To avoid multi dialog show only one at most
        if (!isUpdate && lastDialogInstance != null && lastDialogInstance.isShowing()) {
            return;
        }
        // With no requested ids, nothing is inflated or registered and the call returns at once.
        if (optionMap.size() == 0) {
            return;
        }
        // The header and dialog are built in onPreExecute, the rows are computed in
        // doInBackground, and they are drawn and the receivers registered in onPostExecute, in
        // that order.
        new CustomThread() {
            private LinearLayout linearLayout;

            @Override
            protected void onPreExecute() {
                if (!isUpdate) {
                    mDialogView = View.inflate(mContext, R.layout.item_option_dialog, null);
                    // The title-only header uses a fixed height from the general_56_dp dimension.
                    if (mHeaderType == TITLE_HEADER_VIEW) {
                        int height = mContext.getResources().getDimensionPixelOffset(R.dimen.general_56_dp);
                        mDialogView.findViewById(R.id.content_container).getLayoutParams().height = height;
                    }
                    // Header elements by type: the item title and thumbnail are hidden only for
                    // TITLE_HEADER_VIEW, the header title shows only for TITLE_HEADER_VIEW, and
                    // the composer subtitle shows only for GROUP_HEADER_VIEW. Each view is
                    // null-checked because the layout may not contain it.
                    TextView title = (TextView) mDialogView.findViewById(R.id.title);
                    if (title != null) {
                        if (mHeaderType == TITLE_HEADER_VIEW) {
                            title.setVisibility(View.GONE);
                        } else {
                            title.setTextColor(defaultColor87);
                            title.setText(mBaseItem.getTitle());
                            title.setVisibility(View.VISIBLE);
                        }
                    }
                    TextView headerTitle = (TextView) mDialogView.findViewById(R.id.header_title);
                    if (headerTitle != null) {
                        if (mHeaderType != TITLE_HEADER_VIEW) {
                            headerTitle.setVisibility(View.GONE);
                        } else {
                            headerTitle.setTextColor(defaultColor87);
                            headerTitle.setText(mTitle.toUpperCase());
                            headerTitle.setVisibility(View.VISIBLE);
                        }
                    }
                    TextView subtitle = (TextView) mDialogView.findViewById(R.id.subtitle);
                    if (subtitle != null){
                        if (mHeaderType != GROUP_HEADER_VIEW) {
                            subtitle.setVisibility(View.GONE);
                        } else {
                            subtitle.setTextColor(defaultColor54);
                            subtitle.setText(mBaseItem.getComposerName());
                            subtitle.setVisibility(View.VISIBLE);
                        }
                    }
                    CircularImageView thumb = (CircularImageView) mDialogView.findViewById(R.id.circular_thumb);
                    if (thumb != null) {
                        if (mHeaderType == TITLE_HEADER_VIEW) {
                            thumb.setVisibility(View.GONE);
                        } else {
                            thumb.setVisibility(View.VISIBLE);
                            String imageUrl = mBaseItem.getImageURL();
                            // With no image URL, a fixed subscription drawable is used, and theme
                            // 1 selects its white variant.
                            if (TextUtils.isEmpty(imageUrl)) {
                                thumb.setImageResource(
                                        Utils.sTheme == 1 ?
                                                R.drawable.music_subscription_white :
                                                R.drawable.music_subscription);
                            } else {
                                // An image already saved by PlaylistImage is loaded from its file.
                                // Otherwise a cropped remote image is requested. Both paths apply
                                // the placeholder and the circular transformation.
                                File file = PlaylistImage.getInstance().getImagePath(imageUrl);
                                if (file != null && file.exists()) {
                                    Redemption.getInstance().getPicassoClient().load(file)
                                            .resize(circularImageSize, circularImageSize).placeholder(mPlaceHolder)
                                            .transform(new CircularTransformation(circularImageSize)).into(thumb);
                                } else {
                                    // The cropper template is filled with circularImageSize for
                                    // both width and height and then with the original URL, and
                                    // the result gets very-very-low quality metadata appended.
                                    imageUrl = String.format(
                                        SamConstants.ServicesConstants.IMAGE_CROPPER_URL,
                                        circularImageSize, circularImageSize,
                                        imageUrl);
                                    imageUrl = Utilities.appendImageMetaData(
                                        imageUrl, ImageQuality.VERY_VERY_LOW);
                                    Redemption.getInstance().getPicassoClient()
                                            .load(imageUrl)
                                            .placeholder(mPlaceHolder)
                                            .transform(new CircularTransformation(
                                                    circularImageSize))
                                            .into(thumb);
                                }
                            }

                        }
                    }
                    // The dialog is kept in the static field so the show guard, the click
                    // listeners and the dismiss receiver all refer to it. It is sized with the
                    // factor 0.76 after it has been shown.
                    lastDialogInstance = Utilities.DialogUtils
                            .createDialogBuilderWithStyle(mContext)
                            .setView(mDialogView)
                            .create();
                    Utilities.DialogUtils.showDialog(lastDialogInstance);
                    Utilities.DialogUtils.calculateDialogDimension(lastDialogInstance, 0.76f);
                    Utilities.DialogUtils.stylingDialogMessage(lastDialogInstance);
                }
                // Looked up on both first show and refresh, since both redraw rows into this
                // container.
                linearLayout = ((LinearLayout) mDialogView.findViewById(R.id.action_container));
            }

            @Override
            protected void doInBackground() {
                // Every key is recomputed on every pass, including keys that were null last time,
                // so a hidden option can reappear after a refresh.
                for (Map.Entry<Integer, ItemOption> option : optionMap.entrySet()) {
                    // Keys are rewritten in place with put on an existing key, which does not
                    // change the TreeMap's structure, so iterating entrySet while doing it is
                    // allowed. A null result clears the entry, so a hidden option is skipped
                    // when drawing.
                    ItemOption itemOption = prepareItemOption(option.getKey());
                    optionMap.put(option.getKey(), itemOption);
                }
            }

            @Override
            protected void onPostExecute() {
                if (linearLayout != null) {
                    // Old rows are removed first so a refresh replaces them instead of adding a
                    // second set.
                    linearLayout.removeAllViews();
                    int margins = mContext.getResources().getDimensionPixelOffset(R.dimen.general_8_dp);
                    // Counts only the rows actually drawn, so the first visible row gets the
                    // first-separator spacing even when earlier keys were hidden.
                    int start = 0;
                    for (Map.Entry<Integer, ItemOption> option : optionMap.entrySet()) {
                        ItemOption itemOption = option.getValue();
                        if (itemOption == null) {
                            continue;
                        }
                        // The listener captures the current dialog and the returned row id, which
                        // may differ from the map key.
                        OptionItemClickListener listener
                                = new OptionItemClickListener(
                                        lastDialogInstance, itemOption.getRequestId());
                        // With margins of 8dp, the first separator gets spacing arguments 16dp, 0,
                        // 16dp and 8dp, and each later one gets 64dp, 0, 16dp and 0.
                        linearLayout.addView(UIUtils.getLineView(mContext, start == 0 ? margins * 2 : margins * 8, 0, margins * 2, start == 0 ? margins : 0));
                        prepareItemOptionViews(linearLayout,
                                itemOption.getRequestId(),
                                itemOption.getTitle(),
                                itemOption.getIcon(),
                                itemOption.isEnabled(),
                                listener);
                        start++;
                    }
                }
                // Receivers are registered on the first show only, not on refresh, and are
                // removed when the dialog is dismissed.
                if (!isUpdate && lastDialogInstance != null) {
                    // The dismiss receiver is given the current dialog and listens for
                    // "dismiss_action".
                    dismissReceiver = new DismissReceiver(lastDialogInstance);
                    AppBroadcastManager.getInstance().registerReceiver(dismissReceiver,
                            "dismiss_action");
                    /**
                     * Setup local broadcast for itemOptionHelper
                     */
                    AppBroadcastManager.getInstance()
                            .registerReceiver(refreshReceiver, "refresh_offline_download");
                    // The receiver is registered for three actions, but its onReceive refreshes
                    // only on cancel and complete.
                    AppBroadcastManager.getInstance()
                            .registerReceiver(refreshReceiver, "cancel_offline_download");
                    AppBroadcastManager.getInstance()
                            .registerReceiver(refreshReceiver, "complete_offline_download");
                    lastDialogInstance.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            ItemOptionHelper.this.unregisterReceiver();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Load option view depends on requestId, title and icon
     */
    private void prepareItemOptionViews(LinearLayout linearLayout, int id, int title, int iconId, boolean enabled, View.OnClickListener onClickListener) {
        // Inflates one row with the request id as its view id. A disabled row has its title and
        // icon drawn at half alpha but still gets the listener, which for NO_ACTION does nothing.
        View v = View.inflate(mContext, R.layout.item_option_list_item, null);
        v.setId(id);
        if (onClickListener != null) {
            v.setOnClickListener(onClickListener);
        }
        TextView tvTitle = (TextView) v.findViewById(R.id.title);
        tvTitle.setAlpha(enabled ? 1.f : 0.5f);
        tvTitle.setText(title);
        tvTitle.setTextColor(defaultColor87);
        ImageView icon = (ImageView) v.findViewById(R.id.thumb);
        // An icon id of 0 hides the icon. Any other id is tinted with the 87 text colour and set
        // as the icon's background.
        if (iconId != 0) {
            TintDrawable.Builder builder = new TintDrawable.Builder(iconId).color(defaultColor87);
            icon.setAlpha(enabled ? 1.f : 0.5f);
            icon.setBackground(builder.build());
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }
        linearLayout.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Removes offline copies once storage write permission is available. Without it, the
     * permission is requested and this method runs again on grant. A denial where the system will
     * no longer show a rationale opens dialog type 7. mContext must be a HomeDistributorActivity
     * for that request.
     */
    private void removeOfflineItem(final String itemId) {
        if (!PermissionsManager
                .isGranted(
                        mContext,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionsManager
                    .requestPermission(
                            (HomeDistributorActivity) mContext,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            new PermissionsManager.PermissionsCallback() {
                                @Override
                                public void OnRequestPermissionResult(
                                        boolean result) {
                                    if (result) {
                                        removeOfflineItem(itemId);
                                    } else {
                                        if (!ActivityCompat.shouldShowRequestPermissionRationale(
                                                (HomeDistributorActivity) mContext,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                                            DialogHelper.getInstance(mContext)
                                                    .setDialogType(7).show();
                                        }
                                    }
                                }
                            });
            return;
        }
        // A non-empty id removes that one item, and only if a base item is set. An empty or null
        // id removes every item of mItemsGroup instead.
        if (!TextUtils.isEmpty(itemId)) {
            new CustomThread() {
                @Override
                protected void doInBackground() {
                    if (mBaseItem != null) {
                        PlaylistDao.getInstance().removeOfflineItem(itemId);
                    }
                }
            }.start();
        } else {
            new CustomThread() {
                @Override
                protected void doInBackground() {
                    if (mItemsGroup != null && mItemsGroup.getItems() != null) {
                        PlaylistDao.getInstance().removeOfflineItem(mItemsGroup.getItems());
                    }
                }
            }.start();
        }
    }

    @Override
    public void onAddToExistPlaylist(BaseItem baseItem, String playlistId) {
        // Add-to-playlist dialog results are passed straight to PlaylistDao.
        PlaylistDao.getInstance().addToExistPlaylist(baseItem, playlistId);
    }

    @Override
    public void onCreateNewPlaylist(BaseItem baseItem, String playlistName, boolean toggle, boolean appendDuplicateName) {
        PlaylistDao.getInstance().createNewPlaylist(baseItem, playlistName, toggle, appendDuplicateName);
    }

    @Override
    public void onRemoveOfflineItem(final String itemId) {
        removeOfflineItem(itemId);
    }

    @Override
    public void onCancelDialog(int viewMode) {

    }

    @Override
    public void onStartDownloadProcess(BaseItem item, final boolean single) {
        if (PermissionsManager
                .isGranted(
                        mContext,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (single) {
                startListenOffline();
            } else {
                startListenAllOffline();
            }
        } else {
            PermissionsManager
                    .requestPermission(
                            (HomeDistributorActivity) mContext,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            new PermissionsManager.PermissionsCallback() {
                                @Override
                                public void OnRequestPermissionResult(
                                        boolean result) {
                                    if (result) {
                                        if (single) {
                                            startListenOffline();
                                        } else {
                                            startListenAllOffline();
                                        }
                                    } else {
                                        if (!ActivityCompat.shouldShowRequestPermissionRationale(
                                                (HomeDistributorActivity) mContext,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                                            DialogHelper.getInstance(mContext)
                                                    .setDialogType(7).show();
                                        }
                                    }
                                }
                            });
        }
    }

    /**
     * Remove Item from Purchased List.
     *
     * @param id         Id of the item which want to remove
     * @param titleMap   Used as description on dialog.
     * @param type       Type of the item.
     */
    private void removePurchasedItem(final String id, final String titleMap, final ItemType type) {
        // The title is put in italics by starting the span at the "%s" position of the unformatted
        // template and ending it one character before the end. For example, "Remove %s?" with
        // title "Song" becomes "Remove Song?" with a span from 7 to 11, which covers "Song". The
        // template must contain "%s" for the start index to be valid.
        String description = String.format(mContext.getString(R.string.remove_from_purchase_message),
                titleMap);
        int start = mContext.getString(R.string.remove_from_purchase_message).indexOf("%s");
        SpannableStringBuilder spannableString = new SpannableStringBuilder(description);
        spannableString.setSpan(new StyleSpan(Typeface.ITALIC), start, description.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        AlertDialog dialog = Utilities.getDialogThemedBuilder(mContext).setTitle(R.string.remove_from_purchase_title).setMessage(spannableString)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new CustomThread() {
                            @Override
                            protected void doInBackground() {
                                // Removal is a soft delete: the rows are marked with DELETE status
                                // and not synced, so they stay in the table. The id is escaped
                                // with sqlEscapeString before being put into the WHERE clause.
                                String updateValues
                                        = "update_status=" + UpdateStatus.DELETE.id + ",is_synced=0";
                                String clause = "";
                                // The type chooses the column to match: item_id for ITEM, group_id
                                // for GROUP and composer_id for COMPOSER.
                                if (type == ItemType.ITEM) {
                                    clause = "item_id=" + DatabaseUtils.sqlEscapeString(id);
                                } else if (type == ItemType.GROUP) {
                                    clause = "group_id=" + DatabaseUtils.sqlEscapeString(id);
                                } else if (type == ItemType.COMPOSER) {
                                    clause = "composer_id=" + DatabaseUtils.sqlEscapeString(id);
                                }
                                SyncDao.getInstance().updateItem("tbl_purchased_item_info", updateValues, clause);
                            }

                            @Override
                            protected void onPostExecute() {
                                // After the update, a "refresh_library" broadcast carries the id
                                // as "param_id".
                                Bundle bundle = new Bundle();
                                bundle.putString("param_id", id);
                                AppBroadcastManager.getInstance().sendBroadcast("refresh_library", bundle);
                            }
                        }.start();
                    }
                }).setNegativeButton(R.string.cancel, null).create();
        // Cancel is coloured with the main store's A38 default colour and OK with the accent
        // colour.
        Utilities.DialogUtils.showDialogWithStyle(dialog, DialogInterface.BUTTON_NEGATIVE,
                Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A38, StoreType.MAIN));
        Utilities.DialogUtils.showDialogWithStyle(dialog, DialogInterface.BUTTON_POSITIVE,
                Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0));
    }

    /**
     * Works like removePurchasedItem, using the library templates and the favourite table. The
     * clause also restricts item_type, so a group favourite and an item favourite with the same id
     * are handled separately. A toast confirms the removal.
     */
    private void removeFavoriteItem(final String id, final String titleMap, final ItemType type) {
        String description = String.format(mContext.getString(R.string.remove_from_library_message),
                titleMap);
        int start = mContext.getString(R.string.remove_from_library_message).indexOf("%s");
        SpannableStringBuilder spannableString = new SpannableStringBuilder(description);
        spannableString.setSpan(new StyleSpan(Typeface.ITALIC), start, description.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        AlertDialog dialog = Utilities.getDialogThemedBuilder(mContext).setTitle(R.string.remove_from_library_title).setMessage(spannableString)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new CustomThread() {
                            @Override
                            protected void doInBackground() {
                                String updateValues = "update_status=" + UpdateStatus.DELETE.id + ",is_synced=0";
                                String clause = "";
                                if (type == ItemType.ITEM) {
                                    clause = "item_id=" + DatabaseUtils.sqlEscapeString(id);
                                } else if (type == ItemType.GROUP) {
                                    clause = "group_id=" + DatabaseUtils.sqlEscapeString(id);
                                }
                                clause += " AND item_type=" + type.id;
                                SyncDao.getInstance().updateItem("tbl_favorite_item", updateValues, clause);
                            }

                            @Override
                            protected void onPostExecute() {
                                UIUtils.showToast(mContext, R.string.remove_from_library_list);
                                Bundle bundle = new Bundle();
                                bundle.putString("param_id", id);
                                AppBroadcastManager.getInstance().sendBroadcast("refresh_library", bundle);
                            }
                        }.start();
                    }
                }).setNegativeButton(R.string.cancel, null).create();
        Utilities.DialogUtils.showDialogWithStyle(dialog, DialogInterface.BUTTON_NEGATIVE,
                Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A38, StoreType.MAIN));
        Utilities.DialogUtils.showDialogWithStyle(dialog, DialogInterface.BUTTON_POSITIVE,
                Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0));
    }

    /**
     * The offline limit is the stored preference. When it is unset, the default is half of 80% of
     * the free storage. For example, 10 GB free gives 8 GB and a default limit of 4 GB. When the
     * current offline total plus this item's size exceeds the limit, the size dialog (type 5)
     * opens with this helper as callback and nothing is queued.
     */
    private void startListenOffline() {
        long offlineSize = PlaylistDao.getInstance().getOfflineItemSize();
        long maxDeviceSize = (long) (Utilities.FileUtils.getStorageAvailableSize() * 0.8f);
        String key = mContext.getString(R.string.preferences_offline_data_size_key);
        long maxOfflineSize
                = SamPreferencesManager.getInstance().getLongValue(key, maxDeviceSize / 2);
        if ((offlineSize + mBaseItem.getSize()) > maxOfflineSize) {
            DialogHelper.getInstance(mContext)
                    .setBaseItem(mBaseItem)
                    .setPlaylistCallback(ItemOptionHelper.this)
                    .setDialogType(5).show();
        } else {
            new CustomThread() {
                @Override
                protected void doInBackground() {
                    // Make sure there is offline playlist before adding items
                    PlaylistDao.getInstance().addOfflinePlaylist();
                    // The entry is built from a clone of mBaseItem.
                    BaseItem baseItem = mBaseItem.clone();
                    // Check to make sure that no duplicate items get added.
                    PlaylistItem playlistItem
                            = PlaylistDao.getInstance().getPlaylistItem("item_id=? AND playlist_id=?",
                            new String[] {baseItem.getId(), "00000000-0000-0000-0000-000000000000"});
                    // An item that is already in the fixed offline playlist is not added again.
                    // The download service is still started afterwards.
                    if (playlistItem == null) {
                        playlistItem = new PlaylistItem(baseItem, "00000000-0000-0000-0000-000000000000");
                        playlistItem.setPlayListId("00000000-0000-0000-0000-000000000000");
                        playlistItem.setItemType(2);
                        playlistItem.setSynced(true);
                        playlistItem.setItemOrder(0);
                        playlistItem.setDownloadStatus(DownloadStatus.QUEUED);
                        PlaylistDao.getInstance().addPlaylistItem(playlistItem);
                        // The downloader's in-memory status is set to QUEUED along with the
                        // database row, so prepareItemOption shows the wait row on the next
                        // refresh.
                        OfflineDownloader.getInstance().updateDownloadStatus(mBaseItem.getId(),
                                ListenOfflineStatus.QUEUED);
                        // Mark the not yet downloaded entry as queued
                        PlaylistDao.getInstance().updatePlaylistItem(
                                "download_status=" + DownloadStatus.QUEUED.id,
                                "item_id=" + DatabaseUtils.sqlEscapeString(baseItem.getId())
                                        + " AND download_status=" + DownloadStatus.NORMAL.id);
                    }
                }

                @Override
                protected void onPostExecute() {
                    // Starts the download service, which reads the queued entries from the
                    // database.
                    Intent intent = new Intent(mContext, DownloadManagerService.class);
                    mContext.startService(intent);
                }
            }.start();
        }
    }

    /**
     * Limits are computed as in startListenOffline. The size check runs before any entries are
     * inserted, so a request over the limit shows the size dialog instead of inserting them. In
     * the non-playlist path the offline playlist itself is still created first.
     */
    private void startListenAllOffline() {
        final long offlineSize = PlaylistDao.getInstance().getOfflineItemSize();
        long maxDeviceSize = (long) (Utilities.FileUtils.getStorageAvailableSize() * 0.8f);
        String key = mContext.getString(R.string.preferences_offline_data_size_key);
        final long maxOfflineSize
                = SamPreferencesManager.getInstance().getLongValue(key, maxDeviceSize / 2);

        new CustomThread() {

            private boolean showDownloadExceedLimit;
            private long toDownloadFileSize = 0;

            @Override
            protected void doInBackground() {
                List<ContentValues> playListItems = new ArrayList<>();
                List<PlaylistItem> playlistItems = new ArrayList<>();
                List<String> itemIds = new ArrayList<>();
                PlaylistItem playlistItem;
                // A playlist opened in the GROUP layout becomes a new playlist record with one
                // entry per streamable item. Any other group adds its items to the fixed offline
                // playlist.
                if (mStreamLayoutType == StreamLayoutType.GROUP && mItemsGroup.getItemTypeEnum() == ItemType.PLAYLIST) {
                    // duplicateCount suffixes the display name. For example, the title "Mix" with
                    // a count of 2 becomes "Mix (2)", and with a count of 0 stays "Mix". The plain
                    // title is kept as the name.
                    int duplicateCount
                            = PlaylistDao.getInstance().getDuplicateCount(mItemsGroup.getTitle());
                    // In this branch the group's type is PLAYLIST, so isGroup evaluates to false
                    // and the ternaries below take their non-group values: unlocked, type from the
                    // group, an empty group name and an empty item hash.
                    boolean isGroup = mStreamLayoutType == StreamLayoutType.GROUP && mItemsGroup.getItemTypeEnum() == ItemType.GROUP;
                    Playlist playlist = new Playlist();
                    playlist.setLocked(isGroup);
                    playlist.setName(mItemsGroup.getTitle());
                    playlist.setDisplayName(mItemsGroup.getTitle() + ((duplicateCount > 0) ? " (" + duplicateCount + ")" : ""));
                    playlist.setGroupId((mStreamLayoutType == StreamLayoutType.GROUP) ? mItemsGroup.getId() : "");
                    playlist.setItemType(isGroup ? ItemType.GROUP : mItemsGroup.getItemTypeEnum());
                    playlist.setComposerName(mItemsGroup.getComposerName());
                    playlist.setGroupName(isGroup ? mItemsGroup.getTitle() : "");
                    playlist.setPrice(mItemsGroup.getPrice());
                    playlist.setCurrency(mItemsGroup.getCurrency());
                    playlist.setUseTypes(mItemsGroup.getUseTypes());
                    playlist.setPlaylistImage(mItemsGroup.getImageURL());
                    for (BaseItem item : mItemsGroup.getItems()) {
                        // Items that are not streamable are skipped, so they add nothing to the
                        // size total and get no entry.
                        if (!UseType.isStreamAble(item)) {
                            continue;
                        }
                        itemIds.add(item.getId());
                        playlistItem = new PlaylistItem(item, playlist.getPlaylistId());
                        playListItems.add(playlistItem.getContentValues());
                        playlistItems.add(playlistItem);
                        toDownloadFileSize += item.getSize();
                    }
                    playlist.setItemHash(isGroup ? Playlist.getItemHash(itemIds) : "");
                    if ((offlineSize + toDownloadFileSize) > maxOfflineSize) {
                        showDownloadExceedLimit = true;
                        return;
                    }
                    // The playlist record is written only after the size check passes.
                    PlaylistDao.getInstance().addPlaylist(playlist);
                } else {
                    // Add item directly to offline item
                    PlaylistDao.getInstance().addOfflinePlaylist();
                    // Only items that are not yet downloaded or on the device and that allow
                    // offline use are added, and only their sizes count toward the limit.
                    for (BaseItem item : mItemsGroup.getItems()) {
                        ListenOfflineStatus status = OfflineDownloader.getInstance().getDownloadStatus(item.getId());
                        if (status != ListenOfflineStatus.DOWNLOADED &&
                                status != ListenOfflineStatus.ON_DEVICE  &&
                                UseType.isOfflineAble(item.getUseTypes())) {

                            playlistItem = new PlaylistItem(item, "00000000-0000-0000-0000-000000000000");
                            playlistItem.setPlayListId("00000000-0000-0000-0000-000000000000");
                            playlistItem.setItemType(2);
                            playlistItem.setSynced(true);
                            playlistItem.setDownloadStatus(DownloadStatus.QUEUED);
                            playListItems.add(playlistItem.getContentValues());
                            playlistItems.add(playlistItem);
                            toDownloadFileSize += item.getSize();
                        }
                    }
                    if ((offlineSize + toDownloadFileSize) > maxOfflineSize) {
                        showDownloadExceedLimit = true;
                        return;
                    }
                }
                // All collected entries are inserted in one call, and the call is skipped when
                // nothing was collected.
                if (!playListItems.isEmpty()) {
                    SyncDao.getInstance().addItemMultiple("tbl_playlist_item_info", playListItems);
                }
                // An item is marked QUEUED only when it allows offline use and the downloader
                // still reports NORMAL. Items already queued, downloading or done keep their
                // status.
                for (PlaylistItem item : playlistItems) {
                    if (!UseType.isOfflineAble(item.getUseTypes())) {
                        continue;
                    }
                    if (OfflineDownloader.getInstance().getDownloadStatus(item.getItemId()) != ListenOfflineStatus.NORMAL) {
                        continue;
                    }
                    // Only change download status it's never be updated
                    OfflineDownloader.getInstance().updateDownloadStatus(item.getItemId(), ListenOfflineStatus.QUEUED);
                    PlaylistDao.getInstance().updatePlaylistItem(
                            "download_status=" + DownloadStatus.QUEUED.id,
                            "item_id=" + DatabaseUtils.sqlEscapeString(item.getItemId())
                                    + " AND download_status=" + DownloadStatus.NORMAL.id);
                }
            }

            @Override
            protected void onPostExecute() {
                // Show dialog if exceed limit size
                if (showDownloadExceedLimit) {
                    DialogHelper.getInstance(mContext)
                            .setBaseItem(mBaseItem)
                            .setItemsGroup(mItemsGroup)
                            .setPlaylistCallback(ItemOptionHelper.this)
                            .setDialogType(5).show();
                } else {
                    // The download service is started only when nothing exceeded the limit.
                    Intent intent = new Intent(mContext, DownloadManagerService.class);
                    mContext.startService(intent);
                }
            }
        }.start();
    }

    /**
     * Both removal paths open the confirmation dialog (type 3) with this helper as callback. View
     * mode 0 is used for the single item, and startRemoveAllOffline uses view mode 1.
     */
    private void startRemoveOffline() {
        DialogHelper.getInstance(mContext)
                .setBaseItem(mBaseItem)
                .setViewMode(0)
                .setPlaylistCallback(ItemOptionHelper.this)
                .setDialogType(3).show();
    }

    private void startRemoveAllOffline() {
        DialogHelper.getInstance(mContext)
                .setBaseItem(mBaseItem)
                .setViewMode(1)
                .setPlaylistCallback(ItemOptionHelper.this)
                .setDialogType(3).show();
    }

    /**
     * On API 23 and above, without permission to write system settings, this starts the system
     * settings screen for this package through BaseActivity, with the id as "param_id", and
     * returns false so the caller stops. On older versions, or once the permission is held, it
     * returns true.
     */
    private boolean checkWriteSetting(String id) {
        if (Build.VERSION.SDK_INT > 22 && !Settings.System.canWrite(mContext)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.putExtra("param_id", id);
            intent.setData(Uri.parse("package:" + mContext.getPackageName()));
            ((BaseActivity) mContext).requestPermissionsWriteSettings(intent);
            return false;
        }
        return true;
    }

    /**
     * Unregisters the receivers registered while the dialog is shown
     */
    private void unregisterReceiver() {
        // Removes both receivers registered in show() and releases the dismiss receiver.
        AppBroadcastManager.getInstance().unregisterReceiver(refreshReceiver);
        AppBroadcastManager.getInstance().unregisterReceiver(dismissReceiver);
        dismissReceiver.release();
        dismissReceiver = null;
    }

    /**
     * Offline playback plays only downloaded songs. It clones the group, takes its id, title and
     * composer from the user playlist itself or from the item at mPosition, replaces the items
     * with getStreamableItemsFromDb and starts the library player at index 0. An empty result
     * shows the no-network toast and plays nothing.
     */
    public void playItem() {
        if (!Utilities.isConnected(mContext)) {
            PlayingOptionsBuilder builder = new PlayingOptionsBuilder()
                    .itemsGroup(mItemsGroup)
                    .setSelectedItem(mPosition)
                    .setFetchData(false)
                    .setStreamLayoutType(mStreamLayoutType);
            ItemsGroup clone = mItemsGroup.clone();

            if (mItemsGroup.getItemTypeEnum() == ItemType.USER_PLAYLIST) {
                clone.setId(mItemsGroup.getId());
                clone.setTitle(mItemsGroup.getTitle());
                clone.setComposerName(mItemsGroup.getComposerName());
            } else {
                clone.setId(mItemsGroup.getItems().get(mPosition).getId());
                clone.setTitle(mItemsGroup.getItems().get(mPosition).getTitleMap());
                clone.setComposerName(mItemsGroup.getItems().get(mPosition).getComposerName());
            }
            // getStreamableItemsFromDb reads the fields mItemsGroup and mStreamLayoutType, not the
            // clone or the builder, so its queries use the original group's id and type.
            clone.setItems(getStreamableItemsFromDb());
            clone.setItemTypeEnum(ItemType.ITEM);
            builder.setStreamLayoutType(StreamLayoutType.MORE);
            builder.setFetchData(false);
            builder.itemsGroup(clone);
            builder.setSelectedItem(0);
            if (clone.getItems().size() == 0) {
                UIUtils.showToast(mContext, R.string.no_network_connection_toast);
                return;
            }
            ((HomeDistributorActivity) mContext).handleBottomSheetPlayerForLibrary(builder);
        } else {
            PlayingOptionsBuilder builder = new PlayingOptionsBuilder()
                    .itemsGroup(mItemsGroup)
                    .setSelectedItem(mPosition)
                    .setFetchData(fetchData)
                    .setStreamLayoutType(mStreamLayoutType);
            // A subscribed user streams the group from mPosition. For a non-playlist group with a
            // real id and a loaded item list, mItemsGroup's id is first replaced by the selected
            // item's id. The builder already holds mItemsGroup, so the player sees that change.
            if (Redemption.getInstance().isSubscribed()) {
                if (mItemsGroup != null && !TextUtils.isEmpty(mItemsGroup.getId()) &&
                        !mItemsGroup.getId().equals("00000000-0000-0000-0000-000000000000") &&
                        mItemsGroup.getItemTypeEnum() != ItemType.PLAYLIST &&
                        mItemsGroup.getItems() != null) {
                    mItemsGroup.setId(mItemsGroup.getItems().get(mPosition).getId());
                }
                ((HomeDistributorActivity) mContext).handleBottomSheetPlayer(builder);
            } else {
                // Without a subscription, only downloaded songs are played, through the library
                // player, as on the offline path.
                ItemsGroup clone = mItemsGroup.clone();
                // A user playlist keeps its own id, as offline: its songs are read by it.
                if (mItemsGroup.getItemTypeEnum() != ItemType.USER_PLAYLIST) {
                    clone.setId(mItemsGroup.getItems().get(mPosition).getId());
                }
                clone.setItems(getStreamableItemsFromDb());
                builder.setFetchData(false);
                builder.itemsGroup(clone);
                builder.setSelectedItem(0);
                ((HomeDistributorActivity) mContext).handleBottomSheetPlayerForLibrary(builder);
            }
        }
    }

    /**
     * This method only allow downloaded item to be included in Playing queue.
     *
     * @return List of BaseItem.
     */
    private List<BaseItem> getStreamableItemsFromDb() {
        // Three sources. The fixed playlist id gives all of its downloaded entries. A MORE or
        // LIBRARY screen with an item, playlist or user playlist group filters the group's items,
        // in their order, to downloaded or on-device ones. Anything else merges store library rows
        // with offline playlist entries.
        List<BaseItem> list = new ArrayList<>();
        if (!TextUtils.isEmpty(mItemsGroup.getId()) &&
                mItemsGroup.getId().equals("00000000-0000-0000-0000-000000000000")) {
            list = PlaylistDao.getInstance().getPlaylistItemAsBaseItems(
                    "playlist_id=? AND download_status=?",
                    new String[]{"00000000-0000-0000-0000-000000000000", String.valueOf(DownloadStatus.DOWNLOADED.id)});
        } else if ((mStreamLayoutType == StreamLayoutType.MORE || mStreamLayoutType == StreamLayoutType.LIBRARY)
                && (mItemsGroup.getItemTypeEnum() == ItemType.ITEM ||
                mItemsGroup.getItemTypeEnum() == ItemType.PLAYLIST || mItemsGroup.getItemTypeEnum() == ItemType.USER_PLAYLIST)) {
            // A user playlist's card hands its header only; its songs are read from the device.
            List<BaseItem> items = mItemsGroup.getItems() != null ? mItemsGroup.getItems() : PlaylistDao.getInstance()
                    .getPlaylistGroup("playlist_id=?", new String[]{mItemsGroup.getId()}).getItems();
            for (BaseItem item : items) {
                ListenOfflineStatus status = OfflineDownloader.getInstance().getDownloadStatus(item.getId());
                if (status == ListenOfflineStatus.DOWNLOADED || status == ListenOfflineStatus.ON_DEVICE) {
                    list.add(item);
                }
            }
        } else {
            String id;
            // The lookup id is the selected item's group id, or its own id when that is empty, for
            // GROUP; the group's own id for USER_PLAYLIST; and otherwise the selected item's group
            // id.
            if (mItemsGroup.getItemTypeEnum() == ItemType.GROUP) {
                if (TextUtils.isEmpty(mItemsGroup.getItems().get(mPosition).getGroupId())) {
                    id = mItemsGroup.getItems().get(mPosition).getId();
                } else {
                    id = mItemsGroup.getItems().get(mPosition).getGroupId();
                }
            } else if (mItemsGroup.getItemTypeEnum() == ItemType.USER_PLAYLIST) {
                id = mItemsGroup.getId();
            } else {
                id = mItemsGroup.getItems().get(mPosition).getGroupId();
            }
            List<BaseItem> items1
                    = StoreDao.getInstance().getLibraryItems(
                            "item_type=? AND store_type=? AND download_status=? AND group_id=?",
                            new String[]{String.valueOf(ItemType.ITEM.id),
                                            String.valueOf(StoreType.MUSIC.id),
                                            String.valueOf(DownloadStatus.DOWNLOADED.getId()),
                                            id},
                            ItemType.GROUP, StoreType.MUSIC);
            // The two query results are merged through a HashSet, which drops duplicates as judged
            // by BaseItem's equals and hashCode. HashSet iteration order is unspecified, so the
            // returned order need not match either query.
            Set<BaseItem> items = new HashSet<>(items1);
            items1.clear();
            List<BaseItem> items2;
            // The second query reads offline playlist entries: those of the group for GROUP, those
            // of the user playlist itself for USER_PLAYLIST, and otherwise the entries whose
            // item_id equals the computed id.
            if (mItemsGroup.getItemTypeEnum() == ItemType.GROUP) {
                items2 = PlaylistDao.getInstance().getPlaylistItemAsBaseItems(
                        "playlist_id=? AND download_status=? AND group_id=?",
                        new String[]{"00000000-0000-0000-0000-000000000000", String.valueOf(DownloadStatus.DOWNLOADED.id), id});
            } else if (mItemsGroup.getItemTypeEnum() == ItemType.USER_PLAYLIST) {
                items2 = PlaylistDao.getInstance().getPlaylistItemAsBaseItems(
                        "playlist_id=? AND download_status=?",
                        new String[]{id, String.valueOf(DownloadStatus.DOWNLOADED.id)});
            } else {
                items2
                        = PlaylistDao.getInstance().getPlaylistItemAsBaseItems(
                                "playlist_id=? AND download_status=? AND item_id=?",
                                new String[]{"00000000-0000-0000-0000-000000000000", String.valueOf(DownloadStatus.DOWNLOADED.id), id});
            }
            items.addAll(items2);
            items2.clear();
            // items2 is emptied and refilled from the set, so it becomes the returned list.
            items2.addAll(items);
            return items2;
        }
        return list;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        unregisterReceiver();
    }

    /**
     * Each row gets its own listener, holding the dialog and the row id that were current when the
     * row was drawn. Every action reads the helper's fields at click time.
     */
    private class OptionItemClickListener implements View.OnClickListener {

        private final AlertDialog lastDialogInstance;
        private final int requestId;

        public OptionItemClickListener(AlertDialog lastDialogInstance, int requestId) {
            this.lastDialogInstance = lastDialogInstance;
            this.requestId = requestId;
        }

        @Override
        public void onClick(View v) {
            // Dismiss dialog first
            if (requestId != NO_ACTION) {
                lastDialogInstance.dismiss();
                lastDialogInstance.hide();
            }
            // An in-progress row opens the downloads screen through startProperFragment, using a
            // bundle that carries the fixed offline playlist id.
            if (requestId == IN_PROGRESS) {
                Bundle bundle = new Bundle();
                bundle.putInt("item_type", 2);
                bundle.putString("param_item_position", "00000000-0000-0000-0000-000000000000");
                bundle.putInt("fragment_id", 14);
                HomeDistributorActivity.startProperFragment((HomeDistributorActivity)mContext, bundle);
            } else if (requestId == SHUFFLE_PLAY) {
                // Set shuffle mode and play item at position
                SamPreferencesManager.getInstance().setIntValueForKey(
                        "shuffle_mode_key", 1);
                if (mCallback != null) {
                    mCallback.onItemSelected(mPosition);
                } else {
                    playItem();
                }
            } else if (requestId == PLAY_NEXT) {
                // Queues the item after the current one. Subscribers use the streaming player.
                // Others use the library player with the LIBRARY layout and no fetching.
                PlayingOptionsBuilder builder = new PlayingOptionsBuilder()
                        .itemsGroup(mItemsGroup)
                        .setSelectedItem(mPosition)
                        .setAddToQueue(true)
                        .setStreamLayoutType(mStreamLayoutType);
                if (Redemption.getInstance().isSubscribed()) {
                    ((HomeDistributorActivity) mContext).handleBottomSheetPlayer(builder);
                } else {
                    builder.setFetchData(false);
                    builder.setStreamLayoutType(StreamLayoutType.LIBRARY);
                    ((HomeDistributorActivity) mContext).handleBottomSheetPlayerForLibrary(builder);
                }
            } else if (requestId == PLAY_ALL) {
                if (mCallback != null) {
                    mCallback.onItemSelected(mPosition);
                } else {
                    playItem();
                }
            } else if (requestId == ADD_TO_PLAYLIST) {
                // The results of the add-to-playlist dialog go to mDialogHelperCallback when it is
                // set, otherwise back to this helper.
                DialogHelper.getInstance(mContext)
                        .setBaseItem(mBaseItem)
                        .setViewMode(0)
                        .isShowToggle(showOfflineToggle)
                        .setDialogType(0)
                        .setPlaylistCallback(mDialogHelperCallback != null ? mDialogHelperCallback : ItemOptionHelper.this).show();
            } else if (requestId == LISTEN_OFFLINE) {
                // Returns early when there is no connection. Otherwise it opens the offline dialog
                // (type 4), whose callback is this helper's onStartDownloadProcess.
                if (!Utilities.isConnected(mContext, true)) {
                    return;
                }
                DialogHelper.getInstance(mContext)
                        .setBaseItem(mBaseItem)
                        .setPlaylistCallback(ItemOptionHelper.this)
                        .setDialogType(4)
                        .setViewMode(0)
                        .setItemsGroup(mItemsGroup)
                        .show();
            } else if (requestId == LISTEN_ALL_OFFLINE) {
                // Unlike the single item, the whole group starts downloading without a
                // confirmation dialog, once it is connected and has write permission. It runs only
                // when the context is HomeDistributorActivity.
                if (!Utilities.isConnected(mContext, true)) {
                    return;
                }
                if (mContext instanceof HomeDistributorActivity) {
                    if (!PermissionsManager
                            .isGranted(
                                    mContext,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        PermissionsManager
                                .requestPermission(
                                        (HomeDistributorActivity) mContext,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        new PermissionsManager.PermissionsCallback() {
                                            @Override
                                            public void OnRequestPermissionResult(
                                                    boolean result) {
                                                if (result) {
                                                    startListenAllOffline();
                                                } else {
                                                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                                                            (HomeDistributorActivity) mContext,
                                                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                                                        DialogHelper.getInstance(mContext)
                                                                .setDialogType(7).show();
                                                    }
                                                }
                                            }
                                        });
                    } else {
                        startListenAllOffline();
                    }
                }
            } else if (requestId == REMOVE_OFFLINE) {
                // Both removal ids use the same permission flow as the download path, and on
                // success open the removal confirmation for one item or for the group.
                if (mContext instanceof HomeDistributorActivity) {
                    if (!PermissionsManager
                            .isGranted(
                                    mContext,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        PermissionsManager
                                .requestPermission(
                                        (HomeDistributorActivity) mContext,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        new PermissionsManager.PermissionsCallback() {
                                            @Override
                                            public void OnRequestPermissionResult(
                                                    boolean result) {
                                                if (result) {
                                                    startRemoveOffline();
                                                } else {
                                                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                                                            (HomeDistributorActivity) mContext,
                                                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                                                        DialogHelper.getInstance(mContext)
                                                                .setDialogType(7).show();
                                                    }
                                                }
                                            }
                                        });
                    } else {
                        startRemoveOffline();
                    }
                }
            } else if (requestId == REMOVE_ALL_OFFLINE) {
                if (mContext instanceof HomeDistributorActivity) {
                    if (!PermissionsManager
                            .isGranted(
                                    mContext,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        PermissionsManager
                                .requestPermission(
                                        (HomeDistributorActivity) mContext,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        new PermissionsManager.PermissionsCallback() {
                                            @Override
                                            public void OnRequestPermissionResult(
                                                    boolean result) {
                                                if (result) {
                                                    startRemoveAllOffline();
                                                } else {
                                                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                                                            (HomeDistributorActivity) mContext,
                                                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                                                        DialogHelper.getInstance(mContext)
                                                                .setDialogType(7).show();
                                                    }
                                                }
                                            }
                                        });
                    } else {
                        startRemoveAllOffline();
                    }
                }
            } else if (requestId == GO_TO_ISSUE) {
                ContentPreviewManager.startProductActivity((AppCompatActivity) mContext, mBaseItem.clone());
            } else if (requestId == GO_TO_MUSIC_SUBSCRIPTION) {
                // A null subscription list makes the click do nothing.
                if (activeSubscription == null) {
                    return;
                }
                String itemName = Redemption.getInstance().getString(R.string.music_subscription);
                if (activeSubscription.isEmpty()) {
                    // An empty list switches to the music store, and after 100 ms finishes this
                    // activity and broadcasts "start_subscription_process".
                    HomeDistributorActivity.redirectToMusicStore();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((BaseActivity) mContext).finish();
                            AppBroadcastManager.getInstance().sendBroadcast(
                                "start_subscription_process");
                        }
                    }, 100);
                } else {
                    // When the first subscription's localized name is empty, it is filled with the
                    // music subscription string before the plans screen opens. The plans screen
                    // replaces root_view and is added to the back stack.
                    if (TextUtils.isEmpty(Utilities.getProperStringFromLocale(activeSubscription.get(0).getItemName()))) {
                        activeSubscription.get(0).setItemName(Utilities.createStringHashMapWithLocale(itemName));
                    }
                    BaseItem baseItem = Utilities.getBaseItemFromStore(StoreType.MUSIC);
                    baseItem.setTitle(itemName);
                    SubscriptionPlansFragment fragment = SubscriptionPlansFragment.newInstance(baseItem, activeSubscription);
                    ((BaseActivity) mContext).getSupportFragmentManager().beginTransaction()
                            .replace(R.id.root_view, fragment, SubscriptionPlansFragment.class.getSimpleName())
                            .addToBackStack((String) null).commit();
                }
            } else if (requestId == GO_TO_RINGTONE) {
                // Switches to the ringtone store and finishes this activity. After 300 ms it
                // broadcasts "show_ringtone_item" with mBaseItem as "extra_item".
                HomeDistributorActivity.redirectToRingtoneStore();
                ((BaseActivity) mContext).finish();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("extra_item", mBaseItem);
                        AppBroadcastManager.getInstance().sendBroadcast("show_ringtone_item", bundle);
                    }
                }, 300);
            } else if (requestId == GO_TO_ALBUM || requestId == GO_TO_SONG) {
                // Opens the group screen with a clone of the item. Inside HomeDistributorActivity
                // it also calls adjustBottomSheetToDefault(false). Inside UserProfileActivity the
                // purchase-history scope is passed. Any other context does nothing.
                if (mContext instanceof HomeDistributorActivity) {
                    ItemsGroup itemsGroup = mItemsGroup;
                    BaseItem baseItem = mBaseItem.clone();
                    TextUtils.isEmpty(baseItem.getGroupId());
                    ContentPreviewManager.startGroupActivity(
                            (AppCompatActivity) mContext, itemsGroup, baseItem);
                    ((HomeDistributorActivity) mContext).adjustBottomSheetToDefault(false);
                } else if (mContext instanceof UserProfileActivity) {
                    ItemsGroup itemsGroup = mItemsGroup;
                    BaseItem baseItem = mBaseItem.clone();
                    ContentPreviewManager.startGroupActivity(
                            (AppCompatActivity) mContext, itemsGroup, baseItem, Scope.PURCHASE_HISTORY);
                }
            } else if (requestId == GO_TO_ARTIST) {
                // The composer screen receives a clone with its cover URL cleared and no group.
                BaseItem clone = mBaseItem.clone();
                clone.setCoverURL(null);
                ContentPreviewManager.startComposerActivity(
                        (AppCompatActivity) mContext, null, clone, false);
                if (mContext instanceof HomeDistributorActivity) {
                    ((HomeDistributorActivity) mContext).adjustBottomSheetToDefault(false);
                }
            } else if (requestId == DEFAULT_RINGTONE) {
                // Each ringtone action first checks for permission to write system settings and
                // stops when the settings screen had to be opened.
                if (!checkWriteSetting(mLibraryItem.getItemId())) {
                    return;
                }
                Utilities.setDefaultRingtone(mContext, mLibraryItem, RingtoneManager.TYPE_RINGTONE);
            } else if (requestId == ASSIGN_TO_CONTACT) {
                if (!checkWriteSetting(mLibraryItem.getItemId())) {
                    return;
                }
                // Assigning to a contact also needs contact write permission. It is requested when
                // missing, and the assignment runs if the user grants it.
                if (PermissionsManager
                        .isGranted(
                                mContext, Manifest.permission.WRITE_CONTACTS)) {
                    Utilities.setContactRingtone((Activity) mContext, mLibraryItem);
                } else {
                    PermissionsManager
                            .requestPermission(
                                    (Activity) mContext,
                                    Manifest.permission.WRITE_CONTACTS,
                                    new PermissionsManager.PermissionsCallback() {
                                        @Override
                                        public void OnRequestPermissionResult(
                                                boolean result) {
                                            if (result) {
                                                Utilities.setContactRingtone((Activity) mContext, mLibraryItem);
                                            } else {
                                                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                                                        (HomeDistributorActivity) mContext,
                                                        Manifest.permission.WRITE_CONTACTS)) {

                                                    DialogHelper.getInstance(mContext)
                                                            .setDialogType(7).show();
                                                }
                                            }
                                        }
                                    });
                }
            } else if (requestId == NOTIFICATION_RINGTONE) {
                if (!checkWriteSetting(mLibraryItem.getItemId())) {
                    return;
                }
                Utilities.setDefaultRingtone(mContext, mLibraryItem, RingtoneManager.TYPE_NOTIFICATION);
            } else if (requestId == ALARM_RINGTONE) {
                if (!checkWriteSetting(mLibraryItem.getItemId())) {
                    return;
                }
                Utilities.setDefaultRingtone(mContext, mLibraryItem, RingtoneManager.TYPE_ALARM);
            } else if (requestId == FOLLOW_COMPOSER) {
                new CustomThread() {
                    boolean itemFollowStatus = false;

                    @Override
                    protected void doInBackground() {
                        // Any earlier follow row and translation row for this id are deleted
                        // first, so following again replaces them instead of adding a second row.
                        // The new row is stored with ADD status and not synced.
                        String composerId = mBaseItem.getId();
                        FollowDao.getInstance().deleteFollowList(
                                "follow_id=? AND follow_type=?",
                                new String[]{composerId, String.valueOf(ItemType.COMPOSER.id)});
                        FollowDao.getInstance().deleteTranslation(
                                "item_type=? AND item_id=?",
                                new String[]{String.valueOf(ItemType.COMPOSER.id), composerId});

                        FollowItem followItem = new FollowItem();
                        followItem.setFollowType(ItemType.COMPOSER);
                        followItem.setFollowId(composerId);
                        followItem.setFollowImage(mBaseItem.getImageURL());
                        followItem.setTranslationMap(mBaseItem.getTitleMap());
                        followItem.setSynced(false);
                        followItem.setUpdateStatus(UpdateStatus.ADD);
                        FollowDao.getInstance().addFollowList(followItem);
                        // Create image for followed list
                        PlaylistImage.getInstance().createImage(mBaseItem.getImageURL(), 4);
                        // The followed state is read back after the write, and the toast text
                        // follows that result.
                        itemFollowStatus = FollowDao.getInstance().isItemFollowed(mBaseItem.getId(), ItemType.COMPOSER);
                    }

                    @Override
                    protected void onPostExecute() {
                        UIUtils.showToast(mContext, (itemFollowStatus) ? R.string.add_to_follow_list : R.string.remove_from_follow_list);
                        // Library screens are asked to refresh after a follow change. Other
                        // layouts only get the toast.
                        if (mStreamLayoutType == StreamLayoutType.LIBRARY) {
                            AppBroadcastManager.getInstance().sendBroadcast("refresh_library");
                        }
                    }
                }.start();
            } else if (requestId == UN_FOLLOW_COMPOSER) {
                new CustomThread() {
                    boolean itemFollowStatus = false;

                    @Override
                    protected void doInBackground() {
                        String composerId = mBaseItem.getId();
                        // Unfollow is a soft delete, as with purchases: the row is marked DELETE
                        // and not synced, and its state is then re-read for the toast.
                        String updateValues = "update_status=" + UpdateStatus.DELETE.id + ",is_synced=0";
                        String clause = "follow_id=" + DatabaseUtils.sqlEscapeString(composerId) + " AND follow_type=" + ItemType.COMPOSER.id;
                        SyncDao.getInstance().updateItem("tbl_follow_list", updateValues, clause);
                        itemFollowStatus = FollowDao.getInstance().isItemFollowed(mBaseItem.getId(), ItemType.COMPOSER);
                    }

                    @Override
                    protected void onPostExecute() {
                        UIUtils.showToast(mContext, (itemFollowStatus) ? R.string.add_to_follow_list : R.string.remove_from_follow_list);
                        if (mStreamLayoutType == StreamLayoutType.LIBRARY) {
                            AppBroadcastManager.getInstance().sendBroadcast("refresh_library");
                        }
                    }
                }.start();
            } else if (requestId == FOLLOW_PLAYLIST) {
                new CustomThread() {
                    boolean itemFollowStatus = false;

                    @Override
                    protected void doInBackground() {
                        String followId = mBaseItem.getId();
                        FollowDao.getInstance().deleteFollowList(
                                "follow_id=? AND follow_type=?",
                                new String[]{followId, String.valueOf(ItemType.PLAYLIST.id)});
                        FollowDao.getInstance().deleteTranslation(
                                "item_type=? AND item_id=?",
                                new String[]{String.valueOf(ItemType.PLAYLIST.id), followId});

                        FollowItem followItem = new FollowItem();
                        followItem.setFollowId(followId);
                        followItem.setFollowType(ItemType.PLAYLIST);
                        followItem.setFollowImage(mBaseItem.getImageURL());
                        followItem.setTranslationMap(mBaseItem.getTitleMap());
                        // The base item is cast to MusicItem for its last update time, so a
                        // playlist follow assumes a MusicItem.
                        followItem.setLastUpdateTime(((MusicItem) mBaseItem).getLastUpdateTime());
                        followItem.setDuration(mBaseItem.getDuration());
                        followItem.setItemCount(mBaseItem.getItemsCount());
                        followItem.setNewUpdate(false);
                        followItem.setSynced(false);
                        followItem.setUpdateStatus(UpdateStatus.ADD);
                        FollowDao.getInstance().addFollowList(followItem);
                        PlaylistImage.getInstance().createImage(mBaseItem.getImageURL(), 4);
                        itemFollowStatus = FollowDao.getInstance().isItemFollowed(mBaseItem.getId(), ItemType.PLAYLIST);
                    }

                    @Override
                    protected void onPostExecute() {
                        UIUtils.showToast(mContext, (itemFollowStatus) ? R.string.add_to_follow_list : R.string.remove_from_follow_list);
                        if (mStreamLayoutType == StreamLayoutType.LIBRARY) {
                            AppBroadcastManager.getInstance().sendBroadcast("refresh_library");
                        }
                    }
                }.start();
            } else if (requestId == UN_FOLLOW_PLAYLIST) {
                new CustomThread() {
                    @Override
                    protected void doInBackground() {
                        String updateValues = "update_status=" + UpdateStatus.DELETE.id + ",is_synced=0";
                        String clause = "follow_id=" + DatabaseUtils.sqlEscapeString(mBaseItem.getId()) + " AND follow_type=" + ItemType.PLAYLIST.id;
                        SyncDao.getInstance().updateItem("tbl_follow_list", updateValues, clause);
                    }

                    @Override
                    protected void onPostExecute() {
                        // Here the followed state is re-read in onPostExecute, after the update
                        // has run.
                        boolean itemFollowStatus = FollowDao.getInstance().isItemFollowed(mBaseItem.getId(), ItemType.PLAYLIST);
                        UIUtils.showToast(mContext, (itemFollowStatus) ? R.string.add_to_follow_list : R.string.remove_from_follow_list);
                        if (mStreamLayoutType == StreamLayoutType.LIBRARY) {
                            AppBroadcastManager.getInstance().sendBroadcast("refresh_library");
                        }
                    }
                }.start();
            } else if (requestId == DELETE) {
                // The confirmation title uses the same italic span as removePurchasedItem. OK
                // deletes the item through StoreDao as an ITEM, and Cancel does nothing.
                String description = String.format(mContext.getString(R.string.delete_message), mBaseItem.getTitle());
                int start = mContext.getString(R.string.delete_message).indexOf("%s");
                SpannableStringBuilder spannableString = new SpannableStringBuilder(description);
                spannableString.setSpan(new StyleSpan(Typeface.ITALIC), start, description.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                AlertDialog dialog = Utilities.getDialogThemedBuilder(mContext).setTitle(R.string.delete_title).setMessage(spannableString)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                StoreDao.getInstance().deleteItem(mContext, mBaseItem, ItemType.ITEM);
                            }
                        }).setNegativeButton(R.string.cancel, null).create();
                Utilities.DialogUtils.showDialogWithStyle(dialog, DialogInterface.BUTTON_NEGATIVE,
                        Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A38, StoreType.MAIN));
                Utilities.DialogUtils.showDialogWithStyle(dialog, DialogInterface.BUTTON_POSITIVE,
                        Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0));
            } else if (requestId == DELETE_ALL) {
                String description = String.format(mContext.getString(R.string.delete_message), mBaseItem.getTitle());
                int start = mContext.getString(R.string.delete_message).indexOf("%s");
                SpannableStringBuilder spannableString = new SpannableStringBuilder(description);
                spannableString.setSpan(new StyleSpan(Typeface.ITALIC), start, description.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                AlertDialog dialog = Utilities.getDialogThemedBuilder(mContext).setTitle(R.string.delete_title).setMessage(spannableString)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The group variant passes the same base item to StoreDao as a
                                // GROUP.
                                StoreDao.getInstance().deleteItem(mContext, mBaseItem, ItemType.GROUP);
                            }
                        }).setNegativeButton(R.string.cancel, null).create();
                Utilities.DialogUtils.showDialogWithStyle(dialog, DialogInterface.BUTTON_NEGATIVE,
                        Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A38, StoreType.MAIN));
                Utilities.DialogUtils.showDialogWithStyle(dialog, DialogInterface.BUTTON_POSITIVE,
                        Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0));
            } else if (requestId == DELETE_PLAYLIST) {
                String description = String.format(mContext.getString(R.string.delete_message), mBaseItem.getTitle());
                int start = mContext.getString(R.string.delete_message).indexOf("%s");
                SpannableStringBuilder spannableString = new SpannableStringBuilder(description);
                spannableString.setSpan(new StyleSpan(Typeface.ITALIC), start, description.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                AlertDialog dialog = Utilities.getDialogThemedBuilder(mContext).setTitle(R.string.delete_title).setMessage(spannableString)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletes the playlist whose id is the base item's id.
                                PlaylistDao.getInstance().deletePlaylist(mBaseItem.getId());
                            }
                        }).setNegativeButton(R.string.cancel, null).create();
                Utilities.DialogUtils.showDialogWithStyle(dialog, DialogInterface.BUTTON_NEGATIVE,
                        Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A38, StoreType.MAIN));
                Utilities.DialogUtils.showDialogWithStyle(dialog, DialogInterface.BUTTON_POSITIVE,
                        Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0));
            } else if (requestId == CLEAR) {
                // CLEAR removes the history of this one item, and CLEAR_ALL removes all history of
                // the group's media type.
                HistoryDao.getInstance().deleteHistory((Context) mContext, mBaseItem.getId(), null);
            } else if (requestId == CLEAR_ALL) {
                HistoryDao.getInstance().deleteHistory((Context) mContext, null, mItemsGroup.getMediaType());
            } else if (requestId == RENAME_PLAYLIST) {
                DialogHelper.getInstance(mContext)
                        .setPlaylistId(mBaseItem.getId())
                        .setName(mBaseItem.getTitle())
                        .setDialogType(6)
                        .show();
            } else if (requestId == DELETE_PLAYLIST_ITEM) {
                String description = String.format(mContext.getString(R.string.delete_message), mBaseItem.getTitle());
                int start = mContext.getString(R.string.delete_message).indexOf("%s");
                SpannableStringBuilder spannableString = new SpannableStringBuilder(description);
                spannableString.setSpan(new StyleSpan(Typeface.ITALIC), start, description.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                AlertDialog dialog = Utilities.getDialogThemedBuilder(mContext).setTitle(R.string.delete_title).setMessage(spannableString)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Removes this item's entry from the playlist identified by the
                                // group's id.
                                PlaylistDao.getInstance().deletePlaylistItem(mItemsGroup.getId(), mBaseItem.getId());
                            }
                        }).setNegativeButton(R.string.cancel, null).create();
                Utilities.DialogUtils.showDialogWithStyle(dialog, DialogInterface.BUTTON_NEGATIVE,
                        Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A38, StoreType.MAIN));
                Utilities.DialogUtils.showDialogWithStyle(dialog, DialogInterface.BUTTON_POSITIVE,
                        Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0));
            } else if (requestId == SHARE) {
                // Shares a deep link built from the item's group id and its own id.
                Utilities.shareText(
                    (Activity) mContext,
                    Utilities.generateSongDeepLink(
                        mBaseItem.getGroupId(), mBaseItem.getId()));
            } else if (requestId == REMOVE_PURCHASE_ITEM) {
                removePurchasedItem(mBaseItem.getId(), mBaseItem.getTitle(), ItemType.ITEM);
            } else if (requestId == REMOVE_PURCHASE_ALBUM) {
                // The album variant passes the item's own id as the group_id to match, so it
                // assumes the base item stands for the album.
                removePurchasedItem(mBaseItem.getId(), mBaseItem.getTitle(), ItemType.GROUP);
            } else if (requestId == REMOVE_PURCHASE_ARTIST) {
                removePurchasedItem(mBaseItem.getId(), mBaseItem.getTitle(), ItemType.COMPOSER);
            } else if (requestId == DOWNLOAD) {
                // The download, Own It and Download All actions all go to the purchase manager's
                // setButtonAction with the item, or for the album with the group.
                Redemption.getInstance().getIAPManager().setButtonAction(
                    mBaseItem, ItemType.ITEM, null, (AppCompatActivity) mContext, true, null);
            } else if (requestId == DOWNLOAD_ALBUM) {
                new CustomThread() {
                    @Override
                    protected void doInBackground() {
                        // Loads the group's purchased audio items that are not yet downloaded and
                        // have ADD status, and starts the purchase action for each, with the base
                        // item's id used as the group_id.
                        List<BaseItem> items
                            = PurchasedDao.getInstance().getPurchasedItems(
                            "group_id=? AND download_status<>? AND update_status=?",
                            new String[]{
                                mBaseItem.getId(),
                                String.valueOf(DownloadStatus.DOWNLOADED.id),
                                String.valueOf(UpdateStatus.ADD.id)},
                            MediaType.AUDIO, 0, 0);
                        for (BaseItem item : items) {
                            Redemption.getInstance().getIAPManager().setButtonAction(
                                item, ItemType.ITEM, null,
                                (AppCompatActivity) mContext, true, null);
                        }
                    }
                }.start();
            } else if (requestId == DOWNLOAD_ALL) {
                // Every item of the group that is not already on the device gets the purchase
                // action.
                for (BaseItem item : mItemsGroup.getItems()) {
                    if (OfflineDownloader.getInstance().getDownloadStatus(item.getId()) != ListenOfflineStatus.ON_DEVICE) {
                        Redemption.getInstance().getIAPManager().setButtonAction(
                            item, ItemType.ITEM, null, (AppCompatActivity) mContext, true, null);
                    }
                }
            } else if (requestId == OWN_IT_ITEM) {
                Redemption.getInstance().getIAPManager().setButtonAction(
                    mBaseItem, ItemType.ITEM, null, (AppCompatActivity) mContext, true, null);
            } else if (requestId == OWN_IT_ALBUM) {
                // This changes mBaseItem's own id to its group id before the group purchase, so
                // later actions on this helper see the group id.
                if (!TextUtils.isEmpty(mBaseItem.getGroupId())) {
                    mBaseItem.setId(mBaseItem.getGroupId());
                }
                Redemption.getInstance().getIAPManager().setButtonAction(
                    mBaseItem, ItemType.GROUP, null, (AppCompatActivity) mContext, true, null);
            } else if (requestId == REMOVE_FROM_QUEUE) {
                // The queue actions are only forwarded to mCallback with the id and position, and
                // do nothing when no callback is set.
                if (mCallback != null) {
                    mCallback.onItemSelected(requestId, mPosition);
                }
            } else if (requestId == START_SORT) {
                if (mCallback != null) {
                    mCallback.onItemSelected(requestId, mPosition);
                }
            } else if (requestId == ADD_ITEM_TO_LIBRARY) {
                new CustomThread() {
                    @Override
                    protected void doInBackground() {
                        // Any existing favourite row for the item, even one marked deleted, is
                        // switched back to ADD and set unsynced. Only when none exists is a new
                        // row inserted, so repeated adds do not create duplicate rows.
                        FavoriteItem favoriteItem
                                = FavoriteDao.getInstance().getFavoriteItem(
                                "item_id=? AND item_type=?",
                                new String[]{mBaseItem.getId(), String.valueOf(ItemType.ITEM.id)});
                        if (favoriteItem != null) {
                            SyncDao.getInstance().updateItem("tbl_favorite_item", "is_synced=0,update_status=" + UpdateStatus.ADD.id,
                                    "_id=" + favoriteItem.getId());
                        } else {
                            favoriteItem = new FavoriteItem(mBaseItem, ItemType.ITEM);
                            SyncDao.getInstance().addItem("tbl_favorite_item", favoriteItem.getContentValues());
                        }
                    }

                    @Override
                    protected void onPostExecute() {
                        UIUtils.showToast(mContext, R.string.add_to_library_list);
                    }
                }.start();
            } else if (requestId == REMOVE_ITEM_FROM_LIBRARY) {
                // Removal goes through the confirmation dialog in removeFavoriteItem, while adding
                // writes at once.
                removeFavoriteItem(mBaseItem.getId(), mBaseItem.getTitle(), ItemType.ITEM);
            } else if (requestId == ADD_GROUP_TO_LIBRARY) {
                new CustomThread() {
                    @Override
                    protected void doInBackground() {
                        // The group id falls back to the item id, as in prepareItemOption, so the
                        // add uses the same id the row was computed with.
                        String groupId = "";
                        if (TextUtils.isEmpty(mBaseItem.getGroupId())) {
                            groupId = mBaseItem.getId();
                        } else {
                            groupId = mBaseItem.getGroupId();
                        }
                        FavoriteItem favoriteItem
                                = FavoriteDao.getInstance().getFavoriteItem(
                                "group_id=? AND item_type=?",
                                new String[]{groupId, String.valueOf(ItemType.GROUP.id)});
                        if (favoriteItem != null) {
                            SyncDao.getInstance().updateItem("tbl_favorite_item", "is_synced=0,update_status=" + UpdateStatus.ADD.id,
                                    "_id=" + favoriteItem.getId());
                        } else {
                            favoriteItem = new FavoriteItem(mBaseItem, ItemType.GROUP);
                            SyncDao.getInstance().addItem("tbl_favorite_item", favoriteItem.getContentValues());
                        }
                    }

                    @Override
                    protected void onPostExecute() {
                        UIUtils.showToast(mContext, R.string.add_to_library_list);
                    }
                }.start();
            } else if (requestId == REMOVE_GROUP_FROM_LIBRARY) {
                String groupId = "";
                if (TextUtils.isEmpty(mBaseItem.getGroupId())) {
                    groupId = mBaseItem.getId();
                } else {
                    groupId = mBaseItem.getGroupId();
                }
                // The group is removed under the same group id that was used to add it.
                removeFavoriteItem(groupId, mBaseItem.getTitle(), ItemType.GROUP);
            }
        }
    }

    /**
     * The only refresh trigger is a canceled or completed offline download. It recomputes and
     * redraws the rows of the open dialog through show(true). "refresh_offline_download" is
     * delivered here too but changes nothing.
     */
    private class RefreshBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("cancel_offline_download".equals(intent.getAction())
                    || "complete_offline_download"
                    .equals(intent.getAction())) {
                // Refresh downloaded status
                show(true);
            }
        }
    }
}
