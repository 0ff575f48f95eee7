/*
 * Runs as the Android Application in both the host UI process and the WebLink service process, and
 * picks its role in onCreate through isService(). In the host process it starts and binds
 * WLService, then pushes connection settings, app lists, accessory events and foreground state
 * into the bound IWLServicePrivate proxy. Events come back through m_privateNotification:
 * application activation and death, and client connect and disconnect. Those events drive pid
 * bookkeeping, analytics, an asynchronous client identity fetch and per-manufacturer audio
 * defaults. The audio defaults travel through SharedPreferences into the preference listener and
 * on to the bound audio interface. m_servicePrivate stays null until the private connection
 * completes, so many entry points check it before calling the service.
 */
package com.solrelio.wlhostappmultilaser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbAccessory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.solrelio.contactsplugin.ContactsPlugin;
import com.solrelio.mapsplugin.MapsPlugin;
import com.solrelio.mcs.accessory.android.AndroidAccessoryFilter;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.mcs.logger.android.EventLogger;
import com.solrelio.mcs.logger.android.LoggerAndroid;
import com.solrelio.nprloginplugin.NprPlugin;
import com.solrelio.plugininterfaceslib.interfaces.EBackendError;
import com.solrelio.plugininterfaceslib.interfaces.IWLAppManagerNotification;
import com.solrelio.smsplugin.SmsPlugin;
import com.solrelio.weblink.core.audioconfig.AudioFormat;
import com.solrelio.weblink.core.authentication.DeviceIdentity;
import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.weblink.sdk.internal.IWLInternalHomeApp;
import com.solrelio.weblink.service.interfaces.IAnalyticsManager;
import com.solrelio.weblink.service.interfaces.IWLKeyboardManager;
import com.solrelio.weblink.service.interfaces.IWLServicePrivate;
import com.solrelio.weblink.service.interfaces.IWLServicePrivateNotification;
import com.solrelio.weblink.service.interfaces.WLAppInfoParcelable;
import com.solrelio.weblink.service.interfaces.WLServiceSettings;
import com.solrelio.weblink.utils.AppUtils;
import com.solrelio.weblink.utils.ServiceHandler;
import com.solrelio.weblink.utils.WLActivityUtils;
import com.solrelio.weblinkmultilaser.audio.IWLAudioManager_Private;
import com.solrelio.weblinkmultilaser.service.Utils;
import com.solrelio.weblinkmultilaser.service.WLService;
import com.solrelio.wlhostappmultilaser.accessibility.WLAccessibilityNoTouchService;
import com.solrelio.wlhostappmultilaser.accessibility.WLAccessibilityTouchService;
import com.solrelio.wlhostappmultilaser.analytics.AnalyticsManager;
import com.solrelio.wlhostappmultilaser.mirroring.IWLNLServiceNotification;
import com.solrelio.wlhostappmultilaser.mirroring.WLNotificationListenerService;
import com.solrelio.wlhostlib.EWLWebviewConfigParamName;
import com.solrelio.wlhostlib.ShortAppInfo;
import com.solrelio.wlhostlib.WLAppManager;
import com.solrelio.wlhostlib.WLHost;
import com.solrelio.wlhostlib.WLHostUtils;
import com.solrelio.wlhostlib.WLMessageManager;
import com.solrelio.wlhostlib.WLPermissionManager;
import com.solrelio.wlhostlib.plugins.HWButtonMediaControlPlugin;
import com.solrelio.wlhostlib.plugins.IdentityPlugin;
import com.solrelio.wlmediamanager.WLAudioChannelConfig;
import com.solrelio.wlmediamanager.WLAudioManager;
import com.solrelio.wlmediamanager.interfaces.WLAudioFormat;
import com.solrelio.wlmediamanager.wrapper.WLMediaPlayer;
import com.solrelio.youtubeloginplugin.YoutubePlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Android creates one Application per process, so each process has one instance of this class.
 * onCreate splits the work between the service role and the host role, and the callbacks below
 * only matter in the host role, where the service is bound.
 */
public class HostApp extends Application implements IWLInternalHomeApp {
    // Bluetooth and AOA.
    private static final String SERVER_NAME = "Fiat  WebLink";
    private static final String BT_SERVER_NAME = "Fiat  WebLink";
    /**
     * Name and service ID for the second, MTP channel. They are sent as server_name_mtp and
     * bt_service_id_mtp next to the plain channel's values just before the server starts.
     */
    private static final String BT_SERVER_NAME_MTP = "WEBLINK_MTP";
    private static final String BT_SERVICE_ID = "00001101-0000-1000-8000-00805F9B34FB";
    private static final String BT_SERVICE_ID_MTP = "dcc0b760-9893-11e5-9561-0002a5d5c51b";
    /**
     * A null default makes getString return null when the preference is absent, and that null is
     * forwarded unchanged to setProperty. Only the model has a non-null default here.
     */
    private static final String DEFAULT_AOA_MANUFACTURER = null;
    private static final String DEFAULT_AOA_MODEL = "weblinkClient";
    private static final String DEFAULT_AOA_VERSION = null;
    private static final String DEFAULT_AOA_DESCRIPTION = null;
    private static final String DEFAULT_AOA_URL = null;
    private static final String DEFAULT_AOA_SERIAL = null;
    /**
     * The MTP accessory identity repeats the same pattern with its own defaults. Again only the
     * model default is non-null, and it differs from the plain channel's model.
     */
    private static final String DEFAULT_AOA_MANUFACTURER_MTP = null;
    private static final String DEFAULT_AOA_MODEL_MTP = "smartlinkClient";
    private static final String DEFAULT_AOA_VERSION_MTP = null;
    private static final String DEFAULT_AOA_DESCRIPTION_MTP = null;
    private static final String DEFAULT_AOA_URL_MTP = null;
    private static final String DEFAULT_AOA_SERIAL_MTP = null;
    private static final String TAG = "HostApp";
    /**
     * Service property key for the localized unlock prompt, written by onLocaleChanged.
     */
    private static final String PROP_LOCK_MESSAGE = "lock_screen_message";
    /**
     * Service property key for Wi-Fi Direct. Both onServiceConnected and
     * onWifiDirectEnabledFlagChanged send it as the string YES or NO.
     */
    private static final String PROP_ENABLE_WIFIDIRECT = "enable_wifidirect";
    /**
     * Placeholder used for every identity field when the identity callback receives null. In lower
     * case it is not contained in either key of the audio settings map, so the audio defaults stay
     * at 200 and 0.
     */
    private static final String UNKNOWN_IDENTITY = "UNKNOWN IDENTITY";

    // Local broadcasts about client connection events
    public static final String KEY_CLIENT_EVENT_TIMESTAMP = "client_event_timestamp";
    /**
     * Actions of the local broadcasts sent by onConnectionEstablished and onConnectionClosed. Each
     * carries KEY_CLIENT_EVENT_TIMESTAMP set to System.currentTimeMillis() at send time.
     * LocalBroadcastManager delivers them only inside this process.
     */
    public static final String ON_CLIENT_CONNECTED = "on_client_connected";
    public static final String ON_CLIENT_DISCONNECTED = "on_client_disconnected";
    /**
     * Preference key read in the host branch of onCreate. The value presentation, which is also
     * the default, selects WEBLINK.FLAG_PRESENTATION.
     */
    public static final String KEY_DISPLAY_MODE = "display_mode";

    /**
     * Replaces missing or empty identity fields before they go into the identity bundle.
     */
    private static final String NOT_AVAILABLE = "N/A";
    /**
     * Appended to the aoa_* property keys so the MTP accessory identity is sent under separate
     * names. For example, aoa_model becomes aoa_model_mtp.
     */
    private static final String PROP_APPEND_MTP = "_mtp";
    // Page loaded by the webview manager when a web app fails to load
    private static final String ERR_WEB_APP_URL ="file:///android_asset/WebViewLoadingErrorPage/index.html";

    /**
     * Set by setCurrentActivity, which also re-initialises WLMessageManager with the new activity.
     */
    private Activity mCurrentActivity = null;
    private WLMessageManager m_messageManager;
    /**
     * Holds the ID the keyboard manager reports after setKeyboard. It is left unchanged if that
     * query throws.
     */
    private String m_currentKBID = "";

    /**
     * Shared WLHost singleton. initWLHost configures it, and the identity and activation callbacks
     * read its webview and app managers.
     */
    private WLHost m_host = WLHost.getInstance();
    /**
     * Home scheme with :// appended, set in the host branch of onCreate. isNativeAppAllowed admits
     * this bundle ID without consulting the app list.
     */
    private String m_homeAppID;
    private boolean m_isBackendSetupStartedAtLeastOnce = false;
    private DeviceIdentity m_identity;
    /**
     * Set once a GetIdentityTask has delivered its result, even a null identity after the 15000 ms
     * poll ran out. While it is set, getIdentityAsync answers synchronously from m_identity. It is
     * reset on every connect and disconnect.
     */
    private boolean m_getIdentityFinished = false;
    /**
     * Binder proxy of WLService's private interface. It is null until m_privateConnection
     * connects, and null again after that connection reports a disconnect or stopService runs.
     */
    private IWLServicePrivate m_servicePrivate;
    /**
     * Connection state set by onConnectionEstablished and onConnectionClosed. isConnected uses it
     * only when the service is unbound, its interface revision is below 3, or the remote call
     * fails.
     */
    private boolean m_isConnected = false;
    /**
     * Default shared preferences. Assigned in the host branch of onCreate and again in initWLHost,
     * then read by the audio setup and the preference listener.
     */
    private SharedPreferences m_preferences;
    /**
     * Audio service proxy; null until m_privateAudioConnection connects and again after it
     * disconnects.
     */
    private IWLAudioManager_Private m_privateAudioInterface;
    /**
     * Identity task started most recently. It is cancelled when a new connection is established or
     * the connection closes.
     */
    private GetIdentityTask m_getIdentityTask;

