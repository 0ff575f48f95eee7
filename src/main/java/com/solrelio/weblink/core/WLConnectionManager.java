/*
 * Tracks connection scenarios reported by a ConnectionManager and keeps one WebLinkConnection per
 * top data layer, which several scenarios may share. Scenario callbacks create or reuse that
 * connection, link it to the scenario's registered WLScenarioConnection, and pick the
 * highest-priority scenario as the active one. Most command, ping, suspend and data-rate calls are
 * then delegated to the active scenario's WLScenarioConnection, or fanned out to all registered
 * ones. Incoming commands pass through a per-connection WLCommandHandler back into this manager,
 * which offers them to the active scenario first and then to handlers registered by command ID.
 * Scenario connections must be added with addScenarioConnection before their scenario reports a
 * connection step.
 */
package com.solrelio.weblink.core;

import com.solrelio.mcs.common.IMCSDataLayer;
import com.solrelio.mcs.connectionmanager.ConnectionManager;
import com.solrelio.mcs.connectionmanager.ConnectionMethod;
import com.solrelio.mcs.connectionmanager.ConnectionScenario;
import com.solrelio.mcs.connectionmanager.EConnectionResult;
import com.solrelio.mcs.connectionmanager.IConnectionScenarioNotification;
import com.solrelio.mcs.connectionmanager.IDeviceStatusNotification;
import com.solrelio.mcs.connectionmanager.PeerDevice;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.core.commandhandling.Command;
import com.solrelio.weblink.core.commandhandling.ICommandHandler;
import com.solrelio.weblink.core.commandhandling.IWLConnection;
import com.solrelio.weblink.core.commandhandling.OnCommandDetectedListener;
import com.solrelio.weblink.core.commandhandling.OnCommandSentListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

public class WLConnectionManager implements IConnectionScenarioNotification, IWebLinkConnection, ICommandHandler, IWLCommandHandler, IWLConnection, IDeviceStatusNotification {

	private static final String TAG = "WLConnectionManager";
	
	/**
	 * Callback raised after a scenario completes or drops, always outside this manager's lock, so
	 * the delegate may call back into this manager.
	 */
	public static interface ConnectionStateChangedDelegate
	{
    	void onConnectionStateChanged(WLConnectionManager connection);
	}
	
	/**
	 * Passed unchanged to every WebLinkConnection created in onNewConnectionStepReached.
	 */
	private final int mc_maxCommands;
	private final ConnectionManager m_connectionManager;
	
	
	// the current highest priority connected scenario
	ConnectionScenario m_activeScenario = null;
	
	// current connected scenarios
	ArrayList<ConnectionScenario> m_connectedScenarios = new ArrayList<ConnectionScenario>();

	/**
	 * These two listeners are copied onto each connection only when it is created, so setting them
	 * later does not reach connections that already exist.
	 */
	OnCommandDetectedListener m_cmdDetectedDelegate;
	OnCommandSentListener m_cmdSentDelegate;
	
	// the pre-handler
	ICommandHandler m_preHandler;

	// list of data layers and the related weblink connections
	HashMap<IMCSDataLayer, IWebLinkConnection> m_webLinkConnections = new HashMap<IMCSDataLayer, IWebLinkConnection>();
	// each web connection might be used by multiple scenarios
	HashMap<WebLinkConnection, ArrayList<WLScenarioConnection>> m_connectionToScenarioConnecitonsMap = new HashMap<WebLinkConnection, ArrayList<WLScenarioConnection>>();
	
	// scenarios to scenario connections map (list of handled scenarios)
	HashMap<ConnectionScenario, WLScenarioConnection> m_scenarioToConnectionMap = new HashMap<ConnectionScenario, WLScenarioConnection>();

	// command handlers per weblink connection and per command ID
	HashMap<WebLinkConnection, WLCommandHandler> m_cmdHandlers = new HashMap<WebLinkConnection, WLCommandHandler>();
	/**
	 * Keyed by command ID; one handler may appear under several IDs, and handleCommand consults it
	 * only when the active scenario connection does not handle the command.
	 */
	HashMap<Short, ICommandHandler> m_handlers = new HashMap<Short, ICommandHandler>();
	
	// delegate to be notified
	ConnectionStateChangedDelegate m_connectionChangedDelegate;
	
