/*
 * Callback pair that first asks whether a token may be dismissed, then reports the dismissed view.
 */
package com.samsung.srjo.redemption.interfaces;

import android.view.View;

public interface DismissCallbacks {
    boolean canDismiss(Object token);

    void onDismiss(View view, Object token);
}
