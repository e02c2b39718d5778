/*
 * Finds the download, offline and library menu items in an inflated menu and hooks the download
 * item's action view up to its progress view and percentage label. hideAll resets them all to
 * hidden so callers can then show just the items that apply.
 */
package com.samsung.srjo.redemption.wrappers;

import android.graphics.Color;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.view.civ.RoundedProgressView;

public class MenuItemViewHolder {

    public final MenuItem ownIt, downloadOffline,addToLibrary, removeOffline;
    public final RoundedProgressView ownItProgressView;

    public MenuItemViewHolder(Menu menu) {

        ownIt = menu.findItem(R.id.download);
        // The download item must have an action view, since it is dereferenced here without a null
        // check.
        ownItProgressView = (RoundedProgressView) ownIt.getActionView().findViewById(R.id.progress_view);

        TextView downloadText = (TextView) ownIt.getActionView().findViewById(R.id.download);
        if (downloadText != null)
            downloadText.setTextColor(Color.WHITE);

        TextView progressPercentage = (TextView) ownIt.getActionView().findViewById(R.id.progress_percentage);
        if (progressPercentage != null)
            ownItProgressView.attachPercentView(progressPercentage);


        downloadOffline = menu.findItem(R.id.listen_offline);
        addToLibrary = menu.findItem(R.id.library_add);
        removeOffline = menu.findItem(R.id.remove_offline);
    }

    public void hideAll()
    {
        ownIt.setVisible(false);
        // The progress view is hidden separately because it lives inside the download item's
        // action view rather than being a menu item itself.
        ownItProgressView.setVisibility(View.GONE);
        downloadOffline.setVisible(false);
        addToLibrary.setVisible(false);
        removeOffline.setVisible(false);
    }
}
