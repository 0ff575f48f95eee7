/*
 * Runs the service side of a link between this device and one connected client: it builds the
 * video the client sees, routes the client's input, and keeps track of which registered app is
 * active. Overlays are kept in a list sorted by z-order. An encoding thread draws the visible
 * overlays into an IFrameEncoder. Each encoded buffer is sent back as a FillRectangleCommand
 * through the WLServer's connection manager. Incoming client commands go through one
 * ICommandHandler, which sets up video, changes the frame rate, dispatches input to overlays from
 * the top down, or passes the command to the current app. Apps register through a
 * RemoteCallbackList, and activation requests are debounced with delayed Runnables on a
 * main-thread Handler. getInstance and then init must run before anything else, and a
 * VideoConfigCommand must arrive before frames are encoded.
 */
package com.solrelio.weblinkmultilaser.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbAccessory;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.mcs.logger.android.EventLogger;
import com.solrelio.srmanager.SRManager;
import com.solrelio.srmanager.SRManagerConfig;
import com.solrelio.weblink.core.WLClientFeatures;
import com.solrelio.weblink.core.WLConnectionManager;
import com.solrelio.weblink.core.WLTypes;
import com.solrelio.weblink.core.audioconfig.AudioFormat;
import com.solrelio.weblink.core.authentication.DeviceIdentity;
import com.solrelio.weblink.core.authentication.EAuthenticationStatus;
import com.solrelio.weblink.core.commandhandling.AppCatalogCommand;
import com.solrelio.weblink.core.commandhandling.BrowserCommand;
import com.solrelio.weblink.core.commandhandling.ClientFeaturesCommand;
import com.solrelio.weblink.core.commandhandling.CloseVirtualConnectionCommand;
import com.solrelio.weblink.core.commandhandling.Command;
import com.solrelio.weblink.core.commandhandling.FillRectangleCommand;
import com.solrelio.weblink.core.commandhandling.FrameDiagnosticCommand;
import com.solrelio.weblink.core.commandhandling.HideKeyboardCommand;
import com.solrelio.weblink.core.commandhandling.ICommandHandler;
import com.solrelio.weblink.core.commandhandling.KeyboardCommand;
import com.solrelio.weblink.core.commandhandling.MouseCommand;
import com.solrelio.weblink.core.commandhandling.PingCommand;
import com.solrelio.weblink.core.commandhandling.SetCurrentAppCommand;
import com.solrelio.weblink.core.commandhandling.SetFpsCommand;
import com.solrelio.weblink.core.commandhandling.ShowKeyboardCommand;
import com.solrelio.weblink.core.commandhandling.SyncSessionTimeCommand;
import com.solrelio.weblink.core.commandhandling.TouchCommand;
import com.solrelio.weblink.core.commandhandling.VideoConfigCommand;
import com.solrelio.weblink.core.commandhandling.VideoControlCommand;
import com.solrelio.weblink.core.commandhandling.VirtualConnectionDataCommand;
import com.solrelio.weblink.core.commandhandling.WaitIndicatorCommand;
import com.solrelio.weblink.driverdistraction.DriverDistractionManager_Private;
import com.solrelio.weblink.sdk.driverdistraction.EDriverRestrictionLevel;
import com.solrelio.weblink.sdk.driverdistraction.IWLDriverDistractionNotification;
import com.solrelio.weblink.service.interfaces.IAccessibilityServiceEventReceiver;
import com.solrelio.weblink.service.interfaces.IAnalyticsManager;
import com.solrelio.weblink.service.interfaces.IClientActionRequestManager;
import com.solrelio.weblink.service.interfaces.IPermissionManager;
import com.solrelio.weblink.service.interfaces.IWLAccessibilityService;
import com.solrelio.weblink.service.interfaces.IWLApp;
import com.solrelio.weblink.service.interfaces.IWLAppNotification;
import com.solrelio.weblink.service.interfaces.IWLInputConnection;
import com.solrelio.weblink.service.interfaces.IWLNotificationListenerService;
import com.solrelio.weblink.service.interfaces.IWLServicePrivateNotification;
import com.solrelio.weblink.service.interfaces.IWLVirtualConnectionNotification;
import com.solrelio.weblink.service.interfaces.WLAppInfoParcelable;
import com.solrelio.weblink.service.interfaces.WLServiceSettings;
import com.solrelio.weblink.service.interfaces.driverdistraction.IDriverDistractionNotification;
import com.solrelio.weblink.utils.AppUtils;
import com.solrelio.weblink.utils.WLEventUtils;
import com.solrelio.weblinkmultilaser.audio.WLAudioManager_Private;
import com.solrelio.weblinkmultilaser.barcodegeneration.WLBarcodeOverlay;
import com.solrelio.weblinkmultilaser.keyboard.WLKeyboardManager;
import com.solrelio.weblinkmultilaser.keyboard.WLKeyboardOverlay;
import com.solrelio.weblinkmultilaser.service.authentication.IServerAuthenticationNotification;
import com.solrelio.weblinkmultilaser.service.mirroring.AppDetector;
import com.solrelio.weblinkmultilaser.service.mirroring.AppMirroringManager;
import com.solrelio.weblinkmultilaser.service.mirroring.IMirroringNotification;
import com.solrelio.weblinkmultilaser.video.FrameEncoderFactory;
import com.solrelio.weblinkmultilaser.video.FrameEncoderH264;
import com.solrelio.weblinkmultilaser.video.FrameEncoderI420;
import com.solrelio.weblinkmultilaser.video.FrameEncoderRGB;
import com.solrelio.weblinkmultilaser.video.FrameEncoderYUV;
import com.solrelio.weblinkmultilaser.video.IFrameEncodedHandler;
import com.solrelio.weblinkmultilaser.video.IFrameEncoder;
import com.solrelio.wlappservices.SecureServiceManager;
import com.solrelio.wlappservices.ServiceManager;
import com.solrelio.wlmediamanager.WLAudioChannelConfig;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton that acts as the overlay manager for every overlay it creates and as the
 * receiver of driver-distraction level changes, which it forwards to the app detector and the
 * mirroring manager.
 */
public final class WLServiceImpl implements IWLDriverDistractionNotification, IOverlayManager {

    /**
     * Created lazily under the class lock in getInstance. If the constructor throws
     * UnsupportedOperationException, this stays null and getInstance returns null.
     */
    private static WLServiceImpl ms_instance = null;

    /**
     * Upper bound applied in handleSetFps. Together with the lower bound of 1 fps, the capture
     * interval stays between 16 ms (1000 / 60, truncated) and 1000 ms.
     */
    private static final int MAX_FPS = 60;
    /**
     * Target milliseconds between encoded frames until the client sends SetFpsCommand. 30 ms is
     * about 33 frames per second.
     */
    private static final int DEFAULT_CAPTURE_INTERVAL = 30;
    private static final String TAG = "WLServiceImpl";

    /**
     * Keys for m_properties, which is passed whole to the server in startWLServer. Of these keys,
     * onPropertyChanged acts only on enable_logging and lock_screen_message.
     */
    public static final String PROP_SERVER_NAME = "server_name";

    public static final String PROP_BT_ADAPTER = "bt_adapter";
    public static final String PROP_BT_SERVICE_ID = "bt_service_id";
    public static final String PROP_ENABLE_BLUETOOTH = "enable_bluetooth";
    public static final String PROP_ENABLE_WIFIDIRECT = "enable_wifidirect";
    public static final String PROP_ENABLE_LOGGING = "enable_logging";
    public static final String PROP_LOCK_MESSAGE = "lock_screen_message";
    /**
     * Keyboard ID reported to apps when client feature flag 1 is set. Both onKeyboardTypeChanged
     * and the activation runnable use it that way.
     */
    public static final String PROP_DEFAULT_KB_ID = "defaultID";
    public static final String PROP_DEFAULT_KB_NAME = "Client side";

    /**
     * Values returned by getKeyboardMode. Full-screen and condensed write a boolean extra into the
     * EditorInfo in showKeyboard; default leaves the EditorInfo untouched.
     */
    public static final int KBD_MODE_FULL_SCREEN = 0;
    public static final int KBD_MODE_CONDENSED = 1;
    public static final int KBD_MODE_DEFAULT = 2;

    public static final String WLAccessibilityNoTouchServiceID = "WLAccessibilityNoTouchService";
    public static final String WLAccessibilityTouchServiceID = "WLAccessibilityTouchService";

    /**
     * Sort keys for m_overlays, which is kept in ascending order. A higher value is drawn later,
     * so it covers lower layers, and it is offered input first. The last three sit near
     * Integer.MAX_VALUE so they stay above every small value.
     */
    public static final int Z_ORDER_APP = 0;
    public static final int Z_ORDER_APP_MIRROR_BACK = 1;
    public static final int Z_ORDER_APP_MIRROR_CANVAS = 2;
    public static final int Z_ORDER_BARCODE = 3;
    public static final int Z_ORDER_KEYBOARD = 4;
    public static final int Z_ORDER_PROGRESS = 5;
    public static final int Z_ORDER_VOICE_RECOGNITION = 6;
    public static final int Z_ORDER_NOTIFICATION = 7;
    public static final int Z_ORDER_LOADING_ANIMATION = Integer.MAX_VALUE - 2;
    public static final int Z_ORDER_LOCK_SCREEN_MSG = Integer.MAX_VALUE - 1;
    public static final int Z_ORDER_MAX = Integer.MAX_VALUE;

    private static final String MANUFACTURER_MOTREX = "kr.co.motrex";

    /**
     * Length of a temporary foreground period. m_exitForegroundService drops foreground status
     * after this many milliseconds unless a client has connected by then.
     */
    private static final int TEMPORARY_FOREGROUND_TIMEOUT_MS = 10000;

    /**
     * Fixed ID of the foreground notification. Reusing the same ID on every startForeground call
     * replaces the notification instead of stacking a new one.
     */
    private static final int NOTIFICATION_ID = 23623;
    private static final String NOTIFICATION_CHANNEL_ID_SERVICE = "com.solrelio.weblinkmultilaser.service.WLService";

    /**
     * Server configuration set through setProperty. startWLServer and getClientFeaturesString read
     * it.
     */
    private final HashMap<String, String> m_properties = new HashMap<>();
    private WLClientFeatures m_clientFeatures;
    private Context m_context;
    private WLServer m_server;
    private IWLServicePrivateNotification m_privateListener;
    private final AppNotificationList m_appNotificationList = new AppNotificationList();
    /**
     * Kept sorted by ascending z-order in addOverlay. As a CopyOnWriteArrayList, it lets the
     * encoding thread and the input handlers iterate a snapshot while overlays are added or
     * removed on other threads.
     */
    private final CopyOnWriteArrayList<IOverlay> m_overlays = new CopyOnWriteArrayList<>();

    /**
     * Source size, client-side encode size, encoder parameters and encoder ID all come from the
     * last VideoConfigCommand. They are zero or null until then and are reset on connection close,
     * so startFrameEncoder refuses to run between connections.
     */
    private int m_srcWidth;
    private int m_srcHeight;
    private int m_encWidth;
    private int m_encHeight;
    private String m_encParams;
    private int m_encoderID;
    /**
     * Dirty flag set by overlay list changes and by SurfaceTexture frame callbacks on other
     * threads, and cleared by the encoding thread. A new frame is drawn and encoded only while it
     * is set; volatile makes those writes visible across threads.
     */
    private volatile boolean m_overlaysChanged;

    /**
     * The activated app, or null. It is set only by m_activationRunnable and cleared by
     * deactivation, app death, comm-thread close and connection close.
     */
    private WLAppWrapper m_currentApp;

    /**
     * Main-looper handler. Activation, retries, the loading timeout, the foreground timeout and
     * keyboard show/hide all run through it on the main thread.
     */
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    /**
     * m_activationPID and m_activationTimeMs hold the newest accepted activation request.
     * activateApplication uses the time to drop requests that started earlier; -1 means none yet.
     */
    private int m_activationDelay = 100;
    private int m_activationPID = -1;
    private long m_activationTimeMs = -1;

    /**
     * Arguments saved for m_activateRetryRunnable while activation waits for the home app to leave
     * the foreground. The PID and time are reset to -1 once a request is accepted or abandoned.
     */
    private int m_activationRetryPID = -1;
    private long m_activationRetryTimeMs = -1;
    private int m_activationRetryCount;

    /**
     * PID whose first overlay frame dismisses the loading overlay (see m_frameListener). If no
     * frame arrives within m_loadingPidTimeoutMs, m_loadingPidTimeoutRunnable hides the loading
     * screen instead.
     */
    private int m_loadingPid = -1;
    private int m_loadingPidTimeoutMs = 10000;

    private static final int APP_SWITCH_ANIMATION_TIMEOUT_MS = 5000;
    /**
     * Sleeper threads that hide the loading screen or the wait indicator after a timeout. A new
     * request, an explicit command or a successful activation interrupts them.
     */
    private Thread m_appSwitchTimeoutThread = null;
    private Thread m_waitIndicatorTimeoutThread = null;

    private IFrameEncoder m_frameEncoder;
    private int m_currAppID;
    /**
     * Milliseconds the encoding thread aims for between encodes. handleSetFps changes it.
     */
    private int m_captureInterval = DEFAULT_CAPTURE_INTERVAL;
    private WLKeyboardOverlay m_keyboardOverlay;
    private WLBarcodeOverlay m_barcodeOverlay;
    private String m_clientFeaturesString = "";
    private String m_debugFeaturesString = "";
    private String m_serviceProcessName = null;
    private String m_lockScreenMessage;

