package com.solrelio.weblink.core.commandhandling.hid;

import com.solrelio.weblink.core.DataBuffer;
import com.solrelio.weblink.core.commandhandling.Command;

/**
 * Represents a class for communicating with HID devices
 */
public class HIDRequestCommand extends Command {

    public final static short   ID = 0x00B0;


    private static final int    PROPERTY_COUNT_OFFSET   = 16;
    private static final int    REQUEST_ID_OFFSET       = 14; 
    private static final int    DEVICE_ID_OFFSET        = 12;  
    private static final int    DEVICE_TYPE_OFFSET      = 10; 
    private static final int    ACTION_OFFSET           = 8;
    private static final int    FIRST_PROPERTY_OFFSET   = 18; 
    
    private static final int    FIXED_PAYLOAD_SIZE      = 10;
    
    
    /**
     * Create the command from the dataBuffer. The function will also set 
     * the ownership of the buffer to the new command
     *
     * @param dataBuffer the data buffer containing the binary command
     */
    public HIDRequestCommand(DataBuffer dataBuffer) {
        super(dataBuffer);
    }   

    /**
     * Construct a HID request command with the specified parameters.
     *
     * @param action the request action
     * @param type the HID device type
     * @param deviceId the device ID
     * @param requestId the request ID
     * @param properties the list of additional properties for the request
     */
    public HIDRequestCommand(ERequestAction action, EHIDType type, short deviceId, short requestId, HIDRequestProperties properties) {
        super(ID, calculatePayloadSize(properties));
        
        m_properties = properties;
        
        // Add the action value to the buffer
        m_binaryCommandContainer.putShort(ACTION_OFFSET, action.getValue()); 
        
        // Add the HID device type to the buffer
        m_binaryCommandContainer.putShort(DEVICE_TYPE_OFFSET, type.getValue());
        
        // Add the device ID to the buffer
        m_binaryCommandContainer.putShort(DEVICE_ID_OFFSET, deviceId);

        // Add the request ID to the buffer
        m_binaryCommandContainer.putShort(REQUEST_ID_OFFSET, requestId);
        
        short numProps = 0;
        if (m_properties != null) {
            numProps = m_properties.getPropertyCount();
        }

        // Add the property count to the buffer
        m_binaryCommandContainer.putShort(PROPERTY_COUNT_OFFSET, numProps);
        
        if (m_properties != null) {
            // Write the properties into the payload buffer
            m_properties.writeToBuffer(m_binaryCommandContainer, FIRST_PROPERTY_OFFSET);            
        }
    }

    /** 
     * Gets the action type for this HIDRequest command
     * 
     * @return the action type for this HIDRequest command
     */
    public ERequestAction getAction() {
        return ERequestAction.valueOf(m_binaryCommandContainer.getShort(ACTION_OFFSET));
    }
    
    /** 
     * Gets the type of the HID device to be controlled by this HIDRequest command
     * 
     * @return the type of the HID device to be controlled by this HIDRequest command
     */
    public EHIDType getDeviceType() {
        return EHIDType.valueOf(m_binaryCommandContainer.getShort(DEVICE_TYPE_OFFSET));
    }    
    
    /** 
     * Gets the target HID device ID to be controlled by this HIDRequest command
     * 
     * @return the target HID device ID to be controlled by this HIDRequest command
     */
    public short getDeviceId() {
        return m_binaryCommandContainer.getShort(DEVICE_ID_OFFSET);
    }    
    
    /** 
     * Gets the request ID of this HIDRequest command
     * 
     * @return the request ID of this HIDRequest command
     */
    public short getRequestId() {
        return m_binaryCommandContainer.getShort(REQUEST_ID_OFFSET);
    }
    
    /** 
     * Gets the additional HID properties sent with this HIDRequest command
     * 
     * @return the additional HID properties sent with this HIDRequest command
     */
    public HIDRequestProperties getProperties() {
        
        if (m_properties == null) {
            short numProps = m_binaryCommandContainer.getShort(PROPERTY_COUNT_OFFSET);
            
            m_properties = new HIDRequestProperties();
            m_properties.readFromBuffer(m_binaryCommandContainer, FIRST_PROPERTY_OFFSET, numProps);
        }
        
        return m_properties;
    }    

    /**
     * Calculates the size of the request command based on the request properties
     *
     * @param properties the request properties
     * @return the size of the command payload 
     */
    private static int calculatePayloadSize(HIDRequestProperties properties)
    {
        if(properties == null)
        {
            return FIXED_PAYLOAD_SIZE;
        }
        return FIXED_PAYLOAD_SIZE + properties.calcSerializedSize();
    }


    private HIDRequestProperties    m_properties = null;    
    
    /** Enumeration of all supported HID device types */
    public enum EHIDType {
        HT_NONE             ((short) 0x0000),
        HT_MOUSE            ((short) 0x0001),
        HT_SINGLE_TOUCH     ((short) 0x0002),
        HT_MULTI_TOUCH      ((short) 0x0003),
        HT_KEYBOARD         ((short) 0x0004),
        HT_CONSUMER         ((short) 0x0005),
        HT_CONSUMER_KEYBOARD((short) 0x0006);


        private final short   m_value;

        EHIDType(short value) {
            this.m_value = value;
        }

        public short getValue() { return m_value; }

        public static EHIDType valueOf(short value) {
            EHIDType[] values = EHIDType.values();
            for (int i = 0; i < values.length; ++i) {
                EHIDType type = values[i];
                if (type.getValue() == value) {
                    return type;
                }
            }
            return HT_NONE;
        }
    }    
    
    
    /** Enumeration of all supported HIDRequestCommand actions */
    public enum ERequestAction {
        RA_NONE       ((short) 0x0000),
        RA_START      ((short) 0x0001),
        RA_STOP       ((short) 0x0002),
        RA_SEND_EVENT ((short) 0x0003);
        

        private final short   m_value;
        
        ERequestAction(short value) {
            this.m_value = value;
        }
        
        public short getValue() { return m_value; }
        
        public static ERequestAction valueOf(short value) {
            ERequestAction[] values = ERequestAction.values();
            for (int i = 0; i < values.length; ++i) {
                ERequestAction action = values[i];
                if (action.getValue() == value) {
                    return action;
                }
            }
            return RA_NONE;
        }        
    }
}
