package com.samsung.srjo.redemption.fragments;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.LibraryType;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.interfaces.ActionCallBack;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.ui.TintDrawable;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.view.civ.RoundedProgressView;

public class ErrorFragment extends Fragment {

    public final static String TAG = ErrorFragment.class.getSimpleName();

    private static final String LIBRARY_TYPE = "library_type";
    private static final String STORE_TYPE = "store_type";
    private static final String ERROR_MESSAGE = "error_message";
    private static final String ERROR_MESSAGE_TEXT = "error_message_text";
    private static final String ERROR_DESCRIPTION = "error_description";
    private static final String ENABLE_RETRY = "enable_retry";
    private static final String RESOURCE_ID = "resource_id";
    private int mTextResId;
    private int mTextErrorDescResId;
    private String mTextString;
    private ActionCallBack mActionCallBack;
    private boolean mWithRetry;
    private ImageView mErrorImage;
    private TextView mTextView;
    private TextView mTextErrorDesc;
    private int mImageResourceId;
    private TextView mRetryMessage;
    private LibraryType mLibraryType;
    private StoreType mStoreType;

    /**
     * Empty constructor.
     */
    public ErrorFragment() {
    }

    /**
     * Constructor.
     *
     * @param textId         text id to display
     * @param imageId        image resource id
     * @param actionButton   true if clicking the error should trigger a retry
     * @param actionCallBack call back to be executed on error click
     */
    public ErrorFragment(int textId, int imageId, boolean actionButton, ActionCallBack actionCallBack) {
        // A description id of 0 hides the description line.
        this(textId, 0, imageId, actionButton, actionCallBack);

    }

    /**
     * Constructor.
     *
     * @param textId          text id to display
     * @param textErrorDescId description text id to display
     * @param imageId         image resource id
     * @param actionButton    true if clicking the error should trigger a retry
     * @param actionCallBack  call back to be executed on error click
     * @param storeType       store type attached to error UI
     */
    public ErrorFragment(int textId, int textErrorDescId, int imageId, boolean actionButton, ActionCallBack actionCallBack, StoreType storeType) {
        mTextResId = textId;
        mTextErrorDescResId = textErrorDescId;
        mImageResourceId = imageId;
        mActionCallBack = actionCallBack;
        mWithRetry = actionButton;
        mStoreType = storeType;
    }

    /**
     * Retry error fragment constructor.
     *
     * @param textId          text id to display
     * @param textErrorDescId description text id to display
     * @param imageId         image resource id
     * @param actionButton    true if clicking the error should trigger a retry
     * @param actionCallBack  call back to be executed on error click
     */
    public ErrorFragment(int textId, int textErrorDescId, int imageId, boolean actionButton, ActionCallBack actionCallBack) {
        // Takes the store type from the Redemption singleton at construction time.
        this(textId, textErrorDescId, imageId, actionButton, actionCallBack, Redemption.getInstance().getStoreType());
    }

    /**
     * Retry error fragment constructor.
     *
     * @param textId          text id to display
     * @param textErrorDescId description text id to display
     * @param imageId         image resource id
     * @param actionButton    true if clicking the error should trigger a retry
     * @param actionCallBack  call back to be executed on error click
     * @param libraryType     Library type attached to error UI
     */
    public ErrorFragment(int textId, int textErrorDescId, int imageId, boolean actionButton, ActionCallBack actionCallBack, LibraryType libraryType) {
        // The libraryType must not be null. Its storeType replaces the global store type set by
        // the chained constructor.
        this(textId, textErrorDescId, imageId, actionButton, actionCallBack);
        mLibraryType = libraryType;
        mStoreType = libraryType.storeType;
    }

