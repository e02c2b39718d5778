/*
 * Shows a vertically scrolling list of item groups: the store home stream, one category's items,
 * or one page's items. Groups are fetched from a server in steps of PAGE_SIZE by the inner
 * StoreHomeFetcher, kept in a StoreHomeViewModel so they survive view recreation, and bound
 * through a StoreHomeAdapter. A broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, redraws rows, rebuilds the local playlist group, or schedules a full reload through
 * mRunnable. The lifecycle callbacks share the skipReCreate flag, so a cached view is reused
 * without being rebuilt. Scrolling to the last row advances mPageNumber and fetches the next page,
 * and mLoadingInProgress keeps those requests from overlapping.
 */
package com.samsung.srjo.redemption.fragments;

import android.arch.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.BaseActivity;
import com.samsung.srjo.redemption.activities.HomeDistributorActivity;
import com.samsung.srjo.redemption.adapters.GenericRecyclerAdapter;
import com.samsung.srjo.redemption.adapters.StoreHomeAdapter;
import com.samsung.srjo.redemption.dao.FollowDao;
import com.samsung.srjo.redemption.dao.PlaylistDao;
import com.samsung.srjo.redemption.dao.StoreDao;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.LayoutMode;
import com.samsung.srjo.redemption.enums.LibraryType;
import com.samsung.srjo.redemption.enums.ListenOfflineStatus;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.enums.StreamLayoutType;
import com.samsung.srjo.redemption.enums.UpdateStatus;
import com.samsung.srjo.redemption.iap.SamIapManager;
import com.samsung.srjo.redemption.iap.dialogs.AutoRedeemDialog;
import com.samsung.srjo.redemption.iap.http.CheckAllAccessSubscription;
import com.samsung.srjo.redemption.iap.http.RedeemRequest;
import com.samsung.srjo.redemption.iap.model.RedeemCodeInfo;
import com.samsung.srjo.redemption.interfaces.ActionCallBack;
import com.samsung.srjo.redemption.interfaces.StreamCallBack;
import com.samsung.srjo.redemption.model.APIResponseStatus;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.Category;
import com.samsung.srjo.redemption.model.ErrorType;
import com.samsung.srjo.redemption.model.GroupsCategory;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.JSONResponseWrapper;
import com.samsung.srjo.redemption.model.MusicItem;
import com.samsung.srjo.redemption.model.PlayingOptionsBuilder;
import com.samsung.srjo.redemption.model.Playlist;
import com.samsung.srjo.redemption.model.ResponseData;
import com.samsung.srjo.redemption.model.ResponseError;
import com.samsung.srjo.redemption.model.RingtoneItem;
import com.samsung.srjo.redemption.model.SamAsyncTask;
import com.samsung.srjo.redemption.model.UseType;
import com.samsung.srjo.redemption.services.IntegrityCheckService;
import com.samsung.srjo.redemption.services.MusicPlaybackService;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.CategoriesManager;
import com.samsung.srjo.redemption.utilities.ContentPreviewManager;
import com.samsung.srjo.redemption.utilities.CustomThread;
import com.samsung.srjo.redemption.utilities.FragmentHelper;
import com.samsung.srjo.redemption.utilities.JsonMapper;
import com.samsung.srjo.redemption.utilities.RedeemCodeManager;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.SamLogger;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.redemption.viewmodel.StoreHomeViewModel;
import com.samsung.srjo.redemption.wrappers.StoreHomeViewHolder;
import com.samsung.srjo.view.civ.OfflineDownloader;

import java.io.IOException;
import java.util.List;

/**
 * Passes itself to StoreHomeAdapter and FragmentHelper as the callback target, so clicks on rows,
 * headers and actions come back to the handlers below.
 */
