/*
 * Draws map points, line strings, polygons and text onto the framework's AndroidGraphics through
 * shared static paints and paths, which SetupAndroidGraphics must bind before anything else runs.
 * Each render call first configures the shared fill paint from a Style and then draws the shape.
 * FillThenStroke styles get a second pass in stroke style and stroke colour. Point and line setups
 * skip rebuilding the paint when the last setup used the same style number, geometry kind and
 * danger state. Callers build polygons in the path returned by ResetPolygon or ResetSPolygon
 * before calling renderPolygon, and text placement relies on values that SetupTextStyle stores,
 * which every shape setup calls.
 */
package com.cyteren.taider.util;

import android.graphics.BitmapShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.cyteren.gamefrmwrk.Game;
import com.cyteren.gamefrmwrk.impl.AndroidGraphics;
import com.cyteren.taider.map.PointStyleType;
import com.cyteren.taider.map.Style;
import com.cyteren.taider.map.StyleRenderType;
import com.cyteren.taider.map.TextVerticalAlignmentType;

/**
 * Every member is static and unsynchronised, so one renderer state is shared by all callers.
 * DangerState alone is volatile, so it can be written from other threads.
 */
public class GeoRenderer
{
    /**
     * These are bound to the current AndroidGraphics. The no-argument drawPolygon and drawSPolygon
     * calls take no path or paint, so the setup here reaches them only through these shared
     * objects.
     */
    private static AndroidGraphics ag;
    private static Paint agPaint;
    private static Paint agTxtPaint; 
    /**
     * This paint is used only for measuring and is kept apart from agTxtPaint, so measuring never
     * changes the cached text setup.
     */
    private static Paint prvTxtPaint;
    private static Path agPath;
    private static Path agSPath;

    /**
     * Holds the render type of the last line or polygon setup. Point setups leave it unchanged and
     * do not compare it.
     */
    private static StyleRenderType LastUsedPaintStyle;
    
    /**
     * Holds the style number the fill paint was last configured for; -1 forces the next setup to
     * configure it again.
     */
    private static int LastUsedStyleNumber;
    private static int LastUsedTextStyleNumber;
    private static int LastUsedDangerState;

    /**
     * Tags for LastUsedSetupStyle. Because one paint serves every geometry kind, a point setup is
     * not reused for a line or polygon with the same style number.
     */
    private static int SetupStylePoint = 1;
    private static int SetupStyleLine = 2;
    private static int SetupStylePolygon = 3;
    private static int LastUsedSetupStyle;
    
    // setup styles required variables
    private static PointStyleType PointType;
    /**
     * These values are copied from the active style for pointhelper and renderText, which take no
     * style argument.
     */
    private static float Dimension;
    private static float TextSize;
    private static float TextHorizontalPadding;
    private static float TextVerticalPadding;
    private static TextVerticalAlignmentType TextVerticalAlign;
    private static Matrix bmpshdmatrix;

    /**
     * Scratch space for the five vertices of a square or diamond point: four corners plus the
     * first one repeated.
     */
    private static float[] fbuf10 = new float[10];
    private static final float sqrt2 = (float) Math.sqrt(2);
    
    /**
     * The level passed to Style.getFillColor. It is part of every cache key, so changing it makes
     * the next setup rebuild the paint even for the same style.
     */
    public static volatile int DangerState = 0;
    
    /**
     * All other methods draw or measure through the objects bound here, so this must run first.
     * incReserve preallocates room in both paths for large polygons, and the -1 values mark the
     * caches as empty.
     */
    public static void SetupAndroidGraphics(Game game)
    {
        ag = (AndroidGraphics)game.getCurrentGraphics();
        agPaint = ag.paint;
        agTxtPaint = ag.txtpaint;
        prvTxtPaint = new Paint();
        agPath = ag.path;
        agPath.incReserve(20000);
        agPath.setFillType(Path.FillType.WINDING);
        agSPath = ag.spath;
        agSPath.incReserve(20000);
        agSPath.setFillType(Path.FillType.WINDING);
        LastUsedStyleNumber = -1;
        LastUsedTextStyleNumber = -1;
        LastUsedDangerState = -1;
        bmpshdmatrix = new Matrix();
    }
    
