package com.samsung.srjo.redemption.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.samsung.srjo.redemption.ContentServerRule;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.ScreenUi;
import com.samsung.srjo.redemption.StartApp;
import com.samsung.srjo.redemption.enums.ReAuthenticationPeriod;
import com.samsung.srjo.redemption.iap.dialogs.PaymentMethodsDialog;
import com.samsung.srjo.redemption.iap.dialogs.RedeemCodeDialog;
import com.samsung.srjo.redemption.iap.dialogs.SubscriptionPlansDialog;
import com.samsung.srjo.redemption.utilities.Utilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Buying and redeeming as a new, signed-in user whose billing answers unpaid: a song's price
 * button leads to the payment methods and the payment is declined; a redeem code must not be
 * empty, and a wrong one is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Redemption.class, qualifiers = "w400dp-h2400dp")
public class BuyingTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    /** The home screen, with the user signed in, storage allowed and no password asked before a purchase. */
    public static AppCompatActivity signedInHome() throws Exception {
        AppCompatActivity home = (AppCompatActivity) StartApp.launchToHome(30000);
        assertNotNull("home does not open", home);
        StartApp.signIn(home, "buyer@example.com", "New Buyer", "19900101");
        // The sign-in reloads the home screen; the user goes on once it shows again.
        assertTrue("home does not show again", ScreenUi.waitFor(() -> ScreenUi.find(home, "Sunrise Road") != null
                && home.findViewById(R.id.subscribe_button) != null, 30000));
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Utilities.Preferences.setReAuthenticationPeriod(ReAuthenticationPeriod.NEVER);
        return home;
    }

    @Test
    public void buyingASongIsDeclined() throws Exception {
        AppCompatActivity home = signedInHome();
        // The default: the account's password is asked before every purchase.
        Utilities.Preferences.setReAuthenticationPeriod(ReAuthenticationPeriod.ALWAYS);
        View row = ScreenUi.find(home, "Sunrise Road");
        while (row.findViewById(R.id.action_button) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.action_button).performClick();
        // The server's check answers "not purchased": the payment methods show the song and its price.
        assertTrue("no payment methods", ScreenUi.waitFor(() -> shows(PaymentMethodsDialog.class, home, "Local operator"), 40000));
        View pay = dialog(PaymentMethodsDialog.class, home).getView();
        assertEquals("Sunrise Road", ((TextView) pay.findViewById(R.id.pmd_txt_name)).getText().toString());
        assertEquals("0.99 USD", ((TextView) pay.findViewById(R.id.pmd_txt_price)).getText().toString());
        assertEquals("a plain sheet shows the trial's terms", View.GONE, pay.findViewById(R.id.terms_layout).getVisibility());
        assertFalse("buy is on before a method is picked", pay.findViewById(R.id.pmd_btn_buy).isEnabled());
        ScreenUi.click(ScreenUi.find(pay, "Local operator"));
        assertTrue("the buy button stays off", ScreenUi.waitFor(() -> pay.findViewById(R.id.pmd_btn_buy).isEnabled(), 30000));

        // The account service asks the user; a cancel brings the payment methods back.
        pay.findViewById(R.id.pmd_btn_buy).performClick();
        assertTrue("no password check", ScreenUi.waitFor(() -> ScreenUi.find(home, "Confirm") != null, 30000));
        ScreenUi.tap(home, "Cancel");
        assertTrue("the payment methods do not come back", ScreenUi.waitFor(() -> shows(PaymentMethodsDialog.class, home, "Local operator"), 30000));
        View again = dialog(PaymentMethodsDialog.class, home).getView();
        // The user picks the method again (the list kept the pick, so a first tap may clear it).
        for (int tap = 0; tap < 2 && !again.findViewById(R.id.pmd_btn_buy).isEnabled(); tap++) {
            ScreenUi.click(ScreenUi.find(again, "Local operator"));
            ScreenUi.waitFor(() -> again.findViewById(R.id.pmd_btn_buy).isEnabled(), 2000);
        }
        again.findViewById(R.id.pmd_btn_buy).performClick();
        assertTrue("no password check", ScreenUi.waitFor(() -> ScreenUi.find(home, "Confirm") != null, 30000));
        ScreenUi.tap(home, "Confirm");
        // Confirmed: the first time, the user picks how often to be asked; then billing answers.
        assertTrue(ScreenUi.waitFor(() -> ScreenUi.find(home, home.getString(R.string.ok)) != null, 30000));
        ScreenUi.tap(home, home.getString(R.string.ok));
        assertToast("Payment declined: this server's billing takes no payments.");
        assertTrue("the payment dialog stays", dialog(PaymentMethodsDialog.class, home) == null);
    }

    @Test
    public void aWrongRedeemCodeIsRefused() throws Exception {
        AppCompatActivity home = signedInHome();
        // The home banner's Subscribe opens the plans; the last one is a redeem code.
        home.getWindow().getDecorView().findViewById(R.id.subscribe_button).performClick();
        assertTrue("no plans", ScreenUi.waitFor(() -> shows(SubscriptionPlansDialog.class, home, "Redeem code"), 20000));
        View plans = dialog(SubscriptionPlansDialog.class, home).getView();
        ScreenUi.click(ScreenUi.find(plans, "Redeem code"));
        plans.findViewById(R.id.checkBox).performClick(); // the terms
        plans.findViewById(R.id.subscribeButton).performClick();

        assertTrue("no redeem dialog", ScreenUi.waitFor(() -> shows(RedeemCodeDialog.class, home, "Redeem"), 30000));
        View redeem = dialog(RedeemCodeDialog.class, home).getView();
        View button = redeem.findViewById(R.id.redeem_btn);
        EditText code = redeem.findViewById(R.id.redeem_txt_code);
        assertFalse("an empty code can be sent", button.isEnabled());
        code.setText("   ");
        assertFalse("a blank code can be sent", button.isEnabled());
        code.setText("GIFT-0000");
        assertTrue(button.isEnabled());
        button.performClick();
        assertToast("This redeem code is not valid.");
    }

    /** Waits for the toast the code shows for its answer. */
    static void assertToast(String text) throws InterruptedException {
        ScreenUi.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    static boolean shows(Class<? extends Fragment> type, AppCompatActivity activity, String text) {
        Fragment f = dialog(type, activity);
        return f != null && f.getView() != null && ScreenUi.find(f.getView(), text) != null;
    }

    static Fragment dialog(Class<? extends Fragment> type, AppCompatActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        return null;
    }
}
