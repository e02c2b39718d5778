/*
 * Downloads one URL to a local file through the shared OkHttp client, retries failed attempts, and
 * reports progress and the result to a MediaHandler. doInBackground calls download until an
 * attempt succeeds, three attempts are used or the task is cancelled, and keeps the outcome in the
 * success field. Each attempt streams into a sibling file ending in ".temp" and renames it onto
 * the target only when bytes were written and no cancel came. Progress percentages are posted to
 * the main looper, and onPostExecute hands the final flag, the URL and the target path to the
 * handler.
 */
package com.samsung.srjo.view.civ;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.utilities.CustomThread;
import com.samsung.srjo.redemption.utilities.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class MusicDownloader extends CustomThread {

    private String mUrl;
    private MediaHandler mMediaHandler;
    /**
     * Written by doInBackground after each attempt and read by onPostExecute for the final report.
     */
    protected boolean success;
    private int progress;
    /**
     * Bound to the main looper, so onProgress callbacks run on the UI thread.
     */
    private android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper());
    private File mDistFile; //saved file
    private File mDistFileTemp; //download temp file


    public MusicDownloader(String url, String path, MediaHandler mediaHandler) {
        mUrl = url;
        mDistFile = new File(path);
        mDistFileTemp = new File(mDistFile.getAbsoluteFile() + ".temp");
        mMediaHandler = mediaHandler;
    }

    @Override
    protected void doInBackground() {
        // up to three attempts, waiting longer before each retry
        int i = 0;
        while (i < 3) {
            if (!success && !isCancelled()) {
                // The delay grows with the attempt index: 0 ms before the first try, 2000 ms
                // before the second and 4000 ms before the third.
                SystemClock.sleep(2000 * i);
                success = download();
                i++;
            } else {
                break;
            }
        }
    }

    @Override
    protected void onPostExecute() {
        if (mMediaHandler != null) {
            mMediaHandler.onFinishDownloading(success, mUrl, mDistFile.getAbsolutePath(), "");
        }
    }


    // downloads into the temp file and renames it to the target file when complete
    private boolean download() {
        boolean success = false;
        Response response = null;
        InputStream inputStream = null;
        FileOutputStream fos = null;
        try {
            Request request = new Request.Builder().url(mUrl).get().build();
            response = Redemption.getInstance().getOkHttpClient().newCall(request).execute();

            if (isCancelled() || response.code() != HttpURLConnection.HTTP_OK) {
                throw new Exception();
            }

            inputStream = response.body().byteStream();
            mDistFileTemp.getParentFile().mkdirs();
            fos = new FileOutputStream(mDistFileTemp);

            byte data[] = new byte[4 * 1024 * 1024];
            // The total is taken from the Content-Length header, defaulting to "0". If it is 0, no
            // progress is posted.
            long total = Long.parseLong(response.header("Content-Length", "0"));
            int count;
            long totalCount = 0;
            // Starting at -1 makes the first chunk's percentage differ from it, so that chunk is
            // always posted when a total is known.
            progress = -1;
            while (((count = inputStream.read(data)) > 0) && !isCancelled()) {
                fos.write(data, 0, count); //data write.
                totalCount += count;
                // Percentage of bytes so far, e.g. 1,048,576 of 4,194,304 gives 25; only changed
                // values are posted, so there is at most one post per whole percent.
                int progressNew = (int) Math.round(totalCount / (double) total * 100);
                if (mMediaHandler != null && total > 0 && progress != progressNew) {
                    progress = progressNew;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mMediaHandler != null) {
                                mMediaHandler.onProgress(progressNew);
                            }
                        }
                    });
                }
            }
            fos.flush();

            // A cancel during the loop or an empty body ends here, so a cancelled or empty
            // download is not renamed onto the target.
            if (isCancelled() || mDistFileTemp.length() == 0) {
                throw new Exception();
            }
            mDistFileTemp.renameTo(mDistFile);
            return true;
        } catch (Exception e) {
            // Any failure, including a non-200 status, deletes the partial temp file and falls
            // through to the final return, where the local flag is still false.
            mDistFileTemp.delete();
        } finally {
            Utilities.IOUtils.closeSilently(fos);
            Utilities.IOUtils.closeSilently(inputStream);
            if (response != null && response.body() != null) {
                try {
                    response.body().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return success;
    }


    public int getProgress() {
        return progress;
    }
}
