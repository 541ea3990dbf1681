/*
 * Rebuilds the udp_broadcast device list from foundDevices, giving each entry an icon by the model
 * text it contains; UdpReceiverThread posts it to the activity's handler so it runs on the UI
 * thread.
 */
package app.net;

import com.galvavio.sde_mobile.R;
import com.galvavio.sde_mobile.udp_broadcast;

public class RefreshListRunnable implements Runnable {

    public final udp_broadcast broadcast;
    
    public RefreshListRunnable(udp_broadcast activity) {
        broadcast = activity;
    }

	@Override
	public void run() {
		// ListViewの表示内容を更新する
		broadcast.deviceAdapter.clear();
		for (int i = 0; i < broadcast.foundDevices.size(); i++) {
			udp_broadcast.Device device = broadcast.new Device();
			device.text = broadcast.foundDevices.get(i);
			// S185 is tested before S124, so an entry containing both gets bt_s185, and an entry
			// matching neither, such as an S179 one, gets bt_s179.
			if (broadcast.foundDevices.get(i).contains("S185") == true) {
				device.imageRes = R.drawable.bt_s185;
			} else if (broadcast.foundDevices.get(i).contains("S124") == true) {
				device.imageRes = R.drawable.bt_s124;
			} else {
				device.imageRes = R.drawable.bt_s179;
			}
			broadcast.deviceAdapter.add(device);
		}
	}

}
