/*
 * Shows the localized "redeem code" label where a Context is given, and an empty string otherwise.
 */
package com.samsung.srjo.redemption.model;

import android.content.Context;

import com.samsung.srjo.redemption.R;

public class RedeemPlan extends SubscriptionPlan {
    @Override
    public String toString(Context context) {
        return context.getString(R.string.redeem_code);
    }

    @Override
    public String toString() {
        return "";
    }
}
