package com.cyteren.taider.map;

/**
 * How a style paints a shape, as stored in the style file.
 */
public enum StyleRenderType {

    Fill (0),
    FillStroke (1),
    FillThenStroke (2),
    Stroke (3);

    private final byte type;

    StyleRenderType(int type)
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
    public static StyleRenderType fromInt(int type)
    {
        switch (type)
        {
            case 0: return Fill;
            case 1: return FillStroke;
            case 2: return FillThenStroke;
            case 3: return Stroke;
            default : return null;
        }
    }
}
