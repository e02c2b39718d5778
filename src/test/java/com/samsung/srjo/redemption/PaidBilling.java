/*
 * Keeps each user's purchases, subscriptions and saved cards in per-user lists held in maps, and
 * keeps pending card tokens in a map of their own. Every transaction id, token and card id comes
 * from one shared counter. All public methods are synchronized, so the plain lists are only
 * touched under the object's lock, and the query methods hand back copies. Operations return null
 * on success and a short message when they refuse. pay, renew and UPDATE all look up the running
 * subscription through find, which counts one only while the current time is before its end.
 */
package com.samsung.srjo.redemption;

import com.samsung.srjo.server.Billing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A paid billing, handed to the content server stand-in by tests alone (new ContentServerRule(new
 * PaidBilling())). It takes every payment and records what it buys for the user: an item or group,
 * or a subscription for the plan's period (a redeem code stands for a month of music); a cancel
 * stops the renewal, a reactivation brings it back, another plan becomes the renewal plan. Its
 * tokenizer takes a card of 13 to 19 digits, saved cards can be updated and removed, and a refund
 * request is taken (in progress).
 */
public class PaidBilling implements Billing {

    /**
     * The first incrementAndGet returns 90001. Purchases, subscriptions, tokens and cards all
     * share this counter, so no two of them get the same number.
     */
    private final AtomicLong ids = new AtomicLong(90000);
    /**
     * The inner ArrayLists are not thread-safe themselves; they are reached only from synchronized
     * methods.
     */
    private final Map<String, List<Purchase>> purchases = new ConcurrentHashMap<>();
    private final Map<String, List<Subscription>> subscriptions = new ConcurrentHashMap<>();
    private final Map<String, List<Card>> cards = new ConcurrentHashMap<>();
    private final Map<String, Card> tokens = new ConcurrentHashMap<>();

