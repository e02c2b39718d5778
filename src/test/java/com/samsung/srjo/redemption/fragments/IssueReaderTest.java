package com.samsung.srjo.redemption.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.samsung.srjo.redemption.ContentServerRule;
import com.samsung.srjo.redemption.R;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.activities.FullViewPagerActivity;
import com.samsung.srjo.redemption.activities.HomeDistributorActivity;
import com.samsung.srjo.redemption.services.ConsumerService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A new user opens a magazine issue from the magazines store and reads its pages full screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Redemption.class, qualifiers = "w400dp-h2400dp")
public class IssueReaderTest {

    @Rule
    public ContentServerRule server = new ContentServerRule();

    private HomeDistributorActivity activity;

    @Test
    public void openAnIssueAndReadItsPages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConsumerService consumer = Robolectric.buildService(ConsumerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ConsumerService.class),
                new ComponentName(app, ConsumerService.class), consumer.onBind(null));
        Intent intent = new Intent(app, HomeDistributorActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        activity = Robolectric.buildActivity(HomeDistributorActivity.class, intent).setup().get();
        assertTrue(waitFor(() -> find(activity.getWindow().getDecorView(), "New albums") != null));

        pickInDrawer("Magazines");
        assertTrue(waitFor(() -> find(activity.getWindow().getDecorView(), "Star Notes - April") != null));
        click(find(activity.getWindow().getDecorView(), "Star Notes - April"));
        assertTrue(waitFor(() -> current() instanceof IssueFragment
                && find(current().getView(), "Moons of the outer planets.") != null));

        // The issue's three sample pages; tapping the second opens the reader on it.
        RecyclerView pages = current().getView().findViewById(R.id.recycler_view);
        assertTrue(waitFor(() -> pages.getAdapter() != null && pages.getAdapter().getItemCount() == 3
                && pages.findViewHolderForAdapterPosition(1) != null));
        pages.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.image).performClick();
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertNotNull(reader);
        assertEquals(FullViewPagerActivity.class.getName(), reader.getComponent().getClassName());

        FullViewPagerActivity full = Robolectric.buildActivity(FullViewPagerActivity.class, reader).setup().get();
        ViewPager pager = full.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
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

    private android.support.v4.app.Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(HomeDistributorActivity.BASE_CONTAINER_ID);
    }

    private static void click(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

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

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return false;
    }
}
