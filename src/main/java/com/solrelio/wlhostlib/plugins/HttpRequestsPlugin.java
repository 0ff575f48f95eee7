package com.solrelio.wlhostlib.plugins;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.plugininterfaceslib.interfaces.IJavascriptProvider;
import com.solrelio.plugininterfaceslib.interfaces.IPlugin;
import com.solrelio.plugininterfaceslib.interfaces.IWebviewWrapper;
import com.solrelio.wlhostlib.R;
import com.solrelio.wlhostlib.WLHost;
import com.solrelio.wlhostlib.WLHostHandle;
import com.solrelio.wlhostlib.WLHostUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * This plugin provides support for HTTPRequest created from the HTML5 App
 */
public class HttpRequestsPlugin implements IPlugin, IJavascriptProvider
{
    private static final String TAG = "HttpRequestsPlugin";

    private static final String PLUGIN_ID = "com.solrelio.wlhost.HttpRequestsPlugin";


    /**
     * Helper object that performs HTTP requests for a WebView and reports the results asynchronously
     */
    private static class JavascriptProviderHelper
    {
        // Stores all active requests with their ID as a key
        final Map<String, ExecuteHTTPRequest> m_requests = new HashMap<>();

        // Handler of the thread that runs the WebView
        private Handler m_handler = WLHost.getInstance().getWebviewManager().getHandler();

        // The WebView that requested the injection. This is used to configure each request with the WebView that executed it
        private IWebviewWrapper m_webview;

        /**
         * Creates the provider with a specific WebView
         * @param webviewWrapper Pointer to the WebView that requested this provider
         */
        JavascriptProviderHelper(IWebviewWrapper webviewWrapper)
        {
            m_webview = webviewWrapper;
        }

