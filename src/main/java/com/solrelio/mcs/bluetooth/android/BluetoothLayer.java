package com.solrelio.mcs.bluetooth.android;

import android.bluetooth.BluetoothSocket;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.mcs.sockettransport.SocketLayer;

import java.io.IOException;

/**
 * A data layer over the streams of a connected RFCOMM socket.
 */
public class BluetoothLayer extends SocketLayer {
	/**
	 * @return false when the socket's streams cannot be had.
	 */
	public boolean attachBluetooth(BluetoothSocket socket) {
		try {
			attach(socket.getInputStream(), socket.getOutputStream(), socket, socket.getRemoteDevice().getAddress());
			return true;
		} catch (IOException e) {
			MCSLogger.log("BluetoothLayer", "attachBluetooth()", e);
			return false;
		}
	}
}
