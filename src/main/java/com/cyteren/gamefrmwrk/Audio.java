package com.cyteren.gamefrmwrk;

/**
 * Factory for the game's music and sound objects, each loaded by file name.
 */
public interface Audio {

	Music newMusic(String filename);

	Sound newSound(String filename);
}
