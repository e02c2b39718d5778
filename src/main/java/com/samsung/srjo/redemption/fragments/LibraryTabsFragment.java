/*
 * Shows a tabbed music library: the "param_id" group id decides which LibraryViewType tabs are
 * built, each backed by a LibraryItemFragment in a FragmentStatePagerAdapter whose pages drive a
 * TabLayout. onCreate reads the title, group id, starting tab and optional item id from the
 * arguments. onViewCreated builds the tabs, and onActivityCreated sets the action bar title and
 * clears the download notifications matching the group. When the locale changes the tabs are
 * rebuilt on the current page, so the page titles are read again in the new language.
 */
package com.samsung.srjo.redemption.fragments;

import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.analytics.enums.Scope;
import com.samsung.srjo.redemption.dao.NotificationDao;
import com.samsung.srjo.redemption.enums.LibraryType;
import com.samsung.srjo.redemption.enums.LibraryViewType;
import com.samsung.srjo.redemption.enums.NotificationType;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.SamNotificationManager;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LibraryTabsFragment extends SearchBaseFragment implements TabLayout.OnTabSelectedListener {

    public static final String TAG = "LIBRARY_TABS_FRAGMENT";

    private View mContainerView;
    private ProgressBar mProgressBar;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private ViewPagerAdapter mAdapter;
    private int mTitleResourceId;
    /**
     * Tab types in display order; page i is built from entry i. setUpUI refills it on every
     * rebuild.
     */
    private ArrayList<LibraryViewType> LIBRARY_VIEW_TYPE = new ArrayList<>();
    private String mGroupId;
    /**
     * Tab to open: taken from "param_index" (default 0) and replaced by the current page before a
     * locale rebuild.
     */
    private int selectedTab = 0;
    /**
     * Optional item id handed only to the fragment of the starting tab; cleared on a locale
     * rebuild so it is not applied again.
     */
    private String itemId;
    /**
     * Last seen locale, compared in onConfigurationChanged to detect a language change.
     */
    private Locale locale;
    private NotificationDao notificationDao;
    private SamNotificationManager mNotificationManager;

    /**
     * Copies the caller's entries into a new Bundle, so the writes addFrags makes to this
     * fragment's arguments do not reach the caller's bundle.
     */
    public static LibraryTabsFragment newInstance(Bundle bundle) {

        LibraryTabsFragment fragment = new LibraryTabsFragment();
        Bundle mBundle = new Bundle();
        mBundle.putAll(bundle);
        fragment.setArguments(mBundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        mTitleResourceId = getArguments().getInt("extra_title");
        mGroupId = getArguments().getString("param_id");
        selectedTab = getArguments().getInt("param_index", 0);
        // Null when no item id was passed, which addFrags treats as none.
        itemId = getArguments().getString("item_id",null);
        locale = getResources().getConfiguration().locale;
        notificationDao = NotificationDao.getInstance();

        mNotificationManager = new SamNotificationManager(activity);

    }

    /**
     * Clears both the stored notification records and the system notifications for the download
     * type matching this group. The song group clears both the offline and the music download
     * types; other groups clear nothing. "param_id" must be present, or equals() is called on
     * null.
     */
    private void manageNotification() {
        if(mGroupId.equals(getString(R.string.library_magazine_id))) {
            notificationDao.clearNotifications(NotificationType.MAGAZINE_DOWNLOADED);
            mNotificationManager.cancel(NotificationType.MAGAZINE_DOWNLOADED);
        } else if(mGroupId.equals(getString(R.string.library_ringtone_id))){
            notificationDao.clearNotifications(NotificationType.RINGTONE_DOWNLOADED);
            mNotificationManager.cancel(NotificationType.RINGTONE_DOWNLOADED);
        } else if(mGroupId.equals(getString(R.string.library_song_id))){
            notificationDao.clearNotifications(NotificationType.OFFLINE_DOWNLOADED);
            notificationDao.clearNotifications(NotificationType.MUSIC_DOWNLOADED);

            mNotificationManager.cancel(NotificationType.OFFLINE_DOWNLOADED);
            mNotificationManager.cancel(NotificationType.MUSIC_DOWNLOADED);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // setUpActionBar is given the view that onCreateView inflated, which the lifecycle
        // guarantees exists by now.
        setHasOptionsMenu(true);
        setUpActionBar(mContainerView, Scope.LIBRARY);

        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(mTitleResourceId);
        }

        manageNotification();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContainerView = inflater.inflate(R.layout.fragment_library_tabs, container, false);

        mProgressBar = (ProgressBar) mContainerView.findViewById(R.id.progressbar);


        return mContainerView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUpUI();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a locale change triggers a rebuild; other configuration changes keep the current
        // pages.
        if(!locale.equals(newConfig.locale)){
            locale =  newConfig.locale;
            if(mAdapter!=null){
                // The current page is saved first so the rebuilt pager reopens on the same tab.
                selectedTab = mViewPager.getCurrentItem();
                itemId = null;
                mAdapter.notifyDataSetChanged();
                setUpUI();
            }
        }
    }

    private void setUpUI() {

        // Cleared so a rebuild does not duplicate tabs. An unknown group id leaves the list empty,
        // so the pager gets no pages.
        LIBRARY_VIEW_TYPE.clear();

        if (mGroupId.equals(getString(R.string.library_playlist_id))) {
            LIBRARY_VIEW_TYPE.add(LibraryViewType.ALL_PLAYLIST);
            LIBRARY_VIEW_TYPE.add(LibraryViewType.OFFLINE_PLAYLIST);
            LIBRARY_VIEW_TYPE.add(LibraryViewType.CREATED_PLAYLIST);
            LIBRARY_VIEW_TYPE.add(LibraryViewType.FOLLOWED_PLAYLIST);

        } else if (mGroupId.equals(getString(R.string.library_song_id))) {
                LIBRARY_VIEW_TYPE.add(LibraryViewType.ALL_SONGS);
                LIBRARY_VIEW_TYPE.add(LibraryViewType.OFFLINE_SONGS);
                LIBRARY_VIEW_TYPE.add(LibraryViewType.PURCHASED_SONGS);

        } else if (mGroupId.equals(getString(R.string.library_artist_id))) {
            LIBRARY_VIEW_TYPE.add(LibraryViewType.ALL_COMPOSER);
            LIBRARY_VIEW_TYPE.add(LibraryViewType.OFFLINE_COMPOSER);
            LIBRARY_VIEW_TYPE.add(LibraryViewType.PURCHASED_COMPOSER);
            LIBRARY_VIEW_TYPE.add(LibraryViewType.FOLLOWED_COMPOSER);

        } else if (mGroupId.equals(getString(R.string.library_album_id))) {
            LIBRARY_VIEW_TYPE.add(LibraryViewType.ALL_ALBUMS);
            LIBRARY_VIEW_TYPE.add(LibraryViewType.OFFLINE_ALBUMS);
            LIBRARY_VIEW_TYPE.add(LibraryViewType.PURCHASED_ALBUMS);

        }

        mProgressBar.setVisibility(View.GONE);

        if (mContainerView != null) {
            mViewPager = (ViewPager) mContainerView.findViewById(R.id.download_pager);
            // Three offscreen pages keep every tab of a group alive, since groups have at most
            // four. ViewPager treats a limit below 1 as 1, so non-subscribers keep one page on
            // each side.
            mViewPager.setOffscreenPageLimit(Redemption.getInstance().isSubscribed() ? 3 : 0);
        }

        setupViewPager();

        mTabLayout = (TabLayout) mContainerView.findViewById(R.id.download_tabs);
        mTabLayout.setupWithViewPager(mViewPager);
        // The tab strip stays left-to-right even for right-to-left locales.
        mTabLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        mTabLayout.setVisibility(View.VISIBLE);

        mContainerView.findViewById(R.id.seprator).setBackgroundColor(UIUtils.getSelectorColor());

        ColorDrawable drawable = new ColorDrawable(Redemption.getInstance().getColorLoader().getColorID(ColorType.BACKGROUND_COLOR_A0));
        mTabLayout.setBackground(drawable);
        mTabLayout.addOnTabSelectedListener(this);

        // Applies the selected tab (initially from "param_index"); ViewPager clamps an out-of-range index to
        // the last page.
        selectTab(selectedTab);
    }

    /**
     * Needs LIBRARY_VIEW_TYPE filled and mViewPager found first; a new adapter is built on each
     * call.
     */
    private void setupViewPager() {
        mAdapter = new ViewPagerAdapter(fragmentManager);
        mAdapter.addFrags(LIBRARY_VIEW_TYPE.toArray(new LibraryViewType[LIBRARY_VIEW_TYPE.size()]));
        mViewPager.setAdapter(mAdapter);
    }

    /**
     * Also called from onTabSelected. It moves the pager, recolours the tab texts for the chosen
     * position and sets the indicator to the music accent colour.
     */
    public void selectTab(int position) {
        mViewPager.setCurrentItem(position);
        UIUtils.Tabs.setChildTextViewsColor(mAdapter, mTabLayout, LibraryType.MUSIC, position);

        UIUtils.Tabs.setTabIndicatorColor(mTabLayout, getAccentColor(LibraryType.MUSIC));
    }

    /**
     * Keeps the prebuilt fragments and their types in two parallel lists; getItem returns the
     * fragment created in addFrags instead of making one on demand.
     */
    class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<LibraryViewType> mLibraryTypeList = new ArrayList<>();

        ViewPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Each pass also overwrites the store type and view type in this fragment's own arguments,
         * so after the loop they hold the last type. For the song group, "param_library_view_type"
         * ends as PURCHASED_SONGS.id. Each child bundle gets the MUSIC store type, its view id
         * string as "param_id" and its name resource as "extra_title".
         */
        void addFrags(LibraryViewType... library_view_types) {
            if (library_view_types == null)
                return;

            for (int i = 0; i < library_view_types.length; i++) {
                LibraryViewType mLibraryViewType = library_view_types[i];
                getArguments().remove("param_store_type");
                getArguments().putInt("param_store_type", StoreType.MUSIC.id);
                getArguments().remove("param_library_view_type");
                getArguments().putInt("param_library_view_type", mLibraryViewType.id);

                Bundle bundle = new Bundle();
                bundle.putInt("param_store_type", StoreType.MUSIC.id);
                bundle.putString("param_id", getString(mLibraryViewType.viewId));
                bundle.putInt("extra_title", mLibraryViewType.name);
                // Example: with selectedTab 1 and an item id set, only the second tab's fragment
                // receives "item_id".
                if(i == selectedTab && !TextUtils.isEmpty(itemId)){
                    bundle.putString("item_id",itemId);
                }
                mFragmentList.add(LibraryItemFragment.newInstance(bundle));

                mLibraryTypeList.add(mLibraryViewType);
            }

        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The title is read through getString on every call, so after a locale change it comes
            // out in the new language.
            return getString(mLibraryTypeList.get(position).name);
        }
    }

    private int getAccentColor(LibraryType type) {
        return Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A87, type.storeType);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Reapplies the pager position and the tab colours for the tapped tab.
        selectTab(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }
}
