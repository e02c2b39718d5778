/*
 * Library view choices grouped by content kind, each holding an id, a display-name string resource
 * and a second string resource id that serves as a lookup key. A constant is resolved either by
 * its numeric id or by the text form of that second resource id.
 */
package com.samsung.srjo.redemption.enums;

import com.samsung.srjo.redemption.R;

public enum LibraryViewType {

    //PLAYLIST Type
    ALL_PLAYLIST(0, R.string.library_all_title, R.string.library_playlist_all),
    OFFLINE_PLAYLIST(1, R.string.library_playlist_offline_title, R.string.library_playlist_offline),
    CREATED_PLAYLIST(2, R.string.library_playlist_created_title, R.string.library_playlist_created),
    FOLLOWED_PLAYLIST(3, R.string.library_playlist_followed_title, R.string.library_playlist_followed),

    //SONG Type
    ALL_SONGS(4, R.string.library_all_title, R.string.library_song_all),
    OFFLINE_SONGS(5, R.string.library_song_offline_title, R.string.library_song_offline),
    PURCHASED_SONGS(6, R.string.library_song_purchased_title, R.string.library_song_purchased),

    //ARTIST Type
    ALL_COMPOSER(7, R.string.library_all_title, R.string.library_artist_all),
    OFFLINE_COMPOSER(8, R.string.library_artist_offline_title, R.string.library_artist_offline),
    PURCHASED_COMPOSER(9, R.string.library_artist_purchased_title, R.string.library_artist_purchased),
    FOLLOWED_COMPOSER(10, R.string.library_artist_followed_title, R.string.library_artist_followed),

    //ALBUM Type
    ALL_ALBUMS(11, R.string.library_all_title, R.string.library_album_all),
    OFFLINE_ALBUMS(12, R.string.library_album_offline_title, R.string.library_album_offline),
    PURCHASED_ALBUMS(13, R.string.library_album_purchased_title, R.string.library_album_purchased),

    //CURATOR Type
    CURATOR(14, R.string.library_view_type_curator, R.string.library_curator_id);

    public int id;
    public final int name;
    public final int viewId;

    LibraryViewType(int id, int libraryViewTypeName, int viewId) {
        this.id = id;
        this.name = libraryViewTypeName;
        this.viewId = viewId;
    }

    /**
     * Ids run from 0 to 14. ALL_PLAYLIST, ALL_SONGS, ALL_COMPOSER and ALL_ALBUMS share one name
     * resource, so only id and viewId tell them apart.
     */
    public static LibraryViewType getById(int id) {
        for (LibraryViewType type : values())
            if (type.id == id)
                return type;
        return null;
    }

    /**
     * Matches the decimal text of the resource id, not the resource's string content: an argument
     * built with String.valueOf(OFFLINE_SONGS.viewId) returns OFFLINE_SONGS. A null or unmatched
     * argument returns null, because equals(null) is false for every constant.
     */
    public static LibraryViewType getByViewId(String id) {
        for (LibraryViewType type : values())
            if (String.valueOf(type.viewId).equals(id))
                return type;
        return null;
    }
}
