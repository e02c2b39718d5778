// Stand-in for ExoPlayer 2 (not served) under the short names the code uses: com.google.android.b.k.h is
// DataSpec: which bytes of which URI to read.
package com.google.android.b.k;

import android.net.Uri;

public final class h {

    public final Uri a;
    /** The body to POST, or null for a GET. */
    public final byte[] b;
    /** The absolute position of the data in the whole stream. */
    public final long c;
    /** The position to read from. */
    public final long d;
    /** The number of bytes to read, or -1 for all to the end. */
    public final long e;
    /** A key for caching, or null. */
    public final String f;
    public final int g;

    public h(Uri uri) {
        this(uri, null, 0, 0, -1, null, 0);
    }

    public h(Uri uri, byte[] postBody, long absoluteStreamPosition, long position, long length,
             String key, int flags) {
        a = uri;
        b = postBody;
        c = absoluteStreamPosition;
        d = position;
        e = length;
        f = key;
        g = flags;
    }
}
