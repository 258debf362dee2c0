package com.selnodex.p5xs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Lists the P5XS devices found by Bluetooth discovery and connects to
 * the one chosen by the user.
 */
public class SelectDeviceActivity extends Activity {
	// Debugging
	private static final String TAG = "DeviceListActivity";
	private static final boolean D = true;

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;
	private List<BluetoothDevice> devices;
	protected BluetoothDevice currentDevice;

	private TextView titleView;

	// Dialog shown while connecting
	protected ProgressDialog mProgressDialog;

	private int doNotDisconnect = 0;

	private DataSender dataSender;
	private Timer timer;

	// Handler to run on the Android main UI thread. Allows to update view.
	final Handler mHandler = new Handler();

	// Runnable to update results on the UI
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			displayConnectionState();
		}
	};
	/*****
	 * Function displayConnectionState
	 * goal : print the state of connection, depending if Connected or not
	 *****/
	protected void displayConnectionState() {
		if(DataSender.getConnected()==DataSender.STATE_CONNECTED){
			Context context = getApplicationContext();
			CharSequence text = "Connected to " + currentDevice.getName();
			int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(context, text, duration);
			toast.show();

			// Stops the onPause that follows startActivity from disconnecting the link Menu will
			// use.
			doNotDisconnect=1;
			Intent myIntent = new Intent(SelectDeviceActivity.this, Menu.class);
			startActivity(myIntent);
		}
		else
		{
			Context context = getApplicationContext();
			CharSequence text = "Connection FAILED : , please try again later...";
			int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(context, text, duration);
			toast.show();
		}

	}

	/*****
	 * Function connectToSelectedDevice
	 * goal : function called when a device is selected.
	 *****/

	public void connectToSelectedDevice(BluetoothDevice device) {
		//Connecting dialog
		mProgressDialog = ProgressDialog.show(SelectDeviceActivity.this, "Connecting to device " + device.getName(), "Please wait...", true);
		// Kept so the "Connected to" toast can name the device.
		currentDevice=device;
		dataSender.connectToDevice(device);
		new Thread() {
			public void run() {

				try {
					// Wait up to 12 seconds for the connection
					for(int i = 0; i<120; i++)
					{

						// 120 polls of 100 ms give at most 12 s before the result is posted.
						sleep(100);
						if(DataSender.getConnected()==DataSender.STATE_CONNECTED)
						{
							break;
						}
					}

					// Post results to screen
					mHandler.post(mUpdateResults);

				} catch (Exception e) {
				}
				// Runs even if the wait is interrupted, but then no result toast is posted.
				mProgressDialog.dismiss();

			}
		}.start();
	}

	// The on-click listener for all devices in the ListViews
	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int pos, long id) {

			// Cancel discovery because it's costly and we're about to connect
			mBtAdapter.cancelDiscovery();

			// pos indexes devices directly, so devices and the adapter must always be appended
			// together in the same order and cleared together.
			BluetoothDevice device = devices.get(pos);
			connectToSelectedDevice(device);
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				try{
					// If getName() returns null, contains throws and the catch below skips the
					// device.
					if(device.getName().contains("P5XS"))
					{
						// Skip devices that are already listed
						if (!devices.contains(device)) {
							Log.d(TAG, "Found device : " + device.getName() + "  -- " + device.getAddress());
							mNewDevicesArrayAdapter.add(device.getName());
							devices.add(device);
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				// When discovery is finished, change the Activity title
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				setProgressBarIndeterminateVisibility(false);
				titleView.setText(R.string.select_device);
			}
		}
	};

	/*****
	 * Function onConfigurationChanged
	 * goal: keep the connection when the orientation changes
	 *****/
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		Log.d(TAG,"Do not disconnect because orientation change.");
		// Once set, the flag is only cleared in onCreate, so later pauses of this instance do not
		// disconnect either.
		doNotDisconnect=1;
		super.onConfigurationChanged(newConfig);
	}


	/*****
	 * Function onPause
	 * goal : execute when the activity is hidden for user
	 *****/
	@Override
	protected void onPause() {
		Log.d(TAG,"main activity pause");
		if(doNotDisconnect==0){
			Log.d(TAG,"main activity KILL");
			dataSender.disconnect();
		}
		// Pairs with the registration in onResume; both filters use one receiver, so one call
		// removes both.
		unregisterReceiver(mReceiver);
		super.onPause();

	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The orientation is requested before super.onCreate and the layout are set up.
		if( getResources().getBoolean(R.bool.portrait_only) )
		{

			this.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		}
		else
		{
			this.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
		}

		super.onCreate(savedInstanceState);

		// Setup the window
		setContentView(R.layout.activity_select_device);
		doNotDisconnect=0;
		setTitle("P5XS");

		dataSender=DataSender.getInstance();
		// DataSender is scheduled only when not already running, so the same task is never
		// scheduled twice, which Timer rejects.
		if(DataSender.isRuning==false)
		{
			Log.d(TAG,"createTimer()");
			timer=new Timer();
			Log.d(TAG,"scheduleAtFixedRate()");
			// Runs DataSender at once and then every 200 ms.
			timer.scheduleAtFixedRate(dataSender, 0, 200);
		}


		devices= new ArrayList<BluetoothDevice>();
		// Initialize the array adapter for newly discovered devices
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

		// Find and set up the ListView for newly discovered devices
		ListView newDevicesListView = (ListView) findViewById(R.id.deviceListView);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);

		titleView = (TextView) findViewById(R.id.title);

		// Get the local Bluetooth adapter
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		if(DataSender.deviceDisconnected){
			// Cleared right away so the toast shows once per disconnect.
			DataSender.deviceDisconnected=false;
			Context context = getApplicationContext();
			CharSequence text = "Device has disconnected.";
			int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(context, text, duration);
			toast.show();
		}
	}



	/*******
	 * Function onResume
	 ***/
	@Override
	protected void onResume() {
		super.onResume();

		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		this.registerReceiver(mReceiver, filter);

		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.registerReceiver(mReceiver, filter);

		// Each resume starts a fresh scan and empties the list.
		this.doDiscovery(null);
	}


	/*****
	 * Function doDiscovery
	 * goal : execute discovery
	 *****/
	public void doDiscovery(View view) {
		if (D) Log.d(TAG, "doDiscovery()");
		// Indicate scanning in the title
		setProgressBarIndeterminateVisibility(true);
		titleView.setText(R.string.scanning);
		// Empties devices.
		devices.removeAll(devices);
		mNewDevicesArrayAdapter.clear();
		// If we're already discovering, stop it
		if (mBtAdapter.isDiscovering()) {
			// A scan already in progress is stopped so startDiscovery begins a new one.
			mBtAdapter.cancelDiscovery();
		}
		// Request discover from BluetoothAdapter
		mBtAdapter.startDiscovery();
	}
}
