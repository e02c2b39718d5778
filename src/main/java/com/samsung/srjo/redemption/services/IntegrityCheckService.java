/*
 * Asks the server whether this app version is still allowed, whether service is being terminated,
 * and which server domain to use. onCreate starts a background request carrying device-info
 * headers plus installer or signature details. The parsed status is then applied to preferences
 * and announced through AppBroadcastManager broadcasts. prepareObsoleteVersionExtras later
 * rebuilds the obsolete-version dialog data from those stored preferences. The thread runs once
 * per service creation, and afterwards stopSelf is called with the latest start id.
 */
package com.samsung.srjo.redemption.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.squareup.okhttp.Headers;
import com.samsung.srjo.redemption.model.IntegrityCheckStatus;
import com.samsung.srjo.redemption.utilities.AppBroadcastManager;
import com.samsung.srjo.redemption.utilities.CustomThread;
import com.samsung.srjo.redemption.utilities.JsonParser;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.SamLogger;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.redemption.utilities.Utilities;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Integrity Check Service : checks the app version, termination state and service domain with the server.
 */

public class IntegrityCheckService extends Service {
    /**
     * Holds the latest id from onStartCommand. Passing it to stopSelf stops the service only if no
     * newer start request has arrived.
     */
    private int startId;

    public static void start(Context context) {
        Intent service = new Intent(context, IntegrityCheckService.class);
        context.startService(service);
    }

