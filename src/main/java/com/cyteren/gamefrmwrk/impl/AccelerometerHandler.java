package com.cyteren.gamefrmwrk.impl;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Keeps the latest accelerometer reading; values mean something only once isAccelReady returns
 * true.
 */
class AccelerometerHandler implements SensorEventListener {
	private float accelX;
	private float accelY;
	private float accelZ;
	private int accuracy;
	private final Sensor sensor;
	private final SensorManager manager;
	private boolean active;
	private boolean acquired;
	private boolean accuracyacquired;

	public AccelerometerHandler(final Context context) {

		manager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		// Falls back to the default sensor; sensor can still be null, and then StartAccel never
		// activates.
		if (manager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() != 0) {
			sensor = manager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
		}
		else {
			sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
	}

	@Override
	public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
		this.accuracy = accuracy;
		accuracyacquired = true;
	}

	@Override
	public void onSensorChanged(final SensorEvent event) {
		// Android reports acceleration on x, y and z in m/s^2.
		accelX = event.values[0];
		accelY = event.values[1];
		accelZ = event.values[2];
		acquired = true;
	}

	/**
	 * Always re-registers, so flags from an earlier run are cleared; returns whether the listener
	 * is now registered.
	 */
	public boolean StartAccel(final int delay) {

		if(active)
			StopAccel();

		if (!active) {
			accuracyacquired = false;
			acquired = false;
			if(sensor != null)
				active = manager.registerListener(this, sensor, delay);
		}
		return(active);
	}

	public boolean StopAccel() {

		accuracyacquired = false;
		acquired = false;
		if (active) {
			manager.unregisterListener(this, sensor);
			active = false;
		}
		return(active);
	}

	public boolean isAccelActive() {

		return(active);
	}

	public boolean isAccelReady() {

		// Needs both a reading and an accuracy report since the last start.
		return(active && acquired && accuracyacquired);
	}

	public float getAccelX() {

		return accelX;
	}

	public float getAccelY() {

		return accelY;
	}

	public float getAccelZ() {

		return accelZ;
	}

	public int getAccelAccuracy() {

		return accuracy;
	}
}
