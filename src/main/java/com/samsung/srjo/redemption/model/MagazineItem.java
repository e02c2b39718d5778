/*
 * Magazine variant of BaseItem, bound from JSON under short keys with unknown fields ignored and
 * null fields left out. It adds reading direction, cover image, password and moving-cover flag. It
 * is also Parcelable: the Parcel constructor reads the base fields first, then these four in the
 * same order that writeToParcel writes them.
 */
package com.samsung.srjo.redemption.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.enums.ReadingDirection;
import com.samsung.srjo.redemption.iap.model.TransactionItem;

/**
 * Represent structure of a Magazine item
 */
@JsonIgnoreProperties(ignoreUnknown = true)             // Not care about unknown field
@JsonInclude(JsonInclude.Include.NON_NULL)              // Not include null field in POJO
public class MagazineItem extends BaseItem {

    private ReadingDirection readingDirection;      // reading direction

    private String magazineCoverURL;                  // magazine cover image
    private String password;                        // magazine password

    private boolean movingCover;                    // magazine moving cover

    public MagazineItem() {
    }

    public MagazineItem(TransactionItem item) {
        super(item);
    }

    protected MagazineItem(Parcel in) {
        super(in);

        // -1 marks a null direction; any other value is an index into ReadingDirection.values(),
        // so reordering that enum changes how parceled values are read.
        int readingDirOrdinal = in.readInt();
        this.readingDirection = readingDirOrdinal == -1 ? null : ReadingDirection.values()[readingDirOrdinal];
        this.magazineCoverURL = in.readString();
        this.password = in.readString();
        // The flag travels as one byte, where any non-zero value reads back as true.
        this.movingCover = in.readByte() != 0;
    }

    public static final Parcelable.Creator<MagazineItem> CREATOR = new Parcelable.Creator<MagazineItem>() {

        @Override
        public MagazineItem createFromParcel(Parcel source) {
            return new MagazineItem(source);
        }

        @Override
        public MagazineItem[] newArray(int size) {
            return new MagazineItem[size];
        }
    };

    public ReadingDirection getReadingDirection() {
        return readingDirection;
    }

    @JsonProperty(value = "rd")
    public void setReadingDirection(ReadingDirection readingDirection) {
        this.readingDirection = readingDirection;
    }

    public String getMagazineCoverURL() {
        return magazineCoverURL;
    }

    @JsonProperty(value = "ci")
    public void setMagazineCoverURL(String coverURL) {
        this.magazineCoverURL = coverURL;
    }

    public String getPassword() {
        return password;
    }

    @JsonProperty(value = "up")
    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isMovingCover() {
        return movingCover;
    }

    @JsonProperty(value = "mc")
    public void setMovingCover(boolean movingCover) {
        this.movingCover = movingCover;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // Must write the same fields in the same order that the Parcel constructor reads them, or
        // later fields are read out of place.
        dest.writeInt(this.readingDirection == null ? -1 : this.readingDirection.ordinal());
        dest.writeString(this.magazineCoverURL);
        dest.writeString(this.password);
        dest.writeByte(movingCover ? (byte) 1 : (byte) 0);
    }

    @Override
    public MediaType getMediaType() {
        // Always reports MAGAZINE, whatever data the item holds.
        return MediaType.MAGAZINE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "MAGAZINE";
    }
}
