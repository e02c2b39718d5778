// Stand-in for ExoPlayer 2 (not served) under the short names the code uses: com.google.android.b.t is
// PlaybackParameters, handed to u.a_2 once the media plays at its normal speed and pitch. Nothing of
// it is read.
package com.google.android.b;

public final class t {

    t() {
    }
}
