package com.samsung.srjo.redemption.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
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
import com.samsung.srjo.redemption.activities.PapergardenLauncherActivity;
import com.samsung.srjo.redemption.activities.UserProfileActivity;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.enums.ListenOfflineStatus;
import com.samsung.srjo.redemption.fragments.IssueFragment;
import com.samsung.srjo.redemption.fragments.IssueReaderTest;
import com.samsung.srjo.redemption.iap.dialogs.PaymentMethodsDialog;
import com.samsung.srjo.redemption.model.LibraryItem;
import com.samsung.srjo.redemption.services.DownloadJobTest;
import com.samsung.srjo.redemption.services.MusicPlaybackService;
import com.samsung.srjo.redemption.utilities.RingtoneSetAsTest;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.SamDownloadManager;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.view.civ.OfflineDownloader;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Buying with a billing that takes the payment, from the price buttons and the payment methods:
 * a bought song downloads (its locked media unlocked by the app) and plays from its file; the
 * profile's purchase history lists it, its row opens the transaction info and a refund request
 * from there reaches the billing. A bought issue downloads and opens in the outside reader app; a
 * bought ringtone downloads and is set as the phone's ringtone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Redemption.class, qualifiers = "w400dp-h2400dp", shadows = DownloadJobTest.SystemDownloads.class)
public class PaidBuyingTest {

    private static final String USER = "buyer@example.com";

    private final PaidBilling billing = new PaidBilling();

    @Rule
    public ContentServerRule server = new ContentServerRule(billing);

    private AppCompatActivity home;

    /** The last download id: the app's download map and database outlive a test, so ids go on as on one device. */
    private static long downloadIds;

    @Before
    public void goOnWithDownloadIds() {
        // Android numbers downloads from 1 (the app takes 0 for none); Robolectric each test from 0.
        ReflectionHelpers.setStaticField(ShadowDownloadManager.class, "queueCounter", downloadIds);
    }

