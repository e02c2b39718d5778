/*
 * Hosts the list of songs to pick a ringtone from. onCreate sets up a themed toolbar and adds a
 * PickerFragment under the tag "PickerFragment" unless one with that tag already exists, which
 * avoids a duplicate after recreation. The toolbar's home item closes the screen.
 */
package com.samsung.srjo.redemption.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.fragments.PickerFragment;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

public class RingtonePickerActivity extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringtone_picker);
        setUpActionBar();
        FragmentManager fManager = getSupportFragmentManager();
        if (fManager.findFragmentByTag("PickerFragment") == null) {
            fManager.beginTransaction().replace(R.id.container, PickerFragment.newInstance(),"PickerFragment").commitAllowingStateLoss();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the screen; the event is still passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void setUpActionBar() {
        Toolbar actionBar = UIUtils.setUpActionBar(this);
        colorToolbarItemsColor(actionBar);
        View divider = findViewById(R.id.item_separator);
        // Divider, title and subtitle colours come from the colour loader for the current store
        // type.
        divider.setBackgroundColor(Redemption.getInstance().getColorLoader()
                .getColorID(ColorType.DEFAULT_COLOR_A12, Redemption.getInstance().getStoreType()));
        int textColor = Redemption.getInstance().getColorLoader()
                .getColorID(ColorType.DEFAULT_COLOR_A0, Redemption.getInstance().getStoreType());
        if (actionBar != null) {
            actionBar.setTitle(R.string.ringtone_available_songs);
            actionBar.setTitleTextColor(textColor);
            actionBar.setSubtitleTextColor(textColor);
        }
    }

}
