// Stand-in for ExoPlayer 2 (not served) under the short names the code uses: com.google.android.b.ab is
// SimpleExoPlayer. It reads the whole media through the DataSource of the media source the code hands
// in (on a background thread, into a temporary file), plays that file with android.media.MediaPlayer,
// and tells its u.a_2 listeners, on the thread it was built on, of loading, timeline, tracks,
// parameters, state changes (1 idle, 2 buffering, 3 ready, 4 ended), seeks and errors.
package com.google.android.b;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.google.android.b.h.g;
import com.google.android.b.h.o;
import com.google.android.b.k.f;
import com.google.android.b.k.h;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CopyOnWriteArraySet;

public class ab {

    private static final long TIME_UNSET = -9223372036854775807L;

    private final Context context;
    private final Handler handler;
    private final CopyOnWriteArraySet<u.a_2> listeners = new CopyOnWriteArraySet<>();

    private int playbackState = 1;
    private boolean playWhenReady;
    private float volume = 1f;
    private long pendingSeekMs;
    private volatile int bufferedPercentage;

    private volatile Thread loader;
    private File mediaFile;
    private MediaPlayer mediaPlayer;
    private boolean mediaPrepared;
    private boolean released;

    ab(Context context) {
        this.context = context;
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /** Adds a listener. */
    public void a(u.a_2 listener) {
        listeners.add(listener);
    }

    /** Prepares the media of the source: loads it, then readies the MediaPlayer on it. */
    public void a(final g mediaSource) {
        stopMedia();
        bufferedPercentage = 0;
        setState(2);
        for (u.a_2 listener : listeners) {
            listener.c(true);
        }
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                File file = null;
                IOException error = null;
                try {
                    file = File.createTempFile("media", null, context.getCacheDir());
                    load(mediaSource, file);
                } catch (IOException e) {
                    error = e;
                }
                final File loaded = file;
                final IOException loadError = error;
                final Thread self = Thread.currentThread();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onLoaded(self, loaded, loadError);
                    }
                });
            }
        }, "ab-loader");
        loader = thread;
        thread.start();
    }

    private void load(g mediaSource, File file) throws IOException {
        f dataSource = mediaSource.a();
        OutputStream out = new FileOutputStream(file);
        try {
            long length = dataSource.a(new h(mediaSource.b()));
            byte[] buffer = new byte[16 * 1024];
            long total = 0;
            int read;
            while ((read = dataSource.a(buffer, 0, buffer.length)) != -1) {
                if (Thread.currentThread() != loader) {
                    return;
                }
                out.write(buffer, 0, read);
                total += read;
                if (length > 0) {
                    bufferedPercentage = (int) Math.min(99, total * 100 / length);
                }
            }
            bufferedPercentage = 100;
        } finally {
            out.close();
            dataSource.a();
        }
    }

    private void onLoaded(Thread thread, File file, IOException error) {
        if (released || thread != loader) {
            if (file != null) {
                file.delete();
            }
            return;
        }
        loader = null;
        for (u.a_2 listener : listeners) {
            listener.c(false);
        }
        if (error != null) {
            if (file != null) {
                file.delete();
            }
            fail(error);
            return;
        }
        mediaFile = file;
        final MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mp != mediaPlayer) {
                    return;
                }
                mediaPrepared = true;
                mp.setVolume(volume, volume);
                if (pendingSeekMs > 0) {
                    mp.seekTo((int) pendingSeekMs);
                }
                for (u.a_2 listener : listeners) {
                    // The timeline, track groups and selections sent here are empty objects, while
                    // ExoPlayer reports the windows and tracks of the media it prepared.
                    listener.a(new ac(), null, 0);
                    listener.a(new o(), new com.google.android.b.j.f());
                    listener.a(new t());
                }
                setState(3);
                if (playWhenReady) {
                    mp.start();
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp == mediaPlayer) {
                    setState(4);
                }
            }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                if (mp != mediaPlayer) {
                    return;
                }
                if (playbackState == 4) {
                    setState(3);
                    if (playWhenReady) {
                        mp.start();
                    }
                }
                for (u.a_2 listener : listeners) {
                    listener.n();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == mediaPlayer) {
                    fail(new r("Media can't be played: " + what + "/" + extra));
                }
                return true;
            }
        });
        try {
            player.setDataSource(file.getAbsolutePath());
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(new r("Media can't be read: " + e));
        }
    }

    private void fail(IOException cause) {
        stopMedia();
        f_2 error = new f_2(cause);
        for (u.a_2 listener : listeners) {
            listener.a(error);
        }
        setState(1);
    }

    private void setState(int state) {
        playbackState = state;
        for (u.a_2 listener : listeners) {
            listener.a(playWhenReady, state);
        }
    }

    /** Starts (true) or pauses (false) playback once ready. */
    public void a(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        if (mediaPrepared && playbackState == 3) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else {
                mediaPlayer.pause();
            }
        }
        for (u.a_2 listener : listeners) {
            listener.a(playWhenReady, playbackState);
        }
    }

    public boolean b() {
        return playWhenReady;
    }

    /** Seeks to a position in milliseconds. */
    public void a(long positionMs) {
        pendingSeekMs = positionMs;
        if (mediaPrepared) {
            mediaPlayer.seekTo((int) positionMs);
        }
    }

    /** The playback state: 1 idle, 2 buffering, 3 ready, 4 ended. */
    public int a() {
        return playbackState;
    }

    public float c() {
        return volume;
    }

    public void a(float volume) {
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    /** The duration in milliseconds, or -9223372036854775807L while unknown. */
    public long e() {
        if (!mediaPrepared) {
            return TIME_UNSET;
        }
        int duration = mediaPlayer.getDuration();
        return duration < 0 ? TIME_UNSET : duration;
    }

    /** The playback position in milliseconds. */
    public long f() {
        return mediaPrepared ? mediaPlayer.getCurrentPosition() : pendingSeekMs;
    }

    /** How much of the media is loaded, 0 to 100. */
    public int h() {
        // This is the share of the media's bytes copied into the temporary file, held at 99 or
        // less until the copy ends and left at 0 while the length is unknown; ExoPlayer instead
        // gives the buffered position as a percentage of the duration.
        return bufferedPercentage;
    }

    /** Releases the player; it can't be used afterwards. */
    public void i() {
        released = true;
        stopMedia();
        playbackState = 1;
    }

    private void stopMedia() {
        loader = null;
        mediaPrepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (mediaFile != null) {
            mediaFile.delete();
            mediaFile = null;
        }
    }
}
