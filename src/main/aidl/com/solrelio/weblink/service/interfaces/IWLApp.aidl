package com.solrelio.weblink.service.interfaces;

import android.view.inputmethod.EditorInfo;
import com.solrelio.weblink.service.interfaces.IWLInputConnection;

/** An app's handle in the service, returned by IWLService.registerApplication. */
interface IWLApp {
	void registerForCommand(int iCmd);

	void requestActivation();
	void requestActivationWithTime(long time);
	void requestDeactivation();
	boolean activateApplicationByAppID(String appID);
	void setKeyboardMode(int type);
	void showKeyboard(IWLInputConnection connection, in EditorInfo editorInfo);
	void hideKeyboard();
	boolean isClientSideKeyboard();

	void setUpdatesEnabled(boolean value);
	void requestWaitIndicator(boolean show, long msDelay);
	void markVideoTimestamp(long presentationTimeUs);
	long getVideoPresentationTimeUs();
	void setEnablePersistentSurface(boolean enable);

	void onCommandDataReceived(in byte[] commandData, int offset, int length);
	void onPartialCommandDataStart(int fullSize);
	void onPartialCommandDataReceived(in byte[] data, int offset, int len);

	int getInterfaceRevision();
}
