/*
 * Checks, on the sample set written by stubs.MapSetWriter, how the map code numbers grid cells,
 * picks visible and danger cells, chooses zoom ranges, orders and clashes labels, reads the set's
 * tables and header, fills styles, takes CRC-16 in parts and measures distances. Before each test,
 * openSampleSet writes set 1 version 1 into files/maps/1/1, goes offline, launches and opens the
 * set with InitMap. Every test therefore works on Map's static state for that set, and changes it
 * through Map's fields (centre, zoom, location).
 */
package com.cyteren.taider.map;

import android.graphics.Bitmap;

import com.cyteren.gamefrmwrk.Game;
import com.cyteren.gamefrmwrk.impl.AndroidGraphics;
import com.cyteren.taider.AppHost;
import com.cyteren.taider.Helper;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The rules the chart and the download rest on, on the sample set as the publisher's tool writes
 * it: cells, visible cells, zoom ranges, labels, the set's header, the checksum.
 */
public class MapRulesTest extends AppHost {

    private File dir;

    @Before
    public void openSampleSet() throws Exception {
        // The path matches the set and version numbers passed to InitMap(1, 1, ...).
        dir = new File(app.getFilesDir(), "maps/1/1");
        stubs.MapSetWriter.parse(described()).write(dir);
        offline();
        launch();
        // 0 means the set opened; the header test shows the failure codes.
        assertEquals(0, Map.InitMap(1, 1, null));
    }

    @Test
    public void cellsAreNumberedRowByRowFromTheLowerLeftCorner() {
        // The grid is 2 by 2 cells of 0.05 degrees from 21.50 E, 53.70 N, numbered as row times 2
        // plus column. 21.551, 53.701 is column 1, row 0, so cell 1; 21.599, 53.799 is cell 3.
        // Points left of 21.50 or above 53.80 give -1.
        assertEquals(0, Map.CellNumberForXY(21.501f, 53.701f));
        assertEquals(1, Map.CellNumberForXY(21.551f, 53.701f));
        assertEquals(2, Map.CellNumberForXY(21.501f, 53.751f));
        assertEquals(3, Map.CellNumberForXY(21.599f, 53.799f));
        assertEquals(-1, Map.CellNumberForXY(21.499f, 53.72f));
        assertEquals(-1, Map.CellNumberForXY(21.52f, 53.801f));
        // CellX and CellY undo the numbering: cell 3 is column 1, row 1.
        assertEquals(1, Map.CellX(3));
        assertEquals(1, Map.CellY(3));
    }

    @Test
    public void visibleCellsCoverTheScreenAndTheObjectsReachingIntoIt() {
        Map.CenterX = 75000; // in cell 3's column, 25000 from its corner
        Map.CenterY = 75000;
        Map.CurrentZoomLevel = 50;
        // SetView runs after each change of centre or zoom, so the transform passed to
        // VisibleCells matches the new view.
        Map.SetView();
        // the screen shows only cell 3; objects of cells 0 to 2 may reach into it
        assertArrayEquals(new int[]{0, 1, 0, 1}, Map.VisibleCells(Map.transform));
        Map.CenterX = 10000;
        Map.CenterY = 10000;
        Map.SetView();
        // At 10000, 10000 the view lies in cell 0, which has no cells below or to its left, so all
        // four bounds are 0.
        assertArrayEquals(new int[]{0, 0, 0, 0}, Map.VisibleCells(Map.transform));
    }

    @Test
    public void zoomRangeIsTheLastWhoseMinimumIsReached() {
        // The ranges start at 0 and 1000. 500 reaches only 0, 1000 reaches its minimum exactly,
        // and 4000 still falls in the last range it reaches.
        assertEquals(0, GeoSet.getZoomRangeforLevel(500).ZoomMin);
        assertEquals(1000, GeoSet.getZoomRangeforLevel(1000).ZoomMin);
        assertEquals(1000, GeoSet.getZoomRangeforLevel(4000).ZoomMin);
        // Level 10 lies below the smallest listed level of 50, yet it still maps to the very same
        // range-0 object.
        assertSame(GeoSet.getZoomRange(0), GeoSet.getZoomRangeforLevel(10));
        assertTrue(Arrays.equals(new int[]{50, 100, 200, 500, 1000, 2000, 5000}, GeoSet.ZoomLevels));
    }

