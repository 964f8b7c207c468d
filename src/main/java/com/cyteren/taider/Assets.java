/*
 * Holds the app's shared state as static fields: loaded sounds and pixmaps, the global
 * SharedPreferences, a wake lock and several flags. LoadAssets stores the game, writes the
 * preference defaults once, loads any missing sounds and images, works out hasMenuKey and creates
 * the wake lock. The methods that cast game to Activity, or that use the sounds or the wake lock,
 * rely on it having run. Option getters go through getOptions, which opens the preferences from
 * taiderApp when LoadAssets has not, so they also work without a game. syncSettings turns the
 * stored options, the battery state and the forced screen flag into trace start or stop and window
 * flags.
 */
package com.cyteren.taider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;

import com.cyteren.gamefrmwrk.Game;
import com.cyteren.gamefrmwrk.Graphics;
import com.cyteren.gamefrmwrk.Input;
import com.cyteren.gamefrmwrk.Music;
import com.cyteren.gamefrmwrk.Pixmap;
import com.cyteren.gamefrmwrk.Sound;
import com.cyteren.taider.map.Map;

import java.io.File;

public class Assets {
   // activities
    public static final int P24_REQUEST_CODE = 28;
    public static final int EDITCLIENT_REQUEST_CODE = 29;
	public static Sound click0;
    public static Sound click1;
    public static Sound click2;
	public static Music[] dangeralarms = new Music[2]; // 0 .. danger 1.. critical
    /**
     * These are separate Music objects from the dangeralarms entries, though loaded from the same
     * files; the Start and Stop methods below use these, and StopAssets uses only the array.
     */
    public static Music DangerSound = null;
    public static Music CriticalSound = null;

    public static Pixmap logo; // default logo
    public static Pixmap bt_sync_ok;
    public static Pixmap bt_sync_err;
    public static Pixmap bt_arrow;
    public static Pixmap bt_menu;
    public static Pixmap bt_speed;
    public static Pixmap bt_speaker;
    public static Pixmap bm_boat_ok;
    public static Pixmap bm_boat_err;

    public static int ProductListActivityState;
    public static String ProductsList[];

	private static Game game;
	/**
	 * Stays null until LoadAssets or getOptions opens the preferences.
	 */
	private static SharedPreferences options; // global options
    public static final String GLOBAL_OPTIONS_NAME = "g_options";
    public static final int GLOBAL_OPTIONS_MODE = Context.MODE_PRIVATE;
    /**
     * Marker key stored once the XML defaults have been written, so LoadAssets writes them only on
     * the first run against this preferences file.
     */
    private static final String TAIDER_KEY_HAS_SET_DEFAULT_VALUES = "_taider_has_set_all_defaults_";

    public static final int DEVOPT_TOUCH_MODE_CENTER    = 0;
    public static final int DEVOPT_TOUCH_MODE_LOCATION  = 1;
    public static final int DEVOPT_TOUCH_MODE_PORT_INFO = 2;

	/**
	 * Set only by BatteryStateChanged; it stays false until the first battery intent arrives.
	 */
	private static boolean BatteryPowered ;

	public static boolean InfoisDevelopementDevice;

    private static final String LTAG = Assets.class.getSimpleName();

    private static PowerManager.WakeLock wakeLock;

    public static boolean hasMenuKey;
    /**
     * Last EXTRA_PLUGGED value seen. LoadAssets resets it to -1, so the next battery intent
     * carrying a plug value triggers syncSettings.
     */
    private static int LastPlugged;
    /**
     * When true, syncSettings keeps the screen on whatever the screen-on option says.
     */
    private static boolean ForceScreenOnFlag = false;

    public static boolean ShowGrid;
    public static boolean ShowBorder;
    public static boolean ForceUseDevelopmentServer;

    /**
     * ReloadAssets reads this to decide whether the logo is loaded or disposed.
     */
    public static boolean needlogo;

