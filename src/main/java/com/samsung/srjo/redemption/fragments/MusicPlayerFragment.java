/*
 * Runs the music player screen that sits in a bottom sheet. It turns an ItemsGroup from the
 * arguments or from startGroupPlaying into a filtered play queue (mPlaylistGroup), finds a
 * playable source for the current item (local offline file, cached link, sample link or freshly
 * fetched link) and hands it to MediaPlayerUtils. It also keeps toolbar titles and the own-it and
 * offline menu items in step with download state. Startup goes onCreate and handleOnCreate (read
 * arguments), then onActivityCreated (hook player listeners, start GroupInfoFetcher), whose
 * background step calls preparePlaylist and whose post step calls handleOnPostExecute and
 * playItem. mPlaylistGroup, mBaseItem, lastItemPlayedIndex, shuffledItemsIndexes and streamingURL
 * are read and written on the UI thread and inside background AsyncTask and CustomThread bodies.
 * Skipping goes through getNextItemIndex and getPrevItemIndex under the shuffle and repeat modes,
 * and two receivers react to app broadcasts and to reconnection.
 */
package com.samsung.srjo.redemption.fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.analytics.enums.Scope;
import com.samsung.srjo.redemption.dao.HistoryDao;
import com.samsung.srjo.redemption.dao.PlaylistDao;
import com.samsung.srjo.redemption.dao.StoreDao;
import com.samsung.srjo.redemption.dao.SyncDao;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.enums.ImageQuality;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.LibraryType;
import com.samsung.srjo.redemption.enums.LibraryViewType;
import com.samsung.srjo.redemption.enums.ListenOfflineStatus;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.enums.MusicItemType;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.enums.StreamLayoutType;
import com.samsung.srjo.redemption.iap.SamIapManager;
import com.samsung.srjo.redemption.iap.TransactionsManager;
import com.samsung.srjo.redemption.iap.interfaces.OnErrorListener;
import com.samsung.srjo.redemption.interfaces.PlayListInteractionCallBack;
import com.samsung.srjo.redemption.interfaces.PlaylistDialogCallBack;
import com.samsung.srjo.redemption.interfaces.PlaylistImageViewCallBack;
import com.samsung.srjo.redemption.model.APIResponseStatus;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.GroupsCategory;
import com.samsung.srjo.redemption.model.HistoryItem;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.JSONResponseWrapper;
import com.samsung.srjo.redemption.model.LibraryItem;
import com.samsung.srjo.redemption.model.MusicItem;
import com.samsung.srjo.redemption.model.OfflinePlaylistCounter;
import com.samsung.srjo.redemption.model.Playlist;
import com.samsung.srjo.redemption.model.PlaylistItem;
import com.samsung.srjo.redemption.model.UseType;
import com.samsung.srjo.redemption.services.MusicPlaybackService;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.themes.Utils;
import com.samsung.srjo.redemption.utilities.ActionHelper;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.CustomThread;
import com.samsung.srjo.redemption.utilities.DialogHelper;
import com.samsung.srjo.redemption.utilities.ItemOptionHelper;
import com.samsung.srjo.redemption.utilities.JsonMapper;
import com.samsung.srjo.redemption.utilities.PermissionsManager;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.SamDownloadManager;
import com.samsung.srjo.redemption.utilities.SamLogger;
import com.samsung.srjo.redemption.utilities.SamNotificationManager;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.AnimationUtils;
import com.samsung.srjo.redemption.utilities.ui.BlurTransformation;
import com.samsung.srjo.redemption.utilities.ui.CircularTransformation;
import com.samsung.srjo.redemption.utilities.ui.DrawableManager;
import com.samsung.srjo.redemption.utilities.ui.TintDrawable;
import com.samsung.srjo.redemption.utilities.ui.TopRoundedCornerTransform;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.redemption.view.PlaylistImage;
import com.samsung.srjo.redemption.wrappers.CollapsedPlayerControlsViewHolder;
import com.samsung.srjo.redemption.wrappers.MenuItemViewHolder;
import com.samsung.srjo.redemption.wrappers.PlayerControlsViewHolder;
import com.samsung.srjo.redemption.wrappers.PlayerImageViewHolder;
import com.samsung.srjo.redemption.wrappers.PlayerRelativeViewHolder;
import com.samsung.srjo.redemption.wrappers.PlayerTitleViewHolder;
import com.samsung.srjo.redemption.wrappers.PlaylistControllerViewHolder;
import com.samsung.srjo.redemption.wrappers.ToolbarViewHolder;
import com.samsung.srjo.view.civ.MediaPlayerUtils;
import com.samsung.srjo.view.civ.OfflineDownloader;
import com.samsung.srjo.view.civ.RoundedProgressView;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import javax.net.ssl.HttpsURLConnection;

/**
 * Player screen for music items and playlists: playback state, playlist refresh, image loading
 * callbacks and error handling. Most behaviour branches on mPlaylistFragment.getViewMode(), and
 * what the toolbar and menu show is driven by it: 0 is the single-item player with its title
 * area, 1 the playlist list, 2 a playlist from the list (it works from the current playlist),
 * 3 the current group (mPlaylistGroup).
 */
