/*
 * Shows a dialog listing categories, tints the row passed in as selected, and forwards taps to a
 * listener set from outside. Arguments carry the list and the selection into onCreate, and
 * onCreateView builds the list with an inner adapter. onCreateDialog registers the fragment as its
 * own show listener. When shown, the dialog closes at once if the activity's base container holds
 * a fragment other than HomeFragment; otherwise it rechecks once after 200 ms, and it also closes
 * on pause. Its height is capped at three quarters of the screen on show and on every
 * configuration change.
 */
package com.samsung.srjo.redemption.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.model.Category;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class CategoriesDialogFragment extends RemotelyDismissedDialog implements DialogInterface.OnShowListener {

	public static final String TAG = CategoriesDialogFragment.class.getSimpleName();

	private ArrayList<Category> items;
	private View contentView;
	/**
	 * Read only in onCreateView, so setOnItemSelectedListener must be called before the view is
	 * created for taps to reach it.
	 */
	private AdapterView.OnItemClickListener onItemClickListener;
	/**
	 * Filled from the arguments in onCreate, so a value set through setSelectedGenre before then
	 * is overwritten; it decides which row gets the accent color.
	 */
	private Category selectedCategory;
	private DialogInterface.OnClickListener onPositiveButtonClickListener;
	private DialogInterface.OnClickListener onNegativeButtonClickListener;
	private Context mContext;

	private static final String ITEM_EXTRA_1 = "item_extra_1";
	private static final String ITEM_EXTRA_2 = "item_extra_2";
	
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the fragment.
     */
    private final Handler mHandler = new Handler();
    /**
     * Delayed second check posted by the private shouldDismissDialogNow; it runs at most once per
     * show and is removed in onDestroy so it cannot fire on a destroyed fragment.
     */
    private final Runnable dismissDialog = new Runnable() {
        @Override
        public void run() {
            if (shouldDismissDialogNow(activity)) {
                dismiss();
            }
        }
    };
	
	public static CategoriesDialogFragment newInstance(final List<Category> categories) {
	    return newInstance(categories, null);
	}
	
	public static CategoriesDialogFragment newInstance(final List<Category> categories, final Category selectedCategory) {
        final Bundle args = new Bundle();
        // putParcelableArrayList takes an ArrayList, so any List is copied into one; a null list
        // stays null and the adapter then reports zero rows.
        args.putParcelableArrayList(ITEM_EXTRA_1, categories == null ? null : new ArrayList<Category>(categories));
        args.putParcelable(ITEM_EXTRA_2, selectedCategory);

        final CategoriesDialogFragment fragment = new CategoriesDialogFragment();
        fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
        mContext = getActivity();
        
        items = getArguments().getParcelableArrayList(ITEM_EXTRA_1);
        selectedCategory = getArguments().getParcelable(ITEM_EXTRA_2);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
	    contentView = LayoutInflater.from(mContext).inflate(R.layout.categories_dialog_view, container, false);
		
		ListView listView = (ListView) contentView.findViewById(R.id.listView);
		View seperator = contentView.findViewById(R.id.item_separator);
		TextView txtTxitle = (TextView) contentView.findViewById(R.id.txtTitle);
		
        setCategoriesDialogTitle(txtTxitle);
		
		listView.setAdapter(new CategoriesArrayAdapter(mContext, items, selectedCategory));
		listView.setOnItemClickListener(getOnItemSelectedListener());
		
		// Title, separator and background colors depend on the current store type, so the same
		// layout follows each store's theme.
		txtTxitle.setTextColor(Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A54, Redemption.getInstance().getStoreType()));

        seperator.setBackgroundColor(UIUtils.getSelectorColor());
		
        contentView.setBackgroundColor(Redemption.getInstance().getColorLoader().getColorID(ColorType.BACKGROUND_COLOR_A0, Redemption.getInstance().getStoreType()));
        
        return contentView;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    Dialog dialog = super.onCreateDialog(savedInstanceState);
		if (dialog.getWindow() != null) {
            // A window feature has to be requested before content is set, which is why the title
            // bar is removed here rather than after the view is attached.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}
		dialog.setOnShowListener(this);
		
		return dialog;
	}

    @Override
    public void onShow(DialogInterface dialog) {
        // A true result dismisses right away and skips the height work; a false one has already
        // scheduled the delayed recheck.
        if (shouldDismissDialogNow()) {
            dismiss();
            return;
        }

        handleRootViewHeight(contentView);
    }
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Screen height changes with rotation, so the cap is recomputed against the new height.
        handleRootViewHeight(contentView);
    }
    
    public static boolean shouldDismissDialogNow(final FragmentActivity activity) {
        if (activity != null) {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentBaseContainer);
    
            // dismiss dialog if a fragment other than the home fragment is displayed.
            return (fragment != null && !(fragment instanceof HomeFragment));
        }
        
        // Without an activity there is nothing to compare against, so the dialog stays.
        return false;
    }
    
    /**
     * Returns true when the dialog must close now; otherwise it posts dismissDialog 200 ms later
     * so a navigation that lands just after the show still closes it.
     */
    private boolean shouldDismissDialogNow() {
        if (shouldDismissDialogNow(activity))
            return true;
        
        mHandler.postDelayed(dismissDialog, 200);
        return false;
    }
    
	/**
	 * Resets the height to WRAP_CONTENT so the view measures at its natural size, then waits for a
	 * layout pass and caps the height at 75% of the screen. With a 1920 px screen the cap is 1440
	 * px: content measuring 1600 px is set to 1440, while content measuring 900 px keeps its
	 * wrapped height.
	 */
	private void handleRootViewHeight(final View contentView) {
        ViewGroup.LayoutParams contentViewLayoutParams = contentView.getLayoutParams();
        // Layout params exist only once the view is attached to a parent; before that nothing is
        // changed.
        if (contentViewLayoutParams == null)
            return;

        contentViewLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        contentView.setLayoutParams(contentViewLayoutParams);

        ViewTreeObserver vto = contentView.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int maxHeight = (int) (UIUtils.getScreenHeight(mContext) * 0.75f);

                    // The listener stays registered through passes where the view still measures
                    // zero, and is removed after the first pass with a real height, so the cap is
                    // applied once per call.
                    if (contentView.getMeasuredHeight() > 0) {
                        contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        if (contentView.getMeasuredHeight() > maxHeight) {
                            ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
                            layoutParams.height = maxHeight;
                            contentView.setLayoutParams(layoutParams);
                        }
                    }
                }
            });
        }
    }
	
	@Override
	public void onPause() {
	    super.onPause();
	    // The dialog is never kept across a pause, so it does not reappear over whatever screen is
	    // shown on return.
	    dismiss();
	}
	
	private void setCategoriesDialogTitle(TextView txtTxitle) {
        StoreType currentStoreType = Redemption.getInstance().getStoreType();
        
        // MAGAZINE uses the categories title; MUSIC and every other store type use the genres
        // title.
        switch (currentStoreType) {
            case MAGAZINE:
                txtTxitle.setText(R.string.categories_word);
                break;
                
            case MUSIC:
                txtTxitle.setText(R.string.genres_word);
                break;
                
            default:
                txtTxitle.setText(R.string.genres_word);
                break;
        }
	}
	
    /**
     * Binds each category to a row with a label and a separator, keeping its own reference to the
     * list instead of ArrayAdapter's storage, which is why getCount, getItem and getItemId are
     * overridden.
     */
    private class CategoriesArrayAdapter extends ArrayAdapter<Category> {

        private LayoutInflater inflater;
        private ArrayList<Category> categories;
        private Category selectedCategory;
        private int defaultTextColor;

        public CategoriesArrayAdapter(final Context context, ArrayList<Category> categories, final Category selectedCategory) {
            super(context, 0);
            inflater = LayoutInflater.from(context);
            this.categories = categories;
            this.selectedCategory = selectedCategory;
            defaultTextColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A87, Redemption.getInstance().getStoreType());

            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }

        @Override
        public int getCount() {
            // A null list yields an empty dialog rather than an exception.
            return categories != null ? categories.size() : 0;
        }

        @Override
        public Category getItem(int position) {
            return categories.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The background selector is applied only when a row is first inflated; recycled rows
            // keep it and only their text, color and separator are rebound.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.categories_dialog_list_item_row, parent, false);
                convertView.setBackground(UIUtils.getViewSelector(UIUtils.getCardSelectorColor()));
            }

            TextView txtTitle = (TextView) convertView.findViewById(android.R.id.text1);
            View seperator = convertView.findViewById(R.id.item_separator);
            Category emo = categories.get(position);
            seperator.setBackgroundColor(UIUtils.getSelectorColor());

            // Hides the separator under the final row; it is set visible again explicitly because
            // a recycled row may have been the last one before.
            if (isLast(position)) {
                seperator.setVisibility(View.GONE);
            } else {
                seperator.setVisibility(View.VISIBLE);
            }

            // Matched with equals, so the highlight follows Category's notion of equality rather
            // than object identity.
            if (selectedCategory != null && emo.equals(selectedCategory)) {
                txtTitle.setTextColor(Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A87, Redemption.getInstance().getStoreType()));
            } else {
                txtTitle.setTextColor(defaultTextColor);
            }

            String categoryName = emo.getName();
            // Uppercases only the first character, so "rock" shows as "Rock" and "hip hop" as "Hip
            // hop"; null or empty names are shown unchanged.
            txtTitle.setText(!TextUtils.isEmpty(categoryName) ? categoryName.substring(0, 1).toUpperCase() + categoryName.substring(1) : categoryName);

            return convertView;
        }

        private boolean isLast(int position) {
            return position == getCount() - 1;
        }
    }
	
	@Override
    public void onDestroy() {
        // The pending recheck is dropped before destruction.
        mHandler.removeCallbacks(dismissDialog);
        super.onDestroy();
    }
	
	public AdapterView.OnItemClickListener getOnItemSelectedListener() {
		return onItemClickListener;
	}

	public void setOnItemSelectedListener(AdapterView.OnItemClickListener onItemSelectedListener) {
		this.onItemClickListener = onItemSelectedListener;
	}
	
	public DialogInterface.OnClickListener getOnPositiveButtonClickListener() {
		return onPositiveButtonClickListener;
	}

	public void setOnPositiveButtonClickListener(DialogInterface.OnClickListener onPositiveButtonClickListener) {
		this.onPositiveButtonClickListener = onPositiveButtonClickListener;
	}

	public DialogInterface.OnClickListener getOnNegativeButtonClickListener() {
		return onNegativeButtonClickListener;
	}

	public void setOnNegativeButtonClickListener(DialogInterface.OnClickListener onNegativeButtonClickListener) {
		this.onNegativeButtonClickListener = onNegativeButtonClickListener;
	}
	
	/**
	 * Reads and writes the dialog's own field; the adapter keeps the reference it was given at
	 * creation, so changing this later does not repaint rows already built.
	 */
	public Category getSelectedGenre() {
		return selectedCategory;
	}

	public void setSelectedGenre(Category selectedGenre) {
		this.selectedCategory = selectedGenre;
	}
	
}
