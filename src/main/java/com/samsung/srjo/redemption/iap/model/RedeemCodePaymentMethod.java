/*
 * Payment method that carries a redeem code string. Its TYPE equals the paymentMethodType the
 * redeem-code subscription request sends, and parcelling keeps only the code.
 */
package com.samsung.srjo.redemption.iap.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RedeemCodePaymentMethod extends PaymentMethod implements Parcelable{

    public static final String TYPE = "REDEEM_CODE";

    protected String code;

    public static final Parcelable.Creator<RedeemCodePaymentMethod> CREATOR = new Parcelable.Creator<RedeemCodePaymentMethod>() {
        public RedeemCodePaymentMethod createFromParcel(Parcel in) {
            return new RedeemCodePaymentMethod(in);
        }

        public RedeemCodePaymentMethod[] newArray(int size) {
            return new RedeemCodePaymentMethod[size];
        }
    };

    /**
     * Leaves networkName null and utilityId at 0.
     */
    public RedeemCodePaymentMethod(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(code);
    }

    /**
     * Reads only the code, so networkName and utilityId come back unset.
     */
    protected RedeemCodePaymentMethod(Parcel in) {
        code = in.readString();
    }
}
