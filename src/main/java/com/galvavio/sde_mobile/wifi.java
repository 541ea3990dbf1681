/*
 * Relays jobs between a remote relay service and a device reached over one long-lived TCP socket.
 * A timer task polls the relay for a command string and dispatches it to an export, capture or
 * firmware job. Each job talks to the device through sendCommand, which writes one request and
 * waits on this activity until the SocketReceiver thread stores the reply in the shared response,
 * photo and imageBuffer fields. Most jobs wipe the ZIP work folder, fill it with CSV and PNG
 * files, zip it flat, upload it and then send an end marker. Parameter exports need loadParameters
 * to fill the in-memory item table before buildCsvRow reads it.
 */
package com.galvavio.sde_mobile;

import androidx.appcompat.app.AppCompatActivity;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The activity is both the shared state and the lock. The receiver thread, the timer task and the
 * static helpers all read and write its public fields, and sendCommand waits on this instance
 * while SocketReceiver notifies it. The static helpers take the activity as owner so they reach
 * those same fields.
 */
public class wifi extends AppCompatActivity {

    /**
     * Target of the device socket that SocketReceiver opens; set once from the launching intent in
     * onCreate.
     */
    public int socketPort;
    public String ipAddress = "";
    public String password = "";

    /**
     * Static, so instance code and the static helpers reach the same open device socket and the
     * same in-memory parameter table. SocketReceiver replaces clientSocket each time it
     * reconnects.
     */
    public static Socket clientSocket;
    public static SQLiteDatabase database;

    /**
     * photo holds the last bitmap decoded in capture modes 2 and 3. photoFile is where the mode 3
     * branch and the CL job write and read that image.
     */
    public Bitmap photo;
    public File photoFile;

    /**
     * All three are fixed in onCreate. workDir is wiped and rebuilt by ensureWorkDir before each
     * job, and zipDirectory packs its plain files into zipPath for upload.
     */
    public String storageDir = "";
    public String workDir = "";
    public String zipPath = "";

    /**
     * The timer runs pollTask repeatedly. Cancelling the timer in onKeyDown is what stops the
     * relay polling.
     */
    public PollTask pollTask = null;
    public Timer pollTimer = null;

    /**
     * Both wrap the same socket output. commandWriter auto-flushes each println, so every text
     * command leaves as one line. commandStream carries the raw firmware bytes in uploadFirmware.
     */
    public PrintWriter commandWriter;
    public OutputStream commandStream;

    public String modelNo = "";
    /**
     * Static because the static helpers copy it into every CSV they write, next to modelNo.
     */
    public static String serialNumber = "";

    /**
     * polling makes PollTask.run return at once while a job is still running. pmListed is set by
     * PI ALL_PM and cleared by the other program exports; while it is set, a QQ F or QQ H request
     * is built with kind "P".
     */
    public boolean polling = false;
    public boolean pmListed = false;

    /**
     * 0 means no connection and 5 means connected and idle. The values 1, 2 and 3 tell
     * SocketReceiver how to treat incoming bytes: a text line, a capture with a text header, or a
     * raw capture. sendCommand sets it to the reception argument before writing.
     */
    public int connectionState = 0;

    /**
     * Relay endpoint: requestLine and downloadFile use remotePort, while sendRemoteRequest and
     * uploadFile use monitorPort. remoteRoot prefixes every remote path. firmwareVersion is
     * reported back after a firmware update.
     */
    public String hostAddress = "";
    public int remotePort;
    public int monitorPort;
    public String remoteRoot = "";
    public String firmwareVersion = "";
    public String tempFilePath = "";

    /**
     * Paging state for splice records. totalCount comes from the last LD NUM reply and pageIndex
     * is the zero-based page. lastCount is the highest record number that exportSpliceCsv walks
     * down from.
     */
    public int pageSize = 100;
    public int totalCount = 0;
    public int pageIndex = 0;
    public int lastCount = 0;

    /**
     * Fixed-capacity receive area for capture modes 2 and 3. receivedBytes is its fill level, and
     * sendCommand resets it to 0 before every command.
     */
    public byte[] imageBuffer = new byte[820000];
    public int imageLength;
    public int imageOffset;
    /**
     * imageLength and imageOffset describe the image inside a mode 2 reply; saveCapture zeroes
     * them so the next header is parsed again.
     */
    public int receivedBytes = 0;
    public Thread receiverThread;
    /**
     * response stays null until a full reply is in, and sendCommand and waitForResponse both test
     * it for null. partialResponse accumulates mode 1 text across reads until it ends with CR LF.
     */
    public String response = "";
    public String partialResponse = "";

    /**
     * Row produced by buildCsvRow in title mode, where nothing is written to disk and the caller
     * copies the row into its own file.
     */
    public String lastLine = "";

    /**
     * Labels for the one-record-per-block layout in exportSpliceCsv, which reads indices 0 to 13
     * only.
     */
    public String[] spliceLabels = {"No.", "Before Images", "After Images", "Arc Count", "Date", "Temperature[deg.C]",
            "Pressure[hPa]", "Program Name", "Left Fiber", "Right Fiber", "Arc Power", "Arc Comp.", "Model", "Serial",
            ""};
    public String fiberHeader = "Fiber No.,Estimated Loss[dB],Left Angle[deg],Right Angle[deg],"
            + "Axis Offset[um],Gap[um],Splice Result";

    /**
     * Reads the connection and relay settings from the intent, sets up the storage paths, starts
     * the receiver thread, creates the parameter table and starts polling. The receiver connects
     * in the background, so commands sent before connectionState reaches 5 fail at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_2_wifi);

        Intent intent = getIntent();
        socketPort = intent.getIntExtra("port_no", 0);
        ipAddress = intent.getStringExtra("addr_no");
        password = intent.getStringExtra("pass_no");
        modelNo = intent.getStringExtra("model_no");
        serialNumber = intent.getStringExtra("serial_no");

        Log.d("WIFI", "[IP]" + ipAddress + " [PORT]" + socketPort + " [PAS]" +
                "****" + ":" + modelNo + ":" + serialNumber);

        hostAddress = intent.getStringExtra("wf_pi_no");
        remotePort = intent.getIntExtra("wf_nport_no", 0);
        monitorPort = intent.getIntExtra("wf_mport_no", 0);
        remoteRoot = intent.getStringExtra("wf_remote_no");
        // ver_no must be present: a missing extra gives null, and the replace call then throws and
        // aborts onCreate.
        firmwareVersion = intent.getStringExtra("ver_no").replace("*", " ");


        Log.d("WIFI", "[IP]" + hostAddress + " [PORT]" + remotePort + " [PORT]" + monitorPort + " [No]" + remoteRoot + " Ver:" + firmwareVersion);

        setTitle(getString(R.string.button_n8) + " (" + remoteRoot + ")");

        // storageDir becomes the external storage root plus the app name and a trailing slash. The
        // other paths are built by simple concatenation, for example storageDir + "ZIP".
        String appDir = Environment.getExternalStorageDirectory().getPath();
        String appName = getString(R.string.app_name);
        appDir += "/" + appName + "/";
        storageDir = appDir;
        getFilesDir().getPath();
        Log.d("-----gdPath",appDir);

        workDir = storageDir + "ZIP";
        zipPath = storageDir + "zip.zip";

        photoFile = new File(storageDir, "test.png");

        // Started before the table and the timer exist, so the connection attempt runs while setup
        // continues.
        receiverThread = new Thread(new SocketReceiver());
        receiverThread.start();

        // Passing null creates an in-memory database. Its only table holds one row per parameter:
        // name, digit count, min, max and unit, all stored as text.
        database = SQLiteDatabase.create(null);

        database.execSQL("create table mytable (" + "name" + " text, " + "digit" + " text, "
                          + "min"   + " text, " + "max"   + " text, " + "unit"  + " text);");

        // Timer(true) runs on a daemon thread. The first poll comes after 500 ms and the next ones
        // follow 300 ms after each run ends.
        pollTask = new PollTask();
        pollTimer = new Timer(true);
        pollTimer.schedule(pollTask, 500, 300);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    /**
     * On Back, clears the parameter table, closes the socket only when connectionState says one is
     * open, and stops the poll timer before finishing. The key event is still passed to the
     * superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
           try {
                database.delete("mytable", null, null);

                if (connectionState != 0) {
                    clientSocket.shutdownInput();
                    clientSocket.close();
                }

                pollTimer.cancel();
            } catch (IOException e) {
                e.printStackTrace();
            }

            finish();
        }

        return super.onKeyDown(keyCode, event);

    }

    /**
     * Connects to the device and loops forever, reading whatever bytes are available. It
     * interprets them by connectionState, stores the result in the shared fields and wakes any
     * thread waiting in sendCommand. Any exception ends the thread, and sendCommand or
     * uploadFirmware later starts a new one.
     */
    public class SocketReceiver implements Runnable {

