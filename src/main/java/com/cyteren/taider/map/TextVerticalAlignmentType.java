package com.cyteren.taider.map;

/**
 * Vertical text alignment codes as stored in the style file.
 */
public enum TextVerticalAlignmentType {

    Top (0),
    Center (1),
    Bottom (2);

    private final byte type;

    TextVerticalAlignmentType(int type)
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
    public static TextVerticalAlignmentType fromInt(int type)
    {
        switch (type)
        {
            case 0: return Top;
            case 1: return Center;
            case 2: return Bottom;
            default : return null;
        }
    }
}
