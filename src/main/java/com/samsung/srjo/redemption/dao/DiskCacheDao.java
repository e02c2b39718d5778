/*
 * Keeps cache entries in the SQLite table disk_cache_tbl, each keyed by a web URL and an offset,
 * through one shared instance. Either getInstance overload creates the instance and its
 * DatabaseHelper on the first call; later calls ignore any context passed. Writes go through
 * insert, update, delete and insertOrUpdate, which counts rows at the same offset and URL to
 * choose between inserting and updating. Reads turn each row into a DiskCache whose Range runs
 * from its offset to offset plus length. Exceptions are logged and returned as 0 or an empty list
 * instead of being thrown.
 */
package com.samsung.srjo.redemption.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.model.DiskCache;
import com.samsung.srjo.redemption.model.Range;
import com.samsung.srjo.redemption.utilities.SamLogger;

import java.util.ArrayList;
import java.util.List;

public class DiskCacheDao {
	private final String TAG = "DiskCacheDao";

	private static DiskCacheDao instance = null;

	/**
	 * Static and shared by every caller; it stays null until the first getInstance call sets it,
	 * and it is never replaced afterwards.
	 */
	private static DatabaseHelper mDatabaseHelper;

	private DiskCacheDao() {

	}

	/**
	 * Builds the helper from Redemption.getInstance() when no context is supplied.
	 */
	public static DiskCacheDao getInstance() {
		if (instance == null) {
			instance = new DiskCacheDao();
			mDatabaseHelper = new DatabaseHelper(Redemption.getInstance());
		}
		return instance;
	}

	/**
	 * Returns the shared instance, creating the database helper from the given context on first use.
	 * 
	 * @param context
	 */
	public static DiskCacheDao getInstance(Context context) {
		if (instance == null) {
			instance = new DiskCacheDao();
			mDatabaseHelper = new DatabaseHelper(context);
		}
		return instance;
	}


	/**
	 * Write methods pass null here, so the call only does something for queries that opened a
	 * cursor.
	 */
	private void closeResources(Cursor cursor) {
		if (cursor != null) cursor.close();
	}

	/**
	 * Returns the new row id from SQLiteDatabase.insert, which reports a failed insert as -1
	 * without throwing; 0 means an exception was caught.
	 */
	public long insert(DiskCache diskCache) {
		try {
			return mDatabaseHelper.getWritableDatabaseInternal().insert("disk_cache_tbl", null,
					diskCache.getContentValues());
		} catch (Exception e) {
			SamLogger.error(TAG, "there was exception inserting new notification", e);
		} finally {
			closeResources(null);
		}
		return 0L;
	}

	/**
	 * Matches the row by _id, so the DiskCache must carry its stored id; returns the number of
	 * rows changed, or 0 after an exception.
	 */
	public long update(DiskCache magazineNotif) {
		try {
			return mDatabaseHelper.getWritableDatabaseInternal().update("disk_cache_tbl",
					magazineNotif.getContentValues(),
					"_id=?", new String[] { String.valueOf(magazineNotif.getId()) });
		} catch (Exception e) {
			SamLogger.error(TAG, "there was exception inserting new notification", e);
		} finally {
			closeResources(null);
		}
		return 0L;
	}

	/**
	 * Removes every row for the URL, whatever its offset, and returns how many were deleted.
	 */
	public int delete(String webUrl) {
		try {
			return mDatabaseHelper.getWritableDatabaseInternal().delete("disk_cache_tbl",
					"col_web_url=?", new String[] { String.valueOf(webUrl) });
		} catch (Exception e) {
			SamLogger.error(TAG, "there was exception inserting new notification", e);
		} finally {
			closeResources(null);
		}
		return 0;
	}

