/*
 * Tracks peer devices across several connection methods and fans their connection and scanning
 * events out to scenarios and listeners. Registered connection methods report back through the two
 * notification interfaces this class implements, and each event updates shared lists (available,
 * favorite, connected devices) under the object lock before callbacks run on a copied listener
 * list outside the lock. The connected list is ordered so its first entry is the priority device,
 * and losing that device re-announces the next one. Callers register methods, set a serializer,
 * then call init or start before scanning, connecting or auto-connecting, and call terminate to
 * persist favorites and stop everything.
 */
package com.solrelio.mcs.connectionmanager;

import com.solrelio.mcs.common.IMCSConnectionAddress;
import com.solrelio.mcs.common.IMCSDataLayer;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.mcs.logger.MCSLogger.ELogType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ConnectionManager implements IConnectionMethodNotification,
		IDeviceScanningNotification {
	
	/**
	 * Key under which the favorites list is stored and loaded through the serializer.
	 */
	private static final String KEY_FAVORITE_DEVICES = "FavoriteDevices";

	private static final String TAG = "ConnectionManager";

	/**
	 * Emptied of methods that are unavailable or fail to start when start runs; survivors carry a
	 * priority equal to their start order.
	 */
	private ArrayList<ConnectionMethod> m_connectionMethods = new ArrayList<ConnectionMethod>();

	/**
	 * Replaced wholesale by loadFavoriteDevices, so code must not keep a reference to the old list
	 * across start.
	 */
	private ArrayList<PeerDevice> m_favoriteDevices = new ArrayList<PeerDevice>();
	/**
	 * Cleared at the start of each full scan and filled by onDeviceFound as methods report
	 * devices.
	 */
	private ArrayList<PeerDevice> m_availableDevices = new ArrayList<PeerDevice>();
	/**
	 * Scratch list rebuilt on every getFavoriteAndPredefinedDevices call and returned directly.
	 */
	private ArrayList<PeerDevice> m_favoriteAndPredefinedDevices = new ArrayList<PeerDevice>();

	private ArrayList<IDeviceStatusNotification> m_notifications = new ArrayList<IDeviceStatusNotification>();

	/**
	 * Index 0 is the priority device: new connections are inserted at the front, so the most
	 * recent connection wins unless setPriorityConnectedDevice moves another device forward.
	 */
	private ArrayList<PeerDevice> m_connectedDevices = new ArrayList<PeerDevice>();
	/**
	 * Set by startAutoConnect before the thread runs and cleared when runAutoConnect exits, so a
	 * second start while a loop is alive is refused.
	 */
	private boolean m_isThreadStarted;
	private boolean m_isAutoConnectStopRequested = false;
	
	private ISerializer m_serializer;
	
	private ArrayList<ConnectionScenario> m_scenarios = new ArrayList<ConnectionScenario>();
	
	private ArrayList<IDeviceScanningNotification> m_scanningNotifications = new ArrayList<IDeviceScanningNotification>();
	
	/**
	 * Does nothing when no serializer was set, so favorites then live only in memory.
	 */
	protected void saveFavoriteDevices() {
		if(m_serializer != null) {
			m_serializer.saveObject(m_favoriteDevices, KEY_FAVORITE_DEVICES);
		}
	}
	
	/**
	 * The serializer returns Object, hence the cast; the empty list is the value used when nothing
	 * is stored under the key.
	 */
	@SuppressWarnings("unchecked")
	protected void loadFavoriteDevices() {
		if(m_serializer != null) {
			m_favoriteDevices = (ArrayList<PeerDevice>)m_serializer.loadObjectS(KEY_FAVORITE_DEVICES, new ArrayList<PeerDevice>());
		}
		
	}

	/**
	 * Passes scanning start on to the scanning listeners; the result is false if any of them
	 * returned false.
	 */
	@Override
	public boolean onDeviceScanningBegin(String connMethodID) {
		return notifyDeviceScanningBegin(connMethodID);
	}

	/**
	 * Called by a connection method for each discovered device; returns false when scanning should
	 * stop, which happens when any scanning listener or the favorite listeners ask for it.
	 */
	@Override
	public boolean onDeviceFound(PeerDevice device) {
		MCSLogger.log(ELogType.eDebug, TAG, "onDeviceFound(): [" + device.getName() + "]");

		// The favorites are copied under the lock so that the listener callbacks below can run
		// without holding it.
		List<PeerDevice> favoriteDevices = null;
		synchronized (this) {
			m_availableDevices.add(device);

			favoriteDevices = new ArrayList<PeerDevice>(m_favoriteDevices);
		}

		boolean isContinue = notifyDeviceFound(device);

		// A device matching a stored favorite is flagged and announced as an available favorite; a
		// device that arrives already flagged but not stored is added to the favorites, and
		// neither case saves them until saveFavoriteDevices runs.
		if (favoriteDevices.contains(device)) {
			device.setFavorite(true);
			if (!notifyFavoriteDeviceAvailable(device)) {
				isContinue = false;
			}
		} else if (device.isFavorite()) {
			synchronized (this) {
				m_favoriteDevices.add(device);
			}
		}

		return isContinue;
	}

	/**
	 * Only the available list is updated; the favorites and connected lists keep the device.
	 */
	@Override
	public void onDeviceLost(PeerDevice device) {
		MCSLogger.log(ELogType.eDebug, TAG, "onDeviceLost(): [" + device.getName() + "]");

		synchronized (this) {
			m_availableDevices.remove(device);
		}

		notifyDeviceLost(device);
	}

	/**
	 * Notifies all registered listeners that a favorite device was found.
	 * 
	 * @param device
	 *            Device that was found.
	 * @return <b>true</b> if scanning should continue.
	 */
	protected boolean notifyFavoriteDeviceAvailable(PeerDevice device) {
		MCSLogger.log(ELogType.eDebug, TAG,
				"notifyFavoriteDeviceAvailable(): [" + device.getName() + "]");
		// Each notify method copies its listener list under the lock and calls out without it, so
		// a listener may register or unregister during the callback without disturbing the loop.
		List<IDeviceStatusNotification> notifications = null;
		synchronized (this) {
			notifications = new ArrayList<IDeviceStatusNotification>(
					m_notifications);
		}

		// Every listener is called, but the return value is the last listener's answer alone, and
		// true when none are registered.
		boolean isContinue = true;
		for (IDeviceStatusNotification n : notifications) {
			isContinue = n.onFavoriteDeviceAvailable(device);
		}

		return isContinue;
	}

	@Override
	public void onDeviceScanningEnd(String connMethodID) {
		MCSLogger.log(ELogType.eDebug, TAG, "onDeviceScanningEnd(): connMethod=[" + connMethodID + "]");
		notifyDeviceScanningEnd(connMethodID);
	}

	/**
	 * Records the device as the new priority connection, lets each scenario react first, and then
	 * returns the combined answer from the status listeners.
	 */
	@Override
	public boolean onDeviceConnected(ConnectionMethod method,
			PeerDevice peerDevice, IMCSDataLayer layer) {
		MCSLogger.log(ELogType.eDebug, TAG, "onDeviceConnected(): ["
				+ peerDevice.getName() + "] on [" + method.getDisplayName()
				+ "]");

		List<ConnectionScenario> scenarios = null;
		synchronized (this) {
			m_connectedDevices.add(0, peerDevice);
			
			scenarios = new ArrayList<ConnectionScenario>(m_scenarios);
		}

		for (ConnectionScenario scenario : scenarios) {
			scenario.onDeviceConnected(method, peerDevice, layer);
		}

		return notifyDeviceConnected(peerDevice, layer);
	}

	protected boolean notifyDeviceConnected(PeerDevice device,
			IMCSDataLayer layer) {
		MCSLogger.log(ELogType.eDebug, TAG, "notifyDeviceConnected(): ["
				+ device.getName() + "]");
		List<IDeviceStatusNotification> notifications = null;
		synchronized (this) {
			notifications = new ArrayList<IDeviceStatusNotification>(
					m_notifications);
		}

		// As with favorites, the last listener decides the returned value; with no listeners it is
		// true.
		boolean isContinue = true;
		for (IDeviceStatusNotification n : notifications) {
			isContinue = n.onDeviceConnected(device, layer);
		}

		return isContinue;
	}

	/**
	 * Scenarios are told before the status listeners; the connected list is not touched because a
	 * failed device was never added.
	 */
	@Override
	public void onDeviceConnectFailed(ConnectionMethod method,
			PeerDevice peerDevice, EConnectionResult reason) {
		MCSLogger.log(ELogType.eDebug, TAG,
				"onDeviceConnectFailed(): [" + peerDevice.getName()
						+ "] on [" + method.getDisplayName() + "]");
		
		List<ConnectionScenario> scenarios = null;
		synchronized (this) {
			scenarios = new ArrayList<ConnectionScenario>(m_scenarios);
		}	
		
		for(ConnectionScenario scenario : scenarios) {
			scenario.onDeviceConnectFailed(method, peerDevice, reason);
		}	
		
		notifyDeviceConnectFailed(peerDevice, reason);
	}

	protected void notifyDeviceConnectFailed(PeerDevice peerDevice,
			EConnectionResult reason) {
		MCSLogger.log(ELogType.eDebug, TAG, "notifyDeviceConnectFailed(): ");

		List<IDeviceStatusNotification> notifications = null;
		synchronized (this) {
			notifications = new ArrayList<IDeviceStatusNotification>(
					m_notifications);
		}
		for (IDeviceStatusNotification n : notifications) {
			n.onDeviceConnectFailed(peerDevice, reason);
		}
	}

	/**
	 * When the priority device goes away, the next device in the connected list is announced again
	 * through onDeviceConnected so listeners switch to it. Example: list [B, A]; B disconnects, A
	 * becomes index 0, and if A's method still reports it connected with a layer, listeners
	 * receive onDeviceConnected(A, layer).
	 */
	@Override
	public void onDeviceDisconnected(ConnectionMethod method,
			PeerDevice peerDevice) {
		MCSLogger.log(ELogType.eDebug, TAG, "onDeviceDisconnected(): ["
				+ peerDevice.getName() + "] on [" + method.getDisplayName()
				+ "]");

		boolean isPriorityConnection = false;
		
		List<ConnectionScenario> scenarios = null;

		synchronized (this) {
			// The priority check must come before the removal below, since afterwards a different
			// device sits at index 0.
			if ((m_connectedDevices.size() > 0)
					&& (m_connectedDevices.get(0).equals(peerDevice))) {
				isPriorityConnection = true;
			}
			
			scenarios = new ArrayList<ConnectionScenario>(m_scenarios);
			
			m_connectedDevices.remove(peerDevice);
		}
		
		for(ConnectionScenario scenario : scenarios) {
			scenario.onDeviceDisconnected(method, peerDevice);
		}

		notifyDeviceDisconnected(peerDevice);

		if (isPriorityConnection) {
			PeerDevice devicePriority = getPriorityConnectedDevice();
			if (devicePriority != null) {
				ConnectionMethod connectionMethodForDevice = getConnectionMethod(devicePriority.getConnectionMethodID());
				if (connectionMethodForDevice != null && connectionMethodForDevice.isConnected(devicePriority)) {
					IMCSDataLayer layer = connectionMethodForDevice.getLayer(devicePriority);
					if (layer != null) {
						notifyDeviceConnected(devicePriority, layer);
					}
				}
			}
		}
	}

	/**
	 * Linear search by ID returning the first match or null; the ID passed in must not be null
	 * once any method is registered, because String.compareTo rejects null.
	 */
	public synchronized ConnectionMethod getConnectionMethod(String connMethodId) {
		MCSLogger.log(ELogType.eDebug, TAG, "getConnectionMethod(): ");
		for (ConnectionMethod method : m_connectionMethods) {
			if (method.getConnectionMethodID().compareTo(connMethodId) == 0) {
				return method;
			}
		}

		return null;
	}

	private void notifyDeviceDisconnected(PeerDevice peerDevice) {
		MCSLogger.log(ELogType.eDebug, TAG, "notifyDeviceDisconnected(): ["
				+ peerDevice.getName() + "]");
		List<IDeviceStatusNotification> notifications = null;
		synchronized (this) {
			notifications = new ArrayList<IDeviceStatusNotification>(
					m_notifications);
		}
		for (IDeviceStatusNotification n : notifications) {
			n.onDeviceDisconnected(peerDevice);
		}

	}

	/**
	 * Returns true only if at least one connection method survived start.
	 */
	public boolean init() {
		MCSLogger.log(ELogType.eDebug, TAG, "init(): ");

		start();

		return m_connectionMethods.size() > 0;
	}

	/**
	 * Only available methods that start successfully stay registered; they get priorities 0, 1, 2
	 * in list order. Example: A, B, C registered and B unavailable gives A priority 0 and C
	 * priority 1 with B removed.
	 */
	public synchronized void start() {
		int method_priority = 0;
		ArrayList<ConnectionMethod> toRemove = new ArrayList<ConnectionMethod>();
		for (ConnectionMethod method : m_connectionMethods) {
			if (method.isAvailable()) {
				if (method.start()) {
					method.setPriority(method_priority++);
				} else {
					toRemove.add(method);
				}
			} else {
				toRemove.add(method);
			}
		}

		// Removal happens after the loop because removing from the list while iterating it would
		// throw ConcurrentModificationException.
		m_connectionMethods.removeAll(toRemove);
		
		loadFavoriteDevices();
	}

	/**
	 * Favorites are saved first, then every method is stopped, then the auto-connect loop is asked
	 * to end; the loop finishes only after its current sleep.
	 */
	public void terminate() {
		MCSLogger.log(ELogType.eDebug, TAG, "terminate(): ");
		
		List<ConnectionMethod> methods;
		synchronized (this) {
			saveFavoriteDevices();
			methods = getAllConnectionMethods();
		}

		// The methods are stopped without this manager's lock: a connection closing meanwhile
		// holds its method's lock while it reports the lost device here.
		for (ConnectionMethod method : methods) {
			method.stop();
		}

		stopAutoConnect();
	}

	/**
	 * Only raises the flag; runAutoConnect checks it once per cycle, after each one-second pause.
	 */
	public void stopAutoConnect() {
		setIsStopRequested(true);
	}

	/**
	 * Returns false without touching the stop flag when a loop is already running, so a pending
	 * stop request still ends the old loop.
	 */
	public synchronized boolean startAutoConnect() {
		MCSLogger.log(ELogType.eDebug, TAG, "startAutoConnect(): ");

		if (isThreadStarted()) {
			return false;
		}

		setIsStopRequested(false);
		setIsThreadStarted(true);

		new Thread() {
			public void run() {
				setName("ConnectionManager_AutoConnectThread");

				try {
					MCSLogger.log(TAG, "AutoConnectThread START");
					runAutoConnect();
				} catch (InterruptedException e) {
					MCSLogger.log(TAG, "AutoConnectThread interrupted!");
				} finally {
					MCSLogger.log(TAG, "AutoConnectThread STOP");
				}
			}
		}.start();

		return true;
	}

	/**
	 * Membership uses the device's equals, as do every contains and remove on the device lists
	 * here.
	 */
	public synchronized boolean isDeviceConnected(PeerDevice device) {
		boolean isConnected = m_connectedDevices.contains(device);

		MCSLogger.log(ELogType.eDebug, TAG, "isDeviceConnected(): ["
				+ device.getName() + "]=" + isConnected);

		return isConnected;
	}

	public synchronized List<PeerDevice> getConnectedDevices() {
		return new ArrayList<PeerDevice>(m_connectedDevices);
	}
	
	/**
	 * Null when nothing is connected, otherwise the front of the connected list.
	 */
	public synchronized PeerDevice getPriorityConnectedDevice() {
		return m_connectedDevices.size() == 0 ? null : m_connectedDevices.get(0);
	}

	public PeerDevice getDeviceForAddress(String connMethodID, IMCSConnectionAddress address) {
		ConnectionMethod method = getConnectionMethod(connMethodID);
		
		return method != null ? method.getDeviceForAddress(address): null;	
	}
	
	/**
	 * Removing before adding keeps one entry per listener and moves a re-registered listener to
	 * the end of the call order.
	 */
	public void registerNotification(IDeviceStatusNotification notification) {
		if (notification != null) {
			synchronized (this) {
				m_notifications.remove(notification);
				m_notifications.add(notification);
			}
		}
	}

	public synchronized void unregisterNotification(
			IDeviceStatusNotification notification) {
		m_notifications.remove(notification);
	}

	/**
	 * Retrieves a list of all registered connection methods.
	 */
	public List<ConnectionMethod> getAllConnectionMethods() {
		return new ArrayList<ConnectionMethod>(m_connectionMethods);
	}
	
	/**
	 * Registers a new connection method.
	 * 
	 * @param method ConnectionMethod.
	 * @return <b>true</b> if successful.
	 */
	public boolean registerConnectionMethod(ConnectionMethod method) {
		boolean returnValue = false;
		
		if (method != null && getConnectionMethod(method.getConnectionMethodID()) == null) {
			MCSLogger.log(ELogType.eDebug, TAG,
					"registerConnectionMethod(): ["
							+ method.getDisplayName() + "]");

			m_connectionMethods.add(method);
			method.setNotification(this);
			returnValue = true;
		}
		
		return returnValue;
	}

	/**
	 * Unregisters an existing connection method.
	 * 
	 * @param method ConnectionMethod.
	 */
	public void unregisterConnectionMethod(ConnectionMethod method) {
		if (method != null) {
			MCSLogger.log(ELogType.eDebug, TAG,
					"unregisterConnectionMethod(): ["
							+ method.getDisplayName() + "]");

			method.setNotification(null);
			m_connectionMethods.remove(method);
		}
	}

	/**
	 * Scans for available devices or favorites devices only. For predefined
	 * devices use the <i>getPredefinedDevices</i> method.
	 * 
	 * For the caller to be notified about found and lost devices,
	 * <i>registerScanningNotification</i> must be called first.
	 * 
	 * @param favoritesOnly
	 *            <b>true</b> - only favorites; <b>false</b> - all available
	 *            devices.
	 * 
	 * @return List with discovered devices.
	 */
	public List<PeerDevice> scanDevices(String connMethodID,
			boolean favoritesOnly) {
		MCSLogger.log(ELogType.eDebug, TAG, "scanDevices(): ["+connMethodID + "] favouriteOnly=" + favoritesOnly);

		ArrayList<PeerDevice> devices = new ArrayList<PeerDevice>();
		
		// A null or blank ID selects every connection method.
		boolean scanAll = (connMethodID == null || connMethodID.trim().length() == 0);

		// Favorites-only mode does no scanning; it just filters the stored favorites by connection
		// method.
		if (favoritesOnly) {
			// get all FAVORITE devices
			synchronized (this) {
				for(PeerDevice device : m_favoriteDevices) {
					if(scanAll || device.getConnectionMethodID().equals(connMethodID) == true) {
						devices.add(device);
					}	
				}
			}
		} else {
			// get all AVAILABLE devices

			synchronized (this) {
				// The list is cleared so the result below contains only devices reported during
				// this scan through onDeviceFound.
				m_availableDevices.clear();
			}

			for (ConnectionMethod method : m_connectionMethods) {
				if(scanAll || method.getConnectionMethodID().equals(connMethodID) == true) {
					method.scanDevices(this, false);
				}	
			}

			synchronized (this) {
				// The result holds whatever devices were added to the available list by the time
				// every selected method's scan call has returned.
				devices.addAll(m_availableDevices);
			}
		}

		// sort devices by connection method priority, highest value first
		Collections.sort(devices, new Comparator<PeerDevice>() {

			// Orders by method priority, highest first, with null devices and devices whose method
			// is not registered placed last. Example: priorities 0 and 1 give rhs 1 minus lhs 0 =
			// 1, so the priority-1 device sorts ahead.
			@Override
			public int compare(PeerDevice lhs, PeerDevice rhs) {
				if (lhs == null) {
					return rhs == null ? 0 : 1;
				} else if (rhs == null) {
					return -1;
				}

				ConnectionMethod lhsMethod = getConnectionMethod(lhs
						.getConnectionMethodID());
				ConnectionMethod rhsMethod = getConnectionMethod(rhs
						.getConnectionMethodID());

				if (lhsMethod == null) {
					return rhsMethod == null ? 0 : 1;
				} else if (rhsMethod == null) {
					return -1;
				}

				return rhsMethod.getPriority() - lhsMethod.getPriority();
			}
		});

		return devices;
	}

	public synchronized List<PeerDevice> getAvailableDevices() {
		return m_availableDevices;
	}
	
	/**
	 * Connects device.
	 * 
	 * @param device
	 *            Device to connect to.
	 * @return <b>true</b> if the device is already connected or the
	 *         connection was started.
	 */
	public boolean connectDevice(PeerDevice device) {
		boolean returnValue = false;
		if (device != null) {
			MCSLogger.log(ELogType.eDebug, TAG, "connectDevice(): ["
					+ device.getName() + "]");

			synchronized (this) {
				if (m_connectedDevices.contains(device)) {
					return true;
				}
			}

			ConnectionMethod method = getConnectionMethod(device
					.getConnectionMethodID());
			if (method != null) {
				return method.connectDevice(device);
			} else {
				notifyDeviceConnectFailed(device,
						EConnectionResult.CR_ConnMethodNotAvailble);
			}
		}

		return returnValue;
	}

	/**
	 * Disconnects device.
	 * 
	 * @param device
	 *            Device to disconnect.
	 */
	public boolean disconnectDevice(PeerDevice device) {
		boolean returnValume = false;
		if (device != null) {
			MCSLogger.log(ELogType.eDebug, TAG, "disconnectDevice(): ["
					+ device.getName() + "]");

			ConnectionMethod method = getConnectionMethod(device
					.getConnectionMethodID());
			if (method != null) {
				return method.disconnectDevice(device);
			} else {
				notifyDeviceConnectFailed(device,
						EConnectionResult.CR_ConnMethodNotAvailble);
			}
		}

		return returnValume;
	}

	/**
	 * Authorizes a device. 
	 *
	 * @param device Device to authorize.
	 * @param accessCode Optional access code to send to remote device for authorization.
	 * @return <b>true</b> if successful.
	 */
	public boolean authorizeDevice(PeerDevice device, String accessCode) {
		boolean authorized = false;
		ConnectionMethod method = getConnectionMethod(device.getConnectionMethodID());
		if(method != null) {
			authorized = method.authorizeDevice(device, accessCode);
		} else {
			notifyDeviceConnectFailed(device, EConnectionResult.CR_ConnMethodNotAvailble);
		}
			
		return authorized;
	}
	
	/**
	 * Cancels previous authorization of a device.
	 * 
	 * @param device Device to de-authorize.
	 * @return <b>true</b> if successful.
	 */
	public boolean deauthorizeDevice(PeerDevice device) {
		boolean deauthorized = false;
		ConnectionMethod method = getConnectionMethod(device.getConnectionMethodID());
		if(method != null) {
			deauthorized = method.deauthorizeDevice(device);
		} else {
			notifyDeviceConnectFailed(device, EConnectionResult.CR_ConnMethodNotAvailble);
		}
			
		return deauthorized;
	}
	
	/**
	 * Clears all favorite devices.
	 */
	public synchronized void clearFavorites() {
		m_favoriteDevices.clear();
		saveFavoriteDevices();
	}

	/**
	 * Favorites come first, followed by each method's predefined devices in registration order;
	 * duplicates are kept.
	 */
	protected List<PeerDevice> getFavoriteAndPredefinedDevices() {
		m_favoriteAndPredefinedDevices.clear();
		for (PeerDevice dev : m_favoriteDevices) {
			m_favoriteAndPredefinedDevices.add(dev);
		}

		for (ConnectionMethod method : m_connectionMethods) {
			for (PeerDevice dev : method.getPredefinedDevices()) {
				m_favoriteAndPredefinedDevices.add(dev);
			}
		}

		return m_favoriteAndPredefinedDevices;
	}

	/**
	 * Each cycle scans all methods and tries the sorted devices in turn, stopping at the first one
	 * that is already connected or whose connection starts. The do-while runs at least one cycle
	 * even if a stop is already requested, and the finally block clears the running flag however
	 * the loop ends.
	 */
	protected void runAutoConnect() throws InterruptedException {
		try {
			setIsThreadStarted(true);

			do {
				// try the scanned devices in order until one of them connects
				List<PeerDevice> devices = scanDevices(null, false);
				// connectDevice removes and tries the head device; the loop ends on the first true
				// result or when the list runs out.
				while (!devices.isEmpty() && !connectDevice(devices.remove(0))) {
				}

				// wait 1 second
				Thread.sleep(1000);
			} while (!isStopRequested());

		} finally {
			setIsThreadStarted(false);
		}
	}

	private synchronized boolean isStopRequested() {
		return m_isAutoConnectStopRequested;
	}

	private synchronized void setIsStopRequested(boolean value) {
		m_isAutoConnectStopRequested = value;
	}

	private void notifyAutoconnectFailed(EConnectionResult reason) {
		List<IDeviceStatusNotification> notifications = null;
		synchronized (this) {
			notifications = new ArrayList<IDeviceStatusNotification>(
					m_notifications);
		}
		for (IDeviceStatusNotification n : notifications) {
			n.onAutoconnectFailed(reason);
		}
	}

	private synchronized boolean isThreadStarted() {
		return m_isThreadStarted;
	}

	private synchronized void setIsThreadStarted(boolean value) {
		m_isThreadStarted = value;
	}
	
	/**
	 * Moves an already connected device to index 0 so it becomes the priority device; devices that
	 * are not connected are ignored.
	 */
	public void setPriorityConnectedDevice(PeerDevice device) {
		if (isDeviceConnected(device)) {		
			synchronized (this) {
				m_connectedDevices.remove(m_connectedDevices.indexOf(device));
				m_connectedDevices.add(0,device);	
			}
		}
	}

	public void setSerializer(ISerializer serializer) {
		m_serializer = serializer;
	}
	
	/**
	 * Refuses a scenario that is already present by equals and returns false in that case.
	 */
	public synchronized boolean addScenario(ConnectionScenario scenario) {
		
		MCSLogger.log(ELogType.eDebug, TAG, "addScenario(): ["
				+ scenario.getScenarioID() + "]");
		
		boolean scenarioAdded = false;
		
		if(!m_scenarios.contains(scenario)) {
			m_scenarios.add(scenario);
			scenarioAdded = true;
		}
		
		return scenarioAdded;
	}
	
	public synchronized boolean removeScenario(ConnectionScenario scenario) {
		return m_scenarios.remove(scenario);
	}
	
	/**
	 * True if any scenario reports the device as connected, regardless of this manager's own
	 * connected list.
	 */
	public synchronized boolean isDeviceUsed(PeerDevice device) {
		MCSLogger.log(ELogType.eDebug, TAG, "isDeviceUsed(): ");
		
		boolean isUsed = false;
		
		for(ConnectionScenario scenario : m_scenarios) {
			if(scenario.isDeviceConnected(device)) {
				isUsed = true;
				break;
			}
		}
		
		return isUsed;
		
	}
	
	public synchronized void registerScanningNotification(
			IDeviceScanningNotification notification) {
		if (notification != null) {
			m_scanningNotifications.remove(notification);
			m_scanningNotifications.add(notification);
		}
	}

	public synchronized void unregisterScanningNotification(
			IDeviceScanningNotification notification) {
		m_scanningNotifications.remove(notification);
	}

	/**
	 * All scanning listeners are called even after one returns false; the result is false if any
	 * of them did.
	 */
	public boolean notifyDeviceScanningBegin(String connectionMethodId) {
		MCSLogger.log(ELogType.eDebug, TAG, "notifyDeviceScanningBegin(): ");

		List<IDeviceScanningNotification> notifications = null;
		synchronized (this) {
			notifications = new ArrayList<IDeviceScanningNotification>(m_scanningNotifications);
		}
		boolean isOK = true;
		for (IDeviceScanningNotification n : notifications) {
			boolean isOKLocal = n.onDeviceScanningBegin(connectionMethodId);
			if(!isOKLocal) {
				isOK = isOKLocal;
			}
		}

		return isOK;
	}

	/**
	 * Same combining rule as scanning begin: one false answer from any listener makes the result
	 * false.
	 */
	public boolean notifyDeviceFound(PeerDevice device) {
		MCSLogger.log(ELogType.eDebug, TAG, "notifyDeviceFound(): ");
		
		List<IDeviceScanningNotification> notifications = null;
		synchronized (this) {
			notifications = new ArrayList<IDeviceScanningNotification>(m_scanningNotifications);
		}
		boolean isOK = true;
		for (IDeviceScanningNotification n : notifications) {
			boolean isOKLocal = n.onDeviceFound(device);
			if(!isOKLocal) {
				isOK = isOKLocal;
			}
		}

		return isOK;
	}

	public void notifyDeviceLost(PeerDevice device) {
		MCSLogger.log(ELogType.eDebug, TAG, "notifyDeviceLost(): ");

		List<IDeviceScanningNotification> notifications = null;
		synchronized (this) {
			notifications = new ArrayList<IDeviceScanningNotification>(m_scanningNotifications);
		}
		for (IDeviceScanningNotification n : notifications) {
			n.onDeviceLost(device);
		}

	}

	public void notifyDeviceScanningEnd(String connectionMethodId) {
		MCSLogger.log(ELogType.eDebug, TAG, "notifyDeviceScanningEnd(): ");

		List<IDeviceScanningNotification> notifications = null;
		synchronized (this) {
			notifications = new ArrayList<IDeviceScanningNotification>(m_scanningNotifications);
		}
		for (IDeviceScanningNotification n : notifications) {
			n.onDeviceScanningEnd(connectionMethodId);
		}
	}
	
	/**
	 * Overload that ignores the reporting method and handles the device like any other found
	 * device.
	 */
	protected void onDeviceFound(ConnectionMethod connMethod,
			PeerDevice device) {
		onDeviceFound(device);
	}
}
