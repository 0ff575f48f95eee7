/*
 * Plain JUnit checks of WLUrlUtils. normalizeUrl drops the scheme, a trailing slash, the query and
 * the fragment. isNativeAppUrl tells custom schemes apart from web URLs, file URLs and paths.
 * parseURL splits a query into an ordered map of decoded value lists.
 */
package com.solrelio.weblink.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ParsingUtilsTest {

	@Test
	public void urlsAreNormalizedClassifiedAndTheirQueriesDecoded() throws Exception {
		assertEquals("apps.example.com/news", WLUrlUtils.normalizeUrl("https://apps.example.com/news/?page=2#top"));
		// Here '#' comes before '?', so the whole tail '#a/b?c' is dropped: whichever mark comes
		// first cuts the URL.
		assertEquals("apps.example.com/news", WLUrlUtils.normalizeUrl("http://apps.example.com/news#a/b?c"));
		assertEquals("/data/app/index.html", WLUrlUtils.normalizeUrl("file:///data/app/index.html"));
		// A scheme with nothing after it gives an empty string, while null gives null.
		assertEquals("", WLUrlUtils.normalizeUrl("wlhome://"));
		assertNull(WLUrlUtils.normalizeUrl(null));

		assertTrue(WLUrlUtils.isNativeAppUrl("navigator://start"));
		// Upper-case HTTPS still counts as a web URL.
		assertFalse(WLUrlUtils.isNativeAppUrl("HTTPS://apps.example.com"));
		assertFalse(WLUrlUtils.isNativeAppUrl("file:///sdcard/app.zip"));
		assertFalse(WLUrlUtils.isNativeAppUrl("/sdcard/app.zip"));
		assertFalse(WLUrlUtils.isNativeAppUrl(null));

		Map<String, List<String>> query = WLUrlUtils.parseURL(
				new URL("https://video.example.com/watch?v=abc&source=yt_live_broadcast&tag=a%20b&tag=c&flag"));
		// Keys keep first-seen order, a repeated key gathers its values in order, '%20' becomes a
		// space, and a key without '=' maps to one empty string.
		assertEquals(Arrays.asList("v", "source", "tag", "flag"), Arrays.asList(query.keySet().toArray()));
		assertEquals(Arrays.asList("a b", "c"), query.get("tag"));
		assertEquals(Collections.singletonList(""), query.get("flag"));
		assertTrue(WLUrlUtils.parseURL(new URL("https://video.example.com/watch")).isEmpty());
	}
}
