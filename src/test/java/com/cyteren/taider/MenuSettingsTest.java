/*
 * On the map of a set bought by test code, the options menu is rebuilt for each check, its items
 * are clicked through the activity shadow, and the child activities and dialogs they open are
 * waited for and closed. Settings and development settings run as their own activities built by
 * Robolectric, and changing their preferences is checked against global state: trace on or off,
 * window flags, stored options. Battery and connectivity broadcasts are sent to the activity, and
 * the flags they change are polled. The development server test starts a second server and checks
 * that the next server call reaches it.
 */
package com.cyteren.taider;

import android.content.Intent;
import android.os.BatteryManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.Menu;
import android.view.WindowManager;

import com.cyteren.gamefrmwrk.impl.LocationHandler;
import com.cyteren.taider.map.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * On the chart of a set bought by test code: the options menu, the settings and development
 * settings, the back key, battery and network changes.
 */
public class MenuSettingsTest extends AppHost {

    /**
     * Builds a new menu and runs both create and prepare, so item visibility reflects the state at
     * the time of the call.
     */
    private Menu menu() {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void optionsMenuItemsDoTheirJobs() throws Exception {
        openMapBoughtByTest();
        Menu menu = menu();
        assertTrue(menu.findItem(Map.MENU_DEVSETTINGS).isVisible()); // the stub calls this a development device
        assertTrue(menu.findItem(Map.MENU_SAILING_ON).isVisible());
        assertFalse(menu.findItem(Map.MENU_SAILING_OFF).isVisible());

        // The shadow passes the click to the activity's item handler; afterwards a rebuilt menu
        // offers sailing off.
        shadowOf(activity).clickMenuItem(Map.MENU_SAILING_ON);
        assertTrue(Assets.isOptionSailingModeOn());
        assertTrue(menu().findItem(Map.MENU_SAILING_OFF).isVisible());

        shadowOf(activity).clickMenuItem(Map.MENU_ABOUT);
        String about = awaitDialog(3000);
        // The about box must carry the version name and the server address followed by /info/.
        assertTrue(about, about.contains("Version " + taiderApp.versionName) && about.contains(servers.address() + "/info/"));
        // Cancels the box so it is not taken for a later dialog.
        StartApp.topDialog().cancel();

        shadowOf(activity).clickMenuItem(Map.MENU_SETTINGS);
        // StartApp.child holds the controller of the started child activity and returns to null
        // once it finishes; the result of that wait is not asserted.
        assertTrue(runUntil(3000, () -> StartApp.child != null && StartApp.child.get() instanceof SettingsActivity));
        StartApp.child.get().finish();
        runUntil(1000, () -> StartApp.child == null);
        shadowOf(activity).clickMenuItem(Map.MENU_DEVSETTINGS);
        assertTrue(runUntil(3000, () -> StartApp.child != null && StartApp.child.get() instanceof DevelopmentSettingsActivity));
        StartApp.child.get().finish();
        runUntil(1000, () -> StartApp.child == null);

        // on a device that is no development device the development settings do not show
        options().edit().putBoolean("idd", false).commit();
        // The stored option and the Assets flag are both cleared before the menu is rebuilt.
        Assets.InfoisDevelopementDevice = false;
        assertFalse(menu().findItem(Map.MENU_DEVSETTINGS).isVisible());

        // the about box comes back with its texts when the system recreates the app
        shadowOf(activity).clickMenuItem(Map.MENU_ABOUT);
        // The about box reopened and rebuilt in a new process must keep its text.
        assertEquals(awaitDialog(3000), recreatedInANewProcess());
    }

    @Test
    public void settingsScreenShowsSummariesAndAppliesItsSwitches() throws Exception {
        openMapBoughtByTest();
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, full = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = c.get();
        EditTextPreference phone = (EditTextPreference) settings.findPreference("us_payment_phone");
        // An empty phone number shows the hint as its summary; once set, the summary is "Phone: "
        // plus the text.
        assertEquals(activity.getString(R.string.us_hint_payment_phone), phone.getSummary());
        // The name preference's summary is "Name: " followed by its stored value.
        assertEquals("Name: Jan Kowalski", settings.findPreference("us_payment_name").getSummary());
        phone.setText("123 456");
        assertEquals("Phone: 123 456", phone.getSummary());

        // The trace checkbox switches LocationHandler's trace directly, in both directions.
        assertTrue(LocationHandler.isTraceActive());
        ((CheckBoxPreference) settings.findPreference("us_traceon")).setChecked(false);
        assertFalse(LocationHandler.isTraceActive());
        ((CheckBoxPreference) settings.findPreference("us_traceon")).setChecked(true);
        assertTrue(LocationHandler.isTraceActive());

        ((CheckBoxPreference) settings.findPreference("us_fullscreen")).setChecked(true);
        // The fullscreen checkbox sets or clears FLAG_FULLSCREEN in Assets' current flags.
        assertTrue((Assets.getCurrentFlags() & full) != 0);
        ((CheckBoxPreference) settings.findPreference("us_fullscreen")).setChecked(false);
        assertEquals(0, Assets.getCurrentFlags() & full);

        ListPreference screenOn = (ListPreference) settings.findPreference("us_screen_on");
        // The "always" value shows "Always on" and sets keep-screen-on; the standard value clears
        // it.
        screenOn.setValue("always");
        assertEquals("Always on", screenOn.getSummary());
        assertTrue((Assets.getCurrentFlags() & keepOn) != 0);
        screenOn.setValue(activity.getString(R.string.us_screen_on_std_value));
        assertEquals(0, Assets.getCurrentFlags() & keepOn);

        // with "on while charging", a power change sets the flag
        screenOn.setValue(activity.getString(R.string.us_screen_on_power_value));
        // In the "on while charging" mode, a battery broadcast plugged to AC sets keep-screen-on
        // and one with plugged 0 clears it; both are polled because the broadcast is handled
        // later.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        assertTrue(runUntil(2000, () -> (Assets.getCurrentFlags() & keepOn) != 0));
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        assertTrue(runUntil(2000, () -> (Assets.getCurrentFlags() & keepOn) == 0));
        c.pause().stop().destroy();
    }

    @Test
    public void developmentServerAddressIsUsedByTheNextServerCall() throws Exception {
        openMapBoughtByTest();
        // A second server on an empty temporary maps directory and an empty code list; it reports
        // no development device, so the stored "idd" turning false shows that it, not the first
        // server, answered.
        java.io.File maps = java.nio.file.Files.createTempDirectory("maps2").toFile();
        stubs.StubServers other = new stubs.StubServers(0, maps, java.util.Collections.<String>emptyList());
        other.service.developmentDevice = false; // tells which server answered
        try {
            ActivityController<DevelopmentSettingsActivity> c = Robolectric.buildActivity(DevelopmentSettingsActivity.class).setup();
            EditTextPreference address = (EditTextPreference) c.get().findPreference("ds_dev_server_address");
            address.setText(other.address());
            assertEquals("Server: " + other.address(), address.getSummary());
            c.pause().stop().destroy();
            // The next server call must go to the new address: the wait ends when the call has
            // finished and "idd" is false.
            Map.UpdateInfo(activity, false, true);
            assertTrue(runUntil(8000, () -> Map.InfoState == 0 && !options().getBoolean("idd", true)));
        } finally {
            // The second server is stopped even when an assertion fails.
            other.stop();
        }
    }

    @Test
    public void backAsksFirstAndEndsOnTheSecondPress() throws Exception {
        openMapBoughtByTest();
        activity.onBackPressed();
        // The first back press only shows the toast; the second finishes the activity.
        assertEquals(activity.getString(R.string.toast_back_button_press), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
