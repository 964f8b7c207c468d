/*
 * Decodes one zoom-range record: zoom bounds, alert distances, flags and, per layer, a label
 * field, a default style number and an optional table mapping style types to style numbers. Every
 * value is read through MapHelper with one key in a fixed order. StyleKeyLen is static and must be
 * set before construction, because it decides both the width of each stored key and which of the
 * two table arrays is built. getStyleNumber then resolves a layer and type to a style number,
 * using the layer's default when it has no table.
 */
package com.cyteren.taider.map;

import java.io.IOException;
import java.io.RandomAccessFile;

public class ZoomRange {

    public int DangerDistance;
    public int CrashDistance;
    
    private int Number;
    public boolean GlobalLabels;
    
    int ZoomMin;
    int ZoomMax;
    public int[] Layers;
    public 	int[] LayersLabelField;
    public 	int[] DefaultStyles;
    private int[][] TypeStylesInt;
    private short[][] TypeStylesShort;
    boolean TraceVisible;

    static int StyleKeyLen; // 1: short style keys, otherwise int style keys
    
    ZoomRange(RandomAccessFile f, int FileVersion, int Number, long key) throws IOException {
        this.Number=Number;
        
        this.ZoomMin=MapHelper.ReadMaskedInt(f, key);
        this.ZoomMax=MapHelper.ReadMaskedInt(f, key);
        
        // The layer count comes before the flags and sizes every per-layer array below.
        Layers=new int[MapHelper.ReadMaskedInt(f, key)];
        
        this.GlobalLabels=MapHelper.ReadMaskedInt(f, key)!=0;
        this.DangerDistance=MapHelper.ReadMaskedInt(f, key);
        this.CrashDistance=MapHelper.ReadMaskedInt(f, key);
        this.TraceVisible=MapHelper.ReadMaskedInt(f, key)!=0;

        
        LayersLabelField=new int[Layers.length];
        DefaultStyles=new int[Layers.length];
        
        // Only one of the two table arrays exists per range; the other stays null.
        if(StyleKeyLen==1){
        	this.TypeStylesShort =new short[Layers.length][];
        	this.TypeStylesInt =null;
        }
        else{
        	this.TypeStylesShort =null;
        	this.TypeStylesInt =new int[Layers.length][];
        }
        
            for(int l=0;l<Layers.length;l++)
            {
                // The layer id is one unsigned byte, 0 to 255.
                Layers[l]=(int)MapHelper.ReadMaskedUnsignedByte(f, key);
                boolean pop=true;
                if(Layers[l] >=0)
                {
                    LayersLabelField[l]=MapHelper.ReadMaskedInt(f, key);
                    DefaultStyles[l]=MapHelper.ReadMaskedInt(f, key);
                    
                    // The type count is one unsigned byte, up to 255 entries; 0 leaves the layer
                    // without a table.
                    int cnt=(int)MapHelper.ReadMaskedUnsignedByte(f, key);
                    if(cnt>0){
                    	if(StyleKeyLen==1){
                    		this.TypeStylesShort[l]=new short[cnt];
                        	for(int t=0;t<this.TypeStylesShort[l].length;t++){
	                        	// Each stored key is the style number of the type.
	                        	this.TypeStylesShort[l][t]=(short) MapHelper.ReadMaskedUnsignedShort(f, key);
	                        }
                    	}
                    	else{
                    		this.TypeStylesInt[l]=new int[cnt];
                        	for(int t=0;t<this.TypeStylesInt[l].length;t++){
	                        	// Wide-key variant: each entry is read as an unsigned int.
	                        	this.TypeStylesInt[l][t]=(int) MapHelper.ReadMaskedUnsignedInt(f, key);
	                        }
                    	}
                    	pop=false;
                    }
                    
                }
                // pop stays true when the layer has no type table, so its slot is null and
                // getStyleNumber uses DefaultStyles.
                if(pop){
                	if(StyleKeyLen==1)
                		this.TypeStylesShort[l]=null;
                	else
                		this.TypeStylesInt[l]=null;
                }
            }   
        
    }
    
    /**
     * Both indexes must lie within the arrays read for this range. For example, a layer whose
     * table is {7, 9} returns 9 for type 1, while a layer without a table returns its default
     * style for any type.
     */
    public int getStyleNumber(int layer, int styletype){
    	if(StyleKeyLen==1){
    		if(this.TypeStylesShort==null) return this.DefaultStyles[layer];
    		if(this.TypeStylesShort[layer]==null) return this.DefaultStyles[layer];
    		return TypeStylesShort[layer][styletype];
    	}
    	else
    	{
    		if(this.TypeStylesInt==null) return this.DefaultStyles[layer];
    		if(this.TypeStylesInt[layer]==null) return this.DefaultStyles[layer];
    		return TypeStylesInt[layer][styletype];
    	}
    }
}
