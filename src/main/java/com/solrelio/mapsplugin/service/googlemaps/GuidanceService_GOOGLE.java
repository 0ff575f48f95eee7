/*
 * Computes driving routes through the Google Directions service and turns the first leg of the
 * first returned route into the plugin's Route, with a shape and one maneuver per step. A request
 * with a non-null callback first sends onRouteStarted to the route listeners. On success it stores
 * each alternative's points in GoogleUtil and saves the route and its endpoints under s_lock. It
 * then reports onRouteFinished, and half a second later pushes a first GuidanceInfo and the
 * maneuver list to the guidance listeners. Empty results and failed requests both report
 * onRouteFailed(0), and starting or stopping guidance subscribes or unsubscribes this object from
 * position updates.
 */
package com.solrelio.mapsplugin.service.googlemaps;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.text.Html;
import android.util.Log;

import com.solrelio.mapsplugin.common.ENavigationMode;
import com.solrelio.mapsplugin.common.ERouteMode;
import com.solrelio.mapsplugin.common.GeoLocation;
import com.solrelio.mapsplugin.common.GuidanceInfo;
import com.solrelio.mapsplugin.common.IGuidanceService;
import com.solrelio.mapsplugin.common.IGuidanceServiceCallback;
import com.solrelio.mapsplugin.common.INavPosition;
import com.solrelio.mapsplugin.common.IPositioningServiceCallback;
import com.solrelio.mapsplugin.common.IRouteCalcCallback;
import com.solrelio.mapsplugin.common.IRoutingService;
import com.solrelio.mapsplugin.common.Maneuver;
import com.solrelio.mapsplugin.common.NavSDK;
import com.solrelio.mapsplugin.common.Route;
import com.solrelio.mapsplugin.common.RoutePosition;
import com.solrelio.mapsplugin.common.VehiclePosition;
import com.solrelio.mcs.logger.MCSLogger;
import com.akexorcist.googledirection.DirectionCallback;
import com.akexorcist.googledirection.GoogleDirection;
import com.akexorcist.googledirection.model.Direction;
import com.akexorcist.googledirection.model.Leg;
import com.akexorcist.googledirection.model.Step;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("UseSparseArrays")
public class GuidanceService_GOOGLE implements IRoutingService, IGuidanceService, IPositioningServiceCallback {
    private static final String TAG = "NavigationService_G";
    private Route m_route;
    private List<IRouteCalcCallback> m_routeCallbacks = new ArrayList<>();
    private List<IGuidanceServiceCallback> m_guidanceServiceCallback = new ArrayList<>();
    /**
     * Static, so one lock is shared by every instance; it guards m_route, the stored endpoints and
     * mode, and the guidance listener list.
     */
    private static final Object s_lock = new Object();
    /**
     * Latest significant vehicle position, converted to LatLng in onNewSignificantPosition.
     */
    private LatLng m_receivedLocation;
    //-----------------calculateRoute vars -----------------
    private   INavPosition           m_origin;
    /**
     * Endpoints and mode of the last successful calculation, written together with m_route under
     * s_lock.
     */
    private   INavPosition           m_destination;
    private ERouteMode m_routeType;




    @Override
    public void onNewPosition(VehiclePosition position) {
        Log.d(TAG, "onNewPosition");
    }

    /**
     * Only significant positions are stored; onNewPosition and onChangeGPSStatus just log.
     */
    @Override
    public void onNewSignificantPosition(VehiclePosition position) {
        m_receivedLocation= GoogleUtil.geoLocationToLatLng(position.getGeoPosition());
        Log.d(TAG, "onNewSignificantPosition");
    }

    @Override
    public void onChangeGPSStatus(boolean on) {
        Log.d(TAG, "onChangeGPSStatus");
    }

    /**
     * Unregistering first keeps this object from being registered twice with the position service
     * when guidance is started again.
     */
    @Override
    public void startGuidance(Route route) {
        Log.d(TAG, "startGuidance");

        NavSDK.getInstance().getPositionService().unRegisterCallback(this);
        NavSDK.getInstance().getPositionService().registerCallback(this);
    }

    /**
     * Listeners get onGuidanceFinished under s_lock before position updates stop; the stored route
     * is kept, so getRouteByID still finds it.
     */
    @Override
    public void stopGuidance() {
        synchronized (s_lock) {
            for (IGuidanceServiceCallback guidanceServiceCallback : m_guidanceServiceCallback) {
                guidanceServiceCallback.onGuidanceFinished();
            }
        }
        NavSDK.getInstance().getPositionService().unRegisterCallback(this);
        Log.d(TAG, "stopGuidance");
    }

