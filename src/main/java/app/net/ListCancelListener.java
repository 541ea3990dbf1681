/*
 * When the list activity's dialog is cancelled, clears confirmed, closes the connection and, after
 * a 100 ms pause, starts a new ServerConnector thread.
 */
package app.net;

import android.content.DialogInterface;

import com.galvavio.sde_mobile.list;

public class ListCancelListener implements DialogInterface.OnCancelListener {

    public final list target;
    
    public ListCancelListener(list activity) {
        target = activity;
    }

	@Override
	public void onCancel(DialogInterface dialog) {
		target.confirmed = false;
		// 通信を閉じる
		try {
			target.closeConnection();
			Thread.sleep(100);
			target.thread = new Thread(target.new ServerConnector());
			target.thread.start();
		} catch (InterruptedException e) {
			// If the pause is interrupted, no new connector thread is started.
			e.printStackTrace();
		}
	}

}
