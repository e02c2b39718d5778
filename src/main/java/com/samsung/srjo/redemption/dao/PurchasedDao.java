/*
 * Reads and writes the current user's purchase records in the SQLite table
 * tbl_purchased_item_info. Every read adds a user_id condition to the caller's selection. It then
 * maps each cursor row either to a PurchasedItem that carries sync state, or to a BaseItem
 * subclass shaped for display, including one-row-per-group and one-row-per-composer summaries
 * built with GROUP BY. Server changes come in through updateList, which applies them item by item
 * through the shared SyncDao instance, holding new rows back for a single batch insert.
 * getInstance runs initUserId on every call, before it returns the shared instance.
 */
package com.samsung.srjo.redemption.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.enums.UpdateStatus;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.LibraryAttribute;
import com.samsung.srjo.redemption.model.MagazineItem;
import com.samsung.srjo.redemption.model.MusicItem;
import com.samsung.srjo.redemption.model.PurchasedItem;
import com.samsung.srjo.redemption.model.RingtoneItem;
import com.samsung.srjo.redemption.utilities.SamLogger;
import com.samsung.srjo.redemption.utilities.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PurchasedDao extends SyncDao {
    protected static final String TAG = PurchasedDao.class.getSimpleName();

    /**
     * Shared instance, created lazily by the first getInstance call and reused by every later
     * call.
     */
    protected static PurchasedDao instance = null;

    /**
     * Synchronized, so concurrent first calls still create only one instance; initUserId runs on
     * every call, not just on creation.
     */
    public static synchronized PurchasedDao getInstance() {
        if (instance == null) {
            instance = new PurchasedDao();
        }
        initUserId();
        return instance;
    }

    /**
     * Applies a batch of server-side changes. ADD items are inserted, or written over an existing
     * ADD row; DELETE items remove their rows. Items with any other status only go through the
     * duplicate cleanup. An empty list returns before touching the database.
     */
    protected void updateList(List<PurchasedItem> newList) {
        if (newList.isEmpty()) {
            return;
        }
        List<ContentValues> list = new ArrayList<ContentValues>();
        for (PurchasedItem item : newList) {

            // Runs before the status check, so even a DELETE item first trims its ADD rows down to
            // one; the later lookup for ADD items then finds at most that one row.
            deleteDuplicateItem(item.getItemId());

            if (item.getUpdateStatus() == UpdateStatus.ADD) {
                // Incoming ADD items came from the server, so they are stored as already synced
                // and getNonSynced will not return them.
                item.setSynced(true);
                item.setUpdateStatus(UpdateStatus.ADD);
                // Looks for an ADD row this user already has for the same item id, to choose
                // between insert and update.
                PurchasedItem purchaseItem = getPurchasedItem("item_id=? AND update_status=?", new String[] {
                        item.getItemId(),
                        String.valueOf(UpdateStatus.ADD.id)
                });
                // No stored row, so the values are queued and inserted together after the loop
                // rather than one insert per item.
                if (purchaseItem == null) {
                    list.add(item.getContentValues());
                } else {
                    // The stored row's id is copied onto the incoming item before its values are
                    // built for the update.
                    item.setId(purchaseItem.getId());
                    // The where clause matches on item_id alone, escaped with sqlEscapeString, so
                    // every row with that item id gets the new values.
                    SyncDao.getInstance().updateItem(
                            "tbl_purchased_item_info",
                            "item_id" + "=" + DatabaseUtils.sqlEscapeString(item.getItemId()),
                            item.getContentValues());
                }
            } else if (item.getUpdateStatus() == UpdateStatus.DELETE) {
                // Removes every row with this item id, whatever its update status.
                SyncDao.getInstance().deleteItem(
                        "tbl_purchased_item_info",
                        "item_id" + "=" + DatabaseUtils.sqlEscapeString(item.getItemId()));
            }
        }

        // The batch insert happens only after every item has been handled, so rows queued earlier
        // in the loop are not yet in the table while later items are processed.
        if (!list.isEmpty()) {
            SyncDao.getInstance().addItemMultiple("tbl_purchased_item_info", list);
        }
    }

    /**
     * Deletes all but one of this user's ADD rows for the given item id, by primary key.
     */
    private void deleteDuplicateItem(String itemId) {
        List<PurchasedItem> itemList = getPurchasedItems("item_id=? AND update_status=?",
                new String[] {
                        itemId, String.valueOf(UpdateStatus.ADD.id)
                });

        // No matching rows means nothing to trim; a single row also passes through, since the loop
        // bound size - 1 is then zero.
        if (itemList.isEmpty()) {
            return;
        }

        // keep only the last matching row
        for (int i = 0; i < itemList.size() - 1; i++) {
            // With three matching rows the loop deletes indices 0 and 1 and leaves index 2, the
            // last one in cursor order.
            PurchasedItem item = itemList.get(i);
            SyncDao.getInstance().deleteItem("tbl_purchased_item_info",
                    BaseColumns._ID + "=" + item.getId());
        }
    }

    /**
     * Returns the first matching row with only its row id, sync flag, update status and server id
     * filled in. It returns null when nothing matches or the query throws.
     */
    public PurchasedItem getPurchasedItem(String selection, String[] selectionArgs) {
        PurchasedItem object = null;

        Cursor cursor = null;

        try {

            SQLiteDatabase database = mDatabaseHelper.getReadableDatabase();

            // The user filter is appended as a quoted literal. For example, selection "item_id=?"
            // becomes "item_id=? AND user_id='<current user id>'", and an empty or null selection
            // becomes the user filter alone.
            String usedSelection = TextUtils.isEmpty(selection) ?
                    "user_id" + "=" + "\'" + userId + "\'" :
                    (selection + " AND " + "user_id" + "=" + "\'" + userId
                            + "\'");

            cursor = database.query("tbl_purchased_item_info",
                    null, usedSelection, selectionArgs, null, null, null);

            if (cursor != null) {
                // moveToFirst followed by break means at most one row is read; an empty cursor
                // leaves object null.
                while (cursor.moveToFirst()) {
                    object = new PurchasedItem();
                    object.setId(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
                    object.setSynced(cursor.getInt(cursor
                            .getColumnIndex("is_synced")) == 1 ? true
                            : false);
                    object.setUpdateStatus(cursor.getInt(cursor
                            .getColumnIndex("update_status")));
                    object.setServerId(cursor.getString(cursor
                            .getColumnIndex("server_id")));
                    break;
                }
            }
        } catch (Exception ex) {
            // Failures are logged and swallowed, so callers see null just as if no row matched.
            SamLogger.error(TAG, "Exception getPurchasedItemList ", ex);
        } finally {

            // close cursor
            closeResources(cursor);
        }
        // Non-null only when a row was found and read before any exception.
        return object;
    }

    /**
     * Same user-scoped query and the same four columns as getPurchasedItem, but collects every
     * matching row. On no match or on an exception it returns an empty or partial list rather than
     * null.
     */
    public List<PurchasedItem> getPurchasedItems(String selection, String[] selectionArgs) {
        List<PurchasedItem> list = new ArrayList<PurchasedItem>();
        Cursor cursor = null;

        try {

            SQLiteDatabase database = mDatabaseHelper.getReadableDatabase();

            String usedSelection = TextUtils.isEmpty(selection) ?
                    "user_id" + "=" + "\'" + userId + "\'" :
                    (selection + " AND " + "user_id" + "=" + "\'" + userId
                            + "\'");

            cursor = database.query("tbl_purchased_item_info",
                    null, usedSelection, selectionArgs, null, null, null);

            if (cursor != null) {
                // moveToNext from the initial position before the first row visits each row
                // exactly once.
                while (cursor.moveToNext()) {
                    PurchasedItem object = new PurchasedItem();
                    object.setId(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
                    object.setSynced(cursor.getInt(cursor
                            .getColumnIndex("is_synced")) == 1 ? true
                            : false);
                    object.setUpdateStatus(cursor.getInt(cursor
                            .getColumnIndex("update_status")));
                    object.setServerId(cursor.getString(cursor
                            .getColumnIndex("server_id")));
                    list.add(object);
                }
            }
        } catch (Exception ex) {
            SamLogger.error(TAG, "Exception getPurchasedItemList ", ex);
        } finally {

            // close cursor
            closeResources(cursor);
        }

        return list;
    }

    /**
     * Builds fully populated PurchasedItem records for every matching row of the current user.
     * getNonSynced uses it to find rows still to be sent.
     */
    public List<PurchasedItem> getPurchasedItemList(String selection, String[] selectionArgs) {
        List<PurchasedItem> list = new ArrayList<PurchasedItem>();
        Cursor cursor = null;

        try {

            SQLiteDatabase database = mDatabaseHelper.getReadableDatabase();

            String usedSelection = TextUtils.isEmpty(selection) ?
                    "user_id" + "=" + "\'" + userId + "\'" :
                    (selection + " AND " + "user_id" + "=" + "\'" + userId
                            + "\'");

            cursor = database.query("tbl_purchased_item_info",
                    null, usedSelection, selectionArgs, null, null, null);

            // A null cursor yields an empty list; the finally block still runs closeResources on
            // it.
            if (cursor == null) {
                return list;
            }
            while (cursor.moveToNext()) {
                PurchasedItem object = new PurchasedItem();
                object.setId(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
                object.setMediaType(MediaType.from(cursor.getInt(cursor
                        .getColumnIndex("media_type"))));
                // The sync flag counts as true only for exactly 1, while the paid and
                // group-deleted flags below count as true for any positive value.
                object.setSynced(cursor.getInt(cursor
                        .getColumnIndex("is_synced")) == 1 ? true : false);
                object.setComposerName(cursor.getString(cursor
                        .getColumnIndex("composer_name")));
                object.setComposerId(cursor.getString(cursor
                        .getColumnIndex("composer_id")));
                object.setComposerImageUrl(cursor.getString(cursor
                        .getColumnIndex("composer_image_url")));
                object.setGroupId(cursor.getString(cursor
                        .getColumnIndex("group_id")));
                object.setGroupName(cursor.getString(cursor
                        .getColumnIndex("group_name")));
                object.setGroupImageURL(cursor.getString(cursor
                        .getColumnIndex("group_image")));
                object.setItemId(cursor.getString(cursor
                        .getColumnIndex("item_id")));
                object.setItemSize(cursor.getLong(cursor
                        .getColumnIndex("item_size")));
                object.setItemLength(cursor.getString(cursor
                        .getColumnIndex("item_length")));
                object.setItemName(cursor.getString(cursor
                        .getColumnIndex("item_name")));
                object.setItemType(cursor.getInt(cursor
                        .getColumnIndex("item_type")));

                object.setPaid(cursor.getInt(cursor
                        .getColumnIndex("is_paid")) > 0);

                object.setGroupDeleted(cursor.getInt(cursor
                        .getColumnIndex("group_deleted")) > 0);
                object.setPrice(cursor.getString(cursor
                        .getColumnIndex("item_price")));
                object.setCurrency(cursor.getString(cursor
                        .getColumnIndex("item_currency")));
                // Use types are stored as strings and turned back into objects by
                // Utilities.createUseType, separately for the item and for its group.
                object.setUseTypes(Utilities.createUseType(cursor.getString(cursor
                        .getColumnIndex("playlist_use_type"))));
                object.setGroupUseTypes(Utilities.createUseType(cursor.getString(cursor
                        .getColumnIndex("group_use_type"))));
                object.setCoverUrl(cursor.getString(cursor
                        .getColumnIndex("cover_url")));

                // stored as "[a,b,...]"
                String strLink = cursor.getString(cursor
                        .getColumnIndex("sample_link"));
                // Null or empty text leaves the sample links unset instead of setting an empty
                // list.
                if (!TextUtils.isEmpty(strLink)) {
                    strLink = strLink.replace("[", "").replace("]", "");
                    // "[a,b]" loses its brackets to become "a,b", then splits into ["a","b"].
                    // Whitespace after a comma is kept, so "[a, b]" gives "a" and " b".
                    ArrayList<String> sampleLink = new ArrayList<String>(Arrays.asList(strLink
                            .split(",")));
                    object.setSampleLink(sampleLink);
                }

                object.setUpdateStatus(cursor.getInt(cursor
                        .getColumnIndex("update_status")));
                object.setServerId(cursor.getString(cursor
                        .getColumnIndex("server_id")));
                list.add(object);
            }
        } catch (Exception ex) {
            SamLogger.error(TAG, "Exception getPurchasedItemList ", ex);
        } finally {

            // close cursor
            closeResources(cursor);
        }

        return list;
    }

    /**
     * Builds display items of the requested media type with optional paging. The BaseItem id is
     * set from item_id, not from the table's row id.
     */
    public List<BaseItem> getPurchasedItems(String selection,
            String[] selectionArgs, MediaType type, int limit, int offset) {
        List<BaseItem> list = new ArrayList<BaseItem>();

        Cursor cursor = null;

        try {

            SQLiteDatabase database = mDatabaseHelper.getReadableDatabase();

            String usedSelection = TextUtils.isEmpty(selection) ?
                    "user_id" + "=" + "\'" + userId + "\'" :
                    (selection + " AND " + "user_id" + "=" + "\'" + userId
                            + "\'");

            // Zero for both limit and offset means no paging; any other pair pages the results.
            if (limit == 0 && offset == 0) {
                cursor = database.query("tbl_purchased_item_info",
                        null, usedSelection, selectionArgs, null, null, null);
            } else {
                // The limit string puts the offset first, which SQLite reads as offset then count.
                // offset 20 and limit 10 give "20,10", meaning skip 20 rows and return the next
                // 10.
                cursor = database.query("tbl_purchased_item_info",
                        null, usedSelection, selectionArgs, null, null, null, offset + ","
                                + limit);
            }

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    BaseItem object = null;
                    // The media type argument, not a stored column, decides which subclass each
                    // row becomes.
                    if (type == MediaType.AUDIO) {
                        object = new MusicItem();
                    } else if (type == MediaType.MAGAZINE) {
                        object = new MagazineItem();
                    } else if (type == MediaType.RINGTONE) {
                        object = new RingtoneItem();
                    }
                    object.setComposerName(cursor.getString(cursor
                            .getColumnIndex("composer_name")));
                    object.setComposerId(cursor.getString(cursor
                            .getColumnIndex("composer_id")));
                    object.setComposerImgURL(cursor.getString(cursor
                            .getColumnIndex("composer_image_url")));
                    object.setGroupId(cursor.getString(cursor
                            .getColumnIndex("group_id")));
                    object.setGroupName(cursor.getString(cursor
                            .getColumnIndex("group_name")));
                    object.setImageURL(cursor.getString(cursor
                            .getColumnIndex("group_image")));
                    object.setCoverURL(cursor.getString(cursor
                            .getColumnIndex("cover_url")));
                    String sampleLink = cursor.getString(cursor
                            .getColumnIndex("sample_link"));

                    if (!TextUtils.isEmpty(sampleLink)) {
                        sampleLink = sampleLink.replace("[", "").replace("]", "");
                        ArrayList<String> sampleLinkList = new ArrayList<String>(
                                Arrays.asList(sampleLink.split(",")));
                        object.setSampleLink(sampleLinkList);
                        // magazines use the first sample link as cover
                        if (object instanceof MagazineItem) {
                            MagazineItem magazineItem = (MagazineItem)object;
                            // A magazine's cover URL is the first sample link. This runs only
                            // inside the non-empty branch, where split has produced at least one
                            // element.
                            magazineItem.setMagazineCoverURL(magazineItem.getSampleLink().get(0));
                        }
                    }

                    // Only audio and ringtone items read a length; audio alone also reads the
                    // various-artists flag. Magazines use neither column.
                    if (type == MediaType.AUDIO) {
                        ((MusicItem)object).setLength(cursor.getString(cursor
                                .getColumnIndex("item_length")));
                        ((MusicItem)object).setVariousArtist(cursor.getInt(cursor
                                .getColumnIndex("is_various")) > 0);
                    } else if (type == MediaType.RINGTONE) {
                        ((RingtoneItem)object).setLength(cursor.getString(cursor
                                .getColumnIndex("item_length")));
                    }

                    object.setId(cursor.getString(cursor
                            .getColumnIndex("item_id")));
                    object.setSize(cursor.getLong(cursor
                            .getColumnIndex("item_size")));
                    object.setTitle(cursor.getString(cursor
                            .getColumnIndex("item_name")));
                    object.setPaid(cursor.getInt(cursor
                            .getColumnIndex("is_paid")) > 0);
                    object.setPrice(cursor.getString(cursor
                            .getColumnIndex("item_price")));
                    object.setCurrency(cursor.getString(cursor
                            .getColumnIndex("item_currency")));
                    object.setUseTypes(Utilities.createUseType(cursor.getString(cursor
                            .getColumnIndex("playlist_use_type"))));
                    list.add(object);
                }
            }
        } catch (Exception ex) {
            SamLogger.error(TAG, "Exception getPurchasedItemList ", ex);
        } finally {

            // close cursor
            closeResources(cursor);
        }

        return list;
    }

    /**
     * Returns one music item per group_id among this user's matching purchases, marked with the
     * PURCHASE library attribute.
     */
    public List<BaseItem> getPurchasedGroupItems(String selection, String[] selectionArgs) {
        List<BaseItem> list = new ArrayList<BaseItem>();

        Cursor cursor = null;
        BaseItem object = null;

        try {

            SQLiteDatabase database = mDatabaseHelper.getReadableDatabase();

            String usedSelection = TextUtils.isEmpty(selection) ?
                    "user_id" + "=" + "\'" + userId + "\'" :
                    (selection + " AND " + "user_id" + "=" + "\'" + userId
                            + "\'");

            // Grouping by group_id collapses each group to one result row. SQLite takes the other,
            // non-aggregated columns such as item_size and download_status from one row of the
            // group; they are not summed or combined.
            cursor = database.query("tbl_purchased_item_info",
                    null, usedSelection, selectionArgs, "group_id", null,
                    null);

            if (cursor == null) {
                return list;
            }

            while (cursor.moveToNext()) {

                object = new MusicItem();
                // The group id becomes the item's own id, and it is copied into the group id
                // below, so both fields hold the same value.
                object.setId(cursor.getString(cursor
                        .getColumnIndex("group_id")));
                object.setTitle(cursor.getString(cursor
                        .getColumnIndex("group_name")));
                object.setSize(cursor.getLong(cursor
                        .getColumnIndex("item_size")));

                ((MusicItem)object).setLength(cursor.getString(cursor
                        .getColumnIndex("item_length")));
                ((MusicItem)object).setVariousArtist(cursor.getInt(cursor
                        .getColumnIndex("is_various")) > 0);
                object.setComposerId(cursor.getString(cursor
                        .getColumnIndex("composer_id")));
                object.setComposerName(cursor.getString(cursor
                        .getColumnIndex("composer_name")));
                object.setComposerImgURL(cursor.getString(cursor
                        .getColumnIndex("composer_image_url")));

                object.setGroupId(object.getId());
                object.setGroupName(cursor.getString(cursor
                        .getColumnIndex("group_name")));
                object.setImageURL(cursor.getString(cursor
                        .getColumnIndex("group_image")));
                // Groups have no separate cover column here, so the cover URL reuses the group
                // image.
                object.setCoverURL(object.getImageURL());
                object.setPaid(cursor.getInt(cursor
                        .getColumnIndex("is_paid")) > 0);
                object.setPrice(cursor.getString(cursor
                        .getColumnIndex("item_price")));
                object.setCurrency(cursor.getString(cursor
                        .getColumnIndex("item_currency")));
                // Uses the group's use types rather than the per-item playlist_use_type column.
                object.setUseTypes(Utilities.createUseType(cursor.getString(cursor
                        .getColumnIndex("group_use_type"))));

                object.setDownloadStatus(DownloadStatus.getById(cursor.getInt(cursor
                        .getColumnIndex("download_status"))));
                object.addLibraryAttribute(LibraryAttribute.PURCHASE);
                list.add(object);
            }
        } catch (Exception ex) {
            SamLogger.error(TAG, "Exception", ex);
        } finally {

            // close cursor
            closeResources(cursor);
        }

        return list;
    }

    /**
     * Returns one music item per composer_id among this user's matching purchases, so a composer
     * with several purchased items appears once.
     */
    public List<BaseItem> getPurchasedComposerItems(String selection, String[] selectionArgs) {
        List<BaseItem> list = new ArrayList<BaseItem>();

        Cursor cursor = null;
        BaseItem object = null;

        try {

            SQLiteDatabase database = mDatabaseHelper.getReadableDatabase();

            String usedSelection = TextUtils.isEmpty(selection) ?
                    "user_id" + "=" + "\'" + userId + "\'" :
                    (selection + " AND " + "user_id" + "=" + "\'" + userId
                            + "\'");

            // GROUP BY composer_id collapses the rows; the name and image come from one row of
            // each composer group.
            cursor = database.query("tbl_purchased_item_info",
                    null, usedSelection, selectionArgs, "composer_id",
                    null, null);

            if (cursor == null) {
                return list;
            }

            while (cursor.moveToNext()) {

                object = new MusicItem();
                object.setId(cursor.getString(cursor
                        .getColumnIndex("composer_id")));
                object.setTitle(cursor.getString(cursor
                        .getColumnIndex("composer_name")));
                object.setComposerId(cursor.getString(cursor
                        .getColumnIndex("composer_id")));
                object.setComposerName(cursor.getString(cursor
                        .getColumnIndex("composer_name")));
                object.setComposerImgURL(cursor.getString(cursor
                        .getColumnIndex("composer_image_url")));
                // The composer image doubles as the item's display image, and the composer id
                // serves as the item id.
                object.setImageURL(object.getComposerImgURL());
                object.addLibraryAttribute(LibraryAttribute.PURCHASE);

                list.add(object);
            }
        } catch (Exception ex) {
            SamLogger.error(TAG, "Exception", ex);
        } finally {

            // close cursor
            closeResources(cursor);
        }

        return list;
    }

    /**
     * Returns this user's rows whose is_synced column is 0, fully populated through
     * getPurchasedItemList. Rows inserted by updateList are marked synced, so they do not show up
     * here.
     */
    protected List<PurchasedItem> getNonSynced() {
        return getPurchasedItemList("is_synced" + "=?", new String[] {
                "0"
        });
    }
}
