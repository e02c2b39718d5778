/*
 * Posts a JSON cancel request with device-info headers to the cancel-subscription endpoint on a
 * background thread and passes the raw response to the inherited onPostExecute. The body is built
 * from a SubscriptionTransaction or, when none was given, from a bare group id with the AUDIO
 * media type.
 */
package com.samsung.srjo.redemption.iap.http;

import com.squareup.okhttp.Headers;
import android.content.Context;

import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.iap.interfaces.OnServerResponse;
import com.samsung.srjo.redemption.iap.model.SubscriptionTransaction;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

public class CancelSubscriptionRequest extends ServerHit<String, Void, String> {
    /**
     * The chosen constructor fills either transaction or groupId, and doInBackground tests
     * transaction first.
     */
    private SubscriptionTransaction transaction;
    private String groupId;
    private static final String PARAM_GROUP_ID = "groupId";
    private static final String PARAM_MEDIA_TYPE = "mediaType";

    public CancelSubscriptionRequest(Context context, int requestId, SubscriptionTransaction transaction, OnServerResponse receiver) {
        super(context, requestId, receiver);
        this.transaction = transaction;
    }

    public CancelSubscriptionRequest(Context context, int requestId, String groupId, OnServerResponse receiver) {
        super(context, requestId, receiver);
        this.groupId = groupId;
    }

    public CancelSubscriptionRequest(Context context, int requestId, SubscriptionTransaction transaction, OnServerResponse receiver, int titleId, int messageId) {
        super(context, requestId, receiver, titleId, messageId);
        this.transaction = transaction;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... voids) {
        String url = SamConstants.ServicesConstants.CANCEL_SUBSCRIPTION_URL;
        JSONObject jsonObj = new JSONObject();
        try {
            if (transaction != null) {
                // An item id of 0 leaves out groupId. For example, id 42 with media type AUDIO
                // gives {"groupId":42,"mediaType":"AUDIO"}, while id 0 gives only
                // {"mediaType":"AUDIO"}.
                if (transaction.getItemId() != 0)
                    jsonObj.put(PARAM_GROUP_ID, transaction.getItemId());
                jsonObj.put(PARAM_MEDIA_TYPE, transaction.getMediaType().name());
            } else {
                // If groupId is null, org.json's put removes the key, so only mediaType is sent.
                jsonObj.put(PARAM_GROUP_ID, groupId);
                jsonObj.put(PARAM_MEDIA_TYPE, MediaType.AUDIO.name());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonString = jsonObj.toString();


        Headers header = Utilities.HTTPUtils.generateDeviceInfoHeaders(context);

        // Runs on the worker thread. Whatever postExternalURL returns becomes the task result.
        return Utilities.HTTPUtils.postExternalURL(url, jsonString, header);
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
    }
}
