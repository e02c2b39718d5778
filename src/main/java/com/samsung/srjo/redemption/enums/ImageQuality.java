/*
 * Image quality levels from FULL (0) down to VERY_VERY_LOW (5); getById returns null for an id
 * outside that range.
 */
package com.samsung.srjo.redemption.enums;

public enum ImageQuality {
    FULL(0),
    HIGH(1),
    MEDIUM(2),
    LOW(3),
    VERY_LOW(4),
    VERY_VERY_LOW(5);

    private int id;

    ImageQuality(int id) {

        this.id = id;
    }


    public static ImageQuality getById(int id) {

        for (ImageQuality type : ImageQuality.values()) {

            if (type.id == id) {
                return type;
            }
        }
        return null;
    }
}
