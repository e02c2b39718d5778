/*
 * Builds and posts a JSON request for the payment methods available for one item, either as a
 * one-off buy or for a subscription plan, then broadcasts the raw response. The constructor used
 * sets the mode: the item constructor leaves isSubscription false, and the plan constructor sets
 * the plan, the media type and the flag. onPreExecute shows the optional progress view.
 * doInBackground collects operator codes and the SIM id, applies any override preferences, and
 * posts the body. onPostExecute hides the view, runs the base handler and sends the response
 * string under BROADCAST_ACTION.
 */
package com.samsung.srjo.redemption.iap.http;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.view.View;

import com.squareup.okhttp.Headers;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.iap.interfaces.OnServerResponse;
import com.samsung.srjo.redemption.model.SubscriptionPlan;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.SamLogger;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.redemption.utilities.SimManager;
import com.samsung.srjo.redemption.utilities.Utilities;

import java.util.List;

import org.json.JSONObject;

public class GetPaymentMethods extends ServerHit<String, Void, String> {

    /**
     * Only this constant is written into the body, as paymentMethodType, whatever kind of item or
     * plan is requested.
     */
    private static final String TYPE_OPERATOR_BILLING = "OPERATOR_BILLING";
    private static final String TYPE_INTERNET_BILLING = "OPERATOR_BILLING";
    private static final String TYPE_CARD_BILLING = "OPERATOR_BILLING";
    /**
     * Listeners for BROADCAST_ACTION read the raw response string from the broadcast bundle under
     * this key; it may be whatever postExternalURL returned, including null.
     */
    public static final String BROADCAST_EXTRA_RESULT = "result";
    public static final String BROADCAST_ACTION = "com.samsung.srjo.redemption.payment_methods_result";
    private static final String PARAM_MODE = "mode";
    private static final String PARAM_SELECTED_PLAN_ID = "selectedPlanId";
    private static final String PARAM_ITEM_ID = "itemId";
    private static final String PARAM_ITEM_TYPE = "itemType";
    private static final String PARAM_CURRENCY = "currencycode";
    private static final String PARAM_PERIOD_TYPE = "periodType";
    private static final String PARAM_PERIOD = "period";
    private static final String PARAM_MEDIA_TYPE = "mediaType";
    private static final String PARAM_SIM_ID = "simId";
    private static final String PARAM_PAMENT_TYPE = "paymentMethodType";
    private static final String PARAM_MCC = "mcc";
    private static final String PARAM_MNC = "mnc";

    private String itemId;
    private ItemType itemType;
    /**
     * True only after the plan constructor runs. It decides whether subscriptionPlan and mediaType
     * are read in doInBackground, so both may stay null for plain item requests.
     */
    private boolean isSubscription;
    private SubscriptionPlan subscriptionPlan;
    private MediaType mediaType;
    /**
     * Optional view; when it is null, showing and hiding are skipped.
     */
    private View progressBar;

    public GetPaymentMethods(Context context, int requestId, String itemId, ItemType itemType, OnServerResponse receiver, View progressBar) {
        super(context,requestId,receiver);
        this.progressBar = progressBar;
        this.itemId = itemId;
        this.itemType = itemType;
    }

