// Stand-in for ExoPlayer 2 (not served) under the short names the code uses: com.google.android.b.e_2 is
// DefaultRenderersFactory. Rendering is done by android.media.MediaPlayer, so it only keeps the context.
package com.google.android.b;

import android.content.Context;

public class e_2 {

    final Context a;

    public e_2(Context context) {
        a = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
