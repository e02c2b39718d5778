package com.samsung.srjo.redemption.iap.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.samsung.srjo.redemption.utilities.JsonKeys;

import java.util.List;

/**
 * One payment gateway's answer in the payment methods list: its result code ("OK" when usable),
 * its type (e.g. OPERATOR_BILLING, CREDIT_CARD) and the methods it offers.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PaymentMethodResponse {

    private String code;
    private String type;
    private List<PaymentMethod> availablePM;

    public String getCode() {
        return code;
    }

    @JsonProperty("code")
    public void setCode(String code) {
        this.code = code;
    }

    public String getType() {
        return type;
    }

    @JsonProperty(JsonKeys.PaymentMethod.TYPE)
    public void setType(String type) {
        this.type = type;
    }

    public List<PaymentMethod> getAvailablePM() {
        return availablePM;
    }

    @JsonProperty(JsonKeys.PaymentMethod.ROOT_KEY)
    public void setAvailablePM(List<PaymentMethod> availablePM) {
        this.availablePM = availablePM;
    }
}
