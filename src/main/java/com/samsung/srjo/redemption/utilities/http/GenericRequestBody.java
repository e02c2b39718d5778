/*
 * A request payload that can be written onto an HttpURLConnection or built as an OkHttp body, each
 * given a shared cancel flag.
 */
package com.samsung.srjo.redemption.utilities.http;

import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

public interface GenericRequestBody {

	public void post(HttpURLConnection conn, AtomicBoolean isCancelled) throws IOException;

	public RequestBody prepareRequestBody(AtomicBoolean isCancelled);
}
