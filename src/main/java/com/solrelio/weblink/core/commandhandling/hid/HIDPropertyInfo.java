package com.solrelio.weblink.core.commandhandling.hid;

import com.solrelio.weblink.core.DataBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Represents a class for storing and reading Human Input Device property value
 */
public class HIDPropertyInfo {
    
    /** Creates an empty property entry */
    public HIDPropertyInfo()
    {
    }
    
    /**
     * Creates a typed property entry.
     * @param propertyId - the unique Id of the property. Its upper 4 bits define the value type
     * @param value - the value of the property of the given type
     * @throws IllegalArgumentException if the propertyId is invalid or its type
     * requires a different value size
     */
    public HIDPropertyInfo(short propertyId, byte value) throws IllegalArgumentException
    {
        // check that the value size matches the type of the id
        init(propertyId, (short) 1);
        // fill the buffer
        m_valueBuffer.put(value);
    }
       
    /** Creates a double property info */
    public HIDPropertyInfo(short propertyId, double value) throws IllegalArgumentException
    {
        // check that the value size matches the type of the id
        init(propertyId, (short) 8);
        // fill the buffer
        m_valueBuffer.putDouble(0, value);
    }
    
    /** Creates a float property info */
    public HIDPropertyInfo(short propertyId, float value) throws IllegalArgumentException
    {
        // check that the value size matches the type of the id
        init(propertyId, (short) 4);
        // fill the buffer
        m_valueBuffer.putFloat(0, value);
    }
    
    /** Creates an int or unsigned short property info */
    public HIDPropertyInfo(short propertyId, int value) throws IllegalArgumentException
    {
        // unsigned short type
        if(getPropertyTypeFromId(propertyId) == 16384)
        {
            init(propertyId, (short) 2);
            m_valueBuffer.putShort(0, (short) (value & 0xFFFF));        
        }
        else
        {
            init(propertyId, (short) 4);
            m_valueBuffer.putInt(0, value);
        }
    }
    
    /** Creates a long or unsigned int property info */
    public HIDPropertyInfo(short propertyId, long value) throws IllegalArgumentException
    {
        // unsigned int type
        if(getPropertyTypeFromId(propertyId) == 24576)
        {
            init(propertyId, (short) 4);
            m_valueBuffer.putInt(0, (int) value);
        }
        else
        {
            init(propertyId, (short) 8);
            m_valueBuffer.putLong(0, value);
        }
    }
      
    /**Creates a string property info */
    public HIDPropertyInfo (short propertyId, String value) throws IllegalArgumentException
    {
        byte valueBuffer[] = value.getBytes(StandardCharsets.UTF_8); 
        init(propertyId, (short) valueBuffer.length);
        m_valueBuffer.put(valueBuffer);
    }
    
    
    /** Creates a short or unsigned byte property info */
    public HIDPropertyInfo (short propertyId, short value) throws IllegalArgumentException
    {
        // unsigned byte type
        if(getPropertyTypeFromId(propertyId) == 8192)
        {
            init(propertyId, (short) 1);
            m_valueBuffer.put(0, (byte) (value & 0x00FF));
        }
        else
        {
            init(propertyId, (short) 2);
            m_valueBuffer.putShort(0, value);
        }
    }
    
    
    /** Creates a byte array property info */
    public HIDPropertyInfo (short propertyId, byte[] value) throws IllegalArgumentException
    {
        init(propertyId, (short) value.length);
        m_valueBuffer.put(value);
    }
    
    /**
     * Initializes the internal data
     * @param propertyId - the unique property Id
     * @param valueSize - the size of the value buffer
     * @throws IllegalArgumentException - in case the type of the propertyId requires a different value size
     */
    private void init(short propertyId, short valueSize) throws IllegalArgumentException
    {
        short expectedSize = getExpectedValueSizeFromId(propertyId);
        // check if the given size is matching
        if(expectedSize != -1 && expectedSize != valueSize)
        {
            throw new IllegalArgumentException("The property Id:" + propertyId + " cannot be set for value of size:" + valueSize);
        }
        
        // store the set values
        m_valueSize = valueSize;
        m_propertyId = propertyId;
        m_valueBuffer  = ByteBuffer.allocate(m_valueSize);
        m_valueBuffer.order(ByteOrder.LITTLE_ENDIAN);
    }
    
    /**@return Returns the size of the value*/
    public short getValueSize()
    {
        return m_valueSize;
    }
    
    /**@return Returns the Id of the property*/
    public short getPropertyId()
    {
        return m_propertyId;
    }
    
    /**@return Returns the byte array holding the property value*/
    public byte[] getValueBytes()
    {
        return m_valueBuffer.array();
    }
    
    /**
     * Reads a byte type value. If the type is not matching IllegalArgumentException is thrown
     * @return Returns a byte value
     */
    public byte  getValueByte() throws IllegalArgumentException
    {
        if(getPropertyType() != 4096)
            throw new IllegalArgumentException("Id doesn't match the expected type byte");
        
        return m_valueBuffer.get(0);
    }
    
