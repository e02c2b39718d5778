/*
 * Builds and runs the side navigation drawer inside a HomeFragment parent. It inflates an
 * ExpandableListView with a profile header and a fixed set of store, library, separator and
 * settings rows, ties it to the parent's DrawerLayout through an ActionBarDrawerToggle, and
 * reports selections back to the parent. The parent holds the shared state: the currently selected
 * id, the drawer layout and the container view. Header, row, group and child clicks, plus app
 * broadcasts for store selection and user-info updates, lead to selectItem, which closes the
 * drawer, collapses the store groups, stores the id and calls onNavigationDrawerItemSelected. The
 * parent must be attached before onCreate, and setUp (run from onActivityCreated) must finish
 * before onConfigurationChanged or onOptionsItemSelected use mDrawerToggle.
 */
package com.samsung.srjo.redemption.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.SettingsActivity;
import com.samsung.srjo.redemption.activities.UserProfileActivity;
import com.samsung.srjo.redemption.adapters.DrawerListAdapter;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.model.DrawerItem;
import com.samsung.srjo.redemption.model.UserProfile;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.DialogHelper;
import com.samsung.srjo.redemption.utilities.PermissionsManager;
import com.samsung.srjo.redemption.utilities.SamsungAccountManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment used for managing interactions for and presentation of a navigation
 * drawer.
 */
