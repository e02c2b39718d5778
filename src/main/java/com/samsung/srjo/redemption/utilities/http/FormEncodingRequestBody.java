package com.samsung.srjo.redemption.utilities.http;

import com.c.a.o;
import com.c.a.y;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Form body built from a map of string fields, with one field per key.
 */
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
	public y prepareRequestBody(AtomicBoolean isCancelled) {
		o measurementRegistrationFormBuilder = new o();
		// A null map gives a body with no fields instead of failing.
		if(params != null) {
			for (String key : params.keySet()) {
				measurementRegistrationFormBuilder.a(key, params.get(key));
			}
		}

		return measurementRegistrationFormBuilder.a();
	}
}
