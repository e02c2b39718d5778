/*
 * Loads card-billing settings from CARD_BILLING_URL into the shared CheckoutEnvironment singleton
 * and a saved preference. It then broadcasts that the status was received and tells the receiver
 * whether parsing succeeded. The broadcast goes out on every completion, success or failure.
 */
package com.samsung.srjo.redemption.iap.http;

import com.squareup.okhttp.Headers;
import android.app.Activity;

import com.samsung.srjo.redemption.iap.CheckoutEnvironment;
import com.samsung.srjo.redemption.iap.interfaces.OnServerResponse;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.IdGenerator;

import org.json.JSONObject;

import java.util.HashMap;

public class GetCardBillingAvailability extends ServerHit<String, Void, Boolean> {

    private final String url;
    /**
     * Generated once when the class loads, so every caller that passes it as requestId shares the
     * same id.
     */
    public static final int REQ_ID = IdGenerator.next();

    public GetCardBillingAvailability(Activity activity, int requestId, OnServerResponse receiver) {
        super(activity, requestId, receiver);
        this.url = SamConstants.ServicesConstants.CARD_BILLING_URL;
    }

    private GetCardBillingAvailability(Activity activity, int requestId, OnServerResponse receiver, int titleId, int messageId) {
        super(activity, requestId, receiver, titleId, messageId);
        this.url = SamConstants.ServicesConstants.CARD_BILLING_URL;
    }

    /**
     * Overrides without calling super, so the base class's pre-execute step does not run for this
     * request.
     */
    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(String... voids) {
        boolean status;

        try {
            String requestUrl = url;
            Headers headers = Utilities.HTTPUtils.generateDeviceInfoHeaders(context);

            String response = Utilities.HTTPUtils.callExternalURL(requestUrl, headers);
            // Expected shape: {"r":{"enabled":bool,"url":"...","pk":"..."}}. A body that is not
            // JSON or is missing a required key throws and yields false.
            JSONObject jsonObject = new JSONObject(response);

            JSONObject rObj = jsonObject.getJSONObject("r");

            // get object values
            boolean enabled = rObj.getBoolean("enabled");
            CheckoutEnvironment.INSTANCE.setEnabled(enabled);

            // Saved under "checkout_status" before url and pk are read, so the flag is kept even
            // if those reads then fail.
            SamPreferencesManager.getInstance().setBooleanValueForKey(
                    "checkout_status", enabled);

            // url and pk are read only when billing is enabled, so a disabled response may leave
            // them out. Their current values are then left unchanged.
            if (CheckoutEnvironment.INSTANCE.isEnabled()) {
                CheckoutEnvironment.INSTANCE.setUrl(rObj.getString("url"));
                CheckoutEnvironment.INSTANCE.setPublicKey(rObj.getString("pk"));
            }

            // Reached only after every read succeeded, so a parse failure leaves the initialized
            // flag untouched, even though enabled may already have been set.
            CheckoutEnvironment.INSTANCE.setInitialized(true);
            status = true;

        } catch (Exception e) {
            e.printStackTrace();
            status = false;
        }

        return status;
    }

    @Override
    protected void onPostExecute(Boolean status) {
        // send a broadcast that the checkout status was received
        AppBroadcastManager.getInstance().sendBroadcast(
                "action_checkout_status_received");

        // status always holds a boolean from doInBackground. The broadcast above was already sent,
        // whether or not a receiver exists.
        if (receiver != null) {
            if (status) {
                // success
                receiver.onSuccess(requestId, null);
            } else {
                // failure
                receiver.onFailure(requestId, 0);
            }
        }
    }
}
