/*
 * Shows a credit card disclaimer page in a WebView inside an AlertDialog, as one step between the
 * payment methods dialog and card registration. Accepting logs an analytics action and opens
 * RegisterCreditCardDialog with the stored payment methods dialog. Declining, pressing back or
 * touching outside all go through onCancel, which logs the decline and shows the payment methods
 * dialog again. The caller must set paymentMethodsDialog before showing this dialog for that
 * return path to work.
 */
package com.samsung.srjo.redemption.iap.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.analytics.enums.Scope;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.fragments.RemotelyDismissedDialog;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.themes.Utils;
import com.samsung.srjo.redemption.utilities.ActionHelper;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

public class CreditCardDisclaimerDialog extends RemotelyDismissedDialog {

    public static final String TAG = "DisclaimerDialog";
    /**
     * Supplied by the caller through the setter; passed on when the user accepts, and shown again
     * on cancel only when not null.
     */
    PaymentMethodsDialog paymentMethodsDialog;


    public PaymentMethodsDialog getPaymentMethodsDialog() {
        return paymentMethodsDialog;
    }

    public void setPaymentMethodsDialog(PaymentMethodsDialog paymentMethodsDialog) {
        this.paymentMethodsDialog = paymentMethodsDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        WebView disclaimer = new WebView(activity);
        disclaimer.getSettings().setJavaScriptEnabled(true); // enable javascript
        // Link taps never navigate inside the WebView: the URL is cleaned, opened through
        // Utilities.openURL, and true stops the WebView from loading it.
        disclaimer.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Removes a fixed prefix ending in an encoded quote, then any other "%22", which
                // is a percent-encoded double quote.
                url = url.replace("http://www.disclaimer.example/%22", "");
                url = url.replace("%22", "");
                Utilities.openURL(activity, url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, final String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
        });

        // The disclaimer pages lie beside the terms pages on the content server.
        String termsUrl = SamConstants.ServicesConstants.TERMS_CONDITION_URL;
        // Keeps everything up to and including the last slash; for example "a/b/terms.html" gives
        // "a/b/", to which a page name is appended.
        String docsUrl = termsUrl.substring(0, termsUrl.lastIndexOf('/') + 1);
        if (Utils.sTheme == 2) {
            disclaimer.loadUrl(docsUrl + "en_card_disclaimer_dark.html");
        } else {
            disclaimer.loadUrl(docsUrl + "en_card_disclaimer_light.html");
        }
        disclaimer.setBackgroundColor(Redemption.getInstance().getColorLoader().getColorID(ColorType.BACKGROUND_COLOR_A0, Redemption.getInstance().getStoreType()));

        disclaimer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // disable text selection
                return true;
            }
        });

        disclaimer.setLongClickable(false);

        final AlertDialog dialog = new AlertDialog.Builder(activity, Utils.sTheme == 2 ? R.style.OpenSourceDialogStyleDark : R.style.OpenSourceDialogStyleLight)
                .setTitle((CharSequence) null)
                .setCancelable(true)
                .setView(disclaimer)
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActionHelper.add(activity, "", "action_payment", "accept credit card disclaimer", Scope.MONETARY);
                        dialog.dismiss();
                        RegisterCreditCardDialog.showDialog(activity, paymentMethodsDialog);
                    }
                })
                .setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel rather than dismiss, so onCancel runs and the payment methods
                        // dialog returns.
                        dialog.cancel();
                    }
                })
                .create();

        //drawable background of positive button
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setBackground(UIUtils.getViewSelector());
            }
        });

        int accentColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, StoreType.MAIN);
        int accentColor38 = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A38);
        // The positive button gets the main store accent color, and the negative button gets the
        // A38 default color.
        Utilities.DialogUtils.showDialogWithStyle(dialog, android.content.DialogInterface.BUTTON_POSITIVE, accentColor);
        Utilities.DialogUtils.showDialogWithStyle(dialog, android.content.DialogInterface.BUTTON_NEGATIVE, accentColor38);

        if (UIUtils.isTablet()) {

            int width = UIUtils.getScreenWidth(getContext());
            int height = UIUtils.getScreenHeight(getContext());
            // On tablets the window takes two thirds of each screen side; for example, 1200 by
            // 1920 gives 800 by 1280.
            dialog.getWindow().setLayout(width * 2 / 3, height * 2 / 3);
        }

        return dialog;
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Runs for the decline button, back press and outside touch alike, so each is logged as a
        // decline.
        ActionHelper.add(activity, "", "action_payment", "user declined disclaimer", Scope.MONETARY);
        if (activity != null && paymentMethodsDialog != null) {
            // The payment methods dialog is shown again under this dialog's TAG.
            paymentMethodsDialog.show(activity.getSupportFragmentManager(), TAG);
        }
    }


}
