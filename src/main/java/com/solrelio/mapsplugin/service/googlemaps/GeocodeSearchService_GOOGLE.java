/*
 * Turns a coordinate into a street name through Android's Geocoder on a background AsyncTask, and
 * estimates driving time to a coordinate by asking the NavSDK routing service for the fastest
 * route from the last known position. Starting a new search cancels any search from this instance
 * that is still running, so only the newest one reports. For each search the callback gets
 * onSearchStarted on the calling thread first. It then gets onGeocodeFound or onSearchError from
 * the worker thread. Finally onSearchFinished(1) arrives on the main thread, unless the task was
 * cancelled.
 */
package com.solrelio.mapsplugin.service.googlemaps;

import android.annotation.SuppressLint;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.solrelio.mapsplugin.common.ERouteMode;
import com.solrelio.mapsplugin.common.GeoLocation;
import com.solrelio.mapsplugin.common.Geocode;
import com.solrelio.mapsplugin.common.IGeocodeSearchCallback;
import com.solrelio.mapsplugin.common.IGeocodeSearchService;
import com.solrelio.mapsplugin.common.INavPosition;
import com.solrelio.mapsplugin.common.IRouteCalcCallback;
import com.solrelio.mapsplugin.common.NavPosition_Place;
import com.solrelio.mapsplugin.common.NavSDK;
import com.solrelio.mapsplugin.common.Place;
import com.solrelio.mapsplugin.common.Route;
import com.solrelio.weblink.sdk.WEBLINK;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GeocodeSearchService_GOOGLE implements IGeocodeSearchService
{
    private static final String TAG = "GeocodeSearchService";

    /**
     * Latest search task; executeSearch reads it to cancel a still-running lookup before starting
     * the next one.
     */
    private AsyncTask m_searchTask;
    /**
     * Passes the coordinate and callback straight to executeSearch.
     */
    @Override
    public void searchGeocode(final float latitude, final float longitude, final boolean  calculateDestinationDuration,final IGeocodeSearchCallback resultCallback) {
        executeSearch(latitude, longitude, resultCallback);
    }

    /**
     * Routes from the position service's last known location to the given point in fastest mode
     * and reports the route's travel time through onDurationCalculated, or 0 if routing fails;
     * with no last known location nothing is requested and the callback is not called.
     */
    @Override
    public void calculateTimeToDestinationInSeconds(float latitude, float longitude, final IGeocodeSearchCallback resultCallback) {
        Location lastLocation = NavSDK.getInstance().getPositionService().getLastKnownLocation();
        if(lastLocation != null) {
            GeoLocation srcLocation = new GeoLocation(lastLocation.getLatitude(), lastLocation.getLongitude());
            GeoLocation destLocation = new GeoLocation(latitude, longitude);

            INavPosition src = new NavPosition_Place(new Place(srcLocation, "", "", "", ""));
            INavPosition dest = new NavPosition_Place(new Place(destLocation, "", "", "", ""));

            NavSDK.getInstance().getRoutingService().calculateRoute(src, dest, ERouteMode.RM_FASTEST, new IRouteCalcCallback() {
                @Override
                public boolean onRouteStarted(INavPosition origin, INavPosition destination) {
                    return false;
                }

                @Override
                public boolean onRouteFinished(Route route) {
                    resultCallback.onDurationCalculated(route.getTravelTime());
                    return false;
                }

                @Override
                public int onRouteFailed(int error) {
                    resultCallback.onDurationCalculated(0);
                    return 0;
                }

                @Override
                public boolean onRouteProgress(double progress) {
                    return false;
                }
            });
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void executeSearch(final float latitude, final float longitude, final IGeocodeSearchCallback resultCallback) {
        // cancel(true) may interrupt the worker; the isCancelled() checks then keep the old task
        // from reporting, and AsyncTask runs onCancelled instead of onPostExecute for it.
        if(m_searchTask != null && !m_searchTask.isCancelled()) {
            m_searchTask.cancel(true);
        }

        // Called before the task is queued, so it precedes any result of this search.
        resultCallback.onSearchStarted();

        m_searchTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                // doInBackground runs on a worker thread, so onGeocodeFound and onSearchError
                // reach the callback off the main thread.
                Geocoder geocoder = new android.location.Geocoder(WEBLINK.instance.getContext(), Locale.getDefault());
                List<Address> addresses;

                try {
                    // At most one address is requested; an empty list is reported as error 0, the
                    // same as an exception.
                    addresses = geocoder.getFromLocation(latitude, longitude, 1);
                    Geocode code = new Geocode();
                    if (addresses.size() == 0) {
                        if (!isCancelled()) resultCallback.onSearchError(0);
                        return null;
                    }
                    // The geocode takes the address's own coordinates rather than the queried
                    // ones, and its thoroughfare as street, which can be null when the address has
                    // none.
                    code.setLocation(new GeoLocation(addresses.get(0).getLatitude(), addresses.get(0).getLongitude()));
                    code.setStreet(addresses.get(0).getThoroughfare());
                    if (!isCancelled()) resultCallback.onGeocodeFound(code);

                }
                catch (IOException e) {

                    e.printStackTrace();
                    Log.d(TAG, e.getMessage());
                    if (!isCancelled()) resultCallback.onSearchError(0);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    Log.d(TAG, e.getMessage());
                    if (!isCancelled()) resultCallback.onSearchError(0);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // Runs on the main thread after doInBackground, also after an error, so
                // onSearchFinished(1) ends every non-cancelled search whatever its outcome.
                resultCallback.onSearchFinished(1);
            }
        };

        m_searchTask.execute();
    }
}
