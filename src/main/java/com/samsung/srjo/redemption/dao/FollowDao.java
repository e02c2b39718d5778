/*
 * Stores and reads the current user's followed items and their per-language titles in two SQLite
 * tables, tbl_follow_list and tbl_translation. Every read of the follow table adds a user_id
 * condition built from userId, and getInstance calls initUserId each time it is used. Sync data
 * enters through updateList, which prunes duplicate rows and old translations first, then updates
 * rows that already exist and batch-inserts new ones along with all translations. Reads turn
 * follow rows into FollowItem or MusicItem objects and take display titles from the translation
 * table, preferring the device language. Most database methods catch and log their own exceptions
 * and return an empty, null or zero result instead of throwing.
 */
package com.samsung.srjo.redemption.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.UpdateStatus;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.FollowItem;
import com.samsung.srjo.redemption.model.MusicItem;
import com.samsung.srjo.redemption.model.Translation;
import com.samsung.srjo.redemption.model.UseType;
import com.samsung.srjo.redemption.utilities.RedDataBaseUtils;
import com.samsung.srjo.redemption.utilities.SamLogger;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.redemption.view.PlaylistImage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FollowDao extends SyncDao {

    private static final String TAG = "FollowDao";
    private static FollowDao instance = null;

    /**
     * Lazily creates the single shared instance under the class lock; initUserId is called on
     * every call, not only when the instance is first created.
     */
    public static synchronized FollowDao getInstance() {
        if (instance == null) {
            instance = new FollowDao();
        }

        initUserId();
        return instance;
    }

    /**
     * Inserts one follow row, then each translation as a separate insert. The result is the row id
     * from SQLiteDatabase.insert, which is -1 when that insert fails without throwing, or 0 when
     * an exception is thrown first; translations are still inserted after a -1 result.
     */
    public long addFollowList(FollowItem item) {
        long rowId = 0;
        try {
            SQLiteDatabase db = mDatabaseHelper.getWritableDatabaseInternal();
            String table = "tbl_follow_list";
            rowId = db.insert(table, null, item.getContentValues());
            List<Translation> translations = item.getFollowTranslation();
            if (translations != null) {
                for (Translation translation : translations) {
                    addTranslation(translation);
                }
            }
        } catch (Exception e) {
            SamLogger.error(TAG, "Exception::addFollowList", e);
        } finally {
            closeResources(null);
        }
        return rowId;
    }

    // update the new follow list item
    protected synchronized void updateList(final List<FollowItem> followItems) {
        // Merges a batch of synced follow items into the local tables, synchronized so two merges
        // cannot interleave their delete-then-insert steps. An empty list does nothing, and a null
        // list throws NullPointerException here because nothing catches it.
        if (followItems.isEmpty()) {
            return;
        }

        // Inserts for items with no stored row, and all translations, are collected here and
        // written in two batches after the loop, while updates and deletions happen at once for
        // each item.
        List<ContentValues> contentValues = new ArrayList<>();
        List<ContentValues> translationValues = new ArrayList<>();

        for (FollowItem item : followItems) {
            // Runs for every item before the status check, ADD or DELETE alike, so each pass
            // starts with at most one stored ADD row for this id and type, and with that id and
            // type's translations removed whenever such a row existed; the translations are
            // re-added from the incoming item below.
            deleteDuplicateItem(item.getFollowId(), item.getFollowType().id);

            if (item.getUpdateStatus() == UpdateStatus.ADD) {
                FollowItem existingItem = getFollowList("follow_id=? AND follow_type=? AND update_status=?",
                        new String[]{item.getFollowId(), String.valueOf(item.getFollowType().id), String.valueOf(UpdateStatus.ADD.id)});
                // Both branches store the item as synced with ADD status, whatever flags it
                // arrived with.
                item.setSynced(true);
                item.setUpdateStatus(UpdateStatus.ADD);

                if (existingItem == null) {
                    item.setNewUpdate(false);
                    // A server time of 0 or less is replaced by the current time, so an incoming
                    // lastUpdate of 0 is saved as System.currentTimeMillis().
                    item.setLastUpdateTime(item.getLastUpdate() > 0 ? item.getLastUpdate() : System.currentTimeMillis());
                    contentValues.add(item.getContentValues());
                    List<Translation> translations = item.getFollowTranslation();
                    if (translations != null) {
                        for (Translation translation : translations) {
                            translationValues.add(translation.getContentValues());
                        }
                    }
                } else {
                    // Reuses the stored _id so the update targets the row that deleteDuplicateItem
                    // left in place.
                    item.setId(existingItem.getId());
                    // Flags a new update only when the existing row's getLastUpdate() is non-zero
                    // and differs from the incoming value: 1000 against 2000 gives true, 0 against
                    // 2000 gives false, 2000 against 2000 gives false.
                    item.setNewUpdate(existingItem.getLastUpdate() != 0 && existingItem.getLastUpdate() != item.getLastUpdate());
                    SyncDao.getInstance().updateItem("tbl_follow_list", "_id=" + item.getId(), item.getContentValues());
                    List<Translation> translations = item.getFollowTranslation();
                    if (translations != null) {
                        for (Translation translation : translations) {
                            translationValues.add(translation.getContentValues());
                        }
                    }
                }
            } else if (item.getUpdateStatus() == UpdateStatus.DELETE) {
                // This matches on follow id, follow type and user id, so only the unfollowed row is
                // removed.
                deleteFollowList("follow_id=? AND follow_type=? AND user_id=?", new String[]{item.getFollowId(),
                        String.valueOf(item.getFollowType().id), String.valueOf(userId)});
            }
        }

        // New follow rows are inserted before translations, and both run only after every item in
        // the list has been handled.
        if (!contentValues.isEmpty()) {
            SyncDao.getInstance().addItemMultiple("tbl_follow_list", contentValues);
        }

        if (!translationValues.isEmpty()) {
            SyncDao.getInstance().addItemMultiple("tbl_translation", translationValues);
        }
    }

    // keeps only the last stored row for the given follow id and type
    private void deleteDuplicateItem(String id, int type) {
        // Looks up only the current user's ADD rows for this id and type; when there are none it
        // returns without touching translations.
        List<FollowItem> items = getFollowLists("follow_id=? AND follow_type=? AND update_status=?",
                new String[]{id, String.valueOf(type), String.valueOf(UpdateStatus.ADD.id)});

        if (items.isEmpty()) {
            return;
        }

        // Translations are deleted by item id and type alone, with no user filter, so every user's
        // translations for this item are cleared; updateList re-adds them from the incoming item.
        getInstance().deleteTranslation("item_id=? AND item_type=?", new String[]{id, String.valueOf(type)});

        // Deletes every row except the last one the query returned: with three rows it deletes
        // indices 0 and 1 and keeps index 2, and with one row it deletes nothing. The query has no
        // ORDER BY, so "last" means last in the order SQLite returns.
        for (int j = 0; j < items.size() - 1; j++) {
            SyncDao.getInstance().deleteItem("tbl_follow_list", "_id=" + items.get(j).getId());
        }
    }

    /**
     * Runs a raw UPDATE with the SET text and optional WHERE text spliced in as given and no
     * argument binding, so callers must pass complete SQL fragments, including quoted strings. A
     * null or empty selection updates every row in the table for all users, because no user_id
     * condition is added.
     */
    public void updateFollowList(String values, String selection) {
        try {
            String updateSql = "UPDATE tbl_follow_list SET " + values;
            if (!TextUtils.isEmpty(selection)) {
                updateSql += " WHERE " + selection;
            }
            SQLiteDatabase db = mDatabaseHelper.getWritableDatabaseInternal();
            db.execSQL(updateSql);
        } catch (Exception e) {
            SamLogger.error(TAG, "Exception::updateFollowList", e);
        } finally {
            closeResources(null);
        }
    }


    /**
     * Passes the clause straight to SQLiteDatabase.delete without the user_id filter, so the
     * caller sets the scope; a null clause deletes every row in the table.
     */
    public void deleteFollowList(String whereClause, String[] whereArgs) {
        try {
            SQLiteDatabase db = mDatabaseHelper.getWritableDatabaseInternal();
            String table = "tbl_follow_list";
            db.delete(table, whereClause, whereArgs);
        } catch (Exception e) {
            SamLogger.error(TAG, "Exception::deleteFollowList", e);
        } finally {
            closeResources(null);
        }
    }

    /**
     * Matches on follow id and type only, so rows with that id and type are removed for every
     * user, whatever their update status.
     */
    public void delete(FollowItem item) {
        try {
            String whereClause = "follow_id=? AND follow_type=?";
            String whereArgs[] = {item.getFollowId(), String.valueOf(item.getFollowType().id)};
            SQLiteDatabase db = mDatabaseHelper.getWritableDatabaseInternal();
            String table = "tbl_follow_list";
            db.delete(table, whereClause, whereArgs);
        } catch (Exception e) {
            SamLogger.error(TAG, "Exception::deleteFollowList", e);
        } finally {
            closeResources(null);
        }
    }

    /**
     * Returns the current user's rows of any update status, filled only with id, follow id, type,
     * image and notification flag. whereArgs bind only placeholders in the caller's clause,
     * because the user id is inlined as a quoted literal.
     */
    public List<FollowItem> getAllFollowLists(String whereClause, String[] whereArgs) {
        List<FollowItem> items = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
            // A null or empty clause becomes the user filter alone; otherwise the user filter is
            // joined to it with AND.
            cursor = db.query("tbl_follow_list", null, TextUtils.isEmpty(whereClause) ? "user_id='" + userId + "'"
                    : whereClause + " AND user_id='" + userId + "'", whereArgs, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                FollowItem item = new FollowItem();
                item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                item.setFollowId(cursor.getString(cursor.getColumnIndex("follow_id")));
                item.setFollowType(ItemType.getById(cursor.getInt(cursor.getColumnIndex("follow_type"))));
                item.setFollowImage(cursor.getString(cursor.getColumnIndex("follow_image")));
                // allow_notification is stored as an integer, and any value above 0 reads as true.
                item.setAllowNotification(cursor.getInt(cursor.getColumnIndex("allow_notification")) > 0);
                items.add(item);
            }
        } catch (Exception e) {
            SamLogger.error(TAG, "Exception :: getFollowItems", e);
        } finally {
            closeResources(cursor);
        }

        return items;
    }

    /**
     * Returns the current user's rows with is_synced 0, filled with status, counts, duration and
     * server id as well as each row's translations.
     */
    public List<FollowItem> getNonSynced() {
        List<FollowItem> items = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
            String whereClause = "user_id='" + userId + "'" + " AND is_synced= 0";
            cursor = db.query("tbl_follow_list", null, whereClause, null, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                FollowItem item = new FollowItem();
                item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                item.setFollowId(cursor.getString(cursor.getColumnIndex("follow_id")));
                item.setFollowType(ItemType.getById(cursor.getInt(cursor.getColumnIndex("follow_type"))));
                item.setFollowImage(cursor.getString(cursor.getColumnIndex("follow_image")));
                item.setAllowNotification(cursor.getInt(cursor.getColumnIndex("allow_notification")) > 0);
                item.setUpdateStatus(cursor.getInt(cursor.getColumnIndex("update_status")));
                item.setItemCount(cursor.getInt(cursor.getColumnIndex("item_count")));
                item.setFollowCount(cursor.getInt(cursor.getColumnIndex("follower_count")));
                item.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));
                item.setServerId(cursor.getString(cursor.getColumnIndex("server_id")));
                // Translations are matched on item_id only, not item_type, so translations of
                // another type that share this id join the map; one extra query runs per row.
                item.setTranslationMap(getTranslationMap("item_id=?", new String[]{item.getFollowId()}));
                items.add(item);
            }
        } catch (Exception e) {
            SamLogger.error(TAG, "Exception :: getFollowItems", e);
        } finally {
            closeResources(cursor);
        }

        return items;
    }

    /**
     * Returns only the first matching row of the current user, with just _id and last update time
     * filled, or null when nothing matches or the query fails; updateList relies on
     * deleteDuplicateItem having left a single ADD row for this lookup.
     */
    public FollowItem getFollowList(String where, String[] whereArgs) {
        FollowItem item = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
            cursor = db.query("tbl_follow_list", null, TextUtils.isEmpty(where) ? "user_id='" + userId + "'"
                    : where + " AND user_id='" + userId + "'", whereArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                item = new FollowItem();
                item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                item.setLastUpdateTime(cursor.getLong(cursor.getColumnIndex("last_update_time")));
            }
        } catch (Exception e) {
            SamLogger.error(TAG, "Exception :: getFollowList", e);
        } finally {
            closeResources(cursor);
        }

        return item;
    }

    /**
     * Uses the same filter and fields as getFollowList but returns every matching row, or an empty
     * list when nothing matches or the query fails.
     */
    public List<FollowItem> getFollowLists(String where, String[] whereArgs) {
        List<FollowItem> items = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
            cursor = db.query("tbl_follow_list", null, TextUtils.isEmpty(where) ? "user_id='" + userId + "'"
                    : where + " AND user_id='" + userId + "'", whereArgs, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                FollowItem item = new FollowItem();
                item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                item.setLastUpdateTime(cursor.getLong(cursor.getColumnIndex("last_update_time")));
                items.add(item);
            }
        } catch (Exception e) {
            SamLogger.error(TAG, "Exception :: getFollowList", e);
        } finally {
            closeResources(cursor);
        }

        return items;
    }

    /**
     * The follow id is bound as an argument while the type id and user id are inlined. Only the
     * first matching row is checked, and the result is true only if its update_status maps to ADD,
     * so a row kept with another status counts as not followed.
     */
    public boolean isItemFollowed(String id, ItemType type) {
        boolean isItemFollowed = false;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
            cursor = db.query("tbl_follow_list", null, "follow_id=?"
                    + " AND follow_type=" + type.id + " AND user_id='" + userId + "'", new String[]{id}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                UpdateStatus updateStatus = UpdateStatus.getById(cursor.getInt(cursor.getColumnIndex("update_status")));
                isItemFollowed = updateStatus == UpdateStatus.ADD;
            }
        } catch (Exception e) {
            SamLogger.error(TAG, "Exception :: getFollowList", e);
        } finally {
            closeResources(cursor);
        }

        return isItemFollowed;
    }


    /**
     * Delegates with a null filter, which means no id restriction, unlike an empty list.
     */
    public List<BaseItem> getFollowLists(ItemType type) {
        return getFollowLists(type, null);
    }

    /**
     * Builds display items from the current user's ADD rows of one type; a null filterIds applies
     * no id restriction, while an empty list returns an empty result without querying.
     */
    public List<BaseItem> getFollowLists(ItemType type, List<String> filterIds) {
        List<BaseItem> items = new ArrayList<>();
        Cursor cursorFollow = null;
        try {
            SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
            String whereClause = "follow_type=" + type.id + " AND update_status=" + UpdateStatus.ADD.id
                    + " AND user_id='" + userId + "'";
            String[] whereArgs = null;
            if (filterIds != null) {
                if (filterIds.isEmpty()) {
                    // The early return still passes through the finally block, with a null cursor.
                    return items;
                }

                // Creates one placeholder per id, bound from filterIds in order: ids a, b and c
                // give "follow_id in (?,?,?)" with those three arguments.
                String ids = TextUtils.join(",", Collections.nCopies(filterIds.size(), "?"));
                whereArgs = filterIds.toArray(new String[0]);

                whereClause = whereClause + " AND follow_id in (" + ids + ")";
            }

            cursorFollow = db.query("tbl_follow_list", null, whereClause, whereArgs, null, null, null);
            while (cursorFollow != null && cursorFollow.moveToNext()) {
                // Every type is returned as a MusicItem; composers get composer fields and the
                // image as cover, while other types get group id, item count, duration and update
                // time.
                MusicItem item = new MusicItem();
                item.setId(cursorFollow.getString(cursorFollow.getColumnIndex("follow_id")));
                item.setFollowerCount(cursorFollow.getInt(cursorFollow.getColumnIndex("follower_count")));
                item.setImageURL(cursorFollow.getString(cursorFollow.getColumnIndex("follow_image")));

                if (type == ItemType.COMPOSER) {
                    item.setComposerId(item.getId());
                    item.setComposerImgURL(cursorFollow.getString(cursorFollow.getColumnIndex("follow_image")));
                    item.setCoverURL(cursorFollow.getString(cursorFollow.getColumnIndex("follow_image")));
                } else {
                    item.setGroupId(item.getId());
                    item.setItemsCount(cursorFollow.getInt(cursorFollow.getColumnIndex("item_count")));
                    // A row flagged with new_update reports a last update time of 0 instead of its
                    // stored time.
                    if (cursorFollow.getInt(cursorFollow.getColumnIndex("new_update")) > 0) {
                        item.setLastUpdateTime(0);
                    } else {
                        item.setLastUpdateTime(cursorFollow.getLong(cursorFollow.getColumnIndex("last_update_time")));
                    }
                    item.setDuration(cursorFollow.getLong(cursorFollow.getColumnIndex("duration")));
                }
                // When the image exists as a local file, its URI becomes the cover and overrides
                // the composer cover set above; otherwise createImage is called for the URL and
                // the cover stays as it was.
                File imagePath = PlaylistImage.getInstance().getImagePath(item.getImageURL());
                if (imagePath != null && imagePath.exists()) {
                    item.setCoverURL(imagePath.toURI().toString());
                } else {
                    PlaylistImage.getInstance().createImage(item.getImageURL(), 4);
                }

                // The title comes from translations of this id and type: the device language wins,
                // otherwise the first HashMap entry, which is not ordered by insertion. A row with
                // no translations at all is skipped and not returned.
                Map<String, String> map = getTranslationMap("item_id=? AND item_type=?", new String[]{item.getId(), String.valueOf(type.id)});
                if (map.size() > 0) {
                    if (map.containsKey(Locale.getDefault().getLanguage())) {
                        item.setTitle(map.get(Locale.getDefault().getLanguage()));
                    } else {
                        item.setTitle(map.entrySet().iterator().next().getValue());
                    }
                } else {
                    continue;
                }

                // Composer items copy the chosen title into the composer name, and playlists are
                // marked with STREAM.
                if (type == ItemType.COMPOSER) {
                    item.setComposerName(item.getTitle());
                } else if (type == ItemType.PLAYLIST) {
                    item.addUseTypes(UseType.STREAM);
                }

                items.add(item);
            }
        } catch (Exception e) {
            SamLogger.error(TAG, "Exception :: getFollowItems", e);
        } finally {
            closeResources(cursorFollow);
        }

        return items;
    }

    /**
     * Searches translations of the given type whose column, passed through
     * RedDataBaseUtils.buildSqlReplace, contains the escaped name. Results are limited neither to
     * the current user nor to followed items, and an id can appear more than once when several of
     * its languages match.
     */
    public List<String> getFollowIdsByName(ItemType type, String name) {
        List<String> ids = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
            String likeValue = RedDataBaseUtils.escapeSql(name);
            String replacedColumn = RedDataBaseUtils.buildSqlReplace(name, "translation");
            String whereClause = replacedColumn + " LIKE '%" + likeValue + "%' AND item_type = " + type.id;
            cursor = db.query("tbl_translation", new String[]{"item_id"}, whereClause, null, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        } catch (Exception e) {
            SamLogger.error(TAG, "Exception :: getFollowItems", e);
        } finally {
            closeResources(cursor);
        }

        return ids;
    }

    /**
     * Returns the new row id, -1 from insert when it fails without throwing, or 0 when an
     * exception is thrown.
     */
    public long addTranslation(Translation translation) {
        try {
            SQLiteDatabase db = mDatabaseHelper.getWritableDatabaseInternal();
            String table = "tbl_translation";
            return db.insert(table, null, translation.getContentValues());
        } catch (Exception e) {
            SamLogger.error(TAG, "Exception::addTranslation", e);
        } finally {
            closeResources(null);
        }

        return 0;
    }

    /**
     * Passes the clause through unchanged, so a null clause deletes every translation.
     */
    public void deleteTranslation(String whereClause, String[] whereArgs) {
        try {
            SQLiteDatabase db = mDatabaseHelper.getWritableDatabaseInternal();
            String table = "tbl_translation";
            db.delete(table, whereClause, whereArgs);
        } catch (Exception e) {
            SamLogger.error(TAG, "Exception::deleteTranslation", e);
        } finally {
            closeResources(null);
        }
    }

    /**
     * Returns every matching translation as an object, and a null where clause selects the whole
     * table.
     */
    public List<Translation> getTranslations(String where, String[] whereArgs) {
        List<Translation> translations = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
            cursor = db.query("tbl_translation", null, where, whereArgs, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                Translation translation = new Translation();
                translation.setItemId(cursor.getString(cursor.getColumnIndex("item_id")));
                translation.setItemType(ItemType.getById(cursor.getInt(cursor.getColumnIndex("item_type"))));
                translation.setLanguageCode(cursor.getString(cursor.getColumnIndex("language_code")));
                translation.setTranslation(cursor.getString(cursor.getColumnIndex("translation")));
                translations.add(translation);
            }
        } catch (Exception e) {
            SamLogger.error(TAG, "Exception :: getTranslations", e);
        } finally {
            closeResources(cursor);
        }

        return translations;
    }

    /**
     * Keyed by language code; when two rows share a language, the later row overwrites the earlier
     * one, so only one title per language survives.
     */
    public Map<String, String> getTranslationMap(String where, String[] whereArgs) {
        Map<String, String> translations = new HashMap<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
            cursor = db.query("tbl_translation", null, where, whereArgs, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                translations.put(cursor.getString(cursor.getColumnIndex("language_code")), cursor.getString(cursor.getColumnIndex("translation")));
            }
        } catch (Exception e) {
            SamLogger.error(TAG, "Exception :: getTranslations", e);
        } finally {
            closeResources(cursor);
        }

        return translations;
    }

    /**
     * Never returns null: when nothing matches or the query fails, the result is a new, empty
     * Translation, so callers must check its fields rather than the reference.
     */
    public Translation getTranslation(String where, String[] whereArgs) {
        Translation translation = new Translation();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
            cursor = db.query("tbl_translation", null, where, whereArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                translation.setItemId(cursor.getString(cursor.getColumnIndex("item_id")));
                translation.setItemType(ItemType.getById(cursor.getInt(cursor.getColumnIndex("item_type"))));
                translation.setLanguageCode(cursor.getString(cursor.getColumnIndex("language_code")));
                translation.setTranslation(cursor.getString(cursor.getColumnIndex("translation")));
            }
        } catch (Exception e) {
            SamLogger.error(TAG, "Exception :: getTranslation", e);
        } finally {
            closeResources(cursor);
        }

        return translation;
    }

    /**
     * Runs only while the preference key database_upgrade_106 is true and does not change that
     * key, so it repeats on each call while the key stays set. For each of the user's follow
     * images with a local file, the Picasso cache entry is invalidated before the file is deleted,
     * so a cached bitmap is not served for a file that is gone.
     */
    public void clearCachedImage() {
        if (SamPreferencesManager.getInstance().getBooleanValueForKey("database_upgrade_106")) {
            List<FollowItem> followItems = getInstance().getAllFollowLists(null, null);
            for (FollowItem item : followItems) {
                File imagePath = PlaylistImage.getInstance().getImagePath(item.getFollowImage());
                if (imagePath != null && imagePath.exists()) {
                    Redemption.getInstance().getPicassoClient().invalidate(imagePath.getAbsoluteFile());
                    imagePath.delete();
                }
            }
        }
    }
}
