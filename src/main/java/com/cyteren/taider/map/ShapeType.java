/*
 * Maps the shape type codes 1, 3 and 5 to Point, PolyLine and Polygon; fromInt returns null for
 * any other code.
 */
package com.cyteren.taider.map;

public enum ShapeType {

    Point (0x01),
    PolyLine (0x03),
    Polygon (0x05);

    private final byte type;

    ShapeType(int type)
    {
        this.type = (byte) type;
    }

    public byte getType()
    {
        return this.type;
    }

    public static ShapeType fromInt(int type)
    {
        switch (type)
        {
            case 1: return Point;
            case 3: return PolyLine;
            case 5: return Polygon;
            default : return null;
        }
    }
}
