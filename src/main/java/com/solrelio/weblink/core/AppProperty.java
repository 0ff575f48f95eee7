/*
 * Models one typed application property and its binary form: a 2-byte ID, a 4-byte payload length,
 * then the payload. Public constructors build a value of an explicit type. The package-private
 * buffer constructor decodes one and records how many bytes it consumed, which AppInfo uses to
 * step through a record. On decode the type comes only from the ID through PropertyID.getPropType,
 * so a property encoded with a type other than its ID's mapping is read back as the mapped type.
 */
package com.solrelio.weblink.core;

import java.util.Arrays;

public class AppProperty
{
    public static enum PropertyType
    {
        STRING,
        INTEGER,
        SHORT,
        BYTE,
        BINARY
    }
    
    /**
     * isValidID accepts IDs 0 to 10 inclusive, so Ignore (0) passes even though MinUsableID is 1.
     * Anything else is rejected by the public constructors and dropped by AppInfo.deserialize.
     */
    public static class PropertyID
    {
        private static final short InvalidID           = -1;

        public static final short MinID        		   = 0;
        public static final short MaxID                = 10;      
        
        public static final short Ignore               = 0;
        public static final short MinUsableID          = 1; 
        public static final short ApplicationID        = 1;
        public static final short DisplayName          = 2;
        public static final short DisplayNameLanguage  = 3;
        public static final short Category             = 4;
        public static final short ImageWidth           = 5;
        public static final short ImageHeight          = 6;
        public static final short AppImage             = 7;
        public static final short AppStatus            = 8;
        public static final short AppRecordFlags       = 9;
        public static final short AppImageSignature    = 10;
    
        static boolean isValidID(Short id)
        {
            return id >= MinID && id <= MaxID;
        }

        /**
         * For example, ID 5 maps to SHORT and 8 to BYTE, while 7, 10 or 0 fall to the default
         * BINARY. INTEGER is never chosen here, so integer properties arise only from the int
         * constructor.
         */
        static PropertyType getPropType(Short id)
        {
            PropertyType propType;
            
            switch (id)
            {
            case ApplicationID:
            case DisplayName:
            case DisplayNameLanguage:
            case Category:
                propType = PropertyType.STRING;
                break;
            case ImageWidth:
            case ImageHeight:
            case AppRecordFlags:
                propType = PropertyType.SHORT;
                break;
            case AppStatus:
                propType = PropertyType.BYTE;
                break;
            default:
                propType = PropertyType.BINARY;
                break;
            }
            return propType;
        }
    }
    
    
    private static final int HEADER_SIZE = 6; // 2 byte id + 4 byte length

    private final short m_id;
    private final PropertyType m_type; 

    private final String m_stringVal;
    private final byte m_byteVal;
    private final short m_shortVal;
    private final int m_intVal;
    private final byte[] m_binaryVal;

    
    /**
     * Stays 0 for properties built by the public constructors; only the decoding constructor sets
     * it.
     */
    private int m_deserializedSize = 0;
    
