/*
 * Shows Assets.ProductsList as a single-choice list and closes as soon as a row is tapped, leaving
 * that row's position in Assets.ProductListActivityState for other code to read.
 */
package com.cyteren.taider;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class ProductsListActivity extends Activity {
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	// Set before anything else, so leaving without a tap leaves INVALID_POSITION as the
    	// result.
    	Assets.ProductListActivityState = AdapterView.INVALID_POSITION;
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.products_list);
        
        ListView lv = (ListView)this.findViewById(R.id.productslistview);
        
        lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, Assets.ProductsList));
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// The position counts from 0 in ProductsList order.
            	Assets.ProductListActivityState = position;
                finish();
            }
        });
    }

}
