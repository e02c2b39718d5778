/*
 * Shows the user's playlists as a staggered grid, or the items of one playlist or the play queue
 * as a single-column list, with mMode choosing the view. Each load runs through DataFetcher on the
 * thread pool: onPreExecute shows the spinner, doInBackground builds an ItemsGroup from
 * PlaylistDao by mode, and onPostExecute swaps it into mItemsGroup, rebuilds the header and calls
 * bindRecyclerView to set up the layout manager, adapter and drag helper. Taps come back through
 * onItemClick and onItemSelected, which check connectivity or offline status on a CustomThread
 * before handing the group to the bottom-sheet player or to mCallBack. A broadcast receiver
 * registered in onCreate and removed in onDestroy refetches data or re-highlights the playing
 * item. Sort mode is driven from the toolbar of a parent MusicPlayerFragment.
 */
package com.samsung.srjo.redemption.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.HomeDistributorActivity;
import com.samsung.srjo.redemption.adapters.PlaylistAdapter;
import com.samsung.srjo.redemption.analytics.enums.Scope;
import com.samsung.srjo.redemption.dao.PlaylistDao;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.LayoutMode;
import com.samsung.srjo.redemption.enums.LibraryType;
import com.samsung.srjo.redemption.enums.ListenOfflineStatus;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.enums.StreamLayoutType;
import com.samsung.srjo.redemption.enums.UpdateStatus;
import com.samsung.srjo.redemption.interfaces.ActionCallBack;
import com.samsung.srjo.redemption.interfaces.OnStartDragListener;
import com.samsung.srjo.redemption.interfaces.PlayListCallBack;
import com.samsung.srjo.redemption.interfaces.PlayListInteractionCallBack;
import com.samsung.srjo.redemption.interfaces.SortDeleteModeListener;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.PlayingOptionsBuilder;
import com.samsung.srjo.redemption.model.UseType;
import com.samsung.srjo.redemption.services.MusicPlaybackService;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.themes.Utils;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.CustomThread;
import com.samsung.srjo.redemption.utilities.FragmentHelper;
import com.samsung.srjo.redemption.utilities.ItemOptionHelper;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.OfflineStaggeredItemDecoration;
import com.samsung.srjo.redemption.utilities.ui.ShuffleFabHelper;
import com.samsung.srjo.redemption.utilities.ui.SimpleItemTouchHelperCallback;
import com.samsung.srjo.redemption.utilities.ui.TintDrawable;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.view.civ.MediaPlayerUtils;
import com.samsung.srjo.view.civ.OfflineDownloader;
import com.samsung.srjo.view.civ.RoundedProgressView;

import java.util.Iterator;
import java.util.List;

import me.zhanghai.android.materialprogressbar.IndeterminateCircularProgressDrawable;

/**
 * Serves as the adapter's callback (it passes itself into every PlaylistAdapter it builds), as the
 * touch listener of the list, as the click listener for the shuffle button and as the drag starter
 * for ItemTouchHelper.
 */
