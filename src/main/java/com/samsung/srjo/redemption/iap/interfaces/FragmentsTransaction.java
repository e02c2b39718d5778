/*
 * Contract for showing a fragment under a tag, either by starting it or by replacing the current
 * one, with an optional flag for dialog fragments.
 */
package com.samsung.srjo.redemption.iap.interfaces;

import android.support.v4.app.Fragment;

public interface FragmentsTransaction {

    void startFragment(Fragment fragment, String tag);

    void startFragment(Fragment fragment, String tag, boolean isDialogFragment);

    void replaceFragment(Fragment fragment, String tag);

    void replaceFragment(Fragment fragment, String tag, boolean isDialogFragment);
}
