/*
 * Turns each navigation callback into JavaScript source text and hands it to the WebView, so the
 * page does the work. Arguments become quoted string literals, bare numbers or a JSON object
 * literal inlined as the call's argument. The only state used is the WebView given at
 * construction, which every call writes to.
 */
package com.solrelio.mapsplugin.service.wlappservice;

import android.util.Log;
import android.webkit.WebView;

import com.solrelio.mapsplugin.common.ERouteMode;
import com.solrelio.mapsplugin.common.INavPosition;
import com.solrelio.mapsplugin.common.NavPosition_Place;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forwards navigation-service callbacks to the page in the given WebView by loading javascript:
 * URLs that call functions under window.solrelio.autonavapp.wlappserviceuihandler.
 */
public class WLAppServiceUIHandler implements IWLAppServiceUIHandler {
	
	private static final String TAG = "WLAppServiceUIHandler";  	

	/**
	 * Every call is loaded into this view, so a null view makes each callback throw.
	 */
	private WebView m_webView;
    private Gson m_gson;

	public WLAppServiceUIHandler(WebView webView) {
		m_webView = webView;
        m_gson = new Gson();
	}

	/**
	 * Only country and maxResults reach the page; maxResults is wrapped in quotes, so 10 arrives
	 * as the string '10'.
	 */
	@Override
	public void onShowDestinationList( float latitude, float longitude,
			String country, String[] searchString, String[] searchTerms, int maxResults ) 
	{
		// the text is quoted as a JavaScript string literal so it cannot break out of the call
		m_webView.loadUrl("javascript: window.solrelio.autonavapp.wlappserviceuihandler.searchPlaces("
				+ JSONObject.quote(String.valueOf(country)) + ", '" + maxResults + "')");
	}

	/**
	 * Sends the destination as an object with name, geolocation and address; the source and route
	 * mode are not sent.
	 */
	@Override
	public void onCalculateRoute( INavPosition navSource, INavPosition navDestination,
			ERouteMode routeMode ) 
	{
        JSONObject route = new JSONObject();
		
		try {
            route.put("name", navDestination.getName());

            JSONObject geoloc = new JSONObject();
            geoloc.put("latitude", navDestination.getGeoPosition().getLatitude());
            geoloc.put("longitude", navDestination.getGeoPosition().getLongitude());
            route.put("geolocation", geoloc);
			// The destination must be a NavPosition_Place; any other type throws
			// ClassCastException, which the JSONException handler does not catch.
			route.put("address", ((NavPosition_Place)navDestination).getPlace().getAddress());
            Log.e(TAG, "check format" + route.toString());
            // Each % is escaped because the WebView URL-decodes javascript: URLs; an address "Unit
            // 5%" becomes "Unit 5%25" and decodes back to "Unit 5%".
            m_webView.loadUrl(("javascript: window.solrelio.autonavapp.wlappserviceuihandler.findRoute("
                    + route.toString() + ")").replace("%", "%25"));
		} catch (JSONException e) {
			// A failed put is only logged, so the page gets no findRoute call.
			Log.e(TAG, e.getLocalizedMessage());
		} 
	}

	@Override
	public void startGuidance(int routeId) {
		// routeId is inlined as a bare number, so 7 gives startGuidance(7).
		m_webView.loadUrl("javascript: window.solrelio.autonavapp.wlappserviceuihandler.startGuidance(" + routeId + ")");
	}

	@Override
	public void stopGuidance() {
		m_webView.loadUrl("javascript: window.solrelio.autonavapp.wlappserviceuihandler.stopGuidaince()");
	}

	@Override
	public void onPrepareMap(int mapX, int mapY, int mapWidth, int mapHeight) {
	}
	
	@Override
	public void onSearchGeocode(float latitude, float longitude, boolean empty) {
	}
	
}
