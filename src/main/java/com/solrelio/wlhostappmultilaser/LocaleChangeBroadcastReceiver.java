/*
 * Copies the OS locale into the "language" preference and matches the keyboard to it, either on a
 * broadcast or through a direct call to syncronizeLanguageWithOSLocale. setLanguage tries the full
 * tag, then the ISO3 map, then the raw code, then "eng", and stores the result in lower case.
 * setKeyboard reaches the keyboard manager through HostApp's private service and maps ISO3 codes
 * to keyboard IDs. It restores the saved keyboard if the service has none, then switches to the
 * locale's keyboard when allowed. HostApp is notified last.
 */
package com.solrelio.wlhostappmultilaser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.solrelio.weblink.service.interfaces.IWLKeyboardManager;
import com.solrelio.weblink.service.interfaces.IWLServicePrivate;
import com.solrelio.wlhostlib.WLHost;
import com.solrelio.wlhostlib.WLHostUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class LocaleChangeBroadcastReceiver extends BroadcastReceiver {
    private static final String DEFAULT_LOCALE = "eng";

    @Override
    public void onReceive(Context context, Intent intent) {
        syncronizeLanguageWithOSLocale(context);
    }

    public static void syncronizeLanguageWithOSLocale(Context context) {
        String iso3Language = Locale.getDefault().getISO3Language(); // language code in this format: "eng"
        String languageTag = null;

        // toLanguageTag needs API 21; on older versions the tag stays null and setLanguage relies
        // on the ISO3 code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            languageTag = Locale.getDefault().toLanguageTag(); // language code in this format: "en-US"
        }

        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);

        setLanguage(iso3Language, languageTag, sharedPrefs, context);
        setKeyboard(iso3Language, sharedPrefs);

        HostApp.instance().onLocaleChanged();
    }

    /**
     * If two keyboards report the same ISO3 code, the ID listed later wins.
     */
    private static Map<String, String> prepareISO3CodeToIDMap(IWLKeyboardManager keyboadManager) throws RemoteException {
        String[] keyboardsIDs = keyboadManager.getRegisteredKeyboardIDs();
        Map<String, String> iso3ToKeyboardID = new HashMap<>();
        for (String id : keyboardsIDs) {
            String iso3 = keyboadManager.getKeyboardISO3Code(id);
            iso3ToKeyboardID.put(iso3, id);
        }
        return iso3ToKeyboardID;
    }

    private static void setKeyboard(String iso3Language, SharedPreferences sharedPrefs) {
        try {

            // Set a keyboard if the service doesn't have one
            HostApp app = (HostApp)WLHost.getInstance().getApplication();
            IWLServicePrivate servicePrivate = app.getServicePrivate();
            IWLKeyboardManager keyboardManager = null;
            if (servicePrivate != null) {
               keyboardManager =  servicePrivate.getKeyboardManager();
            }

            // Without the service or its keyboard manager, the keyboard is left untouched.
            if (keyboardManager == null) return;

            Map<String, String> iso3ToKeyboardID = prepareISO3CodeToIDMap(keyboardManager);

            // Unmatched locales fall back to "eng"; localeKeyboardID is still null if no keyboard
            // reports "eng".
            if (!iso3ToKeyboardID.containsKey(iso3Language)) {
                iso3Language = DEFAULT_LOCALE;
            }

            boolean currentKeyboardChanged = false;
            String keyboardID = sharedPrefs.getString("curent_keyboard", "defaultID");
            String keyboardIDOnServiceSide = keyboardManager.getCurrentKeyboard();
            // The saved keyboard is restored only when the service has none and either the
            // preference holds a non-default ID or a client-side keyboard exists.
            if ((keyboardIDOnServiceSide == null) && ((keyboardID.compareTo("defaultID") != 0) || keyboardManager.hasClientSideKeyboard())) {
                keyboardManager.setCurrentKeyboard(keyboardID);
                currentKeyboardChanged = true;
            }

            String localeKeyboardID = iso3ToKeyboardID.get(iso3Language);
            String currentKeyboardID = keyboardManager.getCurrentKeyboard();
            // && binds tighter than ||, so following is allowed when the current keyboard is
            // "defaultID" or when no client-side keyboard exists.
            boolean mayFollowLocale = currentKeyboardID != null && keyboardManager.getCurrentKeyboard().equals("defaultID") ||
                                             !keyboardManager.hasClientSideKeyboard();
            boolean currentMatchesLocale = (currentKeyboardID != null && currentKeyboardID.equals(localeKeyboardID));
            // The only skip is when a restore just happened and already matches the locale
            // keyboard; otherwise the locale keyboard is set.
            if (mayFollowLocale && (!currentMatchesLocale || !currentKeyboardChanged)) {
                keyboardManager.setCurrentKeyboard(localeKeyboardID);

                // change the preferences keyboard too.
                sharedPrefs.edit().putString("curent_keyboard", localeKeyboardID).commit();
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    //set language using map of pairs of iso-3 language
    //codes with getLanguageTag of the Locale class
    private static void setLanguage(String iso3Language, String languageTag, SharedPreferences sharedPrefs, Context context) {

        String language = iso3Language;

        Set<String> languages  = new HashSet<>();
        HashMap<String, String> languageMap = WLHostUtils.getLanguageMap();

        // Get all supported languages defined in the resources
        String[] supportedLanguageList = context.getResources().getStringArray(R.array.entryvalues_language);
        // Supported values are lower-cased so the tag comparison ignores case, e.g. "en-US"
        // matches "en-us".
        for(String lang: supportedLanguageList){
            if(lang != null)
                languages.add(lang.toLowerCase());
        }

        if(languageTag != null && languages.contains(languageTag.toLowerCase()))
        {
            language = languageTag;
        }
        else if(languageMap.containsKey(iso3Language))
        {
            language = languageMap.get(iso3Language);
        }
        else if(!languages.contains(language.toLowerCase()))
        {
           // For example, an ISO3 code found neither in the map nor in the supported list becomes
           // "eng".
           language = DEFAULT_LOCALE;
        }

        sharedPrefs.edit().putString("language", language.toLowerCase()).commit();
    }
}
