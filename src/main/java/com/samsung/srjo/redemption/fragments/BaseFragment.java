/*
 * Base class for the app's dialog-capable fragments. It stores the host activity and child
 * fragment manager, and picks theme-dependent error drawables. It keeps the device language so
 * subclasses can detect a change, including across state restore. It hides the keyboard on pause
 * and releases downloading media at create and destroy. Subclasses that use a scrolling header
 * must call setImageHeight and setActionBarSize, then forward scroll offsets to onScrollChanged.
 * That method fades the toolbar, shows or clears the title, and moves the header image.
 */
package com.samsung.srjo.redemption.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.BaseActivity;
import com.samsung.srjo.redemption.activities.IntegrityCheckActivity;
import com.samsung.srjo.redemption.scroll.utilities.ScrollUtils;
import com.samsung.srjo.redemption.scroll.utilities.ViewHelper;
import com.samsung.srjo.redemption.services.IntegrityCheckService;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.view.ObservableScrollView;
import com.samsung.srjo.view.civ.MediaPlayerUtils;

import java.util.Locale;

public abstract class BaseFragment extends DialogFragment {
	protected boolean isPaused;
	/**
	 * Drawable ids for the no-connection and no-data states. They are 0 until setUpErrorResources
	 * runs in onCreate, then always point to the dark or light variant.
	 */
	protected int noConnectionResource = 0;
	protected int noDataFoundResource = 0;
	public BaseActivity activity;
	public FragmentManager fragmentManager;
	
	private static final String LANGUAGE_EXTRA = "language";
	/**
	 * Language code seen at creation or at the last isLanguageChanged(true) call. It is saved in
	 * onSaveInstanceState so a recreated fragment compares against the same value.
	 */
	private String lastLanguage;
	
	
	//Scroll variables
	private int mActionBarSize;
	private int mTitleTopPadding;
	/**
	 * Scroll distance at which the header is fully covered. If it stays 0, every onScrollChanged
	 * call yields alpha 0.
	 */
	protected int mImageHeight;
	private boolean mIsTitleVisible;
	
	public boolean onBackPressed() {
		return false;
	}

	/**
	 * Posts a zero-distance scrollBy to the view's queue 200 ms later. A null view is ignored.
	 */
	protected static void fixScrollingPos(final ObservableScrollView scrollView) {
		if (scrollView == null) {
			return;
		}
		scrollView.postDelayed(new Runnable() {

			@Override
			public void run() {
				scrollView.scrollBy(0, 0);
			}
		}, 200);
	}