    public static void renderPoint(float x, float y, Style style)
    {
        // Setup runs even for bitmap points, which keeps the text style current for a label drawn
        // next.
        boolean pass2 = SetupPointStyle(style, false);
        if (style.PNG != null)
        {
            // PNGdx and PNGdy offset the bitmap's top-left corner from the point, and the result
            // is truncated. For example, x 50.7 with PNGdx 8 gives column 42.
            float tmpx = x - (style.PNGdx);
            float tmpy = y - (style.PNGdy);
            ag.drawPixmap(style.PNG, (int)(tmpx), (int)(tmpy));
            return;
        }
        
        pointhelper(x, y);
        // Only FillThenStroke styles return true. The second pass redraws the same shape in stroke
        // style and stroke colour.
        if (!pass2) return;
        SetupPointStyle(style,true);
        pointhelper(x, y);
    }
    
    public static void renderLines(float[] c, int coffs, int align, Style style)
    {
        boolean pass2 = SetupLineStyle(style, false);
        // align is the number of points, and each call draws the four floats at coffs+i, the
        // segment from point i/2 to the next. For align 3 the bound is 3, so i takes 0 and 2 and
        // two segments are drawn; an align below 2 draws nothing.
        for (int i=0; i<(2*align-3); i+=2)
            ag.drawLines(c, coffs+i, 4);
        if (!pass2) return;
        SetupLineStyle(style,true);
        for (int i=0; i<(2*align-3); i+=2)
            ag.drawLines(c, coffs+i, 4);
    }
    
    /**
     * rewind empties the path but keeps its storage for the next polygon. The caller adds the
     * outline to the returned path and then calls renderPolygon.
     */
    public static Path ResetPolygon()
    {
        agPath.rewind();
        return agPath;
    }

    /**
     * renderPolygon draws this second path instead of the first for stroked paints when
     * RemovePolyGrid is set.
     */
    public static Path ResetSPolygon()
    {
        agSPath.rewind();
        return agSPath;
    }
    
    public static void renderPolygon(Style style, float ptsx, float ptsy)
    {
        // Clearing the cache makes every polygon rebuild the paint, which also drops the stroke
        // state the previous polygon's second pass left behind.
        LastUsedStyleNumber = -1;
        boolean pass2 = SetupPolygonStyle(style, false);
        BitmapShader bmpshd = style.getShader();
        if (bmpshd != null)
        {
        	bmpshdmatrix.reset();
        	// Translating to ptsx, ptsy anchors the bitmap pattern at that point rather than at
        	// the canvas origin, so the fill moves with the polygon.
        	bmpshdmatrix.setTranslate(ptsx, ptsy);
        	bmpshd.setLocalMatrix(bmpshdmatrix);
            agPaint.setShader(bmpshd);
        }
        else
            agPaint.setShader(null);
        // The paint is checked rather than the style, so a Stroke style that a nonzero DangerState
        // turned into a fill draws the first path.
        if (style.RemovePolyGrid && (agPaint.getStyle() == Paint.Style.STROKE))
            ag.drawSPolygon(); 
        else
            ag.drawPolygon();           
        if (!pass2) return;
        SetupPolygonStyle(style, true);
        // The outline pass draws in plain stroke colour, not the pattern.
        agPaint.setShader(null);
        if (style.RemovePolyGrid && (agPaint.getStyle() == Paint.Style.STROKE))
            ag.drawSPolygon();           
        else
            ag.drawPolygon();           
    }

    /**
     * Uses the values stored by the last SetupTextStyle, and the alignment shifts the baseline
     * down. For y 100, TextSize 20, Top alignment and vertical padding 4, the baseline is 100+20-4
     * = 116. Center gives 106, and any other alignment gives 96.
     */
    public static void renderText(String text, float x, float y)
    {
        float tmpy = y;
        if (TextVerticalAlign == TextVerticalAlignmentType.Top)
            tmpy += TextSize;
    	else if (TextVerticalAlign == TextVerticalAlignmentType.Center)
    		tmpy += (TextSize / 2f);
        tmpy -= TextVerticalPadding;
        ag.drawText(text, x+TextHorizontalPadding, tmpy);
    }
    
