/*
 * Holder for a loading row whose entire item view is the progress bar; binding does nothing.
 */
package com.samsung.srjo.redemption.wrappers;

import android.view.View;
import android.widget.ProgressBar;

import com.samsung.srjo.redemption.model.ItemsGroup;

public class LoadingViewHolder extends GenericViewHolder<ItemsGroup> {

    public final ProgressBar progressBar;

    public LoadingViewHolder(View itemView) {
        super(itemView);
        // Throws ClassCastException unless the item view itself is a ProgressBar.
        progressBar = (ProgressBar) itemView;
    }

    @Override
    public void onBind(ItemsGroup itemsGroup, boolean b) {

    }
}
