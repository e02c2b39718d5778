/*
 * Stand-in for the content server (not part of the app): the billing part of the ContentServer
 * stand-in. Every billing answer goes through it: payments (items, subscriptions, redeem codes),
 * subscription renewals, saved cards and refunds, and the records of what each user has paid
 * for and subscribed to. The server computes everything else past the purchase check (content
 * links and media, purchase history, subscription info, the cards among the payment methods)
 * from the catalog and these records. stubs/ ships only UnpaidBilling; a test may hand the
 * server a billing of its own (ContentServer.start(port, billing)).
 */
package com.samsung.srjo.server;

import java.util.List;

public interface Billing {

    /** A payment the app asks for, with what the server looked up in the catalog. */
    final class Payment {
        /** The e-mail the request's token belongs to. */
        public String user;
        /** BUY (an item or group), SUBSCRIPTION (a plan) or UPDATE (another plan for a subscription). */
        public String mode;
        /** The item or group bought; for a subscription, the magazine subscribed to (null for music). */
        public String itemId;
        /** AUDIO, MAGAZINE or RINGTONE. */
        public String mediaType;
        /** OPERATOR_BILLING, CREDIT_CARD or REDEEM_CODE. */
        public String method;
        /** The saved card paid with (CREDIT_CARD). */
        public String cardId;
        /** A redeem code: the one typed, or the group of a code offered to the device; else null. */
        public String code;
        /** The plan of a subscription: id, periodType (DAY, WEEK, MONTH, YEAR) and multiplier; -1 / null for a purchase. */
        public int planId = -1;
        public String periodType;
        public int multiplier;
        /** The catalog's price of the item or plan. */
        public String price;
        public String currency;
    }

    /** A purchase the billing recorded: an item or a whole group. */
    final class Purchase {
        public long transactionId;
        public String itemId;
        public long time;
        public String price;
        public String currency;
        /** How it was paid, as the history shows it. */
        public String fundedWith;
        /** The refund state (NONE, IN_PROGRESS, APPROVED, REJECTED). */
        public String refund = "NONE";
    }

    /** A subscription the billing recorded: music (no group) or one magazine. */
    final class Subscription {
        public long transactionId;
        public String mediaType;
        public String groupId;
        public int planId;
        /** The plan it renews with; -1 once cancelled. */
        public int renewalPlanId;
        public long start;
        public long end;
        public String price;
        public String currency;
        public String fundedWith;
        /** PAID, FIRST_TIME, REDEEM_CODE or TRIAL. */
        public String type;
    }

    /** A saved card. */
    final class Card {
        public String id;
        /** The last digits. */
        public String hint;
        public String network;
        public String month;
        public String year;
    }

    /** Charges a payment and records what it buys. Null when done, else why it was refused. */
    String pay(Payment payment);

    /** Cancels (renew false) or reactivates a subscription's renewal. Null when done, else why not. */
    String renew(String user, String mediaType, String groupId, boolean renew);

    /** The tokenizer: a token for the card, or null when the card is refused. */
    String tokenize(String number, String month, String year, String cvv);

    /** Saves the card a token stands for. Null when done, else why not. */
    String addCard(String user, String token);

    /** Changes a saved card's expiry. Null when done, else why not. */
    String updateCard(String user, String cardId, String month, String year);

    /** Removes a saved card. Null when done, else why not. */
    String removeCard(String user, String cardId);

    /** Asks for a purchase's money back. Null when the request is taken, else why not. */
    String refund(String user, long transactionId, int reasonId);

    List<Purchase> purchases(String user);

    List<Subscription> subscriptions(String user);

    List<Card> cards(String user);
}
