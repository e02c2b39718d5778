/*
 * Runs one GET against the URL given at construction on a background thread, following HTTP
 * redirects by hand so that each hop's URL and headers can be logged, then reports the outcome to
 * the OnServerResponse receiver. doInBackground builds an OkHttpClient with a cookie manager
 * backed by PersistentCookieStore, passes it to callWithManualRedirect, and reads the final status
 * code and body. The status code is kept in a field because onPostExecute receives only the body.
 * Each step is written both to SamLogger and to Redemption's scheduled log service under TAG, and
 * success is reported only for a final status of 200.
 */
package com.samsung.srjo.redemption.iap.http;

import android.app.Activity;

import com.squareup.okhttp.Headers;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.iap.interfaces.OnServerResponse;
import com.samsung.srjo.redemption.utilities.SamLogger;
import com.samsung.srjo.redemption.utilities.http.PersistentCookieStore;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class BangoAuthenticationRequest extends ServerHit<String, Void, String> {

    public static final String BANGO_LOG = "/srjo/cue/bango_log.txt";
    public static final String TAG = ".bangolog";
    /**
     * Final HTTP status from the last doInBackground run. It stays 0 when no response arrived or
     * an exception was thrown, so onPostExecute then reports failure.
     */
    private int statusCode = 0;
    private String url;

    public BangoAuthenticationRequest(Activity activity, int requestId, String url, OnServerResponse receiver) {
        super(activity, requestId, receiver, R.string.bango_auth, R.string.msg_please_wait);
        this.url = url;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        String responseBody = null;
        // Local copy that is written to the field once, after the try/catch, so a thrown exception
        // still leaves the field at 0.
        int statusCode = 0;
        try {
            SamLogger.appendBangoLog("***************************************");
            SamLogger.appendBangoLog("bango identefication started");
            SamLogger.appendBangoLog("***************************************");
            Redemption.getInstance().scheduleLogService(TAG, "*bango identefication started");

            // Cookies from any host are accepted and stored in a PersistentCookieStore built on
            // the task's context, and this handler is the one installed on the client below.
            CookieManager cookieManager = new CookieManager(new PersistentCookieStore(context), java.net.CookiePolicy.ACCEPT_ALL);
            OkHttpClient client = new OkHttpClient();
            CookieManager cm = new java.net.CookieManager();
            cm.setCookiePolicy(java.net.CookiePolicy.ACCEPT_ALL);
            client.setCookieHandler(cookieManager);
            client.setConnectTimeout(15, TimeUnit.MINUTES);
            Response response;
            // A null previous response marks this as the first hop. The returned response is the
            // first one that is not a redirect, or null.
            response = callWithManualRedirect(client, url, null);

            if (response != null) {
                statusCode = response.code();
                SamLogger.appendBangoLog("*status code : " + statusCode);
                Redemption.getInstance().scheduleLogService(TAG, "*status code : " + statusCode);
                if (response.body() != null) {
                    // string() reads and closes the body stream, so the text is captured once here
                    // and becomes the task result.
                    responseBody = response.body().string();
                    Redemption.getInstance().scheduleLogService(TAG, "*response body : " + responseBody);
                    SamLogger.appendBangoLog("*response body : " + responseBody);
                    SamLogger.appendBangoLog("***************************************");
                } else {
                    SamLogger.appendBangoLog("*response body is null");
                    Redemption.getInstance().scheduleLogService(TAG, "*response body is null");
                    SamLogger.appendBangoLog("***************************************");
                }

            } else {
                SamLogger.appendBangoLog("*response is null");
                Redemption.getInstance().scheduleLogService(TAG, "*response is null");
                SamLogger.appendBangoLog("***************************************");
            }
        } catch (Exception e) {
            e.printStackTrace();
            SamLogger.appendBangoLog("***************************************");
            SamLogger.appendBangoLog("exception");
            Redemption.getInstance().scheduleLogService(TAG, "*exception : " + e.getMessage());
            SamLogger.appendBangoLog(e.getMessage());
            SamLogger.appendBangoLog("***************************************");
        }

        this.statusCode = statusCode;
        return responseBody;
    }

    @Override
    protected void onPostExecute(String response) {

        // With no receiver, this returns before the progress dialog is dismissed, and nothing is
        // reported.
        if (receiver == null)
            return;

        if (progressDialog != null)
            progressDialog.dismiss();

        // Cancellation is checked before the status, so a cancelled task reports onCancel even if
        // a 200 was received.
        if (isCancelled()) {
            receiver.onCancel(requestId);
            return;
        }

        // Any other status maps to onFailure with code -1. That includes 0 after an exception and
        // 4xx or 5xx responses.
        if (statusCode == HttpURLConnection.HTTP_OK) {
            receiver.onSuccess(requestId, response);
        } else {
            receiver.onFailure(requestId, -1);
        }
    }

    /**
     * Sends one request and calls itself once per redirect response. On a redirect hop, resp is
     * the previous response: its Location becomes the new URL and its Set-Cookie value is sent as
     * a Cookie header, in addition to whatever the client's cookie handler adds. For example, a
     * 302 with Location L and Set-Cookie s=1 leads to a GET of L that carries Cookie: s=1.
     * Recursion continues for as long as responses are redirects.
     */
    private Response callWithManualRedirect(OkHttpClient client, String requestUrl, Response resp) throws IOException {
        if (client == null)
            return null;

        Response response = null;
        // This is set on every call. With redirects left on, OkHttp would follow them itself and
        // this method would never see the intermediate hops.
        client.setFollowRedirects(false);  // manually redirect
        String cookieHeader = null;

        if (resp != null) // redirect
        {
            requestUrl = resp.header("Location");
            // header() returns only the last value, so a single Set-Cookie is carried forward even
            // if several were sent.
            cookieHeader = resp.header("Set-Cookie");
        }

        Request.Builder requestBuilder = new Request.Builder().url(requestUrl);
        if (cookieHeader != null && !"".equalsIgnoreCase(cookieHeader))
            requestBuilder.addHeader("Cookie", cookieHeader);

        String headers = "";
        Request request = requestBuilder.build();
        headers = headersToString(request.headers());
        SamLogger.appendBangoLog("*request url : " + requestUrl);
        SamLogger.appendBangoLog("*request headers : " + headers);
        Redemption.getInstance().scheduleLogService(TAG, "*request url : " + requestUrl);
        Redemption.getInstance().scheduleLogService(TAG, "*request headers : " + headers);

        // Blocking call on the worker thread. An IOException propagates to the catch in
        // doInBackground.
        Response r = client.newCall(request).execute();
        if (r == null) {
            SamLogger.appendBangoLog("*response is null");
            SamLogger.appendBangoLog("***************************************");
            Redemption.getInstance().scheduleLogService(TAG, "*response is null");
            return null;
        }

        Redemption.getInstance().scheduleLogService(TAG, "*response headers : " + headersToString(r.headers()));
        SamLogger.appendBangoLog("*response headers : " + headersToString(r.headers()));
        SamLogger.appendBangoLog("***************************************");

        if (r.isRedirect()) { // redirect response, follow the Location header
            if (r.body() != null) {
                // Reading the redirect body for the log also closes it before the next hop is
                // opened.
                String responseBody = r.body().string();
                Redemption.getInstance().scheduleLogService(TAG, "*response headers : *response body : " + responseBody);
                SamLogger.appendBangoLog("*response body : " + responseBody);
                SamLogger.appendBangoLog("***************************************");
            }
            // The requestUrl argument is ignored on the next call, which takes its URL from the
            // Location header of r.
            return callWithManualRedirect(client, requestUrl, r);
        } else {
            response = r;
        }
        return response;
    }

    /**
     * Formats each header as "name : value" on its own line and returns "" for null. rh.get
     * returns only the last value for a repeated name, so a header such as Set-Cookie appears
     * once.
     */
    private String headersToString(Headers rh) {
        if (rh == null)
            return "";

        String s = "";
        Set names = rh.names();
        Iterator iter = names.iterator();
        while (iter.hasNext()) {
            String name = (String) iter.next();
            String val = rh.get(name);
            s += name + " : " + val + "\n";
        }
        return s;
    }

}
