/*
 * Base payment method with a network name and an integer utility id. Jackson reads a "type"
 * property to pick the subclass: OPERATOR_BILLING gives OperatorPaymentMethod, and CREDIT_CARD
 * gives CardPaymentMethod.
 */
package com.samsung.srjo.redemption.iap.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = OperatorPaymentMethod.class, name = "OPERATOR_BILLING"),
        @JsonSubTypes.Type(value = CardPaymentMethod.class, name = "CREDIT_CARD")
})
public class PaymentMethod {

    // Negative utility ids mark entries that are not real payment methods. Constructors that take
    // no id leave it at 0.
    public static final int UTIL_ADD_CARD = -2;
    public static final int UTIL_REDEEM_CODE = -3;
    // Shared instance with utility id -2, used for the add-card entry.
    public static final PaymentMethod ADD_CARD = new PaymentMethod("Add card", UTIL_ADD_CARD);

    protected String networkName;
    protected int utilityId;

    public PaymentMethod() {
    }

    public PaymentMethod(String networkName) {
        this.networkName = networkName;
    }

    public PaymentMethod(String networkName, int utilityId) {
        this.networkName = networkName;
        this.utilityId = utilityId;
    }

    public int getUtilityId() {
        return utilityId;
    }

    public String getNetworkName() {
        return networkName;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }
}
