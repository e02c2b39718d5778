package com.smp.soundtouchandroid;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;

/**
 * Stand-in for SoundTouch's audio player (not served by any registry here). It makes no sound:
 * it reads the track's duration as the platform's MediaExtractor reports it and, once started,
 * moves through the track in real time, scaled by the tempo, reporting progress about ten times a
 * second until the end, where the track ends, or until it is stopped.
 */
public class j extends StreamRunnable {

    private static final long STEP_MILLIS = 100;

    private final float tempo;
    private final long duration;
    private volatile long position;

    public j(int id, String fileName, float tempo, float pitch) throws IOException {
        super(id);
        this.tempo = tempo;
        this.duration = readDuration(fileName);
    }

    /**
     * The track's duration in microseconds.
     */
    public long f() {
        return duration;
    }

    /**
     * Moves to the given position in microseconds.
     */
    public void a(long position) {
        this.position = Math.max(0, Math.min(position, duration));
    }

    @Override
    void process() throws InterruptedException {
        postTrackStart();
        long last = System.currentTimeMillis();
        while (!l() && position < duration) {
            Thread.sleep(STEP_MILLIS);
            long now = System.currentTimeMillis();
            long next = position + (long) ((now - last) * 1000L * tempo);
            last = now;
            position = Math.min(next, duration);
            postProgress(duration == 0 ? 100 : position * 100d / duration, position);
        }
        if (!l()) {
            finish();
            postTrackEnd();
        }
    }

    private static long readDuration(String fileName) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(fileName);
            for (int t = 0; t < extractor.getTrackCount(); t++) {
                MediaFormat format = extractor.getTrackFormat(t);
                if (format.containsKey(MediaFormat.KEY_DURATION)) {
                    return format.getLong(MediaFormat.KEY_DURATION);
                }
            }
            throw new IOException("No track with a duration in " + fileName);
        } finally {
            extractor.release();
        }
    }
}
