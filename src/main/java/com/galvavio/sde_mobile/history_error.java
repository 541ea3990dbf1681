/*
 * Shows one failure-data record, table tblNo out of maxNo, received from a device over a TCP
 * socket, and lets the user page through records, view or export their images and write an NFC
 * tag. onCreate fills the values array from set_tbl_se.txt in the app's files directory and starts
 * a SocketReader thread. Later requests go through sendCommand, which stores a mode in status,
 * clears response and blocks until the reader thread fills response or bitmap and calls notifyAll
 * on the activity. Swipes fetch a neighbouring record off the UI thread, then refreshList redraws
 * both lists. The image buttons and the share menu save PNG files before opening another activity
 * or a share chooser, and the back key refreshes the record count before leaving.
 */
package com.galvavio.sde_mobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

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
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * labels, labelsFull and values are parallel arrays indexed by row. Which index holds which field
 * differs between models whose name contains "S185" and all others, so the three must be changed
 * together.
 */
public class history_error extends androidx.appcompat.app.AppCompatActivity {
    private static final String SEPARATOR = ",";
    public String tag = "Failure Data History";
    public int rowCount = 2;
    /**
     * Column names for the exported CSV, one per row index. onCreate replaces this with a 16-entry
     * list for S185 models. Only entries up to the first empty label are written.
     */
    public String[] labelsFull = {
                                 "Before Images",    //0
                                 "After Images",     //1
                                 "Arc Count",        //2
                                 "Date",             //3
                                 "Temperature[deg.C]",//4
                                 "Pressure[hPa]",	 //5
                                 "Program Name",	 //6
                                 "Left Fiber",       //7
                                 "Right Fiber",      //8
                                 "Error Code",       //9
                                 "Error Info.",      //10
                                 "Firmware Version", //11
                                 "Model",            //12
                                 "Serial"
    };
    /**
     * Screen labels, which onCreate overwrites with string resources. The first rowCount entries
     * label the two image rows and the rest feed the detail list. The first empty string ends that
     * list and the CSV, so the trailing "" entries must stay.
     */
    public String[] labels = {
                                 "Before Images",   //0
                                 "After Images",    //1
                                 "Arc Count",       //2
                                 "Date",            //3
                                 "Temp[deg.C]",     //4
                                 "Pressure[hPa]",   //5
                                 "Program Name",    //6
                                 "Left Fiber",      //7
                                 "Right Fiber",     //8
                                 "Error Code",      //9
                                 "Error Info.",     //10
                                 "Firmware Ver.",   //11
                                 "Model",           //12
                                 "Serial",          //13
                                 "",
                                 "",
                                 ""
    };
    /**
     * Values shown beside the labels, with the same indexing. Indices 0 and 1 hold image numbers
     * and must parse as integers, because refreshList and the share export call Integer.parseInt
     * on them. Index 3 must have the form "12/10/15 14:49" (a space, two slashes and a colon) for
     * the export file name.
     */
    public String[] values = {
                                 "0001",
                                 "0002",	
                                 "0",
                                 "12/10/15 14:49",
                                 "1.2",
                                 "1.3",
                                 "1.4",
                                 "1.5",
                                 "1.6",
                                 "1.7",
                                 "1.8",
                                 "1.9",
                                 "2.0",
                                 "2.1",
                                 "2.2",
                                 "S179",
                                 "0",
                                 "",
                                 "",
                                 ""
    };
    public String filesDir = "";
    public String exportDir = "";
    public NfcHelper nfcWriter = null;
    public String password = "";
    public String model = "";
    public String serial = "";
    public ArrayList<DataItem> items;
    public DataAdapter adapter;
    public int maxNo;
    public int tblNo;
    public int retNo;
    public int columnWidth = 400;
    public int downX;
    public int downY;
    /**
     * Static, so every instance of this activity shares one socket, and stopConnection closes
     * whichever socket was opened last.
     */
    public static Socket socket;
    public int port;
    public String address = "";
    public String response = "";
    /**
     * Connection state shared with the reader thread. 0 means no usable connection and makes
     * sendCommand return at once. 5 is set once the socket is connected. sendCommand stores 1 to
     * expect a text reply or 2 to expect an image reply.
     */
    public int status = 0;
    public int bufferLength = 0;
    /**
     * Collects image replies across several reads. Bytes past its 820000-byte capacity are
     * dropped, and a declared image that would not fit yields "NG".
     */
    public byte[] receiveBuffer = new byte[820000];
    public Thread thread;
    public PrintWriter writer;
    public Handler handler = new Handler();
    public Bitmap bitmap;
    public ProgressDialog progressDialog;
    /**
     * imageLength and imageOffset are parsed from the header of an image reply. fetchImage resets
     * both to 0 so the next reply's header is parsed afresh.
     */
    public int imageLength;
    public int imageOffset;
    public File csvFile;
    public File x1File;
    public File y1File;
    public File x2File;
    public File y2File;
    public String baseName;
    /**
     * Also set in onCreate, so the timeout check in onResume has a start time before the first
     * pause.
     */
    public long pauseTime = 0;
    public long resumeTime = 0;
    /**
     * Longest gap in milliseconds between pause and resume that keeps the activity and its
     * connection open.
     */
    public int timeoutMillis = 30000;

