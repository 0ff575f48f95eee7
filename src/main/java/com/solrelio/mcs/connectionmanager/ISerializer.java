package com.solrelio.mcs.connectionmanager;

/**
 * Stores objects under a key, e.g. the favourite devices.
 */
public interface ISerializer {
	void saveObject(Object object, String key);

	/**
	 * @return the stored object, or defaultValue when there is none or it cannot be read.
	 */
	Object loadObjectS(String key, Object defaultValue);
}
