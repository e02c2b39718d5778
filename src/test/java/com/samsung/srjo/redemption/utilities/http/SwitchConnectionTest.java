/*
 * Runs SwitchToDataConnection and SwitchToWifi against Robolectric's Wi-Fi and connectivity state,
 * which each test sets up beforehand. Each task runs through executeOnExecutor(Runnable::run), so
 * its background work happens on the test thread. The test then drains the main looper so the
 * listener's answer lands in the answer field.
 */
package com.samsung.srjo.redemption.utilities.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.interfaces.SwitchConnectionListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The connectivity switches of the operator identification: off Wi-Fi onto mobile data, and back
 * onto Wi-Fi. The tasks run on the test thread; their listeners answer on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Redemption.class)
public class SwitchConnectionTest {

    /**
     * Stays null until the listener runs, so assertEquals(Boolean.TRUE, answer) also fails when no
     * answer came.
     */
    private Boolean answer;

    private final SwitchConnectionListener listener = new SwitchConnectionListener() {
        @Override
        public void onSwitchConnection(boolean connected) {
            answer = connected;
        }
    };

    @Test
    public void switchesWifiOffAndWaitsForMobileData() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts on so the test can see the task turn it off.
        wifiManager.setWifiEnabled(true);
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile data is reported connected, so the task finds the data connection it needs once
        // Wi-Fi is off.
        shadowOf(connectivityManager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));

        // Runnable::run makes the background step run synchronously; the result step is posted to
        // the main looper and runs on idle().
        new SwitchToDataConnection(activity, listener).executeOnExecutor(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(wifiManager.isWifiEnabled());
        assertEquals(Boolean.TRUE, answer);
    }

    @Test
    public void switchesWifiBackOn() {
        // SwitchToWifi takes only the listener, so the state is set on the application's services
        // rather than an activity's.
        Context context = Redemption.getInstance();
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(false);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivityManager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // Wi-Fi is set as the active network as well as registered, so a check of the active
        // connection also finds it connected.
        shadowOf(connectivityManager).setActiveNetworkInfo(wifi);

        new SwitchToWifi(listener).executeOnExecutor(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(wifiManager.isWifiEnabled());
        assertEquals(Boolean.TRUE, answer);
    }
}
