/*
 * Callback that passes a clicked view on to its listener.
 */
package com.samsung.srjo.redemption.interfaces;

import android.view.View;

public interface ActionCallBack {
    void onActionClick(View v);
}
