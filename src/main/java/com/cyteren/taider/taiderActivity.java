/*
 * Ties the activity lifecycle to the shared Assets and Map state and to the LocationLoader
 * service. onCreate publishes the instance, requests location and phone-state permissions, loads
 * assets, initialises Map with the files root path and binds the service, which onFinishingGame
 * unbinds. onResume registers battery and connectivity receivers that forward to Assets and Map,
 * and onPause unregisters them, stops the cell loader, saves map state and stops assets. Menu
 * callbacks and activity results are passed on to Map.
 */
package com.cyteren.taider;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.app.ActivityCompat;

import com.cyteren.gamefrmwrk.Screen;
import com.cyteren.gamefrmwrk.impl.AndroidGame;
import com.cyteren.taider.map.Map;

public class taiderActivity extends AndroidGame {
	
    private static final String LTAG = taiderActivity.class.getSimpleName();

	/**
	 * Static handle to the live activity, set in onCreate; nothing in this class sets it back to
	 * null.
	 */
	public static Activity MaintaiderActivity=null;
	
	BroadcastReceiver BatReceiver;
	BroadcastReceiver NetReceiver;
	
	Intent LocIntent;

    private final int APP_PERMISSIONS_REQUEST_CODE = 1234;

    private boolean mIsBound;
	private LocationLoader mBoundService;

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mBoundService = ((LocationLoader.LocationLoaderBinder)service).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;
		}
	};

	/**
	 * mIsBound is set as soon as the bind is requested, not when onServiceConnected fires, so an
	 * unbind can follow before mBoundService is set.
	 */
	void doBindLocationLoaderService() {
		bindService(new Intent(this, LocationLoader.class), mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	void doUnbindLocationLoaderService() {
		if (mIsBound) {
			// Detach our existing connection.
            try {
                // unbindService throws IllegalArgumentException for a connection the system does
                // not hold; it is only printed, and mIsBound is still cleared so a second call
                // does nothing.
                unbindService(mConnection);    
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
			mIsBound = false;
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		MaintaiderActivity=this;

        requestPermissions();
		
		Assets.LoadAssets(this);
		Assets.ReloadAssets(this);
		Assets.ForceKeepScreen(true);
		
		Map.InitState(this, getCurrentFileIO().getFilesRootPath());

		doBindLocationLoaderService();


	}

	@Override
	protected void onStartingGame() {
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
	    Point size;
		boolean hasSizes=false;
		
		// Display.getSize exists from API level 13; older devices fill size from the deprecated
		// getWidth and getHeight instead.
		if (android.os.Build.VERSION.SDK_INT >= 13)
		{	
			size = new Point();
			
			android.view.Display display = getWindowManager().getDefaultDisplay();
			
		    display.getSize(size);
		    hasSizes=true;
		}
		else
		{
			size = new Point(1,1);
			
			android.view.Display display = getWindowManager().getDefaultDisplay();
			
		    size.x = display.getWidth();
		    size.y = display.getHeight();
		    hasSizes=true;
		}
		    
		boolean forceReloadAssets=false;
		    
		if (hasSizes)
		{
			// The display size is compared with the graphics size before the superclass handles
			// the change; e.g. a display reporting 1920x1080 while graphics are 1080x1920 sets
			// forceReloadAssets, and the reload runs only afterwards.
			if (size.x!=this.getCurrentGraphics().getWidth() || size.y!=this.getCurrentGraphics().getHeight())
			{
				//force reload assets
				forceReloadAssets=true;
			}
		}
		
		super.onConfigurationChanged(newConfig);
		
		if (forceReloadAssets) Assets.ReloadAssets(this);
	}	
	
	@Override
	public void onResume() {
		super.onResume();
		
		// New receivers are created on every resume; onPause unregisters these same instances, so
		// the fields must not be replaced in between.
		BatReceiver=new BroadcastReceiver()
	      {     
	          public void onReceive(Context c, Intent i) 
	          {
	        	  Assets.BatteryStateChanged(i);
	          }
	      };
	      
	      IntentFilter x1=new IntentFilter("android.intent.action.BATTERY_CHANGED");
	      registerReceiver(BatReceiver, x1);
			
	      NetReceiver=new BroadcastReceiver()
	      {     
	          public void onReceive(Context c, Intent i) 
	          {
	        	  Map.NetConnectivityChanged();
	          }
	      };
	      
	      IntentFilter x2=new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
	      registerReceiver(NetReceiver, x2);
	      
	      // Turns off HTTP keep-alive for the whole process, so connections made through
	      // HttpURLConnection are not reused.
	      System.setProperty("http.keepAlive", "false");

		
	}

	@Override
	protected boolean onFirstBackPress() 
	{
		// While Map shows info, the back press becomes a click at (-1,-1) and is reported as
		// handled with true; otherwise false leaves it to the superclass.
		if (Map.InfoRendered)
		{
			Map.ExecuteClick(-1, -1);
			return true;
		}
		else
		{
			return false;
		}
		 
	}
	
	@Override
	public void onFinishingGame() {
		doUnbindLocationLoaderService();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// The loader is stopped and map state saved only when Map.CellsData exists, but both
		// receivers are unregistered regardless, matching the registrations made in onResume.
		if (Map.CellsData!=null) Map.CellsData.stopLoader(taiderActivity.this);
		
		unregisterReceiver(NetReceiver);
		
		unregisterReceiver(BatReceiver);
			
		if (Map.CellsData!=null) Map.SaveMapState();

		Assets.StopAssets(this);

	}

	@Override
	public Screen getStartScreen() {
        {return new LoadingScreen(this); }	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Map adjusts the menu first; the superclass's return value is passed back unchanged, as
		// in the two menu methods below.
		Map.CreateOptionsMenu(menu);
	    return super.onCreateOptionsMenu(menu);  
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		Map.PrepareOptionsMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}
	
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		Map.OptionsItemSelected(item);
	    return super.onOptionsItemSelected(item);
    }

    private void requestPermissions() {

        ActivityCompat.requestPermissions(
            this, new String[] {
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_PHONE_STATE
            },
            APP_PERMISSIONS_REQUEST_CODE
        );
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The results of the payment and of the payment details are forwarded to Map unchanged.
		if (requestCode==Assets.P24_REQUEST_CODE)
		{
			Map.P24Finished(resultCode, data);
		}
		if (requestCode==Assets.EDITCLIENT_REQUEST_CODE)
		{
			Map.EditClientFinished(resultCode, data);
		}

		if (requestCode == APP_PERMISSIONS_REQUEST_CODE) {
            doBindLocationLoaderService();
        }
	}    
}
