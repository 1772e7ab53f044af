/*
 * Plays the controller at the far end of a classic link. It sets up a named device with a given
 * Bluetooth class on Robolectric's default adapter and holds the shadow of its RFCOMM socket. The
 * socket's output sink collects what the app writes, and its input feeder delivers to the app
 * whatever send passes in.
 */
package com.prinotra.motion;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import com.prinotra.sdk.BtConection;

import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** The controller at the far end of a classic link, played through Robolectric's socket shadow. */
final class Controller {
	final BluetoothDevice device;
	final ShadowBluetoothSocket socket;
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();

	Controller(String name, String address, int bluetoothClass) throws IOException {
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
				ClassParameter.from(int.class, bluetoothClass)));
		// Uses the same UUID that BtConection connects with.
		socket = shadowOf(device.createRfcommSocketToServiceRecord(BtConection.SERIAL_PORT_PROFILE));
	}

	/** All bytes the app has written so far. */
	byte[] received() throws IOException {
		// Moves the bytes now in the sink into received, so each call returns everything the app
		// has written since construction.
		int count = socket.getOutputStreamSink().available();
		if (count > 0) {
			byte[] bytes = new byte[count];
			received.write(bytes, 0, socket.getOutputStreamSink().read(bytes, 0, count));
		}
		return received.toByteArray();
	}

	void send(byte[] bytes) throws IOException {
		// Flushing makes the bytes readable by the app at once.
		socket.getInputStreamFeeder().write(bytes);
		socket.getInputStreamFeeder().flush();
	}
}
