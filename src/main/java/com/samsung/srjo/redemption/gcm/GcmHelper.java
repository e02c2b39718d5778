/*
 * Static helpers that keep the push token and a flag saying whether the server has it, both stored
 * in the app's preference store, and that start the registration service.
 * startGcmServiceAndUpdateServer clears the flag before starting the service, so the stored state
 * reads as not synced until a later send succeeds.
 */
package com.samsung.srjo.redemption.gcm;

import android.content.Context;

import com.samsung.srjo.redemption.utilities.SamPreferencesManager;

public final class GcmHelper {
    public static final String TOKEN_HEADER_KEY = "gcmToken";
    private static final String GCM_TOKEN_KEY = "gcm_token_key";
    private static final String GCM_TOKEN_SYNCED_KEY = "gcm_token_synced_key";

    private GcmHelper() {
    }

    public static void startGcmServiceAndUpdateServer(Context context) {
        setTokenSyncedWithServer(false);

        startGcmService(context);
    }

    public static void startGcmService(Context context) {
        startGcmService(context, true);
    }

    private static void startGcmService(Context context, boolean withFirebase) {
        RegistrationIntentService.startService(context);
    }

    /**
     * This method is called to get The GCM generated Token ID.
     *
     * @return The GCM generated Token ID.
     */
    public static String getToken() {
        // Returns null when no token has been stored yet.
        return SamPreferencesManager.getInstance().getStringValue(GCM_TOKEN_KEY, null);
    }

    /**
     * This method is called to set The GCM generated Token ID.
     */
    public static void setToken(String token) {
        SamPreferencesManager.getInstance().setStringValueForKey(GCM_TOKEN_KEY, token);
    }

    /**
     * Set to true by sendRegistrationToServer after a successful call; cleared by
     * startGcmServiceAndUpdateServer.
     */
    public static boolean isTokenSyncedWithServer() {
        return SamPreferencesManager.getInstance().getBooleanValueForKey(GCM_TOKEN_SYNCED_KEY);
    }

    public static void setTokenSyncedWithServer(boolean synced) {
        SamPreferencesManager.getInstance().setBooleanValueForKey(GCM_TOKEN_SYNCED_KEY, synced);
    }
}
