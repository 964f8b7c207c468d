package com.cyteren.taider.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.Path;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;

import com.cyteren.gamefrmwrk.Game;
import com.cyteren.gamefrmwrk.Graphics;
import com.cyteren.gamefrmwrk.Input;
import com.cyteren.gamefrmwrk.Pixmap;
import com.cyteren.gamefrmwrk.impl.LocationHandler;
import com.cyteren.taider.Assets;
import com.cyteren.taider.DevelopmentSettingsActivity;
import com.cyteren.taider.Helper;
import com.cyteren.taider.JobActivateProduct;
import com.cyteren.taider.JobGetInfo;
import com.cyteren.taider.JobGetProducts;
import com.cyteren.taider.ProductsListActivity;
import com.cyteren.taider.R;
import com.cyteren.taider.SettingsActivity;
import com.cyteren.taider.editClient;
import com.cyteren.taider.taiderApp;
import com.cyteren.taider.taiderLocation;
import com.cyteren.taider.util.AboutBoxFragment;
import com.cyteren.taider.util.GeoRenderer;
import com.cyteren.taider.util.Job;
import com.cyteren.taider.util.MessageBoxFragment;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The chart: the open map set, the view onto it, the location, and the flows around it
 * (purchase, info request, options menu).
 */
public class Map {

    public static Game game;
    private static String FilesRootPath;

    // coordinates: integer degrees times DecimalMultiplier
    public static int DecimalMultiplier = 1000000;
    public static int MBRILeft, MBRIBottom;
    public static int GridXdelta = 1, GridYdelta = 1;
    private static int GridXcount = 1, GridYcount = 1;

    // the view
    public static float CurrentZoomLevel = 1;
    public static float PixelsPerUnit = 1;
    public static float CurrentPixelDegsX, CurrentPixelDegsY;
    public static ZoomRange CurrentZoomRange = null;
    public static Matrix transform = new Matrix();
    public static volatile boolean isValid = false;
    public static volatile boolean InfoRendered = false;

    public static Layer[] Layers = new Layer[0];
    public static CellCache CellsData = null;
    public static CellDynCache CellsDynData = null;

    // location and danger
    public static taiderLocation CurrentLocation = null;
    public static int[] DangerMBRcells = new int[0];
    public static int DangerMBRcellsCount = 0;
    public static float[] dangercellpoints = new float[2 * CellData.MaxPoints];
    public static String[] DynTraceFileNames = new String[0];
    public static long[] DynTraceFileTimes = new long[0];

    // purchase and info requests
    public static volatile int BuyState = 0;
    public static volatile int InfoState = 0;

    /**
     * Keeps the game and the files root; every map set lives below it.
     */
    public static void InitState(Game game, String filesRootPath) {
        Map.game = game;
        Map.FilesRootPath = filesRootPath;
    }

    public static Context getMapContext() {
        return (Context) game;
    }

    /**
     * The folder of a map set's version: version 0 gives the set's folder, set 0 the folder of all
     * sets.
     */
    public static String MapDirectoryPath(int set, int version) {
        String path = FilesRootPath + File.separator + "maps";
        if (set > 0) {
            path += File.separator + set;
            if (version > 0)
                path += File.separator + version;
        }
        return path;
    }

    /**
     * The highest installed version of a set, or 0 when none is installed.
     */
    public static int FindMapSetVersion(int set) {
        int found = 0;
        File[] versions = new File(MapDirectoryPath(set, 0)).listFiles();
        if (versions == null) return 0;
        for (File v : versions) {
            try {
                int n = Integer.parseInt(v.getName());
                if (n > found && new File(v, HeaderFileName).isFile())
                    found = n;
            } catch (NumberFormatException e) {
                // not a version folder
            }
        }
        return found;
    }

    static final String HeaderFileName = "m.h";

    // the set's header (m.h): what the publisher's tool writes before the layers' headers
    private static final int MapHeaderSignature = 0x54414D48;
    private static final int MapHeaderFormatVersion = 1;
    private static final long[] MapHeaderMsk = { 0L, 0L, 0L, 0L };
    private static final int CELL_CACHE_BYTES = 4 * 1024 * 1024;
    private static final int CELL_DYN_CACHE_BYTES = 1024 * 1024;

    /**
     * Opens the installed set of version minVersion: its header (the given one, or the stored one
     * when null), then GeoSet, StyleSet and each layer. Returns 0, or the first error code: 5001
     * the header cannot be read, 5002 it is no header, 5003 a newer format, 5004 another set or
     * version, then those of GeoSet, StyleSet and Layer.
     */
    public static int InitMap(int minVersion, int maxVersion, byte[] header) {
        String dir = MapDirectoryPath(taiderApp.RequiredMapSet, minVersion);
        int stylesCount, layersCount, fileKey, fileTag;
        InputStream in;
        try {
            if (header == null)
                header = readFile(new File(dir, HeaderFileName));
            in = new ByteArrayInputStream(header);
            int m = 0;
            if (MapHelper.ReadMaskedInt(in, MapHeaderMsk[m++ & 3]) != MapHeaderSignature) return 5002;
            if (MapHelper.ReadMaskedInt(in, MapHeaderMsk[m++ & 3]) > MapHeaderFormatVersion) return 5003;
            int set = MapHelper.ReadMaskedInt(in, MapHeaderMsk[m++ & 3]);
            int version = MapHelper.ReadMaskedInt(in, MapHeaderMsk[m++ & 3]);
            if (set != taiderApp.RequiredMapSet || version != minVersion) return 5004;
            fileKey = MapHelper.ReadMaskedInt(in, MapHeaderMsk[m++ & 3]);
            fileTag = MapHelper.ReadMaskedInt(in, MapHeaderMsk[m++ & 3]);
            DecimalMultiplier = MapHelper.ReadMaskedInt(in, MapHeaderMsk[m++ & 3]);
            MBRILeft = MapHelper.ReadMaskedInt(in, MapHeaderMsk[m++ & 3]);
            MBRIBottom = MapHelper.ReadMaskedInt(in, MapHeaderMsk[m++ & 3]);
            GridXcount = MapHelper.ReadMaskedInt(in, MapHeaderMsk[m++ & 3]);
            GridYcount = MapHelper.ReadMaskedInt(in, MapHeaderMsk[m++ & 3]);
            GridXdelta = MapHelper.ReadMaskedInt(in, MapHeaderMsk[m++ & 3]);
            GridYdelta = MapHelper.ReadMaskedInt(in, MapHeaderMsk[m++ & 3]);
            stylesCount = MapHelper.ReadMaskedInt(in, MapHeaderMsk[m++ & 3]);
            layersCount = MapHelper.ReadMaskedInt(in, MapHeaderMsk[m & 3]);
            if (GridXcount <= 0 || GridYcount <= 0 || GridXdelta <= 0 || GridYdelta <= 0 || layersCount < 0 || layersCount > 255)
                return 5002;
        } catch (IOException e) {
            return 5001;
        }

        int rc = GeoSet.InitGeoSet(dir, minVersion, maxVersion);
        if (rc != 0) return rc;
        rc = StyleSet.InitStyleSet(dir, minVersion, stylesCount, game);
        if (rc != 0) return rc;

        Layer[] layers = new Layer[layersCount];
        for (int i = 0; i < layersCount; i++) {
            layers[i] = new Layer(in, dir, i, fileKey, fileTag);
            if (layers[i].getError() == 0) layers[i].Open();
            if (layers[i].getError() != 0) return layers[i].getError();
        }
        Layers = layers;

        int cells = GridXcount * GridYcount;
        String dynname = ((Context) game).getString(R.string.trace_dyn_file_name);
        String[] names = new String[cells];
        for (int c = 0; c < cells; c++)
            names[c] = new String(String.format(dynname, c)); // one lock object each
        DynTraceFileTimes = new long[cells];
        DynTraceFileNames = names;
        CellsData = new CellCache(CELL_CACHE_BYTES);
        CellsDynData = new CellDynCache(CELL_DYN_CACHE_BYTES);

        PixelsPerUnit = ((Context) game).getResources().getDisplayMetrics().xdpi / 2.54f;
        CenterX = Assets.getFloatOption("currentx", GeoSet.StartX - MBRILeft);
        CenterY = Assets.getFloatOption("currenty", GeoSet.StartY - MBRIBottom);
        CurrentZoomLevel = Assets.getFloatOption("currentzoomlevel", GeoSet.StartZoomLevel);
        CurrentBearing = Assets.getFloatOption("currentbearing", 0);
        SetView();
        return 0;
    }

