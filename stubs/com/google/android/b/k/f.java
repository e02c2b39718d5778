// Stand-in for ExoPlayer 2 (not served) under the short names the code uses: com.google.android.b.k.f is
// DataSource and f.a_2 its Factory.
package com.google.android.b.k;

import android.net.Uri;

import java.io.IOException;

public interface f {

    /** Opens the source at the spec's position; returns the bytes that can be read, or -1 if unknown. */
    long a(h dataSpec) throws IOException;

    /** Reads up to readLength bytes into buffer at offset; returns -1 at the end of the input. */
    int a(byte[] buffer, int offset, int readLength) throws IOException;

    /** The URI being read, or null when not open. */
    Uri b();

    /** Closes the source. */
    void a();

    interface a_2 {

        f a();
    }
}
