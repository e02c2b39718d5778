/*
 * Fetches a ringtone group's categories and lays them out as grid streams. When the activity is
 * created and the device is online, a GatherGroupFetcher AsyncTask downloads JSON from
 * RINGTONE_GROUP by group id in group view, or from GROUP_URL by item id otherwise. It maps the
 * "r" object to a GroupsCategory, and on the UI thread bindCategoriesListUI adds one stream per
 * ItemsGroup to items_container. FragmentHelper places loading and error fragments over that
 * container, and onActionClick reruns the fetch as a retry. A broadcast receiver lives from
 * onCreate to onDestroy and refreshes the built streams on refresh or download-completed actions.
 */
package com.samsung.srjo.redemption.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.LayoutMode;
import com.samsung.srjo.redemption.enums.StreamLayoutType;
import com.samsung.srjo.redemption.interfaces.ActionCallBack;
import com.samsung.srjo.redemption.interfaces.StreamCallBack;
import com.samsung.srjo.redemption.model.APIResponseStatus;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.ErrorType;
import com.samsung.srjo.redemption.model.GroupInfo;
import com.samsung.srjo.redemption.model.GroupsCategory;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.ResponseData;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.ContentPreviewManager;
import com.samsung.srjo.redemption.utilities.FragmentHelper;
import com.samsung.srjo.redemption.utilities.JsonMapper;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.StreamLayoutManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

import java.util.List;

import org.json.JSONObject;

public class RingtoneGroupFragment extends BaseFragment implements ActionCallBack, StreamCallBack {

    public static final String TAG = "RingtoneGroupFragment";

    /**
     * Replaced on each retry and cancelled in onDestroy. It stays null if the first load happened
     * offline.
     */
    private GatherGroupFetcher gatherGroupFetcher;
    /**
     * Null until data is bound, so configuration changes and broadcasts skip it until then.
     */
    private StreamLayoutManager mStreamLayoutManager;

    private View mComposerCardInfo;
    private LinearLayout mContainerLinearLayout;

    private TextView subTitle;
    private BaseItem mBaseItem;
    private View mFragmentView;
    private FragmentHelper mFragmentHelper;
    private boolean isGroupView;

    /**
     * Resolved for the current store type in onCreate, before onCreateView colors the title and
     * subtitle.
     */
    private int defaultColorA54;
    private int defaultColorA87;

    /**
     * The keys written here must match the ones onCreate reads back.
     */
    public static RingtoneGroupFragment newInstance(BaseItem item, boolean isGrpView) {
        Bundle b = new Bundle();
        b.putParcelable("param_item", item);
        b.putBoolean("param_boolean", isGrpView);
        RingtoneGroupFragment ringtoneGroupFragment = new RingtoneGroupFragment();
        ringtoneGroupFragment.setArguments(b);
        return ringtoneGroupFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBaseItem = getArguments().getParcelable("param_item");
        isGroupView = getArguments().getBoolean("param_boolean");
        setThemeColor();
        // Registered here rather than with the view, so it receives broadcasts for the fragment's
        // whole life until onDestroy.
        registerBroadcastReceiver();
    }

