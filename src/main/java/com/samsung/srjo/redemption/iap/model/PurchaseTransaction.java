/*
 * Represents a bought item, tagged TransactionType.BUY, that adds a per-language group-name map
 * and a due date to TransactionItem. Jackson fills these from the short keys "gn" and "c".
 * getContentValues adds them as database columns on top of the parent's values. The Parcel code
 * writes them after the parent's fields.
 */
package com.samsung.srjo.redemption.iap.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.samsung.srjo.redemption.enums.TransactionType;

import java.util.HashMap;

public class PurchaseTransaction extends TransactionItem implements Parcelable {
    public static final String COL_GROUP_NAME_AR = "group_name_ar";
    public static final String COL_GROUP_NAME_EN = "group_name_en";
    public static final String COL_GROUP_NAME_FR = "group_name_fr";
    /**
     * Column-definition fragment with three Text name columns and an INTEGER due_date, matching
     * the keys that getContentValues uses.
     */
    public static final String COMMON_COLS = COL_GROUP_NAME_AR + " Text, " + COL_GROUP_NAME_EN + " Text, " + COL_GROUP_NAME_FR + " Text, " + "due_date" + " INTEGER";
    public static final Parcelable.Creator<PurchaseTransaction> CREATOR = new Parcelable.Creator<PurchaseTransaction>() {
        public PurchaseTransaction createFromParcel(Parcel in) {
            return new PurchaseTransaction(in);
        }

        public PurchaseTransaction[] newArray(int size) {
            return new PurchaseTransaction[size];
        }
    };
    private HashMap<String, String> groupName;
    private long dueDate;

    @Override
    public ContentValues getContentValues() {
        // The name columns are added only when the map exists, and a missing "ar", "en" or "fr"
        // key stores null. due_date is always written and is 0 when never set.
        ContentValues contentValues = super.getContentValues();
        if (groupName!=null) {
            contentValues.put(COL_GROUP_NAME_AR, groupName.get("ar"));
            contentValues.put(COL_GROUP_NAME_EN, groupName.get("en"));
            contentValues.put(COL_GROUP_NAME_FR, groupName.get("fr"));
        }
        contentValues.put("due_date", dueDate);
        return contentValues;
    }

    public PurchaseTransaction() {
        super(TransactionType.BUY);
    }

    public HashMap<String, String> getGroupName() {
        return groupName;
    }

    @JsonProperty("gn")
    public PurchaseTransaction setGroupName(HashMap groupName) {
        this.groupName = groupName;
        return this;
    }

    public long getDueDate() {
        return dueDate;
    }

    @JsonProperty("c")
    public PurchaseTransaction setDueDate(long dueDate) {
        this.dueDate = dueDate;
        return this;
    }

    @Override
    public long getTransactionTime() {
        return dueDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent writes first, so the Parcel constructor must call super(in) before reading
        // the map and the date.
        super.writeToParcel(dest, flags);
        dest.writeSerializable(this.groupName);
        dest.writeLong(this.dueDate);
    }

    protected PurchaseTransaction(Parcel in) {
        super(in);
        this.groupName = (HashMap<String, String>) in.readSerializable();
        this.dueDate = in.readLong();
    }

}
