/*
 * Lets a web page drive the native map and reach the navigation services. `registerJSInterfaces`
 * builds one bridge object per service and registers each under a fixed JS name, and touch, drag
 * and mouse calls from JS are turned into `MotionEvent`s that reach the map service on the main
 * looper. A local broadcast triggers `onMapPrepareFinished`, which consumes any pending autostart
 * URI and later injects it as a call to `ns_models.AutoStartModel.run`. `registerJSInterfaces`
 * must run before any touch or dispatched event is handled, because both use `m_mapService`, and
 * `terminate` undoes the receiver registration made in the constructor.
 */
package com.solrelio.mapsplugin.javascript_bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.solrelio.mapsplugin.MapsPlugin;
import com.solrelio.mapsplugin.common.GeoUriHandler;
import com.solrelio.mapsplugin.common.NavSDK;
import com.solrelio.plugininterfaceslib.interfaces.IWebviewWrapper;
import com.solrelio.weblink.sdk.WEBLINK;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class NavServices_JS
{
	private static final String TAG = "NavServices_JS";
	/**
	 * Delay in milliseconds between the map being ready and the autostart script being run.
	 */
	private static final long C_AUTOSTART_ROUTE_CALC_TIMEOUT = 2000;
	
	
	private IWebviewWrapper m_webView = null;
	private MapService_JS m_mapService = null;
	private RoutingService_JS m_routingService = null;
	private PlaceSearchService_JS m_placeSearchService = null;
	private PositionService_JS m_positionService = null;
	private GuidanceService_JS m_guidanceService = null;
	private GeocodeSearchService_JS m_geocodeSearchService = null;
	private ApplicationService_JS m_applicationService = null;
	
	/**
	 * Shared by the three touch methods to turn the JS pointer array into a `List<Coord>`.
	 */
	Gson m_gson = new Gson();
	private BroadcastReceiver m_receiver;
	private MapsPlugin m_owner;
	
	/**
	 * Any local broadcast with this action runs `onMapPrepareFinished` through `NewUriReceiver`.
	 */
	public static final String URI_RECEIVED_ACTION = "com.abatatech.wl.URI.receved";

	private class NewUriReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			onMapPrepareFinished();

		}
	}
	
	public NavServices_JS(MapsPlugin owner) 
	{
		m_owner = owner;
		
		m_receiver = new NewUriReceiver();

		// Registered with the local broadcast manager of the WEBLINK context, so `terminate` must
		// unregister from that same manager.
		LocalBroadcastManager.getInstance(WEBLINK.instance.getContext()).registerReceiver(
				m_receiver,
				new IntentFilter(URI_RECEIVED_ACTION));
		
	}
	
	private View.OnTouchListener m_touchListener = new View.OnTouchListener()
	{
		
		@Override
		public boolean onTouch(View v, MotionEvent event) 
		{
			// The event goes to the map service first and is then logged once per pointer;
			// returning true consumes the touch for the view.
			m_mapService.onMotionEvent(event);
			for (int i = 0; i < event.getPointerCount(); i++)
			Log.v(TAG, "Point " + i + ":" + 
					event.getEventTime() + "," + 
					event.getAction() + "," +
					event.getSize() + ", " + event.getX(i) + ", " + 
					event.getY(i) + ", " + 
					event.getPressure(i) + ", " + 
					event.getOrientation(i) + ", " + 
					event.getFlags() + ", " + 
					event.getAxisValue(0) + "," + 
					event.getAxisValue(1) + ", " + 
					event.getActionMasked() + ", " + 
					event.getXPrecision() + ", " + 
					event.getYPrecision());
			return true;
		}
	};
	
	public boolean registerJSInterfaces(IWebviewWrapper wrapper)
	{
		Log.v(TAG, "console test");
		m_webView = wrapper;
		
		m_mapService = new MapService_JS(this, wrapper);
		m_routingService = new RoutingService_JS(this, wrapper);
		m_placeSearchService = new PlaceSearchService_JS(this, wrapper);
		m_positionService = new PositionService_JS(this, wrapper);
		m_guidanceService = new GuidanceService_JS(this, wrapper);
		m_geocodeSearchService = new GeocodeSearchService_JS(this, wrapper);
		m_applicationService = new ApplicationService_JS(this, wrapper);
		
		
        // The service objects are built first because the map view bridge needs
        // `m_mapService.getMaps()`. Each object is reachable from page script under the name given
        // here.
        wrapper.registerJavascriptInterface(new NavSDK_JS(this), "NavServices_NavSDK");
        
		wrapper.registerJavascriptInterface(this, "NavServices");
		wrapper.registerJavascriptInterface(m_mapService, "NavServices_MapService");
		wrapper.registerJavascriptInterface(new MapView_JS(this, m_mapService.getMaps(), wrapper), "NavServices_MapView");
		wrapper.registerJavascriptInterface(m_routingService, "NavServices_RoutingService");
		wrapper.registerJavascriptInterface(m_placeSearchService, "NavServices_PlaceSearchService");
		wrapper.registerJavascriptInterface(m_positionService, "NavServices_PositionService");
		wrapper.registerJavascriptInterface(m_guidanceService, "NavServices_GuidanceService");
		wrapper.registerJavascriptInterface(m_geocodeSearchService, "NavServices_GeocodeSearchService");
		wrapper.registerJavascriptInterface(m_applicationService, "NavServices_ApplicationService");
		
		return true;
	}
	
	protected static void doJSInjection(final String resourceFile)
	{
	}

	public Object getWebView()
	{
		return m_webView.getWebView();
	}

	public Context getContext()
	{
		return WEBLINK.instance.getContext();
	}
	
	/**
	 * One pointer as sent from JS, filled in by Gson from fields named `clientX`, `clientY` and
	 * `identifier`.
	 */
	public class Coord
	{
		public float clientX = 0f;
		public float clientY = 0f;
		public int identifier = 0;
	}

	/**
	 * Builds a multi-pointer finger event with pressure and size 1 for every pointer and the
	 * current uptime as event time. The pointer id comes from the JS `identifier`, and the list
	 * order gives the pointer index. An action of -1 yields null, and the callers here never pass
	 * -1.
	 */
	public final MotionEvent createMotionEvent(long downTime,
			int action, List<Coord> coords)
	{
		long eventTime = SystemClock.uptimeMillis();
		if (action == 0)
			action = 0;

		MotionEvent ev = null;
		if (action != -1) {

			int count = coords.size();

			// Initialize pointers.
			MotionEvent.PointerProperties[] pointerProperties = new MotionEvent.PointerProperties[count];
			MotionEvent.PointerCoords[] pointerCoords = new MotionEvent.PointerCoords[count];

			for (int i = 0; i < pointerProperties.length; i++) {
				pointerProperties[i] = new MotionEvent.PointerProperties();
				pointerCoords[i] = new MotionEvent.PointerCoords();

				pointerProperties[i].id = coords.get(i).identifier;
				pointerProperties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
				pointerCoords[i].x = coords.get(i).clientX;
				pointerCoords[i].y = coords.get(i).clientY;
				pointerCoords[i].pressure = 1;
				pointerCoords[i].size = 1;
				pointerCoords[i].orientation = 0;
			}

			// The trailing arguments are meta state, button state, x and y precision of 1, device
			// id, edge flags, source and flags.
			ev = MotionEvent.obtain(downTime, eventTime, action,
					pointerProperties.length, pointerProperties, pointerCoords,
					0, 0, 1, 1, 0, 0, 0, 0);
		}
		return ev;
	}
	

	
	@JavascriptInterface
	public long touchStart(String type, String json)    
	{
		
		List<Coord> coords = m_gson.fromJson(json, new TypeToken<List<Coord>>() {}.getType());
		
		// The returned down time is the value JS must pass back to `touchMove` so the moves belong
		// to the same gesture.
		long downTime = SystemClock.uptimeMillis();
		
		if (type.equals("ACTION_DOWN"))
		{
			dispatchEvent(createMotionEvent(downTime, MotionEvent.ACTION_DOWN, coords));
		}
		else if (type.equals("ACTION_POINTER_DOWN"))
		{
			// The new pointer is taken to be the last in the list, and its index is packed above
			// the action. With 2 coords: 5 (`ACTION_POINTER_DOWN`) + (1 << 8) = 261. A type other
			// than the two handled names dispatches nothing but still returns a down time.
			dispatchEvent(createMotionEvent(downTime, MotionEvent.ACTION_POINTER_DOWN + ((coords.size()-1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT), coords));
		}
		return downTime;
	}
    
    @JavascriptInterface
    public void touchMove(long downTime, String type, String json)
    {
		List<Coord> coords = m_gson.fromJson(json, new TypeToken<List<Coord>>() {}.getType());
		dispatchEvent(createMotionEvent(downTime, MotionEvent.ACTION_MOVE, coords));
    }
	
	@JavascriptInterface
	public void touchEnd(String type, String json)
	{
		// Unlike `touchMove`, this takes no down time from JS, so the current uptime is used as
		// the event's down time.
		long eventTime = SystemClock.uptimeMillis();
		
		List<Coord> coords = m_gson.fromJson(json, new TypeToken<List<Coord>>() {}.getType());
		
		if (type.equals("ACTION_UP"))
		{
			dispatchEvent(createMotionEvent(eventTime, MotionEvent.ACTION_UP, coords));
		}
		else if (type.equals("ACTION_POINTER_UP"))
		{
			// As in `touchStart`, the lifted pointer is taken to be the last coord in the list.
			dispatchEvent(createMotionEvent(eventTime, MotionEvent.ACTION_POINTER_UP + ((coords.size()-1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT), coords));
		}
	}

	@JavascriptInterface
	public long dragStart(float x, float y)
	{
		Log.v(TAG, "dragStart " + x + ", " + y);
		long downTime = SystemClock.uptimeMillis();
		// A single-pointer down with meta state 0; the returned time links the later `dragMove`
		// and `dragEnd` calls.
		dispatchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
		return downTime;
	}
	
    @JavascriptInterface
    public void dragMove(long downTime, float x, float y)
    {
    	Log.v(TAG, "dragMove " + x + ", " + y);
		dispatchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
    }
	
	@JavascriptInterface
	public void dragEnd(long downTime, float x, float y)
	{
		Log.v(TAG, "dragEnd " + x + ", " + y);
		dispatchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
	}
	

	
	@JavascriptInterface
	public long mouseDown(float x, float y)
	{
		Log.v(TAG, "mouseDown " + x + ", " + y);
		long downTime = SystemClock.uptimeMillis();
		dispatchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
		return downTime;
	}
	
	@JavascriptInterface
	public void mouseUp(long downTime, float x, float y)
	{
    
		// A move to the release point is sent before the up, so the map sees the pointer at its
		// final position before release.
		dispatchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
		dispatchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
	}
	
	@JavascriptInterface
	public long getUptime()
	{
		// Gives JS the same clock used for down times, should it need to build timings itself.
		return SystemClock.uptimeMillis();
	}
	
	private Handler m_uiHandler = new Handler(Looper.getMainLooper());
	/**
	 * Events are posted with a 10 ms delay to the main looper and recycled right after
	 * `onMotionEvent`. The map service must therefore not keep the event after that call returns.
	 */
	private void dispatchEvent(final MotionEvent ev)
	{
		m_uiHandler.postDelayed(new Runnable()
		{
            @Override
            public void run()
            {
    			m_mapService.onMotionEvent(ev);
        		ev.recycle();
            }
        }, 10);
	}

	@JavascriptInterface
	public void calculateRoute()
	{
	}
	
	public MapsPlugin getOwner()
	{
		return m_owner;
	}

	public RoutingService_JS getRoutingService_JS()
	{
		return m_routingService;
	}

	public void onMapPrepareFinished() 
	{
		// Clearing the params before posting means a second broadcast does not start the same
		// autostart twice.
		if (NavSDK.getInstance().getAutostartParams() != null)
		{
			Uri autostart = NavSDK.getInstance().getAutostartParams();
			GeoUriHandler handler = new GeoUriHandler(autostart);
			// The handler parsed from the URI is serialized with Gson, and the resulting JSON
			// object is used as a JS literal in `autoStartRun`.
			final String params = new Gson().toJson(handler);
			NavSDK.getInstance().setAutostartParams(null);
			m_uiHandler.postDelayed(new Runnable()
			{
	            @Override
	            public void run()
	            {
	    			autoStartRun(params);
	            }
	        }, C_AUTOSTART_ROUTE_CALC_TIMEOUT);
		}
	}

	/**
	 * Does nothing if `terminate` has cleared `m_webView` before the delayed run, or if the
	 * wrapped view is not an Android `WebView`.
	 */
	public void autoStartRun(String params) 
	{
		try
		{
			if (m_webView != null)
			{
				Object webView = m_webView.getWebView();
				if (webView instanceof WebView)
				{
					((WebView)webView).loadUrl("javascript:" + "ns_models.AutoStartModel.run(" + params + ");");
				}
			}
		}
		catch (NumberFormatException ex)
		{
			Log.e(TAG, ex.getLocalizedMessage());
		}
	}

	public View.OnTouchListener getTouchListener() {
		return m_touchListener;
	}

	public void setTouchListener(View.OnTouchListener touchListener) 
	{
		// Replaces the listener handed out by `getTouchListener`; views already given the old
		// listener keep it.
		m_touchListener = touchListener;
	}
	
	public void terminate()
	{
		// The receiver is unregistered first, so no new autostart is scheduled, and clearing
		// `m_webView` turns a pending `autoStartRun` into a no-op.
		LocalBroadcastManager.getInstance(WEBLINK.instance.getContext()).unregisterReceiver(m_receiver);
		m_webView = null;
		m_owner = null;
	}
}
