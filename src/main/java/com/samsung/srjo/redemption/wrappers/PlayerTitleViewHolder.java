/*
 * Sets the player's title and subtitle to white and wires the own-it view's progress view to its
 * percentage label and white download text.
 */
package com.samsung.srjo.redemption.wrappers;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.view.civ.RoundedProgressView;

public class PlayerTitleViewHolder {
    public final TextView title, subTitle;
    public final RoundedProgressView ownItProgressView;
    public final View ownIt, titleContainer;


    public PlayerTitleViewHolder(View rootView){

        titleContainer = rootView.findViewById(R.id.player_titles_container);

        title = (TextView) rootView.findViewById(R.id.player_title);
        subTitle = (TextView) rootView.findViewById(R.id.player_subtitle);

        ownIt = rootView.findViewById(R.id.ownIt);
        // ownIt must exist in the root view, as its children are looked up without a null check.
        ownItProgressView = (RoundedProgressView) ownIt.findViewById(R.id.progress_view);

        TextView downloadText = (TextView) ownIt.findViewById(R.id.download);
        if (downloadText != null)
            downloadText.setTextColor(Color.WHITE);

        TextView progressPercentage = (TextView) ownIt.findViewById(R.id.progress_percentage);
        if (progressPercentage != null)
            ownItProgressView.attachPercentView(progressPercentage);

        title.setTextColor(Color.WHITE);
        // Selecting the title lets a TextView with marquee ellipsizing scroll its text without
        // needing focus.
        title.setSelected(true);
        subTitle.setTextColor(Color.WHITE);
    }

}
