/*
 * Shows a dialog where the user types a redeem code and sends it to the rest of the app as a
 * broadcast. The text watcher calls setButtonEnabled after every edit, so the Redeem button is
 * only enabled while the trimmed text is non-blank. A click wraps the trimmed code in a
 * RedeemCodePaymentMethod, broadcasts it together with the update flag read in onCreate, and
 * dismisses. The keyboard is requested 250 ms after the view is built, through a main-thread
 * handler whose pending callback onDestroyView removes. Cancelling re-shows the payment methods
 * dialog, if the caller set one through the setter and the inherited activity is non-null.
 */
package com.samsung.srjo.redemption.iap.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.analytics.enums.Scope;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.fragments.RemotelyDismissedDialog;
import com.samsung.srjo.redemption.iap.model.RedeemCodePaymentMethod;
import com.samsung.srjo.redemption.themes.ColorLoader;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.ActionHelper;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;
import com.samsung.srjo.view.civ.RoundedProgressView;

public class RedeemCodeDialog extends RemotelyDismissedDialog
        implements TextWatcher {
    public static final String TAG = "RedeemDialog";
    public static final String EXTRA_REDEEM_PAYMENT_METHOD = "redeem_payment_method";
    public static final String EXTRA_IS_UPDATE = "is_update";

    RoundedProgressView redeemBtn;
    /**
     * Read from the arguments in onCreate and forwarded unchanged in the redeem broadcast; it
     * stays false when no arguments exist.
     */
    boolean isUpdateSubscription;
    EditText redeemCodeTxt;
    /**
     * Set by the caller through setPaymentMethodsDialog and only used in onCancel; when it is
     * null, cancelling just closes this dialog.
     */
    PaymentMethodsDialog paymentMethodsDialog;

    private int accentColor;
    private int colorGrey;
    private View rootView;
    /**
     * Bound to the main looper so the keyboard runnable runs on the UI thread; onDestroyView must
     * remove the runnable from this same handler.
     */
    private final Handler mHandlerUI = new Handler(Looper.getMainLooper());
    private Runnable mShowKeyboardRunnable = new Runnable() {
        @Override
        public void run() {
            Utilities.showKeyboard(redeemCodeTxt);
        }
    };

    /**
     * Puts the flag in the fragment arguments rather than a field, so onCreate can read it again
     * whenever the fragment is rebuilt.
     */
    public static RedeemCodeDialog newInstance(boolean isUpdate) {
        RedeemCodeDialog dialog = new RedeemCodeDialog();
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_IS_UPDATE, isUpdate);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            isUpdateSubscription = args.getBoolean(EXTRA_IS_UPDATE, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.dlg_redeem_code, container, false);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        ColorLoader colorLoader = Redemption.getInstance().getColorLoader();
        accentColor = colorLoader.getColorID(ColorType.ACCENT_COLOR_A0, StoreType.MAIN);
        colorGrey = colorLoader.getColorID(ColorType.DEFAULT_COLOR_A54, Redemption.getInstance().getStoreType());
        colorLoader.getColorID(ColorType.DEFAULT_COLOR_A87, Redemption.getInstance().getStoreType());
        TextView title = (TextView) rootView.findViewById(R.id.redeem_title);
        title.setTextColor(colorGrey);

        redeemCodeTxt = (EditText) rootView.findViewById(R.id.redeem_txt_code);
        redeemCodeTxt.addTextChangedListener(this);
        // Delays the keyboard request by 250 ms; if the view is destroyed first, onDestroyView
        // drops the pending call.
        mHandlerUI.postDelayed(mShowKeyboardRunnable, 250);

        redeemBtn = (RoundedProgressView) rootView.findViewById(R.id.redeem_btn);
        // The button starts disabled and grey; only afterTextChanged turns it on once the field
        // holds a non-blank code.
        setButtonEnabled(false);
        redeemBtn.setTextSize(14);
        redeemBtn.setStrokeWidth(1);

        redeemBtn.setText(R.string.redeem, true);
        redeemBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionHelper.add(activity, "", "action_redeem", "redeem request", Scope.MONETARY);
                // The code is trimmed before wrapping, so "  AB12 " is sent as "AB12".
                String code = ((EditText) rootView.findViewById(R.id.redeem_txt_code)).getText().toString().trim();
                RedeemCodePaymentMethod redeemCode = new RedeemCodePaymentMethod(code);

                Bundle bundle = new Bundle();
                bundle.putParcelable(EXTRA_REDEEM_PAYMENT_METHOD, redeemCode);
                bundle.putBoolean(EXTRA_IS_UPDATE, isUpdateSubscription);
                // Listeners of this action get both the payment method parcelable and the update
                // flag from the bundle.
                AppBroadcastManager.getInstance().sendBroadcast("com.samsung.srjo.redemption.redeem_code", bundle);
                // Uses dismiss rather than cancel, so onCancel does not run and the payment
                // methods dialog is not shown again after a redeem.
                dismiss();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        mHandlerUI.removeCallbacks(mShowKeyboardRunnable);
        super.onDestroyView();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        ActionHelper.add(activity, "", "action_redeem", "dialog cancel", Scope.MONETARY);

        // Both checks are needed: without an attached activity there is no fragment manager, and
        // without a stored dialog there is nothing to return to.
        if (activity != null && paymentMethodsDialog != null) {
            paymentMethodsDialog.show(activity.getSupportFragmentManager(), TAG);
        }

    }

    public PaymentMethodsDialog getPaymentMethodsDialog() {
        return paymentMethodsDialog;
    }

    public void setPaymentMethodsDialog(PaymentMethodsDialog paymentMethodsDialog) {
        this.paymentMethodsDialog = paymentMethodsDialog;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every edit: "   " trims to empty and disables the button, while " a " leaves
        // "a" and enables it.
        setButtonEnabled(!TextUtils.isEmpty(s.toString().trim()));
    }

    /**
     * Keeps the enabled state and the background in step: the accent color when enabled, the grey
     * A54 color when disabled, both looked up with the MAIN store type.
     */
    private void setButtonEnabled(boolean enabled) {
        redeemBtn.setEnabled(enabled);
        UIUtils.setButtonBackground(redeemBtn, enabled ? ColorType.ACCENT_COLOR_A0 : ColorType.DEFAULT_COLOR_A54,
                StoreType.MAIN);
    }
}
