package com.samsung.srjo.redemption.iap;

import static com.samsung.srjo.redemption.iap.BuyingTest.assertToast;
import static com.samsung.srjo.redemption.iap.BuyingTest.dialog;
import static com.samsung.srjo.redemption.iap.BuyingTest.shows;
import static com.samsung.srjo.redemption.iap.BuyingTest.signedInHome;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.samsung.srjo.redemption.ContentServerRule;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.enums.ReAuthenticationPeriod;
import com.samsung.srjo.redemption.activities.UserProfileActivity;
import com.samsung.srjo.redemption.ScreenUi;
import com.samsung.srjo.redemption.StartApp;
import com.samsung.srjo.redemption.utilities.Utilities;
import com.samsung.srjo.redemption.iap.dialogs.AutoRedeemDialog;
import com.samsung.srjo.redemption.iap.dialogs.PaymentMethodsDialog;
import com.samsung.srjo.redemption.iap.dialogs.SubscriptionPlansDialog;
import com.samsung.srjo.redemption.iap.dialogs.TermsForAutoRedeemDialog;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Subscribing as a new, signed-in user whose billing answers unpaid: the music plans from the
 * home banner and a magazine's plans lead to the payment methods and the payment is declined; a
 * free subscription code the server offers is refused when redeemed; the profile has no
 * subscription to manage (cancel, reactivate or change).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Redemption.class, qualifiers = "w400dp-h2400dp")
