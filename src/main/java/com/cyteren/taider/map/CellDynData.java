/*
 * Caches the trace points of one map cell, read from a per-cell file on external storage as two
 * big-endian floats per point. The key packs the layer number into the low 8 bits and the cell
 * number into the next 24. needRefresh compares the file time in Map.DynTraceFileTimes with the
 * last fill time and sets forcerefresh, which makes the next fillCellData read again. Without that
 * flag, fillCellData returns early once ready or filled is set. Time lookups and file reads lock
 * the same per-cell entry of Map.DynTraceFileNames, and when a fill grows the array its extra
 * bytes are passed to CellDynCache.resizeAll.
 */
package com.cyteren.taider.map;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class CellDynData
{
    public volatile boolean             ready = false; // it is safe to use CellDynData values when flags ready and filled are true in same time, its stable
    public volatile boolean             filled = false;
                                                           // we can get some undefined behaviour and size when flags are different

    private boolean                     forcerefresh = false;

    /**
     * Packed layer and cell number, see MakeKey.
     */
    private int                         Key;
    /**
     * Point count: file length divided by 8, since each point is two 4-byte floats.
     */
    private int                         rpoints;
    /**
     * Two floats per point; the array can be longer than rpoints * 2 because it is only
     * reallocated when too small, so loops should be bounded by getPointsCount.
     */
    private float[]                     fpoints;

    /**
     * Directory under the external storage root; setTraceParameters must set it before a fill,
     * since it is used to build the file path.
     */
    private static String               FilesPath;

    /**
     * Minimum age in milliseconds of the last fill before a newer file triggers a refresh.
     */
    private final static long           DATA_VALID_TIME = 200000L;
    /**
     * Stamped at the start of every fillCellData call, even one that returns early.
     */
    private long                        filledon;

    public CellDynData(int LayerNumber, int CellNumber)
    {
        Key = MakeKey(LayerNumber, CellNumber);
    }

    /**
     * Returns true only when the recorded file time is later than the last fill and at least
     * DATA_VALID_TIME has passed since that fill; e.g. filled at 0 with a file time of 50000, a
     * call at 150000 returns false and one at 200000 returns true.
     */
    public boolean needRefresh()
    {
        int CellNumber = getCellNumber();
        long currentTime = System.currentTimeMillis();
        long filetime;
        // Reads under the same per-cell lock that fillCellData holds while it reads the file.
        synchronized (Map.DynTraceFileNames [CellNumber]) {
            filetime = Map.DynTraceFileTimes [CellNumber];
        }
        // Both comparisons use this one snapshot of the last fill time.
        long lastfill = filledon;
        if ( filetime > lastfill )
            if ( ( currentTime - lastfill ) >= DATA_VALID_TIME )
            {   // we need refresh
                forcerefresh = true;
                return true;
            }
        return false;
    }

    public void fillCellData()
    {
        @SuppressWarnings("resource")
        RandomAccessFile dyntracefile = null;

        int CellNumber = getCellNumber();
        // Setting this before the early returns means every call restarts the validity window that
        // needRefresh checks.
        filledon = System.currentTimeMillis();

        // With no pending refresh, data that is already loaded is kept.
        if ( !forcerefresh )
        {
            if ( ready )
                return;

            if ( filled )
                return;
        }

        synchronized ( Map.DynTraceFileNames[CellNumber] ) {

            File SDCardRoot = null, TaiderSDdir = null, dyntracedynfile = null;

            // When storage is not mounted the file stays null and the cell is treated as empty
            // below.
            if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) )
            {
                SDCardRoot = Environment.getExternalStorageDirectory();

                TaiderSDdir = new File(SDCardRoot, CellDynData.FilesPath);
                if(!TaiderSDdir.exists())
                    TaiderSDdir.mkdirs();

                if (TaiderSDdir.isDirectory())
                    dyntracedynfile = new File(TaiderSDdir, Map.DynTraceFileNames[CellNumber]);
            }

            if ( (dyntracedynfile == null) || ( !dyntracedynfile.exists() ))
            { //На карте нет такого файла, считаем, что это нормально и в данной ячейке слоя еще не было сигналов
                filled = true;
                ready = true;
                forcerefresh = false;
                rpoints = 0;
                fpoints = null;
                return;
            }
            // A trailing partial point is dropped; e.g. a 20-byte file gives 2 points.
            rpoints = (int) dyntracedynfile.length() / 8;

            int newcacheSize = 0, oldcacheSize = 0;
            try {
                if ( ( fpoints == null ) || ( fpoints.length < rpoints * 2 ) ) {
                    // filled is cleared while the array is replaced and read, so a reader that
                    // checks both flags skips this cell until the load finishes.
                    filled = false;
                    dyntracefile = new RandomAccessFile(dyntracedynfile, "r");
                    // Only the growth in bytes is reported; e.g. going from 10 to 30 points gives
                    // 240 - 80 = 160.
                    oldcacheSize = sizeOf();
                    fpoints = new float[rpoints * 2];
                    newcacheSize = sizeOf();
                    newcacheSize -= oldcacheSize;

                    // Each readFloat takes 4 big-endian bytes, two floats per point.
                    for (int n = 0; n < rpoints*2; n++)
                        fpoints[n] = dyntracefile.readFloat();
                    dyntracefile.close();
                }
                filled = true;
                forcerefresh = false;
            } catch (IOException e) {
                e.printStackTrace();
                if (dyntracefile != null)
                    try {
                        dyntracefile.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
            }

            // Keeps the largest point count seen in the static field shared with CellData.
            if ( CellData.MaxPoints < rpoints )
                CellData.MaxPoints = rpoints;

            // A zero difference, as when the array is reused, leaves the cache sizes unchanged.
            if (newcacheSize != 0)
                CellDynCache.resizeAll(newcacheSize);

            ready = true;
        }
    }

    public int getKey()
    {
        return Key;
    }

    public int getLayerNumber ()
    {
        return getLayerNumber(Key);
    }

    public int getCellNumber ()
    {
        return getCellNumber(Key);
    }

    public int getPointsCount()
    {
        return rpoints;
    }

    /**
     * Size in bytes at 4 per float, 0 when there is no array; used for the cache accounting in
     * fillCellData.
     */
    public int sizeOf()
    {
        return fpoints == null ? 0 : (fpoints.length * 4);
    }

    public float[] getFpoints()
    {
        // Returns the internal array itself, which a later fill may replace.
        return fpoints;
    }

    public static void setTraceParameters(String filesPath)
    {
        FilesPath = filesPath;
    }

    /**
     * Layer takes bits 0-7 and cell bits 8-31; larger values are cut off. E.g. layer 3 and cell
     * 0x1234 give 0x123403.
     */
    public static int MakeKey(int LayerNumber, int CellNumber)
    {
        return ( (LayerNumber) & 0xFF ) | ( ( (CellNumber) & 0xFFFFFF) << 8 );
    }

    public static int getCellNumber(int Key)
    {
        // The mask after the shift recovers the 24 cell bits even when the key is negative.
        return ( (Key) >> 8 ) & 0xFFFFFF;
    }

    public static int getLayerNumber(int Key)
    {
        return ( (Key) & 0xFF );
    }

}
