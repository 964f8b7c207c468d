package com.cyteren.gamefrmwrk.impl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cyteren.gamefrmwrk.Screen;

/**
 * The render thread: each pass calls the current screen's update and present with the seconds
 * elapsed since the last pass, then draws the frame buffer onto the surface when the surface is
 * valid. Without a valid surface the screens keep running; only the drawing is skipped.
 */
public class AndroidFastRenderView extends SurfaceView implements Runnable {
	/**
	 * Pause between passes while the surface is not valid, so the thread does not spin.
	 */
	private static final long NO_SURFACE_SLEEP_MS = 16;

	AndroidGame game;
	Bitmap framebuffer;
	Thread renderThread = null;
	SurfaceHolder holder;
	volatile boolean running = false;
	private final Rect dstRect = new Rect();

	public AndroidFastRenderView(AndroidGame game, Bitmap framebuffer) {
		super(game);
		this.game = game;
		this.framebuffer = framebuffer;
		this.holder = getHolder();
	}

	/**
	 * Starts the render thread; calling it while running does nothing.
	 */
	public void resume() {
		if (running)
			return;
		running = true;
		renderThread = new Thread(this, "taiderRenderThread");
		renderThread.start();
	}

	@Override
	public void run() {
		long startTime = System.nanoTime();
		while (running) {
			float deltaTime = (System.nanoTime() - startTime) / 1000000000.0f;
			startTime = System.nanoTime();

			Screen screen = game.getCurrentScreen();
			if (screen != null) {
				screen.update(deltaTime, false);
				screen.present(deltaTime, false);
			}

			Bitmap fb = framebuffer;
			android.view.Surface surface = holder.getSurface();
			if (fb != null && surface != null && surface.isValid()) {
				Canvas canvas = holder.lockCanvas();
				if (canvas != null) {
					canvas.getClipBounds(dstRect);
					canvas.drawBitmap(fb, null, dstRect, null);
					holder.unlockCanvasAndPost(canvas);
				}
			} else {
				try {
					Thread.sleep(NO_SURFACE_SLEEP_MS);
				} catch (InterruptedException e) {
					// the loop checks running
				}
			}
		}
	}

	/**
	 * Stops the render thread and waits until its current pass has ended.
	 */
	public void pause() {
		running = false;
		if (renderThread == null)
			return;
		while (true) {
			try {
				renderThread.join();
				break;
			} catch (InterruptedException e) {
				// retry
			}
		}
		renderThread = null;
	}

	public void setframeBuffer(Bitmap fb) {
		this.framebuffer = fb;
	}
}
