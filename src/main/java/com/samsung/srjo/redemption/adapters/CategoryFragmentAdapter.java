/*
 * Supplies a prebuilt list of fragments to a view pager, one page per list entry, in list order.
 */
package com.samsung.srjo.redemption.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * Adapter Class to bind Fragments
 */
public class CategoryFragmentAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> fragments;

    public CategoryFragmentAdapter(FragmentManager supportFragmentManager, List<Fragment> fragments) {
        super(supportFragmentManager);
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the stored instance for a position rather than creating a new one. The pager
        // asks for it when that page is needed.
        return fragments.get(position);
    }
}
