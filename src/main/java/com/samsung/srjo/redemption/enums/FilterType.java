/*
 * Library filter choices, grouped by kind (playlist, song, album, artist), each pairing a numeric
 * id with the string resource shown as its label.
 */
package com.samsung.srjo.redemption.enums;

import com.samsung.srjo.redemption.R;

public enum FilterType {

    //PLAYLIST Type
    OFFLINE_PLAYLIST(0, R.string.filter_by_offline_playlist),
    CREATED_PLAYLIST(1, R.string.filter_by_created_playlist),
    FOLLOWED_PLAYLIST(2, R.string.filter_by_followed_playlist),

    //SONG Type
    PURCHASED_SONG(3, R.string.filter_by_purchase_songs),
    DOWNLOADED_SONG(4, R.string.filter_by_downloaded_songs),
    OFFLINE_SONG(5, R.string.filter_by_offline_songs),

    //ALBUM Type
    PURCHASED_ALBUM(6, R.string.filter_by_purchase_albums),
    DOWNLOADED_ALBUM(7, R.string.filter_by_downloaded_albums),
    OFFLINE_ALBUM(8, R.string.filter_by_offline_albums),

    //ARTIST Type
    PURCHASED_ARTIST(9, R.string.filter_by_purchased_artist),
    DOWNLOADED_ARTIST(10, R.string.filter_by_downloaded_artist),
    OFFLINE_ARTIST(11, R.string.filter_by_offline_artist),
    FOLLOWED_ARTIST(12, R.string.filter_by_followed_artist);

    public int id;
    public final int title;

    FilterType(int id, int title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Scans every constant in turn. Ids run from 0 to 12, so 4 gives DOWNLOADED_SONG, while 13 or
     * a negative id gives null, which callers must handle.
     */
    public static FilterType getById(int id) {
        for (FilterType type : values())
            if (type.id == id)
                return type;
        return null;
    }
}