	public static void showNewVersionDialog(AppCompatActivity activ) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.putExtras(IntegrityCheckService.prepareObsoleteVersionExtras());
		IntegrityCheckActivity.showNewVersionDialog(activ, intent);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(LANGUAGE_EXTRA, lastLanguage);
	}
	
	
	/**
	 * Restores the last saved language, or takes the current one on a fresh start
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// activity must be set before setUpErrorResources, which passes it to loadThemeTypePref.
		activity = (BaseActivity) getActivity();
		fragmentManager = getChildFragmentManager();
		setUpErrorResources();
		
		MediaPlayerUtils.getInstance().releaseIfDownloading();
		// A fresh start records the current language. A restore reuses the saved one, so a change
		// made while the fragment was gone is still reported.
		lastLanguage = savedInstanceState!=null?savedInstanceState.getString(LANGUAGE_EXTRA):Locale.getDefault().getLanguage();	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Subclasses that return false from isApplyDefaultTheme keep their layout's own
		// background.
		if (isApplyDefaultTheme()) {
			view.setBackgroundColor(Redemption.getInstance()
					.getColorLoader().getColorID(ColorType.BACKGROUND_COLOR_A0));
		}

	}

	public boolean isSameInstance(Parcelable data) {
		return false;
	}

	/**
	 * Override this method and return false to not apply the default background
	 */
	public boolean isApplyDefaultTheme() {
		return true;
	}
	
	protected boolean isLanguageChanged() {
		return isLanguageChanged(true);
	}
	
	/**
	 * Checks if the language is changed
	 * If a change is detected and doNotSetNewState is true,
	 * the new language is saved
	 * 
	 * @param doNotSetNewState true to save the new language
	 * @return true if the language differs from the last saved one
	 */
	protected boolean isLanguageChanged(boolean doNotSetNewState){
		// A null lastLanguage never equals the current code, so the result is true in that case.
		boolean isChanged = !Locale.getDefault().getLanguage().equalsIgnoreCase(lastLanguage);
		if (doNotSetNewState && isChanged){
			lastLanguage = Locale.getDefault().getLanguage(); 
		}
		return isChanged;
	}

	/**
	 * Returns true if the new extra is handled.
	 * 
	 * @param extra
	 * @return
	 */
	public boolean onNewExtra(final Bundle extra) {
		return false;
	}

	private void setUpErrorResources(){
		int themeType = Redemption.getInstance().getColorLoader()
				.loadThemeTypePref(activity);
		noConnectionResource = 0;
		// 1 is the dark theme
		if (themeType == 1) {
			noConnectionResource = R.drawable.ic_dark_no_internet;
			noDataFoundResource = R.drawable.dark_error_data;
		} else {
			noConnectionResource = R.drawable.ic_no_internet;
			noDataFoundResource = R.drawable.error_data;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Subclasses can read isPaused to skip UI work between onPause and onResume.
		isPaused = true;
		if (getView() != null) {
			// getView() is null when no view was created, so the keyboard is only hidden for a
			// live view.
			Utilities.hideKeyboard(getView());
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		isPaused = false;
	}
	
	@Override
	public void onDestroy() {
		MediaPlayerUtils.getInstance().releaseIfDownloading();
		super.onDestroy();
	}
	
	public boolean onBackPressedBase() {
		return onBackPressed();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar home button is treated as a back press on the host activity.
		if (item.getItemId() == android.R.id.home) {
			activity.onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs each time the activity is created, so the title starts hidden after recreation.
		resetAllFields();
	}
	
	protected void resetAllFields(){
		mIsTitleVisible = false;
	}
	
	
	/**
	 * Handle the scrolling events
	 * 
	 */

	protected float onScrollChanged(int scrollY, Toolbar toolbar,View header,final TextView title,String headerTitle) {
		// Set background color with alpha according to scroll.
		float alpha = 1 - (float) Math.max(0, mImageHeight - scrollY)
				/ mImageHeight;
		// alpha = 1 - max(0, height - scrollY) / height. For example, height 200 and scrollY 50
		// give 1 - 150/200 = 0.25, and scrollY 300 gives 1. A height of 0 produces 0/0 = NaN,
		// which is mapped to 0 here.
		if (Float.isNaN(alpha)){
			alpha = 0;
		}
		if (toolbar!=null){
			toolbar.setBackgroundColor(ScrollUtils.getColorWithAlpha(
					alpha, BaseActivity.getBaseColor()));
			
		}
	
		// handle title
		if (title!=null){
			handleTitleScroll(title, headerTitle, scrollY);
		}
		
		// move header image(parallax)
		if (header!=null){
			// Integer division moves the header at half the scroll speed: scrollY 101 gives a
			// translation of 50.
			ViewHelper.setTranslationY(header, scrollY / 2);

		}

		return alpha;
	}
	
	private void handleTitleScroll(TextView title,
			String headerTitle, int scrollY) {
		// Without a header title the TextView is left untouched.
		if (headerTitle == null) {
			return;
		}

		// At or past the image height the title text is shown with no top margin.
		if (scrollY >= mImageHeight) {
			title.setText(headerTitle);
			// Title is shown from now on.
			if (scrollY - mImageHeight > mActionBarSize) {
				// Align title to the actionbar if margin is more than actionbar
				// size
				int sizeCorrection = mActionBarSize;
			}
			setTextMargin(title, 0);
		} else if (scrollY < mImageHeight) {
			// Above the image height the title is cleared and pushed down by the action bar size.
			mIsTitleVisible = false;
			title.setText("");
			setTextMargin(title, mActionBarSize);

			return;
		}
	}
	
	private void setTextMargin(TextView title, int topMargin) {
		ViewGroup.MarginLayoutParams titleLP = (ViewGroup.MarginLayoutParams) title
				.getLayoutParams();
		// Layout params are only reapplied when the margin really changes, which avoids a relayout
		// request on every scroll event.
		if (titleLP.topMargin != topMargin) {
			titleLP.topMargin = topMargin;
			title.setLayoutParams(titleLP);
		}
	}
	
	public int getHeaderTitlePos() {
		// The top of R.id.linear_title is measured once and cached. A result of 0 counts as not
		// measured, so it is read again on the next call.
		if (mTitleTopPadding == 0 && getView() != null) {
			View titleBox = getView().findViewById(R.id.linear_title);
			// One time calculation
			if (titleBox != null) {
				mTitleTopPadding = titleBox.getTop();
			}
		}
		return mTitleTopPadding;
	}
	
	
	public int getActionBarSize() {
		return mActionBarSize;
	}

	public void setActionBarSize(int mActionBarSize) {
		this.mActionBarSize = mActionBarSize;
	}

	public void setImageHeight(int imageHeight) {
		this.mImageHeight = imageHeight;
	}

}
