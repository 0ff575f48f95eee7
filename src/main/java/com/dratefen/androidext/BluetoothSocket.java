package com.dratefen.androidext;

import android.os.ParcelFileDescriptor;

import java.lang.reflect.Field;

/**
 * Reaches a private descriptor field of android.bluetooth.BluetoothSocket.
 */
public class BluetoothSocket {
	/**
	 * Closes the ParcelFileDescriptor held in the named field and clears the field.
	 */
	public static void closeFileDescriptor(android.bluetooth.BluetoothSocket socket, String fieldName) throws Exception {
		Field field = android.bluetooth.BluetoothSocket.class.getDeclaredField(fieldName);
		field.setAccessible(true);
		ParcelFileDescriptor descriptor = (ParcelFileDescriptor) field.get(socket);
		if (descriptor != null) {
			descriptor.close();
			field.set(socket, null);
		}
	}
}
