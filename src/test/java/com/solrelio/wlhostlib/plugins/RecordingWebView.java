package com.solrelio.wlhostlib.plugins;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every URL a WebView is given, the scripts run in its page included (named in robolectric.properties). */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
	final List<String> loaded = new ArrayList<String>();

	@Implementation
	@Override
	protected void loadUrl(String url) {
		synchronized (loaded) {
			loaded.add(url);
		}
		super.loadUrl(url);
	}
}
