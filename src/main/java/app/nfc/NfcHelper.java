/*
 * Wraps the device's NFC adapter for activities. Foreground dispatch sends tags seen while an
 * activity is in front back to that same activity, and writeTag puts an NDEF message on a tag.
 * Both dispatch calls do nothing on a device with no adapter. writeTag reports through its
 * callback exactly once: onError with the exception on any failure, otherwise onSuccess after the
 * tag is closed.
 */
package app.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;

import java.io.IOException;

public class NfcHelper {

    public interface WriteCallback {
        void onSuccess();

        void onError(String message, Throwable throwable);
    }

    public final Context context;
    public final NfcAdapter nfcAdapter;	// NFC非搭載の端末では null

    public NfcHelper(Context context) {
        this.context = context;
        nfcAdapter = NfcAdapter.getDefaultAdapter(context);
    }

    /**
     * タグを表示中の画面(シングルトップ)に届ける
     */
    public void enableForegroundDispatch(Activity activity, Class<?> activityClass) {
        if (nfcAdapter == null) return;
        // SINGLE_TOP makes the tag intent reach the running instance instead of starting a new
        // one. FLAG_MUTABLE lets the system add the tag data to the intent.
        Intent intent = new Intent(activity, activityClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE);
        // Null filters and tech lists mean every discovered tag is dispatched to this activity.
        nfcAdapter.enableForegroundDispatch(activity, pendingIntent, null, null);
    }

    public void disableForegroundDispatch(Activity activity) {
        if (nfcAdapter == null) return;
        nfcAdapter.disableForegroundDispatch(activity);
    }

    /**
     * NDEFメッセージをタグに書き込む(未フォーマットのタグはフォーマットして書き込む)
     */
    public void writeTag(Tag tag, NdefMessage message, WriteCallback callback) {
        try {
            Ndef ndef = Ndef.get(tag);
            if (ndef != null) {
                ndef.connect();
                try {
                    ndef.writeNdefMessage(message);
                } finally {
                    ndef.close();
                }
            } else {
                // A tag without NDEF is formatted with the message as its first content. A tag
                // that offers neither technology raises IOException, which ends in onError.
                NdefFormatable formatable = NdefFormatable.get(tag);
                if (formatable == null) throw new IOException("NDEF is not supported by this tag");
                formatable.connect();
                try {
                    formatable.format(message);
                } finally {
                    formatable.close();
                }
            }
        } catch (Exception e) {
            callback.onError(e.getMessage(), e);
            return;
        }
        callback.onSuccess();
    }

}
