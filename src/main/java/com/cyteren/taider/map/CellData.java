/*
 * Holds the decoded contents of one map cell of one layer, identified by a key that packs the
 * layer and cell numbers. fillCellData reads a masked header from the layer file and checks that
 * the stored cell number matches. It then reads the point pairs, offset by the cell's grid origin,
 * into fpoints, and reads the geodata ints. The volatile flags carry the outcome to other threads
 * such as CellCache.get: ready marks a finished attempt, and ready without filled marks a failed
 * one (unopened layer, mismatched header or read error), which gets the cell queued again. sizeOf
 * feeds the cache's byte accounting.
 */
package com.cyteren.taider.map;

import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

public class CellData
{
    private final static String LTAG = CellData.class.getSimpleName();
    private int Key;
    private int records;
    private short[] points;
    private float[] fpoints;
    private int rpoints;
    /**
     * Shared by all cells: raised to the largest point count read so far and never lowered here.
     */
    public  static int MaxPoints = 4096;
    private int[] geodata;
    private int rgeodatas;


    public volatile boolean ready = false;
    public volatile boolean filled = false;

    public CellData (int LNr, int CNr)
    {
        Key = MakeKey(LNr, CNr);
    }
    public void fillCellData()
    {
        // Returns at once when a fill already finished; a cell that is filled but not ready only
        // gets its ready flag restored.
        if (ready)
            return;
        if (filled)
        {
            ready = true;
            return;
        }
        final Layer lr = Map.getLayer(getLayerNumber());
        // An unopened layer yields ready without filled, which CellCache.get treats as a cell to
        // queue again.
        if (!lr.IsOpened())
        {
            filled = false;
            ready = true;
            return;
        }
        lr.IsDangerLayer();
        final int CellNumber = getCellNumber();
        RandomAccessFile raFile = lr.PositionFileOnCellData(CellNumber);
        if (raFile != null)
        {
            // The header mask is picked by the cell number's low two bits; for example, cell 6
            // uses entry 6 & 3 = 2.
            final long LNrFData = Layer.LayerFileDataMsk[CellNumber & 0x03];
            // Cleared before reading so that a refill does not keep arrays from an earlier read.
            points= null;
            geodata= null;
            fpoints = null;
            rgeodatas = 0;
            rpoints = 0;
            records = 0;
            try
            {
                final int readItemNumber = MapHelper.ReadMaskedInt(raFile, LNrFData);
                records      = MapHelper.ReadMaskedInt (raFile, LNrFData);
                rpoints   = MapHelper.ReadMaskedInt(raFile, LNrFData);
                rgeodatas = MapHelper.ReadMaskedInt(raFile, LNrFData);
                // The first header int must equal the requested cell number; otherwise the counts
                // are zeroed and filled stays false, so the attempt counts as failed.
                boolean isOk = readItemNumber == CellNumber;
                if (!isOk)
                {
                    rgeodatas = 0;
                    rpoints = 0;
                    records = 0;
                }
                else
                {
                    // Stored coordinates are offsets from this cell's grid origin, so the shifts
                    // are added to every value read below.
                    final int  Xshift = Map.GridXdelta * Map.CellX(CellNumber);
                    final int  Yshift = Map.GridYdelta * Map.CellY(CellNumber);
                    if (rpoints > 0)
                    {
                        fpoints = new float [rpoints * 2];	   // для всех случаев

                        for (int i = 0; i < rpoints * 2; i+=2)
                        {
                            // Each value gets its own mask index (CellNumber * i) & 3: for cell 3,
                            // the X at i = 2 uses 6 & 3 = 2 and its Y uses 9 & 3 = 1. Masking with
                            // 0xFFFF reads the short as unsigned, so a stored -2 adds 65534 to the
                            // shift.
                            short X = MapHelper.ReadMaskedShort( raFile , Layer.LayerFileDataMsk[(CellNumber * i)&0x03]);
                            int iX = Xshift + (X & 0xFFFF);
                            fpoints[i] = iX;

                            short Y = MapHelper.ReadMaskedShort( raFile , Layer.LayerFileDataMsk[(CellNumber * (i+1))&0x03]);
                            int iY = Yshift + (Y & 0xFFFF);
                            fpoints[i+1] = iY;
                        }

                    }
                    if (rgeodatas > 0)
                    {
                        geodata = new int[rgeodatas];
                        for (int i = 0; i < rgeodatas; i++)
                        {	geodata[i] = MapHelper.ReadMaskedInt(raFile, Layer.LayerFileDataMsk[(CellNumber * i)&0x03]);  }
                    }
                    if (MaxPoints < rpoints)
                        MaxPoints = rpoints;
                    filled = true;
                }
            }
            catch (IOException e)
            {
                // Important to trigger emmediate info in logs about risky operation
                Log.e(LTAG,String.format("fillCellData  FAILED  lnr = %d    cnr = %d", getLayerNumber(), getCellNumber()));
                // filled stays false after a read error, so once ready is set below, the cell is
                // queued again on its next lookup.
                e.printStackTrace();
            }
        }
        else
        {	filled = true;	}
        // Reached on every non-returning path, including a cell with no file position, which is
        // marked filled so it is not queued again.
        ready = true;
    }

    public int getKey()
    {
        return Key;
    }

    public int getLayerNumber()
    {
        return getLayerNumber(Key);
    }

    public int getCellNumber()
    {
        return getCellNumber(Key);
    }

    public int getRecordsCount()
    {
        return records;
    }

    public int getPointsCount()
    {
        return rpoints;
    }

    public int getGeoDataCount()
    {
        return rgeodatas;
    }

    /**
     * Byte estimate: 2 per short, 4 per int or float. LruCache reads it when an entry is added and
     * again when it leaves, so CellLoader fills a cell before it puts it in the cache.
     */
    public int sizeOf ()
    {
        int iret =0;
        iret += points == null ? 0 : points.length*2;
        iret += geodata == null ? 0 : geodata.length*4;
        iret += fpoints == null ? 0 : fpoints.length*4;
        return iret;
    }

    public float[] getFpoints()
    {
        return fpoints;
    }

    public short[] getPoints()
    {
        return points;
    }

    public int[] getGeoData()
    {
        return geodata;
    }

    public static int MakeKey(int LNr, int CNr)
    {
        // Layer in the low 8 bits, cell in the next 24: layer 3 and cell 0x1234 give 0x123403.
        // Only layers 0 to 255 and cells below 16777216 survive the round trip.
        return ((CNr & 0x00FFFFFF) << 8) | (LNr & 0xFF);
    }

    public static int getCellNumber(int key)
    {
        // The mask is needed because >> is arithmetic: a cell number of 0x800000 or more sets the
        // key's sign bit, and the shift would copy it into the top bits.
        return ((key >> 8) & 0x00FFFFFF);
    }

    public static int getLayerNumber(int key)
    {
        return (key & 0xFF);
    }
}
