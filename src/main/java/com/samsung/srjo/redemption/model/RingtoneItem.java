package com.samsung.srjo.redemption.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.iap.model.TransactionItem;

/**
 * A ringtone: an audio item (length, sample length and the other MusicItem fields) of media type
 * RINGTONE, read for the JSON type name "RINGTONE".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RingtoneItem extends MusicItem {

    public RingtoneItem() {
    }

    public RingtoneItem(TransactionItem item) {
        super(item);
    }

    protected RingtoneItem(Parcel in) {
        super(in);
    }

    @Override
    public MediaType getMediaType() {
        return MediaType.RINGTONE;
    }

    public static final Parcelable.Creator<RingtoneItem> CREATOR = new Parcelable.Creator<RingtoneItem>() {
        @Override
        public RingtoneItem createFromParcel(Parcel source) {
            return new RingtoneItem(source);
        }

        @Override
        public RingtoneItem[] newArray(int size) {
            return new RingtoneItem[size];
        }
    };
}
