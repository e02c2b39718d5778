/*
 * Receives the open and close notifications that BaseSearchView.setSearchState sends on every
 * state change.
 */
package com.samsung.srjo.redemption.searchview;

public interface SearchViewListener{
	void onSearchViewOpened();
	void onSearchViewClosed();
}
