package com.google.android.a.a.a;

import java.io.IOException;

/**
 * Thrown when the cache file {@link c} can't be written or measured.
 */
public class g extends IOException {

    public g(String message) {
        super(message);
    }

    public g(Throwable cause) {
        super(cause);
    }
}
