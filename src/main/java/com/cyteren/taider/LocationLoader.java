/*
 * Runs as a foreground service that, while a client is bound, keeps two worker threads. One owns a
 * Looper on which a LocationHandler is started, and its provider is renewed every two minutes. The
 * other wakes every 2 s (every 200 ms while map cells are still loading) and measures the current
 * position against the objects of each danger layer. It marks each object's danger state on its
 * layer and turns the worst status into CurrentDangerMode, switching the danger or critical sound
 * and waking the screen when the mode changes to a non-zero value. Binding starts both threads and
 * unbinding stops them; onCreate must run first because it posts the ongoing notification and
 * clears the static handlers.
 */
package com.cyteren.taider;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;

import com.cyteren.gamefrmwrk.impl.LocationHandler;
import com.cyteren.taider.map.Calculations;
import com.cyteren.taider.map.CellData;
import com.cyteren.taider.map.CurrentLocationXY;
import com.cyteren.taider.map.Layer;
import com.cyteren.taider.map.Map;
import com.cyteren.taider.map.ShapeType;

public class LocationLoader extends Service {
    
    /**
     * Handler bound to the location thread's Looper: set once that thread has prepared its Looper
     * and nulled by DestroyLocationThread.
     */
    public static Handler lHandler;    
    public static Handler aHandler;
    
    private Thread alertThread;
    private Thread locationThread;
 
    private NotificationManager mNM;

    private final String NOTIFICATION_CHANNEL_ID = "com.cyteren.taider";
    
    /**
     * A string resource id reused as the foreground notification id; startForeground needs a
     * non-zero id, which resource ids are.
     */
    private int NOTIFICATION = R.string.notify_taider_location_service;
 
    private final IBinder mBinder = new LocationLoaderBinder();
    
    private final static String LTAG = LocationLoader.class.getSimpleName();
    
    /**
     * One LocationHandler shared through this static; the location thread creates it only while it
     * is null, and onCreate clears it.
     */
    public static LocationHandler locHandler = null;
    
    private static final boolean ForegroundService = true;
    
    private static Intent mainIntent,mainAlertIntent;
    
    /**
     * Milliseconds between provider renewals, two minutes; the first renewal also waits this long
     * after the location thread starts.
     */
    private static final long RETRY_GPS_INIT = 120000;  
    
    /**
     * 0 none, 1 danger, 2 critical, as set by the alert thread after each pass; it decides which
     * alert sound is playing.
     */
    public static int CurrentDangerMode = 0;

    /**
     * Taken by wakeDevice when an alert wakes the screen; releaseDevice gives them back when the
     * alert ends.
     */
    private PowerManager.WakeLock alertWakeLock = null;
    private KeyguardManager.KeyguardLock alertKeyguardLock = null;
    
    public LocationLoader() {
    }
    
    @Override
    public void onCreate() {
        // display notification
        this.mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // showNotification calls startForeground, so the service is in the foreground from
        // creation on.
        showNotification();
        
        // These fields are static and so keep the values of an earlier service instance in the
        // same process; clearing them lets the location thread build a new LocationHandler on its
        // own Looper.
        lHandler = null;
        aHandler = null;
        locHandler = null;
        
        LocationHandler.LooperToUse = null;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
      Log.i("LocalService", "Received start id " + startId + ": " + intent);
      // We want this service to continue running until it is explicitly
      // stopped, so return sticky.
      return START_STICKY;
    }
 
    @Override
    public void onDestroy() {
        // Removes the ongoing notification together with the foreground state.
        if (ForegroundService) stopForeground(true);
        
        super.onDestroy();
        
        LocationHandler.LooperToUse = null;
    }
 
