/*
 * Lists a curator's groups and loads more as the user scrolls. onCreate reads the curator and any
 * saved groups and offset from the arguments, and onActivityCreated either rebinds those groups or
 * asks for the first page. The scroll listener calls scrolledToBottom, which advances mPageNumber
 * and starts a load-more request. The broadcast receiver passes matching answers to
 * onFetchComplete or onFetchFail, and these grow mGroupsCategory and the adapter together.
 * mLoadingInProgress blocks further paging until a request ends.
 */
package com.samsung.srjo.redemption.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.BaseActivity;
import com.samsung.srjo.redemption.activities.HomeDistributorActivity;
import com.samsung.srjo.redemption.adapters.StoreHomeAdapter;
import com.samsung.srjo.redemption.analytics.enums.Scope;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.enums.StreamLayoutType;
import com.samsung.srjo.redemption.http.CuratorFetcher;
import com.samsung.srjo.redemption.interfaces.ActionCallBack;
import com.samsung.srjo.redemption.interfaces.StreamCallBack;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.GroupsCategory;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.PlayingOptionsBuilder;
import com.samsung.srjo.redemption.model.ResponseError;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.ContentPreviewManager;
import com.samsung.srjo.redemption.utilities.FragmentHelper;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

/**
 * Shows a curator's page: the curator's streams (groups) loaded page by page by CuratorFetcher.
 * The curator item comes from the "param_item" argument. CuratorFetcher reports through app
 * broadcasts, and only the answer to the latest request id is used.
 */
public class CuratorFragment extends SearchBaseFragment implements ActionCallBack, StreamCallBack {

    public static final String TAG = "CuratorFragment";
    /**
     * Used both as the number of groups asked for per request and as the step of mPageNumber.
     */
    private static final int PAGE_SIZE = StoreHomeFragment.PAGE_SIZE;
    /**
     * Static, so request ids keep rising across every instance of this fragment in the process. A
     * new page never reuses the id of an earlier page's request.
     */
    private static int sLastRequestId = 0;

    private BaseItem mCuratorItem;
    private GroupsCategory mGroupsCategory;
    private StoreHomeAdapter storeHomeAdapter;
    private RecyclerView recyclerView;
    private View decorView;
    private FragmentHelper mFragmentHelper;
    private CuratorFetcher mCuratorFetcher;
    /**
     * Id of the latest request. -1 until the first request is made.
     */
    private int mRequestId = -1;
    /**
     * Group offset, advanced by PAGE_SIZE per page: 0, 5, 10, and so on.
     */
    private int mPageNumber = 0;
    /**
     * Set when a request starts. Cleared when it ends by binding, by failing or by being offline.
     */
    private boolean mLoadingInProgress;

