/*
 * Drives a remote-control screen over a TCP connection to the address and port passed in the
 * launching intent. It keeps requesting screen images with "CL A", shows each decoded frame, and
 * sends key or touch commands the user picks. A SocketWorker thread owns the socket and the read
 * loop. The UI thread only sets pendingCommand, which the worker sends after the next complete
 * frame; state, offset and endFlag are shared between threads without locking. An IdleCheckTask on
 * a Timer re-requests a frame when data stalls, and NFC intents write a text record built from the
 * password to the touched tag.
 */
package com.galvavio.sde_mobile;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import app.nfc.NdefTextRecord;
import app.nfc.NfcHelper;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class remote extends AppCompatActivity {
    public NfcHelper nfcHelper = null;
    public String password = "";
    public String address = "";
    public int port;
    public PrintWriter writer = null;
    public String pendingCommand = null;
    /**
     * Static, so every instance of this activity shares it; the worker keeps its own local copy to
     * close.
     */
    public static Socket socket = null;
    /**
     * The worker sets 0 at start, 5 after the first request and 1 after sending a command; onPause
     * also sets 1. Only the value 1 changes how the next received chunk is handled.
     */
    public int state = 0;
    /**
     * Number of bytes of the current frame held in buffer; it is reset to 0 after each decode,
     * after a command reply and in clearState.
     */
    public int offset = 0;
    /**
     * Set once the first frame has been decoded; onResume restarts the exchange only when it is
     * true.
     */
    public boolean endFlag = false;
    /**
     * Capacity is 820,000 bytes; received bytes past this end are dropped rather than overflowing.
     */
    public byte[] buffer = new byte[800*1025];
    public Bitmap imageBitmap;
    public ImageView screen;
    public String model = "";

    public Handler handler = new Handler();

    //アイドル状態判定用
    public Date lastReceiveTime, lastSnapshotTime;
    public IdleCheckTask timerTask = null;
    public Timer timer = null;

    public remote() {
        new Handler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_2_remote);
        setTitle(getString(R.string.button_n8));
        ImageButton b_power,b_heat,b_esc,b_up,b_down,b_menu,b_enter,b_splice,b_left,b_right;
        // Portrait picks button images by physical screen size and model; landscape goes full
        // screen; any other orientation changes nothing.
        int orientation = getResources().getConfiguration().orientation;


        Intent intent = getIntent();
        port = intent.getIntExtra("port_no",0);
        address = intent.getStringExtra("addr_no");
        password = intent.getStringExtra("pass_no");
        model = intent.getStringExtra("model_no");

        Log.d("REMOTE", "[IP]"+address+"[PORT]"+port+" [PAS]****:"+model);

        switch(orientation){
            case Configuration.ORIENTATION_PORTRAIT://1
                Display disp = getWindowManager().getDefaultDisplay();

                DisplayMetrics metrics = new DisplayMetrics();
                disp.getMetrics(metrics);

                // Width and height in inches, e.g. 1080 px at 400 dpi is 2.7 and 1920 px is 4.8, a
                // diagonal of about 5.5 inches, so the small images are kept.
                double x = metrics.widthPixels / metrics.xdpi;
                double y = metrics.heightPixels / metrics.ydpi;
                //画面の対角サイズが6インチを超える場合は大画面用のボタン画像にする
                if(6.0 < Math.sqrt(x*x + y*y)) {
                    b_power = findViewById(R.id.bt_power);
                    b_heat = findViewById(R.id.bt_heat);
                    b_esc = findViewById(R.id.bt_esc);
                    b_up = findViewById(R.id.bt_up);
                    b_down = findViewById(R.id.bt_down);
                    b_enter = findViewById(R.id.bt_enter);
                    b_menu = findViewById(R.id.bt_menu);
                    b_splice = findViewById(R.id.bt_splice);
                    b_left = findViewById(R.id.bt_left);
                    b_right = findViewById(R.id.bt_right);

                    b_power.setBackgroundResource(R.drawable.l_bt_power);
                    b_heat.setBackgroundResource(R.drawable.l_bt_heat);
                    b_menu.setBackgroundResource(R.drawable.l_bt_menu);
                    b_splice.setBackgroundResource(R.drawable.l_bt_splice);

                    // Models whose name contains "S185" get the alternate esc/up/down/enter images
                    // plus the left and right buttons, which are only made visible here.
                    if(!model.contains("S185")) {
                        b_esc.setBackgroundResource(R.drawable.l_bt_esc);
                        b_up.setBackgroundResource(R.drawable.l_bt_up);
                        b_down.setBackgroundResource(R.drawable.l_bt_down);
                        b_enter.setBackgroundResource(R.drawable.l_bt_enter);
                    }else{
                        b_esc.setBackgroundResource(R.drawable.l_bt_esc2);
                        b_up.setBackgroundResource(R.drawable.l_bt_up2);
                        b_down.setBackgroundResource(R.drawable.l_bt_down2);
                        b_enter.setBackgroundResource(R.drawable.l_bt_enter2);
                        b_left.setBackgroundResource(R.drawable.l_bt_left);
                        b_right.setBackgroundResource(R.drawable.l_bt_right);
                        b_left.setVisibility(View.VISIBLE);
                        b_right.setVisibility(View.VISIBLE);
                    }
                }else {
                    if(model.contains("S185")) {
                        //S185用のボタン画像に差し替える
                        b_esc = findViewById(R.id.bt_esc);
                        b_up = findViewById(R.id.bt_up);
                        b_down = findViewById(R.id.bt_down);
                        b_enter = findViewById(R.id.bt_enter);
                        b_left = findViewById(R.id.bt_left);
                        b_right = findViewById(R.id.bt_right);
                        b_esc.setBackgroundResource(R.drawable.bt_esc2);
                        b_up.setBackgroundResource(R.drawable.bt_up2);
                        b_down.setBackgroundResource(R.drawable.bt_down2);
                        b_enter.setBackgroundResource(R.drawable.bt_enter2);
                        b_left.setVisibility(View.VISIBLE);
                        b_right.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case Configuration.ORIENTATION_LANDSCAPE://2
                // OSDバーを非表示にする
                getSupportActionBar().hide();
                //ステータスバーを除去する
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
            default:
                break;
        }

        //NFCサービス用環境の設定
        nfcHelper = new NfcHelper(getApplicationContext());

        // The connection is opened off the UI thread because Socket construction and reads block.
        new Thread(new SocketWorker()).start();
        screen = findViewById(R.id.imageView);

        lastReceiveTime = new java.util.Date();
        timerTask = new IdleCheckTask();
        // Daemon timer, so it does not keep the process alive; the first idle check runs after 2
        // s, then every 2 s.
        timer = new Timer(true);
        timer.schedule(timerTask, 2000, 2000);


        screen.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                //現在、表示されている画像のサイズに関する情報を取得する
                android.graphics.Rect bounds = screen.getDrawable().getBounds();
                //画像とDrawFrameの比率を計算する
                float widthRatio,heightRatio,offsetY;
                // Uses the drawable's bounds and the view size, assuming the image is scaled
                // uniformly and centred. E.g. a 1080x1920 view showing 640x480 gives ratios 1.6875
                // and 4.0; the smaller, 1.6875, wins, so the image is 810 px high with offsetY =
                // (1920-810)/2 = 555.
                widthRatio = (float)screen.getWidth() / (float)bounds.width();
                heightRatio = (float)screen.getHeight() / (float)bounds.height();
                float ratio;
                float imageTop,imageBottom;

                ratio = Math.min(widthRatio, heightRatio);
                offsetY = (screen.getHeight()-ratio * (float)bounds.height())/2.0F;

                imageTop = offsetY;
                imageBottom = offsetY + ratio * (float)bounds.height();
                Log.d("TOUCHI","(X:"+event.getX()+" Y:"+event.getY()+")");

                // Touches above or below the drawn image are ignored; the horizontal position is
                // not range-checked.
                if(imageTop <= event.getY() && event.getY() <= imageBottom) {
                    int x,y;
                    // The height factors cancel, so scale always equals ratio. With the numbers
                    // above, a touch at (540, 960) gives x = 540/1.6875 = 320 and y =
                    // (960-555)/1.6875 = 240.
                    float scale = ratio * (float)bounds.height() / (float)bounds.height();
                    x = (int)((event.getX() - (screen.getWidth() - ratio * (float)bounds.width()) / 2.0F) / ratio);
                    y = (int)((event.getY()-offsetY)/scale);
                    Log.d("SEND", "X:"+x+" Y:"+y+"("+scale);
                    // Only stored; the worker sends it after the next full frame, and a later
                    // button or touch before then replaces it.
                    pendingCommand = "TC "+x+" "+y;
                        }
                }
                // Returning false leaves the event unconsumed for other handlers.
                return false;
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("REMOTE", "N)onNewIntent");
        String ndefType = "";
        // Get the NDEF tag
        //接触したタグの内容を取得する
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        // Null when the intent carries no NDEF messages, which leaves ndefType empty and goes
        // straight to writing the tag.
        if (messages != null) {
            for (Parcelable p : messages) {
                NdefMessage ndef = (NdefMessage) p;
                NdefRecord[] records = ndef.getRecords();
                if (records.length > 0) {
                    NdefRecord record = records[0];
                    ndefType = new String(record.getType());
                }
                // A reference comparison: a type built with new String is never the same object as
                // the literal, so the loop stops at the first message that has records.
                if(ndefType != "") {
                    break;
                }
            }
        }
        // A tag whose first record type is "U" (the NDEF URI record type) is left untouched.
        if("U".equals(ndefType)) return;
        Tag detectedTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        List<NdefRecord> records = new ArrayList<NdefRecord>();
        Log.d("REMOTE", "Password=****");
        //ロック中のタグを検出した場合、ロックを無効化する
        try {
            // The record text is the password from the launching intent followed by a fixed
            // suffix, tagged with the Japanese language code.
            records.add(new NdefTextRecord(password + "****", Locale.JAPANESE.getLanguage(), true).toNdefRecord());
            NdefRecord[] array = records.toArray(new NdefRecord[records.size()]);
            NdefMessage msg = new NdefMessage(array);

            // Write the NDEF message to the tag
            nfcHelper.writeTag(detectedTag, msg, new NfcHelper.WriteCallback() {
                @Override
                public void onSuccess() {
                    // success : Success !
                    AlertDialog.Builder adb = new AlertDialog.Builder(remote.this);
                    adb.setTitle("unlock!").setPositiveButton("OK", null).create().show();
                }
                @Override
                public void onError(String s, Throwable e) {
                    // ng : Error message log output
                    Log.d("REMOTE", "N)NG :" + s);
                }
            });
        } catch (FormatException e) {
            // The checked exception is rethrown unchecked, so it ends the activity instead of
            // being reported.
            throw new RuntimeException(e);
        }
    }

        @Override
        public void onPause(){
            super.onPause();
            Log.d("REMOTE", "N)onPause");
            nfcHelper.disableForegroundDispatch(this);
            // Makes the worker treat the next received chunk as a reply: it resets offset and, if
            // a command is pending, drops it and asks for a fresh frame.
            state = 1;
        }

        @Override
        public void onDestroy(){
            super.onDestroy();
            // ソケットの接続とアイドル判定を終了する
            timer.cancel();
            // Closing the writer closes the socket's output stream and with it the socket, which
            // makes the worker's blocking read fail and its loop end.
            if(writer != null) {
                writer.close();
            }
        }

        @Override
        public void onResume(){
        super.onResume();
        Log.d("REMOTE", "N)onResume");
            nfcHelper.enableForegroundDispatch(this, this.getClass());
            // Before any frame has been decoded the initial request is still in flight, so nothing
            // is resent.
            if(endFlag) {
                clearState();
            }
        }

    public void onButtonClick(View v)
    {
        // Maps each button id to the command text the worker will send; an unknown id clears any
        // pending command.
        switch (v.getId()) {
            case R.id.bt_power:
                pendingCommand = "KC PS POWER";
                break;
            case R.id.bt_heat:
                pendingCommand = "KC PS HEAT";
                break;
            case R.id.bt_esc:
                pendingCommand = "KC PS ESC";
                break;
            case R.id.bt_up:
                pendingCommand = "KC PS UP";
                break;
            case R.id.bt_down:
                pendingCommand = "KC PS DOWN";
                break;
            case R.id.bt_enter:
                pendingCommand = "KC PS ENTER";
                break;
            case R.id.bt_menu:
                pendingCommand = "KC PS MENU";
                break;
            case R.id.bt_splice:
                pendingCommand = "KC PS START";
                break;
            case R.id.bt_left:
                pendingCommand = "KC PS LEFT";
                break;
            case R.id.bt_right:
                pendingCommand = "KC PS RIGHT";
                break;
            default:
                pendingCommand = null;
                break;
        }
    }

    @Override
    //戻るボタンが押されたときの処理
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //戻るボタンが押されたとき
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // ソケットの接続を終了する
            try {
                // A non-null writer means the worker got connected; shutting down and closing the
                // socket ends its read loop.
                if(writer != null) {
                    socket.shutdownInput();
                    socket.close();
                }
                timer.cancel();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The key event is still passed to the superclass after finish().
            finish();

        }
        return super.onKeyDown(keyCode, event);
    }

    public class SocketWorker implements Runnable{
        public void run(){
            try {
                // ソケットの設定をする

                InetAddress addr = InetAddress.getByName(address);
                // InetAddress.getByName may do a DNS lookup; failures here and in the connect
                // below land in the outer catch.
                Log.d("Socket0",state+":"+"Connecting to the server");
                /* Connect */
                socket = new Socket(addr, port);
                Socket sock = socket;


                Log.d("Socket1",state+":"+"Connecting");
                try
                {
                    /* ストリーム取得（切断を知るため1バイト先読みする） */
                    PushbackInputStream is = new PushbackInputStream(socket.getInputStream());

                    /* ライター */
                    writer = new PrintWriter( socket.getOutputStream(), true );


                    // The first frame request; every later frame is requested by the loop,
                    // clearState or a command.
                    writer.println("CL A");
                    state = 5;
                    while(true){
                        // When nothing is buffered, a single blocking read() both waits for data
                        // and detects disconnection.
                        if(is.available() ==0){
                            // 受信を待つ（相手が切断したら終了する）
                            int next = is.read();
                            // -1 means the peer closed the connection, which ends the loop and
                            // closes the socket in finally.
                            if (next < 0) break;
                            // Pushes the byte back so the next available() call counts it and it
                            // is read with the rest of the chunk.
                            is.unread(next);
                            Thread.sleep(10);

                        }else {
                            // Refreshed on every chunk; IdleCheckTask compares this object by
                            // identity to see whether anything arrived.
                            lastReceiveTime = new java.util.Date();
                            int bufferLen = is.available();
                            byte[] r_buffer = new byte[bufferLen];
                            bufferLen = is.read(r_buffer, 0, bufferLen);
                            // The first chunk after a command or a pause is discarded, never added
                            // to the frame buffer.
                            if (state == 1) {
                                state = 0;
                                offset = 0;
                                if (pendingCommand != null) {
                                    pendingCommand = null;
                                    writer.println("CL A");
                                    continue;
                                }
                            } else {
                                if (offset == 0) {
                                    // A frame must start with the bytes 'B','M','B'; other chunks
                                    // are skipped while offset is 0. Chunks under 3 bytes are not
                                    // checked and are taken as frame data.
                                    if ((3 <= bufferLen) && (r_buffer[0] != (byte) 'B' || r_buffer[1] != (byte) 'M' || r_buffer[2] != (byte) 'B')) {
                                        lastReceiveTime = new java.util.Date();
                                        Thread.sleep(10);
                                        continue;
                                    }
                                }
                                // Copies as much as fits; if a chunk overshoots the threshold, the
                                // extra bytes are decoded with the frame.
                                int copyLen = Math.min(bufferLen, buffer.length - offset);
                                System.arraycopy(r_buffer, 0, buffer, offset, copyLen);
                                offset += copyLen;
                                //1画面分のデータを受信したら画像を表示する
                                if (261186 <= offset) {
                                    // Once 261186 or more bytes are held, the whole filled part of
                                    // buffer is decoded; a failed decode yields null, which is
                                    // still posted.
                                    imageBitmap = BitmapFactory.decodeByteArray(buffer, 0, offset);
                                    offset = 0;
                                    endFlag = true;

                                    // The view can only be changed on the UI thread, so the bitmap
                                    // is posted through the Handler made on it.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            screen.setImageBitmap(imageBitmap);
                                        }
                                    });
                                    // After a frame either the pending command is sent, with state
                                    // 1 so its reply is discarded, or the next frame is requested.
                                    if (pendingCommand != null) {
                                        state = 1;
                                        writer.println(pendingCommand);
                                    } else {
                                        writer.println("CL A");
                                    }
                                }
                            }
                        }
                    }
                }catch ( Exception e ) {
                    Log.d("Socket5", e.getLocalizedMessage());
                    Log.d("Socket6", "Connection Closed");
                } finally {
                    // Closes the local copy, which is this connection's socket even if the static
                    // field has changed.
                    sock.close();
                }
            }catch ( Exception e ) {
                // Connection failures are only logged; the screen stays blank and no retry is
                // made.
                Log.d("Socket7",e.getLocalizedMessage());
            }
        }
    }
    /**
     * Called from the UI thread (onResume) and the timer thread; it restarts frame assembly and
     * requests a new frame when a connection exists.
     */
    public final void clearState() {
        state = 0;
        offset = 0;
        if(writer != null) {
            Log.d("SEND", "CL A");
            writer.println("CL A");
        }

    }
    public class IdleCheckTask extends TimerTask {
        /**
         * Every 2 s: if lastReceiveTime is still the same object seen on the previous tick,
         * nothing arrived for at least one full period. While the activity is resumed it then
         * restarts the exchange and stamps a new time, so the next check waits another full
         * period.
         */
        public void run() {
            // 画面が表示されている間だけ再要求する（一時停止中は onResume が再開する）
            if(lastReceiveTime == lastSnapshotTime && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                clearState();
                lastReceiveTime = new java.util.Date();
            }
            lastSnapshotTime = lastReceiveTime;
        }
    }


}
