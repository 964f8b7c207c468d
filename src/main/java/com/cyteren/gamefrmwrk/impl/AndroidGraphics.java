/*
 * Wraps an Android Canvas that draws into an off-screen frame-buffer Bitmap and exposes it through
 * the framework's Graphics interface. Images load from assets or resources into AndroidPixmap
 * objects whose format is read back from the decoded bitmap. Overloads without a color draw with
 * the public paint, path and spath fields, which callers set up beforehand. Overloads that take a
 * color or stroke width reset and reuse the shared tmppaint and tmppath. Transform calls change
 * the canvas matrix for all later draws until restored, and setframeBuffer swaps the target
 * bitmap.
 */
package com.cyteren.gamefrmwrk.impl;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;

import com.cyteren.gamefrmwrk.Game;
import com.cyteren.gamefrmwrk.Graphics;
import com.cyteren.gamefrmwrk.Pixmap;

import java.io.IOException;
import java.io.InputStream;

public class AndroidGraphics implements Graphics
{
	AssetManager assets;
    /**
     * Canvas is bound to this bitmap; setframeBuffer replaces both together, and
     * getWidth/getHeight report this bitmap's size.
     */
    Bitmap frameBuffer;
    Canvas canvas;
    Game game;

    /**
     * Callers configure these objects directly; the draw overloads without a color argument use
     * them as they are left, with no reset.
     */
    public Paint paint;
    public Paint txtpaint;
    public Path  path;
    public Path  spath;
    public Rect  trect;

    /**
     * Scratch objects shared by every overload that takes its own color; each of those calls
     * resets tmppaint first so styles from an earlier call do not carry over.
     */
    public Paint tmppaint;
    public Path  tmppath;

    /**
     * Caches the dash effect built for the last intervals array, so repeated dashed lines with the
     * same array do not allocate a new effect.
     */
    private DashPathEffect DashEffect;
    private float[] lastuseddash;

    public AndroidGraphics(Game game, AssetManager assets, Bitmap frameBuffer)
    {
        this.game = game;
    	this.assets = assets;
        this.frameBuffer = frameBuffer;
        this.canvas = new Canvas(frameBuffer);

        // default paint
        paint = new Paint();
        // default paint (text)
        txtpaint = new Paint();
        // path used for polygons
        path = new Path();
        // path for static polygons
        spath = new Path();
        //  temp rect
        trect = new Rect();

        //  temp canvas objects
        tmppaint = new Paint();
        tmppath  = new Path();

        DashEffect   = null;
        lastuseddash = null;
    }

    /**
     * Loads an image from the asset manager, asking the decoder for the requested pixel format.
     */
    public Pixmap newPixmap(String fileName, PixmapFormat format) 	{
    	// RGB565 and ARGB4444 map to their Bitmap configs; any other format, including null, asks
    	// for ARGB_8888.
    	Bitmap.Config config = null;
    	if (format == PixmapFormat.RGB565)
    		config = Config.RGB_565;
    	else    	
    	if (format == PixmapFormat.ARGB4444)
    		config = Config.ARGB_4444;
    	else 
    		config = Config.ARGB_8888;
    	
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inPreferredConfig = config;
    	
        InputStream in = null;
        Bitmap bitmap = null;
        try 		{
            in = assets.open(fileName);
            bitmap = BitmapFactory.decodeStream(in, null, options);
            // A null result means the data could not be decoded; both this and an IOException from
            // open end in a RuntimeException naming the asset, and the finally block closes the
            // stream, ignoring errors from close.
            if (bitmap == null)
                throw new RuntimeException("Couldn't load bitmap from asset '"
                        + fileName + "'");
        } 		catch (IOException e) 		{
            throw new RuntimeException("Couldn't load bitmap from asset '"
                    + fileName + "'");
        } 		finally 		{
            if (in != null) 			{
                try 				{
                    in.close();
                } 				catch (IOException e) 				{
                }
            }
        }
    	
    	// The preferred config is only a request, so the returned format is read from the bitmap
    	// itself; any config other than RGB_565 or ARGB_4444, including null, is reported as
    	// ARGB8888.
    	if (bitmap.getConfig() == Config.RGB_565)
    		format = PixmapFormat.RGB565;
    	else
    	if (bitmap.getConfig() == Config.ARGB_4444)
    		format = PixmapFormat.ARGB4444;
    	else
    		format = PixmapFormat.ARGB8888;
    	
    	return new AndroidPixmap(bitmap, format);
    }

