/*
 * Fixed pool of reusable label descriptors, filled with put during a pass and drained in priority
 * order with getNextLabel. reset only sets the count to zero, so the descriptor objects are reused
 * and never reallocated.
 */
package com.cyteren.taider.map;

public class LabelCache {

    /**
     * Number of descriptors set since the last reset; only these are scanned.
     */
    private int count;
    private LabelDescriptor[] labels;

    public LabelCache(int maxcount)
    {
        labels = new LabelDescriptor[maxcount];

        for (int i = 0; i<maxcount; i++)
            labels[i] = new LabelDescriptor();

        reset();
    }

    public void reset()
    {
        count = 0;
    }


    public int Count()
    {
        return count;
    }

    /**
     * A lower priority number wins and ties go to the larger area; e.g. priorities 2, 1, 1 with
     * areas 9, 3, 5 pick the third. Each returned label is marked processed so it is returned only
     * once; null when none remain.
     */
    public LabelDescriptor getNextLabel()
    {
        int priority = 0xFFFFFF;
        int i = 0, ret = 0;
        float area = 0;

        for (; i < count; i++ )
            if (!labels[i].processed)
                if (labels[i].priority < priority)
                {
                    priority = labels[i].priority;
                    ret = i; area = labels[i].area;
                }
                else
                    if (( labels[i].priority == priority ) && (labels[i].area > area))
                    {
                        priority = labels[i].priority;
                        ret = i; area = labels[i].area;
                    }

        if (priority == 0xFFFFFF) return null;
        labels[ret].processed = true;

        return labels[ret];
    }

    public boolean put(Layer layer, int recordnr, byte tag, byte subtype, short priority, Style style, float text_x, float text_y, float area)
    {
        // When the pool is full the label is dropped rather than the pool grown.
        if (count >= labels.length) return false; // failed
        labels[count].set(layer, recordnr, tag, subtype, priority, style, text_x, text_y, area);
        count++;
        return true;
    }

}
