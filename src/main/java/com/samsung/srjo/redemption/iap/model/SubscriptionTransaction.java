/*
 * Models a subscription transaction: the common transaction fields plus a period type, period
 * multiplier, status, start and end dates and subscription type, filled from JSON through the
 * annotated setters. getContentValues extends the parent's row with these columns, and the parcel
 * constructor and writeToParcel extend the parent's parcel layout, with the parent's part always
 * handled first. The toString variants turn the period into display text, with a separate word
 * order and count handling for right-to-left layouts.
 */
package com.samsung.srjo.redemption.iap.model;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.SubscriptionPeriodType;
import com.samsung.srjo.redemption.enums.SubscriptionType;
import com.samsung.srjo.redemption.enums.TransactionStatus;
import com.samsung.srjo.redemption.enums.TransactionType;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

import java.util.Locale;

public class SubscriptionTransaction extends TransactionItem {

    public static final String COL_PERIOD_TYPE = "period_type";
    public static final String COL_PERIOD_MULTIPLIER = "period_multiplier";
    public static final String COL_STATUS = "status";
    public static final String COL_START_DATE = "start_date";
    public static final String COL_END_DATE = "end_date";
    public static final String COL_SUB_TYPE = "sub_type";

    /**
     * Column definitions for the subscription fields, spliced into the parent's shared table
     * schema so purchases and subscriptions share one transactions table; each column here needs a
     * matching put in getContentValues.
     */
    public static final String COMMON_COLS = COL_PERIOD_TYPE + " INTEGER, "
                                             + COL_PERIOD_MULTIPLIER + " INTEGER, " +
                                             COL_STATUS + " INTEGER, " + COL_START_DATE +
                                             " INTEGER, " + COL_END_DATE +
                                             " INTEGER, " + COL_SUB_TYPE + " INTEGER";

    private SubscriptionPeriodType periodType;
    private int periodMultiplier;
    private TransactionStatus status;
    private long startDate;
    private long endDate;
    private SubscriptionType subscriptionType;

    /**
     * New instances are always typed as subscriptions and start with item type GROUP; JSON data
     * can later override the item type through the parent's setter.
     */
    public SubscriptionTransaction() {
        super(TransactionType.SUBSCRIPTION);
        setItemType(ItemType.GROUP);
    }

    /**
     * The parent reads its fields first, then this class reads its own in the same order
     * writeToParcel writes them; a -1 marks a null enum, any other int is an enum ordinal.
     */
    protected SubscriptionTransaction(Parcel in) {
        super(in);
        int tmpPeriodType = in.readInt();
        this.periodType = tmpPeriodType == -1 ? null : SubscriptionPeriodType.values()[tmpPeriodType];
        this.periodMultiplier = in.readInt();
        int tmpStatus = in.readInt();
        this.status = tmpStatus == -1 ? null : TransactionStatus.values()[tmpStatus];
        this.startDate = in.readLong();
        this.endDate = in.readLong();
        int tmpSubscriptionType = in.readInt();
        this.subscriptionType =
                tmpSubscriptionType == -1 ? null : SubscriptionType.values()[tmpSubscriptionType];
    }

    /**
     * A subscription's transaction time is its start date.
     */
    @Override
    public long getTransactionTime() {
        return startDate;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();
        // No signed-in account, nothing to store
        if (values == null) {
            return null;
        }

        // The database stores the enums' own ids, not the ordinals used in the parcel, with -1 for
        // null.
        values.put(COL_PERIOD_TYPE, periodType == null ? -1 : periodType.getId());
        values.put(COL_PERIOD_MULTIPLIER, periodMultiplier);
        values.put(COL_STATUS, status == null ? -1 : status.id);
        values.put(COL_START_DATE, startDate);
        values.put(COL_END_DATE, endDate);
        // The shared due-date column also takes the start date, the same value getTransactionTime
        // returns.
        values.put(COL_DUE_DATE, startDate);
        values.put(COL_SUB_TYPE, subscriptionType != null ? subscriptionType.id : -1);

        return values;
    }

