package com.samsung.srjo.redemption.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.StreamLayoutType;
import com.samsung.srjo.redemption.iap.TransactionsManager;
import com.samsung.srjo.redemption.interfaces.PlayListInteractionCallBack;
import com.samsung.srjo.redemption.interfaces.PlaylistDialogCallBack;
import com.samsung.srjo.redemption.interfaces.PlaylistImageViewCallBack;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.UseType;
import com.samsung.srjo.redemption.services.MusicPlaybackService;
import com.samsung.srjo.redemption.themes.Utils;
import com.samsung.srjo.redemption.utilities.DialogHelper;
import com.samsung.srjo.redemption.utilities.SamLogger;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.DrawableManager;
import com.samsung.srjo.redemption.utilities.ui.TintDrawable;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.redemption.wrappers.CollapsedPlayerControlsViewHolder;
import com.samsung.srjo.redemption.wrappers.MenuItemViewHolder;
import com.samsung.srjo.redemption.wrappers.PlayerControlsViewHolder;
import com.samsung.srjo.redemption.wrappers.PlayerImageViewHolder;
import com.samsung.srjo.redemption.wrappers.PlayerRelativeViewHolder;
import com.samsung.srjo.redemption.wrappers.PlayerTitleViewHolder;
import com.samsung.srjo.redemption.wrappers.PlaylistControllerViewHolder;
import com.samsung.srjo.redemption.wrappers.ToolbarViewHolder;
import com.samsung.srjo.view.civ.MediaPlayerUtils;
import com.samsung.srjo.view.civ.RoundedProgressView;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MusicPlayerFragment extends MusicPlayerFragmentBase implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, View.OnClickListener,
        com.google.android.a.a.a_2.a_3
        , PlayListInteractionCallBack, PlaylistDialogCallBack, PlaylistImageViewCallBack {
    public static final String TAG = "MusicPlayerFragment";

    /**
     * Builds the argument bundle for a new player. The group and the chosen item are stored as the
     * results of clone(). The item is stored only when the group has items and workingState is not
     * negative. workingState is used as a list index, so a value at or past the item count throws.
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

        // While the service is playing, param_boolean is forced to true whatever streamFile was.
        // The new fragment then takes the restore path and reads extra_item_path. Playback
        // progress goes to preferences, not into the bundle.
        if (MusicPlaybackService.sMusicService != null &&
                MusicPlaybackService.sMusicService.getMediaPlayer() != null &&
                MusicPlaybackService.sMusicService.isPlaying()) {
            bundle.putString("extra_item_path"
                    , MusicPlaybackService.sMusicService.getCurrentItemPath());
            bundle.putBoolean("param_boolean", true);
            SamPreferencesManager.getInstance().setLongForKey(
                    "extra_current_progress"
                    , MusicPlaybackService.sMusicService.getMediaPlayer().d());
        }
        return bundle;
    }

    /**
     * The arguments are built before killMusicPlayerFragment is called. They therefore record the
     * service's playing state and progress as they were before that call.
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

    private final List<String> mItemIndexes = new ArrayList<>();
    private final List<Integer> shuffledItemsIndexes = new ArrayList<Integer>();
    boolean skipShuffle = false;
    private SparseBooleanArray shuffledItemsPlayedIndexes = null;
    private boolean fetchData = false;
    private boolean sampleOnly = false;
    private boolean wasPlaying = false;
    private boolean localeChanged = false;
    private boolean skipPlayingItem = false;
    private Drawable mBackArrowMaterial;
    private boolean addToQueue = false;
    private boolean preparePlaylistInProgress = false;
    private StreamLayoutType streamLayoutType = StreamLayoutType.HOME;
    private int lastItemPlayedIndex = 0;
    private int firstStreamableIndex = -1;

    private Drawable mShuffleOvalDrawable;
    private Drawable mRepeatOvalDrawable;
    private int mCircularImageSize = 0;
    private int mThumbImageSize = 0;
    private Toolbar mToolbar;
    private ToolbarViewHolder toolbarHolder;
    private PlayerControlsViewHolder playerControlsHolder;
    private CollapsedPlayerControlsViewHolder collapsedPlayerHolder;
    private PlaylistControllerViewHolder playlistControllerHolder;
    private MenuItemViewHolder menuItemHolder;
    private PlayerImageViewHolder playerImageViewHolder;
    private PlayerTitleViewHolder playerTitleViewHolder;
    private View mContentView;
    private boolean isSlidingDown;
    private BaseItem mQueueBaseItem;
    private ItemsGroup mPlaylistGroup;
    private ItemsGroup mItemsGroup;
    private String streamingURL;
    private BaseItem mBaseItem;
    private long streamURLTime = 0;
    private String lastImageURL;
    private boolean smallDevice;
    private String lastPlayListId;
    private BaseItem lastBaseItem;
    private float lastSlideValue;
    private String recentLocaleLanguage;
    private boolean fromRestore;
    private boolean sortModeStarted;
    private PlayerRelativeViewHolder relativeViewHolder;
    private CachedMediaItems mCachedMediaItems;
    private GroupInfoFetcher groupInfoFetcher;

    public MenuItemViewHolder getMenuItemHolder() {
        return menuItemHolder;
    }

    public ToolbarViewHolder getToolBarHolder() {
        return toolbarHolder;
    }

    public ItemsGroup getItemsGroup() {
        return mPlaylistGroup;
    }

    /**
     * A cancelled download changes the own-it menu only when its id matches what the current view
     * mode shows. Mode 0 checks the current item or its group. Mode 2 checks the group of the
     * current playlist's first item. Mode 3 checks the group of the playlist group's first item.
     * Other modes, and a missing playlist fragment, do nothing.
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
     * Writes the current state back into the fragment's own arguments, because handleOnCreate
     * reads them on recreation. Nothing is saved when the fragment has no arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (getArguments() == null) {
            return;
        }
        // Groups of more than 100 items are not written back. The argument then keeps the group
        // the fragment was created with. For example, a 150-item playlist restores as the group
        // originally passed to newInstance.
        if (mPlaylistGroup != null && mPlaylistGroup.getItems() != null
                && mPlaylistGroup.getItems().size() <= 100) {
            getArguments().putParcelable("param_group", mPlaylistGroup);
        }
        getArguments().putParcelable("param_item", mBaseItem);
        getArguments().putInt("param_id", streamLayoutType.getId());
        getArguments().putString("locale", recentLocaleLanguage);
        getArguments().putString("playlist_id", lastPlayListId);
        getArguments().putBoolean("extra_navigation_data", fetchData);
        // The stream URL, its expiry time and the playing flag are saved only while the service
        // has a media player. Otherwise a restore finds no extra_item_path.
        if (MusicPlaybackService.sMusicService != null &&
                MusicPlaybackService.sMusicService.getMediaPlayer() != null) {
            getArguments().putString("extra_item_path", streamingURL);
            getArguments().putLong("extra_expiry_time", streamURLTime);
            SamPreferencesManager.getInstance().setLongForKey(
                    "extra_current_progress"
                    , MusicPlaybackService.sMusicService.getMediaPlayer().d());
            getArguments().putBoolean("param_boolean", true);
            getArguments().putBoolean("extra_param_is_playing",
                    MusicPlaybackService.sMusicService.getMediaPlayer().j());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Landscape compares the height and portrait compares the width, so the side measured is
        // the same physical axis in both orientations. Below 500 the device counts as small.
        smallDevice = UIUtils.isLandscape()
                ? UIUtils.getScreenHeight(activity) < 500
                : UIUtils.getScreenWidth(activity) < 500;
        mThumbImageSize = getResources().getDimensionPixelSize(R.dimen.circular_image_size);
        mBackArrowMaterial = new TintDrawable.Builder(R.drawable.ic_back_material, activity)
                .mirrored(UIUtils.isLayoutDirectionRTL())
                .color(Color.WHITE)
                .build();
        mShuffleOvalDrawable = new DrawableManager.Builder(1).build();
        mRepeatOvalDrawable = new DrawableManager.Builder(1).build();
        // The arguments are read before the connectivity receiver is registered. A broadcast
        // arriving right away therefore finds the fields already set.
        handleOnCreate(false);
        // Registered against the activity, so a matching unregister is needed for each
        // registration.
        activity.registerReceiver(mConnectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_music_player, container, false);

        mToolbar = ((Toolbar) mContentView.findViewById(R.id.toolbar));
        // The toolbar starts hidden and fully transparent. Both visibility and alpha must be
        // changed to show it.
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
        initMenuItem(menuItemHolder.ownIt.getActionView());
        initMenuItem(playerTitleViewHolder.ownIt);
        // The tag maps action_button to cancel_button, so this progress view stands for the cancel
        // action.
        playlistControllerHolder.downloadOfflineProgress.setTag(R.id.action_button
                , R.id.cancel_button);
        setActionButtonStyle(playlistControllerHolder.downloadOfflineProgress);
        RoundedProgressView listenOffline = (RoundedProgressView) menuItemHolder.downloadOffline.getActionView().findViewById(R.id.progress_view);
        // The tag maps action_button to listen_offline for the menu progress view.
        listenOffline.setTag(R.id.action_button
                , R.id.listen_offline);
        setActionButtonStyle(listenOffline);
        setActionButtonStyle((RoundedProgressView) menuItemHolder.ownIt.getActionView().findViewById(R.id.progress_view));
        setActionButtonStyle((RoundedProgressView) playerTitleViewHolder.ownIt.findViewById(R.id.progress_view));
        relativeViewHolder = new PlayerRelativeViewHolder(mContentView);
        applyLayout();
        return mContentView;
    }

    /**
     * Reads every argument into fields. fromHome set to true skips re-registering the refresh
     * receiver.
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
        // skip_playing_item is removed as soon as it is read, so it applies to a single call. A
        // later call on the same arguments reads false.
        getArguments().remove("skip_playing_item");
        lastPlayListId = getArguments().getString("playlist_id");
        // In the GROUP layout, a group holding fewer items than its reported count forces a fetch.
        // For example, getItemsCount() of 20 with 5 loaded items. getItems() is dereferenced here
        // without a null check.
        if (!fetchData && streamLayoutType == StreamLayoutType.GROUP && mItemsGroup != null
                && (mItemsGroup.getItemsCount() != mItemsGroup.getItems().size())) {
            fetchData = true;
        }
        // When the arguments do not mark playback as running, the flag stored under the key
        // suffixed with SettingsFragment's simple name is used. That key is removed after reading,
        // so it is consumed once.
        if (!wasPlaying) {
            wasPlaying = SamPreferencesManager.getInstance().getBooleanValueForKey(
                    "extra_param_is_playing" + SettingsFragment.class.getSimpleName()
                    , false);
            SamPreferencesManager.getInstance().removeKey(
                    "extra_param_is_playing" + SettingsFragment.class.getSimpleName());
        }
        // The stream URL and expiry are taken from the arguments only on the restore path, that
        // is, when param_boolean is true.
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

        // This check runs only when the arguments carry a "locale" entry, which
        // onSaveInstanceState writes. The saved language must also differ from the current one,
        // and the group id must contain no "-".
        if (mItemsGroup != null && !TextUtils.isEmpty(mItemsGroup.getId())
                && !mItemsGroup.getId().contains("-")
                && !currentLocaleLanguage.equalsIgnoreCase(recentLocaleLanguage)
                && getArguments().keySet().contains("locale")) {
            if (mItemsGroup != null && !TextUtils.isEmpty(mItemsGroup.getId())
                    && !mItemsGroup.getId().equals("00000000-0000-0000-0000-000000000000")) {
                // A language change since the state was saved marks the locale as changed and
                // forces the group to be fetched again.
                localeChanged = true;
                fetchData = true;
            } else if (mItemsGroup != null && !TextUtils.isEmpty(mItemsGroup.getId())
                    && mItemsGroup.getId().equals("00000000-0000-0000-0000-000000000000")) {
                skipPlayingItem = !(MusicPlaybackService.sMusicService == null
                        || MusicPlaybackService.sMusicService.getMediaPlayer() == null
                        || !MusicPlaybackService.sMusicService.isPlaying());
            }
        }
        // Recorded after the comparison above, so the next save stores the language now in use.
        recentLocaleLanguage = Locale.getDefault().getLanguage();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        handlerOnActivityCreated();
    }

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
            // Leaves 48dp of margin across the screen width. For example, a width of 1080 px at 3x
            // density gives 1080 - 144 = 936 px.
            mCircularImageSize = UIUtils.getScreenWidth(activity) - UIUtils.convertDpToPixel(
                    getResources(), 48);
        }
        applyLayout();
        syncPlaylistView();
    }

    /**
     * Both calls in onCreateView run the whole method. The listen-offline, remove-offline and
     * add-to-library listeners are therefore set twice, and the last setting stays.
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
                // View mode 3 takes its items from the playlist group. Every other mode uses the
                // playlist fragment's current playlist.
                startOfflineProcess(mPlaylistFragment.getViewMode() == 3
                        ? mPlaylistGroup : mPlaylistFragment.getCurrentPlaylist());
            }
        });

        menuItemHolder.removeOffline.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
     * Returns without any message when a locked group has no offline-able use type. It also
     * returns silently when mobile-network downloading is not allowed. Only a missing connection
     * shows a toast.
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
                return;
            }
            // The progress view starts animating before the dialog opens.
            animateRoundedProgressView(true, menuItemHolder.downloadOffline,
                    R.id.listen_offline);
            DialogHelper instance = DialogHelper.getInstance(activity);
            instance.setBaseItem(mBaseItem)
                    .setPlaylistCallback(MusicPlayerFragment.this)
                    .setDialogType(4)
                    .setViewMode(mPlaylistFragment.getViewMode())
                    .setItemsGroup(group);

            // Only the current-playlist view mode (2) passes a playlist id to the dialog.
            if (mPlaylistFragment.getViewMode() == 2) {
                instance.setPlaylistId(mPlaylistFragment.getCurrentPlaylist().getId());
            }
            instance.show();
        } else {
            UIUtils.showToast(activity, R.string.no_connection_message);
        }

    }

    private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SamLogger.appendLog3(TAG, "onReceive() called with: "
                    + "Connectivity Receiver");
            // Acts only while listenToConnectivityChange is set. The flag is cleared after
            // skipping to the next track, so one reconnect causes one skip.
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
     * Stops playback only for a paid item that is not purchased, and only while a stream URL is
     * held. Clearing the URL and expiry keeps a later save from restoring that stream.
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

}