    @Override
    public void registerCallback(IGuidanceServiceCallback callback) {
        Log.d(TAG, "registerCallback");

        synchronized (s_lock) {
            // Duplicates are ignored. A new listener immediately gets onGuidanceStarted with the
            // current route once a route has been calculated.
            if (!m_guidanceServiceCallback.contains(callback)) {
                if (m_route != null) callback.onGuidanceStarted(m_route);
                m_guidanceServiceCallback.add(callback);
            }
        }
    }

    @Override
    public void unRegisterCallback(IGuidanceServiceCallback callback) {
        Log.d(TAG, "unRegisterCallback");
        synchronized (s_lock) {
            m_guidanceServiceCallback.remove(callback);
        }
    }

    /**
     * Always reports static navigation.
     */
    @Override
    public ENavigationMode getNavigationMode() {
        return ENavigationMode.STATIC_NAV;
    }

    /**
     * Starts an asynchronous request and returns false at once; the result arrives only through
     * callback and the registered route listeners, and new point lists replace the stored ones
     * rather than extend them.
     */
    @Override
    public boolean calculateRoute(INavPosition origin, INavPosition destination,ERouteMode routeMode, IRouteCalcCallback callback) {
        calculateRoad(origin,destination,routeMode,false,callback);
        Log.d(TAG, "calculateRoute");
        return false;
    }

    /**
     * Only the one stored route can be found: if the last route has ID 7, asking for 7 returns it,
     * while any other ID, or any ID before a route exists, returns null.
     */
    @Override
    public Route getRouteByID(int routeID) {
        Log.d(TAG, "getRouteByID");
        synchronized (s_lock) {
            return m_route != null && m_route.getRouteId() == routeID ? m_route : null;
        }
    }

    /**
     * Duplicates are ignored, and getRouteCallbacks skips the calculation's callback when it is
     * already registered, so a listener gets each route event once.
     */
    @Override
    public void registerRouteCallback(IRouteCalcCallback routeCalcCallback) {
        Log.d(TAG, "registerRouteCallback");
        if (!m_routeCallbacks.contains(routeCalcCallback)) m_routeCallbacks.add(routeCalcCallback);
    }

    @Override
    public void unRegisterRouteCallback(IRouteCalcCallback routeCalcCallback) {
        Log.d(TAG, "unRegisterRouteCallback");
        m_routeCallbacks.remove(routeCalcCallback);
    }

    /**
     * Old segment's bearing minus the new one's, in degrees and not wrapped, so it ranges from
     * -360 to 360; e.g. old 90 and new 0 give 90, old 0 and new 90 give -90.
     */
    private float calculateHeadingOfManeuver(LatLng startNew, LatLng endToDest,
                                             LatLng startOld, LatLng endOld) {
        double newBearing = calculateBearing(startNew,endToDest);
        double oldBearing = calculateBearing(startOld,endOld);
        return (float) (oldBearing - newBearing);
    }

    /**
     * Initial great-circle bearing from p1 to p2 in degrees clockwise from north, in the range 0
     * up to but not including 360.
     */
    private double calculateBearing(LatLng p1 , LatLng p2) {
        double originLatitude = p1.latitude;
        double originLongitude = p1.longitude;
        double destLatitude = p2.latitude;

        double longDiff = (1E6 * p2.longitude) - (1E6 * originLongitude);
        longDiff = longDiff / 1E6;

        double latitude1 = originLatitude;
        double latitude2 = destLatitude;

        double longDiffRadians = Math.toRadians(longDiff);
        double latDestRadians = Math.toRadians(latitude2);
        double latOrigRadians = Math.toRadians(latitude1);

        double y = Math.sin(longDiffRadians) * Math.cos(latDestRadians);
        double x = Math.cos(latOrigRadians) * Math.sin(latDestRadians)
                - Math.sin(latOrigRadians) * Math.cos(latDestRadians) * Math.cos(longDiffRadians);

        // atan2 yields -180 to 180; from (0,0) to (0,1) y is sin(1°) and x is 0, giving 90 (east),
        // and from (0,0) to (-1,0) y is 0 and x negative, giving 180 (south).
        double bearing = Math.atan2(y, x);
        bearing = Math.toDegrees(bearing);

        // Negative bearings are shifted into range, e.g. -90 (west) becomes 270.
        if (bearing < 0) {
            bearing += 360;
        }
        return bearing;
    }