    /**
     * Same as the asset loader but decodes a resource id, which requires the Game object to also
     * be a Context or the cast throws.
     */
    public Pixmap newPixmap(int resid, PixmapFormat format)  {
    	Bitmap.Config config = null;
    	if (format == PixmapFormat.RGB565)
    		config = Config.RGB_565;
    	else    	
    	if (format == PixmapFormat.ARGB4444)
    		config = Config.ARGB_4444;
    	else 
    		config = Config.ARGB_8888;
    	
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inPreferredConfig = config;
    	
        Bitmap bitmap = null;

        bitmap = BitmapFactory.decodeResource(((Context)game).getResources(), resid, options);
        if (bitmap == null)
            throw new RuntimeException("Couldn't load bitmap from resource "
                    + resid );
    	
    	if (bitmap.getConfig() == Config.RGB_565)
    		format = PixmapFormat.RGB565;
    	else
    	if (bitmap.getConfig() == Config.ARGB_4444)
    		format = PixmapFormat.ARGB4444;
    	else
    		format = PixmapFormat.ARGB8888;
    	
    	return new AndroidPixmap(bitmap, format);
    }

    /**
     * Decodes with no options, so the decoder picks the config and the format is taken from the
     * result.
     */
    public Pixmap newPixmap(int resid) 	{

        Bitmap bitmap = null;

        bitmap = BitmapFactory.decodeResource(((Context)game).getResources(), resid);
        if (bitmap == null)
            throw new RuntimeException("Couldn't load bitmap from resource "
                    + resid );

        PixmapFormat format;
    	if (bitmap.getConfig() == Config.RGB_565)
    		format = PixmapFormat.RGB565;
    	else
    	if (bitmap.getConfig() == Config.ARGB_4444)
    		format = PixmapFormat.ARGB4444;
    	else
    		format = PixmapFormat.ARGB8888;
    	
    	return new AndroidPixmap(bitmap, format);
    }

    public void clear(int color) 	{
        // Only the RGB bytes are used and the fill is opaque: 0x80FF8000 gives red 255, green 128,
        // blue 0, and the 0x80 alpha byte is dropped.
        canvas.drawRGB((color & 0xff0000) >> 16,
                       (color & 0xff00)  >> 8,
                       (color & 0xff));
    }

    public void drawPixel(float x, float y){
        canvas.drawPoint(x, y, paint);
    }
    /**
     * After reset the paint fills, so this draws with the given color and default width.
     */
    public void drawPixel(float x, float y, int color){
        tmppaint.reset(); tmppaint.setColor(color);
        canvas.drawPoint(x, y, tmppaint);
    }

    public void drawCircle(float x, float y, float radius){
        canvas.drawCircle(x, y, radius, paint);
    }
    public void drawCircle(float x, float y, float radius, int color){
        tmppaint.reset(); tmppaint.setColor(color);
        canvas.drawCircle(x, y, radius, tmppaint);
    }
    /**
     * Draws only the outline, anti-aliased, at the given stroke width.
     */
    public void drawCircle(float x, float y, float radius, float strokewidth, int color){
        tmppaint.reset();
        tmppaint.setColor(color); tmppaint.setStyle(Paint.Style.STROKE);
        tmppaint.setAntiAlias(true); tmppaint.setStrokeWidth(strokewidth);
        canvas.drawCircle(x, y, radius, tmppaint);
    }

    /**
     * Canvas.drawLines reads four floats per segment (x0, y0, x1, y1); offset and count are
     * measured in floats, not segments.
     */
    public void drawLines(float[] pts){
        canvas.drawLines(pts, paint);
    }
    public void drawLines(float[] pts, int offset, int count){
        canvas.drawLines(pts, offset, count, paint);
    }
    public void drawLines(float[] pts, int color){
        tmppaint.reset();
        tmppaint.setColor(color);
        canvas.drawLines(pts, tmppaint);
    }

