package com.smp.soundtouchandroid;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for SoundTouch's file writer (not served by any registry here). Once started it writes
 * the input file to the output file, reporting progress as it goes, then reports the track's end
 * and the finished writing. The sound passes through unchanged: tempo and pitch are not applied.
 */
public class l extends StreamRunnable {

    private static final int BUFFER_SIZE = 64 * 1024;

    private final String fileNameIn;
    private final String fileNameOut;
    private final long length;
    private volatile a_2 fileWritingListener;

    public l(int id, String fileNameIn, String fileNameOut, float tempo, float pitch) throws IOException {
        super(id);
        this.fileNameIn = fileNameIn;
        this.fileNameOut = fileNameOut;
        // Opening the input here fails at once for a file that can't be read.
        try (FileInputStream in = new FileInputStream(fileNameIn)) {
            this.length = in.getChannel().size();
        }
    }

    /**
     * Sets the listener that also hears when the writing has finished.
     */
    public void a(a_2 listener) {
        super.a(listener);
        fileWritingListener = listener;
    }

    @Override
    void process() throws IOException {
        postTrackStart();
        long written = 0;
        try (InputStream in = new FileInputStream(fileNameIn);
             OutputStream out = new FileOutputStream(fileNameOut)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while (!l() && (read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                written += read;
                postProgress(length == 0 ? 100 : written * 100d / length, written);
            }
        }
        if (l()) {
            return;
        }
        finish();
        postTrackEnd();
        post(new Runnable() {
            @Override
            public void run() {
                if (fileWritingListener != null) {
                    fileWritingListener.onFinishedWriting(true);
                }
            }
        });
    }

    /**
     * Hears the progress of the writing and its end.
     */
    public interface a_2 extends i {

        void onFinishedWriting(boolean success);
    }
}
