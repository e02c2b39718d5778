package com.samsung.srjo.redemption.themes;

import android.app.Activity;

import com.samsung.srjo.redemption.R;

/**
 * The app-wide theme state: which theme the activities apply and whether a theme switch is
 * recreating them.
 */
public class Utils {

    /**
     * 1 is the light theme, 2 the dark one (the settings list adds 1 to its 0-based index).
     * ColorLoader.loadThemeTypePref overwrites it with the saved preference and falls back to this
     * value when nothing is saved yet.
     */
    public static int sTheme = 2;

    /**
     * Set by the settings screen right before it recreates the activity for a new theme, and
     * cleared by the player once it has been rebuilt.
     */
    public static boolean isChanging = false;

    /**
     * Must run before the activity inflates any view (BaseActivity calls it before
     * super.onCreate). Any value other than 1 gives the dark theme.
     */
    public static void onActivityCreateSetTheme(Activity activity) {
        if (sTheme == 1) {
            activity.setTheme(R.style.AppThemeLight);
        } else {
            activity.setTheme(R.style.AppThemeDark);
        }
    }
}