    @Override
    public IBinder onBind(Intent intent) {
        
        // Cleared so LooperToUse holds no earlier thread's Looper until the new location thread
        // sets its own.
        LocationHandler.LooperToUse = null;
        
        CreateLocationThread();
        CreateAlertThread();        
        
        return this.mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        
    	// Both threads stop asynchronously: the alert thread leaves at its next sleep, the
    	// location thread when its posted stop message runs.
    	DestroyAlertThread();
    	DestroyLocationThread();
    	
        // Returning false asks for no onRebind call when clients bind again.
        return false;
    }
    
    
    /**
     * Builds the two launcher intents for taiderActivity and posts the ongoing notification;
     * mainAlertIntent is static and is read later by the alert thread, so this must run from
     * onCreate before any alert.
     */
    private void showNotification() {
        CharSequence text = getText(R.string.app_name);
        CharSequence notificationText = getText(R.string.notify_taider_location_service);
        
        // The PendingIntent to launch our activity if the user selects this notification
        mainIntent = new Intent(this, taiderActivity.class);
        mainIntent.setAction("android.intent.action.MAIN");
        mainIntent.addCategory("android.intent.category.LAUNCHER");
        
        mainAlertIntent = new Intent(this, taiderActivity.class);
        // This intent is used when an alert brings the activity forward from the alert thread; a
        // service may start an activity only as a new task.
        mainAlertIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        mainAlertIntent.setAction("android.intent.action.MAIN");
        mainAlertIntent.addCategory("android.intent.category.LAUNCHER");      
        
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this intent and
        // refreshes its extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder nBuild;
        
        // From API 26 a notification must name a channel, so the channel is created before the
        // builder that uses its id.
        if(Build.VERSION.SDK_INT >= 26) {
            createNotificationChannel();
            nBuild = new Notification.Builder(this,NOTIFICATION_CHANNEL_ID);
        } else {
            nBuild = new Notification.Builder(this);  	
        }          
            
            nBuild.setAutoCancel(false);
            nBuild.setTicker("cde...");
            nBuild.setContentTitle(text);
            nBuild.setContentText(notificationText);
            nBuild.setSmallIcon(R.drawable.ic_stat_taider);
            nBuild.setContentIntent(contentIntent);
        
        if (ForegroundService) nBuild.setOngoing(true);
        
        // getNotification is the older name of the builder's build call.
        Notification nBuildNotified = nBuild.getNotification();
        
        // FLAG_NO_CLEAR keeps the notification from being removed when the user clears all
        // notifications.
        nBuildNotified.flags |= Notification.FLAG_NO_CLEAR;
        
        // Send the notification.
        if (ForegroundService) startForeground(NOTIFICATION, nBuildNotified);
        
        
    }
    
    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {
   	  CharSequence channelName = "service";
   	  // IMPORTANCE_NONE keeps the channel's notifications out of the shade and silent;
   	  // VISIBILITY_PRIVATE hides their content on a secure lock screen. Creating a channel whose
   	  // id already exists makes no second channel.
   	  NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
   	  notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
   	  NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
   	  if(notificationManager != null) {
   	   		notificationManager.createNotificationChannel(notificationChannel);
   	  }
   } 
    
    
 // Location part   
    