    /** A running subscription the user already holds when the test starts, for the plan's months. */
    public synchronized void subscribed(String user, String mediaType, String groupId, int planId, String price, int months) {
        Subscription s = new Subscription();
        s.transactionId = ids.incrementAndGet();
        s.mediaType = mediaType;
        s.groupId = groupId;
        s.planId = planId;
        s.renewalPlanId = planId;
        // Starting one day in the past makes the subscription already running. With months = 1 it
        // ends 30 days after that start, 29 days from now.
        s.start = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1);
        s.end = s.start + TimeUnit.DAYS.toMillis(30L * months);
        s.price = price;
        s.currency = "USD";
        s.fundedWith = "Local operator";
        s.type = "PAID";
        list(subscriptions, user).add(s);
    }

    @Override
    public synchronized String pay(Payment payment) {
        String fundedWith = "CREDIT_CARD".equals(payment.method) ? "Card" : "REDEEM_CODE".equals(payment.method) ? "Redeem code" : "Local operator";
        // BUY adds a purchase without checking earlier ones, so buying the same item twice gives
        // two records with different transaction ids.
        if ("BUY".equals(payment.mode)) {
            Purchase bought = new Purchase();
            bought.transactionId = ids.incrementAndGet();
            bought.itemId = payment.itemId;
            bought.time = System.currentTimeMillis();
            bought.price = payment.price;
            bought.currency = payment.currency;
            bought.fundedWith = fundedWith;
            list(purchases, payment.user).add(bought);
            return null;
        }
        Subscription running = find(payment.user, payment.mediaType, payment.itemId);
        if ("UPDATE".equals(payment.mode)) {
            if (running == null) {
                return "No active subscription.";
            }
            // A plan id of 0 or more only changes the renewal plan. A negative one instead extends
            // the running period by 30 days.
            if (payment.planId >= 0) {
                running.renewalPlanId = payment.planId;
            } else {
                running.end += TimeUnit.DAYS.toMillis(30);
            }
            return null;
        }
        // Any mode other than BUY or UPDATE starts a new subscription, and it is refused while an
        // unexpired one exists for the same media type and group.
        if (running != null) {
            return "Already subscribed.";
        }
        Subscription s = new Subscription();
        s.transactionId = ids.incrementAndGet();
        s.mediaType = payment.mediaType;
        s.groupId = payment.itemId;
        // A negative plan id falls back to plan 1.
        s.planId = payment.planId >= 0 ? payment.planId : 1;
        s.renewalPlanId = s.planId;
        s.start = System.currentTimeMillis();
        // Any other or missing period type counts as 30 days, and a multiplier below 1 counts as
        // 1. For example, YEAR with multiplier 2 gives 730 days, and DAY with multiplier 0 gives 1
        // day.
        long days = "YEAR".equals(payment.periodType) ? 365 : "WEEK".equals(payment.periodType) ? 7 : "DAY".equals(payment.periodType) ? 1 : 30;
        s.end = s.start + TimeUnit.DAYS.toMillis(days * Math.max(1, payment.multiplier));
        s.price = payment.price;
        s.currency = payment.currency;
        s.fundedWith = fundedWith;
        s.type = "REDEEM_CODE".equals(payment.method) ? "REDEEM_CODE" : "PAID";
        list(subscriptions, payment.user).add(s);
        return null;
    }

    @Override
    public synchronized String renew(String user, String mediaType, String groupId, boolean renew) {
        Subscription s = find(user, mediaType, groupId);
        if (s == null) {
            return "No active subscription.";
        }
        // Reactivating sets the renewal plan back to the current plan, replacing one chosen
        // earlier through UPDATE. Cancelling stores -1.
        s.renewalPlanId = renew ? s.planId : -1;
        return null;
    }

    @Override
    public synchronized String tokenize(String number, String month, String year, String cvv) {
        // Strips every non-digit. For example, "4111 1111 1111 1111" becomes 16 digits, gives hint
        // "1111" and network visa. Fewer than 13 or more than 19 digits returns null and stores
        // nothing.
        String digits = number.replaceAll("\\D", "");
        if (digits.length() < 13 || digits.length() > 19) {
            return null;
        }
        Card card = new Card();
        card.hint = digits.substring(digits.length() - 4);
        card.network = digits.startsWith("4") ? "visa" : "mastercard";
        card.month = month;
        card.year = year;
        String token = "tok_" + ids.incrementAndGet();
        tokens.put(token, card);
        return token;
    }

    @Override
    public synchronized String addCard(String user, String token) {
        // Removing the token means it adds at most one card; a second use gets "Unknown card.".
        Card card = tokens.remove(token);
        if (card == null) {
            return "Unknown card.";
        }
        card.id = "card_" + ids.incrementAndGet();
        list(cards, user).add(card);
        return null;
    }

    @Override
    public synchronized String updateCard(String user, String cardId, String month, String year) {
        for (Card card : list(cards, user)) {
            if (card.id.equals(cardId)) {
                card.month = month;
                card.year = year;
                return null;
            }
        }
        return "No such card.";
    }

    @Override
    public synchronized String removeCard(String user, String cardId) {
        // removeIf is true only if at least one card with that id was removed.
        return list(cards, user).removeIf(card -> card.id.equals(cardId)) ? null : "No such card.";
    }

    @Override
    public synchronized String refund(String user, long transactionId, int reasonId) {
        // Only purchases are searched, so a subscription's transaction id gets "No such
        // transaction.". A match is marked IN_PROGRESS and nothing else changes.
        for (Purchase p : list(purchases, user)) {
            if (p.transactionId == transactionId) {
                p.refund = "IN_PROGRESS";
                return null;
            }
        }
        return "No such transaction.";
    }

    @Override
    public synchronized List<Purchase> purchases(String user) {
        // The list is a copy, but the Purchase objects in it are the same ones this class changes
        // later.
        return new ArrayList<>(list(purchases, user));
    }

    @Override
    public synchronized List<Subscription> subscriptions(String user) {
        return new ArrayList<>(list(subscriptions, user));
    }

    @Override
    public synchronized List<Card> cards(String user) {
        return new ArrayList<>(list(cards, user));
    }

    private Subscription find(String user, String mediaType, String groupId) {
        long now = System.currentTimeMillis();
        for (Subscription s : list(subscriptions, user)) {
            // Objects.equals lets a null group id, as subscribed stores for whole-media music,
            // match a null request. Expired entries stay in the list and are just skipped, and the
            // first match wins.
            if (s.mediaType.equals(mediaType) && java.util.Objects.equals(s.groupId, groupId) && now < s.end) {
                return s;
            }
        }
        return null;
    }

    /**
     * computeIfAbsent adds an empty list the first time a user is seen, even by a query, so an
     * unknown user gets an empty result rather than null.
     */
    private static <T> List<T> list(Map<String, List<T>> map, String user) {
        return map.computeIfAbsent(user, u -> new ArrayList<>());
    }
}
