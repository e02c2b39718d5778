package com.google.firebase.messaging;

import java.util.Map;

/**
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (not served by any registry here): one
 * push message made from its sender and its data map. It carries no notification part, so
 * {@link #c()} is null.
 */
public final class RemoteMessage {

    private final String from;
    private final Map<String, String> data;

    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = data;
    }

    /**
     * The sender of the message.
     */
    public String a() {
        return from;
    }

    /**
     * The data payload, key to value.
     */
    public Map<String, String> b() {
        return data;
    }

    /**
     * The notification part of the message; data messages have none.
     */
    public Notification c() {
        return null;
    }

    /**
     * The notification part of a message. Messages made here are data messages and carry none.
     */
    public static final class Notification {

        private Notification() {
        }

        /**
         * The body text.
         */
        public String a() {
            return null;
        }
    }
}
