/*
 * Stores playlists, their items and offline play counters in SQLite tables, and maps cursor rows
 * into Playlist, PlaylistItem, ItemsGroup and BaseItem models. Most queries append a user_id
 * filter built from the inherited userId, which getInstance refreshes on every call, so reads and
 * writes stay scoped to the current user. One fixed playlist id marks the offline playlist, whose
 * item rows track downloads; the removal helpers delete local files, reset download_status to
 * NORMAL and drop that playlist once it is empty. During sync, updateList inserts, updates or
 * deletes playlist rows, updateListItem replaces their ADD items, and syncRegularPlaylist then
 * prunes items that are not on the device. Create, add and delete actions run on CustomThread and
 * send "refresh_library" broadcasts so views reload.
 */
package com.samsung.srjo.redemption.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.DownloadSource;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.enums.ImageQuality;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.LibraryViewType;
import com.samsung.srjo.redemption.enums.ListenOfflineStatus;
import com.samsung.srjo.redemption.enums.UpdateStatus;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.MusicItem;
import com.samsung.srjo.redemption.model.OfflinePlaylistCounter;
import com.samsung.srjo.redemption.model.Playlist;
import com.samsung.srjo.redemption.model.PlaylistItem;
import com.samsung.srjo.redemption.model.UseType;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.CustomThread;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.SamLogger;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.redemption.view.PlaylistImage;
import com.samsung.srjo.view.civ.OfflineDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Database operation on Playlist table.
 * 
 */
public class PlaylistDao extends SyncDao {
	/**
	 * Class Name.
	 */
	private static final String TAG = "PlaylistDao";

	/**
	 * Monitor held by syncRegularPlaylist, so a prune started from updateList and one started by
	 * SyncRegularPlaylistAsync run one after the other instead of deleting the same rows at the
	 * same time.
	 */
	private static final Object LOCK = new Object();

	/**
	 * instance of PlaylistDao
	 */
	private static PlaylistDao instance;

	/**
	 * Instance of the class.
	 * 
	 * @return instance
	 */
	public static synchronized PlaylistDao getInstance() {
		// Lazy creation inside a synchronized static method, so two threads asking at once can
		// never build two instances.
		if (null == instance) {
			instance = new PlaylistDao();
		}

		// Runs on every call, not only on first creation, so the userId used in the filters
		// follows whichever user is current each time the DAO is fetched.
		initUserId();

		return instance;
	}

	/**
	 * Reads the item's row in the offline playlist and returns that row's stored download_status;
	 * with no such row the item counts as NORMAL. For example, an item queued but never added
	 * offline has no row there and yields NORMAL, whatever its own row says.
	 */
	private static DownloadStatus getPlaylistItemDownloadStatus(String id) {
		PlaylistItem item = PlaylistDao
				.getInstance()
				.getPlaylistItem(
						"item_id=? AND playlist_id=?",
						new String[] { id,
								"00000000-0000-0000-0000-000000000000" });
		if (null != item) {
			return item.getDownloadStatus();
		}

		return DownloadStatus.NORMAL;
	}

