package com.cyteren.gamefrmwrk;

import com.cyteren.taider.taiderLocation;

import java.util.List;

/**
 * Input of the current frame: touch and key events, and the location and trace of the
 * location handler.
 */
public interface Input {

	/**
	 * A touch: type 0 down, 1 up, 2 dragged; touchcount is the number of fingers that were down
	 * before the event.
	 */
	public static class TouchEvent {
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

	public List<KeyEvent> getKeyEvents();

	public List<TouchEvent> getTouchEvents();

	public taiderLocation getCurrentLocation();

	public void setTraceParameters(String filepath, String description, String tripname, int recordinterval_meters);

	public boolean StartTrace();

	public boolean StopTrace();

	public long getTraceFileLength();

	public boolean isTraceActive();

	public boolean clearTrace();

	public boolean exportTrace(String format, String filename, boolean overwrite);

	public String exportedFileAbsPath(String format, String filename, boolean overwrite);

	public void setLogFake(float lat, float lon);
}