    static byte[] readFile(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        return data;
    }

    // the view: the map point at the screen's centre, meters per unit of PixelsPerUnit pixels, and
    // the chart's rotation
    static float CenterX, CenterY;
    static float CurrentBearing;

    /**
     * Sets the zoom range, the degrees per pixel and the transform for the current view.
     */
    static void SetView() {
        CurrentZoomRange = GeoSet.getZoomRangeforLevel(CurrentZoomLevel);
        float metersPerPixel = CurrentZoomLevel / PixelsPerUnit;
        CurrentPixelDegsX = metersPerPixel / 66080.0f;
        CurrentPixelDegsY = metersPerPixel / 111200.0f;
        int w = game.getCurrentGraphics().getWidth(), h = game.getCurrentGraphics().getHeight();
        // map units are degrees times DecimalMultiplier, y grows to the north
        float sx = 1.0f / (CurrentPixelDegsX * DecimalMultiplier);
        float sy = 1.0f / (CurrentPixelDegsY * DecimalMultiplier);
        Matrix t = new Matrix();
        t.setTranslate(-CenterX, -CenterY);
        t.postScale(sx, -sy);
        t.postRotate(-CurrentBearing);
        t.postTranslate(w / 2.0f, h / 2.0f);
        transform = t;
        Invalidate();
    }

    public static Layer getLayer(int number) {
        return Layers[number];
    }

    public static int CellX(int cell) {
        return cell % GridXcount;
    }

    public static int CellY(int cell) {
        return cell / GridXcount;
    }

    /**
     * The cell of a point given in degrees, or -1 outside the grid.
     */
    public static int CellNumberForXY(float x, float y) {
        int cx = Math.floorDiv(Calculations.imbrCoordinateX(Calculations.iCoordinate(x)), GridXdelta);
        int cy = Math.floorDiv(Calculations.imbrCoordinateY(Calculations.iCoordinate(y)), GridYdelta);
        if (cx < 0 || cy < 0 || cx >= GridXcount || cy >= GridYcount) return -1;
        return cy * GridXcount + cx;
    }

    public static void Invalidate() {
        isValid = false;
    }

    // rendering
    private static final int LAND_COLOR = 0xFFF5F0E1;
    private static final int TRACE_COLOR = 0xFFE91E63;
    private static final int GRID_COLOR = 0x80607D8B;
    private static final int BORDER_COLOR = 0xFFB71C1C;
    private static final int INFO_BACKGROUND = 0xE0FFFFFF;
    private static final int INFO_TEXT = 0xFF0B3D5C;
    /**
     * A fix older than this shows the boat in its error picture.
     */
    private static final long FRESH_FIX_MS = 30000;
    private static final int MAX_LABELS = 256;
    private static Graphics rendererGraphics = null;
    private static float[] screenpoints = new float[2 * CellData.MaxPoints];
    private static final LabelCache Labels = new LabelCache(MAX_LABELS);
    private static final LabelDescriptor[] DrawnLabels = new LabelDescriptor[MAX_LABELS];

    /**
     * The cells (first and last column, first and last row) that the screen shows, widened to the
     * left and below by the cells whose objects may reach into it: an object is stored in the cell
     * of its lower left corner and reaches at most 65535 units from that cell's corner.
     */
    static int[] VisibleCells(Matrix t) {
        Matrix inverse = new Matrix();
        t.invert(inverse);
        int w = game.getCurrentGraphics().getWidth(), h = game.getCurrentGraphics().getHeight();
        float[] corners = {0, 0, w, 0, 0, h, w, h};
        inverse.mapPoints(corners);
        float minx = Float.MAX_VALUE, miny = Float.MAX_VALUE, maxx = -Float.MAX_VALUE, maxy = -Float.MAX_VALUE;
        for (int i = 0; i < 8; i += 2) {
            minx = Math.min(minx, corners[i]); maxx = Math.max(maxx, corners[i]);
            miny = Math.min(miny, corners[i + 1]); maxy = Math.max(maxy, corners[i + 1]);
        }
        return new int[]{
                Math.max(0, (int) Math.floor((minx - 0xFFFF) / GridXdelta)),
                Math.min(GridXcount - 1, (int) Math.floor(maxx / GridXdelta)),
                Math.max(0, (int) Math.floor((miny - 0xFFFF) / GridYdelta)),
                Math.min(GridYcount - 1, (int) Math.floor(maxy / GridYdelta))};
    }

    private static float[] Transformed(Matrix t, float[] points, int count) {
        if (screenpoints.length < count * 2) screenpoints = new float[count * 2];
        t.mapPoints(screenpoints, 0, points, 0, count);
        return screenpoints;
    }

