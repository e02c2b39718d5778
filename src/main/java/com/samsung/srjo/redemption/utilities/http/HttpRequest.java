/*
 * Describes one HTTP call (URL, headers, optional body), runs it synchronously through the
 * app-wide OkHttp client and returns a ResponseData with the body text, status code and an
 * ErrorType. execute makes up to three attempts while the device is online and the request is not
 * cancelled, retrying after any non-success result. A successful reply is also checked for an
 * access-token error; if one is found, a new token is requested, the auth-token header is
 * rewritten and the call is repeated. The cancel flag is shared with the request body, so a cancel
 * can stop body building or keep a late reply from counting as success.
 */
package com.samsung.srjo.redemption.utilities.http;

import android.os.SystemClock;
import android.text.TextUtils;

import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.model.ErrorType;
import com.samsung.srjo.redemption.model.ResponseData;
import com.samsung.srjo.redemption.utilities.JsonMapper;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.Utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class HttpRequest {

    public final String url;
    /**
     * Not final because handleInvalidAccessToken replaces it after a token refresh, so the next
     * attempt sends the new token.
     */
    public Headers headers;
    public final GenericRequestBody requestBody;

    /**
     * Once set, nothing here clears it, so a cancelled request cannot be run again.
     */
    private final AtomicBoolean cancel;

    private HttpRequest(String url, Headers headers, GenericRequestBody requestBody) {
        this.url = getProperUrl(url);
        this.headers = headers;
        this.requestBody = requestBody;
        cancel = new AtomicBoolean(false);
    }

    private static String getProperUrl(String url) {
        return SamConstants.ServicesConstants.sslProtocolEnabled ? url.replace("http://", "https://") : url;
    }

    public void cancel() {
        cancel.set(true);
    }

    public ResponseData<String> execute() {
        return callHttpRequest();
    }

    private ResponseData<String> callHttpRequest() {
        // Stays null only if the loop never runs, which means the request was cancelled before
        // execute.
        ResponseData<String> responseData = null;
        final int maxTries = 3;
        int currentTries = 0;
        boolean isTokenGood = false;
        // Ends after three attempts, on cancel, or once a successful reply carries no token error;
        // any other outcome leads to another attempt.
        while (currentTries < maxTries && !cancel.get() && !isTokenGood) {
            // Going offline stops the loop at once with NETWORK and discards any earlier attempt's
            // result.
            if(!Utilities.isConnected(Redemption.getInstance())) {
                responseData = new ResponseData<>();
                responseData.errorType = ErrorType.NETWORK;
                break;
            }
            if(currentTries != 0) {
                // Backoff grows linearly: no wait before the first attempt, 2 s before the second,
                // 4 s before the third.
                SystemClock.sleep(2000 * currentTries);
            }
            responseData = callHttpRequestUsingOkHttp();
            // The token check runs only on successful replies and may refresh the token as a side
            // effect; if that happens on the third attempt, the loop ends and the reply carrying
            // the token error is returned as SUCCESS.
            isTokenGood = responseData != null && responseData.errorType == ErrorType.SUCCESS && handleInvalidAccessToken(responseData.result);
            currentTries++;
        }

        return responseData;
    }

    private ResponseData<String> callHttpRequestUsingOkHttp() {
        // Starts as GENERAL, so a path that neither sets SUCCESS nor maps an exception still
        // reports failure, for example a 2xx reply that arrives after cancel.
        ResponseData<String> responseData = new ResponseData<>(ErrorType.GENERAL);
        try {
            Request.Builder builder = new Request.Builder().url(url);

            if (headers != null) {
                builder.headers(headers);
            }

            if (requestBody != null) {
                // Without a body, post is never called and the builder keeps its default method.
                builder.post(requestBody.prepareRequestBody(cancel));
            }

            // Runs synchronously on the calling thread; I/O failures, including timeouts, surface
            // as IOException below.
            Response response = Redemption.getInstance().getOkHttpClient().newCall(builder.build()).execute();
            // In OkHttp, priorResponse is non-null only when a redirect or auth challenge led to
            // this response.
            Response networkResponse = response.priorResponse();
            // A failed final reply reached through a redirect or challenge records the earlier
            // response's status code, not the final one, and ends as NETWORK; a 503 is exempt and
            // is handled below.
            if(networkResponse != null && !response.isSuccessful() && response.code() != 503) {
                responseData.httpErrorCode = networkResponse.code();
                if (response.body() != null) {
                    // Closing the unread body releases the connection before the exception is
                    // raised.
                    response.body().close();
                }
                throw new IOException();
            }
            // string() reads the whole body into memory and closes it.
            responseData.result = response.body() != null ? response.body().string() : null;
            responseData.httpErrorCode = response.code();

            // A 503 counts as SUCCESS just like a 2xx code, so callers see the body of a
            // service-unavailable reply.
            if ((response.isSuccessful() || response.code() == 503) && !cancel.get()) {
                responseData.errorType = ErrorType.SUCCESS;
            } else if (!response.isSuccessful()) {
                // Reached for failed codes other than 503, and for a 503 that arrives after
                // cancel; both end as NETWORK.
                throw new IOException();
            }
        } catch (IOException e) {
            // Timeouts map to TIMEOUT; every other IOException, including those thrown above for
            // bad status codes, maps to NETWORK.
            if (e instanceof SocketTimeoutException) {
                responseData.errorType = ErrorType.TIMEOUT;
            } else {
                responseData.errorType = ErrorType.NETWORK;
            }
        } catch (Exception e) {
            responseData.errorType = ErrorType.GENERAL;
        }

        return responseData;
    }


    /**
     * Connection-based path: only status 200 counts as success, and headers are copied one by one
     * as request properties.
     */
    private ResponseData<String> callHttpRequestUsingHttpUrlConnection() {
        ResponseData<String> responseData = new ResponseData<>();
        HttpURLConnection conn = null;
        BufferedReader br = null;
        try {
            conn = Utilities.IOUtils.getHttpURLConnection(url);
            conn.setDefaultUseCaches(false);
            conn.setUseCaches(false);
            if (headers != null) {
                for (int j = 0; j < headers.size(); j++) {
                    conn.setRequestProperty(headers.name(j), headers.value(j));
                }
            }
            if (requestBody != null) {
                conn.setDoOutput(true);
                requestBody.post(conn, cancel);
            }

            if (conn.getResponseCode() == 200 && !cancel.get()) {
                br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder output = new StringBuilder();
                String line;
                // readLine strips line terminators, so a multi-line body is joined with no
                // separators.
                while ((line = br.readLine()) != null) {
                    output.append(line);
                }
                responseData.result = output.toString();
                responseData.errorType = ErrorType.SUCCESS;
            } else {
                throw new IOException("Failed : HTTP error code : " + conn.getResponseCode());
            }
        } catch (IOException e) {
            responseData.errorType = ErrorType.NETWORK;
        } catch (Exception e) {
            responseData.errorType = ErrorType.GENERAL;
        } finally {
            Utilities.IOUtils.closeSilently(br);
            if (conn != null) {
                conn.disconnect();
            }
        }

        return responseData;
    }

    // Returns false when the access token was refreshed and the request should be retried
    private boolean handleInvalidAccessToken(String responseStr) {
        // Empty, non-JSON or differently shaped replies count as good, so only a recognised token
        // error causes a retry.
        if (TextUtils.isEmpty(responseStr)) {
            return true;
        }

        JSONObject obj1 = JsonMapper.toJsonObj(responseStr);
        if (obj1 == null || obj1.opt("r") == null) {
            return true;
        }

        // The "r" member is taken as text and passed through JsonMapper.toJsonObj again to look
        // for an errorId inside it.
        JSONObject obj2 = JsonMapper.toJsonObj(obj1.optString("r"));
        if (obj2 == null || obj2.opt("errorId") == null) {
            return true;
        }

        String errId = obj2.optString("errorId");
        // Only error ids "701" and "702" trigger a refresh: {"r":{"errorId":"701"}} returns false,
        // while {"r":{"errorId":"500"}} returns true.
        if(!"701".equals(errId) &&
                !"702".equals(errId)) {
            return true;
        }

        // The stored token is cleared before requestAccessToken is called, and the value read back
        // afterwards decides how the header is rewritten.
        Redemption.getInstance().setToken(null);
        Utilities.HTTPUtils.requestAccessToken(Redemption.getInstance());

        // Without headers, the retry goes out with no auth-token at all. With headers, only the
        // auth-token entry gets the new token, or is dropped when no token could be obtained.
        String newToken = Redemption.getInstance().getToken();
        if(headers != null) {
            headers = newToken != null ? headers.newBuilder().set("auth-token", newToken).build()
                    : headers.newBuilder().removeAll("auth-token").build();
        }

        return false;
    }

    /**
     * Each call to build or execute creates a new HttpRequest with its own cancel flag.
     */
    public static final class Builder {
        private String url;
        private Headers headers;
        private GenericRequestBody requestBody;

        public Builder(String url) {
            this.url = url;
        }

        public Builder jsonBody(JSONObject jsonBody) {
            // A null JSONObject becomes a null string, and for that
            // JsonRequestBody.prepareRequestBody returns null.
            return jsonBody(jsonBody != null ? jsonBody.toString() : null);
        }

        public Builder jsonBody(String jsonBody) {
            return requestBody(new JsonRequestBody(jsonBody));
        }

        public Builder requestBody(GenericRequestBody requestBody) {
            this.requestBody = requestBody;
            return this;
        }

        public Builder headers(Headers headers) {
            this.headers = headers;
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(url, headers, requestBody);
        }

        /**
         * Blocks the calling thread through all retries; the request is not returned, so it cannot
         * be cancelled from outside.
         */
        public ResponseData<String> execute() {
            return build().execute();
        }
    }
}
