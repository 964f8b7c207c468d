package com.cyteren.gamefrmwrk.impl;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the orientation sensor and stores values[0], values[1] and values[2] as yaw, pitch
 * and roll. These fields are written by sensor callbacks and read by the game.
 */
class CompassHandler implements SensorEventListener {
    private final Sensor sensor;
    private final SensorManager manager;
    private float yaw;
    private float pitch;
    private float roll;
    private int accuracy;
    private boolean active;
    private boolean accuracyacquired;
    private boolean acquired;

    public CompassHandler(Context context) {
        manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        // If the device has no orientation sensor, sensor stays null and StartComp returns false.
        if (manager.getSensorList(Sensor.TYPE_ORIENTATION).size() != 0)
            sensor = manager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        else
            sensor = manager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        this.accuracy = accuracy;
        accuracyacquired = true;
    }

    public void onSensorChanged(SensorEvent event) {
        yaw    = event.values[0];
        pitch  = event.values[1];
        roll   = event.values[2];
        acquired = true;
    }

    /**
     * Any existing registration is stopped first, so a restart clears the acquired flags.
     * frequency is passed to SensorManager as the sampling rate.
     */
    public boolean StartComp(int frequency) {
    	
        // turn off active listener, in case it is on
    	if( this.active )
    		this.StopComp();
    	
        if( !this.active ) {
            // reset accurancy and acquired 
            this.accuracyacquired = false;
            this.acquired = false;

            // register compass sensor
            if (sensor != null) {
                this.active = manager.registerListener(this, sensor, frequency);
            }
        }
     return this.active;
    }

    /**
     * Always returns false. The acquired flags are cleared even when the listener was not active.
     */
    public boolean StopComp() {

    	// reset accurancy and acquisition values
        this.accuracyacquired = false;
        this.acquired = false;

        // if sensor is active, release it
        if( this.active ) {
        	
        	// unregister sensor, reset flags 
        	manager.unregisterListener(this, sensor);
        	this.active = false;
		}
        return this.active;
    }

    // return operational state
    public boolean isCompActive() {
    	return this.active;
    }

    // sensor is ready if these following conditions are met:
    // 1. sensor is activated by StartComp, 2. sensor was able to "hear", 3.accuracy was reported 
    public boolean isCompReady() {
    	// Ready only after both callbacks have fired since the latest StartComp.
    	if( this.active && this.acquired && this.accuracyacquired )
    		return true;
    	return false;
    }

    // Get sensor values
    public float getCompYaw() {
        return yaw;
    }
    public float getCompPitch() {
        return pitch;
    }
    public float getCompRoll() {
        return roll;
    }
    public int getCompAccuracy() {
    	return accuracy;
    }
}