	/**
	 * Sets the game and the options; the option getters and setters load the options themselves
	 * where it has not run, as for an activity opened by a link. The game must also be an
	 * Activity, because it is cast to one.
	 */
	public static int LoadAssets(Game game) {
		Assets.game = game;
        LastPlugged = -1;
        Assets.needlogo = true;
		Assets.InfoisDevelopementDevice = Helper.isLocalDev();
		Graphics g = Assets.game.getCurrentGraphics();
        Assets.options = ((Activity) Assets.game).getSharedPreferences(GLOBAL_OPTIONS_NAME, GLOBAL_OPTIONS_MODE);

        // set the defaults for all options once
        if (!Assets.getBooleanOption(TAIDER_KEY_HAS_SET_DEFAULT_VALUES, false)) {
            // setDefaultValues with readAgain true parses each preference XML file and writes its
            // defaults only for keys not already stored, so existing user choices survive.
            PreferenceManager.setDefaultValues((Activity) Assets.game, GLOBAL_OPTIONS_NAME, GLOBAL_OPTIONS_MODE, R.xml.settings, true);
            PreferenceManager.setDefaultValues((Activity) Assets.game, GLOBAL_OPTIONS_NAME, GLOBAL_OPTIONS_MODE, R.xml.devsettings, true);
            SharedPreferences.Editor editor = Assets.getOptionsEditor();
            // The marker is committed only after both files have been applied, so if loading stops
            // before this point the defaults are written again on the next load.
            editor.putBoolean(TAIDER_KEY_HAS_SET_DEFAULT_VALUES, true);
            editor.commit();
        }

        // prepare sounds
        if (Assets.click0 == null) {
            // Each asset here and below is loaded only while its field is null, so a repeated
            // LoadAssets call keeps the objects already loaded.
            Assets.click0 = Assets.game.getCurrentAudio().newSound("click0.ogg");
        }
		if (Assets.click1 == null) {
			Assets.click1 = Assets.game.getCurrentAudio().newSound("click1.ogg");
		}
        if (Assets.click2 == null) {
            Assets.click2 = Assets.game.getCurrentAudio().newSound("click2.ogg");
        }
		if (Assets.dangeralarms[0] == null) {
			Assets.dangeralarms[0] = Assets.game.getCurrentAudio().newMusic("alarmdanger.ogg");
		}
		if (Assets.dangeralarms[1] == null) {
			Assets.dangeralarms[1] = Assets.game.getCurrentAudio().newMusic("alarmcritical.ogg");
		}
        if (Assets.DangerSound == null) {
            Assets.DangerSound = Assets.game.getCurrentAudio().newMusic("alarmdanger.ogg");
        }

        if (Assets.CriticalSound == null) {
            Assets.CriticalSound = Assets.game.getCurrentAudio().newMusic("alarmcritical.ogg");
        }

		// Pixmaps come from the Graphics fetched at the start of this method.
		if (bt_sync_ok == null) {
            bt_sync_ok = g.newPixmap(R.drawable.bt_sync_ok);
        }
        if (bt_sync_err == null) {
            bt_sync_err = g.newPixmap(R.drawable.bt_sync_err);
        }

        if (bt_arrow == null) {
            bt_arrow = g.newPixmap(R.drawable.bt_arrow);
        }
        if (bt_menu == null) {
            bt_menu = g.newPixmap(R.drawable.bt_menu);
        }
        if (bt_speed == null) {
            bt_speed = g.newPixmap(R.drawable.bt_speed);
        }
        if (bt_speaker == null) {
            bt_speaker = g.newPixmap(R.drawable.bt_speaker);
        }
        if (Assets.bm_boat_ok == null) {
            bm_boat_ok = g.newPixmap(R.drawable.bm_boat_ok);
        }
        if (Assets.bm_boat_err == null) {
            bm_boat_err = g.newPixmap(R.drawable.bm_boat_err);
        }
        // Menu key rule by API level: up to 10 it is assumed present, from 11 to 13 assumed
        // absent, and from 14 ViewConfiguration is asked.
        if (Build.VERSION.SDK_INT <= 10) {
            hasMenuKey = true;
        } else {
            if (Build.VERSION.SDK_INT <= 13) {
                hasMenuKey = false;
            } else {
                hasMenuKey = ViewConfiguration.get((Context) Assets.game).hasPermanentMenuKey();
            }
        }

        // Sailing mode is stored as off on every load, whatever it was before.
        Assets.setOptionSailingModeOn(false);

        PowerManager pm = (PowerManager) ((Context)game).getSystemService((Context.POWER_SERVICE));
        // A partial wake lock keeps the CPU running while the screen may turn off; ForceKeepScreen
        // acquires and releases it.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "taiderassets");

		return 0;
	}

