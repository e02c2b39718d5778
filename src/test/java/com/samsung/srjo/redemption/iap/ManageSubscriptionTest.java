package com.samsung.srjo.redemption.iap;

import static com.samsung.srjo.redemption.iap.BuyingTest.assertToast;
import static com.samsung.srjo.redemption.iap.BuyingTest.dialog;
import static com.samsung.srjo.redemption.iap.BuyingTest.shows;
import static com.samsung.srjo.redemption.iap.BuyingTest.signedInHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.srjo.redemption.ContentServerRule;
import com.samsung.srjo.redemption.PaidBilling;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.ScreenUi;
import com.samsung.srjo.redemption.activities.DistributorActivity;
import com.samsung.srjo.redemption.activities.UserProfileActivity;
import com.samsung.srjo.redemption.iap.dialogs.PaymentMethodsDialog;
import com.samsung.srjo.redemption.iap.dialogs.SubscribedNotificationDialog;
import com.samsung.srjo.redemption.iap.dialogs.SubscriptionPlansDialog;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.server.Billing;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Subscriptions with a billing that takes every payment: the user subscribes to music from the
 * home banner and then manages it from the profile (cancel, reactivate, another plan); a magazine
 * subscription shows on the profile and opens its own plans screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Redemption.class, qualifiers = "w400dp-h2400dp")
public class ManageSubscriptionTest {

    private static final String USER = "buyer@example.com";

    private final PaidBilling billing = new PaidBilling();

    @Rule
    public ContentServerRule server = new ContentServerRule(billing);

    @Test
    public void aMusicSubscriptionIsTakenThenManaged() throws Exception {
        AppCompatActivity home = signedInHome();
        home.getWindow().getDecorView().findViewById(R.id.subscribe_button).performClick();
        takeTheMonthPlan(home);
        // The payment is taken: the app tells the user, asks the server again and knows the user subscribes.
        assertTrue("no welcome", ScreenUi.waitFor(() -> shows(SubscribedNotificationDialog.class, home, "Subscribed successfully."), 30000));
        ScreenUi.click(dialog(SubscribedNotificationDialog.class, home).getView().findViewById(R.id.subscribe_button));
        assertTrue("not a subscriber", ScreenUi.waitFor(() -> Redemption.getInstance().isSubscribed(), 30000));

        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        assertTrue("no music subscription card", ScreenUi.waitFor(() -> shown(profile, "MusicSubscriptionsFragment"), 30000));
        profile.getSupportFragmentManager().findFragmentByTag("MusicSubscriptionsFragment").getView()
                .findViewById(R.id.actionButton).performClick();
        // The plans screen: the month is running, the year is offered.
        assertTrue("no active plan", ScreenUi.waitFor(() -> ScreenUi.find(profile, "Cancel subscription") != null
                && ScreenUi.find(profile, "Music, one year") != null, 30000));
        assertEquals("Music subscription", profile.getSupportActionBar().getTitle().toString());
        assertEquals("Local operator", ((TextView) profile.findViewById(R.id.textFundedWith)).getText().toString());
        assertTrue("the month is not marked as renewing", renews(activePlan(profile)));

        ScreenUi.tap(profile, "Cancel subscription");
        confirm(profile);
        assertToast("Subscription cancelled.");
        // Reloaded: the subscription can be reactivated and no other plan is offered.
        assertTrue("not shown cancelled", ScreenUi.waitFor(() -> ScreenUi.find(profile, "Reactivate subscription") != null
                && ScreenUi.find(profile, "Music, one year") == null, 30000));

        ScreenUi.tap(profile, "Reactivate subscription");
        confirm(profile);
        assertToast("Subscription reactivated.");
        assertTrue("not shown running", ScreenUi.waitFor(() -> ScreenUi.find(profile, "Cancel subscription") != null
                && ScreenUi.find(profile, "Music, one year") != null, 30000));

        // Another plan: it is paid for and renews instead of the month.
        ScreenUi.tap(profile, "Music, one year");
        payWithTheOperator(profile);
        assertToast("Subscription updated.");
        // Reloaded: the month runs on, the year is marked as the plan it renews with.
        assertTrue("not shown updated", ScreenUi.waitFor(() -> !renews(activePlan(profile))
                && ScreenUi.find(profile, "Music, one year") != null
                && renews((View) ScreenUi.find(profile, "Music, one year").getParent()), 30000));
        Billing.Subscription music = billing.subscriptions(USER).get(0);
        assertEquals(1, music.planId);
        assertEquals(2, music.renewalPlanId);
    }