    /**
     * The stored title and message are parsed as JSON objects keyed by language code. The device
     * language is tried first, then English, then an empty string. For example, with
     * {"en":"Update","fr":"Mise à jour"}, a French device gets "Mise à jour" and a German one gets
     * "Update". If either string fails to parse, both become empty while the navigation target is
     * kept.
     */
    public static Bundle prepareObsoleteVersionExtras() {
        SamPreferencesManager instance = SamPreferencesManager.getInstance();
        String title = instance.getStringValue("extra_title", "");
        String message = instance.getStringValue("extra_message", "");
        String navigationTarget = instance.getStringValue("extra_navigation_dest", "");
        Bundle extras = new Bundle();
        try {
            JSONObject titleObj = new JSONObject(title);
            String titleTranslation = titleObj.optString(Locale.getDefault().getLanguage(), titleObj.optString(Locale.ENGLISH.getLanguage()));

            JSONObject messageObj = new JSONObject(message);
            String messageTranslation = messageObj.optString(Locale.getDefault().getLanguage(), messageObj.optString(Locale.ENGLISH.getLanguage()));

            extras.putString("extra_title", titleTranslation);
            extras.putString("extra_message", messageTranslation);
            extras.putString("extra_navigation_dest", navigationTarget);
        } catch (JSONException e) {
            e.printStackTrace();
            extras.putString("extra_title", "");
            extras.putString("extra_message", "");
            extras.putString("extra_navigation_dest", navigationTarget);
        }
        return extras;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SamLogger.debug(IntegrityCheckService.class.getSimpleName(), "onStartCommand " + startId);
        this.startId = startId;
        // START_NOT_STICKY means the service is not restarted if the process dies during the
        // check.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        SamLogger.debug(IntegrityCheckService.class.getSimpleName(), "IntegrityCheckService :: onCreate");
        // The work is started from onCreate, not onStartCommand, so further start calls while the
        // service is alive do not repeat the request.
        new CustomThread() {
            @Override
            protected void doInBackground() {
                String payload;
                String url = SamConstants.ServicesConstants.INTEGRITY_CHECK_SERVICE_URL;
                Headers.Builder builder = Utilities.HTTPUtils.generateDeviceInfoBuilder(IntegrityCheckService.this, true);
                String verificationSource = Utilities.getInstallerPackageName(IntegrityCheckService.this);
                // When no installer package is known, one "installer_source" header is added per
                // signing signature, holding the signature's hashCode. Headers.Builder.add keeps
                // repeated names as separate values.
                if (!TextUtils.isEmpty(verificationSource)) {
                    builder.add("installer_source", verificationSource);
                } else {
                    try {
                        PackageInfo packageInfo = getPackageManager()
                                .getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
                        for (Signature signature : packageInfo.signatures) {
                            builder.add("installer_source", "" + signature.hashCode());
                        }
                    } catch (PackageManager.NameNotFoundException ignored) {
                    }
                }
                Headers object = builder.build();
                payload = Utilities.HTTPUtils.callExternalURL(url, object);

                // A null payload skips every preference change, but the service is still stopped
                // below.
                if (payload != null) {
                    IntegrityCheckStatus integrityCheckStatus = JsonParser.getVersionCheckStatus(payload, IntegrityCheckService.this);
                    SamPreferencesManager instance = SamPreferencesManager.getInstance();
                    // The cases are checked in priority order: an obsolete version first, then the
                    // final termination date, then the initial one. Only when none apply does the
                    // last branch clear the obsolete state.
                    if (integrityCheckStatus != null && !integrityCheckStatus.isOK()) {
                        Bundle extras = new Bundle();
                        extras.putString("extra_title", integrityCheckStatus.getTitle());
                        extras.putString("extra_message", integrityCheckStatus.getMessage());
                        extras.putString("extra_navigation_dest", integrityCheckStatus.getStoreURI());
                        // The dialog data is saved so prepareObsoleteVersionExtras can rebuild it
                        // without another request.
                        instance.setBooleanValueForKey("version_obsolete", true);
                        instance.setIntValueForKey("version_code", 37);
                        instance.setStringValueForKey("extra_title", integrityCheckStatus.getTitle());
                        instance.setStringValueForKey("extra_message", integrityCheckStatus.getMessage());
                        instance.setStringValueForKey("extra_navigation_dest", integrityCheckStatus.getStoreURI());
                        AppBroadcastManager.getInstance().sendBroadcast("new_version", extras);
                    } else if (integrityCheckStatus != null && integrityCheckStatus.hasPassedFinalTDate()) {
                        instance.setBooleanValueForKey("EXTRA_TERMINATION", true);
                        AppBroadcastManager.getInstance().sendBroadcast("termination");
                    } else if (integrityCheckStatus != null && integrityCheckStatus.hasPassedInitialTDate()) {
                        instance.setBooleanValueForKey("EXTRA_TERMINATION_NOTIFICATION", true);
                        Bundle extras = new Bundle();
                        extras.putString("extra_item_path", integrityCheckStatus.getInitialTerminationUrl());
                        AppBroadcastManager.getInstance().sendBroadcast("termination_notify", extras);
                    } else {
                        // A passing check removes all obsolete-version keys set by an earlier
                        // failing check.
                        instance.removeKey("version_obsolete");
                        instance.removeKey("version_code");
                        instance.removeKey("extra_title");
                        instance.removeKey("extra_message");
                        instance.removeKey("extra_navigation_dest");
                        String serverDomain = instance.getStringValue("server_domain_key", "");
                        // The domain is replaced only when the server sends a non-empty value that
                        // differs from the stored one, ignoring case. Service URLs are then
                        // rebuilt from it.
                        if (integrityCheckStatus != null && !TextUtils.isEmpty(integrityCheckStatus.getServeDomain())
                                && !integrityCheckStatus.getServeDomain().equalsIgnoreCase(serverDomain)) {
                            instance.setStringValueForKey("server_domain_key", integrityCheckStatus.getServeDomain());
                            SamConstants.ServicesConstants.initServicesURLs();
                        }
                    }
                    // The logger URLs are stored whatever branch ran above, and null values keep
                    // the previous setting. ActionsService reads both keys before uploading.
                    if (integrityCheckStatus != null) {
                        String loggerURL = integrityCheckStatus.getEventLoggerUrl();
                        if (loggerURL != null) {
                            instance.setStringValueForKey("pref_event_analytical_url", loggerURL);
                        }
                        loggerURL = integrityCheckStatus.getEventNotificationLoggerUrl();
                        if (loggerURL != null) {
                            instance.setStringValueForKey("pref_event_notification_analytical_url", loggerURL);
                        }
                    }
                }
                // This runs after every outcome, including a null payload.
                stopSelf(startId);
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        SamLogger.debug(IntegrityCheckService.class.getSimpleName(), "IntegrityCheckService :: onDestroy");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


}
