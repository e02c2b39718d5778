/*
 * Fetches search suggestions for typed input and keeps suggestion lists in memory, keyed by query
 * text. requestSuggestions normalizes the input, cancels any fetcher it started earlier and starts
 * a new SuggestionFetcher that reports to the given listener, while getSuggestionsFromCache
 * answers from the in-memory map. The inner Searching task sends the query as parameter "q" to the
 * suggestion URL, parses a JSON array reply on the main thread, stores non-empty results under
 * that query and hands them to the listener held in the shared mListener field. buildCacheList
 * turns a JSON object of per-letter arrays into a map from each beginning letter to its list.
 */
package com.samsung.srjo.redemption.dao;

import android.content.Context;
import android.os.AsyncTask;

import com.samsung.srjo.redemption.model.ResponseData;
import com.samsung.srjo.redemption.searchview.SuggestionFetcher;
import com.samsung.srjo.redemption.searchview.SuggestionModel;
import com.samsung.srjo.redemption.searchview.SuggestionsReceivedListener;
import com.samsung.srjo.redemption.utilities.LangsAlphabit;
import com.samsung.srjo.redemption.utilities.LanguageValidator;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.SamLogger;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.redemption.utilities.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Requests search suggestions for the current user input and keeps them cached per query.
 */
public class SuggestionsServerDAO {

    /**
     * Preference key under which a cache timestamp is looked up.
     */
    private static final String TIME_OF_CACHE_KEY = "letters_cache_key";

    /**
     * Query text to suggestion list; Searching writes it on the main thread and
     * getSuggestionsFromCache reads it, and no code in this class removes entries.
     */
    private Map<String, List<SuggestionModel>> mSuggestionCache = new HashMap<>();
    private Context context;
    /**
     * Fetcher started by the latest requestSuggestions call, kept so the next call can cancel it.
     */
    private SuggestionFetcher msSuggestionFetcher;
    /**
     * Listener from the latest requestSuggestions call; Searching reads it only when its result
     * arrives, so a newer request redirects an older task's results.
     */
    private SuggestionsReceivedListener mListener;

    public SuggestionsServerDAO(Context context) {
        this.context = context;
         updateOneLetterCache();
    }

    private void updateOneLetterCache() {
        // The stored cache time is read but not used.
        SamPreferencesManager.getInstance().getLongValue(TIME_OF_CACHE_KEY, -1L);
    }

    /**
     * Returns null when normalization gives null, when nothing is cached, or when the cached list
     * is empty; for example, a stored empty list for "ab" still yields null, so callers need only
     * one null check.
     */
    public List<SuggestionModel> getSuggestionsFromCache(String query) {
        query = LanguageValidator.normalizeQuery(query);
        if (query == null) {
            return null;
        }
        List<SuggestionModel> list = mSuggestionCache.get(query);
        if (list != null && list.size() >= 1) {
            return list;
        }
        return null;
    }


