package com.cyteren.taider.map;

/**
 * Integer coordinates are degrees times Map.DecimalMultiplier. fCoordinate and iCoordinate convert
 * between the two, and the distance methods return metres.
 */
public class Calculations
{
    static final private	int	WGS_R = 6378137;
    static final private	float	PI_DIV_180 = (float)(Math.PI / 180.0);

//	==============================================================================================
//
//	расстояние между 2-мя точками заданными в целочисленных координатах
//
    static public int iDistance(int prevX, int prevY, int Xnew, int Ynew)
    {
        return iRoundedDistance(prevX, prevY, Xnew, Ynew);
    }
    static public float fDistance(float prevX, float prevY, float Xnew, float Ynew)
    {
        return fFlatDistance(prevX, prevY, Xnew, Ynew);
    }


    //	==============================================================================================
//	получить целочисленную координату для пиксельной позиции на карте
//
    static public int mbrPixel2CoordX(int Xpix) { return (int)(Xpix * Map.CurrentPixelDegsX * Map.DecimalMultiplier); }
    static public int mbrPixel2CoordX(float Xpix) { return (int)(Xpix * Map.CurrentPixelDegsX * Map.DecimalMultiplier); }
    static public int mbrPixel2CoordY(float Ypix) { return (int)((Ypix * Map.CurrentPixelDegsY * Map.DecimalMultiplier)); }

    //	перевод целочисленных координат в пиксели с учетом текущего масштаба
//
    static public int mbrCoord2PixelX(int Xcrd) { return (int)(Coord2MUX(Xcrd) * Map.PixelsPerUnit / Map.CurrentZoomLevel); }
    static public int mbrCoord2PixelY(int Ycrd) { return (int)(Coord2MUY(Ycrd) * Map.PixelsPerUnit / Map.CurrentZoomLevel); }


    static public float dist2PixelX(float fDist)
    {
        return (float)mbrCoord2PixelX( MU2CoordX(fDist));
    }
    static public float dist2PixelY(float fDist)
    {
        return (float)mbrCoord2PixelY( MU2CoordY(fDist));
    }
    static public float Pixel2DistX(float pixels)
    {
        return Coord2MUX(mbrPixel2CoordX(pixels));
    }
    static public float Pixel2DistY(float pixels)
    {
            return Coord2MUY(mbrPixel2CoordY(pixels));
    }

    //	==============================================================================================
//	трансформация расстояния (в метрах) в целочисленную координату
//
    static public int MU2CoordX(float meters) { return (int)(meters / 66080.0f * Map.DecimalMultiplier); }
    static public int MU2CoordY(float meters) { return (int)(meters / 111200.0f * Map.DecimalMultiplier); }
    //	==============================================================================================
//	обратная трансформация - из целочисленной координаты в метры
//
    static public float Coord2MUX(int iXcoord) { return (float) iXcoord / Map.DecimalMultiplier * 66080.0f; }
    static public float Coord2MUY(int iYcoord) { return (float) iYcoord / Map.DecimalMultiplier * 111200f; }

    //==============================================================================================
//	ВЕКТОРНЫЕ ОПЕРАЦИИ
//
// учесть что координаты в int !!!
//	вычислить угол между двумя векторами (в градусах)
//
    static public float VectorAngle(int V1x, int V1y, int V2x, int V2y)
    {
        float V1l = VectorLength(V1x, V1y);
        float V2l = VectorLength(V2x, V2y);
        float V1xN, V1yN, V2xN, V2yN;
        if (V1l == 0)
        {
            V1xN = 0;
            V1yN = 0;
        }
        else
        {
            V1xN = V1x / V1l;
            V1yN = V1y / V1l;
        }
        if (V2l == 0)
        {
            V2xN = 0;
            V2yN = 0;
        }
        else
        {
            V2xN = V2x / V2l;
            V2yN = V2y / V2l;
        }
        return (float)Math.toDegrees(Math.atan2(V2yN, V2xN) - Math.atan2(V1yN, V1xN));

    }
// вычислить длинну вектора
    static public float VectorLength(int x, int y) { return (float)Math.sqrt(x * x + y * y); }

    // round
    static public int   iCoordinate(float fCoordinate) { return Math.round(fCoordinate * Map.DecimalMultiplier); }

    // inverse
    static public float fCoordinate(int iCoordinate) { return (float) iCoordinate / Map.DecimalMultiplier; }

