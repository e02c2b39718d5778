/*
 * A titled category of ItemsGroup lists. Jackson reads it from short JSON keys, and it is passed
 * between Android components as a Parcelable. The title is a locale map that Utilities reduces to
 * one string when it is read. The Parcel constructor and writeToParcel must handle the six fields
 * in the same order and with the same encoding.
 */
package com.samsung.srjo.redemption.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.utilities.Utilities;

import java.util.HashMap;
import java.util.List;

@SuppressWarnings("SpellCheckingInspection")
@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupsCategory implements Parcelable, Cloneable {
    public static final Creator<GroupsCategory> CREATOR = new Creator<GroupsCategory>() {
        @Override
        public GroupsCategory createFromParcel(Parcel in) {
            return new GroupsCategory(in);
        }

        @Override
        public GroupsCategory[] newArray(int size) {
            return new GroupsCategory[size];
        }
    };
    private int itemsCount;
    private ItemType itemTypeEnum;
    private HashMap<String, String> title;
    private List<ItemsGroup> groupList;
    private Copyright copyright;
    private boolean isFromPurchaseTransaction;

    public GroupsCategory() {
    }

    protected GroupsCategory(Parcel in) {
        itemsCount = in.readInt();
        int tmpItemTypeEnum = in.readInt();
        // -1 marks a null type; any other number is an ordinal index into ItemType.values(). If
        // the constant order differs between writer and reader, the number maps to a different
        // type.
        this.itemTypeEnum = tmpItemTypeEnum == -1 ? null : ItemType.values()[tmpItemTypeEnum];
        // The title map goes through Java serialization, and the cast back to HashMap is
        // unchecked.
        title = (HashMap<String, String>) in.readSerializable();
        groupList = in.createTypedArrayList(ItemsGroup.CREATOR);
        copyright = in.readParcelable(Copyright.class.getClassLoader());
        isFromPurchaseTransaction = in.readByte() != 0;
    }

    public String getTitle() {
        return Utilities.getProperStringFromLocale(title);
    }

    @JsonProperty("t")
    public void setTitle(HashMap<String, String> title) {
        this.title = title;
    }

    /**
     * Wraps a plain string into a locale map. Jackson uses the map overload, which carries the "t"
     * key.
     */
    public void setTitle(String title) {
        this.title = Utilities.createStringHashMapWithLocale(title);
    }

    public List<ItemsGroup> getGroupList() {
        return groupList;
    }

    @JsonProperty("gl")
    public void setGroupList(List<ItemsGroup> groupList) {
        this.groupList = groupList;
    }

    public ItemType getItemTypeEnum() {
        return itemTypeEnum;
    }

    @JsonProperty("it")
    public void setItemTypeEnum(ItemType itemTypeEnum) {
        this.itemTypeEnum = itemTypeEnum;
    }

    public int getItemsCount() {
        return itemsCount;
    }

    @JsonProperty("ic")
    public void setItemsCount(int itemsCount) {
        this.itemsCount = itemsCount;
    }

    public Copyright getCopyright() {
        return copyright;
    }

    @JsonProperty("pline")
    public void setCopyright(Copyright copyright) {
        this.copyright = copyright;
    }

    public boolean isFromPurchaseTransaction() {
        return isFromPurchaseTransaction;
    }

    @JsonProperty("ipu")
    public void setFromPurchaseTransaction(boolean fromPurchaseTransaction) {
        isFromPurchaseTransaction = fromPurchaseTransaction;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.itemsCount);
        // Example: a null type is written as -1, and the constant at position 2 of ItemType is
        // written as 2.
        dest.writeInt(this.itemTypeEnum == null ? -1 : this.itemTypeEnum.ordinal());
        dest.writeSerializable(this.title);
        dest.writeTypedList(this.groupList);
        dest.writeParcelable(this.copyright, flags);
        // The flag is written as byte 1 or 0 and read back as true for any non-zero byte.
        dest.writeByte(this.isFromPurchaseTransaction ? (byte) 1 : (byte) 0);
    }

    @Override
    public GroupsCategory clone() {
        try {
            return (GroupsCategory) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
