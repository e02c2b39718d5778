// Stand-in for ExoPlayer 2 (not served) under the short names the code uses: com.google.android.b.h.g is
// MediaSource: where the stand-in player reads one media from.
package com.google.android.b.h;

import android.net.Uri;

import com.google.android.b.k.f;

public interface g {

    /** A new DataSource to read the media through. */
    f a();

    /** The media's URI. */
    Uri b();
}
