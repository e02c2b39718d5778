package com.takisoft.fix.support.v7.preference;

import android.os.Bundle;

/**
 * Stand-in for the takisoft preference fix's PreferenceFragmentCompat (not served by any registry
 * here): the support library's PreferenceFragmentCompat, whose subclasses build their preferences
 * in onCreatePreferencesFix.
 */
public abstract class PreferenceFragmentCompat extends android.support.v7.preference.PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        onCreatePreferencesFix(savedInstanceState, rootKey);
    }

    public abstract void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey);
}
