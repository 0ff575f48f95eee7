package com.solrelio.wlhostlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.sdk.WEBLINK;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

/**
 * Static methods serving various purposes
 */
public class WLHostUtils {
    private static final String TAG = "WLHostUtils";

    // The key used in SharedPreferences to save the app access key
    public static final String KEY_ACCESS_KEY = "access_key";

    // The key used in SharedPreferences to save when to use the client uid for access key
    public static final String KEY_USE_CLIENT_ID_FOR_ACCESS_KEY = "use_client_id_for_access_key";

    // The default value of the "use client uid for access key" option
    public static final boolean USE_CLIENT_ID_FOR_ACCESS_KEY_DEFAULT_VALUE = true;

    // The key used to save the server url in the SharedPreferences object
    public static final String KEY_URL_WA_SERVER = "url_wa_server";

    // The key used in the SharedPreferences object for the minimum supported version url
    public static final String KEY_URL_MIN_SUPP_VERSION = "url_min_supp_ver";

    /**
     * These defaults are the fallbacks when SharedPreferences hold no override. They change only
     * through the setters below.
     */
    private static String m_defServerUrl = "";

    private static String m_defSecureServerUrl = "";

    private static String m_defaultAccessKey = "";

    private static HashMap<String, String> m_languageMap;


    /**
     * A utility method which saves a given object in a location known only to this library.
     * @param object the object to save
     * @param fileName the name of the file in which to save the object
     */
    public static void saveObject(Object object, String fileName)
    {
        ObjectOutputStream output = null;
        try {
            File parentDir = WLHost.getInstance().getApplication().getDir("WLAppsManager", Context.MODE_PRIVATE);
            File file = new File(parentDir, fileName);
            output = new ObjectOutputStream( new FileOutputStream(file));
            output.writeObject(object);
            output.flush();
            output.close();
        }
        catch (Exception ex)
        {
            MCSLogger.log(MCSLogger.eDebug, TAG, "Error detected:", ex);
        }
        finally {
            if (output != null)
            {
                try {
                    output.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * A utility method which loads a given object from the previously saved object file.
     * @param fileName the name of the file from which to load the object
     * @param defaultObject the default object to use in case no object is saved in the file
     * @return the previously saved object or defaultObject
     */
    public static Object loadObject(String fileName, Object defaultObject)
    {
        ObjectInputStream input = null;
        try {
            File parentDir = WLHost.getInstance().getApplication().getDir("WLAppsManager", Context.MODE_PRIVATE);
            File file = new File(parentDir, fileName);
            input = new ObjectInputStream(new FileInputStream(file));
            Object loadedObj = input.readObject();
            if (loadedObj != null)
            {
                defaultObject = loadedObj;
            }
        }
        catch (Exception ex)
        {
            MCSLogger.log(MCSLogger.eDebug, TAG, "Warning, cannot restore object", ex);
        }
        finally {
            if (input != null)
            {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
        return defaultObject;
    }

    /**
     * The mkdirs() result is ignored, so callers cannot tell if the directory exists afterwards.
     */
    public static void createDirectory(File dir)
    {
        dir.mkdirs();
    }

    /**
     * Deletes depth-first, because File.delete() fails on a non-empty directory. A null argument
     * or a non-directory is ignored, and failed deletions are not reported.
     */
    public static void deleteDirectory(File dir)
    {
        if (dir != null && dir.isDirectory())
        {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteDirectory(file);
                    } else {
                        file.delete();
                    }
                }
            }
            dir.delete();
        }
    }

    /**
     * The resource is decoded as UTF-8 in 2048-char chunks. Returns null if the resource cannot be
     * opened or read.
     */
    public static String readResource(int resId)
    {
        String res = null;
        InputStream inputStream = null;
        try {
            inputStream = WLHost.getInstance().getApplication().getResources().openRawResource(resId);

            if (inputStream != null) {
                Writer writer = new StringWriter();

                char[] buffer = new char[2048];

                Reader reader = new BufferedReader(
                        new InputStreamReader(inputStream, "UTF-8")
                );

                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }

                reader.close();
                res = writer.toString();
            }
        } catch (Exception ex) {
            MCSLogger.log(MCSLogger.eDebug, TAG, "Error detected:", ex);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {

                }
            }
        }
        return res;
    }

    /**
     * Returns null when the MD5 algorithm is unavailable. A null data array throws
     * NullPointerException.
     */
    static byte[] calculateMD5(byte[] data){
        byte[] md5 = null;
        MessageDigest digest = null;

        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException exception) {
            MCSLogger.log(TAG, "Exception while getting digest", exception);
        }

        if(digest != null){
            digest.update(data, 0, data.length);
            md5 = digest.digest();
        }

        return md5;
    }

