/*
 * Process-wide singleton around LocalBroadcastManager, bound to the Redemption application
 * instance, through which app components exchange in-process broadcasts. Senders use sendBroadcast
 * with an action and optional extras, or sendAccessoryBroadcast for accessory replies; receivers
 * register per action and are removed with one unregister call. Failures in sendBroadcast,
 * registration and unregistration are caught and ignored or logged, while sendAccessoryBroadcast
 * lets exceptions through.
 */
package com.samsung.srjo.redemption.utilities;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.samsung.srjo.redemption.Redemption;

public final class AppBroadcastManager {

    private final static String TAG = "AppBroadcastManager";


    public static final String PREV_STREAM_ACTION = "com.samsung.srjo.redemption.prev_stream_action";
    public static final String NEXT_STREAM_ACTION = "com.samsung.srjo.redemption.next_stream_action";
    public static final String PAUSE_PLAYING_STREAM_ACTION = "com.samsung.srjo.redemption.pause_playing_stream_action";
    public static final String STORE_SELECTION_ACTION = "store_selection";

    public static final String REFRESH_LIBRARY_ACTION = "refresh_library";
    public static final String NOTIFY_LIBRARY_ACTION = "notify_library";
    public static final String ACTION_DOWNLOAD_COMPLETED = "download_completed";
    public static final String ACTION_DOWNLOAD_CANCELED = "download_canceled";

    public static final String UPDATE_UI_ACTION = "com.samsung.srjo.redemption.update_ui_action";
    public static final String UPDATE_LANGUAGE_ACTION = "com.samsung.srjo.redemption.update_language_action";

    public static final String REFRESH_LIBRARY_ACTION_AFTER_SYNC = "refresh_library_action_after_sync";
    public static final String ACTION_DOWNLOAD_OFFLINE_COMPLETED = "complete_offline_download";

    public static final String ACTION_DOWNLOAD_OFFLINE_CANCELED = "cancel_offline_download";

    public static final String ACTION_DOWNLOAD_OFFLINE_REFRESH = "refresh_offline_download";
    public static final String ACTION_FOLLOW_LIST_REFRESH = "action_follow_list_refresh";
    public static final String ACTION_REFRESH_DOWNLOADER = "refresh_downloader";

    private LocalBroadcastManager mBroadcastManager;
    private static AppBroadcastManager sBroadcastManager;


    private AppBroadcastManager() {
        mBroadcastManager = LocalBroadcastManager.getInstance(Redemption.getInstance());
    }

    /**
     * Lazily creates the instance; synchronized so concurrent first calls share one wrapper.
     */
    public synchronized static AppBroadcastManager getInstance() {
        if (sBroadcastManager == null) {
            sBroadcastManager = new AppBroadcastManager();
        }

        return sBroadcastManager;
    }

    /**
     * Method to send broadcast message to receivers
     *
     * @param action action to be sent
     */
    public void sendBroadcast(final String action) {
        sendBroadcast(action, null);
    }

    /**
     * A null bundle sends the bare action; any exception is swallowed, so a failed send is silent.
     */
    public void sendBroadcast(final String action, Bundle bundle) {
        try {
            Intent intent = new Intent(action);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            mBroadcastManager.sendBroadcast(intent);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Every accessory reply goes out under one fixed action with its text in the extra_message
     * extra, so one listener registered for that action receives all of them.
     */
    public void sendAccessoryBroadcast(final String message) {
        Bundle bundle = new Bundle();
        bundle.putString("extra_message", message);
        Intent intent = new Intent("action_accessory_send");
        intent.putExtras(bundle);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Registers the receiver under two separate filters, one for UI updates and one for language
     * updates; a single unregisterReceiver call removes both.
     */
    public void registerReceiver(BroadcastReceiver receiver) {
        registerReceiver(receiver, UPDATE_UI_ACTION);
        registerReceiver(receiver, UPDATE_LANGUAGE_ACTION);
    }

    public void registerReceiver(BroadcastReceiver receiver, String action) {
        registerReceiver(receiver, new IntentFilter(action));
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        try {
            mBroadcastManager.registerReceiver(receiver, intentFilter);
        } catch (Exception e) {
            SamLogger.debug(TAG, e.getMessage());
        }
    }

    /**
     * LocalBroadcastManager drops every filter registered for this receiver, not only one action.
     */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        try {
            mBroadcastManager.unregisterReceiver(receiver);
        } catch (Exception e) {
            SamLogger.debug(TAG, e.getMessage());
        }
    }

    /**
     * Unregisters first so repeated calls do not stack duplicate registrations; since that removes
     * all of the receiver's filters, any UI or language registration made earlier for the same
     * receiver is dropped too.
     */
    public void registerBroadcastReceiver(BroadcastReceiver receiver) {
        unregisterBroadcastReceiver(receiver);
        try {
            registerReceiver(receiver, "subscription_state_changed");
            registerReceiver(receiver, "refresh_action");
            registerReceiver(receiver, "refresh_reload");
        } catch (Exception e) {
            // ignore
        }
    }

    public void unregisterBroadcastReceiver(BroadcastReceiver receiver) {
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            // ignore
        }
    }
}