    private void CreateLocationThread() {
    	
    	// The Runnable keeps the service as a Context for building the LocationHandler and reading
    	// the sailing and normal resource values.
    	final Context ctx = this;
    	
        locationThread = new Thread(new Runnable(){
            final Context rctx = ctx;            
           
            @SuppressLint("NewApi")
            @Override
			public void run(){
            	try {
            		
                    // Looper.prepare gives this thread a message queue, so the Handler created
                    // next is bound to it and posted Runnables (renewal, stop) run here.
                    Looper.prepare();

                    lHandler = new Handler();
                    
                    if (locHandler == null) {
                    	// Set before the constructor runs, so whatever the LocationHandler reads
                    	// from LooperToUse while it is built is this thread's Looper.
                    	LocationHandler.LooperToUse = Looper.myLooper();
                    	
                    	locHandler = new LocationHandler(rctx);

                    	 // Start requesting regular location updates.
                        if (Assets.isOptionSailingModeOn())
                        	locHandler.StartLocProvider(rctx.getResources().getInteger(R.integer.loc_sailing_min_time_ms),rctx.getResources().getInteger(R.integer.loc_sailing_min_distance_m));
                        else
                        	locHandler.StartLocProvider(rctx.getResources().getInteger(R.integer.loc_normal_min_time_ms),rctx.getResources().getInteger(R.integer.loc_normal_min_distance_m));
                    }

                    // QueryLocGPS reposts itself, so renewals then repeat every RETRY_GPS_INIT ms
                    // until the Looper quits.
                    lHandler.postDelayed(QueryLocGPS, RETRY_GPS_INIT);
                    
                    // Blocks until the Looper quits (DestroyLocationThread); everything after this
                    // runs as posted messages.
                    Looper.loop();
       
            	} catch (Exception e) {
            		// An exception from setup or from any posted Runnable ends Looper.loop and
            		// with it the thread, after it is logged here.
            		Log.e(LTAG, "CreateLocationThread exception"+e.toString() );
            	}
             }
        }, "taiderLocationThread");

    	locationThread.start();
    }
    
    
    /**
     * Runs on the location thread through lHandler and reads the sailing option anew each time, so
     * toggling it takes effect at the next renewal.
     */
    private Runnable QueryLocGPS = new Runnable(){

        @Override
        public void run() {
        
        	if (Assets.isOptionSailingModeOn())
        		locHandler.RenewLocProvider(getResources().getInteger(R.integer.loc_sailing_min_time_ms),getResources().getInteger(R.integer.loc_sailing_min_distance_m));
        	else
        		locHandler.RenewLocProvider(getResources().getInteger(R.integer.loc_normal_min_time_ms),getResources().getInteger(R.integer.loc_normal_min_distance_m));

        	
        	// Reposting from inside the Runnable keeps exactly one renewal queued at a time.
        	lHandler.postDelayed(QueryLocGPS, RETRY_GPS_INIT);
        	
	    }
    };  
    
    
    private void DestroyLocationThread() {
        // Without a Handler there is no thread to post to, and without a LocationHandler nothing
        // was started.
        if ((lHandler != null) && (locHandler != null)) {

        	// The stop is posted rather than called, so it runs on the location thread that
        	// started the provider. Quitting its Looper drops the queued renewal and ends the
        	// thread.
        	Runnable cmd = new Runnable() {
        		public void run(){
        			
        			locHandler.StopLocProvider();
        			Looper.myLooper().quit();
        		
    			}
        	};
        	lHandler.post(cmd);
                             
        }
        // Cleared at once, before the posted stop has run; that stop uses only locHandler, so
        // clearing the Handler here does not affect it.
        lHandler = null;
    }

