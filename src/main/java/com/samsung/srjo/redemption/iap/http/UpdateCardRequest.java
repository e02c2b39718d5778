/*
 * Sends a saved card's id with its expiry month and year to the server in the background. It first
 * fetches an access token if none is held. With no receiver and no dialog, the base onPostExecute
 * returns at once, so nothing acts on the reply.
 */
package com.samsung.srjo.redemption.iap.http;

import android.content.Context;
import android.text.TextUtils;

import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.iap.model.CardPaymentMethod;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.Utilities;

import org.json.JSONObject;

public class UpdateCardRequest extends ServerHit<Object, Integer, String> {
    public static final int REQUEST_ID = 1467908;

    CardPaymentMethod card;

    public UpdateCardRequest(Context context, int requestId, CardPaymentMethod card) {
        // The null receiver and the three-argument constructor mean no progress dialog and no
        // callback.
        super(context, requestId, null);
        this.card = card;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Object... objects) {
        if(TextUtils.isEmpty(Redemption.getInstance().getToken()))
            Utilities.HTTPUtils.requestAccessToken(context);
        String url = SamConstants.ServicesConstants.UPDATE_CARD_URL;
        JSONObject params = new JSONObject();
        try {
            params.put("cardId", card.getId());
            // Month and year are taken from the card object without checks here.
            params.put("month", card.getMonth());
            params.put("year", card.getYear());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Utilities.HTTPUtils.postExternalURL(url, params.toString(), Utilities.HTTPUtils.generateDeviceInfoHeaders(context));
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

    }
}
