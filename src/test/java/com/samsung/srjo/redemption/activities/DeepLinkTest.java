/*
 * Follows links to the screen each one opens. The notification test takes the intent saved in a
 * pushed notification's content PendingIntent, runs DeepLinkLauncherActivity with it and checks
 * the VIEW intent it forwards. The outside-link test builds a song link on the store's own
 * address, points the app back at the test server, and resolves the link through the package
 * manager to HomeDistributorActivity. The home card test taps a card, checks the
 * CustomTabsActivity intent it starts, then runs that intent with no custom tabs service to bind.
 */
package com.samsung.srjo.redemption.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.customtabs.CustomTabsService;
import android.support.v7.widget.RecyclerView;

import com.samsung.srjo.redemption.ContentServerRule;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.ScreenUi;
import com.samsung.srjo.redemption.StartApp;
import com.samsung.srjo.redemption.fragments.GroupFragment;
import com.samsung.srjo.redemption.gcm.PushToCenterTest;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.redemption.utilities.Utilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Deep links: a marketing notification's, and a home card's page, open in the app that views links;
 * the app's own link, opened elsewhere, opens its item in the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Redemption.class)
public class DeepLinkTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    @Test
    public void tappedNotificationOpensItsLink() throws Exception {
        Notification shown = PushToCenterTest.receivePushAndRunItsJob();
        // getSavedIntent gives the intent the PendingIntent wraps, so the tap is checked without
        // sending it.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(DeepLinkLauncherActivity.class.getName(), tap.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(DeepLinkLauncherActivity.class, tap).setup().get();
        // Runs work the activity posted during setup, so anything it starts from there is recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        // getNextStartedActivity takes the first recorded started intent; the activity must pass
        // the link on unchanged as VIEW data and finish itself.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://example.com/new", opened.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appsOwnLinkOpensItsSongFromOutside() throws Exception {
        // A song's link as the app shares it: the store's own address (before the tests point the
        // app here) and a Base64 query.
        SamPreferencesManager.getInstance().removeKey(SamConstants.PREFERENCE_SERVER_DOMAIN_KEY);
        // initServicesURLs runs after each flag change, so the URLs it sets follow the current
        // domain and protocol; the link is generated between these two states.
        SamConstants.ServicesConstants.sslProtocolEnabled = true;
        SamConstants.ServicesConstants.initServicesURLs();
        Uri link = Uri.parse(Utilities.generateSongDeepLink("2003", "3009"));
        // Restores the test server's domain and plain http before any screen opens, so the
        // requests that follow go to that server.
        SamPreferencesManager.getInstance().setStringValueForKey(SamConstants.PREFERENCE_SERVER_DOMAIN_KEY, server.server().serverDomain());
        SamConstants.ServicesConstants.sslProtocolEnabled = false;
        SamConstants.ServicesConstants.initServicesURLs();

        // Opened in another app, the link resolves to this one, which opens the song's album.
        Application app = RuntimeEnvironment.getApplication();
        Intent view = new Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE);
        // With flags 0 the package manager matches the manifest's intent filters for a browsable
        // VIEW of this link; the assertion shows which activity owns that filter.
        ResolveInfo found = app.getPackageManager().resolveActivity(view, 0);
        assertEquals(HomeDistributorActivity.class.getName(), found.activityInfo.name);
        StartApp.bindWatchLink(app);
        // setClassName turns the resolved VIEW intent into an explicit one while keeping the link
        // as its data.
        HomeDistributorActivity home = Robolectric.buildActivity(HomeDistributorActivity.class,
                view.setClassName(app, found.activityInfo.name)).setup().get();
        // Polls for up to 30000 ms until the base container holds a GroupFragment and the album
        // text the test expects for these ids is on screen.
        assertTrue(ScreenUi.waitFor(() -> home.getSupportFragmentManager().findFragmentById(HomeDistributorActivity.BASE_CONTAINER_ID)
                instanceof GroupFragment && ScreenUi.find(home, "Four Seasons Live") != null, 30000));
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void homeCardOpensItsPageInACustomTab() throws Exception {
        Activity home = StartApp.launchToHome(60000);
        RecyclerView streams = home.findViewById(R.id.recycler_view);
        assertTrue(ScreenUi.waitFor(() -> {
            // Scrolls another 3000 px each time it polls, since a RecyclerView only lays out items
            // near the visible area and the card's text cannot be found before that.
            streams.scrollBy(0, 3000);
            return ScreenUi.find(home, "Terms and conditions") != null;
        }, 20000));

        ScreenUi.tap(home, "Terms and conditions");
        Intent tab = shadowOf(home).getNextStartedActivity();
        assertEquals(CustomTabsActivity.class.getName(), tab.getComponent().getClassName());
        // Built from the server rule's base URL, so the card's link has to point at the test
        // server.
        String page = server.server().baseUrl() + "/redemption-admin/static/docs/terms/en_terms_conditions_light.html";
        assertEquals(page, tab.getStringExtra("deepLink"));

        // No browser on the device offers a custom tabs service: the page opens in the app that views links.
        shadowOf(home.getApplication()).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        Activity activity = Robolectric.buildActivity(CustomTabsActivity.class, tab).setup().get();
        // No looper idle here: the VIEW intent is expected to be recorded by the end of setup().
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(page, opened.getDataString());
        assertTrue(activity.isFinishing());
    }
}