    /**
     * Loads the logo when it is needed and missing, and disposes it when it is no longer needed,
     * so calling this after changing needlogo brings the pixmap in line; it always returns 0.
     */
    public static int ReloadAssets(Game game) {
        if ((Assets.logo == null) && (Assets.needlogo)) {
            Assets.logo = game.getCurrentGraphics().newPixmap(R.drawable.logo);
        }

        if ((Assets.logo != null)&&(!Assets.needlogo)) {
            Assets.logo.dispose();
            Assets.logo = null;
        }
		return 0;
	}

	public static int StopAssets(Game game) {
        // Stops only the two dangeralarms entries; DangerSound and CriticalSound are stopped only
        // through their own methods.
        for (int ii=0; ii < dangeralarms.length; ii++) {
            if (dangeralarms[ii] != null) dangeralarms[ii].stop();
        }
	    return 0;
    }

    public static boolean StartDangerSound() {
        // Locks on the Music object, so LoadAssets must have run, since a null DangerSound throws
        // here. Looping playback at full volume starts only when the sound is not already playing,
        // and the method always returns true.
        synchronized (DangerSound) {
            if (!DangerSound.isPlaying()) {
                DangerSound.setLooping(true);
                DangerSound.setVolume(1.0f);
                DangerSound.play();
            }
            return true;
        }
    }

    /**
     * Stops only when the sound is playing, clearing looping first, and always returns false.
     */
    public static boolean StopDangerSound() {
        synchronized (DangerSound) {
            if (DangerSound.isPlaying()) {
                DangerSound.setLooping(false);
                DangerSound.stop();
            }
            return false;
        }
    }

    /**
     * Same steps as StartDangerSound, applied to the critical alarm.
     */
    public static boolean StartCriticalSound() {
        synchronized (CriticalSound) {
            if (!CriticalSound.isPlaying()) {
                CriticalSound.setLooping(true);
                CriticalSound.setVolume(1.0f);
                CriticalSound.play();
            }
            return true;
        }
    }

    public static boolean StopCriticalSound() {
        synchronized (CriticalSound) {
            if (CriticalSound.isPlaying()) {
                CriticalSound.setLooping(false);
                CriticalSound.stop();
            }
            return false;
        }
    }

	public static String getLocationTraceDirectoryName() {
		Resources res = ((Activity) Assets.game).getResources();
		String dname = res.getString(R.string.trace_file_directory);
		// A pattern with a second argument gets the app name and File.separator. For example,
		// "%1$s%2$straces" becomes the app name, the separator, then "traces"; otherwise only the
		// app name is passed.
		if (dname.contains("%2$")) {
            dname = String.format(dname, res.getString(R.string.app_name), File.separator);
        }else {
            dname = String.format(dname, res.getString(R.string.app_name));
        }
        return dname;
	}

	public static String getLocationTraceFileName() {
		Resources res = ((Activity) Assets.game).getResources();
		return res.getString(R.string.trace_file_name);
	}

    public static String getLocationTraceDynDirectoryName() {
        Resources res = ((Activity) Assets.game).getResources();
        String dname = res.getString(R.string.trace_dyn_file_directory);
        // Same pattern handling as getLocationTraceDirectoryName.
        if (dname.contains("%2$")) {
            dname = String.format(dname, res.getString(R.string.app_name), File.separator);
        }else {
            dname = String.format(dname, res.getString(R.string.app_name));
        }
        return dname;
    }

    public static String getLocationTraceDynFileName() {
        Resources res = ((Activity) Assets.game).getResources();
        return res.getString(R.string.trace_dyn_file_name);
    }

    public static String getKmlTraceDirectoryName() {
        Resources res = ((Activity) Assets.game).getResources();
        String dname = res.getString(R.string.trace_kml_file_directory);
        // Same pattern handling as getLocationTraceDirectoryName.
        if (dname.contains("%2$")) {
            dname = String.format(dname, res.getString(R.string.app_name), File.separator);
        }else {
            dname = String.format(dname, res.getString(R.string.app_name));
        }
        return dname;
    }

