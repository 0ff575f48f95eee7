/*
 * Exposes speech recognition through the IWLSRManager binder interface by forwarding calls to the
 * shared SRManager. It keeps a listener for each application group and the grammar ids that each
 * group has added. Intents reported by SRManager through the inner m_listener are sent to the
 * listener registered under the intent's group name. The nested WLSRManagerSimulator stub forwards
 * simulator control to RecognizerManager_Simulator in the same way. Grammar bookkeeping methods
 * are synchronized on the instance.
 */
package com.solrelio.weblinkmultilaser.service;

import android.os.RemoteException;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.srmanager.ISpeechRecognizedNotification;
import com.solrelio.srmanager.SRManager;
import com.solrelio.srmanager.SpeechPhrase;
import com.solrelio.srmanager.grammar.GrammarParser;
import com.solrelio.srmanager.grammar.SpeechGrammarLocal;
import com.solrelio.srmanager.grammar.SpeechIntent;
import com.solrelio.srmanager.simulation.RecognizerManager_Simulator;
import com.solrelio.wlsrmanager.interfaces.IWLSRManager;
import com.solrelio.wlsrmanager.interfaces.IWLSRManager_Private;
import com.solrelio.wlsrmanager.interfaces.IWLSpeechRecognitionListenerService;
import com.solrelio.wlsrmanager.interfaces.WLSpeechContext;
import com.solrelio.wlsrmanager.interfaces.WLSpeechGrammar;

import java.util.ArrayList;
import java.util.Hashtable;

class WLSRManager_Private extends IWLSRManager.Stub {

    /**
     * Binder stub for simulator control, where each method delegates to the
     * RecognizerManager_Simulator singleton without keeping any state of its own.
     */
    public static class WLSRManagerSimulator extends IWLSRManager_Private.Stub {

        @Override
        public void activatePhrase(SpeechPhrase phrase) throws RemoteException {
            RecognizerManager_Simulator.getInstance().getPhraseRecognizer().activatePhrase(phrase);
        }

        @Override
        public void activateSimulator() throws RemoteException {
            RecognizerManager_Simulator.getInstance().activateSimulation();
        }

        @Override
        public void deactivateSimulator() throws RemoteException {
            RecognizerManager_Simulator.getInstance().deactivateSimulation();
        }

        @Override
        public SpeechPhrase[] getSimulatorPhrases() throws RemoteException {
            // toArray with a zero-length array returns a new array sized to the current phrase
            // collection.
            return RecognizerManager_Simulator.getInstance().getPhraseRecognizer().getPhrases().toArray(new SpeechPhrase[0]);
        }

        @Override
        public boolean isSimulatorActive() throws RemoteException {
            return RecognizerManager_Simulator.getInstance().isSimulationActive();
        }
    }

    private final static String TAG = "WLSRManager_Private";
    /**
     * Created lazily on first getInstance call, with no synchronization around the null check.
     */
    private static WLSRManager_Private m_instance;
    private static WLSRManagerSimulator m_simulator;
    /**
     * Holds one listener per application group, so registering again for the same group replaces
     * the earlier receiver.
     */
    private Hashtable<String, IWLSpeechRecognitionListenerService> m_listeners = new Hashtable<String, IWLSpeechRecognitionListenerService>();
    /**
     * Grammar ids grouped by the application that added them, so that removeGrammar and
     * clearGrammar only touch ids added by that group.
     */
    private Hashtable<String, ArrayList<Integer>> m_appGrammars = new Hashtable<String, ArrayList<Integer>>();
    private Hashtable<IWLSpeechRecognitionListenerService, ISpeechRecognizedNotification> m_listenerMap = new Hashtable<IWLSpeechRecognitionListenerService, ISpeechRecognizedNotification>();

    public static WLSRManager_Private getInstance() {
        if (m_instance == null) {
            m_instance = new WLSRManager_Private();
        }
        return m_instance;
    }

    public WLSRManager_Private() {
        // Field initializers run before the constructor body, so m_listener is already assigned
        // when it is registered here.
        SRManager.getInstance().registerRecognizedNotifications(m_listener);
    }

    @Override
    public boolean activate(String applicationGroup) throws RemoteException {
        // The group argument is not consulted, so activation applies to the one shared SRManager
        // for every group.
        return SRManager.getInstance().activate();
    }

    @Override
    public boolean deactivate(String applicationGroup) throws RemoteException {
        return SRManager.getInstance().deactivate();
    }