    private void setThemeColor() {
        defaultColorA54 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A54, Redemption.getInstance().getStoreType());
        defaultColorA87 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A87, Redemption.getInstance().getStoreType());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragmentView = inflater.inflate(R.layout.fragment_gather_group, container, false);
        mComposerCardInfo = mFragmentView.findViewById(R.id.composer_card_info);
        View line = mFragmentView.findViewById(R.id.line_separator);

        // The separator may be absent from the inflated layout, hence the null check.
        if (line != null) {
            line.setBackgroundColor(UIUtils.getSelectorColor());
        }

        // The info card gets a set height on phones in group view, the same case in which the
        // parent shows a square cover.
        if (isGroupView && !(UIUtils.isTablet())) {
            mComposerCardInfo.getLayoutParams().height =  getResources().getDimensionPixelSize(R.dimen.composer_card_info_hight);
        }

        TextView tvTitle = (TextView) mFragmentView.findViewById(R.id.title);
        tvTitle.setTextColor(defaultColorA87);
        // The subtitle starts blank and is filled with the composer name only after a successful,
        // non-empty load.
        tvTitle.setText(mBaseItem.getGroupName());

        subTitle = (TextView) mFragmentView.findViewById(R.id.subtitle);
        subTitle.setTextColor(defaultColorA54);
        subTitle.setText("");
        return mFragmentView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created before any fetch, because onPreExecute and the error paths all go through it.
        mFragmentHelper = new FragmentHelper(fragmentManager, R.id.items_container, this);

        // Offline, no task is started and the no-connection error is shown straight away.
        if (Utilities.isConnected(activity)) {
            gatherGroupFetcher = new GatherGroupFetcher();
            gatherGroupFetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showNoConnectionErrorFrag();
        }
    }

    @Override
    public void onDestroy() {
        // cancel(true) makes AsyncTask skip onPostExecute, and doInBackground stops at its next
        // isCancelled check.
        if (gatherGroupFetcher != null) {
            gatherGroupFetcher.cancel(true);
            gatherGroupFetcher = null;
        }
        unregisterRefreshBroadcastReceiver();
        super.onDestroy();
    }

    private void bindCategoriesListUI(GroupInfo groupInfo) {
        // Existing children are removed so a rebind replaces the streams instead of appending
        // duplicates.
        mContainerLinearLayout = (LinearLayout) mFragmentView.findViewById(R.id.items_container);
        if (mContainerLinearLayout.getChildCount() > 0) {
            mContainerLinearLayout.removeAllViews();
        }

        List<ItemsGroup> itemsGroupList = groupInfo.getGroupCategoriesList().getGroupList();
        // An empty or missing list returns with an empty container and a blank subtitle, and no
        // error fragment is shown.
        if (itemsGroupList == null || itemsGroupList.isEmpty()) {
            return;
        }

        // Set the composer name in UI.
        subTitle.setText(((ItemsGroup) groupInfo.getGroupCategoriesList().getGroupList().get(0)).getComposerName());

        // A new manager is built for each bind. Keeping adapter state preserves each stream's
        // scroll position across rebuilds.
        mStreamLayoutManager = new StreamLayoutManager();
        mStreamLayoutManager.setAllowAdaptersKeepState(true); // Makes sure the list scroll state is not lost.
        mStreamLayoutManager.setCalculateViewHeight(true);
        mStreamLayoutManager.setStreamLayoutType(StreamLayoutType.GROUP);

        for (final ItemsGroup itemsGroup : itemsGroupList) {
            // Every group is forced into grid layout before its stream view is built.
            itemsGroup.setLayoutModeEnum(LayoutMode.GRID);
            mContainerLinearLayout.addView(mStreamLayoutManager.buildStreamItem(this, itemsGroup));
        }
    }

    private class GatherGroupFetcher extends AsyncTask<Void, Integer, GroupInfo> {
        /**
         * Kept as a field so onPostExecute can check its errorType. It stays null if callURL
         * threw.
         */
        private ResponseData<String> response;

        @Override
        protected void onPreExecute() {
            mFragmentHelper.showLoadingFragment();
            super.onPreExecute();
        }

        @Override
        protected GroupInfo doInBackground(final Void... params) {
            try {
                // Group view fetches by the item's group id; otherwise it fetches by the item's
                // own id.
                response = Utilities.HTTPUtils.callURL(isGroupView ? String.format(SamConstants.ServicesConstants.RINGTONE_GROUP, mBaseItem.getGroupId()) : String.format(SamConstants.ServicesConstants.GROUP_URL, mBaseItem.getId()), Utilities.HTTPUtils.generateDeviceInfoHeaders(activity));
            } catch (final Exception e) {
                return null;
            }

            if (isCancelled()) {
                return null;
            }

            GroupInfo groupInfo = null;
            GroupsCategory groupsCategory = new GroupsCategory();
            // Only a non-empty body that the server check reports as SUCCESS is parsed. Anything
            // else leaves groupInfo null.
            if (!TextUtils.isEmpty((CharSequence) response.result) && (Utilities.HTTPUtils.checkServerResponse((String) response.result) == APIResponseStatus.SUCCESS)) {
                try {
                    if (isCancelled()) {
                        return null;
                    }
                    JSONObject json = new JSONObject((String) response.result);
                    // The category data sits under the top-level "r" key of the response.
                    json = json.getJSONObject("r");
                    groupInfo = new GroupInfo();
                    // If mapping throws after this line, the catch below clears groupInfo so the
                    // UI shows the error screen instead of binding no groups.
                    groupsCategory = JsonMapper.getObjectMapper().readValue(json.toString(),
                            GroupsCategory.class);

                } catch (final Exception e) {
                    e.printStackTrace();
                    groupInfo = null;
                }
            }
            // Checked once more so a task cancelled during parsing does not return a result.
            if (isCancelled()) {
                return null;
            }
            // On success the parsed categories and the item passed in are attached to the result.
            if (groupInfo != null) {
                groupInfo.setGroupCategoriesList(groupsCategory);
                groupInfo.setGroupInfo(mBaseItem);
            }
            return groupInfo;
        }

        @Override
        protected void onPostExecute(final GroupInfo groupInfo) {
            super.onPostExecute(groupInfo);
            mFragmentHelper.removeLoadingFragment();
            if (groupInfo == null) {
                // A null result from an exception or a bad body shows "no data" while online. A
                // NETWORK error type, or being offline, shows the no-connection screen instead.
                if ((response == null || response.errorType != ErrorType.NETWORK) && Utilities.isConnected(activity)) {
                    mFragmentHelper.showErrorFragment(R.string.no_data_found, noDataFoundResource, false);
                } else {
                    showNoConnectionErrorFrag();
                }
            } else {
                bindCategoriesListUI(groupInfo);
            }
        }
    }

    @Override
    public void onActionClick(final View view) {
        if (Utilities.isConnected(activity)) {
            /* Load list again.*/
            mFragmentHelper.removeErrorFragment();
            // Any running fetch is cancelled so only the newest task reaches onPostExecute and
            // binds.
            if (gatherGroupFetcher != null) {
                gatherGroupFetcher.cancel(true);
            }
            gatherGroupFetcher = new GatherGroupFetcher();
            gatherGroupFetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Show loading for 1000ms before showing the no connection error again.
            /* Remove old fragments.*/
            mFragmentHelper.removeErrorFragment();
            // Offline, a loading fragment shows right away. After 1000 ms it is replaced by the
            // no-connection error, whose helper also removes the loading fragment.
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

    /**
     * The loading fragment is removed first so the error is not stacked over a spinner.
     */
    protected void showNoConnectionErrorFrag() {
        mFragmentHelper.removeLoadingFragment();
        mFragmentHelper.showErrorFragment(R.string.no_network_connection_toast, noConnectionResource, true);
    }

    @Override
    public void onItemClick(ItemsGroup itemsGroup, int position, boolean isLastRow, String streamLinkUrl) {
        // Item clicks are handed to ContentPreviewManager with the group and position.
        ContentPreviewManager.handleOnItemClick(activity, itemsGroup, position);
    }

    /**
     * Long clicks and header "more" clicks do nothing on this screen.
     */
    @Override
    public void onItemLongClick(ItemsGroup itemsGroup, int position) {
    }

    @Override
    public void onHeaderMoreClick(ItemsGroup itemsGroup) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The change is forwarded only once streams exist.
        if (mStreamLayoutManager != null) {
            mStreamLayoutManager.handleConfigurationChanged();
        }

    }

    private void registerBroadcastReceiver() {
        AppBroadcastManager.getInstance().registerBroadcastReceiver(mForceRefreshBroadcastReceiver);
        // The second call ties the receiver to the "download_completed" action.
        AppBroadcastManager.getInstance().registerReceiver(mForceRefreshBroadcastReceiver, "download_completed");
    }

    private void unregisterRefreshBroadcastReceiver() {
        AppBroadcastManager.getInstance().unregisterBroadcastReceiver(mForceRefreshBroadcastReceiver);
    }

    /*
     * Broadcast Receiver used to refresh the stream list whenever a
     * refresh or download completed broadcast is received
     */
    private BroadcastReceiver mForceRefreshBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Either action refreshes the streams, but only when they have been built and the
            // fragment is visible. Other actions are ignored.
            if ("refresh_action".equals(action) || "download_completed".equals(action)) {
                if (mStreamLayoutManager != null && isVisible()) {
                    mStreamLayoutManager.notifyDataSetChanged();
                }
            }
        }
    };
}
