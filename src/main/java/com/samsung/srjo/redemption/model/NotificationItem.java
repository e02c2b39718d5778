/*
 * Represents one notification entry as a type id paired with an item id, and supplies both the SQL
 * that creates its table and the ContentValues that map an instance onto that table's two columns.
 */
package com.samsung.srjo.redemption.model;

import android.content.ContentValues;

public class NotificationItem {

    public static final String TABLE_NAME = "tbl_notifications";

    public static final String COL_TYPE_ID = "type_id";
    public static final String COL_ITEM_ID = "item_id";

    public static final String CREATE_TABLE_STATEMENT =
	    "CREATE TABLE " + TABLE_NAME + " "
		    + "("
				+ COL_TYPE_ID + " INT NOT NULL,"
				+ COL_ITEM_ID + " TEXT NOT NULL"
		    + ")";

    private int typeId;
    private String itemId;

    public NotificationItem() {
    }

    public NotificationItem(int typeId, String itemId) {
	this.typeId = typeId;
	this.itemId = itemId;
    }

    /**
     * Keys match the column constants, so the result can be passed directly to an insert on
     * TABLE_NAME.
     */
    public ContentValues getContentValues() {
	ContentValues values = new ContentValues();

	values.put(COL_TYPE_ID, this.typeId);
	values.put(COL_ITEM_ID, this.itemId);

	return values;
    }

    public int getTypeId() {
	return typeId;
    }

    public String getItemId() {
	return itemId;
    }
}
