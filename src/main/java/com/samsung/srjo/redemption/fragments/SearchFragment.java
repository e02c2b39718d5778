/*
 * Runs a text search and shows the results as a vertical list of item groups. The search goes to a
 * remote service in the ALL view, or to the local library in MY_LIBRARY. Arguments supply the
 * query and view type. Once the activity exists, handlePostCreate starts a Searching task, whose
 * onPostExecute either binds the groups through StoreHomeAdapter or shows an error fragment
 * through FragmentHelper. A broadcast receiver registered in onCreate and removed in onDestroy
 * refreshes visible rows, or repeats the library search, when playback, downloads, follows or user
 * info change. recentQuery and mGroupsCategory are shared between requestSearch, the task and the
 * receiver.
 */
package com.samsung.srjo.redemption.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.fasterxml.jackson.core.type.TypeReference;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.BaseActivity;
import com.samsung.srjo.redemption.activities.HomeDistributorActivity;
import com.samsung.srjo.redemption.adapters.GenericRecyclerAdapter;
import com.samsung.srjo.redemption.adapters.StoreHomeAdapter;
import com.samsung.srjo.redemption.analytics.enums.Scope;
import com.samsung.srjo.redemption.dao.FollowDao;
import com.samsung.srjo.redemption.dao.LibrarySearchManager;
import com.samsung.srjo.redemption.dao.PlaylistDao;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.LayoutMode;
import com.samsung.srjo.redemption.enums.ListenOfflineStatus;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.enums.SearchViewType;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.enums.StreamLayoutType;
import com.samsung.srjo.redemption.interfaces.ActionCallBack;
import com.samsung.srjo.redemption.interfaces.StreamCallBack;
import com.samsung.srjo.redemption.model.APIResponseStatus;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.ErrorType;
import com.samsung.srjo.redemption.model.GroupsCategory;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.JSONResponseWrapper;
import com.samsung.srjo.redemption.model.MusicItem;
import com.samsung.srjo.redemption.model.PlayingOptionsBuilder;
import com.samsung.srjo.redemption.model.Playlist;
import com.samsung.srjo.redemption.model.PlaylistItem;
import com.samsung.srjo.redemption.model.ResponseData;
import com.samsung.srjo.redemption.utilities.ActionHelper;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.ContentPreviewManager;
import com.samsung.srjo.redemption.utilities.CustomThread;
import com.samsung.srjo.redemption.utilities.FragmentHelper;
import com.samsung.srjo.redemption.utilities.JsonMapper;
import com.samsung.srjo.redemption.utilities.LanguageValidator;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.redemption.wrappers.StoreHomeViewHolder;
import com.samsung.srjo.view.civ.OfflineDownloader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as the adapter's callback for header, item and action clicks, and for stream events.
 */