        @Override
        public void run() {
            try {
                InetAddress serverAddr = InetAddress.getByName(ipAddress);

                Log.d("Socket0", connectionState + ":Connecting to the server");

                // Blocks until connected. Until then connectionState keeps its old value, so
                // sendCommand returns failure at once while it is 0.
                clientSocket = new Socket(serverAddr, socketPort);

                Log.d("Socket1", connectionState + ":Connecting");

                try {

                    commandWriter = new PrintWriter(clientSocket.getOutputStream(), true);
                    commandStream = clientSocket.getOutputStream();
                    InputStream inputStream = clientSocket.getInputStream();

                    // Marks the link as up and idle. Bytes that arrive while the state is 5 are
                    // read and dropped, because no branch below handles that value.
                    connectionState = 0x05;

                    // Polls available() and sleeps 10 ms when nothing is pending, so the thread
                    // never blocks in read and sees state changes between chunks.
                    while (true) {

                        if (inputStream.available() != 0) {

                            Log.d("---XXXXX1-wifi","XXXXX1");

                            // Reads exactly what is already buffered. One reply can therefore
                            // arrive over several passes, which is why each mode accumulates.
                            int len = inputStream.available();
                            byte[] buf = new byte[len];

                            len = inputStream.read(buf, 0, len);

                            if (connectionState == 0x01) {
                                Log.d("---XXXXX2-wifi","XXXXX2");

                                String temp = new String(buf, 0, len);

                                partialResponse = partialResponse + temp;

                                // A reply counts as complete only when the text collected so far
                                // ends with CR LF. For example "AD NUM 3" followed by CR LF gives
                                // response "AD NUM 3" with the two-byte ending removed.
                                if (partialResponse.endsWith("\r\n")) {
                                    response = partialResponse.substring(0, partialResponse.length() - 2);

                                    Log.d("MSocket2--Wifi", len + "READ-OK:" + response);

                                    // A reply containing "SE UP" ends the connection: the state
                                    // drops to 0 and the thread exits without notifying, so the
                                    // waiting sendCommand times out and reconnects.
                                    if (response.indexOf("SE UP") != -1) {
                                        Log.d("Socket2", "SE UP");

                                        connectionState = 0;
                                        clientSocket.close();
                                        return;
                                    }
                                }
                            } else if (connectionState == 0x02) {

                                Log.d("---XXXXX3-wifi","XXXXX3");

                                // Mode 2 appends every chunk to imageBuffer. The first 30 bytes
                                // carry a text header, and an "SE " prefix there turns the reply
                                // into NG.
                                System.arraycopy(buf, 0, imageBuffer, receivedBytes, len);
                                receivedBytes += len;

                                // With 30 bytes or fewer only the error prefix can be checked, and
                                // only once more than 3 bytes are in.
                                if (30 >= receivedBytes) {

                                    if (3 < receivedBytes) {

                                        Log.d("---XXXXX4-wifi","XXXXX4");

                                        String head = new String(imageBuffer, 0, 3);

                                        if (head.equals("SE ")) {
                                            response = "NG";
                                        }

                                        Log.d("Socket5--wifi", receivedBytes + ":" + head);
                                    }
                                } else {

                                    // Once past 30 bytes the header is split on spaces. Its fifth
                                    // word is the image length and the position of "BM6" is where
                                    // the image starts. These are parsed only while imageLength is
                                    // still 0, so the first complete header wins.
                                    String head = new String(imageBuffer, 0, 30);

                                    if (head.startsWith("SE ")) {

                                        response = "NG";

                                    } else {
                                        if (imageLength == 0) {
                                            String[] words = head.split(" ", 0);
                                            if (4 < words.length) {
                                                imageLength = Integer.parseInt(words[4]);
                                                imageOffset = head.indexOf("BM6");

                                                Log.d("Socket3", imageLength + ":" + imageOffset);
                                            }

                                        }
                                    }

                                    // Example: length 1000 with "BM6" at index 20 completes once
                                    // 1020 bytes are in; bytes 20 to 1019 are then decoded. Before
                                    // any header is parsed, length and offset are both 0, so this
                                    // test passes on the first chunk and decodes an empty array.
                                    if (receivedBytes >= (imageLength + imageOffset)) {

                                        byte[] file = new byte[imageLength];

                                        System.arraycopy(imageBuffer, imageOffset, file, 0, imageLength);

                                        photo = BitmapFactory.decodeByteArray(file, 0, imageLength);

                                        response = photo != null ? "OK" : "NG";

                                        Log.d("Socket4--wifi", receivedBytes + ":" + imageOffset);

                                    }
                                }
                            } else if (connectionState == 0x03) {

                                Log.d("---XXXXX5-wifi","XXXXX5");

                                // Mode 3 has no text header. While nothing has been kept yet,
                                // chunks of 3 or more bytes that do not start with 'B','M','B' are
                                // dropped; chunks shorter than 3 bytes are kept without the check.
                                if (receivedBytes==0){
                                    if (3 <= len && (!(buf[0]=='B' && buf[1]=='M' && buf[2]=='B'))) {
                                        // discard data until a bitmap header arrives
                                        Thread.sleep(10);
                                        continue;
                                    }else{
                                        System.arraycopy(buf, 0, imageBuffer, receivedBytes, len);
                                        Log.d("---size", "  " + len);

                                        receivedBytes += len;
                                        Log.d("---byte_cnt", "  " + receivedBytes);

                                        // Completion is a fixed byte count: once at least 261186
                                        // bytes are buffered, the whole buffer is decoded and
                                        // written to photoFile, and response becomes OK.
                                        if (receivedBytes >= 261186) {
                                            imageLength = receivedBytes;

                                            Log.d("---pic_max", "  " + imageLength);

                                            byte[] file = new byte[imageLength];
                                            System.arraycopy(imageBuffer, 0, file, 0, imageLength);
                                            photo = BitmapFactory.decodeByteArray(file, 0, imageLength);

                                            Log.d("---XXXXX6-wfi","XXXXX6");

                                            try {

                                                FileOutputStream outPut = new FileOutputStream(photoFile);

                                                photo.compress(Bitmap.CompressFormat.PNG, 100, outPut);
                                                outPut.close();
                                                Log.d("---XXXXX7-wifi","XXXXX7");

                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }

                                            response = "OK";


                                            Log.d("Socket10-wifi", receivedBytes + ":" + imageOffset);
                                        }
                                    }

                                }else {

                                    // Later mode 3 chunks skip the start check and are appended
                                    // directly, with the same completion test as the first chunk.
                                    System.arraycopy(buf, 0, imageBuffer, receivedBytes, len);
                                    Log.d("---size", "  " + len);

                                    receivedBytes += len;
                                    Log.d("---byte_cnt", "  " + receivedBytes);

                                    if (receivedBytes >= 261186) {
                                        imageLength = receivedBytes;

                                        Log.d("---pic_max", "  " + imageLength);

                                        byte [] file = new byte[imageLength];
                                        System.arraycopy(imageBuffer, 0, file, 0, imageLength);

                                        photo = BitmapFactory.decodeByteArray(file, 0, imageLength);

                                        Log.d("---XXXXX6-wfi","XXXXX6");

                                        try {

                                            FileOutputStream outPut = new FileOutputStream(photoFile);

                                            photo.compress(Bitmap.CompressFormat.PNG, 100, outPut);
                                            outPut.close();
                                            Log.d("---XXXXX7-wifi","XXXXX7");

                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }

                                        response = "OK";


                                        Log.d("Socket10-wifi", receivedBytes + ":" + imageOffset);
                                    }
                                }

                            }

                            // Notifies only after a reply is complete, so a partial mode 1 line
                            // does not wake sendCommand early. Later chunks of a finished capture
                            // notify again, which does no harm.
                            if (response != null) {
                                synchronized (wifi.this) {
                                    wifi.this.notifyAll();
                                }
                            }

                        } else {
                            Thread.sleep(10);
                        }
                    }

                } catch (Exception e) {
                    // The inner handler covers stream failures after connecting and the outer one
                    // covers the connect itself; both only log, leaving connectionState as it was.
                    Log.d("Socket6", e.getLocalizedMessage());
                    Log.d("Socket7", "Connection Closed");
                }
            } catch (Exception e) {
                Log.d("Socket8", e.getLocalizedMessage());
            }
        }
    }

