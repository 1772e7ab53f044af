/*
 * Drives the Unity-facing methods of UnityPlayerActivity over a BtConection to a simulated
 * Controller. Each test connects through DoConnectBluetooth and waits for the answer with
 * Unity.waitFor. It then checks the bytes at the controller, the return values and the messages
 * sent to Unity. readTimeout is set to 100 ms, so reads that time out finish quickly.
 */
package com.prinotra.motion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.prinotra.sdk.BtConection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/** Jobs 6 to 11 of UnityPlayerActivity over a classic link, as Unity's scripts call them. */
@RunWith(RobolectricTestRunner.class)
public class ClassicLinkTest {
	private Controller controller;
	private UnityPlayerActivity activity;

	@Before
	public void setUp() throws Exception {
		// Name, address and Bluetooth class of the simulated device.
		controller = new Controller("Controller", "00:19:01:12:34:56", 0x1f00);
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		((MyApp) RuntimeEnvironment.getApplication()).readTimeout = 100;
	}

	private void connect() throws InterruptedException {
		// The connect answer comes back as a message rather than a return value, so connect waits
		// for True.
		activity.DoConnectBluetooth(controller.device.getAddress());
		Unity.waitFor("ConnectBluetooth", "True");
	}

	@Test
	public void connectOpensTheLinkAndCloseEndsIt() throws Exception {
		assertFalse(activity.IsOpen());
		// With no connection, AvailableCount answers -1; it does the same again after Close.
		assertEquals(-1, activity.AvailableCount());
		connect();

		assertTrue(activity.IsOpen());
		assertTrue(((MyApp) RuntimeEnvironment.getApplication()).connection instanceof BtConection);
		controller.send(new byte[] {1, 2, 3});
		// Bytes the controller sends are counted as soon as they arrive.
		assertEquals(3, activity.AvailableCount());

		activity.Close();
		assertFalse(activity.IsOpen());
		assertEquals(-1, activity.AvailableCount());
	}

	@Test
	public void connectFailureAnswersFalse() throws Exception {
		// The controller is off: its socket refuses to connect.
		controller.device.createRfcommSocketToServiceRecord(BtConection.SERIAL_PORT_PROFILE).close();
		activity.DoConnectBluetooth(controller.device.getAddress());
		Unity.waitFor("ConnectBluetooth", "False");
		activity.Close();
		assertFalse(activity.IsOpen());
		assertFalse(((MyApp) RuntimeEnvironment.getApplication()).isConnected);
	}

	@Test
	public void writeSendsStringsAndBuffersAndDebugPrintsThem() throws Exception {
		connect();
		// debugPrint is static, so it is reset in finally to keep later tests from logging.
		UnityPlayerActivity.debugPrint = true;
		try {
			activity.WriteString("ver");
			activity.WriteString("\n");
			activity.WriteBuffer(new byte[] {9, (byte) 0xff, 0x10, 9}, 1, 2);
		} finally {
			UnityPlayerActivity.debugPrint = false;
		}

		// The lone "\n" reaches the controller as 13, and the buffer write sends only the two
		// bytes at offset 1.
		assertArrayEquals(new byte[] {'v', 'e', 'r', 13, (byte) 0xff, 0x10}, controller.received());
		// The debug log shows the whole four-byte buffer even though only two bytes were sent; log
		// entry 1, the "\n" write, is skipped.
		assertEquals(Arrays.asList("Write: : ver", "Write: : 09, ff, 10, 09, "),
				Arrays.asList(log(0), log(2)));
	}

	private static String log(int index) {
		// Returns the index-th message under the activity's Bluetooth tag that starts with
		// "Write".
		return ShadowLog.getLogsForTag(UnityPlayerActivity.bluetoothTag).stream().filter(l -> l.msg.startsWith("Write")).skip(index).findFirst().get().msg;
	}

	@Test
	public void readReturnsWhatArrivedWithinTheTimeout() throws Exception {
		connect();
		controller.send(new byte[] {'o', 'k', (byte) 0xff});

		// ReadBuffer returns the whole array: the two bytes are placed from offset 1, and the
		// leading 7 is kept.
		assertArrayEquals(new byte[] {7, 'o', 'k'}, activity.ReadBuffer(new byte[] {7, 0, 0}, 1, 2));
		// ReadByte answers unsigned, so 0xff gives 255.
		assertEquals(255, activity.ReadByte());

		// Time-out: a partial read returns what came, nothing at all gives -1.
		controller.send(new byte[] {5});
		long start = System.currentTimeMillis();
		assertArrayEquals(new byte[] {5}, activity.ReadBuffer(new byte[4], 0, 4));
		// With fewer bytes than requested, ReadBuffer waits the full readTimeout, then returns an
		// array cut to what arrived.
		assertTrue(System.currentTimeMillis() - start >= 100);
		assertEquals(-1, activity.ReadByte());
	}

	@Test
	public void discardInBufferDropsWaitingBytes() throws Exception {
		connect();
		controller.send(new byte[] {1, 2});
		activity.DiscardInBuffer();
		// After the discard, AvailableCount reports 0 waiting bytes.
		assertEquals(0, activity.AvailableCount());
	}

	@Test
	public void aclDisconnectAndFailedWriteSendLostConnection() throws Exception {
		connect();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		// The broadcast is delivered on the main looper, so the looper is idled before checking.
		shadowOf(Looper.getMainLooper()).idle();
		// The LostConnection value is the broadcast's action.
		assertTrue(Unity.messages().contains(Unity.message("LostConnection", BluetoothDevice.ACTION_ACL_DISCONNECTED)));

		// Closing the sink makes the next write fail, and the exception's text becomes the
		// LostConnection value.
		controller.socket.getOutputStreamSink().close();
		activity.WriteString("ver");
		assertTrue(Unity.messages().contains(Unity.message("LostConnection", "java.io.IOException: Pipe closed")));
	}

	@Test
	public void downloadSendsChunksWithProgressThenTrue() throws Exception {
		connect();
		byte[] data = new byte[200];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;

		activity.DoDownloadBigData(data);
		Unity.waitFor("DownloadBigData", "True");

		// All 200 bytes arrive in order, and among the messages is a DownloadProgress with value
		// 96.
		assertArrayEquals(data, controller.received());
		assertTrue(Unity.messages().contains(Unity.message("DownloadProgress", "96")));
	}

	@Test
	public void downloadFailsWhenTheControllerAnswersTheBlockIsShortOrTheLinkDrops() throws Exception {
		connect();
		activity.DoDownloadBigData(new byte[1000]);
		// Waits until the download has started sending before the controller answers.
		while (controller.received().length == 0)
			Thread.sleep(1);
		// A "Timeout" answer from the controller ends the download with False before all 1000
		// bytes are sent.
		controller.send("Timeout".getBytes());
		Unity.waitFor("DownloadBigData", "False");
		assertTrue(controller.received().length < 1000);

		int count = Unity.messages().size();
		// 31 bytes give False with exactly one new message, so no progress message is sent.
		activity.DoDownloadBigData(new byte[31]);
		Unity.waitFor("DownloadBigData", "False");
		assertEquals(count + 1, Unity.messages().size());

		int sent = controller.received().length;
		activity.DoDownloadBigData(new byte[1000]);
		// Waits for the third download's first bytes, then closes the sink so that its next write
		// fails.
		while (controller.received().length == sent)
			Thread.sleep(1);
		controller.socket.getOutputStreamSink().close();
		Unity.waitFor("DownloadBigData", "False");
	}
}