    interface ObjectVisitor {
        /**
         * One object: its record; its parts, each part's point count at counts[countsAt..] (none
         * for a point); its points on the screen from pts[offs].
         */
        void visit(int record, int parts, int[] counts, int countsAt, float[] pts, int offs);
    }

    /**
     * Walks the objects of a layer in the given cells (first and last column and row), as the
     * cells' geodata lists them, in the order they are drawn; false when a cell is still loading.
     */
    static boolean ForEachObject(Matrix t, Layer layer, int number, int[] cells, ObjectVisitor visitor) {
        boolean complete = true;
        for (int cy = cells[2]; cy <= cells[3]; cy++)
            for (int cx = cells[0]; cx <= cells[1]; cx++) {
                CellData cell = CellsData.get(number, cy * GridXcount + cx);
                if (cell == null || !cell.ready || !cell.filled) {
                    complete = false;
                    continue;
                }
                if (cell.getPointsCount() == 0) continue;
                float[] pts = Transformed(t, cell.getFpoints(), cell.getPointsCount());
                int[] geo = cell.getGeoData();
                int gi = 0, pi = 0;
                while (gi < cell.getGeoDataCount()) {
                    int record = geo[gi++] - 1;
                    int parts = 1, at = gi, points = 1;
                    if (layer.GeoType != ShapeType.Point) {
                        parts = geo[gi++];
                        at = gi;
                        points = 0;
                        for (int k = 0; k < parts; k++) points += geo[gi++];
                    }
                    visitor.visit(record, parts, geo, at, pts, pi);
                    pi += 2 * points;
                }
            }
        return complete;
    }

    /**
     * Draws the chart: the layers of the current zoom range, cell by cell, with their styles and
     * danger colours; the labels, by priority and without overlaps; the trace; the boat; grid and
     * border where set; the controls; the info box while it shows.
     */
    public static void Render() {
        if (CellsData == null || CurrentZoomRange == null) return;
        Graphics g = game.getCurrentGraphics();
        if (rendererGraphics != g) { // a new activity draws into new graphics
            GeoRenderer.SetupAndroidGraphics(game);
            rendererGraphics = g;
        }
        Matrix t = transform;
        final ZoomRange range = CurrentZoomRange;
        final float zoom = CurrentZoomLevel;
        g.clear(LAND_COLOR);
        int[] cells = VisibleCells(t);
        Labels.reset();
        boolean complete = true;

        for (int l = 0; l < range.Layers.length; l++) {
            int number = range.Layers[l];
            if (number < 0 || number >= Layers.length) continue;
            final Layer layer = Layers[number];
            if (!layer.IsOpened() && layer.Open() != 0) continue;
            final boolean labels = layer.Type == LayerType.Type3;
            final int index = l;
            complete &= ForEachObject(t, layer, number, cells, new ObjectVisitor() {
                @Override
                public void visit(int record, int parts, int[] counts, int countsAt, float[] pts, int offs) {
                    Style style = StyleSet.getStyle(range.getStyleNumber(index, layer.getRecordType(record)));
                    if (style == null || !style.StyleVisible(zoom)) return;
                    GeoRenderer.DangerState = layer.IsDangerLayer() ? layer.getDangerState(record) : 0;
                    if (layer.GeoType == ShapeType.Point) {
                        if (!labels)
                            GeoRenderer.renderPoint(pts[offs], pts[offs + 1], style);
                        else if (style.LabelVisible(range.GlobalLabels ? 1 : 0, zoom))
                            Labels.put(layer, record, (byte) layer.getRecordType(record), (byte) layer.getRecordSubType(record),
                                    layer.getLabelPriority(layer.getRecordType(record), layer.getRecordSubType(record)),
                                    style, pts[offs], pts[offs + 1], 0);
                        return;
                    }
                    if (layer.GeoType == ShapeType.Polygon) {
                        Path path = GeoRenderer.ResetPolygon();
                        for (int k = 0, p = offs; k < parts; p += 2 * counts[countsAt + k++]) {
                            path.moveTo(pts[p], pts[p + 1]);
                            for (int j = 1; j < counts[countsAt + k]; j++) path.lineTo(pts[p + 2 * j], pts[p + 2 * j + 1]);
                            path.close();
                        }
                        GeoRenderer.renderPolygon(style, pts[offs], pts[offs + 1]);
                    } else {
                        for (int k = 0, p = offs; k < parts; p += 2 * counts[countsAt + k++])
                            GeoRenderer.renderLines(pts, p, counts[countsAt + k], style);
                    }
                }
            });
        }
        GeoRenderer.DangerState = 0;
        CellsData.loadCellGroup(getMapContext());

        // labels: the most important first, none over another
        int drawn = 0;
        LabelDescriptor label;
        while ((label = Labels.getNextLabel()) != null) {
            if (!label.FillLabelInfo()) continue;
            boolean free = true;
            for (int i = 0; i < drawn && free; i++)
                if (label.Conflicts(DrawnLabels[i])) free = false;
            if (!free) continue;
            label.renderLabel();
            DrawnLabels[drawn++] = label;
        }

        if (range.TraceVisible && CellsDynData != null) {
            for (int cy = cells[2]; cy <= cells[3]; cy++)
                for (int cx = cells[0]; cx <= cells[1]; cx++) {
                    CellDynData trace = CellsDynData.get(0, cy * GridXcount + cx);
                    if (trace == null || !trace.ready || !trace.filled || trace.getPointsCount() == 0) continue;
                    float[] pts = Transformed(t, trace.getFpoints(), trace.getPointsCount());
                    for (int i = 0; i < trace.getPointsCount(); i++)
                        g.drawCircle(pts[2 * i], pts[2 * i + 1], 3, TRACE_COLOR);
                    for (int i = 0; i + 1 < trace.getPointsCount(); i++)
                        g.drawLine(pts[2 * i], pts[2 * i + 1], pts[2 * i + 2], pts[2 * i + 3], 3, TRACE_COLOR);
                }
            CellsDynData.loadCellGroup(getMapContext());
        }

        if (Assets.isOptionShowGrid())
            for (int cy = 0; cy <= GridYcount; cy++)
                for (int cx = 0; cx <= GridXcount; cx++) {
                    float[] p = {cx * GridXdelta, cy * GridYdelta, (cx + 1) * GridXdelta, cy * GridYdelta, cx * GridXdelta, (cy + 1) * GridYdelta};
                    t.mapPoints(p);
                    if (cx < GridXcount) g.drawLine(p[0], p[1], p[2], p[3], 1, GRID_COLOR);
                    if (cy < GridYcount) g.drawLine(p[0], p[1], p[4], p[5], 1, GRID_COLOR);
                }
        if (Assets.isOptionShowBorder()) {
            float[] b = {0, 0, GridXcount * GridXdelta, 0, GridXcount * GridXdelta, GridYcount * GridYdelta, 0, GridYcount * GridYdelta};
            t.mapPoints(b);
            g.drawPolygon(b, 3, BORDER_COLOR);
        }

        CurrentLocationXY boat = getCurrentLocXY();
        if (boat != null) {
            float[] p = {boat.getX(), boat.getY()};
            t.mapPoints(p);
            boolean fresh = System.currentTimeMillis() - CurrentLocation.getCurrentLocTime() < FRESH_FIX_MS;
            Pixmap pic = fresh ? Assets.bm_boat_ok : Assets.bm_boat_err;
            g.drawPixmap(pic, (int) p[0] - pic.getWidth() / 2, (int) p[1] - pic.getHeight() / 2,
                    CurrentLocation.getCurrentLocBearing() - CurrentBearing);
        }

        RenderControls(g);
        if (InfoRendered) RenderInfo(g);
        isValid = complete;
    }

