// Stand-in for ExoPlayer 2 (not served) under the short names the code uses: com.google.android.b.j.b is
// DefaultTrackSelector. The stand-in plays the media's one audio track, so there is nothing to select.
package com.google.android.b.j;

public class b {

    public b() {
    }
}
