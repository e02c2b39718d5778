/*
 * Keeps favorite groups and items in the tbl_favorite_item table and reads them back, with every
 * read limited to rows whose user_id equals the inherited userId. updateList applies a batch of
 * FavoriteItem changes. It first prunes duplicate rows with deleteDuplicateItem, then either
 * updates the one remaining row, queues a new row or deletes a row by _id. Writes go through the
 * SyncDao singleton, while reads query mDatabaseHelper directly. The read methods build the same
 * selection and differ only in how much of each row they copy and whether they group by item_id or
 * group_id.
 */
package com.samsung.srjo.redemption.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.UpdateStatus;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.FavoriteItem;
import com.samsung.srjo.redemption.model.MusicItem;
import com.samsung.srjo.redemption.model.UseType;
import com.samsung.srjo.redemption.utilities.SamLogger;
import com.samsung.srjo.redemption.utilities.Utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the table for favorites
 */
public class FavoriteDao extends SyncDao {

    /**
     * Log tag passed to SamLogger when a query throws.
     */
    protected static final String TAG = "FavoriteDao";
    /**
     * Lazily created shared instance, guarded by the synchronized getInstance.
     */
    protected static FavoriteDao instance;

    /**
     * Creates the instance only on the first call but runs initUserId on every call, so each
     * caller gets the same object with initUserId applied before use.
     */
    public static synchronized FavoriteDao getInstance() {
        if (instance == null) {
            instance = new FavoriteDao();
        }
        initUserId();
        return instance;
    }

    /**
     * Applies a batch of favorites to the table: ADD rows are updated in place or inserted, DELETE
     * rows are removed by _id, and any other status is skipped. An empty list returns at once
     * without touching the database.
     */
    protected void updateList(final List<FavoriteItem> list) {
        if (list.isEmpty()) {
            return;
        }
        FavoriteItem serverItem;
        final List<ContentValues> itemsToAdd = new ArrayList<>();

        for (final FavoriteItem item : list) {
            // Pruning first leaves at most one stored ADD row for this group_id or item_id, so the
            // lookup below finds that row rather than an arbitrary duplicate.
            deleteDuplicateItem(item);
            if (item.getUpdateStatus() == UpdateStatus.ADD) {
                // Items written here are marked synced, so getNonSynced will not return them
                // afterwards.
                item.setSynced(true);
                item.setUpdateStatus(UpdateStatus.ADD);
                serverItem = null;
                // The stored row is matched on group_id for groups and on item_id for single
                // items, always with the same item_type and ADD status. For any other type
                // serverItem stays null, so the item is always inserted.
                if (item.getItemType() == ItemType.GROUP) {
                    serverItem = getFavoriteItem(
                            "group_id=? AND item_type=? AND update_status=?",
                            new String[]{
                                    item.getGroupId(), String.valueOf(item.getItemType().id), String.valueOf(UpdateStatus.ADD.id)
                            });
                } else if (item.getItemType() == ItemType.ITEM) {
                    serverItem = getFavoriteItem(
                            "item_id=? AND item_type=? AND update_status=?",
                            new String[]{
                                    item.getItemId(), String.valueOf(item.getItemType().id), String.valueOf(UpdateStatus.ADD.id)
                            });
                }
                // Inserts wait until the loop ends, so a lookup in this call sees only rows that
                // were already in the table. For example, if the list holds two new ADD items with
                // the same item_id, neither finds the other and both are queued.
                if (serverItem == null) {
                    itemsToAdd.add(item.getContentValues());
                } else {
                    // Reusing the stored _id makes the update replace that row's values rather
                    // than add a second row.
                    item.setId(serverItem.getId());
                    SyncDao.getInstance().updateItem("tbl_favorite_item", "_id=" + item.getId(), item.getContentValues());
                }
            } else if (item.getUpdateStatus() == UpdateStatus.DELETE) {
                // Deletion relies on the item already carrying the table _id, because nothing is
                // looked up for DELETE.
                SyncDao.getInstance().deleteItem("tbl_favorite_item", "_id=" + item.getId());
            }
        }

        // Queued rows are written in one addItemMultiple call, and only if at least one new row
        // was found.
        if (!itemsToAdd.isEmpty()) {
            SyncDao.getInstance().addItemMultiple("tbl_favorite_item", itemsToAdd);
        }

    }

