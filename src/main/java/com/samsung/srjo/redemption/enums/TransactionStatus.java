/*
 * Transaction states with numeric ids and string-resource labels. The JSON names FINISHED and
 * IN_PROGRESS map to COMPLETED and IN_PROGRESS. from returns null for ids other than 1 and 2.
 */
package com.samsung.srjo.redemption.enums;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;

public enum TransactionStatus {
    @JsonProperty("FINISHED")COMPLETED(1, R.string.completed),
    @JsonProperty("IN_PROGRESS")IN_PROGRESS(2, R.string.in_progress_word);

    public final int id;
    public final int textResId;

    TransactionStatus(int id, int textResId) {
        this.id = id;
        this.textResId = textResId;
    }

    public static TransactionStatus from(int id) {
        for (TransactionStatus status: TransactionStatus.values()) {
            if (status.id == id) {
                return status;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // Looks up the label through the application instance, so that instance must exist, and
        // the text follows the current locale.
        return Redemption.getInstance().getString(textResId);
    }
}
