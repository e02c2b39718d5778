// Stand-in for ExoPlayer 2 (not served) under the short names the code uses: com.google.android.b.c_2 is
// DefaultLoadControl and c_2.a_2 its Builder. The stand-in player loads a media whole before playing
// it, so the buffer durations set here don't change how it loads.
package com.google.android.b;

public class c_2 {

    c_2() {
    }

    public static final class a_2 {

        public a_2 a(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
                     int bufferForPlaybackAfterRebufferMs) {
            return this;
        }

        public c_2 a() {
            return new c_2();
        }
    }
}