    // Removes every matching entry except the last one
    private void deleteDuplicateItem(FavoriteItem item) {
        // Stays empty for types other than GROUP or ITEM, so the method returns below without
        // deleting anything.
        List<FavoriteItem> items = new ArrayList<>();
        if (item.getItemType() == ItemType.GROUP) {
            items = getFavoriteItems(
                    "group_id=? AND item_type=? AND update_status=?",
                    new String[]{
                            item.getGroupId(), String.valueOf(item.getItemType().id), String.valueOf(UpdateStatus.ADD.id)
                    });
        } else if (item.getItemType() == ItemType.ITEM) {
            items = getFavoriteItems(
                    "item_id=? AND item_type=? AND update_status=?",
                    new String[]{
                            item.getItemId(), String.valueOf(item.getItemType().id), String.valueOf(UpdateStatus.ADD.id)
                    });
        }
        if (items.isEmpty()) {
            return;
        }
        // The loop stops one short of the end, so the row at the last cursor position survives.
        // With three matches it deletes indexes 0 and 1 and keeps 2, and with a single match it
        // deletes nothing. No ORDER BY is given, so which row counts as last depends on the order
        // SQLite returns.
        for (int i = 0; i < items.size() - 1; i++) {
            SyncDao.getInstance().deleteItem("tbl_favorite_item", "_id=" + items.get(i).getId());
        }
    }

    /**
     * Returns the first matching row, or null when nothing matches or the query throws. Only _id,
     * is_synced, update_status and server_id are filled in, which is enough for the lookup in
     * updateList.
     */
    public FavoriteItem getFavoriteItem(final String selection, final String[] selectionArgs) {
        FavoriteItem result = null;
        Cursor cursor = null;
        try {
            // The caller's selection is joined with AND to the user_id filter, so the
            // selectionArgs bind only the caller's placeholders. A null or empty selection leaves
            // just the user filter.
            cursor = mDatabaseHelper.getReadableDatabase().query(
                    "tbl_favorite_item",
                    null,
                    (TextUtils.isEmpty(selection) ? "" : selection + " AND ")
                            + "user_id='" + userId + "'",
                    selectionArgs, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                result = new FavoriteItem();
                result.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                // A row counts as synced only when is_synced stores exactly 1.
                result.setSynced(cursor.getInt(cursor.getColumnIndex("is_synced")) == 1);
                result.setUpdateStatus(cursor.getInt(cursor.getColumnIndex("update_status")));
                result.setServerId(cursor.getString(cursor.getColumnIndex("server_id")));
            }

        } catch (Exception e) {
            SamLogger.error(TAG, "Exception getFavoriteItem ", e);
        } finally {
            closeResources(cursor);
        }
        return result;
    }

