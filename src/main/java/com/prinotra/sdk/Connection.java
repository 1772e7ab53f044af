package com.prinotra.sdk;

import java.io.IOException;

/**
 * A serial link to a controller, held in MyApp.connection. BtConection runs it over classic
 * Bluetooth (RFCOMM) and BleConnection over a BLE serial service.
 */
public interface Connection {
	void close() throws IOException;

	boolean IsOpen() throws IOException;

	/** Bytes that read can return without waiting. */
	int available() throws IOException;

	/** Returns the count read, at most count. */
	int read(byte[] buffer, int offset, int count) throws IOException;

	void write(byte[] buffer, int offset, int count) throws IOException;

	/** Drops the bytes waiting to be read; true when there were any. */
	boolean discardInBuffer() throws IOException;
}
