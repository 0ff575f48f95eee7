/*
 * Represents one application as a set of typed AppProperty values keyed by property ID, and reads
 * and writes it as a length-prefixed record. The record is a 4-byte int holding the byte count of
 * the properties that follow, then each property in its own id-length-payload form. serialize and
 * getAppSerializeSizePlusHeader share the same size sum, and deserialize walks the properties
 * until that count is used up. The app ID is itself stored as the ApplicationID property.
 */
package com.solrelio.weblink.core;

import com.solrelio.mcs.logger.MCSLogger;

import java.util.HashMap;
import java.util.Set;

public class AppInfo
{    
	private static final String TAG = "weblink.core.AppInfo";
	
    /**
     * Byte codes for an app status value; this class stores none of them itself.
     */
    public class ApplicationInfoStatus
    {
        public static final byte UNKNOWN = 0;
        public static final byte INSTALLED = 1;
        public static final byte NOT_INSTALLED = 2;
        public static final byte DISABLED = 3;
        public static final byte HIDDEN = 4;
        public static final byte CAN_LAUNCH = 5;
        public static final byte UNSUPPORTED_ACTION = 6;
    }
    
	final private HashMap<Short,AppProperty> m_propertyMap;
	
	public AppInfo()
	{
		m_propertyMap = new HashMap<Short, AppProperty>();
	}
	
	public AppInfo(AppInfo src)
	{
		m_propertyMap = new HashMap<Short, AppProperty>();
		if(src != null)
		{
			// Copies the map entries only, so both instances then share the same AppProperty
			// objects.
			m_propertyMap.putAll(src.m_propertyMap);
		}
	}
	
	public void addProperty(AppProperty property)
	{
		if (property == null)
			throw new IllegalArgumentException("appProperty cannot be null");
		
		short id = property.getID();
		m_propertyMap.put(id, property);
	}
	
	public AppProperty getProperty(short id)
	{
		return m_propertyMap.get(id);
	}
	
	public AppProperty removeProperty(short id)
	{
		return m_propertyMap.remove(id);
	}
	
	public boolean isPropertySet(short id)
	{
		return m_propertyMap.containsKey(id);
	}
	
	public String getAppID()
	{
		// Null when the property is absent or holds a non-string type.
		AppProperty appIDProp = m_propertyMap.get(AppProperty.PropertyID.ApplicationID);
		return appIDProp != null && appIDProp.getType() == AppProperty.PropertyType.STRING ? appIDProp.getStringValue() : null;
	}
	
	void setAppID(String appID)
	{
		AppProperty appIDProp = new AppProperty(AppProperty.PropertyID.ApplicationID, appID);		
		addProperty(appIDProp);
	} 
	
	private static final int HEADER_SIZE = 4;
	
	int getAppSerializeSizePlusHeader()
	{
		int serializeSize = HEADER_SIZE;
		for (AppProperty prop : m_propertyMap.values())
			serializeSize += prop.getSerializeSize();
		
		return serializeSize;
	}
	
	int serialize(DataBuffer buffer, int offset)
	{
		// The return value includes the 4-byte header, so the caller can advance its offset by it
		// directly.
		int ret = getAppSerializeSizePlusHeader();
		
		int size = ret - HEADER_SIZE;
		buffer.putInt(offset, size);
		offset += HEADER_SIZE;
		
		for (AppProperty prop : m_propertyMap.values())
			offset += prop.serialize(buffer, offset);
		
		return ret;		
	}
	
	
	int deserialize(DataBuffer buffer, int offset)
	{
        int ret = HEADER_SIZE;
        int size = buffer.getInt(offset);
        offset += HEADER_SIZE;

        boolean result = size > 0;
        while(size > 0)
        {
        	try
        	{
	            // Each property gets the remaining record byte count, so it can reject a header or
	            // payload that would run past the record.
	            AppProperty property = new AppProperty(buffer, offset, size);            
	            int appPropertySize = property.getDeserializeSize();
	            if (appPropertySize > 0)
	            {
	                // For example, a record size of 14 holding one string property with an 8-byte
	                // payload consumes 6 + 8 = 14 bytes. That leaves size at 0, and the method
	                // returns 4 + 14 = 18.
	                ret += appPropertySize;
	                offset += appPropertySize;
	                size -= appPropertySize;
	                
	    			// Properties with out-of-range IDs are still skipped over by their size but
	    			// are not stored.
	    			if(AppProperty.PropertyID.isValidID(property.getID()))
	    			{
	                    m_propertyMap.put(property.getID(), property);
	                }
	    			else
	    			{
	    				MCSLogger.log(TAG, "Unsupported property ID received: " + property.getID());
	    			}
	            }
	            else
	            {
	                ret = 0;
	                break;
	            }
        	}
        	catch(Throwable t)
        	{
        		// Any exception from decoding, such as a rejected header, makes the whole record
        		// fail with 0.
        		ret = 0;
        		break;
        	}
        }
        
        // An empty record (size 0) is rejected as well
        result = result && size == 0;
        return result ? ret : 0;
	}
	
	public boolean isEqual(AppInfo other)
	{
		boolean result = other != null && m_propertyMap.size() == other.m_propertyMap.size();
		
	    if (result)
	    {
	        Set<Short> keySet = m_propertyMap.keySet();
	        Set<Short> otherKeySet = other.m_propertyMap.keySet();
	        result = keySet.equals(otherKeySet);	        
	        if (result)
	        {
	        	for (Short key : keySet)
	        	{
	        		AppProperty appProp = m_propertyMap.get(key);
	        		AppProperty otherAppProp = other.m_propertyMap.get(key);
	            
	        		result = appProp.isEqual(otherAppProp);
	            
	        		if (!result)
	        			break;
	        	}
	        }
	    }
	    return result;
	}

	public HashMap<Short, AppProperty> getPropertyMap() {
		return m_propertyMap;
	}
}
