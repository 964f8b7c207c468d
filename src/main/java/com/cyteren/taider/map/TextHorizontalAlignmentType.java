/*
 * Lists the three horizontal text alignments a style stores, converts their byte code (0 left, 1
 * center, 2 right) to the enum, and maps each to Android's Paint.Align.
 */
package com.cyteren.taider.map;

import android.graphics.Paint;

public enum TextHorizontalAlignmentType {
    Left(0),
    Center(1),
    Right(2);

    private final byte type;

    TextHorizontalAlignmentType(int type) {
        this.type = (byte)type;
    }

    public byte getType() {
        return type;
    }

    /**
     * Unknown codes yield null rather than a default alignment.
     */
    static public TextHorizontalAlignmentType fromInt(int type){
        switch(type){
            case 0: return Left;
            case 1: return Center;
            case 2: return Right;
            default: return null;
        }
    }

    /**
     * Codes outside 0..2 would fall through to CENTER.
     */
    public Paint.Align getPaintAlign(){
        switch(this.type){
            case 0: return  Paint.Align.LEFT;
            case 1: return  Paint.Align.CENTER;
            case 2: return  Paint.Align.RIGHT;
            default: break;
        }
        return Paint.Align.CENTER;
    }

}
