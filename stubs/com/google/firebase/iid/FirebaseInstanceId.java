package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase's FirebaseInstanceId (not served by any registry here): one instance per
 * process, whose push token is made once, at random, and then kept for the life of the process.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    /**
     * The shared instance.
     */
    public static FirebaseInstanceId a() {
        return INSTANCE;
    }

    /**
     * The push token of this app instance.
     */
    public String c() {
        return token;
    }
}
