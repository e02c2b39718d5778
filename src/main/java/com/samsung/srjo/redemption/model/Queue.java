/*
 * A playback queue entry that reuses PlaylistItem's fields and row mapping but is stored in
 * tbl_queue. Its column list repeats PlaylistItem's, so the inherited getContentValues fits this
 * table. queueId and order are extra in-memory values that the inherited getContentValues does not
 * write.
 */
package com.samsung.srjo.redemption.model;

public class Queue  extends PlaylistItem {

    public static final String TABLE_NAME = "tbl_queue";
    /**
     * Both constants name the same item_order column, so either one addresses it in queries.
     */
    public static final String COL_QUEUE_ID = "item_order";
    public static final String COL_ITEM_ORDER = "item_order";

    public static final String CREATE_TABLE = "CREATE TABLE "
            + TABLE_NAME + "("
            + PlaylistItem.COL_PLAYLIST_ID + " TEXT,"
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT ,user_id TEXT,composer_name TEXT,group_id TEXT,group_name TEXT,group_image TEXT,store_item_id TEXT,item_id TEXT,item_name TEXT,encryption_iv TEXT,encryption_key TEXT,encryption_uuid TEXT,is_paid INTEGER,item_size INTEGER,item_length TEXT,download_status INTEGER,download_source INTEGER,is_various INTEGER" + ","
            + PlaylistItem.COL_ITEM_ACTION + " INTEGER,"
            + PlaylistItem.COL_IS_SYNCED + " INTEGER,"
            + PlaylistItem.COL_ITEM_TYPE + " INTEGER,"
            + PlaylistItem.COL_PRICE + " TEXT,"
            + PlaylistItem.COL_CURRENCY + " TEXT,"
            + PlaylistItem.COL_USE_TYPE + " TEXT,"
            + PlaylistItem.COL_START_DATE + " INTEGER,"
            + PlaylistItem.COL_END_DATE + " INTEGER,"
            + PlaylistItem.COL_COMPOSER_ID + " TEXT,"
            + PlaylistItem.COL_COMPOSER_IMAGE_URL + " TEXT,"
            + Queue.COL_ITEM_ORDER + " INTEGER"
            + ");";

    private int queueId;
    /**
     * A short keeps the order within -32768 to 32767.
     */
    private short order;

    public int getQueueId() {
        return queueId;
    }

    public void setQueueId(int id) {
        queueId = id;
    }

    public short getOrder() {

        return order;
    }

    public void setOrder(short order) {
        this.order = order;
    }

}
