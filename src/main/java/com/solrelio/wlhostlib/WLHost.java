/*
 * Holds one process-wide instance that owns the app, plugin, webview and account managers plus the
 * JavaScript plugins. init must run first: it stores the Application, builds every manager and
 * plugin, hands most plugins the one shared WLHostHandle, registers them with the plugin manager
 * and then initialises it. The getters hand out the built objects. terminate shuts down the
 * webview, plugin and account managers and clears three references, after which their getters
 * return null.
 */
package com.solrelio.wlhostlib;

import android.app.Application;

import com.solrelio.wlhostlib.mirroring.WLHostAppMirroringManager;
import com.solrelio.wlhostlib.plugins.AudioPlugin;
import com.solrelio.wlhostlib.plugins.BrowserPlugin;
import com.solrelio.wlhostlib.plugins.DriverDistractionPlugin;
import com.solrelio.wlhostlib.plugins.DynamicNotificationsPlugin;
import com.solrelio.wlhostlib.plugins.HttpRequestsPlugin;
import com.solrelio.wlhostlib.plugins.MediaPlayerPlugin;
import com.solrelio.wlhostlib.plugins.NotificationsPlugin;
import com.solrelio.wlhostlib.plugins.ScaleInjectPlugin;
import com.solrelio.wlhostlib.plugins.SpeechRecognitionPlugin;
import com.solrelio.wlhostlib.plugins.StandardWLHostPlugin;
import com.solrelio.wlhostlib.plugins.TextToSpeechPlugin;
import com.solrelio.wlhostlib.plugins.VehicleDataPlugin;
import com.solrelio.wlhostlib.plugins.VideoPlayerPlugin;

/**
 * The WLHost singleton class is an entry point other class should access to perform some tasks.
 *
 */
public class WLHost {
    private static final String TAG = "WLHost";
    /**
     * Stays null until init; getApplication returns it to classes that need a Context.
     */
    private Application m_app;
    private WLAppManager m_appManager;

    private PluginManager m_pluginManager;

    // The plugin implementing the standard WebLink JavaScript interface
    private StandardWLHostPlugin m_standardWLHostPlugin;

    private TextToSpeechPlugin m_textToSpeechPlugin;

    private ScaleInjectPlugin m_scaleInjectPlugin;
    private NotificationsPlugin m_notificationsPlugin;
    private VehicleDataPlugin m_vehicleDataPlugin;
    private SpeechRecognitionPlugin m_speechRecognitionPlugin;
    private MediaPlayerPlugin m_mediaPlayerPlugin;
    private AudioPlugin m_audioJavascriptPlugin;
    private VideoPlayerPlugin m_videoPlugin;
    private BrowserPlugin m_browserPlugin;
    private DynamicNotificationsPlugin m_dynamicNotificationsPlugin;
    private DriverDistractionPlugin m_driverDistractionPlugin;
    private HttpRequestsPlugin m_httpRequestsPlugin;

    /**
     * Created lazily by getInstance and never reset, so terminate followed by init reuses the same
     * object.
     */
    private static WLHost ms_instance;
    /**
     * Built with the object, before init, and passed to every plugin constructor that takes a
     * handle, so all of them share this one instance.
     */
    private WLHostHandle m_hostHandle = new WLHostHandle();
    private WLWebviewManager m_webViewManager;

    private WLUserAccountManager m_accountManager;

    /**
     * Set only by init; false until then.
     */
    private boolean m_isDebugMode;

    // App Mirroring
    private WLHostAppMirroringManager m_appMirroringManager;

    private WLClientActionRequestManager m_clientActionRequestManager;

