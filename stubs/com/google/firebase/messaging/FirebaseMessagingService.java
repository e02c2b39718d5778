package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (not served by any registry
 * here). A push reaches the app by the service's own onMessageReceived with a RemoteMessage made
 * from a data map. When the service is started with an intent, the intent's extras are that data
 * map ("from" names the sender), and onMessageReceived runs off the main thread, one message after
 * another; the service stops itself after each message.
 */
public class FirebaseMessagingService extends Service {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle extras = intent == null ? null : intent.getExtras();
                    Map<String, String> data = new HashMap<>();
                    String from = null;
                    if (extras != null) {
                        for (String key : extras.keySet()) {
                            Object value = extras.get(key);
                            if ("from".equals(key)) {
                                from = value == null ? null : String.valueOf(value);
                            } else if (value != null) {
                                data.put(key, String.valueOf(value));
                            }
                        }
                    }
                    onMessageReceived(new RemoteMessage(from, data));
                } finally {
                    stopSelf(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }
}
