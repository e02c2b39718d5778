/*
 * Shows the settings screen and decides whether the home page must refresh when the user leaves
 * it. onCreate builds the toolbar from a stub, hides the search container, and colors the
 * separator and window background. The settings fragment reports through onChange whether a
 * refresh is needed, and the flag is kept in refreshHomePage. Both exit paths, back and the home
 * arrow, go through finishActivity. If the flag is set, finishActivity broadcasts
 * "subscription_state_changed" and then closes the screen with a fade.
 */
package com.samsung.srjo.redemption.activities;

import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.fragments.SettingsFragment;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

public class SettingsActivity extends BaseActivity implements SettingsFragment.ContentDisplayChange {
    public static final int SETTING_REQUEST_CODE = 5642;
    /**
     * Only onChange sets this flag, and finishActivity reads it to decide whether to broadcast.
     */
    private boolean refreshHomePage = false;

    //***************** lifeCycle methods ****************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // This must run after setContentView, because the toolbar stub is looked up in the layout
        // that call installs.
        setUpActionBar((ViewStub) findViewById(R.id.toolbar_stub));
        View view = findViewById(R.id.toolbar_separator);
        if (view != null) {
            view.setBackgroundColor(UIUtils.getSelectorColor());
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.action_settings);
        }
        // The window background takes the color from getBaseColor, so the area outside the layout
        // matches the screen.
        ColorDrawable colorDrawable = new ColorDrawable(getBaseColor());
        getWindow().setBackgroundDrawable(colorDrawable);
    }

    public Toolbar setUpActionBar(ViewStub stubToolBar) {
    	Toolbar toolbar = setUpToolbarFromStub(stubToolBar);

        // The null check lets toolbar layouts that have no search container work unchanged.
        View searchIndicator = findViewById(R.id.search_container);
        if (searchIndicator != null) {
            searchIndicator.setVisibility(View.GONE);
        }

        return toolbar;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This runs after the default back handling, so leaving with back still sends the refresh
        // broadcast and plays the fade.
        finishActivity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            // The up arrow shares the back path, so both exits send the same broadcast; super
            // still runs and its result is returned.
            finishActivity();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void finishActivity() {
        if (refreshHomePage) {
            Bundle extras = new Bundle();
            // The extra asks receivers to keep their scroll position while they refresh.
            extras.putBoolean("preserve_scroll", true);
            AppBroadcastManager.getInstance().sendBroadcast("subscription_state_changed", extras);
        }
        finish();
        overridePendingTransition(R.anim.fade_in_activity, R.anim.fade_out_activity);
    }

    @Override
    public void onChange(boolean needToRefresh) {
        // The last reported value wins: true followed by false means no broadcast is sent on exit.
        refreshHomePage = needToRefresh;
    }
}
