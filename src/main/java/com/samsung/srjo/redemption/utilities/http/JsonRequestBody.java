/*
 * Sends a JSON string as the request payload, either as an OkHttp body with a UTF-8 JSON content
 * type or written onto an HttpURLConnection.
 */
package com.samsung.srjo.redemption.utilities.http;

import android.text.TextUtils;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;
import com.samsung.srjo.redemption.utilities.Utilities;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class JsonRequestBody implements GenericRequestBody {

	public static final String CONTENT_TYPE = "application/json; charset=utf-8";
	private final String jsonText;

	public JsonRequestBody(JSONObject json) {
		// A null object becomes an empty string, which both post and prepareRequestBody treat as
		// having no body.
		this(json == null ? "" : json.toString());
	}

	public JsonRequestBody(String jsonText) {
		this.jsonText = jsonText;
	}

	@Override
	public void post(HttpURLConnection conn, AtomicBoolean isCancelled) throws IOException {
		// For a null connection or empty text, nothing is written and no content type is set.
		if(conn == null || TextUtils.isEmpty(jsonText)) {
			return;
		}

		conn.setRequestProperty("Content-Type", CONTENT_TYPE);	
		OutputStreamWriter writer = null;
		try {
			writer = new OutputStreamWriter(conn.getOutputStream());
			// The output stream is opened before the cancel check, so a cancel at this point still
			// opens it but sends zero bytes.
			if(!isCancelled(isCancelled)) {
				writer.write(jsonText);
				writer.flush();
			}
		} finally {
			Utilities.IOUtils.closeSilently(writer);
		}
	}

	@Override
	public RequestBody prepareRequestBody(AtomicBoolean isCancelled) {
		if(TextUtils.isEmpty(jsonText)) {
			// Null or empty text yields no body at all.
			return null;
		}

		return RequestBody.create(MediaType.parse(CONTENT_TYPE), jsonText);
	}

	private boolean isCancelled(AtomicBoolean isCancelled) {
		return isCancelled != null && isCancelled.get();
	}
}
