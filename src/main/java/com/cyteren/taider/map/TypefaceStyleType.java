package com.cyteren.taider.map;

import android.graphics.Typeface;

/**
 * Typeface style codes as stored in the style file.
 */
public enum TypefaceStyleType {

    Normal (0),
    Bold (1),
    Italic (2),
    Bold_Italic (3);

    private final byte type;

    TypefaceStyleType(int type)
    {
        this.type = (byte) type;
    }

    public byte getType()
    {
        return this.type;
    }

    /**
     * Unknown codes give null, so callers must check.
     */
    public static TypefaceStyleType fromInt(int type)
    {
        switch (type)
        {
            case 0: return Normal;
            case 1: return Bold;
            case 2: return Italic;
            case 3: return Bold_Italic;
            default : return null;
        }
    }

    /**
     * The Typeface style constant for Typeface.create. NORMAL is the fallback.
     */
    public int getTypeface()
    {
        switch (this.type)
        {
            case 1: return Typeface.BOLD;
            case 2: return Typeface.ITALIC;
            case 3: return Typeface.BOLD_ITALIC;
            default: return Typeface.NORMAL;
        }
    }
}
