/*
 * Handles WebView page callbacks by logging them at debug level and giving fixed answers. Console
 * messages are consumed and geolocation is granted to every origin for the current request only.
 * Alerts are confirmed without showing a dialog. Confirm, prompt, before-unload and new-window
 * requests are left to WebView's defaults by returning false.
 */
package com.solrelio.wlhostlib;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.solrelio.mcs.logger.MCSLogger;

public class WLWebChromeClient extends WebChromeClient 
{
	private static final String TAG = "WLWebChromeClient";
	

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage)
	{
		MCSLogger.log(MCSLogger.eDebug, TAG, consoleMessage.message() + " -- From line "
                		         + consoleMessage.lineNumber() + " of "
                		         + consoleMessage.sourceId());

		// Returning true marks the message as handled, so WebView does not report it again itself.
		return true;
	}

	@Override
	public void onGeolocationPermissionsHidePrompt()
	{
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
	{
		MCSLogger.log(MCSLogger.eDebug, TAG, "onGeolocationPermissionsShowPrompt(origin=" + origin + ")");
		// Allows the origin without retaining the choice, so this callback runs again on later
		// requests from the same origin.
		callback.invoke(origin, true, false);
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result)
	{
		MCSLogger.log(MCSLogger.eDebug, TAG, "onJsAlert(url=" + url + ", message=" + message + ")");

		// Confirms at once so the page script continues without waiting for any user input.
		result.confirm();
		return true;
	}

	@Override
	public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result)
	{
		return false;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
	{
		MCSLogger.log(MCSLogger.eDebug, TAG, "onJsConfirm(url=" + url + ", message=" + message + ")");
		return false;
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
	{
		MCSLogger.log(MCSLogger.eDebug, TAG, "onJsPrompt(url=" + url + ", message=" + message + ")");
		return false;
	}

	@SuppressLint("NewApi")
	@Override
	public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback)
	{
		MCSLogger.log(MCSLogger.eDebug, TAG, "onShowCustomView()");
		// Passes the view to the default handling only on API levels 14 to 17; on other levels it
		// is only logged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			super.onShowCustomView(view, requestedOrientation, callback);
		}
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback)
	{
		MCSLogger.log(MCSLogger.eDebug, TAG, "onShowCustomView()");
		super.onShowCustomView(view, callback);
	}

	@Override
	public void onHideCustomView()
	{
		MCSLogger.log(MCSLogger.eDebug, TAG, "onHideCustomView()");
	}

	@Override
	public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
	{
		// Returning false declines the new window, so resultMsg is never sent.
		return false;
	}
}