    @Test
    public void aMagazineSubscriptionShowsOnTheProfile() throws Exception {
        AppCompatActivity home = signedInHome();
        // The user lets the app download over mobile data: only then does the app tell the
        // magazine's screen of a new subscription.
        SamPreferencesManager.getInstance().setBooleanValueForKey(home.getString(R.string.preferences_network_mobile_key), true);
        ScreenUi.click(ScreenUi.find(home, "Star Notes"));
        assertTrue("no magazine screen", ScreenUi.waitFor(() -> ScreenUi.find(home, "Star Notes - March") != null, 20000));
        View subscribe = home.findViewById(R.id.group_info_container).findViewById(R.id.action_button);
        assertTrue("no Subscribe button", ScreenUi.waitFor(subscribe::isShown, 30000));
        subscribe.performClick();
        takeTheMonthPlan(home);
        // Subscribed: the magazine offers no subscription any more.
        assertTrue("still offers to subscribe", ScreenUi.waitFor(() -> !subscribe.isShown(), 30000));
        assertFalse("told the payment failed", ShadowToast.showedToast("Purchase failed."));
        assertEquals(1, billing.subscriptions(USER).size());

        // The profile's card lists the magazine, and so does the full list of magazine
        // subscriptions. (The card's "More" row, whose starter opens that list, is never made
        // visible; with one magazine the card lists everything.)
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        assertTrue("no magazine subscriptions card", ScreenUi.waitFor(() -> shown(profile, "MagazineSubscriptionsFragment")
                && ScreenUi.find(profile, "Star Notes") != null, 30000));
        DistributorActivity.startMagazinesSubscriptionFragment(profile);
        AppCompatActivity all = Robolectric.buildActivity(DistributorActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        assertTrue("no full list", ScreenUi.waitFor(() -> ScreenUi.find(all, "Star Notes") != null, 30000));
        assertEquals("Magazine subscriptions", all.getSupportActionBar().getTitle().toString());
        // A row's button opens the magazine's plans screen.
        ((View) ScreenUi.find(all, "Star Notes").getParent()).findViewById(R.id.actionButton).performClick();
        Intent next = shadowOf(all).getNextStartedActivity();
        assertNotNull("the plans screen does not open", next);
        AppCompatActivity manage = Robolectric.buildActivity(DistributorActivity.class, next).setup().get();
        assertTrue("no active plan", ScreenUi.waitFor(() -> ScreenUi.find(manage, "Cancel subscription") != null
                && ScreenUi.find(manage, "Magazines, three months") != null, 30000));
        assertEquals("Star Notes", manage.getSupportActionBar().getTitle().toString());
        assertEquals("Local operator", ((TextView) manage.findViewById(R.id.textFundedWith)).getText().toString());
        assertTrue("the month is not marked as renewing", renews(activePlan(manage)));
    }

    /** The plans shown: the month is picked, its terms accepted, and it is paid with the operator. */
    private void takeTheMonthPlan(AppCompatActivity home) throws Exception {
        assertTrue("no plans", ScreenUi.waitFor(() -> shows(SubscriptionPlansDialog.class, home, "1 month"), 20000));
        View plans = dialog(SubscriptionPlansDialog.class, home).getView();
        ScreenUi.click(ScreenUi.find(plans, "1 month"));
        plans.findViewById(R.id.checkBox).performClick();
        plans.findViewById(R.id.subscribeButton).performClick();
        payWithTheOperator(home);
    }

    private static void payWithTheOperator(AppCompatActivity activity) throws Exception {
        assertTrue("no payment methods", ScreenUi.waitFor(() -> shows(PaymentMethodsDialog.class, activity, "Local operator"), 30000));
        View pay = dialog(PaymentMethodsDialog.class, activity).getView();
        ScreenUi.click(ScreenUi.find(pay, "Local operator"));
        assertTrue("the pay button stays off", ScreenUi.waitFor(() -> pay.findViewById(R.id.pmd_btn_buy).isEnabled(), 30000));
        pay.findViewById(R.id.pmd_btn_buy).performClick();
    }

    private static void confirm(AppCompatActivity activity) throws Exception {
        assertTrue("no confirmation", ScreenUi.waitFor(() -> ScreenUi.find(activity, "OK") != null, 30000));
        ScreenUi.tap(activity, "OK");
    }

    private static View activePlan(AppCompatActivity activity) {
        return ((ViewGroup) activity.findViewById(R.id.activePlanContainer)).getChildAt(0);
    }

    /** A plan card drawn with the accent outline: the plan the subscription renews with. */
    private static boolean renews(View plan) {
        Drawable shape = ((LayerDrawable) plan.getBackground()).getDrawable(0);
        return shadowOf((GradientDrawable) shape).getStrokeWidth() > 0;
    }

    private static boolean shown(AppCompatActivity activity, String tag) {
        Fragment card = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return card != null && card.getView() != null && card.getView().isShown();
    }
}
