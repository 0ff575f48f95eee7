/*
 * Object exposed to a WebView's JavaScript that records the user's EULA answer and hands the page
 * its settings. onAccept and onDecline set the flag and forward to the notification, and
 * isAccepted reads that flag back. getWLHostAppSettings reads the language and animation
 * preferences, reducing language codes longer than two characters through the map from
 * WLHostUtils.
 */
package com.solrelio.wlhostappmultilaser;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;

import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.wlhostlib.WLHostUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

class JSBridgeEULA
{
	interface EULANotification
	{
		void onUserAccepptedEULA();
		void onUserDeclinedEULA();
	}

	private static final String DEFAULT_LANGUAGE = "en";

	private final EULANotification m_notification;
	/**
	 * Looked up with long codes as keys; its values also fill m_languages, the set of accepted
	 * short codes.
	 */
	private HashMap<String, String> m_languageMap = new HashMap<String, String>();
	private Set<String> m_languages = new HashSet<String>();

	JSBridgeEULA(EULANotification notification, boolean isEULAAccepted)
	{
		m_languageMap     = WLHostUtils.getLanguageMap();

		m_languages.addAll(m_languageMap.values());

		m_notification  = notification;
		m_isEULAAccepted = isEULAAccepted;
	}

	//-------------------------------------------------------------------------
	// region methods exposed to JS layer

	private boolean m_isEULAAccepted;

	@JavascriptInterface
	public void onAccept()
	{
		m_isEULAAccepted = true;
		m_notification.onUserAccepptedEULA();
	}

	@JavascriptInterface
	public void onDecline() {

		m_isEULAAccepted = false;
		m_notification.onUserDeclinedEULA();
	}

	@JavascriptInterface
	public boolean isAccepted()
	{
		return m_isEULAAccepted;
	}

	@JavascriptInterface
	public String getWLHostAppSettings()
	{
		JSONObject settings = new JSONObject();
		Context app = WEBLINK.getInstance().getContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

		String language = prefs.getString("language", DEFAULT_LANGUAGE);
		if (language == null) {
			language = "";
		} else if (language.length() > 2) {
			language = mapLanguage(language);
		}
		String animationMode = prefs.getString("animation_mode", "FULL");

		// On a JSONException the trace is printed and the partly filled object is still returned.
		try {
			settings.put("language", language);
			settings.put("animation_mode", animationMode);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return settings.toString();
	}

	/**
	 * For example, "pt-BR" with no key becomes "pt" if "pt" is a map value, otherwise "en". A long
	 * code with no key and no '-' is returned unchanged.
	 */
	private String mapLanguage(String fullCode) {
		String mapped = fullCode;
		if (m_languageMap.containsKey(fullCode)) {
			mapped = m_languageMap.get(fullCode);
		} else {
			if (fullCode.contains("-")) {
				String part = fullCode.split("-")[0];
				// check if the part before the first '-' is a valid code
				// and if not return default language
				if (!m_languages.contains(part)) {
					mapped = DEFAULT_LANGUAGE;
				} else {
					mapped = part;
				}
			}
		}

		return mapped;
	}

	// endregion methods exposed to JS layer
	//-------------------------------------------------------------------------
}
