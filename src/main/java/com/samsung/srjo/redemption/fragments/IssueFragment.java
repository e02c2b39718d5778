/*
 * Shows the product page of one magazine issue, carried in the fragment arguments as a
 * MagazineItem. onCreate reads the item, records it in history and syncs its download status. Once
 * the activity exists, the fragment builds the cover area, sample pages, action button and themed
 * texts. A DataFetcher AsyncTask then loads the description text off the main thread, while
 * FragmentHelper shows loading and error fragments around it. A broadcast receiver re-syncs the
 * button on "refresh_action". Call order matters: colors and padding are resolved in onCreate
 * before any view uses them, and the item must be non-null by onViewCreated.
 */
package com.samsung.srjo.redemption.fragments;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.adapters.ProductPageSamplesAdapter;
import com.samsung.srjo.redemption.analytics.enums.Scope;
import com.samsung.srjo.redemption.dao.HistoryDao;
import com.samsung.srjo.redemption.dao.StoreDao;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.enums.ImageQuality;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.LayoutMode;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.enums.ReadingDirection;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.enums.StreamLayoutType;
import com.samsung.srjo.redemption.interfaces.ActionCallBack;
import com.samsung.srjo.redemption.model.APIResponseStatus;
import com.samsung.srjo.redemption.model.HistoryItem;
import com.samsung.srjo.redemption.model.LibraryItem;
import com.samsung.srjo.redemption.model.MagazineItem;
import com.samsung.srjo.redemption.model.ResponseData;
import com.samsung.srjo.redemption.scroll.utilities.ObservableScrollViewCallbacks;
import com.samsung.srjo.redemption.scroll.utilities.ScrollState;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.ContentPreviewManager;
import com.samsung.srjo.redemption.utilities.FragmentHelper;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.SamDownloadManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.BlurTransformation;
import com.samsung.srjo.redemption.utilities.ui.CircularTransformation;
import com.samsung.srjo.redemption.utilities.ui.DividerItemDecoration;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.redemption.view.ObservableScrollView;
import com.samsung.srjo.view.civ.RoundedProgressView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Scroll callbacks forward the vertical offset to the base class together with the toolbar and
 * title view. onActionClick from ActionCallBack restarts the description fetch.
 */
public class IssueFragment extends SearchBaseFragment implements ActionCallBack, ObservableScrollViewCallbacks {

    public static final String TAG = "IssueFragment";
    /**
     * Set only on the phone path when there is more than one sample link; onDestroy treats a
     * non-null value as the cue to clear the adapter and drop the item.
     */
    private ProductPageSamplesAdapter productPageSamplesAdapterMobile = null;
    /**
     * Stays null if the arguments lack "param_item"; most methods below dereference it without a
     * null check.
     */
    private MagazineItem mMagazineItem;
    private FrameLayout mContainerLayout;
    private LinearLayout mDescriptionContainer;
    private TextView mDescriptionSubTitleTextView;
    private RoundedProgressView mBuyButton;
    private FragmentHelper mFragmentHelper;
    private DataFetcher mDataFetcher;
    private RecyclerView mRecyclerView;
    /**
     * Colors from here down are resolved once in setThemeColor for either the MAIN or the MAGAZINE
     * store type.
     */
    private int backgroundColor;
    private int accentColor;
    private int defaultA87;
    private int defaultA70;
    private int accentColorA70;
    private int backgroundColorA06;
    private int placeholderColor;
    /**
     * Pixel size of 2dp; layout spacing is built as multiples of it, such as 12x for the divider
     * and 4x for the phone sample adapter.
     */
    private int padding2DP;
    private ImageView mSampleImage;
    private TextView mTitleTextView;
    private ImageView mImageStretched;
    /**
     * Package-private; also handed to the scroll position handler posted when the product image is
     * clicked.
     */
    ObservableScrollView mScrollView;
    private int accentColorA30;
    /**
     * Sized to the same height as the cover or sample strip, so content below it starts under the
     * cover area.
     */
    private View mViewAnchor;

