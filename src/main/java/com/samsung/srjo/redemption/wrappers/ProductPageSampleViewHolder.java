/*
 * RecyclerView holder for one product page sample, exposing the image view found in its item
 * layout.
 */
package com.samsung.srjo.redemption.wrappers;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.samsung.srjo.redemption.R;

public class ProductPageSampleViewHolder extends RecyclerView.ViewHolder {

    public ImageView sampleImageView;

    public ProductPageSampleViewHolder(View itemView) {
        super(itemView);
        sampleImageView = (ImageView) itemView.findViewById(R.id.image);
    }
}
