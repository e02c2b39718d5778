/*
 * Single no-argument callback for a subscription click.
 */
package com.samsung.srjo.redemption.interfaces;

public interface SubscriptionClickListener {
    void onSubscriptionClick();
}
