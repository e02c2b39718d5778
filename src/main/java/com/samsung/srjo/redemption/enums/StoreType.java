/*
 * Store sections, each with an id, a title and a library-name string resource, and a six-digit hex
 * colour with no leading '#'.
 */
package com.samsung.srjo.redemption.enums;

import com.samsung.srjo.redemption.R;

public enum StoreType {
	NULL(-1, R.string.empty_string, R.string.empty_string,"FFFFFF"),
	MAIN(1, R.string.title_store_home, R.string.empty_string,"1FBBFF"),
	MUSIC(2, R.string.title_music_store, R.string.music_store,"F0991F"),
	MAGAZINE(3, R.string.title_magazines_store, R.string.magazine_store,"9CCB3C"),
	RINGTONE(4, R.string.title_ringtone_store, R.string.ringtone_store,"F56D45");

    public final int id;
    public final int name;
	public final int libraryName;
	public final String color;

	StoreType(int id, int name, int libraryName, String color) {
		this.id = id;
		this.name = name;
		this.libraryName = libraryName;
		this.color = color;
	}

    /**
     * Returns null, not the NULL constant, when no id matches. For example, getById(3) gives
     * MAGAZINE, getById(-1) gives NULL and getById(0) gives null.
     */
    public static StoreType getById(int id) {
		for (StoreType type : StoreType.values()) {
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
