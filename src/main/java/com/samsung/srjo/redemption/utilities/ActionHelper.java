/*
 * Records analytics actions: every add overload funnels into the six-argument form, which builds
 * an Action with user, device, network, SIM and affiliate details and stores it through
 * ActionDatabaseAccess. The encrypted account id is cached in a static field on first use and
 * reset by clearUserId, so the next add fetches it again. Building and saving happen in a
 * CustomThread started for each call.
 */
package com.samsung.srjo.redemption.utilities;

import android.Manifest;
import android.content.Context;
import android.net.NetworkInfo;
import android.os.Build;

import com.samsung.srjo.redemption.analytics.ActionDatabaseAccess;
import com.samsung.srjo.redemption.analytics.enums.Scope;
import com.samsung.srjo.redemption.analytics.model.Action;
import com.samsung.srjo.redemption.model.BaseItem;
import com.samsung.srjo.redemption.model.ItemsGroup;
import com.samsung.srjo.redemption.model.UserProfile;

public class ActionHelper {

    /**
     * Cached encrypted account id, shared by all callers; null until the first add or after
     * clearUserId.
     */
    protected static String userId;


    /**
     * group must be non-null, since its id is read here on the caller's thread.
     */
    public static void add(Context context, ItemsGroup group, String action, Scope scope) {
        add(context, group.getId(), action, scope);
    }


    public static void add(Context context, BaseItem baseItem, String action, Scope scope) {
        add(context, baseItem.getId(), action, scope);
    }


    public static void add(Context context, String actionItemId, String action, Scope scope) {
        add(context, actionItemId, action, null, null, scope);
    }


    public static void add(Context context, String actionItemId, String action, String extra, Scope scope) {
        add(context, actionItemId, action, null, extra, scope);
    }


    public static void add(final Context context, final String actionItemId, final String action, final String clickSource, final String extra, final Scope scope) {
        if (userId == null) {
            userId = SamsungAccountManager.getInstance().getEncryptedSamsungAccount();
        }
        // Copied into a final local before the thread starts, so a clearUserId call while the
        // record is built does not blank this record's user id.
        final String currentUserId = userId;

        new CustomThread() {
            @Override
            protected void doInBackground() {
                Action actionObj = new Action();
                // action must be non-null; it is lower-cased, so Click and click are stored alike.
                actionObj.setAction(action.toLowerCase());
                actionObj.setActionItemId(actionItemId);
                actionObj.setCountryCode(UserProfile.getUserInfo().getCountryCode());
                actionObj.setExtra(extra);
                actionObj.setScope(scope);
                if (clickSource != null) {
                    actionObj.setClickSource(clickSource);
                }
                // mcc and mnc stay unset without the phone-state permission or when no active SIM
                // info is returned.
                if (PermissionsManager.isGranted(context, Manifest.permission.READ_PHONE_STATE)) {
                    SimManager.SimInfo simInfo = SimManager.getInstance(context).getActiveSimInfo(context);
                    if (simInfo != null) {
                        actionObj.setMcc(simInfo.getMcc());
                        actionObj.setMnc(simInfo.getMnc());
                    }
                }
                actionObj.setUserId(currentUserId);
                actionObj.setTime(System.currentTimeMillis());
                actionObj.setDeviceId(Utilities.SecurityUtils.getDeviceIMEI(context));
                actionObj.setDeviceName(Build.MODEL);
                actionObj.setBuildType("release");
                NetworkInfo activeNetwork = Utilities.getConnectivityManager().getActiveNetworkInfo();
                if (activeNetwork != null) {
                    actionObj.setNetworkType(activeNetwork.getType());
                }
                if (SamPreferencesManager.getInstance().isKeyExist("affiliate_program_tag")) {
                    actionObj.setAssociatedUri(SamPreferencesManager.getInstance().getStringValue("affiliate_program_tag", ""));
                }

                new ActionDatabaseAccess(context).addAction(actionObj);
            }
        }.start();
    }

    public static void clearUserId() {
        userId = null;
    }
}
