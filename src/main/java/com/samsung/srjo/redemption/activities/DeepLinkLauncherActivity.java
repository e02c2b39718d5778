/*
 * Forwards the deepLink extra to whatever handles ACTION_VIEW for it, then records a view action
 * when the launch came from a marketing-center notification.
 */
package com.samsung.srjo.redemption.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.samsung.srjo.redemption.analytics.enums.Scope;
import com.samsung.srjo.redemption.enums.NotificationType;
import com.samsung.srjo.redemption.utilities.ActionHelper;

public class DeepLinkLauncherActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent param = getIntent();
        param.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String url = param.getStringExtra("deepLink");

        // finish only marks the activity to close; the rest of onCreate still runs, so the view
        // intent is still started.
        finish();

        Uri parseURI = Uri.parse(url);
        if (parseURI.getScheme() == null && !url.startsWith("http://")) {
            url = "http://" + url;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);

        if (getIntent() != null && getIntent().getExtras() != null) {
            // A missing notification_type reads as 0.
            NotificationType notificationType = NotificationType.getById(getIntent().getIntExtra("notification_type", 0));
            if (notificationType == NotificationType.MARKETING_CENTER) {
                ActionHelper.add(this, getIntent().getStringExtra("param_id"), "action_view", Scope.NOTIFICATION);
            }
        }
    }
}