    /**
     * Requests one image in mode 2 and, when decoding succeeded, writes it as PNG to picFile. It
     * returns true only when sendCommand got no reply. An NG reply still returns false, and the
     * callers' X-then-Y fallback depends on that.
     */
    public final boolean saveCapture(String comm, File picFile) {

        // Must be zeroed before sending, because the receiver parses a header only while
        // imageLength is 0.
        imageLength = 0;
        imageOffset = 0;

        Log.d("-----send--com_bit_send","com_bit_send");

        if (sendCommand(comm, 2)) {
            return true;
        }

        if (response.equals("OK")) {

            try {
                FileOutputStream outPut = new FileOutputStream(picFile);
                photo.compress(Bitmap.CompressFormat.PNG, 100, outPut);
                outPut.close();

            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return false;

    }

    /**
     * Writes every plain file directly inside inputPath into one flat zip at outputPath, naming
     * each entry by its file name alone. Subfolders are ignored, and an empty or missing folder
     * yields an empty archive.
     */
    public final void zipDirectory(String inputPath, String outputPath) {

        FileOutputStream fos = null;
        ZipOutputStream zipos;

        try {
            fos = new FileOutputStream(outputPath);
            zipos = new ZipOutputStream(new BufferedOutputStream(fos));
            File dir = new File(inputPath);

            File[] files = dir.listFiles();
            int len = files != null ? files.length : 0;

            for (int i = 0; i < len; i++) {

                if (files[i].isFile()) {

                    Log.d("ZipFile", "File:" + files[i].getName() + ":" + files[i].toString());

                    File file = new File(files[i].toString());
                    int fileLen = (int) file.length();

                    Log.d("ZipFile", "Get:" + files[i].toString() + ":" + fileLen);

                    FileInputStream fis = null;

                    fis = new FileInputStream(files[i].toString());

                    BufferedInputStream bis = new BufferedInputStream(fis);

                    // Each file is read into one array of its full length, and only the count the
                    // single read returned is written into the entry.
                    byte[] bytes = new byte[fileLen];

                    int readLen = bis.read(bytes);

                    bis.close();

                    Log.d("ZipFile", "Read:" + readLen + ":" + fileLen);

                    ZipEntry entry = new ZipEntry(files[i].getName());

                    zipos.putNextEntry(entry);

                    zipos.write(bytes, 0, readLen);
                }
            }

            zipos.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one line-terminated command and waits up to 2500 ms for SocketReceiver to fill
     * response. It returns true on failure: either there is no connection, or no reply came in
     * time, in which case it also tears the socket down and starts a new receiver thread. Callers
     * read response only when it returned false.
     */
    public final boolean sendCommand(String command, int reception) {

        boolean failed = false;

        // No reconnect is attempted here, so every command fails at once until the receiver sets
        // the state back to 5.
        if (connectionState == 0x00) {
            return true;
        }

        // The mode and the cleared buffers must be set before the command leaves, or the receiver
        // could file the reply under the previous mode.
        connectionState = reception;

        response = null;
        partialResponse = "";

        receivedBytes = 0;

        Log.d("Send-wifi", "-" + command + "-");

        try {
            commandWriter.println(command);
            Thread.sleep(0);

            // If the reply lands before this wait starts, the notify is missed, but response is
            // already set, so the full 2500 ms passes and the call still succeeds.
            synchronized (this) {
                try {
                    this.wait(2500);
                } catch (InterruptedException e) {
                    System.out.println(e);
                }
            }

        } catch (InterruptedException e) {

            e.printStackTrace();

        } finally {
            // no answer: drop the connection and reconnect
            if (response == null) {

                try {
                    stopConnection();
                    Thread.sleep(50);

                    receiverThread = new Thread(new SocketReceiver());
                    receiverThread.start();

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                failed = true;
            }
            // Returning from finally makes failed the only outcome: true when response was still
            // null, false otherwise.
            return failed;
        }

    }

    /**
     * Timer body: asks the relay for the next command, dispatches on its first comma-separated
     * field and runs the job to completion on the timer thread. Most branches finish by calling
     * sendEndMarker so the relay knows the job is over.
     */
    public class PollTask extends TimerTask {

        @Override
        public void run() {

            String command;

            String[] params;
            String[] fileParams;

            // Guards against starting a new job while polling is still true.
            if (polling) {

                return;
            }

            polling = true;
            command = remoteRoot + "/DOWN/Command";
            // The relay answers "DD=" plus the command path with a line; requestLine strips "DD="
            // and returns an empty string when nothing usable came back, in which case this poll
            // does nothing.
            command = requestLine("DD=", command);

            if (0 != command.length()) {
                params = command.split(",", 0);

                switch (params[0]) {
                    case "AD NUM":

                        // Record export: count the records, fetch each with AD nnnn into data.csv,
                        // add capture images for the first fiber ids seen, then zip and upload.
                        ensureWorkDir();

                        if (sendCommand("AD NUM", 1)) {
                            ;
                        } else if (response.indexOf("SE") == 0) {
                            ;
                        } else {
                            // The count is the third space-separated word, for example 12 from "AD
                            // NUM 12". A failed command or an SE reply skips the export and goes
                            // on to the end marker below.
                            final int dataSize = Integer.parseInt(response.split(" ", 0)[2]);

                            // With no records the end marker is sent here and the break skips the
                            // second one.
                            if (dataSize == 0) {
                                sendEndMarker(wifi.this);
                                break;
                            }

                            BufferedWriter fileStream = null;

                            String temp = "";
                            String[] lines;
                            String[] items;

                            String firstFiber = "";
                            String secondFiber = "";

                            String fileName = workDir + "/" + "data.csv";
                            try {
                                fileStream = new BufferedWriter(new OutputStreamWriter(
                                        new FileOutputStream(fileName), "utf-8"));

                                fileStream.write(modelNo + "\r\n");
                                fileStream.write(serialNumber + "\r\n");

                                // Rows for models containing "S124" carry a variable number of
                                // fiber lines. Other models take a fixed layout with the fiber ids
                                // in fields 12 and 13.
                                if (modelNo.contains("S124")) {

                                    for (int i = 1; i <= dataSize; i++) {

                                        command = String.format("AD %04d", i);

                                        if (sendCommand(command, 1)) {

                                            break;

                                        } else if (response.indexOf("SE ") == 0) {

                                            break;

                                        }
                                        // The first reply line is the record header; splitting on
                                        // single spaces, field 2 is a slash-separated date and
                                        // field 3 the time.
                                        lines = response.split("\r\n", 0);
                                        items = lines[0].split(" ", 0);

                                        temp = items[2];
                                        // The three date parts are reversed, so "d1/d2/d3" becomes
                                        // "d3/d2/d1" before the time is appended.
                                        String genDay = temp.split("/", 0)[2] + "/";
                                        genDay += temp.split("/", 0)[1] + "/";
                                        genDay += temp.split("/", 0)[0];

                                        String genTime = items[3];

                                        genDay = genDay + " " + genTime;

                                        // Only the first record with non-empty ids supplies the
                                        // image ids used after the loop.
                                        if (firstFiber.length() == 0) {
                                            firstFiber = items[10];
                                        }
                                        if (secondFiber.length() == 0) {
                                            secondFiber = items[11];
                                        }

                                        // The last reply line is appended whole, and the final
                                        // field is the number of fiber lines: a 4-line reply gives
                                        // 2.
                                        String line = genDay + ","
                                                + items[1] + ","
                                                + items[4] + ","
                                                + items[5] + ","
                                                + items[6] + ","
                                                + items[7] + ","
                                                + items[8] + ","
                                                + items[9] + ","
                                                + items[10] + ","
                                                + items[11] + ","
                                                + lines[lines.length - 1] + ","
                                                + modelNo + ","
                                                + serialNumber + ","
                                                + String.valueOf(lines.length - 2);

                                        for (int j = 1; j <= lines.length - 2; j++) {
                                            String[] splice = lines[j].split(" ", 0);

                                            String splice_result = splice[3];

                                            if (splice[3].contains("NULL") == true) {
                                                splice_result = "No Error";
                                            }

                                            line = line + ","
                                                    + splice[1] + ","
                                                    + splice[2] + ","
                                                    + splice_result;
                                        }

                                        fileStream.write(line + "\r\n");
                                    }

                                } else {

                                    for (int i = 1; i <= dataSize; i++) {

                                        command = String.format("AD %04d", i);
                                        if (sendCommand(command, 1)) {
                                            break;

                                        } else if (response.indexOf("SE ") == 0) {

                                            break;
                                        }
                                        lines = response.split("\r\n", 0);
                                        items = lines[0].split(" ", 0);

                                        temp = items[2];

                                        String genDay = temp.split("/", 0)[2] + "/";
                                        genDay += temp.split("/", 0)[1] + "/";
                                        genDay += temp.split("/", 0)[0];

                                        String genTime = items[3];

                                        genDay = genDay + " " + genTime;

                                        if (firstFiber.length() == 0) {
                                            firstFiber = items[12];
                                        }
                                        if (secondFiber.length() == 0) {
                                            secondFiber = items[13];
                                        }

                                        String line = genDay + ","
                                                + items[1] + ","
                                                + items[4] + ","
                                                + items[5] + ","
                                                + items[6] + ","
                                                + items[7] + ","
                                                + items[8] + ","
                                                + items[9] + ","
                                                + items[10] + ","
                                                + items[11] + ","
                                                + items[12] + ","
                                                + items[13] + ","
                                                + lines[1] + ","
                                                + modelNo + ","
                                                + serialNumber;

                                        fileStream.write(line + "\r\n");
                                    }
                                }

                            } catch (IOException e) {

                            } finally {
                                try {
                                    fileStream.close();
                                } catch (IOException e) {
                                }
                            }

                            // An id of 0 means there is no image. Otherwise the X view goes to
                            // X1.png, and the Y view to Y1.png whenever the X request got an
                            // answer (saveCapture returned false).
                            if (firstFiber.length() != 0 && 0 != Integer.parseInt(firstFiber)) {
                                String t = "CD A " + firstFiber + " X";

                                File imageFile = new File(workDir, "X1.png");

                                if (!saveCapture(t, imageFile)) {
                                    t = "CD A " + firstFiber + " Y";
                                    imageFile = new File(workDir, "Y1.png");
                                    saveCapture(t, imageFile);
                                }

                            }

                            if (secondFiber.length() != 0 && 0 != Integer.parseInt(secondFiber)) {
                                String t = "CD A " + secondFiber + " X";
                                File imageFile = new File(workDir, "X2.png");

                                if (!saveCapture(t, imageFile)) {
                                    t = "CD A " + secondFiber + " Y";
                                    imageFile = new File(workDir, "Y2.png");
                                    saveCapture(t, imageFile);
                                }

                            }

                            // Everything written since ensureWorkDir, the CSV and any images, goes
                            // up as one zip under the name "Zip".
                            zipDirectory(workDir, zipPath);

                            File zipFile = new File(zipPath);
                            uploadFile("/UP/File/", "Zip", zipFile);
                        }

                        sendEndMarker(wifi.this);

                        break;

                    // The CD C, ER and firmware jobs live in the helpers below; each is followed
                    // by an end marker.
                    case "CD C NUM":
                        sendCdCsv(wifi.this);
                        sendEndMarker(wifi.this);
                        break;
                    case "ER NUM":
                        sendErrorCsv(wifi.this);
                        sendEndMarker(wifi.this);
                        break;
                    case "VG UPW":
                        uploadFirmware();
                        sendEndMarker(wifi.this);
                        break;
                    // Downloads the index and the firmware file for this model; no end marker is
                    // sent for this branch.
                    case "VG DW":
                        checkFirmwareUpdate(wifi.this);
                        break;
                    case "VG":
                        break;
                    // The three splice paging commands share exportSplicePages: 0 reloads the
                    // count and starts at page 0, 1 steps back one page, and 2 steps forward.
                    case "LD NUM":

                        exportSplicePages(0);

                        sendEndMarker(wifi.this);

                        break;
                    case "RR UP":

                        exportSplicePages(1);

                        sendEndMarker(wifi.this);

                        break;
                    case "RR DOWN":

                        exportSplicePages(2);

                        sendEndMarker(wifi.this);

                        break;
                    // All three write commands apply a zip of device commands fetched from the
                    // relay.
                    case "PC W FEND":
                    case "PC W HEND":
                    case "PC W SEND":

                        unzipResults(wifi.this);

                        sendEndMarker(wifi.this);

                        break;
                    // Settings exports write one row per named program slot, built in title mode
                    // by buildCsvRow.
                    case "PC R FEND":

                        exportFusionSettings(wifi.this);
                        sendEndMarker(wifi.this);

                        break;
                    case "PC R HEND":

                        exportHeaterSettings(wifi.this);
                        sendEndMarker(wifi.this);

                        break;
                    case "PC R PEND":

                        exportRotationSettings(wifi.this);
                        sendEndMarker(wifi.this);

                        break;
                    // Record exports list program names and then write the full parameter set of
                    // program 1.
                    case "PI ALL_FUSION_BT":
                    case "PI ALL_FUSION":

                        exportFusionRecords(wifi.this);

                        sendEndMarker(wifi.this);

                        break;

                    case "PI ALL_HEATER":

                        exportHeaterRecords(wifi.this);

                        sendEndMarker(wifi.this);

                        break;
                    // Lists rotation program names (up to 100) into data.csv, loads the ALL_PM
                    // item table and writes program 1's parameters to data_1.csv. pmListed stays
                    // set so that later QQ F/H requests use kind P.
                    case "PI ALL_PM":

                        pmListed = true;

                        ensureWorkDir();
                        String fileName = workDir + "/" + "data.csv";
                        BufferedWriter fusionStream = null;

                        String name = "";

                        try {
                            fusionStream = new BufferedWriter(new OutputStreamWriter(
                                    new FileOutputStream(fileName), "utf-8"));

                            int fileNo = 1;
                            int Max =100;

                            // Stops at the first slot whose name request gets no reply. Each name
                            // is written twice, as "name,name".
                            while (fileNo <= Max) {

                                String nameCommand = String.format("NC R ROT %03d N", fileNo);

                                if (!sendCommand(nameCommand, 1)) {

                                    String programName = response.replace(nameCommand, "").trim();

                                    if (fileNo == 1) {
                                        name = programName;
                                    }

                                    fusionStream.write(programName + "," + programName + "\r\n");
                                } else {
                                    break;
                                }
                                fileNo++;
                            }

                        } catch (IOException e) {

                        } finally {

                            try {
                                fusionStream.close();
                            } catch (IOException e) {
                            }

                        }


                        // loadParameters returns true on failure; then only the end marker is
                        // sent. Otherwise buildCsvRow also zips and uploads the work folder.
                        if (loadParameters("ALL_PM")) {

                            sendEndMarker(wifi.this);
                        } else {

                            Boolean header = false;
                            Boolean title = false;
                            buildCsvRow(header, title, "P", 1, name);

                            sendEndMarker(wifi.this);
                        }

                        break;
                    // System settings use kind S and number 0, which buildCsvRow turns into a
                    // per-item listing written to data.csv.
                    case "PI ALL_SYSTEM":

                        pmListed = false;

                        ensureWorkDir();

                        if (loadParameters("ALL_SYSTEM")) {

                            sendEndMarker(wifi.this);

                        } else {

                            Boolean header = false;
                            Boolean title = false;
                            buildCsvRow(header, title, "S", 0, "");

                            sendEndMarker(wifi.this);

                        }

                        break;
                    default:

                        // Remaining commands are parsed on spaces. For example "QQ F 0" gives
                        // fileParams "QQ", "F", "0".
                        fileParams = params[0].split(" ", 0);

                        String zipName ;
                        switch (fileParams[0]) {
                            case "II":

                                switch (fileParams[1]) {

                                    case "A":
                                    case "E":
                                    case "S":

                                        // A, E and S map to the capture list fetched from the
                                        // relay and to the zip name it is uploaded under.
                                        switch (fileParams[1]) {
                                            case "A":
                                                fileName = "CapArc";
                                                zipName = "ZipArc";
                                                break;
                                            case "E":
                                                fileName = "CapError";
                                                zipName = "ZipError";
                                                break;
                                            default:
                                                fileName = "CapSPlice";
                                                zipName = "ZipPlice";
                                        }

                                        sendCaptureCsv(wifi.this, fileName, zipName);
                                        sendEndMarker(wifi.this);

                                        break;

                                    default:

                                        // Any other II request is a date range, with underscores
                                        // in place of slashes in the two day fields.
                                        sendSpliceByDate(wifi.this, fileParams[2], fileParams[3], "ZipPlice");

                                        sendEndMarker(wifi.this);

                                }
                                break;
                            case "QQ":

                                // F and H request one program row with header true. The relay
                                // number is zero-based, so "QQ F 0" builds program 1, and with
                                // pmListed set the kind becomes P.
                                if (fileParams[1].startsWith("F") || fileParams[1].startsWith("H")) {

                                    Boolean header = true;
                                    Boolean title = false;

                                    String filePrefix = fileParams[1];
                                    int fileSuffix = Integer.parseInt(fileParams[2]) + 1;

                                    if (pmListed) {
                                        filePrefix = "P";
                                        fileSuffix = Integer.parseInt(fileParams[2]) + 1;
                                    }

                                    buildCsvRow(header, title, filePrefix, fileSuffix, "");

                                    sendEndMarker(wifi.this);

                                } else {
                                    // Other QQ kinds fetch the record's capture images, again
                                    // shifting the relay's zero-based number by one.
                                    fetchSpliceImages(wifi.this, fileParams[1], Integer.parseInt(fileParams[2]) + 1);
                                    sendEndMarker(wifi.this);
                                }
                                break;
                            case "VX":
                                // Only downloads the firmware file and stores its path in
                                // tempFilePath; uploadFirmware sends it later on VG UPW.
                                downloadFirmware(wifi.this, fileParams[1]);
                                break;
                            // KC and TC send their own text command and then continue into the CL
                            // steps, since there is no break between the cases.
                            case "KC":
                            case "TC":
                                sendCommand(params[0], 1);
                            case "CL":
                                // CL A uses raw capture mode 3, whose receiver branch writes
                                // photoFile. When uploadFile reports no error (false), CL is sent
                                // to the WEnd folder.
                                if (sendCommand("CL A", 3)) {
                                    ;
                                } else if (response.equals("OK")) {
                                    if (uploadFile("/UP/Capture/", "tips.png", photoFile) == false) {
                                        sendRemoteRequest("/UP/WEnd/", "CL");
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                }
            }

            // Cleared only when run reaches its end.
            polling = false;
        }
    }


    /**
     * Sets the state to 0 before closing, so the uploadFirmware loop sees the link as gone. Does
     * nothing when already disconnected.
     */
    public final void stopConnection() {
        Log.d("WiFi", "com_Stop " + connectionState);

        try {
            if (connectionState != 0) {
                connectionState = 0;
                clientSocket.close();
            }
        }catch( IOException e){
            e.printStackTrace();

        }

    }

    /**
     * One request per connection: opens a socket to the relay's remotePort, writes prefix plus
     * content without a line ending, reads one reply line and returns it with every occurrence of
     * prefix removed. Any exception is logged and leaves the result as an empty string.
     */
    public final String requestLine(String prefix, String content) {


        String result = "";
        String line;

        try (Socket socket = new Socket(hostAddress, remotePort)) {

            InputStream input = socket.getInputStream();
            OutputStream output = socket.getOutputStream();
            BufferedReader inputStream = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            BufferedWriter outputStream = new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));

            Log.d("AAAAA","SEND:"+prefix+content);

            outputStream.write(prefix + content);
            outputStream.flush();

            line = inputStream.readLine();

            result = line.replace(prefix, "");

            Log.d("AAAAA","RET:"+line);

            input.close();
            output.close();
            socket.close();


        }catch (Exception e){
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Sends "0," + remoteRoot + subFolder + result to monitorPort, which announces a zero-length
     * transfer. It reads up to 10 bytes back and returns true (failure) unless they contain OK,
     * and also on any exception.
     */
    public final boolean sendRemoteRequest(String subFolder, String result) {

        boolean failed = true;

        try {
            Socket socket = new Socket(hostAddress, monitorPort);
            InputStream input = socket.getInputStream();
            OutputStream output = socket.getOutputStream();

            int sz;

            String content;
            byte[] buffer;

            content = "0," + remoteRoot + subFolder + result;

            Log.d("AAAAA",content);

            output.write(content.getBytes());
            output.flush();

            Log.d("AAAAA", "1");

            buffer = new byte[10];

            sz = input.read(buffer);

            content = new String(buffer, "Shift_JIS");

            Log.d("AAAAA","RET:"+content+":"+String.valueOf(sz));

            failed = !content.contains("OK");

            input.close();
            output.close();
            socket.close();

        }catch (Exception e){
            e.printStackTrace();
        }finally {
            return failed;
        }

    }

    /**
     * Sends prefix plus path to remotePort and expects the file size as decimal text in the first
     * read, which takes up to 10 bytes. It then copies that many bytes to localPath. Example: a
     * first read of "2048" sets len to 2048, and the loop copies until 2048 bytes have arrived.
     * Returns true only if all of this completed.
     */
    public final boolean downloadFile(String prefix, String content, String localPath) {

        boolean ok = false;

        try {

            Socket socket = new Socket(hostAddress, remotePort);
            InputStream input = socket.getInputStream();
            OutputStream output = socket.getOutputStream();
            FileOutputStream fileOutput;
            BufferedWriter outputStream = new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));

            int sz;
            int len;

            String val;
            byte[] buffer;

            Log.d("AAAAA","SEND:"+prefix+content);

            outputStream.write(prefix + content);
            outputStream.flush();

            buffer = new byte[10];

            sz = input.read(buffer);

            // Only the sz bytes actually read are used, so "2048" is not padded by the unused
            // buffer tail.
            val = new String(buffer, "Shift_JIS").substring(0, sz);

            Log.d("AAAAA","SIZE:"+String.valueOf(sz)+":"+val);

            fileOutput = new FileOutputStream(localPath);
            len = Integer.parseInt(val);
            buffer = new byte[len];

            // len counts down by each read's size, so the copy ends exactly when the announced
            // size is reached.
            while (0 < len) {
                sz = input.read(buffer);
                len -= sz;
                fileOutput.write(buffer, 0, sz);
            }

            fileOutput.close();

            input.close();
            output.close();
            socket.close();

            ok = true;

        }catch(Exception e){
            e.printStackTrace();
        }finally {
            return ok;
        }

    }



    /**
     * Uploads a file through monitorPort. The header is "size,remotePath"; after one reply of up
     * to 10 bytes the whole file goes out in one write, and a second reply is read. Returns
     * isError, which is true for files of 0 or 1 byte, for any exception, and false otherwise; the
     * reply contents are only logged.
     */
    public final boolean uploadFile(String subFolder, String remoteName, File uploadFile) {

        boolean isError;
        isError = true;

        try {

            int fileLen = (int) uploadFile.length();

            // Files of 0 or 1 byte, missing files included, are never sent and count as an error.
            if (fileLen <= 1) {
                return isError;
            }

            Socket socket = new Socket(hostAddress, monitorPort);
            InputStream input = socket.getInputStream();
            OutputStream output = socket.getOutputStream();
            FileInputStream fileInput;

            int sz;
            String content;
            byte[] buffer;

            // Example: a 5000-byte zip with root R and folder "/UP/File/" sends
            // "5000,R/UP/File/Zip".
            content = String.valueOf(fileLen) + "," + remoteRoot + subFolder + remoteName;


            Log.d("AAAAA",content);

            output.write(content.getBytes());
            output.flush();

            Log.d("AAAAA", "2");

            buffer = new byte[10];

            sz = input.read(buffer);

            content = new String(buffer, "Shift_JIS");

            Log.d("AAAAA","RET1:"+content+":"+String.valueOf(sz));

            fileInput = new FileInputStream(uploadFile);
            BufferedInputStream bis = new BufferedInputStream(fileInput);

            byte[] data = new byte[fileLen];

            sz = bis.read(data);

            bis.close();

            Log.d("AAAAA","Send:"+String.valueOf(sz)+" FSize:"+String.valueOf(fileLen));

            output.write(data);

            output.flush();

            Log.d("AAAAA","3");

            sz = input.read(buffer);

            content = new String(buffer, "Shift_JIS");
            Log.d("AAAAA","RET1:"+content+":"+String.valueOf(sz));

            input.close();
            output.close();
            socket.close();


            isError=false;

        }catch (Exception e){
            e.printStackTrace();
        }
        finally {
            return isError;
        }

    }

    /**
     * Busy-waits for response in 50 ms steps, up to 200 steps (about 10 s). Returns true when it
     * timed out. It clears response first, so only a reply stored after the call counts.
     */
    public final Boolean waitForResponse() {

        Boolean timedOut = true;
        response = null;

        try {
            Thread.sleep(0);

            for (int i = 0; i < 200; i++) {
                if (response != null) {
                    timedOut = false;
                    Log.d("ORead", "CNT:" + i);
                    break;
                }

                Thread.sleep(50);
            }

        } catch (InterruptedException e) {
            e.printStackTrace();

            return timedOut;
        }

        return timedOut;
    }

    /**
     * Writes one page of splice records to data.csv, adds the capture images for the page's first
     * fiber ids, then zips and uploads. direction 0 reloads the record count with LD NUM and
     * starts at page 0, 1 moves back one page (never below 0), and 2 moves forward. When
     * totalCount is still 0, every direction reloads.
     */
    public final void exportSplicePages(int direction) {

        int startNo;
        int endNo;
        int perpageCount;

        String fileName;
        BufferedWriter fileStream;

        String fiberA;
        String fiberB;

        ensureWorkDir();

        // Paging needs an earlier count; the forward step has no upper limit, so a page past the
        // end leaves startNo above endNo and no rows are written.
        if (0 != totalCount && 0 != direction) {

            if (1 == direction) {

                pageIndex = Math.max(pageIndex - 1, 0);

            } else {

                pageIndex = pageIndex + 1;
            }

        } else {

            if (sendCommand("LD NUM", 1)) {
                return;
            } else if (response.indexOf("SE") == 0) {

                return;
            }

            // The count is the third word of the LD NUM reply; with no records nothing is written
            // or uploaded.
            totalCount = Integer.parseInt(response.split(" ", 0)[2]);

            if (0 == totalCount) {
                return;
            }

            pageIndex = 0;
        }

        // Example: pageSize 100, pageIndex 2 and totalCount 250 give startNo 201 and endNo 250.
        perpageCount = pageSize;
        startNo = (pageIndex * perpageCount) + 1;

        if (startNo + perpageCount - 1 <= totalCount) {

            endNo = startNo + perpageCount - 1;

        } else {

            endNo = totalCount;
        }

        fiberA = "";
        fiberB = "";
        fileName = workDir + "/" + "data.csv";
        fileStream = null;

        try {
            fileStream = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(fileName), "utf-8"));

            // The file starts with three header lines, total count, model and serial, followed by
            // one row per record.
            fileStream.write(String.valueOf(totalCount) + "\r\n");
            fileStream.write(modelNo + "\r\n");
            fileStream.write(serialNumber + "\r\n");

            // The reply layout depends on the model string, so each family picks different header
            // fields and reply lines.
            if (modelNo.contains("S179")) {

                while (startNo <= endNo) {

                        String command = String.format("LD %05d", startNo);
                        String temp;
                        String[] lines;
                        String[] items;
                        String line;
                        String line2;

                    Log.d("-----send--Splice0","ComUsb_Splice0");

                        if (sendCommand(command, 1)) {
                            break;
                        } else if (response.indexOf("SE ") == 0) {

                            break;
                        }

                        lines = response.split("\r\n", 0);
                        items = lines[0].split(" ", 0);

                        temp = items[2];
                        String genDay = temp.split("/", 0)[2] + "/";
                        genDay += temp.split("/", 0)[1] + "/";
                        genDay += temp.split("/", 0)[0];
                        genDay = genDay + " " + items[3];

                        // For these models the result is field 14 and the image id is field 15;
                        // NULL is shown as "No Error".
                        String splice_result = items[14];

                        if (items[14].contains("NULL") == true) {
                            splice_result = "No Error";
                        }

                        if (fiberA.length() == 0) {
                            fiberA = items[15];
                        }

                        line = items[1] + ",";
                        line += genDay + "," + items[4] + "," + items[5] + ",";
                        line += items[6] + "," + items[7] + "," + items[8] + ",";
                        line += items[9] + "," + items[10] + "," + items[11] + ",";
                        line += items[12] + "," + items[13] + "," + splice_result + ",";
                        line += items[15] + ",";

                        line += lines[1] + ",";

                        line2 = line + lines[2] + "," + lines[3] + "," + modelNo + "," + serialNumber;

                        fileStream.write(line2 + "\r\n");

                        startNo++;
                    }

                }else if(modelNo.contains("S185")){
                // Fields 23 and 24 hold the two image ids and field 21 the result.
                while (startNo <= endNo) {

                    String command = String.format("LD %05d", startNo);
                    String temp;
                    String[] lines;
                    String[] items;
                    String line;
                    String line2;

                    Log.d("-----send--Splice1","ComUsb_Splice1");

                    if (sendCommand(command, 1)) {
                        break;
                    } else if (response.indexOf("SE ") == 0) {

                        break;
                    }

                    lines = response.split("\r\n", 0);
                    items = lines[0].split(" ", 0);

                    temp = items[2];
                    String genDay = temp.split("/", 0)[2] + "/";
                    genDay += temp.split("/", 0)[1] + "/";
                    genDay += temp.split("/", 0)[0];
                    genDay = genDay + " " + items[3];

                    String splice_result = items[21];

                    if (items[21].contains("NULL") == true) {
                        splice_result = "No Error";
                    }

                    if (fiberA.length() == 0) {
                        fiberA = items[23];
                    }
                    if (fiberB.length() == 0) {
                        fiberB = items[24];
                    }

                    if (lines.length <= 7) {
                        line = items[1] + ",";
                        line += genDay + "," + items[4] + "," + items[5] + ",";
                        line += items[6] + "," + items[7] + "," + items[8] + ",";
                        line += items[9] + "," + items[10] + "," + items[11] + ",";
                        line += items[12] + "," + items[13] + "," + items[14] + ",";
                        line += items[15] + ",";
                        line += items[16] + "," + items[17] + "," + items[18] + "," + items[19] + ",";
                        line += items[20] + "," + splice_result + "," + items[22] + ",";
                        line += items[23] + "," + items[24] + ",";
                        line += lines[1] + "," + lines[2] + "," + lines[3] + "," + lines[4] + ",";
                        line += lines[5] + "," + modelNo + "," + serialNumber;

                        line2 = line;

                    }else {

                        line = items[1] + ",";
                        line += genDay + "," + items[4] + "," + items[5] + ",";
                        line += items[6] + "," + items[7] + "," + items[8] + ",";
                        line += items[9] + "," + items[10] + "," + items[11] + ",";
                        line += items[12] + "," + items[13] + "," + items[14] + ",";
                        line += items[15] + ",";
                        line += items[16] + "," + items[17] + "," + items[18] + "," + items[19] + ",";
                        line += items[20] + "," + splice_result + "," + items[22] + ",";
                        line += items[23] + "," + items[24] + ",";
                        line += lines[1] + "," + lines[2] + "," + lines[3] + "," + lines[4] + ",";
                        line += lines[5] + "," + modelNo + "," + serialNumber + ",";
                        line2 = line + lines[6];
                    }

                    fileStream.write(line2 + "\r\n");

                    startNo++;
                }

            }else {

                // Other models list one line per fiber between the header line and the three
                // trailing lines.
                while (startNo <= endNo) {

                    String command = String.format("LD %05d", startNo);
                    String temp;
                    String[] lines;
                    String[] items;
                    String line;

                    if (sendCommand(command, 1)) {
                        break;
                    } else if (response.indexOf("SE ") == 0) {

                        break;
                    }

                    lines = response.split("\r\n", 0);
                    items = lines[0].split(" ", 0);

                    temp = items[2];
                    String genDay = temp.split("/", 0)[2] + "/";
                    genDay += temp.split("/", 0)[1] + "/";
                    genDay += temp.split("/", 0)[0];
                    genDay = genDay + " " + items[3];

                    // Both ids are taken from the first record only, as a pair.
                    if (fiberA.length() == 0) {
                        fiberA = items[9];
                        fiberB = items[10];
                    }

                    line = items[1] + ",";
                    line += genDay + "," + items[4] + "," + items[5] + ",";
                    line += items[6] + "," + items[7] + "," + items[8] + ",";
                    line += items[9] + "," + items[10] + ",";

                    // the last three lines hold program name and fiber names
                    line += lines[lines.length - 3] + ",";
                    line += lines[lines.length - 2] + "," + lines[lines.length - 1] + ",";

                    line += modelNo + "," + serialNumber + ",";

                    line += String.valueOf(lines.length - 4);


                    for (int i = 1; i <= lines.length - 4; i++) {
                        temp = lines[i];

                        String[] m = temp.split(" ", 0);
                        String splice_result = m[6];

                        if (m[6].contains("NULL") == true) {
                            splice_result = "No Error";
                        }

                        line += "," + m[1] + "," + m[2] + "," + m[3] + "," + m[4] + "," + m[5] + "," + splice_result;
                    }

                    Log.d("===", line);

                    fileStream.write(line + "\r\n");

                    startNo++;
                }

            }

        } catch (IOException e) {

        } finally {

            try {
                fileStream.close();
            } catch (IOException e) {
            }
        }

        // Same X-then-Y fallback as the AD export, but with the S caption.
        if (fiberA.length() != 0 && 0 != Integer.parseInt(fiberA)) {
            String t = "CD S " + fiberA + " X";
            File imageFile = new File(workDir, "X1.png");

            if (!saveCapture(t, imageFile)) {
                t = "CD S " + fiberA + " Y";
                imageFile = new File(workDir, "Y1.png");
                saveCapture(t, imageFile);
            }

        }

        if (fiberB.length() != 0 && 0 != Integer.parseInt(fiberB)) {
            String t = "CD S " + fiberB + " X";
            File imageFile = new File(workDir, "X2.png");

            if (!saveCapture(t, imageFile)) {
                t = "CD S " + fiberB + " Y";
                imageFile = new File(workDir, "Y2.png");
                saveCapture(t, imageFile);
            }

        }

        Log.d("-----com_ZipFile_mae","mae");

        zipDirectory(workDir, zipPath);

        Log.d("-----com_ZipFile_ato","ato");

        File zipFile = new File(zipPath);
        uploadFile("/UP/File/", "Zip", zipFile);

    }

    /**
     * Writes splice.csv with the records whose date falls between startDate and endDate inclusive.
     * It walks record numbers down from lastCount, which sendSpliceByDate sets, skipping records
     * that fail or reply with SE. S179 and S185 get a header line and one row per record; other
     * models get a labelled block per record.
     */
    public void exportSpliceCsv(Date startDate, Date endDate) {

        BufferedWriter fileStream;
        Date dateA;

        String fileName;

        fileName = workDir + "/splice.csv";
        fileStream = null;

        try {

            fileStream = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(fileName), "utf-8"));

            if (modelNo.contains("S179")) {

                String line = "No.,Images,Arc Count,Date,Temperature[deg.C],Pressure[hPa],Program Name,"
                        + "Left Fiber,Right Fiber,Arc Power,Arc Comp.,"
                        + "Estimated Loss[dB],Gap[um],Left Angle[deg],Right Angle[deg],Relative Angle[deg],"
                        + "Splice Result,Model,Serial"+"\r\n";
                fileStream.write(line);

            } else if (modelNo.contains("S185")) {

                String line = "No.,Before Images,After Images,Arc Count,Date,Temperature[deg.C],Pressure[hPa],"
                        + "Program Name,Left Fiber,Right Fiber,Left Fiber Type,Right Fiber Type,Firmware Version,"
                        + "Arc Power,Arc Comp.,"
                        + "Estimated Loss[dB],Estimated Extinction Ratio[dB],Relative Theta Angle[deg],"
                        + "Gap[um],Left Cleave Angle[deg],Right Cleave Angle[deg],Relative Angle[deg],"
                        + "Align Type,Before Core Offset[um],After Core Offset[um],Before Clad Offset[um],"
                        + "After Clad Offset[um],Splice Result,Model,Serial,RMS"+"\r\n";
                fileStream.write(line);
            }

            int fileNo = lastCount;
            String command;
            String line;
            String[] lines;

            while (fileNo > 0) {

                command = String.format("LD %05d", fileNo);

                // A failed or SE record is skipped, not treated as the end.
                if (sendCommand(command, 1) || response.indexOf("SE ") == 0) {
                    fileNo--;
                    continue;
                }

                String genDay = "";

                lines = response.split("\r\n", 0);

                line = lines[0];
                String[] items = line.split(" ", 0);
                String temp = items[2];
                String[] temps = temp.split("/", 0);
                String genTime = items[3];

                // Reordered to year-first text before parsing, for example "d1/d2/d3" becomes
                // "d3/d2/d1". compareTo gives a negative, zero or positive number, so both bounds
                // are inclusive.
                genDay = temps[2] + "/" + temps[1] + "/" + temps[0];
                dateA = parseDate(genDay);

                int compA = dateA.compareTo(startDate);
                int compB = dateA.compareTo(endDate);

                if (compA >= 0 && compB <= 0) {

                    if (modelNo.contains("S179")) {

                        String splice_result = items[14];

                        if (items[14].contains("NULL") == true) {
                            splice_result = "No Error";
                        }

                        // The column order matches the S179 header written above, so the reply
                        // fields are rearranged here and not taken in order.
                        String line2 = items[1] + ","
                                + items[15] + ","
                                + items[7] + ","
                                + genDay + " " + genTime + ","
                                + items[4] + ","
                                + items[5] + ","
                                + lines[1] + ","
                                + lines[2] + ","
                                + lines[3] + ","
                                + items[12] + ","
                                + items[13] + ","
                                + items[8] + ","
                                + items[6] + ","
                                + items[9] + ","
                                + items[10] + ","
                                + items[11] + ","
                                + splice_result + ","
                                + modelNo + ","
                                + serialNumber+"\r\n";

                        fileStream.write(line2);

                    } else if (modelNo.contains("S185")) {

                        String[] m;
                        m = lines;

                        String splice_result = items[21];

                        if (items[21].contains("NULL") == true) {
                            splice_result = "No Error";
                        }

                        if (lines.length <= 7) {
                            String line2 = items[1] + ","
                                    + items[23] + ","
                                    + items[24] + ","
                                    + items[7] + ","
                                    + genDay + " " + genTime + ","
                                    + items[4] + ","
                                    + items[5] + ","
                                    + m[1] + ","
                                    + m[2] + ","
                                    + m[3] + ","
                                    + m[4] + ",";

                            line2 = line2 + m[5] + ","
                                    + items[22] + ","
                                    + items[12] + ","
                                    + items[13] + ","
                                    + items[8] + ","
                                    + items[14] + ","
                                    + items[15] + ","
                                    + items[6] + ","
                                    + items[9] + ","
                                    + items[10] + ","
                                    + items[11] + ","
                                    + items[20] + ","
                                    + items[16] + ","
                                    + items[17] + ","
                                    + items[18] + ","
                                    + items[19] + ","
                                    + splice_result + ","
                                    + modelNo + ","
                                    + serialNumber+ "\r\n";

                            fileStream.write(line2);

                        } else {
                            String line2 = items[1] + ","
                                    + items[23] + ","
                                    + items[24] + ","
                                    + items[7] + ","
                                    + genDay + " " + genTime + ","
                                    + items[4] + ","
                                    + items[5] + ","
                                    + lines[1] + ","
                                    + lines[2] + ","
                                    + lines[3] + ","
                                    + lines[4] + ","
                                    + lines[5] + ",";

                            line2 = line2 + items[22] + ","
                                    + items[12] + ","
                                    + items[13] + ","
                                    + items[8] + ","
                                    + items[14] + ","
                                    + items[15] + ","
                                    + items[6] + ","
                                    + items[9] + ","
                                    + items[10] + ","
                                    + items[11] + ","
                                    + items[20] + ","
                                    + items[16] + ","
                                    + items[17] + ","
                                    + items[18] + ","
                                    + items[19] + ","
                                    + splice_result + ","
                                    + modelNo + ","
                                    + serialNumber + ","
                                    + lines[6]+"\r\n";

                            fileStream.write(line2);

                        }

                    } else {
                        // one labelled block per record, followed by one row per fiber
                        int fiberCount = lines.length - 4;

                        fileStream.write(spliceLabels[0] + "," + items[1] + ",,,,,\r\n");
                        fileStream.write(spliceLabels[1] + "," + items[9] + ",,,,,\r\n");
                        fileStream.write(spliceLabels[2] + "," + items[10] + ",,,,,\r\n");
                        fileStream.write(spliceLabels[3] + "," + items[6] + ",,,,,\r\n");
                        fileStream.write(spliceLabels[4] + "," + genDay + " " + genTime + ",,,,,\r\n");
                        fileStream.write(spliceLabels[5] + "," + items[4] + ",,,,,\r\n");
                        fileStream.write(spliceLabels[6] + "," + items[5] + ",,,,,\r\n");
                        fileStream.write(spliceLabels[7] + "," + lines[fiberCount + 1] + ",,,,,\r\n");
                        fileStream.write(spliceLabels[8] + "," + lines[fiberCount + 2] + ",,,,,\r\n");
                        fileStream.write(spliceLabels[9] + "," + lines[fiberCount + 3] + ",,,,,\r\n");
                        fileStream.write(spliceLabels[10] + "," + items[7] + ",,,,,\r\n");
                        fileStream.write(spliceLabels[11] + "," + items[8] + ",,,,,\r\n");
                        fileStream.write(spliceLabels[12] + "," + modelNo + ",,,,,\r\n");
                        fileStream.write(spliceLabels[13] + "," + serialNumber + ",,,,,\r\n");
                        fileStream.write(fiberHeader + "\r\n");

                        for (int loopCount = 1; loopCount <= fiberCount; loopCount++) {
                            line = lines[loopCount];

                            String[] m = line.split(" ", 0);
                            String splice_result = m[6];

                            if (m[6].contains("NULL") == true) {
                                splice_result = "No Error";
                            }

                            fileStream.write(loopCount + ","
                                    + m[1] + ","
                                    + m[2] + ","
                                    + m[3] + ","
                                    + m[4] + ","
                                    + m[5] + ","
                                    + splice_result + "\r\n");

                        }

                    }
                }

                // The walk stops at the first record dated after endDate, whether or not it was
                // written.
                if (compB > 0) {
                    break;
                }

                fileNo--;
            }

        } catch (IOException e) {

        } finally {

            try {
                fileStream.close();
            } catch (IOException e) {
            }
        }
    }


    /**
     * Refills the item table from the device's "PI itemName" reply, which is read as groups of
     * five words: name, digit count, min, max, unit. Returns true on failure (no reply or an SE
     * reply), leaving the table empty.
     */
    public Boolean loadParameters(String itemName) {

        int itemPos;
        String temp;
        String[] itemList;
        String command;

        database.delete("mytable", null, null);

        itemPos = 1;

        command = "PI " + itemName;

        if (sendCommand(command, 1)) {
            return true;
        } else if (response.indexOf("SE") == 0) {

            return true;
        }

        ContentValues values = new ContentValues();

        temp = response;

        // When the reply echoes the item name, reading starts at word 2. Example: "PI ALL_FUSION A
        // 1 0 10 s" has 7 words, so itemCount is 1 and row A gets digit 1, min 0, max 10, unit s.
        if (temp.contains(itemName)) {
            itemPos++;
        }

        temp = temp.trim();

        itemList = temp.split(" ", 0);
        // itemCount counts every word, echo included, so the last group may start beyond the words
        // that are actually present.
        int itemCount = itemList.length / 5;

        for (int i = 0; i < itemCount; i++) {

            int p = itemPos + (i * 5);

            values.put("name", itemList[p]);
            values.put("digit", itemList[p + 1]);
            values.put("min", itemList[p + 2]);
            values.put("max", itemList[p + 3]);
            values.put("unit", itemList[p + 4]);

            database.insert("mytable", null, values);

        }

        return false;
    }

    /**
     * Builds one CSV row for program no of kind F, H or P, or a system listing for any other kind,
     * by looking up each label of a "PC R" reply in the item table. header true writes only the
     * row. header false also writes a line per parameter. title true writes nothing and stores the
     * row in lastLine, and only when title is false is the work folder zipped and uploaded.
     */
    public final void buildCsvRow(Boolean header, Boolean title, String kind, int no, String name) {
        BufferedWriter fileStream;
        ArrayList<String> paramLines;

        String temp;
        String row;

        String firstLine;
        String lineL;
        String paramsCommand;
        String section;
        String FL;
        String FR;
        String nameCommand;

        paramLines = new ArrayList<String>();

        lineL = "";

        String fileName;
        fileName = workDir + "/data_1.csv";
        Boolean summary = false;

        FL = "";
        FR = "";
        nameCommand = "";

        // F adds left and right names, H one name, and P a leading empty column plus one name. A
        // failed lookup leaves its name empty.
        if (kind.equals("F")) {

            String command = String.format("NC R FUS %03d L", no);
            if (!sendCommand(command, 1)) {

                FL = response.replace(command, "").trim();

            }

            command = String.format("NC R FUS %03d R", no);
            if (!sendCommand(command, 1)) {

                FR = response.replace(command, "").trim();
            }

            lineL = FL + "," + FR;

            nameCommand = String.format("NC R FUS %03d N", no);

            paramsCommand = String.format("PC R %03d ALL_FUSION", no);
            section = "ALL_FUSION";

        } else if (kind.equals("H")) {

            String command = String.format("NC R HEA %03d I", no);
            if (!sendCommand(command, 1)) {

                FL = response.replace(command, "").trim();
            }

            lineL = FL;

            nameCommand = String.format("NC R HEA %03d N", no);

            paramsCommand = String.format("PC R %03d ALL_HEATER", no);
            section = "ALL_HEATER";

        } else if (kind.equals("P")) {

            String command = String.format("NC R ROT %03d F", no);
            if (!sendCommand(command, 1)) {
                FL = response.replace(command, "").trim();
            }

            lineL = "," + FL;

            nameCommand = String.format("NC R ROT %03d N", no);

            paramsCommand = String.format("PC R %03d ALL_PM", no);
            section = "ALL_PM";

        } else {

            // Any other kind switches to summary mode, writing per-item lines to data.csv. No name
            // is fetched for it.
            fileName = workDir + "/" + "data.csv";
            paramsCommand = String.format("PC R %03d ALL_SYSTEM", no);
            summary = true;
            section = "ALL_SYSTEM";
        }

        // Only a standalone header row asks the device for the program name; otherwise the
        // caller's name is used.
        if (header == true && !title) {

            ensureWorkDir();

            firstLine = "";
            if (!sendCommand(nameCommand, 1)) {
                firstLine = response.replace(nameCommand, "").trim();
            }
        } else {
            firstLine = name;
        }

        // No file is written at all if the parameter request fails; the zip below is still built
        // and uploaded.
        if (!sendCommand(paramsCommand, 1)) {

            // The row starts with the program name twice, followed by the kind-specific names.
            row = firstLine + "," + firstLine + "," + lineL;

            try {

                fileStream = null;

                try {

                    if (!title) {
                        fileStream = new BufferedWriter(new OutputStreamWriter(
                                new FileOutputStream(fileName), "utf-8"));
                    }

                    String paramLine;

                    BigDecimal tenth;
                    BigDecimal hundredth;
                    BigDecimal thousandth;

                    tenth = new BigDecimal("0.1");
                    hundredth = new BigDecimal("0.01");
                    thousandth = new BigDecimal("0.001");

                    // The reply is read as label/value pairs after 3 leading words, or 4 when it
                    // echoes the section name.
                    int offset = 3;

                    if (response.contains(section)) {
                        offset = 4;
                    }

                    temp = response.trim();

                    String[] itemList = temp.split(" ", 0);
                    int itemTotal = (itemList.length - offset) / 2;

                    for (int i = 0; i < itemTotal; i++) {

                        int p = offset + (i * 2);

                        String itemLabel = itemList[p];

                        String[] sqlArgs = {itemLabel};
                        // Labels missing from the table are skipped, so the table must come from
                        // loadParameters for the same section. The settings exports call this
                        // without loading it first, relying on whatever an earlier job left there.
                        Cursor c = database.query("mytable", new String[]{"name", "digit", "min", "max", "unit"}, "name = ?", sqlArgs, null, null, null);

                        if (c.moveToFirst()) {

                            int digits = Integer.parseInt(c.getString(1));

                            boolean skip = false;

                            if (summary == true) {

                                if (itemList[p].equals("LANGUAGE") || itemList[p].equals("PASSWORD")) {
                                    skip = true;
                                }
                                if (itemList[p].equals("SERIAL_NUMBER")) {
                                    skip = true;
                                }
                            }

                            // MACHINE_TYPE is always left out. In summary mode LANGUAGE, PASSWORD
                            // and SERIAL_NUMBER are also left out.
                            if (!skip && !itemList[p].equals("MACHINE_TYPE")) {

                                BigDecimal newVal = new BigDecimal(itemList[p + 1]);

                                // The stored digit count gives the decimal places, for example raw
                                // 125 with digit 2 becomes 1.25. Counts above 3 leave the value
                                // unscaled.
                                switch (digits) {
                                    case 0:
                                        break;

                                    case 1:
                                        newVal = newVal.multiply(tenth);
                                        break;

                                    case 2:
                                        newVal = newVal.multiply(hundredth);
                                        break;

                                    case 3:
                                        newVal = newVal.multiply(thousandth);
                                        break;
                                }

                                double dVal = newVal.doubleValue();
                                int iVal = (int) dVal;
                                String str = "";

                                // Whole values print without a decimal point, so 125 with digit 0
                                // prints "125", not "125.0".
                                if (dVal == iVal) {
                                    str = String.format("%d", iVal);
                                } else {
                                    str = String.format("%s", dVal);
                                }

                                // Columns are name, value, unit, digit count, min and max; summary
                                // lines repeat the value at the end.
                                paramLine = c.getString(0) + "," + str + "," + c.getString(4) + "," + c.getString(1) + "," + c.getString(2) + "," + c.getString(3);

                                row = row + "," + str;

                                if (summary == true) {
                                    fileStream.write(paramLine + "," + str + "\r\n");
                                } else {
                                    if (!title) {
                                        if (!header) {
                                            paramLines.add(paramLine);
                                        }
                                    }
                                }
                            }
                        }
                        c.close();
                    }

                } catch (IOException e) {

                } finally {

                    // The row and the buffered parameter lines are written only after all items
                    // are processed, so the row comes first in the file.
                    if (!title) {
                        if (summary == false) {

                            fileStream.write(row + "\r\n");

                            if (!header) {
                                int fn;

                                for (fn = 0; fn < paramLines.size(); fn++) {
                                    temp = paramLines.get(fn);
                                    fileStream.write(temp + "\r\n");
                                }
                            }
                        }
                        fileStream.close();
                    } else {

                        lastLine = row;
                    }
                }

            } catch (IOException e) {

                e.printStackTrace();
            }

        }

        // Title mode leaves zipping to its caller; every other call uploads the work folder here.
        if (!title) {

            zipDirectory(workDir, zipPath);

            File zipFile = new File(zipPath);
            uploadFile("/UP/File/", "Zip", zipFile);
        }
    }

    /**
     * Parses year/month/day text with a fixed pattern and locale. Returns null when the text does
     * not match.
     */
    public static Date parseDate(String date) {

        final String inputFormat = "yyyy/MM/dd";
        SimpleDateFormat inputParser = new SimpleDateFormat(inputFormat, Locale.JAPAN);

        Date parsed = null;

        try {

            parsed = inputParser.parse(date);

        } catch (ParseException pe) {

            pe.printStackTrace();
        }

        return parsed;
    }

    /**
     * Deletes the work folder with its contents and creates it again empty. Every job calls this
     * first, so each upload contains only that job's files.
     */
    public final void ensureWorkDir() {

        File file;
        try {
            deleteRecursively(new File(workDir));

            file = new File(workDir);
            if (!file.exists()) {
                file.mkdir();
                Log.d("DIR", file.exists() ? "OK" : "NG");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Deletes a file or folder tree and logs any exception instead of passing it on.
     */
    public final void deleteQuietly(String path) {
        try {
            deleteRecursively(new File(path));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches one record by kind (A, C, E or S), reads up to two image ids from its reply, saves
     * their captures and uploads the work folder. For S the number is offset by the current page,
     * for example pageSize 100, pageIndex 2 and no 5 request LD 00205.
     */
    public static void fetchSpliceImages(wifi owner, String caption, int no) {

        String command = "";
        int state;

        String id;
        String id2;

        owner.ensureWorkDir();

        switch (caption) {
            case "C":
                state = 1;
                break;

            case "A":
                state = 0;
                break;

            case "E":
                state = 2;
                break;

            case "S":
                state = 3;
                break;

            default:
                state = -1;
        }

        switch (state) {
            case 0:
                command = String.format("AD %04d", no);
                break;
            case 1:
                command = String.format("CD C %04d D", no);
                break;
            case 2:
                command = String.format("ER %04d", no);
                break;
            case 3:
                command = String.format("LD %05d", owner.pageSize * owner.pageIndex + no);
                break;
        }

        id = "";
        id2 = "";

        // Any failure or SE reply ends the job before anything is zipped or uploaded.
        if (owner.sendCommand(command, 1)) {
            return;
        } else if (owner.response.indexOf("SE") == 0) {
            return;
        }

        String[] lines;

        // Replacing CR with a space and splitting on spaces numbers the words of the first reply
        // line the same way as the per-record exports do.
        lines = owner.response.replace("\r", " ").split(" ", 0);

        switch (caption) {

            case "C":
                id = lines[2];
                break;

            case "E":
                id = lines[10];
                id2 = lines[11];
                break;

            case "A":

                if (owner.modelNo.contains("S124")) {
                    id = lines[10];
                    id2 = lines[11];
                } else {
                    id = lines[12];
                    id2 = lines[13];
                }

                break;

            case "S":
                if (owner.modelNo.contains("S179")) {
                    id = lines[15];
                } else if (owner.modelNo.contains("S124")) {
                    id = lines[9];
                    id2 = lines[10];
                } else if(owner.modelNo.contains("S185")) {
                    id = lines[23];
                    id2 = lines[24];
                }
                break;
        }

        // Images are saved and uploaded as in the other exports, with the caption letter in the CD
        // command.
        if (id.length() != 0 && 0 != Integer.parseInt(id)) {
            command = "CD " + caption + " " + id + " X";
            File imageFile = new File(owner.workDir, "X1.png");

            if (!owner.saveCapture(command, imageFile)) {
                command = "CD " + caption + " " + id + " Y";
                imageFile = new File(owner.workDir, "Y1.png");
                owner.saveCapture(command, imageFile);
            }

        }

        if (id2.length() != 0 && 0 != Integer.parseInt(id2)) {
            command = "CD " + caption + " " + id2 + " X";
            File imageFile = new File(owner.workDir, "X2.png");

            if (!owner.saveCapture(command, imageFile)) {
                command = "CD " + caption + " " + id2 + " Y";
                imageFile = new File(owner.workDir, "Y2.png");
                owner.saveCapture(command, imageFile);
            }

        }

        owner.zipDirectory(owner.workDir, owner.zipPath);

        File zipFile = new File(owner.zipPath);
        owner.uploadFile("/UP/File/", "Zip", zipFile);

    }

    /**
     * Writes one timestamp row per CD C record to data.csv, saves the captures for the first id
     * found, then zips and uploads. The count word is the fourth for S185 models and the third
     * otherwise. A count of 0 skips the upload.
     */
    public static void sendCdCsv(wifi owner) {

        owner.ensureWorkDir();

        if (owner.sendCommand("CD C NUM", 1)) {
            ;
        } else if (owner.response.indexOf("SE") == 0) {
            ;
        } else {
            String[] counts = owner.response.split(" ", 0);
            final int dataSize = Integer.parseInt(owner.modelNo.contains("S185") ? counts[3] : counts[2]);

            if (dataSize != 0) {
                BufferedWriter fileStream = null;
                String fileName = owner.workDir + "/" + "data.csv";
                String firstFiber= "";
                try {
                    fileStream = new BufferedWriter(new OutputStreamWriter(
                            new FileOutputStream(fileName), "utf-8"));

                    String line = owner.modelNo + "\r\n";
                    fileStream.write(line);

                    line = serialNumber + "\r\n";
                    fileStream.write(line);

                    for (int i = 1; i <= dataSize; i++) {

                        String command = String.format("CD C %04d D", i);
                        String[] lines;
                        String temp;

                        if (owner.sendCommand(command, 1)) {
                            break;
                        } else if (owner.response.indexOf("SE ") == 0) {

                            break;
                        }

                        lines = owner.response.split(" ", 0);
                        // Word 4 holds 14 digits cut as 4, 2, 2, 2, 2, 2 into "yyyy/MM/dd
                        // HH:mm:ss" form.
                        temp = lines[4].substring(0, 4);
                        temp += "/" + lines[4].substring(4, 6);
                        temp += "/" + lines[4].substring(6, 8);
                        temp += " " + lines[4].substring(8, 10);
                        temp += ":" + lines[4].substring(10, 12);
                        temp += ":" + lines[4].substring(12, 14);

                        if (firstFiber.length()==0){
                            firstFiber = lines[2];
                        }

                        fileStream.write(temp + "\r\n");
                    }

                } catch (IOException e) {

                } finally {

                    try {
                        fileStream.close();
                    } catch (IOException e) {
                    }
                }

                if (firstFiber.length() != 0 && 0 != Integer.parseInt(firstFiber)) {
                    String t = "CD C " + firstFiber + " X";
                    File imageFile = new File(owner.workDir, "X1.png");

                    if (!owner.saveCapture(t, imageFile)) {
                        t = "CD C " + firstFiber + " Y";
                        imageFile = new File(owner.workDir, "Y1.png");
                        owner.saveCapture(t, imageFile);
                    }
                }

                owner.zipDirectory(owner.workDir, owner.zipPath);

                File zipFile = new File(owner.zipPath);
                owner.uploadFile("/UP/File/", "Zip", zipFile);
            }
        }
    }

    /**
     * Writes one row per error record to data.csv, saves the captures for the first two ids found,
     * then zips and uploads. A count of 0 or a failed ER NUM sends nothing.
     */
    public static void sendErrorCsv(wifi owner) {

        String firstFiber = "";
        String secondFiber = "";
        owner.ensureWorkDir();

        if (owner.sendCommand("ER NUM", 1)) {
            ;
        } else if (owner.response.indexOf("SE") == 0) {
            ;
        } else {

            String[] lines = owner.response.split(" ", 0);

            int dataSize = Integer.parseInt(lines[2]);

            if (0 != dataSize) {

                String fileName = owner.workDir + "/" + "data.csv";
                BufferedWriter fileStream = null;

                try {

                    fileStream = new BufferedWriter(new OutputStreamWriter(
                            new FileOutputStream(fileName), "utf-8"));

                    String line = owner.modelNo + "\r\n";
                    fileStream.write(line);

                    line = serialNumber + "\r\n";
                    fileStream.write(line);

                    String command;
                    String temp;
                    String[] items;
                    String line2;

                    if (owner.modelNo.contains("S185")){
                        for (int i = 1; i <= dataSize; i++) {

                            command = String.format("ER %04d", i);

                            if (owner.sendCommand(command, 1)) {
                                break;
                            } else if (owner.response.indexOf("SE ") == 0) {
                                break;
                            }

                            lines = owner.response.split("\r\n", 0);

                            String temp2;
                            temp2 = lines[0].split(" ", 0)[2];

                            temp = temp2.split("/", 0)[2] + "/";
                            temp += temp2.split("/", 0)[1] + "/";
                            temp += temp2.split("/", 0)[0];
                            temp += " " + lines[0].split(" ", 0)[3];

                            line2 = temp;

                            if (firstFiber.length() == 0) {
                                firstFiber = lines[0].split(" ", 0)[10];
                            }

                            if (secondFiber.length() == 0) {
                                secondFiber = lines[0].split(" ", 0)[11];
                            }

                            temp = lines[0];
                            items = temp.split(" ", 0);
                            line2 += "," + items[1] + ","
                                    + items[4] + ","
                                    + items[5] + ","
                                    + items[6] + ","
                                    + items[7] + ","
                                    + items[8] + ","
                                    + items[9] + ","
                                    + items[10] + ","
                                    + items[11] + ","
                                    + lines[1] + ","
                                    + lines[2] + ","
                                    + lines[3] + ","
                                    + lines[4] + ","
                                    + lines[5] + ","
                                    + owner.modelNo + ","
                                    + serialNumber;

                            fileStream.write(line2 + "\r\n");
                        }
                    }else {

                        for (int i = 1; i <= dataSize; i++) {

                            command = String.format("ER %04d", i);

                            if (owner.sendCommand(command, 1)) {
                                break;
                            } else if (owner.response.indexOf("SE ") == 0) {
                                break;
                            }

                            lines = owner.response.split("\r\n", 0);

                            String temp2;
                            temp2 = lines[0].split(" ", 0)[2];

                            temp = temp2.split("/", 0)[2] + "/";
                            temp += temp2.split("/", 0)[1] + "/";
                            temp += temp2.split("/", 0)[0];
                            temp += " " + lines[0].split(" ", 0)[3];

                            line2 = temp;

                            if (firstFiber.length() == 0) {
                                firstFiber = lines[0].split(" ", 0)[10];
                            }

                            if (secondFiber.length() == 0) {
                                secondFiber = lines[0].split(" ", 0)[11];
                            }

                            temp = lines[0];
                            items = temp.split(" ", 0);

                            line2 += "," + items[1] + ","
                                    + items[4] + ","
                                    + items[5] + ","
                                    + items[6] + ","
                                    + items[7] + ","
                                    + items[8] + ","
                                    + items[9] + ","
                                    + items[10] + ","
                                    + items[11] + ","
                                    + lines[1] + ","
                                    + lines[2] + ","
                                    + lines[3] + ","
                                    + owner.modelNo + ","
                                    + serialNumber;

                            fileStream.write(line2 + "\r\n");
                        }
                    }

                } catch (IOException e) {

                } finally {
                    try {
                        fileStream.close();
                    } catch (IOException e) {
                    }
                }

                if (firstFiber.length() != 0 && 0 != Integer.parseInt(firstFiber)) {
                    String t = "CD E " + firstFiber + " X";
                    File imageFile = new File(owner.workDir, "X1.png");

                    if (!owner.saveCapture(t, imageFile)) {
                        t = "CD E " + firstFiber + " Y";
                        imageFile = new File(owner.workDir, "Y1.png");
                        owner.saveCapture(t, imageFile);
                    }

                }

                if (secondFiber.length() != 0 && 0 != Integer.parseInt(secondFiber)) {
                    String t = "CD E " + secondFiber + " X";
                    File imageFile = new File(owner.workDir, "X2.png");

                    if (!owner.saveCapture(t, imageFile)) {
                        t = "CD E " + secondFiber + " Y";
                        imageFile = new File(owner.workDir, "Y2.png");
                        owner.saveCapture(t, imageFile);
                    }

                }

                owner.zipDirectory(owner.workDir, owner.zipPath);

                File zipFile = new File(owner.zipPath);
                owner.uploadFile("/UP/File/", "Zip", zipFile);

            }

        }
    }

    /**
     * Downloads the capture list cap.csv from the relay folder named by caption. Each line holds a
     * capture command and a file name; every image is saved into the work folder, then the folder
     * is zipped and uploaded under zipName. A failed download uploads nothing.
     */
    public static void sendCaptureCsv(wifi owner, String caption, String zipName) {

        String remoteDir;

        String fileName = owner.storageDir + "cap.csv";

        remoteDir = owner.remoteRoot + "/UP/File/" + caption;

        owner.deleteQuietly(fileName);

        owner.ensureWorkDir();

        if (owner.downloadFile("EE=", remoteDir, fileName)) {

            FileReader inputReader;
            BufferedReader buffreader;

            String line;

            File csvFile;

            try {
                csvFile = new File(fileName);
                inputReader = new FileReader(csvFile);
                buffreader = new BufferedReader(inputReader);

                String temp;
                String[] parts;

                // each line: capture command, image file name
                while ((line = buffreader.readLine()) != null) {

                    parts = line.split(",", 0);

                    temp = parts[0];
                    // The name comes from the downloaded list, so the resolved file is checked to
                    // lie below workDir before anything is written.
                    File imageFile = new File(owner.workDir, parts[1]);
                    if (!isInsideDir(owner.workDir, imageFile)) {
                        continue;
                    }
                    owner.saveCapture(temp, imageFile);

                }

                buffreader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            owner.zipDirectory(owner.workDir, owner.zipPath);

            File zipFile = new File(owner.zipPath);
            owner.uploadFile("/UP/File/", zipName, zipFile);
        }

    }

    /**
     * Compares canonical paths, so ".." steps and links are resolved first. Example:
     * "ZIP/../a.png" under a base ending in ZIP resolves beside the base and is rejected. Returns
     * false when either path cannot be resolved.
     */
    private static boolean isInsideDir(String baseDir, File target) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String path = target.getCanonicalPath();
            // The separator is added before the prefix test, so a sibling such as "ZIPX" does not
            // count as inside "ZIP".
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Exports splice records between two dates, both given with underscores in place of slashes.
     * With more than 100 records it first probes sample records to lower the record number
     * exportSpliceCsv starts from; when the probe finds no record on or after the start date, the
     * CSV is skipped but the empty folder is still zipped and uploaded.
     */
    public static void sendSpliceByDate(wifi owner, String startDay, String endDay, String zipName) {

        owner.ensureWorkDir();

        String startText = startDay.replace("_", "/");
        String endText = endDay.replace("_", "/");

        Log.d("BBBBBB", "day:" + startText + ":" + endText);

        Date startDate = parseDate(startText);
        Date endDate = parseDate(endText);

        // totalCount is the count from the last LD NUM, so a paging job must have run first; with
        // 100 records or fewer the walk starts at the last record.
        int total = owner.totalCount;
        owner.lastCount = total;

        boolean found = true;

        if (total > 100) {

            // probe ten sample records to narrow where the start date lies
            int[] marks = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            // Example: total 250 gives step 25 and probe numbers 1, 25, 50, 75, 100, 125, 150,
            // 175, 200 and 250.
            int step = total / 10;
            marks[0] = 1;
            marks[9] = total;
            for (int i = 1; i <= 8; i++) {
                marks[i] = step * i;
            }

            int index = 9;
            int firstComp = 0;

            // Probes run from the highest number down; records that fail or reply with SE are
            // passed over.
            while (index >= 0) {

                if (owner.sendCommand(String.format("LD %05d", marks[index]), 1)
                        || owner.response.indexOf("SE ") == 0) {
                    index--;
                    continue;
                }

                String[] day = owner.response.split("\r\n", 0)[0].split(" ", 0)[2].split("/", 0);
                int comp = parseDate(day[2] + "/" + day[1] + "/" + day[0]).compareTo(startDate);

                // When the newest probed record is not before the start date, the search ends at
                // once with index 9.
                if (index == 9 && comp >= 0) {
                    break;
                }
                if (index == 9) {
                    firstComp = comp;
                }
                // Walking down continues while each record compares the same way as the first one,
                // and stops at the first change.
                if (comp != firstComp) {
                    break;
                }
                index--;
            }

            // Index 9 keeps the full count, -1 means no change was seen, and any other index
            // starts from the probe above it. Example: stopping at index 6 gives lastCount
            // marks[7], 175 in the example above.
            owner.lastCount = index == 9 ? owner.totalCount : index == -1 ? -1 : marks[index + 1];

            Log.d("BBBBBB", "CRet:" + owner.lastCount);

            if (owner.lastCount == -1) {
                found = false;
            }
        }

        if (found) {
            owner.exportSpliceCsv(startDate, endDate);
        }

        owner.zipDirectory(owner.workDir, owner.zipPath);

        File zipFile = new File(owner.zipPath);
        owner.uploadFile("/UP/File/", zipName, zipFile);
    }

    /**
     * Sets tempFilePath to storageDir + name + ".fitel", removes any old copy and downloads the
     * file of that name from the relay's FarmUp folder. Returns downloadFile's success flag.
     */
    public static boolean downloadFirmware(wifi owner, String name) {

        owner.tempFilePath = owner.storageDir + name + ".fitel";

        String remotePath = owner.remoteRoot + "/DOWN/FarmUp/" + name + ".fitel";

        owner.deleteQuietly(owner.tempFilePath);

        return owner.downloadFile("EE=", remotePath, owner.tempFilePath);
    }

    /**
     * Depth-first: children are deleted before their folder. A missing target is a no-op.
     */
    public static void deleteRecursively(File target) {
        if (!target.exists())
            return;
        if (target.isDirectory())
            for (File file : target.listFiles()) {
                deleteRecursively(file);
            }
        target.delete();
    }

    /**
     * Tells the relay the current job is finished by sending END to the WEnd folder.
     */
    public static void sendEndMarker(wifi owner) {
        owner.sendRemoteRequest("/UP/WEnd/", "END");
    }

    /**
     * Downloads a model index file over HTTP; its second line names a firmware file, which is then
     * downloaded into storageDir and recorded in tempFilePath for uploadFirmware. The index name
     * uses the first four characters of modelNo, or the whole model when it is 4 characters or
     * shorter.
     */
    public static void checkFirmwareUpdate(wifi owner) {

        String fileName;

        fileName = owner.modelNo + ".txt";

        if (4 < owner.modelNo.length()) {
            fileName = owner.modelNo.substring(0, 4) + ".txt";
        }

        String path;
        path = owner.storageDir + fileName;
        String url;

        url = "http://updates.example/software/" + fileName;

        // Both the old index and the previously downloaded firmware are removed first, so a failed
        // download leaves neither on disk.
        owner.deleteQuietly(path);

        owner.deleteQuietly(owner.tempFilePath);

        owner.downloadToFile(url, path);

        File indexFile = new File(path);
        String modelVersion = "";
        // Nothing further happens when the index could not be downloaded.
        if (indexFile.exists()) {
            String line;

            BufferedReader inputReader = null;

            int linesRead;
            linesRead = 0;

            try {

                inputReader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "utf-8"));

                // the second line names the firmware file
                while ((line = inputReader.readLine()) != null) {

                    if (linesRead == 0) {
                        linesRead += 1;
                    } else {
                        modelVersion = line;
                        break;
                    }

                }

            } catch (IOException e) {

            } finally {

                try {
                    inputReader.close();
                } catch (IOException e) {
                }
            }

            // the firmware file named by the index is kept inside the app folder
            if (!isInsideDir(owner.storageDir, new File(owner.storageDir, modelVersion))) {
                return;
            }
            // tempFilePath is set before the download, so it names the file even when the download
            // fails.
            owner.deleteQuietly(owner.tempFilePath = owner.storageDir + modelVersion);
            url = "http://updates.example/software/" + modelVersion;
            owner.downloadToFile(url, owner.tempFilePath);
        }
    }

    /**
     * Plain HTTP GET that follows redirects and streams the body to localPath in 4096-byte reads.
     * Any non-200 status or error is logged and nothing is written.
     */
    public void downloadToFile(String url, String localPath) {

        HttpURLConnection urlConnection = null;
        try {
            URL u = new URL(url);
            urlConnection = (HttpURLConnection) u.openConnection();
            urlConnection.setAllowUserInteraction(false);
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            int respCode = urlConnection.getResponseCode();

            if (respCode == HttpURLConnection.HTTP_OK) {

                DataInputStream urlStream;
                urlStream = new DataInputStream(urlConnection.getInputStream());

                FileOutputStream out = new FileOutputStream(localPath);
                BufferedOutputStream buffout = new BufferedOutputStream(out);

                int b;
                byte[] buf;
                buf = new byte[4096];

                while ((b = urlStream.read(buf)) != -1) {
                    buffout.write(buf, 0, b);
                }

                urlStream.close();
                buffout.close();

            } else {

                throw new Exception();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

    }

    /**
     * Sends the file at tempFilePath to the device, trying up to three times. Each try announces
     * the size with "UP AP", streams the bytes in 1430-byte chunks and sends RS. After a complete
     * send it waits 60 s, reconnects and reports the device's new version to the relay. A failed
     * try restarts the receiver and tries again.
     */
    public void uploadFirmware() {

        int sz;
        boolean failed;
        boolean showEnd;
        byte[] fileBytes;
        byte[] buffer;

        int cnt;

        for (int i = 0; i < 3; i++) {

            failed = true;
            showEnd = false;

            try {

                File uploadFile = new File(tempFilePath);
                FileInputStream fileInput = new FileInputStream(uploadFile);
                BufferedInputStream bis = new BufferedInputStream(fileInput);

                // The whole file is read in one call and sz is the count actually read; that count
                // is what gets announced and sent.
                fileBytes = new byte[(int) uploadFile.length()];

                sz = bis.read(fileBytes);

                bis.close();
                Log.d("FILE-LEN", "MAX:" + sz);

                // sendCommand returns false when the device answered, so only an acknowledged size
                // starts the transfer.
                if (!sendCommand("UP AP " + sz, 1)) {

                    cnt = 0;

                    Thread.sleep(1000);
                    // Disabling Nagle's algorithm sends each chunk as it is written instead of
                    // holding small writes back.
                    clientSocket.setTcpNoDelay(true);

                    buffer = new byte[1430];
                    int len;
                    len = 1430;

                    // send in 1430-byte chunks, pacing by how long each write took
                    while (0 < sz)  {

                        // The loop stops early when the connection is dropped, which leaves sz
                        // above 0 and the try counted as failed.
                        if (connectionState == 0) {
                            break;
                        }

                        // Example: 3000 bytes go out as 1430, 1430 and 140; sz runs 3000, 1570,
                        // 140, -1290, and the third chunk starts at offset 2860.
                        int start = cnt * 1430;
                        cnt++;

                        if (sz < 1430) {
                            len = sz;
                        }

                        System.arraycopy(fileBytes, start, buffer, 0, len);

                        long t1 = System.nanoTime();

                        commandStream.write(buffer, 0, len);

                        // The write time in microseconds sets the pause: under 350 gives 9 ms, 350
                        // up to 800 gives 15 ms, and longer gives 25 ms.
                        float t = (System.nanoTime() - t1) / 1000.0F;

                        if (t < 350.0F) {
                            Thread.sleep(9);
                        } else if (350.0F <= t && t < 800.0F) {
                            Thread.sleep(15);
                        } else {
                            Thread.sleep(25);
                        }

                        Log.d("Len", "NO:" + cnt + " /  " + t + " / " + len);


                        commandStream.flush();
                        sz -= 1430;
                    }

                    if (sz <= 0) {

                        Log.d("Write", "END");

                        failed = false;
                        showEnd = true;

                        // Waits up to 10 s for any reply, sends RS, and after 400 ms drops the
                        // connection.
                        waitForResponse();

                        commandWriter.println("RS");
                        Thread.sleep(400);

                        stopConnection();
                    }

                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                showEnd = true;
            } catch (IOException e) {
                e.printStackTrace();
                showEnd = true;
            } catch (InterruptedException e) {
                e.printStackTrace();
                showEnd = true;
            }

            if (showEnd) {
                Log.d("com_Update", "END");
            }

            // A failed try restarts the receiver; the loop then tries again.
            if (failed) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                receiverThread = new Thread(new SocketReceiver());
                receiverThread.start();

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                // wait for the device to restart
                try {
                    // The receiver is only restarted after the 60-second pause.
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                receiverThread = new Thread(new SocketReceiver());
                receiverThread.start();

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The old version is reported with "CC=" first. Then VG is asked for the new
                // version, and the result is sent to the Version folder; when VG fails, the old
                // version is sent again.
                requestLine("CC=", remoteRoot + "/UP/Version/" + firmwareVersion);
                if (!sendCommand("VG", 1)) {
                    firmwareVersion = response;
                }

                sendRemoteRequest("/UP/Version/", firmwareVersion);

                break;
            }

        }

    }

    /**
     * Downloads the relay's zip into storageDir, extracts every entry there flat, then sends each
     * line of the extracted data.csv to the device as a command. It stops at the first command
     * that gets no reply. A failed download leaves the device untouched.
     */
    public static void unzipResults(wifi owner) {
        String fileRemote;

        String fileLocal;
        String csvPath;

        csvPath = owner.storageDir + "data.csv";
        fileLocal = owner.storageDir + "zip.zip";

        fileRemote = owner.remoteRoot + "/UP/File/Zip";

        owner.deleteQuietly(csvPath);

        owner.deleteQuietly(fileLocal);

        if (owner.downloadFile("EE=", fileRemote, fileLocal)) {

            String sPath;

            sPath = owner.storageDir;

            ZipEntry ze;

            try {
                ZipInputStream zis = new ZipInputStream(new FileInputStream(fileLocal));
                while ((ze = zis.getNextEntry()) != null) {

                    // Only the last name part of each entry is kept, so all entries land directly
                    // in storageDir and entries with the same file name overwrite each other.
                    File file = new File(ze.getName());
                    Log.d("======", sPath + file.getName() + ":" + file.getName());

                    BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(sPath + file.getName()));

                    int count;
                    byte data[] = new byte[1024];

                    while ((count = zis.read(data)) != -1) {
                        dest.write(data, 0, count);
                    }
                    zis.closeEntry();
                    dest.close();

                    zis.closeEntry();
                }
                zis.close();
            } catch (Exception e) {

                e.printStackTrace();
            }

            try {

                File csvFile = new File(csvPath);
                FileReader inputReader = new FileReader(csvFile);
                BufferedReader buffreader = new BufferedReader(inputReader);

                // each line is a command for the device; stop at the first failure
                String line;
                while ((line = buffreader.readLine()) != null) {

                    if (owner.sendCommand(line, 1)) {
                        break;
                    }
                }

                buffreader.close();

            } catch (IOException e) {

                e.printStackTrace();
            }

        }

    }

    /**
     * Lists fusion program names (up to 300) into data.csv, stopping at the first failure or SE
     * reply. It then loads the ALL_FUSION item table and, when that succeeds, writes program 1's
     * parameters to data_1.csv and uploads. When the load fails nothing is uploaded.
     */
    public static void exportFusionRecords(wifi owner) {

        owner.pmListed = false;
        owner.ensureWorkDir();
        String fileName = owner.workDir + "/" + "data.csv";
        BufferedWriter fusionStream = null;

        String name = "";

        try {
            fusionStream = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(fileName), "utf-8"));

            int fileNo = 1;
            int Max =300;

            while (fileNo <= Max) {

                String command = String.format("NC R FUS %03d N", fileNo);

                if (!owner.sendCommand(command, 1) && owner.response.indexOf("SE ") != 0) {
                    String programName = owner.response.replace(command, "").trim();

                    if (fileNo == 1) {
                        name = programName;
                    }

                    fusionStream.write(programName + "," + programName + "\r\n");
                } else {
                    break;
                }
                fileNo++;
            }

        } catch (IOException e) {

        } finally {

            try {
                fusionStream.close();
            } catch (IOException e) {
            }

        }

        // loadParameters returns true on failure, so only the else branch builds and uploads the
        // CSV.
        if (owner.loadParameters("ALL_FUSION")) {

        } else {

            Boolean header = false;
            Boolean title = false;
            owner.buildCsvRow(header, title, "F", 1, name);

        }

    }

    /**
     * Same as the fusion export but for heater programs, with at most 100 slots; the name loop
     * stops only when a request gets no reply.
     */
    public static void exportHeaterRecords(wifi owner) {

        owner.pmListed = false;
        owner.ensureWorkDir();
        String fileName = owner.workDir + "/" + "data.csv";
        BufferedWriter heaterStream = null;
        String name = "";

        try {

            heaterStream = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(fileName), "utf-8"));

            int fileNo = 1;
            int Max =100;

            while (fileNo <= Max) {

                String command = String.format("NC R HEA %03d N", fileNo);

                if (!owner.sendCommand(command, 1)) {
                    String programName = owner.response.replace(command, "").trim();

                    if (fileNo == 1) {
                        name = programName;
                    }

                    heaterStream.write(programName + "," + programName + "\r\n");
                } else {
                    break;
                }
                fileNo++;

            }

        } catch (IOException e) {

        } finally {

            try {
                heaterStream.close();
            } catch (IOException e) {
            }

        }

        if (owner.loadParameters("ALL_HEATER")) {

        } else {

            Boolean header = false;
            Boolean title = false;
            owner.buildCsvRow(header, title, "H", 1, name);

        }

    }

    /**
     * Writes one row per rotation slot (up to 300) until a name request gets no reply. Named slots
     * get the title-mode row from buildCsvRow and empty names get a lone comma. The item table is
     * not reloaded here, so its current contents decide which values appear.
     */
    public static void exportRotationSettings(wifi owner) {
        owner.pmListed = false;
        owner.ensureWorkDir();
        String fileName = owner.workDir + "/" + "data.csv";
        BufferedWriter pmStream = null;
        Boolean header = false;
        Boolean title = false;

        try {
            pmStream = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(fileName), "utf-8"));

            int fileNo = 1;
            int Max =300;

            while (fileNo <= Max) {

                String command = String.format("NC R ROT %03d N", fileNo);

                if (!owner.sendCommand(command, 1)) {
                    String name = owner.response.replace(command, "").trim();
                    String line;

                    // Title mode leaves the row in lastLine and writes no file, so the row is
                    // copied into this file next.
                    if (name.length() != 0) {
                        header = true;
                        title = true;
                        owner.buildCsvRow(header, title, "P", fileNo, name);
                        line = owner.lastLine + "\r\n";
                    } else {
                        line = "," + "\r\n";
                    }

                    pmStream.write(line);
                } else {
                    break;
                }
                fileNo++;

            }

        } catch (IOException e) {

        } finally {

            try {
                pmStream.close();
            } catch (IOException e) {
            }

        }

        // One upload covers all the rows written above.
        owner.zipDirectory(owner.workDir, owner.zipPath);

        File zipFile = new File(owner.zipPath);
        owner.uploadFile("/UP/File/", "Zip", zipFile);

    }

    /**
     * Same as the rotation export but for fusion slots (up to 300), built with kind F.
     */
    public static void exportFusionSettings(wifi owner) {

        owner.pmListed = false;
        owner.ensureWorkDir();
        String fileName = owner.workDir + "/" + "data.csv";
        BufferedWriter fusionStream = null;
        Boolean header = false;
        Boolean title = false;

        try {
            fusionStream = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(fileName), "utf-8"));

            int fileNo = 1;
            int Max =300;

            while (fileNo <= Max) {

                String command = String.format("NC R FUS %03d N", fileNo);

                if (!owner.sendCommand(command, 1)) {
                    String name = owner.response.replace(command, "").trim();
                    String line;

                    if (name.length() != 0) {
                        header = true;
                        title = true;
                        owner.buildCsvRow(header, title, "F", fileNo, name);
                        line = owner.lastLine + "\r\n";
                    } else {
                        line = "," + "\r\n";
                    }

                    fusionStream.write(line);
                } else {
                    break;
                }
                fileNo++;

            }

        } catch (IOException e) {

        } finally {

            try {
                fusionStream.close();
            } catch (IOException e) {
            }

        }

        owner.zipDirectory(owner.workDir, owner.zipPath);

        File zipFile = new File(owner.zipPath);
        owner.uploadFile("/UP/File/", "Zip", zipFile);

    }

