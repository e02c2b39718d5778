/*
 * Shows a loading screen or an error screen in one container view of a FragmentManager and tracks
 * whether the loading fragment is up. The loading fragment is added on top of the container under
 * the tag "LoadingFragment". Error fragments replace the container's contents under
 * ErrorFragment.TAG. Most changes use commitAllowingStateLoss followed by
 * executePendingTransactions, so a later findFragmentByTag sees the result. checkParams needs a
 * manager and a container id other than -1. The loading methods catch its NullPointerException,
 * while the showErrorFragment overloads let it escape.
 */
package com.samsung.srjo.redemption.utilities;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.samsung.srjo.redemption.enums.LibraryType;
import com.samsung.srjo.redemption.fragments.ErrorFragment;
import com.samsung.srjo.redemption.fragments.LoadingFragment;
import com.samsung.srjo.redemption.interfaces.ActionCallBack;
import com.samsung.srjo.redemption.model.ResponseError;

/**
 * fragment manager helper activates fragments and removes them
 */
public class FragmentHelper {

    private int containerViewId = -1;
    private FragmentManager fragmentManager = null;
    private boolean isLoading;
    private LoadingFragment loadingFragment;
    private ActionCallBack actionCallBack;

    /**
     * Only the first varargs callback is kept. With none given, actionCallBack stays null and
     * error fragments receive null.
     */
    public FragmentHelper(FragmentManager fragmentManager, int containerViewId, ActionCallBack... actionCallBack) {
        this.fragmentManager = fragmentManager;
        this.containerViewId = containerViewId;
        if (actionCallBack.length > 0) this.actionCallBack = actionCallBack[0];
    }

    /**
     * shows Loading fragment
     */
    public LoadingFragment showLoadingFragment(String... msg) {
        // While isLoading is true, a second call returns null instead of stacking another loading
        // fragment.
        if (isLoading)
            return null;
        try {
            checkParams();
            // Any fragment still tagged "LoadingFragment" is removed first, and this call also
            // resets isLoading.
            removeLoadingFragment();
            boolean hasMessage = msg != null && msg.length > 0;
            String text = hasMessage ? msg[0] : "";
            loadingFragment = LoadingFragment.newInstance(text);
            fragmentManager.beginTransaction().add(containerViewId, loadingFragment, "LoadingFragment").commitAllowingStateLoss();
            executePendingTransactions();
            // isLoading becomes true only if every step above succeeded. After an exception the
            // field is returned anyway, so it may hold a fragment that is not shown.
            isLoading = true;
        } catch (Exception e) {
        }
        return loadingFragment;
    }

    /**
     * removes loading fragment
     */
    public void removeLoadingFragment() {
        try {
            checkParams();
            Fragment loadingFragment = fragmentManager.findFragmentByTag("LoadingFragment");
            if (loadingFragment != null) {
                fragmentManager.beginTransaction().remove(loadingFragment).commitAllowingStateLoss();
                executePendingTransactions();
            }
        } catch (Exception e) {
        }
        // isLoading is cleared even when the removal failed or no manager was set.
        isLoading = false;
    }

    /**
     * removes error fragment if added
     */
    public void removeErrorFragment() {
        // Unlike the loading methods, this one skips checkParams, so a null manager raises an
        // exception here that the catch absorbs.
        try {
            Fragment errorFragment = fragmentManager.findFragmentByTag(ErrorFragment.TAG);
            if (errorFragment != null) {
                fragmentManager.beginTransaction().remove(errorFragment).commitAllowingStateLoss();
                executePendingTransactions();
            }
        } catch (Exception e) {
        }
    }

    /**
     * executes pending transactions
     */
    private void executePendingTransactions() {
        try {
            fragmentManager.executePendingTransactions();
        } catch (Exception e) {
        }
    }

    /**
     * shows error fragment according to the response received
     */
    public ErrorFragment showErrorFragment(int txtHeader, int txtMSg, boolean tryAgain) {
        checkParams();
        ErrorFragment errorFragment = new ErrorFragment(txtHeader, txtMSg, tryAgain, actionCallBack);
        startFragment(errorFragment, ErrorFragment.TAG);
        return errorFragment;
    }

    /**
     * shows error fragment according to the response received
     */
    public ErrorFragment showErrorFragment(ResponseError error, int requestId) {
        checkParams();
        // With a ResponseError, the screen gets the error's message text and the request id, and
        // tryAgain is always false.
        ErrorFragment errorFragment = new ErrorFragment(error.getErrorMessage(), requestId, false, actionCallBack);
        startFragment(errorFragment, ErrorFragment.TAG);
        return errorFragment;
    }

    /**
     * shows error fragment according to the response received
     */
    public ErrorFragment showErrorFragment(int txtHeader, int txtMSg, int requestId, LibraryType libType) {
        checkParams();
        ErrorFragment errorFragment = new ErrorFragment(txtHeader, txtMSg, requestId, true, actionCallBack, libType);
        startFragment(errorFragment, ErrorFragment.TAG);
        return errorFragment;
    }

    /**
     * find the contained fragment by tag
     */
    public Fragment findFragmentByTag(String tag) {
        return fragmentManager.findFragmentByTag(tag);
    }


    // starts the fragment transaction
    private void startFragment(final Fragment nextFragment, final String tag) {
        // This commit is not followed by executePendingTransactions, so the replace runs later on
        // the main thread rather than before the method returns.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        try {
            fragmentTransaction
                    .replace(containerViewId,
                            nextFragment, tag).commitAllowingStateLoss();
        } catch (Exception e) {
        }
    }

    public void removeFragment() {
        removeLoadingFragment();
    }

    public void removeFragment(final Fragment fragment) {
        if (fragment != null)
            try {
                // The given fragment's removal is committed without forcing pending transactions,
                // and the loading fragment is removed afterwards in every case, including when
                // fragment is null.
                fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();

            } catch (Exception e) {
            }
        removeLoadingFragment();
    }


    private void checkParams() {
        if (fragmentManager == null)
            throw new NullPointerException("fragmentManager can't be null, make sure to pass the fragmentManager instance");
        // -1 is the field's initial value and means no container was given.
        if (containerViewId == -1)
            throw new NullPointerException("containerViewId can't be -1, make sure to pass the containerViewId");
    }

    public void setContainerViewId(int containerViewId) {
        this.containerViewId = containerViewId;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }
}