public class MusicPlayerFragment extends MusicPlayerFragmentBase implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, View.OnClickListener,
        com.google.android.a.a.AppMediaPlayer.PlayerStateListener
        , PlayListInteractionCallBack, PlaylistDialogCallBack, PlaylistImageViewCallBack {
    public static final String TAG = "MusicPlayerFragment";

    /**
     * Builds the bundle that handleOnCreate reads back. Clones of the group and of the item at
     * workingState are stored; an empty or null item list, or a negative workingState, leaves
     * param_item unset. If the playback service is already playing, its current path is stored and
     * param_boolean is forced to true, so handleOnCreate treats the start as a restore and reuses
     * that path instead of fetching a link. The player's time offset goes to preferences under
     * extra_current_progress, which handleOnPostGetUrl reads as the resume point.
     */
    private static Bundle prepareArgument(ItemsGroup itemsGroup, int workingState
            , StreamLayoutType streamLayoutType, boolean streamFile
            , boolean fetchData, boolean skipPlayingItem, boolean isPreroll) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("param_group", itemsGroup.clone());
        if (itemsGroup.getItems() != null && !itemsGroup.getItems().isEmpty() && workingState >= 0) {
            bundle.putParcelable("param_item", itemsGroup.getItems().get(workingState).clone());
        }
        bundle.putInt("param_id", streamLayoutType.getId());

        bundle.putBoolean("extra_navigation_data", fetchData);
        bundle.putBoolean("param_boolean", streamFile);
        bundle.putBoolean("skip_playing_item", skipPlayingItem);
        bundle.putBoolean("extra_is_sample", isPreroll);

        if (MusicPlaybackService.sMusicService != null &&
                MusicPlaybackService.sMusicService.getMediaPlayer() != null &&
                MusicPlaybackService.sMusicService.isPlaying()) {
            bundle.putString("extra_item_path"
                    , MusicPlaybackService.sMusicService.getCurrentItemPath());
            bundle.putBoolean("param_boolean", true);
            SamPreferencesManager.getInstance().setLongForKey(
                    "extra_current_progress"
                    , MusicPlaybackService.sMusicService.getMediaPlayer().getTimeOffset());
        }
        return bundle;
    }

    /**
     * Clears the global Utils.isChanging flag, because startDataFetcher refuses to load while it
     * is set. The arguments are built before the service kills its current player fragment, so
     * prepareArgument still sees the service's playing state and path.
     */
    public static MusicPlayerFragment newInstance(ItemsGroup itemsGroup, int workingState
            , StreamLayoutType layoutType, boolean streamFile
            , boolean fetchData, boolean skipPlayingItem, boolean isPreroll) {
        Utils.isChanging = false;
        MusicPlayerFragment fragment = new MusicPlayerFragment();
        fragment.setArguments(prepareArgument(itemsGroup, workingState
                , layoutType, streamFile, fetchData, skipPlayingItem, isPreroll));
        // Kill the current running music fragment.
        if (MusicPlaybackService.sMusicService != null) {
            MusicPlaybackService.sMusicService.killMusicPlayerFragment();
        }
        return fragment;
    }

    /**
     * Ids of the items preparePlaylist accepted into the queue, in the order added. The
     * offline-download broadcasts check it to decide whether an incoming id belongs to the current
     * queue. It is cleared only when a new queue replaces the old one.
     */
    private final List<String> mItemIndexes = new ArrayList<>();
    /**
     * Permutation of positions in mPlaylistGroup's item list. With shuffle on, getNextItemIndex
     * and getPrevItemIndex step through these slots and map each slot back to an item position.
     * lastItemPlayedIndex holds the item position, and getLastItemPlayedIndex converts it back to
     * a slot.
     */
    private final List<Integer> shuffledItemsIndexes = new ArrayList<Integer>();
    /**
     * Set by startGroupPlaying when shuffle is on, so the next prepareSelectItem starts on the
     * tapped item instead of a random one. prepareSelectItem clears it in its GROUP branch.
     */
    boolean skipShuffle = false;
    /**
     * Played marks keyed by slot in shuffledItemsIndexes. handleOnPostGetUrl sets entries only
     * while shuffle is on, and isAllItemsPlayed reads them. It stays null until preparePlaylist
     * rebuilds a queue, and isAllItemsPlayed reports null as nothing played.
     */
    private SparseBooleanArray shuffledItemsPlayedIndexes = null;
    /**
     * When true, startDataFetcher lets GroupInfoFetcher request the group from the network instead
     * of reusing the group it was given.
     */
    private boolean fetchData = false;
    /**
     * Sample mode: preparePlaylist accepts audio items even without streaming rights, playItem
     * swaps in the sample link, and syncOwnIt still offers own-it to non-subscribers.
     */
    private boolean sampleOnly = false;
    /**
     * Whether playback was running before the fragment was rebuilt. With fromRestore set,
     * handleOnPostGetUrl starts the stream again only if this is true.
     */
    private boolean wasPlaying = false;
    /**
     * Set when the app language differs from the one saved in the arguments. It disables
     * cache-only loading and makes prepareSelectItem keep the current item.
     * GroupInfoFetcher.onPostExecute clears it.
     */
    private boolean localeChanged = false;
    /**
     * While true, handleOnPostGetUrl prepares the progress view without starting playback. It is
     * read once from the arguments and reset in handleOnPostGetUrl.
     */
    private boolean skipPlayingItem = false;
    private Drawable mBackArrowMaterial;
    /**
     * True while one item is being queued behind the current one instead of replacing the queue.
     * preparePlaylist then inserts mQueueBaseItem, and GroupInfoFetcher.onPostExecute resets the
     * flag.
     */
    private boolean addToQueue = false;
    /**
     * Blocks overlapping loads. The GroupInfoFetcher constructor and preparePlaylist set it;
     * GroupInfoFetcher.onPostExecute, onPlayListItemPlayed and checkIfDeletedItemIsPlaying clear
     * it. While set, startGroupPlaying, startDataFetcher and onClick return at once.
     */
    private boolean preparePlaylistInProgress = false;
    /**
     * Where playback was started from. GROUP triggers a refetch when a group's loaded items don't
     * match its declared count, and makes isLockedItemGroup treat ITEM-type groups as locked.
     */
    private StreamLayoutType streamLayoutType = StreamLayoutType.HOME;
    /**
     * Position of the current item in mPlaylistGroup's item list. It is not a shuffle slot.
     */
    private int lastItemPlayedIndex = 0;
    /**
     * Start position used when mBaseItem is not in the queue. preparePlaylist sets it to the first
     * accepted item's position, which is 0 because that counter only advances on accepted items.
     */
    private int firstStreamableIndex = -1;

    /**
     * Backgrounds for the shuffle and repeat buttons. initShuffleAndRepeat applies mutate()
     * results, so tinting one button's background does not change the other's.
     */
    private Drawable mShuffleOvalDrawable;
    private Drawable mRepeatOvalDrawable;
    /**
     * Edge in pixels of the square centre artwork. The apply*Layout methods and
     * onConfigurationChanged set it, and the image requests use it as crop size.
     */
    private int mCircularImageSize = 0;
    /**
     * Edge in pixels of the round thumbnail, taken from a dimension resource. The blurred backdrop
     * is requested at this size too.
     */
    private int mThumbImageSize = 0;
    private Toolbar mToolbar;
    private ToolbarViewHolder toolbarHolder;
    // view holders
    private PlayerControlsViewHolder playerControlsHolder;
    private CollapsedPlayerControlsViewHolder collapsedPlayerHolder;
    private PlaylistControllerViewHolder playlistControllerHolder;
    private MenuItemViewHolder menuItemHolder;
    private PlayerImageViewHolder playerImageViewHolder;
    private PlayerTitleViewHolder playerTitleViewHolder;
    private View mContentView;
    /**
     * True from the first slide step toward collapsed until the sheet comes to rest fully open or
     * fully closed.
     */
    private boolean isSlidingDown;
    /**
     * Item waiting to be inserted after the current one while addToQueue is set.
     * GroupInfoFetcher.onPostExecute clears it.
     */
    private BaseItem mQueueBaseItem;
    /**
     * The play queue built by preparePlaylist. It holds only audio items that passed the streaming
     * check, plus its own id, lock, price and use-type data. getItemsGroup returns this queue, not
     * mItemsGroup.
     */
    private ItemsGroup mPlaylistGroup;
    /**
     * The group as received from the arguments or from startGroupPlaying, before filtering.
     * GroupInfoFetcher reads its type and id to choose a data source.
     */
    private ItemsGroup mItemsGroup;
    /**
     * Playable source for mBaseItem: a remote link, a local file path or a sample link. Null or
     * empty tells playItem that it must resolve one first.
     */
    private String streamingURL;
    private BaseItem mBaseItem;
    /**
     * Time in milliseconds when streamingURL was obtained. playItem compares its age with the
     * track length to decide whether to fetch the link again.
     */
    private long streamURLTime = 0;
    /**
     * Image URL last sent to the artwork loaders. initImageViewsBitmap skips loading while the
     * current item's URL matches it.
     */
    private String lastImageURL;
    private boolean smallDevice;
    /**
     * Id sent with the playlist request in GroupInfoFetcher. Empty means the next fetch derives it
     * again, and startGroupPlaying empties it.
     */
    private String lastPlayListId;
    /**
     * Item whose link fetch was last started. A second playItem on the same item while that fetch
     * is still running cancels the fetch.
     */
    private BaseItem lastBaseItem;
    /**
     * Previous bottom-sheet slide offset. onSlide compares it with the new offset to detect
     * downward motion.
     */
    private float lastSlideValue;
    /**
     * Language code saved with the arguments. handleOnCreate and onDestroy compare it with the
     * current language to detect a language change.
     */
    private String recentLocaleLanguage;
    /**
     * True when the arguments carried a saved playing path. playItem then reuses streamingURL
     * without the age check, and handleOnPostGetUrl clears the flag at its end.
     */
    private boolean fromRestore;
    /**
     * While true, requests to show menu items and the own-it button are ignored and toolbar sync
     * is skipped. Back press clears it.
     * While set, the background library check in syncDownloadOffline still updates the group's use
     * type but skips refreshing the offline download menu items.
     */
    private boolean sortModeStarted;
    private PlayerRelativeViewHolder relativeViewHolder;
    /**
     * Owns the cache manager that fetches, caches and cancels stream links, and it is told which
     * item comes next.
     */
    private CachedMediaItems mCachedMediaItems;
    /**
     * The running loader. startDataFetcher and destroyImpl kill it before replacing it or dropping
     * the fragment.
     */
    private GroupInfoFetcher groupInfoFetcher;

    public MenuItemViewHolder getMenuItemHolder() {
        return menuItemHolder;
    }

    public ToolbarViewHolder getToolBarHolder() {
        return toolbarHolder;
    }

    /**
     * Returns the filtered play queue, not the unfiltered mItemsGroup.
     */
    public ItemsGroup getItemsGroup() {
        return mPlaylistGroup;
    }

    /**
     * Refreshes the own-it control when a cancelled download's id matches what the screen shows.
     * In mode 0 the id is compared with the current item or its group; in modes 2 and 3 with the
     * group id of the first item. Mode 1, or a detached playlist fragment, does nothing.
     */
    private void cancelItemDownload(String id) {
        if (mPlaylistFragment == null) {
            return;
        }

        if (mPlaylistFragment.getViewMode() == 0) {
            if (mBaseItem.getId().equals(id)
                    || mBaseItem.getGroupId().equals(id)) {
                // Item or group of item has canceled download, change menu
                syncOwnIt();
            }
        } else if (mPlaylistFragment.getViewMode() == 2) {
            // An empty current playlist has no first item to compare against.
            if (mPlaylistFragment.getCurrentPlaylist() == null
                    || mPlaylistFragment.getCurrentPlaylist().getItems().isEmpty()) {
                return;
            }
            if (mPlaylistFragment.getCurrentPlaylist().getItems().get(0).getGroupId().equals(id)) {
                // Item or group of item has canceled download, change menu
                syncOwnIt();
            }
        } else if (mPlaylistFragment.getViewMode() == 3) {
            if (isPlaylistGroupValid(mPlaylistGroup)
                    && mPlaylistGroup.getItems().get(0).getGroupId().equals(id)) {
                // Item or group of item has canceled download, change menu
                syncOwnIt();
            }
        }

    }

    /**
     * Writes the live state back into the arguments bundle, which handleOnCreate reads when the
     * fragment is rebuilt. A queue is written only when it has at most 100 items. With a larger
     * queue the bundle keeps whichever group was stored there before.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (getArguments() == null) {
            return;
        }
        if (mPlaylistGroup != null && mPlaylistGroup.getItems() != null
                && mPlaylistGroup.getItems().size() <= 100) {
            getArguments().putParcelable("param_group", mPlaylistGroup);
        }
        getArguments().putParcelable("param_item", mBaseItem);
        getArguments().putInt("param_id", streamLayoutType.getId());
        getArguments().putString("locale", recentLocaleLanguage);
        getArguments().putString("playlist_id", lastPlayListId);
        getArguments().putBoolean("extra_navigation_data", fetchData);
        // With a player present, the path, its fetch time and the play state are stored, and
        // param_boolean is set. The rebuilt fragment then reuses the link instead of fetching one.
        // The position goes to preferences, where handleOnPostGetUrl reads its resume point.
        if (MusicPlaybackService.sMusicService != null &&
                MusicPlaybackService.sMusicService.getMediaPlayer() != null) {
            getArguments().putString("extra_item_path", streamingURL);
            getArguments().putLong("extra_expiry_time", streamURLTime);
            SamPreferencesManager.getInstance().setLongForKey(
                    "extra_current_progress"
                    , MusicPlaybackService.sMusicService.getMediaPlayer().getTimeOffset());
            getArguments().putBoolean("param_boolean", true);
            getArguments().putBoolean("extra_param_is_playing",
                    MusicPlaybackService.sMusicService.getMediaPlayer().isPlaying());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A device counts as small when the screen edge across the current orientation (height in
        // landscape, width in portrait) is under 500 as reported by UIUtils. The phone layouts
        // then shrink the artwork and add margins.
        smallDevice = UIUtils.isLandscape()
                ? UIUtils.getScreenHeight(activity) < 500
                : UIUtils.getScreenWidth(activity) < 500;
        mThumbImageSize = getResources().getDimensionPixelSize(R.dimen.circular_image_size);
        // The back arrow is mirrored in right-to-left layouts so that it still points back.
        mBackArrowMaterial = new TintDrawable.Builder(R.drawable.ic_back_material, activity)
                .mirrored(UIUtils.isLayoutDirectionRTL())
                .color(Color.WHITE)
                .build();
        // Both oval backgrounds come from the same builder settings. initShuffleAndRepeat mutates
        // them before use.
        mShuffleOvalDrawable = new DrawableManager.Builder(1).build();
        mRepeatOvalDrawable = new DrawableManager.Builder(1).build();
        // handleOnCreate(false) unregisters both receivers before registering the app receiver.
        // The connectivity receiver is registered only after that call, so the unregister step
        // cannot remove it straight away.
        handleOnCreate(false);
        activity.registerReceiver(mConnectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_music_player, container, false);

        mToolbar = ((Toolbar) mContentView.findViewById(R.id.toolbar));
        // The toolbar starts hidden and fully transparent. syncPlaylistView, setToolbarTitles and
        // the sheet slide callback show it only in the list modes.
        mToolbar.setAlpha(0f);
        mToolbar.setVisibility(View.GONE);

        mToolbar.inflateMenu(R.menu.music_player_menu);

        toolbarHolder = new ToolbarViewHolder(mToolbar);
        playerControlsHolder = new PlayerControlsViewHolder(mContentView, this);
        collapsedPlayerHolder =
                new CollapsedPlayerControlsViewHolder(
                        mContentView
                        , playerControlsHolder, this);

        playlistControllerHolder = new PlaylistControllerViewHolder(mContentView, this);

        menuItemHolder = new MenuItemViewHolder(mToolbar.getMenu());
        playerImageViewHolder = new PlayerImageViewHolder(mContentView);
        playerTitleViewHolder = new PlayerTitleViewHolder(mContentView);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                allowBackPressed();
            }
        });
        // The own-it view in the menu and the one in the title area get the same download click
        // handling.
        initMenuItem(menuItemHolder.ownIt.getActionView());
        initMenuItem(playerTitleViewHolder.ownIt);
        // Each progress ring's action_button tag names what a tap on it cancels. The click handler
        // set in setActionButtonStyle reads that tag.
        playlistControllerHolder.downloadOfflineProgress.setTag(R.id.action_button
                , R.id.cancel_button);
        setActionButtonStyle(playlistControllerHolder.downloadOfflineProgress);
        // The offline menu action's ring starts tagged as the offline-playlist action.
        RoundedProgressView listenOffline = (RoundedProgressView) menuItemHolder.downloadOffline.getActionView().findViewById(R.id.progress_view);
        listenOffline.setTag(R.id.action_button
                , R.id.listen_offline);
        setActionButtonStyle(listenOffline);
        setActionButtonStyle((RoundedProgressView) menuItemHolder.ownIt.getActionView().findViewById(R.id.progress_view));
        setActionButtonStyle((RoundedProgressView) playerTitleViewHolder.ownIt.findViewById(R.id.progress_view));
        relativeViewHolder = new PlayerRelativeViewHolder(mContentView);
        // Sizes the artwork, titles and controls for the current orientation and device class
        // before the view is returned.
        applyLayout();
        return mContentView;
    }

    /**
     * Loads every argument into fields and sets the refetch and locale flags. fromHome true keeps
     * the current receiver registrations; false unregisters and registers again.
     */
    public void handleOnCreate(boolean fromHome) {
        mItemsGroup = getArguments().getParcelable("param_group");
        mBaseItem = getArguments().getParcelable("param_item");
        streamLayoutType = StreamLayoutType
                .getById(getArguments()
                        .getInt("param_id", streamLayoutType.getId()));
        fromRestore = getArguments().getBoolean("param_boolean");
        fetchData = getArguments().getBoolean("extra_navigation_data");
        wasPlaying = getArguments().getBoolean("extra_param_is_playing");
        sampleOnly = getArguments().getBoolean("extra_is_sample");
        skipPlayingItem = getArguments().getBoolean("skip_playing_item");
        // The key is removed after reading, so the flag applies only to the first build from these
        // arguments. onDestroy writes it again.
        getArguments().remove("skip_playing_item");
        lastPlayListId = getArguments().getString("playlist_id");
        // A GROUP-started group whose loaded item count differs from its declared count is fetched
        // again. Example: a declared count of 12 with 5 loaded items sets fetchData.
        if (!fetchData && streamLayoutType == StreamLayoutType.GROUP && mItemsGroup != null
                && (mItemsGroup.getItemsCount() != mItemsGroup.getItems().size())) {
            fetchData = true;
        }
        // When the arguments don't say playback was running, a flag stored in preferences under a
        // key built from SettingsFragment's class name is used instead. The key is then removed,
        // so the flag is used only once.
        if (!wasPlaying) {
            wasPlaying = SamPreferencesManager.getInstance().getBooleanValueForKey(
                    "extra_param_is_playing" + SettingsFragment.class.getSimpleName()
                    , false);
            SamPreferencesManager.getInstance().removeKey(
                    "extra_param_is_playing" + SettingsFragment.class.getSimpleName());
        }
        // Only a restore carries a saved link and the time it was fetched.
        if (fromRestore) {
            streamingURL = getArguments().getString("extra_item_path");
            streamURLTime = getArguments().getLong("extra_expiry_time");
        }
        mCachedMediaItems = new CachedMediaItems();
        if (!fromHome) {
            unregisterRefreshBroadcastReceiver();
            registerBroadcastReceiver();
        }

        String currentLocaleLanguage = Locale.getDefault().getLanguage();
        recentLocaleLanguage = getArguments().getString("locale", "");

        // A language change counts only when a locale was saved in the arguments, the group id is
        // non-empty and contains no hyphen, and the current language differs from the saved one.
        if (mItemsGroup != null && !TextUtils.isEmpty(mItemsGroup.getId())
                && !mItemsGroup.getId().contains("-")
                && !currentLocaleLanguage.equalsIgnoreCase(recentLocaleLanguage)
                && getArguments().keySet().contains("locale")) {
            if (mItemsGroup != null && !TextUtils.isEmpty(mItemsGroup.getId())
                    && !mItemsGroup.getId().equals("00000000-0000-0000-0000-000000000000")) {
                // Marks the change and forces a fetch, so startDataFetcher turns off cache-only
                // loading and the group is loaded again.
                localeChanged = true;
                fetchData = true;
            } else if (mItemsGroup != null && !TextUtils.isEmpty(mItemsGroup.getId())
                    && mItemsGroup.getId().equals("00000000-0000-0000-0000-000000000000")) {
                skipPlayingItem = !(MusicPlaybackService.sMusicService == null
                        || MusicPlaybackService.sMusicService.getMediaPlayer() == null
                        || !MusicPlaybackService.sMusicService.isPlaying());
            }
        }
        // The current language is stored so that onSaveInstanceState and onDestroy compare against
        // it.
        recentLocaleLanguage = Locale.getDefault().getLanguage();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        handlerOnActivityCreated();
    }

    /**
     * Makes this fragment the shared player's completion, state and error listener and finds the
     * playlist fragment. It then applies shuffle and repeat and starts loading. It needs the view
     * holders from onCreateView, because initShuffleAndRepeat uses playerControlsHolder.
     */
    private void handlerOnActivityCreated() {
        MediaPlayerUtils.getInstance().setOnCompletionListener(this);
        MediaPlayerUtils.getInstance().setPlayerOnStateChangedListener(this);
        MediaPlayerUtils.getInstance().setPlayerOnErrorListener(this);
        mPlaylistFragment = (PlaylistFragment)
                fragmentManager.findFragmentById(R.id.playlist_container_layout);
        setBottomSheetListener();
        initShuffleAndRepeat();
        startDataFetcher();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (activity != null) {
            UIUtils.isLandscape();
            // The artwork edge is reset to screen width minus 48dp here, before applyLayout
            // recomputes it for the new orientation.
            mCircularImageSize = UIUtils.getScreenWidth(activity) - UIUtils.convertDpToPixel(
                    getResources(), 48);
        }
        applyLayout();
        // The new orientation decides whether the playback controls stay visible in list modes.
        syncPlaylistView();
    }

    /**
     * Tints the download icon of one own-it view and makes a tap start the purchase download. The
     * offline, remove-offline and add-to-library menu actions are wired again on every call.
     * onCreateView calls this twice, and setOnClickListener replaces the earlier listeners.
     */
    private void initMenuItem(View view) {
        ((TextView) view.findViewById(R.id.download)).setCompoundDrawablesWithIntrinsicBounds(
                null, new DrawableManager.Builder(1)
                        .resourceId(R.drawable.ic_file_download)
                        .tint(ContextCompat.getColor(activity, R.color.app_main_action_bar_dark_color))
                        .fillColor(accentColor)
                        .build(), null, null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startLibraryDownload();
            }
        });

        // The offline action starts with its icon shown and its progress ring hidden.
        // animateRoundedProgressView swaps the two while work runs.
        View listenOffline = menuItemHolder.downloadOffline.getActionView();
        listenOffline.setVisibility(View.VISIBLE);
        listenOffline.findViewById(R.id.listen_offline).setVisibility(View.VISIBLE);
        listenOffline.findViewById(R.id.progress_view).setVisibility(View.INVISIBLE);
        listenOffline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPlaylistFragment == null) {
                    return;
                }
                // In queue mode (3) the queue itself is offered for offline use; in other modes
                // the playlist open in the playlist fragment is offered.
                startOfflineProcess(mPlaylistFragment.getViewMode() == 3
                        ? mPlaylistGroup : mPlaylistFragment.getCurrentPlaylist());
            }
        });

        menuItemHolder.removeOffline.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog carries the current item, the view mode and the queue title, with
                // this fragment as callback for the result.
                DialogHelper.getInstance(activity)
                        .setBaseItem(mBaseItem)
                        .setViewMode(mPlaylistFragment.getViewMode())
                        .setName(mPlaylistGroup.getTitle())
                        .setPlaylistCallback(MusicPlayerFragment.this)
                        .setDialogType(3)
                        .show();
            }
        });

        menuItemHolder.addToLibrary.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is told whether to offer the offline toggle, using the same rules as
                // the more-options menu.
                DialogHelper.getInstance(activity)
                        .setBaseItem(mBaseItem)
                        .isShowToggle(showOfflineToggle(mPlaylistGroup, mBaseItem))
                        .isLockedPlaylist(mPlaylistGroup.isLocked())
                        .setName(mPlaylistGroup.getTitle())
                        .setPlaylistCallback(MusicPlayerFragment.this)
                        .setDialogType(2)
                        .show();
            }
        });
    }


    /**
     * Opens the offline-download dialog for a group after three gates. A locked group needs an
     * offline-able use type, the current queue must contain an offline-able item, and the device
     * must be online with mobile downloading allowed. The offline spinner starts before the dialog
     * shows; onCancelDialog or the permission callback stops it.
     */
    private void startOfflineProcess(ItemsGroup group) {

        if (group.isLocked() && !UseType.isOfflineAble(group.getUseTypes())) {
            return;
        }

        // If playlist group doesn't have any offline items then stop offline processing
        if (!mPlaylistGroup.hasOfflineItem()) {
            return;
        }

        if (Utilities.isConnected(activity)) {
            if (!Utilities.isAllowMobileNetworkDownloading(activity)) {
                // When downloading over mobile data is not allowed, nothing starts: no spinner, no
                // dialog.
                return;
            }
            animateRoundedProgressView(true, menuItemHolder.downloadOffline,
                    R.id.listen_offline);
            DialogHelper instance = DialogHelper.getInstance(activity);
            instance.setBaseItem(mBaseItem)
                    .setPlaylistCallback(MusicPlayerFragment.this)
                    .setDialogType(4)
                    .setViewMode(mPlaylistFragment.getViewMode())
                    .setItemsGroup(group);

            // For a playlist opened from the list, the dialog also gets that playlist's id.
            if (mPlaylistFragment.getViewMode() == 2) {
                instance.setPlaylistId(mPlaylistFragment.getCurrentPlaylist().getId());
            }
            instance.show();
        } else {
            // Offline, the dialog does not open and only a toast shows.
            UIUtils.showToast(activity, R.string.no_connection_message);
        }

    }

    /**
     * When an automatic skip failed for lack of network, PlayNextPreviousSong arms
     * listenToConnectivityChange. The next connectivity change that finds the device online
     * advances once to the next track and disarms the flag, so later changes are ignored.
     */
    private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SamLogger.appendLog3(TAG, "onReceive() called with: "
                    + "Connectivity Receiver");
            if (listenToConnectivityChange && Utilities.isConnected(activity)) {
                SamLogger.appendLog3(TAG, "listenToConnectivityChange && Utilities.isConnected(activity");
                PlayNextPreviousSong(R.id.next_full, false);
                listenToConnectivityChange = false;
            }
        }
    };
    private boolean listenToConnectivityChange;

    private RefreshBroadcastReceiver mForceRefreshBroadcastReceiver = new RefreshBroadcastReceiver();


    /**
     * Stops the service when its current item is paid and not bought as a single item, and clears
     * the link and its time so that the next playItem must fetch a new one. Without a service, a
     * current item or a current link, nothing happens.
     */
    private void forceStopPlayingCurrentStream() {
        if (MusicPlaybackService.sMusicService != null
                && MusicPlaybackService.sMusicService.getItem() != null
                && streamingURL != null) {
            BaseItem item = MusicPlaybackService.sMusicService.getItem();
            if (item.isPaid()
                    && !TransactionsManager.INSTANCE.isPurchased(
                    item, ItemType.ITEM)) {
                MusicPlaybackService.sMusicService.stop(false);
                streamingURL = null;
                streamURLTime = 0;
            }
        }
    }



    /**
     * Switches the player to a new group, or queues one of its items. It is ignored while a load
     * runs. It leaves sort mode, restores the toolbar title area, clears lastPlayListId so the
     * fetcher derives it again, then applies shuffle and repeat and restarts the loader.
     */
    public void startGroupPlaying(ItemsGroup itemGroup, int position, StreamLayoutType streamLayoutType,
                                  boolean fetchData,boolean addToQueue) {
        if (preparePlaylistInProgress){
            return;
        }
        sortModeStarted = false;
        getToolBarHolder().titleContainer.setVisibility(View.VISIBLE);
        getToolBarHolder().buttonContainer.setVisibility(View.GONE);
        lastPlayListId = "";
        this.fetchData = fetchData;
        this.streamLayoutType = streamLayoutType;
        mItemsGroup = itemGroup.clone();
        this.addToQueue = addToQueue;
        // Same refetch rule as handleOnCreate, except when queueing, because queueing edits the
        // existing queue instead of reloading it.
        if (!this.addToQueue && !this.fetchData && this.streamLayoutType == StreamLayoutType.GROUP && mItemsGroup.getItemsCount() != mItemsGroup.getItems().size()) {
            this.fetchData = true;
        }
        // Queueing keeps mBaseItem and the current link, so the track that is playing continues.
        if (this.addToQueue) {
            this.mQueueBaseItem = mItemsGroup.getItems().get(position).clone();
        } else {
            // For a user playlist only the link is cleared. prepareSelectItem later picks the
            // start item from mBaseItem, shuffle or the first accepted item.
            if (mItemsGroup.getItemTypeEnum() == ItemType.USER_PLAYLIST){
                this.streamingURL = null;
            } else {
                // With shuffle on, skipShuffle makes the tapped item play first instead of a
                // random one.
                if (MediaPlayerUtils.getShuffleMode() == 1) {
                    skipShuffle = true;
                }
                this.mBaseItem = mItemsGroup.getItems().get(position).clone();
                this.streamingURL = null;
            }
        }
        initShuffleAndRepeat();
        startDataFetcher();
    }

    /**
     * Builds mPlaylistGroup from a loaded group and picks the start item. It is synchronized
     * because GroupInfoFetcher's background thread, onPlayListItemPlayed's thread and
     * checkIfDeletedItemIsPlaying can all call it. It sets preparePlaylistInProgress, and each
     * caller clears the flag afterwards.
     */
    public synchronized void preparePlaylist(ItemsGroup itemGroup) {
        preparePlaylistInProgress=true;
        if (!isPlaylistGroupValid(itemGroup))
            return;
        // Same id and the same number of items as the current queue: the queue and its shuffle
        // order stay, and only the start item is chosen again.
        if (!addToQueue && mPlaylistGroup != null &&
                mPlaylistGroup.getId() != null &&
                mPlaylistGroup.getId().equals(itemGroup.getId()) &&
                itemGroup.getItems().size() == mPlaylistGroup.getItemsCount()) {
            prepareSelectItem();
            return;
        }
        // A new queue starts empty, with ids, shuffle order and position reset and the header
        // fields copied. The locked flag is also true for any GROUP-type group, and for an
        // ITEM-type group started from a GROUP layout.
        if (!addToQueue) {
            mPlaylistGroup = new ItemsGroup();
            mItemIndexes.clear();
            shuffledItemsIndexes.clear();
            lastItemPlayedIndex = 0;
            mPlaylistGroup.setTitle(itemGroup.getTitle());
            mPlaylistGroup.setId(TextUtils.isEmpty(itemGroup.getId())?"":itemGroup.getId());
            mPlaylistGroup.setComposerName(itemGroup.getComposerName());
            mPlaylistGroup.setItemTypeEnum(itemGroup.getItemTypeEnum());
            mPlaylistGroup.setLocked(itemGroup.isLocked() || isLockedItemGroup(itemGroup));
            mPlaylistGroup.setPrice(itemGroup.getPrice());
            mPlaylistGroup.setCurrency(itemGroup.getCurrency());
            mPlaylistGroup.setUseTypes(itemGroup.getUseTypes());
            mPlaylistGroup.setItemHash(itemGroup.getItemHash());

        }
        boolean hasOfflineItem;
        // Queueing without a refetch edits the existing queue instead of rebuilding it. A queued
        // item that is not audio is ignored.
        if (addToQueue && !fetchData) {
            if (mQueueBaseItem != null && mQueueBaseItem.getMediaType() != MediaType.AUDIO) {
                return;
            }
            hasOfflineItem = mPlaylistGroup.hasOfflineItem() || UseType.isOfflineAble(mQueueBaseItem.getUseTypes());
            // A new item goes right after the current one. Example: queue [A,B,C] with B playing;
            // queueing D gives index 1 + 1 = 2 and the queue [A,B,D,C].
            if (!mPlaylistGroup.getItems().contains(mQueueBaseItem)) {
                int index = mPlaylistGroup.getItems().indexOf(mBaseItem) + 1;
                mPlaylistGroup.getItems().add(index, mQueueBaseItem);
                mItemIndexes.add(mQueueBaseItem.getId());
                // In the shuffle order, the slot holding the next index to play is pointed at the
                // inserted position, and the displaced index is appended at the end. The new item
                // therefore comes next and the displaced one still plays later.
                int playedIndex = getNextItemIndex(true, null);
                if (shuffledItemsIndexes.size() <= index || shuffledItemsIndexes.indexOf((Object) index) != -1) {
                    shuffledItemsIndexes.set(shuffledItemsIndexes.indexOf(playedIndex), index);
                    shuffledItemsIndexes.add(shuffledItemsIndexes.size(), playedIndex);
                }
            } else if (!mBaseItem.getId().equals(mQueueBaseItem.getId())) {
                int index = mPlaylistGroup.getItems().indexOf(mQueueBaseItem);
                mPlaylistGroup.getItems().remove(index);
                int playingIndex = mPlaylistGroup.getItems().indexOf(mBaseItem);
                mPlaylistGroup.getItems().add(playingIndex + 1, mQueueBaseItem);
                lastItemPlayedIndex = playingIndex;
                int nextIndexToPlay = shuffledItemsIndexes.indexOf(getNextItemIndex(true, null));
                int selectedIndex = shuffledItemsIndexes.indexOf(playingIndex + 1);
                int temp = shuffledItemsIndexes.get(nextIndexToPlay);
                shuffledItemsIndexes.set(nextIndexToPlay, playingIndex + 1);
                shuffledItemsIndexes.set(selectedIndex, temp);
            }
        } else {
            // Full rebuild: keep audio items that can stream, or every audio item in sample mode.
            // Each kept item's id is recorded and its position appended, so shuffledItemsIndexes
            // starts as 0..n-1 before it is reordered.
            List<BaseItem> baseItems = new ArrayList<>();
            int index=0;
            int indexInItemsIndexes=0;
            hasOfflineItem = false;
            for (BaseItem baseItem : itemGroup.getItems()) {
                boolean stramingAbles = UseType.isStreamAble(baseItem) ;
                if (baseItem.getMediaType() == MediaType.AUDIO && (stramingAbles || sampleOnly) && (itemGroup.getItemTypeEnum() != ItemType.ITEM || this.streamLayoutType == StreamLayoutType.GROUP || stramingAbles || sampleOnly)) {
                    if (firstStreamableIndex==-1){
                        firstStreamableIndex = index;
                    }
                    // The queue counts as having offline content once any kept item is
                    // offline-able.
                    if (hasOfflineItem || UseType.isOfflineAble(baseItem.getUseTypes())) {
                        hasOfflineItem = true;
                    }
                    baseItems.add(baseItem);
                    mItemIndexes.add(baseItem.getId());
                    shuffledItemsIndexes.add(indexInItemsIndexes);
                    indexInItemsIndexes++;
                    index++;
                }
            }
            mPlaylistGroup.setItems(baseItems);
            // Three to five items get the fixed swaps of extraShuffle; any other size uses
            // Collections.shuffle.
            int livedArraySize = shuffledItemsIndexes.size();
            if (livedArraySize > 2 && livedArraySize <= 5) {
                this.extraShuffle();
            } else {
                Collections.shuffle(shuffledItemsIndexes);
            }
            // A new marks array means nothing in the new order counts as played yet.
            shuffledItemsPlayedIndexes = new SparseBooleanArray(shuffledItemsIndexes.size());
        }
        mPlaylistGroup.setHasOfflineItem(hasOfflineItem);
        // The item count is set to the number of kept items, so later count comparisons use the
        // filtered size.
        mPlaylistGroup.setItemsCount(mPlaylistGroup.getItems().size());
        prepareSelectItem();
    }

    /**
     * Chooses lastItemPlayedIndex and mBaseItem for the queue and does nothing for an empty queue.
     * The queue's own element at the chosen position becomes mBaseItem, replacing any clone passed
     * in.
     */
    private void prepareSelectItem() {
        if (mPlaylistGroup.getItems().isEmpty()) {
            return;
        }
        if (mPlaylistGroup.getItemTypeEnum() == ItemType.GROUP) {
            // After a language change a GROUP queue keeps the current item, or falls back to the
            // first accepted item when the current item is missing.
            if (localeChanged) {
                int mbIndex = mPlaylistGroup.getItems().indexOf(mBaseItem);
                lastItemPlayedIndex = mbIndex < 0 ? firstStreamableIndex : mbIndex;
            } else {
                // With shuffle on and not skipped, a GROUP queue starts at a random position from
                // generateRandomNumberInRange over 0 to size - 1.
                if (MediaPlayerUtils.getShuffleMode() == 1 && !skipShuffle) {
                    lastItemPlayedIndex = Utilities.generateRandomNumberInRange(0,mPlaylistGroup.getItems().size()-1);
                } else {
                    int mbIndex = mPlaylistGroup.getItems().indexOf(mBaseItem);
                    lastItemPlayedIndex = mbIndex < 0 ? firstStreamableIndex : mbIndex;
                }
                skipShuffle = false;
            }
        } else {
            // Other queues keep the current item when present. Otherwise they pick a random start
            // under shuffle, or the first accepted item.
            int mbIndex = mPlaylistGroup.getItems().indexOf(mBaseItem);
            if (mbIndex >= 0) {
                lastItemPlayedIndex = mbIndex;
            } else if (MediaPlayerUtils.getShuffleMode() == 1 ) {
                lastItemPlayedIndex = Utilities.generateRandomNumberInRange(0,mPlaylistGroup.getItems().size()-1);
            } else {
                lastItemPlayedIndex = firstStreamableIndex;
            }
        }
        mBaseItem = mPlaylistGroup.getItems().get(lastItemPlayedIndex);
    }


    /**
     * Fixed reorder used for three to five items; slot 0 never moves. Example with five:
     * [0,1,2,3,4] becomes [0,2,1,3,4], then [0,3,1,2,4], then [0,3,4,2,1]. Four items end as
     * [0,2,3,1], three as [0,2,1].
     */
    private void extraShuffle() {
        int size = shuffledItemsIndexes.size();
        Collections.swap(shuffledItemsIndexes, 1, 2);
        switch (size) {
            case 5:
                Collections.swap(shuffledItemsIndexes, 3, 1);
                Collections.swap(shuffledItemsIndexes, 4, 2);
                break;
            case 4:
                Collections.swap(shuffledItemsIndexes, 3, 2);
                break;
        }
    }


    /**
     * Starts a fresh GroupInfoFetcher on the thread-pool executor unless a load is running or
     * Utils.isChanging is set. Cache-only loading needs an unchanged language, either a restore or
     * no fetch request, and no sample mode. Example: fetchData true, fromRestore false,
     * localeChanged false and sampleOnly false give false, so the group is requested from the
     * server.
     */
    private void startDataFetcher() {
        if (preparePlaylistInProgress){
            return;
        }
        boolean useCacheOnly = !localeChanged && (fromRestore || !fetchData) && !sampleOnly;
        if (Utils.isChanging)
            return;

        // Any earlier fetcher is killed first, so only one loader writes the queue at a time.
        Utilities.killTask(groupInfoFetcher);
        groupInfoFetcher = new GroupInfoFetcher(useCacheOnly);
        groupInfoFetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Colours a progress ring and installs one click handler on it. The handler cancels whatever
     * the ring's action_button tag names: a single item's offline download, a playlist's offline
     * download, or a purchase download. Any other tag throws IllegalArgumentException.
     */
    private synchronized void setActionButtonStyle(RoundedProgressView progressView) {
        int bgColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A30, StoreType.MUSIC);
        progressView.setProgressColor(accentColor);
        progressView.setOutlineColor(bgColor);
        progressView.setBackgroundColors(Color.TRANSPARENT);
        progressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is stored as an int and read back through toString and parseInt.
                int resId = Integer.parseInt(v.getTag(R.id.action_button).toString());
                if (resId == R.id.cancel_button) {
                    // An item already on the device cannot be cancelled, so the tap is ignored.
                    if (OfflineDownloader.getInstance().getDownloadStatus(mBaseItem.getId()) == ListenOfflineStatus.ON_DEVICE)
                        return;
                    OfflineDownloader.getInstance().cancelItem(mBaseItem.getId(), playlistControllerHolder.downloadOfflineProgress, playlistControllerHolder.downloadOffline);
                    syncDownloadOffline();
                } else if (resId == R.id.listen_offline) {
                    if (mPlaylistFragment.getViewMode() == 3) {
                        OfflineDownloader.getInstance().cancelPlaylist(mPlaylistGroup);
                    } else if (mPlaylistFragment.getViewMode() == 2) {
                        OfflineDownloader.getInstance().cancelPlaylist(mPlaylistFragment.getCurrentPlaylist());
                    }
                    syncDownloadOffline();
                } else if (resId == R.id.download) {
                    if (mPlaylistFragment.getViewMode() == 0) {
                        SamDownloadManager.getInstance().cancelItemDownload(mBaseItem);
                    } else if (mPlaylistFragment.getViewMode() == 2 || mPlaylistFragment.getViewMode() == 3) {
                        // A group purchase download is cancelled by the group id of the queue's
                        // first item.
                        if (isPlaylistGroupValid(mPlaylistGroup))
                            Redemption.getInstance().getDownloadManager().cancelGroupDownload(mPlaylistGroup.getItems().get(0).getGroupId());
                    }
                    // In queue mode while queueing, the own-it menu item is hidden; in every other
                    // case its spinner is stopped.
                    if (mPlaylistFragment.getViewMode() == 3 && addToQueue) {
                        setMenuItemVisibility(menuItemHolder.ownIt, false);
                    } else {
                        animateRoundedProgressView(false, menuItemHolder.ownIt, R.id.download);
                    }
                } else {
                    throw new IllegalArgumentException("setActionButtonStyle");
                }
            }
        });
    }

    /**
     * Returns the screen to the single-item player (mode 0), then refreshes views, artwork and
     * pause state. The playlist fragment resyncs its own state against this fragment last.
     */
    private void prepareMusicPlayerViews() {
        if (mPlaylistFragment != null) {
            mPlaylistFragment.setVisibility(View.GONE);
            mPlaylistFragment.setViewMode(0);
        }
        syncPlaylistView();
        initImageViewsBitmap();
        syncAudioControllers();
        if (mPlaylistFragment != null) {
            mPlaylistFragment.syncStateAfterRestoreInstance(this);
        }
    }


    /**
     * Same as the View overload, using the menu item's action view.
     */
    private RoundedProgressView animateRoundedProgressView(boolean animation, MenuItem actionItem, int resourceID) {
        return animateRoundedProgressView(animation, actionItem.getActionView(), resourceID);
    }

    /**
     * Swaps an action view between its icon (resourceID) and its progress ring. Animating hides
     * the icon as INVISIBLE so it keeps its space, and spins the ring. Stopping clears the ring's
     * secondary drawable and shows the icon again. The ring's tag is set to resourceID, so the
     * handler from setActionButtonStyle knows what a tap on it cancels.
     */
    private RoundedProgressView animateRoundedProgressView(boolean animation, View actionView, int resourceID) {
        actionView.findViewById(resourceID).setVisibility(animation ? View.INVISIBLE : View.VISIBLE);
        RoundedProgressView roundedProgressView = (RoundedProgressView) actionView.findViewById(R.id.progress_view);
        roundedProgressView.setTag(R.id.action_button, resourceID);
        if (animation)
            roundedProgressView.setIndeterminate(true);
        else
            roundedProgressView.setSecondaryDrawable(null);
        roundedProgressView.setVisibility(animation ? View.VISIBLE : View.INVISIBLE);
        return roundedProgressView;
    }

    /**
     * Starts a purchase download through the in-app purchase manager. A storage permission that is
     * granted later runs this method again; a denial with no rationale left opens dialog type 7.
     * Offline, or with mobile downloading not allowed, nothing starts and no spinner shows.
     */
    private void startLibraryDownload() {
        if (!PermissionsManager.isGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionsManager.requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionsManager.PermissionsCallback() {
                @Override
                public void OnRequestPermissionResult(boolean isGranted) {
                    if (isGranted)
                        startLibraryDownload();
                    else {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                            DialogHelper.getInstance(activity).setDialogType(7).show();
                    }
                }
            });
            return;
        }

        if (Utilities.isConnected(activity, true) && Utilities.isAllowMobileNetworkDownloading(activity)) {
            RoundedProgressView roundedProgressView;
            // On a purchase error the toast reports an item that is already downloaded, and the
            // spinner on the active own-it view is stopped.
            OnErrorListener errorListener = new OnErrorListener() {
                @Override
                public void onError(int errorCode) {
                    UIUtils.showToast(getContext(), R.string.msg_already_downloaded);
                    if (mPlaylistFragment.getViewMode() == 0) {
                        animateRoundedProgressView(false, playerTitleViewHolder.ownIt, R.id.download);
                    } else {
                        animateRoundedProgressView(false, menuItemHolder.ownIt, R.id.download);
                    }
                }
            };
            // Cancelling the purchase dialog stops the menu spinner and the spinner of the view
            // that is active in the current mode.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    animateRoundedProgressView(false, menuItemHolder.ownIt, R.id.download);
                    if (mPlaylistFragment.getViewMode() == 0) {
                        animateRoundedProgressView(false, playerTitleViewHolder.ownIt, R.id.download);
                    } else {
                        animateRoundedProgressView(false, menuItemHolder.ownIt, R.id.download);
                    }
                }
            };
            // The spinner shows on the title-area button in mode 0 and on the menu action
            // otherwise. The purchase call receives that ring to report progress on.
            if (mPlaylistFragment.getViewMode() == 0) {
                roundedProgressView = animateRoundedProgressView(true, playerTitleViewHolder.ownIt, R.id.download);
            } else {
                roundedProgressView = animateRoundedProgressView(true, menuItemHolder.ownIt, R.id.download);
            }
            // An album-only item in mode 0 is bought as its GROUP. The item's offline button is
            // disabled and dimmed meanwhile.
            if (UseType.isAlbumOnly(mBaseItem.getUseTypes()) && mPlaylistFragment.getViewMode() == 0) {
                SamIapManager.getInstance().setButtonAction(mBaseItem, ItemType.GROUP, roundedProgressView, activity, true, errorListener, cancelListener);
                playlistControllerHolder.downloadOffline.setEnabled(false);
                playlistControllerHolder.downloadOffline.setAlpha(0.5F);
            } else {
                // Modes 2 and 3 build a MusicItem that describes the whole group. Its id and group
                // id come from the first item's group id, together with that item's image, paid
                // flag, composer and group name. Price and currency are copied only when not
                // empty.
                if (mPlaylistFragment.getViewMode() == 2) {
                    MusicItem newItem = (MusicItem) Utilities.getBaseItemFromMediaType(MediaType.AUDIO);
                    if (mPlaylistFragment.getCurrentPlaylist() == null || mPlaylistFragment.getCurrentPlaylist().getItems() == null || mPlaylistFragment.getCurrentPlaylist().getItems().isEmpty())
                        return;

                    BaseItem baseItem = mPlaylistFragment.getCurrentPlaylist().getItems().get(0);
                    newItem.setId(baseItem.getGroupId());
                    newItem.setGroupId(baseItem.getGroupId());
                    newItem.setImageURL(baseItem.getImageURL());
                    newItem.setPaid(baseItem.isPaid());
                    newItem.setComposerName(baseItem.getComposerName());
                    newItem.setItemsCount(mPlaylistFragment.getCurrentPlaylist().getItems().size());
                    newItem.setTitle(baseItem.getGroupName());
                    if (!TextUtils.isEmpty(mPlaylistFragment.getCurrentPlaylist().getPrice())) {
                        newItem.setPrice(mPlaylistFragment.getCurrentPlaylist().getPrice());
                    }

                    if (!TextUtils.isEmpty(mPlaylistFragment.getCurrentPlaylist().getCurrency())) {
                        newItem.setCurrency(mPlaylistFragment.getCurrentPlaylist().getCurrency());
                    }

                    SamIapManager.getInstance().setButtonAction(newItem, ItemType.GROUP, roundedProgressView, activity, true, errorListener, cancelListener);
                } else if (mPlaylistFragment.getViewMode() == 3) {
                    MusicItem newItem = (MusicItem) Utilities.getBaseItemFromMediaType(MediaType.AUDIO);
                    if (mPlaylistGroup == null || mPlaylistGroup.getItems() == null || mPlaylistGroup.getItems().isEmpty())
                        return;

                    BaseItem baseItem = mPlaylistGroup.getItems().get(0);
                    newItem.setId(baseItem.getGroupId());
                    newItem.setGroupId(baseItem.getGroupId());
                    newItem.setImageURL(baseItem.getImageURL());
                    newItem.setPaid(baseItem.isPaid());
                    newItem.setComposerName(baseItem.getComposerName());
                    // Mode 3 uses the queue's declared item count; mode 2 uses the size of the
                    // loaded list.
                    newItem.setItemsCount(mPlaylistGroup.getItemsCount());
                    newItem.setTitle(baseItem.getGroupName());
                    if (!TextUtils.isEmpty(mPlaylistGroup.getPrice())) {
                        newItem.setPrice(mPlaylistGroup.getPrice());
                    }
                    if (!TextUtils.isEmpty(mPlaylistGroup.getCurrency())) {
                        newItem.setCurrency(mPlaylistGroup.getCurrency());
                    }
                    SamIapManager.getInstance().setButtonAction(newItem, ItemType.GROUP, roundedProgressView, activity, true, errorListener, cancelListener);
                } else {
                    // Any other mode buys the current item alone, and the item's offline button is
                    // disabled and dimmed.
                    SamIapManager.getInstance().setButtonAction(mBaseItem, ItemType.ITEM, roundedProgressView, activity, true, errorListener, cancelListener);
                    playlistControllerHolder.downloadOffline.setEnabled(false);
                    playlistControllerHolder.downloadOffline.setAlpha(0.5F);
                }
            }
            return;
        }
    }

    /**
     * Applies the saved shuffle and repeat modes to the buttons and installs their toggles. Each
     * tap goes through setupShuffleMode or setupRepeatMode, which also save the new mode, and then
     * logs an analytics action.
     */
    private void initShuffleAndRepeat() {
        playerControlsHolder.shuffle.setBackground(mShuffleOvalDrawable.mutate());
        playerControlsHolder.repeat.setBackground(mRepeatOvalDrawable.mutate());

        setupShuffleMode(MusicPlayerFragmentBase.getShuffleMode());
        playerControlsHolder.shuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int shuffleMode = MusicPlayerFragmentBase.getShuffleMode();
                setupShuffleMode(shuffleMode == 0 ? 1 : 0);
                // The logged text carries the shuffle mode from before the toggle.
                ActionHelper.add(activity, mPlaylistGroup, "shuffle mode: " + shuffleMode, Scope.MUSIC_PLAYER);
            }
        });

        setupRepeatMode(getRepeatMode());
        playerControlsHolder.repeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int repeatMode = getRepeatMode();
                // cycles off -> all -> one -> off
                int newMode = repeatMode == 0 ? 1
                        : repeatMode == 1 ? 2 : 0;
                setupRepeatMode(newMode);
                ActionHelper.add(activity, mPlaylistGroup, "repeat mode: " + newMode, Scope.MUSIC_PLAYER);
            }
        });
    }

    /**
     * Mode 1 shows the repeat icon with the on label, and mode 2 the single-repeat icon with the
     * once label. Any other value shows the repeat icon at half alpha with the off label. The
     * value is saved in preferences under repeat_mode_key.
     */
    private void setupRepeatMode(int mode) {
        playerControlsHolder.repeat.setAlpha(1.0F);
        playerControlsHolder.repeatText.setAlpha(1.0F);
        if (mode == 1) {
            playerControlsHolder.repeatText.setText(R.string.repeat_on_title);
            TintDrawable.Builder builder = new TintDrawable.Builder(R.drawable.ic_repeat);
            playerControlsHolder.repeat.setImageDrawable(builder.build());
        } else if (mode == 2) {
            playerControlsHolder.repeatText.setText(R.string.repeat_once_title);
            TintDrawable.Builder builder = new TintDrawable.Builder(R.drawable.ic_repeat_one);
            playerControlsHolder.repeat.setImageDrawable(builder.build());
        } else {
            playerControlsHolder.repeat.setAlpha(0.5F);
            playerControlsHolder.repeatText.setAlpha(0.5F);
            playerControlsHolder.repeatText.setText(R.string.repeat_off_title);
            TintDrawable.Builder builder = new TintDrawable.Builder(R.drawable.ic_repeat);
            playerControlsHolder.repeat.setImageDrawable(builder.build());
        }
        SamPreferencesManager.getInstance().setIntValueForKey("repeat_mode_key", mode);
    }

    /**
     * Only 1 counts as on; any other value shows the off state at half alpha. The value is saved
     * in preferences under shuffle_mode_key.
     */
    private void setupShuffleMode(int mode) {
        if (mode == 1) {
            playerControlsHolder.shuffle.setAlpha(1.0F);
            playerControlsHolder.shuffleText.setAlpha(1.0F);
            playerControlsHolder.shuffleText.setText(R.string.shuffle_on_title);
        } else {
            playerControlsHolder.shuffle.setAlpha(0.5F);
            playerControlsHolder.shuffleText.setAlpha(0.5F);
            playerControlsHolder.shuffleText.setText(R.string.shuffle_off_title);
        }
        SamPreferencesManager.getInstance().setIntValueForKey("shuffle_mode_key", mode);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterRefreshBroadcastReceiver();
        // The queue is handed over only when notifications are enabled, a queue and a service
        // exist, arguments are present and the activity is not being dismissed.
        if (new SamNotificationManager(activity).areNotificationsEnabled() && mPlaylistGroup != null && MusicPlaybackService.sMusicService != null && getArguments() != null && !activity.isDismissing()) {
            getArguments().remove("param_group");
            getArguments().putParcelable("param_group", mPlaylistGroup);
            // After a language change, or while Utils.isChanging is set, the service does not
            // receive the exit data.
            boolean isLanguageChanged = !Locale.getDefault().getLanguage().equals(recentLocaleLanguage);
            if (MusicPlaybackService.sMusicService != null && !Utils.isChanging && !isLanguageChanged)
                MusicPlaybackService.sMusicService.prepareApplicationExitData(getArguments(), mPlaylistGroup);

            if (MusicPlaybackService.sMusicService != null && MusicPlaybackService.sMusicService.getMediaPlayer() != null) {
                // skip_playing_item becomes true only when the player is playing and the destroy
                // comes with Utils.isChanging or a language change. The rebuilt fragment then
                // shows the item without restarting it. Utils.isChanging is reset here once used.
                getArguments().putBoolean("skip_playing_item", MusicPlaybackService.sMusicService.getMediaPlayer().isPlaying() && (Utils.isChanging || isLanguageChanged));
                if (MusicPlaybackService.sMusicService != null && MusicPlaybackService.sMusicService.getMediaPlayer() != null) {
                    getArguments().putBoolean("skip_playing_item", MusicPlaybackService.sMusicService.getMediaPlayer().isPlaying() && (Utils.isChanging || isLanguageChanged));
                    getArguments().putBoolean("extra_param_is_playing", MusicPlaybackService.sMusicService.getMediaPlayer().isPlaying());
                } else if (isLanguageChanged) {
                    getArguments().putBoolean("extra_param_is_playing", false);
                }
                Utils.isChanging = false;
            } else {
                // Without a live player, the shared player is released.
                MediaPlayerUtils.getInstance(activity, playerControlsHolder.playerProgressView).release(true);
            }
        }
        destroyImpl();
    }

    /**
     * Kills the loader and drops the receiver, activity and playlist fragment references. Some
     * later callbacks, such as preparePlayingSong, cancelItemDownload and getProperContext, check
     * these for null.
     */
    public void destroyImpl() {
        Utilities.killTask(groupInfoFetcher);
        mForceRefreshBroadcastReceiver = null;
        activity = null;
        mPlaylistFragment = null;
    }

    /**
     * Mode 0 shows the full player areas and hides the toolbar. List modes show the toolbar with
     * the back arrow and hide artwork, titles and file controls, keeping the playback controls
     * only in portrait. The method ends in syncToolbar and does nothing in sort mode.
     */
    public void syncPlaylistView() {
        if (sortModeStarted) return;
        mPlaylistFragment.setVisibility(mPlaylistFragment.getViewMode() == 0 ? View.GONE : View.VISIBLE);
        if (mPlaylistFragment.getViewMode() == 0) {
            mToolbar.setBackgroundColor(Color.TRANSPARENT);
            mToolbar.setNavigationIcon(null);
            mToolbar.setVisibility(View.GONE);
            relativeViewHolder.fileControllerContainer.setVisibility(View.VISIBLE);
            relativeViewHolder.imageContainer.setVisibility(View.VISIBLE);
            relativeViewHolder.separator1.setVisibility(View.VISIBLE);
            relativeViewHolder.fileControllerContainer.setVisibility(View.VISIBLE);
            relativeViewHolder.separator2.setVisibility(View.VISIBLE);
            relativeViewHolder.playerControllerContainer.setVisibility(View.VISIBLE);
            relativeViewHolder.playerTitlesContainer.setVisibility(View.VISIBLE);
        } else {
            mToolbar.setBackgroundColor(ContextCompat.getColor(activity, R.color.text4_color));
            mToolbar.setNavigationIcon(mBackArrowMaterial);
            relativeViewHolder.imageContainer.setVisibility(View.GONE);
            relativeViewHolder.separator1.setVisibility(View.GONE);
            relativeViewHolder.fileControllerContainer.setVisibility(View.GONE);
            relativeViewHolder.separator2.setVisibility(View.GONE);
            relativeViewHolder.playerTitlesContainer.setVisibility(View.GONE);
            if (UIUtils.isLandscape()) {
                relativeViewHolder.playerControllerContainer.setVisibility(View.GONE);
            } else {
                relativeViewHolder.playerControllerContainer.setVisibility(View.VISIBLE);
            }
        }
        syncToolbar();
    }

    /**
     * Decides whether dialogs offer the offline toggle. Only modes 3 and 0 qualify, and only while
     * online.
     */
    private boolean showOfflineToggle(ItemsGroup mPlaylistGroup, BaseItem mBaseItem) {
        boolean isAvailable = Utilities.isConnected(activity)
                && (mPlaylistFragment.getViewMode() == 3 || mPlaylistFragment.getViewMode() == 0);
        if (!isAvailable)
            return false;
        if (mPlaylistFragment.getViewMode() == 3) {
            // In mode 3 the queue needs an offline-able item, and a locked queue also needs
            // offline rights.
            if (!mPlaylistGroup.hasOfflineItem() || (mPlaylistGroup.isLocked() && !UseType.isOfflineAble(mPlaylistGroup.getUseTypes()))) {
                return false;
            }

            Map<DownloadStatus, Integer> statusCountMap = PlaylistDao.getInstance().checkPlaylistDownloadStatus(mPlaylistGroup.getItems());
            // The toggle shows while queued, downloaded and downloading items together fall short
            // of the item count. Example: 10 items with 4 downloaded, 1 downloading and 0 queued
            // give 5, not 10, so the toggle shows.
            isAvailable = (statusCountMap.get(DownloadStatus.QUEUED) + statusCountMap.get(DownloadStatus.DOWNLOADED) + statusCountMap.get(DownloadStatus.DOWNLOADING)) != mPlaylistGroup.getItemsCount();
        } else if (mPlaylistFragment.getViewMode() == 0) {
            // In mode 0 the item must be offline-able and still in the NORMAL offline state.
            if (!UseType.isOfflineAble(mBaseItem.getUseTypes()))
                return false;
            isAvailable &= OfflineDownloader.getInstance().getDownloadStatus(mBaseItem.getId()) == ListenOfflineStatus.NORMAL;
        }
        return isAvailable;
    }

    /**
     * Creates a library playlist on a background thread, then refreshes the menus and broadcasts a
     * refresh for followed playlists. If getDuplicateCount returns 2 for "Road", the display name
     * becomes "Road (2)" while the stored name stays "Road".
     */
    private void addPlayListToDao(final BaseItem selectedItem, final String playListName, final boolean isLocked) {
        new CustomThread() {
            @Override
            protected void doInBackground() {
                int dupCount = PlaylistDao.getInstance().getDuplicateCount(playListName);

                String displayName = dupCount > 0 ? playListName + " (" + dupCount + ")" : playListName;

                List<ContentValues> soonTobeAddedItems = new ArrayList<>();
                Playlist mPlaylist = new Playlist();
                mPlaylist.setName(playListName);
                mPlaylist.setDisplayName(displayName);
                mPlaylist.setLocked(isLocked);
                mPlaylist.setComposerName(mPlaylistGroup.getComposerName());
                if (mPlaylistFragment.getViewMode() == 3) {
                    // In mode 3 a locked playlist keeps the group title, the GROUP type and a hash
                    // over the kept item ids. An unlocked one gets an empty group name and hash
                    // and the queue's own type.
                    mPlaylist.setGroupName(isLocked ? mPlaylistGroup.getTitle() : "");
                    mPlaylist.setPrice(mPlaylistGroup.getPrice());
                    mPlaylist.setCurrency(mPlaylistGroup.getCurrency());
                    mPlaylist.setUseTypes(mPlaylistGroup.getUseTypes());
                    mPlaylist.setItemType(isLocked ? ItemType.GROUP : mPlaylistGroup.getItemTypeEnum());
                    mPlaylist.setPlaylistImage(mPlaylistGroup.getImageURL());

                    List<String> itemIdList = new ArrayList<>();
                    int order = 1;
                    // Only streamable items are copied, numbered from 1 in queue order, each with
                    // its current offline download status.
                    for (BaseItem item : mPlaylistGroup.getItems()) {
                        if (!UseType.isStreamAble(item))
                            continue;
                        itemIdList.add(item.getId());
                        PlaylistItem playlistItem = new PlaylistItem(item, mPlaylist.getPlaylistId());
                        playlistItem.setDownloadStatus(OfflineDownloader.getInstance().getItemDownloadStatus(playlistItem.getItemId()));
                        playlistItem.setItemOrder(order);
                        soonTobeAddedItems.add(playlistItem.getContentValues());
                        order++;
                    }
                    mPlaylist.setItemHash(isLocked ? Playlist.getItemHash(itemIdList) : "");
                } else if (mPlaylistFragment.getViewMode() == 0) {
                    // In mode 0 the playlist holds just the selected item at order 0, which is
                    // also recorded as the last played item.
                    mPlaylist.setUseType(UseType.PERMANENT_DOWNLOAD);
                    mPlaylist.setUseType(UseType.CONDITIONAL_DOWNLOAD);
                    mPlaylist.setUseType(UseType.STREAM);
                    mPlaylist.setLastPlayedItemId(selectedItem.getId());

                    PlaylistItem playlistItem = new PlaylistItem(selectedItem, mPlaylist.getPlaylistId());
                    playlistItem.setItemOrder(0);
                    playlistItem.setDownloadStatus(PlaylistDao.getInstance().getItemDownloadStatus(playlistItem.getItemId()));
                    soonTobeAddedItems.add(playlistItem.getContentValues());
                }

                // -1 from addPlaylist means the insert failed. The item rows are written only
                // after the playlist row exists.
                long playListId = PlaylistDao.getInstance().addPlaylist(mPlaylist);
                if (playListId == -1L)
                    UIUtils.showToast(activity, R.string.failed_word);
                else {
                    if (!soonTobeAddedItems.isEmpty()) {
                        SyncDao.getInstance().addItemMultiple("tbl_playlist_item_info", soonTobeAddedItems);
                    }
                    UIUtils.showToast(activity, R.string.playlist_add_success_message);
                }
            }

            @Override
            protected void onPostExecute() {
                // Afterwards the menus are resynced and library screens for followed playlists are
                // told to reload.
                syncDownloadOffline();
                Bundle args = new Bundle();
                args.putInt("param_id", LibraryViewType.FOLLOWED_PLAYLIST.id);
                AppBroadcastManager.getInstance().sendBroadcast("refresh_downloader", args);
            }
        }.start();
    }


    /**
     * Removes offline copies once storage permission is granted. Mode 0 removes the given id, and
     * modes 2 and 3 every item of the open playlist or of the queue. The offline menus are
     * resynced afterwards. A granted permission request calls this method again with the same id.
     */
    private void removeOfflineItem(final String itemId) {
        if (mPlaylistFragment == null) {
            return;
        }

        if (!PermissionsManager.isGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionsManager.requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionsManager.PermissionsCallback() {
                @Override
                public void OnRequestPermissionResult(boolean isAllowed) {
                    if (isAllowed)
                        removeOfflineItem(itemId);
                    else {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            DialogHelper.getInstance(activity).setDialogType(7).show();
                        }
                    }
                }
            });
            return;
        }

        new CustomThread() {

            @Override
            protected void doInBackground() {
                if (mPlaylistFragment.getViewMode() == 0) {
                    if (mBaseItem != null) {
                        PlaylistDao.getInstance().removeOfflineItem(itemId);
                    }
                } else if (mPlaylistFragment.getViewMode() == 2) {
                    if (isPlaylistGroupValid(mPlaylistFragment.getCurrentPlaylist())) {
                        PlaylistDao.getInstance().removeOfflineItem(mPlaylistFragment.getCurrentPlaylist().getItems());
                    }
                } else if (mPlaylistFragment.getViewMode() == 3) {
                    if (isPlaylistGroupValid(mPlaylistGroup)) {
                        PlaylistDao.getInstance().removeOfflineItem(mPlaylistGroup.getItems());
                    }
                }
            }

            @Override
            protected void onPostExecute() {
                syncDownloadOffline();
            }
        }.start();
    }

    /**
     * Queues offline downloads on a background thread. singleItem queues just that item; otherwise
     * the queue's items (modes 0 and 3) or the open playlist's items (mode 2). Afterwards, if the
     * item is still the current one in mode 0, its offline button turns into a spinning ring, and
     * the download service is bound.
     */
    private void startOfflineDownload(final BaseItem itemToDownload, final boolean singleItem) {
        new CustomThread() {
            @Override
            protected void doInBackground() {
                PlaylistDao.getInstance().addOfflinePlaylist();

                if (singleItem) {
                    List<BaseItem> offlineItems = new ArrayList<>();
                    offlineItems.add(itemToDownload);
                    startOfflineDownload(offlineItems);
                } else if (mPlaylistFragment.getViewMode() == 0) {
                    startOfflineDownload(mPlaylistGroup.getItems());
                } else if (mPlaylistFragment.getViewMode() == 3) {
                    startOfflineDownload(mPlaylistGroup.getItems());
                } else if (mPlaylistFragment.getViewMode() == 2) {
                    startOfflineDownload(mPlaylistFragment.getCurrentPlaylist().getItems());
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                if (mPlaylistFragment != null && mPlaylistFragment.getViewMode() == 0 && itemToDownload != null && mBaseItem.getId().equals(itemToDownload.getId())) {
                    playlistControllerHolder.downloadOfflineProgress.setVisibility(View.VISIBLE);
                    playlistControllerHolder.downloadOfflineProgress.setIndeterminate(true);
                    playlistControllerHolder.downloadOffline.setVisibility(View.INVISIBLE);
                }

                Redemption.getInstance().bindDownloadManagerService();
            }
        }.start();
    }

    /**
     * For each offline-able item that is not yet DOWNLOADED or ON_DEVICE: a playlist item is added
     * under the reserved offline id, the table row is moved from NORMAL to QUEUED, and
     * OfflineDownloader marks it QUEUED. The update matches only rows still in NORMAL, so rows in
     * other states keep their status. The item id is escaped with DatabaseUtils.sqlEscapeString
     * before it enters the where clause.
     */
    private void startOfflineDownload(List<BaseItem> itemsToDownload) {
        for (BaseItem item : itemsToDownload) {
            String itemId = item.getId();
            ListenOfflineStatus listenOfflineStatus = OfflineDownloader.getInstance().getDownloadStatus(itemId);
            if (!UseType.isOfflineAble(item.getUseTypes()) || listenOfflineStatus == ListenOfflineStatus.DOWNLOADED || listenOfflineStatus == ListenOfflineStatus.ON_DEVICE)
                continue;
            PlaylistItem playlistItem = new PlaylistItem(item, "00000000-0000-0000-0000-000000000000");
            playlistItem.setItemType(2);
            playlistItem.setSynced(true);
            playlistItem.setItemOrder(0);
            item.setDownloadStatus(DownloadStatus.QUEUED);
            PlaylistDao.getInstance().addPlaylistItem(playlistItem);
            PlaylistDao.getInstance().updatePlaylistItem("download_status=" + DownloadStatus.QUEUED.id, "item_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(itemId)) + " AND download_status=" + DownloadStatus.NORMAL.id);
            OfflineDownloader.getInstance().updateDownloadStatus(itemId, ListenOfflineStatus.QUEUED);
        }
    }

    /**
     * The pause view is synced only when the shared player is playing this fragment's current
     * link.
     */
    private void syncAudioControllers() {
        if (MediaPlayerUtils.getInstance().isPlaying(streamingURL)) {
            MediaPlayerUtils.getInstance(activity, playerControlsHolder.playerProgressView)
                    .syncPauseView(playerControlsHolder.playerProgressView, streamingURL, skipPlayingItem);
        }
    }

    /**
     * Refreshes the views for a new track: layout and toolbar, the collapsed bar's text and the
     * artwork. It returns when the fragment is detached from the activity or the playlist
     * fragment.
     */
    private void preparePlayingSong() {
        if (activity == null || mPlaylistFragment == null) {
            return;
        }
        syncPlaylistView();
        setupCollapsedPlayerControls();
        initImageViewsBitmap();
    }

    /**
     * Skipped when serviceContext is set. The collapsed bar shows the title with its explicit mark
     * and the composer.
     */
    private void setupCollapsedPlayerControls() {
        if (serviceContext != null) {
            return;
        }
        if (collapsedPlayerHolder != null) {
            collapsedPlayerHolder.title.setText(UIUtils.validateExplicitContentSymbol(mBaseItem, -1));
            collapsedPlayerHolder.subTitle.setText(mBaseItem.getComposerName());
        }
        if (MediaPlayerUtils.getInstance().isPlaying(streamingURL) && playerControlsHolder != null) {
            MediaPlayerUtils.getInstance(activity, playerControlsHolder.playerProgressView)
                    .syncPauseView(playerControlsHolder.playerProgressView, streamingURL, skipPlayingItem);
        }
    }

    /**
     * Forwards sheet events to sheetCallback and handles the toolbar during a drag. The toolbar is
     * visible in list modes, hidden at full collapse and resynced at full expansion. The collapsed
     * mini bar shows only at offset 0.
     */
    private void setBottomSheetListener() {
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (sheetCallback != null)
                    sheetCallback.onStateChanged(bottomSheet, newState);
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                if (sheetCallback != null) {
                    sheetCallback.onSlide(bottomSheet, slideOffset);
                }
                // isSlidingDown turns true on the first step toward collapsed and is cleared at
                // either end of the drag.
                if (lastSlideValue > slideOffset && !isSlidingDown) {
                    isSlidingDown = true;
                }
                lastSlideValue = slideOffset;

                if (mToolbar != null && mPlaylistFragment != null)
                    mToolbar.setVisibility(mPlaylistFragment.getViewMode() == 0 ? View.GONE : View.VISIBLE);

                if (slideOffset == 0.0f) {
                    isSlidingDown = false;
                    if (mToolbar != null)
                        mToolbar.setVisibility(View.GONE);
                }

                if (slideOffset == 1.0) {
                    syncToolbar();
                    isSlidingDown = false;
                    if (mToolbar != null && mPlaylistFragment != null)
                        mToolbar.setVisibility(mPlaylistFragment.getViewMode() == 0 ? View.GONE : View.VISIBLE);
                }

                collapsedPlayerHolder.itemView.setVisibility(slideOffset == 0.0f ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void initImageViewsBitmap() {
        // Skipped when serviceContext is set or the artwork view is missing.
        if (serviceContext != null || playerImageViewHolder.circularImage == null) {
            return;
        }

        // Artwork loads only when the item's image URL differs, ignoring case, from the last one
        // loaded. Consecutive tracks with the same cover don't reload. Loading starts on the
        // offline path through PlaylistImage, whose onError falls back to the network loader.
        if (!TextUtils.isEmpty(mBaseItem.getImageURL()) && !TextUtils.isEmpty(lastImageURL) && lastImageURL.equalsIgnoreCase(mBaseItem.getImageURL())) {
            return;
        }
        lastImageURL = mBaseItem.getImageURL();

        loadCircularCenterImage(true);
    }

    /**
     * Also loads the blurred backdrop. The offline path first copies the current art into the
     * background view, so the old art stays underneath until onSuccess fades the new art in. The
     * request id joins the item id and destination 1, which onSuccess uses to drop results for
     * other items.
     */
    private void loadCircularCenterImage(boolean inOfflineMode) {
        loadBlurredImage(inOfflineMode);

        if (inOfflineMode) {
            String circularImageURL = Utilities.appendImageMetaData(String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL
                    , mCircularImageSize, mCircularImageSize, mBaseItem.getImageURL()), ImageQuality.LOW);
            playerImageViewHolder.circularImageBackground.setImageDrawable(playerImageViewHolder.circularImage.getDrawable());
            PlaylistImage.getInstance().createImage(circularImageURL, mBaseItem.getImageURL(), mCircularImageSize, 1, generateUniqueId(mBaseItem.getId(), 1), MusicPlayerFragment.this);
        } else {
            // The network path hides the background view and loads the cropped URL with rounded
            // top corners, posted to the UI handler.
            mHandlerUI.post(new Runnable() {
                @Override
                public void run() {
                    playerImageViewHolder.circularImageBackground.setVisibility(View.GONE);
                    String circularImageURL = Utilities.appendImageMetaData(String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL
                            , mCircularImageSize, mCircularImageSize, mBaseItem.getImageURL()), ImageQuality.LOW);

                    Redemption.getInstance().getPicassoClient().load(circularImageURL)
                            .transform(new TopRoundedCornerTransform(5, true))
                            .into(playerImageViewHolder.circularImage);
                }
            });
        }
    }

    /**
     * Thumbnail requests use destination 3. The network path crops the image to a circle whose
     * radius is half the thumbnail edge.
     */
    private void loadThumbImage(boolean inOfflineMode) {
        String imageUrl = Utilities.appendImageMetaData(String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL, mThumbImageSize, mThumbImageSize, mBaseItem.getImageURL()), ImageQuality.LOW);

        if (inOfflineMode) {
            PlaylistImage.getInstance().createImage(imageUrl, mBaseItem.getImageURL(), mThumbImageSize, 3, generateUniqueId(mBaseItem.getId(), 3), MusicPlayerFragment.this);
        } else {
            mHandlerUI.post(new Runnable() {
                @Override
                public void run() {
                    Redemption.getInstance().getPicassoClient().load(imageUrl)
                            .transform(new CircularTransformation(mThumbImageSize / 2))
                            .into(playerImageViewHolder.thumbImage);
                }
            });
        }
    }

    /**
     * Backdrop requests use destination 2. The offline request sends the crop URL without the
     * image-quality suffix; the network path adds the suffix and blurs the image.
     */
    private void loadBlurredImage(boolean inOfflineMode) {
        if (inOfflineMode) {
            String blurredImageBg = String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL,
                    mThumbImageSize, mThumbImageSize, mBaseItem.getImageURL());
            playerImageViewHolder.blurredImageBackground.setImageDrawable(playerImageViewHolder.blurredImage.getDrawable());
            PlaylistImage.getInstance().createImage(blurredImageBg, mBaseItem.getImageURL(), mThumbImageSize, 2, generateUniqueId(mBaseItem.getId(), 2), MusicPlayerFragment.this);
        } else {
            mHandlerUI.post(new Runnable() {
                @Override
                public void run() {
                    String blurredImageURL = Utilities.appendImageMetaData(String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL, mThumbImageSize, mThumbImageSize, mBaseItem.getImageURL()), ImageQuality.LOW);
                    Redemption.getInstance().getPicassoClient().load(blurredImageURL)
                            .transform(new BlurTransformation(activity, 5.0f, true))
                            .into(playerImageViewHolder.blurredImage);
                }
            });
        }
    }


    /**
     * Returns true only when the caller should collapse the sheet. If canDismiss reports true, the
     * playlist fragment stops loading and the screen goes back to the player (mode 0). Otherwise
     * mode 0 collapses the sheet itself, and any list mode steps back to the playlist list (mode
     * 1) and refreshes the toolbar.
     */
    public boolean allowBackPressed() {
        if (mPlaylistFragment != null && mPlaylistFragment.canDismiss()) {
            mPlaylistFragment.cancelDataFetcher();
            mPlaylistFragment.setViewMode(0);
            setMenuItemVisibility(menuItemHolder.addToLibrary, false);
            mPlaylistFragment.setVisibility(View.GONE);
            syncPlaylistView();
            applyLayout();
        } else {
            if (mPlaylistFragment.getViewMode() == 0) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                return true;
            }
            mPlaylistFragment.showPlayListMode(1);
            syncToolbar();
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // While the sheet is expanded, back is always consumed here. Sort mode also ends: the
        // title area comes back and the playlist fragment gets finishSortMode(false).
        if (bottomSheetBehavior != null && bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            if (allowBackPressed()) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }

            if (sortModeStarted) {
                sortModeStarted = false;
                getToolBarHolder().titleContainer.setVisibility(View.VISIBLE);
                getToolBarHolder().buttonContainer.setVisibility(View.GONE);
                syncPlaylistView();
                mPlaylistFragment.finishSortMode(false);
            }
            return true;
        }

        return super.onBackPressed();
    }

    /**
     * In sort mode only hiding is allowed; requests to show are dropped.
     */
    public void setMenuItemVisibility(MenuItem menuItem, boolean isVisible) {
        if (sortModeStarted && isVisible)
            return;
        menuItem.setVisible(isVisible);
    }

    public void setOwnItVisibility(View button, boolean isVisible) {
        if (sortModeStarted && isVisible)
            return;
        button.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * One receiver instance handles all ten actions. RefreshBroadcastReceiver.onReceive dispatches
     * on the action string.
     */
    public void registerBroadcastReceiver() {
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "refresh_action");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "download_completed");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "download_canceled");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "com.samsung.srjo.redemption.pause_playing_stream_action");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "com.samsung.srjo.redemption.prev_stream_action");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "com.samsung.srjo.redemption.next_stream_action");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "refresh_offline_download");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "cancel_offline_download");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "complete_offline_download");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "com.samsung.srjo.redemption.delete_library");
    }

    /**
     * Unregistering a receiver that is not registered throws. That is the case on the first
     * handleOnCreate from onCreate, before the connectivity receiver is registered, so the
     * exception is ignored.
     */
    private void unregisterRefreshBroadcastReceiver() {
        AppBroadcastManager.getInstance().unregisterReceiver(mForceRefreshBroadcastReceiver);
        try {
            activity.unregisterReceiver(mConnectivityReceiver);
        } catch (Exception exception) {
            //ignore unregister receiver exception
        }
    }

    /**
     * Plays the item the user picked in the playlist UI. The background step rebuilds the queue
     * when the group id or the item count differs, then takes the item at itemIndex if it can
     * stream. A non-streamable pick leaves everything as it was.
     */
    @Override
    public void onPlayListItemPlayed(final ItemsGroup itemsGroup, final int itemIndex) {
        new CustomThread() {
            boolean isStreamAble;

            @Override
            protected void doInBackground() {
                if (!mPlaylistGroup.getId().equals(itemsGroup.getId())
                        || mPlaylistGroup.getItemsCount() != itemsGroup.getItemsCount()) {
                    preparePlaylist(itemsGroup);
                }
                isStreamAble = UseType.isStreamAble(mPlaylistGroup.getItems().get(itemIndex));

                if (isStreamAble)
                    mBaseItem = mPlaylistGroup.getItems().get(itemIndex);

                // preparePlaylist set the in-progress flag, and this path never reaches
                // GroupInfoFetcher.onPostExecute, so it is cleared here.
                preparePlaylistInProgress = false;
            }

            @Override
            protected void onPostExecute() {
                if (!isStreamAble)
                    return;

                // The saved resume point is removed, so the picked item starts at zero.
                if (SamPreferencesManager.getInstance().isKeyExist("extra_current_progress")) {
                    SamPreferencesManager.getInstance().removeKey("extra_current_progress");
                }

                initShuffleAndRepeat();
                lastItemPlayedIndex = itemIndex;
                streamingURL = null;

                preparePlayingSong();
                playItem();
            }
        }.start();
    }

    @Override
    public void onPlayListSelected() {
        syncToolbar();
    }

    public void hideToolBarNavigationIcon() {
        mToolbar.setNavigationIcon(null);
    }

    /**
     * Updates titles, then the offline menus, then own-it; nothing happens in sort mode.
     */
    public void syncToolbar() {
        if (sortModeStarted)
            return;
        setToolbarTitles();
        syncDownloadOffline();
        syncOwnIt();
    }

    /**
     * Sets toolbar visibility and the title texts for the current mode. Mode 0 writes into the
     * title area under the artwork; list modes use the toolbar title or its own title area.
     */
    private void setToolbarTitles() {
        if (mPlaylistFragment == null)
            return;
        if (mPlaylistFragment.getViewMode() == 0) {
            mToolbar.setAlpha(1f);
            mToolbar.setTitle(null);
            mToolbar.setSubtitle(null);
            mToolbar.setVisibility(View.GONE);
        } else {
            // List modes show the toolbar only while the sheet is fully expanded.
            if (bottomSheetBehavior != null && bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                mToolbar.setVisibility(View.VISIBLE);
            } else {
                mToolbar.setVisibility(View.GONE);
            }
        }
        if (mPlaylistFragment.getViewMode() == 0) {
            toolbarHolder.titleContainer.setVisibility(View.GONE);
            playerTitleViewHolder.titleContainer.setVisibility(View.VISIBLE);

            //Adds or removes the explicit content flag on the title
            CharSequence title = UIUtils.validateExplicitContentSymbol(mBaseItem, -1);
            playerTitleViewHolder.title.setText(title);
            playerTitleViewHolder.subTitle.setText(mBaseItem.getComposerName());
            handlePriceView();
        } else if (mPlaylistFragment.getViewMode() == 1) {
            toolbarHolder.titleContainer.setVisibility(View.GONE);
            mToolbar.setTitle(R.string.music_playlists_title);
            mToolbar.setSubtitle(null);
        } else if (mPlaylistFragment.getViewMode() == 2) {
            ItemsGroup playList = mPlaylistFragment.getCurrentPlaylist();

            String titleText;
            // A locked playlist shows its title and composer in the toolbar title area, next to
            // the caption from handlePriceView.
            if (playList != null && playList.getItems() != null && playList.isLocked()) {
                mToolbar.setTitle(null);
                mToolbar.setSubtitle(null);
                toolbarHolder.titleContainer.setVisibility(View.VISIBLE);
                toolbarHolder.title.setText(playList.getTitle());
                toolbarHolder.subTitle.setText(playList.getComposerName());
                handlePriceView();
            } else {
                toolbarHolder.titleContainer.setVisibility(View.GONE);
                // A playlist with the reserved offline id gets the offline-playlist title string;
                // any other gets its own title.
                titleText = playList.getId().equals("00000000-0000-0000-0000-000000000000") ? getString(R.string.offline_playlist_title) : playList.getTitle();
                mToolbar.setTitle(titleText);
                mToolbar.setSubtitle(null);
            }
        } else if (mPlaylistFragment.getViewMode() == 3) {
            int itemsCount = 0;
            if (mPlaylistGroup != null && mPlaylistGroup.getItems() != null)
                itemsCount = mPlaylistGroup.getItems().size();
            // The queue subtitle is the item count formatted for music items.
            String subTitleText = Utilities.StringFormatter.applyNewNumberFormatter(activity, itemsCount, StoreType.MUSIC, ItemType.ITEM);
            String titleText;
            boolean isDownloadedOfflineGroup = mPlaylistGroup != null && !TextUtils.isEmpty(mPlaylistGroup.getId()) && mPlaylistGroup.getId().equals("00000000-0000-0000-0000-000000000000");
            if (isDownloadedOfflineGroup) {
                toolbarHolder.titleContainer.setVisibility(View.GONE);
                mToolbar.setTitle(getString(R.string.offline_playlist_title));
                mToolbar.setSubtitle(subTitleText);
            } else {
                // Non-subscribers always get the title area with the queue title, the count and
                // handlePriceView, which hides the caption for them.
                if (!Redemption.getInstance().isSubscribed()) {
                    toolbarHolder.titleContainer.setVisibility(View.VISIBLE);
                    mToolbar.setTitle(null);
                    mToolbar.setSubtitle(null);
                    toolbarHolder.title.setText(mPlaylistGroup.getTitle());
                    toolbarHolder.subTitle.setText(subTitleText);
                    handlePriceView();
                } else {
                    // For a locked queue that is not a mix, the plain toolbar title shows when it
                    // is not downloadable but holds a downloadable item, or when it has no
                    // composer. Otherwise the title area shows title and composer.
                    if (mPlaylistGroup.isLocked() && !mPlaylistGroup.isMix()) {
                        if ((!UseType.isDownloadable(mPlaylistGroup.getUseTypes()) && isItemWithPrice(mPlaylistGroup.getItems()))) {
                            toolbarHolder.titleContainer.setVisibility(View.GONE);
                            titleText = mPlaylistGroup.getId().equals("00000000-0000-0000-0000-000000000000") ? getString(R.string.offline_playlist_title) : mPlaylistGroup.getTitle();
                            mToolbar.setTitle(titleText);
                            mToolbar.setSubtitle(subTitleText);
                        } else if (TextUtils.isEmpty(mPlaylistGroup.getComposerName())) {
                            toolbarHolder.titleContainer.setVisibility(View.GONE);
                            titleText = mPlaylistGroup.getId().equals("00000000-0000-0000-0000-000000000000") ? getString(R.string.offline_playlist_title) : mPlaylistGroup.getTitle();
                            mToolbar.setTitle(titleText);
                            mToolbar.setSubtitle(subTitleText);
                        } else {
                            toolbarHolder.titleContainer.setVisibility(View.VISIBLE);
                            mToolbar.setTitle(null);
                            mToolbar.setSubtitle(null);
                            toolbarHolder.title.setText(mPlaylistGroup.getTitle());
                            toolbarHolder.subTitle.setText(mPlaylistGroup.getComposerName());
                            handlePriceView();
                        }
                    } else {
                        toolbarHolder.titleContainer.setVisibility(View.GONE);
                        titleText = mPlaylistGroup.getId().equals("00000000-0000-0000-0000-000000000000") ? getString(R.string.offline_playlist_title) : mPlaylistGroup.getTitle();
                        // A mix, meaning a queue built by queueing an item, is titled "Mix - "
                        // followed by its title.
                        if (mPlaylistGroup.isMix())
                            titleText = "Mix - " + mPlaylistGroup.getTitle();

                        mToolbar.setTitle(titleText);
                        mToolbar.setSubtitle(subTitleText);
                    }
                }

            }
        }
    }

    /**
     * True when at least one item has a downloadable use type; false for a null or empty list.
     */
    private boolean isItemWithPrice(List<BaseItem> list) {
        if (list != null && !list.isEmpty()) {
            for (BaseItem item : list) {
                if (UseType.isDownloadable(item.getUseTypes()))
                    return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Decides which library and offline menu items show. Non-subscribers see none of them. Mode 0
     * hides both offline actions and lets OfflineDownloader drive the item's own button. Mode 2
     * hands the playlist id to OfflineDownloader. Mode 3 checks in the background whether the
     * queue already exists as a library playlist. Mode 1 hides the offline actions.
     */
    private void syncDownloadOffline() {

        if (mPlaylistFragment == null)
            return;

        if (!Redemption.getInstance().isSubscribed()) {
            //If user does not have subscription hide all save menu items
            setMenuItemVisibility(menuItemHolder.addToLibrary, false);
            setMenuItemVisibility(menuItemHolder.downloadOffline, false);
            setMenuItemVisibility(menuItemHolder.removeOffline, false);
            return;
        }

        if (mPlaylistFragment.getViewMode() == 0) {
            setMenuItemVisibility(menuItemHolder.downloadOffline, false);
            setMenuItemVisibility(menuItemHolder.removeOffline, false);
            OfflineDownloader.getInstance().syncItemStatus(mBaseItem, playlistControllerHolder.downloadOfflineProgress, playlistControllerHolder.downloadOffline);
        } else if (mPlaylistFragment.getViewMode() == 2) {
            OfflineDownloader.getInstance().updatePlaylist(mPlaylistFragment.getCurrentPlaylist().getId(), menuItemHolder.downloadOffline, menuItemHolder.removeOffline);
        } else if (mPlaylistFragment.getViewMode() == 3) {
            // The queue with the reserved offline id shows none of the three actions.
            if (mPlaylistGroup.getId().equals("00000000-0000-0000-0000-000000000000")) {
                setMenuItemVisibility(menuItemHolder.addToLibrary, false);
                setMenuItemVisibility(menuItemHolder.downloadOffline, false);
                setMenuItemVisibility(menuItemHolder.removeOffline, false);
                return;
            }

            new CustomThread() {
                int offlineAbleCount = 0;
                boolean existPlaylist = false;

                @Override
                protected void doInBackground() {
                    // Builds a quoted, comma-separated id list such as 'a','b', with its trailing
                    // comma, for the DAO lookup that also receives the item count.
                    StringBuilder builder = new StringBuilder();
                    for (BaseItem item : mPlaylistGroup.getItems()) {
                        builder.append("'");
                        builder.append(item.getId());
                        builder.append("',");
                        // Comments: Calculate number of offline-able children in a group//
                        if (UseType.isOfflineAble(item.getUseTypes()))
                            ++offlineAbleCount;

                    }

                    existPlaylist = PlaylistDao.getInstance().getPlayLists(builder.toString(), mPlaylistGroup.getItemsCount());
                }

                @Override
                protected void onPostExecute() {
                    // Not yet in the library: only add-to-library shows.
                    if (!existPlaylist) {
                        setMenuItemVisibility(menuItemHolder.addToLibrary, true);
                        setMenuItemVisibility(menuItemHolder.downloadOffline, false);
                        setMenuItemVisibility(menuItemHolder.removeOffline, false);
                    } else {
                        // Comments: If group is already in the library, we can download or remove it//
                        setMenuItemVisibility(menuItemHolder.addToLibrary, false);
                        // The queue gains CONDITIONAL_DOWNLOAD when any item is offline-able and
                        // loses it otherwise. The use type is updated even in sort mode; only the
                        // menu refresh is skipped.
                        if (offlineAbleCount > 0)
                            mPlaylistGroup.setUseType(UseType.CONDITIONAL_DOWNLOAD);
                        else
                            mPlaylistGroup.removeUseType(UseType.CONDITIONAL_DOWNLOAD);
                        if (sortModeStarted)
                            return;
                        OfflineDownloader.getInstance().updatePlaylist(mPlaylistGroup, menuItemHolder.downloadOffline, menuItemHolder.removeOffline, offlineAbleCount);
                    }
                }
            }.start();
        } else {
            setMenuItemVisibility(menuItemHolder.downloadOffline, false);
            setMenuItemVisibility(menuItemHolder.removeOffline, false);
        }
    }

    /**
     * Shows or hides the own-it control and drives its progress. The title-area button is used in
     * mode 0 and the menu action elsewhere.
     */
    private void syncOwnIt() {
        if (mPlaylistFragment == null)
            return;

        int viewMode = mPlaylistFragment.getViewMode();
        //Non-subscribers only see the own it option in sample mode
        if (!Redemption.getInstance().isSubscribed() && !sampleOnly) {
            if (viewMode == 0) {
                setOwnItVisibility(playerTitleViewHolder.ownIt, false);
            } else {
                setMenuItemVisibility(menuItemHolder.ownIt, false);
            }
            return;
        } else if (viewMode == 1) {
            setMenuItemVisibility(menuItemHolder.ownIt, false);
            return;
        } else if (viewMode == 0 && !UseType.isDownloadable(mBaseItem.getUseTypes()) && !UseType.isAlbumOnly(mBaseItem.getUseTypes())) {
            setOwnItVisibility(playerTitleViewHolder.ownIt, false);
            return;
        } else if (viewMode == 3 && !addToQueue && (!mPlaylistGroup.isLocked() || !UseType.isDownloadable(mPlaylistGroup.getUseTypes()))) {
            setMenuItemVisibility(menuItemHolder.ownIt, false);
            return;
        } else if (viewMode == 3 && addToQueue && !UseType.isDownloadable(mPlaylistGroup.getUseTypes())) {
            setMenuItemVisibility(menuItemHolder.ownIt, false);
            return;
        } else if (viewMode == 2 && (!mPlaylistFragment.getCurrentPlaylist().isLocked() || !UseType.isDownloadable(mPlaylistFragment.getCurrentPlaylist().getUseTypes()))) {
            setMenuItemVisibility(menuItemHolder.ownIt, false);
            return;
        }

        // onPrimaryView is true in mode 0, true in mode 2 for a locked playlist, and in mode 3 for
        // a locked queue or a queued mix whose group is downloading. Only the NORMAL case reads
        // it.
        boolean onPrimaryView = false;
        DownloadStatus downloadStatus = DownloadStatus.NORMAL;
        if (viewMode == 0) {
            downloadStatus = SamDownloadManager.getInstance().getItemDownloadStatus(mBaseItem);
            onPrimaryView = true;
        } else if (viewMode == 2) {
            if (isPlaylistGroupValid(mPlaylistFragment.getCurrentPlaylist()) && mPlaylistFragment.getCurrentPlaylist().isLocked()) {
                downloadStatus = SamDownloadManager.getInstance().getGroupDownloadStatus(mPlaylistFragment.getCurrentPlaylist().getItems().get(0).getGroupId());
                onPrimaryView = mPlaylistFragment.getCurrentPlaylist().isLocked();
            }
        } else if (viewMode == 3) {
            if (isPlaylistGroupValid(mPlaylistGroup)) {
                downloadStatus = SamDownloadManager.getInstance().getGroupDownloadStatus(mPlaylistGroup.getItems().get(0).getGroupId());
                onPrimaryView = mPlaylistGroup.isLocked() || addToQueue && downloadStatus == DownloadStatus.DOWNLOADING;
            }
        }

        // DOWNLOADED hides own-it, DOWNLOADING shows determinate progress, QUEUED shows a spinner,
        // and NORMAL shows the icon only on the primary view.
        switch (downloadStatus) {
            case DOWNLOADED:
                if (viewMode == 0) {
                    setOwnItVisibility(playerTitleViewHolder.ownIt, false);
                } else {
                    setMenuItemVisibility(menuItemHolder.ownIt, false);
                }
                break;
            case DOWNLOADING:
                RoundedProgressView downloadProgressView;
                if (viewMode == 0) {
                    setOwnItVisibility(playerTitleViewHolder.ownIt, true);
                    animateRoundedProgressView(true, playerTitleViewHolder.ownIt, R.id.download);
                    downloadProgressView = playerTitleViewHolder.ownItProgressView;
                    playerTitleViewHolder.ownIt.findViewById(R.id.download).setVisibility(View.INVISIBLE);
                } else {
                    setMenuItemVisibility(menuItemHolder.ownIt, true);
                    animateRoundedProgressView(true, menuItemHolder.ownIt, R.id.download);
                    downloadProgressView = menuItemHolder.ownItProgressView;
                    menuItemHolder.ownIt.getActionView().findViewById(R.id.download).setVisibility(View.INVISIBLE);
                }
                // The ring gets the download tag, so a tap cancels the download. Group progress is
                // tracked with a clone of mBaseItem whose id is replaced by the group id of the
                // first item.
                downloadProgressView.setTag(R.id.action_button, R.id.download);
                downloadProgressView.setVisibility(View.VISIBLE);
                downloadProgressView.setIndeterminate(false);

                if (mPlaylistFragment.getViewMode() == 0) {
                    mBaseItem.setDownloadStatus(DownloadStatus.DOWNLOADING);
                    playerTitleViewHolder.ownItProgressView.setIndeterminate(false);
                    SamDownloadManager.getInstance().updateItemDownloadMapAndUI(mBaseItem, playerTitleViewHolder.ownItProgressView);
                } else if (mPlaylistFragment.getViewMode() == 2) {
                    if (isPlaylistGroupValid(mPlaylistFragment.getCurrentPlaylist()) && mPlaylistFragment.getCurrentPlaylist().isLocked()) {
                        BaseItem baseItem = mBaseItem.clone();
                        baseItem.setId(mPlaylistFragment.getCurrentPlaylist().getItems().get(0).getGroupId());
                        mBaseItem.setDownloadStatus(DownloadStatus.DOWNLOADING);
                        menuItemHolder.ownItProgressView.setIndeterminate(false);
                        Redemption.getInstance().getDownloadManager().updateGroupDownloadMapAndUI(baseItem, menuItemHolder.ownItProgressView, false);
                    }
                } else if (viewMode == 3) {
                    if (isPlaylistGroupValid(mPlaylistGroup)) {
                        BaseItem baseItem = mBaseItem.clone();
                        baseItem.setId(mPlaylistGroup.getItems().get(0).getGroupId());
                        mBaseItem.setDownloadStatus(DownloadStatus.DOWNLOADING);
                        menuItemHolder.ownItProgressView.setIndeterminate(false);
                        Redemption.getInstance().getDownloadManager().updateGroupDownloadMapAndUI(baseItem, menuItemHolder.ownItProgressView, false);
                    }
                } else {
                    menuItemHolder.ownItProgressView.setIndeterminate(true);
                }
                break;
            case QUEUED:
                if (viewMode == 0) {
                    setOwnItVisibility(playerTitleViewHolder.ownIt, true);
                    animateRoundedProgressView(true, playerTitleViewHolder.ownIt, R.id.download);
                } else {
                    setMenuItemVisibility(menuItemHolder.ownIt, true);
                    animateRoundedProgressView(true, menuItemHolder.ownIt, R.id.download);
                }
                break;
            case NORMAL:
                if (viewMode == 0) {
                    setOwnItVisibility(playerTitleViewHolder.ownIt, onPrimaryView);
                    animateRoundedProgressView(false, playerTitleViewHolder.ownIt, R.id.download);
                } else {
                    setMenuItemVisibility(menuItemHolder.ownIt, onPrimaryView);
                    animateRoundedProgressView(false, menuItemHolder.ownIt, R.id.download);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Goes back to the playlist list (mode 1) with the playlists title, and resyncs own-it and the
     * offline menus.
     */
    @Override
    public void navigationUp() {
        mPlaylistFragment.showPlayListMode(1);
        toolbarHolder.titleContainer.setVisibility(View.GONE);
        mToolbar.setTitle(R.string.music_playlists_title);
        mToolbar.setSubtitle("");
        syncOwnIt();
        syncDownloadOffline();
    }

    /**
     * Clears the saved resume point, so the next track starts at zero. Repeat off (0) advances
     * with finished=false, which stops at the end of the queue. Repeat one (2) plays the same item
     * again with a fresh link. Any other mode advances only while the view exists.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (SamPreferencesManager.getInstance().isKeyExist("extra_current_progress"))
            SamPreferencesManager.getInstance().removeKey("extra_current_progress");

        if (getRepeatMode() == 0) {
            PlayNextPreviousSong(R.id.next_full, false);
        } else if (getRepeatMode() == 2) {
            streamingURL = null;
            playItem();
        } else if (mContentView != null) {
            PlayNextPreviousSong(R.id.next_full, false);
        }
    }
	@Override
	public void onClick(View v) {
		// Taps are ignored while a load is running.
		if(preparePlaylistInProgress)
			return;
		switch(v.getId())
		{
			case R.id.more_option: {
				// Opens the item options for the current item and queue with option codes 2, 25,
				// 26 and 42. The offline toggle follows showOfflineToggle.
				ItemOptionHelper.getInstance(activity)
						.setItemGroup(mPlaylistGroup)
						.setBaseItem(mBaseItem)
						.setHeaderType(2)
						.showOfflineToggle(showOfflineToggle(mPlaylistGroup, mBaseItem))
                        .addItemOption(2)
                        .addItemOption(25)
                        .addItemOption(26)
						.addItemOption(42)
						.setPlaylistDialogCallBack(this)
						.show();
				break;
			}
			case R.id.download_offline:
			{
				// The offline state is read in the background. DOWNLOADED opens dialog type 3 with
				// a clone of the item, NORMAL opens dialog type 4 with the queue, and any other
				// state opens nothing.
				syncDownloadOffline();
				new CustomThread(){

					ListenOfflineStatus offlineStatus ;
					@Override
					protected void doInBackground() {
						offlineStatus = OfflineDownloader.getInstance().getDownloadStatus(mBaseItem.getId());
					}

					@Override
					protected void onPostExecute() {
						super.onPostExecute();
						if(offlineStatus == ListenOfflineStatus.DOWNLOADED)
							DialogHelper.getInstance(activity)
									.setBaseItem(mBaseItem.clone())
									.setViewMode(mPlaylistFragment.getViewMode())
									.setPlaylistCallback(MusicPlayerFragment.this)
									.setDialogType(3)
									.show();
						else  if(offlineStatus == ListenOfflineStatus.NORMAL)
							DialogHelper.getInstance(activity)
									.setBaseItem(mBaseItem)
									.setPlaylistCallback(MusicPlayerFragment.this)
									.setDialogType(4)
									.setViewMode(mPlaylistFragment.getViewMode())
									.setItemsGroup(mPlaylistGroup)
									.show();
					}
				}.start();

				break;
			}
			case R.id.play_compat:
			case R.id.play_full:
			{
				playItem();
				break;
			}
			case R.id.next_full:
			case R.id.next_compat:
			case R.id.previous_full:
			case R.id.previous_compat:
			{
				// Manual skips use finished=true, so getNextItemIndex wraps around instead of
				// stopping at the end.
				PlayNextPreviousSong(v.getId());
				break;
			}
			case R.id.show_playlist: {
				// Mode 1 opens the playlist list with no group or current item.
				showPlaylistsView(1,null,null);
				ActionHelper.add(activity,mPlaylistGroup,"Show playlist", Scope.MUSIC_PLAYER);
				break;
			}
			case R.id.show_queue: {
				// Mode 3 shows the current queue with the playing item's id.
				showPlaylistsView(3, mPlaylistGroup,mBaseItem.getId());
				ActionHelper.add(activity,mPlaylistGroup,"Show queue",Scope.MUSIC_PLAYER);
				break;
			}
		}
	}
	/**
	 * Does nothing unless the queue has items and the playlist fragment exists. The mode is set
	 * before syncPlaylistView, so the toolbar and layout match the new mode.
	 */
	private void showPlaylistsView(int mode, ItemsGroup playlistGroup, String currentItem) {
		if(isPlaylistGroupValid(mPlaylistGroup) && mPlaylistFragment !=null){
			mPlaylistFragment.setViewMode(mode);
			syncPlaylistView();
			mPlaylistFragment.startPlaylistFragment(this, playlistGroup, currentItem);
			applyLayout();
		}
	}
	private void playItem() {
		// Finds a playable source for mBaseItem and starts it. A non-streamable item plays only in
		// sample mode.
		if(activity != null && activity.isDismissing())
			return ;
		if(mForceRefreshBroadcastReceiver !=null)
		mForceRefreshBroadcastReceiver.reset();
		if(!UseType.isStreamAble(mBaseItem) && !sampleOnly)
			return ;

		// First play of this item (no link and not paused): offline, the cache is asked for a
		// stored link. Without one, the player is released and the progress is zeroed.
		if(TextUtils.isEmpty(streamingURL) && playerControlsHolder!=null && !MediaPlayerUtils.isPaused())
		{
			String url = "";
			if(TextUtils.isEmpty(streamingURL) && !Utilities.isConnected(getProperContext()))
			{
				url = mCachedMediaItems.getCacheManager().getItemStreamLink(mBaseItem);
			}

			if(TextUtils.isEmpty(url)){
				MediaPlayerUtils.getInstance(activity, playerControlsHolder.playerProgressView).release(false);
				playerControlsHolder.playerProgressView.setCurrentDuration(0);
			}else{
				streamingURL = url;
			}
			// In sample mode the sample link replaces any link found, provided the item has
			// samples.
			if(sampleOnly){
				ArrayList<String> samplesLinks = mBaseItem.getSampleLink();
				if(samplesLinks!=null && !samplesLinks.isEmpty())
					streamingURL = Utilities.constructSampleLink(mBaseItem);
			}
		}
		else{
			// Play again
			if(serviceContext !=null){
				MediaPlayerUtils.getInstance(activity, null).release(false);
			}
			if(!Utilities.isConnected(getProperContext()) && MusicPlaybackService.sMusicService !=null
					&& MusicPlaybackService.sMusicService.bufferPercentage() > 0 && TextUtils.isEmpty(streamingURL)){
				streamingURL = MusicPlaybackService.sMusicService.getCurrentItemPath();
				fromRestore = true ;
			}
		}
		// A local offline file takes priority over any remote link.
		if(checkOfflineItem(this.mBaseItem.getId()))
		{
            Log.d("MusicPlayerFragment", "playItem() called checkOfflineItem ["+mBaseItem.getId()+"]");
			if(PermissionsManager.isGranted(getProperContext(), "android.permission.WRITE_EXTERNAL_STORAGE") == false)
			{
				// Without storage permission nothing plays until the user grants it; a grant runs
				// playItem again.
				if (activity != null)
					PermissionsManager.requestPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE",
						new PermissionsManager.PermissionsCallback() {
							@Override
							public void OnRequestPermissionResult(final boolean isSuccess) {
								if (isSuccess)
									playItem();
								else {
									if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE))
										DialogHelper.getInstance(activity)
												.setDialogType(7)
												.show();
								}
							}
						});
			}else {
				new CustomThread() {
					boolean playItem = false;

					@Override
					protected void doInBackground() {
						// A store download plays from its stored local path; any other item plays
						// from its offline file path. History is logged with action 2 for store
						// downloads and 1 otherwise.
						boolean isDownloded = StoreDao.getInstance().checkDownloadedItem(mBaseItem.getId());
						int historyActionCode = isDownloded ? 2:1;
						HistoryDao.getInstance().addHistoryItem(new HistoryItem(mBaseItem,MediaType.AUDIO, historyActionCode));
						if(isDownloded)
						{
							LibraryItem libraryItem = StoreDao.getInstance().getLibraryItem("item_id=? AND item_type=?",new String[]{mBaseItem.getId(),String.valueOf(ItemType.ITEM.getId())});
							streamingURL = libraryItem!=null? libraryItem.getLocalStoredURL():null;
						}else
						{
							streamingURL = Utilities.buildFileOfflinePath(mBaseItem.getId());
						}
                        Log.d("MusicPlayerFragment", "playItem() called streamingURL [" + streamingURL + "]");
						// Decryption details are set only when the service is not already prepared
						// with this path. They are cleared for store downloads and copied from a
						// DOWNLOADED playlist row outside the fixed last-played playlist for
						// offline items. Without such a row the link is dropped and playItem runs
						// again.
						if (MusicPlaybackService.sMusicService == null || !MusicPlaybackService.sMusicService.isPrepared(streamingURL,true))
						{
							if(StoreDao.getInstance().checkDownloadedItem(mBaseItem.getId())) {
								mBaseItem.setEncryptionUUID(null);
								mBaseItem.setEncryptionKey(null);
								mBaseItem.setEncryptionIV(null);
							}
							else {
								PlaylistItem playlistItem = PlaylistDao.getInstance().getPlaylistItem("item_id=? AND download_status=? AND playlist_id!=?", new String[]{mBaseItem.getId(), String.valueOf(DownloadStatus.DOWNLOADED.id), "11111111-1111-1111-1111-111111111111"});
								if (playlistItem == null) {
									streamingURL = null ;
									playItem = true;
									return ;
								}
								mBaseItem.setEncryptionUUID(playlistItem.getEncryptionUUID());
								mBaseItem.setEncryptionKey(playlistItem.getEncryptionKey());
								mBaseItem.setEncryptionIV(playlistItem.getEncryptionIV());
							}
								// The offline play counter is written only when the service is not
								// already preparing this path.
								if (MusicPlaybackService.sMusicService == null || !MusicPlaybackService.sMusicService.isPreparing(streamingURL,true))
									setOfflinePlayerCount(mBaseItem.getId());
						}
                    }

					@Override
					protected void onPostExecute() {
						super.onPostExecute();
                        // handleOnPostGetUrl runs only when playItem was not re-run. The re-run
                        // drops the offline status first, so it takes the streaming path.
                        if (playItem) {
                            OfflineDownloader.getInstance().removeDownloadStatus(mBaseItem.getId());
                            playItem();
                        } else {
                            handleOnPostGetUrl();
                        }
					}
				}.start();
			}
		}
		else if(TextUtils.isEmpty(streamingURL))
		{
			// No link yet: history is logged and a link is fetched. Offline, only a log line is
			// written.
			boolean isDownloaded = StoreDao.getInstance().checkDownloadedItem(mBaseItem.getId());
			int historyActionCode = isDownloaded ? 2:1;
			HistoryDao.getInstance().addHistoryItem(new HistoryItem(mBaseItem,MediaType.AUDIO, historyActionCode));
			if(!Utilities.isConnected(getProperContext()))
			{
				SamLogger.appendLog3("MusicPlayerFragment","unable to connect :: 2184");
			}
			else
			{
				// A second playItem on the same item while its fetch is still running cancels the
				// fetch and resets the progress views instead of starting a second fetch.
				if(mCachedMediaItems.getCacheManager().isFetchingCurrentItem(mBaseItem) && mBaseItem.equals(lastBaseItem))
				{
					Log.d("MusicPlayerFragment", "playItem() called isFetchingCurrentItem ["+mBaseItem.getId()+"]");
					lastBaseItem = null ;
					mCachedMediaItems.getCacheManager().cancelFetchingData(mBaseItem,true);
					if(playerControlsHolder!=null)
					playerControlsHolder.playerProgressView.resetViews(false);
					return ;
				}
				// The seek bar stays disabled while an item's link has not been fetched yet.
				if(mCachedMediaItems.getCacheManager().isUnFetchedItem(mBaseItem) && playerControlsHolder !=null) {
					Log.d("MusicPlayerFragment", "playItem() called isUnFetchedItem ["+mBaseItem.getId()+"]");
					if(playerControlsHolder !=null)
					playerControlsHolder.playerProgressView.enableSeekBar(false);
				}
				lastBaseItem = mBaseItem ;
				// The callback ignores a success for an item that is no longer current. A failure
				// in a one-item queue stops the player; with more items it skips ahead with
				// finished=false.
				mCachedMediaItems.getCacheManager().fetchData(mBaseItem, false, new MediaCacheManager.FetcherCallback() {
					@Override
					public void onFinished(boolean success, BaseItem item) {
						if( success && mBaseItem.equals(item)) {
							// On success the next item is prefetched, the decryption details and
							// link are copied, and the link's time is recorded.
							cacheNextAndPrevSongs();
							mBaseItem.setEncryptionUUID(item.getEncryptionUUID());
							mBaseItem.setEncryptionKey(item.getEncryptionKey());
							mBaseItem.setEncryptionIV(item.getEncryptionIV());
							streamingURL = item.getDownloadLink();
							streamURLTime = System.currentTimeMillis();
							handleOnPostGetUrl();
						}else if(!success){
							if(mPlaylistGroup.getItems().size() == 1){
								MediaPlayerUtils.getInstance().onStopped();
								if(playerControlsHolder!=null)
									playerControlsHolder.roundedProgressViewProgressBar.setVisibility(View.GONE);
							}else{
								PlayNextPreviousSong(R.id.next_full, false);
							}
						}
					}
				});
			}
		}
		else
		{
			// The stream link is refetched once it is older than 1.8 times the track length
			if(!sampleOnly && !fromRestore && System.currentTimeMillis() - streamURLTime > Long.parseLong(((MusicItem)mBaseItem).getLength()) * 1.8f){


				// Example: a length value of 200000 gives a limit of 360000 ms. A link fetched
				// 390000 ms ago is fetched again, with the current offset saved first so that the
				// new link resumes there. Restores and samples skip this check.
				if (MusicPlaybackService.sMusicService != null && MusicPlaybackService.sMusicService.getMediaPlayer()!=null){
					if(SamPreferencesManager.getInstance().isKeyExist("extra_current_progress"))
						SamPreferencesManager.getInstance().removeKey("extra_current_progress");
					SamPreferencesManager.getInstance().setLongForKey("extra_current_progress", MusicPlaybackService.sMusicService.getMediaPlayer().getTimeOffset(), true);
				}
				streamingURL = null;
				streamURLTime = 0 ;
				playItem();
				return ;
			}
			// A fresh enough link is used as it is.
			handleOnPostGetUrl();
		}

		// Any path that reaches the end schedules the notify_library broadcast, sent 500 ms later.
		if(activity!=null)
			sendNotifyAction();
	}

	/**
	 * Returns true only when a playable local file exists for the item. A DOWNLOADED mark whose
	 * file is gone is undone: the status is removed, the link cleared, the table row reset to
	 * NORMAL and deleted, the offline playlist removed and library screens refreshed.
	 */
	public boolean checkOfflineItem(String itemId) {
		ListenOfflineStatus downloadStatus = OfflineDownloader.getInstance().getDownloadStatus(itemId);
		if (downloadStatus == ListenOfflineStatus.DOWNLOADED) {
			if(!new File(Utilities.buildFileOfflinePath(itemId)).exists())
			{
				OfflineDownloader.getInstance().removeDownloadStatus(itemId);
				streamingURL = null;
				streamURLTime = 0 ;
				SyncDao.getInstance().updateItem("tbl_playlist_item_info", "download_status=" + DownloadStatus.NORMAL.id, "item_id='"+itemId+"'");
				SyncDao.getInstance().deleteItem("tbl_playlist_item_info", "item_id='"+itemId+"'");
				PlaylistDao.getInstance().removeOfflinePlaylist();
				Bundle b = new Bundle();
				b.putString("param_id", "00000000-0000-0000-0000-000000000000");
				AppBroadcastManager.getInstance().sendBroadcast("refresh_library",b);
			}
			else
			{
				return true;
			}
		}
		if(downloadStatus == ListenOfflineStatus.ON_DEVICE)
		{
			// An ON_DEVICE mark counts only with a DOWNLOADED store row whose stored path exists.
			// Otherwise the mark is removed.
			LibraryItem dao = StoreDao.getInstance().getLibraryItem("item_id=? AND item_type=?", new String[]{itemId,String.valueOf(ItemType.ITEM.getId())});
			if(dao != null && dao.getDownloadStatus() == DownloadStatus.DOWNLOADED
					&& !TextUtils.isEmpty(dao.getLocalStoredURL())
					&& new File(dao.getLocalStoredURL()).exists())
				return true;
			OfflineDownloader.getInstance().removeDownloadStatus(itemId);
		}
		// Any false result also resyncs the offline menus.
		syncDownloadOffline();
		return false;
	}

	/**
	 * Records a play of an offline item with the current time. isStreamingItem gets true for a
	 * DOWNLOADED item and false for an ON_DEVICE item.
	 */
	private void setOfflinePlayerCount(String itemId) {
		ListenOfflineStatus downloadStatus = OfflineDownloader.getInstance().getDownloadStatus(itemId);
		OfflinePlaylistCounter counterItem = new OfflinePlaylistCounter();
		counterItem.setItemId(itemId);
		counterItem.isStreamingItem(downloadStatus == ListenOfflineStatus.DOWNLOADED);
		counterItem.setPlayedTime(System.currentTimeMillis());
		PlaylistDao.getInstance().addOfflinePlaylistCounter(counterItem);
	}

	/**
	 * Tells the cache which item comes next, so its link can be fetched ahead. This happens only
	 * for queues of two or more items while online. Images are pre-cached only for unlocked
	 * queues, and an index error is logged and ignored.
	 */
	private void cacheNextAndPrevSongs() {
		if(mPlaylistGroup == null || mPlaylistGroup.getItems() == null || mPlaylistGroup.getItems().isEmpty())
			return ;
		if(mPlaylistGroup.getItems().size() <=1 || !Utilities.isConnected(activity) )
			return ;
		if(mPlaylistGroup.getItems().size() == 1){
			mCachedMediaItems.setNextItem(null);
			return ;
		}
			int nextIndex = getNextItemIndex(true,null);
			try{
				BaseItem item = (BaseItem) mPlaylistGroup.getItems().get(nextIndex);
                Log.d("MusicPlayerFragment", "playItem() called nextItem [" + item + "]");
				if(!mPlaylistGroup.isLocked())
					cacheImage(item.getImageURL());
				mCachedMediaItems.setNextItem(item);
			}catch (Exception e)
			{
                Log.d("MusicPlayerFragment", "playItem() called Exception nextItem [" + e + "]");
			}
	}

	/**
	 * Requests the next cover cropped to the artwork size at the lowest quality, passing the
	 * unmodified URL as well.
	 */
	private void cacheImage(String displayPicURL) {
		String SplayPicURL = displayPicURL;
		displayPicURL = String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL,mCircularImageSize,mCircularImageSize,displayPicURL);
		displayPicURL = Utilities.appendImageMetaData(displayPicURL, ImageQuality.VERY_VERY_LOW);
		PlaylistImage.getInstance().createImage(displayPicURL,SplayPicURL,mCircularImageSize, 1);
	}

	/**
	 * Public entry for user skips and for the notification's previous and next actions;
	 * finished=true makes the queue wrap.
	 */
	public void PlayNextPreviousSong(int v) {
		PlayNextPreviousSong(v,true);
	}

    /**
     * Moves to the previous or next item and plays it. finished=false means an automatic advance
     * after completion or a failure, where repeat off stops at the end of the queue. true means a
     * user skip, which wraps around.
     */
    private void PlayNextPreviousSong(int playerButtonId, boolean finished) {
        if (!isPlaylistGroupValid(mPlaylistGroup)) {
            SamLogger.appendLog3("MusicPlayerFragment", "isPlaylistGroupValid()");
            return;
        }

        // The progress display and the saved resume point are cleared, so the new item starts at
        // zero.
        MediaPlayerUtils.getInstance().setPlayerViewProgress(0, 0, 0);

        if (SamPreferencesManager.getInstance().isKeyExist("extra_current_progress")) {
            SamPreferencesManager.getInstance().removeKey("extra_current_progress");
        }

        final boolean isPrevious = (playerButtonId == R.id.previous_full) || (playerButtonId == R.id.previous_compat);
        int index = isPrevious ? getPrevItemIndex() : getNextItemIndex(finished, null);

        SamLogger.appendLog3("MusicPlayerFragment", "PlayNextPreviousSong() called with: index = [" + index + "]");

        // During an automatic advance the seek bar stays disabled until onPlayerStateChanged
        // reports ready.
        if (playerControlsHolder != null && !finished) {
            playerControlsHolder.playerProgressView.enableSeekBar(false);
        }

        // Offline with no downloaded item in the queue: a toast shows and, for an automatic
        // advance, the connectivity receiver is armed to move on after reconnecting.
        if (!Utilities.isConnected(getProperContext()) && index != -1) {
            if (!hasOfflineItem()) {
                UIUtils.showToast(getProperContext(), R.string.no_network_connection_toast);
                SamLogger.appendLog3("MusicPlayerFragment", "listenToConnectivityChange = true");
                if (!finished) {
                    listenToConnectivityChange = true;
                }
                return;
            }
            // A negative index is clamped to 0 and one past the end falls back to the first item.
            BaseItem baseItem = mPlaylistGroup.getItems().get(mPlaylistGroup.getItems().size() > index ? Math.max(index, 0) : 0);
            ListenOfflineStatus offlineStatus = OfflineDownloader.getInstance().getDownloadStatus(baseItem.getId());

            // Offline: skip forward/backward until an item available on the device is found
            final Object[] playedItems = isAllItemsPlayed();
            // Walks in the chosen direction until an item that is ON_DEVICE or DOWNLOADED is
            // found, or the next-index search returns -1. lastItemPlayedIndex moves with each
            // step, so every lookup continues from the last item checked. The played-marks result
            // computed once before the loop is reused.
            while (offlineStatus != ListenOfflineStatus.ON_DEVICE && offlineStatus != ListenOfflineStatus.DOWNLOADED) {
                lastItemPlayedIndex = index;
                index = isPrevious ? getPrevItemIndex() : getNextItemIndex(finished, playedItems);
                if (index == -1) {
                    break;
                }
                baseItem = mPlaylistGroup.getItems().get(mPlaylistGroup.getItems().size() > index ? index : 0);
                offlineStatus = OfflineDownloader.getInstance().getDownloadStatus(baseItem.getId());
            }
            // When a local item was found, the player is released and the progress zeroed before
            // switching to it.
            if ((offlineStatus == ListenOfflineStatus.ON_DEVICE || offlineStatus == ListenOfflineStatus.DOWNLOADED)
                    && (playerControlsHolder != null && playerControlsHolder.playerProgressView != null)) {
                MediaPlayerUtils.getInstance(activity, playerControlsHolder.playerProgressView).release(false);
                playerControlsHolder.playerProgressView.setCurrentDuration(0);
            }
        }

        if (MusicPlaybackService.sMusicService != null) {
            MusicPlaybackService.sMusicService.clearCurrentItemPath();
        }

        listenToConnectivityChange = false;

        // -1 means the queue has ended. The service is set to stop in the background and its
        // notification is hidden. Under repeat off the views are reset and nothing plays.
        if (index == -1 ) {
            SamLogger.appendLog3("MusicPlayerFragment", "PlayNextPreviousSong() called with: RepeatMode = [" + getRepeatMode() + "]");
            MusicPlaybackService.sMusicService.setStopBackgroundServiceOn();
            MusicPlaybackService.sMusicService.hideNotification();
            if (getRepeatMode() == 0) {
                if (playerControlsHolder != null) {
                    playerControlsHolder.playerProgressView.resetViews(false, true);
                }
                return;
            }
        }
        lastItemPlayedIndex = index;

        // An index past the end falls back to the first item.
        mBaseItem = mPlaylistGroup.getItems().get(mPlaylistGroup.getItems().size() > lastItemPlayedIndex ? lastItemPlayedIndex : 0);
        SamLogger.appendLog3("MusicPlayerFragment", "PlayNextPreviousSong() called with: Item id = [" + mBaseItem.getId() + " :: " + mBaseItem.getTitle() + " ]");

        // A non-streamable item is skipped by calling again in the same direction.
        // lastItemPlayedIndex already points at it, so the next call moves past it.
        if (!UseType.isStreamAble(mBaseItem)) {
            SamLogger.appendLog3("MusicPlayerFragment", "PlayNextPreviousSong() called with: !UseType.isStreamAble(...)");
            PlayNextPreviousSong(playerButtonId, finished);
            return;
        }

        // The playlist UI marks the new item and scrolls to it.
        if (mPlaylistFragment != null) {
            mPlaylistFragment.setCurrentPlayingItemId(mBaseItem.getId());
            mPlaylistFragment.scrollTo(lastItemPlayedIndex);
        }

        streamingURL = null;

        preparePlayingSong();

        playItem();
    }

    /**
     * True when any queue item is ON_DEVICE or DOWNLOADED.
     */
    public boolean hasOfflineItem() {
        for (BaseItem item : mPlaylistGroup.getItems()) {
            ListenOfflineStatus offlineStatus = OfflineDownloader.getInstance().getDownloadStatus(item.getId());
            if (offlineStatus == ListenOfflineStatus.ON_DEVICE || offlineStatus == ListenOfflineStatus.DOWNLOADED) {
                return true;
            }
        }
        return false;
    }

    /**
     * After a load, unless an item was only queued, the player view is shown, playback starts, the
     * collapsed bar's loading spinner is hidden and its text filled in.
     */
    private void handleOnPostExecute() {
        if (!addToQueue) {
            prepareMusicPlayerViews();
            playItem();

            collapsedPlayerHolder.progressBar.setVisibility(View.GONE);

            setupCollapsedPlayerControls();
        }
    }

    /**
     * Starts playback, or only prepares it, once a link is known. An empty link releases the
     * player. fromRestore is cleared at the end, so later calls on the same link go through the
     * age check.
     */
    private void handleOnPostGetUrl() {
        if (!TextUtils.isEmpty(streamingURL)) {
            if (playerControlsHolder != null) {
                playerControlsHolder.playerProgressView.enableSeekBar(true);
                playerControlsHolder.roundedProgressViewProgressBar.setVisibility(View.GONE);
                collapsedPlayerHolder.ProgressBarCompat.setVisibility(View.GONE);
            }

            long resumePoint = 0;
            // A saved resume point is shown on the progress view and passed to the player as its
            // start offset.
            if (SamPreferencesManager.getInstance().isKeyExist("extra_current_progress")) {
                resumePoint = SamPreferencesManager.getInstance().getLongValue("extra_current_progress", 0);
                playerControlsHolder.playerProgressView.setCurrentDuration(resumePoint);
            }

            // Playback starts on a fresh start, or on a restore that was playing before. Example:
            // fromRestore true and wasPlaying false start nothing, so a player restored while
            // paused stays paused.
            if (!fromRestore || wasPlaying) {
                // With skipPlayingItem set, only the seek bar and the saved progress are shown and
                // nothing plays.
                if (!skipPlayingItem) {
                    MediaPlayerUtils.getInstance(activity, playerControlsHolder == null ? null : playerControlsHolder.playerProgressView)
                            .playPauseUri(mBaseItem, streamingURL, null
                                    , sampleOnly ? MusicItemType.SAMPLE : MusicItemType.STREAM
                                    , resumePoint);

                    // The resume point is removed once used, so the next track starts at zero.
                    SamPreferencesManager.getInstance().removeKey("extra_current_progress");
                    if (playerControlsHolder != null) {
                        playerControlsHolder.playerProgressView.setCurrentDuration(resumePoint);
                    }

                    // Under shuffle, the slot of the item now playing is marked as played.
                    // Example: order [2,0,1] with item 0 playing marks slot 1.
                    if (getShuffleMode() == 1 && shuffledItemsPlayedIndexes != null) {
                        shuffledItemsPlayedIndexes.put(shuffledItemsIndexes.indexOf(lastItemPlayedIndex), true);
                    }
                } else if (playerControlsHolder != null) {
                    playerControlsHolder.playerProgressView.enableSeekBar(true);
                    if (resumePoint != 0) {
                        playerControlsHolder.playerProgressView.setProgress(resumePoint, Long.parseLong(((MusicItem) mBaseItem).getLength()), 0, MusicItemType.STREAM);
                    }
                }
                // The queue is stored as the last-played playlist only when playback was started
                // or prepared here.
                setLastPlayedItem();
            }
            skipPlayingItem = false;
            if (playerControlsHolder != null) {
                MediaPlayerUtils.getInstance(activity, playerControlsHolder.playerProgressView).syncPauseView(playerControlsHolder.playerProgressView, streamingURL, skipPlayingItem);
                // If the shared player still reports paused, it is told playback started, the
                // views are reset and the current offset is saved as the resume point.
                if (MediaPlayerUtils.isPaused()) {
                    MediaPlayerUtils.getInstance().onStartPlaying(null);
                    playerControlsHolder.playerProgressView.resetViews(true);
                    SamPreferencesManager.getInstance().setLongForKey("extra_current_progress", MusicPlaybackService.sMusicService.getMediaPlayer().getTimeOffset());
                }

                streamURLTime = System.currentTimeMillis();
                skipPlayingItem = false;
            }
        } else {
            MediaPlayerUtils.getInstance(activity, playerControlsHolder.playerProgressView).release();
        }

        fromRestore = false;
    }

    // Stores the current queue as the fixed "last played" playlist
    private void setLastPlayedItem() {

        // Replaces the rows under the fixed last-played id. Both tables are cleared first, then a
        // type-1 playlist and one row per item are written. The loop runs over a clone of the
        // queue. The current item's row also carries its decryption details.
        new CustomThread() {
            @Override
            protected void doInBackground() {
                if (mPlaylistGroup != null && mPlaylistGroup.getItems() != null && !mPlaylistGroup.getItems().isEmpty()) {
                    final ItemsGroup itemsGroup = mPlaylistGroup.clone();

                    SyncDao.getInstance().deleteItem("tbl_playlist_item_info", "playlist_id='11111111-1111-1111-1111-111111111111'");
                    SyncDao.getInstance().deleteItem("tbl_playlist_info", "playlist_id='11111111-1111-1111-1111-111111111111'");

                    final Playlist newPlaylist = new Playlist();
                    newPlaylist.setType(1);
                    newPlaylist.setName(itemsGroup.getTitle());
                    newPlaylist.setPrice(itemsGroup.getPrice());
                    newPlaylist.setCurrency(itemsGroup.getCurrency());
                    newPlaylist.setPlaylistId("11111111-1111-1111-1111-111111111111");
                    newPlaylist.setItemType(ItemType.ITEM);
                    newPlaylist.setLastPlayedItemId(mBaseItem.getId());
                    PlaylistDao.getInstance().addPlaylist(newPlaylist);

                    final List<ContentValues> list = new ArrayList<>();

                    for (final BaseItem item : itemsGroup.getItems()) {
                        PlaylistItem playlistItem = new PlaylistItem(item, "11111111-1111-1111-1111-111111111111");
                        if (mBaseItem.getId().equals(playlistItem.getItemId())) {
                            playlistItem.setEncryptionIV(mBaseItem.getEncryptionIV());
                            playlistItem.setEncryptionKey(mBaseItem.getEncryptionKey());
                            playlistItem.setEncryptionUUID(mBaseItem.getEncryptionUUID());
                        }
                        playlistItem.setPlayListId(newPlaylist.getPlaylistId());
                        playlistItem.setItemType(1);
                        list.add(playlistItem.getContentValues());
                    }

                    if (!list.isEmpty()) {
                        SyncDao.getInstance().addItemMultiple("tbl_playlist_item_info", list);
                    }
                }
            }

        }.start();

    }

    /**
     * Under shuffle, converts the item position into its slot in shuffledItemsIndexes; a position
     * missing from the order is returned unchanged. Example: order [2,0,1] and position 0 give
     * slot 1. With shuffle off the position is returned as it is.
     */
    private int getLastItemPlayedIndex() {
        if (getShuffleMode() == 1) {
            final int lastPlayed = shuffledItemsIndexes.indexOf(lastItemPlayedIndex);
            return lastPlayed < 0 ? lastItemPlayedIndex : lastPlayed;
        }
        return lastItemPlayedIndex;
    }

    /**
     * Returns an item position, or -1 when playback should stop. -1 needs finished=false and
     * repeat off, plus either every slot played or, with shuffle off, the end of the list reached.
     * With shuffle on, running off the end jumps to the first unplayed slot that isAllItemsPlayed
     * reports.
     */
    private int getNextItemIndex(boolean finished, Object[] playedItems) {
        int nextItemIndex = getLastItemPlayedIndex() + 1;

        if (playedItems == null) {
            playedItems = isAllItemsPlayed();
        }

        final boolean allListIsPlayed = (Boolean) playedItems[0];

        if (allListIsPlayed && (getRepeatMode() == 0) && !finished) {
            SamLogger.appendLog3("MusicPlayerFragment", "getNextItemIndex() called with: return = [-1]");
            return -1;
        } else if (!finished && (nextItemIndex >= shuffledItemsIndexes.size()) && getRepeatMode() == 0) {
            if (allListIsPlayed) {
                SamLogger.appendLog3("MusicPlayerFragment", "getNextItemIndex() called with: allListIsPlayed return = [-1]");
                return -1;
            } else if (getShuffleMode() == 0 && nextItemIndex >= shuffledItemsIndexes.size()) {
                SamLogger.appendLog3("MusicPlayerFragment", "getNextItemIndex() called with: PLAY_MODE_SHUFFLE_OFF return = [-1]");
                return -1;
            } else {
                nextItemIndex = (Integer) playedItems[1];
            }
        }

        // The index wraps by the item count with shuffle off, or by the order size with shuffle
        // on. A shuffle slot is then mapped to its item position. Example: shuffle on, order
        // [2,0,1], current position 1 (slot 2) and finished true: slot 3 wraps to 0, which gives
        // position 2.
        if (getShuffleMode() == 0) {
            nextItemIndex = nextItemIndex % mPlaylistGroup.getItemsCount();
        } else {
            nextItemIndex = nextItemIndex % shuffledItemsIndexes.size();
        }

        if (getShuffleMode() == 1) {
            nextItemIndex = shuffledItemsIndexes.get(nextItemIndex);
        }

        return nextItemIndex;
    }

    // Returns {true} when every item was played, else {false, index of the first item still to play}
    private Object[] isAllItemsPlayed() {
        // Without played marks, nothing counts as played and slot 0 is reported.
        if (shuffledItemsPlayedIndexes == null) {
            SamLogger.appendLog3("MusicPlayerFragment", "isAllItemsPlayed() called : shuffledItemsPlayedIndexes == null");
            return new Object[]{false, 0};
        }
        final int count = shuffledItemsIndexes.size();

        SamLogger.appendLog3("MusicPlayerFragment", "isAllItemsPlayed() called :: shuffledItemsIndexes size :" + count);
        int index = -1;

        // Online, the first unmarked slot wins. Offline, an unmarked slot wins only if its item is
        // DOWNLOADED or ON_DEVICE. If none is, the first unmarked slot is returned, and with every
        // slot marked the result is {false, -1} instead of {true}.
        for (int i = 0; i < count; i++) {
            if (!shuffledItemsPlayedIndexes.get(i)) {
                if (Utilities.isConnected(activity)) {
                    SamLogger.appendLog3("MusicPlayerFragment", "isAllItemsPlayed() called : else Object[]{ false, i }");
                    return new Object[]{false, i};
                }
                if (index == -1) {
                    index = i;
                }
                SamLogger.appendLog3("MusicPlayerFragment", "isAllItemsPlayed() called : !Utilities.isConnected");

                String itemID =  mPlaylistGroup.getItems().get(shuffledItemsIndexes.get(i)).getId();
                final ListenOfflineStatus mediaOfflineStatus = OfflineDownloader.getInstance().getDownloadStatus(itemID);
                if (mediaOfflineStatus == ListenOfflineStatus.DOWNLOADED || mediaOfflineStatus == ListenOfflineStatus.ON_DEVICE) {
                    SamLogger.appendLog3("MusicPlayerFragment", "isAllItemsPlayed() called : else Object[]{ false, i }");
                    return new Object[]{false, i};
                }
            }
        }

        if (!Utilities.isConnected(activity)) {
            SamLogger.appendLog3("MusicPlayerFragment", "!Utilities.isConnected(activity, true)");
            return new Object[]{false, index};
        }

        SamLogger.appendLog3("MusicPlayerFragment", "isAllItemsPlayed() called : Object[]{ true }");
        return new Object[]{true};
    }

    /**
     * Steps back one slot and wraps to the end, so it never returns -1. Example: current slot 0 in
     * an order of 4 gives -1 + 4 = 3. Under shuffle the slot is mapped to its item position.
     */
    private int getPrevItemIndex() {
        int prevItemIndex = getLastItemPlayedIndex() - 1;

        if (prevItemIndex < 0) {
            prevItemIndex += shuffledItemsIndexes.size();
        }

        prevItemIndex %= shuffledItemsIndexes.size();

        if (getShuffleMode() == 1) {
            prevItemIndex = shuffledItemsIndexes.get(prevItemIndex);
        }

        return prevItemIndex;
    }

    /**
     * Sends notify_library for the playlist library type 500 ms later on the UI handler.
     */
    public void sendNotifyAction() {
        mHandlerUI.postDelayed(new Runnable() {

            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putInt("param_id", LibraryType.PLAYLIST.id);
                AppBroadcastManager.getInstance().sendBroadcast("notify_library", bundle);
            }
        }, 500);
    }

    /**
     * GROUP-type groups count as locked; ITEM-type groups only when playback was started from a
     * GROUP layout.
     */
    private boolean isLockedItemGroup(final ItemsGroup itemsGroup) {
        if (itemsGroup.getItemTypeEnum() == ItemType.GROUP) {
            return true;
        }
        return streamLayoutType == StreamLayoutType.GROUP && itemsGroup.getItemTypeEnum() == ItemType.ITEM;
    }

    /**
     * Text for the toolbar caption. In mode 0 it is an album-only or listen-only caption, in modes
     * 2 and 3 the formatted item count. It is null otherwise, for example for a downloadable item
     * in mode 0.
     */
    private String getPrice() {
        if (mPlaylistFragment.getViewMode() == 0) {
            if (UseType.isAlbumOnly(mBaseItem.getUseTypes())) {
                return getString(R.string.download_state_caption_album_only);
            }
            if (!UseType.isDownloadable(mBaseItem.getUseTypes())) {
                return getString(R.string.download_state_caption_listen_only);
            }
        } else if (mPlaylistFragment.getViewMode() == 2) {
            if (isPlaylistGroupValid(mPlaylistFragment.getCurrentPlaylist())) {
                final int itemsCount = mPlaylistFragment.getCurrentPlaylist().getItemsCount();
                return Utilities.StringFormatter.applyNewNumberFormatter(activity, itemsCount, StoreType.MUSIC, ItemType.ITEM);
            }
        } else if (mPlaylistFragment.getViewMode() == 3) {
            if (isPlaylistGroupValid(mPlaylistGroup)) {
                final int itemsCount = mPlaylistGroup.getItemsCount();
                return Utilities.StringFormatter.applyNewNumberFormatter(activity, itemsCount, StoreType.MUSIC, ItemType.ITEM);
            }
        }

        return null;
    }

    /**
     * Non-subscribers never see the caption. In mode 0 an empty caption hides it, while other
     * modes show the caption even when it is null.
     */
    private void handlePriceView() {
        if (!Redemption.getInstance().isSubscribed()) {
            toolbarHolder.price.setVisibility(View.GONE);
        } else {
            String price = getPrice();
            if (mPlaylistFragment.getViewMode() == 0 && TextUtils.isEmpty(price)) {
                toolbarHolder.price.setVisibility(View.GONE);
            } else {
                toolbarHolder.price.setVisibility(View.VISIBLE);
                toolbarHolder.price.setText(price);
            }
        }
    }

    /**
     * Once set, the collapsed bar and artwork are not touched, and getProperContext can fall back
     * to this context after the activity is gone.
     */
    public void setServiceContext(Context context) {
        serviceContext = context;
    }

    /**
     * Only in mode 0: adds the item at order 0 with its current download status. On success a
     * toast shows and the playlist's locked status is updated. The thumbnail is rebuilt and
     * followed-playlist screens are refreshed either way.
     */
    @Override
    public void onAddToExistPlaylist(BaseItem baseItem, String id) {

        if (mPlaylistFragment.getViewMode() == 0) {

            PlaylistItem playlistItem;
            playlistItem = new PlaylistItem(baseItem, id);
            playlistItem.setDownloadStatus(PlaylistDao.getInstance().getItemDownloadStatus(playlistItem.getItemId()));

            playlistItem.setItemOrder(0);

            if (PlaylistDao.getInstance().addPlaylistItem(playlistItem) != -1) {
                UIUtils.showToast(activity, R.string.playlist_add_success_message);
                PlaylistDao.getInstance().updatePlaylistLockedStatus(id);
            }

            PlaylistDao.getInstance().createPlaylistThumb(playlistItem.getPlayListId(), true);

            Bundle bundle = new Bundle();
            bundle.putInt("param_id", LibraryViewType.FOLLOWED_PLAYLIST.id);
            AppBroadcastManager.getInstance().sendBroadcast("refresh_downloader", bundle);
        }
    }

    @Override
    public void onCreateNewPlaylist(BaseItem baseItem, String playlistName, boolean fromLongAction, boolean showPlaylistDialog) {

        // fromLongAction is passed on as the playlist's locked flag. With showPlaylistDialog the
        // offline dialog opens as soon as the background save starts, without waiting for it.
        if (showPlaylistDialog) {
            addPlayListToDao(baseItem, playlistName, fromLongAction);
            DialogHelper.getInstance(activity).setBaseItem(baseItem)
                    .setPlaylistCallback(this)
                    .setDialogType(4)
                    .setViewMode(mPlaylistFragment.getViewMode())
                    .setItemsGroup(mPlaylistGroup)
                    .show();
        } else {
            addPlayListToDao(baseItem, playlistName, fromLongAction);
        }
    }

    @Override
    public void onRemoveOfflineItem(String baseItem) {
        removeOfflineItem(baseItem);
    }

    @Override
    public void onCancelDialog(int dialog) {

        // Dialog 5 resyncs the offline menus; dialog 4 stops the offline spinner that
        // startOfflineProcess started.
        if(dialog == 5) {
            syncDownloadOffline();
        } else if(dialog == 4) {
            animateRoundedProgressView(false, menuItemHolder.downloadOffline, R.id.listen_offline);
        }
    }

    @Override
    public void onStartDownloadProcess(final BaseItem baseItem, final boolean isSingleItem) {
        // With storage permission the download is queued at once. A refusal with no rationale left
        // opens dialog 7, and any other refusal stops the offline spinner.
        if (PermissionsManager.isGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            startOfflineDownload(baseItem, isSingleItem);
        } else {

            PermissionsManager.requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    new PermissionsManager.PermissionsCallback() {
                        @Override
                        public void OnRequestPermissionResult(boolean granted) {
                            if (granted) {
                                startOfflineDownload(baseItem, isSingleItem);
                            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                //User do not want to ask again! display settings page.
                                DialogHelper.getInstance(activity).setDialogType(7).show();
                            } else {
                                animateRoundedProgressView(false, menuItemHolder.downloadOffline, R.id.listen_offline);
                            }
                        }
                    });
        }
    }


    /**
     * Picks one of four layouts from orientation and the tablet flag. The content view is
     * invalidated 400 ms later if the fragment is still attached.
     */
    private void applyLayout() {
        if (UIUtils.isLandscape()) {
            if (UIUtils.isTablet()) {
                applyTabletLandscapeLayout();
            } else {
                applyLandscapeLayout();
            }
        } else {
            if (UIUtils.isTablet()) {
                applyTabletPortraitLayout();
            } else {
                applyPortraitLayout();
            }
        }
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (mContentView != null && MusicPlayerFragment.this.isAdded()) {
                    mContentView.invalidate();
                }
            }
        }, 400);
    }

    /**
     * Stacks the parts upward from the bottom edge: controls, separator, file controls, separator,
     * titles, with the artwork above. Example at density 3 with a 1080 px width: a 72 px margin
     * gives artwork of 1080 - 144 = 936 px. A small device loses another 64dp (192 px), leaving
     * 744.
     */
    private void applyPortraitLayout() {

        int separatorHeight = getResources().getDimensionPixelSize(R.dimen.general_1_dp);
        int generalMargin = getResources().getDimensionPixelSize(R.dimen.general_24_dp);
        int doubleGeneralMargin = generalMargin * 2;
        int fabSize = UIUtils.convertDpToPixel(getResources(), 64f);
        int availableHeight;

        mCircularImageSize = UIUtils.getScreenWidth(activity) - doubleGeneralMargin;

        if (smallDevice) {
            mCircularImageSize -= fabSize;
        }

        // Free height is the screen height minus the status bar, the artwork and two margins.
        // Example: 2340 - 72 - 936 - 144 = 1188, so the file controls get 356 px (30%) and the
        // titles 237 px (20%).
        availableHeight = (UIUtils.getScreenHeight(getContext()) - UIUtils.getStatusBarHeight(getContext())) - mCircularImageSize - generalMargin - generalMargin;

        //Set size to the image.
        ViewGroup.LayoutParams imageParams = playerImageViewHolder.circularImage.getLayoutParams();
        imageParams.height = mCircularImageSize;
        imageParams.width = mCircularImageSize;
        playerImageViewHolder.circularImage.setLayoutParams(imageParams);

        ViewGroup.LayoutParams imageBgParams = playerImageViewHolder.circularImageBackground.getLayoutParams();
        imageBgParams.height = mCircularImageSize;
        imageBgParams.width = mCircularImageSize;
        playerImageViewHolder.circularImageBackground.setLayoutParams(imageBgParams);

        RelativeLayout.LayoutParams lp;
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_PARENT_START);
        lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        lp.setMargins(generalMargin, generalMargin, generalMargin, 0);
        relativeViewHolder.playerControllerContainer.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, separatorHeight);
        lp.addRule(RelativeLayout.ABOVE, relativeViewHolder.playerControllerContainer.getId());
        lp.addRule(RelativeLayout.ALIGN_PARENT_START);
        lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        lp.setMargins(generalMargin, 0, generalMargin, 0);
        relativeViewHolder.separator2.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (availableHeight * 0.3));
        lp.addRule(RelativeLayout.ABOVE, relativeViewHolder.separator2.getId());
        lp.addRule(RelativeLayout.ALIGN_PARENT_START);
        lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        lp.setMargins(generalMargin, 0, generalMargin, 0);
        relativeViewHolder.fileControllerContainer.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, separatorHeight);
        lp.addRule(RelativeLayout.ABOVE, relativeViewHolder.fileControllerContainer.getId());
        lp.addRule(RelativeLayout.ALIGN_PARENT_START);
        lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        lp.setMargins(generalMargin, 0, generalMargin, 0);
        relativeViewHolder.separator1.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (availableHeight * 0.2));
        lp.addRule(RelativeLayout.ABOVE, relativeViewHolder.separator1.getId());
        lp.addRule(RelativeLayout.ALIGN_PARENT_START);
        lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        lp.setMargins(generalMargin, 0, generalMargin, 0);
        relativeViewHolder.playerTitlesContainer.setLayoutParams(lp);


        RelativeLayout.LayoutParams props = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        props.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        props.addRule(RelativeLayout.ALIGN_PARENT_START);
        props.addRule(RelativeLayout.ALIGN_PARENT_END);
        props.setMargins(generalMargin, generalMargin, generalMargin, generalMargin);
        relativeViewHolder.imageContainer.setLayoutParams(props);

        props = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, doubleGeneralMargin);
        props.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        props.addRule(RelativeLayout.ALIGN_PARENT_START);
        props.addRule(RelativeLayout.ALIGN_PARENT_END);
        props.addRule(RelativeLayout.ABOVE, relativeViewHolder.playerControllerContainer.getId());
        relativeViewHolder.playlistContainer.setLayoutParams(props);

        relativeViewHolder.separator3.setVisibility(View.GONE);

        relativeViewHolder.relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));


        // The file controllers share the screen width minus the two side margins.
        int targetWidth = UIUtils.getScreenWidth(getContext()) - doubleGeneralMargin;
        playlistControllerHolder.calculateControllerWidth(targetWidth);
    }

    /**
     * Same stack as the phone portrait layout, with side margins four times the base margin.
     * Example at density 2 with a 1600 px width: a 48 px margin gives 192 px side margins and
     * artwork of 1600 - 384 = 1216 px.
     */
    private void applyTabletPortraitLayout() {
        int separatorHeight = getResources().getDimensionPixelSize(R.dimen.general_1_dp);
        int generalMargin = getResources().getDimensionPixelSize(R.dimen.general_24_dp);
        int doubleGeneralMargin = generalMargin * 2;
        int quadMargin = doubleGeneralMargin * 2;
        int availableHeight;

        mCircularImageSize = UIUtils.getScreenWidth(activity);
        mCircularImageSize -= (quadMargin * 2);

        availableHeight = (UIUtils.getScreenHeight(getContext()) - UIUtils.getStatusBarHeight(getContext())) - mCircularImageSize - doubleGeneralMargin;


        //Set size to the image.
        ViewGroup.LayoutParams imageParams = playerImageViewHolder.circularImage.getLayoutParams();
        imageParams.height = mCircularImageSize;
        imageParams.width = mCircularImageSize;
        playerImageViewHolder.circularImage.setLayoutParams(imageParams);

        ViewGroup.LayoutParams imageBgParams = playerImageViewHolder.circularImageBackground.getLayoutParams();
        imageBgParams.height = mCircularImageSize;
        imageBgParams.width = mCircularImageSize;
        playerImageViewHolder.circularImageBackground.setLayoutParams(imageBgParams);

        RelativeLayout.LayoutParams lp;
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_PARENT_START);
        lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        lp.setMargins(quadMargin, doubleGeneralMargin, quadMargin, generalMargin);
        relativeViewHolder.playerControllerContainer.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, separatorHeight);
        lp.addRule(RelativeLayout.ABOVE, relativeViewHolder.playerControllerContainer.getId());
        lp.addRule(RelativeLayout.ALIGN_PARENT_START);
        lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        lp.setMargins(quadMargin, 0, quadMargin, 0);
        relativeViewHolder.separator2.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (availableHeight * 0.3));
        lp.addRule(RelativeLayout.ABOVE, relativeViewHolder.separator2.getId());
        lp.addRule(RelativeLayout.ALIGN_PARENT_START);
        lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        lp.setMargins(quadMargin, 0, quadMargin, 0);
        relativeViewHolder.fileControllerContainer.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, separatorHeight);
        lp.addRule(RelativeLayout.ABOVE, relativeViewHolder.fileControllerContainer.getId());
        lp.addRule(RelativeLayout.ALIGN_PARENT_START);
        lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        lp.setMargins(quadMargin, 0, quadMargin, 0);
        relativeViewHolder.separator1.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (availableHeight * 0.2));
        lp.addRule(RelativeLayout.ABOVE, relativeViewHolder.separator1.getId());
        lp.addRule(RelativeLayout.ALIGN_PARENT_START);
        lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        lp.setMargins(quadMargin, 0, quadMargin, 0);
        relativeViewHolder.playerTitlesContainer.setLayoutParams(lp);


        RelativeLayout.LayoutParams props = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        props.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        props.addRule(RelativeLayout.ALIGN_PARENT_START);
        props.addRule(RelativeLayout.ALIGN_PARENT_END);
        props.setMargins(quadMargin, generalMargin, quadMargin, generalMargin);
        relativeViewHolder.imageContainer.setLayoutParams(props);

        props = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        props.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        props.addRule(RelativeLayout.ALIGN_PARENT_START);
        props.addRule(RelativeLayout.ALIGN_PARENT_END);
        props.addRule(RelativeLayout.ABOVE, relativeViewHolder.playerControllerContainer.getId());
        relativeViewHolder.playlistContainer.setLayoutParams(props);

        relativeViewHolder.separator3.setVisibility(View.GONE);

        relativeViewHolder.relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));


        int targetWidth = UIUtils.getScreenWidth(getContext()) - quadMargin - (quadMargin);
        playlistControllerHolder.calculateControllerWidth(targetWidth);
    }


    /**
     * Artwork on the left, sized from the height: screen height minus the status bar minus two
     * margins. A small device loses two more margins and gets doubled top and single bottom
     * margins. The right column sits after a vertical separator and uses the screen height as its
     * width.
     */
    private void applyLandscapeLayout() {
        int separatorHeight = getResources().getDimensionPixelSize(R.dimen.general_1_dp);
        int generalMargin = getResources().getDimensionPixelSize(R.dimen.general_24_dp);
        int doubleGeneralMargin = generalMargin * 2;
        int topMargin = generalMargin;
        int bottomMargin = 0;
        int availableHeight;
        int physicalScreenHeight;

        availableHeight = UIUtils.getScreenHeight(getContext()) - UIUtils.getStatusBarHeight(getContext());

        physicalScreenHeight = UIUtils.getScreenHeight(getContext());

        mCircularImageSize = availableHeight - doubleGeneralMargin;

        if (smallDevice) {
            mCircularImageSize -= (doubleGeneralMargin);
            topMargin = generalMargin + generalMargin;
            bottomMargin = generalMargin;
        }

        //Set size to the image.
        ViewGroup.LayoutParams imageParams = playerImageViewHolder.circularImage.getLayoutParams();
        imageParams.height = mCircularImageSize;
        imageParams.width = mCircularImageSize;
        playerImageViewHolder.circularImage.setLayoutParams(imageParams);

        ViewGroup.LayoutParams imageBgParams = playerImageViewHolder.circularImageBackground.getLayoutParams();
        imageBgParams.height = mCircularImageSize;
        imageBgParams.width = mCircularImageSize;
        playerImageViewHolder.circularImageBackground.setLayoutParams(imageBgParams);

        RelativeLayout.LayoutParams lp;
        lp = new RelativeLayout.LayoutParams(mCircularImageSize, mCircularImageSize);
        lp.addRule(RelativeLayout.ALIGN_PARENT_START);
        lp.setMargins(generalMargin, topMargin, generalMargin, topMargin);
        relativeViewHolder.imageContainer.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(separatorHeight, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.END_OF, relativeViewHolder.imageContainer.getId());
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.topMargin = generalMargin;
        lp.bottomMargin = generalMargin;
        lp.setMarginEnd(generalMargin);
        lp.setMarginStart(0);

        relativeViewHolder.separator1.setLayoutParams(lp);


        lp = new RelativeLayout.LayoutParams(physicalScreenHeight, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.END_OF, relativeViewHolder.separator1.getId());
        lp.topMargin = 0;
        lp.bottomMargin = bottomMargin;
        lp.setMarginEnd(generalMargin);
        lp.setMarginStart(0);

        relativeViewHolder.playerControllerContainer.setLayoutParams(lp);

        // Titles take 24% of the artwork edge and file controls 34%. Example: 900 px artwork gives
        // 216 px and 306 px.
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (mCircularImageSize * 0.24));
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        lp.addRule(RelativeLayout.END_OF, relativeViewHolder.separator1.getId());
        lp.topMargin = generalMargin;
        lp.bottomMargin = 0;
        lp.setMarginEnd(generalMargin);
        lp.setMarginStart(0);

        relativeViewHolder.playerTitlesContainer.setLayoutParams(lp);

        relativeViewHolder.separator3.setVisibility(View.VISIBLE);
        lp = new RelativeLayout.LayoutParams(physicalScreenHeight, separatorHeight);
        lp.addRule(RelativeLayout.BELOW, relativeViewHolder.playerTitlesContainer.getId());
        lp.addRule(RelativeLayout.END_OF, relativeViewHolder.separator1.getId());
        lp.topMargin = 0;
        lp.bottomMargin = 0;
        lp.setMarginEnd(generalMargin);
        lp.setMarginStart(0);

        relativeViewHolder.separator3.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(physicalScreenHeight, (int) (mCircularImageSize * 0.34));
        lp.addRule(RelativeLayout.BELOW, relativeViewHolder.separator3.getId());
        lp.addRule(RelativeLayout.END_OF, relativeViewHolder.separator1.getId());
        lp.topMargin = 0;
        lp.bottomMargin = 0;
        lp.setMarginEnd(generalMargin);
        lp.setMarginStart(0);

        relativeViewHolder.fileControllerContainer.setLayoutParams(lp);


        lp = new RelativeLayout.LayoutParams(physicalScreenHeight, separatorHeight);
        lp.addRule(RelativeLayout.BELOW, relativeViewHolder.fileControllerContainer.getId());
        lp.addRule(RelativeLayout.END_OF, relativeViewHolder.separator1.getId());
        lp.topMargin = 0;
        lp.bottomMargin = 0;
        lp.setMarginEnd(generalMargin);
        lp.setMarginStart(0);

        relativeViewHolder.separator2.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, availableHeight);
        relativeViewHolder.playlistContainer.setLayoutParams(lp);
        relativeViewHolder.relativeLayout.getLayoutParams().height = availableHeight;

        // In modes 3 and 1 the layout is shortened by the peek player height; in other modes it
        // fills the free height.
        if (mPlaylistFragment != null && (mPlaylistFragment.getViewMode() == 3 || mPlaylistFragment.getViewMode() == 1)) {
            relativeViewHolder.relativeLayout.getLayoutParams().height = availableHeight - getResources().getDimensionPixelSize(R.dimen.peek_player_height);
        } else {
            relativeViewHolder.relativeLayout.getLayoutParams().height = availableHeight;
        }


        // The file controllers share the width left after the artwork and four margins.
        int targetWidth = UIUtils.getScreenWidth(getContext()) - mCircularImageSize - doubleGeneralMargin - (doubleGeneralMargin);
        playlistControllerHolder.calculateControllerWidth(targetWidth);
    }

    /**
     * Tablet landscape: the artwork loses four more margins, and its top and bottom margins become
     * three base margins. The file controls centre in the column between two separators, with
     * titles above and playback controls below.
     */
    private void applyTabletLandscapeLayout() {
        int separatorHeight = getResources().getDimensionPixelSize(R.dimen.general_1_dp);
        int generalMargin = getResources().getDimensionPixelSize(R.dimen.general_24_dp);
        int doubleGeneralMargin = generalMargin * 2;
        int topMargin;
        int bottomMargin;
        int availableHeight;
        int physicalScreenHeight;

        availableHeight = UIUtils.getScreenHeight(getContext()) - UIUtils.getStatusBarHeight(getContext());

        physicalScreenHeight = UIUtils.getScreenHeight(getContext());

        mCircularImageSize = availableHeight - doubleGeneralMargin;


        if (UIUtils.isTablet()) {
            mCircularImageSize -= (doubleGeneralMargin * 2);
            topMargin = bottomMargin = generalMargin + doubleGeneralMargin;
        } else {
            topMargin = bottomMargin = generalMargin;
        }


        //Set size to the image.
        ViewGroup.LayoutParams imageParams = playerImageViewHolder.circularImage.getLayoutParams();
        imageParams.height = mCircularImageSize;
        imageParams.width = mCircularImageSize;
        playerImageViewHolder.circularImage.setLayoutParams(imageParams);

        ViewGroup.LayoutParams imageBgParams = playerImageViewHolder.circularImageBackground.getLayoutParams();
        imageBgParams.height = mCircularImageSize;
        imageBgParams.width = mCircularImageSize;
        playerImageViewHolder.circularImageBackground.setLayoutParams(imageBgParams);

        RelativeLayout.LayoutParams lp;
        lp = new RelativeLayout.LayoutParams(mCircularImageSize, mCircularImageSize);
        lp.addRule(RelativeLayout.ALIGN_PARENT_START);
        lp.setMargins(generalMargin, topMargin, generalMargin, topMargin);
        relativeViewHolder.imageContainer.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(separatorHeight, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.END_OF, relativeViewHolder.imageContainer.getId());
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.setMarginStart(0);
        lp.setMarginEnd(generalMargin);
        lp.topMargin = topMargin;
        lp.bottomMargin = bottomMargin;
        relativeViewHolder.separator1.setLayoutParams(lp);


        lp = new RelativeLayout.LayoutParams(physicalScreenHeight, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The file controls are centred in the parent and placed after the vertical separator; the
        // other parts of the column are arranged relative to them.
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, relativeViewHolder.separator3.getId());
        lp.addRule(RelativeLayout.END_OF, relativeViewHolder.separator1.getId());
        lp.topMargin = doubleGeneralMargin;
        lp.bottomMargin = doubleGeneralMargin;

        relativeViewHolder.fileControllerContainer.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(physicalScreenHeight, separatorHeight);
        lp.addRule(RelativeLayout.BELOW, relativeViewHolder.fileControllerContainer.getId());
        lp.addRule(RelativeLayout.END_OF, relativeViewHolder.separator1.getId());
        lp.setMarginEnd(generalMargin);
        lp.bottomMargin = doubleGeneralMargin;
        relativeViewHolder.separator2.setLayoutParams(lp);

        relativeViewHolder.separator3.setVisibility(View.VISIBLE);
        lp = new RelativeLayout.LayoutParams(physicalScreenHeight, separatorHeight);
        lp.addRule(RelativeLayout.ABOVE, relativeViewHolder.fileControllerContainer.getId());
        lp.addRule(RelativeLayout.END_OF, relativeViewHolder.separator1.getId());
        lp.setMarginEnd(generalMargin);
        relativeViewHolder.separator3.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ABOVE, relativeViewHolder.separator3.getId());
        lp.addRule(RelativeLayout.END_OF, relativeViewHolder.separator1.getId());
        lp.bottomMargin = doubleGeneralMargin;
        lp.setMarginEnd(generalMargin);
        relativeViewHolder.playerTitlesContainer.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(physicalScreenHeight, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, relativeViewHolder.separator2.getId());
        lp.addRule(RelativeLayout.END_OF, relativeViewHolder.separator1.getId());
        lp.setMarginEnd(generalMargin);
        relativeViewHolder.playerControllerContainer.setLayoutParams(lp);

        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, availableHeight);
        relativeViewHolder.playlistContainer.setLayoutParams(lp);

        if (mPlaylistFragment != null && (mPlaylistFragment.getViewMode() == 3 || mPlaylistFragment.getViewMode() == 1)) {
            relativeViewHolder.relativeLayout.getLayoutParams().height = availableHeight - getResources().getDimensionPixelSize(R.dimen.peek_player_height);
        } else {
            relativeViewHolder.relativeLayout.getLayoutParams().height = availableHeight;
        }


        int targetWidth = UIUtils.getScreenWidth(getContext()) - mCircularImageSize - doubleGeneralMargin - (doubleGeneralMargin);
        playlistControllerHolder.calculateControllerWidth(targetWidth);
    }

    /**
     * Prefers the activity. When detached it falls back to serviceContext, and then to the running
     * playback service.
     */
    @Override
    public Context getProperContext() {
        SamLogger.appendLog2("MusicPlayerFragment", "getProperContext() called activity: " + activity + " serviceContext:" + serviceContext);
        if (activity == null)
            return serviceContext == null ? MusicPlaybackService.sMusicService : serviceContext;
        return activity;
    }


    /**
     * Drops results whose id doesn't match the current item and destination, so a late load for an
     * earlier track cannot overwrite the art. Destination 2 is the blurred backdrop, 3 the
     * thumbnail, and 1 the centre art. Centre art also starts the thumbnail load, so the thumbnail
     * follows it.
     */
    @Override
    public void onSuccess(Bitmap bitmap, int imageDestination, String uniqueId) {
        if (!generateUniqueId(mBaseItem.getId(), imageDestination).equals(uniqueId)) {
            return;
        }
        if (imageDestination == 2) {
            playerImageViewHolder.blurredImage.setImageBitmap(bitmap);
            AnimationUtils.applyFadeInAnimations(playerImageViewHolder.blurredImageBackground, 500);
        } else if (imageDestination == 3) {
            playerImageViewHolder.thumbImage.setImageBitmap(bitmap);
        } else if (imageDestination == 1) {
            loadThumbImage(true);
            playerImageViewHolder.circularImage.setImageBitmap(bitmap);
            AnimationUtils.applyFadeInAnimations(playerImageViewHolder.circularImageBackground, 500);
        }
    }

    /**
     * A failed offline load retries the same destination through the network loader.
     */
    @Override
    public void onError(Bitmap bitmap, int imageDestination, String uniqueId) {
        if (imageDestination == 2) {
            loadBlurredImage(false);
        } else if (imageDestination == 3) {
            loadThumbImage(false);
        } else if (imageDestination == 1) {
            loadCircularCenterImage(false);
        }
    }

    /**
     * Loads the group to play and builds the queue on a background thread. It has three sources:
     * the downloaded children of a GROUP when offline, a network request for a playlist or a
     * group, or no request at all.
     */
    private class GroupInfoFetcher extends AsyncTask<Void, Void, ItemsGroup> {

        private boolean ignoreRequest;

        GroupInfoFetcher(boolean ignoreRequest) {
            this.ignoreRequest = ignoreRequest;
            // The in-progress flag is set at construction, so startGroupPlaying, startDataFetcher
            // and onClick are blocked until onPostExecute.
            preparePlaylistInProgress = true;
        }

        @Override
        protected ItemsGroup doInBackground(Void... params) {
            try {
                ItemsGroup itemsGroup = null;
                // Offline with fetching wanted, the downloaded children come from the library and
                // playlist tables under the item's group id, or its own id. They are merged
                // through a HashSet so an item found in both appears once, with the order given by
                // the set's iteration.
                if (ignoreRequest == false && mItemsGroup.getItemTypeEnum() == ItemType.GROUP && !Utilities.isConnected()) {
                    String parentId;

                    if (TextUtils.isEmpty(mBaseItem.getGroupId())) {
                        parentId = mBaseItem.getId();
                    } else {
                        parentId = mBaseItem.getGroupId();
                    }

                /* Get all child items of parent 'id' which is downloaded */
                    Set<BaseItem> baseItems = new HashSet<>();

                /* Within library downloads */
                    List<BaseItem> itemsList = StoreDao.getInstance().getLibraryItems(
                            "group_id=? AND item_type=? AND store_type=? AND download_status=?",
                            new String[]{parentId, String.valueOf(ItemType.ITEM.id),
                                    String.valueOf(StoreType.MUSIC.id),
                                    String.valueOf(DownloadStatus.DOWNLOADED.getId())},
                            ItemType.GROUP, StoreType.MUSIC);
                    baseItems.addAll(itemsList);
                    itemsList.clear();


                /* Under playlist tab downloads */
                    List<BaseItem> baseItemList = PlaylistDao.getInstance().getPlaylistItemAsBaseItems
                            ("group_id=? AND download_status=?",
                                    new String[]{parentId, String.valueOf(DownloadStatus.DOWNLOADED.id)});

                    baseItems.addAll(baseItemList);
                    baseItemList.clear();
                    baseItemList.addAll(baseItems);

                    itemsGroup = new ItemsGroup();
                    itemsGroup.setCoverURL(mBaseItem.getCoverURL());
                    itemsGroup.setTitle(mBaseItem.getTitle());
                    itemsGroup.setImageURL(mBaseItem.getImageURL());
                    itemsGroup.setId(mBaseItem.getId());
                    itemsGroup.setComposerName(mBaseItem.getComposerName());
                    itemsGroup.setItems(baseItemList);
                    itemsGroup.setItemsCount(baseItemList.size());
                } else if (ignoreRequest == false) {
                    String url;
                    String id;
                    if (mItemsGroup.getItemTypeEnum() == ItemType.PLAYLIST) {
                        // The playlist id is derived only once: the group id when playback started
                        // from a GROUP layout, otherwise the item id.
                        if (TextUtils.isEmpty(lastPlayListId)) {
                            lastPlayListId = streamLayoutType == StreamLayoutType.GROUP ? mItemsGroup.getId() : mBaseItem.getId();
                        }
                        url = SamConstants.ServicesConstants.PLAYLIST_URL;
                        id = lastPlayListId;
                    } else {
                        if (TextUtils.isEmpty(mBaseItem.getGroupId())) {
                            id = mBaseItem.getId();
                        } else {
                            id = mBaseItem.getGroupId();
                        }
                        url = SamConstants.ServicesConstants.GROUP_URL;
                    }

                    url = String.format(url, id);
                    // Paging parameters are appended and both set to 0, so the request ends in
                    // &p=0&s=0.
                    url += "&p=%s&s=%s";

                    int loadCount = 0;
                    String itemsGroupJSON = Utilities.HTTPUtils.callExternalURL(String.format(url, loadCount, loadCount), Utilities.HTTPUtils.generateDeviceInfoHeaders(Redemption.getInstance(), true));
                    // An empty response, or a cancelled task, returns null without touching the
                    // queue.
                    if (!TextUtils.isEmpty(itemsGroupJSON) && !isCancelled()) {
                        ObjectMapper objectMapper = JsonMapper.getObjectMapper();
                        JSONResponseWrapper<GroupsCategory> jsonResponse =
                                objectMapper.readValue(itemsGroupJSON,
                                        new TypeReference<JSONResponseWrapper<GroupsCategory>>() {
                                        });

                        // A non-success status leaves itemsGroup null, which preparePlaylist
                        // rejects, so the old queue stays.
                        if (jsonResponse.status == APIResponseStatus.SUCCESS) {
                            GroupsCategory group = jsonResponse.result;
                            itemsGroup = null;
                            if (group != null &&
                                    group.getGroupList() != null &&
                                    !group.getGroupList().isEmpty())
                                itemsGroup = group.getGroupList().get(0);

                            if (itemsGroup != null) {
                                // The server group takes the type of the received group, so the
                                // type rules in preparePlaylist still apply.
                                itemsGroup.setItemTypeEnum(mItemsGroup.getItemTypeEnum());
                            }
                        }
                    } else {
                        return null;
                    }
                } else {
                    // Cache-only: user playlists are read from the playlist table, and other
                    // groups are cloned as given.
                    if (mItemsGroup != null && mItemsGroup.getItemTypeEnum() == ItemType.USER_PLAYLIST) {
                        itemsGroup = PlaylistDao.getInstance().getPlaylistGroup("playlist_id=?", new String[]{mItemsGroup.getId()});
                    } else {
                        itemsGroup = mItemsGroup.clone();
                    }
                }
                // preparePlaylist runs here, off the UI thread. A null or empty group leaves the
                // previous queue untouched.
                preparePlaylist(itemsGroup);
                return itemsGroup;
            } catch (Exception ex) {
                // Any exception is logged and the task returns null.
                Log.d("MusicPlayerFragment", "doInBackground() called with: params = [" + preparePlaylistInProgress + "]");
            }
            return null;
        }

        /**
         * Resets the per-load flags and shows the result on the UI thread.
         */
        @Override
        protected void onPostExecute(ItemsGroup result) {
            super.onPostExecute(result);
            localeChanged = false;
            // After queueing without a refetch, the stored last-played playlist is rewritten and
            // the player view restored. If the queued item is the current one, it is replayed with
            // a fresh link.
            if (addToQueue && !fetchData) {
                setLastPlayedItem();
                mPlaylistFragment.setViewMode(0);
                mPlaylistFragment.setVisibility(View.GONE);
                syncPlaylistView();
                if (mBaseItem.getId().equals(mQueueBaseItem.getId())) {
                    streamingURL = null;
                    streamURLTime = 0;
                    playItem();
                }
            }
            // A non-null result opens the player and plays. With no result, the no-data toast
            // shows only when the in-progress flag is already clear.
            if (result != null) {
                handleOnPostExecute();
            } else {
                if (!preparePlaylistInProgress)
                    UIUtils.showToast(activity, R.string.no_data_found);
            }
            preparePlaylistInProgress = false;
            // A queue built while queueing is marked as a mix, which gives it the mix title in the
            // toolbar. The queueing state is cleared afterwards.
            if (mPlaylistGroup != null)
                mPlaylistGroup.setMix(addToQueue);
            addToQueue = false;
            mQueueBaseItem = null;
        }
    }

    /**
     * Buffering (2) shows the loading spinners. Ready (3) enables seeking and hides them. Idle (1)
     * and ended (4) only log.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case 1:
                Log.i("MusicPlayerFragment", "State: IDLE");
                break;
            case 2:
                Log.i("MusicPlayerFragment", "State: BUFFERING");
                if (playerControlsHolder != null) {
                    playerControlsHolder.roundedProgressViewProgressBar.setVisibility(View.VISIBLE);
                    collapsedPlayerHolder.ProgressBarCompat.setVisibility(View.VISIBLE);
                }
                break;
            case 3:
                Log.i("MusicPlayerFragment", "State: Ready: " + playWhenReady);
                if (playerControlsHolder != null) {
                    playerControlsHolder.playerProgressView.enableSeekBar(true);
                    playerControlsHolder.roundedProgressViewProgressBar.setVisibility(View.GONE);
                    collapsedPlayerHolder.ProgressBarCompat.setVisibility(View.GONE);
                }
                break;
            case 4:
                Log.i("MusicPlayerFragment", "State: ENDED");
                break;
        }
    }


    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        SamLogger.appendLog3("MusicPlayerFragment", "MusicPlayerFragment" + " :: onError() called with: " + "what = [" + what + "], extra = [" + extra + "]");
        // 404: a toast shows, the link is cleared, the offline state is checked again, and the
        // player and progress views are reset.
        if (what == 404) {
            UIUtils.showToast(activity, R.string.file_removed_message);
            streamingURL = null;
            streamURLTime = 0;
            checkOfflineItem(mBaseItem.getId());
            if (playerControlsHolder != null) {
                MediaPlayerUtils.getInstance(activity, playerControlsHolder.playerProgressView).release(false);
                playerControlsHolder.playerProgressView.setCurrentDuration(0L);
                playerControlsHolder.playerProgressView.resetViews(false, true);
                playerControlsHolder.playerProgressView.resetProgress(true);
                playerControlsHolder.roundedProgressViewProgressBar.setVisibility(View.GONE);
                collapsedPlayerHolder.ProgressBarCompat.setVisibility(View.GONE);
            }
        }
        // 403: the cached link for the item is dropped and playItem fetches a new one.
        if (what == HttpsURLConnection.HTTP_FORBIDDEN) {
            SamLogger.appendLog3("MusicPlayerFragment", "HttpsURLConnection.HTTP_FORBIDDEN");
            mCachedMediaItems.getCacheManager().removeItemFromCache(mBaseItem.getId());
            SamLogger.appendLog3("MusicPlayerFragment", "removing item from cache");
            streamingURL = null;
            playItem();
        }
        return false;
    }

    /**
     * True for a non-null group with a non-null, non-empty item list.
     */
    private boolean isPlaylistGroupValid(ItemsGroup itemsGroup) {
        return itemsGroup != null && itemsGroup.getItems() != null && !itemsGroup.getItems().isEmpty();
    }

    public void setSortModeStarted(boolean sortModeStarted) {
        this.sortModeStarted = sortModeStarted;
    }

    /**
     * Example: item id abc and destination 2 give abc#2, which onSuccess compares with the id sent
     * along with the request.
     */
    private String generateUniqueId(String baseItemId, int quality) {
        return baseItemId + "#" + quality;
    }

    /**
     * Removes the first item with the id from the queue, returning if the queue is then empty. It
     * then refreshes titles and rebuilds the queue. lastItemPlayedIndex is saved first, because
     * preparePlaylist resets it.
     */
    public void checkIfDeletedItemIsPlaying(String id) {
        int currentIndex = lastItemPlayedIndex;

        Iterator<BaseItem> baseItemIterator = mPlaylistGroup.getItems().iterator();
        while (baseItemIterator.hasNext()) {
            BaseItem baseItem = baseItemIterator.next();
            if (baseItem.getId().equals(id)) {
                baseItemIterator.remove();
                break;
            }
        }

        if (mPlaylistGroup.getItems().isEmpty()) {
            return;
        }
        setToolbarTitles();
        preparePlaylist(mPlaylistGroup);
        preparePlaylistInProgress = false;

        // When the service was playing the deleted item: offline, the index steps back one so that
        // a wrapping skip lands on the next downloaded item from the old position. Online, the
        // item now at the old position (the one that followed) plays, or the first item if the old
        // position is past the end.
        if (MusicPlaybackService.sMusicService != null &&
                MusicPlaybackService.sMusicService.getItem() != null &&
                MusicPlaybackService.sMusicService.getItem().getId().equals(id)) {

            lastItemPlayedIndex = currentIndex;
            if (!Utilities.isConnected()) {
                lastItemPlayedIndex--;
                PlayNextPreviousSong(R.id.next_full, true);
            } else {
                mBaseItem = mPlaylistGroup.getItems().get(mPlaylistGroup.getItems().size() > lastItemPlayedIndex ? lastItemPlayedIndex : 0);

                streamingURL = null;
                initImageViewsBitmap();
                playItem();
            }
        }
    }

    /**
     * Sets lastItemPlayedIndex to the position of the service's current item in the given group;
     * the index stays unchanged when the item is not found.
     */
    public void fixLastItemPlayedIndex(ItemsGroup group) {
        if (MusicPlaybackService.sMusicService != null && MusicPlaybackService.sMusicService.getItem() != null) {
            BaseItem currentItem = MusicPlaybackService.sMusicService.getItem();
            int index = 0;
            for (BaseItem baseItem : group.getItems()) {
                if (baseItem.getId().equals(currentItem.getId())) {
                    lastItemPlayedIndex = index;
                    break;
                }
                index++;
            }
        }
    }

    /**
     * Adopts the new order and rewrites the stored last-played playlist. lastItemPlayedIndex and
     * the shuffle order are not recomputed here.
     */
    public void applySortChange(List<BaseItem> baseItemList) {
        if (mPlaylistGroup != null)
            mPlaylistGroup.setItems(baseItemList);
        setLastPlayedItem();
    }


    /**
     * Handles the app's player, library and download broadcasts
     */
    private class RefreshBroadcastReceiver extends BroadcastReceiver {
        String priceStatus = "";

        public void reset() {
            priceStatus = "";
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {

            // Removes the deleted item and every non-streamable item from the queue.
            // lastItemPlayedIndex drops by the removals counted up to its position. Example:
            // [A,B,C,D] with C at 2 playing, deleting B: the count is 1 when i reaches 2, so the
            // index becomes 1 and C stays current.
            if ("com.samsung.srjo.redemption.delete_library".equals(intent.getAction())) {
                if (mPlaylistGroup == null || mPlaylistGroup.getItems() == null || mPlaylistGroup.getItems().isEmpty()) {
                    return;
                }

                final BaseItem removedItem = intent.getExtras().getParcelable("param_item");

                boolean equalToLastPlayedItem = removedItem.getId().equals(((BaseItem) mPlaylistGroup.getItems().get(lastItemPlayedIndex)).getId());

                int removedCount = 0;
                int i = 0;

                for (Iterator<BaseItem> iterator = mPlaylistGroup.getItems().iterator(); iterator.hasNext(); i++) {

                    BaseItem item = iterator.next();
                    if (!UseType.isStreamAble(item) || item.getId().equals(removedItem.getId())) {
                        removedCount++;
                        iterator.remove();
                    }

                    if (i == lastItemPlayedIndex)
                        lastItemPlayedIndex = lastItemPlayedIndex - removedCount;
                }

                // An empty queue asks for the player to be dismissed.
                if (mPlaylistGroup.getItems().isEmpty()) {
                    AppBroadcastManager.getInstance().sendBroadcast("com.samsung.srjo.redemption.dismiss_player");
                } else {
                    lastItemPlayedIndex = Math.min(lastItemPlayedIndex, mPlaylistGroup.getItems().size() - 1);
                    // If the deleted item was playing, the index may be -1 so that the next
                    // automatic step lands on the item now at the old position. Example: deleting
                    // A while it plays at 0 gives -1, and the next step plays the new first item.
                    if (equalToLastPlayedItem) {
                        lastItemPlayedIndex = Math.max(lastItemPlayedIndex, -1);
                        PlayNextPreviousSong(R.id.next_compat, false);
                    } else {
                        lastItemPlayedIndex = Math.max(lastItemPlayedIndex, 0);
                    }
                }

            } else if ("download_canceled".equals(intent.getAction())) {

                // The item statuses are reloaded before own-it and the offline menus are refreshed
                // for the cancelled id.
                if (intent.getExtras() != null && intent.hasExtra("param_id")) {
                    OfflineDownloader.getInstance().initItemDownloadStatus();
                    cancelItemDownload(intent.getExtras().getString("param_id"));
                    syncDownloadOffline();
                }

            } else if ("download_completed".equals(intent.getAction())) {
                // Only a completed download of the current item refreshes the toolbar.
                if (intent.getExtras() != null && intent.hasExtra("param_id")) {
                    if (mBaseItem.getId().equals(intent.getExtras().getString("param_id"))) {
                        syncToolbar();
                    }
                }

            } else if ("com.samsung.srjo.redemption.pause_playing_stream_action".equals(intent.getAction())) {

                // A pause request stops the service only for a paid item that has not been bought.
                forceStopPlayingCurrentStream();

            } else if ("com.samsung.srjo.redemption.prev_stream_action".equals(intent.getAction())) {
                // The link is cleared and the skip uses user semantics, so it wraps around.
                streamingURL = null;
                PlayNextPreviousSong(R.id.previous_full);

            } else if ("com.samsung.srjo.redemption.next_stream_action".equals(intent.getAction())) {
                streamingURL = null;
                PlayNextPreviousSong(R.id.next_full);

            } else if ("refresh_action".equals(intent.getAction()) && isVisible()) {
                if (isVisible() && mPlaylistFragment != null) {

                    if (mPlaylistFragment.getViewMode() == 0) {
                        BaseItem item = mBaseItem.clone();
                        item.setDownloadStatus(DownloadStatus.DOWNLOADING);
                        UIUtils.syncPlaylistButtonStatus(playerTitleViewHolder.ownItProgressView, item, ItemType.ITEM);
                    } else if (mPlaylistFragment.getViewMode() == 2) {
                        if (mPlaylistFragment.getCurrentPlaylist() != null && mPlaylistFragment.getCurrentPlaylist().getItems() != null && !mPlaylistFragment.getCurrentPlaylist().getItems().isEmpty()) {
                            BaseItem item = mBaseItem.clone();
                            item.setId(((BaseItem) mPlaylistFragment.getCurrentPlaylist().getItems().get(0)).getGroupId());
                            UIUtils.syncPlaylistButtonStatus(menuItemHolder.ownItProgressView, item, ItemType.GROUP);
                        }
                    } else if (mPlaylistFragment.getViewMode() == 3) {

                        if (mPlaylistGroup != null && mPlaylistGroup.getItems() != null && !mPlaylistGroup.getItems().isEmpty()) {
                            BaseItem item = mBaseItem.clone();

                            item.setDownloadStatus(DownloadStatus.DOWNLOADING);
                            item.setId(((BaseItem) mPlaylistGroup.getItems().get(0)).getGroupId());
                            UIUtils.syncPlaylistButtonStatus(menuItemHolder.ownItProgressView, item, ItemType.GROUP);
                        }
                    }
                    if (sortModeStarted) return;

                    setToolbarTitles();
                }

            } else if ("cancel_offline_download".equals(intent.getAction())) {
                // Only while visible: action_type 1 compares the id with the current item, and 2
                // compares it with the queue (mode 3) or the open playlist (mode 2).
                if (!isVisible()) return;

                if (intent.getExtras() != null) {
                    if (intent.getExtras().getInt("action_type") == 1) {
                        if (intent.getExtras().getString("param_id").equals(mBaseItem.getId())) {
                            syncDownloadOffline();
                        }
                    } else if (mPlaylistFragment != null && intent.getExtras().getInt("action_type") == 2) {

                        if (mPlaylistFragment.getViewMode() == 3 && intent.getExtras().getString("param_id").equals(mPlaylistGroup.getId())) {
                            syncDownloadOffline();
                        } else if (mPlaylistFragment.getViewMode() == 2 && intent.getExtras().getString("param_id").equals(mPlaylistFragment.getCurrentPlaylist().getId())) {
                            syncDownloadOffline();
                        }
                    }
                }

            } else if ("complete_offline_download".equals(intent.getAction())) {

                if (!isVisible() || intent.getExtras() == null) return;

                // Resyncs when the id is the current item or any id recorded for the queue.
                String shortId = intent.getExtras().getString("param_id");

                if (!TextUtils.isEmpty(shortId) && shortId.equals(mBaseItem.getId()) || mItemIndexes.contains(shortId)) {
                    syncDownloadOffline();
                }

            } else if ("refresh_offline_download".equals(intent.getAction())) {
                if (!isVisible()) return;
                // 3 is the bottom sheet's expanded state
                boolean onTop = (bottomSheetBehavior != null && bottomSheetBehavior.getState() == 3);

                // Only when the sheet is expanded and the id is the current item or part of the
                // queue.
                if (onTop && intent.getExtras() != null) {
                    String shortId = intent.getExtras().getString("param_id");
                    if (shortId.equals(mBaseItem.getId()) || mItemIndexes.contains(shortId)) {
                        syncDownloadOffline();
                    }
                }

            } else if ("refresh_downloader".equals(intent.getAction())) {
                // Downloader and library refreshes resync the offline menus while the player is
                // visible.
                if (isVisible()) {
                    syncDownloadOffline();
                }

            } else if ("refresh_library".equals(intent.getAction())) {
                if (isVisible()) {
                    syncDownloadOffline();
                }
            }
        }
    }
}
