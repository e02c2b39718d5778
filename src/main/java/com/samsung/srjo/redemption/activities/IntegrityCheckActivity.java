/*
 * Holds a static helper that shows an update dialog built from an intent's extras, plus an
 * activity whose onCreate only logs and defers to BaseActivity. The dialog cannot be cancelled by
 * back or an outside touch. Both buttons dismiss it and call finishAffinity. The update button
 * first opens either the given destination or the store listing for this package.
 */
package com.samsung.srjo.redemption.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.utilities.SamLogger;
import com.samsung.srjo.redemption.utilities.Utilities;

public class IntegrityCheckActivity extends BaseActivity {

    /**
     * Shows a non-cancelable dialog asking the user to update the app; either choice closes the app.
     */
    public static void showNewVersionDialog(final AppCompatActivity activity, Intent param) {
        // A null intent shows nothing.
        if (param == null) {
            return;
        }

        final String title = param.getExtras().getString("extra_title");
        final String message = param.getExtras().getString("extra_message");
        // When present, the update button opens this destination instead of the store page.
        final String destination = param.getExtras().getString("extra_navigation_dest");
        // setCancelable(false) leaves the two buttons as the only way to close the dialog.
        Utilities.getDialogThemedBuilder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (destination != null) {
                            Utilities.openURL(activity, destination);
                        } else {
                            Intent inet = new Intent(android.content.Intent.ACTION_VIEW);
                            // Builds the store details URL with this package id and launch=true,
                            // and pins the intent to the store app package so no other handler
                            // receives it.
                            inet.setData(Uri.parse("https://play.google.com/store/apps/details").buildUpon()
                                    .appendQueryParameter("id", "com.samsung.srjo.redemption")
                                    .appendQueryParameter("launch", "true")
                                    .build());
                            inet.setPackage("com.android.vending");
                            activity.startActivity(inet);
                        }
                        dismiss(dialogInterface);
                        // finishAffinity ends this activity and those below it in the task with
                        // the same affinity, so the app closes whether or not the update page was
                        // opened.
                        activity.finishAffinity();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dismiss(dialogInterface);
                        activity.finishAffinity();
                    }
                })
                .create()
                .show();
    }

    /**
     * Shared by both buttons; it dismisses the dialog, then also cancels it.
     */
    private static void dismiss(DialogInterface dialogInterface) {
        dialogInterface.dismiss();
        dialogInterface.cancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only logs the creation; no layout is set here.
        SamLogger.debug(IntegrityCheckActivity.class.getSimpleName(), "onCreate");
        super.onCreate(savedInstanceState);
    }
}
