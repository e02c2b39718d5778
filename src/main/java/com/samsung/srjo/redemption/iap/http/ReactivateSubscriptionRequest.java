/*
 * Posts a reactivation request for a subscription named either by a transaction or by a group id.
 * Each constructor sets one of the two fields. When a transaction is present, its item id is sent
 * as groupId, omitted when it is 0, along with its media type. Otherwise the stored groupId is
 * sent with AUDIO. Response handling is left to ServerHit's onPostExecute.
 */
package com.samsung.srjo.redemption.iap.http;

import android.content.Context;

import com.samsung.srjo.redemption.enums.MediaType;
import com.samsung.srjo.redemption.iap.interfaces.OnServerResponse;
import com.samsung.srjo.redemption.iap.model.SubscriptionTransaction;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class ReactivateSubscriptionRequest extends ServerHit<String, Void, String> {

    private static final String PARAM_GROUP_ID = "groupId";
    private static final String PARAM_MEDIA_TYPE = "mediaType";
    /**
     * Exactly one of transaction and groupId is set by the constructors, and transaction takes
     * priority in doInBackground.
     */
    private SubscriptionTransaction transaction;
    private String groupId;

        /**
         * Creates a new ReactivateSubscriptionRequest object
         * @param context Context of the application
         * @param requestId unique id of request
         * @param transaction subscription transaction to be reactivated
         * @param receiver receiver to handle callbacks
         */
    public ReactivateSubscriptionRequest(Context context, int requestId, SubscriptionTransaction transaction, OnServerResponse receiver) {
        super(context,requestId,receiver);
        this.transaction = transaction;
    }

    public ReactivateSubscriptionRequest(Context context, int requestId, String groupId, OnServerResponse onServerResponse) {
        super(context,requestId,onServerResponse);
        this.groupId = groupId;
    }

    public ReactivateSubscriptionRequest(Context context, int requestId, SubscriptionTransaction transaction, OnServerResponse receiver, int messageId, int processingMessageId) {
        super(context, requestId, receiver, messageId, processingMessageId);
        this.transaction = transaction;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        String url = SamConstants.ServicesConstants.REACTIVATE_SUBSCRIPTION_URL;

        JSONObject jsonObject = new JSONObject();
        try {
            if(transaction != null) {
                // An item id of 0 leaves groupId out, so only mediaType is sent.
                if(transaction.getItemId() != 0) {
                    jsonObject.put(PARAM_GROUP_ID, transaction.getItemId());
                }
                // The transaction's media type must be non-null. A NullPointerException here is
                // not caught by the JSONException handler.
                jsonObject.put(PARAM_MEDIA_TYPE, transaction.getMediaType().name());
            }
            else {
                jsonObject.put(PARAM_GROUP_ID, groupId);
                // The group-id path always sends the AUDIO media type.
                jsonObject.put(PARAM_MEDIA_TYPE, MediaType.AUDIO.name());
            }
        }
        catch (JSONException e) {
            // JSON errors are only printed, and the post is still sent with whatever keys were
            // added.
            e.printStackTrace();
        }

        return Utilities.HTTPUtils.postExternalURL(url, jsonObject.toString(), Utilities.HTTPUtils.generateDeviceInfoHeaders(context));
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
    }
}
