/*
 * Supplies data sources for the player: when built with a fixed source, a() hands back that same
 * source on every call; otherwise each call creates a new j from the application context, a null
 * listener, the stored user agent and true.
 */
package com.google.android.a.a;

import android.content.Context;

import com.google.android.b.k.f;
import com.google.android.b.k.j;
import com.google.android.b.k.p;

/* package */ class b implements f.a_2 {

    private final Context context;
    private final p<? super f> listener;
    private final String userAgent;
    private final f dataSource;

    /* package */ b(Context context, f dataSource) {
        this(context, null, null, dataSource);
    }

    /* package */ b(Context context, String userAgent) {
        this(context, null, userAgent, null);
    }

    private b(Context context, p<? super f> listener, String userAgent, f dataSource) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.userAgent = userAgent;
        this.dataSource = dataSource;
    }

    @Override
    public f a() {
        return dataSource == null ? new j(context, listener, userAgent, true) : dataSource;
    }
}
