package com.samsung.srjo.redemption.wrappers;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;

/**
 * Views of the player toolbar: a title block (title, subtitle and price) shown instead of the
 * plain toolbar title, and the cancel / apply buttons shown while a playlist is being sorted.
 */
public class ToolbarViewHolder {
    public final TextView title, subTitle, price;
    public final View titleContainer, buttonContainer, cancel, apply;

    /**
     * All views must exist in the toolbar.
     */
    public ToolbarViewHolder(Toolbar toolbar) {
        titleContainer = toolbar.findViewById(R.id.toolbar_title_container);
        title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        subTitle = (TextView) toolbar.findViewById(R.id.toolbar_subtitle);
        price = (TextView) toolbar.findViewById(R.id.toolbar_price);

        buttonContainer = toolbar.findViewById(R.id.toolbar_button_container);
        cancel = toolbar.findViewById(R.id.toolbar_cancel);
        apply = toolbar.findViewById(R.id.toolbar_apply);
    }
}
