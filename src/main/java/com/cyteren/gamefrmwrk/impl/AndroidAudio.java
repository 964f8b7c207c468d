/*
 * Creates music and sound objects from asset files. Each music gets its own player built from an
 * asset descriptor, while every sound is loaded into the one SoundPool made in the constructor and
 * shares it with all other sounds.
 */
package com.cyteren.gamefrmwrk.impl;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;

import com.cyteren.gamefrmwrk.Audio;
import com.cyteren.gamefrmwrk.Music;
import com.cyteren.gamefrmwrk.Sound;

import java.io.IOException;

/**
 * Music streams through MediaPlayer, short sounds through one SoundPool; both read from the
 * assets.
 */
public class AndroidAudio implements Audio {
	AssetManager assets;
	SoundPool soundPool;

	public AndroidAudio(Activity activity) {
		// The hardware volume keys then change the music stream, which is the stream both music
		// and sounds play on.
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		this.assets = activity.getAssets();
		// At most 20 sounds can play at once from this pool.
		this.soundPool = new SoundPool(20, AudioManager.STREAM_MUSIC, 0);
	}

	@Override
	public Music newMusic(String filename) {
		// The descriptor is closed when the block ends, after AndroidMusic's constructor has used
		// it.
		try (AssetFileDescriptor assetDescriptor = assets.openFd(filename)) {
			return new AndroidMusic(assetDescriptor);
		} catch (IOException e) {
			throw new RuntimeException("Couldn't load music '" + filename + "'");
		}
	}

	@Override
	public Sound newSound(String filename) {
		try (AssetFileDescriptor assetDescriptor = assets.openFd(filename)) {
			// SoundPool loads asynchronously, so the id comes back before the sound is ready to
			// play.
			int soundId = soundPool.load(assetDescriptor, 0);
			return new AndroidSound(soundPool, soundId);
		} catch (IOException e) {
			throw new RuntimeException("Couldn't load sound '" + filename + "'");
		}
	}
}
