/*
 * Discovers devices on the local network: start() broadcasts "VG" from local port 2017 to port
 * 2016, and run() listens on that same socket for replies. Replies beginning with "S179" are split
 * into model and serial and passed to recordDevice. recordDevice keys each sender by its IPv4
 * address, stores unseen ones in an in-memory table and adds a text entry to the activity's
 * foundDevices, then posts a list refresh to the activity's handler. When the loop ends, the
 * database and socket are closed and the activity reference is dropped.
 */
package app.net;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galvavio.sde_mobile.udp_broadcast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UdpReceiverThread extends Thread {

	/**
	 * Turned into bytes with the platform default charset when start() builds sendpacket.
	 */
	public String sendData = "VG";	// 最終的にASIIコードで送信される内容
	public DatagramSocket socket = null;
	public DatagramPacket sendpacket;
	public udp_broadcast activity = null;	// 親ウインドウ
	public boolean running = false;
	public SQLiteDatabase db;
	/**
	 * Static, and read only in start(), so a change applies to the next broadcast packet built
	 * there.
	 */
	public static String broadcastAddress = "255.255.255.255";	// 検索パケットの送信先
	
    public UdpReceiverThread(udp_broadcast callerActivity) {
        
    	activity = callerActivity;
    	
 	   	try{
 	   		// The same socket both sends the probe and receives answers, so replies addressed to
 	   		// port 2017 reach run().
 	   		socket = new DatagramSocket(2017);
 	   	}
 	   	catch (Exception e) {
 	   		e.printStackTrace();
 	   	}
          
        Log.d("UDPReceiverThread", "main");
           
    }

    /**
     * 本体に対して検索パケットを送信する
     */
    public void sendUdp(){

         try {
            // socketへ送信
            Log.d("UDP", "Send:VG");
            // sendpacket is only built in start(), so this must run after start(); send failures
            // are only printed.
            socket.send(sendpacket);
         } catch(Exception e) {
           e.printStackTrace();
         }
       }

    /**
     * udp受信用スレッド
     */
   @Override
   public void run() {

	   byte[] buf = new byte[1024];
	   DatagramPacket packet = new DatagramPacket(buf,1024);
	   String received;
	   String commaSeparated;
	   String model;
	   String serial;
	   
	   Log.d("UDPReceiverThread", "In run(): thread start.");
		
       try {
           // running は start() で true になり、true の間受信を続ける
           while(this.running) {
               // Blocks until a datagram arrives, so running is checked only after a receive
               // returns; bytes beyond the 1024-byte buffer are dropped.
               socket.receive(packet);
               
               // UDPデータを受信したらここが動く
               
               // バイト配列に受信したデータを格納
               received = new String(packet.getData(), 0, packet.getLength());
               
               // 接続要求の内容で判断
               if (received.indexOf("S179") == 0) {
            	   
            	   // データを変換
            	   commaSeparated = received.replaceAll("\r", ",");
            	   // A reply "S179\r000123\r" becomes "S179,000123," and splits into model "S179"
            	   // and serial "000123".
            	   String[] fields = commaSeparated.split(",");
            	   model = fields[0];
            	   serial = fields[1];
            	   
  	               // 受信したパケットから送信元のIPアドレスを取得
  	               recordDevice(packet.getAddress().getHostAddress(), model, serial);
               }

           }
       } catch (Exception e){
    	   
       } finally {
    	   Log.d("UDPReceiverThread", "In run(): thread end.");
    	   db.close();
		   if (socket != null) socket.close();
		   socket = null;
		   activity = null;
       }
   }
   
   /**
    * 見つかったデバイスを端末に保存する
    * (synchronized: this thread's UDP replies and the neighbour probe record at the same time)
    */
   public synchronized void recordDevice(String addr, String model, String serial){
	   
	   boolean isNew = false;
		// Besides sorting, this key is what the duplicate check compares, so a device is
		// identified by its address alone, not by its serial.
		String key = "";		// ソートキーとして使用
		// シリアルNO.を6桁の数字表現に変換
		serial = String.format("%6s", serial).replace(" ", "0");
		
		// The serial was zero-padded just above, so "123" becomes "000123", while a serial longer
		// than six characters is kept whole.
		StringBuilder sb = new StringBuilder();
		sb.append("Model: ");
		sb.append(model);
		sb.append("\r\n");
		sb.append("Serial: ");
		sb.append(serial);
		sb.append("\r\n");
		sb.append("IP address: ");
		sb.append(addr);
		String deviceInfo = sb.toString();
		
		// IPアドレスを3桁の数字表現に変換
       	String[] octets = addr.split("\\.", 0);
		key = String.format("%3s", octets[0]).replace(" ", "0")
				+ String.format("%3s", octets[1]).replace(" ", "0")
				+ String.format("%3s", octets[2]).replace(" ", "0")
				+ String.format("%3s", octets[3]).replace(" ", "0");
		Log.d("UDP", key);
		
		// 重複チェックして新規登録
    	String targetArg[] = {key};
    	
        // Looks up the key in mytable; a hit means this address was already recorded since start()
        // created the table.
        Cursor cursor = db.query("mytable", new String[]{"id", "name", "data", "serial"}, 
        		"id = ?", 
        		targetArg, /* WHERE　句の引数 */
                null, null, /* groupBy, having */
                null, null  /* orderBy, limit */
        );

        if(cursor.moveToFirst()) {
        	// すでに登録済み
            isNew = false;
	   } else {
		   // 未登録なので登録する
         ContentValues cv = new ContentValues();
         cv.put("id", key);	// ソートキー
         cv.put("name", model);		// サーバ名
         cv.put("data", addr);		// IPアドレス
         cv.put("serial", serial);
         db.insert("mytable", null, cv);
		   isNew = true;
	   }
	   cursor.close();
		   
       // Only a newly inserted device is added to foundDevices and triggers a list refresh.
       if (isNew == true) {
   		   Log.d("UDPReceiverThread", deviceInfo);
	       // リストに追加
		   activity.foundDevices.add(deviceInfo);
		   // UIスレッドで一覧を更新する
	       // The list is updated on the UI thread through the handler, not from this receiver
	       // thread.
	       activity.handler.post(new RefreshListRunnable(activity));
       }

   }
   
   @Override
   public void start() {
 	   Log.d("UDPReceiverThread", "Start");
	       	   
	       // In-memory database created anew on each start, so duplicate detection covers only devices
	       // seen since this thread started; made before the thread runs, as udp_broadcast.onCreate
	       // records probed devices in it right after start().
	       db = SQLiteDatabase.create(null);
	       // id is the primary key and receives the address key from recordDevice.
	       String createTable = "create table mytable ( id integer primary key, name text, data text, serial txt);";
	       db.execSQL(createTable);

	       // Set before super.start() so the receive loop's condition is already true when the
	       // thread begins.
	       running = true;
	       super.start(); // スレッドを開始して、そして、

		   {
			   byte[] sendBuf = sendData.getBytes();

			   try {
				   // Broadcast
				   InetAddress addr = InetAddress.getByName(broadcastAddress);
				   int port = 2016;
				   
				   sendpacket = new DatagramPacket(sendBuf, sendBuf.length, addr, port);
				   // Broadcast is enabled on the socket before sendUdp() below sends to the
				   // broadcast address.
				   socket.setBroadcast(true);
				   socket.setReuseAddress(true);
			   } catch (UnknownHostException e) {
				   e.printStackTrace();
			   } catch (SocketException e) {
				   e.printStackTrace();
			   }

			   
			   // 各サーバに対し、サーバを探すメッセージを送信する
			   sendUdp();
		   }
	   
   }
   
}