    /**
     * Reads an unsigned byte property type. If the type is not matching IllegalArgumentException is thrown
     * @return Returns an unsigned byte value
     */
    public short getValueUByte() throws IllegalArgumentException
    {
        if(getPropertyType() != 8192)
            throw new IllegalArgumentException("Id doesn't match the expected type byte");
        
        return (short) ((short)m_valueBuffer.get(0) & 0x00FF);
    }
    
    
    /**
     * Reads a short type value. If the type is not matching IllegalArgumentException is thrown
     * @return Returns a short value 
     */
    public short getValueShort()
    {
        if(getPropertyType() != 12288)
            throw new IllegalArgumentException("Id doesn't match the expected type short");
        
        return m_valueBuffer.getShort(0);
    }
    
    /**
     * Reads an unsigned short value. If the type is not matching IllegalArgumentException is thrown
     * @return Returns an unsigned short value 
     */
    public int getValueUShort()
    {
        if(getPropertyType() != 16384)
            throw new IllegalArgumentException("Id doesn't match the expected type unsigned short");
        
        return m_valueBuffer.getShort(0) & 0x0000FFFF;
    }
    
    /**
     * Reads an int type value. If the type is not matching IllegalArgumentException is thrown
     * @return Returns a int value 
     */
    public int getValueInt()
    {
        if(getPropertyType() != 20480)
            throw new IllegalArgumentException("Id doesn't match the expected type int");
        
        return  m_valueBuffer.getInt(0);
    }
    
    /**
     * Reads an unsigned int type value. If the type is not matching IllegalArgumentException is thrown
     * @return Returns a long value 
     */
    public long getValueUInt()
    {
        if(getPropertyType() != 24576)
            throw new IllegalArgumentException("Id doesn't match the expected type unsigned int");
        
        return  (m_valueBuffer.getInt(0) & 0xFFFFFFFFL );
    }
    
    /**
     * Reads a long/unsigned long type value. If the type is not matching IllegalArgumentException is thrown
     * @return Returns a long value 
     */
    public long getValueLong()
    {
        short type = getPropertyType();
        if(type != 28672  && type != -32768)
            throw new IllegalArgumentException("Id doesn't match the expected type long");
        
        return  m_valueBuffer.getLong(0);
    }
    
    /**
     * Reads a float type value. If the type is not matching IllegalArgumentException is thrown
     * @return Returns a float value 
     */
    public float getValueFloat()
    {
        if(getPropertyType() != -28672)
            throw new IllegalArgumentException("Id doesn't match the expected type float");
        
        return  m_valueBuffer.getFloat(0);
    }
    
    /**
     * Reads a double type value. If the type is not matching IllegalArgumentException is thrown
     * @return Returns a double value 
     */
    public double getValueDouble()
    {
        if(getPropertyType() != -24576)
            throw new IllegalArgumentException("Id doesn't match the expected type float");
        
        return  m_valueBuffer.getDouble(0);
    }
        
    /**
     * Gets a string type property
     * @return The string representation of the property
     */
    public String getValueString()
    {
        if(getPropertyType() != -20480)
            throw new IllegalArgumentException("Id doesn't match the expected string");
        
        return  new String(m_valueBuffer.array(), 0, m_valueSize, StandardCharsets.UTF_8);
    }
    
    /**
     * Gets an array of bytes
     * @return A copy of the property value bytes
     */
    public byte[] getValueByteArray()
    {
        if(getPropertyType() != -16384)
            throw new IllegalArgumentException("Id doesn't match the expected string");
        
        if(m_valueSize > 0 && m_valueSize <= m_valueBuffer.limit())
        {
            byte[] temp = new byte[m_valueSize];
            System.arraycopy(m_valueBuffer.array(), 0, temp, 0, m_valueSize);
            return temp;
        } 
        else
        {
            return new byte[0];
        }
    }
    
    /**
     * Compares two property entries. The property ids, value sizes and values should match
     * @param other - the property entry to be compared
     * @return Returns true if they are equal otherwise false
     */
    @Override
    public boolean equals(Object other)
    {
        // check if the types are the same
        if(other instanceof HIDPropertyInfo == false)
            return false;
        // convert to HIDPropertyInfo for more convenient comparison
        HIDPropertyInfo entry = (HIDPropertyInfo)other;
        // check if the other has the same property id and its value size
        boolean equal =  (m_propertyId == entry.m_propertyId) 
                && (m_valueSize == entry.m_valueSize) 
                && (m_valueBuffer.limit() == entry.m_valueBuffer.limit());
        // if the valueBuffer limit are the same compare the values
        if(equal)
        {
            equal = Arrays.equals(m_valueBuffer.array(),  entry.m_valueBuffer.array());
        }
        
        return equal;
    }
    
    /**
     * Computes a hash code consistent with equals
     * @return Returns the hash code of the property entry
     */
    @Override
    public int hashCode()
    {
        int result = 31 * m_propertyId + m_valueSize;
        return 31 * result + (m_valueBuffer == null ? 0 : Arrays.hashCode(m_valueBuffer.array()));
    }
    