    // the on-screen controls, numbered as TouchedControl returns them
    public static final int CONTROL_MENU = 1, CONTROL_ARROW = 2, CONTROL_SPEED = 3, CONTROL_SPEAKER = 4, CONTROL_SYNC = 5;
    private static final int CONTROL_MARGIN = 8;
    private static volatile boolean Connected = true;
    private static boolean ShowSpeed = false;

    private static Pixmap ControlPixmap(int control) {
        switch (control) {
            case CONTROL_MENU: return Assets.bt_menu;
            case CONTROL_ARROW: return Assets.bt_arrow;
            case CONTROL_SPEED: return Assets.bt_speed;
            case CONTROL_SPEAKER: return Assets.bt_speaker;
            default: return Connected ? Assets.bt_sync_ok : Assets.bt_sync_err;
        }
    }

    private static boolean ControlShown(int control) {
        return control != CONTROL_MENU || !Assets.hasMenuKey || Assets.isOptionShowMenuButton();
    }

    /**
     * The control's top left corner: the menu at the top left, the sync state at the bottom left,
     * the others down the right edge.
     */
    private static int[] ControlPosition(int control) {
        Graphics g = game.getCurrentGraphics();
        Pixmap p = ControlPixmap(control);
        switch (control) {
            case CONTROL_MENU: return new int[]{CONTROL_MARGIN, CONTROL_MARGIN};
            case CONTROL_SYNC: return new int[]{CONTROL_MARGIN, g.getHeight() - p.getHeight() - CONTROL_MARGIN};
            default: return new int[]{g.getWidth() - p.getWidth() - CONTROL_MARGIN,
                    CONTROL_MARGIN + (control - CONTROL_ARROW) * (p.getHeight() + CONTROL_MARGIN)};
        }
    }

    private static void RenderControls(Graphics g) {
        for (int c = CONTROL_MENU; c <= CONTROL_SYNC; c++) {
            if (!ControlShown(c)) continue;
            int[] at = ControlPosition(c);
            g.drawPixmap(ControlPixmap(c), at[0], at[1]);
        }
        if (ShowSpeed && CurrentLocation != null) {
            int[] at = ControlPosition(CONTROL_SPEED);
            String knots = String.format(Locale.US, "%.1f kn", CurrentLocation.getCurrentLocSpeed() * 3600f / 1852f);
            float width = GeoRenderer.measureText(24, INFO_TEXT, true, knots);
            g.drawRect(at[0] - width - 12, at[1] + 16, width + 8, 36, INFO_BACKGROUND);
            g.drawText(knots, at[0] - width - 8, at[1] + 44, 24, true, INFO_TEXT);
        }
    }

    /**
     * The control under the point, or 0.
     */
    public static int TouchedControl(int x, int y) {
        for (int c = CONTROL_MENU; c <= CONTROL_SYNC; c++) {
            if (!ControlShown(c)) continue;
            int[] at = ControlPosition(c);
            Pixmap p = ControlPixmap(c);
            if (x >= at[0] && y >= at[1] && x < at[0] + p.getWidth() && y < at[1] + p.getHeight()) return c;
        }
        return 0;
    }

