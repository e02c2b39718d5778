package com.samsung.srjo.redemption.model;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.SubscriptionPeriodType;
import com.samsung.srjo.redemption.utilities.SamsungAccountManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

import java.util.Locale;

/**
 * One subscription plan: every multiplier periods of periodType for price in currency. Read from
 * JSON by its public field names and stored as one row of subscription_plan.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SubscriptionPlan implements Parcelable {

    public static final Creator<SubscriptionPlan> CREATOR = new Creator<SubscriptionPlan>() {
        @Override
        public SubscriptionPlan createFromParcel(Parcel in) {
            return new SubscriptionPlan(in);
        }

        @Override
        public SubscriptionPlan[] newArray(int size) {
            return new SubscriptionPlan[size];
        }
    };

    public int id;
    public int multiplier;
    public SubscriptionPeriodType periodType;
    public String price;
    public String currency;
    public String description;

    public SubscriptionPlan() {
    }

    /**
     * Reads in the order writeToParcel writes. The period type travels as its ordinal, -1 for null.
     */
    protected SubscriptionPlan(Parcel in) {
        id = in.readInt();
        multiplier = in.readInt();
        int tmpPeriodType = in.readInt();
        periodType = tmpPeriodType == -1 ? null : SubscriptionPeriodType.values()[tmpPeriodType];
        price = in.readString();
        currency = in.readString();
        description = in.readString();
    }

    /**
     * Returns null without an encrypted account, so there is no row to store.
     */
    @JsonIgnore
    public ContentValues getContentValues() {
        String user = SamsungAccountManager.getInstance().getEncryptedSamsungAccount();

        if (user == null) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put("col_user_id", user);
        values.put("col_id", id);
        values.put("col_multiplier", multiplier);
        values.put("col_period_type", periodType == null ? -1 : periodType.getId());
        values.put("col_price", price);
        values.put("col_description", description);
        values.put("col_currency", currency);

        return values;
    }

    /**
     * A multiplier of exactly 1 uses the singular plan wording; any other value falls back to
     * toString().
     */
    public String toString(Context context) {
        if (multiplier == 1) {
            return Utilities.getSingularPlanString(context, periodType);
        }
        return toString();
    }

    /**
     * Same wording as SubscriptionTransaction.toString: in RTL layouts the number is written only
     * above 2 and a count of 1 adds the gendered "one" word; in LTR layouts the number comes first.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (UIUtils.isLayoutDirectionRTL()) {
            if (multiplier > 2) {
                sb.append(String.format(Locale.getDefault(), "%d", multiplier) + " ");
            }
            sb.append(periodType.period(multiplier));
            if (multiplier == 1) {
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
            sb.append(String.format(Locale.getDefault(), "%d", multiplier) + " ");
            sb.append(periodType.period(multiplier));
        }
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(multiplier);
        dest.writeInt(periodType == null ? -1 : periodType.ordinal());
        dest.writeString(price);
        dest.writeString(currency);
        dest.writeString(description);
    }
}
