/*
 * Combines several WebLink connections, one per connection method of a scenario, behind a single
 * connection interface. The constructor fills a map keyed by connection method ID with empty
 * (null) slots. onWebLinkConnectionReady attaches a connection to a slot, and
 * onWebLinkConnectionClosed empties it again. Outgoing commands go to the channel set for their ID
 * by setCommandChannel, or to the default channel if none is set, while pings always use the ping
 * channel. Lifecycle, listener and rate calls go to every attached connection, and incoming
 * commands are passed to scenario handlers keyed by command ID.
 */
package com.solrelio.weblink.core;

import com.solrelio.mcs.common.IMCSDataLayer;
import com.solrelio.mcs.connectionmanager.ConnectionMethod;
import com.solrelio.mcs.connectionmanager.ConnectionScenario;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.core.commandhandling.Command;
import com.solrelio.weblink.core.commandhandling.ICommandHandler;
import com.solrelio.weblink.core.commandhandling.OnCommandDetectedListener;
import com.solrelio.weblink.core.commandhandling.OnCommandSentListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

public class WLScenarioConnection implements IWebLinkConnection, IWLCommandHandler
{
	/**
	 * Callback that receives this aggregate, the underlying connection the command came in on, and
	 * the command; its boolean result is returned as the handled flag.
	 */
	interface IScenarioCommandHandler
	{
		boolean handleCommand(WLScenarioConnection connection, IWebLinkConnection commConnection, Command cmd); 
	}

	private static final String TAG = "WLScenarioConnection";
	/**
	 * Maps a command ID to the connection method ID that should carry it. Keys are Integer, so
	 * lookups with a short ID must widen it first.
	 */
	private final HashMap<Integer, String> m_cmdChannels = new HashMap<Integer, String>(); 
    /**
     * Holds one key per scenario connection method, plus any added through addConnectionMethod; a
     * null value means that method has no attached connection yet. Keys are only added, never
     * removed, so closing a connection keeps its slot.
     */
    private final HashMap<String, IWebLinkConnection> m_connectionsMap = new HashMap<String, IWebLinkConnection>();
    /**
     * Holds one handler per command ID; registering a second handler for the same ID replaces the
     * first.
     */
    private final HashMap<Short, IScenarioCommandHandler> m_cmdHandlers = new HashMap<Short, IScenarioCommandHandler>();
    private final String m_defaultChannelConnectionMethodID;
    private final String m_pingChannelConnectionMethodID;
    private final ConnectionScenario m_scenario;
   
	public WLScenarioConnection(ConnectionScenario scenario, String defaultChannelConnectionMethodID, String pingChannelConnectionMethodID)
	{
		m_scenario = scenario;
		m_defaultChannelConnectionMethodID = defaultChannelConnectionMethodID;
		m_pingChannelConnectionMethodID = pingChannelConnectionMethodID;
		
    	// Creates one empty slot per scenario step; steps that share a method ID end up as a
    	// single key.
    	int connectionSteps = scenario.getConnectionSteps();
    	for (int i = 0; i < connectionSteps; i++)
    	{
    		m_connectionsMap.put(scenario.getStepConnectionMethodID(i), null);
    	}
	}

	@Override
	public void terminate()
	{
		// Terminates attached connections but leaves them in the map, so the slots still look
		// occupied afterwards.
		Collection<IWebLinkConnection> values = m_connectionsMap.values();
		for (IWebLinkConnection connection : values) 
		{
			if(connection != null)
			{
				connection.terminate();		
			}
		}
	}

	@Override
	public boolean init(IMCSDataLayer dataLayer)
	{
		return true;
	}

	@Override
	public boolean suspend()
	{
		// Stops at the first connection that fails, so the connections after it are never asked to
		// suspend. The result is true when nothing is attached.
		boolean result = true;
		Collection<IWebLinkConnection> values = m_connectionsMap.values();
		for (IWebLinkConnection connection : values) 
		{
			if(connection != null)
			{
				result = connection.suspend();
			}
			
			if(result == false)
			{
				break;
			}
		}
		
		return result;
	}

	@Override
	public boolean resume()
	{
		boolean result = true;
		Collection<IWebLinkConnection> values = m_connectionsMap.values();
		for (IWebLinkConnection connection : values) 
		{
			if(connection != null)
			{
				result =  connection.resume();
			}
			
			if(result == false)
			{
				break;
			}
		}
		return result;
	}

	@Override
	public boolean isSuspended()
	{
		// Returns true as soon as any attached connection reports suspended, and false for an
		// empty map or one with only null slots.
		boolean result = false;
		Collection<IWebLinkConnection> values = m_connectionsMap.values();
		for (IWebLinkConnection connection : values) 
		{
			if(connection != null)
			{
				result =  connection.isSuspended();
			}
			
			if(result)
			{
				break;
			}
		}

		return result;
	}