    public static String getKmlTraceFileName() {
        Resources res = ((Activity) Assets.game).getResources();
        return res.getString(R.string.trace_kml_file_name);
    }

    public static String getGpxTraceDirectoryName() {
        Resources res = ((Activity) Assets.game).getResources();
        String dname = res.getString(R.string.trace_gpx_file_directory);
        // Same pattern handling as getLocationTraceDirectoryName.
        if (dname.contains("%2$")) {
            dname = String.format(dname, res.getString(R.string.app_name), File.separator);
        }else {
            dname = String.format(dname, res.getString(R.string.app_name));
        }
        return dname;
    }

    public static String getGpxTraceFileName() {
        Resources res = ((Activity) Assets.game).getResources();
        return res.getString(R.string.trace_gpx_file_name);
    }

    public static SharedPreferences.Editor getOptionsEditor() {
        return Assets.getOptions().edit();
    }

    /**
     * Read from the app when LoadAssets has not run, as for an activity opened by a link.
     */
    public static SharedPreferences getOptions() {
        if (options == null) {
            options = taiderApp.getApp().getSharedPreferences(GLOBAL_OPTIONS_NAME, GLOBAL_OPTIONS_MODE);
            // The development flag is set here too, because the development-only options below
            // read it.
            InfoisDevelopementDevice = Helper.isLocalDev();
        }
        return options;
    }

    /**
     * Each typed getter goes through getOptions, so it works before LoadAssets. SharedPreferences
     * throws ClassCastException when the key holds a value of another type.
     */
    public static long getLongOption(String option, long defValue) {
       return getOptions().getLong(option, defValue);
    }

    public static int getIntOption(String option, int defValue) {
        return getOptions().getInt(option, defValue);
    }

    public static float getFloatOption(String option, int defValue) {
        return getOptions().getFloat(option, defValue);
    }

    public static boolean getBooleanOption(String option, boolean defValue) {
        return getOptions().getBoolean(option, defValue);
    }

    public static String getStringOption(String option, String defValue) {
        return getOptions().getString(option, defValue);
    }

    /**
     * True for any stored value, including a default written by LoadAssets.
     */
    public static boolean isOptionDefined(String option) {
        return getOptions().contains(option);
    }

    public static boolean isOptionShowMenuButton() {
        // On devices other than development devices, the stored value is ignored and the button is
        // hidden.
        if (Assets.InfoisDevelopementDevice) {
            return Assets.getBooleanOption("ds_display_menu_button", true);
        }else {
            return false;
        }
    }

    public static boolean isOptionShowHints() {
        if (Assets.InfoisDevelopementDevice) {
            return Assets.getBooleanOption("ds_display_hints", true);
        }else {
            return false;
        }
    }

    // some options should only visible on ds
    public static boolean isOptionShowGrid() {
        if (Assets.InfoisDevelopementDevice) {
            return Assets.getBooleanOption("ds_display_grid", true);
        }else {
            // Devices other than development devices use the static ShowGrid field instead of the
            // stored option.
            return Assets.ShowGrid;
        }
    }

    public static boolean isOptionShowBorder() {
        if (Assets.InfoisDevelopementDevice) {
            return Assets.getBooleanOption("ds_display_grid", true);
        }else {
            // Devices other than development devices use the static ShowBorder field.
            return Assets.ShowBorder;
        }
    }

    // some options should only visible on ds
    public static boolean isOptionUseDevServer() {
        if (Assets.InfoisDevelopementDevice) {
            return Assets.getBooleanOption("ds_use_dev_server", false);
        }else {
            return false;
        }
    }