    public static void SetupTextStyle(Style style)
    {
        // Text has its own cache key, so this setup is skipped when the same style was applied
        // last, even if the fill paint was rebuilt.
        if (LastUsedTextStyleNumber == style.Number) return;
            
        agTxtPaint.reset();
        agTxtPaint.setStyle(Paint.Style.FILL);
        agTxtPaint.setTypeface(style.TextTypeface);
        agTxtPaint.setTextSize(style.TextSize);
        agTxtPaint.setColor(style.TextColor);
        agTxtPaint.setTextAlign(style.TextHorizontalAlignment.getPaintAlign());
        agTxtPaint.setAntiAlias(true);
        agTxtPaint.setDither(false);
        
        // Kept for renderText, which receives no style.
        TextSize = style.TextSize;
        TextHorizontalPadding = style.TextHorizontalPadding;
        TextVerticalPadding = style.TextVerticalPadding;
        TextVerticalAlign = style.TextVerticalAlignment;
            
        LastUsedTextStyleNumber = style.Number;
    }
    
    public static void getTextBounds(Style style, String text, Rect bounds)
    {
        // Bounds are zeroed first, so a null text yields an empty rectangle rather than the
        // caller's old values.
        bounds.top = 0;
        bounds.right = 0;
        bounds.bottom = 0;
        bounds.left = 0;
        if (text==null) return;
        
        // Uses the same settings as SetupTextStyle, so the bounds match what renderText would draw
        // with this style.
        prvTxtPaint.reset();
        prvTxtPaint.setStyle(Paint.Style.FILL);
        prvTxtPaint.setTypeface(style.TextTypeface);
        prvTxtPaint.setTextSize(style.TextSize);
        prvTxtPaint.setColor(style.TextColor);
        prvTxtPaint.setTextAlign(style.TextHorizontalAlignment.getPaintAlign());
        prvTxtPaint.setAntiAlias(true);
        prvTxtPaint.setDither(false);
        
        prvTxtPaint.getTextBounds(text, 0,text.length(), bounds);
    }
    
    /**
     * Returns the advance width for left-aligned text in the default typeface, or 0 for null. Fake
     * bold adds to the width as it does to the drawn glyphs.
     */
    public static float measureText(float textsize, int color, boolean bold, String text)
    {
        if (text==null) return 0;
        
        prvTxtPaint.reset();
        prvTxtPaint.setStyle(Paint.Style.FILL);
        prvTxtPaint.setTextSize(textsize);
        prvTxtPaint.setFakeBoldText(bold);
        prvTxtPaint.setColor(color);
        prvTxtPaint.setTextAlign(Paint.Align.LEFT);
        prvTxtPaint.setAntiAlias(true);
        prvTxtPaint.setDither(false);
        
        return prvTxtPaint.measureText(text);
    }
    
    /**
     * This overload measures ad-hoc text not tied to a Style, using the same paint settings as
     * measureText.
     */
    public static void getTextBounds(float textsize, int color, boolean bold, String text, Rect bounds)
    {
        bounds.top = 0;
        bounds.right = 0;
        bounds.bottom = 0;
        bounds.left = 0;
        if (text==null) return;
        
        prvTxtPaint.reset();
        prvTxtPaint.setStyle(Paint.Style.FILL);
        prvTxtPaint.setTextSize(textsize);
        prvTxtPaint.setFakeBoldText(bold);
        prvTxtPaint.setColor(color);
        prvTxtPaint.setTextAlign(Paint.Align.LEFT);
        prvTxtPaint.setAntiAlias(true);
        prvTxtPaint.setDither(false);
        
        prvTxtPaint.getTextBounds(text, 0,text.length(), bounds);
    }
    
