package com.samsung.srjo.redemption.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.samsung.srjo.redemption.ContentServerRule;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.gcm.PushToCenterTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Tapping a marketing notification: its deep link opens in the app that views links. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Redemption.class)
public class DeepLinkTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    @Test
    public void tappedNotificationOpensItsLink() throws Exception {
        Notification shown = PushToCenterTest.receivePushAndRunItsJob();
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(DeepLinkLauncherActivity.class.getName(), tap.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(DeepLinkLauncherActivity.class, tap).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://example.com/new", opened.getDataString());
        assertTrue(activity.isFinishing());
    }
}
