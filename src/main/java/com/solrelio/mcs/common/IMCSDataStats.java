package com.solrelio.mcs.common;

/**
 * Counts the bytes a data layer reads and writes.
 */
public interface IMCSDataStats {
	void onDataReceived(int bytes);

	void onDataSent(int bytes);
}
