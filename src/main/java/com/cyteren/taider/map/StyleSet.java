/*
 * Loads the whole style table from the file m.s in a given directory and serves it through static
 * accessors. InitStyleSet checks header ints against a signature, the highest supported format
 * version, and the caller's file version and style count, then reads the special-style index table
 * and the styles in sequence, each Style consuming its own record from the same stream. The
 * results live in static fields shared by all callers, so the accessors yield nothing until a load
 * succeeds.
 */
package com.cyteren.taider.map;

import android.util.Log;

import com.cyteren.gamefrmwrk.Game;

import java.io.File;
import java.io.RandomAccessFile;

public class StyleSet {

	private final static String LTAG=StyleSet.class.getSimpleName();

	private final static int StyleFileSignature=0xe3c52a3b; 
	
	/**
	 * Highest format version accepted; files with a greater version fail with 4003.
	 */
	private final static int StyleFileFormatVersion=1;
	
	private static String FileDir; 
	
	/**
	 * Per-field keys passed to MapHelper; data records cycle through the four data keys by index
	 * (i&3).
	 */
	private final static long[] StyleFileHeaderMsk = {0L, 0L, 0L, 0L, 0L};		
	private final static long[] StyleFileDataMsk = {0L, 0L, 0L, 0L};

	/**
	 * 0 on success, 4001 when the file is absent, unreadable or under 20 bytes, 4002 to 4005 for
	 * header mismatches, 4999 when reading throws.
	 */
	private static int ErrorCode;
	
	private  static Style[] Styles=null;
	private  static int[] SpecialStyles =null;
	private  static boolean isopen;

	/**
	 * Returns ErrorCode and must run before the accessors. The header checks do not stop early, so
	 * when several fail the last failing check sets the code.
	 */
	public static int InitStyleSet(String dir, int FileVerion, int StyleCnt, Game game){
		FileDir=dir;
		isopen=false;
		File f=new File(FileDir,"m.s");
        ErrorCode=4001;
		// 20 bytes is the five header ints read before any table.
		if(f.isFile()&&f.canRead()&&f.exists() && f.length()>=20){
			try (RandomAccessFile rf=new RandomAccessFile(f,"r")) {
				int er=0;
                int sign=MapHelper.ReadMaskedInt(rf, StyleFileHeaderMsk[0]);
				if(sign!=StyleFileSignature) er=4002;
               int Version = MapHelper.ReadMaskedInt(rf, StyleFileHeaderMsk[1]);
	            
	            if(Version> StyleFileFormatVersion) er=4003;
	            
                sign=MapHelper.ReadMaskedInt(rf, StyleFileHeaderMsk[2]);
                if(sign!=FileVerion) er=4004;
                
                sign=MapHelper.ReadMaskedInt(rf, StyleFileHeaderMsk[3]);
                if(sign!=StyleCnt) er=4005;
                
                if(er==0){
                    Styles=new Style[MapHelper.ReadMaskedInt(rf, StyleFileHeaderMsk[4])];
				    SpecialStyles =new int[MapHelper.ReadMaskedInt(rf, StyleFileHeaderMsk[0])];
                    
                    for(int i=0;i< SpecialStyles.length;i++)
                    {
                    	 SpecialStyles[i]=MapHelper.ReadMaskedInt(rf, StyleFileDataMsk[i&3]);
                    }
                    
                    // Records are read back to back, so styles must be built in index order; style
                    // 5, for example, uses StyleFileDataMsk[1].
                    for(int i=0;i< Styles.length;i++){
                    	 Styles[i]=new Style(rf,Version,i,StyleFileDataMsk[i&3],game);
                    }
				}
                
	            ErrorCode=er;
			} catch (Exception e) {
				Log.d(LTAG,"Exception",e);
				e.printStackTrace();
				ErrorCode=4999;
			}
		}

		// Dropping Styles after any failure makes Count return 0 and both getters return null.
		if(ErrorCode!=0) {
			Styles=null;
		}
		else{
			isopen=true;
		}
		return ErrorCode;
	}

	
	public static int Count(){
		if(Styles==null)  return 0;
		return Styles.length;
	}

	public static Style getStyle(int ind){
		if(Styles==null)  return null;
        if(ind>=0&&ind< Styles.length) return Styles[ind];
        return null;
	}
	
	/**
	 * Maps an index through the special table into Styles; an index outside the table falls back
	 * to Styles[0].
	 */
	public static Style getSpecialStyle(int ind){
		if(Styles==null)  return null;
		if(SpecialStyles ==null)  return null;
		if(ind>=0&& ind< SpecialStyles.length) return Styles[ SpecialStyles[ind] ];
		return Styles[0];
	}

	public static int getError() { return ErrorCode; }
	
	public static boolean IsOpened(){
		if(ErrorCode!=0) return false;
		if(!isopen) return false;
		return true;
	}
}
