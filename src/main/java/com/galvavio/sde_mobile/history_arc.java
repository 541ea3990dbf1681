/*
 * Shows one arc-check history record read from a networked device, lets the user swipe between
 * records, open the before and after images, and share the record as a CSV file plus PNG images.
 * onCreate fills the shared labels and fieldValues arrays from a cached text file and starts a
 * SocketReceiver thread. sendCommand writes one command line and then waits on the activity's
 * monitor until the receiver thread sets mStrResponse and calls notifyAll, or until 2.5 seconds
 * pass. mStatus is shared by both threads: 0 means disconnected, 5 means connected and idle, 1
 * means a text reply is expected and 2 means an image reply is expected. Whether mModel contains
 * "S124" picks one of two layouts: a multi-arc layout with three values per arc from index 12, or
 * a fixed 14-field single-arc layout. In both layouts an empty label marks the end of the rows
 * that are shown and exported.
 */
package com.galvavio.sde_mobile;

import android.Manifest;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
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
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * All network waits run on worker threads, and every view update is posted back through mHandler.
 */
public class history_arc extends AppCompatActivity {

	/**
	 * Assigned by the receiver thread only after the socket connects; mStatus becomes 5 only after
	 * that, so the mStatus check in sendCommand keeps this writer from being used before it
	 * exists.
	 */
	public PrintWriter mWriter;
	/**
	 * Static, so it is shared by every instance of this activity; disconnect closes it, and that
	 * ends the receiver loop.
	 */
	public static Socket mSocket;
	/**
	 * Fixed-size buffer for one image reply; the receiver clips incoming chunks so they fit, and
	 * mTotal counts how many bytes are filled.
	 */
	public byte[] mReceivedData = new byte[820000];
	/**
	 * Created in a field initializer during construction on the main thread, so runnables posted
	 * from worker threads run where views may be touched.
	 */
	public Handler mHandler = new Handler();
	/**
	 * The current receiver thread; sendCommand replaces it with a new one after a reply times out.
	 */
	public Thread mWorker;

	/**
	 * Current record number, kept between 1 and mMaxNo by the swipe handling.
	 */
	public int mRetNo;
	public int mTblNo;
	public int mMaxNo;

	public int mPort;
	public String mAddress = "";
	public String mPassword = "";
	public String mModel = "";
	public String mSerial = "";

	/**
	 * Null while a reply is awaited; the receiver sets it to the text reply, or to "OK" or "NG"
	 * for image requests.
	 */
	public String mStrResponse = "";
	/**
	 * Written by both threads: sendCommand sets the expected reply kind, the receiver sets 5 on
	 * connect, and disconnect sets 0.
	 */
	public int mStatus = 0;
	/**
	 * Byte count in mReceivedData; sendCommand resets it to 0 before each command so an image
	 * reply starts at offset 0.
	 */
	public int mTotal = 0;
	/**
	 * The last decoded image; requestImage writes it to disk after the receiver reports "OK".
	 */
	public Bitmap bmp;

	/**
	 * Zero means the image header has not been parsed yet; requestImage resets both values before
	 * each request.
	 */
	public int imageLength;
	public int imageOffset;

	//アイテム一覧をそのままアクティビティに
	public ArrayList<HistoryItem> mList;
	public ArcHistoryAdapter mAdapter;

	//free時間再開用
	public int mTimeout = 1000 * 30; //30sec.
	/**
	 * Time of onCreate or of the last onPause; onResume compares it with the current time to
	 * detect a long pause.
	 */
	public long mStart = 0;
	public long mResume = 0;

	public ProgressDialog mProgressDialog;	// プログレスダイアログ

	public NfcHelper nfcHelper = null;

	public String tag = "Arc Check History";
	/**
	 * Labels at indexes below this go to the upper header list with image buttons, and the rest go
	 * to the scrolling list.
	 */
	public int fixed = 2; //画像ボタン付きの固定行数

	public File csvFile;

	/**
	 * Replaced in onCreate by half the screen width in pixels and used as the label column width
	 * in each row.
	 */
	public int columnWidth = 400;

	//集める画像2枚(X1,Y1)or4枚(X2,Y2追加)
	public File imageX1File;
	public File imageY1File;
	public File imageX2File;
	public File imageY2File;
	/**
	 * Export folder for shared files; dataDir holds the cached record file and the images shown by
	 * the viewer.
	 */
	public String externalDir = "";
	public String dataDir = "";
	/**
	 * File name stem shared by the CSV and the PNGs of one export, built from the record date and
	 * number.
	 */
	public String baseName;

	//リスト上のタッチもスワイプ判定へ渡す
	public View.OnTouchListener mListTouchListener = new View.OnTouchListener() {
		// Returns false so the list still scrolls after the swipe position has been recorded.
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			handleTouch(event.getAction(), (int)event.getRawX(), (int)event.getRawY());
			return false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_3_history_arc);

		//画面サイズに応じたリスト幅を設定
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// For example, a screen 1080 pixels wide gives a columnWidth of 540.
		Point size = new Point();
		display.getSize(size);
		columnWidth = (int)(size.x * 0.5d);

		externalDir = Environment.getExternalStorageDirectory().getPath() + "/" + this.getString(R.string.app_name);
		dataDir = this.getFilesDir().getPath() + "/";

		Intent intent = getIntent();

		// model_no must be supplied, because mModel.contains is called on it below.
		mRetNo = intent.getIntExtra("ret_no", 0);
		mTblNo = intent.getIntExtra("tbl_no", 0);
		mMaxNo = intent.getIntExtra("max_no", 0);

		mPort = intent.getIntExtra("port_no", 0);
		mAddress = intent.getStringExtra("addr_no");
		mPassword = intent.getStringExtra("pass_no");
		mModel = intent.getStringExtra("model_no");
		mSerial = intent.getStringExtra("serial_no");

		Log.d(tag, "[tbl]" + mRetNo + "[no]" + mTblNo + "[max]" + mMaxNo + "[IP]" + mAddress);

		// Starts the pause timer, so the first onResume after creation sees an elapsed time close
		// to zero.
		mStart = System.currentTimeMillis();

