// Stand-in for ExoPlayer 2 (not served) under the short names the code uses: com.google.android.b.k.m is
// HttpDataSource, with its exceptions: m.a_2 (HttpDataSourceException, carrying the I/O error as its
// cause) and m.c (InvalidResponseCodeException, an answer other than 2xx).
package com.google.android.b.k;

import java.io.IOException;

public interface m extends f {

    class a_2 extends IOException {

        public a_2(String message) {
            super(message);
        }

        public a_2(IOException cause) {
            super(cause);
        }
    }

    final class c extends a_2 {

        public c(int responseCode) {
            super("Response code: " + responseCode);
        }
    }
}
