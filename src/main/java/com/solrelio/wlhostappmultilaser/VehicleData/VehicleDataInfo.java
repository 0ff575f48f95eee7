package com.solrelio.wlhostappmultilaser.VehicleData;

import android.os.Bundle;

/**
 * One vehicle data sample: attribute name to value, as the service's IWLVehicleDataReceiver takes it.
 */
public class VehicleDataInfo
{
	private final Bundle m_data;

	public VehicleDataInfo(Bundle data)
	{
		m_data = data;
	}

	public Bundle getData()
	{
		return m_data;
	}
}
