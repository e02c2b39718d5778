package com.samsung.srjo.redemption.utilities;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.samsung.srjo.redemption.services.ConsumerService;
import com.samsung.srjo.redemption.services.MusicPlaybackService;

public class SamsungAccessoryConnector implements LifecycleObserver {

    private Lifecycle lifecycle;
    private ConsumerService mConsumerService = null;
    private Context context;
    private boolean mIsBound;

    private boolean enabled = false;
    public SamsungAccessoryConnector(Context context, Lifecycle lifecycle) {
        this.lifecycle = lifecycle;
        this.context = context;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void init(){

        // Disabled by default, so ON_CREATE does nothing until enable() has been called.
        if(!enabled) return;
        if(mConsumerService == null) {
            // Bind to ConsumerService
            Intent intent = new Intent(this.context, ConsumerService.class);
            mIsBound = this.context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }

    }

    public void enable(){
        enabled = true;
        // Binds here only at CREATED or later; otherwise binding is left to the ON_CREATE
        // callback.
        if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
            if ( mConsumerService == null) {
                init();
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void destroy(){
        if (!enabled) return;
        // While the music service holds a media player, the accessory connection and binding
        // outlive this lifecycle.
        if(MusicPlaybackService.sMusicService != null && MusicPlaybackService.sMusicService.getMediaPlayer() != null) {
            return;
        }
        // closeConnection needs the service reference, so it runs before unbinding.
        if (mIsBound && mConsumerService != null) {
            mConsumerService.closeConnection();
        }

        if(mIsBound) {
            this.context.unbindService(mConnection);
            mIsBound = false;
        }

    }


    public void connect(){

        // connect() and disconnect() are ignored below STARTED; send() is gated only by the
        // binding.
        if(!lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)){
            return;
        }
        if (mIsBound && mConsumerService != null) {
            mConsumerService.findPeers();
        }
    }



    public void disconnect(){

        if(!lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)){
            return;
        }
        if (mIsBound && mConsumerService != null) {
            mConsumerService.closeConnection();
        }
    }


    public void send(String data){

        if (mIsBound && mConsumerService != null) {
            mConsumerService.sendData(data);
        }

    }


    public boolean isEnabled(){
        return enabled;
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            mConsumerService = ((ConsumerService.LocalBinder) service).getService();
            // Peer discovery starts as soon as the binder arrives, subject to the STARTED check in
            // connect().
            connect();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            mConsumerService = null;
            // Resetting both flags makes connect, disconnect and send do nothing until init()
            // binds again.
            mIsBound = false;
        }
    };

}
