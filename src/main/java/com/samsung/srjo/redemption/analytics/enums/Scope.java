/*
 * Lists analytics scopes, each carrying the integer id that is stored and looked up in place of
 * the constant.
 */
package com.samsung.srjo.redemption.analytics.enums;

public enum Scope {
    NOT_SET(0),
    COMPOSER(1),
    GROUP(2),
    ITEM(3),
    PLAYLIST(4),
    PAGE(5),
    MORE(6),
    MAGAZINE(7),
    ISSUE(8),
    RINGTONE(9),
    LIBRARY(10),
    HOME(11),
    SEARCH(12),
    PURCHASE_HISTORY(13),
    CURATOR(14),
    MUSIC_PLAYER(15),
    MONETARY(16),
    NOTIFICATION(20);

    public int id;

    Scope(int id) {
        this.id = id;
    }

    /**
     * Linear scan over all constants; ids 17 to 19 and any other unlisted id return null.
     */
    public static Scope getById(int id) {
        for (Scope scope : values()) {
            if (scope.id == id) {
                return scope;
            }
        }
        return null;
    }

    public int getId() {
        return this.id;
    }
}
