/*
 * Loads, off the main thread, the playlist rows whose action is ADD and whose download status is
 * DOWNLOADING or QUEUED, and shows them in a one-column list. A header above the list shows the
 * row count and a button that cancels every offline download. onCreate reads the arguments and
 * registers one receiver for three offline-download actions, and onActivityCreated sets up the
 * toolbar and starts a DataFetcher, whose onPostExecute stores the loaded group and binds the
 * adapter. The receiver then edits that adapter in place by redrawing, removing or dropping rows.
 * Whenever the list ends up empty, the fragment leaves by popping the back stack or, when the
 * stack is empty, by launching the home activity.
 */
package com.samsung.srjo.redemption.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.enums.UpdateStatus;
import com.samsung.srjo.redemption.interfaces.ActionCallBack;
import com.samsung.srjo.redemption.interfaces.OnStartDragListener;
import com.samsung.srjo.redemption.interfaces.PlayListCallBack;
import com.samsung.srjo.redemption.interfaces.SortDeleteModeListener;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.themes.Utils;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.TintDrawable;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.view.civ.OfflineDownloader;
import com.samsung.srjo.view.civ.RoundedProgressView;

import java.util.List;

/**
 * Shows the items that are queued or downloading for offline use, updated live by the offline download broadcasts.
 */