    /**
     * Private so getInstance is the only way to obtain an instance.
     */
    private WLHost()
    {
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized WLHost getInstance()
    {
        if(ms_instance == null)
        {
            ms_instance = new WLHost();
        }
        return ms_instance;
    }

    /**
     * Must run before any getter or onAppResumed is used; calling it again replaces every manager
     * and plugin with new objects.
     */
    public void init(Application app, boolean isDebugMode)
    {
        m_isDebugMode = isDebugMode;

        m_app = app;

        m_appManager = new WLAppManager();
        m_pluginManager = new PluginManager();
        m_webViewManager = new WLWebviewManager();
        m_accountManager = new WLUserAccountManager();

        m_standardWLHostPlugin = new StandardWLHostPlugin(m_hostHandle);
        m_textToSpeechPlugin = new TextToSpeechPlugin(m_hostHandle);
        m_scaleInjectPlugin = new ScaleInjectPlugin(m_hostHandle);
        m_notificationsPlugin = new NotificationsPlugin(m_hostHandle);
        m_vehicleDataPlugin = new VehicleDataPlugin(m_hostHandle);
        m_speechRecognitionPlugin = new SpeechRecognitionPlugin(m_hostHandle);
        m_mediaPlayerPlugin = new MediaPlayerPlugin(m_hostHandle);
        m_audioJavascriptPlugin = new AudioPlugin(m_hostHandle);
        m_videoPlugin = new VideoPlayerPlugin(m_hostHandle);
        m_browserPlugin = new BrowserPlugin(m_hostHandle);
        m_dynamicNotificationsPlugin = new DynamicNotificationsPlugin(m_hostHandle);
        m_httpRequestsPlugin = new HttpRequestsPlugin(m_hostHandle);
        // The only plugin built without the shared handle.
        m_driverDistractionPlugin = new DriverDistractionPlugin();
        m_appMirroringManager = new WLHostAppMirroringManager();
        m_clientActionRequestManager = new WLClientActionRequestManager();

        // The app and account managers are initialised before any plugin is registered or
        // initialised.
        m_appManager.init();
        m_accountManager.init();

        // Registration order differs from construction order: the scale-inject plugin is
        // registered first and the driver-distraction plugin last.
        m_pluginManager.registerPlugin(m_scaleInjectPlugin);
        m_pluginManager.registerPlugin(m_standardWLHostPlugin);
        m_pluginManager.registerPlugin(m_textToSpeechPlugin);
        m_pluginManager.registerPlugin(m_vehicleDataPlugin);
        m_pluginManager.registerPlugin(m_notificationsPlugin);
        m_pluginManager.registerPlugin(m_speechRecognitionPlugin);
        m_pluginManager.registerPlugin(m_mediaPlayerPlugin);
        m_pluginManager.registerPlugin(m_audioJavascriptPlugin);
        m_pluginManager.registerPlugin(m_videoPlugin);
        m_pluginManager.registerPlugin(m_browserPlugin);
        m_pluginManager.registerPlugin(m_dynamicNotificationsPlugin);
        m_pluginManager.registerPlugin(m_httpRequestsPlugin);
        m_pluginManager.registerPlugin(m_driverDistractionPlugin);

        // Runs only after all thirteen plugins are registered.
        m_pluginManager.init();
    }

    /**
     * Shuts down the webview, plugin and account managers in that order, then clears the webview,
     * app and plugin manager references; the account, mirroring and client-action managers stay
     * set.
     */
    public void terminate()
    {
        m_webViewManager.terminate();
        m_pluginManager.terminate();

        m_accountManager.terminate();

        m_webViewManager = null;
        m_appManager = null;
        m_pluginManager = null;
    }

    public Application getApplication()
    {
        return m_app;
    }

    public WLAppManager getAppManager()
    {
        return m_appManager;
    }

    public PluginManager getPluginManager()
    {
        return m_pluginManager;
    }

    public WLWebviewManager getWebviewManager()
    {
        return m_webViewManager;
    }

    public WLUserAccountManager getAccountManager()
    {
        return m_accountManager;
    }

    public boolean isDebugMode()
    {
        return m_isDebugMode;
    }

    /**
     * Forwards to the app manager, so it needs init to have run and terminate not to have cleared
     * that manager.
     */
    public void onAppResumed()
    {
        m_appManager.onAppResumed();
    }

    /**
     * Null until init.
     */
    public WLHostAppMirroringManager getAppMirroringManager() {
        return m_appMirroringManager;
    }

    public WLClientActionRequestManager getClientActionRequestManager() {
        return m_clientActionRequestManager;
    }
}
