/*
 * Round-trips objects through Java serialization and Base64 strings kept in private shared
 * preferences. saveObject and loadObjectS must use the same Base64 flags, and both log failures
 * instead of throwing.
 */
package com.solrelio.mcs.utils.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.solrelio.mcs.connectionmanager.ISerializer;
import com.solrelio.mcs.logger.MCSLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Stores Serializable objects as Base64 text in the shared preferences of the given name.
 */
public class WLSerializer implements ISerializer {
	private static final String TAG = "WLSerializer";
	private final SharedPreferences m_preferences;

	public WLSerializer(Context context, String name) {
		m_preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	@Override
	public void saveObject(Object object, String key) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			// Closing flushes the object stream, so toByteArray holds the whole object.
			out.close();
			// commit writes to storage before returning.
			m_preferences.edit().putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).commit();
		} catch (Exception e) {
			// An object that is not Serializable ends up here; the error is logged and nothing is
			// stored.
			MCSLogger.log(TAG, "saveObject(" + key + ")", e);
		}
	}

	@Override
	public Object loadObjectS(String key, Object defaultValue) {
		String stored = m_preferences.getString(key, null);
		if (stored == null) {
			// A missing key gives the default value, and so does any decode or class failure
			// below.
			return defaultValue;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(stored, Base64.NO_WRAP)));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			MCSLogger.log(TAG, "loadObjectS(" + key + ")", e);
			return defaultValue;
		}
	}
}
