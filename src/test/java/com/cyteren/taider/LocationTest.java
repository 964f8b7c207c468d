/*
 * Simulated GPS fixes go through the LocationManager shadow, and each is waited for on the
 * location service's thread and in the map's current position before its effects are checked.
 * Those effects are the trace text file and per-cell binary files in external storage, the boat
 * and trace pixels, and the settings commands that export the trace as KML and GPX and clear it.
 * They also cover the danger alarm with its sounds and wake lock, the fake location from the
 * development settings, and the GPS request interval after a renewal. The fixes counter is shared
 * by all fix calls in a test, so each fix is stamped 6 s after the one before.
 */
package com.cyteren.taider;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.cyteren.taider.map.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Location fixes move the boat and fill the trace; the trace commands of the settings; the danger
 * alarms.
 */
public class LocationTest extends AppHost {

    /**
     * Counts the fixes sent in this test; each new fix's wall-clock and elapsed-realtime stamps
     * are set fixes × 6 s ahead of now, so the third fix is stamped 18 s ahead and no fix repeats
     * or precedes an earlier stamp.
     */
    private long fixes = 0;

    /**
     * A GPS fix, 6 s after the last one, as the provider's interval lets them through.
     */
    private void fix(double lon, double lat) throws InterruptedException {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLongitude(lon);
        l.setLatitude(lat);
        l.setAccuracy(5);
        fixes++;
        l.setTime(System.currentTimeMillis() + fixes * 6000);
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos() + fixes * 6000000000L);
        // The shadow hands the fix to the listeners registered with the LocationManager.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // A handler runs its queue in order, so once this empty task has run, the fix posted
        // before it has been handled too.
        onLocationThread(() -> { }); // the fix is handled there: its trace point is written
        // Then polls until the map's current location matches the fix within 1e-5 degrees; the
        // message shows the position reached, or null if there is none.
        assertTrue("fix " + lon + " " + lat + " now " + (Map.CurrentLocation == null ? null : Map.CurrentLocation.getCurrentLocX() + " " + Map.CurrentLocation.getCurrentLocY()),
                runUntil(3000, () -> Map.CurrentLocation != null
                && Math.abs(Map.CurrentLocation.getCurrentLocX() - lon) < 1e-5 && Math.abs(Map.CurrentLocation.getCurrentLocY() - lat) < 1e-5));
    }

    private File external(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    @Test
    public void fixesMoveTheBoatAndFillTheTrace() throws Exception {
        openMapBoughtByTest();
        fix(21.52, 53.73);
        fix(21.5204, 53.73);  // 26 m on: within the record interval, not traced
        fix(21.521, 53.73);
        fix(21.524, 53.732);
        // Only three of the four fixes are written, one line each, starting with the longitude and
        // latitude.
        List<String> trace = Files.readAllLines(external("Taider/traces/trace.txt").toPath());
        assertEquals(3, trace.size());
        assertTrue(trace.get(0).startsWith("21.52 53.73 ") && trace.get(1).startsWith("21.521 53.73 ") && trace.get(2).startsWith("21.524 53.732 "));
        File cell = external("Taider/cells/c0.dat");
        // Each cell record is two 4-byte floats, so three fixes give 24 bytes.
        assertEquals(3 * 8, cell.length());
        // The floats are offsets from the map's edges at a million per degree: 0.02 degrees gives
        // 20000, and 0.03 degrees of latitude gives 30000.
        try (DataInputStream in = new DataInputStream(new FileInputStream(cell))) {
            assertEquals(20000, in.readFloat(), 1);   // 21.52 less the map's left edge 21.50
            assertEquals(30000, in.readFloat(), 1);
        }
        // the boat is drawn at the fix
        assertPixel(0xFF00C853, screen(21.524, 53.732));
        // the next start draws the trace from the per-cell file, in its colour but for rounding
        launch();
        // Pixels are read only once the map screen shows and Map.isValid holds.
        assertTrue(runUntil(10000, () -> activity.getCurrentScreen() instanceof RenderMapScreen && Map.isValid));
        float[] p = screen(21.52, 53.73);
        assertTrue(runUntil(5000, () -> {
            int c = frame().getPixel(Math.round(p[0]), Math.round(p[1]));
            // Compares each of the four 8-bit channels (shifts 0, 8, 16, 24) with the trace colour
            // and allows up to 3 of difference per channel.
            for (int shift = 0; shift < 32; shift += 8)
                if (Math.abs(((0xFFE91E63 >> shift) & 0xFF) - ((c >> shift) & 0xFF)) > 3) return false;
            return true;
        }));
    }

    /**
     * Calls the preference's own click listener, as a tap on it would, and returns the preference
     * so its state can be checked.
     */
    private Preference click(PreferenceActivity settings, String key) {
        Preference p = settings.findPreference(key);
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        return p;
    }

    @Test
    public void settingsExportTheTraceAndClearIt() throws Exception {
        openMapBoughtByTest();
        fix(21.52, 53.73);
        fix(21.521, 53.73);
        fix(21.522, 53.731);
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = c.get();
        // With a trace recorded, the export command is enabled.
        assertTrue(settings.findPreference("us_trace_export").isEnabled());

        click(settings, "us_trace_export");
        // The toast is the exported message holding the file path; removing the text of that
        // message with an empty argument leaves just the path.
        String kml = ShadowToast.getTextOfLatestToast().toString().replace(activity.getString(R.string.msg_trace_exported, ""), "");
        Document k = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(kml));
        // KML coordinates are whitespace-separated "lon,lat,alt" triples, so trimming and
        // splitting on \s+ gives one entry per fix.
        String[] coords = k.getElementsByTagName("coordinates").item(0).getTextContent().trim().split("\\s+");
        assertEquals(3, coords.length);
        assertEquals("21.52,53.73,0", coords[0]);
        assertEquals("21.522,53.731,0", coords[2]);

        click(settings, "us_trace_export_gpx");
        String gpx = ShadowToast.getTextOfLatestToast().toString().replace(activity.getString(R.string.msg_trace_exported, ""), "");
        Document g = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(gpx));
        assertEquals(3, g.getElementsByTagName("trkpt").getLength());
        // Each trkpt carries its longitude as an attribute; the second point is the second fix.
        assertEquals("21.521", ((org.w3c.dom.Element) g.getElementsByTagName("trkpt").item(1)).getAttribute("lon"));

        // Clearing disables the clear and export commands and deletes both the trace text and the
        // cell file.
        Preference clear = click(settings, "us_trace_clear");
        assertFalse(clear.isEnabled());
        assertFalse(settings.findPreference("us_trace_export").isEnabled());
        assertFalse(external("Taider/traces/trace.txt").exists());
        assertFalse(external("Taider/cells/c0.dat").exists());
        // Takes the settings activity through the rest of its lifecycle so it does not stay open
        // after the test.
        c.pause().stop().destroy();
    }

    @Test
    public void dangerAlarmsFollowTheDistanceToADangerObject() throws Exception {
        openMapBoughtByTest();
        // With the screen reported off, the alarm is expected to take a wake lock that turns it
        // on.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false); // the screen is off
        // the rock at 21.525 53.740 on danger layer 3; crash within 80 m, danger within 240 m; at
        // 53.74 N a metre is 0.0000152 degrees of longitude and 0.00000898 of latitude
        fix(21.525911, 53.740); // 60 m east
        // 60 m east is 60 × 0.0000152 = 0.000912 degrees, so 21.525 + 0.000912 ≈ 21.525911; within
        // 80 m, the rock's danger state and the global danger mode both become 2.
        assertTrue(runUntil(6000, () -> Map.getLayer(3).getDangerState(0) == 2 && LocationLoader.CurrentDangerMode == 2));
        assertTrue(Assets.CriticalSound.isPlaying());
        // StartApp.startedActivities records the class names of started activities; the main
        // activity must be among them.
        assertTrue("the app is brought forward", runUntil(3000, () -> StartApp.startedActivities.contains(taiderActivity.class.getName())));
        // The latest wake lock taken must be held while the alarm sounds.
        PowerManager.WakeLock woken = ShadowPowerManager.getLatestWakeLock();
        assertTrue("the alarm wakes the screen", woken.isHeld());
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true); // as the wake lock turns it on

        // 156 m west is 156 × 0.0000152 ≈ 0.002371 degrees, so 21.525 − 0.002371 ≈ 21.522631; that
        // is past 80 m but within 240 m, so the state drops to 1 and the danger sound replaces the
        // critical one.
        fix(21.522631, 53.740); // 156 m west
        assertTrue(runUntil(6000, () -> Map.getLayer(3).getDangerState(0) == 1 && LocationLoader.CurrentDangerMode == 1));
        assertTrue(Assets.DangerSound.isPlaying());
        assertFalse(Assets.CriticalSound.isPlaying());

        // 60 m north is 60 × 0.00000898 ≈ 0.000539 degrees of latitude, giving 53.740539, and
        // again state 2.
        fix(21.525, 53.740539); // 60 m north: as 60 m east
        assertTrue(runUntil(6000, () -> Map.getLayer(3).getDangerState(0) == 2 && LocationLoader.CurrentDangerMode == 2));

        // 0.015 degrees west and 0.03 south is far beyond 240 m, so the mode returns to 0 and the
        // sounds stop.
        fix(21.51, 53.71);
        assertTrue(runUntil(6000, () -> LocationLoader.CurrentDangerMode == 0));
        assertEquals(0, Map.getLayer(3).getDangerState(0));
        assertFalse(Assets.DangerSound.isPlaying());
        // The wake lock is released once the alarm ends.
        assertTrue("the screen is let go once the alarm ends", runUntil(2000, () -> !woken.isHeld()));
    }

    @Test
    public void developmentSettingsSetAndClearTheFakeLocation() throws Exception {
        openMapBoughtByTest();
        fix(21.52, 53.73);
        ActivityController<DevelopmentSettingsActivity> c = Robolectric.buildActivity(DevelopmentSettingsActivity.class).setup();
        DevelopmentSettingsActivity dev = c.get();
        // With a fix present, the command that sets the fake location is enabled.
        assertTrue(dev.findPreference("ds_set_fake_loc").isEnabled());
        // The click returns the preference, whose summary then reports that the fake location was
        // set.
        assertEquals(activity.getString(R.string.ds_cmd_ok_set_fake_loc), click(dev, "ds_set_fake_loc").getSummary());
        assertTrue(Assets.isFakeLocationSet());
        // the boat is now where the chart's centre was: the start position of the set
        assertTrue(runUntil(3000, () -> Math.abs(Map.CurrentLocation.getCurrentLocX() - 21.535) < 1e-4
                && Math.abs(Map.CurrentLocation.getCurrentLocY() - 53.735) < 1e-4));
        assertEquals(activity.getString(R.string.ds_cmd_ok_clear_fake_loc), click(dev, "ds_clear_fake_loc").getSummary());
        assertFalse(Assets.isFakeLocationSet());
        // Clearing it puts the boat back at the last real fix, 21.52.
        assertTrue(runUntil(3000, () -> Math.abs(Map.CurrentLocation.getCurrentLocX() - 21.52) < 1e-5));
        c.pause().stop().destroy();
    }

    /**
     * Runs the task on the location service's thread, after what that thread has been given.
     */
    private void onLocationThread(Runnable task) throws InterruptedException {
        // The latch blocks the test thread until the posted task has run on the location looper;
        // the 3 s wait fails the test if that thread is stuck.
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        LocationLoader.lHandler.post(() -> { task.run(); done.countDown(); });
        assertTrue(done.await(3, java.util.concurrent.TimeUnit.SECONDS));
    }

    /**
     * Runs the location service's renewal now, as its two-minute timer would.
     */
    private void renewal() throws Exception {
        // Reads the bound LocationLoader from the activity's private field and its private
        // QueryLocGPS runnable, then runs that runnable on the location thread instead of waiting
        // for its timer.
        java.lang.reflect.Field bound = taiderActivity.class.getDeclaredField("mBoundService");
        bound.setAccessible(true);
        java.lang.reflect.Field query = LocationLoader.class.getDeclaredField("QueryLocGPS");
        query.setAccessible(true);
        onLocationThread((Runnable) query.get(bound.get(activity)));
    }

    @Test
    public void renewalSwitchesToTheSailingInterval() throws Exception {
        offline();
        launch();
        // Renewal posts to lHandler, so the test waits until the service has set both handlers.
        assertTrue(runUntil(3000, () -> LocationLoader.locHandler != null && LocationLoader.lHandler != null));
        renewal();
        assertTrue(LocationLoader.locHandler.isLocGpsProviderActive());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The first GPS request after renewal must use the normal minimum interval from resources.
        assertEquals(activity.getResources().getInteger(R.integer.loc_normal_min_time_ms),
                shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        // With sailing mode on, a new renewal must request GPS at the sailing interval instead.
        Assets.setOptionSailingModeOn(true);
        renewal();
        assertEquals(activity.getResources().getInteger(R.integer.loc_sailing_min_time_ms),
                shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        // the app ends: the location thread ends with the unbind
        Thread location = LocationLoader.lHandler.getLooper().getThread();
        // Leaving unbinds the service, which ends the location looper thread; join waits up to 3 s
        // for it.
        StartApp.leave(activity);
        location.join(3000);
        assertFalse(location.isAlive());
    }
}
