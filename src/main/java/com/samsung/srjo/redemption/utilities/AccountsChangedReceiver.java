/*
 * Handles the system broadcast for a removed account: when the removed account's type equals the
 * one string checked here, it deletes the stored account email preference and then logs the user
 * out through Redemption.
 */
package com.samsung.srjo.redemption.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.samsung.srjo.redemption.Redemption;

public class AccountsChangedReceiver extends BroadcastReceiver {

    public AccountsChangedReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent, action or extras bundle is ignored.
        if (intent != null && intent.getAction() != null && intent.getAction().equals("android.accounts.action.ACCOUNT_REMOVED")) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String accountType = bundle.getString("accountType");
                if (accountType != null && accountType.equals("com.osp.app.signin")) {
                    SamPreferencesManager.getInstance().removeKey("oreo_account_email", true);
                    Redemption.getInstance().logout(false);
                }
            }
        }
    }
}