    /**
     * Written under the instance lock in setIsInForeground and read through the synchronized
     * isInForeground. Being volatile as well, even an unsynchronized read sees the latest write.
     */
    private volatile boolean m_isInForeground;
    /**
     * Configures the audio service once it is bound. init runs first with the default codec format
     * and channel layout, then preroll and mux offset are applied from preferences, each only if
     * the interface revision supports it. Example: a revision 1 service receives the preroll but
     * not the mux offset, while revision 2 receives both.
     */
    private final ServiceConnection m_privateAudioConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            m_privateAudioInterface = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            m_privateAudioInterface = IWLAudioManager_Private.Stub.asInterface(service);
            if (m_privateAudioInterface != null) {
                // Initialize the private audio interface with
                // audio parameters of the server's audio codec:
                WLAudioFormat format = new WLAudioFormat(AudioFormat.getDefaultAudioFormat());
                WLAudioChannelConfig config = WLAudioChannelConfig.getDefaultConfig();

                try {
                    m_privateAudioInterface.init(format, config);

                    // These defaults, 200 for preroll and 0 for mux offset, match the values
                    // applyAudioSettingsForIdentity writes when no manufacturer entry applies, and
                    // the defaults the preference listener uses.
                    int preroll = m_preferences.getInt("audio_preroll", 200);
                    if( m_privateAudioInterface.getInterfaceRevision() >= 1 )
                        m_privateAudioInterface.setPreroll(preroll);

                    int muxOffset = m_preferences.getInt("video_mux_offset", 0);
                    if( m_privateAudioInterface.getInterfaceRevision() >= 2 ) {
                        m_privateAudioInterface.setMuxOffset(muxOffset);
                    }
                } catch (RemoteException e) {
                    MCSLogger.log(MCSLogger.eError, TAG,
                            "AudioManager service init error=" + e.getLocalizedMessage());
                }
            }
        }
    };
    /**
     * Drives the whole service setup. On connect it registers m_privateNotification first, so
     * events raised by the server reach the host. It then pushes every connection property, the
     * app list and the helper services, and only then calls startWLServer, so the server starts
     * with that configuration. On disconnect it drops the proxy and detaches the app-manager
     * callbacks and the mirroring and action-request managers.
     */
    private final ServiceConnection m_privateConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            m_servicePrivate = null;

            WLHost.getInstance().getAppManager().unregisterNotification(m_appCallbacks);
            WLHost.getInstance().getAppMirroringManager().setService(null);
            WLHost.getInstance().getClientActionRequestManager().setService(null);
        }

        @SuppressLint("DefaultLocale")
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            m_servicePrivate = IWLServicePrivate.Stub.asInterface(service);
            try {
                // initiate WL server;
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(HostApp.this);
                String curKBID = preferences.getString("curent_keyboard", "defaultID");
                boolean show_loading = preferences.getBoolean("enable_loading_animation", true);
                boolean enableLogging = preferences.getBoolean("enable_logging", false);
                boolean enableWifiDirect = preferences.getBoolean("enable_wifi_direct", false);

                // A fresh binding starts as not connected; onConnectionEstablished sets the flag
                // once a client arrives.
                m_isConnected = false;
                m_servicePrivate.setListener(m_privateNotification);

                m_servicePrivate.setProperty("server_name",
                        SERVER_NAME);

                // The debug feature string is sent only when the override preference is on.
                // Otherwise the property is not set here at all, whereas updateDebugFeatures
                // explicitly sends null.
                boolean useCustomDebugFeatures = preferences.getBoolean("enable_debug_feature_settings", false);
                if (useCustomDebugFeatures) {
                    String debugFeatureSettings = createDebugFeatureString(preferences);
                    m_servicePrivate.setProperty("debug_feature_string", debugFeatureSettings);
                }
                // Logging is sent as the pipe-separated names of the debug, info, warning and
                // error levels, or as an empty string when disabled. setEnableLogging builds the
                // same value.
                m_servicePrivate.setProperty("enable_logging", enableLogging ?
                        MCSLogger.eDebug.name() + "|" + MCSLogger.eInfo.name() + "|" +
                                MCSLogger.eWarning.name() + "|" + MCSLogger.eError.name() : "");

                // Preferences can override the manufacturer, model and version of the AOA
                // identity. Description, URL and serial always take the constant defaults.
                String aoaManufacturer = preferences.getString("aoa_manufacturer", DEFAULT_AOA_MANUFACTURER);
                String aoaModel = preferences.getString("aoa_model", DEFAULT_AOA_MODEL);
                String aoaVersion = preferences.getString("aoa_version", DEFAULT_AOA_VERSION);
                String aoaDescription = DEFAULT_AOA_DESCRIPTION;
                String aoaUrl = DEFAULT_AOA_URL;
                String aoaSerial = DEFAULT_AOA_SERIAL;

                m_servicePrivate.setProperty("aoa_manufacturer", aoaManufacturer);
                m_servicePrivate.setProperty("aoa_model", aoaModel);
                m_servicePrivate.setProperty("aoa_version", aoaVersion);
                m_servicePrivate.setProperty("aoa_description", aoaDescription);
                m_servicePrivate.setProperty("aoa_url", aoaUrl);
                m_servicePrivate.setProperty("aoa_serial", aoaSerial);

                // Second pass with the _mtp preference keys and the MTP defaults. It reuses the
                // same local variables, so it must stay after the plain properties have been sent.
                aoaManufacturer = preferences.getString("aoa_manufacturer_mtp", DEFAULT_AOA_MANUFACTURER_MTP);
                aoaModel = preferences.getString("aoa_model_mtp", DEFAULT_AOA_MODEL_MTP);
                aoaVersion = preferences.getString("aoa_version_mtp", DEFAULT_AOA_VERSION_MTP);
                aoaDescription = DEFAULT_AOA_DESCRIPTION_MTP;
                aoaUrl = DEFAULT_AOA_URL_MTP;
                aoaSerial = DEFAULT_AOA_SERIAL_MTP;

                m_servicePrivate.setProperty("aoa_manufacturer" + PROP_APPEND_MTP, aoaManufacturer);
                m_servicePrivate.setProperty("aoa_model" + PROP_APPEND_MTP, aoaModel);
                m_servicePrivate.setProperty("aoa_version" + PROP_APPEND_MTP, aoaVersion);
                m_servicePrivate.setProperty("aoa_description" + PROP_APPEND_MTP, aoaDescription);
                m_servicePrivate.setProperty("aoa_url" + PROP_APPEND_MTP, aoaUrl);
                m_servicePrivate.setProperty("aoa_serial" + PROP_APPEND_MTP, aoaSerial);

                String wifiDirectString = enableWifiDirect ? "YES" : "NO";
                m_servicePrivate.setProperty(PROP_ENABLE_WIFIDIRECT, wifiDirectString);


                // The gateway and Wi-Fi broadcast flags are encoded as YES or NO strings. mtp_port
                // and virtual_connection_local_address are forwarded as stored, which is null when
                // they are unset.
                boolean enableGateway = preferences.getBoolean("mcs_enable_gateway", false);
                String enableGatewayString = enableGateway ? "YES" : "NO";
                String mtpPort = preferences.getString("mtp_port", null);
                m_servicePrivate.setProperty("mtp_port", mtpPort);
                m_servicePrivate.setProperty("mcs_enable_gateway", enableGatewayString);


                String localAddress = preferences.getString("virtual_connection_local_address", null);
                m_servicePrivate.setProperty("virtual_connection_local_address", localAddress);

                boolean enableWifiBroadcast = preferences.getBoolean("enable_wifi_broadcasting", true);
                String wifiBroadcastString = enableWifiBroadcast ? "YES" : "NO";

                // Names and service IDs for both channels, plus the broadcast flag, go to the
                // service just before startWLServer.
                m_servicePrivate.setProperty("server_name", SERVER_NAME);
                m_servicePrivate.setProperty("server_name_mtp", BT_SERVER_NAME_MTP);
                m_servicePrivate.setProperty("bt_service_id", BT_SERVICE_ID);
                m_servicePrivate.setProperty("bt_service_id_mtp", BT_SERVICE_ID_MTP);
                m_servicePrivate.setProperty("tcpip_broadcast", wifiBroadcastString);
                // Register app manager callbacks
                WLHost.getInstance().getAppManager().registerNotification(m_appCallbacks);
                // Initial app list. m_appCallbacks, registered just above, resends the list
                // through updateServiceAppInfos when the app manager reports a change or
                // availability.
                WLAppInfoParcelable[] pkgs = WLHost.getInstance().getAppManager().getParcelableApplications();
                m_servicePrivate.setAppInfos(pkgs);
                m_servicePrivate.setShowLoadingScreen(show_loading);

                // Register Accessibility Services
                if( m_servicePrivate.getInterfaceRevision() >= 2 ) {
                    // Everything inside this block needs interface revision 2 or newer: the
                    // accessibility, notification-listener, permission and analytics hooks. The
                    // accessibility listeners hand over the service instance on connect and report
                    // its name on disconnect. They re-check m_servicePrivate because they can fire
                    // after the binding is gone.
                    WLAccessibilityTouchService.registerConnectionListener(new WLAccessibilityTouchService.IServiceConnectedNotification() {
                        @Override
                        public void onServiceConnected() {
                            try {
                                if (m_servicePrivate != null)
                                    m_servicePrivate.setAccessibilityService(WLAccessibilityTouchService.getInstance());
                            } catch (RemoteException e) {
                            }
                        }

                        @Override
                        public void onServiceDisconnected() {
                            try {
                                if (m_servicePrivate != null)
                                    m_servicePrivate.onAccessibilityServiceDisconnected("WLAccessibilityTouchService");
                            } catch (RemoteException e) {
                            }
                        }
                    });

                    // Same wiring for the non-touch accessibility service, which reports its own
                    // name string when it disconnects. Remote failures are swallowed without
                    // logging.
                    WLAccessibilityNoTouchService.registerConnectionListener(
                            new WLAccessibilityNoTouchService.IServiceConnectedNotification() {

                                @Override
                                public void onServiceConnected() {
                                    try {
                                        if (m_servicePrivate != null)
                                            m_servicePrivate.setAccessibilityService(WLAccessibilityNoTouchService.getInstance());
                                    }
                                    catch (RemoteException ignored) {
                                    }
                                }

                                @Override
                                public void onServiceDisconnected() {
                                    try {
                                        if (m_servicePrivate != null)
                                            m_servicePrivate.onAccessibilityServiceDisconnected("WLAccessibilityNoTouchService");
                                    }
                                    catch (RemoteException ignored) {
                                    }
                                }
                            });

                    // Stored notifications are cleared before the listener is registered. Only the
                    // connect and disconnect events are forwarded to the service; the filter and
                    // posting callbacks do nothing.
                    WLNotificationListenerService.clearNotifications();
                    WLNotificationListenerService.registerNotification(new IWLNLServiceNotification() {

                        @Override
                        public void onServiceConnected() {
                            try {
                                if (m_servicePrivate != null)
                                    m_servicePrivate.setNotificationListenerService(
                                            WLNotificationListenerService.getInstanceImpl());
                            } catch (RemoteException e) {
                                MCSLogger.log(MCSLogger.eWarning, TAG, "setNotificationListenerService failed with a remote exception!", e);
                            }
                        }

                        @Override
                        public void onServiceDisconnected() {
                            try {
                                if (m_servicePrivate != null)
                                    m_servicePrivate.setNotificationListenerService(null);
                            } catch (RemoteException e) {
                                MCSLogger.log(MCSLogger.eWarning, TAG, "setNotificationListenerService failed with a remote exception!", e);
                            }
                        }

                        @Override
                        public void onFilterChanged(int mask) {

                        }

                        @Override
                        public void onNotificationPosted(StatusBarNotification sbn) {

                        }

                        @Override
                        public void onNotificationRemoved(StatusBarNotification sbn) {

                        }
                    });

                    // If the listener service connected before these callbacks were registered,
                    // its onListenerConnected is invoked directly here.
                    if (WLNotificationListenerService.isListenerConnected()) {
                        WLNotificationListenerService.getInstance().onListenerConnected();
                    }
                    // The permission manager and the analytics bridge m_analyticsManager are
                    // handed to the service. The bridge forwards mirrored-app activation events to
                    // AnalyticsManager.
                    m_servicePrivate.setPermissionManager(WLPermissionManager.getImplementation());
                    m_servicePrivate.setAnalyticsManager(m_analyticsManager);
                }
                // Synchronize the language with the OS locale
                LocaleChangeBroadcastReceiver.syncronizeLanguageWithOSLocale(getApplicationContext());

                // The server starts only after all properties and listeners are in place. On
                // success, an accessory that arrived while the service was unbound, buffered by
                // onAccessoryAttached, is forwarded now and the buffer is cleared. On failure the
                // buffer is kept and only a toast is shown.
                if( m_servicePrivate.startWLServer() )
                {
                    Toast.makeText(HostApp.this,
                    	    getString(R.string.weblink_server_started), Toast.LENGTH_LONG)
                    	    .show();

                    if( m_attachedAccessory != null ) {
                        m_servicePrivate.onAccessoryAttached(m_attachedAccessory);
                        m_attachedAccessory = null;
                    }
                }
                else
                {
                    Toast.makeText(HostApp.this,
                    	    getString(R.string.weblink_server_failed), Toast.LENGTH_LONG)
                    	    .show();
                }

                // Foreground state and the localized lock message are pushed after startup, so the
                // service reflects changes made while it was unbound.
                m_servicePrivate.setIsHostForeground(isInForeground());
                onLocaleChanged();

                // The mirroring and client action managers get the proxy here and get null again
                // in onServiceDisconnected.
                WLHost.getInstance().getAppMirroringManager().setService(m_servicePrivate);
                WLHost.getInstance().getClientActionRequestManager().setService(m_servicePrivate);

                // A second app manager listener, m_appManagerNotification, is registered after
                // sending the getApplicationsParcelable list. It checks m_servicePrivate for null
                // before each send.
                WLAppManager appManager = WLHost.getInstance().getAppManager();
                m_servicePrivate.setAppInfos(appManager.getApplicationsParcelable());
                appManager.registerNotification(m_appManagerNotification);
            } catch (RemoteException e) {
                // A remote failure skips all remaining setup steps; the steps already done stay in
                // effect.
                MCSLogger.log(MCSLogger.eError, TAG, "Service setup failed with a remote exception!", e);
            }
        }
    };

    /**
     * Registered on service connect and unregistered on disconnect. Only the change and
     * availability events resend the app list, through updateServiceAppInfos; the others do
     * nothing.
     */
    private final IWLAppManagerNotification m_appCallbacks = new IWLAppManagerNotification() {

		@Override
		public void onAppsFinishedLoading() {
		}

        @Override
        public void onAppsChanged(boolean needHomeRestart) {
	        updateServiceAppInfos();
        }

		@Override
		public void onAppsFailedLoading(EBackendError error) {
		}

		@Override
		public void onAppsStartedLoading() {
		}

        @Override
        public void onAppsAvaialble() {
            updateServiceAppInfos();
        }

        @Override
        public void onAppsWillChange(boolean needHomeRestart) {

        }

        @Override
        public void onAppDownloadProgress(double progress, int index, int total) {
        }

        @Override
        public void onUninstalledNativeAppLaunchRequested(String appId, String appName, String installLocation) {
        }
    };

    /**
     * Sends the app manager's current parcelable app list to the service; a remote failure is only
     * logged.
     */
    private void updateServiceAppInfos(){
        WLAppManager appManager = WLHost.getInstance().getAppManager();
        WLAppInfoParcelable[] pkgs = appManager.getParcelableApplications();
        try {
			m_servicePrivate.setAppInfos(pkgs);
		} catch (RemoteException e) {
        	MCSLogger.log(TAG, "Private service setAppInfos failed.", e);
		}
    }

    /**
     * Returns the Application that WLHost reports, cast to HostApp. Static callers such as
     * stopService use it to reach instance state.
     */
    public static HostApp instance() {
		return (HostApp) WLHost.getInstance().getApplication();
	}

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    /**
     * Each call re-initialises WLMessageManager, so the message manager works with the activity
     * passed most recently.
     */
    public void setCurrentActivity(Activity currentActivity) {
        mCurrentActivity = currentActivity;
        initMessageManager();
    }

    private void initMessageManager() {
        MCSLogger.log(TAG, "initializing WLMessageManager");
        m_messageManager = WLMessageManager.getInstance();
        m_messageManager.init(getCurrentActivity());
    }

    /**
     * Splits by process role. The service process starts an event log, sets WLServiceSettings
     * (home scheme, keyboard behaviour, debug off, build flavour) and loads the AOA filters. The
     * host process starts WEBLINK, registers its home app ID, sets up logging, starts WLService
     * and initialises WLHost. Binding to the service happens later, in startService(boolean),
     * which onEULAAceepted and onWifiBroadcastEnabledFlagChanged call. Both roles register the
     * lifecycle tracker.
     */
    @Override
    public void onCreate() {

        super.onCreate();
        boolean isService = isService();

        if(isService) {
            // Event log names embed the current time in milliseconds, so each process start writes
            // a new file, for example serviceeventlog_123456.bin.
            EventLogger.init(getFilesDir(), String.format("serviceeventlog_%d.bin", System.currentTimeMillis()));
            /*
             * Set the current app as a service
             */
            boolean shouldHideKeyboarduponEnterKey;

            if("Multilaser".equals("JVC") ||
                    "Multilaser".equals("Kenwood"))
            {
                shouldHideKeyboarduponEnterKey = true;
            }
            else
            {
                shouldHideKeyboarduponEnterKey = false;
            }

            String homeSchemeName = this.getResources().getString(R.string.home_scheme);
            String homeScheme = homeSchemeName + "://";
            Log.i(TAG, "Setting home scheme: "+homeScheme);
            WLServiceSettings.instance.setHomeScheme(homeScheme);
            WLServiceSettings.instance.setShouldSendHideKeyboardCommandUponEnterKey(shouldHideKeyboarduponEnterKey);

            WLServiceSettings.instance.setDebug( false );
            WLServiceSettings.instance.setBuildFlavor("Multilaser");

            // AOA accessory filters are parsed only in the service process and are stored in
            // WLServiceSettings.
            readAOASettings();

        } else {
            m_preferences = PreferenceManager.getDefaultSharedPreferences(this);
            String display_mode = m_preferences.getString(KEY_DISPLAY_MODE, "presentation");
            if (display_mode == null) {
                display_mode = "";
            }
            // Only the exact value presentation sets FLAG_PRESENTATION. Any other value, including
            // empty, starts WEBLINK with flags 0.
            int flags = 0;
            if ( display_mode.equals("presentation")) {
                // Use a virtual display
                flags = WEBLINK.FLAG_PRESENTATION;
            }

            // WEBLINK is initialised and started before the home app ID is registered on its
            // internal instance.
            WEBLINK.getInstance().init(this, flags);
            WEBLINK.getInstance().start();

            /*
             * Set the current app as a HOST
             */
            String homeAppEx = this.getResources().getString(R.string.home_scheme);
            String homeApp = homeAppEx + "://";
            Log.i(TAG, "Setting home app ID: "+homeApp);
            m_homeAppID = homeApp;
            WEBLINK.getInstanceInternal().setHomeAppID(homeApp);

            MCSLogger.registerLogger(new LoggerAndroid());
            // The only call passes true, so logcat capture starts on every host process launch.
            saveLogCatToAFile(true);
            EventLogger.init(getFilesDir(), String.format("hostappeventlog_%d.bin", System.currentTimeMillis()));

            // Android 8.0 (API 26) and later require startForegroundService to start a service
            // from the background, while earlier versions use startService. startService(boolean)
            // repeats the same branch.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O ) {
                startService(new Intent(this, WLService.class));
            } else {
                startForegroundService(new Intent(this, WLService.class));
            }
            MCSLogger.log(MCSLogger.eInfo, TAG, "Connecting to the service...");

            // The audio manager and WLHost are set up after WLService has been asked to start.
            WLAudioManager.getInstance().init(this);
            initWLHost();
        }
        // Registered in both roles, so activity resume and pause counts feed setIsInForeground.
        registerActivityLifecycleCallbacks(new AppLifecycleTracker());
    }

    /**
     * logcat -c empties the system log buffer, then logcat -f starts a separate process that keeps
     * appending new lines to files/logcat_<millis>.log. exec returns without waiting for it. A
     * launch failure is only printed.
     */
    private void saveLogCatToAFile(Boolean saveToFile) {
    	if (!saveToFile){
    		return;
    	}

        // init file
        File logFile = new File(getFilesDir(), "logcat_" + System.currentTimeMillis() + ".log");

        try {
            Runtime.getRuntime().exec("logcat -c"); /* Clear log to only capture the log in the new session */
            Runtime.getRuntime().exec("logcat -f " + logFile);
            MCSLogger.log(TAG, String.format("Saving logcat to %s", logFile.toString()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * MEDIA_MOUNTED means shared external storage is present and mounted with read and write
     * access.
     */
    private boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Per-manufacturer audio override. A null mux offset or preroll keeps the default chosen in
     * applyAudioSettingsForIdentity.
     */
    private class MuxAndPreroll
    {
        MuxAndPreroll(String manufacturer, Integer muxOffset, Integer preroll)
        {
            this.m_manufacturer = manufacturer;
            this.m_muxOffset = muxOffset;
            this.m_preroll = preroll;
        }

        final String m_manufacturer;
        final Integer m_muxOffset;
        final Integer m_preroll;
    }

    /**
     * Receives WLService events as binder calls. It tracks the active pid and the pid whose
     * activation was accepted but not completed, so a deactivation during a switch between apps
     * does not bring the host back. It also handles client connect and disconnect, including the
     * identity lookup and per-manufacturer audio defaults.
     */
    private final IWLServicePrivateNotification m_privateNotification =
    							new IWLServicePrivateNotification.Stub() {

    	// Keys are manufacturer identifiers. initAudioSettingsPerManufacturer fills the map on
    	// every connection, and put replaces existing entries, so repeated connections do not grow
    	// it.
    	private Map<String, MuxAndPreroll> m_audioSettingsMap = new HashMap<String, MuxAndPreroll>();
        // -1 means no application. m_activePid is the last activated pid; m_nextActivePid is the
        // pid accepted by onActivationRequested and not yet activated.
        private int m_activePid = -1;
        private int m_nextActivePid =-1;

        // Both known entries carry a mux offset of 104 and no preroll, so a match changes only the
        // mux offset.
        private void initAudioSettingsPerManufacturer()
        {
            // Known per-manufacturer audio settings
            MuxAndPreroll preroll_Tamul = new MuxAndPreroll("kr.co.tamul", 104, null);
            MuxAndPreroll preroll_Sony = new MuxAndPreroll("com.sony", 104, null);
            m_audioSettingsMap.put(preroll_Tamul.m_manufacturer, preroll_Tamul);
            m_audioSettingsMap.put(preroll_Sony.m_manufacturer, preroll_Sony);
        }

        // Resolves audio defaults for a client manufacturer and persists them. A map key must
        // contain the client's string, both compared in lower case. The first match in HashMap
        // iteration order with a non-null value wins. Example: if the client reports the last
        // dot-separated part of either key in any letter case, that key contains it, so mux offset
        // becomes 104 and preroll stays 200. The UNKNOWN IDENTITY placeholder matches nothing and
        // gives 0 and 200.
        private void applyAudioSettingsForIdentity(String clientReceivedManufacturer)
        {
            Integer preroll = 200;
            Integer muxOffset = 0;

            if (null != clientReceivedManufacturer && null != m_audioSettingsMap)
            {
                // Do not use an exact hashMap.get("manufacturer"). Instead,
                // accept the settings of the first key that contains the
                // client's manufacturer string.
                Set<Map.Entry<String, MuxAndPreroll>> entries = m_audioSettingsMap.entrySet();
                for (Map.Entry<String, MuxAndPreroll> entry : entries)
                {
                    String key = entry.getKey();
                    if (key.toLowerCase().contains(clientReceivedManufacturer.toLowerCase()))
                    {
                        MuxAndPreroll valObj = entry.getValue();
                        if (null != valObj /* guard */)
                        {
                            if (null != valObj.m_muxOffset)
                                muxOffset = valObj.m_muxOffset;
                            if (null != valObj.m_preroll)
                                preroll = valObj.m_preroll;
                            break;
                        }
                    }
                }
            }

            // Writing both keys through commit notifies m_preferenceChangeListener for any value
            // that changed. The listener pushes the new values to WLMediaPlayer and the audio
            // service.
            SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(HostApp.this);
            SharedPreferences.Editor editor = defaultPreferences.edit();
            editor.putInt("video_mux_offset", muxOffset);
            editor.putInt("audio_preroll", preroll);
            editor.commit();
        }

		// Refuses a pid that isNativeAppAllowed rejects and hides the loading screen. Otherwise it
		// records the pid as the pending activation and lets the service go ahead.
		@Override
		public boolean onActivationRequested(int pid) throws RemoteException {
			// Reject the activation of applications that are not allowed
			if( !isNativeAppAllowed( pid ) )
			{
	            m_servicePrivate.setDisplayLoadingScreen(false);
	            return false;
			}

            MCSLogger.log(MCSLogger.eDebug, TAG, "onApplicationRegistered:"+pid);
            m_nextActivePid = pid;
            return true;
		}

		@Override
		public void onApplicationRegistered(int pid) throws RemoteException {
            MCSLogger.log(MCSLogger.eDebug, TAG, "onApplicationRegistered:"+pid);
		}

		@Override
		public void onApplicationUnregistered(int pid) throws RemoteException {
            MCSLogger.log(MCSLogger.eDebug, TAG, "onApplicationUnregistered:"+pid);
		}

		// Promotes the pid to active and clears the pending one. Analytics are updated only while
		// app mirroring is not running. When the pid is this process, they record a host and web
		// app activation; otherwise, a native activation by application name. The loading screen
		// is shown for any pid other than this process.
		@Override
		public void onApplicationActivated(int pid) throws RemoteException {
            m_activePid = pid;
            m_nextActivePid = -1;
            MCSLogger.log(MCSLogger.eDebug, TAG, "onApplicationActivated:"+pid);

            if (pid == android.os.Process.myPid()) {
                if (!WLHost.getInstance().getAppMirroringManager().isAppMirroringStarted()) {
                    AnalyticsManager.getInstance().onHostApplicationActivated();
                    AnalyticsManager.getInstance().onWebApplicationActivated(m_host.getWebviewManager().getCurrentWebview().getAppID());
                }
            } else {
                if (!WLHost.getInstance().getAppMirroringManager().isAppMirroringStarted()) {
                    if (m_servicePrivate != null) {
                        AnalyticsManager.getInstance().onNativeApplicationActivated(m_servicePrivate.getApplicationName(pid));
                    } else {
                        AnalyticsManager.getInstance().onNativeApplicationActivated(null);
                    }
                }
            }

			if(m_activePid != android.os.Process.myPid())
				try {
	                if( m_servicePrivate!=null ) {
	                    m_servicePrivate.setDisplayLoadingScreen(true);
	                    MCSLogger.log(MCSLogger.eDebug, TAG, "onApplicationActivated: showing loading");
	                }
				} catch (RemoteException e) {
					MCSLogger.log(TAG, "onApplicationActivated:", e);
				}
		}

		// Example of the pending logic: app 100 is active and activation of 200 is accepted, so
		// pending is 200. When 100 deactivates, pending is not -1, so the host is not requested.
		// 200 then activates and clears pending. If 200 later deactivates with nothing pending,
		// host activation is posted.
		@Override
		public void onApplicationDeactivated(int pid) throws RemoteException {

            // The top application was deactivated and no other application is pending
            if (m_nextActivePid == -1 && m_activePid == pid) {
                m_activePid = -1;
                MCSLogger.log(MCSLogger.eDebug, TAG, "onApplicationDeactivated: top pid deactivated:"+pid);

                // Next pending application is none, request activation of the Host app
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs through m_handler, which was created with the application on the
                        // main thread, so this call happens there rather than on the binder thread
                        // delivering the event.
                        WEBLINK.getInstanceInternal().requestActivation();
                    }
                });

            } else {
                MCSLogger.log(MCSLogger.eDebug, TAG, "onApplicationDeactivated:" + pid);
                if (pid == android.os.Process.myPid()) {
                    AnalyticsManager.getInstance().onHostApplicationDeactivated();
                } else {
                    if (m_servicePrivate != null) {
                        AnalyticsManager.getInstance().onNativeApplicationDeactivated(m_servicePrivate.getApplicationName(pid));
                    } else {
                        AnalyticsManager.getInstance().onNativeApplicationDeactivated(null);
                    }
                }
            }
		}

        // A death of the active pid is handled like a deactivation with nothing pending, whether
        // or not another activation is pending. Any other death only reaches analytics.
        @Override
        public void onApplicationDied(int pid) throws RemoteException {
            if (m_activePid == pid) {
                m_activePid = -1;
                MCSLogger.log(MCSLogger.eDebug, TAG, "onApplicationDied: top pid died:"+pid);

                // Next pending application is none, request activation of the Host app
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        WEBLINK.getInstanceInternal().requestActivation();
                    }
                });

            } else {
                MCSLogger.log(MCSLogger.eDebug, TAG, "onApplicationDied:" + pid);
                if (m_servicePrivate != null) {
                    AnalyticsManager.getInstance().onNativeApplicationDied(m_servicePrivate.getApplicationName(pid));
                } else {
                    AnalyticsManager.getInstance().onNativeApplicationDied(null);
                }
            }
        }

        @Override
        public void onAppStartRequested(final String appID) {
            Log.d(TAG, "onAppStartRequested, appID: " + appID);
        }

        // Marks the connection, refreshes the manufacturer map and clears the skin ID until the
        // identity is known. It then restarts the identity fetch, whose callback sets the skin and
        // the audio defaults and reports the identity to analytics.
        @Override
        public void onConnectionEstablished() throws RemoteException {
            m_isConnected = true;
            MCSLogger.log(MCSLogger.eDebug, TAG, "onConnectionEstablished");

            // set audio settings
            initAudioSettingsPerManufacturer();

            AnalyticsManager.getInstance().onConnectionEstablished();

            /*
             * Clear the skinID so we'll ask later, at the identity check
             */
            m_host.getWebviewManager().setSkinID( "" );

            // Runs on the GetIdentityTask background thread after a fetch, or on the caller's
            // thread when a cached result exists. A null identity yields the default skin and the
            // UNKNOWN IDENTITY placeholders.
            IdentityPlugin.IIdentityNotification onClientIdentityCheck = new IdentityPlugin.IIdentityNotification() {
                @Override
                public void onClientIdentityCheck(DeviceIdentity identity) {
                    //skinID is based on identity
                    String skinID = getSkinID(identity);
                    m_host.getWebviewManager().setSkinID( skinID );

                    String systemID = UNKNOWN_IDENTITY;
                    String manufacturer = UNKNOWN_IDENTITY;
                    String model = UNKNOWN_IDENTITY;
                    String countryCodes = UNKNOWN_IDENTITY;
                    String serialNumber = UNKNOWN_IDENTITY;
                    String wlSdkVersion = UNKNOWN_IDENTITY;
                    if(identity != null) {
                        systemID = identity.getSystemId();
                        manufacturer = identity.getManufacturer();
                        model = identity.getModel();
                        countryCodes = identity.getCountryCodes();
                        serialNumber = identity.getSerialNumber();
                        wlSdkVersion = identity.getWLSDKVersion();
                    }

                    applyAudioSettingsForIdentity(manufacturer);

                    // Missing or empty fields become N/A, except serial number and SDK version,
                    // which become empty. System ID and serial number also pass through
                    // Utils.getSHA256HashString.
                    Bundle bundle = new Bundle();
                    bundle.putString("system_id", Utils.getSHA256HashString(systemID != null && systemID.length() > 0 ? systemID : NOT_AVAILABLE));
                    bundle.putString("manufacturer", manufacturer != null && manufacturer.length() > 0 ? manufacturer : NOT_AVAILABLE);
                    bundle.putString("model", model != null && model.length() > 0 ? model : NOT_AVAILABLE);
                    bundle.putString("country_codes", countryCodes != null && countryCodes.length() > 0 ? countryCodes : NOT_AVAILABLE);
                    bundle.putString("serial_number", Utils.getSHA256HashString(serialNumber != null && serialNumber.length() > 0 ? serialNumber : ""));
                    bundle.putString("wl_sdk_version", wlSdkVersion != null && wlSdkVersion.length() > 0 ? wlSdkVersion : "");

                    AnalyticsManager.getInstance().onClientIdentityReceived(identity);
                }
            };
            // A task left over from an earlier connection is cancelled and the finished flag
            // reset, so this connection's identity is fetched fresh rather than served from the
            // cache.
            if (m_getIdentityTask != null) {
                m_getIdentityTask.cancel(true);
                m_getIdentityTask = null;
                MCSLogger.log(TAG, "getIdentityTask canceled onConnectionEstablished().");
            }
            m_getIdentityFinished = false;
            getIdentityAsync(onClientIdentityCheck);

            Intent clientConnected = new Intent(ON_CLIENT_CONNECTED);
            clientConnected.putExtra(KEY_CLIENT_EVENT_TIMESTAMP, System.currentTimeMillis());
            LocalBroadcastManager.getInstance(HostApp.this).sendBroadcast(clientConnected);
        }

        // Undoes the connect state: it cancels the identity task and drops the cached identity, so
        // the next connection starts clean. In the service process it also takes the service out
        // of the foreground, treating the base context as a Service.
        @Override
        public void onConnectionClosed() throws RemoteException {
            m_isConnected = false;
            MCSLogger.log(MCSLogger.eDebug, TAG, "onConnectionClosed");

            if (m_getIdentityTask != null) {
                m_getIdentityTask.cancel(true);
                m_getIdentityTask = null;
                MCSLogger.log(TAG, "getIdentityTask canceled onConnectionClosed().");
            }
            m_identity = null;
            m_getIdentityFinished = false;

            AnalyticsManager.getInstance().onConnectionClosed();
            if (isService()) {
                Service s = ((Service) getBaseContext());
                s.stopForeground(true);
            }

            Intent clientDisconnected = new Intent(ON_CLIENT_DISCONNECTED);
            clientDisconnected.putExtra(KEY_CLIENT_EVENT_TIMESTAMP, System.currentTimeMillis());
            LocalBroadcastManager.getInstance(HostApp.this).sendBroadcast(clientDisconnected);
        }

		};

    /**
     * This method should return the skinID, based on the connected identity
     * @param identity the connected device identity
     * @return the skinID, depending on connected identity
     */
    private String getSkinID( DeviceIdentity identity ) {
        // The result stays defaultSkinID unless both manufacturer and model are non-null and a
        // rule matches. The first three rules need a manufacturer prefix, the first also a model
        // prefix, together with a comparison of build-flavour literals. The last rule needs an
        // exact manufacturer match and yields the flavour skin.
        String skinID = "defaultSkinID";
        if ( identity != null ) {
            final String JVC_MANUFACTURER = "com.jvc";
			final String KENWOOD_MANUFACTURER = "com.kenwood";
            final String FIAT_MANUFACTURER = "ATC";
			final String JAC_MANUFACTURER = "cn.com.foryou";
			final String JAC_MODEL = "JAC";

            String manufacturer = identity.getManufacturer();
            String model = identity.getModel();
            if ( manufacturer != null && model != null ) {

                if( manufacturer.startsWith(JAC_MANUFACTURER) && model.startsWith(JAC_MODEL) &&
						"Multilaser".equals( "Abalta" ) ) {
					skinID = "ForYou_JAC";
                } else if( manufacturer.startsWith(JVC_MANUFACTURER) &&
                        "Multilaser".equals( "JVC" ) ) {
                    skinID = "JVC";
				} else if( manufacturer.startsWith(KENWOOD_MANUFACTURER) &&
                        "Multilaser".equals( "Kenwood" ) ) {
                    skinID = "KENWOOD";
                } else if( manufacturer.equals(FIAT_MANUFACTURER) ) {
                    skinID = "Multilaser";
                }
            }
        }
        return skinID;
    }

	/**
	 * Builds a pipe-separated key=value string with booleans as 1 or 0. Example: with only the
	 * overlay on and the percent set to 150, it reads
	 * show_debug_frame_time_overlay=1|uip_keep_phone_dpi=0|...|uip_max_app_canvas_scale_factor_percent=150|...
	 * A percent value that is not an integer, such as abc, leaves 0.
	 */
	@SuppressLint("DefaultLocale")
	private String createDebugFeatureString(SharedPreferences preferences) {

		int showDebugTextOverlay = preferences.getBoolean("show_debug_frame_time_overlay", false) ? 1 : 0;

		int uip_keep_phone_dpi = preferences.getBoolean("uip_keep_phone_dpi", false) ? 1 : 0;
		int uip_scale_app_canvas_to_dpi_mode = preferences.getBoolean("uip_scale_app_canvas_to_dpi_mode", false) ? 1 : 0;
		int uip_max_app_canvas_scale_factor_percent = 0;
		String uip_max_app_canvas_scale_factor_percent_string = preferences.getString("uip_max_app_canvas_scale_factor_percent", "0");
		try
        {
			uip_max_app_canvas_scale_factor_percent = Integer.valueOf(uip_max_app_canvas_scale_factor_percent_string);
        }
		catch (NumberFormatException nfe){
			/* Do nothing */
		}

		int force_enable_mirror_mode_override_dpi = preferences.getBoolean("force_enable_mirror_mode_override_dpi", false) ? 1 : 0;
		int enable_hardware_canvas = preferences.getBoolean("enable_hardware_canvas", false) ? 1 : 0;
		String debugFeatureSettings = String.format("show_debug_frame_time_overlay=%d|uip_keep_phone_dpi=%d|uip_scale_app_canvas_to_dpi_mode=%d|uip_max_app_canvas_scale_factor_percent=%d|force_enable_mirror_mode_override_dpi=%d|enable_hardware_canvas=%d",
				showDebugTextOverlay, uip_keep_phone_dpi, uip_scale_app_canvas_to_dpi_mode, uip_max_app_canvas_scale_factor_percent, force_enable_mirror_mode_override_dpi, enable_hardware_canvas);
		return debugFeatureSettings;
	}

	/**
	 * Re-sends the debug features while bound. Unlike the initial setup, turning the override off
	 * sends null in place of the string.
	 */
	@SuppressLint("DefaultLocale")
	public void updateDebugFeatures(){
		if (m_servicePrivate != null) {
			try {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
				boolean useCustomDebugFeatures = preferences.getBoolean("enable_debug_feature_settings", false);
				if (useCustomDebugFeatures) {
					String debugFeatureSettings = createDebugFeatureString(preferences);
					MCSLogger.log(MCSLogger.eDebug, TAG, "Updating debug features to: " + debugFeatureSettings);
					m_servicePrivate.setProperty("debug_feature_string", debugFeatureSettings);
				}
				else {
					MCSLogger.log(MCSLogger.eDebug, TAG, "Settings debug features to null");
					m_servicePrivate.setProperty("debug_feature_string", null);
				}

			} catch (RemoteException e) {
				MCSLogger.log(MCSLogger.eDebug, TAG, "Could not update debug features!", e);
			}
		}
	}

	boolean isBackendSetupStartedAtLeastOnce() {
		return m_isBackendSetupStartedAtLeastOnce;
	}

	/**
	 * Flag kept only in memory, so it starts false in every new process.
	 */
	void setIsBackendSetupStartedAtLeastOnce(boolean isBackendSetupStartedAtLeastOnce) {
		this.m_isBackendSetupStartedAtLeastOnce = isBackendSetupStartedAtLeastOnce;
	}

	/**
	 * Applies the logging switch locally, all levels or none. When bound, it also sends it to the
	 * service in the same level-list format as the initial setup.
	 */
	void setEnableLogging(boolean enable) {
		MCSLogger.setLogLevel(enable?MCSLogger.eAll:0);

		if (m_servicePrivate != null) {
			try {
				m_servicePrivate.setProperty("enable_logging", enable?
						MCSLogger.eDebug.name() + "|" + MCSLogger.eInfo.name() + "|" +
								MCSLogger.eWarning.name() + "|" + MCSLogger.eError.name() : "");
			} catch (RemoteException e) {
				MCSLogger.log(MCSLogger.eDebug, TAG, "Could not update enable logging!", e);
			}
		}
	}

	/**
	 * A Wi-Fi broadcast change restarts and rebinds the service, because tcpip_broadcast is sent
	 * only in onServiceConnected.
	 */
	void onWifiBroadcastEnabledFlagChanged() {
		startService(true);
	}

    /**
     * With forceRestart, stopService runs first, which also kills the service's process. The
     * service is then started, and both private interfaces are bound by action name to WLService
     * in this package. The connection callbacks finish the setup.
     */
    private void startService(boolean forceRestart) {
        if( forceRestart )
            stopService();

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O ) {
            startService(new Intent(this, WLService.class));
        } else {
            startForegroundService(new Intent(this, WLService.class));
        }

        ServiceHandler.bindService(this, "com.solrelio.weblink.service.interfaces.IWLServicePrivate",
				HostApp.class.getPackage().getName(), WLService.class.getName(),
				m_privateConnection);
        ServiceHandler.bindService(this, "com.solrelio.weblink.service.interfaces.IWLAudioManagerPrivate",
				HostApp.class.getPackage().getName(), WLService.class.getName(),
				m_privateAudioConnection);
    }

	/**
	 * Host-process setup. It registers the JavaScript plugins and an identity plugin whose client
	 * requests go through getIdentityAsync. It then applies preference-driven logging, animation
	 * mode and language, the splash screen and error page, the server URLs, and the initial mux
	 * offset.
	 */
	private void initWLHost(){
		m_host.init(this, false);
        m_host.getWebviewManager().setSkinID("defaultSkinID");
		m_host.getPluginManager().registerPlugin(new WebAppServiceJSPlugin());
		m_host.getPluginManager().registerPlugin(new NprPlugin(this));
		m_host.getPluginManager().registerPlugin(new SmsPlugin(this));
		m_host.getPluginManager().registerPlugin(new ContactsPlugin(this));
		m_host.getPluginManager().registerPlugin(new YoutubePlugin(this));
        m_host.getPluginManager().registerPlugin(new HWButtonMediaControlPlugin(this));
        m_host.getPluginManager().registerPlugin(new MapsPlugin(this));

		// Initialize the device identity plugin with an IIDentityProvider
		// Creating an anonymous implementation of the IIdentityProvider
		// that will supply Backend with the right DeviceIdentity, according
		// to its specification
		m_host.getPluginManager().registerPlugin(new IdentityPlugin(this, new IdentityPlugin.IIDentityProvider() {
			@Override
			public DeviceIdentity getHostIdentity() {
			   DeviceIdentity hostDeviceID = new DeviceIdentity();
				/* Consists of the model name and the last 2 characters of the serial number */
				String systemID = Build.MODEL + Build.SERIAL.substring(Build.SERIAL.length() - 2);
				hostDeviceID.setSystemId(systemID);
                hostDeviceID.setDisplayNameEn(Build.DISPLAY);
				hostDeviceID.setModel(Build.MODEL);
				hostDeviceID.setManufacturer(Build.MANUFACTURER);
				hostDeviceID.setCountryCodes(Locale.getDefault().getCountry());
				hostDeviceID.setOs("Android");
				hostDeviceID.setOsVerison(Build.VERSION.RELEASE);
				return hostDeviceID;
			}

			// Client identity requests from the plugin share the cache and task of
			// getIdentityAsync.
			@Override
			public void getClientIdentityAsync(IdentityPlugin.IIdentityNotification onClientIdentityNotification) {
				HostApp.this.getIdentityAsync(onClientIdentityNotification);
			}
		}));

		m_preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Register for preference change listeners
        m_preferences.registerOnSharedPreferenceChangeListener(m_preferenceChangeListener);

        boolean enableLogging = m_preferences.getBoolean("enable_logging", false);
        if(enableLogging) {
            MCSLogger.setLogLevel(MCSLogger.eAll);
        } else {
            MCSLogger.setLogLevel(0);
        }

        // When unset, animation mode and language fall back to the first entry of their resource
        // value arrays.
        m_host.getAppManager().setAnimationMode(m_preferences.getString("animation_mode", getResources().getStringArray(R.array.entryvalues_animation_mode)[0]));
        m_host.getAppManager().setLanguage(m_preferences.getString("language", getResources().getStringArray(R.array.entryvalues_language)[0]));

		/*
		 * Provide the WebviewManager with a Bitmap of the Splash screen,
		 * so it can display it as soon as the process starts
		 */
		final Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.splash_screen);
		m_host.getWebviewManager().setSplashScreenBitmap(bm);
		// Set the error page for WebViewLoadingError
		m_host.getWebviewManager().setConfigParamString(EWLWebviewConfigParamName.ERR_WEBAPP_URI,
				ERR_WEB_APP_URL);
		/*
		 * Provide the WebviewManager as the object that can tell what UI mode
		 * we are in
		 */
		WEBLINK.getInstance().setCustomUIModeHandler(m_host.getWebviewManager());

		// Plain and secure web-app server URLs come from string resources.
		WLHostUtils.setDefaultServerUrl( getResources().getString(R.string.def_url_wa_server) );
        WLHostUtils.setDefaultSecureServerUrl( getResources().getString(R.string.def_secure_url_wa_server) );

		WLActivityUtils.getInstance().init(this);
       // WLMediaPlayer gets the stored mux offset at startup; later changes arrive through
       // m_preferenceChangeListener.
       WLMediaPlayer.setMuxOffset( m_preferences.getInt("video_mux_offset", 0) );
	}

    // Reads the AOA accessory filters from the accessory_filter XML resource
    private void readAOASettings() {

        // Walks the XML event stream. Each usb-accessory start tag becomes one
        // AndroidAccessoryFilter built from its attributes, and the list is stored even when
        // empty. The buffer collects a text trace of the events. On a parse or read error the
        // exception is printed and no list is stored, because setAoaFilterList comes after the
        // loop. The parser is closed in every case.
        XmlResourceParser parser = getResources().getXml(R.xml.accessory_filter);
        try {
            StringBuffer buffer = new StringBuffer();
            parser.next();
            int eventType = parser.getEventType();
            List<AndroidAccessoryFilter> filterList = new ArrayList<AndroidAccessoryFilter>();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && parser.getName().equals("usb-accessory")) {
                    AndroidAccessoryFilter filter = new AndroidAccessoryFilter();
                    int attCount = parser.getAttributeCount();
                    for( int i=0; i<attCount; i++ )
                    {
                        String attName = parser.getAttributeName(i);
                        String attValue = parser.getAttributeValue(i);

                        buffer.append("\nattribute: " + attName + "=" + attValue);
                        addAttribute(filter, attName, attValue);
                    }
                    filterList.add(filter);
                }

                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        buffer.append("--- Start XML ---");
                        break;
                    case XmlPullParser.START_TAG:
                        buffer.append("\nSTART_TAG: " + parser.getName());
                        break;
                    case XmlPullParser.END_TAG:
                        buffer.append("\nEND_TAG: " + parser.getName());
                        break;
                    case XmlPullParser.TEXT:
                        buffer.append("\nTEXT: " + parser.getText());
                        break;
                }
                eventType = parser.next();
            }

            WLServiceSettings.instance.setAoaFilterList(filterList);

            buffer.append("\n--- End XML ---");
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            parser.close();
        }
    }

    /**
     * Maps the model and manufacturer attributes onto the filter, ignores version, and logs any
     * other name; null arguments are skipped. Example: a tag with only model=foo sets just the
     * model.
     */
    private void addAttribute(AndroidAccessoryFilter filter, String attrName, String attrValue) {
        if( filter==null || attrName==null || attrValue==null )
        	return;

        if( attrName.equals("model") )
        	filter.setModel(attrValue);
        else if( attrName.equals("manufacturer") )
        	filter.setManufacturer(attrValue);
        else if( attrName.equals("version") )
        	; // version is ignored
        else
        	Log.i("====>", "Unssupported AOA attribute found: " + attrName + "=" + attrValue);
    }

	/**
	 * Static, so callers need no reference; it works on the instance that instance() returns. It
	 * acts only when the private action resolves to a service. It then stops the WL server,
	 * unbinds, stops the service by explicit component, and kills the process running it.
	 */
	public static void stopService() {
    	HostApp hostApp = HostApp.instance();
		Intent serviceIntent = new Intent("com.solrelio.weblink.service.interfaces.IWLServicePrivate");
		ResolveInfo resolveInfo = hostApp.getPackageManager().resolveService(serviceIntent, 0);
		if (resolveInfo != null) {
            try {
                if( hostApp.m_servicePrivate!=null )
                    hostApp.m_servicePrivate.stopWLServer();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            try {
				if (hostApp.m_privateConnection != null && hostApp.m_servicePrivate!=null) {
                    hostApp.unbindService(hostApp.m_privateConnection);
                    // unbindService does not deliver onServiceDisconnected, so the callback is
                    // called here by hand to clear m_servicePrivate and detach the managers.
                    hostApp.m_privateConnection.onServiceDisconnected(null);
                }
			}
			catch (IllegalArgumentException e) {
                MCSLogger.log(MCSLogger.eError, TAG, "unbindService error", e);
			}
			ServiceInfo serviceInfo = resolveInfo.serviceInfo;
			serviceIntent.setComponent(new ComponentName(serviceInfo.packageName, serviceInfo.name));
			hostApp.stopService(serviceIntent);
			
			ActivityManager activityManager = (ActivityManager) hostApp.getSystemService(Context.ACTIVITY_SERVICE);
	   	    // Searches at most 100 running services and kills the process of the first one whose
	   	    // component matches the stopped service.
	   	    for (ActivityManager.RunningServiceInfo runningServiceInfo : activityManager.getRunningServices(100)) {
	   	        if (serviceIntent.getComponent().equals((runningServiceInfo.service))) {
	   	            android.os.Process.killProcess(runningServiceInfo.pid);
	   	            break;
	   	        }
	   	    }
		}
    }

    public IWLServicePrivate getServicePrivate() {
        return m_servicePrivate;
    }

    /**
     * Selects a keyboard among those registered with the service's keyboard manager. The requested
     * ID is matched without regard to case, and with no match the first registered ID is used.
     * Returns false when unbound, when the ID is null, when no keyboards are registered, or when
     * any call throws.
     */
    public boolean setKeyboard( String keyboardID ) {
    	if( m_servicePrivate!=null && keyboardID!=null ) {
    		try {
    			IWLKeyboardManager kbMgr = m_servicePrivate.getKeyboardManager();
				String[] keyboards = kbMgr.getRegisteredKeyboardIDs();
    			if( keyboards!=null && keyboards.length>0 ) {
    				boolean foundKB = false;
    				for( String kb : keyboards ) {
    					if( kb!=null && kb.compareToIgnoreCase(keyboardID)==0 ) {
    						foundKB = true;
    						break;
    					}
    				}

    				// Example: with qwerty and azerty registered, a request for QWERTY matches and
    				// is passed on as QWERTY, while dvorak falls back to qwerty.
    				if( !foundKB )
    					keyboardID = keyboards[0];

    				boolean result = kbMgr.setCurrentKeyboard( keyboardID );

					try {
						m_currentKBID = kbMgr.getCurrentKeyboard();
					} catch (Exception e) {
					}

					return result;
				}
			} catch (Exception e) {
			}
		}
		return false;
	}

    /**
     * SharedPreferences holds registered listeners only weakly, so this listener sits in a final
     * field to stay registered; initWLHost registers it. applyAudioSettingsForIdentity triggers it
     * by writing both audio keys.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener m_preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener(){
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Keeps WLMediaPlayer and the audio service in step with the preferences. It uses the
			// same revision gates and defaults as the initial bind.
			// A key is null when all preferences are cleared at once (EULA declined).
			if ("video_mux_offset".equals(key)) {
                int muxOffsetChanged = m_preferences.getInt("video_mux_offset", 0);
                WLMediaPlayer.setMuxOffset(muxOffsetChanged);

                if( m_privateAudioInterface!=null ) {
                    try {
                        if( m_privateAudioInterface.getInterfaceRevision() >= 2 )
                            m_privateAudioInterface.setMuxOffset(muxOffsetChanged);
                    } catch (RemoteException e) {
                        MCSLogger.log(MCSLogger.ELogType.eError, TAG,
                                      "Unable to set mux-offset.");
                        e.printStackTrace();
                    }
                }
			} else if ("audio_preroll".equals(key)) {
                int preroll = m_preferences.getInt("audio_preroll", 200);
                if( m_privateAudioInterface!=null ) {
                    try {
                        if( m_privateAudioInterface.getInterfaceRevision() >= 1 )
                            m_privateAudioInterface.setPreroll(preroll);
                    } catch (RemoteException e) {
                        MCSLogger.log(MCSLogger.ELogType.eError, TAG,
                                      "Unable to set audio preroll.");
                        e.printStackTrace();
                    }
                }
            }
		}
	};

    /**
     * Answers at once from the cache when a fetch has finished. Otherwise it starts a new
     * GetIdentityTask and keeps it in m_getIdentityTask, replacing any earlier reference.
     * AsyncTask.execute runs tasks one after another on a shared serial executor, so a second
     * request waits for the first and then takes the cached branch in doInBackground.
     */
    public void getIdentityAsync(IdentityPlugin.IIdentityNotification onClientIdentityNotification) {
        if (m_getIdentityFinished) {
            onClientIdentityNotification.onClientIdentityCheck(m_identity);
        } else {
            m_getIdentityTask = new GetIdentityTask();
            m_getIdentityTask.execute(onClientIdentityNotification);
        }
    }

    /**
     * Polls the service for the peer identity JSON every 20 ms within a 15000 ms budget, about 750
     * tries, and stops early on cancel or interrupt. Unless cancelled, it parses the JSON into
     * m_identity, keeping the old value if none arrived. It then notifies only the first callback
     * and marks the fetch finished.
     */
    private class GetIdentityTask extends AsyncTask<IdentityPlugin.IIdentityNotification, Void, Void> {

        @Override
        protected Void doInBackground(IdentityPlugin.IIdentityNotification... onClientIdentityNotifications) {
            MCSLogger.log(TAG, "GetIdentityTask start");
            // Without a callback there is nothing to notify, so the task ends without touching
            // state.
            if (onClientIdentityNotifications == null) {
                return null;
            }

            if (onClientIdentityNotifications.length == 0) {
                return null;
            }

            if (m_getIdentityFinished) {
                onClientIdentityNotifications[0].onClientIdentityCheck(m_identity);
                MCSLogger.log(TAG, "GetIdentityTask returned cached identity");
                return null;
            }

            long startTime = SystemClock.uptimeMillis();
            String identityJson = null;
            int totalWaitTime = 15000;
            while (identityJson == null && totalWaitTime > 0 && !isCancelled()) {
                try {
                    identityJson = (m_servicePrivate != null)?m_servicePrivate.getPeerDeviceIdentity():null;
                } catch (RemoteException e) {
                }
                if(identityJson == null) {
                    try {
                        Thread.sleep(20);
                        // Only sleep time counts against the budget, so the real wait grows when
                        // each remote call takes time.
                        totalWaitTime -= 20;
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
            // A cancelled task neither notifies nor marks the fetch finished, so the next
            // getIdentityAsync starts a new fetch.
            if (!isCancelled()) {
                MCSLogger.log(TAG, "GetIdentityTask total time: " + (SystemClock.uptimeMillis() - startTime));

                MCSLogger.log(TAG, identityJson);
                if (identityJson != null) {
                    m_identity = WLHostAppUtils.parseIdentityFromJson(identityJson);
                }
                onClientIdentityNotifications[0].onClientIdentityCheck(m_identity);
                m_getIdentityFinished = true;
            } else {
                MCSLogger.log(TAG, "GetIdentityTask canceled");
            }

            return null;
        }
    }

    /**
     * Performs the same audio setup as m_privateAudioConnection.onServiceConnected for a given
     * binder, with the same revision gates and defaults.
     */
    private void bindAudioPrivateService(IBinder service) {
        m_privateAudioInterface = IWLAudioManager_Private.Stub.asInterface(service);
        if (m_privateAudioInterface != null) {
            // Initialize the private audio interface with
            // audio parameters of the server's audio codec:
            WLAudioFormat format = new WLAudioFormat(AudioFormat.getDefaultAudioFormat());
            WLAudioChannelConfig config = WLAudioChannelConfig.getDefaultConfig();

            try {
                m_privateAudioInterface.init(format, config);

                int preroll = m_preferences.getInt("audio_preroll", 200);
                if( m_privateAudioInterface.getInterfaceRevision() >= 1 )
                    m_privateAudioInterface.setPreroll(preroll);

                int muxOffset = m_preferences.getInt("video_mux_offset", 0);
                if( m_privateAudioInterface.getInterfaceRevision() >= 2 )
                    m_privateAudioInterface.setMuxOffset(muxOffset);
            } catch (RemoteException e) {
                MCSLogger.log(MCSLogger.eError, TAG,
                        "AudioManager service init error=" + e.getLocalizedMessage());
            }
        }
    }

    /***********************************************************************************************/

    private UsbAccessory m_attachedAccessory = null;
    /**
     * Forwards the accessory at once when bound. Otherwise it keeps only the latest one, which
     * onServiceConnected forwards after a successful startWLServer. A remote failure here leaves
     * the buffer unchanged.
     */
    public void onAccessoryAttached(UsbAccessory accessory) {

        if( m_servicePrivate!=null ) {
            try {
                m_servicePrivate.onAccessoryAttached(accessory);
                m_attachedAccessory = null;
            } catch (RemoteException e) {
                MCSLogger.log(TAG, "onAccessoryAttached:", e);
            }
        }
        else
            m_attachedAccessory = accessory;
    }

    /***********************************************************************************************/

    void setIsInForeground(boolean isInForeground) {
        // Stores the flag under the instance lock. The service is told only from the host process
        // and only while bound, and any failure is printed.
        synchronized (this) {
            m_isInForeground = isInForeground;
        }
        if( m_servicePrivate!=null && !isService() ) {
            try {
                m_servicePrivate.setIsHostForeground(isInForeground);
            } catch(Throwable ex) {
                ex.printStackTrace();
            }
        }
    }
    private synchronized boolean isInForeground() {
        return m_isInForeground;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Going to UI_HIDDEN also marks the host as background. m_numResumed is left unchanged.
        if( level==TRIM_MEMORY_UI_HIDDEN ) {
            setIsInForeground(false);
            MCSLogger.log("====>", "onTrimMemory()");
        }
    }

    /***********************************************************************************************/

    class AppLifecycleTracker implements ActivityLifecycleCallbacks {
        /**
         * Count of resumed activities. Going from 0 to 1 marks foreground and from 1 to 0 marks
         * background. The guard keeps a pause without a matching resume from pushing it below
         * zero.
         */
        private int m_numResumed = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (m_numResumed == 0) {
                setIsInForeground(true);
            }
            m_numResumed++;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (m_numResumed > 0) {
                m_numResumed--;
                if (m_numResumed == 0) {
                    // app went to background
                    setIsInForeground(false);
                }
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    /***********************************************************************************************/

    public void onLocaleChanged() {
        // Sends the unlock prompt in the current locale, and nothing while unbound.
        // onServiceConnected calls this after startup so the service gets it.
        if( m_servicePrivate!=null ) {
            String lockMessage = getResources().getString(R.string.please_unlock_phone);
            try {
                m_servicePrivate.setProperty(PROP_LOCK_MESSAGE, lockMessage);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /***********************************************************************************************/

	@Override
	public boolean isService() {
		// This check picks the role in onCreate and decides whether setIsInForeground reports to
		// the service.
		return AppUtils.isService(this);
	}
	
	@Override
	public String getServicePackageName() {
		return getPackageName();
	}

    /***********************************************************************************************/

    void onEULAAceepted(){
        // Starts and binds the service without stopping it first.
        startService(false);
    }

    /**
     * Stops and unbinds the service, then kills this process.
     */
    void onEULADeclined(){
        stopService();
        stopMe();
    }

    private void stopMe() {
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
    }

    /***********************************************************************************************/

    public void onWifiDirectEnabledFlagChanged(boolean enableWifiDirect) {
        // Unlike Wi-Fi broadcast, Wi-Fi Direct changes are applied live through a property without
        // a restart. They are ignored while unbound.
        if( m_servicePrivate!=null ) {
            try {
                m_servicePrivate.setProperty(PROP_ENABLE_WIFIDIRECT, enableWifiDirect?"YES":"NO");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /***********************************************************************************************/

    private boolean isNativeAppAllowed(int pid) {
        // Admits a pid only on interface revision 1 or newer and with a non-null bundle ID. The
        // home app is always admitted. Otherwise the bundle ID, or the application name when the
        // bundle ID is empty, must equal the app ID of a native app in the app manager's list. A
        // remote failure denies.
        try {
            if( m_servicePrivate.getInterfaceRevision() < 1 )
                return false;

            String bundleID = m_servicePrivate.getApplicationID(pid);
            String appName = m_servicePrivate.getApplicationName(pid);
            if( bundleID == null )
                return false;

            if( bundleID.equals(m_homeAppID) )
                return true;

            for( ShortAppInfo info : m_host.getAppManager().getAppInfos() ) {
                String pkgName = bundleID.isEmpty() ? appName : bundleID;
                if( pkgName!=null && info.isNativeApp() && info.getAppID().equals(pkgName) )
                    return true;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /***********************************************************************************************/

    public boolean isConnected() {
        // Revision 3 and newer answer from the service directly. An unbound service, an older
        // revision or a remote failure falls back to m_isConnected.
        if( m_servicePrivate != null ) {
            try {
                if( m_servicePrivate.getInterfaceRevision() >= 3 )
                    return m_servicePrivate.isWLClientConnected();
            } catch (RemoteException e) {
            }
        }
        return m_isConnected;
    }

	/***********************************************************************************************/

    private final Handler m_handler = new Handler();
    /**
     * Handed to the service in onServiceConnected on revision 2 or newer. It relays mirrored-app
     * activation and deactivation to AnalyticsManager.
     */
    private IAnalyticsManager m_analyticsManager = new IAnalyticsManager.Stub() {
        @Override
        public void onMirroredApplicationActivated(String packageOrBundleId) throws RemoteException {
            AnalyticsManager.getInstance().onMirroredApplicationActivated(packageOrBundleId);
        }

        @Override
        public void onMirroredApplicationDeactivated(String packageOrBundleId) throws RemoteException {
            AnalyticsManager.getInstance().onMirroredApplicationDeactivated(packageOrBundleId);
        }
    };

    /**
     * Registered at the end of onServiceConnected. Loading finished and availability both reuse
     * onAppsChanged, which sends the list only while bound and ignores remote failures.
     */
    private IWLAppManagerNotification m_appManagerNotification = new IWLAppManagerNotification() {
        @Override
        public void onAppsFinishedLoading() {
            onAppsChanged(false);
        }

        @Override
        public void onAppsChanged(boolean needHomeRestart) {
            WLAppManager appManager = WLHost.getInstance().getAppManager();
            try {
                if (m_servicePrivate != null) {
                    WLAppInfoParcelable[] pkgs = appManager.getApplicationsParcelable();
                    m_servicePrivate.setAppInfos(pkgs);
                }
            } catch (RemoteException e) {
            }
        }

        @Override
        public void onAppsFailedLoading(EBackendError error) {

        }

        @Override
        public void onAppsStartedLoading() {

        }

        @Override
        public void onAppsAvaialble() {
            onAppsChanged(false);
        }

        @Override
        public void onAppsWillChange(boolean needHomeRestart) {

        }

        @Override
        public void onAppDownloadProgress(double progress, int index, int total) {

        }

        @Override
        public void onUninstalledNativeAppLaunchRequested(String appId, String appName, String installLocation) {

        }
    };
}
