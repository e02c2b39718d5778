package com.samsung.android.sdk.accessory;

import java.io.IOException;

/**
 * Stand-in for the Samsung accessory SDK's SAMessage (not served by any registry here): sends
 * data to a watch in range of the agent without a socket. Each send gets an id; onSent reports it
 * delivered, or onError reports the watch unreachable.
 */
public abstract class SAMessage {

    /**
     * Error code for a watch that is not in range.
     */
    private static final int ERROR_PEER_AGENT_UNREACHABLE = 1793;

    private final SAAgent agent;
    private int lastId;

    protected SAMessage(SAAgent agent) {
        this.agent = agent;
    }

    protected abstract void onSent(SAPeerAgent peerAgent, int id);

    protected abstract void onError(SAPeerAgent peerAgent, int id, int errorCode);

    protected abstract void onReceive(SAPeerAgent peerAgent, byte[] message);

    /**
     * Sends the data to the watch and returns the id of this send.
     */
    public int send(SAPeerAgent peerAgent, byte[] data) throws IOException {
        if (peerAgent == null || data == null) {
            throw new IllegalArgumentException("peer agent and data must not be null");
        }
        int id = ++lastId;
        if (peerAgent.isInRangeOf(agent)) {
            peerAgent.deliver(data);
            onSent(peerAgent, id);
        } else {
            onError(peerAgent, id, ERROR_PEER_AGENT_UNREACHABLE);
        }
        return id;
    }
}
