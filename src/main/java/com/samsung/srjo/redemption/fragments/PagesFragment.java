/*
 * Shows one content page: it places a StoreHomeFragment for the page item in its container and
 * runs its own background fetch of the page's item groups. The arguments carry the page item. On
 * save, the loaded groups and the page number are written back into the arguments, so onCreate can
 * restore them. Fetches go through requestStreamFromServerWithPaging, which cancels any earlier
 * PagesFetcher before starting a new one. The fetcher switches between the loading, no-data and
 * no-connection screens through the FragmentHelper, while list clicks open the bottom-sheet
 * player, a content preview or the group's "more" screen.
 */
package com.samsung.srjo.redemption.fragments;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fasterxml.jackson.core.type.TypeReference;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.BaseActivity;
import com.samsung.srjo.redemption.activities.HomeDistributorActivity;
import com.samsung.srjo.redemption.adapters.StoreHomeAdapter;
import com.samsung.srjo.redemption.analytics.enums.Scope;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.MediaType;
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
import com.samsung.srjo.redemption.model.ResponseData;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.ContentPreviewManager;
import com.samsung.srjo.redemption.utilities.FragmentHelper;
import com.samsung.srjo.redemption.utilities.JsonMapper;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

public class PagesFragment extends SearchBaseFragment implements ActionCallBack, StreamCallBack {

    public static final String TAG = "PagesFragment";
    private static final String PAGE_ID_PARAM = "page_id_param";

    /**
     * Groups loaded so far; the first fetched result replaces it while it has no list, and later
     * results are appended to that list.
     */
    private GroupsCategory mGroupsCategory;
    private BaseItem mPageItem;
    private StoreHomeAdapter storeHomeAdapter;
    private PagesFetcher mPagesFetcher;
    /**
     * Page index sent in the stream URL; it is saved into the arguments under "extra_item" and
     * read back in onCreate.
     */
    private int mPageNumber = 0;
    private FragmentHelper mFragmentHelper;

