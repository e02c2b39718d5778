package com.osp.app.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the device's account sign-in service, an app outside this one whose accounts have
 * the type "com.osp.app.signin". On a phone that app owns the account: the user signs in on its
 * screens, and it hands out the account's profile and access token through Android's
 * AccountManager. This stand-in only does the part the app relies on: signIn puts an account with
 * its profile and a token on the device through AccountManager (which Robolectric shadows), and
 * signOut takes it away again with the broadcast Android sends. It registers no authenticator, so
 * AccountManager cannot confirm a password or issue a new token for it: confirmCredentials stands
 * for the service's own password check, which asks the user. It passes no purchase or licence
 * check. It also names the pages of the service that the app opens.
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
     * The service's password check, as AccountManager.confirmCredentials runs it on a device: the
     * service asks the user on the activity to confirm the account. Confirm answers a bundle with
     * KEY_BOOLEAN_RESULT true; Cancel, or leaving the question, fails the future with
     * OperationCanceledException. The answer reaches the callback on the handler.
     */
    public static void confirmCredentials(Activity activity, Account account,
                                          AccountManagerCallback<Bundle> callback, Handler handler) {
        Answer answer = new Answer(callback, handler);
        new AlertDialog.Builder(activity)
                .setTitle(account.name)
                .setMessage("Confirm your account password to go on.")
                .setPositiveButton("Confirm", (dialog, which) -> {
                    Bundle result = new Bundle();
                    result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                    result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                    result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
                    answer.set(result);
                })
                .setNegativeButton("Cancel", (dialog, which) -> dialog.cancel())
                .setOnCancelListener(dialog -> answer.set(null))
                .show();
    }

    /** The future of one password check: a bundle once confirmed, canceled once refused. */
    private static final class Answer implements AccountManagerFuture<Bundle> {
        private final AccountManagerCallback<Bundle> callback;
        private final Handler handler;
        private Bundle result;
        private boolean done;

        Answer(AccountManagerCallback<Bundle> callback, Handler handler) {
            this.callback = callback;
            this.handler = handler;
        }

        void set(Bundle result) {
            if (done) {
                return;
            }
            this.result = result;
            done = true;
            handler.post(() -> callback.run(this));
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return done && result == null;
        }

        @Override
        public boolean isDone() {
            return done;
        }

        @Override
        public Bundle getResult() throws OperationCanceledException {
            if (result == null) {
                throw new OperationCanceledException();
            }
            return result;
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException {
            return getResult();
        }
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
