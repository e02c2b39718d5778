/*
 * Asks the server to change an existing subscription's plan or payment method in the background.
 * doInBackground collects MCC, MNC and SIM id from the active SIM and applies the same test
 * override for MCC, MNC and currency. It then posts the transaction's item id and media type, the
 * new plan's period and the payment details. The base class handles the reply, so any JSON reply
 * counts as success.
 */
package com.samsung.srjo.redemption.iap.http;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.iap.interfaces.OnServerResponse;
import com.samsung.srjo.redemption.iap.model.CardPaymentMethod;
import com.samsung.srjo.redemption.iap.model.OperatorPaymentMethod;
import com.samsung.srjo.redemption.iap.model.PaymentMethod;
import com.samsung.srjo.redemption.iap.model.SubscriptionTransaction;
import com.samsung.srjo.redemption.model.SubscriptionPlan;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.redemption.utilities.SimManager;
import com.samsung.srjo.redemption.utilities.Utilities;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateSubscriptionRequest extends ServerHit<String, Void, String> {

    /**
     * The constant named TOKEN is the key under which the card's id is sent.
     */
    private static final String PARAM_TOKEN = "cardId";
    private static final String PARAM_MCC = "mcc";
    private static final String PARAM_MNC = "mnc";
    private static final String PARAM_SIM_ID = "simId";
    private static final String PARAM_CARD_TYPE = "cardType";
    private static final String PARAM_MEDIA_TYPE = "mediaType";
    private static final String PARAM_GROUP_ID = "groupId";
    private static final String PARAM_PERIOD_TYPE = "periodType";
    private static final String PARAM_PERIOD_MULTIPLIER = "period";
    private static final String PARAM_CURRENCY = "currencycode";
    private static final String PARAM_SMS_ENABLED = "supportSMS";
    private PaymentMethod paymentMethod;
    /**
     * transaction and plan must be non-null, because doInBackground reads them unconditionally.
     */
    private SubscriptionTransaction transaction;
    private SubscriptionPlan plan;

    public UpdateSubscriptionRequest(Context context, int requestId, PaymentMethod paymentMethod,
                                     SubscriptionTransaction transaction, SubscriptionPlan plan, OnServerResponse receiver) {
        // This variant creates no progress dialog.
        super(context, requestId, receiver);
        this.plan = plan;
        this.transaction = transaction;
        this.paymentMethod = paymentMethod;
    }

    public UpdateSubscriptionRequest(Context context, int requestId, PaymentMethod paymentMethod,
                                     SubscriptionTransaction transaction, SubscriptionPlan plan,
                                     OnServerResponse receiver, int progressTitle, int progressDesc) {
        super(context, requestId, receiver, progressTitle, progressDesc);
        this.plan = plan;
        this.transaction = transaction;
        this.paymentMethod = paymentMethod;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        String url = SamConstants.ServicesConstants.UPDATE_SUBSCRIPTION_URL;
        JSONObject params = new JSONObject();

        try {
            int mcc = 0;
            int mnc = 0;
            String simId = "";
            String currency = "";
            SimManager.SimInfo simInfo = SimManager.getInstance(context).getActiveSimInfo(context);
            if (simInfo != null) {
                mcc = simInfo.getMcc();
                mnc = simInfo.getMnc();
                // From API 22 the first active subscription's ICC id replaces SimManager's id.
                // simId stays empty when that list is null or empty.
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
            // With the override flag set, stored test values replace the SIM ones. A parse failure
            // is caught and keeps only the values assigned before it, for example an overridden
            // mcc with the SIM's mnc.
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
            // The transaction's item id is sent under the groupId key.
            params.put(PARAM_GROUP_ID, transaction.getItemId());
            params.put(PARAM_MEDIA_TYPE, transaction.getMediaType().name());
            // periodType is put as the enum value itself, not as an upper-cased name as in the
            // purchase request.
            params.put(PARAM_PERIOD_TYPE, plan.periodType);
            params.put(PARAM_PERIOD_MULTIPLIER, plan.multiplier);
            params.put(PARAM_CURRENCY, currency);

            // A payment method of any other type, or null, adds no payment fields, and the request
            // is posted without them.
            if (paymentMethod instanceof CardPaymentMethod) {
                //card
                params.put(PARAM_TOKEN, ((CardPaymentMethod) paymentMethod).getId());
                params.put("paymentMethodType", "CREDIT_CARD");
                params.put(PARAM_CARD_TYPE, paymentMethod.getNetworkName());
            } else if (paymentMethod instanceof OperatorPaymentMethod) {
                //operator billing
                params.put("paymentProcessorSessionId", ((OperatorPaymentMethod) paymentMethod).getBangoSessionId());
                //get here the info from sim
                params.put(PARAM_SIM_ID, !TextUtils.isEmpty(simId) ? simId : "12341");
                // An empty simId has already been replaced by a fixed fallback string above.
                params.put(PARAM_MCC, mcc);
                params.put(PARAM_MNC, mnc);
                params.put("paymentMethodType", "OPERATOR_BILLING");

            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Utilities.HTTPUtils.postExternalURL(url, params.toString(), Utilities.HTTPUtils.generateDeviceInfoHeaders(context));
    }

    @Override
    protected void onPostExecute(String s) {
        // Delegates entirely to ServerHit. A reply that is valid JSON reaches onSuccess even if it
        // carries a server error.
        super.onPostExecute(s);
    }
}
