/*
 * Runs an HttpRequest on a CustomThread and turns its text reply into a typed result.
 * doInBackground executes the request and requires a top-level "s" status that maps to
 * APIResponseStatus.SUCCESS. It can narrow the JSON to one member ("r" by default) and then parses
 * it with a ResponseParser or a Jackson TypeReference. The ResponseData and the parsed object are
 * kept in fields and handed to the listener in onPostExecute; cancel stops both the thread and the
 * request.
 */
package com.samsung.srjo.redemption.utilities.http;

import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.samsung.srjo.redemption.model.APIResponseStatus;
import com.samsung.srjo.redemption.model.ErrorType;
import com.samsung.srjo.redemption.model.ResponseData;
import com.samsung.srjo.redemption.utilities.CustomThread;
import com.samsung.srjo.redemption.utilities.JsonMapper;

import java.io.IOException;

import org.json.JSONObject;

public final class HttpTask<T> extends CustomThread {

    private final ResponseParser mResponseParser;
    private final TypeReference mTypeReference;
    private final HttpRequest mHttpRequest;
    private final String mResponseJsonKey;
    private final TaskListener mListener;

    /**
     * Stays null when the URL is empty, so the listener then receives a null ResponseData.
     */
    private ResponseData<String> mResponseData;
    /**
     * Stays null unless parsing succeeded, and also stays null with SUCCESS when neither a parser
     * nor a type reference is set.
     */
    private T mResultObj;

    private HttpTask(HttpRequest httpRequest, ResponseParser responseParser, TypeReference typeReference, TaskListener listener, String responseJsonKey) {
        mHttpRequest = httpRequest;
        mResponseParser = responseParser;
        mTypeReference = typeReference;
        mListener = listener;
        mResponseJsonKey = responseJsonKey;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(mListener != null) {
            mListener.onPreExecute();
        }
    }

    @Override
    protected void doInBackground() {
        if(TextUtils.isEmpty(mHttpRequest.url)) {
            return;
        }

        mResponseData = mHttpRequest.execute();
        // A cancel noticed here leaves errorType as the request reported it, possibly SUCCESS,
        // with no parsed result.
        if (mResponseData == null || mResponseData.errorType != ErrorType.SUCCESS || isCancelled()) {
            return;
        }

        String result = mResponseData.result;
        // The status check runs on the whole reply before narrowing to the key; failing it turns
        // an HTTP success into GENERAL.
        if(!isValidResponse(result)) {
            mResponseData.errorType = ErrorType.GENERAL;
            return;
        }

        try {
            if(!TextUtils.isEmpty(mResponseJsonKey)) {
                JSONObject obj = JsonMapper.toJsonObj(result);
                // If the key is absent, the whole reply is parsed instead; with key "r",
                // {"s":…,"r":{"id":1}} is parsed as {"id":1}.
                if (obj != null && obj.opt(mResponseJsonKey) != null) {
                    result = obj.opt(mResponseJsonKey).toString();
                }
            }
            // A ResponseParser takes precedence; the TypeReference is used only when no parser is
            // set.
            if (mResponseParser != null) {
                mResultObj = (T) mResponseParser.parse(result);
            } else if (mTypeReference != null) {
                final ObjectMapper mapper = JsonMapper.getObjectMapper();
                mResultObj = mapper.readValue(result, mTypeReference);
            }
        } catch (IOException e) {
            // On a parse failure the raw text stays in mResponseData.result, but the error type
            // becomes GENERAL.
            mResponseData.errorType = ErrorType.GENERAL;
        } catch (Exception e) {
            mResponseData.errorType = ErrorType.GENERAL;
        }
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        if(mListener != null) {
            mListener.onPostExecute(mResponseData, mResultObj);
        }
    }

    @Override
    public void cancel() {
        // Also sets the request's cancel flag, which its retry loop and body building read.
        super.cancel();
        mHttpRequest.cancel();
    }

    public void execute() {
        start();
    }

    /**
     * Returns false for a null reply, for anything that is not a JSON object, and for any reply
     * whose "s" member does not map to APIResponseStatus.SUCCESS.
     */
    private static boolean isValidResponse(String response) {
        try {
            JSONObject responseObj = new JSONObject(response);
            String responseStatusCode = responseObj.optString("s");
            APIResponseStatus apiResponseStatus = APIResponseStatus.getById(responseStatusCode);
            if(apiResponseStatus == APIResponseStatus.SUCCESS) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public interface TaskListener<T> {
        void onPreExecute();
        void onPostExecute(ResponseData<String> responseData, T result);
    }

    public interface ResponseParser<T> {
        T parse(String json);
    }

    public static final class Builder {
        private HttpRequest httpRequest;
        private ResponseParser responseParser;
        private TypeReference typeReference;
        private TaskListener listener;
        /**
         * Defaults to "r"; a null or empty key makes the task parse the whole reply.
         */
        private String responseJsonKey = "r";

        public HttpTask.Builder httpRequest(HttpRequest httpRequest) {
            this.httpRequest = httpRequest;
            return this;
        }

        public HttpTask.Builder responseParser(ResponseParser responseParser) {
            this.responseParser = responseParser;
            return this;
        }

        public HttpTask.Builder typeReference(TypeReference typeReference) {
            this.typeReference = typeReference;
            return this;
        }

        public HttpTask.Builder listener(TaskListener listener) {
            this.listener = listener;
            return this;
        }

        public HttpTask.Builder responseJsonKey(String key) {
            this.responseJsonKey = key;
            return this;
        }

        public HttpTask build() {
            return new HttpTask(httpRequest, responseParser, typeReference, listener, responseJsonKey);
        }

        /**
         * Returns the started task so the caller can cancel it later.
         */
        public HttpTask execute() {
            final HttpTask task = build();
            task.execute();
            return task;
        }
    }
}
