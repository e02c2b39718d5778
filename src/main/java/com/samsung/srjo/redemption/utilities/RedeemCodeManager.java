/*
 * Holds one shared list of redeem code entries fetched from a remote service.
 * getInfoListFromServer reads the device identifier, calls the subscription URL with device-info
 * headers, takes the "r" array from the JSON reply and maps it with Jackson into RedeemCodeInfo
 * objects for getRedeemCodeInfoList to return.
 */
package com.samsung.srjo.redemption.utilities;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.samsung.srjo.redemption.iap.model.RedeemCodeInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class manages codes (successfully) retrieved from server
 */
public class RedeemCodeManager {
    public List<RedeemCodeInfo> getRedeemCodeInfoList() {
        return redeemCodeInfoList;
    }

    public void setRedeemCodeInfoList(List<RedeemCodeInfo> codeInfoList) {
        this.redeemCodeInfoList = codeInfoList;
    }

    /**
     * Stays null until a fetch parses or the setter is called.
     */
    private List<RedeemCodeInfo> redeemCodeInfoList;

    private RedeemCodeManager() {

    }

    private static RedeemCodeManager instance;

    public static RedeemCodeManager getInstance() {
        // Created lazily on the first call; later calls return the same object.
        if (instance == null) {
            instance = new RedeemCodeManager();
        }
        return instance;
    }

    // synchronous fetching code; the stored list is only replaced when the response parses
    public void getInfoListFromServer(Context context) {
        String imei = Utilities.SecurityUtils.getDeviceIMEI(context);

        String responseCodes = Utilities.HTTPUtils.callExternalURL(
                String.format(SamConstants.ServicesConstants.FREE_SUBSCRIPTIONS_URL, imei),
                Utilities.HTTPUtils.generateDeviceInfoHeaders(context));
        try {
            JSONObject mainObject = new JSONObject(responseCodes);
            // Throws if "r" is missing or is not an array; the catch below then keeps the previous
            // list.
            JSONArray rObject = mainObject.getJSONArray("r");
            ObjectMapper om = new ObjectMapper();
            // The anonymous TypeReference keeps the element type, so Jackson builds RedeemCodeInfo
            // objects rather than maps.
            List<RedeemCodeInfo> codeList = om.readValue(rObject.toString(), new TypeReference<List<RedeemCodeInfo>>() {
            });
            setRedeemCodeInfoList(codeList);

        } catch (Exception e) {
            // Failures are only printed, so the caller cannot tell whether the list changed.
            e.printStackTrace();
        }
    }


}
