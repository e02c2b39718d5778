package com.samsung.srjo.redemption.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.srjo.redemption.ContentServerRule;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.StartApp;
import com.samsung.srjo.redemption.utilities.SamDownloadManager;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Downloads as a new, unpaid user meets them: the launcher starts the download service; a song's
 * options (with "listen offline") are for subscribers and owners only, and its price button leads
 * to the purchase check: the unpaid song is offered for sale and nothing reaches the system's
 * download manager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Redemption.class, qualifiers = "w411dp-h891dp")
public class DownloadJobTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    @Test
    public void newUserCannotDownloadAnUnpaidSong() throws Exception {
        Activity home = StartApp.launchToHome(60000);
        assertNotNull(home);
        assertTrue(StartApp.screenTexts(home.getWindow().getDecorView()).toString(),
                StartApp.waitFor(() -> find(home.getWindow().getDecorView(), "Sunrise Road") != null, 20000));

        View row = find(home.getWindow().getDecorView(), "Sunrise Road");
        while (!row.isLongClickable()) {
            row = (View) row.getParent();
        }
        // Long-press options are for subscribers and downloaded songs: none for a new user.
        assertFalse(row.performLongClick());
        // The song's price button checks the purchase; the unpaid song is not downloaded.
        View item = row;
        while (!(item.getParent() instanceof RecyclerView)) {
            item = (View) item.getParent();
        }
        item.findViewById(R.id.action_button).performClick();
        // The user allows the storage the download would be written to.
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        shadowOf(home.getApplication()).grantPermissions(request.requestedPermissions);
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        assertTrue(StartApp.waitFor(() -> ShadowDialog.getLatestDialog() != null, 10000));
        // The server refuses the unpaid song's link: the user is offered to buy it instead.
        List<String> buy = StartApp.screenTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(buy.toString(), buy.contains("Sunrise Road") && buy.contains("0.99 USD"));
        DownloadManager downloads = (DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(downloads).getRequestCount());
        assertEquals(-1L, SamDownloadManager.getInstance().getActiveDownloadId());
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
