package com.cyteren.gamefrmwrk.impl;

import android.media.SoundPool;

import com.cyteren.gamefrmwrk.Sound;

/**
 * One sound loaded into the shared SoundPool; stop stops the stream it last played.
 */
public class AndroidSound implements Sound {
	int soundId;
	int streamId;
	SoundPool soundPool;

	public AndroidSound(SoundPool soundPool, int soundId) {
		this.soundId = soundId;
		this.soundPool = soundPool;
	}

	@Override
	public void play(float volume) {
		streamId = soundPool.play(soundId, volume, volume, 0, 0, 1);
	}

	@Override
	public void stop() {
		soundPool.stop(streamId);
	}

	@Override
	public void dispose() {
		soundPool.unload(soundId);
	}
}
