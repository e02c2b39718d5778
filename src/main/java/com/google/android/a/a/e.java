package com.google.android.a.a;

import android.net.Uri;

/**
 * Gives the web URL a streamed media is cached under: the stream link without its query and
 * fragment, which change with every link the server hands out for the same media.
 */
public class e {

    /**
     * Returns null for a null link.
     */
    public String a(String url) {
        if (url == null) {
            return null;
        }
        return Uri.parse(url).buildUpon().clearQuery().fragment(null).build().toString();
    }
}
