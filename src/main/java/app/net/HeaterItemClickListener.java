/*
 * Handles a tap in table_heater's device selection dialog by closing the dialog, switching to mode
 * 1 and passing the tapped entry's text to selectItem.
 */
package app.net;

import android.view.View;
import android.widget.AdapterView;

import com.galvavio.sde_mobile.table_heater;

import java.util.ArrayList;

public class HeaterItemClickListener implements AdapterView.OnItemClickListener {

    public final table_heater heater;
	public final ArrayList items;
    
    public HeaterItemClickListener(table_heater activity, ArrayList itemList) {
        heater = activity;
        items = itemList;
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 選択されたデバイスで初期化する
		heater.dialog.dismiss();
		heater.setMode(1);
		// position indexes items directly, so items must match the adapter's entries in the same
		// order.
		heater.selectItem(items.get(position).toString());
	}

}
