/*
 * Sends a request that applies a redeem code to a subscription by posting a JSON body to a fixed
 * service URL and returning the raw response string. The constructors store the code's payment
 * method and the subscription transaction. doInBackground reads those fields, the device IMEI and
 * an optional currency code from preferences, then posts the body with device-info headers. The
 * optional timeout and retry values go only to the ServerHit constructor. The response string is
 * returned to the superclass unchanged.
 */
package com.samsung.srjo.redemption.iap.http;

import android.content.Context;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.iap.interfaces.OnServerResponse;
import com.samsung.srjo.redemption.iap.model.RedeemCodePaymentMethod;
import com.samsung.srjo.redemption.iap.model.SubscriptionTransaction;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.redemption.utilities.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateSubscriptionUsingRedeemCodeRequest extends ServerHit<String, Void, String> {

    private static final String PARAM_IMEI = "imei";
    private static final String PARAM_GROUP_ID = "groupId";
    private static final String PARAM_MEDIA_TYPE = "mediaType";
    private static final String PARAM_CURRENCY = "currencycode";
    private static final String PARAM_TOKEN = "token";
    private static final String PARAM_PERIOD_MULTIPLIER = "period";
    private static final String PARAM_PERIOD_TYPE = "periodType";

    /**
     * Supplies the redeem code that is sent as the token. Each constructor sets it once, and
     * doInBackground reads it.
     */
    private RedeemCodePaymentMethod paymentMethod;
    private SubscriptionTransaction transaction;

    public UpdateSubscriptionUsingRedeemCodeRequest(Context context, int requestId, RedeemCodePaymentMethod paymentMethod, SubscriptionTransaction transaction, OnServerResponse handler) {
        super(context, requestId, handler);
        this.transaction = transaction;
        this.paymentMethod = paymentMethod;
    }

    public UpdateSubscriptionUsingRedeemCodeRequest(Context context, int requestId, RedeemCodePaymentMethod paymentMethod, SubscriptionTransaction transaction, OnServerResponse handler, int timeout, int retry) {
        super(context, requestId, handler, timeout, retry);
        this.transaction = transaction;
        this.paymentMethod = paymentMethod;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * The varargs are never read, so the body comes only from the stored fields. If a
     * JSONException is thrown, filling stops and the partial object is still posted.
     */
    @Override
    protected String doInBackground(String... params) {

        String url = SamConstants.ServicesConstants.UPDATE_SUBSCRIPTION_USING_REDEEM_CODE_URL;

        JSONObject json = new JSONObject();
        try {
            // Stays empty unless the override preference is true. A failure reading the stored
            // currency is printed and also leaves it empty.
            String currencyCode = "";
            SamPreferencesManager samPreferencesManager = SamPreferencesManager.getInstance();
            if (samPreferencesManager.getBooleanValueForKey(context.getString(R.string.preferences_key_override_mnc_mcc))) {
                try {
                    currencyCode = samPreferencesManager.getStringValue(context.getString(R.string.preferences_key_currency),"");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            json.put(PARAM_GROUP_ID, transaction.getItemId());
            // Sends the enum constant's name, so renaming a MediaType constant changes the value
            // the server receives.
            json.put(PARAM_MEDIA_TYPE, transaction.getMediaType().name());
            json.put(PARAM_CURRENCY, currencyCode);
            json.put(PARAM_TOKEN, paymentMethod.getCode());
            json.put(PARAM_IMEI, Utilities.SecurityUtils.getDeviceIMEI(context));
            // This is the same string as RedeemCodePaymentMethod.TYPE.
            json.put("paymentMethodType", "REDEEM_CODE");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String result = Utilities.HTTPUtils.postExternalURL(url, json.toString(), Utilities.HTTPUtils.generateDeviceInfoHeaders(context));
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }
}
