/*
 * Loads a table of Count strings from a map file at its current position and serves them by index.
 * Each entry is a length, 1, 2 or 4 bytes wide as set by StrLenBytes, followed by that many UTF-8
 * bytes. Lengths and bytes are both unmasked through MapHelper with Mask[i & 3], so the masks
 * repeat every four entries. Open must succeed before getValue returns anything. After a failed
 * Open the stored error code is returned by every later Open without reading again.
 */
package com.cyteren.taider.map;

import java.io.RandomAccessFile;
import java.nio.charset.Charset;

public class Dictionary {

    /**
     * Null before Open, after Close and after a failed Open; entries with length zero are null
     * too.
     */
    private String[]            dictionary;
    private int                 FieldNumber;
    private int                 Count;
    private int                 StrLenBytes;
    /**
     * Once nonzero it is never cleared, so IsOpened stays false from then on.
     */
    private int                 ErrorCode;
    /**
     * Needs at least four values, since entries index it with i & 3.
     */
    private long[]              Mask;
    private boolean             isopen;

    private final Charset       UTF8_CHARSET = Charset.forName ("UTF-8");

    public Dictionary (int FieldNo, int Count, int StrLenBytes, long[] Mask)
    {
        this.FieldNumber = FieldNo;
        this.Count = Count;
        this.StrLenBytes = StrLenBytes;
        this.Mask = Mask;
        this.dictionary = null;
        this.isopen = false;
        this.ErrorCode = 0;
    }

    // Функция открытия словаря.
    // Возвращает код ошибки:  0 - нет ошибки
    //                         иначе код ошибки
    public int Open(RandomAccessFile MapFile)
    {
        // An open dictionary is not read again.
        if (isopen) return 0;
        if (ErrorCode != 0) return ErrorCode;

        // 2000 остается, если чтение прервано исключением
        int rc = 2000;
        // Set to 2000 + entry index + 1 for a bad entry; e.g. a failure at entry 4 gives 2005.
        int readerr = 0;
        dictionary = new String[Count];

        try {

            for (int i=0; i< Count; i++)
            {
                int StrLen = 0;
                switch (StrLenBytes)
                {
                    case 1: StrLen = (int) MapHelper.ReadMaskedUnsignedByte(MapFile, Mask[i&3]); break;
                    case 2: StrLen = (int) MapHelper.ReadMaskedUnsignedShort(MapFile, Mask[i&3]); break;
                 // Any width other than 1 or 2 reads 4 bytes.
                 default: StrLen = (int) MapHelper.ReadMaskedUnsignedInt(MapFile, Mask[i&3]); break;
                }
                // Checked before allocating, so a corrupt length cannot ask for a buffer larger
                // than the rest of the file.
                if (StrLen > MapFile.length() - MapFile.getFilePointer()) { readerr = 2000+i+1; break; }
                if (StrLen > 0)
                {
                    byte new_string[] = new byte[StrLen];
                    int l = MapHelper.ReadMaskedBytes(MapFile, new_string, Mask[i&3]);
                    // A short read means the file ended inside the string.
                    if (l != StrLen) { readerr = 2000+i+1; break; }

                    dictionary[i] = new String(new_string, UTF8_CHARSET);
                }
                else
                    dictionary[i] = null;
            }
            rc = readerr;
            // On success ErrorCode stays 0, so the return below reports success.
            if (rc == 0) this.isopen = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (rc != 0)
        {
            dictionary = null;
            ErrorCode = rc;
        }

        return ErrorCode;
    }

    // Функция закрытия словаря.
    // Ничего не возвращает
    @SuppressWarnings("resource")
    public void Close()
    {
        if (!isopen) return;

        dictionary = null;
        this.isopen = false;
    }

    // Функция получения значения по ключу
    // Возвращает содержимое или null
    public String getValue (int key)
    {
        if (!isopen) return null;
        if (dictionary == null) return null;
        if ( (key >= 0) && (key < Count) )
            return dictionary[key];
        else
            return null;
    }

    // Функция получения кода последней ошибки
    // Возвращает <> 0 при ошибке
    public int getError()
    {
        return ErrorCode;
    }

    // Функция проверки открыт ли словарь
    // Возвращает false если словарь закрыт или есть ошибка
    // иначе по состоянию открыт
    public boolean IsOpened()
    {
        return ( (ErrorCode == 0) && (isopen) );
    }

}
