package com.cyteren.gamefrmwrk;

import com.cyteren.taider.taiderLocation;

import java.util.List;

/**
 * Input of the current frame: touch and key events, sensors, and the location and trace of the
 * location handler.
 */
public interface Input {

	/**
	 * A touch: type 0 down, 1 up, 2 dragged; touchcount is the number of fingers that were down
	 * before the event.
	 */
	public static class TouchEvent {
		public static final int TOUCH_DOWN = 0;
		public static final int TOUCH_UP = 1;
		public static final int TOUCH_DRAGGED = 2;

		public int type;
		public int x, y;
		public int pointer;
		public int touchcount;
		public long timestamp;
	}

	public static class KeyEvent {
		public static final int KEY_DOWN = 0;
		public static final int KEY_UP = 1;

		public int type;
		public int keyCode;
		public char keyChar;
	}

	public boolean isKeyPressed(int keyCode);

	public boolean isTouchDown(int pointer);

	public int getTouchX(int pointer);

	public int getTouchY(int pointer);

	public float getAccelX();

	public float getAccelY();

	public float getAccelZ();

	public List<KeyEvent> getKeyEvents();

	public List<TouchEvent> getTouchEvents();

	public boolean StartComp(int mode);

	public boolean StopComp();

	public boolean isCompActive();

	public boolean isCompReady();

	public float getCompYaw();

	public float getCompPitch();

	public float getCompRoll();

	public int getCompAccuracy();

	public boolean StartAccel(int mode);

	public boolean StopAccel();

	public boolean isAccelActive();

	public boolean isAccelReady();

	public int getAccelAccuracy();

	public boolean StartLocProvider(long minTime, float minDistance);

	public taiderLocation getCurrentLocation();

	public boolean isLocProviderActive();

	public boolean isLocGpsProviderActive();

	public boolean isLocNetProviderActive();

	public void setTraceParameters(String filepath, String description, String tripname, int recordinterval_meters);

	public boolean StartTrace();

	public boolean StopTrace();

	public long getTraceFileLength();

	public boolean isTraceActive();

	public boolean clearTrace();

	public boolean exportTrace(String format, String filename, boolean overwrite);

	public String exportedFileAbsPath(String format, String filename, boolean overwrite);

	public long getTracedPointsCount();

	public void setLogFake(float lat, float lon);
}
