package com.smp.soundtouchandroid;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the part SoundTouch's player and file writer share (not served by any registry
 * here): a Runnable, run on its own thread, that waits until it is started with {@link #n()} and
 * then works through its track until the end or until {@link #p()} stops it. Listener calls are
 * posted to the main thread.
 */
public abstract class StreamRunnable implements Runnable {

    protected final int id;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Object lock = new Object();
    private boolean started;
    private volatile boolean finished;
    private volatile i progressListener;

    StreamRunnable(int id) {
        this.id = id;
    }

    /**
     * Sets the progress listener.
     */
    public void a(i listener) {
        progressListener = listener;
    }

    /**
     * Starts the work once the thread runs.
     */
    public void n() {
        synchronized (lock) {
            started = true;
            lock.notifyAll();
        }
    }

    /**
     * Stops the work; the runnable is then finished.
     */
    public void p() {
        synchronized (lock) {
            finished = true;
            lock.notifyAll();
        }
    }

    /**
     * Whether the work has ended or been stopped.
     */
    public boolean l() {
        return finished;
    }

    @Override
    public void run() {
        synchronized (lock) {
            while (!started && !finished) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        if (finished) {
            return;
        }
        try {
            process();
        } catch (Exception e) {
            finished = true;
            final String cause = String.valueOf(e.getMessage());
            post(new Runnable() {
                @Override
                public void run() {
                    if (progressListener != null) {
                        progressListener.onExceptionThrown(cause);
                    }
                }
            });
        }
    }

    /**
     * Works through the track on the runnable's thread.
     */
    abstract void process() throws Exception;

    /**
     * Marks the work as ended.
     */
    void finish() {
        finished = true;
    }

    void post(Runnable runnable) {
        handler.post(runnable);
    }

    void postTrackStart() {
        post(new Runnable() {
            @Override
            public void run() {
                if (progressListener != null) {
                    progressListener.onTrackStart();
                }
            }
        });
    }

    void postProgress(final double percentage, final long position) {
        post(new Runnable() {
            @Override
            public void run() {
                if (progressListener != null) {
                    progressListener.onProgressChanged(id, percentage, position);
                }
            }
        });
    }

    void postTrackEnd() {
        post(new Runnable() {
            @Override
            public void run() {
                if (progressListener != null) {
                    progressListener.onTrackEnd(id);
                }
            }
        });
    }
}
