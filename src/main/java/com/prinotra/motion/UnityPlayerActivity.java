/*
 * Hosts the Unity player in a full-screen activity and forwards lifecycle, key and memory events
 * to it, while also serving as the Bluetooth bridge that Unity scripts call into. Scan results,
 * adapter enable outcomes, connection state and download progress go back to Unity as named events
 * through UnityEvent.Send. One connection object kept on the application (MyApp.connection) is
 * opened by the ConnectToDevice task and then shared by the read, write, discard and download
 * methods, so a connect has to finish before they can do I/O. Two static flags, debugPrint and
 * stringOrPacketDebug, are shared by every I/O path and decide whether and how traffic is logged.
 */
package com.prinotra.motion;

import android.Manifest;
import android.app.Activity;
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

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;
    /**
     * Request code passed to startActivityForResult in SetBluetoothEnable and matched in
     * onActivityResult; any other code that comes back is only logged.
     */
    public final int bluetoothEnableResultCode = 817;
    /**
     * Chooses the PrintData format: true logs bytes as ASCII text, false as a hex list. Each
     * public read or write entry point sets it before doing I/O.
     */
    public static boolean stringOrPacketDebug = true;
    /**
     * Master switch for PrintData and for the timeout log in _Read. DoDownloadBigData and
     * DiscardInBuffer force it off while they run and then restore the saved value.
     */
    public static boolean debugPrint = false;
    protected MyApp application = null;
    protected BluetoothAdapter adapter = null;
    /**
     * Holds "name\naddress" entries. GetBondedBT rebuilds it from bonded devices, and
     * NotifyScanDevice appends scan hits that are not already present.
     */
    protected List<String> deviceList = new ArrayList<String>();

    public static final String unityClassName = "_Platform Plugins";
    /**
     * Compared with BluetoothClass.toString() to filter both discovered and bonded devices.
     */
    public static final String bluetoothClassName = "1f00";
    public static final String bluetoothTag = "BluetoothLog";
    public static final String failSignal = "##FAIL";


    // region activity method override
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is set, so this runs ahead of
        // setContentView and even ahead of super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        adapter = BluetoothAdapter.getDefaultAdapter();
        application = (MyApp)getApplicationContext();
        // Stores a Handler bound to the main thread, along with this activity, on the shared
        // application object.
        application.handler = new Handler();
        application.viewActivity = this;

        this.setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        getWindow().setFormat(PixelFormat.RGBX_8888);

        mUnityPlayer = new UnityPlayer(this);
        // If the player settings do not define hide_status_bar, it defaults to true and the window
        // goes full screen.
        if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // A missing gles_mode setting falls back to 1.
        int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
        mUnityPlayer.init(glesMode, false);
        mUnityPlayer.getView();

        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();

        // Runtime permissions only apply above API 22. Both branches ask for the same six
        // permissions under request code 0, which onRequestPermissionsResult then handles.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            String[] permissions = new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN};
            if(shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                    shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) ||
                    shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) ||
                    shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION) ||
                    shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH) ||
                    shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_ADMIN))
            {

                requestPermissions(permissions, 0);
            }
            else {
                requestPermissions(permissions, 0); // 0 => 0번 퍼미션받을때. (내맘대로 구분)
            }

        }

        // One receiver is registered five times, each with a single-action filter. onReceive
        // dispatches on the action, and the single unregister in onDestroy removes every
        // registration.
        registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
        registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED));

        Log.i("LifeCycle", "onCreate Native");
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 0 is handled. Each refused location or storage permission shows a long
        // toast, while refused Bluetooth permissions and all grants produce no message.
        switch (requestCode) {
            case 0: {
                //grantResults : 0:승인, -1:거부

                for(int i = 0; i < permissions.length; i++) {
                    if(permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(getApplicationContext(), "동의를 하셔야 블루투스 연결이 가능합니다.", Toast.LENGTH_LONG).show();
                        }
                    }
                    else if(permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(getApplicationContext(), "동의를 하셔야 블루투스 연결이 가능합니다.", Toast.LENGTH_LONG).show();
                        }
                    }
                    else if(permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(getApplicationContext(), "동의를 하셔야 파일을 열 수 있습니다.", Toast.LENGTH_LONG).show();
                        }
                    }
                    else if(permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(getApplicationContext(), "동의를 하셔야 파일을 저장할 수 있습니다.", Toast.LENGTH_LONG).show();
                        }
                    }
                }

            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent makes later getIntent calls return the newest launch intent
        // instead of the one that created the activity.
        setIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // The receiver is removed before the player quits, so a Bluetooth broadcast arriving
        // during teardown can no longer send events.
        unregisterReceiver(bluetoothReceiver);
        mUnityPlayer.quit();
        super.onDestroy();
        Log.i("LifeCycle", "onDestroy Native");
    }

    @Override
    protected void onPause() {
        super.onPause();
        mUnityPlayer.pause();
        Log.i("LifeCycle", "    onPause Native");
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();

//region getDataAtStart
        Log.w("FILE", "Get Direct Load Info! : " + MyApp.DirectlyLoad.NewOrOpen + " : " + MyApp.DirectlyLoad.Path);
        // A pending request in the static MyApp.DirectlyLoad is consumed once. NEW sends
        // PackageName and then NewFile, anything else sends LoadFile. Path and the flag are then
        // reset so a later resume does not send them again, while the Resume event is sent on
        // every resume.
        if(MyApp.DirectlyLoad.Path != null) {
            if(MyApp.DirectlyLoad.NewOrOpen == true) { //NEW
                UnityEvent.Send("PackageName", MyApp.DirectlyLoad.PackageName);
                UnityEvent.Send("NewFile", MyApp.DirectlyLoad.Path);
            }
            else { //OPEN
                UnityEvent.Send("LoadFile", MyApp.DirectlyLoad.Path);
            }
            MyApp.DirectlyLoad.Path = null;
            MyApp.DirectlyLoad.NewOrOpen = false;
        }
//endregion
        UnityEvent.Send("LifeCycle", "Resume");
        Log.i("LifeCycle", "    onResume Native");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the critical running level is passed on as lowMemory; every other trim level goes
        // to super alone.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            mUnityPlayer.lowMemory();
        }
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

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_MULTIPLE events are handed to Unity here. Single presses and releases reach
        // it through onKeyDown and onKeyUp.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Turns the result of the system enable dialog into SetBluetoothEnable True or False.
        // These are the same replies SetBluetoothEnable sends directly when the adapter is already
        // in the requested state.
        if(requestCode != bluetoothEnableResultCode) {
            Log.w(bluetoothTag, "unknown requestCode : " + requestCode);
        }
        else if(resultCode == RESULT_CANCELED) {
            UnityEvent.Send("SetBluetoothEnable", "False");
        }
        else if(resultCode == RESULT_OK) {
            UnityEvent.Send("SetBluetoothEnable", "True");
        }
        else {
            Log.w(bluetoothTag, "unknown resultCode : " + resultCode);
        }
    }

    // endregion

    // region Bluetooth Method
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // equalsIgnoreCase returns false for a null action, so an intent without an action
            // falls through to the unknown-action log.
            if(BluetoothDevice.ACTION_FOUND.equalsIgnoreCase(action)){
                String deviceName;
                BluetoothDevice remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                Log.w(bluetoothTag, remoteDevice.getName() + " " + remoteDevice.getAddress() + " " +remoteDevice.getBluetoothClass());
                // Only devices whose class string equals bluetoothClassName or "0" are reported,
                // formatted as "name\naddress".
                if(remoteDevice.getBluetoothClass().toString().equals(bluetoothClassName) ||
                   remoteDevice.getBluetoothClass().toString().equals("0")){
                    deviceName = remoteDevice.getName() + "\n" + remoteDevice.getAddress();

                    // Without BLE support, only addresses that IsClassicOrBle accepts are
                    // reported. With BLE support, every device that passes the class filter is
                    // reported.
                    if(IsNotSupportedBLE())
                    {
                        if(IsClassicOrBle(remoteDevice.getAddress()) == true)
                        {
                            NotifyScanDevice(deviceName);
                        }
                    }
                    else
                    {
                        NotifyScanDevice(deviceName);
                    }
                }
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equalsIgnoreCase(action)){

                Log.w(bluetoothTag, "ACTION_DISCOVERY_FINISHED");
            }
            else if (BluetoothDevice.ACTION_ACL_CONNECTED.equalsIgnoreCase(action)) {

                Log.w(bluetoothTag, "Connect!!");
            }
            else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equalsIgnoreCase(action)
                    || BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equalsIgnoreCase(action)) {

                Log.w(bluetoothTag, "Disconnect!!");
                UnityEvent.Send("LostConnection", action);
            }
            else{
                Log.w(bluetoothTag, "UNKNOWN ACTION : " + action);
            }
        }
    };

    /**
     * Returns true below KitKat, or when the package manager reports no Bluetooth LE feature.
     */
    public boolean IsNotSupportedBLE()
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) == false)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns true for the three listed prefixes. Otherwise it parses the first two hex characters
     * as one byte: "A4:..." gives 0xA4 = 164, which is below 192, so the result is true, while
     * "C8:..." gives 200 and the result is false. A true result makes ConnectToDevice open a
     * BtConection. Non-hex characters make Integer.parseInt throw NumberFormatException.
     */
    public static boolean IsClassicOrBle(String macAddress)
    {
        boolean result = false;

        if(macAddress.startsWith("00:19:01") ||
                macAddress.startsWith("B8:63:BC") ||
                macAddress.startsWith("B2:10:FF"))
        {
            result = true;
        }
        else
        {
            int check = Integer.parseInt(Character.toString(macAddress.charAt(0)), 16) << 4 |
                    Integer.parseInt(Character.toString(macAddress.charAt(1)), 16) ;

            if(check < 192)     // If not BLE
                result = true;
        }

        return result;
    }

    public void NotifyScanDevice(String deviceName)
    {
        // indexOf compares with equals, so duplicates are kept out of the list, but the
        // SearchBluetooth event is still sent on every call, including repeats.
        if(deviceList.indexOf(deviceName) < 0){
            deviceList.add(deviceName);
        }

        UnityEvent.Send("SearchBluetooth", deviceName);
    }

    /**
     * Clears the list, so earlier scan hits are dropped. Only bonded devices of exactly
     * bluetoothClassName are added, and "0" is not accepted here as it is in the scan filter. The
     * currently connected address is placed first, and the result is an array copy of the list.
     */
    public String[] GetBondedBT(){
        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();

        deviceList.clear();
        for (BluetoothDevice device : pairedDevices) {
            if(device.getBluetoothClass().toString().equals(bluetoothClassName)) {

                String deviceName = device.getName() + "\n" + device.getAddress();

                if(device.getAddress().equals(connectedDeviceAddress))
                    deviceList.add(0, deviceName);
                else
                    deviceList.add(deviceName);
            }
        }
        String[] deviceNames = new String[deviceList.size()];
        for (int i = 0; i < deviceNames.length; i++) {
            deviceNames[i] = deviceList.get(i);
        }
        return deviceNames;
    }

    /**
     * Written on the UI thread by DoConnectBluetooth just before ConnectToDevice reads it in the
     * background. GetBondedBT also uses it to put that device first.
     */
    protected String connectedDeviceAddress = null;

    /**
     * Enabling an adapter that is off opens the system dialog, and the answer arrives later in
     * onActivityResult. Disabling an adapter that is on calls disable and sends no event from
     * here. If the adapter is already in the requested state, the event is sent at once.
     */
    public void SetBluetoothEnable(boolean isEnable)
    {
        if(isEnable == true) {
            if(adapter.isEnabled() == false) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, bluetoothEnableResultCode);
            }
            else {
                UnityEvent.Send("SetBluetoothEnable", "True");
            }
        }
        else {
            if(adapter.isEnabled()) {
                adapter.disable();
            }
            else {
                UnityEvent.Send("SetBluetoothEnable", "False");
            }
        }
    }

    /**
     * Any running discovery is cancelled before restarting it. Devices found later arrive through
     * ACTION_FOUND and NotifyScanDevice, while the returned array holds only the bonded devices
     * available right now.
     */
    public String[] DoSearchBluetooth() {
        if (adapter.isDiscovering())
            adapter.cancelDiscovery();

        Log.w(bluetoothTag, "startDiscovery");
        adapter.startDiscovery();
        return GetBondedBT();
    }

    public void DoConnectBluetooth(final String deviceAddress) {
        // The transport is chosen from the address before switching threads. The task is created
        // and executed on the UI thread, and the "" argument is ignored by doInBackground.
        final boolean isClassicOrBle = IsClassicOrBle(deviceAddress);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                connectedDeviceAddress = deviceAddress;
                new ConnectToDevice(isClassicOrBle).execute("", null, null);
            }
        });


    }

    /**
     * onPreExecute marks the application as disconnected, doInBackground closes any previous
     * connection and opens a new one (BtConection when the flag is true, BleConnection when
     * false), and onPostExecute publishes the result and sends ConnectBluetooth True or False.
     */
    protected class ConnectToDevice extends AsyncTask<String, Void, Void> {
        private boolean connected;
        private boolean isClassicOrBLE = true;

        public ConnectToDevice(boolean type){
            isClassicOrBLE = type;
        }

        @Override
        protected void onPreExecute() {
            connected = false;
            MyApp app = ((MyApp)getApplicationContext());
            app.isConnected = connected;
        }

        @Override
        protected Void doInBackground(String... params) {
            MyApp app = ((MyApp) getApplicationContext());

            // An error while closing is only logged, and the old connection is dropped either way.
            if(app.connection != null){
                try {
                    app.connection.close();
                } catch (IOException e) {
                    Log.e(bluetoothTag, e.toString());
                }
            }
            app.connection = null;

            try {
                if(isClassicOrBLE)
                    app.connection = new BtConection(app, connectedDeviceAddress);
                else
                    app.connection = new BleConnection(app, connectedDeviceAddress);

                // connected becomes true only if the constructor returns without throwing. An
                // exception leaves the connection null and connected false, so Unity receives
                // "False".
                if (app.connection != null)
                    connected = true;

            } catch (Exception e) {
                app.connection = null;
                Log.e(bluetoothTag, "ConnectToDevice : " + e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            MyApp app = ((MyApp) getApplicationContext());
            app.isConnected = connected;

            if (!app.isConnected) {
                UnityEvent.Send("ConnectBluetooth", "False");
            }
            else {
                UnityEvent.Send("ConnectBluetooth", "True");
            }
        }
    }

    /**
     * An error while closing is logged, and the shared connection is cleared in every case.
     */
    public void Close() {
        try {
            if (application.connection != null)
                application.connection.close();
        } catch (IOException e) {
            Log.e(bluetoothTag, "Close : " + e.toString());
        }
        application.connection = null;
    }

    /**
     * Returns false when the application or the connection is null, or when the connection's
     * IsOpen throws an IOException.
     */
    public boolean IsOpen() {
        try {
            return (application != null && application.connection != null && application.connection.IsOpen());
        }
        catch (IOException e) {
            Log.e(bluetoothTag, "IsOpen : " + e.toString());
        }
        return false;
    }

    /**
     * Returns -1 when there is no connection or any call fails. The download loop treats only
     * values above zero as a reply.
     */
    public int AvailableCount() {
        try {
            return application.connection.available();
        } catch (Exception e) {
            Log.e(bluetoothTag, e.toString());
        }
        return -1;
    }

    //region Read / Write
    private int _Read(byte[] buffer, int offset, int count) {
        // temp advances by 10 for each 10 ms sleep, so readTimeout acts as milliseconds; with
        // readTimeout 100, available is polled up to 11 times. Partial chunks accumulate at index.
        // For example, count 5 with 3 bytes available and then 4 reads 3 bytes, then the remaining
        // 2, and returns 5. On timeout or error it returns the number of bytes read so far.
        int temp = 0;
        int index = offset;
        int remainReadSize = count;

        try {
            while (application.readTimeout >= temp) {
                int available = application.connection.available();

                if (available > 0) {
                    if (available >= remainReadSize) {
                        application.connection.read(buffer, index, remainReadSize);
                        PrintData("Read", buffer);
                        return count;
                    } else {
                        index += application.connection.read(buffer, index, available);
                        remainReadSize -= available;
                    }
                }
                temp += 10;
                Thread.sleep(10);
            }

            // Reaching this point means time ran out. The exception is thrown only to share the
            // catch block, which logs it when debugPrint is on.
            throw new TimeoutException();
        } catch (IOException | InterruptedException | TimeoutException e) {
            if (debugPrint)
                Log.w(bluetoothTag, e.toString() + ":" + application.readTimeout);
        }

        return (count - remainReadSize);
    }
    /**
     * Returns true on success. A failure is reported to Unity in place of an exception.
     */
    private boolean _Write(byte[] buffer, int offset, int count) {
        try {
            application.connection.write(buffer, offset, count);
            PrintData("Write:", buffer);
        } catch (Exception e) {
            // Write failures go to Unity as LostConnection and are not rethrown; the false result
            // stops a download.
            UnityEvent.Send("LostConnection", e.toString());
            return false;
        }
        return true;
    }

    public byte[] ReadBuffer(byte[] buffer, int offset, int count){
        stringOrPacketDebug = false;
        // The copy has length offset plus bytes read, so the first offset bytes of the buffer are
        // returned as they were, followed by the received bytes. For example, offset 2 and count 4
        // with 3 bytes arriving returns 5 bytes.
        return Arrays.copyOf(buffer, offset + _Read(buffer, offset, count));
    }
    public int ReadByte(){
        stringOrPacketDebug = false;

        byte[] result = new byte[1];
        // The byte is returned unsigned, in 0..255, so -1 only means that nothing arrived in time.
        if(_Read(result, 0, 1) == 1)
            return result[0] & 0xff;

        return -1;
    }
    public void WriteBuffer(byte[] buffer, int offset, int count){
        stringOrPacketDebug = false;
        _Write(buffer, offset, count);
    }
    public void WriteString(String text) {
        stringOrPacketDebug = true;

        // getBytes with US-ASCII replaces characters outside ASCII with '?'. A text consisting of
        // only "\n" is sent as the single byte 13 instead of 10.
        byte[] buffer = text.getBytes(Charset.forName("US-ASCII"));
        if(text.equals("\n"))
            buffer[0] = 13;   // CR for Controller

        _Write(buffer, 0, buffer.length);
    }
    //endregion

    //Download
    public void DoDownloadBigData(final byte[] buffer) {
        // The transfer runs on its own maximum-priority thread and this method returns at once.
        // The outcome reaches Unity later as DownloadBigData True or False.
        Thread bigDataBuffer = new Thread(new Runnable() {
            protected int unitSize = 32;
            protected int unitSleep = 8;
            protected byte[] bigBuffer = buffer;
            protected boolean retVal = false;
            protected boolean prevDebugState;

            @Override
            public void run() {
                prevDebugState = debugPrint;
                debugPrint = false;
                stringOrPacketDebug = false;

                try {
                    //pre-read controller buffer
                    Thread.sleep(100);
                    DiscardInBuffer();
                    Thread.sleep(100);

                    // A null buffer, or one shorter than 32 bytes, skips all writing and leaves
                    // retVal false, so it is reported as False after the 4 s wait.
                    if ((bigBuffer != null) && (bigBuffer.length >= unitSize)) {
                        retVal = true;

                        int totalWrite = 0;
                        // Full 32-byte chunks are written while totalWrite is below this boundary,
                        // and the tail goes in one last write. For length 100 the boundary is 68:
                        // chunks start at 0, 32 and 64, then 4 bytes remain. For length 64 the
                        // boundary is 32: one chunk, then a 32-byte tail.
                        int writeBoundary = bigBuffer.length - unitSize;
                        int progressSize = 0;

                        while (totalWrite < writeBoundary) {
                            if (!_Write(bigBuffer, totalWrite, unitSize)) {
                                retVal = false;
                                break;
                            }
                            progressSize += unitSize;

                            // An event is sent every four chunks (128 bytes). The value is
                            // totalWrite before it is advanced, so after the fourth chunk it
                            // reports 96.
                            if (progressSize >= 128) {
                                UnityEvent.Send("DownloadProgress", String.format("%d", totalWrite));
                                progressSize = 0;
                            }

                            Thread.sleep(unitSleep);

                            // any reply from the controller during the transfer means it timed out
                            if (AvailableCount() > 0) {
                                // The pending bytes are drained, logged as ASCII, and the download
                                // ends as a failure.
                                byte[] tempBuffer = new byte[AvailableCount()];
                                ReadBuffer(tempBuffer, 0, tempBuffer.length);
                                Log.i(bluetoothTag, "controller Timeout : " + GetAsciiString(tempBuffer));

                                retVal= false;
                                break;
                            }

                            totalWrite += unitSize;
                        }

                        if(retVal && (bigBuffer.length > totalWrite)) {
                            retVal = _Write(bigBuffer, totalWrite, bigBuffer.length - totalWrite);
                        }
                    }
                }
                catch (Exception ex) {
                    Log.e(bluetoothTag, "DownloadBigData : " + ex);
                    retVal = false;
                }

                // Only debugPrint is restored; stringOrPacketDebug stays false after the download.
                debugPrint = prevDebugState;
                // Success waits 500 ms before reporting. Any failure, whatever its cause, is
                // logged as a controller timeout, waits 4 s, discards pending input and reports
                // False.
                if(retVal == true) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    UnityEvent.Send("DownloadBigData", "True");
                }
                else {
                    Log.e(bluetoothTag, "DownloadBigData : Controller Timeout");
                    try {
                        Thread.sleep(4000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    DiscardInBuffer();

                    UnityEvent.Send("DownloadBigData", "False");
                }

                bigBuffer = null;
            }
        });

        bigDataBuffer.setPriority(Thread.MAX_PRIORITY);
        bigDataBuffer.setName("ROBOTIS DOWNLOAD");
        bigDataBuffer.start();
    }

    public void DiscardInBuffer() {
        // The debug flag is saved and forced off during the discard, then restored. A null
        // connection or any error is caught and logged.
        boolean prevDebugState = debugPrint;
        debugPrint = false;
        try {
            if (application.connection.discardInBuffer())
                Log.w(bluetoothTag, "DiscardInBuffer");
        } catch (Exception ex) {
            Log.e(bluetoothTag, ex.toString());
        }
        debugPrint = prevDebugState;
    }
    //endregion

    // region Debug
    public static String GetStringData(int[] buffer)
    {
        // Writes each value in decimal followed by ", ", including a trailing separator: {1, 2}
        // becomes "1, 2, ".
        StringBuilder sb = new StringBuilder();
        for (int element : buffer)
        {
            sb.append( String.format("%d" , element)+ ", " );
        }
        return sb.toString();
    }

    public static String GetStringData(byte[] buffer)
    {
        StringBuilder sb = new StringBuilder();
        for (byte element : buffer)
        {
            // Masking with 0xff keeps negative bytes from printing as sign-extended values: (byte)
            // -1 becomes "ff, ".
            sb.append(String.format("%02x", element & 0xff).toLowerCase() + ", ");
        }
        return sb.toString();
    }

    public static String GetAsciiString(byte[] buffer)
    {
        String result = null;
        try {
            // If the charset name is rejected, it falls back to the hex list produced by
            // GetStringData.
            result = new String(buffer, "ASCII");
        } catch (UnsupportedEncodingException e) {
            Log.e(bluetoothTag, e.toString());
            result = GetStringData(buffer);
        }
        return result;
    }

    public static void PrintData(String header, byte[] buffer)
    {
        // Logs nothing unless debugPrint is on. stringOrPacketDebug, set by the last read or write
        // entry point, chooses between ASCII and hex output.
        if(debugPrint) {
            if (stringOrPacketDebug)
                Log.i(bluetoothTag, header + " : " + GetAsciiString(buffer));
            else
                Log.i(bluetoothTag, header + " : " + GetStringData(buffer));
        }
    }
    // endregion
}
