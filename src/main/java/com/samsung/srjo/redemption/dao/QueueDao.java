/*
 * Reads and writes the tbl_queue table of the local SQLite database through one process-wide
 * instance. getInstance creates that instance on first use and fills the static userId from the
 * account manager, so queue reads are filtered to that account. getQueueItems turns each of the
 * user's rows into a Queue model, optionally paged. addItemMultiple inserts prepared rows inside
 * one transaction, and deleteTable empties the table. Each method opens its own DatabaseHelper and
 * logs failures instead of throwing them.
 */
package com.samsung.srjo.redemption.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.DownloadSource;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.model.Queue;
import com.samsung.srjo.redemption.utilities.SamLogger;
import com.samsung.srjo.redemption.utilities.SamsungAccountManager;
import com.samsung.srjo.redemption.utilities.Utilities;

import java.util.ArrayList;
import java.util.List;

public class QueueDao {

    private static final String TAG = "QueueDao";
    private static QueueDao instance;
    /**
     * Encrypted account value used to filter queue reads; it is set only while still null, so once
     * set it keeps that first value.
     */
    private static String userId;

    /**
     * Synchronized so concurrent first calls cannot build two instances; initUserId runs on every
     * call, so a null userId is fetched again on the next call.
     */
    public static synchronized QueueDao getInstance() {
        if (instance == null) {
            instance = new QueueDao();
        }
        initUserId();
        return instance;
    }

    private static void initUserId() {
        if (userId == null) {
            userId = SamsungAccountManager.getInstance().getEncryptedSamsungAccount();
        }
    }

    private void closeResources(Cursor cursor) {
        if (cursor != null) cursor.close();
    }

    /**
     * Returns an empty list, never null, when nothing matches or the query fails; a failure
     * partway through returns the rows mapped so far. No orderBy is passed, so row order is
     * whatever SQLite yields.
     */
    public List<Queue> getQueueItems(int limit, int offset) {
        List<Queue> items = new ArrayList<>();
        Cursor cursor = null;
        try {
            DatabaseHelper helper = new DatabaseHelper(Redemption.getInstance());
            SQLiteDatabase db = helper.getReadableDatabase();
            String selection = "user_id=?";
            String[] selectionArgs = new String[]{String.valueOf(userId)};
            // Paging is skipped only when both are zero; otherwise the limit string is
            // "offset,limit", e.g. limit 20 and offset 40 give "40,20", which skips 40 rows and
            // returns up to 20, while limit 0 with offset 10 gives "10,0" and returns no rows.
            if (limit == 0 && offset == 0)
                cursor = db.query("tbl_queue", null, selection, selectionArgs, null, null, null);
            else
                cursor = db.query("tbl_queue", null, selection, selectionArgs, null, null, null, offset + "," + limit);

            while (cursor != null && cursor.moveToNext()) {
                Queue item = new Queue();

                item.setId(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
                // Both the queue id and the item order are read from the item_order column.
                item.setQueueId(cursor.getInt(cursor.getColumnIndex("item_order")));
                item.setPlayListId(cursor.getString(cursor.getColumnIndex("playlist_id")));
                item.setComposerId(cursor.getString(cursor.getColumnIndex("composer_id")));
                item.setComposerName(cursor.getString(cursor.getColumnIndex("composer_name")));
                item.setComposerImageUrl(cursor.getString(cursor.getColumnIndex("composer_image_url")));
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
                // The stored use-type text is converted by Utilities.createUseType.
                item.setUseTypes(Utilities.createUseType(cursor.getString(cursor.getColumnIndex("playlist_use_type"))));
                // is_paid is stored as an integer; any value above zero counts as paid.
                item.setPaid(cursor.getInt(cursor.getColumnIndex("is_paid")) > 0);
                item.setPrice(cursor.getString(cursor.getColumnIndex("item_price")));
                item.setCurrency(cursor.getString(cursor.getColumnIndex("item_currency")));
                item.setStoreItemId(cursor.getString(cursor.getColumnIndex("store_item_id")));

                // Status and source are stored as integer ids and mapped back to enum values by
                // getById.
                item.setDownloadStatus(DownloadStatus.getById(cursor.getInt(cursor.getColumnIndex("download_status"))));
                item.setDownloadSource(DownloadSource.getById(cursor.getInt(cursor.getColumnIndex("download_source"))));

                items.add(item);
            }

        } catch (Exception e) {
            SamLogger.error(TAG, "Exception", e);
        } finally {
            // Runs on success and failure alike, so the cursor is closed whenever the query
            // produced one.
            closeResources(cursor);
        }
        return items;
    }

    /*add item into queue*/
    public void addItemMultiple(List<ContentValues> contentValues) {
        // Each ContentValues becomes one row; SQLiteDatabase.insert reports a rejected row by
        // returning -1 rather than throwing, so such a row is skipped and the loop goes on.
        SQLiteDatabase db = null;
        try {
            DatabaseHelper helper = new DatabaseHelper(Redemption.getInstance());
            db = helper.getWritableDatabaseInternal();
            // One transaction groups all inserts into a single commit instead of one commit per
            // row.
            db.beginTransaction();
            for (ContentValues cv : contentValues) {
                db.insert("tbl_queue", null, cv);
            }
        } catch (Exception e) {
            SamLogger.error(TAG, "addItemMultiple() called with: tableName = [tbl_queue], contentValues = [" + contentValues + "]", e);
        } finally {
            // db is null only when opening the database failed, in which case no transaction was
            // begun and there is nothing to end.
            if (db != null) {
                // Runs in finally, so rows inserted before an exception are committed as well.
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            closeResources(null);
        }
    }

    public void deleteTable() {
        SQLiteDatabase db = null;
        try {
            DatabaseHelper helper = new DatabaseHelper(Redemption.getInstance());
            db = helper.getWritableDatabaseInternal();
            // A null where clause deletes every row of tbl_queue, whatever its user_id.
            db.delete("tbl_queue", null, null);
        } catch (Exception e) {
            SamLogger.error(TAG, "deleteTable() called with: tableName = [tbl_queue]", e);
        } finally {
            closeResources(null);
        }
    }
}
