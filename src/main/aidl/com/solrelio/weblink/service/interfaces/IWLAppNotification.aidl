package com.solrelio.weblink.service.interfaces;

import android.view.InputEvent;
import android.view.Surface;
import com.solrelio.weblink.service.interfaces.WLInputEventParcelable;

/** Service events for a registered app. */
interface IWLAppNotification {
	int getInterfaceRevision();
	int getOffsetForClientKeyboard();
	int getAppProjectionFlags();

	void onActivated(int port);
	void onDeactivated();
	void onFeatureOverridesChanged(String featureOverrides);

	void onRenderBegin(in Surface surface, int surfaceId, int width, int height);
	void onRenderEnd(int surfaceId);
	void onRenderStart(in Surface surface, int width, int height);
	void onRenderStop();
	/** Called on every encoder pass, so the encoder does not wait for the app. */
	oneway void onRenderFrame();

	void onWLInputEvent(in WLInputEventParcelable event);
	void onEvent(in InputEvent event);
	void onKeybordStateChanged(boolean visible);
	void onKeyboardTypeChanged(String type);

	void onCommandDataReceived(in byte[] commandData, int offset, int length);
	void onPartialCommandDataStart(int fullSize);
	void onPartialCommandDataReceived(in byte[] data, int offset, int len);

	void onDisconnectFromService();
}
