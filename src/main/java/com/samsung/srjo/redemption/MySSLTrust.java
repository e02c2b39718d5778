package com.samsung.srjo.redemption;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;
import com.samsung.srjo.redemption.utilities.SamConstants;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Applies the platform's default TLS setup to the shared HTTP client. The client is changed in
 * place and then returned.
 */
public class MySSLTrust {
    private static final boolean USE_MOCK_SSL_TRUST = true;

    /**
     * Sets hostname verifier and socketFactory of okClient
     *
     * @param okClient http client
     * @return the same client
     */
    private static OkHttpClient configureClient(final OkHttpClient okClient) {
        SSLContext ctx = null;
        try {
            ctx = SSLContext.getInstance("TLS");
            // null trust managers fall back to the platform's default certificate checks
            ctx.init(null, null, new SecureRandom());
        } catch (final GeneralSecurityException ignored) {

        }
        // If the TLS context could not be created, ctx is still null here. The socket factory call
        // then throws and is ignored, so only the hostname verifier gets set.
        try {
            okClient.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            okClient.setSslSocketFactory(ctx.getSocketFactory());
        } catch (final Exception ignored) {
        }
        return okClient;
    }

    /**
     * @param context application context
     * @param client  http client
     * @return the client, configured when SSL is enabled
     */
    public static OkHttpClient trustcert(Context context, OkHttpClient client) {
        // When SSL is disabled in the constants, the client is returned untouched.
        if (!SamConstants.ServicesConstants.sslProtocolEnabled) {
            return client;
        }

        client = configureClient(client);
        return client;
    }
}