    @Test
    public void labelsGoByPriorityAndOverlappingOnesConflict() {
        com.cyteren.taider.util.GeoRenderer.SetupAndroidGraphics(activity);
        Layer labels = Map.getLayer(4);
        Style style = StyleSet.getStyle(4);
        LabelCache cache = new LabelCache(4);
        // Record 1 is put at 100,100 and record 0 at 110,100, each with its layer's priority.
        // getNextLabel returns record 1 ("WIDE") first, then record 0, then null once the cache is
        // empty.
        cache.put(labels, 1, (byte) 0, (byte) 1, labels.getLabelPriority(0, 1), style, 100, 100, 0);
        cache.put(labels, 0, (byte) 0, (byte) 0, labels.getLabelPriority(0, 0), style, 110, 100, 0);
        LabelDescriptor first = cache.getNextLabel(), second = cache.getNextLabel();
        assertNull(cache.getNextLabel());
        // FillLabelInfo must succeed before lbltxt is read or Conflicts is asked.
        assertTrue(first.FillLabelInfo() && second.FillLabelInfo());
        assertEquals("WIDE", first.lbltxt);
        assertEquals("NORTH BAY", second.lbltxt);
        assertTrue(second.Conflicts(first));

        // Record 1 again, 200 below the first label: no conflict.
        LabelDescriptor far = new LabelDescriptor(labels, 1, (byte) 0, (byte) 1, (short) 1, style, 100, 300, 0);
        assertTrue(far.FillLabelInfo());
        assertFalse(far.Conflicts(first));
        // Record 0 at 100,400, 300 from the first label, is still expected to conflict with it.
        LabelDescriptor sameText = new LabelDescriptor(labels, 0, (byte) 0, (byte) 0, (short) 0, style, 100, 400, 0);
        assertTrue(sameText.FillLabelInfo());
        assertTrue(sameText.Conflicts(first));
    }

