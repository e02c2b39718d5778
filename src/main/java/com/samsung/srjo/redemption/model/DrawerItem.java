package com.samsung.srjo.redemption.model;

import com.samsung.srjo.redemption.enums.StoreType;

import java.util.List;

/**
 * One row of the navigation drawer. Its type is the drawer position id that selectItem uses, and
 * also serves as the row id.
 */
public class DrawerItem {

    private int type;
    private String text;
    private int iconId;
    private StoreType storeType;
    private List<DrawerItem> childItem;

    public int getId() {
        return type;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getIconId() {
        return iconId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public StoreType getStoreType() {
        return storeType;
    }

    public void setStoreType(StoreType storeType) {
        this.storeType = storeType;
    }

    /**
     * Sub-rows shown when the row is expanded; null when it has none.
     */
    public List<DrawerItem> getChildItem() {
        return childItem;
    }
}
