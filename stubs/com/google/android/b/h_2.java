// Stand-in for ExoPlayer 2 (not served) under the short names the code uses: com.google.android.b.h_2 is
// ExoPlayerFactory.
package com.google.android.b;

import com.google.android.b.j.b;

public final class h_2 {

    private h_2() {
    }

    public static ab a(e_2 renderersFactory, b trackSelector, c_2 loadControl) {
        return new ab(renderersFactory.a);
    }
}
