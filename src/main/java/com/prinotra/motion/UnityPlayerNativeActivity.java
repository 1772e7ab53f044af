/*
 * Hosts the Unity player inside a native activity and gives Unity a Bluetooth link to a
 * controller, with every result going back through UnityEvent.Send. onCreate stores this activity
 * and a Handler on the MyApp application object, requests permissions and registers one receiver
 * for discovery and ACL events. onStart fetches the adapter, which the discovery, enable and
 * bonded-list methods need. DoConnectBluetooth opens the shared connection on MyApp through
 * ConnectToDevice. Only after that do the read, write, download and discard methods have a
 * connection to work on.
 */
package com.prinotra.motion;

import android.Manifest;
import android.app.NativeActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.prinotra.sdk.BleConnection;
import com.prinotra.sdk.BtConection;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeoutException;

public class UnityPlayerNativeActivity extends NativeActivity {

	/**
	 * Request code for the system enable-Bluetooth dialog; onActivityResult matches on it.
	 */
	public final int bluetoothEnableResultCode = 817;

	/**
	 * Chooses how PrintData logs a buffer: true logs it as ASCII text, false as hex bytes. Each
	 * read or write entry method sets it before moving data.
	 */
	public static boolean stringOrPacketDebug = true;
	/**
	 * Gates all packet logging in PrintData; the download and discard paths switch it off while
	 * they run and restore it afterwards.
	 */
	public static boolean debugPrint = false;

	/**
	 * Compared with the string form of a device's BluetoothClass to pick which found or bonded
	 * devices are listed.
	 */
	public static final String bluetoothClassName = "1f00";
	public static final String bluetoothTag = "BluetoothLog";
	public static final String unityClassName = "_Platform Plugins";
	public static final String failSignal = "##FAIL";

	/**
	 * The MyApp instance set in onCreate; it holds the shared connection, its read timeout and the
	 * isConnected flag used below.
	 */
	protected MyApp application = null;
	protected UnityPlayer mUnityPlayer;
	protected BluetoothAdapter adapter = null;
	/**
	 * Address of the last device passed to DoConnectBluetooth. ConnectToDevice reads it, and
	 * GetBondedBT uses it to sort that device first.
	 */
	protected String connectedDeviceAddress;
	/**
	 * Entries have the form name + "\n" + address, the same string sent to Unity as a scan result.
	 */
	protected List<String> deviceList = new ArrayList<String>();

	//start life cycle manager
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title feature is requested before super.onCreate, because window features must be
		// set before the content is created.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// Publishing the handler and this activity on the application object lets other code reach
		// the activity.
		application = (MyApp)getApplicationContext();
		application.handler = new Handler();
		application.viewActivity = this;

		getWindow().takeSurface(null);
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		getWindow().setFormat(PixelFormat.RGB_565);

		mUnityPlayer = new UnityPlayer(this);
		if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

		int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
		mUnityPlayer.init(glesMode, false);

		View playerView = mUnityPlayer.getView();
		setContentView(playerView);
		playerView.requestFocus();

		String[] permissions = {
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION};

		// 권한 허용 여부를 확인한다.
		if ( shouldShowRequestPermissionRationale(permissions[0]) ||
				shouldShowRequestPermissionRationale(permissions[1]) ||
				shouldShowRequestPermissionRationale(permissions[2]) ||
				shouldShowRequestPermissionRationale(permissions[3]) )
		{
			// 이전에 거절(거부)한 경우에도 다시 권한 요청을 한다.
			requestPermissions(permissions,0);
		} else {
			//권한을 요청한다
			requestPermissions(permissions,0);
		}


