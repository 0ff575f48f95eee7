/*
 * Holds the settings SRManager reads: the wake-up word options, the active timeout passed to
 * listeners on activation, a recognizer priority list and the Android Context, which must be
 * non-null from construction on.
 */
package com.solrelio.srmanager;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SRManagerConfig {
	
	public SRManagerConfig(Context context) {
		if(context==null) {
			throw new IllegalArgumentException("Context cannot be null");
		}
		m_context=context;
	}
	
	/**
	 * Defaults: wake-up activation and free speech off, a timeout of 15, an empty wake-up word and
	 * an empty priority list.
	 */
	private boolean m_allowWakeupWordActivate = false;
    private boolean m_allowFreeSpeech = false;
    private int m_activeTimeout = 15;
    private String m_wakeupWord = "";
    private List<String> m_recognizerPriority = new ArrayList<String>();
    private Context m_context;
    
    public boolean getAllowWakeupWordActivate() {
		return m_allowWakeupWordActivate;
	}
	public void setAllowWakeupWordActivate(boolean allowWakeupWordActivate) {
		m_allowWakeupWordActivate = allowWakeupWordActivate;
	}
	
	public boolean getAllowFreeSpeech() {
		return m_allowFreeSpeech;
	}
	public void setAllowFreeSpeech(boolean allowFreeSpeech) {
		m_allowFreeSpeech = allowFreeSpeech;
	}
	public int getActiveTimeout() {
		return m_activeTimeout;
	}
	public void setActiveTimeout(int activeTimeout) {
		m_activeTimeout = activeTimeout;
	}
	public List<String> getRecognizerPriority() {
		return m_recognizerPriority;
	}
	/**
	 * Stores the given list itself, so later changes by the caller show through; null is not
	 * rejected.
	 */
	public void setRecognizerPriority(List<String> recognizerPriority) {
		m_recognizerPriority = recognizerPriority;
	}
	public String getWakeupWord() {
		return m_wakeupWord;
	}
	public void setWakeupWord(String wakeupWord) {
		m_wakeupWord = wakeupWord;
	}

	
	public Context getContext() {
		return m_context;
	}

	/**
	 * Like the constructor, rejects null, so getContext never returns null.
	 */
	public void setContext(Context context) {
		if(context==null){
			throw new IllegalArgumentException("Context cannot be null");
		}
		m_context = context;
	}
}
