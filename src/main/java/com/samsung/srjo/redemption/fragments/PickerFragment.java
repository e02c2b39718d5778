/*
 * Presents a two-tab picker whose pages are ItemPickerFragment instances in pick modes 0 and 1,
 * and hands the chosen item on to RingtoneGeneratorActivity. The tabs are built only once
 * write-external-storage permission is held, either right away or after the permission request
 * succeeds. Tab taps and page swipes both go through selectTab, which moves the pager and recolors
 * the tab labels and indicator. The Done button reads the selection from the fragment behind the
 * selected tab, and Cancel finishes the activity.
 */
package com.samsung.srjo.redemption.fragments;

import android.Manifest.permission;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.RingtoneGeneratorActivity;
import com.samsung.srjo.redemption.enums.LibraryType;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.DialogHelper;
import com.samsung.srjo.redemption.utilities.PermissionsManager;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class PickerFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = "PickerFragment";
    private View mContainerView;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private ViewPagerAdapter mAdapter;
    /**
     * Theme colors resolved in onCreate and used when onCreateView styles the buttons and
     * separators.
     */
    private int backgroundColor, defaultColor, defaultColor12;

    public static PickerFragment newInstance(Bundle args) {
        PickerFragment fragment = new PickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Passing an empty Bundle still gives getArguments a non-null value.
     */
    public static PickerFragment newInstance() {
        PickerFragment fragment = new PickerFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Colors are loaded here because onCreate runs before onCreateView, which reads them.
        setupTheme();
    }

    public void setupTheme() {
        backgroundColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.BACKGROUND_COLOR_A0);
        defaultColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A0);
        defaultColor12 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A12);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mContainerView = inflater.inflate(R.layout.fragment_pick_item_tabs, container, false);

        Button button = (Button) mContainerView.findViewById(R.id.done_button);
        // Both buttons share this fragment as their listener; onClick tells them apart by view id.
        button.setOnClickListener(this);
        button.setTextColor(defaultColor);
        UIUtils.setButtonBackground(button, 0, backgroundColor, true, 0);

        button = (Button) mContainerView.findViewById(R.id.cancel_button);
        button.setOnClickListener(this);
        button.setTextColor(defaultColor);
        UIUtils.setButtonBackground(button, 0, backgroundColor, true, 0);

        mContainerView.findViewById(R.id.horizontal_separator).setBackgroundColor(defaultColor12);
        mContainerView.findViewById(R.id.item_separator).setBackgroundColor(defaultColor12);

        return mContainerView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewCreated();
    }

    /**
     * If the permission is already held, the tabs are built and the first tab is selected at once,
     * so its colors are applied; otherwise the UI waits for the request result.
     */
    public void onViewCreated() {
        if (PermissionsManager.isGranted(activity, permission.WRITE_EXTERNAL_STORAGE)) {
            setUpUI();
            selectTab(0);
            return;
        }
        PermissionsManager.requestPermission(activity, permission.WRITE_EXTERNAL_STORAGE, new PermissionsManager.PermissionsCallback() {
            @Override
            public void OnRequestPermissionResult(boolean isGranted) {
                if (isGranted) {
                    setUpUI();
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission.WRITE_EXTERNAL_STORAGE)) {
                    DialogHelper.getInstance(getContext()).setDialogType(7).show();
                }
            }
        });
    }

    private void setUpUI() {
        if (mContainerView != null) {
            mViewPager = (ViewPager) mContainerView.findViewById(R.id.download_pager);
        }

        // The pager needs its adapter before setupWithViewPager, since the tabs are created from
        // the adapter's page titles.
        setupViewPager(mViewPager);

        mTabLayout = (TabLayout) mContainerView.findViewById(R.id.download_tabs);
        mTabLayout.setupWithViewPager(mViewPager);
        // Keeps the tabs laid out left to right even under a right-to-left locale.
        mTabLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        mContainerView.findViewById(R.id.seprator).setBackgroundColor(UIUtils.getSelectorColor());
        ColorDrawable center = new ColorDrawable(Redemption.getInstance().getColorLoader().getColorID(ColorType.BACKGROUND_COLOR_A0));
        mTabLayout.setBackground(center);

        // The tab listener and the page listener both route through selectTab, so a tap and a
        // swipe end at the same pager position and colors; a reselect applies them again.
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selectTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                selectTab(tab.getPosition());
            }
        });

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * The order of addFrags fixes the tab order: position 0 is pick mode 0 titled by
     * R.string.application_name, and position 1 is pick mode 1 titled by
     * R.string.ringtone_from_device.
     */
    private void setupViewPager(ViewPager viewPager) {
        mAdapter = new ViewPagerAdapter(fragmentManager);
        mAdapter.addFrags(ItemPickerFragment.newInstance(0), R.string.application_name);
        mAdapter.addFrags(ItemPickerFragment.newInstance(1), R.string.ringtone_from_device);
        viewPager.setAdapter(mAdapter);
    }

    public void selectTab(int position) {
        // Every tab uses the RINGTONE library type, so the indicator gets the same accent color
        // whichever tab is chosen, while position is passed on for the label colors.
        LibraryType libraryType = LibraryType.RINGTONE;
        mViewPager.setCurrentItem(position);
        UIUtils.Tabs.setChildTextViewsColor(mAdapter, mTabLayout, libraryType, position);
        UIUtils.Tabs.setTabIndicatorColor(mTabLayout, getAccentColor(libraryType));
    }

    private int getAccentColor(LibraryType libraryType) {
        return Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A87, libraryType.storeType);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.done_button) {
            if (mAdapter != null) {
                int selectedItemIndex = mTabLayout.getSelectedTabPosition();
                // instantiateItem hands back the fragment the adapter already holds for that
                // position, so the selection read below comes from the page the user sees.
                ItemPickerFragment itemPickerFragment = (ItemPickerFragment) mAdapter.instantiateItem(mViewPager, selectedItemIndex);
                // Done does nothing while the page fragment reports position -1.
                if (itemPickerFragment != null && (itemPickerFragment.getPosition() != -1)) {
                    Intent intent = new Intent(activity, RingtoneGeneratorActivity.class);
                    Bundle args = new Bundle();
                    args.putParcelable("param_item", itemPickerFragment.getSelectedItem());
                    args.putInt("item_type", itemPickerFragment.getItemPickMode());
                    args.putString("param_store_type", itemPickerFragment.getItemPath());
                    intent.putExtras(args);
                    startActivity(intent);
                }
            }
        } else if (v.getId() == R.id.cancel_button) {
            activity.finish();
        }
    }

    /**
     * Holds the pages and their titles in two parallel lists, where index i in each list belongs
     * to the same page.
     */
    class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        void addFrags(ItemPickerFragment pickerFragment, int title) {

            // Skipping a null fragment before either add keeps both lists the same length, so
            // getPageTitle stays in step with getItem.
            if (pickerFragment == null)
                return;

            mFragmentList.add(pickerFragment);
            // The title string is resolved once, at add time, through the host activity, so an
            // activity must be attached.
            mFragmentTitleList.add(activity.getString(title));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
