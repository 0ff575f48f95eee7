/*
 * Smooths sparse location fixes into a steady stream of interpolated positions. Each fix passed to
 * startReceivingFixes sets up the latitude, longitude and bearing interpolators to move from the
 * previous fix to the new one over the time that passed between the two fixes. The first such call
 * starts a Timer that every 40 ms samples the interpolators and hands a fresh Location to each
 * registered callback on the timer's thread. cancelGetLocation stops the timer and clears the
 * stored fix, so the next fix starts interpolation over from scratch.
 */
package com.solrelio.mapsplugin.service.common;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class LocationInterpolatorAdapter {
    /**
     * Sampling period of the timer in milliseconds, about 25 positions per second.
     */
    private final int m_period = 40;
    private Timer m_gpsUpdateTimer;
    private AtomicBoolean m_isStarted = new AtomicBoolean(false);

    private final LinearInterpolator m_latInterpaltor = new LinearInterpolator();
    private final LinearInterpolator m_lonInterpaltor = new LinearInterpolator();
    private final AngleLinearInterpolator m_headingInterpaltor = new AngleLinearInterpolator();

    private Location m_lastLocation;
    private long m_lastGPSTime;
    private List<ILocationInterpolatorCallback> m_positionListeners = new ArrayList<ILocationInterpolatorCallback>();

    public LocationInterpolatorAdapter() {

    }

    public void cancelGetLocation() {
        if (m_gpsUpdateTimer != null) {
            m_gpsUpdateTimer.cancel();
            m_gpsUpdateTimer.purge();
            m_lastLocation = null;
            m_isStarted.set(false);
        }
    }

    /**
     * On the very first fix, the previous fix is the new one and the elapsed time is 0, so every
     * interpolator returns the end value at once. Later, fixes arriving 1000 ms apart with
     * latitude 10.0 then 10.001 give 10.0005 when sampled 500 ms after the second fix.
     */
    public void startReceivingFixes(Location newLocation) {
        if (m_lastLocation == null) {
            m_lastLocation = newLocation;
            m_lastGPSTime = System.currentTimeMillis();
        }

        final long curTime = System.currentTimeMillis();
        m_latInterpaltor.set(curTime - m_lastGPSTime, m_lastLocation.getLatitude(),
                newLocation.getLatitude());
        m_lonInterpaltor.set(curTime - m_lastGPSTime, m_lastLocation.getLongitude(),
                newLocation.getLongitude());
        m_headingInterpaltor.set(curTime - m_lastGPSTime, m_lastLocation.getBearing(),
                newLocation.getBearing());
        m_lastLocation = newLocation;
        m_lastGPSTime = curTime;
        if (!m_isStarted.get())
            startMockGPSupdate();
    }

    private void startMockGPSupdate() {
        if (m_gpsUpdateTimer != null) {
            m_gpsUpdateTimer.cancel();
            m_gpsUpdateTimer.purge();
            m_gpsUpdateTimer = null;
        }
        m_gpsUpdateTimer = new Timer("GPS_MOCK");

        TimerTask fastAlarmTask = new TimerTask() {
            @Override
            public void run() {
                Location newLocation = getMockLocation();
                if (newLocation != null) {
                    onLocationUpdated(newLocation);
                }
            }
        };
        m_gpsUpdateTimer.scheduleAtFixedRate(fastAlarmTask, 0, m_period);
        m_isStarted.set(true);
    }

    public void onLocationUpdated(Location location) {
        for (int i = 0; i < m_positionListeners.size(); i++) {
            m_positionListeners.get(i).onNewMockPosition(location);
        }
    }

    /**
     * Writes the interpolated values into the stored last fix itself, so a later fix interpolates
     * onwards from the last sampled position, and returns a copy so listeners never share that
     * object. Returns null before any fix or after cancelGetLocation.
     */
    protected Location getMockLocation() {
        final long curTime = System.currentTimeMillis();
        Location newLocation = new Location("GPS");

        newLocation = m_lastLocation;
        if (newLocation == null) {
            return null;
        }
        newLocation.setLatitude(m_latInterpaltor.getCurrentValue(curTime - m_lastGPSTime));
        newLocation.setLongitude(m_lonInterpaltor.getCurrentValue(curTime - m_lastGPSTime));
        newLocation.setBearing((float) m_headingInterpaltor.getCurrentValue(curTime - m_lastGPSTime));

        return new Location(newLocation);
    }

    /**
     * Ignores a listener that is already registered, so each one is called once per tick.
     */
    public void registerCallback(ILocationInterpolatorCallback listener) {
        if (!m_positionListeners.contains(listener)) {
            m_positionListeners.add(listener);
        }
    }

    public void unRegisterCallback(ILocationInterpolatorCallback listener) {
        m_positionListeners.remove(listener);
    }

    public class LinearInterpolator {
        private double m_startValue;
        private double m_endValue;
        private long m_duration;

        void set(final long duration, final double start, final double end) {
            m_duration = duration;
            m_startValue = start;
            m_endValue = end;
        }

        /**
         * When elapsed reaches the duration, or the duration is 0, the end value is returned
         * unchanged, which also avoids dividing by zero.
         */
        double getCurrentValue(final long elapsed) {
            double result = m_endValue;

            if (elapsed < m_duration) {
                result = m_startValue + ((m_endValue - m_startValue) / m_duration) * elapsed;
            }

            return result;
        }
    }

    public class AngleLinearInterpolator {
        private double m_startValue;
        private double m_endValue;
        private long m_duration;

        void set(final long duration, final double start, final double end) {
            m_duration = duration;
            m_startValue = start;
            m_endValue = end;
        }

        double getCurrentValue(final long elapsed) {
            double result = m_endValue;

            if (elapsed < m_duration) {
                int multiplier = 1;
                // take the shorter way around the circle
                double x = m_endValue - m_startValue;
                if (x >= 180)
                    x = x - 360;

                if (x <= -180) {
                    x = x + 360;
                }

                // Adding 360 before the modulo keeps the result non-negative, because Java's %
                // takes the sign of the dividend: from 10 to 350 the delta is -20, and halfway 10
                // - 10 + 360 = 360 gives 0.
                result = (m_startValue + ((x * multiplier) / m_duration) * elapsed + 360) % 360;
            }

            return result;
        }
    }

}
