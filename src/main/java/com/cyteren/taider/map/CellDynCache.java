package com.cyteren.taider.map;

import android.content.Context;
import android.content.Intent;

import androidx.collection.LruCache;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Stack;

// region cache совместно с Loader produce-consumer
public class CellDynCache extends LruCache<Integer, CellDynData>
{
    /**
     * Holds the pending keys for the dynamic-data loader. This object is also the lock for
     * CellQueue.
     */
    public  static Stack <Integer> CellDynStack = new Stack<>(); // Cell number for loading with geodatas || dynadatas

    private static final int INITIAL_QUEUE_LEN = 128;
    private ArrayList<Integer> CellQueue = new ArrayList<>(INITIAL_QUEUE_LEN);

    public CellDynCache(int maxSize)
    {
        super(maxSize );
    }

    public  CellDynData put(CellDynData cellDynData)
    {
        return put(cellDynData.getKey(), cellDynData);
    }

    public  CellDynData get(final int LNr, int CNr)
    {
        {
            // Unlike CellCache, this lookup takes no lock itself; only addCellToQueue
            // synchronizes.
            CellDynData cellData = get( CellDynData.MakeKey(LNr, CNr));
            if (cellData != null && cellData.ready && !cellData.filled)
            {
                cellData.ready = false;
                addCellToQueue(cellData);
            }
            else if (cellData.needRefresh())
            {	addCellToQueue(cellData);	}
            return cellData;
        }
    }
    @Override
    protected int sizeOf(final Integer key, CellDynData cellDynData)
    {
        return cellDynData.sizeOf();
    }

    @Override
    protected CellDynData create(Integer key)
    {
        int LNr = CellDynData.getLayerNumber(key);
        int CNr = CellDynData.getCellNumber(key);
        CellDynData cellDynData = new CellDynData(LNr, CNr);
        // Called by LruCache on a miss. The empty cell is queued for loading and returned at once.
        addCellToQueue(cellDynData);
        return cellDynData;
    }

    private  void addCellToQueue(CellDynData cellDynData)
    {
        synchronized (CellDynStack)
        {

            CellQueue.add(cellDynData.getKey());
        }
    }

    public  void loadCellGroup(Context context)
    {
        int initialStackSize;
        synchronized (CellDynStack)
        {
            int CQSize = CellQueue.size();
            if ( CQSize == 0)
                return;

    //	добавление очереди номеров ячеек в Stack в обратной последовательности
            initialStackSize = CellDynStack.size();
            for (int i=CQSize - 1; i>= 0; i--)
                CellDynStack.push (CellQueue.remove(i));
        }
        if (initialStackSize == 0)
            context.startService (new Intent (context, CellDynLoader.class));
    }

    public void stopLoader(Context context)
    {
        synchronized (CellDynStack)
        {
            CellQueue.addAll(CellDynStack); // loaded on the next loadCellGroup
            CellDynStack.clear();
        }
    }

    /**
     * Replaces the shared cache with an empty one of the same maximum size. Keys still queued in
     * the old instance are discarded with it.
     */
    public static void clearAll()
    {
        int mSize = Map.CellsDynData.maxSize();

        synchronized (CellDynStack)
        {
            CellDynStack.clear();	// clear map all geodata Stack list
            Map.CellsDynData = new CellDynCache(mSize);
        }
    }

    public static void resizeAll(int incr)
    {
        try
        {
            // Adds incr to the size total LruCache tracks internally; reflection is used because
            // the field is private. This depends on the field being named size: if it is missing,
            // the stack trace is printed and the total stays unchanged. No trimming happens here.
            // LruCache changes the total under its own lock, so this does too.
            Field f = LruCache.class.getDeclaredField("size");
            f.setAccessible(true);
            synchronized (Map.CellsDynData)
            {
                int iret = f.getInt(Map.CellsDynData);
                iret += incr;
                f.setInt(Map.CellsDynData, iret);
            }
        }
        catch (NoSuchFieldException e)
        {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
    }
}