    /**
     * The listener is stored before the null check, so even a query that normalizes to null
     * replaces the listener that pending Searching results go to.
     */
    public void requestSuggestions(CharSequence query,SuggestionsReceivedListener mListener) {
        this.mListener = mListener;
        query = LanguageValidator.normalizeQuery(query);
        if (query == null) {
            return;
        } else {
            // Cancelling with interruption allowed keeps at most one fetcher from this object in
            // flight.
            if (msSuggestionFetcher != null) {
                msSuggestionFetcher.cancel(true);
                msSuggestionFetcher = null;
            }

            msSuggestionFetcher = new SuggestionFetcher(mListener);
            // THREAD_POOL_EXECUTOR runs the fetch in parallel with other AsyncTasks instead of
            // queuing it on the default serial executor.
            msSuggestionFetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String) query);
        }
    }

    private class Searching extends AsyncTask<String, Void, ResponseData<String>> {
        /**
         * Raw query passed to execute, used as the cache key and as the fallback suggestion.
         */
        private String query;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ResponseData<String> doInBackground(String... params) {
            ResponseData<String> cloudResponse = null;
            // Only a single parameter is accepted; otherwise null is returned and onPostExecute
            // does nothing.
            if (params != null && params.length == 1) {
                query = params[0];
                HashMap<String, String> requestParms = new HashMap<String, String>();
                requestParms.put("q", query);
                cloudResponse = Utilities.HTTPUtils.callExternalURLForSearch(context,
                        SamConstants.ServicesConstants.SEARCH_SUGGESTION_URL, requestParms);
            }
            return cloudResponse;
        }

        @Override
        protected void onPostExecute(ResponseData<String> cloudResponse) {
            // A reply needs at least two characters before parsing is tried; a null response, as
            // returned for a wrong parameter count, is ignored.
            if (cloudResponse != null && cloudResponse.result != null && cloudResponse.result.length() > 1) {
                String stringResponse = cloudResponse.result.trim();
                // Only a reply whose first non-blank character is '[' is treated as a suggestion
                // array; JSON objects or plain error text are skipped without a callback.
                if (stringResponse.charAt(0) == '[') {
                    JSONArray jsonResponse = null;
                    try {
                        // On a parse failure jsonResponse stays null, getSuggestionList returns an
                        // empty list, and the fallback branch below runs.
                        jsonResponse = new JSONArray(cloudResponse.result);
                    } catch (Exception e) {
                        SamLogger.error("@SEARCH", e.getMessage());
                    }
                    List<SuggestionModel> array = getSuggestionList(jsonResponse);
                    if (mListener != null) {
                        // Only non-empty results are cached, so the single-item fallback for a
                        // query longer than two characters is delivered but never stored.
                        if (array.size() > 0) {
                            mSuggestionCache.put(query, array);
                            mListener.onSuggestionReceived(array);
                        } else if(query!=null && query.length()>2) {
                            // Nothing came back: offer the query itself as the only suggestion
                            array.add(new SuggestionModel(query,true));
                            mListener.onSuggestionReceived(array);
                        }
                    }

                }
            }
        }
    }



    /**
     * Builds trimmed SuggestionModel entries from the strings in a JSON array; a null or empty
     * array gives an empty, non-null list.
     */
    private List<SuggestionModel> getSuggestionList(JSONArray array) {
        List<SuggestionModel> list = new ArrayList<SuggestionModel>();
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                String str = null;
                try {
                    // Non-string elements such as numbers or nested arrays throw
                    // ClassCastException here, are logged, and are skipped because str stays null.
                    str = (String) array.get(i);
                } catch (Exception e) {
                    SamLogger.error("@SEARCH", e.getMessage());
                }
                // Keeps entries of three or more characters after trimming: " tv " becomes "tv"
                // and is dropped, while " abc " is stored as "abc".
                if (str != null && str.trim().length() > 2) {
                    list.add(new SuggestionModel(str.trim(),true));
                }
            }
        }
        return list;
    }

    /**
     * Reads the i-th nested array of "en_suggestion_array" for the i-th English letter and
     * likewise for Arabic; if either key is missing or not an array, both loops are skipped and
     * the map is empty.
     */
    private Map<String, List<SuggestionModel>> buildCacheList(JSONObject jsonResponse) {
        Map<String, List<SuggestionModel>> map = new HashMap<>();
        JSONArray enArray = null;
        JSONArray arArray = null;

        try {
            enArray = jsonResponse.getJSONArray("en_suggestion_array");
            arArray = jsonResponse.getJSONArray("ar_suggestion_array");
        } catch (Exception e) {
            SamLogger.error("@SEARCH", e.getMessage());
        }

        if (enArray != null && arArray != null) {
            List<SuggestionModel> sublist = null;
            // Array positions must follow LangsAlphabit letter order; a shorter array makes
            // getJSONArray(i) throw for the missing tail.
            for (int i = 0; i < LangsAlphabit.getNumberOfEnglishBeginningLetters(); i++) {
                try {
                    sublist = getSuggestionList(enArray.getJSONArray(i));
                } catch (Exception e) {
                    SamLogger.error("@SEARCH", e.getMessage());
                }

                if (sublist != null) {
                    map.put(String.valueOf(LangsAlphabit.getEnglishLetterByIndex(i)), sublist);
                }
            }

            // Cleared so the last English list is not carried into the Arabic loop.
            sublist = null;
            for (int i = 0; i < LangsAlphabit.getNumberOfArabicBeginningLetters(); i++) {
                try {
                    sublist = getSuggestionList(arArray.getJSONArray(i));
                } catch (Exception e) {
                    SamLogger.error("@SEARCH", e.getMessage());
                }

                if (sublist != null) {
                    map.put(String.valueOf(LangsAlphabit.getArabicLetterByIndex(i)), sublist);
                }
            }
        }

        return map;
    }
}
