// Stand-in for ExoPlayer 2 (not served) under the short names the code uses: com.google.android.b.k.p is
// TransferListener: told when a source opens, how many bytes it reads, and when it closes.
package com.google.android.b.k;

public interface p<S> {

    void a(S source, h dataSpec);

    void a(S source, int bytesTransferred);

    void a(S source);
}
