package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

/**
 * Stand-in for the Samsung accessory SDK's SA (not served by any registry here): the SDK entry
 * point. The watch link of these stand-ins needs no set-up, so initializing always succeeds.
 */
public class SA {

    public void initialize(Context context) throws SsdkUnsupportedException {
    }
}