    /**
     * Subscription variant. Both plan and mediaType must be non-null: a NullPointerException while
     * adding the plan fields is caught in doInBackground, and the body is then posted without
     * mode, mcc, mnc, item and payment keys.
     */
    public GetPaymentMethods(Context context, int requestId, String itemId, ItemType itemType, MediaType mediaType, SubscriptionPlan subscriptionPlan, OnServerResponse receiver, View progressBar) {
        this(context,requestId,itemId,itemType,receiver, progressBar);
        this.subscriptionPlan = subscriptionPlan;
        this.isSubscription = true;
        this.mediaType = mediaType;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String doInBackground(String... params) {
        String url = SamConstants.ServicesConstants.PAYMENT_METHODS_URL;
        // Defaults sent when no SIM info is available and no override is on: mcc and mnc 0, and
        // simId and currency empty.
        int mcc = 0;
        int mnc = 0;
        String simId = "";
        String currency = "";

        JSONObject jsonObject = new JSONObject();
        try {
            SimManager.SimInfo operatorInfo = null;
            // A SecurityException from reading SIM state is only printed, so the request still
            // goes out with the default codes.
            try {
                operatorInfo = SimManager.getInstance(context).getActiveSimInfo(context);
            }
            catch (SecurityException e) {
                e.printStackTrace();
            }
            if(operatorInfo != null) {
                mcc = operatorInfo.getMcc();
                mnc = operatorInfo.getMnc();
                // From API 22 the SIM id is the ICCID of the first active subscription reported by
                // SubscriptionManager, which need not be the SIM whose mcc and mnc were read.
                // Older versions take the id from SimInfo.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    List<SubscriptionInfo> subscriptionInfoList = SubscriptionManager.from(context).getActiveSubscriptionInfoList();
                    if(subscriptionInfoList != null && !subscriptionInfoList.isEmpty()) {
                        SubscriptionInfo sim = subscriptionInfoList.get(0);
                        if(sim != null) {
                            simId = sim.getIccId();
                        }
                    }
                }
                else {
                    simId = operatorInfo.getSimId();
                }
            }

            SamPreferencesManager prefs = SamPreferencesManager.getInstance();
            // With the override preference on, mcc, mnc and currency come from preferences.
            // Missing values default to "0", "0" and "". The parses run in order, so a bad mnc
            // string leaves the new mcc in place and keeps the SIM mnc. A bad mcc string keeps
            // both SIM codes and leaves currency empty.
            if(prefs.getBooleanValueForKey(context.getString(R.string.preferences_key_override_mnc_mcc))) {
                try {
                    String mccString = prefs.getStringValue(context.getString(R.string.preferences_key_mcc), "0");
                    mcc = Integer.parseInt(mccString);

                    String mncString = prefs.getStringValue(context.getString(R.string.preferences_key_mnc), "0");
                    mnc = Integer.parseInt(mncString);

                    currency = prefs.getStringValue(context.getString(R.string.preferences_key_currency), "");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Defaults to BUY. Subscriptions switch to SUBSCRIPTION and add the upper-cased period
            // type name, the multiplier as period, the plan id and the media type name.
            String mode = "BUY";
            if(this.isSubscription) {
                mode = "SUBSCRIPTION";

                jsonObject.put(PARAM_PERIOD_TYPE, subscriptionPlan.periodType.name().toUpperCase());
                jsonObject.put(PARAM_PERIOD, subscriptionPlan.multiplier);
                jsonObject.put(PARAM_SELECTED_PLAN_ID, subscriptionPlan.id);
                jsonObject.put(PARAM_MEDIA_TYPE, mediaType.name());
            }

            // An optional first execute argument is forwarded as paymentProcessorSessionId. A
            // missing or null argument leaves the key out.
            if(params.length > 0 && params[0] != null) {
                jsonObject.put("paymentProcessorSessionId",params[0]);
            }

            jsonObject.put(PARAM_MODE,mode);
            jsonObject.put(PARAM_MCC,mcc);
            jsonObject.put(PARAM_MNC,mnc);
            jsonObject.put(PARAM_SIM_ID,simId);
            jsonObject.put(PARAM_CURRENCY, currency);
            jsonObject.put(PARAM_ITEM_TYPE, itemType);
            jsonObject.put(PARAM_ITEM_ID, itemId);
            jsonObject.put(PARAM_PAMENT_TYPE, TYPE_OPERATOR_BILLING);

            SamLogger.appendBangoLog("***************************************");
            SamLogger.appendBangoLog(" request url : " + url);
            SamLogger.appendBangoLog(" request params : " + jsonObject.toString());
            SamLogger.appendBangoLog("***************************************");
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        Headers headers = Utilities.HTTPUtils.generateDeviceInfoHeaders(context);
        // Blocks the background step for 200 ms before posting, so every request is delayed by
        // that amount.
        SystemClock.sleep(200);

        return Utilities.HTTPUtils.postExternalURL(url, jsonObject.toString(),headers);
    }

    @Override
    protected void onPostExecute(String response) {
        // The view is hidden before the base handler runs. The broadcast goes out after it, so
        // broadcast listeners get the same response string as the base handling.
        if(progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        super.onPostExecute(response);

        Bundle extras = new Bundle();
        extras.putString(BROADCAST_EXTRA_RESULT, response);
        AppBroadcastManager.getInstance().sendBroadcast(BROADCAST_ACTION, extras);

        SamLogger.appendBangoLog(" response body : " + response);
        SamLogger.appendBangoLog("***************************************");
    }
}