    public SubscriptionPeriodType getPeriodType() {
        return periodType;
    }

    @JsonProperty("subpertyp")
    public SubscriptionTransaction setPeriodType(SubscriptionPeriodType periodType) {
        this.periodType = periodType;
        return this;
    }

    public int getPeriodMultiplier() {
        return periodMultiplier;
    }

    @JsonProperty("subper")
    public SubscriptionTransaction setPeriodMultiplier(int periodMultiplier) {
        this.periodMultiplier = periodMultiplier;
        return this;
    }

    public TransactionStatus getStatus() {
        return status;
    }

    @JsonProperty("subst")
    public SubscriptionTransaction setStatus(TransactionStatus status) {
        this.status = status;
        return this;
    }

    public long getStartDate() {
        return startDate;
    }

    @JsonProperty("subfr")
    public SubscriptionTransaction setStartDate(long startDate) {
        this.startDate = startDate;
        return this;
    }

    public long getEndDate() {
        return endDate;
    }

    @JsonProperty("subto")
    public SubscriptionTransaction setEndDate(long endDate) {
        this.endDate = endDate;
        return this;
    }

    public SubscriptionType getSubscriptionType() {
        return subscriptionType;
    }

    @JsonProperty("subtyp")
    public SubscriptionTransaction setSubscriptionType(SubscriptionType subscriptionType) {
        this.subscriptionType = subscriptionType;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order must mirror the parcel constructor exactly, parent fields first; a mismatch shifts
     * every later read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.periodType == null ? -1 : this.periodType.ordinal());
        dest.writeInt(this.periodMultiplier);
        dest.writeInt(this.status == null ? -1 : this.status.ordinal());
        dest.writeLong(this.startDate);
        dest.writeLong(this.endDate);
        dest.writeInt(this.subscriptionType != null ? this.subscriptionType.ordinal() : -1);
    }

    /**
     * A multiplier of 1 uses a singular plan string for the period type; any other value falls
     * back to toString().
     */
    public String toString(Context context) {
        if (periodMultiplier == 1) {
            return Utilities.getSingularPlanString(context, periodType);
        }
        return toString();
    }

    /**
     * Builds text from the multiplier and the period word the period type gives for that
     * multiplier; in a left-to-right layout, multiplier 3 gives "3 " followed by period(3).
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (UIUtils.isLayoutDirectionRTL()) {
            // In right-to-left layouts the number is written only from 3 up; a multiplier of 2
            // yields just period(2), with no digit.
            if (periodMultiplier > 2) {
                sb.append(String.format(Locale.getDefault(), "%d", periodMultiplier) + " ");
            }
            sb.append(periodType.period(periodMultiplier));
            // For a multiplier of 1 a "one" word follows the period word: the female form for
            // YEAR, the male form for every other period type.
            if (periodMultiplier == 1) {
                if (periodType == SubscriptionPeriodType.YEAR) {
                    sb.append(" "
                            + Redemption.getInstance().getResources()
                            .getString(R.string.one_count_female));
                } else {
                    sb.append(" "
                            + Redemption.getInstance().getResources()
                            .getString(R.string.one_count_male));
                }
            }
        } else {
            sb.append(String.format(Locale.getDefault(), "%d", periodMultiplier) + " ");
            sb.append(periodType.period(periodMultiplier));
        }
        return sb.toString();
    }

    /**
     * Rebuilds instances through the parcel constructor, so parent and subclass fields are
     * restored in one pass.
     */
    public static final Parcelable.Creator<SubscriptionTransaction> CREATOR =
            new Parcelable.Creator<SubscriptionTransaction>() {
                @Override
                public SubscriptionTransaction createFromParcel(Parcel source) {
                    return new SubscriptionTransaction(source);
                }

                @Override
                public SubscriptionTransaction[] newArray(int size) {
                    return new SubscriptionTransaction[size];
                }
            };
}
