package com.solrelio.srmanager;

import com.solrelio.srmanager.grammar.SpeechGrammarRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * This class is responsible for managing the available recognizers, handling
 * recognition events, switching between the various recognizers and providing summary
 * on the available ones and their capabilities.
 *
 */
public class RecognizerManager implements ISpeechRecognizerNotification {
	
	/**
	 * Created eagerly; setInstance lets a subclass replace what getInstance returns.
	 */
	private static RecognizerManager m_instance = new RecognizerManager();
	private List<ISpeechRecognizer> m_recognizers = new ArrayList<ISpeechRecognizer>();
	
	private ISpeechRecognizer m_wakeupWordRecognizer;
	private ISpeechRecognizer m_primaryRecognizer;
	private ISpeechRecognizer m_secondaryRecognizer;
	
	protected RecognizerManager() {
	}

	public static RecognizerManager getInstance() {
		return m_instance;
	}

	protected static void setInstance(RecognizerManager instance) {
		m_instance = instance;
	}

	/**
	 * Registers a speech recognizer. If any configuration data is required, it should already
	 * be setup when the method is called.
	 * @param recognizer
	 */
	public void registerRecognizer(ISpeechRecognizer recognizer) {
		synchronized (m_recognizers) {
			// Null, unavailable and already registered recognizers are ignored, so the listener is
			// attached at most once per recognizer.
			if (recognizer != null && recognizer.isRecognizerAvailable() && !m_recognizers.contains(recognizer)) {
				m_recognizers.add(recognizer);
				recognizer.registerSpeechRecognizerNotification(this);
			}
		}
	}
	
	public void unregisterRecognizer(ISpeechRecognizer recognizer) {
		synchronized (m_recognizers) {
			m_recognizers.remove(recognizer);
			recognizer.unregisterSpeechRecognizerNotification(this);
		}
	}

	/**
	 * Roles depend on list order, so the list is reordered before scanning. The first wake-up
	 * capable recognizer gets that role; the first two with cloud grammar or phrases become
	 * primary and secondary.
	 */
	void prepareRecognizers(SRManagerConfig config)
	{
		m_wakeupWordRecognizer = null;
		m_primaryRecognizer = null;
		m_secondaryRecognizer = null;
		
		synchronized (m_recognizers) {
			reorderRecognizers(config.getRecognizerPriority());
			
			// analyze all recognizers
			for (ISpeechRecognizer r : m_recognizers)
			{
				Set<ERecognizerCapability> capability = r.getCapability();
				
				// detect recognizer that supports wake-up word
				if (capability.contains(ERecognizerCapability.RC_WakeupWord) && m_wakeupWordRecognizer == null) {
					
					if (!(r instanceof IWakeUpWordRecognizer)) {
						throw new IllegalStateException("ERecognizerCapability.RC_WakeupWord supported but IWakeUpWordRecognizer is not implemented!");
					}
					m_wakeupWordRecognizer = r;
				}
				
				// detect the primary recognizer that support cloud grammar OR local grammar/phrases
				// and the secondary - any other one with ERecognizerCapability.RC_CloudGrammar or ERecognizerCapability.RC_Phrases capability
				if (capability.contains(ERecognizerCapability.RC_CloudGrammar) || capability.contains(ERecognizerCapability.RC_Phrases))
				{
					if (m_primaryRecognizer == null) {
						m_primaryRecognizer = r;
					}
					else {
						if (m_secondaryRecognizer == null) {
							m_secondaryRecognizer = r;
						}
						// Scanning stops once the secondary and the wake-up word recognizer
						// are both found.
						if (m_wakeupWordRecognizer != null) {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Reorders the recognizers so they match the order of the given names
	 */
	private void reorderRecognizers(List<String> orderedNames) {
		List<ISpeechRecognizer> recognizers = new ArrayList<ISpeechRecognizer>(m_recognizers);

		m_recognizers.clear();

		// reorder the recognizers list
		for (String name : orderedNames) {
			for (ISpeechRecognizer recognizer : recognizers) {
				if (recognizer.getRecognizerName().compareToIgnoreCase(name) == 0) {
					m_recognizers.add(recognizer);
					// Breaking right after removal keeps the for-each iterator from advancing over
					// the modified list, which would throw ConcurrentModificationException.
					recognizers.remove(recognizer);
					break;
				}
			}
		}
		
		// add all remaining recognizers
		m_recognizers.addAll(recognizers);
	}

	ISpeechRecognizer getWakeupWordRecognizer() {
		return m_wakeupWordRecognizer;
	}

	protected ISpeechRecognizer getPrimiaryRecognizer() {
		return m_primaryRecognizer;
	}

	protected ISpeechRecognizer getSecondaryRecognizer() {
		return m_secondaryRecognizer;
	}

	// interface ISpeechRecognizerNotification implementation
	
	@Override
	public void onRecognizerError(ERecognizerErrorCode errorCode, String message) {
	}

	@Override
	public void onWakeupWordRecognized(double confidence) {
		SRManager srm = SRManager.getInstance();
		// A wake-up word only starts a session when the manager is not stopped and not already
		// active.
		if (!srm.isStopped() && !srm.isActive()) {
			srm.activate();
		}
	}

	@Override
	public void onPhraseRecognized(int id, double confidence) {
	}

	@Override
	public void onFreeSpeechRecognized(String text) {
	}

	@Override
	public void onRuleRecognized(SpeechGrammarRule rule, double confidence) {
	}
}
