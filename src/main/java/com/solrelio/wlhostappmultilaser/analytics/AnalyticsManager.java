/*
 * Turns connection, app-focus and audio callbacks into Firebase Analytics events through one
 * shared singleton, which must get init before any other call. Active-app sessions and audio
 * sessions are kept in two maps of SAppInfo records holding epoch-millisecond stamps, and a
 * session is logged as app_projection or audio_played only if it lasted at least 30 s. A
 * main-thread runnable is first posted by an app activation or an audio interruption and then
 * reposts itself every 30 s; each run saves the open sessions to SharedPreferences and runs the
 * non-final audio check. On the next init, saved records are reported up to their last saved time
 * and then cleared.
 */
package com.solrelio.wlhostappmultilaser.analytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.solrelio.weblink.core.authentication.DeviceIdentity;
import com.solrelio.weblinkmultilaser.service.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsManager {
    private static final boolean _D = false;

    private final static String TAG = "AnalyticsManager";
    private static final String UNKNOWN_IDENTITY = "UNKNOWN IDENTITY";

    /**
     * Period of the self-reposting update runnable: 30 000 ms.
     */
    private static final long UPDATE_INTERVAL_MS = 30 * 1000;
    /**
     * Sessions shorter than this are dropped rather than logged; it is also the minimum
     * interruption before a non-final audio report.
     */
    private static final long MINIMUM_EVENT_DURATION_MS = 30 * 1000;

    private static final String NOT_AVAILABLE = "N/A";

    /**
     * Divisor that turns millisecond stamps into the whole seconds sent in events, e.g. 145 500 ms
     * becomes "145".
     */
    private static final long MILLISEC_TO_SECONDS = 1000;

    private static final String AUDIO = "audio_";

    /**
     * One record type serves both maps: active-app sessions use the start, end and duration
     * fields, and audio sessions use the audio fields. An end stamp of 0 means the session is
     * still open.
     */
    private class SAppInfo
    {
        String appID;
        long startTimeMs;
        /**
         * Recomputed at report time from endTimeMs, or from lastSavedTimeMs when no end was
         * stamped.
         */
        long fullDurationMs;
        /**
         * Fallback end point for the duration when endTimeMs or audioEndTimeMs is 0; recovered
         * records take it from the saved current_time.
         */
        long lastSavedTimeMs;
        long endTimeMs;
        boolean isActive;

        long audioStartTimeMs;
        long audioDurationMs;
        long audioEndTimeMs;
        /**
         * Long.MAX_VALUE means no interruption is pending, so end minus start goes negative and
         * checkToReportAudioApp clamps it to 0.
         */
        long audioInterruptionStartTimeMs;
        long audioInterruptionEndTimeMs;
        boolean isPlayingAudio;

        @SuppressLint("DefaultLocale")
        @Override
        public String toString() {
            // delta is audio end minus audio start, so it is negative while the audio end is still
            // 0.
            return String.format("AppInfo id %s, d %d, startTime %d lastSavedTime %d, endTime %d,\n audio: startTime %d duration %d, delta %d, endTime %d, interruptStart %d, interruptEnd %d",
                    appID, startTimeMs, fullDurationMs, lastSavedTimeMs, endTimeMs,
                    audioStartTimeMs, audioDurationMs, audioEndTimeMs - audioStartTimeMs, audioEndTimeMs,
                    audioInterruptionStartTimeMs, audioInterruptionEndTimeMs);
        }
    }

    private FirebaseAnalytics m_firebaseAnalytics = null;
    private Context m_context = null;
    private Map<String, SAppInfo> m_applicationInfoMap;
    /**
     * The app whose session is open in m_applicationInfoMap; null when none is.
     */
    private String m_activeApplicationID = null;

    private Map<String, SAppInfo> m_audioInfoMap;
    /**
     * Set only by onAudioStarted and never cleared by the shown code, so it keeps naming the last
     * app that started audio even after a stop or a closed connection.
     */
    private String m_audioActiveApplicationID;
    /**
     * Bound to the main looper, so the update runnable always runs on the main thread.
     */
    private Handler m_handler;
    /**
     * One preferences file holds at most one app session and one audio session, under separate key
     * sets, so an unfinished session outlives the process.
     */
    private SharedPreferences m_persistentStorage ;
    private Runnable m_updateRunnable;

    /**
     * Created eagerly, but its maps, handler and storage stay null until init runs; any call
     * before that throws a NullPointerException.
     */
    private static AnalyticsManager ms_manager = new AnalyticsManager();

    @SuppressLint("MissingPermission")
    public synchronized void init(Context context) {
        m_context = context;
        // Fresh maps are created on every call, so calling init again drops the sessions held in
        // memory.
        m_applicationInfoMap = new HashMap<>();
        m_audioInfoMap = new HashMap<>();
        m_handler = new Handler(Looper.getMainLooper());
        m_firebaseAnalytics = FirebaseAnalytics.getInstance(m_context);
        // The instance ID is used both as the analytics user ID and as the instance_id user
        // property.
        String userId =  FirebaseInstanceId.getInstance().getId();
        m_firebaseAnalytics.setUserId(userId);
        m_firebaseAnalytics.setUserProperty("instance_id", userId);

        // Create the Runnable used to update info periodically.

        m_updateRunnable =  new Runnable() {
            @Override
            public void run() {
                // Saves the active app session first, then runs the non-final audio check and
                // saves the audio session.
                updateCurrentApplicationInfo();
                updateInfoForAppsWithAudio();
                // The only removeCallbacks calls are followed at once by a repost, so after the
                // first post this runs every interval for the life of the process.
                m_handler.postDelayed(m_updateRunnable, UPDATE_INTERVAL_MS);
            }
        };

        // Storage must exist before the two checks, which report any session left from the
        // previous run and then clear its keys.
        m_persistentStorage = m_context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        checkPersistentStorage();
        checkPersistentStorageAudio();
    }

    public static AnalyticsManager getInstance()
    {
        return ms_manager;
    }

    @SuppressLint("MissingPermission")
    public synchronized void onConnectionEstablished(){
        FirebaseAnalytics.getInstance(m_context).logEvent("connection_established", new Bundle());
    }

    @SuppressLint("MissingPermission")
    public synchronized void onClientIdentityReceived(DeviceIdentity clientIdentity) {
        // If clientIdentity is null, every field is sent as this placeholder; system_id and
        // serial_number are hashed first.
        String systemId = UNKNOWN_IDENTITY;
        String manufacturer = UNKNOWN_IDENTITY;
        String model = UNKNOWN_IDENTITY;
        String countryCodes = UNKNOWN_IDENTITY;
        String serialNumber = UNKNOWN_IDENTITY;
        String sdkVersion = UNKNOWN_IDENTITY;

        if(clientIdentity != null){
            systemId = clientIdentity.getSystemId();
            manufacturer = clientIdentity.getManufacturer();
            model = clientIdentity.getModel();
            countryCodes = clientIdentity.getCountryCodes();
            serialNumber = clientIdentity.getSerialNumber();
            sdkVersion = clientIdentity.getWLSDKVersion();
        }

        Bundle event_params = new Bundle();
        // Values that are null or empty become "N/A". The system ID and serial number go through
        // Utils.getSHA256HashString rather than being sent as is.
        event_params.putString("system_id", Utils.getSHA256HashString(systemId != null && systemId.length() > 0 ? systemId : NOT_AVAILABLE));
        event_params.putString("manufacturer", manufacturer != null && manufacturer.length() > 0 ? manufacturer : NOT_AVAILABLE);
        event_params.putString("model", model != null && model.length() > 0 ? model : NOT_AVAILABLE);
        event_params.putString("country_codes", countryCodes != null && countryCodes.length() > 0 ? countryCodes : NOT_AVAILABLE);
        // Unlike the other fields, a missing serial number or SDK version falls back to an empty
        // string instead of "N/A".
        event_params.putString("serial_number", Utils.getSHA256HashString(serialNumber != null && serialNumber.length() > 0 ? serialNumber : ""));
        event_params.putString("wl_sdk_version", sdkVersion != null && sdkVersion.length() > 0 ? sdkVersion : "");

        FirebaseAnalytics.getInstance(m_context).logEvent("client_identity_received", event_params);
    }

    @SuppressLint("MissingPermission")
    public synchronized void onConnectionClosed() {
        // Closes the open app session with the current time, reports it if it lasted 30 s or more,
        // and clears the saved record.
        SAppInfo appInfo = m_applicationInfoMap.get(m_activeApplicationID);
        if (appInfo != null) {
            appInfo.isActive = false;
            appInfo.endTimeMs = System.currentTimeMillis();
            sendStatisticsForAppToFirebase(appInfo);
        }
        m_activeApplicationID = null;

        SAppInfo audioInfo = m_audioInfoMap.get(m_audioActiveApplicationID);
        // Audio that is still playing is stamped as ended now, so the final check below can
        // measure it.
        if (audioInfo != null && audioInfo.isPlayingAudio) {
            audioInfo.audioEndTimeMs = System.currentTimeMillis();
            audioInfo.isPlayingAudio = false;
        }
        // Final check on the last audio app: it reports and removes the entry if 30 s or more of
        // audio was recorded, and does nothing if no entry exists.
        checkToReportAudioApp(m_audioActiveApplicationID, true);

        FirebaseAnalytics.getInstance(m_context).logEvent("connection_closed", new Bundle());
    }

    @SuppressLint("MissingPermission")
    public synchronized void onWebApplicationActivated(String applicationID) {
        onAppActivated(applicationID, null);
    }

    @SuppressLint("MissingPermission")
    public synchronized void onWebApplicationDeactivated(String applicationID) {
        onAppDeactivated(applicationID, null);
    }

    @SuppressLint("MissingPermission")
    public synchronized void onNativeApplicationActivated(String applicationID) {
        onAppActivated(applicationID, null);
    }

    public synchronized void onNativeApplicationDeactivated(String applicationID) {
        onAppDeactivated(applicationID, null);
    }

    /**
     * All mirrored apps share one session under the cast ID. The mirrored app's own ID travels
     * only as the cast_app parameter, and only when it is non-empty and differs from the cast ID.
     */
    public synchronized void onMirroredApplicationActivated(String mirroredAppID) {
        Bundle event = null;
        if(mirroredAppID != null && !mirroredAppID.equals("com.solrelio.wlcast") && !mirroredAppID.isEmpty()){
            event = new Bundle();
            event.putString("cast_app", mirroredAppID);
        }
        onAppActivated("com.solrelio.wlcast", event);
    }

    public synchronized void onMirroredApplicationDeactivated(String mirroredAppID) {
        Bundle event = null;
        if(mirroredAppID != null && !mirroredAppID.equals("com.solrelio.wlcast") && !mirroredAppID.isEmpty()){
            event = new Bundle();
            event.putString("cast_app", mirroredAppID);
        }
        onAppDeactivated("com.solrelio.wlcast", event);
    }

    public void onNativeApplicationDied(String appID) {
        SAppInfo appInfo = m_applicationInfoMap.get(appID);
        if (appInfo != null) {
            // With endTimeMs set to 0, the duration is taken from lastSavedTimeMs instead of an
            // end stamp, and end_time goes out as "0".
            appInfo.endTimeMs = 0;
            sendStatisticsForAppToFirebase(appInfo);
        }
        // Runs a final audio check on the last audio app, whichever app died.
        checkToReportAudioApp(m_audioActiveApplicationID, true);
    }

    public synchronized void onHostApplicationActivated() {
        // The host coming to the front ends the projected app's session. It is reported only if no
        // end time was stamped. It is stamped with the current time before reporting, and the
        // active ID is cleared.
        if (m_activeApplicationID != null) {
            SAppInfo appInfo = m_applicationInfoMap.get(m_activeApplicationID);
            if (appInfo != null && appInfo.endTimeMs == 0) {
                appInfo.isActive = false;
                appInfo.endTimeMs = System.currentTimeMillis();
                sendStatisticsForAppToFirebase(appInfo);
            }
            m_activeApplicationID = null;
        }
    }

    public synchronized void onHostApplicationDeactivated() {
        if (m_activeApplicationID != null) {
            // Goes through the same path as a web app deactivation: it logs current_app, reports
            // the session and clears the active ID.
            onWebApplicationDeactivated(m_activeApplicationID);
        }
    }

    private void sendStatisticsToFirebase() {
        // With no active app, the lookup uses the empty-string key; unless an entry exists under
        // it, appInfo is null and only the saved record is cleared.
        String appID = m_activeApplicationID != null ? m_activeApplicationID : "";
        SAppInfo appInfo = m_applicationInfoMap.get(appID);
        sendStatisticsForAppToFirebase(appInfo);
    }

    @SuppressLint("MissingPermission")
    private void onAppActivated(String appID, Bundle eventParams) {
        Bundle event = new Bundle();
        if(eventParams != null){
            event.putAll(eventParams);
        }

        event.putString("app_id", appID);

        // Activation and deactivation both log current_app with the same parameters, so the event
        // alone does not show which one happened.
        FirebaseAnalytics.getInstance(m_context).logEvent("current_app", event);

        // Get application info or create it if it does not exist
        SAppInfo appInfo = m_applicationInfoMap.get(appID);
        if (appInfo == null) {
            appInfo = new SAppInfo();
            appInfo.appID = appID;
            m_applicationInfoMap.put(appID, appInfo);
        }

        // Update application info properties
        appInfo.isActive = true;
        // Reactivating an app starts a new session: start, end and duration are reset rather than
        // added to the earlier values.
        appInfo.endTimeMs = 0;
        appInfo.startTimeMs = System.currentTimeMillis();
        appInfo.fullDurationMs = 0;

        // Cancel any pending update call
        m_handler.removeCallbacks(m_updateRunnable);

        // Start the Runnable after a delay of UPDATE_INTERVAL_MS
        m_handler.postDelayed(m_updateRunnable, UPDATE_INTERVAL_MS);

        // Set before saving, so the first periodic run finds this entry active.
        m_activeApplicationID = appID;

        // Saved at once, so a process death before the first tick still leaves a record whose
        // current_time is almost equal to its start time.
        updatePersistentStorage(appInfo);
    }

    @SuppressLint("MissingPermission")
    private void onAppDeactivated(String appID, Bundle eventParams) {
        Bundle event = new Bundle();
        if(eventParams != null){
            event.putAll(eventParams);
        }

        event.putString("app_id", appID);

        FirebaseAnalytics.getInstance(m_context).logEvent("current_app", event);

        // Get application info or create it if it does not exist
        SAppInfo appInfo = m_applicationInfoMap.get(appID);
        if (appInfo == null) {
            appInfo = new SAppInfo();
            appInfo.appID = appID;
            m_applicationInfoMap.put(appID, appInfo);
        }

        // Update application info properties
        appInfo.isActive = false;
        // The stamp makes sendStatisticsForAppToFirebase use the end time rather than
        // lastSavedTimeMs.
        appInfo.endTimeMs = System.currentTimeMillis();

        sendStatisticsForAppToFirebase(appInfo);
        // Cleared whichever appID was passed in.
        m_activeApplicationID = null;
    }

    private void updateCurrentApplicationInfo() {
        if (m_activeApplicationID != null) {
            SAppInfo appInfo = m_applicationInfoMap.get(m_activeApplicationID);
            if (appInfo != null) {
                if (appInfo.isActive) {
                    // Only the preferences are written. The saved current_time becomes
                    // lastSavedTimeMs only when the record is recovered by checkPersistentStorage.
                    updatePersistentStorage(appInfo);
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    private synchronized void sendStatisticsForAppToFirebase(SAppInfo appInfo) {
        if (appInfo != null) {
            // Example: start 100 000 and end 145 500 give 45 500 ms, which is over 30 s, so
            // start_time "100", duration "46" (45.5 rounded) and end_time "145" are logged.
            if (appInfo.endTimeMs > 0)
                appInfo.fullDurationMs = (appInfo.endTimeMs - appInfo.startTimeMs);
            else {
                appInfo.fullDurationMs = (appInfo.lastSavedTimeMs - appInfo.startTimeMs);
            }

            if (appInfo.fullDurationMs >= MINIMUM_EVENT_DURATION_MS) {
                Bundle event = new Bundle();
                event.putString("app_id", appInfo.appID);
                event.putString("start_time", String.valueOf(appInfo.startTimeMs / MILLISEC_TO_SECONDS));
                event.putString("duration", String.valueOf(StrictMath.round(appInfo.fullDurationMs / ((double) MILLISEC_TO_SECONDS))));
                event.putString("end_time", String.valueOf(appInfo.endTimeMs / MILLISEC_TO_SECONDS));
                FirebaseAnalytics.getInstance(m_context).logEvent("app_projection", event);
            }
        }

        // Runs even when appInfo is null or the session was too short, so each report attempt
        // drops the saved app record.
        clearPersistentStorage();
    }

    @SuppressLint("MissingPermission")
    private void sendAudioStatisticsForAppToFirebase(SAppInfo appInfo) {
        if (appInfo != null) {
            // Same rule as for app sessions, e.g. audio from 10 000 to 25 000 gives 15 s, which is
            // under the minimum, so nothing is logged.
            if (appInfo.audioEndTimeMs > 0)
                appInfo.audioDurationMs = (appInfo.audioEndTimeMs - appInfo.audioStartTimeMs);
            else {
                appInfo.audioDurationMs = (appInfo.lastSavedTimeMs - appInfo.audioStartTimeMs);
            }

            if (appInfo.audioDurationMs >= MINIMUM_EVENT_DURATION_MS) {
                Bundle event = new Bundle();
                event.putString("audio_app_id", appInfo.appID);
                event.putString("audio_start_time", String.valueOf(appInfo.audioStartTimeMs / MILLISEC_TO_SECONDS));
                event.putString("audio_duration", String.valueOf(StrictMath.round(appInfo.audioDurationMs / ((double) MILLISEC_TO_SECONDS))));
                event.putString("audio_end_time", String.valueOf(appInfo.audioEndTimeMs / MILLISEC_TO_SECONDS));
                FirebaseAnalytics.getInstance(m_context).logEvent("audio_played", event);
            }
        }

        // The saved audio record is cleared whether or not an event was logged.
        clearPersistentStorageAudio();
    }

    private synchronized void updatePersistentStorage(SAppInfo appInfo) {
        if (appInfo != null) {
            // Each key is written with its own edit and apply; checkPersistentStorage reads back
            // app_id, start_time and current_time.
            m_persistentStorage.edit().putString("app_id", appInfo.appID).apply();
            m_persistentStorage.edit().putLong("start_time", appInfo.startTimeMs).apply();
            m_persistentStorage.edit().putLong("current_time", System.currentTimeMillis()).apply();
            m_persistentStorage.edit().putLong("end_time", appInfo.endTimeMs).apply();
        }
    }

    private synchronized void updatePersistentStorageAudio(SAppInfo appInfo) {
        if (appInfo != null) {
            m_persistentStorage.edit().putString("audio_app_id", appInfo.appID).apply();
            m_persistentStorage.edit().putLong("audio_start_time", appInfo.audioStartTimeMs).apply();
            m_persistentStorage.edit().putLong("audio_current_time", System.currentTimeMillis()).apply();
            m_persistentStorage.edit().putLong("audio_end_time", appInfo.audioEndTimeMs).apply();
        }
    }

    private synchronized void clearPersistentStorage() {
        // An app_id of length 0 is what checkPersistentStorage treats as having nothing to report.
        m_persistentStorage.edit().putString("app_id", "").apply();
        m_persistentStorage.edit().putLong("start_time", 0).apply();
        m_persistentStorage.edit().putLong("current_time", 0).apply();
        m_persistentStorage.edit().putLong("end_time", 0).apply();
    }

    private synchronized void clearPersistentStorageAudio() {
        m_persistentStorage.edit().putString("audio_app_id", "").apply();
        m_persistentStorage.edit().putLong("audio_start_time", 0).apply();
        m_persistentStorage.edit().putLong("audio_current_time", 0).apply();
        m_persistentStorage.edit().putLong("audio_end_time", 0).apply();
    }

    private void checkPersistentStorage() {
        {
            String applicationID = m_persistentStorage.getString("app_id", "");
            Long applicationStartTime = m_persistentStorage.getLong("start_time", 0);
            Long applicationCurrentTime = m_persistentStorage.getLong("current_time", 0);

            if (applicationID.length() > 0) {
                SAppInfo appInfo = new SAppInfo();
                appInfo.appID = applicationID;
                appInfo.startTimeMs = applicationStartTime;
                appInfo.lastSavedTimeMs = applicationCurrentTime;
                // With no end stamp, the duration is current_time minus start_time, which counts
                // the session up to its last save; e.g. 1 000 000 to 1 090 000 reports 90 s with
                // end_time "0".
                appInfo.endTimeMs = 0;

                sendStatisticsForAppToFirebase(appInfo);
            }
        }
    }

    private void checkPersistentStorageAudio() {
        String applicationID = m_persistentStorage.getString("audio_app_id", "");
        Long applicationStartTime = m_persistentStorage.getLong("audio_start_time", 0);
        Long applicationCurrentTime = m_persistentStorage.getLong("audio_current_time", 0);
        Long audioStartTime = m_persistentStorage.getLong("audio_start_time", 0);
        Long audioDuration = m_persistentStorage.getLong("audio_duration", 0);

        if (applicationID.length() > 0) {
            SAppInfo appInfo = new SAppInfo();
            appInfo.appID = applicationID;
            appInfo.audioStartTimeMs = applicationStartTime;
            appInfo.lastSavedTimeMs = applicationCurrentTime;
            appInfo.audioStartTimeMs = audioStartTime;
            appInfo.audioDurationMs = audioDuration;
            // With the end at 0, the report measures audio_current_time minus audio_start_time,
            // which counts audio up to its last periodic save.
            appInfo.audioEndTimeMs = 0;

            sendAudioStatisticsForAppToFirebase(appInfo);

        }
    }

    private void updateInfoForAppsWithAudio() {

        if (m_audioActiveApplicationID != null) {
            // This may report the session and remove its entry; the lookup below then returns null
            // and the saved audio record is cleared.
            checkToReportAudioApp(m_audioActiveApplicationID, false);
            SAppInfo appInfo = m_audioInfoMap.get(m_audioActiveApplicationID);
            if (appInfo != null){
                if (appInfo.isActive) {
                    // Gives the saved record a recent current time, so a session cut off by a
                    // process death is counted up to this tick.
                    appInfo.lastSavedTimeMs = System.currentTimeMillis();
                    updatePersistentStorageAudio(appInfo);
                } else {
                    clearPersistentStorageAudio();
                }
            }
            else {
                clearPersistentStorageAudio();
            }
        }
    }

    private SAppInfo initialAudioAppInfo(String applicationID) {
        SAppInfo appInfo = new SAppInfo();
        appInfo.appID = applicationID;
        appInfo.audioStartTimeMs = System.currentTimeMillis();
        appInfo.audioEndTimeMs = 0;
        // No interruption is pending yet; the rest of the record describes playback that starts
        // now and has no end.
        appInfo.audioInterruptionStartTimeMs = Long.MAX_VALUE;
        appInfo.audioInterruptionEndTimeMs = 0;
        // Stays 0 until the first periodic run saves this entry.
        appInfo.lastSavedTimeMs = 0;
        appInfo.isActive = true;
        appInfo.isPlayingAudio = true;
        return appInfo;
    }

    private boolean checkToReportAudioApp(String applicationID, boolean isFinal) {
        SAppInfo appInfo = m_audioInfoMap.get(applicationID);

        if (appInfo != null) {
            // When playback is stopped, the interruption is measured up to now; while playing, any
            // pending interruption is discarded.
            if (!appInfo.isPlayingAudio) {
                appInfo.audioInterruptionEndTimeMs = System.currentTimeMillis();
            } else {
                appInfo.audioInterruptionStartTimeMs = Long.MAX_VALUE;
            }

            // The audio end is still 0 while playing, so this comes out negative and is clamped to
            // 0; an open session therefore never passes either branch.
            long audioDuration = appInfo.audioEndTimeMs - appInfo.audioStartTimeMs;
            if (audioDuration < 0)
                audioDuration = 0;

            long audioInterruptionDuration = appInfo.audioInterruptionEndTimeMs - appInfo.audioInterruptionStartTimeMs;
            if (audioInterruptionDuration < 0)
                audioInterruptionDuration = 0;

            // A final check needs only 30 s of audio. A non-final check also needs 30 s of
            // interruption, e.g. audio from 0 to 40 000 and a check at 75 000 give 35 s of
            // interruption, so it reports.
            if (isFinal && audioDuration >= MINIMUM_EVENT_DURATION_MS) {
                sendAudioStatisticsForAppToFirebase(appInfo);
                m_audioInfoMap.remove(applicationID);
                // Returns true only when the session was reported and its entry removed.
                return true;
            } else if (!isFinal &&
                (audioInterruptionDuration >= MINIMUM_EVENT_DURATION_MS &&
                    audioDuration >= MINIMUM_EVENT_DURATION_MS)) {

                sendAudioStatisticsForAppToFirebase(appInfo);
                m_audioInfoMap.remove(applicationID);
                return true;
            }
        }

        return false;
    }

    public void onAudioStarted(String applicationID) {
        // The previous audio app's entry is read before any branch; a null applicationID makes the
        // equals call below throw.
        SAppInfo oldActiveAppInfo = m_audioInfoMap.get(m_audioActiveApplicationID);

        if (applicationID.equals(m_audioActiveApplicationID)) {
            // A new entry starts if the earlier stretch was just reported after a long enough
            // interruption, or if none existed; otherwise the existing entry resumes with its
            // first start time.
            if (checkToReportAudioApp(applicationID, false) || oldActiveAppInfo == null) {
                SAppInfo appInfo = initialAudioAppInfo(applicationID);
                m_audioInfoMap.put(applicationID, appInfo);
            }
            if (oldActiveAppInfo != null) {
                oldActiveAppInfo.isPlayingAudio = true;
            }

        } else {
            if (oldActiveAppInfo != null) {
                // Switching apps closes the previous app's audio: it is stamped as ended now if
                // still playing, then checked finally. A stretch under 30 s is not reported and
                // its entry stays in the map.
                if (oldActiveAppInfo.isPlayingAudio) {
                    oldActiveAppInfo.audioInterruptionEndTimeMs = System.currentTimeMillis();
                    oldActiveAppInfo.audioEndTimeMs = System.currentTimeMillis();
                }
                oldActiveAppInfo.isPlayingAudio = false;
                checkToReportAudioApp(m_audioActiveApplicationID, true);
                m_audioActiveApplicationID = applicationID;
                // Any existing entry for the new app is replaced by a fresh one that starts now.
                SAppInfo appInfo = initialAudioAppInfo(applicationID);
                m_audioInfoMap.put(applicationID, appInfo);
            } else {
                m_audioActiveApplicationID = applicationID;
                SAppInfo appInfo = initialAudioAppInfo(applicationID);
                m_audioInfoMap.put(applicationID, appInfo);
            }
        }
    }

    public void onAudioStopped(String applicationID) {
        SAppInfo appInfo = m_audioInfoMap.get(applicationID);

        if (appInfo != null) {
            appInfo.isPlayingAudio = false;
            appInfo.audioEndTimeMs = System.currentTimeMillis();
            // A stop leaves the interruption start as it was, so this non-final check reports only
            // if an interruption stamp at least 30 s old already exists.
            checkToReportAudioApp(applicationID, false);
        }
    }

    public void onAudioPaused(String applicationID) {
        onAudioInterrupted(applicationID);
    }

    public void onAudioFailedToPlay(String applicationID) {
        SAppInfo appInfo = m_audioInfoMap.get(applicationID);

        if (appInfo != null) {
            // isPlayingAudio is left unchanged, and the final check reports if at least 30 s
            // passed between the start and this failure.
            appInfo.audioEndTimeMs = System.currentTimeMillis();
        }

        checkToReportAudioApp(applicationID, true);
    }

    public void onAudioInterrupted(String applicationID) {
        SAppInfo appInfo = m_audioInfoMap.get(applicationID);

        if (appInfo != null) {
            // The interruption start also serves as the audio end, so the audio counted stops at
            // this moment.
            appInfo.audioInterruptionStartTimeMs = System.currentTimeMillis();
            appInfo.audioEndTimeMs = appInfo.audioInterruptionStartTimeMs;
            appInfo.isPlayingAudio = false;
        }

        // Compared with the active app ID, not the audio app ID. For the active app, the
        // interruption has only just begun, so nothing is reported yet and the entry waits for the
        // periodic check; for other apps, the audio ends now and a final check runs.
        if (applicationID.equals(m_activeApplicationID)) {
            checkToReportAudioApp(applicationID, false);
        } else {
            if (appInfo != null)
                appInfo.audioEndTimeMs = System.currentTimeMillis();
            checkToReportAudioApp(applicationID, true);
        }

        // Cancel any pending update call
        m_handler.removeCallbacks(m_updateRunnable);

        // Start the Runnable after a delay of UPDATE_INTERVAL_MS
        m_handler.postDelayed(m_updateRunnable, UPDATE_INTERVAL_MS);
    }
}
