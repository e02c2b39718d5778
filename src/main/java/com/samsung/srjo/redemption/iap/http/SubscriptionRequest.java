/*
 * Sends a subscription purchase to the server in the background and reports back through the
 * receiver. doInBackground reads the active SIM's MCC, MNC and id, and lets a test preference
 * override MCC, MNC and currency. It then builds a JSON body from the item, the optional plan and
 * the payment method. A redeem code switches the endpoint and sets the auto flag. onPostExecute
 * replaces the base logic. On success it logs the event, calls onSuccess and starts a
 * RedeemRequest; otherwise it logs and shows the server's error.
 */
package com.samsung.srjo.redemption.iap.http;

import android.app.Activity;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.activities.BaseActivity;
import com.samsung.srjo.redemption.analytics.enums.Scope;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.iap.interfaces.OnServerResponse;
import com.samsung.srjo.redemption.iap.model.CardPaymentMethod;
import com.samsung.srjo.redemption.iap.model.OperatorPaymentMethod;
import com.samsung.srjo.redemption.iap.model.PaymentMethod;
import com.samsung.srjo.redemption.iap.model.RedeemCodeInfo;
import com.samsung.srjo.redemption.iap.model.RedeemCodePaymentMethod;
import com.samsung.srjo.redemption.model.APIResponseStatus;
import com.samsung.srjo.redemption.model.SubscriptionPlan;
import com.samsung.srjo.redemption.utilities.ActionHelper;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.redemption.utilities.SimManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are set by a constructor and read only in doInBackground and onPostExecute. activity must
 * be a BaseActivity, since the non-success path of onPostExecute casts it.
 */
public class SubscriptionRequest extends ServerHit<String, Void, String> {

    private static final String PARAM_SIM_ID = "simId";
    private static final String PARAM_MCC = "mcc";
    private static final String PARAM_MNC = "mnc";
    private static final String PARAM_CARD_TYPE = "cardType";
    private static final String PARAM_CARD_ID = "cardId";
    private static final String PARAM_MODE = "mode";
    private static final String PARAM_MEDIA_TYPE = "mediaType";
    private static final String PARAM_ITEM_ID = "itemId";
    private static final String PARAM_ITEM_TYPE = "itemType";
    private static final String PARAM_IMEI = "imei";
    private static final String PARAM_PERIOD_TYPE = "periodType";
    private static final String PARAM_PERIOD = "period";
    private static final String PARAM_CURRENCY = "currencycode";
    private static final String PARAM_REDEEM_CODE_GROUP_ID = "redeemGroupId";
    private static final String PARAM_SMS_ENABLED = "supportSMS";
    private static final String PARAM_SELECTED_PLAN_ID = "selectedPlanId";
    private static final String PARAM_IS_AUTO = "auto";
    private String itemId;
    private ItemType itemType;
    private MediaType mediaType;
    private SubscriptionPlan subscriptionPlan;
    private RedeemCodeInfo redeemCodeInfo;
    private String redeemCode = "";
    /**
     * Ends up true only when redeemCodeInfo is set, through the redeem-code constructor or the
     * check in doInBackground.
     */
    private boolean isAuto = false;
    private Activity activity;
    private PaymentMethod paymentMethod;

    public SubscriptionRequest(Activity activity, int requestId, String itemId, ItemType type, MediaType mediaType, OnServerResponse receiver, int progressTitle,
                               int progressDesc) {
        super(activity, requestId, receiver, progressTitle, progressDesc);
        this.activity = activity;
        this.itemId = itemId;
        this.itemType = type;
        this.mediaType = mediaType;
    }

    /**
     * used for creating a request for purchase using redeem code
     */
    public SubscriptionRequest(Activity activity, int requestId, String itemId, ItemType type, MediaType mediaType, RedeemCodeInfo redeemCodeInfo, PaymentMethod paymentMethod, OnServerResponse receiver, int progressTitle,
                               int progressDesc) {
        super(activity, requestId, receiver, progressTitle, progressDesc);
        this.activity = activity;
        this.itemId = itemId;
        this.itemType = type;
        this.isAuto = true;
        this.redeemCodeInfo = redeemCodeInfo;
        // redeemCodeInfo must be non-null here. The plan comes from it, so the period fields are
        // sent.
        this.subscriptionPlan = redeemCodeInfo.getSubscriptionPlan();
        // A null payment method becomes a redeem-code method with an empty code. That type adds no
        // payment fields to the body.
        this.paymentMethod = paymentMethod != null ? paymentMethod : new RedeemCodePaymentMethod("");
        this.mediaType = mediaType;
    }