	/**
	 * Registers itself with the connection manager, so callbacks may start arriving before the
	 * caller has added scenario connections or set delegates.
	 */
	public WLConnectionManager(ConnectionManager connectionManager, int maxCommands){
		
		mc_maxCommands = maxCommands;
		m_connectionManager = connectionManager;
		m_connectionManager.registerNotification(this);
	}

	/* (non-Javadoc)
	 * @see com.solrelio.mcs.connectionmanager.IConnectionScenarioNotification#onNewConnectionStepReached(com.solrelio.mcs.connectionmanager.ConnectionScenario, com.solrelio.mcs.connectionmanager.ConnectionMethod, com.solrelio.mcs.connectionmanager.PeerDevice, com.solrelio.mcs.common.IMCSDataLayer, int)
	 */
	@Override
	public boolean onNewConnectionStepReached(
			ConnectionScenario scenario, 
			ConnectionMethod finalMethod,
			PeerDevice peerDevice,
			IMCSDataLayer topLayer,
			int stepNumber) {
		// Precondition: the scenario's WLScenarioConnection must already be registered via
		// addScenarioConnection, since the value looked up below is dereferenced after the lock is
		// released.
		MCSLogger.log(TAG, "onNewConnectionStepReached(): ");
		
		WLScenarioConnection scenarioConnection = null;
		WebLinkConnection connection;
		synchronized (this) {
			// A new scenario takes over only if there is no active one, or if it has a higher
			// priority while the current one is not connected; for example, active priority 3 and
			// connected stays active when a priority 5 scenario reports a step, but an unconnected
			// one is replaced.
			if(m_activeScenario == null || 
				(m_activeScenario.getPriority() < scenario.getPriority() && !m_activeScenario.isConnected())) {
				m_activeScenario = scenario;
			}
					
			// check whether already existing connection
			if (!m_webLinkConnections.containsKey(topLayer))
			{
				// make a new web connection
				connection = new WebLinkConnection(mc_maxCommands);
				// The handler binds this connection, so commands it receives reach
				// handleCommand(Command, IWebLinkConnection) with their source connection.
				WLCommandHandler weblinkHandler = new WLCommandHandler(this, connection);
				m_cmdHandlers.put(connection, weblinkHandler);
				// The pre-handler is captured now; one registered later does not apply to this
				// connection.
				connection.registerPreHandler(m_preHandler);
				connection.registerPostHandler(m_cmdHandlers.get(connection));
	
				m_webLinkConnections.put(topLayer, connection);
	
				connection.setCommandDetectedListener(m_cmdDetectedDelegate);
				connection.setCommandSentListener(m_cmdSentDelegate);
				// The connection is stored in the maps before init, so other callbacks that take
				// this manager's lock find it by layer.
				connection.init(topLayer);
			}
			else
			{
				// The layer already has a connection, which this scenario now shares.
				connection = (WebLinkConnection) m_webLinkConnections.get(topLayer);
			}
			
			scenarioConnection = m_scenarioToConnectionMap.get(scenario);
			
			// This scenario's connection is added to the list stored for this connection.
			ArrayList<WLScenarioConnection>	scenarioConnections = m_connectionToScenarioConnecitonsMap.get(connection);
			if(scenarioConnections == null) {
				scenarioConnections = new ArrayList<WLScenarioConnection>();
				m_connectionToScenarioConnecitonsMap.put(connection, scenarioConnections);
			}
			// Guards against listing the same scenario connection twice when one scenario reports
			// several steps on the same layer.
			if(!scenarioConnections.contains(scenarioConnection)) {
				scenarioConnections.add(scenarioConnection);
			}
		}
		
		// notify the scenario view
		return scenarioConnection.onWebLinkConnectionReady(finalMethod, connection);
	}
	
	
	/* (non-Javadoc)
	 * @see com.solrelio.mcs.connectionmanager.IConnectionScenarioNotification#onConnectionScenarioCompleted(com.solrelio.mcs.connectionmanager.ConnectionScenario, com.solrelio.mcs.connectionmanager.ConnectionMethod, com.solrelio.mcs.connectionmanager.PeerDevice, com.solrelio.mcs.common.IMCSDataLayer)
	 */
	@Override
	public void onConnectionScenarioCompleted(ConnectionScenario scenario, ConnectionMethod finalMethod, PeerDevice peerDevice, IMCSDataLayer topLayer) {
		
		// The delegate is read under the lock but invoked after it is released.
		ConnectionStateChangedDelegate delegate;
		synchronized (this) {
			MCSLogger.log(TAG, "onConnectionScenarioCompleted(): ");
			// Unlike the step callback, either condition alone is enough here: a higher priority
			// takes over, and so does any completing scenario when the current active one is not
			// connected.
			if(m_activeScenario == null || 
					m_activeScenario.getPriority() < scenario.getPriority() || !m_activeScenario.isConnected()) {
					m_activeScenario = scenario;
				}
			
			// just remember the scenario
			m_connectedScenarios.add(scenario);
			delegate = m_connectionChangedDelegate;
		}
		// notify delegate
		if (delegate != null){
			delegate.onConnectionStateChanged(this);
		}
	}

