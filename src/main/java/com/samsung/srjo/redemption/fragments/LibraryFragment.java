/*
 * Builds and shows the user's library screen: a fixed list of library sections followed by up to
 * three recently played groups, for songs, ringtones and magazines, read from the history store.
 * LibraryFetcher assembles the groups off the main thread and hands them to handleOnPostExecute,
 * which renders them into a LinearLayout through a new StreamLayoutManager. The groups are cached
 * in mItemsGroups so a recreated view can be redrawn without querying history again. A broadcast
 * receiver, registered in onCreate and removed in onDestroy, either starts a new fetch or only
 * asks the current layout manager to refresh. Item and header clicks are routed to the player,
 * preview screens, a ringtone dialog or a section screen opened through HomeDistributorActivity.
 */
package com.samsung.srjo.redemption.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.HomeDistributorActivity;
import com.samsung.srjo.redemption.dao.HistoryDao;
import com.samsung.srjo.redemption.dao.NotificationDao;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.LayoutMode;
import com.samsung.srjo.redemption.enums.LibraryType;
import com.samsung.srjo.redemption.enums.ListenOfflineStatus;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.enums.NotificationType;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.enums.StreamLayoutType;
import com.samsung.srjo.redemption.enums.UpdateStatus;
import com.samsung.srjo.redemption.interfaces.ActionCallBack;
import com.samsung.srjo.redemption.interfaces.StreamCallBack;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.LibraryItem;
import com.samsung.srjo.redemption.model.MagazineItem;
import com.samsung.srjo.redemption.model.MusicItem;
import com.samsung.srjo.redemption.model.PlayingOptionsBuilder;
import com.samsung.srjo.redemption.model.RingtoneItem;
import com.samsung.srjo.redemption.model.UseType;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.ContentPreviewManager;
import com.samsung.srjo.redemption.utilities.CustomThread;
import com.samsung.srjo.redemption.utilities.FragmentHelper;
import com.samsung.srjo.redemption.utilities.SamNotificationManager;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.redemption.utilities.StreamLayoutManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.view.civ.OfflineDownloader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The fragment passes itself to buildStreamItem, so the click callbacks below are what the
 * rendered stream views call.
 */
public class LibraryFragment extends BaseFragment implements ActionCallBack, StreamCallBack {

    public static final String TAG = "LibraryFragment";

    /**
     * Kept across view destruction so onCreateView can return the same view when the orientation
     * has not changed.
     */
    private View mFragmentView;
    /**
     * Pixel size of general_4_dp; doubled, it becomes the top margin of each separator line.
     */
    private int padding4DP;
    /**
     * Stays null until the first handleOnPostExecute, which is why the receiver checks it before
     * refreshing.
     */
    private StreamLayoutManager mStreamLayoutManager;
    private LinearLayout mContainerLinearLayout;
    /**
     * Shows and removes the loading and error fragments inside fragment_container_error.
     */
    private FragmentHelper mFragmentHelper;
    /**
     * The in-flight fetch task; fetchLibraryItems cancels any previous one first, so at most one
     * is referenced at a time.
     */
    private LibraryFetcher mLibraryFetcher;
    /**
     * Read from the "extra_navigation_store" argument, where 0 means no section should be opened
     * automatically. handleNotification resets it to 0 after opening a section, so that happens
     * once per fragment instance. While it maps to StoreType.RINGTONE, it also changes the results
     * of getLibraryTitleResId and getLibraryType.
     */
    private int storeType;
    /**
     * Set in onCreateView and read in onActivityCreated to choose between refetching and redrawing
     * from the cache.
     */
    private boolean requiresRedraw;
    private int mScreenOrientation = Configuration.ORIENTATION_UNDEFINED; // indicate the type of
    // screen orientation
    private List<ItemsGroup> mItemsGroups = new ArrayList<>();
    private SamNotificationManager mNotificationManager;
    private NotificationDao notificationDao;
    /**
     * A broadcast receiver to handle events
     */
    private BroadcastReceiver mForceRefreshBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Intents without an action are ignored.
            if (action == null) {
                return;
            }