    /**
     * bufSize is the number of bytes left in the enclosing record, not in the whole buffer.
     */
    AppProperty(DataBuffer buffer, int offset, int bufSize)
    {
    	if (HEADER_SIZE > bufSize)
    	{
    		throw new IllegalArgumentException("Invalid serialization data");
    	}

        // offset is relative to the buffer's current position, as the raw array copies below add
        // getPos() to it.
        m_id = buffer.getShort(offset);
        offset += 2;
        int size = buffer.getInt(offset);
        
        offset += 4;
        
        // The payload must fit both the record (bufSize minus the 6 header bytes) and the backing
        // array. With bufSize 20, for instance, a payload length above 14 throws.
        if (size < 0 || size > bufSize - HEADER_SIZE ||
            size > buffer.getData().length - buffer.getPos() - offset)
        {
        	throw new IllegalArgumentException("Invalid serialization data");
        }
        
        m_type = PropertyID.getPropType(m_id);
        
        switch (m_type)
        {
            case BINARY:
                {
                    m_stringVal = null;
                    m_byteVal = 0;
                    m_shortVal = 0;
                    m_intVal = 0;
                    // A zero-length binary payload decodes as null rather than as an empty array.
                    if (size > 0)
                    {
                    	m_binaryVal = new byte[size];
                    	System.arraycopy(buffer.getData(), buffer.getPos() + offset, m_binaryVal, 0, size);
                    }
                    else
                    {
                    	m_binaryVal = null;
                    }
                    break;
                }
            case BYTE:
            {
                m_stringVal = null;
                m_byteVal = buffer.getByte(offset, size);
                m_shortVal = 0;
                m_intVal = 0;
                m_binaryVal = null;
                break;
            }
            case INTEGER:
            {
                m_stringVal = null;
                m_byteVal = 0;
                m_shortVal = 0;
                m_intVal = buffer.getInt(offset, size);
                m_binaryVal = null;
                break;
            }
            case SHORT:
            {
                m_stringVal = null;
                m_byteVal = 0;
                m_shortVal = buffer.getShort(offset, size);
                m_intVal = 0;
                m_binaryVal = null;
                break;
            }
            case STRING:
                {
                	m_byteVal = 0;
                	m_shortVal = 0;
                	m_intVal = 0;
                	m_binaryVal = null;
                	
                    if (size > 0)
                    {
                        // Bytes are decoded with the platform default charset, matching getBytes
                        // in serialize. A zero-length payload yields null, so an empty string that
                        // was written out comes back as null.
                        m_stringVal = new String(buffer.getData(), buffer.getPos() + offset, size);
                    }
                    else
                    {
                    	m_stringVal = null;
                    }
                    break;
                }
            default:
                throw new UnsupportedOperationException("AppProperty: type not implemented");
        }
        // The consumed size is header plus payload, for example 6 + 8 = 14 for an 8-byte string.
        m_deserializedSize = size + HEADER_SIZE;
    }
    
    public AppProperty(short id, byte byteVal)
    {
        if (!PropertyID.isValidID(id))
        {
        	throw new IllegalArgumentException("ID is invalid!");
        }

        m_byteVal = byteVal;
        m_type = PropertyType.BYTE;
        m_id = id;
        
        m_shortVal = 0;
        m_intVal = 0;
        m_stringVal = null;
        m_binaryVal = null;
    }
    
    public AppProperty(short id, int intVal)
    {
        if (!PropertyID.isValidID(id))
        {
        	throw new IllegalArgumentException("ID is invalid!");
        }

        m_intVal = intVal;
        m_type = PropertyType.INTEGER;
        m_id = id;
        
        m_byteVal = 0;
        m_shortVal = 0;
        m_stringVal = null;
        m_binaryVal = null;
    }
    
    public AppProperty(short id, String stringVal)
    {
        if (!PropertyID.isValidID(id))
        {
        	throw new IllegalArgumentException("ID is invalid!");
        }

        m_stringVal = stringVal;
        m_type = PropertyType.STRING;
        m_id = id;
        
        m_byteVal = 0;
        m_shortVal = 0;
        m_intVal = 0;
        m_binaryVal = null;
    }
    
    public AppProperty(short id, short shortVal)
    {
        if (!PropertyID.isValidID(id))
        {
        	throw new IllegalArgumentException("ID is invalid!");
        }

        m_shortVal = shortVal;
        m_type = PropertyType.SHORT;
        m_id = id;
        
        m_byteVal = 0;
        m_stringVal = null;
        m_intVal = 0;
        m_binaryVal = null;
    }
    
    public AppProperty(short id, byte[] binaryVal, boolean copy)
    {
        if (!PropertyID.isValidID(id))
        {
        	throw new IllegalArgumentException("ID is invalid!");
        }

        m_type = PropertyType.BINARY;
        m_id = id;

        int size = (binaryVal == null ? 0 : binaryVal.length); 
        // With copy false, or with an empty array, the caller's array is kept by reference, so
        // later changes to it show through.
        if (copy && size > 0)
        {
        	m_binaryVal = new byte[size];
        	System.arraycopy(binaryVal, 0, m_binaryVal, 0, size);
        }
        else
        	m_binaryVal = binaryVal;
        
        m_byteVal = 0;
        m_stringVal = null;
        m_shortVal = 0;
        m_intVal = 0;
    }
    
	public short getID()
	{
		return m_id;
	}
	
