/*
 * Shows a two-column list and, in mode 0, pushes a downloaded file to a device over TCP. In mode
 * 0, onCreate starts ServerConnector on a background thread to open the socket and copy each
 * received line into the shared response field. It also fills the list from set_tbl.txt and starts
 * downloading a short text file. onButtonClick reads the version and file name from that text,
 * downloads the named file, asks for confirmation, then a worker thread announces the length with
 * sendCommand and writes the file in chunks. NFC foreground dispatch runs between onResume and
 * onPause, and onNewIntent writes a tag.
 */
package com.galvavio.sde_mobile;

import androidx.appcompat.app.AppCompatActivity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import app.net.ListCancelListener;
import app.nfc.DownloadTask;
import app.nfc.NdefTextRecord;
import app.nfc.NfcHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class list extends AppCompatActivity {
	
    /**
     * Only indices 0 and 1 of both arrays become rows; onCreate replaces the names with string
     * resources and fills itemValues[1] and itemValues[0] from the second and third tokens of
     * set_tbl.txt.
     */
    public String[] itemNames = { "Model Name", "Application Version" };
    public String[] itemValues = { "", "", "" }; 
    /**
     * Paired by index into the mode-1 rows; the label at index 3 is parsed as a URI when row 3 is
     * tapped, and the value at index 4 is set to storageDir.
     */
    public String[]	infoLabels	=	{ "SDE Mobile", "", "Copyright(C) 2017 Sample Works Inc." , "http://www.vendor.example" , "Storage Folder"};
    public String[]	infoValues	=	{ "", "","" , "","" };
    /**
     * fileVersion and fileName come from the first two lines of the downloaded text file, or are
     * derived from fitelBaseName when that file gives no version.
     */
    public String fileVersion="";
    public String fileName="";
    /**
     * Base name of the first ".fitel" file found in filesDir. For example, "ver1.2.fitel" becomes
     * "ver1.2 " after replaceAll and "ver1.2" after the split.
     */
    public String fitelBaseName="";
    public String storageDir="";
    public String filesDir="";
    public String txtName="";
	public NfcHelper nfcManager = null;
	public String password="";
	public String address="";
    public int    port;
    /**
     * Taken from the "ret_no" extra: 0 runs the update flow, and any other value shows the info
     * rows.
     */
    public int    mode;
    
    /**
     * Static, so it is shared by every instance; ServerConnector assigns it and closeConnection
     * closes it and sets it to null.
     */
    public static Socket		socket;
    public BufferedReader		reader;
    public PrintWriter			writer;
    public OutputStream		outputStream;
    /**
     * Written by the ServerConnector thread for every line read; sendCommand and waitResponse set
     * it to null and then poll until it becomes non-null again.
     */
    public String				response ="";
    public Thread				thread;
    /**
     * 0 means closed, 5 means the streams are open; the reader loop, the chunk loop and
     * sendCommand all stop or return early at 0.
     */
    public int					connectState = 0;
    public DownloadTask		downloadTask;
    public ProgressDialog	 	progressDialog;
    /**
     * Set true by the OK button and checked before every chunk, so a false value ends the transfer
     * pass.
     */
    public boolean				confirmed = false;
    /**
     * Becomes TRUE once ServerConnector reads a line containing "SE UP"; the transfer loop only
     * reconnects while it is TRUE.
     */
    public Boolean				connected = Boolean.FALSE;
    public boolean				retry = false;
    /**
     * Together with retry, this limits reconnects: the first failed pass sets retry, the second
     * changes progressLimit from 400 to 600, and the third dismisses the dialog and returns, so at
     * most three passes run.
     */
    public int					progressLimit = 400;
    
    /**
     * Created while the activity is built on the main thread, so runnables posted from the worker
     * thread run on the UI thread.
     */
    public Handler			 	handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //	Main layout
        setContentView(R.layout.activity_2_list);
    		
		// Used only as the value of info row 4.
		storageDir = Environment.getExternalStorageDirectory().getPath() + "/" + this.getString(R.string.app_name) + "/";
        
		filesDir = this.getFilesDir().getPath() + "/";
		
        Intent intent = getIntent();
        mode    = intent.getIntExtra("ret_no", 0);
        port    = intent.getIntExtra("port_no", 0);
        address = intent.getStringExtra("addr_no");
        password  = intent.getStringExtra("pass_no");
        Log.d("List","d_no:" + mode + " IP:" + address + " PS:****");
        // The title depends on the mode, which is read from the intent just above.
        this.setTitle( mode == 0 ? getString(R.string.button_n7) : this.getString(R.string.name_msg6));
        nfcManager = new NfcHelper(this.getApplicationContext());
        
    	List<Map<String, String>> data = new ArrayList<Map<String, String>>();
    	if(mode == 0){
	        // Start Connect
	        thread = new Thread(new ServerConnector());
	        thread.start();
	        {	//	Set Name Map
	        	File dir = new File(filesDir);
	        	File[] files = dir.listFiles();
	    	
	        	if(files != null){
	        		for(int i=0;i < files.length ; i++){
	        			// Only the first match in listFiles order is used, and that order is not
	        			// specified, so with several .fitel files the choice is arbitrary.
	        			if(files[i].isFile() && files[i].getName().endsWith(".fitel")){
	            	      String  tmp = files[i].getName().replaceAll(".fitel"," ");
	            	      String[] strArray = tmp.split(" ", 0);
	            	      fitelBaseName = strArray[0];
	            	      Log.d("MAP", fitelBaseName);
	        				break;
	        			}
	        		}
	        	}
	        }
			{	//	Read Txt
		        String TFileName = filesDir + "set_tbl.txt";
		  		BufferedReader br = null;
		  		try {
		            br = new BufferedReader(new InputStreamReader(new FileInputStream(TFileName), "utf-8"));
		  			String	line;
					// Only the first line is read, and it must hold at least three space-separated
					// tokens. If the file is missing, the IOException is swallowed and both values
					// stay empty.
					while ((line = br.readLine()) != null){
		  				String[] splitline = line.split(" ", 0);
			  			itemValues[1] = splitline[1];
		      			itemValues[0] = splitline[2];
		      			break;
		  			}
				} catch (IOException e) {
				}finally{
					try {
						if (br != null) {
							br.close();
						}
					} catch (IOException e) {
					}
				}
				itemNames[0]	=	list.this.getString(R.string.name_msg3);
				itemNames[1]	=	list.this.getString(R.string.name_msg4);
				
				for(int i=0; i < itemNames.length; i++){
					Map<String, String> item = new HashMap<String, String>();
					item.put("Name", itemNames[i]);
					item.put("Data", itemValues[i]);
					data.add(item);
				}
				{
			        // Derived from the model value, cut to four characters: "ABCDEF" gives
			        // "ABCD.txt", "AB" gives "AB.txt", and an empty value gives ".txt".
			        txtName = itemValues[0] + ".txt";
			        if(4 < itemValues[0].length()){
				        txtName = itemValues[0].substring(0,4) + ".txt";
			        }
			        TFileName = filesDir + txtName;
		            File file = new File(TFileName);
		            // Deleting the old copy means the exists check in onButtonClick only succeeds
		            // if this download writes the file again.
		            if(file.exists()){
		            	file.delete();
		            }
				}
				{	//	Get Text file
			        Button btn = findViewById(R.id.button);
			        btn.setVisibility(View.VISIBLE);
					String BFileName = filesDir + txtName; 
					String strBURL = "http://downloads.vendor.example/software/" + txtName;
					Log.d("BFILE" , BFileName + ":" + strBURL);
	
		            File Bfile = new File(BFileName);
		            //	ダウンロードタスクの生成・実行
		            downloadTask = new DownloadTask(this, strBURL, Bfile);
		            // The 500 ms pause runs on the UI thread and does not wait for completion;
		            // onButtonClick later checks whether the file exists.
		            downloadTask.execute();
		            try{
		                Thread.sleep(500);
		            }catch(InterruptedException e){
		               e.printStackTrace();
		            }
		            Log.d("BFile" , "END");
				}
 			}
			
    	}else{
    		// Mode-1 branch: the rows are built from infoLabels and infoValues, with the program
    		// name and version label set here.
    		infoValues[4]	=	storageDir;
    		infoLabels[0]	=	this.getString(R.string.prog_name);
    		infoLabels[1]	=	"Version 1.3.1";
    		for(int i=0; i < infoLabels.length; i++){
    			Map<String, String> item = new HashMap<String, String>();
    			item.put("Name", infoLabels[i]);
    			item.put("Data", infoValues[i]);
    			data.add(item);
    		}
    	}
        // The keys "Name" and "Data" in each row map are bound to textView1 and textView2 of the
        // row layout.
        SimpleAdapter adapter = new SimpleAdapter(
          this,
          data,																//	表示させる内容(List<? extends Map<String,?>>として参照される)
          R.layout.layout_list,	//	一行分のレイアウトファイル
          new String[] { "Name", "Data" },                                      //	表示させる項目名(Mapから取り出すキー文字列を指定する)
          new int[] { R.id.textView1, R.id.textView2 } //	その他の引数には項目を表示させるViewのId
        );
        
        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);
        // Keeps the screen on for the whole activity, which covers long transfers.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        {
            if(mode == 1){
            	// Only mode 1 has a link row at position 3, so the listener is attached only
            	// there.
            	listView.setOnItemClickListener(itemClickListener);
            }
        }
    }
    
    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	Log.d("List","[Click]");
			// Opens infoLabels[3] with ACTION_VIEW; any exception, such as having no app to handle
			// the URI, is swallowed.
			if(position == 3){
				Intent	intent;
				try {
					intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(infoLabels[3]));
					startActivity(intent);
				}catch (Exception e) {
				}
			}
        }
    };
    
    /**
     * Chooses the version and file to send, downloads the file when the text file names one, and
     * asks for confirmation; the actual transfer runs on a worker thread started from the OK
     * handler.
     */
    public void onButtonClick(View v) {
    	String TFileName = filesDir + txtName;
        File file = new File(TFileName);
        if(file.exists()){
        	Log.d("SFile",TFileName);
        }else{
        	Log.d("SFile-NO",TFileName);
        }
        // The first line becomes fileVersion and the second becomes fileName, and any later lines
        // are ignored. With a single line, fileName keeps its previous value.
        if(file.exists()){
        	BufferedReader br = null;
        	try {
	            br = new BufferedReader(new InputStreamReader(new FileInputStream(TFileName), "utf-8"));
	            String	line;
	            int cnt=0;
				while ((line = br.readLine()) != null){
					Log.d("Line",line);
				    if(cnt == 0){
				    	fileVersion = line;
				    	cnt++;
				    }else{
				    	fileName = line;
				    	break;
				    }
				}
			} catch (IOException e) {
			}finally{
				try {
					br.close();
				} catch (IOException e) {
				}
			}
        }
        // Without a downloaded version, the local .fitel file is reused and not downloaded. A base
        // name containing "VER" in any case loses its first four characters, so "ver_1.2" gives
        // "1.2".
        if(fileVersion.length() < 1){
        	if(fitelBaseName.length() > 0){
        		if(fitelBaseName.toUpperCase().indexOf("VER") != -1){
        			fileVersion = fitelBaseName.substring(4);
        		}else{
        			fileVersion = fitelBaseName;	
        		}
        		fileName = fitelBaseName + ".fitel";
        	}        	
        }else{
		    //	Get .fitel file
        	if(fitelBaseName.length() > 0){
        		Log.d(fileVersion , fitelBaseName);
		        String BFileName = filesDir + fitelBaseName + ".fitel"; 
        
	            File Bfile = new File(BFileName);
	            if(Bfile.exists()){
	            	Bfile.delete();
	            }
			}
        	if(fileVersion.toUpperCase().indexOf("VER") != -1){
        		fileVersion = fileVersion.substring(4);	
        	}
			Log.d("AFILE" , fileName);
            File firmwareFile = new File(filesDir, fileName);
            // Canonical paths reject names such as "../x" that resolve outside filesDir; clearing
            // fileVersion then sends control to the "NO FIle" return below.
            if(!isInsideDir(new File(filesDir), firmwareFile)){
            	fileVersion = "";
            }else{
				String strURL = "http://downloads.vendor.example/software/" + fileName; 
	            //	ダウンロードタスク生成・起動
	            downloadTask = new DownloadTask(this, strURL, firmwareFile);
	            downloadTask.execute();
				try{
	                Thread.sleep(1000);
	            }catch(InterruptedException e){
	               e.printStackTrace();
	            }
	            Log.d("AFile" , "END");
            }
    	}
        // For example, a current value "1.0" and a new version "2.0" give the message "1.0  -->
        // 2.0".
        String msg = itemValues[1] + "  -->  " + fileVersion;
        // An empty version only relabels the button, so no dialog appears and nothing is sent.
        if(fileVersion.length() == 0){
        	Button btn = findViewById(R.id.button);
		    btn.setText("NO FIle");
			return;
        }
        
        AlertDialog.Builder diag = new AlertDialog.Builder(list.this);
        diag.setIcon(android.R.drawable.ic_dialog_info);
        diag.setTitle(this.getText(R.string.msg_7));
        diag.setMessage(msg);
        // The OK handler reuses the progress dialog by resetting it to 0, or creates it once with
        // a ListCancelListener, and then starts the transfer thread.
        diag.setPositiveButton("OK",
                new DialogInterface.OnClickListener(){
        			//  ボタン押下時の処理
        			@Override
        			public void onClick(DialogInterface dialog, int which) {
        				confirmed = true;
        				//	プログレスバーの表示
        				if(progressDialog != null){
        					progressDialog.show();
        					progressDialog.setProgress(0);
        				}
        				else{
        					progressDialog = new ProgressDialog(list.this);
        					progressDialog.setCanceledOnTouchOutside(false);
        					progressDialog.setMessage(list.this.getString(R.string.name_msg2));
        					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        					progressDialog.show();
        					progressDialog.setOnCancelListener(new ListCancelListener(list.this));
        				}
        				//	通信スレッドの起動
        				new Thread(new Runnable() {
        					@Override
                            public void run() {
        						// Polls every 100 ms until the download task reports it is done,
        						// so the file length read below is final.
        						while(downloadTask.running){	//	ダウンロードタスク完了待ち
	        	    	        	try{
	        	    	                Thread.sleep(100);
	        	    	            }catch(InterruptedException e){
	        	    	               e.printStackTrace();
	        	    	            }
        						}
        						{
        					        try {      	//	[update] fileの起動
        					            // Overwrites update_in.txt with "IN" before any transfer
        					            // pass begins; an IOException is ignored.
        					            String TFileName = filesDir + "update_in.txt";
        					            {
        					                File file = new File(TFileName);
        					            	FileWriter fw = new FileWriter(file);
    	        	    	            	fw.write("IN");
        	        	    	            fw.close();
        					            }
        					        }catch(IOException e){
        					        }
        						}
        						retry = false;
	        	            	// Each pass reads the whole file, announces its length, and
	        	            	// streams it. A pass ends either complete, after which the
	        	            	// activity finishes, or incomplete, after which it reconnects or
	        	            	// exits.
	        	            	while(true){
		        					boolean incomplete = true;
		        					{
		        						String TFileName = filesDir+ fileName;
		        					    File file = new File(TFileName);
		        					    // The array is sized to the file length and maxLen is the
		        					    // byte count actually read, which is what gets announced
		        					    // and sent. A missing file raises FileNotFoundException
		        					    // and leaves incomplete true.
		        					    int size = (int)file.length();
		        					    try {
											FileInputStream fi = new FileInputStream(file);
		        							BufferedInputStream bis = new BufferedInputStream(fi);
		        							byte array[] = new byte[size]; // size指定
		        							int maxLen = bis.read(array); // byte arrayと書き込む数を指定
		        							bis.close();
		        							Log.d("FILE-LEN","MAX:" + maxLen + ":" + connected);
		        							
			        		            	// Streaming starts only when sendCommand returns
			        		            	// FALSE, meaning a reply without "SE" arrived in time.
			        		            	// A closed connection, a timeout, or an "SE" reply
			        		            	// skips streaming and leaves incomplete true.
			        		            	if(sendCommand("UP AP " + maxLen) == false){
				        	    	            // send the file in 1430-byte chunks
				        	    	            int sSize = 1430;
			        	    	            	// Rounds up: a maxLen of 3000 gives 2 full chunks
			        	    	            	// plus a 140-byte remainder, so 3 chunks, and this
			        	    	            	// also sets the progress maximum.
			        	    	            	int chunkCount = maxLen/sSize + ((maxLen % sSize) == 0 ? 0 : 1);
			        	    	            	progressDialog.setMax(chunkCount);
				        	    	            Thread.sleep(1000);
				        	    	            // Disables Nagle buffering so that each small chunk
				        	    	            // is sent at once; ServerConnector enabled buffering
				        	    	            // when it connected.
				        	    	            socket.setTcpNoDelay(true);
				           		    	        byte[] sBuf = new byte[sSize];
					           		    	    int offset = 0;
					           		    	    int sent = 0;
				        	    	            int len = sSize;
				        	    	            while(true){
				        	    	            	// Reached once the subtraction drives maxLen to 0 or
				        	    	            	// below. It waits up to 10 s for any reply, sends
				        	    	            	// "RS", pauses, closes, and counts as complete
				        	    	            	// whatever the reply was.
				        	    	            	if(maxLen <= 0){
				        	    	            		Log.d("Write" , "END");
				        	    	            		incomplete = false;
				        	    	            		waitResponse();
				        	    	            		sendCommand("RS");
				        	    	            		Thread.sleep(400);
				        	    	            		closeConnection();
				        	    	            		incomplete = false;
				        	    	            		Log.d("com_Update", "END");
				        	    	            		break;
				        	    	            	}
				        	    	                // A cancellation or a disconnect leaves the loop
				        	    	                // with incomplete still true, which sends control to
				        	    	                // the reconnect branch.
				        	    	                if( !confirmed ){
						        	    				// 転送中のキャンセル発生
				        	    	            		break;
				        	    	            	}
				        	    	                if(connectState == 0){
						        	    				// 切断された
				        	    	            		break;
				        	    	            	}
				        	    	                // The chunk offset advances by 1430 per chunk. For
				        	    	                // 3000 bytes this gives offsets 0, 1430 and 2860
				        	    	                // with lengths 1430, 1430 and 140; maxLen then
				        	    	                // reaches -1290 and the loop ends.
				        	    	                offset = sSize * sent;
				        	    	                sent++;

				        	    	                len = sSize;
				        	    	                if(maxLen < sSize){
				        	    	                	len = maxLen;
				        	    	                }
				        	    	                System.arraycopy(array, offset, sBuf, 0, len);

													// Write time is measured in microseconds. Under 350
													// µs the loop pauses 8 ms, from 350 to under 800 µs
													// it pauses 15 ms, and otherwise 25 ms, which paces
													// the device.
													long startTime = System.nanoTime();
				        	    	                outputStream.write(sBuf, 0, len);
													long endTime = System.nanoTime();
													float time = ((endTime - startTime) / 1000.0f);
													if (time < 350.0f) {
														Thread.sleep(8);
													} else if(350.0f <= time && time < 800.0f){
														Thread.sleep(15);
													} else {
														Thread.sleep(25);
													}
				        	    	                Log.d("Len","NO:" + sent + " /  " + time +" / " +len);
				        	    	                progressDialog.setProgress(sent);
				        	    	                outputStream.flush();
			        	    	            		maxLen -= sSize;
		            							}
		        	    	            	}
		        	    	            }catch(FileNotFoundException e){
					    					e.printStackTrace();
					    					Log.d("com_Update", "END");
			    						}catch(IOException e){
			    							e.printStackTrace();
			    							Log.d("com_Update", "END");
			    						}catch(InterruptedException e){
			    							e.printStackTrace();
			    							Log.d("com_Update", "END");
			    						}
		        					}
		            	            Log.d("com_Update", "End:" + incomplete  + " S:" + connected + " D:" + confirmed);
		        					// The dismiss, the download cancel and finish must run on the
		        					// UI thread, so they are posted through handler.
		        					if(!incomplete){
		        						connected = Boolean.FALSE;
	        	    					//	ダイアログを消し,切断前の画面に戻る
		        						handler.post(new Runnable(){
		        							@Override
		        							public void run(){
	        	    	            			progressDialog.dismiss();
	        	    	            			if(downloadTask != null){
	        	        	    	                downloadTask.cancel(true);
	        	    	            			}
		        								finish();
		        							}
		        						});
		        						break;
		        					}else{
		        						// Reconnects only while a connection had been established
		        						// and the user has not cancelled; otherwise the thread
		        						// exits without finishing the activity.
		        						if(connected){
		         	    	            	try { 
			         	    	            	Thread.sleep(200); 
		         	    	            	} catch (InterruptedException e) { 
		         	    	            		e.printStackTrace();
		         	    	            	};
		        							if(!confirmed){
			        			            	return;
		        							}else{
	     	    	            	            thread = new Thread(new ServerConnector());
	     	    	            	            thread.start();
	     	    	            	            if(retry){
		         	    	            	    	Log.d("Dialog","End");
		         	    	            	    	if(progressLimit != 400){
										            if(progressDialog != null){
					        	    	                progressDialog.dismiss();
										            }
		         	    	            	    		return;
		         	    	            	    	}
	     	    	            	        		progressLimit = 600;
	     	    	            	            }
	     	    	            	            retry = true;
		         	    	            		//	転送完了情報の取得待ち
				        	    	            try{
				        	    	                Thread.sleep(100);
				        	    	            }catch(InterruptedException e){
				        	    	               e.printStackTrace();
				        	    	            }
		        	    	            	}
		        						}else{
		        							break;
		        						}
		        					}
	        	            	}
        					}
        				}).start();
					}
        		}
        ).setNegativeButton("Cancel",null).show(); // Create, Show
        
    }
    
    /**
     * Canonical paths resolve ".." and symbolic links. The appended separator stops a sibling such
     * as "files2" from matching "files", and it also rejects base itself; an IOException counts as
     * outside.
     */
    private static boolean isInsideDir(File base, File target) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Takes the type of the first record from the first message whose type is non-empty; a type of
     * "U" skips the write.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("List","N)onNewIntent");
        Parcelable[] rawMessages =
                intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        String rType	=	"";
        if (rawMessages != null) {
            for (Parcelable p : rawMessages) {
                NdefMessage msg = (NdefMessage)p;
                NdefRecord[] records = msg.getRecords();
                if(records.length > 0){
                	NdefRecord record = records[0];
        			rType = new String(record.getType());
                }
                if(!rType.equals("")){
                	break;
                }
            }
        }
        if("U".equals(rType)){
        	return;
        }
        //	 set lock
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
    	List<NdefRecord> records = new ArrayList<NdefRecord>();
        Log.d("List","Password=****");
        try {
            // Writes a single text record built from the password with a fixed suffix, using the
            // Japanese language code; a FormatException is rethrown unchecked.
            records.add(new NdefTextRecord( password + "****" , Locale.JAPANESE.getLanguage(), true).toNdefRecord());
            NdefMessage message = new NdefMessage(records.toArray(new NdefRecord[records.size()]));
            nfcManager.writeTag(tag, message, new NfcHelper.WriteCallback() {
    			@Override
    			public void onSuccess() {
                	// onSuccess shows a dialog with an OK button, and onError only logs the
                	// message.
                	AlertDialog.Builder builder = new AlertDialog.Builder(list.this);
                	builder.setTitle("unlock!").setPositiveButton("OK", null);
                	builder.create().show();
    			}

    			@Override
    			public void onError(String message, Throwable throwable) {
                   Log.d("List" , "N)NG :" + message);
    			}
    		});
		} catch (FormatException e) {
			throw new RuntimeException(e);
		}
    }
    
    /**
     * On Back, the download is cancelled and the socket closed before finishing; the event still
     * goes to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //	キーコード（BACK）とPushedKeyは一致するか？
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(downloadTask != null){
                downloadTask.cancel(true);
        	}
            closeConnection();
        	finish();
    	}
        return super.onKeyDown(keyCode, event);
    }  


    @Override
    public void onPause() {
        super.onPause();
        Log.d("List","N)onPause");
        // Disabling dispatch here pairs with enabling it in onResume, so tag intents reach
        // onNewIntent only while the activity is in the foreground.
        nfcManager.disableForegroundDispatch(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("List","N)onResume");
        nfcManager.enableForegroundDispatch(this, this.getClass());
    }

    /**
     * connectState is set to 0 first so the reader, the chunk loop and sendCommand stop. The
     * socket is closed in finally even if a stream close throws, and the null checks allow
     * repeated calls.
     */
    public final void closeConnection(){
		connectState = 0;
		try{
			if (writer != null) {
				writer.close();
				writer = null;
			}
			if (reader != null) {
				reader.close();
				reader = null;
			}
        } catch (IOException e) {
        	e.printStackTrace();
        }finally{
            try {
				if(socket != null){
					socket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
            socket = null;
        }
	}

    
	/**
	 * Connects to the address and port and opens the streams, then polls a line every 100 ms into
	 * response. It stops on "SE UP", which sets connected, or when connectState drops to 0, and it
	 * always calls closeConnection at the end.
	 */
	public class ServerConnector implements Runnable {
    	 
		@Override
		public void run() {
			try {
				InetAddress serverAddr = InetAddress.getByName(address);
				Log.d("Socket0", "" + connectState + ":Connecting to the server");
				socket = new Socket(serverAddr, port);
				socket.setTcpNoDelay(false);

				Log.d("Socket1", "" + connectState +":Connecting");
	            try {
					writer = new PrintWriter(socket.getOutputStream(), true);
					outputStream = socket.getOutputStream();
					reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					connectState = 5;
					String msg ="";
					while(connectState != 0){
						if((msg=reader.readLine()) != null){
							response = msg;
							Log.d("Socket2", "READ-OK:" + response);
							if(response.indexOf("SE UP") != -1){
								Log.d("Socket2", "SE UP");
								connected = Boolean.TRUE;
								//	最後にクローズする
								break;
							}
						}
						Thread.sleep(100);
					}
        		} catch (Exception  e) {
					Log.d("Socket5", e.getLocalizedMessage());
             	}
			} catch (Exception e) {
				Log.d("Socket6", e.getLocalizedMessage());
				// A failure before "SE UP" was seen dismisses any progress dialog so the user is
				// not left waiting.
				if(!connected){
					if(progressDialog != null){
		                progressDialog.dismiss();
					}
                }
			}finally{
				closeConnection();
			}
			Log.d("Socket7", "END:" + writer + ":" + reader + ":" + socket );
		}
        
		
	}
   
	/**
	 * Returns FALSE if any line arrives within 200 polls of 50 ms, about 10 s, and TRUE on timeout
	 * or interrupt.
	 */
	public final Boolean waitResponse(){
        	    		
    	response = null;
	    try{
        	Thread.sleep(0);
	        int i;
	        for(i=0;i<200;i++){
	        	if (response != null){
	        		Log.d("ORead" , "CNT:" + i);
	        		return Boolean.FALSE;
	    		}
	        	Thread.sleep(50);
	        }
        }catch(InterruptedException e){
        	e.printStackTrace();
        }
        return Boolean.TRUE;
	}

    /**
     * Returns FALSE only when a reply without "SE" arrives within 100 polls of 50 ms, about 5 s. A
     * closed connection, a timeout, an interrupt or an "SE" reply return TRUE.
     */
    public final Boolean sendCommand(String message) {
        Boolean ret = Boolean.TRUE;
        if(connectState == 0){
        	return ret;
        }
    	// Cleared before sending so that a line received earlier is not taken as the reply to this
    	// command.
    	response = null;
        Log.d("Send-list","-" + message+ "-");
        try {
        	writer.println(message);
	        Thread.sleep(0);
	        int i;
	        for(i=0;i<100;i++){
	        	if (response != null){
	        		Log.d("Read" , i + ":" + response);
	        		if(response.indexOf("SE") == -1){
	        			ret = Boolean.FALSE;
	        		}
	        		break;
	    		}
	        	Thread.sleep(50);
	        }
        }catch(InterruptedException e){
        	e.printStackTrace();
        }
        return ret;
    }
}
