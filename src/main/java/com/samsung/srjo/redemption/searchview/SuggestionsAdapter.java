/*
 * Backs the suggestion ListView under a search EditText with at most five entries, merging local
 * search history with server suggestions. updateSuggestions serves a cached server result at once,
 * or starts a request whose reply returns through onSuggestionReceived. Both paths clear the list,
 * add matching history first, then add server items that are not duplicates. The overridden
 * notifyDataSetChanged hides the list when it is empty and briefly clears canHideKeyboard.
 * searchOpened gates late server replies.
 */
package com.samsung.srjo.redemption.searchview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.dao.SearchHistoryDAO;
import com.samsung.srjo.redemption.dao.SuggestionsServerDAO;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.ui.TintDrawable;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter class for set search suggestions
 */
public class SuggestionsAdapter extends ArrayAdapter<SuggestionModel> implements
		SuggestionsReceivedListener {

	/**
	 * False for 200 ms after every data change, then true again.
	 */
	public boolean canHideKeyboard = false;

	/**
	 * History cap once three or more server suggestions are present.
	 */
	private static final int NUM_HISTORY_SUGGESTION = 2;

	/**
	 * Upper bound on the total number of rows shown.
	 */
	private static final int NUM_SUGGESTION = 5;

	private ArrayList<SuggestionModel> mSuggestionsList;

	private boolean searchOpened;

	private EditText mEtSearch;

	private ListView mLsSuggestions;

	private Drawable searchIcon;

	private Drawable historyIcon;

	private Drawable upIcon;

	/**
	 * Last non-empty query text, or null. addSearchHistory reads it and may store a trimmed copy
	 * back into it.
	 */
	String query;

	private final int defaultColor;
	private final int defaultColorA54;

	private SearchHistoryDAO mHistoryDAO;

	private SuggestionsServerDAO mServerDAO;

	public SuggestionsAdapter(Context context, EditText etSearch, ListView lsSuggestions) {
		super(context, 0);
		this.mEtSearch = etSearch;
		this.mLsSuggestions = lsSuggestions;
		mSuggestionsList = new ArrayList<>(NUM_SUGGESTION);
		mHistoryDAO = SearchHistoryDAO.getInstance();
		mServerDAO = new SuggestionsServerDAO(getContext());
		defaultColor = Redemption.getInstance().getColorLoader().getColorID(
				ColorType.DEFAULT_COLOR_A0, Redemption.getInstance().getStoreType());
		defaultColorA54 = Redemption.getInstance().getColorLoader().getColorID(
				ColorType.DEFAULT_COLOR_A54, Redemption.getInstance().getStoreType());
	}

	@Override
	public SuggestionModel getItem(int position) {
		return mSuggestionsList.get(position);
	}

	@Override
	public int getCount() {
		return mSuggestionsList.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Views are recycled through a ViewHolder tag. The selector background is set only when a
		// row is first inflated, while text, color, icon and border are reset on every bind.
		ViewHolder vh;

		SuggestionModel item = getItem(position);
		String text = item.toString();
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.suggestion_item, parent,
					false);
			vh = new ViewHolder();
			vh.vBorder = convertView.findViewById(R.id.border);
			vh.tvSuggestion = (TextView) convertView.findViewById(R.id.tvSuggestion);
			vh.ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
			convertView.setBackground(UIUtils.getViewSelector(UIUtils.getCardSelectorColor()));
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		vh.tvSuggestion.setText(text);
		vh.tvSuggestion.setTextColor(defaultColor);
		// Server results get the search icon and history entries get the clock icon.
		vh.ivIcon.setImageDrawable(getIcon(item.isServer(), defaultColorA54));

		vh.vBorder.setBackgroundColor(UIUtils.getSelectorColor());
		return convertView;
	}

	/**
	 * Method update suggestion according to query String.
	 *
	 * @param query query String.
	 */
	protected void updateSuggestions(CharSequence query) {
		// Reset first so that an empty query leaves the field null and addSearchHistory treats
		// every history entry as a match.
		this.query = null;
		if (!TextUtils.isEmpty(query)) {
			this.query = query.toString();
			List<SuggestionModel> suggestions = mServerDAO.getSuggestionsFromCache(query.toString());
			if (suggestions != null) {
				mSuggestionsList.clear();
				// On a cache hit, the server list size decides how much history is added ahead of
				// the cached suggestions.
				addHistoryAndCachedSuggestion(suggestions);
			} else {
				// On a cache miss the current rows stay in place until onSuggestionReceived
				// replaces them.
				mServerDAO.requestSuggestions(query, this);
			}
		} else {
			mHistoryDAO.getSuggestions(query.toString());
			mSuggestionsList.clear();
			// With no query, up to five history entries are shown, since a size of 0 maps to a cap
			// of five.
			addSearchHistory(0);
		}


		notifyDataSetChanged();

	}


	private void addSearchHistory(int size) {

		List<SuggestionModel> history = mHistoryDAO.getSuggestions(this.query);

		if (history != null) {
			int numberOfHistory = getMaxNumberOfHistroy(size);
			// j counts added entries, so only matches use up the cap; null or non-matching history
			// rows are skipped.
			for (int i = 0, j = 0; i < history.size(); i++) {
				if (j + 1 > numberOfHistory) {
					break;
				}
				boolean isMatch;
				if (TextUtils.isEmpty(this.query)) {
					isMatch = true;
				} else {
					// The trimmed value is written back to the query field and used for the match
					// test.
					query = query.toString().trim();
					SuggestionModel model = history.get(i);
					isMatch = model != null && mHistoryDAO.isMatch(query, model);
				}
				if (isMatch && history.get(i) != null && mSuggestionsList.size() <= NUM_SUGGESTION) {
					mSuggestionsList.add(history.get(i));
					j++;
				}

			}
		}
	}

	private void addCachedSuggestion(List<SuggestionModel> serverSuggestion) {
		int serverSuggestionSize = serverSuggestion.size();
		// Stops once five rows are present. contains uses SuggestionModel.equals, so a server item
		// whose normalized pattern matches a history row is skipped.
		for (int i = 0; i < serverSuggestionSize && mSuggestionsList.size() + 1 <= NUM_SUGGESTION;
			 i++) {
			if (!mSuggestionsList.contains(serverSuggestion.get(i))) {
				mSuggestionsList.add(serverSuggestion.get(i));
			}
		}
	}

	private void addHistoryAndCachedSuggestion(List<SuggestionModel> serverSuggestion) {
		addSearchHistory(serverSuggestion.size());
		addCachedSuggestion(serverSuggestion);
	}

	/**
	 * Method find maximum number of search history i.e to be added in suggestion list: 5 if there
	 * are no suggestions, 5 minus suggestion size for 1 or 2 suggestions, otherwise 2.
	 *
	 * @param numberOfSuggestion Number of suggestion.
	 * @return number of history suggestion.
	 */
	private int getMaxNumberOfHistroy(int numberOfSuggestion) {
		int numberOfHistory;
		// Example: 1 server suggestion gives a cap of 4, 2 give 3, 0 gives 5 and 3 or more give 2.
		// With 4 server items and 2 matching history rows, the list ends as 2 history plus 3
		// server entries.
		if (numberOfSuggestion > 0 && numberOfSuggestion < 3) {
			numberOfHistory = NUM_SUGGESTION - numberOfSuggestion;

		} else if (numberOfSuggestion <= 2) {
			numberOfHistory = NUM_SUGGESTION;
		} else {
			numberOfHistory = NUM_HISTORY_SUGGESTION;
		}
		return numberOfHistory;
	}


	public void saveSearchHistory(SuggestionModel history) {
		mHistoryDAO.saveSearchHistory(history);
	}

	@Override
	public void onSuggestionReceived(List<SuggestionModel> list) {
		// Replies that arrive after the search UI is closed are dropped and do not change the
		// list.
		if (!searchOpened) {
			return;
		}
		mSuggestionsList.clear();
		// The history cap depends on the size of the reply, as in addHistoryAndCachedSuggestion,
		// followed by the same deduplicated fill up to five rows.
		addSearchHistory(list.size());
		for (int i = 0; i < list.size() && mSuggestionsList.size() + 1 <= NUM_SUGGESTION; i++) {
			if (!mSuggestionsList.contains(list.get(i))) {
				mSuggestionsList.add(list.get(i));
			}
		}
		notifyDataSetChanged();

	}

	@Override
	public void notifyDataSetChanged() {
		canHideKeyboard = false;
		super.notifyDataSetChanged();
		// The ListView is GONE whenever there are no rows, including after an empty server reply
		// with no matching history.
		if (getCount() > 0) {
			mLsSuggestions.setVisibility(View.VISIBLE);
		} else {
			mLsSuggestions.setVisibility(View.GONE);
		}
		// The Handler is bound to the calling thread's looper. Each call schedules its own reset,
		// so canHideKeyboard becomes true 200 ms after the last of several quick calls, or earlier
		// if an earlier timer fires first.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				canHideKeyboard = true;
			}
		}, 200);
	}

	private class ViewHolder {
		TextView tvSuggestion;
		ImageView ivIcon;
		View vBorder;
	}

	public boolean isSearchOpened() {
		return searchOpened;
	}

	public void setSearchOpened(boolean searchOpened) {
		this.searchOpened = searchOpened;
	}

	Drawable getIcon(boolean server, int iconColor) {
		return server ? getSearchIcon(iconColor) : getHistoryIcon(iconColor);
	}

	private Drawable getHistoryIcon(int color) {
		// Built once and reused. The color passed on later calls is ignored after the first build;
		// the same applies to the search icon.
		if (historyIcon == null) {
			historyIcon = new TintDrawable.Builder(R.drawable.ic_action_time).color(color).build();
		}
		return historyIcon;
	}

	private Drawable getSearchIcon(int color) {
		if (searchIcon == null) {
			searchIcon = new TintDrawable.Builder(R.drawable.ic_action_search).color(color).build();
		}
		return searchIcon;
	}

}