    public static String getOptionServerAddress() {
        getOptions(); // loads the options and the development flag where LoadAssets has not run
        // Order of precedence: the forced flag first, then the stored development address on a
        // development device with ds_use_dev_server set, then the production address.
        if (Assets.ForceUseDevelopmentServer) {
            return taiderApp.getCurrentResources().getString(R.string.development_server_address_default);
        }else {
            // isOptionUseDevServer repeats the device check. The default development address
            // applies when ds_dev_server_address is unset.
            if (Assets.InfoisDevelopementDevice && isOptionUseDevServer()) {
                String deaddr = taiderApp.getCurrentResources().getString(R.string.development_server_address_default);
                return Assets.getStringOption("ds_dev_server_address", deaddr);
            } else
            {
                return taiderApp.getCurrentResources().getString(R.string.production_server_address);
            }
        }
    }

    public static String getOptionServiceServerAddress() {
        // The chosen server address is substituted into the service_server_address format string;
        // game must be an Activity.
        return ((Activity)Assets.game).getString(R.string.service_server_address, getOptionServerAddress());
    }

    /**
     * The codes server: its production address, or the one below the server address in use.
     */
    public static String getOptionCodesServerAddress() {
        Resources res = taiderApp.getCurrentResources();
        String server = getOptionServerAddress();
        // The comparison is an exact string match, so any address differing from the production
        // string goes through the codes_server_address format.
        if (server.equals(res.getString(R.string.production_server_address)))
            return res.getString(R.string.production_codes_server_address);
        return res.getString(R.string.codes_server_address, server);
    }

    public static String getOptionInfoServerAddress() {
        return ((Activity)Assets.game).getString(R.string.info_server_address, getOptionServerAddress());
    }

    // should only be on on development devices
    public static boolean isOptionLoadMapsFromSD() {
        if (Assets.InfoisDevelopementDevice) {
            return Assets.getBooleanOption("ds_load_maps_from_sd", false);
        }else {
            return false;
        }
    }

    public static boolean isOptionChangeLocOnEveryFix() {
        if (Assets.InfoisDevelopementDevice) {
            return Assets.getBooleanOption("ds_change_loc_on_every_fix", true);
        }else {
            return false;
        }
    }

    public static int getOptionPressMode() {
        // ds_set_loc_on_click defaults to true, so a development device without that key reports
        // DEVOPT_TOUCH_MODE_LOCATION.
        if (Assets.InfoisDevelopementDevice && Assets.getBooleanOption("ds_set_loc_on_click", true)) {
            return DEVOPT_TOUCH_MODE_LOCATION;
        }else {
            return DEVOPT_TOUCH_MODE_CENTER;
        }
    }

    public static boolean isFakeLocationSet() {
        if (Assets.InfoisDevelopementDevice) {
            // Both deltas must be nonzero. For example, X 5 with Y 0 counts as not set, although
            // getFakeLocationDeltaX still returns 5.
            return (((Assets.getIntOption("FakeLocationDeltaX", 0) != 0) &&
                    (Assets.getIntOption("FakeLocationDeltaY", 0) != 0)));
        }else {
            return false;
        }
    }

    public static boolean isOptionUpdateOnStart() {
        return Assets.getBooleanOption("us_updateonstart", true);
    }

    public static boolean isCurrentLocationSet() {
        if (Map.CurrentLocation == null) return false;
        // Same rule as for the fake location: a coordinate of exactly 0 on either axis counts as
        // unset.
        return ((Map.CurrentLocation.getCurrentLocX() != 0) && (Map.CurrentLocation.getCurrentLocY() != 0));
    }

    public static int getFakeLocationDeltaX() {
        if (Assets.InfoisDevelopementDevice) {
            return Assets.getIntOption("FakeLocationDeltaX", 0);
        }else {
            return 0;
        }
    }

    public static int getFakeLocationDeltaY() {
        if (Assets.InfoisDevelopementDevice) {
            return Assets.getIntOption("FakeLocationDeltaY", 0);
        }else {
            return 0;
        }
    }

    /**
     * Both deltas are written in one editor and committed synchronously together.
     */
    public static void setFakeLocationDelta(int x, int y) {
        SharedPreferences.Editor editor = Assets.getOptionsEditor();
        editor.putInt("FakeLocationDeltaX", x);
        editor.putInt("FakeLocationDeltaY", y);
        editor.commit();
    }

    /**
     * With the keys removed, the getters fall back to 0, so isFakeLocationSet becomes false.
     */
    public static void clearFakeLocationDelta() {
        SharedPreferences.Editor editor = Assets.getOptionsEditor();
        editor.remove("FakeLocationDeltaX");
        editor.remove("FakeLocationDeltaY");
        editor.commit();

    }

