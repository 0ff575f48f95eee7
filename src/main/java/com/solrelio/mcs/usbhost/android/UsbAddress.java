/*
 * Wraps one attached UsbDevice with its device-list key and the UsbManager that lists it, so it
 * can serve as a connection address and answer vendor, accessory-mode and permission checks.
 */
package com.solrelio.mcs.usbhost.android;

import android.annotation.TargetApi;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.solrelio.mcs.common.IMCSConnectionAddress;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class UsbAddress implements IMCSConnectionAddress
{
	
	private static final String TAG = "UsbAddress";
	public static final int VID_GOOGLE = 0x18D1;
	public static final int VID_APPLE = 0x05AC;
	public static final int ACCESSORY_PID_MIN = 0x2D00;
	public static final int ACCESSORY_PID_MAX = 0x2D05;
	
	protected String m_address;
	protected UsbDevice m_device;
	protected UsbManager m_manager;
	
	public UsbAddress(UsbManager manager, String address, UsbDevice dev) 
	{
		m_manager = manager;
		m_address = address;
		m_device = dev;
	}

	public UsbManager getManager() 
	{
		return m_manager;
	}
	
	public UsbDevice getDevice() 
	{
		return m_device;
	}
	
	/**
	 * True only for Google's vendor ID with a product ID from 0x2D00 to 0x2D05 inclusive. For
	 * example, 0x2D01 passes and 0x2D06 fails.
	 */
	public boolean isAOADevice()
	{
		int pid = m_device.getProductId();
		
		return (m_device.getVendorId() == VID_GOOGLE && 
				pid >= ACCESSORY_PID_MIN && pid <= ACCESSORY_PID_MAX);
	}
	
	public boolean isAppleDevice()
	{
		return (m_device.getVendorId() == VID_APPLE);
	}
	
	public boolean hasPermission()
	{
		return m_manager.hasPermission(m_device);
	}

	/**
	 * Equal only when both the key and the UsbDevice match. hashCode() uses the key alone, which
	 * stays consistent because equal objects share the key.
	 */
	@Override
	public boolean equals(Object o)
	{
        boolean isEqual = (o == this);

        if (!isEqual && o != null && o instanceof UsbAddress)
        {
        	UsbAddress addr = (UsbAddress)o;
        	return m_address.equals(addr.m_address) && m_device.equals(addr.m_device); 
        }
        
        return isEqual;
	}

    @Override
    public int hashCode() 
    {
        return 17 * 31 + (m_address == null ? 0 : m_address.hashCode());
    } 
    
	@Override
	public boolean isSameAs(IMCSConnectionAddress address)
	{
		return equals(address);
	}

	/**
	 * Returns the device-list key, which UsbAccessoryManager uses as the pending-permission key.
	 */
	@Override   
    public String toString() 
    { 
        return m_address == null ? "*null*" : m_address;
    }

	@Override
	public boolean isSubsetOf(IMCSConnectionAddress address)
	{
		return false;
	}
	
}
