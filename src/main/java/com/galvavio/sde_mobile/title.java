/*
 * Lists the numbered history records of one kind held by a device reached over TCP. The user can
 * open one record on a follow-up screen, or export one day's records as a CSV file and share it.
 * The "ret_no" extra fixes the kind, and the kind picks the command text, list labels and export
 * layout everywhere. A SocketReader thread owns the socket input and fills a shared byte buffer.
 * sendCommand writes one line and then waits on this activity's monitor until the reader posts a
 * complete reply into response or 2500 ms pass. The first rows come from set_tbl.txt in the app's
 * files directory; later rows, clicked records and export rows are requested from the device one
 * command at a time, and every boolean helper that sends commands returns true on failure.
 */
package com.galvavio.sde_mobile;

import androidx.appcompat.app.AppCompatActivity;

import androidx.core.content.ContextCompat;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import app.nfc.NdefTextRecord;

import app.nfc.NfcHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * State lives in public fields that are read and written by the UI thread, the SocketReader
 * thread, the export thread and the click task. The only synchronization is this instance's
 * monitor, which is used to hand over each reply.
 */
public class title extends AppCompatActivity {
    /**
     * Kind of list shown. 0 uses "LD" commands, 1 "ER", 2 "CD C", 3 "NC R FUS" and 5 "AD"; any
     * other value uses "NC R HEA". It also indexes maxCounts, dataFormats and seMarkers.
     */
    public int retNo;
    public int port;
    /**
     * Taken from the "addr_no" extra and resolved by name each time a reader connects, including
     * reconnects after a timeout.
     */
    public String ipAddress = "";
    /**
     * Passed on to the next screen. With "****" appended, it is also written to an NFC tag in
     * onNewIntent.
     */
    public String password = "";
    public String modelNo = "";
    public String serialNo = "";
    /**
     * The current reader thread. sendCommand replaces it after a timeout, and the old one ends
     * when closeConnection closes the socket.
     */
    public Thread worker;
    /**
     * 0 means no usable connection, and sendCommand then fails at once without sending. The reader
     * sets 5 once its streams are ready. sendCommand sets its mode, 1 for a CRLF-ended text reply
     * or 2 for an image reply, and the reader uses it to decide when a reply is complete.
     */
    public int connState = 0;
    /**
     * Empty while a reply is pending. In mode 1 it holds the reply text minus its last two bytes;
     * in mode 2 it becomes "OK" when the image decoded and "NG" otherwise. sendCommand treats any
     * non-empty value as an arrived reply.
     */
    public String response = "";
    /**
     * Bytes of the current reply stored so far. sendCommand resets it to 0 before each command, so
     * one reply never continues another.
     */
    public int responseLength = 0;
    /**
     * Fixed capacity for one reply. A read that would pass the end throws inside the reader, which
     * ends that reader thread.
     */
    public byte[] responseBuffer = new byte[820000];
    public PrintWriter writer;
    /**
     * Static, so one socket exists per process. Each new reader assigns it, and closeConnection
     * closes whichever was assigned last.
     */
    public static Socket socket;
    /**
     * imageLength and imageOffset locate the image inside responseBuffer, as parsed from the reply
     * header. An imageLength of 0 marks the header as not yet parsed, and downloadImage clears
     * both before each request.
     */
    public int imageLength;
    public int imageOffset;
    public Bitmap bitmap;
    /**
     * Zero-based list position of the clicked row; the record number sent to the device is one
     * more.
     */
    public int selectedIndex;
    /**
     * Clicked row text without its leading label characters. It is saved with fusion and heater
     * records and passed on for kind 2.
     */
    public String dayData;
    public ProgressDialog progressDialog;
    /**
     * Created on the UI thread during construction, so Runnables posted from the export thread run
     * on the UI thread.
     */
    public Handler handler = new Handler();
    public ArrayAdapter<CharSequence> adapter;
    /**
     * Rows are appended here and shown through adapter after notifyDataSetChanged.
     */
    public ArrayList<CharSequence> listItems = new ArrayList<>();
    /**
     * Set while a load-more batch runs, so a second release cannot start another batch.
     */
    public boolean loading = false;
    /**
     * Highest record number per kind. Kinds 3 and 4 stay at 300 and 100; kinds 0, 1, 2 and 5 take
     * the "max_no" extra in onCreate. The value is shown in the title, caps load-more and is where
     * exports start counting down.
     */
    public int maxCounts[] = {0, 0, 0, 300, 100, 0};
    /**
     * Next record number that load-more requests, one past the last row added. It starts at 1, so
     * a missing set_tbl.txt makes the first batch begin at record 1.
     */
    public int rowCount = 0;
    /**
     * Set by an item click to stop a running load-more batch; it is cleared when the click's task
     * ends.
     */
    public boolean cancelled = false;
    /**
     * Ten record numbers sampled by scanRows, in ascending order.
     */
    public int tableNos[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Sign of each sample's date against dateKey: positive means later, negative means earlier,
     * and 0 means equal or no usable reply.
     */
    public int dateResults[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Chosen date as year, month and day in eight digits. Replies' dates are reordered to the same
     * form, so plain string comparison orders them.
     */
    public String dateKey;
    /**
     * startIndex and endIndex are scanRows results given as 1-based sample positions, with 0
     * meaning none. startIndex is the last sample dated after dateKey, and endIndex is the first
     * sample dated before it. currentNo is the record number each export counts down from.
     */
    public int startIndex = 0, endIndex = 0, currentNo = 0;
    /**
     * Set by the export thread before it posts to the UI. exportTitle becomes the share subject
     * and body, and exportFileName names the attached file.
     */
    public String exportTitle, exportFileName, exportDate;
    /**
     * -1 means no record can carry the chosen date, and nothing is exported or shared. 0 means the
     * export starts at maxCounts. 1 means scanRows narrowed currentNo.
     */
    public int exportResult = 0;
    /**
     * baseDir ends with a slash, so file names are appended directly. exportDir is a folder in
     * external storage that holds the CSV files to share.
     */
    public String baseDir = "", exportDir = "";
    /**
     * True while a click's fetch runs; item clicks and menu items are ignored meanwhile.
     */
    public boolean busy;
    /**
     * Absolute top offset of the first visible row at touch down, compared on release by
     * checkScrollStopped.
     */
    public int listTop = 0;
    /**
     * Set by the scroll listener when the last row is fully visible, or by checkScrollStopped. It
     * is cleared after each load-more attempt.
     */
    public boolean atListEnd = false;
    /**
     * Set when a touch moves more than 10 px sideways from touchDownX; only such a drag can start
     * load-more on release.
     */
    public boolean scrolled = false;
    public double touchDownX = 0.0;
    public NfcHelper nfcHelper = null;

    /**
     * Column titles for the S179 splice export. There are 19, one for each value exportSpliceCsv
     * writes per record in its first branch, in the same order.
     */
    public static String[] spliceHeaders = {
            "No.", "Images", "Arc Count", "Date", "Temperature[deg.C]",
            "Pressure[hPa]", "Program Name", "Left Fiber", "Right Fiber", "Arc Power",
            "Arc Comp.", "Estimated Loss[dB]", "Gap[um]", "Left Angle[deg]", "Right Angle[deg]",
            "Relative Angle[deg]", "Splice Result", "Model", "Serial"
    };
    /**
     * Seven columns of the per-fiber table in the S124 splice export. The labelled rows above it
     * are padded to the same seven fields.
     */
    public static String spliceSummaryHeader = "Fiber No.,Estimated Loss[dB],Left Angle[deg],Right Angle[deg],Axis Offset[um],Gap[um],Splice Result";
    /**
     * Row labels for the S124 splice export. Each record is written as a vertical block of
     * label,value rows in this order.
     */
    public static String[] seriesS124Headers = {
            "No.", "Before Images", "After Images", "Arc Count", "Date", "Temperature[deg.C]", "Pressure[hPa]", "Program Name", "Left Fiber", "Right Fiber", "Arc Power", "Arc Comp.", "Model", "Serial"
    };
    /**
     * Thirty columns for splice exports of models other than S179 and S124, matched one to one by
     * the values written per record.
     */
    public static String[] extendedSpliceHeaders = {
            "No.", "Before Images", "After Images", "Arc Count", "Date", "Temperature[deg.C]", "Pressure[hPa]", "Program Name", "Left Fiber", "Right Fiber", "Left Fiber Type", "Right Fiber Type", "Firmware Version", "Arc Power", "Arc Comp.", "Estimated Loss[dB]", "Estimated Extinction Ratio[dB]", "Relative Theta Angle[deg]", "Gap[um]", "Left Cleave Angle[deg]", "Right Cleave Angle[deg]", "Relative Angle[deg]", "Align Type", "Before Core Offset[um]", "After Core Offset[um]", "Before Clad Offset[um]", "After Clad Offset[um]", "Splice Result", "Model", "Serial"
    };
    /**
     * Fifteen columns for failure exports of models other than S185.
     */
    public String[] errorHeaders = {
            "No.", "Before Images", "After Images", "Arc Count", "Date", "Temperature[deg.C]", "Pressure[hPa]", "Program Name", "Left Fiber", "Right Fiber", "Error Code", "Error Info.", "Firmware Version", "Model", "Serial"
    };
    /**
     * Seventeen columns for S185 failure exports. The two fiber-type columns come from extra reply
     * lines.
     */
    public String[] errorExtendedHeaders = {
            "No.", "Before Images", "After Images", "Arc Count", "Date", "Temperature[deg.C]", "Pressure[hPa]", "Program Name", "Left Fiber", "Right Fiber", "Left Fiber Type", "Right Fiber Type", "Firmware Version", "Error Code", "Error Info.", "Model", "Serial"
    };
    /**
     * Fifteen columns for arc-check exports of models other than S124.
     */
    public String[] arcHeaders = {
            "No.", "Before Images", "After Images", "Arc Count", "Date", "Temperature[deg.C]", "Pressure", "Program Name", "Arc Power(Before)", "Arc Comp.", "Arc Power(After)", "Retreat[um]", "Arc Center", "Model", "Serial"
    };
    /**
     * Thirteen fixed columns, then three per attempt for 12 attempts. A written row carries only
     * as many attempt groups as its reply has attempt lines.
     */
    public String[] arcTestHeaders = {
            "No.", "Before Images", "After Images", "Arc Count", "Date", "Temperature[deg.C]", "Pressure", "Program Name",
            "Arc Power(Before)", "Arc Comp.", "Arc Power(After)", "Model", "Serial",
            "1.Retreat[um]", "1.Arc Center", "1.Error Info.",
            "2.Retreat[um]", "2.Arc Center", "2.Error Info.",
            "3.Retreat[um]", "3.Arc Center", "3.Error Info.",
            "4.Retreat[um]", "4.Arc Center", "4.Error Info.",
            "5.Retreat[um]", "5.Arc Center", "5.Error Info.",
            "6.Retreat[um]", "6.Arc Center", "6.Error Info.",
            "7.Retreat[um]", "7.Arc Center", "7.Error Info.",
            "8.Retreat[um]", "8.Arc Center", "8.Error Info.",
            "9.Retreat[um]", "9.Arc Center", "9.Error Info.",
            "10.Retreat[um]", "10.Arc Center", "10.Error Info.",
            "11.Retreat[um]", "11.Arc Center", "11.Error Info.",
            "12.Retreat[um]", "12.Arc Center", "12.Error Info."
    };
    /**
     * Command formats indexed by kind. Only kinds 0, 1 and 5 have one, and only those kinds reach
     * scanRows and saveSeRecord.
     */
    public String[] dataFormats = {"LD %05d", "ER %04d", "", "", "", "AD %04d"};
    /**
     * Per-kind text that marks a reply carrying no record data. Such replies give blank rows, are
     * skipped by exports and count as failures in saveSeRecord.
     */
    public String[] seMarkers = {"SE LD", "SE ER", "", "", "", "SE AD"};

    /**
     * Connects to ipAddress and port, then polls the input every 10 ms and appends whatever bytes
     * are available to responseBuffer. When the bytes so far form a complete reply for the current
     * connState, it sets response and wakes the thread waiting in sendCommand. Any exception,
     * including the one caused by closing the socket, ends the loop and with it this thread.
     */
    public class SocketReader implements Runnable {
        @Override
        public void run() {
            try {
                InetAddress serverAddr = InetAddress.getByName(title.this.ipAddress);
                Log.d("Socket0", title.this.connState + ":Connecting to the server");
                // Connecting blocks this thread. connState stays 0 until the streams are ready, so
                // commands sent earlier fail at once.
                title.socket = new Socket(serverAddr, title.this.port);
                Log.d("Socket1", title.this.connState + ":Connecting");
                try {
                    // Auto-flush makes each println from sendCommand leave immediately.
                    title.this.writer = new PrintWriter(title.socket.getOutputStream(), true);
                    InputStream in = title.socket.getInputStream();
                    // Connected and idle; sendCommand switches this to 1 or 2 for each command.
                    title.this.connState = 5;
                    while (true) {
                        if (in.available() != 0) {
                            int avail = in.available();
                            // Checked before copying, so a reply never writes past the buffer. The
                            // exception ends this reader, and the waiting sendCommand then times
                            // out and reconnects.
                            if (avail > title.this.responseBuffer.length - title.this.responseLength) {
                                throw new IOException("Response exceeds buffer size");
                            }
                            byte[] buf = new byte[avail];
                            int n = in.read(buf, 0, buf.length);
                            if (n < 0) {
                                throw new IOException("End of stream");
                            }
                            // read may return fewer bytes than available reported, so only the
                            // bytes actually read are kept.
                            if (n < buf.length) {
                                byte[] part = new byte[n];
                                System.arraycopy(buf, 0, part, 0, n);
                                buf = part;
                            }
                            System.arraycopy(buf, 0, title.this.responseBuffer, title.this.responseLength, buf.length);
                            title.this.responseLength = buf.length + title.this.responseLength;
                            if (title.this.connState == 1) {
                                // Only this chunk is searched for CRLF. The reply is taken to end
                                // with CRLF, so the last two bytes are dropped, while line breaks
                                // inside a multi-line reply stay in response for the exports to
                                // split.
                                if (new String(buf, 0, buf.length).indexOf("\r\n") != -1) {
                                    title.this.response = new String(title.this.responseBuffer, 0, title.this.responseLength - 2);
                                    synchronized (title.this) {
                                        title.this.notifyAll();
                                    }
                                } else {
                                    // No line end yet: the bytes stay in the buffer, and the next
                                    // chunk may complete the reply.
                                    Log.d("Socket2", buf.length + ":READ-NG");
                                }
                            } else {
                                // Image mode, which also covers the idle state 5. Once more than
                                // 30 bytes have arrived, the first 30 serve as the header.
                                if (30 < title.this.responseLength) {
                                    String header = new String(title.this.responseBuffer, 0, 30);
                                    if (header.startsWith("SE ")) {
                                        title.this.response = "NG";
                                    } else if (title.this.imageLength == 0) {
                                        // Space-separated token 4 is the image byte count, and the
                                        // image starts where "BM6" first appears in the header.
                                        // For example, length 1000 at offset 40 makes the reply
                                        // complete once responseLength reaches 1040. A non-numeric
                                        // token 4 throws and ends this reader.
                                        String[] result = header.split(" ", 0);
                                        if (4 < result.length) {
                                            int len = Integer.parseInt(result[4]);
                                            int off = header.indexOf("BM6");
                                            // Rejects a non-positive length, a header without the
                                            // marker, or an image that could not fit in the buffer
                                            // after its offset.
                                            if (len <= 0 || off < 0 || len > title.this.responseBuffer.length - off) {
                                                title.this.response = "NG";
                                            } else {
                                                title.this.imageLength = len;
                                                title.this.imageOffset = off;
                                                Log.d("Socket3", title.this.imageLength + ":" + title.this.imageOffset);
                                            }
                                        }
                                    }
                                    // Runs on every chunk until the buffer holds offset plus
                                    // length bytes; only then is the image cut out and decoded.
                                    if (!"NG".equals(title.this.response) && title.this.responseLength >= title.this.imageLength + title.this.imageOffset) {
                                        byte[] rBuf = new byte[title.this.imageLength];
                                        System.arraycopy(title.this.responseBuffer, title.this.imageOffset, rBuf, 0, title.this.imageLength);
                                        title.this.bitmap = BitmapFactory.decodeByteArray(rBuf, 0, title.this.imageLength);
                                        // No bitmap, e.g. from a header too short to give the
                                        // length, is no image.
                                        title.this.response = title.this.bitmap != null ? "OK" : "NG";
                                        Log.d("Socket4", title.this.responseLength + ":" + title.this.imageOffset);
                                    }
                                } else if (3 < title.this.responseLength) {
                                    String prefix = new String(title.this.responseBuffer, 0, 3);
                                    if (prefix.equals("SE ")) {
                                        title.this.response = "NG";
                                    }
                                    Log.d("Socket5", title.this.responseLength + ":" + prefix);
                                }
                                // Wakes the waiter only once a verdict exists; otherwise the
                                // reader keeps collecting.
                                if (title.this.response != "") {
                                    synchronized (title.this) {
                                        title.this.notifyAll();
                                    }
                                }
                            }
                        } else {
                            // Nothing available; polling resumes after a short pause.
                            Thread.sleep(10);
                        }
                    }
                } catch (Exception e) {
                    // The stream failed or the socket was closed. connState keeps its value, so
                    // the next sendCommand times out and starts a new reader.
                    Log.d("Socket5", e.getLocalizedMessage());
                    Log.d("Socket6", "Connection Closed");
                }
            } catch (Exception e) {
                // Resolving or connecting failed. connState stays 0, so commands fail at once
                // until something starts a new reader.
                Log.d("Socket7", e.getLocalizedMessage());
            }
        }
    }

    /**
     * Sends cmd as one line and waits up to 2500 ms for the reader to post a reply. It returns
     * false when response became non-empty, which still includes "NG" or a reply with a no-data
     * marker. It returns true without sending when connState is 0. After a timeout or interruption
     * it closes the socket, waits 100 ms and starts a new reader, so a later command may find a
     * fresh connection.
     */
    public final boolean sendCommand(String cmd, int mode) {
        if (this.connState == 0) {
            return true;
        }
        // The mode is set before sending so the reader classifies this reply's bytes correctly.
        // response and the byte count are cleared so leftovers from an earlier reply cannot count.
        this.connState = mode;
        this.response = "";
        this.responseLength = 0;
        Log.d("Send", "-" + cmd + "-");
        try {
            this.writer.println(cmd);
            Thread.sleep(0);
            // wait releases the monitor, and the reader's notifyAll on this instance ends it
            // early. A reply posted before the wait begins is only noticed after the full 2500 ms,
            // because response is checked after the wait.
            synchronized (this) {
                try {
                    wait(2500);
                } catch (InterruptedException e) {
                    System.out.println(e);
                }
            }
            // A reply arrived, so this counts as success even if its content is an error marker.
            if (this.response != "") {
                return false;
            }
            // No reply in time: the connection is rebuilt and the command is reported as failed.
            try {
                closeConnection();
                Thread.sleep(100);
                this.worker = new Thread(new SocketReader());
                this.worker.start();
                return true;
            } catch (InterruptedException e2) {
                e2.printStackTrace();
                return true;
            }
        } catch (InterruptedException e3) {
            e3.printStackTrace();
            if (this.response != "") {
                return false;
            }
            try {
                closeConnection();
                Thread.sleep(100);
                this.worker = new Thread(new SocketReader());
                this.worker.start();
                return true;
            } catch (InterruptedException e4) {
                e4.printStackTrace();
                return true;
            }
        } catch (Throwable th) {
            // Any other failure, for example from println, takes the same rebuild path.
            if (this.response != "") {
                return false;
            }
            try {
                closeConnection();
                Thread.sleep(100);
                this.worker = new Thread(new SocketReader());
                this.worker.start();
                return true;
            } catch (InterruptedException e5) {
                e5.printStackTrace();
                return true;
            }
        }
    }

    /**
     * Does nothing when connState is already 0. Setting it to 0 first makes later sendCommand
     * calls fail fast, and closing the socket ends the reader loop through its exception path.
     */
    public final void closeConnection() {
        Log.d("TITLE", "com_Stop " + this.connState);
        try {
            if (this.connState != 0) {
                this.connState = 0;
                socket.shutdownInput();
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the connection and kind from the intent, starts the reader, and fills the list. Kinds
     * 0 to 2 fill it from set_tbl.txt here; kinds 3 and 4 use loadTable, and kind 5 uses
     * loadArcList.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_2_title);
        Intent intent = getIntent();
        this.retNo = intent.getIntExtra("ret_no", 0);
        this.port = intent.getIntExtra("port_no", 0);
        this.ipAddress = intent.getStringExtra("addr_no");
        this.password = intent.getStringExtra("pass_no");
        this.modelNo = intent.getStringExtra("model_no");
        this.serialNo = intent.getStringExtra("serial_no");
        // Kinds 3 and 4 keep their fixed maxima; the other kinds take "max_no", defaulting to 0.
        if (this.retNo < 3 || this.retNo == 5) {
            this.maxCounts[this.retNo] = intent.getIntExtra("max_no", 0);
        }
        Log.d("TITLE", "DNO:" + this.retNo + " IP:" + this.ipAddress);
        // Title string by kind: 0 uses button_n1, 1 button_n2, 2 button_n6, 3 button_n4, 4
        // button_n5 and any other kind button_n3. The maximum follows in parentheses.
        setTitle(getString(this.retNo != 0 ? this.retNo != 1 ? this.retNo != 2 ? this.retNo != 3 ? this.retNo != 4 ? R.string.button_n3 : R.string.button_n5 : R.string.button_n4 : R.string.button_n6 : R.string.button_n2 : R.string.button_n1) + " (" + this.maxCounts[this.retNo] + ")");
        ((ListView) findViewById(R.id.listView2)).setOnItemClickListener(this.itemClickListener);
        ((ListView) findViewById(R.id.listView2)).setOnTouchListener(this.touchListener);
        ((ListView) findViewById(R.id.listView2)).setOnScrollListener(this.scrollListener);
        this.nfcHelper = new NfcHelper(getApplicationContext());
        // The reader connects in the background, so a command sent before it finishes fails
        // without being sent.
        this.worker = new Thread(new SocketReader());
        this.worker.start();
        // Shared CSV files go to a folder named after the app in external storage; the working
        // files stay in the app's private files directory.
        this.exportDir = Environment.getExternalStorageDirectory().getPath() + "/" + getString(R.string.app_name);
        this.baseDir = getFilesDir().getPath() + "/";
        // Default next record when set_tbl.txt cannot be read.
        this.rowCount = 1;
        if (this.retNo == 0) {
            String dir = this.baseDir + "set_tbl.txt";
            BufferedReader br = null;
            try {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(dir), "utf-8"));
                String rowText;
                int rowNo = 1;
                // S124 layout: lines holding "SE LD" and lines beginning with "LD 0" become rows,
                // and all other lines are skipped.
                if (this.modelNo.contains("S124")) {
                    for (String line = br.readLine(); line != null; line = br.readLine()) {
                        if (line.indexOf("SE LD") >= 0) {
                            // Blank row for a record without data; the row number still advances,
                            // so positions stay aligned with record numbers.
                            rowText = String.format(getText(R.string.label_1).toString(), rowNo, " ", " ");
                        } else if (line.indexOf("LD 0") == 0) {
                            String[] elements = line.split(" ", 0);
                            // Token 2 is split on "/" and its three parts are reversed into
                            // year/month/day order, then token 3 is appended.
                            String[] ymd = elements[2].split("/", 0);
                            rowText = String.format(getText(R.string.label_3).toString(), rowNo, ymd[2] + "/" + ymd[1] + "/" + ymd[0] + " " + elements[3]);
                        } else {
                            continue;
                        }
                        this.listItems.add(Html.fromHtml(rowText));
                        rowNo++;
                    }
                } else {
                    // Each record with data spans a fixed number of lines, 6 for S185 and 4
                    // otherwise, while an "SE LD" record is a single line. index counts only the
                    // non-SE lines. With 4 lines per record, the lines at index 1, 5 and 9 start
                    // records and become rows.
                    int sumDataIndex = this.modelNo.contains("S185") ? 6 : 4;
                    int index = 1;
                    for (String line = br.readLine(); line != null; line = br.readLine()) {
                        if (line.indexOf("SE LD") >= 0) {
                            this.listItems.add(Html.fromHtml(String.format(getText(R.string.label_1).toString(), rowNo, " ", " ")));
                            rowNo++;
                        } else {
                            if (index % sumDataIndex == 1) {
                                Log.d("TEST", line);
                                String[] elements = line.split(" ", 0);
                                String[] ymd = elements[2].split("/", 0);
                                // label_1 takes the reordered date with time and token 8 as its
                                // values.
                                this.listItems.add(Html.fromHtml(String.format(getText(R.string.label_1).toString(), rowNo, ymd[2] + "/" + ymd[1] + "/" + ymd[0] + " " + elements[3], elements[8])));
                                rowNo++;
                            }
                            index++;
                        }
                    }
                }
                // The adapter wraps listItems itself, so later appends show after
                // notifyDataSetChanged.
                this.adapter = new ArrayAdapter<>(this, R.layout.layout_title, this.listItems);
                ((ListView) findViewById(R.id.listView2)).setAdapter(this.adapter);
                // One past the last row, so load-more continues with the next record number.
                this.rowCount = rowNo;
                try {
                    br.close();
                } catch (IOException e) {
                }
            } catch (IOException e2) {
                // An unreadable file leaves the list without an adapter and rowCount at 1.
                try {
                    if (br != null) br.close();
                } catch (IOException e3) {
                }
            } catch (Throwable th) {
                try {
                    br.close();
                } catch (IOException e4) {
                }
                throw th;
            }
        } else if (this.retNo == 1) {
            // Kind 1 uses the same grouping as the non-S124 kind-0 layout. "SE ER" marks a
            // one-line empty record, and label_2 shows only date and time.
            String dir2 = this.baseDir + "set_tbl.txt";
            BufferedReader br2 = null;
            try {
                br2 = new BufferedReader(new InputStreamReader(new FileInputStream(dir2), "utf-8"));
                int index2 = 1;
                int rowNo2 = 1;
                int sumDataIndex2 = this.modelNo.contains("S185") ? 6 : 4;
                for (String line = br2.readLine(); line != null; line = br2.readLine()) {
                    if (line.indexOf("SE ER") >= 0) {
                        this.listItems.add(Html.fromHtml(String.format(getText(R.string.label_2).toString(), rowNo2, " ")));
                        rowNo2++;
                    } else {
                        if (index2 % sumDataIndex2 == 1) {
                            String[] elements = line.split(" ", 0);
                            String[] ymd = elements[2].split("/", 0);
                            this.listItems.add(Html.fromHtml(String.format(getText(R.string.label_2).toString(), rowNo2, ymd[2] + "/" + ymd[1] + "/" + ymd[0] + " " + elements[3])));
                            rowNo2++;
                        }
                        index2++;
                    }
                }
                this.adapter = new ArrayAdapter<>(this, R.layout.layout_title, this.listItems);
                ((ListView) findViewById(R.id.listView2)).setAdapter(this.adapter);
                this.rowCount = rowNo2;
                try {
                    br2.close();
                } catch (IOException e5) {
                }
            } catch (IOException e6) {
                try {
                    if (br2 != null) br2.close();
                } catch (IOException e7) {
                }
            } catch (Throwable th2) {
                try {
                    br2.close();
                } catch (IOException e8) {
                }
                throw th2;
            }
        } else if (this.retNo == 2) {
            // Kind 2 has one line per record. "SE CD" lines become blank rows. Other lines carry a
            // 14-character timestamp as token 4, cut 4+2+2 into year/month/day and 2+2+2 into
            // hour:minute:second.
            String dir3 = this.baseDir + "set_tbl.txt";
            BufferedReader br3 = null;
            try {
                br3 = new BufferedReader(new InputStreamReader(new FileInputStream(dir3), "utf-8"));
                int rowNo3 = 1;
                for (String line = br3.readLine(); line != null; line = br3.readLine()) {
                    if (line.indexOf("SE CD") >= 0) {
                        this.listItems.add(Html.fromHtml(String.format(getText(R.string.label_2).toString(), rowNo3, " ")));
                        rowNo3++;
                    } else {
                        String[] elements = line.split(" ", 0);
                        String ymdHMS = elements[4];
                        this.listItems.add(Html.fromHtml(String.format(getText(R.string.label_2).toString(), rowNo3, ymdHMS.substring(0, 4) + "/" + ymdHMS.substring(4, 6) + "/" + ymdHMS.substring(6, 8) + "  " + ymdHMS.substring(8, 10) + ":" + ymdHMS.substring(10, 12) + ":" + ymdHMS.substring(12, 14))));
                        rowNo3++;
                    }
                }
                this.adapter = new ArrayAdapter<>(this, R.layout.layout_title, this.listItems);
                ((ListView) findViewById(R.id.listView2)).setAdapter(this.adapter);
                this.rowCount = rowNo3;
                try {
                    br3.close();
                } catch (IOException e9) {
                }
            } catch (IOException e10) {
                try {
                    if (br3 != null) br3.close();
                } catch (IOException e11) {
                }
            } catch (Throwable th3) {
                try {
                    br3.close();
                } catch (IOException e12) {
                }
                throw th3;
            }
        } else if (this.retNo != 5) {
            // Kinds 3 and 4 share loadTable; kind 5 falls to loadArcList.
            loadTable();
        } else {
            loadArcList();
        }
    }

    /**
     * NFC foreground dispatch is active only while this screen is resumed; tags scanned meanwhile
     * arrive through onNewIntent.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d("TITLE", "N)onPause");
        this.nfcHelper.disableForegroundDispatch(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("TITLE", "N)onResume");
        this.nfcHelper.enableForegroundDispatch(this, getClass());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The socket is static: left open, the next screen's reader would overwrite it.
        closeConnection();
    }

    /**
     * Reads the type of a first NDEF record in the scanned tag's messages. Unless that type is
     * "U", it writes one text record holding password followed by "****", tagged with the Japanese
     * language code. A dialog appears when the write succeeds. A tag without NDEF messages keeps
     * an empty type and is written too.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("TITLE", "N)onNewIntent");
        String type = "";
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra("android.nfc.extra.NDEF_MESSAGES");
        if (rawMsgs != null) {
            int i = 0;
            while (true) {
                if (i >= rawMsgs.length) {
                    break;
                }
                NdefRecord[] records = ((NdefMessage) rawMsgs[i]).getRecords();
                if (records.length > 0) {
                    type = new String(records[0].getType());
                }
                if (type != "") {
                    break;
                }
                i++;
            }
        }
        if (!"U".equals(type)) {
            Tag tag = intent.getParcelableExtra("android.nfc.extra.TAG");
            ArrayList<NdefRecord> records2 = new ArrayList<>();
            Log.d("TITLE", "Password=****");
            NdefRecord[] recordArray;
            try {
                records2.add(new NdefTextRecord(this.password + "****", Locale.JAPANESE.getLanguage(), true).toNdefRecord());
                recordArray = records2.toArray(new NdefRecord[records2.size()]);
            } catch (FormatException e) {
                // A failure building the record is rethrown unchecked and so is not handled on
                // this screen.
                throw new RuntimeException(e);
            }
            this.nfcHelper.writeTag(tag, new NdefMessage(recordArray), new NfcHelper.WriteCallback() {
                @Override
                public void onError(String message, Throwable throwable) {
                    Log.d("TITLE", "N)NG :" + message);
                }

                @Override
                public void onSuccess() {
                    new AlertDialog.Builder(title.this).setTitle("unlock!").setPositiveButton("OK", null).create().show();
                }
            });
        }
    }

    /**
     * A release without a sideways drag goes to the list's own touch handling, so item clicks
     * still work. A release after a drag of more than 10 px sideways runs checkScrollStopped. If
     * the top row did not move, that also marks the list end, and up to 20 more rows are fetched.
     * If the list moved, a pending list-end flag is only cleared. The release is consumed whenever
     * the flag was set.
     */
    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (!title.this.scrolled) {
                    Log.d("Touch", "Move:" + event.getX());
                    return v.onTouchEvent(event);
                }
                boolean stopped = title.this.checkScrollStopped(true);
                if (title.this.atListEnd) {
                    if (!title.this.loading) {
                        title.this.loading = true;
                        // Fetch up to 20 further rows from the device; stop on a send error
                        if (stopped) {
                            // With rowCount 95 and a maximum of 100, end becomes 101, so records
                            // 95 to 100 are requested. With rowCount 10, records 10 to 29 are
                            // requested.
                            int rowNo = title.this.rowCount;
                            int end = rowNo + 20;
                            if (title.this.maxCounts[title.this.retNo] < end) {
                                end = title.this.maxCounts[title.this.retNo] + 1;
                            }
                            int i = rowNo;
                            // cancelled is set by an item click and stops the batch. A send
                            // failure ends the batch, and the rows added so far are shown and
                            // counted, so the next batch starts at the row that failed.
                            for (; i < end && !title.this.cancelled; i++) {
                                // Each branch formats the record number for its kind and adds a
                                // blank row for a no-data reply. Otherwise it builds the row from
                                // the same fields onCreate or loadTable use. These requests run on
                                // the thread delivering touch events, and each can wait up to 2500
                                // ms.
                                if (title.this.retNo == 0) {
                                    if (title.this.sendCommand(String.format("LD %05d", i), 1)) {
                                        break;
                                    } else if (title.this.response.indexOf("SE LD") >= 0) {
                                        title.this.listItems.add(Html.fromHtml(String.format(title.this.getText(R.string.label_1).toString(), i, " ", " ")));
                                    } else {
                                        String[] elements = title.this.response.split(" ", 0);
                                        String[] ymd = elements[2].split("/", 0);
                                        // String.format ignores arguments the chosen label does
                                        // not use, so token 8 is passed for both labels.
                                        title.this.listItems.add(Html.fromHtml(String.format(title.this.getText(title.this.modelNo.contains("S124") ? R.string.label_3 : R.string.label_1).toString(), i, ymd[2] + "/" + ymd[1] + "/" + ymd[0] + " " + elements[3], elements[8])));
                                    }
                                } else if (title.this.retNo == 1) {
                                    if (title.this.sendCommand(String.format("ER %04d", i), 1)) {
                                        break;
                                    } else if (title.this.response.indexOf("SE ER") >= 0) {
                                        title.this.listItems.add(Html.fromHtml(String.format(title.this.getText(R.string.label_2).toString(), i, " ")));
                                    } else {
                                        String[] elements = title.this.response.split(" ", 0);
                                        String[] ymd = elements[2].split("/", 0);
                                        title.this.listItems.add(Html.fromHtml(String.format(title.this.getText(R.string.label_2).toString(), i, ymd[2] + "/" + ymd[1] + "/" + ymd[0] + " " + elements[3])));
                                    }
                                } else if (title.this.retNo == 2) {
                                    if (title.this.sendCommand(String.format("CD C %04d D", i), 1)) {
                                        break;
                                    } else if (title.this.response.indexOf("SE CD") >= 0) {
                                        title.this.listItems.add(Html.fromHtml(String.format(title.this.getText(R.string.label_2).toString(), i, " ")));
                                    } else {
                                        Log.d("DATA1", title.this.response);
                                        // Token 4 is the same 14-character timestamp read from
                                        // set_tbl.txt for kind 2.
                                        String ymdHMS = title.this.response.split(" ", 0)[4];
                                        title.this.listItems.add(Html.fromHtml(String.format(title.this.getText(R.string.label_2).toString(), i, ymdHMS.substring(0, 4) + "/" + ymdHMS.substring(4, 6) + "/" + ymdHMS.substring(6, 8) + "  " + ymdHMS.substring(8, 10) + ":" + ymdHMS.substring(10, 12) + ":" + ymdHMS.substring(12, 14))));
                                    }
                                } else if (title.this.retNo == 3) {
                                    if (title.this.sendCommand(String.format("NC R FUS %03d N", i), 1)) {
                                        break;
                                    } else {
                                        // Newlines are removed before splitting; tokens 5 onward
                                        // form the row text, and fewer than 6 tokens give a blank
                                        // row.
                                        title.this.response = title.this.response.replace("\n", "");
                                        String[] elements = title.this.response.split(" ", 0);
                                        if (elements.length < 6) {
                                            title.this.listItems.add(Html.fromHtml(String.format(title.this.getText(R.string.label_2).toString(), i, " ")));
                                        } else {
                                            String rowText = elements[5];
                                            int field = 6;
                                            while (field < elements.length) {
                                                rowText = rowText + " " + elements[field];
                                                field++;
                                            }
                                            title.this.listItems.add(Html.fromHtml(String.format(title.this.getText(R.string.label_2).toString(), i, rowText)));
                                        }
                                    }
                                } else if (title.this.retNo == 5) {
                                    if (title.this.sendCommand(String.format("AD %04d", i), 1)) {
                                        break;
                                    } else if (title.this.response.indexOf("SE AD") >= 0) {
                                        title.this.listItems.add(Html.fromHtml(String.format(title.this.getText(R.string.label_2).toString(), i, " ")));
                                    } else {
                                        String[] elements = title.this.response.split(" ", 0);
                                        String[] ymd = elements[2].split("/", 0);
                                        title.this.listItems.add(Html.fromHtml(String.format(title.this.getText(R.string.label_2).toString(), i, ymd[2] + "/" + ymd[1] + "/" + ymd[0] + " " + elements[3])));
                                    }
                                } else if (title.this.sendCommand(String.format("NC R HEA %03d N", i), 1)) {
                                    break;
                                } else {
                                    title.this.response = title.this.response.replace("\n", "");
                                    String[] elements = title.this.response.split(" ", 0);
                                    if (elements.length < 6) {
                                        title.this.listItems.add(Html.fromHtml(String.format(title.this.getText(R.string.label_2).toString(), i, " ")));
                                    } else {
                                        String rowText = elements[5];
                                        int field = 6;
                                        while (field < elements.length) {
                                            rowText = rowText + " " + elements[field];
                                            field++;
                                        }
                                        title.this.listItems.add(Html.fromHtml(String.format(title.this.getText(R.string.label_2).toString(), i, rowText)));
                                    }
                                }
                            }
                            title.this.adapter.notifyDataSetChanged();
                            title.this.rowCount = i;
                        }
                        // Cleared whether or not rows were fetched, so the next batch needs the
                        // end condition again.
                        title.this.atListEnd = false;
                        title.this.loading = false;
                    }
                    return true;
                }
            }
            // Start of a gesture: any earlier drag is forgotten, x is remembered, and the current
            // top offset is stored for the check on release.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                title.this.scrolled = false;
                title.this.touchDownX = event.getX();
                Log.d("Touch", "DOWN:" + event.getX());
                title.this.checkScrollStopped(false);
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                Log.d("Touch", "MOVE:" + event.getX());
                // A 10 px dead zone on either side separates a tap from a sideways drag.
                if (event.getX() < title.this.touchDownX - 10.0d || title.this.touchDownX + 10.0d < event.getX()) {
                    title.this.scrolled = true;
                }
            }
            // Returning false lets the list keep its normal scrolling and click handling.
            return false;
        }
    };
    public AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        @TargetApi(21)
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The end is reached when the last adapter position is visible and that row's bottom
            // lies inside the list's bottom padding. The flag is only set here; the touch listener
            // clears it.
            if (view.getChildCount() != 0 && view.getLastVisiblePosition() == totalItemCount - 1 && view.getChildAt(view.getChildCount() - 1).getBottom() <= view.getBottom() - view.getPaddingBottom()) {
                Log.d("Scroll", "End");
                title.this.atListEnd = true;
            }
        }
    };
    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
            Log.d("TITLE", "[Click]");
            // Ignored while another click's fetch runs, or when there is no connection to fetch
            // over.
            if (title.this.busy || title.this.connState == 0) {
                return;
            }
            // Stops any running load-more batch, and stays set until this click's task finishes.
            title.this.cancelled = true;
            title.this.busy = true;
            title.this.selectedIndex = index;
            // Image fetches for kind 2 show a spinner, which doInBackground dismisses after both
            // images.
            if (title.this.retNo == 2) {
                title.showLoading(title.this);
            }
            // Drops the first 8 characters of the row text for kind 0 and the first 7 for other
            // kinds.
            title.this.dayData = ((Spanned) adapterView.getItemAtPosition(index)).toString().substring(title.this.retNo == 0 ? 8 : 7);
            new AsyncTask<Void, Void, String>() {
                @Override
                public String doInBackground(Void... params) {
                    String ret = "Failed!";
                    try {
                        Log.d("TITLE", "[Click]" + title.this.retNo + "_" + title.this.selectedIndex + "_" + title.this.dayData);
                        boolean err;
                        // Rows start at record 1 and continue consecutively, so position p holds
                        // record p + 1.
                        int i = title.this.selectedIndex + 1;
                        // Kinds 0, 1 and 5 save the record reply; kind 2 saves two images; kind 3
                        // saves a fusion record; any other kind saves a heater record.
                        if (title.this.retNo == 0 || title.this.retNo == 1) {
                            err = title.this.saveSeRecord(title.this.retNo, i);
                        } else if (title.this.retNo == 2) {
                            err = title.this.saveArcImages(i, "img_x.png", "img_y.png");
                            title.this.progressDialog.dismiss();
                        } else if (title.this.retNo == 3) {
                            err = title.this.saveFusionRecord(i, title.this.dayData);
                        } else if (title.this.retNo == 5) {
                            err = title.this.saveSeRecord(title.this.retNo, i);
                        } else {
                            err = title.this.saveHeaterRecord(i, title.this.dayData);
                        }
                        // On failure the screen stays open with its connection.
                        if (err) {
                            ret = "Send error!";
                        } else {
                            // The connection is closed before leaving, so this screen's reader
                            // ends before it finishes.
                            title.this.closeConnection();
                            Log.d("TITLE", "[Click]" + title.this.retNo + "[No]" + i);
                            // Next screen by kind: 0 opens history_splice, 1 history_error, 2
                            // image, 3 table_fusion, 5 history_arc and any other kind
                            // table_heater. All get the same extras; kind 2 also gets day_data.
                            Intent nextScreen = title.this.retNo == 0 ? new Intent(title.this, history_splice.class) : title.this.retNo == 1 ? new Intent(title.this, history_error.class) : title.this.retNo == 2 ? new Intent(title.this, image.class) : title.this.retNo == 3 ? new Intent(title.this, table_fusion.class) : title.this.retNo == 5 ? new Intent(title.this, history_arc.class) : new Intent(title.this, table_heater.class);
                            nextScreen.putExtra("ret_no", title.this.retNo);
                            nextScreen.putExtra("tbl_no", i);
                            nextScreen.putExtra("max_no", title.this.maxCounts[title.this.retNo]);
                            nextScreen.putExtra("port_no", title.this.port);
                            nextScreen.putExtra("addr_no", title.this.ipAddress);
                            nextScreen.putExtra("pass_no", title.this.password);
                            nextScreen.putExtra("model_no", title.this.modelNo);
                            nextScreen.putExtra("serial_no", title.this.serialNo);
                            if (title.this.retNo == 2) {
                                nextScreen.putExtra("day_data", title.this.dayData);
                            }
                            title.this.startActivity(nextScreen);
                            title.this.finish();
                            ret = "Success!";
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                    }
                    // An index error while building a request leaves "Failed!" here; the value is
                    // only logged.
                    return ret;
                }

                @Override
                public void onPostExecute(String status) {
                    Log.d("TITLE", "TEST:" + status);
                    title.this.busy = false;
                    // A fetch that failed leaves the screen open, so load-more works again.
                    title.this.cancelled = false;
                }
            }.execute();
        }
    };

    /**
     * Creates a spinner that a touch outside cannot dismiss and stores it in progressDialog, so
     * another thread can dismiss it later.
     */
    public static void showLoading(title activity) {
        activity.progressDialog = new ProgressDialog(activity);
        activity.progressDialog.setCanceledOnTouchOutside(false);
        activity.progressDialog.setMessage("Loading...");
        activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        activity.progressDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_title, menu);
        // The share menu is shown only for kinds 0, 1 and 5, the kinds with a CSV export.
        return this.retNo < 2 || this.retNo == 5;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes any open connection before finishing; super still handles the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.connState != 0) {
                closeConnection();
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu actions need an idle screen and a connection, because the export talks to the
        // device.
        if (this.busy || this.connState == 0) {
            return true;
        }
        if (item.getItemId() == R.id.action_share) {
            // On API 23 and later, both storage permissions must already be granted (0 is
            // PERMISSION_GRANTED); otherwise the item does nothing. No permission is requested
            // here.
            if (Build.VERSION.SDK_INT >= 23 && (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0 || ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != 0)) {
                return true;
            }
            // The second exists check catches a mkdir that failed.
            File dir = new File(this.exportDir);
            if (!dir.exists()) {
                dir.mkdir();
                if (!dir.exists()) {
                    return true;
                }
            }
            // A confirmation dialog leads to a date picker opened at today. Choosing a date runs
            // the search and the export on a new thread while a spinner shows.
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle(getText(R.string.msg_6)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Calendar cal = Calendar.getInstance();
                    new DatePickerDialog(title.this, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                            // DatePicker months start at 0, hence the +1 in both strings.
                            title.this.exportDate = String.format("%02d/%02d/%04d", dayOfMonth, month + 1, year);
                            title.this.dateKey = String.format("%04d%02d%02d", year, month + 1, dayOfMonth);
                            title.showLoading(title.this);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Stays 0 when the list is too short to search or no sample
                                    // was earlier or later.
                                    int exCount = 0;
                                    title.this.currentNo = title.this.maxCounts[title.this.retNo];
                                    int tblCount = title.this.maxCounts[title.this.retNo];
                                    // One tenth of the record count is the first sampling step;
                                    // for example, 1000 records give 100.
                                    int intInterval = tblCount / 10;
                                    // Narrow down the range of table numbers recorded on the chosen date
                                    search:
                                    if (tblCount >= 100) {
                                        // The search, like the exports, relies on lower record
                                        // numbers carrying later dates. With 1000 records the
                                        // samples are 1, 101, …, 801 and 1000. If samples 1 to 301
                                        // are later and 401 is earlier, startIndex is 4 and
                                        // endIndex 5, so the range is 301 to 401. Its width of 100
                                        // is under 200, so the export starts at 401.
                                        title.this.scanRows(1, tblCount, intInterval);
                                        Log.d("Tbl_Data", "S:" + title.this.startIndex + " E:" + title.this.endIndex);
                                        // If even the highest sampled number is later than the
                                        // date, or record 1 is already earlier, no record can
                                        // carry it, and nothing is exported.
                                        if (title.this.startIndex == 10 || title.this.endIndex == 1) {
                                            exCount = -1;
                                        } else if (title.this.startIndex != 0 || title.this.endIndex != 0) {
                                            // Reached only when some sample was earlier or later;
                                            // if both indices stayed 0, the whole range is
                                            // exported. With only earlier samples, the range runs
                                            // from record 1 to the first earlier sample. Under 200
                                            // records it is exported directly; otherwise it is
                                            // resampled with a tenth of its width.
                                            if (title.this.startIndex == 0) {
                                                title.this.currentNo = title.this.tableNos[title.this.endIndex - 1];
                                                int interval = title.this.currentNo - 1;
                                                if (interval < 200) {
                                                    exCount = 1;
                                                    break search;
                                                }
                                                title.this.scanRows(1, title.this.currentNo, interval / 10);
                                            }
                                            // These checks are not exclusive. Each reads the
                                            // indices left by the previous resample, so one pass
                                            // can narrow the range more than once.
                                            if (title.this.endIndex == 0) {
                                                int start = title.this.tableNos[title.this.startIndex - 1];
                                                title.this.currentNo = title.this.maxCounts[title.this.retNo];
                                                int interval = title.this.currentNo - start;
                                                if (interval < 200) {
                                                    exCount = 1;
                                                    break search;
                                                }
                                                title.this.scanRows(start, title.this.currentNo, interval / 10);
                                            }
                                            // Date lies between two samples: the export starts at
                                            // the earlier-dated end, or the range is resampled.
                                            if (title.this.startIndex != 0 && title.this.endIndex != 0) {
                                                int start = title.this.tableNos[title.this.startIndex - 1];
                                                title.this.currentNo = title.this.tableNos[title.this.endIndex - 1];
                                                int interval = title.this.currentNo - start;
                                                if (interval < 200) {
                                                    exCount = 1;
                                                    break search;
                                                }
                                                title.this.scanRows(start, title.this.currentNo, interval / 10);
                                            }
                                            // After resampling, the same no-record test applies.
                                            // Otherwise currentNo is set from whichever indices
                                            // the last sample run produced.
                                            if (title.this.startIndex == 10 || title.this.endIndex == 1) {
                                                exCount = -1;
                                            } else {
                                                if (title.this.startIndex != 0 || title.this.endIndex != 0) {
                                                    if (title.this.startIndex == 0) {
                                                        title.this.currentNo = title.this.tableNos[title.this.endIndex - 1];
                                                    }
                                                    if (title.this.endIndex == 0) {
                                                        title.this.currentNo = title.this.maxCounts[title.this.retNo];
                                                    }
                                                    if (title.this.startIndex != 0 && title.this.endIndex != 0) {
                                                        title.this.currentNo = title.this.tableNos[title.this.endIndex - 1];
                                                    }
                                                }
                                                exCount = 1;
                                            }
                                        }
                                    }
                                    title.this.exportResult = exCount;
                                    Log.d("Test", "D:" + title.this.currentNo + " R:" + title.this.exportResult);
                                    // For -1 the posted Runnable only dismisses the spinner.
                                    if (title.this.exportResult != -1) {
                                        // No narrowing: the export counts down from the kind's
                                        // maximum.
                                        if (title.this.exportResult == 0) {
                                            title.this.currentNo = title.this.maxCounts[title.this.retNo];
                                        }
                                        // Kind 0 writes splice history and kind 1 failure data;
                                        // any other kind, in practice 5 since only 0, 1 and 5 show
                                        // the menu, writes arc-check history.
                                        if (title.this.retNo == 0) {
                                            title.this.exportFileName = "SpliceHistoryList.csv";
                                            title.this.exportSpliceCsv("SpliceHistoryList.csv");
                                            title.this.exportTitle = "Splice History List";
                                        } else if (title.this.retNo == 1) {
                                            title.this.exportFileName = "FailureDataList.csv";
                                            title.this.exportFailureCsv("FailureDataList.csv");
                                            title.this.exportTitle = "Failure Data List";
                                        } else {
                                            title.this.exportFileName = "ArcCheckHistoryList.csv";
                                            title.this.exportArcCheckCsv("ArcCheckHistoryList.csv");
                                            title.this.exportTitle = "Arc Check History List";
                                        }
                                    }
                                    // Dismissing the dialog and starting the chooser must happen
                                    // on the UI thread.
                                    title.this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            title.this.progressDialog.dismiss();
                                            if (title.this.exportResult != -1) {
                                                String body = title.this.exportTitle;
                                                Intent sendIntent = new Intent("android.intent.action.SEND_MULTIPLE");
                                                sendIntent.setType("*/*");
                                                sendIntent.putExtra("android.intent.extra.SUBJECT", body);
                                                sendIntent.putExtra("android.intent.extra.TEXT", body + " is attached.");
                                                // If the CSV could not be created, the chooser still
                                                // opens, with an empty attachment list.
                                                File fl = new File(title.this.exportDir, title.this.exportFileName);
                                                ArrayList<Uri> uris = new ArrayList<>();
                                                if (fl.exists()) {
                                                    Uri u;
                                                    // From API 24 the file is shared through the
                                                    // FileProvider authority package name + ".provider";
                                                    // older versions pass a file URI.
                                                    if (Build.VERSION.SDK_INT >= 24) {
                                                        u = FileProvider.getUriForFile(title.this, title.this.getApplicationContext().getPackageName() + ".provider", fl);
                                                    } else {
                                                        u = Uri.fromFile(fl);
                                                    }
                                                    uris.add(u);
                                                }
                                                sendIntent.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);
                                                title.this.startActivity(Intent.createChooser(sendIntent, title.this.getText(R.string.msg_5).toString()));
                                            }
                                        }
                                    });
                                }
                            }).start();
                        }
                    }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
                }
            }).setNegativeButton("Cancel", null).show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Samples ten records spread evenly from start to end and stores each one's date sign against
     * dateKey. For example, start 301, end 801 and interval 50 sample 301, 351, …, 701 and 801.
     * endIndex becomes the 1-based position of the first sample dated before dateKey and
     * startIndex that of the last sample dated after it, each 0 when none. It uses dataFormats, so
     * only kinds 0, 1 and 5 can be scanned.
     */
    public void scanRows(int start, int end, int interval) {
        this.startIndex = 0;
        this.endIndex = 0;
        this.tableNos[0] = start;
        this.tableNos[9] = end;
        for (int i = 1; i <= 8; i++) {
            this.tableNos[i] = (i * interval) + start;
        }
        for (int i = 0; i < 10; i++) {
            int result = 0;
            // Only a reply without the kind's no-data marker is compared; failed sends and empty
            // records count as 0 and move neither index.
            if (!sendCommand(String.format(this.dataFormats[this.retNo], this.tableNos[i]), 1) && this.response.indexOf(this.seMarkers[this.retNo]) < 0) {
                String date = this.response.split(" ", 0)[2];
                // Token 2's three "/" parts are reversed into year, month and day and compared as
                // text with the eight-digit dateKey.
                result = (date.split("/", 0)[2] + date.split("/", 0)[1] + date.split("/", 0)[0]).compareTo(this.dateKey);
            }
            this.dateResults[i] = result;
            Log.d(this.dateKey, "No:" + this.tableNos[i] + " RET:" + this.dateResults[i]);
            if (this.dateResults[i] < 0 && this.endIndex == 0) {
                this.endIndex = i + 1;
            }
            if (this.dateResults[i] > 0) {
                this.startIndex = i + 1;
            }
        }
    }

    /**
     * Writes the chosen day's splice records to exportDir/fl_name, walking record numbers from
     * currentNo down to 1. A reply dated earlier than dateKey is skipped, an equal date is
     * written, and the first later date ends the walk, so output runs from higher to lower
     * numbers. A send failure also ends the walk. S179 and models other than S124 get one wide row
     * per record; S124 gets a labelled block per record.
     */
    public void exportSpliceCsv(String fl_name) {
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(this.exportDir, fl_name)), "utf-8"));
            String strCamma = "";
            if (this.modelNo.contains("S179")) {
                int index = 0;
                while (index < spliceHeaders.length - 1) {
                    strCamma = strCamma + spliceHeaders[index] + ",";
                    index++;
                }
                // Header cells are joined with commas and no trailing comma.
                bw.write(strCamma + spliceHeaders[index] + "\n");
                for (int i = this.currentNo; i > 0; i--) {
                    if (!sendCommand(String.format("LD %05d", i), 1)) {
                        if (this.response.indexOf("SE LD") >= 0) {
                        } else {
                            String[] rowData = this.response.split("\r\n", 0);
                            String[] values = rowData[0].split(" ", 0);
                            String[] dates = values[2].split("/", 0);
                            int compareValue = (dates[2] + dates[1] + dates[0]).compareTo(this.dateKey);
                            if (compareValue != 0) {
                                if (compareValue > 0) {
                                    break;
                                }
                            } else {
                                // Token 14 is the splice result; the text "NULL" is written as "No
                                // Error".
                                String eMessage = values[14];
                                if (eMessage.equals("NULL")) {
                                    eMessage = "No Error";
                                }
                                bw.write(values[1] + "," + values[15] + "," + values[7] + "," + (dates[2] + "/" + dates[1] + "/" + dates[0]) + " " + values[3] + "," + values[4] + "," + values[5] + "," + rowData[1] + "," + rowData[2] + "," + rowData[3] + "," + values[12] + "," + values[13] + "," + values[8] + "," + values[6] + "," + values[9] + "," + values[10] + "," + values[11] + "," + eMessage + "," + this.modelNo + "," + this.serialNo + "\n");
                            }
                        }
                    } else {
                        break;
                    }
                }
            } else if (!this.modelNo.contains("S124")) {
                int index2 = 0;
                while (index2 < extendedSpliceHeaders.length - 1) {
                    strCamma = strCamma + extendedSpliceHeaders[index2] + ",";
                    index2++;
                }
                bw.write(strCamma + extendedSpliceHeaders[index2] + "\n");
                for (int i = this.currentNo; i > 0; i--) {
                    if (!sendCommand(String.format("LD %05d", i), 1)) {
                        String[] rowData2 = this.response.split("\r\n", 0);
                        // Here a no-data reply is skipped only when it also has fewer than three
                        // lines.
                        if (this.response.indexOf("SE LD") >= 0 && rowData2.length < 3) {
                        } else {
                            String[] values2 = rowData2[0].split(" ", 0);
                            String[] dates2 = values2[2].split("/", 0);
                            int compareValue2 = (dates2[2] + dates2[1] + dates2[0]).compareTo(this.dateKey);
                            if (compareValue2 != 0) {
                                if (compareValue2 > 0) {
                                    break;
                                }
                            } else {
                                String eMessage2 = values2[21];
                                if (eMessage2.equals("NULL")) {
                                    eMessage2 = "No Error";
                                }
                                bw.write(values2[1] + "," + values2[23] + "," + values2[24] + "," + values2[7] + "," + (dates2[2] + "/" + dates2[1] + "/" + dates2[0]) + " " + values2[3] + "," + values2[4] + "," + values2[5] + "," + rowData2[1] + "," + rowData2[2] + "," + rowData2[3] + "," + rowData2[4] + "," + rowData2[5] + "," + values2[22] + "," + values2[12] + "," + values2[13] + "," + values2[8] + "," + values2[14] + "," + values2[15] + "," + values2[6] + "," + values2[9] + "," + values2[10] + "," + values2[11] + "," + values2[20] + "," + values2[16] + "," + values2[17] + "," + values2[18] + "," + values2[19] + "," + eMessage2 + "," + this.modelNo + "," + this.serialNo + "\n");
                            }
                        }
                    } else {
                        break;
                    }
                }
            } else {
                // S124 writes no header row at the top of the file; each matching record gets its
                // own labelled block and fiber table.
                for (int i = this.currentNo; i > 0; i--) {
                    if (!sendCommand(String.format("LD %05d", i), 1)) {
                        if (this.response.indexOf("SE LD") < 0) {
                            String[] rowData3 = this.response.split("\r\n", 0);
                            int remNum = rowData3.length - 4;
                            String[] values3 = rowData3[0].split(" ", 0);
                            String[] ymd = values3[2].split("/", 0);
                            int compareValue3 = (ymd[2] + ymd[1] + ymd[0]).compareTo(this.dateKey);
                            if (compareValue3 != 0) {
                                if (compareValue3 > 0) {
                                    break;
                                }
                            } else {
                                // Each label row gets five empty fields appended, giving the seven
                                // columns of the fiber table below.
                                bw.write(seriesS124Headers[0] + "," + values3[1] + ",,,,,\n");
                                bw.write(seriesS124Headers[1] + "," + values3[9] + ",,,,,\n");
                                bw.write(seriesS124Headers[2] + "," + values3[10] + ",,,,,\n");
                                bw.write(seriesS124Headers[3] + "," + values3[6] + ",,,,,\n");
                                bw.write(seriesS124Headers[4] + "," + (ymd[2] + "/" + ymd[1] + "/" + ymd[0]) + " " + values3[3] + ",,,,,\n");
                                bw.write(seriesS124Headers[5] + "," + values3[4] + ",,,,,\n");
                                bw.write(seriesS124Headers[6] + "," + values3[5] + ",,,,,\n");
                                bw.write(seriesS124Headers[7] + "," + rowData3[remNum + 1] + ",,,,,\n");
                                bw.write(seriesS124Headers[8] + "," + rowData3[remNum + 2] + ",,,,,\n");
                                bw.write(seriesS124Headers[9] + "," + rowData3[remNum + 3] + ",,,,,\n");
                                bw.write(seriesS124Headers[10] + "," + values3[7] + ",,,,,\n");
                                bw.write(seriesS124Headers[11] + "," + values3[8] + ",,,,,\n");
                                bw.write(seriesS124Headers[12] + "," + this.modelNo + ",,,,,\n");
                                bw.write(seriesS124Headers[13] + "," + this.serialNo + ",,,,,\n");
                                bw.write(spliceSummaryHeader + "\n");
                                // One row per fiber line: the fiber number, then that line's
                                // tokens 1 to 6.
                                for (int fiber = 1; fiber <= remNum; fiber++) {
                                    String[] detailValues = rowData3[fiber].split(" ", 0);
                                    bw.write(fiber + "," + detailValues[1] + "," + detailValues[2] + "," + detailValues[3] + "," + detailValues[4] + "," + detailValues[5] + "," + detailValues[6] + "\n");
                                }
                            }
                        }
                    } else {
                        // In this branch a send failure closes the file and returns at once.
                        try {
                            bw.close();
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                }
            }
            try {
                bw.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        } catch (IOException e3) {
            // A failure opening or writing the file is logged, and whatever was written stays for
            // the share step.
            e3.printStackTrace();
            try {
                if (bw != null) bw.close();
            } catch (IOException e4) {
                e4.printStackTrace();
            }
        } catch (Throwable th) {
            // Other errors are rethrown after closing the writer.
            try {
                bw.close();
            } catch (IOException e5) {
                e5.printStackTrace();
            }
            throw th;
        }
    }

    /**
     * Same walk and date rule as exportSpliceCsv, using ER commands. S185 writes
     * errorExtendedHeaders columns, with five text lines per reply; other models write
     * errorHeaders columns, with three.
     */
    public void exportFailureCsv(String fl_name) {
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(this.exportDir, fl_name)), "utf-8"));
            String strCamma2 = "";
            if (this.modelNo.contains("S185")) {
                int index = 0;
                while (index < errorExtendedHeaders.length - 1) {
                    strCamma2 = strCamma2 + errorExtendedHeaders[index] + ",";
                    index++;
                }
                bw.write(strCamma2 + errorExtendedHeaders[index] + "\n");
                for (int i = this.currentNo; i > 0; i--) {
                    if (sendCommand(String.format("ER %04d", i), 1)) {
                        break;
                    }
                    if (this.response.indexOf("SE ER") >= 0) {
                    } else {
                        String[] rowData = this.response.split("\r\n", 0);
                        String[] values = rowData[0].split(" ", 0);
                        String[] dates = values[2].split("/", 0);
                        int compareValue = (dates[2] + dates[1] + dates[0]).compareTo(this.dateKey);
                        if (compareValue != 0) {
                            if (compareValue > 0) {
                                break;
                            }
                        } else {
                            bw.write(values[1] + "," + values[10] + "," + values[11] + "," + values[6] + "," + (dates[2] + "/" + dates[1] + "/" + dates[0]) + " " + values[3] + "," + values[4] + "," + values[5] + "," + rowData[1] + "," + rowData[2] + "," + rowData[3] + "," + rowData[4] + "," + rowData[5] + "," + values[9] + "," + values[7] + "," + values[8] + "," + this.modelNo + "," + this.serialNo + "\n");
                        }
                    }
                }
            } else {
                int index2 = 0;
                while (index2 < this.errorHeaders.length - 1) {
                    strCamma2 = strCamma2 + this.errorHeaders[index2] + ",";
                    index2++;
                }
                bw.write(strCamma2 + this.errorHeaders[index2] + "\n");
                for (int i = this.currentNo; i > 0; i--) {
                    if (sendCommand(String.format("ER %04d", i), 1)) {
                        break;
                    }
                    if (this.response.indexOf("SE ER") >= 0) {
                    } else {
                        String[] rowData2 = this.response.split("\r\n", 0);
                        String[] values2 = rowData2[0].split(" ", 0);
                        String[] dates2 = values2[2].split("/", 0);
                        int compareValue2 = (dates2[2] + dates2[1] + dates2[0]).compareTo(this.dateKey);
                        if (compareValue2 != 0) {
                            if (compareValue2 > 0) {
                                break;
                            }
                        } else {
                            // Same mapping with three text lines, and tokens 7, 8 and 9 in header
                            // order: code, info, firmware.
                            bw.write(values2[1] + "," + values2[10] + "," + values2[11] + "," + values2[6] + "," + (dates2[2] + "/" + dates2[1] + "/" + dates2[0]) + " " + values2[3] + "," + values2[4] + "," + values2[5] + "," + rowData2[1] + "," + rowData2[2] + "," + rowData2[3] + "," + values2[7] + "," + values2[8] + "," + values2[9] + "," + this.modelNo + "," + this.serialNo + "\n");
                        }
                    }
                }
            }
            try {
                bw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (IOException e2) {
            e2.printStackTrace();
            try {
                if (bw != null) bw.close();
            } catch (IOException e3) {
                e3.printStackTrace();
            }
        } catch (Throwable th) {
            try {
                bw.close();
            } catch (IOException e4) {
                e4.printStackTrace();
            }
            throw th;
        }
    }

    /**
     * Same walk and date rule as exportSpliceCsv, using AD commands. S124 writes one row per
     * record with per-attempt groups under arcTestHeaders; other models write arcHeaders columns.
     */
    public void exportArcCheckCsv(String fl_name) {
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(this.exportDir, fl_name)), "utf-8"));
            String strCamma2 = "";
            if (this.modelNo.contains("S124")) {
                int index = 0;
                while (index < arcTestHeaders.length - 1) {
                    strCamma2 = strCamma2 + arcTestHeaders[index] + ",";
                    index++;
                }
                bw.write(strCamma2 + arcTestHeaders[index] + "\n");
                for (int i = this.currentNo; i > 0; i--) {
                    if (sendCommand(String.format("AD %04d", i), 1)) {
                        break;
                    } else if (this.response.indexOf("SE AD") >= 0) {
                    } else {
                        String[] rowData = this.response.split("\r\n", 0);
                        int remNum = rowData.length - 2;
                        String[] values = rowData[0].split(" ", 0);
                        String[] dates = values[2].split("/", 0);
                        int compareValue = (dates[2] + dates[1] + dates[0]).compareTo(this.dateKey);
                        if (compareValue != 0) {
                            if (compareValue > 0) {
                                break;
                            }
                        } else {
                            String strCamma3 = values[1] + "," + values[10] + "," + values[11] + "," + values[6] + "," + (dates[2] + "/" + dates[1] + "/" + dates[0]) + " " + values[3] + "," + values[4] + "," + values[5] + "," + rowData[remNum + 1] + "," + values[7] + "," + values[8] + "," + values[9] + "," + this.modelNo + "," + this.serialNo;
                            // Each attempt appends its tokens 1 to 3. Rows from replies with fewer
                            // than 12 attempts end with fewer columns than the header.
                            for (int z = 1; z <= remNum; z++) {
                                String[] detailValues = rowData[z].split(" ", 0);
                                strCamma3 = strCamma3 + "," + detailValues[1] + "," + detailValues[2] + "," + detailValues[3];
                            }
                            bw.write(strCamma3 + "\n");
                        }
                    }
                }
            } else {
                int index2 = 0;
                while (index2 < arcHeaders.length - 1) {
                    strCamma2 = strCamma2 + arcHeaders[index2] + ",";
                    index2++;
                }
                bw.write(strCamma2 + arcHeaders[index2] + "\n");
                for (int i = this.currentNo; i > 0; i--) {
                    if (sendCommand(String.format("AD %04d", i), 1)) {
                        break;
                    } else if (this.response.indexOf("SE AD") >= 0) {
                    } else {
                        String[] rowData2 = this.response.split("\r\n", 0);
                        String[] values2 = rowData2[0].split(" ", 0);
                        String[] dates2 = values2[2].split("/", 0);
                        int compareValue2 = (dates2[2] + dates2[1] + dates2[0]).compareTo(this.dateKey);
                        if (compareValue2 != 0) {
                            if (compareValue2 > 0) {
                                break;
                            }
                        } else {
                            bw.write(values2[1] + "," + values2[12] + "," + values2[13] + "," + values2[6] + "," + (dates2[2] + "/" + dates2[1] + "/" + dates2[0]) + " " + values2[3] + "," + values2[4] + "," + values2[5] + "," + rowData2[1] + "," + values2[7] + "," + values2[8] + "," + values2[11] + "," + values2[9] + "," + values2[10] + "," + this.modelNo + "," + this.serialNo + "\n");
                        }
                    }
                }
            }
            try {
                bw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (IOException e2) {
            e2.printStackTrace();
            try {
                if (bw != null) bw.close();
            } catch (IOException e3) {
                e3.printStackTrace();
            }
        } catch (Throwable th) {
            try {
                bw.close();
            } catch (IOException e4) {
                e4.printStackTrace();
            }
            throw th;
        }
    }

    public boolean checkScrollStopped(boolean flag) {
        // Compares only the first visible child's top offset: flag false stores it at touch down,
        // and flag true compares against it on release.
        // A list without rows has its top at 0.
        View first = ((ListView) findViewById(R.id.listView2)).getChildAt(0);
        int currentTop = first == null ? 0 : Math.abs(first.getTop());
        if (!flag) {
            this.listTop = currentTop;
        } else {
            Log.d("LIST", "NO:" + this.listTop + ":" + currentTop);
            // An unchanged top also marks the list end, so a sideways drag that leaves the list in
            // place starts a load in the touch listener.
            if (this.listTop == currentTop) {
                this.atListEnd = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Requests one image in mode 2 and saves it to fl as PNG when the reply decoded. It returns
     * true only when sending failed; an "NG" reply returns false and writes no file. Clearing
     * imageLength and imageOffset first makes the reader parse this reply's header afresh.
     */
    public final boolean downloadImage(String cmd, File fl) {
        this.imageLength = 0;
        this.imageOffset = 0;
        if (sendCommand(cmd, 2)) {
            return true;
        }
        if (this.response.equals("OK")) {
            try {
                FileOutputStream fos = new FileOutputStream(fl);
                this.bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Deletes the previous image files first, so no earlier image remains when a request fails. It
     * then fetches the X and Y images of record no, requesting Y only if sending X succeeded.
     * Returns true with no connection or on a send failure.
     */
    public boolean saveArcImages(int no, String fileNameX, String fileNameY) {
        if (this.connState == 0) {
            return true;
        }
        File flX = new File(this.baseDir, fileNameX);
        File flY = new File(this.baseDir, fileNameY);
        if (flX.exists()) {
            flX.delete();
        }
        if (flY.exists()) {
            flY.delete();
        }
        if (downloadImage(String.format("CD C %04d X", no), flX) || downloadImage(String.format("CD C %04d Y", no), flY)) {
            return true;
        }
        return false;
    }

    /**
     * Saves a heater record in two requests. The ALL_HEATER reply goes through sendAndSave into
     * 1set_tbl_fh.txt. Then set_tbl_fh.txt gets the record number, strDate and the "I" reply line.
     * Returns false only when both replies arrived.
     */
    public boolean saveHeaterRecord(int no, String strDate) {
        boolean errFlag = true;
        // A failure here returns before set_tbl_fh.txt is touched.
        if (sendAndSave(1, "PC R %03d ALL_HEATER", no)) {
            return true;
        }
        String dir = this.baseDir + "set_tbl_fh.txt";
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dir), "utf-8"));
            bw.write(no + "\n");
            bw.write(strDate + "\n");
            // The file keeps its number and date lines even when this request fails, and errFlag
            // then stays true.
            if (!sendCommand(String.format("NC R HEA %03d I", no), 1)) {
                bw.write(this.response.replace("\n", "") + "\n");
                errFlag = false;
            }
            try {
                bw.close();
            } catch (IOException e) {
            }
        } catch (IOException e2) {
            try {
                bw.close();
            } catch (IOException e3) {
            }
        } catch (Throwable th) {
            try {
                bw.close();
            } catch (IOException e4) {
            }
            throw th;
        }
        return errFlag;
    }

    /**
     * Same as saveHeaterRecord but for fusion records. The "R" reply is only requested after the
     * "L" reply has arrived.
     */
    public boolean saveFusionRecord(int no, String strDate) {
        boolean errFlag = true;
        if (sendAndSave(1, "PC R %03d ALL_FUSION", no)) {
            return true;
        }
        String dir = this.baseDir + "set_tbl_fh.txt";
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dir), "utf-8"));
            bw.write(no + "\n");
            bw.write(strDate + "\n");
            // Lines follow the number and date: the "L" reply, then the "R" reply; errFlag clears
            // only when both arrive.
            if (!sendCommand(String.format("NC R FUS %03d L", no), 1)) {
                bw.write(this.response.replace("\n", "") + "\n");
                if (!sendCommand(String.format("NC R FUS %03d R", no), 1)) {
                    bw.write(this.response.replace("\n", "") + "\n");
                    errFlag = false;
                }
            }
            try {
                bw.close();
            } catch (IOException e) {
            }
        } catch (IOException e2) {
            try {
                bw.close();
            } catch (IOException e3) {
            }
        } catch (Throwable th) {
            try {
                bw.close();
            } catch (IOException e4) {
            }
            throw th;
        }
        return errFlag;
    }

    /**
     * Requests record no of the given kind and overwrites set_tbl_se.txt with the reply plus CRLF.
     * A reply holding the kind's no-data marker is still written but returns true, like a send
     * failure.
     */
    public boolean saveSeRecord(int kind, int no) {
        String dir = this.baseDir + "set_tbl_se.txt";
        boolean errFlag = true;
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dir), "utf-8"));
            if (!sendCommand(String.format(this.dataFormats[kind], no), 1)) {
                bw.write(this.response + "\r\n");
                if (this.response.indexOf(this.seMarkers[kind]) == -1) {
                    errFlag = false;
                }
            }
            try {
                bw.close();
            } catch (IOException e) {
            }
        } catch (IOException e2) {
            try {
                bw.close();
            } catch (IOException e3) {
            }
        } catch (Throwable th) {
            try {
                bw.close();
            } catch (IOException e4) {
            }
            throw th;
        }
        return errFlag;
    }

    /**
     * fileNo 1 treats strCmd as a format taking one integer: "PC R %03d ALL_FUSION" with 7 becomes
     * "PC R 007 ALL_FUSION". Other values send strCmd unchanged. The reply is stripped of newlines
     * and the ALL_ tokens, then overwrites baseDir + fileNo + "set_tbl_fh.txt", which is
     * "1set_tbl_fh.txt" for 1. Returns true on a send or write failure.
     */
    public boolean sendAndSave(int fileNo, String strCmd, int no) {
        String cmd;
        if (fileNo == 1) {
            cmd = String.format(strCmd, no);
        } else {
            cmd = strCmd;
        }
        if (sendCommand(cmd, 1)) {
            return true;
        }
        this.response = this.response.replace("\n", "");
        this.response = this.response.replace(" ALL_FUSION", "");
        this.response = this.response.replace(" ALL_HEATER", "");
        String fileName = this.baseDir + fileNo + "set_tbl_fh.txt";
        Log.d("FILE", fileName);
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), "utf-8"));
            bw.write(this.response + "\r\n");
            try {
                bw.close();
            } catch (IOException e) {
            }
            return false;
        } catch (IOException e2) {
            try {
                bw.close();
            } catch (IOException e3) {
            }
            return true;
        } catch (Throwable th) {
            try {
                bw.close();
            } catch (IOException e4) {
            }
            return true;
        }
    }

    /**
     * Builds the kind-5 list from set_tbl.txt. For S179, each record with data spans two lines and
     * only the first of each pair becomes a row, while "SE AD" lines are one-line blank records.
     * Other models take lines beginning with "AD 0" as records and skip the rest. Dates are
     * reordered to year/month/day with the time appended, and rowCount ends one past the last row.
     */
    public void loadArcList() {
        String fileName = this.baseDir + "set_tbl.txt";
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "utf-8"));
            int rowNo = 1;
            if (this.modelNo.contains("S179")) {
                int index = 1;
                for (String line = br.readLine(); line != null; line = br.readLine()) {
                    if (line.indexOf("SE AD") >= 0) {
                        this.listItems.add(Html.fromHtml(String.format(getText(R.string.label_2).toString(), rowNo, " ")));
                        rowNo++;
                    } else {
                        if (index % 2 == 1) {
                            String[] elements = line.split(" ", 0);
                            String[] ymd = elements[2].split("/", 0);
                            this.listItems.add(Html.fromHtml(String.format(getText(R.string.label_2).toString(), rowNo, ymd[2] + "/" + ymd[1] + "/" + ymd[0] + " " + elements[3])));
                            rowNo++;
                        }
                        index++;
                    }
                }
            } else {
                // Lines that are neither a no-data marker nor a record start are detail lines and
                // add no row.
                for (String line = br.readLine(); line != null; line = br.readLine()) {
                    if (line.indexOf("SE AD") >= 0) {
                        this.listItems.add(Html.fromHtml(String.format(getText(R.string.label_2).toString(), rowNo, " ")));
                        rowNo++;
                    } else if (line.indexOf("AD 0") == 0) {
                        String[] elements = line.split(" ", 0);
                        String[] ymd = elements[2].split("/", 0);
                        this.listItems.add(Html.fromHtml(String.format(getText(R.string.label_2).toString(), rowNo, ymd[2] + "/" + ymd[1] + "/" + ymd[0] + " " + elements[3])));
                        rowNo++;
                    }
                }
            }
            this.adapter = new ArrayAdapter<>(this, R.layout.layout_title, this.listItems);
            ((ListView) findViewById(R.id.listView2)).setAdapter(this.adapter);
            this.rowCount = rowNo;
            try {
                br.close();
            } catch (IOException e) {
            }
        } catch (IOException e2) {
            try {
                if (br != null) br.close();
            } catch (IOException e3) {
            }
        } catch (Throwable th) {
            try {
                br.close();
            } catch (IOException e4) {
            }
            throw th;
        }
    }

    /**
     * Builds the kind-3 or kind-4 list, in which every line of set_tbl.txt is one record. Lines
     * with at least six space-separated tokens show tokens 5 onward joined by single spaces, so "a
     * b c d e f g" shows "f g". Shorter lines give a blank row but still take a row number.
     */
    public void loadTable() {
        String dir = this.baseDir + "set_tbl.txt";
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(dir), "utf-8"));
            int rowNo = 1;
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                String[] elements = line.split(" ", 0);
                Log.d("CNT", "MAX:" + elements.length);
                int field = 6;
                if (elements.length < 6) {
                    this.listItems.add(Html.fromHtml(String.format(getText(R.string.label_2).toString(), rowNo, " ")));
                } else {
                    String rowText = elements[5];
                    while (field < elements.length) {
                        rowText = rowText + " " + elements[field];
                        field++;
                    }
                    this.listItems.add(Html.fromHtml(String.format(getText(R.string.label_2).toString(), rowNo, rowText)));
                }
                rowNo++;
            }
            this.adapter = new ArrayAdapter<>(this, R.layout.layout_title, this.listItems);
            ((ListView) findViewById(R.id.listView2)).setAdapter(this.adapter);
            this.rowCount = rowNo;
            try {
                br.close();
            } catch (IOException e) {
            }
        } catch (IOException e2) {
            try {
                if (br != null) br.close();
            } catch (IOException e3) {
            }
        } catch (Throwable th) {
            try {
                br.close();
            } catch (IOException e4) {
            }
            throw th;
        }
    }
}
