/*
 * Hosts the app's single screen: an EULA WebView shown until the current agreement's hash has been
 * accepted, then four tab fragments switched by bottom buttons. Once the EULA is accepted, it
 * requests permissions and starts backend queries. Each query runs on a worker thread. It first
 * fetches a minimum-version JSON, then configures the app manager with the stored server URL and
 * access key, throttled to once per hour unless settings changed. The static m_isQueringHomePage
 * flag, locked on MainActivity.class, keeps queries from overlapping and blocks tab touches
 * meanwhile. Local connect/disconnect broadcasts drive onConnectionStatusChanged, which can derive
 * a new access key from the client's identity. The activity also serves as the permission UI for
 * WLPermissionManager.
 */
package com.solrelio.wlhostappmultilaser;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.plugininterfaceslib.interfaces.EBackendError;
import com.solrelio.plugininterfaceslib.interfaces.IWLAppManagerNotification;
import com.solrelio.weblink.core.WLClientFeatures;
import com.solrelio.weblink.core.authentication.DeviceIdentity;
import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.weblink.service.interfaces.IWLServicePrivate;
import com.solrelio.weblink.utils.WLActivityUtils;
import com.solrelio.weblinkmultilaser.service.Utils;
import com.solrelio.wlhostappmultilaser.accessibility.WLAccessibilityNoTouchService;
import com.solrelio.wlhostappmultilaser.accessibility.WLAccessibilityTouchService;
import com.solrelio.wlhostappmultilaser.analytics.AnalyticsManager;
import com.solrelio.wlhostappmultilaser.mirroring.WLNotificationListenerService;
import com.solrelio.wlhostlib.VoiceRecognition;
import com.solrelio.wlhostlib.WLAppManager;
import com.solrelio.wlhostlib.WLHost;
import com.solrelio.wlhostlib.WLHostUtils;
import com.solrelio.wlhostlib.WLPermissionManager;
import com.solrelio.wlhostlib.WLWebChromeClient;
import com.solrelio.wlhostlib.WLWebViewWrapper;
import com.solrelio.wlhostlib.WLWebviewManager;
import com.solrelio.wlhostlib.mirroring.WLHostAppMirroringManager;
import com.solrelio.wlhostlib.plugins.IdentityPlugin;
import com.solrelio.wlhostlib.plugins.MediaDBWrapper;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves three callback roles: app-manager loading notifications that update the home fragment,
 * EULA bridge callbacks from the WebView, and the dialogs and system requests WLPermissionManager
 * asks for.
 */
public class MainActivity extends Activity implements IWLAppManagerNotification, JSBridgeEULA.EULANotification, ActivityCompat.OnRequestPermissionsResultCallback, WLPermissionManager.IPermissionUIHandler
{
    private static final String TAG = "MainActivity";

    /**
     * Read once when the class loads. WLWebViewClient later runs it in each EULA page after
     * "javascript: ".
     */
    private static final String INJECT_WEBLINK = WLHostUtils.readResource(R.raw.weblink_inject);

    /**
     * Preference keys shared with the settings screens. A change to KEY_URL_WA_SERVER or
     * KEY_ACCESS_KEY marks the backend as changed through m_preferenceChangeListener.
     */
    public static final String KEY_URL_WA_SERVER = "url_wa_server";
    public static final String KEY_ACCESS_KEY = "access_key";
    /**
     * Server URL and access key from the last query that reached setup.
     * queryHomePageAndApplications compares them with the current values to decide whether to
     * bypass the one-hour limit.
     */
    public static final String KEY_LAST_URL_WA_SERVER = "last_url_wa_server";
    public static final String KEY_LAST_ACCESS_KEY = "last_access_key";
    /**
     * Time in milliseconds of the last query whose version fetch succeeded, compared against
     * MIN_LAST_QUERY_TIMEOUT.
     */
    public static final String KEY_ACCESS_KEY_LAST_QUERY = "access_key_last_query";
    public static final String KEY_VIDEO_MUX_OFFSET = "video_mux_offset";
    public static final String KEY_CURRENT_KEYBOARD = "curent_keyboard";
    /**
     * Stored values are looked up by this exact string, so any change to its characters loses the
     * stored acceptance flag.
     */
    public static final String KEY_IS_EULA_ACCEPTED = "ïs_eula_accepted";
    /**
     * SHA-256 of the EULA asset the user last accepted. acceptEULA compares it with the hash of
     * the asset now bundled.
     */
    public static final String KEY_EULA_SHA_256 = "eula_sha_256";
    public static final String KEY_VOICE_RECOGNITION = "voice_recognition";
    public static final String KEY_AUDIO_PREROLL = "audio_preroll";
    public static final String KEY_ENABLE_DEBUG = "enable_debugging";
    public static final String KEY_SHOW_LOADING = "enable_loading_animation";
    public static final String KEY_ENABLE_LOGGING = "enable_logging";
    public static final String KEY_ENABLE_WIFI_BROADCASTING = "enable_wifi_broadcasting";
    public static final String KEY_ENABLE_WIFI_DIRECT = "enable_wifi_direct";
    public static final String KEY_ENABLE_KILLSWITCH = "enable_killswitch";
    public static final String KEY_ENABLE_PMT = "enable_pmt";
    /**
     * True by default, as read in getMinVersionUrl. While it is true, the URL stored under
     * KEY_URL_MIN_SUPP_VERSION is ignored.
     */
    public static final String KEY_ENABLE_DEFAULT_MIN_VERSION_URL = "enable_default_min_version_url";
    public static final String KEY_URL_MIN_SUPP_VERSION = "url_min_supp_ver";
    /**
     * Last minimum version received from the server, stored in VersionInfo.toString form and read
     * back when the server cannot be reached.
     */
    public static final String KEY_MIN_VERSION_LAST_RECEIVED = "min_version_last_received";

    /**
     * Set by the checkbox in the autostart dialog. Once it is true, requestAutoStartPermission
     * returns before building the dialog.
     */
    public static final String KEY_AUTO_START_PERMISSION_CHECKBOX = "auto_start_permission_checkbox";

    /**
     * Written from CheckMinVersion and the query thread. It is true when the server's minimum
     * version is above this app's built-in "1.0.10".
     */
    public static boolean m_isHostAppOutdated = false;

    private WLHostAppMirroringManager m_appMirroringManager;
    
    /**
     * One request code for batch runtime requests from requestBasicPermissions.
     * onRequestPermissionsResult maps each permission in such a batch back to its own internal
     * code by name.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 1996;


    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null outside that span.
     */
    private static MainActivity ms_instance = null;

    public static MainActivity getInstance() {
        return ms_instance;
    }

    /**
     * Internal codes registered with WLPermissionManager. They double as Android request codes, so
     * results arrive in onActivityResult or onRequestPermissionsResult and are forwarded under the
     * same number.
     */
    private static final int REQUEST_CAST_OVERLAY_PERMISSION = 6552;
    private static final int REQUEST_OVERLAY_PERMISSION = 6553;
    private static final int REQUEST_ACCESSIBILITY_PERMISSION = 6554;
    private static final int ACCESS_FINE_LOCATION_PERMISSION_CODE = 6555;
    private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_CODE = 6556;
    private static final int READ_CALENDAR_PERMISSION_CODE = 6557;
    private static final int GET_ACCOUNTS_PERMISSION_CODE = 6558;
    private static final int READ_NOTIFICATIONS_PERMISSION_CODE = 6559;

    /**
     * Compared with Build.VERSION.SDK_INT in onConnectionStatusChanged to choose the relaunch and
     * delayed-permission steps.
     */
    private static final int ANDROID_OREO = 26;
    private static final int ANDROID_PIE = 28;
    
    /**
     * Reassigned in onCreate and set to null when the EULA is declined. onDestroy checks for null
     * for that reason.
     */
    private WLHost m_host = WLHost.getInstance();
    /**
     * Limits the location-granted broadcast in onResume to the first resume after the grant, per
     * activity instance.
     */
    private boolean m_locationPermisionIsOn = false;
    /**
     * Limits the relaunch of this activity on connect to once per activity instance.
     */
    private boolean mAndroidOreoPresentationHackActivatedOnce = false;
    
    /**
     * Indexed by tab number: 0 home, 1 accounts, APPS_TAB_NO apps and SETTINGS_TAB_NO settings,
     * the same order as m_bottomButtons.
     */
    private Fragment[] m_fragments = new Fragment[4];
    VehicleDataPlaybackFragment m_vehicleDataPlaybackFragment;
    

    private WebView m_webViewEULA;

    /**
     * Static, and read and written only under a lock on MainActivity.class. It is set when a query
     * starts and cleared on each early exit of the query thread, or by onAppsChanged after backend
     * setup.
     */
    private static boolean m_isQueringHomePage = false;

    /**
     * 60 × 60 × 1000 = 3,600,000 ms. A query with the same key and server inside this window is
     * skipped unless forced.
     */
    public static final long MIN_LAST_QUERY_TIMEOUT = 60l * 60l * 1000l; // one
                                                                         // hour

    private boolean m_isEULAAccepted = false;
    /**
     * True when no hash is stored, the current hash cannot be computed, or the two differ.
     */
    private boolean m_isEULAChanged = false;
    private EditText m_textDummy;

    protected static final int APPS_TAB_NO = 2;
    protected static final int SETTINGS_TAB_NO = 3;
    protected HostApp m_hostApp;

    /**
     * Set by the preference listener or the identity callback. It is consumed by
     * checkAppsBackendChanged, which activateTab calls when the user leaves the settings tab.
     */
    private boolean m_appsBackendChanged;
    /**
     * Set by onAppDisabilityChanged. activateTab saves the apps list again and clears it when the
     * user leaves the apps tab.
     */
    private boolean m_appsDisabilityChanged;
    private SharedPreferences m_preferences;
    private boolean m_connected;
    /**
     * Read with a default of true in onCreate and kept current by the preference listener.
     */
    private boolean m_useClientIdForAccessKey;

