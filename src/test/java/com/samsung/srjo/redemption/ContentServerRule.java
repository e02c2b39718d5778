package com.samsung.srjo.redemption;

import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.services.MusicPlaybackService;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.server.Billing;
import com.samsung.srjo.server.ContentServer;

import org.junit.rules.ExternalResource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the content server stand-in on 127.0.0.1 and points the app at it through its own
 * settings: the server domain preference and the protocol flag, then rebuilds the service URLs.
 * A test may hand it a billing of its own; else it answers unpaid.
 */
public class ContentServerRule extends ExternalResource {

    private final Billing billing;
    private ContentServer server;

    /** The server with the billing it ships with, which answers unpaid. */
    public ContentServerRule() {
        this(null);
    }

    /** The server with a billing of the test's own (such as PaidBilling). */
    public ContentServerRule(Billing billing) {
        this.billing = billing;
    }

    @Override
    protected void before() throws Throwable {
        // Each test is a new device: the preferences singleton, which outlives a test, starts
        // again on the fresh app's preferences (a user signed in by an earlier test is gone), and no
        // playback service of an earlier test runs.
        ReflectionHelpers.setStaticField(SamPreferencesManager.class, "instance", null);
        MusicPlaybackService.sMusicService = null;
        server = billing == null ? ContentServer.start(0) : ContentServer.start(0, billing);
        SamPreferencesManager.getInstance().setStringValueForKey(SamConstants.PREFERENCE_SERVER_DOMAIN_KEY, server.serverDomain());
        SamConstants.ServicesConstants.sslProtocolEnabled = false;
        SamConstants.ServicesConstants.initServicesURLs();
    }

    @Override
    protected void after() {
        server.stop();
    }

    public ContentServer server() {
        return server;
    }
}
