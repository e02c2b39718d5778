/*
 * A contract that lets other code ask the host activity to close its search view.
 */
package com.samsung.srjo.redemption.searchview;

public interface SearchViewHolderActivity{
	public void closeSearchView();
}
