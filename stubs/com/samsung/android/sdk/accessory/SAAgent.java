package com.samsung.android.sdk.accessory;

import android.app.Service;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Samsung accessory SDK's SAAgent (not served by any registry here): the app's
 * service end of the watch link. Watches come in range by asking for a connection
 * ({@link SAPeerAgent#requestServiceConnection}); findPeerAgents reports those in range, and an
 * accepted request opens a socket of the class given to the constructor. Callbacks run on the
 * calling thread.
 */
public abstract class SAAgent extends Service {

    /**
     * Result for findPeerAgents and for a service connection that succeeded; the code checks
     * only for this one.
     */
    private static final int SUCCESS = 0;
    /**
     * Result for findPeerAgents when no watch is in range.
     */
    private static final int PEER_AGENT_NOT_FOUND = 1;

    private final Class<? extends SASocket> socketClass;
    private final List<SAPeerAgent> peers = new ArrayList<>();

    protected SAAgent(String name, Class<? extends SASocket> socketClass) {
        this.socketClass = socketClass;
    }

    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        acceptServiceConnectionRequest(peerAgent);
    }

    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
    }

    protected void onPeerAgentsUpdated(SAPeerAgent[] peerAgents, int result) {
    }

    protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
    }

    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
    }

    /**
     * Opens a socket to the watch and reports it through onServiceConnectionResponse.
     */
    protected void acceptServiceConnectionRequest(SAPeerAgent peerAgent) {
        SASocket socket = newSocket();
        socket.attach(peerAgent);
        onServiceConnectionResponse(peerAgent, socket, SUCCESS);
    }

    /**
     * Reports the watches in range through onFindPeerAgentsResponse.
     */
    protected void findPeerAgents() {
        if (peers.isEmpty()) {
            onFindPeerAgentsResponse(null, PEER_AGENT_NOT_FOUND);
        } else {
            onFindPeerAgentsResponse(peers.toArray(new SAPeerAgent[0]), SUCCESS);
        }
    }

    void addPeer(SAPeerAgent peer) {
        if (!peers.contains(peer)) {
            peers.add(peer);
        }
    }

    void removePeer(SAPeerAgent peer) {
        peers.remove(peer);
    }

    /**
     * Makes the socket from its class: with no argument, or with this agent when the class is an
     * inner class of the agent.
     */
    private SASocket newSocket() {
        try {
            for (Constructor<?> constructor : socketClass.getDeclaredConstructors()) {
                Class<?>[] types = constructor.getParameterTypes();
                if (types.length == 0) {
                    constructor.setAccessible(true);
                    return (SASocket) constructor.newInstance();
                }
                if (types.length == 1 && types[0].isInstance(this)) {
                    constructor.setAccessible(true);
                    return (SASocket) constructor.newInstance(this);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't make " + socketClass.getName(), e);
        }
        throw new IllegalStateException(socketClass.getName() + " has no usable constructor");
    }
}
