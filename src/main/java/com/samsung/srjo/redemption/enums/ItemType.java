/*
 * Content item kinds keyed by integer id. The ids are not contiguous, since 4 and 5 are unused, so
 * getById(4) or getById(5) returns null like any other unknown id.
 */
package com.samsung.srjo.redemption.enums;

public enum ItemType {
    ALL(0),
    COMPOSER(1),
    GROUP(2),
    ITEM(3),
    STREAM(6),
    PLAYLIST(7),
    SINGLE_PAGE(8),
    PAGE(9),
    GENERIC(10),
    USER_PLAYLIST(11),
    CURATOR(12);

    public int id;

    ItemType(int id) {
        this.id = id;
    }

    public static ItemType getById(int id) {
        for (ItemType type : values()) {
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