	public List<DiskCache> findByOffset(long offset, String webUrl) {
		Cursor cursor = null;
		List<DiskCache> diskCacheList = new ArrayList<DiskCache>();

		try {
			SQLiteDatabase db = mDatabaseHelper.getWritableDatabaseInternal();
			// The offset is a long, so it is concatenated into the SQL text, while the URL is
			// bound as a parameter.
			String sqlQuery = "SELECT * FROM disk_cache_tbl WHERE offset_value == " + offset + " AND col_web_url = ?";
			cursor = db.rawQuery(sqlQuery,
					new String[] { String.valueOf(webUrl) });
			if (cursor == null) return diskCacheList;
			while (cursor.moveToNext()) {
				DiskCache diskCache = new DiskCache();

				diskCache.setId(cursor.getInt(cursor.getColumnIndex("_id")));
				diskCache.setWebUrl(cursor.getString(cursor.getColumnIndex("col_web_url")));
				diskCache.setFileName(cursor.getString(cursor.getColumnIndex("file_name")));
				diskCache.setFileUrl(cursor.getString(cursor.getColumnIndex("file_url")));
				diskCache.setOffsetValue(cursor.getLong(cursor.getColumnIndex("offset_value")));
				diskCache.setLength(cursor.getLong(cursor.getColumnIndex("length")));
				diskCache.setFullLength(cursor.getLong(cursor.getColumnIndex("full_length")));
				// is_complete is stored as an integer, and only the value 1 reads as true.
				diskCache.setComplete(cursor.getInt(cursor.getColumnIndex("is_complete")) == 1);
				// The range end is exclusive of nothing extra: offset 1000 with length 500 gives
				// Range(1000, 1500).
				diskCache.setRange(new Range(diskCache.getOffsetValue(), diskCache.getLength() + diskCache.getOffsetValue()));

				diskCacheList.add(diskCache);
			}
		} catch (Exception e) {
			SamLogger.error(TAG, "there was exception getting magazines list", e);
		} finally {
			closeResources(cursor);
		}
		return diskCacheList;
	}

	/**
	 * Runs the same query as findByOffset but only counts the matching rows, without building any
	 * objects.
	 */
	public int findByOffsetCount(long offset, String webUrl) {
		Cursor cursor = null;
		List<DiskCache> diskCacheList = new ArrayList<DiskCache>();

		try {
			SQLiteDatabase db = mDatabaseHelper.getWritableDatabaseInternal();
			String sqlQuery = "SELECT * FROM disk_cache_tbl WHERE offset_value == " + offset + " AND col_web_url = ?";
			cursor = db.rawQuery(sqlQuery,
					new String[] { String.valueOf(webUrl) });
			if (cursor == null) return 0;
			// The count is read before the finally block closes the cursor, so the value returned
			// is still valid.
			return cursor.getCount();
		} catch (Exception e) {
			SamLogger.error(TAG, "there was exception getting magazines list", e);
		} finally {
			closeResources(cursor);
		}
		return 0;
	}

	public List<DiskCache> findByUrl(String url) {
		List<DiskCache> diskCacheList = new ArrayList<DiskCache>();

		Cursor cursor = null;
		try {
			SQLiteDatabase db = mDatabaseHelper.getWritableDatabaseInternal();
			// Sorting by offset returns the entries in offset order, so a caller can walk the
			// ranges one after another.
			String sqlQuery = "SELECT * FROM disk_cache_tbl WHERE col_web_url = ?"
					+ " ORDER BY offset_value ASC";
			cursor = db.rawQuery(sqlQuery, new String[] { String.valueOf(url) });

			if (cursor == null) return diskCacheList;

			while (cursor.moveToNext()) {
				DiskCache diskCache = new DiskCache();

				diskCache.setId(cursor.getInt(cursor.getColumnIndex("_id")));
				diskCache.setWebUrl(cursor.getString(cursor.getColumnIndex("col_web_url")));
				diskCache.setFileName(cursor.getString(cursor.getColumnIndex("file_name")));
				diskCache.setFileUrl(cursor.getString(cursor.getColumnIndex("file_url")));
				diskCache.setOffsetValue(cursor.getLong(cursor.getColumnIndex("offset_value")));
				diskCache.setLength(cursor.getLong(cursor.getColumnIndex("length")));
				diskCache.setFullLength(cursor.getLong(cursor.getColumnIndex("full_length")));
				diskCache.setComplete(cursor.getInt(cursor.getColumnIndex("is_complete")) == 1);
				diskCache.setRange(new Range(diskCache.getOffsetValue(), diskCache.getLength() + diskCache.getOffsetValue()));

				diskCacheList.add(diskCache);
			}

		} catch (Exception e) {
			SamLogger.error(TAG, "there was exception getting magazines list", e);
		} finally {
			closeResources(cursor);
		}
		return diskCacheList;
	}

	public long insertOrUpdate(DiskCache diskCache) {
		try {
			SQLiteDatabase db = mDatabaseHelper.getWritableDatabaseInternal();
			// A count of 0 for this offset and URL means no entry exists yet, so a new row is
			// inserted. For example, a second save at offset 1000 for the same URL finds 1 row and
			// goes to update.
			if (findByOffsetCount(diskCache.getOffsetValue(), diskCache.getWebUrl()) == 0) {
				return db.insert("disk_cache_tbl", null,
						diskCache.getContentValues());
			} else {
				// update looks the row up by the DiskCache's id, not by its offset and URL.
				return update(diskCache);
			}
		} catch (Exception e) {
			SamLogger.error(TAG, "there was exception inserting new notification", e);
		} finally {
			closeResources(null);
		}
		return 0L;
	}
}
