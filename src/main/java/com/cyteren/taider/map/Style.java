/*
 * Decodes one drawing style from a binary stream and keeps the paint settings derived from it. The
 * constructor reads every field in a fixed order from the file's current position, each through
 * MapHelper with the same key, so the field order must match the file layout exactly. Scaled
 * numbers and length-prefixed strings are decoded inline. The typeface and optional PNG drawable
 * are resolved at load time through the Game's graphics, while the tiling shader is built lazily
 * on first request. The getters then pick fill color, visibility and icon size from GPS state and
 * zoom.
 */
package com.cyteren.taider.map;

import android.graphics.BitmapShader;
import android.graphics.DashPathEffect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.Log;

import com.cyteren.gamefrmwrk.Game;
import com.cyteren.gamefrmwrk.Pixmap;
import com.cyteren.gamefrmwrk.impl.AndroidPixmap;
import com.cyteren.taider.R;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.charset.Charset;

public class Style {

	private final static String LTAG=Style.class.getSimpleName();

    /**
     * Position of this style in its set; StyleSet passes the array index it stores the style at.
     */
    public  int Number;
    
    public  StyleRenderType RenderType;
    
    public  int FillColor;
    /**
     * Returned by getFillColor for GPS state 1; CrashFillColor below is returned for state 2.
     */
    private int DangerFillColor;
    private int CrashFillColor;
    
    public  int StrokeColor;
    public  float StrokeWidth;
    
    public  float Dimension;
    public  boolean AntiAlias;
    public  boolean Dither;
    public  boolean RemovePolyGrid;


    private String FileName;      // drawable resource name
    public Pixmap PNG;        // runtime
    public int PNGdx;         // PNG.width/2; runtime
    public int PNGdy;         // PNG.height/2; runtime
    public BitmapShader PatternShader; //PNG convert to this; runtime
    
    public PointStyleType Type;
    public int Flags;
    /**
     * Inclusive upper zoom bound checked by StyleVisible.
     */
    private int StyleMaxZoom; 

    /**
     * Fixed-point scale for values stored as longs, e.g. a stored 1500000000 decodes to 1.5f.
     */
    private final double DoubleMultiplier=1e9;

    private float[] DashArray;
    public DashPathEffect DashEffect;
    
    /**
     * Inclusive upper zoom bound checked by LabelVisible.
     */
    private int TextMaxZoom;
    public float TextSize;
    public float TextHorizontalPadding;
    public float TextVerticalPadding;
    public TextHorizontalAlignmentType TextHorizontalAlignment;
    public TextVerticalAlignmentType TextVerticalAlignment;
    public int TextColor;
    public TypefaceType StyleTypeface;
    public Typeface TextTypeface; // runtime
    public String TypefaceName;
    public TypefaceStyleType TypefaceStyle;

    private final Charset UTF8_CHARSET =Charset.forName("UTF-8");

