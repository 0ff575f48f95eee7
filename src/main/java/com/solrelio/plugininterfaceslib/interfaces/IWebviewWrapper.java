/*
 * Platform-neutral handle to a hosted webview. It exposes the underlying view objects, JavaScript
 * injection and interface registration, keyboard state, size, URL and the owning app ID.
 */
package com.solrelio.plugininterfaceslib.interfaces;

public interface IWebviewWrapper
{
    /**
     * Typed as Object, so callers cast it; SmsPlugin casts it to an Android WebView.
     */
    public Object getWebView();
    public Object getRootView();
    public void bringWindowToFocus();
    public void registerJavascriptInterface(Object obj, String interfaceName);
    public void startAppMode (final String mode);
    public boolean containsView (Object view);
    public void sendJSCommand (final String command);
    public boolean isKeyboardShown();
    public void onEditTextChanged (String text);
    public void setKeyboardOffset (int offset);
    public boolean isBackgroundAllowed();
    public String  getAppID();
    public int     getWidth();
    public int     getHeight();
    public String  getUrl();
}
