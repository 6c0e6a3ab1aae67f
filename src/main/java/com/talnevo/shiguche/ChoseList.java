/*
 * Lists the entries of Data.brand_id, each split at its underscore into a shown name and a value.
 * Tapping one stores both parts in shiguche_data as search_brand and search_brand_v, then closes
 * the list.
 */
package com.talnevo.shiguche;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class ChoseList extends ListActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] names = new String[Data.brand_id.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = Data.brand_id[i].split("_")[0];
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// List positions match brand_id indexes because onCreate built the names in the same
		// order.
		String[] arr = Data.brand_id[position].split("_");
		BstUtil.setShareData("shiguche_data", "search_brand", arr[0], this);
		BstUtil.setShareData("shiguche_data", "search_brand_v", arr[1], this);
		finish();
	}
}
