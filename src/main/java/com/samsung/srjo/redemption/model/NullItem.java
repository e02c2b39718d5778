/*
 * A placeholder list item whose media type is always NULL, optionally flagged as a
 * progress-loading entry. Jackson maps it under the type name NULL, and as a Parcelable it writes
 * the flag as a single byte after the BaseItem fields and reads it back in the same order.
 */
package com.samsung.srjo.redemption.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.samsung.srjo.redemption.enums.MediaType;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonTypeName("NULL")
public class NullItem extends BaseItem {

    private boolean progressLoadingItem = false;

    public NullItem() {
    }

    protected NullItem(Parcel in) {
        super(in);
        // Must follow super(in), because writeToParcel appends this byte after the base fields;
        // reading it in any other order would misalign the parcel.
        this.progressLoadingItem = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte(this.progressLoadingItem ? (byte) 1 : (byte) 0);
    }

    @Override
    public MediaType getMediaType() {
        return MediaType.NULL;
    }

    public boolean isProgressLoadingItem() {
        return progressLoadingItem;
    }

    public void setProgressLoadingItem(boolean progressLoadingItem) {
        this.progressLoadingItem = progressLoadingItem;
    }

    public static final Parcelable.Creator<NullItem> CREATOR = new Parcelable.Creator<NullItem>() {
        @Override
        public NullItem createFromParcel(Parcel source) {
            return new NullItem(source);
        }

        @Override
        public NullItem[] newArray(int size) {
            return new NullItem[size];
        }
    };
}
