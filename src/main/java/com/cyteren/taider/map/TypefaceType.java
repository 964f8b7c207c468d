package com.cyteren.taider.map;

/**
 * Built-in typeface codes as stored in the style file.
 */
public enum TypefaceType {

    Default (0),
    Default_Bold (1),
    Serif (2),
    Monospace (3),
    Sans_Serif (4);

    private final byte type;

    TypefaceType(int type)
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
    public static TypefaceType fromInt(int type)
    {
        switch (type)
        {
            case 0: return Default;
            case 1: return Default_Bold;
            case 2: return Serif;
            case 3: return Monospace;
            case 4: return Sans_Serif;
            default : return null;
        }
    }
}
