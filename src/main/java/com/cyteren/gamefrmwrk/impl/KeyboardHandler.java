/*
 * Records each key action from the view into a buffer under the handler's lock and keeps a per-key
 * pressed table. getKeyEvents moves the buffered events into the list it returns, first giving the
 * previous batch's events back to the pool.
 */
package com.cyteren.gamefrmwrk.impl;

import android.view.View;

import com.cyteren.gamefrmwrk.Input;
import com.cyteren.gamefrmwrk.Pool;

import java.util.ArrayList;
import java.util.List;

/**
 * Key listener of the render view; double-buffers key events like MultiTouchHandler does touches.
 */
class KeyboardHandler implements View.OnKeyListener {
	/**
	 * Indexed by key code, covering codes 0 to 127.
	 */
	boolean[] pressedKeys = new boolean[128];
	Pool<Input.KeyEvent> keyEventPool;
	List<Input.KeyEvent> keyEventsBuffer = new ArrayList<Input.KeyEvent>();
	List<Input.KeyEvent> keyEvents = new ArrayList<Input.KeyEvent>();

	public KeyboardHandler(View view) {
		Pool.PoolObjectFactory<Input.KeyEvent> factory = new Pool.PoolObjectFactory<Input.KeyEvent>() {
			@Override
			public Input.KeyEvent createObject() {
				return new Input.KeyEvent();
			}
		};
		// At most 100 freed events are kept for reuse; any beyond that are dropped.
		keyEventPool = new Pool<Input.KeyEvent>(factory, 100);
		view.setOnKeyListener(this);
		// Focus lets key events reach this listener even on a touch device.
		view.setFocusableInTouchMode(true);
		view.requestFocus();
	}

	@Override
	public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
		// Multiple-key events carry no single key; they are left to the view.
		if (event.getAction() == android.view.KeyEvent.ACTION_MULTIPLE)
			return false;

		synchronized (this) {
			Input.KeyEvent keyEvent = keyEventPool.newObject();
			keyEvent.keyCode = keyCode;
			// getUnicodeChar gives 0 for keys that have no character.
			keyEvent.keyChar = (char) event.getUnicodeChar();
			if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
				keyEvent.type = Input.KeyEvent.KEY_DOWN;
				// Only codes 1 to 126 update the table.
				if (keyCode > 0 && keyCode < 127)
					pressedKeys[keyCode] = true;
			}
			if (event.getAction() == android.view.KeyEvent.ACTION_UP) {
				keyEvent.type = Input.KeyEvent.KEY_UP;
				if (keyCode > 0 && keyCode < 127)
					pressedKeys[keyCode] = false;
			}
			keyEventsBuffer.add(keyEvent);
		}
		// The back and menu keys stay with the activity.
		return false;
	}

	public boolean isKeyPressed(int keyCode) {
		// Codes outside the table give false instead of an index error; for example, 200 gives
		// false.
		if (keyCode < 0 || keyCode > 127)
			return false;
		return pressedKeys[keyCode];
	}

	public List<Input.KeyEvent> getKeyEvents() {
		synchronized (this) {
			// The events returned last time go back to the pool here, so a list from an earlier
			// call is only valid until the next call.
			int len = keyEvents.size();
			for (int i = 0; i < len; i++)
				keyEventPool.free(keyEvents.get(i));
			keyEvents.clear();
			keyEvents.addAll(keyEventsBuffer);
			keyEventsBuffer.clear();
			// The same list object is returned on every call.
			return keyEvents;
		}
	}
}
