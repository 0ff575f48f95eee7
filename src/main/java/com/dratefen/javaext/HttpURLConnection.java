/*
 * Sets a connection's HTTP request method. When the standard setter rejects the name with
 * ProtocolException, it writes the name straight into the private method field by reflection, and
 * any failure of that is rethrown wrapped in RuntimeException.
 */
package com.dratefen.javaext;

import java.lang.reflect.Field;
import java.net.ProtocolException;

public class HttpURLConnection {	
	
	public static void setRequestMethod(java.net.HttpURLConnection connection, String method)  {
		try {
			connection.setRequestMethod(method);
		} catch (ProtocolException e) {
			try {
				Field f = java.net.HttpURLConnection.class.getDeclaredField("method");
				f.setAccessible(true);			
				f.set(connection, method);
			} catch (Exception e1) {
				throw new RuntimeException(e1);
			}
		}
	}
}
