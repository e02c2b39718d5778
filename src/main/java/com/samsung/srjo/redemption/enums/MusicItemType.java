/*
 * Kinds of music item with ids 1 to 3; from returns null for any other id rather than throwing.
 */
package com.samsung.srjo.redemption.enums;

public enum MusicItemType {

    DEFAULT(1),
    SAMPLE(2),
    STREAM(3);

    public final int id;

    MusicItemType(final int id) {
        this.id = id;

    }

    public static MusicItemType from(int id) {
        for (MusicItemType anEnum : MusicItemType.values())
            if (anEnum.id == id)
                return anEnum;
        return null;
    }

}