    /**
     * Reads one record from f's current position and leaves f just past it, which StyleSet relies
     * on to read the next style from the same stream. Read failures throw IOException, but a
     * failing PNG lookup is only logged.
     */
    Style(RandomAccessFile f, int FileVersion, int Number, long key, Game game) throws IOException {
        // PNGdx and PNGdy start at 0, so getIconSize returns 0 when no PNG loads.
        this.Number=Number; this.PNGdx=0; this.PNGdy=0;

        this.RenderType=StyleRenderType.fromInt((int)MapHelper.ReadMaskedUnsignedByte(f,key));
        this.FillColor=MapHelper.ReadMaskedInt(f,key);
        this.DangerFillColor=MapHelper.ReadMaskedInt(f, key);
        this.CrashFillColor=MapHelper.ReadMaskedInt(f, key);
        this.StrokeColor=MapHelper.ReadMaskedInt(f, key);
        // Stroke width, like the other fractional values below, is a long divided by
        // DoubleMultiplier.
        this.StrokeWidth=(float)(MapHelper.ReadMaskedLong(f, key)/DoubleMultiplier);

        this.Dimension=(float)(MapHelper.ReadMaskedLong(f, key)/DoubleMultiplier);
        this.AntiAlias=MapHelper.ReadMaskedByte(f, key)!=0;
        this.Dither=MapHelper.ReadMaskedByte(f, key)!=0;
        this.RemovePolyGrid=MapHelper.ReadMaskedByte(f, key)!=0;

        FileName=null; PNG=null;PatternShader=null;
        // The name length is one unsigned byte, so at most 255 bytes; a length of 0 leaves
        // FileName null and skips the PNG lookup.
        int len=(int)MapHelper.ReadMaskedUnsignedByte(f, key);
        if(len>0){
            byte[] b = new byte[len];
            MapHelper.ReadMaskedBytes(f, b, key);
             FileName = new String(b, UTF8_CHARSET);
        }
        this.Type=PointStyleType.fromInt((int)MapHelper.ReadMaskedUnsignedByte(f, key));
        this.Flags=MapHelper.ReadMaskedInt(f, key);
        this.StyleMaxZoom=MapHelper.ReadMaskedInt(f, key);
        DashArray=null; DashEffect=null;
        // The dash count is a full int; zero or a negative count leaves DashArray and DashEffect
        // null.
        len= MapHelper.ReadMaskedInt(f, key);
        if(len>0)
        {
            DashArray=new float[len];
            for(int i=0;i<len;i++)
                DashArray[i]=(float)(MapHelper.ReadMaskedLong(f, key)/DoubleMultiplier);
            // Phase 0 starts the dash pattern at the beginning of each path.
            DashEffect=new DashPathEffect(DashArray, 0);
        }
        
        this.TextMaxZoom=MapHelper.ReadMaskedInt(f, key);
        this.TextSize=(float)(MapHelper.ReadMaskedLong(f, key)/DoubleMultiplier);
        this.TextHorizontalPadding=(float)(MapHelper.ReadMaskedLong(f, key)/DoubleMultiplier);
        this.TextVerticalPadding=(float)(MapHelper.ReadMaskedLong(f, key)/DoubleMultiplier);
        this.TextHorizontalAlignment=TextHorizontalAlignmentType.fromInt((int)MapHelper.ReadMaskedUnsignedByte(f, key));
        this.TextVerticalAlignment=TextVerticalAlignmentType.fromInt((int)MapHelper.ReadMaskedUnsignedByte(f, key));
        this.TextColor=MapHelper.ReadMaskedInt(f, key);
        this.StyleTypeface=TypefaceType.fromInt((int)MapHelper.ReadMaskedUnsignedByte(f, key));

        TypefaceName=null;
        // Same length rule as the drawable name: one unsigned byte, 0 meaning no named typeface.
        len=(int)MapHelper.ReadMaskedUnsignedByte(f, key);
            if(len>0)
            {
                byte[] b=new byte[len];
                MapHelper.ReadMaskedBytes(f,b,key);
                TypefaceName=new String(b, UTF8_CHARSET);
            }
        this.TypefaceStyle=TypefaceStyleType.fromInt((int)MapHelper.ReadMaskedUnsignedByte(f, key));
        // Maps the built-in typeface choice; any other value falls back to Typeface.DEFAULT.
        switch(this.StyleTypeface){
            case Default:
                TextTypeface=Typeface.DEFAULT;
                break;
            case Default_Bold:
                TextTypeface=Typeface.DEFAULT_BOLD;
                break;
            case Serif:
                TextTypeface=Typeface.SERIF;
                break;
            case Monospace:
                TextTypeface=Typeface.MONOSPACE;
                break;
            case Sans_Serif:
                TextTypeface=Typeface.SANS_SERIF;
                break;
            default:
                TextTypeface=Typeface.DEFAULT;
                break;
        }

        // A named typeface overrides the built-in one only when Typeface.create returns non-null.
        if(TypefaceName!=null)
        {
            Typeface dtf=Typeface.create(TypefaceName, TypefaceStyle.getTypeface());
            if(dtf!=null)
                TextTypeface=dtf;
        }

        // The name must match a field of R.drawable; a missing field or a failing load throws, is
        // logged, and leaves PNG null and PNGdx/PNGdy at 0.
        if(FileName!=null)
        {
                try
                {
                    // resolve the drawable resource id by its field name
                    Class<R.drawable> cl = R.drawable.class;
                    Field fld=cl.getField(FileName);
                    int resourcePngId=fld.getInt(null);
                    PNG=game.getCurrentGraphics().newPixmap(resourcePngId);
                    // Half sizes are kept for centering, e.g. a 32x24 image gives PNGdx 16 and
                    // PNGdy 12.
                    PNGdx=PNG.getWidth()/2;
                    PNGdy=PNG.getHeight()/2;

                }
                catch (Exception e)
                {
                    Log.d(LTAG,String.format("DrawableId - exception (file== %s) : %s",FileName,e.getMessage()));
                    e.printStackTrace();
                }
        }
    }
    
    /**
     * State 0 gives the normal color, 1 the danger color, 2 the crash color; any other value falls
     * back to FillColor.
     */
    public int getFillColor(int gpsState){
        switch(gpsState){
            case 0: return FillColor;
            case 1: return DangerFillColor;
            case 2: return CrashFillColor;
            default: return FillColor;
        }
    }

    /**
     * Labels show only in GPS states 1 and 2 and at zoom up to TextMaxZoom inclusive; with
     * TextMaxZoom 15, zoom 15.0 is visible and 15.5 is not, and state 0 never shows labels.
     */
    public boolean LabelVisible(int gpsState, float zoom)
    {
        if((gpsState==1||gpsState==2)&&zoom<=TextMaxZoom) return true;
        return false;
    }

    public boolean StyleVisible(float zoom)
    {
        if(zoom<=StyleMaxZoom) return true;
        return false;
    }

    /**
     * Builds the repeating shader once and caches it; returns null while no PNG is loaded. The
     * cast needs the Pixmap from newPixmap to be an AndroidPixmap.
     */
    public BitmapShader getShader(){
        if(PatternShader!=null) return PatternShader;
        if(PNG==null) return null;
        PatternShader=new BitmapShader(((AndroidPixmap)PNG).getBitmap(), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        return PatternShader;
    }

    /**
     * Sum of half-width and half-height, e.g. 16 + 12 = 28 for a 32x24 image.
     */
    public int getIconSize(){
        return this.PNGdx+this.PNGdy;
    }
}
