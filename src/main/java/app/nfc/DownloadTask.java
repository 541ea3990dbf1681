/*
 * Downloads the URL into the file on an AsyncTask background thread, copying 4096-byte chunks
 * until the stream ends or the task is cancelled. It returns true only when the server answered
 * 200 and the copy finished without being cancelled. A cancelled or failed copy deletes the file.
 * The volatile running flag is cleared on every exit path, so another thread can poll it to learn
 * when the download has ended.
 */
package app.nfc;

import android.os.AsyncTask;
import android.util.Log;

import com.galvavio.sde_mobile.list;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * url の内容をバックグラウンドで file にダウンロードする
 */
public class DownloadTask extends AsyncTask<Void, Void, Boolean> {

    public final list activity;
    public final String url;
    public final File file;
    // ダウンロードが終わる(成功・失敗・キャンセル)まで true。list の転送スレッドが待つ
    public volatile boolean running = true;

    public DownloadTask(list activity, String url, File file) {
        this.activity = activity;
        this.url = url;
        this.file = file;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try {
                // Any status other than 200 returns false before the file is opened, so an
                // existing file at that path is left as it was. The inner finally still
                // disconnects.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buf = new byte[4096];
                    int len;
                    // Cancellation is checked before each read, so a cancel stops the copy within
                    // one chunk, or once a blocked read ends or hits its 5-second timeout.
                    while (!isCancelled() && (len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    out.close();
                    in.close();
                }
                if (isCancelled()) file.delete();
                return !isCancelled();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.d("DownloadTask", url + ":" + e);
            file.delete();
            return false;
        } finally {
            running = false;
        }
    }

}