    /**
     * Requests built with this constructor show no progress dialog.
     */
    public SubscriptionRequest(Activity activity, int requestId, String itemId, ItemType type, PaymentMethod paymentMethod, SubscriptionPlan plan, MediaType mediaType, OnServerResponse receiver) {
        super(activity, requestId, receiver);
        this.activity = activity;
        this.itemId = itemId;
        this.itemType = type;
        this.paymentMethod = paymentMethod;
        this.mediaType = mediaType;
        this.subscriptionPlan = plan;
    }


    public SubscriptionRequest(Activity activity, int requestId, String itemId, ItemType type, PaymentMethod paymentMethod, SubscriptionPlan plan, MediaType mediaType, OnServerResponse receiver, int progressTitle,
                               int progressDesc) {
        super(activity, requestId, receiver, progressTitle, progressDesc);
        this.activity = activity;
        this.itemId = itemId;
        this.itemType = type;
        this.paymentMethod = paymentMethod;
        this.mediaType = mediaType;
        this.subscriptionPlan = plan;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... objects) {
        String url = SamConstants.ServicesConstants.BUY_URL;
        JSONObject params = new JSONObject();

        try {
            String simId = "";
            String currency = "";
            int mcc = 0;
            int mnc = 0;
            // With no active SIM, simId stays empty and MCC and MNC stay 0.
            SimManager.SimInfo simInfo = SimManager.getInstance(context).getActiveSimInfo(context);
            if (simInfo != null) {
                mcc = simInfo.getMcc();
                mnc = simInfo.getMnc();
                // From API 22 the ICC id of the first active subscription replaces SimManager's
                // id. If that list is null or empty, simId stays empty even though a SIM was
                // found.
                if (Build.VERSION.SDK_INT >= 22) {
                    List<SubscriptionInfo> infoList = SubscriptionManager.from(context).getActiveSubscriptionInfoList();
                    if (infoList != null && !infoList.isEmpty()) {
                        SubscriptionInfo simInfo2 = infoList.get(0);
                        if (simInfo2 != null) {
                            simId = simInfo2.getIccId();
                        }
                    }
                } else {
                    simId = simInfo.getSimId();
                }
            }

            // Test MCC & MNC override...

            SamPreferencesManager prefs = SamPreferencesManager.getInstance();
            // When the override flag is set, the stored test values replace the SIM ones. A
            // non-numeric value throws and is caught, keeping only what was assigned before it.
            // For example, mcc "310" with mnc "x" gives mcc 310, mnc from the SIM and empty
            // currency.
            if (prefs.getBooleanValueForKey(context.getString(R.string.preferences_key_override_mnc_mcc))) {
                try {
                    mcc = Integer.parseInt(prefs.getStringValue(
                            context.getString(R.string.preferences_key_mcc), "0"));
                    mnc = Integer.parseInt(prefs.getStringValue(
                            context.getString(R.string.preferences_key_mnc), "0"));
                    currency = prefs.getStringValue(
                            context.getString(R.string.preferences_key_currency), "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            params.put(PARAM_ITEM_ID, itemId);
            // itemType and mediaType must be non-null. name() on null throws NullPointerException,
            // which this JSONException catch does not handle.
            params.put(PARAM_ITEM_TYPE, itemType.name());
            params.put(PARAM_MODE, "SUBSCRIPTION");
            params.put(PARAM_MEDIA_TYPE, mediaType.name());
            if (subscriptionPlan != null) {
                // periodType goes out as its enum name upper-cased, and multiplier as the period
                // count.
                params.put(PARAM_PERIOD_TYPE, subscriptionPlan.periodType.name().toUpperCase());
                params.put(PARAM_PERIOD, subscriptionPlan.multiplier);
                params.put(PARAM_SELECTED_PLAN_ID, subscriptionPlan.id);
            }
            params.put(PARAM_IMEI, Utilities.SecurityUtils.getDeviceIMEI(context));
            // currency is empty unless the override preference supplied one.
            params.put(PARAM_CURRENCY, currency);
            //check if we're paying using credit card or operator
            if (paymentMethod != null) {
                // Card payments send the card id, network name and CREDIT_CARD. Operator billing
                // sends the operator session id, the SIM id (a fixed fallback string when empty),
                // MCC, MNC and OPERATOR_BILLING. Redeem-code or null methods add nothing.
                if (paymentMethod instanceof CardPaymentMethod) {
                    params.put(PARAM_CARD_ID, ((CardPaymentMethod) paymentMethod).getId());
                    params.put("paymentMethodType", "CREDIT_CARD");
                    params.put(PARAM_CARD_TYPE, paymentMethod.getNetworkName());
                } else if (paymentMethod instanceof OperatorPaymentMethod) {
                    params.put("paymentProcessorSessionId", ((OperatorPaymentMethod) paymentMethod).getBangoSessionId());
                    params.put(PARAM_SIM_ID, !TextUtils.isEmpty(simId) ? simId : "12341");
                    params.put(PARAM_MCC, mcc);
                    params.put(PARAM_MNC, mnc);
                    params.put("paymentMethodType", "OPERATOR_BILLING");
                } else if (paymentMethod instanceof RedeemCodePaymentMethod) {

                }
            }

            // A redeem code overrides the default buy URL and sets auto to true, whichever
            // constructor was used.
            if (redeemCodeInfo != null) {
                params.put(PARAM_REDEEM_CODE_GROUP_ID, redeemCodeInfo.getGroup());
                isAuto = true;
                url = SamConstants.ServicesConstants.SUBSCRIBE_USING_REDEEM_CODE_URL;
            }

            params.put(PARAM_IS_AUTO, isAuto);


        } catch (JSONException e) {
            // After a JSON error the request is still posted with whatever params were added
            // before it.
            e.printStackTrace();
        }


        return Utilities.HTTPUtils.postExternalURL(url, params.toString(), Utilities.HTTPUtils.generateDeviceInfoHeaders(context));
    }

    @Override
    protected void onPostExecute(String s) {
        // With no receiver the method returns before the dialog is dismissed.
        if (receiver == null) {
            return;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (isCancelled()) {
            receiver.onCancel(requestId);
        } else {
            try {
                // Parsing first sends a non-JSON reply into the catch, which reports failure -1.
                JSONObject object = new JSONObject(s);
                APIResponseStatus apiResponse = Utilities.HTTPUtils.checkServerResponse(s);
                if (apiResponse == APIResponseStatus.SUCCESS) {
                    ActionHelper.add(activity, "", "action_payment", "subscribed successfully", Scope.MONETARY);
                    receiver.onSuccess(requestId, s);
                    // After onSuccess, a RedeemRequest with request id 0 and no receiver is
                    // started with the device IMEI. The early return skips the hideProgressDialog
                    // call at the end.
                    RedeemRequest redeemRequest = new RedeemRequest(activity, 0, null);
                    redeemRequest.execute(Utilities.SecurityUtils.getDeviceIMEI(activity));
                    return;
                } else {
                    JSONObject r = object.getJSONObject("r");
                    int errorInfo = r.getInt("ei");
                    // Error code 706 in r.ei shows a fixed invalid-data toast. Any other code
                    // shows r.message, and an empty message is thrown to reach the catch. A
                    // missing r, ei or message also throws. Only the catch calls onFailure, so
                    // toast-only paths do not notify the receiver.
                    if (errorInfo == 706) {
                        ActionHelper.add(activity, "", "action_payment", "You have requested invalid data", Scope.MONETARY);
                        UIUtils.showToast(context, R.string.err_invalid_data);

                    } else {
                        String message = r.getString("message");
                        ActionHelper.add(activity, "", "action_payment", message, Scope.MONETARY);
                        if (!TextUtils.isEmpty(message))
                            UIUtils.showToast(context, message);
                        else
                            throw new Exception();
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();

                receiver.onFailure(requestId, -1);
            }
            ((BaseActivity) activity).hideProgressDialog();
        }
    }
}
