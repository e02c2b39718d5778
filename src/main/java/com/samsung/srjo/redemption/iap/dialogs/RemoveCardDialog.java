/*
 * Asks the user to confirm removing a saved card and, on OK, starts a RemoveCardRequest for it.
 * newInstance stores the card in the arguments and onCreate reads it back. The framework calls
 * onCreate before onCreateDialog, so the card is set by the time the message shows its last four
 * digits. OK dismisses and then executes the request with a fixed request id. Cancel, back or a
 * touch outside only cancels.
 */
package com.samsung.srjo.redemption.iap.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.fragments.RemotelyDismissedDialog;
import com.samsung.srjo.redemption.iap.http.RemoveCardRequest;
import com.samsung.srjo.redemption.iap.model.CardPaymentMethod;
import com.samsung.srjo.redemption.themes.ColorLoader;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.Utilities;

public class RemoveCardDialog extends RemotelyDismissedDialog {

    public static final String TAG = "RemoveCardDialog";

    public static final String ARG_CARD = "arg_card";

    /**
     * Read from the arguments in onCreate and read again in onCreateDialog and the OK handler; it
     * must be non-null before the dialog is built.
     */
    CardPaymentMethod card;

    public static RemoveCardDialog newInstance(CardPaymentMethod card) {
        RemoveCardDialog dialog = new RemoveCardDialog();
        Bundle args = new Bundle();
        args.putParcelable(ARG_CARD, card);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ColorLoader colorLoader = Redemption.getInstance().getColorLoader();
        int accentColor = colorLoader.getColorID(ColorType.ACCENT_COLOR_A0, StoreType.MAIN);

        AlertDialog.Builder builder = Utilities.getDialogThemedBuilder(activity);
        builder.setTitle(getString(R.string.remove_card_title));
        // The card's last four digits are added after a space, so with "1234" the message ends in
        // " 1234".
        builder.setMessage(getString(R.string.remove_card_msg) + " " + card.getLast4());
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The dialog closes before the request starts, and nothing here waits for or
                // handles the request's result.
                RemoveCardRequest req = new RemoveCardRequest(getContext(), 14674128, card);
                req.execute();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // Cancelable both by back and by an outside touch; Cancel calls cancel rather than
        // dismiss, so all three take the same cancel path.
        builder.setCancelable(true);
        AlertDialog dlg = builder.create();
        dlg.setCanceledOnTouchOutside(true);
        // Styles the dialog with white and the MAIN accent color before it is returned to the
        // framework.
        Utilities.DialogUtils.showDialogWithStyle(dlg, Color.WHITE, accentColor);
        return dlg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        card = getArguments().getParcelable(ARG_CARD);
    }
}