    static public int   imbrCoordinateX(int iXVal) {return (iXVal - Map.MBRILeft); }
    static public int   imbrCoordinateY(int iYVal) {return (iYVal - Map.MBRIBottom); }

    //	==============================================================================================
//	манхэттенское расстояние между 2-мя точками
//
    static float fCityDistance(float prevX, float prevY, float Xnew, float Ynew)
    {
        return Math.abs(prevX - Xnew) + Math.abs(prevY - Ynew);
    }
    static int iCityDistance(int prevX, int prevY, int Xnew, int Ynew)
    {
        return Math.abs(prevX - Xnew) + Math.abs(prevY - Ynew);
    }



    //	расстояние на сфере по формуле гаверсинусов
    //	Область определений для широты ±90°,для	долготы	±180°.
    static int SphericalDistance(int prevX, int prevY, int Xnew, int Ynew)
    {
        // Haversine distance on a sphere of radius WGS_R, truncated to whole metres.
        double lon1 = Deg2Rad(fCoordinate(prevX));
        double lat1 = Deg2Rad(fCoordinate(prevY));
        double lon2 = Deg2Rad(fCoordinate(Xnew));
        double lat2 = Deg2Rad(fCoordinate(Ynew));
        return (int) (2 * WGS_R * Math.asin(Math.sqrt( Math.sin((lat2 - lat1) / 2) * Math.sin((lat2 - lat1)/2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin((lon2 - lon1)/2) * Math.sin((lon2 - lon1)/2)) ) );
    }

    static float fFlatDistance(float prevX, float prevY, float Xnew, float Ynew)
    {
        // Теоретически верно было бы брать среднюю широту, но мы берем только начальное значение
        float lon1 = Deg2Rad(prevX);
        float lat1 = Deg2Rad(prevY);
        float lon2 = Deg2Rad(Xnew);
        float lat2 = Deg2Rad(Ynew);
        // The longitude difference is scaled by cos(latitude) so both deltas are arc in radians;
        // multiplying by the radius gives metres.
        double DeltaX = (lon2 - lon1) * Math.cos(lat1);
        double DeltaY = (lat2 - lat1);
        return (float) (Math.sqrt(DeltaX*DeltaX + DeltaY*DeltaY) * WGS_R);
    }

    //	==============================================================================================
//	Формула	для	расчета	расстояния	между	географическими	точками	по	их
//	координатам	(долготе	и широте)
    static public int iFlatDistance(int prevX, int prevY, int Xnew, int Ynew)
    {
            double lon1 = Deg2Rad(fCoordinate(prevX));
            double lat1 = Deg2Rad(fCoordinate(prevY));
            double lon2 = Deg2Rad(fCoordinate(Xnew));
            double lat2 = Deg2Rad(fCoordinate(Ynew));
            double DeltaX = ((lon2 - lon1) * Math.cos(lat1));
            double DeltaY = (lat2 - lat1);
        return (int) (Math.sqrt(DeltaX*DeltaX + DeltaY*DeltaY) * WGS_R);
    }

    // приближённая длина вектора (X, Y) в целочисленной арифметике, переведённая в метры
    static int iRoundedDistance(int prevX, int prevY, int Xnew, int Ynew)
    {
        // Approximates sqrt(X*X+Y*Y) with shifts: max*(1-1/32-1/128) + 1.5*min*(1/4+1/64). For
        // X=3000 and Y=4000 this gives 4000-125-31+1125+70 = 5039, against an exact 5000. The long
        // constant keeps the product out of int range.
        int X, Y;
        if (Xnew > prevX)
		X = Xnew - prevX;
		else
		X = prevX - Xnew;
        if (Ynew > prevY)
		Y = Ynew - prevY;
		else
		Y = prevY - Ynew;
        if (X < Y)
        {
            int X15 = X + (X >> 1);
            return (int)((Y - (Y >> 5) - (Y >> 7) + (X15 >> 2) + (X15 >> 6)) * 111319L / Map.DecimalMultiplier);
        }
        else
        {
            int Y15 = Y + (Y >> 1);
            return (int)((X - (X >> 5) - (X >> 7) + (Y15 >> 2) + (Y15 >> 6)) * 111319L / Map.DecimalMultiplier);
        }
    }

    //	==============================================================================================
//
// Преобразовать градусы в радианы.
    static float Deg2Rad(float deg) { return deg * PI_DIV_180; }

    static public long time4Distance(float distance, float speed)
    {
         // Zero speed yields Long.MAX_VALUE as an unreachable time. Otherwise the result is
         // distance*3600/speed; for example, 10 and 60 give 600.
         if (speed == 0.0f)
             return Long.MAX_VALUE;
        else
            return (long)(distance * 3600.0f/speed);
    }

    //	==============================================================================================
//	расстояние от точки до отрезка
//
    static private float distToSegment(float Px, float Py, float Ax, float Ay, float Bx, float By)
    {
        // Works in degrees from the map's corner: the projection is done in flat degree space, and
        // only the final distance goes through fFlatDistance to get metres, at the true latitude.
        float bottom = (float) Map.MBRIBottom / Map.DecimalMultiplier;
        Py += bottom; Ay += bottom; By += bottom;
        float APx = Px - Ax;
        float APy = Py - Ay;
        float ABx = Bx - Ax;
        float ABy = By - Ay;

        // need to check for 0 here
        if(ABx == 0 && ABy == 0)
        return fFlatDistance(Px, Py, Ax, Ay);
        float segmentLength2 =  (ABx * ABx) + (ABy * ABy); // magnitude^2
        // r places the foot of the perpendicular along AB. Below 0 the nearest point is A, above 1
        // it is B, otherwise it is A + r*AB.
        float r = ((APx * ABx) + (APy * ABy)) / segmentLength2;

        if(r < 0.0)
        {
            return fFlatDistance(Ax, Ay, Px, Py);
        }
        else if( r > 1.0)
        {
            return fFlatDistance(Bx, By, Px, Py);
        }
        else
        {
            return fFlatDistance(Ax + r * ABx, Ay + r * ABy, Px, Py);
        }
    }

    /**
     * Points are map units from the map's corner, as the cells hold them. Nodes are interleaved
     * x,y pairs starting at offs. AnodeCount nodes give AnodeCount-1 segments; with fewer than two
     * nodes, Float.MAX_VALUE is returned.
     */
    public static float distToPolyline(float Px, float Py, float[] AnodeList, int offs, int AnodeCount)
    {
        float resDistance = Float.MAX_VALUE;
        // The bound lets i+3 reach the last y: for 3 nodes, i takes 0 and 2.
        for (int i=0; i < 2*AnodeCount-3; i+=2)
        {
            float distance = distToSegment
                    (
                            Px/Map.DecimalMultiplier,
                            Py/Map.DecimalMultiplier,

                            AnodeList[offs + i] / Map.DecimalMultiplier,
                            AnodeList[offs + i + 1]/ Map.DecimalMultiplier,

                            AnodeList[offs + i + 2]/ Map.DecimalMultiplier,
                            AnodeList[offs + i + 3]/ Map.DecimalMultiplier
                    );
            if (distance < resDistance )
            {
                resDistance = distance;
            }
        }
        return resDistance;
    }


    /**
     * Signed distance: negative inside the polygon by the even-odd crossing rule, positive
     * outside. Fewer than three nodes fall back to the polyline distance, which is never negative.
     */
    public static float distToPolygon(float Px, float Py, float[] AnodeList, int offs, int AnodeCount)
    {
        if (AnodeCount < 3 ) // Если это не полигон, так  и не учитываем его как полигон
            return distToPolyline(Px, Py, AnodeList, offs, AnodeCount);
        Px /= Map.DecimalMultiplier;
        Py /= Map.DecimalMultiplier;

        float resDistance = Float.MAX_VALUE;
        boolean checkResult = false;
        // Starting from the last node makes the first edge the closing one back to node 0.
        float xi = AnodeList[offs + 2* AnodeCount -2] / Map.DecimalMultiplier;
        float yi = AnodeList[offs + 2* AnodeCount -1] / Map.DecimalMultiplier;
        for (int i=0; i < AnodeCount; i++)
        {
            float xj= AnodeList[offs +2*i] / Map.DecimalMultiplier;
            float yj= AnodeList[offs +2*i+1] / Map.DecimalMultiplier;
            float distance = distToSegment (Px,Py, xi,yi, xj,yj);
            if (distance < resDistance )
                {resDistance = distance;}
            // Counts crossings of a horizontal ray to the right of P. The division runs only when
            // yi and yj lie on opposite sides of Py, so yi-yj is never zero there.
            if ( ((yj>Py) != (yi>Py)) && (Px < (xi-xj) * (Py-yj) / (yi-yj) + xj) ) {
                checkResult = !checkResult;
            }
            xi = xj; yi = yj;
        }
        if ( checkResult)    // точка внутри полигона - расстояние отрицательное
        {    resDistance = - resDistance;    }
        return    resDistance;
    }
}
