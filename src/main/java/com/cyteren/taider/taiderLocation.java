/*
 * Holds one location fix: position, bearing, speed, accuracy, provider, satellite count, three
 * sequence counters and a time, all stored as passed behind plain getters and setters. The
 * constructor also computes, once, the Map cell for the position offset by LocationHandler's
 * Logfake deltas, and starts the pending-file flag as false for callers to toggle.
 */
package com.cyteren.taider;

import com.cyteren.gamefrmwrk.impl.LocationHandler;
import com.cyteren.taider.map.Map;

public class taiderLocation 
{
	private	float   					CurrentLocX;
	private	float						CurrentLocY;
	private float   					CurrentLocBearing;
	private float   					CurrentLocSpeed;
	private	float   					CurrentLocAccuracy;
	/**
	 * The constructor overwrites this default with its argument unchecked, so the field can end up
	 * null.
	 */
	private	String  					CurrentLocProvider = "";
	private	int 						CurrentLocSatellites;
	/**
	 * Seq, GpsSeq and NetSeq are separate counters copied from the constructor without any check
	 * on their order or range.
	 */
	private	long						CurrentLocSeq;
	private	long						CurrentLocGpsSeq;
	private	long						CurrentLocNetSeq;
	private	long						CurrentLocTime;
	private	int							TraceCellNumber;
	private	boolean						pendingFileFlag;
	
	public taiderLocation(float Xvar, float Yvar, float Bearing, float Speed, float Accuracy, String Provider, int Satellites, long Seq, long GpsSeq, long NetSeq, long Time)
	{
		CurrentLocX=Xvar;
		CurrentLocY=Yvar;
		CurrentLocBearing = Bearing;
		CurrentLocSpeed = Speed;
		CurrentLocAccuracy = Accuracy;
		CurrentLocProvider = Provider;
		CurrentLocSatellites = Satellites;
		CurrentLocSeq = Seq; 
		CurrentLocGpsSeq = GpsSeq;
		CurrentLocNetSeq = NetSeq;
		CurrentLocTime = Time;
		
		// The lookup uses the shifted coordinates, not the stored ones; e.g. X=10 with a delta of
		// 2 looks up the cell for 12 while getCurrentLocX still returns 10.
		TraceCellNumber = Map.CellNumberForXY(CurrentLocX+LocationHandler.getLogfakeDeltaX(),CurrentLocY+LocationHandler.getLogfakeDeltaY());
		
		pendingFileFlag = false;
	}

	public float getCurrentLocX() {
		return CurrentLocX;
	}

	/**
	 * Changing X or Y later leaves TraceCellNumber at the cell computed in the constructor.
	 */
	public void setCurrentLocX(float currentLocX) {
		CurrentLocX = currentLocX;
	}

	public float getCurrentLocY() {
		return CurrentLocY;
	}

	public void setCurrentLocY(float currentLocY) {
		CurrentLocY = currentLocY;
	}

	public float getCurrentLocBearing() {
		return CurrentLocBearing;
	}

	public void setCurrentLocBearing(float currentLocBearing) {
		CurrentLocBearing = currentLocBearing;
	}

	public float getCurrentLocSpeed() {
		return CurrentLocSpeed;
	}

	public void setCurrentLocSpeed(float currentLocSpeed) {
		CurrentLocSpeed = currentLocSpeed;
	}

	public float getCurrentLocAccuracy() {
		return CurrentLocAccuracy;
	}

	public void setCurrentLocAccuracy(float currentLocAccuracy) {
		CurrentLocAccuracy = currentLocAccuracy;
	}

	public String getCurrentLocProvider() {
		return CurrentLocProvider;
	}

	public void setCurrentLocProvider(String currentLocProvider) {
		CurrentLocProvider = currentLocProvider;
	}

	public int getCurrentLocSatellites() {
		return CurrentLocSatellites;
	}

	public void setCurrentLocSatellites(int currentLocSatellites) {
		CurrentLocSatellites = currentLocSatellites;
	}

	public long getCurrentLocSeq() {
		return CurrentLocSeq;
	}

	public void setCurrentLocSeq(long currentLocSeq) {
		CurrentLocSeq = currentLocSeq;
	}

	public long getCurrentLocGpsSeq() {
		return CurrentLocGpsSeq;
	}

	public void setCurrentLocGpsSeq(long currentLocGpsSeq) {
		CurrentLocGpsSeq = currentLocGpsSeq;
	}

	public long getCurrentLocNetSeq() {
		return CurrentLocNetSeq;
	}

	public void setCurrentLocNetSeq(long currentLocNetSeq) {
		CurrentLocNetSeq = currentLocNetSeq;
	}

	public long getCurrentLocTime() {
		return CurrentLocTime;
	}

	public void setCurrentLocTime(long currentLocTime) {
		CurrentLocTime = currentLocTime;
	}

	/**
	 * Fixed at construction; there is no setter for it.
	 */
	public int getTraceCellNumber() {
		return TraceCellNumber;
	}
	
	public boolean getPendingFileFlag()
	{
		return pendingFileFlag;
	}
	
	public void setPendingFileFlag(boolean newPendingFileFlag)
	{
		pendingFileFlag=newPendingFileFlag;
	}
	
}