    /**
     * Starts the polling thread that sets CurrentDangerMode; it loops until interrupted, and
     * Thread.sleep throws at once if the interrupt flag was set during a pass.
     */
    private void CreateAlertThread() {
    	
        alertThread = new Thread(new Runnable(){
        	// Fetched once, when the Runnable is built on the thread calling CreateAlertThread.
        	PowerManager pm = (PowerManager)LocationLoader.this.getSystemService(POWER_SERVICE);     	
 
            @Override
			public void run(){
            	
            	// danger modes: 0 - none, 1 - danger, 2 - critical
            	CurrentDangerMode = 0;
            	Layer RL;
            	
            	// danger cells that were not ready on the last pass
            	int notReadyCells = 0;
            	
                while (true) {
                	
                   try {
                	    
                	   // poll faster while some cells are still loading
                	   int sleeper = (notReadyCells != 0) ? 200 : 2000;

                	   // The sleep comes first, so the first check runs 2 s after the thread
                	   // starts.
                	   Thread.sleep(sleeper);
                	   
                	   // Until a zoom range exists nothing is measured and the next pass waits the
                	   // full 2 s.
                	   if (Map.CurrentZoomRange != null) {
                	   
                	       // Counted afresh each pass, so the short 200 ms sleep lasts only while
                	       // some cell is still not ready.
                	       notReadyCells = 0;
                	       
	                	   int MapTmp = 0;
	                       CurrentLocationXY currentLoc = null;
	                       
	                       Double DoubleMapCrashDistance;
	                       
	                       // Location is refreshed and DangerGridCells runs before the loops read
	                       // DangerMBRcells, so all layers of one pass use the same currentLoc.
	                       Map.UpdateLocation(Map.game.getCurrentInput());
	                       currentLoc = Map.getCurrentLocXY();
	                       
	                       Map.DangerGridCells();
	                       
	                       // Both thresholds are the zoom range's distance times 1.6, truncated to
	                       // int: a CrashDistance of 50 gives 80, a DangerDistance of 125 gives
	                       // 200.
	                       DoubleMapCrashDistance = (Double) ((1.6)*Map.CurrentZoomRange.CrashDistance);
	                       int MapCrashDistance = DoubleMapCrashDistance.intValue();
	                       
	                       DoubleMapCrashDistance = (Double) ((1.6)*Map.CurrentZoomRange.DangerDistance);
	                       int MapDangerDistance = DoubleMapCrashDistance.intValue();
	                       
	                       int dist;
	                       int mindist = Integer.MAX_VALUE;
	                       
	                       // Worst status of any object this pass, 0, 1 or 2; it becomes the new
	                       // danger mode.
	                       int MapBreaker = 0;
	                       
	                       for (int i=0;i<Map.Layers.length;i++) {
	                    	  
	                    	   RL = Map.Layers[i];
	                    	   
	                    	   // Only danger layers are measured; null slots in Map.Layers are
	                    	   // skipped.
	                    	   if ((RL != null) && (RL.IsDangerLayer())) {
	                    	   
		                    	   
		                    	   int MapZoomLayerDangerBuildStatus = 0;
	
		                    	   float[] dpoints = null;                    	   
	                                                             
		                    	   boolean ready = true;
		                    	   
		                    	   int GeoDataCount;
		                    	   int GeoDataIndex;
		                    	   int GeoDataCur;
		                    	   int GeoDataSubIndex;
		                    	   
		                    	   int GeoDataParts;
	                    
		                    	   // The layer is opened on demand before its danger state build
		                    	   // begins.
		                    	   if (!RL.IsOpened())
		                    		   	RL.Open();
		                    	   
		                    	   ShapeType ShapeToCheck = RL.GeoType;
                                      
		                    	   // StartDangerStateBuild and EndDangerStateBuild bracket this
		                    	   // pass's setDangerState calls; the end call is made only when
		                    	   // every cell of the layer was ready.
		                    	   RL.StartDangerStateBuild();
		                    		 
		                    	   CellData Cell;
		                    	   
		                    	   int coordinatesIndex;
		                    		
		                           for (int Col = 0 ; Col < Map.DangerMBRcellsCount; Col++) {                    	
		                        	  
		                               int startPartPointIndex = 0;
		          				    
		                               MapTmp = Map.DangerMBRcells[Col];
		          				    
		                               Cell = Map.CellsData.get(i,MapTmp);
		                               
		                               // A missing, not ready or unfilled cell is skipped this
		                               // pass and counted, which shortens the next sleep to 200 ms
		                               // and withholds EndDangerStateBuild for the whole layer.
		                               if (Cell == null || !Cell.ready || !Cell.filled) {
		                            	   
		        				    	ready = false;
		        				    	notReadyCells++;
		                                	
		                               } else {
		                            	   
		                            	   int zsize = Cell.getPointsCount();
		                            	   
		                            	   dpoints = null;
		                            	   
		                            	   if (zsize > 0) {
		                            		   
		                            		   // Capacity in points of the shared buffer, two
		                            		   // floats per point: a 200-float buffer holds 100
		                            		   // points and is replaced by 300 floats when
		                            		   // MaxPoints is 150.
		                            		   int tsize = Map.dangercellpoints.length >> 1;
		                            		   
		                            		   if (CellData.MaxPoints > tsize)
		                            			   Map.dangercellpoints = new float[CellData.MaxPoints*2];
		                            		   // dpoints keeps the cell's own x,y pairs, which the
		                            		   // distance checks below read; mapPoints writes zsize
		                            		   // transformed points into Map.dangercellpoints.
		                            		   dpoints = Cell.getFpoints();
		                            		   Map.transform.mapPoints(Map.dangercellpoints, 0, dpoints, 0, zsize);
		                            	   }
		
		                            	   // each geo data entry holds the object's index in the layer table;
		                            	   // for lines and polygons it is followed by the part count and the point count of each part
		                            	   
		                            	   GeoDataCount = Cell.getGeoDataCount();
		                            	   GeoDataIndex = 0;
		                            	   
		                            	   if (GeoDataCount > 0) {
		                            		   
		                            		   int[] Pts = Cell.getGeoData();
			                            	   
			                            	   // One object per iteration. A line with parts of 3
			                            	   // and 4 points has entries [k, 2, 3, 4]: the index
			                            	   // advances by four, setDangerState gets k-1, and
			                            	   // startPartPointIndex advances by 6, then 8 floats.
			                            	   while (GeoDataIndex < GeoDataCount) {
				                            		   
				                            		GeoDataCur = GeoDataIndex++;
				                            		// Parts are numbered from 1, so the inner loops run
				                            		// for parts 1 to vc.
				                            		GeoDataSubIndex = 1;
				
				                            		if (ShapeToCheck == ShapeType.Point) {
				                            						                            		
				                                		int cx = currentLoc.getX();
				                                		int cy = currentLoc.getY();
				                                		// In a point layer each geo data entry is one point,
				                                		// so the entry's position is also the point's index:
				                                		// entry 3 reads dpoints[6] and dpoints[7].
				                                		coordinatesIndex = GeoDataCur<<1;
				                                		int sx = (int) dpoints[coordinatesIndex];
				                                		int sy = (int) dpoints[coordinatesIndex+1];
				                                		
				                                		// the true coordinates: the cosine is taken of the true latitude
				                                		dist = Calculations.iFlatDistance(cx + Map.MBRILeft, cy + Map.MBRIBottom, sx + Map.MBRILeft, sy + Map.MBRIBottom);
				                                		
				                                		// Each point gets its own status: crash distance or
				                                		// closer gives 2, danger distance or closer gives 1,
				                                		// farther gives 0.
				                                		if (dist <= MapCrashDistance)
				                                			MapZoomLayerDangerBuildStatus = 2;
				                                		else if (dist <= MapDangerDistance)
				                                			MapZoomLayerDangerBuildStatus = 1;
				                                		else
				                                			MapZoomLayerDangerBuildStatus = 0;
				                                		
				                            			// The stored object index is 1-based; setDangerState
				                            			// takes it minus one.
				                            			RL.setDangerState(Pts[GeoDataCur]-1,MapZoomLayerDangerBuildStatus);
				                                		
				                                		mindist = Math.min(dist,mindist);
				                                    }                                    	   
				                                    
				                                    else if (ShapeToCheck == ShapeType.PolyLine) {

				                                    	float d;
				
				                                    	int vc;
				                                    	// Part count; GeoDataParts then walks the per-part
				                                    	// point counts that follow it.
				                                    	vc = Pts[GeoDataIndex++];                                    	
				                                    	GeoDataParts = GeoDataIndex;
				                                    	
				                                    	// Reset per object; a part in range sets 1 or 2,
				                                    	// while a part out of range keeps the status left by
				                                    	// earlier parts.
				                                    	MapZoomLayerDangerBuildStatus = 0;
				                                    	
				                                    	while (GeoDataSubIndex <= vc) {
				                                            	
				                                            	int partpointscount = Pts[GeoDataParts++];               	
					                                		   
				                                               d = Calculations.distToPolyline(currentLoc.getX(),currentLoc.getY(),dpoints,startPartPointIndex,partpointscount);
				                                               
				                                               if (d <= MapCrashDistance)
					                                			   MapZoomLayerDangerBuildStatus = 2;
					                                		   else if (d <= MapDangerDistance)
					                                			   MapZoomLayerDangerBuildStatus = 1;
				                                               
				                                               RL.setDangerState(Pts[GeoDataCur]-1,MapZoomLayerDangerBuildStatus);
				
				                                               // The offset into dpoints is in floats, so a part of
				                                               // 5 points moves it by 10; it runs on across the
				                                               // objects of one cell.
				                                               startPartPointIndex += (partpointscount<<1); // *2
				
				                                               if (d < mindist)
				                                            	   mindist = (int) d;
	                        	   
				                                    		GeoDataSubIndex++;
				                                    	}
				                                    	
				                                    	// Skips past the part counts, landing on the next
				                                    	// object's index entry.
				                                    	GeoDataIndex = GeoDataParts;
				                                    } else {
				                                    
				                                    	// Every shape type other than Point and PolyLine is
				                                    	// measured as polygon parts with the same entry
				                                    	// layout and the same status and offset steps.
				                                    	float d;
				                                    	
				                                    	int vc;
				                                    	vc = Pts[GeoDataIndex++];                                    	
				                                    	GeoDataParts = GeoDataIndex;
				                                    	
				                                    	MapZoomLayerDangerBuildStatus = 0;
				                                    	
				                                    	while (GeoDataSubIndex <= vc) {
				                                            	
				                                            	int partpointscount = Pts[GeoDataParts++];               	
				                                            	
					                                			d = Calculations.distToPolygon(currentLoc.getX(),currentLoc.getY(),dpoints,startPartPointIndex,partpointscount);
				                                               
				                                               if (d <= MapCrashDistance)
					                                			   MapZoomLayerDangerBuildStatus = 2;
					                                		   else if (d <= MapDangerDistance)
					                                			   MapZoomLayerDangerBuildStatus = 1;
					                                		   
					                                		   RL.setDangerState(Pts[GeoDataCur]-1,MapZoomLayerDangerBuildStatus);
				                                    		   
				                                    		   startPartPointIndex += (partpointscount<<1); // *2
				                                    		   
				                                    		   if (d < mindist)
				                                    			   mindist = (int) d;
				                                    		
				                                    		GeoDataSubIndex++;
				                                    	}
				                                    	
				                                    	GeoDataIndex = GeoDataParts;
				
				                                    }
				                                    
				                                    // MapBreaker only rises, so it ends as the highest
				                                    // status of any object in any danger layer: objects
				                                    // at 0, 2 and 1 leave it at 2.
				                                    if (MapBreaker < MapZoomLayerDangerBuildStatus) {
				                                    	MapBreaker = MapZoomLayerDangerBuildStatus;
				                            	   }

			                                    }
		                            	   
		                               } // Geo data
		                            } // Cell empty
		                            
		                           } // for all cells in danger box
		                         
		                           if (ready)
		                        	   RL.EndDangerStateBuild();
		                           
	                    	   } // Layer != null
	                       } // for all layers
                      
	                     // Called every pass after all layers, whether or not any cell was
	                     // missing.
	                     Map.CellsData.loadCellGroup(Map.getMapContext());
	                      
	                      // Sounds and screen change only when the mode changes, so a steady
	                      // danger does not restart its sound. From 1 to 2: the danger sound
	                      // stops, the critical sound starts and the activity is brought forward
	                      // again.
	                      if (MapBreaker != CurrentDangerMode) {
	                    	  
	                    	  if (CurrentDangerMode == 1)
	                    		  Assets.StopDangerSound();
	                    	  if (CurrentDangerMode == 2)
	                    		  Assets.StopCriticalSound();
	                    	  
	                    	  if (MapBreaker == 1)
	                    		  Assets.StartDangerSound();
	                    	  if (MapBreaker == 2)
	                    		  Assets.StartCriticalSound();
	                    	  
	                    	  CurrentDangerMode = MapBreaker;
	                    	  
	                    	  if (CurrentDangerMode != 0) {
		                    	  // The screen is woken only when off; the activity is brought
		                    	  // forward on every change to a non-zero mode.
		                    	  if (!pm.isScreenOn())
			                      wakeDevice();
			                      
			                      startActivity(mainAlertIntent);
	                    	  } else
	                    		  releaseDevice();
	                      }                    

                    } else {
                    	// With no zoom range the count is cleared, so the thread falls back to the
                    	// 2 s sleep.
                    	notReadyCells = 0;
                    }
                   } catch (InterruptedException ie) {
                	   // Interruption, as sent by DestroyAlertThread, is the loop's one break.
                	   break;
                   } catch (Exception e2) {
                	   // Other exceptions abandon the rest of this pass; mode and sounds stay as
                	   // they were and the next pass follows the sleep.
                	   Log.e(LTAG, "CreateAlertThread exception"+e2.toString() );
                   }
                }
                
                // Leaving the loop stops whichever sound is playing, gives back what woke the
                // screen and resets the mode.
                if (CurrentDangerMode == 1) {
                	Assets.StopDangerSound();
                }
                if (CurrentDangerMode == 2) {
                	Assets.StopCriticalSound();
                }
                releaseDevice();
                
                CurrentDangerMode = 0;
             
            }
        }, "taiderAlertThread");

    	alertThread.start();
    }
    
