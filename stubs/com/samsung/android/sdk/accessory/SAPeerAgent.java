package com.samsung.android.sdk.accessory;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Samsung accessory SDK's SAPeerAgent (not served by any registry here): the
 * watch at the other end of the link. The watch comes in range of an agent by asking it for a
 * service connection ({@link #requestServiceConnection}); once the agent accepts, the watch sends
 * commands over that connection ({@link #send}). It keeps what the app sends to it
 * ({@link #getReceived}) until it goes away ({@link #disconnect}).
 */
public class SAPeerAgent {

    private final String peerId;
    private final List<byte[]> received = new ArrayList<>();
    private SAAgent agent;
    private SASocket socket;

    public SAPeerAgent(String peerId) {
        this.peerId = peerId;
    }

    public String getPeerId() {
        return peerId;
    }

    /**
     * The watch comes in range of the agent and asks it for a service connection; the agent
     * answers through its onServiceConnectionRequested.
     */
    public void requestServiceConnection(SAAgent agent) {
        this.agent = agent;
        agent.addPeer(this);
        agent.onServiceConnectionRequested(this);
    }

    /**
     * The watch sends data over its connection; the app gets it in its socket's onReceive. Returns
     * false when the watch has no open connection.
     */
    public boolean send(byte[] data) {
        SASocket open = socket;
        if (open == null) {
            return false;
        }
        open.onReceive(0, data);
        return true;
    }

    /**
     * The watch goes out of range: the agent no longer finds it, and an open connection is lost.
     */
    public void disconnect() {
        if (agent != null) {
            agent.removePeer(this);
            agent = null;
        }
        SASocket lost = socket;
        socket = null;
        if (lost != null) {
            lost.onServiceConnectionLost(SASocket.CONNECTION_LOST_PEER_DISCONNECTED);
        }
    }

    /**
     * What the app has sent to the watch, oldest first.
     */
    public List<byte[]> getReceived() {
        return received;
    }

    boolean isInRangeOf(SAAgent agent) {
        return agent != null && this.agent == agent;
    }

    void setSocket(SASocket socket) {
        this.socket = socket;
    }

    SASocket getSocket() {
        return socket;
    }

    void deliver(byte[] data) {
        received.add(data);
    }
}
