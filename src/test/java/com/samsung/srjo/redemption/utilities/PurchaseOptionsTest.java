package com.samsung.srjo.redemption.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.samsung.srjo.redemption.ContentServerRule;
import com.samsung.srjo.redemption.PaidBilling;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.ScreenUi;
import com.samsung.srjo.redemption.StartApp;
import com.samsung.srjo.redemption.activities.HomeDistributorActivity;
import com.samsung.srjo.redemption.activities.UserProfileActivity;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.fragments.GroupFragment;
import com.samsung.srjo.redemption.fragments.IssueFragment;
import com.samsung.srjo.redemption.fragments.RingtoneItemFragment;
import com.samsung.srjo.redemption.iap.BuyingTest;
import com.samsung.srjo.redemption.iap.PaidBuyingTest;
import com.samsung.srjo.redemption.model.LibraryItem;
import com.samsung.srjo.redemption.services.DownloadJobTest;
import com.samsung.srjo.server.Billing;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The options a buyer gets for what was bought (elsewhere: the billing holds the purchases). The
 * purchase history's rows go to the song, the issue and the ringtone; in the library a bought
 * song downloads, its download is deleted, and a song, an album and an artist are removed from
 * the purchases, which the server keeps once the app sends them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Redemption.class, qualifiers = "w400dp-h2400dp", shadows = DownloadJobTest.SystemDownloads.class)
public class PurchaseOptionsTest {

    private static final String USER = "buyer@example.com";

    private final PaidBilling billing = new PaidBilling();

    @Rule
    public ContentServerRule server = new ContentServerRule(billing);

    private AppCompatActivity home;

    @After
    public void closeHome() {
        StartApp.close(home);
    }

    @Test
    public void historyRowsGoToTheSongTheIssueAndTheRingtone() throws Exception {
        bought("3001", "0.99");
        bought("5002", "2.99");
        bought("7001", "0.49");
        home = BuyingTest.signedInHome();
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        assertTrue("no history", waitFor(() -> ScreenUi.find(profile, "View") != null
                && profile.findViewById(R.id.purchase_history_container).getVisibility() == View.VISIBLE));
        ScreenUi.tap(profile, "View");
        assertTrue("not all in the history", waitFor(() -> ScreenUi.find(profile, "Sunrise Road") != null
                && ScreenUi.find(profile, "Star Notes - April") != null && ScreenUi.find(profile, "Gentle Bell") != null));
        // The issue's row and its transaction info name its magazine.
        assertNotNull(ScreenUi.find(profile, "Star Notes Issues"));
        ScreenUi.tap(profile, "Star Notes - April");
        assertTrue(waitFor(() -> ScreenUi.find(profile, "Request a refund") != null && ScreenUi.find(profile, "Star Notes Issues") != null));
        profile.onBackPressed();
        assertTrue(waitFor(() -> ScreenUi.find(profile, "Request a refund") == null && ScreenUi.find(profile, "Sunrise Road") != null));

        // A song's row goes to the song, on its album's page.
        pickRowOption(profile, "Sunrise Road", R.string.item_option_go_to_song);
        ActivityController<HomeDistributorActivity> album = started(profile);
        assertTrue(waitFor(() -> current(album.get()) instanceof GroupFragment && ScreenUi.find(album.get(), "Morning Light") != null
                && ScreenUi.find(album.get(), "Sunrise Road") != null));
        album.pause().stop().destroy();

        // An issue's row goes to the issue.
        pickRowOption(profile, "Star Notes - April", R.string.item_option_go_to_issue);
        ActivityController<HomeDistributorActivity> issue = started(profile);
        assertTrue(waitFor(() -> current(issue.get()) instanceof IssueFragment && ScreenUi.find(issue.get(), "Moons of the outer planets.") != null));
        issue.pause().stop().destroy();

        // A ringtone's row goes back to the ringtone store, which shows the ringtone.
        pickRowOption(profile, "Gentle Bell", R.string.item_option_go_to_ringtone);
        assertTrue(profile.isFinishing());
        assertTrue(waitFor(() -> {
            Fragment ringtone = home.getSupportFragmentManager().findFragmentByTag("RingtoneItemFragment");
            return Redemption.getInstance().getStoreType() == StoreType.RINGTONE && ringtone instanceof RingtoneItemFragment
                    && ringtone.getView() != null && ScreenUi.find(ringtone.getView(), "Gentle Bell") != null;
        }));
    }

