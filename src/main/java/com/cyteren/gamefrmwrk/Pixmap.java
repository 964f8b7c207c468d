package com.cyteren.gamefrmwrk;

/**
 * Image created through Graphics; dispose releases it once it is no longer drawn.
 */
public interface Pixmap {

	public int getWidth();

	public int getHeight();

	public Graphics.PixmapFormat getFormat();

	public void dispose();
}