    /**
     * While the client keyboard is shown, the Z_ORDER_APP overlay is drawn
     * m_offsetForClientKeyboard pixels lower, and incoming mouse and touch events are shifted by
     * the same amount. sendCommand sets or clears the flag as Show/HideKeyboardCommand pass
     * through.
     */
    private boolean m_shouldOffsetForKeyboard = false;
    private int m_offsetForClientKeyboard = 0;
    /**
     * Set by pauseFrameEncoder so that resumeFrameEncoder knows to start a new thread. A resume
     * without an earlier pause does nothing.
     */
    private boolean m_encodingPaused;
    /**
     * Written by setIsHostForeground and read in activateApplication. A true value holds off
     * activations while the home app is current.
     */
    private volatile boolean m_isHostForeground;
    private AppDetector m_appDetector;
    private IPermissionManager m_permissionManager;
    private IAnalyticsManager m_analyticsManager;

    private ClientActionRequestManager_Private m_clientActionRequestManager;

    private boolean m_firstFrameSent = false;

    /**
     * Shared by WLDialog and the lock-screen overlay. AppMirroringManager is given its own
     * TextureCreator in init.
     */
    private TextureCreator m_textureCreator = new TextureCreator();

    /**
     * Binder stub handed to the accessibility service in setAccessibilityService. It forwards each
     * event to the app detector.
     */
    private WLAccessibilityServiceEventReceiver m_accessibilityServiceEventReceiver = new WLAccessibilityServiceEventReceiver();
    private IWLAccessibilityService m_accessibilityService;

    /**
     * Double initialisation is prevented by the class lock. Callers must handle a null result if
     * construction failed.
     */
    public static WLServiceImpl getInstance() {
        synchronized (WLServiceImpl.class) {
            if (ms_instance == null) {
                try {
                    ms_instance = new WLServiceImpl();
                } catch (UnsupportedOperationException e) {
                }
            }
        }
        return ms_instance;
    }

    private WLServiceImpl() {
    }

    /**
     * Builds the identity this device presents to clients. The system ID is the model followed by
     * the last two characters of the serial, for example model "M1" and serial "...7Q" give "M1" +
     * "7Q" = "M1Q7Q" without separator, i.e. "M17Q".
     */
    private DeviceIdentity getBasicIdentity() {
        DeviceIdentity basicIdentity = new DeviceIdentity();
        basicIdentity.setSystemId(Build.MODEL + Build.SERIAL.substring(Build.SERIAL.length() - 2));
        basicIdentity.setDisplayNameEn(Build.DISPLAY);
        basicIdentity.setModel(Build.MODEL);
        basicIdentity.setManufacturer(Build.MANUFACTURER);
        basicIdentity.setCountryCodes(Locale.getDefault().getCountry());

        basicIdentity.setOs("Android");
        basicIdentity.setOsVerison(Build.VERSION.RELEASE);

        return basicIdentity;
    }

    /**
     * One-time setup that must run before any other instance method, because it creates the
     * server, the mirroring manager, the app detector and the command routing. It ends by applying
     * the barcode preference and registering for driver-distraction changes.
     */
    public void init(Context context) {

        //------------
        EventLogger.logEventStart(EventLogger.EWLLogEvents.WL_SERVICE_INIT);
        //------------

        m_context = context;

        // Intent handler and app manager come first, because the server, the mirroring manager and
        // the app detector built below take them.
        m_serviceIntentHandler = new ServiceIntentHandler();
        m_serviceIntentHandler.init(context);
        m_serviceAppManager = new WLServiceAppManager(context);

        // The server starts with the basic identity. Once the package version and label have been
        // read, init replaces it at setIdentity below.
        m_server = new WLServer(m_serverListener, getBasicIdentity(),
                m_virtualConnectionHandlerImpl, context);

        WLDialog.init(this, context, m_textureCreator);

        // Every built-in command ID routes to the single m_commandHandler, which switches on the
        // ID. An ID missing here never reaches handleCommand.
        WLConnectionManager connectionManager = m_server.getWLConnectionManager();
        connectionManager.registerHandler(VideoConfigCommand.ID, m_commandHandler);
        connectionManager.registerHandler(VideoControlCommand.ID, m_commandHandler);
        connectionManager.registerHandler(MouseCommand.ID, m_commandHandler);
        connectionManager.registerHandler(TouchCommand.ID, m_commandHandler);
        connectionManager.registerHandler(KeyboardCommand.ID, m_commandHandler);
        connectionManager.registerHandler(SetFpsCommand.ID, m_commandHandler);
        connectionManager.registerHandler(SyncSessionTimeCommand.ID, m_commandHandler);
        connectionManager.registerHandler(BrowserCommand.ID, m_commandHandler);
        connectionManager.registerHandler(VirtualConnectionDataCommand.ID, m_commandHandler);
        connectionManager.registerHandler(CloseVirtualConnectionCommand.ID, m_commandHandler);
        connectionManager.registerHandler(ClientFeaturesCommand.ID, m_commandHandler);
        connectionManager.registerHandler(ShowKeyboardCommand.ID, m_commandHandler);
        connectionManager.registerHandler(HideKeyboardCommand.ID, m_commandHandler);
        connectionManager.registerHandler(PingCommand.ID, m_commandHandler);
        connectionManager.registerHandler(AppCatalogCommand.ID, m_commandHandler);
        connectionManager.registerHandler(SetCurrentAppCommand.ID, m_commandHandler);

        // Initialises audio with the default format and channel config only if another path has
        // not already done so. The second check skips connection hookup when initialisation did
        // not succeed.
        if (!WLAudioManager_Private.getInstance().isInitialized()) {
            WLAudioManager_Private.getInstance().init(
                    AudioFormat.getDefaultAudioFormat(), WLAudioChannelConfig.getDefaultConfig());
        }
        if (WLAudioManager_Private.getInstance().isInitialized()) {
            WLAudioManager_Private.getInstance().onConnectionInitialized(connectionManager);
        }

        // register any commands defined in an application notification
        int numAppNotifications = Utils.beginBroadcastoRemoteCallbackList(m_appNotificationList);
        // The broadcast is finished only when begin reported entries, so the begin and finish
        // calls stay paired.
        boolean broadcastStarted = numAppNotifications > 0;

        while (numAppNotifications > 0) {

            // Each cookie is the WLAppWrapper stored by registerApplication. The commands those
            // apps declared are routed to the same handler, which offers unknown IDs to the
            // current app.
            WLAppWrapper app =
                    (WLAppWrapper) m_appNotificationList.getBroadcastCookie(--numAppNotifications);
            Set<Integer> list = app.getRegisteredCommands();
            for (int commandID : list) {
                connectionManager.registerHandler((short) commandID, m_commandHandler);
            }
        }

        if (broadcastStarted) {
            Utils.finishBroadcastoRemoteCallbackList(m_appNotificationList);
        }

        m_clientActionRequestManager = new ClientActionRequestManager_Private();

        // Mirroring start and stop change the lock-screen overlay. While mirroring runs, the
        // overlay always shows the unlock string. On stop, it goes back to the message configured
        // through PROP_LOCK_MESSAGE.
        m_appMirroringManager =
                new AppMirroringManager(this, m_context, new TextureCreator(), m_serviceAppManager);
        m_appMirroringManager.setMirroringNotification(new IMirroringNotification() {
            @Override
            public void onMirroringPaused() {
            }

            @Override
            public void onMirroringResumed() {
            }

            @Override
            public void onMirroringStarted() {
                m_lockScreenOverlay.setShouldAlwaysShow(true);
                m_lockScreenOverlay.setLockScreenMessage(
                        m_context.getResources().getString(R.string.unlock_message));
            }

            @Override
            public void onMirroringStopped() {
                m_lockScreenOverlay.setLockScreenMessage(m_lockScreenMessage);
                m_lockScreenOverlay.setShouldAlwaysShow(false);
            }
        });

        // Adds the package version name, or "" if the package lookup throws, and the application
        // label to the identity the server presents.
        if (m_context != null) {
            DeviceIdentity identity = getBasicIdentity();

            PackageInfo info = null;
            ApplicationInfo applicationInfo = null;
            try {
                info = m_context.getPackageManager().getPackageInfo(
                        m_context.getPackageName(), 0);

                applicationInfo = m_context.getPackageManager().getApplicationInfo(
                        m_context.getPackageName(), 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            identity.setAppVersion(info != null ? info.versionName : "");
            identity.setApplication(m_context.getPackageManager().
                    getApplicationLabel(applicationInfo).toString());

            m_server.setIdentity(identity);

            m_server.registerServerAuthenticationNotification(
                    new IServerAuthenticationNotification() {
                        @Override
                        public void onClientIdentityReceived(DeviceIdentity identity, EAuthenticationStatus eStatus) {
                            String manufactor = identity.getManufacturer();
                            m_appMirroringManager.onClientIdentityReceived(identity);

                            // compareTo == 0 is an exact, case-sensitive match against the one
                            // manufacturer constant. For that client, audio focus is requested
                            // and, if granted, abandoned right away with a listener that ignores
                            // changes.
                            if (manufactor.compareTo(MANUFACTURER_MOTREX) == 0) {
                                // briefly request and release audio focus for this client manufacturer
                                AudioManager audioManager = (AudioManager) m_context.getSystemService(Context.AUDIO_SERVICE);
                                AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
                                    public void onAudioFocusChange(int focusChange) {
                                    }
                                };

                                int result = audioManager.requestAudioFocus(afChangeListener,
                                        AudioManager.STREAM_MUSIC,
                                        AudioManager.AUDIOFOCUS_GAIN);
                                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                                    audioManager.abandonAudioFocus(afChangeListener);
                            }
                        }
                    }
            );

            // Permanent foreground: the false argument also cancels any pending
            // temporary-foreground exit.
            startForeground(false);
        }

        // Overlays and display managers are given the context here. This is why showBarcode,
        // showKeyboard and the lock-screen calls depend on init having run.
        m_barcodeOverlay = new WLBarcodeOverlay(this);
        m_keyboardOverlay = new WLKeyboardOverlay(this);
        WLKeyboardManager.getInstance().init();
        m_notificationManager.setContext(context);
        m_loadingOverlay.setContext(context);
        m_lockScreenOverlay.setContext(context);
        VoiceRecognitionDisplayManager.getInstance().init(this, context);
        m_appDetector = new AppDetector(m_serviceAppManager, m_context);

        // The mirroring manager listens for apps found by the detector.
        m_appDetector.registerAppDetectorNotification(m_appMirroringManager);

        SRManagerConfig config = new SRManagerConfig(m_context);

        SRManager.getInstance().configure(config);

        ServiceManager.getInstance().onConnectionInitialized(connectionManager);

        m_virtualConnectionHandlerImpl.init(connectionManager);

        // Each encoder class is registered under its TYPE. handleVideoConfigCommand later asks
        // getBestEncoder to choose among these for the client's requested encoding.
        FrameEncoderFactory frameEncoderFactory = FrameEncoderFactory.getInstance();

        frameEncoderFactory.registerEncoder(FrameEncoderI420.TYPE, FrameEncoderI420.class);
        frameEncoderFactory.registerEncoder(FrameEncoderYUV.TYPE, FrameEncoderYUV.class);
        frameEncoderFactory.registerEncoder(FrameEncoderRGB.TYPE, FrameEncoderRGB.class);
        frameEncoderFactory.registerEncoder(FrameEncoderH264.TYPE, FrameEncoderH264.class);
        
        // The "enable_pmt" preference defaults to false. Either branch calls showBarcode, so the
        // barcode overlay ends up present exactly once or absent.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_context);
        boolean barcodeEnabled = prefs.getBoolean("enable_pmt", false);
        if (barcodeEnabled) {
            showBarcode(true);
        } else {
            showBarcode(false);
        }

        // The stub maps integer restriction levels to EDriverRestrictionLevel. A failed
        // registration is ignored, and restriction changes are then not received.
        try {
            DriverDistractionManager_Private.getInstance().registerNotification(
                    m_driverDistractionNotifStub);
        } catch (RemoteException ex) {
        }

        //------------
        EventLogger.logEventEnd(EventLogger.EWLLogEvents.WL_SERVICE_INIT);
    }

    /**
     * With temporary true, foreground status ends after TEMPORARY_FOREGROUND_TIMEOUT_MS unless a
     * client is connected by then. With false, any pending exit is cancelled. Both paths then post
     * the same notification under NOTIFICATION_ID.
     */
    private void startForeground(boolean temporary) {
        if (temporary) {
            MCSLogger.log(TAG, "startForeground: will leave foreground status in ms="
                    + TEMPORARY_FOREGROUND_TIMEOUT_MS);
            m_handler.postDelayed(m_exitForegroundService, TEMPORARY_FOREGROUND_TIMEOUT_MS);
        } else {
            MCSLogger.log(TAG, "startForeground: will cancel temporary timeout");
            m_handler.removeCallbacks(m_exitForegroundService);
        }

        Bitmap icon = BitmapFactory
                .decodeResource(m_context.getResources(), R.drawable.ic_launcher);

        Notification notification;
        // API 26 and above need a channel ID in the builder. Older releases use the channel-less
        // builder with the same content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android O and later require a notification channel
            String channelId = createNotificationChannel();
            notification = new Notification.Builder(m_context, channelId)
                    .setContentTitle(m_context.getString(R.string.app_name))
                    .setContentText(m_context.getString(R.string.app_name))
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setLargeIcon(icon)
                    .setOnlyAlertOnce(true)
                    .build();
        } else {
            notification = new Notification.Builder(m_context)
                    .setContentTitle(m_context.getString(R.string.app_name))
                    .setContentText(m_context.getString(R.string.app_name))
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setLargeIcon(icon)
                    .setOnlyAlertOnce(true)
                    .build();
        }

        ((Service) m_context).startForeground(NOTIFICATION_ID, notification);

        EventLogger.logEventStart(EventLogger.EWLLogEvents.WL_SERVICE_ACTIVE);
    }