	/* (non-Javadoc)
	 * @see com.solrelio.mcs.connectionmanager.IConnectionScenarioNotification#onConnectionDropToStep(com.solrelio.mcs.connectionmanager.ConnectionScenario, com.solrelio.mcs.connectionmanager.ConnectionMethod, com.solrelio.mcs.connectionmanager.PeerDevice, com.solrelio.mcs.common.IMCSDataLayer, int)
	 */
	@Override
	public boolean onConnectionDropToStep(
			ConnectionScenario scenario, 
			ConnectionMethod finalMethod,
			PeerDevice peerDevice,
			IMCSDataLayer topLayer,
			int stepNumber) {
		
		// Precondition: the scenario must have been registered with addScenarioConnection, since
		// its entry is dereferenced below.
		MCSLogger.log(TAG, "onConnectionDropToStep(): ");
		
		boolean primaryConnectionLost;
		ConnectionStateChangedDelegate delegate;
		
		synchronized (this) {
			// just forget the scenario
			m_connectedScenarios.remove(scenario);
			// Only when the dropped scenario was active is a new one chosen, by highest priority
			// among those still connected; the strict comparison keeps the first of equal
			// priorities, so remaining priorities 2, 5, 5 select the first 5, and an empty list
			// leaves no active scenario.
			if(m_activeScenario == scenario) {
				ConnectionScenario newActiveScenario = null;
				for(ConnectionScenario s : m_connectedScenarios) {
					if(newActiveScenario == null || newActiveScenario.getPriority() < s.getPriority()) {
						newActiveScenario = s;
					}
				}
				m_activeScenario = newActiveScenario;
			}
			
			// notify the scenario view
			primaryConnectionLost = m_scenarioToConnectionMap.get(scenario).onWebLinkConnectionClosed(finalMethod);
			
			// Null when no connection was ever created for this layer, in which case the maps are
			// left as they are.
			IWebLinkConnection connection = m_webLinkConnections.get(topLayer);
			
			if (connection != null){
				ArrayList<WLScenarioConnection> scenarioConnections = m_connectionToScenarioConnecitonsMap.get(connection);
				if(scenarioConnections != null) {
					// Removes only the first matching entry and breaks at once, so the list is not
					// modified while its iteration continues.
					for(WLScenarioConnection scenarioConnection : scenarioConnections) {
						if(scenarioConnection.getConnectionScenario() == scenario) {
							scenarioConnections.remove(scenarioConnection);
							break;
						}
					}
					// When the last scenario sharing this layer's connection leaves, the
					// connection is removed from all three maps, so a later step on the same layer
					// creates a fresh one.
					if(scenarioConnections.isEmpty()) {
						// remove the connection
						m_connectionToScenarioConnecitonsMap.remove(connection);
						m_cmdHandlers.remove(connection);
						m_webLinkConnections.remove(topLayer);
					}
				} else {
					// A connection with no scenario list is still removed from the handler and
					// layer maps.
					this.m_cmdHandlers.remove(connection);
					m_webLinkConnections.remove(topLayer);
				}
			}
			
			delegate = m_connectionChangedDelegate;
		}
		
		// notify delegate
		if(delegate != null){
			delegate.onConnectionStateChanged(this);
		}
		// The value returned by the scenario connection's close callback is passed on to the
		// caller.
		return primaryConnectionLost;
	}

	/**
	 * Returns null for a scenario that was never added; this read takes no lock.
	 */
	public WLScenarioConnection getScenarioConnection(ConnectionScenario scenario)
	{
		MCSLogger.log(TAG, "getScenarioConnection(): ");
		return m_scenarioToConnectionMap.get(scenario);
	}

	
	/**
	 * Returns false and keeps the existing entry when the scenario is already registered;
	 * otherwise it also subscribes this manager to the scenario's notifications, outside the lock.
	 */
	public boolean addScenarioConnection(WLScenarioConnection scenarioConnection)
	{
		boolean result = false;
		MCSLogger.log(TAG, "addScenarioConnection(): ");
		ConnectionScenario scenario = null;
		synchronized (this) {
			scenario = scenarioConnection.getConnectionScenario();
			if(!m_scenarioToConnectionMap.containsKey(scenario)) {
				m_scenarioToConnectionMap.put(scenario, scenarioConnection);
				result = true;
			}
			
		}
		if(result && scenario != null) {
			scenario.registerNotification(this);
		}
		return result;
	}