		// One receiver is registered once per action. The single unregisterReceiver in onDestroy
		// removes all five registrations.
		registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
		registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED));

		Log.i("LifeCycle", "onCreate Native");
	}



	/**
	 * Request code 0 matches the requestPermissions call in onCreate. Each denied permission out
	 * of the four shows a toast: the two location permissions warn that Bluetooth connection needs
	 * consent, and the two storage permissions warn that files cannot be opened or saved. Other
	 * permissions are ignored.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode)
		{
			case 0:
				for(int i=0 ; i < permissions.length ; i++)
				{
					String permission = permissions[i];

		/*
			0 == 권한이 있음 (PERMISSION_GRANTED)
			-1 == 권한이 없음 (PERMISSION_DENIED)

			사용자가 거절(거부)한 권한에 대해서는 안내 메시지를 보여준다.
		 */

					if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {

						if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
							Toast.makeText(getApplicationContext(),
									"동의를 하셔야 블루투스 연결이 가능합니다.", Toast.LENGTH_LONG).show();
						}

					} else if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {

						if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
							Toast.makeText(getApplicationContext(),
									"동의를 하셔야 블루투스 연결이 가능합니다.", Toast.LENGTH_LONG).show();

						}

					} else if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
						if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {

							Toast.makeText(getApplicationContext(),
									"동의를 하셔야 파일을 열 수 있습니다.", Toast.LENGTH_LONG).show();

						}
					} else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

						if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {

							Toast.makeText(getApplicationContext(),
									"동의를 하셔야 파일을 저장할 수 있습니다.", Toast.LENGTH_LONG).show();

						}
					}
				}
				break;

			default:
				break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The adapter is fetched only once. onStart already runs on the UI thread, so
		// runOnUiThread runs the Runnable at once rather than later.
		if (adapter == null) {
			runOnUiThread(new Runnable() {
				public void run() {
					adapter = BluetoothAdapter.getDefaultAdapter();
				}
			});
		}

		Log.i("LifeCycle", "  onStart Native");
	}

	@Override
	protected void onResume() {
		super.onResume();
		mUnityPlayer.resume();

		Log.w("FILE", "Get Direct Load Info! : " + MyApp.DirectlyLoad.NewOrOpen + " : " + MyApp.DirectlyLoad.Path );

		// A pending direct-load request is sent to Unity just once. Clearing Path and NewOrOpen
		// afterwards stops a later resume from sending it again. A new file sends the package name
		// before the path.
		if( MyApp.DirectlyLoad.Path != null )
		{
			if(MyApp.DirectlyLoad.NewOrOpen) {
				UnityEvent.Send("PackageName", MyApp.DirectlyLoad.PackageName);
				UnityEvent.Send("NewFile", MyApp.DirectlyLoad.Path);
			}
			else UnityEvent.Send("LoadFile", MyApp.DirectlyLoad.Path);
			MyApp.DirectlyLoad.Path = null;
			MyApp.DirectlyLoad.NewOrOpen = false;
		}

		UnityEvent.Send("LifeCycle", "Resume");

		Log.i("LifeCycle", "    onResume Native");
	}

	@Override
	protected void onPause() {
		super.onPause();
		mUnityPlayer.pause();

		Log.i("LifeCycle", "    onPause Native");
	}

	@Override
	protected void onStop() {
		super.onStop();

		Log.i("LifeCycle", "  onStop Native");
	}

	@Override
	protected void onDestroy() {
		// The receiver is unregistered before the player quits, so no Bluetooth event can reach a
		// stopped player.
		unregisterReceiver(bluetoothReceiver);
		mUnityPlayer.quit();
		super.onDestroy();

		Log.i("LifeCycle", "onDestroy Native");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}

	// ACTION_MULTIPLE 키 이벤트는 UnityPlayer로 전달한다.
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
			return mUnityPlayer.onKeyMultiple(event.getKeyCode(), event.getRepeatCount(), event);
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// RESULT_OK and RESULT_CANCELED from the enable dialog become "True" or "False" for
		// SetBluetoothEnable. Other result codes, and results for any other request code, are only
		// logged.
		switch(requestCode)
		{
			case bluetoothEnableResultCode:
				if (resultCode == RESULT_CANCELED) {
					UnityEvent.Send("SetBluetoothEnable", "False");
				} else if (resultCode == RESULT_OK) {
					UnityEvent.Send("SetBluetoothEnable", "True");
				} else {
					Log.w(bluetoothTag, "unknown resultCode : " + resultCode);
				}
				break;
			default:
				Log.w(bluetoothTag, "unknown requestCode : " + requestCode);
		}
	}

	//end life cycle manager
	
	//start device connect manager
	private final BroadcastReceiver bluetoothReceiver =
			new BroadcastReceiver() {
				// A found device is reported only if its class string is "1f00" or "0". Where
				// IsNotSupportedBLE is true, its address must also pass IsClassicOrBle. Both
				// disconnect actions send LostConnection with the action string. Connect and
				// discovery-finished are only logged.
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (BluetoothDevice.ACTION_FOUND.equalsIgnoreCase(action)) {
						// Get the BluetoothDevice object from the Intent
						BluetoothDevice device =
								intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
						Log.w(bluetoothTag, device.getName() + " " + device.getAddress() + " " + device.getBluetoothClass());

						if(device.getBluetoothClass().toString().equals(bluetoothClassName) || device.getBluetoothClass().toString().equals("0") ){
							final String deviceAddress = device.getAddress();
							final String data = device.getName() + "\n" + deviceAddress;

							if (IsNotSupportedBLE() ) {
								if (IsClassicOrBle(deviceAddress))
									NotifyScanDevice(data);
							}
							else NotifyScanDevice(data);
						}
					} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equalsIgnoreCase(action)) {
						Log.w(bluetoothTag, "ACTION_DISCOVERY_FINISHED");
					} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equalsIgnoreCase(action)) {
						Log.w(bluetoothTag, "Connect!!");
					} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equalsIgnoreCase(action) || BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equalsIgnoreCase(action)) {
						Log.w(bluetoothTag, "Disconnect!!");
						UnityEvent.Send("LostConnection", action);
					} else {
						Log.w(bluetoothTag, "UNKNOWN ACTION : " + action);
					}
				}
			};
			
	/**
	 * True below KitKat or when the device lacks the Bluetooth LE system feature.
	 */
	public boolean IsNotSupportedBLE()
	{
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	/**
	 * True for the three listed address prefixes, or when the first address byte, built from the
	 * first two hex digits, is below 0xC0. Example: "A4:…" gives (0xA<<4)|0x4 = 164 < 192, so
	 * true, while "C8:…" gives 200, so false. A true result makes DoConnectBluetooth use
	 * BtConection; otherwise it uses BleConnection.
	 */
	public static boolean IsClassicOrBle(String deviceAddress)
	{
		return deviceAddress.startsWith("00:19:01") || deviceAddress.startsWith("B8:63:BC") || deviceAddress.startsWith("B2:10:FF") || (Integer.parseInt(java.lang.Character.toString(deviceAddress.charAt(0)),16)<<4 | Integer.parseInt(java.lang.Character.toString(deviceAddress.charAt(1)),16)) < 0xc0;
	}

	/**
	 * The list keeps one copy of each entry, but Unity gets a SearchBluetooth event on every call,
	 * including repeats of the same device.
	 */
	public void NotifyScanDevice(String data)
	{
		if( deviceList.indexOf(data) < 0 ) deviceList.add(data);
		UnityEvent.Send("SearchBluetooth", data);
	}

	/**
	 * Rebuilds deviceList from bonded devices whose class string is exactly "1f00" (class "0" is
	 * not accepted here, unlike in scanning), with the connected device moved to index 0. Clearing
	 * the list also drops entries from earlier scans.
	 */
	public String[] GetBondedBT() {
		Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
		deviceList.clear();

		for (BluetoothDevice pairedDevice : pairedDevices) {
			if(pairedDevice.getBluetoothClass().toString().equals(bluetoothClassName))
			{
				final String data = pairedDevice.getName() + "\n" + pairedDevice.getAddress();
				if( pairedDevice.getAddress().equals(connectedDeviceAddress) ) deviceList.add(0, data);
				else deviceList.add(data);
			}
		}

		String[] listData = new String[deviceList.size()];
		for(int i=0 ; i < listData.length ; i++) listData[i] = deviceList.get(i);

		return listData;
	}

	/**
	 * Enabling an adapter that is off opens the system dialog, and its answer arrives in
	 * onActivityResult. Asking for the state the adapter already has reports it at once. Disabling
	 * an adapter that is on calls disable() and sends no event here.
	 */
	public void SetBluetoothEnable(boolean enable){
		if (enable) {
			if (adapter.isEnabled() == false) {
				Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(intent, bluetoothEnableResultCode);
			} else {
				UnityEvent.Send("SetBluetoothEnable", "True");
			}
		} else {
			if (adapter.isEnabled() == true) {
				adapter.disable();
			} else {
				UnityEvent.Send("SetBluetoothEnable", "False");
			}
		}
	}

	/**
	 * Any running discovery is cancelled first, then restarted. The bonded list is returned at
	 * once, and newly found devices reach Unity later through the receiver and NotifyScanDevice.
	 */
	public String[] DoSearchBluetooth() {
		if( adapter.isDiscovering() )
		{
			adapter.cancelDiscovery();
		}

		Log.w(bluetoothTag, "startDiscovery");
		adapter.startDiscovery();
		
		return GetBondedBT();
	}

	/**
	 * The constructor flag picks the link type, and the target address comes from
	 * connectedDeviceAddress; the execute parameters are not read.
	 */
	protected class ConnectToDevice extends AsyncTask<String, Void, Void> {
		private boolean connected;
		private boolean isClassicOrBLE = true;

		public ConnectToDevice(boolean classicOrBLE)
		{
			isClassicOrBLE = classicOrBLE;
		}

		/**
		 * Runs on the UI thread before the background work, so isConnected is false for the whole
		 * attempt.
		 */
		@Override
		protected void onPreExecute() {
			connected = false;
			((MyApp) getApplicationContext()).isConnected = false;
		}

		/**
		 * Any existing connection is closed and set to null before a new one is built. A close
		 * failure is only logged, so the new attempt still goes ahead.
		 */
		@Override
		protected Void doInBackground(String... params) {
			MyApp appState = ((MyApp) getApplicationContext());

			if (appState.connection != null){
				try {
					appState.connection.close();
				} catch(IOException e) {
					Log.e(bluetoothTag, e.toString());
				}
			}

			appState.connection = null;

			try {
				// A constructor that throws leaves connection null and connected false, which
				// onPostExecute reports as "False".
				appState.connection = isClassicOrBLE ? new BtConection(appState, connectedDeviceAddress) : new BleConnection(appState, connectedDeviceAddress);

				if(appState.connection != null) connected = true;

			} catch (Exception e) {
				appState.connection = null;
				Log.e(bluetoothTag, "ConnectToDevice : " + e.toString());
			}
		
			return null;
		}

		/**
		 * Copies the outcome into MyApp.isConnected and reports it to Unity as "True" or "False".
		 */
		@Override
		protected void onPostExecute(Void result) {
			if ((((MyApp) getApplicationContext()).isConnected = connected) == false )
				UnityEvent.Send("ConnectBluetooth", "False");
			else UnityEvent.Send("ConnectBluetooth", "True");
		}
	}

	/**
	 * The link type is worked out from the address on the calling thread. Setting the field and
	 * starting the task both happen on the UI thread, so the field is set before the task can read
	 * it.
	 */
	public void DoConnectBluetooth (String deviceAddress) {
		final boolean isClassicOrBLE = IsClassicOrBle(deviceAddress);

		runOnUiThread(new Runnable() {
			public void run() {
				connectedDeviceAddress = deviceAddress;
				new ConnectToDevice(isClassicOrBLE).execute("", null, null);
			}
		});
	}

	/**
	 * The connection is set to null even when close throws, so IsOpen reports false afterwards.
	 */
	public void Close() {
		try {
			if (application.connection != null) application.connection.close();
		} catch (IOException e) {
			Log.e(bluetoothTag, "Close : " + e.toString());
		}

		application.connection = null;
	}

	/**
	 * False when there is no application, no connection, or the connection's IsOpen throws.
	 */
	public boolean IsOpen()
	{
		boolean isOpen = false;
		try { isOpen = application != null && application.connection != null && application.connection.IsOpen(); }
		catch(IOException e) { Log.e(bluetoothTag, "IsOpen : " + e.toString()); }
		return isOpen;
	}

	/**
	 * Returns -1 on any exception, including when no connection exists.
	 */
	public int AvailableCount() {
		try {
			return application.connection.available();
		} catch(Exception e) {
			Log.e(bluetoothTag, e.toString());
			return -1;
		}
	}

	/**
	 * Polls every 10 ms until pastTime passes readTimeout, taking whatever is available each time.
	 * It returns the number of bytes placed in b: the full length on success, or the count
	 * gathered before a timeout or error. Example: length 8 and readTimeout 30. The first poll
	 * finds 3 bytes (offset +3, 5 left). The next finds 6, so 5 are read and 8 is returned.
	 */
	private int _Read(byte[] b, int offset, int length) {
		int pastTime = 0;
		int bufferOffset = offset;
		int bufferLength = length;

		try {
			int bytesAvailable;
			// The check is >=, so a timeout of 0 still gives one poll.
			while ( application.readTimeout >= pastTime ) {
				bytesAvailable = application.connection.available();
				
				if( bytesAvailable > 0 )
				{
					if( bytesAvailable >= bufferLength )
					{
						application.connection.read(b, bufferOffset, bufferLength);
						
						PrintData("Read", b);
						
						return length;
					}
					else
					{
						bufferOffset += application.connection.read(b, bufferOffset, bytesAvailable);
						bufferLength -= bytesAvailable;
					}
				}
				
				pastTime += 10;
				Thread.sleep(10);
			}

			throw new TimeoutException();
		} catch (IOException|InterruptedException|TimeoutException e) {
			if(debugPrint) Log.w(bluetoothTag, e.toString() + ":" + application.readTimeout);
		}

		// On timeout or error, length minus what is still missing gives the bytes already read.
		return length - bufferLength;
	}

	/**
	 * The returned copy ends after the bytes read. Example: offset 2 with 3 bytes read returns an
	 * array of 5.
	 */
	public byte[] ReadBuffer(byte[] b, int offset, int length) {
		stringOrPacketDebug = false;
		return Arrays.copyOf(b, offset + _Read(b, offset, length));
	}

	public int ReadByte() {
		stringOrPacketDebug = false;
		byte[] temp = new byte[1];

		// The byte comes back unsigned, from 0 to 255, so -1 only means that nothing arrived.
		if( _Read(temp, 0, 1) == 1 ) return temp[0] & 0xFF;

		return -1;
	}
	
	/**
	 * Any exception, including a missing connection, sends LostConnection with the exception text
	 * and returns false.
	 */
	private boolean _Write(byte[] b, int offset, int length) {
		try {
			application.connection.write(b, offset, length);

			PrintData("Write:", b);

		} catch (Exception e) {
			UnityEvent.Send("LostConnection", e.toString());
			return false;
		}
		return true;
	}

	public void WriteBuffer(byte[] b, int offset, int length) {
		stringOrPacketDebug = false;
		_Write(b, offset, length);
	}

	public void WriteString(String str) {
		stringOrPacketDebug = true;
		byte[] temp = str.getBytes(Charset.forName("US-ASCII"));
		// Only a string that is exactly "\n" is sent as byte 13 instead.
		if( str.equals("\n") ) temp[0] = 13;
		_Write(temp, 0, temp.length);
	}

	/**
	 * Runs on its own thread. It waits and discards input, then writes data in 32-byte chunks with
	 * an 8 ms sleep after each, and stops as soon as the controller sends any bytes. The final
	 * result goes to Unity as DownloadBigData.
	 */
	public void DoDownloadBigData(final byte[] data) {

		Thread t = new Thread(
                new Runnable(){
					protected boolean 	prevDebugState;
					protected int 		unitSize = 32;
					protected int 		unitSleep = 8;
					protected byte [] 	bigBuffer = data;
					protected boolean 	retVal = false;

					public void run() {
						prevDebugState = debugPrint;
						debugPrint = false;
						stringOrPacketDebug = false;

						try {
							Thread.sleep(100);
							DiscardInBuffer();
							Thread.sleep(100);

							// Data shorter than 32 bytes, or null, writes nothing and leaves
							// retVal false, so it is reported as "False".
							if( bigBuffer != null && bigBuffer.length >= unitSize) {
								retVal = true; //for posit check

								int posit = 0;
								int postProg = 0;

								// The strict bound keeps a tail of 1 to 32 bytes for the write
								// after the loop. Example: 100 bytes writes chunks at 0, 32 and
								// 64, then 4 bytes at 96. Exactly 64 bytes writes one chunk, then
								// 32 bytes.
								while (posit < bigBuffer.length - unitSize) {
									if (!_Write(bigBuffer, posit, unitSize)) {
										retVal = false;
										break;
									}

									postProg += unitSize;
									// Progress goes out every 4 chunks and carries the start of
									// the chunk just written. The first report is "96", after the
									// chunk at 96.
									if (postProg >= 128) {
										UnityEvent.Send("DownloadProgress", String.format("%d", posit));
										postProg = 0;
									}

									Thread.sleep(unitSleep);

									// 컨트롤러가 응답을 보내면 전송을 중단한다.
									if (AvailableCount() > 0) {
										byte[] temp = new byte[AvailableCount()];
										ReadBuffer(temp, 0, temp.length);
										Log.i(bluetoothTag, "controller Timeout : " + GetAsciiString(temp));
										retVal = false;
										break;
									}

									posit += unitSize;
								}

								// The tail is written only if no chunk failed and no reply stopped
								// the loop.
								if (retVal && bigBuffer.length > posit ) retVal = _Write(bigBuffer, posit, bigBuffer.length - posit);
							}
						} catch (Exception e) {
							Log.e(bluetoothTag, "DownloadBigData : " + e);
							retVal = false;
						}

						debugPrint = prevDebugState;

						// Logging is restored before reporting. Success waits 500 ms. Failure
						// waits 4 s and clears any input before reporting "False".
						if( retVal ) {
                            try { Thread.sleep(500); } catch (InterruptedException e) { e.printStackTrace(); }
							UnityEvent.Send("DownloadBigData", "True");
						}
						else {
							Log.e(bluetoothTag, "DownloadBigData : Controller Timeout");

                            try { Thread.sleep(4000); } catch (InterruptedException e) { e.printStackTrace(); }

							DiscardInBuffer();
							UnityEvent.Send("DownloadBigData", "False");
						}

						bigBuffer = null;
					}
				});

		// The highest priority keeps the 8 ms pacing between chunks.
		t.setPriority(Thread.MAX_PRIORITY);
		t.setName("ROBOTIS DOWNLOAD");
		t.start();

	}


	/**
	 * Logging is paused during the discard and put back afterwards. Errors, including a missing
	 * connection, are only logged.
	 */
	public void DiscardInBuffer() {		
		final boolean prevDebugState = debugPrint;
		debugPrint = false;
		
		try {
			if (application.connection.discardInBuffer())
				Log.w(bluetoothTag, "DiscardInBuffer");
		} catch (Exception e) {
			Log.e(bluetoothTag, e.toString());
		}

		debugPrint = prevDebugState;
	}

	/**
	 * Each value is written in decimal and followed by ", ". Example: {1, 20} gives "1, 20, ".
	 */
	public static String GetStringData(int[] data) {
		StringBuilder str = new StringBuilder();	
		for (int b : data) str.append(String.format("%d", b) + ", ");
		return str.toString();
	}

	/**
	 * Each byte becomes two lowercase hex digits. Example: {-1, 10} gives "ff, 0a, ".
	 */
	public static String GetStringData(byte[] data) {
		StringBuilder str = new StringBuilder();
		for (byte b : data) str.append(String.format("%02x", b & 0xFF).toLowerCase() + ", ");
		return str.toString();
	}

	/**
	 * Falls back to the hex form if the ASCII charset cannot be found.
	 */
	public static String GetAsciiString(byte[] data){
		String temp;
		try { temp = new String(data, "ASCII"); } 
		catch (UnsupportedEncodingException e) 
		{
			Log.e(bluetoothTag, e.toString());
			temp = GetStringData(data);
		}
		
		return temp;
	}

	/**
	 * Does nothing unless debugPrint is set. The format comes from stringOrPacketDebug, as set by
	 * the last read or write entry method.
	 */
	public static void PrintData(String title, byte[] data)
	{
		if(debugPrint) {
			if(stringOrPacketDebug) Log.i(bluetoothTag, title + " : " + GetAsciiString(data));
			else						Log.i(bluetoothTag, title + " : " + GetStringData(data));
		}
	}

	//end device connect manager

}
