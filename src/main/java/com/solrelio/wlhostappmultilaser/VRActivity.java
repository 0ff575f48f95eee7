/*
 * Runs one round of speech recognition each time the activity comes to the front, then finishes
 * with the recognized phrases or as canceled. onResume builds a free-form recognizer request,
 * starts listening, tells the host service that the recognition screen is visible and arms a
 * 10-second timeout. The listener's error and result callbacks and the timeout all end in
 * finishWithResult, which sets the activity result, finishes, and also sends the result through a
 * PendingIntent if the launching intent carried one. onPause and onDestroy hide the screen in the
 * service again, drop the pending timeout and destroy the recognizer.
 */
package com.solrelio.wlhostappmultilaser;

import android.app.ActionBar;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.RemoteException;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.Window;
import android.view.WindowManager;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.service.interfaces.IWLServicePrivate;
import com.solrelio.wlhostlib.WLHost;

import java.util.ArrayList;

public class VRActivity extends Activity
{
    private static final String TAG = "VRActivity";

    /**
     * Extra key in the launching intent under which a caller can pass a PendingIntent to receive
     * the result.
     */
    private static final String WL_PENDING_INTENT_RESULT = "com.solrelio.weblink.PendingResut";

    private SpeechRecognizer sr;
    /**
     * Set once the session ends by result, error, pause or destroy; the timeout checks it so it
     * does not finish an activity that already has a result.
     */
    private boolean m_isFinished;
    /**
     * Created on the thread that creates the activity, so the timeout runnable runs on the main
     * thread.
     */
    private final Handler m_handler = new Handler();

    private HostApp m_hostApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_recognition);
        Window window = getWindow();

        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionbar = getActionBar();
            actionbar.hide();
        }
        window.getDecorView().requestLayout();

        // The service handle is fetched from this object on each use, because it may be null at
        // any given time.
        m_hostApp = (HostApp) WLHost.getInstance().getApplication();
    }

    @Override
    protected void onResume() {

        super.onResume();
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,"voice.recognition.test");
        // Asks for up to five alternative phrases; they arrive together in onResults.
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
        // onPause destroys the recognizer, so each resume makes a new one.
        sr = SpeechRecognizer.createSpeechRecognizer(this);
        sr.setRecognitionListener(new SRListener());
        // Reset before listening so the timeout armed below applies to this session.
        m_isFinished = false;
        sr.startListening(i);
        MCSLogger.log(MCSLogger.eInfo, TAG, "Start SR");

        IWLServicePrivate service = m_hostApp.getServicePrivate();
        if(service != null) {
            try {
                // A failure talking to the remote service is ignored and recognition goes on.
                service.setVoiceRecognitionVisible(true);
            } catch (RemoteException e) {
            }
        }

        // If neither a result nor an error arrives within 10000 ms, the activity finishes as
        // canceled with no phrases.
        m_handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!m_isFinished) {
                    finishWithResult(RESULT_CANCELED, null);
                }
            }
        }, 10000);
    }

    @Override
    protected void onPause() {
        m_isFinished = true;
        IWLServicePrivate service = m_hostApp.getServicePrivate();

        if(service != null) {
            try {
                service.setVoiceRecognitionVisible(false);
            } catch (RemoteException e) {
            }
        }
        // Dropping all pending messages cancels the timeout, so it cannot fire after the activity
        // has left the front.
        m_handler.removeCallbacksAndMessages(null);
        sr.destroy();
        // Cleared so that onDestroy does not destroy the same recognizer a second time.
        sr = null;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        m_isFinished = true;
        IWLServicePrivate service = m_hostApp.getServicePrivate();

        if(service != null) {
            try {
                service.setVoiceRecognitionVisible(false);
            } catch (RemoteException e) {
            }
        }

        // sr is already null when onPause ran earlier, which is the normal order before onDestroy.
        if (sr != null) {
            sr.destroy();
        }
        super.onDestroy();
    }

    class SRListener implements RecognitionListener
    {

        @Override
        public void onReadyForSpeech(Bundle params) {
            MCSLogger.log(MCSLogger.eDebug, TAG, "onReadyForSpeech");
        }

        @Override
        public void onBeginningOfSpeech() {
            MCSLogger.log(MCSLogger.eDebug, TAG, "onBeginningOfSpeech");
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
            MCSLogger.log(MCSLogger.eDebug, TAG, "onBufferReceived");
        }

        @Override
        public void onEndOfSpeech() {
            MCSLogger.log(MCSLogger.eDebug, TAG, "onEndofSpeech");
        }

        @Override
        public void onError(int error) {
            MCSLogger.log(MCSLogger.eDebug, TAG, "error " + error);
            // Any recognizer error code ends the session as canceled; the code itself is only
            // logged.
            m_isFinished = true;
            finishWithResult(RESULT_CANCELED, null);
        }

        @Override
        public void onResults(Bundle results) {
            MCSLogger.log(MCSLogger.eDebug, TAG, "onResults");
            // The list is passed on in the order the recognizer gives it, with up to five entries.
            ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            finishWithResult(RESULT_OK, matches);

        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            MCSLogger.log(MCSLogger.eDebug, TAG, "onPartialResults");
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
            MCSLogger.log(MCSLogger.eDebug, TAG, "onEvent " + eventType);
        }

    }

    /**
     * Marks the session finished so the timeout ignores it, and puts the phrase list under
     * EXTRA_RESULTS. It delivers the result to the caller through setResult and, when one was
     * supplied, through the PendingIntent as well.
     */
    public void finishWithResult(int resultCode, ArrayList<String> results) {

        m_isFinished = true;
        Intent result = new Intent();
        result.putExtra(RecognizerIntent.EXTRA_RESULTS, results);

        Intent intent = getIntent();

        PendingIntent resultNotifier = null;
        Parcelable extra;

        // The caller may pass a PendingIntent to be notified of the result
        if (intent!=null && (extra = intent.getParcelableExtra(WL_PENDING_INTENT_RESULT))
                != null && extra instanceof PendingIntent)
        {
            resultNotifier = (PendingIntent) extra;
        }

        // setResult comes before finish so the result reaches an activity that launched this one
        // for a result.
        setResult(resultCode, result);

        // A null list, as on error or timeout, is logged as "<empty>".
        String strResult = results != null ? results.toString() : "<empty>";
        MCSLogger.log(MCSLogger.eDebug, TAG, "Voice recognition results: " + strResult);

        finish();

        if (resultNotifier != null) {
            try {
                // Sent after finish, since the PendingIntent does not depend on this activity; a
                // canceled PendingIntent is ignored.
                resultNotifier.send(this, resultCode, result);
            } catch (PendingIntent.CanceledException e) {
            }
        }
    }
}
