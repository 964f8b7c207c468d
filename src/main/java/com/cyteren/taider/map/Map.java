package com.cyteren.taider.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.view.Menu;
import android.view.MenuItem;

import com.cyteren.gamefrmwrk.Game;
import com.cyteren.gamefrmwrk.Input;
import com.cyteren.taider.taiderLocation;

import java.io.File;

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
    public static int BuyState = 0;
    public static int InfoState = 0;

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

    public static int InitMap(int minVersion, int maxVersion, byte[] header) {
        return 1;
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

    public static int CellNumberForXY(float x, float y) {
        return 0;
    }

    public static void Invalidate() {
        isValid = false;
    }

    public static void Render() {
    }

    public static void UpdateLocation(Input input) {
    }

    public static CurrentLocationXY getCurrentLocXY() {
        return null;
    }

    public static void DangerGridCells() {
    }

    public static void SaveMapState() {
    }

    public static void ExecuteClick(int x, int y) {
    }

    public static void ExecuteDblClick(int x, int y) {
    }

    public static void ExecutePress(int x, int y) {
    }

    public static int TouchedControl(int x, int y) {
        return 0;
    }

    public static void ExecuteControl(int control) {
    }

    public static void MoveByPixel(int dx, int dy) {
    }

    public static void ZoomAndRotate(float factor, float angle) {
    }

    public static void Buy(Game game) {
    }

    public static boolean Buying() {
        return false;
    }

    public static void P24Finished(int resultCode, Intent data) {
    }

    public static void EditClientFinished(int resultCode, Intent data) {
    }

    public static void UpdateInfo(Game game, boolean showProgress, boolean silent) {
    }

    public static boolean UpdateInfoProcessing() {
        return false;
    }

    public static void CreateOptionsMenu(Menu menu) {
    }

    public static void PrepareOptionsMenu(Menu menu) {
    }

    public static void OptionsItemSelected(MenuItem item) {
    }

    public static void requestPrepareOptionsMenu() {
    }

    public static void NetConnectivityChanged() {
    }

    public static void TraceClear() {
    }

    public static void TraceExport(int format) {
    }

    public static boolean LocTraceExists() {
        return false;
    }

    public static boolean setFakeLocation() {
        return false;
    }

    public static boolean clearFakeLocation() {
        return false;
    }
}
