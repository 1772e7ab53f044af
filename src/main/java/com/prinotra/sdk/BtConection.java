/*
 * Carries the serial stream over a classic RFCOMM socket. The constructor cancels discovery,
 * connects to the serial-port-profile record and keeps the socket's streams; after that, each
 * method hands its work to the socket or to those streams.
 */
package com.prinotra.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Classic Bluetooth link: an RFCOMM socket on the serial-port profile, opened while the object
 * is constructed.
 */
public class BtConection implements Connection {
	/**
	 * Controller in the tests creates its simulated socket with this same constant.
	 */
	public static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothSocket socket;
	private final InputStream input;
	private final OutputStream output;

	public BtConection(Context context, String address) throws IOException {
		BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// A running discovery slows the connection down.
		adapter.cancelDiscovery();

		socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
		try {
			socket.connect();
		} catch (IOException e) {
			// A failed connect closes the socket before rethrowing, so a failed constructor keeps
			// no socket.
			socket.close();
			throw e;
		}
		input = socket.getInputStream();
		output = socket.getOutputStream();
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}

	@Override
	public boolean IsOpen() {
		return socket.isConnected();
	}

	@Override
	public int available() throws IOException {
		return input.available();
	}

	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException {
		return input.read(buffer, offset, count);
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		output.write(buffer, offset, count);
		// Flushing sends each call's bytes out at once instead of holding them in the stream.
		output.flush();
	}

	@Override
	public boolean discardInBuffer() throws IOException {
		// Drops only the bytes available now. The answer reflects that count, even if the single
		// read returns fewer bytes.
		int count = input.available();
		if (count > 0)
			input.read(new byte[count], 0, count);
		return count > 0;
	}
}