	@Override
	public void terminate() {
		MCSLogger.log(TAG, "terminate(): ");
		// Iterates a copy taken under the lock, so each scenario connection's terminate runs
		// without this manager's lock held and without depending on later changes to the live map.
		HashMap<ConnectionScenario, WLScenarioConnection> scenarioToScenarioConnecitonsMapBak;
		synchronized(this) {
			scenarioToScenarioConnecitonsMapBak = new HashMap<ConnectionScenario, WLScenarioConnection>(m_scenarioToConnectionMap);
		}
		Collection<WLScenarioConnection> collection = scenarioToScenarioConnecitonsMapBak.values();
		for(WLScenarioConnection scenarioConnection : collection) {
			if(scenarioConnection != null) {
				scenarioConnection.terminate();
			}
		}
	}


	@Override
	public boolean suspend() {
		MCSLogger.log(TAG, "suspend(): ");
		// Result is true only if every non-null scenario connection suspended; with none
		// registered it stays true.
		boolean result = true;
		HashMap<ConnectionScenario, WLScenarioConnection> scenarioToScenarioConnecitonsMapBak;
		synchronized(this) {
			scenarioToScenarioConnecitonsMapBak = new HashMap<ConnectionScenario, WLScenarioConnection>(m_scenarioToConnectionMap);
		}
		Collection<WLScenarioConnection> collection = scenarioToScenarioConnecitonsMapBak.values();
		for(WLScenarioConnection scenarioConnection : collection) {
			if(scenarioConnection == null) {
				continue;
			}
			if(!scenarioConnection.suspend()) {
				result = false;
			}
		}
		return result;
	}