    /**
     * Constructor.
     *
     * @param text           message to display
     * @param imageId        image resource id
     * @param actionButton   true if clicking the error should trigger a retry
     * @param actionCallBack call back to be executed on error click
     */
    public ErrorFragment(String text, int imageId, boolean actionButton, ActionCallBack actionCallBack) {
        // Zero ids make setUIElements fall back to the string and hide the description.
        this(0, 0, imageId, actionButton, actionCallBack);
        this.mTextString = text;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Library type is optional, so its key is written only when set.
        if (mLibraryType != null) {
            outState.putInt(LIBRARY_TYPE, mLibraryType.getId());
        }
        outState.putInt(STORE_TYPE, mStoreType.getId());
        outState.putInt(ERROR_MESSAGE, mTextResId);
        outState.putString(ERROR_MESSAGE_TEXT, mTextString);
        outState.putInt(ERROR_DESCRIPTION, mTextErrorDescResId);
        outState.putBoolean(ENABLE_RETRY, mWithRetry);
        outState.putInt(RESOURCE_ID, mImageResourceId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSavedInstanceState(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflateLayout(inflater, container);
    }

    private View inflateLayout(final LayoutInflater inflater, final ViewGroup container){
        View rootView = inflater.inflate(R.layout.fragment_error, container, false);

        mTextView = (TextView) rootView.findViewById(R.id.error_message);
        mRetryMessage = (TextView) rootView.findViewById(R.id.try_again_message);
        mTextErrorDesc = (TextView) rootView.findViewById(R.id.txt_error_desc);
        // A description id of 0 means there is no description line.
        if (mTextErrorDescResId == 0) {
            mTextErrorDesc.setVisibility(View.GONE);
        }
        mErrorImage = (ImageView) rootView.findViewById(R.id.error_image);

        // With a library type, a "go to store" button replaces the retry message, and the root
        // itself gets no click listener.
        if(mLibraryType != null) {
            RoundedProgressView actionButton = (RoundedProgressView) rootView.findViewById(R.id.action_button);
            actionButton.setOutlineColor(Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A30, mStoreType));
            actionButton.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.general_110_dp);
            actionButton.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.item_height_download);
            actionButton.setShape(true);

            actionButton.setTextSize(12);
            actionButton.setStrokeWidth(1);
            actionButton.setText(R.string.go_to_store, true);
            actionButton.setTextStyle(Typeface.BOLD);
            UIUtils.setButtonBackground(actionButton, ColorType.ACCENT_COLOR_A0, mStoreType);

            mRetryMessage.setVisibility(View.GONE);

            // Passes true, so the callback fires on click whatever mWithRetry holds, as long as a
            // callback was given.
            actionButton.setOnClickListener(new RetryOnClickListener(true));
            // For PLAYLIST the button keeps the visibility set by the layout.
            if (mLibraryType != LibraryType.PLAYLIST) {
                actionButton.setVisibility(View.VISIBLE);
            }
        }else{
            mRetryMessage.setVisibility(mWithRetry ? View.VISIBLE : View.GONE);

            rootView.setClickable(true);

            rootView.setOnClickListener(new RetryOnClickListener(mWithRetry));
        }
        return rootView;
    }
    private void getSavedInstanceState(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A value already set by a constructor wins over the saved one; the store type falls
            // back to MUSIC when the key is absent.
            if (mStoreType == null) {
                mStoreType = StoreType.getById(savedInstanceState.getInt(STORE_TYPE, StoreType.MUSIC.getId()));
            }
            if (mLibraryType == null && savedInstanceState.containsKey(LIBRARY_TYPE)) {
                mLibraryType = LibraryType.getById(savedInstanceState.getInt(LIBRARY_TYPE));
            }
            mTextString = savedInstanceState.getString(ERROR_MESSAGE_TEXT);

            mTextResId = savedInstanceState.getInt(ERROR_MESSAGE);
            mTextErrorDescResId = savedInstanceState.getInt(ERROR_DESCRIPTION);
            mWithRetry = savedInstanceState.getBoolean(ENABLE_RETRY);
            mImageResourceId = savedInstanceState.getInt(RESOURCE_ID);
        }
    }

    private void setUIElements() {
        // A resource id takes precedence over the plain string; when neither is set, the layout's
        // own text stays.
        if (mTextResId != 0) {
            mTextView.setText(mTextResId);
        } else {
            if (!TextUtils.isEmpty(mTextString)) {
                mTextView.setText(mTextString);
            }
        }

        // Playlist errors use white text, and all other cases take the colour for the current
        // store type.
        if (mLibraryType != null && mLibraryType == LibraryType.PLAYLIST) {
            mTextView.setTextColor(Color.WHITE);
        } else {
            mTextView.setTextColor(Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A87, mStoreType));
        }

        if (mTextErrorDescResId != 0) {
            mTextErrorDesc.setText(mTextErrorDescResId);
        }
        if (mLibraryType != null && mLibraryType == LibraryType.PLAYLIST) {
            mTextErrorDesc.setTextColor(Color.WHITE);
        } else {
            mTextErrorDesc.setTextColor(Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A54, mStoreType));
        }

        // Any id above -1, including 0, shows the image; pass -1 to hide it.
        mErrorImage.setVisibility(mImageResourceId > -1 ? View.VISIBLE : View.GONE);

        if (mImageResourceId > -1) {
            TintDrawable.Builder builder = new TintDrawable.Builder(mImageResourceId);

            if (UIUtils.isLandscape() && mErrorImage != null) {
                mErrorImage.setImageDrawable(builder.build());
            } else {
                mErrorImage.setImageDrawable(builder.build());
            }

            // Image size is derived from the shorter screen side
            int minLen = Math.min(UIUtils.getScreenHeight(getActivity()), UIUtils.getScreenWidth(getActivity()));

            // Worked example: with a 1080 x 1920 screen, minLen is 1080, giving 540 on a tablet
            // and 720 on a phone.
            int imageSize;
            if(UIUtils.isTablet()) {
                imageSize = minLen / 2;
            } else {
                imageSize = (int)((double)minLen / (double)1.5);
            }

            mErrorImage.getLayoutParams().width = imageSize;
            mErrorImage.getLayoutParams().height = imageSize;
        }

        // Clicking the retry message fires the callback only when retry is enabled.
        if (mWithRetry) {
            mRetryMessage.setOnClickListener(new RetryOnClickListener(true));
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Texts, colours and the image are applied on first creation and on restore alike.
        setUIElements();
    }

    private class RetryOnClickListener implements View.OnClickListener {

        boolean withRetry;

        public RetryOnClickListener(boolean withRetry) {

            this.withRetry = withRetry;
        }

        @Override
        public void onClick(View v) {
            // The click does nothing unless retry was enabled for this listener and a callback is
            // present.
            if (mActionCallBack != null && withRetry) {
                mActionCallBack.onActionClick(v);
            }
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Replaces the children of the existing root with a fresh inflation, so that layout
        // resources matching the new configuration are used. The cast requires the root of
        // fragment_error to be a ViewGroup.
        ViewGroup rootView = (ViewGroup) getView();
        if (rootView != null) {
            View newView = inflateLayout(getLayoutInflater(), null);
            rootView.removeAllViews();
            rootView.addView(newView);
        }
        // Must follow the re-inflation, because inflateLayout reassigned the view fields to the
        // new, still unbound views.
        setUIElements();
    }
}
