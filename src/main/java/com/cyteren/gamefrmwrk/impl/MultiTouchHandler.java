/*
 * Turns Android touch callbacks into pooled TouchEvent objects and per-slot touch state for up to
 * two pointers. onTouch is registered on the view in the constructor. It queues each change in
 * touchEventsBuffer and updates isTouched, touchX, touchY and id for the slot at the pointer's
 * index. getTouchEvents hands the queued events to the game and recycles the previous batch. Every
 * public method locks on the handler, so onTouch and the polling methods can run on different
 * threads, and coordinates are multiplied by scaleX and scaleY, then truncated to ints.
 */
package com.cyteren.gamefrmwrk.impl;

import android.view.MotionEvent;
import android.view.View;

import com.cyteren.gamefrmwrk.Input;
import com.cyteren.gamefrmwrk.Pool;

import java.util.ArrayList;
import java.util.List;

/**
 * Main Code for multitouch
 */
class MultiTouchHandler implements TouchHandler {
	/**
	 * Only pointer indices 0 and 1 get a slot; onTouch never reads a third finger at index 2, so
	 * that finger produces no events.
	 */
	private static final int MAX_TOUCHPOINTS = 2;

	boolean[] isTouched;

	int[] touchX;

	int[] touchY;

	/**
	 * Pointer id held in each slot, or -1 when free; getIndex searches it to map a pointer id back
	 * to a slot. The array starts as zeros, so before the first event pointer id 0 maps to slot 0,
	 * which reads as not down at 0,0.
	 */
	int[] id;
    float scaleX;
    float scaleY;

	Pool<Input.TouchEvent> touchEventPool;

	/**
	 * touchEvents is the batch last returned by getTouchEvents; touchEventsBuffer collects the
	 * events from onTouch until the next call.
	 */
	List<Input.TouchEvent> touchEvents = new ArrayList<Input.TouchEvent>();
	List<Input.TouchEvent> touchEventsBuffer = new ArrayList<Input.TouchEvent>();
	int DragMoveDX;
	int DragMoveDY;

