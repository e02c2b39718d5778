package com.samsung.srjo.redemption.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.FullViewPagerActivity;
import com.samsung.srjo.redemption.enums.ImageQuality;
import com.samsung.srjo.redemption.model.MagazineItem;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.DrawableManager;
import com.samsung.srjo.redemption.wrappers.ProductPageSampleViewHolder;

/**
 * For each of the sample images.
 */
public class ProductPageSamplesAdapter extends RecyclerView.Adapter<ProductPageSampleViewHolder> {
    private Context mContext;
    private MagazineItem mMagazineItem;
    private int mImageWidth = 0;
    private int mImageHeight = 0;
    private Drawable mPlaceHolderRect;

    public ProductPageSamplesAdapter() {
    }

    /**
     * Constructor for adapter.
     *
     * @param context      application context
     * @param magazineItem magazine item class
     */
    public ProductPageSamplesAdapter(Context context, MagazineItem magazineItem, int
            sampleListHeight, int verticalMargin) {
        mContext = context;
        mMagazineItem = magazineItem;
        // calculateImageSpecs must run first, because createPlaceHolderRect sizes the placeholder
        // from the computed width and height.
        calculateImageSpecs(sampleListHeight, verticalMargin);
        createPlaceHolderRect(context);
    }

    /**
     * The height is the list height minus top and bottom margins, and the width follows a 0.7666
     * ratio. For example, a list of 300 with a margin of 20 gives 260 by 199. Margins of half the
     * list height or more give a zero or negative size.
     */
    public void calculateImageSpecs(int sampleListHeight, int verticalMargin) {
        mImageHeight = sampleListHeight - verticalMargin * 2;
        mImageWidth = (int) (mImageHeight * 0.7666);
    }

    public void createPlaceHolderRect(Context context) {
        int placeHolderFillColor = Redemption.getInstance()
                .getColorLoader().getColorID(ColorType.PLACEHOLDER);
        mPlaceHolderRect = new DrawableManager.Builder(0)
                .fillColor(placeHolderFillColor).build();
        mPlaceHolderRect.setBounds(0, 0, mImageWidth, mImageHeight);
    }

    public Drawable getPlaceHolder() {
        return mPlaceHolderRect;
    }

    @Override
    public int getItemCount() {
        // One entry per sample link.
        return mMagazineItem.getSampleLink().size();
    }

    /**
     * Called by RecyclerView to display the data at the specified position. This method should update the contents of the ViewHolder.itemView
     * to reflect the item at the given position. Note that unlike ListView, RecyclerView will not call this method again if the
     * position of the item changes in the data set unless the item itself is invalidated or the new position cannot be determined.
     * For this reason, you should only use the position parameter while acquiring the related data item inside
     * this method and should not keep a copy of it. If you need the position of an item later on (e.g. in a click listener),
     * use getAdapterPosition() which will have the updated adapter position.
     *
     * @param holder   holder of container which holds the sample image
     * @param position position of the sample image in the list
     */
    @Override
    public void onBindViewHolder(ProductPageSampleViewHolder holder, final int position) {
        // The size is reapplied on every bind, so a reused holder always gets the current
        // dimensions. The minimum width keeps the view from collapsing before the image arrives.
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.sampleImageView.getLayoutParams
                ();
        layoutParams.width = mImageWidth;
        layoutParams.height = mImageHeight;
        holder.sampleImageView.setLayoutParams(layoutParams);
        holder.sampleImageView.setMinimumWidth(mImageWidth);

        // The sample link is passed through the image cropper for the dimensions.
        String sampleLink = String.format(SamConstants.ServicesConstants.IMAGE_CROPPER_URL, mImageWidth,
                mImageHeight, ((String) mMagazineItem.getSampleLink().get(position)).trim());
        // The link is trimmed before being placed in the cropper URL, and the request asks for
        // medium quality.
        sampleLink = Utilities.appendImageMetaData(sampleLink, ImageQuality.MEDIUM);

        Redemption.getInstance().getPicassoClient().load(sampleLink).error(mPlaceHolderRect)
                .placeholder(mPlaceHolderRect).into(holder.sampleImageView);

        // Clicking opens FullViewPagerActivity with the magazine item, the index of the tapped
        // sample and the thumbnail size.
        holder.sampleImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("param_item", mMagazineItem);
                bundle.putInt("more_param_click_origin", position);
                bundle.putInt("image_width", mImageWidth);
                bundle.putInt("image_height", mImageHeight);
                Intent page = new Intent(mContext, FullViewPagerActivity.class);
                page.putExtras(bundle);
                mContext.startActivity(page);
            }
        });
    }

    @Override
    public ProductPageSampleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout
                .product_page_sample_item, parent, false);

        return new ProductPageSampleViewHolder(view);
    }
}