    /**
     * menu: the options menu; arrow: the chart centred on the boat; speed: the boat's speed shown
     * or hidden; speaker: a sounding alarm silenced; sync: a new info request.
     */
    public static void ExecuteControl(int control) {
        if (Assets.isOptionSoundButtonOn()) Assets.click1.play(1);
        switch (control) {
            case CONTROL_MENU:
                ((Activity) game).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((Activity) game).openOptionsMenu();
                    }
                });
                break;
            case CONTROL_ARROW:
                CurrentLocationXY boat = getCurrentLocXY();
                if (boat != null) {
                    CenterX = boat.getX();
                    CenterY = boat.getY();
                    SetView();
                }
                break;
            case CONTROL_SPEED:
                ShowSpeed = !ShowSpeed;
                Invalidate();
                break;
            case CONTROL_SPEAKER:
                if (Assets.DangerSound.isPlaying()) Assets.StopDangerSound();
                if (Assets.CriticalSound.isPlaying()) Assets.StopCriticalSound();
                break;
            case CONTROL_SYNC:
                UpdateInfo(game, true, false);
                break;
        }
    }

    // the info box: what lies under a tapped point
    private static String[] InfoLines = null;
    private static int InfoX, InfoY;
    private static final int INFO_TEXT_SIZE = 22;
    private static final int TOUCH_RADIUS = 24;

    private static void RenderInfo(Graphics g) {
        String[] lines = InfoLines;
        if (lines == null) return;
        float width = 0;
        for (String line : lines) width = Math.max(width, GeoRenderer.measureText(INFO_TEXT_SIZE, INFO_TEXT, false, line));
        float height = lines.length * (INFO_TEXT_SIZE + 6) + 10;
        float x = Math.max(0, Math.min(InfoX, g.getWidth() - width - 20));
        float y = Math.max(0, Math.min(InfoY, g.getHeight() - height));
        g.drawRect(x, y, width + 20, height, INFO_BACKGROUND);
        g.drawRect(x, y, width + 20, height, 2, INFO_TEXT);
        for (int i = 0; i < lines.length; i++)
            g.drawText(lines[i], x + 10, y + 5 + (i + 1) * (INFO_TEXT_SIZE + 6) - 6, INFO_TEXT_SIZE, i == 0, INFO_TEXT);
    }

    /**
     * Shows what lies under the point (the topmost object: its name, type and direction) until
     * the next click; (-1, -1), or a point with nothing under it, hides the info.
     */
    public static void ExecuteClick(int x, int y) {
        if (x < 0 && y < 0) {
            InfoRendered = false;
            InfoLines = null;
            Invalidate();
            return;
        }
        if (Assets.isOptionSoundClickOn()) Assets.click0.play(1);
        String[] found = FindObject(x, y);
        InfoX = x;
        InfoY = y;
        InfoLines = found;
        InfoRendered = found != null;
        Invalidate();
    }

    /**
     * The topmost object of the shown layers under the point: a point within TOUCH_RADIUS pixels,
     * a line within half of it, a polygon holding the point.
     */
    static String[] FindObject(final int x, final int y) {
        if (CellsData == null || CurrentZoomRange == null) return null;
        Matrix t = transform;
        ZoomRange range = CurrentZoomRange;
        int[] cells = VisibleCells(t);
        for (int l = range.Layers.length - 1; l >= 0; l--) {
            int number = range.Layers[l];
            if (number < 0 || number >= Layers.length || !Layers[number].IsOpened()) continue;
            final Layer layer = Layers[number];
            if (layer.Type == LayerType.Type3) continue; // labels are not objects
            final String[][] lines = new String[1][];
            ForEachObject(t, layer, number, cells, new ObjectVisitor() {
                @Override
                public void visit(int record, int parts, int[] counts, int countsAt, float[] pts, int offs) {
                    boolean hit = false;
                    if (layer.GeoType == ShapeType.Point)
                        hit = Calculations.VectorLength((int) (pts[offs] - x), (int) (pts[offs + 1] - y)) <= TOUCH_RADIUS;
                    else
                        for (int k = 0, p = offs; k < parts; p += 2 * counts[countsAt + k++]) {
                            if (layer.GeoType == ShapeType.PolyLine)
                                hit |= PixelDistToPolyline(x, y, pts, p, counts[countsAt + k]) <= TOUCH_RADIUS / 2;
                            else
                                hit ^= Inside(x, y, pts, p, counts[countsAt + k]);
                        }
                    if (!hit) return;
                    List<String> text = new ArrayList<String>();
                    for (String s : new String[]{layer.getRecordName(record), layer.getRecordTypeName(record),
                            layer.Type == LayerType.Type4 ? layer.getRecordDirField(record, 2) : null})
                        if (s != null && !s.equals("")) text.add(s);
                    if (!text.isEmpty()) // a later object is drawn over this one: the last hit is the topmost
                        lines[0] = text.toArray(new String[0]);
                }
            });
            if (lines[0] != null) return lines[0];
        }
        return null;
    }

    private static float PixelDistToPolyline(float x, float y, float[] p, int offs, int n) {
        float best = Float.MAX_VALUE;
        for (int i = 0; i + 1 < n; i++) {
            float ax = p[offs + 2 * i], ay = p[offs + 2 * i + 1], bx = p[offs + 2 * i + 2], by = p[offs + 2 * i + 3];
            float dx = bx - ax, dy = by - ay, len2 = dx * dx + dy * dy;
            float r = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - ax) * dx + (y - ay) * dy) / len2));
            float ex = ax + r * dx - x, ey = ay + r * dy - y;
            best = Math.min(best, (float) Math.sqrt(ex * ex + ey * ey));
        }
        return best;
    }

    private static boolean Inside(float x, float y, float[] p, int offs, int n) {
        boolean in = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            float xi = p[offs + 2 * i], yi = p[offs + 2 * i + 1], xj = p[offs + 2 * j], yj = p[offs + 2 * j + 1];
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) in = !in;
        }
        return in;
    }

    /**
     * The map coordinates under a screen point.
     */
    static float[] MapPoint(float x, float y) {
        Matrix inverse = new Matrix();
        transform.invert(inverse);
        float[] p = {x, y};
        inverse.mapPoints(p);
        return p;
    }

    /**
     * Zooms in one level, centred on the point.
     */
    public static void ExecuteDblClick(int x, int y) {
        float[] p = MapPoint(x, y);
        CenterX = p[0];
        CenterY = p[1];
        float level = GeoSet.ZoomLevels[0];
        for (int z : GeoSet.ZoomLevels)
            if (z < CurrentZoomLevel) level = z;
        CurrentZoomLevel = level;
        SetView();
    }

    /**
     * A long press centres the chart on the point; on a development device in its press mode it
     * puts the fake location there instead.
     */
    public static void ExecutePress(int x, int y) {
        if (Assets.isOptionSoundPressOn()) Assets.click2.play(1);
        float[] p = MapPoint(x, y);
        taiderLocation fix = game.getCurrentInput().getCurrentLocation();
        if (Assets.getOptionPressMode() == Assets.DEVOPT_TOUCH_MODE_LOCATION && fix != null) {
            PutFakeLocation(p[0], p[1], fix);
        } else {
            CenterX = p[0];
            CenterY = p[1];
            SetView();
        }
    }

    /**
     * Moves the chart with the finger by a screen distance.
     */
    public static void MoveByPixel(int dx, int dy) {
        Matrix inverse = new Matrix();
        transform.invert(inverse);
        float[] v = {dx, dy};
        inverse.mapVectors(v);
        CenterX -= v[0];
        CenterY -= v[1];
        SetView();
    }

    /**
     * Scales the zoom level by the factor, within the set's zoom levels, and turns the chart with
     * the fingers by the angle.
     */
    public static void ZoomAndRotate(float factor, float angle) {
        int[] levels = GeoSet.ZoomLevels;
        CurrentZoomLevel = Math.max(levels[0], Math.min(levels[levels.length - 1], CurrentZoomLevel * factor));
        CurrentBearing = ((CurrentBearing - angle) % 360 + 360) % 360;
        SetView();
    }

    /**
     * Keeps position, zoom and bearing for the next InitMap.
     */
    public static void SaveMapState() {
        SharedPreferences.Editor editor = Assets.getOptionsEditor();
        editor.putFloat("currentx", CenterX);
        editor.putFloat("currenty", CenterY);
        editor.putFloat("currentzoomlevel", CurrentZoomLevel);
        editor.putFloat("currentbearing", CurrentBearing);
        editor.commit();
    }

    // location
    /**
     * Takes the newest fix; the chart is drawn again when it changed.
     */
    public static void UpdateLocation(Input input) {
        taiderLocation location = input.getCurrentLocation();
        if (location == null) return;
        taiderLocation last = CurrentLocation;
        if (last == null || last.getCurrentLocSeq() != location.getCurrentLocSeq()
                || last.getCurrentLocX() != location.getCurrentLocX() || last.getCurrentLocY() != location.getCurrentLocY()) {
            CurrentLocation = location;
            Invalidate();
        }
    }

    /**
     * The current location in map coordinates, or null without a fix.
     */
    public static CurrentLocationXY getCurrentLocXY() {
        taiderLocation location = CurrentLocation;
        if (location == null) return null;
        return new CurrentLocationXY(Calculations.imbrCoordinateX(Calculations.iCoordinate(location.getCurrentLocX())),
                Calculations.imbrCoordinateY(Calculations.iCoordinate(location.getCurrentLocY())));
    }

    /**
     * The cells around the boat that the alert thread checks: those within the zoom range's danger
     * distances of the boat, widened to the left and below by the cells whose objects may reach
     * into them.
     */
    public static void DangerGridCells() {
        CurrentLocationXY boat = getCurrentLocXY();
        ZoomRange range = CurrentZoomRange;
        if (boat == null || range == null) {
            DangerMBRcellsCount = 0;
            return;
        }
        float reach = 1.6f * Math.max(range.DangerDistance, range.CrashDistance);
        int rx = Calculations.MU2CoordX(reach), ry = Calculations.MU2CoordY(reach);
        int x0 = Math.max(0, Math.floorDiv(boat.getX() - rx - 0xFFFF, GridXdelta));
        int x1 = Math.min(GridXcount - 1, Math.floorDiv(boat.getX() + rx, GridXdelta));
        int y0 = Math.max(0, Math.floorDiv(boat.getY() - ry - 0xFFFF, GridYdelta));
        int y1 = Math.min(GridYcount - 1, Math.floorDiv(boat.getY() + ry, GridYdelta));
        int count = 0;
        int[] cells = new int[Math.max(0, (x1 - x0 + 1) * (y1 - y0 + 1))];
        for (int cy = y0; cy <= y1; cy++)
            for (int cx = x0; cx <= x1; cx++)
                cells[count++] = cy * GridXcount + cx;
        DangerMBRcells = cells;
        DangerMBRcellsCount = count;
    }

    // purchase: the states BuyState runs through
    private static final int BUY_PRODUCTS = 1, BUY_PICK = 2, BUY_CLIENT = 3, BUY_P24 = 4, BUY_ACTIVATE = 5, BUY_MESSAGE = 6;
    private static Job BuyJob;
    private static Bundle BuyArgs;
    private static MessageBoxFragment BuyBox;
    private static final int LIST_NOT_SHOWN = AdapterView.INVALID_POSITION - 1;

    /**
     * Starts a purchase: a restored licence goes straight to the activation; otherwise the
     * products are asked for, one is picked, the payment details are completed and P24 is paid.
     */
    public static void Buy(Game game) {
        Map.game = game;
        BuyArgs = new Bundle();
        int restored = Assets.getIntOption("rpt_reqnr", 0);
        if (restored > 0) {
            BuyArgs.putInt("rpt_reqnr", restored);
            BuyArgs.putInt("msnr", Assets.getIntOption("rpt_msnr", taiderApp.RequiredMapSet));
            BuyArgs.putInt("msvnr", Assets.getIntOption("rpt_msvnr", 0));
            BuyArgs.putInt("pcd", Assets.getIntOption("rpt_pcd", 0));
            Activate();
            return;
        }
        BuyArgs.putInt("msnr", taiderApp.RequiredMapSet);
        BuyArgs.putString("psid", Assets.getStringOption("psid", "?"));
        BuyArgs.putInt("pkwt", Assets.getIntOption("pkwt", 0));
        BuyArgs.putInt("phrs", Assets.getIntOption("phrs", 0));
        BuyArgs.putInt("phrsm", ((Context) game).getResources().getInteger(R.integer.max_payment_hours));
        BuyJob = new JobGetProducts(game, BuyArgs);
        BuyState = BUY_PRODUCTS;
        BuyJob.execute(Job.PROGRESS_SPINNER_CANCELABLE, ((Context) game).getString(R.string.msg_loading_products));
    }

    /**
     * Moves the purchase on; true while it runs.
     */
    public static boolean Buying() {
        Context ctx = (Context) game;
        switch (BuyState) {
            case BUY_PRODUCTS:
                if (JobRunning(BuyJob)) break;
                if (!JobFailed(BuyJob)) {
                    int count = BuyArgs.getInt("count");
                    int[] days = BuyArgs.getIntArray("days"), price = BuyArgs.getIntArray("price"), names = BuyArgs.getIntArray("stringname");
                    String[] list = new String[count];
                    for (int i = 0; i < count; i++) {
                        String amount = String.format(Locale.US, "%d.%02d", price[i] / 100, price[i] % 100);
                        list[i] = names[i] != 0 ? ctx.getResources().getQuantityString(names[i], days[i], days[i], amount) : amount;
                    }
                    Assets.ProductsList = list;
                    Assets.ProductListActivityState = LIST_NOT_SHOWN;
                    BuyState = BUY_PICK;
                    ctx.startActivity(new Intent(ctx, ProductsListActivity.class));
                }
                break;
            case BUY_PICK:
                // the list has been shown and the app is in front again
                if (game.canShowDialog() && Assets.ProductListActivityState != LIST_NOT_SHOWN) {
                    int pick = Assets.ProductListActivityState;
                    if (pick < 0 || pick >= BuyArgs.getInt("count")) {
                        BuyState = 0;
                        break;
                    }
                    StorePayment(pick);
                    if (Assets.getStringOption("us_payment_name", "").equals("") || Assets.getStringOption("us_payment_email", "").equals("")) {
                        BuyState = BUY_CLIENT;
                        ((Activity) game).startActivityForResult(new Intent(ctx, editClient.class), Assets.EDITCLIENT_REQUEST_CODE);
                    } else {
                        Pay();
                    }
                }
                break;
            case BUY_ACTIVATE:
                if (JobRunning(BuyJob)) break;
                if (!JobFailed(BuyJob)) {
                    if (Install()) BuyState = 0;
                    else ShowBuyError(R.string.error_download_crc, 0, "");
                }
                break;
            case BUY_MESSAGE:
                if (BuyBox == null || BuyBox.IsFinished()) {
                    BuyBox = null;
                    BuyState = 0;
                }
                break;
        }
        return BuyState != 0;
    }

    private static boolean JobRunning(Job job) {
        int state = job.getState();
        return state == Job.STATE_INITIALIZED || state == Job.STATE_RUNNING;
    }

    /**
     * A failed or aborted job ends the purchase with its error shown.
     */
    private static boolean JobFailed(Job job) {
        if (job.getState() == Job.STATE_OK) return false;
        if (job.getState() == Job.STATE_ABORTED) BuyState = 0;
        else ShowBuyError(job.getResultCode(), job.getSubResult(), job.getSubMessage());
        return true;
    }

    private static void ShowBuyError(int message, int number, String submessage) {
        String text = Helper.getErrorMessage(((Context) game).getString(message), number, submessage);
        BuyBox = MessageBoxFragment.getErrorBox(text);
        BuyBox.show(game.getCurrentFragmentManager(), "buyerror");
        BuyState = BUY_MESSAGE;
    }

    /**
     * Stores the pending payment: a new session, its amount, the hour it began, the product.
     */
    private static void StorePayment(int pick) {
        SharedPreferences.Editor editor = Assets.getOptionsEditor();
        editor.putString("psid", UUID.randomUUID().toString().replace("-", ""));
        editor.putInt("pkwt", BuyArgs.getIntArray("price")[pick]);
        editor.putInt("phrs", (int) ((System.currentTimeMillis() / 1000) / 3600));
        editor.putInt("pidx", pick);
        editor.commit();
    }

    private static void Pay() {
        Context ctx = (Context) game;
        int pick = Assets.getIntOption("pidx", 0);
        Intent pay = new Intent(ctx, p24.PaymentActivity.class);
        pay.putExtra(p24.PaymentActivity.EXTRA_SESSION_ID, Assets.getStringOption("psid", ""));
        pay.putExtra(p24.PaymentActivity.EXTRA_AMOUNT, Assets.getIntOption("pkwt", 0));
        pay.putExtra(p24.PaymentActivity.EXTRA_EMAIL, Assets.getStringOption("us_payment_email", ""));
        pay.putExtra(p24.PaymentActivity.EXTRA_DESCRIPTION, ctx.getString(R.string.payment_description, Assets.ProductsList[pick], game.getDeviceIdFormatted()));
        pay.putExtra(p24.PaymentActivity.EXTRA_CRC, BuyArgs.getString("ckey"));
        BuyState = BUY_P24;
        ((Activity) game).startActivityForResult(pay, Assets.P24_REQUEST_CODE);
    }

    /**
     * The payment details are complete (RESULT_OK) or the purchase ends.
     */
    public static void EditClientFinished(int resultCode, Intent data) {
        if (BuyState != BUY_CLIENT) return;
        if (resultCode == Activity.RESULT_OK) Pay();
        else BuyState = 0;
    }

    /**
     * Only a paid result (RESULT_OK) goes on to the activation; any other ends the purchase.
     */
    public static void P24Finished(int resultCode, Intent data) {
        if (BuyState != BUY_P24) return;
        if (resultCode != Activity.RESULT_OK) {
            BuyState = 0;
            return;
        }
        int pick = Assets.getIntOption("pidx", 0);
        BuyArgs.putInt("msvnr", 0);
        BuyArgs.putInt("pcd", BuyArgs.getIntArray("id")[pick]);
        BuyArgs.putString("p24i", Assets.getStringOption("psid", "*"));
        Activate();
    }

    private static void Activate() {
        BuyArgs.putString("mfp", MapDirectoryPath(0, 0) + File.separator + "download.tmp");
        new File(MapDirectoryPath(0, 0)).mkdirs();
        BuyJob = new JobActivateProduct(game, BuyArgs);
        BuyState = BUY_ACTIVATE;
        BuyJob.execute(Job.PROGRESS_LINEAR_CANCELABLE, ((Context) game).getString(R.string.msg_downloading));
    }

    /**
     * Installs the downloaded set under MapDirectoryPath(set, version) with its header; only then
     * the validity window "ss".."es" is written, from the days the server answered, and the pending
     * payment is dropped.
     */
    private static boolean Install() {
        File download = new File(BuyArgs.getString("mfp"));
        int set = BuyArgs.getInt("msnr", taiderApp.RequiredMapSet);
        int version = BuyArgs.getInt("msvnr");
        byte[] header = BuyArgs.getByteArray("hk");
        if (!BuyArgs.getBoolean("mfok") || version <= 0 || header == null) return false;
        File dir = new File(MapDirectoryPath(set, version));
        Helper.Delete(dir);
        dir.mkdirs();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(download))) {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(dir, new File(entry.getName()).getName());
                try (FileOutputStream o = new FileOutputStream(out)) {
                    int n;
                    while ((n = zip.read(buffer)) > 0) o.write(buffer, 0, n);
                }
            }
            try (FileOutputStream o = new FileOutputStream(new File(dir, HeaderFileName))) {
                o.write(header);
            }
        } catch (IOException e) {
            Helper.Delete(dir);
            return false;
        } finally {
            download.delete();
        }
        long now = System.currentTimeMillis() / 1000;
        SharedPreferences.Editor editor = Assets.getOptionsEditor();
        editor.putLong("ss", now);
        editor.putLong("es", now + 86400L * BuyArgs.getInt("tcnst"));
        editor.remove("psid");
        editor.remove("pkwt");
        editor.remove("phrs");
        editor.remove("pidx");
        editor.commit();
        return true;
    }

    // info request
    private static Job InfoJob;
    private static Bundle InfoArgs;
    private static boolean InfoQuiet;
    private static MessageBoxFragment InfoBox;

    /**
     * Asks the info server for the newest versions (JobGetInfo). quiet: only news are told, and
     * errors are not.
     */
    public static void UpdateInfo(Game game, boolean progress, boolean quiet) {
        if (InfoState != 0) return;
        Map.game = game;
        InfoQuiet = quiet;
        InfoArgs = new Bundle();
        InfoArgs.putInt("msnr", taiderApp.RequiredMapSet);
        InfoJob = new JobGetInfo(game, InfoArgs);
        InfoState = 1;
        InfoJob.execute(progress ? Job.PROGRESS_SPINNER_CANCELABLE : Job.PROGRESS_DISABLED,
                progress ? ((Context) game).getString(R.string.msg_info_request) : null);
    }

    /**
     * Moves the info request on; true while it runs or its message shows. The answers are kept:
     * the development-device flag under "idd".
     */
    public static boolean UpdateInfoProcessing() {
        Context ctx = (Context) game;
        if (InfoState == 1) {
            if (JobRunning(InfoJob)) return true;
            String text = null;
            if (InfoJob.getState() == Job.STATE_OK) {
                boolean idd = InfoArgs.getBoolean("idd");
                Assets.getOptionsEditor().putBoolean("idd", idd).commit();
                Assets.InfoisDevelopementDevice = idd;
                if (InfoArgs.getInt("lpvi") > taiderApp.versionCode)
                    text = ctx.getString(R.string.msg_newer_program, InfoArgs.getString("lpv"));
                else if (InfoArgs.getInt("lmvi") > taiderApp.RequiredMapSetVersion)
                    text = ctx.getString(R.string.msg_newer_map, InfoArgs.getString("lmv"));
                else if (!InfoQuiet)
                    text = ctx.getString(R.string.msg_up_to_date);
            } else if (InfoJob.getState() == Job.STATE_ERROR && !InfoQuiet) {
                text = Helper.getErrorMessage(ctx.getString(InfoJob.getResultCode()), InfoJob.getSubResult(), InfoJob.getSubMessage());
            }
            InfoState = 0;
            if (text != null) {
                InfoBox = MessageBoxFragment.getInfoBox(text);
                InfoBox.show(game.getCurrentFragmentManager(), "infobox");
                InfoState = 2;
            }
        } else if (InfoState == 2 && (InfoBox == null || InfoBox.IsFinished())) {
            InfoBox = null;
            InfoState = 0;
        }
        return InfoState != 0;
    }

    // the options menu
    public static final int MENU_SETTINGS = 1, MENU_DEVSETTINGS = 2, MENU_SAILING_ON = 3, MENU_SAILING_OFF = 4, MENU_ABOUT = 6;

    public static void CreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SETTINGS, 1, R.string.menu_settings);
        menu.add(Menu.NONE, MENU_DEVSETTINGS, 2, R.string.menu_devsettings);
        menu.add(Menu.NONE, MENU_SAILING_ON, 3, R.string.menu_sailing_on);
        menu.add(Menu.NONE, MENU_SAILING_OFF, 3, R.string.menu_sailing_off);
        menu.add(Menu.NONE, MENU_ABOUT, 5, R.string.menu_about);
    }

    /**
     * The development settings only on a development device; sailing mode offers its opposite.
     */
    public static void PrepareOptionsMenu(Menu menu) {
        boolean sailing = Assets.isOptionSailingModeOn();
        menu.findItem(MENU_DEVSETTINGS).setVisible(Assets.InfoisDevelopementDevice);
        menu.findItem(MENU_SAILING_ON).setVisible(!sailing);
        menu.findItem(MENU_SAILING_OFF).setVisible(sailing);
    }

    public static void OptionsItemSelected(MenuItem item) {
        Context ctx = (Context) game;
        switch (item.getItemId()) {
            case MENU_SETTINGS:
                ctx.startActivity(new Intent(ctx, SettingsActivity.class));
                break;
            case MENU_DEVSETTINGS:
                ctx.startActivity(new Intent(ctx, DevelopmentSettingsActivity.class));
                break;
            case MENU_SAILING_ON:
            case MENU_SAILING_OFF:
                Assets.setOptionSailingModeOn(item.getItemId() == MENU_SAILING_ON);
                requestPrepareOptionsMenu();
                break;
            case MENU_ABOUT:
                AboutBoxFragment.newInstance(ctx.getString(R.string.app_name),
                        ctx.getString(R.string.about_version, taiderApp.versionName),
                        ctx.getString(R.string.about_legal),
                        ctx.getString(R.string.about_info, Assets.getOptionInfoServerAddress()))
                        .show(game.getCurrentFragmentManager(), "about");
                break;
        }
    }

    /**
     * The menu is prepared again before it shows next.
     */
    public static void requestPrepareOptionsMenu() {
        if (game == null) return;
        ((Activity) game).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((Activity) game).invalidateOptionsMenu();
            }
        });
    }

    /**
     * The sync control shows whether the device is connected.
     */
    public static void NetConnectivityChanged() {
        if (game == null) return;
        Connected = Helper.isConnected(game);
        Invalidate();
    }

    /**
     * Empties the trace: its file, the per-cell files and what the chart holds of them.
     */
    public static void TraceClear() {
        game.getCurrentInput().clearTrace();
        if (CellsDynData != null) CellDynCache.clearAll();
        Invalidate();
    }

    /**
     * Exports the trace, 1 as KML and 2 as GPX, into the folder Assets names, and tells the user
     * where it went or that it failed.
     */
    public static void TraceExport(int format) {
        Input input = game.getCurrentInput();
        String kind = (format == 2) ? "gpx" : "kml";
        String name = (format == 2) ? Assets.getGpxTraceDirectoryName() + File.separator + Assets.getGpxTraceFileName()
                : Assets.getKmlTraceDirectoryName() + File.separator + Assets.getKmlTraceFileName();
        String path = input.exportedFileAbsPath(kind, name, false);
        if (input.exportTrace(kind, name, false))
            game.LongToast(((Context) game).getString(R.string.msg_trace_exported, path));
        else
            game.LongToast(R.string.msg_trace_export_failed);
    }

    public static boolean LocTraceExists() {
        return game != null && game.getCurrentInput().getTraceFileLength() > 0;
    }

    /**
     * Puts the fake location at the chart's centre: the offset from the fix without offset is
     * stored and used from now on. False without a fix or an open map.
     */
    public static boolean setFakeLocation() {
        taiderLocation fix = (game == null) ? null : game.getCurrentInput().getCurrentLocation();
        if (fix == null || CellsData == null) return false;
        PutFakeLocation(CenterX, CenterY, fix);
        return true;
    }

    /**
     * Stores and applies the offset that moves the fix, without its current offset, onto the map
     * point.
     */
    private static void PutFakeLocation(float mapx, float mapy, taiderLocation fix) {
        int dx = (int) mapx + MBRILeft - Calculations.iCoordinate(fix.getCurrentLocX() - LocationHandler.getLogfakeDeltaX());
        int dy = (int) mapy + MBRIBottom - Calculations.iCoordinate(fix.getCurrentLocY() - LocationHandler.getLogfakeDeltaY());
        Assets.setFakeLocationDelta(dx, dy);
        game.getCurrentInput().setLogFake(Calculations.fCoordinate(dx), Calculations.fCoordinate(dy));
        Invalidate();
    }

    /**
     * Drops the fake location's offset; fixes count as they come again.
     */
    public static boolean clearFakeLocation() {
        if (game == null) return false;
        Assets.clearFakeLocationDelta();
        game.getCurrentInput().setLogFake(0, 0);
        Invalidate();
        return true;
    }
}
