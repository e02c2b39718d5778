/*
 * Media kinds with ids 0 to 4, where NULL (0) is a real constant; from returns a Java null only
 * for ids outside that range.
 */
package com.samsung.srjo.redemption.enums;

public enum MediaType {

    NULL(0),
    AUDIO(1),
    MAGAZINE(2),
    VIDEO(3),
    RINGTONE(4);

    public final int id;

    MediaType(final int id) {
        this.id = id;
    }

    public static MediaType from(int id) {
        for (MediaType mediaType : values()) {
            if (mediaType.id == id) {
                return mediaType;
            }
        }
        return null;
    }

    public int getId() {
        return id;
    }
}