    /**
     * Backslash-escapes quotes, backslash and common control characters, so the result can sit
     * inside a single- or double-quoted JS string. Example: it's<newline> becomes it\'s\n. A null
     * str throws NullPointerException.
     */
    public static String escapeJavaScriptFunctionParameter(String str)
    {
        final char[] chars = str.toCharArray();
        final StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < chars.length; i++) {
            switch (chars[i]) {
                case '\"': stringBuilder.append("\\\""); break;
                case '\'': stringBuilder.append("\\\'"); break;
                case '\\': stringBuilder.append("\\\\"); break;
                case '\b': stringBuilder.append("\\b"); break;
                case '\f': stringBuilder.append("\\f"); break;
                case '\n': stringBuilder.append("\\n"); break;
                case '\r': stringBuilder.append("\\r"); break;
                case '\t': stringBuilder.append("\\t"); break;
                default:
                    stringBuilder.append(chars[i]);
                    break;
            }
        }
        return stringBuilder.toString();
    }

    /**
     * This method returns the default secure server URL.
     * @return the default secure server URL.
     */
    public static String getDefaultSecureServerUrl()
    {
        return m_defSecureServerUrl;
    }

    public static void setDefaultSecureServerUrl(String url)
    {
        m_defSecureServerUrl = url;
    }

    public static String getDefaultServerUrl()
    {
        return m_defServerUrl;
    }
    public static void setDefaultServerUrl(String url)
    {
        m_defServerUrl = url;
    }

    /**
     * This method returns the web apps server URL to use by default.
     * @return the web apps server URL to use by default.
     */
    public static String getWebAppsServerURL(SharedPreferences preferences, boolean useRegularConn)
    {
        if(preferences == null)
            preferences = PreferenceManager.getDefaultSharedPreferences(WEBLINK.getInstance().getContext());

        if (useRegularConn)
        {
            return preferences.getString(KEY_URL_WA_SERVER, m_defServerUrl);
        }
        return m_defSecureServerUrl;
    }

    /**
     * This method returns the default access key to use.
     * @return the default access key to use.
     */
    public static String getAccessKey(SharedPreferences preferences)
    {
        if(preferences == null)
            preferences = PreferenceManager.getDefaultSharedPreferences(WEBLINK.getInstance().getContext());

        return preferences.getString(KEY_ACCESS_KEY, m_defaultAccessKey);
    }




    /**
     * The map is built once under the class lock, and every caller gets the same shared mutable
     * map. It maps ISO 639 three-letter codes to two-letter ones, with both variants where two
     * exist (e.g. "cze" and "ces" both to "cs"). "fr-ca" maps to itself.
     */
    public synchronized static  HashMap<String, String> getLanguageMap()
    {
        if (m_languageMap == null)
        {
            m_languageMap = new HashMap<String, String>();
            m_languageMap.put("ara", "ar");
            m_languageMap.put("bul", "bg");
            m_languageMap.put("eng", "en");
            m_languageMap.put("spa", "es");
            m_languageMap.put("por", "pt");

            m_languageMap.put("zho", "zh");

            m_languageMap.put("fra", "fr");
            m_languageMap.put("fr-ca", "fr-ca");
            m_languageMap.put("cze", "cs");
            m_languageMap.put("ces", "cs");
            m_languageMap.put("deu", "de");
            m_languageMap.put("ger", "de");
            m_languageMap.put("heb", "he");
            m_languageMap.put("hun", "hu");
            m_languageMap.put("ind", "id");
            m_languageMap.put("ita", "it");
            m_languageMap.put("may", "ms");
            m_languageMap.put("msa", "ms");
            m_languageMap.put("pol", "pl");
            m_languageMap.put("rus", "ru");
            m_languageMap.put("tha", "th");
            m_languageMap.put("jpn", "ja");
        }

        return m_languageMap;
    }
}
