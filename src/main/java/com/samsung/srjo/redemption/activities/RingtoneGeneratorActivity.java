/*
 * Hosts the ringtone cutter screen. onCreate reads an item, a path and a mode from the intent
 * extras and sets up the toolbar. It then adds a RingtoneCutterFragment built from those values
 * unless one with its tag already exists, as after recreation. The activity is also the
 * ActionCallBack given to FragmentHelper, and removes the error fragment when onActionClick finds
 * a connection.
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
import com.samsung.srjo.redemption.fragments.RingtoneCutterFragment;
import com.samsung.srjo.redemption.interfaces.ActionCallBack;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.FragmentHelper;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

public class RingtoneGeneratorActivity extends BaseActivity implements ActionCallBack {
    /**
     * These three keep their defaults (null, null, 0) when the intent has no extras, and are
     * passed as they are to the fragment.
     */
    private BaseItem mBaseItem;
    private String mPath;
    private int mMode;
    private FragmentHelper mFragmentHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringtone_picker);
        getIntentData();
        setUpActionBar();
        // This activity is passed in as the ActionCallBack.
        mFragmentHelper = new FragmentHelper(getSupportFragmentManager(), R.id.container, this);
        FragmentManager fManager = getSupportFragmentManager();
        // The tag check keeps a recreated activity from stacking a second cutter fragment.
        if (fManager.findFragmentByTag(RingtoneCutterFragment.TAG) == null) {
            fManager.beginTransaction().replace(R.id.container, RingtoneCutterFragment.newInstance(mBaseItem, mPath, mMode),RingtoneCutterFragment.TAG).commitAllowingStateLoss();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the screen; the event still goes on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void setUpActionBar() {
        Toolbar actionBar = UIUtils.setUpActionBar(this);
        colorToolbarItemsColor(actionBar);
        View divider = findViewById(R.id.item_separator);
        // Divider and title colours come from the colour loader for the current store type.
        divider.setBackgroundColor(Redemption.getInstance().getColorLoader()
                .getColorID(ColorType.DEFAULT_COLOR_A12, Redemption.getInstance().getStoreType()));
        int textColor = Redemption.getInstance().getColorLoader()
                .getColorID(ColorType.DEFAULT_COLOR_A0, Redemption.getInstance().getStoreType());
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.ringtone_cutter_activity_title));
            actionBar.setTitleTextColor(textColor);
        }
    }

    private void getIntentData() {
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                mBaseItem = bundle.getParcelable("param_item");
                // The path is read from the "param_store_type" key and the mode from "item_type".
                mPath = bundle.getString("param_store_type");
                mMode = bundle.getInt("item_type");
            }
        }
    }

    @Override
    public void onActionClick(View view) {
        // Without a connection the click does nothing and the error fragment stays.
        if (Utilities.isConnected(this)) {
            mFragmentHelper.removeErrorFragment();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }


}
