package com.samsung.android.sdk.accessory;

/**
 * Stand-in for the Samsung accessory SDK's SASocket (not served by any registry here): the app's
 * end of a service connection with a watch. The agent makes it from the class it was given;
 * data the watch sends arrives in onReceive.
 */
public abstract class SASocket {

    /**
     * Reason passed to onServiceConnectionLost when the watch went away.
     */
    static final int CONNECTION_LOST_PEER_DISCONNECTED = 1;

    private SAPeerAgent peer;

    protected SASocket(String name) {
    }

    public abstract void onError(int channelId, String errorMessage, int errorCode);

    public abstract void onReceive(int channelId, byte[] data);

    protected abstract void onServiceConnectionLost(int reason);

    /**
     * Closes the connection from the app's side; the watch stays in range.
     */
    public void close() {
        if (peer != null && peer.getSocket() == this) {
            peer.setSocket(null);
        }
        peer = null;
    }

    void attach(SAPeerAgent peer) {
        this.peer = peer;
        peer.setSocket(this);
    }
}
