/*
 * Shows one of four preference screens, chosen by the launching intent's data URI string:
 * advanced, debug, AOA, or the basic screen for any other or missing URI. The advanced screen
 * wires confirmation dialogs to its clear_cache and clear_local_storage entries, and the debug
 * screen shows a warning toast. The basic screen fills in the app version and the Wi-Fi IPv4
 * address, and builds a keyboard list backed by the host service's keyboard manager. The URI
 * string is kept in a field so that onStop can recognise the debug screen and ask HostApp to
 * refresh debug features when it stops.
 */
package com.solrelio.wlhostappmultilaser;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.webkit.WebView;
import android.widget.Toast;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.service.interfaces.IWLKeyboardManager;
import com.solrelio.weblink.service.interfaces.IWLServicePrivate;
import com.solrelio.wlhostlib.WLHost;

public class SettingsActivity extends PreferenceActivity {

    private static final String TAG = "SettingsActivity";

    /**
     * Holds the launch URI as a string, or empty when the intent has no data. onStop compares it
     * with "debug_settings", so the chosen screen type is still known when the activity stops.
     */
    private String m_dataString = "";
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The whole URI string must match a screen key exactly. For example, data "aoa_settings"
        // selects the AOA screen, while a null URI or an unmatched string such as "aoa_settings/x"
        // falls through to the basic screen.
        Uri data = getIntent().getData();
        m_dataString = data != null ? data.toString() : "";
        if (data!= null && data.toString().equals("advaced_settings"))
        {
            addPreferencesFromResource(R.xml.advanced_settings);

            // findPreference only finds keys after addPreferencesFromResource has inflated the
            // XML, so this lookup must follow it.
            Preference pref = getPreferenceManager().findPreference("clear_cache");
            Preference.OnPreferenceClickListener listener = new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // A click only opens a confirmation dialog. The action runs solely on Yes; No
                    // passes a null listener, which just dismisses the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder.setTitle("WEBLINK Server");
                    builder.setMessage("Confirm clear cache ?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            clearCache();
                        }
                    });

                    builder.setNegativeButton("No", null);

                    builder.create().show();
                    // Returning true marks the click as handled by this listener.
                    return true;
                }
            };
            pref.setOnPreferenceClickListener(listener);

            // Uses the same confirm-then-act pattern as clear_cache, calling clearLocalStorage on
            // Yes.
            pref = getPreferenceManager().findPreference("clear_local_storage");
            listener = new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder.setTitle("WEBLINK Server");
                    builder.setMessage("Confirm clear local storage ?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            clearLocalStorage();
                        }
                    });

                    builder.setNegativeButton("No", null);

                    builder.create().show();
                    return true;
                }
            };
            pref.setOnPreferenceClickListener(listener);
        }
        else if (data!= null && data.toString().equals("debug_settings"))
        {
            addPreferencesFromResource(R.xml.debug_settings);
            // Shown each time the activity is created with the debug screen.
            Toast.makeText(this,
                    "These settings are intended for special case use only and must be setup properly to avoid graphical issues! Enable at your own risk.",
                    Toast.LENGTH_SHORT).show();
        }
        else if (data!= null && data.toString().equals("aoa_settings"))
        {
            addPreferencesFromResource(R.xml.aoa_settings);
        }
        else
        {
            // Default branch, also taken when the intent carries no data.
            addPreferencesFromResource(R.xml.basic_settings);

            Preference version = getPreferenceManager().findPreference("version");
            Preference server_address = getPreferenceManager().findPreference("server_address");

            // Stays empty if the package lookup fails, so the version summary shows blank instead
            // of aborting creation.
            String strVersion = "";
            try
            {
                PackageInfo pi= getPackageManager().getPackageInfo(getPackageName(), 0);
                strVersion = pi.versionName;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                MCSLogger.log(MCSLogger.eError, TAG, "Could not retrieve version info", e);
            }
            version.setSummary(strVersion);
            server_address.setSummary(getIpAddr());

            // Runs after inflation because it may remove the keyboard entry from the
            // basic_settings category inflated above.
            setupKeyboardPrefs();
        }
    }

    @Override
    public void onStop() {
        // Constant-first equals, so it works for any stored string. Debug feature changes are
        // applied when the debug screen stops, before super.onStop.
        if ("debug_settings".equals(m_dataString))
        {
            HostApp.instance().updateDebugFeatures();
        }
        super.onStop();
    }

    @SuppressLint("DefaultLocale")
    private String getIpAddr() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);


        WifiInfo wifiInfo = wifiManager.getConnectionInfo();



        // WifiInfo packs the IPv4 address low byte first, so the lowest byte is printed first. For
        // example, ipAddr 0x0101A8C0 formats as 192.168.1.1.
        int ipAddr = wifiInfo.getIpAddress();

        return String.format(
                "%d.%d.%d.%d",

                (ipAddr & 0xff),

                (ipAddr >> 8 & 0xff),

                (ipAddr >> 16 & 0xff),

                (ipAddr >> 24 & 0xff));
    }

    private void clearCache() {
        getContentResolver();
        // A throwaway WebView on the application context. clearCache(true) also deletes disk
        // files, and the WebView cache is per application, so this affects every WebView in the
        // app.
        WebView webview = new WebView(WLHost.getInstance().getApplication());
        webview.clearCache(true);
    }

    private void clearLocalStorage() 
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
        builder.setTitle("WEBLINK Server");
        builder.setMessage("Not implemented yet");
        builder.setPositiveButton("OK", null);

        builder.setCancelable(true);
        builder.create().show();

    }
    
    /**
     * Fills the curent_keyboard list from the host service's keyboard manager, or removes that
     * entry from the screen when it can't be filled.
     */
    private void setupKeyboardPrefs() {
        // validate inputs
        final ListPreference listPref = (ListPreference) findPreference("curent_keyboard");
        PreferenceCategory basicSettingsCategory = (PreferenceCategory) findPreference("basic_settings");
        // Both preferences must exist in the inflated XML. If either is missing, the method
        // returns without changing anything.
        if (listPref == null
                || basicSettingsCategory == null) {
            return;
        }

        // Stays false on any path that doesn't finish setup: no service, no manager, a null or
        // empty ID list, or any exception. The list preference is then removed.
        boolean bSetupOK = false;
        try {
            IWLKeyboardManager kbdManager = null;
            HostApp app = (HostApp) WLHost.getInstance().getApplication();
            IWLServicePrivate servicePrivate = app.getServicePrivate();
            if (servicePrivate != null)
                kbdManager = servicePrivate.getKeyboardManager();

            if (kbdManager != null) {
                String[] registeredKeyboards = kbdManager.getRegisteredKeyboardIDs();
                String currentKeyboard = kbdManager.getCurrentKeyboard();

                if (registeredKeyboards != null && registeredKeyboards.length > 0) {
                    // Names are parallel to the IDs, so entry i shows getKeyboardName(ids[i]) and
                    // stores ids[i] as its value.
                    String[] vals = new String[registeredKeyboards.length];
                    for (int i = 0; i < registeredKeyboards.length; ++i) {
                        vals[i] = kbdManager.getKeyboardName(registeredKeyboards[i]);
                    }

                    listPref.setEntries(vals);
                    listPref.setEntryValues(registeredKeyboards);

                    if (currentKeyboard != null) {
                        listPref.setSummary(kbdManager.getKeyboardName(currentKeyboard));
                    }

                    // A final copy, so that the anonymous listener can capture the manager.
                    final IWLKeyboardManager fKbdManager = kbdManager;
                    listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // Returning false, when the manager rejects the ID or throws, tells
                            // the preference framework not to persist the new value. This keeps
                            // the stored choice matching the service.
                            boolean bModified = false;
                            try {
                                String currentKeyboardId = (String) newValue;
                                if (fKbdManager.setCurrentKeyboard(currentKeyboardId)) {
                                    // update the list and summary
                                    listPref.setSummary(fKbdManager.getKeyboardName(currentKeyboardId));
                                    bModified = true;
                                }
                            } catch (Exception e) {
                            }

                            return bModified;
                        }
                    });
                    bSetupOK = true;
                }
            }
        } catch (Exception e) {
        }

        if (!bSetupOK) {
            basicSettingsCategory.removePreference(listPref);
        }
    }
}
