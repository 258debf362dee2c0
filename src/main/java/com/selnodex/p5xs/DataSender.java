/*
 * Singleton that owns the Bluetooth serial link to the device and, as a TimerTask, sends the
 * current settings on each run. Screens store the ultrasound level, irrigation progress and purge
 * request through the setters. While connected with needToSendData set, run sends a frame made of
 * a four-byte header, three two-byte messages and a two-byte checksum. The connection state is a
 * static integer moved through the STATE constants by connectToDevice, the connect thread, write
 * failures and disconnect. A failed write sends the current activity to device selection, and
 * disconnect ends the whole process.
 */
package com.selnodex.p5xs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.TimerTask;
import java.util.UUID;

public class DataSender extends TimerTask {
	private static String TAG = "DataSender";
	private static DataSender instance = null;
	
	public final static int STATE_NO_CONNECTION = 0;
	public final static int STATE_LOOKING_FOR_BOND_PAIR = 1;
	public final static int STATE_LOOKING_FOR_PAIR = 2;
	public final static int STATE_PREPARE_TO_CONNECT_ON_UNBOUND_DEV = 3;
	public final static int STATE_CONNECTING = 4;
	public final static int STATE_CONNECTED = 5;
	
	/**
	 * Shared across threads: the connect thread writes it, and the UI and timer read it.
	 */
	private static int connected = STATE_NO_CONNECTION;
	public static boolean deviceDisconnected = false;
	public static boolean isRuning = false;
	
	private BluetoothDevice device = null;
	private BluetoothSocket socket = null;
	private OutputStream sendStream = null;
	private BluetoothAdapter mBtAdapter = null; 
	
	public boolean needToSendData = false;

	private int b1;
	private int b2;
	private int irr;
	private int ultra;
	private int purge;
	private int nbPurge;
	private int purgeValue;
	
	/**
	 * The activity in front, set by ActeonActivity.onCreate and cleared in its onPause; null when
	 * none is shown.
	 */
	public static ActeonActivity currentContext = null;
	
	static final int kUltraSoundId = 1;
	static final int kIrrigationId = 2;
	static final int kPurgeId = 3;
	
	public DataSender() {
		Log.d(TAG , "Create Instance of DataSender");
	}
	
	public static int getConnected() {
		return connected;
	}

	public static void setConnected(int connected) {
		DataSender.connected = connected;
	}

	public static void initInstance() {
		if (instance == null) {
			instance = new DataSender();
		}
	}

	/**
	 * Creates the instance lazily on the first call.
	 */
	public static DataSender getInstance() {
		if (instance == null) {
			Log.d(TAG , "Init Instance of DataSender");
			initInstance();
		}
		return instance;
	}
	
	public void sendPurge(){
		// Restarts the count so the next three frames carry the purge value.
		nbPurge = 0;
		purge =1;
	}
	
	public void setIrrigation(int irrigation){
		irr = irrigation;
	}
	
	public void setUltrasound(int ultrasound){
		ultra = ultrasound;
	}
	
	private void sendDatasToBlueTooth(byte[] data){
		// Writes made while not connected are silently dropped.
		if(getConnected() == STATE_CONNECTED){
            try {
					sendStream.write(data);
					sendStream.flush();
				
            } catch (IOException e) {
                e.printStackTrace();
                // If an activity is in front, it is flagged so its pause does not kill the
                // process, and device selection opens. If none is, disconnect ends the process.
                setConnected(STATE_NO_CONNECTION);
                ActeonActivity context = currentContext;
                if(context != null){
                	deviceDisconnected = true;
                	context.doNotDisconnectWhenActivityDisapear = true;
                	Intent myIntent = new Intent(context , SelectDeviceActivity.class);
                	context.startActivity(myIntent);
                }else{
                	Log.d(TAG , "Current context is null ......");
                	getInstance().disconnect();
                }
            }
			
		}
	}
	private void sendOneMessage(){
		byte[] data = {(byte) (b1 & 0xFF), (byte) (b2 & 0xFF)};
		sendDatasToBlueTooth(data);
	}
	
	/**
	 * Packs a value of 0 to 255 and a 3-bit command id into two bytes. Byte 0 holds the low nibble
	 * with the id in bits 4 to 6; byte 1 holds the high nibble with bit 7 set and the same id. For
	 * example, id 2 with value 0xA7 gives 0x27 and 0xAA, and bits above the eighth are dropped.
	 */
	private void encodeMessage(int cmdId, int value, byte[] data){
		data[0] = (byte) ((value & 0x0F) | ((cmdId & 0x07) << 4));
		data[1] = (byte) (((value & 0xF0) >> 4) | 0x80 | ((cmdId & 0x07) << 4));
	}
	
