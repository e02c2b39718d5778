/*
 * Numbered stream layout kinds. getById scans all constants and returns null for any id other than
 * -1 or 1 to 7, such as 0.
 */
package com.samsung.srjo.redemption.enums;

public enum StreamLayoutType  {

	UNSET(-1),
	HOME(1),
	MORE(2),
	GROUP(3),
	COMPOSER(4),
	LIBRARY(5),
	SEARCH(6),
	CURATOR(7);

	private int streamLayoutId;

	StreamLayoutType(int streamLayoutId) {
		this.streamLayoutId = streamLayoutId;
	}

	public static StreamLayoutType getById(int id) {
		for (StreamLayoutType e : values()) {
			if (e.getId() == id) {
				return e;
			}
		}
		return null;
	}

	public int getId()	{
		return streamLayoutId;
	}
}
