/*
 * Switches Wi-Fi on from a background thread, then polls every CHECK_INTERVAL until the Wi-Fi
 * network reports connected or SwitchToDataConnection.TIMEOUT runs out. Both limits are shared
 * with that class. The result reaches the listener through onPostExecute.
 */
package com.samsung.srjo.redemption.utilities.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.interfaces.SwitchConnectionListener;
import com.samsung.srjo.redemption.utilities.SamLogger;
import com.samsung.srjo.redemption.utilities.Utilities;

/**
 * Switches Wi-Fi back on after SwitchToDataConnection turned it off, and waits for it to connect.
 * The listener, which may be null, gets true once Wi-Fi is connected, or false when it did not
 * connect in time.
 */
public class SwitchToWifi extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "SwitchToWifi";

    private final SwitchConnectionListener listener;

    public SwitchToWifi(SwitchConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Context context = Redemption.getInstance();
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A SecurityException is only logged and the wait still runs, so if Wi-Fi comes on anyway
        // the task can still return true.
        try {
            if (wifiManager != null && !wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }
        } catch (SecurityException e) {
            SamLogger.error(TAG, "Wi-Fi could not be switched on", e);
        }

        // elapsedRealtime is used because it does not jump when the wall clock is changed.
        long deadline = SystemClock.elapsedRealtime() + SwitchToDataConnection.TIMEOUT;
        // Cancelling ends the loop at the next check with false. The deadline is tested after the
        // connection check, so a connection made during the last interval still counts.
        while (!isCancelled()) {
            if (Utilities.isConnected(context, ConnectivityManager.TYPE_WIFI)) {
                return true;
            }
            if (SystemClock.elapsedRealtime() >= deadline) {
                break;
            }
            SystemClock.sleep(SwitchToDataConnection.CHECK_INTERVAL);
        }
        return false;
    }

    /**
     * AsyncTask runs this on the main thread and skips it once the task is cancelled, so a
     * cancelled switch never reaches the listener.
     */
    @Override
    protected void onPostExecute(Boolean connected) {
        SamLogger.debug(TAG, "Wi-Fi connected: " + connected);
        if (listener != null) {
            listener.onSwitchConnection(connected);
        }
    }
}