    /**
     * One row of the detail list: a label and its value as shown.
     */
    public class DataItem{
        public String name = null;
        public String value = null;
        public DataItem(String nm, String val){
            name = nm;
            value = val;
        }		
    }

    /**
     * Builds the detail rows in code. Each row is a name column of width columnWidth (half the
     * screen) and a value column in blue.
     */
    public class DataAdapter extends ArrayAdapter<DataItem> {
        public DataAdapter(Context context, ArrayList<DataItem> items){
            super(context, 0, items);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            LinearLayout layout;
            TextView tvName;
            TextView tvValue;
            DataItem item = getItem(position);
            // A new row is built only when the list offers no view to reuse. The "str" and "num"
            // tags let the two text views of a reused row be found again below.
            if(null==convertView){
                layout = new LinearLayout(history_error.this);
                layout.setPadding(5, 5, 5, 5);
                tvName = new TextView(history_error.this);
                tvName.setHeight(85);
                tvName.setTextSize(17.5f);
                tvName.setTextColor(Color.BLACK);
                tvName.setTag("str");
                tvName.setWidth(columnWidth);

                layout.addView(tvName);
                tvValue = new TextView(history_error.this);
                tvValue.setTextSize(17.5f);
                tvValue.setTextColor(Color.BLUE);
                tvValue.setTag("num");

                layout.addView(tvValue);
                convertView = layout;
            }
            TextView nameView = convertView.findViewWithTag("str");
            nameView.setText(item.name);

            TextView valueView = convertView.findViewWithTag("num");
            // Concatenating with "" shows a null value as the text "null" instead of throwing.
            valueView.setText(""+item.value);
            return convertView;
        }
    }

