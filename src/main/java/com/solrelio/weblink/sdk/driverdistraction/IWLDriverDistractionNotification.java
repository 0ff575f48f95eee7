package com.solrelio.weblink.sdk.driverdistraction;

/**
 * Told by DriverDistractionManager when the service changes the driver restriction level.
 */
public interface IWLDriverDistractionNotification
{
	void onRestrictionLevelChanged(EDriverRestrictionLevel restrictionLevel);
}
