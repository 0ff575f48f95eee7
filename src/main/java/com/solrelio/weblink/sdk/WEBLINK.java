package com.solrelio.weblink.sdk;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.core.DataBuffer;
import com.solrelio.weblink.core.WLVersionInfo;
import com.solrelio.weblink.core.commandhandling.Command;
import com.solrelio.weblink.sdk.driverdistraction.DriverDistractionManager;
import com.solrelio.weblink.sdk.internal.IWLInternalHomeApp;
import com.solrelio.weblink.service.interfaces.IWLApp;
import com.solrelio.weblink.service.interfaces.IWLAppNotification;
import com.solrelio.weblink.service.interfaces.IWLService;
import com.solrelio.weblink.service.interfaces.WLInputEventParcelable;
import com.solrelio.weblink.utils.AIDLUtils;
import com.solrelio.weblink.utils.AppUtils;
import com.solrelio.weblink.utils.IServiceHandlerNotification;
import com.solrelio.weblink.utils.ServiceHandler;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The SDK's facade in an app's process: binds the WebLink service, registers the app with it and
 * shows the app on the head unit while the service has it active.
 *
 * The service hands the active app a Surface of the head unit's size (onRenderBegin). What goes on
 * it depends on the ui mode, set by the flags given to init:
 * 2 (FLAG_PRESENTATION) a virtual display on the surface, shown by the custom ui mode handler as a
 *   Presentation (WLPresentationMode takes the head unit's input there);
 * 3 (FLAG_OFFSCREEN) the IWLOffscreenActivity windows, laid out at the head unit's resolution
 *   while the phone shows a lock screen (WLMirrorMode draws them);
 * 0 (no flag, a custom ui mode handler set) whatever the handler draws;
 * 1 (no flag) the app's windows as they are on the phone (WLMirrorMode).
 */
public final class WEBLINK {
    private static final String TAG = "WEBLINK";

    public static final int FLAG_OFFSCREEN = 1;
    public static final int FLAG_PRESENTATION = 2;

    /** Revision of IWLAppNotification implemented here: 6 takes commands over binder. */
    private static final int NOTIFICATION_INTERFACE_REVISION = 6;
    /** Keyboard modes of IWLApp.setKeyboardMode. */
    private static final int KEYBOARD_MODE_FULL_SCREEN = 0;
    private static final int KEYBOARD_MODE_CONDENSED = 1;
    /** The head unit's display is laid out at the platform's base density. */
    private static final int HEAD_UNIT_DPI = DisplayMetrics.DENSITY_DEFAULT;

    private static final String ACTION_CONNECTED = "com.solrelio.weblinkconstant.NAME_CONNECTED";
    private static final String EXTRA_PACKAGE_NAME = "com.solrelio.weblinkconstant.EXTRA_PACKAGE_NAME";
    private static final String EXTRA_CLASS_NAME = "com.solrelio.weblinkconstant.EXTRA_CLASS_NAME";
    private static final String SERVICE_CLASS_NAME = "com.solrelio.weblinkmultilaser.service.WLService";

    public static final WEBLINK instance = new WEBLINK();

    /**
     * Draws a view that a software canvas cannot capture (SurfaceView, TextureView, GLSurfaceView)
     * onto the mirror canvas.
     */
    public interface IViewHandler {
        void attach();

        void detach();

        void destroy();

        /**
         * scaleX/scaleY divide phone coordinates into mirror coordinates, offsetX/offsetY are added
         * to the view's screen position first, and the last two are the view hierarchy's own scale.
         */
        void draw(Canvas canvas, float scaleX, float scaleY, int offsetX, int offsetY,
                  float viewHierarchyScaleX, float viewHierarchyScaleY);
    }

    /**
     * Receives the commands the app registered for; true when the command was handled, so later
     * handlers do not see it.
     */
    public interface ICommandHandler {
        boolean onCommand(Command command);
    }

    /**
     * Told when a head unit connects to the service and when it goes away.
     */
    public interface IConnectionListener {
        void onClientConnected();

        void onClientDisconnected();
    }

    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private final Set<Integer> m_commands = new CopyOnWriteArraySet<Integer>();
    private final List<ICommandHandler> m_commandHandlers = new CopyOnWriteArrayList<ICommandHandler>();
    private final List<IConnectionListener> m_connectionListeners = new CopyOnWriteArrayList<IConnectionListener>();

    private Context m_context;
    private int m_flags;
    private WLAppLifecycleTracker m_lifecycleTracker;
    private IWLCustomUIModeHandler m_customUIModeHandler;
    private String m_homeAppID;

    private volatile IWLService m_service;
    private volatile IWLApp m_app;
    private volatile boolean m_connected;

    /** Set from onRenderBegin to onRenderEnd: projection is active. */
    private volatile Surface m_surface;
    private VirtualDisplay m_virtualDisplay;
    private boolean m_renderPending;
    private int m_memoryLevel;

    /** A command that arrives in parts, and its full size. */
    private DataBuffer m_partialCommand;
    private int m_partialCommandSize;

    private WEBLINK() {
        // The offscreen resolution starts at the head unit's defaults, which changeConfiguration
        // applies even where WEBLINK is never initialised (the service process).
        WLOffscreenMode.getInstance().terminate();
    }

    public static WEBLINK getInstance() {
        return instance;
    }

    /**
     * The same object, for the calls meant for the SDK itself and the host.
     */
    public static WEBLINK getInstanceInternal() {
        return instance;
    }

    public static String getVersion() {
        return WLVersionInfo.VERSION;
    }

    /**
     * Call from Application.onCreate, before start(); flags select the ui mode (see the class).
     */
    public void init(Application application, int flags) {
        m_context = application;
        m_flags = flags;
        m_lifecycleTracker = new WLAppLifecycleTracker();
        application.registerActivityLifecycleCallbacks(m_lifecycleTracker);
        application.registerComponentCallbacks(m_memoryCallbacks);
    }

    /**
     * Binds the service: the host that ships it binds it at once, other apps when it announces a
     * head unit.
     */
    public void start() {
        Intent serviceIntent = null;
        String servicePackage = null;
        if (m_context instanceof IWLInternalHomeApp) {
            IWLInternalHomeApp homeApp = (IWLInternalHomeApp) m_context;
            if (homeApp.isService()) {
                return;
            }
            servicePackage = homeApp.getServicePackageName();
            serviceIntent = new Intent();
            serviceIntent.putExtra(EXTRA_PACKAGE_NAME, servicePackage);
            serviceIntent.putExtra(EXTRA_CLASS_NAME, SERVICE_CLASS_NAME);
        }
        IntentFilter filter = new IntentFilter(ACTION_CONNECTED);
        filter.addAction(ACTION_CONNECTED + "." + m_context.getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The service that announces the head unit may belong to another app.
            m_context.registerReceiver(m_connectedReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            m_context.registerReceiver(m_connectedReceiver, filter);
        }

        ServiceHandler.getInstance().registerNotification(m_serviceNotification);
        ServiceHandler.getInstance().init(m_context, serviceIntent, servicePackage);
        DriverDistractionManager.getInstance().init();
    }

    public Context getContext() {
        return m_context;
    }

    /**
     * A handler on the main thread.
     */
    public Handler getHandler() {
        return m_handler;
    }

    public boolean isConnectedToClient() {
        return m_connected;
    }

    /**
     * True while the app is shown on the head unit.
     */
    public boolean isProjectionActive() {
        return m_surface != null;
    }

    public int getUiMode() {
        if ((m_flags & FLAG_PRESENTATION) != 0) {
            return 2;
        }
        if ((m_flags & FLAG_OFFSCREEN) != 0) {
            return 3;
        }
        return m_customUIModeHandler != null ? 0 : 1;
    }

    public void setCustomUIModeHandler(IWLCustomUIModeHandler handler) {
        m_customUIModeHandler = handler;
    }

    /**
     * The application itself, when it implements IWLLockScreenHandler.
     */
    public IWLLockScreenHandler getLockScreenHandler() {
        return m_context instanceof IWLLockScreenHandler ? (IWLLockScreenHandler) m_context : null;
    }

    /**
     * The head unit's display in ui mode 2 while projection is active, else null.
     */
    public Display getPresentationDisplay() {
        VirtualDisplay display = m_virtualDisplay;
        return display != null ? display.getDisplay() : null;
    }

    public void registerCommandHandler(ICommandHandler handler) {
        if (!m_commandHandlers.contains(handler)) {
            m_commandHandlers.add(handler);
        }
    }

    public void unregisterCommandHandler(ICommandHandler handler) {
        m_commandHandlers.remove(handler);
    }

    public void registerConnectionListener(IConnectionListener listener) {
        if (!m_connectionListeners.contains(listener)) {
            m_connectionListeners.add(listener);
        }
    }

    public void unregisterConnectionListener(IConnectionListener listener) {
        m_connectionListeners.remove(listener);
    }

    /**
     * Asks the service to pass commands with this ID from the head unit to the app; kept for
     * later registrations too.
     */
    public void registerForCommand(int commandID) {
        m_commands.add(commandID);
        IWLApp app = m_app;
        if (app != null) {
            try {
                app.registerForCommand(commandID);
            } catch (RemoteException e) {
                MCSLogger.log(TAG, "registerForCommand", e);
            }
        }
    }

    /**
     * Sends a command to the head unit, in 64 KB parts when it is larger. False when the app is
     * not registered with the service.
     */
    public boolean sendCommand(Command command) {
        final IWLApp app = m_app;
        if (app == null || command == null) {
            return false;
        }
        return AIDLUtils.splitDataBufferForAIDL(new AIDLUtils.AIDLTransferHandler() {
            @Override
            public void onSingleTransfer(byte[] data, int pos, int size) {
                try {
                    app.onCommandDataReceived(data, pos, size);
                } catch (RemoteException e) {
                    MCSLogger.log(TAG, "sendCommand", e);
                }
            }

            @Override
            public void onMultiTransfer(byte[][] dataBuffers, int[] bufferSizes, int numBuffers, int totalSize) {
                try {
                    app.onPartialCommandDataStart(totalSize);
                    for (int i = 0; i < numBuffers; ++i) {
                        app.onPartialCommandDataReceived(dataBuffers[i], 0, bufferSizes[i]);
                    }
                } catch (RemoteException e) {
                    MCSLogger.log(TAG, "sendCommand", e);
                }
            }
        }, command.getRawCommandData());
    }

    /**
     * False freezes the head unit's picture on the last frame until updates are enabled again.
     */
    public void setUpdatesEnabled(boolean enabled) {
        IWLApp app = m_app;
        try {
            if (app != null) {
                app.setUpdatesEnabled(enabled);
            }
        } catch (RemoteException e) {
            MCSLogger.log(TAG, "setUpdatesEnabled", e);
        }
    }

    public void hideWaitIndicator() {
        IWLApp app = m_app;
        try {
            if (app != null) {
                app.requestWaitIndicator(false, 0);
            }
        } catch (RemoteException e) {
            MCSLogger.log(TAG, "hideWaitIndicator", e);
        }
    }

    /**
     * True when the keyboard is drawn by the service, not the head unit's own.
     */
    public boolean isServerSideKeyboard() {
        IWLApp app = m_app;
        try {
            return app != null && !app.isClientSideKeyboard();
        } catch (RemoteException e) {
            return false;
        }
    }

    /**
     * Shows the service's keyboard on the head unit, typing into editText; fullScreen gives it
     * the whole screen instead of the condensed layout. Call on the main thread.
     */
    public void showKeyboard(EditText editText, boolean fullScreen) {
        IWLApp app = m_app;
        if (app == null || editText == null) {
            return;
        }
        EditorInfo editorInfo = new EditorInfo();
        InputConnection connection = editText.onCreateInputConnection(editorInfo);
        if (editorInfo.extras == null) {
            editorInfo.extras = new Bundle();
        }
        if (connection != null) {
            try {
                app.setKeyboardMode(fullScreen ? KEYBOARD_MODE_FULL_SCREEN : KEYBOARD_MODE_CONDENSED);
                app.showKeyboard(new WLInputConnection(connection, m_handler), editorInfo);
            } catch (RemoteException e) {
                MCSLogger.log(TAG, "showKeyboard", e);
            }
        }
    }

    public void hideKeyboard() {
        IWLApp app = m_app;
        try {
            if (app != null) {
                app.hideKeyboard();
            }
        } catch (RemoteException e) {
            MCSLogger.log(TAG, "hideKeyboard", e);
        }
    }

    /**
     * Brings the service's home app to the front.
     */
    public void activateHomeApp() {
        IWLService service = m_service;
        try {
            if (service != null) {
                AppUtils.activateApp(service.getHomeAppID(), m_context, true);
            }
        } catch (RemoteException e) {
            MCSLogger.log(TAG, "activateHomeApp", e);
        }
    }

    /**
     * An activity came to the front: frames are drawn again after a low-memory pause.
     */
    public void resetMemoryLevel() {
        m_memoryLevel = 0;
    }

    // ---- used inside the SDK and by the host ----

    /**
     * The app ID the service knows this app by; the host registers as the home app.
     */
    public void setHomeAppID(String homeAppID) {
        m_homeAppID = homeAppID;
    }

    public void requestActivation() {
        IWLApp app = m_app;
        try {
            if (app != null) {
                app.requestActivation();
            }
        } catch (RemoteException e) {
            MCSLogger.log(TAG, "requestActivation", e);
        }
    }

    public void markVideoTimestamp(long presentationTimeUs) {
        IWLApp app = m_app;
        try {
            if (app != null) {
                app.markVideoTimestamp(presentationTimeUs);
            }
        } catch (RemoteException e) {
            MCSLogger.log(TAG, "markVideoTimestamp", e);
        }
    }

    /**
     * -1 when unknown.
     */
    public long getVideoPresentationTimeUs() {
        IWLApp app = m_app;
        try {
            return app != null ? app.getVideoPresentationTimeUs() : -1;
        } catch (RemoteException e) {
            return -1;
        }
    }

    public int getClientFeatures() {
        IWLService service = m_service;
        try {
            return service != null ? service.getClientFeatures() : 0;
        } catch (RemoteException e) {
            return 0;
        }
    }

    public String getClientFeaturesString() {
        IWLService service = m_service;
        try {
            String features = service != null ? service.getClientFeaturesString() : null;
            return features != null ? features : "";
        } catch (RemoteException e) {
            return "";
        }
    }

    /**
     * Lays context's resources out for the head unit when the offscreen mode asks for it: its
     * density and a font scale of 1. Works without init, with the head unit's defaults.
     */
    public void changeConfiguration(Context context) {
        WLOffscreenMode offscreen = WLOffscreenMode.getInstance();
        if (offscreen.getShouldOverrideConfiguration()) {
            Resources resources = context.getResources();
            Configuration config = new Configuration(resources.getConfiguration());
            DisplayMetrics metrics = resources.getDisplayMetrics();
            config.densityDpi = offscreen.getDpi();
            config.fontScale = 1f;
            metrics.densityDpi = offscreen.getDpi();
            metrics.density = (float) offscreen.getDpi() / DisplayMetrics.DENSITY_DEFAULT;
            metrics.scaledDensity = metrics.density;
            resources.updateConfiguration(config, metrics);
        }
    }

    void removeNonWLActivities(List<View> views) {
        if (m_lifecycleTracker != null) {
            m_lifecycleTracker.removeNonWLActivities(views);
        }
    }

    /**
     * Draws a frame for the head unit on the main thread soon; requests made meanwhile share it.
     */
    synchronized void requestRender() {
        if (!m_renderPending && m_surface != null && getUiMode() != 2) {
            m_renderPending = true;
            m_handler.post(m_render);
        }
    }

    // ---- projection ----

    private final Runnable m_render = new Runnable() {
        @Override
        public void run() {
            synchronized (WEBLINK.this) {
                m_renderPending = false;
            }
            Surface surface = m_surface;
            if (surface == null || !surface.isValid() || (m_memoryLevel >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
                    && m_memoryLevel < ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)) {
                return;
            }
            Canvas canvas;
            try {
                canvas = WLMirrorMode.getInstance().m_enableHardwareCanvas && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? surface.lockHardwareCanvas() : surface.lockCanvas(null);
            } catch (RuntimeException e) {
                MCSLogger.log(TAG, "render: lockCanvas", e);
                return;
            }
            try {
                if (getUiMode() == 0) {
                    canvas.drawColor(Color.BLACK);
                    m_customUIModeHandler.onDraw(canvas);
                } else {
                    WLMirrorMode.getInstance().draw(canvas);
                }
            } finally {
                surface.unlockCanvasAndPost(canvas);
            }
        }
    };

    private void startProjection(Surface surface, int width, int height) {
        stopProjection();
        int uiMode = getUiMode();
        Display display = null;
        if (uiMode == 2) {
            DisplayManager displayManager = (DisplayManager) m_context.getSystemService(Context.DISPLAY_SERVICE);
            m_virtualDisplay = displayManager.createVirtualDisplay(TAG, width, height, HEAD_UNIT_DPI, surface,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
            display = m_virtualDisplay.getDisplay();
            WLPresentationMode.getInstance().init(display.getDisplayId());
        } else if (uiMode == 3) {
            WLOffscreenMode.getInstance().init((Boolean) EWLUIParam.UIP_KEEP_PHONE_DPI.getCurrentValue()
                            ? WLOffscreenMode.ResolutionMode.RM_DEFAULT : WLOffscreenMode.ResolutionMode.RM_ORIGINAL,
                    width, height, m_context, m_context.getResources().getDisplayMetrics(), HEAD_UNIT_DPI, HEAD_UNIT_DPI);
        }
        WLMirrorMode.getInstance().start(width, height);
        m_surface = surface;
        if (m_lifecycleTracker != null) {
            m_lifecycleTracker.onProjectionStarted(uiMode);
        }
        if (m_customUIModeHandler != null) {
            m_customUIModeHandler.onProjectionStarted(uiMode, display, width, height);
        }
        requestRender();
    }

    private void stopProjection() {
        if (m_surface == null) {
            return;
        }
        int uiMode = getUiMode();
        m_surface = null;
        if (m_customUIModeHandler != null) {
            m_customUIModeHandler.onProjectionStopped();
        }
        if (m_lifecycleTracker != null) {
            m_lifecycleTracker.onProjectionStopped(uiMode);
        }
        WLMirrorMode.getInstance().stop();
        WLPresentationMode.getInstance().terminate();
        WLOffscreenMode.getInstance().terminate();
        if (m_virtualDisplay != null) {
            m_virtualDisplay.release();
            m_virtualDisplay = null;
        }
    }

    /**
     * A head-unit touch or key, in the surface's coordinates, for whatever shows the app.
     */
    private void handleInputEvent(InputEvent event) {
        if (m_surface == null) {
            return;
        }
        switch (getUiMode()) {
            case 2:
                WLPresentationMode.getInstance().handleUiEvent(event);
                break;
            case 0:
                m_customUIModeHandler.onInputEvent(event);
                break;
            default:
                WLMirrorMode.getInstance().handleUiEvent(event);
        }
        requestRender();
    }

    private void dispatchCommand(final Command command) {
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                for (ICommandHandler handler : m_commandHandlers) {
                    if (handler.onCommand(command)) {
                        break;
                    }
                }
            }
        });
    }

    private void setConnected(boolean connected) {
        if (m_connected != connected) {
            m_connected = connected;
            for (IConnectionListener listener : m_connectionListeners) {
                if (connected) {
                    listener.onClientConnected();
                } else {
                    listener.onClientDisconnected();
                }
            }
        }
    }

    /**
     * Registers the app with the service that just got bound, and asks to be shown when one of its
     * activities is in front.
     */
    private void registerWithService(IBinder binder) {
        try {
            IWLService service = IWLService.Stub.asInterface(binder);
            IWLApp app = service.registerApplication(m_notification, m_context.getPackageName(), Process.myPid(),
                    m_homeAppID != null ? m_homeAppID : m_context.getPackageName());
            if (app == null) {
                return;
            }
            for (int commandID : m_commands) {
                app.registerForCommand(commandID);
            }
            m_service = service;
            m_app = app;
            if (m_lifecycleTracker != null && m_lifecycleTracker.getNumResumed() > 0) {
                requestActivation();
            }
        } catch (RemoteException e) {
            MCSLogger.log(TAG, "registerApplication", e);
        }
    }

    private final IServiceHandlerNotification m_serviceNotification = new IServiceHandlerNotification() {
        @Override
        public void onWLServiceReady(EServiceInterface serviceInterface) {
            if (serviceInterface == EServiceInterface.SERVICE_PUBLIC) {
                IBinder binder = ServiceHandler.getInstance().getService(EServiceInterface.SERVICE_PUBLIC);
                if (binder != null) {
                    registerWithService(binder);
                }
            }
        }

        @Override
        public void onWLServiceError(EServiceInterface serviceInterface) {
            if (serviceInterface == EServiceInterface.SERVICE_PUBLIC) {
                MCSLogger.log(MCSLogger.eWarning, TAG, "the service could not be bound");
            }
        }

        @Override
        public void onWLServiceLost(EServiceInterface serviceInterface) {
            if (serviceInterface == EServiceInterface.SERVICE_PUBLIC) {
                m_service = null;
                m_app = null;
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopProjection();
                    }
                });
            }
        }
    };

    /**
     * The service announces a head unit, to everyone or to this package.
     */
    private final BroadcastReceiver m_connectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setConnected(true);
        }
    };

    private final ComponentCallbacks2 m_memoryCallbacks = new ComponentCallbacks2() {
        @Override
        public void onTrimMemory(int level) {
            m_memoryLevel = level;
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
        }

        @Override
        public void onLowMemory() {
            m_memoryLevel = ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL;
        }
    };

    /**
     * What the service calls in this app, on binder threads; the work is moved to the main thread.
     */
    private final IWLAppNotification.Stub m_notification = new IWLAppNotification.Stub() {
        @Override
        public int getInterfaceRevision() {
            return NOTIFICATION_INTERFACE_REVISION;
        }

        /** The app moves its content above the head unit's own keyboard itself. */
        @Override
        public int getOffsetForClientKeyboard() {
            return 0;
        }

        /** No flags: the service shows its lock overlay as usual. */
        @Override
        public int getAppProjectionFlags() {
            return 0;
        }

        /** port is -1: commands come over binder (revision 6). */
        @Override
        public void onActivated(int port) {
            MCSLogger.log(TAG, "activated");
        }

        @Override
        public void onDeactivated() {
            MCSLogger.log(TAG, "deactivated");
        }

        /** The SDK has no features the service could override. */
        @Override
        public void onFeatureOverridesChanged(String featureOverrides) {
        }

        @Override
        public void onRenderBegin(final Surface surface, int surfaceId, final int width, final int height) {
            onRenderStart(surface, width, height);
        }

        @Override
        public void onRenderEnd(int surfaceId) {
            onRenderStop();
        }

        @Override
        public void onRenderStart(final Surface surface, final int width, final int height) {
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    startProjection(surface, width, height);
                }
            });
        }

        @Override
        public void onRenderStop() {
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    stopProjection();
                }
            });
        }

        @Override
        public void onRenderFrame() {
            requestRender();
        }

        @Override
        public void onWLInputEvent(WLInputEventParcelable event) {
            onEvent(event.getInputEvent());
        }

        @Override
        public void onEvent(InputEvent event) {
            // A copy: in the service's own process the binder hands over the service's event,
            // which it recycles once the call returns.
            final InputEvent copy = event instanceof MotionEvent
                    ? MotionEvent.obtain((MotionEvent) event) : new KeyEvent((KeyEvent) event);
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    handleInputEvent(copy);
                }
            });
        }

        @Override
        public void onKeybordStateChanged(final boolean visible) {
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    if (m_customUIModeHandler != null) {
                        m_customUIModeHandler.onKeyboardStateChanged(visible);
                    }
                }
            });
        }

        /** Which keyboard it is makes no difference to the app. */
        @Override
        public void onKeyboardTypeChanged(String type) {
        }

        @Override
        public void onCommandDataReceived(byte[] commandData, int offset, int length) {
            dispatchCommand(new Command(new DataBuffer(commandData, offset, length)));
        }

        @Override
        public synchronized void onPartialCommandDataStart(int fullSize) {
            m_partialCommand = new DataBuffer();
            m_partialCommand.reset(fullSize);
            m_partialCommandSize = fullSize;
        }

        @Override
        public synchronized void onPartialCommandDataReceived(byte[] data, int offset, int len) {
            if (m_partialCommand != null) {
                m_partialCommand.addBytes(data, offset, len);
                if (m_partialCommand.getSize() >= m_partialCommandSize) {
                    Command command = new Command(m_partialCommand);
                    m_partialCommand = null;
                    dispatchCommand(command);
                }
            }
        }

        /** The head unit went away: projection ends and the service's interfaces are let go until it announces the next one. */
        @Override
        public void onDisconnectFromService() {
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    stopProjection();
                    setConnected(false);
                    ServiceHandler.getInstance().onDisconnectedFromService();
                }
            });
        }
    };
}
