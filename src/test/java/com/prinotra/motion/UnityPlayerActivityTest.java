/*
 * Checks UnityPlayerActivity under Robolectric: startup, direct file loading through
 * DirectlyLoadActivity, permission answers and the Bluetooth enable request. It also checks the
 * search for controllers and the forwarding of lifecycle, memory, focus, configuration and key
 * events to the player. Results are read through Unity's message and player-call logs. setUp gives
 * the default adapter an empty bonded set, and the search test replaces it.
 */
package com.prinotra.motion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
	private BluetoothAdapter adapter;

	@Before
	public void setUp() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>());
	}

	@Test
	public void startCreatesThePlayerAsksPermissionsAndSendsResume() {
		UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

		// The player's view is attached to the window.
		assertTrue(activity.mUnityPlayer.getParent() != null);
		// The permission request includes fine location, external storage write and Bluetooth,
		// possibly among others.
		assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
				.containsAll(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH)));
		// Starting registers a receiver for ACL disconnects.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)).isEmpty());
		// The only message sent on start is the Resume lifecycle message.
		assertEquals(Arrays.asList(Unity.message("LifeCycle", "Resume")), Unity.messages());
	}

	private static ActivityController<UnityPlayerActivity> directLoad(Uri data, boolean isNew) {
		// DirectlyLoadActivity receives the file URI, whether the file is new, and the caller's
		// package name.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DirectlyLoadActivity.class)
				.setData(data).putExtra("new", isNew).putExtra("packageName", "com.example.editor");
		DirectlyLoadActivity trampoline = Robolectric.buildActivity(DirectlyLoadActivity.class, intent).setup().get();
		// The trampoline finishes after starting UnityPlayerActivity, and its forwarded intent is
		// used to build the player activity.
		assertTrue(trampoline.isFinishing());
		Intent next = shadowOf(trampoline).getNextStartedActivity();
		assertEquals(UnityPlayerActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(UnityPlayerActivity.class, next).setup();
	}

	@Test
	public void directLoadSendsTheFileOnceOnResume() {
		directLoad(Uri.parse("file:///sdcard/motion/new.mtn"), true);
		// For a new file the order is: package name, then NewFile with the URI path, then Resume.
		assertEquals(Arrays.asList(Unity.message("PackageName", "com.example.editor"),
				Unity.message("NewFile", "/sdcard/motion/new.mtn"), Unity.message("LifeCycle", "Resume")), Unity.messages());

		ActivityController<UnityPlayerActivity> open = directLoad(Uri.parse("file:///sdcard/motion/old.mtn"), false);
		// Without the new flag, the file is sent as LoadFile.
		assertTrue(Unity.messages().contains(Unity.message("LoadFile", "/sdcard/motion/old.mtn")));
		int count = Unity.messages().size();
		// A later pause and resume sends Resume and nothing about the file, so the file is
		// delivered once.
		open.pause().resume();
		assertEquals(Unity.message("LifeCycle", "Resume"), Unity.messages().get(count));
		assertFalse(Unity.messages().subList(count, Unity.messages().size()).toString().contains("File"));
	}

	@Test
	public void deniedLocationAndStoragePermissionsShowToasts() {
		UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		int[] grants = new int[request.requestedPermissions.length];
		for (int i = 0; i < grants.length; i++) {
			String permission = request.requestedPermissions[i];
			// Coarse location, read storage and Bluetooth are denied; every other permission is
			// granted.
			grants[i] = permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION) || permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)
					? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
		}
		grants[Arrays.asList(request.requestedPermissions).indexOf(Manifest.permission.BLUETOOTH)] = PackageManager.PERMISSION_DENIED;

		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);

		// The three denials give exactly two toasts, the two texts checked next.
		assertEquals(2, ShadowToast.shownToastCount());
		assertTrue(ShadowToast.showedToast("동의를 하셔야 블루투스 연결이 가능합니다."));
		assertTrue(ShadowToast.showedToast("동의를 하셔야 파일을 열 수 있습니다."));
	}

	@Test
	public void bluetoothOnOffAnswersAtOnceOrFromTheEnableRequest() {
		UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		shadowOf(adapter).setEnabled(false);

		// With Bluetooth already off, a request to turn it off answers False at once.
		activity.SetBluetoothEnable(false);
		assertEquals(Unity.message("SetBluetoothEnable", "False"), Unity.lastMessage());

		// Turning Bluetooth on asks the system with ACTION_REQUEST_ENABLE and request code 817,
		// and the result code decides between True and False.
		for (int answer : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
			activity.SetBluetoothEnable(true);
			ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
			assertEquals(817, request.requestCode);
			shadowOf(activity).receiveResult(request.intent, answer, null);
			assertEquals(Unity.message("SetBluetoothEnable", answer == Activity.RESULT_OK ? "True" : "False"), Unity.lastMessage());
		}

		shadowOf(adapter).setEnabled(true);
		// When Bluetooth is already on, True comes at once.
		activity.SetBluetoothEnable(true);
		assertEquals(Unity.message("SetBluetoothEnable", "True"), Unity.lastMessage());
		int count = Unity.messages().size();
		// Turning off an enabled adapter disables it and sends no message.
		activity.SetBluetoothEnable(false);
		assertFalse(adapter.isEnabled());
		assertEquals(count, Unity.messages().size());
	}

	@Test
	public void searchListsBondedControllersConnectedFirstThenDiscoveredOnes() throws Exception {
		Controller other = new Controller("Other", "00:19:01:00:00:01", 0x1f00);
		Controller headset = new Controller("Headset", "00:19:01:00:00:02", 0x0404);
		Controller connected = new Controller("Connected", "00:19:01:00:00:03", 0x1f00);
		// Bonded order is other, headset, connected; the headset's class differs from the other
		// two.
		shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(other.device, headset.device, connected.device)));
		UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		activity.DoConnectBluetooth(connected.device.getAddress());
		Unity.waitFor("ConnectBluetooth", "True");

		// The connected device comes first, the headset is left out, and the search starts
		// discovery.
		assertArrayEquals(new String[] {"Connected\n00:19:01:00:00:03", "Other\n00:19:01:00:00:01"}, activity.DoSearchBluetooth());
		assertTrue(adapter.isDiscovering());

		Controller ble = new Controller("Ble", "C4:00:00:00:00:01", 0);
		Controller classic = new Controller("Classic", "B8:63:BC:00:00:01", 0x1f00);
		// With BLE supported, each accepted discovered device is reported in its own message.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// The devices are broadcast as ble, headset, classic. The last two messages are Ble and
		// Classic, so the headset, broadcast between them, added none.
		found(ble, headset, classic);
		assertEquals(Arrays.asList(Unity.message("SearchBluetooth", "Ble\nC4:00:00:00:00:01"), Unity.message("SearchBluetooth", "Classic\nB8:63:BC:00:00:01")),
				Unity.messages().subList(Unity.messages().size() - 2, Unity.messages().size()));

		// Without BLE, BLE addresses are left out.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		// Marks where this round's messages begin.
		int count = Unity.messages().size();
		found(ble, classic);
		assertEquals(Arrays.asList(Unity.message("SearchBluetooth", "Classic\nB8:63:BC:00:00:01")), Unity.messages().subList(count, Unity.messages().size()));
	}

	private static void found(Controller... controllers) {
		for (Controller controller : controllers)
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, controller.device));
		// Idling the main looper delivers the broadcasts to the activity's receivers.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void lifecycleMemoryFocusConfigurationAndKeysReachThePlayer() {
		ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		UnityPlayerActivity activity = controller.get();
		controller.windowFocusChanged(true).configurationChange(new Configuration()).pause();
		activity.onLowMemory();
		// These three memory calls produce two lowMemory entries in total.
		activity.onTrimMemory(Activity.TRIM_MEMORY_RUNNING_LOW);
		activity.onTrimMemory(Activity.TRIM_MEMORY_RUNNING_CRITICAL);
		// Both key events are consumed and reach the player as injectEvent calls.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, "ab", 0, 0)));
		controller.stop().destroy();

		List<String> calls = Unity.playerCalls();
		// "init gles_mode 1" and "resume" come from setup, before the calls made above.
		assertEquals(Arrays.asList("init gles_mode 1", "resume", "windowFocusChanged true", "configurationChanged", "pause",
				"lowMemory", "lowMemory"), calls.subList(0, 7));
		assertTrue(calls.get(7).startsWith("injectEvent KeyEvent { action=ACTION_DOWN"));
		assertTrue(calls.get(8).startsWith("injectEvent KeyEvent { action=ACTION_MULTIPLE"));
		// Destroying the activity ends with a quit call to the player.
		assertEquals("quit", calls.get(9));
	}
}
