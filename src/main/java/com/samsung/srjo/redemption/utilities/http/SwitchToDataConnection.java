package com.samsung.srjo.redemption.utilities.http;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.samsung.srjo.redemption.interfaces.SwitchConnectionListener;
import com.samsung.srjo.redemption.utilities.SamLogger;
import com.samsung.srjo.redemption.utilities.SimManager;

/**
 * Moves the device off Wi-Fi so that the next requests go out over the mobile data connection,
 * as the operator identification needs. Wi-Fi is switched off and the task waits for the mobile
 * network to connect. The listener gets true once it is connected, or false when it did not
 * connect in time (mobile data off, no signal). Switching Wi-Fi back on is left to the caller
 * (SwitchToWifi).
 */
public class SwitchToDataConnection extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "SwitchToDataConnection";
    static final long TIMEOUT = 30 * 1000;
    static final long CHECK_INTERVAL = 500;

    private final Context context;
    private final SwitchConnectionListener listener;

    public SwitchToDataConnection(Activity activity, SwitchConnectionListener listener) {
        this.context = activity.getApplicationContext();
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            if (wifiManager != null && wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(false);
            }
        } catch (SecurityException e) {
            SamLogger.error(TAG, "Wi-Fi could not be switched off", e);
        }

        long deadline = SystemClock.elapsedRealtime() + TIMEOUT;
        while (!isCancelled()) {
            if (SimManager.isDataConnection(context)) {
                return true;
            }
            if (SystemClock.elapsedRealtime() >= deadline) {
                break;
            }
            SystemClock.sleep(CHECK_INTERVAL);
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean connected) {
        SamLogger.debug(TAG, "mobile data connected: " + connected);
        if (listener != null) {
            listener.onSwitchConnection(connected);
        }
    }
}