		// Historyアイテム名
		if (mModel.contains("S124")) {
			// S124 layout: indexes 10 and 11 hold model and serial, and per-arc triples start at
			// index 12.
			labels[0] = getString(R.string.arc_1);		//"Before Images";
			labels[1] = getString(R.string.arc_2);		//"After Images";
			labels[2] = getString(R.string.arc_7);		//"Arc Count";
			labels[3] = getString(R.string.arc_4);		//"Date";
			labels[4] = getString(R.string.arc_5);		//"Temperature[deg.C]";
			labels[5] = getString(R.string.arc_6);		//"Pressure";
			labels[6] = getString(R.string.arc_3);		//"Program Name";
			labels[7] = getString(R.string.arc_8);		//"Arc Power(Before)";
			labels[8] = getString(R.string.arc_9);		//"Arc Comp.";
			labels[9] = getString(R.string.arc_12);		//"Arc Power(After)";
			labels[10] = getString(R.string.name_model);	//"Model"
			labels[11] = getString(R.string.name_serial);	//"Serial"

			// アーク毎の項目名(1～12)
			for (int i = 1; i <= 12; i++){
				// Arc i takes indexes 3i+9 to 3i+11; arc 1 uses 12 to 14 and arc 12 uses 45 to 47.
				labels[i * 3 + 9] = i +"."+ getString(R.string.arc_10);
				labels[i * 3 + 10] = i +"."+ getString(R.string.arc_11);
				labels[i * 3 + 11] = i +"."+ getString(R.string.arc_13);
			}
		}
		else {
			//default is S179
			labels[0] = getString(R.string.arc_1);		//"Before Images";
			// Single-arc layout: retreat and arc center take indexes 10 and 11, which pushes model
			// and serial to 12 and 13.
			labels[1] = getString(R.string.arc_2);		//"After Images";
			labels[2] = getString(R.string.arc_7);		//"Arc Count";
			labels[3] = getString(R.string.arc_4);		//"Date";
			labels[4] = getString(R.string.arc_5);		//"Temperature[deg.C]";
			labels[5] = getString(R.string.arc_6);		//"Pressure";
			labels[6] = getString(R.string.arc_3);		//"Program Name";
			labels[7] = getString(R.string.arc_8);		//"Arc Power(Before)";
			labels[8] = getString(R.string.arc_9);		//"Arc Comp.";
			labels[9] = getString(R.string.arc_12);		//"Arc Power(After)";
			labels[10] = getString(R.string.arc_10);	//"Retreat";
			labels[11] = getString(R.string.arc_11);	//"Arc Center";
			labels[12] = getString(R.string.name_model);	//"Model"
			labels[13] = getString(R.string.name_serial);	//"Serial"
		}

		ListView listHistory = findViewById(R.id.listView11);

		listHistory.setOnTouchListener(mListTouchListener);

		nfcHelper = new NfcHelper(getApplicationContext());
		// The connection is opened here on its own thread; any command sent before it connects
		// fails because mStatus is still 0.
		mWorker = new Thread(new SocketReceiver());
		mWorker.start();

