/*
 * Callback that passes one chosen PaymentMethod to its implementer.
 */
package com.samsung.srjo.redemption.iap.interfaces;

import com.samsung.srjo.redemption.iap.model.PaymentMethod;

public interface OnPaymentMethodSelected {
    void onPaymentMethodSelected(PaymentMethod paymentMethod);
}
