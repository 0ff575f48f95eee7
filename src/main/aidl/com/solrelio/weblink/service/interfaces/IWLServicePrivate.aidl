package com.solrelio.weblink.service.interfaces;

import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import com.solrelio.weblink.service.interfaces.IAnalyticsManager;
import com.solrelio.weblink.service.interfaces.IClientActionRequestManager;
import com.solrelio.weblink.service.interfaces.IPermissionManager;
import com.solrelio.weblink.service.interfaces.IWLAccessibilityService;
import com.solrelio.weblink.service.interfaces.IWLKeyboardManager;
import com.solrelio.weblink.service.interfaces.IWLNotificationListenerService;
import com.solrelio.weblink.service.interfaces.IWLServicePrivateNotification;
import com.solrelio.weblink.service.interfaces.WLAppInfoParcelable;

/** Interface of the service for the host app only. */
interface IWLServicePrivate {
	boolean startWLServer();
	void stopWLServer();
	boolean isWLServerStarted();
	boolean isWLClientConnected();
	void setProperty(String name, String value);
	void setListener(IWLServicePrivateNotification listener);

	void activateApplication(int index);
	int getActiveApp();
	String getApplicationName(int index);
	String getApplicationID(int index);
	int[] getRegisteredApps();
	void setAppInfos(in WLAppInfoParcelable[] appInfo);

	void setPermissionManager(IPermissionManager permissionManager);
	void setAnalyticsManager(IAnalyticsManager analyticsManager);
	IClientActionRequestManager getClientActionRequestManager();
	IWLKeyboardManager getKeyboardManager();
	void onAccessibilityServiceDisconnected(String serviceName);
	void setNotificationListenerService(IWLNotificationListenerService notificationListenerService);
	void setAccessibilityService(IWLAccessibilityService accessibilityService);

	void setVoiceRecognitionVisible(boolean isVisible);
	void setShowLoadingScreen(boolean showLoadingScreen);
	void setDisplayLoadingScreen(boolean displayLoadingScreen);
	void setRenderBackgroundColor(int color);
	String getPeerDeviceIdentity();
	void onAccessoryAttached(in UsbAccessory accessory);
	void setIsHostForeground(boolean isForeground);

	boolean startAppMirroring(in Intent intent);
	void stopAppMirroring();
	boolean isAppMirroringStarted();

	int getInterfaceRevision();
}