    @After
    public void closeHome() {
        downloadIds = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "queueCounter");
        StartApp.close(home);
    }

    @Test
    public void buyASongDownloadAndPlayItThenAskForARefund() throws Exception {
        home = BuyingTest.signedInHome();
        SamPreferencesManager.getInstance().setBooleanValueForKey(home.getString(R.string.preferences_network_mobile_key), true);

        // The song's price button: not bought yet, so the payment methods; the billing takes the payment.
        actionButton("Sunrise Road").performClick();
        payWithTheOperator(1);
        assertEquals("3001", billing.purchases(USER).get(0).itemId);

        // Bought: the song's locked media goes to the system's download manager; the app unlocks the file.
        LibraryItem song = download(home, "3001", "2001");
        byte[] file = Files.readAllBytes(new File(song.getLocalStoredURL()).toPath());
        assertEquals("RIFF", new String(file, 0, 4, "US-ASCII"));

        // Its button now opens its options; Play plays it from its file, with no connection.
        ConnectivityManager network = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        shadowOf(network).setActiveNetworkInfo(null);
        actionButton("Sunrise Road").performClick();
        assertTrue(waitFor(() -> ScreenUi.find(home, "Play") != null));
        ScreenUi.tap(home, "Play");
        assertTrue(StartApp.screenTexts(home.getWindow().getDecorView()).toString(), waitFor(() -> {
            StartApp.deliverStartedServices();
            MusicPlaybackService player = MusicPlaybackService.sMusicService;
            return player != null && player.isPlaying() && player.getItem() != null && "3001".equals(player.getItem().getId());
        }));
        assertEquals(song.getLocalStoredURL(), MusicPlaybackService.sMusicService.getCurrentItemPath());
        shadowOf(network).setActiveNetworkInfo(online);

        // The profile's purchase history lists it; its row opens the transaction info, where the user asks for a refund.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        assertTrue("no history", waitFor(() -> ScreenUi.find(profile, "View") != null
                && profile.findViewById(R.id.purchase_history_container).getVisibility() == View.VISIBLE));
        ScreenUi.tap(profile, "View");
        assertTrue("song not in the history", waitFor(() -> ScreenUi.find(profile, "Sunrise Road") != null));
        ScreenUi.tap(profile, "Sunrise Road");
        assertTrue("no transaction info", waitFor(() -> ScreenUi.find(profile, "Request a refund") != null));
        ScreenUi.tap(profile, "Request a refund");
        assertTrue("no refund reasons", waitFor(() -> ScreenUi.find(profile, "Other") != null));
        ScreenUi.tap(profile, "Other");
        ScreenUi.tap(profile, "Confirm");
        assertTrue("refund not asked", waitFor(() -> "IN_PROGRESS".equals(billing.purchases(USER).get(0).refund)));
    }

    /** The payment methods the price button opened: the local operator pays; the billing takes it. */
    private void payWithTheOperator(int bought) throws InterruptedException {
        assertTrue("no payment methods", waitFor(() -> BuyingTest.shows(PaymentMethodsDialog.class, home, "Local operator")));
        View pay = BuyingTest.dialog(PaymentMethodsDialog.class, home).getView();
        ScreenUi.click(ScreenUi.find(pay, "Local operator"));
        assertTrue(waitFor(() -> pay.findViewById(R.id.pmd_btn_buy).isEnabled()));
        pay.findViewById(R.id.pmd_btn_buy).performClick();
        assertTrue("not bought: " + ShadowToast.getTextOfLatestToast(), waitFor(() -> billing.purchases(USER).size() == bought));
    }

    @Test
    public void buyAnIssueAndARingtoneThenReadAndSetThem() throws Exception {
        home = BuyingTest.signedInHome();
        SamPreferencesManager.getInstance().setBooleanValueForKey(home.getString(R.string.preferences_network_mobile_key), true);
        IssueReaderTest.installReader(home.getApplication(), true);

        // An issue, bought from its page: it downloads, unlocked, and its button opens it in the reader app.
        ScreenUi.pickInDrawer(home, "Magazines");
        assertTrue(waitFor(() -> ScreenUi.find(home, "Star Notes - April") != null));
        ScreenUi.tap(home, "Star Notes - April");
        assertTrue(waitFor(() -> current() instanceof IssueFragment && ScreenUi.find(current().getView(), "Moons of the outer planets.") != null));
        current().getView().findViewById(R.id.action_button).performClick();
        payWithTheOperator(1);
        assertEquals("5002", billing.purchases(USER).get(0).itemId);
        LibraryItem issue = download(home, "5002", "4001");
        byte[] pdf = Files.readAllBytes(new File(issue.getLocalStoredURL()).toPath());
        assertEquals("%PDF", new String(pdf, 0, 4, "US-ASCII"));
        current().getView().findViewById(R.id.action_button).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        while (open != null && !PapergardenLauncherActivity.class.getName().equals(open.getComponent() == null ? null : open.getComponent().getClassName())) {
            open = shadowOf(home).getNextStartedActivity(); // what the home screen started before
        }
        assertNotNull("the issue does not open", open);
        PapergardenLauncherActivity launcher = Robolectric.buildActivity(PapergardenLauncherActivity.class, open).setup().get();
        Intent reader = shadowOf(launcher).getNextStartedActivity();
        assertEquals(new ComponentName(SamConstants.PAPERGARDEN_PACKAGE, IssueReaderTest.READER), reader.getComponent());
        assertEquals(Uri.fromFile(new File(issue.getLocalStoredURL())), reader.getData());
        assertEquals("5002", reader.getStringExtra("magazine_issue_id_extra"));

        // A ringtone, bought from its page: it downloads and its button offers to set it as the phone's ringtone.
        home.onBackPressed();
        assertTrue(waitFor(() -> home.findViewById(R.id.list_navigation_drawer) != null));
        ScreenUi.pickInDrawer(home, "Ringtones");
        assertTrue(waitFor(() -> ScreenUi.find(home, "Gentle Bell") != null));
        actionButton("Gentle Bell").performClick();
        payWithTheOperator(2);
        assertEquals("7001", billing.purchases(USER).get(1).itemId);
        LibraryItem ringtone = download(home, "7001", "6001");
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        RingtoneSetAsTest.MediaStoreOfApi28 media = new RingtoneSetAsTest.MediaStoreOfApi28();
        ShadowContentResolver.registerProviderInternal("media", media);
        actionButton("Gentle Bell").performClick();
        assertTrue(waitFor(() -> ScreenUi.find(home, home.getString(R.string.ringtone_set_as_default_ringtone)) != null));
        ScreenUi.tap(home, home.getString(R.string.ringtone_set_as_default_ringtone));
        assertTrue(waitFor(() -> media.rows.size() == 1));
        assertEquals(ringtone.getLocalStoredURL(), media.rows.get(0).getAsString(MediaStore.Audio.Media.DATA));
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(ringtone.getLocalStoredURL()), 1),
                RingtoneManager.getActualDefaultRingtoneUri(home, RingtoneManager.TYPE_RINGTONE));
    }

    private Fragment current() {
        return home.getSupportFragmentManager().findFragmentById(HomeDistributorActivity.BASE_CONTAINER_ID);
    }

    /** The system's download manager fetches the app's request for the item and tells the app it is done. */
    public static LibraryItem download(Activity home, String itemId, String groupId) throws Exception {
        DownloadManager downloads = (DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE);
        assertTrue("no download: " + ShadowToast.getTextOfLatestToast(), waitFor(() -> {
            LibraryItem item = SamDownloadManager.getInstance().getItem(itemId, groupId);
            return item != null && item.getDownloadStatus() == DownloadStatus.DOWNLOADING;
        }));
        long id = SamDownloadManager.getInstance().getItem(itemId, groupId).getDownloadId();
        ShadowDownloadManager.ShadowRequest system = shadowOf(shadowOf(downloads).getRequest(id));
        byte[] body;
        try (InputStream in = new URL(system.getUri().toString()).openStream()) {
            body = in.readAllBytes();
        }
        Files.write(new File(system.getDestination().getPath()).toPath(), body);
        system.setTotalSize(body.length);
        system.setBytesSoFar(body.length);
        system.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        home.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Done once the app has marked it on the device and ended the pull that a bought song's download starts.
        assertTrue("not downloaded", waitFor(() -> SamDownloadManager.getInstance().getItem(itemId, groupId).getDownloadStatus() == DownloadStatus.DOWNLOADED
                && OfflineDownloader.getInstance().getDownloadStatus(itemId) == ListenOfflineStatus.ON_DEVICE
                && !SamPreferencesManager.getInstance().getBooleanValueForKey(SamConstants.PREFERENCE_SYNC_IN_PROGRESS, false)));
        return SamDownloadManager.getInstance().getItem(itemId, groupId);
    }

    /** The price / download button of the row showing the title. */
    private View actionButton(String title) {
        View item = ScreenUi.find(home, title);
        while (!(item.getParent() instanceof RecyclerView)) {
            item = (View) item.getParent();
        }
        return item.findViewById(R.id.action_button);
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        return ScreenUi.waitFor(condition, 30000);
    }
}
