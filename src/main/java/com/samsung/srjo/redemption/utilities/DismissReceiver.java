/*
 * Dismisses a dialog when it receives a broadcast whose action is "dismiss_action". Each
 * constructor stores one of three dialog kinds and leaves the other two null, and onReceive
 * dismisses whichever one is set. release clears all three, so broadcasts after it do nothing.
 */
package com.samsung.srjo.redemption.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.samsung.srjo.redemption.fragments.AlertDialogFragment;
import com.samsung.srjo.redemption.fragments.BaseFragment;

public class DismissReceiver extends BroadcastReceiver {

    private BaseFragment dialog;
    AlertDialog alertDialog;
    AlertDialogFragment fragmentDialog;

    public DismissReceiver(BaseFragment dialogFragment) {
        dialog = dialogFragment;
    }

    public DismissReceiver(AlertDialog alertDialog) {
        this.alertDialog = alertDialog;
    }

    public DismissReceiver(AlertDialogFragment fragmentDialog) {
        this.fragmentDialog = fragmentDialog;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("dismiss_action".equals(intent.getAction())) {
            try {
                if (dialog != null)
                    dialog.dismiss();
                // The plain AlertDialog is dismissed only while it is showing. The two fragment
                // kinds are dismissed without that check.
                if (alertDialog != null && alertDialog.isShowing())
                    alertDialog.dismiss();
                if (fragmentDialog != null) {
                    fragmentDialog.dismiss();
                }
            } catch (Exception e) {
            }

        }
    }

    public void release() {
        dialog = null;
        alertDialog = null;
        fragmentDialog = null;
    }
}
