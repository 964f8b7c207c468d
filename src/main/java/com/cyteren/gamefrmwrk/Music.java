package com.cyteren.gamefrmwrk;

/**
 * Track with play, pause, stop and loop state; dispose releases it.
 */
public interface Music {

	public void play();

	public void stop();

	public void pause();

	public void setLooping(boolean looping);

	public void setVolume(float volume);

	public boolean isPlaying();

	public boolean isStopped();

	public boolean isLooping();

	public void dispose();
}
