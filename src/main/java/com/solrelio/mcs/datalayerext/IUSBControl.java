package com.solrelio.mcs.datalayerext;

/**
 * Control transfers on the USB link under a data layer.
 */
public interface IUSBControl {
	boolean sendControlTransfer(int requestType, int request, int value, byte[] data, int dataLength, int timeOut);

	boolean sendControlTransfer(int requestType, int request, int value, int index, int timeOut);
}