    /**
     * Builds the fragment from a bare page id; the id is also stored under PAGE_ID_PARAM.
     */
    public static PagesFragment newInstance(String storeType) {
        PagesFragment fragment = new PagesFragment();
        Bundle args = new Bundle();
        args.putString(PAGE_ID_PARAM, storeType);
        // onCreate reads the page from "param_item", so the id is handed on as a page item too.
        BaseItem page = new MusicItem();
        page.setId(storeType);
        args.putParcelable("param_item", page);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Copies the caller's entries into a fresh Bundle, so the later writes from
     * onSaveInstanceState land in this fragment's own arguments rather than in the caller's
     * bundle; a null bundle just gives empty arguments.
     */
    public static PagesFragment newInstance(Bundle bundle) {
        Bundle args = new Bundle();
        if (bundle != null)
            args.putAll(bundle);
        PagesFragment fragment = new PagesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The group and page number are present only after onSaveInstanceState has written them,
        // so a first start leaves mGroupsCategory null and mPageNumber at 0.
        if (getArguments() != null) {
            mPageItem = getArguments().getParcelable("param_item");
            if (getArguments().containsKey("param_group")) {
                mGroupsCategory = getArguments().getParcelable("param_group");
            }
            if (getArguments().containsKey("extra_item")) {
                mPageNumber = getArguments().getInt("extra_item");
            }
            logVisitAction(getArguments(), mPageItem.getId(), Scope.PAGE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pages, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
        setUpActionBar(getView());
        // The helper must exist before any fetch or retry, because every loading and error screen
        // change goes through it.
        mFragmentHelper = new FragmentHelper(fragmentManager, R.id.fragment_container, this);
        addStoreHomeFragment();
    }

    @Override
    protected void setUpActionBar(View view) {
        super.setUpActionBar(view, Scope.PAGE);
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(mPageItem.getTitle());
        }

        if (view != null)
            view.findViewById(R.id.item_separator).setBackgroundColor(Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A12));
    }

    /**
     * The tag lookup stops a recreated fragment from stacking a second StoreHomeFragment when the
     * manager has already restored one; commitAllowingStateLoss lets the transaction go through
     * even after state has been saved.
     */
    private void addStoreHomeFragment() {
        String tag = "StoreHomeFragment";
        if (fragmentManager.findFragmentByTag(tag) == null) {
            fragmentManager.beginTransaction().replace(R.id.fragment_container,
                    StoreHomeFragment.newInstance(Redemption.getInstance().getStoreType(), null, mPageItem), tag).commitAllowingStateLoss();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (storeHomeAdapter != null)
            storeHomeAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here stops a running fetch from calling back into a destroyed fragment, since
        // a cancelled AsyncTask skips onPostExecute.
        cancelPageFetcher();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writing into the arguments rather than outState lets onCreate read these values back
        // from getArguments on recreation.
        getArguments().putParcelable("param_group", mGroupsCategory);
        getArguments().putInt("extra_item", mPageNumber);
    }

    /**
     * Retry from the error screen: when online, it reloads the first page behind a loading screen;
     * when offline, the loading screen shows for 1000 ms before the Handler callback swaps it for
     * the no-connection error.
     */
    @Override
    public void onActionClick(View view) {
        if (Utilities.isConnected(activity)) {
            mFragmentHelper.removeErrorFragment();
            mFragmentHelper.showLoadingFragment();
            requestStreamFromServerWithPaging(false);
        } else {
            mFragmentHelper.removeErrorFragment();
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
        // HomeDistributorActivity chooses the screen to open from these arguments; the group and
        // its title are passed along for it.
        Bundle args = new Bundle();
        args.putParcelable("param_group", group);
        args.putInt("more_param_click_origin", 1);
        args.putString("extra_title", group.getTitle());
        args.putInt("fragment_id", 4);
        HomeDistributorActivity.startProperFragment(activity, args);
    }

    @Override
    public void onItemClick(ItemsGroup itemsGroup, int itemPosition, boolean isPreviewClick, String viewTag) {
        // Only a subscriber tapping a non-preview audio item that isn't a composer gets the
        // bottom-sheet player, which requires the host to be a HomeDistributorActivity; every
        // other tap, previews included, goes to ContentPreviewManager.
        if (Redemption.getInstance().isSubscribed() && itemsGroup.getMediaType() == MediaType.AUDIO && itemsGroup.getItemTypeEnum() != ItemType.COMPOSER && !isPreviewClick) {
            PlayingOptionsBuilder bottomSheetBuilder = new PlayingOptionsBuilder()
                    .itemsGroup(itemsGroup).setSelectedItem(itemPosition).setStreamLayoutType(StreamLayoutType.HOME);
            ((HomeDistributorActivity) activity).handleBottomSheetPlayer(bottomSheetBuilder);
        } else {
            ContentPreviewManager.handleOnItemClick((BaseActivity) getActivity(), itemsGroup, itemPosition);
        }
    }

    @Override
    public void onItemLongClick(ItemsGroup group, int itemPosition) {
        // no impl.
    }

    private void showNoConnectionErrorFrag() {
        mFragmentHelper.removeLoadingFragment();
        mFragmentHelper.showErrorFragment(R.string.no_network_connection_toast, noConnectionResource, true);
    }

    /**
     * isPaging marks a request for a further page: when offline, a first-page request shows the
     * no-connection error, while a paging request returns silently.
     */
    private void requestStreamFromServerWithPaging(boolean isPaging) {
        if (!Utilities.isConnected(activity)) {
            if (!isPaging)
                showNoConnectionErrorFrag();
            return;
        }

        // The earlier fetcher is cancelled first, so only the newest fetch reaches onPostExecute
        // and merges into mGroupsCategory.
        cancelPageFetcher();
        mPagesFetcher = new PagesFetcher(isPaging);
        // THREAD_POOL_EXECUTOR runs the task in parallel with other AsyncTasks instead of queuing
        // it on the default serial executor.
        mPagesFetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void cancelPageFetcher() {
        if (mPagesFetcher != null) {
            mPagesFetcher.cancel(true);
            mPagesFetcher = null;
        }
    }

    /**
     * Loads one page of item groups off the UI thread and merges it into mGroupsCategory; the
     * three constants are screen commands handled by onProgressUpdate.
     */
    private class PagesFetcher extends AsyncTask<Void, Integer, GroupsCategory> {
        private static final int SHOW_LOADING_FRAGMENT = 1;
        private static final int SHOW_NO_DATA_FRAGMENT = 2;
        private static final int REMOVE_LOADING_FRAGMENT = 3;

        /**
         * Kept so that onPostExecute can tell a network failure apart from an empty answer.
         */
        private ResponseData<String> response;
        private boolean isPaging;

        PagesFetcher(boolean isPaging) {
            this.isPaging = isPaging;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isPaging) {
                // Called directly instead of through publishProgress; onPreExecute already runs on
                // the UI thread.
                onProgressUpdate(SHOW_LOADING_FRAGMENT);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Screen commands are dropped once the host activity is destroyed, or when no command
            // is given.
            if (activity.isDestroyed() || (values == null || values.length == 0))
                return;
            switch (values[0]) {
                case SHOW_LOADING_FRAGMENT:
                    mFragmentHelper.showLoadingFragment();
                    break;
                case SHOW_NO_DATA_FRAGMENT:
                    mFragmentHelper.showErrorFragment(R.string.no_data_found, noDataFoundResource, false);
                    break;
                case REMOVE_LOADING_FRAGMENT:
                    mFragmentHelper.removeLoadingFragment();
                    break;
            }
        }

        @Override
        protected GroupsCategory doInBackground(Void... params) {
            // Cancellation is checked before and after the blocking HTTP call, so a task cancelled
            // during the call does no parsing.
            if (isCancelled())
                return null;

            response = Utilities.HTTPUtils.callURL(getStreamUrl(), Utilities.HTTPUtils.generateDeviceInfoHeaders(activity, true));
            if (isCancelled())
                return null;
            GroupsCategory category = null;
            try {
                TypeReference<JSONResponseWrapper<GroupsCategory>> mapType = new TypeReference<JSONResponseWrapper<GroupsCategory>>() {
                };
                // Any exception during parsing is caught below and leaves category null; a status
                // other than SUCCESS also gives null.
                JSONResponseWrapper<GroupsCategory> responseWrapper = JsonMapper.getObjectMapper().readValue(response.result, mapType);
                if (responseWrapper.status == APIResponseStatus.SUCCESS) {
                    responseWrapper.saveServerPathAttributes();
                    category = responseWrapper.result;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return category;
        }

        @Override
        protected void onPostExecute(GroupsCategory groupsCategory) {
            // Merge rule: with no groups held yet, the result is taken whole, even when null;
            // otherwise only a non-null list is appended. For example, holding 3 groups and
            // receiving 2 leaves 5.
            if (mGroupsCategory == null || mGroupsCategory.getGroupList() == null) {
                mGroupsCategory = groupsCategory;
            } else if (groupsCategory != null && groupsCategory.getGroupList() != null) {
                mGroupsCategory.getGroupList().addAll(groupsCategory.getGroupList());
            }
            // Only a first-page fetch put up the loading screen in onPreExecute, so only such a
            // fetch removes it.
            if (!isPaging) {
                onProgressUpdate(REMOVE_LOADING_FRAGMENT);
            }

            // An empty result for a further page keeps the groups already shown: when online the
            // user gets a toast, when offline the no-connection error.
            if (isPaging && (groupsCategory == null || groupsCategory.getGroupList() == null || groupsCategory.getGroupList().isEmpty())) {
                if (Utilities.isConnected(activity)) {
                    UIUtils.showToast(activity, R.string.error_loading_more_data_msg);
                } else {
                    showNoConnectionErrorFrag();
                }
            } else if (groupsCategory == null || groupsCategory.getGroupList() == null || groupsCategory.getGroupList().isEmpty()) {
                // For the first page, an empty result shows as "no data" only when the request
                // didn't fail with a network error and the device is still online; otherwise the
                // no-connection error appears.
                if (response.errorType != ErrorType.NETWORK && Utilities.isConnected(activity))
                    onProgressUpdate(SHOW_NO_DATA_FRAGMENT);
                else
                    showNoConnectionErrorFrag();
            }
        }

        /**
         * Fills PAGES_URL with the page id, the page number and the fixed value 5; for example, id
         * "abc" on page 0 gives the format arguments "abc", 0, 5.
         */
        private String getStreamUrl() {
            return String.format(SamConstants.ServicesConstants.PAGES_URL, mPageItem.getId(), mPageNumber, 5);
        }
    }
}
