/*
 * Reads every activity the app's package declares and prepares one host for all of them: the
 * watch-link service is bound, no custom tabs service can be bound, an account is signed in and
 * every requested permission is granted. Each activity is then built through its lifecycle with
 * the intent from intentFor and given time for background results. Failures are collected instead
 * of thrown, so a single assertion at the end reports every broken screen in one run.
 */
package com.samsung.srjo.redemption.activities;

import com.samsung.srjo.redemption.StartApp;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.support.customtabs.CustomTabsService;
import android.view.InflateException;

import com.osp.app.signin.SignInService;
import com.samsung.srjo.redemption.ContentServerRule;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.model.MagazineItem;
import com.samsung.srjo.redemption.model.MusicItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Every activity the manifest declares is created, started and resumed with the extras the app
 * opens it with, and none misses a layout, view, resource or theme attribute on the way.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Redemption.class)
public class ActivitiesCreateTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    @Test
    public void everyDeclaredActivityOpensWithItsResources() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // GET_ACTIVITIES is what fills the activities array from the manifest; without that flag
        // the field is null and the loop below would throw.
        ActivityInfo[] declared = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // The host: the app's own watch-link service answers its bind; no browser offers custom tabs.
        StartApp.bindWatchLink(app);
        // Every activity in the loop sees this, so any screen that tries to bind a custom tabs
        // service gets a failed bind.
        shadowOf(app).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        // The user has a Samsung account on the phone and granted what the launcher asks for.
        SignInService.signIn(app, "user@example.com", "Test User", "19800131", "JO");
        // GET_PERMISSIONS fills requestedPermissions with the manifest's permission names;
        // granting them before the loop keeps permission requests from cutting any screen's start
        // short.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        List<String> failures = new ArrayList<>();
        for (ActivityInfo info : declared) {
            // Both calls sit outside the try, so an unloadable or non-Activity name fails the
            // whole test at once instead of being listed.
            Class<? extends Activity> cls = Class.forName(info.name).asSubclass(Activity.class);
            try {
                // setup() drives create, start, post-create, resume and visible in order; an
                // exception from any of these callbacks lands in the catch below.
                Robolectric.buildActivity(cls, intentFor(app, cls)).setup();
                // Lets the screen's first background answers arrive and fill it.
                for (int i = 0; i < 20; i++) {
                    // Each round runs the main looper's queued tasks and then sleeps 100 ms so
                    // background threads can post more, about two seconds per screen over 20
                    // rounds.
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(100);
                }
            } catch (Throwable t) {
                t.printStackTrace();
                Throwable cause = t;
                // Unwraps causes but stops at the first NotFoundException or InflateException, so
                // a wrapper around an inflate failure around a missing resource reports the
                // InflateException; any other error is unwrapped to its root cause.
                while (cause.getCause() != null && !(cause instanceof Resources.NotFoundException)
                        && !(cause instanceof InflateException)) {
                    cause = cause.getCause();
                }
                failures.add(cls.getSimpleName() + ": " + cause);
            }
        }
        // The joined list is the message, one "SimpleName: cause" line per failure, so a failing
        // run names every broken screen.
        assertEquals(String.join("\n", failures), 0, failures.size());
    }

    /** The intent each screen is opened with from the app. */
    private static Intent intentFor(Application app, Class<? extends Activity> cls) {
        // An explicit intent for cls; a class that matches no branch below is opened with no
        // action and no extras.
        Intent intent = new Intent(app, cls);
        if (cls == LauncherActivity.class) {
            intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        } else if (cls == HomeDistributorActivity.class) {
            intent.setAction(Intent.ACTION_MAIN);
        } else if (cls == DistributorActivity.class) {
            intent.putExtra("fragment_id", 3);
        } else if (cls == FullViewPagerActivity.class) {
            MagazineItem magazine = new MagazineItem();
            magazine.setId("m1");
            magazine.setSampleLink(new ArrayList<>(Arrays.asList("s1.jpg", "s2.jpg")));
            intent.putExtra("param_item", magazine).putExtra("more_param_click_origin", 1);
        } else if (cls == RingtoneGeneratorActivity.class) {
            // A song picked from the device (mode 1): its path, which the player can open.
            String path = "/sdcard/Music/song.mp3";
            // MediaInfo gives a 60000 ms duration and no preparation delay, so a player handed
            // this path finds a known data source.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(path)),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
            MusicItem song = new MusicItem();
            song.setId("s1");
            song.setTitle("Song");
            // The same path goes in param_store_type, the extra the screen opens the song from.
            intent.putExtra("param_item", song).putExtra("item_type", 1).putExtra("param_store_type", path);
        } else if (cls == CustomTabsActivity.class || cls == DeepLinkLauncherActivity.class) {
            // Both link screens are given a page in the same deepLink extra.
            intent.putExtra("deepLink", "https://example.com/page");
        } else if (cls == PapergardenLauncherActivity.class) {
            intent.putExtra("magazine_issue_id_extra", "i1").putExtra("magazine_id", "m1");
        }
        return intent;
    }
}