public class StoreHomeFragment extends BaseFragment implements ActionCallBack, StreamCallBack {
    public static final String TAG = "StoreHomeFragment";
    public static final String TAG_CATEGORY = "store_home_category_tag";
    /**
     * Also sent as the "visit_origin" extra when an item click is forwarded to
     * ContentPreviewManager, and used as the log tag for paging.
     */
    public static final String TAG_HOME = "store_home_tag";
    public static final String TAG_OTHER_STORES = "other_stores_tag";
    /**
     * Number of groups requested per fetch and the step of mPageNumber, which is an offset in
     * groups (0, 5, 10…). The category URL divides the offset by this value to get a page index,
     * so offset 10 becomes page 2.
     */
    public static final int PAGE_SIZE = 5;
    /**
     * Created on the thread that builds the fragment. mRunnable is posted to it and removed from
     * it, so repeated broadcasts can replace a pending reload.
     */
    private final Handler mHandlerUI = new Handler();
    /**
     * Layout manager state captured in onPause. mRunnable restores it after a reload when the
     * triggering intent asks for "preserve_scroll".
     */
    Parcelable recyclerSavedState;
    /**
     * Container whose id is given to FragmentHelper, so the loading and error fragments are drawn
     * inside it. It is made visible while loading and set to GONE once groups are bound.
     */
    private View decorView;
    /**
     * True while a fetch is pending. The scroll listener returns early while it is set, so one
     * scroll gesture cannot start several page requests.
     */
    private boolean mLoadingInProgress;
    /**
     * Orientation at the last inflate. onCreateView reuses the cached view only when the current
     * orientation still matches.
     */
    private int mScreenOrientation;
    /**
     * Scoped to this fragment with ViewModelProviders. It holds the merged GroupsCategory, whose
     * item count decides whether more pages exist.
     */
    private StoreHomeViewModel storeHomeViewModel;
    private StoreHomeFetcher mStoreHomeFetcher;
    private View mFragmentView;
    /**
     * Offset of the most recently requested page. onSaveInstanceState writes it into the arguments
     * as "extra_item", and handleIntentExtra reads it back.
     */
    private int mPageNumber = 0;
    /**
     * Starts from the app-wide store type. handleIntentExtra replaces it with the
     * "param_store_type" argument, and onCreate writes it back to the app.
     */
    private StoreType mStoreType = Redemption.getInstance().getStoreType();
    private Category mCategory;
    /**
     * When non-null, the fragment lists this page's content. That selects PAGES_URL, suppresses
     * the banner and the toolbar categories button, and sets the action bar title from the first
     * result.
     */
    private BaseItem mPageItem;
    private StoreHomeAdapter storeHomeAdapter;
    private RecyclerView recyclerView;
    /**
     * Time of the last accepted or ignored item click, used by onItemClick to drop taps that come
     * less than 500 ms apart.
     */
    private long lastReceiveTime = 0;
    /**
     * Id of the item that was playing before the latest song-change broadcast, so both the old row
     * and the new row can be redrawn.
     */
    private String lastPlayedItemId = "";
    /**
     * Set when a song change arrives while the fragment is hidden. onResume then does one full
     * redraw of the list rows.
     */
    private boolean refreshListAdapterForSongChanged = false;
    private FragmentHelper mFragmentHelper;
    /**
     * The latest user-info or subscription broadcast. mRunnable reads its extras later to choose
     * how to reload.
     */
    private Intent intent;
    /**
     * Set when onCreateView returns the cached view, and also by mRunnable. onViewCreated then
     * returns early, and onActivityCreated clears it and returns early, so the existing
     * RecyclerView and data stay in place.
     */
    private boolean skipReCreate;
    /**
     * A single receiver handles every action this fragment registers for, branching on the intent
     * action. It runs on the main thread and touches the views directly.
     */
    private BroadcastReceiver mForceRefreshBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();
            // A follow change walks only the currently attached outer rows. In each curator group
            // it redraws the item whose id matches "param_id", or the whole inner list when no id
            // is given.
            if ("action_follow_list_refresh".equals(intentAction)) {
                String followId = intent.getStringExtra("param_id");
                if (recyclerView != null) {
                    for (int i = 0; i < recyclerView.getChildCount(); i++) {

                        View view = recyclerView.getChildAt(i);
                        RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(view);
                        if (viewHolder instanceof StoreHomeViewHolder) {
                            StoreHomeViewHolder storeHomeViewHolder = (StoreHomeViewHolder) viewHolder;
                            if (storeHomeViewHolder.recyclerView != null) {
                                GenericRecyclerAdapter itemAdapter = (GenericRecyclerAdapter) storeHomeViewHolder.recyclerView.getAdapter();

                                if (itemAdapter != null) {
                                    ItemsGroup itemsGroup = ((GenericRecyclerAdapter) storeHomeViewHolder.recyclerView.getAdapter()).getItemsGroup();
                                    //Check if is a Curator item and notify dataSetChange
                                    if (itemsGroup.getItemTypeEnum() == ItemType.CURATOR) {
                                        if (followId != null) {
                                            int itemCount = itemAdapter.getItemCount();
                                            for (int j = 0; j < itemCount; j++) {
                                                String itemId = itemsGroup.getItems().get(j).getId();
                                                if (followId.equals(itemId)) {
                                                    itemAdapter.notifyItemChanged(j);
                                                }
                                            }
                                        } else {
                                            itemAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            }
                        }

                    }
                }

            } else if ("com.samsung.srjo.redemption.song_changed".equals(intentAction)) {
                // While hidden, the redraw is deferred: onResume sees the flag and calls
                // refreshPlayingSongTextColor(null), which redraws every list-mode row.
                if (!isVisible()) {
                    refreshListAdapterForSongChanged = true;
                    return;
                }
                refreshPlayingSongTextColor(intent);
            } else if ("refresh_action".equals(intentAction) || "download_completed".equals(intentAction)) {
                // "download_completed" also rebinds every outer row before each attached inner
                // adapter checks its items' download status again. "refresh_action" does only the
                // status check.
                if (storeHomeAdapter != null) {

                    if ("download_completed".equals(intentAction)) {
                        storeHomeAdapter.notifyDataSetChanged();
                    }
                    for (int i = 0; i < recyclerView.getChildCount(); i++) {

                        View view = recyclerView.getChildAt(i);
                        RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(view);
                        if (viewHolder instanceof StoreHomeViewHolder) {
                            StoreHomeViewHolder storeHomeViewHolder = (StoreHomeViewHolder) viewHolder;
                            if (storeHomeViewHolder.recyclerView != null) {
                                ((GenericRecyclerAdapter) storeHomeViewHolder.recyclerView.getAdapter()).verifyDownloadStatusInternal(true);
                            }
                        }
                    }
                }
            } else if ("com.samsung.srjo.redemption.update_user_info".equals(intentAction) || "subscription_state_changed".equals(intentAction)) {
                // Broadcasts flagged "redirect_to_home" or "is_from_payment" are ignored here. Any
                // other one shows the loading overlay, cancels a pending reload and the running
                // fetch, and posts mRunnable 300 ms later, so a burst of broadcasts within 300 ms
                // collapses into one reload.
                boolean internalNavigationLaunch = intent.getBooleanExtra("redirect_to_home", false);
                boolean fromPayment = intent.getBooleanExtra("is_from_payment", false);
                if (!internalNavigationLaunch && !fromPayment) {
                    // mFragmentHelper is created only in onActivityCreated, so a broadcast that
                    // arrives earlier cannot schedule a reload.
                    if (mFragmentHelper == null) {
                        return;
                    }

                    StoreHomeFragment.this.intent = intent;

                    if (decorView != null) {
                        mFragmentHelper.showLoadingFragment();

                        decorView.setVisibility(View.VISIBLE);
                    }

                    mHandlerUI.removeCallbacks(mRunnable);
                    mHandlerUI.removeMessages(0);
                    cancelStoreHomeFetcher();
                    mHandlerUI.postDelayed(mRunnable, 300l);
                }
            } else if ("start_subscription_process".equals(intentAction)) {
                // Ignored while paused. Otherwise the free-code dialog is shown only when a
                // subscription code with a title exists, the user has not hidden the dialog and
                // the version is not marked obsolete. The subscription purchase flow starts either
                // way.
                if (isPaused) {
                    return;
                }

                boolean dismissMsg = SamPreferencesManager.getInstance().getBooleanValueForKey("hide_free_subscription_dialog_key", false);
                boolean obsoleteVersion = SamPreferencesManager.getInstance().getBooleanValueForKey("version_obsolete", false);
                if (freeCodeAvailable() && !dismissMsg && !obsoleteVersion) {
                    AutoRedeemDialog subscriptionDialog = new AutoRedeemDialog();
                    subscriptionDialog.show(activity.getCurrentFragmentManager(), "RedeemSubscriptionDialog");
                }

                SamIapManager.getInstance().subscribeToMusicAllAccess(activity);
            } else if ("show_ringtone_item".equals(intentAction)) {

                // The ringtone dialog opens 200 ms later, using the item parcelled under
                // "extra_item" in this receiver's own intent parameter.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BaseItem baseItem = intent.getParcelableExtra("extra_item");

                        ContentPreviewManager.showRingtoneDialog(activity, (RingtoneItem) baseItem, null);
                    }
                }, 200l);

            } else if ("refresh_library".equals(intentAction)) {
                // Applies only in the MUSIC store. Any existing local playlist group at index 0 is
                // removed first, so rebuilding never produces two of them.
                if (Redemption.getInstance().getStoreType() != StoreType.MUSIC) {
                    return;
                }
                try {
                    if (storeHomeAdapter != null &&
                            storeHomeViewModel.getGroupsCategory() != null && storeHomeViewModel.getGroupsCategory().getGroupList() != null && !storeHomeViewModel.getGroupsCategory().getGroupList()
                            .isEmpty()) {

                        //Check if the first Item is the Playlist
                        if ((storeHomeViewModel.getGroupsCategory().getGroupList().get(0)).getId().equals(getString(R.string.dynamic_playlist_id))) {
                            storeHomeViewModel.getGroupsCategory().getGroupList().remove(0);
                            storeHomeAdapter.notifyItemRemoved(0);
                        }

                        // Example: six groups with the playlist group first. Removing it leaves 5,
                        // and createPlaylistStream puts it back, giving 6 > 5, so index 0 is
                        // reported as inserted. If no local playlists remain, the count stays 5
                        // and nothing is inserted.
                        int groupCountBefore = storeHomeViewModel.getGroupsCategory().getGroupList().size();
                        createPlaylistStream(storeHomeViewModel.getGroupsCategory());
                        storeHomeAdapter.setGroupList(storeHomeViewModel.getGroupsCategory().getGroupList());
                        if (storeHomeViewModel.getGroupsCategory().getGroupList().size() > groupCountBefore) {
                            storeHomeAdapter.notifyItemInserted(0);
                        }

                    }
                } catch (Exception e) {

                    // Any failure while rebuilding is only logged with its cause; the list keeps
                    // whatever state it reached.
                    Log.d(TAG, "onReceive() called with: Exception = [" + e.getCause());
                }
            }
        }
    };
    /**
     * Full reload. The recycled views are cleared, the adapter is detached and forgotten, and the
     * ViewModel data is dropped. That makes the next bind build a new adapter, and makes
     * onPostExecute store the fresh result instead of appending it to the old one.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {

            // Set here so that any view and activity callbacks that follow return early instead of
            // rebuilding the view.
            skipReCreate = true;

            if (recyclerView != null) {
                recyclerView.getRecycledViewPool().clear();
                recyclerView.setAdapter(null);
                storeHomeAdapter = null;

                storeHomeViewModel.setGroupsCategory(null);
            }
            if (mStoreHomeFetcher != null) {
                cancelStoreHomeFetcher();
            }

            // When the intent has extras and no "redirect_to_home" flag, everything already
            // scrolled through is refetched in one request from offset 0. Example: mPageNumber 10
            // gives take 15, covering offsets 0 to 14. Otherwise setupFragment() requests a single
            // page at the current mPageNumber.
            if (intent.getExtras() != null && !intent.getBooleanExtra("redirect_to_home", false)) {

                setupFragment(mPageNumber + PAGE_SIZE);
                // Restores the position captured in onPause right after the request is started,
                // before the new data is bound.
                if (intent.getBooleanExtra("preserve_scroll", false)) {
                    if (recyclerView != null && recyclerView.getLayoutManager() != null && recyclerSavedState != null) {
                        recyclerView.getLayoutManager().onRestoreInstanceState(recyclerSavedState);
                    }
                }

            } else {

                setupFragment();
            }

        }
    };

    /**
     * Convenience overloads pass null for the missing category and page. storeType must be
     * non-null because its id is read.
     */
    public static StoreHomeFragment newInstance(StoreType storeType) {
        return newInstance(storeType, null);
    }

    public static StoreHomeFragment newInstance(StoreType storeType, Category category) {
        return newInstance(storeType, category, null);
    }

    /**
     * The keys written here are the ones handleIntentExtra reads back in onCreate. A null category
     * or page is stored as a null Parcelable.
     */
    public static StoreHomeFragment newInstance(StoreType storeType, Category category, BaseItem page) {
        Bundle args = new Bundle();
        args.putParcelable("extra_category_type", category);
        args.putInt("param_store_type", storeType.getId());
        args.putParcelable("param_item", page);

        StoreHomeFragment fragment = new StoreHomeFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * For each attached row whose inner list is in LIST layout, redraws the newly playing item
     * ("param_id") and the previously playing one. Example: last "a", new "b", items [a, c, b] →
     * positions 0 and 2 are redrawn. A null intent, as passed from onResume, redraws the whole
     * inner list and resets the remembered id to "".
     */
    private void refreshPlayingSongTextColor(Intent intent) {

        if (storeHomeAdapter != null) {
            for (int i = 0; i < recyclerView.getChildCount(); i++) {

                View view = recyclerView.getChildAt(i);
                // The walk stops at the first missing child; rows after it are not refreshed.
                if (view == null) {
                    return;
                }
                RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(view);
                if (viewHolder instanceof StoreHomeViewHolder) {
                    StoreHomeViewHolder storeHomeViewHolder = (StoreHomeViewHolder) viewHolder;
                    if (storeHomeViewHolder.recyclerView != null) {
                        GenericRecyclerAdapter itemAdapter = ((GenericRecyclerAdapter) storeHomeViewHolder.recyclerView.getAdapter());

                        if (itemAdapter.getItemsGroup().getLayoutModeEnum() == LayoutMode.LIST) {
                            //Determine the the old Position to get The new Position

                            String itemId = "";
                            if (intent != null) {
                                itemId = intent.getStringExtra("param_id");
                                //Identify that the item Has changed
                                if (lastPlayedItemId != null && !TextUtils.isEmpty(itemId)) {
                                    int position = 0;

                                    //Loop thought list until Find the proper Index.
                                    for (BaseItem baseItem : itemAdapter.getItemsGroup().getItems()) {
                                        if (baseItem.getId().equals(itemId)) {
                                            itemAdapter.notifyItemChanged(position);
                                        }

                                        if (lastPlayedItemId.equals(baseItem.getId())) {
                                            itemAdapter.notifyItemChanged(position);
                                        }

                                        position++;
                                    }
                                }
                            } else {
                                itemAdapter.notifyDataSetChanged();
                            }

                            lastPlayedItemId = itemId;
                        }
                    }
                }
            }
        }
    }

    /**
     * Captures the scroll position so a later reload with "preserve_scroll" can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (recyclerView != null && recyclerView
                .getLayoutManager() != null) {
            recyclerSavedState = recyclerView.getLayoutManager()
                    .onSaveInstanceState();
        }
    }

    /**
     * Saving mPageNumber into the arguments, not into outState, works because the arguments Bundle
     * is restored with the fragment, where handleIntentExtra finds it under "extra_item". It is
     * skipped when nothing has been loaded, and any exception is swallowed.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //Keep the current page number in the arguments
        try {
            if (getArguments() != null && storeHomeViewModel.getGroupsCategory() != null) {
                getArguments().putInt("extra_item", mPageNumber);
            }
        } catch (Exception e) {
        }

    }

    /**
     * The arguments are read first, so the store type given to Redemption is the one from the
     * arguments. The receiver stays registered from here until onDestroy, including while the view
     * is detached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        handleIntentExtra();

        storeHomeViewModel = ViewModelProviders.of(this).get(StoreHomeViewModel.class);
        //Verify if the used changed the LANGUAGE then retrieve fresh data from server
        if (isLanguageChanged()) {
            mPageNumber = 0;
            storeHomeViewModel.clearGroupsCategory();

        }
        Redemption.getInstance().setStoreType(mStoreType);
        registerBroadcastReceiver();
        Utilities.DialogUtils.dismissDialog();
    }

    /**
     * When a view already exists and the orientation is unchanged, that view is returned with its
     * RecyclerView and adapter intact; only the categories and the banner and sample-playback
     * state are refreshed. Otherwise a fresh layout is inflated and the adapter is forgotten so
     * that binding creates a new one.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        boolean isOrientationChanged = mScreenOrientation != getResources().getConfiguration().orientation;
        if (mFragmentView != null && !isOrientationChanged) {

            skipReCreate = true;
            handleCategoriesView(false);
            syncViewsThatPlayingSample();
            return mFragmentView;
        }

        skipReCreate = false;

        mFragmentView = inflater.inflate(R.layout.fragment_store_home, container, false);

        decorView = mFragmentView.findViewById(R.id.items_container_decor);
        decorView.setBackgroundColor(Redemption.getInstance().getColorLoader().getColorID(ColorType.BACKGROUND_COLOR_A0));

        mScreenOrientation = getResources().getConfiguration().orientation;
        storeHomeAdapter = null;

        return mFragmentView;
    }

    /**
     * Rows whose view type maps to 2 hold a ViewPager. When its current item is not 500, it is
     * stepped back and forward without animation 200 ms later, which makes it rebind its page.
     * Then, if a sample is playing or paused, the visible row range is passed to the adapter to
     * resync the player views.
     */
    private void syncViewsThatPlayingSample() {
        if (recyclerView != null && storeHomeAdapter != null) {
            int itemCount = storeHomeAdapter.getItemCount();
            for (int index = 0; index < itemCount; index++) {
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(index);
                if (holder != null) {
                    if (storeHomeAdapter.getViewTypes() != null && storeHomeAdapter.getViewTypes().get(holder.getItemViewType()) ==
                            2) {
                        StoreHomeViewHolder vh = (StoreHomeViewHolder) holder;
                        ViewPager banner = vh.viewPager;
                        if (500 != banner.getCurrentItem()) {
                            banner.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    banner.setCurrentItem(banner.getCurrentItem() - 1, false);
                                    banner.setCurrentItem(banner.getCurrentItem() + 1, false);
                                }
                            }, 200l);
                        }
                    }
                }
            }
        }

        if (MusicPlaybackService.isPlayingOrPausedSampleItem() && recyclerView != null && storeHomeAdapter != null) {
            try {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int fistVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                storeHomeAdapter.syncViewsThatPlayingSample(fistVisiblePosition, lastVisiblePosition);
            } catch (Exception e) {
                //ignore
            }
        }
    }

    /**
     * Skipped when the cached view was reused, since its RecyclerView is already set up.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (skipReCreate) {
            return;
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setNestedScrollingEnabled(false);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Every non-zero vertical scroll while no fetch is pending checks whether the last row is
        // visible; scrolledToBottom decides whether to page.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                //If #Loading or #dy (scroll up or down) is =0 do not call paging
                if (mLoadingInProgress) {
                    return;
                }

                if (dy == 0) {
                    return;
                }

                scrolledToBottom(false);
            }
        });

        storeHomeAdapter = null;
    }

    /**
     * The bottom is reached when the last visible index plus one equals the row count, footer row
     * included. With isLoadingVisible the test is always true (count − 1 + 1 = count). Example:
     * mPageNumber 5 and 12 groups in total → 10 < 12, so the offset becomes 10 and the next page
     * is requested; otherwise the footer is removed. The ViewModel must already hold data.
     */
    private void scrolledToBottom(boolean isLoadingVisible) {
        int nrOfItems = recyclerView.getLayoutManager().getItemCount();
        int linearLayoutLastIndex = (isLoadingVisible ? nrOfItems - 1 : ((LinearLayoutManager) recyclerView.getLayoutManager())
                .findLastVisibleItemPosition()) + 1;
        boolean reachedTheBottom = linearLayoutLastIndex == nrOfItems;

        if (reachedTheBottom) {
            boolean moreItems = mPageNumber + PAGE_SIZE < storeHomeViewModel.getGroupsCategory().getItemsCount();
            if (moreItems && Utilities.isConnected(activity)) {
                mPageNumber += PAGE_SIZE;
                requestStreamFromServerWithPaging(true);
                SamLogger.warning(TAG_HOME, "# Loading is visible");
            } else {
                removeMoreLoadingProgress();
            }
        }
    }

    /**
     * Returns the index of the last adapter row, which is where the loading footer sits, or 0
     * without an adapter. bindCategoriesListUI uses it as the start of the newly inserted range.
     * Example: five groups plus the footer → 5; the footer is removed and new groups are reported
     * from index 5.
     */
    private int removeMoreLoadingProgress() {
        if (storeHomeAdapter == null) {
            return 0;
        }

        final int itemToDelIndex = storeHomeAdapter.getItemCount() - 1;
        if (storeHomeAdapter.isShowLoadingProgress()) {
            storeHomeAdapter.showLoadingProgress(false);
            storeHomeAdapter.notifyItemRemoved(itemToDelIndex);
        }

        return itemToDelIndex;
    }

    /**
     * As the last of the three view callbacks, this one clears skipReCreate. On a full creation it
     * builds FragmentHelper, then either fetches when no groups are cached or rebinds the cached
     * groups.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (skipReCreate) {
            skipReCreate = false;
            return;
        }

        mFragmentHelper = new FragmentHelper(fragmentManager, R.id.items_container_decor, this);

        if (storeHomeViewModel.getGroupsCategory() == null || (storeHomeViewModel.getGroupsCategory().getGroupList() == null || storeHomeViewModel
                .getGroupsCategory().getGroupList().isEmpty())) {
            setupFragment();
        } else {
            bindCategoriesListUI(storeHomeViewModel.getGroupsCategory(), false);
            // After rebinding cached data, paging is checked at once: the next page is fetched if
            // more exist, otherwise the footer is removed.
            scrolledToBottom(true);
        }
    }

    @Override
    protected void resetAllFields() {
        super.resetAllFields();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops menu items left by other fragments before the superclass adds its own.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Reads the values written by newInstance and the offset saved by onSaveInstanceState
     * ("extra_item"). Each key is read only when present, so missing keys keep the field defaults,
     * and any parsing failure is swallowed.
     */
    private void handleIntentExtra() {
        Bundle args = getArguments();
        if (args != null) {
            try {
                if (args.containsKey("extra_category_type")) {
                    mCategory = args.getParcelable("extra_category_type");
                }

                if (args.containsKey("param_store_type")) {
                    mStoreType = StoreType.getById(args.getInt("param_store_type"));
                }

                args.containsKey("param_group");

                if (args.containsKey("extra_item")) {
                    mPageNumber = args.getInt("extra_item");
                }

                if (args.containsKey("param_item")) {
                    mPageItem = args.getParcelable("param_item");
                }

            } catch (Exception e) {
            }
        }
    }

    /**
     * Category mode needs a category and any store other than MAIN. It selects the category URL,
     * the SEARCH row layout and the category passed to the toolbar and parent, and it leaves out
     * the local playlist group.
     */
    private boolean isCategoryViewEnabled() {
        return mStoreType != StoreType.MAIN && mCategory != null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A song change received while hidden is applied here as one full redraw; the flag is
        // cleared either way.
        if (refreshListAdapterForSongChanged) {
            refreshPlayingSongTextColor(null);
        }

        refreshListAdapterForSongChanged = false;
    }

    /**
     * Stops the receiver, any pending reload and the running fetch, so none of them call back into
     * a destroyed fragment. The categories button is hidden only by fragments that are not page
     * fragments, the same ones that showed it in loadItems.
     */
    @Override
    public void onDestroy() {
        unregisterRefreshBroadcastReceiver();
        mHandlerUI.removeCallbacks(mRunnable);

        cancelStoreHomeFetcher();

        if (mPageItem == null) {
            CategoriesManager.getInstance().showCategoriesButtonInToolbar(activity, false);
        }

        super.onDestroy();
    }

    /**
     * Rebinds all rows for the new configuration and records the new orientation, which
     * onCreateView compares when the view is next requested.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (storeHomeAdapter != null) {
            storeHomeAdapter.notifyDataSetChanged();
        }

        mScreenOrientation = newConfig.orientation;
    }

    private void requestStreamFromServerWithPaging(boolean isForLoadMore) {
        // Set before the connectivity check. It stays true until bindCategoriesListUI or an empty
        // load-more page clears it, and while it is true the scroll listener does no paging.
        mLoadingInProgress = true;
        // Without a connection an initial load shows the no-connection error, while a load-more
        // returns silently.
        if (!Utilities.isConnected(activity)) {
            if (!isForLoadMore) {
                showNoConnectionErrorFrag();
            }
            return;
        }
        // Any previous fetch is cancelled first, so only one request is pending and its result is
        // the only one bound.
        cancelStoreHomeFetcher();
        mStoreHomeFetcher = new StoreHomeFetcher(isForLoadMore);
        mStoreHomeFetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same flow with an explicit skip and take. mRunnable uses it through setupFragment(int) to
     * refetch several pages at once.
     */
    private void requestStreamFromServerWithPaging(boolean isForLoadMore, int skip, int take) {
        mLoadingInProgress = true;
        if (!Utilities.isConnected(activity)) {
            if (!isForLoadMore) {
                showNoConnectionErrorFrag();
            }
            return;
        }
        cancelStoreHomeFetcher();
        mStoreHomeFetcher = new StoreHomeFetcher(isForLoadMore, skip, take);
        mStoreHomeFetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Requires mFragmentHelper, so it can run only after onActivityCreated.
     */
    private void showNoConnectionErrorFrag() {
        mFragmentHelper.removeLoadingFragment();
        mFragmentHelper.showErrorFragment(R.string.no_network_connection_toast, noConnectionResource, true);
    }

    /**
     * The receiver is registered once without an action and then for each named action that
     * onReceive handles.
     */
    private void registerBroadcastReceiver() {
        AppBroadcastManager.getInstance().registerBroadcastReceiver(mForceRefreshBroadcastReceiver);
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "com.samsung.srjo.redemption.update_user_info");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "com.samsung.srjo.redemption.song_changed");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "download_completed");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "start_subscription_process");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "show_ringtone_item");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "refresh_library");
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "action_follow_list_refresh");

    }

    private void unregisterRefreshBroadcastReceiver() {
        AppBroadcastManager.getInstance().unregisterBroadcastReceiver(mForceRefreshBroadcastReceiver);
    }

    /**
     * Clearing the field after cancelling lets the next request create a fresh task.
     */
    private void cancelStoreHomeFetcher() {
        if (mStoreHomeFetcher != null) {
            mStoreHomeFetcher.cancel(true);
            mStoreHomeFetcher = null;
        }
    }

    /**
     * Binds one fetched batch. A full bind replaces the adapter's groups; a load-more appends them
     * after the removed footer. The banner pseudo-group is added or removed only when a new
     * adapter is created, and the footer stays while more groups remain. Returns without binding
     * when the activity is gone or the batch is null.
     */
    private void bindCategoriesListUI(GroupsCategory groupsCategory, boolean isForLoadMore) {
        if (activity == null || activity.isDestroyed() || groupsCategory == null) {
            return;
        }
        mFragmentHelper.removeLoadingFragment();
        handleCategoriesView(isForLoadMore);

        // For a load-more, the footer is removed first and its former index becomes the insertion
        // point for the new rows.
        int startingIndex = isForLoadMore ? removeMoreLoadingProgress() : 0;
        List<ItemsGroup> groupsList = groupsCategory.getGroupList();
        boolean setAdapter = false;

        if (storeHomeAdapter == null) {
            storeHomeAdapter = new StoreHomeAdapter(this, StreamLayoutType.HOME);
            if (isCategoryViewEnabled()) {
                storeHomeAdapter.setStreamLayoutType(StreamLayoutType.SEARCH);
            }
            if (showingBanner()) {
                // The banner is a pseudo-group with the BANNER layout and no items, inserted at
                // index 0 of the fetched list itself unless the first group already uses that
                // layout.
                if (groupsList.size() > 0 && groupsList.get(0).getLayoutModeEnum() != LayoutMode.BANNER) {
                    ItemsGroup bannerGroup = new ItemsGroup();
                    bannerGroup.setLayoutModeEnum(LayoutMode.BANNER);
                    bannerGroup.setId(LayoutMode.BANNER.name());
                    groupsList.add(0, bannerGroup);
                }
            } else {
                if (groupsList.size() > 0 && groupsList.get(0).getLayoutModeEnum() == LayoutMode.BANNER) {
                    groupsList.remove(0);
                }
            }
            setAdapter = true;
        }
        if (isForLoadMore) {
            storeHomeAdapter.appendGroupList(groupsList);
        } else {
            storeHomeAdapter.setGroupList(groupsList);
        }

        // Uses the total in the ViewModel, which onPostExecute updates before binding. Example:
        // offset 5 and 9 groups in total → 10 < 9 is false, so no footer.
        storeHomeAdapter.showLoadingProgress(mPageNumber + PAGE_SIZE < storeHomeViewModel.getGroupsCategory().getItemsCount());

        if (setAdapter == true) {
            // A new adapter gets a larger view cache and drawing cache before it is attached. An
            // existing adapter is only told that rows were inserted.
            recyclerView.setItemViewCacheSize(7);
            recyclerView.setDrawingCacheEnabled(true);
            recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            recyclerView.setAdapter(storeHomeAdapter);
        } else {
            storeHomeAdapter.notifyItemRangeInserted(startingIndex, groupsList.size());
        }

        if (decorView != null) {
            decorView.setVisibility(View.GONE);
        }

        // Cleared only after binding, so the scroll listener can page again.
        mLoadingInProgress = false;
    }

    /**
     * Only a HomeFragment parent is asked to reload categories, and only on a full bind, not on
     * each appended page.
     */
    private void handleCategoriesView(boolean isForLoadMore) {
        if (getParentFragment() instanceof HomeFragment && !isForLoadMore) {
            Category category = isCategoryViewEnabled() ? mCategory : null;
            ((HomeFragment) getParentFragment()).loadCategories(activity, mStoreType, category);
        }
    }

    /**
     * The banner never shows on page fragments. Otherwise it shows in the MUSIC or MAIN store when
     * the user is not subscribed or holds a redeem code of type "SUBSCRIPTION", and
     * "music_big_banner_key" is not set.
     */
    private boolean showingBanner() {
        if (mPageItem != null) {
            return false;
        }

        boolean hasSubscriptionCode = false;

        List<RedeemCodeInfo> redeemCodes = RedeemCodeManager.getInstance().getRedeemCodeInfoList();
        if (redeemCodes != null) {
            for (RedeemCodeInfo code : redeemCodes) {
                if ("SUBSCRIPTION".equals(code.getType())) {
                    hasSubscriptionCode = true;
                    break;
                }
            }
        }

        return (mStoreType == StoreType.MUSIC || mStoreType == StoreType.MAIN) && (!Redemption.getInstance().isSubscribed() || hasSubscriptionCode) && !SamPreferencesManager
                .getInstance().getBooleanValueForKey("music_big_banner_key", false);
    }

    /**
     * The local playlist group's "more" opens the library playlist view (fragment_id 13). Any
     * other group opens a group list with itemsGroup.clone() (fragment_id 4); category mode
     * changes the origin from 1 to 4 and adds the category id.
     */
    @Override
    public void onHeaderMoreClick(ItemsGroup itemsGroup) {

        if (itemsGroup.getId().equals(activity.getString(R.string.dynamic_playlist_id))) {

            Bundle bundle = new Bundle();

            bundle.putInt("param_store_type", LibraryType.PLAYLIST.id);
            bundle.putString("param_id", activity.getString(R.string.library_playlist_id));
            bundle.putInt("param_index", 2);
            bundle.putString("playlist_id", activity.getString(R.string.library_playlist_id));
            bundle.putInt("extra_title", R.string.library_view_type_playlist);
            bundle.putInt("action_type", ItemType.PLAYLIST.id);
            bundle.putBoolean("param_boolean", true);
            bundle.putBoolean("is_library", true);
            bundle.putInt("fragment_id", 13);
            HomeDistributorActivity.startProperFragment(activity, bundle);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable("param_group", itemsGroup.clone());
        bundle.putInt("more_param_click_origin", 1);
        bundle.putString("extra_title", itemsGroup.getTitle());
        if (isCategoryViewEnabled()) {
            bundle.putInt("more_param_click_origin", 4);
            bundle.putString("extra_category_id", mCategory.getId());
        }
        bundle.putInt("fragment_id", 4);
        HomeDistributorActivity.startProperFragment(activity, bundle);

    }

    @Override
    public void onItemClick(final ItemsGroup itemsGroup, final int itemPosition, final boolean showBottomSheet, String visitOrigin) {

        // The local playlist group skips the click debounce below. It looks up the playlist in the
        // local database on a background thread and chooses a screen on the main thread.
        if (itemsGroup.getId().equals(getContext().getString(R.string.dynamic_playlist_id))) {

            new CustomThread() {
                private Playlist playlist;
                private String playlistId;
                private int offlineItemCount;

                @Override
                protected void doInBackground() {

                    playlistId = (itemsGroup.getItems().get(itemPosition)).getId();

                    playlist = PlaylistDao.getInstance().getPlaylist("playlist_id=?", new String[]{playlistId});

                    //If the Playlist exist count the number of songs
                    if (!Utilities.isConnected(activity) && playlist != null) {
                        offlineItemCount = PlaylistDao.getInstance().getPlaylistItemCount("playlist_id=? AND download_status=?",
                                                                                          new String[]{playlist.getPlaylistId(), String.valueOf(DownloadStatus.DOWNLOADED.id)});
                    }

                    //If the Playlist of the following item is null Set the follow flag
                    if (playlist == null) {
                        FollowDao.getInstance().updateFollowList("new_update=0", "follow_id=" + DatabaseUtils.sqlEscapeString(playlistId));
                        ((MusicItem) itemsGroup.getItems().get(itemPosition)).setLastUpdateTime(System.currentTimeMillis());
                    }
                }

                @Override
                protected void onPostExecute() {
                    // A local playlist with items opens in the library view (fragment_id 8) unless
                    // the device is offline and nothing is downloaded, which only shows a toast.
                    // An empty playlist shows a toast. No local playlist opens the item's remote
                    // page (fragment_id 2) with a clone whose cover and image URLs are cleared.
                    if (playlist != null) {
                        if ((itemsGroup.getItems().get(itemPosition)).getItemsCount() > 0) {

                            if (!Utilities.isConnected(activity) && offlineItemCount == 0) {
                                UIUtils.showToast(activity, R.string.no_network_connection_toast);
                                return;
                            }
                            Bundle bundle = new Bundle();
                            bundle.putInt("item_type", 2);
                            bundle.putString("param_item_position", (String) playlistId);
                            bundle.putString("extra_title", (itemsGroup.getItems().get(itemPosition)).getTitle());
                            bundle.putBoolean("is_library", true);
                            bundle.putInt("fragment_id", 8);
                            HomeDistributorActivity.startProperFragment(activity, bundle);

                        } else {
                            UIUtils.showToast(activity, R.string.playlist_empty_item);
                        }
                    } else {

                        BaseItem baseItem = (itemsGroup.getItems().get(itemPosition)).clone();

                        baseItem.setCoverURL(baseItem.getImageURL());

                        baseItem.setCoverURL(null);
                        baseItem.setImageURL(null);

                        Bundle bundle = new Bundle();
                        bundle.putParcelable("param_item", baseItem);
                        bundle.putInt("more_param_click_origin", ItemType.PLAYLIST.id);
                        bundle.putInt("fragment_id", 2);
                        bundle.putInt("param_store_type", StoreType.MUSIC.id);
                        bundle.putBoolean("extra_navigation_from_notification", true);
                        HomeDistributorActivity.startProperFragment(activity, bundle);
                    }
                }
            }.start();

            return;
        }

        // Each tap within 500 ms of the previous tap is dropped and still moves the timer.
        // Example: taps at 0, 300 and 600 ms → only the first is handled, because 600 − 300 < 500.
        long CURRENT_TIME_MILLIS = System.currentTimeMillis();
        if (lastReceiveTime != 0 && CURRENT_TIME_MILLIS - lastReceiveTime < 500) {
            lastReceiveTime = CURRENT_TIME_MILLIS;
            return;
        }

        lastReceiveTime = CURRENT_TIME_MILLIS;

        //Don't expand the player for composer, single page and album-only items
        boolean blockExpand = itemsGroup.getItemTypeEnum() == ItemType.COMPOSER || itemsGroup.getItemTypeEnum() == ItemType.SINGLE_PAGE || UseType.isAlbumOnly(
                itemsGroup.getItems().get(itemPosition));

        //Handle Bottom player for Subscribed Entities
        if (Redemption.getInstance().isSubscribed() && (itemsGroup.getMediaType() == MediaType.AUDIO) && !blockExpand && !showBottomSheet) {

            PlayingOptionsBuilder builder = new PlayingOptionsBuilder().itemsGroup(itemsGroup).setSelectedItem(itemPosition).setFetchData(true).setStreamLayoutType(
                    StreamLayoutType.HOME);
            ((HomeDistributorActivity) activity).handleBottomSheetPlayer(builder);

            return;
        }

        // Offline, GROUP, COMPOSER and ITEM clicks first check on a background thread whether
        // offline content exists and open with "is_library" set accordingly. Other types fall
        // through to the normal handler.
        if (!Utilities.isConnected(activity)) {
            if (itemsGroup.getItemTypeEnum() == ItemType.GROUP) {

                new CustomThread() {
                    private boolean loadOfflineData = false;

                    @Override
                    protected void doInBackground() {
                        String groupId = itemsGroup.getItems().get(itemPosition).getId();
                        loadOfflineData = StoreDao.getInstance().hasGroupOfflineItem(groupId);
                    }

                    @Override

                    protected void onPostExecute() {

                        handleOnItemClick(itemsGroup, itemPosition, loadOfflineData);
                    }
                }.start();

                return;
            }

            if (itemsGroup.getItemTypeEnum() == ItemType.COMPOSER) {

                new CustomThread() {
                    private BaseItem baseItem;
                    private boolean loadOfflineData = false;

                    @Override
                    protected void doInBackground() {
                        baseItem = itemsGroup.getItems().get(itemPosition);
                        String composerId = baseItem.getComposerId();
                        loadOfflineData = StoreDao.getInstance().hasComposerOfflineItem(composerId);
                    }

                    @Override

                    protected void onPostExecute() {

                        // The composer screen gets a clone with its composer image and cover URLs
                        // emptied. "is_library" reports whether the database holds offline items
                        // for this composer.
                        BaseItem item = itemsGroup.getItems().get(itemPosition).clone();
                        item.setComposerImgURL("");
                        item.setCoverURL("");
                        Bundle bundle = new Bundle();
                        bundle.putInt("param_store_type", MediaType.AUDIO.id);
                        bundle.putBoolean("is_library", loadOfflineData);

                        ContentPreviewManager.startComposerActivity(activity, null, item, false, bundle);
                    }
                }.start();

                return;
            }

            if (itemsGroup.getItemTypeEnum() == ItemType.ITEM) {

                new CustomThread() {
                    private boolean loadOfflineData = false;

                    @Override
                    protected void doInBackground() {
                        String itemId = itemsGroup.getItems().get(itemPosition).getId();
                        // An item counts as available offline only when the downloader reports
                        // ListenOfflineStatus.ON_DEVICE for its id.
                        loadOfflineData = OfflineDownloader.getInstance().getDownloadStatus(itemId) == ListenOfflineStatus.ON_DEVICE;
                    }

                    @Override

                    protected void onPostExecute() {

                        handleOnItemClick(itemsGroup, itemPosition, loadOfflineData);
                    }
                }.start();
                return;
            }
        }

        handleOnItemClick(itemsGroup, itemPosition, false);
    }

    /**
     * Forwards the click to ContentPreviewManager with this fragment's visit origin. "is_library"
     * is added only when true, so the extra is absent for online handling.
     */
    private void handleOnItemClick(ItemsGroup itemsGroup, int itemPosition, boolean loadOfflineData) {
        Bundle extras = new Bundle();
        extras.putString("visit_origin", StoreHomeFragment.TAG_HOME);

        if (loadOfflineData) {
            extras.putBoolean("is_library", loadOfflineData);
        }

        ContentPreviewManager.handleOnItemClick((BaseActivity) getActivity(), itemsGroup, itemPosition, extras);
    }

    /**
     * Does nothing once detached. Non-page fragments show the toolbar categories button, then the
     * integrity check service starts and the first page is requested. Only this overload starts
     * the service.
     */
    public void loadItems() {

        if (isDetached()) {
            return;
        }

        if (mPageItem == null) {
            CategoriesManager.getInstance().showCategoriesButtonInToolbar(activity, isCategoryViewEnabled(), mStoreType, mCategory);
        }

        IntegrityCheckService.start(activity);
        requestStreamFromServerWithPaging(false);
    }

    /**
     * Same as loadItems() with an explicit range and without the integrity check; used for the
     * reload that refetches every page already scrolled through.
     */
    public void loadItems(int skip, int take) {
        if (isDetached()) {
            return;
        }

        if (mPageItem == null) {
            CategoriesManager.getInstance().showCategoriesButtonInToolbar(activity, isCategoryViewEnabled(), mStoreType, mCategory);
        }

        requestStreamFromServerWithPaging(false, skip, take);
    }

    /**
     * Any action click simply restarts setup, which first clears a shown error.
     */
    @Override
    public void onActionClick(View view) {
        setupFragment();
    }

    @Override
    public void onItemLongClick(ItemsGroup itemsGroup, int position) {
    }

    /**
     * Online: clears any error, shows the loading overlay (category mode leaves that to
     * onPreExecute's progress code 1), and loads. Offline: shows the loading overlay now and
     * replaces it with the no-connection error one second later. Null checks let this run before
     * FragmentHelper exists.
     */
    private void setupFragment() {
        if (Utilities.isConnected(activity)) {
            if (mFragmentHelper != null) {
                mFragmentHelper.removeErrorFragment();
            }

            if (isCategoryViewEnabled()) {
                loadItems();
            } else {
                if (mFragmentHelper != null && decorView != null) {
                    mFragmentHelper.showLoadingFragment();
                    decorView.setVisibility(View.VISIBLE);
                }
                loadItems();
            }
        } else {
            if (mFragmentHelper != null) {
                mFragmentHelper.removeErrorFragment();
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mFragmentHelper != null) {
                        mFragmentHelper.removeErrorFragment();
                    }
                    showNoConnectionErrorFrag();
                }
            }, 1000l);
            if (mFragmentHelper != null && decorView != null) {
                mFragmentHelper.showLoadingFragment();
                decorView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Like setupFragment() but fetches from offset 0 with the given take. mFragmentHelper is used
     * before its null checks, so this must run after onActivityCreated.
     */
    private void setupFragment(int take) {
        if (Utilities.isConnected(activity)) {
            mFragmentHelper.removeErrorFragment();

            if (isCategoryViewEnabled()) {
                loadItems(0, take);
            } else {
                if (mFragmentHelper != null && decorView != null) {
                    mFragmentHelper.showLoadingFragment();
                    decorView.setVisibility(View.VISIBLE);
                }
                loadItems(0, take);
            }
        } else {
            mFragmentHelper.removeErrorFragment();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mFragmentHelper.removeErrorFragment();
                    showNoConnectionErrorFrag();
                }
            }, 1000l);
            if (mFragmentHelper != null && decorView != null) {
                mFragmentHelper.showLoadingFragment();
                decorView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Called after each successful bind. It is skipped while paused or when the version is marked
     * obsolete, and otherwise shows the dialog under the same conditions as the
     * "start_subscription_process" broadcast, without starting a purchase.
     */
    private void showRedeemFreeSubsciptionDlg() {

        if (isPaused) {
            return;
        }

        boolean dismissMsg = SamPreferencesManager.getInstance().getBooleanValueForKey("hide_free_subscription_dialog_key", false);
        boolean paperVersionObsolete = SamPreferencesManager.getInstance().getBooleanValueForKey("version_obsolete", false);
        if (paperVersionObsolete) {
            return;
        }

        if (freeCodeAvailable() && !dismissMsg) {
            AutoRedeemDialog subscriptionDialog = new AutoRedeemDialog();
            subscriptionDialog.show(activity.getCurrentFragmentManager(), "RedeemSubscriptionDialog");
        }
    }

    /**
     * True when any redeem code has type "SUBSCRIPTION" and a non-empty first title; a null list
     * gives false. showingBanner checks only the type, so a subscription code without a title
     * shows the banner but not this dialog.
     */
    private boolean freeCodeAvailable() {
        List<RedeemCodeInfo> redeemCodeInfoList = RedeemCodeManager.getInstance().getRedeemCodeInfoList();
        if (redeemCodeInfoList != null) {
            for (RedeemCodeInfo code : redeemCodeInfoList) {
                String title1 = com.samsung.srjo.redemption.utilities.Utilities.getStringWithDefault(code.getTitle1());

                if ("SUBSCRIPTION".equals(code.getType()) && !TextUtils.isEmpty(title1)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Builds the local playlist group from database playlists with type 0 and the ADD update
     * status, sorted by Utilities.sort and capped at 15. Example: 20 playlists → the first 15,
     * with count and stream size 15. The group is inserted at index 0, and its dynamic playlist id
     * is the one the click handlers and the library refresh test for. No playlists leave the list
     * unchanged. The group list must be non-null.
     */
    private void createPlaylistStream(GroupsCategory groupsCategory) {
        List<BaseItem> itemsList = PlaylistDao.getInstance().getPlaylistAsBaseItem("type=? AND update_status=?",
                                                                                   new String[]{String.valueOf(0), String.valueOf(UpdateStatus.ADD.id)}, false);

        Utilities.sort(itemsList);

        if (!itemsList.isEmpty()) {
            int remainingItems = Math.min(itemsList.size(), 15);
            itemsList = itemsList.subList(0, remainingItems);

            ItemsGroup itemsGroup = new ItemsGroup();

            itemsGroup.setMediaType(MediaType.AUDIO);
            itemsGroup.setId(getString(R.string.dynamic_playlist_id));
            itemsGroup.setTitle(getString(R.string.title_my_library));
            itemsGroup.setLayoutModeEnum(LayoutMode.HORIZONTAL_CARD);
            itemsGroup.setItemTypeEnum(ItemType.PLAYLIST);
            itemsGroup.setItems(itemsList);

            itemsGroup.setItemsCount(remainingItems);
            itemsGroup.setStreamSize(remainingItems);

            groupsCategory.getGroupList().add(0, itemsGroup);

        }
    }

    /**
     * Fetches one batch of groups off the main thread and reports the result back on it. skip and
     * take stay 0 for the one-argument constructor, which selects the URL built from mPageNumber.
     */
    private class StoreHomeFetcher extends SamAsyncTask<Void, Integer, GroupsCategory> {

        /**
         * determine whether the task has been executed for getting the items for the first time or for more
         */
        private boolean isForLoadMore;

        private int skip;
        private int take;

        StoreHomeFetcher(boolean isForLoadMore) {
            this.isForLoadMore = isForLoadMore;
        }

        StoreHomeFetcher(boolean isForLoadMore, int skip, int take) {
            this.isForLoadMore = isForLoadMore;
            this.skip = skip;
            this.take = take;
        }

        /**
         * Only an initial load shows the loading fragment. A load-more relies on the adapter's
         * footer row.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isForLoadMore) {
                onProgressUpdate(new Integer[]{Integer.valueOf(1)});
            }
        }

        /**
         * Sends the request with the device headers and parses the JSON wrapper. On success the
         * first page can gain the local playlist group; on failure a ResponseError is filled for
         * onPostExecute. It returns null whenever no groups were obtained.
         */
        @Override
        protected GroupsCategory doInBackground(Void... params) {
            if (isCancelled()) {
                return null;
            }

            ResponseData httpCallInfo = null;
            if ((skip == 0) && (take == 0)) {
                httpCallInfo = Utilities.HTTPUtils.callURL(getStreamUrl(), Utilities.HTTPUtils.generateDeviceInfoHeaders(activity, true));
            } else {
                httpCallInfo = Utilities.HTTPUtils.callURL(getStreamUrl(skip, take), Utilities.HTTPUtils.generateDeviceInfoHeaders(activity, true));
            }

            GroupsCategory items = null;
            if (!isCancelled() && httpCallInfo.result != null) {
                ObjectMapper objectMapper = JsonMapper.getObjectMapper();
                try {
                    JSONResponseWrapper<GroupsCategory> jsonResponseWrapper = objectMapper
                            .readValue((String) httpCallInfo.result, new TypeReference<JSONResponseWrapper<GroupsCategory>>() {
                            });
                    if (jsonResponseWrapper.status == APIResponseStatus.SUCCESS) {
                        jsonResponseWrapper.saveServerPathAttributes();
                        items = jsonResponseWrapper.result;

                        // flease is false exactly when every listed condition holds. Example: not
                        // in category mode, offset 0, subscribed, MUSIC store and no page item →
                        // the inner test is true, flease is false, and the local playlist group is
                        // prepended.
                        boolean flease = !(!isCategoryViewEnabled() && mPageNumber == 0 && Redemption.getInstance().isSubscribed()
                                && Redemption.getInstance().getStoreType() == StoreType.MUSIC && mPageItem == null);

                        try {

                            if (!flease && (mPageNumber == 0 && Redemption.getInstance().isSubscribed())) {
                                createPlaylistStream(items);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The status and HTTP error code come from the call itself; a server error
                        // body parsed from the same response then replaces that ResponseError.
                        JSONResponseWrapper<ResponseError> jsonResponseWrapper_2 = objectMapper
                                .readValue((String) httpCallInfo.result, new TypeReference<JSONResponseWrapper<ResponseError>>() {
                                });

                        responseError = new ResponseError();
                        responseError.httpErrorCode = httpCallInfo.httpErrorCode;
                        responseError.errorType = httpCallInfo.errorType;

                        if (jsonResponseWrapper_2 != null) {
                            responseError = jsonResponseWrapper_2.result;
                        }
                    }
                } catch (IOException e) {
                    // A parse failure is recorded as 504, which onPostExecute treats as a load
                    // error rather than a network error while connected.
                    responseError = new ResponseError();
                    responseError.httpErrorCode = 504;

                    e.printStackTrace();
                }

                // Wait until pending subscription and redeem transactions finish
                while (!isCancelled() && Utilities.isConnected(activity)) {
                    Redemption redemption = Redemption.getInstance();

                    // Polling every 500 ms stops once the IAP transaction, the subscription check
                    // and any redeem request have all finished, or when the task is cancelled or
                    // the connection drops. onPostExecute therefore runs only after those flags
                    // settle.
                    boolean transactionCompleted = redemption.getIAPManager().isTransactionRequestComplete() && CheckAllAccessSubscription.isTransactionComplete &&
                            !RedeemRequest.inProgress;
                    if (transactionCompleted) {
                        break;
                    }

                    SystemClock.sleep(500l);
                }
            } else {
                // No response body: only the HTTP error code is kept for onPostExecute to choose
                // the error screen.
                responseError = new ResponseError();
                responseError.httpErrorCode = httpCallInfo.httpErrorCode;
            }

            return items;
        }

        /**
         * The first result becomes the ViewModel's data and, for a page fragment, sets the action
         * bar title. Later results are appended to the ViewModel's list, and its total is updated,
         * before binding.
         */
        @Override
        protected void onPostExecute(GroupsCategory info) {

            if ((storeHomeViewModel.getGroupsCategory() == null || storeHomeViewModel.getGroupsCategory().getGroupList() == null) && info != null) {
                storeHomeViewModel.setGroupsCategory(info);

                if (mPageItem != null && activity != null && activity.getSupportActionBar() != null) {
                    activity.getSupportActionBar().setTitle(storeHomeViewModel.getGroupsCategory().getTitle());
                }
            } else if (info != null && info.getGroupList() != null) {

                storeHomeViewModel.getGroupsCategory().getGroupList().addAll(info.getGroupList());
                storeHomeViewModel.getGroupsCategory().setItemsCount(info.getItemsCount());
            }

            if (!isForLoadMore) {
                onProgressUpdate(new Integer[]{Integer.valueOf(3)});
            }

            // An empty load-more rolls mPageNumber back by PAGE_SIZE so the next scroll retries
            // the same offset. Example: 10 back to 5. It also clears the loading flag, then shows
            // a toast when online or the no-connection error when offline.
            if (isForLoadMore && (info == null || info.getGroupList() == null || info.getGroupList().isEmpty())) {
                mPageNumber -= PAGE_SIZE;
                mLoadingInProgress = false;
                if (Utilities.isConnected(activity)) {
                    UIUtils.showToast(activity, R.string.error_loading_more_data_msg);
                } else {
                    showNoConnectionErrorFrag();
                }
            } else if ((info == null || info.getGroupList() == null || info.getGroupList().isEmpty())) {
                if ((responseError.httpErrorCode == 502 || responseError.httpErrorCode == 504) && Utilities.isConnected(activity)) {
                    onProgressUpdate(new Integer[]{Integer.valueOf(4)});
                } else if (responseError.errorType == ErrorType.NETWORK || !Utilities.isConnected(activity)) {
                    showNoConnectionErrorFrag();
                } else if (responseError.errorType == ErrorType.TIMEOUT && Utilities.isConnected(activity)) {
                    onProgressUpdate(new Integer[]{Integer.valueOf(4)});
                } else {
                    onProgressUpdate(new Integer[]{Integer.valueOf(2)});
                }
            } else {
                bindCategoriesListUI(info, isForLoadMore);
                showRedeemFreeSubsciptionDlg();
            }
        }

        /**
         * Called directly from onPreExecute and onPostExecute, so it always runs on the main
         * thread. Codes: 1 shows loading, 2 shows the server's error message or "no data found", 3
         * removes loading, 4 shows the data-loading error. Nothing happens once the activity is
         * destroyed.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            if (activity.isDestroyed() || progress == null || progress.length == 0) {
                return;
            }

            switch (progress[0].intValue()) {
                case 1:
                    mFragmentHelper.showLoadingFragment();
                    break;
                case 2:
                    if (responseError != null && !TextUtils.isEmpty(responseError.getErrorMessage())) {
                        mFragmentHelper.showErrorFragment(responseError, noDataFoundResource);
                    } else {
                        mFragmentHelper.showErrorFragment(R.string.no_data_found, noDataFoundResource, false);
                    }

                    break;
                case 3:
                    mFragmentHelper.removeLoadingFragment();
                    break;
                case 4:
                    mFragmentHelper.showErrorFragment(R.string.error_loading_data, noDataFoundResource, true);
                    break;
            }
        }

        /**
         * The category URL takes a page index and size (offset 10 → page 2, size 5). The page and
         * stream URLs take the offset itself and the size.
         */
        private String getStreamUrl() {
            if (isCategoryViewEnabled()) {
                return String.format(SamConstants.ServicesConstants.CATEGORY_ITEMS_URL, mCategory.getId(), (mPageNumber / PAGE_SIZE), PAGE_SIZE);
            }
            if (mPageItem != null) {
                return String.format(SamConstants.ServicesConstants.PAGES_URL, mPageItem.getId(), mPageNumber, PAGE_SIZE);
            }
            return String.format(SamConstants.ServicesConstants.STREAM_URL, mPageNumber, PAGE_SIZE);
        }

        /**
         * Same choice of URL with an explicit range. Example: skip 0 and take 15 give category
         * page 0 of size 15, or offset 0 with 15 groups.
         */
        private String getStreamUrl(int skip, int take) {
            if (isCategoryViewEnabled()) {
                return String.format(SamConstants.ServicesConstants.CATEGORY_ITEMS_URL, mCategory.getId(), skip / take, take);
            }
            if (mPageItem != null) {
                return String.format(SamConstants.ServicesConstants.PAGES_URL, mPageItem.getId(), skip, take);
            }
            return String.format(SamConstants.ServicesConstants.STREAM_URL, skip, take);
        }
    }
}
