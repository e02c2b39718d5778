// Stand-in for ExoPlayer 2 (not served) under the short names the code uses: com.google.android.b.r is
// ParserException, the cause of an f_2 when the loaded media can't be decoded.
package com.google.android.b;

import java.io.IOException;

public class r extends IOException {

    public r(String message) {
        super(message);
    }
}
