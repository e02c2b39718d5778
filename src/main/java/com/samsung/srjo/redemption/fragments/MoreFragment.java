/*
 * Shows the complete listing of one content group, chosen by where the user came from: home,
 * search, composer, category or playlist. onCreate reads the arguments and the page size.
 * onActivityCreated then either rebinds a category cached from an earlier fetch or calls
 * buildUpMoreServiceURLAndConnect. That method builds a request URL and runs a MoreFetcher, or
 * loads composer data from the local store. Every result goes to bindMoreListUI. The first call
 * builds the list and a scroll listener; later calls append pages to the first adapter. The shared
 * fields mPageNumber, morePageSize, mLoadingInProgress, mGroupsCategory and mItemGroupOption tie
 * these steps together, and a broadcast receiver refreshes visible rows.
 */
package com.samsung.srjo.redemption.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.HomeDistributorActivity;
import com.samsung.srjo.redemption.adapters.GenericRecyclerAdapter;
import com.samsung.srjo.redemption.analytics.enums.Scope;
import com.samsung.srjo.redemption.dao.LibrarySearchManager;
import com.samsung.srjo.redemption.dao.PlaylistDao;
import com.samsung.srjo.redemption.dao.StoreDao;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.LayoutMode;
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
import com.samsung.srjo.redemption.model.NullItem;
import com.samsung.srjo.redemption.model.PlayingOptionsBuilder;
import com.samsung.srjo.redemption.model.ResponseData;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.ContentPreviewManager;
import com.samsung.srjo.redemption.utilities.CustomThread;
import com.samsung.srjo.redemption.utilities.FragmentHelper;
import com.samsung.srjo.redemption.utilities.ItemOptionHelper;
import com.samsung.srjo.redemption.utilities.JsonMapper;
import com.samsung.srjo.redemption.utilities.LanguageValidator;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.StreamLayoutManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.redemption.wrappers.StoreHomeViewHolder;
import com.samsung.srjo.view.civ.RoundedProgressView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Passed as the callback to StreamLayoutManager.buildStreamItem, which routes item clicks back
 * here, and to FragmentHelper, whose error view's retry reaches onActionClick.
 */
public class MoreFragment extends SearchBaseFragment implements ActionCallBack, StreamCallBack {

    public static final String TAG = MoreFragment.class.getSimpleName();

    /**
     * Values of the "more_param_click_origin" argument. Each one picks a separate URL branch in
     * buildUpMoreServiceURLAndConnect, and search and category also change how MoreFetcher encodes
     * the paging parameters.
     */
    public static final int EXTRA_HOME_ORIGIN = 1;
    public static final int EXTRA_SEARCH_ORIGIN = 2;
    public static final int EXTRA_COMPOSER_ORIGIN = 3;
    public static final int EXTRA_CATEGORY_ORIGIN = 4;
    public static final int EXTRA_PLAYLIST_ORIGIN = 5;

    private View mFragmentContainer;
    /**
     * The home default only survives when there are no arguments, because getExtra overwrites it
     * with whatever the bundle holds.
     */
    private int mClickOrigin = EXTRA_HOME_ORIGIN;
    /**
     * Step size for paging, read from resources in onCreate. MoreFetcher may overwrite it with a
     * group's stream size, so later needLoading checks use that value.
     */
    private int morePageSize = 0;
    private StreamLayoutManager mStreamLayoutManager;
    private FragmentHelper mFragmentHelper;
    private LinearLayout mContainerLinearLayout;
    private String mCategoryId = null;
    private String mTitle = null;
    private String mQuery = null;
    private RecyclerView recyclerView;
    /**
     * mItemsGroup is the group passed in the arguments. mItemGroupOption gathers the items from
     * every page loaded so far; it feeds the count title and the overflow options sheet.
     */
    private ItemsGroup mItemsGroup, mItemGroupOption;
    /**
     * Clone of the first successful response. onActivityCreated reuses it to rebind without a new
     * request when the view is rebuilt.
     */
    private GroupsCategory mGroupsCategory;

    private String mAssociatedId = null;
    /**
     * Item offset, not a page index, starting at 0. Scrolling to the end advances it by
     * morePageSize, and some failed or empty results roll it back. For search and category,
     * MoreFetcher divides it by morePageSize to get a page index.
     */
    private int mPageNumber = 0;
    private long lastReceiveTime = 0;
    /**
     * Starts true so the scroll listener ignores scrolling until the first bind finishes. Each
     * request sets it to true; bindMoreListUI and MoreFetcher.onPostExecute clear it.
     */
    private boolean mLoadingInProgress = true;
    private MoreFetcher mMoreFetcher;