    private static boolean SetupPointStyle(Style style, boolean pass2)
    {
        // The second pass switches only the style and colour. Width, anti-aliasing and dither stay
        // as the first pass set them. The paint then no longer holds the cached setup, so the
        // cache is cleared and the next point sets the paint up again.
        if (pass2)
        {
            agPaint.setStyle(Paint.Style.STROKE);
            agPaint.setColor(style.StrokeColor);
            LastUsedStyleNumber = -1;
            return false;         
        }
        
        // Reuse needs the same style number, a point setup and the same danger state; the render
        // type is not compared here.
        if ((LastUsedStyleNumber == style.Number) && (LastUsedSetupStyle == SetupStylePoint) && (LastUsedDangerState == DangerState)) 
            return false;
        
        // reset clears everything, including any path effect left by a polygon setup.
        agPaint.reset();

        boolean rendertwopasses = false;
        PointType = style.Type;
        Dimension = style.Dimension;
        
        // The fill colour comes from getFillColor, so it follows DangerState.
        switch (style.RenderType)
        {
        case Fill:
            agPaint.setStyle(Paint.Style.FILL);
            agPaint.setColor(style.getFillColor(DangerState));
            break;
        case FillStroke:
            agPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            agPaint.setColor(style.getFillColor(DangerState));
            break;
        case FillThenStroke:
            agPaint.setStyle(Paint.Style.FILL);
            agPaint.setColor(style.getFillColor(DangerState));
            rendertwopasses = true;
            break;
        case Stroke:
            // While DangerState is nonzero, a stroked point is filled in the danger fill colour;
            // at zero it stays an outline.
            if (DangerState!=0)
            {
                agPaint.setStyle(Paint.Style.FILL);
                agPaint.setColor(style.getFillColor(DangerState));
            }
            else
            {
                agPaint.setStyle(Paint.Style.STROKE);
                agPaint.setColor(style.StrokeColor);
            }
            break;
        default:
            agPaint.setStyle(Paint.Style.FILL);
            agPaint.setColor(style.getFillColor(DangerState));
            break;
        }
        
        // The width also serves the second pass, which does not set it again.
        agPaint.setStrokeWidth(style.StrokeWidth);
        agPaint.setAntiAlias(style.AntiAlias);
        agPaint.setDither(style.Dither);

        LastUsedSetupStyle = SetupStylePoint;
        LastUsedStyleNumber = style.Number;
        LastUsedDangerState = DangerState;
        // Labels drawn after a shape use that shape's text style, since point, line and polygon
        // setups all apply it here.
        SetupTextStyle(style);
        return rendertwopasses;
    }
    
    private static boolean SetupLineStyle(Style style, boolean pass2)
    {
        // As for points, the second pass leaves the paint out of the cached setup.
        if (pass2)
        {
            agPaint.setStyle(Paint.Style.STROKE);
            agPaint.setColor(style.StrokeColor);
            LastUsedStyleNumber = -1;
            return false;         
        }
        
        // Unlike point setups, line setups also compare the render type.
        if ((LastUsedStyleNumber == style.Number) && (LastUsedSetupStyle == SetupStyleLine)  &&
            (LastUsedPaintStyle == style.RenderType) && (LastUsedDangerState == DangerState)) 
            return false;
        
        agPaint.reset();

        boolean rendertwopasses = false;
        Dimension = style.Dimension;
        
        switch (style.RenderType)
        {
        case Fill:
            agPaint.setStyle(Paint.Style.FILL);
            agPaint.setColor(style.getFillColor(DangerState));
            break;
        case FillStroke:
            agPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            agPaint.setColor(style.getFillColor(DangerState));
            break;
        case FillThenStroke:
            agPaint.setStyle(Paint.Style.FILL);
            agPaint.setColor(style.getFillColor(DangerState));
            rendertwopasses = true;
            break;
        // Lines stay stroked whatever the danger state, unlike points and polygons.
        case Stroke:
            agPaint.setStyle(Paint.Style.STROKE);
            agPaint.setColor(style.StrokeColor);
            break;
        default:
            agPaint.setStyle(Paint.Style.FILL);
            agPaint.setColor(style.getFillColor(DangerState));
            break;
        }
        
        agPaint.setStrokeWidth(style.StrokeWidth);
        agPaint.setAntiAlias(style.AntiAlias);
        agPaint.setDither(style.Dither);

        LastUsedSetupStyle = SetupStyleLine;
        LastUsedStyleNumber = style.Number;
        LastUsedPaintStyle = style.RenderType;
        LastUsedDangerState = DangerState;
        SetupTextStyle(style);
        return rendertwopasses;
    }
    
