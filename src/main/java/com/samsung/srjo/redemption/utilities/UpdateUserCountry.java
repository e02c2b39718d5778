/*
 * Sends device-info headers to the update-country endpoint in the background and, on failure,
 * starts a fresh task up to two more times.
 */
package com.samsung.srjo.redemption.utilities;

import com.squareup.okhttp.Headers;
import android.os.AsyncTask;

import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.model.APIResponseStatus;

public class UpdateUserCountry extends AsyncTask<String, Void, Boolean> {
	/**
	 * Shared across instances, so the limit covers the whole chain of tasks until a success or
	 * reset().
	 */
	private static int retryCount = 0;
	
	public static void reset(){
		retryCount = 0;
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		// Any exception, including one from header generation, is reported as false.
		try{
			Headers deviceInfoHeaders = Utilities.HTTPUtils.generateDeviceInfoHeaders(Redemption.getInstance());
			String response = Utilities.HTTPUtils.callExternalURL(SamConstants.ServicesConstants.UPDATE_COUNTRY_URL, deviceInfoHeaders);
			return Utilities.HTTPUtils.checkServerResponse(response) == APIResponseStatus.SUCCESS? true : false;
		} catch (Exception ex){
			ex.printStackTrace();
			return false;
		}
	}
	
	@Override
	protected void onPostExecute(Boolean success) {
		
		if(success)
			retryCount = 0;
		
		// Starting from 0, retries fire at counts 0 and 1, so after three failed attempts the
		// chain stops with the count at 2.
		if (!success && retryCount < 2) {
			retryCount++;
			(new UpdateUserCountry()).execute();
		}
	}
}