    /**
     * Copies the caller's entries into a fresh Bundle, so later puts into the caller's bundle do
     * not reach the fragment arguments. A null bundle yields empty arguments, which leaves
     * mMagazineItem null.
     */
    public static IssueFragment newInstance(Bundle bundle) {
        IssueFragment fragment = new IssueFragment();
        Bundle args = new Bundle();
        if (bundle != null) {
            args.putAll(bundle);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mMagazineItem = getArguments().getParcelable("param_item");
        }
        // Loading and error fragments are placed into items_container through this helper.
        mFragmentHelper = new FragmentHelper(fragmentManager, R.id.items_container, this);
        // Must run before setupViews, which reads the colors and padding2DP set here.
        setThemeColor();
        // Registered per fragment instance, not per view, and unregistered in onDestroy.
        registerBroadcastReceiver();
        if (mMagazineItem != null) {
            // Takes the status from the download manager singleton so the action button starts in
            // the current state, such as an already running download.
            mMagazineItem.setDownloadStatus(SamDownloadManager.getInstance().getItemDownloadStatus(mMagazineItem));
            // Trims every sample link and stores the new list back on the item, so "page1.jpg "
            // becomes "page1.jpg" before it goes into image URLs.
            if (mMagazineItem.getSampleLink() != null && !mMagazineItem.getSampleLink().isEmpty()) {
                final ArrayList<String> sampleLinks = new ArrayList<>();
                for (String link : mMagazineItem.getSampleLink()) {
                    sampleLinks.add(link.trim());
                }
                mMagazineItem.setSampleLink(sampleLinks);
            }
            // Runs on every onCreate, including re-creation, so each one logs a visit and adds a
            // history entry.
            logVisitAction(getArguments(), mMagazineItem.getId(), Scope.ISSUE);
            HistoryItem historyItem = new HistoryItem(mMagazineItem, MediaType.MAGAZINE, 2);
            HistoryDao.getInstance().addHistoryItem(historyItem);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_issue, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContainerLayout = (FrameLayout) view.findViewById(R.id.search_container);
        mViewAnchor = mContainerLayout.findViewById(R.id.anchor);
        // Uses a reversed horizontal layout for right-to-left items, so the sample strip starts
        // from the right edge.
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL,
                mMagazineItem.getReadingDirection() == ReadingDirection.RTL);
        mRecyclerView = (RecyclerView) mContainerLayout.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(layoutManager);
        // Divider spacing is 12 times the 2dp pixel size, which is 24dp between sample pages.
        mRecyclerView.addItemDecoration(new DividerItemDecoration(activity, LinearLayoutManager.HORIZONTAL, padding2DP * 12));

        int color = Redemption.getInstance().getColorLoader().getColorID(ColorType.COVER_IMAGE_SHADOW);
        Drawable d = UIUtils.createCoverImageShadow(color);
        mContainerLayout.findViewById(R.id.shadow).setBackground(d);
        mScrollView = (ObservableScrollView) mContainerLayout.findViewById(R.id.scroll);
        // This fragment receives the scroll view's callbacks; see onScrollChanged below.
        mScrollView.setScrollViewCallbacks(this);
        mSampleImage = (ImageView) mContainerLayout.findViewById(R.id.sample_image);
        mImageStretched = (ImageView) mContainerLayout.findViewById(R.id.cover_blured);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        setupViews();
        setUpActionBar(getView());
        setUpScrollingSpecs();
        handleOnActivityCreated();
    }

    /**
     * The cover image height is the screen height minus the action bar; for example, 1920 minus
     * 168 gives 1752.
     */
    private void setUpScrollingSpecs() {
        int actionBarSize = UIUtils.getActionBarSize(activity);
        setActionBarSize(actionBarSize);
        int imageHeight = UIUtils.getScreenHeight(activity) - getActionBarSize();
        setImageHeight(imageHeight);
    }