public class SubscribeTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    private AppCompatActivity home;

    @After
    public void closeHome() {
        StartApp.close(home);
    }

    @Test
    public void subscribingToMusicIsDeclined() throws Exception {
        home = signedInHome();
        home.getWindow().getDecorView().findViewById(R.id.subscribe_button).performClick();
        choosePlanAndPay(home, "1 year");
    }

    @Test
    public void subscribingToAMagazineIsDeclined() throws Exception {
        home = signedInHome();
        ScreenUi.click(ScreenUi.find(home, "Star Notes"));
        assertTrue("no magazine screen", ScreenUi.waitFor(() -> ScreenUi.find(home, "Star Notes - March") != null, 20000));
        // The magazine's Subscribe button opens its plans.
        View subscribe = home.findViewById(R.id.group_info_container).findViewById(R.id.action_button);
        assertTrue("no Subscribe button", ScreenUi.waitFor(subscribe::isShown, 30000));
        subscribe.performClick();
        choosePlanAndPay(home, "1 month");
    }

    @Test
    public void anOfferedFreeSubscriptionIsRefused() throws Exception {
        // The offer shows over the home screen; taking it asks to accept its terms, then redeems it.
        home = takeOfferedMonth(false, "A free month", "Your free month");
        assertTrue("no terms", ScreenUi.waitFor(() -> shows(TermsForAutoRedeemDialog.class, home, "Your free month"), 30000));
        View terms = dialog(TermsForAutoRedeemDialog.class, home).getView();
        assertFalse("starts before the terms are accepted", terms.findViewById(R.id.btn_start).isEnabled());
        terms.findViewById(R.id.checkBox).performClick();
        terms.findViewById(R.id.btn_start).performClick();
        assertToast("This redeem code is not valid.");
    }

    @Test
    public void anOfferedTrialIsRefused() throws Exception {
        // The offer leads to the payment sheet in trial mode: its button shows, and stays off until the terms are ticked.
        home = takeOfferedMonth(true, "A free trial", "Your trial");
        Utilities.Preferences.setReAuthenticationPeriod(ReAuthenticationPeriod.ALWAYS);
        assertTrue("no trial sheet", ScreenUi.waitFor(() -> shows(PaymentMethodsDialog.class, home, "Local operator"), 30000));
        View pay = dialog(PaymentMethodsDialog.class, home).getView();
        View trial = pay.findViewById(R.id.pmd_btn_trial);
        assertTrue("no trial button", trial.isShown());
        ScreenUi.click(ScreenUi.find(pay, "Local operator"));
        assertFalse("starts before the terms are accepted", trial.isEnabled());
        pay.findViewById(R.id.checkBox).performClick();
        assertTrue("the trial button stays off", ScreenUi.waitFor(trial::isEnabled, 30000));
        trial.performClick();
        assertTrue("no password check", ScreenUi.waitFor(() -> ScreenUi.find(home, "Confirm") != null, 30000));
        ScreenUi.tap(home, "Confirm");
        assertTrue(ScreenUi.waitFor(() -> ScreenUi.find(home, home.getString(R.string.ok)) != null, 30000));
        ScreenUi.tap(home, home.getString(R.string.ok));
        assertToast("This redeem code is not valid.");
    }

    @Test
    public void anUnpaidUserHasNoSubscriptionToManage() throws Exception {
        home = signedInHome();
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        // Once the purchase history is in, the profile's music and magazine subscription cards
        // (with their Manage button) go away: nothing was bought.
        assertTrue("a subscription to manage", ScreenUi.waitFor(() -> loadedAndHidden(profile, "MusicSubscriptionsFragment")
                && loadedAndHidden(profile, "MagazineSubscriptionsFragment"), 20000));
    }

    private static boolean loadedAndHidden(AppCompatActivity activity, String tag) {
        Fragment card = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return card != null && card.getView() != null && ((View) card.getView().getParent()).getVisibility() == View.GONE;
    }

    /** The server offers a month of music, a trial or a free code; the new user takes it over the home screen. */
    private AppCompatActivity takeOfferedMonth(boolean trial, String title, String termsTitle) throws Exception {
        server.server().offerRedeemCode("{\"redtyp\": \"SUBSCRIPTION\", \"redgid\": \"77\", \"trial\": " + trial + ","
                + " \"redpln\": {\"id\": 1, \"multiplier\": 1, \"periodType\": \"MONTH\", \"price\": \"4.99\", \"currency\": \"USD\"},"
                + " \"t1\": {\"en\": \"" + title + "\"}, \"de1\": {\"en\": \"One month of music on us\"}, \"b1\": {\"en\": \"Get it\"},"
                + " \"t2\": {\"en\": \"" + termsTitle + "\"}, \"de2\": {\"en\": \"Accept the terms to start\"}, \"b2\": {\"en\": \"Start\"}}");
        home = signedInHome();
        assertTrue("no offer", ScreenUi.waitFor(() -> shows(AutoRedeemDialog.class, home, title), 20000));
        ScreenUi.click(ScreenUi.find(dialog(AutoRedeemDialog.class, home).getView(), "Get it"));
        return home;
    }

    /** Picks the plan, accepts the terms, pays with the operator's method and meets the refusal. */
    private static void choosePlanAndPay(AppCompatActivity activity, String plan) throws Exception {
        assertTrue("no plans", ScreenUi.waitFor(() -> shows(SubscriptionPlansDialog.class, activity, plan), 20000));
        View plans = dialog(SubscriptionPlansDialog.class, activity).getView();
        ScreenUi.click(ScreenUi.find(plans, plan));
        assertFalse("subscribes before the terms are accepted", plans.findViewById(R.id.subscribeButton).isEnabled());
        plans.findViewById(R.id.checkBox).performClick();
        plans.findViewById(R.id.subscribeButton).performClick();

        assertTrue("no payment methods", ScreenUi.waitFor(() -> shows(PaymentMethodsDialog.class, activity, "Local operator"), 20000));
        View pay = dialog(PaymentMethodsDialog.class, activity).getView();
        ScreenUi.click(ScreenUi.find(pay, "Local operator"));
        assertTrue("the subscribe button stays off", ScreenUi.waitFor(() -> pay.findViewById(R.id.pmd_btn_buy).isEnabled(), 30000));
        pay.findViewById(R.id.pmd_btn_buy).performClick();
        assertToast("Payment declined: this server's billing takes no payments.");
    }
}
