/*
 * Acts as an accessory-SDK agent that exchanges text commands with a paired peer device. onCreate
 * initializes the SDK and builds an SAMessage whose received bytes are turned into strings and
 * passed to AccessoryCommandChannel.readCommand, as are bytes arriving on a connected socket.
 * Callers bind through LocalBinder, then call findPeers. The SDK then reports peers to
 * onFindPeerAgentsResponse, which stores one peer in mSAPeerAgent. sendData only works after that
 * peer is stored. When a socket connection succeeds, the socket is kept in mConnectionHandler and
 * a "start" command is sent.
 */
package com.samsung.srjo.redemption.services;

import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAMessage;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;
import com.samsung.srjo.redemption.utilities.AccessoryCommandChannel;
import com.samsung.srjo.redemption.utilities.SamLogger;

import java.io.IOException;

/*
 * ConsumerService : This Service receives message from Accessory
 */

public class ConsumerService extends SAAgent {
    private static final String TAG = "ConsumerService";

    /**
     * The agent is constructed with this socket class, which the SDK uses for connections to this
     * agent.
     */
    private static final Class<ServiceConnectionX> SASOCKET_CLASS = ServiceConnectionX.class;
    private final IBinder mBinder = new LocalBinder();
    /**
     * The handler is created when the service is constructed, so posted runnables run on that
     * thread's looper.
     */
    Handler mHandler = new Handler();
    private ServiceConnectionX mConnectionHandler = null;
    private SAMessage mMessage = null;
    private SAPeerAgent mSAPeerAgent = null;

    public ConsumerService() {
        super(TAG, SASOCKET_CLASS);
    }

    @Override
    public void onCreate() {
        try {
            // Any failure other than an unsupported SDK stops the service. The SAMessage below is
            // still created afterwards.
            super.onCreate();
            SA mAccessory = new SA();
            mAccessory.initialize(this);
        } catch (SsdkUnsupportedException e) {
            if (processUnsupportedException(e)) {
                e.getType();
            }
        } catch (Exception e1) {
            stopSelf();
        }
        // mMessage is what sendData uses, so sending is only possible after onCreate has assigned
        // it.
        mMessage = new SAMessage(this) {

            @Override
            protected void onSent(SAPeerAgent peer, int id) {
                Log.d(TAG, "onSent(), id: " + id + ", ToAgent: " + peer.getPeerId());
                final String result = id + " SUCCESS ";
            }

            @Override
            protected void onError(SAPeerAgent peer, int id, int errorCode) {
                Log.d(TAG, "onError(), id: " + id + ", ToAgent: " + peer.getPeerId() + ", errorCode: " + errorCode);
                String errStr = null;
                // Only the six listed codes get a label. Any other code leaves errStr null.
                switch (errorCode) {
                    case 1793:
                        errStr = " FAILURE[ " + errorCode + " ] : PEER_AGENT_UNREACHABLE ";
                        break;
                    case 1794:
                        errStr = " FAILURE[ " + errorCode + " ] : PEER_AGENT_NO_RESPONSE ";
                        break;
                    case 1795:
                        errStr = " FAILURE[ " + errorCode + " ] : ERROR_PEER_AGENT_NOT_SUPPORTED ";
                        break;
                    case 1796:
                        errStr = " FAILURE[ " + errorCode + " ] : ERROR_PEER_SERVICE_NOT_SUPPORTED ";
                        break;
                    case 1797:
                        errStr = " FAILURE[ " + errorCode + " ] : ERROR_SERVICE_NOT_SUPPORTED ";
                        break;
                    case 1798:
                        errStr = " FAILURE[ " + errorCode + " ] : UNKNOWN ";
                        break;
                }
                String errMsg = id + errStr;
            }

            @Override
            protected void onReceive(SAPeerAgent peer, byte[] message) {
                // The bytes are decoded with the platform default charset, matching
                // message.getBytes() in sendData.
                String strMsg = new String(message);
                AccessoryCommandChannel.readCommand(ConsumerService.this, strMsg);
            }

        };
    }

