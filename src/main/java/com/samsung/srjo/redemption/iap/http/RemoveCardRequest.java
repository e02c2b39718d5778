/*
 * Asks the server to delete one saved payment card in the background. The outcome goes out as an
 * app broadcast or a toast, not through a receiver callback. doInBackground fetches an access
 * token if none is held, then posts the card id as JSON. onPostExecute classifies the reply.
 */
package com.samsung.srjo.redemption.iap.http;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.iap.model.CardPaymentMethod;
import com.samsung.srjo.redemption.model.APIResponseStatus;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.Utilities;

import org.json.JSONObject;

public class RemoveCardRequest extends ServerHit<Object, Integer, String> {
    public static final int REQUEST_ID = 14674128;

    /**
     * Listeners for this action get the full server response string in the BROADCAST_EXTRA_RESULT
     * extra.
     */
    public static final String BROADCAST_ACTION = "com.samsung.srjo.redemption.remove_card_result";
    public static final String BROADCAST_EXTRA_RESULT = "result";
    CardPaymentMethod card;

    public RemoveCardRequest(Context context, int requestId, CardPaymentMethod card) {
        // The three-argument base constructor creates no progress dialog, and the receiver is
        // null. The base onPostExecute therefore returns at once, and all result handling happens
        // below.
        super(context, requestId, null);
        this.card = card;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Object... objects) {
        // The token request runs on this background thread before the post, and is skipped when a
        // token is already present.
        if (TextUtils.isEmpty(Redemption.getInstance().getToken()))
            Utilities.HTTPUtils.requestAccessToken(context);
        String url = SamConstants.ServicesConstants.REMOVE_CARD_URL;
        JSONObject params = new JSONObject();
        try {
            params.put("cardId", card.getId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Utilities.HTTPUtils.postExternalURL(url, params.toString(), Utilities.HTTPUtils.generateDeviceInfoHeaders(context));
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // Any status other than SUCCESS ends in the failure toast.
        APIResponseStatus apiResponseStatus = Utilities.HTTPUtils.checkServerResponse(s);
        if (apiResponseStatus == APIResponseStatus.SUCCESS) {
            Bundle result = new Bundle();
            result.putString(BROADCAST_EXTRA_RESULT, s);

            AppBroadcastManager.getInstance().sendBroadcast(BROADCAST_ACTION, result);

        } else {
            Toast.makeText(context, context.getString(R.string.msg_couldnt_remove_card), Toast.LENGTH_SHORT).show();
        }
    }

}
