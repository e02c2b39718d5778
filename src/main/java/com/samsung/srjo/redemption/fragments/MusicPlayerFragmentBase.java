/*
 * Shared base for the music player fragments: it loads theme colors in onCreate, then takes the
 * bottom sheet behavior, its callback and the layout views from the hosting
 * HomeDistributorActivity in onViewCreated. It also exposes the shuffle and repeat modes from
 * MediaPlayerUtils and a fallback Context. onViewCreated depends on the activity field that
 * onCreate sets.
 */
package com.samsung.srjo.redemption.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetBehavior;
import android.view.View;

import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.HomeDistributorActivity;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.services.MusicPlaybackService;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.SamLogger;
import com.samsung.srjo.view.civ.MediaPlayerUtils;

public abstract class MusicPlayerFragmentBase extends BaseFragment {

    public static final String TAG = "MusicPlayerFragmentBase";
    protected final Handler mHandlerUI = new Handler();
    protected Context serviceContext;
    protected HomeDistributorActivity activity;
    protected BottomSheetBehavior bottomSheetBehavior;
    protected PlaylistFragment mPlaylistFragment;
    protected BottomSheetBehavior.BottomSheetCallback sheetCallback;
    /**
     * Fixed to 20 in onCreate.
     */
    protected int morePageSize;
    protected int defaultColor;
    protected int defaultColor38;
    protected int accentColor;
    protected int accentColorMainStore;
    protected int accentColorMainStoreA38;
    protected int defaultColor54;
    protected int defaultColor87;
    protected View bottomSheetView;
    protected View mainDecorView;

    protected static int getShuffleMode() {
        return MediaPlayerUtils.getShuffleMode();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if the fragment is hosted by any other activity type.
        activity = (HomeDistributorActivity) getActivity();

        setThemeColor();
        morePageSize = 20;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These objects belong to the activity; the fragment only keeps references to them.
        bottomSheetBehavior = activity.getBottomSheetBehavior();
        sheetCallback = activity.getSheetCallback();
        mainDecorView = activity.getCoordinatorLayout();
        bottomSheetView = activity.getBottomSheetView();
    }

    private void setThemeColor() {
        StoreType type = StoreType.MUSIC;
        // Accent colors are loaded for the MUSIC and MAIN store types; default colors use the
        // loader overload with no store type, at the levels named by each ColorType.
        accentColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, type);
        accentColorMainStore = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, StoreType.MAIN);
        accentColorMainStoreA38 = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A38, StoreType.MAIN);

        defaultColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A0);
        defaultColor38 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A38);
        defaultColor54 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A54);
        defaultColor87 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A87);
    }

    protected int getRepeatMode() {
        return MediaPlayerUtils.getRepeatMode();
    }

    /**
     * Picks the first non-null of activity, serviceContext and the static sMusicService, so a
     * Context is found even with no activity attached; it returns null if all three are null.
     */
    public Context getProperContext() {
        SamLogger.appendLog2(TAG, "getProperContext() called");
        return activity == null ? serviceContext == null ? MusicPlaybackService.sMusicService : serviceContext : activity;
    }
}
