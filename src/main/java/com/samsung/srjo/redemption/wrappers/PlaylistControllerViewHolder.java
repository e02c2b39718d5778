/*
 * Wires the player's four file actions, download offline, show queue, show playlist and more
 * options, to one caller-supplied click listener and tints the queue and overflow icons white. The
 * download offline container's visibility is fixed from the subscription state when the holder is
 * built. calculateControllerWidth splits a container width evenly among the four controls.
 */
package com.samsung.srjo.redemption.wrappers;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.utilities.ui.TintDrawable;
import com.samsung.srjo.view.civ.RoundedProgressView;

public class PlaylistControllerViewHolder {

    public final TextView downloadOffline;
    public final RoundedProgressView downloadOfflineProgress;
    public View downloadOfflineContainer;
    public TextView showQueue, showPlaylist, moreOption;

    public PlaylistControllerViewHolder(View rootView, View.OnClickListener onFileActionListener) {

        downloadOffline = (TextView) rootView.findViewById(R.id.download_offline);
        downloadOfflineProgress = (RoundedProgressView) rootView.findViewById(R.id.action_button);
        downloadOfflineProgress.attachPercentView((TextView) rootView.findViewById(R.id.download_percentage));
        downloadOfflineContainer = rootView.findViewById(R.id.download_offline_container);
        // Subscription is read only here, so a later change is not reflected until a new holder is
        // created.
        downloadOfflineContainer.setVisibility(Redemption.getInstance().isSubscribed() ? View.VISIBLE : View.GONE);

        showQueue = (TextView) rootView.findViewById(R.id.show_queue);
        showPlaylist = (TextView) rootView.findViewById(R.id.show_playlist);

        TintDrawable.Builder builder = new TintDrawable.Builder(
        R.drawable.ic_queue_music).color(Color.WHITE);

        // Drawables go in the relative top slot, placing the icon above the label.
        showQueue.setCompoundDrawablesRelativeWithIntrinsicBounds(null, builder.build(), null, null);

        moreOption = (TextView) rootView.findViewById(R.id.more_option);

        TintDrawable.Builder builder1 = new TintDrawable.Builder(
                R.drawable.ic_overflow).color(Color.WHITE);

        moreOption.setCompoundDrawablesRelativeWithIntrinsicBounds(null, builder1.build(), null, null);

        downloadOffline.setOnClickListener(onFileActionListener);
        showQueue.setOnClickListener(onFileActionListener);

        showPlaylist.setOnClickListener(onFileActionListener);

        moreOption.setOnClickListener(onFileActionListener);
    }

    public void calculateControllerWidth(int controllerContainerWidth){

        // Integer division: a width of 1082 gives 270 per control, leaving 2 pixels unassigned;
        // the new widths apply on the next layout pass.
        int desiredWidth = controllerContainerWidth / 4;

        downloadOfflineContainer.getLayoutParams().width = desiredWidth;
        showQueue.getLayoutParams().width = desiredWidth;
        showPlaylist.getLayoutParams().width = desiredWidth;
        moreOption.getLayoutParams().width = desiredWidth;

    }
}
