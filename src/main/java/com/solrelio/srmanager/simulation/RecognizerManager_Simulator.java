/*
 * activateSimulation saves the current global manager and installs this singleton;
 * deactivateSimulation stops simulated listening and reinstalls the saved manager. The
 * saved-manager field is also the active flag, so the recognizer overrides switch as soon as it is
 * set or cleared.
 */
package com.solrelio.srmanager.simulation;

import com.solrelio.srmanager.ISpeechRecognizer;
import com.solrelio.srmanager.RecognizerManager;

/**
 * The recognizer manager used while speech recognition is simulated: it owns a
 * PhraseRecognizer_Simulator and, while the simulation is active, stands in for the default
 * manager (RecognizerManager.getInstance()) with that recognizer as the primary one.
 */
public class RecognizerManager_Simulator extends RecognizerManager {

	private static final int SIMULATOR_RECOGNIZER_ID = 1000;
	private static RecognizerManager_Simulator m_simulatorInstance;

	private final PhraseRecognizer_Simulator m_phraseRecognizer;
	private RecognizerManager m_defaultManager;

	private RecognizerManager_Simulator() {
		m_phraseRecognizer = new PhraseRecognizer_Simulator(SIMULATOR_RECOGNIZER_ID);
		// Registered in the private constructor, so the singleton has its simulated recognizer
		// from the start.
		registerRecognizer(m_phraseRecognizer);
	}

	public static synchronized RecognizerManager_Simulator getInstance() {
		if (m_simulatorInstance == null) {
			m_simulatorInstance = new RecognizerManager_Simulator();
		}
		return m_simulatorInstance;
	}

	public PhraseRecognizer_Simulator getPhraseRecognizer() {
		return m_phraseRecognizer;
	}

	public synchronized void activateSimulation() {
		if (m_defaultManager == null) {
			m_defaultManager = RecognizerManager.getInstance();
			// The real manager is saved only when not already active, so a repeated call cannot
			// save the simulator itself as the default.
			setInstance(this);
		}
	}

	public synchronized void deactivateSimulation() {
		if (m_defaultManager != null) {
			// The simulated recognizer is stopped before the real manager is reinstalled.
			m_phraseRecognizer.stopListening();
			setInstance(m_defaultManager);
			m_defaultManager = null;
		}
	}

	public synchronized boolean isSimulationActive() {
		return m_defaultManager != null;
	}

	@Override
	protected ISpeechRecognizer getPrimiaryRecognizer() {
		return isSimulationActive() ? m_phraseRecognizer : super.getPrimiaryRecognizer();
	}

	@Override
	protected ISpeechRecognizer getSecondaryRecognizer() {
		// While simulating there is no secondary recognizer; otherwise the base class chooses.
		return isSimulationActive() ? null : super.getSecondaryRecognizer();
	}
}
