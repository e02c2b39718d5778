/*
 * Fetches the all-access subscription status with device-info headers on a background thread and
 * passes the raw response to the inherited onPostExecute. A public static flag, shared by every
 * instance, shows whether a check is in progress.
 */
package com.samsung.srjo.redemption.iap.http;

import com.squareup.okhttp.Headers;
import android.content.Context;
import android.text.TextUtils;

import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.iap.interfaces.OnServerResponse;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.Utilities;

import java.util.HashMap;

public class CheckAllAccessSubscription extends ServerHit<Object, Integer, String> {

    public CheckAllAccessSubscription(Context context, int requestId, OnServerResponse receiver) {
        super(context, requestId, receiver);
    }

    /**
     * Set to false from onPreExecute until onPostExecute. A cancelled AsyncTask runs onCancelled
     * instead of onPostExecute, so the flag then stays false.
     */
    public static boolean isTransactionComplete = true;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        isTransactionComplete = false;
    }

    @Override
    protected String doInBackground(Object... objects) {
        if (isCancelled())
            return null;

        String token = Redemption.getInstance().getToken();
        // Fetches a token first when none is stored. The call below runs either way.
        if (TextUtils.isEmpty(token))
            Utilities.HTTPUtils.requestAccessToken(context);

        String url = SamConstants.ServicesConstants.CHECK_ALL_ACCESS_SUBSCRIPTION_URL;
        Headers headers = Utilities.HTTPUtils.generateDeviceInfoHeaders(context);
        String response = Utilities.HTTPUtils.callExternalURL(url, headers);

        // A cancellation that arrives during the network call drops the response and returns null.
        if (isCancelled())
            return null;

        return response;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        isTransactionComplete = true;
    }

}
