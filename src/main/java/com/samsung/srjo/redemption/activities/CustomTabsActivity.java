/*
 * Opens the URL from the deepLink extra in a Custom Tab whose toolbar uses the theme background
 * color, then finishes this activity right after the launch.
 */
package com.samsung.srjo.redemption.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;

import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.themes.ColorType;

public class CustomTabsActivity extends BaseActivity {


    CustomTabsIntent customTabsIntent;
    CustomTabsClient mClient;
    CustomTabsServiceConnection mCustomTabsServiceConnection;
    CustomTabsSession mCustomTabsSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Intent param = getIntent();
        param.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String url = param.getStringExtra("deepLink");
        Uri parseURI = Uri.parse(url);
        if (parseURI.getScheme() == null && !url.startsWith("http://")) {
            url = "http://" + url;
        }

        // When the service connects, the client is warmed up and a new session is created and
        // stored; on disconnect the client reference is dropped.
        mCustomTabsServiceConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected
                    (ComponentName name, CustomTabsClient client) {
                mClient = client;
                mClient.warmup(0);
                mCustomTabsSession = mClient.newSession(null);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mClient = null;
            }
        };


        CustomTabsClient.bindCustomTabsService(this, "com.android.chrome", mCustomTabsServiceConnection);

        // Set Chrome Custom Tabs Interface options
        customTabsIntent = new CustomTabsIntent.Builder(mCustomTabsSession)
                .setToolbarColor(Redemption.getInstance().getColorLoader().getColorID(ColorType.BACKGROUND_COLOR_A0))
                .setShowTitle(true)
                .build();
        customTabsIntent.launchUrl(this, Uri.parse(url));

        // Finishing here closes this activity while the tab stays open.
        finish();
    }
}