    public static boolean isOptionTraceOn() {
        return Assets.getBooleanOption("us_traceon", true);
    }

    public static int getOptionClickMode() {
        // Returns DEVOPT_TOUCH_MODE_PORT_INFO on every device without reading any option.
        return DEVOPT_TOUCH_MODE_PORT_INFO;
    }

    public static String getOptionScreenOn() {
        // The default is the power value, so without a stored choice syncSettings keeps the screen
        // on only while the device is not on battery.
        return Assets.getStringOption("us_screen_on", ((Activity) Assets.game).getResources().getString(R.string.us_screen_on_power_value));
    }

    public static boolean isOptionFullScreen() {
        return Assets.getBooleanOption("us_fullscreen", false);
    }

    public static void syncSettings() {
        Resources res = ((Activity) Assets.game).getResources();
        Window window = ((Activity) Assets.game).getWindow();
        Input input = Assets.game.getCurrentInput();

        // Trace is started or stopped only when its state differs from the option, so repeated
        // calls do not restart it.
        if (Assets.isOptionTraceOn()) {
            if (!input.isTraceActive()) {
                input.StartTrace();
            }
        } else {
            if (input.isTraceActive()) {
                input.StopTrace();
            }
        }

        String screenon = Assets.getOptionScreenOn();
        // Screen-on cases: the forced flag keeps the screen on; the std value clears the flag; the
        // power value keeps it on only when not on battery; any other stored value keeps it on.
        if (Assets.ForceScreenOnFlag) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }else {
            if (screenon.equals(res.getString(R.string.us_screen_on_std_value))) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                if (screenon.equals(res.getString(R.string.us_screen_on_power_value))) {
                    if (Assets.isBatteryPowered()) {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                } else {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }
        // Each branch adds one fullscreen flag and clears the opposite one, so the two never apply
        // together.
        if (Assets.isOptionFullScreen()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static boolean isOptionSoundClickOn () {
        return Assets.getBooleanOption("us_sound_onclick_on", true);
    }

    public static boolean isOptionSoundButtonOn () {
        return Assets.getBooleanOption("us_sound_oncontrol_on", true);
    }

    public static boolean isOptionSoundPressOn () {
        return Assets.getBooleanOption("us_sound_onpress_on", true);
    }

    public static boolean isBatteryPowered() {
        return BatteryPowered;
    }

    public static void BatteryStateChanged(Intent batteryStatus) {
        int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // EXTRA_PLUGGED is 0 on battery; a missing extra gives -1, which counts as not battery
        // powered.
        BatteryPowered = (plugged == 0); // 0 == battery
        // Settings are synced only on a change; for example, 2 followed by 2 does nothing, while 2
        // followed by 0 reapplies the screen-on rule for battery.
        if (LastPlugged != plugged) {
            LastPlugged = plugged;
            Assets.syncSettings();
        }
    }
    
    public static int getCurrentFlags() {
        // Returns the raw LayoutParams flags bitmask, so callers test bits such as
        // FLAG_KEEP_SCREEN_ON themselves.
        Window window = ((Activity) Assets.game).getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        return params.flags;
    }

    public static boolean isOptionSailingModeOn() {
        return Assets.getBooleanOption("sailing_mode_on", false);
    }
    public static void setOptionSailingModeOn(boolean value) {
        SharedPreferences.Editor editor = Assets.getOptionsEditor();
        editor.putBoolean("sailing_mode_on", value);
        editor.commit();
    }

    public static void ForceKeepScreen(boolean value)  // force keep screen on
    {
        // The flag is stored before syncSettings runs, which then adds or clears
        // FLAG_KEEP_SCREEN_ON. The wake lock comes from LoadAssets and is acquired or released
        // only when its held state differs, so acquisitions never stack.
        Assets.ForceScreenOnFlag = value;
        if (Assets.ForceScreenOnFlag) {
            if (!wakeLock.isHeld()) { // only if not already held
                wakeLock.acquire();
            }
        }else {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        Assets.syncSettings();
    }
}
