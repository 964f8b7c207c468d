/*
 * Pairs a Bitmap with the pixel format it was loaded with. Width and height come from the bitmap,
 * while the format is whatever the creator passed.
 */
package com.cyteren.gamefrmwrk.impl;

import android.graphics.Bitmap;

import com.cyteren.gamefrmwrk.Graphics.PixmapFormat;
import com.cyteren.gamefrmwrk.Pixmap;

/**
 * A Pixmap held as an Android Bitmap.
 */
public class AndroidPixmap implements Pixmap {
	Bitmap bitmap;
	PixmapFormat format;

	public AndroidPixmap(Bitmap bitmap, PixmapFormat format) {
		this.bitmap = bitmap;
		this.format = format;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	@Override
	public int getWidth() {
		return bitmap.getWidth();
	}

	@Override
	public int getHeight() {
		return bitmap.getHeight();
	}

	@Override
	public PixmapFormat getFormat() {
		return format;
	}

	@Override
	public void dispose() {
		// recycle frees the pixel memory, so the bitmap must not be drawn after dispose.
		bitmap.recycle();
	}
}
