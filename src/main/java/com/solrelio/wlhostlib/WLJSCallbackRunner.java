package com.solrelio.wlhostlib;

import android.webkit.WebView;

/**
 * This utility class provides methods which make it easier to initiate calls to WAApps
 */
public class WLJSCallbackRunner
{
    private static final String TAG = "WLJSCallbackRunner";

    /**
     * JavaScript object whose callFunction() receives every callback sent through
     * executeCallbackFunction.
     */
    private static final String CALLBACK_MANAGER_NAME = "WebLink.callbackManager";
    private static final boolean DEBUG = false;

    /**
     * This method initiates a calls to the function represented by functionId on the HTML page loaded into webView
     * with an array of string parameters (params) and no event data.
     * @param webView The webview where the JavaScript callback should be executed
     * @param functionId an id representing the function which should be called
     * @param params an array of function parameters where each parameter is in the form of a JavaScript literal (e.g.
     *        "{value: \"sample_value\", info: null}"
     */
    public static void executeCallbackFunction(WebView webView, String functionId, String[] params)
    {
        executeCallbackFunction(webView, functionId, null, params);
    }

    /**
     * Params are inserted verbatim, so each must be a valid JS literal; functionId and eventData
     * are not escaped. Example: functionId "f1", eventData null, params {"1", "{a:2}"} gives
     * javascript: WebLink.callbackManager.callFunction('f1', 'null', [1, {a:2}]); — so a null
     * eventData arrives as the string 'null'. Null params throws NullPointerException.
     */
    public static void executeCallbackFunction(WebView webView, String functionId, String eventData, String[] params, String cordovaFunctionPrefix)
    {
        if(cordovaFunctionPrefix == null)
        {
            cordovaFunctionPrefix = "";
        }

        if(functionId == null)
        {
            throw new IllegalArgumentException("The function id cannot be null.");
        }

        String strCallbackParams = "[";
        for (int i = 0; i < params.length; i++)
        {
            if ( i != 0 )
            {
                strCallbackParams += ", ";
            }
            strCallbackParams += params[i];
        }
        strCallbackParams += "]";

        String strEventData = "\'" + eventData + "\'";
        String strCallback = "javascript: " + cordovaFunctionPrefix + CALLBACK_MANAGER_NAME + ".callFunction('" + functionId + "', " + strEventData + ", " + strCallbackParams + ");";

        webView.loadUrl(strCallback);
    }

    public static void executeCallbackFunction(WebView webView, String functionId, String eventData, String[] params)
    {
        executeCallbackFunction(webView, functionId, eventData, params, null);
    }

    /**
     * This calls functionId directly as a global function, bypassing the callback manager.
     * Example: "foo" with {"1", "'x'"} gives javascript: foo(1, 'x').
     */
    public static void executeFunction(WebView webView, String functionId, String[] params)
    {
        if (functionId == null)
        {
            throw new IllegalArgumentException("The function id cannot be null.");
        }

        String strCallbackParams = "";
        for (int i = 0; i < params.length; i++) {
            if (i != 0) strCallbackParams += ", ";
            strCallbackParams += params[i];
        }

        String strCallback = "javascript: " + functionId + "(" + strCallbackParams + ")";
        webView.loadUrl(strCallback);
    }

}
