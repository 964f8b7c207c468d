package com.cyteren.taider;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cyteren.taider.map.Map;

import org.junit.Test;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The chart of a set bought by test code: drawn, touched, its controls, and its saved state.
 */
public class ChartTest extends AppHost {

    private View view() {
        return activity.getWindow().getDecorView().findViewById(android.R.id.content) instanceof android.view.ViewGroup
                ? ((android.view.ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0) : null;
    }

    /**
     * A touch event with one or two fingers at the given points.
     */
    private void touch(int action, float[]... fingers) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers.length];
        for (int i = 0; i < fingers.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = fingers[i][0];
            coords[i].y = fingers[i][1];
        }
        long now = SystemClock.uptimeMillis();
        view().dispatchTouchEvent(MotionEvent.obtain(now, now, action, fingers.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void tap(float[] at) {
        touch(MotionEvent.ACTION_DOWN, at);
        touch(MotionEvent.ACTION_UP, at);
    }

    private static String[] infoLines() throws Exception {
        Field info = Map.class.getDeclaredField("InfoLines");
        info.setAccessible(true);
        return (String[]) info.get(null);
    }

    @Test
    public void chartIsDrawnAndAnswersTouch() throws Exception {
        // a sand spit of one's own, drawn over the shoal's west edge, in the shoal's layer
        ownObjects = "object 1 0 \"Sand spit\" 21.534 53.746 21.540 53.746 21.540 53.752 21.534 53.752\n";
        openMapBoughtByTest();
        assertTrue(drawnAfterInput());
        // each shape type where its coordinates say, in its style's colour
        assertPixel(0xFF9ED4F5, screen(21.52, 53.735));    // lake polygon
        assertPixel(0xFFC8A060, screen(21.542, 53.747));   // shoal polygon
        assertPixel(0xFF5D4037, screen(21.525, 53.740));   // rock point
        assertPixel(0xFF1565C0, screen(21.5425, 53.742));  // channel line
        // the label's text around its point
        float[] label = screen(21.535, 53.728);
        int[] dark = new int[1];
        boolean shown = runUntil(5000, () -> {
            dark[0] = 0;
            for (int x = (int) label[0] - 30; x < label[0] + 30; x++)
                for (int y = (int) label[1] - 15; y < label[1] + 15; y++)
                    if (frame().getPixel(x, y) == 0xFF0B3D5C) dark[0]++;
            return dark[0] > 10;
        });
        assertTrue("label pixels: " + dark[0], shown);

        // a tap where the spit lies over the shoal names the spit, drawn on top; a tap hides it
        tap(screen(21.539, 53.748));
        assertTrue(runUntil(2000, () -> Map.InfoRendered));
        assertEquals("Sand spit", infoLines()[0]);
        tap(new float[]{150, 200});
        assertTrue(runUntil(2000, () -> !Map.InfoRendered));

        // a drag moves the chart with the finger
        float[] rock = screen(21.525, 53.740);
        touch(MotionEvent.ACTION_DOWN, new float[]{100, 300});
        for (int x = 110; x <= 160; x += 10) touch(MotionEvent.ACTION_MOVE, new float[]{x, 300});
        touch(MotionEvent.ACTION_UP, new float[]{160, 300});
        assertTrue(runUntil(3000, () -> Math.abs(screen(21.525, 53.740)[0] - rock[0] - 60) < 2));
        assertEquals(rock[1], screen(21.525, 53.740)[1], 2);

        // a pinch zooms in, within the set's levels
        float zoom = Map.CurrentZoomLevel;
        touch(MotionEvent.ACTION_DOWN, new float[]{140, 240});
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[]{140, 240}, new float[]{180, 240});
        for (int d = 50; d <= 120; d += 10) touch(MotionEvent.ACTION_MOVE, new float[]{140, 240}, new float[]{140 + d, 240});
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[]{140, 240}, new float[]{260, 240});
        touch(MotionEvent.ACTION_UP, new float[]{140, 240});
        assertTrue(runUntil(3000, () -> Map.CurrentZoomLevel < zoom / 2));
        assertTrue(drawnAfterInput());
        assertTrue(Map.CurrentZoomLevel >= 50);

        // a tap on the rock, where the frame after the pinch shows it, names it; a second tap hides it
        tap(screen(21.525, 53.740));
        assertTrue(runUntil(2000, () -> Map.InfoRendered));
        assertEquals("Black rock", infoLines()[0]);
        tap(new float[]{150, 200});
        assertTrue(runUntil(2000, () -> !Map.InfoRendered));

        // the state saved on pause comes back on the next start
        float[] before = screen(21.525, 53.740);
        float level = Map.CurrentZoomLevel;
        launch();
        assertTrue(runUntil(10000, () -> activity.getCurrentScreen() instanceof RenderMapScreen));
        assertEquals(level, Map.CurrentZoomLevel, 0.01);
        assertEquals(before[0], screen(21.525, 53.740)[0], 1);
        assertEquals(before[1], screen(21.525, 53.740)[1], 1);
    }

    @Test
    public void controlsFollowTheirStateAndBackHidesTheInfo() throws Exception {
        openMapBoughtByTest();
        assertTrue(drawnAfterInput());
        // the sync control shows the connection and asks for newer versions
        int h = frame().getHeight();
        float[] sync = {20, h - 20};
        assertEquals(Map.CONTROL_SYNC, Map.TouchedControl(20, h - 20));
        assertPixel(0xFF2E7D32, sync);
        servers.service.programVersionCode = taiderApp.versionCode + 1;
        tap(sync);
        assertTrue(runUntil(8000, () -> dialogText().startsWith(activity.getString(R.string.msg_newer_program, "1.0.1"))));
        press("OK");
        assertTrue(runUntil(2000, () -> Map.InfoState == 0));
        offline();
        activity.sendBroadcast(new android.content.Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        assertPixel(0xFFC62828, sync);
        // the speed control shows and hides the speed readout
        tap(new float[]{frame().getWidth() - 20, 100});
        Field speed = Map.class.getDeclaredField("ShowSpeed");
        speed.setAccessible(true);
        assertTrue(runUntil(2000, () -> { try { return speed.getBoolean(null); } catch (Exception e) { throw new AssertionError(e); } }));
        // back while the info shows hides it and keeps the app
        tap(screen(21.525, 53.740));
        assertTrue(runUntil(2000, () -> Map.InfoRendered));
        activity.onBackPressed();
        assertFalse(Map.InfoRendered);
        assertFalse(activity.isFinishing());
    }
}
