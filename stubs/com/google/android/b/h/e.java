// Stand-in for ExoPlayer 2 (not served) under the short names the code uses: com.google.android.b.h.e is
// ExtractorMediaSource and e.a_2 its Factory: a media at a URI, read through the DataSource factory
// the code hands in.
package com.google.android.b.h;

import android.net.Uri;

import com.google.android.b.k.f;

public final class e implements g {

    private final f.a_2 dataSourceFactory;
    private final Uri uri;

    private e(Uri uri, f.a_2 dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public f a() {
        return dataSourceFactory.a();
    }

    @Override
    public Uri b() {
        return uri;
    }

    public static final class a_2 {

        private final f.a_2 dataSourceFactory;

        public a_2(f.a_2 dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public e a(Uri uri) {
            return new e(uri, dataSourceFactory);
        }
    }
}