    /**
     * Static map of permission request codes whose explanation dialog is on screen. Only the keys
     * are used: they stop a second dialog for the same code.
     */
    private static Map<Integer, Boolean> s_visiblePopups = new HashMap<>();

    private View m_bottomButtons[];
    /**
     * Starts at 0 by field default, matching the home fragment placed first in onCreate.
     */
    private int m_activeTab;

    /**
     * Registered in onResume and unregistered in onPause, so it acts only while the activity is in
     * the foreground.
     */
    private BroadcastReceiver m_usbDetachedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            boolean enableKillSwitch = m_preferences.getBoolean(KEY_ENABLE_KILLSWITCH, false);
            MCSLogger.log(MCSLogger.eDebug, "===>", "===> m_usbDetachedReceiver onReceive(): " + enableKillSwitch);

            // With the kill switch on, a detached accessory relaunches this activity with
            // CLEAR_TOP and the kill-switch extra. onNewIntent then stops the service, finishes
            // and kills the process.
            if (enableKillSwitch && UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action))
            {
                Intent killSwitchIntent = new Intent(getApplicationContext(), MainActivity.class);
                killSwitchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                killSwitchIntent.putExtra(KEY_ENABLE_KILLSWITCH, true);
                startActivity(killSwitchIntent);
            }

        }
    };
    /**
     * Registered for the connectivity action in onResume, so it only reacts while resumed.
     */
    private BroadcastReceiver m_connectivityChangeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION))
            {
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                NetworkInfo otherNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);

                // Requeries only when the reported network is connected and the apps came from
                // cache. forceQuery is false, so the one-hour limit still applies.
                if (networkInfo != null && networkInfo.isConnected())
                {
                    boolean areAppsLoaded = m_host.getAppManager().isLoadedFromCache();
                    if (areAppsLoaded)
                    {
                        queryHomePageAndApplications(false);
                    }
                }
                MCSLogger.log(MCSLogger.eDebug, TAG, "onReceive(): mNetworkInfo=" + networkInfo + " mOtherNetworkInfo = "
                                + (otherNetworkInfo == null ? "[none]" : otherNetworkInfo + " noConn=" + noConnectivity));
            }
        }
    };

    /**
     * Fires for changes in the default shared preferences while registered, that is between
     * onCreate and onDestroy.
     */
    private final OnSharedPreferenceChangeListener m_preferenceChangeListener = new OnSharedPreferenceChangeListener()
    {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            // A null key is all preferences cleared at once (EULA declined): nothing to follow.
            if (key == null)
            {
                return;
            }
            // Only records the change. The query runs when the user leaves the settings tab or
            // when checkAppsBackendChanged is called.
            if (key.equals(KEY_URL_WA_SERVER) || key.equals(KEY_ACCESS_KEY))
            {
                m_appsBackendChanged = true;
            }
            else if (key.equals(KEY_ENABLE_DEBUG))
            {
                enableDebugging();
            }
            else if (key.equals(KEY_SHOW_LOADING))
            {
                enableShowLoading();
            }
            else if (key.equals(KEY_ENABLE_KILLSWITCH))
            {
            }
            else if (key.equals("display_mode"))
            {
            }
            else if (key.equals(KEY_ENABLE_PMT))
            {
                // The PMT setting only takes effect on the next connection, so the user is merely
                // told to reconnect.
                Toast.makeText(MainActivity.this,getString(R.string.reconnect_for_change), Toast.LENGTH_LONG).show();
            }
            else if (key.equals("animation_mode"))
            {
                // A missing value is passed on as "".
                String newState = m_preferences.getString("animation_mode", "");
                m_host.getAppManager().setAnimationMode(newState);
            }
            else if (key.equals("language"))
            {
                String newLanguage = m_preferences.getString("language", "");
                m_host.getAppManager().setLanguage(newLanguage);
            }
            else if (key.equals("use_client_id_for_access_key"))
            {
                // Default true matches the read in onCreate.
                m_useClientIdForAccessKey = m_preferences.getBoolean("use_client_id_for_access_key", true);
            }
        }

    };

    /**
     * Declares every permission to WLPermissionManager before anything requests them; onCreate
     * calls it ahead of onEULAAccepted's requestRequiredPermissions. Settings-screen permissions
     * carry an intent, a code and a predicate the manager calls to test the grant. Runtime
     * permissions are named by their Manifest string.
     */
    private void registerPermissions()
    {
        WLPermissionManager pm = WLPermissionManager.getInstance();

        // The same overlay-settings intent backs one required and one optional entry. Their
        // different codes let requestExtPermission show a different explanation for each.
        Intent settingsActivityIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));


        pm.addRequiredPermission(settingsActivityIntent, REQUEST_OVERLAY_PERMISSION, new WLPermissionManager.IPredicate() {
            public boolean test(Context context) {
                // Before Android M drawing overlays needed no runtime grant, so the predicate
                // reports it as granted.
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    return Settings.canDrawOverlays(context);
                }
                return true;
            }
        });
        pm.addOptionalPermission(settingsActivityIntent, REQUEST_CAST_OVERLAY_PERMISSION, new WLPermissionManager.IPredicate() {
            public boolean test(Context context) {
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    return Settings.canDrawOverlays(context);
                }
                return true;
            }
        }, false, false);
        // Accessibility is registered only on Android N and later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent accessibilityActivityIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            pm.addOptionalPermission(accessibilityActivityIntent, REQUEST_ACCESSIBILITY_PERMISSION, new WLPermissionManager.IPredicate() {
                @Override
                public boolean test(Context context) {
                    // Built anew at each test, so the check follows the currently connected
                    // client. With no remote pointing device the touch service must be enabled;
                    // otherwise the no-touch service must be.
                    WLClientFeatures clientFeatures = new WLClientFeatures(WEBLINK.getInstanceInternal().getClientFeaturesString(), WEBLINK.getInstanceInternal().getClientFeatures());
                    if (clientFeatures.getRemotePointingDeviceCapability() == WLClientFeatures.WLRemotePointingDeviceCapability.NO_REMOTE_POINTING_DEVICE) {
                        return WLAccessibilityTouchService.isServiceEnabled(context);
                    }
                    return WLAccessibilityNoTouchService.isServiceEnabled(context);
                }
            }, false, true);
        }
        Intent notificationSettingsIntent =(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) ? new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS) :
                                                                                                                                  new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);

        // Granted when WLNotificationListenerService reports itself enabled.
        pm.addOptionalPermission(notificationSettingsIntent, READ_NOTIFICATIONS_PERMISSION_CODE, new WLPermissionManager.IPredicate() {
            @Override
            public boolean test(Context context) {
                return WLNotificationListenerService.isServiceEnabled(context);
            }
        }, false, false);

        // The codes here come back in requestBasicPermissionWithExplanation, to choose dialog
        // text, and in the batch mapping of onRequestPermissionsResult.
        pm.addRequiredPermission(Manifest.permission.ACCESS_FINE_LOCATION, ACCESS_FINE_LOCATION_PERMISSION_CODE);
        pm.addRequiredPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE_PERMISSION_CODE);
        pm.addRequiredPermission(Manifest.permission.READ_CALENDAR, READ_CALENDAR_PERMISSION_CODE);
        pm.addRequiredPermission(Manifest.permission.GET_ACCOUNTS, GET_ACCOUNTS_PERMISSION_CODE);
    }

    /**
     * Reached from JSBridgeEULA through the WebView's JavaScript interface, whose calls arrive off
     * the UI thread. The work is posted to the UI thread because onEULAAccepted touches the
     * WebView.
     */
    @Override
    public void onUserAccepptedEULA()
    {
        runOnUiThread(new Runnable() {
            
            @Override
            public void run()
            {
                onEULAAccepted();    
            }
        });
        
    }

    /**
     * Called directly because onEULADeclined posts its own UI work.
     */
    @Override
    public void onUserDeclinedEULA()
    {
        onEULADeclined();
    }

    /**
     * The order matters: the permission handler and registrations come first, then preferences and
     * listeners, tabs and fragments, receivers and the version check. acceptEULA runs last; it
     * either continues straight into the accepted path or shows the EULA and waits for the bridge.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AnalyticsManager.getInstance().init(MainActivity.this);

        WLPermissionManager.getInstance().setPermissionUIHandler(this);

        registerPermissions();


        m_host = WLHost.getInstance();

        ms_instance = this;

        // The application object must be a HostApp, or this cast throws.
        m_hostApp = (HostApp) getApplicationContext();
        m_hostApp.setCurrentActivity(this);

        // Updates the security provider through Google Play services. A repairable failure shows
        // Play's error dialog; an unavailable one is only logged, and startup continues.
        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            GooglePlayServicesUtil.getErrorDialog(e.getConnectionStatusCode(),
                    this, 0).show();
        } catch (GooglePlayServicesNotAvailableException e) {
            MCSLogger.log(MCSLogger.eError, TAG, "Google Play Services not available.", e);
        }
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_main);

        Window wnd =  getWindow();
        
        // Fullscreen with the action bar hidden. The layout request makes the window apply the new
        // flags.
        wnd.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        wnd.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getActionBar().hide();
        wnd.getDecorView().requestLayout();

        // From here on, app-manager loading events reach the on*Loading and onApps* callbacks
        // below.
        m_host.getAppManager().registerNotification(this);

        // Initial connection state; later changes arrive through m_connectedReceiver and
        // m_disconnectedReceiver.
        m_connected = WEBLINK.getInstance().isConnectedToClient();

        m_preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // With readAgain false, defaults from each XML are written only on first use. They must be
        // in place before the getBoolean reads below.
        PreferenceManager.setDefaultValues(this, R.xml.basic_settings, false);
        PreferenceManager.setDefaultValues(this, R.xml.advanced_settings, false);
        PreferenceManager.setDefaultValues(this, R.xml.aoa_settings, false);
        m_preferences.registerOnSharedPreferenceChangeListener(m_preferenceChangeListener);
        m_useClientIdForAccessKey = m_preferences.getBoolean("use_client_id_for_access_key", true);

        // Voice recognition starts disabled for this activity.
        VoiceRecognition.getInstance().setIsVoiceRecognitionEnabled(false);

        m_bottomButtons = new View[4];
        m_bottomButtons[0] = findViewById(R.id.btnHome);
        m_bottomButtons[1] = findViewById(R.id.btnAccounts);
        m_bottomButtons[2] = findViewById(R.id.btnApps);
        m_bottomButtons[3] = findViewById(R.id.btnSettings);

        // Each button activates its own tab on ACTION_DOWN, with the index captured as a final
        // copy. The touch is swallowed while a query runs, so tabs cannot change mid-query.
        for (int i = 0; i < m_bottomButtons.length; i++)
        {
            final int index = i;
            m_bottomButtons[i].setOnTouchListener(new View.OnTouchListener() {

                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View v, MotionEvent event)
                {
                    // Same class lock that guards m_isQueringHomePage in
                    // queryHomePageAndApplications and onAppsChanged.
                    synchronized (MainActivity.class)
                    {
                        if (m_isQueringHomePage)
                        {
                            return true;
                        }
                    }

                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        activateTab(index, false);
                    }

                    // Every touch is consumed, so the buttons never receive ordinary click
                    // handling.
                    return true;
                }
            });
        }
        
        // Shared with the settings fragment below.
        m_vehicleDataPlaybackFragment = new VehicleDataPlaybackFragment();
     

        
        m_fragments[0] = new HomeFragment();
        m_fragments[1] = new AccountsFragment();  
        AppsFragment appsFragment = new AppsFragment();
        appsFragment.setCategory(null);
        m_fragments[2] = appsFragment;   
        SettingsFragment settingsFragment = new SettingsFragment();
        settingsFragment.setVehicleDataPlaybackFragment(m_vehicleDataPlaybackFragment);
        m_fragments[3] = settingsFragment;
        
        // Home is placed first. With m_activeTab already 0, activateTab(0, false) then only
        // highlights the home button and does not replace the fragment.
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, m_fragments[0]).commit();
        activateTab(0, false);

        m_textDummy = (EditText) findViewById(R.id.editTextDummy); // hidden
                                                                   // EditText
                                                                   // for
                                                                   // keyboard
                                                                   // input

        
        m_webViewEULA = (WebView) findViewById(R.id.webViewEULA);

        // Sets a process-wide cookie store for HttpURLConnection, which checkSupportedVersion
        // uses. A store set before, by an earlier activity or the host plugin, keeps its cookies.
        if (!(CookieHandler.getDefault() instanceof CookieManager))
            CookieHandler.setDefault(new CookieManager());

        // The hidden EditText is handed to the webview manager as its text editor.
        m_host.getWebviewManager().setTextEditor(m_textDummy);
        m_host.getWebviewManager().onHostActivityCreate(this);

        // The connect and disconnect receivers compare event timestamps so that an older event
        // cannot undo a newer one.
        LocalBroadcastManager.getInstance(this).registerReceiver(m_connectedReceiver,
                new IntentFilter("on_client_connected"));
        LocalBroadcastManager.getInstance(this).registerReceiver(m_disconnectedReceiver,
                new IntentFilter("on_client_disconnected"));

        // Seeds the stored URL on first run. getMinVersionUrl uses it only when
        // KEY_ENABLE_DEFAULT_MIN_VERSION_URL is switched off.
        if (m_preferences.getString(MainActivity.KEY_URL_MIN_SUPP_VERSION, null) == null)
        {
            m_preferences.edit().putString(MainActivity.KEY_URL_MIN_SUPP_VERSION, getString(R.string.url_min_version_dev)).apply();
        }

        // The version fetch does network I/O, so it runs on an AsyncTask. It needs m_preferences,
        // which is set above.
        new CheckMinVersion().execute();

        m_appMirroringManager = WLHost.getInstance().getAppMirroringManager();
        m_appMirroringManager.setMainActivity(this);
        // Both methods read m_preferences and so must follow its assignment.
        enableDebugging();
        
        enableShowLoading();

        // Show warning if speech recognition is not available on device.
        if (!SpeechRecognizer.isRecognitionAvailable(WEBLINK.getInstance().getContext()))
        {
            Toast.makeText(this, getString(R.string.speech_recognition_not_available), Toast.LENGTH_LONG).show();
        }

        // Consumes only a granted storage request, which starts the media database and returns
        // true. Every other result returns false.
        WLPermissionManager.getInstance().registerPermissionResultReceiver(new WLPermissionManager.IPermissionResultReceiver() {
            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public boolean onPermissionResult(int requestCode, int resultCode, Intent data) {
                if (requestCode == WRITE_EXTERNAL_STORAGE_PERMISSION_CODE && resultCode == PackageManager.PERMISSION_GRANTED) {
                    MediaDBWrapper.instance.init();

                    return true;
                }

                return false;
            }
        });

        // True only when the stored hash matches the bundled EULA and the accepted flag is set.
        // The current connection state is then applied at once; otherwise the EULA is shown and
        // onEULAAccepted runs later through the bridge.
        if (acceptEULA())
        {
            onEULAAccepted();
            onConnectionStatusChanged(HostApp.instance().isConnected());
        }
        
        MCSLogger.log(TAG, "onCreate - done");
    }

    /**
     * Continues after acceptance, either from onCreate or through the bridge. It requests required
     * permissions, blanks the EULA view, stores the flag and hash, notifies HostApp, runs the
     * first query if setup has never started, and handles an accessory-attach launch intent.
     */
    private void onEULAAccepted()
    {
        
        
        WLPermissionManager.getInstance().requestRequiredPermissions();
        
        if (m_webViewEULA != null)
        {
            m_webViewEULA.setVisibility(View.INVISIBLE);
            
            // Stopping and loading about:blank unloads the EULA page and its script bridge.
            m_webViewEULA.stopLoading();
            m_webViewEULA.loadUrl("about:blank");
        }

        if (m_preferences != null)
        {
            m_preferences.edit().putBoolean(KEY_IS_EULA_ACCEPTED, true).apply();
            // acceptEULA compares this hash at the next start. A changed EULA asset yields a
            // different hash, and the agreement is shown again.
            m_preferences.edit().putString(KEY_EULA_SHA_256, getCurrentEulaHash()).apply();
        }

        m_isEULAAccepted = true;
        
        HostApp.instance().onEULAAceepted();

        if (!HostApp.instance().isBackendSetupStartedAtLeastOnce())
        {
            // Forces a query, past the hour limit, when a key is set but no apps are available.
            // With an empty key forceQuery is false, and the query returns at its empty-key check
            // anyway.
            boolean forceQuery = WLHostUtils.getAccessKey(m_preferences).length() > 0 && !m_host.getAppManager().areAppsAvaialble();

            queryHomePageAndApplications(forceQuery);
        }

        Intent intent = getIntent();

        // The activity was launched by an accessory attach, so the accessory is handed to HostApp.
        if (intent != null && intent.getAction() != null && intent.getAction().equals(UsbManager.ACTION_USB_ACCESSORY_ATTACHED))
        {
            MCSLogger.log(TAG, "onCreate, ACTION_USB_ACCESSORY_ATTACHED ");

            UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);

            HostApp.instance().onAccessoryAttached(accessory);
        }
    }

    /**
     * Stores the declined flag and then clears every preference with commit, which writes
     * synchronously. It wipes app data and both cache directories; then, on the UI thread, it
     * clears the WebView cache, tears down the webview manager and host, and finishes.
     */
    void onEULADeclined()
    {

        if (m_preferences != null)
        {
            m_preferences.edit().putBoolean(KEY_IS_EULA_ACCEPTED, false).apply();
            m_preferences.edit().clear().commit();
        }

        m_isEULAAccepted = false;
        
        m_host.getAppManager().clearData();
        
        // clearDir deletes the directories themselves as well as their contents.
        clearDir(getCacheDir());
        clearDir(getExternalCacheDir());
        
        runOnUiThread(new Runnable() {
            
            @Override
            public void run()
            {
                clearBrowserCache();
                
                m_host.getWebviewManager().onHostActivityDestroy();
                
                m_host.terminate();
                // Cleared so that onDestroy skips the webview manager teardown already done here.
                m_host = null;
                
                HostApp.instance().onEULADeclined();
                finish();
            }


        });
        
    }
    
    /**
     * Deletes depth-first: children, then the directory itself. It stops and returns false at the
     * first failed delete, leaving the rest. It also returns false for null or a path that is
     * neither file nor directory.
     */
    private boolean clearDir(File dir)
    {
        if(dir != null && dir.isDirectory())
        {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++)
            {
                boolean success = clearDir(new File(dir, children[i]));
                if (!success)
                {
                    return false;
                }
            }
            
            return dir.delete();
        }
        else if(dir != null && dir.isFile())
            return dir.delete();
        else
            return false;
    }
    
    
    /**
     * A throwaway WebView exists only to call clearCache(true). The WebView cache is per
     * application, so this clears it, disk files included, for every WebView in the app.
     */
    private void clearBrowserCache()
    {
        WebView w = new WebView(WLHost.getInstance().getApplication());
        w.clearCache(true);
    }

    /**
     * Ignores numbers outside m_bottomButtons. Example: on the settings tab after editing the key,
     * touching apps (2) starts the query, switches tabNo to 0 and shows home.
     */
    protected void activateTab(int tabNo, boolean force)
    {
        if (m_bottomButtons == null || m_bottomButtons.length <= tabNo || tabNo < 0)
        {
            return;
        }

        // Leaving settings after a backend change always lands on home, whatever tab was touched.
        if (m_activeTab == SETTINGS_TAB_NO && m_appsBackendChanged)
        {
            checkAppsBackendChanged();
            tabNo = 0; // activate the main (home tab)
        }
        else if (m_activeTab == APPS_TAB_NO && m_appsDisabilityChanged)
        {
            // The apps list is saved only when actually leaving the apps tab.
            if (tabNo != m_activeTab)
            {
                m_appsDisabilityChanged = false;
                m_host.getAppManager().saveApplicationsList();
            }
        }
        for (int i = 0; i < m_bottomButtons.length; i++)
        {
            m_bottomButtons[i].setBackgroundColor(Color.TRANSPARENT);
        }

        // ARGB white with alpha 0x33, a faint highlight on the active button.
        m_bottomButtons[tabNo].setBackgroundColor(0x33ffffff);

        if (tabNo != m_activeTab || force)
        {
            if (!isFinishing()) {
                try {
                    // Empties the back stack so that the tab fragment replaces from a clean state.
                    getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    getFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, m_fragments[tabNo]).commit();
                } catch (IllegalStateException e) {
                    MCSLogger.log(TAG, "activateTab: ", e);
                    getFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, m_fragments[tabNo]).commitAllowingStateLoss();
                } finally {
                    m_activeTab = tabNo;
                }
            } else {
                MCSLogger.log(TAG, "activateTab: activity is finishing!");
            }
        }
    }

    /**
     * On home the task moves to the back and the activity is kept. On another tab fragment it
     * returns to home; any other fragment gets default back handling.
     */
    @Override
    public void onBackPressed() {
        Fragment current = getFragmentManager().findFragmentById(R.id.fragment_container);

        boolean isMainFragment = (current == m_fragments[0]);

        if (isMainFragment) {
            moveTaskToBack(true);
        } else {
            boolean supportedFragment = false;
            for (int tab = 1; tab < m_fragments.length; tab++) {
                if (current == m_fragments[tab]) {
                    supportedFragment = true;
                    break;
                }

            }
            if (supportedFragment) {
                activateTab(0, false);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Builds the dialog on the UI thread, skipping it if one with the same code is showing. The
     * code is added to s_visiblePopups on show and removed on dismiss. The positive button runs
     * the given listener; the negative button and a cancel report PERMISSION_DENIED to the
     * manager.
     */
    private void showExplanationAndRequestPermission(final String title, final String message, final String okButtonText, final String dismissButtonText, final int permissionRequestCode, final boolean cancelable, final boolean canBeDismissed, final DialogInterface.OnClickListener onClickListener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(s_visiblePopups.containsKey(permissionRequestCode)) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(cancelable)
                        .setPositiveButton(okButtonText, onClickListener);

                // Offers a dismiss button only for permissions the manager marks as dismissable.
                if(canBeDismissed) {
                    builder.setNegativeButton(dismissButtonText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            WLPermissionManager.getInstance().onPermissionResult(permissionRequestCode, PackageManager.PERMISSION_DENIED, null);
                        }
                    });
                }

                AlertDialog dialog = builder.create();

                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        s_visiblePopups.put(permissionRequestCode, true);
                    }
                });

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        s_visiblePopups.remove(permissionRequestCode);
                    }
                });


                // Cancelling by back or an outside touch is only possible when cancelable, and
                // counts as a denial.
                if(cancelable) {
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            WLPermissionManager.getInstance().onPermissionResult(permissionRequestCode, PackageManager.PERMISSION_DENIED, null);
                        }
                    });
                }

                dialog.show();
            }
        });
    }

    /**
     * Uses the standard OK and Dismiss labels.
     */
    private void showExplanationAndRequestPermission(final String title, final String message, final int permissionRequestCode, final boolean cancelable, final boolean canBeDismissed, final DialogInterface.OnClickListener onClickListener) {
        showExplanationAndRequestPermission(title, message, this.getString(R.string.ok), this.getString(R.string.dismiss), permissionRequestCode, cancelable, canBeDismissed, onClickListener);
    }

    /**
     * For settings-screen permissions: OK opens the screen for a result, which returns through
     * onActivityResult under the same code.
     */
    private void showExplanationAndRequestPermission(final String title, final String message, final String okButtonText, final String dismissButtonText, final Intent intent, final int permissionRequestCode, final boolean cancelable, final boolean canBeDismissed)
    {
        showExplanationAndRequestPermission(title, message, okButtonText, dismissButtonText, permissionRequestCode, cancelable, canBeDismissed, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivityForResult(intent, permissionRequestCode);
            }
        });

    }

    /**
     * For runtime permissions: OK hands the permission and its code to the manager's
     * requestBasicPermission.
     */
    private void showExplanationAndRequestPermission(final String title, final String message, final String permission, final int permissionRequestCode, final boolean cancelable, final boolean canBeDismissed) {
        showExplanationAndRequestPermission(title, message, permissionRequestCode, cancelable, canBeDismissed, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WLPermissionManager.getInstance().requestBasicPermission(permission, permissionRequestCode);
            }
        });
    }

    /**
     * Builds a vendor autostart-settings intent for Xiaomi manufacturers and Honor brands only.
     * The dialog appears only if an activity resolves for the intent and the user has not ticked
     * "don't show again"; any exception is printed and ignored.
     */
    private void requestAutoStartPermission() {
        try {
            Intent intent = new Intent();
            String manufacturer = android.os.Build.MANUFACTURER;
            String brand = android.os.Build.BRAND;

            if ("xiaomi".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            } else if ("HONOR".equalsIgnoreCase(brand)) {
                intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
            } else if ("oppo".equalsIgnoreCase(manufacturer)) {
            } else if ("vivo".equalsIgnoreCase(manufacturer)) {
            } else if ("Letv".equalsIgnoreCase(manufacturer)) {
            }

            List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // Nothing is shown when no activity can handle the intent.
            if  (list.size() > 0) {

                boolean dontShowAgain = m_preferences.getBoolean(KEY_AUTO_START_PERMISSION_CHECKBOX, false);
                if (dontShowAgain) {
                    return;
                }

                View checkBoxView = getLayoutInflater().inflate(R.layout.checkbox, null);
                CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkBox);

                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.permission_title_autostart))
                        .setMessage(getString(R.string.permission_message_autostart))
                        .setView(checkBoxView)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                startActivity(intent);
                            }
                        })
                        .create()
                        .show();

                // Attached after the dialog is shown. Each toggle is saved at once, independent of
                // pressing OK.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        m_preferences.edit().putBoolean(KEY_AUTO_START_PERMISSION_CHECKBOX, isChecked).apply();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On Android N and later it takes the first locale of the configuration's list; earlier it
     * uses the single deprecated field.
     */
    @SuppressWarnings("deprecation")
    Locale getCurrentLocale(Context context){
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
            return context.getResources().getConfiguration().getLocales().get(0);
        } else{
            //noinspection deprecation
            return context.getResources().getConfiguration().locale;
        }
    }

    /**
     * Looks for the EULA asset by language code, then by display language with '_' replaced by
     * '-', then falls back to "en". Example: a device with language "de" first reads
     * WebLinkEULA/locales/de/LicenseAgreement.html. Without any asset it returns null, which
     * acceptEULA treats as a changed EULA.
     */
    private String getCurrentEulaHash()
    {
        Locale locale = getCurrentLocale(this);

        byte[] bytes = Utils.getAssetFileBytes(getApplicationContext(), "WebLinkEULA/locales/" + locale.getLanguage() + "/LicenseAgreement.html");
        if (bytes == null) //try to find for display language
        {
            bytes = Utils.getAssetFileBytes(getApplicationContext(), "WebLinkEULA/locales/" + locale.getDisplayLanguage().replace('_', '-') + "/LicenseAgreement.html");
        }

        if (bytes == null) //just use en locale, for fallback
        {
            bytes = Utils.getAssetFileBytes(getApplicationContext(), "WebLinkEULA/locales/en" + "/LicenseAgreement.html");
        }

        String eulaHashSha256 = null;

        if (bytes != null)
        {
            eulaHashSha256 = Utils.getSHA256HashString(bytes);
        }

        return eulaHashSha256;
    }

    /**
     * Decides whether the stored acceptance still holds and, if it does not, sets up and shows the
     * EULA WebView. Example: on first run no hash is stored, so m_isEULAChanged is true, false is
     * stored as the flag and the EULA is shown.
     */
    private boolean acceptEULA()
    {

        String calculatedEULAHash = getCurrentEulaHash();

        String acceptedEULAHash = m_preferences.getString(KEY_EULA_SHA_256, null);

        m_isEULAChanged = (acceptedEULAHash == null || calculatedEULAHash == null || !calculatedEULAHash.equals(acceptedEULAHash));

        // A changed EULA resets acceptance, so the user must accept the new text.
        if (m_isEULAChanged) //see if this is new version
        {
            m_isEULAAccepted = false;

            m_preferences.edit().putBoolean(KEY_IS_EULA_ACCEPTED, m_isEULAAccepted).apply();
        }
        else
        {
            m_isEULAAccepted = m_preferences.getBoolean(KEY_IS_EULA_ACCEPTED, false);
        }

        if (!m_isEULAAccepted)
        {
            // The EULA page gets the WebLink script after load, no long-press or haptics, and a
            // back key that walks page history before finishing.
            WLWebViewWrapper.setupWebViewSettings(m_webViewEULA);
            m_webViewEULA.setBackgroundColor(Color.WHITE);

            WebViewClient client = new WLWebViewClient();
            m_webViewEULA.setWebViewClient(client);

            WebChromeClient wcClient = new WLWebChromeClient();
            m_webViewEULA.setWebChromeClient(wcClient);

            m_webViewEULA.setOnLongClickListener(new View.OnLongClickListener()
            {

                @Override
                public boolean onLongClick(View v)
                {
                    // no long click
                    return true;
                }
            });

            m_webViewEULA.setLongClickable(false);
            m_webViewEULA.setHapticFeedbackEnabled(false);
            m_webViewEULA.setOnKeyListener(new View.OnKeyListener()
            {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // On BACK key press check history of browser
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK))
                    {
                        if (m_webViewEULA.canGoBack())
                        {
                            m_webViewEULA.goBack();
                        }
                        else
                        {
                            finish();
                        }
                        return true;
                    }
                    return false;
                }
            });

            // The same bridge type is exposed under two JavaScript names. Inside this block
            // acceptance is always false.
            m_webViewEULA.addJavascriptInterface(new JSBridgeEULA(this, m_isEULAAccepted), "WebLinkHostEULA");

            m_webViewEULA.addJavascriptInterface(new JSBridgeEULA(this, m_isEULAAccepted), "WebLinkHost");

            m_webViewEULA.loadUrl(EULA_WEB_APP);
            m_webViewEULA.setVisibility(View.VISIBLE);
        }

        return m_isEULAAccepted;
    }

    /**
     * The bundled EULA web app in the APK's assets.
     */
    static final String EULA_WEB_APP = "file:///android_asset/WebLinkEULA/WebLinkEULA.html";

    /**
     * Does nothing before Android M. Batch requests are mapped back by permission name; only the
     * four runtime permissions declared here are forwarded. Any other code came from a single
     * request and is forwarded unchanged. Example: batch [ACCESS_FINE_LOCATION, READ_CALENDAR]
     * with [granted, denied] reaches the manager as (6555, granted) and (6557, denied).
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {

            // Check if requestCode is request code for runtime permissions
            if (PERMISSIONS_REQUEST_CODE == requestCode)
            {
                for (int i = 0; i < permissions.length; i++)
                {
                    if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION))
                    {
                        WLPermissionManager.getInstance().onPermissionResult(ACCESS_FINE_LOCATION_PERMISSION_CODE, grantResults[i], null);
                    }
                    else  if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {
                        WLPermissionManager.getInstance().onPermissionResult(WRITE_EXTERNAL_STORAGE_PERMISSION_CODE, grantResults[i], null);
                    }
                    else  if (permissions[i].equals(Manifest.permission.GET_ACCOUNTS))
                    {
                        WLPermissionManager.getInstance().onPermissionResult(GET_ACCOUNTS_PERMISSION_CODE, grantResults[i], null);
                    } else  if (permissions[i].equals(Manifest.permission.READ_CALENDAR))
                    {
                        WLPermissionManager.getInstance().onPermissionResult(READ_CALENDAR_PERMISSION_CODE, grantResults[i], null);
                    }
                }
            }
            else
            {
                if(permissions != null) {
                    for (int i = 0; i < permissions.length; i++) {
                        WLPermissionManager.getInstance().onPermissionResult(requestCode, grantResults[i], null);
                    }
                }
            }

        }

    }

    /**
     * m_host may already be null if the EULA was declined.
     */
    @Override
    protected void onDestroy()
    {
        if (m_host != null) {
            m_host.getWebviewManager().onHostActivityDestroy();
        }

        // Nulled so that CheckMinVersion and the query thread, which check for null, stop using
        // preferences after destruction.
        m_preferences.unregisterOnSharedPreferenceChangeListener(m_preferenceChangeListener);
        m_preferences = null;

        WLPermissionManager.getInstance().setPermissionUIHandler(null);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_connectedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_disconnectedReceiver);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_usbDetachedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_connectivityChangeReceiver);

        // Cleared so getInstance no longer returns a destroyed activity.
        ms_instance = null;
        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The hidden keyboard-input field is kept invisible on every start.
        m_textDummy.setVisibility(View.INVISIBLE);

    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Paired with the unregister calls in onPause, so each receiver is registered only while
        // resumed.
        registerReceiver(m_usbDetachedReceiver, new IntentFilter(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
        registerReceiver(m_connectivityChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        WLHost.getInstance().onAppResumed();

        // The first resume after location is granted broadcasts it once for this instance.
        if (!m_locationPermisionIsOn && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            m_locationPermisionIsOn = true;
            Intent intent = new Intent("com.solrelio.wlhostlib.LOCATION_PERMISSION_GRANTED");
            sendBroadcast(intent);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        
        unregisterReceiver(m_usbDetachedReceiver);
        unregisterReceiver(m_connectivityChangeReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * WLPermissionManager gets first claim on activity results; results it does not handle go to
     * the mirroring manager.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(!WLPermissionManager.getInstance().onPermissionResult(requestCode, resultCode, data)) {
            m_appMirroringManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Fetches the minimum version and stores it; if the fetch fails it uses the last stored one.
     * It compares that with the built-in version and shows the outdated label when needed. With no
     * version at all, m_isHostAppOutdated is left unchanged.
     */
    class CheckMinVersion extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected Void doInBackground(Void... params)
        {
            VersionInfo installedVersion = checkSupportedVersion();

            if (installedVersion != null && m_preferences != null)
            {
                // commit writes synchronously, which is acceptable on this background thread.
                m_preferences.edit().putString(KEY_MIN_VERSION_LAST_RECEIVED, installedVersion.toString()).commit();
            }
            
            if (installedVersion == null && m_preferences != null)
            {
                String version = m_preferences.getString(KEY_MIN_VERSION_LAST_RECEIVED, null);
                if (version != null)
                {
                    installedVersion = VersionInfo.fromString(version);
                }
            }
            
            // This app's own version, also hard-coded in the query thread and in
            // onConnectionStatusChanged.
            VersionInfo expectedVersion = VersionInfo.fromString("1.0.10");

            if (installedVersion != null)
            {
                // Example: a server minimum of "1.0.11" gives 1.0.10 compared with 1.0.11 = 10 −
                // 11 = −1, so the app is outdated. "1.0.10" gives 0, so it is not.
                m_isHostAppOutdated = (expectedVersion.compareTo(installedVersion) < 0);
            }

            if (installedVersion != null && m_isHostAppOutdated)
            {
                // The label is a view, so the change is posted to the UI thread.
                runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        TextView view = (TextView) findViewById(R.id.tvOutdatedApp);

                        view.setVisibility(View.VISIBLE);

                        m_isHostAppOutdated = true;

                    }
                });
            }

            return null;
        }
    }

    private class WLWebViewClient extends WebViewClient
    {
        // The WebLink script goes into each page once it has loaded; injected before, it ran in the old page.
        @Override
        public void onPageFinished(WebView view, String url)
        {
            view.loadUrl("javascript: " + INJECT_WEBLINK);
        }
    }

    /**
     * Runs a non-forced query and clears the flag. The query compares the stored last key and
     * server itself to decide whether the hour limit is bypassed.
     */
    private void checkAppsBackendChanged()
    {
        if (m_appsBackendChanged)
        {
            queryHomePageAndApplications(false);
            m_appsBackendChanged = false;
        }
    }

    /**
     * With the kill-switch extra it stops the service, finishes and kills its own process, so
     * nothing after that runs. Otherwise an accessory attach goes to HostApp, and a data URI is
     * parsed by handleIntentUri.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        Uri uri = intent.getData();
        MCSLogger.log(TAG, "onNewIntent, intent uri: " + ((uri != null) ? uri.toString() : "null"));

        boolean exit = intent.getBooleanExtra(KEY_ENABLE_KILLSWITCH, false);

        if (exit)
        {
            HostApp.stopService();
            finish();
            Process.killProcess(Process.myPid());
        }
        if (intent.getAction() != null && intent.getAction().equals(UsbManager.ACTION_USB_ACCESSORY_ATTACHED))
        {
            MCSLogger.log(TAG, "onNewIntent, ACTION_USB_ACCESSORY_ATTACHED ");
            UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
            HostApp.instance().onAccessoryAttached(accessory);
        }
        else if (uri != null)
        {
            handleIntentUri(uri);
        }
    }

    /**
     * Splits the query after the first '?' (not at index 0) on '&', with no URL decoding. Each
     * value starts after the first '='. Example: "?launchApp=news&appParams=a=1" gives launchApp
     * "news" and appParams "a=1". A repeated launchApp or appParams keeps the last value.
     */
    private void handleIntentUri(Uri uri)
    {
        if (uri != null)
        {
            String uriStr = uri.toString();
            MCSLogger.log(MCSLogger.eDebug, TAG, uriStr);

            int queryLoc = uriStr.indexOf('?');
            if (queryLoc > 0)
            {
                String strArgs = uriStr.substring(queryLoc + 1);
                String[] strArgsList = strArgs.split("&");

                String launchApp = null;
                String appParams = null;

                for (String arg : strArgsList)
                {
                    if (arg.startsWith("javascript="))
                    {
                        // Example: "javascript=ui.refresh" runs "ui.refresh();". A value
                        // containing parentheses or spaces fails the pattern below and is skipped.
                        final String functionName = arg.substring(arg.indexOf('=') + 1);

                        // only a plain function name may be called from the link
                        if (!functionName.matches("[A-Za-z_$][A-Za-z0-9_$.]*"))
                        {
                            continue;
                        }

                        final String js = functionName + "();";

                        // JavaScript must run on the UI thread; the webview manager may be
                        // missing, hence the null check.
                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                WLWebviewManager webviewManager = m_host.getWebviewManager();
                                if (webviewManager != null)
                                    webviewManager.executteJS(js);
                            }
                        });
                    }
                    else if (arg.startsWith("launchApp="))
                    {
                        launchApp = arg.substring(arg.indexOf("=") + 1);
                    }
                    else if (arg.startsWith("appParams="))
                    {
                        appParams = arg.substring(arg.indexOf("=") + 1);
                    }
                }

                if (launchApp != null)
                {
                    // appParams is null when the URI has none.
                    m_host.getWebviewManager().switchToApp(launchApp, appParams);
                }
            }
        }
    }

    /**
     * Query entry point. It is skipped, in order, when settings are unchanged and the last query
     * is under an hour old, when the key is blank, or when a query is already running. Otherwise
     * the flag is set under the class lock and a worker thread does the network work.
     */
    private void queryHomePageAndApplications(boolean forceQuery)
    {
        final long now = System.currentTimeMillis();
        final long lastQueryTime = m_preferences.getLong(KEY_ACCESS_KEY_LAST_QUERY, 0);

        final String accessKey = WLHostUtils.getAccessKey(m_preferences);
        final String lastAccessKey = m_preferences.getString(KEY_LAST_ACCESS_KEY, "");
        final String urlWebAppsServerStr = WLHostUtils.getWebAppsServerURL(m_preferences, false);
        final String lastUrlWAServer = m_preferences.getString(KEY_LAST_URL_WA_SERVER, "");

        // Example: nothing stored yet gives a last key of "", so a current key "ABC" counts as
        // changed and bypasses the hour limit.
        final boolean accessKeyChanged = !accessKey.equals(lastAccessKey);
        final boolean serverURLChanged = !lastUrlWAServer.equals(urlWebAppsServerStr);

        synchronized (MainActivity.class)
        {
            if (!forceQuery && // if force query flag is set, ignore all other
                               // query checks
                    !accessKeyChanged && !serverURLChanged && // if settings
                                                              // didn't change
                    now - lastQueryTime < MIN_LAST_QUERY_TIMEOUT) // and query
                                                                  // was done
                                                                  // sometime
                                                                  // in last
                                                                  // hour
            {
                return;
            }
            else if (accessKey.trim().isEmpty())
            {
                // The Access Key is empty.
                return;
            }
            else if (m_isQueringHomePage)
            {
                // Do not start another query until the current one has
                // finished.
                return;
            }
            // Set inside the same lock as the checks, so only one caller can start a query.
            m_isQueringHomePage = true;
        }

        final Context context = WEBLINK.getInstance().getContext();


        // Every exit of this thread clears m_isQueringHomePage itself, except after setupBackend;
        // there, onAppsChanged clears it when loading ends.
        Thread t = new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                // A successful version fetch also shows that the server is reachable; null means
                // it is not.
                VersionInfo installedVersion = checkSupportedVersion();

                if (installedVersion != null) // we can query the server
                {
                    // The activity was destroyed while the fetch ran.
                    if (m_preferences == null)
                    {
                        synchronized (MainActivity.class)
                        {
                            m_isQueringHomePage = false;
                        }
                        return;
                    }

                    // The query time is stored only after a successful fetch, so failed attempts
                    // do not start the one-hour wait.
                    m_preferences.edit().putLong(KEY_ACCESS_KEY_LAST_QUERY, now).putString(KEY_MIN_VERSION_LAST_RECEIVED, installedVersion.toString()).commit();

                    m_isHostAppOutdated = (VersionInfo.fromString("1.0.10").compareTo(installedVersion) < 0);

                    // Outdated and nothing changed: only a toast. Outdated with changes goes to
                    // the else branch, which tells the webview manager and shows the outdated
                    // label.
                    if (m_isHostAppOutdated && !forceQuery && !accessKeyChanged && !serverURLChanged)
                    {
                        synchronized (MainActivity.class)
                        {
                            m_isQueringHomePage = false;
                        }

                        runOnUiThread(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                Toast.makeText(context, R.string.msg_app_version_too_old, Toast.LENGTH_LONG).show();
                            }
                        });
                        return;
                    }

                    if (!m_isHostAppOutdated) // proceed with setBackend
                    {
                        // Records the current values so the next call sees no change.
                        if (!urlWebAppsServerStr.equals(lastUrlWAServer))
                        {
                            m_preferences.edit().putString(KEY_LAST_URL_WA_SERVER, urlWebAppsServerStr).commit();
                        }

                        if (accessKeyChanged)
                        {
                            m_preferences.edit().putString(KEY_LAST_ACCESS_KEY, accessKey).commit();
                        }

                        // Both values must be non-blank after trimming before the backend is
                        // configured.
                        if (urlWebAppsServerStr != null && accessKey != null && urlWebAppsServerStr.trim().length() > 0 && accessKey.trim().length() > 0)
                        {
                            WLAppManager appMgr = m_host.getAppManager();
                            appMgr.setupBackend(urlWebAppsServerStr.trim(), accessKey.trim());

                            HostApp.instance().setIsBackendSetupStartedAtLeastOnce(true);

                            // Example: the hour has passed and nothing changed, so forceUpdate is
                            // false. A changed key makes it true.
                            boolean forceUpdate = forceQuery || accessKeyChanged || serverURLChanged;

                            appMgr.updateAppInfo(context, forceUpdate);

                        }
                        else
                        {
                            synchronized (MainActivity.class)
                            {
                                m_isQueringHomePage = false;
                            }

                            // Reached when the server URL is blank; the key was already checked as
                            // non-blank.
                            m_host.getAppManager().onInvalidKeySet();
                        }

                        // The app is current, so any outdated label from an earlier check is
                        // hidden.
                        runOnUiThread(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                TextView view = (TextView) findViewById(R.id.tvOutdatedApp);

                                if (view != null)
                                {
                                    view.setVisibility(View.INVISIBLE);
                                }

                            }
                        });

                    }
                    else
                    {
                        synchronized (MainActivity.class)
                        {
                            m_isQueringHomePage = false;
                        }

                        runOnUiThread(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                m_host.getWebviewManager().onHostAppTooOld();
                                TextView view = (TextView) findViewById(R.id.tvOutdatedApp);

                                if (view != null)
                                {
                                    view.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                }
                else
                {

                    // On a failed fetch, errors are reported only for forced or changed queries.
                    // The error is UNSPECIFIED_ERROR when apps are already available and
                    // NO_INTERNET when they are not.
                    if (forceQuery || accessKeyChanged || serverURLChanged)
                    {
                        if (m_host.getAppManager().areAppsAvaialble())
                            m_host.getWebviewManager().onAppsFailedLoading(EBackendError.UNSPECIFIED_ERROR);
                        else
                            m_host.getWebviewManager().onAppsFailedLoading(EBackendError.NO_INTERNET);
                    }

                    synchronized (MainActivity.class)
                    {
                        m_isQueringHomePage = false;
                    }

                }

            }
        });
        t.start();
    }

    /**
     * While connected the bottom bar is hidden, and screen-on and auto-dimming follow the state.
     * On connect it relaunches on Android 8 and later, rechecks the stored minimum version and
     * returns to home. It then requests the client identity to derive an access key.
     */
    private void onConnectionStatusChanged(boolean isConnected)
    {
        m_connected = isConnected;
        findViewById(R.id.bottombar).setVisibility(m_connected ? View.GONE : View.VISIBLE);

        HomeFragment homeFragment = (HomeFragment) m_fragments[0];
        if(homeFragment != null){
            homeFragment.onConnectionStatusChanged(m_connected);
        }

        WLActivityUtils.getInstance().setEnableScreenAlwaysOn(isConnected);
        WLActivityUtils.getInstance().setEnableAutoDimmer(isConnected);

        if (isConnected)
        {
            // OREO hack to initialize the presentation
            if (Build.VERSION.SDK_INT >= ANDROID_OREO)
            {
                if (!mAndroidOreoPresentationHackActivatedOnce)
                {
                    // Relaunched with CLEAR_TOP on the first connect only; on Android 9 and later
                    // the task is moved to the back first.
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    if (Build.VERSION.SDK_INT >= ANDROID_PIE) moveTaskToBack(false);

                    startActivity(intent);

                    mAndroidOreoPresentationHackActivatedOnce = true;
                }

                // request the required permissions after a short delay
                Handler handler = new Handler(Looper.getMainLooper());
                // Posted on the main looper 1500 ms later, after the relaunch above.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WLPermissionManager.getInstance().requestRequiredPermissions();
                    }
                }, 1500);
            }

            String lastSavedMinVersion = null;

            if (m_preferences != null)
            {
                lastSavedMinVersion = m_preferences.getString(MainActivity.KEY_MIN_VERSION_LAST_RECEIVED, null);
            }


            VersionInfo minVersion = null;
            if (lastSavedMinVersion != null)
            {
                minVersion = VersionInfo.fromString(lastSavedMinVersion);
                VersionInfo installedVersion = VersionInfo.fromString("1.0.10");

                if (lastSavedMinVersion != null && installedVersion.compareTo(minVersion) < 0)
                {
                    runOnUiThread(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            m_host.getWebviewManager().onHostAppTooOld();
                        }
                    });
                }
            }

            // Every connect returns to the home tab.
            activateTab(0, false);

        }

        if (isConnected) // Always Update the key
        {

            HostApp context = (HostApp) WLHost.getInstance().getApplication();

            context.getServicePrivate();
            
            // Called with the client's identity; it may be null.
            IdentityPlugin.IIdentityNotification notification = new IdentityPlugin.IIdentityNotification()
            {

                @Override
                public void onClientIdentityCheck(final DeviceIdentity identity)
                {
                    boolean writeAccess = true;

                    String manufacturer = identity != null ? identity.getManufacturer() : null;

                    // Each clause compares two constant strings, so only the last two can be true.
                    // Only a manufacturer starting with "com.roadrover" or "ATC" yields a
                    // generated key.
                    boolean multilaserAccessKey = manufacturer != null && (manufacturer.startsWith("Abalta Technologies, Inc.") && "Multilaser".equals("Abalta") ||
                    (manufacturer.startsWith("cn.com.foryou") && "Multilaser".equals("Abalta")) ||
                    (manufacturer.startsWith("Panasonic") && "Multilaser".equals("Abalta")) ||
                    (manufacturer.startsWith("com.jvc") && "Multilaser".equals("JVC")) ||
                    (manufacturer.startsWith("com.kenwood") && "Multilaser".equals("Kenwood")) ||
                    (manufacturer.startsWith("kr.co.tamul") && "Multilaser".equals("Abalta")) ||
                    (manufacturer.startsWith("kr.co.motrex") && "Multilaser".equals("Abalta")) ||
                    (manufacturer.startsWith("com.desaysv") && "Multilaser".equals("Abalta")) ||
                    (manufacturer.startsWith("it.mta") && "Multilaser".equals("Abalta")) ||
                    (manufacturer.startsWith("com.st") && "Multilaser".equals("Abalta")) ||
                    (manufacturer.startsWith("com.cvte") && "Multilaser".equals("Abalta")) ||
                    (manufacturer.startsWith("com.telechips") && "Multilaser".equals("Abalta")) ||
                    (manufacturer.startsWith("jp.pioneer") && "Multilaser".equals("Abalta")) ||
                    (manufacturer.startsWith("com.sony") && "Multilaser".equals("Abalta")) ||
                    (manufacturer.startsWith("kr.co.dseltec") && "Multilaser".equals("Abalta")) ||
                    (manufacturer.startsWith("com.roadrover") && "Multilaser".equals("Multilaser")) ||
                    (manufacturer.startsWith("ATC") && "Multilaser".equals("Multilaser")) );

                    String wlKey = null;
                    if (multilaserAccessKey && writeAccess)
                    {
                        wlKey = generateWLKeyFromIdentity(identity);
                    }

                    // A new key is stored and queried at once. With no matching manufacturer or an
                    // incomplete identity, the webview manager is told no identity was received.
                    if (wlKey != null && m_preferences != null)
                    {
                        m_preferences.edit().putString(KEY_ACCESS_KEY, wlKey).commit();
                        m_appsBackendChanged = true;
                        checkAppsBackendChanged();

                    }
                    else
                    {
                        m_host.getWebviewManager().onIdentityNotReceived();
                    }
                }
            };
            
            HostApp.instance().getIdentityAsync(notification);

        }

    }

    /**
     * Builds "manufacturer|model|countries", with the comma-separated country codes sorted and
     * joined without separators. Example: "ATC", "M1", "US,BR" gives "ATC|M1|BRUS"; empty codes
     * give "ATC|M1|". It returns null for a null identity or one lacking required fields.
     */
    public String generateWLKeyFromIdentity(DeviceIdentity identity)
    {
        String wlKey = null;
        if (identity == null || !identity.hasAllRequiredFields())
        {
            return wlKey;
        }

        String countryCodeStr = identity.getCountryCodes();
        String resultCountryCodes = "";
        if (countryCodeStr != null && countryCodeStr.length() > 0)
        {
            StringBuilder sb = new StringBuilder();
            String[] countryCodes = countryCodeStr.split(",");
            // Sorting makes the key independent of the order in which the client lists countries.
            Arrays.sort(countryCodes);
            for (String code : countryCodes)
                sb.append(code);

            resultCountryCodes = sb.toString();
        }

        wlKey = identity.getManufacturer() + "|" + identity.getModel() + "|" + resultCountryCodes;

        return wlKey;
    }

    

    /**
     * Whatever the stored value, it writes false back and turns off WebView content debugging. It
     * runs in onCreate and whenever the key changes.
     */
    @SuppressLint("NewApi")
    private void enableDebugging()
    {
        SharedPreferences.Editor editor = m_preferences.edit();
        editor.putBoolean(KEY_ENABLE_DEBUG, false);
        editor.apply();

        WebView.setWebContentsDebuggingEnabled(false);
    }
    
    /**
     * Reads the setting (default true) and passes it to the service over its remote interface.
     * Without a service it only logs, and a RemoteException is logged as well.
     */
    protected void enableShowLoading()
    {
        boolean showLoading = m_preferences.getBoolean(KEY_SHOW_LOADING, true);        
        IWLServicePrivate service = ((HostApp) WLHost.getInstance().getApplication()).getServicePrivate();        
        try
        {
            if(service != null)
            {
                service.setShowLoadingScreen(showLoading);
            }
            else
            {
                MCSLogger.log(MCSLogger.eDebug, TAG, "No service!");
            }
        }
        catch (RemoteException e)
        {
            MCSLogger.log(MCSLogger.eError, TAG, "Exception in service.setShowLoadingScreen()", e);
        }
    }
        

    /**
     * Handled like the end of a load that needs a home restart.
     */
    @Override
    public void onAppsAvaialble()
    {
        onAppsChanged(true);
    }

    /**
     * On the UI thread it clears the keep-screen-on flag set by onAppsStartedLoading and shows the
     * connection status, or an error when no apps are available. The query flag is cleared at once
     * rather than inside the posted runnable.
     */
    @Override
    public void onAppsChanged(boolean needHomeRestart)
    {
        runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                String statusMsg = m_connected ? getString(R.string.connected) : getString(R.string.disconnected);

                if (!m_host.getAppManager().areAppsAvaialble())
                {
                    MCSLogger.log(MCSLogger.eDebug, TAG, "The access key OR applications server are not valid!");

                    statusMsg = getErrorStatus();
                }

                ((HomeFragment)m_fragments[0]).setText(statusMsg);
                ((HomeFragment)m_fragments[0]).showProgress(false, 0);

            }
        });

        // Clearing here ends the query that setupBackend started.
        synchronized (MainActivity.class)
        {
            m_isQueringHomePage = false;
        }

    }

    /**
     * Maps the app manager's last download error to status text; null counts as UNSPECIFIED_ERROR.
     * Example: INVALID_KEY gives the error_code text followed by " (1)", INVALID_MANIFEST gives "
     * (3)", and any unlisted error gives " (5)".
     */
    private String getErrorStatus()
    {
        String status;

        EBackendError backendError = m_host.getAppManager().getLastDownloadError();

        if (backendError == null)
        {
            backendError = EBackendError.UNSPECIFIED_ERROR;
        }

        String errorCodeBase = getString(R.string.error_code);

        switch (backendError)
        {
        case NO_INTERNET:
            status = getResources().getString(R.string.msg_no_internet);
            break;

        case INVALID_KEY:
            status = errorCodeBase + " (1)";
            break;

        case INVALID_MANIFEST:
            status = errorCodeBase + " (3)";
            break;

        case SERVER_CONNECTION_ERROR:
            status = getResources().getString(R.string.msg_server_connection_error);
            break;

        case UNSPECIFIED_ERROR:
        default:
            status = errorCodeBase + " (5)";
            break;
        }
        return status;
    }

    @Override
    public void onAppsWillChange(boolean reloadNeeded)
    {
    }

    /**
     * Keeps the screen on during loading until onAppsChanged clears the flag.
     */
    @Override
    public void onAppsStartedLoading()
    {
        runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                ((HomeFragment)m_fragments[0]).setText(getString(R.string.wait_working));
                ((HomeFragment)m_fragments[0]).showProgress(true, 0);
            }
        });
    }

    /**
     * Failure and success both end in onAppsChanged, which refreshes the status and clears the
     * query flag.
     */
    @Override
    public void onAppsFailedLoading(EBackendError lastDownloadError)
    {
        onAppsChanged(true);
    }

    @Override
    public void onAppsFinishedLoading()
    {
        onAppsChanged(false);

    }

    /**
     * Offers an install dialog only for http or https URLs. Other launch URLs are ignored without
     * feedback.
     */
    @Override
    public void onUninstalledNativeAppLaunchRequested(String recordName, String recordTitle, final String recordLaunchURL)
    {
        // App is not installed so show a dialog asking if it should be
        // downloaded
        if (recordLaunchURL != null && (recordLaunchURL.startsWith("http://") || recordLaunchURL.startsWith("https://")))
        {
            Resources res = MainActivity.this.getResources();
            String launchAppMsg = String.format(res.getString(R.string.application_is_not_installed), recordTitle);
            Log.i(TAG, launchAppMsg);

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Install the application
                        dialog.cancel();
                        // Opens the URL through any ACTION_VIEW handler.
                        MainActivity.this.installNativeApp(recordLaunchURL);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.cancel();
                        break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage(launchAppMsg);
            builder.setPositiveButton(res.getString(R.string.install), dialogClickListener);
            builder.setNegativeButton(res.getString(R.string.cancel), dialogClickListener);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public boolean checkBasicPermission(String permission) {
        // Grant check used by WLPermissionManager.
        return ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void requestBasicPermission(String permission, Integer internalPermissionCode) {
        // The internal code becomes the Android request code, so the result takes the non-batch
        // branch of onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[] {permission}, internalPermissionCode);
    }

    /**
     * Picks the title, message and button labels by internal code, and returns without a dialog
     * for unknown codes. The visible-popup check is repeated inside the dialog runnable, because
     * the dialog is built later on the UI thread.
     */
    @Override
    public void requestExtPermission(Intent intent, Integer internalPermissionCode, boolean cancelable, boolean canBeDismissed) {
        String title = "";
        String message = "";
        String okButtonText = getString(R.string.ok);
        String dismissButtonText = getString(R.string.dismiss);

        if (s_visiblePopups.containsKey(internalPermissionCode))
        {
            return;
        }

        switch (internalPermissionCode)
        {
            case REQUEST_CAST_OVERLAY_PERMISSION:
                title = getString(R.string.weblink_overlay_permission);
                message = getString(R.string.weblink_cast_overlay_permission);
                // The cast-overlay and notification cases keep the default dismiss label.
                okButtonText = getString(R.string.settings);
                break;
            case REQUEST_OVERLAY_PERMISSION:
                title = getString(R.string.weblink_overlay_permission);
                message = getString(R.string.overlay_permission_virtual_keyboards);
                okButtonText = getString(R.string.settings);
                dismissButtonText = getString(R.string.dismiss);
                break;
            case REQUEST_ACCESSIBILITY_PERMISSION:
                title = getString(R.string.weblink_accessibility_permission);
                message = getString(R.string.accessibility_permission);
                okButtonText = getString(R.string.settings);
                dismissButtonText = getString(R.string.dismiss);
                break;
            case READ_NOTIFICATIONS_PERMISSION_CODE:
                title = getString(R.string.notification_access_permission);
                message = getString(R.string.weblink_notification_service_permission);
                okButtonText = getString(R.string.settings);
                break;
            default:
                return;
        }

        showExplanationAndRequestPermission(title, message, okButtonText, dismissButtonText, intent, internalPermissionCode, cancelable, canBeDismissed);
    }

    @Override
    public boolean shouldShowExplanationForBasicPermission(String permission) {
        // Before Android M no rationale is needed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return shouldShowRequestPermissionRationale(permission);
        } else {
            return false;
        }
    }

    /**
     * Shows an explanation dialog for the four runtime codes; any other code does nothing.
     */
    @Override
    public void requestBasicPermissionWithExplanation(String permission, int internalPermissionCode, boolean cancelable, boolean canBeDismissed) {
        switch (internalPermissionCode) {
            case ACCESS_FINE_LOCATION_PERMISSION_CODE:
                showExplanationAndRequestPermission(getString(R.string.permission_title_location), getString(R.string.permission_message_location), permission, internalPermissionCode, cancelable, canBeDismissed);
                break;
            case WRITE_EXTERNAL_STORAGE_PERMISSION_CODE:
                showExplanationAndRequestPermission(getString(R.string.permission_title_storage), getString(R.string.permission_message_storage), permission, internalPermissionCode, cancelable, canBeDismissed);
                break;
            case READ_CALENDAR_PERMISSION_CODE:
                showExplanationAndRequestPermission(getString(R.string.permission_title_calendar), getString(R.string.permission_message_calendar), permission, internalPermissionCode, cancelable, canBeDismissed);
                break;
            case GET_ACCOUNTS_PERMISSION_CODE:
                showExplanationAndRequestPermission(getString(R.string.accounts),getString(R.string.permission_message_accounts), permission, internalPermissionCode, cancelable, canBeDismissed);
                break;
            default:
                break;
        }
    }

    @Override
    public void requestBasicPermissions(List<String> permissions, List<Integer> internalPermissionCodes) {
        // The internal codes are not needed here because results are mapped back by permission
        // name. Before Android M nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions.toArray(new String[permissions.size()]), PERMISSIONS_REQUEST_CODE);
        }
    }

    /**
     * Shows the downloading_apps text followed by bundle counts, for example "2/5" for bundle 2 of
     * 5, together with the fraction for the progress bar.
     */
    @Override
    public void onAppDownloadProgress(final double downloadProgress, final int downloadedBundleNumber, final int totalBundlesNumber)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                String prog = getString(R.string.downloading_apps) + downloadedBundleNumber + "/" + totalBundlesNumber;

                ((HomeFragment)m_fragments[0]).setText(prog);
                ((HomeFragment)m_fragments[0]).showProgress(true, downloadProgress);
            }
        });

    }

    private void installNativeApp(String recordLaunchURL)
    {
        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        marketIntent.setData(Uri.parse(recordLaunchURL));
        startActivity(marketIntent);
    }

    /**
     * Saves the list now; activateTab saves it again when the user leaves the apps tab.
     */
    void onAppDisabilityChanged()
    {
        m_appsDisabilityChanged = true;
        m_host.getAppManager().saveApplicationsList();
    }

    boolean getConnected()
    {
        return m_connected;
    }

    String getMinVersionUrl()
    {
        // The URL set in the advanced settings counts only while the default is switched off.
        if (m_preferences != null && !m_preferences.getBoolean(KEY_ENABLE_DEFAULT_MIN_VERSION_URL, true))
        {
            return m_preferences.getString(KEY_URL_MIN_SUPP_VERSION, getString(R.string.def_url_min_version));
        }
        return getString(R.string.def_url_min_version);
    }

    /**
     * @return minimum supported app version (the one from the static web server)
     *         if access was successful, or null otherwise.
     */
    private VersionInfo checkSupportedVersion()
    {
        HttpURLConnection conn = null;
        HttpsURLConnection httpsconn = null;
        try
        {
            MCSLogger.log(TAG, "checkVersion!");

            // A malformed URL throws MalformedURLException, an IOException, which the outer catch
            // turns into null.
            URL url = new URL(getMinVersionUrl());
            conn = (HttpURLConnection) url.openConnection();
            InputStream is = null;
            // HTTPS connects explicitly; both paths then read the response body the same way.
            if (conn instanceof HttpsURLConnection)
            {
                httpsconn = (HttpsURLConnection) conn;
                httpsconn.connect();
                is = httpsconn.getInputStream();
            }
            else
            {
                is = conn.getInputStream();
            }
            try
            {
                byte[] buffer = new byte[4096];
                int bytesRead = 0;
                StringBuffer json = new StringBuffer();
                // Reads in 4096-byte chunks until read returns zero or less, decoding each chunk
                // as UTF-8.
                while ((bytesRead = is.read(buffer)) > 0)
                {
                    json.append(new String(buffer, 0, bytesRead, Charset.forName("utf8")));
                }

                // Expects {"Android": {"<platform>": {"minimumAppVersion": "x.y.z"}, "default":
                // {...}}}. The constant comparisons below pick "multilaser" as the platform key.
                JSONObject mObj = new JSONObject(json.toString());
                JSONObject androidObj = mObj.getJSONObject("Android");
                String platfromKey = "default";
                if ("Multilaser".equals("JVC"))
                    platfromKey = "JVC".toLowerCase();
                else if ("Multilaser".equals("Kenwood"))
                    platfromKey = "Kenwood".toLowerCase();
                else if ("Multilaser".equals("Multilaser"))
                    platfromKey = "Multilaser".toLowerCase();


                String minimumAppVersionStr = null;

                JSONObject platformIDObj = null;
                // A missing platform entry or field falls back to "default". If that is missing
                // too, the exception is logged and null returned.
                try
                {
                    platformIDObj = androidObj.getJSONObject(platfromKey);
                    minimumAppVersionStr = platformIDObj.getString("minimumAppVersion");
                }
                catch (JSONException jsex)
                {
                    platformIDObj = androidObj.getJSONObject("default");
                    minimumAppVersionStr = platformIDObj.getString("minimumAppVersion");
                }

                return VersionInfo.fromString(minimumAppVersionStr);
            }
            catch (Exception e)
            {
                MCSLogger.log(MCSLogger.eDebug, TAG, "Error detected:", e);
            }
            finally
            {
                // Runs after a successful parse as well. A close failure is caught by the outer
                // IOException handler.
                conn.disconnect();

                if (is != null)
                {
                    is.close();
                }
            }
        }
        catch (IOException ex)
        {
            MCSLogger.log(TAG, "checkVersion", ex);
            if (conn != null)
            {
                conn.disconnect();
            }
        }

        return null;
    }

    /**
     * Four-part numeric version compared field by field, in major, minor, revision, build order.
     */
    private static class VersionInfo implements Comparable<VersionInfo>
    {
        public final int major;
        public final int minor;
        public final int revision;
        public final int build;

        private VersionInfo(int major, int minor, int revision, int build)
        {
            this.major = major;
            this.minor = minor;
            this.revision = revision;
            this.build = build;
        }

        public static VersionInfo fromString(String versionStr)
        {
            if (versionStr == null)
            {
                return null;
            }

            String[] parts = versionStr.split("\\.");

            int[] versionParts = new int[4];

            for (int i = 0; i < versionParts.length; i++)
                versionParts[i] = (parts.length > i && parts[i].matches("\\d+")) ? Integer.parseInt(parts[i]) : 0;

            return new VersionInfo(versionParts[0], versionParts[1], versionParts[2], versionParts[3]);
        }

        /**
         * Returns the difference of the first unequal field, so only its sign matters. Example:
         * 1.0.10 against 1.0.11 returns −1.
         */
        @Override
        public int compareTo(@NonNull VersionInfo another)
        {
            if (this.major - another.major != 0)
            {
                return this.major - another.major;
            }
            else if (this.minor - another.minor != 0)
            {
                return this.minor - another.minor;
            }
            else if (this.revision - another.revision != 0)
            {
                return this.revision - another.revision;
            }
            else
            {
                return this.build - another.build;
            }
        }

        @Override
        public String toString()
        {
            // The form fromString reads back, e.g. "1.0.11.0".
            return major + "." + minor + "." + revision + "." + build;
        }
    }

    private final View.OnClickListener m_voiceRecClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            boolean isConnected = m_connected;
        }
    };

    /**
     * Applies only broadcasts newer than the last handled one; the connect and disconnect
     * receivers share that timestamp. A broadcast without a timestamp (−1) is always applied and
     * updates nothing. Example: after a disconnect stamped 1200, a connect stamped 1100 is
     * ignored.
     */
    private final BroadcastReceiver m_connectedReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            long timestamp = intent.getLongExtra("client_event_timestamp", -1);

            if (lastConnectionStateBroadcastTimestamp < timestamp)
            {
                lastConnectionStateBroadcastTimestamp = timestamp;

                onConnectionStatusChanged(true);
            }
            else if (timestamp == -1)
            {
                onConnectionStatusChanged(true);
            }
        }
    };
    /**
     * Initialised when the activity object is created, so events stamped earlier are ignored.
     */
    private long lastConnectionStateBroadcastTimestamp = System.currentTimeMillis();
    /**
     * Mirrors m_connectedReceiver with the same shared timestamp, reporting a disconnect.
     */
    private final BroadcastReceiver m_disconnectedReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            long timestamp = intent.getLongExtra("client_event_timestamp", -1);

            if (lastConnectionStateBroadcastTimestamp < timestamp)
            {
                lastConnectionStateBroadcastTimestamp = timestamp;

                onConnectionStatusChanged(false);
            }
            else if (timestamp == -1)
            {
                onConnectionStatusChanged(false);
            }
        }
    };
}