    private static boolean SetupPolygonStyle(Style style, boolean pass2)
    {
        if (pass2)
        {
            // Unlike the point and line setups, this pass leaves the cache intact; renderPolygon
            // clears it itself before each polygon.
            agPaint.setStyle(Paint.Style.STROKE);
            agPaint.setColor(style.StrokeColor);
            return false;         
        }
        if ((LastUsedStyleNumber == style.Number)  && (LastUsedSetupStyle == SetupStylePolygon) &&
            (LastUsedPaintStyle == style.RenderType) && (LastUsedDangerState == DangerState)) 
            return false;
        
        agPaint.reset();

        boolean rendertwopasses = false;
        Dimension = style.Dimension;
        
        switch (style.RenderType)
        {
        case Fill:
            agPaint.setStyle(Paint.Style.FILL);
            agPaint.setColor(style.getFillColor(DangerState));
            break;
        case FillStroke:
            agPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            agPaint.setColor(style.getFillColor(DangerState));
            break;
        case FillThenStroke:
            agPaint.setStyle(Paint.Style.FILL);
            agPaint.setColor(style.getFillColor(DangerState));
            rendertwopasses = true;
            break;
        case Stroke:
            if (DangerState!=0)
            {
                agPaint.setStyle(Paint.Style.FILL);
                agPaint.setColor(style.getFillColor(DangerState));
            }
            else
            {
                agPaint.setStyle(Paint.Style.STROKE);
                agPaint.setColor(style.StrokeColor);
            }
            break;
        default:
            agPaint.setStyle(Paint.Style.FILL);
            agPaint.setColor(style.getFillColor(DangerState));
            break;
        }
        
        agPaint.setStrokeWidth(style.StrokeWidth);
        agPaint.setAntiAlias(style.AntiAlias);
        agPaint.setDither(style.Dither);
        // Only polygon setups apply a dash effect. Point and line setups reset the paint and so
        // draw without one.
        agPaint.setPathEffect(style.DashEffect);

        LastUsedSetupStyle = SetupStylePolygon;
        LastUsedStyleNumber = style.Number;
        LastUsedPaintStyle = style.RenderType;
        LastUsedDangerState = DangerState;
        SetupTextStyle(style);
        return rendertwopasses;
    }
    
    private static void pointhelper(float x, float y)
    {
        // Half the dimension is the circle radius and the square's half-side. For Dimension 10 at
        // (0,0), the square runs from -5 to 5 on both axes.
        float pointdim2 = (Dimension * 0.5f);
        if (PointType == PointStyleType.Circle)
            ag.drawCircle(x, y, pointdim2);
        else if (PointType == PointStyleType.Square)
        {
            fbuf10[0] = x-pointdim2; fbuf10[1] = y+pointdim2;
            fbuf10[2] = x-pointdim2; fbuf10[3] = y-pointdim2;
            fbuf10[4] = x+pointdim2; fbuf10[5] = y-pointdim2; 
            fbuf10[6] = x+pointdim2; fbuf10[7] = y+pointdim2;
            // Repeating the first vertex closes the outline.
            fbuf10[8] = fbuf10[0]; fbuf10[9] = fbuf10[1];
            outline();
        }
        else if (PointType == PointStyleType.Diamond)
        {
            // The diamond is the same square turned 45 degrees. Its half-diagonal is Dimension
            // times sqrt2 over two, about 7.07 for Dimension 10, so it keeps the square's area.
            pointdim2 = (Dimension  * sqrt2 * 0.5f);
            fbuf10[0] = x-pointdim2; fbuf10[1] = y;
            fbuf10[2] = x; fbuf10[3] = y-pointdim2;
            fbuf10[4] = x+pointdim2; fbuf10[5] = y; 
            fbuf10[6] = x; fbuf10[7] = y+pointdim2;
            fbuf10[8] = fbuf10[0]; fbuf10[9] = fbuf10[1];
            outline();
        }
    }

    /**
     * Draws the five points of fbuf10 as one closed outline with the point paint (filled or
     * stroked as set up); drawLines would take them as separate two-point segments.
     */
    private static void outline()
    {
        // This reuses the polygon path, so it must not run between a caller's ResetPolygon and
        // renderPolygon.
        agPath.rewind();
        agPath.moveTo(fbuf10[0], fbuf10[1]);
        for (int i = 2; i < 10; i += 2)
            agPath.lineTo(fbuf10[i], fbuf10[i + 1]);
        ag.drawPolygon();
    }
}
