package com.osp.app.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Locale;
import java.util.UUID;

/**
 * Stand-in for the device's account sign-in service, an app outside this one whose accounts have
 * the type "com.osp.app.signin". On a phone that app owns the account: the user signs in on its
 * screens, and it hands out the account's profile and access token through Android's
 * AccountManager. This stand-in only does the part the app relies on: signIn puts an account with
 * its profile and a token on the device through AccountManager (which Robolectric shadows), and
 * signOut takes it away again with the broadcast Android sends. It registers no authenticator, so
 * AccountManager cannot confirm a password or issue a new token for it: it passes no password,
 * purchase or licence check. It also names the pages of the service that the app opens.
 */
public final class SignInService {

    /** The account type, which is also the service's package name. */
    public static final String ACCOUNT_TYPE = "com.osp.app.signin";
    /** The token type the app asks AccountManager for. */
    public static final String TOKEN_TYPE = "access_token";

    /** Account user data the service keeps for each account. */
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_FULL_NAME = "full_name";
    /** yyyyMMdd */
    public static final String KEY_BIRTH_DATE = "birth_date";
    public static final String KEY_COUNTRY_CODE = "country_code";

    /** The service's pages, opened for a result; they answer RESULT_OK, RESULT_CANCELED or an error. */
    public static final String ACTION_ACCEPT_TERMS = "com.osp.app.signin.action.ACCEPT_TERMS";
    public static final String ACTION_VERIFY_ACCOUNT = "com.osp.app.signin.action.VERIFY_ACCOUNT";
    public static final String ACTION_EDIT_PROFILE = "com.osp.app.signin.action.EDIT_PROFILE";
    /** The message of a page that ended with an error. */
    public static final String EXTRA_ERROR_MESSAGE = "error_message";

    private SignInService() {
    }

    /**
     * What the user does in the sign-in app: the account is added to the device with its profile
     * and a fresh access token. The user id is derived from the e-mail, so the same e-mail always
     * gets the same id. Returns the account.
     */
    public static Account signIn(Context context, String email, String fullName, String birthDate, String countryCode) {
        AccountManager accountManager = AccountManager.get(context);
        Account account = new Account(email, ACCOUNT_TYPE);

        Bundle userData = new Bundle();
        userData.putString(KEY_USER_ID, UUID.nameUUIDFromBytes(email.toLowerCase(Locale.ENGLISH).getBytes()).toString());
        userData.putString(KEY_FULL_NAME, fullName);
        userData.putString(KEY_BIRTH_DATE, birthDate);
        userData.putString(KEY_COUNTRY_CODE, countryCode);
        accountManager.addAccountExplicitly(account, null, userData);
        for (String key : userData.keySet()) {
            accountManager.setUserData(account, key, userData.getString(key));
        }
        accountManager.setAuthToken(account, TOKEN_TYPE, UUID.randomUUID().toString());
        return account;
    }

    /**
     * The user removes the account in the sign-in app: it leaves the device, and the app hears of
     * it through the same broadcast Android sends for a removed account.
     */
    public static void signOut(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        for (Account account : accountManager.getAccountsByType(ACCOUNT_TYPE)) {
            accountManager.removeAccountExplicitly(account);

            Intent intent = new Intent(AccountManager.ACTION_ACCOUNT_REMOVED);
            intent.setPackage(context.getPackageName());
            intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
            intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            context.sendBroadcast(intent);
        }
    }
}