	private void sendData(){
		b1 = 0;
		b2 = 0;
		// The checksum is 0x101 plus the six message bytes read as unsigned values, with the
		// header excluded. Its maximum is 0x101 + 6 * 255 = 1787, so it fits in the two bytes
		// sent.
		int crc=0x101;
		byte[] data;

		byte _header[] = {(byte)0x55, (byte)0x40, (byte)0x66, (byte) 6};
		
		sendDatasToBlueTooth(_header);
		data = new byte[2];
		
		// Level 1 to 20 maps onto 0 to 255; for example, 10 gives 120.
		int tmp = (int) ((ultra - 1) * 255.0/19.0);
		encodeMessage(kUltraSoundId, tmp, data);
		crc += data[0] >= 0 ? data[0] : data[0] + 256; //compute crc
		crc += data[1] >= 0 ? data[1] : data[1] + 256; //compute crc
		sendDatasToBlueTooth(data); //send Ultrasound 
		
		tmp = irr;
		// Progress up to 11 sends 0, and 12 to 111 maps onto 1 to 255; for example, 111 gives 255.
		if (tmp <= 11)
			tmp = 0;
		else
			tmp = (int)((tmp - 12) * 254 / 99.0 + 1.0);
		encodeMessage(kIrrigationId, tmp, data);
		crc += data[0] >= 0 ? data[0] : data[0] + 256; //compute crc
		crc += data[1] >= 0 ? data[1] : data[1] + 256;//compute crc
		sendDatasToBlueTooth(data); //send Irrigation
		
		encodeMessage(kPurgeId, purgeValue, data);
		crc += data[0] >= 0 ? data[0] : data[0] + 256; //compute crc
		crc += data[1] >= 0 ? data[1] : data[1] + 256;//compute crc
		sendDatasToBlueTooth(data); //send Purge

		// Sent high byte first.
		data[0] = (byte) (crc >> 8);
		data[1] = (byte) (crc & 0xff);
		sendDatasToBlueTooth(data); //send CRC

	}
	
	public void disconnect(){
		if(getConnected() == STATE_CONNECTED){
			if(sendStream != null){
				try {
					sendStream.close();
				} catch (Exception e) { }
				sendStream = null;
			}
			try {
					socket.close();
					setConnected(STATE_NO_CONNECTION);
			} catch (IOException e) {
					e.printStackTrace();
			}
		}
		// Runs whether or not the link was up, so the state is reset before the process is killed.
		setConnected(STATE_NO_CONNECTION);
		Log.d(TAG , "************ DISCONNECT AND KILL ***********");
		int pid = android.os.Process.myPid();
		android.os.Process.killProcess(pid);
	}
	private void connect(){
		// socket.connect blocks, so it runs on its own thread. The state becomes connected, or on
		// failure the socket is closed and the state reset.
		Thread thread = new Thread(){
			public void run(){
				try {
					socket.connect();
					Log.d(TAG , "Connected 1 !!!!");
					setConnected(STATE_CONNECTED);
					Log.d(TAG , "Connected 2 !!!!");
				}
				catch (IOException e) {
					e.printStackTrace();
					try {
						socket.close();
					} catch (IOException e1) { }
					setConnected(STATE_NO_CONNECTION);
					Log.d(TAG , "Connection failed");
				}
			}
		};
		thread.start();
	}
	
	public void connectToDevice(BluetoothDevice device) {
		// If creating the socket or its stream throws, the state stays at prepare and no connect
		// thread starts.
		setConnected(STATE_PREPARE_TO_CONNECT_ON_UNBOUND_DEV);
		Log.d(TAG , "Try to connect to  "+device.getName());
		try {
			socket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		    
		     sendStream = socket.getOutputStream();
		     setConnected(STATE_CONNECTING);
		} catch (IOException e) {
		e.printStackTrace();
		}
		if(getConnected() == STATE_CONNECTING){
			connect();
		}
	}
	
	@Override 
	public void run() {
		isRuning = true;
		if(getConnected() == STATE_CONNECTED){
			if(needToSendData == true){
				purgeValue = 0;
				// Each frame sent while a purge is pending counts toward nbPurge. After the third,
				// purge is cleared, so exactly three frames carry 0x55 and later ones carry 0.
				if(purge == 1){
					purgeValue = 0x55;
					nbPurge++;
				}
				sendData();
				if(purge == 1 && nbPurge >= 3){
					purge = 0;
				}
			}
		}
	}

}
