/*
 * Handles a tap in table_fusion's device selection dialog by closing the dialog, switching to mode
 * 1 and passing the tapped entry's text to selectItem.
 */
package app.net;

import android.view.View;
import android.widget.AdapterView;

import com.galvavio.sde_mobile.table_fusion;

import java.util.ArrayList;

public class FusionItemClickListener implements AdapterView.OnItemClickListener {

    public final table_fusion fusion;
	public final ArrayList items;
    
    public FusionItemClickListener(table_fusion activity, ArrayList itemList) {
        fusion = activity;
        items = itemList;
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 選択されたデバイスで初期化する
		fusion.dialog.dismiss();
		fusion.setMode(1);
		// position indexes items directly, so items must match the adapter's entries in the same
		// order.
		fusion.selectItem(items.get(position).toString());
	}

}
