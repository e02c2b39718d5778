package com.firebase.jobdispatcher;

import android.net.Uri;

/**
 * Stand-in for the Firebase JobDispatcher's ObservedUri (not served by any registry here): a
 * content URI a ContentUriTrigger watches, with JobScheduler's TriggerContentUri flags.
 */
public final class ObservedUri {

    private final Uri uri;
    private final int flags;

    public ObservedUri(Uri uri, int flags) {
        this.uri = uri;
        this.flags = flags;
    }

    public Uri getUri() {
        return uri;
    }

    public int getFlags() {
        return flags;
    }
}
