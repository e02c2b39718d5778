/*
 * Library sections, each tying an id and a title string resource to the store type it belongs to
 * and to that store type's color.
 */
package com.samsung.srjo.redemption.enums;

import com.samsung.srjo.redemption.R;

public enum LibraryType {

    /**
     * PLAYLIST borrows the MUSIC store type and color, so these two sections carry the same store
     * type and color.
     */
    PLAYLIST(1, R.string.playlist_title, StoreType.MUSIC.color, StoreType.MUSIC),
    MUSIC(2, R.string.title_music_store, StoreType.MUSIC.color, StoreType.MUSIC),
    MAGAZINE(3, R.string.title_magazines_store, StoreType.MAGAZINE.color, StoreType.MAGAZINE),
    RINGTONE(4, R.string.title_ringtone_store, StoreType.RINGTONE.color, StoreType.RINGTONE);

    public final int id;
    public final int libraryName;
    public final StoreType storeType;
    public final String color;

    LibraryType(int id, int libraryName, String color, StoreType storeType) {
        this.id = id;
        this.libraryName = libraryName;
        this.storeType = storeType;
        this.color = color;
    }

    /**
     * Returns null for any id outside 1 to 4.
     */
    public static LibraryType getById(int id) {
        for (LibraryType type : values()) {
            if (type.getId() == id) {
                return type;
            }
        }
        return null;
    }

    public int getId() {
        return id;
    }
}
