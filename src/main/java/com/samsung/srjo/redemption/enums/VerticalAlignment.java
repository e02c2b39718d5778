/*
 * Top, middle and bottom alignment with ids 1 to 3, plus conversion to Android Gravity flags.
 * getById returns null for any other id.
 */
package com.samsung.srjo.redemption.enums;

import android.view.Gravity;

public enum VerticalAlignment {
	TOP(1),
	MIDDLE(2),
	BOTTOM(3);

	private int textAlignment;

	VerticalAlignment(int textAlignment) {
		this.textAlignment = textAlignment;
	}

	public static VerticalAlignment getById(int id) {
		for (VerticalAlignment e : values()) {
			if (e.getId() == id) {
				return e;
			}
		}
		return null;
	}

	public int getId()	{
		return textAlignment;
	}


    /**
     * Maps TOP, MIDDLE and BOTTOM to Gravity.TOP, Gravity.CENTER_VERTICAL and Gravity.BOTTOM.
     */
    public int verticalAlignmentToGravity()
    {
		if(this == TOP){
			return Gravity.TOP;
		} else if(this == MIDDLE){
			return Gravity.CENTER_VERTICAL;
		} else if(this == BOTTOM){
			return Gravity.BOTTOM;
		} else {
			return Gravity.NO_GRAVITY;
		}
    }
}
