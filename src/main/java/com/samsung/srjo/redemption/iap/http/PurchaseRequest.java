/*
 * Sends a purchase for one item with the chosen payment method and reports the outcome to the
 * receiver. The body always carries item id, item type, mode BUY and media type, plus fields
 * chosen by the PaymentMethod subtype: card id and network for cards, session id, SIM id and
 * operator codes for operator billing, and the code for redeem codes. onPostExecute parses the
 * response into onSuccess, onCancel or onFailure, shows a toast for server errors, and on the
 * failure paths hides the progress dialog of the hosting activity.
 */
package com.samsung.srjo.redemption.iap.http;

import android.app.Activity;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.BaseActivity;
import com.samsung.srjo.redemption.analytics.enums.Scope;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.iap.interfaces.OnServerResponse;
import com.samsung.srjo.redemption.iap.model.CardPaymentMethod;
import com.samsung.srjo.redemption.iap.model.OperatorPaymentMethod;
import com.samsung.srjo.redemption.iap.model.PaymentMethod;
import com.samsung.srjo.redemption.iap.model.RedeemCodePaymentMethod;
import com.samsung.srjo.redemption.model.APIResponseStatus;
import com.samsung.srjo.redemption.utilities.ActionHelper;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.SamLogger;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.redemption.utilities.SimManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseRequest extends ServerHit<String,Void,String> {

    private static final String PARAM_MEDIA_TYPE = "mediaType";
    private static final String PARAM_ITEM_ID = "itemId";
    private static final String PARAM_ITEM_TYPE = "itemType";
    private static final String PARAM_MODE = "mode";
    private static final String PARAM_CARD_TYPE = "cardType";
    private static final String PARAM_TOKEN = "token";
    private static final String PARAM_CARD_ID = "cardId";
    private static final String PARAM_MCC = "mcc";
    private static final String PARAM_MNC = "mnc";
    private static final String PARAM_SIM_ID = "simId";
    private static final String PARAM_CURRENCY = "currencycode";
    private static final String PARAM_SMS_ENABLED = "supportSMS";
    private ItemType itemType;
    private String itemId;
    /**
     * Used for analytics events and cast to BaseActivity in onPostExecute, so it must be a
     * BaseActivity.
     */
    private Activity activity;
    private PaymentMethod paymentMethod;
    private MediaType mediaType;

    /**
     * Creates a new PurchaseRequest object
     * @param activity activity starting the request
     * @param requestId unique id of request
     * @param itemId id of the item to be bought
     * @param receiver receiver to handle callbacks
     */
    public PurchaseRequest(Activity activity, int requestId, String itemId, ItemType itemType, MediaType mediaType, PaymentMethod paymentMethod, OnServerResponse receiver) {
        super(activity,requestId,receiver);
        this.activity = activity;
        this.itemId = itemId;
        this.itemType = itemType;
        this.paymentMethod = paymentMethod;
        this.mediaType = mediaType;
    }

    /**
     * Passes dialog message ids to ServerHit. Note that paymentMethod comes before mediaType here,
     * the reverse of the other constructor.
     */
    public PurchaseRequest(Activity activity, int requestId, String itemId, ItemType itemType, PaymentMethod paymentMethod, MediaType mediaType, OnServerResponse receiver, int messageId, int processingMessageId) {
        super(activity, requestId, receiver, messageId, processingMessageId);
        this.activity = activity;
        this.itemId = itemId;
        this.itemType = itemType;
        this.paymentMethod = paymentMethod;
        this.mediaType = mediaType;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        String url = SamConstants.ServicesConstants.BUY_URL;

        // When no token is stored, a new one is requested before the body is built.
        if(TextUtils.isEmpty(Redemption.getInstance().getToken())) {
            Utilities.HTTPUtils.requestAccessToken(context);
        }

        JSONObject jsonObject = new JSONObject();
        int mcc = 0, mnc = 0;
        String currency = "";
        String simId = "";
        try {
            // Only JSONException is caught below. Any other exception from the SIM lookup, or a
            // null mediaType, leaves doInBackground without posting.
            SimManager.SimInfo operatorInfo = SimManager.getInstance(context).getActiveSimInfo(context);
            if(operatorInfo != null) {
                mcc = operatorInfo.getMcc();
                mnc = operatorInfo.getMnc();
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
            // Same override rule as in GetPaymentMethods: preferences replace mcc and mnc in
            // order, and a parse failure stops the remaining overrides. The currency read here is
            // never added to the body.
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

            String mode = "BUY";

            jsonObject.put(PARAM_ITEM_ID, itemId);
            jsonObject.put(PARAM_ITEM_TYPE, itemType);
            jsonObject.put(PARAM_MODE,mode);
            jsonObject.put(PARAM_MEDIA_TYPE, mediaType.name());

            // Dispatch by subtype. A method that is none of the three, or null, gets no
            // paymentMethodType key at all.
            if(paymentMethod instanceof CardPaymentMethod) {
                jsonObject.put(PARAM_CARD_ID,((CardPaymentMethod)paymentMethod).getId());
                jsonObject.put("paymentMethodType","CREDIT_CARD");
                jsonObject.put(PARAM_CARD_TYPE,paymentMethod.getNetworkName());
            }
            else if(paymentMethod instanceof OperatorPaymentMethod) {
                jsonObject.put("paymentProcessorSessionId",((OperatorPaymentMethod)paymentMethod).getBangoSessionId());
                // An empty SIM id is sent as the fixed literal shown instead of an empty string.
                // Operator codes are sent only for this payment type.
                jsonObject.put(PARAM_SIM_ID, (TextUtils.isEmpty(simId)) ? "12341" : simId);
                jsonObject.put("paymentMethodType", "OPERATOR_BILLING");
                jsonObject.put(PARAM_MCC, mcc);
                jsonObject.put(PARAM_MNC, mnc);
            }
            else if(paymentMethod instanceof RedeemCodePaymentMethod) {
                // The analytics event is recorded before the request is posted, so it is logged
                // even if the purchase later fails.
                ActionHelper.add(activity, "", "action_redeem", "redeem request started", Scope.MONETARY);
                jsonObject.put(PARAM_TOKEN, ((RedeemCodePaymentMethod) paymentMethod).getCode());
                jsonObject.put("paymentMethodType", "REDEEM_CODE");
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            SamLogger.appendBangoLog("purchase request exception : " + e.getMessage());
        }

        SamLogger.appendBangoLog("purchase request body : " + jsonObject.toString());

        return Utilities.HTTPUtils.postExternalURL(url,jsonObject.toString(), Utilities.HTTPUtils.generateDeviceInfoHeaders(context));
    }

    @Override
    protected void onPostExecute(String response) {
        SamLogger.appendBangoLog("purchase response for item : " + itemId);
        SamLogger.appendBangoLog("purchase response body : " + response);

        // Without a receiver the method returns before dismissing the dialog or calling
        // hideProgressDialog.
        if(receiver == null) {
            return;
        }

        if(progressDialog != null) {
            progressDialog.dismiss();
        }

        //hit cancelled
        if(isCancelled()) {
            // A cancelled hit reports onCancel and returns, skipping hideProgressDialog.
            receiver.onCancel(requestId);
            return;
        }
        else {
            JSONObject jsonObject = null;
            try {
                // A null or non-JSON response throws here and ends in onFailure with -1.
                jsonObject = new JSONObject(response);
                APIResponseStatus status = Utilities.HTTPUtils.checkServerResponse(response);
                if(status == APIResponseStatus.SUCCESS) {
                    ActionHelper.add(activity, "", "action_payment", "payment successfully", Scope.MONETARY);
                    // Success returns before hideProgressDialog, so only the failure paths reach
                    // that call.
                    receiver.onSuccess(requestId, response);
                    return;
                }
                else {
                    JSONObject jo = jsonObject.getJSONObject("r");
                    // For ei 706 only the event and the invalid-data toast happen; the receiver
                    // gets no callback.
                    if(jo.getInt("ei") == 706) {
                        ActionHelper.add(activity, "", "action_payment", "You have requested invalid data", Scope.MONETARY);
                        UIUtils.showToast(context, R.string.err_invalid_data);
                    }
                    else {
                        // A non-empty message gives a toast and onFailure with -2. An empty
                        // message, or a missing "r", "ei" or "message", falls to the catch and
                        // gives -1. For example, message "" leads to the throw and then -1.
                        String message = jo.getString("message");
                        ActionHelper.add(activity, "", "action_payment", message, Scope.MONETARY);
                        if(TextUtils.isEmpty(message)) {
                            throw new Exception();
                        }
                        UIUtils.showToast(context, message);
                        receiver.onFailure(requestId, -2);
                    }
                }
            }
            catch(Exception e) {
                e.printStackTrace();
                receiver.onFailure(requestId, -1);
            }
        }
        ((BaseActivity)activity).hideProgressDialog();
    }
}
