/*
 * Hosts three category lists (genres, moods and activities) as pages of a ViewPager, with a row of
 * three tabs above them and Explore and Cancel buttons. The tab at index i is paired with the
 * CategoryFragment page at the same index, so tab clicks move the pager and page changes restyle
 * the tabs. A category-selected broadcast, registered in onCreate and removed in onDestroy,
 * triggers a pass that shows each page's selection on its tab. That pass also enables Explore only
 * when some page has a selection. Explore shows a toast summarizing every page's selection.
 */
package com.samsung.srjo.redemption.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.adapters.CategoryFragmentAdapter;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.model.Category;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.ui.DrawableManager;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.redemption.wrappers.CategoryTab;

import java.util.ArrayList;
import java.util.List;

public class CategoryHostFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = CategoryHostFragment.class.getSimpleName();

    // Category lists shown in the genres, moods and activities tabs
    public static final String ARG_GENRES = "arg_genres";
    public static final String ARG_MOODS = "arg_moods";
    public static final String ARG_ACTIVITIES = "arg_activities";

    TextView btnExplore;
    TextView btnCancel;

    List<CategoryTab> tabs;

    private int accentColor;
    private int separatorColor;
    private int btnColor;

    int selectedTabIndex = 0;

    private ViewPager viewPager;

    View rootView;

    /**
     * Compares the action string only; any broadcast delivered through AppBroadcastManager with
     * this action refreshes all three tabs.
     */
    private BroadcastReceiver categorySelectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.samsung.srjo.redemption.action_category_selected")) {
                updateFragmentState();
            }
        }
    };

    public static CategoryHostFragment newInstance(final ArrayList<Category> genres, final ArrayList<Category> moods, final ArrayList<Category> activities) {
        final Bundle args = new Bundle();
        final CategoryHostFragment fragment = new CategoryHostFragment();

        args.putParcelableArrayList(ARG_GENRES, genres);
        args.putParcelableArrayList(ARG_MOODS, moods);
        args.putParcelableArrayList(ARG_ACTIVITIES, activities);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        separatorColor = UIUtils.getSelectorColor();
        StoreType currentStoreType = Redemption.getInstance().getStoreType();
        accentColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, currentStoreType);
        // Buttons and unselected tab labels use the MAIN store's color, while the accent for
        // selections follows the current store type.
        btnColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A54, StoreType.MAIN);

        // Refresh the tabs whenever a category gets selected
        AppBroadcastManager.getInstance().registerReceiver(categorySelectionReceiver, "com.samsung.srjo.redemption.action_category_selected");
    }

    @Override
    public void onDestroy() {
        // Unregistered here to pair with the registration in onCreate, so the receiver does not
        // outlive the fragment.
        AppBroadcastManager.getInstance().unregisterReceiver(categorySelectionReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.dlg_category_host, container);

        rootView.findViewById(R.id.category_tab_host_layout).setBackgroundColor(separatorColor);

        // The list order must match the page order added below, because updateFragmentState and
        // setTabStyle look up tab i for page i.
        tabs = new ArrayList<>();
        tabs.add(new CategoryTab(rootView.findViewById(R.id.category_tab_1), getString(R.string.genres), R.drawable.ic_genres));
        tabs.add(new CategoryTab(rootView.findViewById(R.id.category_tab_2), getString(R.string.moods), R.drawable.ic_moods));
        tabs.add(new CategoryTab(rootView.findViewById(R.id.category_tab_3), getString(R.string.activities), R.drawable.ic_activities));

        for (CategoryTab t : tabs) {
            t.getView().setOnClickListener(this);
        }

        rootView.findViewById(R.id.category_separator_1).setBackgroundColor(separatorColor);
        rootView.findViewById(R.id.category_separator_2).setBackgroundColor(separatorColor);
        rootView.findViewById(R.id.category_separator_3).setBackgroundColor(separatorColor);
        rootView.findViewById(R.id.category_separator_4).setBackgroundColor(separatorColor);

        // Each button gets a separately built drawable, since one Drawable instance keeps a single
        // set of bounds and state and cannot serve two views.
        Drawable drawable = new DrawableManager.Builder(0)
                .accentColor(UIUtils.getCardSelectorColor())
                .fillColor(0, UIUtils.getCardSelectorColor())
                .build();

        btnExplore = (TextView) rootView.findViewById(R.id.btn_explore);
        btnExplore.setBackground(drawable);
        btnExplore.setTextColor(btnColor);
        btnExplore.setOnClickListener(this);

        drawable = new DrawableManager.Builder(0)
                .accentColor(UIUtils.getCardSelectorColor())
                .fillColor(0, UIUtils.getCardSelectorColor())
                .build();

        btnCancel = (TextView) rootView.findViewById(R.id.btn_cancel);
        btnCancel.setBackground(drawable);
        btnCancel.setTextColor(btnColor);
        btnCancel.setOnClickListener(this);

        List<Fragment> fragments = new ArrayList<>();

        ArrayList<Category> genres = getArguments().getParcelableArrayList(ARG_GENRES);
        ArrayList<Category> moods = getArguments().getParcelableArrayList(ARG_MOODS);
        ArrayList<Category> activities = getArguments().getParcelableArrayList(ARG_ACTIVITIES);

        // These header strings become the labels in the Explore toast.
        fragments.add(CategoryFragment.newInstance("genre", genres));
        fragments.add(CategoryFragment.newInstance("moods", moods));
        fragments.add(CategoryFragment.newInstance("activities", activities));

        viewPager = (ViewPager) rootView.findViewById(R.id.category_pager);
        viewPager.setAdapter(new CategoryFragmentAdapter(getChildFragmentManager(), fragments));
        // With three pages, a limit of 2 keeps every page alive from any position, so no page
        // loses its adapter and, with it, its selection.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selectedTabIndex = position;
                setTabStyle();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Applies the initial styling before any page change has fired.
        setTabStyle();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Sets the initial tab labels and Explore state; a page whose view is not built yet
        // reports null and shows its default title.
        updateFragmentState();
    }

    private void updateFragmentState() {
        // Tab i is read for each page i, so the page count must not exceed the three tabs.
        CategoryFragmentAdapter adapter = (CategoryFragmentAdapter) viewPager.getAdapter();
        int count = adapter.getCount();
        boolean active = false;

        for (int i = 0; i < count; i++) {
            CategoryFragment t = (CategoryFragment) adapter.getItem(i);
            Category selectedItem = t.getSelectedItem();

            CategoryTab cat = tabs.get(i);

            // Update view layout according to what's user selected or unselected
            if (selectedItem != null) {
                // A selected page shows its tab's drawable, the selected category's name and the
                // accent color; an unselected one reverts to the icon resource, the tab title and
                // the button color.
                cat.getImageView().setImageDrawable(cat.getDrawable());
                cat.getTextView().setText(selectedItem.getName());
                cat.getTextView().setTextColor(accentColor);
                active = true;
            } else {
                cat.getImageView().setImageResource(cat.getDrawableResId());
                cat.getTextView().setText(cat.getTitle());
                cat.getTextView().setTextColor(btnColor);
            }
        }

        // Explore is enabled when at least one page has a selection; a mood alone is enough.
        setButtonActive(active);
    }

    private void setButtonActive(boolean active) {
        btnExplore.setEnabled(active);
        btnExplore.setTextColor(active ? accentColor : btnColor);
    }

    private void setTabStyle() {
        // Get the index of the selected tab, which it's the page displayed
        // If tab index is equal to page index it means is the active tab
        int selTab = viewPager.getCurrentItem();

        for (int i = 0; i < tabs.size(); i++) {
            CategoryTab tab = tabs.get(i);

            if (i == selTab) {
                tab.getView().setBackgroundColor(Redemption.getInstance().getColorLoader().getColorID(ColorType.BACKGROUND_COLOR_A0, StoreType.MAIN));
                tab.getTextView().setAlpha(1);
                tab.getImageView().setAlpha(1);

            } else {
                // Inactive tabs each get a new drawable on every call, for the same per-view
                // reason as the buttons.
                Drawable drawable = new DrawableManager.Builder(0)
                        .accentColor(UIUtils.getCardSelectorColor())
                        .fillColor(0, UIUtils.getCardSelectorColor())
                        .build();

                tab.getView().setBackground(drawable);
                // Inactive tabs are dimmed to 54% opacity, while the active one is shown at full
                // opacity on a solid background.
                tab.getTextView().setAlpha((float) 0.54);
                tab.getImageView().setAlpha((float) 0.54);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Tab clicks only change the page; the page-change listener then restyles the tabs.
        switch (view.getId()) {

            case R.id.btn_cancel:
                this.dismiss();
                break;

            case R.id.btn_explore:
                getSelections();
                break;

            case R.id.category_tab_1:
                viewPager.setCurrentItem(0);
                break;

            case R.id.category_tab_2:
                viewPager.setCurrentItem(1);
                break;

            case R.id.category_tab_3:
                viewPager.setCurrentItem(2);
                break;
        }
    }

    // Show the header and the selected category of each tab
    private void getSelections() {
        // For a genre with id 5 named "Rock" and no other selections, the text is "genre : 5 Rock
        // moods :  -1 null activities :  -1 null"; trim removes only the trailing space.
        CategoryFragmentAdapter adapter = (CategoryFragmentAdapter) viewPager.getAdapter();
        int count = adapter.getCount();

        String value = "";

        for (int i = 0; i < count; i++) {
            CategoryFragment t = (CategoryFragment) adapter.getItem(i);
            Category selectedItem = t.getSelectedItem();

            value += t.getHeader() + " : ";
            if (selectedItem != null) {
                value += selectedItem.getId() + " " + selectedItem.getName() + " ";
            } else {
                value += " -1 null ";
            }
        }

        value = value.trim();

        Toast.makeText(getContext(), value, Toast.LENGTH_SHORT).show();

    }
}
