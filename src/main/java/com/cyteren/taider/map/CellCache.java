/*
 * Keeps CellData entries in a size-bounded LRU cache and collects the keys of cells that still
 * need reading, handing them to CellLoader through the static CellStack. A lookup miss creates an
 * empty cell and queues its key. loadCellGroup moves queued keys onto the stack and starts the
 * loader service. The CellStack monitor guards both the stack and this cache's queue.
 */
package com.cyteren.taider.map;

import android.content.Context;
import android.content.Intent;

import androidx.collection.LruCache;

import java.util.ArrayList;
import java.util.Stack;

// region cache совместно с Loader produce-consumer
public class CellCache extends LruCache<Integer, CellData>
{
    public  static Stack <Integer> CellStack = new Stack <>(); // Cell number for loading with geodatas || dynadatas

    private static final int INITIAL_QUEUE_LEN = 256;
    private ArrayList<Integer> CellQueue = new ArrayList<>(INITIAL_QUEUE_LEN);

    public CellCache(int maxSize)
    {
        super(maxSize );
    }

    public  CellData put(CellData cellData)
    {
        return put(cellData.getKey(), cellData);
    }

    /**
     * A miss makes LruCache call create, so the caller gets an empty, already queued cell rather
     * than null; a cell whose last fill ended ready but not filled is reset and queued again for
     * another try.
     */
    public  CellData get(final int LNr, int CNr)
    {
        synchronized (CellStack)
        {
            CellData cellData = get( CellData.MakeKey(LNr, CNr));
            if ((cellData != null) && cellData.ready && !cellData.filled)
            {
                cellData.ready = false;
                addCellToQueue(cellData);
            }
            return cellData;
        }
    }
    @Override
    protected int sizeOf(final Integer key, CellData cellData)
    {
        // Uses CellData's byte estimate, so maxSize is a byte budget, not an entry count.
        return cellData.sizeOf();
    }

    @Override
    protected CellData create(Integer key)
    {
        int LNr = CellData.getLayerNumber(key);
        int CNr = CellData.getCellNumber(key);
        CellData cellData = new CellData(LNr, CNr);
        synchronized (CellStack)
        {
            addCellToQueue(cellData);
        }
        return cellData;
    }

    private  void addCellToQueue(CellData cellData)
    {
        CellQueue.add(cellData.getKey());
    }

    public  void loadCellGroup(Context context)
    {
        int initialStackSize;
        synchronized (CellStack)
        {
            int CQSize = CellQueue.size();
            if ( CQSize == 0)
                return;

    //	добавление очереди номеров ячеек в Stack в обратной последовательности
            initialStackSize = CellStack.size();
            // Pushing from the last index down puts the first-queued key on top: queue A,B,C is
            // pushed as C,B,A, so A is popped first. Removing from the end also empties the queue.
            for (int i=CQSize - 1; i>= 0; i--)
                CellStack.push (CellQueue.remove(i));
        }
        // When the stack already held keys, no second start is issued here.
        if (initialStackSize == 0)
            context.startService (new Intent (context, CellLoader.class));
    }

    /**
     * Drops the pending stack keys; they go back to CellQueue, so the next loadCellGroup loads them.
     */
    public void stopLoader(Context context)
    {
        synchronized (CellStack)
        {
            CellQueue.addAll(CellStack);
            CellStack.clear();
        }
    }
}
