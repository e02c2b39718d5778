package com.samsung.srjo.redemption.utilities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.osp.app.signin.SignInService;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.model.UserProfile;
import com.samsung.srjo.redemption.utilities.ui.UIUtils;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * The app's side of the device account: which account is signed in to the app, its user id,
 * e-mail and access token from the sign-in service, the profile the screens show, and the
 * service's own pages (terms, verification, profile editing) opened for a result. A sign-in ends
 * with the app's own server token renewed for the user and Redemption.login(). It ends with
 * Redemption.logout(), which calls cleanUpAccountPreferences, also when the account leaves the
 * device (AccountsChangedReceiver, HomeDistributorActivity, BaseActivity.onResume).
 *
 * One listener is kept for the request in flight. A new request replaces it and release() drops
 * it, and an answer whose listener was replaced or dropped is not delivered.
 */
public class SamsungAccountManager {

    private static final String TAG = "SamsungAccountManager";

    private static final String ACCOUNT_TYPE = SamConstants.SAMSUNG_ACCOUNT_PACKAGE;
    private static final String ACTION_UPDATE_USER_INFO = "com.samsung.srjo.redemption.update_user_info";

    /**
     * The request codes SAListener.onSuccess gets. 11 is the sign-in with the user's info, which
     * profile editing also ends with. The pages are opened with their code as the activity request
     * code.
     */
    private static final int REQUEST_USER_INFO = 11;
    private static final int REQUEST_CONFIRM_PASSWORD = 12;
    private static final int REQUEST_TNC = 13;
    private static final int REQUEST_VERIFY = 14;
    private static final int REQUEST_EDIT_USER_INFO = 15;

    /**
     * The error codes SAListener.onError gets: no connection, the request failed (with the
     * service's message when it gave one), the user cancelled.
     */
    private static final int ERROR_NO_CONNECTION = 1;
    private static final int ERROR_FAILED = 2;
    private static final int ERROR_CANCELLED = 3;

    private static final String PREF_USER_ID = "sa_user_id";
    private static final String PREF_LOGIN_ID = "sa_login_id";
    private static final String PREF_ACCESS_TOKEN = "sa_access_token";
    private static final String PREF_FULL_NAME = "sa_full_name";
    private static final String PREF_BIRTH_DATE = "sa_birth_date";
    private static final String PREF_COUNTRY_CODE = "sa_country_code";

    private static SamsungAccountManager instance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private SAListener mListener;

    /**
     * Receives the outcome of one account request. The activity is the one that made it.
     */
    public static abstract class SAListener {

        protected AppCompatActivity activity;

        public SAListener(AppCompatActivity activity) {
            this.activity = activity;
        }

        public abstract void onSuccess(int requestCode);

        /**
         * Logs the error. With no connection the user is told so; other messages are left to the
         * subclass.
         */
        public void onError(int errorCode, String message) {
            SamLogger.error(TAG, "account request failed: " + errorCode + " " + message);
            if (errorCode == ERROR_NO_CONNECTION && activity != null) {
                UIUtils.showToast(activity, R.string.no_connection_message);
            }
        }
    }

    private SamsungAccountManager() {
        // The profile of a sign-in from an earlier run is shown again.
        if (!TextUtils.isEmpty(getPref(PREF_USER_ID))) {
            fillUserProfile();
        }
    }

    public static synchronized SamsungAccountManager getInstance() {
        if (instance == null) {
            instance = new SamsungAccountManager();
        }
        return instance;
    }

    private static String getPref(String key) {
        return SamPreferencesManager.getInstance().getStringValue(key, null);
    }

