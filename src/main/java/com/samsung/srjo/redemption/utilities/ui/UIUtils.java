/*
 * Static helpers shared by the app's views for screen metrics, item sizing, tinting, shaped
 * backgrounds, toasts, a notice dialog and download-button state. Sizing goes through
 * getScreenSize, isTablet, isLandscape and getScreenInchSize. These feed getNumberOfColumns and
 * getLayoutMargin, and getItemWidthBasedOnLayoutMode combines them into a pixel width per item.
 * Colors come from the color loader of the Redemption application instance, keyed by ColorType and
 * StoreType, and become ColorStateLists or DrawableManager backgrounds. The only mutable shared
 * field is a main-looper Handler for toasts; the button-sync methods read and update the
 * application's download manager and purchase state.
 */
package com.samsung.srjo.redemption.utilities.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.LayoutMode;
import com.samsung.srjo.redemption.enums.LibraryType;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.enums.StreamLayoutType;
import com.samsung.srjo.redemption.iap.TransactionsManager;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.MagazineItem;
import com.samsung.srjo.redemption.model.MusicItem;
import com.samsung.srjo.redemption.model.RingtoneItem;
import com.samsung.srjo.redemption.model.UseType;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.themes.Utils;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.view.civ.RoundedProgressView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

/**
 * All members are static. Display state is read from the Redemption application instance on each
 * call, so results follow the configuration at call time rather than values captured once.
 */
@SuppressWarnings({"deprecation", "JniMissingFunction", "WeakerAccess", "ResultOfMethodCallIgnored"})
public class UIUtils {

	// State specs used by getColorStateList. The empty spec matches every state, so it must stay
	// last in a spec list or it would hide the specific states after it.
	private static final int[] DEF_STATE = new int[]{};
	private static final int[] PRESSED_STATE =
			new int[]{android.R.attr.state_pressed};
	private static final int[] ACTIVATED_STATE =
			new int[]{android.R.attr.state_activated};
	private static final int[] FOCUSED_STATE =
			new int[]{android.R.attr.state_focused};
	private static final int[] CHECKED_STATE =
			new int[]{android.R.attr.state_checked};

	// Bound to the main looper so showToast can be called from worker threads while the toast
	// itself is always shown on the UI thread.
	private static Handler sHandler = new Handler(Looper.getMainLooper());

