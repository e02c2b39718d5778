/*
 * Stand-in for the content server (not part of the app): the billing the ContentServer stand-in
 * ships with. It answers unpaid: every payment and redeem code is refused, nothing is owned or
 * subscribed, its tokenizer refuses every card and it holds no card or transaction.
 */
package com.samsung.srjo.server;

import java.util.Collections;
import java.util.List;

final class UnpaidBilling implements Billing {

    @Override
    public String pay(Payment payment) {
        return payment.code != null ? "This redeem code is not valid."
                : "Payment declined: this server's billing takes no payments.";
    }

    @Override
    public String renew(String user, String mediaType, String groupId, boolean renew) {
        return "No active subscription.";
    }

    @Override
    public String tokenize(String number, String month, String year, String cvv) {
        return null;
    }

    @Override
    public String addCard(String user, String token) {
        return "The card could not be registered.";
    }

    @Override
    public String updateCard(String user, String cardId, String month, String year) {
        return "No such card.";
    }

    @Override
    public String removeCard(String user, String cardId) {
        return "No such card.";
    }

    @Override
    public String refund(String user, long transactionId, int reasonId) {
        return "No such transaction.";
    }

    @Override
    public List<Purchase> purchases(String user) {
        return Collections.emptyList();
    }

    @Override
    public List<Subscription> subscriptions(String user) {
        return Collections.emptyList();
    }

    @Override
    public List<Card> cards(String user) {
        return Collections.emptyList();
    }
}
