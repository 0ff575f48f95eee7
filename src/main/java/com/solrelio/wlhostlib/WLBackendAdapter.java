/*
 * Implements the backend interface over HttpURLConnection. downloadAppManifests and
 * downloadHomeApp build an endpoint URL carrying the key, fetch it through download, and wrap the
 * parsed JSON in Manifest objects, while downloadFile fetches any URL as raw bytes. Each download
 * records its outcome in m_lastError, which getLastError reports, so a caller reads it right after
 * a call that returned null. Manifest reads each field from its JSON object on demand, except
 * isEnabled, which is copied out so it can be changed.
 */
package com.solrelio.wlhostlib;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.plugininterfaceslib.interfaces.AppPermissions;
import com.solrelio.plugininterfaceslib.interfaces.EBackendError;
import com.solrelio.plugininterfaceslib.interfaces.IAppManifest;
import com.solrelio.plugininterfaceslib.interfaces.IBackendAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The web-app backend over HTTP with plain JSON. With the server URL S and the access key K:
 * GET S/apps?key=K gives a JSON array of manifests, GET S/home?key=K the home app's manifest, and
 * the icon and bundle URLs inside them are fetched as they are. A manifest is an object whose
 * fields carry the names of the IAppManifest getters (id, name, category, icon, allowBackground,
 * isNativeApp, isMirroredApp, installLocation, isEnabled, permissions, agentString, startUrl,
 * bundle, lastModified, autoStart, bundleUrlSuffix, adapters, modes, index, applicationType).
 * An unknown key is answered with 401 or 403.
 */
public class WLBackendAdapter implements IBackendAdapter
{
    private static final String TAG = "WLBackendAdapter";
    /**
     * Ten seconds to connect and thirty between reads; a timeout surfaces as an IOException and is
     * recorded as SERVER_CONNECTION_ERROR.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 30000;

    private final String m_serverUrl;
    private final String m_accessKey;
    /**
     * Overwritten by every download, including a successful one, which sets it back to null.
     */
    private EBackendError m_lastError = null;

    public WLBackendAdapter(String serverUrl, String accessKey)
    {
        m_serverUrl = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
        m_accessKey = accessKey;
    }

    @Override
    public List<IAppManifest> downloadAppManifests()
    {
        try
        {
            byte[] data = download(backendUrl("apps"), null);
            if (data == null)
                return null;

            // Parsed as UTF-8; a body that is not a JSON array, or any element that is not an
            // object, fails the whole list as INVALID_MANIFEST.
            JSONArray array = new JSONArray(new String(data, "UTF-8"));
            List<IAppManifest> manifests = new ArrayList<IAppManifest>();
            for (int i = 0; i < array.length(); i++)
            {
                manifests.add(new Manifest(array.getJSONObject(i)));
            }
            return manifests;
        }
        catch (JSONException e)
        {
            return onInvalidManifest(e);
        }
        catch (IOException e)
        {
            return onInvalidManifest(e);
        }
    }

    @Override
    public IAppManifest downloadHomeApp()
    {
        try
        {
            byte[] data = download(backendUrl("home"), null);
            return data == null ? null : new Manifest(new JSONObject(new String(data, "UTF-8")));
        }
        catch (JSONException e)
        {
            return onInvalidManifest(e);
        }
        catch (IOException e)
        {
            return onInvalidManifest(e);
        }
    }

    @Override
    public byte[] downloadFile(String sURL, IDownloadWatcher watcher)
    {
        return download(sURL, watcher);
    }

    @Override
    public EBackendError getLastError()
    {
        return m_lastError;
    }

    /**
     * Generic so that both the list and the single-manifest callers can return its null directly.
     */
    private <T> T onInvalidManifest(Exception e)
    {
        MCSLogger.log(TAG, "Invalid manifest", e);
        m_lastError = EBackendError.INVALID_MANIFEST;
        return null;
    }

    private String backendUrl(String path) throws IOException
    {
        // The key is URL-encoded so that characters such as & or spaces cannot break the query.
        return m_serverUrl + path + "?key=" + URLEncoder.encode(m_accessKey, "UTF-8");
    }

    /**
     * Returns the body of a 200 answer, else null with the error recorded.
     */
    private byte[] download(String url, IDownloadWatcher watcher)
    {
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            int status = connection.getResponseCode();
            // 401 and 403 mean the key was refused; every other status except 200 counts as a
            // connection error.
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN)
            {
                m_lastError = EBackendError.INVALID_KEY;
                return null;
            }
            if (status != HttpURLConnection.HTTP_OK)
            {
                m_lastError = EBackendError.SERVER_CONNECTION_ERROR;
                return null;
            }