public class OfflineDownloadingFragment extends SearchBaseFragment implements View.OnClickListener,
        ActionCallBack, OnStartDragListener, PlayListCallBack, SortDeleteModeListener
{
    public static final String TAG = "OfflineDownloadingFragment";

    /**
     * Group being listed, first taken from the "param_group" argument and then replaced by each
     * DataFetcher result; it stays null until one of them supplies it.
     */
    private ItemsGroup mItemsGroup;
    /**
     * Id handed to the adapter; onSaveInstanceState writes it back into the arguments so that
     * onCreate can read it again after the fragment is recreated.
     */
    private String mCurrentPlayingItemId;
    private PlaylistAdapter mAdapter;

    /**
     * Read from "param_item_position" with "" as the default, so a missing argument makes every
     * comparison against the fixed id below fail instead of throwing.
     */
    private String mPlaylistId;
    /**
     * Pixel size of the 4dp dimension; the list's bottom padding is three times this value.
     */
    private int padding4DP;

    private View mFragmentContainer;
    private View mFragmentContainerError;
    private RecyclerView mRecyclerView;
    private ProgressBar mProgressBar;
    private LinearLayout mHeaderContainer;

    /**
     * Back-arrow tint, loaded in onCreate through setThemeColor, so it is set before
     * onActivityCreated calls setToolbarTitle.
     */
    private int defaultColor;
    /**
     * Holds at most one running fetch: fetchModeData kills the previous task before starting a new
     * one, and onDestroy kills it as well.
     */
    private DataFetcher mDataFetcher;
    /**
     * Cancel-all button of the current header; addHeaderView inflates a new header on each call,
     * so this field always points at the latest button.
     */
    private RoundedProgressView mActionButton;

    /**
     * Makes sure arguments exist for a fragment built without newInstance, because
     * onSaveInstanceState writes into getArguments() without checking for null.
     */
    public OfflineDownloadingFragment()
    {
        //create empty bundle if it not exists
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
    }

    /**
     * @return A new instance of the offline downloading fragment.
     */
    public static OfflineDownloadingFragment newInstance()
    {
        Bundle args = new Bundle();
        OfflineDownloadingFragment fragment = new OfflineDownloadingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * @param bundle The arguments for the new fragment.
     * @return A new instance of the offline downloading fragment.
     */
    public static OfflineDownloadingFragment newInstance(Bundle bundle)
    {
        // onCreate reads the "param_group", "param_id" and "param_item_position" keys from this
        // bundle.
        OfflineDownloadingFragment fragment = new OfflineDownloadingFragment();
            fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The id goes into the arguments, not outState, because arguments are restored with the
        // fragment and onCreate reads "param_id" only from them.
        getArguments().putString("param_id", mCurrentPlayingItemId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //assign data
        if (getArguments() != null) {
            mItemsGroup = (ItemsGroup) getArguments().getParcelable("param_group");
            // When the key is absent, the field keeps its current value, which is null on a fresh
            // instance.
            mCurrentPlayingItemId = getArguments().getString("param_id", mCurrentPlayingItemId);
            mPlaylistId = getArguments().getString("param_item_position", "");
        }

        padding4DP = getResources().getDimensionPixelSize(R.dimen.general_4_dp);

        // Must run before setToolbarTitle, which tints the back icon with defaultColor.
        setThemeColor();

        //register broadcast
        registerBroadcastReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // The view fields below are assigned only here, so anything that touches them before
        // onCreateView has run must check for null first.
        mFragmentContainer = inflater.inflate(R.layout.fragment_playlist, container, false);

        //init views and progress view
        mHeaderContainer = (LinearLayout) mFragmentContainer.findViewById(R.id.header_container);
        mProgressBar = (ProgressBar) mFragmentContainer.findViewById(R.id.progressBar);
        mFragmentContainer.findViewById(R.id.item_separator).setVisibility(View.VISIBLE);
        mFragmentContainer.findViewById(R.id.item_separator).setBackgroundColor(UIUtils.getCardSelectorColor());

        mFragmentContainerError = mFragmentContainer.findViewById(R.id.fragment_container_error);
        mRecyclerView = (RecyclerView) mFragmentContainer.findViewById(R.id.recycler_view);

        return mFragmentContainer;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        //init toolbar
        setHasOptionsMenu(true);
        setUpActionBar(mFragmentContainer, Scope.PLAYLIST);
        setToolbarTitle();

        // Loading starts once the views exist; onPreExecute and onPostExecute change visibility
        // only when all three view fields are non-null.
        fetchModeData();
    }

    private void setThemeColor()
    {
        defaultColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A0);

        Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A38, StoreType.MAIN);
        Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, StoreType.MAIN);
    }

    private void fetchModeData()
    {
        //cancel any running fetch and start a new one
        Utilities.killTask(mDataFetcher);
        // A fresh task is needed for each load because an AsyncTask instance can be executed only
        // once.
        mDataFetcher = new DataFetcher();
        // The thread-pool executor lets this load run alongside other AsyncTasks instead of
        // waiting behind them on the serial executor.
        mDataFetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroy()
    {
        Utilities.killTask(mDataFetcher);

        //unregister the broadcast
        unregisterBroadcastReceiver();
        super.onDestroy();
    }

    private void prepareRecyclerView()
    {
        //initial recycler view
        mRecyclerView.setItemAnimator(null);
        // A grid layout with a span count of 1 gives a single column.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(activity, 1);

        //init recycler view padding data manually
        mRecyclerView.setPadding(0, 0, 0, padding4DP * 3);
        // With clipToPadding off, rows can scroll through the bottom padding. For example, if 4dp
        // is 8px, the padding is 24px and the last row stays clear of the screen edge.
        mRecyclerView.setClipToPadding(false);
        layoutManager.setAutoMeasureEnabled(false);
        mRecyclerView.setLayoutManager(layoutManager);
    }

    private void bindRecyclerView()
    {
        prepareRecyclerView();

        //initial adapter data and assign it to recycler view
        if (mAdapter == null) {
            // The adapter is created on the first bind only; later binds, such as after a
            // configuration change, re-initialise the same adapter with the latest group and id.
            mAdapter = new PlaylistAdapter(activity, mItemsGroup, this, mCurrentPlayingItemId, true, 2, this, this);
        }
        else {
            mAdapter.initialAdapter(activity, mItemsGroup, this, mCurrentPlayingItemId, true, 2);
        }

        // The adapter is set again on each bind, so a re-initialised adapter is attached to the
        // freshly prepared layout manager.
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        //refresh view
        bindRecyclerView();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * @param visibility visibility of the fragment's root view.
     */
    public void setVisibility(int visibility)
    {
        // Needs onCreateView to have run first, since mFragmentContainer is null before then.
        mFragmentContainer.setVisibility(visibility);
    }

    private void registerBroadcastReceiver()
    {
        //register broadcasts
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "refresh_offline_download");
        // The same receiver is registered for all three actions, and onReceive tells them apart by
        // the intent action string.
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "complete_offline_download");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "cancel_offline_download");
    }

    private void unregisterBroadcastReceiver()
    {
        // One call removes the receiver for all three actions; it is registered in onCreate and
        // removed in onDestroy, so broadcasts can arrive while the view or adapter is still
        // missing.
        AppBroadcastManager.getInstance().unregisterBroadcastReceiver(mForceRefreshBroadcastReceiver);
    }

    private void setToolbarTitle()
    {
        //manually assign back icon and title
        if (activity.getSupportActionBar() != null) {

            TintDrawable.Builder builder = new TintDrawable.Builder(R.drawable.ic_back_material, activity)
                    .mirrored(UIUtils.isLayoutDirectionRTL())
                    .color(defaultColor);
            // The arrow is mirrored in right-to-left layouts and tinted with defaultColor.
            activity.getSupportActionBar().setHomeAsUpIndicator(builder.build());

            //set title
            activity.getSupportActionBar().setTitle(R.string.offline_download_manager);
        }
    }

    private void addHeaderView(int count)
    {
        //init header container
        if (mHeaderContainer != null && mHeaderContainer.getChildCount() > 0) {
            // Removes the previous header first, so the calls made after each broadcast replace it
            // instead of adding another. With no group, the container is left empty.
            mHeaderContainer.removeAllViews();
        }
        if (mItemsGroup == null) {
            return;
        }

        View headerView = View.inflate(activity, R.layout.generic_header_view, null);
        headerView.setClickable(true);
        headerView.setFocusable(false);
        headerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelOffset(R.dimen.general_56_dp)));

        TextView title = (TextView) headerView.findViewById(R.id.title);
        if (title != null) {
            title.setTextColor(Redemption.getInstance().getColorLoader().getColorIdByTheme(ColorType.DEFAULT_COLOR_A87, StoreType.MUSIC, Utils.sTheme));
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.general_14_dp));
            ((ViewGroup.MarginLayoutParams) title.getLayoutParams()).setMarginStart(getResources().getDimensionPixelOffset(R.dimen.general_2_dp));
            // The title shows the row count passed in. For example, if one of five rows completes,
            // the receiver calls this with 4.
            title.setText(Utilities.StringFormatter.applyNewNumberFormatter(activity, count, StoreType.MUSIC, ItemType.ITEM));
        }

        headerView.findViewById(R.id.action_button_container).setVisibility(View.VISIBLE);
        headerView.findViewById(R.id.item_option).setVisibility(View.GONE);

        //set offline download button
        int accentColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, StoreType.MUSIC);
        int backgroundColor = Redemption.getInstance().getColorLoader().getColorIdByTheme(ColorType.BACKGROUND_COLOR_A0, StoreType.MUSIC, Utils.sTheme);
        int unfilledColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A30, StoreType.MUSIC);
        mActionButton = (RoundedProgressView) headerView.findViewById(R.id.action_button);
        // The button uses the ic_clear icon on the theme background with the accent color, and the
        // outline uses the lighter accent.
        UIUtils.setButtonBackground(mActionButton, backgroundColor, accentColor, false, R.drawable.ic_clear);
        mActionButton.setInvertColorsOnProgress(true);
        mActionButton.setOutlineColor(unfilledColor);
        mActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                //remove the progress and cancel all the download
                mActionButton.setVisibility(View.GONE);
                OfflineDownloader.getInstance().cancelAll();
            }
        });

        //bind the action button to the offline download progress of the default playlist
        if (!TextUtils.isEmpty(mPlaylistId) && mPlaylistId.equals("00000000-0000-0000-0000-000000000000")) {
            // The group and button are passed to the downloader only when mPlaylistId equals the
            // fixed id; for any other id the button is still shown but is not handed over.
            OfflineDownloader.getInstance().updateOfflinePlayList(mItemsGroup, mActionButton);
        }

        mHeaderContainer.addView(headerView);
        // A line view under the header separates it from the list.
        mHeaderContainer.addView(UIUtils.getLineView(activity, 0, 0, 0, 0));
    }

    @Override
    public void onClick(View v)
    {
        super.onClick(v);
    }

    @Override
    public void onActionClick(View view)
    {

    }

    @Override
    public boolean isApplyDefaultTheme()
    {
        return false;
    }

    @Override
    public boolean onBackPressed()
    {
        // Pops this screen off the current fragment manager's back stack when it has entries;
        // otherwise it opens the home activity, so back never leaves the user with no screen.
        if (activity.getCurrentFragmentManager() != null && activity.getCurrentFragmentManager().getBackStackEntryCount() > 0) {
            activity.getCurrentFragmentManager().popBackStack();
        }
        else {
            HomeDistributorActivity.launchHomeActivity(activity);
        }
        // Returns true so the back press counts as handled and no default back behaviour follows.
        return true;
    }

    /**
     * These list callbacks do nothing here; clicks, long clicks, selection, deletion, drag and
     * sort start have no effect on this screen.
     */
    @Override
    public void onItemClick(int position)
    {

    }

    @Override
    public void onItemLongClick(int position)
    {

    }

    @Override
    public void onItemSelected(int position)
    {

    }

    @Override
    public void onItemSelected(int position, int scope)
    {

    }

    @Override
    public void itemDeleted(String itemId)
    {

    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder)
    {
        //do nothing
    }

    @Override
    public void sortModeStarted()
    {
        //do nothing
    }

    private BroadcastReceiver mForceRefreshBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            //check broadcasts
            final String action = intent.getAction();
            // Intents that carry no action are ignored.
            if (action == null) {
                return;
            }

            switch (action) {
                case "refresh_offline_download":
                case "complete_offline_download": {
                    // Broadcasts that arrive before the first fetch has bound an adapter change
                    // nothing; the next fetch reads the current rows from the database anyway.
                    if (activity == null || mItemsGroup == null || mAdapter == null) {
                        return;
                    }

                    // A completed item no longer matches the DOWNLOADING or QUEUED filter used by
                    // the fetch, so its row is removed; a refresh only redraws the row.
                    boolean isDeleteItem = action.equals("complete_offline_download");

                    //remove/refresh item
                    if (intent.getExtras() != null && !TextUtils.isEmpty(mPlaylistId) && mPlaylistId.equals("00000000-0000-0000-0000-000000000000")) {
                        String itemId = intent.getExtras().getString("param_id");

                        // getItemPosition returns -1 for an id that is not listed, and such
                        // broadcasts leave the rows unchanged.
                        int position = mAdapter.getItemPosition(itemId);
                        if (position != -1) {
                            if (isDeleteItem) {
                                mAdapter.removeItem(position);
                            }
                            else {
                                mAdapter.notifyItemChanged(position);
                            }
                        }
                    }

                    //if no items left, return to the previous screen
                    if (mAdapter.getItemCount() == 0) {
                        if (getFragmentManager().getBackStackEntryCount() > 0) {
                            // The back stack is popped only while the fragment is visible and its
                            // state has not been saved, because popping after onSaveInstanceState
                            // throws. In other cases the fragment is removed with
                            // commitAllowingStateLoss.
                            if (isVisible() && !activity.getCurrentFragmentManager().isStateSaved()) {
                                activity.getCurrentFragmentManager().popBackStack();
                            }
                            else {
                                activity.getCurrentFragmentManager().beginTransaction().remove(OfflineDownloadingFragment.this).commitAllowingStateLoss();
                            }
                        }
                        else {
                            HomeDistributorActivity.launchHomeActivity(activity);
                        }
                    }

                    else {
                        //refresh header count
                        addHeaderView(mAdapter.getItemCount());
                    }
                }
                break;
                case "cancel_offline_download": {
                    // Cancels are handled only for the fixed id and only when the extras carry
                    // "action_type"; otherwise the broadcast is ignored.
                    if (mAdapter == null || TextUtils.isEmpty(mPlaylistId) || !mPlaylistId.equals("00000000-0000-0000-0000-000000000000") || intent.getExtras() == null ||
                            !intent.getExtras().containsKey("action_type")) {
                        return;
                    }

                    int actionType = intent.getExtras().getInt("action_type");
                    // With action type 2, the list is detached and the adapter dropped, and the
                    // screen closes whatever the row count. The return is needed because mAdapter
                    // is now null and the count check below would throw.
                    if (actionType == 2) {
                        if (mRecyclerView != null) {
                            mRecyclerView.setAdapter(null);
                        }

                        mAdapter = null;

                        //return to main view
                        if (activity.getCurrentFragmentManager() != null && activity.getCurrentFragmentManager().getBackStackEntryCount() > 0) {
                            activity.getCurrentFragmentManager().popBackStack();
                        }
                        else {
                            HomeDistributorActivity.launchHomeActivity(activity);
                        }
                        return;
                    }
                    else if (actionType == 1) {
                        // With action type 1, only the row whose "param_id" matches is removed; an
                        // empty or unlisted id leaves the list as it is. Any other type goes
                        // straight to the count check.
                        String itemId = intent.getExtras().getString("param_id");

                        int position;
                        if (!TextUtils.isEmpty(itemId) && (position = mAdapter.getItemPosition(itemId)) != -1) {
                            mAdapter.removeItem(position);
                        }
                    }

                    //if no items left, return to main view
                    if (mAdapter.getItemCount() == 0) {
                        //return to main view
                        if (activity.getCurrentFragmentManager() != null && activity.getCurrentFragmentManager().getBackStackEntryCount() > 0) {
                            activity.getCurrentFragmentManager().popBackStack();
                        }
                        else {
                            HomeDistributorActivity.launchHomeActivity(activity);
                        }
                    }

                    else {
                        //refresh header count
                        addHeaderView(mAdapter.getItemCount());
                    }
                }
                break;
            }
        }
    };

    /**
     * Builds the group in the background from the playlist table and applies it on the main
     * thread; fetchModeData is the only place that starts it.
     */
    private class DataFetcher extends AsyncTask<Void, Integer, Void>
    {
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * write visible to the main-thread callback.
         */
        private ItemsGroup mResult;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Does nothing if the views are not ready yet, leaving their visibility untouched.
            if (mFragmentContainerError == null || mRecyclerView == null || mProgressBar == null) {
                return;
            }

            if (mHeaderContainer != null && mHeaderContainer.getChildCount() > 0) {
                // Clears the old header so that a stale count does not stay on screen while
                // loading.
                mHeaderContainer.removeAllViews();
            }

            mFragmentContainerError.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            //create new item group
            ItemsGroup group = new ItemsGroup();
            group.setId(mPlaylistId);
            // The three placeholders are filled in order with the ADD action id, the DOWNLOADING
            // status id and the QUEUED status id, so only added rows that are downloading or
            // waiting in the queue are returned.
            List<BaseItem> baseItems = PlaylistDao.getInstance().getPlaylistItemAsBaseItems(
                    "item_action=? AND (download_status=? OR download_status=?)",
                    new String[]{String.valueOf(UpdateStatus.ADD.id), String.valueOf(DownloadStatus.DOWNLOADING.id),
                            String.valueOf(DownloadStatus.QUEUED.id)}, null);
            group.setItems(baseItems);
            // The count is set to the loaded list size, and the header and the empty check use it.
            group.setItemsCount(group.getItems().size());
            mResult = group;

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            // A task killed by a newer fetch or by onDestroy must not overwrite the fragment's
            // state.
            if (isCancelled()) {
                return;
            }
            // The group is stored before the view check, so the receiver sees the new data even
            // when the views are missing.
            mItemsGroup = mResult;

            if (mFragmentContainerError == null || mRecyclerView == null || mProgressBar == null) {
                return;
            }

            //update toolbar and header view
            setToolbarTitle();
            int size = 0;
            if (mItemsGroup != null) {
                size = mItemsGroup.getItemsCount();
            }

            // The header is built before the size check, so it also appears, showing 0, when the
            // screen is about to close.
            addHeaderView(size);

            // Cancellation is checked again after the header work, because a cancel can arrive
            // during these steps.
            if (isCancelled()) {
                return;
            }

            // With nothing downloading or queued there is nothing to show, so the screen closes
            // the same way the receiver does when the last row goes.
            if (size == 0) {
                if (activity.getCurrentFragmentManager() != null && activity.getCurrentFragmentManager().getBackStackEntryCount() > 0) {
                    activity.getCurrentFragmentManager().popBackStack();
                }
                else {
                    HomeDistributorActivity.launchHomeActivity(activity);
                }
            }
            else {
                if (isCancelled()) {
                    return;
                }

                if (mFragmentContainerError != null) {
                    mFragmentContainerError.setVisibility(View.GONE);
                }
                //binds adapter for recycler view
                mRecyclerView.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
                // Binding happens only after the list is visible and the spinner hidden, and it
                // uses the group stored above.
                bindRecyclerView();
            }
        }
    }
}
