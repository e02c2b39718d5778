/*
 * Shows a form for a new card and registers it on the server after making sure the user has an
 * account and is logged in. Register checks the card number, then that the CVC is present, then
 * the expiry date, and shows a toast for the first check that fails. A valid card becomes a JSON
 * object passed to loginAndRegisterCard. That method returns early for no connection, a missing
 * account or a logged-out user, and the account listener calls it again after login. Once the user
 * is logged in, it runs GetCheckoutCardToken with this dialog as the callback. onSuccess then
 * reads the server status: on success it notifies okReceiver, broadcasts the raw result and
 * dismisses; otherwise it shows a server or fallback message. The two account flags go to
 * okReceiver as the result object.
 */
package com.samsung.srjo.redemption.iap.dialogs;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.BaseActivity;
import com.samsung.srjo.redemption.analytics.enums.Scope;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.fragments.RemotelyDismissedDialog;
import com.samsung.srjo.redemption.iap.http.GetCheckoutCardToken;
import com.samsung.srjo.redemption.iap.interfaces.OnServerResponse;
import com.samsung.srjo.redemption.model.APIResponseStatus;
import com.samsung.srjo.redemption.themes.ColorLoader;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.utilities.ActionHelper;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.CardValidator;
import com.samsung.srjo.redemption.utilities.SamsungAccountManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.TintDrawable;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterCreditCardDialog extends RemotelyDismissedDialog implements View.OnClickListener, OnServerResponse {
    public static final String TAG = "RegisterCreditCardDialog";
    /**
     * Sent only after a successful registration; the raw server response text is stored under
     * BROADCAST_EXTRA_RESULT.
     */
    public static final String BROADCAST_ACTION = "com.samsung.srjo.redemption.reg_card";
    public static final String BROADCAST_EXTRA_RESULT = "result";

    private View rootView;
    private CheckBox defaultCheck;
    /**
     * Argument key for the receiver, which is stored as a Parcelable so it comes back from the
     * arguments in onCreate.
     */
    private static final String EXTRA_OK_RECEIVER = "extra_ok_receiver";

    private int accentColor;
    private int colorGrey;
    private int colorGreyLt;

    private Drawable unchecked;
    private Drawable checked;
    private Drawable card;
    private Drawable cvv;
    private Drawable calendar;

    /**
     * Notified with GetCheckoutCardToken.REQ_ID when the Cancel text is tapped, when the dialog is
     * cancelled, or when registration succeeds; any of these is skipped when it is null.
     */
    private OnServerResponse okReceiver;

    /**
     * Built in onCreate and shown only while a login is in progress; both account listener
     * callbacks dismiss it.
     */
    ProgressDialog progressDialog;
    /**
     * Set when the account page had to be shown and the activity is a BaseActivity; a later pass
     * reads it once the user is logged in.
     */
    private boolean hadNoAccount = false;
    /**
     * Becomes true only on a pass that finds the user logged in after hadNoAccount was set, that
     * is, the account was created or added during this flow.
     */
    private Boolean hadNoAccountAndLoggedIn = false;

    /**
     * Same arguments as newInstance, but also shows the dialog at once with TAG through the
     * activity's support fragment manager.
     */
    public static RegisterCreditCardDialog showDialog(AppCompatActivity activity,
                                                      OnServerResponse okReceiver) {
        RegisterCreditCardDialog dialog = new RegisterCreditCardDialog();
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_OK_RECEIVER, okReceiver);
        dialog.setArguments(bundle);
        dialog.show(activity.getSupportFragmentManager(), TAG);
        return dialog;
    }

    public static RegisterCreditCardDialog newInstance(OnServerResponse receiver) {
        RegisterCreditCardDialog dialog = new RegisterCreditCardDialog();
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_OK_RECEIVER, receiver);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get the ok button receiver
        okReceiver = getArguments().getParcelable(EXTRA_OK_RECEIVER);

        // Titled for logging in because loginAndRegisterCard shows it only while it waits for the
        // user to log in.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(getActivity().getString(R.string.msg_please_wait));
        progressDialog.setTitle(R.string.logging_in_word);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.dlg_register_creditcard, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // init the colors based on theme
        ColorLoader loader = Redemption.getInstance().getColorLoader();
        // The accent color uses the MAIN store type, while both greys follow the current store
        // type.
        accentColor = loader.getColorID(ColorType.ACCENT_COLOR_A0, StoreType.MAIN);
        colorGrey = loader.getColorID(ColorType.DEFAULT_COLOR_A54, Redemption.getInstance().getStoreType());
        colorGreyLt = loader.getColorID(ColorType.DEFAULT_COLOR_A87, Redemption.getInstance().getStoreType());

        TextView title = (TextView) rootView.findViewById(R.id.reg_card_title);
        title.setTextColor(colorGrey);

        ((TextView) rootView.findViewById(R.id.reg_card_txt_static_expiry)).setTextColor(colorGreyLt);
        ((TextView) rootView.findViewById(R.id.reg_card_txt_static_cvc)).setTextColor(colorGreyLt);
        ((TextView) rootView.findViewById(R.id.reg_card_txt_cancel)).setTextColor(colorGreyLt);
        ((TextView) rootView.findViewById(R.id.reg_card_txt_register)).setTextColor(accentColor);

        defaultCheck = (CheckBox) rootView.findViewById(R.id.reg_card_chk_default);
        defaultCheck.setTextColor(colorGreyLt);

        rootView.findViewById(R.id.reg_card_separator1).setBackgroundColor(UIUtils.getSelectorColor());
        rootView.findViewById(R.id.reg_card_separator2).setBackgroundColor(UIUtils.getSelectorColor());

        // manually tint the drawables
        card = new TintDrawable.Builder(R.drawable.ic_visa).color(colorGrey).build();
        cvv = new TintDrawable.Builder(R.drawable.cvv).color(colorGrey).build();
        ((ImageView) rootView.findViewById(R.id.reg_card_img_card)).setImageDrawable(card);
        ((ImageView) rootView.findViewById(R.id.reg_card_img_cvc)).setImageDrawable(cvv);

        calendar = new TintDrawable.Builder(R.drawable.ic_calendar).color(colorGrey).build();
        ((ImageView) rootView.findViewById(R.id.reg_card_img_calendar)).setImageDrawable(calendar);

        unchecked = new TintDrawable.Builder(R.drawable.ic_unchecked).color(colorGrey).build();
        checked = new TintDrawable.Builder(R.drawable.ic_check_box_checked).color(accentColor).build();

        defaultCheck.setButtonDrawable(unchecked);
        // Swaps between the two tinted drawables so the checkbox keeps the theme colors in both
        // states.
        defaultCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    defaultCheck.setButtonDrawable(checked);
                } else {
                    defaultCheck.setButtonDrawable(unchecked);
                }
            }
        });

        rootView.findViewById(R.id.reg_card_txt_cancel).setOnClickListener(this);
        rootView.findViewById(R.id.reg_card_txt_register).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        // The Cancel text dismisses and reports hadNoAccountAndLoggedIn, whereas a back or outside
        // cancel goes through onCancel and reports hadNoAccount.
        if (view.getId() == R.id.reg_card_txt_cancel) {
            dismiss();

            if (okReceiver != null) {
                okReceiver.onSuccess(GetCheckoutCardToken.REQ_ID, hadNoAccountAndLoggedIn);
            }
        }

        // Stays false when a check fails, so the invalid-card analytics entry below is recorded
        // only for rejected input.
        boolean isValid = false;
        if (view.getId() == R.id.reg_card_txt_register) {

            String cardNumber = ((TextView) rootView.findViewById(R.id.reg_card_txt_number)).getText().toString();
            String cvc = ((TextView) rootView.findViewById(R.id.reg_card_txt_cvc)).getText().toString();
            String monthStr = ((TextView) rootView.findViewById(R.id.reg_card_txt_exp_month)).getText().toString();
            String yearStr = ((TextView) rootView.findViewById(R.id.reg_card_txt_exp_year)).getText().toString();


            // Checks run in a fixed order and stop at the first failure: a bad number toasts about
            // the number even if the CVC is also empty.
            if (!CardValidator.validateCardNumber(cardNumber)) {
                Toast.makeText(getContext(), R.string.invalid_card_number, Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(cvc)) {
                Toast.makeText(getContext(), R.string.empty_ccv, Toast.LENGTH_SHORT).show();
            } else if (!CardValidator.validateExpiryDate(monthStr, yearStr)) {
                Toast.makeText(getContext(), R.string.invalid_expiry_date, Toast.LENGTH_SHORT).show();
            } else {
                isValid = true;
                // Sends the raw field strings; on JSONException the stack trace is printed and no
                // request is made.
                JSONObject card = null;
                try {
                    card = new JSONObject();
                    card.put("number", cardNumber);
                    card.put("expiryMonth", monthStr);
                    card.put("expiryYear", yearStr);
                    card.put("cvv", cvc);

                    loginAndRegisterCard(card);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if(!isValid) {
                ActionHelper.add(activity, "", "action_payment", "attempt to add invalid credit card", Scope.MONETARY);
            }
        }
    }

    /**
     * Can run more than once for one card: when login is needed it returns early, and the
     * listener's onSuccess calls it again with the same JSON. Each pass logs the analytics entry
     * again.
     */
    public void loginAndRegisterCard(final JSONObject card) {
        ActionHelper.add(activity, "", "action_payment", "adding valid credit card", Scope.MONETARY);
        SamsungAccountManager.SAListener listener = new SamsungAccountManager.SAListener(activity) {
            @Override
            public void onError(int error_code, String error_message) {
                // On a login error the progress dialog is closed and nothing is retried; the card
                // is not registered.
                super.onError(error_code, error_message);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onSuccess(int requestId) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                // Records that a login took place, then retries from the top so the checks run
                // again with the user now logged in.
                Redemption.getInstance().setLoginHappened(true);
                loginAndRegisterCard(card);
            }
        };

        // Returns without a request when there is no connection.
        if (!Utilities.isConnected(activity, true)) {
            return;
        }

        // When the account page is shown, the flow stops here; the listener passed in is the one
        // whose onSuccess re-enters this method.
        if (Utilities.SecurityUtils.showSamsungAccountPageIfUnavailable(activity, listener)) {
            if (activity instanceof BaseActivity) {
                hadNoAccount = true;
            }
            activity.setLoginWhilePayment(true);
            return;
        }

        // If an account exists but the user is logged out, shows the progress dialog and starts
        // the login with the same listener.
        if (!SamsungAccountManager.getInstance().isLoggedInUser()) {
            if (progressDialog != null) {
                progressDialog.show();
            }
            SamsungAccountManager.getInstance().loginToSAAndGetUserInfo(activity, listener, false, true);
            return;
        }

        // Reaching this point means the user is logged in; if an earlier pass found no account,
        // that login happened during this flow.
        if (hadNoAccount) {
            hadNoAccountAndLoggedIn = true;
        }

        // Skipped when the fragment is detached. The thread pool executor lets the request run in
        // parallel with other AsyncTasks instead of queuing on the serial default, and results
        // come back to this dialog's onSuccess or onFailure.
        if (getActivity() != null) {
            new GetCheckoutCardToken(getActivity(), GetCheckoutCardToken.REQ_ID, card.toString(),
                    this, R.string.registering_credit_card, R.string.msg_please_wait).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * User cancelled the register credit card
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Reports hadNoAccount, not hadNoAccountAndLoggedIn, so the receiver learns whether the
        // account was missing even if login never finished.
        super.onCancel(dialog);
        ActionHelper.add(activity, "", "action_payment", "cancel register credit card dialog", Scope.MONETARY);

        if (okReceiver != null) {
            okReceiver.onSuccess(GetCheckoutCardToken.REQ_ID, hadNoAccount);
        }
    }

    /**
     * Parcelable methods required because OnServerResponse is passed as a Parcelable; this dialog
     * writes no state.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void onSuccess(int id, Object result) {
        // Responses with any other request ID are ignored.
        if (GetCheckoutCardToken.REQ_ID == id) {
            try {
                APIResponseStatus status = Utilities.HTTPUtils.checkServerResponse(result.toString());
                if (status == APIResponseStatus.SUCCESS) {
                    if (okReceiver != null) {
                        okReceiver.onSuccess(id, hadNoAccountAndLoggedIn);
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString(BROADCAST_EXTRA_RESULT, result.toString());
                    AppBroadcastManager.getInstance().sendBroadcast(BROADCAST_ACTION, bundle);

                    dismiss();
                } else {
                    // A non-success response is parsed as JSON, and its "r" object must hold an
                    // integer "ei"; a missing key or bad JSON lands in the catch block.
                    JSONObject resObj = new JSONObject(result.toString()).getJSONObject("r");
                    int ei = resObj.getInt("ei");
                    // An ei of 706 gets the fixed invalid-data toast; any other value shows the
                    // server's "message" text.
                    if (ei == 706) {
                        UIUtils.showToast(getContext(), R.string.err_invalid_data);
                    } else {
                        String msg = resObj.getString("message");
                        if (TextUtils.isEmpty(msg)) {
                            // An empty server message is thrown on purpose so the catch block
                            // calls onFailure and the user still sees the generic card-info toast.
                            throw new Exception();
                        } else {
                            UIUtils.showToast(getContext(), msg);
                        }
                    }
                }
            } catch (Exception e) {
                onFailure(id, -1);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFailure(int id, int errorCode) {
        // Shows the same check-card-info toast whatever the id or error code, including the -1
        // used by onSuccess's catch block.
        Toast.makeText(getContext(), R.string.check_card_info, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCancel(int id) {
        // not implemented
    }
}