    /**
     * Registers the service channel at IMPORTANCE_NONE and returns its fixed ID. Calling it on
     * every startForeground re-registers the same ID, which NotificationManager accepts.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel() {
        String channelName = m_context.getResources().getString(R.string.notification_channel_name);
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_SERVICE,
                channelName, NotificationManager.IMPORTANCE_NONE);
        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager service = (NotificationManager)
                m_context.getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(channel);
        return NOTIFICATION_CHANNEL_ID_SERVICE;
    }

    /**
     * The true argument removes the notification along with foreground status. Called on
     * connection close and by the temporary-foreground timeout.
     */
    private void stopForeground() {
        MCSLogger.log(TAG, "stopForeground:");
        ((Service) m_context).stopForeground(true);

        EventLogger.logEventEnd(EventLogger.EWLLogEvents.WL_SERVICE_ACTIVE);
    }

    /**
     * Shuts down keyboard and audio before stopping the server, then unregisters from
     * driver-distraction changes and the lock-screen receiver. A RemoteException during
     * unregistration is ignored.
     */
    public void terminate() {
        WLKeyboardManager.getInstance().terminate();
        WLAudioManager_Private.getInstance().terminate();

        stopWLServer();

        EventLogger.logEventEnd(EventLogger.EWLLogEvents.WL_SERVICE_ACTIVE);

        try {
            DriverDistractionManager_Private.getInstance().unregisterNotification(
                    m_driverDistractionNotifStub);
        } catch (RemoteException ex) {
        }
        m_lockScreenOverlay.unregisterBroadcastReceiver();
    }

    public Context getContext() {
        return m_context;
    }

    public Handler getHandler() {
        return m_handler;
    }

    /**
     * Removes first, because addOverlay does not check for duplicates. The keyboard overlay is
     * re-added only when an input method service exists to draw it.
     */
    public void showKeyboard(boolean bShow) {
        removeOverlay(m_keyboardOverlay);
        if (bShow && WLKeyboardManager.getInstance().getInputMethodService() != null) {
            addOverlay(m_keyboardOverlay);
        }
    }

    /**
     * Same remove-then-add pattern as showKeyboard, so repeated calls leave at most one barcode
     * overlay in the list.
     */
    public void showBarcode(boolean bShow) {
        removeOverlay(m_barcodeOverlay);
        if (bShow) {
            addOverlay(m_barcodeOverlay);
        }
    }

    /**
     * Besides handing the array to the app manager, collects each non-null entry's "id" property
     * for the secure service manager. A null array passes an empty list.
     */
    public void setAppInfos(WLAppInfoParcelable appInfos[]) {
        if (null != m_serviceAppManager) {
            m_serviceAppManager.setAppInfos(appInfos);
        }

        List<String> ids = new ArrayList<>();
        if (appInfos != null) {
            for (WLAppInfoParcelable appInfo : appInfos) {
                if (appInfo != null) {
                    ids.add(appInfo.getProperties().get("id"));
                }
            }
        }
        SecureServiceManager.getInstance().setAppInfosIds(ids);
    }

    /**
     * Returns null unless notification is non-null and pid > 0. A notification whose binder is
     * already registered reuses its wrapper instead of adding a second entry, but both cases
     * return a new WLAppImpl and notify the private listener.
     */
    public IWLApp registerApplication(IWLAppNotification notification, String packageName, int pid,
            String appID, String url, String appBundleId, String appBundleVersion) {
        MCSLogger.log(MCSLogger.eDebug, TAG,
                "registerApplication(name='" + packageName
                        + "' pid=" + pid + "' url=" + url
                        + "' appBundleId=" + appBundleId
                        + "' appBundleVer=" + appBundleVersion + ")");

        WLAppWrapper retApp = null;
        WLAppImpl apiImpl = null;

        if (notification != null && pid > 0) {
            boolean registered = false;
            // first we check if the app is already registered.
            int count = Utils.beginBroadcastoRemoteCallbackList(m_appNotificationList);
            boolean broadcastStarted = count > 0;
            while (count > 0) {
                --count;
                WLAppWrapper app =
                        (WLAppWrapper) m_appNotificationList.getBroadcastCookie(count);
                // Compares binders rather than proxy objects, because the same remote callback can
                // arrive as different proxy instances.
                if (app.getNotification().asBinder().equals(notification.asBinder())) {
                    MCSLogger.log(MCSLogger.eDebug, TAG,
                            "registerApplication - already registered! index=" + count);
                    retApp = app;
                    registered = true;
                    break;
                }
            }

            if (broadcastStarted) {
                Utils.finishBroadcastoRemoteCallbackList(m_appNotificationList);
            }

            if (!registered) {
                retApp = new WLAppWrapper(this, notification,
                        packageName, pid, appID, url, appBundleId, appBundleVersion);
                m_appNotificationList.register(notification, retApp);
            }

            apiImpl = new WLAppImpl(this, retApp);
            notifyOnApplicationRegistered(pid);
        }
        return apiImpl;
    }

    /**
     * The private listener is told only when one is set and a matching binder is found. The
     * RemoteCallbackList entry is removed in every case.
     */
    public void unregisterApplication(IWLAppNotification notification) {
        MCSLogger.log(MCSLogger.eDebug, TAG, "unregisterApplication");
        if (m_privateListener != null) {
            // find the registered app to notify about it
            int count = Utils.beginBroadcastoRemoteCallbackList(m_appNotificationList);
            boolean broadcastStarted = count > 0;
            while (count > 0) {
                --count;
                WLAppWrapper app =
                        (WLAppWrapper) m_appNotificationList.getBroadcastCookie(count);
                if (app.getNotification().asBinder().equals(notification.asBinder())) {
                    notifyOnApplicationUnregistered(app.getPid());
                    break;
                }
            }

            if (broadcastStarted) {
                Utils.finishBroadcastoRemoteCallbackList(m_appNotificationList);
            }
        }

        m_appNotificationList.unregister(notification);
    }

    /**
     * Returns 0 until a ClientFeaturesCommand has created m_clientFeatures.
     */
    public int getClientFeatures() {
        return (m_clientFeatures != null ? m_clientFeatures.getClientFeatureFlags() : 0);
    }

    public int getSourceWidth() {
        return m_srcWidth;
    }

    public int getSourceHeight() {
        return m_srcHeight;
    }

    /**
     * Copies the list, appends, sorts and swaps the contents in under the instance lock, then
     * marks the frame dirty. Collections.sort is stable, so a new overlay sorts after existing
     * ones with the same z-order.
     */
    @Override
    public void addOverlay(IOverlay overlay) {
        if (overlay != null) {
            synchronized (this) {
                List<IOverlay> list = new ArrayList<>(m_overlays);
                list.add(overlay);
                Collections.sort(list, new Comparator<IOverlay>() {
                    @Override
                    public int compare(IOverlay lhs, IOverlay rhs) {
                        // Ascending z-order, for example APP (0) < BARCODE (3) < KEYBOARD (4), so
                        // later list entries are drawn on top and iterating backwards visits the
                        // topmost first.
                        return (lhs.getZOrder() - rhs.getZOrder());
                    }
                });

                m_overlays.clear();
                m_overlays.addAll(list);
                m_overlaysChanged = true;

                // Tells newly added overlays the current source size. The loading and lock-screen
                // overlays are left out because handleVideoConfigCommand notifies them directly.
                if (overlay instanceof OverlayBase) {
                    if (overlay != m_loadingOverlay &&
                            overlay != m_lockScreenOverlay) {
                        ((OverlayBase) overlay).onClientConnected(m_srcWidth, m_srcHeight);
                    }
                }
            }

            // outside the lock: an overlay calls removeOverlay while holding its own lock
            SurfaceTexture tex = overlay.getTexture();
            if (tex != null) {
                tex.setOnFrameAvailableListener(m_frameListener);
            }

        }
    }

    /**
     * Removing an overlay that is not in the list only marks the frame dirty. Detaching the
     * listener stops that texture from triggering further encodes.
     */
    @Override
    public void removeOverlay(IOverlay overlay) {
        if (overlay != null) {
            synchronized (this) {
                m_overlays.remove(overlay);
                m_overlaysChanged = true;
            }

            // outside the lock: an overlay calls removeOverlay while holding its own lock
            SurfaceTexture tex = overlay.getTexture();
            if (tex != null) {
                tex.setOnFrameAvailableListener(null);
            }
        }
    }

    /*
     * Returns the keyboard mode of the current application.
     */
    public int getKeyboardMode() {
        // Returns KBD_MODE_DEFAULT when no app is active.
        return m_currentApp != null ? m_currentApp.getKeyboardMode() : KBD_MODE_DEFAULT;
    }

    /*
     * Forwards a change in the keyboard state (visible/hidden) to the current application.
     */
    public void onKeybordStateChanged(boolean bVisible) {
        if (m_currentApp != null) {
            m_currentApp.onKeybordStateChanged(bVisible);
        }
    }

    /**
     * With client feature flag 1 set, apps are told the client-side keyboard ID whatever
     * keyboardId says.
     */
    public void onKeyboardTypeChanged(String keyboardId) {
        if (m_currentApp != null) {
            // client feature flag 1: the client provides its own keyboard
            if ((getClientFeatures() & 1) == 1) {
                m_currentApp.onKeybordTypeChanged(PROP_DEFAULT_KB_ID);
            } else {
                m_currentApp.onKeybordTypeChanged(keyboardId);
            }
        }
    }

    /**
     * Runs on the main thread. In full-screen or condensed mode it writes the full-screen flag
     * into ei.extras, so ei.extras must be non-null in those modes.
     */
    public void showKeyboard(final IWLInputConnection ic, final EditorInfo ei) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                int keyboardMode = getKeyboardMode();

                if (keyboardMode == KBD_MODE_FULL_SCREEN) {
                    ei.extras.putBoolean("com.solrelio.weblink.keyboard_fullscreen_key", true);
                } else if (keyboardMode == KBD_MODE_CONDENSED) {
                    ei.extras.putBoolean("com.solrelio.weblink.keyboard_fullscreen_key", false);
                }

