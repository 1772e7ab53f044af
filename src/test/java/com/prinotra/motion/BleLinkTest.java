/*
 * Drives UnityPlayerActivity through a BleConnection against a simulated GATT device. setUp builds
 * the characteristics and installs an interceptor that answers connectGatt; each test then calls
 * the activity's Unity-facing methods and checks what the shadow GATT recorded. rx is added to the
 * service only where a test needs a serial service.
 */
package com.prinotra.motion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.prinotra.sdk.BleConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.UUID;

/** Connect, write, read and close over BLE, on a GATT device simulated by Robolectric's shadows. */
@RunWith(RobolectricTestRunner.class)
public class BleLinkTest {
	private static final String ADDRESS = "C4:7F:51:00:00:01";

	/**
	 * tx can only be written; rx can only notify.
	 */
	private final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UUID.randomUUID(),
			BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
	private final BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UUID.randomUUID(),
			BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
	private final BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private BluetoothDevice device;
	private BluetoothGatt gatt;
	private UnityPlayerActivity activity;

	@Before
	public void setUp() {
		// rx carries the configuration descriptor, so subscribe writes to it.
		rx.addDescriptor(new BluetoothGattDescriptor(BleConnection.CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		// A read-only characteristic comes before tx, so the selection has to pass over it.
		service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_READ, 0));
		service.addCharacteristic(tx);
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
		// The device answers a connection at once and offers the service to discovery.
		shadowOf(device).setGattConnectionInterceptor(newGatt -> {
			// Keeps the GATT the app creates, so tests can inspect it and call its callback.
			gatt = newGatt;
			ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
			shadowGatt.addDiscoverableService(service);
			shadowGatt.allowCharacteristicNotification(rx);
			// notifyConnection triggers onConnectionStateChange, which starts the setup chain.
			shadowGatt.notifyConnection(ADDRESS);
		});
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		((MyApp) RuntimeEnvironment.getApplication()).readTimeout = 100;
	}

	@Test
	public void connectWriteReadAndCloseOverGatt() throws Exception {
		// Only this test adds rx, which gives the service both a writable and a notifying
		// characteristic.
		service.addCharacteristic(rx);
		activity.DoConnectBluetooth(ADDRESS);
		Unity.waitFor("ConnectBluetooth", "True");
		// This address leads the activity to open a BleConnection rather than a classic link.
		assertTrue(((MyApp) RuntimeEnvironment.getApplication()).connection instanceof BleConnection);
		assertTrue(activity.IsOpen());
		// The last GATT write after connecting is the value that enables notifications on the
		// descriptor.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

		activity.WriteString("ver\n");
		// Over BLE the string arrives byte for byte, newline included.
		assertArrayEquals("ver\n".getBytes(), shadowOf(gatt).getLatestWrittenBytes());
		activity.WriteBuffer(new byte[25], 0, 25);
		// The 25 bytes go out as 20 and then 5, so the last write holds 5.
		assertEquals(5, shadowOf(gatt).getLatestWrittenBytes().length);

		// The device answers with two notifications.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, rx, "v1".getBytes());
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, rx, ".2".getBytes());
		// The two notifications add up to four buffered bytes.
		assertEquals(4, activity.AvailableCount());
		// ReadBuffer takes three of the bytes and leaves "2" for ReadByte.
		assertArrayEquals("v1.".getBytes(), activity.ReadBuffer(new byte[3], 0, 3));
		assertEquals('2', activity.ReadByte());

		activity.Close();
		assertFalse(activity.IsOpen());
		assertTrue(shadowOf(gatt).isClosed());
	}

	@Test
	public void deviceWithoutSerialServiceAnswersFalse() throws Exception {
		// Without rx, no service offers both characteristics, so connect answers False and the
		// GATT is closed.
		activity.DoConnectBluetooth(ADDRESS);
		Unity.waitFor("ConnectBluetooth", "False");
		assertTrue(shadowOf(gatt).isClosed());
	}
}