    /**
     * Same as the rotation export but for heater slots (up to 100), built with kind H.
     */
    public static void exportHeaterSettings(wifi owner) {

        owner.pmListed = false;
        owner.ensureWorkDir();
        String fileName = owner.workDir + "/" + "data.csv";
        BufferedWriter heaterStream = null;
        Boolean header = false;
        Boolean title = false;

        try {

            heaterStream = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(fileName), "utf-8"));

            int fileNo = 1;
            int Max =100;

            while (fileNo <= Max) {

                String command = String.format("NC R HEA %03d N", fileNo);

                if (!owner.sendCommand(command, 1)) {
                    String name = owner.response.replace(command, "").trim();
                    String line;

                    if (name.length() != 0) {
                        header = true;

                        title = true;

                        owner.buildCsvRow(header, title, "H", fileNo, name);

                        line = owner.lastLine + "\r\n";
                    } else {
                        line = "," + "\r\n";
                    }

                    heaterStream.write(line);
                } else {
                    break;
                }
                fileNo++;

            }

        } catch (IOException e) {

        } finally {

            try {
                heaterStream.close();
            } catch (IOException e) {
            }

        }

        owner.zipDirectory(owner.workDir, owner.zipPath);

        File zipFile = new File(owner.zipPath);
        owner.uploadFile("/UP/File/", "Zip", zipFile);

    }

}
