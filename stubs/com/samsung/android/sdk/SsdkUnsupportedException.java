package com.samsung.android.sdk;

/**
 * Stand-in for the Samsung accessory SDK's SsdkUnsupportedException (not served by any registry
 * here): the SDK can't be used on this device; the type tells why.
 */
public class SsdkUnsupportedException extends Exception {

    private final int type;

    public SsdkUnsupportedException(String message, int type) {
        super(message);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
