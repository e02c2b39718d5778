// Stand-in for ExoPlayer 2 (not served) under the short names the code uses: com.google.android.b.ac is
// Timeline, handed to u.a_2 when the media is prepared. Nothing of it is read.
package com.google.android.b;

public class ac {

    ac() {
    }
}
