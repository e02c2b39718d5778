/*
 * Wraps a string-to-string map as a form-encoded OkHttp request body, one form field per map
 * entry, for HttpRequest to send.
 */
package com.samsung.srjo.redemption.utilities.http;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class FormEncodingRequestBody implements GenericRequestBody {

	private final Map<String, String> params;

	public FormEncodingRequestBody(Map<String, String> params) {
		this.params = params;
	}

	@Override
	public void post(HttpURLConnection conn, AtomicBoolean isCancelled) {
		throw new IllegalAccessError("Not implemented");
	}

	@Override
	public RequestBody prepareRequestBody(AtomicBoolean isCancelled) {
		FormEncodingBuilder measurementRegistrationFormBuilder = new FormEncodingBuilder();
		// A null map still yields an empty form body rather than null.
		if(params != null) {
			// Fields are added in the map's own key iteration order.
			for (String key : params.keySet()) {
				measurementRegistrationFormBuilder.add(key, params.get(key));
			}
		}

		return measurementRegistrationFormBuilder.build();
	}
}