    /**
     * Only signals the thread and does not wait for it, so the cleanup after its loop may run
     * after this returns.
     */
    private void DestroyAlertThread() {
        if (alertThread != null) {
        	alertThread.interrupt();
        }
        alertThread = null;
    }
    

	/**
	 * Called from the alert thread when the mode becomes non-zero while the screen is off.
	 */
	@SuppressLint("InvalidWakeLockTag")
	public void wakeDevice() {
		
		// What an earlier alert took is given back first: the screen may have gone off again.
		releaseDevice();
		PowerManager pm = (PowerManager)this.getSystemService(POWER_SERVICE);
		@SuppressWarnings("deprecation")
		PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
		wakeLock.acquire();
		KeyguardManager km = (KeyguardManager)this.getSystemService(KEYGUARD_SERVICE);
		@SuppressWarnings("deprecation")
		KeyguardManager.KeyguardLock kl = km.newKeyguardLock("TAG");
		// The KeyguardLock is kept in a field so releaseDevice can re-enable the keyguard.
		kl.disableKeyguard();
		alertWakeLock = wakeLock;
		alertKeyguardLock = kl;
		
		// The window flags are set on the activity's UI thread rather than on the calling alert
		// thread.
		taiderActivity.MaintaiderActivity.runOnUiThread(new Runnable()	{
			@Override
			public void run() {
				
				taiderActivity.MaintaiderActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
			}
		});
	}

	/**
	 * Ends what wakeDevice started: the wake lock is released and the keyguard enabled again.
	 */
	public void releaseDevice() {
		// A wake lock that is not held is left alone, since releasing an unheld reference-counted
		// lock throws.
		if ((alertWakeLock != null) && alertWakeLock.isHeld())
			alertWakeLock.release();
		if (alertKeyguardLock != null)
			alertKeyguardLock.reenableKeyguard();
		// Clearing the fields makes a second call do nothing, as when the loop's exit follows a
		// return to mode 0.
		alertWakeLock = null;
		alertKeyguardLock = null;
	}
 
    //This is the object that receives interactions from clients.
    public class LocationLoaderBinder extends Binder {
        /**
         * Clients in the same process cast the IBinder returned by onBind to this class and call
         * getService to reach the service instance.
         */
        LocationLoader getService() {
            return LocationLoader.this;
        }
    }
    
}