    @Test
    public void libraryOptionsDeleteADownloadAndRemovePurchases() throws Exception {
        bought("3001", "0.99");
        bought("3004", "1.29");
        bought("3007", "1.49");
        home = BuyingTest.signedInHome();
        SamPreferencesManager.getInstance().setBooleanValueForKey(home.getString(R.string.preferences_network_mobile_key), true);
        ReflectionHelpers.setStaticField(ShadowDownloadManager.class, "queueCounter", 0L);
        ScreenUi.pickInDrawer(home, "My library");
        assertTrue(waitFor(() -> ScreenUi.find(home, "Songs") != null));
        ScreenUi.tap(home, "Songs");
        assertTrue(waitFor(() -> showsAll(page(home), "Sunrise Road", "Small Talk", "Spring")));

        // A bought song's button downloads it.
        row(page(home), "Sunrise Road").findViewById(R.id.action_button).performClick();
        LibraryItem song = PaidBuyingTest.download(home, "3001", "2001");
        File file = new File(song.getLocalStoredURL());

        // Its album, bought and with a download, offers its removal from purchases in the All tab too.
        home.onBackPressed();
        assertTrue(waitFor(() -> ScreenUi.find(home, "Albums") != null));
        ScreenUi.tap(home, "Albums");
        assertTrue(waitFor(() -> showsAll(page(home), "Morning Light")));
        tapTab(home, "All");
        row(page(home), "Morning Light").performLongClick();
        assertTrue(waitFor(() -> ScreenUi.find(home, home.getString(R.string.overflow_remove_from_purchase)) != null));
        ShadowDialog.getLatestDialog().dismiss();
        home.onBackPressed();
        assertTrue(waitFor(() -> ScreenUi.find(home, "Songs") != null));
        ScreenUi.tap(home, "Songs");
        assertTrue(waitFor(() -> showsAll(page(home), "Sunrise Road", "Small Talk", "Spring")));

        // Among the bought songs, its options remove it from the purchases.
        tapTab(home, "Purchased songs");
        assertTrue(waitFor(() -> showsAll(page(home), "Sunrise Road", "Small Talk", "Spring")));
        pickOption(home, row(page(home), "Sunrise Road"), R.string.overflow_remove_from_purchase);
        confirm();
        assertTrue(waitFor(() -> !showsAll(page(home), "Sunrise Road") && showsAll(page(home), "Small Talk", "Spring")));

        // Among all songs, the downloaded song's options delete it.
        tapTab(home, "All");
        assertTrue(waitFor(() -> showsAll(page(home), "Sunrise Road")));
        pickOption(home, row(page(home), "Sunrise Road"), R.string.delete_title);
        confirm();
        assertTrue("not deleted", waitFor(() -> !file.exists() && !showsAll(page(home), "Sunrise Road")));

        // A bought album's options remove it from the purchases.
        home.onBackPressed();
        assertTrue(waitFor(() -> ScreenUi.find(home, "Albums") != null));
        ScreenUi.tap(home, "Albums");
        assertTrue(waitFor(() -> showsAll(page(home), "Paper Walls", "Four Seasons Live")));
        pickOption(home, row(page(home), "Paper Walls"), R.string.overflow_remove_from_purchase);
        confirm();
        assertTrue(waitFor(() -> !showsAll(page(home), "Paper Walls") && showsAll(page(home), "Four Seasons Live")));

        // A bought artist's options remove the artist's songs from the purchases.
        home.onBackPressed();
        assertTrue(waitFor(() -> ScreenUi.find(home, "Artists") != null));
        ScreenUi.tap(home, "Artists");
        assertTrue(waitFor(() -> showsAll(page(home), "Sami Orchestra")));
        pickOption(home, row(page(home), "Sami Orchestra"), R.string.overflow_remove_from_purchase);
        confirm();
        assertTrue(waitFor(() -> !showsAll(page(home), "Sami Orchestra")));

        // The user leaves the app for a moment, which sends the removals: the server keeps them.
        assertEquals(3, server.server().library(USER).path("purchasedItems").size());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        assertTrue(waitFor(() -> server.server().library(USER).path("purchasedItems").size() == 0));
    }

    /** The row showing the title. */
    private static View row(View page, String title) {
        View row = ScreenUi.find(page, title);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** Long-presses the row and picks the option. */
    private static void pickOption(AppCompatActivity activity, View row, int option) throws InterruptedException {
        row.performLongClick();
        assertTrue(waitFor(() -> ScreenUi.find(activity, activity.getString(option)) != null));
        ScreenUi.tap(activity, activity.getString(option));
    }

    /** The user confirms what the option asks. */
    private static void confirm() throws InterruptedException {
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The library page on screen. */
    private static View page(AppCompatActivity activity) {
        ViewPager pager = activity.findViewById(R.id.download_pager);
        return pager == null || pager.getAdapter() == null ? null
                : ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    private static boolean showsAll(View page, String... titles) {
        for (String title : titles) {
            if (page == null || ScreenUi.find(page, title) == null) {
                return false;
            }
        }
        return true;
    }

    /** Tabs select themselves on a tap (no click listener). */
    private static void tapTab(AppCompatActivity activity, String title) {
        ((View) ScreenUi.find(activity, title).getParent()).performClick();
    }

    /** A purchase the user made elsewhere: the billing holds it. */
    private void bought(String itemId, String price) {
        Billing.Payment payment = new Billing.Payment();
        payment.user = USER;
        payment.mode = "BUY";
        payment.itemId = itemId;
        payment.method = "OPERATOR_BILLING";
        payment.price = price;
        payment.currency = "USD";
        billing.pay(payment);
    }

    /** The option of the history row showing the title, picked from the row's options. */
    private static void pickRowOption(AppCompatActivity profile, String title, int option) throws InterruptedException {
        row(profile.getWindow().getDecorView(), title).findViewById(R.id.linear_action).performClick();
        assertTrue(waitFor(() -> ScreenUi.find(profile, profile.getString(option)) != null));
        ScreenUi.tap(profile, profile.getString(option));
    }

    /** The home screen the profile started, as Android opens it. */
    private static ActivityController<HomeDistributorActivity> started(AppCompatActivity profile) {
        Intent intent = shadowOf(profile).getNextStartedActivity();
        assertNotNull("nothing opens", intent);
        assertEquals(HomeDistributorActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(HomeDistributorActivity.class, intent).setup();
    }

    private static Fragment current(AppCompatActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(HomeDistributorActivity.BASE_CONTAINER_ID);
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        return ScreenUi.waitFor(condition, 30000);
    }
}
