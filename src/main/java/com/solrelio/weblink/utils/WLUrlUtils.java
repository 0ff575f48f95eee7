package com.solrelio.weblink.utils;

import com.solrelio.mcs.http.HttpUtils;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * URL helpers shared by the web-app host: comparing app URLs and reading query parameters.
 */
public class WLUrlUtils {

    /**
     * Strips the "scheme://" prefix, the query, the fragment and trailing slashes, so URLs of the
     * same page compare equal; "http://host/app/?a=1#top" gives "host/app" and
     * "file:///data/index.html" gives "/data/index.html". Returns null for null.
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        String result = HttpUtils.extractUrlPath(url.trim());
        int scheme = result.indexOf("://");
        if (scheme >= 0) {
            result = result.substring(scheme + 3);
        }
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * True when the URL names a scheme other than http, https and file, i.e. it launches a native
     * app ("myapp://start") rather than loading a page.
     */
    public static boolean isNativeAppUrl(String url) {
        if (url == null) {
            return false;
        }
        int colon = url.indexOf(':');
        if (colon <= 0 || !url.substring(0, colon).matches("[A-Za-z][A-Za-z0-9+.-]*")) {
            return false;
        }
        String scheme = url.substring(0, colon).toLowerCase();
        return !scheme.equals("http") && !scheme.equals("https") && !scheme.equals("file");
    }

    /**
     * Decodes the query of the URL into name -> values, in the order they appear; a name without
     * "=" gets the value "".
     */
    public static Map<String, List<String>> parseURL(URL url) throws UnsupportedEncodingException {
        Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
        String query = url.getQuery();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq >= 0 ? pair.substring(0, eq) : pair, "UTF-8");
            String value = eq >= 0 ? URLDecoder.decode(pair.substring(eq + 1), "UTF-8") : "";
            List<String> values = params.get(name);
            if (values == null) {
                values = new ArrayList<String>();
                params.put(name, values);
            }
            values.add(value);
        }
        return params;
    }
}