        /**
         * Creates a new request to be executed asynchronously
         * @param requestID Text ID of the request
         * @param method Type of HTTP request (GET, POST, etc)
         * @param url URL to perform the request on
         */
        @JavascriptInterface
        public void openRequest(final String requestID, final String method, final String url)
        {
            MCSLogger.log(MCSLogger.eDebug, TAG, "openRequest(" + requestID + ", " + method + ", " + url + ")");

            // Make sure the request are executed on the WebView thread
            m_handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    ExecuteHTTPRequest requestExecutor = new ExecuteHTTPRequest();
                    requestExecutor.open(method, url);
                    synchronized (m_requests)
                    {
                        m_requests.put(requestID, requestExecutor);
                    }
                }
            });
        }

        /**
         * Add a custom header to an existing request
         * @param requestID ID of the request
         * @param header Name of the custom header
         * @param value Value of the custom header
         */
        @JavascriptInterface
        public void setRequestHeader(final String requestID, final String header, final String value)
        {
            MCSLogger.log(MCSLogger.eDebug, TAG, "setRequestHeader(" + requestID + ", " + header + ", " + value + ")");

            // Make sure the request are executed on the WebView thread
            m_handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    final ExecuteHTTPRequest requestExecutor = m_requests.get(requestID);
                    if (requestExecutor != null)
                    {
                        requestExecutor.setRequestHeader(header, value);
                    }
                }
            });
        }

        /**
         * Sends the request to its destination URL
         * @param requestID ID of the request
         * @param data POST data if the HTTP request is POST
         */
        @JavascriptInterface
        public void sendRequest(final String requestID, final String data)
        {
            MCSLogger.log(MCSLogger.eDebug, TAG, "sendRequest(" + requestID + ", " + data + ")");

            // Make sure the request are executed on the WebView thread
            m_handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    final ExecuteHTTPRequest requestExecutor = m_requests.get(requestID);
                    if (requestExecutor != null)
                    {
                        requestExecutor.send(data);
                    }
                }
            });
        }

        /**
         * Aborts a currently running request
         * @param requestID ID of the request
         * @param unused Not used
         */
        @JavascriptInterface
        public void abortRequest(final String requestID, final String unused)
        {
            MCSLogger.log(MCSLogger.eDebug, TAG, "abortRequest(" + requestID + ")");

            // Make sure the request are executed on the WebView thread
            m_handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    final ExecuteHTTPRequest requestExecutor = m_requests.get(requestID);
                    if (requestExecutor != null)
                    {
                        requestExecutor.abort();
                    }
                }
            });
        }

        /**
         * Aborts all pending requests and clears the list
         */
        @SuppressWarnings("unused")
        @JavascriptInterface
        void discardPendingRequests()
        {
            synchronized (m_requests)
            {
                for(Map.Entry<String, ExecuteHTTPRequest> entry : m_requests.entrySet() )
                {
                    entry.getValue().cancel(true);
                }

                m_requests.clear();
            }
        }

        /**
         * Called when the WebView is destroyed
         */
        public void terminate()
        {
            m_webview = null;
        }

        /**
         * Injects the replacement for the native XMLHttpRequest provider and the adapter script if one exists for the current app
         */
        void onWebviewPrepared()
        {
            m_webview.sendJSCommand(m_jsInjectHttpRequests);

            String jsAdapter = WLHost.getInstance().getAppManager().getAdapterForApp(m_webview.getUrl());
            if(jsAdapter != null && !jsAdapter.isEmpty())
            {
                // Add the adapter code to the page to enable the application inside the WebView act more easily in WebLink
                m_webview.sendJSCommand(jsAdapter);
            }

            String resumeJS = "javascript: (function()" +
                "{" +
                "   window.dispatchEvent(new CustomEvent('focus', { detail:{isWLInitiated:true}}));" +
                "   document.dispatchEvent(new CustomEvent('wlfocus', { detail: { endedTime: new Date() }}));" +
                "})()";

            // Simulate that the app receives a focus event
            m_webview.sendJSCommand(resumeJS);
        }

        /**
         * This class represents one HTTP request that will be executed asynchronously
         */
        private class ExecuteHTTPRequest extends AsyncTask<Void, Void, String>
        {
            String m_method = "";   // Type of HTTP request (GET, POST, etc)
            String m_url = "";      // URL to request
            String m_data = "";     // Optional post data
            int m_responseStatus = 500;                 // http response code (returned if the request cannot be executed)
            String m_responseStatusText = "INTERNAL ERROR"; // http response text

            Map<String, String> m_requestHeaders = new HashMap<>();     // Custom headers that will be added to the request
            Map<String, String> m_responseHeaders = new HashMap<>();    // Headers that were received from the server

            public void open(String method, String url)
            {
                m_method = method;
                m_url = url;
            }

            public void setRequestHeader(String header, String value)
            {
                m_requestHeaders.put(header, value);
            }

            public void send(String data)
            {
                m_data = data;
                execute();
            }

            @Override
            protected String doInBackground(Void... params)
            {
                m_responseStatus = 500;
                String responseText = "";
                try
                {
                    URL url = new URL(m_url);
                    HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                    connection.setRequestMethod(m_method);


                    for(Map.Entry<String, String> requestHeader : m_requestHeaders.entrySet())
                    {
                        connection.setRequestProperty(requestHeader.getKey(), requestHeader.getValue());
                    }

                    if(m_method.equalsIgnoreCase("POST"))
                    {
                        connection.setDoOutput(true);
                        OutputStream stream = connection.getOutputStream();
                        stream.write(m_data.getBytes());
                        stream.flush();
                        stream.close();
                    }


                    m_responseStatus = connection.getResponseCode();
                    m_responseStatusText = connection.getResponseMessage();
                    InputStream rawStream = m_responseStatus >= 400 ? connection.getErrorStream() : connection.getInputStream();
                    if (rawStream == null)
                    {
                        rawStream = new ByteArrayInputStream(new byte[0]);
                    }
                    InputStream responseStream = new BufferedInputStream(rawStream);
                    Writer responseWriter = new StringWriter();

                    char[] buffer = new char[2048];
                    try
                    {
                        Reader reader = new BufferedReader(new InputStreamReader(responseStream, "UTF-8"));
                        int n;
                        while (!isCancelled() && (n = reader.read(buffer)) != -1)
                        {
                            responseWriter.write(buffer, 0, n);
                        }
                    }
                    finally
                    {
                        responseStream.close();
                    }
                    responseText = responseWriter.toString();

                    int headerId = 0;
                    for (;;)
                    {
                        String key = connection.getHeaderFieldKey(headerId);
                        String value = connection.getHeaderField(headerId);
                        if (value == null)
                        {
                            break;
                        }

                        // field 0 may be the status line, which has no key
                        if (key != null)
                            m_responseHeaders.put(key, value);
                        headerId++;
                    }

                    m_responseStatus = connection.getResponseCode();
                    m_responseStatusText = connection.getResponseMessage();
                }
                catch (Exception exception)
                {
                    MCSLogger.log(MCSLogger.eDebug, TAG, "Error detected:", exception);
                }

                return responseText;
            }

            @Override
            protected void onPostExecute(String result) {
                String requestId = null;
                synchronized (m_requests)
                {
                    for(Map.Entry<String, ExecuteHTTPRequest> entry : m_requests.entrySet() )
                    {
                        if(this == entry.getValue())
                        {
                            requestId = entry.getKey();
                        }
                    }

                    m_requests.remove(requestId);
                }

                // The WebView may have been destroyed while the request was running
                WebView webview = m_webview != null ? (WebView)m_webview.getWebView() : null;
                if(webview != null)
                {
                    // Inject the status code and status text of the response
                    String javascript = "javascript:var requestID = " + requestId + ";var xhr = XMLHttpRequest.requestsList[requestID];" +
                            "xhr.status = "+ m_responseStatus + ";" +
                            "xhr.statusText = " + JSONObject.quote(String.valueOf(m_responseStatusText)) + ";" +
                            "xhr._responseHeaders = " + new JSONObject(m_responseHeaders).toString() + ";" +
                            "xhr.readyState = XMLHttpRequest.HEADERS_RECEIVED;" +
                            "xhr.onreadystatechange();";

                    webview.loadUrl(javascript);

                    if(m_responseStatus >= 200 && m_responseStatus < 300)
                    {
                        // Escape the response so it can be placed inside a single-quoted JavaScript string
                        char[] charArray = result.toCharArray();
                        StringBuilder stringBuilder = new StringBuilder(charArray.length);
                        for (int i = 0; i < charArray.length; i++)
                        {
                            char ch = charArray[i];
                            if (ch == '\\')
                            {
                                stringBuilder.append("\\\\");
                            }
                            else if (ch == '\'')
                            {
                                stringBuilder.append("\\\'");
                            }
                            else if (ch < 0x1f || ch == 0x7f)
                            {
                                stringBuilder.append(String.format("\\u%04X", (int)ch));
                            }
                            else
                            {
                                stringBuilder.append(ch);
                            }
                        }
                        String preparedText = stringBuilder.toString();

                        // Inject the response text of the request and call the callbacks
                        javascript = "javascript:var requestID = " + requestId + ";" +
                                "var xhr = XMLHttpRequest.requestsList[requestID];" +
                                "delete XMLHttpRequest.requestsList[requestID];" +
                                "xhr.responseType = 'text';" +
                                "xhr.responseText = '" + preparedText + "';" +
                                "xhr.readyState = XMLHttpRequest.DONE;" +
                                "if(xhr.onreadystatechange){xhr.onreadystatechange();}" +
                                "if(xhr.onload){xhr.onload();}";
                    }
                    else
                    {
                        // Call the callback for errors
                        javascript = "javascript:var requestID = " + requestId + ";" +
                                "var xhr = XMLHttpRequest.requestsList[requestID];" +
                                "delete XMLHttpRequest.requestsList[requestID];" +
                                "xhr.responseType = 'text';" +
                                "xhr.responseText = '';" +
                                "xhr.readyState = XMLHttpRequest.DONE;" +
                                "if(xhr.onerror){xhr.onerror();}";
                    }
                    webview.loadUrl(javascript);
                }
            }

            @Override
            protected void onCancelled()
            {
                synchronized (m_requests)
                {
                    String requestId = null;
                    for(Map.Entry<String, ExecuteHTTPRequest> entry : m_requests.entrySet() )
                    {
                        if(this == entry.getValue())
                        {
                            requestId = entry.getKey();
                        }
                    }

                    m_requests.remove(requestId);
                }
            }

            public void abort()
            {
                // TODO: Add support for aborting the current request
            }
        }
    }

    /**
     * JavaScript that will be injected into all pages loaded inside the WebView
     */
    private static final String m_jsInjectHttpRequests = WLHostUtils.readResource(R.raw.weblink_inject_httprequests);

    /**
     * List of all WebView wrappers that are currently created and use this provider
     */
    private HashMap<IWebviewWrapper, JavascriptProviderHelper> m_viewsMap = new HashMap<>();

    /**
     * Creates an instance of the HttpRequestsPlugin with a specific WLHostHandle object
     * @param handle Pointer to the WLHostHandle object of the current session
     */
    public HttpRequestsPlugin(WLHostHandle handle)
    {
    }

    @Override
    public String getPluginID()
    {
        return PLUGIN_ID;
    }

    @Override
    public void terminate() {
        m_viewsMap.clear();
    }

    @Override
    public void init() {

    }

    @Override
    public boolean isPermissionRequired()
    {
        return true;
    }

    @Override
    public int getRequiredDelayAfterActivation(IWebviewWrapper webviewWrapper) {
        return 0;
    }

    /******************************************************
     * IJavascriptProvider
     ******************************************************/
    @Override
    public void onWebviewPrepared(IWebviewWrapper webviewWrapper)
    {
        JavascriptProviderHelper helper = m_viewsMap.get(webviewWrapper);

        if(helper == null)
        {
            MCSLogger.log(MCSLogger.eError, TAG, "onWebviewCreated() not called!");
            return;
        }

        helper.onWebviewPrepared();
    }

    @Override
    public void onWebviewDestroyed(IWebviewWrapper webviewWrapper)
    {
        JavascriptProviderHelper helper = m_viewsMap.remove(webviewWrapper);

        if(helper != null)
        {
            helper.terminate();
        }
    }

    @SuppressLint("AddJavascriptInterface")
    @Override
    public void onWebviewCreated(IWebviewWrapper webviewWrapper)
    {
        JavascriptProviderHelper helper = m_viewsMap.get(webviewWrapper);

        if(helper == null)
        {
            helper = new JavascriptProviderHelper(webviewWrapper);
            webviewWrapper.registerJavascriptInterface(helper, "WebLinkHostHttpRequest");
            m_viewsMap.put(webviewWrapper, helper);
        }
    }
}
