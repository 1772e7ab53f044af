/*
 * Drives the app's activities on Robolectric as the Unity scripts would, printing after each step
 * the Unity messages that arrived since the previous print. The adapter starts disabled with one
 * bonded controller. A file opened through DirectlyLoadActivity starts UnityPlayerActivity, which
 * then gets the calls in order: enable, search, connect, write and read, bulk download, close.
 * Each call relies on the state the one before it left.
 */
package com.prinotra.motion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.List;

/**
 * The start: plays the Unity scripts' part against the app on Robolectric and prints each message
 * that reaches Unity. Run with: mvn -q test -Dtest=UnityScriptsExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityScriptsExample {
	/**
	 * Position in Unity.messages() of the first message not yet printed. Each print moves it to
	 * the end, so no message is shown twice.
	 */
	private int shown = 0;

	private void print(String step) {
		List<String> messages = Unity.messages();
		System.out.println("== " + step);
		for (String message : messages.subList(shown, messages.size()))
			System.out.println("   Unity <- " + message.replace("\n", "\\n"));
		shown = messages.size();
	}

	@Test
	public void run() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Starting disabled makes SetBluetoothEnable(true) ask for the user's consent through a
		// started activity-for-result.
		shadowOf(adapter).setEnabled(false);
		Controller controller = new Controller("Controller", "00:19:01:12:34:56", 0x1f00);
		shadowOf(adapter).setBondedDevices(Collections.singleton(controller.device));

		// Another app opens a file in this one.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), DirectlyLoadActivity.class)
				.setData(Uri.parse("file:///sdcard/motion/demo.mtn")).putExtra("new", false).putExtra("packageName", "com.example.editor");
		DirectlyLoadActivity trampoline = Robolectric.buildActivity(DirectlyLoadActivity.class, open).setup().get();
		UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class, shadowOf(trampoline).getNextStartedActivity()).setup().get();
		print("start with a direct load");

		((MyApp) activity.getApplicationContext()).readTimeout = 500;
		activity.SetBluetoothEnable(true);
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// The adapter is enabled before the result is delivered, so the activity sees Bluetooth on
		// when it handles RESULT_OK.
		shadowOf(adapter).setEnabled(true);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		print("SetBluetoothEnable(true), the user allows it");

		String[] found = activity.DoSearchBluetooth();
		print("DoSearchBluetooth() -> " + String.join(", ", found).replace("\n", " "));

		// Each found entry holds a name line and an address line, and index 1 takes the address.
		String address = found[0].split("\n")[1];
		activity.DoConnectBluetooth(address);
		Unity.waitFor("ConnectBluetooth", "True");
		print("DoConnectBluetooth(" + address + "), IsOpen() -> " + activity.IsOpen());

		activity.WriteString("ver");
		activity.WriteString("\n");
		byte[] command = controller.received();
		// The controller echoes the command it received.
		controller.send(command);
		// Asks for exactly as many bytes as the echoed command holds.
		byte[] answer = activity.ReadBuffer(new byte[command.length], 0, command.length);
		print("WriteString(\"ver\"), WriteString(\"\\n\"), ReadBuffer -> \"" + new String(answer).replace("\r", "\\r") + "\"");

		byte[] block = new byte[100];
		for (int i = 0; i < block.length; i++)
			block[i] = (byte) i;
		activity.DoDownloadBigData(block);
		Unity.waitFor("DownloadBigData", "True");
		print("DoDownloadBigData(100 bytes), the controller got " + (controller.received().length - command.length) + " bytes");

		activity.Close();
		print("Close(), IsOpen() -> " + activity.IsOpen());
	}
}
