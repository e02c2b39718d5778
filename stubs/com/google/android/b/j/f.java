// Stand-in for ExoPlayer 2 (not served) under the short names the code uses: com.google.android.b.j.f is
// TrackSelectionArray, handed to u.a_2 when the media is prepared.
package com.google.android.b.j;

public final class f {

    public f() {
    }
}
