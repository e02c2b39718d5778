// Stand-in for ExoPlayer 2 (not served) under the short names the code uses: com.google.android.b.f_2 is
// ExoPlaybackException, handed to u.a_2 with the error that stopped playback as its cause.
package com.google.android.b;

public final class f_2 extends Exception {

    f_2(Throwable cause) {
        super(cause);
    }
}
