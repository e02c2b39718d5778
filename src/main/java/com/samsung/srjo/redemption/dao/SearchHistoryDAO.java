/*
 * Keeps the current user's search history in the search_history table and mirrors the newest
 * entries in an in-memory list that backs empty-query suggestions. saveSearchHistory checks the
 * normalized query, replaces any row with the same pattern and reloads that list; getSuggestions
 * returns the list for an empty query and runs a LIKE substring search otherwise. Apostrophes are
 * stored as "_-_" and turned back on read, and LIKE wildcards are escaped before matching. Once
 * handleCreationSQLException has run, saving and the read methods return early. getNonSynced hands
 * out unsynced rows and updateList replaces the user's rows with entries received from a sync.
 */
package com.samsung.srjo.redemption.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.samsung.srjo.redemption.enums.UpdateStatus;
import com.samsung.srjo.redemption.searchview.SuggestionModel;
import com.samsung.srjo.redemption.utilities.LanguageValidator;
import com.samsung.srjo.redemption.utilities.SamLogger;
import com.samsung.srjo.redemption.utilities.Utilities;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryDAO extends SyncDao {
    private static SearchHistoryDAO instance;

    /**
     * Newest-first cache of at most 100 of the user's entries; null means it is reloaded on the
     * next getFullHistory call, and it also stays null when the table holds no rows for the user.
     */
    private List<SuggestionModel> fSuggestions;
    /**
     * Starts true; handleCreationSQLException sets it to false, and nothing in this class sets it
     * back.
     */
    private boolean isTableReady = true;

    /**
     * Loads the cache as soon as the instance is built.
     */
    private SearchHistoryDAO() {
        getFullHistory();
    }

    /**
     * initUserId and userId are inherited from SyncDao; initUserId runs on every call, not just on
     * creation.
     */
    public static SearchHistoryDAO getInstance() {
        if (instance == null) {
            instance = new SearchHistoryDAO();
        }
        initUserId();
        return instance;
    }

    void handleCreationSQLException(SQLException e) {
        isTableReady = false;
        SamLogger.error("SearchSuggestions", " handleCreationSQLException() : " + e.toString());
    }

    boolean isDatabaseReady() {
        return isTableReady;
    }

    /**
     * clearSearchHistory reports success only when at least one row was deleted, so with an
     * already empty history the cache is kept and the error is logged.
     */
    public void clearAllHistory() {
        if (clearSearchHistory()) {
            fSuggestions = null; //set to null and let it initialize the suggestion at the next search
        } else {
            SamLogger.error("@SEARCH", " Search history table cannot be cleared!, or already cleared!");
        }
    }

    /**
     * The normalized query only decides whether to save: a null result skips saving, while the
     * stored text comes from the suggestion itself; a successful insert then reloads the cache.
     */
    public void saveSearchHistory(SuggestionModel suggestion) {
        if (!isDatabaseReady()) return;
        CharSequence query = LanguageValidator.normalizeQuery(suggestion.toString());
        if (query == null) return;
        if (insertSearchHistory(suggestion)) updateFullHistory();
        else SamLogger.error("saveSearchHistory", " query : '" + suggestion.toString() + "' Insertion or update failed!");
    }

    /**
     * A query that normalizes to null returns the cached list, which can be null. Any other query
     * is rewritten to the stored form, e.g. "rock'n" becomes "rock_-_n", and queried again,
     * bypassing the cache.
     */
    public List<SuggestionModel> getSuggestions(CharSequence query) {
        query = LanguageValidator.normalizeQuery(query);
        if (query == null) return getFullHistory();
        query = query.toString().replace("'", "_-_");
        return getSearchHistory(query);
    }

    private List<SuggestionModel> getFullHistory() {
        if (!isDatabaseReady()) return null;
        if (fSuggestions == null) fSuggestions = getSearchHistory(null);
        return fSuggestions;
    }

    /**
     * get full history to full-history list
     */
    private void updateFullHistory() {
        // run() is called directly, so the reload happens synchronously on the calling thread.
        new Runnable() {
            @Override
            public void run() {
                fSuggestions = getSearchHistory(null);
            }
        }.run();
    }

    /**
     * Case-insensitive substring test against the suggestion's plain text; a query that normalizes
     * to null never matches.
     */
    public boolean isMatch(CharSequence query, SuggestionModel suggestion) {
        query = LanguageValidator.normalizeQuery(query);
        boolean matched = false;
        if (query != null) {
            matched = suggestion.toString().toLowerCase().contains(query.toString().toLowerCase());
        }
        return matched;
    }

    /**
     * Rejects null or empty text. Deleting the matching row before inserting keeps one row per
     * pattern per user and gives it a fresh time stamp, so a repeated search moves to the top.
     * Returns true only when the insert yields a row id above zero; exceptions are logged and give
     * false.
     */
    synchronized boolean insertSearchHistory(SuggestionModel item) {
        if (item == null || TextUtils.isEmpty(item.toString())) {
            return false;
        } else {
            SQLiteDatabase db;
            long inserted = -1;
            ContentValues cv = new ContentValues();
            cv.put("search_pattern", item.toString().replace("'", "_-_"));
            cv.put("type", item.getType());
            cv.put("action_id", item.getActionId());
            cv.put("time_stamp", System.currentTimeMillis());
            cv.put("user_id", userId);
            cv.put("is_synced", item.isSynced());
            cv.put("update_status", UpdateStatus.ADD.id);
            cv.put("server_id", item.getServerId());

            try {
                db = mDatabaseHelper.getWritableDatabaseInternal();
                // remove an older entry with the same (stored) pattern before re-inserting it
                String clause = "user_id= ? AND search_pattern LIKE ? ESCAPE '\\'";
                // escapeLike makes the LIKE a literal match, so the "_" characters produced by the
                // apostrophe substitution are not wildcards; SQLite's LIKE ignores ASCII case, so
                // "Rock" also removes an older "rock".
                db.delete("search_history", clause, new String[]{String.valueOf(userId),
                        escapeLike(item.toString().replace("'", "_-_"))});
                inserted = db.insert("search_history", null, cv);
            } catch (Exception e) {
                SamLogger.error(this, "Exception::addSearchHistory() => " + e.toString());
            }

            return inserted > 0;
        }
    }

    /**
     * Clear the current user's entries from search_history
     *
     * @return true for clear operation success, false for otherwise
     */
    synchronized boolean clearSearchHistory() {
        // clearResult stays -1 when an exception occurs, and zero rows deleted also returns false.
        SQLiteDatabase db;
        int clearResult = -1;
        try {
            db = mDatabaseHelper.getWritableDatabaseInternal();
            clearResult = db.delete("search_history",
                    "user_id = ?", new String[]{String.valueOf(userId)});
        } catch (Exception e) {
            SamLogger.error(this, "Exception::clearSearchHistory() => " + e.toString());
        }
        return clearResult > 0;
    }

    /**
     * A null query selects all of the user's rows; otherwise it selects patterns containing the
     * query. Results are newest first and capped at 100. It returns null, not an empty list, when
     * the table is not ready, the query throws, or no row matches.
     */
    synchronized List<SuggestionModel> getSearchHistory(CharSequence query) {
        if (!isDatabaseReady()) return null;

        String selection = "user_id = ?";
        String[] selectionArgs;
        if (query != null) {
            selection += " AND search_pattern LIKE ? ESCAPE '\\'";
            // Example: the query "50%" becomes the argument "%50\%%", so the percent sign is
            // matched literally inside the surrounding wildcards.
            selectionArgs = new String[]{String.valueOf(userId), "%" + escapeLike(query.toString()) + "%"};
        } else {
            selectionArgs = new String[]{String.valueOf(userId)};
        }
        SQLiteDatabase db;
        Cursor cursor;
        try {
            db = mDatabaseHelper.getReadableDatabase();
            cursor = db.query(
                    "search_history",
                    new String[]{
                            "search_pattern",
                            "type",
                            "action_id"
                    },
                    selection,
                    selectionArgs,
                    null,
                    null,
                    "time_stamp DESC ",
                    "100"
            );
        } catch (Exception e) {
            SamLogger.error(this, "Exception::getHistoryCursor => " + e.toString());
            return null;
        }

        List<SuggestionModel> history = null;
        // moveToFirst is false for an empty result, leaving history null.
        if (cursor != null && cursor.moveToFirst()) {
            history = new ArrayList<>(cursor.getCount());

            int colPatternInd = cursor.getColumnIndex("search_pattern");
            int colTypeInd = cursor.getColumnIndex("type");
            int colActionIdInd = cursor.getColumnIndex("action_id");

            while (!cursor.isAfterLast()) {
                // Turns the stored "_-_" back into an apostrophe.
                history.add(new SuggestionModel(cursor.getString(colPatternInd).replace("_-_", "'"),
                        false, cursor.getString(colTypeInd), cursor.getString(colActionIdInd)));
                cursor.moveToNext();
            }
        }
        Utilities.IOUtils.closeSilently(cursor);
        return history;
    }

    /**
     * Like getSearchHistory, but it reads all columns, keeps only rows with is_synced 0 (newest
     * 100), and also fills the sync state, server id and update status on each model.
     */
    synchronized List<SuggestionModel> getNonSynced() {
        if (!isDatabaseReady()) return null;

        String selection = "user_id = ?";
        selection += " AND is_synced = " + 0;
        String[] selectionArgs = new String[]{String.valueOf(userId)};
        SQLiteDatabase db;
        Cursor cursor;
        try {
            db = mDatabaseHelper.getReadableDatabase();
            cursor = db.query(
                    "search_history",
                    null, selection, selectionArgs, null, null,
                    "time_stamp DESC ",
                    "100");
        } catch (Exception e) {
            SamLogger.error(this, "Exception::getHistoryCursor => " + e.toString());
            return null;
        }

        List<SuggestionModel> history = null;
        if (cursor != null && cursor.moveToFirst()) {
            history = new ArrayList<>(cursor.getCount());

            int colPatternInd = cursor.getColumnIndex("search_pattern");
            int colTypeInd = cursor.getColumnIndex("type");
            int colActionIdInd = cursor.getColumnIndex("action_id");
            int colServerIdInd = cursor.getColumnIndex("server_id");
            int colIsSyncedInd = cursor.getColumnIndex("is_synced");
            int colIStatusInd = cursor.getColumnIndex("update_status");

            while (!cursor.isAfterLast()) {
                SuggestionModel item = new SuggestionModel(cursor.getString(colPatternInd).replace("_-_", "'"),
                        false, cursor.getString(colTypeInd), cursor.getString(colActionIdInd));
                // is_synced is an integer column; only the value 1 counts as synced.
                item.setSynced(cursor.getInt(colIsSyncedInd) == 1);
                item.setServerId(cursor.getString(colServerIdInd));
                item.setUpdateStatus(UpdateStatus.from(cursor.getInt(colIStatusInd)));
                history.add(item);
                cursor.moveToNext();
            }
        }
        Utilities.IOUtils.closeSilently(cursor);
        return history;
    }

    /**
     * Backslashes are doubled first so the escapes added next are not escaped again; e.g. a%_\
     * becomes a\%\_\\, matching the ESCAPE '\' used in the queries.
     */
    private static String escapeLike(String value) {
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /**
     * An empty list leaves the stored history untouched. Otherwise the user's rows are wiped and
     * only items with ADD status are inserted again, marked as synced; each insert stamps the
     * current time, so later items in the list sort as newer or equal.
     */
    void updateList(List<SuggestionModel> items) {
        if (items.isEmpty()) return;
        clearSearchHistory();
        for (SuggestionModel item : items) {
            if (item.getUpdateStatus() == UpdateStatus.ADD) {
                item.setSynced(true);
                item.setUpdateStatus(UpdateStatus.ADD);
                insertSearchHistory(item);
            }
        }
    }
}
