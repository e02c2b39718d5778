/*
 * Refund states, each with a numeric id and a string resource used for display. Jackson maps each
 * state by its constant name.
 */
package com.samsung.srjo.redemption.iap.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;

public enum  RefundStatus {
    @JsonProperty("NONE")           NONE(1, 0),
    @JsonProperty("APPROVED")       APPROVED(2, R.string.refunded),
    @JsonProperty("REJECTED")       REJECTED(3, R.string.rejected),
    @JsonProperty("IN_PROGRESS")    IN_PROGRESS(4, R.string.in_progress);

    public final int id;
    public final int textResId;

    RefundStatus(int id, int textResId) {
        this.id = id;
        this.textResId = textResId;
    }

    /**
     * Searches the constants in order for a matching id and returns null for an id such as 0 or 5
     * that no constant has.
     */
    public static RefundStatus from(int id) {
        for (RefundStatus value : values()) {
            if (value.id == id)
                return value;
        }
        return null;
    }

    @Override
    public String toString() {
        // NONE has resource 0 and so prints as an empty string. The other states look up their
        // text through the Redemption instance.
        if (textResId != 0) {
            return Redemption.getInstance().getString(textResId);
        } else {
            return "";
        }
    }
}