    /**
     * Draws whatever the caller built in path (or spath below) with the shared paint; nothing here
     * clears either path.
     */
    public void drawPolygon(){
        canvas.drawPath(path, paint);
    }
    public void drawSPolygon(){
        canvas.drawPath(spath, paint);
    }
    /**
     * pts holds interleaved x,y pairs; {0,0, 10,0, 10,10} gives three vertices, lines to (10,0)
     * and (10,10), and close returns to (0,0); a trailing odd value is ignored and at least two
     * floats are required.
     */
    public void drawPolygon(float[] pts, int color){
        this.tmppath.rewind();
        this.tmppath.moveTo(pts[0], pts[1]);
        for( int i = 1; i < pts.length / 2; i++ )
            this.tmppath.lineTo(pts[i * 2], pts[i * 2 + 1]);
        this.tmppath.close();

        tmppaint.reset(); tmppaint.setColor(color);
        canvas.drawPath(this.tmppath, tmppaint);
    }
    
    /**
     * Builds the same closed path as the filled overload but strokes its outline with
     * anti-aliasing.
     */
    public void drawPolygon(float[] pts, float strokewidth, int color) {
        this.tmppath.rewind();
        this.tmppath.moveTo(pts[0], pts[1]);
        for( int i = 1; i < pts.length / 2; i++ )
            this.tmppath.lineTo(pts[i * 2], pts[i * 2 + 1]);
        this.tmppath.close();

		tmppaint.reset(); 
		tmppaint.setColor(color);
		tmppaint.setStyle(Paint.Style.STROKE); 
		tmppaint.setAntiAlias(true); 
		tmppaint.setStrokeWidth(strokewidth);
	        canvas.drawPath(this.tmppath, tmppaint); 
    }  

	/**
	 * Strokes the caller-built shared path with a temporary paint, leaving the shared paint
	 * untouched.
	 */
	public void drawPolygon(float strokewidth, int color){
		tmppaint.reset(); 
		tmppaint.setColor(color); 
		tmppaint.setStyle(Paint.Style.STROKE); 
		tmppaint.setAntiAlias(true); 
		tmppaint.setStrokeWidth(strokewidth);		
		canvas.drawPath(path, tmppaint); 
	}
    
	/**
	 * Stroke width stays 0 after reset, which Android draws as a one-pixel hairline.
	 */
	public void drawLine(float x1, float y1, float x2, float y2, int color){		
		tmppaint.reset(); 
		tmppaint.setColor(color); 
		tmppaint.setStyle(Paint.Style.STROKE); 
		tmppaint.setAntiAlias(true); 
		canvas.drawLine(x1, y1, x2, y2, tmppaint);
	}
	public void drawLine(float x1, float y1, float x2, float y2, float strokewidth, int color){
		tmppaint.reset(); 
		tmppaint.setColor(color); 
		tmppaint.setStyle(Paint.Style.STROKE); 
		tmppaint.setAntiAlias(true); 
		tmppaint.setStrokeWidth(strokewidth);
		canvas.drawLine(x1, y1, x2, y2, tmppaint);
    }

  	/**
  	 * Draws a dashed line; intervals alternates on and off lengths as DashPathEffect expects,
  	 * starting at phase 0.
  	 */
  	public void drawLine(float x1, float y1, float x2, float y2, float strokewidth, float[] intervals, int color){		
		tmppaint.reset(); 
		tmppaint.setColor(color); 
		tmppaint.setStyle(Paint.Style.STROKE); 
		tmppaint.setAntiAlias(true); 
		tmppaint.setStrokeWidth(strokewidth);		

		// update effect object, if intervals differ from those used previously 
		if (lastuseddash != intervals)
		{
			// Compared by reference: a different array with equal values rebuilds the effect,
			// while the same array edited in place keeps the effect built earlier.
			lastuseddash = intervals;
			DashEffect = new DashPathEffect (lastuseddash, 0.f);
		}

		tmppaint.setPathEffect(DashEffect);			
				
		// The line is drawn as a path because the dash effect is applied to the path's outline.
		tmppath.rewind();
		tmppath.moveTo(x1, y1);
        	tmppath.lineTo(x2, y2);
        	tmppath.close();
        				
		canvas.drawPath(tmppath, tmppaint);
    } 
    
    public void drawRect(float x, float y, float width, float height, int color){
        tmppaint.reset();
        tmppaint.setColor(color);
        tmppaint.setStyle(Style.FILL);
        // Right and bottom are inclusive corners here: x=0, width=10 gives right=9.
        canvas.drawRect(x, y, x+width-1, y+height-1, tmppaint);
    }
   
