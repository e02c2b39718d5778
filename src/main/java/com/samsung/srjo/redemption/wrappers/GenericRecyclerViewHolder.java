/*
 * Wraps one list row for a RecyclerView, looking up its optional child views once and colouring
 * them from the application's colour loader for the given store type. Each lookup is null-checked,
 * so one holder class serves row layouts that contain only some of these views, and the getters
 * then return null for the missing ones. The selection mode decides which controls are looked up:
 * mode 3 fills only the radio button, while any other mode fills the action button, its percentage
 * label, the content container and the follow button.
 */
package com.samsung.srjo.redemption.wrappers;

import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.view.civ.CircularImageView;
import com.samsung.srjo.view.civ.RoundedProgressView;

public class GenericRecyclerViewHolder extends RecyclerView.ViewHolder {

    /**
     * Title, order and duration share the DEFAULT_COLOR_A87 colour, the subtitle gets
     * DEFAULT_COLOR_A54 and the price ACCENT_COLOR_A0, each resolved for the holder's store type.
     */
    private TextView title, subTitle, priceView, duration;
    private RoundedProgressView actionButtonRounded;
    private Button followButton;
    private View itemSeparator, contentContainer;
    private ImageView thumb;
    private AppCompatRadioButton radioButton;
    private CircularImageView circularImageView;
    private TextView order;
    private View containerView;

    public GenericRecyclerViewHolder(View view, int selectionMode, StoreType storeType) {
        super(view);
        // Kept so the whole row view stays reachable through getContainerView after construction.
        containerView = view;
        title = (TextView) view.findViewById(R.id.title);
        if (title != null)
            title.setTextColor(Redemption.getInstance().getColorLoader().
                    getColorID(ColorType.DEFAULT_COLOR_A87, storeType));

        order = (TextView) view.findViewById(R.id.order);
        if (order != null)
            order.setTextColor(Redemption.getInstance().getColorLoader().
                    getColorID(ColorType.DEFAULT_COLOR_A87, storeType));

        duration = (TextView) view.findViewById(R.id.duration);
        if (duration != null)
            duration.setTextColor(Redemption.getInstance().getColorLoader().
                    getColorID(ColorType.DEFAULT_COLOR_A87, storeType));

        subTitle = (TextView) view.findViewById(R.id.subtitle);
        if (subTitle != null)
            subTitle.setTextColor(Redemption.getInstance().getColorLoader().
                    getColorID(ColorType.DEFAULT_COLOR_A54, storeType));

        priceView = (TextView) view.findViewById(R.id.price);
        if (priceView != null)
            priceView.setTextColor(Redemption.getInstance().getColorLoader().
                    getColorID(ColorType.ACCENT_COLOR_A0, storeType));

        // Either card container id may be present; whichever exists gets the same shape background
        // built from the card selector colour and the selector colour.
        FrameLayout cardFrameLayout = (FrameLayout) view.findViewById(R.id.lcardLayout);
        if (cardFrameLayout != null)
            cardFrameLayout.setBackground(UIUtils.getCardShapeView(UIUtils.getCardSelectorColor(),
                    UIUtils.getSelectorColor(), 2, 1));

        RelativeLayout genericCardLayout = (RelativeLayout) view.findViewById(R.id.genericCardLayout);
        if (genericCardLayout != null)
            genericCardLayout.setBackground(UIUtils.getCardShapeView(
                    UIUtils.getCardSelectorColor(), UIUtils.getSelectorColor(), 2, 1));

        thumb = (ImageView) view.findViewById(R.id.thumb);
        circularImageView = (CircularImageView) view.findViewById(R.id.circular_thumb);
        itemSeparator = view.findViewById(R.id.item_separator);
        if (itemSeparator != null)
            itemSeparator.setBackgroundColor(UIUtils.getSelectorColor());
        // Selection mode 3 shows a radio button instead of the action button
        if (selectionMode == 3) {
            // The tint uses the accent colour of the RINGTONE store type whatever storeType was
            // passed in; actionButtonRounded, contentContainer and followButton stay null in this
            // mode.
            radioButton = (AppCompatRadioButton) view.findViewById(R.id.radio_button);
            if (radioButton != null)
                UIUtils.tintView(radioButton, Redemption.getInstance().getColorLoader()
                        .getColorID(ColorType.ACCENT_COLOR_A0, StoreType.RINGTONE));
        } else {
            TextView downloadPercentage = (TextView) view.findViewById(R.id.download_percentage);
            actionButtonRounded = (RoundedProgressView) view.findViewById(R.id.action_button);
            // The percentage label is attached only when the layout has one, so the action button
            // can drive that label with its progress.
            if(downloadPercentage != null)
                actionButtonRounded.attachPercentView(downloadPercentage);
            contentContainer = view.findViewById(R.id.content_container);
            // In this branch radioButton remains null, so callers should check the selection mode
            // or null before using getRadioButton.
            followButton = (Button) view.findViewById(R.id.follow_button);
        }
    }

    /**
     * Each getter returns the view found in the constructor, or null when the layout lacks it or
     * the selection mode skipped it.
     */
    public TextView getTitle() {
        return title;
    }

    public TextView getOrder() {
        return order;
    }
    public TextView getDuration() {
        return duration;
    }

    public TextView getSubTitle() {
        return subTitle;
    }

    public TextView getPriceView() {
        return priceView;
    }

    public RoundedProgressView getActionButton() {
        return actionButtonRounded;
    }

    public Button getFollowButton() { return followButton; }

    public ImageView getThumb() {
        return thumb;
    }

    public View getContainerView() {
        return containerView;
    }

    public CircularImageView getCircularImageView() {
        return circularImageView;
    }

    public View getItemSeparator() {
        return itemSeparator;
    }

    public AppCompatRadioButton getRadioButton() {
        return radioButton;
    }

    public View getContentContainer() {
        return contentContainer;
    }
}
