package com.samsung.srjo.redemption.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.srjo.redemption.ScreenUi;
import com.samsung.srjo.redemption.ContentServerRule;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.StartApp;
import com.samsung.srjo.redemption.activities.HomeDistributorActivity;
import com.samsung.srjo.redemption.services.ConsumerService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * A new user opens the library from the drawer and its playlists: the tabs of the playlist
 * library show, and the artists' library has its followed tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Redemption.class, qualifiers = "w400dp-h2400dp")
public class LibraryTabsTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    private HomeDistributorActivity activity;

    @Before
    public void openHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConsumerService consumer = Robolectric.buildService(ConsumerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ConsumerService.class),
                new ComponentName(app, ConsumerService.class), consumer.onBind(null));
        activity = Robolectric.buildActivity(HomeDistributorActivity.class).setup().get();
        assertTrue(waitFor(() -> find("New albums") != null));
    }

    @Test
    public void libraryShowsItsTypesAndTheirTabs() throws Exception {
        pickInDrawer("My library");
        // The library asks for the storage permission first; the user allows it.
        assertTrue(waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        boolean shown = waitFor(() -> find("Playlists") != null);
        if (!shown) {
            System.out.println(StartApp.screenTexts(activity.getWindow().getDecorView()));
        }
        assertTrue(shown);
        assertNotNull(find("Songs"));

        tap("Playlists");
        shown = waitFor(() -> find("Created playlists") != null);
        if (!shown) {
            System.out.println(StartApp.screenTexts(activity.getWindow().getDecorView()));
        }
        assertTrue(shown);
        assertNotNull(find("Offline playlists"));
        assertNotNull(find("Followed playlists"));
    }

    private void pickInDrawer(String title) {
        ExpandableListView drawer = activity.findViewById(R.id.list_navigation_drawer);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View row = drawer.getChildAt(i);
            TextView text = row.findViewById(R.id.title);
            if (text != null && title.contentEquals(text.getText())) {
                drawer.performItemClick(row, i, drawer.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no drawer row " + title);
    }

    private void tap(String text) {
        ScreenUi.tap(activity, text);
    }

    private static void click(View view) {
        ScreenUi.click(view);
    }

    private View find(String text) {
        return ScreenUi.find(activity, text);
    }

    private static View find(View view, String text) {
        return ScreenUi.find(view, text);
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        return ScreenUi.waitFor(condition, 10000);
    }

    private static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        return ScreenUi.waitFor(condition, timeoutMs);
    }
}
