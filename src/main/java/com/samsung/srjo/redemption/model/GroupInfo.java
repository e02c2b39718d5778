/*
 * Pairs a GroupsCategory with a BaseItem so both can travel together in an Android Parcel. The
 * Parcel constructor must read the two values in the same order writeToParcel writes them:
 * category first, then item.
 */
package com.samsung.srjo.redemption.model;

import android.os.Parcel;
import android.os.Parcelable;

public class GroupInfo implements Parcelable {
    public static final Creator<GroupInfo> CREATOR = new Creator<GroupInfo>() {
        @Override
        public GroupInfo createFromParcel(Parcel in) {
            return new GroupInfo(in);
        }

        @Override
        public GroupInfo[] newArray(int size) {
            return new GroupInfo[size];
        }
    };
    private GroupsCategory groupCategoriesList;
    private BaseItem item;

    public GroupInfo() {
    }

    protected GroupInfo(Parcel in) {
        // readValue reads back the type tag that writeValue stores, so either field may be null.
        // Swapping the two reads would cast each value to the wrong class.
        groupCategoriesList = (GroupsCategory) in.readValue(GroupsCategory.class.getClassLoader());
        item = (BaseItem) in.readValue(BaseItem.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(groupCategoriesList);
        dest.writeValue(item);
    }

    public GroupsCategory getGroupCategoriesList() {
        return groupCategoriesList;
    }

    public void setGroupCategoriesList(GroupsCategory groupCategoriesList) {
        this.groupCategoriesList = groupCategoriesList;
    }

    /**
     * Despite its name, this returns the BaseItem field, not a GroupInfo.
     */
    public BaseItem getGroupInfo() {
        return item;
    }

    public void setGroupInfo(BaseItem item) {
        this.item = item;
    }
}