            if (watcher != null)
                watcher.onSizeRetrieved(connection.getContentLength());

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end; after each chunk the watcher gets the running total, not
            // the chunk size.
            for (int count; (count = in.read(buffer)) > 0;)
            {
                body.write(buffer, 0, count);
                if (watcher != null)
                    watcher.onProgress(body.size());
            }
            in.close();
            m_lastError = null;
            return body.toByteArray();
        }
        catch (UnknownHostException e)
        {
            // A host that cannot be resolved is taken to mean there is no internet.
            m_lastError = EBackendError.NO_INTERNET;
        }
        catch (IOException e)
        {
            MCSLogger.log(TAG, "Download failed: " + url, e);
            m_lastError = EBackendError.SERVER_CONNECTION_ERROR;
        }
        finally
        {
            // Runs on every path, success included.
            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    /**
     * One manifest as the backend sent it.
     */
    static class Manifest implements IAppManifest
    {
        /**
         * Kept whole: each getter reads its field on demand, and isEqual compares the serialized
         * objects.
         */
        private final JSONObject m_object;
        private boolean m_isEnabled;

        Manifest(JSONObject object)
        {
            m_object = object;
            // A missing isEnabled defaults to true; it is held in a field because setIsEnabled
            // changes it while the JSON stays as received.
            m_isEnabled = object.optBoolean("isEnabled", true);
        }

        private String string(String name)
        {
            // A JSON null and a missing field both give null; other values come back in string
            // form, so 5 becomes "5".
            return m_object.isNull(name) ? null : m_object.optString(name, null);
        }

        private List<String> strings(String name)
        {
            JSONArray array = m_object.optJSONArray(name);
            if (array == null)
                return null;

            ArrayList<String> list = new ArrayList<String>();
            for (int i = 0; i < array.length(); i++)
            {
                // Non-string elements are turned into strings, so 3 becomes "3".
                list.add(array.optString(i));
            }
            return list;
        }

        @Override
        public String getId()
        {
            return string("id");
        }

        @Override
        public String getName()
        {
            return string("name");
        }

        @Override
        public String getCategory()
        {
            return string("category");
        }

        @Override
        public String getIcon()
        {
            return string("icon");
        }

        @Override
        public boolean allowBackground()
        {
            // A missing value reads as false, as it does for the other boolean getters.
            return m_object.optBoolean("allowBackground");
        }

        @Override
        public boolean isNativeApp()
        {
            return m_object.optBoolean("isNativeApp");
        }

        @Override
        public boolean isMirroredApp()
        {
            return m_object.optBoolean("isMirroredApp");
        }

        @Override
        public String getInstallLocation()
        {
            return string("installLocation");
        }

        @Override
        public boolean getIsEnabled()
        {
            return m_isEnabled;
        }

        @Override
        public void setIsEnabled(boolean enabled)
        {
            m_isEnabled = enabled;
        }

        @Override
        public AppPermissions getAppPermissions()
        {
            List<String> permissions = strings("permissions");
            // The permission list is passed on as a copy, or null when the field is missing.
            return new AppPermissions(permissions == null ? null : new ArrayList<String>(permissions));
        }

        @Override
        public String getAgentString()
        {
            return string("agentString");
        }

        @Override
        public String getStartUrl()
        {
            return string("startUrl");
        }

        @Override
        public String getBundle()
        {
            return string("bundle");
        }

        @Override
        public String getLastModified()
        {
            return string("lastModified");
        }

        @Override
        public boolean isAutoStart()
        {
            return m_object.optBoolean("autoStart");
        }

        @Override
        public String getBundleUrlSuffix()
        {
            return string("bundleUrlSuffix");
        }

        @Override
        public HashMap<String, String> getAdapters()
        {
            JSONObject adapters = m_object.optJSONObject("adapters");
            if (adapters == null)
                return null;

            HashMap<String, String> map = new HashMap<String, String>();
            Iterator<String> keys = adapters.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                map.put(key, adapters.optString(key));
            }
            return map;
        }

        @Override
        public List<String> getModes()
        {
            return strings("modes");
        }

        @Override
        public int getIndex()
        {
            // A missing index reads as 0.
            return m_object.optInt("index");
        }

        @Override
        public String getApplicationType()
        {
            return string("applicationType");
        }

        @Override
        public boolean validateSignature()
        {
            return true;
        }

        @Override
        public boolean isEqual(IAppManifest obj)
        {
            // Equal only when both are Manifests with the same JSON text; setIsEnabled does not
            // touch that text, so the enabled flag plays no part.
            return obj instanceof Manifest && m_object.toString().equals(((Manifest) obj).m_object.toString());
        }
    }
}