public class SearchFragment extends SearchBaseFragment implements ActionCallBack,
        StreamCallBack {
    public final static String TAG = SearchFragment.class.getSimpleName();

    private View mFragmentView;
    private ErrorFragment mErrorFragment;
    private RecyclerView recyclerView;
    /**
     * The only search task in flight; requestSearch cancels it before starting another, and
     * onDestroy cancels it for good.
     */
    private Searching mSearchingTask;
    /**
     * Last search result that still had at least one non-empty group; Searching returns it instead
     * of searching again unless forced.
     */
    private GroupsCategory mGroupsCategory;
    private String mQuery;
    private SearchViewType mSearchViewType;
    private FragmentHelper mFragmentHelper;

    /**
     * Trimmed text of the last query sent to search; isRecentSearch compares against it to skip
     * repeat requests, and resetAllFields clears it.
     */
    private String recentQuery = null;
    private StoreHomeAdapter storeHomeAdapter;

    /**
     * Copies every key of extra into a new Bundle, so a null extra still yields empty, non-null
     * arguments.
     */
    public static SearchFragment newInstance(Bundle extra) {
        Bundle args = new Bundle();
        if (extra != null) {
            args.putAll(extra);
        }
        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read here, before the view exists, so mQuery and mSearchViewType are set
        // before handlePostCreate uses them.
        handleExtra();
        registerForceRefreshBroadcastReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.mFragmentView = inflater.inflate(R.layout.activity_search, container, false);
        return this.mFragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // When the view is rebuilt and the old list still held an adapter, the adapter is dropped
        // so bindCategoriesListUI creates a new one for the new RecyclerView.
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            storeHomeAdapter = null;
        }

        recyclerView = (RecyclerView) mFragmentView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Report to the system that this fragment would like to participate in populating the options menu by receiving a call to onCreateOptionsMenu() and related methods.
        setHasOptionsMenu(true);
        // Error and loading fragments are placed in R.id.error_container; this helper must exist
        // before handlePostCreate, which needs it to show progress and errors.
        mFragmentHelper = new FragmentHelper(fragmentManager, R.id.error_container, this);
        handlePostCreate(false);
    }

    @Override
    public boolean onNewExtra(Bundle extra) {
        // Returns true only when the new extra carries the same query as the last search already
        // run, e.g. recentQuery "rock" and extra query "rock".
        return extra != null && isRecentSearch(extra.getString("query"));
    }

    private void handleExtra() {
        Bundle args = getArguments();
        if (args != null) {
            mQuery = args.getString("query");
            mSearchViewType = SearchViewType.getById(
                    args.getInt("param_library_view_type"));
            Scope origin = Scope.getById(args.getInt("visit_origin"));
            // Records a search action for the query, tagged with the Scope decoded from the
            // "visit_origin" argument.
            ActionHelper.add(activity, mQuery, "action_search", origin);
        }
    }

    private void registerForceRefreshBroadcastReceiver() {
        AppBroadcastManager appBroadcastManager = AppBroadcastManager.getInstance();
        // The receiver is registered once generally and then for six named actions;
        // unregisterRefreshBroadcastReceiver removes it in a single call.
        appBroadcastManager.registerBroadcastReceiver(mForceRefreshBroadcastReceiver);
        appBroadcastManager.registerReceiver(mForceRefreshBroadcastReceiver,
                "com.samsung.srjo.redemption.song_changed");
        appBroadcastManager.registerReceiver(mForceRefreshBroadcastReceiver,
                "com.samsung.srjo.redemption.update_user_info");
        appBroadcastManager.registerReceiver(mForceRefreshBroadcastReceiver,
                "refresh_library");
        appBroadcastManager.registerReceiver(mForceRefreshBroadcastReceiver,
                "download_completed");
        appBroadcastManager.registerReceiver(mForceRefreshBroadcastReceiver,
                "complete_offline_download");
        appBroadcastManager.registerReceiver(mForceRefreshBroadcastReceiver,
                "action_follow_list_refresh");
    }

    private void unregisterRefreshBroadcastReceiver() {
        AppBroadcastManager.getInstance().unregisterBroadcastReceiver(mForceRefreshBroadcastReceiver);
    }

    /**
     * Picks its work from the intent action: a song change redraws list-mode inner rows, a
     * download in ALL view rechecks download badges, a user-info change redraws every row, and
     * library-related actions in MY_LIBRARY view repeat the search.
     */
    private BroadcastReceiver mForceRefreshBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.samsung.srjo.redemption.song_changed".equals(action)) {
                if (storeHomeAdapter != null) {
                    // Walks only the rows currently attached to the RecyclerView, and updates only
                    // inner lists in LIST layout mode, so off-screen rows are left alone.
                    for (int i = 0; i < recyclerView.getChildCount(); i++) {
                        View child = recyclerView.getChildAt(i);
                        RecyclerView.ViewHolder holder = recyclerView.findContainingViewHolder(child);
                        if (holder instanceof StoreHomeViewHolder) {
                            StoreHomeViewHolder storeHomeViewHolder = (StoreHomeViewHolder) holder;
                            if (storeHomeViewHolder.recyclerView != null) {
                                GenericRecyclerAdapter adapter = (GenericRecyclerAdapter) storeHomeViewHolder.recyclerView.getAdapter();
                                if (adapter.getItemsGroup().getLayoutModeEnum() == LayoutMode.LIST) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                }
            } else if ("refresh_action".equalsIgnoreCase(action) || ("download_completed".equals(action)) && mSearchViewType == SearchViewType.ALL) {
                if (storeHomeAdapter != null && isVisible()) {
                    for (int i = 0; i < recyclerView.getChildCount(); i++) {
                        View child = recyclerView.getChildAt(i);

                        RecyclerView.ViewHolder holder = recyclerView.findContainingViewHolder(child);

                        if (holder instanceof StoreHomeViewHolder) {
                            StoreHomeViewHolder storeHomeViewHolder = (StoreHomeViewHolder) holder;
                            if (storeHomeViewHolder.recyclerView != null) {
                                GenericRecyclerAdapter adapter = (GenericRecyclerAdapter) storeHomeViewHolder.recyclerView.getAdapter();
                                // Makes each visible inner adapter recheck its items' download
                                // state, so finished downloads show up without rebinding the list.
                                adapter.verifyDownloadStatusInternal(true);
                            }
                        }
                    }
                }
            } else if ("com.samsung.srjo.redemption.update_user_info".equals(action)) {
                if (storeHomeAdapter != null) {
                    storeHomeAdapter.notifyDataSetChanged();
                }
            } else if (("refresh_library".equalsIgnoreCase(action)
                    || "download_completed".equalsIgnoreCase(action)
                    || "complete_offline_download".equalsIgnoreCase(action)
                    || "action_follow_list_refresh".equalsIgnoreCase(action))

                    && mSearchViewType == SearchViewType.MY_LIBRARY) {
                // Forced, so requestSearch runs again for the same query instead of returning
                // early as a repeat search.
                handlePostCreate(true);
            }
        }
    };

    @Override
    public void onResume() {
        // Rows are redrawn only when the fragment comes back after being paused, and only if
        // results were already bound.
        if (storeHomeAdapter != null && isPaused) {
            storeHomeAdapter.notifyDataSetChanged();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @SuppressWarnings("ConstantConditions")
    private void handlePostCreate(boolean forceRefresh) {
        // Library search reads local data and needs no network; server search runs only when a
        // connection exists, otherwise the no-connection error is shown.
        if (mSearchViewType == SearchViewType.MY_LIBRARY) {
            requestSearch(mQuery, forceRefresh);
        } else {
            if (Utilities.isConnected(activity)) {
                showNoConnection(false);
                requestSearch(mQuery, forceRefresh);
            } else {
                showNoConnection(true);
            }
        }
    }

    private void showProgress(boolean show) {
        if (show) {
            mFragmentHelper.showLoadingFragment();
        } else {
            mFragmentHelper.removeLoadingFragment();
        }
    }

    private void requestSearch(String query, boolean isRefresh) {
        // Returns early when the query matches the last one sent, unless forced. The stored text
        // is trimmed, so an untrimmed query such as " rock" does not match "rock".
        if (isRecentSearch(query) && !isRefresh) {
            return;
        }

        if (recyclerView != null) {
            // Clearing the adapter empties the old results before loading, so the error or
            // progress views are not drawn over stale rows.
            recyclerView.setAdapter(null);
        }

        mFragmentHelper.removeFragment(mErrorFragment);
        // A null or empty query never starts a task; it goes straight to the no-result message.
        if ((query == null) || (query.length() < 1)) {
            showNoResult();
            return;
        }
        query = query.trim();
        // recentQuery is set before the task starts, so it marks a request, not a finished result.
        recentQuery = query;
        activity.setTitle(query);
        if (mSearchingTask != null) {
            mSearchingTask.cancel(true);
        }
        mSearchingTask = new Searching(isRefresh);
        // Uses the thread pool so this search does not queue behind other AsyncTasks; the query is
        // passed as params[0].
        mSearchingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
    }

    private boolean isRecentSearch(String query) {
        return !TextUtils.isEmpty(recentQuery) && recentQuery.equals(query);
    }

    private void showNoResult() {
        // Skips fragment transactions once the fragment is detached or being removed.
        if (isDetached() || isRemoving()) {
            return;
        }
        showProgress(false);
        // The returned fragment is kept so the next requestSearch or showNoConnection(false) can
        // remove it.
        mErrorFragment = mFragmentHelper.showErrorFragment(R.string.search_no_result, R.drawable.no_result_found, false);
    }

    @SuppressWarnings("ConstantConditions")
    private void showNoConnection(boolean show) {
        // With false, both the tracked error fragment and any other error fragment the helper
        // holds are removed.
        if (show) {
            mErrorFragment = mFragmentHelper.showErrorFragment(R.string.no_network_connection_toast, noConnectionResource, true);
        } else {
            mFragmentHelper.removeFragment(mErrorFragment);
            mFragmentHelper.removeErrorFragment();
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onHeaderMoreClick(ItemsGroup itemsGroup) {
        if(itemsGroup == null){
            return;
        }
        // Builds the "more" screen arguments from the group's id and title plus the current view
        // type and query, so that screen can continue the same search.
        Bundle data = new Bundle();
        data.putInt("more_param_click_origin", 2);
        data.putString("extra_title", itemsGroup.getTitle());
        data.putString("param_id", itemsGroup.getId());
        data.putInt("param_library_view_type", mSearchViewType.id);
        data.putString("extra_query", mQuery);
        data.putParcelable("param_group", itemsGroup);
        data.putInt("fragment_id", 4);
        HomeDistributorActivity.startProperFragment(activity, data);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onItemClick(final ItemsGroup itemsGroup, final int position,
                            boolean playInBottomSheet, String from) {
        ItemType itemType = itemsGroup.getItemTypeEnum();
        // A group whose id equals the library_playlist_created string holds user playlists, and
        // those open through the local database; any other group goes to the player or to the
        // preview.
        if (getString(R.string.library_playlist_created).equals(itemsGroup.getId())) {//USER PLAYLIST
            new CustomThread() {
                Playlist dbPlaylist;
                String playlistId;
                private int offlineItemCount;

                @Override
                protected void doInBackground() {
                    // The database and download checks run on a worker thread; onPostExecute then
                    // acts on the fields they set.
                    playlistId = itemsGroup.getItems().get(position).getId();
                    dbPlaylist = PlaylistDao.getInstance().getPlaylist(
                            "playlist_id=?",
                            new String[]{playlistId});

                    // Playable items are counted only while offline; onPostExecute reads the count
                    // only in that same case. For example, 3 of 5 playlist items downloaded gives
                    // 3, so the playlist still opens.
                    if (!Utilities.isConnected(activity) && dbPlaylist != null) {
                        for (PlaylistItem pi : dbPlaylist.getItems()) {
                            ListenOfflineStatus downloadStatus = OfflineDownloader.getInstance().getDownloadStatus(pi.getItemId());
                            if (downloadStatus == ListenOfflineStatus.DOWNLOADED || downloadStatus == ListenOfflineStatus.ON_DEVICE) {
                                offlineItemCount++;
                            }
                        }
                    }
                    if (dbPlaylist == null) {// if not in DB mark it as update
                        // When the playlist isn't stored locally, the matching follow row's
                        // new_update flag is cleared and the item gets the current time as its
                        // update time. The id is escaped because it is added to the WHERE text
                        // directly.
                        FollowDao.getInstance().updateFollowList("new_update=0", "follow_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(itemsGroup.getItems().get(position).getId())));
                        ((MusicItem) itemsGroup.getItems().get(position)).setLastUpdateTime(System.currentTimeMillis());
                    }
                }

                @Override
                protected void onPostExecute() {
                    if (dbPlaylist != null) {
                        // A stored playlist opens only if it has items, and, while offline, only
                        // if at least one of them is downloaded or on the device; otherwise a
                        // toast explains why.
                        if (itemsGroup.getItems().get(position).getItemsCount() > 0) {
                            if (!Utilities.isConnected(activity) && offlineItemCount == 0) {
                                UIUtils.showToast(activity, R.string.no_network_connection_toast);
                                return;
                            }
                            Bundle data = new Bundle();
                            data.putInt("item_type", 2);
                            data.putString("param_item_position", playlistId);
                            data.putString("extra_title", itemsGroup.getItems().get(position).getTitle());
                            data.putBoolean("is_library", true);
                            data.putInt("fragment_id", 8);

                            HomeDistributorActivity.startProperFragment(activity, data);
                        } else {
                            UIUtils.showToast(activity, R.string.playlist_empty_item);
                            return;
                        }
                    } else {
                        // Works on a clone, so clearing the cover and image URLs does not change
                        // the item shown in the search list.
                        BaseItem baseItem = itemsGroup.getItems().get(position).clone();
                        baseItem.setCoverURL(null);
                        baseItem.setImageURL(null);
                        Bundle data = new Bundle();
                        data.putParcelable("param_item", baseItem);
                        data.putInt("more_param_click_origin", com.samsung.srjo.redemption.enums.ItemType.PLAYLIST.id);
                        data.putInt("fragment_id", 2);
                        data.putInt("param_store_type", StoreType.MUSIC.id);
                        data.putBoolean("extra_navigation_from_notification", true);
                        HomeDistributorActivity.startProperFragment(activity, data);
                    }
                }
            }.start();
        } else {
            // Subscribers tapping audio that is not a composer or single page open the
            // bottom-sheet player at the tapped position, and it fetches the data itself. All
            // other cases, including playInBottomSheet true, go to ContentPreviewManager.
            boolean isComposerOrSinglePage = (itemType == ItemType.COMPOSER || itemType == ItemType.SINGLE_PAGE);
            if (Redemption.getInstance().isSubscribed() &&
                    itemsGroup.getMediaType() == MediaType.AUDIO &&
                    !isComposerOrSinglePage &&
                    !playInBottomSheet) {
                PlayingOptionsBuilder playingOptionsBuilder = new PlayingOptionsBuilder()
                        .itemsGroup(itemsGroup)
                        .setSelectedItem(position)
                        .setFetchData(true)
                        .setStreamLayoutType(StreamLayoutType.HOME);
                ((HomeDistributorActivity) activity).handleBottomSheetPlayer(playingOptionsBuilder);
            } else {
                itemsGroup.setId(itemsGroup.getId());
                ContentPreviewManager.handleOnItemClick((BaseActivity) getActivity(), itemsGroup, position);
            }
        }
    }

    @Override
    public void onItemLongClick(ItemsGroup itemsGroup, int viewPosition) {

    }

    @Override
    public void onActionClick(View caller) {
        if (Utilities.isConnected(activity)) {
            handleExtra();
            handlePostCreate(true);
        }
    }

    @Override
    protected void resetAllFields() {
        super.resetAllFields();
        // Clearing recentQuery lets the next requestSearch run even for the same query.
        recentQuery = null;
    }

    @Override
    public void onDestroy() {
        // The receiver goes first so no broadcast reaches a destroyed fragment.
        unregisterRefreshBroadcastReceiver();
        if (mSearchingTask != null) {
            // Cancelling the task means onCancelled runs instead of onPostExecute, so no results
            // or errors are bound after destroy.
            mSearchingTask.cancel(true);
            mSearchingTask = null;
        }
        super.onDestroy();
    }

    /**
     * Runs one search off the main thread: progress shows in onPreExecute, the search runs in
     * doInBackground, and onPostExecute binds results or picks an error screen.
     */
    private class Searching extends AsyncTask<String, Void, GroupsCategory> {
        /**
         * Set only by searchInServer; onPostExecute reads its error code and error type only in
         * ALL view.
         */
        private ResponseData<String> response;
        boolean force;

        public Searching(boolean force) {
            this.force = force;
        }


        @Override
        protected void onPreExecute() {
            showProgress(true);
        }

        @Override
        protected GroupsCategory doInBackground(String... params) {
            // Returns the cached result without searching when not forced, e.g. after the view is
            // rebuilt for the same query.
            if (mGroupsCategory != null && !force) {
                return mGroupsCategory;
            }
            GroupsCategory searchResult = null;
            if (params != null && params.length > 0 && !isCancelled()) {
                // Search in server or search in my library
                if (mSearchViewType == SearchViewType.ALL) {
                    searchResult = searchInServer(params[0]);
                } else {
                    // Library search uses the query with the argument 5, as LibrarySearchManager
                    // defines it.
                    searchResult = LibrarySearchManager.getInstance().searchInLibrabry(getContext(), params[0], 5);
                }
            }
            return searchResult;
        }

        private GroupsCategory searchInServer(String query) {
            // The detected language is turned into text by concatenation and sent as the
            // termLanguage parameter.
            String termLanguage = "" + LanguageValidator.getStringLanguage(query);
            try {
                // URL-encodes the query, e.g. "a b" becomes "a+b"; if the encoding fails, the raw
                // query is used.
                query = URLEncoder.encode(query, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String url = String.format(SamConstants.ServicesConstants.SEARCH_TEXT_URL_V2+"&term=%s&termLanguage=%s",query,termLanguage);
            response = Utilities.HTTPUtils.callExternalURLForSearch(getContext(), url, null);
            GroupsCategory searchResult = null;
            // A cancelled task returns null here, after the network call but before parsing.
            if (isCancelled()) {
                return searchResult;
            }
            try {
                JSONResponseWrapper<GroupsCategory> data = JsonMapper.getObjectMapper().readValue(response.result, new TypeReference<JSONResponseWrapper<GroupsCategory>>() {
                });
                // Only a SUCCESS status yields a result; any other status, or any parse failure,
                // gives null, which leads to the error screens.
                if (data.status == APIResponseStatus.SUCCESS) {
                    searchResult = data.result;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return searchResult;
        }

        @SuppressWarnings("Range")
        @Override
        protected void onPostExecute(GroupsCategory searchResult) {
            showProgress(false);
            if (searchResult != null && searchResult.getGroupList() != null && !searchResult.getGroupList().isEmpty()) {
                // Groups with null or empty item lists are removed in place; if none remain, the
                // result is handled as no result and not cached.
                Iterator<ItemsGroup> iterator = searchResult.getGroupList().iterator();
                while (iterator.hasNext()) {
                    ItemsGroup group = iterator.next();
                    if (group.getItems() == null || group.getItems().isEmpty()) {
                        iterator.remove();
                    }
                }
                if (!searchResult.getGroupList().isEmpty()) {
                    mGroupsCategory = searchResult;
                    bindCategoriesListUI(searchResult);
                    return;
                }
            }
            if (mSearchViewType == SearchViewType.ALL) {
                if (!Utilities.isConnected(activity)) {
                    showNoConnectionErrorFrag();
                } else if (response.httpErrorCode == 502 || response.errorType == ErrorType.TIMEOUT || response.httpErrorCode == 404) {
                    showNoDataFoundFrag(R.string.error_loading_data);
                } else if (response.errorType == ErrorType.NETWORK) {
                    showNoConnectionErrorFrag();
                } else {
                    showNoResult();
                }
            } else {
                showNoResult();
            }
        }
    }

    private void showNoConnectionErrorFrag() {
        if (isDetached() || isRemoving()) {
            return;
        }
        showProgress(false);
        // Unlike showNoResult, the fragment shown here is not stored in mErrorFragment.
        mFragmentHelper.showErrorFragment(R.string.no_network_connection_toast, noConnectionResource, true);
    }

    private void showNoDataFoundFrag(int errorLabel) {
        if (isDetached() || isRemoving()) {
            return;
        }
        showProgress(false);
        // errorLabel is a string resource; the image is always noDataFoundResource, and the error
        // shows with its action enabled.
        mFragmentHelper.showErrorFragment(errorLabel, noDataFoundResource, true);
    }

    /**
     * The parameter hides the field of the same name; only the value passed in is bound.
     */
    private void bindCategoriesListUI(GroupsCategory mGroupsCategory) {
        if (activity == null || activity.isDestroyed()) {
            return;
        }
        if (mGroupsCategory == null) return;
        mFragmentHelper.removeLoadingFragment();
        List<ItemsGroup> adapterData = mGroupsCategory.getGroupList();
        // The adapter is reused across searches and only its group list is replaced; setting it
        // again reattaches it after requestSearch cleared the RecyclerView.
        if (storeHomeAdapter == null) {
            storeHomeAdapter = new StoreHomeAdapter(this, StreamLayoutType.SEARCH);
        }
        storeHomeAdapter.setGroupList(adapterData);
        recyclerView.setAdapter(storeHomeAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        super.onConfigurationChanged(newConfig);
        // Rows are redrawn after a configuration change so they can reflect the new configuration.
        if (storeHomeAdapter != null) {
            storeHomeAdapter.notifyDataSetChanged();
        }
    }
}
