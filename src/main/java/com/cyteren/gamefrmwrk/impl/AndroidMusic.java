/*
 * Wraps one MediaPlayer that is prepared in the constructor. play, stop and the completion
 * callback share isPrepared under the object's lock, so a player that was stopped or has finished
 * is prepared again inside play before start.
 */
package com.cyteren.gamefrmwrk.impl;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

import com.cyteren.gamefrmwrk.Music;

import java.io.IOException;

/**
 * One MediaPlayer on an asset. isPrepared tracks whether start may be called; stop leaves the
 * player stopped until the next play prepares it again.
 */
public class AndroidMusic implements Music, OnCompletionListener {
	MediaPlayer mediaPlayer;
	boolean isPrepared = false;

	public AndroidMusic(AssetFileDescriptor assetDescriptor) {
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(assetDescriptor.getFileDescriptor(),
					assetDescriptor.getStartOffset(), assetDescriptor.getLength());
			mediaPlayer.prepare();
			isPrepared = true;
			// Registered only after a successful prepare; playback reaching its end clears
			// isPrepared.
			mediaPlayer.setOnCompletionListener(this);
		} catch (Exception e) {
			// Any failure while setting the source or preparing becomes an unchecked exception, so
			// no half-built music is returned.
			throw new RuntimeException("Couldn't load music");
		}
	}

	@Override
	public void dispose() {
		if (mediaPlayer.isPlaying())
			mediaPlayer.stop();
		// The player cannot be used again after release.
		mediaPlayer.release();
	}

	@Override
	public boolean isLooping() {
		return mediaPlayer.isLooping();
	}

	@Override
	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}

	@Override
	public boolean isStopped() {
		// True after stop or after playback completed, not merely while paused.
		return !isPrepared;
	}

	@Override
	public void pause() {
		if (mediaPlayer.isPlaying())
			mediaPlayer.pause();
	}

	@Override
	public void play() {
		// Already playing means nothing to do, so start is not called twice.
		if (mediaPlayer.isPlaying())
			return;
		try {
			synchronized (this) {
				// prepare blocks until the player is ready again.
				if (!isPrepared)
					mediaPlayer.prepare();
				mediaPlayer.start();
			}
		} catch (IllegalStateException e) {
			// Failures are printed and not thrown, so play then does nothing.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setLooping(boolean isLooping) {
		mediaPlayer.setLooping(isLooping);
	}

	@Override
	public void setVolume(float volume) {
		mediaPlayer.setVolume(volume, volume);
	}

	@Override
	public void stop() {
		// Clearing the flag makes the next play call prepare before start.
		mediaPlayer.stop();
		synchronized (this) {
			isPrepared = false;
		}
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		synchronized (this) {
			isPrepared = false;
		}
	}
}