                WLKeyboardManager.getInstance().showKeyboard(ic, ei);
            }
        });
    }

    public void hideKeyboard() {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                WLKeyboardManager.getInstance().hideKeyboard();
            }
        });
    }

    /**
     * Starts the server with the current m_properties. Properties set later reach the server only
     * through a restart.
     */
    public boolean startWLServer() throws RemoteException {
        return m_server.startServer(m_properties);
    }

    public void stopWLServer() {
        m_server.stopServer();
    }

    public boolean isWLServerStarted() {
        return m_server.isStarted();
    }

    public boolean isWLClientConnected() {
        // False when the server is missing or stopped, without asking the connection manager.
        return (m_server != null && m_server.isStarted()) ?
                m_server.getWLConnectionManager().isConnected() : false;
    }

    /**
     * A null key is ignored and a null value removes the key. onPropertyChanged receives the
     * previous value, which is null if the key was absent.
     */
    public void setProperty(String key, String value) {
        if (key != null) {
            String oldVal = m_properties.get(key);
            if (value == null) {
                m_properties.remove(key);
            } else {
                m_properties.put(key, value);
            }

            onPropertyChanged(key, oldVal, value);
        }
    }

    /**
     * For enable_logging, "|"-separated level names are ORed into a mask. For example,
     * "eDebug|eError" enables those two levels, while unknown names or a null value add nothing,
     * and a null value turns all logging off.
     */
    void onPropertyChanged(String key, String oldVal, String newVal) {
        if (key.equals(PROP_ENABLE_LOGGING)) {
            int loggingFlags = 0;
            if (newVal != null) {
                String values[] = newVal.split("\\|");
                for (String val : values) {
                    if (val.equals(MCSLogger.eDebug.name())) {
                        loggingFlags |= MCSLogger.eDebug.getValue();
                    } else if (val.equals(MCSLogger.eInfo.name())) {
                        loggingFlags |= MCSLogger.eInfo.getValue();
                    } else if (val.equals(MCSLogger.eWarning.name())) {
                        loggingFlags |= MCSLogger.eWarning.getValue();
                    } else if (val.equals(MCSLogger.eError.name())) {
                        loggingFlags |= MCSLogger.eError.getValue();
                    }
                }
            }

            MCSLogger.setLogLevel(loggingFlags);
        } else if (key.equals(PROP_LOCK_MESSAGE)) {
            m_lockScreenMessage = newVal;
            m_lockScreenOverlay.setLockScreenMessage(newVal);
        } else if (key.equals(PROP_ENABLE_WIFIDIRECT)) {
            // no action for this property
        }
    }

    public void setListener(IWLServicePrivateNotification listener) {
        m_privateListener = listener;
    }

    /**
     * Three outcomes. While the home app is current and the host is in the foreground, the request
     * is retried after 1 s up to retryCounts times. A request that started before the newest
     * accepted one is dropped. Otherwise it is accepted and run after m_activationDelay ms. The
     * method returns at once if pid is already active.
     */
    public synchronized void activateApplication(int pid, long startCommandTime, int retryCounts) {
        MCSLogger.log(TAG, "activateApplication: " + pid + ", retryCounts: " + retryCounts);

        if (getActiveApp() == pid) {
            MCSLogger.log(TAG, "activateApplication: already activated!");
            return;
        }

        MCSLogger.log(TAG, "activateApplication, pid=" + pid);

        if (m_currentApp != null && m_currentApp.getAppID().equals(
                WLServiceSettings.instance.getHomeScheme()) && isHostForeground()) {
            // Counts down through m_activateRetryRunnable. Starting with 3, retries run with
            // counts 2, 1 and 0, and the call with 0 gives up.
            if (retryCounts <= 0) {
                MCSLogger.log(TAG, "activateApplication: too many retries, giving up...");
                m_activationRetryPID = -1;
                m_activationRetryTimeMs = -1;
                return;
            }

            m_activationRetryPID = pid;
            m_activationRetryTimeMs = startCommandTime;
            m_activationRetryCount = retryCounts;

            // Pending activation, retry and loading-timeout runnables are cancelled so that only
            // this request's retry remains queued.
            m_handler.removeCallbacks(m_activateRetryRunnable);
            m_handler.removeCallbacks(m_activationRunnable);
            m_handler.removeCallbacks(m_loadingPidTimeoutRunnable);
            m_handler.postDelayed(m_activateRetryRunnable, 1000);
        } else if (m_activationPID != -1 && startCommandTime < m_activationTimeMs) {
            m_activationRetryPID = -1;
            m_activationRetryTimeMs = -1;
            MCSLogger.log(TAG, "activateApplication: request " + pid + " was too old");
        } else {
            MCSLogger.log(TAG, "activateApplication: new request: " + pid);
            m_activationPID = pid;
            // The accepted time is clamped to now, so a start time in the future cannot make every
            // later request look stale.
            m_activationTimeMs = Math.min(startCommandTime,
                    SystemClock.uptimeMillis());

            m_handler.removeCallbacks(m_activateRetryRunnable);
            m_handler.removeCallbacks(m_activationRunnable);
            m_handler.removeCallbacks(m_loadingPidTimeoutRunnable);
            // A newer request arriving within the delay removes this one before it runs, so only
            // the last request in a burst is activated.
            m_handler.postDelayed(m_activationRunnable, m_activationDelay);

            m_activationRetryPID = -1;
            m_activationRetryTimeMs = -1;
        }
    }

    private synchronized boolean isHostForeground() {
        return m_isHostForeground;
    }

    /**
     * Does nothing unless pid is the current app. Otherwise it deactivates the app, clears
     * m_currentApp and notifies the private listener.
     */
    public synchronized void deactivateApplication(int pid) {
        if (m_currentApp != null && m_currentApp.getPid() == pid) {
            m_currentApp.deactivate();
            m_currentApp = null;
            notifyOnApplicationDeactivated(pid);
            MCSLogger.log(MCSLogger.eDebug, TAG,
                    "done notifying for deactivation cur pid: " + pid + ", new pid: " + m_activationPID);
        }
    }

    /**
     * If the service-side loading screen is enabled, the overlay shows or hides locally and
     * nothing is sent. Otherwise a WaitIndicatorCommand goes to the client, and a hide also hides
     * the local overlay. A positive maximumDurationMs with bShow starts a thread that issues the
     * hide after that delay.
     */
    public synchronized void requestWaitIndicator(final int pid, final boolean bShow,
            final long maximumDurationMs) {
        MCSLogger.log(TAG, "requestWaitIndicator: requested by " + pid + " state=" + bShow);
        boolean sendToClient = true;

        // Any earlier timeout is cancelled first, so only the latest request can auto-hide.
        if (m_waitIndicatorTimeoutThread != null) {
            m_waitIndicatorTimeoutThread.interrupt();
            m_waitIndicatorTimeoutThread = null;
        }

        if (m_loadingOverlay.getShowLoadingScreen()) {
            // service is in control, login/loading screen is enabled
            m_loadingOverlay.setIsDisplayed(bShow);
            sendToClient = false;
        } else if (!bShow) {
            // client is in control, loading screen is disabled
            m_loadingOverlay.setIsDisplayed(false);
        }

        if (sendToClient) {
            MCSLogger.log(TAG, "requestWaitIndicator: sending to client.");
            WaitIndicatorCommand wiCommand = new WaitIndicatorCommand(bShow);
            m_server.getWLConnectionManager().sendCommand(wiCommand);
        }

        // show indicator on server, force timeout after requested duration
        if (bShow && maximumDurationMs > 0) {
            m_waitIndicatorTimeoutThread = new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(maximumDurationMs);
                        MCSLogger.log(TAG, "requestWaitIndicator: sending to client.");
                        // Re-enters with bShow false, which hides and starts no new timeout
                        // thread.
                        requestWaitIndicator(pid, false, maximumDurationMs);
                    } catch (InterruptedException ie) {
                        MCSLogger.log(TAG, "waitIndicatorTimeoutThread - interrupted.");
                    }
                }
            };

            m_waitIndicatorTimeoutThread.setName("WaitAnimTimeout");
            m_waitIndicatorTimeoutThread.start();
        }
    }

    public int getActiveApp() {
        // Returns -1 when no app is active. getPidByAppId uses 0 for not found.
        return (m_currentApp != null) ? m_currentApp.getPid() : -1;
    }

    public String getApplicationName(int pid) {
        WLAppWrapper app = getApplication(pid);
        return (app != null) ? app.getName() : null;
    }

    public String getApplicationID(int pid) {
        WLAppWrapper app = getApplication(pid);
        return (app != null) ? app.getAppID() : null;
    }

    /**
     * Returns the PIDs of all registered apps, indexed in the order of the RemoteCallbackList
     * broadcast. An empty list gives a zero-length array.
     */
    public int[] getRegisteredApps() {
        int count = Utils.beginBroadcastoRemoteCallbackList(m_appNotificationList);
        boolean broadcastStarted = count > 0;
        int[] result = new int[count];
        while (count > 0) {
            WLAppWrapper app = (WLAppWrapper) m_appNotificationList.
            getBroadcastCookie(--count);
            result[count] = app.getPid();
        }

        if (broadcastStarted) {
            Utils.finishBroadcastoRemoteCallbackList(m_appNotificationList);
        }

        return result;
    }

    /**
     * A frame may be sent only while the connection can take commands and no FillRectangleCommand
     * is still queued, which keeps at most one frame waiting.
     */
    public boolean canSendFrame() {
        return (m_server != null && m_server.isStarted())
                && m_server.getWLConnectionManager().canSendCommand()
                && !m_server.getWLConnectionManager()
                .hasCommand(FillRectangleCommand.ID);
    }

    /**
     * Returns false when cmd is null or the server is not running. A filtered command is not sent
     * but returns true. Otherwise it returns the connection manager's send result. Keyboard
     * commands passing through also update the keyboard offset state used in drawing and input
     * mapping.
     */
    public boolean sendCommand(Command cmd) {
        boolean ret = true;
        if (cmd != null && m_server != null && m_server.isStarted()) {
            if (!filterCommand(cmd)) {
                if (cmd.getCommandID() == ShowKeyboardCommand.ID) {
                    try {
                        // the client keyboard offset is only available from interface revision 5
                        int interfaceVer = m_currentApp.getNotification().getInterfaceRevision();
                        if (interfaceVer >= 5) {
                            m_offsetForClientKeyboard =
                                    m_currentApp.getNotification().getOffsetForClientKeyboard();
                        }
                    } catch (RemoteException e) {
                        MCSLogger.log(TAG, "getInterfaceRevision() failed", e);
                    }

                    m_shouldOffsetForKeyboard = true;
                } else if (cmd.getCommandID() == HideKeyboardCommand.ID) {
                    m_shouldOffsetForKeyboard = false;
                }

                ret = m_server.getWLConnectionManager().sendCommand(cmd);
            }
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Returns true to hold a command back. Only WaitIndicatorCommand and ShowKeyboardCommand can
     * be held, and every other ID passes. Every ID except frames and pings is logged as a warning,
     * whether filtered or not.
     */
    private boolean filterCommand(Command cmd) {
        boolean bFilter = true;
        if (cmd.getCommandID() != FillRectangleCommand.ID
                && cmd.getCommandID() != PingCommand.ID) {
            MCSLogger.log(MCSLogger.ELogType.eWarning, TAG,
                    "Filter command " + cmd.getCommandID());
        }

        switch (cmd.getCommandID()) {
            // An invalid wait-indicator command is held back. A valid one passes only if it
            // cancelled a pending timeout thread, or if it is a hide while the client is in
            // control. In service-control mode the local overlay follows the command either way.
            case WaitIndicatorCommand.ID: {
                WaitIndicatorCommand wiComm = new WaitIndicatorCommand(cmd.getRawCommandData());
                if (!wiComm.isValid()) {
                    break; // invalid command
                }

                // no need to delay turning off waiting indicator, we received an explicit show/hide
                if (m_waitIndicatorTimeoutThread != null) {
                    m_waitIndicatorTimeoutThread.interrupt();
                    m_waitIndicatorTimeoutThread = null;
                    bFilter = false;
                }

                if (m_loadingOverlay.getShowLoadingScreen()) {
                    // service is in control, login/loading screen is enabled
                    boolean bShow = wiComm.getShowWaitIndicator();
                    MCSLogger.log(TAG, "showWaitIndicator: executing state=" + bShow);

                    m_loadingOverlay.setIsDisplayed(bShow);
                } else if (!wiComm.getShowWaitIndicator()) {
                    // client is in control, loading screen is disabled
                    MCSLogger.log(TAG, "showWaitIndicator: disabling loading overlay.");

                    m_loadingOverlay.setIsDisplayed(false);
                    bFilter = false;
                }
            }
            break;

            // A show-keyboard command passes only at restriction level 0. If the level cannot be
            // read, it stays held back.
            case ShowKeyboardCommand.ID: {
                try {
                    // only passed through while there is no driver restriction
                    if (DriverDistractionManager_Private.getInstance()
                            .getCurrentRestrictionLevel() == 0) {
                        bFilter = false;
                    }
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
            }
            break;

            default:
                bFilter = false;
                break;
        }
        return bFilter;
    }

    /**
     * Cancels any wait-indicator timeout, shows the loading screen, and restarts a 5 s timer that
     * hides it. m_activationRunnable interrupts that timer once an app activates.
     */
    public void onNativeAppActivated(final String appId) {
        MCSLogger.log(TAG, "onNativeAppActivated: showing loading screen for " + appId);
        if (m_waitIndicatorTimeoutThread != null) {
            m_waitIndicatorTimeoutThread.interrupt();
            m_waitIndicatorTimeoutThread = null;
        }
        
        if (m_appSwitchTimeoutThread != null) {
            m_appSwitchTimeoutThread.interrupt();
        }

        setDisplayLoadingScreen(true);
        m_appSwitchTimeoutThread = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(APP_SWITCH_ANIMATION_TIMEOUT_MS);
                    setDisplayLoadingScreen(false);
                } catch (InterruptedException ie) {
                    MCSLogger.log(TAG, "appSwitchTimeoutThread - interrupted ");
                }
            }
        };

        m_appSwitchTimeoutThread.setName("AppSwitchTimeout");
        m_appSwitchTimeoutThread.start();
    }

    public boolean removeCommandsWithID(int commandID) {
        // False without touching the queue when the server is absent or stopped.
        return (m_server != null && m_server.isStarted()) ?
                m_server.getWLConnectionManager().removeCommandsWithID(commandID) : false;
    }

    /**
     * Needs all four sizes positive and an encoder chosen. The new encoder is started before the
     * old one is stopped, so on failure the running encoder and thread are left in place and only
     * the new encoder is stopped. Returns true only when a new encoding thread was started.
     */
    public synchronized boolean startFrameEncoder() {
        boolean ret = false;
        if (m_srcWidth > 0 && m_srcHeight > 0 && m_encWidth > 0 && m_encHeight > 0 && m_encoderID != 0) {
            IFrameEncoder encoder =
                    FrameEncoderFactory.getInstance().createEncoder(m_encoderID);
            if (encoder != null) {
                if (encoder.startEncoding(m_encWidth, m_encHeight, m_encParams, m_frameHandler)) {

                    if (m_frameEncoder != null) {
                        m_frameEncoder.stopEncoding();
                    }
                    if (m_encodingThread != null) {
                        m_encodingThread.interrupt();
                        m_encodingThread = null;
                    }

                    // Diagnostic queues are renewed for each encoder, so timing entries from the
                    // previous one are discarded.
                    if (m_diagEnabled) {
                        synchronized (m_diagLock) {
                            m_diagQueueRender = new LinkedBlockingQueue<>();
                            m_diagQueueEncode = new LinkedBlockingQueue<>();
                            m_diagQueueSend = new LinkedBlockingQueue<>();
                        }
                    }

                    m_frameEncoder = encoder;
                    m_encodingThread = new EncodingThread();
                    m_encodingThread.setName("FrameEncodingThread");
                    m_encodingThread.start();

                    //------------
                    EventLogger.logEventStart(EventLogger.EWLLogEvents.WL_ENCODER_THREAD_ACTIVE);
                    //------------

                    m_encodingPaused = false;
                    // The current app learns the source size once frames are being produced.
                    if (m_currentApp != null) {
                        m_currentApp.onFrameEncoderStarted(m_srcWidth, m_srcHeight);
                    }
                    ret = true;
                }

                if (!ret && encoder != null) {
                    encoder.stopEncoding();
                }
            }
        }
        return ret;
    }

    /**
     * Lets the encoding thread finish its current pass and exit, without a join. The encoder is
     * kept so resumeFrameEncoder can start a fresh thread on it.
     */
    public void pauseFrameEncoder() {
        if (m_frameEncoder != null && m_encodingThread != null) {
            m_encodingPaused = true;
            m_encodingThread.flagExit();
            m_encodingThread = null;

            //------------
            EventLogger.logEventEnd(EventLogger.EWLLogEvents.WL_ENCODER_THREAD_ACTIVE);
            //------------
        }
    }

    /**
     * Works only after a pause. It interrupts any leftover thread before starting a new one.
     */
    public void resumeFrameEncoder() {
        if (m_frameEncoder != null && m_encodingPaused) {
            m_encodingPaused = false;

            if (m_encodingThread != null) {
                m_encodingThread.interrupt();
                m_encodingThread = null;
            }
            m_encodingThread = new EncodingThread();
            m_encodingThread.setName("FrameEncodingThread");
            m_encodingThread.start();

            //------------
            EventLogger.logEventStart(EventLogger.EWLLogEvents.WL_ENCODER_THREAD_ACTIVE);
            //------------
        }
    }

    /**
     * Flags, interrupts and joins the thread before stopping the encoder, so the encoder is not
     * stopped while the thread is drawing into it. Then it clears diagnostics and tells the
     * current app.
     */
    public synchronized void stopFrameEncoder() {
        if (m_frameEncoder != null) {
            if (m_encodingThread != null) {
                m_encodingThread.flagExit();
                m_encodingThread.interrupt();
                try {
                    m_encodingThread.join();
                } catch (InterruptedException e) {
                }
                m_encodingThread = null;

                //------------
                EventLogger.logEventEnd(EventLogger.EWLLogEvents.WL_ENCODER_THREAD_ACTIVE);
                //------------
            }

            m_frameEncoder.stopEncoding();
            m_frameEncoder = null;
            closeDiagStream();
            m_encodingPaused = false;

            if (m_currentApp != null) {
                m_currentApp.onFrameEncoderStopped();
            }
        }
    }

    /**
     * Virtual-connection listener and data calls go through the handler that init wired to the
     * connection manager. Failures in send and close return false or are logged.
     */
    public void registerNotification(IWLVirtualConnectionNotification listener)
            throws RemoteException {
        m_virtualConnectionHandlerImpl.registerNotification(listener);
    }

    public void unregisterNotification(IWLVirtualConnectionNotification listener) {
        try {
            m_virtualConnectionHandlerImpl.unregisterNotification(listener);
        } catch (RemoteException ex) {
        }
    }

    public boolean sendVirtualConnectionData(byte[] fromAddr, byte[] toAddr, byte[] data) {
        boolean bRet = false;
        try {
            bRet = m_virtualConnectionHandlerImpl.sendVirtualConnectionData(fromAddr, toAddr, data);
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
        return bRet;
    }

    public void closeVirtualConnection(byte[] fromAddr, byte[] toAddr) {
        try {
            m_virtualConnectionHandlerImpl.closeVirtualConnection(fromAddr, toAddr);
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shuts down and clears the current app only if it is the wrapper whose connection closed.
     * Other apps are only logged.
     */
    public synchronized void onCommThreadConnectionClosed(WLAppWrapper app) {
        if (m_currentApp != null && m_currentApp == app) {
            MCSLogger.log(TAG, "onCommThreadConnectionClosed! active app=" + app.getPid());
            m_currentApp.shutDown();
            m_currentApp = null;
        } else {
            MCSLogger.log(TAG, "onCommThreadConnectionClosed! non-active app=" + app.getPid());
        }
    }

    /**
     * Linear search over the registered wrappers by PID. Returns null if none matches.
     */
    private WLAppWrapper getApplication(int pid) {
        int count = Utils.beginBroadcastoRemoteCallbackList(m_appNotificationList);
        boolean broadcastStarted = count > 0;
        WLAppWrapper retApp = null;

        while (count > 0) {
            --count;
            WLAppWrapper app =
                    (WLAppWrapper) m_appNotificationList.getBroadcastCookie(count);
            if (app.getPid() == pid) {
                retApp = app;
                break;
            }
        }

        if (broadcastStarted) {
            Utils.finishBroadcastoRemoteCallbackList(m_appNotificationList);
        }
        return retApp;
    }

    /**
     * Handles a registered app's process dying. The PID is read before super.onCallbackDied. The
     * current-app check runs under the service lock, the same lock that activation holds, and the
     * private listener is told last.
     */
    private class AppNotificationList extends RemoteCallbackList<IWLAppNotification> {
        @Override
        public void onCallbackDied(IWLAppNotification callback, Object cookie) {
            // the app has died
            WLAppWrapper app = (WLAppWrapper) cookie;
            int pid = app.getPid();

            super.onCallbackDied(callback, cookie);

            synchronized (WLServiceImpl.this) {
                if (m_currentApp != null && m_currentApp == app) {
                    MCSLogger.log(TAG, "onCallbackDied: active app id=" + app.getPid());
                    m_currentApp.shutDown();
                    m_currentApp = null;
                } else {
                    MCSLogger.log(TAG, "onCallbackDied: non-active app id=" + app.getPid());
                }
            }

            notifyOnApplicationDied(pid);
        }
    }

    /**
     * Lets the private listener veto an activation. With no listener, or after a RemoteException
     * drops it, the activation proceeds.
     */
    private boolean notifyOnActivationRequested(int pid) {
        boolean bRes = true;
        if (m_privateListener != null) {
            try {
                bRes = m_privateListener.onActivationRequested(pid);
            } catch (RemoteException ex) {
                // remove listener reference if it is no longer valid
                m_privateListener = null;
            }
        }
        return bRes;
    }

    /**
     * Each notify method drops m_privateListener after a RemoteException, so one dead listener
     * stops all later callbacks until setListener is called again.
     */
    private void notifyOnConnectionEstablished() {
        if (m_privateListener != null) {
            try {
                m_privateListener.onConnectionEstablished();
            } catch (RemoteException ex) {
                // remove listener reference if it is no longer valid
                m_privateListener = null;
            }
        }
        m_serviceIntentHandler.onWLClientConnected();
    }

    /**
     * Pending activations and retries are cancelled and client features reset, so a later client
     * starts clean. Every registered app is then told about the disconnect.
     */
    private void notifyOnConnectionClosed() {
        m_handler.removeCallbacks(m_activationRunnable);
        m_handler.removeCallbacks(m_activateRetryRunnable);
        m_serviceIntentHandler.onWLClientDisconnected();
        if (m_clientFeatures != null) {
            m_clientFeatures.reset();
        }

        try {
            if (m_privateListener != null) {
                m_privateListener.onConnectionClosed();
            }
        } catch (RemoteException ex) {
            // remove listener reference if it is no longer valid
            m_privateListener = null;
        }

        // Also, inform all registered apps.
        int count = Utils.beginBroadcastoRemoteCallbackList(m_appNotificationList);
        boolean broadcastStarted = count > 0;
        while (count > 0) {
            --count;
            WLAppWrapper app =
                    (WLAppWrapper) m_appNotificationList.getBroadcastCookie(count);
            // Each app's exception is caught separately, so one failing app does not stop the
            // others from being told.
            try {
                app.getNotification().onDisconnectFromService();
            } catch (Exception ex) {
                android.util.Log.e("WLServiceImpl", "Exception", ex);
            }
        }

        if (broadcastStarted) {
            Utils.finishBroadcastoRemoteCallbackList(m_appNotificationList);
        }
    }

    private void notifyOnApplicationRegistered(int pid) {
        if (m_privateListener != null) {
            try {
                m_privateListener.onApplicationRegistered(pid);
            } catch (RemoteException ex) {
                // remove listener reference if it is no longer valid
                m_privateListener = null;
            }
        }
    }

    private void notifyOnApplicationUnregistered(int pid) {
        if (m_privateListener != null) {
            try {
                m_privateListener.onApplicationUnregistered(pid);
            } catch (RemoteException ex) {
                // remove listener reference if it is no longer valid
                m_privateListener = null;
            }
        }
    }

    private void notifyOnApplicationActivated(int pid) {
        if (m_privateListener != null) {
            try {
                m_privateListener.onApplicationActivated(pid);
            } catch (RemoteException ex) {
                // remove listener reference if it is no longer valid
                m_privateListener = null;
            }
        }
    }

    private void notifyOnApplicationDeactivated(int pid) {
        if (m_privateListener != null) {
            try {
                m_privateListener.onApplicationDeactivated(pid);
            } catch (RemoteException ex) {
                // remove listener reference if it is no longer valid
                m_privateListener = null;
            }
        }
    }

    private void notifyOnApplicationDied(int pid) {
        if (m_privateListener != null) {
            try {
                m_privateListener.onApplicationDied(pid);
            } catch (RemoteException ex) {
                // remove listener reference if it is no longer valid
                m_privateListener = null;
            }
        }
    }

    /**
     * Serialises the peer identity map as JSON with the numeric keys turned into strings, for
     * example {1 -> "abc"} gives {"1":"abc"}. Returns null before a peer identity exists.
     */
    public String getPeerDeviceIdentity() {
        DeviceIdentity peerIdentity = m_server.getPeerDeviceIdentity();
        if (peerIdentity == null) {
            return null;
        }

        Map<Short, String> identityMap = peerIdentity.getDeviceIdentityMap();
        JSONObject result = new JSONObject();
        for (Map.Entry<Short, String> entry : identityMap.entrySet()) {
            Short key = entry.getKey();
            String value = entry.getValue();
            try {
                result.put(String.valueOf(key), value);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return result.toString();
    }

    public void onAccessoryAttached(UsbAccessory accessory) {
        Intent intent = new Intent("com.solrelio.weblink.ACTION_USB_ACCESSORY_ATTACHED");
        intent.putExtra("accessory", accessory);
        m_context.sendBroadcast(intent);
    }

    /**
     * The mirroring manager is kept in step. activateApplication reads the flag under the same
     * lock.
     */
    public synchronized void setIsHostForeground(boolean isHostForeground) {
        m_isHostForeground = isHostForeground;
        m_appMirroringManager.setIsHostForeground(isHostForeground);
    }

    public void onStartCommand() {
        // Each service start command re-asserts permanent foreground.
        startForeground(false);
    }

    /**
     * Runs for each encoded buffer. It may drop queued frames, records diagnostic timing, passes
     * the encoder timestamp to each overlay's video sync manager, and sends the buffer as a
     * FillRectangleCommand of the encode size.
     */
    private final IFrameEncodedHandler m_frameHandler = new IFrameEncodedHandler() {
        @Override
        public void onFrameEncoded(int width, int height,
                int format, long timestamp, ByteBuffer buffer) {

            // For encoders that allow it, older queued frames are removed so the newest frame
            // replaces them rather than waiting behind them.
            if (m_frameEncoder != null && m_frameEncoder.canDiscardFrames()) {
                // remove all queued frames before sending the new one
                removeCommandsWithID(FillRectangleCommand.ID);
            }

            if (m_diagEnabled) {
                SFrameLogInfo info = null;
                synchronized (m_diagLock) {
                    synchronized (m_diagLock) {
                        info = (m_diagQueueEncode != null) ?
                                m_diagQueueEncode.poll() : null;
                        if (info != null) {
                            info.m_frameEncodedTimestamp = SystemClock.uptimeMillis();
                        }
                    }
                }
                if (info != null) {
                    // The three durations are create-to-capture, encode time, and
                    // create-to-encoded, each in milliseconds.
                    sendCommand(new FrameDiagnosticCommand(info.m_frameIndex,
                            (int) (info.m_captureTimestamp - info.m_createTimestamp),
                            (int) (info.m_frameEncodedTimestamp - info.m_frameEncodingStartedTimestamp),
                            (int) (info.m_frameEncodedTimestamp - info.m_createTimestamp)));
                }
            }

            // For example, 33,366,000 µs becomes 33,366 ms, the unit the sync queues use.
            timestamp /= 1000; // Convert from microseconds to milliseconds
            long presentationTimestamp = -1;

            for (IOverlay o : m_overlays) {
                VideoSyncManager videoSyncManager = o.getVideoSyncManager();

                if (videoSyncManager == null) {
                    continue;
                }
                presentationTimestamp = videoSyncManager.
                        getEncoderSurfaceTimestampQueue().getVideoTimestamp(timestamp);
                videoSyncManager.setPresentationTimestamp(presentationTimestamp);
            }

            sendCommand(new FillRectangleCommand(m_currAppID,
                    m_encWidth, m_encHeight,
                    m_frameEncoder.getType(),
                    buffer));
        }
    };

    /**
     * Runs for each new frame on an overlay texture. It marks the composition dirty, and if that
     * texture belongs to the app awaiting its first frame, it hides the loading overlay and clears
     * m_loadingPid.
     */
    private final SurfaceTexture.OnFrameAvailableListener m_frameListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            m_overlaysChanged = true;
            if (m_loadingPid > 0) {
                for (IOverlay o : m_overlays) {
                    if (o.getTexture() == surfaceTexture
                            && o.getParentPid() == m_loadingPid) {
                        MCSLogger.log(TAG, "onFrameAvailable: dismissing loading for " +
                                m_loadingPid);
                        m_loadingOverlay.setIsDisplayed(false);
                        m_loadingPid = -1;
                    }
                }
            }
        }
    };

    @Override
    public void onRestrictionLevelChanged(EDriverRestrictionLevel driverRestrictionLevel) {
        m_appDetector.onRestrictionLevelChanged(driverRestrictionLevel);
        m_appMirroringManager.onRestrictionLevelChanged(driverRestrictionLevel);
    }

    /*
     * Internal thread used to capture screen and encode frames
     */

    private class EncodingThread extends Thread {
        /**
         * Checked once per loop iteration. flagExit alone lets the current pass finish.
         */
        private boolean m_shouldExit = false;

        public void flagExit() {
            m_shouldExit = true;
        }

        /**
         * Repeats, paced by m_captureInterval: find the lowest layer that must be drawn, ask the
         * overlays from there up for frames, and if anything changed, draw them into the locked
         * encoder frame and sleep for the rest of the interval.
         */
        @Override
        public void run() {
            long sleepTime;
            long captureStart;

            // The encoder is captured once, so a replacement set by startFrameEncoder is used only
            // by the thread started with it.
            IFrameEncoder encoder = m_frameEncoder;

            try {
                // Forces the first pass to draw even if no overlay has signalled yet.
                m_overlaysChanged = true;
                while (!m_shouldExit && m_frameEncoder != null) {
                    // Used when nothing was drawn, so an idle loop polls every 5 ms.
                    sleepTime = 5;

                    captureStart = SystemClock.uptimeMillis();

                    List<IOverlay> overlays;
                    int startDrawIndex;

                    synchronized (this) {
                        overlays = m_overlays;
                    }

                    // Iterate backwards to find the first full-screen opaque layer
                    ListIterator<IOverlay> it = overlays.listIterator(overlays.size());
                    startDrawIndex = overlays.size() - 1;
                    while (it.hasPrevious()) {
                        IOverlay overlay = it.previous();
                        if (overlay.isFullScreenOpaque() && overlay.getTexture() != null) {
                            break;
                        }

                        --startDrawIndex;
                    }

                    // With no opaque layer the index ends at -1. It is clamped so that every
                    // overlay is drawn.
                    if (startDrawIndex < 0) {
                        startDrawIndex = 0;
                    }

                    it = overlays.listIterator(startDrawIndex);

                    // Request each overlay to generate a frame
                    while (it.hasNext()) {
                        IOverlay overlay = it.next();
                        overlay.requestFrame();
                    }

                    if (m_overlaysChanged) {
                        m_overlaysChanged = false;

                        // If the encoder frame cannot be locked, the dirty flag is set again so
                        // the next iteration retries.
                        if (encoder.lockFrame()) {
                            long encodeStart = SystemClock.uptimeMillis();
                            EventLogger.logEventStart(EventLogger.EWLLogEvents.WL_ENCODE_FRAME);

                            // The min guards against a list that has shrunk since the index was
                            // found.
                            it = overlays.listIterator(Math.min(startDrawIndex, overlays.size()));
                            while (it.hasNext()) {
                                IOverlay overlay = it.next();
                                SurfaceTexture tex = overlay.getTexture();
                                if (tex != null) {
                                    Rect bounds = overlay.getBounds();
                                    // The app layer is offset on a copy, so the overlay's own
                                    // bounds are not changed.
                                    if (overlay.getZOrder() == Z_ORDER_APP && m_shouldOffsetForKeyboard) {
                                        bounds = new Rect(bounds);
                                        bounds.offset(0, m_offsetForClientKeyboard);
                                    }

                                    Rect clipRect = overlay.getClipRect();
                                    if (clipRect != null) {
                                        encoder.drawTexture(tex, clipRect, bounds);
                                    } else {
                                        encoder.drawTexture(tex, bounds);
                                    }

                                    // Process Video Sync information
                                    long now = SystemClock.uptimeMillis();
                                    // SurfaceTexture timestamps are in nanoseconds. Dividing by
                                    // 1,000,000 gives milliseconds, for example 2,500,000,000 ns =
                                    // 2,500 ms.
                                    long texTimeStampMs = tex.getTimestamp() / 1000000;
                                    long videoTimestamp = -1;

                                    VideoSyncManager videoSyncManager = overlay.getVideoSyncManager();

                                    if (videoSyncManager != null) {
                                        videoTimestamp = videoSyncManager.
                                                getVideoSurfaceTimestampQueue().
                                                getVideoTimestamp(texTimeStampMs);
                                    }

                                    // Links the video timestamp to the encode time so
                                    // onFrameEncoded can later look up the presentation time.
                                    if (videoTimestamp >= 0) {
                                        videoSyncManager.getEncoderSurfaceTimestampQueue()
                                                .setVideoTimestamp(videoTimestamp, now);
                                    }
                                }
                            }

                            // Diagnostic entries move from the render queue to the encode queue
                            // with a start time. onFrameEncoded takes them off that queue and
                            // sends a FrameDiagnosticCommand.
                            if (m_diagEnabled) {
                                SFrameLogInfo info = new SFrameLogInfo();
                                info.m_frameIndex = ++m_currFrame;
                                info.m_createTimestamp = captureStart;
                                info.m_captureTimestamp = SystemClock.uptimeMillis();
                                synchronized (m_diagLock) {
                                    m_diagQueueRender.add(info);
                                }
                            }

                            if (m_diagEnabled) {
                                synchronized (m_diagLock) {
                                    SFrameLogInfo frameInfo = (m_diagQueueRender != null) ?
                                            m_diagQueueRender.poll() : null;
                                    if (frameInfo != null) {
                                        frameInfo.m_frameEncodingStartedTimestamp =
                                                SystemClock.uptimeMillis();
                                        m_diagQueueEncode.add(frameInfo);
                                    }
                                }
                            }

                            encoder.unlockFrame();


                            EventLogger.logEventEnd(EventLogger.EWLLogEvents.WL_ENCODE_FRAME);

                            long now = SystemClock.uptimeMillis();
                            // Sleeps for the rest of the interval. With a 30 ms interval and a 12
                            // ms draw the thread sleeps 18 ms, and with a 40 ms draw it sleeps 0
                            // and loops at once.
                            sleepTime = Math.max(0, (m_captureInterval - (now - encodeStart)));
                        } else {
                            m_overlaysChanged = true;
                        }
                    }

                    if (sleepTime > 0) {
                        sleep(sleepTime);
                    }
                }
            }
            catch (InterruptedException e) {
            }

            MCSLogger.log(MCSLogger.eDebug, TAG, "ScreenCaptureThread exited");
        }
    }

    private EncodingThread m_encodingThread;

    public boolean isAppMirroringStarted() {
        return m_appMirroringManager.isAppMirroringStarted();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (m_appMirroringManager != null)
            m_appMirroringManager.onConfigurationChanged(newConfig);
    }

    /**
     * Needs API 24. On success the active app is deactivated so mirroring owns the display. On
     * failure stopAppMirroring(true) runs, which returns at once if mirroring never started.
     */
    public boolean startAppMirroring(Intent mirrorAppLaunchIntent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }

        boolean bSuccess = false;
        if (!m_appMirroringManager.isAppMirroringStarted()) {
            AppMirroringManager.EMirroringErrorCode errCode =
                    m_appMirroringManager.startAppMirroring(mirrorAppLaunchIntent);
            if (errCode == AppMirroringManager.EMirroringErrorCode.MEC_NoError) {
                deactivateApplication(getActiveApp());
                bSuccess = true;
            } else {
                MCSLogger.log(MCSLogger.ELogType.eError, TAG,
                        "startAppMirroring: Failed " + errCode.name());
                stopAppMirroring(true);
            }
        }

        return bSuccess;
    }

    /**
     * Does nothing unless mirroring is running. A user request also sends the user to the home
     * scheme. The lock screen goes back to the configured message and to normal visibility rules.
     */
    public void stopAppMirroring(boolean bIsUserRequest) {
        if(!m_appMirroringManager.isAppMirroringStarted()) {
            return;
        }
        if(bIsUserRequest) {
            // send user back to home screen
            AppUtils.activateApp(WLServiceSettings.instance.getHomeScheme(), m_context, true);
        }
        m_appMirroringManager.stopAppMirroring();
        m_lockScreenOverlay.setShouldAlwaysShow(false);
        m_lockScreenOverlay.setLockScreenMessage(m_lockScreenMessage);
    }

    private class WLAccessibilityServiceEventReceiver extends IAccessibilityServiceEventReceiver.Stub {
        /**
         * Called when an accessibility event is received.
         */
        @Override
        public void onAccessibilityEvent(AccessibilityEvent event) {
            m_appDetector.onAccessibilityEvent(event);
        }
    }

    /**
     * A null service skips receiver registration but is still passed to the mirroring manager. A
     * failed registration is logged and the mirroring manager still gets the service.
     */
    public void setAccessibilityService(IWLAccessibilityService accessibilityService) {
        if (accessibilityService != null) {
            try {
                accessibilityService.registerAccessibilityEventReceiver(m_accessibilityServiceEventReceiver);
            } catch (RemoteException ex) {
                MCSLogger.log(MCSLogger.ELogType.eError, TAG,
                        "registerAccessibilityEventReceiver has failed!", ex);
            }
        }

        m_appMirroringManager.setAccessibilityService(accessibilityService);
    }

    public void onAccessibilityServiceDisconnected(String serviceId) {
        m_appMirroringManager.onAccessibilityServiceDisconnected(serviceId);
    }

    public void setPermissionManager(IPermissionManager permissionManager) {
        m_permissionManager = permissionManager;
        m_appMirroringManager.setPermissionManager(permissionManager);
    }

    public void setAnalyticsManager(IAnalyticsManager analyticsManager) {
        m_analyticsManager = analyticsManager;
        m_appMirroringManager.setAnalyticsManager(analyticsManager);
    }

    public IClientActionRequestManager getClientActionRequestManager() {
        return m_clientActionRequestManager;
    }

    public void setNotificationListenerService(IWLNotificationListenerService notificationListenerService) {
        m_appMirroringManager.setNotificationListenerService(notificationListenerService);
    }

    /**
     * Clears and drops all three diagnostic queues under m_diagLock. The diagnostic paths check
     * each queue for null, so they stop recording until startFrameEncoder renews the queues.
     */
    protected void closeDiagStream() {
        synchronized (m_diagLock) {
            if (null != m_diagQueueRender) {
                m_diagQueueRender.clear();
                m_diagQueueRender = null;
            }

            if (null != m_diagQueueEncode) {
                m_diagQueueEncode.clear();
                m_diagQueueEncode = null;
            }

            if (null != m_diagQueueSend) {
                m_diagQueueSend.clear();
                m_diagQueueSend = null;
            }
        }
    }

    /**
     * Server connection lifecycle. On establish: cancel the temporary foreground exit, start
     * audio, virtual connections and speech recognition, then notify listeners. On close: stop
     * encoding, reset the video config, drop foreground and tell each subsystem.
     */
    private final IServerListener m_serverListener = new IServerListener() {
        @Override
        public void onConnectionEstablished(WLConnectionManager manager) {
            // remove the temporary foreground timeout
            startForeground(false);

            WLAudioManager_Private.getInstance().onConnectionEstablished();
            m_virtualConnectionHandlerImpl.notifyForOnConnectionEstablished();
            if (SRManager.getInstance().isStopped()) {
                SRManager.getInstance().start();
            }
            notifyOnConnectionEstablished();
            m_clientActionRequestManager.setConnection(manager);
        }

        @Override
        public void onConnectionClosed(WLConnectionManager manager) {
            // The encoder is stopped before the sizes are zeroed, and the zeroed sizes keep
            // startFrameEncoder from running again until the next VideoConfigCommand.
            stopFrameEncoder();

            m_currentApp = null;
            m_srcWidth = m_srcHeight = 0;
            m_encWidth = m_encHeight = 0;
            m_encParams = null;
            m_encoderID = 0;

            stopForeground();

            m_notificationManager.onClientDisconnected();
            m_loadingOverlay.onClientDisconnected();
            m_lockScreenOverlay.onClientDisconnected();
            m_appMirroringManager.onClientDisconnected();
            WLAudioManager_Private.getInstance().onConnectionClosed();
            VoiceRecognitionDisplayManager.getInstance().onClientDisconnected();
            m_virtualConnectionHandlerImpl.notifyForOnConnectionClosed();

            hideKeyboard();

            notifyOnConnectionClosed();
            m_clientActionRequestManager.setConnection(null);
        }
    };

    /**
     * The single handler registered for every command ID in init. Its motion context carries
     * pointer state between successive mouse and touch commands.
     */
    private final ICommandHandler m_commandHandler = new ICommandHandler() {
        private WLEventUtils.MotionContext m_motionContext = new WLEventUtils.MotionContext();

        // A valid command starts as unhandled. Built-in handlers set the result, then the current
        // app gets unhandled commands, and browser commands get a last server-side pass. A null or
        // invalid command returns true without any of this. Exceptions are logged and return
        // false.
        @Override
        public boolean handleCommand(Command cmd) {
            boolean bRet = true;
            short cmdID = 0;
            if (cmd != null) {
                try {
                    if (cmd.isValid()) {
                        cmdID = cmd.getCommandID();
                        EventLogger.logEventTick(EventLogger.EWLLogEvents.WL_RECEIVE_COMMAND);

                        bRet = false;
                        switch (cmdID) {
                            case VideoConfigCommand.ID: {
                                handleVideoConfigCommand(new VideoConfigCommand(cmd.getRawCommandData()));
                                bRet = true;
                            }
                            break;

                            case VideoControlCommand.ID: {
                                handleVideoControlCommand(new VideoControlCommand(cmd.getRawCommandData()));
                                bRet = true;
                            }
                            break;

                            case MouseCommand.ID: {
                                handleMouseCommand(new MouseCommand(cmd.getRawCommandData()));
                                bRet = true;
                            }
                            break;

                            case TouchCommand.ID: {
                                handleTouchCommand(new TouchCommand(cmd.getRawCommandData()));
                                bRet = true;
                            }
                            break;

                            // The result stays false, so a keyboard command is processed here and
                            // is then offered to the current app as well.
                            case KeyboardCommand.ID: {
                                // handled here, but also left to the current app
                                handleKeyboardCommand(new KeyboardCommand(cmd.getRawCommandData()));
                            }
                            break;

                            case SetFpsCommand.ID: {
                                handleSetFps(new SetFpsCommand(cmd.getRawCommandData()));
                                bRet = true;
                            }
                            break;

                            case SyncSessionTimeCommand.ID: {
                                handleSyncSessionTime(new SyncSessionTimeCommand(cmd.getRawCommandData()));
                                bRet = true;
                            }
                            break;

                            case BrowserCommand.ID: {
                                bRet = handleBrowserCommand(new BrowserCommand(cmd.getRawCommandData()), false);
                            }
                            break;

                            case VirtualConnectionDataCommand.ID: {
                                m_virtualConnectionHandlerImpl.handleVirtualConnectionDataCommand((VirtualConnectionDataCommand) cmd);
                                bRet = true;
                            }
                            break;

                            case CloseVirtualConnectionCommand.ID: {
                                m_virtualConnectionHandlerImpl.handleCloseVirtualConnectionCommand((CloseVirtualConnectionCommand) cmd);
                                bRet = true;
                            }
                            break;

                            case ClientFeaturesCommand.ID: {
                                handleClientFeaturesCommand(new ClientFeaturesCommand(cmd.getRawCommandData()));

                                bRet = true;
                            }
                            break;

                            case PingCommand.ID: {
                                bRet = handlePingCommand(new PingCommand(cmd.getRawCommandData()));
                            }
                            break;

                            case SetCurrentAppCommand.ID: {
                                bRet = handleSetCurrentAppCommand(new SetCurrentAppCommand(cmd.getRawCommandData()));
                            }
                            break;
                        }

                        // See if anyone else can handle the command (for example, the service managers).
                        if (!bRet && m_currentApp != null && m_currentApp.handleCommandFromClient(cmd)) {
                            bRet = true;
                        }

                        // Some commands will be handled in both, the host app and the service apps.
                        // In this case, the command will be returned as not handled to necessary
                        // service apps will process it.
                        if (!bRet && cmdID == BrowserCommand.ID) {
                            bRet = handleBrowserCommand(new BrowserCommand(cmd.getRawCommandData()), true);
                        }
                    }
                }
                catch (Exception ex) {
                    bRet = false;
                    MCSLogger.log(MCSLogger.eError, TAG,
                            "Error handling command", ex);
                }
            }
            if (!bRet) {
                MCSLogger.log(TAG, "Command not handled: " + cmdID);
            }

            return bRet;
        }

        /*
         * Handles client notifications about the client video support
         */
        private void handleVideoConfigCommand(VideoConfigCommand cmd) {
            int encoderID = cmd.getFrameEncoding();
            // getBestEncoder picks an encoder for the client's requested encoding. A result of 0
            // means none is supported and the connection is terminated below.
            m_encoderID = FrameEncoderFactory.getInstance().getBestEncoder(encoderID);

            if (m_encoderID != 0) {
                m_srcWidth = cmd.getSourceWidth();
                m_srcHeight = cmd.getSourceHeight();
                m_encWidth = cmd.getClientWidth();
                m_encHeight = cmd.getClientHeight();
                m_encParams = getEncoderParams(cmd.getEncoderParams(), m_encoderID);

                // Echoes the chosen configuration so the client uses the same sizes, encoder and
                // parameters.
                m_server.getWLConnectionManager().sendCommand(
                        new VideoConfigCommand(m_srcWidth, m_srcHeight,
                                m_encWidth, m_encHeight, m_encoderID, m_encParams));

                m_loadingOverlay.onClientConnected(m_srcWidth, m_srcHeight);
                m_lockScreenOverlay.onClientConnected(m_srcWidth, m_srcHeight);
                // Remove-then-add keeps the lock-screen overlay in the list exactly once, in its
                // sorted place.
                removeOverlay(m_lockScreenOverlay);
                addOverlay(m_lockScreenOverlay);

                // Notify the remaining overlays, from the top down, about the client connection
                List<IOverlay> overlays;
                synchronized (this) {
                    overlays = m_overlays;
                }

                // The other OverlayBase overlays are told the source size, topmost first.
                ListIterator<IOverlay> it = overlays.listIterator(overlays.size());
                while (it.hasPrevious()) {
                    IOverlay overlay = it.previous();
                    if (overlay instanceof OverlayBase
                            // m_loadingOverlay & m_lockScreenOverlay have already been notified
                            && overlay != m_loadingOverlay
                            && overlay != m_lockScreenOverlay) {
                        ((OverlayBase) overlay).onClientConnected(m_srcWidth, m_srcHeight);
                    }
                }

                // Encoding starts only after every overlay knows the size, so the first frame is
                // drawn at the new dimensions.
                startFrameEncoder();

                m_notificationManager.onClientConnected(m_srcWidth, m_srcHeight);
                VoiceRecognitionDisplayManager.getInstance().onClientConnected(
                        m_srcWidth, m_srcHeight);
                m_appMirroringManager.onClientConnected(m_srcWidth, m_srcHeight,
                        m_server.getWLConnectionManager());
            } else {
                // Terminate runs on a separate thread rather than inside the command handler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        m_server.getWLConnectionManager().terminate();
                    }
                }).start();
            }
        }

        // Action 0 resumes and action 1 pauses encoding. Any other value is logged.
        private void handleVideoControlCommand(VideoControlCommand cmd) {
            int action = cmd.getAction();
            if (action == 0) {
                resumeFrameEncoder();
            } else if (action == 1) {
                pauseFrameEncoder();
            } else {
                MCSLogger.log(MCSLogger.eError, TAG, "unknown video control command action " + action);
            }
        }

        private void handleMouseCommand(MouseCommand cmd) {
            MotionEvent e;
            boolean bHandled = false;
            // Client coordinates are scaled by source/encode size and shifted by the keyboard
            // offset. For a 1280-wide source encoded at 640, x is multiplied by 2.0.
            int offsetY = (m_shouldOffsetForKeyboard ? m_offsetForClientKeyboard : 0);
            e = WLEventUtils.createMotionEvent(m_motionContext,
                    cmd,
                    0,
                    offsetY,
                    (float) m_srcWidth / m_encWidth,
                    (float) m_srcHeight / m_encHeight);

            if (e != null) {
                // Dispatch from the topmost overlay down until one handles the event
                List<IOverlay> overlays;
                synchronized (this) {
                    overlays = m_overlays;
                }

                ListIterator<IOverlay> it = overlays.listIterator(overlays.size());

                // Dispatch starts at the topmost overlay and stops at the first that handles the
                // event. The event is recycled afterwards.
                while (!bHandled && it.hasPrevious()) {
                    IOverlay overlay = it.previous();

                    bHandled = overlay.handleEvent(e);
                }
                e.recycle();
            } else {
                MCSLogger.log(MCSLogger.eWarning, TAG,
                        "handleMouseCommand - could not convert cmd to MotionEvent!");
            }
        }

        private void handleTouchCommand(TouchCommand cmd) {
            int offsetY = (m_shouldOffsetForKeyboard ? m_offsetForClientKeyboard : 0);
            MotionEvent[] events =
                    WLEventUtils.createMotionEventsFromTouchCommand(m_motionContext, cmd,
                            0,
                            offsetY,
                            (float) m_srcWidth / m_encWidth,
                            (float) m_srcHeight / m_encHeight);
            if (events != null) {
                // Dispatch from the topmost overlay down until one handles the events
                List<IOverlay> overlays;
                synchronized (this) {
                    overlays = m_overlays;
                }

                ListIterator<IOverlay> it = overlays.listIterator(overlays.size());
                boolean bHandled = false;

                while (!bHandled && it.hasPrevious()) {
                    IOverlay overlay = it.previous();

                    // Every event from one touch command goes to the same overlay, and the last
                    // event's result decides whether lower overlays are tried.
                    for (MotionEvent e : events) {
                        bHandled = overlay.handleEvent(e);
                    }
                }

                for (MotionEvent e : events) {
                    e.recycle();
                }
            } else {
                MCSLogger.log(MCSLogger.eWarning, TAG,
                        "handleTouchCommand - could not convert cmd to MotionEvent!");
            }
        }

        // Dispatched top-down like mouse events. Media keys are also forwarded to the home app
        // when it is not current. The "hide keyboard on enter" setting sends HideKeyboardCommand
        // for code 10 with action type 2.
        private void handleKeyboardCommand(KeyboardCommand cmd) {
            short code = cmd.getVirtualKey();
            KeyEvent e = WLEventUtils.createKeyEvent(cmd.getActionType(), code);
            if (e != null) {
                // Iterate backwards to find the first overlay that can handle the event
                List<IOverlay> overlays;
                synchronized (this) {
                    overlays = m_overlays;
                }

                ListIterator<IOverlay> it = overlays.listIterator(overlays.size());
                boolean bHandled = false;

                while (!bHandled && it.hasPrevious()) {
                    IOverlay overlay = it.previous();
                    bHandled = overlay.handleEvent(e);
                }
            } else {
                MCSLogger.log(MCSLogger.eWarning, TAG,
                        "handleKeyboardCommand - could not convert cmd to KeyEvent!");
            }

            int pidHome = getPidByAppId("wlhome://");
            if (pidHome > 0) {
                WLAppWrapper homeApplication = getApplication(pidHome);
                if (m_currentApp != homeApplication) {
                    // media keys are also forwarded to the home application
                    if (cmd.getVirtualKey() >= WLTypes.VK_MEDIA_NEXT_TRACK
                            && cmd.getVirtualKey() <= WLTypes.VK_MEDIA_PLAY_PAUSE) {
                        homeApplication.sendEvent(WLEventUtils.createKeyEvent(cmd.getActionType(), cmd.getVirtualKey()));
                    }
                }
            }

            if (WLServiceSettings.instance.getShouldSendHideKeyboardCommandUponEnterKey()) {
                if (10 == code && cmd.getActionType() == 2) {
                    sendCommand(new HideKeyboardCommand());
                }
            }
        }

        private void handleSyncSessionTime(SyncSessionTimeCommand cmd) {
            // Replies with the client's own time and this device's uptime, so the client can
            // estimate the offset between the clocks.
            SyncSessionTimeCommand response = new SyncSessionTimeCommand(
                    cmd.getCurrentClientTime(), SystemClock.uptimeMillis());

            m_server.getWLConnectionManager().sendCommand(response);
        }

        private void handleSetFps(SetFpsCommand cmd) {
            // Clamped to 1..MAX_FPS before dividing. For example 0 → 1 gives 1000 ms, 25 gives 40
            // ms, and 90 → 60 gives 16 ms.
            byte fps = cmd.getFps();
            if (fps < 1) {
                fps = 1;
            } else if (fps > MAX_FPS) {
                fps = MAX_FPS;
            }

            m_captureInterval = 1000 / fps;
            MCSLogger.log(MCSLogger.eDebug, "new fps capture interval = " + m_captureInterval);
        }

        // Action 1 stops mirroring, and with server handling allowed it opens the home scheme.
        // Action 0 simulates a back press while mirroring. Action 5 sets the driver restriction
        // level from its text parameter. Everything else returns false.
        private boolean handleBrowserCommand(BrowserCommand cmd, boolean allowHandlingInServer) {
            // The mirroring manager needs to know this as well
            if (cmd.getAction() == 1) {
                if (m_appMirroringManager.isAppMirroringStarted())
                    m_appMirroringManager.stopAppMirroring();
            } else if (cmd.getAction() == 0) {
                if (m_appMirroringManager.isAppMirroringStarted())
                    m_appMirroringManager.simulateBackButtonPress();
            }

            if (allowHandlingInServer && cmd.getAction() == 1) {
                AppUtils.activateApp(WLServiceSettings.instance.getHomeScheme(),
                        m_context, true);
                return true;
            }

            if (cmd.getAction() == 5) {
                int level = 0;
                String sLevel = cmd.getParams();

                // "none", "minor", "major" and "full" map to levels 0–3, ignoring case. Any other
                // text logs an error and applies level 0.
                if (sLevel.equalsIgnoreCase("none")) {
                    level = 0;
                } else if (sLevel.equalsIgnoreCase("minor")) {
                    level = 1;
                } else if (sLevel.equalsIgnoreCase("major")) {
                    level = 2;
                } else if (sLevel.equalsIgnoreCase("full")) {
                    level = 3;
                } else {
                    MCSLogger.log(MCSLogger.eError,
                            "Invalid UI restriction level set for driver distraction: " + sLevel);
                }

                DriverDistractionManager_Private.getInstance()
                        .setRestrictionLevel(level, false);
                MCSLogger.log(MCSLogger.eInfo,
                        "Driver Distraction. UI restriction level set to: " + level);
                return true;
            }
            return false;
        }

        // Rebuilds the feature set from the local string and the client's flags. Flag 1 selects
        // the client-side keyboard ID, and an empty ID otherwise. The mirroring and client-action
        // managers get the new set.
        private void handleClientFeaturesCommand(ClientFeaturesCommand cmd) {
            m_clientFeatures = new WLClientFeatures(m_clientFeaturesString, cmd.getFeatures());

            String keyboardID = "";
            if ((m_clientFeatures.getClientFeatureFlags() & 1) == 1) {
                keyboardID = PROP_DEFAULT_KB_ID;
            }

            onKeyboardTypeChanged(keyboardID);

            m_appMirroringManager.onClientFeaturesUpdated(m_clientFeatures);
            m_clientActionRequestManager.onClientFeaturesUpdated(m_clientFeatures);
        }

        private boolean handleSetCurrentAppCommand(SetCurrentAppCommand cmd) {
            boolean handledByAppManager = false;

            String appID = cmd.getAppID();
            MCSLogger.log(TAG, "handleSetCurrentAppCommand: appID=" + appID);

            if (m_serviceAppManager != null) {
                handledByAppManager = m_serviceAppManager.handleSetCurrentAppCommand(cmd);
            }

            if (!handledByAppManager && !appID.startsWith("wlhome://") &&
                    AppUtils.canActivateApp(appID, m_context)) {
                return AppUtils.activateApp(appID, m_context, true);
            }

            return handledByAppManager;
        }

        private boolean handlePingCommand(PingCommand cmd) {
            boolean commandHandled = true;

            // A response is only logged. A request is answered with a response whose inactive flag
            // is set while no encoder runs.
            if (cmd.isResponse()) {
                MCSLogger.log(TAG, "handlePingCommand: received ping response.");

                EventLogger.logEventTick(EventLogger.EWLLogEvents.WL_SERV_INIT_PING);
            } else {
                PingCommand response = new PingCommand();
                response.setIsResponse(true);
                response.setIsSenderInactive(m_frameEncoder == null);

                sendCommand(response);

                EventLogger.logEventTick(EventLogger.EWLLogEvents.WL_CLI_INIT_PING);
            }

            return commandHandled;
        }

        // Parses "id:params" pairs separated by ";" and returns the params for encoderID. For
        // example "3:a=1;7:b=2" with encoder 7 gives "b=2". Pairs that do not split into exactly
        // two parts are skipped, and no match gives null.
        private String getEncoderParams(String paramsString, int encoderID) {
            if (paramsString != null) {
                String[] paramsArray = paramsString.split(";");
                for (String params : paramsArray) {
                    String[] param = params.split(":");
                    if (param.length == 2) {
                        if (param[0].equals(Integer.toString(encoderID))) {
                            return param[1];
                        }
                    }
                }
            }
            return null;
        }
    };

    /**
     * Posted by startForeground(true). It leaves foreground only if no client has connected by the
     * time it runs.
     */
    private final Runnable m_exitForegroundService = new Runnable() {
        @Override
        public void run() {
            MCSLogger.log(TAG, "exitForegroundService: triggering foreground exit if not connected=" +
                    m_server.getWLConnectionManager().isConnected());
            if (!m_server.getWLConnectionManager().isConnected()) {
                stopForeground();
            }
        }
    };

    /**
     * Runs under the service lock, so it cannot interleave with activateApplication or
     * deactivation. If m_activationPID is not already current and the private listener agrees, it
     * hides the keyboard, deactivates the old app and activates the new one. It then updates
     * keyboard, loading and lock-screen state for it.
     */
    private final Runnable m_activationRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (WLServiceImpl.this) {
                MCSLogger.log(TAG, "Activation: starting app activate!");

                m_handler.removeCallbacks(m_activationRunnable);

                WLAppWrapper appToActivate = null;
                int currentPid = getActiveApp();

                if (m_activationPID != currentPid) {
                    if (notifyOnActivationRequested(m_activationPID)) {
                        // May be null if the PID has unregistered. In that case the old app is
                        // still deactivated and m_currentApp stays null.
                        appToActivate = getApplication(m_activationPID);

                        hideKeyboard();

                        if (m_currentApp != null) {
                            m_currentApp.deactivate();
                            m_currentApp = null;
                            notifyOnApplicationDeactivated(currentPid);
                            MCSLogger.log(MCSLogger.eDebug, TAG,
                                    "done notifying for deactivation cur pid: " + currentPid + ", new pid: " + m_activationPID);
                        }

                        m_currentApp = appToActivate;

                        if (m_currentApp != null) {
                            if (m_currentApp.activate()) {
                                // The loading overlay stays until this app's first texture frame
                                // or until m_loadingPidTimeoutMs passes. The two loading timers
                                // are cancelled because activation has finished.
                                m_loadingPid = m_activationPID;
                                m_handler.removeCallbacks(m_loadingPidTimeoutRunnable);
                                m_handler.postDelayed(m_loadingPidTimeoutRunnable, m_loadingPidTimeoutMs);
                                if (m_appSwitchTimeoutThread != null) {
                                    m_appSwitchTimeoutThread.interrupt();
                                    m_appSwitchTimeoutThread = null;
                                }
                                if (m_waitIndicatorTimeoutThread != null) {
                                    m_waitIndicatorTimeoutThread.interrupt();
                                    m_waitIndicatorTimeoutThread = null;
                                }
                                notifyOnApplicationActivated(m_activationPID);

                                // client feature flag 1: the client provides its own keyboard
                                int keyboardFlag = getClientFeatures() & 1;
                                boolean onHardwareKeyboard = (keyboardFlag == 1);
                                String keyboardId;
                                if (onHardwareKeyboard) {
                                    WLKeyboardManager.getInstance().setCurrentKeyboard(PROP_DEFAULT_KB_ID);
                                    keyboardId = PROP_DEFAULT_KB_ID;
                                } else {
                                    keyboardId = WLKeyboardManager.getInstance().getCurrentKeyboard();
                                }

                                if (keyboardId == null) {
                                    keyboardId = "";
                                } else if (keyboardId.compareTo(PROP_DEFAULT_KB_ID) == 0 && !onHardwareKeyboard) {
                                    keyboardId = "";
                                }

                                WLKeyboardManager.getInstance().setHasClientSideKeyboard(onHardwareKeyboard);
                                appToActivate.onKeybordTypeChanged(keyboardId);
                                int projectionFlags;
                                // Apps that fail to report projection flags are treated as
                                // reporting 0 by the lock-screen overlay.
                                try {
                                    projectionFlags = appToActivate.getNotification().getAppProjectionFlags();
                                } catch (RemoteException ex) {
                                    ex.printStackTrace();
                                    projectionFlags = 0;
                                }
                                m_lockScreenOverlay.setAppProjectionFlags(projectionFlags);

                                getPidByAppId(WLServiceSettings.instance.getHomeScheme());

                                // Activating any app other than home ends mirroring without
                                // sending the user home.
                                if (isAppMirroringStarted() && !m_currentApp.getAppID().equals(
                                        WLServiceSettings.instance.getHomeScheme())) {
                                    stopAppMirroring(false);
                                }
                            } else {
                                // A failed activation clears the current app, the pending PID and
                                // the loading PID, so the next request is not treated as a
                                // duplicate.
                                MCSLogger.log(MCSLogger.eError, TAG,
                                        "could not activate app: " + m_activationPID);
                                m_currentApp = null;
                                m_activationPID = -1;
                                m_loadingPid = -1;
                            }
                        }
                    }
                }
                MCSLogger.log(TAG, "Activation: finished app activate!");
            }
        }
    };

    private final Runnable m_activateRetryRunnable = new Runnable() {
        @Override
        public void run() {
            // Decrements before calling, so activateApplication's count check ends the retry
            // chain.
            --m_activationRetryCount;
            activateApplication(m_activationRetryPID,
                    m_activationRetryTimeMs, m_activationRetryCount);
        }
    };

    private final Runnable m_loadingPidTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Hides the loading screen if it is still waiting for an app's first frame.
            if (m_loadingPid > -1) {
                MCSLogger.log(MCSLogger.eDebug, TAG,
                        "Loading pid + " + m_loadingPid + " timed out, stopping loading screen.");
                setDisplayLoadingScreen(false);
                m_loadingPid = -1;
            }
        }
    };

    /**
     * Per-frame timestamps, all from SystemClock.uptimeMillis, filled in across the render, encode
     * and send stages of the diagnostic queues.
     */
    class SFrameLogInfo {
        long m_captureTimestamp;
        long m_createTimestamp;
        long m_frameEncodedTimestamp;
        long m_frameEncodingStartedTimestamp;
        long m_sendingStartedTimestamp;
        int m_frameIndex;
    }

    /**
     * The diagnostic queues and FrameDiagnosticCommand are used only while this is true, and it
     * starts false.
     */
    protected boolean m_diagEnabled = false;
    protected int m_currFrame;
    protected LinkedBlockingQueue<SFrameLogInfo> m_diagQueueRender;
    protected LinkedBlockingQueue<SFrameLogInfo> m_diagQueueEncode;
    protected LinkedBlockingQueue<SFrameLogInfo> m_diagQueueSend;
    /**
     * Guards creation, use and clearing of the three diagnostic queues across the encoding thread,
     * the frame handler and stopFrameEncoder.
     */
    protected Object m_diagLock = new Object();
    protected long m_lastFrameTimestamp;

    private AppMirroringManager m_appMirroringManager;
    private WLServiceAppManager m_serviceAppManager;
    private ServiceIntentHandler m_serviceIntentHandler;
    /**
     * Created at construction. init later supplies the context through setContext.
     */
    private final WLDisplayNotificationManager m_notificationManager
            = new WLDisplayNotificationManager(this);
    private final LoadingOverlay m_loadingOverlay = new LoadingOverlay(this);
    private final LockScreenOverlay m_lockScreenOverlay =
            new LockScreenOverlay(this, getContext(), m_textureCreator);

    private int m_renderBackgroundColor = Color.WHITE;

    /**
     * Converts the remote integer levels 0–3 to EDriverRestrictionLevel. Other values are ignored.
     */
    private IDriverDistractionNotification m_driverDistractionNotifStub =
            new IDriverDistractionNotification.Stub() {
                @Override
                public void onRestrictionLevelChanged(int level) throws RemoteException {
                    if (level == 0) {
                        WLServiceImpl.this.onRestrictionLevelChanged(EDriverRestrictionLevel.DRL_NONE);
                    } else if (level == 1) {
                        WLServiceImpl.this.onRestrictionLevelChanged(EDriverRestrictionLevel.DRL_MINOR);
                    } else if (level == 2) {
                        WLServiceImpl.this.onRestrictionLevelChanged(EDriverRestrictionLevel.DRL_MAJOR);
                    } else if (level == 3) {
                        WLServiceImpl.this.onRestrictionLevelChanged(EDriverRestrictionLevel.DRL_FULL);
                    }
                }
            };

    private WLVirtualConnectionHandlerImpl m_virtualConnectionHandlerImpl =
            new WLVirtualConnectionHandlerImpl();

    WLDisplayNotificationManager getNotificationManager() {
        return m_notificationManager;
    }

    public int getPidByAppId(String appID) {
        int count = Utils.beginBroadcastoRemoteCallbackList(m_appNotificationList);
        boolean broadcastStarted = count > 0;
        int retPid = 0;

        // Replace home scheme id with default one
        if (appID != null && appID.startsWith("wlhome://")) {
            appID = appID.replace(
                    "wlhome://", WLServiceSettings.instance.getHomeScheme());
        }

        while (count > 0) {
            --count;
            WLAppWrapper app =
                    (WLAppWrapper) m_appNotificationList.getBroadcastCookie(count);
            if (app.getAppID().compareTo(appID) == 0) {
                retPid = app.getPid();
                break;
            }
        }

        if (broadcastStarted) {
            Utils.finishBroadcastoRemoteCallbackList(m_appNotificationList);
        }

        return retPid;
    }

    /**
     * Joins the client feature string, the debug feature string and the non-empty
     * "debug_feature_string" property, with "|" before each appended part.
     */
    public String getClientFeaturesString() {
        StringBuilder allFeaturesBuilder = new StringBuilder();
        allFeaturesBuilder.append(m_clientFeaturesString);

        if(null != m_debugFeaturesString) {
            allFeaturesBuilder.append("|");
            allFeaturesBuilder.append(m_debugFeaturesString);
        }

        if(m_properties.containsKey("debug_feature_string")) {
            String debugClientFeaturesString = m_properties.get("debug_feature_string");

            if(null != debugClientFeaturesString && !debugClientFeaturesString.isEmpty()) {
                allFeaturesBuilder.append("|");
                allFeaturesBuilder.append(debugClientFeaturesString);
            }
        }


        return allFeaturesBuilder.toString();
    }

    /**
     * Sets whether the service owns the loading screen, which decides whether wait-indicator
     * requests are drawn locally or sent to the client.
     */
    public void setShowLoadingScreen(boolean showLoadingScreen) {
        m_loadingOverlay.setShowLoadingScreen(showLoadingScreen);
    }

    public void setDisplayLoadingScreen(boolean display) {
        // Shows or hides the loading overlay now, whatever the control mode.
        m_loadingOverlay.setIsDisplayed(display);
    }

    /**
     * Render background color, white unless set.
     */
    public int getRenderBackgroundColor() {
        return m_renderBackgroundColor;
    }

    public void setRenderBackgroundColor(int color) {
        m_renderBackgroundColor = color;
    }
}