		String fname = dataDir + "set_tbl_se.txt";
		BufferedReader br = null;

		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(fname), "utf-8"));
			String line;
			int count = 0;
			if (mModel.contains("S124")) {
				arcCount = 0;
				for (count = 0; (line = br.readLine()) != null; count++) {
					if (count == 0) {
						String[] body = line.split(" ", 0);	//1行目HEADER
						String[] date = body[2].split("/", 0);
						fieldValues[0] = body[10];
						fieldValues[1] = body[11];
						fieldValues[2] = body[6];		//arc count
						fieldValues[3] = date[2]+"/"+date[1]+"/"+date[0]+" "+body[3];
						fieldValues[4] = body[4];
						fieldValues[5] = body[5];
						fieldValues[7] = body[7];
						fieldValues[8] = body[8];
						fieldValues[9] = body[9];
						fieldValues[10] = mModel;
						fieldValues[11] = mSerial;
					}
					else {
						String[] column = line.split(" ", 0);	//アーク個別の情報
						if (3 < column.length) {
							// set_tbl_se.txt、複数アームのログ→続けて書き込む
							int i = arcCount * 3;
							// Each arc row fills the next triple, so the second arc row writes
							// indexes 15 to 17.
							fieldValues[i + 12] = column[1];	// retreat
							fieldValues[i + 13] = column[2];	// arc center
							fieldValues[i + 14] = column[3];	// error information
							if (fieldValues[i + 14].equals("NULL")){
								fieldValues[i + 14] = "No Error";
							}
							arcCount++;
						}
						else {
							//アーク情報以外の行はプログラム名
							fieldValues[6] = line;
						}
					}
				}
				// Blanks the label just past the last arc so refreshTable and the CSV export stop
				// there; with 2 arcs, index 18 is cleared.
				labels[arcCount * 3 + 12] = ""; //表示項目の終端
			}
			else {
				//default is S179
				for (count = 0; (line = br.readLine()) != null; count++) {
					// Every line except the second is parsed as the header, so a later line
					// overwrites values from an earlier one.
					Log.d("TEST", line);
					if (count == 1) {
						//2行目 文字列そのまま
						fieldValues[6] = line;
					}
					else {
						//2行目以外(space区切り)
						String[] body = line.split(" ", 0);
						// The date tokens are reversed; a body[2] of "a/b/c" with time t becomes
						// "c/b/a t".
						String[] date = body[2].split("/", 0);
						fieldValues[0] = body[12];
						fieldValues[1] = body[13];
						fieldValues[2] = body[6];		//arc count
						fieldValues[3] = date[2]+"/"+date[1]+"/"+date[0]+" "+body[3];
						fieldValues[4] = body[4];
						fieldValues[5] = body[5];
						fieldValues[7] = body[7];
						fieldValues[8] = body[8];
						fieldValues[9] = body[11];
						fieldValues[10] = body[9];
						fieldValues[11] = body[10];
						fieldValues[12] = mModel;
						fieldValues[13] = mSerial;
					}
				}
			}

		} catch (IOException e) {
		} finally {
			// If the file is missing or cannot be read, the values parsed so far, or the
			// initializer defaults, stay in place.
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}

		//見出し内容設定
		refreshTable();

		//見出しリストの高さを2行分に合わせる
		listHistory = findViewById(R.id.listView10);
		// Measures a single header row without constraints to size the header list for two rows.
		View v = listHistory.getAdapter().getView(0, null, listHistory);
		v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int iHeight = (v.getMeasuredHeight()*2) + 53;
		// Listviewのレイアウト設定を再設定
		ViewGroup.LayoutParams layoutParams = listHistory.getLayoutParams();
		// Two rows plus 53 pixels; a 60-pixel row gives a height of 173.
		layoutParams.height = iHeight;

		listHistory.setLayoutParams(layoutParams);

	}

	/**
	 * Back key: asks the device for its record count, refreshes the cached first-records file if
	 * needed, then disconnects and returns to the title screen only when every step succeeded.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean failed;

		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: //キー押下げ

				// The reply's third space-separated token is read as the highest record number.
				failed = sendCommand("AD NUM", 1);
				if (!failed) {

					String[] body = mStrResponse.split(" ", 0);
					int maxNo = Integer.parseInt(body[2]); //MAX
					// A count of zero is treated as a failure, so the title screen is not started.
					if (0 == maxNo) {
						failed = true;
					} else if (maxNo != mMaxNo) {

						int end;
						if (10 <= mMaxNo) {
							//ファイル更新の必要なし
							mMaxNo = maxNo;
						} else {
							// When fewer than 10 records were known, the cache is rewritten with
							// the first min(maxNo, 10) records; for example, a maxNo of 7 requests
							// AD 0001 to AD 0007.
							end = 10; //10件分
							if (maxNo < 10) end = maxNo;	//10以下
							int i;

							// Starts as failed so that an exception while opening or writing
							// leaves failed set to true.
							String fname = dataDir + "set_tbl.txt";
							failed = true;
							BufferedWriter bw = null;
							try {
								bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fname), "utf-8"));

								for (i = 1; i <= end; i++) {
									//送信
									String msg =  String.format("AD %04d", i);
									// A missing reply stops the loop and leaves failed true, so
									// the back key then finishes without opening the title screen.
									failed = sendCommand(msg, 1);
									if (failed) break;

									bw.write(mStrResponse + "\r\n");
								}
								// Runs after the loop even when it stopped early.
								mMaxNo = maxNo; //MAX値を読み込めた時に更新
							} catch (Throwable e) {
							} finally {
								if (bw != null) {
									try {
										bw.close();
									} catch (IOException e) {
									}
								}
							}
						}
					}
				}

				// Runs on every path, so the socket is closed before the activity finishes.
				disconnect();
				if (!failed) {
					Intent intent = new Intent(history_arc.this, title.class);
					intent.putExtra("ret_no", 5);	//return to title
					intent.putExtra("max_no", mMaxNo);

					intent.putExtra("port_no", mPort);
					intent.putExtra("addr_no", mAddress);
					intent.putExtra("pass_no", mPassword);
					intent.putExtra("model_no", mModel);
					intent.putExtra("serial_no", mSerial);
					startActivity(intent);
				}
				mWorker = null;
				finish();

				return true;
		}

		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Handles an NFC tag delivered through foreground dispatch by writing a text record to it,
	 * unless the incoming message's first record has type "U".
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(tag, "N)onNewIntent");

		String nfcTypeStr = "";

		Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
				NfcAdapter.EXTRA_NDEF_MESSAGES);
		// Stops at the first message that has any records and keeps that message's first record
		// type.
		if (rawMsgs != null) {
			for (int i = 0; i < rawMsgs.length; i++) {
				NdefMessage message = (NdefMessage) rawMsgs[i];
				NdefRecord[] records = message.getRecords();
				if (records.length > 0) {
					NdefRecord record = records[0];
					nfcTypeStr = new String(record.getType());
				}
				if (nfcTypeStr != "") {
					break;
				}
			}
		}
		if ("U".equals(nfcTypeStr)) {
			return;
		}

		// The tag taken from the intent is the one that the new message is written to.
		Tag tagFromIntent =
				intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

		//Write
		ArrayList <NdefRecord> records = new ArrayList<NdefRecord>();

		try {
			// The text is mPassword with a fixed suffix, marked with the language code of
			// Locale.JAPANESE.
			NdefTextRecord textRecord = new NdefTextRecord(mPassword + "****", Locale.JAPANESE.getLanguage(), true);
			records.add(textRecord.toNdefRecord());
		} catch (FormatException e) {
			// A format failure is rethrown unchecked and ends the callback.
			throw new RuntimeException(e);
		}

		NdefRecord[] recordsArray = records.toArray(new NdefRecord[records.size()]);
		final NdefMessage message = new NdefMessage(recordsArray);

		// Success is shown in a dialog; a write error is only logged.
		nfcHelper.writeTag(tagFromIntent, message, new NfcHelper.WriteCallback() {
			@Override
			public void onSuccess() {
				AlertDialog.Builder ad;
				ad = new AlertDialog.Builder(history_arc.this);
				ad.setTitle("unlock!")
						.setPositiveButton("OK",null)
						.create()
						.show();

			}

			@Override
			public void onError(String violation, Throwable error) {
				Log.d(tag, "N)NG :" + violation);
			}
		});

	}


	/**
	 * Share action: writes the current record as a CSV file, fetches up to four images on a worker
	 * thread, and then opens a share chooser with whichever files exist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_share) {

			//SDカード権限
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// Without both storage permissions, the action silently does nothing.
				if (((ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
						|| (ContextCompat.checkSelfPermission(this,
						Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))) return true;
			}

			// Creates the export folder once and gives up if it still does not exist.
			File dir = new File(externalDir);
			if (!dir.exists()) {
				dir.mkdir();
				dir = new File(externalDir);
				if (!dir.exists()) return true;
			}
			File[] files = new File(externalDir).listFiles();
			if (files != null) {
				// Clears earlier exports: every plain file whose name starts with "A" or "a" is
				// deleted, and that includes the "ArcCheckHistory" files this action writes.
				for (int i = 0; i < files.length; i++) {
					if (files[i].isFile()) {
						if (files[i].getName().startsWith("A") || files[i].getName().startsWith("a")) {
							File delFile = new File(externalDir, files[i].getName());
							delFile.delete();
						}
					}
				}
			}
			//内部処理、階層データからフラットファイルCSVを出力、画面ダンプ送信
			String[] his_date = fieldValues[3].split(" ", 0);
			// fieldValues[3] must look like "x/y/z hh:mm"; the default "12/10/15 14:49" with
			// record 3 gives "ArcCheckHistory1210151449_0003".
			String[] his_ymd = his_date[0].split("/", 0);
			String[] his_hm = his_date[1].split(":", 0);
			String tbl_no = String.format("%04d", mTblNo);
			baseName = "ArcCheckHistory" + his_ymd[0] + his_ymd[1] + his_ymd[2] + his_hm[0] + his_hm[1]+ "_"+ tbl_no;
			csvFile = new File(externalDir, baseName + ".csv");
			imageX1File = new File(externalDir, baseName + "_X1.png");
			imageY1File = new File(externalDir, baseName + "_Y1.png");
			imageX2File = new File(externalDir, baseName + "_X2.png");
			imageY2File = new File(externalDir, baseName + "_Y2.png");
			//画像ファイル生成・更新
			//これだけはネットワーク接続を伴うのでスレッド化

			showLoading();

			//スレッドスタート
			Thread th = new Thread(new Runnable() {

				// Runs off the main thread because the image requests below block for up to 2.5
				// seconds each.
				public void run() {

					int no = 0;
					int i;
					BufferedWriter bw = null;
					try {
						bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(csvFile), "utf-8"));
						// The first CSV line holds the record number, for example "No.,0003".
						bw.write(String.format("No.,%04d\n", mTblNo));
						if ( mModel.contains("S124")) {
							// Names come from fieldNames_24Arcs, but the row count is set by the
							// first empty label, so only the arcs of the current record are
							// written.
							for (i = 0; i < fieldNames_24Arcs.length; i++) {
								if (labels[i].length() == 0) {
									break;
								}
								bw.write(fieldNames_24Arcs[i] + "," + fieldValues[i] + "\n");
							}

						}
						else {
							// The single-arc layout always writes all 14 name/value pairs.
							for (no = 0; no < fieldNames_8Arcs.length; no++) {
								bw.write(fieldNames_8Arcs[no] + "," + fieldValues[no] + "\n");
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							if (bw != null) bw.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					//文字列→数値 GRPH無は0
					//arc_1作成
					if (Integer.parseInt(fieldValues[0]) != 0) {
						// The first image pair goes to X1/Y1 and the second to X2/Y2; an image
						// number that parses to 0 means there is no image and nothing is fetched.
						saveImagePair(0, externalDir, baseName + "_X1.png", baseName + "_Y1.png"); //arc_1, X1, Y1
					}
					//arc_2作成
					if (Integer.parseInt(fieldValues[1]) != 0) {
						saveImagePair(1, externalDir, baseName + "_X2.png", baseName + "_Y2.png"); //arc_2, X2, Y2
					}

					//UIスレッドへメッセージ
					mHandler.post(new Runnable() {
						// Posted to the main thread, which dismisses the dialog and starts the
						// chooser.
						@Override
						public void run() {

							mProgressDialog.dismiss();	// プログレスダイアログを消す
							final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
							intent.setType("*/*");
							intent.putExtra(Intent.EXTRA_SUBJECT, "Arc Check History");
							intent.putExtra(Intent.EXTRA_TEXT, "Arc Check History is attached.");
							ArrayList<Uri> files = new ArrayList<Uri>();
							Uri uri;

							// Only files that actually exist are attached; from API 24 on they are
							// shared through the FileProvider authority "<package>.provider", and
							// on older releases as file URIs.
							if (csvFile.exists()) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
									uri = FileProvider.getUriForFile(history_arc.this, getApplicationContext().getPackageName() + ".provider", csvFile);
								} else {
									uri = Uri.fromFile(csvFile);//ファイルから組立
								}
								files.add(uri);
							}
							if (imageX1File.exists()) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
									uri = FileProvider.getUriForFile(history_arc.this, getApplicationContext().getPackageName() + ".provider", imageX1File);
								} else {
									uri = Uri.fromFile(imageX1File);//ファイルから組立
								}
								files.add(uri);
							}
							if (imageY1File.exists()) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
									uri = FileProvider.getUriForFile(history_arc.this, getApplicationContext().getPackageName() + ".provider", imageY1File);
								} else {
									uri = Uri.fromFile(imageY1File);//ファイルから組立
								}
								files.add(uri);
							}
							if (imageX2File.exists()) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
									uri = FileProvider.getUriForFile(history_arc.this, getApplicationContext().getPackageName() + ".provider", imageX2File);
								} else {
									uri = Uri.fromFile(imageX2File);//ファイルから組立
								}
								files.add(uri);
							}
							if (imageY2File.exists()) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
									uri = FileProvider.getUriForFile(history_arc.this, getApplicationContext().getPackageName() + ".provider", imageY2File);
								} else {
									uri = Uri.fromFile(imageY2File);//ファイルから組立
								}
								files.add(uri);
							}
							intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
							startActivity(
									Intent.createChooser(intent, getText(R.string.msg_5).toString())
							);

						}
					});
					//UIスレッドへメッセージ END

				}
			});

			// Returns at once; the worker thread finishes the export and starts the share step.
			th.start();
			//スレッドスタート END

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_title, menu);
		return true;
	}

	@Override
	public void onPause(){
		super.onPause();  // 親クラスのonPause()を呼び出す
		Log.d(tag, "N)onPause");

		// Foreground dispatch is enabled only while the activity is resumed, so tags reach
		// onNewIntent only then.
		nfcHelper.disableForegroundDispatch(this);

		// Records when the pause began, for the timeout check in onResume.
		mStart = System.currentTimeMillis();
	}

	@Override
	public void onResume(){
		super.onResume();  // 親クラスのonResume()を呼び出す
		Log.d(tag, "N)onResume");

		nfcHelper.enableForegroundDispatch(this, this.getClass());

		mResume = System.currentTimeMillis();
		long elapsed = mResume - mStart;
		Log.d(tag, "CHECK:"+elapsed);
		// For example, a 45-second pause gives 45000, which is more than 30000, so the activity
		// disconnects and closes.
		if (mTimeout < elapsed) {
			// タイムアウト確認(30sec.)

			disconnect();

			mWorker = null;
			finish();

		}

	}
	/**
	 * Screen coordinates of the last ACTION_DOWN, used to measure the swipe on ACTION_UP.
	 */
	public int touchX;
	public int touchY;



	/**
	 * Activity-level touches go through the same swipe logic as touches on the list.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		handleTouch(event.getAction(), (int)event.getRawX(), (int)event.getRawY());
		return false;
	}


	//横スワイプで前後のレコードへ移動
	public void handleTouch(int act, int x, int y) {

		// A move of more than 50 pixels counts as a swipe; vertical movement is checked first and
		// is only logged.
		switch (act) {
			// 押したとき
			case MotionEvent.ACTION_DOWN:
				// ドラッグチェック
				touchX = x;
				touchY = y;
				Log.d("2[DOWN]", "[DOWN]X = " + touchX + " Y = " + touchY);
				break;

			// 離したとき
			case MotionEvent.ACTION_UP:
				// Down minus up, so a finger moving right gives a negative deltaX; going from 300
				// to 400 gives -100, which steps to the previous record.
				int deltaX = touchX - x;
				int deltaY = touchY - y;
				Log.d("[UP]", "[X] = " + deltaX + "(" + x +") [Y] = " + deltaY + "(" + y + ")");

				if (50 < Math.abs(deltaY)) {
					//上下の移動が優先(ログのみ)
					String step;
					if (deltaY < 0) step = "次"; else step = "前";
					Log.d("[縦]", step);

				} else if (50 < Math.abs(deltaX)) {

					if (deltaX < 0) { //前のレコード

						// Bounds check: no swipe goes below record 1 or above mMaxNo.
						if (mTblNo == 1) return;

						mTblNo--;

					} else { //次のレコード

						if (mTblNo == mMaxNo) return;

						mTblNo++;

					}
					//送信して該当レコードを取得(通信はスレッドで、表示はUIスレッドへ)
					final int direction = (deltaX < 0) ? 0 : 1;
					// mTblNo has already been stepped, so stepRecord starts its search at the new
					// number.
					showLoading();
					new Thread(new Runnable() {
						public void run() {
							// Blocks on the network, so it runs on this worker thread while the
							// dialog spins.
							stepRecord(direction);
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									mProgressDialog.dismiss();	// プログレスダイアログを消す
									// Redraws from the fields that stepRecord may have updated; on
									// failure the old values are shown with the restored number.
									refreshTable();
								}
							});
						}
					}).start();
				}
		}
	}


	//読込中のプログレスダイアログを表示
	public final void showLoading() {
		// Each call makes a new dialog and overwrites the field that the posted callbacks dismiss.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setMessage("Loading...");
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.show();
	}


	/**
	 * Fetches the second image pair into dataDir as img_x.png and img_y.png, then opens the image
	 * viewer with that image number and st_no 1.
	 */
	public void onButtonClick_End(View v) {
		//arc_2画像取得 →スレッド化
		showLoading();

		// 画像取得スレッドスタート
		Thread th = new Thread(new Runnable() {

			// Shares the img_x.png and img_y.png names with onButtonClick_Start, so each fetch
			// replaces the files from the previous one.
			public void run() {

				//PNG取得
				saveImagePair(1, dataDir, "img_x.png", "img_y.png");

				//UIスレッドへメッセージ
				mHandler.post(new Runnable() {
					@Override
					public void run() {

						// プログレスダイアログを消す
						mProgressDialog.dismiss();

						//ここからUIスレッド
						///終了、画像閲覧=image
						{
							Intent intent = new Intent(history_arc.this, image.class);
							intent.putExtra("ret_no", mRetNo);
							// fieldValues[1] must parse as an integer, because Integer.valueOf
							// throws otherwise.
							intent.putExtra("tbl_no", Integer.valueOf(fieldValues[1]));
							intent.putExtra("st_no", 1);

							intent.putExtra("port_no", mPort);
							intent.putExtra("addr_no", mAddress);
							intent.putExtra("pass_no", mPassword);

							startActivity(intent);

						}
					}
				});

			}
		});
		// 画像取得スレッドスタート
		th.start();

	}

	/**
	 * Same as onButtonClick_End, but for the first image pair, with st_no 0.
	 */
	public void onButtonClick_Start(View v) {
		//arc_1画像取得 →スレッド化
		showLoading();

		// 画像取得スレッドスタート
		Thread th = new Thread(new Runnable() {

			public void run() {

				// PNG取得
				saveImagePair(0, dataDir, "img_x.png", "img_y.png");

				//UIスレッドへメッセージ
				mHandler.post(new Runnable() {
					@Override
					public void run() {

						mProgressDialog.dismiss();	// プログレスダイアログを消す

						//ここからUIスレッド
						///終了、画像閲覧=image
						{
							Intent intent = new Intent(history_arc.this, image.class);

							intent.putExtra("ret_no", mRetNo);
							// The image number passed on is parsed from fieldValues[0].
							intent.putExtra("tbl_no", Integer.valueOf(fieldValues[0]));
							intent.putExtra("st_no", 0);

							intent.putExtra("port_no", mPort);
							intent.putExtra("addr_no", mAddress);
							intent.putExtra("pass_no", mPassword);

							startActivity(intent);

						}
					}
				});

			}
		});
		// 画像取得スレッドスタート
		th.start();

	}


	//コマンド送信、応答が無ければ再接続してtrue
	public final boolean sendCommand(String message, int sts)  {

		// Returns true for failure and false for a received reply; when disconnected it fails at
		// once without writing anything.
		if (mStatus == 0) return true;
		// The receiver reads this value to decide whether the next bytes form a text reply or
		// image data.
		mStatus = sts;

		// Clears the previous reply and buffer count so that a stale result cannot satisfy this
		// wait.
		mStrResponse = null;
		mTotal = 0;

		Log.d("Send-arc","-" + message+"-");

		try {

			// The writer flushes automatically, so the line is sent right away.
			mWriter.println(message);
			Thread.sleep(0);

			// 適切な処理でwaitする(最大2.5sec)
			synchronized (this) { try { wait(2500); } catch (InterruptedException e) { System.out.println(e); } }

		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {

			// No reply within the wait: the connection is torn down and a new receiver thread
			// reconnects, and this call still reports failure.
			if (mStrResponse == null) {

				try {
					disconnect();
					Thread.sleep(50);//50msec.待機後に

					// The new thread connects asynchronously, so a command sent at once after this
					// may still fail because mStatus is 0.
					mWorker = new Thread(new SocketReceiver());
					mWorker.start();

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return true;

			}

			return false;
		}

	}


	/**
	 * Setting mStatus to 0 first makes sendCommand refuse commands; a second call does nothing
	 * because the socket is closed only when mStatus is nonzero.
	 */
	public final void disconnect() {

		Log.d(tag, "com_Stop "+mStatus);
		try {
			if(mStatus != 0){
				mStatus = 0;
				// Closing the socket makes the receiver's blocking calls throw, which ends its
				// loop.
				mSocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}


	//グラフィック指令 bmpに
	public final boolean requestImage(String message, File file) {

		// Forces the receiver to parse a fresh image header for this reply.
		imageLength = 0;
		imageOffset = 0;

		// Mode 2 sends the reply bytes into mReceivedData instead of treating them as text.
		if (!sendCommand(message, 2)) {

			//bitmap保持なので、ここでfile保存
			if (mStrResponse.equals("OK")) {
				// The file is written only when the reply is "OK"; an "NG" reply writes nothing
				// but is still a received reply.
				FileOutputStream fos;
				try {
					fos = new FileOutputStream(file);
					bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// False means a reply arrived, whether "OK" or "NG"; true means no reply came in time.
			return false;
		}

		return true;
	}


	/**
	 * Connects to mAddress:mPort, then polls the input stream until the socket fails or closes,
	 * turning the bytes into mStrResponse and waking the thread waiting in sendCommand.
	 */
	public class SocketReceiver implements Runnable
	{
		public void run() {

			try {

				InetAddress serverAddr = InetAddress.getByName(mAddress);

				Log.d("Socket0", mStatus + ":" + "Connecting to the server");
				// Blocks until connected or failed, which is why this runs on its own thread; a
				// failure ends the thread through the outer catch.
				mSocket = new Socket(serverAddr, mPort);

				Log.d("Socket1", mStatus + ":" + "Connecting");
				try {

					mWriter = new PrintWriter(mSocket.getOutputStream(), true);
					InputStream in = mSocket.getInputStream();

					int leng = 0;

					// Set only after mWriter exists, so commands are accepted only from this
					// point.
					mStatus = 5;
					while (true) {
						// Polls every 10 ms instead of blocking, reading whatever bytes are
						// available at that moment.
						if (in.available() != 0) {
							leng = in.available();
						} else {
							//10msec.
							Thread.sleep(10);
							continue;
						}

						byte[] bytes = new byte[leng];
						// read may return fewer bytes than were available, so leng is updated to
						// the count actually read.
						leng = in.read(bytes, 0, leng);

						//post処理
						if (mStatus == 1) {
							// A text reply is taken from this single read, with its trailing two
							// line-end bytes removed.
							leng -= 2;//最後の改行を除く
							mStrResponse = new String(bytes, 0, leng);
							Log.d("Socket2", mStatus + ":" + mStrResponse);
						} else {

							//バッファに格納
							if (leng > mReceivedData.length - mTotal) {
								// Clips a chunk that would overflow the buffer, so the extra bytes
								// are dropped.
								leng = mReceivedData.length - mTotal;
							}
							System.arraycopy(bytes, 0, mReceivedData, mTotal, leng);
							mTotal += leng;

							// The header is parsed only after more than 30 bytes have arrived, and
							// only its first 30 bytes are examined.
							if (30 < mTotal) {

								String header = new String(mReceivedData, 0, 30);

								//SEエラー確認
								if (header.startsWith("SE ")) {
									// A reply that starts with "SE " is an error and ends the wait
									// with "NG".
									mStrResponse = "NG";
								} else if (imageLength == 0) {
									// The fifth space-separated token is the image length, and the
									// image bytes start at the "BM6" marker in the header.
									String body[] = header.split(" ", 0);

									if (4 < body.length) {

										//サイズ確定(bmp)
										imageLength = Integer.parseInt(body[4]);
										//画像データの先頭位置
										imageOffset = header.indexOf("BM6");

										Log.d("Socket3", imageLength + ":" + imageOffset);

										// Rejects a missing marker, a length that is not positive,
										// or an image that would run past the buffer; a length of
										// 810000 at offset 25 still fits in 820000.
										if (imageOffset < 0 || imageLength <= 0
												|| imageLength > mReceivedData.length - imageOffset) {
											mStrResponse = "NG";
										}

									}
								}

								//・受信サイズが画像終端に達したらOK
								if (mStrResponse == null && mTotal >= (imageLength + imageOffset)) {
									// Complete once mTotal reaches offset plus length; offset 25
									// with length 1000 needs 1025 bytes.
									byte[] imageBytes = new byte[imageLength];
									System.arraycopy(mReceivedData, imageOffset, imageBytes, 0, imageLength);
									// The decoded bitmap is kept in bmp, and requestImage writes
									// it to a file.
									bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageLength);

									//bmpからfileへの保存は要求元に任せる(復号できなければNG)
									mStrResponse = bmp != null ? "OK" : "NG";
									Log.d("Socket4", mTotal + ":" + imageOffset);

								}

							} else if (3 < mTotal) {

								// A short reply of 4 to 30 bytes is checked only for the "SE "
								// error prefix.
								String header = new String(mReceivedData, 0, 3);
								//SEエラー確認
								if (header.equals("SE ")) {
									mStrResponse = "NG";
								}
								Log.d("Socket5", mTotal + ":" + header);
							}


						}

						// Wakes sendCommand on the same monitor it waits on; in text mode this
						// happens after every read.
						if (mStrResponse != null) {
							synchronized (history_arc.this) {
								history_arc.this.notifyAll();
							}
						}

					}

				} catch (Exception e) {
					// Any read or parse failure, including the socket being closed, ends this
					// thread.
					Log.d("Socket6", e.getLocalizedMessage());
					Log.d("Socket7", "Connection Closed");
				}

			} catch (Exception e) {
				Log.d("Socket8", e.getLocalizedMessage());
			}
		}
	}


	/**
	 * Searches from mTblNo toward the requested end for a record the device actually has, skipping
	 * replies that contain "SE AD", and parses the first hit into the field arrays.
	 */
	public void stepRecord(int direction) {

		int end = 0;

		// Direction 0 walks down to record 1; direction 1 walks up to mMaxNo.
		if (direction == 0) {
			//前方へ有効なレコードを探す
			for (int i = mTblNo; 0 < i; i--) {

				// For example, record 5 is requested as "AD 0005".
				String command =  String.format("AD %04d", i);
				// With no reply, mTblNo is set one step back toward where the search began; the
				// first request gives back the number from before the swipe.
				if (sendCommand(command, 1)) {
					//応答なし
					mTblNo = i + 1;
					return;
				}
				// A reply containing "SE AD" means the record is missing, so the search moves on
				// to the next number.
				if (-1 != mStrResponse.indexOf("SE AD")) {
					continue;
				} else {
					//ログ分解
					parseResponse();
					mTblNo = i;
					return;
				}
			}
			// Nothing was found; handleTouch had already decremented, so this restores the number
			// from before the swipe.
			mTblNo++; //有効なレコードなし:元の番号に戻す
		} else {

			// Forward search: record 5 absent and record 6 present after a swipe from 4 leaves
			// mTblNo at 6.
			end = mMaxNo; //実レコードの最終
			//後方へ有効なレコードを探す
			for (int i = mTblNo ; i <= end; i++) {

				String command =  String.format("AD %04d", i);
				if (sendCommand(command, 1)) {
					//応答なし
					mTblNo = i - 1;
					return;
				}
				if (-1 != mStrResponse.indexOf("SE AD")) {
					continue;
				} else {
					//ログ分解
					parseResponse();
					mTblNo = i;
					return;
				}
			}
			mTblNo--; //有効なレコードなし:元の番号に戻す
		}

	}

	/**
	 * Fills fieldValues from the text reply in mStrResponse, using the same field positions as the
	 * cached file read in onCreate.
	 */
	public void parseResponse() { //応答を項目値に展開

		if (mModel.contains("S124")) {

			//行ごとに分離
			String[] rows = mStrResponse.split("\r\n", 0);
			//前のレコードの終端で消した項目名を戻す
			labels[arcCount * 3 + 12] = (arcCount + 1) + "." + getString(R.string.arc_10);
			// Row 0 is the header, the last row is the program name, and the rows between are
			// arcs; a 4-row reply gives 2 arcs.
			arcCount = rows.length - 2;

			// The date is reversed just as in onCreate, so "a/b/c" with time t becomes "c/b/a t".
			String[] body = rows[0].split(" ", 0);
			String[] date = body[2].split("/", 0);
			fieldValues[0] = body[10];//GRP1
			fieldValues[1] = body[11];//GRP2
			fieldValues[2] = body[6];//arc count
			fieldValues[3] = date[2]+"/"+date[1]+"/"+date[0]+" "+body[3];
			fieldValues[4] = body[4];
			fieldValues[5] = body[5];
			// Before this line, the label that the previous record blanked is refilled, because
			// the arc count may have grown.
			fieldValues[6] = rows[arcCount + 1];//最終行
			fieldValues[7] = body[7];
			fieldValues[8] = body[8];
			fieldValues[9] = body[9];
			fieldValues[10] = mModel;
			fieldValues[11] = mSerial;

			// Arc i fills indexes 3(i-1)+12 to 3(i-1)+14, and a "NULL" error entry is shown as "No
			// Error".
			for (int i = 1; i <= arcCount; i++) {
				int offset = (i - 1) * 3;
				String[] each = rows[i].split(" ", 0);//1=retreat,2=center,3=information
				fieldValues[offset + 12] = each[1];
				fieldValues[offset + 13] = each[2];
				fieldValues[offset + 14] = each[3];
				if (fieldValues[offset + 14].equals("NULL")) {
					fieldValues[offset + 14] = "No Error";
				}
			}

			// Blanks the new end marker so only this record's arcs are shown and exported.
			labels[arcCount * 3 + 12] = "";

		}
		else {
			//S179など1アーム情報をそのまま解釈
			String[] rows = mStrResponse.split("\r\n", 0);
			// Single-arc replies use different header positions: images at tokens 12 and 13, power
			// after at 11, and retreat and center at 9 and 10.
			String[] body = rows[0].split(" ", 0);
			String[] date = body[2].split("/", 0);
			fieldValues[0] = body[12];//GRP1
			fieldValues[1] = body[13];//GRP2
			fieldValues[2] = body[6];//arc count
			fieldValues[3] = date[2]+"/"+date[1]+"/"+date[0]+" "+body[3];
			fieldValues[4] = body[4];
			fieldValues[5] = body[5];
			// The second line of the reply is the program name.
			fieldValues[6] = rows[1];//2行目
			fieldValues[7] = body[7];
			fieldValues[8] = body[8];
			fieldValues[9] = body[11];
			fieldValues[10] = body[9];
			fieldValues[11] = body[10];
			fieldValues[12] = mModel;
			fieldValues[13] = mSerial;

		}

		return;
	}

	//テーブル表示の内容を更新
	public void refreshTable() {

		// The title shows the current record number and the highest record number.
		setTitle(String.format(this.getText(R.string.label_no2).toString(), this.getString(R.string.button_n3), mTblNo, mMaxNo));

		ArrayList<Map<String, String>> listData = new ArrayList<Map<String, String>>();

		Button btn;
		//固定部(名前と空)
		for(int i=0; i < fixed; i++) {
			// Header rows show only the label, with a blank value; their image buttons show the
			// data instead.
			Map<String, String> item = new HashMap<String, String>();

			item.put("Name", labels[i]);
			item.put("Data", " ");

			listData.add(item);

			//表示・非表示
			if (i == 0) {
				// A button is visible only when its image number parses to a nonzero value; a
				// non-numeric value throws.
				btn = findViewById(R.id.button_1);
				//値が0以外のときOPEN
				if (Integer.parseInt(fieldValues[i]) == 0) {
					btn.setVisibility(View.INVISIBLE);
				} else {
					btn.setVisibility(View.VISIBLE);
				}
			} else {
				btn = findViewById(R.id.button_2);
				//値が0以外のときOPEN
				if (Integer.parseInt(fieldValues[i]) == 0) {
					btn.setVisibility(View.INVISIBLE);
				} else {
					btn.setVisibility(View.VISIBLE);
				}

			}



		}

		// The two header rows are bound through SimpleAdapter using the "Name" and "Data" keys.
		SimpleAdapter adapter = new SimpleAdapter(
				this,
				listData,
				R.layout.layout_history,
				new String[] {"Name","Data"},
				new int[] {R.id.h_title, R.id.h_data}

		);
		ListView headerList = findViewById(R.id.listView10);
		headerList.setAdapter(adapter);

		// Rebuilt on every refresh from index fixed up to the first empty label.
		mList = new ArrayList<HistoryItem>();

		for(int i=fixed; i < labels.length; i++) {

			// With the single-arc labels, index 14 is already empty, so 12 rows are shown.
			if (labels[i].length() == 0) break;
			mList.add(new HistoryItem(labels[i], fieldValues[i]));

		}

		// A new adapter per refresh, so the list always matches the current arrays.
		mAdapter = new ArcHistoryAdapter(this, mList);

		final  ListView listView = findViewById(R.id.listView11);
		listView.setAdapter(mAdapter);

	}

	//個別の配列(そのまま)
	public String[] fieldValues = {"0001", "0002", "0", "12/10/15 14:49", "1.2", "1.3", "1.4", "1.5", "1.6", "1.7", "1.8", "1.9",
			"2.0", "S179", "0", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ",
			" ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ",
			" ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ",
			" ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " "};
	/**
	 * CSV names for the single-arc layout, in the same order as fieldValues indexes 0 to 13.
	 */
	public String[] fieldNames_8Arcs = {"Before Images", "After Images", "Arc Count", "Date", "Temperature[deg.C]", "Pressure",
			"Program Name", "Arc Power(Before)", "Arc Comp.", "Arc Power(After)", "Retreat[um]", "Arc Center", "Model",
			"Serial"};
	/**
	 * CSV names for the multi-arc layout: 12 fixed fields followed by 3 per arc.
	 */
	public String[] fieldNames_24Arcs = {"Before Images", "After Images", "Arc Count", "Date", "Temperature[deg.C]", "Pressure",
			"Program Name", "Arc Power(Before)", "Arc Comp.", "Arc Power(After)", "Model", "Serial", "1.Retreat[um]",
			"1.Arc Center", "1.Error Info.", "2.Retreat[um]", "2.Arc Center", "2.Error Info.", "3.Retreat[um]",
			"3.Arc Center", "3.Error Info.", "4.Retreat[um]", "4.Arc Center", "4.Error Info.", "5.Retreat[um]",
			"5.Arc Center", "5.Error Info.", "6.Retreat[um]", "6.Arc Center", "6.Error Info.", "7.Retreat[um]",
			"7.Arc Center", "7.Error Info.", "8.Retreat[um]", "8.Arc Center", "8.Error Info.", "9.Retreat[um]",
			"9.Arc Center", "9.Error Info.", "10.Retreat[um]", "10.Arc Center", "10.Error Info.", "11.Retreat[um]",
			"11.Arc Center", "11.Error Info.", "12.Retreat[um]", "12.Arc Center", "12.Error Info.", "13.Retreat[um]",
			"13.Arc Center", "13.Error Info.", "14.Retreat[um]", "14.Arc Center", "14.Error Info.", "15.Retreat[um]",
			"15.Arc Center", "15.Error Info.", "16.Retreat[um]", "16.Arc Center", "16.Error Info.", "17.Retreat[um]",
			"17.Arc Center", "17.Error Info.", "18.Retreat[um]", "18.Arc Center", "18.Error Info.", "19.Retreat[um]",
			"19.Arc Center", "19.Error Info.", "20.Retreat[um]", "20.Arc Center", "20.Error Info.", "21.Retreat[um]",
			"21.Arc Center", "21.Error Info.", "22.Retreat[um]", "22.Arc Center", "22.Error Info.", "23.Retreat[um]",
			"23.Arc Center", "23.Error Info.", "24.Retreat[um]", "24.Arc Center", "24.Error Info."};
	/**
	 * Number of arc rows in the current S124 record; it locates the blanked end label at
	 * arcCount*3+12.
	 */
	public int arcCount = 0;

	/**
	 * Display names indexed like fieldValues; onCreate overwrites the start of the array, and the
	 * first empty entry ends the displayed and exported rows.
	 */
	public String[] labels = {"Before Images", "After Images", "Arc Count", "Date", "Temp[deg.C]", "Pressure",
			"Program Name", "Arc Power(Before)", "Arc Comp.", "Arc Power(After)", "Retreat[um]", "Arc Center", "Model",
			"Serial", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};


	//History個別のアイテム(構造体)
	public class HistoryItem {
		/**
		 * One list row: a display label and its value, both taken from the shared arrays.
		 */
		public String label = null;
		public String value = null;
		public HistoryItem(String label, String value) {
			this.label = label;
			this.value = value;
		}
	}

	//TABLE行のカスタムアダプタ
	public class ArcHistoryAdapter extends ArrayAdapter<HistoryItem> {

		/**
		 * Resource id 0 is passed because getView builds every row in code.
		 */
		public ArcHistoryAdapter(Context context, ArrayList<HistoryItem> objects) {
			super(context, 0, objects);
		}

		//各行の表示を決める
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Builds a row only when no recycled view exists, then fills the two text views found
			// by their tags.
			HistoryItem item =  getItem(position);

			if (convertView == null) {
				LinearLayout layout = new LinearLayout(history_arc.this);

				layout.setPadding(5, 5, 5, 5);

				TextView labelView = new TextView(history_arc.this); //項目名
				labelView.setHeight(85);
				labelView.setTextSize(17.5f);
				labelView.setTextColor(Color.BLACK);
				// The "str" and "num" tags are how recycled rows locate their text views.
				labelView.setTag("str");
				// Pixel width, so labels line up in a column about half the screen wide.
				labelView.setWidth(columnWidth); // int = 単位はpixcel
				layout.addView(labelView);

				TextView valueView = new TextView(history_arc.this); //値

				valueView.setTextSize(17.5f);
				valueView.setTextColor(Color.BLUE);
				valueView.setTag("num");
				layout.addView(valueView);

				convertView = layout;
			}

			((TextView) convertView.findViewWithTag("str")).setText(item.label);
			((TextView) convertView.findViewWithTag("num")).setText("" + item.value);


			// A null value is shown as the text "null" because of the string concatenation above.
			return convertView;

		}
	}


	/**
	 * Fetches the X and Y images for image number fieldValues[index] into dir; for example, "0001"
	 * is requested as "CD A 0001 X".
	 */
	public void saveImagePair(int index, String dir, String nameX, String nameY){

		// Existing files are deleted first, so a request that fails leaves no stale image behind
		// to share or view.
		File fileX = new File(dir, nameX);
		File fileY = new File(dir, nameY);

		//既存ファイルは削除して取得し直す
		if (fileX.exists()) fileX.delete();
		if (fileY.exists()) fileY.delete();

		//X
		String command =  "CD A " + fieldValues[index] + " X";
		// The Y image is requested only when the X request got a reply, even if that reply was
		// "NG".
		if (!requestImage(command, fileX)) {

			//Y
			command =  "CD A " + fieldValues[index] + " Y";
			requestImage(command, fileY);

		}
	}


}
