/*
 * A banner dialog offering a subscription based on the redeem-code entries. onCreateView inflates
 * the layout into rootView, builds the progress dialog and calls setupUI. setupUI colors the
 * views, wires both buttons and fills the texts from the first SUBSCRIPTION entry, which it keeps
 * in redeemCodeInfo for the subscribe button. Every way of leaving the banner sets the same hide
 * preference. loginAndSubscribe checks connectivity, account availability and login in that order.
 * It starts a login or account flow when needed and reruns itself after a successful login, so it
 * reaches the subscription call only once the user is logged in.
 */
package com.samsung.srjo.redemption.iap.dialogs;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.BaseActivity;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.fragments.RemotelyDismissedDialog;
import com.samsung.srjo.redemption.iap.SamIapManager;
import com.samsung.srjo.redemption.iap.model.RedeemCodeInfo;
import com.samsung.srjo.redemption.themes.ColorType;
import com.samsung.srjo.redemption.themes.Utils;
import com.samsung.srjo.redemption.utilities.RedeemCodeManager;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.redemption.utilities.SamsungAccountManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.DrawableManager;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

import java.util.List;

public class AutoRedeemDialog extends RemotelyDismissedDialog {
    public static final String TAG = "RedeemSubscriptionDialog";
    /**
     * Assigned only by the loop at the end of setupUI; it stays null when no SUBSCRIPTION entry
     * exists, and the subscribe button passes it on as it is.
     */
    RedeemCodeInfo redeemCodeInfo;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must be set before setupUI, which finds every view through it.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.subscription_big_banner, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setTitle(R.string.logging_in_word);
        progressDialog.setMessage(getString(R.string.msg_please_wait));
        setupUI();

