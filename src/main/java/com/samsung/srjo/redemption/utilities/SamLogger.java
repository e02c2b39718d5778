/*
 * Every method first checks the static isLoggingEnabled flag and returns at once when it is false.
 * The debug, warning, error and info methods pass their text to android.util.Log. The append
 * methods hand a path to appendLogAsync, which runs on the calling thread: it creates the file
 * when missing, echoes the text to logcat under TAG and appends one timestamped line.
 */
package com.samsung.srjo.redemption.utilities;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logger class, simple writing to file during runtime.
 * Logging is switched on and off by the isLoggingEnabled flag.
 */
public class SamLogger {

    private static final String TAG = "SamLogger";

    /**
     * Starts false, so nothing reaches logcat or any file until a caller sets it to true.
     */
    public static boolean isLoggingEnabled;

    public static void debug(String tag, String msg) {
        if (!isLoggingEnabled) {
            return;
        }

        Log.d(tag, msg);
    }

    public static void warning(String tag, String msg) {
        if (!isLoggingEnabled) {
            return;
        }

        Log.w(tag, msg);

    }

    public static void error(String tag, String msg, Throwable throwable) {
        if (!isLoggingEnabled) {
            return;
        }

        Log.e(tag, msg, throwable);
    }

    public static void error(String tag, String msg) {
        if (!isLoggingEnabled) {
            return;
        }

        Log.e(tag, msg);
    }

    public static void error(Object tag, String msg) {
        if (!isLoggingEnabled) {
            return;
        }

        // The runtime class of the tag object gives the log tag; a null tag throws
        // NullPointerException here.
        String clazz = tag.getClass().getSimpleName();
        Log.e(clazz, msg);
    }


    public static void info (Object tag, String msg) {
        if (!isLoggingEnabled) {
            return;
        }

        // A null message is replaced by the literal text "null" before it reaches Log.i.
        if (msg == null) {
            msg = "null";
        }

        String clazz = tag.getClass().getSimpleName();
        Log.i(clazz, msg);
    }

    public static void info(String tag, String msg) {
        if (!isLoggingEnabled) {
            return;
        }

        // A null tag drops the message rather than logging it.
        if (tag == null) {
            return;
        }

        if (msg == null) {
            msg = "null";
        }
        Log.i(tag, msg);
    }
    public static void appendBangoLog(String message) {
        if (!isLoggingEnabled) return;

        appendLog(message, "/srjo/cue/bango_log" + ".txt");
    }


    public static void appendLog3(String tag, String text) {
        if (!isLoggingEnabled) return;

        appendLog(text, "/player_trace.txt");
    }

    public static void appendLog4(String text) {
        if (!isLoggingEnabled) return;

        appendLog(text, "/purchases_logs.txt");
    }

    public static void appendLog(String text, String filePath) {
        if (!isLoggingEnabled) return;

        appendLogAsync(text, filePath);
    }

    public static void appendLog2(String text, String filePath) {
    }

    private static void appendLogAsync(String text, String filePath) {
        if (!isLoggingEnabled) return;

        // filePath is joined to the storage root with an added slash, so "/purchases_logs.txt"
        // yields a doubled separator, which java.io.File collapses.
        File logFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + filePath);

        // Parent directories and an empty file are created first; an IOException here is ignored,
        // and the FileWriter below then reports its own failure through the final catch.
        if (!logFile.exists()) {
            try {
                if (logFile.getParentFile() != null) {
                    logFile.getParentFile().mkdirs();
                }

                logFile.createNewFile();
            } catch (IOException e) {
                //ignore
            }
        }

        try {
            String LOG_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss:SSS";
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(LOG_DATE_FORMAT, Locale.ENGLISH);
            Date date = new Date();

            String format = simpleDateFormat.format(date);

            String line = format+ " :: com.samsung.srjo.redemption :: " + text +"\n";
            // The raw text, without the timestamp prefix, also goes to logcat before the file
            // write.
            Log.i(TAG, text);
            //BufferedWriter for performance, true to set append to file flag
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            try {
                buf.append(line);
            } finally {
                buf.close();
            }
        } catch (IOException e) {
            // Write failures are printed, not rethrown, so callers never learn that a line was
            // lost.
            e.printStackTrace();
        }
    }

}
