/*
 * Buy or subscription transaction kinds, bound to the JSON names BUY and SUBSCRIPTION and to ids 1
 * and 2. from returns null for any other id.
 */
package com.samsung.srjo.redemption.enums;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum  TransactionType {
    @JsonProperty("BUY")BUY(1),

    @JsonProperty("SUBSCRIPTION")SUBSCRIPTION(2);

    public final int id;

    TransactionType(int id) {
        this.id = id;
    }

    public static TransactionType from(int id) {
        for (TransactionType status: TransactionType.values()) {
            if (status.id == id) {
                return status;
            }
        }
        return null;
    }

}