	public PropertyType getType()
	{
		return m_type;
	}
	
	public boolean isEqual(AppProperty other)
	{
		// Checks for the same instance first. Otherwise the type, the ID and all three scalar
		// fields must match before strings and arrays are compared.
		boolean result = other == this;

		if (!result)
		{
			result = (other != null &&
					m_type == other.m_type && m_id == other.m_id &&
                    m_byteVal == other.m_byteVal && 
                    m_shortVal == other.m_shortVal &&
					m_intVal == other.m_intVal);
		}
		
	    if (result)
	    {
	    	// Strings match when both are null or have equal contents.
	    	result = m_stringVal == other.m_stringVal || 
	                 (m_stringVal != null && other.m_stringVal != null && 
	                  m_stringVal.compareTo(other.m_stringVal) == 0);
	    }
	    
        if (result)
        {
            // Arrays.equals also treats two nulls as equal and otherwise compares the arrays
            // element by element.
            result = m_binaryVal == other.m_binaryVal || Arrays.equals(m_binaryVal, other.m_binaryVal);
        }
        
	    return result;
	}

	/**
	 * The size is header plus payload: 1, 2 or 4 bytes for BYTE, SHORT and INTEGER, the
	 * default-charset byte length for STRING, and the array length for BINARY. A null value adds
	 * nothing.
	 */
	int getSerializeSize()
	{
		int serializeSize = HEADER_SIZE;
		
		switch (m_type)
		{
            case BYTE:
                {
                    serializeSize += 1;
                    break;
                }
            case INTEGER:
            {
                serializeSize += 4;
                break;
            }
            case SHORT:
            {
                serializeSize += 2;
                break;
            }
            case STRING:
            {
            	if (m_stringVal != null)
            		serializeSize += m_stringVal.getBytes().length;
                break;
            }
            case BINARY:
            {
            	if (m_binaryVal != null)
            		serializeSize += m_binaryVal.length;
            	break;
            }
            default:
                throw new UnsupportedOperationException("getSerializeSize: type not implemented");
		}
		
		return serializeSize;
	}
	
	
	public int serialize(DataBuffer buffer, int offset)
	{
		int ret = getSerializeSize();		
		
		buffer.putShort(offset, m_id);
		offset += 2;
		
		// Writes the payload length, not the total, so the reader's size checks see only the
		// payload bytes.
		buffer.putInt(offset, ret - HEADER_SIZE);
		offset += 4;
		
		switch (m_type)
		{
		case BINARY:
			{
				if (m_binaryVal != null && m_binaryVal.length > 0)
				{
	                System.arraycopy(m_binaryVal, 0, buffer.getData(), buffer.getPos() + offset, m_binaryVal.length);
				}
				break;
			}
    		case BYTE:
    		{
    			buffer.putByte(offset, m_byteVal);
    			break;
    		}
    		case INTEGER:
    		{
    			buffer.putInt(offset, m_intVal);
    			break;
    		}
    		case SHORT:
    		{
    			buffer.putShort(offset, m_shortVal);
    			break;
    		}
    		case STRING:
    		{		
    			// An empty string writes no payload bytes, matching its size of 6 from
    			// getSerializeSize.
    			if (m_stringVal != null && m_stringVal.length() > 0)
    			{
	                byte[] stringBytes = m_stringVal.getBytes();
	                System.arraycopy(stringBytes, 0, buffer.getData(), buffer.getPos() + offset, stringBytes.length);
    			}
    			break;
    		}
    		default:
    			throw new UnsupportedOperationException("serialize: type not implemented");
		}
		
		// Returns the full byte count including the header, so callers can advance their offset by
		// it.
		return ret;
	}

	/**
	 * Nonzero only for decoded properties; AppInfo treats a size of 0 as a decode failure.
	 */
	int getDeserializeSize()
	{
		return m_deserializedSize;
	}
	
	public String getStringValue() {
		return m_stringVal;
	}
	
	public byte getByteValue() {
		return m_byteVal;
	}
	
	public short getShortValue() {
		return m_shortVal;
	}
	
	public int getIntValue() {
		return m_intVal;
	}
	
	public byte[] getBinaryValue() {
		return m_binaryVal;
	}
}
