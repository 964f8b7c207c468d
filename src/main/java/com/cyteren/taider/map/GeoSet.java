/*
 * Reads the map configuration file m.g into shared static state: the start zoom and position, the
 * zoom level table, ZoomRange.StyleKeyLen and an array of ZoomRange objects that each read their
 * own part of the same file. Header ints are unmasked through MapHelper.ReadMaskedInt with
 * GeoSetFileHeaderMsk taken in turn, and zoom range j gets GeoSetFileDataMsk[j & 3]. InitGeoSet
 * must succeed before the lookup methods are used; on failure ZoomRanges is null and the error
 * code is kept for getError. getZoomRangeforLevel picks the last range whose ZoomMin is at or
 * below the requested level.
 */
package com.cyteren.taider.map;

import android.util.Log;

import java.io.EOFException;
import java.io.File;
import java.io.RandomAccessFile;

public class GeoSet {

    private final static String             LTAG = GeoSet.class.getSimpleName();

    private static String                   FileDir;

    /**
     * Expected first header int; a mismatch gives 3002.
     */
    private final static int                GeoSetFileSignature = 0x42A7E23C;
    /**
     * A higher file version gives 3003; the read version is passed on to each ZoomRange.
     */
    private final static int                GeoSetFileFormatVersion = 1;

    /**
     * Used in turn, wrapping after six reads.
     */
    private final static long               GeoSetFileHeaderMsk[] = { 0L,
                                                                      0L,
                                                                      0L,
                                                                      0L,
                                                                      0L,
                                                                      0L, };

    /**
     * Indexed by j & 3, so four masks cover any number of zoom ranges.
     */
    private final static long               GeoSetFileDataMsk[] = { 0L,
                                                                    0L,
                                                                    0L,
                                                                    0L, };

    /**
     * Null until InitGeoSet succeeds, and reset to null when it fails.
     */
    private static ZoomRange[]              ZoomRanges = null;
    static int[]                            ZoomLevels;
    static int                              StartZoomLevel;
    static int                              StartX;
    static int                              StartY;
    private static boolean                  isopen;
    private static int                      ErrorCode;