    /**
     * Converts the property to string using the internal type
     * @return the string representation of the property
     */
    @Override
    public String toString()
    {
        short type = getPropertyTypeFromId(m_propertyId);
        
        switch(type)
        {
            case 4096: // byte
                return Byte.toString(getValueByte());
            case 8192: // unsigned byte
                return Short.toString(getValueUByte());
            case 12288: // short
                return Short.toString(getValueShort());
            case 16384: // unsigned short
                return Integer.toString(getValueUShort());
            case 20480: // int
                return Integer.toString(getValueInt());
            case 24576: // unsigned int
                return Long.toString(getValueUInt());
            case 28672: // long
            case -32768: // unsigned long
                return Long.toString(getValueLong());
            case -28672: // float
                return Float.toString(getValueFloat());
            case -24576: // double
                return Double.toString(getValueDouble());
            case -20480: // string
                return new String(m_valueBuffer.array(),StandardCharsets.UTF_8);
            case -16384: // byte array
                return Arrays.toString(m_valueBuffer.array());
            default:
                throw new IllegalArgumentException("Unsupported type Id");    
        }
    }
    
    /**
     * Gets the type of the property
     * @return Returns the type of the property
     */
    public short getPropertyType()
    {
        return (short) (m_propertyId & ~0xFFF);
    }
    
    /**
     * Gets the expected property value size
     * @return Returns the value size required by the type of the id, -1 for variable size
     */
    public static short getExpectedValueSizeFromId(short propertyId)
    {
        // get only the type from the id
        short type = (short) (propertyId & ~0xFFF);
        switch(type)
        {
            case 4096: // byte
            case 8192: // unsigned byte
                return 1;
            case 12288: // short
            case 16384: // unsigned short
                return 2;
            case 20480: // int
            case 24576: // unsigned int
            case -28672: // float
                return 4;
            case 28672: // long
            case -32768: // unsigned long
            case -24576: // double
                return 8;
            case -20480: // string
            case -16384: // byte array
                return -1;
            default:
                throw new IllegalArgumentException("Unsopported type Id");     
        }    
    }
    
    /**
     *  Reads the property value from the given buffer.
     * @param buffer - the buffer from which the value will be read
     * @param startPos - the start index from which the value will start
     * @return Returns the position after the read property
     * @throws IndexOutOfBoundsException
     * @throws IllegalArgumentException
     */
    public int readFromBuffer(DataBuffer buffer, int startPos) throws IndexOutOfBoundsException, IllegalArgumentException
    {
        // check if there is enough room
        if(startPos + FIXED_PARAM_SIZE > buffer.getSize())
        {
            throw new IndexOutOfBoundsException("Incomplete property data");
        }
        // read the property id
        short id = buffer.getShort(startPos);
 
        // read the value size
        short size = buffer.getShort(startPos + 2);
        int valuePos = startPos + FIXED_PARAM_SIZE;
        int nextPos = valuePos + size;
        // check if there is data for the value
        if(nextPos > buffer.getSize())
        {
            throw new IndexOutOfBoundsException("Incomplete property data");
        }
        // initialize the internal data
        init(id, size);
        // copy the value
        if(size > 0)
        {
            buffer.peekBytes(valuePos, 0, m_valueBuffer.array(), size);
        }
        // return the next position
        return nextPos;
    }
        
    /**
     * Writes the property to a buffer
     * @param buffer - the buffer in which the property will be written
     * @param startPos - the first position to be written
     */
    public int writeToBuffer(DataBuffer buffer, int startPos)
    {
        // check the buffer limit
        if(startPos + getWriteSize() > buffer.getSize())
        {
            throw new IndexOutOfBoundsException("Not enough room to store the property");
        }
        // write the id
        int nextPos = startPos;
        buffer.putShort(nextPos, m_propertyId);
        // write the value size
        nextPos += 2; 
        buffer.putShort(nextPos, m_valueSize);
        // add the value
        nextPos += 2; 
        if(m_valueSize > 0)
        {
            buffer.putBytes(nextPos,  m_valueBuffer.array(), 0, m_valueSize);
            nextPos += m_valueSize;
        }

        return nextPos;
    }
    
    
    /**@return  Return the number of bytes needed to write the property*/
    public int getWriteSize()
    {
        return FIXED_PARAM_SIZE + m_valueSize;
    }
    
    /**
     * Gets the type from a property Id
     * @param id - the Id of the property
     * @return The type of the property(byte, short, etc.)
     */
    public static short getPropertyTypeFromId(short id)
    {
        return (short)(id & ~0xFFF);
    }
    
    // additional property info
    private short m_propertyId;
    private short m_valueSize;
    // the value stored in a buffer
    private ByteBuffer m_valueBuffer = null;
    // size of the property id and value size fields
    private static final int FIXED_PARAM_SIZE = 4;
    
}
