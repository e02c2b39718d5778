/*
 * Fetches one page of a curator's content in the background, parses the JSON body into a response
 * wrapper and reports the outcome through AppBroadcastManager. doInBackground formats the URL from
 * id, offset and page size, calls it with the device headers captured at construction, and
 * reparses the body as an error wrapper when the status is FAIL. onPostExecute then sends a
 * complete or fail broadcast, each carrying the request id and a fetch mode derived from the
 * offset.
 */
package com.samsung.srjo.redemption.http;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import com.squareup.okhttp.Headers;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.samsung.srjo.redemption.model.APIResponseStatus;
import com.samsung.srjo.redemption.model.GroupsCategory;
import com.samsung.srjo.redemption.model.JSONResponseWrapper;
import com.samsung.srjo.redemption.model.ResponseData;
import com.samsung.srjo.redemption.model.ResponseError;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.JsonMapper;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.Utilities;

public class CuratorFetcher extends AsyncTask<Void, Void, JSONResponseWrapper>
{
    public static final String ACTION_FETCH_COMPLETE = "curator_fetch_complete";
    public static final String ACTION_FETCH_FAIL = "curator_fetch_fail";
    public static final String EXTRA_RESULT = "result";
    public static final String EXTRA_REQUEST_ID = "request_id";
    public static final String EXTRA_FETCH_MODE = "fetch_mode";
    
    public static final int FETCH_MODE_FIRST_TIME = 1;
    public static final int FETCH_MODE_MORE = 2;
    private Headers headers;
    private int requestId;
    
    private int offset;
    private String id;
    private int pageSize;
    
    public CuratorFetcher(Activity activity, int requestId, String id, int offset, int pageSize)
    {
        this.requestId = requestId;
        this.id = id;
        this.offset = offset;
        this.pageSize = pageSize;
        // Headers are built here on the constructing thread, so the activity is used only now and
        // is not kept for the background call.
        headers = Utilities.HTTPUtils.generateDeviceInfoHeaders(activity, true);
    }
    
    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }
    
    @Override
    protected JSONResponseWrapper doInBackground(Void... params)
    {
        // Argument order must match the placeholders in CURATOR_URL: id, then offset, then page
        // size.
        String finalUrl = String.format(SamConstants.ServicesConstants.CURATOR_URL, id, offset, pageSize);
        ResponseData responseData = Utilities.HTTPUtils.callURL(finalUrl, headers);
        // in case task cancelled, return null
        if (isCancelled())
        {
            // AsyncTask hands a cancelled task's result to onCancelled rather than onPostExecute,
            // so no broadcast is sent in this case.
            return null;
        }
        JSONResponseWrapper result = null;
        ObjectMapper mapper = JsonMapper.getObjectMapper();
        try
        {
            // The first parse assumes a success payload; only its status decides whether the body
            // must be read again as an error.
            result = mapper.readValue((String) responseData.result, new TypeReference<JSONResponseWrapper<GroupsCategory>>()
            {
            });
            try
            {
                if (result.status == APIResponseStatus.FAIL)
                {
                    result = mapper.readValue((String) responseData.result, new TypeReference<JSONResponseWrapper<ResponseError>>()
                    {
                    });
                }
                else if (result.status != APIResponseStatus.SUCCESS)
                {
                    // any other status yields no result
                    result = null;
                }
            }
            catch (Exception e)
            {
                // If the error reparse throws, result keeps the first parse; if the first parse
                // throws, result stays null and a fail broadcast follows.
                e.printStackTrace();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }
    
    @Override
    protected void onPostExecute(JSONResponseWrapper response)
    {
        super.onPostExecute(response);
        Bundle passBundle = new Bundle();
        // Offset 0 marks a first load (1); any other offset, such as 20, marks a later page (2).
        passBundle.putInt(EXTRA_FETCH_MODE, offset == 0 ? FETCH_MODE_FIRST_TIME : FETCH_MODE_MORE);
        passBundle.putInt(EXTRA_REQUEST_ID, requestId);
        // A fail broadcast sent here carries no EXTRA_RESULT, so receivers must handle its
        // absence.
        if (response == null || response.result == null)
        {
            AppBroadcastManager.getInstance().sendBroadcast(ACTION_FETCH_FAIL, passBundle);
            return;
        }
        // set to bundle
        if (response.result instanceof ResponseError)
        {
            // Server-reported errors go out as a fail broadcast with the parsed ResponseError
            // attached; a result of any type other than this or GroupsCategory sends no broadcast
            // at all.
            passBundle.putParcelable(EXTRA_RESULT, (ResponseError) response.result);
            AppBroadcastManager.getInstance().sendBroadcast(ACTION_FETCH_FAIL, passBundle);
            return;
        }
        else if (response.result instanceof GroupsCategory)
        {
            GroupsCategory result = (GroupsCategory) response.result;
            passBundle.putParcelable(EXTRA_RESULT, result);
            AppBroadcastManager.getInstance().sendBroadcast(ACTION_FETCH_COMPLETE, passBundle);
        }
    }
}
