package com.samsung.srjo.redemption;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.srjo.redemption.activities.HomeDistributorActivity;
import com.samsung.srjo.redemption.dao.SyncDao;
import com.samsung.srjo.redemption.services.ConsumerService;
import com.samsung.srjo.redemption.utilities.SamConstants;
import com.samsung.srjo.redemption.utilities.SamPreferencesManager;
import com.samsung.srjo.redemption.utilities.SamsungAccountManager;
import com.osp.app.signin.SignInService;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start, as a user would see it: the content server is started, the app is launched from the
 * launcher's intent, every permission it asks for is granted, and the app is followed to its home
 * screen. Prints the texts on the screen and saves a screenshot (start-home.png in the build dir).
 * Not a test: run it by name, see README.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Redemption.class, qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final Map<String, Integer> lastStartIds = new HashMap<>();
    private static int startId;
    private static ShadowActivity.PermissionsRequest answered;

    @Rule
    public ContentServerRule server = new ContentServerRule();

    @Test
    public void start() throws Exception {
        Activity home = launchToHome(60000);
        assertNotNull("the app did not reach its home screen", home);
        waitFor(() -> false, 8000);
        View decor = home.getWindow().getDecorView();
        System.out.println("Screen: " + home.getClass().getSimpleName() + " \"" + home.getTitle() + "\"");
        for (String text : screenTexts(decor)) {
            System.out.println("  " + text);
        }
        // The build dir: test-classes/com/samsung/srjo/redemption/StartApp.class, six levels up.
        File buildDir = new File(StartApp.class.getResource("StartApp.class").toURI());
        for (int i = 0; i < 6; i++) {
            buildDir = buildDir.getParentFile();
        }
        File png = new File(buildDir, "start-home.png");
        saveScreenshot(decor, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** Android creates a bound service when the app binds it; Robolectric needs the watch link's binder up front. */
    public static void bindWatchLink(Application app) {
        Intent consumer = new Intent(app, ConsumerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(consumer, consumer.getComponent(),
                Robolectric.buildService(ConsumerService.class, consumer).create().get().onBind(consumer));
    }

    /** The user signs in on the device's account service and the app takes the account, as after its sign-in screen. */
    public static void signIn(AppCompatActivity activity, String email, String name, String birthDate) throws InterruptedException {
        SignInService.signIn(activity, email, name, birthDate, "JO");
        boolean[] signedIn = {false};
        SamsungAccountManager.getInstance().loginToSAAndGetUserInfo(activity, new SamsungAccountManager.SAListener(activity) {
            @Override
            public void onSuccess(int requestCode) {
                signedIn[0] = true;
            }
        });
        assertTrue("sign-in fails", waitFor(() -> signedIn[0] && SamsungAccountManager.getInstance().isLoggedInUser(), 30000));
    }

    /**
     * A user who subscribed to music elsewhere (recorded in the test's billing): signs in, and
     * starts the app again from the launcher, whose start checks the subscription.
     */
    public static HomeDistributorActivity launchAsSubscriber(PaidBilling billing, String email) throws Exception {
        billing.subscribed(email, "AUDIO", null, 1, "4.99", 1);
        AppCompatActivity first = (AppCompatActivity) launchToHome(60000);
        assertNotNull(first);
        signIn(first, email, "Music Fan", "19900101");
        first.finish();
        HomeDistributorActivity home = (HomeDistributorActivity) launchToHome(60000);
        assertNotNull(home);
        assertTrue("not a subscriber", waitFor(() -> Redemption.getInstance().isSubscribed(), 30000));
        return home;
    }

    /** Hands each service the app started its start command, as Android does. */
    public static void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                startService(intent);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the app as the device would until the condition holds (30 s at most): the main looper,
     * the services it starts, and the user allowing what the activity asks for.
     */
    public static boolean waitAllowing(Activity activity, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        do {
            if (ScreenUi.waitFor(condition, 100)) {
                return true;
            }
            deliverStartedServices();
            allowAsked(activity);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** The user allows what the activity asked for last, once; true if there was something to answer. */
    public static boolean allowAsked(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) {
            return false;
        }
        answered = request;
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        return true;
    }

    /**
     * Leaves the screen as Android does once the user has gone (paused, stopped, destroyed), so
     * that its pages, which the app's broadcasts outlive, hear nothing of a later test.
     */
    public static void close(Activity activity) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnDestroy(activity);
        // Its window goes too, so nothing left running lays out its views during a later test.
        if (activity.getWindow().getDecorView().isAttachedToWindow()) {
            activity.getWindowManager().removeViewImmediate(activity.getWindow().getDecorView());
        }
    }

    /** Launches the app from its launcher intent and follows it to the activity it opens last. */
    public static Activity launchToHome(long timeoutMs) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        services.clear();
        // An installed app is signed; Robolectric's package carries no signature.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0123456789abcdef")};
        bindWatchLink(app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity current = start(launch);
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // The clock moves on as the app waits, so delayed posts and animations run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            ShadowActivity shadow = shadowOf(current);
            if (allowAsked(current)) {
                continue;
            }
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                startService(service);
                continue;
            }
            Intent next = shadow.getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                current = start(next);
                continue;
            }
            if (current instanceof HomeDistributorActivity) {
                return current;
            }
            Thread.sleep(50);
        }
        return current instanceof HomeDistributorActivity ? current : null;
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        System.out.println("Starting " + intent.getComponent().getShortClassName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /** Creates a started service (again once it stopped itself) and hands it each start, as Android does. */
    @SuppressWarnings("unchecked")
    public static void startService(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller != null && stoppedItself(controller.get().getClass())) {
            // It stopped itself after its latest start: on Android it is gone, and this start creates it again.
            controller.destroy();
            controller = null;
        }
        if (controller == null) {
            System.out.println("Starting service " + intent.getComponent().getShortClassName());
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            services.put(name, controller);
        }
        lastStartIds.put(name, ++startId);
        controller.withIntent(intent).startCommand(0, startId);
    }

    /** Whether the started service has stopped itself after its latest start (or was never started). */
    public static boolean stoppedItself(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null || shadowOf(controller.get()).getStopSelfId() == lastStartIds.get(type.getName());
    }

    /** Whether the sign-in's pull has answered and ended (while a pull runs, the app holds every sync back). */
    public static boolean pulled() {
        return SyncDao.getInstance().getLastUpdateTime() > 0
                && !SamPreferencesManager.getInstance().getBooleanValueForKey(SamConstants.PREFERENCE_SYNC_IN_PROGRESS, false);
    }

    /** Runs the main looper, letting background threads post back, until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            // The clock moves on as the app waits, so delayed posts and animations run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** The texts and descriptions of the visible views, in view tree order. */
    public static List<String> screenTexts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString().replace('\n', ' '));
            }
        } else if (view.getContentDescription() != null) {
            texts.add("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    private static void saveScreenshot(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
