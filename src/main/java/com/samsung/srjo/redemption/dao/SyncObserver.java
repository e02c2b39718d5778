/*
 * Ties the shared sync singleton to a lifecycle: when the observed owner is created, a background
 * pull of library data starts, and when it is destroyed, any running pull or push is cancelled.
 */
package com.samsung.srjo.redemption.dao;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;

import com.samsung.srjo.redemption.utilities.SamLogger;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;

/**
 * Observe the activity lifecycle and call appropriate lifecycle events over {@code SyncManager}
 */
public class SyncObserver implements LifecycleObserver {
    private static final String TAG = SyncObserver.class.getCanonicalName();
    private SyncManager mSyncManager;
    private Lifecycle lifecycle;

    public SyncObserver(Lifecycle lifecycle) {
        this.lifecycle = lifecycle;
        mSyncManager = SyncManager.getInstance();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        SamLogger.debug(TAG, "ON_CREATE");
        if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
            mSyncManager.sync(SyncManager.SyncMode.GET);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        SamLogger.debug(TAG, "ON_DESTROY");
        if (mSyncManager != null) {
            mSyncManager.clear();
        }
        // A cancelled pull never reaches the step that clears this flag, and sync() refuses to
        // start while the flag is set, so it is cleared here.
        SamPreferencesManager.getInstance()
                .setBooleanValueForKey("preference_sync_in_progress", false);
    }
}
