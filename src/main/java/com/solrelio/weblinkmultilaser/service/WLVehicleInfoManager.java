/*
 * Receives vehicle data bundles over binder, keeps a copy, and republishes it to remote
 * subscribers. When a bundle arrives, onDataAvailable copies it and adds a nested "location"
 * bundle if both latitude and longitude are present. It then posts notifyForNewData to the main
 * thread, which broadcasts the bundle to every callback registered through WLVehicleInfo. The
 * manager and WLVehicleInfo both lock on the WLVehicleInfo instance, so updates to m_data and
 * reads from it never overlap.
 */
package com.solrelio.weblinkmultilaser.service;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.solrelio.weblink.core.WLTypes;
import com.solrelio.weblink.service.interfaces.IWLVehicleDataAvailableCallback;
import com.solrelio.weblink.service.interfaces.IWLVehicleDataReceiver;
import com.solrelio.weblink.service.interfaces.IWLVehicleInfo;

import java.util.HashSet;
import java.util.Set;

@SuppressLint("DefaultLocale")
public class WLVehicleInfoManager extends IWLVehicleDataReceiver.Stub {

	public final static String TAG = "WLVehicleInfoManager";

	/**
	 * Notifications are posted to the main looper, so subscribers are called from the main thread
	 * rather than from the binder thread that delivered the data.
	 */
	private final Handler m_handler = new Handler(Looper.getMainLooper());

	private final WLVehicleInfo m_vehicleInfo = new WLVehicleInfo();
	private Bundle m_data;
	/**
	 * This list is shared by the outer class and the inner class, which registers to it,
	 * unregisters from it and broadcasts to it.
	 */
	private final RemoteCallbackList<IWLVehicleDataAvailableCallback> m_listeners = new RemoteCallbackList<IWLVehicleDataAvailableCallback>();

	public WLVehicleInfoManager(){

	}

	@Override
	public void onDataAvailable(Bundle data) throws RemoteException {
		// This locks the same object that WLVehicleInfo's synchronized methods use, so a query
		// never sees a half-built bundle.
		synchronized (m_vehicleInfo) {
			m_data = new Bundle(data);
			final Set<String> names = m_data == null ? new HashSet<String>() : m_data.keySet();
			// Both keys must be present. For example, latitude 48.1 and longitude 11.5 produce a
			// nested bundle {longitude, latitude} under "location".
			if (names.contains("latitude") && names.contains("longitude")) {
				Bundle location = new Bundle();
				copyAttribute(m_data, "longitude", location);
				copyAttribute(m_data, "latitude", location);
				m_data.putBundle("location", location);
			}
		}

		// Listeners are notified after the lock is released, so slow callbacks don't block later
		// updates.
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				m_vehicleInfo.notifyForNewData();
			}
		});
	}

	public WLVehicleInfo getVehicleInfo() {
		return m_vehicleInfo;
	}
	
	/**
	 * This copies only Integer, Float, String or Bundle values. Any other type, such as a Double,
	 * raises RemoteException, and the caller's update stops at that point.
	 */
	private static void copyAttribute(Bundle src, String attrName, Bundle dest) throws RemoteException {
		Object attrValue = src.get(attrName);
		if(attrValue instanceof Integer) {
			dest.putInt(attrName, (Integer)attrValue);
		} else if(attrValue instanceof Float) {
			dest.putFloat(attrName, (Float)attrValue);
		} else if(attrValue instanceof String) {
			dest.putString(attrName, (String)attrValue);
		} else if(attrValue instanceof Bundle) {
			dest.putBundle(attrName, (Bundle)attrValue);
		} else {
			throw new RemoteException("Unsupported operation for attribute type: " + attrValue.getClass());
		}
	}
	
	class WLVehicleInfo extends IWLVehicleInfo.Stub {
		
		@Override
		public void subscribe(IWLVehicleDataAvailableCallback callback) {
            if(callback != null) {
                m_listeners.register(callback);
            }
		}

		@Override
		public void unsubscribe(IWLVehicleDataAvailableCallback callback) {
            if(callback != null) {
                m_listeners.unregister(callback);
            }
		}
		
		// Returns 101 if the data is available, 102 if it is a standard attribute
		// without a value and 103 if the attribute is not supported.
		@Override
		public synchronized int isVehicleDataAvailable(String attributeName) {
			if(attributeName == null)
				return WLTypes.DATA_AVAILABILITY_NOT_SUPPORTED;
			// The name is normalized, so " Speed " is treated as "speed". Keys stored in the
			// bundle must already be lowercase to match.
			attributeName = attributeName.trim().toLowerCase();
			if(attributeName.length() == 0)
				return WLTypes.DATA_AVAILABILITY_NOT_SUPPORTED;

			final Set<String> names = m_data == null ? new HashSet<String>() : m_data.keySet();

			// check that attribute is standard one or is OEM specific and there is valid value
			if(attributeName.compareTo("latitude") == 0 || 
               attributeName.compareTo("longitude") == 0 || 
               attributeName.compareTo("altitude") == 0 || 
			   attributeName.compareTo("speed") == 0 || 
               attributeName.compareTo("heading") == 0 || 
               attributeName.compareTo("date") == 0 || 
               attributeName.compareTo("time") == 0 || 
               attributeName.compareTo("data") == 0 || 
			   attributeName.compareTo("location") == 0) {
				// std name
				return names.contains(attributeName) ? WLTypes.DATA_AVAILABILITY_AVAILABE : WLTypes.DATA_AVAILABILITY_UNAVAILABE;
			}
	
			// name is not standard
			return WLTypes.DATA_AVAILABILITY_NOT_SUPPORTED;
		}

		/**
		 * Retrieves the currently available vehicle data.
		 * @param attributeName The name (i.e. the 'key') of the data.
		 * @return current data value, or null if it is not available
		 */
		@Override
		public synchronized Bundle getVehicleData(String attributeName) throws RemoteException {
			Bundle res=null;
			if(isVehicleDataAvailable(attributeName) == WLTypes.DATA_AVAILABILITY_AVAILABE) {
				// The normalization done inside isVehicleDataAvailable changed only that call's
				// own parameter, so it is repeated here.
				attributeName = attributeName.trim().toLowerCase();
				Set<String> names = m_data == null ? new HashSet<String>() : m_data.keySet();
				if(names.contains(attributeName)) {
					// The result holds only the requested key; for "location" that is the nested
					// bundle built in onDataAvailable.
					res = new Bundle();
					copyAttribute(m_data, attributeName, res);
				}
			}
			return res;
		}

        public void notifyForNewData() {
            final Bundle data;
            synchronized (this) {
                // The current bundle is read under the lock, and the broadcast then runs on that
                // snapshot without holding the lock.
                data = m_data;
            }
            int i = Utils.beginBroadcastoRemoteCallbackList(m_listeners);
            boolean needFinishBroadcast = i > 0;
            // The loop walks from the last broadcast index down to zero, calling each listener
            // once.
            while (i > 0) {
                i--;
                // A RemoteException from one listener is ignored, so the remaining listeners are
                // still notified.
                try {
                    m_listeners.getBroadcastItem(i).onVehicleDataAvailable(data);
                } catch (RemoteException e) {
                }
            }
            // The broadcast is finished only when the begin call reported at least one listener.
            if (needFinishBroadcast)
                Utils.finishBroadcastoRemoteCallbackList(m_listeners);
        }
	}
}
