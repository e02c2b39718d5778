/*
 * Supplies ViewPager pages that show one items group as cover cards. Playlist and single-page
 * groups get exactly one banner page. Any other group gets MAX_ITEM_COUNT pages that cycle through
 * the group's items by position modulo the item count, and the last page becomes a "See more"
 * card. The constructor computes the image size once and prepares a placeholder, a shadow and
 * store colors. instantiateItem then inflates a layout, sizes the cover, builds a cropper URL,
 * loads it through the Picasso client with a crop transform, and wires clicks to
 * StreamLayoutActions. destroyItem clears the cover image and removes the page.
 */
package com.samsung.srjo.redemption.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.ImageQuality;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.enums.StreamLayoutType;
import com.samsung.srjo.redemption.interfaces.StreamLayoutActions;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.MagazineItem;
import com.samsung.srjo.redemption.model.MusicItem;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.ItemOptionHelper;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.SamLogger;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.CropTopTransform;
import com.samsung.srjo.redemption.utilities.ui.CropTransform;
import com.samsung.srjo.redemption.utilities.ui.DrawableManager;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.redemption.wrappers.GenericViewPagerViewHolder;

import java.util.Locale;

/**
 * Adapter for the Generic ViewPager layout.
 */
public class GenericViewPagerAdapter extends PagerAdapter {
    /**
     * Both the page count for non-banner groups and, minus one, the index of the "See more" page,
     * so pages 0 to 998 map onto items cyclically; with 5 items, page 7 shows item 7 % 5 = 2.
     */
    public static final int MAX_ITEM_COUNT = 1000;
    private static final String TAG = "GenericViewPagerAdapter";
    private ItemsGroup mItemsGroup;
    private Context mContext;
    private StreamLayoutActions mStreamLayoutActions;
    private final StoreType storeType;
    private boolean borderless;
    private Drawable mPlaceHolder;
    private Drawable cardShadowView;
    /**
     * Width and height are filled by calculateImageSpecs and then reused for placeholder bounds,
     * view sizes, cropper URLs and transforms.
     */
    private int mImageWidth = 0;
    private int mImageHeight = 0;
    /**
     * Two dp in pixels; it is subtracted from cover heights and passed to the crop transform so
     * the cropped image fits inside the card's rounded border.
     */
    private int mRoundedCorner;
    /**
     * Seventy-five dp in pixels, the square size requested for the logo shown on moving-cover
     * magazine items.
     */
    private int mIconDimension = 0;
    /**
     * Only read and written through the accessors at the end; page building does not use it.
     */
    private int viewInParentId = 0;

    public GenericViewPagerAdapter(ItemsGroup itemsGroup, Context context,
                                   StreamLayoutActions streamLayoutActions) {
        mItemsGroup = itemsGroup;
        mContext = context;
        mStreamLayoutActions = streamLayoutActions;

        // Must run after mContext and mItemsGroup are assigned, because calculateImageSpecs reads
        // both fields, and before the placeholder bounds, which need the computed size.
        calculateImageSpecs(itemsGroup);

        int placeHolderFillColor = Redemption.getInstance()
                .getColorLoader().getColorID(ColorType.PLACEHOLDER);
        mPlaceHolder = new DrawableManager.Builder(0)
                .fillColor(placeHolderFillColor).corner(2).build();
        // Bounds equal the computed cover size, so the placeholder fills the same area the loaded
        // image will take.
        mPlaceHolder.setBounds(0, 0, mImageWidth, mImageHeight);

        cardShadowView = UIUtils.createCoverImageShadow(
                ContextCompat.getColor(context, R.color.text2_color),
                true);

        mIconDimension = UIUtils.convertDpToPixel(mContext.getResources(), 75);
        mRoundedCorner = UIUtils.convertDpToPixel(mContext.getResources(), 2);

        storeType = Redemption.getInstance().getStoreType();
        // The store type and borderless flag pick the colors used for titles and for the "See
        // more" card's fill.
        borderless = Redemption.getInstance().getColorLoader().isBorderless(storeType);

    }

    /**
     * The width comes from the home layout mode, and the height is a fixed fraction of it. Banner
     * groups use 0.25 on tablets or in landscape and 0.4 otherwise, while other groups use width /
     * 1.6666666 (about 0.6). With a width of 600 this gives heights of 150, 240 and 360, and the
     * int cast truncates any fraction.
     */
    private void calculateImageSpecs(ItemsGroup itemsGroup) {
        mImageWidth = UIUtils.getItemWidthBasedOnLayoutMode(mContext, itemsGroup,
                StreamLayoutType.HOME);

        if (mItemsGroup.getItemTypeEnum() == ItemType.PLAYLIST ||
                mItemsGroup.getItemTypeEnum() == ItemType.SINGLE_PAGE) {
            if (UIUtils.isTablet() || UIUtils.isLandscape()) {
                mImageHeight = (int) (mImageWidth * 0.25);
            } else {
                mImageHeight = (int) (mImageWidth * 0.4);
            }
        } else {
            mImageHeight = (int) (mImageWidth / 1.6666666f);
        }
    }

