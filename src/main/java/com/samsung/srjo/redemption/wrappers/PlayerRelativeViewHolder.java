/*
 * Gathers the player screen's root, its three separators and its image, file controller, player
 * controller, playlist and titles containers so callers can reach them through public fields. None
 * of the lookups is checked, so a missing id leaves that field null.
 */
package com.samsung.srjo.redemption.wrappers;

import android.view.View;

import com.samsung.srjo.redemption.R;

public class PlayerRelativeViewHolder {

    public final View relativeLayout, separator1, separator2, separator3, imageContainer,
            fileControllerContainer, playerControllerContainer, playlistContainer, playerTitlesContainer;

    public PlayerRelativeViewHolder(View rootView) {
        relativeLayout = rootView.findViewById(R.id.player_root);
        imageContainer = rootView.findViewById(R.id.circular_center_image_container);
        separator1 = rootView.findViewById(R.id.separator1);
        separator2 = rootView.findViewById(R.id.separator2);
        separator3 = rootView.findViewById(R.id.separator3);
        fileControllerContainer = rootView.findViewById(R.id.file_controller_container);
        playerControllerContainer = rootView.findViewById(R.id.player_controller_container);
        playlistContainer = rootView.findViewById(R.id.playlist_container_layout);
        playerTitlesContainer = rootView.findViewById(R.id.player_titles_container);
    }
}
