/*
 * Turns card details into a registered card in two steps on a background thread. First it POSTs
 * cardInfo as JSON to the tokenizing URL held in CheckoutEnvironment, authorized with that
 * environment's public key. Then it posts the returned token id to REGISTER_CARD_URL and passes
 * that response to the inherited onPostExecute. CheckoutEnvironment's url must be set, for example
 * by GetCardBillingAvailability; otherwise new URL throws and the result is null. The outcome of
 * the first step is recorded through ActionHelper under MONETARY scope.
 */
package com.samsung.srjo.redemption.iap.http;

import android.app.Activity;

import com.samsung.srjo.redemption.analytics.enums.Scope;
import com.samsung.srjo.redemption.iap.CheckoutEnvironment;
import com.samsung.srjo.redemption.iap.interfaces.OnServerResponse;
import com.samsung.srjo.redemption.utilities.ActionHelper;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.IdGenerator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class GetCheckoutCardToken extends ServerHit<String, Void, String> {


    public static final int REQ_ID = IdGenerator.next();

    private String urlString = "https://sandbox.checkout.com/api2/v2/tokens/card";

    private String publicKey = "YOUR_CHECKOUT_PUBLIC_KEY";
    /**
     * JSON text written verbatim as the request body. Its format is up to the caller.
     */
    private String cardInfo;

    public GetCheckoutCardToken(Activity activity, int requestId, String cardInfo, OnServerResponse receiver) {
        super(activity, requestId, receiver);
        this.cardInfo = cardInfo;
    }

    public GetCheckoutCardToken(Activity activity, int requestId, String cardInfo, OnServerResponse receiver, int titleId, int messageId) {
        super(activity, requestId, receiver, titleId, messageId);
        this.cardInfo = cardInfo;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {

        // 1. get card token from checkout by supplying card info
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        String checkoutToken = null;

        try {
            URL url = new URL(CheckoutEnvironment.INSTANCE.getUrl());
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/json");
            // The raw public key is sent as the Authorization value, with no scheme prefix.
            connection.setRequestProperty("Authorization", CheckoutEnvironment.INSTANCE.getPublicKey());
            connection.setRequestProperty("Client-Id", "MobileKit.Android");
            connection.setDoOutput(true);
            connection.connect();

            // Write the request body
            OutputStream out = connection.getOutputStream();
            // Encodes with the platform default charset. The writer is only flushed, and
            // getResponseCode below completes the request.
            OutputStreamWriter writer = new OutputStreamWriter(out);
            writer.write(cardInfo);
            writer.flush();

            final int responseCode = connection.getResponseCode();
            // Any status other than 200, even another 2xx, counts as failure. The failure action
            // is recorded and null is returned, and the finally block still disconnects.
            if (responseCode != 200) {
                ActionHelper.add(context, "", "action_payment",
                        "credit card registration fail", Scope.MONETARY);
                return null;
            } else {
                ActionHelper.add(context, "", "action_payment",
                        "credit card registration success", Scope.MONETARY);
            }

            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            // Only the first line of the body is parsed, so the token response must be single-line
            // JSON with an "id" field.
            String line = reader.readLine();
            // An empty body leaves checkoutToken null, and the success action has already been
            // recorded.
            if (line != null) {
                JSONObject resultObj = new JSONObject(line);
                String checkoutCardToken = resultObj.getString("id");

                JSONObject reqJson = new JSONObject();
                reqJson.put("token", checkoutCardToken);

                // The registration endpoint's raw response, not the card token id, becomes the
                // task result.
                checkoutToken = Utilities.HTTPUtils.postExternalURL(SamConstants.ServicesConstants.REGISTER_CARD_URL, reqJson.toString(), Utilities.HTTPUtils.generateDeviceInfoHeaders(context));

            }
        } catch (Exception e) {
            // A JSON or I/O error after the success action was recorded still returns null.
            e.printStackTrace();
            return null;
        } finally {
            // reader is set only after a 200, so returns before that point clean up only the
            // connection.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            if (connection != null) {
                connection.disconnect();
            }
        }
        return checkoutToken;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
    }

}