public class NavigationDrawerFragment extends BaseFragment implements
        AdapterView.OnItemClickListener, ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupClickListener,
        DrawerListAdapter.OnItemsSelectedListeners {

    public static final String TAG = "NavigationDrawerFragment";

    private static final boolean ENABLE_EXPAND_DRAWER = false;

    /**
     * Parent HomeFragment seen through the callback interface; set in onCreate, and selectItem
     * passes it the selected id unless justClose is set.
     */
    private NavigationDrawer mCallbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Both this and the container view below come from the parent in setUp; mFragmentContainerView
     * is the drawer view passed to every open and close call.
     */
    private DrawerLayout mDrawerLayout;
    private FrameLayout mFragmentContainerView;

    private ExpandableListView mDrawerListView;
    private DrawerListAdapter mAdapter;
    /**
     * Row model for the adapter. Its order defines group positions, so indexes 2 to 4 line up with
     * MUSIC_, MAGAZINE_ and RINGTONE_GROUP_INDEX. It is replaced with a new list on each rebuild.
     */
    private List<DrawerItem> mDrawerItems = new ArrayList<>();
    private HomeFragment mHomeFragment;
    /**
     * Cached root view; once it is inflated, onCreateView returns it unchanged, so the header and
     * listeners are not added a second time.
     */
    private View mMasterView;
    private View headerView;

    public NavigationDrawerFragment() {
    }

    /**
     * Contract the parent must implement. Most values below serve as DrawerItem types and as the
     * selection id stored in the parent, not as list indexes. DRAWER_PROFILE_HEADER_POS is
     * compared with raw list and group positions, and the *_GROUP_INDEX values are group
     * positions.
     */
    public interface NavigationDrawer {
        int DRAWER_PROFILE_HEADER_POS = 0;
        int DRAWER_SETTINGS_POS = 40;
        int DRAWER_PADDING_SEPARATOR_POS = 1;
        int DRAWER_STORE_HOME_POS = 2;
        int DRAWER_STORE_MUSIC_POS = 3;
        int DRAWER_STORE_MAGAZINE_POS = 6;
        int DRAWER_STORE_RINGTONE_POS = 9;
        /**
         * Selection id that no row carries as its type. When it is selected, selectItem highlights
         * the music row if connected and the library row otherwise.
         */
        int DRAWER_MUSIC_STORE_WITH_PLAYER = 50;
        int DRAWER_LIBRARY_POS = 20;
        int DRAWER_LINE_SEPARATOR_POS = 30;

        /**
         * Expandable List Adapter Group Positioning
         */
        int MUSIC_GROUP_INDEX = 2;
        int MAGAZINE_GROUP_INDEX = 3;
        int RINGTONE_GROUP_INDEX = 4;

        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * Creates the fragment with an empty argument bundle; all its state comes from the parent
     * fragment in onCreate.
     */
    public static NavigationDrawerFragment newInstance() {
        Bundle bundle = new Bundle();
        NavigationDrawerFragment tabFragment = new NavigationDrawerFragment();
        tabFragment.setArguments(bundle);
        return tabFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fails fast with ClassCastException unless nested in a HomeFragment, since setup,
        // selection and clicks all read and write the parent's state.
        if (getParentFragment() instanceof HomeFragment) {
            mHomeFragment = (HomeFragment) getParentFragment();
        }
        if (mHomeFragment == null)
            throw new ClassCastException("Home Fragment Not Available");
        try {
            mCallbacks = (NavigationDrawer) mHomeFragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    "must implement NavigationDrawerCallbacks.");
        }

        // Register broadcast receivers
        registerBroadcastReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Returning the cached view keeps the header and list listeners from being attached twice
        // when the view is recreated.
        if (mMasterView != null) {
            return mMasterView;
        }
        mMasterView = inflater.inflate(R.layout.fragment_navigation_drawer,
                container, false);
        mDrawerListView = (ExpandableListView) mMasterView
                .findViewById(R.id.list_navigation_drawer);
        // Don't save the list state, so expanded sub items aren't restored
        mDrawerListView.setSaveEnabled(false);
        mDrawerListView.setSelector(UIUtils.getViewSelector());
        mDrawerListView.setBackgroundColor(Redemption.getInstance()
                .getColorLoader().getColorID(ColorType.BACKGROUND_COLOR_A0));

        // Inflated with the list as parent only for layout params; attachToRoot is false so
        // addHeaderView below can insert it, which shifts every list position by one (see
        // onItemClick).
        headerView = inflater.inflate(R.layout.drawer_header, mDrawerListView,
                false);
        handleUserProfileHeader(headerView);
        headerView.setOnClickListener(new View.OnClickListener() {

            // To avoid multiple opening click issue
            long lastAccessedTime = 0;

            @Override
            public void onClick(final View v) {
                // Clicks within 1000 ms of the last accepted click are ignored. lastAccessedTime
                // is updated only after the profile screen is launched, so a click diverted to the
                // account page does not start the window.
                long currentTimeout = System.currentTimeMillis();
                if (Math.abs(currentTimeout - lastAccessedTime) > 1000) {
                    SamsungAccountManager.SAListener saListener = new SamsungAccountManager.SAListener(
                            activity) {
                        @Override
                        public void onSuccess(int code) {
                            // Once the account step reports success, the click is replayed on the
                            // same view so the profile screen opens for the signed-in user.
                            v.performClick();
                        }
                    };
                    // A true result means the account page was shown instead, and the listener
                    // above finishes the flow.
                    if (Utilities.SecurityUtils
                            .showSamsungAccountPageIfUnavailable(activity,
                                    saListener)) {
                        return;
                    }
                    activity.startActivity(new Intent(activity,
                            UserProfileActivity.class));
                    activity.overridePendingTransition(R.anim.fade_in_activity,
                            R.anim.fade_out_activity);
                    if (mDrawerLayout != null) {
                        // Closed without animation because the profile activity is opening over
                        // it.
                        mDrawerLayout.closeDrawer(mFragmentContainerView, false);
                    }
                    lastAccessedTime = currentTimeout;
                }
            }
        });
        // Added as a selectable list header; it takes list position 0, ahead of the drawer rows.
        mDrawerListView.addHeaderView(headerView, null, true);
        mDrawerListView.setOnItemClickListener(this);
        mDrawerListView.setOnGroupClickListener(this);
        mDrawerListView.setOnChildClickListener(this);
        // A fresh list per inflation, filled before onViewCreated binds the adapter to it.
        mDrawerItems = new ArrayList<>();
        buildNavigationList(mDrawerItems);
        return mMasterView;
    }

    /**
     * Fills the header's name and picture and sizes the header to one list row. For a logged-in
     * user the name falls back from full name to login id to the account string, then to empty
     * text; otherwise the login prompt is shown. The picture is always the generic person
     * drawable. The broadcast receiver calls this again to refresh the header.
     */
    private void handleUserProfileHeader(View headerView) {
        if (headerView == null)
            return;
        final int height = activity.getResources().getDimensionPixelSize(
                R.dimen.navigation_drawer_list_item_height);
        // Set user profile info
        ImageView userPicture = (ImageView) headerView
                .findViewById(R.id.user_picture);
        TextView userName = (TextView) headerView.findViewById(R.id.user_name);
        userName.setTextColor(Color.WHITE);
        if (SamsungAccountManager.getInstance().isLoggedInUser()) {
            UserProfile userProfile = UserProfile.getUserInfo();

            if (!TextUtils.isEmpty(userProfile.getFullName())) {
                userName.setText(userProfile.getFullName());
            } else if (!TextUtils.isEmpty(userProfile.getLoginId())) {
                userName.setText(userProfile.getLoginId());
            } else {
                String samsungAccount = SamsungAccountManager.getInstance()
                        .getSamsungAccount();
                userName.setText(TextUtils.isEmpty(samsungAccount) ? ""
                        : samsungAccount);
            }
        } else {
            userName.setText(R.string.login_word);
        }

        Redemption.getInstance().getPicassoClient()
                .load(R.drawable.ic_person_white_24dp).into(userPicture);
        UIUtils.setViewLayoutSize(height,
                true, headerView);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is bound here rather than in onCreateView, so a fresh adapter is bound each
        // time the view is created, even when the cached root is reused.
        bindDrawerList();
    }

    /**
     * Creates a new DrawerListAdapter over mDrawerItems, highlights the parent's current id and
     * collapses the store groups. It does nothing without a parent or before the list exists. The
     * receiver calls it after rebuilding mDrawerItems so that a new adapter wraps the new list.
     */
    private void bindDrawerList() {

        if (mHomeFragment == null || mDrawerListView == null)
            return;

        mAdapter = new DrawerListAdapter(activity, mDrawerItems,
                mHomeFragment.getCurrentSelectedId(), this);
        mDrawerListView.setAdapter(mAdapter);
        mAdapter.setItemChecked(mHomeFragment.getCurrentSelectedId());
        handleExpandGroup(mHomeFragment.getCurrentSelectedId());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setUp needs the parent's drawer layout and container view, so it runs here; passing
        // false makes it also select and report the current id.
        setHasOptionsMenu(true);
        setUp(mHomeFragment.getCurrentSelectedId(), false);
    }

    /**
     * Fill the navigation list items
     */
    private void buildNavigationList(List<DrawerItem> mDrawerItems) {
        // Adds eight rows in fixed order: padding separator, home, music, magazine, ringtone,
        // library, line separator, settings. Row index equals group position, so reordering rows
        // changes what the *_GROUP_INDEX values and onGroupClick lookups point to. Library uses
        // StoreType.MAIN, as home does; separators and settings carry only a type.
        DrawerItem item = new DrawerItem();
        item.setType(NavigationDrawer.DRAWER_PADDING_SEPARATOR_POS);
        mDrawerItems.add(item);
        item = new DrawerItem();
        item.setText(getString(R.string.title_store_home));
        item.setIconId(R.drawable.ic_home);
        item.setStoreType(StoreType.MAIN);
        item.setType(NavigationDrawer.DRAWER_STORE_HOME_POS);
        mDrawerItems.add(item);
        item = new DrawerItem();
        item.setText(getString(R.string.title_music_store));
        item.setIconId(R.drawable.ic_music);
        item.setStoreType(StoreType.MUSIC);
        item.setType(NavigationDrawer.DRAWER_STORE_MUSIC_POS);
        mDrawerItems.add(item);
        item = new DrawerItem();
        item.setText(getString(R.string.title_magazines_store));
        item.setIconId(R.drawable.ic_books);
        item.setStoreType(StoreType.MAGAZINE);
        item.setType(NavigationDrawer.DRAWER_STORE_MAGAZINE_POS);
        mDrawerItems.add(item);
        item = new DrawerItem();
        item.setText(getString(R.string.title_ringtone_store));
        item.setIconId(R.drawable.ic_ringtone);
        item.setStoreType(StoreType.RINGTONE);
        item.setType(NavigationDrawer.DRAWER_STORE_RINGTONE_POS);
        mDrawerItems.add(item);
        item = new DrawerItem();
        item.setText(getString(R.string.title_my_library));
        item.setIconId(R.drawable.ic_downloads);
        item.setStoreType(StoreType.MAIN);
        item.setType(NavigationDrawer.DRAWER_LIBRARY_POS);
        mDrawerItems.add(item);
        item = new DrawerItem();
        item.setType(NavigationDrawer.DRAWER_LINE_SEPARATOR_POS);
        mDrawerItems.add(item);
        item = new DrawerItem();
        item.setType(NavigationDrawer.DRAWER_SETTINGS_POS);
        mDrawerItems.add(item);

    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null
                && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Wires the fragment to the parent's drawer. It stores fragmentId as the current selection,
     * sizes the container, then creates the toggle and registers it as the drawer listener. With
     * isUGBMFragment true the id is stored but not applied or reported; otherwise selectItem
     * closes the drawer and notifies the parent.
     */
    public void setUp(int fragmentId, boolean isUGBMFragment) {
        mHomeFragment.setCurrentSelectedId(fragmentId);
        mFragmentContainerView = mHomeFragment.getFragmentContainerView();
        // Fix the drawer width to standard size
        fixDrawerWidth();
        mDrawerLayout = mHomeFragment.getDrawerLayout();
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        mDrawerToggle = new ActionBarDrawerToggle(activity,
                mDrawerLayout, R.string.empty_string, R.string.empty_string) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer events can arrive after the fragment is detached, when activity and
                // parent calls would act on a screen that is gone.
                if (!isAdded()) {
                    return;
                }
                activity.invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }
                Utilities.hideKeyboard(drawerView);
                activity.invalidateOptionsMenu();
                // Opening the drawer also hides the keyboard and closes the parent's search view.
                mHomeFragment.closeSearchView();
            }
        };

        // Sync the toggle state once the drawer layout is ready
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // Posted so the toggle icon syncs after the layout has restored its open or closed
                // state.
                mDrawerToggle.syncState();
            }
        });

        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Keeps the toggle icon static while the drawer slides.
        mDrawerToggle.setDrawerSlideAnimationEnabled(false);
        if (!isUGBMFragment) {
            selectItem(mHomeFragment.getCurrentSelectedId(), false);
        }
    }

    /**
     * Selects and reports the id, the same as passing justClose false.
     */
    public void selectItem(int position) {
        selectItem(position, false);
    }

    /**
     * Find the position of currently chosen item and allow to select it
     */
    public void selectItem(final int position, final boolean justClose) {
        // The library needs WRITE_EXTERNAL_STORAGE. Without it this requests the permission and
        // returns, and the result is handled 200 ms later. On grant it repeats this call, which
        // now passes the check. On denial it closes the drawer and re-highlights the previous id
        // so the library row is not left checked. Dialog type 7 appears only when the platform
        // says no rationale should be shown.
        if (position == NavigationDrawer.DRAWER_LIBRARY_POS
                && !PermissionsManager.isGranted(activity,
                        "android.permission.WRITE_EXTERNAL_STORAGE")) {
            PermissionsManager
                    .requestPermission(
                            activity,
                            "android.permission.WRITE_EXTERNAL_STORAGE",
                            new PermissionsManager.PermissionsCallback() {
                                @Override
                                public void OnRequestPermissionResult(
                                        final boolean granted) {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (granted) {
                                                selectItem(position, justClose);
                                            } else {
                                                if (!ActivityCompat
                                                        .shouldShowRequestPermissionRationale(activity,
                                                                "android.permission.WRITE_EXTERNAL_STORAGE")) {
                                                    DialogHelper
                                                            .getInstance(
                                                                    getContext())
                                                            .setDialogType(7)
                                                            .show();
                                                }
                                                if (mDrawerLayout != null) {
                                                    mDrawerLayout
                                                            .closeDrawer(mFragmentContainerView);
                                                }
                                                mAdapter.setItemChecked(mHomeFragment
                                                        .getCurrentSelectedId());
                                            }

                                        }
                                    }, 200);
                                }
                            });
            return;

        }
        // Steps run in this order: collapse the store groups, close the drawer, store the id in
        // the parent, highlight the row, then notify. With justClose the parent is not notified,
        // which lets the settings rows close the drawer and keep the current screen.
        handleExpandGroup(position);
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        mHomeFragment.setCurrentSelectedId(position);
        if (mDrawerListView != null) {
            // Check if this music store be playable or not ?
            int selectedIndex = position;
            // Example: position 50 while connected highlights row type 3 (music); offline it
            // highlights 20 (library). Only the highlight changes; the parent stores and receives
            // 50.
            if (position == NavigationDrawer.DRAWER_MUSIC_STORE_WITH_PLAYER) {
                selectedIndex = Utilities.isConnected() ? NavigationDrawer.DRAWER_STORE_MUSIC_POS
                        : NavigationDrawer.DRAWER_LIBRARY_POS;
            }
            mAdapter.setItemChecked(selectedIndex);
        }
        if (justClose) {
            return;
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver registered in onCreate so it does not outlive the fragment.
        unregisterRefreshBroadcastReceiver();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);

        // In right-to-left layouts, 300 ms later the toggle is re-synced and the drawer closed
        // without animation, after the new configuration has been laid out.
        if (mDrawerLayout != null && UIUtils.isLayoutDirectionRTL()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mDrawerToggle.syncState();
                    mDrawerLayout.closeDrawer(mFragmentContainerView, false);
                }
            }, 300);
        }
    }

    /**
     * Sets the container width to navigation_drawer_width. getLayoutParams returns the same object
     * both times here, so the width change lands in params, and setLayoutParams applies it and
     * requests a new layout.
     */
    private void fixDrawerWidth() {
        ViewGroup.LayoutParams params = mFragmentContainerView
                .getLayoutParams();
        mFragmentContainerView.getLayoutParams().width = (int) activity
                .getResources().getDimensionPixelOffset(
                        R.dimen.navigation_drawer_width);
        mFragmentContainerView.setLayoutParams(params);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home/up press to open or close the drawer.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Otherwise let the default handling take the option item
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unregistering first keeps a repeated onCreate from registering the same receiver twice. It
     * then listens for the store-selection and user-info update actions.
     */
    private void registerBroadcastReceiver() {
        // First Remove
        AppBroadcastManager.getInstance().unregisterBroadcastReceiver(
                mForceRefreshBroadcastReceiver);
        // 1 - Register Selection Intent
        AppBroadcastManager.getInstance().registerReceiver(
                mForceRefreshBroadcastReceiver, "store_selection");
        // 2 - Register on information Updates
        AppBroadcastManager.getInstance().registerReceiver(
                mForceRefreshBroadcastReceiver,
                "com.samsung.srjo.redemption.update_user_info");
    }

    private void unregisterRefreshBroadcastReceiver() {
        AppBroadcastManager.getInstance().unregisterBroadcastReceiver(
                mForceRefreshBroadcastReceiver);
    }

    /**
     * Built with the instance, so it exists before onCreate registers it. It closes the drawer at
     * once and handles the action 200 ms later. A user-info update, matched by its action string
     * or by SamsungAccountManager, refreshes the header and rebuilds and rebinds the list, but
     * only while the fragment is added.
     */
    private BroadcastReceiver mForceRefreshBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            if (mDrawerLayout != null) {
                mDrawerLayout.closeDrawer(mFragmentContainerView);
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    String action = intent.getAction();
                    if ("com.samsung.srjo.redemption.update_user_info".equals(action)) {
                        if (isAdded()) {
                            handleUserProfileHeader(headerView);
                            // A new list replaces the old one, and bindDrawerList creates a new
                            // adapter over it.
                            mDrawerItems = new ArrayList<DrawerItem>();
                            buildNavigationList(mDrawerItems);
                            bindDrawerList();
                        }
                    } else if (SamsungAccountManager.getInstance()
                            .isUpdateUserInfoAction(intent.getAction())) {
                        if (isAdded()) {
                            handleUserProfileHeader(headerView);
                            mDrawerItems = new ArrayList<DrawerItem>();
                            buildNavigationList(mDrawerItems);
                            bindDrawerList();
                        }
                    } else if ("store_selection".equals(action)) {
                        // A missing extra falls back to home (id 2). Example: an extra of 20 goes
                        // through the library permission check in selectItem.
                        selectItem(intent.getIntExtra(
                                "extra_navigation_dest",
                                NavigationDrawer.DRAWER_STORE_HOME_POS));
                        handleUserProfileHeader(headerView);
                    }
                }
            }, 200);
        }
    };

    /**
     * pos counts the header row, so pos 0 is the header and pos n maps to mDrawerItems index n-1.
     * Example: pos 3 gives index 2, the music row (type 3).
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int pos,
            long position) {
        if (pos == NavigationDrawer.DRAWER_PROFILE_HEADER_POS) {
            if (mDrawerLayout != null) {
                mDrawerLayout.closeDrawer(mFragmentContainerView, false);
            }
            return;
        }
        int realPosition = pos - 1;
        DrawerItem currentItem = mDrawerItems.get(realPosition);
        // Settings opens its activity with request code 5642, then calls selectItem with justClose
        // true. That closes the drawer and keeps the current id highlighted without notifying the
        // parent.
        if (currentItem.getType() == NavigationDrawer.DRAWER_SETTINGS_POS) {
            startActivityForResult(new Intent(activity, SettingsActivity.class),
                    5642);
            activity.overridePendingTransition(R.anim.fade_in_activity,
                    R.anim.fade_out_activity);
            selectItem(mHomeFragment.getCurrentSelectedId(), true);
            return;
        } else if (mHomeFragment.getCurrentSelectedId() != currentItem.getType()) {
            selectItem(currentItem.getType());
        } else if (mHomeFragment.getCurrentSelectedId() == currentItem.getType()
                && mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
    }

    /**
     * Group positions index mDrawerItems directly, without the header offset used in onItemClick.
     * Returning true consumes the click, so the list does not expand or collapse the group on its
     * own; onImageSelected does that.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v,
            int groupPosition, long id) {
        // Group position 0 closes the drawer without animation and consumes the click.
        if (groupPosition == NavigationDrawer.DRAWER_PROFILE_HEADER_POS) {
            if (mDrawerLayout != null) {
                mDrawerLayout.closeDrawer(mFragmentContainerView, false);
            }
            return true;
        }
        DrawerItem currentItem = mDrawerItems.get(groupPosition);
        // A line separator returns false, so the list applies its default group-click handling.
        if (currentItem.getType() == NavigationDrawer.DRAWER_LINE_SEPARATOR_POS)
            return false;
        else if (currentItem.getType() == NavigationDrawer.DRAWER_SETTINGS_POS) {
            startActivityForResult(new Intent(activity, SettingsActivity.class),
                    5642);
            activity.overridePendingTransition(R.anim.fade_in_activity,
                    R.anim.fade_out_activity);
            selectItem(mHomeFragment.getCurrentSelectedId(), true);
            return true;
        } else if (mHomeFragment.getCurrentSelectedId() != currentItem.getType()) {
            selectItem(currentItem.getType());
        } else if (mHomeFragment.getCurrentSelectedId() == currentItem.getType()
                && mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
            int groupPosition, int childPosition, long id) {
        // Child ids come from the group row's child items; a line-separator child is not consumed,
        // and other children select or close as group rows do.
        DrawerItem currentItem = (DrawerItem) mDrawerItems.get(groupPosition).getChildItem()
                .get(childPosition);
        if (currentItem.getType() == NavigationDrawer.DRAWER_LINE_SEPARATOR_POS) {
            return false;
        }
        if (mHomeFragment.getCurrentSelectedId() != currentItem.getType()) {
            selectItem(currentItem.getType());
        } else if (mHomeFragment.getCurrentSelectedId() == currentItem.getType()
                && mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        return true;
    }

    @Override
    public void onImageSelected(View v, int groupPosition) {
        // Toggles the group's expansion when its indicator image is tapped. It builds a 250 ms
        // half-turn rotation about the image centre, clockwise when collapsing and
        // counter-clockwise when expanding, that holds its end state.
        RotateAnimation RA;
        if (mDrawerListView.isGroupExpanded(groupPosition)) {
            RA = new RotateAnimation(0.0f, 180.0f, RotateAnimation.RELATIVE_TO_SELF,
                    0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            mDrawerListView.collapseGroup(groupPosition);
        } else {
            RA = new RotateAnimation(0.0f, -180.0f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            mDrawerListView.expandGroup(groupPosition);
        }

        RA.setRepeatCount(0);
        RA.setDuration(250);
        RA.setFillAfter(true);
    }

    /**
     * If the list does not exist yet, this re-posts itself every 100 ms until it does. itemId is
     * only carried through the retries; once the list exists, every id has the same result: all
     * store groups are collapsed.
     */
    private void handleExpandGroup(final int itemId) {
        if (mDrawerListView == null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleExpandGroup(itemId);
                }
            }, 100);
            return;
        }
        collapseExpandableGroups();
    }

    /**
     * Collapses the music, magazine and ringtone groups (group positions 2, 3 and 4) that are
     * expanded, so each selection or rebind starts with them closed.
     */
    private void collapseExpandableGroups() {
        if (mDrawerListView == null) {
            return;
        }
        if (mDrawerListView
                .isGroupExpanded(NavigationDrawer.MUSIC_GROUP_INDEX)) {
            mDrawerListView.collapseGroup(NavigationDrawer.MUSIC_GROUP_INDEX);
        }
        if (mDrawerListView
                .isGroupExpanded(NavigationDrawer.MAGAZINE_GROUP_INDEX)) {
            mDrawerListView.collapseGroup(NavigationDrawer.MAGAZINE_GROUP_INDEX);
        }
        if (mDrawerListView
                .isGroupExpanded(NavigationDrawer.RINGTONE_GROUP_INDEX)) {
            mDrawerListView.collapseGroup(NavigationDrawer.RINGTONE_GROUP_INDEX);
        }
    }
}
