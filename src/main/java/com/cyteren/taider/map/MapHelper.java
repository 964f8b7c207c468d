/*
 * Reads big-endian values through RandomAccessFile and XORs each with the low bits of a 64-bit
 * mask of matching width. The unsigned variants return a long so that the full unsigned range
 * survives. ReadMaskedBytes instead XORs each byte with the mask shifted right 4 more bits per
 * byte, repeating after 16 bytes. The InputStream variant builds an int from four bytes the same
 * way.
 */
package com.cyteren.taider.map;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class MapHelper {

    public static byte ReadMaskedByte(RandomAccessFile raf, long mask) throws IOException
    {
        return (byte)( raf.readByte() ^ ((byte) (mask & 0xFF)));
    }

    public static short ReadMaskedShort(RandomAccessFile raf, long mask) throws IOException
    {
        return (short)( raf.readShort() ^ ((short) (mask & 0xFFFF)));
    }

    public static int ReadMaskedInt(RandomAccessFile raf, long mask) throws IOException
    {
        return raf.readInt() ^ ((int) (mask & 0xFFFFFFFF));
    }

    public static long ReadMaskedLong(RandomAccessFile raf, long mask) throws IOException
    {
        return raf.readLong() ^ mask;
    }

    public static int ReadMaskedBytes(RandomAccessFile raf, byte[] buffer, long mask) throws IOException
    {
        // May read fewer bytes than the buffer holds, or return -1 at end of file, which skips the
        // loop; callers compare the count with what they expected.
        int l = raf.read(buffer);
        int shift = 0;
        for (int i=0; i<l; i++)
        {
          buffer[i] ^= (byte) (mask >> shift);
          // Byte i uses the mask shifted by 4 * i bits, e.g. byte 2 uses mask >> 8.
          shift += 4; if (shift >= 64) shift = 0;
        }
        return l;
    }

    public static long ReadMaskedUnsignedByte(RandomAccessFile raf, long mask) throws IOException
    {
        return raf.readUnsignedByte() ^ (mask & 0xFF);
    }

    public static long ReadMaskedUnsignedShort(RandomAccessFile raf, long mask) throws IOException
    {
        return raf.readUnsignedShort() ^ (mask & 0xFFFF);
    }

    public static long ReadMaskedUnsignedInt(RandomAccessFile raf, long mask) throws IOException
    {
        // The 0xFFFFFFFFL mask after the XOR keeps the value unsigned, e.g. -1 becomes 4294967295.
        return (raf.readInt() ^ ((int) (mask & 0xFFFFFFFF))) & 0xFFFFFFFFL;
    }

    public static int ReadMaskedInt(InputStream input, long mask) throws IOException {
        int i1 = input.read() & 0xFF , i2 = input.read() & 0xFF, i3 = input.read() & 0xFF, i4 = input.read() & 0xFF;
        return ((i1 << 24 | i2 << 16 | i3 << 8 | i4) ^ ((int)(mask & 0xFFFFFFFF)));
    }

}
