package com.cyteren.gamefrmwrk;

/**
 * Short effect played at a given volume; dispose releases it.
 */
public interface Sound {

	public void play(float volume);

	public void stop();

	public void dispose();
}