	public MultiTouchHandler(View view, float scaleX, float scaleY) {
		isTouched = new boolean[MAX_TOUCHPOINTS];
		touchX = new int[MAX_TOUCHPOINTS];
		touchY = new int[MAX_TOUCHPOINTS];
		id = new int[MAX_TOUCHPOINTS];


        Pool.PoolObjectFactory<Input.TouchEvent> factory = new Pool.PoolObjectFactory<Input.TouchEvent>() {
            @Override
            public Input.TouchEvent createObject() {
                return new Input.TouchEvent();
            }
        };
        // Events are taken from this pool in onTouch and handed back to it in getTouchEvents.
        touchEventPool = new Pool<Input.TouchEvent>(factory, 100);
		view.setOnTouchListener(this);

		this.scaleX = scaleX;
		this.scaleY = scaleY;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		synchronized (this) {
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			// For example, an action of 0x0105 gives action 5 (ACTION_POINTER_DOWN) and
			// pointerIndex (0x0105 & 0xff00) >> 8 = 1.
			int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			int pointerCount = event.getPointerCount();
			int activethreads = 0;

			for (int i = 0; i < MAX_TOUCHPOINTS; i++) {

				if (isTouched[i]) {
					activethreads++; // count points touched before this event
				}
			}

			for (int i = 0; i < MAX_TOUCHPOINTS; i++) {
				// A slot with no pointer at its index in this event is freed at once, so a
				// single-finger event frees slot 1.
				if (i >= pointerCount) {
					isTouched[i] = false;
					id[i] = -1;
					continue;
				}
                int dPointerID = event.getPointerId(i);

                // ACTION_MOVE reports every pointer and ACTION_CANCEL releases every pointer; other
                // actions produce one event for the pointer that changed.
                if(event.getAction() != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_CANCEL && i != pointerIndex)
                {
					continue;
				}

				Input.TouchEvent touchEvent;
				switch (action) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					touchEvent = touchEventPool.newObject();
					touchEvent.timestamp = System.currentTimeMillis();
					// touchcount holds the number of slots down before this event, so the first
					// finger down reports 0 and a second finger reports 1.
					touchEvent.touchcount = activethreads;

					touchEvent.type = 0; // touch down
					touchEvent.pointer = dPointerID;
					// The raw coordinate is scaled and truncated; for example, x 300.8 with scaleX
					// 0.5 gives 150.
					touchEvent.x = touchX[i] = (int) (event.getX(i) * scaleX);
					touchEvent.y = touchY[i] = (int) (event.getY(i) * scaleY);

					isTouched[i] = true;
					id[i] = dPointerID;
					touchEventsBuffer.add(touchEvent);
					break;
				// ACTION_UP falls through, so up, cancel and pointer up all emit a type 1 event
				// and free the slot.
				case MotionEvent.ACTION_UP:

				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_POINTER_UP:
					touchEvent = touchEventPool.newObject();
					touchEvent.timestamp = System.currentTimeMillis();
					touchEvent.touchcount = activethreads;

					touchEvent.type = 1; // touch up
					touchEvent.pointer = dPointerID;
					touchEvent.x = touchX[i] = (int) (event.getX(i) * scaleX);
					touchEvent.y = touchY[i] = (int) (event.getY(i) * scaleY);

					isTouched[i] = false;
					id[i] = -1;
					touchEventsBuffer.add(touchEvent);
					break;
				case MotionEvent.ACTION_MOVE:
					touchEvent = touchEventPool.newObject();
					touchEvent.timestamp = System.currentTimeMillis();
					touchEvent.touchcount = activethreads;

					touchEvent.type = 2; // touch dragged
					touchEvent.pointer = dPointerID;
					touchEvent.x = touchX[i] = (int)(event.getX(i) * scaleX);
					touchEvent.y = touchY[i] = (int)(event.getY(i) * scaleY);
					isTouched[i] = true;
					id[i] = dPointerID;
					touchEventsBuffer.add(touchEvent);

					break;
				}
			}

		}

		// Returning true consumes the event, so the view keeps delivering the rest of the gesture
		// to this listener.
		return true;
	}

	@Override
	public boolean isTouchDown(int pointer) {
		synchronized (this) {
			int index = getIndex(pointer);
			// A pointer id held by no slot gives -1 and reads as not down.
			if (index < 0 || index >= MAX_TOUCHPOINTS)
				return false;
			else {
				return isTouched[index];
			}
		}
	}

	@Override
	public int getTouchX(int pointer) {
		synchronized (this) {
			int index = getIndex(pointer);
			// An unknown pointer id gives coordinate 0 rather than an error.
			if (index < 0 || index >= MAX_TOUCHPOINTS)
				return 0;
			else
				return touchX[index];
		}
	}

	@Override
	public int getTouchY(int pointer) {
		synchronized (this) {
			int index = getIndex(pointer);
			if (index < 0 || index >= MAX_TOUCHPOINTS)
				return 0;
			else
				return touchY[index];
		}
	}

	@Override
	public List<Input.TouchEvent> getTouchEvents() {
		synchronized (this) {
			// The previous batch goes back to the pool here, so a caller must finish with the
			// returned list before calling again. The same list object is cleared and refilled on
			// each call.
			int len = touchEvents.size();
			for (int i = 0; i < len; i++)
				touchEventPool.free(touchEvents.get(i));
			touchEvents.clear();
			touchEvents.addAll(touchEventsBuffer);
			touchEventsBuffer.clear();
			return touchEvents;
		}
	}

	/**
	 * Linear search over the slots; returns the first slot holding the pointer id, or -1.
	 */
	private int getIndex(int pointerId) {
		for (int i = 0; i < MAX_TOUCHPOINTS; i++) {
			if (id[i] == pointerId) {
				return i;
			}
		}
		return -1;
	}


} // end of class MultiTouchHandler
