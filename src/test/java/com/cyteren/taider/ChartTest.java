package com.cyteren.taider;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cyteren.gamefrmwrk.impl.AndroidGame;
import com.cyteren.taider.map.Calculations;
import com.cyteren.taider.map.Map;

import org.junit.Test;

import java.io.FileOutputStream;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 9, 10, 11 and 21: the chart of a set bought by test code, drawn and touched.
 */
public class ChartTest extends AppHost {

    static Bitmap frame(AndroidGame game) throws Exception {
        Field fb = AndroidGame.class.getDeclaredField("frameBuffer");
        fb.setAccessible(true);
        return (Bitmap) fb.get(game);
    }

    /**
     * The same colour but for rounding in the drawing.
     */
    static boolean near(int expected, int actual) {
        for (int shift = 0; shift < 32; shift += 8)
            if (Math.abs(((expected >> shift) & 0xFF) - ((actual >> shift) & 0xFF)) > 3) return false;
        return true;
    }

    private Bitmap frame() throws Exception {
        return frame(activity);
    }

    /**
     * Where a point in degrees is on the screen now.
     */
    static float[] screen(double lon, double lat) {
        float[] p = {Calculations.iCoordinate((float) lon) - Map.MBRILeft, Calculations.iCoordinate((float) lat) - Map.MBRIBottom};
        Map.transform.mapPoints(p);
        return p;
    }

    private int pixel(double lon, double lat) throws Exception {
        float[] p = screen(lon, lat);
        return frame().getPixel(Math.round(p[0]), Math.round(p[1]));
    }

    private boolean drawn() throws InterruptedException {
        return runUntil(5000, () -> Map.isValid);
    }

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

    private void tap(float[] at) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, at);
        touch(MotionEvent.ACTION_UP, at);
        runUntil(1000, () -> false);
    }

    @Test
    public void chartIsDrawnAndAnswersTouch() throws Exception {
        openMapBoughtByTest();
        assertTrue(drawn());
        runUntil(500, () -> false);
        try (FileOutputStream o = new FileOutputStream("target/chart.png")) {
            frame().compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        // each shape type where its coordinates say, in its style's colour
        assertEquals(0xFF9ED4F5, pixel(21.52, 53.735));    // lake polygon
        assertEquals(0xFFC8A060, pixel(21.542, 53.747));   // shoal polygon
        assertEquals(0xFF5D4037, pixel(21.525, 53.740));   // rock point
        assertEquals(0xFF1565C0, pixel(21.5425, 53.742));  // channel line
        // the label's text around its point
        float[] label = screen(21.535, 53.728);
        int dark = 0;
        for (int x = (int) label[0] - 30; x < label[0] + 30; x++)
            for (int y = (int) label[1] - 15; y < label[1] + 15; y++)
                if (frame().getPixel(x, y) == 0xFF0B3D5C) dark++;
        assertTrue("label pixels: " + dark, dark > 10);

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
        assertTrue(Map.CurrentZoomLevel >= 50);

        // a tap on the rock shows its name; a second tap hides it
        assertTrue(drawn());
        tap(screen(21.525, 53.740));
        assertTrue(runUntil(2000, () -> Map.InfoRendered));
        Field info = Map.class.getDeclaredField("InfoLines");
        info.setAccessible(true);
        assertEquals("Black rock", ((String[]) info.get(null))[0]);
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
        assertTrue(drawn());
        // the sync control shows the connection
        int h = frame().getHeight();
        assertEquals(Map.CONTROL_SYNC, Map.TouchedControl(20, h - 20));
        assertEquals(0xFF2E7D32, frame().getPixel(20, h - 20));
        offline();
        activity.sendBroadcast(new android.content.Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        assertTrue(runUntil(3000, () -> {
            try { return frame().getPixel(20, h - 20) == 0xFFC62828; } catch (Exception e) { throw new AssertionError(e); }
        }));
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