    /**
     * The result of the account chooser (request 150): the chosen account of the sign-in service
     * is kept, because from Android O the app sees only accounts the user picked.
     */
    public static void handleOnActivityResult(Intent data) {
        if (data == null) {
            return;
        }
        String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (ACCOUNT_TYPE.equals(data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE)) && !TextUtils.isEmpty(name)) {
            SamPreferencesManager.getInstance().setStringValueForKey("oreo_account_email", name, true);
        }
    }

    /**
     * Every activity result passes here; only those of the service's pages are answered.
     */
    public void handleOnActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_TNC && requestCode != REQUEST_VERIFY && requestCode != REQUEST_EDIT_USER_INFO) {
            return;
        }
        SAListener listener = mListener;
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_EDIT_USER_INFO) {
                // The profile was edited on the service's page: it is read again.
                Account account = getAccount();
                if (account != null && isLoggedInUser()) {
                    saveUserProfile(AccountManager.get(activity), account);
                }
                deliverSuccess(listener, REQUEST_USER_INFO);
            } else {
                deliverSuccess(listener, requestCode);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            deliverError(listener, ERROR_CANCELLED, null);
        } else {
            deliverError(listener, ERROR_FAILED, data == null ? null : data.getStringExtra(SignInService.EXTRA_ERROR_MESSAGE));
        }
    }

    /**
     * The e-mail of the service's account on the device, or null when there is none or the app
     * may not see it.
     */
    public String getAssociatedEmail() {
        try {
            Account[] accounts = AccountManager.get(Redemption.getInstance()).getAccountsByType(ACCOUNT_TYPE);
            return accounts.length > 0 ? accounts[0].name : null;
        } catch (SecurityException e) {
            SamLogger.error(TAG, "accounts not readable", e);
            return null;
        }
    }

    /**
     * The account the app works with: from Android O the one the user picked or signed in with,
     * kept in "oreo_account_email", and otherwise the one on the device.
     */
    public String getSamsungAccount() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String email = getPref("oreo_account_email");
            if (!TextUtils.isEmpty(email)) {
                return email;
            }
        }
        return getAssociatedEmail();
    }

    private Account getAccount() {
        String name = getSamsungAccount();
        return TextUtils.isEmpty(name) ? null : new Account(name, ACCOUNT_TYPE);
    }

    /**
     * Signed in while the account the sign-in was made with is still the app's account.
     */
    public boolean isLoggedInUser() {
        String loginId = getPref(PREF_LOGIN_ID);
        return !TextUtils.isEmpty(getPref(PREF_USER_ID)) && !TextUtils.isEmpty(loginId)
                && loginId.equalsIgnoreCase(getSamsungAccount());
    }

    public boolean isUserProfileReady() {
        return isLoggedInUser() && !TextUtils.isEmpty(UserProfile.getUserInfo().getLoginId());
    }

    /**
     * The signed-in account as the user id of the app's own rows (library, history, actions): the
     * SHA-256 of the lower-case e-mail in hex, so the same user always gets the same id and the
     * e-mail itself is not stored. Null when nobody is signed in.
     */
    public String getEncryptedSamsungAccount() {
        if (!isLoggedInUser()) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(getPref(PREF_LOGIN_ID).toLowerCase(Locale.ENGLISH).getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format(Locale.ENGLISH, "%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            SamLogger.error(TAG, "account id not built", e);
            return null;
        }
    }

    public void loginToSAAndGetUserInfo(Activity activity, SAListener listener) {
        loginToSAAndGetUserInfo(activity, listener, false, false);
    }

    /**
     * Signs the app's account in: the sign-in service gives its access token (showing its own
     * screens when it needs the user), the user id and profile are kept, the app's server token
     * is renewed for the user and Redemption.login() runs. Then the user info broadcast goes out
     * with the two flags, and the listener gets 11.
     */
    public void loginToSAAndGetUserInfo(final Activity activity, final SAListener listener, final boolean redirectToHome, final boolean fromPayment) {
        mListener = listener;
        if (!Utilities.isConnected(activity)) {
            deliverError(listener, ERROR_NO_CONNECTION, null);
            return;
        }
        final Account account = getAccount();
        if (account == null) {
            deliverError(listener, ERROR_FAILED, null);
            return;
        }

        final AccountManager accountManager = AccountManager.get(activity);
        accountManager.getAuthToken(account, SignInService.TOKEN_TYPE, null, activity, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                Bundle result = getResult(future, listener);
                if (result == null) {
                    return;
                }
                String token = result.getString(AccountManager.KEY_AUTHTOKEN);
                String userId = accountManager.getUserData(account, SignInService.KEY_USER_ID);
                if (TextUtils.isEmpty(token) || TextUtils.isEmpty(userId)) {
                    deliverError(listener, ERROR_FAILED, null);
                    return;
                }

                SamPreferencesManager preferences = SamPreferencesManager.getInstance();
                preferences.setStringValueForKey(PREF_USER_ID, userId, true);
                preferences.setStringValueForKey(PREF_LOGIN_ID, account.name, true);
                preferences.setStringValueForKey(PREF_ACCESS_TOKEN, token, true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    preferences.setStringValueForKey("oreo_account_email", account.name, true);
                }
                saveUserProfile(accountManager, account);
                completeLogin(listener, redirectToHome, fromPayment);
            }
        }, mHandler);
    }

    /**
     * The app's server token belonged to nobody before the sign-in; a new one is asked for before
     * the user's data is loaded.
     */
    private void completeLogin(final SAListener listener, final boolean redirectToHome, final boolean fromPayment) {
        new CustomThread() {
            @Override
            protected void doInBackground() {
                Redemption.getInstance().setToken(null);
                try {
                    Utilities.HTTPUtils.requestAccessToken(Redemption.getInstance());
                } catch (Exception e) {
                    SamLogger.error(TAG, "token request failed", e);
                }
            }

            @Override
            protected void onPostExecute() {
                Redemption.getInstance().login();
                sendUpdateUserInfoBroadcast(redirectToHome, false, fromPayment);
                deliverSuccess(listener, REQUEST_USER_INFO);
            }
        }.start();
    }

    /**
     * The service asks the user for the account's password again (its credential confirmation).
     * The listener gets 12 when it was confirmed, 3 when the user gave up.
     */
    public void confirmPassword(Activity activity, final SAListener listener) {
        mListener = listener;
        Account account = getAccount();
        if (account == null) {
            deliverError(listener, ERROR_FAILED, null);
            return;
        }
        SignInService.confirmCredentials(activity, account, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                Bundle result = getResult(future, listener);
                if (result == null) {
                    return;
                }
                if (result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT, false)) {
                    deliverSuccess(listener, REQUEST_CONFIRM_PASSWORD);
                } else {
                    deliverError(listener, ERROR_CANCELLED, null);
                }
            }
        }, mHandler);
    }

    /**
     * The service's terms page, for an account that has not accepted them.
     */
    public void requestTNC(Activity activity, SAListener listener) {
        openPage(activity, listener, SignInService.ACTION_ACCEPT_TERMS, REQUEST_TNC);
    }

    /**
     * The service's page that verifies the account again.
     */
    public void verifySamsungAccount(Activity activity, SAListener listener) {
        openPage(activity, listener, SignInService.ACTION_VERIFY_ACCOUNT, REQUEST_VERIFY);
    }

    /**
     * The service's profile page. After an edit the profile is read again and the listener gets
     * 11, like after a sign-in.
     */
    public void editUserInfo(Activity activity, SAListener listener) {
        openPage(activity, listener, SignInService.ACTION_EDIT_PROFILE, REQUEST_EDIT_USER_INFO);
    }

    private void openPage(Activity activity, SAListener listener, String action, int requestCode) {
        mListener = listener;
        Intent intent = new Intent(action);
        intent.setPackage(SamConstants.SAMSUNG_ACCOUNT_PACKAGE);
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, getSamsungAccount());
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            SamLogger.error(TAG, "no sign-in service page for " + action, e);
            deliverError(listener, ERROR_FAILED, null);
        }
    }

    /**
     * The answer of AccountManager, or null once the error has gone to the listener.
     */
    private Bundle getResult(AccountManagerFuture<Bundle> future, SAListener listener) {
        try {
            return future.getResult();
        } catch (OperationCanceledException e) {
            deliverError(listener, ERROR_CANCELLED, null);
        } catch (IOException e) {
            deliverError(listener, ERROR_NO_CONNECTION, null);
        } catch (AuthenticatorException e) {
            deliverError(listener, ERROR_FAILED, e.getMessage());
        }
        return null;
    }

    private void saveUserProfile(AccountManager accountManager, Account account) {
        SamPreferencesManager preferences = SamPreferencesManager.getInstance();
        preferences.setStringValueForKey(PREF_FULL_NAME, accountManager.getUserData(account, SignInService.KEY_FULL_NAME), true);
        preferences.setStringValueForKey(PREF_BIRTH_DATE, accountManager.getUserData(account, SignInService.KEY_BIRTH_DATE), true);
        preferences.setStringValueForKey(PREF_COUNTRY_CODE, accountManager.getUserData(account, SignInService.KEY_COUNTRY_CODE), true);
        fillUserProfile();
    }

    private void fillUserProfile() {
        UserProfile profile = UserProfile.getUserInfo();
        profile.setLoginId(getPref(PREF_LOGIN_ID));
        profile.setFullName(getPref(PREF_FULL_NAME));
        profile.setBirthDate(getPref(PREF_BIRTH_DATE));
        profile.setCountryCode(getPref(PREF_COUNTRY_CODE));
    }

    private void deliverSuccess(SAListener listener, int requestCode) {
        if (listener == null || listener != mListener) {
            return;
        }
        mListener = null;
        listener.onSuccess(requestCode);
    }

    private void deliverError(SAListener listener, int errorCode, String message) {
        if (listener == null || listener != mListener) {
            return;
        }
        mListener = null;
        listener.onError(errorCode, message);
    }

    /**
     * Drops the listener of the request in flight, so its answer goes nowhere.
     */
    public void release() {
        mListener = null;
    }

    /**
     * Forgets the signed-in user: ids, token and profile. The account stays on the device.
     */
    public void cleanUpAccountPreferences() {
        SamPreferencesManager preferences = SamPreferencesManager.getInstance();
        preferences.removeKey(PREF_USER_ID, true);
        preferences.removeKey(PREF_LOGIN_ID, true);
        preferences.removeKey(PREF_ACCESS_TOKEN, true);
        preferences.removeKey(PREF_FULL_NAME, true);
        preferences.removeKey(PREF_BIRTH_DATE, true);
        preferences.removeKey(PREF_COUNTRY_CODE, true);
        fillUserProfile();
    }

    /**
     * Tells the screens that the user's state changed. redirectToHome and fromPayment keep the
     * store home from reloading (the caller navigates, or the payment flow sends its own update
     * later); preserveScroll keeps its scroll position when it does reload.
     */
    public void sendUpdateUserInfoBroadcast(boolean redirectToHome, boolean preserveScroll, boolean fromPayment) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("redirect_to_home", redirectToHome);
        bundle.putBoolean("preserve_scroll", preserveScroll);
        bundle.putBoolean("is_from_payment", fromPayment);
        AppBroadcastManager.getInstance().sendBroadcast(ACTION_UPDATE_USER_INFO, bundle);
    }

    public void registerUpdateInfoReceiver(Context context, BroadcastReceiver receiver) {
        AppBroadcastManager.getInstance().registerReceiver(receiver, ACTION_UPDATE_USER_INFO);
    }

    public boolean isUpdateUserInfoAction(String action) {
        return ACTION_UPDATE_USER_INFO.equals(action);
    }
}
