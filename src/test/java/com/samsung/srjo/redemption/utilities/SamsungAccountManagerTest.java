/*
 * Checks SamsungAccountManager against SignInService accounts. In the first test an account is put
 * on the device, the manager signs in and fills UserProfile, then the account is removed and the
 * manager's data cleared. In the second test there is no account, and the sign-in is expected to
 * fail. Both tests record the listener's callback codes in shared fields and drain the main looper
 * before reading them.
 */
package com.samsung.srjo.redemption.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AppCompatActivity;
import android.os.Looper;

import com.osp.app.signin.SignInService;
import com.samsung.srjo.redemption.ContentServerRule;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.model.UserProfile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Signing in through the account manager against the sign-in service stand-in, and the
 * signed-out path when the device has no account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Redemption.class)
public class SamsungAccountManagerTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    /**
     * -1 means the callback never ran; JUnit builds a new test instance for each test, so both
     * fields start at -1.
     */
    private int successCode = -1;
    private int errorCode = -1;

    /**
     * The singletons outlive one test in Robolectric's sandbox, so each test starts signed out,
     * with no account picked.
     */
    private SamsungAccountManager signedOutManager() {
        SamsungAccountManager manager = SamsungAccountManager.getInstance();
        // release and then cleanUpAccountPreferences reset the shared singleton, and the key
        // removal clears the stored account email.
        manager.release();
        manager.cleanUpAccountPreferences();
        SamPreferencesManager.getInstance().removeKey("oreo_account_email", true);
        return manager;
    }

    private SamsungAccountManager.SAListener listener(AppCompatActivity activity) {
        // Records only the code of each callback, so the tests can tell which callback ran and
        // with what code.
        return new SamsungAccountManager.SAListener(activity) {
            @Override
            public void onSuccess(int requestCode) {
                successCode = requestCode;
            }

            @Override
            public void onError(int code, String message) {
                errorCode = code;
            }
        };
    }

    @Test
    public void signsInWithTheDeviceAccount() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SamsungAccountManager manager = signedOutManager();
        SignInService.signIn(activity, "user@example.com", "Test User", "19800131", "JO");
        // An account on the device is not a sign-in: the manager already sees the email but is not
        // yet logged in.
        assertFalse(manager.isLoggedInUser());
        assertEquals("user@example.com", manager.getSamsungAccount());

        manager.loginToSAAndGetUserInfo(activity, listener(activity));
        // Runs the callbacks the sign-in posted to the main looper before the asserts read the
        // results.
        shadowOf(Looper.getMainLooper()).idle();

        // errorCode still at -1 shows onError was never called.
        assertEquals(-1, errorCode);
        assertTrue(manager.isLoggedInUser());
        assertTrue(manager.isUserProfileReady());
        assertEquals("Test User", UserProfile.getUserInfo().getFullName());
        assertEquals("user@example.com", UserProfile.getUserInfo().getLoginId());
        assertEquals("JO", UserProfile.getUserInfo().getCountryCode());
        assertNotNull(manager.getEncryptedSamsungAccount());
        manager.release();

        // The account leaves the device: the app forgets it and signs out, as
        // AccountsChangedReceiver and Redemption.logout do.
        SignInService.signOut(activity);
        // Removing the stored email alone leaves the manager signed out, and
        // cleanUpAccountPreferences then drops the encrypted account and the profile's login id.
        SamPreferencesManager.getInstance().removeKey("oreo_account_email", true);
        assertFalse(manager.isLoggedInUser());
        manager.cleanUpAccountPreferences();
        assertFalse(manager.isLoggedInUser());
        assertNull(manager.getEncryptedSamsungAccount());
        assertNull(UserProfile.getUserInfo().getLoginId());
    }

    @Test
    public void staysSignedOutWithoutAnAccount() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SamsungAccountManager manager = signedOutManager();

        manager.loginToSAAndGetUserInfo(activity, listener(activity));
        shadowOf(Looper.getMainLooper()).idle();

        // With no account, onSuccess must not run and onError must report code 2.
        assertEquals(-1, successCode);
        assertEquals(2, errorCode);
        assertFalse(manager.isLoggedInUser());
        assertFalse(manager.isUserProfileReady());
        assertNull(manager.getSamsungAccount());
        assertNull(manager.getEncryptedSamsungAccount());
    }
}