   public void drawRect(float x, float y, float width, float height, float strokewidth, int color){
        tmppaint.reset();
        tmppaint.setColor(color);
	    tmppaint.setAntiAlias(true);
        tmppaint.setStyle(Style.STROKE);
	    tmppaint.setStrokeWidth(strokewidth);
        canvas.drawRect(x, y, x+width-1, y+height-1, tmppaint);
    }

    /**
     * These rects are reused on every call. Source and destination have the same size, so the
     * region is drawn unscaled. Right and bottom are exclusive: srcX=16 with width=16 gives
     * right=32, so all 16 columns are copied.
     */
    Rect srcRect = new Rect();
    Rect dstRect = new Rect();
    /**
     * The cast requires a Pixmap created by this class; srcRect and dstRect are shared fields, so
     * each call overwrites them.
     */
    public void drawPixmap(Pixmap pixmap, int dstX, int dstY, int srcX, int srcY, int width, int height) 	{
        srcRect.left = srcX;
        srcRect.top = srcY;
        srcRect.right = srcX + width;
        srcRect.bottom = srcY + height;

        dstRect.left = dstX;
        dstRect.top = dstY;
        dstRect.right = dstX + width;
        dstRect.bottom = dstY + height;

        canvas.drawBitmap(((AndroidPixmap)pixmap).bitmap, srcRect, dstRect, null);
    }
    
    /**
     * Draws the whole bitmap unscaled with its top-left corner at x, y.
     */
    public void drawPixmap(Pixmap pixmap, int x, int y) 	{
        canvas.drawBitmap(((AndroidPixmap)pixmap).bitmap, x, y, null);
    }

    Matrix rotmtrx = new Matrix();
    /**
     * alpha is a rotation angle in degrees; the pivot is the image center, e.g. a 64x32 image at
     * (100,50) turns about (132,66), with integer division for odd sizes.
     */
    public void drawPixmap(Pixmap pixmap, int x, int y, float alpha){
        rotmtrx.reset();
        rotmtrx.setTranslate(x, y);
        rotmtrx.postRotate(alpha, x + pixmap.getWidth()/2, y+pixmap.getHeight()/2);
        canvas.drawBitmap( ((AndroidPixmap)pixmap).bitmap, rotmtrx, null);
    }


    /**
     * Sets up txtpaint completely before drawing, so this call does not depend on earlier text
     * settings.
     */
    public void drawText(String text, float x_pos, float y_pos, float txtsize, boolean bold, int argbColor){
        txtpaint.reset();
        txtpaint.setStyle(Style.FILL);
        txtpaint.setTextSize(txtsize);
        txtpaint.setFakeBoldText(bold);
        txtpaint.setColor(argbColor);
        txtpaint.setTextAlign(Paint.Align.LEFT);
        txtpaint.setAntiAlias(true);
        txtpaint.setDither(false);
        canvas.drawText(text, x_pos, y_pos, txtpaint);
    }
    /**
     * Draws with txtpaint as the last full drawText call left it, or with default settings if none
     * was made.
     */
    public void drawText(String text, float x_pos, float y_pos){
        canvas.drawText(text, x_pos, y_pos, txtpaint);
    }

    public int getWidth(){
        return frameBuffer.getWidth();
    }

    public int getHeight(){
        return frameBuffer.getHeight();
    }
    
    /**
     * These transforms stack onto the canvas matrix and affect every later draw until
     * RestoreTransform undoes them.
     */
    public void SetTranslate(float dx, float dy) {
    	canvas.translate(dx, dy);
    }
    
    public void SetScale(float sx, float sy) {
    	canvas.scale(sx, sy);
    }

    public void SetScale(float sx, float sy, float px, float py) {
    	canvas.scale(sx, sy, px, py);
    }
    
    public void SetRotate(float degrees, float px, float py) {
    	canvas.rotate(degrees, px, py);    	
    }
    
    public void SetRotate(float degrees) {
    	canvas.rotate(degrees);    	
    }    

    /**
     * Each save pushes the current matrix and clip; pair it with one RestoreTransform to return to
     * that state.
     */
    public void SaveTransform() {
    	canvas.save();
    }    

    public void RestoreTransform() {
    	canvas.restore();
    }    
    
    /**
     * A new Canvas starts with no transform, so any transforms set on the previous canvas are
     * lost; a null buffer leaves the old canvas in place.
     */
    public void setframeBuffer(Bitmap fb)
    {
         this.frameBuffer = fb;
         if(this.frameBuffer != null)
             this.canvas = new Canvas(this.frameBuffer);
    }

}
