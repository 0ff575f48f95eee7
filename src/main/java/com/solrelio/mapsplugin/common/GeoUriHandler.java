/*
 * Parses a URI such as geo:lat,lon?q=... into its scheme, a GeoLocation and a map of decoded query
 * parameters, all held in Gson-serialized fields. The constructor does all the parsing, and the
 * getters only read its results.
 */
package com.solrelio.mapsplugin.common;

import android.net.Uri;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class GeoUriHandler
{
    private static final String TAG = "GeoUriHandler";
    @SerializedName("sheme")
    private String m_scheme = null;
    @SerializedName("location")
    private GeoLocation m_location = null;
    @SerializedName("paramsData")
    private HashMap<String, String> m_queryKeyValues = null;

    public GeoUriHandler(Uri uri)
    {
        m_scheme = uri.getScheme();
        String schemeSpecificPart = uri.getSchemeSpecificPart();

        if (schemeSpecificPart != null)
        {
            // Only the text before '?' and ';' holds coordinates. "37.4,-122.1?q=cafe" gives 37.4 and
            // -122.1, and any third field is ignored.
            int queryStart = schemeSpecificPart.indexOf('?', 0);
            String part = (queryStart != -1) ? schemeSpecificPart.substring(0, queryStart) : schemeSpecificPart;
            String[] parse = part.split(";", 2)[0].split(",");

            // With fewer than two fields, or a field that is not a number, m_location and
            // m_queryKeyValues stay null, so getParematersByKey must only be used once a location
            // was parsed.
            if (parse.length >= 2)
            {
                try
                {
                    double lat = Double.parseDouble(parse[0]);
                    double lon = Double.parseDouble(parse[1]);
                    m_location = new GeoLocation(lat, lon);
                    m_queryKeyValues = parseQueryParameters(uri);
                }
                catch (NumberFormatException exception)
                {
                    Log.e(TAG, exception.getLocalizedMessage());
                }
            }
        }
    }

    private HashMap<String, String> parseQueryParameters(Uri uri)
    {
        HashMap<String, String> paramsData = new HashMap<>();
        String query = uri.getEncodedQuery();
        if (query == null) {
            return paramsData;
        }

        // Splits the raw query at '&' and each pair at its first '=' before decoding both sides.
        // "q=cafe&z" maps q to cafe and z to an empty value, and a repeated key keeps its last
        // value.
        int start = 0;
        do
        {
            int next = query.indexOf('&', start);
            int end = (next == -1) ? query.length() : next;
            int separator = query.indexOf('=', start);

            // An '=' found beyond the end of the current pair belongs to a later pair, so the
            // whole pair is taken as the name.
            if (separator > end || separator == -1) {
                separator = end;
            }

            String name = query.substring(start, separator);
            String value = "";

            if (separator + 1 < end)
            {
                value = query.substring(separator + 1, end);
            }

            paramsData.put(Uri.decode(name), Uri.decode(value));
            start = end + 1;
        } while (start < query.length());

        return paramsData;
    }

    public String getScheme()
    {
        return m_scheme;
    }

    public void setScheme(String scheme)
    {
        this.m_scheme = scheme;
    }

    public GeoLocation getLocation()
    {
        return m_location;
    }

    public void setLocation(GeoLocation location)
    {
        this.m_location = location;
    }

    public String getParematersByKey(String key)
    {
        return m_queryKeyValues.get(key);
    }

    public boolean isGeoUri()
    {
        // Compares case-insensitively, so geo and GEO both match; the scheme must not be null.
        return m_scheme.toUpperCase().equals("GEO");
    }
}
