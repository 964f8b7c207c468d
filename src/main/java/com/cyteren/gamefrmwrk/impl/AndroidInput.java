/*
 * Presents keyboard, multitouch, accelerometer and compass input, plus location and trace
 * recording, behind the framework's Input interface. The constructor creates one handler per input
 * source and each method forwards to the matching handler. Location and trace calls go through the
 * static LocationLoader.locHandler, read again on every call; when it is null they return false,
 * null, 0 or an empty string and do nothing. StopTrace, isTraceActive and setLogFake call static
 * LocationHandler methods instead, with no null check.
 */
package com.cyteren.gamefrmwrk.impl;

import android.content.Context;
import android.view.View;

import com.cyteren.gamefrmwrk.Input;
import com.cyteren.taider.taiderLocation;

import java.util.List;

public class AndroidInput implements Input {
    AccelerometerHandler accelHandler;
    KeyboardHandler keyHandler;
    TouchHandler touchHandler;
    CompassHandler compHandler;

    /**
     * All handlers are built here from the same context and view; the compass handler looks up its
     * sensor at construction.
     */
    public AndroidInput(Context context, View view, float scaleX, float scaleY)
    {
        accelHandler = new AccelerometerHandler(context);
        keyHandler   = new KeyboardHandler(view);
        compHandler  = new CompassHandler(context);

        // scaleX and scaleY go to the touch handler with the view; getTouchX and getTouchY return
        // whatever that handler computes from them.
        touchHandler = new MultiTouchHandler(view, scaleX, scaleY);
    }

    public boolean isKeyPressed(int keyCode)
    {
        return keyHandler.isKeyPressed(keyCode);
    }

    public boolean isTouchDown(int pointer)
    {
        return touchHandler.isTouchDown(pointer);
    }

    public int getTouchX(int pointer)
    {
        return touchHandler.getTouchX(pointer);
    }
    public int getTouchY(int pointer)
    {
        return touchHandler.getTouchY(pointer);
    }

    public float getAccelX()
    {
        return accelHandler.getAccelX();
    }
    public float getAccelY()
    {
        return accelHandler.getAccelY();
    }
    public float getAccelZ()
    {
        return accelHandler.getAccelZ();
    }

    public List<TouchEvent> getTouchEvents()
    {
        return touchHandler.getTouchEvents();
    }
    public List<KeyEvent> getKeyEvents()
    {
        return keyHandler.getKeyEvents();
    }

    /**
     * The mode is passed to the compass handler as the sensor rate; it unregisters any running
     * listener first, clears the readiness flags and returns whether registration succeeded.
     */
    public boolean StartComp(int mode)
    {
    	return compHandler.StartComp(mode);
    }
    public boolean StopComp()
    {
    	return compHandler.StopComp();
    }
    public boolean isCompActive()
    {
    	return compHandler.isCompActive();
    }
    /**
     * True only after the listener is registered and both a reading and an accuracy report have
     * arrived since the last start.
     */
    public boolean isCompReady()
    {
    	return compHandler.isCompReady();
    }
    public float getCompYaw()
    {
        return compHandler.getCompYaw();
    }
    public float getCompPitch()
    {
        return compHandler.getCompPitch();
    }
    public float getCompRoll()
    {
        return compHandler.getCompRoll();
    }
    public int getCompAccuracy()
    {
    	return compHandler.getCompAccuracy();
    }

    /**
     * Forwards the requested mode to the accelerometer handler and returns its result.
     */
    public boolean StartAccel(int mode)
    {
    	return accelHandler.StartAccel(mode);
    }
    public boolean StopAccel()
    {
    	return accelHandler.StopAccel();
    }
    public boolean isAccelActive()
    {
    	return accelHandler.isAccelActive();
    }
    public boolean isAccelReady()
    {
    	return accelHandler.isAccelReady();
    }


    public int getAccelAccuracy()
    {
    	return accelHandler.getAccelAccuracy();
    };

    /**
     * Nothing is cached here, so a location handler assigned after this object is built is picked
     * up on the next call.
     */
    public boolean StartLocProvider(long minTime, float minDistance) {
        if( com.cyteren.taider.LocationLoader.locHandler != null )
            return com.cyteren.taider.LocationLoader.locHandler.StartLocProvider( minTime, minDistance);
        return false;
    }
    // returns current location
    public taiderLocation getCurrentLocation() {
        if( com.cyteren.taider.LocationLoader.locHandler != null )
            return com.cyteren.taider.LocationLoader.locHandler.getCurrentLocation();
        return null;
    }
    public boolean isLocProviderActive() {
        if( com.cyteren.taider.LocationLoader.locHandler != null )
            return com.cyteren.taider.LocationLoader.locHandler.isLocProviderActive();
        return false;
    }
    public boolean isLocGpsProviderActive() {
        if( com.cyteren.taider.LocationLoader.locHandler != null )
            return com.cyteren.taider.LocationLoader.locHandler.isLocGpsProviderActive();
        return false;
    }
    public boolean isLocNetProviderActive() {
        if( com.cyteren.taider.LocationLoader.locHandler != null )
            return com.cyteren.taider.LocationLoader.locHandler.isLocNetProviderActive();
        return false;
    }
    // Set path specified by filepath as the output file for record operation
    public void setTraceParameters(String filepath, String description, String tripname, int recordinterval_meters) {
        // With no location handler the trace parameters are dropped, not stored for later.
        if( com.cyteren.taider.LocationLoader.locHandler != null )
            com.cyteren.taider.LocationLoader.locHandler.setTraceParameters(filepath, description, tripname, recordinterval_meters);
    }


    public boolean StartTrace() {
        if( com.cyteren.taider.LocationLoader.locHandler != null )
            return com.cyteren.taider.LocationLoader.locHandler.StartTrace();
        return false;
    }
    /**
     * Goes through a static method on LocationHandler, so it runs even when
     * LocationLoader.locHandler is null.
     */
    public boolean StopTrace() {
        return LocationHandler.StopTrace();
    }
    public long getTraceFileLength() {
        if( com.cyteren.taider.LocationLoader.locHandler != null )
            return com.cyteren.taider.LocationLoader.locHandler.getTraceFileLength();
        return 0;
    }

    public boolean isTraceActive() {
        return LocationHandler.isTraceActive();
    }

    public boolean clearTrace(){
        if( com.cyteren.taider.LocationLoader.locHandler != null )
            return com.cyteren.taider.LocationLoader.locHandler.clearTrace();
        return false;
    };

    public boolean exportTrace(String format, String filename, boolean overwrite) {
        if( com.cyteren.taider.LocationLoader.locHandler != null )
            return com.cyteren.taider.LocationLoader.locHandler.exportTrace(format, filename, overwrite);
        return false;
    };

    /**
     * An empty string, not null, signals that no location handler exists.
     */
    public String exportedFileAbsPath(String format, String filename, boolean overwrite) {
        if( com.cyteren.taider.LocationLoader.locHandler != null )
            return com.cyteren.taider.LocationLoader.locHandler.exportedFileAbsPath(format, filename, overwrite);
        return "";
    };

    public long getTracedPointsCount() {
        if( com.cyteren.taider.LocationLoader.locHandler != null )
            return com.cyteren.taider.LocationLoader.locHandler.getTracedPointsCount();
        return 0;
    }

    /**
     * Forwards the coordinates to the static LocationHandler method without checking for a
     * location handler.
     */
    public void setLogFake(float lat, float lon) {
        LocationHandler.setLogFake( lat, lon );
    }

}
