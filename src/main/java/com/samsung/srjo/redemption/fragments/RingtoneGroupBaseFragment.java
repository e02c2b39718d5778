/*
 * Shows a ringtone group screen with a cover image over a scrolling body. It reads the item, group
 * and group-view flag from its arguments in onCreate, before onCreateView uses the theme colors
 * and flag to set up the views. onActivityCreated builds the toolbar and then sizes and loads the
 * cover for the current orientation and device type. It also embeds a RingtoneGroupFragment in
 * fragment_container to fetch and list the content. Scroll positions from the ObservableScrollView
 * go to the base class, which moves the images and the toolbar title. In group view a floating
 * button opens a picker, as a dialog on tablets or as an activity on phones.
 */
package com.samsung.srjo.redemption.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.RingtonePickerActivity;
import com.samsung.srjo.redemption.analytics.enums.Scope;
import com.samsung.srjo.redemption.enums.ImageQuality;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.scroll.utilities.ObservableScrollViewCallbacks;
import com.samsung.srjo.redemption.scroll.utilities.ScrollState;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.BlurTransformation;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.redemption.view.ObservableScrollView;

/**
 * 
 * {@link SearchBaseFragment} wrapper that adds the cover image and scroll behavior for the ringtone group fragment.
 *
 */
public class RingtoneGroupBaseFragment extends SearchBaseFragment implements View.OnClickListener, ObservableScrollViewCallbacks {

    public static final String TAG = "RingtoneGroupBaseFragment";

    /**
     * Holds the sharp cover. It is visible only in landscape, with its width set to keep the
     * cover's aspect ratio.
     */
    private ImageView mImageViewCropped;
    /**
     * Holds the full-width cover. It is blurred in tablet landscape, and it is the only cover
     * image in portrait.
     */
    private ImageView mImageViewStretched;

    private TextView mTitleTextView;
    private ObservableScrollView mScrollView;
    private View mImagesLayout;
    private View mAnchorView;

    private BaseItem mBaseItem;
    private ItemsGroup mItemsGroup;
    /**
     * Set from the "extra_navigation_data" argument. It controls the floating button, the square
     * phone cover, and the URL choice passed on to RingtoneGroupFragment.
     */
    private boolean isGroupView;

    /**
     * Resolved in onCreate so they are ready when onCreateView applies them as backgrounds and the
     * shadow gradient.
     */
    private int placeHolderColor;
    private int gradientEndColor;

    /**
     * Copies the caller's entries into a new Bundle. A null extras gives empty arguments, so
     * handleExtra leaves every field at its default.
     */
    public static RingtoneGroupBaseFragment newInstance(Bundle extras) {
        Bundle b = new Bundle();
        if (extras != null) {
            b.putAll(extras);
        }
        RingtoneGroupBaseFragment genreGroupsFragment = new RingtoneGroupBaseFragment();
        genreGroupsFragment.setArguments(b);
        return genreGroupsFragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleExtra();
        setThemeColor();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.activity_gather_group, container, false);


        mImagesLayout = root.findViewById(R.id.images_layout);
        mImageViewStretched = (ImageView) root.findViewById(R.id.cover_blured);
        mImageViewCropped = (ImageView) root.findViewById(R.id.cover);
        mTitleTextView = (TextView) root.findViewById(R.id.toolbar_title_text);
        mScrollView = (ObservableScrollView) root.findViewById(R.id.scroll);
        FloatingActionButton floatingActionButton = (FloatingActionButton) root.findViewById(R.id.show_ringtone_enable_item);
        mAnchorView = root.findViewById(R.id.anchor);
        View shadowView = root.findViewById(R.id.shadow);
        shadowView.setBackground(UIUtils.createCoverImageShadow(gradientEndColor));
        mImageViewCropped.setBackgroundColor(placeHolderColor);
        mImageViewStretched.setBackgroundColor(placeHolderColor);

        // The button is made visible and clickable only in group view. Otherwise its visibility
        // stays as inflated.
        if (isGroupView) {
            floatingActionButton.setVisibility(View.VISIBLE);
            floatingActionButton.setOnClickListener(this);
        }

