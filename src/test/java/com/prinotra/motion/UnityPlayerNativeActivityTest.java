/*
 * Runs the same flows on UnityPlayerNativeActivity. These are a direct load handed over from
 * DirectlyLoadActivity, registering and releasing receivers, a classic connection with write, read
 * and download, and the Bluetooth enable request followed by a bonded search. Each flow is checked
 * through the Unity and player-call logs and the simulated Controller.
 */
package com.prinotra.motion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerNativeActivityTest {
	private static final Intent ACL_DISCONNECTED = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED);

	@Test
	public void startsWithADirectLoadAndStopsCleanly() {
		// The trampoline gets only a data URI, with no new flag and no package name.
		Robolectric.buildActivity(DirectlyLoadActivity.class, new Intent().setData(Uri.parse("file:///sdcard/motion/old.mtn"))).setup();

		ActivityController<UnityPlayerNativeActivity> controller = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
		// Although it is built without the trampoline's intent, the native activity still sends
		// the file as LoadFile, before Resume.
		assertEquals(Arrays.asList(Unity.message("LoadFile", "/sdcard/motion/old.mtn"), Unity.message("LifeCycle", "Resume")), Unity.messages());
		assertTrue(controller.get().mUnityPlayer.getParent() != null);
		// Five receivers are registered once the activity has started.
		assertEquals(5, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());

		controller.pause().stop().destroy();
		// After destroy, no receiver handles ACL disconnects, and the player's last two calls are
		// pause and quit.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(ACL_DISCONNECTED).isEmpty());
		assertEquals(Arrays.asList("pause", "quit"), Unity.playerCalls().subList(Unity.playerCalls().size() - 2, Unity.playerCalls().size()));
	}

	@Test
	public void connectWriteReadAndDownloadOverAClassicLink() throws Exception {
		Controller robot = new Controller("Controller", "00:19:01:12:34:56", 0x1f00);
		UnityPlayerNativeActivity activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
		((MyApp) RuntimeEnvironment.getApplication()).readTimeout = 100;

		activity.DoConnectBluetooth(robot.device.getAddress());
		Unity.waitFor("ConnectBluetooth", "True");
		// The lone "\n" goes out as 13, the first byte the robot receives.
		activity.WriteString("\n");
		robot.send(new byte[] {'>', (byte) 0xff});
		assertArrayEquals(new byte[] {'>'}, activity.ReadBuffer(new byte[1], 0, 1));
		assertEquals(255, activity.ReadByte());

		byte[] data = new byte[100];
		Arrays.fill(data, (byte) 7);
		activity.DoDownloadBigData(data);
		Unity.waitFor("DownloadBigData", "True");
		// The expected bytes are that 13 followed by the 100 download bytes, 101 in all.
		byte[] expected = new byte[101];
		expected[0] = 13;
		System.arraycopy(data, 0, expected, 1, 100);
		assertArrayEquals(expected, robot.received());
		activity.Close();
		// A second Close on an already closed link is expected not to throw.
		activity.Close();
	}

	@Test
	public void bluetoothEnableAnswerAndBondedSearch() throws Exception {
		Controller robot = new Controller("Controller", "00:19:01:12:34:56", 0x1f00);
		Controller phone = new Controller("Phone", "00:19:01:12:34:57", 0x020c);
		// The phone's class differs from the controller's.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(robot.device, phone.device)));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		UnityPlayerNativeActivity activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();

		activity.SetBluetoothEnable(true);
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// The native activity uses the same request code 817.
		assertEquals(817, request.requestCode);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertEquals(Unity.message("SetBluetoothEnable", "True"), Unity.lastMessage());

		// The bonded search returns only the controller and leaves the phone out.
		assertArrayEquals(new String[] {"Controller\n00:19:01:12:34:56"}, activity.DoSearchBluetooth());
	}
}