public class PlaylistFragment extends SearchBaseFragment implements
        View.OnClickListener,  View.OnTouchListener,
        ActionCallBack, OnStartDragListener, PlayListCallBack, SortDeleteModeListener {

    /**
     * In MODE_NORMAL nothing is loaded, because fetchModeData returns early and bindRecyclerView
     * sets no adapter. MODE_PLAYLIST queries all playlists. MODE_ITEM queries one playlist by
     * mPlaylistId. MODE_QUEUE keeps whatever group was handed in, because the fetcher only sleeps
     * in that mode.
     */
    public static final int MODE_NORMAL = 0;
    public static final int MODE_PLAYLIST = 1;
    public static final int MODE_ITEM = 2;
    public static final int MODE_QUEUE = 3;

    public static final String TAG = "PlaylistFragment";

    //Binding View
    private View mFragmentContainer;
    /**
     * Host view for the error fragment that mFragmentHelper places when the playlist list comes
     * back empty.
     */
    private View mFragmentContainerError;
    private LinearLayout mHeaderContainer;
    private ProgressBar mProgressBar;
    private RecyclerView mRecyclerView;
    /**
     * Created only by initShuffleFAB and set back to null whenever it is hidden for good, so each
     * null check below means "no button on screen".
     */
    private FloatingActionButton shuffleFAB;

    //Data model
    private PlaylistAdapter mAdapter;
    /**
     * The group the adapter shows. It comes from the "param_group" argument or
     * startPlaylistFragment, and after each fetch that builds a group it is replaced on the UI
     * thread in DataFetcher.onPostExecute.
     */
    private ItemsGroup mItemsGroup;
    /**
     * At most one fetch is meant to be live: fetchModeData kills the previous task before it
     * starts a new one, and cancelDataFetcher drops it.
     */
    private DataFetcher mDataFetcher;
    /**
     * Id of the item to highlight. Empty values are ignored by the setters, and bindRecyclerView
     * overrides it with the service's current item when one is playing.
     */
    private String mCurrentPlayingItemId;
    private FragmentHelper mFragmentHelper;
    /**
     * Set only by startPlaylistFragment and syncStateAfterRestoreInstance, so it stays null in the
     * library case and every use is null-checked or guarded.
     */
    private PlayListInteractionCallBack mCallBack;

    private int mMode = MODE_NORMAL;
    /**
     * True when the fragment was built through newInstance(Bundle) or when "is_library" was
     * restored. It switches toolbar, padding, header, shuffle button and back-press behavior.
     */
    private boolean isFromLibrary = false;

    /**
     * Time of the last accepted tap, used by onItemClick to drop taps that come less than 100 ms
     * apart.
     */
    private long lastClickTime;
    /**
     * mPlaylistId is persisted under the "param_item_position" key in onSaveInstanceState and read
     * back from the same key in onCreate, so both places must stay in step.
     */
    private String mPlaylistId, mPlaylistTitle;

    private RecyclerView.LayoutManager layoutManager;
    /**
     * Rebuilt on every bind in item and queue modes, and needed by onStartDrag.
     */
    private ItemTouchHelper mItemTouchHelper;
    /**
     * Kept so prepareRecyclerView can remove the old decoration before adding a new one; otherwise
     * the gaps would stack up on each rebind.
     */
    private OfflineStaggeredItemDecoration itemDecoration;

    /**
     * Theme colors read once in setThemeColor; defaultColor tints the toolbar back arrow.
     */
    int defaultColor38;
    int accentColor;
    private int defaultColor;
    private int padding4DP;

    /**
     * Makes sure an arguments bundle always exists, since onSaveInstanceState writes into
     * getArguments() and onCreate reads from it without null checks.
     */
    public PlaylistFragment() {
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
    }

    public static PlaylistFragment newInstance() {
        Bundle args = new Bundle();
        PlaylistFragment fragment = new PlaylistFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Writes "is_library" into the caller's own bundle before attaching it, so every fragment made
     * this way starts in library mode.
     */
    public static PlaylistFragment newInstance(Bundle bundle) {
        PlaylistFragment fragment = new PlaylistFragment();
        bundle.putBoolean("is_library", true);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * State goes into the arguments bundle rather than outState, because onCreate restores
     * everything from getArguments(). Mode, playing id, playlist id and library flag survive
     * recreation this way.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getArguments().putString("param_id", mCurrentPlayingItemId);
        getArguments().putString("param_item_position", mPlaylistId);
        getArguments().putInt("item_type", mMode);
        getArguments().putBoolean("is_library", isFromLibrary);
    }

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);
        // Each read falls back to the field's current value, or "" for the playlist id, so a
        // missing key keeps the default. Keeping "" matters because later code calls
        // mPlaylistId.equals without a null check.
        mItemsGroup = getArguments().getParcelable("param_group");
        mCurrentPlayingItemId = getArguments().getString("param_id", mCurrentPlayingItemId);
        mMode = getArguments().getInt("item_type", mMode);
        isFromLibrary = getArguments().getBoolean("is_library", false);
        mPlaylistId = getArguments().getString("param_item_position", "");
        mPlaylistTitle = getArguments().getString("extra_title", mPlaylistTitle);

        // The helper places error fragments into fragment_container_error through the shared
        // fragmentManager.
        mFragmentHelper = new FragmentHelper(fragmentManager, R.id.fragment_container_error);
        padding4DP = getResources().getDimensionPixelSize(R.dimen.general_4_dp);
        setThemeColor();
        // Registered here rather than in onCreateView, so broadcasts still arrive while the view
        // is being recreated, until onDestroy.
        registerBroadcastReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mFragmentContainer = inflater.inflate(R.layout.fragment_playlist, container, false);
        mHeaderContainer = (LinearLayout) mFragmentContainer.findViewById(R.id.header_container);
        mProgressBar = (ProgressBar) mFragmentContainer.findViewById(R.id.progressBar);

        // In the library the toolbar and separator stay visible. When embedded, the toolbar is
        // removed and the spinner is drawn white.
        if (isFromLibrary) {
            mFragmentContainer.findViewById(R.id.item_separator).setVisibility(View.VISIBLE);
            mFragmentContainer.findViewById(R.id.item_separator).setBackgroundColor(UIUtils.getCardSelectorColor());
        } else {
            mFragmentContainer.findViewById(R.id.toolbar_container).setVisibility(View.GONE);
            IndeterminateCircularProgressDrawable progressBackground = new IndeterminateCircularProgressDrawable(activity);
            progressBackground.setTint(Color.WHITE);
            mProgressBar.setIndeterminateDrawable(progressBackground);
        }
        mFragmentContainerError = mFragmentContainer.findViewById(R.id.fragment_container_error);
        mRecyclerView = (RecyclerView) mFragmentContainer.findViewById(R.id.recycler_view);
        // onTouch re-enables nested scrolling on an enclosing NestedScrollView whenever the list
        // is touched.
        mRecyclerView.setOnTouchListener(this);

        if (isFromLibrary) {
            // Only in the library: scrolling down (dy > 0) hides a visible shuffle button, and
            // scrolling up (dy < 0) brings it back. A scroll with dy of 0 leaves it unchanged.
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (null != shuffleFAB) {
                        if (dy > 0 && shuffleFAB.getVisibility() == View.VISIBLE) {
                            shuffleFAB.hide();
                        } else if (dy < 0 && shuffleFAB.getVisibility() != View.VISIBLE) {
                            shuffleFAB.show();
                        }
                    }
                }
            });
        }
        return mFragmentContainer;
    }

    /**
     * The button appears only for a library playlist opened in MODE_ITEM, and never for the
     * reserved all-zero id, whose list holds downloads in progress.
     */
    private void initShuffleFAB() {
        if (!isFromLibrary || mMode != MODE_ITEM || mPlaylistId.equals("00000000-0000-0000-0000-000000000000")) {
            return;
        }
        // This local color uses the MUSIC store and shadows the accentColor field, which uses the
        // MAIN store.
        int accentColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, StoreType.MUSIC);
        shuffleFAB = ShuffleFabHelper.initShuffleFAB(getView(), null, accentColor, this, StreamLayoutType.LIBRARY);
    }

    /**
     * Both branches fetch. The library branch sets up the action bar first, so setToolbarTitle can
     * set the title before any data arrives, and onPostExecute sets it again.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (isFromLibrary) {
            setHasOptionsMenu(true);
            setUpActionBar(mFragmentContainer, Scope.PLAYLIST);
            setToolbarTitle();
            fetchModeData();
        } else {
            fetchModeData();
        }
    }

    private void setThemeColor() {
        //Get Normal Text Color based on Default Theme
        defaultColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A0);
        //Get Hint Text Color based on Default Theme
        defaultColor38 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A38, StoreType.MAIN);
        //Cache Accent Color
        accentColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, StoreType.MAIN);
    }

    /**
     * Kills any running fetch and starts a fresh one on THREAD_POOL_EXECUTOR, so it does not queue
     * behind other AsyncTasks on the serial executor. MODE_NORMAL leaves the current task
     * untouched.
     */
    private void fetchModeData() {

        if (mMode == MODE_NORMAL) return;
        Utilities.killTask(mDataFetcher);
        mDataFetcher = new DataFetcher();
        mDataFetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroy() {
        // Stops the fetch first, so its onPostExecute does not touch views of a fragment that is
        // being destroyed.
        Utilities.killTask(mDataFetcher);
        unregisterBroadcastReceiver();
        super.onDestroy();
    }

    /**
     * Picks the layout manager by mode. Playlists use a vertical staggered grid with the column
     * count from UIUtils plus spacing decoration. Items and queue use a one-column
     * GridLayoutManager. Worked example with padding4DP = 12 px: the phone grid gets 12 px left
     * and right and 24 px top and bottom; a library item list gets only 36 px at the bottom.
     */
    private void prepareRecyclerView() {
        // Disabling the item animator means adapter refreshes redraw in place with no change
        // animation.
        mRecyclerView.setItemAnimator(null);
        if (itemDecoration != null) {
            mRecyclerView.removeItemDecoration(itemDecoration);
        }
        if (mMode == MODE_PLAYLIST) {
            int numberOfColumns = UIUtils
                    .getNumberOfColumns(activity, LayoutMode.GRID, StreamLayoutType.LIBRARY, MediaType.AUDIO);
            layoutManager = new StaggeredGridLayoutManager(numberOfColumns,
                    StaggeredGridLayoutManager.VERTICAL);
            itemDecoration = new OfflineStaggeredItemDecoration(padding4DP, numberOfColumns);
            mRecyclerView.addItemDecoration(itemDecoration);
            if (UIUtils.isTablet()) {
                mRecyclerView.setPadding(
                        UIUtils.getLayoutMargin(LayoutMode.GRID), padding4DP * 2,
                        UIUtils.getLayoutMargin(LayoutMode.GRID), padding4DP * 2);
            } else {
                mRecyclerView.setPadding(padding4DP, padding4DP * 2, padding4DP, padding4DP * 2);
            }
        } else if (mMode == MODE_ITEM || mMode == MODE_QUEUE) {
            layoutManager = new GridLayoutManager(activity, 1);
            if (isFromLibrary) {
                mRecyclerView.setPadding(0, 0, 0, padding4DP * 3);
            } else {
                mRecyclerView.setPadding(0, padding4DP * 2, 0, padding4DP * 2);
            }
        }
        // Lets rows scroll under the padding instead of being clipped at its edge.
        mRecyclerView.setClipToPadding(false);
        layoutManager.setAutoMeasureEnabled(false);
        mRecyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Debounce example: with a tap accepted at 1000 ms, a tap at 1050 ms is dropped and one at
     * 1100 ms passes. lastClickTime is only updated once the position has passed the bounds check,
     * so out-of-range taps do not reset the window.
     */
    @Override
    public void onItemClick(final int position) {
        final long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime < 100) {
            return;
        }
        if (position < 0 || position >= mItemsGroup.getItems().size()) {
            return;
        }

        lastClickTime = currentTime;
        // Opening a playlist switches this same fragment to MODE_ITEM and refetches with the
        // tapped playlist's id. Playlists with no items only show a toast.
        if (mMode == MODE_PLAYLIST) {
            if (mItemsGroup != null && mItemsGroup.getItems().get(position).getItemsCount() > 0) {
                setViewMode(MODE_ITEM);
                mPlaylistId = mItemsGroup.getItems().get(position).getId();
                fetchModeData();
            } else {
                UIUtils.showToast(activity, R.string.playlist_empty_item);
            }
        } else if (mMode == MODE_ITEM || mMode == MODE_QUEUE) {
            if (mItemsGroup.getItemsCount() < position) return;
            // Items that UseType does not consider streamable are ignored without any message.
            if (!UseType.isStreamAble(mItemsGroup.getItems().get(position))) {
                return;
            }

            // The offline-status lookup runs off the UI thread. The item plays if the device is
            // online or the item is ON_DEVICE or DOWNLOADED; otherwise a "need internet" toast is
            // shown and playback does not start.
            new CustomThread(){
                boolean isItemAvailable = false;
                String itemId;

                @Override
                protected void doInBackground() {
                    itemId = mItemsGroup.getItems().get(position).getId();
                    ListenOfflineStatus offlineStatus = OfflineDownloader.getInstance().getDownloadStatus(itemId);
                    if (Utilities.isConnected(activity) ||
                            offlineStatus == ListenOfflineStatus.ON_DEVICE ||
                                offlineStatus == ListenOfflineStatus.DOWNLOADED) {
                        isItemAvailable = true;
                    }
                }

                @Override
                protected void onPostExecute() {
                    if (!isItemAvailable) {
                        UIUtils.showToast(activity, R.string.need_internet_connection);
                        return;
                    }
                    setCurrentPlayingItemId(itemId);
                    if (isFromLibrary) {
                        // In the library the group is retyped as ITEM and handed to the activity's
                        // bottom-sheet player. Locked groups play with the GROUP layout type and
                        // others with LIBRARY. The return keeps mCallBack from also being
                        // notified.
                        mItemsGroup.setItemTypeEnum(ItemType.ITEM);
                        PlayingOptionsBuilder builder = new PlayingOptionsBuilder()
                                .itemsGroup(mItemsGroup)
                                .setSelectedItem(position)
                                .setStreamLayoutType(mItemsGroup.isLocked()
                                                        ? StreamLayoutType.GROUP
                                                        : StreamLayoutType.LIBRARY);
                        ((HomeDistributorActivity) activity).handleBottomSheetPlayer(
                                builder);
                        return;
                    }
                    if (mCallBack != null) {
                        mCallBack.onPlayListItemPlayed(mItemsGroup, position);
                    }
                }
            }.start();
        }
    }

    @Override
    public void onItemLongClick(int position) {

    }

    /**
     * Unlike onItemClick, this needs mCallBack and plays a whole playlist in MODE_PLAYLIST, or the
     * chosen row directly in item and queue modes with no availability check.
     */
    @Override
    public void onItemSelected(final int position) {
        if (mCallBack == null) {
            return;
        }

        if (mMode == MODE_PLAYLIST) {
            if (mItemsGroup.getItems().get(position).getItemsCount() == 0) {
                UIUtils.showToast(activity, R.string.playlist_empty_item);
                return;
            }
            // Loads the full playlist group on a background thread, names it, and finds the first
            // playable index. Online the index is 0. Offline it is the first ON_DEVICE or
            // DOWNLOADED item; for example, statuses [not downloaded, DOWNLOADED, ON_DEVICE] give
            // 1. If no item qualifies the index stays -1, which leads to a toast.
            new CustomThread() {

                int firstOfflineIndex = -1;
                ItemsGroup playlistGroup;

                @Override
                protected void doInBackground() {
                    String playlistID = mItemsGroup.getItems().get(position).getId();
                    playlistGroup = PlaylistDao.getInstance()
                            .getPlaylistGroup("playlist_id=?", new String[]{playlistID});
                    String name;
                    // The reserved all-zero id takes its title from a string resource, while every
                    // other playlist keeps the title stored in the database.
                    if (playlistID.equals("00000000-0000-0000-0000-000000000000")) {
                        name = Redemption.getInstance().getString(R.string.offline_playlist_title);
                    } else {
                        name = playlistGroup.getTitle();
                    }
                    playlistGroup.setTitle(name);
                    // Locked groups keep their stored item type; all others are played as plain
                    // ITEM groups.
                    if (!playlistGroup.isLocked()) {
                        playlistGroup.setItemTypeEnum(ItemType.ITEM);
                    }
                    if (!Utilities.isConnected(activity)) {
                        for (int i = 0; i < playlistGroup.getItems().size(); i++) {
                            ListenOfflineStatus downloadStatus =
                                    OfflineDownloader.getInstance().getDownloadStatus(
                                            playlistGroup.getItems().get(i).getId());
                            if (downloadStatus == ListenOfflineStatus.ON_DEVICE
                                    || downloadStatus == ListenOfflineStatus.DOWNLOADED) {
                                firstOfflineIndex = i;
                                break;
                            }
                        }
                    } else {
                        firstOfflineIndex = 0;
                    }
                }

                @Override
                protected void onPostExecute() {
                    if (firstOfflineIndex == -1) {
                        UIUtils.showToast(activity, R.string.need_internet_connection);
                        return;
                    }
                    mCallBack.onPlayListItemPlayed(playlistGroup, firstOfflineIndex);
                }
            }.start();
        } else if (mMode == MODE_ITEM || mMode == MODE_QUEUE) {
            mCallBack.onPlayListItemPlayed(mItemsGroup, position);
        }
    }

    @Override
    public void onItemSelected(int actionPosition, int entityPosition) {

    }

    /**
     * Null or empty ids are ignored, so the previous highlight stays. The adapter is updated only
     * when it already exists; otherwise the id is used when bindRecyclerView creates it.
     */
    public void setCurrentPlayingItemId(String currentPlayingItemId) {
        if (!TextUtils.isEmpty(currentPlayingItemId)) {
            mCurrentPlayingItemId = currentPlayingItemId;
            if (mAdapter != null) {
                mAdapter.setCurrentPlayingItemId(mCurrentPlayingItemId);
            }
        }
    }

    /**
     * Must run on the UI thread after mItemsGroup and mMode are final for this load. It is called
     * from DataFetcher.onPostExecute and onConfigurationChanged.
     */
    private void bindRecyclerView() {
        prepareRecyclerView();
        if (mMode == MODE_PLAYLIST) {
            // In playlist mode an existing adapter is re-initialised in place rather than
            // replaced.
            if (mAdapter == null) {
                mAdapter = new PlaylistAdapter(activity, mItemsGroup, this,
                        mCurrentPlayingItemId, isFromLibrary);
            } else {
                mAdapter.initialAdapter(activity, mItemsGroup, this,
                        mCurrentPlayingItemId, isFromLibrary);
            }
        } else if (mMode == MODE_ITEM || mMode == MODE_QUEUE) {
            // A live playback service wins over any stored id, so the highlight follows what is
            // actually playing.
            if (MusicPlaybackService.sMusicService != null
                    && MusicPlaybackService.sMusicService.getItem() != null) {
                mCurrentPlayingItemId = MusicPlaybackService.sMusicService.getItem().getId();
            }
            // The queue always gets a new adapter, built with this fragment as its drag and
            // sort/delete listener. The item list reuses its adapter.
            if (mAdapter == null || mMode == MODE_QUEUE) {
                mAdapter = new PlaylistAdapter(activity, mItemsGroup, this,
                        mCurrentPlayingItemId, isFromLibrary, mMode, this, this);
            } else {
                mAdapter.initialAdapter(activity, mItemsGroup, this,
                        mCurrentPlayingItemId, isFromLibrary, mMode);
            }
            // Detaches the old helper first; otherwise two helpers would react to the same touches
            // on the list.
            if (mItemTouchHelper != null) {
                mItemTouchHelper.attachToRecyclerView(null);
            }
            SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(mAdapter);
            mItemTouchHelper = new ItemTouchHelper(callback);
            mItemTouchHelper.attachToRecyclerView(mRecyclerView);
        }
        // MODE_NORMAL still runs prepareRecyclerView above but never attaches an adapter.
        if (mMode == MODE_NORMAL) {
            return;
        }
        mRecyclerView.setAdapter(mAdapter);
    }

    public int getViewMode() {
        return mMode;
    }

    /**
     * Only changes the field. Use showPlayListMode to switch mode and reload in one step.
     */
    public void setViewMode(int viewMode) {
        mMode = viewMode;
    }

    /**
     * True in the playlist grid and the queue, the two modes this method treats as dismissable.
     */
    public boolean canDismiss() {
        return (mMode == MODE_PLAYLIST) || (mMode == MODE_QUEUE);
    }

    public void showPlayListMode(int mode) {
        mMode = mode;
        fetchModeData();
    }

    /**
     * A null group or empty id keeps the previous value. The callback is always replaced, and a
     * fetch starts for the current mode.
     */
    public void startPlaylistFragment(PlayListInteractionCallBack callback,
                                      ItemsGroup data, String currentPlayingItemId) {
        if (data != null) {
            mItemsGroup = data;
        }
        if (!TextUtils.isEmpty(currentPlayingItemId)) {
            mCurrentPlayingItemId = currentPlayingItemId;
        }
        mCallBack = callback;
        fetchModeData();
    }

    /**
     * Re-attaches the host callback after restore and reloads using the mode and ids that onCreate
     * read from the arguments.
     */
    public void syncStateAfterRestoreInstance(PlayListInteractionCallBack callback) {
        mCallBack = callback;
        fetchModeData();
    }

    /**
     * Returns the group only while a single playlist's items are shown, and null in every other
     * mode.
     */
    public ItemsGroup getCurrentPlaylist() {
        return (mMode == MODE_ITEM) ? mItemsGroup : null;
    }

    /**
     * Walks up from the list to the nearest NestedScrollView ancestor and turns its nested
     * scrolling on. Returning false leaves the event for the RecyclerView to handle normally.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ViewParent p = v.getParent();
        while (p != null) {
            if (p instanceof NestedScrollView) {
                ((NestedScrollView) p).setNestedScrollingEnabled(true);
                break;
            }
            p = p.getParent();
        }
        return false;
    }

    /**
     * Rebinding recomputes the grid column count and padding for the new orientation or screen
     * size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (mMode != MODE_NORMAL) {
            bindRecyclerView();
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Needs onCreateView to have run, since mFragmentContainer is dereferenced without a check.
     */
    public void setVisibility(int visibility) {
        mFragmentContainer.setVisibility(visibility);
    }

    public boolean isFromLibrary() {
        return isFromLibrary;
    }

    /**
     * Ignored in the playlist grid, before a layout manager exists, and for negative indexes such
     * as the -1 that scrollQueueItem treats as not found.
     */
    public void scrollTo(int index) {
        if (layoutManager != null && mMode != MODE_PLAYLIST
                && index >= 0) {
            layoutManager.scrollToPosition(index);
        }
    }

    /*
    Broadcast receiver
     */
    private BroadcastReceiver mForceRefreshBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // One receiver handles three actions, and intents without an action are dropped.
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                // Any song change removes the shuffle button. When the broadcast's "param_mode" is
                // MODE_QUEUE, the highlight is cleared and initShuffleFAB is given a chance to
                // recreate the button, which it does only for a library playlist in MODE_ITEM.
                case "com.samsung.srjo.redemption.song_changed":
                    if (shuffleFAB != null) {
                        shuffleFAB.hide();
                        shuffleFAB = null;
                    }
                    if (intent.getIntExtra("param_mode", 0) == MODE_QUEUE && mAdapter != null) {
                        mAdapter.clearCurrentPlayingItemId();
                        initShuffleFAB();
                    }
                    break;
                // Refetches only when the broadcast carries a "param_id" extra; the extra's value
                // itself is not read.
                case "refresh_library":
                    if (intent.hasExtra("param_id")) {
                        fetchModeData();
                    }
                    break;
                // Only item and queue lists with a bound adapter react. They re-read the playing
                // item from the service and scroll it into view.
                case "notify_library":
                    if (!(mMode == MODE_ITEM || mMode == MODE_QUEUE) || mAdapter == null) {
                        return;
                    }
                    if (MusicPlaybackService.sMusicService != null && MusicPlaybackService.sMusicService.getItem() != null) {
                        mCurrentPlayingItemId = MusicPlaybackService.sMusicService.getItem().getId();
                    }
                    mAdapter.setCurrentPlayingItemId(mCurrentPlayingItemId);
                    scrollTo(getCurrentPlayingIndex());
                    break;
            }
        }
    };

    /**
     * The three actions must match the cases in onReceive, and unregisterBroadcastReceiver removes
     * the receiver as a whole.
     */
    private void registerBroadcastReceiver() {
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver,
                "com.samsung.srjo.redemption.song_changed");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver,
                "refresh_library");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver,
                "notify_library");
    }

    private void unregisterBroadcastReceiver() {
        AppBroadcastManager.getInstance()
                .unregisterBroadcastReceiver(mForceRefreshBroadcastReceiver);
    }

    /**
     * Asks the adapter for the row of mCurrentPlayingItemId; outside item and queue modes it
     * returns 0, the top row.
     */
    private int getCurrentPlayingIndex() {
        if (mMode == MODE_ITEM || (mMode == MODE_QUEUE && mAdapter != null)) {
            return mAdapter.getItemPosition(mCurrentPlayingItemId);
        }
        return 0;
    }

    /**
     * Runs only in the library with an action bar present. It sets a back arrow tinted with
     * defaultColor and mirrored for right-to-left layouts, and picks the title.
     */
    private void setToolbarTitle() {
        if (!isFromLibrary || activity.getSupportActionBar() == null) {
            return;
        }

        TintDrawable.Builder builder = new TintDrawable.Builder(
                R.drawable.ic_back_material, activity)
                .mirrored(UIUtils.isLayoutDirectionRTL())
                .color(defaultColor);
        activity.getSupportActionBar().setHomeAsUpIndicator(builder.build());

        // The reserved all-zero id in item mode gets the download-manager title instead of the
        // stored playlist title.
        if (mMode == MODE_ITEM && mPlaylistId.equals("00000000-0000-0000-0000-000000000000")) {
            activity.getSupportActionBar().setTitle(R.string.offline_download_manager);
        } else {
            activity.getSupportActionBar().setTitle(mPlaylistTitle);
        }
    }


    /**
     * The header container is always cleared, so headers never pile up across reloads. A new
     * header is built only for a library playlist in MODE_ITEM with a group loaded.
     */
    private void addHeaderView(int itemCount) {
        if (mHeaderContainer != null && mHeaderContainer.getChildCount() > 0) {
            mHeaderContainer.removeAllViews();
        }

        if (!isFromLibrary || mMode != MODE_ITEM || mItemsGroup == null) {
            return;
        }

        View view = View.inflate(activity, R.layout.generic_header_view, null);

        view.setClickable(true);
        view.setFocusable(false);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelOffset(R.dimen.general_56_dp)));

        TextView tv1 = (TextView) view.findViewById(R.id.title);
        if (tv1 != null) {
            tv1.setTextColor(Redemption.getInstance().getColorLoader()
                    .getColorIdByTheme(ColorType.DEFAULT_COLOR_A87, StoreType.MUSIC, isFromLibrary ? Utils.sTheme : 2));
            tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.general_14_dp));
            ((ViewGroup.MarginLayoutParams) tv1.getLayoutParams())
                    .setMarginStart(getResources()
                            .getDimensionPixelOffset(R.dimen.general_2_dp));
            // The title shows itemCount, which onPostExecute takes from the group's item count (0
            // when the group is null), formatted as a count of music items.
            tv1.setText(Utilities.StringFormatter.applyNewNumberFormatter(
                    activity, itemCount, StoreType.MUSIC, ItemType.ITEM));
        }

        View actionButtonLayout = view.findViewById(R.id.action_button_container);
        actionButtonLayout.setVisibility(View.VISIBLE);

        RoundedProgressView overflowBtn = (RoundedProgressView) view.findViewById(R.id.item_option);
        int accentColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, StoreType.MUSIC);

        int backgroundColor = Redemption.getInstance().getColorLoader()
                .getColorIdByTheme(ColorType.BACKGROUND_COLOR_A0, StoreType.MUSIC, isFromLibrary ? Utils.sTheme : 2);

        // The overflow button is hidden for the reserved all-zero id and shown for any real
        // playlist.
        overflowBtn.setVisibility(mPlaylistId.equals("00000000-0000-0000-0000-000000000000") ? View.GONE : View.VISIBLE);
        UIUtils.setButtonBackground(overflowBtn, backgroundColor, accentColor, false, R.drawable.ic_overflow);
        overflowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemOptionHelper itemOptionHelper = ItemOptionHelper.getInstance(activity);
                itemOptionHelper.setItemGroup(mItemsGroup)
                        .setHeaderType(0)
                        .setTitle(R.string.overflow_more_option)
                        .setStreamLayoutType(StreamLayoutType.LIBRARY)
                        .setPlayerFetchData(false)
                        .addItemOption(8)
                        .addItemOption(9)
                        .addItemOption(12);
                if (!isFromLibrary) {
                    itemOptionHelper.setPlaylistCallback(PlaylistFragment.this);
                }
                // When getShuffleMode returns 1, a random start position in [0, size - 1] is
                // picked; for example, a 10-item group gives 0 to 9.
                if (MediaPlayerUtils.getShuffleMode() == 1) {
                    int itemPosition = Utilities.generateRandomNumberInRange(
                            0, mItemsGroup.getItems().size() - 1);
                    itemOptionHelper.setItemPosition(itemPosition);

                }
                itemOptionHelper.show();
            }
        });

        // The header is added first and a divider line below it, so the list starts under both.
        mHeaderContainer.addView(view);
        mHeaderContainer.addView(UIUtils.getLineView(activity, 0, 0, 0, 0));
    }

    /**
     * Only the shuffle button is handled here. It plays the current group through
     * ItemOptionHelper, with a random start position when getShuffleMode returns 1, and then hides
     * and drops the button. Any other view goes to the base class.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.shuffle_fab) {
            ItemOptionHelper itemOptionHelper = ItemOptionHelper.getInstance(activity);
            itemOptionHelper.setItemGroup(mItemsGroup)
                    .setHeaderType(0)
                    .setTitle(R.string.overflow_more_option)
                    .setStreamLayoutType(StreamLayoutType.LIBRARY)
                    .setPlayerFetchData(false)
                    .addItemOption(8)
                    .addItemOption(9);
            if (MediaPlayerUtils.getShuffleMode() == 1) {
                int itemPosition = Utilities.generateRandomNumberInRange(
                        0, mItemsGroup.getItems().size() - 1);
                itemOptionHelper.setItemPosition(itemPosition);
            }
            itemOptionHelper.playItem();
            if (null != shuffleFAB) {
                shuffleFAB.hide();
                shuffleFAB = null;
            }
        } else {
            super.onClick(view);
        }
    }

    /**
     * Scrolls the queue to the row of the service's current item. Nothing happens outside
     * MODE_QUEUE, without a playing item, or when the adapter returns -1.
     */
    private void scrollQueueItem() {
        if (mMode == MODE_QUEUE && MusicPlaybackService.sMusicService != null
                && MusicPlaybackService.sMusicService.getItem() != null) {
            int index = mAdapter.getItemPosition(MusicPlaybackService.sMusicService
                    .getItem().getId());
            if(index != -1) {
                mRecyclerView.scrollToPosition(index);
            }
        }
    }

    /**
     * Relies on bindRecyclerView having created mItemTouchHelper, which it does only in item and
     * queue modes.
     */
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }

    /**
     * cancel(true) may interrupt the worker thread, and a cancelled AsyncTask skips onPostExecute,
     * so the fetched group is never applied.
     */
    public void cancelDataFetcher() {
        if (mDataFetcher != null) {
            mDataFetcher.cancel(true);
            mDataFetcher = null;
        }
    }

    /**
     * Passes the deleted id up so the player can react if that item is the one playing; it is
     * ignored under any other parent.
     */
    @Override
    public void itemDeleted(String itemID) {
        if (getParentFragment() instanceof MusicPlayerFragment) {
            ((MusicPlayerFragment) getParentFragment()).checkIfDeletedItemIsPlaying(itemID);
        }
    }

    /**
     * Only under a MusicPlayerFragment. It hides the menu, title and navigation icon, shows the
     * cancel/apply buttons, and wires them to end sort mode.
     */
    @Override
    public void sortModeStarted() {
        if (getParentFragment() instanceof MusicPlayerFragment) {
            final MusicPlayerFragment parentFragment = (MusicPlayerFragment) getParentFragment();
            parentFragment.getMenuItemHolder().hideAll();
            parentFragment.getToolBarHolder().titleContainer.setVisibility(View.GONE);
            parentFragment.getToolBarHolder().buttonContainer.setVisibility(View.VISIBLE);
            parentFragment.hideToolBarNavigationIcon();
            parentFragment.setSortModeStarted(true);
            parentFragment.getToolBarHolder().cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //On cancel the list is rebound without applying the new order
                    parentFragment.setSortModeStarted(false);
                    parentFragment.getToolBarHolder().titleContainer.setVisibility(View.VISIBLE);
                    parentFragment.getToolBarHolder().buttonContainer.setVisibility(View.GONE);
                    parentFragment.syncPlaylistView();
                    finishSortMode(false);
                }
            });
            parentFragment.getToolBarHolder().apply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Apply restores the toolbar, fixes the last-played index against the
                    // reordered group, ends sorting, and only then passes the new item order up to
                    // be saved.
                    parentFragment.setSortModeStarted(false);
                    parentFragment.getToolBarHolder().titleContainer.setVisibility(View.VISIBLE);
                    parentFragment.getToolBarHolder().buttonContainer.setVisibility(View.GONE);
                    parentFragment.syncPlaylistView();
                    parentFragment.fixLastItemPlayedIndex(mItemsGroup);
                    finishSortMode(true);
                    parentFragment.applySortChange(mItemsGroup.getItems());
                }
            });
        }
    }

    /**
     * Forwards the flag to the adapter, which refreshes its rows; it does nothing before an
     * adapter exists.
     */
    public void finishSortMode(boolean shouldSort) {
        if (mAdapter != null) {
            mAdapter.setSortEnabledWithNotify(shouldSort);
        }
    }

    /*
     Listen to back press event
     */
    @Override
    public boolean onBackPressed() {
        // In the library, back pops this fragment's back stack, or opens the home activity when
        // the stack is empty. It always returns true, so back presses are consumed even when
        // embedded.
        if (isFromLibrary) {
            int getBackStackEntryCount = getFragmentManager().getBackStackEntryCount();
            if (getBackStackEntryCount > 0) {
                activity.getCurrentFragmentManager().popBackStack();
            } else {
                HomeDistributorActivity.launchHomeActivity(activity);
            }
        }
        return true;
    }

    @Override
    public void onActionClick(View view) {
        //Not required.
    }

    /**
     * Loads data for the current mode. onPreExecute and onPostExecute run on the UI thread, and
     * doInBackground does the DAO work and reads mMode, mPlaylistId and isFromLibrary at the time
     * it runs.
     */
    private class DataFetcher extends AsyncTask<Void, Integer, Void> {

        // Built on the worker thread and handed to mItemsGroup only if this fetch was not cancelled.
        private ItemsGroup mFetchedGroup;
        /**
         * Stays false in MODE_QUEUE, so onPostExecute keeps the group that was already shown.
         */
        private boolean mHasFetchedGroup = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // UI changes are skipped when any of these views has not been bound, for example if a
            // fetch starts before onCreateView.
            if (mFragmentContainerError != null && mRecyclerView != null && mProgressBar != null) {
                if (mHeaderContainer != null && mHeaderContainer.getChildCount() > 0) {
                    mHeaderContainer.removeAllViews();
                }
                mFragmentContainerError.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
            } else
                return;

        }

        @Override
        protected Void doInBackground(Void... params) {
            if (mMode == MODE_PLAYLIST) {
                // Waits 100 ms before querying, then loads every playlist whose update status is
                // ADD and whose type column is 0, sorted with Utilities.sort.
                SystemClock.sleep(100);
                // The group is built on the worker thread and handed to mItemsGroup in
                // onPostExecute.
                mFetchedGroup = new ItemsGroup();
                List<BaseItem> list = PlaylistDao.getInstance().getPlaylistAsBaseItem(
                        "update_status=? AND type=?",
                        new String[]{String.valueOf(UpdateStatus.ADD.id),
                                String.valueOf(0)}, true);
                mFetchedGroup.setItems(list);
                Utilities.sort(list);
                // The count is set from the list size, so an empty result gives 0, which
                // onPostExecute treats as "no playlists".
                mFetchedGroup.setItemsCount(mFetchedGroup.getItems().size());
                mHasFetchedGroup = true;
            } else if (mMode == MODE_ITEM) {
                // The reserved all-zero id builds a synthetic group of items that are marked ADD
                // and whose download status is DOWNLOADING or QUEUED.
                if (mPlaylistId.equals("00000000-0000-0000-0000-000000000000")) {
                    mFetchedGroup = new ItemsGroup();
                    mFetchedGroup.setId(mPlaylistId);
                    List<BaseItem> list = PlaylistDao.getInstance().getPlaylistItemAsBaseItems(
                            "item_action=? AND (download_status=? OR download_status=?)",
                            new String[]{String.valueOf(UpdateStatus.ADD.id),
                                    String.valueOf(DownloadStatus.DOWNLOADING.id),
                                    String.valueOf(DownloadStatus.QUEUED.id)}, null);
                    mFetchedGroup.setItems(list);
                    mFetchedGroup.setItemsCount(mFetchedGroup.getItems().size());
                } else {
                    // Every other id is loaded as a stored group, and the null check below covers
                    // a lookup that finds no group.
                    mFetchedGroup = PlaylistDao.getInstance().getPlaylistGroup(
                            "playlist_id=?", new String[]{mPlaylistId}, isFromLibrary);
                }
                mHasFetchedGroup = true;
                // Without a subscription, only items whose download status is ON_DEVICE are kept,
                // so the group can shrink here, and the item count is recomputed afterwards.
                if (!Redemption.getInstance().isSubscribed() && mFetchedGroup != null) {
                    Iterator<BaseItem> iterator = mFetchedGroup.getItems().iterator();
                    while (iterator.hasNext()) {
                        if (OfflineDownloader.getInstance().getDownloadStatus(
                                iterator.next().getId()) != ListenOfflineStatus.ON_DEVICE) {
                            iterator.remove();
                        }
                    }
                    mFetchedGroup.setItemsCount(mFetchedGroup.getItems().size());
                }
            } else if (mMode == MODE_QUEUE) {
                // The queue fetch only waits 150 ms before the rebind; no data is loaded.
                SystemClock.sleep(150);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The group is only applied to mItemsGroup here, after the cancellation check, so a
            // cancelled fetch leaves the shown data unchanged.
            if (isCancelled()) {
                return;
            }
            if (mHasFetchedGroup) {
                mItemsGroup = mFetchedGroup;
            }

            if (mFragmentContainerError == null || mRecyclerView == null
                    || mProgressBar == null) {
                return;
            }

            setToolbarTitle();

            // A null group counts as 0 items and takes the empty path below.
            int itemCount = (mItemsGroup != null)
                    ? mItemsGroup.getItemsCount() : 0;
            addHeaderView(itemCount);

            if (isCancelled()) {
                return;
            }
            // An empty queue is still bound. An empty library list pops the fragment. When
            // embedded, an empty playlist list shows the "no playlist" error fragment, and an
            // empty playlist switches back to the playlist grid, which starts a new fetch, and
            // tells the host to navigate up.
            if (itemCount == 0 && mMode != MODE_QUEUE) {
                if (isFromLibrary) {
                    activity.getCurrentFragmentManager().popBackStack();
                } else {
                    if (mMode == MODE_PLAYLIST) {
                        mProgressBar.setVisibility(View.GONE);
                        if (mFragmentContainerError != null) {
                            mFragmentContainerError.setVisibility(View.VISIBLE);
                        }
                        mFragmentHelper.showErrorFragment(R.string.no_playlist_created_message,
                                R.string.no_playlist_created_details, R.drawable.ic_player_playlist,
                                LibraryType.PLAYLIST);
                    } else if (mMode == MODE_ITEM) {
                        showPlayListMode(MODE_PLAYLIST);
                        if (mCallBack != null) {
                            mCallBack.navigationUp();
                        }
                    }
                }
            } else {
                if (isCancelled()) {
                    return;
                }
                if (mFragmentContainerError != null) {
                    mFragmentContainerError.setVisibility(View.GONE);
                }
                // In the library the shuffle button is considered. When embedded in MODE_ITEM, the
                // host is told a playlist is now open.
                if (isFromLibrary) {
                    initShuffleFAB();
                } else if (mCallBack != null && mItemsGroup != null
                        && mMode == MODE_ITEM) {
                    mCallBack.onPlayListSelected();
                }
                mRecyclerView.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
                // The list is made visible before binding, and scrollQueueItem runs after binding
                // because it needs the new adapter's positions.
                bindRecyclerView();
                scrollQueueItem();
            }
        }
    }

    /**
     * Returns false from the base-class hook so the default theme is not applied; the fragment
     * sets its own colors in setThemeColor and addHeaderView.
     */
    @Override
    public boolean isApplyDefaultTheme() {
        return false;
    }
}