        // Routes back-press and outside-touch cancels to this fragment's onCancel, so the hide
        // preference is stored on those exits too.
        getDialog().setOnCancelListener(this);
        return rootView;
    }

    View rootView;


    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The same key and arguments are written by both buttons, so a cancel, a subscribe and a
        // "later" all leave the banner hidden.
        SamPreferencesManager.getInstance().setBooleanValueForKey("hide_free_subscription_dialog_key", true, true);
    }

    public void setupUI() {
        int bgColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.BACKGROUND_COLOR_A0);
        int selectorColor = UIUtils.getSelectorColor();
        int accentColor = Redemption.getInstance().getColorLoader().getColorID(ColorType.ACCENT_COLOR_A0, StoreType.MUSIC);
        int primaryText = Redemption.getInstance().getColorLoader().getColorID(ColorType.DEFAULT_COLOR_A87);
        Redemption.getInstance().getColorLoader().getColorID(ColorType.BACKGROUND_COLOR_A30);
        // Background for the layer view: a transparent base filled with the selector color, corner
        // radius 2 and no ripple.
        DrawableManager.Builder builder = new DrawableManager.Builder(Color.TRANSPARENT).fillColor(selectorColor).corner(2).withRipple(false);


        rootView.findViewById(R.id.layer).setBackground(builder.build());

        final TextView message = (TextView) rootView.findViewById(R.id.message);
        message.setTextColor(primaryText);

        final TextView title = (TextView) rootView.findViewById(R.id.title);
        title.setTextColor(accentColor);

        rootView.findViewById(R.id.close).setVisibility(View.GONE);

        // A theme value of 1 picks the dark-theme cloud drawable; every other value falls to the
        // light one.
        if (Utils.sTheme == 1) {
            rootView.findViewById(R.id.cloud).setBackground(android.support.v7.content.res.AppCompatResources.getDrawable(rootView.getContext(), R.drawable.cloud_home_store_dark_theme));
        } else {
            rootView.findViewById(R.id.cloud).setBackground(android.support.v7.content.res.AppCompatResources.getDrawable(rootView.getContext(), R.drawable.cloud_home_store_light_theme));
        }


        final Button ok = (Button) rootView.findViewById(R.id.subscribe_button);
        ok.setBackground(new DrawableManager.Builder(Color.TRANSPARENT).fillColor(accentColor).corner(18).withRipple(false).build());
        ok.setTextColor(bgColor);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes and the preference is written before the automatic
                // subscription starts with the kept redeemCodeInfo and the fragment's activity
                // field.
                dismiss();
                SamPreferencesManager.getInstance().setBooleanValueForKey("hide_free_subscription_dialog_key", true, true);
                SamIapManager.getInstance().automaticSubscribeToMusicAllAccess(activity, redeemCodeInfo);
            }
        });

        final Button cancel = (Button) rootView.findViewById(R.id.subscribe_later);
        cancel.setBackground(new DrawableManager.Builder(Color.TRANSPARENT).fillColor(bgColor).corner(18).withRipple(false).build());
        cancel.setVisibility(View.VISIBLE);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                SamPreferencesManager.getInstance().setBooleanValueForKey("hide_free_subscription_dialog_key", true, true);

            }
        });


        // Only the first entry whose type is "SUBSCRIPTION" is used. If the list is null or has no
        // such entry, the layout's own texts stay and redeemCodeInfo remains null.
        List<RedeemCodeInfo> list = RedeemCodeManager.getInstance().getRedeemCodeInfoList();
        if (list != null) {
            for (RedeemCodeInfo redeemCodeInfo : list) {
                if ("SUBSCRIPTION".equals(redeemCodeInfo.getType())) {
                    title.setText(Utilities.getStringWithDefault(redeemCodeInfo.getTitle1()));
                    message.setText(Utilities.getStringWithDefault(redeemCodeInfo.getDescription1()));
                    ok.setText(Utilities.getStringWithDefault(redeemCodeInfo.getButtonText1()));
                    this.redeemCodeInfo = redeemCodeInfo;

                    break;
                }
            }
        }

    }

    ProgressDialog progressDialog;

    /**
     * Returns at once without an activity, since every later step needs one.
     */
    public void loginAndSubscribe() {
        if (activity == null) {
            return;
        }
        final SamsungAccountManager.SAListener listener = new SamsungAccountManager.SAListener(activity) {

            @Override
            public void onError(int errorCode, String errorMsg) {
                // For error 6, the first occurrence clears the confirm-password allowance and asks
                // for verification again; a second occurrence then finds it cleared, logs out and
                // stops.
                if (errorCode == 6) {
                    if (!Redemption.getInstance().isConfirmPasswordAllowed()) {
                        Redemption.getInstance().logout(true);
                        progressDialog.dismiss();
                        return;
                    } else {
                        Redemption.getInstance().setConfirmPasswordAllowed(false);
                        SamsungAccountManager.getInstance().verifySamsungAccount(activity, this);
                    }
                }

                if (errorCode == 4) {
                    // Error 4 starts the terms request with this same listener, so its result
                    // comes back to onError or onSuccess here.
                    SamsungAccountManager.getInstance().requestTNC(activity, this);
                }
                progressDialog.dismiss();
            }

            @Override
            public void onSuccess(int reqID) {
                progressDialog.dismiss();
                // Rerunning the method after login lets it pass the login check and reach the
                // subscription call.
                loginAndSubscribe();
            }
        };

        // No connection ends the flow here, before any account or progress UI appears.
        if (!Utilities.isConnected(activity, true, new Integer[0])) {
            return;
        }
        // When the account page is shown instead, the host is flagged as logging in during
        // payment, and the listener continues the flow.
        if (Utilities.SecurityUtils.showSamsungAccountPageIfUnavailable(activity, listener)) {
            if (activity instanceof BaseActivity) {
                BaseActivity baseActivity = (BaseActivity) this.activity;
                baseActivity.setLoginWhilePayment(true);
            }
            return;
        }
        if (!SamsungAccountManager.getInstance().isLoggedInUser()) {
            // Login runs asynchronously; the progress dialog stays until onSuccess or onError
            // dismisses it.
            SamsungAccountManager.getInstance().loginToSAAndGetUserInfo(activity, listener, false, true);
            progressDialog.show();
            return;
        }

        BaseActivity baseActivity = (BaseActivity) getActivity();
        // Reached only for a logged-in user; subscription uses the host activity as a
        // BaseActivity, and the banner closes afterwards.
        SamIapManager.getInstance().subscribeToMusicAllAccess(baseActivity);

        dismiss();
    }

}
