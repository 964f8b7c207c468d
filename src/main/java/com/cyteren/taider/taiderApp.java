/*
 * Keeps the running application in the static AppInstance and reads the package version code and
 * name, the name extended with the build_number string resource. Before onCreate, getApp returns
 * null and getCurrentResources throws; if the package lookup fails, versionName keeps "?.?.?" and
 * versionCode stays 0.
 */
package com.cyteren.taider;

import android.app.Application;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

public class taiderApp extends Application 
{
    public static taiderApp AppInstance;
    public static final int RequiredMapSet = 1;
    public static int RequiredMapSetVersion;

    public static String versionName="?.?.?";
    public static int versionCode;
	
	@Override
	public void onCreate() 
	{
	    super.onCreate();
	    AppInstance = this;

	    try 
	    {
            // E.g. a package version name 2.1 with build_number 45 gives 2.1.45.
            versionName = getApp().getPackageManager().getPackageInfo(getApp().getPackageName(), 0).versionName+"."+getCurrentResources().getString(R.string.build_number);
            versionCode = getApp().getPackageManager().getPackageInfo(getApp().getPackageName(), 0).versionCode;
	    }
	    catch(PackageManager.NameNotFoundException e) 
	    {
	    	Log.e("tag", e.getMessage());          
	    }	
	}

	public static taiderApp getApp()
	{
	    return AppInstance;
	}

	public static Resources getCurrentResources()
	{
	    return AppInstance.getResources();
	}
	
}
