/*
 * Subscribes using a redeem code by posting the code as token, the AUDIO media type and
 * REDEEM_CODE as payment method type. onPostExecute reads the response much as PurchaseRequest
 * does: success goes to onSuccess, cancellation to onCancel, and server errors show a toast. Parse
 * errors and empty messages give onFailure with -1, and the failure paths then hide the progress
 * dialog of the hosting BaseActivity.
 */
package com.samsung.srjo.redemption.iap.http;

import android.app.Activity;
import android.text.TextUtils;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.activities.BaseActivity;
import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.iap.interfaces.OnServerResponse;
import com.samsung.srjo.redemption.iap.model.RedeemCodePaymentMethod;
import com.samsung.srjo.redemption.model.APIResponseStatus;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemSubscriptionRequest extends ServerHit<String, Void, String> {

    private static final String PARAM_MEDIA_TYPE = "mediaType";
    private static final String PARAM_TOKEN = "token";
    private static final String PARAM_PAYMENT_METHOD_TYPE = "paymentMethodType";
    private RedeemCodePaymentMethod paymentMethod;
    /**
     * Cast to BaseActivity in onPostExecute, so it must be a BaseActivity.
     */
    private Activity activity;

        /**
         * Creates a new RedeemSubscriptionRequest object
         * @param activity Context of the application
         * @param requestId unique id of request
         * @param paymentMethod method containing the redeem code to be used
         * @param receiver receiver to handle callbacks
         */
    public RedeemSubscriptionRequest(Activity activity, int requestId, RedeemCodePaymentMethod paymentMethod, OnServerResponse receiver) {
        // The short constructor always passes the subscribing title and the please-wait message
        // ids to ServerHit.
        super(activity,requestId,receiver, R.string.subscribing, R.string.msg_please_wait);
        this.activity = activity;
        this.paymentMethod = paymentMethod;
    }

    public RedeemSubscriptionRequest(Activity activity, int requestId, RedeemCodePaymentMethod paymentMethod, OnServerResponse receiver, int messageId, int processingMessageId) {
        super(activity, requestId, receiver, messageId, processingMessageId);
        this.activity = activity;
        this.paymentMethod = paymentMethod;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        String url = SamConstants.ServicesConstants.SUBSCRIBE_USING_REDEEM_CODE_URL;

        JSONObject jsonObject = new JSONObject();
        try {
            // A null payment method leaves the token key out, while the media type and payment
            // type are still sent.
            if(paymentMethod != null) {
                jsonObject.put(PARAM_TOKEN, paymentMethod.getCode());
            }
            jsonObject.put(PARAM_MEDIA_TYPE, MediaType.AUDIO.name());
            jsonObject.put(PARAM_PAYMENT_METHOD_TYPE, "REDEEM_CODE");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return Utilities.HTTPUtils.postExternalURL(url, jsonObject.toString(), Utilities.HTTPUtils.generateDeviceInfoHeaders(context));
    }

    @Override
    protected void onPostExecute(String response) {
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
                    // Success returns before hideProgressDialog, so only the error paths reach
                    // that call.
                    receiver.onSuccess(requestId, response);
                    return;
                }
                else {
                    JSONObject jo = jsonObject.getJSONObject("r");
                    // For ei 706, and for any other code with a non-empty message, only a toast is
                    // shown. The receiver gets no callback, unlike PurchaseRequest, which also
                    // calls onFailure with -2.
                    if(jo.getInt("ei") == 706) {
                        UIUtils.showToast(context, R.string.err_invalid_data);
                    }
                    else {
                        String message = jo.getString("message");
                        if(TextUtils.isEmpty(message)) {
                            // An empty message, or a missing "r", "ei" or "message", falls to the
                            // catch and reports -1.
                            throw new Exception();
                        }
                        UIUtils.showToast(context, message);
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