    /**
     * Same partial mapping as getFavoriteItem, but for every matching row. If an exception occurs
     * partway through, it is logged and the rows read so far are still returned.
     */
    public List<FavoriteItem> getFavoriteItems(final String selection, final String[] selectionArgs) {
        FavoriteItem entry;
        final List<FavoriteItem> entries = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = mDatabaseHelper.getReadableDatabase().query(
                    "tbl_favorite_item",
                    null,
                    (TextUtils.isEmpty(selection) ? "" : selection + " AND ")
                            + "user_id='" + userId + "'",
                    selectionArgs, null, null, null);

            while (cursor != null && cursor.moveToNext()) {
                entry = new FavoriteItem();
                entry.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                entry.setSynced(cursor.getInt(cursor.getColumnIndex("is_synced")) == 1);
                entry.setUpdateStatus(cursor.getInt(cursor.getColumnIndex("update_status")));
                entry.setServerId(cursor.getString(cursor.getColumnIndex("server_id")));
                entries.add(entry);
            }

        } catch (Exception e) {
            SamLogger.error(TAG, "Exception getFavoriteItems ", e);
        } finally {
            closeResources(cursor);
        }
        return entries;
    }

    /**
     * Builds full FavoriteItem objects, with composer, group, item, price and use-type fields, one
     * per row and with no grouping.
     */
    public List<FavoriteItem> getFavoriteItemList(final String selection, final String[] selectionArgs) {
        FavoriteItem entry;
        final List<FavoriteItem> entries = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = mDatabaseHelper.getReadableDatabase().query(
                    "tbl_favorite_item",
                    null,
                    (TextUtils.isEmpty(selection) ? "" : selection + " AND ")
                            + "user_id='" + userId + "'",
                    selectionArgs, null, null, null);

            while (cursor != null && cursor.moveToNext()) {
                entry = new FavoriteItem();
                entry.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                entry.setSynced(cursor.getInt(cursor.getColumnIndex("is_synced")) == 1);
                entry.setServerId(cursor.getString(cursor.getColumnIndex("server_id")));
                entry.setUpdateStatus(cursor.getInt(cursor.getColumnIndex("update_status")));
                entry.setComposerId(cursor.getString(cursor.getColumnIndex("composer_id")));
                entry.setComposerName(cursor.getString(cursor.getColumnIndex("composer_name")));
                entry.setComposerImageUrl(cursor.getString(cursor.getColumnIndex("composer_image_url")));
                entry.setGroupId(cursor.getString(cursor.getColumnIndex("group_id")));
                entry.setGroupName(cursor.getString(cursor.getColumnIndex("group_name")));
                entry.setGroupImageURL(cursor.getString(cursor.getColumnIndex("group_image")));
                entry.setItemId(cursor.getString(cursor.getColumnIndex("item_id")));
                entry.setItemName(cursor.getString(cursor.getColumnIndex("item_name")));
                entry.setItemSize(cursor.getLong(cursor.getColumnIndex("item_size")));
                entry.setItemLength(cursor.getString(cursor.getColumnIndex("item_length")));
                // The stored integer is turned back into an ItemType via getById, the reverse of
                // the .id values written in the selections above.
                entry.setItemType(ItemType.getById(cursor.getInt(cursor.getColumnIndex("item_type"))));
                // Unlike is_synced, any positive is_paid value counts as paid.
                entry.setPaid(cursor.getInt(cursor.getColumnIndex("is_paid")) > 0);
                entry.setPrice(cursor.getString(cursor.getColumnIndex("item_price")));
                entry.setCurrency(cursor.getString(cursor.getColumnIndex("item_currency")));
                // playlist_use_type is kept as one column and parsed back into a UseType list by
                // Utilities.createUseType.
                ArrayList<UseType> useTypes = Utilities.createUseType(cursor.getString(cursor.getColumnIndex("playlist_use_type")));
                entry.setUseTypes(useTypes);
                entries.add(entry);
            }

        } catch (Exception e) {
            SamLogger.error(TAG, "Exception getFavoriteItemList ", e);
        } finally {
            closeResources(cursor);
        }
        return entries;
    }

    /**
     * Returns each favorite as a MusicItem, with item_id as its id and item_name as its title.
     */
    public List<BaseItem> getFavoriteItemAsBaseItem(final String selection, final String[] selectionArgs) {
        final List<BaseItem> entries = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = mDatabaseHelper.getReadableDatabase().query(
                    "tbl_favorite_item",
                    null,
                    (TextUtils.isEmpty(selection) ? "" : selection + " AND ")
                            + "user_id='" + userId + "'",
                    selectionArgs, "item_id", null, null);

            while (cursor != null && cursor.moveToNext()) {
                final MusicItem musicItem = new MusicItem();
                musicItem.setComposerId(cursor.getString(cursor.getColumnIndex("composer_id")));
                musicItem.setComposerName(cursor.getString(cursor.getColumnIndex("composer_name")));
                musicItem.setComposerImgURL(cursor.getString(cursor.getColumnIndex("composer_image_url")));
                musicItem.setVariousArtist(cursor.getInt(cursor.getColumnIndex("is_various")) > 0);
                musicItem.setGroupId(cursor.getString(cursor.getColumnIndex("group_id")));
                musicItem.setGroupName(cursor.getString(cursor.getColumnIndex("group_name")));
                musicItem.setImageURL(cursor.getString(cursor.getColumnIndex("group_image")));
                musicItem.setId(cursor.getString(cursor.getColumnIndex("item_id")));
                musicItem.setLength(cursor.getString(cursor.getColumnIndex("item_length")));
                musicItem.setTitle(cursor.getString(cursor.getColumnIndex("item_name")));
                musicItem.setSize(cursor.getLong(cursor.getColumnIndex("item_size")));
                musicItem.setPaid(cursor.getInt(cursor.getColumnIndex("is_paid")) > 0);
                musicItem.setPrice(cursor.getString(cursor.getColumnIndex("item_price")));
                musicItem.setCurrency(cursor.getString(cursor.getColumnIndex("item_currency")));
                ArrayList<UseType> useTypes = Utilities.createUseType(cursor.getString(cursor.getColumnIndex("playlist_use_type")));
                musicItem.setUseTypes(useTypes);
                entries.add(musicItem);

            }

        } catch (Exception e) {
            SamLogger.error(TAG, "Exception getFavoriteItemAsBaseItem ", e);
        } finally {
            closeResources(cursor);
        }
        return entries;
    }

    /**
     * Returns one MusicItem per group, with the group fields filling the generic id and title.
     */
    public List<BaseItem> getFavoriteGroupItems(final String selection, final String[] selectionArgs) {
        BaseItem entry;
        final List<BaseItem> entries = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = mDatabaseHelper.getReadableDatabase().query(
                    "tbl_favorite_item",
                    null,
                    (TextUtils.isEmpty(selection) ? "" : selection + " AND ")
                            + "user_id='" + userId + "'",
                    selectionArgs, "group_id", null, null);

            // The casts below always hold, because entry is created as a MusicItem on each pass.
            while (cursor != null && cursor.moveToNext()) {
                entry = new MusicItem();
                ((MusicItem) entry).setComposerId(cursor.getString(cursor.getColumnIndex("composer_id")));
                ((MusicItem) entry).setComposerName(cursor.getString(cursor.getColumnIndex("composer_name")));
                ((MusicItem) entry).setComposerImgURL(cursor.getString(cursor.getColumnIndex("composer_image_url")));
                ((MusicItem) entry).setVariousArtist(cursor.getInt(cursor.getColumnIndex("is_various")) > 0);
                // group_id is written both as the generic id and as the group id, so group entries
                // can be told apart by group.
                entry.setId(cursor.getString(cursor.getColumnIndex("group_id")));
                entry.setGroupId(cursor.getString(cursor.getColumnIndex("group_id")));
                entry.setGroupName(cursor.getString(cursor.getColumnIndex("group_name")));
                entry.setTitle(cursor.getString(cursor.getColumnIndex("group_name")));
                entry.setImageURL(cursor.getString(cursor.getColumnIndex("group_image")));
                entry.setPaid(cursor.getInt(cursor.getColumnIndex("is_paid")) > 0);
                entry.setPrice(cursor.getString(cursor.getColumnIndex("item_price")));
                entry.setCurrency(cursor.getString(cursor.getColumnIndex("item_currency")));
                ArrayList<UseType> useTypes = Utilities.createUseType(cursor.getString(cursor.getColumnIndex("playlist_use_type")));
                entry.setUseTypes(useTypes);
                entries.add(entry);
            }

        } catch (Exception e) {
            SamLogger.error(TAG, "Exception", e);
        } finally {
            closeResources(cursor);
        }
        return entries;
    }

    /**
     * Rows written with is_synced 0 come back in full form, since getFavoriteItemList copies every
     * column that updateList later writes back.
     */
    protected List<FavoriteItem> getNonSynced() {
        return getFavoriteItemList("is_synced=?", new String[]{"0"});
    }
}