	// Shows a non-cancelable dialog with a WebView page loaded from URL and a "don't show again"
	// check box, at most once per run. It returns early on a null URL or when the per-run
	// preference is already set.
	public static void showTerminationDialog(final Context context, String URL) {
		if (URL == null) {
			return;
		}

		if (SamPreferencesManager.getInstance()
				.getBooleanValueForKey("EXTRA_TERMINATION_NOTIFICATION_THIS_RUN", false)) {
			return;
		}

		final LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		final WebView page = new WebView(context);
		// JavaScript is needed because onPageFinished calls the page's showContent function;
		// caching is off so the page is fetched fresh each time.
		page.getSettings().setJavaScriptEnabled(true);
		page.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		// Returning true consumes long presses, and long-click is also disabled, so no selection
		// or context menu appears over the page.
		page.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				return true;
			}
		});
		page.setLongClickable(false);
		page.loadUrl(URL);

		page.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// mailto links go to an external mail app through ACTION_SENDTO, and a missing
				// handler is only logged. Every other URL loads in the same WebView. Returning
				// true in both cases keeps the WebView from handling navigation itself.
				if (url.startsWith("mailto:")) {
					Intent mIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
					try {
						context.startActivity(mIntent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				} else {
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onPageFinished(final WebView view, String url) {
				// Asks the page to show the block for the device language. For example, locale
				// language "en" produces the call showContent('en_data').
				view.evaluateJavascript(" showContent('" + Locale.getDefault().getLanguage() + "_data');" ,
						new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String value) {
						// After a 300 ms delay on the calling thread's looper, the WebView
						// switches to weight 1 with zero height so it takes the space left above
						// the check box; invalidate then redraws the container.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
										view.getLayoutParams();
								params.weight = 1;
								params.height = 0;
								view.setLayoutParams(params);
								linearLayout.invalidate();
							}
						}, 300);
					}
				});
			}
		});

		final CheckBox checkBox = new CheckBox(context);
		checkBox.setText(R.string.dont_show_again);
		// The check box and the dialog's button share the main store's A0 accent color; tintView
		// applies it to the check box as a button tint.
		int checkBoxCustomColor =
				Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, StoreType.MAIN);
		UIUtils.tintView(checkBox, checkBoxCustomColor);
		linearLayout.addView(page);
		linearLayout.addView(checkBox);

		// The per-run flag is set before the dialog is shown, so a second call in the same run
		// returns at the check above even while this dialog is still open.
		SamPreferencesManager.getInstance()
				.setBooleanValueForKey("EXTRA_TERMINATION_NOTIFICATION_THIS_RUN", true);

		// sTheme value 2 selects the dark dialog style and any other value the light one. Because
		// the dialog is not cancelable, the acknowledge button is the only way to close it.
		AlertDialog dialog = new AlertDialog.Builder(context, Utils.sTheme == 2 ?
				R.style.OpenSourceDialogStyleDark : R.style.OpenSourceDialogStyleLight)
				.setView(linearLayout)
				.setCancelable(false)
				.setNegativeButton(R.string.ack, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Only a ticked box writes EXTRA_TERMINATION_NOTIFIED; closing without it
						// leaves that key as it was.
						if (checkBox.isChecked()) {
							SamPreferencesManager.getInstance()
									.setBooleanValueForKey("EXTRA_TERMINATION_NOTIFIED", true);
						}
						dialogInterface.dismiss();
					}
				})
				.create();
		dialog.show();
		// Button styling runs after show() so it acts on the dialog as displayed.
		Utilities.DialogUtils.stylingDialogButtons(dialog, android.app.AlertDialog.BUTTON_NEGATIVE,
				checkBoxCustomColor);
	}

	// Divides by densityDpi/160. At 480 dpi, 90 px gives 30 dp, and 2 px gives 0.67 dp, which is
	// raised to 1 so a visible size never becomes zero. Zero stays 0, and other fractions truncate
	// toward zero.
	public static int convertPixelsToDp(Resources resources, float px) {
		float densityDPI = resources.getDisplayMetrics().densityDpi;
		float dp = px / (densityDPI / 160f);
		return dp > 0 && dp < 1 ? 1 : (int) dp;
	}

	// Applies the platform's dp scaling, then rounds to the nearest pixel. At density 3.0, 8 dp
	// gives 24 px; at 1.5, 2.5 dp gives 3.75 px and returns 4.
	public static int convertDpToPixel(Resources resources, float pixelDP) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				pixelDP, resources.getDisplayMetrics()));
	}

	// getScreenWidth reads index 0 and getScreenHeight reads index 1 of the array cached by
	// ResourcesCache.
	public static int[] getScreenSize(Context context) {
		return ResourcesCache.getInstance(context).getScreenSize();
	}

	public static int getScreenHeight(Context context) {
		return getScreenSize(context)[1];
	}

	public static int getScreenWidth(Context context) {
		return getScreenSize(context)[0];
	}

	// Reads the application's current configuration, so the result is the orientation at call
	// time, not that of any particular Context.
	public static boolean isLandscape() {
		return Redemption.getInstance().getResources().getConfiguration().orientation ==
				android.content.res.Configuration.ORIENTATION_LANDSCAPE;
	}


	public static boolean isTablet() {
		return ResourcesCache.getInstance(Redemption.getInstance()).isTablet();
	}

	public static boolean isLayoutDirectionRTL() {
		return Redemption.getInstance().getResources().getConfiguration().
				getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
	}

	// Takes layout mode, media type, item type and visible column count from the group; the
	// visible column count only matters for GENERIC items.
	public static int getItemWidthBasedOnLayoutMode(Context context, ItemsGroup group,
	                                                StreamLayoutType streamLayoutType) {
		return getItemWidthBasedOnLayoutMode(context, group.getLayoutModeEnum(),
				streamLayoutType,
				group.getMediaType(), group.getItemTypeEnum(), group.getVisibleColumns());
	}

	// Passes a span count of 0, which fits non-GENERIC item types because they take their count
	// from getNumberOfColumns.
	public static int getItemWidthBasedOnLayoutMode(Context context, LayoutMode mode,
	                                                StreamLayoutType streamLayoutType,
	                                                MediaType mediaType,
	                                                ItemType itemType) {
		return getItemWidthBasedOnLayoutMode(context, mode, streamLayoutType, mediaType,
				itemType, 0);
	}

	// Computes the width available to one row for the mode, then divides it by the column count.
	// Example: GRID on a 1080 px portrait phone with 3 columns, assuming general_8_dp is 24 px.
	// Gaps are 2 × 24 = 48, 6 dp is 18 px and the margins are 24 + 24, so (1080 − 48 − 18 − 48) /
	// 3 = 322.
	public static int getItemWidthBasedOnLayoutMode(Context context, LayoutMode mode,
	                                                StreamLayoutType streamLayoutType,
	                                                MediaType mediaType,
	                                                ItemType itemType, int spanCount) {
		Resources resources = context.getResources();
		int screenWidth = UIUtils.getScreenWidth(context);
		int screenHeight = UIUtils.getScreenHeight(context);
		int width ;
		int columnNumber;

		// GENERIC items use the caller's span count, scaled by the aspect ratio in landscape. For
		// example, 1920 × 1080 with span count 2 gives 1920 / 1080 × 2 = 3.55, truncated to 3. The
		// count must end up positive because the width is divided by it.
		if (itemType != ItemType.GENERIC) {
			columnNumber = UIUtils.getNumberOfColumns(context, mode, streamLayoutType, mediaType);
		} else {
			columnNumber = spanCount;
			if (UIUtils.isLandscape()) {
				columnNumber = (int) ((float) screenWidth / screenHeight * spanCount);
			}
		}
		// One general_8_dp gap sits between each pair of columns, so a single column has no gap.
		int columnSpace = (columnNumber - 1) * resources.getDimensionPixelSize(R.dimen.general_8_dp);
		if (mode == LayoutMode.GRID) {
			// An extra 2 dp per column and the grid margin on both sides are subtracted before the
			// width is split.
			width = screenWidth - columnSpace -
					UIUtils.convertDpToPixel(resources, (columnNumber * 2)) -
					UIUtils.getLayoutMargin(LayoutMode.GRID) -
					UIUtils.getLayoutMargin(LayoutMode.GRID);
		} else if (mode == LayoutMode.FLIP) {
			// Phones show FLIP cards at 80% of screen width, while playlists and single pages take
			// the full width in one column. columnSpace was already computed from the earlier
			// column count and is not recomputed here.
			float factor = 0.8f;
			if (itemType == ItemType.PLAYLIST || itemType == ItemType.SINGLE_PAGE) {
				factor = 1f;
				columnNumber = 1;
			}
			width = (int) (screenWidth * factor - columnSpace);

			// Tablets narrow ordinary FLIP cards to 60% of the width in landscape and 50% in
			// portrait.
			if (UIUtils.isTablet() &&
					itemType != ItemType.PLAYLIST && itemType != ItemType.SINGLE_PAGE) {
				if (UIUtils.isLandscape()) {
					width = (int) (screenWidth * 0.6 - columnSpace);
				} else {
					width = (int) (screenWidth * 0.5 - columnSpace);
				}
			}

			// Playlists and single pages lose the FLIP margin on both sides, which on a phone is 2
			// × general_16_dp.
			if (itemType == ItemType.PLAYLIST || itemType == ItemType.SINGLE_PAGE) {
				width = width - UIUtils.getLayoutMargin(LayoutMode.FLIP) * 2;
			}
		} else if (mode == LayoutMode.FLIP_GRID) {
			// FLIP_GRID ignores columnSpace and only subtracts general_16_dp before the division.
			width = screenWidth - resources.getDimensionPixelSize(R.dimen.general_16_dp);
		} else if (mode == LayoutMode.LIST && itemType == ItemType.CURATOR) {
			// Curator lists give each row 20% of the screen width before the division.
			width = (int) (screenWidth * 0.2);
		} else {
			// All remaining modes use 90% of the width left after general_16_dp, minus the column
			// gaps.
			width = (int) ((screenWidth - (resources.getDimensionPixelSize(R.dimen.general_16_dp))) * 0.9) - columnSpace;
		}

		return width / columnNumber;
	}

	// Starts from list_number_of_columns and switches to 2 for LIST in landscape outside group and
	// library streams. It then overrides the count for GRID, HORIZONTAL_CARD, FLIP and FLIP_GRID;
	// other modes keep the earlier value. Only the first media type is checked, and only RINGTONE
	// changes the choice.
	public static int getNumberOfColumns(Context context, LayoutMode mode, StreamLayoutType type, MediaType... mediaTypes) {
		Resources resources = context.getResources();
		int result = resources.getInteger(R.integer.list_number_of_columns);
		boolean mIsTablet = UIUtils.isTablet();
		boolean mIsLandscape = UIUtils.isLandscape();
		// Only a floored diagonal of exactly 12 selects the 12-inch values, so a 12.9-inch screen
		// counts as 12 and a 13-inch screen does not.
		int mScreenInchSize = getScreenInchSize();

		if (mode == LayoutMode.LIST && mIsLandscape &&
				type != StreamLayoutType.GROUP && type != StreamLayoutType.LIBRARY) {
			result = 2;
		}
		switch (mode) {
			case GRID:
				if (mIsTablet) { // Tablet mode
					if (mIsLandscape) {
						if (mScreenInchSize == 12) {
							if (mediaTypes.length > 0 && mediaTypes[0] == MediaType.RINGTONE) {
								result = resources.getInteger(R.integer.grid_ringtone_landscape_12_inch);
							} else {
								result = resources.getInteger(R.integer.grid_landscape_12_inch);
							}
						} else {
							if (mediaTypes.length > 0 && mediaTypes[0] == MediaType.RINGTONE) {
								result = resources.getInteger(R.integer.grid_ringtone_landscape);
							} else {
								// Tablet landscape GRID below 12 inches uses a fixed 5 columns,
								// whereas HORIZONTAL_CARD reads grid_landscape for the same case.
								result = 5;
							}
						}
					} else {
						if (mediaTypes.length > 0 && mediaTypes[0] == MediaType.RINGTONE) {
							result = resources.getInteger(R.integer.grid_ringtone_portrait);
						} else {
							result = resources.getInteger(R.integer.grid_portrait);
						}
					}
				} else { // Phone Mode
					if (mediaTypes.length > 0 && mediaTypes[0] == MediaType.RINGTONE) {
						result = resources.getInteger(R.integer.card_number_of_columns_extended);
					} else {
						result = resources.getInteger(R.integer.card_number_of_columns);
					}
				}
				break;
			case HORIZONTAL_CARD:
				if (UIUtils.isTablet()) { // Tablet mode
					if (mIsLandscape) {
						if (mScreenInchSize == 12) {
							if (mediaTypes.length > 0 && mediaTypes[0] == MediaType.RINGTONE) {
								result = resources.getInteger(R.integer.grid_ringtone_landscape_12_inch);
							} else {
								result = resources.getInteger(R.integer.grid_landscape_12_inch);
							}
						} else {
							if (mediaTypes.length > 0 && mediaTypes[0] == MediaType.RINGTONE) {
								result = resources.getInteger(R.integer.grid_ringtone_landscape);
							} else {
								result = resources.getInteger(R.integer.grid_landscape);
							}
						}
					} else {
						if (mediaTypes.length > 0 && mediaTypes[0] == MediaType.RINGTONE) {
							result = resources.getInteger(R.integer.grid_ringtone_portrait);
						} else {
							result = resources.getInteger(R.integer.grid_portrait);
						}
					}
				} else { // Phone Mode
					if (mediaTypes.length > 0 && mediaTypes[0] == MediaType.RINGTONE) {
						result = resources.getInteger(R.integer.card_number_of_columns_extended);
					} else {
						result = resources.getInteger(R.integer.card_number_of_columns);
					}
				}
				break;
			case FLIP:
				//noinspection ConstantConditions
				result = resources.getInteger(R.integer.flip_number_of_columns);
				break;
			case FLIP_GRID:
				if (mIsTablet) {
					if (mIsLandscape) {
						result = resources.getInteger(R.integer.flip_grid_tablet_landscape);
					} else {
						result = resources.getInteger(R.integer.flip_grid_tablet_portrait);
					}
				} else {
					if (mIsLandscape) {
						result = resources.getInteger(R.integer.flip_grid_landscape);
					} else {
						result = resources.getInteger(R.integer.flip_grid_portrait);
					}
				}
				break;
		}

		return result;
	}

	@SuppressWarnings("SuspiciousNameCombination")
	public static int getScreenInchSize() {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) Redemption.getInstance().getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getRealMetrics(dm);
		double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
		double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
		return (int) Math.floor(Math.sqrt(x + y));
	}

	// On tablets the mode is ignored and the margin is a share of screen width: 15% in landscape
	// at 12 inches, 12.5% in other landscape cases and 7.5% in portrait. For example, 2560 px wide
	// gives 384 or 320. On phones, LIST has no margin, GRID has 16 dp in landscape or 8 dp in
	// portrait, and every other mode has 16 dp.
	public static int getLayoutMargin(LayoutMode mode) {
		if (UIUtils.isTablet()) {
			if (UIUtils.isLandscape()) {
				if (getScreenInchSize() == 12) {
					return (int) (UIUtils.getScreenWidth(Redemption.getInstance()) * 0.15f);
				} else {
					return (int) (UIUtils.getScreenWidth(Redemption.getInstance()) * 0.125f);
				}
			} else {
				return (int) (UIUtils.getScreenWidth(Redemption.getInstance()) * 0.075f);
			}
		} else {
			if (mode == LayoutMode.LIST) {
				return 0;
			} else if (mode == LayoutMode.GRID) {
				if (UIUtils.isLandscape()) {
					return Redemption.getInstance().getResources().getDimensionPixelSize(R.dimen.general_16_dp);
				} else {
					return Redemption.getInstance().getResources().getDimensionPixelSize(R.dimen.general_8_dp);
				}
			} else {
				return Redemption.getInstance().getResources().getDimensionPixelSize(R.dimen.general_16_dp);
			}
		}
	}

	// Uses HORIZONTAL_CARD margins, so phones get general_16_dp and tablets get the width-based
	// margin.
	public static void modifyViewMargin(View view) {
		modifyViewMargin(view, LayoutMode.HORIZONTAL_CARD);
	}

	private static void modifyViewMargin(View view, LayoutMode mode) {
		if (view == null) {
			return;
		}
		// The view's layout params must be MarginLayoutParams. Only the left and right margins are
		// replaced; top and bottom are kept.
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		int margin = UIUtils.getLayoutMargin(mode);
		params.setMargins(margin, params.topMargin, margin, params.bottomMargin);
		view.setLayoutParams(params);
	}

	// Top and bottom padding are general_8_dp, while left and right come from getLayoutMargin for
	// the mode.
	public static void modifyViewPadding(View view, LayoutMode mode) {
		int padding = Redemption.getInstance().getResources().getDimensionPixelOffset(R.dimen.general_8_dp);
		modifyViewPadding(view, mode, padding, padding);
	}

	private static void modifyViewPadding(View view, LayoutMode mode, int top, int bottom) {
		if (view == null) {
			return;
		}
		int padding = UIUtils.getLayoutMargin(mode);
		modifyViewPadding(view, padding, top, padding, bottom);
	}

	// start and end are passed to setPadding as left and right, so they do not swap in
	// right-to-left layouts.
	private static void modifyViewPadding(View view, int start, int top, int end, int bottom) {
		if (view == null) {
			return;
		}
		view.setPadding(start, top, end, bottom);
	}

	public static void colorizeToolbarBackArrow(Toolbar toolbar, int color) {
		recursivelyColorizeToolbarBackArrow(toolbar, color);
	}

	// Only the toolbar's direct children are visited. Image buttons get a tinted drawable built
	// from their current image. Text views get the text color and also tintView, which tints their
	// background and compound drawables.
	private static void recursivelyColorizeToolbarBackArrow(View rootView, int color) {
		if (!(rootView instanceof ViewGroup)) {
			return;
		}
		ViewGroup viewGroup = (ViewGroup) rootView;
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View childView = viewGroup.getChildAt(i);

			if (childView instanceof ImageButton) {
				ImageButton imageButton = (ImageButton) childView;
				imageButton.setImageDrawable(new TintDrawable.Builder(imageButton.getDrawable())
						.color(color)
						.build());
			} else if (childView instanceof TextView) {
				((TextView) childView).setTextColor(color);
				UIUtils.tintView(childView, color);
			}
		}
	}

	// Reads actionBarSize from the context's theme and returns -1 when the attribute is not set;
	// the TypedArray is recycled before returning.
	public static int getActionBarSize(Context context) {
		TypedValue tv = new TypedValue();
		int[] actionBarSize = new int[]{R.attr.actionBarSize};
		TypedArray a = context.obtainStyledAttributes(tv.data, actionBarSize);
		int actionBarHeight = a.getDimensionPixelSize(0, -1);
		a.recycle();
		return actionBarHeight;
	}

	public static int getStatusBarHeight(Context context) {
		int result = 0;
		// Looks up the platform's status_bar_height dimension by name and returns 0 when that
		// identifier is not found.
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	public static Toolbar setUpActionBar(AppCompatActivity activity) {
		Toolbar toolbar =
				(Toolbar) activity.findViewById(R.id.toolbar);
		return setUpActionBar(activity, toolbar);
	}

	// A null toolbar is returned unchanged and no action bar is set. Otherwise the title is
	// cleared and the up indicator becomes the back icon, mirrored in right-to-left layouts.
	public static Toolbar setUpActionBar(AppCompatActivity activity, Toolbar toolbar) {
		if (toolbar != null) {
			activity.setSupportActionBar(toolbar);
			if (activity.getSupportActionBar() != null) {
				activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				activity.getSupportActionBar().setHomeButtonEnabled(true);
				activity.getSupportActionBar().setTitle("");
				TintDrawable.Builder builder =
						new TintDrawable.Builder(R.drawable.ic_back_material, activity)
								.mirrored(isLayoutDirectionRTL());
				activity.getSupportActionBar().setHomeAsUpIndicator(builder.build());
			}
		}
		return toolbar;
	}

	public static void cardShapeView(View view, int fillColor, int accentColor, int corner) {
		view.setBackground(getCardShapeView(fillColor, accentColor, corner));
	}

	// Same shape as getCardShapeView, but with a fixed corner of 2 and a stroke width of 1.
	public static void cardShapeView(View view, int fillColor, int accentColor) {
		view.setBackground(new DrawableManager.Builder(0)
				.accentColor(accentColor)
				.fillColor(
						0,
						fillColor)
				.corner(2)
				.strokeWidth(1)
				.build());
	}

	// Defaults the stroke width to 0.
	public static Drawable getCardShapeView(int fillColor, int accentColor, int corner) {
		return getCardShapeView(fillColor, accentColor, corner, 0);
	}

	public static Drawable getCardShapeView(int fillColor, int accentColor, int corner,
											int strokeWidth) {
		return new DrawableManager.Builder(0)
				.accentColor(accentColor)
				.fillColor(
						0,
						fillColor)
				.corner(corner)
				.strokeWidth(strokeWidth)
				.build();
	}

	// Does nothing for a null view or when no colors are given. Compound buttons such as check
	// boxes get a button tint; other views get a background tint. One color tints every state;
	// with two, the second applies when activated, focused, checked or pressed. Text views also
	// have their side compound drawables tinted.
	public static void tintView(View view, int... colors) {
		if (!isValidColors(colors) ||
				view == null) {
			return;
		}
		if (view instanceof CompoundButton) {
			CompoundButtonCompat.setButtonTintList((CompoundButton) view, getColorStateList(colors));
		} else {
			ViewCompat.setBackgroundTintList(view, getColorStateList(colors));
		}
		tintViewCompoundDrawables(view, colors);
	}

	// Index 0 matches unchecked and index 1 checked, so color arrays used with it are ordered
	// unchecked, then checked.
	private static final int[][] SWITCH_STATE = new int[][]{
			new int[]{-android.R.attr.state_checked},
			new int[]{android.R.attr.state_checked}
	};

	// Thumb and track each get a two-state tint, with the unchecked color first.
	private static void tintSwitchView(SwitchCompat view,
	                               int[] thumbColor, int[] trackColor) {
		DrawableCompat.setTintList(DrawableCompat.wrap(view.getThumbDrawable()),
				new ColorStateList(SWITCH_STATE, thumbColor));
		DrawableCompat.setTintList(DrawableCompat.wrap(view.getTrackDrawable()),
				new ColorStateList(SWITCH_STATE, trackColor));
	}

	// Colors are resolved from the view's own context.
	public static void tintSwitchView(SwitchCompat view) {
		tintSwitchView(view,
				new int[]{ContextCompat.getColor(view.getContext(), R.color.switch_thumb_unselected),
						ContextCompat.getColor(view.getContext(), R.color.switch_thumb_selected)},
				new int[]{ContextCompat.getColor(view.getContext(), R.color.switch_track_unselected),
						ContextCompat.getColor(view.getContext(), R.color.switch_track_selected)});
	}

	// Prefers start and end drawables, falls back to left and right when both are missing, and
	// returns when neither pair has any. Only the two side drawables are tinted. Top and bottom
	// are set back as they were, and all four are applied as relative drawables.
	private static void tintViewCompoundDrawables(View rootView, int... colors) {
		if (rootView instanceof TextView) {
			TextView textView = (TextView) rootView;
			Drawable[] relativeDrawables = textView.getCompoundDrawablesRelative();
			if (relativeDrawables[0] == null && relativeDrawables[2] == null) {
				relativeDrawables = textView.getCompoundDrawables();
			}
			if (relativeDrawables[0] == null && relativeDrawables[2] == null) {
				return;
			}
			Drawable leftDrawable = new TintDrawable.Builder(relativeDrawables[0])
					.color(colors).build();
			Drawable rightDrawable = new TintDrawable.Builder(relativeDrawables[2])
					.color(colors).build();
			textView.setCompoundDrawablesRelativeWithIntrinsicBounds(
					leftDrawable,
					relativeDrawables[1],
					rightDrawable,
					relativeDrawables[3]);
		}
	}

	// Defaults to the MUSIC store.
	public static void setButtonBackground(View view, ColorType colorType) {
		setButtonBackground(view, colorType, StoreType.MUSIC);
	}

	// Defaults to the circle shape with no secondary drawable.
	public static void setButtonBackground(View view, ColorType colorType, StoreType type) {
		setButtonBackground(view, colorType, type,
				true, 0);
	}

	// The progress color comes from colorType in the given store and the outline from its A30
	// accent, but the fill colors come from the application's current store type. A
	// RoundedProgressView receives the colors directly and the built drawable goes unused; any
	// other view gets that drawable as its background.
	public static void setButtonBackground(View view, ColorType colorType, StoreType storeType,
										   boolean circle, int secondaryDrawable) {
		boolean mIsBorderless = Redemption.getInstance().getColorLoader().isBorderless(storeType);
		int progressColor;
		RoundedProgressView progressView = null;

		progressColor = Redemption.getInstance().getColorLoader().getColorID(colorType, storeType);
		int outlineColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A30, storeType);
		if (view instanceof RoundedProgressView) {
			progressView = (RoundedProgressView) view;
			progressView.setProgressColor(progressColor);
			progressView.setOutlineColor(outlineColor);
		}
		int backgroundColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.BORDER_LESS, Redemption.getInstance().getStoreType());
		int secondaryColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.BORDER, Redemption.getInstance().getStoreType());
		Drawable drawable;
		// Borderless stores fill with the BORDER_LESS color. Other stores fill with the BORDER
		// color and give a progress view a stroke width of 1. In both cases the card selector
		// color is the second fill color.
		if (mIsBorderless) {
			if (progressView != null) {
				progressView.setBackgroundColors(backgroundColor, UIUtils.getCardSelectorColor());
			}
			if (circle) {
				drawable = new DrawableManager.Builder(0)
						.accentColor(progressColor)
						.fillColor(
								backgroundColor,
								UIUtils.getCardSelectorColor())
						.corner(2)
						.resourceId(secondaryDrawable)
						.build();
			} else {
				drawable = new DrawableManager.Builder(1)
						.accentColor(progressColor)
						.fillColor(
								backgroundColor,
								UIUtils.getCardSelectorColor())
						.resourceId(secondaryDrawable)
						.build();
			}

		} else {
			if (progressView != null) {
				progressView.setBackgroundColors(secondaryColor, UIUtils.getCardSelectorColor());
				progressView.setStrokeWidth(1);
			}
			if (circle) {
				drawable = new DrawableManager.Builder(0)
						.accentColor(progressColor)
						.fillColor(
								secondaryColor,
								UIUtils.getCardSelectorColor())
						.resourceId(secondaryDrawable)
						.build();
			} else {
				drawable = new DrawableManager.Builder(1)
						.accentColor(progressColor)
						.fillColor(
								secondaryColor,
								UIUtils.getCardSelectorColor())
						.resourceId(secondaryDrawable)
						.build();
			}
		}

		if (progressView == null) {
			view.setBackground(drawable);
		}
	}

	// Any isLastItem argument, even false, selects a top-to-bottom gradient with an 8 px corner
	// radius. Without one the gradient runs bottom to top. endColor is always the second gradient
	// color.
	public static GradientDrawable createCoverImageShadow(int endColor, boolean... isLastItem) {
		GradientDrawable gDrawable = new GradientDrawable();
		gDrawable.setShape(GradientDrawable.RECTANGLE);
		int[] colors = {android.R.color.transparent, endColor};
		if (isLastItem.length > 0) {
			gDrawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
			gDrawable.setCornerRadius(8);
		} else {
			gDrawable.setOrientation(GradientDrawable.Orientation.BOTTOM_TOP);
		}
		gDrawable.setColors(colors);

		return gDrawable;
	}

	// A RoundedProgressView takes the colors and secondary drawable directly and circle is
	// ignored. Other views get the circle shape with corner 2, or the other shape, as background.
	public static void setButtonBackground(View view, int progressColor,
										   int backgroundColor, boolean circle, int secondaryDrawable) {
		if (view instanceof RoundedProgressView) {
			RoundedProgressView progressView = (RoundedProgressView) view;
			progressView.setProgressColor(progressColor);
			progressView.setBackgroundColors(backgroundColor);
			progressView.setSecondaryDrawable(secondaryDrawable);
		} else {
			Drawable drawable;
			if (circle) {
				drawable = new DrawableManager.Builder(0)
						.corner(2)
						.accentColor(progressColor)
						.fillColor(backgroundColor)
						.resourceId(secondaryDrawable)
						.build();
			} else {
				drawable = new DrawableManager.Builder(1)
						.accentColor(progressColor)
						.fillColor(backgroundColor)
						.resourceId(secondaryDrawable)
						.build();
			}

			view.setBackground(drawable);
		}
	}

	// BOTTOM_TOP puts startColor at the bottom edge, fading to transparent at the top.
	public static GradientDrawable createImageShadow(int startColor) {
		GradientDrawable gDrawable = new GradientDrawable();
		gDrawable.setShape(GradientDrawable.RECTANGLE);
		gDrawable.setOrientation(GradientDrawable.Orientation.BOTTOM_TOP);
		int[] colors = {startColor, Color.TRANSPARENT};
		gDrawable.setColors(colors);

		return gDrawable;
	}

	// True only for a non-null array with at least one entry.
	public static boolean isValidColors(int... colors) {
		return (colors != null && colors.length > 0);
	}

	public static void showToast(Context context, int stringResId) {
		// The string is resolved on the calling thread before the toast is posted.
		showToast(context, context.getString(stringResId));
	}

	public static void showToast(int stringResId) {
		showToast(Redemption.getInstance(), stringResId);
	}

	public synchronized static void showToast(final Context context, final String msg) {
		showToast(context, msg, false);
	}

	// Null or empty messages are dropped. The toast is posted to the main looper, so this method
	// returns before it appears and can be called from any thread.
	public synchronized static void showToast(final Context context, final String msg, final boolean longTime) {
		if (TextUtils.isEmpty(msg)) {
			return;
		}
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, msg, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		});
	}

	// Builds a full-width separator of separator_height in the selector color. With
	// animateInKeyFrames set, it gets general_16_dp side margins and a quarter of that as top
	// margin; for example, 48 px gives 12 px.
	public static View getLineView(Context context, boolean animateInKeyFrames) {
		View lineView = new View(context);
		ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(
				ViewGroup.MarginLayoutParams.MATCH_PARENT,
				context.getResources().getDimensionPixelSize(R.dimen.separator_height));
		if (animateInKeyFrames) {
			int top = (context.getResources().getDimensionPixelSize(R.dimen.general_16_dp)) / 4;
			int horizontalPadding = (context.getResources().getDimensionPixelSize(R.dimen.general_16_dp));
			layoutParams.setMargins(horizontalPadding, top, horizontalPadding, 0);
		}
		lineView.setLayoutParams(layoutParams);
		int lineColor = getSelectorColor();
		lineView.setBackgroundColor(lineColor);

		return lineView;
	}
	// Same separator, with margins in pixels supplied by the caller.
	public static View getLineView(Context context, int left, int top, int right, int bottom) {
		View lineView = new View(context);
		ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(
				ViewGroup.MarginLayoutParams.MATCH_PARENT,
				context.getResources().getDimensionPixelSize(R.dimen.separator_height));
			layoutParams.setMargins(left, top, right, bottom);
		lineView.setLayoutParams(layoutParams);
		int lineColor = getSelectorColor();
		lineView.setBackgroundColor(lineColor);

		return lineView;
	}

	// Corner 2, with color as the second fill color, following the same fill layout as the card
	// shapes.
	public static Drawable getViewSelector(int color) {
		return new DrawableManager.Builder(0)
				.corner(2)
				.fillColor(
						0,
						color)
				.build();
	}

	// Same as getViewSelector(int), using the A06 selector color.
	public static Drawable getViewSelector() {
		return new DrawableManager.Builder(0)
				.corner(2)
				.fillColor(
						0,
						getSelectorColor())
				.build();
	}

	// The A06 default color for the current store and theme.
	public static int getSelectorColor() {
		return Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A06, Redemption.getInstance().getStoreType());
	}

	// Uses the A12 variant for an explicit theme, unlike the no-argument form, which uses A06 for
	// the current theme.
	public static int getSelectorColor(int theme) {
		return Redemption.getInstance().getColorLoader().getColorIdByTheme(ColorType.DEFAULT_COLOR_A12, Redemption.getInstance().getStoreType(), theme);
	}

	public static int getCardSelectorColor() {
		return Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A12, Redemption.getInstance().getStoreType());
	}

	// Sets the width or height of each view. Null views and views without layout params are
	// skipped. setLayoutParams is called again so that the change triggers a new layout.
	public static void setViewLayoutSize(int size, boolean isHeight, View... views) {
		if (views == null) {
			return;
		}

		for (View view : views) {
			if (view == null) {
				continue;
			}
			if (view.getLayoutParams() == null) {
				continue;
			}
			ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
			if (isHeight) {
				layoutParams.height = size;
			} else {
				layoutParams.width = size;
			}
			view.setLayoutParams(layoutParams);
		}
	}

	// Returns null when no colors are given. With two or more, colors[1] covers activated,
	// focused, checked and pressed, and colors[0] covers everything else; entries after the second
	// are ignored. ColorStateList takes the first matching spec, so DEF_STATE must stay last.
	public static ColorStateList getColorStateList(int... colors) {
		ColorStateList list = null;
		if (colors == null || colors.length == 0) {
			return null;
		} else if (colors.length > 1) {
			int[][] states = new int[][]{
					ACTIVATED_STATE,
					FOCUSED_STATE,
					CHECKED_STATE,
					PRESSED_STATE,
					DEF_STATE
			};

			list = new ColorStateList(states, new int[]{colors[1], colors[1],
					colors[1], colors[1], colors[0]});
		} else {
			list = new ColorStateList(new int[][]{DEF_STATE}, new int[]{colors[0]});
		}

		return list;
	}

	// A followed button gets a filled accent pill with corner 18 and text in the current store's
	// background color. When sTheme is 2, an unfollowed button uses the MUSIC store's dark-theme
	// BORDER_LESS fill with no stroke; otherwise it uses a transparent fill with a stroke of 1.
	// Unfollowed text is accent colored.
	public static void handleFollowButton(Button followButton, boolean mIsFollowed, StoreType storeType) {
		if (followButton == null) {
			return;
		}
		int accentColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, storeType);
		int borderLess = Redemption.getInstance().getColorLoader().getColorIdByTheme(ColorType.BORDER_LESS, StoreType.MUSIC, 2);
		int color_a_0 = Redemption.getInstance().getColorLoader().getColorID(ColorType.BACKGROUND_COLOR_A0, Redemption.getInstance().getStoreType());
		if (mIsFollowed) {
			followButton.setBackground(new DrawableManager.Builder(0)
					.fillColor(accentColor)
					.corner(18)
					.withRipple(false)
					.build());
			followButton.setText(R.string.general_following);
			followButton.setTextColor(color_a_0);
		} else {
			followButton.setBackground(Utils.sTheme == 2 ?
					new DrawableManager.Builder(0)
							.fillColor(borderLess)
							.strokeWidth(0)
							.accentColor(accentColor)
							.corner(18)
							.withRipple(false)
							.build() :
					new DrawableManager.Builder(0)
							.fillColor(Color.TRANSPARENT)
							.strokeWidth(1)
							.accentColor(accentColor)
							.corner(18)
							.withRipple(false)
							.build());
			followButton.setText(R.string.overflow_follow_item);
			followButton.setTextColor(accentColor);
		}
	}

	// Returns the bitmap held by a BitmapDrawable when it has one. Otherwise it draws the drawable
	// into a new ARGB_8888 bitmap, sized by intrinsic size, then by bounds, then 1 px. Drawing
	// resets the drawable's bounds to that size, and they stay that way after return.
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable == null) { // Don't do anything without drawable
			return null;
		} else if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			if (bitmapDrawable.getBitmap() != null) {
				return bitmapDrawable.getBitmap();
			}
		}

		int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : drawable.getBounds().width();
		int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : drawable.getBounds().height();

		// Some drawables have no intrinsic width/height, so use at least one pixel per side
		if (width <= 0) {
			width = 1;
		}
		if (height <= 0) {
			height = 1;
		}

		// Create empty bitmap in ARGB format
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);

		return bitmap;
	}

	public static void syncButtonStatus(RoundedProgressView button, BaseItem item,
										ItemType type, StreamLayoutType streamLayoutType) {
		syncButtonStatus(button, item, type, streamLayoutType, false);
	}

	// First hides the button when the item has no use types. It also hides it when the item is
	// paid, not downloadable, not album-only and the user is not subscribed. The rest of the
	// method still runs after hiding. Playlists are handled as groups.
	public static void syncButtonStatus(RoundedProgressView button, BaseItem item,
		ItemType type, StreamLayoutType streamLayoutType, boolean hasVariablePrices) {
		ArrayList<UseType> useTypes = item.getUseTypes();
		if (!UseType.isNotEmpty(useTypes)) {
			button.setVisibility(View.GONE);
		}
		if (item.isPaid() && !UseType.isDownloadable(useTypes) &&
			!UseType.isAlbumOnly(item) && !Redemption.getInstance().isSubscribed()) {
			button.setVisibility(View.GONE);
		}
		if (type == ItemType.PLAYLIST) {
			type = ItemType.GROUP;
		}
		// For non-ITEM types that are not downloading or queued, a play icon is shown in three
		// cases: subscribed streamable audio, library groups, or variable prices. The method then
		// returns before the download map and purchase state are touched.
		if (type != ItemType.ITEM && item.getDownloadStatus() != DownloadStatus.DOWNLOADING &&
				item.getDownloadStatus() != DownloadStatus.QUEUED) {
			if ((Redemption.getInstance().isSubscribed() && UseType.isStreamAble(item) &&
					item.getMediaType() == MediaType.AUDIO) ||
					(type == ItemType.GROUP && streamLayoutType == StreamLayoutType.LIBRARY) ||
					hasVariablePrices) {
				button.setSecondaryDrawable(R.drawable.ic_play_arrow);
				return;
			}
		}
		// Registers the button with the download manager before the state switch. For paid items
		// it also refreshes the purchase flag, so the NORMAL case reads current data.
		Redemption.getInstance().getDownloadManager().updateItemDownloadMap(item, button, type);
		if (item.isPaid()) {
			item.setPurchase(
					TransactionsManager.INSTANCE.isPurchased(item, type));
		}
		switch (item.getDownloadStatus()) {
			// Download mode is set for unpurchased paid items, groups, downloadable items and
			// album-only single items. Other normal items keep their current look.
			case NORMAL:
				if (item.isPaid() && !item.isPurchase()) {
					setProperViewHolderMode(button, item, type, false);
				} else if (type == ItemType.GROUP ||
						UseType.isDownloadable(item.getUseTypes())) {
					setProperViewHolderMode(button, item, type, false);
				} else if (type == ItemType.ITEM && UseType.isAlbumOnly((item.getUseTypes()))) {
					setProperViewHolderMode(button, item, type, false);
				}
				break;
			// Groups and magazines switch to open mode. Single ringtones show the overflow icon
			// and single music items the play icon.
			case DOWNLOADED:
				if (type == ItemType.GROUP || item instanceof MagazineItem) {
					setProperViewHolderMode(button, item, type, true);
				} else if (type == ItemType.ITEM) {
					if (item instanceof RingtoneItem) {
						button.setSecondaryDrawable(R.drawable.ic_overflow);
					} else if (item instanceof MusicItem) {
						button.setSecondaryDrawable(R.drawable.ic_play_arrow);
					}
				}
				break;
			// Downloads in progress are handed to the download manager, which updates the button
			// for ITEM or GROUP types.
			case DOWNLOADING:
				if (type == ItemType.ITEM) {
					Redemption.getInstance().getDownloadManager().updateItemDownloadMapAndUI(item, button);
				} else if (type == ItemType.GROUP) {
					Redemption.getInstance().getDownloadManager().updateGroupDownloadMapAndUI(item, button, true);
				}
				break;
			case QUEUED:
				if (type == ItemType.ITEM) {
					Redemption.getInstance().getDownloadManager().updateItemDownloadMapAndUI(item, button);
				} else if (type == ItemType.GROUP) {
					Redemption.getInstance().getDownloadManager().updateGroupDownloadMapAndUI(item, button, true);
				}
				break;
		}
	}

	// Same flow as the five-argument overload, minus three parts: the album-only exception when
	// hiding, the play-icon shortcut and the album-only case for normal items.
	public static void syncButtonStatus(RoundedProgressView button, BaseItem item, ItemType type) {
		ArrayList<UseType> useTypes = item.getUseTypes();
		if (!UseType.isNotEmpty(useTypes)) {
			button.setVisibility(View.GONE);
		}
		if (item.isPaid() && !UseType.isDownloadable(useTypes) &&
				!Redemption.getInstance().isSubscribed()) {
			button.setVisibility(View.GONE);
		}
		if (type == ItemType.PLAYLIST) {
			type = ItemType.GROUP;
		}
		Redemption.getInstance().getDownloadManager().updateItemDownloadMap(item, button, type);
		if (item.isPaid()) {
			item.setPurchase(
					TransactionsManager.INSTANCE.isPurchased(item, type));
		}
		switch (item.getDownloadStatus()) {
			case NORMAL:
				if (item.isPaid() && !item.isPurchase()) {
					setProperViewHolderMode(button, item, type, false);
				} else if (type == ItemType.GROUP ||
						UseType.isDownloadable(item.getUseTypes())) {
					setProperViewHolderMode(button, item, type, false);
				}
				break;
			case DOWNLOADED:
				if (type == ItemType.GROUP || item instanceof MagazineItem) {
					setProperViewHolderMode(button, item, type, true);
				} else if (type == ItemType.ITEM) {
					if (item instanceof RingtoneItem) {
						button.setSecondaryDrawable(R.drawable.ic_overflow);
					} else if (item instanceof MusicItem) {
						button.setSecondaryDrawable(R.drawable.ic_play_arrow);
					}
				}
				break;
			case DOWNLOADING:
				if (type == ItemType.ITEM) {
					Redemption.getInstance().getDownloadManager().updateItemDownloadMapAndUI(item, button);
				} else if (type == ItemType.GROUP) {
					Redemption.getInstance().getDownloadManager().updateGroupDownloadMapAndUI(item, button, true);
				}
				break;
			case QUEUED:
				if (type == ItemType.ITEM) {
					Redemption.getInstance().getDownloadManager().updateItemDownloadMapAndUI(item, button);
				} else if (type == ItemType.GROUP) {
					Redemption.getInstance().getDownloadManager().updateGroupDownloadMapAndUI(item, button, true);
				}
				break;
		}
	}

	// Only registers the button and handles downloading or queued items; other states leave the
	// button as it is. PLAYLIST is not mapped to GROUP here, so a playlist type reaches neither
	// branch of those cases.
	public static void syncPlaylistButtonStatus(RoundedProgressView button, BaseItem item,
			ItemType type) {
		Redemption.getInstance().getDownloadManager().updateItemDownloadMap(item, button, type);
		switch (item.getDownloadStatus()) {
			case DOWNLOADING:
				if (type == ItemType.ITEM) {
					Redemption.getInstance().getDownloadManager().updateItemDownloadMapAndUI(item, button);
				} else if (type == ItemType.GROUP) {
					Redemption.getInstance().getDownloadManager().updateGroupDownloadMapAndUI(item, button, true);
				}
                break;
			case QUEUED:
				if (type == ItemType.ITEM) {
					Redemption.getInstance().getDownloadManager().updateItemDownloadMapAndUI(item, button);
				} else if (type == ItemType.GROUP) {
					Redemption.getInstance().getDownloadManager().updateGroupDownloadMapAndUI(item, button, true);
				}
				break;
		}
	}

	// Group magazines show the subscribe caption. Everything else shows the open icon when
	// downloaded and the download icon when not.
	private static void setProperViewHolderMode(RoundedProgressView button, BaseItem item,
	                                            ItemType type, boolean isDownloaded) {
		if (type == ItemType.GROUP && item instanceof MagazineItem) {
			if (isDownloaded) {
				button.setText(R.string.download_state_caption_subscribe, true);
			} else {
				button.setText(R.string.download_state_caption_subscribe, true);
			}
		} else {
			button.setSecondaryDrawable(isDownloaded ? R.drawable.ic_open : R.drawable.ic_file_download);
		}
	}

	// API 23 and later use the one-argument form; older versions need the context. A null view or
	// context is ignored.
	public static void setTextAppearance(Context context, TextView textView, int styleResId) {
		if (textView == null || context == null) {
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			textView.setTextAppearance(styleResId);
		} else {
			textView.setTextAppearance(context, styleResId);
		}
	}

	public static class Tabs {
		/**
		 * Any failure, including a view that is not a TabLayout, is caught and only logged.
		 */
		public static void setTabIndicatorColor(ViewGroup tabLayout, int color) {
			try {
				((TabLayout) tabLayout).setSelectedTabIndicatorColor(color);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public static void setChildTextViewsColor(FragmentStatePagerAdapter adapter, ViewGroup view,
												  LibraryType type, int position) {
			// Uses the store type attached to the library type.
			setChildTextViewsColor(adapter, view, type.storeType, position);
		}

		/**
		 * Walks the view tree depth first, and each nested ViewGroup gets the card selector
		 * background. Text views equal to the page title at position get the A87 accent color; all
		 * others get the A54 default color.
		 */
		public static void setChildTextViewsColor(FragmentStatePagerAdapter adapter, ViewGroup view,
		                                          StoreType storeType,
												  int position) {
			for (int i = 0; i < view.getChildCount(); i++) {
				View child = view.getChildAt(i);
				if (child instanceof ViewGroup) {
					child.setBackground(UIUtils.getViewSelector(UIUtils.getCardSelectorColor()));
					setChildTextViewsColor(adapter, (ViewGroup) child, storeType, position);
				} else if (child instanceof TextView) {
					TextView textView = (TextView) child;
					if (textView.getText().equals(adapter.getPageTitle(position))) {
						textView.setTextColor(Redemption.getInstance()
								.getColorLoader().getColorID(ColorType.ACCENT_COLOR_A87, storeType));
					} else {
						textView.setTextColor(Redemption.getInstance()
								.getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A54, storeType));
					}
				}
			}
		}
	}

	// A floored diagonal of exactly 4 inches uses the full shorter side. Other sizes scale the
	// shorter side by ratio; for example, 1080 × 1920 with ratio 0.8 gives 864.
	public static int calculateDialogDimension(Context context, float ratio) {
		int[] screenSize = getScreenSize(context);
		int width = screenSize[0];
		int height = screenSize[1];
		boolean isPhone = getScreenInchSize() == 4;
		return isPhone? Math.min(width, height) : (int) (Math.min(width, height) * ratio);
	}

	// Returns an empty string for a null item or an empty title. Titles that already start with
	// "(E)" are kept, and explicit titles without it get "(E)" prepended. The tinted icon span
	// then covers those first three characters; for example, explicit "Song" becomes "(E)Song"
	// with the icon over positions 0 to 3.
	public static SpannableString validateExplicitContentSymbol(BaseItem baseItem, int color) {
		if (baseItem == null || TextUtils.isEmpty(baseItem.getTitle())) {
			return new SpannableString("");
		} else {
			boolean hasMarker = baseItem.getTitle().startsWith("(E)");
			SpannableString spannableString = new SpannableString(hasMarker || !baseItem.isExplicit() ?
					baseItem.getTitle() : "(E)" + baseItem.getTitle());
			if (baseItem.isExplicit() || hasMarker) {
				Drawable drawable = (new TintDrawable.Builder(R.drawable.ic_explicit_content_symbol))
						.color(color)
						.build();
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
				spannableString.setSpan(imageSpan, 0, 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			return spannableString;
		}
	}

	// Returns the largest last-visible position across spans. max starts at 0, so a span reporting
	// no position (-1) never lowers it, and an empty list yields 0.
	public static int getStaggeredLastVisibleItemPosition(StaggeredGridLayoutManager staggeredGridLayoutManager) {
		int max = 0;
		int[] lastVisibleItems = staggeredGridLayoutManager.findLastVisibleItemPositions(null);
		for (int lastVisibleItem : lastVisibleItems) {
			max = Math.max(max, lastVisibleItem);
		}
		int lastVisibleItem = max;

		return lastVisibleItem;
	}

	// Returns the smallest first-visible position across spans; for example, spans at 4, 5 and 3
	// give 3. With no spans the result is 0.
	public static int getStaggeredFirstVisibleItemPosition(StaggeredGridLayoutManager staggeredGridLayoutManager) {
		int[] firstVisibleItems = staggeredGridLayoutManager.findFirstVisibleItemPositions(null);
		// Start from the first span's position so the minimum is not pinned to 0
		int min = firstVisibleItems.length > 0 ? firstVisibleItems[0] : 0;
		for (int firstVisibleItem : firstVisibleItems) {
			min = Math.min(min, firstVisibleItem);
		}
		int firstVisibleItem = min;

		return firstVisibleItem;
	}
}
