/*
 * Either checks an item's ownership or fetches its streaming access, depending on forOwning, then
 * records the response through ActionHelper and the file log. The URL is built with String.format
 * from a service constant, the item id and an item token derived from the uuid. Only the ownership
 * URL also carries the item type.
 */
package com.samsung.srjo.redemption.iap.http;

import com.squareup.okhttp.Headers;
import android.content.Context;
import android.text.TextUtils;

import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.analytics.enums.Scope;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.iap.interfaces.OnServerResponse;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.utilities.ActionHelper;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.SamLogger;
import com.samsung.srjo.redemption.utilities.Utilities;

import java.util.HashMap;

public class CheckItemPurchase extends ServerHit<Object, Integer, String> {

    private final BaseItem item;
    private final ItemType itemType;
    private final String uuid;
    /**
     * Chooses which endpoint and format string doInBackground uses.
     */
    private final boolean forOwning;

    public CheckItemPurchase(Context context, int requestId, BaseItem item, ItemType itemType, String uuid,
                             boolean forOwning, OnServerResponse receiver) {
        super(context, requestId, receiver);
        this.item = item;
        this.itemType = itemType;
        this.uuid = uuid;
        this.forOwning = forOwning;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Object... objects) {
        if (isCancelled())
            return null;

        String token = Redemption.getInstance().getToken();
        // Requests a token first when none is stored. The call below runs either way.
        if (TextUtils.isEmpty(token))
            Utilities.HTTPUtils.requestAccessToken(context);

        // When true, CHECK_ITEM_PURCHASE_URL is filled with (id, type name, item token). When
        // false, STREAMING_URL is filled with (id, item token). Each format string must accept its
        // arguments in that order.
        String url = forOwning ? String.format(SamConstants.ServicesConstants.CHECK_ITEM_PURCHASE_URL, item.getId(),
                itemType.name(), Utilities.SecurityUtils.getItemToken(context, uuid)) :
                String.format(SamConstants.ServicesConstants.STREAMING_URL, item.getId(),
                        Utilities.SecurityUtils.getItemToken(context, uuid));
        Headers headers = Utilities.HTTPUtils.generateDeviceInfoHeaders(context);

        String response = Utilities.HTTPUtils.callExternalURL(url, headers);

        // A cancellation during the call drops the response and returns null. Because
        // onPostExecute is then skipped, no action is recorded.
        if (isCancelled())
            return null;

        return response;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        // Records the raw response text, whatever callExternalURL returned, as a purchase "start"
        // action with scope NOT_SET.
        ActionHelper.add(context, item.getId(), "action_purchase",
                "start", s, Scope.NOT_SET);

        SamLogger.appendBangoLog("**check purchase response for item : " + item.getId());
        SamLogger.appendBangoLog("**check purchase response body : " + s);
    }

}
