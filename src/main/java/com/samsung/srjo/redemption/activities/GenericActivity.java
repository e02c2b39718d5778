/*
 * Serves as a base for screens that show one fragment under a toolbar. onCreate inflates the
 * shared layout, builds the toolbar from its stub and colours the separator below it. onPostCreate
 * then places the fragment from getFragment, tagged with getTag, in the items container.
 * Subclasses may override showHomeAsUp, setUpActionBar or setupToolbarBottomSeparator to change
 * the toolbar.
 */
package com.samsung.srjo.redemption.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.interfaces.GenericActivityInterface;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

public abstract class GenericActivity extends BaseActivity implements GenericActivityInterface {

    /*-------------------------------------------------------------------------------------
    ---------------------------------------------------------------------------------------
    ACTIVITY LIFECYCLE METHODS
    ---------------------------------------------------------------------------------------
    -------------------------------------------------------------------------------------*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic);

        // Must come after setContentView, because the stub and the separator are looked up in the
        // inflated layout.
        ViewStub actionBarStub = (ViewStub) findViewById(R.id.toolbar_stub);
        setUpActionBar(actionBarStub);
        View itemSeparator = findViewById(R.id.item_separator);
        setupToolbarBottomSeparator(itemSeparator);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onCreate and onStart have finished, so any subclass setup is
        // complete before getFragment is called.
        initContentFragment();
    }

    public Toolbar setUpActionBar(final ViewStub actionBarStub) {
        final Toolbar toolbar = setUpToolbarFromStub(actionBarStub);
        if (getSupportActionBar() != null) {
            // The Up arrow appears only when showHomeAsUp returns true, which is the default.
            getSupportActionBar().setDisplayHomeAsUpEnabled(showHomeAsUp());
        }
        final View searchView = findViewById(R.id.search_container);
        // The layout may lack a search container; when one is present, it is hidden.
        if (searchView != null) {
            searchView.setVisibility(View.GONE);
        }
        return toolbar;
    }

    public void setupToolbarBottomSeparator(View itemSeparator) {
        // Tints the line under the toolbar with the selector colour from UIUtils.
        itemSeparator.setBackgroundColor(UIUtils.getSelectorColor());
    }

    /*-------------------------------------------------------------------------------------
    --------------------------------------------------------------------------------------
    FRAGMENT LOGIC METHODS
    --------------------------------------------------------------------------------------
    -------------------------------------------------------------------------------------*/

    private void initContentFragment() {
        // After a restore, the fragment manager already holds the restored fragment, so adding
        // only when the container is empty avoids a second copy.
        if (mFragmentManager.findFragmentById(R.id.items_container) == null) {
            // commitAllowingStateLoss avoids an exception if state was already saved, but this
            // transaction can then be lost on a later restore.
            mFragmentManager
                    .beginTransaction().replace(R.id.items_container, getFragment(), getTag()).commitAllowingStateLoss();
        }

    }


    /*-------------------------------------------------------------------------------------
    --------------------------------------------------------------------------------------
    UI INTERACTION METHODS
    --------------------------------------------------------------------------------------
    -------------------------------------------------------------------------------------*/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // super.onBackPressed runs the inherited back handling directly, skipping any
                // onBackPressed override in a subclass; returning true marks the item as handled.
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }
    /*-------------------------------------------------------------------------------------
    --------------------------------------------------------------------------------------
    UTILITIES
    --------------------------------------------------------------------------------------
    -------------------------------------------------------------------------------------*/

    public boolean showHomeAsUp() {
        // Subclasses return false to hide the Up arrow.
        return true;
    }

}
