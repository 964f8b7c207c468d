package com.cyteren.taider.map;

import android.app.IntentService;
import android.content.Intent;

public class CellLoader extends IntentService {

    private final static String LTAG  = CellLoader.class.getSimpleName();

    public CellLoader() {
        super("CellLoader");
    }

    /**
     * Drains CellCache.CellStack, popping under its lock and loading outside it. Each popped key
     * must be present in Map.CellsData.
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

            CellDataLink = Map.CellsData.get(Key);
            CellDataLink.fillCellData();
        }
        System.nanoTime();
    }

}