    /**
     * One receiver handles both the fetch answers and the refresh events. It lives from onCreate
     * to onDestroy, longer than the view, so it checks the adapter for null.
     */
    private BroadcastReceiver mForceRefreshBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (CuratorFetcher.ACTION_FETCH_COMPLETE.equals(action) || CuratorFetcher.ACTION_FETCH_FAIL.equals(action)) {
                // Answers to requests of other pages, or to requests replaced since, are ignored.
                if (intent.getExtras() == null || intent.getIntExtra(CuratorFetcher.EXTRA_REQUEST_ID, -1) != mRequestId) {
                    return;
                }
                // The fetch has finished, so a later cancelCuratorFetcher has no task to cancel.
                mCuratorFetcher = null;
                boolean isForLoadMore = intent.getIntExtra(CuratorFetcher.EXTRA_FETCH_MODE,
                        CuratorFetcher.FETCH_MODE_FIRST_TIME) == CuratorFetcher.FETCH_MODE_MORE;
                if (CuratorFetcher.ACTION_FETCH_COMPLETE.equals(action)) {
                    // The same EXTRA_RESULT key carries a GroupsCategory on completion and a
                    // ResponseError on failure.
                    GroupsCategory result = intent.getExtras().getParcelable(CuratorFetcher.EXTRA_RESULT);
                    onFetchComplete(result, isForLoadMore);
                } else {
                    ResponseError error = intent.getExtras().getParcelable(CuratorFetcher.EXTRA_RESULT);
                    onFetchFail(error, isForLoadMore);
                }
            } else if ("com.samsung.srjo.redemption.song_changed".equalsIgnoreCase(action)
                    || "refresh_action".equalsIgnoreCase(action)
                    || "action_follow_list_refresh".equals(action)) {
                // Refresh events only redraw the rows already bound. Nothing is fetched again.
                if (storeHomeAdapter != null) {
                    storeHomeAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Copies the caller's entries into a new Bundle. A null bundle gives empty arguments, and
     * onCreate then closes the page.
     */
    public static CuratorFragment newInstance(Bundle bundle) {
        Bundle args = new Bundle();
        if (bundle != null)
            args.putAll(bundle);
        CuratorFragment fragment = new CuratorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mCuratorItem = getArguments().getParcelable("param_item");
            // The groups and offset are read back after onSaveInstanceState stored them in the
            // arguments.
            if (getArguments().containsKey("param_group")) {
                mGroupsCategory = getArguments().getParcelable("param_group");
            }
            if (getArguments().containsKey("extra_item")) {
                mPageNumber = getArguments().getInt("extra_item");
            }
        }
        // Without a curator there is nothing to show, so the page closes at once.
        if (mCuratorItem == null) {
            activity.onBackPressed();
            return;
        }
        // Logged once per onCreate for a page that has a curator, including re-creation from saved
        // state.
        logVisitAction(getArguments(), mCuratorItem.getId(), Scope.CURATOR);
        // A language change drops the cached groups, so the titles are fetched again in the new
        // language.
        if (isLanguageChanged()) {
            mGroupsCategory = null;
            mPageNumber = 0;
        }
        // Registered here and removed in onDestroy, so answers can arrive while no view exists.
        registerBroadcastReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_curator, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onCreate already asked to close a page without a curator.
        if (mCuratorItem == null) {
            return;
        }
        setHasOptionsMenu(true);
        setUpActionBar(view);

        decorView = view.findViewById(R.id.items_container_decor);
        // This container also hosts the loading and error screens of mFragmentHelper.
        // bindCategoriesListUI hides it once rows are shown.
        decorView.setBackgroundColor(Redemption.getInstance().getColorLoader().getColorID(ColorType.BACKGROUND_COLOR_A0));

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // Paging is driven only by scrolling. A page whose rows fit on screen without scrolling
        // asks for no more.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // No paging while a page is loading or for calls without vertical movement.
                if (mLoadingInProgress || dy == 0) {
                    return;
                }
                scrolledToBottom();
            }
        });
        // A freshly created view always gets a new adapter on the next bind.
        storeHomeAdapter = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mCuratorItem == null) {
            return;
        }
        // Created here, before the first requestCuratorFromServer, because that call and the error
        // screens go through mFragmentHelper.
        mFragmentHelper = new FragmentHelper(fragmentManager, R.id.items_container_decor, this);

        // Cached groups are rebound without a network call.
        if (mGroupsCategory == null || mGroupsCategory.getGroupList() == null || mGroupsCategory.getGroupList().isEmpty()) {
            mGroupsCategory = null;
            mPageNumber = 0;
            // A first-page request at offset 0, shown with the full loading screen.
            requestCuratorFromServer(false);
        } else {
            // Rebinds the whole saved list as a first bind, so the adapter gets all groups at
            // once.
            bindCategoriesListUI(mGroupsCategory, false);
        }
    }

    @Override
    protected void setUpActionBar(View view) {
        super.setUpActionBar(view, Scope.CURATOR);
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(mCuratorItem.getTitle());
        }

        if (view != null)
            view.findViewById(R.id.item_separator).setBackgroundColor(Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A12));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (storeHomeAdapter != null)
            storeHomeAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written into the arguments, because onCreate reads these keys from getArguments().
        if (getArguments() != null) {
            // Stores the whole accumulated list, not just the last page, so that a re-created page
            // can rebind every group.
            getArguments().putParcelable("param_group", mGroupsCategory);
            getArguments().putInt("extra_item", mPageNumber);
        }
    }

    @Override
    public void onDestroy() {
        // The running fetch is cancelled and the receiver removed, so no answer reaches a
        // destroyed page.
        cancelCuratorFetcher();
        unregisterRefreshBroadcastReceiver();
        super.onDestroy();
    }

    /**
     * Registers the receiver for the two fetch answers, song changes and follow-list refreshes.
     */
    private void registerBroadcastReceiver() {
        AppBroadcastManager.getInstance().registerBroadcastReceiver(mForceRefreshBroadcastReceiver);
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, CuratorFetcher.ACTION_FETCH_COMPLETE);
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, CuratorFetcher.ACTION_FETCH_FAIL);
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "com.samsung.srjo.redemption.song_changed");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "action_follow_list_refresh");
    }

    private void unregisterRefreshBroadcastReceiver() {
        AppBroadcastManager.getInstance().unregisterBroadcastReceiver(mForceRefreshBroadcastReceiver);
    }

    private void requestCuratorFromServer(boolean isForLoadMore) {
        // Set before the connectivity check and cleared again when offline. This keeps a scroll
        // during the call from starting a second request.
        mLoadingInProgress = true;
        if (!Utilities.isConnected(activity)) {
            // An offline load-more fails silently here. scrolledToBottom only calls this while
            // connected.
            if (!isForLoadMore) {
                showNoConnectionErrorFrag();
            }
            mLoadingInProgress = false;
            return;
        }
        // Only one fetch runs at a time: an earlier one is cancelled and its request id dropped.
        cancelCuratorFetcher();
        if (!isForLoadMore) {
            mFragmentHelper.showLoadingFragment();
        }
        // Pre-increment, so ids run 1, 2, 3 and so on and never equal the initial -1.
        mRequestId = ++sLastRequestId;
        mCuratorFetcher = new CuratorFetcher(activity, mRequestId, mCuratorItem.getId(), mPageNumber, PAGE_SIZE);
        // Uses the thread pool, so the fetch does not wait behind other AsyncTasks on the default
        // serial executor.
        mCuratorFetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void cancelCuratorFetcher() {
        if (mCuratorFetcher != null) {
            // Any late broadcast from the cancelled task carries an old id, so the receiver drops
            // it once a new request has set mRequestId.
            mCuratorFetcher.cancel(true);
            mCuratorFetcher = null;
        }
    }

    private void onFetchComplete(GroupsCategory result, boolean isForLoadMore) {
        if (!isForLoadMore) {
            mFragmentHelper.removeLoadingFragment();
        }
        // An empty page counts as a failure. For load-more this steps the offset back and shows a
        // toast.
        if (result == null || result.getGroupList() == null || result.getGroupList().isEmpty()) {
            onFetchFail(null, isForLoadMore);
            return;
        }
        // The first answer becomes the stored category, and its title replaces the curator title
        // in the action bar.
        if (mGroupsCategory == null || mGroupsCategory.getGroupList() == null) {
            mGroupsCategory = result.clone();
            if (!TextUtils.isEmpty(mGroupsCategory.getTitle()) && activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setTitle(mGroupsCategory.getTitle());
            }
        } else {
            // Later pages add their groups to the stored list and take the newest total count from
            // the server.
            mGroupsCategory.getGroupList().addAll(result.getGroupList());
            mGroupsCategory.setItemsCount(result.getItemsCount());
        }
        // Passes only the new page. The append path adds just these groups to the adapter.
        bindCategoriesListUI(result, isForLoadMore);
    }

    /**
     * A failed load-more steps the offset back and shows a toast while online. A failed first page
     * shows the server's message, "no data" or the no-connection screen.
     */
    private void onFetchFail(ResponseError error, boolean isForLoadMore) {
        mLoadingInProgress = false;
        if (isForLoadMore) {
            // With PAGE_SIZE 5, a failed request for offset 10 returns mPageNumber to 5. The next
            // scroll to the bottom then asks for offset 10 again.
            mPageNumber -= PAGE_SIZE;
            removeMoreLoadingProgress();
            if (Utilities.isConnected(activity)) {
                UIUtils.showToast(activity, R.string.error_loading_more_data_msg);
            } else {
                showNoConnectionErrorFrag();
            }
            return;
        }
        mFragmentHelper.removeLoadingFragment();
        if (!Utilities.isConnected(activity)) {
            showNoConnectionErrorFrag();
        } else if (error != null && !TextUtils.isEmpty(error.getErrorMessage())) {
            // Shows the server's own message when it has one.
            mFragmentHelper.showErrorFragment(error, noDataFoundResource);
        } else {
            mFragmentHelper.showErrorFragment(R.string.no_data_found, noDataFoundResource, false);
        }
    }

    private void bindCategoriesListUI(GroupsCategory groupsCategory, boolean isForLoadMore) {
        // The answer may arrive after the view or activity is gone. Binding is then skipped.
        if (activity == null || activity.isDestroyed() || groupsCategory == null || recyclerView == null) {
            return;
        }
        // New groups are reported from the slot the loading row occupied. A fresh bind starts at 0.
        int startingIndex = isForLoadMore ? removeMoreLoadingProgress() : 0;
        boolean setAdapter = false;
        if (storeHomeAdapter == null) {
            storeHomeAdapter = new StoreHomeAdapter(this, StreamLayoutType.CURATOR);
            setAdapter = true;
        }
        if (isForLoadMore) {
            storeHomeAdapter.appendGroupList(groupsCategory.getGroupList());
        } else {
            storeHomeAdapter.setGroupList(groupsCategory.getGroupList());
        }

        // The loading row shows while more groups remain. With PAGE_SIZE 5 and a total of 12,
        // offset 5 gives 10 < 12 and the row shows. Offset 10 gives 15 < 12, which is false, and
        // the row is hidden.
        storeHomeAdapter.showLoadingProgress(mPageNumber + PAGE_SIZE < mGroupsCategory.getItemsCount());

        if (setAdapter) {
            // A new adapter is attached with all its rows, so no range notification is needed.
            recyclerView.setAdapter(storeHomeAdapter);
        } else {
            // For example, with five groups and the loading row at index 5, five new groups are
            // reported as inserted at indices 5 to 9.
            storeHomeAdapter.notifyItemRangeInserted(startingIndex, groupsCategory.getGroupList().size());
        }

        if (decorView != null) {
            // Hides the loading and error container once rows are bound.
            decorView.setVisibility(View.GONE);
        }
        mLoadingInProgress = false;
    }

    private void scrolledToBottom() {
        int nrOfItems = recyclerView.getLayoutManager().getItemCount();
        // Converts the last visible position to a count, so the two values are equal only when the
        // final row is visible.
        int lastIndex = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition() + 1;
        if (lastIndex != nrOfItems || mGroupsCategory == null) {
            return;
        }
        // Groups remain while the next offset is below the server total.
        boolean moreItems = mPageNumber + PAGE_SIZE < mGroupsCategory.getItemsCount();
        if (moreItems && Utilities.isConnected(activity)) {
            // The offset is advanced before the request. onFetchFail steps it back if the page
            // cannot be loaded.
            mPageNumber += PAGE_SIZE;
            requestCuratorFromServer(true);
        } else {
            // With no more groups, or while offline, the loading row is dropped instead of
            // fetching.
            removeMoreLoadingProgress();
        }
    }

    /**
     * Returns the index of the last row, and 0 when there is no adapter.
     */
    private int removeMoreLoadingProgress() {
        if (storeHomeAdapter == null) {
            return 0;
        }
        // Treats the last row as the loading row. Its index is returned even when no loading row
        // is shown.
        final int itemToDelIndex = storeHomeAdapter.getItemCount() - 1;
        if (storeHomeAdapter.isShowLoadingProgress()) {
            storeHomeAdapter.showLoadingProgress(false);
            storeHomeAdapter.notifyItemRemoved(itemToDelIndex);
        }
        return itemToDelIndex;
    }

    private void showNoConnectionErrorFrag() {
        mFragmentHelper.removeLoadingFragment();
        mFragmentHelper.showErrorFragment(R.string.no_network_connection_toast, noConnectionResource, true);
    }

    @Override
    public void onActionClick(View view) {
        // A retry while online discards every group, the offset and the adapter, and then loads
        // the first page again.
        if (Utilities.isConnected(activity)) {
            mFragmentHelper.removeErrorFragment();
            mGroupsCategory = null;
            mPageNumber = 0;
            storeHomeAdapter = null;
            requestCuratorFromServer(false);
        } else {
            mFragmentHelper.removeErrorFragment();
            // Offline, the loading screen shows for one second, then the no-connection screen
            // comes back.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mFragmentHelper.removeErrorFragment();
                    showNoConnectionErrorFrag();
                }
            }, 1000);
            mFragmentHelper.showLoadingFragment();
        }
    }

    @Override
    public void onHeaderMoreClick(ItemsGroup group) {
        Bundle args = new Bundle();
        // The tapped group goes to HomeDistributorActivity, which picks the screen to open from
        // these arguments.
        args.putParcelable("param_group", group);
        args.putInt("more_param_click_origin", 1);
        args.putString("extra_title", group.getTitle());
        args.putInt("fragment_id", 4);
        HomeDistributorActivity.startProperFragment(activity, args);
    }

    @Override
    public void onItemClick(ItemsGroup itemsGroup, int itemPosition, boolean isPreviewClick, String viewTag) {
        // Subscribed users who tap audio that is not a composer, outside preview, get the
        // bottom-sheet player.
        if (Redemption.getInstance().isSubscribed() && itemsGroup.getMediaType() == MediaType.AUDIO && itemsGroup.getItemTypeEnum() != ItemType.COMPOSER && !isPreviewClick) {
            // The builder carries the whole group and the tapped position, so the player can start
            // at that item.
            PlayingOptionsBuilder bottomSheetBuilder = new PlayingOptionsBuilder()
                    .itemsGroup(itemsGroup).setSelectedItem(itemPosition).setStreamLayoutType(StreamLayoutType.CURATOR);
            ((HomeDistributorActivity) activity).handleBottomSheetPlayer(bottomSheetBuilder);
        } else {
            // Every other case, including preview taps, goes through the content preview handler.
            ContentPreviewManager.handleOnItemClick((BaseActivity) getActivity(), itemsGroup, itemPosition);
        }
    }

    @Override
    public void onItemLongClick(ItemsGroup group, int itemPosition) {
        // no impl.
    }
}
