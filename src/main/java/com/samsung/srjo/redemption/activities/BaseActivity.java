/*
 * Shared base for the app's activities. Before creation it applies the stored theme and system bar
 * colors, and it routes the back key through the attached fragments. It also keeps per-activity
 * state such as isActive and the login-while-payment flag. On devices older than Oreo, onPause
 * records the associated account and onResume compares against it, logging out and resyncing when
 * it changed. onActivityResult dispatches by request code, including the write-settings flow
 * started by requestPermissionsWriteSettings, which stores the item id the later result needs.
 * When the home activity is destroyed it saves player progress and flushes the HTTP cache.
 */
package com.samsung.srjo.redemption.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.analytics.enums.Scope;
import com.samsung.srjo.redemption.dao.StoreDao;
import com.samsung.srjo.redemption.dao.SyncDao;
import com.samsung.srjo.redemption.dao.SyncManager;
import com.samsung.srjo.redemption.fragments.BaseFragment;
import com.samsung.srjo.redemption.fragments.HomeFragment;
import com.samsung.srjo.redemption.fragments.MusicPlayerFragment;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.scroll.utilities.ScrollUtils;
import com.samsung.srjo.redemption.services.MusicPlaybackService;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.themes.Utils;
import com.samsung.srjo.redemption.utilities.ActionHelper;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.PermissionsManager;
import com.samsung.srjo.redemption.utilities.SamLogger;
import com.samsung.srjo.redemption.utilities.SamNotificationManager;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.redemption.utilities.SamsungAccountManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.view.civ.MediaPlayerUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public abstract class BaseActivity extends AppCompatActivity {

    private static final String TAG = BaseActivity.class.getSimpleName();
    protected FragmentManager mFragmentManager;
    /**
     * Passed to logout when onResume detects an account change; onResume resets it to false at its
     * end, so a value set before leaving the activity only counts for the next resume.
     */
    protected boolean loginWhilePayment = false;
    private ProgressDialog progressDialog;
    private int mActionBarSize;
    /**
     * True from onCreate or onResume until onPause; read through isActive().
     */
    protected boolean isActive;
    /**
     * Item id saved by requestPermissionsWriteSettings and read back when result code 102 arrives.
     */
    private String libraryItemId;

    /**
     * Same as the two-argument form with themeType 0, which follows the global theme.
     */
    public static Toolbar setUpToolbarFromStub(ViewStub stub) {
        return setUpToolbarFromStub(stub, 0);
    }

    /**
     * Inflates the stub with a toolbar layout, installs it as the action bar and gives it a
     * transparent background. themeType 0 picks R.layout.toolbar when Utils.sTheme is 2 and
     * toolbar_light otherwise; 2 forces R.layout.toolbar and any other value gives toolbar_light.
     * The stub's context must be an AppCompatActivity because of the cast, and a null stub returns
     * null without inflating.
     */
    public static Toolbar setUpToolbarFromStub(ViewStub stub, int themeType) {
        if (stub == null) return null;
        if (themeType == 0) {
            if (Utils.sTheme == 2) {
                stub.setLayoutResource(R.layout.toolbar);
            } else {
                stub.setLayoutResource(R.layout.toolbar_light);
            }
        } else if (themeType == 2) {
            stub.setLayoutResource(R.layout.toolbar);
        } else {
            stub.setLayoutResource(R.layout.toolbar_light);
        }
        stub.inflate();

        Toolbar toolbar = UIUtils.setUpActionBar((AppCompatActivity) stub.getContext());
        // Alpha 0 makes the base color fully transparent, so the toolbar starts with no visible
        // background.
        if (toolbar != null)
            toolbar.setBackgroundColor(ScrollUtils.getColorWithAlpha(0, getBaseColor()));
        return toolbar;
    }

    public static int getBaseColor() {

        return Redemption.getInstance().getColorLoader().getColorID(ColorType.BACKGROUND_COLOR_A0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // isActive and the theme work in handleOnCreate run before super.onCreate, so theme and
        // window colors are set ahead of the platform's own creation steps.
        isActive = true;
        handleOnCreate();
        super.onCreate(savedInstanceState);
    }

    /**
     * Dismisses any open buy dialog and loads and applies the stored theme unless a subclass turns
     * that off. It then colors the bars, caches the fragment manager and stores the device's ISO3
     * language under "locale".
     */
    @SuppressLint("NewApi")
    private void handleOnCreate() {

        Redemption.getInstance().getIAPManager().dismissBuyDialog();

        if (isApplyDefaultTheme()) {

            Redemption.getInstance().getColorLoader().loadThemeTypePref(this);
            Utils.onActivityCreateSetTheme(this);
        }

        // On Marshmallow and later, both bars take the status bar color for the current store
        // type. Visibility flags are reset to 0 first so no light flags remain from before, and
        // the light-bar flags are then added only when sTheme is 1.
        if (Utilities.isMarshmallow()) {
            int statusbarColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.STATUS_BAR_A0, Redemption.getInstance().getStoreType());
            getWindow().setStatusBarColor(statusbarColor);
            getWindow().setNavigationBarColor(statusbarColor);
            getWindow().getDecorView().setSystemUiVisibility(0);
            if (Utils.sTheme == 1) {
                int flags = getWindow().getDecorView().getSystemUiVisibility() |
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                        View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                getWindow().getDecorView().setSystemUiVisibility(flags);
            }
        }

        mFragmentManager = getSupportFragmentManager();
        SamPreferencesManager.getInstance().setStringValueForKey("locale", Locale.getDefault().getISO3Language(), true);
    }

    @Override
    public void onDestroy() {

        // Only the home activity saves player state. The media player's time offset goes to
        // extra_current_progress; with notifications enabled it also stores whether the player
        // fragment is attached, and with notifications off it releases the shared player instead.
        if (this instanceof HomeDistributorActivity) {
            if (MusicPlaybackService.sMusicService != null && MusicPlaybackService.sMusicService.getMediaPlayer() != null) {
                SamPreferencesManager.getInstance().setLongForKey("extra_current_progress", MusicPlaybackService.sMusicService.getMediaPlayer().getTimeOffset(), true);
            }
            SamNotificationManager notificationManager = new SamNotificationManager(this);
            if (notificationManager.areNotificationsEnabled()) {
                SamPreferencesManager.getInstance().setBooleanValueForKey("open_player_with_recent", isPlayerVisible());
            } else {
                MediaPlayerUtils.getInstance().release();
            }
        }
        // super.onDestroy runs whether or not the cache flush throws an IOException.
        try {
            // Both the client and its cache are checked, since either may be absent.
            if (Redemption.getInstance().getOkHttpClient() != null && Redemption.getInstance().getOkHttpClient().getCache() != null) {
                Redemption.getInstance().getOkHttpClient().getCache().flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Back goes first to the player fragment found by tag, then to only the topmost visible
     * BaseFragment that is not the player; if neither consumes it, the default handling runs.
     */
    @Override
    public void onBackPressed() {

        List<Fragment> fragments = mFragmentManager.getFragments();
        BaseFragment bf;
        Fragment fragment;
        boolean handled = false;

        if (fragments != null && !fragments.isEmpty()) {

            //let the player fragment handle back first
            MusicPlayerFragment mpf = (MusicPlayerFragment) mFragmentManager.findFragmentByTag("MusicPlayerFragment");
            if (mpf != null) {
                handled = mpf.onBackPressedBase();
                if (handled) {
                    return;
                }
            }

            //otherwise the topmost visible base fragment gets it
            for (int i = fragments.size() - 1; i >= 0; i--) {
                fragment = fragments.get(i);
                // The loop stops at the first match, so with visible fragments [Home, List] only
                // List is asked, and Home is skipped even if List returns false.
                if (fragment instanceof BaseFragment && fragment.isVisible() && !(fragment instanceof MusicPlayerFragment)) {
                    bf = (BaseFragment) fragment;
                    handled = bf.onBackPressedBase();
                    break;
                }
            }

            if (handled) {
                return;
            }
        }
        // Exceptions from the default back handling are logged and swallowed so the navigation
        // refresh below still runs.
        try {
            super.onBackPressed();
        } catch (Exception e) {

            SamLogger.debug("BaseActivity", e.getMessage());
        }

        // After the default handling, if the first fragment in the list is a HomeFragment its
        // navigation is rebuilt.
        if (mFragmentManager != null && mFragmentManager.getFragments().size() > 0) {

            Fragment found = mFragmentManager.getFragments().get(0);
            if (found instanceof HomeFragment) {
                ((HomeFragment) found).rebuildNavigation();
            }
        }
    }

    /**
     * Dismiss errors are ignored and the reference is cleared in every case, so a later
     * isProgressDialogShowing returns false.
     */
    public void hideProgressDialog() {

        if (isProgressDialogShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                //ignored
            }
        }

        progressDialog = null;
    }

    public boolean isProgressDialogShowing() {

        return progressDialog != null && progressDialog.isShowing();
    }

    /**
     * With no color argument, it sets the toolbar background to the store's background color and
     * tints the back arrow with the default color. With one or more arguments only the first is
     * used as the arrow tint and the background is left as it is; for example,
     * colorToolbarItemsColor(tb, red) only tints the arrow red.
     */
    public void colorToolbarItemsColor(Toolbar toolbar, Integer... themeColorId) {

        int colorId;
        if (themeColorId.length == 0) {
            toolbar.setBackgroundColor(Redemption.getInstance().getColorLoader().getColorID(ColorType.BACKGROUND_COLOR_A0, Redemption.getInstance().getStoreType()));
            colorId = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A0, Redemption.getInstance().getStoreType());
        } else {
            colorId = themeColorId[0];
        }

        UIUtils.colorizeToolbarBackArrow(toolbar, colorId);
    }

    /**
     * Subclasses return false to skip loading and applying the stored theme in handleOnCreate.
     */
    public boolean isApplyDefaultTheme() {

        return true;
    }

    /**
     * Starts fragment id 4 through HomeDistributorActivity, passing the group, the header text as
     * param_id and click origin 3.
     */
    public void startMoreActivity(ItemsGroup entryItem, String headerTitleText) {

        Bundle bundle = new Bundle();

        bundle.putParcelable("param_group", entryItem);
        bundle.putInt("more_param_click_origin", 3);
        bundle.putInt("fragment_id", 4);
        bundle.putString("param_id", headerTitleText);
        HomeDistributorActivity.startProperFragment(this, bundle);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The menu key is consumed here, so the platform's default menu handling never sees it.
        if ((keyCode == KeyEvent.KEYCODE_MENU)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Results are checked in a fixed order. Code 150 re-allows password confirmation, logs success
     * or failure and hands the data to the account manager's static handler; every result then
     * goes to the account manager instance. Code 102 queries the saved library item when the
     * write-settings permission is granted, whatever the result code. Only after that are non-OK
     * results dropped, so code 101 syncs the ringtone only on RESULT_OK.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 150) {
            Redemption.getInstance().setConfirmPasswordAllowed(true);
            if (resultCode == RESULT_OK) {
                ActionHelper.add(this, "", "action_account_selection", "success", Scope.NOT_SET);
            } else {
                ActionHelper.add(this, "", "action_account_selection", "failed", Scope.NOT_SET);
            }
            SamsungAccountManager.handleOnActivityResult(data);
        }
        SamsungAccountManager.getInstance().handleOnActivityResult(this, requestCode, resultCode, data);

        if (requestCode == 102 && Settings.System.canWrite(this)) {
            StoreDao.getInstance().getLibraryItem("item_id=?", new String[]{libraryItemId});
        }

        if (resultCode != RESULT_OK) return;
        if (requestCode == 101) {
            try {
                // Any exception, including one from a null data intent, is printed and swallowed.
                Utilities.ringtoneSync(this, data.getData());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    public int getActionBarSize() {

        return mActionBarSize;
    }

    public void setActionBarSize(int mActionBarSize) {

        this.mActionBarSize = mActionBarSize;
    }
    /**
     * Stores the intent's param_id so the result handler can query that item once the user
     * returns, then starts the intent with request code 102.
     */
    public void requestPermissionsWriteSettings(Intent intent) {

        libraryItemId = intent.getStringExtra("param_id");
        startActivityForResult(intent, 102);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionsManager.handleOnRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    public FragmentManager getCurrentFragmentManager() {

        return mFragmentManager;
    }


    /**
     * If READ_PHONE_STATE is not granted, finishes this activity and those below it with the same
     * affinity, then restarts from LauncherActivity.
     */
    public void checkPermissionIfChanged() {
        if (!PermissionsManager.isGranted(this, Manifest.permission.READ_PHONE_STATE)) {
            finishAffinity();
            startActivity(new Intent(this, LauncherActivity.class));
        }
    }

    @Override
    public void onPause() {

        super.onPause();
        MediaPlayerUtils.getInstance().releaseIfDownloading();
        isActive = false;
        // Before Oreo, the current account email is saved as recent_account, with null stored as
        // an empty string, for onResume to compare against.
        if (!Utilities.isOreo()) {
            String accName = SamsungAccountManager.getInstance().getAssociatedEmail();
            if (accName == null) {
                accName = "";
            }
            SamPreferencesManager.getInstance().setStringValueForKey("recent_account", accName, true);
        }
    }

    @Override
    protected void onResume() {

        // Downloading playback is released both here, before super.onResume, and in onPause.
        MediaPlayerUtils.getInstance().releaseIfDownloading();
        super.onResume();
        isActive = true;
        if (!Utilities.isOreo()) {
            String recentAccount = SamPreferencesManager.getInstance().getStringValue("recent_account", null);
            if (!TextUtils.isEmpty(recentAccount)) {
                String accName = SamsungAccountManager.getInstance().getAssociatedEmail();
                if (accName == null) {
                    accName = "";
                }
                if (!accName.equalsIgnoreCase(recentAccount)) {
                    Redemption.getInstance().logout(isLoginWhilePayment());
                    AppBroadcastManager.getInstance().sendBroadcast("com.samsung.srjo.redemption.finish_profile_activity");
                    SamPreferencesManager.getInstance().setStringValueForKey("recent_account", accName, true);
                    SyncDao.getInstance().clearUserData();
                    SyncDao.getInstance().saveLastUpdateTime(0);
                    SyncManager.getInstance().sync(SyncManager.SyncMode.GET);
                }
            }
        }
        // Reset after every resume, once the logout above has read it.
        setLoginWhilePayment(false);
    }

    public boolean isLoginWhilePayment() {
        return loginWhilePayment;
    }

    public void setLoginWhilePayment(boolean loginWhilePayment) {
        this.loginWhilePayment = loginWhilePayment;
    }

    /**
     * True whenever a fragment tagged MusicPlayerFragment is found, whether or not it is shown;
     * false before the fragment manager is set.
     */
    public boolean isPlayerVisible() {

        if (mFragmentManager != null) {
            return mFragmentManager.findFragmentByTag("MusicPlayerFragment") != null;
        }
        return false;
    }

    public boolean isActive() {

        return isActive;
    }
}
