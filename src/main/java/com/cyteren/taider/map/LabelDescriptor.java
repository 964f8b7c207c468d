/*
 * Holds one pending map label: the layer record it comes from, its style, anchor point, priority
 * and area. FillLabelInfo fetches the text from the layer and builds a screen rectangle centred
 * horizontally on the anchor. Conflicts compares two filled labels, and renderLabel draws the text
 * at the anchor. FillLabelInfo must succeed before Conflicts or renderLabel, because both use the
 * fetched text.
 */
package com.cyteren.taider.map;

import android.graphics.Rect;

import com.cyteren.taider.util.GeoRenderer;

public class LabelDescriptor
{
    private Layer                   layer;
    private int                     recordnr;
    public short                    priority;
    public Style                    style;
    private float                   lblx, lbly;
    /**
     * Starts true so a pooled descriptor that was never set is not picked by LabelCache; set
     * clears it.
     */
    public boolean                  processed = true;
    public float                    area;
    private Rect                    rect;
    String                          lbltxt;

    public LabelDescriptor()
    {
        rect = new Rect();
    }

    public LabelDescriptor(Layer layer, int recordnr, byte tag, byte subtype, short priority, Style style, float text_x, float text_y, float area)
    {
        rect = new Rect();
        set(layer, recordnr, tag, subtype, priority, style, text_x, text_y, area);
    }


    public void set(Layer layer, int recordnr, byte tag, byte subtype, short priority, Style style, float text_x, float text_y, float area)
    {
        this.layer = layer;
        this.recordnr = recordnr;
        this.priority = priority;
        this.style = style;
        this.lblx = text_x;
        this.lbly = text_y;
        this.processed = false;
        this.area = area;
    }

    public boolean FillLabelInfo()
    {
        lbltxt = layer.getRecordLabel(recordnr);
        // Records without a label text return false, and the rectangle is left as it was.
        if (lbltxt == null) return false;

        GeoRenderer.getTextBounds(style, lbltxt, rect);

        // The bounds are measured from the text origin. Shifting left by half the width centres
        // the box on x, e.g. width 40 at x 100 moves left from 0 to 80. The y shift adds half the
        // height.
        int shiftx = (int)(lblx - (( (rect.right - rect.left) / 2)));
        int shifty = (int)(lbly + (( (rect.bottom - rect.top) / 2)));

        rect.left += shiftx; rect.right += shiftx;
        rect.top += shifty; rect.bottom += shifty;

        return true;

    }

    public boolean Conflicts(LabelDescriptor that)
    {

        // The same record or the same text counts as a conflict even when the boxes do not touch.
        if (this.recordnr == that.recordnr) return true;
        if (this.lbltxt.equals(that.lbltxt)) return true;

        if (this.rect.intersect(that.rect)) return true;

        return false;
    }

    public void renderLabel()
    {
        GeoRenderer.SetupTextStyle(style);

        GeoRenderer.renderText(lbltxt, lblx, lbly);
    }

}
