/*
 * Collects the child views of one pager card so callers can fill them through public fields. It is
 * a plain object rather than a RecyclerView holder, and its lookups are not null-checked, so
 * absent ids leave fields null.
 */
package com.samsung.srjo.redemption.wrappers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.view.civ.RoundedProgressView;

public class GenericViewPagerViewHolder {

    public ImageView coverImageView, icon, shadow;
    public TextView titleTextView, subtitleTextView;
    public RoundedProgressView actionButtonRounded;
    public ViewGroup cardView;
    public View actionButtonContainer;
    public LinearLayout contentContainer;

    public GenericViewPagerViewHolder(View cardItemView) {
        // The cast requires the card root to be a ViewGroup; only a FrameLayout root also receives
        // the card selector as its foreground, and other roots keep their own.
        cardView = (ViewGroup)cardItemView;
        coverImageView = (ImageView) cardItemView.findViewById(R.id.thumb);
        icon = (ImageView) cardItemView.findViewById(R.id.icon);
        titleTextView = (TextView) cardItemView.findViewById(R.id.title);
        subtitleTextView = (TextView) cardItemView.findViewById(R.id.subtitle);
        shadow = (ImageView) cardItemView.findViewById(R.id.shadow);

        if (cardView instanceof FrameLayout){
            ((FrameLayout) cardView).setForeground(UIUtils.getViewSelector(UIUtils.getCardSelectorColor()));
        }
        actionButtonContainer = cardItemView.findViewById(R.id.action_button_container);
        actionButtonRounded = (RoundedProgressView) cardItemView.findViewById(R.id.action_button);
        contentContainer = (LinearLayout) cardItemView.findViewById(R.id.content_container);
    }
}
