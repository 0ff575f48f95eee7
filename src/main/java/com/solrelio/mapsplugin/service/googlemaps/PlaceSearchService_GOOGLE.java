/*
 * Runs a text search for places against a web endpoint and reports each result through an
 * IPlaceSearchCallback. searchByKeyword and autocomplete build the same request URI: a base
 * address from a preference or resource, plus the API key, the query, "lat,lng" and a fixed
 * radius. Both pass it to executeSearch. executeSearch cancels any task still held in
 * m_searchTask, then starts an AsyncTask that performs an HTTP GET, parses the "results" array
 * into Place objects and calls onPlaceFound for each one. The callback gets onSearchStarted on the
 * background thread and onSearchFinished(1) on the main thread from onPostExecute.
 */
package com.solrelio.mapsplugin.service.googlemaps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.solrelio.mapsplugin.R;
import com.solrelio.mapsplugin.common.GeoLocation;
import com.solrelio.mapsplugin.common.IPlaceSearchCallback;
import com.solrelio.mapsplugin.common.IPlaceSearchService;
import com.solrelio.mapsplugin.common.Place;
import com.solrelio.weblink.sdk.WEBLINK;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceSearchService_GOOGLE implements IPlaceSearchService {

	private static final String TAG = "PlaceSearchService_TCS";
	/**
	 * Sent as the radius parameter on every request from this class; callers cannot change it.
	 */
	private static final String RADIUS = "1000";
	/**
	 * Name of the setting that holds the text-search address: the default preference of this name,
	 * else the resource (a server on this machine).
	 */
	private static final String MAIN_URI = "place_search_url";
	private static final String KEY_PARAM = "key";
	private static final String KEYWORD_PARAM = "query";
	private static final String LOCATION_PARAM = "location";
	private static final String RADIUS_PARAM = "radius";


	@Override
	public void searchByKeyword(final float latitude, final float longitude,
			final String keyword, String[] types, String[] categories,
			final int numResults,
			final IPlaceSearchCallback resultCallback) {

		String theKeyword = keyword;
		// keyword must not be null here. When it is empty, categories must be non-null, because
		// joinArray reads its length; for example {"Hotels","Parking"} becomes the query "Hotels,
		// Parking".
		if(theKeyword.isEmpty()){
			theKeyword = joinArray(", ", categories);
		}

		// appendQueryParameter percent-encodes each value; the location is formatted from floats,
		// so latitude 37.5 and longitude -122.25 become "37.5,-122.25".
		Uri uri = Uri.parse(getMainUri()).buildUpon()
				.appendQueryParameter(KEY_PARAM, MapView_GOOGLE.getGoogleApiKey()).appendQueryParameter(KEYWORD_PARAM, theKeyword)
				.appendQueryParameter(LOCATION_PARAM, latitude+","+longitude).appendQueryParameter(RADIUS_PARAM, RADIUS).build();
		executeSearch(numResults, uri, resultCallback);
	}

	@Override
	public void autocomplete(float latitude, float longitude, final String keyword, final int numResults, final IPlaceSearchCallback resultCallback) {
		// Unlike searchByKeyword, an empty keyword is sent unchanged, with no category fallback.
		Log.i("autocomplete", keyword);
		Uri uri = Uri.parse(getMainUri()).buildUpon()
				.appendQueryParameter(KEY_PARAM, MapView_GOOGLE.getGoogleApiKey()).appendQueryParameter(KEYWORD_PARAM, keyword)
				.appendQueryParameter(LOCATION_PARAM, latitude+","+longitude).appendQueryParameter(RADIUS_PARAM, RADIUS).build();

		executeSearch(numResults, uri, resultCallback);
	}

	@SuppressLint("StaticFieldLeak")
	private void executeSearch(final int numResults, Uri uri, final IPlaceSearchCallback resultCallback) {
		URL theUrl = null;

		// Only one search per instance runs at a time. A cancelled AsyncTask gets onCancelled
		// instead of onPostExecute, so the replaced search's callback never receives
		// onSearchFinished.
		if(m_searchTask != null){
			if(!m_searchTask.isCancelled()){
				m_searchTask.cancel(true);
			}
		}
		
		try {
			// A bad URL is reported on the caller's thread as error 0 followed by finish, and no
			// task is started.
			theUrl = new URL(uri.toString());
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			resultCallback.onSearchError(0);
			resultCallback.onSearchFinished(1);
			return;
		}

		final URL requestUrl = theUrl;

		m_searchTask = new AsyncTask() {
			@SuppressWarnings("unchecked")
			@Override
			protected Object doInBackground(Object... params) {
				// Runs on the worker thread, so the callback must tolerate calls off the main
				// thread.
				resultCallback.onSearchStarted();
				StringBuilder result = new StringBuilder();

				HttpURLConnection urlConnection = null;
				try {
					urlConnection = (HttpURLConnection) requestUrl.openConnection();
					urlConnection.setRequestMethod("GET");
					urlConnection.connect();

					int responseCode = urlConnection.getResponseCode();

					if(responseCode == HttpURLConnection.HTTP_OK){
						InputStream inputStream = urlConnection.getInputStream();

						// Returning early still leads to onPostExecute, so the caller gets
						// onSearchFinished with no places and no error.
						if(inputStream == null) return "";

						BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream));

						String inputStr = null;
						while((inputStr = streamReader.readLine()) != null){
							// readLine strips line endings; they are put back, which the JSON
							// parser ignores.
							result.append(inputStr + "\n");
						}

						if(result.length() == 0) return "";

						JSONObject response = new JSONObject(result.toString());
						// A body without a "results" array throws JSONException, which is reported
						// as error 0.
						JSONArray resultsJsonArray = response.getJSONArray("results");

						for(int i=0; i<resultsJsonArray.length(); i++){
							JSONObject placeJsonObj = resultsJsonArray.getJSONObject(i);

							Place place = new Place();

							place.setName(placeJsonObj.getString("name"));
							place.setAddress(placeJsonObj.getString("formatted_address"));
							// getString turns a non-string value into its JSON text, so an array
							// of types becomes one category string.
							place.setCategory(placeJsonObj.getString("types"));
							place.setPhone("");

							// A result missing geometry or location throws and ends the loop;
							// places reported before it stay reported.
							JSONObject geometry = placeJsonObj.getJSONObject("geometry");
							JSONObject locationObj = geometry.getJSONObject("location");
							place.setLocation(new GeoLocation(locationObj.getDouble("lat"), locationObj.getDouble("lng")));

							// The place is reported before the limit check, so a numResults of 0
							// or less still yields one place. With numResults 3, i=2 gives 3 <= 3
							// and the loop stops after the third place.
							resultCallback.onPlaceFound(place);

							// stop once numResults places have been reported
							if(numResults <= i + 1){
								break;
							}
						}

					}else{
						Log.i("test", "Unsuccessful HTTP Response Code: " + responseCode);
						// Non-200 codes are passed through as the error reason; onSearchFinished
						// still follows from onPostExecute.
						resultCallback.onSearchError(responseCode);
					}

				} catch (ProtocolException e) {
					e.printStackTrace();
					resultCallback.onSearchError(0);
				} catch (IOException e) {
					e.printStackTrace();
					resultCallback.onSearchError(0);
				} catch (JSONException e) {
					e.printStackTrace();
					resultCallback.onSearchError(0);
				} finally {
					// Runs on every path, including after an exception.
					if(urlConnection != null){
						urlConnection.disconnect();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object o) {
				super.onPostExecute(o);
				// The reason is always 1, whether the search succeeded, failed or found nothing.
				resultCallback.onSearchFinished(1);
			}
		};

		m_searchTask.execute();
	}

	private static String getMainUri() {
		// Needs WEBLINK.instance to hold a context before any search runs.
		Context context = WEBLINK.instance.getContext();
		// A stored preference overrides the packaged resource value.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(MAIN_URI, context.getString(R.string.place_search_url));
	}

	/**
	 * Joins with delim between items, e.g. ["a","b","c"] with ", " gives "a, b, c"; an empty array
	 * gives "".
	 */
	private String joinArray(String delim, String[] arr) {
		StringBuilder sb = new StringBuilder();
		if (arr.length > 0) {
			int i;
			for (i = 0; i < arr.length - 1; i++)
				sb.append(arr[i] + delim);
			sb.append(arr[i]);
		}
		return sb.toString();
	}

	/**
	 * Shared by both search entry points; only the latest task is referenced.
	 */
	private AsyncTask m_searchTask = null;

	private final String CATEGORY_RESTAURANTS = "Restaurants";
	private final String CATEGORY_HOTELS = "Hotels";
	private final String CATEGORY_GAS_STATION = "Gas Stations";
	private final String CATEGORY_PARKING = "Parking";
	private final String CATEGORY_AIRPORTS = "Airports";
}
