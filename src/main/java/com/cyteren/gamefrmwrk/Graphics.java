package com.cyteren.gamefrmwrk;

/**
 * Drawing surface for the current screen; transform and draw calls act on the current frame.
 */
public interface Graphics {

	public int getWidth();

	public int getHeight();

	public Pixmap newPixmap(String fileName, PixmapFormat format);

	/**
	 * Here the int is an Android resource id, not a file path.
	 */
	public Pixmap newPixmap(int resource, PixmapFormat format);

	public Pixmap newPixmap(int reosurce);

	public void SaveTransform();

	public void RestoreTransform();

	public void SetTranslate(float x, float y);

	public void SetRotate(float angle);

	public void SetRotate(float angle, float px, float py);

	public void SetScale(float sx, float sy);

	public void SetScale(float sx, float sy, float px, float py);

	public void clear(int color);

	public void drawPixel(float x, float y);

	public void drawPixel(float x, float y, int color);

	public void drawLines(float[] pts);

	public void drawLines(final float[] pts, int count);

	public void drawLines(final float[] pts, int offset, int count);

	public void drawCircle(float x, float y, float radius);

	public void drawCircle(float x, float y, float radius, int color);

	public void drawCircle(float x, float y, float radius, float width, int color);

	public void drawLine(float x, float y, float x2, float y2, int color);

	public void drawLine(float x, float y, float x2, float y2, float width, int color);

	public void drawLine(float x, float y, float x2, float y2, float width, float[] intervals, int color);

	public void drawRect(float x, float y, float width, float height, int color);

	public void drawRect(float x, float y, float width, float height, float angle, int color);

	public void drawPolygon();

	public void drawPolygon(float[] vert, int color);

	public void drawPolygon(float size, int color);

	public void drawPolygon(float[] vert, float width, int color);

	public void drawText(final String text, float x, float y);

	public void drawText(final String text, float x, float y, float size, boolean bold, int color);

	/**
	 * Draws only the srcWidth by srcHeight region starting at srcX, srcY, placed at x, y.
	 */
	public void drawPixmap(Pixmap pixmap, int x, int y, int srcX, int srcY, int srcWidth, int srcHeight);

	public void drawPixmap(Pixmap pixmap, int x, int y);

    public void drawPixmap(Pixmap pixmap, int x, int y, float rotation);

	/**
	 * ARGB8888 uses 4 bytes per pixel; ARGB4444 and RGB565 use 2.
	 */
	public enum PixmapFormat {
		ARGB8888, ARGB4444, RGB565
	}
}
