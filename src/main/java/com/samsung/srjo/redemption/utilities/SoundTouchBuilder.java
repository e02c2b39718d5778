/*
 * Collects a source path, an optional destination path, an effect id and an optional start offset.
 * It then either plays the source (playEffect) or writes a processed copy to the destination
 * (createEffect), each time on a newly started thread. Before either run, buildEffectSpecs
 * overwrites temp and pitch from the chosen effect, so values given to the constructor, temp() or
 * pitch() do not carry into a run. Only the playback instance is kept in a field, and stop() and
 * the next run act on it. The builder's own callback overrides only log through SamLogger.
 */
package com.samsung.srjo.redemption.utilities;

import android.text.TextUtils;

import com.samsung.srjo.redemption.R;
import com.smp.soundtouchandroid.i;
import com.smp.soundtouchandroid.j;
import com.smp.soundtouchandroid.l;

import java.io.File;
import java.io.IOException;

/**
 * A Builder class that aids in creating and playing SoundTouch media files
 */
public class SoundTouchBuilder implements l.a_2{

	private static final String TAG = SoundTouchBuilder.class.getSimpleName();

	/**
	 * Attached to each new playback instance in playEffect when non-null, so set it before calling
	 * playEffect.
	 */
	private i onProgressChangedListener;
	/**
	 * Attached only to the writer created in createEffect, and only when non-null.
	 */
	private l.a_2 fileWritingListener;

	private String fileDestinationPath;
	private String fileSourcePath;
	private float temp;
	private float pitch;
	/**
	 * -1 marks that no offset is set; any other value is read as a percentage by playEffect.
	 */
	private float startOffset = -1f;
	/**
	 * The effect constants are resource ids. Any other int given to effect() falls to the default
	 * branches, which give tempo 1 and pitch 1.
	 */
	private static final int ORIGINAL = R.id.effect_normal;
	private static final int SPEED = R.id.effect_speed;
	private static final int SLOW = R.id.effect_slow;
	private static final int ROBOT = R.id.effect_robot;
	private static final int BIG_MAN = R.id.effect_big_man;
	private static final int LITTLE_GIRL = R.id.effect_little_girl;

	// defaults to original
	private int effect = ORIGINAL;

	/**
	 * Null before the first playEffect and after stop() or createEffect.
	 */
	private j player;

	public SoundTouchBuilder() {
	}

	public SoundTouchBuilder(String destination, String sourcePath,
			float tempo, float pitch) {

		this.fileDestinationPath = destination;
		this.fileSourcePath = sourcePath;
		this.temp = tempo;
		this.pitch = pitch;
	}
	
	public SoundTouchBuilder startOffset(float offsetInPercentage){
		this.startOffset = offsetInPercentage;
		return this;
	}

	public SoundTouchBuilder destinationPath(String path) {
		this.fileDestinationPath = path;
		return this;
	}

	public SoundTouchBuilder temp(float temp) {
		this.temp = temp;
		return this;
	}

	public SoundTouchBuilder pitch(float pitch) {
		this.pitch = pitch;
		return this;
	}

	public SoundTouchBuilder sourcePath(String path) {
		this.fileSourcePath = path;
		return this;
	}

	public SoundTouchBuilder progressChangedListener(i listener) {
		this.onProgressChangedListener = listener;
		return this;
	}

	public SoundTouchBuilder fileWritingListener(l.a_2 listener) {
		this.fileWritingListener = listener;
		return this;
	}

	/**
	 * Returns the held instance, or null when nothing has been played since the last stop() or
	 * createEffect.
	 */
	public j getPlayer() {
		if (player != null) {
			return player;
		}

		return null;
	}

	/**
	 * Release the resources being used for playback
	 */
	public void stop() {
		if (player != null) {
			// The reference is dropped after p(), so getPlayer() returns null until the next
			// playEffect.
			player.p();
			player = null;
		}
	}

	public int getEffect() {
		return effect;
	}

	public SoundTouchBuilder effect(int effect) {
		this.effect = effect;
		return this;
	}

