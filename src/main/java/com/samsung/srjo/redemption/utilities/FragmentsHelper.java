/*
 * Runs fragment transactions on one container for callers of the FragmentsTransaction interface.
 * Each transaction uses a fade transition and commitAllowingStateLoss, so it is not rejected after
 * the host's state has been saved. The two-argument overloads pass false for shouldBeRemoved.
 */
package com.samsung.srjo.redemption.utilities;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.samsung.srjo.redemption.iap.interfaces.FragmentsTransaction;

public class FragmentsHelper implements FragmentsTransaction {
    private FragmentManager fragmentManager;
    private int containerId;

    public FragmentsHelper(FragmentManager fragmentManager, int containerId) {
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
    }

    @Override
    public void startFragment(Fragment fragmentToStart, String tag) {
        startFragment(fragmentToStart, tag, false);
    }

    @Override
    public void startFragment(Fragment fragmentToStart, String TAG, boolean shouldBeRemoved) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // With the flag set, the new fragment is added over the current one and pushed on the back
        // stack under its tag, so Back pops it and shows the fragment below. Without the flag, the
        // container's contents are replaced and no back-stack entry is made.
        if (shouldBeRemoved) {
            fragmentTransaction.add(containerId, fragmentToStart, TAG);
            fragmentTransaction.addToBackStack(TAG);
        } else {
            fragmentTransaction.replace(containerId, fragmentToStart, TAG);
        }
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void replaceFragment(Fragment fragmentToStart, String tag) {
        replaceFragment(fragmentToStart, tag, false);
    }

    @Override
    public void replaceFragment(Fragment fragmentToStart, String TAG, boolean shouldBeRemoved) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Reordering lets the manager optimise the replace within this transaction. Back-stack
        // entries are made only when shouldBeRemoved is true.
        fragmentTransaction.setReorderingAllowed(true);
        fragmentTransaction.replace(containerId, fragmentToStart, TAG);
        if (shouldBeRemoved)
            fragmentTransaction.addToBackStack(TAG);
        fragmentTransaction.commitAllowingStateLoss();
    }
}
