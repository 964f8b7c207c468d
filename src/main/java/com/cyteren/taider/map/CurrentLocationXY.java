package com.cyteren.taider.map;

/**
 * A location in map coordinates: integer degrees times Map.DecimalMultiplier, less the map's
 * lower left corner (MBRILeft, MBRIBottom), as the cells' points are.
 */
public class CurrentLocationXY
{
    private final int X;
    private final int Y;

    public CurrentLocationXY(int X, int Y)
    {
        this.X = X;
        this.Y = Y;
    }

    public int getX()
    {
        return X;
    }

    public int getY()
    {
        return Y;
    }
}
