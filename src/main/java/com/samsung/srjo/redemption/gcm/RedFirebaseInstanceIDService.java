/*
 * Sends the push token to the app server with device-info headers and records success in
 * GcmHelper's synced flag. On each token refresh, the new token is sent right away. Nothing is
 * sent while the app holds no request token, and a failed call leaves the flag as it was.
 */
package com.samsung.srjo.redemption.gcm;

import android.content.Context;
import android.text.TextUtils;

import com.squareup.okhttp.Headers;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.model.ErrorType;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.SamLogger;
import com.samsung.srjo.redemption.utilities.Utilities;

public class RedFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "MyFirebaseIIDService";

    public static void sendRegistrationToServer(Context context, String token) {
        String requestToken = Redemption.getInstance().getToken();

        if (TextUtils.isEmpty(requestToken)) {
            return;
        }

        Headers.Builder builder = Utilities.HTTPUtils.generateDeviceInfoBuilder(context);
        // The IMEI is read from preferences, and the push token goes under
        // GcmHelper.TOKEN_HEADER_KEY.
        builder.add("imei", Utilities.SecurityUtils.getIMEIFromPreferences());
        builder.add(GcmHelper.TOKEN_HEADER_KEY, token);

        // Only an ErrorType.SUCCESS result sets the flag; any other result keeps it false if
        // startGcmServiceAndUpdateServer cleared it.
        if (Utilities.HTTPUtils.callURL(SamConstants.ServicesConstants.CLIENT_DETAILS_URL, builder.build()).errorType
                == ErrorType.SUCCESS) {
            GcmHelper.setTokenSyncedWithServer(true);
        }
    }

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.a().c();
        SamLogger.debug(TAG, "Refreshed token: " + refreshedToken);

        // Send the Instance ID token to the app server.
        sendRegistrationToServer(this, refreshedToken);
    }
}
