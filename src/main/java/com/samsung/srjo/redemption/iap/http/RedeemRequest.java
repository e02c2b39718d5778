/*
 * Fetches redeem code information for the value passed as the first execute argument, across the
 * operator codes of all SIMs. The "r" array of a successful response is mapped to RedeemCodeInfo
 * objects with Jackson. onPostExecute stores the result, or null, in RedeemCodeManager and passes
 * it to the receiver. The static inProgress flag is set from onPreExecute until onPostExecute, so
 * other code can see whether a fetch is running.
 */
package com.samsung.srjo.redemption.iap.http;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.samsung.srjo.redemption.iap.interfaces.OnServerResponse;
import com.samsung.srjo.redemption.iap.model.RedeemCodeInfo;
import com.samsung.srjo.redemption.model.APIResponseStatus;
import com.samsung.srjo.redemption.utilities.RedeemCodeManager;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.SamLogger;
import com.samsung.srjo.redemption.utilities.SimManager;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.utilities.ui.IdGenerator;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RedeemRequest extends ServerHit<String, Void, List<RedeemCodeInfo>> {
    public static final boolean REDEEM_ACTIVATED = true;

    /**
     * Assigned once, when the class loads, from IdGenerator.
     */
    public static final int REQ_ID = IdGenerator.next();
    /**
     * Static, so it is shared by every instance. onPreExecute sets it without calling super, so
     * ServerHit's pre-execute work does not run for this request.
     */
    public static boolean inProgress;

    /**
     * Creates a new Redeem Request object
     *
     * @param context Context of the application
     */
    public RedeemRequest(Context context, int requestID, OnServerResponse receiver) {
        super(context, requestID, receiver);
    }

    private RedeemRequest(Context context, int requestID, OnServerResponse receiver, int titleId, int messageId) {
        super(context, requestID, receiver, titleId, messageId);
    }

    @Override
    protected void onPreExecute() {
        inProgress = true;
    }

    @Override
    protected List<RedeemCodeInfo> doInBackground(String... params) {
        // Without an argument the result is null, which onPostExecute still stores and reports.
        if(params == null || params.length < 1) { return null; }
        SamLogger.error("************", params[0]);
        try {
            List<SimManager.SimInfo> simInfoList = SimManager.getInstance(context).getAllSimInfo(context);
            // params[0] fills FREE_SUBSCRIPTIONS_URL, and the comma-joined codes are appended. For
            // example, two SIMs with mcc 1 and 2 and mnc 3 and 4 give "&mcc[]=1,2&mnc[]=3,4". An
            // empty SIM list gives "&mcc[]=&mnc[]=".
            StringBuilder url = new StringBuilder(String.format(SamConstants.ServicesConstants.FREE_SUBSCRIPTIONS_URL, params[0]));
            StringBuilder mccStr = new StringBuilder("&mcc[]=");
            StringBuilder mncStr = new StringBuilder("&mnc[]=");
            for(int i = 0; i < simInfoList.size(); i++) {
                mccStr.append(simInfoList.get(i).getMcc());
                mncStr.append(simInfoList.get(i).getMnc());
                if(i < simInfoList.size() - 1) {
                    mccStr.append(",");
                    mncStr.append(",");
                }
            }
            url.append(mccStr).append(mncStr);

            String response = Utilities.HTTPUtils.callExternalURL(url.toString(), Utilities.HTTPUtils.generateDeviceInfoHeaders(context));
            // Only a SUCCESS status is parsed. Any other status, or any exception during the call
            // or mapping, ends in null.
            if(Utilities.HTTPUtils.checkServerResponse(response) == APIResponseStatus.SUCCESS) {
                JSONObject jsonObject = new JSONObject(response);
                JSONArray jsonArray = jsonObject.getJSONArray("r");
                ObjectMapper mapper = new ObjectMapper();
                List<RedeemCodeInfo> redeemCodeInfoList = mapper.readValue(jsonArray.toString(), new TypeReference<List<RedeemCodeInfo>>(){});

                return redeemCodeInfoList;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(List<RedeemCodeInfo> list) {
        inProgress = false;
        // The stored list is replaced even with null. The receiver is told through onSuccess in
        // every case, so a null list means the fetch failed.
        RedeemCodeManager.getInstance().setRedeemCodeInfoList(list);

        if (receiver != null) {
            receiver.onSuccess(requestId, list);
        }
    }
}
