package com.samsung.srjo.redemption.iap.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.samsung.srjo.redemption.utilities.JsonKeys;

/**
 * Operator (carrier) billing. Besides the network name it carries the payment processor session
 * that the buy or subscribe call sends back after the user has been identified.
 */
public class OperatorPaymentMethod extends PaymentMethod {

    protected String bangoSessionId;

    public OperatorPaymentMethod() {
    }

    public String getBangoSessionId() {
        return bangoSessionId;
    }

    @JsonProperty(JsonKeys.PaymentMethod.BANGO_SESSION_ID)
    public void setBangoSessionId(String bangoSessionId) {
        this.bangoSessionId = bangoSessionId;
    }
}
