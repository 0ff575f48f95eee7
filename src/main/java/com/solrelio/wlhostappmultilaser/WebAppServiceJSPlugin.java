/*
 * Connects web views to the WebLink app-services layer. Each web view gets its own JSBridge, which
 * page scripts reach as WLServiceManager; through it the page can use services found by
 * ServiceManager and also host services of its own. Page calls take integer IDs (search,
 * descriptor, request, notification) under the bridge's lock and return them at once. Results come
 * back later as javascript: commands posted through the shared Handler. Requests for services the
 * page hosts go into the page's WebLink.ServiceManager functions, and the page answers through
 * entry points that route by local service ID.
 */
package com.solrelio.wlhostappmultilaser;

import android.os.Handler;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.solrelio.plugininterfaceslib.interfaces.IJavascriptProvider;
import com.solrelio.plugininterfaceslib.interfaces.IPlugin;
import com.solrelio.plugininterfaceslib.interfaces.IWebviewWrapper;
import com.solrelio.wlappservices.ERequestMethod;
import com.solrelio.wlappservices.EServiceDiscoveryErrorCode;
import com.solrelio.wlappservices.EServiceErrorCode;
import com.solrelio.wlappservices.IServiceDiscoveryNotification;
import com.solrelio.wlappservices.IServiceNotificationHandler;
import com.solrelio.wlappservices.IServiceResponseNotification;
import com.solrelio.wlappservices.ServiceManager;
import com.solrelio.wlappservices.ServiceProxy;
import com.solrelio.wlappservices.ServiceRequest;
import com.solrelio.wlappservices.ServiceResponse;
import com.solrelio.wlhostlib.WLHostUtils;
import com.solrelio.wlhostlib.WLJSCallbackRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class WebAppServiceJSPlugin implements IPlugin,
    IJavascriptProvider
{
    private static final boolean _D = false;
    private static final String TAG = "WebAppServiceJSPlugin";
    private static final String PLUGIN_ID = "com.solrelio.wlhost.WebAppServiceJSPlugin";
    /**
     * Injection script text, read from a raw resource on every constructor call and sent to each
     * web view once it is prepared; being static, it is shared by all instances.
     */
    private static String ms_jsInjectWebLinkService = "";
    
    /**
     * Shared by all bridges of this plugin: each JSBridge constructor replaces it with a new
     * Handler bound to the Looper of the constructing thread, and every posted page call goes
     * through whichever Handler is current.
     */
    private Handler m_handler;
    /**
     * Names of page functions that receive calls meant for services the page itself hosts.
     */
    private final String ON_PROCESS_REQUEST = "WebLink.ServiceManager.onProcessRequest";
    private final String ON_CANCEL_REQUEST = "WebLink.ServiceManager.onCancelRequest";
    private final String ON_REGISTER_NOTIFICATION = "WebLink.ServiceManager.onRegisterNotification";
    
    /**
     * Page callbacks for services the page uses; each gets, as its first argument, the search,
     * request or notification ID the bridge handed out.
     */
    private final String ON_JS_ONSERVICEFOUND_CALBACK = "WebLink.wlappservices._onServiceFound";
    private final String ON_JS_ONSERVICEDISCOVERYFAILED_CALBACK = "WebLink.wlappservices._onServiceDiscoveryFailed";
    private final String ON_JS_ONSERVICEDISCOVERYCOMPLETED_CALBACK = "WebLink.wlappservices._onServiceDiscoveryCompleted";
    private final String ON_JS_ONSERVICEREQUESTFAILED_CALBACK = "WebLink.wlappservices._onServiceRequestFailed";
    private final String ON_JS_ONSERVICENOTIFICATION_CALBACK = "WebLink.wlappservices._onServiceNotification";
    private final String ON_JS_ONSERVICERESPONSE_CALBACK = "WebLink.wlappservices._onServiceResponse";
    
    /**
     * One bridge per web view, so IDs and proxies of one page never mix with another's; entries
     * are added on creation and removed on destruction.
     */
    private HashMap<IWebviewWrapper, JSBridge> m_viewsMap = new HashMap<IWebviewWrapper, JSBridge>();
    
    WebAppServiceJSPlugin()
    {
        ms_jsInjectWebLinkService = WLHostUtils.readResource(R.raw.wlappserviceslib_inject);
    }
    
    @Override
    public void init()
    {
    }
    
    @Override
    public void terminate()
    {
    }
    
    @Override
    public String getPluginID()
    {
        return PLUGIN_ID;
    }
    
    @Override
    public boolean isPermissionRequired()
    {
        return true;
    }
    
    @Override
    public int getRequiredDelayAfterActivation(IWebviewWrapper webView)
    {
        return 0;
    }
    
    @Override
    public void onWebviewCreated(IWebviewWrapper webView)
    {
        // A second created call for a view already mapped does nothing, so the interface is
        // registered only once per view.
        JSBridge bridge = m_viewsMap.get(webView);
        if (bridge == null)
        {
            bridge = new JSBridge(webView);

            m_viewsMap.put(webView, bridge);
            webView.registerJavascriptInterface(bridge, "WLServiceManager");
        }
    }
    
    @Override
    public void onWebviewDestroyed(IWebviewWrapper webView)
    {
        // remove returns the bridge, if any, so terminate runs once per bridge and a view that
        // never got one is ignored.
        JSBridge bridge = m_viewsMap.remove(webView);
        if (bridge != null)
        {
            bridge.terminate();
        }
    }
    
    @Override
    public void onWebviewPrepared(IWebviewWrapper webView)
    {
        // Uses the same script text, read at construction, for every prepared view.
        webView.sendJSCommand(ms_jsInjectWebLinkService);
    }
    
    
    /**
     * Per-view state and the object the page calls through WLServiceManager; as
     * IServiceResponseNotification it also receives the results of requests it sends through
     * proxies. Counters start at 1 so that 0 can mean not found in SparseIntArray lookups, and the
     * bridge instance is the lock guarding the counters and ID maps.
     */
    public class JSBridge implements IServiceResponseNotification
    {
    	private IWebviewWrapper m_webView = null;
        
        /**
         * Local IDs for services the page registers; incremented before use, so the first is 1 and
         * -1 stays free to mean failure.
         */
        private int m_lastServiceID = 0;
        private int m_nextFindServiceID = 1;
        private int m_nextDescriptorID = 1;
        /**
         * Descriptor ID to proxy found by a search; sendRequest, registerNotification and
         * unregisterNotification look proxies up here.
         */
        private SparseArray<ServiceProxy> m_serviceProxies;
        
        private int m_nextRequestID = 1;
        /**
         * Client request ID to request, kept until a response or failure for it arrives.
         */
        private SparseArray<ServiceRequest> m_serviceRequests;
        
        private int m_nextNotificationID = 1;
        private SparseArray<IServiceNotificationHandler> m_notificationHandlers;
        /**
         * Notification ID to a task that unregisters the handler from its proxy; terminate runs
         * every task still here.
         */
        private SparseArray<Runnable> m_notificationUnregisters = new SparseArray<Runnable>();
        
        /**
         * Proxy-side request ID to the client request ID the page knows; a missing key reads as 0.
         */
        private SparseIntArray m_remoteRequestsID;
        
        /**
         * Local service ID to the wrapper of a service the page hosts; used to route the page's
         * answers and to unregister everything on terminate.
         */
        private SparseArray<WLWebServiceJSWrapper> m_servicesList;

        public JSBridge(IWebviewWrapper webView)
        {
        	m_handler = new Handler();
            m_serviceProxies = new SparseArray<ServiceProxy>();
            m_serviceRequests = new SparseArray<ServiceRequest>();
            m_notificationHandlers = new SparseArray<IServiceNotificationHandler>();
            m_remoteRequestsID = new SparseIntArray();
            m_servicesList = new SparseArray<WLWebServiceJSWrapper>();
            m_webView = webView;
        }
        
        /**
         * Forwards a request for a page-hosted service to the page as service ID, JSON-quoted
         * path, request ID, method name in single quotes and body as a byte array literal. The
         * call runs 10 ms later on the handler's thread and is skipped if terminate has cleared
         * the view by then.
         */
        public void onProcessRequest(final int serviceID, final String resourcePath, final ServiceRequest request)
        {
        	request.toJSON();
        	
            m_handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                	if ( m_webView != null )
                	{
                		WLJSCallbackRunner.executeFunction(
                			(WebView)m_webView.getWebView(),
                    		ON_PROCESS_REQUEST,
                        	new String[]
                        	{
                            	String.valueOf(serviceID),
                            	JSONObject.quote(resourcePath),
                            	request.getRequestID() + "",
                            	"'" + request.getRequestMethod().toString() + "'",
                            	getDataString(request.getRequestBody())
                        	}
                    	);
                	}
                }
            }, 10);
        }
        
        /**
         * Tells the page that a request to one of its services was cancelled, with the same 10 ms
         * delay and view check as onProcessRequest.
         */
        public void onCancelRequest(final int serviceID, final int requestID)
        {
            m_handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                	if ( m_webView != null )
                	{
                		WLJSCallbackRunner.executeFunction(
                    		(WebView)m_webView.getWebView(),
                        	ON_CANCEL_REQUEST,
                        	new String[] { String.valueOf(serviceID), String.valueOf(requestID) }
                        	);
                	}
                }
            }, 10);
        }
        
        /**
         * Passes the page a service ID and a notification count; posted 10 ms ahead and skipped
         * once the view is cleared, like the other forwards.
         */
        public void onRegisteredNotification(final int serviceID, final int numberOfNotifications)
        {
        	m_handler.postDelayed(new Runnable()
        	{
        		@Override
	            public void run()
        		{
	            	if ( m_webView != null )
	            	{
	            		WLJSCallbackRunner.executeFunction(
	            			(WebView)m_webView.getWebView(),
	            			ON_REGISTER_NOTIFICATION,
	            			new String[]
	            			{
	            				String.valueOf(serviceID),
	            				String.valueOf(numberOfNotifications)
	            			}
	            			);
	            	}
	            }
	        }, 10);
        }
        
        /**
         * Clearing the view first turns every command still queued on the handler into a no-op.
         * After that, each hosted service is unregistered from ServiceManager and each
         * notification handler from its proxy, so nothing keeps calling into the gone page.
         */
        public void terminate()
        {
        	m_webView = null;
        	for (int i = 0; i < m_servicesList.size(); i++)
        	{
        		WLWebServiceJSWrapper service = m_servicesList.valueAt(i);
        		ServiceManager.getInstance().unregisterService(service.getName(), service);
        	}
        	m_servicesList.clear();
        	for (int i = 0; i < m_notificationUnregisters.size(); i++)
        	{
        		m_notificationUnregisters.valueAt(i).run();
        	}
        	m_notificationUnregisters.clear();
        	m_notificationHandlers.clear();
        }
        
        /**
         * Parses methodsJson as a JSON array whose elements must be strings (["a","b"] gives
         * resources a and b), wraps them under the next local ID and registers the wrapper with
         * ServiceManager by name. Returns that ID, or -1 when the JSON does not parse or
         * ServiceManager refuses the registration.
         */
        @JavascriptInterface
    	public int registerService (
		            String serviceName,
		            String category,
		            String methodsJson,
		            String description)
		{
    		boolean success = false;
    		List<String> resources = new ArrayList<String>(); 
    		try {
	    		JSONArray methods = new JSONArray(methodsJson);

	    		for(int i=0; i<methods.length(); i++)
	    		{
	    			String method = (String)methods.get(i);
	    			resources.add(method);
	    		}
	      
	    	    // The ID is taken before registration is tried, so an ID is never handed out twice
	    	    // even after a call that returned -1.
	    	    m_lastServiceID++;
	    	    
	    	    WLWebServiceJSWrapper service = new WLWebServiceJSWrapper(m_lastServiceID, serviceName, category, resources, description, this);
	    		
	    	    m_servicesList.put(m_lastServiceID, service);
	    	    
				success = ServiceManager.getInstance().registerService(serviceName, resources, service);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		
    	    return success ? m_lastServiceID : -1;
		}
		
		/**
		 * Unknown IDs are ignored; otherwise the service leaves both ServiceManager and the local
		 * map, so later page answers for it are dropped.
		 */
		@JavascriptInterface
		public void unregisterService (int serviceID)
		{
			WLWebServiceJSWrapper service = m_servicesList.get(serviceID);
			if (service != null)
			{
				ServiceManager.getInstance().unregisterService(service.getName(), service);
				m_servicesList.delete(serviceID);
			}
        }
		
		/**
		 * Entry points through which the page answers requests to its hosted services; each looks
		 * the wrapper up by local service ID and ignores IDs it does not know.
		 */
		@JavascriptInterface
		public void onResponseReceived(int serviceID, int requestID, byte[] data)
		{
			WLWebServiceJSWrapper service = m_servicesList.get(serviceID);
			if (service != null)
			{
				service.onResponseReceived(requestID, data);
			}
		}
		
		@JavascriptInterface
		public void onResponseReceivedString(int serviceID, int requestID, String data)
		{
			WLWebServiceJSWrapper service = m_servicesList.get(serviceID);
			if (service != null)
			{
				// The String variants turn text into bytes with the platform default charset,
				// UTF-8 on Android, before handing them to the wrapper.
				service.onResponseReceived(requestID, data.getBytes());
			}
		}
		
		@JavascriptInterface
		public void onRequestFailed(int serviceID, int requestID, int errorCode)
		{
			WLWebServiceJSWrapper service = m_servicesList.get(serviceID);
			if (service != null)
			{
				// This overload passes no response body to the wrapper.
				service.onRequestFailed(requestID, errorCode, null);
			}
		}
		
		@JavascriptInterface
		public void onRequestFailed(int serviceID, int requestID, int errorCode, byte[] data)
		{
			WLWebServiceJSWrapper service = m_servicesList.get(serviceID);
			if (service != null)
			{
				service.onRequestFailed(requestID, errorCode, data);
			}
		}
		
		@JavascriptInterface
		public void onRequestFailedString(int serviceID, int requestID, int errorCode, String data)
		{
			WLWebServiceJSWrapper service = m_servicesList.get(serviceID);
			if (service != null)
			{
				service.onRequestFailed(requestID, errorCode, data.getBytes());
			}
		}
		
		@JavascriptInterface
		public void onNotify(int serviceID, String notificationName, byte[] data)
		{
			WLWebServiceJSWrapper service = m_servicesList.get(serviceID);
			if (service != null)
			{
				service.onNotify(notificationName, data);
			}
		}
		
		@JavascriptInterface
		public void onNotifyString(int serviceID, String notificationName, String data)
		{
			WLWebServiceJSWrapper service = m_servicesList.get(serviceID);
			if (service != null)
			{
				service.onNotify(notificationName, data.getBytes());
			}
		}
    	
        /**
         * Starts a search and returns its ID at once; every callback for this search carries that
         * ID, so the page can tell concurrent searches apart.
         */
        @JavascriptInterface
        public int findServiceByName(String serviceName)
        {
            int searchID;
            synchronized (this)
            {
                searchID = m_nextFindServiceID;
                m_nextFindServiceID++;
            }
            
            final int finalSearchID = searchID;
            IServiceDiscoveryNotification notification = new IServiceDiscoveryNotification()
            {
                @Override
                public boolean onServiceFound(ServiceProxy service, int flags)
                {
                    // A null proxy gets no descriptor and causes no page call.
                    if (service == null)
                    {
						return true;
					}
                    
                    String serviceName = service.getServiceName();

                    final int serviceDescriptorID;
                    // Locks on the bridge instance that guards the other counters.
                    synchronized (JSBridge.this)
                    {
                        serviceDescriptorID = m_nextDescriptorID;
                        m_nextDescriptorID++;

                        // map the ID with the proxy
                        m_serviceProxies.put(serviceDescriptorID, service);
                    }

                    // For search 2, descriptor 5 and flags 0 this builds javascript:
                    // WebLink.wlappservices._onServiceFound(2, 5, 0, "name"); where
                    // JSONObject.quote escapes the name into a valid JS string literal.
                    StringBuilder builder = new StringBuilder();
                    builder.append("javascript: ");
                    builder.append(ON_JS_ONSERVICEFOUND_CALBACK);
                    builder.append("(");
                    builder.append(finalSearchID);
                    builder.append(", ");
                    builder.append(serviceDescriptorID);
                    builder.append(", ");
                    builder.append(flags);
                    builder.append(", ");
                    builder.append(JSONObject.quote(serviceName));
                    builder.append(");");

                    sendJSCommand(builder.toString());
                    return true;
                }
                
                @Override
                public void onServiceDiscoveryFailed(EServiceDiscoveryErrorCode error)
                {
                    StringBuilder builder = new StringBuilder();
                    builder.append("javascript: ");
                    builder.append(ON_JS_ONSERVICEDISCOVERYFAILED_CALBACK);
                    builder.append("(");
                    builder.append(finalSearchID);
                    builder.append(", '");
                    // The error's name is sent as a single-quoted JS string.
                    builder.append(error.toString());
                    builder.append("');");

                    sendJSCommand(builder.toString());
                }
                
                @Override
                public void onServiceDiscoveryCompleted(int numServicesFound)
                {
                    StringBuilder builder = new StringBuilder();
                    builder.append("javascript: ");
                    builder.append(ON_JS_ONSERVICEDISCOVERYCOMPLETED_CALBACK);
                    builder.append("(");
                    builder.append(finalSearchID);
                    builder.append(", ");
                    builder.append(numServicesFound);
                    builder.append(");");

                    sendJSCommand(builder.toString());
                }
            };

            // The notification's page calls go through sendJSCommand, so they reach the page on
            // the handler's thread whichever thread ServiceManager calls back on.
            ServiceManager.getInstance().findServiceByName(serviceName, notification);
            return searchID;
        }
        
        /**
         * Returns a client request ID at once; the result reaches the page later through
         * _onServiceResponse or _onServiceRequestFailed with that ID. The ID is taken before any
         * check, so even a rejected request gets one and its failure call is posted, not run
         * inline.
         */
        @JavascriptInterface
        public int sendRequest(int serviceDescriptorID, String resourcePath, String method, byte[] body)
        {
            int requestID;
            ServiceProxy proxy;
            synchronized (this)
            {
                requestID = m_nextRequestID;
                m_nextRequestID++;
                proxy = m_serviceProxies.get(serviceDescriptorID);
            }

            ServiceRequest request = new ServiceRequest();
            request.setAllowExecuteInForeground(true);
            request.setRequestBody(body);
            try
            {
                // valueOf needs an exact, case-sensitive constant name; an unknown name throws
                // IllegalArgumentException and null throws NullPointerException, and both end in
                // the Illegal request method failure.
                request.setRequestMethod(ERequestMethod.valueOf(method));
            }
            catch (Throwable ex)
            {
                StringBuilder builder = new StringBuilder();
                builder.append("javascript: ");
                builder.append(ON_JS_ONSERVICEREQUESTFAILED_CALBACK);
                builder.append("(");
                builder.append(requestID);
                builder.append(", 'Illegal request method');");

                sendJSCommand(builder.toString());
                return requestID;
            }

            // A descriptor ID that no search produced, such as 0, has no proxy and fails with
            // NotAvailable without contacting any service.
            if (proxy == null)
            {
                StringBuilder builder = new StringBuilder();
                builder.append("javascript: ");
                builder.append(ON_JS_ONSERVICEREQUESTFAILED_CALBACK);
                builder.append("(");
                builder.append(requestID);
                builder.append(", '");
                builder.append(EServiceErrorCode.NotAvailable);
                builder.append("');");

                sendJSCommand(builder.toString());
            }
            else
            {
                // The lock is held across sendRequest, so a response waits until the mapping is stored.
                synchronized (this)
                {
                    int remoteRequestID = proxy.sendRequest(resourcePath, request, this);
                    m_serviceRequests.put(requestID, request);
                    // Example: client request 3 sent as proxy request 17 stores 17 to 3 here, and
                    // the response for request 17 is later reported to the page as request 3.
                    m_remoteRequestsID.put(remoteRequestID, requestID);
                }
            }

            return requestID;
        }

        /**
         * Maps the proxy's request ID back to the client ID and removes both entries under the
         * lock, so each client ID gets its response at most once. An unknown remote ID reads as 0,
         * finds no saved request and is reported as a NotAvailable failure for request 0.
         */
        @Override
        public void onResponseReceived(ServiceRequest request, ServiceResponse response)
        {
            int remoteRequestID = request.getRequestID();

            ServiceRequest savedRequest = null;
            int clientRequestID;

            synchronized (this)
            {
                clientRequestID = m_remoteRequestsID.get(remoteRequestID);
                m_remoteRequestsID.delete(remoteRequestID);
                savedRequest = null;
                // Client IDs start at 1, so 0 here means no mapping was stored.
                if (clientRequestID > 0)
                {
                    savedRequest = m_serviceRequests.get(clientRequestID);
                    m_serviceRequests.remove(clientRequestID);
                }
            }

            if (savedRequest != null)
            {
                StringBuilder builder = new StringBuilder();
                builder.append("javascript: ");
                builder.append(ON_JS_ONSERVICERESPONSE_CALBACK);
                builder.append("(");
                builder.append(clientRequestID);
                builder.append(", ");
                // The body is sent as a numeric array, e.g. bytes 0x01 and 0xFF as [1,255].
                builder.append(getDataString(response.getResponseBody()));
                builder.append(");");

                sendJSCommand(builder.toString());
            }
            else
            {
                StringBuilder builder = new StringBuilder();
                builder.append("javascript: ");
                builder.append(ON_JS_ONSERVICEREQUESTFAILED_CALBACK);
                builder.append("(");
                builder.append(clientRequestID);
                builder.append(", '");
                builder.append(EServiceErrorCode.NotAvailable);
                builder.append("');");

                sendJSCommand(builder.toString());
            }
        }

        /**
         * Uses the same lookup and removal as onResponseReceived. With a saved request the page
         * gets the error name and the response body, or [] when there is no response; without one
         * it gets NotAvailable and no body.
         */
        @Override
        public void onRequestFailed(ServiceRequest request, EServiceErrorCode error, ServiceResponse response)
        {
            int remoteRequestID = request.getRequestID();

            ServiceRequest savedRequest = null;
            int clientRequestID;

            synchronized (this)
            {
                clientRequestID = m_remoteRequestsID.get(remoteRequestID);
                m_remoteRequestsID.delete(remoteRequestID);
                savedRequest = null;
                if (clientRequestID > 0)
                {
                    savedRequest = m_serviceRequests.get(clientRequestID);
                    m_serviceRequests.remove(clientRequestID);
                }
            }

            if (savedRequest != null)
            {
                String resposne = "[]";
                if (response != null)
                {
                    resposne = getDataString(response.getResponseBody());
                }

                StringBuilder builder = new StringBuilder();
                builder.append("javascript: ");
                builder.append(ON_JS_ONSERVICEREQUESTFAILED_CALBACK);
                builder.append("(");
                builder.append(clientRequestID);
                builder.append(", '");
                builder.append(error);
                builder.append("', ");
                builder.append(resposne);
                builder.append(");");

                sendJSCommand(builder.toString());
            }
            else
            {
                StringBuilder builder = new StringBuilder();
                builder.append("javascript: ");
                builder.append(ON_JS_ONSERVICEREQUESTFAILED_CALBACK);
                builder.append("(");
                builder.append(clientRequestID);
                builder.append(", '");
                builder.append(EServiceErrorCode.NotAvailable);
                builder.append("');");

                sendJSCommand(builder.toString());
            }
        }

        /**
         * Returns -1 for an unknown descriptor; otherwise returns a new notification ID and
         * subscribes a handler that calls _onServiceNotification with that ID, the JSON-quoted
         * name and the data as a byte array. An unregister task is kept so that terminate can undo
         * the subscription.
         */
        @JavascriptInterface
        public int registerNotification(int serviceDescriptorID, final String notificationName)
        {
            final ServiceProxy proxy;
            final int notificationID;
            synchronized (this)
            {
                proxy = m_serviceProxies.get(serviceDescriptorID);
                if (proxy == null)
                {
					return -1;
				}
                notificationID = m_nextNotificationID;
                m_nextNotificationID++;
            }

            final IServiceNotificationHandler handler = new IServiceNotificationHandler()
            {
                @Override
				public void onNotification(String name, byte[] notificationData)
				{
					String data = getDataString(notificationData);
					
					String script = "javascript: " + ON_JS_ONSERVICENOTIFICATION_CALBACK + "(" + notificationID + ", " + JSONObject.quote(name) + ", " + data + ");";
					
					sendJSCommand(script);
				};
            };

            m_notificationHandlers.put(notificationID, handler);
            proxy.registerForNotification(notificationName, handler);
            m_notificationUnregisters.put(notificationID, new Runnable()
            {
                @Override
                public void run()
                {
                    proxy.unregisterFromNotification(notificationName, handler);
                }
            });
            return notificationID;
        }

        /**
         * Does nothing unless both the descriptor and the handler ID are known; the unregister
         * task is dropped as well, so terminate will not unsubscribe this handler a second time.
         */
        @JavascriptInterface
        public void unregisterNotification(int serviceDescriptorID, String notificationName, int notificationHandlerID)
        {
            final ServiceProxy proxy;
            final IServiceNotificationHandler handler;
            synchronized (this)
            {
                proxy = m_serviceProxies.get(serviceDescriptorID);
                if (proxy == null)
                {
					return;
				}
                handler = m_notificationHandlers.get(notificationHandlerID);
                if (handler == null)
                {
					return;
				}
            }

            // The handler entry is removed from m_notificationHandlers when unregistering.
            m_notificationHandlers.remove(notificationHandlerID);
            m_notificationUnregisters.remove(notificationHandlerID);
            proxy.unregisterFromNotification(notificationName, handler);
        }

        // Formats the bytes as a JS array literal of unsigned values
        private String getDataString(byte[] body)
        {
            // Null and empty arrays both give [].
            String data = "[";
            if (body != null)
            {
                for (int i = 0; i < body.length; i++)
                {
                    // A length above 1 means a value is already written, so commas go only between
                    // values.
                    if (data.length() > 1)
                    {
						data += ",";
					}
                    // A Java byte 0xFF is -1; the mask turns it into 255.
                    data += body[i] & 0xff;
                }
            }
            data += "]";
            return data;
        }

        /**
         * All page calls go through the shared handler and run on its Looper's thread. The view is
         * checked when the task runs, not when it is posted, so commands queued before terminate
         * are dropped.
         */
        private void sendJSCommand(final String jsCommand)
        {
            m_handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                	if ( m_webView != null )
                		m_webView.sendJSCommand(jsCommand);
                }
            });
        }
    };
   
}
