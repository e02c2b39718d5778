// Stand-in for ExoPlayer 2 (not served) under the short names the code uses: com.google.android.b.h.o is
// TrackGroupArray, handed to u.a_2 when the media is prepared.
package com.google.android.b.h;

public final class o {

    public o() {
    }
}
