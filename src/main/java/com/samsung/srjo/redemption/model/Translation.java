/*
 * Turns a followed item's name in one language into the ContentValues of one tbl_translation row.
 * It has setters but no getters, so getContentValues is the only way its values leave the object.
 */
package com.samsung.srjo.redemption.model;

import android.content.ContentValues;

import com.samsung.srjo.redemption.enums.ItemType;

/**
 * A followed item's name in one language: one row of tbl_translation.
 */
public class Translation {

    private String itemId;
    private ItemType itemType;
    private String languageCode;
    private String translation;

    /**
     * item_type stores ItemType.id, as follow_type does in tbl_follow_list.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("item_id", itemId);
        // A missing item type puts a null in item_type instead of dereferencing itemType.
        values.put("item_type", itemType == null ? null : itemType.id);
        values.put("language_code", languageCode);
        values.put("translation", translation);
        return values;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setItemType(ItemType itemType) {
        this.itemType = itemType;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public void setTranslation(String translation) {
        this.translation = translation;
    }
}
