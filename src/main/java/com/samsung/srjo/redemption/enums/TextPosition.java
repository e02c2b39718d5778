/*
 * Inner or outer text placement coded as 1 or 2. getById returns null for any other id, such as 0.
 */
package com.samsung.srjo.redemption.enums;

public enum TextPosition {
	INNER(1),
	OUTER(2);

	private int textPosition;

	TextPosition(int textPosition) {
		this.textPosition = textPosition;
	}

	public static TextPosition getById(int id) {
		for (TextPosition e : values()) {
			if (e.getId() == id) {
				return e;
			}
		}
		return null;
	}

	public int getId()	{
		return textPosition;
	}
}