    /**
     * Runs on its own thread for the life of one connection: it connects to address:port, then
     * polls the input stream every 10 ms. How each chunk is handled depends on status, which
     * sendCommand sets before writing a command. Any exception ends the loop and the thread,
     * including the failure caused when stopConnection closes the socket.
     */
    public class SocketReader implements Runnable {  
        public void run() {  
            try {  
                InetAddress serverAddr = InetAddress.getByName(address);
                Log.d("Socket0", ""+status+":Connecting to the server");
                socket = new Socket(serverAddr, port);
                Log.d("Socket1", ""+status+":Connecting");  
                try {  
                    writer = new PrintWriter(socket.getOutputStream(), true);  
                    InputStream input = socket.getInputStream();  
                    int len;  
                    String text;  
                    // Marks the connection usable. Until this line, sendCommand returns true
                    // without sending anything.
                    status = 5;  
                    while(true) {  
                        // Reads only what is already buffered, so one reply may arrive as several
                        // chunks.
                        if(input.available()!=0) {  
                            len = input.available();  
                            byte[] buf = new byte[len];  
                            len = input.read(buf,0,len);  
                            // Text mode: the chunk minus its last two bytes (the CRLF) replaces
                            // response. response therefore holds only the most recent chunk, and
                            // the waiting sender is woken on the first chunk.
                            if(status==1) {    //CRLF
                                text = new String(buf,0,len-2);  
                                response = text;  
                                Log.d("Socket2", ""+status+":"+text);  
                            } else {
                                // Image mode: each chunk is appended to receiveBuffer. copyLength
                                // clips the copy at the buffer end, so bufferLength never exceeds
                                // the buffer's length.
                                int copyLength = Math.min(len, receiveBuffer.length - bufferLength);  
                                System.arraycopy(buf, 0, receiveBuffer, bufferLength, copyLength);  
                                bufferLength += copyLength;  
                                // The first 30 bytes hold a header, and a reply starting with "SE
                                // " is an error reply. Otherwise, field 4 of the space-separated
                                // header gives the image length, and the position of "BM6" is
                                // where the image bytes start. Both are parsed once per fetch,
                                // while imageLength is still 0.
                                if(30<bufferLength) {  
                                    text = new String(receiveBuffer, 0, 30);  
                                    if(text.startsWith("SE ")) {  
                                        response = "NG";  
                                    } else {  
                                        if(0==imageLength){  
                                            String[] dataRows = text.split(" ", 0);  
                                            if(4<dataRows.length) {  
                                                imageLength = Integer.parseInt(dataRows[4]);  
                                                imageOffset = text.indexOf("BM6");  
                                                Log.d("Socket3", ""+imageLength+":"+imageOffset);  
                                            }  
                                        }  
                                    }  
                                    // Rejects a negative length, a missing "BM6" (offset -1), or
                                    // an image that would run past the buffer. Once bufferLength
                                    // reaches offset plus length, the image bytes are decoded into
                                    // bitmap. For example, with offset 40 and length 100000,
                                    // decoding waits for 100040 bytes.
                                    if(imageLength<0 || imageOffset<0 || imageLength>receiveBuffer.length-imageOffset) {  
                                        response = "NG";  
                                    } else if(bufferLength>=(imageLength+imageOffset)){  
                                        byte[] imageBytes = new byte[imageLength];  
                                        System.arraycopy(receiveBuffer, imageOffset, imageBytes, 0, imageLength);  
                                        bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageLength);  
                                        // No bitmap (e.g. a header without its length) is no image.
                                        response = bitmap != null ? "OK" : "NG";  
                                        Log.d("Socket4", ""+bufferLength+":"+imageOffset);  
                                    }  
                                } else if(3<bufferLength) {  
                                    // With 4 to 30 bytes received, only an error reply can be
                                    // recognised. This lets an "SE " reply end the wait without
                                    // needing 30 bytes.
                                    text = new String(receiveBuffer, 0, 3);  
                                    if(text.equals("SE ")) {  
                                        response = "NG";  
                                    }  
                                    Log.d("Socket5", ""+bufferLength+":"+text);  
                                }  
                            }  
                            // Wakes the thread blocked in sendCommand as soon as response is set.
                            // In image mode that happens only on "OK" or "NG".
                            if(null!=response){  
                                synchronized(history_error.this) {  
                                    history_error.this.notifyAll();  
                                }  
                            }  
                        } else  
                            Thread.sleep(10);  
                    }  
                } catch (Exception e) {  
                    Log.d("Socket6",e.getLocalizedMessage());  
                    Log.d("Socket7", "Connection Closed");  
                }  
            } catch (Exception e) {  
                Log.d("Socket8",e.getLocalizedMessage());  
            }  
        }  
    }

    /**
     * Sends one command line and waits up to 2500 ms for SocketReader to set response. Returns
     * true when no reply came: either status was 0, or the wait ended with response still null. In
     * the second case the socket is closed and a new SocketReader thread is started for later
     * calls. false means response holds a reply, which may still be "NG". It blocks, so callers
     * run it on worker threads, except onKeyDown.
     */
    public final boolean sendCommand(String command,int state) {  
        if(status==0)  
            return true;  
        // The mode, a cleared response and an empty buffer must be in place before the command is
        // written. Otherwise the reader could handle the reply in the old mode, or the caller
        // could take a previous response for this reply.
        status = state;  
        response = null;  
        bufferLength = 0;  
        Log.d("Send-error", "-"+command+"-");  
        try {  
            writer.println(command);  
            Thread.sleep(0);  
            synchronized(this)  
            {  
                try {  
                    // Waits on the activity itself, the same object SocketReader calls notifyAll
                    // on.
                    wait(2500);  
                }  
                catch(InterruptedException ex) {   
                    System.out.println(ex);   
                }  
            }  
        } catch (InterruptedException e) {  
            e.printStackTrace();  
        }finally{  
            // This return in finally decides the result on every path, including an interrupted
            // wait.
            if(null==response){  
                //Connect Abort  
                try {  
                    stopConnection();  
                    // A short pause between closing and reconnecting. status stays 0 until the new
                    // reader connects, so calls made meanwhile return true at once.
                    Thread.sleep(50);  
                    thread = new Thread(new SocketReader());  
                    thread.start();  
                } catch (InterruptedException e) {  
                    e.printStackTrace();  
                }  
                return true;  
            }  
            return false;  
        }  
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_3_history_error);
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point globalSize = new Point();
        disp.getSize(globalSize);
        // The name column takes half the display width in pixels, e.g. 540 on a 1080-pixel-wide
        // screen.
        columnWidth = (int)(globalSize.x*0.5);
        //Setup
        String externalDir = Environment.getExternalStorageDirectory().getPath();
        exportDir = externalDir+"/"+getString(R.string.app_name);
        filesDir = getFilesDir().getPath()+"/";
        Intent intentOld = getIntent();
        // Extras set by the calling activity. model_no must be present, since model.contains is
        // called on it below and decides the field layout.
        retNo = intentOld.getIntExtra("ret_no", 0);
        tblNo = intentOld.getIntExtra("tbl_no", 0);
        maxNo = intentOld.getIntExtra("max_no", 0);
        port = intentOld.getIntExtra("port_no", 0);
        address = intentOld.getStringExtra("addr_no");
        password = intentOld.getStringExtra("pass_no");
        model = intentOld.getStringExtra("model_no");
        serial = intentOld.getStringExtra("serial_no");
        Log.d(tag,  "[tbl]"+retNo
                   +"[no]"  +tblNo
                   +"[max]"  +maxNo
                   +"[IP]"   +address);
        pauseTime = System.currentTimeMillis();
        // S185 models add two rows at indices 9 and 10 and shift the later rows down by two. This
        // fills 16 labels instead of 14, and the first "" after them ends the detail list.
        if (model.contains("S185")){
            labels[ 0] = getString(R.string.error_1);          // "Before Images",	    //0
            labels[ 1] = getString(R.string.error_2);          // "After Images",	    //1
            labels[ 2] = getString(R.string.error_9);          // "Arc Count",         //2
            labels[ 3] = getString(R.string.error_6);          // "Date",			    //3
            labels[ 4] = getString(R.string.error_7);          // "Temp[deg.C]",       //4
            labels[ 5] = getString(R.string.error_8);          // "Pressure[hPa]",	    //5
            labels[ 6] = getString(R.string.error_3);          // "Program Name",	    //6
            labels[ 7] = getString(R.string.error_4);          // "Left Fiber",	    //7
            labels[ 8] = getString(R.string.error_5);          // "Right Fiber",	    //8
            labels[ 9] = getString(R.string.error_13);         // "Error Code",        //9
            labels[10] = getString(R.string.error_14);         // "Error Info.",       //10
            labels[11] = getString(R.string.error_12);         // "Firmware Version",  //11
            labels[12] = getString(R.string.error_10);         // "Model",//12
            labels[13] = getString(R.string.error_11);         // "Serial",//13
            labels[14] = getString(R.string.name_model);        //Model
            labels[15] = getString(R.string.name_serial);       //Serial
            labelsFull = new String[]{"Before Images", "After Images", "Arc Count", "Date", "Temperature[deg.C]", "Pressure[hPa]", "Program Name",
                    "Left Fiber", "Right Fiber", "Left Fiber Type", "Right Fiber Type", "Firmware Version", "Error Code", "Error Info.", "Model", "Serial"};
        } else {
            labels[0] = getString(R.string.error_1);
            labels[1] = getString(R.string.error_2);
            labels[2] = getString(R.string.error_9);
            labels[3] = getString(R.string.error_6);
            labels[4] = getString(R.string.error_7);
            labels[5] = getString(R.string.error_8);
            labels[6] = getString(R.string.error_3);
            labels[7] = getString(R.string.error_4);
            labels[8] = getString(R.string.error_5);
            labels[9] = getString(R.string.error_10);
            labels[10] = getString(R.string.error_11);
            labels[11] = getString(R.string.error_12);
            labels[12] = getString(R.string.name_model);        //Model
            labels[13] = getString(R.string.name_serial);       //Serial
        }

        ListView historyTable = findViewById(R.id.listView11);
        // Touches on the detail list go to the same swipe handler as touches on the rest of the
        // activity.
        historyTable.setOnTouchListener(touchListener);
        //init
        nfcWriter  = new NfcHelper(getApplicationContext()); 
        // Connecting starts here and finishes asynchronously. Until it does, status is 0 and
        // sendCommand returns true without sending.
        thread = new Thread(new SocketReader());
        thread.start();
        //Read set_tbl_se.txt
        String[] dataRows;
        // The file's first line has the same space-separated header as a reply to an "ER nnnn"
        // command. The following lines hold one value each.
        String fileName = filesDir+"set_tbl_se.txt";
        BufferedReader r = null;
        // A missing or unreadable file is silently ignored, and the default values stay on screen.
        try {
            r = new BufferedReader(
                   new InputStreamReader(new FileInputStream(fileName), "utf-8"));   //Initialize reader
            String line;
            if(model.contains("S185")) {
                int i = 0;
                while ((line = r.readLine()) != null) {
                    if(i==1||i==2||i==3||i==4||i==5) {
                        values[i+5] = line;
                    } else {
                        dataRows = line.split(" ", 0);
                        // Field 2 is a date whose three parts are reversed for display, e.g.
                        // "15/10/12" becomes "12/10/15". Field 3, the time, is appended after a
                        // space.
                        String[] date = dataRows[2].split("/", 0);
                        values[0] = dataRows[10];      //"Before Images",//0
                        values[1] = dataRows[11];      //"After Images", //1
                        values[2] = dataRows[6];       //"Arc Count",    //2
                        values[3] = date[2]+"/"+date[1]+"/"+date[0]+" "+dataRows[3];    //"Date",         //3
                        values[4] = dataRows[4];       //"Temp[deg.C]",  //4
                        values[5] = dataRows[5];       //"Pressure[hPa]",//5
                        values[11] = dataRows[9];      //"Firmware Ver." //9
                        values[12] = dataRows[7];      //"Model" //10
                        values[13] = dataRows[8];      //"Serial" //11
                        values[14] = model;
                        values[15] = serial;
                    }
                    i++;
                }
            }
            else {
                int i = 0;
                while ((line = r.readLine()) != null) {
                    if(i==1||i==2||i==3) {
                        values[i+5] = line;
                    } else {
                        dataRows = line.split(" ", 0);
                        String[] date = dataRows[2].split("/", 0);
                        values[0] = dataRows[10];       //"Before Images",//0
                        values[1] = dataRows[11];       //"After Images", //1
                        values[2] = dataRows[6];        //"Arc Count",    //2
                        values[3] = date[2]+"/"+date[1]+"/"+date[0]+" "+dataRows[3];    //"Date",         //3
                        values[4] = dataRows[4];       //"Temp[deg.C]",  //4
                        values[5] = dataRows[5];       //"Pressure[hPa]",//5
                        values[9] = dataRows[7];       //"Model" //10
                        values[10] = dataRows[8];      //"Serial" //11
                        values[11] = dataRows[9];      //"Firmware Ver." //9
                        values[12] = model;
                        values[13] = serial;
                    }
                    i++;
                }
            }
        } catch (IOException e) {  //FileNotFoundException
        }
        finally{
            try {
                if (r != null) r.close();
            } catch (IOException e) {
            }
        }
        //display
        refreshList();
        // Sets the height of listView10 to two measured rows plus 53 px, e.g. 233 px for 90-px
        // rows. Measuring needs the adapter that refreshList has just set, so this must come after
        // it.
        ListView list = findViewById(R.id.listView10);
        View listItem = list.getAdapter().getView(0, null, list);
        listItem.measure( View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED) );
        int totalHeight = listItem.getMeasuredHeight() * 2 + 53;
        ViewGroup.LayoutParams layoutParams = list.getLayoutParams();
        layoutParams.height = totalHeight;
        list.setLayoutParams(layoutParams);
    }

    /**
     * Requests one image in image mode. On "OK" it writes bitmap to f as a PNG at quality 100.
     * Returns true only when no reply came. An "NG" reply returns false and writes nothing, and a
     * write failure is only logged.
     */
    public final boolean fetchImage(String command,File f)
    {
        // Zeroed so SocketReader parses this reply's header rather than reusing the length and
        // offset of the previous image.
        imageLength = 0;
        imageOffset = 0;
        if(sendCommand(command,2)) { //Receive image Data
           return true;
        }
        if(0==response.compareTo("OK")) {
            //Create Files
            OutputStream os = null;
            try {
                os = new FileOutputStream(f);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Fetches the X and Y images of the record whose image number is values[i] (0 for before, 1
     * for after), e.g. "CD E 0001 X". Old files are deleted first so a failed fetch leaves no
     * earlier image behind. The Y image is requested only if the X request got a reply.
     */
    public void saveImages(int i,String path,String nameX,String nameY) {
        File fileX = new File(path, nameX);
        File fileY = new File(path, nameY);
        if(fileX.exists()) fileX.delete();
        if(fileY.exists()) fileY.delete();
        if(!fetchImage("CD E "+values[i]+" X",fileX))
            fetchImage("CD E "+values[i]+" Y",fileY);
    }

    public final void showProgressDialog(){
        progressDialog = new ProgressDialog(history_error.this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("Loading...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    /**
     * Fetches the before images into the files directory on a worker thread. Then, on the UI
     * thread, it opens the image activity with st_no 0 and the image number as tbl_no. The image
     * activity opens even if the fetch failed.
     */
    public void onButtonClick_Start(View view) {
        showProgressDialog();
        new Thread(new Runnable(){
            @Override
            public void run(){
                saveImages(0,filesDir,"img_x.png","img_y.png");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Intent intentNew = new Intent(history_error.this, image.class);
                        intentNew.putExtra("ret_no", retNo);
                        // values[0] is parsed again here, so it must still be a number.
                        intentNew.putExtra("tbl_no", Integer.valueOf(values[0]));
                        intentNew.putExtra("st_no", 0);
                        intentNew.putExtra("port_no", port);
                        intentNew.putExtra("addr_no", address);
                        intentNew.putExtra("pass_no", password);
                        startActivity(intentNew);
                    }
                });
           }
        }).start();
    }

    /**
     * Same as the start button, but for the after images: values[1] and st_no 1.
     */
    public void onButtonClick_End(View view) {
        showProgressDialog();
        new Thread(new Runnable(){
            @Override
            public void run(){
                saveImages(1,filesDir,"img_x.png","img_y.png");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Intent intentNew = new Intent(history_error.this, image.class);
                        intentNew.putExtra("ret_no", retNo);
                        intentNew.putExtra("tbl_no", Integer.valueOf(values[1]));
                        intentNew.putExtra("st_no", 1);
                        intentNew.putExtra("port_no", port);
                        intentNew.putExtra("addr_no", address);
                        intentNew.putExtra("pass_no", password);
                        startActivity(intentNew);
                    }
                });
           }
        }).start();
    }

    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            handleTouch(event.getAction(), (int)event.getRawX(), (int)event.getRawY());
            // Returning false leaves the list's own touch handling, such as scrolling, in place.
            return false;
        }
    };

    public boolean onTouchEvent(MotionEvent e) {
        handleTouch(e.getAction(), (int)e.getRawX(), (int)e.getRawY());
        return false;
    }

    /**
     * A gesture counts as a swipe when the finger moves more than 50 px between down and up.
     * Vertical swipes take priority and are only logged. difX is down minus up, so a move to the
     * right (down 300, up 420, difX -120) steps to tblNo-1, and a move to the left steps to
     * tblNo+1. Nothing happens at 1 or at maxNo.
     */
    @SuppressWarnings("deprecation")
    public void handleTouch(int action,int x,int y) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                Log.d("2[DOWN]","[DOWN]X = "+downX+" Y = "+downY);
                break;
            case MotionEvent.ACTION_UP:
                int difX = downX-x;
                int difY = downY-y;
                Log.d("[UP]","[X] = "+difX+"("+x+") [Y] = "+difY+"("+y+")");
                if(50<Math.abs(difY)) {
                    Log.d("[\u7e26]",""+((difY<0)?"\u6b21":"\u524d"));
                } else if(50<Math.abs(difX)){
                    if(difX<0) {
                        if(tblNo==1) break;
                        tblNo--;
                    }
                    else {
                        if(tblNo==maxNo) break;
                        tblNo++;
                    }
                    // The fetch runs off the UI thread, like the image fetches; the lists are
                    // rebuilt back on the main thread.
                    final int direction = (difX<0) ? 0 : 1;
                    // tblNo has already been stepped. changePage undoes the step if it finds no
                    // record in that direction, and refreshList then redraws with whatever
                    // changePage left.
                    showProgressDialog();
                    new Thread(new Runnable(){
                        @Override
                        public void run(){
                            changePage(direction);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    refreshList();
                                }
                            });
                        }
                    }).start();
                }
                break;
        }
    }

    /**
     * The caller has already moved tblNo one step. This walks in direction (0 down, 1 up),
     * sending e.g. "ER 0007" for table 7. It skips any table whose reply contains "SE ER" and
     * parses the first other reply. Running past 1 or past maxNo undoes the caller's step and
     * returns with values unchanged.
     */
    public void changePage(int direction) {
        int i;
        if(direction == 0  ) {
            for(i = tblNo;; i--){
                if(i<=0) { tblNo++; return; }
                if(sendCommand(String.format("ER %04d", i),1)){
                    // On a lost reply, tblNo becomes one past the last table tried, counted
                    // against the walk direction. For example, moving down from 5 sets tblNo to 4;
                    // table 4 replies "SE ER" and table 3 gets no reply, so tblNo ends as 4.
                    tblNo = ++i;
                    return;
                }
                // A reply without "SE ER" ends the walk with i on that table. An "SE ER" reply
                // moves on to the next table.
                if(-1==response.indexOf("SE ER")) break;
            }
        } else {
            for(i = tblNo;; i++){
                if(i>maxNo) { tblNo--; return; }
                if(sendCommand(String.format("ER %04d", i),1)){
                    // Mirror of the downward case: on a lost reply, tblNo becomes one below the
                    // table that got no reply.
                    tblNo = --i;
                    return;
                }
                if(-1==response.indexOf("SE ER")) break;
            }
        }
        // Only this path changes values and points tblNo at the table that was found.
        parseResponse();
        tblNo = i;
    }

    public void parseResponse() {
        if (model.contains("S185")){
            String[] lines = response.split("\r\n", 0);
            String[] dataRows = lines[0].split(" ", 0);
            // Same date reversal as in onCreate: "15/10/12" with time "14:49" becomes "12/10/15
            // 14:49".
            String[] date = dataRows[2].split("/", 0);
            values[0] = dataRows[10];      //"Before Images",//0
            values[1] = dataRows[11];      //"After Images", //1
            values[2] = dataRows[6];       //"Arc Count",    //2
            values[3] = date[2]+"/"+date[1]+"/"+date[0]+" "+dataRows[3];    //"Date",         //3
            values[4] = dataRows[4];       //"Temp[deg.C]",  //4
            values[5] = dataRows[5];       //"Pressure[hPa]",//5
            values[6] = lines[1];
            values[7] = lines[2];
            values[8] = lines[3];
            values[9] = lines[4];
            values[10] = lines[5];
            values[11] = dataRows[9];      //"Firmware Ver." //11
            values[12] = dataRows[7];      //"Model" //12
            values[13] = dataRows[8];      //"Serial" //13
            values[14] = model;
            values[15] = serial;
        } else {
            String[] lines = response.split("\r\n", 0);
            String[] dataRows = lines[0].split(" ", 0);
            String[] date = dataRows[2].split("/", 0);
            values[0] = dataRows[10];      //"Before Images",//0
            values[1] = dataRows[11];      //"After Images", //1
            values[2] = dataRows[6];       //"Arc Count",    //2
            values[3] = date[2]+"/"+date[1]+"/"+date[0]+" "+dataRows[3];    //"Date",         //3
            values[4] = dataRows[4];       //"Temp[deg.C]",  //4
            values[5] = dataRows[5];       //"Pressure[hPa]",//5
            values[6] = lines[1];
            values[7] = lines[2];
            values[8] = lines[3];
            // For other models, header fields 7 and 8 go to rows 9 and 10, and the app's own model
            // and serial go to rows 12 and 13.
            values[9] = dataRows[7];
            values[10] = dataRows[8];
            values[11] = dataRows[9];      //"Firmware Ver." //11
            values[12] = model;            //"Model" //12
            values[13] = serial;           //"Serial" //13
        }
    }

    /**
     * Redraws the title and both lists from labels and values. The title pattern label_no2 is
     * filled with a button string, tblNo and maxNo. listView10 gets rowCount rows with blank data,
     * each paired with button_1 or button_2. listView11 gets the remaining rows, up to the first
     * empty label.
     */
    public void refreshList() {
        setTitle(String.format(getText(R.string.label_no2).toString()
                ,getString(R.string.button_n2)
                ,tblNo  ,maxNo));
        ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (int i = 0; i<rowCount; i++) {
            Map<String, String> item = new HashMap<String, String>();
            item.put("Name", labels[i]);
            item.put("Data", " ");
            list.add(item);
            Button button;
            if(i==0)  {
                button = findViewById(R.id.button_1);
                // A button is hidden when its image number is 0 and shown otherwise, e.g. "0001".
                // parseInt throws on text that is not a number.
                if(Integer.parseInt(values[i])==0) button.setVisibility(View.INVISIBLE);
                else button.setVisibility(View.VISIBLE);
            } else {
                button = findViewById(R.id.button_2);
                if(Integer.parseInt(values[i])==0) button.setVisibility(View.INVISIBLE);
                else button.setVisibility(View.VISIBLE);
            }
        }
        SimpleAdapter adapter = new SimpleAdapter(this,
            list, R.layout.layout_history,
            new String[] {"Name", "Data"},
            new int[] {R.id.h_title, R.id.h_data});
        ListView listView = findViewById(R.id.listView10);
        listView.setAdapter(adapter);
        items = new ArrayList<DataItem>();
        // Adds rows from rowCount up to the first empty label. That label must exist before the
        // end of labels, or labels[i] would run past the array.
        for (int i=rowCount;i<labels.length;i++) {
            if(labels[i].length()==0) break;
            items.add(new DataItem(labels[i],values[i]));
        }
        this.adapter = new DataAdapter(this, items);
        ListView listView2 = findViewById(R.id.listView11);
        listView2.setAdapter(this.adapter);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_title, menu);
        return true;
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        File path;
        File[] files;
        String name;
        switch (item.getItemId()) {
        case R.id.action_share:
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Without both storage permissions the share does nothing. No permission is
                // requested here.
                if(androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!=
                PackageManager.PERMISSION_GRANTED ||
                androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)!=
                PackageManager.PERMISSION_GRANTED){
                    return true;
                }
            }
            // If the folder cannot be created, the share stops.
            path = new File(exportDir);
            if (!path.exists())
            {
                path.mkdir();
                if (!path.exists())
                {
                    return true;
                }
            }
            // remove previously exported files
            files = new File(exportDir).listFiles();
            // Deletes every file in the export folder whose name starts with F or f, including
            // earlier FailureData exports, so only this record's files remain.
            if (files != null) {
                for (int j = 0; j < files.length; j++) {
                    if (files[j].isFile()) {
                        name = files[j].getName();
                        if (name.startsWith("F") || name.startsWith("f")){
                            File f = new File(exportDir,name);
                            f.delete();
                        }
                    }
                }
            }
            // Builds the file name from the date row. For example, "12/10/15 14:49" for table 3
            // gives "FailureData1210151449_0003", followed by .csv, _X1.png, _Y1.png, _X2.png or
            // _Y2.png.
            String[] dataRows = values[3].split(" ", 0);
            String[] date = dataRows[0].split("/", 0);
            String[] time = dataRows[1].split(":", 0);
            String number = String.format("%04d",tblNo);
            baseName= "FailureData"+date[0]+date[1]+date[2]+time[0]+time[1]+"_"+number;
            csvFile = new File(exportDir, baseName+".csv");
            x1File = new File(exportDir, baseName+"_X1.png");
            y1File = new File(exportDir, baseName+"_Y1.png");
            x2File = new File(exportDir, baseName+"_X2.png");
            y2File = new File(exportDir, baseName+"_Y2.png");
            showProgressDialog();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //csv
                    BufferedWriter w = null;
                    try {
                        w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(csvFile), "utf-8"));
                        // The CSV starts with "No.,0003" for table 3, then one "label,value" line
                        // per filled label, using the labelsFull names.
                        w.write("No." + SEPARATOR + String.format("%04d", tblNo) + "\n");
                        // Stops at the first empty label, so 14 rows are written for other models
                        // and 16 for S185 models.
                        for (int i = 0; i<labelsFull.length; i++) {
                            if(labels[i].length()==0) break;
                            w.write(labelsFull[i] + SEPARATOR + values[i] + "\n");
                        }
                    } catch (IOException e) {  //FileNotFoundException
                        e.printStackTrace();
                    } finally {
                        try {
                            if (w != null) w.close();
                        }catch(IOException e){
                            e.printStackTrace();
                        }
                    }
                    //image
                    int imageNo = Integer.parseInt(values[0]);
                    // An image pair is fetched only when its image number is not 0. Files that
                    // were not written are left out of the share below.
                    if(imageNo!=0) {
                        saveImages(0,exportDir,baseName+"_X1.png",baseName+"_Y1.png");
                    }
                    imageNo = Integer.parseInt(values[1]);
                    if(imageNo!=0) {
                        saveImages(1,exportDir,baseName+"_X2.png",baseName+"_Y2.png");
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            // Runs after the CSV and image writes have finished. Each of the five
                            // files is attached only if it exists. From API 24 on, content URIs
                            // come from the FileProvider whose authority is the package name plus
                            // ".provider"; earlier versions use file URIs.
                            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                            intent.setType("*/*");
                            intent.putExtra(Intent.EXTRA_SUBJECT, "Failure Data List");
                            intent.putExtra(Intent.EXTRA_TEXT, "Failure Data List is attached.");
                            ArrayList<Uri> uris = new ArrayList<Uri>();
                            if(csvFile.exists()) {
                                uris.add( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                                          FileProvider.getUriForFile(history_error.this,getApplicationContext().getPackageName() + ".provider", csvFile)
                                       : Uri.fromFile(csvFile));
                            }
                            if(x1File.exists()) {
                                uris.add( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                                               FileProvider.getUriForFile(history_error.this,getApplicationContext().getPackageName() + ".provider", x1File)
                                            : Uri.fromFile(x1File));
                            }
                            if(y1File.exists()) {
                                uris.add( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                                               FileProvider.getUriForFile(history_error.this,getApplicationContext().getPackageName() + ".provider", y1File)
                                            : Uri.fromFile(y1File));
                            }
                            if(x2File.exists()) {
                                uris.add( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                                               FileProvider.getUriForFile(history_error.this,getApplicationContext().getPackageName() + ".provider", x2File)
                                            : Uri.fromFile(x2File));
                            }
                            if(y2File.exists()) {
                                uris.add( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                                               FileProvider.getUriForFile(history_error.this,getApplicationContext().getPackageName() + ".provider", y2File)
                                            : Uri.fromFile(y2File));
                            }
                            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                            startActivity(Intent.createChooser(intent,getText(R.string.msg_5)));
                        }
                    });
                }
            }).start();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        Log.d(tag, "N)onPause");
        nfcWriter.disableForegroundDispatch(this);
        // Start of the away time that onResume checks.
        pauseTime = System.currentTimeMillis();
    }

    @Override
    public void onResume(){
        super.onResume();
        Log.d(tag, "N)onResume");
        // While the activity is resumed, NFC tag intents are delivered to it through onNewIntent.
        nfcWriter.enableForegroundDispatch(this, getClass());
        resumeTime = System.currentTimeMillis();
        long timeGap = resumeTime-pauseTime;
        Log.d(tag,"CHECK:"+timeGap);
        // Being away longer than 30000 ms, e.g. 45000 ms, closes the connection and ends the
        // activity instead of reusing it.
        if(timeoutMillis<timeGap) {
            stopConnection();
            thread = null;
            finish();
        }
    }

    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        Log.d(tag, "N)onNewIntent");
        // type becomes the record type of the first record in the first NDEF message that has a
        // non-empty type. It stays "" when the intent carries no NDEF message.
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        String type = "";
        if (messages != null){
            for (Parcelable message : messages){
                NdefMessage ndef = (NdefMessage) message;
                NdefRecord[] records = ndef.getRecords();
                if(records.length > 0){
                    NdefRecord record = records[0];
                    type = new String(record.getType());
                }
                if(!type.equals("")){
                    break;
                }
            }
        }
        // leave URI tags untouched
        if(type.equals("U")) return;
        // Any tag that is not a URI tag is overwritten with one text record, language "ja",
        // holding password followed by "****".
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        ArrayList<NdefRecord> records = new ArrayList<NdefRecord>();
        Log.d(this.tag,  "Password=****");   
        NdefRecord[] recordArray;
        try {
            NdefTextRecord textRecord = new NdefTextRecord(password+"****", Locale.JAPANESE.getLanguage(), true);
            records.add(textRecord.toNdefRecord());
            recordArray = records.toArray(new NdefRecord[records.size()]);
        } catch (FormatException e) {
            // A FormatException from building the record is rethrown unchecked.
            throw new RuntimeException(e);
        }
        NdefMessage message = new NdefMessage(recordArray);
        nfcWriter.writeTag(tag, message, new NfcHelper.WriteCallback(){
            @Override
            public void onError(String message, Throwable thr){
                Log.d(history_error.this.tag,"N)NG :"+message);
            }
            @Override
            public void onSuccess(){
                // Success shows an "unlock!" dialog. Failures are only logged.
                new AlertDialog.Builder(history_error.this)
                    .setTitle("unlock!")
                    .setPositiveButton("OK", null)
                    .create()
                    .show();
            }
        });
    }

    public boolean onKeyDown(int keyCode,KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            boolean readNG = true; 
            // "ER NUM" asks for the record count, read from field 2 of the reply. The title
            // activity opens only if a reply came, the count is not 0 and, when set_tbl.txt is
            // rewritten, every read succeeded. The activity finishes in every case.
            if(!sendCommand("ER NUM",1)) {
                readNG = false;
                String[] dataRows = response.split(" ", 0);
                int newMax = Integer.parseInt(dataRows[2]); 
                if(newMax==0) {
                    readNG = true;
                } else if(newMax!=maxNo) {
                   // If 10 or more records were known, only the count is updated. Otherwise
                   // set_tbl.txt is rewritten with up to 10 replies: newMax 7 reads ER 0001 to ER
                   // 0007, and newMax 25 reads ER 0001 to ER 0010.
                   if(10<=maxNo) maxNo = newMax;
                   else {
                        int count;
                        if(newMax<10) count = newMax;
                        else count = 10;
                        //Read Table List From Camera
                        String fileName = filesDir+"set_tbl.txt";
                        readNG = true;
                        BufferedWriter w = null;
                        try {
                            w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), "utf-8"));
                            for (int i = 1; i<=count; i++) {
                                String command = String.format("ER %04d", i);
                                // A lost reply stops the rewrite and blocks the return to the
                                // title activity. The file keeps the lines written so far.
                                if(sendCommand(command,1)) {
                                    readNG = true;
                                    break;
                                } else readNG = false;
                                // Each reply is stored as one line ending in CRLF.
                                w.write(response+"\r\n");
                            }
                            // maxNo takes the new count even when the rewrite stopped early.
                            maxNo = newMax;
                        } catch (IOException e) {  //FileNotFoundException
                        }
                        finally{
                            try {
                                w.close();
                            } catch (IOException e) {
                            }
                        }
                   }
                }
            }
            // The connection is closed before leaving on every path.
            stopConnection();
            if(!readNG) {
                //Go to Connect
                Intent intent = new Intent(this, title.class);
                //Create intent and put data 
                intent.putExtra("ret_no", 1);
                // The title activity receives the refreshed count and the same connection details
                // this activity was given.
                intent.putExtra("max_no", maxNo);
                intent.putExtra("port_no", port);
                intent.putExtra("addr_no", address);
                intent.putExtra("pass_no", password);
                intent.putExtra("model_no", model);
                intent.putExtra("serial_no", serial);
                //Start Activity 
                startActivity(intent);
            }
            thread = null;
            finish();
            return true;
        }   
        return super.onKeyDown(keyCode,event);
    }

    /**
     * Setting status to 0 first makes every later sendCommand return true without sending. Closing
     * the socket makes the reader thread's stream calls fail, which ends its loop.
     */
    public final void stopConnection() {
        Log.d(tag, "com_Stop "+status);
        try {
            // With status already 0 there is nothing to close, so a second call does nothing.
            if(status != 0) {
                status = 0;
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
