/*
 * Fetches search suggestions for a query term off the main thread and hands them to a listener.
 * The caller passes the raw query as the first execute argument. doInBackground trims and
 * URL-encodes it, adds a language code, calls the suggestion service and parses the JSON array
 * reply into server-flagged SuggestionModel items. onPostExecute then delivers the list on the UI
 * thread, unless the task was cancelled.
 */
package com.samsung.srjo.redemption.searchview;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.utilities.LanguageValidator;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.Utilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class download suggestions for query term.
 *
 */

public class SuggestionFetcher extends AsyncTask<String, Void, List<SuggestionModel>> {
	public static final String MOCK_RESPONSE_2 = "{\"pages\": [{\"id\": 4,\"text\": \"Arabic Romance\"}],\"others\": [\"A-Kuel\", \"A. Kanyakumari\", \"A&P\", \"A Bolha\", \"A*Teens\", \"A+\", \"A-1-A\", \"A Liturgy, A Legacy & A Ragamuffin Band\", \"A Veces\", \"A L'Olympia\", \"Å-å-å sheriff\", \"A...A...A... (Album Version)\", \"A-Tisket A-Tasket\", \"A Bushel & A Peck\", \"A Tisket a Tasket\"]}";
	public static final String MOCK_RESPONSE_1 = "{}";
	public static final String MOCK_RESPONSE_3 = "{\"pages\": [{\"id\": 4,\"text\": \"Arabic Romance\"}],\"others\": [\"A-Kuel\", \"A. Kanyakumari\", \"A&P\", \"A Bolha\", \"A*Teens\", \"A+\", \"A-1-A\", \"A Liturgy, A Legacy & A Ragamuffin Band\", \"A Veces\", \"A L'Olympia\", \"Å-å-å sheriff\", \"A...A...A... (Album Version)\", \"A-Tisket A-Tasket\", \"A Bushel & A Peck\", \"A Tisket a Tasket\"]}";

	public static final String MOCK_RESPONSE = "{\"pages\": [{\"text\": \"page_1\",\"id\": 11}, {\"text\": \"page_2\",\"id\": 12}],\"other\": [\"apple\", \"orange\", \"mango\"]}";

	/**
	 * Receives the parsed list in onPostExecute; a null receiver means results are dropped.
	 */
	SuggestionsReceivedListener receiver;

	public SuggestionFetcher(SuggestionsReceivedListener receiver) {
		this.receiver = receiver;
	}


	@Override
	protected List<SuggestionModel> doInBackground(String... params) {
		// Returning null here, rather than an empty list, makes onPostExecute skip the callback
		// entirely.
		if (isCancelled()) {
			return null;
		}
		List<SuggestionModel> list = new ArrayList<>();
		// A missing or blank query gives an empty list, which is still delivered to the receiver.
		if (params == null || params.length < 1) {
			return list;
		}

		String query = params[0].trim();

		if (TextUtils.isEmpty(query)) {
			return list;
		}
		try {
			// If UTF-8 encoding fails, the trimmed but unencoded query is used as is.
			query = URLEncoder.encode(query, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}


		// The language comes from the untrimmed original argument, not from the encoded term.
		String requestURL = String
				.format("term=%s&termLanguage=%s", query, LanguageValidator.getStringLanguage(params[0]));

		String response = Utilities.HTTPUtils.callExternalURL(SamConstants.ServicesConstants.SEARCH_SUGGESTION_URL +
				requestURL, Utilities.HTTPUtils.generateDeviceInfoHeaders(Redemption.getInstance()));

		// Cancellation is checked again after the network call, so a slow reply is discarded.
		if (isCancelled() || response == null) {
			return list;
		}

		// Parsing json

		try {
			// Expects a top-level JSON array of objects with name, type and id fields. Each
			// becomes a model with server set to true, so the adapter shows it with the search
			// icon.
			JSONArray jsonArray = new JSONArray(response);

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsobject = jsonArray.getJSONObject(i);
				list.add(new SuggestionModel(jsobject.getString("name"), true, jsobject.getString
						("type"), jsobject.getString("id")));
			}
		} catch (JSONException e) {
			// On a parse error, items added before the bad element stay in the returned list.
			e.printStackTrace();
		}
		return list;
	}

	@Override
	protected void onPostExecute(List<SuggestionModel> response) {
		super.onPostExecute(response);
		if (receiver != null && response != null && !isCancelled()) {
			receiver.onSuggestionReceived(response);
		}
	}


}