    /**
     * @param container the ViewPager we're working with
     * @param position  the position in the ViewPager
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // instantiateItem always returns a ViewGroup, so every page passes this check. The cover
        // drawable is cleared before removal so the page no longer holds the loaded image. Any
        // exception, such as a page without a thumb view, is logged and not rethrown.
        if (object instanceof ViewGroup) {
            try {
                ImageView coverImageView = (ImageView) ((View) object).findViewById(R.id.thumb);
                coverImageView.setImageDrawable(null);
                container.removeView((ViewGroup) object);
            } catch (Exception ex) {
                SamLogger.error(TAG, ex.getMessage(), ex);
            }
        }
    }

    /**
     * @param container the ViewPager we're working with
     * @param position  the position in the ViewPager
     * @return the inflated view to add to the ViewPager
     */
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Inflate the layout for this page
        ViewGroup rootView;

        // Banner groups inflate the playlist banner layout, and all others inflate the flip card
        // layout; the holder's optional views (shadow, subtitle, action button) may be null
        // depending on which layout is used.
        if (mItemsGroup.getItemTypeEnum() == ItemType.PLAYLIST ||
                mItemsGroup.getItemTypeEnum() == ItemType.SINGLE_PAGE) {
            rootView = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout
                    .playlist_banner_item, container, false);
        } else {
            rootView = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.flip_item,
                    container, false);
        }

        final GenericViewPagerViewHolder holder = new GenericViewPagerViewHolder(rootView);

        // currentImageWidth only differs from mImageWidth for playlist groups on tablets. There it
        // becomes four times the height, matching the 0.25 tablet ratio. isLandscapeImage starts
        // true on tablets and is also set in landscape for every other case.
        int currentImageWidth = mImageWidth;
        int currentImageHeight = mImageHeight;
        boolean isLandscapeImage = UIUtils.isTablet();
        if (mItemsGroup.getItemTypeEnum() == ItemType.PLAYLIST && UIUtils.isTablet()) {
            currentImageWidth = mImageHeight * 4;
            holder.coverImageView.getLayoutParams().width = mImageWidth - mRoundedCorner;
            holder.coverImageView.getLayoutParams().height = mImageHeight - mRoundedCorner;
        } else {
            isLandscapeImage = isLandscapeImage || UIUtils.isLandscape();
            holder.coverImageView.getLayoutParams().width = mImageWidth;
            holder.coverImageView.getLayoutParams().height = mImageHeight
                    - mRoundedCorner;
        }

        // Only layouts with a shadow view get their title stretched to the image width, and the
        // cast assumes the title sits in a LinearLayout.
        if (holder.shadow != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder
                    .titleTextView.getLayoutParams();
            layoutParams.width = mImageWidth;
            holder.titleTextView.setLayoutParams(layoutParams);

            holder.shadow.setBackground(cardShadowView);
        }

        /*
        The last position shows the "See more" item.
         */
        if (position == MAX_ITEM_COUNT - 1) {
            int titleTextColor = Redemption.getInstance().getColorLoader()
                    .getColorID(ColorType.ACCENT_COLOR_A0, storeType);

            ((View) holder.titleTextView.getParent()).setLayoutParams(new FrameLayout
                    .LayoutParams(-1, -1));

            ((View) holder.titleTextView.getParent()).setBackground(null);

            ((LinearLayout.LayoutParams) holder.titleTextView.getLayoutParams()).gravity = Gravity
                    .CENTER;
            holder.titleTextView.setText(mContext.getString(R.string.flip_see_more_item_title)
                    .toUpperCase());
            holder.titleTextView.setTextColor(titleTextColor);

            int fillColor = Redemption.getInstance()
                    .getColorLoader().getColorID(ColorType.BORDER, storeType);
            int fillColorWhite = Redemption.getInstance()
                    .getColorLoader().getColorID(ColorType.BORDER_LESS, storeType);

            // The "See more" card gets a one-pixel accent border with 2 corners, filled with the
            // borderless or bordered color depending on the store, and its click opens the group's
            // header "more" action.
            DrawableManager.Builder drawableBuilder = new DrawableManager.Builder(0)
                    .accentColor(titleTextColor)
                    .strokeWidth(1)
                    .corner(2);

            if (borderless) {
                drawableBuilder.fillColor(fillColorWhite, UIUtils.getCardSelectorColor());
            } else {
                drawableBuilder.fillColor(fillColor, UIUtils.getCardSelectorColor());
            }

            holder.coverImageView.setBackground(drawableBuilder.build());
            if (holder.shadow != null) {
                holder.shadow.setVisibility(View.GONE);
            }
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mStreamLayoutActions.onHeaderMoreClick(mItemsGroup);
                }
            });
        } else {
            // The item index wraps with modulo, so an empty item list makes this throw
            // ArithmeticException.
            final BaseItem currentItem = (BaseItem) mItemsGroup.getItems().get(position % mItemsGroup
                    .getItems().size());

            String coverURI = currentItem.getCoverURL();
            if (mItemsGroup.getItemTypeEnum() == ItemType.PLAYLIST ||
                    mItemsGroup.getItemTypeEnum() == ItemType.SINGLE_PAGE) {
                // On tablets or in landscape, a music item's tablet playlist cover is preferred;
                // if it is empty, the regular cover URL is used instead.
                if (UIUtils.isLandscape() || UIUtils.isTablet()) {
                    if (currentItem instanceof MusicItem) {
                        coverURI = ((MusicItem) currentItem).getPlaylistTabletCoverURL();
                    }
                    if (TextUtils.isEmpty(coverURI)) {
                        coverURI = currentItem.getCoverURL();
                    }
                }

                if (mItemsGroup.getMediaType() == MediaType.AUDIO) {
                    if (!isLandscapeImage && currentItem instanceof MusicItem) {
                        isLandscapeImage = !((MusicItem) currentItem).isAutoGeneratedCover();
                    }
                    coverURI = isLandscapeImage ?
                            String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL,
                                    mImageWidth, currentImageHeight, coverURI) :
                            String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL,
                                    currentImageWidth, currentImageHeight, coverURI);
                }

                if (holder.contentContainer != null) {
                    holder.contentContainer.getLayoutParams().width = 0;
                    holder.contentContainer.getLayoutParams().height = mImageHeight;
                }
            } else {
                // Non-banner cards always request the image cropped to exactly the computed width
                // and height.
                coverURI = String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL, mImageWidth,
                        mImageHeight, coverURI);
            }

            // Every cover URL, cropped or not, gets low-quality image metadata appended before
            // loading.
            coverURI = Utilities.appendImageMetaData(coverURI, ImageQuality.LOW);

            /*
            Load/apply different image transforms based on the case.
             */
            if (mItemsGroup.getMediaType() == MediaType.MAGAZINE &&
                    ((MagazineItem) currentItem).isMovingCover()) {
                Redemption.getInstance().getPicassoClient().load(coverURI)
                        .transform(new CropTopTransform(mContext, mImageWidth, mImageHeight, 2))
                        .placeholder(mPlaceHolder).into(holder.coverImageView);

                String titleIconUrl = currentItem.getImageURL();
                String mLogoUrl = String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL,
                        mIconDimension, mIconDimension, titleIconUrl);
                mLogoUrl = Utilities.appendImageMetaData(mLogoUrl, ImageQuality.VERY_VERY_LOW);
                holder.icon.setVisibility(View.VISIBLE);

                Redemption.getInstance().getPicassoClient().load(mLogoUrl).transform(new CropTransform
                        (mContext, 6)).into(holder.icon);
            } else if (mItemsGroup.getItemTypeEnum() == ItemType.PLAYLIST ||
                    mItemsGroup.getItemTypeEnum() == ItemType.SINGLE_PAGE) {
                // Landscape banner images are loaded without a transform, while portrait ones are
                // cropped to the image width by the height minus the rounded corner.
                if (isLandscapeImage) {
                    Redemption.getInstance().getPicassoClient().load(coverURI).placeholder(mPlaceHolder).into
                            (holder.coverImageView);
                } else {
                    Redemption.getInstance().getPicassoClient().load(coverURI).transform(new
                            CropTransform(mContext, 2, mImageWidth, mImageHeight - mRoundedCorner,
                            true)).placeholder(mPlaceHolder).into(holder.coverImageView);
                }
            } else {
                // Ordinary cards are cropped to the full computed width and height.
                CropTransform cropTransform = new CropTransform(mContext, 2, mImageWidth,
                        mImageHeight);

                Redemption.getInstance().getPicassoClient().load(coverURI)
                        .transform(cropTransform).placeholder(mPlaceHolder).into(holder.coverImageView);

            }

            if (holder.cardView != null) {
                UIUtils.cardShapeView(holder.cardView, UIUtils.getCardSelectorColor(),
                        UIUtils.getSelectorColor());
            }
            holder.titleTextView.setText(currentItem.getTitle());

            // Only layouts with a subtitle recolor the title and show "count + item noun". The
            // noun always comes from the music store's wording, so with 12 items the text starts
            // with "12 ".
            if (holder.subtitleTextView != null) {
                holder.titleTextView.setTextColor(Redemption.getInstance().getColorLoader()
                        .getColorID(ColorType.DEFAULT_COLOR_A87, storeType));

                holder.subtitleTextView.setText(String.format(Locale.getDefault(), "%d",
                        currentItem.getItemsCount()) + " " +
                        Utilities.getItemText(mContext, StoreType.MUSIC,
                                currentItem.getItemsCount()));

                holder.subtitleTextView.setTextColor(Redemption.getInstance()
                        .getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A54, storeType));
            }

            // Playlist banners get an accent-colored round play button that opens the wrapped item
            // position.
            if (mItemsGroup.getItemTypeEnum() == ItemType.PLAYLIST) {
                if (holder.actionButtonRounded != null) {
                    UIUtils.setButtonBackground(holder.actionButtonRounded, ColorType
                            .ACCENT_COLOR_A0, storeType, false, 0);
                    holder.actionButtonRounded.setSecondaryDrawable(R.drawable.ic_play_arrow);

                    holder.actionButtonRounded.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mStreamLayoutActions.onItemClick(mItemsGroup, position %
                                    mItemsGroup.getItems().size(), null);
                        }
                    });
                }

                // getCount gives playlist groups a single page, so position is 0 here and indexes
                // the list without wrapping. The long press shows the more-options sheet with
                // three option codes and consumes the event.
                holder.cardView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // More options
                        if (mItemsGroup.getItemTypeEnum() == ItemType.PLAYLIST) {
                            ItemOptionHelper.getInstance(mContext).setItemGroup(mItemsGroup)
                                    .setBaseItem((BaseItem) mItemsGroup.getItems().get(position))
                                    .setItemPosition(position)
                                    .setHeaderType(0).setTitle(R.string.more_options)
                                    .setStreamLayoutType(StreamLayoutType.HOME)
                                    .setPlayerFetchData(true)
                                    .addItemOption(8)
                                    .addItemOption(9)
                                    .addItemOption(16)
                                    .show();
                            return true;
                        }
                        return false;
                    }
                });
            } else if (mItemsGroup.getItemTypeEnum() == ItemType.SINGLE_PAGE) {
                // Single-page banners hide the action button and the subtitle.
                if (holder.actionButtonContainer != null) {
                    holder.actionButtonContainer.setVisibility(View.GONE);
                }

                if (holder.subtitleTextView != null) {
                    holder.subtitleTextView.setVisibility(View.GONE);
                }
            }
            // Banner and page groups call the four-argument onItemClick with true, and all other
            // groups call the three-argument form; both pass the wrapped item index.
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mItemsGroup.getItemTypeEnum() == ItemType.PLAYLIST ||
                            mItemsGroup.getItemTypeEnum() == ItemType.SINGLE_PAGE ||
                            mItemsGroup.getItemTypeEnum() == ItemType.PAGE) {
                        mStreamLayoutActions.onItemClick(mItemsGroup, position %
                                mItemsGroup.getItems().size(), null, true);
                    } else {
                        mStreamLayoutActions.onItemClick(mItemsGroup, position % mItemsGroup
                                .getItems().size(), null);
                    }
                }
            });

        }

        // The page must be attached to the container here, and the same view is returned as the
        // page key, which isViewFromObject relies on.
        container.addView(rootView);
        return rootView;
    }

    /**
     * @return the number of views available.
     */
    @Override
    public int getCount() {
        // Banner groups report one page; every other group reports MAX_ITEM_COUNT regardless of
        // how many items it holds.
        return (mItemsGroup.getItemTypeEnum() == ItemType.PLAYLIST ||
                mItemsGroup.getItemTypeEnum() == ItemType.SINGLE_PAGE) ?
                1 : MAX_ITEM_COUNT;
    }

    /**
     * @param view   Page View to check for association with <code>object</code>
     * @param object Object to check for association with <code>view</code>
     * @return true if <code>view</code> is associated with the key object <code>object</code>
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the page view itself as its
        // key.
        return view == object;
    }

    /**
     * No state is saved for this pager.
     */
    @Override
    public Parcelable saveState() {
        // Returning null means no pager state is restored later; pages are rebuilt from the group.
        return null;
    }

    /**
     * Exposes the group this adapter was built with; it is never reassigned after construction.
     */
    public ItemsGroup getItemsGroup() {
        return mItemsGroup;
    }

    public int getViewInParentId() {
        return viewInParentId;
    }

    public void setViewInParentId(int viewInParentId) {
        this.viewInParentId = viewInParentId;
    }
}