	@Override
	public boolean isConnected()
	{
		// check if all connections are present and connected
		boolean result = false;
		// An empty map returns false, because result starts out false. Example: with two methods,
		// one attached and connected and the other still null, the loop reaches the null slot and
		// returns false.
		Collection<IWebLinkConnection> values = m_connectionsMap.values();
		for (IWebLinkConnection connection : values) 
		{
			if(connection == null)
			{
				result = false;
				break;
			}
			
			result = connection.isConnected();
			if(result == false)
			{
				break;
			}
		}
		return result;
	}

	@Override
	public void registerHandler(short commandID, ICommandHandler handler)
	{
	}

	@Override
	public void unregisterHandler(ICommandHandler handler)
	{
	}

	public void registerHandler(short commandID, IScenarioCommandHandler handler)
	{
		// This overload is the one that stores handlers; onCommandReceived and handleCommand read
		// them back by command ID.
		m_cmdHandlers.put(commandID, handler);
	}
	
	public void unregisterHandler(IScenarioCommandHandler handler)
	{
		// Keys are collected first and removed afterwards, because removing from a HashMap while
		// iterating its key set throws ConcurrentModificationException. Handlers are compared by
		// identity, so a handler registered under several IDs is removed from all of them.
		ArrayList<Short>toRemove = new ArrayList<Short>();
		Set<Short> keys = m_cmdHandlers.keySet();
		for (Short commandID : keys)
		{
			IScenarioCommandHandler h = m_cmdHandlers.get(commandID);
			if(h == handler) 
			{
				toRemove.add(commandID);
			}
		}	
		
		for (Short commandID : toRemove)
		{
			m_cmdHandlers.remove(commandID);
		}
	}

	@Override
	public void registerPreHandler(ICommandHandler preHandler)
	{
	}

	@Override
	public void registerPostHandler(ICommandHandler postHandler)
	{
	}
	
	@Override
	public boolean forwardCommand(Command cmd)
	{
		boolean result = false;
		// Returns false when the routed channel has no attached connection, or when its method ID
		// is not a key at all.
		IWebLinkConnection connection = findConnection(cmd.getCommandID());
		if(connection != null)
		{
			result = connection.forwardCommand(cmd);
		}
		
		return result;
	}

	private IWebLinkConnection findConnection(short commandId)
	{
		// check if there is an dedicated channel for command ID, otherwise proceed with the default one
		String connectionMethodID = m_defaultChannelConnectionMethodID;
		// The cast is needed because a boxed Short never equals an Integer key. Example: after
		// setCommandChannel(0x4C, "m2"), command 0x4C resolves to "m2", and every other ID falls
		// back to the default channel.
		String comandDedicatedMethodID = m_cmdChannels.get((int) commandId);
		if(comandDedicatedMethodID != null)
		{
			connectionMethodID = comandDedicatedMethodID;
		}
		
		// get connection from map
		return m_connectionsMap.get(connectionMethodID);
	}

	@Override
	public boolean canSendCommand()
	{
        // Returns true if any attached connection can send, even though sendCommand only uses the
        // one routed connection for a given command.
        boolean result = false;
		Collection<IWebLinkConnection> values = m_connectionsMap.values();
        for(IWebLinkConnection connection : values)
        {
            if(connection != null && connection.canSendCommand())
            {
                result = true;
                break;
            }
        }
	
        return result;
	}

	@Override
	public boolean hasCommand(int commandId)
	{
        boolean result = false;
		Collection<IWebLinkConnection> values = m_connectionsMap.values();
        for(IWebLinkConnection connection : values)
        {
            if(connection != null && connection.hasCommand(commandId))
            {
                result = true;
                break;
            }
        }
        
        return result;
	}

	@Override
	public boolean removeCommandsWithID(int commandID)
	{
        // Does not stop at the first success, so every attached connection is purged; returns true
        // if at least one removed something.
        boolean result = false;
        Collection<IWebLinkConnection> values = m_connectionsMap.values();
        for(IWebLinkConnection connection : values)
        {
            if(connection != null && connection.removeCommandsWithID(commandID))
            {
                result = true;
            }
        }
    		
        return result;
	}

	@Override
	public boolean sendCommand(Command cmd)
	{
        boolean result = false;

        IWebLinkConnection connection = findConnection(cmd.getCommandID());
        if(connection != null)
        {
        	result = connection.sendCommand(cmd);
        }
		return result;
	}

	@Override
	public int getReceiveDataRate()
	{
		// Sums the rates of all attached connections, giving 0 when none are attached.
		int result = 0;
		Collection<IWebLinkConnection> values = m_connectionsMap.values();
		for (IWebLinkConnection connection : values) 
		{
			 if(connection != null)
			 {
				 result += connection.getReceiveDataRate();
			 }
		}
		return result;
	}

	@Override
	public int getSendDataRate()
	{
		int result = 0;
		Collection<IWebLinkConnection> values = m_connectionsMap.values();
		for (IWebLinkConnection connection : values) 
		{
			if(connection != null)
			{
				result +=  connection.getSendDataRate();
			}
		}
		return result;
	}

