/*
 * Three tests cover opening magazine issues. One goes from the magazines store to an issue page
 * and into the full-screen page reader. One opens a downloaded issue through
 * PapergardenLauncherActivity into the outside reader app, and one checks the dialog shown when
 * that app has no reading screen. Store navigation runs through the activity field, set by the
 * first test directly or by openHome, and current returns the fragment in the home's base
 * container. installReader and downloadedIssue set up the package manager and a library entry with
 * a small PDF file before the launcher is built; all waits poll through ScreenUi.waitFor for up to
 * 30 seconds.
 */
package com.samsung.srjo.redemption.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.samsung.srjo.redemption.ContentServerRule;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.ScreenUi;
import com.samsung.srjo.redemption.StartApp;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.FullViewPagerActivity;
import com.samsung.srjo.redemption.activities.HomeDistributorActivity;
import com.samsung.srjo.redemption.activities.PapergardenLauncherActivity;
import com.samsung.srjo.redemption.dao.StoreDao;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.enums.ItemType;
import com.samsung.srjo.redemption.enums.StoreType;
import com.samsung.srjo.redemption.model.LibraryItem;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.SamDownloadManager;
import com.samsung.srjo.redemption.utilities.Utilities;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A new user opens a magazine issue from the magazines store and reads its pages full screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Redemption.class, qualifiers = "w400dp-h2400dp")
public class IssueReaderTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    /**
     * Set when the home activity is built; find, current and pickInDrawer all go through it, so it
     * must be assigned before they are used.
     */
    private HomeDistributorActivity activity;

    @Test
    public void openAnIssueAndReadItsPages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartApp.bindWatchLink(app);
        Intent intent = new Intent(app, HomeDistributorActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        activity = Robolectric.buildActivity(HomeDistributorActivity.class, intent).setup().get();
        // The "New albums" text marks that the first screen has loaded before the drawer is used.
        assertTrue(waitFor(() -> find(activity.getWindow().getDecorView(), "New albums") != null));

        pickInDrawer("Magazines");
        assertTrue(waitFor(() -> find(activity.getWindow().getDecorView(), "Star Notes - April") != null));
        click(find(activity.getWindow().getDecorView(), "Star Notes - April"));
        // Both the fragment type and its description text are required, because the container can
        // still hold the store fragment, or an issue fragment whose content has not loaded yet.
        assertTrue(waitFor(() -> current() instanceof IssueFragment
                && find(current().getView(), "Moons of the outer planets.") != null));
        ScreenUi.assertReadable(current().getView().findViewById(R.id.layout_info), current().getView().findViewById(R.id.title));

        // The issue's three sample pages; tapping the second opens the reader on it.
        RecyclerView pages = current().getView().findViewById(R.id.recycler_view);
        // A holder for position 1 exists only once that row is laid out, so the test waits for it
        // before clicking its image.
        assertTrue(waitFor(() -> pages.getAdapter() != null && pages.getAdapter().getItemCount() == 3
                && pages.findViewHolderForAdapterPosition(1) != null));
        pages.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.image).performClick();
        // The tap only records the reader intent; its target is checked before the activity is
        // built from it.
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertNotNull(reader);
        assertEquals(FullViewPagerActivity.class.getName(), reader.getComponent().getClassName());

        // The pager is built from the recorded intent, so its count of 3 and current item 1 come
        // from what the tapped page passed along.
        FullViewPagerActivity full = Robolectric.buildActivity(FullViewPagerActivity.class, reader).setup().get();
        ViewPager pager = full.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void openADownloadedIssueInTheReaderApp() throws Exception {
        // The reader app is installed.
        Application app = RuntimeEnvironment.getApplication();
        // Installed with its reading screen, so the launcher finds an activity to hand the issue
        // to.
        installReader(app, true);
        openHome(app);
        // The library is the signed-in user's: the user signs in, the issue lies downloaded in it.
        StartApp.signIn(activity, "reader@example.com", "Test Reader", "19900101");
        // The returned item's stored path is compared with the intent's data URI below.
        LibraryItem issue = downloadedIssue(app);
        pickInDrawer("Magazines");
        assertTrue(waitFor(() -> find(activity.getWindow().getDecorView(), "Star Notes - April") != null));
        click(find(activity.getWindow().getDecorView(), "Star Notes - April"));
        assertTrue(waitFor(() -> current() instanceof IssueFragment
                && find(current().getView(), "Moons of the outer planets.") != null));

        // Its button opens the issue: the app hands it to the reader app with the issue's ids.
        current().getView().findViewById(R.id.action_button).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        // Intents recorded earlier by the home screen are skipped until one targets
        // PapergardenLauncherActivity; one with a null component compares as null and is skipped
        // too. If the queue runs out, open is null and the assertion below throws.
        while (open != null && !PapergardenLauncherActivity.class.getName().equals(
                open.getComponent() == null ? null : open.getComponent().getClassName())) {
            open = shadowOf(activity).getNextStartedActivity(); // what the home screen started before
        }
        assertEquals(PapergardenLauncherActivity.class.getName(), open.getComponent().getClassName());
        PapergardenLauncherActivity launcher = Robolectric.buildActivity(PapergardenLauncherActivity.class, open).setup().get();
        Intent reader = shadowOf(launcher).getNextStartedActivity();
        // The launcher forwards to READER inside the reader package, with the file URI, the PDF
        // type and the ids 5002 and 4001 that downloadedIssue set.
        assertEquals(new ComponentName(SamConstants.PAPERGARDEN_PACKAGE, READER), reader.getComponent());
        assertEquals(Uri.fromFile(new File(issue.getLocalStoredURL())), reader.getData());
        assertEquals("application/pdf", reader.getType());
        assertEquals("5002", reader.getStringExtra("magazine_issue_id_extra"));
        assertEquals("4001", reader.getStringExtra("magazine_id"));
        // The launcher finishes itself once it has handed the issue off.
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void readerAppThatCannotOpenIssuesAsksToCheckIt() throws Exception {
        // The reader app is there but its reading screen is not (disabled): nothing opens the issue.
        Application app = RuntimeEnvironment.getApplication();
        installReader(app, false);
        // With activity checks on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, which is how the missing reading screen reaches the launcher.
        shadowOf(app).checkActivities(true);
        // The intent is made directly with Utilities.getMediaViewIntent; no home activity is built
        // in this test.
        Intent open = Utilities.getMediaViewIntent(app, downloadedIssue(app), false);

        PapergardenLauncherActivity launcher = Robolectric.buildActivity(PapergardenLauncherActivity.class, open).setup().get();

        // The launcher shows its dialog during setup, so the latest dialog is read right after it
        // is built.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.disabled_papergarden_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The user goes to the reader app's settings (the phone's settings app is there).
        shadowOf(app).checkActivities(false);
        // Checks are turned off before the click, so the settings intent is recorded instead of
        // throwing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent points at the reader's package through a package: data URI.
        assertEquals("package:" + SamConstants.PAPERGARDEN_PACKAGE, settings.getDataString());
        assertTrue(launcher.isFinishing());
    }

    /**
     * Class name of the reader app's reading screen; installReader registers it, and the
     * downloaded-issue test expects it as the final target.
     */
    public static final String READER = "com.sam.apps.magazines.viewer.activities.PDFReaderActivity";

    /** The outside reader app at the version the app asks for, with or without its reading screen. */
    public static void installReader(Application app, boolean withReadingScreen) {
        // The package manager shadow registers this PackageInfo as installed; its applicationInfo
        // carries the same package name.
        PackageInfo reader = new PackageInfo();
        reader.packageName = SamConstants.PAPERGARDEN_PACKAGE;
        reader.setLongVersionCode(4604);
        reader.applicationInfo = new ApplicationInfo();
        reader.applicationInfo.packageName = SamConstants.PAPERGARDEN_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(reader);
        // Without the reading screen, the package is present but none of its activities resolves,
        // the case readerAppThatCannotOpenIssuesAsksToCheckIt covers.
        if (withReadingScreen) {
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(SamConstants.PAPERGARDEN_PACKAGE, READER));
        }
    }

    /** Issue "Star Notes - April" as a finished download leaves it in the library. */
    private static LibraryItem downloadedIssue(Application app) throws Exception {
        LibraryItem issue = new LibraryItem();
        issue.setItemId("5002");
        issue.setGroupId("4001");
        issue.setItemName("Star Notes - April");
        issue.setItemType(ItemType.ITEM.getId());
        issue.setStoreType(StoreType.MAGAZINE);
        issue.setFileExtension("pdf");
        issue.setDownloadStatus(DownloadStatus.DOWNLOADED);
        // The path is asked for after the item's fields are set; a short PDF header is then
        // written there, so a real file exists at the stored URL.
        File file = Utilities.FileUtils.getItemDownloadPath(app, issue, false);
        Files.write(file.toPath(), "%PDF-1.4".getBytes(StandardCharsets.US_ASCII));
        issue.setLocalStoredURL(file.getAbsolutePath());
        // The row is stored first and initLibraryItemsMap runs after the insert, so it can see the
        // new row.
        StoreDao.getInstance().addLibraryItem(issue);
        SamDownloadManager.getInstance().initLibraryItemsMap();
        return issue;
    }

    /**
     * Same start as the first test, kept in a helper so the downloaded-issue test can install the
     * reader before the home screen is built.
     */
    private void openHome(Application app) throws Exception {
        StartApp.bindWatchLink(app);
        Intent intent = new Intent(app, HomeDistributorActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        activity = Robolectric.buildActivity(HomeDistributorActivity.class, intent).setup().get();
        assertTrue(waitFor(() -> find(activity.getWindow().getDecorView(), "New albums") != null));
    }

    private void pickInDrawer(String title) {
        ScreenUi.pickInDrawer(activity, title);
    }

    /**
     * The fragment in the home's base container, which changes as the drawer and store navigate.
     */
    private android.support.v4.app.Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(HomeDistributorActivity.BASE_CONTAINER_ID);
    }

    private static void click(View view) {
        ScreenUi.click(view);
    }

    /**
     * Returns null for a null view, so polls can pass current().getView() before the fragment has
     * one.
     */
    private static View find(View view, String text) {
        return view == null ? null : ScreenUi.find(view, text);
    }

    /**
     * Every wait in this class allows up to 30 seconds.
     */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        return ScreenUi.waitFor(condition, 30000);
    }
}
