/*
 * Formats playback positions as timer strings, converts a position into a whole percentage of the
 * total, and picks the folder for cached streaming samples.
 */
package com.samsung.srjo.redemption.utilities;

import android.content.Context;

import java.io.File;
import java.util.Locale;

public class PlayerUtilities {

    private PlayerUtilities() {
        //EMPTY CTOR
    }

    public static String milliSecondsToTimer(long totalmilisec) {
        String hrs = "";
        String mins = "";
        String secs = "";
        String timerString = "";

        // For example, 3,725,000 ms gives 1 hour with 125,000 ms left, then 2 minutes and 5
        // seconds, shown as "1:02:05". Below an hour the hour part is omitted, so 65,000 ms gives
        // "01:05".
        int hours = (int) (totalmilisec / (3600 * 1000));
        long milliseconds = totalmilisec % (3600 * 1000);
        // The cast binds to milliseconds, which is below 3,600,000 at this point and so fits in an
        // int.
        int minutes = (int) milliseconds / (60 * 1000);
        milliseconds = milliseconds % (60 * 1000);
        int seconds = (int) (milliseconds / 1000);

        if (hours > 0)
            hrs = String.format(Locale.getDefault(), "%d", hours) + ":";

        // Prepending 0 to seconds if it is one digit
        if (seconds < 10)
            secs = String.format(Locale.getDefault(), "%d", 0) + String.format(Locale.getDefault(), "%d", seconds);
        else
            secs = "" + String.format(Locale.getDefault(), "%d", seconds);

        mins = String.format(Locale.getDefault(), "%02d", minutes) + ":";

        timerString = hrs + mins + secs;

        return timerString;
    }

    public static int getProgressPercentage(long currentDuration, long totalDuration) {

        Double percentage = 0.0;

        // Whole seconds are compared, so progress moves in one-second steps: 90,500 of 181,000 ms
        // gives 90/181, about 49.7, truncated to 49.
        long currentSeconds = (int) (currentDuration / 1000);
        long totalSeconds = (int) (totalDuration / 1000);

        // calculating percentage
        percentage = (((double) currentSeconds) / (double) totalSeconds) * 100;

        // return percentage
        return percentage.intValue();

    }

    // path of the cache directory used for streaming samples
    public static String getCacheDir(Context context) {
        File externalCacheDir = context.getExternalCacheDir();
        String cacheDir;
        // Falls back to the internal cache when getExternalCacheDir returns null, as it does when
        // external storage is unavailable.
        if (externalCacheDir != null) {
            cacheDir = externalCacheDir.getPath();
        } else {
            cacheDir = context.getCacheDir().getPath();
        }
        // The path of the Samples subfolder is only built here; the folder itself is not created.
        cacheDir += File.separator + "Samples";

        return cacheDir;
    }
}
