package com.samsung.srjo.redemption.interfaces;

import android.support.v4.app.h;

/**
 * getTag returns the tag that goes with what getFragment returns.
 */
public interface GenericActivityInterface {
    h getFragment();

    String getTag();
}
