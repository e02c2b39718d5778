package com.samsung.srjo.redemption;

import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.server.ContentServer;

import org.junit.rules.ExternalResource;

/**
 * Starts the content server stand-in on 127.0.0.1 and points the app at it through its own
 * settings: the server domain preference and the protocol flag, then rebuilds the service URLs.
 */
public class ContentServerRule extends ExternalResource {

    private ContentServer server;

    @Override
    protected void before() throws Throwable {
        server = ContentServer.start(0);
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
