/*
 * Shows a MagazineItem full screen through a ViewPager whose adapter is built from it, and toggles
 * the system bars when a page is tapped. onCreate hides the bars first, registers a listener that
 * moves the transparent toolbar down 25 dp whenever the status bar comes back, then reads the item
 * and starting page from the intent. mVisible is shared state: hideSystemUI clears it,
 * showSystemUI sets it, and the tap listener reads it to choose which one to call. On API 21 and
 * up, a one-shot layout listener passes values derived from the pager's size to f.a.
 */
package com.samsung.srjo.redemption.activities;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.adapters.FullViewPagerAdapter;
import com.samsung.srjo.redemption.model.MagazineItem;
import com.samsung.srjo.redemption.themes.Utils;
import com.samsung.srjo.redemption.utilities.ui.AnimationUtils;
import com.samsung.srjo.redemption.utilities.ui.TintDrawable;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

import io.codetail.a.f;

/**
 * Full-screen activity that shows and hides the system UI (i.e.
 * status bar and navigation/system bar) with user interaction.
 */
public class FullViewPagerActivity extends BaseActivity {

    private ViewPager mViewPager;
    private FullViewPagerAdapter fullViewPagerAdapter;
    private Toolbar toolbar;
    /**
     * Read by the page tap listener to decide whether the next tap hides or shows the system bars.
     */
    private boolean mVisible;
    /**
     * Stays null when the intent carries no extras; it is passed to the adapter either way.
     */
    private MagazineItem mMagazineItem = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the activity opens with the bars hidden; on KitKat and
        // above this also sets mVisible to false.
        hideSystemUI();
        // setSystemUiVisibility replaces the whole flag set, so the light status bar flag for
        // theme 1 on API 23 and up is OR-ed into the current flags.
        if (Utils.sTheme == 1
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int flag = getWindow().getDecorView().getSystemUiVisibility();
            flag |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flag);
        }
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // FULLSCREEN cleared means the status bar is visible again, so the toolbar slides
                // down 25 dp; otherwise its top margin is reset to 0 at once, keeping the other
                // margins.
                if ((visibility & (View.SYSTEM_UI_FLAG_FULLSCREEN)) == 0) {
                    AnimationUtils.animateViewMarginTop(toolbar, UIUtils.convertDpToPixel(getResources(), 25));
                } else {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
                    mlp.setMargins(mlp.leftMargin, 0, mlp.rightMargin, mlp.bottomMargin);
                }
            }
        });
        setContentView(R.layout.activity_full_view_pager);
        setUpActionBar();
        // Defaults to the first page when the intent has no extras or no click origin.
        int clickOrigin = 0;
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle param = getIntent().getExtras();
            if (param != null) {
                mMagazineItem = param.getParcelable("param_item");
                clickOrigin = param.getInt("more_param_click_origin");
            }
        }
        fullViewPagerAdapter = new FullViewPagerAdapter(FullViewPagerActivity.this, mMagazineItem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVisible) {
                    hideSystemUI();
                } else {
                    showSystemUI();
                }
            }
        });

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(fullViewPagerAdapter);
        // Opens on the page the user came from; for example, an origin of 3 selects the fourth
        // page.
        mViewPager.setCurrentItem(clickOrigin);
        if (Build.VERSION.SDK_INT >= 21) {
            mViewPager.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
                    // Skipped if the activity is going away; the listener removes itself, so the
                    // work runs only once, after the first layout with real sizes.
                    if (!isDestroyed() && !isFinishing()) {
                        v.removeOnLayoutChangeListener(this);
                        // Diagonal of the pager; for example, 1080 by 1920 pixels gives about
                        // 2203.
                        float finalRadius = (float) Math.hypot(mViewPager.getWidth(), mViewPager.getHeight());
                        // Half the pager's x position and its full y position; with the pager at
                        // 0,0 both are 0.
                        int cx = (int) mViewPager.getX() / 2;
                        int cy = (int) mViewPager.getY();
                        f.a(mViewPager, cx,cy,0,finalRadius).a();
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes the activity, but the item is still passed to super and super's result is
            // returned.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Specs are recomputed for the new configuration before notifyDataSetChanged, so the
        // adapter rebinds with them.
        fullViewPagerAdapter.calculateImageSpecs();
        fullViewPagerAdapter.notifyDataSetChanged();
    }

    private void setUpActionBar() {
        toolbar = UIUtils.setUpActionBar(this);
        // Back arrow tinted white and mirrored in right-to-left layouts.
        TintDrawable.Builder tintDrawableBuilder = new TintDrawable.Builder(R.drawable.ic_back_material, this).mirrored(UIUtils.isLayoutDirectionRTL()).color(Color.WHITE);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(tintDrawableBuilder.build());
        }
        toolbar.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Below KitKat no flags are set and mVisible is left unchanged.
     */
    private void hideSystemUI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The LAYOUT_ flags keep content laid out behind the bars, so it does not shift when
            // they toggle; IMMERSIVE keeps the bars hidden across touches.
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            if (Utils.sTheme == 1
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                uiOptions |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            getWindow().getDecorView().setSystemUiVisibility(uiOptions);
            mVisible = false;
        }
    }

    private void showSystemUI() {
        mVisible = true;
        // Only layout flags are kept, so the bars reappear while content stays drawn behind them;
        // dropping FULLSCREEN also triggers the toolbar margin animation.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        if (Utils.sTheme == 1
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            uiOptions |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

}