    @Override
    public boolean isActive(String applicationGroup) throws RemoteException {
        return SRManager.getInstance().isActive();
    }

    @Override
    public void registerRecognizedNotification(IWLSpeechRecognitionListenerService notificationReceiver, String applicationGroup)
            throws RemoteException {
        m_listeners.put(applicationGroup, notificationReceiver);

    }

    @Override
    public void unregisterRecognizedNotification(IWLSpeechRecognitionListenerService notificationReceiver, String applicationGroup)
            throws RemoteException {
        // Removal is by group alone, and the receiver argument is not compared with the stored
        // one.
        m_listeners.remove(applicationGroup);

    }


    @Override
    public synchronized int addGrammar(WLSpeechGrammar grammar, String applicationGroup) throws RemoteException {
        // The group's list is created before parsing, so a group ends up with an empty list even
        // when its first grammar fails to parse.
        if (m_appGrammars.get(applicationGroup) == null) {
            m_appGrammars.put(applicationGroup,
                    new ArrayList<Integer>());
        }

        int grammarId = -1;
        SpeechGrammarLocal localGrammar = null;
        try {
            localGrammar = GrammarParser.parseGrammar(grammar.getContent(),null, applicationGroup);
        } catch (Exception e) {
            MCSLogger.log(MCSLogger.eError, TAG, "ERROR while parsing the grammar",e);

            // When parsing fails, nothing is registered and the caller receives -1.
            return grammarId;
        }

        grammarId = SRManager.getInstance().addGrammar(localGrammar);
        // The id is recorded only after SRManager accepts the grammar, which ties later removal to
        // this group.
        m_appGrammars.get(applicationGroup).add(grammarId);
        return grammarId;
    }

    @Override
    public boolean addContext(WLSpeechContext speechContext,
            String applicationGroup) throws RemoteException {
        // Context operations do nothing here and report false to the caller.
        return false;
    }

    @Override
    public boolean clearContext(String applicationGroup) throws RemoteException {
        return false;
    }

    @Override
    public boolean removeContext(WLSpeechContext speechContext,
            String applicationGroup) throws RemoteException {
        return false;
    }

    @Override
    public synchronized boolean removeGrammar(int grammarId, String applicationGroup) throws RemoteException {
        ArrayList<Integer> ids = m_appGrammars.get(applicationGroup);
        if (ids == null) {
            return false;
        }
        // The cast selects remove(Object) rather than remove(int), so for id 3 the value 3 is
        // removed instead of the element at index 3. When the group never added the id, SRManager
        // is left untouched.
        if (!ids.remove((Integer) grammarId)) {
            return false;
        }
        SRManager.getInstance().removeGrammar(grammarId);
        return true;

    }

    @Override
    public synchronized void clearGrammar(String applicationGroup) throws RemoteException {
        ArrayList<Integer> ids = m_appGrammars.get(applicationGroup);
        if (ids == null) {
            return;
        }
        SRManager sr = SRManager.getInstance();
        // Each id is removed from SRManager, and then the list is emptied but kept in the map for
        // reuse.
        for (Integer id : ids) {
            sr.removeGrammar(id);
        }
        ids.clear();

    }


    ISpeechRecognizedNotification m_listener = new ISpeechRecognizedNotification() {

        @Override
        public void onIntentRecognized(SpeechIntent intent, double confidence) {
            try {
                MCSLogger.log(MCSLogger.eInfo, TAG, "Intent Recognized + " + intent.getGroupName());
                // The intent's group name selects the receiver, and intents for groups with no
                // listener are dropped.
                IWLSpeechRecognitionListenerService listener = m_listeners.get(intent
                        .getGroupName());
                if (listener != null) {
                    listener.onIntentRecognized(intent, confidence);
                }
            } catch (RemoteException e) {
                // A failing remote listener is only printed and stays registered for later
                // intents.
                e.printStackTrace();
            }
        }

        @Override
        public void onWakeupWordRecognized(double confidence) {

        }

        @Override
        public void onFreeSpeechRecognized(String spokenText) {
            // Free speech is not handled
        }
    };

    /**
     * Lazily created shared simulator stub, built independently of the manager instance.
     */
    public static WLSRManagerSimulator getSimulator() {
        if (m_simulator == null) {
            m_simulator = new WLSRManagerSimulator();
        }
        return m_simulator;
    }

}
