/*
 * Fetches the current Firebase instance token on the service's worker thread and, when the token
 * is non-empty and not yet marked as synced with the server, stores it and passes it on for server
 * registration. Callers start it through startService, and the class-wide lock keeps overlapping
 * runs from interleaving the check and the store.
 */
package com.samsung.srjo.redemption.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;

public class RegistrationIntentService extends IntentService
{
    private static final String TAG = "RegistrationIntentService";
    
    public RegistrationIntentService()
    {
        super("RegistrationIntentService");
    }
    
    static void startService(Context context)
    {
        context.startService(new Intent(context, RegistrationIntentService.class));
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        synchronized (RegistrationIntentService.class)
        {
            // Get updated InstanceID token.
            String token = FirebaseInstanceId.a().c();
            
            if (!TextUtils.isEmpty(token))
            {
                if (!GcmHelper.isTokenSyncedWithServer())
                {
                    GcmHelper.setToken(token);
                    RedFirebaseInstanceIDService.sendRegistrationToServer(this, token);
                }
            }
        }
    }
}