    @Override
    public void onDestroy() {
        // The stored peer is dropped so no later sendData call can target it.
        mSAPeerAgent = null;
        super.onDestroy();
    }

    /**
     * Returns false only for type 4, where an SDK update is only recommended. Every other type
     * returns true. Types 0 and 1 also stop the service, while types 2 and 3 only log.
     */
    private boolean processUnsupportedException(SsdkUnsupportedException e) {
        e.printStackTrace();
        int errType = e.getType();
        if (errType == 0 || errType == 1) {
            stopSelf();
        } else if (errType == 2) {
            SamLogger.error(TAG, "You need to install Samsung Accessory SDK to use this application.");
        } else if (errType == 3) {
            SamLogger.error(TAG, "You need to update Samsung Accessory SDK to use this application.");
        } else if (errType == 4) {
            SamLogger.error(TAG, "We recommend that you update your Samsung Accessory SDK before using this application.");
            return false;
        }
        return true;
    }

    @Override
    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        if (peerAgent != null) {
            // Every non-null peer's request is accepted without further checks.
            acceptServiceConnectionRequest(peerAgent);
        }
    }

    @Override
    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
        // Result 0 is treated as success. If the array holds several peers, the loop overwrites
        // the field each time.
        if (result == 0 && peerAgents != null) {
            // The last peer agent reported is kept
            for (SAPeerAgent peerAgent : peerAgents) {
                mSAPeerAgent = peerAgent;
            }
        }
    }

    @Override
    protected void onPeerAgentsUpdated(SAPeerAgent[] peerAgents, int result) {
        final SAPeerAgent[] peers = peerAgents;
        final int status = result;
        mHandler.post(new Runnable() {
            public void run() {
                if (peers != null) {
                    int currentStatus = status;
                }
            }
        });
    }

    @Override
    protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
        super.onError(peerAgent, errorMessage, errorCode);
    }

    @Override
    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {
        // Only result 0 keeps the socket. The cast relies on the SDK creating sockets of the class
        // passed to the constructor.
        switch (result) {
            case 0:
                this.mConnectionHandler = (ServiceConnectionX) socket;
                // sendData needs mSAPeerAgent, so this "start" command is sent only if a peer was
                // found earlier. Otherwise it returns -1 and nothing goes out.
                sendData(AccessoryCommandChannel.writeCommand("", "start"));
                break;
            default:
                break;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class LocalBinder extends Binder {
        public ConsumerService getService() {
            return ConsumerService.this;
        }
    }

    /**
     * Returns true only if there was an open socket to close. The field is cleared so repeated
     * calls return false.
     */
    public boolean closeConnection() {
        if (mConnectionHandler != null) {
            mConnectionHandler.close();
            mConnectionHandler = null;
            return true;
        } else {
            return false;
        }
    }

    public void findPeers() {
        // The result comes back asynchronously through onFindPeerAgentsResponse.
        findPeerAgents();
    }

    /**
     * Returns -1 when there is no peer or message object, or when send throws. Otherwise it
     * returns the value from SAMessage.send, the same id later reported to onSent or onError. On
     * failure a toast shows the exception message.
     */
    public int sendData(String message) {
        int ret = -1;
        if (mSAPeerAgent != null) {
            if (mMessage != null) {
                try {
                    ret = mMessage.send(mSAPeerAgent, message.getBytes());
                } catch (IOException | IllegalArgumentException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
        return ret;
    }

    private class ServiceConnectionX extends SASocket {
        public ServiceConnectionX() {
            super(ServiceConnectionX.class.getName());
        }

        @Override
        public void onError(int channelId, String errorMessage, int errorCode) {
        }

        @Override
        public void onReceive(int channelId, byte[] message) {
            String strMsg = new String(message);
            AccessoryCommandChannel.readCommand(ConsumerService.this, strMsg);
        }

        @Override
        protected void onServiceConnectionLost(int reason) {
            // A lost connection closes and clears the socket, so closeConnection then returns
            // false.
            closeConnection();
        }
    }

}
