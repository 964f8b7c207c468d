package com.cyteren.taider.map;

import android.app.IntentService;
import android.content.Intent;

public class CellLoader extends IntentService {

    private final static String LTAG  = CellLoader.class.getSimpleName();

    public CellLoader() {
        super("CellLoader");
    }

    /**
     * Drains CellCache.CellStack, popping under its lock and loading outside it. Each key is read
     * into a new cell that then replaces the cached one, so the cache counts the size of the data:
     * LruCache takes an entry's size when it is put and must get the same size back on removal.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        int Key;
        CellData CellDataLink;
        System.nanoTime();

        while (true)
        {
            synchronized (CellCache.CellStack) {
                if (CellCache.CellStack.empty()) break;
                Key = CellCache.CellStack.pop();
            }

            CellDataLink = new CellData(CellData.getLayerNumber(Key), CellData.getCellNumber(Key));
            CellDataLink.fillCellData();
            Map.CellsData.put(CellDataLink);
        }
        System.nanoTime();
    }

}
