package com.cyteren.taider.map;

/**
 * Layer kinds as stored in a layer's data segment; they decide which record fields hold the type, name, label and directions.
 */
public enum LayerType {

    Type0 (0),
    Type1 (1),
    Type2 (2),
    Type3 (3),
    Type4 (4);

    private final byte type;

    LayerType(int type)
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
    public static LayerType fromInt(int type)
    {
        switch (type)
        {
            case 0: return Type0;
            case 1: return Type1;
            case 2: return Type2;
            case 3: return Type3;
            case 4: return Type4;
            default : return null;
        }
    }
}