    /**
     * Handles three actions: a follow-list refresh for curator rows, a song change, and a general
     * refresh. Each one only touches the views and adapters that already exist.
     */
    private BroadcastReceiver mForceRefreshBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Walks only the child views currently attached to the outer RecyclerView, so rows
            // scrolled out of view are refreshed when they are bound again.
            if ("action_follow_list_refresh".equals(action)) {
                String uid = intent.getStringExtra("param_id");
                if (recyclerView != null) {
                    for (int i = 0; i < recyclerView.getChildCount(); i++) {
                        View childView = recyclerView.getChildAt(i);
                        RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(childView);
                        if (viewHolder instanceof StoreHomeViewHolder) {
                            StoreHomeViewHolder storeHomeViewHolder = (StoreHomeViewHolder) viewHolder;
                            if (storeHomeViewHolder.recyclerView != null) {
                                GenericRecyclerAdapter adapter = (GenericRecyclerAdapter) storeHomeViewHolder.recyclerView.getAdapter();
                                if (adapter != null) {
                                    ItemsGroup group = adapter.getItemsGroup();
                                    // Only nested adapters whose group holds curators react to a
                                    // follow change. Other nested lists are left alone.
                                    if (group.getItemTypeEnum() == ItemType.CURATOR) {
                                        // With an id, each position whose item id matches is
                                        // refreshed, so duplicate entries are all updated. Without
                                        // an id, the whole nested adapter is rebound.
                                        if (uid != null) {
                                            int length = adapter.getItemCount();
                                            for (int j = 0; j < length; j++) {
                                                BaseItem item = group.getItems().get(j);
                                                if (uid.equals(item.getId())) {
                                                    adapter.notifyItemChanged(j);
                                                }
                                            }
                                        } else {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            }

                        }
                    }
                }
            } else if ("com.samsung.srjo.redemption.song_changed".equalsIgnoreCase(action)) {
                if (mStreamLayoutManager != null) {
                    mStreamLayoutManager.notifyDataSetChanged(true);
                }
            } else if ("refresh_action".equalsIgnoreCase(action)) {
                // Skipped while the fragment is hidden or before the list exists, unlike the
                // song-change case, which only needs the layout manager.
                if (mStreamLayoutManager != null && recyclerView != null
                        && isVisible()) {
                    mStreamLayoutManager.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Copies the extras into a fresh Bundle, so later changes to the caller's bundle object do not
     * reach these arguments. Null extras produce empty arguments; the rest of the fragment expects
     * at least "param_group".
     */
    public static MoreFragment newInstance(Bundle extras) {
        Bundle args = new Bundle();
        if (extras != null) {
            args.putAll(extras);
        }

        MoreFragment moreFragment = new MoreFragment();
        moreFragment.setArguments(args);
        return moreFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must be read before anything touches mItemsGroup. The receiver is registered
        // here and removed in onDestroy, so it outlives any rebuilding of the view.
        getExtra();
        morePageSize = activity.getResources().getInteger(R.integer.more_page_size);
        registerForceRefreshBroadcastReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Drops any trailing progress row when the user comes back, except for PAGE groups. It
        // depends on mStreamLayoutManager already existing.
        if (mItemsGroup.getItemTypeEnum() != ItemType.PAGE) {
            removeMoreLoadingProgress();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mFragmentContainer = inflater.inflate(R.layout.activity_more, container, false);
        return mFragmentContainer;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
        // Loading and error fragments are swapped into R.id.container through this helper, which
        // gets this fragment for its callbacks.
        mFragmentHelper = new FragmentHelper(fragmentManager, R.id.container, this);
        setUpActionBar(mFragmentContainer);
        // Cached path: binds a clone of the first group, so the progress row that bindMoreListUI
        // may add never reaches the cache. The page offset is reset to 0 so the item accumulator
        // starts over.
        if (mGroupsCategory != null && mGroupsCategory.getGroupList() != null && mGroupsCategory.getGroupList().size() > 0) {
            mPageNumber = 0;
            bindMoreListUI(mGroupsCategory.getGroupList().get(0).clone(), false);
        } else {
            // Fresh path: a new StreamLayoutManager is created before the request, because the
            // composer branch and bindMoreListUI both use it.
            mStreamLayoutManager = new StreamLayoutManager();
            mPageNumber = 0;
            buildUpMoreServiceURLAndConnect(false);
        }
    }

    @Override
    protected void resetAllFields() {
        // Clearing the container reference makes bindMoreListUI look it up again in the new view
        // after the fragment's views are rebuilt.
        super.resetAllFields();
        mContainerLinearLayout = null;
    }

    private void getExtra() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            mItemsGroup = bundle.getParcelable("param_group");
            // getInt returns 0 when the key is absent, and 0 matches none of the origin cases in
            // buildUpMoreServiceURLAndConnect.
            mClickOrigin = bundle.getInt("more_param_click_origin");
            mTitle = bundle.getString("extra_title");
            mCategoryId = bundle.getString("extra_category_id");
            mQuery = bundle.getString("extra_query");
            mAssociatedId = bundle.getString("param_id");

            if (mItemsGroup != null) {
                // A visit is logged with group scope only when a group was supplied.
                logVisitAction(bundle, mItemsGroup.getId(), Scope.GROUP);
            }
        }
    }

    @Override
    protected void setUpActionBar(View view) {
        super.setUpActionBar(view, Scope.MORE);
        if (activity.getSupportActionBar() != null) {
            // An empty title leaves the action bar alone. The title is then derived later, from
            // the composer data or from the response in MoreFetcher.onPostExecute.
            if (!TextUtils.isEmpty(mTitle)) {
                activity.getSupportActionBar().setTitle(mTitle);
            }
        }
        if (view != null) {
            view.findViewById(R.id.item_separator).setBackgroundColor(UIUtils.getCardSelectorColor());
        }
    }

    private void registerForceRefreshBroadcastReceiver() {
        AppBroadcastManager.getInstance().registerBroadcastReceiver(mForceRefreshBroadcastReceiver);
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "com.samsung.srjo.redemption.song_changed");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "action_follow_list_refresh");
    }

    private void unregisterRefreshBroadcastReceiver() {
        AppBroadcastManager.getInstance().unregisterBroadcastReceiver(mForceRefreshBroadcastReceiver);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mStreamLayoutManager != null && recyclerView != null) {
            RecyclerView.LayoutManager layoutManger = recyclerView.getLayoutManager();
            int firstVisibleItem = 0;
            if (layoutManger instanceof GridLayoutManager || layoutManger instanceof LinearLayoutManager) {
                firstVisibleItem = ((LinearLayoutManager) layoutManger).findFirstVisibleItemPosition();
            } else if (layoutManger instanceof StaggeredGridLayoutManager) {
                firstVisibleItem = UIUtils.getStaggeredFirstVisibleItemPosition((StaggeredGridLayoutManager) layoutManger);
            }
            mStreamLayoutManager.handleConfigurationChanged(mContainerLinearLayout);
            recyclerView.getLayoutManager().scrollToPosition(firstVisibleItem);
        }
    }

    /**
     * paging is passed through to MoreFetcher and then to bindMoreListUI, where it decides between
     * rebuilding the list and appending to it. Every networked branch cancels the running fetcher
     * before starting a new one. On the offline early returns mLoadingInProgress stays true, so
     * the scroll listener remains idle until a retry.
     */
    private void buildUpMoreServiceURLAndConnect(final boolean paging) {
        mLoadingInProgress = true;
        switch (mClickOrigin) {
            case EXTRA_HOME_ORIGIN:
                if (!Utilities.isConnected(activity)) {
                    mFragmentHelper.showErrorFragment(R.string.no_network_connection_toast, noConnectionResource, true);
                    return;
                }
                // Only the group id goes into the URL here. MoreFetcher appends the paging
                // parameters.
                String getMoreURL = String.format(SamConstants.ServicesConstants.MORE_URL,
                        mItemsGroup.getId());

                cancelDataFetcher();
                mMoreFetcher = new MoreFetcher(paging);
                mMoreFetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getMoreURL);
                break;
            case EXTRA_SEARCH_ORIGIN:
                if (!Utilities.isConnected(activity)) {
                    mFragmentHelper.showErrorFragment(R.string.no_network_connection_toast, noConnectionResource, true);
                    return;
                }
                // The raw query is embedded here. MoreFetcher receives the same text as searchText
                // so it can shield it from formatting and URL-encode it afterwards.
                String getMoreSearchURL = String.format(SamConstants.ServicesConstants.SEARCH_MORE_URL,
                        mQuery,
                        mItemsGroup.getId(),
                        LanguageValidator.getStringLanguage(mQuery));

                cancelDataFetcher();
                mMoreFetcher = new MoreFetcher(paging, mQuery);
                mMoreFetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getMoreSearchURL);
                break;
            case EXTRA_COMPOSER_ORIGIN:
                // Three paths. For the library album id, the passed group is bound directly with
                // no request. Online, the URL depends on the item type and media type. Offline,
                // composer data is read from StoreDao on a background thread.
                final String assoiciatedId = mAssociatedId;
                mStreamLayoutManager.setComposerTitleHidden(true);
                if (getString(R.string.library_album_id).equals(mItemsGroup.getId())) { /* Album Id request for library */
                    // The title joins the composer name and the group title, in reversed order for
                    // right-to-left layouts, and only when no title was supplied.
                    if (activity.getSupportActionBar() != null && mTitle == null) {
                        if (UIUtils.isLayoutDirectionRTL()) {
                            mTitle = mItemsGroup.getTitle() + " "
                                    + mItemsGroup.getComposerName();
                        } else {
                            mTitle = mItemsGroup.getComposerName() + " "
                                    + mItemsGroup.getTitle();
                        }
                        activity.getSupportActionBar().setTitle(mTitle);
                    }
                    bindMoreListUI(mItemsGroup, paging);
                } else if (Utilities.isConnected(activity)) {
                    String getMoreComposerURL = "";
                    // If the group is neither a GROUP nor an audio or ringtone ITEM, no request
                    // starts and nothing is bound.
                    if (mItemsGroup.getItemTypeEnum() == ItemType.GROUP) {
                        getMoreComposerURL = String.format(SamConstants.ServicesConstants.MORE_COMPOSER_GROUP_URL, assoiciatedId);
                        cancelDataFetcher();
                        mMoreFetcher = new MoreFetcher(paging);
                        mMoreFetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getMoreComposerURL);
                    } else if (mItemsGroup.getItemTypeEnum() == ItemType.ITEM && mItemsGroup.getMediaType() == MediaType.AUDIO) {
                        getMoreComposerURL = String.format(SamConstants.ServicesConstants.MORE_COMPOSER_ITEM_URL, assoiciatedId);
                        cancelDataFetcher();
                        mMoreFetcher = new MoreFetcher(paging);
                        mMoreFetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getMoreComposerURL);
                    } else if (mItemsGroup.getItemTypeEnum() == ItemType.ITEM && mItemsGroup.getMediaType() == MediaType.RINGTONE) {
                        getMoreComposerURL = String.format(SamConstants.ServicesConstants.MORE_COMPOSER_RINGTONE_URL, assoiciatedId);
                        cancelDataFetcher();
                        mMoreFetcher = new MoreFetcher(paging);
                        mMoreFetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getMoreComposerURL);
                    }
                } else {
                    if (activity.getSupportActionBar() != null && mTitle == null) {
                        if (UIUtils.isLayoutDirectionRTL()) {
                            mTitle = mItemsGroup.getTitle() + " "
                                    + mItemsGroup.getComposerName();
                        } else {
                            mTitle = mItemsGroup.getComposerName() + " "
                                    + mItemsGroup.getTitle();
                        }
                        activity.getSupportActionBar().setTitle(mTitle);
                    }
                    // The offline load shows the loading fragment first, queries the store off the
                    // main thread, then binds or shows the no-connection error.
                    new CustomThread() {

                        GroupsCategory groupsCategory = null;

                        @Override
                        protected void onPreExecute() {
                            mFragmentHelper.showLoadingFragment();
                        }

                        @Override
                        protected void doInBackground() {
                            // Holds back the store query, and so the result, by 200 ms.
                            SystemClock.sleep(200);
                            groupsCategory = StoreDao.getInstance().getOfflineComposerData(assoiciatedId, -1,
                                    mItemsGroup.getItemTypeEnum(), Redemption.getInstance().getStoreType());
                        }

                        @Override
                        protected void onPostExecute() {
                            // The view may have been destroyed while the query ran. In that case
                            // nothing is bound and the loading fragment is left as it was.
                            if (getView() == null) {
                                return;
                            }
                            mFragmentHelper.removeLoadingFragment();
                            if (groupsCategory != null) {
                                bindMoreListUI(groupsCategory, paging);
                            } else {
                                mFragmentHelper.showErrorFragment(R.string.no_network_connection_toast, noConnectionResource, true);
                            }
                        }
                    }.start();
                    // Returns instead of breaking because the result arrives asynchronously in
                    // onPostExecute.
                    return;
                }
                break;
            case EXTRA_CATEGORY_ORIGIN:
                if (!Utilities.isConnected(activity)) {
                    mFragmentHelper.showErrorFragment(R.string.no_network_connection_toast, noConnectionResource, true);
                    return;
                }
                String getMoreCategoryURL= "";
                // Category requests are only made for GROUP or ITEM groups; any other type leaves
                // the screen unloaded.
                if (mItemsGroup.getItemTypeEnum() == ItemType.GROUP || mItemsGroup.getItemTypeEnum() == ItemType.ITEM) {
                    getMoreCategoryURL = String.format(SamConstants.ServicesConstants.MORE_CATEGORY_URL,
                            mCategoryId, mItemsGroup.getId());

                    cancelDataFetcher();
                    mMoreFetcher = new MoreFetcher(paging);
                    mMoreFetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getMoreCategoryURL);
                }
                break;
            case EXTRA_PLAYLIST_ORIGIN:
                if (!Utilities.isConnected(activity)) {
                    mFragmentHelper.showErrorFragment(R.string.no_network_connection_toast, noConnectionResource, true);
                    return;
                }

                // Only COMPOSER groups load a playlist. The base URL gets fixed p=0 and s=-1
                // parameters, and MoreFetcher later appends asp and ass with the real offset and
                // size, plus the fs and fa flags.
                if (mItemsGroup.getItemTypeEnum() == ItemType.COMPOSER) {
                    String curatorPlaylistURL = "";
                    curatorPlaylistURL = String.format(SamConstants.ServicesConstants.PLAYLIST_URL,
                            mItemsGroup.getId());
                    // pagination url parameter
                    curatorPlaylistURL = String.format(curatorPlaylistURL + "&p=%s&s=%s", 0, -1);

                    cancelDataFetcher();
                    mMoreFetcher = new MoreFetcher(paging, mQuery);
                    mMoreFetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, curatorPlaylistURL);
                }
                break;
        }
    }

    /**
     * The loading fragment is removed before the error fragment is shown, so the two never stack.
     */
    private void showNoConnectionErrorFrag() {
        mFragmentHelper.removeLoadingFragment();
        mFragmentHelper.showErrorFragment(R.string.no_network_connection_toast,
                noConnectionResource, true);
    }

    /**
     * cancel(true) may interrupt the running task. Per AsyncTask, a cancelled task gets
     * onCancelled instead of onPostExecute, so its result is never bound and it does not touch the
     * loading flag or page offset.
     */
    private void cancelDataFetcher() {
        if (mMoreFetcher != null) {
            mMoreFetcher.cancel(true);
            mMoreFetcher = null;
        }
    }

    /**
     * Only the first group of the category is shown, so callers make sure the group list is not
     * empty.
     */
    private void bindMoreListUI(GroupsCategory groupsCategory, boolean paging) {
        bindMoreListUI(groupsCategory.getGroupList().get(0), paging);
    }

    /**
     * Adds a header only for subscribed users viewing audio item groups. It shows the item count
     * and an overflow button. Because it is added before the RecyclerView, it sits above the list.
     */
    private void addHeaderView(final int totalSongCounts) {
        if (Redemption.getInstance().isSubscribed() && mItemsGroup.getItemTypeEnum() == ItemType.ITEM && mItemsGroup.getMediaType() == MediaType.AUDIO) {
            // Inflated without a parent, so the layout params are set explicitly: full width,
            // fixed 56dp height.
            View view = getLayoutInflater().inflate(R.layout.generic_header_view, null);
            view.setClickable(true);
            view.setFocusable(false);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelOffset(R.dimen.general_56_dp)));
            TextView title = (TextView) view.findViewById(R.id.title);
            if (title != null) {
                title.setTextColor(Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A87));
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.general_14_dp));
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) title.getLayoutParams();
                lp.setMarginStart(getResources().getDimensionPixelOffset(R.dimen.general_2_dp));
                title.setText(Utilities.StringFormatter.applyNewNumberFormatter(activity, totalSongCounts,
                        StoreType.MUSIC, mItemsGroup.getItemTypeEnum()));
            }
            view.findViewById(R.id.action_button_container).setVisibility(View.VISIBLE);
            RoundedProgressView itemOptionButton = (RoundedProgressView) view.findViewById(R.id.item_option);
            itemOptionButton.setVisibility(View.VISIBLE);
            itemOptionButton.setOutlineColor(Redemption.getInstance().getColorLoader()
                    .getColorID(ColorType.ACCENT_COLOR_A0, Redemption.getInstance().getStoreType()));
            itemOptionButton.setInvertColorsOnProgress(true);
            UIUtils.setButtonBackground(itemOptionButton, Redemption.getInstance().getColorLoader()
                            .getColorID(ColorType.BACKGROUND_COLOR_A0, StoreType.MUSIC),
                    Redemption.getInstance().getColorLoader()
                            .getColorID(ColorType.ACCENT_COLOR_A0, Redemption.getInstance().getStoreType()),
                    false, R.drawable.ic_overflow);
            // The options sheet works on mItemGroupOption, so it covers every item loaded so far,
            // not just the page on screen.
            itemOptionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ItemOptionHelper itemOptionHelper = ItemOptionHelper.getInstance(activity);
                    itemOptionHelper
                            .setItemGroup(mItemGroupOption)
                            .setHeaderType(0)
                            .setTitle(R.string.overflow_more_option)
                            .setStreamLayoutType(StreamLayoutType.MORE)
                            .setPlayerFetchData(false)
                            .addItemOption(8)
                            .addItemOption(9)
                            .addItemOption(12);
                    itemOptionHelper.show();
                }
            });
            mContainerLinearLayout.addView(view);
            // A divider line separates the header from the list that follows.
            mContainerLinearLayout.addView(UIUtils.getLineView(activity, 0, 0, 0, 0));
        }
    }

    /**
     * Binds one page. It first resolves the container once and resets the accumulator on page 0.
     * It clears old views unless paging, adds the page's items to the accumulator and updates the
     * count title. When more items remain on the server, it appends a progress row. Non-paging
     * calls build the list; paging calls append to the first adapter.
     */
    private void bindMoreListUI(ItemsGroup itemsGroup, boolean paging) {
        if (mContainerLinearLayout == null && getView() != null) {
            mContainerLinearLayout = (LinearLayout) getView().findViewById(R.id.container);
            // On tablets, vertical padding is added and clipToPadding is turned off, so rows can
            // scroll into the padding area.
            if (UIUtils.isTablet()) {
                int padding = activity.getResources().getDimensionPixelSize(R.dimen.general_8_dp);
                mContainerLinearLayout.setPadding(mContainerLinearLayout.getPaddingLeft(),
                        padding, mContainerLinearLayout.getPaddingRight(), padding);
                mContainerLinearLayout.setClipToPadding(false);
            }
        }

        // The accumulator copies its metadata from the argument group, not from the response, and
        // is rebuilt only on the first page.
        if (mPageNumber == 0) {
            mItemGroupOption = new ItemsGroup();
            mItemGroupOption.setTitle(mItemsGroup.getTitle());
            mItemGroupOption.setStreamSize(mItemsGroup.getStreamSize());
            mItemGroupOption.setItemsCount(mItemsGroup.getItemsCount());
            mItemGroupOption.setItemTypeEnum(mItemsGroup.getItemTypeEnum());
            mItemGroupOption.setItems(new ArrayList<BaseItem>());
        }
        // A retry or rebind without paging clears the previous header and list, so they are not
        // added twice.
        if (!paging && mContainerLinearLayout != null && mContainerLinearLayout.getChildCount() > 0) {
            mContainerLinearLayout.removeAllViews();
        }
        boolean needLoading = false;
        if (itemsGroup != null && itemsGroup.getItems() != null) {
            // Curator groups are always shown as a list.
            if (itemsGroup.getItemTypeEnum() == ItemType.CURATOR) {
                itemsGroup.setLayoutModeEnum(LayoutMode.LIST);
            }

            // For playlists, the total used in the needLoading check below becomes the stream size
            // instead of the reported item count.
            if (mClickOrigin == EXTRA_PLAYLIST_ORIGIN) {
                itemsGroup.setItemsCount(itemsGroup.getStreamSize());
            }

            mItemGroupOption.getItems().addAll(itemsGroup.getItems());
            // The count title always shows the running total of loaded items, not the server
            // total.
            TextView count = (TextView) getView().findViewById(R.id.title);
            if (count != null) {
                count.setText(Utilities.StringFormatter.applyNewNumberFormatter(activity, mItemGroupOption.getItems().size(),
                        StoreType.MUSIC, mItemsGroup.getItemTypeEnum()));
            }

            // More remain when the next offset is below the total. Example: offset 0, page size
            // 20, total 45 gives 20 < 45, so a progress row is added. At offset 40, 60 < 45 is
            // false, so none is added.
            needLoading = mPageNumber + morePageSize < itemsGroup.getItemsCount() ? true : false;
            if (needLoading) {
                NullItem nullItem = new NullItem();
                nullItem.setProgressLoadingItem(true);
                // The progress row is added to the group passed in. Callers pass clones, so cached
                // data never holds it.
                itemsGroup.getItems().add(nullItem);
            }
        }
        if (!paging) {
            mStreamLayoutManager.setAllowAdaptersKeepState(true);
            mStreamLayoutManager.setStreamLayoutType(StreamLayoutType.MORE);
            if (itemsGroup != null) {
                // Any layout mode other than LIST is normalized to GRID.
                if (itemsGroup.getLayoutModeEnum() != LayoutMode.LIST) {
                    itemsGroup.setLayoutModeEnum(LayoutMode.GRID);
                } else {
                    itemsGroup.setLayoutModeEnum(LayoutMode.LIST);
                }
            }

            // Only the first page builds a RecyclerView, from a clone. Later pages reach it
            // through the first adapter of mStreamLayoutManager.
            recyclerView = (RecyclerView) mStreamLayoutManager.buildStreamItem(this, itemsGroup.clone());
            if (needLoading) {
                // The listener is attached only when the first page showed more to load. It
                // captures that page's group, so its item total decides every later load.
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);

                        // Scrolls with no vertical movement, and scrolls while a request is
                        // running, are ignored, so the same page is not requested twice.
                        if (dy == 0) {
                            return;
                        }
                        if (mLoadingInProgress) {
                            return;
                        }

                        int lastVisibleItem = 0;
                        boolean hitBottom = false;
                        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                        if (layoutManager instanceof GridLayoutManager || layoutManager instanceof LinearLayoutManager) {
                            lastVisibleItem = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                            lastVisibleItem = UIUtils.getStaggeredLastVisibleItemPosition((StaggeredGridLayoutManager) layoutManager);
                        }
                        // The bottom is reached when the last visible position is the adapter's
                        // last one. Example: 20 items plus the progress row give 21 entries, and
                        // position 20 visible counts as the bottom.
                        hitBottom = recyclerView.getLayoutManager().getItemCount() == (lastVisibleItem + 1) ? true : false;
                        if (hitBottom) {
                            boolean needLoading = mPageNumber + morePageSize < itemsGroup.getItemsCount() ? true : false;
                            if (needLoading && Utilities.isConnected(activity)) {
                                // The offset advances before the request. MoreFetcher rolls it
                                // back on some failures.
                                mPageNumber += morePageSize;
                                buildUpMoreServiceURLAndConnect(true);
                            } else {
                                // When nothing more remains, or the device is offline, the
                                // progress row is dropped instead.
                                removeMoreLoadingProgress();
                            }
                        }
                    }
                });
            }
            // The single adapter of a search or category listing is switched to the SEARCH stream
            // type.
            if (isSearchOrCategory(mClickOrigin)) {
                List<GenericRecyclerAdapter> adapters = mStreamLayoutManager.getAllAdapters();
                if (adapters != null && adapters.size() > 0 && adapters.get(0) != null) {
                    adapters.get(0).setStreamLayoutType(StreamLayoutType.SEARCH);
                }
            }
            // The header count is the number of items accumulated at the moment of the first bind.
            addHeaderView(mItemGroupOption.getItems().size());
            mContainerLinearLayout.addView(recyclerView);
            mContainerLinearLayout.setVisibility(View.VISIBLE);
        } else {
            // Paging path: the last visible position is taken before appending, and the rebind
            // starts there. Example: last visible 20 with a page of 21 entries rebinds positions
            // 20 to 40.
            List<GenericRecyclerAdapter> adapters = mStreamLayoutManager.getAllAdapters();
            if (adapters != null && adapters.size() > 0 && adapters.get(0) != null) {
                GenericRecyclerAdapter adapter = adapters.get(0);
                int lastVisibleItem = 0;
                RecyclerView.LayoutManager layoutManager = adapter.getRecyclerView().getLayoutManager();
                if (layoutManager instanceof GridLayoutManager || layoutManager instanceof LinearLayoutManager) {
                    lastVisibleItem = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                    lastVisibleItem = UIUtils.getStaggeredLastVisibleItemPosition((StaggeredGridLayoutManager) adapter.getLayoutManager());
                }
                adapter.appendData(itemsGroup);
                adapter.verifyDownloadStatusInternal();
                adapter.notifyItemRangeChanged(lastVisibleItem, itemsGroup.getItems().size());
            }
        }
        // Cleared on both paths, which lets the scroll listener request the next page.
        mLoadingInProgress = false;
    }

    /**
     * Taps closer than 500 ms to the previous one are dropped. The timestamp still moves forward,
     * so steady rapid tapping keeps being ignored. Example: taps at 0, 300 and 700 ms; the second
     * is 300 ms after the first and the third 400 ms after the second, so both are dropped.
     */
    @Override
    public void onItemClick(final ItemsGroup itemsGroup, final int selectedItem, boolean clicked,
            final String extra) {
        long currentTime = System.currentTimeMillis();
        if (lastReceiveTime != 0 && (currentTime - lastReceiveTime) < 500) {
            lastReceiveTime = currentTime;
            return;
        } else {
            lastReceiveTime = currentTime;
        }

        // Opening a group item plays its downloaded songs directly. The songs come from the
        // store's library items and from playlist rows that share the fixed playlist id, and both
        // queries run off the main thread.
        if (!TextUtils.isEmpty(extra) && extra.equals("open_group_item")) {
            new CustomThread() {

                ItemsGroup groupItemGroup = null;

                @Override
                protected void doInBackground() {
                    List<BaseItem> baseItemList = new ArrayList<BaseItem>();
                    baseItemList = StoreDao.getInstance().getLibraryItems(
                            "item_type=? AND store_type=? AND download_status=? AND group_id=?",
                            new String[]{
                                    String.valueOf(ItemType.ITEM.id),
                                    String.valueOf(StoreType.MUSIC.id),
                                    String.valueOf(DownloadStatus.DOWNLOADED.getId()),
                                    itemsGroup.getItems().get(selectedItem).getId()
                            }, ItemType.GROUP, StoreType.MUSIC);

                    List<BaseItem> playlistBaseItems = PlaylistDao.getInstance().getPlaylistItemAsBaseItems(
                            "playlist_id=? AND download_status=? AND group_id=?",
                            new String[]{
                                    "00000000-0000-0000-0000-000000000000",
                                    String.valueOf(DownloadStatus.DOWNLOADED.id),
                                    itemsGroup.getItems().get(selectedItem).getId()
                            });
                    // The two lists are concatenated with no de-duplication, so an item found by
                    // both queries appears twice.
                    baseItemList.addAll(playlistBaseItems);
                    playlistBaseItems.clear();

                    if (!baseItemList.isEmpty()) {
                        // fix for sorting baseItemList based on Title
                        // TODO find better way for removing null string items.
                        Iterator i = baseItemList.iterator();
                        // Items with empty titles are removed because the comparator below calls
                        // compareToIgnoreCase on getTitle, which would throw on null.
                        while (i.hasNext()) {
                            BaseItem item = (BaseItem) i.next();
                            if (TextUtils.isEmpty(item.getTitle())) {
                                i.remove();
                            }
                        }

                        Collections.sort(baseItemList, new Comparator<BaseItem>() {
                            @Override
                            public int compare(BaseItem s1, BaseItem s2) {
                                return s1.getTitle().compareToIgnoreCase(s2.getTitle());
                            }
                        });

                        // The sorted songs are wrapped as an audio ITEM group in list layout, and
                        // playback starts from the first song.
                        groupItemGroup = new ItemsGroup();
                        groupItemGroup.setTitle(itemsGroup.getTitle());
                        groupItemGroup.setMediaType(MediaType.AUDIO);
                        groupItemGroup.setItemTypeEnum(ItemType.ITEM);
                        groupItemGroup.setLayoutModeEnum(LayoutMode.LIST);
                        groupItemGroup.setItems(baseItemList);
                        groupItemGroup.setItemsCount(baseItemList.size());
                    }
                }

                @Override
                protected void onPostExecute() {
                    // With no downloaded songs the group stays null and the tap does nothing.
                    if (groupItemGroup != null) {
                        PlayingOptionsBuilder bob = new PlayingOptionsBuilder()
                                .itemsGroup(groupItemGroup)
                                .setSelectedItem(0)
                                .setStreamLayoutType(StreamLayoutType.LIBRARY);
                        ((HomeDistributorActivity) activity).handleBottomSheetPlayer(bob);
                    }
                }
            }.start();
        } else {
            // Other taps check off the main thread whether the tapped group has offline items. The
            // answer is passed as "is_library" so ContentPreviewManager can open the library
            // version.
            new CustomThread() {

                private boolean loadOfflineData = false;

                @Override
                protected void doInBackground() {
                    final String uid = itemsGroup.getItems().get(selectedItem).getId();
                    // Decides whether the clicked group is opened from offline library content.
                    loadOfflineData = StoreDao.getInstance().hasGroupOfflineItem(uid);
                }

                @Override
                protected void onPostExecute() {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("is_library", loadOfflineData);
                    ContentPreviewManager.handleOnItemClick(activity, itemsGroup, selectedItem, bundle);
                }
            }.start();
        }
    }

    @Override
    public void onHeaderMoreClick(final ItemsGroup itemsGroup) {

    }

    @Override
    public void onItemLongClick(final ItemsGroup itemsGroup, final int selectedItem) {

    }

    /**
     * A retry runs only when connected. It removes the error view and reloads without paging, at
     * the current value of mPageNumber.
     */
    @Override
    public void onActionClick(View view) {
        if (Utilities.isConnected(activity)) {
            mFragmentHelper.removeErrorFragment();
            buildUpMoreServiceURLAndConnect(false);
        }
    }

    @Override
    public void onDestroy() {
        // The fetcher is cancelled first, so no result is bound after the fragment is gone, and
        // then the receiver is removed.
        cancelDataFetcher();
        unregisterRefreshBroadcastReceiver();
        super.onDestroy();
    }


    /**
     * Loads one page of the more list in the background.
     */
    private class MoreFetcher extends AsyncTask<String, Integer, GroupsCategory> {
        /**
         * Codes passed to onProgressUpdate, which this class calls directly from onPreExecute and
         * onPostExecute. Both run on the main thread, so the fragment swaps happen in order.
         */
        private static final int REMOVE_LOADING_FRAGMENT = 3;
        private static final int SHOW_NO_DATA_FRAGMENT = 2;
        private static final int SHOW_LOADING_FRAGMENT = 1;

        /**
         * Copied from the caller. It decides whether the result is appended or rebuilds the list.
         */
        private boolean pagingRequest = false;
        /**
         * Kept so onPostExecute can tell a network failure from an empty result. It stays null on
         * the library search path.
         */
        private ResponseData<String> response;
        /**
         * The raw query text. When set, it is shielded from String.format and URL-encoded in the
         * final URL.
         */
        private String searchText;

        MoreFetcher(boolean paging) {
            this.pagingRequest = paging;
        }

        MoreFetcher(boolean paging, String searchText) {
            this.pagingRequest = paging;
            this.searchText = searchText;
        }

        @Override
        protected void onPreExecute() {
            // Calls onProgressUpdate directly rather than through publishProgress, so the loading
            // fragment appears at once on the main thread.
            onProgressUpdate(SHOW_LOADING_FRAGMENT);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Skips fragment swaps once the fragment is detached from its activity.
            if (isDetached()) {
                return;
            }
            if (progress == null || progress.length == 0) {
                return;
            }

            switch (progress[0]) {
                case SHOW_LOADING_FRAGMENT:
                    mFragmentHelper.showLoadingFragment();
                    break;
                case SHOW_NO_DATA_FRAGMENT:
                    mFragmentHelper.showErrorFragment(R.string.no_data_found, noDataFoundResource, false);
                    break;
                case REMOVE_LOADING_FRAGMENT:
                    mFragmentHelper.removeLoadingFragment();
                    // Removing the loading fragment also drops any trailing progress row from the
                    // list.
                    removeMoreLoadingProgress();
                    break;
            }
        }

        @Override
        protected GroupsCategory doInBackground(String... params) {
            GroupsCategory groupsCategory = null;
            if (mClickOrigin == EXTRA_PLAYLIST_ORIGIN) {
                // The URL is extended in two steps. Example: offset 40, size 20 appends
                // "&asp=40&ass=20" and then "&fs=false&fa=true".
                response = Utilities.HTTPUtils.callURL(String.format(String.format(params[0] +
                                "&asp=%s&ass=%s", mPageNumber, morePageSize) + "&fs=%b&fa=%b",
                        false, true),
                        Utilities.HTTPUtils.generateDeviceInfoHeaders(Redemption.getInstance(),
                                true));
                if (TextUtils.isEmpty(response.result) || isCancelled()) {
                    return groupsCategory;
                }

                try {
                    JSONResponseWrapper jsonResponseWrapper = JsonMapper.getObjectMapper().readValue(response.result,
                            new TypeReference<JSONResponseWrapper<GroupsCategory>>() {
                            });
                    // If the status is not SUCCESS or parsing throws, control falls through to the
                    // common request below, which sends a second request with p and s parameters.
                    if (jsonResponseWrapper.status == APIResponseStatus.SUCCESS) {
                        groupsCategory = (GroupsCategory) jsonResponseWrapper.result;
                        return groupsCategory;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A library search reads local data, at most 3000 entries, chosen by the "param_id"
            // argument.
            if (isLibrarySearch()) {
                String uid = getArguments().getString("param_id");
                if (TextUtils.isEmpty(uid)) {
                    return groupsCategory;
                }

                LibrarySearchManager librarySearchManager = LibrarySearchManager.getInstance();
                groupsCategory = new GroupsCategory();
                List<ItemsGroup> groupList = new ArrayList<>();

                if (uid.equals(getString(R.string.library_search_song_id))) {
                    ItemsGroup group = librarySearchManager.getSongs(getContext(), mQuery, 3000);
                    groupList.add(group);
                } else if (uid.equals(getString(R.string.library_search_artist_id))) {
                    ItemsGroup group = librarySearchManager.getArtists(getContext(), mQuery, 3000);
                    groupList.add(group);
                } else if (uid.equals(getString(R.string.library_search_album_id))) {
                    ItemsGroup group = librarySearchManager.getAlbums(getContext(), mQuery, 3000);
                    groupList.add(group);
                } else if (uid.equals(getString(R.string.library_playlist_created))) {
                    ItemsGroup group = librarySearchManager.getPlaylists(getContext(), mQuery, 3000);
                    groupList.add(group);
                } else if (uid.equals(getString(R.string.library_search_curator_id))) {
                    ItemsGroup group = librarySearchManager.getCurators(getContext(), mQuery, 3000);
                    groupList.add(group);
                } else if (uid.equals(getString(R.string.library_search_issue_id))) {
                    ItemsGroup group = librarySearchManager.getIssues(getContext(), mQuery, 3000);
                    groupList.add(group);
                } else if (uid.equals(getString(R.string.library_search_magazine_id))) {
                    ItemsGroup group = librarySearchManager.getMagazines(getContext(), mQuery, 3000);
                    groupList.add(group);
                } else if (uid.equals(getString(R.string.library_search_ringtone_id))) {
                    ItemsGroup group = librarySearchManager.getRingtones(getContext(), mQuery, 3000);
                    groupList.add(group);
                }

                // The count is the number of groups, 0 or 1. An unmatched id gives an empty list,
                // and because response is still null, onPostExecute shows the no-connection error.
                groupsCategory.setItemsCount(groupList.size());
                groupsCategory.setGroupList(groupList);

                return groupsCategory;
            }

            String getMoreURL;
            // Search and category use a zero-based page index; other origins send the item offset.
            // Example: offset 40, size 20 sends page=2 for search but p=40 for others.
            if (isSearchOrCategory(mClickOrigin)) {
                // zero based page no.
                getMoreURL = params[0] + "&page=%s&size=%s";
            } else {
                getMoreURL = params[0] + "&p=%s&s=%s";
            }

            int pageNo = isSearchOrCategory(mClickOrigin) ? mPageNumber / morePageSize : mPageNumber;

            // The query is swapped for a placeholder before String.format, so any percent sign it
            // contains is not read as a format specifier. It is restored right after formatting.
            if (!TextUtils.isEmpty(searchText)) {
                getMoreURL = getMoreURL.replace(searchText, "##CUE##");
            }

            // Song lists that are not various-artist groups request the whole stream in one call.
            // This writes the shared page size, so later needLoading checks also use the stream
            // size.
            if ((mItemsGroup != null) && (mItemsGroup.getItemTypeEnum() == ItemType.ITEM)
                    && (mItemsGroup.getLayoutModeEnum() == LayoutMode.LIST) && !mItemsGroup.isVariousArtist()) {
                // that item(songs) will be displayed in list,
                // for this case going to load all items that are available
                morePageSize = mItemsGroup.getStreamSize();
            }

            String url = String.format(getMoreURL, pageNo, morePageSize);
            if (!TextUtils.isEmpty(searchText)) {
                url = url.replace("##CUE##", searchText);
            }

            // encode search query into UTF-8 for supporting special character
            try {
                // Only the text after the first '?' is encoded, so the path stays untouched.
                // Without a '?', indexOf returns -1 and the whole URL is treated as the query
                // part.
                if (!TextUtils.isEmpty(searchText)) {
                    String temp = url.substring(url.indexOf('?') + 1);
                    url = url.substring(0, url.indexOf('?') + 1)
                            + temp.replace(searchText, URLEncoder.encode(searchText, "UTF-8"));
                }
            } catch (UnsupportedEncodingException ex) {
            }

            response = Utilities.HTTPUtils.callURL(url,
                    Utilities.HTTPUtils.generateDeviceInfoHeaders(Redemption.getInstance(), true));

            // A cancelled task returns early. Its result is discarded anyway, since onPostExecute
            // does not run after cancel.
            if (TextUtils.isEmpty(response.result) || isCancelled()) {
                return groupsCategory;
            }

            try {
                JSONResponseWrapper jsonResponseWrapper = JsonMapper.getObjectMapper().readValue(response.result,
                        new TypeReference<JSONResponseWrapper<GroupsCategory>>() {
                        });
                if (jsonResponseWrapper.status == APIResponseStatus.SUCCESS) {
                    groupsCategory = (GroupsCategory) jsonResponseWrapper.result;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return groupsCategory;
        }

        @Override
        protected void onPostExecute(GroupsCategory groupsCategory) {
            // The loading fragment and progress row are removed first, whatever the outcome.
            onProgressUpdate(REMOVE_LOADING_FRAGMENT);
            // If the fragment is no longer attached, the offset advanced by the scroll listener is
            // rolled back and loading is cleared, without touching any views.
            if (!isAdded()) {
                mLoadingInProgress = false;
                mPageNumber -= morePageSize;
                return;
            }

            // Only the first successful response is cached; later pages just update its item
            // count.
            if ((mGroupsCategory == null || mGroupsCategory.getGroupList() == null)
                    && groupsCategory != null) {
                mGroupsCategory = groupsCategory.clone();
            }

            if (null == groupsCategory || groupsCategory.getGroupList() == null || groupsCategory.getGroupList().size() <= 0) {
                // No response, a network error, or being offline shows the no-connection error
                // with the offset unchanged. Any other empty result rolls the offset back and
                // shows the no-data fragment.
                if (response == null || response.errorType == ErrorType.NETWORK || !Utilities.isConnected(activity)) {
                    showNoConnectionErrorFrag();
                } else {
                    mPageNumber -= morePageSize;
                    onProgressUpdate(SHOW_NO_DATA_FRAGMENT);
                }
            } else {
                boolean forceReBindData = pagingRequest;
                mGroupsCategory.setItemsCount(groupsCategory.getItemsCount());
                // A copy is bound, so the progress row added while binding stays out of the cached
                // category.
                bindMoreListUI(groupsCategory.getGroupList().get(0).clone(), pagingRequest);
                // A title is derived only when none was given. Example: category "Top" and group
                // "Hits" give "Top Hits" left-to-right and "Hits Top" right-to-left. An empty
                // category title is first replaced with the empty_string resource.
                if (activity.getSupportActionBar() != null && mTitle == null) {
                    if (TextUtils.isEmpty(groupsCategory.getTitle())) {
                        groupsCategory.setTitle(getString(R.string.empty_string));
                    }
                    if (UIUtils.isLayoutDirectionRTL()) {
                        mTitle = groupsCategory.getGroupList().get(0).getTitle() + " " + groupsCategory.getTitle();
                    } else {
                        if (!TextUtils.isEmpty(groupsCategory.getTitle())) {
                            mTitle = groupsCategory.getTitle() + " " + groupsCategory.getGroupList().get(0).getTitle();
                        } else {
                            mTitle =  groupsCategory.getGroupList().get(0).getTitle();
                        }
                    }
                    activity.getSupportActionBar().setTitle(mTitle);
                }
            }
            // Cleared here as well, so failed requests also re-enable the scroll listener.
            mLoadingInProgress = false;
            super.onPostExecute(mGroupsCategory);
        }
    }

    private boolean isSearchOrCategory(int fetchType) {
        // Search and category share the page-index URL format and the SEARCH adapter type.
        return (fetchType == EXTRA_CATEGORY_ORIGIN || fetchType == EXTRA_SEARCH_ORIGIN);
    }

    /**
     * True only for searches opened from the library. A missing view-type argument counts as ALL,
     * which gives false.
     */
    private boolean isLibrarySearch() {
        Bundle args = getArguments();
        if (args == null) {
            return false;
        }

        boolean isLibraryType = args.getInt("param_library_view_type", SearchViewType.ALL.id) == SearchViewType.MY_LIBRARY.id;
        return mClickOrigin == EXTRA_SEARCH_ORIGIN && isLibraryType ? true : false;
    }

    /**
     * Passes null to appendData on the first adapter and rebinds the whole list only when that
     * call returns true. It requires mStreamLayoutManager to exist.
     */
    public void removeMoreLoadingProgress() {
        List<GenericRecyclerAdapter> adapters = mStreamLayoutManager.getAllAdapters();
        if (adapters != null && adapters.size() > 0 && adapters.get(0) != null) {
            GenericRecyclerAdapter adapter = adapters.get(0);
            if (adapter.appendData(null)) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
