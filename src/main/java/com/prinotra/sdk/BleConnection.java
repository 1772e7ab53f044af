/*
 * Carries a byte stream over BLE GATT. The constructor starts connectGatt and waits on the ready
 * latch while the callback runs its steps in turn: connection state, then service discovery, then
 * notification setup. Each step either starts the next one or calls fail, which records a reason
 * and releases the waiting constructor. Once ready, write sends CHUNK_SIZE pieces to
 * txCharacteristic and waits on the written semaphore for each acknowledgement. Notifications from
 * rxCharacteristic are appended to inBuffer, which available, read and discardInBuffer share under
 * its lock; open follows the callback's connection state and close.
 */
package com.prinotra.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * BLE link: connects GATT while the object is constructed and uses the first service that holds
 * a writable characteristic (for write) and a notifying one (whose notifications fill the input
 * buffer).
 */
public class BleConnection implements Connection {
	/**
	 * Milliseconds; bounds both the constructor's wait for setup and the wait for each chunk's
	 * acknowledgement in write.
	 */
	public static final long WAIT_MS = 10000;
	/** Payload of one write at the default ATT MTU of 23. */
	public static final int CHUNK_SIZE = 20;
	public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * The constructor waits on this latch. A successful descriptor write releases it, as does
	 * subscribe when there is no configuration descriptor, and so does fail.
	 */
	private final CountDownLatch ready = new CountDownLatch(1);
	/**
	 * Starts with no permits: each write acknowledgement adds one, and write takes one per chunk.
	 */
	private final Semaphore written = new Semaphore(0);
	/**
	 * Notifications arrive on a callback thread while readers run on other threads, so every
	 * access locks this buffer.
	 */
	private final ByteArrayOutputStream inBuffer = new ByteArrayOutputStream();
	private final BluetoothGatt gatt;
	/**
	 * Stays null on success; fail sets it only while ready is still pending, so the first reason
	 * wins.
	 */
	private volatile String failure = null;
	private volatile boolean open = false;
	/**
	 * Set before the permit is released, so write reads the status of the chunk it just waited
	 * for.
	 */
	private volatile int writeStatus;
	private BluetoothGattCharacteristic txCharacteristic;
	private BluetoothGattCharacteristic rxCharacteristic;

	private final BluetoothGattCallback callback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// A later disconnect sets open false here, which makes write throw and IsOpen answer
			// false.
			open = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED;
			// Once setup is done, fail does nothing, so a later drop shows only through open.
			if (!open)
				fail("connection state " + newState + ", status " + status);
			else if (!gatt.discoverServices())
				fail("service discovery did not start");
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				fail("service discovery status " + status);
				return;
			}
			// Within one service, the first characteristic that allows either kind of write
			// becomes tx and the first with notify becomes rx; a service lacking either is
			// skipped. For example, a service holding a read-only characteristic, then tx, then rx
			// yields tx and rx.
			for (BluetoothGattService service : gatt.getServices()) {
				BluetoothGattCharacteristic tx = null, rx = null;
				for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
					int properties = characteristic.getProperties();
					if (tx == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0)
						tx = characteristic;
					if (rx == null && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
						rx = characteristic;
				}
				if (tx != null && rx != null) {
					txCharacteristic = tx;
					rxCharacteristic = rx;
					subscribe(gatt);
					return;
				}
			}
			fail("no serial service");
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS)
				ready.countDown();
			else
				fail("notification setup status " + status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			writeStatus = status;
			written.release();
		}

		// Called before Android 13.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			received(characteristic, characteristic.getValue());
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
			received(characteristic, value);
		}
	};

	/**
	 * Throws IOException when setup does not finish within WAIT_MS, is interrupted (reported as
	 * timed out) or reaches fail; the GATT is closed before throwing.
	 */
	public BleConnection(Context context, String address) throws IOException {
		BluetoothDevice device = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice(address);
		gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);

		boolean done;
		try {
			done = ready.await(WAIT_MS, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			done = false;
		}
		// fail also releases the latch, so done alone does not mean success.
		if (!done || failure != null) {
			close();
			throw new IOException("BLE connect to " + address + ": " + (done ? failure : "timed out"));
		}
	}

	/**
	 * Enables notifications locally, then writes the configuration descriptor; setup then ends in
	 * onDescriptorWrite, or fail is called.
	 */
	private void subscribe(BluetoothGatt gatt) {
		if (!gatt.setCharacteristicNotification(rxCharacteristic, true)) {
			fail("notifications refused");
			return;
		}
		BluetoothGattDescriptor config = rxCharacteristic.getDescriptor(CLIENT_CONFIG);
		// Without a configuration descriptor, setup ends here without any descriptor write.
		if (config == null) {
			ready.countDown();
			return;
		}
		config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		if (!gatt.writeDescriptor(config))
			fail("notification setup did not start");
	}

	private void fail(String reason) {
		if (ready.getCount() > 0) {
			failure = reason;
			ready.countDown();
		}
	}

	private void received(BluetoothGattCharacteristic characteristic, byte[] value) {
		// Notifications from other characteristics and null values are dropped.
		if (characteristic == rxCharacteristic && value != null) {
			synchronized (inBuffer) {
				inBuffer.write(value, 0, value.length);
			}
		}
	}

	@Override
	public void close() {
		open = false;
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
		}
	}

	@Override
	public boolean IsOpen() {
		return open;
	}

	@Override
	public int available() {
		synchronized (inBuffer) {
			return inBuffer.size();
		}
	}

	/**
	 * Never waits: returns 0 on an empty buffer. For example, with "v1.2" buffered and count 3, it
	 * copies "v1." and keeps "2".
	 */
	@Override
	public int read(byte[] buffer, int offset, int count) {
		synchronized (inBuffer) {
			byte[] all = inBuffer.toByteArray();
			int n = Math.min(count, all.length);
			System.arraycopy(all, 0, buffer, offset, n);
			inBuffer.reset();
			inBuffer.write(all, n, all.length - n);
			return n;
		}
	}

	/** Sends the bytes in CHUNK_SIZE pieces, each acknowledged before the next. */
	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		if (!open)
			throw new IOException("BLE link closed");
		// For example, offset 0 and count 25 give the pieces [0,20) and [20,25); a count of 0
		// sends nothing.
		for (int start = offset; start < offset + count; start += CHUNK_SIZE) {
			txCharacteristic.setValue(Arrays.copyOfRange(buffer, start, Math.min(start + CHUNK_SIZE, offset + count)));
			if (!gatt.writeCharacteristic(txCharacteristic))
				throw new IOException("BLE write refused");
			try {
				// Each chunk must be acknowledged before the next one starts. A timeout, an
				// interrupt or a failing status throws and leaves the later chunks unsent.
				if (!written.tryAcquire(WAIT_MS, TimeUnit.MILLISECONDS))
					throw new IOException("BLE write timed out");
			} catch (InterruptedException e) {
				throw new IOException("BLE write interrupted");
			}
			if (writeStatus != BluetoothGatt.GATT_SUCCESS)
				throw new IOException("BLE write status " + writeStatus);
		}
	}

	@Override
	public boolean discardInBuffer() {
		synchronized (inBuffer) {
			boolean any = inBuffer.size() > 0;
			inBuffer.reset();
			return any;
		}
	}
}
