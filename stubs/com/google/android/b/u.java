// Stand-in for ExoPlayer 2 (not served) under the short names the code uses: com.google.android.b.u is
// the Player interface; only its event listener, which the code implements, is written.
package com.google.android.b;

import com.google.android.b.h.o;
import com.google.android.b.j.f;

public interface u {

    /**
     * Player events, called on the thread the player was built on (the main thread when that
     * thread has no looper).
     */
    interface a_2 {

        /** The play-when-ready flag or the playback state changed (1 idle, 2 buffering, 3 ready, 4 ended). */
        void a(boolean playWhenReady, int playbackState);

        /** The timeline changed; reason 0 is "prepared". */
        void a(ac timeline, Object manifest, int reason);

        void a(o trackGroups, f trackSelections);

        void c(boolean isLoading);

        void a(f_2 error);

        void a(t playbackParameters);

        void a_(int repeatMode);

        /** A seek has been processed. */
        void n();
    }
}