    @Test
    public void setTablesAreReadAsWritten() throws Exception {
        // the rock's layer gives record type 0 style 2; the label layer has no priority list
        stubs.MapSetWriter.parse(described().replace("layer 3 point 1 2 1", "layer 3 point 1 2 1 0:2")
                .replace("priority 4 0:0 0:1", "")).write(dir);
        // The set is rewritten and opened again so that the changed tables are read.
        assertEquals(0, Map.InitMap(1, 1, null));
        assertEquals(2, GeoSet.getZoomRange(0).getStyleNumber(3, 0));
        Layer labels = Map.getLayer(4);
        // The layer is opened on demand; Open is called only if it is not open yet.
        if (!labels.IsOpened()) labels.Open();
        // With no priority list the label priority is 32767, the largest short.
        assertEquals(32767, labels.getLabelPriority(0, 0));
        // an unsigned int with its top bit set
        File f = new File(dir, "u.bin");
        // Read big-endian, FF FF FF FE is 4294967294 unsigned and -2 as a signed int. The long
        // result keeps the unsigned value.
        Files.write(f.toPath(), new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE});
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            assertEquals(0xFFFFFFFEL, MapHelper.ReadMaskedUnsignedInt(raf, 0));
        }
    }

    @Test
    public void everyPointOfAFillThenStrokeStyleIsFilled() {
        Bitmap bitmap = Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888);
        AndroidGraphics graphics = new AndroidGraphics(activity, activity.getAssets(), bitmap);
        // The proxy answers every Game method with the graphics object, so the renderer draws into
        // the 60 by 30 bitmap.
        com.cyteren.taider.util.GeoRenderer.SetupAndroidGraphics((Game) Proxy.newProxyInstance(Game.class.getClassLoader(),
                new Class<?>[]{Game.class}, (proxy, method, args) -> graphics));
        Style lake = StyleSet.getStyle(0); // filled #FF9ED4F5, then outlined
        lake.Dimension = 20;
        com.cyteren.taider.util.GeoRenderer.renderPoint(15, 15, lake);
        com.cyteren.taider.util.GeoRenderer.renderPoint(45, 15, lake);
        assertEquals(0xFF9ED4F5, bitmap.getPixel(15, 15));
        // Both centre pixels must carry the fill colour, so the second point is still filled after
        // the first point's stroke.
        assertEquals(0xFF9ED4F5, bitmap.getPixel(45, 15));
    }

    @Test
    public void setHeaderMustMatchTheInstalledSet() throws Exception {
        // Set 1's header offered for set 2 version 2 gives 5004. Set 3 version 3, never written
        // here, with no header gives 5001. The right set with the low bit of the header's first
        // byte flipped gives 5002.
        assertEquals(5004, Map.InitMap(2, 2, Map.readFile(new File(dir, "m.h"))));
        assertEquals(5001, Map.InitMap(3, 3, null));
        byte[] header = Map.readFile(new File(dir, "m.h"));
        header[0] ^= 1;
        assertEquals(5002, Map.InitMap(1, 1, header));
        // Set 1 is opened again so that the record names below come from it.
        assertEquals(0, Map.InitMap(1, 1, null));
        assertEquals("Black rock", Map.getLayer(3).getRecordName(0));
        assertEquals("type 0", Map.getLayer(3).getRecordTypeName(0));
    }

    @Test
    public void downloadChecksumCanBeTakenInParts() {
        byte[] data = "123456789".getBytes();
        assertEquals(0xBB3D, Helper.CRC16(data)); // CRC-16/ARC check value
        // The first 4 bytes from a start value of 0, then the last 5 bytes continuing from that
        // crc, give the same 0xBB3D as the whole buffer.
        int crc = Helper.CRC16part(0, data, 4);
        crc = Helper.CRC16part(crc, Arrays.copyOfRange(data, 4, 9), 5);
        assertEquals(Helper.CRC16(data), crc);
    }

    @Test
    public void distancesToPointsLinesAndPolygons() {
        // 0.001 degrees of latitude are 111 m
        assertEquals(111, Calculations.iFlatDistance(21520000, 53730000, 21520000, 53731000), 1);
        // map units from the map's corner at 53.70 N, where 0.001 degrees of longitude are 65.9 m
        float[] line = {0, 0, 0, 2000, 2000, 2000}; // a corner going north then east
        // From (1000,1000) the nearest segment is the first one, along x = 0 and 1000 units away.
        // 1000 units east are 0.001 degrees of longitude, 65.9 m.
        assertEquals(65.9f, Calculations.distToPolyline(1000, 1000, line, 0, 3), 0.5f);
        // (0,4000) lies 2000 units north of the vertex (0,2000): 0.002 degrees of latitude, 2 x
        // 111.3 m.
        assertEquals(222.6f, Calculations.distToPolyline(0, 4000, line, 0, 3), 0.5f);
        float[] square = {0, 0, 2000, 0, 2000, 2000, 0, 2000};
        // distToPolygon gives a negative value for a point inside.
        assertTrue(Calculations.distToPolygon(1000, 1000, square, 0, 4) < 0);  // inside
        // (3000,1000) is 1000 units east of the square's right side.
        assertEquals(65.9f, Calculations.distToPolygon(3000, 1000, square, 0, 4), 0.5f);
        // A single point makes no segment, so the distance is Float.MAX_VALUE.
        assertEquals(Float.MAX_VALUE, Calculations.distToPolyline(0, 0, line, 0, 1), 0);
    }

    @Test
    public void cellsDroppedOnAPauseLoadWithTheNextGroup() throws Exception {
        Map.CellsData.get(3, 0);            // the rock's cell, not loaded yet
        Map.CellsData.loadCellGroup(app);   // on the loader's stack
        Map.CellsData.stopLoader(app);      // the activity pauses
        Map.CellsData.loadCellGroup(app);   // the chart after the resume
        // The cell must still be filled within 5000 ms, even though its first load was stopped.
        assertTrue(runUntil(5000, () -> Map.CellsData.get(3, 0).filled));
    }

    @Test
    public void cellCacheCountsTheDataOfLoadedCells() throws Exception {
        Map.CellsData.get(3, 0);
        Map.CellsData.loadCellGroup(app);
        assertTrue(runUntil(5000, () -> Map.CellsData.get(3, 0).filled));
        int size = 0;
        for (CellData cell : Map.CellsData.snapshot().values()) size += cell.sizeOf();
        assertTrue(size > 0);
        // The cache's size is the sum of sizeOf over the loaded cells, so loading a cell raises it
        // by that cell's data size.
        assertEquals(size, Map.CellsData.size());
        Map.CellsData.evictAll(); // LruCache throws when its count and the cells' sizes part
        assertEquals(0, Map.CellsData.size());
    }

    @Test
    public void dangerCellsAreThoseAroundTheBoat() {
        Map.CurrentZoomLevel = 500; // the range with danger 150 m and crash 50 m
        Map.SetView();
        Map.CurrentLocation = new com.cyteren.taider.taiderLocation(21.575f, 53.725f, 0, 0, 5, "gps", 0, 1, 1, 0, 0);
        // 21.575 E, 53.725 N is column 1, row 0, so the boat is in cell 1.
        Map.DangerGridCells();
        // in cell 1; cell 0 to its left may hold objects reaching into the danger distance
        assertEquals(2, Map.DangerMBRcellsCount);
        assertEquals(0, Map.DangerMBRcells[0]);
        assertEquals(1, Map.DangerMBRcells[1]);
        Map.CurrentLocation = new com.cyteren.taider.taiderLocation(21.575f, 53.7985f, 0, 0, 5, "gps", 0, 1, 1, 0, 0);
        // 53.7985 is 0.0015 degrees below the top of row 1, so the boat is in cell 3.
        Map.DangerGridCells();
        // near the top edge of cell 3: the cells below reach up to it
        assertEquals(4, Map.DangerMBRcellsCount);
        Map.CurrentLocation = null;
        Map.DangerGridCells();
        // Without a location, no cell is a danger cell.
        assertEquals(0, Map.DangerMBRcellsCount);
    }
}