            switch (action) {
                case "com.samsung.srjo.redemption.action_login":
                // Subscription state decides whether generateLibraryItem adds the curator entry,
                // so the whole list is rebuilt.
                case "subscription_state_changed":
                    fetchLibraryItems(false);
                    break;
                case "com.samsung.srjo.redemption.song_changed":
                    // Without "param_mode" nothing happens; mode 1 refetches, mode 3 only
                    // refreshes the existing views with notifyDataSetChanged(true), and any other
                    // mode is ignored.
                    if (intent.hasExtra("param_mode")) {
                        int mode = intent.getIntExtra("param_mode", 0);
                        if (mode == 1) {
                            fetchLibraryItems(false);
                        } else if (mode == 3 && mStreamLayoutManager != null) {
                            mStreamLayoutManager.notifyDataSetChanged(true);
                        }
                    }
                    break;
                case "refresh_action":
                    if (mStreamLayoutManager != null) {
                        mStreamLayoutManager.notifyDataSetChanged();
                    }
                    break;
                case "com.samsung.srjo.redemption.add_history":
                case "com.samsung.srjo.redemption.delete_history":
                    // Adding or deleting history changes the recently played groups, so these
                    // refetches show the loading fragment.
                    fetchLibraryItems(true);
                    break;
                case "refresh_library":
                    // When the fragment is not visible the broadcast is dropped, not deferred.
                    if (!isVisible())
                        return;
                    // An intent with an id or a view type triggers a full rebuild; a bare
                    // refresh_library only rebinds the current views.
                    if (intent.hasExtra("param_id")) {
                        fetchLibraryItems(false);
                    } else if (intent.hasExtra("param_library_view_type")) {
                        fetchLibraryItems(false);
                    } else if (mStreamLayoutManager != null) {
                        mStreamLayoutManager.notifyDataSetChanged();
                    }
                    break;
                case "refresh_library_action_after_sync":
                    // Pairs with the sync branch of onActivityCreated, which shows a syncing
                    // loader and skips the fetch.
                    if (!isVisible())
                        return;
                    fetchLibraryItems(false);
                    break;
            }
        }
    };

    /**
     * Copies every entry of data into a new Bundle, so later puts or removes on the caller's
     * bundle do not change the fragment's arguments.
     */
    public static LibraryFragment newInstance(Bundle data) {
        LibraryFragment fragment = new LibraryFragment();
        Bundle intentParams = new Bundle();
        intentParams.putAll(data);
        fragment.setArguments(intentParams);
        return fragment;
    }

    public static LibraryFragment newInstance() {
        LibraryFragment fragment = new LibraryFragment();
        // An empty Bundle keeps getArguments() non-null in onCreate; getInt then yields 0, so no
        // section is opened automatically.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // fragmentManager and activity come from BaseFragment and are used here before any view
        // exists.
        mFragmentHelper = new FragmentHelper(fragmentManager, R.id.fragment_container_error, this);
        // Recorded so onCreateView can detect that the fragment comes back in a different
        // orientation.
        mScreenOrientation = getResources().getConfiguration().orientation;
        // Registration happens once per fragment instance, not once per view, and is matched by
        // unregisterBroadcastReceiver in onDestroy.
        registerBroadcastReceiver();
        padding4DP = getResources().getDimensionPixelSize(R.dimen.general_4_dp);
        storeType = getArguments().getInt("extra_navigation_store");
        // The app-wide store type is reset to MAIN here; openLibraryItemFragment later replaces it
        // with the chosen section's type.
        Redemption.getInstance().setStoreType(StoreType.MAIN);
        notificationDao = NotificationDao.getInstance();
        mNotificationManager = new SamNotificationManager(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // True only when the orientation differs from the last recorded one, either from onCreate
        // or from onConfigurationChanged.
        requiresRedraw = mScreenOrientation != getResources().getConfiguration().orientation;
        // reuse the previous view if possible
        if (mFragmentView == null || requiresRedraw) {
            mFragmentView = inflater.inflate(R.layout.fragment_library, container, false);
            mContainerLinearLayout = (LinearLayout) mFragmentView.findViewById(R.id.items_container);
        } else {
            return mFragmentView;
        }
        return mFragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        if (activity.getSupportActionBar() != null)
            activity.getSupportActionBar().setTitle(R.string.title_my_library);

        // check if sync data in progress
        boolean isSyncInProgress = SamPreferencesManager.getInstance()
                .getBooleanValueForKey("preference_sync_in_progress", false);
        if (isSyncInProgress) {
            if (mContainerLinearLayout != null && mContainerLinearLayout.getChildCount() > 0) {
                mContainerLinearLayout.removeAllViews();
            }
            mFragmentHelper.showLoadingFragment(getString(R.string.library_syncing_data));
            return;
        }

        // handle offline notification
        handleNotification();
        // When changing orientation only ,to avoid fetch items again
        if (requiresRedraw || mItemsGroups.isEmpty()) {
            fetchLibraryItems(true);
        } else {
            handleOnPostExecute();
        }
    }

    /**
     * After the background step sleeps for 100 ms, onPostExecute acts only when storeType is
     * nonzero. It reads "param_id", which must then be non-null because equals is called on it,
     * and "open_offline". It clears that section's download notifications. It then opens either
     * the offline playlist screen, with fragment_id 8, when offline was requested for the playlist
     * section, or the section itself through openLibraryItemFragment.
     */
    private void handleNotification() {
        new CustomThread() {

            @Override
            protected void doInBackground() {
                SystemClock.sleep(100);
            }

            @Override
            protected void onPostExecute() {
                if (storeType != 0) {
                    String storeName = getArguments().getString("param_id");
                    boolean has_listen_offline = getArguments().getBoolean("open_offline", false);
                    manageNotification(storeName);
                    if (has_listen_offline
                            && storeName.equals(getString(R.string.library_playlist_id))) {
                        Bundle intentData = new Bundle();
                        intentData.putInt("item_type", 2);
                        intentData.putString("param_item_position", "00000000-0000-0000-0000-000000000000");
                        intentData.putString("extra_title", getString(R.string.offline_playlist_title));
                        intentData.putBoolean("is_library", true);
                        intentData.putInt("fragment_id", 8);
                        HomeDistributorActivity.startProperFragment(activity, intentData);
                    } else {
                        // openLibraryItemFragment runs before storeType is reset, so
                        // getLibraryType and getLibraryTitleResId still see the navigation store
                        // type.
                        openLibraryItemFragment(storeName);
                    }
                    // Cleared so a later onActivityCreated for a recreated view does not open the
                    // section again.
                    storeType = 0;
                }
            }
        }.start();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout manager may not exist yet if no groups have been rendered.
        if (mStreamLayoutManager != null)
            mStreamLayoutManager.handleConfigurationChanged();
        // Updating the recorded orientation here means the next onCreateView sees no change and
        // reuses the cached view.
        mScreenOrientation = newConfig.orientation;
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered before the fetcher reference is cancelled and cleared, so
        // no registered broadcast remains to start another fetch.
        Utilities.killTask(mLibraryFetcher);
        // unregister broadcast receiver
        unregisterBroadcastReceiver();
        cancelItemsLoading();
        super.onDestroy();
    }

    /**
     * The previous task is cancelled first. Under the AsyncTask contract a cancelled task's
     * onPostExecute is not called, so when two broadcasts arrive in quick succession only the
     * second task's groups reach mItemsGroups. THREAD_POOL_EXECUTOR runs the task on the parallel
     * pool instead of the default serial executor.
     */
    private void fetchLibraryItems(boolean showLoadingIndicator) {
        cancelItemsLoading();
        mLibraryFetcher = new LibraryFetcher(showLoadingIndicator);
        mLibraryFetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Cancel the launched async task
     */
    private void cancelItemsLoading() {
        if (mLibraryFetcher != null) {
            // cancel(true) also interrupts the worker thread, for example during the 200 ms sleep
            // in doInBackground.
            mLibraryFetcher.cancel(true);
            mLibraryFetcher = null;
        }
    }

    /**
     * Register the the force refresh broadcast receiver
     */
    private void registerBroadcastReceiver() {
        // The receiver is registered as a whole and then once per action;
        // unregisterBroadcastReceiver removes it with a single call.
        AppBroadcastManager.getInstance().registerBroadcastReceiver(mForceRefreshBroadcastReceiver);
        // register login receiver
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "com.samsung.srjo.redemption.action_login");
        // register to receive song changes
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "com.samsung.srjo.redemption.song_changed");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "refresh_library");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "download_completed");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "subscription_state_changed");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "com.samsung.srjo.redemption.delete_history");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "com.samsung.srjo.redemption.add_history");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "refresh_action");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "refresh_library_action_after_sync");
    }

    /**
     * Unregister the the force refresh broadcast receiver
     */
    private void unregisterBroadcastReceiver() {
        AppBroadcastManager.getInstance().unregisterBroadcastReceiver(mForceRefreshBroadcastReceiver);
    }

    @Override
    public void onHeaderMoreClick(ItemsGroup itemsGroup) {
        // The header's "more" action opens the section whose id is the group id, for example the
        // full recently played list.
        openLibraryItemFragment(itemsGroup.getId());
    }

    @Override
    public void onItemClick(ItemsGroup itemsGroup, int position, boolean clone, String transitionShareId) {
        if (!TextUtils.isEmpty(itemsGroup.getId()) &&
                itemsGroup.getId().equals(getString(R.string.recently_played_music_id))) {
            // Offline, only items whose download status is DOWNLOADED or ON_DEVICE can be opened;
            // anything else shows a no-network toast and stops.
            if (!Utilities.isConnected(activity)) {
                // if offline
                ListenOfflineStatus offlineStatus = OfflineDownloader.getInstance().getDownloadStatus(
                        ((BaseItem) itemsGroup.getItems().get(position)).getId());
                if (offlineStatus != ListenOfflineStatus.DOWNLOADED && offlineStatus != ListenOfflineStatus.ON_DEVICE) {
                    UIUtils.showToast(activity, R.string.no_network_connection_toast);
                    return;
                }
            }
            BaseItem item = (BaseItem) itemsGroup.getItems().get(position);
            // Streamable items start the bottom sheet player on a clone of the group with the
            // clicked position selected; other items open a group preview with clones of the group
            // and the item.
            if (UseType.isStreamAble(item)) {
                ItemsGroup group = (ItemsGroup) itemsGroup.clone();
                PlayingOptionsBuilder playingOptionsBuilder = new PlayingOptionsBuilder()
                        .itemsGroup(group)
                        .setSelectedItem(position)
                        .setStreamLayoutType(StreamLayoutType.LIBRARY)
                        .setClickOrigin(ItemType.ITEM);
                ((HomeDistributorActivity) activity).handleBottomSheetPlayer(playingOptionsBuilder);
            } else {
                ContentPreviewManager.startGroupActivity(activity,
                        (ItemsGroup) itemsGroup.clone(), (BaseItem) item.clone());
            }
        } else if (!TextUtils.isEmpty(itemsGroup.getId()) &&
                itemsGroup.getId().equals(getString(R.string.recently_played_magazine_id))) {
            MagazineItem magazineItem = (MagazineItem) ((BaseItem) itemsGroup.getItems().get(position)).clone();
            ContentPreviewManager.startProductActivity(activity, magazineItem);
        } else if (!TextUtils.isEmpty(itemsGroup.getId()) &&
                itemsGroup.getId().equals(getString(R.string.recently_played_ringtone_id))) {
            // The dialog receives the group id under "param_id" along with the clicked ringtone.
            Bundle data = new Bundle();
            data.putString("param_id", itemsGroup.getId());

            RingtoneItem ringtoneItem = (RingtoneItem) itemsGroup.getItems().get(position);
            ContentPreviewManager.showRingtoneDialog(activity, ringtoneItem, data);
        } else if (((BaseItem) itemsGroup.getItems().get(position)).getId().equals(getString(R.string.library_curator_id))) {
            openLibraryItemFragment(((BaseItem) itemsGroup.getItems().get(position)).getId());
        } else {
            openLibraryItemFragment(((BaseItem) itemsGroup.getItems().get(position)).getId());
        }
    }

    @Override
    public void onActionClick(View view) {
    }

    @Override
    public void onItemLongClick(ItemsGroup items, int position) {

    }

    /**
     * Show library item fragment by passing the required parameter to HomeDistributorActivity
     *
     * @param itemId library item id
     */
    private void openLibraryItemFragment(String itemId) {
        // Example: the album id gives LibraryType.MUSIC, the title library_view_type_group, the
        // action type GROUP and fragment_id 13, unless storeType maps to RINGTONE, in which case
        // the type and title become ringtone ones.
        LibraryType type = getLibraryType(itemId);
        // The global store type is set before the new screen is started, so that screen can read
        // the section's store.
        Redemption.getInstance().setStoreType(type.storeType);
        Bundle intentData = new Bundle();
        intentData.putInt("param_store_type", type.id);
        intentData.putString("param_id", itemId);
        intentData.putInt("param_index", 0);
        intentData.putInt("extra_title", getLibraryTitleResId(itemId));
        intentData.putInt("action_type", getItemType(itemId).id);
        intentData.putBoolean("is_library", true);
        intentData.putBoolean("param_boolean", true);
        // Recently played ids and the curator, magazine and ringtone sections use fragment_id 11;
        // playlist, songs, albums, artists and unknown ids use 13.
        if (itemId.equals(getString(R.string.recently_played_music_id)) || itemId.equals(getString(R.string.recently_played_ringtone_id))
                || itemId.equals(getString(R.string.recently_played_magazine_id))
                || itemId.equals(getString(R.string.library_curator_id))
                || itemId.equals(getString(R.string.library_magazine_id))
                || itemId.equals(getString(R.string.library_ringtone_id))) {
            intentData.putInt("fragment_id", 11);
        } else {
            intentData.putInt("fragment_id", 13);
        }
        // The "set as" flag from this fragment's arguments is forwarded unchanged, defaulting to
        // false.
        intentData.putBoolean("extra_show_set_as", getArguments().getBoolean("extra_show_set_as", false));
        HomeDistributorActivity.startProperFragment(activity, intentData);
    }

    /**
     * Show the fetched items groups
     */
    private synchronized void handleOnPostExecute() {
        mFragmentHelper.removeLoadingFragment();
        mFragmentHelper.removeErrorFragment();

        if (mContainerLinearLayout.getChildCount() > 0) {
            mContainerLinearLayout.removeAllViews();
        }
        // add margin to have the same indentation
        int streamMargin = UIUtils.getLayoutMargin(LayoutMode.HORIZONTAL_CARD);
        mStreamLayoutManager = new StreamLayoutManager();
        mStreamLayoutManager.setAllowAdaptersKeepState(true);
        mStreamLayoutManager.setCalculateViewHeight(true);
        mStreamLayoutManager.setStreamLayoutType(StreamLayoutType.LIBRARY);
        mStreamLayoutManager.setUseItemGroupAsStoreType(true);
        if (mItemsGroups != null && !mItemsGroups.isEmpty()) {
            for (int i = 0; i < mItemsGroups.size(); i++) {
                ItemsGroup group = mItemsGroups.get(i);
                // Only non-SIMPLE_LIST groups are trimmed; the fixed library list keeps all six or
                // seven entries.
                if (group.getLayoutModeEnum() != LayoutMode.SIMPLE_LIST) {
                    for (Iterator<BaseItem> it = group.getItems().iterator(); it.hasNext(); ) {
                        BaseItem item = it.next();
                        // Removing through the iterator avoids a ConcurrentModificationException
                        // and edits the cached group's own list, so a later redraw from
                        // mItemsGroups finds the mock items already gone.
                        if (item.isMockItem()) {
                            it.remove();
                        }
                    }
                    // Both the count and the stream size are capped at 5. Example: 6 recently
                    // played songs render as 5, while 3 ringtones stay 3.
                    group.setItemsCount(group.getItems().size() <= 5 ? group.getItems().size() : 5);
                    group.setStreamSize(group.getItems().size() <= 5 ? group.getItems().size() : 5);
                }
                mContainerLinearLayout.addView(mStreamLayoutManager.buildStreamItem(this, group));

                // add separate line
                View lineView;
                if (i < mItemsGroups.size() - 1) {
                    // The separator has side margins equal to the horizontal card margin, a top
                    // margin of 2 × 4 dp and no bottom margin.
                    lineView = UIUtils.getLineView(activity, streamMargin, padding4DP * 2, streamMargin, 0);
                } else {
                    lineView = UIUtils.getLineView(activity, streamMargin, padding4DP * 2, streamMargin, 0);
                }
                mContainerLinearLayout.addView(lineView);
                UIUtils.modifyViewMargin(lineView);
            }

        }
    }

    /**
     * Add list view of library item view with named categories
     *
     * @return Created Items group
     */
    private ItemsGroup generateLibraryItem() {
        List<BaseItem> songsGroups = new ArrayList<>();
        BaseItem musicItem = new MusicItem();
        musicItem.setId(getString(R.string.library_playlist_id));
        musicItem.setTitle(getString(R.string.library_view_type_playlist));
        songsGroups.add(musicItem);

        musicItem = new MusicItem();
        musicItem.setId(getString(R.string.library_song_id));
        musicItem.setTitle(getString(R.string.library_view_type_item));
        songsGroups.add(musicItem);

        musicItem = new MusicItem();
        musicItem.setId(getString(R.string.library_album_id));
        musicItem.setTitle(getString(R.string.library_view_type_group));
        songsGroups.add(musicItem);

        musicItem = new MusicItem();
        musicItem.setId(getString(R.string.library_artist_id));
        musicItem.setTitle(getString(R.string.library_view_type_composer));
        songsGroups.add(musicItem);

        if (Redemption.getInstance().isSubscribed()) {
            musicItem = new MusicItem();
            musicItem.setId(getString(R.string.library_curator_id));
            musicItem.setTitle(getString(R.string.library_view_type_curator));
            songsGroups.add(musicItem);
        }

        musicItem = new MusicItem();
        musicItem.setId(getString(R.string.library_ringtone_id));
        musicItem.setTitle(getString(R.string.title_ringtone_store));
        songsGroups.add(musicItem);

        musicItem = new MusicItem();
        musicItem.setId(getString(R.string.library_magazine_id));
        musicItem.setTitle(getString(R.string.title_magazines_store));
        songsGroups.add(musicItem);

        ItemsGroup itemsGroups = new ItemsGroup();
        itemsGroups.setItems(songsGroups);
        itemsGroups.setItemTypeEnum(ItemType.ITEM);
        itemsGroups.setLayoutModeEnum(LayoutMode.SIMPLE_LIST);

        return itemsGroups;
    }

    /**
     * return the proper library item title based on its id
     *
     * @param itemId library item id
     * @return Resource id of it's proper string
     */
    private int getLibraryTitleResId(String itemId) {
        if (itemId.equals(getString(R.string.library_magazine_id))) {
            return R.string.title_magazines_store;
        } else if (itemId.equals(getString(R.string.recently_played_magazine_id))) {
            return R.string.library_recently_played_magazine;
        } else if (itemId.equals(getString(R.string.library_ringtone_id))
                || StoreType.getById(storeType) == StoreType.RINGTONE) {
            return R.string.title_ringtone_store;
        } else if (itemId.equals(getString(R.string.recently_played_ringtone_id))) {
            return R.string.library_recently_played_ringtone;
        } else if (itemId.equals(getString(R.string.library_playlist_id))) {
            return R.string.library_view_type_playlist;
        } else if (itemId.equals(getString(R.string.library_album_id))) {
            return R.string.library_view_type_group;
        } else if (itemId.equals(getString(R.string.library_artist_id))) {
            return R.string.library_view_type_composer;
        } else if (itemId.equals(getString(R.string.recently_played_music_id))) {
            return R.string.library_recently_played_song;
        } else if (itemId.equals(getString(R.string.library_curator_id))) {
            return R.string.library_view_type_curator;
        }
        return R.string.library_view_type_item;
    }

    /**
     * Convert library item id to library type
     *
     * @param itemId Library item id
     * @return Library type
     */
    private LibraryType getLibraryType(String itemId) {
        // Empty or null ids map to MUSIC. The magazine ids are checked before the store type, so
        // they stay MAGAZINE even while storeType is RINGTONE; any other id becomes RINGTONE in
        // that case.
        if (TextUtils.isEmpty(itemId))
            return LibraryType.MUSIC;
        else if (itemId.equals(getString(R.string.library_magazine_id))
                || itemId.equals(getString(R.string.recently_played_magazine_id))) {
            return LibraryType.MAGAZINE;
        } else if (itemId.equals(getString(R.string.library_ringtone_id))
                || itemId.equals(getString(R.string.recently_played_ringtone_id))
                || StoreType.getById(storeType) == StoreType.RINGTONE) {
            return LibraryType.RINGTONE;
        } else if (itemId.equals(getString(R.string.library_playlist_id))) {
            return LibraryType.PLAYLIST;
        } else {
            return LibraryType.MUSIC;
        }
    }

    /**
     * Get library item type based on item id
     *
     * @param itemId Library item id
     * @return Item type
     */
    private ItemType getItemType(String itemId) {
        // Artists and curators both map to COMPOSER. Songs, recently played ids, magazines,
        // ringtones and empty ids map to ITEM.
        if (TextUtils.isEmpty(itemId)) {
            return ItemType.ITEM;
        } else if (itemId.equals(getString(R.string.library_playlist_id))) {
            return ItemType.PLAYLIST;
        } else if (itemId.equals(getString(R.string.library_artist_id))) {
            return ItemType.COMPOSER;
        } else if (itemId.equals(getString(R.string.library_album_id))) {
            return ItemType.GROUP;
        } else if (itemId.equals(getString(R.string.library_curator_id))) {
            return ItemType.COMPOSER;
        } else {
            return ItemType.ITEM;
        }
    }

    /**
     * Clears both the stored record in NotificationDao and the notification shown by
     * SamNotificationManager for the section's download type. Ids other than the four section ids
     * leave notifications alone, and itemId must be non-null.
     */
    private void manageNotification(String itemId) {
        if (itemId.equals(getString(R.string.library_playlist_id))) {
            notificationDao.clearNotifications(NotificationType.OFFLINE_DOWNLOADED);
            mNotificationManager.cancel(NotificationType.OFFLINE_DOWNLOADED);
        } else if (itemId.equals(getString(R.string.library_magazine_id))) {
            notificationDao.clearNotifications(NotificationType.MAGAZINE_DOWNLOADED);
            mNotificationManager.cancel(NotificationType.MAGAZINE_DOWNLOADED);
        } else if (itemId.equals(getString(R.string.library_ringtone_id))) {
            notificationDao.clearNotifications(NotificationType.RINGTONE_DOWNLOADED);
            mNotificationManager.cancel(NotificationType.RINGTONE_DOWNLOADED);
        } else if (itemId.equals(getString(R.string.library_song_id))) {
            notificationDao.clearNotifications(NotificationType.MUSIC_DOWNLOADED);
            mNotificationManager.cancel(NotificationType.MUSIC_DOWNLOADED);
        }
    }

    /**
     * AsyncTask to build the library groups and the recently played history groups
     */
    private class LibraryFetcher extends AsyncTask<Void, Integer, List<LibraryItem>> {

        private boolean showLoadingFragment;
        private List<ItemsGroup> mFetchedGroups;

        public LibraryFetcher(boolean showLoadingFragment) {
            this.showLoadingFragment = showLoadingFragment;
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the main thread, so the loading fragment appears before any
            // background work starts.
            if (showLoadingFragment)
                mFragmentHelper.showLoadingFragment();
            super.onPreExecute();
        }

        @Override
        protected List<LibraryItem> doInBackground(Void... voids) {
            // The 200 ms pause happens only when a loading indicator is requested; silent
            // refreshes start querying immediately.
            if (showLoadingFragment)
                SystemClock.sleep(200L);

            // A new list is built here and assigned on the main thread. The fixed library group
            // always comes first.
            List<ItemsGroup> groups = new ArrayList<>();
            ItemsGroup libraryItems = generateLibraryItem();
            groups.add(libraryItems);

            // Only history rows whose media type is AUDIO and whose update status is ADD are
            // requested, passing 6 and 0 to the DAO.
            List<BaseItem> historyList = HistoryDao.getInstance().getHistoryItems(
                    "media_type=? AND update_status=?",
                    new String[]{String.valueOf(MediaType.AUDIO.id), String.valueOf(UpdateStatus.ADD.id)},
                    MediaType.AUDIO,
                    6,
                    0
            );
            if (historyList != null && !historyList.isEmpty()) {
                // subList caps the group at 6 entries and stays backed by historyList;
                // handleOnPostExecute later trims it further to 5.
                int innerItemSize = Math.min(historyList.size(), 6);
                ItemsGroup itemsGroup = new ItemsGroup();
                itemsGroup.setId(getString(R.string.recently_played_music_id));
                itemsGroup.setMediaType(MediaType.AUDIO);
                itemsGroup.setTitle(getString(R.string.library_recently_played_song));
                itemsGroup.setItemTypeEnum(ItemType.ITEM);
                // Songs use the LIST layout, while ringtones and magazines below use
                // HORIZONTAL_CARD; all three are capped in handleOnPostExecute.
                itemsGroup.setLayoutModeEnum(LayoutMode.LIST);
                itemsGroup.setItems(historyList.subList(0, innerItemSize));
                groups.add(itemsGroup);
            }

            historyList = HistoryDao.getInstance().getHistoryItems(
                    "media_type=? AND update_status=?",
                    new String[]{String.valueOf(MediaType.RINGTONE.id), String.valueOf(UpdateStatus.ADD.id)},
                    MediaType.RINGTONE,
                    6,
                    0
            );
            // A null or empty result adds no group, so the screen can show only the fixed library
            // list.
            if (historyList != null && !historyList.isEmpty()) {
                ItemsGroup itemsGroup = new ItemsGroup();
                itemsGroup.setId(getString(R.string.recently_played_ringtone_id));
                itemsGroup.setMediaType(MediaType.RINGTONE);
                itemsGroup.setTitle(getString(R.string.library_recently_played_ringtone));
                itemsGroup.setItemTypeEnum(ItemType.ITEM);
                itemsGroup.setLayoutModeEnum(LayoutMode.HORIZONTAL_CARD);
                // Unlike the song group, the ringtone list is used without a subList cap.
                itemsGroup.setItems(historyList);
                groups.add(itemsGroup);
            }

            historyList = HistoryDao.getInstance().getHistoryItems(
                    "media_type=? AND update_status=?",
                    new String[]{String.valueOf(MediaType.MAGAZINE.id), String.valueOf(UpdateStatus.ADD.id)},
                    MediaType.MAGAZINE,
                    6,
                    0
            );
            if (historyList != null && !historyList.isEmpty()) {
                ItemsGroup itemsGroup = new ItemsGroup();
                itemsGroup.setId(getString(R.string.recently_played_magazine_id));
                itemsGroup.setMediaType(MediaType.MAGAZINE);
                itemsGroup.setTitle(getString(R.string.library_recently_played_magazine));
                itemsGroup.setItemTypeEnum(ItemType.ITEM);
                itemsGroup.setLayoutModeEnum(LayoutMode.HORIZONTAL_CARD);
                itemsGroup.setItems(historyList);
                groups.add(itemsGroup);
            }

            // This is the only hand-off to the main thread; it is read in onPostExecute after
            // doInBackground completes.
            mFetchedGroups = groups;
            return null;
        }

        @Override
        protected void onPostExecute(List<LibraryItem> items) {
            super.onPostExecute(items);
            mItemsGroups = mFetchedGroups;
            handleOnPostExecute();
        }

    }
}
