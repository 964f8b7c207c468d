package com.cyteren.taider.map;

/**
 * The outline drawn for a point without a bitmap, as stored in the style file.
 */
public enum PointStyleType {

    Circle (0),
    Square (1),
    Diamond (2);

    private final byte type;

    PointStyleType(int type)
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
    public static PointStyleType fromInt(int type)
    {
        switch (type)
        {
            case 0: return Circle;
            case 1: return Square;
            case 2: return Diamond;
            default : return null;
        }
    }
}
