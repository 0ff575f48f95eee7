package com.solrelio.mcs.common;

/**
 * A byte pipe with pull reads: listeners are told that data is ready and then call readData until
 * it returns 0.
 */
public interface IMCSDataLayer {

	/**
	 * eDirect hands every write to the transport as it is.
	 */
	enum EWriteMode {
		eDirect
	}

	int readData(byte[] buffer, int maxLength);

	void writeData(byte[] data, int length);

	void closeConnection();

	boolean isReady();

	void sendConnect();

	IMCSDataStats getDataStats();

	void setWriteMode(EWriteMode writeMode, int desiredMaxWriteSize);

	EWriteMode getWriteMode();

	void registerNotification(IMCSDataLayerNotification notification);

	void unRegisterNotification(IMCSDataLayerNotification notification);

	void registerCloseNotification(IMCSConnectionClosedNotification notification);

	void unregisterCloseNotification(IMCSConnectionClosedNotification notification);

	/** The layer as the given interface (such as IUSBControl), or null when it doesn't offer it. */
	<T> T getCapabilityInterface(Class<T> interfaceType);
}
