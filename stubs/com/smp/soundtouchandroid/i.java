package com.smp.soundtouchandroid;

/**
 * Stand-in for SoundTouch's progress listener (not served by any registry here): hears a track
 * start, its progress (percentage 0 to 100, position in microseconds), its end, and failures.
 * Calls arrive on the main thread.
 */
public interface i {

    void onTrackStart();

    void onProgressChanged(int track, double currentPercentage, long position);

    void onTrackEnd(int track);

    void onExceptionThrown(String cause);
}
