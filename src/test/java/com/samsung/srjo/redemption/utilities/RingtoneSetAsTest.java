/*
 * Drives the ringtone "set as" dialog on an activity built by Robolectric, with fake content
 * providers registered so the test can read back what the app writes. Each test writes a ten-byte
 * file into the app's files directory and describes it as a downloaded library item. The item goes
 * to Utilities.DialogUtils.showSetAsDialog, and the main looper is drained after each user step so
 * posted work runs. The first test taps the default-ringtone option and checks the system ringtone
 * setting. The second assigns the ringtone to a contact through a permission request and a contact
 * pick.
 */
package com.samsung.srjo.redemption.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.srjo.redemption.ContentServerRule;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.StartApp;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.ScreenUi;
import com.samsung.srjo.redemption.activities.HomeDistributorActivity;
import com.samsung.srjo.redemption.enums.DownloadStatus;
import com.samsung.srjo.redemption.model.LibraryItem;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/** A user with a downloaded ringtone sets it as the phone's ringtone from its "set as" options. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Redemption.class, qualifiers = "w400dp-h2400dp")
public class RingtoneSetAsTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    @Test
    public void setADownloadedRingtoneAsThePhonesRingtone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartApp.bindWatchLink(app);
        // The permission is granted before the activity is built, so the app sees it as held when
        // it changes the system ringtone setting.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        MediaStoreOfApi28 media = new MediaStoreOfApi28();
        // Replaces the provider for the "media" authority before the app acts, so every insert the
        // app makes lands in media.rows.
        ShadowContentResolver.registerProviderInternal("media", media);
        Intent intent = new Intent(app, HomeDistributorActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        // setup() takes the activity through create, start and resume, so it is ready to host a
        // dialog.
        HomeDistributorActivity activity = Robolectric.buildActivity(HomeDistributorActivity.class, intent).setup().get();

        File file = new File(app.getFilesDir(), "Gentle Bell.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0});
        }
        LibraryItem ringtone = new LibraryItem();
        ringtone.setItemId("7001");
        ringtone.setItemName("Gentle Bell");
        // The local path is the only link from the item to the file written above.
        ringtone.setLocalStoredURL(file.getAbsolutePath());
        ringtone.setDownloadStatus(DownloadStatus.DOWNLOADED);

        Utilities.DialogUtils.showSetAsDialog(activity, ringtone);
        // Runs the main-looper work posted while the dialog is shown, including tasks delayed by
        // up to 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Takes the most recently shown dialog; the cast expects the support-library AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Matches the option by its exact visible label, not by view id.
        View option = find(dialog.getWindow().getDecorView(), activity.getString(R.string.ringtone_set_as_default_ringtone));
        assertNotNull(option);
        // The match is the label's TextView, while the click listener sits on an ancestor row, so
        // the loop climbs parents until one has a listener.
        while (!option.hasOnClickListeners()) {
            option = (View) option.getParent();
        }
        option.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        Uri phoneRingtone = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
        // The expected id is 1 because MediaStoreOfApi28.insert appends rows.size(), and the app's
        // insert is the first one in this test.
        assertEquals(ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.getContentUriForPath(
                file.getAbsolutePath()), 1), phoneRingtone);
        // Exactly one row shows that the app inserted the file once and did not add a duplicate.
        assertEquals(1, media.rows.size());
        assertEquals(file.getAbsolutePath(), media.rows.get(0).getAsString(android.provider.MediaStore.Audio.Media.DATA));
        assertTrue(media.rows.get(0).getAsBoolean(android.provider.MediaStore.Audio.Media.IS_RINGTONE));
    }

    @Test
    public void assignADownloadedRingtoneToAContact() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartApp.bindWatchLink(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        MediaStoreOfApi28 media = new MediaStoreOfApi28();
        ShadowContentResolver.registerProviderInternal("media", media);
        Contacts contacts = new Contacts();
        // Contacts keeps the last update made under the contacts authority, so the test can see
        // which contact changed and what was written.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, contacts);
        Intent intent = new Intent(app, HomeDistributorActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        HomeDistributorActivity activity = Robolectric.buildActivity(HomeDistributorActivity.class, intent).setup().get();
        File file = new File(app.getFilesDir(), "Harp Call.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0});
        }
        LibraryItem ringtone = new LibraryItem();
        ringtone.setItemId("7002");
        ringtone.setItemName("Harp Call");
        ringtone.setLocalStoredURL(file.getAbsolutePath());
        ringtone.setDownloadStatus(DownloadStatus.DOWNLOADED);

        Utilities.DialogUtils.showSetAsDialog(activity, ringtone);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ScreenUi.tap(activity, activity.getString(R.string.ringtone_set_as_assign_to_contact));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The user allows the app to change contacts, then picks one in the contacts app.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The first requested permission must be WRITE_CONTACTS; any other request fails here.
        assertEquals(Manifest.permission.WRITE_CONTACTS, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // new int[1] holds a single 0, the value of PackageManager.PERMISSION_GRANTED, so the
        // activity is told the one permission was granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[1]);
        shadowOf(Looper.getMainLooper()).idle();
        // After the grant, the next activity the app starts must be a pick from the contacts list.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
        Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 42);
        // Delivers the pick result to the activity as if the contacts app returned it for this
        // intent.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));

        assertEquals(contact, contacts.updated);
        // The contact's custom ringtone must be the string form of the same media URI with id 1
        // that the first test checks.
        assertEquals(ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.getContentUriForPath(
                file.getAbsolutePath()), 1).toString(), contacts.values.getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE));
        assertTrue(media.rows.get(0).getAsBoolean(android.provider.MediaStore.Audio.Media.IS_RINGTONE));
    }

    /** The phone's contacts: keeps the last change made to a contact. */
    private static class Contacts extends MediaStoreOfApi28 {
        /**
         * The URI of the last updated contact; it stays null if the app never calls update.
         */
        Uri updated;
        ContentValues values;

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            updated = uri;
            // The values of the last update replace any earlier ones, so only the final change can
            // be checked.
            this.values = values;
            // Reports one row changed, as a real update of a single contact would.
            return 1;
        }
    }

    /**
     * The phone's media store as an app targeting API 28 (as this one does) sees it: a new entry
     * takes the file's path. Robolectric's own media store refuses a path, as for API 29 apps.
     */
    public static class MediaStoreOfApi28 extends ContentProvider {
        /**
         * Inserted values in arrival order; the entry at index i has id i + 1 in the URI returned
         * by insert.
         */
        public final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // An empty cursor with the requested columns, so any lookup for an existing entry
            // finds none and the app goes on to insert.
            return new MatrixCursor(projection);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The first insert gives the passed URI with /1 appended, the second /2, and so on.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Depth-first search that returns the first visible TextView whose text equals the given
     * string. A view that is not VISIBLE is skipped along with its whole subtree. contentEquals
     * compares characters, so styled text still matches.
     */
    private static View find(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
