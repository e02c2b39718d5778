package com.samsung.srjo.redemption.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import com.samsung.srjo.redemption.ContentServerRule;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.ScreenUi;
import com.samsung.srjo.redemption.StartApp;
import com.samsung.srjo.redemption.activities.LauncherActivity;
import com.samsung.srjo.redemption.activities.TerminationActivity;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.server.ContentServer;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The integrity check a new user's first start runs with the server, and the end of the service
 * that the server announces through it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Redemption.class)
public class IntegrityCheckTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    @Test
    public void integrityCheckPassesAndStoresTheEventUrls() throws Exception {
        Activity home = StartApp.launchToHome(60000);
        assertNotNull("the app did not reach its home screen", home);
        SamPreferencesManager prefs = SamPreferencesManager.getInstance();

        assertTrue("the integrity check never answered", StartApp.waitFor(
                () -> prefs.isKeyExist("pref_event_analytical_url"), 30000));
        assertTrue(prefs.getStringValue("pref_event_analytical_url", "").endsWith("/events/actions"));
        assertFalse(prefs.isKeyExist("EXTRA_TERMINATION"));
        assertFalse(prefs.isKeyExist("version_obsolete"));
        assertFalse(home.isFinishing());
    }

    @Test
    public void announcedEndOfServiceIsNoticedThenEndsTheApp() throws Exception {
        long day = 24 * 3600 * 1000L, now = System.currentTimeMillis();
        // The server announces the end: noticed from yesterday on, the end tomorrow. The home
        // screen shows the notice, the server's page about it.
        ContentServer noticing = serverAnnouncing(now - day, now + day);
        Activity home = StartApp.launchToHome(60000);
        assertNotNull("the app did not reach its home screen", home);
        assertTrue("no notice", StartApp.waitFor(() -> noticePage() != null, 30000));
        assertEquals(noticing.baseUrl() + "/redemption-admin/static/docs/end-of-service.html", noticePage());
        assertNull(shadowOf(home).getNextStartedActivity());

        // The end has come: the next check (a store home starts one as it loads, once the last
        // has ended) closes the home screen for the termination screen, which says so, and every
        // later start goes there. Starts wait until the running check has ended: one handed over
        // just as it ends would keep the service from stopping.
        assertTrue("the check does not end", StartApp.waitFor(() -> StartApp.stoppedItself(IntegrityCheckService.class), 30000));
        serverAnnouncing(now - day, now - 1);
        ScreenUi.pickInDrawer(home, "Music");
        assertTrue("not terminated", StartApp.waitFor(() -> {
            StartApp.deliverStartedServices();
            return SamPreferencesManager.getInstance().getBooleanValueForKey("EXTRA_TERMINATION", false);
        }, 30000));
        assertTrue(StartApp.waitFor(home::isFinishing, 30000));
        Intent termination = shadowOf(home).getNextStartedActivity();
        assertEquals(TerminationActivity.class.getName(), termination.getComponent().getClassName());
        Activity ended = Robolectric.buildActivity(TerminationActivity.class, termination).setup().get();
        assertTrue(StartApp.screenTexts(ended.getWindow().getDecorView()).contains(ended.getString(R.string.service_terminated)));
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals(TerminationActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    /** Another server on this machine, its catalog announcing the end of the service; the app is pointed at it. */
    private static ContentServer serverAnnouncing(long noticeDate, long endDate) throws Exception {
        ObjectNode catalog = (ObjectNode) new ObjectMapper().readTree(new File("stubs/com/samsung/srjo/server/catalog.json"));
        catalog.putObject("endOfService").put("noticeDate", noticeDate).put("endDate", endDate)
                .put("page", "/static/docs/end-of-service.html").put("message", "This service ends tomorrow.");
        File file = File.createTempFile("catalog", ".json");
        file.deleteOnExit();
        new ObjectMapper().writeValue(file, catalog);
        System.setProperty("contentserver.catalog", file.getPath());
        ContentServer announcing = ContentServer.start(0);
        System.clearProperty("contentserver.catalog");
        SamPreferencesManager.getInstance().setStringValueForKey(SamConstants.PREFERENCE_SERVER_DOMAIN_KEY, announcing.serverDomain());
        SamConstants.ServicesConstants.initServicesURLs();
        return announcing;
    }

    /** The page the notice dialog on top shows, if one is shown. */
    private static String noticePage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        WebView page = webView(dialog.getWindow().getDecorView());
        return page == null ? null : shadowOf(page).getLastLoadedUrl();
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