	public void playEffect() {

		if (TextUtils.isEmpty(fileSourcePath)) {
			throw new IllegalArgumentException(
					"set fileSourcePath in order to play file");
		}

		// Replaces temp and pitch from the effect before they are passed to the new instance.
		buildEffectSpecs();

		File sourceFile;
		try {

			sourceFile = new File(fileSourcePath);

			// kill running instances
			if (player != null) {
				player.p();
			}

			player = new j(0, sourceFile.getAbsolutePath(), temp,
					pitch);

			if (onProgressChangedListener != null) {
				player.a(onProgressChangedListener);
			}

			// The thread is started before the seek and before n() are called on the same
			// instance.
			Thread thread = new Thread(player);
			thread.start();
			
			if(startOffset != -1f ){
				// The offset is that percentage of f(). With startOffset 25 and f() returning
				// 8000, offset is 8000 * 0.25 = 2000, passed on as a long.
				double offset = (player.f() * (startOffset / 100d));
				player.a((long) offset);
			}
			
			player.n();

		} catch (IOException e) {
			// Only IOException is caught; it is printed and playEffect returns normally.
			e.printStackTrace();
		}

	}

	public void createEffect() {

		if (TextUtils.isEmpty(fileSourcePath)) {
			throw new IllegalArgumentException(
					"set fileSourcePath in order to play file");
		}
		// Both paths must be non-empty, and an empty or null one throws before any instance is
		// touched.
		if (TextUtils.isEmpty(fileDestinationPath)) {
			throw new IllegalArgumentException(
					"set fileDestinationPath in order to play file");
		}

		buildEffectSpecs();

		File destinationFile;
		File sourceFile;
		try {

			// kill running instances
			if (player != null) {
				player.p();
				player = null;
			}

			destinationFile = new File(fileDestinationPath);
			sourceFile = new File(fileSourcePath);

			// The writer is a local, so neither stop() nor getPlayer() can reach it once started.
			l writer = new l(0,
					sourceFile.getAbsolutePath(), destinationFile.getAbsolutePath(),
					temp, pitch);

			if (fileWritingListener != null) {
				writer.a(fileWritingListener);
			}

			Thread writerThread = new Thread(writer);
			writerThread.start();
			writer.n();

		} catch (IOException e) {
			SamLogger.warning(TAG, "IOException: " + e.getMessage());
			e.printStackTrace();
		}

	}

	private void buildEffectSpecs() {

		// Sets both temp and pitch for each known effect. For example, BIG_MAN gives tempo 1.2 and
		// pitch -4, and an unknown id gives 1 and 1.
		switch (effect) {
		case ORIGINAL:
			temp = 1f;
			pitch = 1f;
			break;
		case SPEED:
			temp = 2f;
			pitch = 1f;
			break;
		case SLOW:
			temp = 0.8f;
			pitch = 1f;
			break;
		case ROBOT:
			temp = 1f;
			pitch = 5f;
			break;
		case BIG_MAN:
			temp = 1.2f;
			pitch = -4f;
			break;
		case LITTLE_GIRL:
			temp = 1f;
			pitch = 2.5f;
			break;

		default:
			temp = 1f;
			pitch = 1f;
			break;
		}
	}

	public float getTemp() {

		// Derives temp from the effect and also stores it in the field, so a value set with temp()
		// is replaced on read. ROBOT and LITTLE_GIRL take the default branch, whose 1.0 matches
		// buildEffectSpecs.
		switch (effect) {
		case ORIGINAL:
			temp = 1.0f;
			break;
		case SPEED:
			temp = 2.0f;
			break;
		case SLOW:
			temp = 0.8f;
			break;
		case BIG_MAN:
			temp = 1.2f;
			break;
		default:
			temp = 1.0f;
			break;
		}
		return temp;
	}

	@Override
	public void onTrackStart() {
		SamLogger.warning(TAG, "onTrackStart");
	}

	@Override
	public void onProgressChanged(int id, double outputTime, long percentage) {
		SamLogger.warning(TAG, "onProgressChanged track id: " + id
				+ " :: percentage: " + outputTime);
	}

	@Override
	public void onTrackEnd(int id) {
		SamLogger.warning(TAG, "onTrackEnd track id: " + id);
	}

	@Override
	public void onExceptionThrown(String cause) {
		SamLogger.warning(TAG, "onExceptionThrown: " + cause);
	}

	@Override
	public void onFinishedWriting(boolean success) {
		SamLogger.warning(TAG, "onFinishedWriting");
	}

}
