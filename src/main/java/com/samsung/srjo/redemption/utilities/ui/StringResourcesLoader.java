/*
 * Fills text views with localized strings from the app database, away from the main thread.
 * Callers register pairs of resource id and TextView with add(), then call execute(). A background
 * thread looks up each id for the device's ISO3 language code and adds the value, or null, to a
 * list kept parallel to the views. It then posts a runnable to the main looper that sets text only
 * where a value was found.
 */
package com.samsung.srjo.redemption.utilities.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import com.samsung.srjo.redemption.dao.AppDatabaseHelper;
import com.samsung.srjo.redemption.dao.StringResourcesDao;
import com.samsung.srjo.redemption.model.StringResources;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StringResourcesLoader {
    private List<Integer> resourcesId;
    private List<TextView> textViews;
    private List<String> resourcesValues;

    private Handler mHandler = new Handler(Looper.getMainLooper());


    /**
     * add must be called at least once before execute, because the lists are created here and the
     * lookup thread iterates them.
     */
    public void add(int resourceId, TextView textView) {
        if (resourcesId == null)
            resourcesId = new ArrayList<>();
        if (textViews == null)
            textViews = new ArrayList<>();
        if (resourcesValues == null)
            resourcesValues = new ArrayList<>();
        resourcesId.add(resourceId);
        textViews.add(textView);
    }

    public void execute() {
        new Thread(new LookUpRunnable()).start();
    }

    private class LookUpRunnable implements Runnable {
        @Override
        public void run() {
            // The lookup thread runs at background priority and opens its own DAO from a new
            // AppDatabaseHelper.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            StringResourcesDao dao = new AppDatabaseHelper().getAppDatabase().stringResourcesDao();
            String resourceValue;
            for (Integer resourceId : resourcesId) {
                StringResources stringResources = dao.find(resourceId, Locale.getDefault().getISO3Language());
                if (stringResources != null) {
                    resourceValue = stringResources.getResourceValue();
                } else {
                    // keeps values aligned with their text views
                    resourceValue = null;
                }
                resourcesValues.add(resourceValue);
            }
            // Text views may only be changed on the main thread, so setting the text is posted to
            // the main-looper handler.
            mHandler.post(new SetTextRunnable());
        }
    }

    private class SetTextRunnable implements Runnable {
        @Override
        public void run() {
            for (int i = 0; i < resourcesValues.size(); i++) {
                // Null values leave the view's current text unchanged.
                if (resourcesValues.get(i) != null) {
                    textViews.get(i).setText(resourcesValues.get(i));
                }
            }
        }
    }
}