    // Функция инициализации файла конфигурации GeoSet. На входе каталог с файлом m.g
    // При успехе ZoomRanges != null
    public static int InitGeoSet(String sd_root, int minVersion, int maxVersion)
    {
        FileDir = sd_root;
        isopen = false;
        File GeoSetCfg =  new File(FileDir, "m.g");
        // Stays 3001 when the file is missing, unreadable or shorter than 24 bytes, which is six
        // header ints.
        int rc = 3001;

        if ( (GeoSetCfg.isFile()) && (GeoSetCfg.canRead()) && (GeoSetCfg.exists()) && (GeoSetCfg.length() >= 6 * 4) )
        {
            try (RandomAccessFile GeoSetCfgFile = new RandomAccessFile(GeoSetCfg, "r")) {
                rc = 0;
                int m = 0; // маски заголовка берутся по кругу

                int sign = MapHelper.ReadMaskedInt(GeoSetCfgFile, GeoSetFileHeaderMsk[m]);
                m = (m + 1) % GeoSetFileHeaderMsk.length;
                // The header checks do not stop the reading; each failing check overwrites rc, so
                // the last one decides the code, e.g. a wrong signature plus a wrong max version
                // gives 3005.
                if (sign != GeoSetFileSignature) rc = 3002;

                int version = MapHelper.ReadMaskedInt(GeoSetCfgFile, GeoSetFileHeaderMsk[m]);
                m = (m + 1) % GeoSetFileHeaderMsk.length;
                if (version > GeoSetFileFormatVersion) rc = 3003;

                int minver = MapHelper.ReadMaskedInt(GeoSetCfgFile, GeoSetFileHeaderMsk[m]);
                m = (m + 1) % GeoSetFileHeaderMsk.length;
                if (minver != minVersion) rc = 3004;

                int maxver = MapHelper.ReadMaskedInt(GeoSetCfgFile, GeoSetFileHeaderMsk[m]);
                m = (m + 1) % GeoSetFileHeaderMsk.length;
                if (maxver != maxVersion) rc = 3005;

                // The start zoom and position are stored without any checks.
                StartZoomLevel = MapHelper.ReadMaskedInt(GeoSetCfgFile, GeoSetFileHeaderMsk[m]);
                m = (m + 1) % GeoSetFileHeaderMsk.length;
                StartX = MapHelper.ReadMaskedInt(GeoSetCfgFile, GeoSetFileHeaderMsk[m]);
                m = (m + 1) % GeoSetFileHeaderMsk.length;
                StartY = MapHelper.ReadMaskedInt(GeoSetCfgFile, GeoSetFileHeaderMsk[m]);
                m = (m + 1) % GeoSetFileHeaderMsk.length;

                int ZoomLevelsNum = MapHelper.ReadMaskedInt(GeoSetCfgFile, GeoSetFileHeaderMsk[m]);
                m = (m + 1) % GeoSetFileHeaderMsk.length;
                if (ZoomLevelsNum < 2) rc = 3006;
                // The level count must fit in the remaining bytes at 4 bytes per int; otherwise
                // the EOFException ends as 3999.
                if (ZoomLevelsNum > (GeoSetCfgFile.length() - GeoSetCfgFile.getFilePointer()) / 4)
                    throw new EOFException();

                ZoomLevels = new int[ZoomLevelsNum];

                // Levels are read only when every check so far passed; otherwise the array stays
                // zero-filled.
                if (rc == 0)
                    for (int i=0; i < ZoomLevels.length; i++)
                    {
                        ZoomLevels[i] = MapHelper.ReadMaskedInt(GeoSetCfgFile, GeoSetFileHeaderMsk[m]);
                        m = (m + 1) % GeoSetFileHeaderMsk.length;
                    }
                ZoomRange.StyleKeyLen = MapHelper.ReadMaskedInt(GeoSetCfgFile, GeoSetFileHeaderMsk[m]);
                m = (m + 1) % GeoSetFileHeaderMsk.length;

                if (rc == 0)
                {
                    int ZoomRangesNum = MapHelper.ReadMaskedInt(GeoSetCfgFile, GeoSetFileHeaderMsk[m]);
                    // This bound counts remaining bytes, not ints, so it allows at most one range
                    // per byte left.
                    if (ZoomRangesNum > GeoSetCfgFile.length() - GeoSetCfgFile.getFilePointer())
                        throw new EOFException();
                    ZoomRanges = new ZoomRange[ZoomRangesNum];

                    for (int j=0; j< ZoomRanges.length; j++)
                        ZoomRanges[j] = new ZoomRange(GeoSetCfgFile, version, j, GeoSetFileDataMsk[j & 3]); // инициализация зумрейнджей
                }

            } catch (Exception e) {
                Log.d(LTAG, "Exception", e);
                e.printStackTrace();
                rc = 3999;
            }
        }

        ErrorCode = rc;

        // Only the ranges are dropped; ZoomLevels and the start values from a partial read stay
        // set.
        if (ErrorCode != 0)
        {
            ZoomRanges = null;
        }
        else
        {
            isopen = true;
        }

        return ErrorCode;
    }

    // Функция получения количества зумрейнджей
    public static int Count()
    {
        // Returns 0 until a successful InitGeoSet.
        if (ZoomRanges == null) return 0;
        else return ZoomRanges.length;
    }

    public static ZoomRange getZoomRange (int i)
    {
        if (ZoomRanges == null) return null;
        else if ((i < 0) || (i >= ZoomRanges.length)) return null;
        else return ZoomRanges[i];
    }

    // Функция оповещения об ошибке открытия файла конфигурации GeoSet.
    // возвращает код ошибки, 0 - ошибок нет
    public static int getError()
    {
        return ErrorCode;
    }

    // Функция контроля состояния файла конфигурации GeoSet.
    // возвращает true - файл конфигурации корректен
    public static boolean IsOpened()
    {
        return ( (ErrorCode == 0) && (isopen) );
    }

    // Функция выбора зумрейнджа по уровню зума
    // GeoSet.getZoomRangeforLevel(Zoom)
    public static ZoomRange getZoomRangeforLevel(float ZoomLevel)
    {
        // Needs a successful InitGeoSet, since neither array is checked for null. A level below
        // ZoomLevels[0] maps to the first range. Otherwise the ranges are scanned from the end,
        // e.g. with ZoomMin values 0, 5 and 10 a level of 7.5 gives the second range.
        if (ZoomLevel < ZoomLevels[0]) return ZoomRanges[0];

        for (int i = ZoomRanges.length - 1; i >= 0; i--)
        {
            if (ZoomRanges[i].ZoomMin <= ZoomLevel)
                return ZoomRanges[i];
        }

        // Reached when no range has ZoomMin at or below the level.
        return ZoomRanges[0];
    }


}
