package com.solrelio.weblink.service.interfaces.driverdistraction;

import com.solrelio.weblink.service.interfaces.driverdistraction.IDriverDistractionNotification;
import com.solrelio.weblink.service.interfaces.driverdistraction.UIRestrictionsParcelable;

/** Driver distraction rules of the service, per app, screen and widget. */
interface IDriverDistractionManager_Private {
	void registerNotification(IDriverDistractionNotification notification);
	void unregisterNotification(IDriverDistractionNotification notification);
	int getCurrentRestrictionLevel();
	String getCurrentScreenId(String app);
	UIRestrictionsParcelable getWidgetRestrictions(String app, int widgetType, String widgetId);
	UIRestrictionsParcelable getCurrentScreenRestrictions(String app);
	void setCurrentScreenID(String app, String screenId);
	void setWidgetID(String flag, String id);
	void onConfigUpdate();
}
