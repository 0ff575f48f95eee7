/*
 * Process-wide singleton that tracks voice recognition state and reaches listeners only through
 * broadcast Intents sent by the host application. It builds the recognizable phrase list from
 * fixed navigation commands, installed app names and grammar phrases, and maps each recognized
 * phrase to one of three command broadcasts. While asleep it listens only for the authorization
 * phrase. That phrase wakes it, and a 90-second timer, restarted by each later phrase, puts it
 * back to sleep. The flags are atomics because the timer thread and the grammar thread also read
 * and change them.
 */
package com.solrelio.wlhostlib;

import android.content.Intent;
import android.os.Handler;

import com.solrelio.mcs.logger.MCSLogger;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class VoiceRecognition {

    /**
     * Extra key holding the payload of command and URL broadcasts.
     */
    public static final String KEY_INTENT_DATA = "voice_recognition_data";
    /**
     * Boolean extra on the start broadcast: true means full command recognition, false means
     * authorization-only listening.
     */
    public static final String KEY_IS_WEEKUP = "voice_recognition_is_weekup";

    /**
     * Receivers must match these string values, which differ from the constant names.
     */
    public static final String ON_START_VOICERECOGNITION = "onStartVoiceRecognition";
    public static final String ON_WAKEUP_VOICERECOGNITION = "onWeekUpVoiceRecognition";
    public static final String ON_SLEEP_VOICERECOGNITION = "onSleepUpVoiceRecognition";
    public static final String ON_STOP_VOICERECOGNITION = "onStopVoiceRecognition";
    public static final String ON_WEBLINK_COMMAND_VOICERECOGNITION = "onWebLinkCommandVoiceRecognition";
    public static final String ON_LOAD_URL_VOICERECOGNITION = "onLoadURLVoiceRecognition";
    public static final String ON_PHRASE_COMMAND_VOICERECOGNITION = "onPhraseCommandVoiceRecognition";
    /**
     * Awake timeout in milliseconds (90000 ms = 90 s); updateTimer schedules sleep after this
     * delay.
     */
    public final int PASSWORD_DURATION = 90000;
    /**
     * Compared with equals, so the recognized text must match exactly, including case and spacing.
     */
    private final String AUTORIZATION_PHRASE = "hello blue genie";
    protected static final String TAG = "VoiceRecognition";

    /**
     * Null while only the authorization phrase is being listened for.
     */
    private ArrayList<String> m_phrasesList = null;
    private HashMap<String, String> m_webLinkCommands = null; //phrase - command
    private HashMap<String, String> m_appAndUrl = null; //phrase - url
    private HashMap<String, String> m_phrasesAndCommands = null; //phrase - command
    /**
     * Set by both start methods and cleared by stopVoiceRecognition, so a repeated start or stop
     * sends no duplicate broadcast.
     */
    private AtomicBoolean m_isVoiceRecognitionStarted = new AtomicBoolean(false);
    private AtomicBoolean m_isAwaken = new AtomicBoolean(false);
    /**
     * Only when true does sleep go back to authorization listening; otherwise recognition stays
     * stopped.
     */
    private AtomicBoolean m_isVoiceRecognitionEnabled = new AtomicBoolean(false);
    public boolean isVoiceRecognitionStarted() {
        return m_isVoiceRecognitionStarted.get();

    }

    /**
     * Runs on the Timer's own thread, so sleep and its broadcasts happen off the main thread.
     */
    class VoiceRecognitionTimerTask extends TimerTask {

        @Override
        public void run() {
            sleep();
        }
    }

    /**
     * A cancelled Timer cannot be rescheduled, so updateTimer creates a new one each time.
     */
    Timer m_timer;
    VoiceRecognitionTimerTask m_timerTask;

    /**
     * An Instance of this class
     */
    private static VoiceRecognition ms_instance;

    /**
     * Returns the singleton instance
     *
     * @return the singleton instance
     */
    public static VoiceRecognition getInstance() {
        if (ms_instance == null) {
            ms_instance = new VoiceRecognition();
        }
        return ms_instance;
    }

    private VoiceRecognition() {
    }

    /**
     * Builds the list of recognizable phrases
     */
    public void init() {
        // Needs WLHost's app manager to be ready, because makePhrases reads its application lists.
        m_phrasesList = makePhrases();
    }

    /**
     * Refills the navigation and app maps and returns a new list: four fixed commands, then "Start
     * <name>" for each installed and each local app, then grammar phrases. Example: an installed
     * app named Maps adds the phrase "Start Maps", mapped to its start URL.
     */
    private ArrayList<String> makePhrases() {

        ArrayList<String> phrases = new ArrayList<String>();

        if (m_webLinkCommands != null)
            m_webLinkCommands.clear();
        else
            m_webLinkCommands = new HashMap<String, String>();

        m_webLinkCommands.put("Go back", "Go back");
        m_webLinkCommands.put("Go forward", "Go forward");
        m_webLinkCommands.put("Go home", "Go home");
        m_webLinkCommands.put("Start home", "Start home");

        // HashMap key order is unspecified, so these four phrases may come out in any order.
        phrases.addAll(m_webLinkCommands.keySet());

        WLAppManager appManager = WLHost.getInstance().getAppManager();

        if (m_appAndUrl != null)
            m_appAndUrl.clear();
        else
            m_appAndUrl = new HashMap<String, String>();
        for (AppInfo appInfo : appManager.getApplications()) {
            String key = String.format("Start %s", appInfo.getName());
            m_appAndUrl.put(key, appInfo.getStartUrl());
            phrases.add(key);
        }

        //local app list
        for (DebugAppInfo appInfo : appManager.getLocalApplicationsList()) {
            String key = String.format("Start %s", appInfo.m_name);
            phrases.add(key);
        }

        // Grammar phrases come from parseGrammarFile; a null or empty map adds nothing.
        if (m_phrasesAndCommands != null && m_phrasesAndCommands.size() > 0) {
            phrases.addAll(m_phrasesAndCommands.keySet());
        }

        return phrases;
    }

    /**
     * Start command speech recognition
     */
    public void startVoiceRecognition() {
        // A call while already started does nothing; each real start rebuilds the phrase list.
        if (!m_isVoiceRecognitionStarted.get()) {
            m_isVoiceRecognitionStarted.set(true);
            m_phrasesList = makePhrases();
            Intent intent = new Intent(ON_START_VOICERECOGNITION);
            intent.putExtra(KEY_IS_WEEKUP, true);
            WLHost.getInstance().getApplication().sendBroadcast(intent);
            MCSLogger.log(MCSLogger.eDebug, TAG, "startVoiceRecognition");
        }
    }

    /**
     * Start only "Hello Blue Genie" command speech recognition
     */
    public void startVoiceRecognitionForAutorization() {
        if (!m_isVoiceRecognitionStarted.get()) {
            m_isVoiceRecognitionStarted.set(true);
            // A null list marks authorization-only mode, and the false extra tells receivers to
            // listen only for the wake phrase.
            m_phrasesList = null;
            Intent intent = new Intent(ON_START_VOICERECOGNITION);
            intent.putExtra(KEY_IS_WEEKUP, false);
            WLHost.getInstance().getApplication().sendBroadcast(intent);
            MCSLogger.log(MCSLogger.eDebug, TAG, "startVoiceRecognitionForAutorization");
        }
    }

    /**
     * Broadcasts only when started, then clears the flag so the next start goes through.
     */
    public void stopVoiceRecognition() {
        if (m_isVoiceRecognitionStarted.get()) {
            m_isVoiceRecognitionStarted.set(false);
            Intent intent = new Intent(ON_STOP_VOICERECOGNITION);
            WLHost.getInstance().getApplication().sendBroadcast(intent);
        }
    }

    /**
     * Does nothing when already awake. Otherwise it restarts recognition so it switches from
     * authorization mode to the full phrase list, announces the wake-up and starts the 90 s
     * timeout.
     */
    public void wakeUp() {
        if (isAwaken()) return;
        MCSLogger.log(MCSLogger.eDebug, TAG, "wakeUp");
        m_isAwaken.set(true);
        // Stop must come first, because startVoiceRecognition does nothing while the started flag
        // is set.
        stopVoiceRecognition();
        startVoiceRecognition();
        Intent intent = new Intent(ON_WAKEUP_VOICERECOGNITION);
        WLHost.getInstance().getApplication().sendBroadcast(intent);
        updateTimer();
    }

    /**
     * Reached from the timer or called directly. It clears the awake state and any timer, and it
     * restarts authorization listening and sends the sleep broadcast only when recognition is
     * enabled.
     */
    public void sleep() {
        m_isAwaken.set(false);
        MCSLogger.log(MCSLogger.eDebug, TAG, "sleep");
        if (m_isVoiceRecognitionStarted.get()) {
            stopVoiceRecognition();
        }

        // Also covers a direct call made before the timer fires, so no later timer sleeps again.
        if (m_timer != null) {
            m_timer.cancel();
            m_timer = null;
        }

        if (m_isVoiceRecognitionEnabled.get()) {
            startVoiceRecognitionForAutorization();
            Intent intent = new Intent(ON_SLEEP_VOICERECOGNITION);
            WLHost.getInstance().getApplication().sendBroadcast(intent);
        }
    }

    /**
     * Cancels any pending timer, so sleep runs 90 s after the most recent call.
     */
    private void updateTimer() {
        if (m_timer != null) {
            m_timer.cancel();
            m_timer = null;
        }
        m_timer = new Timer();
        m_timerTask = new VoiceRecognitionTimerTask();
        m_timer.schedule(m_timerTask, PASSWORD_DURATION);
    }

    /**
     * Handler used to invoke functions on the main UI thread
     */
    final Handler m_handler = new Handler();

    /**
     * The wake phrase calls wakeUp and skips the timer reset. Any other phrase restarts the
     * timeout, even when it matches nothing. Lookup order is navigation commands, then app start
     * phrases, then grammar phrases, and the first map holding the key wins. Example: "Go home"
     * sends the web link command broadcast with "Go home" as its data.
     */
    public void onPhraseRecognized(String phrase) {
        //reset timer, let it freeze on awake
        MCSLogger.log(MCSLogger.eDebug, "VOICERECOGNITIONRES", String.format("Received phrase:%s", phrase));
        // phrase must not be null, since calling equals on null throws.
        if (phrase.equals(AUTORIZATION_PHRASE)) {
            wakeUp();
            return;
        }

        updateTimer();

        //command received
        if (m_webLinkCommands != null && m_webLinkCommands.containsKey(phrase)) {
            Intent intent = new Intent(ON_WEBLINK_COMMAND_VOICERECOGNITION);
            intent.putExtra(KEY_INTENT_DATA, m_webLinkCommands.get(phrase));
            WLHost.getInstance().getApplication().sendBroadcast(intent);
        }
        //start app command, maybe URL received
        else if (m_appAndUrl != null && m_appAndUrl.containsKey(phrase)) {
            Intent intent = new Intent(ON_LOAD_URL_VOICERECOGNITION);
            intent.putExtra(KEY_INTENT_DATA, m_appAndUrl.get(phrase));
            WLHost.getInstance().getApplication().sendBroadcast(intent);
        }
        //grammar phrase - returns command
        else if (m_phrasesAndCommands != null && m_phrasesAndCommands.containsKey(phrase)) {
            Intent intent = new Intent(ON_PHRASE_COMMAND_VOICERECOGNITION);
            intent.putExtra(KEY_INTENT_DATA, m_phrasesAndCommands.get(phrase));
            WLHost.getInstance().getApplication().sendBroadcast(intent);
        }
    }

    /**
     * Only sleep reads this; setting it neither starts nor stops recognition.
     */
    public void setIsVoiceRecognitionEnabled(boolean isOn) {
        m_isVoiceRecognitionEnabled.set(isOn);
    }

    /**
     * Runs on a new thread named VR1, so the URL access stays off the caller's thread. The grammar
     * map is emptied first, and if the URL opens while awake, recognition restarts so makePhrases
     * rebuilds the list.
     */
    public void parseGrammarFile(final String fileName, String appId) {
        Thread readerThread =  new Thread(new Runnable() {

            @Override
            public void run() {
                if (m_phrasesAndCommands != null)
                    m_phrasesAndCommands.clear();
                else
                    m_phrasesAndCommands = new HashMap<String, String>();

                try {
                    // The opened stream is closed right away.
                    URL url = new URL(fileName);
                    url.openStream().close();

                    // Only when awake; while asleep the list is rebuilt at the next wakeUp.
                    if (isAwaken()) {
                        stopVoiceRecognition();
                        startVoiceRecognition();
                    }
                } catch (Exception e) {
                    // Any exception, such as a malformed URL or a failed connection, is logged and
                    // the restart is skipped.
                    MCSLogger.log(TAG, "Error while parsing grammar", e);
                }
            }
        });
        readerThread.setName("VR1");
        readerThread.start();
    }

    public boolean isAwaken() {
        return m_isAwaken.get();
    }

}
