/*
 * Simulates driving along a route by turning a list of GeoLocations into straight segments and
 * sending a made-up GPS Location to a LocationListener about once a second. startGenerate builds
 * the segments, resets the progress state and starts a thread that loops while the generate flag
 * is set. On each pass getNextLocation advances the travelled distance by elapsed time times
 * speed, finds the segment that contains it and asks that segment for the point. The segment's
 * point calculation also updates m_lastLocation, which the next point uses for its bearing, and
 * setting the flag false stops the loop after its current sleep.
 */
package com.solrelio.mapsplugin.common;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class GPSGenerator
{
    private static final String TAG = "GPSGenerator";
    private static final float LOCATION_ACCURACY = 20;

    /**
     * One straight leg between two consecutive route points; its bearing is fixed at construction,
     * from start to end.
     */
    public class Segment {
        private Location m_startPoint = null;
        private Location m_endPoint = null;
        private double m_bearing = 0.0;

        public Segment(Location startPoint, Location endPoint) {
            m_startPoint = startPoint;
            m_endPoint = endPoint;
            double bearing = calculateBearing(m_startPoint, m_endPoint);
            setBearing(bearing);
        }

        public float getSegmentLength() {
            return m_startPoint.distanceTo(m_endPoint);
        }

        public Location calculatePointFromBeginningWithDistance(double distance) {
            Location returnLocation = new Location(LocationManager.GPS_PROVIDER);
            // Angular distance on the earth's sphere
            double radianCircumferences = distance / 6378137;

            double startLatitude = m_startPoint.getLatitude();
            double startLongtitude = m_startPoint.getLongitude();

            double sinCircumferences = Math.sin(radianCircumferences);
            double cosCircumferences = Math.cos(radianCircumferences);
            double latitude1 = Math.toRadians(startLatitude);
            double longtitude1 = Math.toRadians(startLongtitude);
            double bearingRadians = Math.toRadians(m_bearing);
            double cosLatitude1 = Math.cos(latitude1);
            double sinLatitude1 = Math.sin(latitude1);
            // Spherical destination-point formula: from the start latitude and longitude, move the
            // angular distance along m_bearing to get the new latitude, then get the longitude
            // offset from atan2.
            double latitude2 = Math.asin(sinLatitude1 * cosCircumferences +
            cosLatitude1 * sinCircumferences * Math.cos(bearingRadians));
            double longtitude2 =
            Math.atan2(Math.sin(bearingRadians) * sinCircumferences * cosLatitude1,
            cosCircumferences - sinLatitude1 * Math.sin(latitude2)) + longtitude1;

            latitude2 = Math.toDegrees(latitude2);
            longtitude2 = Math.toDegrees(longtitude2);
            returnLocation.setLatitude(latitude2);
            returnLocation.setLongitude(longtitude2);

            // The first emitted point takes the segment's bearing; later points use the bearing
            // from the previous emitted point, so a change of heading at a segment boundary shows
            // up in the first point past it. m_lastLocation belongs to the enclosing generator and
            // is shared by all segments.
            if (m_lastLocation == null) {
                returnLocation.setBearing((float)m_bearing);
            } else {
                double bearing = calculateBearing(m_lastLocation, returnLocation);
                returnLocation.setBearing((float)bearing);
            }

            m_lastLocation = returnLocation;
            return returnLocation;
        }

        /**
         * Returns the initial great-circle bearing from start to end in degrees clockwise from
         * north, in the range 0 up to but not including 360.
         */
        private double calculateBearing(Location startLocation, Location endLocation) {
            double startLatitude = startLocation.getLatitude();
            double startLongtitude = startLocation.getLongitude();
            double endLatitude = endLocation.getLatitude();
            double endLongtitude = endLocation.getLongitude();

            // convert to radians
            double dLong = endLongtitude * 1E6 - startLongtitude * 1E6;
            dLong = dLong / 1E6;
            dLong = Math.toRadians(dLong);
            endLatitude = Math.toRadians(endLatitude);
            startLatitude = Math.toRadians(startLatitude);

            // get the bearing angle
            double y = Math.sin(dLong) * Math.cos(endLatitude);
            double x = Math.cos(startLatitude) * Math.sin(endLatitude) -
            Math.sin(startLatitude) * Math.cos(endLatitude) * Math.cos(dLong);
            double brng = Math.toDegrees((Math.atan2(y, x)));
            // atan2 gives a result between -180 and 180 degrees; a negative value such as -90
            // becomes 270 by adding 360.
            if (brng >= 0)
                return brng % 360;
            else
                return (brng + 360) %360;
        }

        public double getBearing()
        {
            return m_bearing;
        }

        public void setBearing(double brng)
        {
            m_bearing = brng;
        }

        public Location getStartPoint()
        {
            return m_startPoint;
        }

        public Location getEndPoint()
        {
            return m_endPoint;
        }
    }

    private ArrayList<Segment> m_segments = new ArrayList<>();

    private AtomicBoolean m_isGenerate = new AtomicBoolean(false);
    /**
     * Meters per second, matching Location.setSpeed and distanceTo: 27 m/s is about 97.2 km/h. It
     * is atomic so that setSpeed called on another thread reaches the generator thread.
     */
    private AtomicLong m_speed = new AtomicLong(27);// 97km/h
    /**
     * Progress along the route, in meters: m_distanceToCurrentSegment is the summed length of the
     * segments before m_currentSegment, and m_distanceFromBeginning is the total distance
     * travelled.
     */
    private int m_currentSegment = 0;
    private long m_timeOfLastPosition = 0;
    private float m_totalLenght = 0;
    private float m_distanceToCurrentSegment = 0;
    private float m_distanceFromBeginning = 0;
    private LocationListener m_delegate = null;
    private Location m_lastLocation = null;
    private List<Double> m_rangeOfBearing = new ArrayList<>();

    public GPSGenerator(LocationListener listener, long speed)
    {
        m_delegate = listener;
        m_speed.set(speed);
    }

    public void setIsGenerate(boolean isGenerate)
    {
        m_isGenerate.set(isGenerate);
    }

    public void setSpeed(long speed)
    {
        m_speed.set(speed);
    }

    /**
     * Each consecutive pair of points becomes a segment, and pairs at the same position are
     * skipped, so points A, B, B give one segment from A to B. m_totalLenght sums only the kept
     * lengths.
     */
    private void generateSegment(List<GeoLocation> points) {
        m_segments.clear();
        m_totalLenght = 0;

        int i = 0;
        while (i < points.size() - 1)
        {
            Location startPoint = new Location(LocationManager.GPS_PROVIDER);
            startPoint.setLatitude(points.get(i).getLatitude());
            startPoint.setLongitude(points.get(i).getLongitude());
            i++;
            Location endPoint = new Location(LocationManager.GPS_PROVIDER);
            endPoint.setLatitude(points.get(i).getLatitude());
            endPoint.setLongitude(points.get(i).getLongitude());
            if (startPoint.distanceTo(endPoint) > 0) {
                Segment segment = new Segment(startPoint, endPoint);
                m_segments.add(segment);
                m_totalLenght += segment.getSegmentLength();
            }
        }
    }

    private Location getNextLocation()
    {
        long now = System.currentTimeMillis();
        // Advances by elapsed seconds times speed, so 1000 ms at 27 m/s adds 27 m. Using the
        // measured elapsed time keeps the distance right even when a loop pass runs late.
        m_distanceFromBeginning = (float) (m_distanceFromBeginning
                + (now - m_timeOfLastPosition) / 1000.0 * m_speed.get());
        m_timeOfLastPosition = now;//Store

        Location currentLocation = new Location(LocationManager.GPS_PROVIDER);
        currentLocation.setSpeed(m_speed.get());
        int lastSegment = m_segments.size() - 1;
        currentLocation.setAccuracy(LOCATION_ACCURACY);

        // At or past the route length, the final end point is
        // reported with the last segment's bearing. This needs at least one segment.
        if (m_distanceFromBeginning >= m_totalLenght)
        {
            Segment lastCalculated = m_segments.get(lastSegment);
            currentLocation.setLatitude(lastCalculated.getEndPoint().getLatitude());
            currentLocation.setLongitude(lastCalculated.getEndPoint().getLongitude());
            currentLocation.setBearing((float) lastCalculated.getBearing());
            return currentLocation;
        }

        // Moves past every segment that ends before the travelled distance, but never beyond the
        // last one. With segment lengths 100 and 50 and 120 m travelled, segment 0 is passed,
        // m_distanceToCurrentSegment becomes 100, and the point lies 20 m into segment 1.
        if (m_distanceFromBeginning > m_distanceToCurrentSegment + m_segments.get(m_currentSegment).getSegmentLength())
        {
            while ( (m_distanceFromBeginning > m_distanceToCurrentSegment + m_segments.get(m_currentSegment).getSegmentLength()) && (m_currentSegment < lastSegment))
            {
                m_distanceToCurrentSegment += m_segments.get(m_currentSegment).getSegmentLength();
                m_currentSegment++;
            }
        }

        return m_segments.get(m_currentSegment).calculatePointFromBeginningWithDistance(m_distanceFromBeginning - m_distanceToCurrentSegment);
    }

    private double calculateArerageBearing(double currentBearing) {
        synchronized (m_rangeOfBearing) {
            m_rangeOfBearing.add(currentBearing);

            if(m_rangeOfBearing.size() > 3)
                m_rangeOfBearing.remove(0);

            double sum = 0;

            for(Double val : m_rangeOfBearing)
                sum += val;

            return sum/m_rangeOfBearing.size();
        }
    }

    /**
     * The points must yield at least one segment of nonzero length, since getNextLocation reads
     * m_segments by index. Timing starts from now, so the first point reported lies at or near the
     * route start.
     */
    public void startGenerate(List<GeoLocation> points)
    {
        generateSegment(points);
        m_rangeOfBearing.clear();
        m_isGenerate.set(true);
        m_timeOfLastPosition = System.currentTimeMillis();
        m_distanceFromBeginning = 0;
        m_distanceToCurrentSegment = 0;
        m_currentSegment = 0;

        Thread changingLocationThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Keeps running after the route end, reporting the final end point each second
                // until the flag is cleared; an interrupt only cuts the current sleep short.
                while (m_isGenerate.get())
                {
                    Location nextLocation = getNextLocation();
                    Log.i(TAG, String.format("Location:%f, %f - %f", nextLocation.getLatitude(), nextLocation.getLongitude(), nextLocation.getBearing()));
                    m_delegate.onLocationChanged(nextLocation);

                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e) {}
                }
            }
        });

        changingLocationThread.start();
    }
}
