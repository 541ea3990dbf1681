/*
 * Lets the user pick a networked device and returns its address, model, serial and the stored
 * password to the calling activity as a result. Candidates come from the kernel neighbor table and
 * a UDP receiver thread. Each neighbor IPv4 address is probed over TCP, and devices that answer
 * are passed to the receiver's recordDevice. A daemon timer repeats discovery every second while
 * foundDevices is empty, with scanInProgress keeping ticks from overlapping. Menu items allow a
 * manual rescan, manual address entry and a password change. The password is kept AES-encrypted in
 * a private file and is written to NFC tags presented while the activity is in the foreground.
 */
package com.galvavio.sde_mobile;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.StrictMode;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.net.UdpReceiverThread;
import app.nfc.NdefTextRecord;
import app.nfc.NfcHelper;
import app.text.StringUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class udp_broadcast extends AppCompatActivity {
    public UdpReceiverThread receiverThread = null;
    public Handler handler = null;
    public DiscoveryTask scanTask = null;
    public Timer timer = null;
    public NfcHelper nfcHelper = null;
    /**
     * Private app file holding the Base64 text produced by encrypt; loadOrSavePassword reads and
     * writes it.
     */
    public String passFileName = "sde_pass.txt";
    /**
     * Default password, used until loadOrSavePassword replaces it with the stored value in
     * onCreate.
     */
    public String password = "000000";
    /**
     * Exact digit count a new password must have in the itm1 dialog; input of any other length is
     * silently ignored.
     */
    public int passwordLength = 6;

    /**
     * Set by DiscoveryTask around its scan so that a tick arriving during a long scan does not
     * start a second one.
     */
    public boolean scanInProgress = false;

    public List<String> foundDevices = new ArrayList<>();

    /**
     * Command strings written raw, with no line terminator, by probeDevice; their replies are
     * parsed by space-separated position.
     */
    public String vgCommand = "VG";
    public String srCommand = "SR";
    /**
     * Output slots of probeDevice: callers read them right after a true result, and they may still
     * hold an earlier device's values after a false one.
     */
    public String deviceModel = null;
    public String deviceSerial = null;
    /**
     * Flag value for loadOrSavePassword that selects reading; any other value writes.
     */
    public static final int LOAD_PASSWORD = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setTitle(getString(R.string.app_name));

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME, ActionBar.DISPLAY_SHOW_HOME);
        getSupportActionBar().setIcon(R.mipmap.ic_launcher);

        // Loaded before the UI is built, so the password is available to the item click handler
        // and to NFC writes.
        this.loadOrSavePassword(LOAD_PASSWORD);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout);

        final List<Device> list = new ArrayList<Device>();
        this.deviceAdapter = new DeviceAdapter(this, R.layout.layout_device, list);
        final ListView view = new ListView(this);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        view.setAdapter(this.deviceAdapter);
        layout.addView(view);

        handler = new Handler();

        // Permits network I/O on the UI thread, which the manual-address dialog needs because it
        // calls probeDevice directly from its click handler.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        this.nfcHelper = new NfcHelper(getApplicationContext());

        // The receiver takes this activity and starts listening immediately; onDestroy stops it by
        // clearing running and closing its socket.
        receiverThread = new UdpReceiverThread(this);
        receiverThread.start();

        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // 選択されたItemのLinearLayout
                LinearLayout itemLayout = (LinearLayout) v;

                // Layout内のTextView
                TextView tv = itemLayout.findViewById(R.id.item_text);
                String dat = tv.getText().toString();
                // タッチしたものの情報をとりだす。
                Log.d("UDP", dat);
                String[] token = dat.split("\r\n", 0);
                String[] strAdd = token[2].split(" ", 0);
                String[] strMod = token[0].split(" ", 0);
                String[] strSrl = token[1].split(" ", 0);
                Log.d("UDP", strAdd[2] + "--" + strMod[1] + "--" + strSrl[1]);

                Intent intent = new Intent();
                intent.putExtra("device_address", strAdd[2]);
                intent.putExtra("device_model", strMod[1]);
                intent.putExtra("device_serial", strSrl[1]);
                intent.putExtra("device_password", password);
                setResult(RESULT_OK, intent);

                // The timer is stopped before finishing so DiscoveryTask does not keep scanning
                // after the result is delivered.
                timer.cancel();
                timer = null;
                finish();
            }
        });

        // A neighbor scan runs once at startup on its own thread, because probing waits on socket
        // timeouts.
        new Thread(neighborScan).start();

        scanTask = new DiscoveryTask();

        // The daemon timer first fires after one second, then every second; each tick runs
        // DiscoveryTask off the UI thread.
        timer = new Timer(true);
        timer.schedule(scanTask, 1000, 1000);
    }

    @Override
    public void onDestroy() {
        Log.d("UDP", "onDestroy");

        // stop the receiver thread
        Log.d("UDPReceiverThread", "Stop");
        // The flag is cleared and the socket closed to end the receiver loop; foundDevices is
        // emptied so that a tick still pending does not see stale state.
        receiverThread.running = false;
        receiverThread.socket.close();
        foundDevices.clear();

        super.onDestroy();

        if (timer != null) {
            timer.cancel();
        }

        timer = null;
        Log.d("UDP", "onDestroy1");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("UDP", "N)onPause");
        // Foreground dispatch is only active between onResume and onPause, so tags reach
        // onNewIntent only while this screen is visible.
        nfcHelper.disableForegroundDispatch(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("UDP", "N)onResume");
        nfcHelper.enableForegroundDispatch(this, this.getClass());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("UDP", "N)onNewIntent");

        // Takes the type of the first record from the first NDEF message that yields a non-empty
        // type; it stays empty when the tag carries no NDEF messages.
        String ndefType = "";
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (messages != null) {
            for (Parcelable ndefMessage : messages) {
                NdefRecord[] records = ((NdefMessage) ndefMessage).getRecords();
                if (records.length > 0) {
                    NdefRecord record = records[0];
                    ndefType = new String(record.getType());
                }
                if (!ndefType.equals("")) {
                    break;
                }
            }
        }

        // Tags whose first record has NFC Forum type "U" (URI) are left untouched; any other tag,
        // including an empty one, is overwritten.
        if (ndefType.equals("U")) {
            return;
        }

        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        // 初期化
        List<NdefRecord> records = new ArrayList<NdefRecord>();

        try {
            // テキスト
            NdefRecord record1 = new NdefTextRecord(password+"****", Locale.JAPANESE.getLanguage(), true).toNdefRecord();
            records.add(record1);

            NdefRecord[] recordArray = records.toArray(new NdefRecord[records.size()]);
            NdefMessage message = new NdefMessage(recordArray);

            this.nfcHelper.writeTag(tag, message, new NfcHelper.WriteCallback() {
                @Override
                public void onSuccess() {
                    // 書き込みに成功したときはここ
                    AlertDialog dialog = new AlertDialog.Builder(udp_broadcast.this)
                            .setTitle("unlock!")
                            .setPositiveButton("OK", null)
                            .create();
                    dialog.show();
                }

                @Override
                public void onError(String reason, Throwable t) {
                    Log.d("UDP", "N)NG :" + reason);
                }
            });

        } catch (FormatException e) {
            // A FormatException from building the record is rethrown unchecked rather than
            // reported to the user.
            throw new RuntimeException(e);
        }
    }

    /***
     * オプションメニューの項目選択
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch(item.getItemId()) {
            case R.id.itm1: {
                // Numeric keyboard only; the value is accepted only when its length equals
                // passwordLength, then saved immediately through loadOrSavePassword(1).
                final EditText input = new EditText(this);
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle("NFC Password")
                        .setView(input)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String npass=input.getText().toString();
                                if (npass.length()==passwordLength) {
                                    password = npass;
                                    loadOrSavePassword(1);
                                }
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .show();
                break;
            }
            case R.id.itm3:
                // Opens the list activity with the current password attached; this activity stays
                // open underneath.
                intent = new Intent(this, list.class);
                intent.putExtra("ret_no", 1);
                intent.putExtra("pass_no",password);
                startActivity(intent);
                break;
            case R.id.itm4: {
                try {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("http://product-info.example/manual/"));
                    startActivity(intent);
                } catch(Exception e) {}
                break;
            }
            case R.id.action_share1: {
                final EditText input = new EditText(this);
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(R.string.msg_2)
                        .setView(input)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String cut_ip = input.getText().toString();
                                // スペース除去
                                cut_ip = cut_ip.replaceAll(" ","");
                                String[] strIP = cut_ip.split("\\.", 0);
                                if (strIP.length != 4) {
                                    return;
                                }
                                Pattern pattern = Pattern.compile("^[0-9]+$");

                                String strTmpIP = "";

                                String[] intIP = {"0","0","0","0"};
                                int i;
                                for (i=0 ; i < strIP.length ;i++) {
                                    Matcher matcher =  pattern.matcher(strIP[i]);
                                    if (matcher.find() == true) {
                                        // 数値!
                                        int octet = Integer.parseInt(strIP[i]);
                                        // 0-255ではない
                                        if (octet > 255) {
                                            break;
                                        }
                                        intIP[i] = String.valueOf(octet);
                                    } else {
                                        break;
                                    }
                                }
                                // A break leaves i below 4, so any non-numeric or out-of-range
                                // octet cancels silently.
                                if (i != 4) {
                                    return;
                                }

                                strTmpIP = intIP[0]+"."+intIP[1]+"."+intIP[2]+"."+intIP[3];
                                Log.d("IPAddress",strTmpIP);
                                // The probe runs on the UI thread, which blocks for up to the
                                // connect and read timeouts; the result is returned only when both
                                // model and serial were obtained.
                                if (probeDevice(strTmpIP)) {
                                    Intent intent = new Intent();
                                    intent.putExtra("device_address", strTmpIP);
                                    intent.putExtra("device_model", deviceModel);
                                    intent.putExtra("device_serial", deviceSerial);
                                    intent.putExtra("device_password", password);
                                    setResult(RESULT_OK, intent);
                                    timer.cancel();

                                    timer = null;
                                    finish();
                                }
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .show();

                break;
            }
            default:
                // Any other menu item acts as a full rescan: it clears the receiver's stored
                // table, the visible list and foundDevices, then sends UDP discovery and starts a
                // neighbor scan in the background.
                Log.d("UDP","Send");
                // clear the stored device table
                Log.d("UDPReceiverThread", "Del");
                receiverThread.db.delete("mytable", null, null);
                deviceAdapter.clear();
                foundDevices.clear();
                // discover devices
                receiverThread.sendUdp();
                new Thread(neighborScan).start();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Reverses encrypt: URL-safe Base64 without line wrapping is decoded, then
     * AES/CBC/PKCS5Padding is applied with the same fixed 16-byte key and IV. It returns null if
     * any of the caught crypto or encoding exceptions occurs.
     */
    public static String decrypt(String str){
        String iv = "zyxwvutsrqponmlk";
        String key= "0987654321098765";

        try {
            //暗号化文字列(Byte)が欲しい場合はここまで
            byte[] bytesCipherText = Base64.decode(str,Base64.URL_SAFE | Base64.NO_WRAP);

            //復号
            byte[] bytesIv = iv.getBytes("UTF-8");
            byte[] bytesKey = key.getBytes("UTF-8");

            SecretKeySpec skeySpec = new SecretKeySpec(bytesKey, "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(bytesIv);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec);

            byte[] bytesDecryptedText = cipher.doFinal(bytesCipherText);

            return new String(bytesDecryptedText,"UTF-8");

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

        return null;
    }
    /**
     * Encodes the UTF-8 bytes of str with AES/CBC/PKCS5Padding and returns URL-safe Base64 without
     * line breaks, so the result fits on one line of the password file. It returns null on the
     * caught exceptions.
     */
    public static String encrypt(String str){
        String iv = "zyxwvutsrqponmlk"; //16 length only
        String key= "0987654321098765";

        try {
            Cipher cipher= Cipher.getInstance("AES/CBC/PKCS5Padding");

            byte[] bytesData = str.getBytes("UTF-8");
            byte[] bytesIv = iv.getBytes("UTF-8");
            byte[] bytesKey = key.getBytes("UTF-8");

            SecretKeySpec skeySpec = new SecretKeySpec(bytesKey, "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(bytesIv);

            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec);

            byte[] encrypted = cipher.doFinal(bytesData);
            return Base64.encodeToString(encrypted, Base64.URL_SAFE | Base64.NO_WRAP);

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

        return null;
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key is consumed, so the screen can only be left by choosing a device, which
        // sets a result and calls finish.
        if (event.getAction() == KeyEvent.ACTION_DOWN &&
                event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            //do nothing
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_udp_broadcast, menu);
        return true;
    }

    public DeviceAdapter deviceAdapter;

    /**
     * With LOAD_PASSWORD it reads the entire file and replaces password with the decrypted text,
     * which is null if decryption fails. Any other flag encrypts and writes the current password
     * unless it is empty. A missing file or any other IOException is ignored, which leaves the
     * current password in place.
     */
    public final void loadOrSavePassword(int flg) {
        FileInputStream fis;
        try{
            if (flg == LOAD_PASSWORD) {
                fis = openFileInput(passFileName);
                // available() serves as the file size here, so the whole small file is read with
                // one read call.
                byte[] readBytes = new byte[fis.available()];
                fis.read(readBytes);
                fis.close();

                // テキストを取得する
                String enc=new String(readBytes);

                password = decrypt(enc);
            } else {
                if (password.length() == 0) {
                    return;
                }
                String enc = encrypt(password);
                FileOutputStream fos = openFileOutput(passFileName, Context.MODE_PRIVATE);
                fos.write(enc.getBytes());
                fos.close();
            }
        }
        catch(IOException e){
        }
    }
    // 近隣機器の確認は応答を待つので、UIスレッドの外で行う
    public final Runnable neighborScan = new Runnable() {
        @Override
        public void run() {
            scanNeighbors();
        }
    };
    /**
     * Synchronized so the startup thread, the menu rescan and DiscoveryTask never probe at the
     * same time; they share deviceModel and deviceSerial.
     */
    public final synchronized void scanNeighbors() {
        try {
            Process process = Runtime.getRuntime().exec("ip -s neigh show");
            InputStream stream = process.getInputStream();
            InputStreamReader reader = new InputStreamReader(stream);
            BufferedReader bufReader = new BufferedReader(reader);

            String arpline;
            while((arpline = bufReader.readLine()) != null) {
                Log.d("DATA", arpline);
                String[] column = arpline.split(" ");
                String ipv4 = column[0];
                if (ipv4.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
                    // isDestroyed prevents recording into the receiver after onDestroy has already
                    // stopped it.
                    if (this.probeDevice(ipv4) && !isDestroyed()) {
                        Log.d("IPAddressOK", ipv4 +":"+deviceModel+":"+deviceSerial);
                        this.receiverThread.recordDevice(ipv4,deviceModel,deviceSerial);
                    }
                }
            }
            reader.close();
            bufReader.close();
            process.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public final boolean probeDevice(String strIPAddress) {
        Socket socket;
        Socket sock;
        InetSocketAddress socketAddress;
        DataOutputStream out = null;
        BufferedReader in = null;
        boolean ret = false;

        // Port 2016 with a 200 ms connect timeout keeps a scan of many neighbors short; once
        // connected, each read may wait up to 1000 ms.
        sock = new Socket();
        socketAddress = new InetSocketAddress(strIPAddress, 2016);
        try {
            sock.connect(socketAddress, 200);

            out = new DataOutputStream(sock.getOutputStream());
            in = (new BufferedReader(new InputStreamReader(
                    sock.getInputStream())));
            socket = sock;
        } catch (UnknownHostException e) {
            System.err.println("Don't know about host: localhost");
            socket = null;
        } catch (IOException e) {
            System.err.println("Couldn't get I/O for the connection to: localhost");
            socket = null;
        }

        // Probing goes on only if the connection and both streams were set up; otherwise the
        // result stays false.
        if (socket != null && out != null && in != null) {
            boolean getVG = true;

            String line = "";
            Log.d("TCP-CONN", strIPAddress);
            try {
                socket.setSoTimeout(1000);

                // VGチェック
                out.write(this.vgCommand.getBytes());
                if ((line = in.readLine()) != null) {
                    // The first reply must have at least three space-separated tokens, and the
                    // model is token 2. A reply "a b M1" gives model "M1", while "a b" fails the
                    // probe.
                    String[] token = line.split(" ",0);
                    Log.d("TCP-VG", "CNT:" + token.length + ":" + line);
                    if (2 < token.length) {
                        this.deviceModel = token[2];
                    } else {
                        getVG = false;
                    }
                    if (getVG) {
                        // IDチェック
                        for (int k=0 ; k < 3 ;k++) {
                            out.write(this.srCommand.getBytes());
                            if ((line = in.readLine()) != null) {
                                String[] fields = line.split(" ",0);
                                if (1 < fields.length) {
                                    this.deviceSerial = fields[1];
                                    ret = true;
                                    break;
                                }
                            }
                        }
                    }

                }

            } catch (java.net.UnknownHostException e) {
                System.err.println("Trying to connect to unknown host: " + e);
            } catch (IOException e) {
                System.err.println("IOException: " + e);
            } finally {
                try {
                    System.out.println("Socket Close");
                    out.close();
                    in.close();
                    socket.close();
                } catch (IOException e) {
                }
            }
        }
        return ret;
    }

    /**
     * カスタマイズされたArrayAdapterのサンプル
     * ListViewのレイアウトを変更して、テキストの他に画像を表示してみる。
     */
    public class DeviceAdapter extends ArrayAdapter<Device> {

        public int layoutId;
        public List<Device> items;
        public LayoutInflater inflater;

        /**
         * Keeps its own reference to the backing list so that getView can read items by position,
         * and gets the inflater from the activity.
         */
        public DeviceAdapter(udp_broadcast context, int layoutId, List<Device> items) {
            // 親クラス(ArrayAdapter)のコンストラクタ呼び出し
            // Adapterのコレクション(items)はDataSetとして使われる。
            super(context, layoutId, items);

            this.layoutId = layoutId;
            this.items = items;

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // ListViewの1行分を表すLayトウをインフレーとする
            if (convertView == null) {
                // Recycled row views are reused as they are; a new row is inflated only when none
                // is supplied.
                convertView = inflater.inflate(this.layoutId, null);
            }

            // 表示データ（文字列と画像ID）を取得する
            Device device = items.get(position);

            // 文字列表示用のTextViewへセットする
            TextView textView = convertView.findViewById(R.id.item_text);
            textView.setText(device.text);

            // 画像表示用のImageViewへセットする
            ImageView imageView = convertView.findViewById(R.id.item_image);
            imageView.setImageResource(device.imageRes);

            return convertView;
        }

    } // DeviceAdapterの終わり

    /**
     * 画像表示のサンプル用構造体のような何か。
     */
    public class Device {
        // 表示文字列
        public String text;

        // 表示画像(リソースID)
        public int imageRes;
    }


    /**
     * Each tick starts discovery only while foundDevices is empty and no earlier tick is still
     * scanning. The scan runs on the timer thread, so a slow scan delays later ticks instead of
     * overlapping them.
     */
    public class DiscoveryTask extends TimerTask {

        @Override
        public void run() {
            Log.d("Time",StringUtil.newBuilder("D:")
                    .append(foundDevices.size())
                    .append(":")
                    .append(scanInProgress)
                    .toString());

            if (foundDevices.size() == 0) {
                if (!scanInProgress) {
                    // The flag is reset only after scanNeighbors returns normally; it catches
                    // IOException itself, so ordinary scan failures still reset it.
                    scanInProgress = true;
                    // discover devices
                    receiverThread.sendUdp();
                    scanNeighbors();
                    scanInProgress = false;

                }
            }
        }
    }


}