	@Override
	public boolean resume() {
		MCSLogger.log(TAG, "resume(): ");
		// Same aggregation as suspend: any single failure makes the result false.
		boolean result = true;
		HashMap<ConnectionScenario, WLScenarioConnection> scenarioToScenarioConnecitonsMapBak;
		synchronized(this) {
			scenarioToScenarioConnecitonsMapBak = new HashMap<ConnectionScenario, WLScenarioConnection>(m_scenarioToConnectionMap);
		}
		Collection<WLScenarioConnection> collection = scenarioToScenarioConnecitonsMapBak.values();
		for(WLScenarioConnection scenarioConnection : collection) {
			if(scenarioConnection == null) {
				continue;
			}
			if(!scenarioConnection.resume()) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Reflects only the active scenario; with no active scenario, or none registered for it, this
	 * reports false.
	 */
	@Override
	public boolean isSuspended() {
		MCSLogger.log(TAG, "isSuspended(): ");
		WLScenarioConnection scenarioConnection = null;
		synchronized(this) {
			if(m_activeScenario != null) {
				scenarioConnection = m_scenarioToConnectionMap.get(m_activeScenario);
			}
		}
		return scenarioConnection != null ? scenarioConnection.isSuspended() : false;
	}

	@Override
	public boolean isConnected(){
		WLScenarioConnection scenarioConnection = null;
			synchronized(this) {
			if(m_activeScenario != null) {
				scenarioConnection = m_scenarioToConnectionMap.get(m_activeScenario);
			}
		}
		return scenarioConnection != null ? scenarioConnection.isConnected() : false;
	}

	/**
	 * A second registration for the same ID replaces the earlier handler.
	 */
	@Override
	public synchronized void registerHandler(short cmdID, ICommandHandler handler) {
		MCSLogger.log(TAG, "registerHandler(): ");
		m_handlers.put(cmdID, handler);
	}

	@Override
	public synchronized void unregisterHandler(ICommandHandler handler) {
		MCSLogger.log(TAG, "unregisterHandler(): ");
		// The stored pre-handler is cleared, but connections that already captured it at creation
		// keep it.
		if(m_preHandler == handler)
		{
			m_preHandler = null;
		}

		// the same handler might be registered for multiple command IDs
		ArrayList<Short> toDelete = new ArrayList<Short>();
		Set<Short> collection = m_handlers.keySet();
		for(Short key: collection) {
			ICommandHandler h = m_handlers.get(key);
			if(h == handler) {
				toDelete.add(key);
			}
		}
		for(Short key: toDelete) {
			m_handlers.remove(key);
		}
	}
	
	/**
	 * Affects only connections created afterwards in onNewConnectionStepReached.
	 */
	@Override
	public void registerPreHandler(ICommandHandler pre){
		m_preHandler = pre;
	}

	/**
	 * Post handling is done by the WLCommandHandler created for each connection, so nothing is
	 * stored here.
	 */
	@Override
	public void registerPostHandler(ICommandHandler post) {
	}
	/**
	 * This and the following delegating methods resolve the active scenario connection under the
	 * lock, call it outside the lock, and return false when there is none.
	 */
	@Override
	public boolean forwardCommand(Command command) {
		WLScenarioConnection scenarioConnection;
		synchronized (this) {
			scenarioConnection = m_activeScenario != null ? m_scenarioToConnectionMap.get(m_activeScenario) : null;
		}
		return scenarioConnection != null ? scenarioConnection.forwardCommand(command) : false;
	}

	@Override
	public boolean canSendCommand() {
		WLScenarioConnection scenarioConnection;
		synchronized (this) {
			scenarioConnection = m_activeScenario != null ? m_scenarioToConnectionMap.get(m_activeScenario) : null;
		}
		return scenarioConnection != null ? scenarioConnection.canSendCommand() : false;
	}

	@Override
	public boolean hasCommand(int cmdID) {
		WLScenarioConnection scenarioConnection;
		synchronized (this) {
			scenarioConnection = m_activeScenario != null ? m_scenarioToConnectionMap.get(m_activeScenario) : null;
		}
		return scenarioConnection != null ? scenarioConnection.hasCommand(cmdID) : false;
	}

	@Override
	public boolean removeCommandsWithID(int cmdID) {
		WLScenarioConnection scenarioConnection;
		synchronized (this) {
			scenarioConnection = m_activeScenario != null ? m_scenarioToConnectionMap.get(m_activeScenario) : null;
		}
		return scenarioConnection != null ? scenarioConnection.removeCommandsWithID(cmdID) : false;
	}
	
	@Override
	public boolean sendCommand(Command command) {
		WLScenarioConnection scenarioConnection;
		synchronized (this) {
			scenarioConnection = m_activeScenario != null ? m_scenarioToConnectionMap.get(m_activeScenario) : null;
		}
		return scenarioConnection != null ? scenarioConnection.sendCommand(command) : false;
	}

	/**
	 * Returns -1 when there is no active scenario connection; the same holds for the send rate
	 * below.
	 */
	@Override
	public int getReceiveDataRate() {
		WLScenarioConnection scenarioConnection;
		synchronized (this) {
			scenarioConnection = m_activeScenario != null ? m_scenarioToConnectionMap.get(m_activeScenario) : null;
		}
		return scenarioConnection != null ? scenarioConnection.getReceiveDataRate() : -1;
	}

	@Override
	public int getSendDataRate() {
		WLScenarioConnection scenarioConnection;
		synchronized (this) {
			scenarioConnection = m_activeScenario != null ? m_scenarioToConnectionMap.get(m_activeScenario) : null;
		}
		return scenarioConnection != null ? scenarioConnection.getSendDataRate() : -1;
	}
	
	/**
	 * Stored for connections created later; existing connections keep the listener they were
	 * given.
	 */
	@Override
	public void setCommandDetectedListener(OnCommandDetectedListener delegate) {
		m_cmdDetectedDelegate = delegate;
	}

	@Override
	public void setCommandSentListener(OnCommandSentListener delegate) {
		m_cmdSentDelegate = delegate;
	}
	
	/**
	 * Pings only the active scenario connection, looked up in a copy of the map taken together
	 * with the active scenario under the lock; without an active scenario nothing is sent.
	 */
	@Override
	public void sendPingCommand(boolean withPayload, boolean block){
		
		ConnectionScenario activeScenario = null;
		HashMap<ConnectionScenario, WLScenarioConnection> scenarioToConnectionMapBak = null;
		synchronized (this) {
			if(m_activeScenario != null) {
				activeScenario = m_activeScenario;
				scenarioToConnectionMapBak = new HashMap<ConnectionScenario, WLScenarioConnection>(m_scenarioToConnectionMap);
			}
		}
		if(activeScenario != null) {
			WLScenarioConnection scenarioConnection = scenarioToConnectionMapBak.get(activeScenario);
			if(scenarioConnection != null) {
				scenarioConnection.sendPingCommand(withPayload, block);
			}
		}
	}


	/**
	 * Unlike ping, the interval is applied to every registered scenario connection, from a copy of
	 * their values.
	 */
	@Override
	public void setPingTimeInterval(long interval){
		Collection<WLScenarioConnection> collection;
		synchronized(this) {
			collection = new ArrayList<WLScenarioConnection>(m_scenarioToConnectionMap.values());
		}
		for(WLScenarioConnection scenarioConnection : collection) {
			if(scenarioConnection != null) {
				scenarioConnection.setPingTimeInterval(interval);
			}
		}
	}

	/**
	 * Uses the top data layer of the active scenario, not the layer of any WebLinkConnection, and
	 * returns null when there is none.
	 */
	@Override
	public <T> T getCapabilityInterface(Class<T> classDef) {
		IMCSDataLayer topLayer = m_activeScenario != null ? m_activeScenario.getTopDataLayer() : null;
		return topLayer != null ? topLayer.getCapabilityInterface(classDef) : null;
	}

	/**
	 * Entry point for commands arriving through a WLCommandHandler; the active scenario connection
	 * gets the first chance and, if it declines, the handler registered for the command ID is
	 * tried.
	 */
	@Override
	public boolean handleCommand(Command command, IWebLinkConnection connection) {
		WLScenarioConnection scenarioConnection = null;
		synchronized(this) {
			if(m_activeScenario != null) {
				scenarioConnection = m_scenarioToConnectionMap.get(m_activeScenario);
			}
		}
		
		if(scenarioConnection != null && scenarioConnection.handleCommand(command, connection)) {
			return true;
		}
		
		// A command whose ID has no registered handler counts as handled, so only a registered
		// handler can report it unhandled.
		boolean handled = true;
		ICommandHandler h = null;
		synchronized(this) {
			h =  m_handlers.get(command.getCommandID());
		}
		
		if(h!= null){
			handled = h.handleCommand(command);
		}

		return handled;
	}

	/**
	 * Accepts every command; commands reach this manager through the two-argument overload
	 * instead.
	 */
	@Override
	public boolean handleCommand(Command command) {
		return true;
	}

	public synchronized void setStateChangeDelegate(ConnectionStateChangedDelegate delegate){
		MCSLogger.log(TAG, "setStateChangeDelegate(): ");
		m_connectionChangedDelegate = delegate;
	}

	@Override
	public boolean init(IMCSDataLayer topLayer) {
		return true;
	}

	/**
	 * Starts the connection already created for this layer by a scenario step; for an unknown
	 * layer nothing happens, and the callback still returns true.
	 */
	@Override
	public synchronized boolean onDeviceConnected(PeerDevice peerDevice, IMCSDataLayer topLayer) {
		WebLinkConnection connection = (WebLinkConnection) m_webLinkConnections.get(topLayer);
		if(connection != null) {
			connection.start();
		}
		return true;
	}


	@Override
	public void onAutoconnectFailed(EConnectionResult reason) {
		// NOP
	}


	@Override
	public boolean onFavoriteDeviceAvailable(PeerDevice peerDevice) {
		// NOP
		return true;
	}


	@Override
	public void onDeviceConnectFailed(PeerDevice peerDevice,
			EConnectionResult reason) {
		// NOP

	}


	@Override
	public void onDataReceived(IMCSDataLayer topLayer) {
		// NOP
	}


	@Override
	public void onDeviceDisconnected(PeerDevice peerDevice) {
		// NOP
	}


	@Override
	public void onConnectionClosed(IMCSDataLayer topLayer) {
		// NOP
	}
	
	/**
	 * Adapter installed as each connection's post-handler that supplies its fixed connection to
	 * the two-argument handleCommand of the owner.
	 */
	class WLCommandHandler implements ICommandHandler {
		
		private final IWLCommandHandler m_cmdHandler;
		private final IWebLinkConnection m_connection;
		
		WLCommandHandler(IWLCommandHandler cmdHandler, IWebLinkConnection connection) {
			m_cmdHandler = cmdHandler;
			m_connection = connection;
		}
			
		@Override
		public boolean handleCommand(Command command) {
			return m_cmdHandler.handleCommand(command, m_connection);
		}
	}
	
}