    /**
     * Phone layout. With more than one sample link, a horizontal strip is shown; its height is
     * 0.475 of the screen width in landscape (1920 gives 912) and equal to the width in portrait.
     * Otherwise a single cover is shown; its height is 0.475 of the width in landscape and 1.28
     * times the width in portrait (1080 gives 1382).
     */
    private void setUpCoverRecyclerView() {
        int coverWidth = UIUtils.getScreenWidth(activity);
        if (mMagazineItem.getSampleLink().size() > 1) {
            int recyclerViewHeight;
            if (UIUtils.isLandscape()) {
                recyclerViewHeight = (int) (coverWidth * 0.475f);
            } else {
                recyclerViewHeight = coverWidth;
            }
            UIUtils.setViewLayoutSize(recyclerViewHeight, true, mRecyclerView, mViewAnchor);
            UIUtils.setViewLayoutSize(coverWidth, false, mRecyclerView);
            productPageSamplesAdapterMobile = new ProductPageSamplesAdapter(activity, mMagazineItem, recyclerViewHeight, padding2DP * 4);
            mRecyclerView.setAdapter(productPageSamplesAdapterMobile);

        } else {

            int imageHeight;
            if (UIUtils.isLandscape()) {
                imageHeight = (int) (coverWidth * 0.475f);
            } else {
                imageHeight = (int) (coverWidth * 1.28f);
            }

            // Holds a visibility constant rather than a factor: VISIBLE in landscape, GONE in
            // portrait.
            int blurFactor = UIUtils.isLandscape() ? View.VISIBLE : View.GONE;
            if (mImageStretched != null) {
                mImageStretched.setVisibility(blurFactor);
            }
            // Asks the cropper service for the first sample at exactly the computed size, tagged
            // as high quality.
            String imageURL = String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL, coverWidth, imageHeight, mMagazineItem.getSampleLink().get(0));
            imageURL = Utilities.appendImageMetaData(imageURL, ImageQuality.HIGH);
            if (mImageStretched != null) {
                // With the stretched view present, the sharp image keeps the 1.28 cover ratio (912
                // high gives 712 wide). The blurred copy fills the whole area behind it.
                UIUtils.setViewLayoutSize(imageHeight, true, mSampleImage, mViewAnchor, mImageStretched);
                UIUtils.setViewLayoutSize((int) (imageHeight / 1.28f), false, mSampleImage);
                Redemption.getInstance().getPicassoClient().load(imageURL).transform(new BlurTransformation(activity)).into(mImageStretched);
            } else {
                // Without the stretched view, the sharp image spans the full screen width.
                UIUtils.setViewLayoutSize(imageHeight, true, mSampleImage, mViewAnchor);
                UIUtils.setViewLayoutSize(coverWidth, false, mSampleImage);
            }
            Redemption.getInstance().getPicassoClient().load(imageURL).into(mSampleImage);

        }

    }

    /**
     * Tablet layout. The cover height is 0.475 of the screen height in landscape (1600 gives 760)
     * and 0.6 of the width in portrait, since 2/1.2 is about 1.667 (1200 gives 720). The sample
     * strip appears whenever at least one link exists. The first sample is also loaded into
     * mSampleImage.
     */
    private void setUpTabletCoverRecyclerView() {

        final int screenWidth = UIUtils.getScreenWidth(activity);
        final int coverSpacing = Redemption.getInstance().getResources().getDimensionPixelOffset(R.dimen.general_8_dp);
        final int coverHeight;

        if (UIUtils.isLandscape()) {
            coverHeight = (int) (UIUtils.getScreenHeight(activity) * 0.475f);
        } else {
            coverHeight = (int) (screenWidth / (2f / 1.2f));
        }

        if (mMagazineItem.getSampleLink().size() > 0) {
            mRecyclerView.setVisibility(View.VISIBLE);
            UIUtils.setViewLayoutSize(coverHeight, true, mRecyclerView, mViewAnchor);
            UIUtils.setViewLayoutSize(screenWidth, false, mRecyclerView);
            ProductPageSamplesAdapter productPageSamplesAdapterTabletAdapter = new ProductPageSamplesAdapter(activity, mMagazineItem, coverHeight, coverSpacing);
            mRecyclerView.setAdapter(productPageSamplesAdapterTabletAdapter);
            mRecyclerView.setClipToPadding(false);
            UIUtils.modifyViewPadding(mRecyclerView, LayoutMode.HORIZONTAL_CARD);
        }

        // An adapter built with no arguments is used here only to produce a placeholder drawable
        // sized for this cover height and spacing.
        ProductPageSamplesAdapter productPageSamplesAdapterTabletAdapter = new ProductPageSamplesAdapter();
        productPageSamplesAdapterTabletAdapter.calculateImageSpecs(coverHeight, coverSpacing);
        productPageSamplesAdapterTabletAdapter.createPlaceHolderRect(activity);
        final Drawable placeHolder = productPageSamplesAdapterTabletAdapter.getPlaceHolder();

        ImageView blurView = null;
        final int blurFactor = UIUtils.isLandscape() ? View.VISIBLE : View.GONE;
        // In landscape, the blurred backdrop shows the placeholder as its background until its
        // image loads.
        if (blurFactor == View.VISIBLE) {
            blurView = (ImageView) getView().findViewById(R.id.cover_blured);
            blurView.setVisibility(blurFactor);
            blurView.setBackground(placeHolder);
        }

        String imageURL = String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL, screenWidth, coverHeight, mMagazineItem.getSampleLink().get(0));
        imageURL = Utilities.appendImageMetaData(imageURL, ImageQuality.HIGH);

        if (blurView == null) {
            UIUtils.setViewLayoutSize(coverHeight, true, mSampleImage, mViewAnchor);
            UIUtils.setViewLayoutSize(screenWidth, false, mSampleImage);
            // The same placeholder shows while loading and stays if loading fails.
            Redemption.getInstance().getPicassoClient().load(imageURL).error(placeHolder).placeholder(placeHolder).into(mSampleImage);
        } else {
            UIUtils.setViewLayoutSize(coverHeight, true, mSampleImage, mViewAnchor, blurView);
            // The sharp image keeps the 1.28 ratio, so a height of 760 gives a width of 593.
            final int imageWidth = (int) (coverHeight / 1.28f);
            UIUtils.setViewLayoutSize(imageWidth, false, mSampleImage);
            Redemption.getInstance().getPicassoClient().load(imageURL).transform(new BlurTransformation(activity)).into(blurView);
            // The sharp copy is cropped at its own narrower width, while the blurred copy above
            // uses the full screen width.
            final String stretchURL = String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL, imageWidth, coverHeight, mMagazineItem.getSampleLink().get(0));
            Redemption.getInstance().getPicassoClient().load(stretchURL).error(placeHolder).into(mSampleImage);
        }

    }

    @Override
    protected void setUpActionBar(View view) {
        super.setUpActionBar(view, Scope.ISSUE);
        if (mToolbar != null) {
            mToolbar.setBackgroundColor(Color.TRANSPARENT);
            mTitleTextView = (TextView) mToolbar.findViewById(R.id.toolbar_title_text);
        }
    }

    @Override
    protected void resetAllFields() {
        super.resetAllFields();
    }

    /**
     * Returns early before onViewCreated has run. It is also called again on configuration change,
     * so it re-finds the views, re-binds the listeners and resizes everything.
     */
    private void setupViews() {
        if (mContainerLayout == null) {
            return;
        }
        mContainerLayout.setBackgroundColor(backgroundColor);
        ImageView productImageView = (ImageView) mContainerLayout.findViewById(R.id.product_image);
        productImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the group activity for this item. After 800 ms it posts a scroll position
                // handler for mScrollView on a Handler bound to the current thread.
                ContentPreviewManager.startGroupActivity(activity, null, mMagazineItem);
                Handler handler = new Handler();
                int startDelay = 800;
                GroupFragment.ScrollPositionHandler scrollPositionHandler = new GroupFragment.ScrollPositionHandler(mScrollView, true);
                handler.postDelayed(scrollPositionHandler, startDelay);
            }
        });
        int borderWidth = UIUtils.convertDpToPixel(activity.getResources(), 1);
        int productImageWidth = getResources().getDimensionPixelSize(R.dimen.issue_image_width);
        int productImageHeight;
        if (UIUtils.isTablet()) {
            // Tablets load the cover URL cropped at 1.25 times the image width. Phones instead
            // load the item image as a circle with a 1dp border and a circular placeholder of the
            // theme color.
            String imageURLNew = String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL, productImageWidth, productImageWidth * 1.25f, mMagazineItem.getCoverURL());
            imageURLNew = Utilities.appendImageMetaData(imageURLNew, ImageQuality.LOW);
            Redemption.getInstance().getPicassoClient().load(imageURLNew).into(productImageView);
        } else {
            productImageHeight = productImageWidth;
            Drawable placeHolderDrawable = new BitmapDrawable(activity.getResources(),
                    new CircularTransformation(productImageHeight).transform(placeholderColor));
            String imageURL = String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL, productImageWidth, productImageHeight, mMagazineItem.getImageURL());
            imageURL = Utilities.appendImageMetaData(imageURL, ImageQuality.LOW);
            Redemption.getInstance().getPicassoClient().load(imageURL)
                    .transform(new CircularTransformation(productImageWidth, borderWidth)).placeholder(placeHolderDrawable).into(productImageView);
        }
        TextView itemName = (TextView) mContainerLayout.findViewById(R.id.title);
        itemName.setText(mMagazineItem.getTitle());
        itemName.setTextColor(defaultA87);
        TextView itemUploaderName = (TextView) mContainerLayout.findViewById(R.id.subtitle);
        itemUploaderName.setTextColor(defaultA70);
        itemUploaderName.setText(mMagazineItem.getGroupName());
        TextView itemPrice = (TextView) mContainerLayout.findViewById(R.id.price);
        itemPrice.setTextColor(accentColorA70);
        // The price text is colored but always hidden on this page.
        itemPrice.setVisibility(View.GONE);
        TextView downloadPercentage = (TextView) mContainerLayout.findViewById(R.id.download_percentage);

        mBuyButton = (RoundedProgressView) mContainerLayout.findViewById(R.id.action_button);
        // The percentage text is attached to the button so the button can drive it during download
        // progress.
        mBuyButton.attachPercentView(downloadPercentage);
        mBuyButton.setInvertColorsOnProgress(true);
        mBuyButton.setOutlineColor(accentColorA30);
        UIUtils.setButtonBackground(mBuyButton, backgroundColor, accentColor, false, 0);
        // Sets the button's initial look from the status read in onCreate; the receiver below
        // repeats this on refresh.
        UIUtils.syncButtonStatus(mBuyButton, mMagazineItem, ItemType.ITEM, StreamLayoutType.UNSET);

        mBuyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // There are four outcomes. A running download is cancelled. An item not in the
                // library goes to the IAP manager. A stored file is opened in a viewer. A library
                // entry whose file is missing is reset to NORMAL, saved, and then sent through the
                // IAP manager again.
                LibraryItem libItem = Redemption.getInstance().getDownloadManager().getItem(mMagazineItem);
                if (Utilities.isRunningStatus(libItem, mMagazineItem, ItemType.ITEM)) {
                    Redemption.getInstance().getDownloadManager().cancelItemDownload(mMagazineItem);
                } else {
                    if (libItem == null) {
                        Redemption.getInstance().getIAPManager().setButtonAction(mMagazineItem, ItemType.ITEM, mBuyButton, activity, true, null);
                    } else if (Utilities.FileUtils.checkFileExistence(libItem.getLocalStoredURL())) {
                        try {
                            Intent intent = Utilities.getMediaViewIntent(activity, libItem, false);
                            if (intent != null) {
                                activity.startActivity(intent);
                            }
                        } catch (ActivityNotFoundException e) {
                            UIUtils.showToast(activity, R.string.activity_not_found_toast);
                        }
                    } else {
                        libItem.setDownloadStatus(DownloadStatus.NORMAL);
                        StoreDao.getInstance().updateLibraryItem(libItem);
                        Redemption.getInstance().getIAPManager().setButtonAction(mMagazineItem, ItemType.ITEM, mBuyButton, activity, true, null);
                    }

                }
            }
        });

        TextView descriptionTitle = (TextView) mContainerLayout.findViewById(R.id.description_header_title);
        descriptionTitle.setTextColor(defaultA87);
        mDescriptionSubTitleTextView = (TextView) mContainerLayout.findViewById(R.id.description_sub_title);
        mDescriptionSubTitleTextView.setTextColor(defaultA87);
        TextView itemDescription = (TextView) mContainerLayout.findViewById(R.id.description);
        itemDescription.setTextColor(defaultA70);
        mDescriptionContainer = (LinearLayout) mContainerLayout.findViewById(R.id.description_container);
        mDescriptionContainer.setBackgroundColor(backgroundColorA06);
        // Tablets also get an image shadow in the background color, side margins from the GRID
        // layout mode, and the faint A06 background on the strip and description title.
        if (UIUtils.isTablet()) {
            setUpTabletCoverRecyclerView();
            View v = mContainerLayout.findViewById(R.id.image_shadow);
            int shadowColor = backgroundColor;
            v.setBackground(UIUtils.createImageShadow(shadowColor));

            View info = mContainerLayout.findViewById(R.id.layout_info);
            int layoutMargin = UIUtils.getLayoutMargin(LayoutMode.GRID);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) info.getLayoutParams();
            params.setMarginStart(layoutMargin);
            params.setMarginEnd(layoutMargin);
            info.setLayoutParams(params);
            itemDescription.setTextColor(defaultA70);
            descriptionTitle.setBackgroundColor(backgroundColorA06);
            mDescriptionSubTitleTextView.setTextColor(defaultA87);
            mRecyclerView.setBackgroundColor(backgroundColorA06);

        } else {
            setUpCoverRecyclerView();
        }
    }

    /**
     * Any store type other than MAIN is mapped to MAGAZINE, so only two palettes are used. The
     * placeholder color is read without a store type.
     */
    private void setThemeColor() {
        StoreType storeType = Redemption.getInstance().getStoreType();
        storeType = storeType == StoreType.MAIN ? StoreType.MAIN : StoreType.MAGAZINE;
        backgroundColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.BACKGROUND_COLOR_A0, storeType);
        backgroundColorA06 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A06, storeType);
        accentColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, storeType);
        accentColorA30 = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A30, storeType);
        accentColorA70 = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A70, storeType);
        defaultA87 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A87, storeType);
        defaultA70 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A70, storeType);
        placeholderColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.PLACEHOLDER);
        padding2DP = UIUtils.convertDpToPixel(getResources(), 2);
    }


    /**
     * Cancels any earlier fetch first, so at most one DataFetcher is tracked. When offline it
     * shows the no-connection error instead of starting a request.
     */
    private void handleOnActivityCreated() {
        cancelDataFetcher();
        if (!Utilities.isConnected(activity)) {
            showNoConnectionFragment();
            return;
        }
        mDataFetcher = new DataFetcher();
        // THREAD_POOL_EXECUTOR lets this task run in parallel instead of queuing behind other
        // AsyncTasks on the default serial executor.
        mDataFetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows the loading fragment for one second, then replaces it with the no-connection error and
     * its retry action. Exceptions thrown during that delayed swap are caught and dropped.
     */
    private void showNoConnectionFragment() {
        if (mFragmentHelper == null) {
            return;
        }
        mFragmentHelper.removeErrorFragment();
        mFragmentHelper.showLoadingFragment();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    mFragmentHelper.removeLoadingFragment();
                    mFragmentHelper.showErrorFragment(R.string.no_network_connection_toast,
                            noConnectionResource, true);
                } catch (Exception e) {
                }
            }
        }, 1000);
    }

    /**
     * The adapter is emptied and the item cleared only when the phone sample strip was built.
     * Unregistering and cancellation run before super.onDestroy.
     */
    @Override
    public void onDestroy() {
        if (productPageSamplesAdapterMobile != null) {
            productPageSamplesAdapterMobile.notifyItemRangeRemoved(0, productPageSamplesAdapterMobile.getItemCount());
            mMagazineItem = null;
        }
        unregisterRefreshBroadcastReceiver();
        cancelDataFetcher();
        super.onDestroy();
    }

    private void registerBroadcastReceiver() {
        AppBroadcastManager.getInstance().registerBroadcastReceiver(mForceRefreshBroadcastReceiver);
    }

    private void unregisterRefreshBroadcastReceiver() {
        AppBroadcastManager.getInstance().unregisterBroadcastReceiver(mForceRefreshBroadcastReceiver);
    }

    /**
     * cancel(true) may interrupt the running background call. The field is nulled even when no
     * task existed.
     */
    private void cancelDataFetcher() {
        if (mDataFetcher != null) {
            mDataFetcher.cancel(true);
        }
        mDataFetcher = null;
    }

    /**
     * Called through ActionCallBack. It retries the fetch only while connected; otherwise it does
     * nothing.
     */
    @Override
    public void onActionClick(View view) {
        if (Utilities.isConnected(activity)) {
            handleOnActivityCreated();
        }
    }

    /**
     * Sizes depend on orientation and screen size, so the views and scroll specs are recomputed
     * before the base class handles the change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        setupViews();
        setUpScrollingSpecs();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * response and isSuccess are written in doInBackground and read in onPostExecute, which is how
     * the result status crosses threads.
     */
    private class DataFetcher extends AsyncTask<Void, Integer, String> {

        private ResponseData<String> response;
        private boolean isSuccess;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mFragmentHelper.showLoadingFragment();

        }

        @Override
        protected String doInBackground(Void... params) {
            // Requests the product description for the item id, sending device info headers.
            response = Utilities.HTTPUtils.callURL(String
                    .format(SamConstants.ServicesConstants.PRODUCT_DESC_URL, mMagazineItem.getId()), Utilities.HTTPUtils.generateDeviceInfoHeaders(activity));

            // Only a SUCCESS status whose JSON parses and contains "r" sets isSuccess. A parse
            // failure returns the raw body with isSuccess still false.
            APIResponseStatus status = Utilities.HTTPUtils.checkServerResponse(response.result);
            if (status == APIResponseStatus.SUCCESS) {
                try {
                    JSONObject json = new JSONObject(response.result);
                    String obj = json.getString("r");
                    isSuccess = true;
                    return obj;
                } catch (Exception e) {
                    e.printStackTrace();
                    return response.result;
                }
            }
            return response.result;
        }


        @Override
        protected void onPostExecute(String description) {
            super.onPostExecute(description);
            mFragmentHelper.removeLoadingFragment();
            mFragmentHelper.removeErrorFragment();
            if (!isSuccess) {
                if (Utilities.isConnected(activity)
                        && Utilities.HTTPUtils.checkServerResponse(response.result) == APIResponseStatus.FAIL) {
                    // Error type 1 (Server has no data)
                    mFragmentHelper.showErrorFragment(R.string.error_loading_data, noDataFoundResource, true);
                } else {
                    // Error type 2 (No Internet connection)
                    showNoConnectionFragment();
                }
            } else {
                // A success that carries an empty description leaves the description container
                // unchanged.
                if (Utilities.HTTPUtils.checkServerResponse(response.result) == APIResponseStatus.FAIL
                        || TextUtils.isEmpty(description)) {
                    return;
                }
                mDescriptionSubTitleTextView.setText(description);
                mDescriptionContainer.setVisibility(View.VISIBLE);

                final ViewTreeObserver observer = mDescriptionContainer.getViewTreeObserver();
                if (observer.isAlive()) {
                    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            mDescriptionContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
                }
            }

        }
    }


    /**
     * Ignores other actions; the match is case-insensitive. It skips work until the button exists
     * and after onDestroy has cleared the item.
     */
    private BroadcastReceiver mForceRefreshBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equalsIgnoreCase("refresh_action")) {
                if (mBuyButton != null && mMagazineItem != null) {
                    // Re-reads the status from the download manager so the button reflects
                    // downloads that changed elsewhere.
                    mMagazineItem.setDownloadStatus(Redemption.getInstance().getDownloadManager().getItemDownloadStatus(mMagazineItem));
                    UIUtils.syncButtonStatus(mBuyButton, mMagazineItem, ItemType.ITEM, StreamLayoutType.UNSET);
                }
            }
        }
    };

    @Override
    public void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY, boolean scrollByUser, boolean scrollByUserOnce) {
        // Only the vertical offset is used; the base handler also gets the toolbar, title view and
        // item title.
        onScrollChanged(scrollY, mToolbar, null, mTitleTextView, mMagazineItem.getTitle());

    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

    }

    @Override
    public boolean isSameInstance(Parcelable entity) {
        // Matches when the given entity equals this fragment's item.
        return mMagazineItem.equals(entity);
    }

    @Override
    protected boolean useDefaultToolbarTitle() {
        return false;
    }

}