        // Routes scroll changes to onScrollChanged below, which drives the cover and title
        // movement.
        mScrollView.setScrollViewCallbacks(this);

        // A phone in group view gets a square cropped cover of album_cover_height on each side.
        // The stretched view only gets the same height.
        if (isGroupView && !(UIUtils.isTablet())) {
            mImageViewCropped.getLayoutParams().height =  getResources().getDimensionPixelSize(R.dimen.album_cover_height);
            mImageViewCropped.getLayoutParams().width =  getResources().getDimensionPixelSize(R.dimen.album_cover_height);
            mImageViewStretched.getLayoutParams().height =  getResources().getDimensionPixelSize(R.dimen.album_cover_height);
        }

        return root;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // The toolbar must be set up before setupSharedElements, which reads its size and loads
        // images sized against it.
        setUpActionBar(getView(), Scope.RINGTONE);

        setupSharedElements();
    }


    /**
     * Only scroll position changes matter here, so touch down, up and cancel events are ignored.
     */
    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    }

    /**
     * Missing arguments leave mBaseItem and mItemsGroup null and isGroupView false.
     */
    private void handleExtra() {
        Bundle args = getArguments();
        if (args != null) {
            mBaseItem = args.getParcelable("param_item");
            mItemsGroup = args.getParcelable("param_group");
            isGroupView = args.getBoolean("extra_navigation_data");
        }
    }

    private void setThemeColor() {
        placeHolderColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.PLACEHOLDER);
        gradientEndColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.COVER_IMAGE_SHADOW);
    }

    /**
     * Returns false. The title view instead receives the item's title through onScrollChanged.
     */
    @Override
    protected boolean useDefaultToolbarTitle() {
        return false;
    }

    /**
     * Called on activity creation and again on every configuration change, so the sizes and cover
     * URLs are rebuilt for the new orientation.
     */
    private void setupSharedElements() {
        int toolbarHeight = UIUtils.getActionBarSize(activity);
        setActionBarSize(toolbarHeight);

        loadImages();

        addRingtoneGroupFragment();
    }

    private void addRingtoneGroupFragment() {
        // The tag check keeps repeated calls, such as after a rotation, from replacing the
        // existing child fragment and refetching its data.
        if (fragmentManager.findFragmentByTag("RingtoneGroupFragment") == null) {
            fragmentManager.beginTransaction().replace(R.id.fragment_container, RingtoneGroupFragment.newInstance(mBaseItem, isGroupView), "RingtoneGroupFragment").commit();
        }
    }

    private void loadImages() {

        // If item has no cover, set/show default views, else if it has cover, hide default views.
        if (TextUtils.isEmpty(mBaseItem.getCoverURL())) {

            mImageViewCropped.setVisibility(View.GONE);
            mImageViewStretched.setVisibility(View.GONE);
            // With no cover, the image height is zero and the anchor is only as tall as the
            // toolbar, so the content starts right below it.
            setImageHeight(0);
            UIUtils.setViewLayoutSize(getActionBarSize(), true, mAnchorView);
            return;
        } else {
            mImageViewCropped.setVisibility(View.VISIBLE);
            mImageViewStretched.setVisibility(View.VISIBLE);
        }

        int w = UIUtils.getScreenWidth(activity);
        int h;

        int actionBarSize;
        // actionBarSize is used as a mode flag here. -1 means the scroll image height is derived
        // as h minus the toolbar height; any other value is used as the fixed image height.
        boolean isLandscape = UIUtils.isLandscape();
        if (isLandscape) {
            if (!(UIUtils.isTablet())) { // handling phone landscape orientation
                h = UIUtils.getActionBarSize(activity);
                actionBarSize = 1; // fixed image height, cover is only as high as the toolbar
            } else {
                // For example, a 1600 px tall tablet screen gives h = (int)(1600 * 0.475) = 760.
                h = (int) (UIUtils.getScreenHeight(activity) * 0.475f);
                actionBarSize = -1; // image height is derived from the cover height.
            }
        } else if (isGroupView && !(UIUtils.isTablet())) {
            // A portrait phone in group view gets a square cover. For example, w = 1080 gives h =
            // 1080.
            h = w;
            actionBarSize = -1;
        } else { // handling portrait orientation
            // For example, w = 1080 gives h = (int)(1080 / 1.6666666) = 648.
            h = (int) (w / 1.6666666f);
            actionBarSize = -1;
        }

        // set the image height which controls the scroll behavior of the content in relation
        // to cover image.
        if (actionBarSize == -1) {
            // For example, h = 648 with a 168 px toolbar gives an image height of 480.
            setImageHeight(h - getActionBarSize());
        } else {
            setImageHeight(actionBarSize);
        }

        // set height/width of cover image
        UIUtils.setViewLayoutSize(h, true, mAnchorView, mImageViewCropped, mImageViewStretched);
        // In tablet landscape the width is rebuilt from the height with the same ratio. For
        // example, h = 760 gives w = (int)(760 * 1.6666666) = 1266. Phone landscape keeps the full
        // screen width.
        if (isLandscape) {
            if (actionBarSize == -1) {
                w = (int) (h * 1.6666666f);
            } else {
                w = UIUtils.getScreenWidth(activity);
            }
            UIUtils.setViewLayoutSize(w, false, mImageViewCropped);
            mImageViewCropped.setVisibility(View.VISIBLE);
            // The cropper URL is built from the computed width, height and cover URL, with
            // low-quality metadata appended.
            String coverUrl = String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL, w, h, mBaseItem.getCoverURL());
            coverUrl = Utilities.appendImageMetaData(coverUrl, ImageQuality.LOW);
            if (actionBarSize == -1) { // set blurred stretched image behind the cropped one.
                mImageViewStretched.setVisibility(View.VISIBLE);
                // The same cropped image, blurred, fills the stretched view behind the sharp one.
                Redemption.getInstance().getPicassoClient().load(coverUrl).transform(new BlurTransformation(activity)).into(mImageViewStretched);

            } else {
                mImageViewStretched.setVisibility(View.GONE);
            }
            coverUrl = String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL, w, h, mBaseItem.getCoverURL());
            coverUrl = Utilities.appendImageMetaData(coverUrl, ImageQuality.LOW);
            Redemption.getInstance().getPicassoClient().load(coverUrl).into(mImageViewCropped);
        } else {
            // In portrait only the stretched view is loaded, at w by h, from the cropper URL.
            mImageViewCropped.setVisibility(View.GONE); // no cropped image in portrait device orientation.
            String coverUrl = String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL, w, h, mBaseItem.getCoverURL());
            coverUrl = Utilities.appendImageMetaData(coverUrl, ImageQuality.LOW);
            Redemption.getInstance().getPicassoClient().load(coverUrl).into(mImageViewStretched);

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Layout is recomputed first, then the scroll position is corrected against the new image
        // height, and only then does the base class handle the change.
        setupSharedElements();
        fixScrollingPos(mScrollView);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(final View view) {
        // Only the floating button's id is handled here. super.onClick still runs for every click,
        // including this one.
        switch (view.getId()) {
            case R.id.show_ringtone_enable_item:
                // Tablet: show the ringtone picker as a dialog.
                if (UIUtils.isTablet()) {
                    // On tablets the picker opens as a dialog through the shared fragment manager,
                    // and no item or group is passed.
                    ItemPickerFragment itemPickerFragment = ItemPickerFragment.newInstance(0);
                    itemPickerFragment.show(fragmentManager, "ItemPickerFragment");

                    // Phone: open the ringtone picker activity.
                } else {
                    Intent intent = new Intent(activity, RingtonePickerActivity.class);
                    Bundle b = new Bundle();
                    // The same keys this fragment reads in handleExtra are used for the picker
                    // activity's extras.
                    b.putParcelable("param_item", mBaseItem);
                    b.putParcelable("param_group", mItemsGroup);
                    intent.putExtras(b);
                    startActivity(intent);
                }
        }
        super.onClick(view);
    }


    @Override
    public void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY, boolean firstScroll, boolean dragging) {
        // Only the vertical offset is forwarded, with the toolbar, image layout, title view and
        // item title the base class animates.
        onScrollChanged(scrollY, mToolbar, mImagesLayout, mTitleTextView, mBaseItem.getTitle());
    }
}