    private void updateRoad(LatLng origin) {
        LatLng dest = GoogleUtil.geoLocationToLatLng(m_origin.getGeoPosition());
        LatLng destination = GoogleUtil.geoLocationToLatLng(m_destination.getGeoPosition());
    }

    /**
     * The registered route listeners, followed by callback when it is not one of them.
     */
    private List<IRouteCalcCallback> getRouteCallbacks(IRouteCalcCallback callback) {
        // Works on a copy, so listeners that register or unregister while being notified don't
        // disturb the loop; registered [A, B] with callback B gives [A, B], with callback C gives
        // [A, B, C].
        List<IRouteCalcCallback> callbacks = new ArrayList<>(m_routeCallbacks);
        if (!callbacks.contains(callback)) callbacks.add(callback);
        return callbacks;
    }

    /**
     * Requests directions only when callback is non-null; otherwise nothing happens at all. On
     * success the route is stored under s_lock before callback and the registered route listeners
     * are told.
     */
    private void calculateRoad(final INavPosition origin,
                               final INavPosition destination,
                               final ERouteMode routeMode,
                               final boolean addPointsToExist,
                               final IRouteCalcCallback callback) {

        MCSLogger.log(TAG,String.format(Locale.US,"MY_LOG=> calculateRoad is starting ..."));

        // Both endpoints are converted before the null check on callback, so origin and
        // destination must be non-null even when callback is null.
        LatLng startedPosition = GoogleUtil.geoLocationToLatLng(origin.getGeoPosition());
        LatLng endPosition =  GoogleUtil.geoLocationToLatLng(destination.getGeoPosition());

        if (callback!=null) {
            for (IRouteCalcCallback routeCallback : getRouteCallbacks(callback)) {
                routeCallback.onRouteStarted(origin, destination);
            }

            // The API key comes from MapView_GOOGLE; the imperial unit affects only the text the
            // service returns, while the distance and duration values used below are meters and
            // seconds.
            GoogleDirection.withServerKey(MapView_GOOGLE.getGoogleApiKey())
                    .from(startedPosition)
                    .to(endPosition)
                    .unit("imperial")
                    .transitMode("driving")
                    .execute(new DirectionCallback() {
                        @Override
                        public void onDirectionSuccess(Direction direction, String rawBody) {
                            // Clearing first means the stored point lists hold only this
                            // response's alternatives, indexed 0, 1, and so on in the service's
                            // order, each taken from its first leg only.
                            GoogleUtil.getRoutes().clear();

                            List<com.akexorcist.googledirection.model.Route> routeList = direction.getRouteList();

                            if(routeList.size() > 0) {
                                for (int i = 0; i < routeList.size(); i++) {
                                    if(addPointsToExist) GoogleUtil.addRoutes(i,routeList.get(i).getLegList().get(0).getDirectionPoint());
                                    else GoogleUtil.setRoutes(i,routeList.get(i).getLegList().get(0).getDirectionPoint());
                                }

                                // Only the first leg of the first alternative becomes the plugin
                                // Route; other alternatives survive only as point lists in
                                // GoogleUtil.
                                Leg leg = routeList.get(0).getLegList().get(0);

                                // Distance and duration arrive as strings and are parsed as
                                // integers, e.g. "12345" meters and "900" seconds.
                                Route route = new Route(origin, destination, Integer.parseInt(leg.getDistance().getValue()), Integer.parseInt(leg.getDuration().getValue()), 0);
                                ArrayList<LatLng> wayPoint = leg.getDirectionPoint();
                                List<GeoLocation> geoWayPoints = new ArrayList<>();
                                for (LatLng waypoint : wayPoint) {
                                    geoWayPoints.add(new GeoLocation(waypoint.latitude, waypoint.longitude));
                                }
                                route.setShape(geoWayPoints);
                                List<Step> steps = leg.getStepList();
                                List<RoutePosition> routePositions = new ArrayList<>();
                                List<Maneuver> maneuvers = new ArrayList<>();
                                // The first step's street is the first comma-separated part of the
                                // start address, e.g. "12 Main St, Springfield" gives "12 Main
                                // St".
                                String streetName = leg.getStartAddress().split(", ")[0];
                                for (int i = 0; i < steps.size(); i++) {
                                    Step step = steps.get(i);
                                    List<String> maneuverList =  extractInfo(step.getHtmlInstruction());
                                    // Once a step's instruction has a second bold part, streetName
                                    // becomes empty and stays empty for this and every later step,
                                    // since nothing sets it again.
                                    if(!maneuverList.get(1).isEmpty()) streetName="";

                                    // The type string is the lowercase EManeuverType name from
                                    // calculateStringFromManeuverCode; distance and time below are
                                    // the step's own values in meters and seconds.
                                    Maneuver maneuver = new Maneuver(streetName,calculateStringFromManeuverCode(step.getManeuver()));
                                    maneuvers.add(maneuver);
                                    float distance = Float.parseFloat(step.getDistance().getValue());
                                    maneuver.setDistanceToManeuver(distance);
                                    float time = Float.parseFloat(step.getDuration().getValue());
                                    maneuver.setTimeToManeuver(time);
                                    // The command is the step's raw HTML instruction, the fourth
                                    // entry of extractInfo's list.
                                    maneuver.setManeuverCommand(maneuverList.get(3));
                                    maneuver.setGeoLocation(new GeoLocation(step.getStartLocation().getLatitude(), step.getStartLocation().getLongitude()));
                                    GeoLocation stepStartLocation = new GeoLocation(step.getStartLocation().getLatitude(), step.getStartLocation().getLongitude());
                                    RoutePosition routePosition = new RoutePosition(stepStartLocation,maneuver,distance,time,streetName);
                                    routePositions.add(routePosition);
                                    // The same list is passed each time, so after the loop the
                                    // route holds one position per step, in step order.
                                    route.setManeuvers(routePositions);
                                }
                                // Storing under s_lock before notifying means getRouteByID and
                                // newly registered guidance listeners already see this route when
                                // onRouteFinished runs.
                                synchronized (s_lock) {
                                    m_route = route;
                                    m_origin = origin;
                                    m_destination = destination;
                                    m_routeType = routeMode;

                                }
                                MCSLogger.log(MCSLogger.eError, TAG, String.format(Locale.US, "MY_LOG=> calculateRoad onRouteFinished!"));

                                for (IRouteCalcCallback routeCallback : getRouteCallbacks(callback)) {
                                    routeCallback.onRouteFinished(route);
                                }

                                // Push the first guidance info and the maneuver list to the guidance listeners shortly after the route is ready
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        synchronized (s_lock) {
                                            GuidanceInfo info = new GuidanceInfo();
                                            info.setDistToDestination(m_route.getLength());
                                            info.setDistToManeuver((int)maneuvers.get(0).getDistanceToManeuver());
                                            info.setNextManeuver(maneuvers.get(0));
                                            info.setTimeToDestination(m_route.getTravelTime());
                                            info.setTimeToManeuver((int)maneuvers.get(0).getTimeToManeuver());

                                            MCSLogger.log(MCSLogger.eError, TAG, String.format(Locale.US, "MY_LOG=> calculateRoad returning results!"));
                                            for (IGuidanceServiceCallback guidanceServiceCallback : m_guidanceServiceCallback) {
                                                guidanceServiceCallback.onGuidanceInfo(info);
                                                guidanceServiceCallback.onManeuversChanged(maneuvers);
                                            }
                                        }
                                    }
                                }, 500);
                            } else {
                                MCSLogger.log(MCSLogger.eError, TAG, String.format(Locale.US, "MY_LOG=> calculateRoad routes is empty!"));

                                // An empty route list is reported just like a failed request, with
                                // code 0.
                                for (IRouteCalcCallback routeCallback : getRouteCallbacks(callback)) {
                                    routeCallback.onRouteFailed(0);
                                }
                            }
                        }

                        @Override
                        public void onDirectionFailure(Throwable t) {
                            // String.valueOf turns a null message into the text "null" before
                            // logging.
                            Log.d(TAG, String.valueOf(t.getMessage()));
                            for (IRouteCalcCallback routeCallback : getRouteCallbacks(callback)) {
                                routeCallback.onRouteFailed(0);
                            }
                        }
                    });
        }
    }

    /**
     * Splits a step's HTML instruction into road, nextRoad, hint and the original HTML. "Turn
     * <b>left</b> onto <b>Main St</b><div>Toll road</div>" gives road "Turn left onto ", nextRoad
     * "Main St" and the div's text as hint. "Head <b>north</b>" gives road "Head north" with empty
     * nextRoad and hint. Text with no bold part leaves both roads empty and keeps the raw HTML as
     * hint.
     */
    private List<String> extractInfo(String htmlText) {
        // Greedy matching makes group 1 end at the last closing bold tag, so group 2 is whatever
        // follows it.
        Pattern lastBoldPattern = Pattern.compile("(.*<b>.+</b>)(.*)");
        // Applied to the text up to that tag, group 2 is the last bold part and group 1 everything
        // before it; it matches only when at least two bold parts exist.
        Pattern twoBoldPattern = Pattern.compile("(.*<b>.*</b>.*)(<b>.*</b>)");
        String text = htmlText;
        String road=""; String nextRoad="";
        String hint="";

        Matcher lastBoldMatcher = lastBoldPattern.matcher(text);
        if (lastBoldMatcher.find()) {
            hint =  Html.fromHtml(lastBoldMatcher.group(2)).toString();
            text = lastBoldMatcher.group(1);
            Matcher twoBoldMatcher = twoBoldPattern.matcher(text);
            if (twoBoldMatcher.find()) {
                road =  Html.fromHtml(twoBoldMatcher.group(1)).toString();
                nextRoad = Html.fromHtml(twoBoldMatcher.group(2)).toString();
            } else {
                road =  Html.fromHtml(lastBoldMatcher.group(1)).toString();
            }
        } else {
            hint = htmlText;
        }

        List<String> list = new ArrayList<>();
        list.add(road);
        list.add(nextRoad);
        list.add(hint);
        list.add(htmlText);
        return list;
    }


    @SuppressLint("DefaultLocale")
    private String calculateStringFromManeuverCode(String maneuver) {
        // Default is the lowercase MISSING name, returned for null and for any code not listed
        // below.
        String resultString = Maneuver.EManeuverType.MISSING.toString().toLowerCase();
        if(maneuver == null) return resultString;
        switch (maneuver) {
            case "roundabout-left":
            case "roundabout-right":
                resultString = Maneuver.EManeuverType.ENTER_ROUNDABOUT.toString().toLowerCase();
                break;
            case "ramp-left":
                resultString = Maneuver.EManeuverType.EXIT_HIGHWAY_LEFT.toString().toLowerCase();
                break;
            case "ramp-right":
                resultString = Maneuver.EManeuverType.EXIT_HIGHWAY_RIGHT.toString().toLowerCase();
                break;
            // uturn-left maps to U_TURN, while uturn-right maps to U_TURN_RIGHT.
            case "uturn-left":
                resultString = Maneuver.EManeuverType.U_TURN.toString().toLowerCase();
                break;
            case "uturn-right":
                resultString = Maneuver.EManeuverType.U_TURN_RIGHT.toString().toLowerCase();
                break;
            case "straight":
                resultString = Maneuver.EManeuverType.STRAIGHT.toString().toLowerCase();
                break;
            case "turn-slight-left":
                resultString = Maneuver.EManeuverType.SLIGHT_LEFT.toString().toLowerCase();
                break;
            case "turn-sharp-left":
                resultString = Maneuver.EManeuverType.HARD_LEFT.toString().toLowerCase();
                break;
            // keep-left shares LEFT with turn-left, just as keep-right shares RIGHT with
            // turn-right below.
            case "keep-left":
            case "turn-left":
                resultString = Maneuver.EManeuverType.LEFT.toString().toLowerCase();
                break;
            case "fork-left":
                resultString = Maneuver.EManeuverType.FORK_LEFT.toString().toLowerCase();
                break;
            case "turn-slight-right":
                resultString = Maneuver.EManeuverType.SLIGHT_RIGHT.toString().toLowerCase();
                break;
            case "turn-sharp-right":
                resultString = Maneuver.EManeuverType.HARD_RIGHT.toString().toLowerCase();
                break;
            case "turn-right":
            case "keep-right":
                resultString = Maneuver.EManeuverType.RIGHT.toString().toLowerCase();
                break;
            case "fork-right":
                resultString = Maneuver.EManeuverType.FORK_RIGHT.toString().toLowerCase();
                break;
            case "ferry":
            case "ferry-train":
                resultString = Maneuver.EManeuverType.ENTER_FERRY.toString().toLowerCase();
                break;
            case "merge":
                resultString = Maneuver.EManeuverType.MERGE.toString().toLowerCase();
                break;
        }
        return resultString;
    }
}
