/*
 * Background service that drains CellDynCache.CellDynStack: it pops each key under the stack's
 * lock and fills the matching Map.CellsDynData entry outside it, so other threads can push keys
 * while files are read.
 */
package com.cyteren.taider.map;

import android.app.IntentService;
import android.content.Intent;

public class CellDynLoader extends IntentService
{

    public CellDynLoader() {
        super("CellDynLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        int Key;
        CellDynData CellDataLink;

        while (true)
        {
            synchronized (CellDynCache.CellDynStack)
            {
                if (CellDynCache.CellDynStack.empty()) break;
                Key = CellDynCache.CellDynStack.pop();
            }

            CellDataLink = Map.CellsDynData.get(Key);
            CellDataLink.fillCellData();
        }
    }
}
