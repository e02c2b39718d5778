/*
 * A dialog that lets the user pick how often payment re-authentication is required. showDialog
 * shows it only when forced, or when the stored period has run out since the last successful
 * payment and the dialog has not been shown before. newInstance puts the callback and persist flag
 * into the arguments, and onCreate reads them back. The instance then dismisses itself in
 * onActivityCreated if it has no callback. Clearing the arguments on save means a recreated
 * instance finds no callback and closes, rather than showing a dialog whose choice reaches no one.
 */
package com.samsung.srjo.redemption.iap.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.ReAuthenticationPeriod;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.fragments.RemotelyDismissedDialog;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.Utilities;

import java.io.Serializable;

public class AuthenticationPeriodsDialog extends RemotelyDismissedDialog {

    public static final String TAG = "AuthenticationPeriodsDi";
    private AuthenticationPeriodsCallback callback;
    /**
     * Set in onCreate and read in onCreateDialog and onActivityCreated; true means this instance
     * has no callback and closes as soon as its activity is created.
     */
    private boolean dismissDialog;
    private boolean persistValue = true;

    public interface AuthenticationPeriodsCallback extends Serializable {
        public void onSelected(ReAuthenticationPeriod period);

        public void onCancel();
    }

    public static boolean showDialog(FragmentActivity activity, AuthenticationPeriodsCallback callback) {
        return showDialog(activity, true, false, callback);
    }

    public static boolean showDialog(FragmentActivity activity, boolean persistValue, boolean showCompulsively, AuthenticationPeriodsCallback callback) {
        // The shown-once preference is written in onActivityCreated, so after one real display
        // this path returns false unless showCompulsively is set.
        if (showCompulsively || (isShowAuthenticationDialog() && !Utilities.Preferences.isAuthenticationPeriodDialogShown())) {
            AuthenticationPeriodsDialog.newInstance(callback, persistValue).show(activity.getSupportFragmentManager(), TAG);
            return true;
        }
        return false;
    }

    public static AuthenticationPeriodsDialog newInstance(AuthenticationPeriodsCallback callback, boolean persistValue) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_item", callback);
        bundle.putBoolean("param_boolean", persistValue);
        AuthenticationPeriodsDialog authenticationPeriodsDialog = new AuthenticationPeriodsDialog();
        authenticationPeriodsDialog.setArguments(bundle);
        return authenticationPeriodsDialog;
    }

    public static boolean isShowAuthenticationDialog() {
        ReAuthenticationPeriod reAuthenticationPeriod = Utilities.Preferences.getReAuthenticationPeriod();
        long lastPaymentTime = Utilities.Preferences.getLastSuccessfulPaymentTime();
        // Elapsed milliseconds are compared with the period's value. For example, a last payment
        // 600000 ms ago against a period of 300000 gives true; NEVER always gives false.
        return reAuthenticationPeriod != ReAuthenticationPeriod.NEVER && (System.currentTimeMillis() - lastPaymentTime > reAuthenticationPeriod.period);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dismissDialog = getArguments() == null;
        if (!dismissDialog) {
            callback = (AuthenticationPeriodsCallback) getArguments().getSerializable("extra_item");
            persistValue = getArguments().getBoolean("param_boolean", persistValue);
        }
        dismissDialog = (callback == null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Dropping the arguments before saving makes any recreated instance start with no
        // callback, so onCreate flags it and onActivityCreated dismisses it.
        getArguments().clear();
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (dismissDialog) {
            super.onCreateDialog(savedInstanceState);
        }
        AlertDialog.Builder alertDialogBuilder = Utilities.DialogUtils.createDialogBuilderWithStyle(activity);
        final AlertDialog dialog = alertDialogBuilder
                .setTitle(R.string.require_authentication_title)
                .setCancelable(true)
                .setSingleChoiceItems(Utilities.DialogUtils.prepareDialogSingleChoiceAdapter(activity, ReAuthenticationPeriod.textValues()),
                        Utilities.Preferences.getReAuthenticationPeriod().ordinal(), null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int selectedPos = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        // The checked row index is used directly as the enum ordinal, the same
                        // mapping used to preselect the row.
                        ReAuthenticationPeriod period = ReAuthenticationPeriod.values()[selectedPos];
                        if (persistValue) {
                            Utilities.Preferences.setReAuthenticationPeriod(period);
                        }
                        if (callback != null) {
                            callback.onSelected(period);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onCancel();
                        }
                    }
                }).create();

        // Styling waits for the show event because that is when the dialog's buttons and message
        // view exist.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                int accentColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, StoreType.MAIN);
                int accentColor38 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A38);
                Utilities.DialogUtils.stylingDialogButtons(dialog, Dialog.BUTTON_POSITIVE, accentColor);
                Utilities.DialogUtils.stylingDialogButtons(dialog, Dialog.BUTTON_NEGATIVE, accentColor38);
                Utilities.DialogUtils.stylingDialogMessage(dialog);
                Utilities.DialogUtils.calculateDialogDimension(dialog, 0.76F);
            }
        });

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (dismissDialog) {
            dismiss();
        } else {
            // Recording the display here means the flag is set only for instances that stay open,
            // not for ones being closed for lack of a callback.
            Utilities.Preferences.setAuthenticationPeriodDialogShown();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (callback != null) {
            callback.onCancel();
        }
    }

}