	/**
	 * Returns the given value as a quoted SQL string literal.
	 */
	private static String sqlLiteral(String value) {
		// String.valueOf turns a null into the text "null" before escaping. sqlEscapeString wraps
		// the value in single quotes and doubles inner quotes, so O'Neil becomes 'O''Neil' and can
		// be pasted into a WHERE clause as one literal.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Adds playlist to Database.
	 * 
	 * @param playlist
	 *            Playlist Object
	 * @return _id of the playlist
	 */
	public long addPlaylist(final Playlist playlist) {
		// Stays 0 when getWritableDatabase or insert throws; SQLiteDatabase.insert itself returns
		// the new row id, or -1 when the insert fails.
		long ret = 0;
		try {
			final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
			ret = db.insert("tbl_playlist_info", null, playlist.getContentValues());
			// Items are written only after the playlist row exists, and each is stamped with the
			// playlist's playlist_id string, because item rows link to playlists by that column
			// and not by _id.
			if (ret != 0 && playlist.getItems() != null) {
				for (int i = 0; i < playlist.getItems().size(); i++) {
					PlaylistItem item = playlist.getItems().get(i);
					item.setPlayListId(playlist.getPlaylistId());
					addPlaylistItem(item);
				}
			}
		} catch (final Exception ex) {
			// Errors are logged and swallowed, so callers see only the return value.
			SamLogger.error(TAG, "Exception::addMyLibrary", ex);
		}
		return ret;

	}

	/**
	 * Updates the Playlist info.
	 * 
	 * @param playlist
	 *            Playlist Object
	 */
	public void updatePlaylist(final Playlist playlist) {
		try {
			final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
			// Matches on the local _id column, so the Playlist must carry the id read back by one
			// of the getters; update_status, is_synced and the other columns come from
			// getContentValues.
			db.update("tbl_playlist_info", playlist.getContentValues(), "_id=?",
					new String[] { String.valueOf(playlist.getId()) });
		} catch (final Exception ex) {
			SamLogger.error(TAG, "Exception::updatePlaylist", ex);
		}
	}

	/**
	 * Removes Playlist from Database.
	 * 
	 * @param playlist
	 *            Playlist Object
	 */
	public void deletePlaylist(final Playlist playlist) {
		try {
			final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
			// Removes only the info row; rows in tbl_playlist_item_info for this playlist stay, so
			// callers delete items separately, as clearOfflinePlaylist does before calling this.
			db.delete("tbl_playlist_info", "_id=?",
					new String[] { String.valueOf(playlist.getId()) });
		} catch (final Exception ex) {
			SamLogger.error(TAG, "Exception", ex);
		} finally {
			closeResources(null);
		}
	}

	/**
	 * returns the first Playlist for given "selection" and "selectionArgs".
	 * 
	 * @param selection
	 *            String selection
	 * @param selectionArgs
	 *            String[] selectionArgs
	 * @return Playlist Object
	 */
	public Playlist getPlaylist(String selection, String[] selectionArgs) {
		// Passes isSynced false, so the returned playlist has its ADD items loaded only when its
		// own update_status is ADD.
		final List<Playlist> list = getPlayLists(selection, selectionArgs, false);
		Playlist ret = null;
		if (list != null && !list.isEmpty()) {
			// First row in SQLite's return order; no ORDER BY is given, so with several matches
			// the pick is not defined by this method.
			ret = list.get(0);

		}
		return ret;
	}

	/**
	 * Builds an ItemsGroup from the first matching playlist row, then loads that playlist's ADD
	 * items as MusicItems. For the offline playlist only DOWNLOADED items are kept unless the
	 * first isLoadRegularPlaylist flag is true; an omitted flag or false applies the filter. The
	 * locked flag read from the row is overwritten by a check of the loaded item ids against
	 * item_hash. Null is returned when no playlist row matches or the query throws.
	 */
	public ItemsGroup getPlaylistGroup(String selection, String[] selectionArgs, boolean... isLoadRegularPlaylist) {
		ItemsGroup ret = null;
		List<BaseItem> itemList = new ArrayList<BaseItem>();
		List<String> itemIdList = new ArrayList<String>();
		Cursor cursor = null;
		Cursor itemCursor = null;
		try {
			SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
			// selectionArgs bind only the placeholders in the caller's selection; the user filter
			// is appended as literal text after it.
			cursor = db.query("tbl_playlist_info", null, TextUtils.isEmpty(selection) ? "user_id='" + userId + "'"
					: selection + " AND user_id='" + userId + "'", selectionArgs, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				ret = new ItemsGroup();
				ret.setId(cursor.getString(cursor.getColumnIndex("playlist_id")));
				ret.setTitle(cursor.getString(cursor.getColumnIndex("name")));
				ret.setComposerName(cursor.getString(cursor.getColumnIndex("composer_name")));
				ret.setLocked(cursor.getInt(cursor.getColumnIndex("is_locked")) > 0);
				ret.setPrice(cursor.getString(cursor.getColumnIndex("price")));
				ret.setCurrency(cursor.getString(cursor.getColumnIndex("currency")));
				ret.setItemHash(cursor.getString(cursor.getColumnIndex("item_hash")));
				ret.setItemTypeEnum(ItemType.getById(cursor.getInt(cursor.getColumnIndex("item_type"))));
				ret.setUseTypes(Utilities.createUseType(cursor.getString(cursor.getColumnIndex("use_type"))));

				// if its offline playlist than set downloaded items only
				boolean isOfflinePlaylist = ret.getId().equals("00000000-0000-0000-0000-000000000000");
				// The playlist id is escaped with sqlLiteral and the rest are inline values, so
				// this item query needs no bind arguments.
				String query = "playlist_id=" + sqlLiteral(ret.getId()) + " AND user_id='" + userId
						+ "' AND item_action=" + UpdateStatus.ADD.id;
				// A normal varargs call never passes null; calling without the flag gives an empty
				// array and the download filter applies.
				if (isOfflinePlaylist && (isLoadRegularPlaylist == null || isLoadRegularPlaylist.length <= 0 || !isLoadRegularPlaylist[0]))
					query += " AND download_status=" + DownloadStatus.DOWNLOADED.id;

				itemCursor = db.query("tbl_playlist_item_info", null, query, null, null, null, null);

				while (itemCursor != null && itemCursor.moveToNext()) {
					BaseItem item = new MusicItem();
					item.setId(itemCursor.getString(itemCursor.getColumnIndex("item_id")));
					item.setTitle(itemCursor.getString(itemCursor.getColumnIndex("item_name")));
					item.setSize(itemCursor.getLong(itemCursor.getColumnIndex("item_size")));
					((MusicItem) item).setLength(itemCursor.getString(itemCursor.getColumnIndex("item_length")));
					((MusicItem) item).setVariousArtist(itemCursor.getInt(itemCursor.getColumnIndex("is_various")) > 0);
					item.setComposerId(itemCursor.getString(itemCursor.getColumnIndex("composer_id")));
					item.setComposerName(itemCursor.getString(itemCursor.getColumnIndex("composer_name")));
					item.setComposerImgURL(itemCursor.getString(itemCursor.getColumnIndex("composer_image_url")));
					item.setGroupId(itemCursor.getString(itemCursor.getColumnIndex("group_id")));
					item.setGroupName(itemCursor.getString(itemCursor.getColumnIndex("group_name")));
					item.setImageURL(itemCursor.getString(itemCursor.getColumnIndex("group_image")));
					// The remote group_image URL is read again so the image URL stays remote while
					// the cover becomes a local file URI when a thumbnail is cached; without a
					// cache hit both hold the remote URL.
					String imageURL = itemCursor.getString(itemCursor.getColumnIndex("group_image"));
					File thumbnail = PlaylistImage.getInstance().getImagePath(imageURL);
					if (null != thumbnail) {
						imageURL = thumbnail.toURI().toString();
					}
					item.setCoverURL(imageURL);
					item.setPaid(itemCursor.getInt(itemCursor.getColumnIndex("is_paid")) > 0);
					item.setPrice(itemCursor.getString(itemCursor.getColumnIndex("item_price")));
					item.setCurrency(itemCursor.getString(itemCursor.getColumnIndex("item_currency")));
					item.setUseTypes(Utilities.createUseType(itemCursor.getString(itemCursor
							.getColumnIndex("playlist_use_type"))));
					// Status comes from the item's offline playlist row, not this row's column, so
					// each item adds one more query; 20 items mean 20 extra lookups.
					item.setDownloadStatus(getPlaylistItemDownloadStatus(item.getId()));
					itemIdList.add(item.getId());
					itemList.add(item);
				}

				// locked
				Collections.sort(itemIdList, new Playlist.IgnoreCaseComparator());
				ret.setLocked(TextUtils.join(",", itemIdList).equals(ret.getItemHash()));

				ret.setItems(itemList);
				// Count is the number of loaded items, so for the offline playlist it counts only
				// downloaded ones.
				ret.setItemsCount(itemList.size());
			}
		} catch (Exception ex) {
			SamLogger.error(TAG, "Exception", ex);
		} finally {
			// Both cursors are closed here whether or not the query succeeded; either may still be
			// null.
			closeResources(itemCursor);
			closeResources(cursor);
		}
		return ret;
	}

	/**
	 * returns info of group item for given "selection" and "selectionArgs"
	 * 
	 * @param selection
	 *            String selection
	 * @param selectionArgs
	 *            String[] selectionArgs
	 * @return ItemsGroup Object
	 */
	public ItemsGroup getPlaylistGroupInfo(String selection, String[] selectionArgs) {
		// Reads the same header columns as getPlaylistGroup except composer and lock state, and
		// loads no items, so it costs one query; null when nothing matches.
		ItemsGroup group = null;
		Cursor cursor = null;
		try {
			final SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
			cursor = db.query("tbl_playlist_info", null, TextUtils.isEmpty(selection) ? "user_id='" + userId + "'"
					: selection + " AND user_id='" + userId + "'", selectionArgs, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				group = new ItemsGroup();
				group.setId(cursor.getString(cursor.getColumnIndex("playlist_id")));
				group.setTitle(cursor.getString(cursor.getColumnIndex("name")));
				group.setPrice(cursor.getString(cursor.getColumnIndex("price")));
				group.setCurrency(cursor.getString(cursor.getColumnIndex("currency")));
				group.setItemHash(cursor.getString(cursor.getColumnIndex("item_hash")));
				group.setItemTypeEnum(ItemType.getById(cursor.getInt(cursor.getColumnIndex("item_type"))));
				group.setUseTypes(Utilities.createUseType(cursor.getString(cursor
					.getColumnIndex("use_type"))));
			}
		} catch (Exception ex) {
			SamLogger.error(TAG, "Exception", ex);
		} finally {
			closeResources(cursor);
		}
		return group;
	}

	/**
	 * returns list of BaseItem of Playlist items from tbl_playlist_item_info table for given "selection" and
	 * "selectionArgs".
	 * 
	 * @param selection
	 *            String selection
	 * @param selectionArgs
	 *            String[] selectionArgs
	 * @return List of BaseItem
	 */
	public List<BaseItem> getPlaylistItemAsBaseItems(String selection, String[] selectionArgs) {
		// Delegates with a null limit, which means no LIMIT clause.
		return getPlaylistItemAsBaseItems(selection, selectionArgs, null);
	}

	/**
	 * Groups by item_id so an item stored in several playlists, or both in a playlist and the
	 * offline playlist, yields a single BaseItem; which row of the group supplies the columns is
	 * up to SQLite. limit is passed as SQLite's LIMIT text, e.g. "10".
	 */
	public List<BaseItem> getPlaylistItemAsBaseItems(String selection, String[] selectionArgs, String limit) {
		final List<BaseItem> itemList = new ArrayList<BaseItem>();
		Cursor cursorItem = null;
		try {
			final SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
			cursorItem = db.query("tbl_playlist_item_info", null,
					TextUtils.isEmpty(selection) ? "user_id='" + userId + "'"
							: selection + " AND user_id='" + userId + "'",
					selectionArgs, "item_id", null, null, limit);

			while (cursorItem != null && cursorItem.moveToNext()) {
				final BaseItem item = new MusicItem();
				item.setId(cursorItem.getString(cursorItem.getColumnIndex("item_id")));
				item.setTitle(cursorItem.getString(cursorItem.getColumnIndex("item_name")));
				item.setSize(cursorItem.getLong(cursorItem.getColumnIndex("item_size")));
				((MusicItem) item).setLength(cursorItem.getString(cursorItem.getColumnIndex("item_length")));
				item.setComposerId(cursorItem.getString(cursorItem.getColumnIndex("composer_id")));
				item.setComposerName(cursorItem.getString(cursorItem.getColumnIndex("composer_name")));
				item.setComposerImgURL(cursorItem.getString(cursorItem.getColumnIndex("composer_image_url")));
				item.setGroupId(cursorItem.getString(cursorItem.getColumnIndex("group_id")));
				item.setGroupName(cursorItem.getString(cursorItem.getColumnIndex("group_name")));
				item.setImageURL(cursorItem.getString(cursorItem.getColumnIndex("group_image")));
				// Same split as in getPlaylistGroup: image URL stays remote, cover switches to the
				// local thumbnail URI when one is cached.
				String imageURL = cursorItem.getString(cursorItem.getColumnIndex("group_image"));
				File thumbnail = PlaylistImage.getInstance().getImagePath(imageURL);
				if (null != thumbnail) {
					imageURL = thumbnail.toURI().toString();
				}

				item.setCoverURL(imageURL);
				item.setPaid(cursorItem.getInt(cursorItem.getColumnIndex("is_paid")) > 0);
				item.setPrice(cursorItem.getString(cursorItem.getColumnIndex("item_price")));
				item.setCurrency(cursorItem.getString(cursorItem.getColumnIndex("item_currency")));
				item.setUseTypes(Utilities.createUseType(cursorItem.getString(cursorItem
						.getColumnIndex("playlist_use_type"))));
				// Status again comes from the offline playlist row for this item id, not from this
				// row.
				item.setDownloadStatus(getPlaylistItemDownloadStatus(item.getId()));
				((MusicItem) item).setVariousArtist(cursorItem.getInt(cursorItem.getColumnIndex("is_various")) > 0);

				itemList.add(item);
			}
		} catch (Exception ex) {
			SamLogger.error(TAG, "Exception", ex);
		} finally {
			closeResources(cursorItem);
		}
		return itemList;
	}

	/**
	 * returns list of BaseItem of Playlist items from tbl_playlist_item_info for given "selection" and
	 * "selectionArgs".
	 * 
	 * @param selection
	 *            String selection
	 * @param selectionArgs
	 *            String[] selectionArgs
	 * @return List of BaseItem
	 */
	public List<BaseItem> getGroupPlaylistItemAsBaseItems(String selection, String[] selectionArgs) {
		// Returns one BaseItem per matching row with no grouping; unlike the other item mappers
		// the BaseItem id is the group_id and no cover URL is set.
		final List<BaseItem> itemList = new ArrayList<BaseItem>();
		Cursor cursorItem = null;
		try {
			final SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
			cursorItem = db.query("tbl_playlist_item_info", null,
					TextUtils.isEmpty(selection) ? "user_id='" + userId + "'"
							: selection + " AND user_id='" + userId + "'",
					selectionArgs, null, null, null);

			while (cursorItem != null && cursorItem.moveToNext()) {
				final BaseItem item = new MusicItem();
				item.setId(cursorItem.getString(cursorItem.getColumnIndex("group_id")));
				item.setTitle(cursorItem.getString(cursorItem.getColumnIndex("item_name")));
				item.setSize(cursorItem.getLong(cursorItem.getColumnIndex("item_size")));
				((MusicItem) item).setLength(cursorItem.getString(cursorItem.getColumnIndex("item_length")));
				item.setComposerId(cursorItem.getString(cursorItem.getColumnIndex("composer_id")));
				item.setComposerName(cursorItem.getString(cursorItem.getColumnIndex("composer_name")));
				item.setComposerImgURL(cursorItem.getString(cursorItem.getColumnIndex("composer_image_url")));
				item.setGroupId(cursorItem.getString(cursorItem.getColumnIndex("group_id")));
				item.setGroupName(cursorItem.getString(cursorItem.getColumnIndex("group_name")));

				item.setImageURL(cursorItem.getString(cursorItem.getColumnIndex("group_image")));

				item.setPaid(cursorItem.getInt(cursorItem.getColumnIndex("is_paid")) > 0);
				item.setPrice(cursorItem.getString(cursorItem.getColumnIndex("item_price")));
				item.setCurrency(cursorItem.getString(cursorItem.getColumnIndex("item_currency")));
				final ArrayList<UseType> useTypes = Utilities.createUseType(cursorItem.getString(cursorItem
						.getColumnIndex("playlist_use_type")));
				item.setUseTypes(useTypes);
				// The lookup is keyed by item.getId(), which here holds the group_id.
				item.setDownloadStatus(getPlaylistItemDownloadStatus(item.getId()));

				itemList.add(item);
			}

		} catch (Exception ex) {
			SamLogger.error(TAG, "Exception", ex);
		} finally {
			closeResources(cursorItem);
		}
		return itemList;
	}

	/**
	 * returns list of BaseItem of Playlist info from tbl_playlist_info for given "selection" and "selectionArgs".
	 * 
	 * @param selection
	 *            String selection
	 * @param selectionArgs
	 *            String[] selectionArgs
	 * @param isTitle
	 *            if false, playlists without items are skipped
	 * @return List of BaseItem
	 */
	public List<BaseItem> getPlaylistAsBaseItem(String selection, String[] selectionArgs,
			boolean isTitle) {
		// Delegates with a null sort order, leaving row order to SQLite.
		return getPlaylistAsBaseItem(selection, selectionArgs, isTitle, null);
	}

	/**
	 * returns list of BaseItem of Playlist info from tbl_playlist_info for given "selection" and "selectionArgs".
	 * 
	 * @param selection
	 *            String selection
	 * @param selectionArgs
	 *            String[] selectionArgs
	 * @param isTitle
	 *            if false, playlists without items are skipped
	 * @return List of BaseItem
	 */
	public List<BaseItem> getPlaylistAsBaseItem(String selection, String[] selectionArgs,
			boolean isTitle, String sortOrder) {
		// Each matching playlist row becomes a MusicItem summary with title, item count, total
		// length, use types and a local cover when cached.
		final List<BaseItem> playlists = new ArrayList<BaseItem>();
		Cursor cursor = null;
		final PlaylistImage plImage = PlaylistImage.getInstance();
		try {
			final SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
			// sortOrder is passed as the ORDER BY clause, e.g. "name ASC".
			cursor = db.query("tbl_playlist_info", null,
					TextUtils.isEmpty(selection) ? "user_id='" + userId + "'"
							: selection + " AND user_id='" + userId + "'",
					selectionArgs, null, null, sortOrder);

			while (cursor != null && cursor.moveToNext()) {
				final BaseItem item = new MusicItem();
				item.setId(cursor.getString(cursor.getColumnIndex("playlist_id")));

				// Offline playlist (type 2) gets the localized title
				final int type = cursor.getInt(cursor.getColumnIndex("type"));
				String displayName;
				// Title precedence: display_name, then name when display_name is empty, then the
				// localized offline title for type 2, which overrides both.
				displayName = cursor.getString(cursor.getColumnIndex("display_name"));
				if (TextUtils.isEmpty(displayName)) {
					displayName = cursor.getString(cursor.getColumnIndex("name"));
				}
				if (type == 2) {
					displayName = Redemption.getInstance().getString(R.string.offline_playlist_title);
				}
				item.setTitle(displayName);

				// Counts only ADD rows so items marked DELETE but not yet synced are not shown.
				item.setItemsCount(getPlaylistItemCount("playlist_id=? AND item_action=?",
						new String[] { item.getId(), String.valueOf(UpdateStatus.ADD.id) }));
				// Size holds the summed item_length of ADD rows, and duration is set to the same
				// value, so for playlist summaries both fields carry total length rather than
				// bytes.
				item.setSize(getPlaylistItemLength("playlist_id=" + sqlLiteral(item.getId())
						+ " AND item_action=" + UpdateStatus.ADD.id));
				item.setDuration(item.getSize());
				item.setUseTypes(Utilities.createUseType(cursor.getString(cursor.getColumnIndex("use_type"))));
				// STREAM is added on top of the stored use types for every playlist listed here.
				item.addUseTypes(UseType.STREAM);

				// Thumbnails are keyed by playlist id; when a local one exists the image URL is
				// cleared so views use the file URI cover.
				final File plThumb = plImage.getImagePath(item.getId());
				if (null != plThumb) {
					item.setImageURL(null);
					item.setCoverURL(plThumb.toURI().toString());
				}

				// With isTitle false an empty playlist is skipped, e.g. one whose items were all
				// marked DELETE.
				if (isTitle || item.getItemsCount() > 0) {
					playlists.add(item);
				}
			}
		} catch (Exception ex) {
			SamLogger.error(TAG, "Exception", ex);
		} finally {
			closeResources(cursor);
		}
		return playlists;
	}

	/**
	 * Lists regular (type 0) playlists with update_status ADD that own at least one item row which
	 * is DOWNLOADED and has item_action ADD. The subquery matches playlist_id only, while the
	 * outer query applies the user filter. Summaries are built as in getPlaylistAsBaseItem, except
	 * the cover is an absolute file path rather than a file URI, and every matching playlist is
	 * kept.
	 */
	public List<BaseItem> getOfflinePlaylistAsBaseItem() {
		final List<BaseItem> playlists = new ArrayList<BaseItem>();
		Cursor cursor = null;
		final PlaylistImage plImage = PlaylistImage.getInstance();
		try {
			final SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
			cursor = db.rawQuery("SELECT * FROM tbl_playlist_info WHERE type=0 AND update_status="
					+ UpdateStatus.ADD.id + " AND user_id='" + userId
					+ "' AND playlist_id IN (SELECT playlist_id FROM tbl_playlist_item_info WHERE download_status="
					+ DownloadStatus.DOWNLOADED.id + " AND item_action=" + UpdateStatus.ADD.id + ")", null);

			while (cursor != null && cursor.moveToNext()) {
				final BaseItem item = new MusicItem();
				item.setId(cursor.getString(cursor.getColumnIndex("playlist_id")));

				// Offline playlist (type 2) gets the localized title
				final int type = cursor.getInt(cursor.getColumnIndex("type"));
				String displayName;

				displayName = cursor.getString(cursor.getColumnIndex("display_name"));

				if (TextUtils.isEmpty(displayName)) {
					displayName = cursor.getString(cursor.getColumnIndex("name"));
				}
				if (type == 2) {
					displayName = Redemption.getInstance().getString(R.string.offline_playlist_title);
				}
				item.setTitle(displayName);

				item.setItemsCount(getPlaylistItemCount("playlist_id=? AND item_action=?",
						new String[] { item.getId(), String.valueOf(UpdateStatus.ADD.id) }));
				item.setSize(getPlaylistItemLength("playlist_id=" + sqlLiteral(item.getId())
						+ " AND item_action=" + UpdateStatus.ADD.id));
				item.setDuration(item.getSize());
				item.setUseTypes(Utilities.createUseType(cursor.getString(cursor.getColumnIndex("use_type"))));
				item.addUseTypes(UseType.STREAM);

				final File plThumb = plImage.getImagePath(item.getId());
				if (null != plThumb) {
					item.setImageURL(null);
					item.setCoverURL(plThumb.getAbsolutePath());
				}
				playlists.add(item);
			}
		} catch (Exception ex) {
			SamLogger.error(TAG, "Exception", ex);
		} finally {
			closeResources(cursor);
		}
		return playlists;
	}

	/**
	 * Groups item rows by group_id and returns one BaseItem per group, with id and group id both
	 * set to the group_id and title set to the group name. The image URL becomes a local thumbnail
	 * URI when cached, while the cover always keeps the remote group_image.
	 */
	public List<BaseItem> getPlaylistGroupItems(String selection, String[] selectionArgs) {
		final List<BaseItem> itemList = new ArrayList<BaseItem>();
		Cursor cursorItem = null;
		String imageUrl;
		try {
			final SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
			cursorItem = db.query("tbl_playlist_item_info", null,
					TextUtils.isEmpty(selection) ? "user_id='" + userId + "'"
							: selection + " AND user_id='" + userId + "'",
					selectionArgs, "group_id", null, null);

			while (cursorItem != null && cursorItem.moveToNext()) {
				final BaseItem item = new MusicItem();
				item.setId(cursorItem.getString(cursorItem.getColumnIndex("group_id")));
				item.setTitle(cursorItem.getString(cursorItem.getColumnIndex("group_name")));
				item.setSize(cursorItem.getLong(cursorItem.getColumnIndex("item_size")));
				((MusicItem) item).setLength(cursorItem.getString(cursorItem.getColumnIndex("item_length")));
				((MusicItem) item).setVariousArtist(cursorItem.getInt(cursorItem.getColumnIndex("is_various")) > 0);

				item.setComposerId(cursorItem.getString(cursorItem.getColumnIndex("composer_id")));
				item.setComposerName(cursorItem.getString(cursorItem.getColumnIndex("composer_name")));
				item.setComposerImgURL(cursorItem.getString(cursorItem.getColumnIndex("composer_image_url")));
				item.setGroupId(item.getId());
				item.setGroupName(cursorItem.getString(cursorItem.getColumnIndex("group_name")));
				imageUrl = cursorItem.getString(cursorItem.getColumnIndex("group_image"));

				final File plThumb = PlaylistImage.getInstance().getImagePath(imageUrl);
				if (null != plThumb) {
					imageUrl = plThumb.toURI().toString();
				}
				item.setImageURL(imageUrl);
				// Re-reading the column restores the remote URL, so the cover never points at the
				// local file.
				imageUrl = cursorItem.getString(cursorItem.getColumnIndex("group_image"));
				item.setCoverURL(imageUrl);

				item.setPaid(cursorItem.getInt(cursorItem.getColumnIndex("is_paid")) > 0);
				item.setPrice(cursorItem.getString(cursorItem.getColumnIndex("item_price")));
				item.setCurrency(cursorItem.getString(cursorItem.getColumnIndex("item_currency")));
				final ArrayList<UseType> useTypes = Utilities.createUseType(cursorItem.getString(cursorItem
						.getColumnIndex("playlist_use_type")));
				item.setUseTypes(useTypes);
				item.setDownloadStatus(getPlaylistItemDownloadStatus(item.getId()));

				itemList.add(item);
			}
		} catch (Exception ex) {
			SamLogger.error(TAG, "Exception", ex);
		} finally {
			closeResources(cursorItem);
		}
		return itemList;
	}

	/**
	 * Groups item rows by composer_id into one BaseItem per composer. Only the composer image URL
	 * is switched to a local file URI when a thumbnail is cached; cover and image URLs keep the
	 * remote composer_image_url.
	 */
	public List<BaseItem> getPlaylistComposerItems(String selection, String[] selectionArgs) {
		final List<BaseItem> itemList = new ArrayList<BaseItem>();
		Cursor cursorItem = null;
		try {
			final SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
			cursorItem = db.query("tbl_playlist_item_info", null,
					TextUtils.isEmpty(selection) ? "user_id='" + userId + "'"
							: selection + " AND user_id='" + userId + "'",
					selectionArgs, "composer_id", null, null);

			while (cursorItem != null && cursorItem.moveToNext()) {
				final BaseItem item = new MusicItem();
				item.setId(cursorItem.getString(cursorItem.getColumnIndex("composer_id")));
				item.setTitle(cursorItem.getString(cursorItem.getColumnIndex("composer_name")));
				item.setComposerId(cursorItem.getString(cursorItem.getColumnIndex("composer_id")));
				item.setComposerName(cursorItem.getString(cursorItem.getColumnIndex("composer_name")));
				item.setComposerImgURL(cursorItem.getString(cursorItem.getColumnIndex("composer_image_url")));
				final File composerThumb = PlaylistImage.getInstance().getImagePath(item.getComposerImgURL());
				if (null != composerThumb) {
					item.setComposerImgURL(composerThumb.toURI().toString());
				}
				item.setCoverURL(cursorItem.getString(cursorItem.getColumnIndex("composer_image_url")));
				item.setImageURL(cursorItem.getString(cursorItem.getColumnIndex("composer_image_url")));
				itemList.add(item);
			}
		} catch (Exception ex) {
			SamLogger.error(TAG, "Exception", ex);
		} finally {
			closeResources(cursorItem);
		}
		return itemList;
	}

	/**
	 * returns list of Playlist for given "selection" and "selectionArgs" with playlist items.
	 * 
	 * @param selection
	 *            String selection
	 * @param selectionArgs
	 *            String[] selectionArgs
	 * @param isSynced
	 *            if true, only non-synced items are loaded and playlists without them are skipped
	 * @return List of Playlist
	 */
	public List<Playlist> getPlayLists(String selection, String[] selectionArgs, boolean isSynced) {
		// Maps each matching playlist row to a Playlist and attaches items according to isSynced;
		// exceptions are logged and an empty or partial list returned.
		final List<Playlist> playlists = new ArrayList<Playlist>();
		Cursor cursor = null;

		try {
			final SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
			cursor = db.query("tbl_playlist_info", null,
					TextUtils.isEmpty(selection) ? "user_id='" + userId + "'"
							: selection + " AND user_id='" + userId + "'",
					selectionArgs, null, null, null);

			while (cursor != null && cursor.moveToNext()) {
				final Playlist playlist = new Playlist();
				playlist.setId(cursor.getInt(cursor.getColumnIndex("_id")));
				playlist.setPlaylistId(cursor.getString(cursor.getColumnIndex("playlist_id")));
				playlist.setName(cursor.getString(cursor.getColumnIndex("name")));
				playlist.setDisplayName(cursor.getString(cursor.getColumnIndex("display_name")));
				playlist.setComposerName(cursor.getString(cursor.getColumnIndex("composer_name")));
				playlist.setGroupName(cursor.getString(cursor.getColumnIndex("group_name")));
				playlist.setUpdateStatus(cursor.getInt(cursor.getColumnIndex("update_status")));
				playlist.setLastPlayedItemId(cursor.getString(cursor.getColumnIndex("last_played_item")));
				playlist.setSynced(cursor.getInt(cursor.getColumnIndex("is_synced")) > 0);
				playlist.setLocked(cursor.getInt(cursor.getColumnIndex("is_locked")));
				playlist.setType(cursor.getInt(cursor.getColumnIndex("type")));
				playlist.setPrice(cursor.getString(cursor.getColumnIndex("price")));
				playlist.setCurrency(cursor.getString(cursor.getColumnIndex("currency")));
				playlist.setItemHash(cursor.getString(cursor.getColumnIndex("item_hash")));
				playlist.setItemType(ItemType.getById(cursor.getInt(cursor.getColumnIndex("item_type"))));
				final ArrayList<UseType> useTypes = Utilities.createUseType(cursor.getString(cursor
						.getColumnIndex("use_type")));
				playlist.setUseTypes(useTypes);
				playlist.setPlaylistImage(cursor.getString(cursor.getColumnIndex("playlist_image")));

				// Items
				if (isSynced) {
					// With isSynced true only unsynced item rows (is_synced=0) are loaded, with
					// any item_action, so pending adds and deletes can be sent to the server.
					playlist.setItems(getPlaylistItems("playlist_id=? AND is_synced=?",
							new String[] { playlist.getPlaylistId(), "0" }));
				} else if (playlist.getUpdateStatus() == UpdateStatus.ADD) {
					// Otherwise only ADD items of ADD playlists are loaded; a playlist marked
					// DELETE keeps whatever item list Playlist starts with.
					playlist.setItems(getPlaylistItems("playlist_id=? AND item_action=?",
							new String[] { playlist.getPlaylistId(), String.valueOf(UpdateStatus.ADD.id) }));
				}
				playlist.setCount(playlist.getItems().size());
				playlist.setServerId(cursor.getString(cursor.getColumnIndex("server_id")));
				// With isSynced true a playlist with no pending item rows is dropped; otherwise
				// every matching playlist is returned.
				if (isSynced) {
					if (!playlist.getItems().isEmpty()) {
						playlists.add(playlist);
					}
				} else {
					playlists.add(playlist);
				}
			}
		} catch (Exception ex) {
			SamLogger.error(TAG, "Exception", ex);
		} finally {
			closeResources(cursor);
		}
		return playlists;
	}

	/**
	 * Maps matching playlist rows without loading items; count comes from a COUNT of ADD item rows
	 * and length from summed item_length. The length sum filters only by playlist_id and user, so
	 * it includes rows with any item_action.
	 */
	public List<Playlist> getPlayLists(String selection, String[] selectionArgs) {
		final List<Playlist> playlists = new ArrayList<Playlist>();
		Cursor cursor = null;

		try {
			final SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
			cursor = db.query("tbl_playlist_info", null,
					TextUtils.isEmpty(selection) ? "user_id='" + userId + "'"
							: selection + " AND user_id='" + userId + "'",
					selectionArgs, null, null, null);

			while (cursor != null && cursor.moveToNext()) {
				final Playlist playlist = new Playlist();
				playlist.setId(cursor.getInt(cursor.getColumnIndex("_id")));
				playlist.setPlaylistId(cursor.getString(cursor.getColumnIndex("playlist_id")));
				playlist.setName(cursor.getString(cursor.getColumnIndex("name")));
				playlist.setGroupName(cursor.getString(cursor.getColumnIndex("group_name")));
				playlist.setComposerName(cursor.getString(cursor.getColumnIndex("composer_name")));
				playlist.setUpdateStatus(cursor.getInt(cursor.getColumnIndex("update_status")));
				playlist.setLastPlayedItemId(cursor.getString(cursor.getColumnIndex("last_played_item")));
				playlist.setSynced(cursor.getInt(cursor.getColumnIndex("is_synced")) > 0);
				playlist.setLocked(cursor.getInt(cursor.getColumnIndex("is_locked")));
				playlist.setType(cursor.getInt(cursor.getColumnIndex("type")));
				playlist.setPrice(cursor.getString(cursor.getColumnIndex("price")));
				playlist.setCurrency(cursor.getString(cursor.getColumnIndex("currency")));
				playlist.setItemHash(cursor.getString(cursor.getColumnIndex("item_hash")));
				playlist.setItemType(ItemType.getById(cursor.getInt(cursor.getColumnIndex("item_type"))));
				playlist.setCount(getPlaylistItemCount("playlist_id=? AND item_action=?",
						new String[] { playlist.getPlaylistId(), String.valueOf(UpdateStatus.ADD.id) }));
				long length = getPlaylistItemLength("playlist_id=" + sqlLiteral(playlist.getPlaylistId()));
				playlist.setLength(length);
				final ArrayList<UseType> useTypes = Utilities.createUseType(cursor.getString(cursor
						.getColumnIndex("use_type")));
				playlist.setUseTypes(useTypes);
				playlists.add(playlist);
			}
		} catch (Exception ex) {
			SamLogger.error(TAG, "Exception", ex);
		} finally {
			closeResources(cursor);
		}
		return playlists;
	}

	/**
	 * returns Playlist for given "selection" and "selectionArgs" without playlist items.
	 * 
	 * @param selection
	 *            String selection
	 * @param selectionArgs
	 *            String[] selectionArgs
	 * @return Playlist Object
	 */
	public Playlist getPlayListInfo(String selection, String[] selectionArgs) {
		// Reads only the first matching playlist row, adding playlist_image to the fields mapped
		// by the two-argument getPlayLists; null when nothing matches.
		Playlist playlist = null;
		Cursor cursor = null;

		try {
			final SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
			cursor = db.query("tbl_playlist_info", null,
					TextUtils.isEmpty(selection) ? "user_id='" + userId + "'"
							: selection + " AND user_id='" + userId + "'",
					selectionArgs, null, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				playlist = new Playlist();
				playlist.setId(cursor.getInt(cursor.getColumnIndex("_id")));
				playlist.setPlaylistId(cursor.getString(cursor.getColumnIndex("playlist_id")));
				playlist.setName(cursor.getString(cursor.getColumnIndex("name")));
				playlist.setGroupName(cursor.getString(cursor.getColumnIndex("group_name")));
				playlist.setComposerName(cursor.getString(cursor.getColumnIndex("composer_name")));
				playlist.setUpdateStatus(cursor.getInt(cursor.getColumnIndex("update_status")));
				playlist.setLastPlayedItemId(cursor.getString(cursor.getColumnIndex("last_played_item")));
				playlist.setSynced(cursor.getInt(cursor.getColumnIndex("is_synced")) > 0);
				playlist.setLocked(cursor.getInt(cursor.getColumnIndex("is_locked")));
				playlist.setType(cursor.getInt(cursor.getColumnIndex("type")));
				playlist.setPrice(cursor.getString(cursor.getColumnIndex("price")));
				playlist.setCurrency(cursor.getString(cursor.getColumnIndex("currency")));
				playlist.setItemHash(cursor.getString(cursor.getColumnIndex("item_hash")));
				playlist.setItemType(ItemType.getById(cursor.getInt(cursor.getColumnIndex("item_type"))));
				playlist.setCount(getPlaylistItemCount("playlist_id=? AND item_action=?",
						new String[] { playlist.getPlaylistId(), String.valueOf(UpdateStatus.ADD.id) }));
				playlist.setLength(getPlaylistItemLength("playlist_id=" + sqlLiteral(playlist.getPlaylistId())));
				playlist.setUseTypes(Utilities.createUseType(cursor.getString(cursor.getColumnIndex("use_type"))));
				playlist.setPlaylistImage(cursor.getString(cursor.getColumnIndex("playlist_image")));
			}
		} catch (Exception ex) {
			SamLogger.error(TAG, "Exception", ex);
		} finally {
			closeResources(cursor);
		}
		return playlist;
	}

	/**
	 * Returns non-synced regular playlists and synced regular playlists having non-synced items.
	 * 
	 * @return List<Playlist>
	 */
	public List<Playlist> getNonSynced() {
		// First pass: unsynced regular (type 0) playlists, with their ADD items when their status
		// is ADD.
		List<Playlist> list = getPlayLists("is_synced=? AND type=?",
				new String[] { "0", String.valueOf(0) }, false);
		// Second pass: synced regular playlists that still hold unsynced item rows; e.g. a synced
		// playlist with one newly added item is returned with only that item.
		List<Playlist> listItems = getPlayLists("is_synced=? AND type=?",
				new String[] { "1", String.valueOf(0) }, true);
		// The two lists cannot overlap, since one pass requires is_synced 0 and the other 1.
		list.addAll(listItems);
		return list;
	}

	/**
	 * Returns playlists with the given projection, without their items, ordered by name descending.
	 * 
	 * @return List<Playlist>
	 */
	public List<Playlist> getPlayListsWithoutItem(String projection, String selection) {
		// projection is inserted verbatim after SELECT and the rows are sorted by name descending;
		// the mapper reads _id, playlist_id, name and display_name, so the projection must include
		// these columns.
		final List<Playlist> playlists = new ArrayList<Playlist>();
		Cursor cursor = null;

		try {
			final SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
			String query = "SELECT " + projection + " FROM tbl_playlist_info WHERE "
					+ (TextUtils.isEmpty(selection) ? "user_id='" + userId + "'"
							: selection + " AND user_id='" + userId + "'")
					+ " ORDER BY name DESC";
			cursor = db.rawQuery(query, null);
			while (cursor != null && cursor.moveToNext()) {
				Playlist playlist = new Playlist();
				playlist.setId(cursor.getInt(cursor.getColumnIndex("_id")));
				playlist.setPlaylistId(cursor.getString(cursor.getColumnIndex("playlist_id")));
				playlist.setName(cursor.getString(cursor.getColumnIndex("name")));
				playlist.setDisplayName(cursor.getString(cursor.getColumnIndex("display_name")));
				playlists.add(playlist);
			}
		} catch (Exception ex) {
			SamLogger.error(TAG, "Exception", ex);
		} finally {
			closeResources(cursor);
		}
		return playlists;
	}

	/**
	 * returns playlist count for given "selection" and "selectionArgs".
	 * 
	 * @param selection
	 *            String selection
	 * @param selectionArgs
	 *            String[] selectionArgs
	 * @return int as playlist count
	 */
	public int getPlaylistCount(String selection, String[] selectionArgs) {
		// Returns the number of matching rows, 0 when there are none or the query throws.
		Cursor cursor = null;
		int count = 0;
		try {
			final SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
			cursor = db.query("tbl_playlist_info", null,
					TextUtils.isEmpty(selection) ? "user_id='" + userId + "'"
							: selection + " AND user_id='" + userId + "'",
					selectionArgs, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				count = cursor.getCount();
			}
		} catch (final Exception ex) {
			SamLogger.error(TAG, "Exception", ex);
		} finally {
			closeResources(cursor);
		}
		return count;
	}

	/**
	 * returns length of playlist items for given "selection".
	 * 
	 * @param selection
	 *            String selection
	 * @return long as length of playlist items
	 */
	public long getPlaylistItemLength(final String selection) {
		// Sums item_length cast to INTEGER over matching rows; e.g. lengths "180" and "240" give
		// 420. With no matching rows SUM yields NULL, which getLong reads as 0.
		long countSize = 0;
		Cursor cursor = null;
		try {
			final SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
			String query = "SELECT SUM(CAST(item_length as INTEGER)) as 'basbous' FROM tbl_playlist_item_info";
			if (!TextUtils.isEmpty(selection)) {
				query += " WHERE " + selection;
			}

			// Appends the user filter with WHERE when no selection was added and AND otherwise, so
			// the clause is valid in both cases.
			query += TextUtils.isEmpty(selection) ? " WHERE user_id='" + userId + "'"
					: " AND user_id='" + userId + "'";
			cursor = db.rawQuery(query, null);
			if (cursor != null && cursor.moveToFirst()) {
				countSize = cursor.getLong(0);
			}
		} catch (final Exception ex) {
			SamLogger.error(TAG, "Exception", ex);
		} finally {
			closeResources(cursor);
		}

		return countSize;
	}

	/**
	 * Adds Playlist Item to Database.
	 * 
	 * @param item
	 *            playList Object
	 * @return _id of the item
	 */
	public long addPlaylistItem(PlaylistItem item) {
		// Returns the insert result: the new _id, or -1 from insert on failure; 0 only when an
		// exception is caught.
		long ret = 0;
		try {
			final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
			ret = db.insert("tbl_playlist_item_info", null, item.getContentValues());
		} catch (Exception ex) {
			SamLogger.error(TAG, "Exception::AddPlaylistItem", ex);
		} finally {
			closeResources(null);
		}
		return ret;
	}

	/**
	 * Updates the Playlist Item.
	 * 
	 * @param item
	 *            Playlist Item Object
	 */
	public void updatePlaylistItem(PlaylistItem item) {
		// Rewrites every column from getContentValues on the row matched by the item's local _id.
		try {
			final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
			db.update("tbl_playlist_item_info", item.getContentValues(), "_id=?",
					new String[] { String.valueOf(item.getId()) });
		} catch (Exception ex) {
			SamLogger.error(TAG, "Exception::updatePlaylist", ex);
		} finally {
			closeResources(null);
		}
	}

	/**
	 * Executes a raw UPDATE with the given SET text, e.g. "download_status=0", restricted to the
	 * current user. An empty where updates every item row of that user, which clearOfflinePlaylist
	 * uses to reset all download states.
	 */
	public void updatePlaylistItem(String values, String where) {
		try {
			final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
			String queryString = "UPDATE tbl_playlist_item_info SET " + values;
			queryString += TextUtils.isEmpty(where) ? (" WHERE user_id='" + userId + "'") : (" WHERE " + where
					+ " AND user_id='" + userId + "'");
			db.execSQL(queryString);
		} catch (Exception ex) {
			SamLogger.error(TAG, "Exception::updatePlaylist", ex);
		} finally {
			closeResources(null);
		}
	}

	/**
	 * Removes Playlist item from Database.
	 * 
	 * @param item
	 *            playList Object
	 */
	public void deletePlaylistItem(final PlaylistItem item) {
		try {
			final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
			db.delete("tbl_playlist_item_info", "_id=?",
					new String[] { String.valueOf(item.getId()) });
		} catch (final Exception ex) {
			SamLogger.error(TAG, "Exception", ex);
		} finally {
			closeResources(null);
		}
	}

	/**
	 * Removes Playlist items for given "whereQuery".
	 * 
	 * @param whereQuery
	 *            String whereQuery
	 * 
	 */
	public void deletePlaylistItem(final String whereQuery) {
		// An empty whereQuery deletes all item rows of the current user; otherwise the condition
		// is combined with the user filter by AND.
		try {
			final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
			String query = "DELETE FROM tbl_playlist_item_info";
			if (!TextUtils.isEmpty(whereQuery)) {
				query += " WHERE " + whereQuery;
			}

			query += TextUtils.isEmpty(whereQuery) ? " WHERE user_id='" + userId + "'"
					: " AND user_id='" + userId + "'";

			db.execSQL(query);
		} catch (final Exception ex) {
			SamLogger.error(TAG, "Exception::updatePlaylist", ex);
		} finally {
			closeResources(null);
		}
	}

	/**
	 * returns the first PlaylistItem object for given "selection" and "selectionArgs".
	 * 
	 * @param selection
	 *            String selection
	 * @param selectionArgs
	 *            String[] selectionArgs
	 * @return PlaylistItem Object
	 */
	public PlaylistItem getPlaylistItem(String selection, String[] selectionArgs) {
		// Rows arrive sorted by item_order, so this returns the lowest-ordered match, or null.
		final List<PlaylistItem> list = getPlaylistItems(selection, selectionArgs);
		PlaylistItem ret = null;
		if (list != null && !list.isEmpty()) {
			ret = list.get(0);

		}
		return ret;
	}

	/**
	 * returns list of PlaylistItem object for given "selection" and "selectionArgs".
	 * 
	 * @param selection
	 *            String selection
	 * @param selectionArgs
	 *            String[] selectionArgs
	 * @return List of PlaylistItem
	 */
	public List<PlaylistItem> getPlaylistItems(String selection, String[] selectionArgs) {
		// Full mapping of item rows sorted by item_order ascending; unlike the BaseItem mappers,
		// download status and source are read from this row's own columns.
		final List<PlaylistItem> playlists = new ArrayList<PlaylistItem>();
		Cursor cursor = null;
		try {
			final SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
			cursor = db.query("tbl_playlist_item_info", null,
					TextUtils.isEmpty(selection) ? "user_id='" + userId + "'"
							: selection + " AND user_id='" + userId + "'",
					selectionArgs, null, null, "item_order ASC");

			while (cursor != null && cursor.moveToNext()) {
				PlaylistItem item = new PlaylistItem();
				item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
				item.setPlayListId(cursor.getString(cursor.getColumnIndex("playlist_id")));
				item.setSynced(cursor.getInt(cursor.getColumnIndex("is_synced")));

				item.setComposerId(cursor.getString(cursor.getColumnIndex("composer_id")));
				item.setComposerName(cursor.getString(cursor.getColumnIndex("composer_name")));
				item.setComposerImageUrl(cursor.getString(cursor.getColumnIndex("composer_image_url")));

				item.setStoreItemId(cursor.getString(cursor.getColumnIndex("store_item_id")));
				item.setItemAction(cursor.getInt(cursor.getColumnIndex("item_action")));

				item.setEncryptionKey(cursor.getString(cursor.getColumnIndex("encryption_key")));
				item.setEncryptionIV(cursor.getString(cursor.getColumnIndex("encryption_iv")));
				item.setEncryptionUUID(cursor.getString(cursor.getColumnIndex("encryption_uuid")));

				item.setGroupId(cursor.getString(cursor.getColumnIndex("group_id")));
				item.setGroupName(cursor.getString(cursor.getColumnIndex("group_name")));
				item.setGroupImageURL(cursor.getString(cursor.getColumnIndex("group_image")));
				item.setItemId(cursor.getString(cursor.getColumnIndex("item_id")));
				item.setItemSize(cursor.getLong(cursor.getColumnIndex("item_size")));
				item.setItemLength(cursor.getString(cursor.getColumnIndex("item_length")));
				item.setItemName(cursor.getString(cursor.getColumnIndex("item_name")));
				item.setItemType(cursor.getInt(cursor.getColumnIndex("item_type")));
				item.setItemOrder(cursor.getInt(cursor.getColumnIndex("item_order")));
				item.setPaid(cursor.getInt(cursor.getColumnIndex("is_paid")) > 0);
				item.setPrice(cursor.getString(cursor.getColumnIndex("item_price")));
				item.setCurrency(cursor.getString(cursor.getColumnIndex("item_currency")));
				item.setDownloadStatus(DownloadStatus
						.getById(cursor.getInt(cursor.getColumnIndex("download_status"))));
				item.setDownloadSource((DownloadSource.getById(cursor
						.getInt(cursor.getColumnIndex("download_source")))));
				ArrayList<UseType> useTypes = Utilities.createUseType(cursor.getString(cursor
						.getColumnIndex("playlist_use_type")));
				item.setUseTypes(useTypes);
				item.setIsVarious(cursor.getInt(cursor.getColumnIndex("is_various")) > 0);

				playlists.add(item);
			}
		} catch (final Exception ex) {
			SamLogger.error(TAG, "Exception", ex);
		} finally {
			closeResources(cursor);
		}
		return playlists;
	}

	/**
	 * returns the first Download Pending PlaylistItem object for given "selection" and "selectionArgs".
	 * 
	 * @param selection
	 *            String selection
	 * @param selectionArgs
	 *            String[] selectionArgs
	 * @return PlaylistItem Object
	 */
	public PlaylistItem getDownloadPendingItems(String selection, String[] selectionArgs) {
		// Groups by item_id and orders by _id, then maps only the first row with id, playlist,
		// encryption, group and item fields; other PlaylistItem fields keep their defaults. Null
		// when nothing matches.
		PlaylistItem playlistItem = null;
		Cursor cursor = null;
		try {
			final SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
			cursor = db.query("tbl_playlist_item_info", null,
					TextUtils.isEmpty(selection) ? "user_id='" + userId + "'"
							: selection + " AND user_id='" + userId + "'",
					selectionArgs, "item_id", null, "_id ASC");

			if (cursor != null && cursor.moveToFirst()) {
				playlistItem = new PlaylistItem();
				playlistItem.setId(cursor.getInt(cursor.getColumnIndex("_id")));
				playlistItem.setPlayListId(cursor.getString(cursor.getColumnIndex("playlist_id")));
				playlistItem.setEncryptionKey(cursor.getString(cursor.getColumnIndex("encryption_key")));
				playlistItem.setEncryptionIV(cursor.getString(cursor.getColumnIndex("encryption_iv")));
				playlistItem.setEncryptionUUID(cursor.getString(cursor.getColumnIndex("encryption_uuid")));
				playlistItem.setGroupId(cursor.getString(cursor.getColumnIndex("group_id")));
				playlistItem.setGroupName(cursor.getString(cursor.getColumnIndex("group_name")));
				playlistItem.setGroupImageURL(cursor.getString(cursor.getColumnIndex("group_image")));
				playlistItem.setItemId(cursor.getString(cursor.getColumnIndex("item_id")));
				playlistItem.setItemSize(cursor.getLong(cursor.getColumnIndex("item_size")));
				playlistItem.setItemLength(cursor.getString(cursor.getColumnIndex("item_length")));
				playlistItem.setItemName(cursor.getString(cursor.getColumnIndex("item_name")));
			}
		} catch (final Exception ex) {
			SamLogger.error(TAG, "Exception", ex);
		} finally {
			closeResources(cursor);
		}
		return playlistItem;
	}

	/**
	 * returns playlist items count for given "selection" and "selectionArgs".
	 * 
	 * @param selection
	 *            String selection
	 * @param selectionArgs
	 *            String[] selectionArgs
	 * @return int as playlist items count
	 */
	public int getPlaylistItemCount(String selection, String[] selectionArgs) {
		// Counts by fetching all matching rows and reading getCount; 0 on error.
		Cursor cursor = null;
		int count = 0;
		try {
			final SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
			cursor = db.query("tbl_playlist_item_info", null,
					TextUtils.isEmpty(selection) ? "user_id='" + userId + "'"
							: selection + " AND user_id='" + userId + "'",
					selectionArgs, null, null, null);
			if (cursor != null) {
				count = cursor.getCount();
			}
		} catch (Exception ex) {
			SamLogger.error(TAG, "Exception", ex);
		} finally {
			closeResources(cursor);
		}
		return count;
	}

	/**
	 * Removes an item of the offline playlist, its downloaded file and sets its download status to Normal.
	 * 
	 * @param item
	 *            playList Object
	 */
	public void deleteOfflinePlaylistItem(final PlaylistItem item) {
		// Acts only on items of the offline playlist; other items are ignored. The downloader
		// state is cleared first, then download_status is reset to NORMAL on the current user's
		// rows with that item_id in any playlist, the offline file is deleted, and finally the
		// offline row is removed by _id.
		if (null != item) {
			if (item.getPlayListId().equals("00000000-0000-0000-0000-000000000000")) {
				OfflineDownloader.getInstance().removeDownloadStatus(item.getItemId());
				updatePlaylistItem("download_status=" + DownloadStatus.NORMAL.id, "item_id="
						+ sqlLiteral(item.getItemId()));

				final File filePath = new File(Utilities.buildFileOfflinePath(item.getItemId()));
				Utilities.deleteFiles(filePath);
				deletePlaylistItem(item);
			}
		}
	}

	/**
	 * Removes Offline Playlist From Database when it has no items.
	 * 
	 */
	public void removeOfflinePlaylist() {
		// The offline playlist row is removed only when no item row refers to it, so it survives
		// while any download remains.
		if (0 == SyncDao.getInstance().getItemCount("tbl_playlist_item_info",
				"playlist_id='00000000-0000-0000-0000-000000000000'")) {
			SyncDao.getInstance().deleteItem("tbl_playlist_info",
					"playlist_id='00000000-0000-0000-0000-000000000000'");
		}
	}

	/**
	 * Clears Offline Playlist from Database.
	 * 
	 */
	public void clearOfflinePlaylist() {
		// The offline playlist's items are present only when its update_status is ADD, since
		// getPlaylist loads items just in that case.
		Playlist offPL = PlaylistDao
				.getInstance()
				.getPlaylist(
						"playlist_id=?",
						new String[] { "00000000-0000-0000-0000-000000000000" });
		if (null != offPL) {
			if (offPL.getItems() != null) {
				for (final PlaylistItem item : offPL.getItems()) {
					// Delete PlaylistItem from the DataBase
					PlaylistDao.getInstance().deletePlaylistItem(item);
				}
			}
			// Delete Playlist from the DataBase
			PlaylistDao.getInstance().deletePlaylist(offPL);
		}
		// Empty where resets download_status to NORMAL on every item row of the current user, so
		// no playlist still shows items as downloaded after the offline playlist is gone.
		PlaylistDao.getInstance().updatePlaylistItem("download_status=" + DownloadStatus.NORMAL.id,
				"");
	}

	/**
	 * Add Offline Playlist to Database.
	 * 
	 */
	public void addOfflinePlaylist() {
		// Creates the offline playlist only if no row with its id exists, so repeated calls add it
		// once.
		int count = PlaylistDao.getInstance().getPlaylistCount(
				"playlist_id=?",
				new String[] { "00000000-0000-0000-0000-000000000000" });
		if (count == 0) {
			Playlist playlist = new Playlist();
			playlist.setPlaylistId("00000000-0000-0000-0000-000000000000");
			// type 2 is the offline playlist
			playlist.setType(2);
			playlist.setName("");
			// Marked synced and typed 2, so getNonSynced, which asks for type 0, never returns it.
			playlist.setSynced(true);
			PlaylistDao.getInstance().addPlaylist(playlist);
		}
	}

	/**
	 * Adds offline reportings to Database.
	 * 
	 * @param offlineReported
	 *            OfflinePlaylistCounter Object
	 * @return _id of the offline counter item
	 */
	public long addOfflinePlaylistCounter(final OfflinePlaylistCounter offlineReported) {
		long ret = 0;
		try {
			final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
			// Returns the new _id, -1 from insert on failure, or 0 if an exception is caught.
			ret = db.insert("tbl_offline_playlist_counter", null, offlineReported.getContentValues());
		} catch (final Exception ex) {
			SamLogger.error(TAG, "Exception::addOfflinePlaylistCounter", ex);
		} finally {
			closeResources(null);
		}
		return ret;
	}

	/**
	 * Removes all offline reportings from Database.
	 * 
	 */
	public void deleteOfflinePlaylistCounter() {
		try {
			final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
			// A null where clause deletes every counter row, with no user filter.
			db.delete("tbl_offline_playlist_counter", null, null);
		} catch (final Exception ex) {
			SamLogger.error(TAG, "Exception::deleteOfflinePlaylistCounter", ex);
		} finally {
			closeResources(null);
		}
	}

	/**
	 * Returns list of all offline reportings list from the Database.
	 * 
	 * @return List<OfflinePlaylistCounter>
	 */
	public List<OfflinePlaylistCounter> getOfflinePlaylistCounters() {
		final List<OfflinePlaylistCounter> playlists = new ArrayList<OfflinePlaylistCounter>();
		Cursor cursor = null;
		try {
			final SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
			// Reads every counter row of the table, with no user filter.
			cursor = db.query("tbl_offline_playlist_counter", null, null, null, null, null, null);

			while (cursor != null && cursor.moveToNext()) {
				final OfflinePlaylistCounter offlineReported = new OfflinePlaylistCounter();
				offlineReported.setItemId(cursor.getString(cursor.getColumnIndex("item_id")));
				offlineReported.setPlayedTime(cursor.getLong(cursor.getColumnIndex("played_time")));
				// isStreamingItem is called with a value here, setting the streaming flag from a
				// nonzero streaming_item column.
				offlineReported.isStreamingItem(cursor.getInt(cursor.getColumnIndex("streaming_item")) > 0);
				playlists.add(offlineReported);
			}
		} catch (final Exception ex) {
			SamLogger.error(TAG, "Exception::getOfflinePlaylistCounters", ex);
		} finally {
			closeResources(cursor);
		}
		return playlists;
	}

	/**
	 * returns DownloadStatus of Item for given "id".
	 * 
	 * @param id
	 *            String id
	 * @return DownloadStatus Object
	 */
	public DownloadStatus getItemDownloadStatus(String id) {
		// Any offline playlist row for the id makes the item DOWNLOADED, whatever that row's
		// download_status holds; e.g. an item queued offline but not finished still reports
		// DOWNLOADED here.
		if (getPlaylistItemCount(
				"item_id=? AND playlist_id=?",
				new String[] { id, "00000000-0000-0000-0000-000000000000" }) != 0) {
			return DownloadStatus.DOWNLOADED;
		}
		return DownloadStatus.NORMAL;
	}

	/**
	 * Removes regular playlist items that are not on the device and deletes playlists left empty. Does nothing for
	 * subscribed users.
	 * 
	 */
	public void syncRegularPlaylist(boolean isThumbNeeded) {
		// Holds LOCK for the whole prune and does nothing for subscribed users. Each regular
		// playlist's item rows, of any action, are checked against the downloader; rows not
		// ON_DEVICE are deleted, and a playlist left with none is deleted too.
		synchronized (LOCK) {
			if (Redemption.getInstance().isSubscribed())
				return;

			for (final Playlist playlist : getInstance().getPlayLists(
					"type=?",
					new String[] { String.valueOf(0) })) {
				final List<PlaylistItem> playlistItems = getInstance()
						.getPlaylistItems(
								"playlist_id=?",
								new String[] { playlist.getPlaylistId() });

				final Iterator<PlaylistItem> iter = playlistItems.iterator();
				while (iter.hasNext()) {
					final PlaylistItem mplaylistItem = iter.next();
					if (OfflineDownloader.getInstance().getDownloadStatus(mplaylistItem.getItemId()) != ListenOfflineStatus.ON_DEVICE) {
						// Delete PlaylistItem from the DataBase
						getInstance().deletePlaylistItem(mplaylistItem);
						// Removing through the iterator keeps the in-memory list in step with the
						// deletions, so the emptiness check counts only surviving items.
						iter.remove();
					}
				}

				// If the list is empty, delete playlist
				if (playlistItems.isEmpty()) {
					// Delete Playlist from the DataBase
					getInstance().deletePlaylist(playlist);
				} else {
					// Surviving playlists get their thumbnail rebuilt only when the caller asks
					// for it.
					if (isThumbNeeded) {
						createPlaylistThumb(playlist.getPlaylistId(), false);
					}
				}
			}
		}
	}

	/**
	 * Always rebuilds the playlist thumbnail on a new CustomThread; when isSync is false it is
	 * additionally rebuilt on the calling thread first.
	 */
	public synchronized void createPlaylistThumb(String playlistId, boolean isSync) {
		if (!isSync) {
			createPlaylistThumb(playlistId);
		}

		new CustomThread() {
			@Override
			protected void doInBackground() {
				createPlaylistThumb(playlistId);
			}
		}.start();
	}

	/**
	 * Skips the offline playlist. Otherwise deletes any cached thumbnail file and invalidates the
	 * Picasso cache entry for it so the old bitmap is not shown again, then asks PlaylistImage to
	 * create a fresh one; the method is synchronized on the instance, so rebuilds run one at a
	 * time.
	 */
	private synchronized void createPlaylistThumb(String playlistId) {
		if (playlistId.equals("00000000-0000-0000-0000-000000000000"))
			return;

		File playlistThumb = PlaylistImage.getInstance().getImagePath(playlistId);
		if (null != playlistThumb && playlistThumb.exists()) {
			playlistThumb.delete();

			Redemption.getInstance().getPicassoClient().invalidate(playlistThumb.getAbsoluteFile());
		}

		PlaylistImage.getInstance().createImage(playlistId, true);
	}

	/**
	 * Recomputes the lock flag on a background thread: locked only when the name equals the group
	 * name and the stored item_hash equals the hash of the currently loaded ADD items. The result
	 * is written back through updatePlaylist by _id.
	 */
	public synchronized void updatePlaylistLockedStatus(final String playlistId) {
		new CustomThread() {
			@Override
			protected void doInBackground() {
				Playlist playlist = PlaylistDao.getInstance().getPlaylist("playlist_id=?", new String[] { playlistId });
				if (playlist != null && playlist.getItems() != null) {
					String hashCode = Playlist.getPlaylistItemsHash(playlist.getItems());
					playlist.setLocked(playlist.getName().equals(playlist.getGroupName()) && playlist.getItemHash().equals(hashCode));
					updatePlaylist(playlist);
				}
			}
		}.start();
	}

	/**
	 * Counts regular ADD playlists of the current user named exactly name or matching "name (…)"
	 * via LIKE, with quotes doubled for SQL. For "Mix" with "Mix" and "Mix (1)" stored, the count
	 * is 2 and createNewPlaylist shows the new one as "Mix (2)".
	 */
	public int getDuplicateCount(String name) {
		int count = 0;
		Cursor cursor = null;
		try {
			String query = "SELECT display_name FROM tbl_playlist_info WHERE (name LIKE  '"
					+ name.replaceAll("'", "''") + " (%%)' OR name='" + name.replaceAll("'", "''")
					+ "' ) AND update_status=" + String.valueOf(UpdateStatus.ADD.id) + " AND type="
					+ String.valueOf(0) + " AND user_id='" + userId + "'";
			final SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
			cursor = db.rawQuery(query, null);

			if (cursor != null && cursor.moveToFirst()) {
				count = cursor.getCount();
			}
		} catch (final Exception ex) {
			SamLogger.error(TAG, "Exception", ex);
		} finally {
			closeResources(cursor);
		}
		return count;
	}

	/**
	 * returns up to 4 cover images for given "playlistId", as local paths or cropper URLs.
	 * 
	 * @param playListId
	 *            String playlistId
	 * @param itemWidth
	 *            width and height of the cropped image
	 * 
	 * @return List of image paths or URLs
	 */
	public List<String> getPlaylistImages(final String playListId, int itemWidth) {
		// Returns up to four distinct group images of the playlist's ADD items: a local absolute
		// path when a thumbnail is cached, otherwise a cropper URL with very low quality metadata
		// appended.
		final List<String> composerImgURL = new ArrayList<String>();
		Cursor cursor = null;
		try {
			final SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
			cursor = db.rawQuery(
					"SELECT DISTINCT group_image FROM tbl_playlist_item_info WHERE playlist_id= " + sqlLiteral(playListId)
							+ " AND item_action=" + UpdateStatus.ADD.id + " AND user_id='" + userId
							+ "' LIMIT 4", null);
			while (cursor != null && cursor.moveToNext()) {
				String imgUrl = cursor.getString(cursor.getColumnIndex("group_image"));

				// get local files
				String imageURL = SamConstants.ServicesConstants.IMAGE_CROPPER_URL;
				// The cropper URL template is filled with itemWidth for both size slots and the
				// remote image URL; e.g. itemWidth 200 gives a 200 by 200 request.
				String url = String.format(imageURL, itemWidth, itemWidth, imgUrl);

				File itemThumb = PlaylistImage.getInstance().getImagePath(imgUrl);
				if (null != itemThumb) {
					composerImgURL.add(itemThumb.getAbsolutePath());
				} else {
					ImageQuality quaility = ImageQuality.VERY_VERY_LOW;
					url = Utilities.appendImageMetaData(url, quaility);
					composerImgURL.add(url);
				}
			}
		} catch (Exception ex) {
			SamLogger.error(TAG, "Exception", ex);
		} finally {
			closeResources(cursor);
		}
		return composerImgURL;
	}

	/**
	 * returns the distinct group image URLs of the items of given "playlistId".
	 * 
	 * @param playListId
	 *            String playlistId
	 * 
	 * @return List of group image URLs
	 */
	public List<String> getPlaylistGroupImages(final String playListId) {
		// Returns every distinct remote group_image of the playlist's ADD items, with no limit and
		// no local path substitution.
		final List<String> composerImgURL = new ArrayList<String>();
		Cursor cursor = null;
		try {
			final SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
			cursor = db.rawQuery("SELECT DISTINCT group_image FROM tbl_playlist_item_info WHERE playlist_id="
					+ sqlLiteral(playListId) + " AND item_action=" + String.valueOf(UpdateStatus.ADD.id) + " AND user_id='"
					+ userId + "'", null);
			while (cursor != null && cursor.moveToNext()) {
				String imgUrl = cursor.getString(cursor.getColumnIndex("group_image"));
				composerImgURL.add(imgUrl);
			}
		} catch (Exception ex) {
			SamLogger.error(TAG, "Exception", ex);
		} finally {
			closeResources(cursor);
		}
		return composerImgURL;
	}

	/**
	 * checks playlists for given "items" and "length" and return true if exists.
	 * 
	 * @param items
	 *            String items
	 * @param length
	 *            int length
	 * @return true if playlists exists
	 */
	public boolean getPlayLists(String items, int length) {
		// Returns true when some playlist has exactly length item rows and at least one of its
		// rows has an item_id in items with item_type 0 and item_action ADD. items must be
		// comma-terminated quoted ids, e.g. "'a','b',"; the last character is dropped to close the
		// list. The count subquery counts all rows per playlist with no action or user filter.
		boolean bool = false;
		Cursor cursor = null;
		try {
			final SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
			String query = "SELECT playlist_id FROM tbl_playlist_item_info, ( SELECT playlist_id AS PID , "
					+ "COUNT(playlist_id) AS PCOUNT FROM tbl_playlist_item_info GROUP BY playlist_id) AS PLAYLISTCOUNT "
					+ "WHERE playlist_id= PLAYLISTCOUNT.PID AND PLAYLISTCOUNT.PCOUNT=" + length;

			query += " AND item_id IN (";
			query += items;
			// drop the trailing separator of the item list
			query = query.substring(0, query.length() - 1);
			query += ")";

			query += " AND item_type=0 AND item_action=" + UpdateStatus.ADD.id;

			cursor = db.rawQuery(query, null);
			if (cursor.getCount() > 0) {
				bool = true;
			}
		} catch (Exception ex) {
			SamLogger.error(TAG, "Exception", ex);
		} finally {
			closeResources(cursor);
		}
		return bool;
	}

	/**
	 * checks downloaded status for offline playlists items for given "items".
	 * 
	 * @param items
	 *            List of BaseItems
	 * @return Map of items count
	 */
	public Map<DownloadStatus, Integer> checkPlaylistDownloadStatus(List<BaseItem> items) {
		// Counts distinct (item_id, download_status) pairs per status among the given items' rows
		// in any playlist. For items a and b, with a DOWNLOADED in two playlists and b QUEUED, the
		// result is DOWNLOADED 1 and QUEUED 1.
		final Map<DownloadStatus, Integer> itemsCount = new HashMap<DownloadStatus, Integer>();
		Cursor cursor = null;
		try {
			final SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
			StringBuilder queryBuilder = new StringBuilder();
			for (BaseItem item : items) {
				queryBuilder.append(sqlLiteral(item.getId())).append(",");
			}

			// A trailing comma from the loop is stripped so the IN list is valid.
			String query = "SELECT COUNT(download_status) , download_status FROM ( SELECT DISTINCT item_id,"
					+ "download_status FROM tbl_playlist_item_info WHERE item_id in ( "
					+ (queryBuilder.toString().endsWith(",") ? queryBuilder.substring(0, queryBuilder.length() - 1) : queryBuilder)
					+ " )) GROUP BY download_status";

			cursor = db.rawQuery(query, null);

			if (cursor == null) {
				// Returns an empty map only when the cursor is null; otherwise all six statuses
				// are seeded with 0 so callers can read any of them without a null check.
				return itemsCount;
			}

			itemsCount.put(DownloadStatus.CANCEL, 0);
			itemsCount.put(DownloadStatus.NORMAL, 0);
			itemsCount.put(DownloadStatus.STREAMING, 0);
			itemsCount.put(DownloadStatus.QUEUED, 0);
			itemsCount.put(DownloadStatus.DOWNLOADED, 0);
			itemsCount.put(DownloadStatus.DOWNLOADING, 0);

			while (cursor.moveToNext()) {
				int count = cursor.getInt(0);
				DownloadStatus id = DownloadStatus.getById(cursor.getInt(1));
				itemsCount.put(id, count);
			}
		} catch (final Exception ex) {
			SamLogger.error(TAG, "Exception", ex);
		} finally {
			closeResources(cursor);
		}
		return itemsCount;
	}

	/**
	 * returns duplicate names of playlist.
	 * 
	 * @return Map of playlist. Map with name as key and count as value.
	 */
	public Map<String, Integer> checkPlaylistName() {
		// Maps each name among ADD playlists to how many rows share it, over all users and types,
		// e.g. two playlists named "Rock" give "Rock" to 2.
		final Map<String, Integer> playListItems = new HashMap<String, Integer>();
		Cursor cursor = null;
		try {
			final SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
			String query = "SELECT COUNT(name) , name FROM tbl_playlist_info WHERE update_status="
					+ UpdateStatus.ADD.id + " GROUP BY name";

			cursor = db.rawQuery(query, null);

			if (cursor == null) {
				return playListItems;
			}
			while (cursor.moveToNext()) {
				int count = cursor.getInt(0);
				String name = cursor.getString(1);
				playListItems.put(name, count);
			}
		} catch (final Exception ex) {
			SamLogger.error(TAG, "Exception", ex);
		} finally {
			closeResources(cursor);
		}

		return playListItems;
	}

	/**
	 * returns total size of all downloaded files.
	 * 
	 * @return long as total size
	 */
	public long getOfflineItemSize() {
		// Sums item_size of the offline playlist's ADD items; 0 when the playlist is missing or
		// its items are not loaded.
		Playlist offPL = getPlaylist(
				"playlist_id=?",
				new String[] { "00000000-0000-0000-0000-000000000000" });
		long offlineItemSize = 0;
		if (null != offPL && offPL.getItems() != null) {
			for (final PlaylistItem item : offPL.getItems()) {
				offlineItemSize += item.getItemSize();
			}
		}
		return offlineItemSize;
	}

	/**
	 * Creates a new playlist holding the given item, in the background.
	 * 
	 * @param baseItem
	 *            BaseItem Object
	 * @param playlistName
	 *            String playlistName
	 * @param toLock
	 *            if true sets Playlist isLocked param to true
	 */
	public void createNewPlaylist(final BaseItem baseItem, final String playlistName, final boolean toLock,
			final boolean isShuffle) {
		// Runs on a background thread: builds a playlist with a unique display name, three use
		// types and the given item at order 0, then inserts both and shows a success toast when
		// the insert result is not -1.
		new CustomThread() {
			@Override
			protected void doInBackground() {
				int duplicateCount = PlaylistDao.getInstance().getDuplicateCount(playlistName);
				String displayName = playlistName;

				if (duplicateCount > 0) {
					displayName += " (" + duplicateCount + ")";
				}

				Playlist playlist = new Playlist();
				playlist.setName(playlistName);
				playlist.setDisplayName(displayName);
				playlist.setLocked(toLock);
				playlist.setComposerName(baseItem.getComposerName());
				playlist.setUseType(UseType.PERMANENT_DOWNLOAD);
				playlist.setUseType(UseType.CONDITIONAL_DOWNLOAD);
				playlist.setUseType(UseType.STREAM);
				playlist.setLastPlayedItemId(baseItem.getId());

				// The item takes the playlist id that the new Playlist object already holds, which
				// addPlaylist stamps on it again before insert.
				PlaylistItem playListItem = new PlaylistItem(baseItem, playlist.getPlaylistId());
				playListItem.setItemOrder(0);
				// DOWNLOADED if the item is in the offline playlist
				DownloadStatus status = PlaylistDao.getInstance().getItemDownloadStatus(playListItem.getItemId());
				playListItem.setDownloadStatus(status);
				playlist.addItem(playListItem);
				long row = PlaylistDao.getInstance().addPlaylist(playlist);
				if (row != -1)
					UIUtils.showToast(Redemption.getInstance(), R.string.playlist_add_success_message);
			}
		}.start();
	}

	/**
	 * Adds Items to Playlists.
	 * 
	 * @param baseItem
	 *            BaseItem Object
	 * @param playlistId
	 *            String playlistId
	 */
	public void addToExistPlaylist(final BaseItem baseItem, final String playlistId) {
		new CustomThread() {
			@Override
			protected void doInBackground() {
				// Runs on a background thread; the item is added at order 0 with DOWNLOADED status
				// if it is already in the offline playlist.
				PlaylistItem playListItem = new PlaylistItem(baseItem, playlistId);
				// DOWNLOADED if the item is in the offline playlist
				DownloadStatus status = PlaylistDao.getInstance().getItemDownloadStatus(playListItem.getItemId());
				playListItem.setDownloadStatus(status);
				playListItem.setItemOrder(0);
				long row = PlaylistDao.getInstance().addPlaylistItem(playListItem);
				// The toast and lock recalculation happen only when insert did not return -1; the
				// thumbnail below is rebuilt in either case.
				if (row != -1) {
					UIUtils.showToast(Redemption.getInstance(), R.string.playlist_add_success_message);
					PlaylistDao.getInstance().updatePlaylistLockedStatus(playlistId);
				}
				// create thumbnail for specific playlist
				PlaylistDao.getInstance().createPlaylistThumb(playListItem.getPlayListId(), false);
			}

		}.start();

	}

	/**
	 * Removes the Download Signal.
	 * 
	 * @param itemId
	 *            String itemId
	 */
	public void removeOfflineItem(String itemId) {
		// An empty or null id is ignored. Otherwise the offline file and downloader state are
		// removed, download_status is reset to NORMAL on rows with that item_id, its offline row
		// is deleted, the offline playlist is dropped if now empty, and the all-playlists view is
		// told to refresh.
		if (TextUtils.isEmpty(itemId)) {
			return;
		}

		Utilities.deleteFiles(Utilities.buildFileOfflinePath(itemId));

		OfflineDownloader.getInstance().removeDownloadStatus(itemId);
		SyncDao.getInstance().updateItem("tbl_playlist_item_info",
				"download_status=" + DownloadStatus.NORMAL.id, "item_id=" + sqlLiteral(itemId));
		SyncDao.getInstance().deleteItem(
				"tbl_playlist_item_info",
				"playlist_id='00000000-0000-0000-0000-000000000000' AND item_id=" + sqlLiteral(itemId));

		// delete the offline playlist from the DataBase if it is empty
		getInstance().removeOfflinePlaylist();
		Bundle bundle = new Bundle();
		bundle.putInt("param_id", LibraryViewType.ALL_PLAYLIST.id);
		AppBroadcastManager.getInstance().sendBroadcast("refresh_library", bundle);
	}

	/**
	 * Removes the Download Signal.
	 * 
	 * @param items
	 *            List of BaseItems
	 */
	public void removeOfflineItem(List<BaseItem> items) {
		// Only items whose downloader status is not ON_DEVICE are removed; the others keep their
		// file and rows. The offline playlist cleanup and refresh broadcast run once after the
		// loop, even if no item was removed.
		if (items == null || items.isEmpty()) {
			return;
		}
		for (BaseItem item : items) {
			if (OfflineDownloader.getInstance().getDownloadStatus(item.getId()) != ListenOfflineStatus.ON_DEVICE) {
				Utilities.deleteFiles(Utilities.buildFileOfflinePath(item.getId()));
				OfflineDownloader.getInstance().removeDownloadStatus(item.getId());
				SyncDao.getInstance().updateItem("tbl_playlist_item_info",
						"download_status=" + DownloadStatus.NORMAL.id,
						"item_id=" + sqlLiteral(item.getId()));
				SyncDao.getInstance()
						.deleteItem(
								"tbl_playlist_item_info",
								"playlist_id='00000000-0000-0000-0000-000000000000' AND item_id="
										+ sqlLiteral(item.getId()));
			}
		}

		// delete the offline playlist from the DataBase if it is empty
		getInstance().removeOfflinePlaylist();
		Bundle bundle = new Bundle();
		bundle.putInt("param_id", LibraryViewType.ALL_PLAYLIST.id);
		AppBroadcastManager.getInstance().sendBroadcast("refresh_library", bundle);
	}

	public void removeOfflineItem(Playlist downloadedPlaylist) {
		// A null playlist or one without loaded items is ignored; otherwise every item is removed
		// with no status check, followed by the same cleanup and broadcast.
		if (downloadedPlaylist == null || (downloadedPlaylist != null && downloadedPlaylist.getItems() == null)) {
			return;
		}

		for (PlaylistItem item : downloadedPlaylist.getItems()) {
			Utilities.deleteFiles(Utilities.buildFileOfflinePath(item.getItemId()));
			OfflineDownloader.getInstance().removeDownloadStatus(item.getItemId());
			SyncDao.getInstance().updateItem("tbl_playlist_item_info",
					"download_status=" + DownloadStatus.NORMAL.id, "item_id=" + sqlLiteral(item.getItemId()));
			SyncDao.getInstance().deleteItem(
					"tbl_playlist_item_info",
					"playlist_id='00000000-0000-0000-0000-000000000000' AND item_id="
							+ sqlLiteral(item.getItemId()));
		}
		// delete the offline playlist from the DataBase if it is empty
		getInstance().removeOfflinePlaylist();
		Bundle bundle = new Bundle();
		bundle.putInt("param_id", LibraryViewType.ALL_PLAYLIST.id);
		AppBroadcastManager.getInstance().sendBroadcast("refresh_library", bundle);
	}

	/**
	 * Performs delete Playlist functionality.
	 * 
	 * @param playlistId
	 *            String playlistId
	 */
	public void deletePlaylist(final String playlistId) {
		// Runs on a background thread. A regular playlist is not deleted but marked DELETE and
		// unsynced together with its items, so the next sync can push the removal. For the offline
		// playlist, items whose downloader status is DOWNLOADED lose their files and offline rows.
		// The thumbnail is then removed and regenerated, downloader states are reloaded, and
		// onPostExecute broadcasts the playlist id.
		new CustomThread() {
			@Override
			protected void doInBackground() {
				PlaylistImage plImage = PlaylistImage.getInstance();
				Playlist playlist = PlaylistDao.getInstance().getPlaylist("playlist_id=?", new String[] { playlistId });
				if (!playlist.getPlaylistId().equals("00000000-0000-0000-0000-000000000000")) {
					playlist.setUpdateStatus(UpdateStatus.DELETE);
					playlist.setSynced(false);
					PlaylistDao.getInstance().updatePlaylist(playlist);
					PlaylistDao.getInstance().updatePlaylistItem(
							"is_synced= 0,item_action=" + UpdateStatus.DELETE.id,
							"playlist_id=" + sqlLiteral(playlistId));
				}

				if (playlist.getPlaylistId().equals("00000000-0000-0000-0000-000000000000")) {
					for (PlaylistItem item : playlist.getItems()) {
						if (OfflineDownloader.getInstance().getDownloadStatus(item.getItemId()) == ListenOfflineStatus.DOWNLOADED) {
							PlaylistDao.getInstance().deleteOfflinePlaylistItem(item);
							PlaylistDao.getInstance().updatePlaylistItem("download_status=" + DownloadStatus.NORMAL.id,
									"item_id=" + sqlLiteral(item.getItemId()));
						}
					}
				}

				File playlistThumb = plImage.getImagePath(playlist.getPlaylistId());
				if (null != playlistThumb && playlistThumb.exists()) {
					playlistThumb.delete();
					Redemption.getInstance().getPicassoClient().invalidate(playlistThumb);
				}
				createPlaylistThumb(playlistId, false);
				OfflineDownloader.getInstance().initItemDownloadStatus();
			}

			@Override
			protected void onPostExecute() {
				Bundle bundle = new Bundle();
				bundle.putString("param_id", playlistId);
				AppBroadcastManager.getInstance().sendBroadcast("refresh_library", bundle);
			}

		}.start();
	}

	/**
	 * Performs delete Playlist item functionality.
	 * 
	 * @param playlistId
	 *            String playlistId
	 * @param itemId
	 *            String itemId
	 */
	public void deletePlaylistItem(final String playlistId, final String itemId) {
		new CustomThread() {
			@Override
			protected void doInBackground() {
				// Marks every matching row of the item in this playlist as DELETE and unsynced,
				// then reloads the first such row to apply the same change through the object.
				SyncDao.getInstance().updateItem(
						"tbl_playlist_item_info",
						"item_action=" + UpdateStatus.DELETE.id + ",is_synced=0",
						"item_id=" + sqlLiteral(itemId) + " AND playlist_id=" + sqlLiteral(playlistId));

				PlaylistItem playlistItem = PlaylistDao.getInstance().getPlaylistItem("item_id=? AND playlist_id=?",
						new String[] { itemId, playlistId });
				// deleteOfflinePlaylistItem acts only when this row belongs to the offline
				// playlist, so a regular playlist keeps downloaded files; createPlaylistThumb
				// skips the offline playlist.
				if (playlistItem != null) {
					playlistItem.setItemAction(UpdateStatus.DELETE);
					playlistItem.setSynced(false);
					// update the item table as deleted
					PlaylistDao.getInstance().updatePlaylistItem(playlistItem);
					// delete items from offline playlist
					PlaylistDao.getInstance().deleteOfflinePlaylistItem(playlistItem);
					OfflineDownloader.getInstance().initItemDownloadStatus();
					// create thumbnail for specific playlist
					createPlaylistThumb(playlistId);
				}
			}

			@Override
			protected void onPostExecute() {
				Bundle bundle = new Bundle();
				bundle.putString("param_id", itemId);
				AppBroadcastManager.getInstance().sendBroadcast("refresh_library", bundle);
			}

		}.start();
	}

	// ************************* Sync API *********************************************//

	protected void updateList(List<Playlist> list) {
		// An empty server list changes nothing and skips the prune at the end as well.
		if (list.isEmpty()) {
			return;
		}

		// Add All New Records
		List<ContentValues> records = new ArrayList<ContentValues>();
		for (Playlist item : list) {
			// delete duplicate playlist
			deleteDuplicatePlaylist(item.getPlaylistId());
			if (item.getUpdateStatus() == UpdateStatus.ADD) {
				// Check if item already there
				Playlist duplicate = getPlaylist("playlist_id=?", new String[] { item.getPlaylistId() });
				item.setSynced(true);
				item.setUpdateStatus(UpdateStatus.ADD);
				String hashCode = Playlist.getPlaylistItemsHash(item.getItems());
				// Same lock rule as updatePlaylistLockedStatus, computed from the server's item
				// list instead of stored rows.
				item.setLocked(item.getName().equals(item.getGroupName()) && item.getItemHash().equals(hashCode));
				// New playlists are only collected here so display names can be assigned before
				// the batch insert; their items are written right away.
				if (duplicate == null) {
					// If not stored yet, insert
					records.add(item.getContentValues());
					updateListItem(item.getPlaylistId(), item.getItems());
				} else {
					// If already stored, update
					item.setId(duplicate.getId());
					SyncDao.getInstance().updateItem("tbl_playlist_info", "playlist_id=" + sqlLiteral(item.getPlaylistId()),
							item.getContentValues());
					updateListItem(item.getPlaylistId(), item.getItems());
				}
			} else if (item.getUpdateStatus() == UpdateStatus.DELETE) {
				// A server DELETE removes both the playlist row and all of its item rows.
				SyncDao.getInstance().deleteItem("tbl_playlist_info", "playlist_id="
						+ sqlLiteral(item.getPlaylistId()));
				SyncDao.getInstance().deleteItem("tbl_playlist_item_info",
						"playlist_id=" + sqlLiteral(item.getPlaylistId()));
			}
		}

		// Name counts are read once before inserting. If "Rock" already occurs twice, the first
		// new "Rock" gets "Rock(2)" and the next "Rock(3)"; a name not stored yet keeps itself,
		// and a second copy in the batch becomes "Rock(1)".
		Map<String, Integer> playListNames = getInstance().checkPlaylistName();

		for (ContentValues rec : records) {
			String plName = rec.getAsString("name");
			String newPlName = plName;

			if (playListNames.containsKey(plName)) {
				newPlName = plName;
				int count = playListNames.get(plName);
				playListNames.put(plName, count + 1);
				newPlName += "(" + count + ")";
			} else {
				playListNames.put(plName, 1);
			}
			rec.put("display_name", newPlName);
		}
		// Inserts the collected rows in one call; nothing runs when every playlist was an update
		// or delete.
		if (!records.isEmpty()) {
			SyncDao.getInstance().addItemMultiple("tbl_playlist_info", records);
		}

		// drop regular playlist items that are not on the device
		syncRegularPlaylist(true);
	}

	/**
	 * Replaces the synced items of the given playlist.
	 * 
	 * @param playlistId
	 *            String playlistId
	 * @param list
	 *            List<PlaylistItem> list
	 */
	protected void updateListItem(String playlistId, List<PlaylistItem> list) {
		// An empty server item list clears the playlist's ADD rows and returns without rebuilding
		// its image.
		if (list.isEmpty()) {
			SyncDao.getInstance()
					.deleteItem("tbl_playlist_item_info",
							"playlist_id=" + sqlLiteral(playlistId) + " AND item_action=" + UpdateStatus.ADD.id);
			return;
		}

		List<ContentValues> records = new ArrayList<ContentValues>();
		for (PlaylistItem item : list) {
			item.setPlayListId(playlistId);
			// Server ADD items are marked synced and get their download status from the
			// downloader.
			if (item.getItemAction() == UpdateStatus.ADD) {
				item.setSynced(true);
				item.setItemAction(UpdateStatus.ADD);
				// reuse the encryption data of an already downloaded copy
				DownloadStatus downloadStatus = OfflineDownloader.getInstance().getItemDownloadStatus(item.getItemId());
				item.setDownloadStatus(downloadStatus);
				// A DOWNLOADED item reuses the encryption UUID, IV and key of any DOWNLOADED row
				// of the same item_id; without such a row it falls back to NORMAL.
				if (downloadStatus == DownloadStatus.DOWNLOADED) {
					PlaylistItem itemFound = getPlaylistItem(
							"item_id=? AND download_status=?",
							new String[] { item.getItemId(), String.valueOf(DownloadStatus.DOWNLOADED.id) });
					if (itemFound != null) {
						item.setEncryptionUUID(itemFound.getEncryptionUUID());
						item.setEncryptionIV(itemFound.getEncryptionIV());
						item.setEncryptionKey(itemFound.getEncryptionKey());
					} else {
						item.setDownloadStatus(DownloadStatus.NORMAL);
					}
				}
				records.add(item.getContentValues());
			} else if (item.getItemAction() == UpdateStatus.DELETE) {
				SyncDao.getInstance().deleteItem("tbl_playlist_item_info",
						"playlist_id=" + sqlLiteral(item.getPlayListId()) + " AND item_id="
								+ sqlLiteral(item.getItemId()));
			}

		}

		// Delete the old ADDED items from playlist
		SyncDao.getInstance()
				.deleteItem("tbl_playlist_item_info",
						"playlist_id=" + sqlLiteral(playlistId) + " AND item_action=" + UpdateStatus.ADD.id);

		// Add All New Records
		if (!records.isEmpty()) {
			// Old ADD rows are deleted just before this insert, after the encryption lookups
			// above, so those lookups can still read rows of this playlist; the playlist image is
			// then regenerated.
			SyncDao.getInstance().addItemMultiple("tbl_playlist_item_info", records);
			PlaylistImage.getInstance().createImage(playlistId, true);
		}
	}

	/**
	 * clears duplicate playlists of particular playlist id, keeping the last one.
	 * 
	 * @param playlistId
	 *            String playlistId
	 */
	private void deleteDuplicatePlaylist(String playlistId) {
		// Loads ADD rows with this playlist_id and deletes all but the last one returned; with
		// three rows the first two are removed. Only info rows are deleted, as item rows link by
		// playlist_id, which the survivor shares.
		List<Playlist> list = getPlayLists("playlist_id=? AND update_status=?",
				new String[] { playlistId, String.valueOf(UpdateStatus.ADD.id) });
		if (list.isEmpty()) {
			return;
		}
		for (int i = 0; i < list.size() - 1; i++) {
			SyncDao.getInstance().deleteItem("tbl_playlist_info", "_id=" + list.get(i).getId());
		}
	}

	/**
	 * Runs the prune on AsyncTask's thread pool executor rather than the default serial executor,
	 * passing isThumbNeeded as the only parameter.
	 */
	public void syncRegularPlaylistAsync(boolean isThumbNeeded) {
		new SyncRegularPlaylistAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, isThumbNeeded);
	}

	/**
	 * AsyncTask that runs syncRegularPlaylist with the in-progress preference set around it, then
	 * broadcasts "refresh_library_action_after_sync" on the main thread when it finishes.
	 */
	private class SyncRegularPlaylistAsync extends AsyncTask<Boolean, Void, Void> {

		@Override
		protected Void doInBackground(Boolean... params) {
			SamPreferencesManager.getInstance().setBooleanValueForKey("preference_sync_in_progress",
					true);

			// Missing parameters mean no thumbnail rebuild.
			PlaylistDao.this.syncRegularPlaylist(params.length > 0 && params[0]);

			SamPreferencesManager.getInstance().setBooleanValueForKey("preference_sync_in_progress",
					false);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			AppBroadcastManager.getInstance().sendBroadcast("refresh_library_action_after_sync");
		}
	}
}
