/*
 * Tests how the app gets its access token from the content server that the rule runs. A guest gets
 * a token, and after a sign-in the user gets a different token tied to that user. When the server
 * is stopped, the earlier token stays in place. Each test first resets the app to a guest with
 * guestApp. The server's userOf maps a token back to the user it was issued for, and every check
 * relies on that.
 */
package com.samsung.srjo.redemption.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.osp.app.signin.SignInService;
import com.samsung.srjo.redemption.ContentServerRule;
import com.samsung.srjo.redemption.Redemption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app's access token from the content server: a guest's, the signed-in user's after the
 * sign-in, and the old one kept when the server can't be reached.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Redemption.class)
public class AccessTokenRequestTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    /**
     * Set only by the sign-in listener's onSuccess, which runs on the main looper; the wait loop
     * idles that looper before it reads the flag.
     */
    private boolean signedIn;

    /**
     * The singletons outlive one test in Robolectric's sandbox: each test starts as a guest with
     * no token.
     */
    private Redemption guestApp() {
        // Clearing the account preferences and the stored account email makes the user a guest
        // again. Nulling the token makes the next request fetch a fresh one instead of keeping a
        // previous test's.
        SamsungAccountManager.getInstance().cleanUpAccountPreferences();
        SamPreferencesManager.getInstance().removeKey("oreo_account_email", true);
        Redemption.getInstance().setToken(null);
        return Redemption.getInstance();
    }

    @Test
    public void guestAndSignedInUserGetTheirOwnTokens() throws InterruptedException {
        Redemption app = guestApp();
        // The token is read on the next line with no waiting, so this test relies on the request
        // finishing before the call returns.
        Utilities.HTTPUtils.requestAccessToken(app);
        String guestToken = app.getToken();
        assertFalse(TextUtils.isEmpty(guestToken));
        // The server files tokens issued without a signed-in user under the name "anonymous".
        assertEquals("anonymous", server.server().userOf(guestToken));

        // A bare activity is enough to give the sign-in calls an Activity context.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SignInService.signIn(activity, "reader@example.com", "Test Reader", "19900101", "JO");
        SamsungAccountManager.getInstance().loginToSAAndGetUserInfo(activity, new SamsungAccountManager.SAListener(activity) {
            @Override
            public void onSuccess(int requestCode) {
                signedIn = true;
            }
        });
        // Polls up to 100 times, 100 ms apart (about ten seconds in all). Each pass runs the main
        // looper so the posted onSuccess can fire, and the loop ends early once signedIn is true.
        for (int i = 0; i < 100 && !signedIn; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }

        assertTrue(signedIn);
        String userToken = app.getToken();
        assertNotEquals(guestToken, userToken);
        assertEquals("reader@example.com", server.server().userOf(userToken));
    }

    @Test
    public void keepsTheOldTokenWhenTheServerIsUnreachable() {
        Redemption app = guestApp();
        Utilities.HTTPUtils.requestAccessToken(app);
        String token = app.getToken();
        assertFalse(TextUtils.isEmpty(token));

        // With the server stopped, the second request cannot get a token, and the app must leave
        // the earlier one in place rather than clear it.
        server.server().stop();
        Utilities.HTTPUtils.requestAccessToken(app);

        assertEquals(token, app.getToken());
    }
}
