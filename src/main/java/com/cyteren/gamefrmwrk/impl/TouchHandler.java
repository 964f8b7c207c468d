/*
 * Touch listener contract the game polls: per-pointer down state and position, plus a batch of
 * queued touch events.
 */
package com.cyteren.gamefrmwrk.impl;

import android.view.View;

import com.cyteren.gamefrmwrk.Input;

import java.util.List;

interface TouchHandler extends View.OnTouchListener {
	public boolean isTouchDown(int pointer);

	public int getTouchX(int pointer);

	public int getTouchY(int pointer);

	public List<Input.TouchEvent> getTouchEvents();
}
