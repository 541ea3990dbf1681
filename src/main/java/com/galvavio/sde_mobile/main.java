/*
 * Main screen of a mobile tool that talks to a device through a TCP text protocol on port 2016,
 * writes NFC unlock tags and accepts .fus or .hea files opened from other apps. On create it
 * copies any opened firmware file into app storage and starts udp_broadcast, whose result fills
 * the device address, model, serial and password fields. onStart then spawns a SocketReader thread
 * that connects, starts a keep-alive timer and fills the shared response string or image buffer.
 * Button handlers call sendCommand, which writes one line and waits on the activity monitor until
 * the reader notifies, then save replies to set_tbl.txt or set_check.txt and open an editing
 * screen. Every exchange is serialized by commandLock, and stopConnection closes the socket before
 * another screen is started.
 */
package com.galvavio.sde_mobile;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.nfc.NdefTextRecord;
import app.nfc.NfcHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class main extends AppCompatActivity {
    /**
     * Values of connectionState; only CONNECTION_STOP is ever tested, so any other value means the
     * socket is open and commands may be sent.
     */
    final int CONNECTION_STOP = 0;
    final int CONNECTION_STANBY = 5;
    /**
     * Delay in milliseconds before the first keep-alive run; after that the timer repeats every
     * 5000 ms.
     */
    final int TIMER_TIMEOUT = 200;

    final String TAG = "MAIN";
    final String ENCODING = "utf-8";

    /**
     * Static, so every instance of this activity in the process shares them; the language switch
     * clears deviceAddress explicitly.
     */
    public static String deviceModel = "";
    public static String deviceSerial = "";
    public static String deviceAddress = "";

    /**
     * Opened by SocketReader; stopConnection closes it only while connectionState is not
     * CONNECTION_STOP.
     */
    public static Socket socket = null;

    public String dataDir = "";
    public String storageDir = "";
    public NfcHelper nfcHelper = null;
    public String passwordFileName = "sde_pass.txt";
    /**
     * Text written to NFC tags; replaced by the udp_broadcast result or by the menu dialog, which
     * accepts exactly passwordLength digits.
     */
    public String password = "000000";
    public int passwordLength = 6;
    public TextView serialText;
    /**
     * Autoflushing writer on the socket output, created by SocketReader; sendCommand writes
     * through it, so a connection must have been made first.
     */
    public PrintWriter printWriter;
    /**
     * Reply shared between threads: sendCommand resets it to the empty literal, SocketReader
     * appends text or sets "OK" after an image, and callers read it after sendCommand returns
     * false.
     */
    public String response = "";
    public int connectionState = CONNECTION_STOP;

    /**
     * Bytes of the current image already copied into imageBuffer; reset on every text chunk and
     * after each complete image.
     */
    public int receivedCount = 0;
    /**
     * Switches SocketReader between text and image handling; set by sendCommand and cleared by the
     * reader once an image is complete.
     */
    public boolean receivingImage = false;
    /**
     * Fixed image capacity; incoming chunks are clipped, so receivedCount never exceeds 820000.
     */
    public byte[] imageBuffer = new byte[820000];
    public int imageLength;
    public Bitmap previewBitmap;
    public ImageButton imageView;

    public String fusFileName = "fus.txt";
    public String heaFileName = "hea.txt";
    public String fusHeaFileName = "fus_hea.txt";
    public String fileDir = "";


    /**
     * A new task and timer are made only after stopTimer has set timer back to null.
     */
    public KeepAliveTask keepAliveTask = null;
    public Timer timer = null;
    public Thread socketThread;
    /**
     * While true, KeepAliveTask skips its run, so its periodic command does not interleave with a
     * button command.
     */
    public boolean timerPaused = false;
    /**
     * Reentrant because KeepAliveTask already holds it through tryLock when it calls sendCommand,
     * which locks it a second time.
     */
    public final ReentrantLock commandLock = new ReentrantLock();   // 送受信は一度に一つ (ボタンとタイマー)

    /**
     * Sets up views, folders and NFC, copies a firmware file if the activity was opened on one,
     * and ends by launching udp_broadcast with request code 1 so onActivityResult can fill in the
     * device fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.app_name));

        setContentView(R.layout.activity_1_main);
        Log.d(TAG, "onCreate");
        serialText = findViewById(R.id.text_Serial);
        imageView = findViewById(R.id.imageButton);

        final int REQUEST_READ_PERMISSION = 1;
        final String[] permissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };

        //Android 6、API23以上でパーミッシンの確認
        if (Build.VERSION.SDK_INT >= 23) {
            int storagePermission1 = ContextCompat.checkSelfPermission(main.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int storagePermission2 = ContextCompat.checkSelfPermission(main.this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (storagePermission1 != PackageManager.PERMISSION_GRANTED || storagePermission2 != PackageManager.PERMISSION_GRANTED) {
                // Both storage permissions are requested together whenever either is missing; the
                // answer is not awaited, so the code below continues at once.
                validateRequestPermissionsRequestCode(REQUEST_READ_PERMISSION);
                // パーミッションの許可を求める
                requestPermissions(permissions, REQUEST_READ_PERMISSION);
            }
        }

        //ストレージデーター保存先の作成
        storageDir = Environment.getExternalStorageDirectory().getPath() + "/" + getString(R.string.app_name);
        Log.d("PATH", storageDir);

        // Creates the folder one level deep with mkdir and only logs whether it now exists;
        // nothing else in this class reads storageDir.
        File f = new File(storageDir);
        if (!f.exists()) {
            f.mkdir();
            if (f.exists()) Log.d("DIR", "OK");
            else Log.d("DIR", "NG");
        }

        dataDir = getFilesDir().getPath() + "/";
        fileDir = dataDir;

        //ファイヤバージョン・パラメータの初期化
        File fus = new File(fileDir, fusFileName);
        File hea = new File(fileDir, heaFileName);
        // Removes markers left by an earlier launch, so after prepareFirmwareFile runs below, the
        // presence of fus.txt or hea.txt tells which kind of file was copied to fus_hea.txt.
        if (fus.exists()) fus.delete();
        if (hea.exists()) hea.delete();

        //フアイルをクリック　intentを作成
        Intent intent = getIntent();
        String action = intent.getAction();
        Uri uri;
        // Only a VIEW intent, sent when another app opens a file with this one, carries a file to
        // import; a null action is mapped to the empty string so the comparison never sees null.
        if (Intent.ACTION_VIEW.equals(action == null ? "" : action)) {
            uri = intent.getData();
            String scheme = uri.getScheme();
            Log.d("MAIN", "==" + uri);
            // file URIs are copied straight from their path, content URIs through the
            // ContentResolver below; either way the target is fus_hea.txt, overwriting any earlier
            // copy.
            if (ContentResolver.SCHEME_FILE.equals(scheme)) {


                String path = uri.getPath();
                File file = new File(uri.getPath());
                String fileName = file.getName();
                // Copies only names ending in .fus or .hea; for "abc.fus" prepareFirmwareFile
                // creates fus.txt and returns true.
                if (prepareFirmwareFile(fileName)) {
                    Log.d("MAIN", "==" + fileName);
                    File fileSource = new File(path);
                    File fileTarget = new File(fileDir, fusHeaFileName);
                    try {
                        FileChannel channelSrc = new FileInputStream(
                                fileSource).getChannel();
                        FileChannel channelDest = new FileOutputStream(
                                fileTarget).getChannel();
                        // Transfers from position 0 for the source's full size into the newly
                        // created target.
                        channelSrc.transferTo(0, channelSrc.size(), channelDest);
                        channelDest.close();
                        channelSrc.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                ContentResolver resolver = getContentResolver();
                // A content URI exposes its file name only through the DISPLAY_NAME column, so the
                // extension check uses that value rather than the URI.
                Cursor cursor = resolver.query(uri, null, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        String fileName =
                                cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        if (prepareFirmwareFile(fileName)) {
                            Log.d("MAIN", "==" + fileName);
                            File fileTarget = new File(fileDir, fusHeaFileName);

                            try {
                                OutputStream out = new FileOutputStream(fileTarget);
                                InputStream in = getContentResolver().openInputStream(uri);
                                byte[] buf = new byte[4096];
                                int len = 0;
                                // Copies in 4096-byte chunks until read returns -1 at end of
                                // stream.
                                while (-1 != (len = in.read(buf))) {
                                    out.write(buf, 0, len);
                                }
                                out.close();
                                in.close();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    cursor.close();
                }
            }
        }

        //NFCクラスの準備
        nfcHelper = new NfcHelper(getApplicationContext());
        // NFCがサポートされているか確認する
        if (!nfcHelper.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            // サポートされていない場合のエラーメッセージ出力
            String message = "NFCが搭載されてない端末です。";
            Log.d(TAG, message);
        } else {
            // Missing or disabled NFC is only logged; the activity carries on and onResume still
            // asks NfcHelper for foreground dispatch.
            boolean enabled = false;
            // NFCがOFFになっていないかを確認する
            NfcAdapter nfcAdapter = nfcHelper.nfcAdapter;
            if (null != nfcAdapter) {
                if (nfcAdapter.isEnabled()) {
                    enabled = true;
                }
            }
            if (!enabled) {
                String message = "NFCが無効になっています。";
                Log.d(TAG, message);
            }
        }
        // The device search screen always opens at startup; its reply arrives in onActivityResult
        // with request code 1.
        final Intent searchIntent = new Intent(this, udp_broadcast.class);
        int REQUESTCODE = 1;
        startActivityForResult(searchIntent, REQUESTCODE);

    }

    /**
     * Handles a tag delivered by foreground dispatch: unless its first NDEF record has type "U",
     * writes one text record of password plus four asterisks back to it and shows an "unlock!"
     * dialog on success.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "N)onNewIntent");
        Parcelable[] rawMessages =
                intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        NdefMessage message;
        String sType = "";
        // Takes the type of the first record of the first message that has any; sType then holds a
        // new String, so the reference check against the literal ends the loop.
        if (rawMessages != null) {
            for (int i = 0; i < rawMessages.length; i++) {
                message = (NdefMessage) rawMessages[i];
                NdefRecord[] records = message.getRecords();
                if (records.length > 0) {
                    sType = (new String(records[0].getType()));
                }
                if (sType != "") break;
            }
        }

        // A tag whose first record type is "U" is left unchanged.
        if ("U".equals(sType)) return;

        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // The two-slot array is replaced by the one built from recordList, so the message holds
        // exactly one record.
        NdefRecord[] ndefRecords = new NdefRecord[2];
        List<NdefRecord> recordList = new ArrayList<>();
        StringBuilder codeRead = new StringBuilder();
        codeRead.append(password);

        try {
            // With password "123456" the record text is "123456****", tagged with the language
            // code of Locale.JAPANESE.
            ndefRecords[0] = new NdefTextRecord(codeRead.toString() + "****", Locale.JAPANESE.getLanguage(), true).toNdefRecord();
            recordList.add(ndefRecords[0]);
            ndefRecords = recordList.toArray(new NdefRecord[recordList.size()]);
        } catch (FormatException e) {
            // A FormatException while building the record is rethrown unchecked and ends the
            // handler.
            throw new RuntimeException(e);
        }
        NdefMessage ndefMessage = new NdefMessage(ndefRecords);
        // A failed write is only logged; the dialog appears only from onSuccess.
        nfcHelper.writeTag(tag, ndefMessage, new NfcHelper.WriteCallback() {
            @Override
            public void onError(String message, Throwable throwable) {
                Log.d(TAG, "N)NG :" + message);
            }

            @Override
            public void onSuccess() {
                AlertDialog.Builder confirm = new AlertDialog.Builder(main.this);
                // 確認ダイアログの設定
                confirm.setTitle("unlock!");
                confirm.setPositiveButton("OK", null);
                confirm.create().show();
            }
        });
    }

    /**
     * Sends one line and blocks the calling thread up to 2500 ms for SocketReader's notify;
     * returns false when a reply arrived and true when none did, which is why callers write if
     * (sendCommand(...)) return. On no reply it closes the connection and, for text commands only,
     * calls onStart to reconnect.
     */
    public final boolean sendCommand(String command, boolean isImaging) {

//送受信設定・処理
        commandLock.lock();
        // The lock is taken before any shared state changes and released in finally on every path;
        // pausing the timer keeps KeepAliveTask quiet for the whole exchange.
        timerPaused = true;
        receivingImage = isImaging;     //受信 true:画像データ false:通常データ
        // Clearing the counter and reply before writing makes the reader start a fresh image or
        // text reply for this command.
        receivedCount = 0;                //受信データ用カウンタクリア
        response = "";
        Log.d("Send-main", "-" + command + "-");
        boolean ret = true;

        try {
            printWriter.println(command);     //送信

            // 応答を受信するまで待機
            Thread.sleep(0);
            // SocketReader wakes this wait with notifyAll on the same main.this monitor once a
            // line ending in CR LF or a full image has arrived.
            synchronized (this) {
                try {
                    wait(2500);
                } catch (InterruptedException e) {
                    System.out.println(e);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            timerPaused = false;
            // response was set to the empty literal above and the reader only replaces it with a
            // different String, so this identity check holds exactly when nothing arrived for this
            // command.
            if (response == "") {
                try {
                    stopConnection();
                    // onStart starts a fresh SocketReader, which reconnects only because
                    // deviceAddress is still set; a timed-out image command is not reconnected
                    // here.
                    Thread.sleep(100);
                    if (!isImaging) {
                        onStart();//Receivingが終わってからStartする
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else ret = false;
            commandLock.unlock();
            return ret;
        }
    }

    /**
     * Encrypts UTF-8 text with AES in CBC mode with PKCS5 padding, using the key and IV built from
     * the literals below, and returns URL-safe Base64; any listed exception yields null. A
     * 6-character password pads to one 16-byte block, which encodes to 24 Base64 characters.
     */
    public static String encrypt(String plainText) {

        // 暗号化してBase64エンコードしたStringを返す
        String ret = null;

        try {

            // 暗号化対象の文字列のバイト配列
            byte[] target = plainText.getBytes("UTF-8");

            // 暗号化秘密鍵
            byte[] secretKey = "AES_KEY_16_BYTES".getBytes("UTF-8");

            // AES暗号鍵
            SecretKeySpec key = new SecretKeySpec(secretKey, "AES");

            // 初期化ベクター
            byte[] iv = "zyxwvutsrqponmlk".getBytes("UTF-8");

            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            // 暗号化オブジェクト
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // 暗号化モードで初期化
            cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);

            /////////////////// 暗号化 ///////////////

            // 実行（暗号化された結果が返ってくる）
            byte[] encrypted = cipher.doFinal(target);
            // URL_SAFE swaps + and / for - and _, and NO_WRAP keeps the output on one line.
            ret = Base64.encodeToString(encrypted, Base64.URL_SAFE | Base64.NO_WRAP);
            return ret;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Copies address, model, serial and password from the search screen's extras for request code
     * 1; the label changes only when model and serial are both non-empty, and any other result
     * keeps the previous values.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d(TAG, "onActivityResult");

        if (requestCode == 1 && resultCode == RESULT_OK) {

            deviceAddress = intent.getExtras().getString("device_address");
            deviceModel = intent.getExtras().getString("device_model");
            deviceSerial = intent.getExtras().getString("device_serial");
            password = intent.getExtras().getString("device_password");
            if (!"".equals(deviceModel) && !"".equals(deviceSerial)) {
                serialText.setText(deviceModel + " (" + "Serial:" + deviceSerial + ")");
            }
        }

    }

    /**
     * Reopens the device search; the chosen device arrives through onActivityResult as at startup.
     */
    public void onButtonClick_conn(View v) {
        final Intent searchIntent = new Intent(this, udp_broadcast.class);
        int REQUESTCODE = 1;
        startActivityForResult(searchIntent, REQUESTCODE);
    }

    /**
     * Ignored while disconnected; otherwise frees the socket before starting the remote screen
     * with port 2016 and the current address, password and model.
     */
    public void onButtonClictk_Remote(View v) {
        if (connectionState == CONNECTION_STOP) return;

        stopConnection();

        Intent intent = new Intent(this, remote.class);
        intent.putExtra("port_no", 2016);
        intent.putExtra("addr_no", deviceAddress);
        intent.putExtra("pass_no", password);
        intent.putExtra("model_no", deviceModel);
        startActivity(intent);
    }

    /**
     * For each edit button, asks the device how many items it holds, reads up to 20 of them one
     * command at a time into set_tbl.txt, then closes the socket and opens the title screen with
     * the item count and a ret_no naming the table.
     */
    public void onButtonClick(View v) {
        if (connectionState == CONNECTION_STOP) return;

        String command;
        String filePath;
        int itemNumber = 0;
        // Upper bound on items read per table; lowered to the device's count when that is smaller.
        int maxNumber = 20;
        BufferedWriter bw = null;

        Intent intent = new Intent(this, title.class);

        switch (v.getId()) {
            case R.id.button1:  //ARC編集
                command = "LD NUM";
                // A true result means no reply and the connection is already closed; a reply
                // starting with "SE" also ends the click without opening a screen.
                if (sendCommand(command, false)) return;
                if (response.indexOf("SE") == 0) return;

                // The count is the third space-separated field; if it is 15, maxNumber drops from
                // 20 to 15 and "LD 00001" to "LD 00015" are requested, while a count of 30 still
                // stops at 20.
                itemNumber = Integer.parseInt(response.split(" ", 0)[2]);
                if (itemNumber == 0) return;
                if (itemNumber < maxNumber) maxNumber = itemNumber;

                filePath = dataDir + "set_tbl.txt";
                try {
                    bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath), ENCODING));
                    for (int i = 1; i <= maxNumber; i++) {
                        command = String.format("LD %05d", i);
                        // Each reply becomes one CRLF-terminated line; the first missing reply
                        // stops the loop and keeps the lines already written.
                        if (!sendCommand(command, false)) bw.write(response + "\r\n");
                        else break;
                    }
                } catch (IOException e) {
                } finally {
                    try {
                        bw.close();
                    } catch (IOException e) {
                    }
                }
                break;

            case R.id.button2:  //ER編集
                command = "ER NUM";
                if (sendCommand(command, false)) return;
                if (response.indexOf("SE") == 0) return;

                itemNumber = Integer.parseInt(response.split(" ", 0)[2]);
                if (itemNumber == 0) return;
                if (itemNumber < maxNumber) maxNumber = itemNumber;

                filePath = dataDir + "set_tbl.txt";
                try {
                    bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath), ENCODING));
                    for (int i = 1; i <= maxNumber; i++) {
                        // Same pattern as the ARC case with four-digit numbering, so i = 7 gives
                        // "ER 0007".
                        command = String.format("ER %04d", i);
                        if (!sendCommand(command, false)) bw.write(response + "\r\n");
                        else break;
                    }
                } catch (IOException e) {
                } finally {
                    try {
                        bw.close();
                    } catch (IOException e) {
                    }
                }
                break;

            case R.id.button3:  //FUS編集
                // The reply here is not checked; with no count query, all 20 FUS items are
                // requested until one fails.
                command = "DP FUS 036";
                sendCommand(command, false);
                filePath = dataDir + "set_tbl.txt";
                try {
                    bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath), ENCODING));
                    for (int i = 1; i <= maxNumber; i++) {
                        command = String.format("NC R FUS %03d N", i);
                        // Newlines inside a reply are removed so each item occupies exactly one
                        // line.
                        if (!sendCommand(command, false)) bw.write(response.replace("\n", "") + "\r\n");
                        else break;
                    }
                } catch (IOException e) {
                } finally {
                    try {
                        bw.close();
                    } catch (IOException e) {
                    }
                }
                // Writes the fusion check reply to set_check.txt; this screen receives 0 as
                // max_no.
                saveCheckResult(0);
                itemNumber = 0;
                break;
            case R.id.button4:  //ヒータ編集

                // The heater table is read with no count or setup command first.
                filePath = dataDir + "set_tbl.txt";
                try {
                    bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath), ENCODING));
                    for (int i = 1; i <= maxNumber; i++) {
                        command = String.format("NC R HEA %03d N", i);
                        if (!sendCommand(command, false)) bw.write(response.replace("\n", "") + "\r\n");
                        else break;
                    }
                } catch (IOException e) {
                } finally {
                    try {
                        bw.close();
                    } catch (IOException e) {
                    }
                }
                saveCheckResult(1);
                itemNumber = 0;
                break;
            case R.id.button5:  //CD編集
                command = "CD C NUM";
                if (sendCommand(command, false)) return;
                if (response.indexOf("SE") == 0) return;
                response = response.replace("\n", "");
                String[] values = response.split(" ", 0);
                // Models whose name contains S185 carry the count in the fourth field, others in
                // the third.
                if (deviceModel.contains("S185")) {
                    itemNumber = Integer.parseInt(values[3]);
                } else {
                    itemNumber = Integer.parseInt(values[2]);
                }

                if (itemNumber == 0) return;
                if (itemNumber < maxNumber) maxNumber = itemNumber;

                filePath = dataDir + "set_tbl.txt";
                try {
                    bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath), ENCODING));
                    for (int i = 1; i <= maxNumber; i++) {
                        // With i = 12 the command is "CD C 0012 D".
                        command = String.format("CD C %04d D", i);
                        if (!sendCommand(command, false)) bw.write(response + "\r\n");
                        else break;
                    }
                } catch (IOException e) {
                } finally {
                    try {
                        bw.close();
                    } catch (IOException e) {
                    }
                }
                break;
            case R.id.button9:  //AD編集
                command = "AD NUM";
                if (sendCommand(command, false)) return;
                if (response.indexOf("SE") == 0) return;

                itemNumber = Integer.parseInt(response.split(" ", 0)[2]);
                if (itemNumber == 0) return;
                if (itemNumber < maxNumber) maxNumber = itemNumber;

                filePath = dataDir + "set_tbl.txt";
                try {
                    bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath), ENCODING));
                    for (int i = 1; i <= maxNumber; i++) {
                        command = String.format("AD %04d", i);
                        if (!sendCommand(command, false)) bw.write(response + "\r\n");
                        else break;
                    }
                } catch (IOException e) {
                } finally {
                    try {
                        bw.close();
                    } catch (IOException e) {
                    }
                }
                break;
            default:
                break;
        }
        //受信エラーの場合ソケット切断
        if (connectionState == CONNECTION_STOP) return;

        // Reached only while still connected; the socket is closed before the next screen opens,
        // and that screen is handed port 2016 with the address, password, model and serial.
        stopConnection();

        //次ページへ値をセット
        intent.putExtra("max_no", itemNumber);
        intent.putExtra("port_no", 2016);
        intent.putExtra("addr_no", deviceAddress);
        intent.putExtra("pass_no", password);
        intent.putExtra("model_no", deviceModel);
        intent.putExtra("serial_no", deviceSerial);

        //次ページへ
        switch (v.getId()) {
            // ret_no tells the title screen which table set_tbl.txt holds: 0 ARC, 1 ER, 2 CD, 3
            // FUS, 4 heater, 5 AD.
            case R.id.button1:  //ARC編集
                intent.putExtra("ret_no", 0);
                break;
            case R.id.button2:  //ER編集
                intent.putExtra("ret_no", 1);
                break;
            case R.id.button3:  //FUS/HEA編集
                intent.putExtra("ret_no", 3);
                break;
            case R.id.button4:
                intent.putExtra("ret_no", 4);
                break;
            case R.id.button5:
                intent.putExtra("ret_no", 2);
                break;
            case R.id.button9:
                intent.putExtra("ret_no", 5);
                break;
            default:
                // Unknown view ids end here without a new screen, although the socket has already
                // been closed above.
                return;
        }
        startActivity(intent);
    }

    /**
     * Sends VG, writes its reply to set_tbl.txt and opens the list screen with ret_no 0; with no
     * reply it returns, sendCommand having already closed the connection.
     */
    public void onButtonClick_upDate(View v) {
        if (connectionState == CONNECTION_STOP) return;

        String command;
        String filePath;
        BufferedWriter bw = null;


        filePath = dataDir + "set_tbl.txt";
        // Stays true unless a reply was written, matching sendCommand's meaning of true as no
        // reply.
        boolean ret = true;

        try {
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath), ENCODING));
            command = "VG";
            if (!sendCommand(command, false)) {
                bw.write(response + "\r\n");
                ret = false;
            }
        } catch (IOException e) {
        } finally {
            try {
                bw.close();
            } catch (IOException e) {
            }
        }
        if (ret) return;
        stopConnection();

        //次ページへ
        Intent intent = new Intent(this, list.class);

        //次ページへ値をセット
        intent.putExtra("ret_no", 0);
        intent.putExtra("port_no", 2016);
        intent.putExtra("addr_no", deviceAddress);
        intent.putExtra("pass_no", password);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * メニュー処理
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu items: password entry, language toggle, list screen with ret_no 1, and an external
        // web page.
        int id = item.getItemId();
        switch (id) {
            case R.id.itm1: // PWの設定画面
                // Digits only; the entry is kept only when its length equals passwordLength, so
                // with 6 an entry of "12345" is ignored and the old password remains.
                final EditText input = new EditText(this);
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle("NFC Password")
                        .setView(input)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String enteredPassword = input.getText().toString();
                                if (enteredPassword.length() == passwordLength) {
                                    password = enteredPassword;
                                    if (password.length() != 0) {
                                        try {
                                            // Stored through udp_broadcast.encrypt in the private
                                            // file sde_pass.txt, replacing its contents; an
                                            // IOException is ignored, leaving the new password in
                                            // memory only.
                                            String encodedWord = udp_broadcast.encrypt(password);
                                            FileOutputStream outputStream = openFileOutput(passwordFileName, Context.MODE_PRIVATE);
                                            outputStream.write(encodedWord.getBytes());
                                            outputStream.close();
                                        } catch (IOException e) {
                                        }
                                    }
                                }
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .show();

                break;
            case R.id.itm2: //日本語/英語切替
                // Toggles only between Japan and US, so any default other than Japan, such as a
                // French locale, switches to Japan.
                stopConnection();
                Locale locale = Locale.getDefault();
                if (locale.equals(Locale.JAPAN)) {
                    locale = Locale.US;
                } else {
                    locale = Locale.JAPAN;
                }
                // Sets the process default and pushes it into the resources, then restarts this
                // activity so its layouts load in the new language.
                Locale.setDefault(locale);
                Configuration configuration = new Configuration();
                configuration.locale = Locale.getDefault();
                Resources resources = getResources();
                resources.updateConfiguration(configuration, null);

                // Cleared so the restarted instance's onStart starts no connection before a device
                // is chosen again.
                deviceAddress = "";
                startActivity(new Intent(this, main.class));
                finish();
                break;
            case R.id.itm3:
                stopConnection();
                // Same list screen the update button opens, but with ret_no 1.
                Intent intent = new Intent(this, list.class);
                intent.putExtra("ret_no", 1);
                intent.putExtra("port_no", 2016);
                intent.putExtra("addr_no", deviceAddress);
                intent.putExtra("pass_no", password);
                startActivity(intent);
                break;
            case R.id.itm4: //HPへ表示
                // Any failure to open the page, such as no app able to handle it, is swallowed.
                try {
                    Intent i = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://maker-site.example/")
                    );
                    startActivity(i);
                } catch (Exception e) {
                }
                break;
            default:
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Foreground dispatch routes tags to onNewIntent while this screen is in front; onPause turns
     * it off again.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "N)onResume");
        // フォアグラウンドの取得

        nfcHelper.enableForegroundDispatch(this, getClass());
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "N)onPause");
        nfcHelper.disableForegroundDispatch(this);

    }


    /**
     * Timer job run every 5000 ms that sends "CL A" as an image command to refresh the preview; it
     * skips a run while disconnected, paused, receiving an image or when another thread holds the
     * lock.
     */
    public class KeepAliveTask extends TimerTask {
        @Override
        public void run() {
            String command;
            Log.d("MTime", "D:" + timerPaused);
            // tryLock takes the lock without blocking the timer thread; sendCommand then locks
            // again on the same thread and unlocks its own hold, and the unlock below releases
            // this outer one.
            if (connectionState == CONNECTION_STOP || timerPaused == true || receivingImage == true || !commandLock.tryLock())
                return;
            command = "CL A";
            // The result is ignored; on no reply sendCommand closes the connection but does not
            // reconnect for an image command.
            sendCommand(command, true);
            commandLock.unlock();
        }
    }

    /**
     * Thread that owns the socket: connects to deviceAddress on port 2016, sets up the writer and
     * keep-alive timer, then polls the input stream until an exception ends it, collecting text
     * into response or image bytes into imageBuffer.
     */
    public class SocketReader implements Runnable {
        @Override
        public void run() {
            final int NONE_DATA_DELAY = 10;

            try {
                InetAddress serverAddr = InetAddress.getByName(deviceAddress);
                int portNo = 2016;

                Log.d("MSocket0", deviceAddress + ":Connecting to the server");

                // A failed connect jumps to the outer catch, which marks the state stopped and
                // clears the device labels.
                socket = new Socket(serverAddr, portNo);

                Log.d("MSocket1", connectionState + ":Connecting");
                try {
                    printWriter = new PrintWriter(socket.getOutputStream(), true);
                    InputStream in = socket.getInputStream();

                    // From here sendCommand, the buttons and the timer treat the device as
                    // connected.
                    connectionState = CONNECTION_STANBY;

                    Log.d("MAIN", "TimStart");
                    // Created only if none exists; stopTimer nulls it, so each connection after
                    // stopConnection gets a new timer.
                    if (timer == null) {
                        keepAliveTask = new KeepAliveTask();
                        // Daemon timer, so it does not keep the process alive; first run after
                        // TIMER_TIMEOUT ms, then every 5000 ms.
                        timer = new Timer(true);
                        timer.schedule(keepAliveTask, TIMER_TIMEOUT, 5000);
                    }
                    timerPaused = false;
                    while (true) {
                        int nlen;
                        // Reads only what is already buffered and otherwise sleeps NONE_DATA_DELAY
                        // ms; the loop has no exit other than an exception.
                        if (in.available() != 0) {
                            nlen = in.available();
                            byte[] readBuf = new byte[nlen];
                            nlen = in.read(readBuf, 0, nlen);

                            if (receivingImage == false) {
                                String readstr = new String(readBuf, 0, nlen);
                                response += readstr;
                                // A reply is complete only when the gathered text ends in CR LF,
                                // so one split over several reads is joined first; the two
                                // characters are dropped before the waiter is woken.
                                if (response.endsWith("\r\n")) {
                                    response = response.substring(0, response.length() - 2);
                                    Log.d("MSocket2--main", nlen + ":READ-OK" + response);
                                    synchronized (main.this) {
                                        main.this.notifyAll();
                                    }
                                }
                                // Any text chunk resets the image counter.
                                receivedCount = 0;
                            } else {
                                // At the start of an image, a chunk of three or more bytes that
                                // does not begin with the expected three header bytes is dropped;
                                // a shorter chunk is stored as image data.
                                if ((receivedCount == 0) && (3 <= nlen) && !((readBuf[0] == 0x42) && (readBuf[1] == 0x4D) && (readBuf[2] == 0x42))) {
                                    // 画像ヘッダ以外のデータは読み捨てる
                                    Thread.sleep(NONE_DATA_DELAY);
                                } else {
                                    // Clips to the remaining capacity; with receivedCount at
                                    // 819000 and a 4000-byte chunk, only 1000 bytes are copied.
                                    int copyLen = Math.min(nlen, imageBuffer.length - receivedCount);
                                    System.arraycopy(readBuf, 0, imageBuffer, receivedCount, copyLen);
                                    receivedCount += copyLen;
                                    // The image is treated as complete once this byte count is
                                    // reached; extra bytes from the same chunk are kept and passed
                                    // to the decoder too.
                                    if (receivedCount >= 261186) {
                                        Log.d("MSocket3", "READ-OK" + ":" + receivedCount);
                                        imageLength = receivedCount;
                                        byte[] imageBuf = new byte[imageLength];
                                        System.arraycopy(imageBuffer, 0, imageBuf, 0, imageLength);
                                        // Decodes a copy trimmed to imageLength rather than the
                                        // whole 820000-byte buffer.
                                        previewBitmap = BitmapFactory.decodeByteArray(imageBuf, 0, imageLength);
                                        receivedCount = 0;
                                        receivingImage = false;
                                        // "OK" fails sendCommand's empty-reply check, so the image
                                        // request counts as answered.
                                        response = "OK";
                                        // The bitmap is set through runOnUiThread because this
                                        // reader runs on a background thread.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                imageView.setImageBitmap(previewBitmap);
                                                Log.d("----setImageBitmap", "Socket");
                                            }
                                        });
                                        synchronized (main.this) {
                                            main.this.notifyAll();
                                        }
                                    }
                                }
                            }
                        } else {
                            Thread.sleep(NONE_DATA_DELAY);
                        }
                    }
                } catch (Exception e) {
                    // Any error after connecting is logged and marks the state stopped, which
                    // makes the buttons and timer ignore the device.
                    Log.d("MSocket5", e.getLocalizedMessage());
                    Log.d("MSocket6", "Connection Closed");
                    connectionState = CONNECTION_STOP;
                }

            } catch (Exception e) {
                connectionState = CONNECTION_STOP;
                Log.d("MSocket7", e.getLocalizedMessage());
                // onPostExecute runs on the UI thread, where the label may be changed;
                // doInBackground does no real work.
                new AsyncTask<Integer, Void, String>() {
                    @Override
                    protected void onPostExecute(String result) {
                        deviceModel = "";
                        deviceSerial = "";
                        serialText.setText(" ");
                    }

                    @Override
                    protected String doInBackground(Integer... params) {
                        return "End";
                    }
                }.execute(1);
            }
        }
    }


    /**
     * Starts a new SocketReader whenever a device address is known, so each return to this screen
     * reconnects; sendCommand also calls it after a lost text reply.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "B)onStart " + deviceAddress.length() + ":" + deviceAddress);
        if (deviceAddress.length() != 0) {
            Log.d(TAG, deviceModel);
            TextView seriaText = findViewById(R.id.text_Serial);
            seriaText.setText(deviceModel + " (" + "Serial:" + deviceSerial + ")");

            socketThread = new Thread((new SocketReader()));

            socketThread.start();
        }

        Intent intent = getIntent();
        String action = intent.getAction();
        Uri uri;
        // Only logs the URI of a VIEW intent; the file itself was copied in onCreate.
        if (Intent.ACTION_VIEW.equals(action == null ? "" : action)) {
            Log.d("MAIN", "--onStart--");
            uri = intent.getData();
            Log.d("MAIN", "--" + uri);
        }
    }

    /**
     * Pauses and cancels the keep-alive timer; nulling it lets SocketReader create a new one on
     * the next connection.
     */
    public void stopTimer() {

        Log.d("MAIN", "TimEnd");
        timerPaused = true;
        if (timer != null) {
            Log.d("MAIN", "TimEnd");
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Marks the state stopped before closing so the buttons and KeepAliveTask stop sending; when
     * already stopped it only cancels the timer.
     */
    public final void stopConnection() {
        Log.d(TAG, "com_Stop " + connectionState);
        try {
            stopTimer();
            if (connectionState != CONNECTION_STOP) {
                connectionState = CONNECTION_STOP;
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaving the screen always drops the connection; onStart reconnects on return.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "B)onStop " + connectionState);
        stopConnection();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key reopens the device search unless an image is being received; the event
        // still goes to the superclass afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK && !receivingImage) {
            stopTimer();
            final Intent searchIntent = new Intent(this, udp_broadcast.class);
            int REQUESTCODE = 1;
            startActivityForResult(searchIntent, REQUESTCODE);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sends PI ALL_FUSION for kind 0 and PI ALL_HEATER for any other value, strips the echoed
     * keyword and its newline, and writes the rest to set_check.txt; the file is truncated first,
     * so with no reply it stays empty.
     */
    public void saveCheckResult(int kind) {
        String command;
        String filePath;


        filePath = dataDir + "set_check.txt";

        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath), ENCODING));
            if (kind == 0) command = "PI ALL_FUSION";
            else command = "PI ALL_HEATER";
            if (!sendCommand(command, false)) {
                // Both replacements run every time, so either keyword is removed whichever command
                // was sent.
                response = response.replace(" ALL_FUSION\n", "");
                response = response.replace(" ALL_HEATER\n", "");
                bw.write(response);
            }
        } catch (IOException e) {

        } finally {
            try {
                bw.close();
            } catch (IOException e) {

            }
        }
    }

    /**
     * Creates an empty marker in fileDir, fus.txt for a name ending in .fus or hea.txt for .hea,
     * and returns true for either; other names create nothing and return false. A failed
     * createNewFile is only printed and true is still returned.
     */
    public boolean prepareFirmwareFile(String fileName) {
        boolean ret = false;

        File fileSource = new File(fileName);
        File fileFus = new File(fileDir, fusFileName);
        File fileHea = new File(fileDir, heaFileName);

        // The extension check is case-sensitive, so "A.FUS" is rejected.
        if (fileSource.getPath().endsWith(".fus")) {
            try {
                fileFus.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            ret = true;
        }
        if (fileSource.getPath().endsWith(".hea")) {
            try {
                fileHea.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            ret = true;
        }
        return ret;
    }

}