	@Override
	public void setCommandDetectedListener(OnCommandDetectedListener onCommandDetectedListener)
	{
		// Only connections attached at the time of this call get the listener; one attached later
		// through onWebLinkConnectionReady does not get it from here.
		Collection<IWebLinkConnection> values = m_connectionsMap.values();
		for (IWebLinkConnection connection : values) 
		{
			if(connection != null)
			{
				connection.setCommandDetectedListener(onCommandDetectedListener);
			}
		}
	}

	@Override
	public void setCommandSentListener(OnCommandSentListener listener)
	{
		Collection<IWebLinkConnection> values = m_connectionsMap.values();
		for (IWebLinkConnection connection : values) 
		{
			if(connection != null)
			{
				connection.setCommandSentListener(listener);
			}
		}
	}

	@Override
	public void sendPingCommand(boolean withPayload, boolean block)
	{
		// Pings use only the ping channel; nothing is sent if that slot is empty or its ID is not
		// a key.
		IWebLinkConnection connection = m_connectionsMap.get(m_pingChannelConnectionMethodID);
		if(connection != null)
		{
			connection.sendPingCommand(withPayload, block);
		}
	}

	@Override
	public void setPingTimeInterval(long intervalMillis)
	{
		IWebLinkConnection connection = m_connectionsMap.get(m_pingChannelConnectionMethodID);
		if(connection != null)
		{
			connection.setPingTimeInterval(intervalMillis);
		}
	}

	boolean addConnectionMethod(String connectionMethodID)
	{
		boolean result = false;
		
		// Returns false for a known ID, so an already attached connection is never reset to null
		// by this call.
		if(m_connectionsMap.containsKey(connectionMethodID) == false)
		{
			m_connectionsMap.put(connectionMethodID, null);
			result = true;
		}
		return result;
	}

	boolean onWebLinkConnectionReady(ConnectionMethod connectionMethod, IWebLinkConnection connection)
	{
		MCSLogger.log(TAG, "onWebLinkConnectionReady(): ");
		boolean result = false;

		String connectionMethodID = connectionMethod.getConnectionMethodID();
		
		IWebLinkConnection weblinkConnection = m_connectionsMap.get(connectionMethodID);
		// get also returns null for an ID that is not yet a key, so such a method is added as a
		// new entry. An occupied slot is kept and the call returns false.
		if(weblinkConnection == null)
		{
			result = true;
			MCSLogger.log(TAG, "onWebLinkConnectionReady() attaching: " );
			m_connectionsMap.put(connectionMethodID, connection);
		}

		return result;
	}

	boolean onWebLinkConnectionClosed(ConnectionMethod connectionMethod)
	{
		boolean result = false;
		
		String connectionMethodID = connectionMethod.getConnectionMethodID();
		MCSLogger.log(TAG, "onWebLinkConnectionClosed() ");

	    // put returns the previous value and keeps the key, so the method can be attached again
	    // later; the result is true only if something was detached.
	    IWebLinkConnection connection = m_connectionsMap.put(connectionMethodID, null);
		if(connection != null)
		{
			result = true;
		}

		return result;
	}
	
	boolean onCommandReceived(Command cmd, IWebLinkConnection connection)
	{
        boolean result = false;
    	boolean containsConn = false;
    	Collection<IWebLinkConnection> values = m_connectionsMap.values();
		// Identity scan over the attached connections, so commands from a connection outside this
		// scenario never reach a handler.
		for (IWebLinkConnection value : values) 
		{
			if(value == connection)
			{
				containsConn = true;
				break;
			}
		}
		
		if(containsConn)
		{
			IScenarioCommandHandler handler = m_cmdHandlers.get(cmd.getCommandID());
			if(handler != null)
			{
				result = handler.handleCommand(this, connection, cmd);
			}
		}
		return result;
	}

	public void setCommandChannel(int commandId, String channelID)
	{
		m_cmdChannels.put(commandId, channelID);
	}

	int getPriority()
	{
		// Returns -1 when there is no scenario.
		int priority = -1;
		if(m_scenario != null)
		{
			priority = m_scenario.getPriority();
		}
		return priority;
	}

	public ConnectionScenario getConnectionScenario()
	{
		return m_scenario;
	}

	@Override
	public boolean handleCommand(Command command, IWebLinkConnection connection)
	{
        boolean result = false;
		// Same dispatch as onCommandReceived, but without checking that the connection belongs to
		// this scenario.
		IScenarioCommandHandler handler = m_cmdHandlers.get(command.getCommandID());
		if(handler != null)
		{
			result = handler.handleCommand(this, connection, command);
		}
		return result;
	}
    @Override
    public <T> T getCapabilityInterface( Class<T> interfaceType)
    {
    	// Returns null for every requested interface type.
    	return null;
    }

	@Override
	public void onDataReceived(IMCSDataLayer dataLayer) {
	}

	@Override
	public void onConnectionClosed(IMCSDataLayer dataLayer) {
	}
}
