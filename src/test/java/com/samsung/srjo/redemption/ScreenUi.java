/*
 * Lets tests act on a Robolectric screen by its text. find walks the visible view tree depth
 * first, in the showing dialog and then in the activity, and tap hands the match to click. click
 * climbs to the nearest ancestor that handles clicks or is a list row. waitFor alternates looper
 * time with real sleeps so that background threads can post back, and assertReadable compares text
 * and background brightness.
 */
package com.samsung.srjo.redemption;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Finds what a screen shows by its text, taps it, and runs the main looper while background work posts back. */
public final class ScreenUi {

    private ScreenUi() {
    }

    public static void tap(Activity activity, String text) {
        View view = find(activity, text);
        if (view == null) {
            throw new AssertionError("nothing on screen shows " + text);
        }
        click(view);
    }

    public static void click(View view) {
        // Climbs until a view has a click listener. If it meets a ListView parent first, it clicks
        // that row as a list item at its position instead.
        while (!view.hasOnClickListeners()) {
            if (view.getParent() instanceof ListView) {
                ListView list = (ListView) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Picks a row of the home screen's navigation drawer by its title. */
    public static void pickInDrawer(Activity activity, String title) {
        // Only rows currently laid out as children are searched, and the child index is passed as
        // the item position.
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

    /** Looks in the dialog on top first, then in the activity's window. */
    public static View find(Activity activity, String text) {
        // Only the most recent dialog is searched, and only while it is showing. If the text is
        // not there, the activity's window is searched next.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View view = find(dialog.getWindow().getDecorView(), text);
            if (view != null) {
                return view;
            }
        }
        return find(activity.getWindow().getDecorView(), text);
    }

    public static View find(View view, String text) {
        // A view that is invisible or gone hides its whole subtree, so hidden text never matches.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The text must match exactly. Children are tried in order, and the first match wins.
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

    /** Fails unless the text stands out from the band behind it: their brightness differs by a third at least. */
    public static void assertReadable(View band, TextView text) {
        // The band's background must be a ColorDrawable; any other kind fails the cast.
        int back = ((ColorDrawable) band.getBackground()).getColor();
        int fore = text.getCurrentTextColor();
        // 85 is one third of 255. White text on black gives 255 and passes, while 64 grey on 128
        // grey gives 64 and fails.
        if (Math.abs(brightness(back) - brightness(fore)) < 85) {
            throw new AssertionError(String.format("\"%s\" is drawn in #%08X on #%08X", text.getText(), fore, back));
        }
    }

    private static int brightness(int color) {
        // A weighted sum scaled to 0 to 255. Pure red, for example, gives 299 × 255 / 1000 = 76.
        return (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
    }

    /** Runs the main looper (its clock along with the real one) while background work posts back. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // Because this is a do-while, the condition is checked at least once even with a timeout
        // of 0. Each pass advances the looper clock by 50 ms and also sleeps 50 ms of real time.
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
