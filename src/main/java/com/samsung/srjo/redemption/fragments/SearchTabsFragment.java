/*
 * Shows a two-tab search screen, ALL and MY_LIBRARY, in a ViewPager. Each tab is a SearchFragment
 * built from this fragment's arguments plus a view-type id. onCreate reads the query, records a
 * search action, forces an "ar" or "en" locale from the query's language, and switches the global
 * store type to MAIN after saving the old one; onBackPressed restores both. setUpUI builds the
 * pager, tabs and search-bar styling, and runs again when the locale changes. Tab clicks and page
 * swipes both go through selectTab, which keeps the pager position, tab text colors and indicator
 * color in step.
 */
package com.samsung.srjo.redemption.fragments;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.analytics.enums.Scope;
import com.samsung.srjo.redemption.enums.SearchViewType;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.themes.Utils;
import com.samsung.srjo.redemption.utilities.ActionHelper;
import com.samsung.srjo.redemption.utilities.LanguageValidator;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.TintDrawable;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchTabsFragment extends SearchBaseFragment
        implements TabLayout.OnTabSelectedListener, ViewPager.OnPageChangeListener {

    public static final String TAG = "SEARCH_TAB_FRAGMENT";
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private ViewPagerAdapter mAdapter;
    private ProgressBar mProgressBar;
    private View mContainerView;
    /**
     * Rebuilt on every setUpUI call, and its order fixes tab positions: index 0 is ALL and index 1
     * is MY_LIBRARY.
     */
    private ArrayList<SearchViewType> searchViewTypes = new ArrayList<>();
    /**
     * Query from the arguments or from setSearchText; it is pushed back into the search view on
     * resume and whenever the search view closes.
     */
    private String mQuery;
    /**
     * Snapshot of mQuery taken in onActivityCreated; onNewExtra compares incoming queries against
     * it, and resetAllFields clears it.
     */
    private String recentQuery = null;
    /**
     * Last known configuration locale, so onConfigurationChanged rebuilds the tabs only on a real
     * locale change.
     */
    private Locale locale;
    /**
     * Store type in effect before onCreate forced MAIN; onBackPressed puts it back.
     */
    private StoreType originStoreType;


    /**
     * Copies the caller's bundle into a fresh one, so the putInt calls made later in addFrags
     * change this fragment's own arguments and not the caller's bundle.
     */
    public static SearchTabsFragment newInstance(Bundle bundle){
        SearchTabsFragment fragment = new SearchTabsFragment();

        Bundle args = new Bundle();
        args.putAll(bundle);
        fragment.setArguments(args);

        return fragment;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The forced locale is applied before handleExtra runs and before the configuration locale
        // is sampled below.
        setForcedLocale();
        handleExtra();

        locale = getResources().getConfiguration().locale;
        // The previous store type must be read before it is overwritten with MAIN, or
        // onBackPressed would have nothing to restore.
        originStoreType = Redemption.getInstance().getStoreType();
        Redemption.getInstance().setStoreType(StoreType.MAIN);
    }

    @Override public void onResume() {
        super.onResume();
        // MAIN and the forced locale are reapplied on every resume, so any change made to them
        // while this screen was paused is overwritten.
        Redemption.getInstance().setStoreType(StoreType.MAIN);
        setForcedLocale();
        mSearchView.setSearchText(mQuery);
    }

    @Override public void onPause() {
        super.onPause();
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        setSearchView(getView());
        // Taken after the search view is attached, so later extras can be compared with the query
        // that opened this screen.
        recentQuery = mQuery;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mContainerView = inflater.inflate(R.layout.fragment_search_tabs, container, false);
        mProgressBar = (ProgressBar) mContainerView.findViewById(R.id.progressbar);

        return mContainerView;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUpUI();
        // setUpUI has just selected tab 0; when offline, this moves to index 1, which is
        // MY_LIBRARY in the order setUpUI builds.
        if(!Utilities.isConnected()){
            mViewPager.setCurrentItem(1); // My Library Tab
        }
    }

    @Override public boolean onNewExtra(Bundle newExtra) {
        // True only for a non-null bundle whose "query" equals a non-empty recentQuery. Example:
        // recentQuery "tv" with a new query "tv" gives true; recentQuery null gives false for any
        // query.
        return newExtra != null && isRecentSearch(newExtra.getString("query"));
    }

    private boolean isRecentSearch(String query){
        return !TextUtils.isEmpty(recentQuery) && recentQuery.equals(query);
    }

    @Override protected void resetAllFields() {
        super.resetAllFields();
        // Once cleared, no later extra can match, so onNewExtra returns false until
        // onActivityCreated records a query again.
        recentQuery = null;
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On a locale change the old adapter is notified, then setUpUI builds a new adapter whose
        // getPageTitle reads the titles again in the new locale. This is skipped before the first
        // adapter exists.
        if(! locale.equals(newConfig.locale)){
            locale = newConfig.locale;
            if(mAdapter != null) {
                mAdapter.notifyDataSetChanged();
                setUpUI();
            }
        }
    }

    private void handleExtra() {
        Bundle args = getArguments();
        if (args != null) {
            mQuery = args.getString("query");
            // Bundle.getInt returns 0 when "visit_origin" is absent, so Scope.getById then
            // receives 0.
            Scope origin = Scope.getById(args.getInt("visit_origin"));
            ActionHelper.add(activity, mQuery, "action_search", origin );
        }
    }

    private void setUpUI() {
        // Clearing first stops a second setUpUI call, after a locale change, from adding the two
        // tabs again.
        searchViewTypes.clear();
        searchViewTypes.add(SearchViewType.ALL);
        searchViewTypes.add(SearchViewType.MY_LIBRARY);

        mProgressBar.setVisibility(View.GONE);

        if(mContainerView != null) {
            mViewPager = (ViewPager) mContainerView.findViewById(R.id.download_pager);
        }
        setupViewPager();
        mTabLayout = (TabLayout) mContainerView.findViewById(R.id.download_tabs);
        mTabLayout.setupWithViewPager(mViewPager);
        // The tab strip is forced left-to-right, so ALL stays on the left even when an Arabic
        // locale would mirror the layout.
        mTabLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        mTabLayout.setVisibility(View.VISIBLE);

        mContainerView.findViewById(R.id.seprator)
                      .setBackgroundColor(UIUtils.getSelectorColor());
        Drawable drawable = new ColorDrawable(Redemption.getInstance().getColorLoader()
                .getColorID(ColorType.BACKGROUND_COLOR_A0));
        mTabLayout.setBackground(drawable);


        // Both listeners lead to selectTab; the explicit selectTab(0) then sets the starting page
        // and the first coloring.
        mTabLayout.addOnTabSelectedListener(this);
        mViewPager.addOnPageChangeListener(this);
        selectTab(0);

        setupSearchView();
    }

    private void setupSearchView() {
        // These colors follow the current store type, which onCreate and onResume have set to
        // MAIN.
        int foregroundColor = Redemption.getInstance().getColorLoader()
                    .getColorID(ColorType.DEFAULT_COLOR_A0, Redemption.getInstance().getStoreType());

        int hintColor = Redemption.getInstance().getColorLoader()
                    .getColorID(ColorType.DEFAULT_COLOR_A30, Redemption.getInstance().getStoreType());

        int selectedColor = Redemption.getInstance().getColorLoader()
                    .getColorID(ColorType.DEFAULT_COLOR_A54, Redemption.getInstance().getStoreType());

        getView().findViewById(R.id.separator).setBackgroundColor(UIUtils.getSelectorColor());

        TextView tvCover = (TextView) getView().findViewById(R.id.tvCover);
        tvCover.setBackgroundColor(Color.TRANSPARENT);
        tvCover.setTextColor(foregroundColor);

        EditText etSearch = (EditText) getView().findViewById(R.id.etSearch);
        etSearch.setHighlightColor(selectedColor);
        etSearch.setHintTextColor(hintColor);
        etSearch.setTextColor(foregroundColor);

        getView().findViewById(R.id.ivMic).setBackgroundColor(Color.TRANSPARENT);
        getView().findViewById(R.id.ivBack).setVisibility(View.VISIBLE);

        if (Utils.sTheme == 2) {
            getView().findViewById(R.id.separator).setVisibility(View.GONE);
        } else {
            getView().findViewById(R.id.separator).setVisibility(View.VISIBLE);
        }

        // Tablet landscape only: 5dp side margins and a top margin of -1.85 times that, truncated
        // toward zero. Example: at 2x density, side is 10px and topMargin is (int)(-18.5), which
        // is -18px.
        if(UIUtils.isTablet() && UIUtils.isLandscape()){
            View rlCoverRoot = getView().findViewById(R.id.rlSearchRoot);
            FrameLayout.LayoutParams rlCoverRootLayoutParams =
                    (FrameLayout.LayoutParams) rlCoverRoot.getLayoutParams();
            int side = UIUtils.convertDpToPixel(getResources(), 5);
            rlCoverRootLayoutParams.leftMargin = side;
            rlCoverRootLayoutParams.rightMargin = side;
            rlCoverRootLayoutParams.topMargin = (int) (side * -1.85);
            rlCoverRoot.setLayoutParams(rlCoverRootLayoutParams);
            View rlCardView = rlCoverRoot.findViewById(R.id.rlCardView);
            RelativeLayout.LayoutParams rlCardViewLayoutParams =
                    (RelativeLayout.LayoutParams) rlCardView.getLayoutParams();
            int topMargin = UIUtils.convertDpToPixel(getResources(), 1);
            rlCardViewLayoutParams.topMargin = topMargin;
            rlCardViewLayoutParams.height = UIUtils.getActionBarSize(getContext()) - topMargin;
            rlCardView.setLayoutParams(rlCardViewLayoutParams);
        }

        // Applies the closed-state styling and writes mQuery into the search text.
        onSearchViewClosed();

        // This runs on every device and sets the card height to the action bar size minus 3dp,
        // replacing the tablet-landscape height set above; that branch's 1dp top margin stays.
        // Example: a 112px action bar at 2x density gives 112 - 6 = 106px.
        View rlCardView = getView().findViewById(R.id.rlCardView);
        RelativeLayout.LayoutParams rlCardViewLayoutParams =
                (RelativeLayout.LayoutParams) rlCardView.getLayoutParams();
        int topMargin = UIUtils.convertDpToPixel(getResources(), 3);
        rlCardViewLayoutParams.height = UIUtils.getActionBarSize(getContext()) - topMargin;
        rlCardView.setLayoutParams(rlCardViewLayoutParams);

    }

    public void setSearchText(String query){
        // The field is stored even before the view exists, so onResume and onSearchViewClosed show
        // this query later.
        mQuery = query;
        if(mSearchView != null) {
            mSearchView.setSearchText(mQuery);
        }
    }

    private void setupViewPager() {
        // A new adapter is built on every call, so after a locale change the pager gets fresh
        // fragments and titles.
        mAdapter = new ViewPagerAdapter(fragmentManager);
        mAdapter.addFrags(searchViewTypes.toArray(new SearchViewType[searchViewTypes.size()]));
        mViewPager.setAdapter(mAdapter);
    }

    public void selectTab(int tab) {
        // Sets the pager page, then recolors the tab texts for the selected index and sets the
        // accent indicator. Both always use MAIN, whatever the current store type.
        mViewPager.setCurrentItem(tab);
        UIUtils.Tabs.setChildTextViewsColor(mAdapter, mTabLayout, StoreType.MAIN, tab);
        UIUtils.Tabs.setTabIndicatorColor(mTabLayout, getAccentColor(StoreType.MAIN));
    }

    private int getAccentColor(StoreType storeType) {
        return Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A87, storeType);
    }

    @Override public void onSearchViewOpened() {
        if (getView() == null) return;
        int cardTint = Redemption.getInstance().getColorLoader()
                .getColorID(ColorType.SEARCH_BAR_COLOR, Redemption.getInstance().getStoreType());

        // Tablets in landscape get a rounded rectangle; everything else gets the search
        // background. Both are tinted with the search-bar color.
        Drawable cardViewBackground = UIUtils.isTablet() && UIUtils.isLandscape() ?
                new TintDrawable.Builder(R.drawable.bg_rounded_rect).color(cardTint).build() :
                new TintDrawable.Builder(R.drawable.search_bg).color(cardTint).build();

        getView().findViewById(R.id.rlSearchRoot)
                .setBackground(cardViewBackground);

        int backNavigationColor = Redemption.getInstance().getColorLoader()
                .getColorID(ColorType.DEFAULT_COLOR_A54, Redemption.getInstance().getStoreType());

        // The back arrow is mirrored when the layout is right-to-left, so it still points toward
        // the start edge.
        Drawable backArrow = new TintDrawable.Builder(R.drawable.ic_back_material, getContext())
                                             .mirrored(UIUtils.isLayoutDirectionRTL())
                                             .color(backNavigationColor).build();
        ((ImageView)getView().findViewById(R.id.ivBack)).setImageDrawable(backArrow);
        ((ImageView)getView().findViewById(R.id.ivMic)).setImageResource(R.drawable.ic_action_mic);
    }

    @Override public void onSearchViewClosed() {
        if (getView() == null) return;
        // Closing the search view puts the stored query back, which drops any unsubmitted edits
        // shown in the field.
        setSearchText(mQuery);
        int cardTint = Redemption.getInstance().getColorLoader()
                .getColorID(ColorType.SEARCH_BAR_COLOR, Redemption.getInstance().getStoreType());

        int cardTextColor = Redemption.getInstance().getColorLoader()
                .getColorID(ColorType.DEFAULT_COLOR_A0, Redemption.getInstance().getStoreType());


        int cardHintColor = Redemption.getInstance().getColorLoader()
                .getColorID(ColorType.DEFAULT_COLOR_A30, Redemption.getInstance().getStoreType());


        int searchIconColor = Redemption.getInstance().getColorLoader()
                .getColorID(ColorType.DEFAULT_COLOR_A54, Redemption.getInstance().getStoreType());

        Drawable cardViewBackground = UIUtils.isTablet() && UIUtils.isLandscape() ?
                new TintDrawable.Builder(R.drawable.bg_rounded_rect).color(cardTint).build() :
                new TintDrawable.Builder(R.drawable.search_bg).color(cardTint).build();

        getView().findViewById(R.id.rlSearchRoot)
                .setBackground(cardViewBackground);

        Drawable backArrow = new TintDrawable.Builder(R.drawable.ic_back_material, getContext())
                                             .mirrored(UIUtils.isLayoutDirectionRTL())
                                             .color(searchIconColor).build();
        ((ImageView)getView().findViewById(R.id.ivBack)).setImageDrawable(backArrow);

        // Unlike onSearchViewOpened, which sets the plain mic resource, the closed state tints the
        // mic icon with the same color as the back arrow.
        Drawable searchIcon = new TintDrawable.Builder(R.drawable.ic_action_mic)
                .color(searchIconColor).build();
        ((ImageView)getView().findViewById(R.id.ivMic)).setImageDrawable(searchIcon);
    }

    @Override public void onPageScrolled(int i, float v, int i1) {
        // unused
    }

    @Override public void onPageSelected(int i) {
        // A swipe reuses the same path as a tab click, so colors stay in step whichever way the
        // page changes.
        selectTab(i);
    }

    @Override public void onPageScrollStateChanged(int i) {
        // unused
    }

    @Override public void onTabSelected(TabLayout.Tab tab) {
        selectTab(tab.getPosition());
    }

    @Override public void onTabUnselected(TabLayout.Tab tab) {
        // unused
    }

    @Override public void onTabReselected(TabLayout.Tab tab) {
        // unused
    }

    /**
     * Keeps fragments and view types in two parallel lists, where index n of each describes page
     * n; every fragment is created up front in addFrags.
     */
    class ViewPagerAdapter extends FragmentStatePagerAdapter {

        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<SearchViewType> mSearchViewType = new ArrayList<>();

        ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Does nothing for a null array. For each type it writes that type's id into this
         * fragment's arguments just before SearchFragment.newInstance reads them, so each call
         * sees its own id at that moment.
         */
        void addFrags(SearchViewType... searchViewTypes) {
            if (null == searchViewTypes) return;
            for (SearchViewType libraryViewType : searchViewTypes) {
                getArguments().putInt("param_library_view_type", libraryViewType.id);
                mFragmentList.add(SearchFragment.newInstance(getArguments()));
                mSearchViewType.add(libraryViewType);
            }
        }

        @Override public CharSequence getPageTitle(int position) {
            // viewTypeName is a string resource id resolved on each call, so the titles follow the
            // current locale.
            return getString(mSearchViewType.get(position).viewTypeName);
        }
    }

    private void setForcedLocale() {
        Bundle args = getArguments();
        // The local name hides the field, so the query is read from the arguments and ignores
        // later setSearchText calls.
        final String mQuery = args != null ? args.getString("query") : null;

        if (!TextUtils.isEmpty(mQuery)) {
            // A language code of 2 from LanguageValidator forces "ar" and any other code forces
            // "en"; an empty or absent query leaves the forced locale as it is.
            if (LanguageValidator.getStringLanguage(mQuery) == 2) {
                Redemption.getInstance().setForcedLocale("ar");
            } else {
                Redemption.getInstance().setForcedLocale("en");
            }
        }
    }

    @Override public boolean onBackPressed() {
        // Undoes both global changes made in onCreate before the base class handles the back
        // press.
        Redemption.getInstance().resetForcedLocale();
        Redemption.getInstance().setStoreType(originStoreType);
        return super.onBackPressed();
    }
}
