/*
 * Keeps a per-account history of accessed media items in the SQLite table tbl_history_item_info
 * and serves it back as model objects, newest access first. Every read and delete adds a user_id
 * condition to the caller's where clause, so callers pass only their own filter and arguments.
 * Local adds are stored as unsynced ADD rows, and deleteHistory marks rows as unsynced DELETE on a
 * background thread; getNonSynced returns those rows, and updateList applies an incoming list by
 * collapsing duplicate ADD rows, then updating, inserting or removing. Database access goes
 * through the inherited mDatabaseHelper, with closeResources called after each operation.
 */
package com.samsung.srjo.redemption.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.ListenOfflineStatus;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.enums.ReadingDirection;
import com.samsung.srjo.redemption.enums.UpdateStatus;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.HistoryItem;
import com.samsung.srjo.redemption.model.MagazineItem;
import com.samsung.srjo.redemption.model.MusicItem;
import com.samsung.srjo.redemption.model.RingtoneItem;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.CustomThread;
import com.samsung.srjo.redemption.utilities.SamLogger;
import com.samsung.srjo.redemption.utilities.SamsungAccountManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.view.civ.OfflineDownloader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HistoryDao extends SyncDao {
    protected static final String TAG = "HistoryDao";
    /**
     * Lazily created by getInstance; the synchronized accessor keeps concurrent first calls from
     * building two instances.
     */
    protected static HistoryDao instance = null;

    /**
     * Returns the single instance of this class
     *
     * @return the shared HistoryDao
     */
    public synchronized static HistoryDao getInstance() {
        if (instance == null)
            instance = new HistoryDao();
        // initUserId runs on every call, not only when the instance is created.
        initUserId();

        return instance;
    }


    /**
     * Deletes the current user's history rows matching the given clause
     */
    protected int delete(final String where, final String[] args) {
        // Stays 0 when the delete throws, so callers cannot tell a failure from a delete that
        // matched no rows.
        int rowsDeleted = 0;
        try {
            SQLiteDatabase db = mDatabaseHelper.getWritableDatabaseInternal();
            // An empty where gives only the user filter; "item_id=?" becomes "item_id=? AND
            // user_id='<id>'". args must bind only the placeholders in the caller's part.
            String clause = TextUtils.isEmpty(where) ? "user_id='" + userId + "'" :
                    where + " AND user_id='" + userId + "'";
            rowsDeleted = db.delete("tbl_history_item_info", clause, args);
        } catch (Exception e) {
            SamLogger.error(TAG, "Exception", e);
        } finally {
            closeResources(null);
        }
        return rowsDeleted;
    }

    /** this method delete the history item
     * @param item
     */
    private void deleteHistoryItem(HistoryItem item) {
        // Removes every row of this item for the current user, whatever its sync or update status.
        delete("item_id=?",
                new String[] { String.valueOf(item.getItemId()) });
    }

    /**
     * add an item to the history table
     *
     * @param item
     */
    public void addHistoryItem(HistoryItem item) {
        try {
            SQLiteDatabase db = mDatabaseHelper.getWritableDatabaseInternal();
            // Deleting first makes a repeat access replace the item's row instead of adding a
            // second one.
            deleteHistoryItem(item);
            // Unsynced rows are what getNonSynced returns for upload; a pull (updateList) and the
            // ADD lookups read the row back only as an ADD.
            item.setSynced(false);
            item.setUpdateStatus(UpdateStatus.ADD);
            // Content values are built after the two flags are set, so the inserted row carries
            // is_synced false and the ADD status.
            ContentValues values = item.getContentValues();
            db.insert("tbl_history_item_info", null, values);
            // audio items don't broadcast a history change
            if(item.getMediaType()!= MediaType.AUDIO)
                AppBroadcastManager.getInstance().sendBroadcast("com.samsung.srjo.redemption.add_history");
        } catch (Exception e) {
            // Errors are logged and swallowed; no broadcast is sent when the insert path throws.
            SamLogger.error(TAG, "Exception::AddHistoryItem", e);
        } finally {
            closeResources(null);
        }
    }

    /**
     * Maps every matching row of the current user into a fully populated HistoryItem, newest
     * access first; returns an empty list when nothing matches or the query throws.
     */
    private List<HistoryItem> getHistoryItemList(final String where, final String[] args) {
        Cursor cursor = null;
        List<HistoryItem> historyItems = new ArrayList<>();
        try {
            SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

            // The user id comes from the account manager's encrypted account on each query, not
            // from the shared userId field.
            String userId = SamsungAccountManager.getInstance().getEncryptedSamsungAccount();
            String clause = TextUtils.isEmpty(where) ? "user_id='" + userId + "'" :
                    where + " AND user_id='" + userId + "'";
            cursor = db.query("tbl_history_item_info", null, clause,
                    args, null, null, "access_time DESC");
            if (cursor != null) {
                // looping through all rows and adding to list
                while (cursor.moveToNext()) {
                    HistoryItem temp = new HistoryItem();
                    temp.setId(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
                    temp.setAccessTime(cursor.getLong(cursor.getColumnIndex("access_time")));
                    temp.setAccessType(cursor.getInt(cursor.getColumnIndex("access_type")));
                    temp.setMediaType(MediaType.from(cursor.getInt(cursor.getColumnIndex("media_type"))));
                    // is_synced must be exactly 1 to read as true, while is_paid and is_various
                    // treat any positive value as true.
                    temp.setSynced(cursor.getInt(cursor.getColumnIndex("is_synced")) == 1);
                    temp.setComposerName(cursor.getString(cursor.getColumnIndex("composer_name")));
                    temp.setComposerId(cursor.getString(cursor.getColumnIndex("composer_id")));
                    temp.setComposerImageUrl(cursor.getString(cursor.getColumnIndex("composer_image_url")));
                    temp.setGroupId(cursor.getString(cursor.getColumnIndex("group_id")));
                    temp.setGroupName(cursor.getString(cursor.getColumnIndex("group_name")));
                    temp.setGroupImageURL(cursor.getString(cursor.getColumnIndex("group_image")));
                    temp.setItemId(cursor.getString(cursor.getColumnIndex("item_id")));
                    temp.setItemSize(cursor.getLong(cursor.getColumnIndex("item_size")));
                    temp.setItemLength(cursor.getString(cursor.getColumnIndex("item_length")));
                    temp.setItemName(cursor.getString(cursor.getColumnIndex("item_name")));
                    temp.setItemType(cursor.getInt(cursor.getColumnIndex("item_type")));
                    temp.setPaid(cursor.getInt(cursor.getColumnIndex("is_paid")) > 0);
                    temp.setPrice(cursor.getString(cursor.getColumnIndex("item_price")));
                    temp.setCurrency(cursor.getString(cursor.getColumnIndex("item_currency")));
                    temp.setUseTypes(Utilities.createUseType(cursor.getString(cursor.getColumnIndex("use_type"))));
                    temp.setCoverUrl(cursor.getString(cursor.getColumnIndex("cover_url")));
                    // sample_link holds a bracketed comma list: "[a,b]" loses its brackets to
                    // "a,b" and splits into ["a","b"]. A null or empty value leaves the sample
                    // link unset.
                    String str= cursor.getString(cursor.getColumnIndex("sample_link"));
                    if (!TextUtils.isEmpty(str)) {
                        str = str.replace("[", "").replace("]", "");
                        String[] arrTemp = str.split(",");
                        temp.setSampleLink(new ArrayList(Arrays.asList(arrTemp)));
                    }
                    temp.setUpdateStatus(cursor.getInt(cursor.getColumnIndex("update_status")));
                    temp.setIsVarious(cursor.getInt(cursor.getColumnIndex("is_various")) > 0);
                    // reading dir column is read, but LTR is always used here
                    cursor.getInt(cursor.getColumnIndex("reading_dir"));
                    temp.setReadingDirection(ReadingDirection.LTR);
                    historyItems.add(temp);
                }
            }
        } catch (Exception e) {
            SamLogger.error(TAG, "Exception getHistoryItemList ", e);
        } finally {
            closeResources(cursor);
        }
        return historyItems;
    }

    /**
     * Reads only the first row, which is the most recently accessed match, and fills just id, sync
     * flag and update status, which is all updateList needs. Returns null on no match or on error.
     */
    private HistoryItem getHistoryItem(final String where, final String[] args) {
        Cursor cursor = null;
        HistoryItem temp = null;
        try {
            SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

            String userId = SamsungAccountManager.getInstance().getEncryptedSamsungAccount();
            String clause = TextUtils.isEmpty(where) ? "user_id='" + userId + "'" :
                    where + " AND user_id='" + userId + "'";
            cursor = db.query("tbl_history_item_info", null, clause,
                    args, null, null, "access_time DESC");
            if (cursor != null && cursor.moveToFirst()) {
                temp = new HistoryItem();
                temp.setId(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));

                temp.setSynced(cursor.getInt(cursor.getColumnIndex("is_synced")) == 1);

                temp.setUpdateStatus(cursor.getInt(cursor.getColumnIndex("update_status")));
            }
        } catch (Exception e) {
            SamLogger.error(TAG, "Exception getHistoryItemList ", e);
        } finally {
            closeResources(cursor);
        }
        return temp;
    }

    /**
     * Same lightweight mapping as getHistoryItem but for every match, still ordered newest first;
     * deleteDuplicateItem relies on that order.
     */
    private List<HistoryItem> getHistoryItems(final String where, final String[] args) {
        Cursor cursor = null;
        List<HistoryItem> historyItems = new ArrayList<HistoryItem>();
        try {
            SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

            String userId = SamsungAccountManager.getInstance().getEncryptedSamsungAccount();
            String clause = TextUtils.isEmpty(where) ? "user_id='" + userId + "'" :
                    where + " AND user_id='" + userId + "'";
            cursor = db.query("tbl_history_item_info", null, clause,
                    args, null, null, "access_time DESC");
            while (cursor != null && cursor.moveToNext()) {
                HistoryItem temp = new HistoryItem();
                temp.setId(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));

                temp.setSynced(cursor.getInt(cursor.getColumnIndex("is_synced")) == 1);

                temp.setUpdateStatus(cursor.getInt(cursor.getColumnIndex("update_status")));
                historyItems.add(temp);
            }
        } catch (Exception e) {
            SamLogger.error(TAG, "Exception getHistoryItemList ", e);
        } finally {
            closeResources(cursor);
        }
        return historyItems;
    }

    /**
     * Applies a list of items: each one first has its duplicate ADD rows collapsed, then ADD items
     * are updated in place or queued for insert, and DELETE items have their rows removed. Items
     * with any other status get only the duplicate cleanup. An empty list returns at once.
     */
    void updateList(List<HistoryItem> items) {
        if(items.isEmpty())
            return;
        List<ContentValues> list = new ArrayList<>();
        for (HistoryItem item : items) {
            // Runs before the lookup below so getHistoryItem can find at most one ADD row for this
            // item.
            deleteDuplicateItem(item.getItemId());
            if (item.getUpdateStatus() == UpdateStatus.ADD) {
                // Marked synced so getNonSynced does not return the stored row.
                item.setSynced(true);
                item.setUpdateStatus(UpdateStatus.ADD);
                item.setCoverUrl(item.decodeCoverImageUrl(item.getCoverUrl()));
                // The lookup matches only ADD rows, so a row already marked DELETE is not reused
                // here and the item is queued as a new insert.
                HistoryItem i = HistoryDao.getInstance().getHistoryItem("item_id=? AND update_status=?",
                        new String[]{item.getItemId(), String.valueOf(UpdateStatus.ADD.id)});
                if (i == null) {
                    list.add(item.getContentValues());
                } else {
                    item.setId(i.getId());
                    // Reuses the existing row's _id so the stored row is overwritten rather than
                    // duplicated.
                    SyncDao.getInstance().updateItem("tbl_history_item_info", "_id=" + item.getId(), item.getContentValues());
                }
            } else if (item.getUpdateStatus() == UpdateStatus.DELETE) {
                // sqlEscapeString quotes the id, so an id like O'Brien becomes 'O''Brien' inside
                // the clause.
                SyncDao.getInstance().deleteItem("tbl_history_item_info", "item_id=" + DatabaseUtils.sqlEscapeString(String.valueOf(item.getItemId())));
            }
        }
        // New rows go in as one batch at the end, skipped when every ADD item matched an existing
        // row.
        if (!list.isEmpty())
            SyncDao.getInstance().addItemMultiple("tbl_history_item_info", list);
    }

    /**
     * Rows arrive newest first and the loop stops before the last index, so only the
     * oldest-accessed ADD row survives; with three rows indexes 0 and 1 are deleted and 2 is kept.
     * One row leaves the loop with nothing to do.
     */
    private void deleteDuplicateItem(String id) {
        List<HistoryItem> items = getHistoryItems("item_id=? AND update_status=?",
                new String[]{id, String.valueOf(UpdateStatus.ADD.id)});
        if (items.isEmpty())
            return;
        for (int i = 0; i < items.size() - 1; i++) {
            SyncDao.getInstance().deleteItem("tbl_history_item_info", "_id=" + items.get(i).getId());
        }
    }

    /**
     * Returns typed items for display. rowCount and startIndex both 0 mean no limit; otherwise the
     * limit string "startIndex,rowCount" is SQLite's offset,count form, so 20 and 10 skip 20 rows
     * and return up to the next 10.
     */
    public List<BaseItem> getHistoryItems(final String where, final String[] args, MediaType mediaType, int rowCount, int startIndex) {
        Cursor cursor = null;
        List<BaseItem> items = new ArrayList<>();
        try {
            SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

            String userId = SamsungAccountManager.getInstance().getEncryptedSamsungAccount();
            String clause = TextUtils.isEmpty(where) ? "user_id='" + userId + "'" :
                    where + " AND user_id='" + userId + "'";
            if (rowCount == 0 && startIndex == 0)
                cursor = db.query("tbl_history_item_info", null, clause,
                        args, null, null, "access_time DESC");
            else
                cursor = db.query("tbl_history_item_info", null, clause,
                    args, null, null, "access_time DESC",startIndex + "," + rowCount);

            while (cursor != null && cursor.moveToNext()) {
                BaseItem temp =null;
                // The concrete class comes from the mediaType argument, not from each row's
                // media_type column, so callers pass AUDIO, MAGAZINE or RINGTONE with a where
                // clause that selects matching rows.
                if(mediaType ==MediaType.AUDIO){
                    temp = new MusicItem();
                }
                else if(mediaType == MediaType.MAGAZINE){
                    temp = new MagazineItem();
                }
                else if(mediaType == MediaType.RINGTONE){
                    temp = new RingtoneItem();
                }

                temp.setComposerName(cursor.getString(cursor.getColumnIndex("composer_name")));
                temp.setComposerId(cursor.getString(cursor.getColumnIndex("composer_id")));
                temp.setComposerImgURL(cursor.getString(cursor.getColumnIndex("composer_image_url")));
                temp.setGroupId(cursor.getString(cursor.getColumnIndex("group_id")));
                temp.setGroupName(cursor.getString(cursor.getColumnIndex("group_name")));
                temp.setImageURL(cursor.getString(cursor.getColumnIndex("group_image")));
                temp.setCoverURL(cursor.getString(cursor.getColumnIndex("cover_url")));
                String str = cursor.getString(cursor.getColumnIndex("sample_link"));
                if (!TextUtils.isEmpty(str)) {
                    str = str.replace("[", "").replace("]", "");
                    String[] arrTemp = str.split(",");
                    temp.setSampleLink(new ArrayList(Arrays.asList(arrTemp)));
                    // A magazine takes its cover from the first sample link.
                    if (temp instanceof MagazineItem)
                        ((MagazineItem)temp).setMagazineCoverURL(temp.getSampleLink().get(0));
                }

                if (mediaType == MediaType.AUDIO) {
                    ((MusicItem)temp).setLength(cursor.getString(cursor.getColumnIndex("item_length")));
                    ((MusicItem)temp).setVariousArtist(cursor.getInt(cursor.getColumnIndex("is_various")) > 0);
                    ((MusicItem)temp).setTrackNumber(cursor.getInt(cursor.getColumnIndex("track_number")));
                }
                else if(mediaType == MediaType.RINGTONE){
                    ((RingtoneItem)temp).setLength(cursor.getString(cursor.getColumnIndex("item_length")));
                }
                else if (mediaType == MediaType.MAGAZINE) {
                    ((MagazineItem)temp).setReadingDirection(cursor.getInt(cursor.getColumnIndex("reading_dir")) == 1 ? ReadingDirection.LTR : ReadingDirection.RTL);
                }
                temp.setId(cursor.getString(cursor.getColumnIndex("item_id")));
                temp.setSize(cursor.getLong(cursor.getColumnIndex("item_size")));
                temp.setTitle(cursor.getString(cursor.getColumnIndex("item_name")));
                temp.setPaid(cursor.getInt(cursor.getColumnIndex("is_paid")) > 0);
                temp.setPrice(cursor.getString(cursor.getColumnIndex("item_price")));
                temp.setCurrency(cursor.getString(cursor.getColumnIndex("item_currency")));
                temp.setUseTypes(Utilities.createUseType(cursor.getString(cursor.getColumnIndex("use_type"))));
                // Download status is looked up for each row but used only in the audio filter
                // below.
                ListenOfflineStatus downloadStatus = OfflineDownloader.getInstance().getDownloadStatus(temp.getId());

                // Subscribed users get every row, and non-audio rows are always kept; an
                // unsubscribed user sees audio only when it is ON_DEVICE. With 5 audio rows of
                // which 2 are on the device, 2 are returned. Paging runs in the query before this
                // filter, so a page can hold fewer than rowCount items.
                if (Redemption.getInstance().isSubscribed()||mediaType != MediaType.AUDIO) {
                    items.add(temp);
                } else if (!Redemption.getInstance().isSubscribed() && mediaType == MediaType.AUDIO && downloadStatus == ListenOfflineStatus.ON_DEVICE) {
                    items.add(temp);
                }
            }
        } catch (Exception e) {
            SamLogger.error(TAG, "Exception getHistoryItemList ", e);
        } finally {
            closeResources(cursor);
        }
        return items;
    }

    /**
     * Returns the current user's rows with is_synced 0, fully populated, which covers both local
     * ADD rows and rows marked DELETE by deleteHistory.
     */
    List<HistoryItem> getNonSynced() {
        return getHistoryItemList("is_synced=?", new String[]{"0"});
    }

    /**
     * Marks rows as unsynced DELETE instead of removing them, on a background thread. The id
     * selects one item; without it mediaType selects a whole type, and without both an empty where
     * clause is passed. onPostExecute then closes the ringtone dialog and sends the delete_history
     * broadcast.
     */
    public void deleteHistory(final Context context, final String id, final MediaType mediaType) {

        CustomThread thread = new CustomThread() {
            @Override
            protected void doInBackground() {
                try {
                    if (id != null)
                        SyncDao.getInstance().updateItem("tbl_history_item_info",
                                "is_synced=0,update_status=" + UpdateStatus.DELETE.id,
                                "item_id=" + DatabaseUtils.sqlEscapeString(id));
                    else if (mediaType != null)
                        SyncDao.getInstance().updateItem("tbl_history_item_info",
                                "is_synced=0,update_status=" + UpdateStatus.DELETE.id,
                                "media_type=" + mediaType.id);
                    else
                        SyncDao.getInstance().updateItem("tbl_history_item_info",
                                "is_synced=0,update_status=" + UpdateStatus.DELETE.id,
                                "");
                } catch (Exception e) {
                    // Update failures are only printed to the stack trace.
                    e.printStackTrace();
                }
            }

            @Override
            protected void onPostExecute() {

                Utilities.DialogUtils.closeRingtoneDialog(context);
                Bundle bundle = new Bundle();
                bundle.putString("com.samsung.srjo.redemption.delete_history_id", id);
                AppBroadcastManager.getInstance().sendBroadcast("com.samsung.srjo.redemption.delete_history");
            }
        };
        thread.start();

    }

    /**
     * Builds a new HistoryItem from the first matching row of tbl_my_library_info for the shared
     * userId, stamped with the current time, access type 2, MAGAZINE and unsynced. Returns null
     * when nothing matches or the query throws.
     */
    public HistoryItem getMagazineHistoryItem(final String where, final String[] args) {
        Cursor cursor = null;
        HistoryItem temp = null;
        try {
            SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
            String clause = TextUtils.isEmpty(where) ? "user_id='" + userId + "'" :
                    where + " AND user_id='" + userId + "'";
            cursor = db.query("tbl_my_library_info", null, clause,
                    args, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                temp = new HistoryItem();
                temp.setAccessTime(System.currentTimeMillis());
                temp.setAccessType(2);
                temp.setMediaType(MediaType.MAGAZINE);
                temp.setSynced(false);

                temp.setComposerName(cursor.getString(cursor.getColumnIndex("composer_name")));
                temp.setGroupId(cursor.getString(cursor.getColumnIndex("group_id")));
                temp.setGroupName(cursor.getString(cursor.getColumnIndex("group_name")));
                // group_thumb is split on commas without bracket stripping; "a,b" sets the sample
                // links to ["a","b"] and the group image to "a". A null value gives an empty array
                // and leaves both unset.
                String str = cursor.getString(cursor.getColumnIndex("group_thumb"));
                String[] arrTemp = str == null ? new String[0] : str.split(",");
                if (arrTemp.length > 0) {
                    temp.setSampleLink(new ArrayList(Arrays.asList(arrTemp)));
                    temp.setGroupImageURL(arrTemp[0]);
                }
                temp.setItemId(cursor.getString(cursor.getColumnIndex("item_id")));
                temp.setItemSize(cursor.getLong(cursor.getColumnIndex("item_size")));
                temp.setItemLength(cursor.getString(cursor.getColumnIndex("item_length")));
                temp.setItemName(cursor.getString(cursor.getColumnIndex("item_name")));
                temp.setItemType(cursor.getInt(cursor.getColumnIndex("item_type")));
                temp.setPaid(cursor.getInt(cursor.getColumnIndex("is_paid")) > 0);
                temp.setUseTypes(Utilities.createUseType(cursor.getString(cursor.getColumnIndex("use_type"))));

                // set reading direction in history item from myLibrary
                temp.setReadingDirection(cursor.getInt(cursor.getColumnIndex("reading_dir")) == 1 ? ReadingDirection.LTR : ReadingDirection.RTL);
            }
        } catch (Exception e) {
            SamLogger.error(TAG, "Exception", e);
        } finally {
            closeResources(cursor);
        }
        return temp;
    }

    /**
     * Trims one media type down to its 100 most recently accessed ADD rows: every other row of
     * that type, including older ADD rows and DELETE rows, is removed. With 130 ADD and 5 DELETE
     * audio rows, the 100 newest ADD rows stay and 35 rows go. The statement has no user_id
     * condition, so the 100 are counted across the rows of all accounts.
     */
    public void deleteUnNecessaryHistory(MediaType mediaType){
        try {
            SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
            db.execSQL("DELETE FROM tbl_history_item_info WHERE "+BaseColumns._ID+" NOT IN ( SELECT "+BaseColumns._ID+" FROM tbl_history_item_info"
                    +" WHERE media_type="+mediaType.id+" AND update_status="+UpdateStatus.ADD.id+" ORDER BY access_time DESC LIMIT "+100+") AND media_type="+mediaType.id);

        } catch (Exception e) {
            SamLogger.error(TAG, "Exception :: deleteUnNecessaryHistory", e);
        } finally {
            closeResources(null);
        }
    }
}
