/*
 * Instantiable BaseSearchView that adds no behavior of its own; its shorter constructors chain to
 * the three-argument one with defStyle 0.
 */
package com.samsung.srjo.redemption.searchview;

import android.content.Context;
import android.util.AttributeSet;

public class SearchView extends BaseSearchView{
	public SearchView(Context context) {
		this(context,null,0);
	}

	public SearchView(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}

	public SearchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
