/*
 * Fetches one item's details from the server in the background and passes the result to an
 * OnServerResponse receiver. doInBackground first requests an access token if the app has none. It
 * then calls the item-info URL built from the id and item type, takes the "r" object from the JSON
 * reply and maps it to a BaseItem with Jackson.
 */
package com.samsung.srjo.redemption.utilities;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.iap.http.ServerHit;
import com.samsung.srjo.redemption.iap.interfaces.OnServerResponse;
import com.samsung.srjo.redemption.model.BaseItem;

import org.json.JSONObject;

public class ItemInfoRequest extends ServerHit<Object, Integer, BaseItem> {

    private final String id;
    private final ItemType itemType;

    public ItemInfoRequest(Context context, int requestId, String id, ItemType itemType, OnServerResponse onServerResponse) {
        super(context, requestId, onServerResponse);
        this.id = id;
        this.itemType = itemType;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected BaseItem doInBackground(Object... params) {
        // A task cancelled before it starts returns null, which is reported as a failure unless
        // onPostExecute is skipped.
        if (isCancelled())
            return null;
        if (TextUtils.isEmpty(Redemption.getInstance().getToken()))
            Utilities.HTTPUtils.requestAccessToken(context);

        try {
            // String.format fills the id and then the ItemType's string form into the URL
            // template. Any network, JSON or mapping error falls to the catch and yields null.
            String response = Utilities.HTTPUtils.callExternalURL(String.format(SamConstants.ServicesConstants.ITEM_INFO_URL, id, itemType), Utilities.HTTPUtils.generateDeviceInfoHeaders(context));
            JSONObject jsonObject = new JSONObject(response).getJSONObject("r");
            return new ObjectMapper().readValue(jsonObject.toString(), new TypeReference<BaseItem>() {
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(BaseItem baseItem) {
        // With no receiver the result is dropped. Otherwise a null item is reported as onFailure
        // with code -1, and a non-null one goes to onSuccess with the same request id.
        if (receiver == null)
            return;
        if (baseItem != null)
            receiver.onSuccess(requestId, baseItem);
        else
            receiver.onFailure(requestId, -1);
    }
}
