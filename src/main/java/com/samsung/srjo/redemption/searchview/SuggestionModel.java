/*
 * Models one search suggestion, either a locally stored history entry or a server result, and
 * defines the SQLite table and indexes for search history. The pattern is always trimmed on set,
 * and toString returns it, so the adapter displays the pattern. Equality compares normalized
 * patterns, which lets the adapter drop duplicates when it merges history with server results.
 */
package com.samsung.srjo.redemption.searchview;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.samsung.srjo.redemption.model.SyncItem;
import com.samsung.srjo.redemption.utilities.LanguageValidator;

/**
 * Model class for search suggestions.
 */
@JsonIgnoreProperties(value = {"server"}, ignoreUnknown = true)
public class SuggestionModel extends SyncItem implements Cloneable {
	private static final String INDEX_PATTERN_NAME = "search_history_pattern_index";
	private static final String INDEX_TIME_NAME = "search_history_time_index";
	public static final String TABLE_NAME = "search_history";
	public static final String COL_SEARCH_PATTERN = "search_pattern";
	public static final String COL_TIME_STAMP = "time_stamp";

	/**
	 * Default type, for a plain search term.
	 */
	public static final String TYPE_UNKNOWN = "search";

	public static final String TYPE_PAGE = "page";

	public static final String COL_TYPE = "type";


	public static final String COL_ACTION_ID = "action_id";


	// The time stamp and search pattern columns are required; type and action id may be null.
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME
			+ " (" +
			"_id"
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+"user_id" + " Text, "
			+ "update_status" + " INTEGER, "
			+"is_synced" + " INTEGER,"
			+ "server_id"+ " TEXT,"
			+ COL_TYPE + " TEXT, "

			+ COL_ACTION_ID + " TEXT, "
			+ COL_SEARCH_PATTERN + " TEXT NOT NULL, "
			+ COL_TIME_STAMP + " INTEGER NOT NULL"
			+ ");";
	// Unique on pattern plus user, so each user stores a given pattern at most once.
	public static final String CREATE_PATTERN_INDEX = "CREATE UNIQUE INDEX "
			+ INDEX_PATTERN_NAME + " ON " + TABLE_NAME + " (" + COL_SEARCH_PATTERN + "," + "user_id" + ");";

	// Unique on time stamp alone, so two history rows cannot share the same time value.
	public static final String CREATE_TIME_INDEX = "CREATE UNIQUE INDEX " + INDEX_TIME_NAME + " ON " +
			TABLE_NAME + " (" + COL_TIME_STAMP + ");";
	private String pattern;
	// Excluded from JSON by the class annotation; set to true only through the constructors, as
	// the fetcher does.
	private boolean server;

	private String type = TYPE_UNKNOWN;

	private String actionId;

	public SuggestionModel() {
		// Constructor chain ends in the four-argument form: pattern null, not server, type
		// TYPE_UNKNOWN, no action id.
		this(null, false);
	}

	public SuggestionModel(String pattern) {
		this(pattern, false);
	}

	public SuggestionModel(String pattern, boolean server) {
		this(pattern, server, TYPE_UNKNOWN, null);
	}

	public SuggestionModel(String pattern, boolean server, String type, String actionId) {
		this.setPattern(pattern);
		this.server = server;
		this.type = type;
		this.actionId = actionId;
	}

	public boolean isServer() {
		return server;
	}

	@JsonProperty("pattern")
	public void setPattern(String pattern) {
		// A null argument leaves the current pattern unchanged, so a model built with null keeps a
		// null pattern.
		if (pattern != null) {
			this.pattern = pattern.trim();
		}
	}

	public String getPattern() {
		return pattern;
	}

	public String getType() {
		return type;
	}

	@JsonProperty("type")
	public void setType(String type) {
		this.type = type;
	}

	public String getActionId() {
		return actionId;
	}

	@JsonProperty("actionId")
	public void setActionId(String actionId) {
		this.actionId = actionId;
	}

	@Override
	public String toString() {
		return pattern;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof SuggestionModel) {
			// Both sides go through LanguageValidator.normalizeQuery on their patterns. If either
			// normalized value is null, the models are unequal, even to themselves.
			String searchTerm = LanguageValidator.normalizeQuery(o.toString());
			String thisTerm = LanguageValidator.normalizeQuery(this.toString());
			if (thisTerm != null && searchTerm != null) {
				return thisTerm.equals(searchTerm);
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}
