/*
 * Horizontal alignment options stored as ids 1 to 3, with a conversion to Android Gravity
 * constants for laying out views.
 */
package com.samsung.srjo.redemption.enums;

import android.view.Gravity;

public enum HorizontalAlignment {
    START(1),
    MIDDLE(2),
    END(3);

    private int textAlignment;


    private HorizontalAlignment(int textAlignment) {

        this.textAlignment = textAlignment;
    }


    public static HorizontalAlignment getById(int id) {
        for (HorizontalAlignment textAlignmentVal : HorizontalAlignment.values()) {

            if (textAlignmentVal.getId() == id) {
                return textAlignmentVal;
            }
        }
        return null;
    }

    public int getId() {
        return textAlignment;
    }

    /**
     * START and END map to the layout-direction-relative Gravity values, so they flip in
     * right-to-left layouts; none of the three current constants reaches the final NO_GRAVITY
     * return.
     */
    public int horizontalAlignmentToGravity() {
        if (this == START) {
            return Gravity.START;
        } else if (this == MIDDLE) {
            return Gravity.CENTER_HORIZONTAL;
        } else if (this == END) {
            return Gravity.END;
        }
        return Gravity.NO_GRAVITY;
    }
}
