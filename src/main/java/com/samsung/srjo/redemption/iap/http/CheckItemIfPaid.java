/*
 * Asks the server whether one item has been paid for, using a GET to CHECK_ITEM_PAID_URL with the
 * item's id and type appended as query text. The raw response goes to the inherited onPostExecute.
 */
package com.samsung.srjo.redemption.iap.http;

import com.squareup.okhttp.Headers;
import android.content.Context;
import android.text.TextUtils;

import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.iap.interfaces.OnServerResponse;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.Utilities;

import java.util.HashMap;

public class CheckItemIfPaid extends ServerHit<Object, Integer, String> {

    /**
     * Both item and itemType are dereferenced in doInBackground, so neither may be null.
     */
    private final BaseItem item;
    private final ItemType itemType;

    public CheckItemIfPaid(Context context, int requestId, BaseItem item, ItemType itemType, OnServerResponse receiver) {
        super(context, requestId, receiver);
        this.item = item;
        this.itemType = itemType;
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
        // Requests a token first when none is stored. The check below runs either way.
        if (TextUtils.isEmpty(token))
            Utilities.HTTPUtils.requestAccessToken(context);

        // The values are not URL-encoded and are appended directly to the base URL. An item with
        // id 42 gives "id=42&type=" followed by the enum constant's name.
        String params = "id=" + item.getId() + "&type=" + itemType.name();

        String url = SamConstants.ServicesConstants.CHECK_ITEM_PAID_URL + params;
        Headers headers = Utilities.HTTPUtils.generateDeviceInfoHeaders(context);

        String response = Utilities.HTTPUtils.callExternalURL(url, headers);

        // A cancellation during the call drops the response and returns null.
        if (isCancelled())
            return null;

        return response;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
    }

}
