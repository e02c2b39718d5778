/*
 * Base class for dialogs that other code can close by broadcast: onCreate registers a
 * DismissReceiver for "dismiss_action", and onDetach unregisters it.
 */
package com.samsung.srjo.redemption.fragments;

import android.os.Bundle;

import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.DismissReceiver;

public abstract class RemotelyDismissedDialog extends BaseFragment {

    protected DismissReceiver dismissReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dismissReceiver = new DismissReceiver(this);
        AppBroadcastManager.getInstance().registerReceiver(dismissReceiver, "dismiss_action");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The receiver is unregistered before it is released and cleared.
        AppBroadcastManager.getInstance().unregisterReceiver(dismissReceiver);
        dismissReceiver.release();
        dismissReceiver = null;
    }
}
