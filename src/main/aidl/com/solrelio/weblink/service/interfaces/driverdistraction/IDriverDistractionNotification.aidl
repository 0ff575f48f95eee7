package com.solrelio.weblink.service.interfaces.driverdistraction;

/** The restriction level (0..3) changed. */
interface IDriverDistractionNotification {
	void onRestrictionLevelChanged(int level);
}
