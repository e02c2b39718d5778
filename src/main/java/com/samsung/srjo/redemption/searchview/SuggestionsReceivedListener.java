package com.samsung.srjo.redemption.searchview;

import java.util.List;

/**
 * Interface to provide call back of search suggestions.
 *
 */

public interface SuggestionsReceivedListener {
	/**
	 * SuggestionFetcher calls this on the UI thread and never passes null.
	 */
	public void onSuggestionReceived(List<SuggestionModel> suggetions);
}
