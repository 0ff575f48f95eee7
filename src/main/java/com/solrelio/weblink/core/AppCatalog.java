/*
 * Keeps a set of application records keyed by their trimmed app ID, plus a message ID and a flag
 * word, and converts the whole set to and from a binary layout in a DataBuffer. The layout is a
 * 6-byte header of app count, flags and message ID as 16-bit values, followed by each AppInfo
 * record as written by AppInfo.serialize. getCatalogSerializeSize gives the byte count a caller
 * needs before calling serialize. deserialize replaces the current contents and routes each
 * decoded record through addApplication, so the same trimming and overwrite rules apply.
 */
package com.solrelio.weblink.core;

import java.util.HashMap;
import java.util.Set;

public class AppCatalog
{	
	/**
	 * Records are stored under the trimmed ID, so " a " and "a" share one slot, and a later add
	 * with the same ID replaces the earlier record.
	 */
	private final HashMap<String,AppInfo> m_appInfoMap = new HashMap<String,AppInfo>();
	
	private short m_msgID = 0;
    private short m_flags = 0;      
    
    /**
     * Bits of the flag word; only AutoUpdate and StopAutoUpdate have test helpers here.
     */
    public static class ApplicationCatalogFlags
    {
        public static final short AutoUpdate     = 0x01;
        public static final short FullCatalog    = 0x02;
        public static final short StopAutoUpdate = 0x04;
    };
    
	public void addApplication(AppInfo app)
	{
		if (app == null)
			throw new IllegalArgumentException("app cannot be null");
		
		String appID = app.getAppID();
		if (isNull(appID))
			throw new IllegalArgumentException("app ID must be set");
		
		appID = appID.trim();
		m_appInfoMap.put(appID, app);
	}
	
	public AppInfo removeApplication(String appID)
	{
		if (isNull(appID))
			throw new IllegalArgumentException("app ID must be provided");
		
		appID = appID.trim();
		return m_appInfoMap.remove(appID);
	}
	
	public AppInfo getApplication(String appID)
	{
		if (isNull(appID))
			throw new IllegalArgumentException("app ID must be provided");

		appID = appID.trim();
		return m_appInfoMap.get(appID);
	}
	
	public int getApplicationCount()
	{
		return m_appInfoMap.size();
	}

	public short getMsgID()
    {
        return this.m_msgID;
    }
    
    public void setMsgID(short msgID)
    {
        this.m_msgID = msgID;
    }
    
    public short getFlags()
    {
        return this.m_flags;
    }
    
    public void setFlags(short flags)
    {
        this.m_flags = flags;
    }	
	
	private static final int HEADER_SIZE = 6;
	
	public int getCatalogSerializeSize()
	{
		int serializeSize = HEADER_SIZE;
		
		for (AppInfo app : m_appInfoMap.values()) 
			serializeSize += app.getAppSerializeSizePlusHeader();
		
		return serializeSize;
	}
	
	public void serialize(DataBuffer buffer, int offset)
	{
		// The count is narrowed to a short, matching the 16-bit field that deserialize reads back.
		buffer.putShort(offset, (short)m_appInfoMap.size());
		offset += 2;
		buffer.putShort(offset, m_flags);
		offset += 2;
		buffer.putShort(offset, m_msgID);
		offset += 2;
		
		// Records are written in HashMap iteration order, which is not insertion order.
		for (AppInfo app : m_appInfoMap.values()) 
			offset += app.serialize(buffer, offset);
	}
	
	public boolean deserialize(DataBuffer buffer, int offset)
	{
        boolean result = false;
        m_appInfoMap.clear();
        
		short appCount = buffer.getShort(offset);
		offset += 2;
		m_flags = buffer.getShort(offset);
		offset += 2;
		m_msgID = buffer.getShort(offset);
		offset += 2;
    
        if (appCount >= 0)
        {
            result = true;
            // Stops at the first record whose decode reports size 0; records decoded before it
            // stay in the map and the method returns false. A negative count also returns false,
            // leaving the map empty.
            for (short i = 0; result && i < appCount; i++)
            {
            	AppInfo app = new AppInfo();               
                int size = app.deserialize(buffer, offset);
                boolean deserializeSizeValid = size > 0;
                if (deserializeSizeValid)
            	{
                	// A record without a string app ID gets an empty one, since addApplication
                	// rejects a null ID.
                	if(app.getAppID() == null) {
                		app.setAppID("");
                	}
                    offset += size;

                    addApplication(app);
            	}

                result = deserializeSizeValid;
            }
        }
        
        return result;
	}
	
	public boolean isEqual(AppCatalog other)
	{
		boolean result = m_msgID == other.m_msgID &&
		                 m_flags == other.m_flags &&
		                 m_appInfoMap.size() == other.m_appInfoMap.size();
        
        if (result)
        {
	        Set<String> keySet = m_appInfoMap.keySet();
	        Set<String> otherKeySet = other.m_appInfoMap.keySet();
	        result = keySet.equals(otherKeySet);	        
	        if (result)
	        {
		        for (String key : keySet)
		        {
		            AppInfo app = m_appInfoMap.get(key);
		            AppInfo otherApp = other.m_appInfoMap.get(key);
		        
		        	result = app.isEqual(otherApp);
		            
		            if (!result)
		                break;
		        }
	        }
        }
        return result;
	}
	
    public boolean isAutoUpdateFlagSet()
    {
        return (m_flags & ApplicationCatalogFlags.AutoUpdate) == ApplicationCatalogFlags.AutoUpdate;
    }
    
    public boolean isStopAutoUpdateFlagSet()
    {
        return (m_flags & ApplicationCatalogFlags.StopAutoUpdate) == ApplicationCatalogFlags.StopAutoUpdate;
    }

    public AppInfo getApp(int iPosition)
    {
        AppInfo appInfo = null;
        if(iPosition < m_appInfoMap.size())
        {
            // The position indexes the HashMap's current iteration order, so it is stable only
            // while the map is unchanged.
            appInfo = (AppInfo)m_appInfoMap.values().toArray()[iPosition];
        }
        return appInfo;
    }
    
	private boolean isNull(String str) {
		return str == null;
	}
}
