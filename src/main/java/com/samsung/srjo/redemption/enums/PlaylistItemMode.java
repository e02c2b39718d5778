/*
 * Online or offline playlist item mode, with ids 1 and 2.
 */
package com.samsung.srjo.redemption.enums;

public enum PlaylistItemMode {
    ONLINE(1),
    OFFLINE(2);


    public final int id;

    PlaylistItemMode(final int id) {

        this.id = id;

    }

    public static PlaylistItemMode from(int id) {
        for (PlaylistItemMode playlistItemMode : values()) {
            if (playlistItemMode.id == id)
                return playlistItemMode;
        }
        // An unknown id throws rather than returning null; from(3), for example, fails with 3 in
        // the message.
        throw new IllegalArgumentException("Please pass valid id, passed id ::" + id);
    }

}
