/*
 * Mirrors the phone screen into an overlay for a connected WebLink client, using a MediaProjection
 * whose VirtualDisplay renders into a surface built from the mirror overlay's texture.
 * startAppMirroring checks permissions and driver-distraction rules, obtains the projection,
 * starts a looper thread for projection callbacks, shows the overlays, forces landscape through an
 * invisible window and builds the capture display. updateCaptureDisplay tears down and recreates
 * the VirtualDisplay whenever client size, stretch mode, orientation or rotation changes, then
 * asks the remote pointing-device handler for touch input matching the new geometry.
 * Driver-distraction level, notification-listener events, foreground-app changes and
 * accessibility-service availability feed in to block the keyboard, show popups or stop mirroring.
 * Mirroring counts as started exactly while m_mediaProjection is non-null, and most state changes
 * go through synchronized methods or the main-thread handler.
 */
package com.solrelio.weblinkmultilaser.service.mirroring;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.core.IWebLinkConnection;
import com.solrelio.weblink.core.WLClientFeatures;
import com.solrelio.weblink.core.authentication.DeviceIdentity;
import com.solrelio.weblink.core.commandhandling.Command;
import com.solrelio.weblink.core.commandhandling.ICommandHandler;
import com.solrelio.weblink.core.commandhandling.hid.HIDRequestProperties;
import com.solrelio.weblink.core.commandhandling.hid.HIDStatusCommand;
import com.solrelio.weblink.driverdistraction.DriverDistractionManager_Private;
import com.solrelio.weblink.sdk.driverdistraction.EDriverRestrictionLevel;
import com.solrelio.weblink.service.interfaces.IAnalyticsManager;
import com.solrelio.weblink.service.interfaces.IPermissionManager;
import com.solrelio.weblink.service.interfaces.IPermissionResultReceiver;
import com.solrelio.weblink.service.interfaces.IWLAccessibilityService;
import com.solrelio.weblink.service.interfaces.IWLNLServiceNotification;
import com.solrelio.weblink.service.interfaces.IWLNotificationListenerService;
import com.solrelio.weblink.service.interfaces.WLServiceSettings;
import com.solrelio.weblink.utils.AppUtils;
import com.solrelio.weblinkmultilaser.service.IOverlayManager;
import com.solrelio.weblinkmultilaser.service.PopupOverlay;
import com.solrelio.weblinkmultilaser.service.R;
import com.solrelio.weblinkmultilaser.service.TextureCreator;
import com.solrelio.weblinkmultilaser.service.WLDialog;
import com.solrelio.weblinkmultilaser.service.WLServiceAppInfo;
import com.solrelio.weblinkmultilaser.service.WLServiceAppManager;
import com.solrelio.weblinkmultilaser.service.hid.HIDRemoteMultiTouchHandler;
import com.solrelio.weblinkmultilaser.service.hid.HIDRemoteSingleTouchHandler;
import com.solrelio.weblinkmultilaser.service.hid.IHIDRemotePointingDeviceHandler;
import com.solrelio.weblinkmultilaser.service.hid.IHIDRemotePointingDeviceNotification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Extends VirtualDisplay.Callback so the display it creates reports pause and resume back here. It
 * also receives foreground-app and keyboard events through IAppDetectorNotification, and phone
 * rotation changes from the mirror overlay.
 */
public class AppMirroringManager extends VirtualDisplay.Callback
        implements IAppDetectorNotification, MirrorOverlay.IOrientationChangeListener {

    /**
     * Result of startAppMirroring. MEC_MissingPermission is returned after a permission popup has
     * already been shown. MEC_RestrictedByDD is returned only for whole-screen mirroring, that is
     * when no specific app was requested. MEC_ExceptionOccurred follows an exception that was
     * caught and reported with the generic error popup.
     */
    public enum EMirroringErrorCode {
        MEC_NoError,
        MEC_RestrictedByDD,
        MEC_ExceptionOccurred,
        MEC_AlreadyStarted,
        MEC_MissingPermission
    }

    /**
     * Thread that prepares its own Looper so a Handler can be built on it. getLooper blocks the
     * caller until run() has published the looper, so a handler can be created right after
     * start().
     */
    static class LooperThread extends Thread {

        private int m_priority = Process.THREAD_PRIORITY_DEFAULT;
        private Looper m_looper;

        public LooperThread(String name) {
            super(name);
        }

        public LooperThread(String name, int priority) {
            this(name);
            m_priority = priority;
        }

        @Override
        public void run() {
            // prepare must run on this thread before Looper.myLooper can return a non-null looper.
            Looper.prepare();

            // The looper is published under the thread's monitor and every waiter is woken, which
            // releases any caller blocked in getLooper.
            synchronized (this) {
                m_looper = Looper.myLooper();
                notifyAll();
            }

            // The priority is applied from inside the thread itself. It is THREAD_PRIORITY_DEFAULT
            // unless the two-argument constructor was used.
            Process.setThreadPriority(m_priority);

            // Subclass hook that runs after the looper exists but before any message is
            // dispatched. The base version is empty.
            onLooperPrepared();
            // Blocks here dispatching messages until quit or quitSafely stops the looper.
            Looper.loop();
            Looper.loop();
        }

        /**
         * Returns null if the thread was never started or has already ended, so callers must
         * start() it first. startAppMirroring does exactly that before building its Handler.
         */
        Looper getLooper() {
            if (!isAlive()) {
                return null;
            }

            synchronized (this) {
                // isAlive is checked again on every wake-up so a waiter cannot hang if the thread
                // dies before publishing its looper. Interrupts are swallowed and the wait simply
                // resumes.
                while (isAlive() && m_looper == null) {
                    try {
                        wait();
                    } catch (InterruptedException e) {

                    }
                }
            }
            return m_looper;
        }

        /**
         * Stops the looper and drops pending messages. Returns false when there is no looper to
         * stop, for example when the thread is not running.
         */
        public boolean quit() {
            Looper looper = getLooper();
            //noinspection SimplifiableIfStatement
            if (looper != null) {
                looper.quit();
                return true;
            }
            return false;
        }

        /**
         * Like quit, but messages that are already due are still delivered before the loop ends.
         * stopAppMirroring uses this variant.
         */
        public boolean quitSafely() {
            Looper looper = getLooper();
            //noinspection SimplifiableIfStatement
            if (looper != null) {
                looper.quitSafely();
                return true;
            }

            return false;
        }

        protected void onLooperPrepared() {

        }
    }

    /**
     * Registered on the projection thread handler, so onStop runs on that thread when the system
     * ends the projection. Clearing m_mediaProjection makes isAppMirroringStarted report false
     * from then on. The display is released because it can no longer receive frames.
     */
    private class MediaProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            m_mediaProjection = null;
            if (m_virtualDisplay != null) {
                m_virtualDisplay.release();
                m_virtualDisplay = null;
            }
        }
    }

    /**
     * Toggled by the full-screen control button. next() wraps around: PRESERVE_ASPECT_RATIO
     * (ordinal 0) gives FILL_SCREEN, and FILL_SCREEN (ordinal 1, equal to length - 1) gives
     * values()[0].
     */
    enum EScreenStretchMode {
        PRESERVE_ASPECT_RATIO,
        FILL_SCREEN;

        public EScreenStretchMode next() {
            if (ordinal() == values().length - 1) {
                return values()[0];
            }
            return values()[ordinal() + 1];
        }
    }

    /**
     * Stored as the tag of the screen-orientation button view, where the click listener in
     * onClientConnected reads it to advance the cycle.
     */
    enum EOrientationMode {
        OM_LockPortrait,
        OM_LockLandscape,
        OM_Auto
    }

    private static final String TAG = "AppMirroringManager";
    private static final boolean _D = false;
    private static final String MANUFACTURER_NAME_MULTILASER = "ATC";
    /**
     * Retries allowed for a forced orientation that never takes effect. The per-attempt timeout is
     * derived with integer division: 5000 / (2 + 1) = 1666 ms. So the initial try plus two retries
     * span about 5 s before mirroring is aborted.
     */
    private int MAX_ORIENTATION_CHANGE_RETRY_COUNT = 2;
    private int ORIENTATION_CHANGE_RETRY_TIMEOUT_MS = 5000 / (MAX_ORIENTATION_CHANGE_RETRY_COUNT + 1);

    private static final String WL_APP_MIRRORING_DISPLAY_NAME = "WL App Mirroring";
    /**
     * Upper bound for the loading overlay after start. Once the target app or the launcher is
     * seen, or the forced orientation is confirmed, hideLoadingOverlay hides it after
     * LOADING_OVERLAY_HIDE_TIME instead.
     */
    private static final int LOADING_OVERLAY_DISPLAY_TIMEOUT = 5000;
    private static final int LOADING_OVERLAY_HIDE_TIME = 1500;
    /**
     * Short retry delay used when WindowManager.addView throws, compared with the longer wait for
     * a configuration change. The next constant is the auto-dismiss delay of the notification
     * popup.
     */
    private static final long WINDOW_MANAGER_EXCEPTION_TIMEOUT_MS = 500;
    private static final long NOTIFICATION_POPUP_DISMISS_TIMEOUT_MS = 8000;

    /**
     * The Configuration.ORIENTATION_* value that the orientation-changer window is currently
     * requesting. It is ORIENTATION_UNDEFINED whenever no such window is installed.
     */
    private int m_currentForcedOrientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * Client display density from onClientFeaturesUpdated. The larger of the two values becomes
     * the VirtualDisplay dpi.
     */
    private int m_xdpi = DisplayMetrics.DENSITY_DEFAULT, m_ydpi = DisplayMetrics.DENSITY_DEFAULT;
    /**
     * Request codes obtained in setPermissionManager. While a code is -1 the matching permission
     * check is skipped and treated as passed.
     */
    private int m_overlayPermissionRequestCode = -1;
    private int m_accessibilityPermissionRequestCode = -1;
    private int m_notificationAccessPermissionRequestCode = -1;
    private final IOverlayManager m_overlayManager;
    private final Context m_context;
    private final TextureCreator m_textureCreator;
    private final WLServiceAppManager m_serviceAppManager;
    /**
     * Accessibility services keyed by their reported ID. Only the two fixed IDs looked up in
     * getActiveAccessibilityService are ever used.
     */
    private final Map<String, IWLAccessibilityService> m_accessibilityServiceMap;
    private final MediaProjectionManager m_projectionManager;
    /**
     * Last client size. It is only used to detect a change in onClientConnected, which then
     * rewires the control bar and rebuilds the capture display.
     */
    private int m_clientWidth;
    private int m_clientHeight;
    /**
     * Set once the system configuration orientation matches m_currentForcedOrientation. The retry
     * runnable only acts while this is false.
     */
    private boolean m_isOrientationChanged = false;

    private WLClientFeatures.WLRemotePointingDeviceCapability m_clientRemotePointingDeviceCapability;
    private Display m_defaultDisplay;
    private IHIDRemotePointingDeviceHandler m_remotePointingDeviceHandler;
    private MediaProjection m_mediaProjection;
    private VirtualDisplay m_virtualDisplay;
    private Surface m_mirrorSurface;
    private ControlBarOverlay m_controlBarOverlay;
    private MirrorOverlay m_mirrorOverlay;
    private LooperThread m_projectionThread;
    private Handler m_projectionThreadHandler;
    private Handler m_mainThreadHandler;
    private MediaProjectionCallback m_mediaProjectionCallback;
    private IWebLinkConnection m_wlConnection;
    /**
     * Surface.ROTATION_* value of the default display. It is overwritten at start and on rotation
     * changes, and decides on which edge requestHIDInput clips the navigation bar.
     */
    private int m_screenRotation = Surface.ROTATION_270;
    private EScreenStretchMode m_screenStretchMode;
    private MirrorLoadingOverlay m_loadingOverlay;
    private PopupOverlay m_overlayPermissionDialog;
    private PopupOverlay m_accessibilityPermissionDialog;
    private PopupOverlay m_notificationAccessPermissionDialog;
    /**
     * Interruption filter in effect before mirroring started. It is restored on stop, and also
     * when the driver-distraction level drops back to none.
     */
    private int m_originalFilter = NotificationListenerService.INTERRUPTION_FILTER_ALL;
    private PopupOverlay m_driverDistractionDialog;
    /**
     * Driver-distraction level. DRL_MINOR or higher blocks the keyboard, and DRL_MAJOR or higher
     * blocks whole-screen mirroring. Both flags below are derived from it.
     */
    private EDriverRestrictionLevel m_currentDDRestrictionLevel = EDriverRestrictionLevel.DRL_NONE;
    private boolean m_shouldRestrictKeyboard;
    private boolean m_shouldRestrictProjection;
    private WindowManager m_windowManager;
    private boolean m_isMirroringPaused;
    private IPermissionManager m_permissionManager;
    private IAnalyticsManager m_analyticsManager;
    private IMirroringNotification m_mirroringNotification;
    /**
     * App named by the start intent and known to the service app manager. null means whole-screen
     * mirroring that begins at the launcher.
     */
    private WLServiceAppInfo m_requestedApp;
    /**
     * Set while the loading overlay waits for the requested app (first flag) or for the launcher
     * (second flag) to reach the foreground. They are cleared by onCurrentApplicationChanged, by
     * m_hideLoadingOverlayRunnable, or by stopAppMirroring.
     */
    private boolean m_waitForMirroredAppToLaunch;
    private boolean m_waitForTheLauncher;
    private String m_currentAppID;
    private boolean m_isKeyboardRequested;
    /**
     * Invisible full-screen overlay window whose layout params request a screen orientation. It is
     * non-null exactly while an orientation is being forced.
     */
    private LinearLayout m_orientationChanger;
    /**
     * True between asking for a forced orientation and seeing the matching configuration change.
     * The retry runnable and onConfigurationChanged act only while it is set.
     */
    private boolean m_isChangingOrientation;
    private int m_orientationChangeFailCounter = 0;

    private String m_manufacturer;
    private PopupOverlay m_genericErrorOverlay;

    /**
     * Keys, built as package name plus notification id, of clearable notifications posted while
     * driving restrictions are active. When the list becomes empty, the notification popup is
     * dismissed.
     */
    private List<String> m_notifications;
    private IWLNotificationListenerService m_notificationListenerService;
    private PopupOverlay m_notificationPostedPopup;

    /**
     * Registered with the client connection for HIDStatusCommand.ID. The raw payload is parsed
     * again as a typed command and forwarded to the current pointing-device handler. It returns
     * false for other commands, unparsable data, or when no handler exists yet.
     */
    ICommandHandler m_hidStatusCommandHandler = new ICommandHandler() {
        @Override
        public boolean handleCommand(Command command) {
            if (command.isValid() && command.getCommandID() == HIDStatusCommand.ID) {
                HIDStatusCommand hidStatusCommand = new HIDStatusCommand(
                        command.getRawCommandData());
                if (!hidStatusCommand.isValid()) {
                    return false;
                }

                if (m_remotePointingDeviceHandler != null) {
                    return m_remotePointingDeviceHandler.onHIDStatusCommandReceived(hidStatusCommand);
                }
            }
            return false;
        }
    };

    /**
     * Status changes of the remote pointing device are received here but not acted upon.
     */
    private IHIDRemotePointingDeviceNotification m_remotePointingDeviceNotificationHandler = new IHIDRemotePointingDeviceNotification() {
        @Override
        public void onDeviceStatusChanged(IHIDRemotePointingDeviceHandler handler,
                                          IHIDRemotePointingDeviceHandler.ERemoteDeviceStatus newStatus) {
        }
    };

    /**
     * Runs on the main handler, either LOADING_OVERLAY_DISPLAY_TIMEOUT after start or
     * LOADING_OVERLAY_HIDE_TIME after hideLoadingOverlay. Clearing both wait flags ends the grace
     * period, so from then on onCurrentApplicationChanged stops mirroring if a requested app
     * leaves the foreground.
     */
    private Runnable m_hideLoadingOverlayRunnable = new Runnable() {
        @Override
        public void run() {
            m_loadingOverlay.hide();
            m_waitForMirroredAppToLaunch = false;
            m_waitForTheLauncher = false;
        }
    };

    private Runnable m_dismissNotificationPostedPopupRunnable = new Runnable() {
        @Override
        public void run() {
            dismissNotificationPostedPopup();
        }
    };

    /**
     * Armed by forcePhoneScreenOrientation when the requested orientation has not yet appeared,
     * and after an addView failure. Example with MAX_ORIENTATION_CHANGE_RETRY_COUNT = 2: the first
     * two firings raise the counter to 1 and then 2 and request landscape again. The third firing
     * shows the error popup and stops mirroring. The counter is reset only in stopAppMirroring.
     */
    private Runnable m_retryOrientationChangeRunnable = new Runnable() {

        @Override
        public void run() {
            MCSLogger.log(MCSLogger.eInfo, TAG, "Orientation change retry runnable ENTER");
            synchronized (AppMirroringManager.this) {
                if (AppMirroringManager.this.m_isOrientationChanged == false
                        && AppMirroringManager.this.m_isChangingOrientation) {
                    if (m_orientationChangeFailCounter < MAX_ORIENTATION_CHANGE_RETRY_COUNT) {
                        MCSLogger.log(MCSLogger.ELogType.eWarning, TAG,
                                "Failed to force orientation... Retrying ...");

                        m_orientationChangeFailCounter++;
                        // The forced orientation is cleared first so forcePhoneScreenOrientation
                        // does not take its early return for an orientation that is already
                        // forced. The changer window is then removed and added again.
                        m_currentForcedOrientation = Configuration.ORIENTATION_UNDEFINED;
                        forcePhoneScreenOrientation(Configuration.ORIENTATION_LANDSCAPE);
                    } else {
                        MCSLogger.log(MCSLogger.ELogType.eError, TAG, "Failed to force orientation! Aborting ...");
                        showGenericErrorPopup();
                        stopMirroringAndGoHome();
                    }
                }
            }
            MCSLogger.log(MCSLogger.eInfo, TAG, "Orientation change retry runnable EXIT");
        }
    };

    /**
     * Binder callback registered with the notification listener service. Notifications are tracked
     * only while a driving restriction is active and only if clearable. The popup appears only
     * while mirroring.
     */
    private IWLNLServiceNotification m_nlServiceNotification = new IWLNLServiceNotification.Stub() {
        @Override
        public void onNotificationPosted(StatusBarNotification notification) {
            if (m_currentDDRestrictionLevel != EDriverRestrictionLevel.DRL_NONE
                    && notification.isClearable()) {
                m_notifications.add(notification.getPackageName() + String.valueOf(notification.getId()));
                if (isAppMirroringStarted()) {
                    showNotificationPostedPopup();
                }
            }
        }

        @Override
        public void onNotificationRemoved(StatusBarNotification notification) {
            // The key is rebuilt the same way as in onNotificationPosted. Removing an untracked
            // key leaves the list unchanged. An empty list dismisses the popup, which also
            // re-requests touch input when allowed.
            m_notifications.remove(notification.getPackageName() + String.valueOf(notification.getId()));
            if (m_notifications.isEmpty()) {
                dismissNotificationPostedPopup();
            }
        }

        @Override
        public void onFilterChanged(int filter) {
            // If the interruption filter is changed away from priority-only during restricted
            // mirroring, priority-only is requested again.
            if (filter != NotificationListenerService.INTERRUPTION_FILTER_PRIORITY && isAppMirroringStarted()
                    && m_currentDDRestrictionLevel != EDriverRestrictionLevel.DRL_NONE && m_notificationListenerService != null) {
                try {
                    m_notificationListenerService.requestFilter(NotificationListenerService.INTERRUPTION_FILTER_PRIORITY);
                } catch (RemoteException e) {
                    MCSLogger.log(MCSLogger.eWarning, TAG,
                            "requestFilter remote exception!", e);
                }
            }
        }

        @Override
        public void onServiceConnected() {
        }

        @Override
        public void onServiceDisconnected() {
        }
    };

    private int m_currentOrientation;

    /**
     * Builds real overlays. The package-private constructor below accepts them ready-made instead.
     */
    public AppMirroringManager(IOverlayManager overlayManager, Context context,
                               TextureCreator textureCreator, WLServiceAppManager serviceAppManager) {
        this(overlayManager, context, textureCreator, serviceAppManager,
                new ControlBarOverlay(overlayManager, context, textureCreator),
                new MirrorOverlay(overlayManager, context, textureCreator),
                new MirrorLoadingOverlay(overlayManager, context, textureCreator));
    }

    AppMirroringManager(IOverlayManager overlayManager, Context context,
                        TextureCreator textureCreator, WLServiceAppManager serviceAppManager,
                        ControlBarOverlay controlBarOverlay,
                        MirrorOverlay mirrorOverlay,
                        MirrorLoadingOverlay loadingOverlay) {
        m_overlayManager = overlayManager;
        m_context = context;
        m_textureCreator = textureCreator;
        m_serviceAppManager = serviceAppManager;
        m_accessibilityServiceMap = new HashMap<>();
        m_notifications = new ArrayList<>();

        // The default display supplies rotation and real screen size to the orientation, capture
        // and touch code. It stays null if no window manager is returned.
        m_windowManager = (WindowManager) m_context.getSystemService(Context.WINDOW_SERVICE);
        if (m_windowManager != null) {
            m_defaultDisplay = m_windowManager.getDefaultDisplay();
        }
        // The restriction level is read through a remote call. On RemoteException the level stays
        // DRL_NONE and neither restriction applies.
        try {
            m_currentDDRestrictionLevel = DriverDistractionManager_Private.convertDDLevelFromIntToEnum(
                    DriverDistractionManager_Private.getInstance().getCurrentRestrictionLevel());

            m_shouldRestrictKeyboard = m_currentDDRestrictionLevel.getValue() >= EDriverRestrictionLevel.DRL_MINOR.getValue();
            m_shouldRestrictProjection = m_currentDDRestrictionLevel.getValue() >= EDriverRestrictionLevel.DRL_MAJOR.getValue();
        } catch (RemoteException e) {
            MCSLogger.log(MCSLogger.ELogType.eError, TAG, "AppMirroringManager:AppMirroringManager(): Remote ex", e);
        }

        m_projectionManager =
                (MediaProjectionManager)m_context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        m_controlBarOverlay = controlBarOverlay;
        m_mirrorOverlay = mirrorOverlay;
        m_loadingOverlay = loadingOverlay;

        m_screenStretchMode = EScreenStretchMode.PRESERVE_ASPECT_RATIO;
        m_isMirroringPaused = false;
        // Recomputed outside the try so it reflects whatever level was resolved, including the
        // DRL_NONE fallback.
        m_shouldRestrictProjection = m_currentDDRestrictionLevel.getValue() >= EDriverRestrictionLevel.DRL_MAJOR.getValue();
        m_requestedApp = null;

        // Overlays are added once here. Afterwards they are only shown and hidden. The mirror
        // overlay reports phone rotation through onOrientationChanged.
        m_controlBarOverlay.add();
        m_mirrorOverlay.add();
        m_loadingOverlay.add();
        m_mirrorOverlay.setOrientationChangeListener(this);
    }

    /**
     * data is the projection consent result intent, and it may carry a launch app id. The steps
     * run in order: permissions, already-started check, requested app, driver-distraction gate,
     * keyboard state, projection and its callback thread, overlays, forced landscape, capture
     * display, analytics, notification filter. Any exception after the permission and started
     * checks is caught here, reported with the generic error popup, and returned as
     * MEC_ExceptionOccurred.
     */
    public synchronized EMirroringErrorCode startAppMirroring(Intent data) {
        // The first missing permission shows its popup, requests the permission and ends the call.
        // The caller has to start again after the user grants it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!checkOverlayPermission()) {
                return EMirroringErrorCode.MEC_MissingPermission;
            }

            if (!checkAccessibilityServicePermission()) {
                return EMirroringErrorCode.MEC_MissingPermission;
            }

            if (!checkNotificationAccessPermission()) {
                return EMirroringErrorCode.MEC_MissingPermission;
            }
        }

        // Permissions are checked before this, so an already-running session with a revoked
        // permission reports MEC_MissingPermission rather than MEC_AlreadyStarted.
        if (isAppMirroringStarted()) {
            return EMirroringErrorCode.MEC_AlreadyStarted;
        }

        try {
            Bundle extras = data.getExtras();
            if (extras != null) {
                // An id that is missing, empty or unknown to the service app manager leaves
                // m_requestedApp unchanged, which is null after any stop, and mirroring stays
                // whole-screen.
                String launchingAppId = extras.getString("mirroring_launch_app_id");

                if (launchingAppId != null && !launchingAppId.isEmpty()) {
                    WLServiceAppInfo launchingAppInfo = m_serviceAppManager.getAppInfoForId(launchingAppId);
                    if (launchingAppInfo != null) {
                        m_requestedApp = launchingAppInfo;
                        m_waitForMirroredAppToLaunch = m_accessibilityServiceMap != null;
                    }
                }
            }

            // Projection restriction only blocks whole-screen mirroring. A specifically requested
            // app may still start at DRL_MAJOR.
            if (m_shouldRestrictProjection && m_requestedApp == null) {
                MCSLogger.log(MCSLogger.eWarning, TAG,
                        "Failed to start mirroring: blocked by driver distraction!");

                showDriverDistractionPopup(false);
                return EMirroringErrorCode.MEC_RestrictedByDD;
            }

            // The service is chosen by the client's pointing capability. The overlay receives it
            // even when it is null.
            IWLAccessibilityService service = getActiveAccessibilityService();
            m_mirrorOverlay.setAccessibilityService(service);

            if (service != null) {
                try {
                    if (m_shouldRestrictKeyboard) {
                        service.blockKeyboard();
                    } else {
                        service.allowKeyboard();
                    }
                } catch (RemoteException e) {
                    MCSLogger.log(MCSLogger.eWarning, TAG,
                            "Failed to set correct keyboard state!", e);
                }
            }

            if (m_requestedApp == null) {
                m_waitForTheLauncher = m_accessibilityServiceMap != null;
            }

            // From this assignment on, isAppMirroringStarted is true. Activity.RESULT_OK is passed
            // together with the consent intent.
            m_mediaProjectionCallback = new MediaProjectionCallback();
            m_mediaProjection = m_projectionManager.getMediaProjection(Activity.RESULT_OK, data);

            // The thread is started before getLooper because getLooper returns null for a thread
            // that is not alive. Projection and VirtualDisplay callbacks are then delivered on
            // this thread.
            m_projectionThread = createLooperThread();
            m_projectionThread.start();
            m_projectionThreadHandler = new Handler(m_projectionThread.getLooper());
            m_mediaProjection.registerCallback(m_mediaProjectionCallback, m_projectionThreadHandler);

            showMirrorOverlay();
            m_loadingOverlay.show();

            if (m_mainThreadHandler == null) {
                m_mainThreadHandler = createHandler();
            }

            // Fallback that hides the loading overlay and clears the wait flags even if the
            // expected app or launcher is never detected.
            m_mainThreadHandler.postDelayed(m_hideLoadingOverlayRunnable, LOADING_OVERLAY_DISPLAY_TIMEOUT);
            // Records the rotation before landscape is forced, so onConfigurationChanged can
            // detect the change and rebuild the capture display.
            m_screenRotation = m_defaultDisplay.getRotation();
            forcePhoneScreenOrientation(Configuration.ORIENTATION_LANDSCAPE);

            if (m_mirroringNotification != null) {
                m_mirroringNotification.onMirroringStarted();
            }

            m_isMirroringPaused = false;
            //clip the nav bar only when launching a specific app
            m_mirrorOverlay.setShouldClipNavigationBar(m_requestedApp != null);
            // If the client has not connected yet, the overlay has no bounds and this returns
            // without a display. onClientConnected builds it later.
            updateCaptureDisplay();

            // Analytics gets the requested app id, or the fixed cast package id for whole-screen
            // mirroring. stopAppMirroring reports deactivation with the same choice.
            if (m_analyticsManager != null) {
                if (m_accessibilityServiceMap == null) {
                    m_analyticsManager.onMirroredApplicationActivated("com.solrelio.wlcast");
                } else {
                    if (m_requestedApp != null) {
                        m_analyticsManager.onMirroredApplicationActivated(m_requestedApp.getId());
                    } else {
                        m_analyticsManager.onMirroredApplicationActivated("com.solrelio.wlcast");
                    }
                }

            }

            // The orientation button is hidden when a specific app was requested and visible for
            // whole-screen mirroring.
            updateChangePhoneScreenOrientationButtons();

            // The current filter is saved before switching to priority-only, so stopAppMirroring
            // can restore it.
            if (m_notificationListenerService != null) {
                try {
                    m_originalFilter = m_notificationListenerService.getCurrentNotificationFilter();
                    m_notificationListenerService.requestFilter(NotificationListenerService.INTERRUPTION_FILTER_PRIORITY);
                } catch (RemoteException e) {
                    MCSLogger.log(MCSLogger.eWarning, TAG, "requestFilter remote exception!", e);
                }
            }

            return EMirroringErrorCode.MEC_NoError;

        } catch (Exception e) {
            MCSLogger.log(TAG, "startAppMirroring raised an exception: ", e);
            showGenericErrorPopup();
            return EMirroringErrorCode.MEC_ExceptionOccurred;
        }
    }

    /**
     * Package-private factories for the projection thread and the main handler, so a subclass can
     * supply its own.
     */
    LooperThread createLooperThread() {
        return new LooperThread("AppMirroringManager_ProjectionThread");
    }

    Handler createHandler() {
        return new Handler(Looper.getMainLooper());
    }

    /**
     * Tears down in a fixed order. The forced-orientation window goes first, then the notification
     * filter, retry timer and analytics, and the flags are cleared. The VirtualDisplay is released
     * before the projection is stopped, and the projection thread is quit after that. Overlays and
     * popups are hidden, the keyboard is unblocked, and touch input stops last.
     */
    public synchronized void stopAppMirroring() {
        stopForcePhoneScreenOrientation();
        m_notifications.clear();
        if (m_notificationListenerService != null) {
            try {
                m_notificationListenerService.requestFilter(m_originalFilter);
            } catch (RemoteException e) {
                MCSLogger.log(MCSLogger.eWarning, TAG, "requestFilter remote exception!", e);
            }
        }

        // Resetting the counter gives the next session a fresh set of orientation retries, and
        // removing the runnable stops a pending retry from acting after stop.
        m_orientationChangeFailCounter = 0;
        m_isOrientationChanged = false;
        if (m_mainThreadHandler != null) {
            m_mainThreadHandler.removeCallbacks(m_retryOrientationChangeRunnable);
        }
        try {
            if (m_analyticsManager != null) {
                if (m_accessibilityServiceMap == null) {
                    m_analyticsManager.onMirroredApplicationDeactivated("com.solrelio.wlcast");
                } else {
                    if (m_requestedApp != null) {
                        m_analyticsManager.onMirroredApplicationDeactivated(m_requestedApp.getId());
                    } else {
                        m_analyticsManager.onMirroredApplicationDeactivated("com.solrelio.wlcast");
                    }
                }
            }
        } catch (RemoteException e) {
            MCSLogger.log(MCSLogger.ELogType.eWarning, TAG, "Exception occurred when calling onNativeApplicationDeactivated in stopAppMirroring!", e);
        }

        m_requestedApp = null;
        m_waitForMirroredAppToLaunch = false;
        m_waitForTheLauncher = false;
        m_isKeyboardRequested = false;
        if (m_virtualDisplay != null) {
            m_virtualDisplay.release();
            m_virtualDisplay = null;
        }

        if (m_mediaProjection != null) {
            // The callback is unregistered before stop, so the deliberate stop does not also run
            // MediaProjectionCallback.onStop on the projection thread.
            m_mediaProjection.unregisterCallback(m_mediaProjectionCallback);
            m_mediaProjection.stop();
            m_mediaProjection = null;
        }

        if (m_projectionThread != null) {
            // quitSafely lets callbacks that are already due finish on the projection thread
            // before its looper ends.
            m_projectionThread.quitSafely();
            m_projectionThread = null;
        }
        m_loadingOverlay.hide();
        hideMirrorOverlay();
        // Clears the notch inset that the window-insets listener may have applied, so the next
        // session starts without it.
        m_mirrorOverlay.setHasNotch(false, 0);
        dismissDriverDistractionPopup();
        dismissOverlayPermissionPopup();
        dismissAccessibilityPermissionPopup();
        dismissNotificationPostedPopup();
        m_mainThreadHandler.removeCallbacks(m_dismissNotificationPostedPopupRunnable);

        if (m_mirroringNotification != null) {
            m_mirroringNotification.onMirroringStopped();
        }

        // The keyboard is always re-allowed, so a driving restriction does not leave the phone
        // keyboard blocked after mirroring ends.
        IWLAccessibilityService service = getActiveAccessibilityService();
        if (service != null) {
            try {
                service.allowKeyboard();
            } catch (RemoteException e) {
                MCSLogger.log(MCSLogger.eWarning, TAG,
                        "Failed to set correct keyboard state!", e);
            }
        }

        stopHIDInput();
    }

    /**
     * True from the point the projection is obtained in startAppMirroring until stopAppMirroring
     * or the system's onStop clears it.
     */
    public synchronized boolean isAppMirroringStarted() {
        return m_mediaProjection != null;
    }

    /**
     * Overlay bounds, control-bar click listeners and the capture display are reconfigured only
     * when the client size differs from the last one. The connection reference and its HID status
     * handler are registered on every call.
     */
    public void onClientConnected(int clientWidth, int clientHeight,
                                  IWebLinkConnection wlConnection) {
        if (m_clientWidth != clientWidth || m_clientHeight != clientHeight) {
            m_clientWidth = clientWidth;
            m_clientHeight = clientHeight;

            // Initial bounds come from the control bar's app area with unit scale.
            // updateCaptureDisplay then replaces them with the aspect-fitted rectangle.
            m_mirrorOverlay.setBounds(m_controlBarOverlay.getAppDisplayRect(), 1f, 1f);

            updateFullScreenButtonImage();

            m_controlBarOverlay.setWidgetOnClickListener(
                    ControlBarOverlay.EControlWidget.CW_FULL_SCREEN_MODE_BUTTON,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Switching the stretch mode changes both the button icon and the
                            // overlay bounds, so the display is rebuilt.
                            m_screenStretchMode = m_screenStretchMode.next();
                            updateFullScreenButtonImage();
                            updateCaptureDisplay();
                        }
                    });
            m_controlBarOverlay.setWidgetOnClickListener(
                    ControlBarOverlay.EControlWidget.CW_HOME_BUTTON, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // For a requested app, or when the launcher is already in front, Home
                            // ends mirroring and opens the host's home scheme. Otherwise a global
                            // HOME action is sent to the phone.
                            if (m_requestedApp != null ||
                                    AppDetector.isLauncherPackageName(m_context, m_currentAppID)) {
                                stopMirroringAndGoHome();
                            } else {
                                simulateHomeButtonPress();
                            }
                        }
                    });
            m_controlBarOverlay.setWidgetOnClickListener(
                    ControlBarOverlay.EControlWidget.CW_BACK_BUTTON, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            simulateBackButtonPress();
                        }
                    });

            m_controlBarOverlay.setWidgetOnClickListener(
                    ControlBarOverlay.EControlWidget.CW_SCREEN_ORIENTATION_BUTTON, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The tag cycles: null or OM_LockLandscape gives OM_LockPortrait,
                            // OM_LockPortrait gives OM_Auto (forcing stopped), and OM_Auto gives
                            // OM_LockLandscape. Start forces landscape while the tag is still
                            // null, so the first press locks portrait.
                            EOrientationMode orientationMode = (EOrientationMode) v.getTag();
                            if (orientationMode == EOrientationMode.OM_LockPortrait) {
                                v.setTag(EOrientationMode.OM_Auto);
                                m_controlBarOverlay.setWidgetImageResource(ControlBarOverlay.EControlWidget.CW_SCREEN_ORIENTATION_BUTTON, R.drawable.auto_rotate);
                                stopForcePhoneScreenOrientation();
                            } else if (orientationMode == null || orientationMode == EOrientationMode.OM_LockLandscape) {
                                v.setTag(EOrientationMode.OM_LockPortrait);
                                m_controlBarOverlay.setWidgetImageResource(ControlBarOverlay.EControlWidget.CW_SCREEN_ORIENTATION_BUTTON, R.drawable.portrait_lock);
                                forcePhoneScreenOrientation(Configuration.ORIENTATION_PORTRAIT);
                            } else {
                                v.setTag(EOrientationMode.OM_LockLandscape);
                                forcePhoneScreenOrientation(Configuration.ORIENTATION_LANDSCAPE);
                                m_controlBarOverlay.setWidgetImageResource(ControlBarOverlay.EControlWidget.CW_SCREEN_ORIENTATION_BUTTON, R.drawable.landscape_lock);
                            }
                        }
                    });

            updateCaptureDisplay();
        }

        m_wlConnection = wlConnection;
        if (m_wlConnection != null) {
            m_wlConnection.registerHandler(HIDStatusCommand.ID, m_hidStatusCommandHandler);
        }
    }

    /**
     * Fails only when the expected service is missing and a permission manager with a valid
     * request code also reports the permission as not granted. A missing service with no manager
     * or code still passes. A RemoteException counts as failure.
     */
    private boolean checkAccessibilityServicePermission() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            //disable accessibility service permission check on android versions lower than android 7
            return true;
        }
        try {
            IWLAccessibilityService service = getActiveAccessibilityService();
            if (service == null) {
                MCSLogger.log(MCSLogger.eWarning, TAG, "checkAccessibilityServicePermission: Accessibility service is not activated!");
                if (m_permissionManager != null &&
                        !m_permissionManager.checkOptionalPermission(m_accessibilityPermissionRequestCode)
                        && m_accessibilityPermissionRequestCode != -1) {
                    if (m_accessibilityPermissionDialog == null) {
                        m_accessibilityPermissionDialog = createAccessibilityPermissionDialog();
                    }
                    m_accessibilityPermissionDialog.show();
                    m_permissionManager.requestOptionalPermission(m_accessibilityPermissionRequestCode);
                    return false;
                }
            }
            return true;
        } catch (RemoteException e) {
            return false;
        }
    }

    /**
     * The flag selects the keyboard or the feature message. Touch input is stopped while the popup
     * shows, and the dialog's dismiss listener requests it again.
     */
    private void showDriverDistractionPopup(boolean restrictingKeyboard) {
        if (m_driverDistractionDialog == null) {
            m_driverDistractionDialog = createDriverDistractionDialog();
        }
        if (restrictingKeyboard) {
            m_driverDistractionDialog.setMessage(m_context.getResources().getString(R.string.dd_keyboard_not_available));
        } else {
            m_driverDistractionDialog.setMessage(m_context.getResources().getString(R.string.dd_feature_not_available));
        }

        stopHIDInput();
        m_driverDistractionDialog.show();
    }

    /**
     * Touch input pauses while the popup is visible. The auto-dismiss timer is restarted, so the
     * latest notification always gets the full NOTIFICATION_POPUP_DISMISS_TIMEOUT_MS.
     */
    private void showNotificationPostedPopup() {
        if (m_notificationPostedPopup == null) {
            m_notificationPostedPopup = createNotificationPostedPopup();
        }
        stopHIDInput();
        m_notificationPostedPopup.show();
        m_mainThreadHandler.removeCallbacks(m_dismissNotificationPostedPopupRunnable);
        m_mainThreadHandler.postDelayed(m_dismissNotificationPostedPopupRunnable, NOTIFICATION_POPUP_DISMISS_TIMEOUT_MS);
    }

    public void showGenericErrorPopup() {
        if (m_genericErrorOverlay == null) {
            m_genericErrorOverlay = createGenericErrorDialog();
        }
        m_genericErrorOverlay.show();
    }

    /**
     * Dismiss helpers null their field, so the next show creates a new dialog with its original
     * message.
     */
    private void dismissAccessibilityPermissionPopup() {
        if (m_accessibilityPermissionDialog != null) {
            m_accessibilityPermissionDialog.dismiss();
            m_accessibilityPermissionDialog = null;
        }
    }

    private void dismissOverlayPermissionPopup() {
        if (m_overlayPermissionDialog != null) {
            m_overlayPermissionDialog.dismiss();
            m_overlayPermissionDialog = null;
        }
    }

    private void dismissDriverDistractionPopup() {
        if (m_driverDistractionDialog != null) {
            m_driverDistractionDialog.dismiss();
            m_driverDistractionDialog = null;
        }
    }

    private void dismissNotificationAccessPopup() {
        if (m_notificationAccessPermissionDialog != null) {
            m_notificationAccessPermissionDialog.dismiss();
            m_notificationAccessPermissionDialog = null;
        }

    }

    /**
     * Touch input resumes only while mirroring and when no driver-distraction dialog is visible.
     * The null check lets this run before any handler exists.
     */
    private void dismissNotificationPostedPopup()
    {
        if (m_notificationPostedPopup != null) {
            m_notificationPostedPopup.dismiss();
            m_notificationPostedPopup = null;
        }
        if (isAppMirroringStarted() && (m_driverDistractionDialog == null || !m_driverDistractionDialog.isVisible()))
        {
            requestHIDInput();
        }

        if(m_mainThreadHandler != null)
        {
            m_mainThreadHandler.removeCallbacks(m_dismissNotificationPostedPopupRunnable);
        }
    }

    private void dismissGenericErrorPopup() {
        if (m_genericErrorOverlay != null) {
            m_genericErrorOverlay.dismiss();
            m_genericErrorOverlay = null;
        }
    }

    /**
     * Same pattern as the accessibility check: a popup is shown and the permission requested only
     * when a manager exists, the code is valid and the permission is reported missing.
     */
    private boolean checkOverlayPermission() {
        try {
            if (m_permissionManager != null &&
                    !m_permissionManager.checkOptionalPermission(m_overlayPermissionRequestCode)
                    && m_overlayPermissionRequestCode != -1) {
                if (m_overlayPermissionDialog == null) {
                    m_overlayPermissionDialog = createOverlayPermissionDialog();
                }
                m_overlayPermissionDialog.show();
                m_permissionManager.requestOptionalPermission(m_overlayPermissionRequestCode);
                return false;
            }
            return true;
        } catch (RemoteException e) {
            return false;
        }
    }

    private boolean checkNotificationAccessPermission() {
        try {
            if (m_permissionManager != null &&
                    !m_permissionManager.checkOptionalPermission(m_notificationAccessPermissionRequestCode)
                    && m_notificationAccessPermissionRequestCode != -1) {
                if (m_notificationAccessPermissionDialog == null) {
                    m_notificationAccessPermissionDialog = createNotificationServicePermissionDialog();
                }
                m_notificationAccessPermissionDialog.show();
                m_permissionManager.requestOptionalPermission(m_notificationAccessPermissionRequestCode);
                return false;
            }
            return true;
        } catch (RemoteException e) {
            return false;
        }
    }

    /**
     * Mirroring cannot continue without a client, so it stops here and the connection reference is
     * dropped.
     */
    public void onClientDisconnected() {
        if (isAppMirroringStarted()) {
            stopAppMirroring();
        }
        m_wlConnection = null;
    }

    /**
     * The pointing capability is refreshed on every call. A changed dpi stops mirroring because
     * the density is only passed when the VirtualDisplay is created.
     */
    public void onClientFeaturesUpdated(WLClientFeatures clientFeatures) {
        int xdpi = clientFeatures.getXdpi(DisplayMetrics.DENSITY_DEFAULT);
        int ydpi = clientFeatures.getYdpi(DisplayMetrics.DENSITY_DEFAULT);
        m_clientRemotePointingDeviceCapability =
                clientFeatures.getRemotePointingDeviceCapability();

        if (m_xdpi != xdpi || m_ydpi != ydpi) {
            m_xdpi = xdpi;
            m_ydpi = ydpi;

            if (isAppMirroringStarted()) {
                stopAppMirroring();
            }
        }
    }

    /**
     * An exact match with the manufacturer constant selects the alternate control-bar layout. The
     * stored name later picks icons, popup layout and the aspect-ratio clamp.
     */
    public void onClientIdentityReceived(DeviceIdentity deviceIdentity) {
        String manufacturerName = deviceIdentity.getManufacturer();

        if (manufacturerName.compareTo(MANUFACTURER_NAME_MULTILASER) == 0) {
            m_controlBarOverlay.setLayout(R.layout.mirroring_screen_multilaser);
        } else {
            m_controlBarOverlay.setLayout(R.layout.mirroring_screen);
        }
        m_manufacturer = manufacturerName;
        updateChangePhoneScreenOrientationButtons();
    }

    private void updateChangePhoneScreenOrientationButtons() {
        m_controlBarOverlay.setWidgetVisibility(ControlBarOverlay.EControlWidget.CW_SCREEN_ORIENTATION_BUTTON, m_requestedApp != null ? View.GONE : View.VISIBLE);
    }

    public void setMirroringNotification(IMirroringNotification notification) {
        m_mirroringNotification = notification;
    }

    /**
     * Looks up the three request codes. The accessibility code is only fetched on N and later, and
     * otherwise stays -1, which disables its check. The receiver returns true for handled overlay
     * and accessibility results. A cancelled accessibility result with no service keeps the popup
     * open with a corrective message.
     */
    public void setPermissionManager(IPermissionManager pm) {
        m_permissionManager = pm;
        if (m_permissionManager != null) {
            try {
                m_overlayPermissionRequestCode = m_permissionManager.getOptionalPermissionRequestCode(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    m_accessibilityPermissionRequestCode = m_permissionManager.getOptionalPermissionRequestCode(
                            Settings.ACTION_ACCESSIBILITY_SETTINGS);
                }
                m_notificationAccessPermissionRequestCode = m_permissionManager.getOptionalPermissionRequestCode(
                        "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                m_permissionManager.registerPermissionResultReceiver(new IPermissionResultReceiver.Stub() {
                    @Override
                    public boolean onPermissionResult(int requestCode, int resultCode, Intent data) throws RemoteException {
                        if (requestCode == m_overlayPermissionRequestCode) {
                            dismissOverlayPermissionPopup();
                            return true;
                        }
                        if (requestCode == m_accessibilityPermissionRequestCode) {
                            IWLAccessibilityService service = getActiveAccessibilityService();
                            if (service != null) {
                                MCSLogger.log(MCSLogger.eWarning, TAG, "onPermissionResult: Required service " + service.getAccessibilityServiceID() + " activated!");
                            } else {
                                MCSLogger.log(MCSLogger.eWarning, TAG, "onPermissionResult: Required service NOT activated!");
                            }

                            if (resultCode == Activity.RESULT_CANCELED && service == null) {
                                if (m_accessibilityPermissionDialog != null) {
                                    m_accessibilityPermissionDialog.setMessage(m_context.getString(R.string.wrong_accessibility_service_enabled));
                                }
                                return true;
                            }
                            dismissAccessibilityPermissionPopup();
                            return true;
                        }
                        if (requestCode == m_notificationAccessPermissionRequestCode) {
                            dismissNotificationAccessPopup();
                            return false;
                        }
                        return false;
                    }
                });
            } catch (RemoteException e) {
                //nothing to do
            }
        }
    }

    public void setAnalyticsManager(IAnalyticsManager analyticsManager) {
        m_analyticsManager = analyticsManager;
    }

    /**
     * Returns false when the same orientation is already forced or when UNDEFINED is requested,
     * after removing any existing window. Returns true once the window work is posted to the main
     * thread. true therefore does not mean the window was added.
     */
    private synchronized boolean forcePhoneScreenOrientation(final int newForcedOrientation) {

        String message = String.format(
                "forcePhoneScreenOrientation: m_currentForcedOrientation=%s newOrientation=%s",
                orientationToString(m_currentForcedOrientation),
                orientationToString(newForcedOrientation));
        MCSLogger.log(MCSLogger.eInfo, TAG, message);

        // A changer that already holds this orientation means there is nothing to do.
        if (m_orientationChanger != null && m_currentForcedOrientation == newForcedOrientation) {
            return false;
        }

        if (m_orientationChanger != null) {
            MCSLogger.log(MCSLogger.eInfo, TAG, "Orientation already forced ... restoring!");
            stopForcePhoneScreenOrientation();
        }

        if (newForcedOrientation != Configuration.ORIENTATION_UNDEFINED) {
            m_mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    m_orientationChanger = createOrientationChanger();
                    m_orientationChanger.setClickable(false);
                    m_orientationChanger.setFocusable(false);
                    m_orientationChanger.setFocusableInTouchMode(false);
                    m_orientationChanger.setLongClickable(false);

                    // TYPE_APPLICATION_OVERLAY from O onward, TYPE_PHONE before.
                    int type =
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                                    WindowManager.LayoutParams.TYPE_PHONE;

                    // The window is full-screen but neither focusable nor touchable, so input
                    // passes through to the apps below. Its screenOrientation is what makes the
                    // window manager rotate the display.
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.MATCH_PARENT, type,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                                    WindowManager.LayoutParams.FLAG_FULLSCREEN |
                                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                            android.graphics.PixelFormat.RGBA_8888);

                    lp.screenOrientation =
                            newForcedOrientation == Configuration.ORIENTATION_LANDSCAPE ?
                                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
                                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

                    // Short-edges cutout mode lets the window report notch insets, which the
                    // listener installed in onConfigurationChanged reads.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    }

                    m_currentForcedOrientation = newForcedOrientation;
                    // If the configuration already has this orientation, no change event will
                    // arrive, so it is marked done at once. Otherwise the retry timeout is armed.
                    m_isOrientationChanged = m_context.getResources().getConfiguration().orientation == m_currentForcedOrientation;
                    if (!m_isOrientationChanged) {
                        MCSLogger.log(MCSLogger.eInfo, TAG, "forcePhoneScreenOrientation: Starting orientation change retry runnable!");
                        m_isChangingOrientation = true;
                        m_mainThreadHandler.postDelayed(m_retryOrientationChangeRunnable, ORIENTATION_CHANGE_RETRY_TIMEOUT_MS);
                    }
                    MCSLogger.log(MCSLogger.eInfo, TAG, "Trying to force orientation!");
                    try {
                        m_windowManager.addView(m_orientationChanger, lp);
                        MCSLogger.log(MCSLogger.eInfo, TAG, "Orientation forced! Waiting for onConfigurationChange ...");
                    } catch (Exception e) {
                        MCSLogger.log(MCSLogger.eError, TAG, "Failed to force orientation!", e);
                        m_orientationChanger = null;
                        m_currentForcedOrientation = Configuration.ORIENTATION_UNDEFINED;
                        m_mainThreadHandler.removeCallbacks(m_retryOrientationChangeRunnable);
                        m_mainThreadHandler.postDelayed(m_retryOrientationChangeRunnable, WINDOW_MANAGER_EXCEPTION_TIMEOUT_MS);
                        m_isOrientationChanged = false;
                        m_isChangingOrientation = true;
                        return;
                    }

                    if (m_orientationChanger != null) {
                        m_orientationChanger.setVisibility(View.VISIBLE);
                        // The mirror overlay receives the window's current system UI visibility
                        // and then its changes, which it uses to track the navigation bar.
                        m_mirrorOverlay.onSystemUiVisibilityChange(m_orientationChanger.getSystemUiVisibility());
                        m_orientationChanger.setOnSystemUiVisibilityChangeListener(m_mirrorOverlay);
                    }
                    // Rebuilt on the main thread after the window is added, so the display matches
                    // the new window state.
                    updateCaptureDisplay();
                }
            });
            return true;
        }

        return false;
    }

    /**
     * Exceptions from removeView are logged and ignored. The flags are reset only if a changer
     * existed.
     */
    private synchronized void stopForcePhoneScreenOrientation() {
        if (m_orientationChanger != null) {
            try {
                m_windowManager.removeView(m_orientationChanger);
            } catch (Exception e) {
                MCSLogger.log(MCSLogger.eWarning, TAG, "stopForcePhoneScreenOrientation: Failed to remove the orientation listener");
            }
            m_orientationChanger = null;
            m_currentForcedOrientation = Configuration.ORIENTATION_UNDEFINED;
            m_isChangingOrientation = false;
            m_isOrientationChanged = false;
        }
    }

    /**
     * A handler is created lazily from the client's capability: multi-touch, single-touch, or none
     * for any other value. captureRect is the overlay's touch area on the client. targetRect
     * starts as the phone's full real screen and may be clipped by the navigation bar.
     */
    private synchronized void requestHIDInput() {

        if (!isAppMirroringStarted()) {
            MCSLogger.log(TAG, "requestHIDInput: not started");
        }

        if (m_remotePointingDeviceHandler == null) {
            m_remotePointingDeviceHandler = null;
            if (m_clientRemotePointingDeviceCapability != null) {
                switch (m_clientRemotePointingDeviceCapability) {
                    case REMOTE_MULTI_TOUCH_READY:
                        m_remotePointingDeviceHandler =
                                new HIDRemoteMultiTouchHandler(m_wlConnection);
                        break;
                    case REMOTE_SINGLE_TOUCH_READY:
                        m_remotePointingDeviceHandler =
                                new HIDRemoteSingleTouchHandler(m_wlConnection);
                        break;
                    default:
                        break;
                }
            }
        }

        Rect targetTouchRect = m_mirrorOverlay.getTargetTouchRect();
        HIDRequestProperties.Rect captureRect = new HIDRequestProperties.Rect(
                targetTouchRect.left, targetTouchRect.top, targetTouchRect.right,
                targetTouchRect.bottom);

        Point size = new Point();
        m_defaultDisplay.getRealSize(size);

        //initial definition of the target rectangle
        HIDRequestProperties.Rect targetRect = new HIDRequestProperties.Rect(0, 0, size.x, size.y);
        MCSLogger
                .log(MCSLogger.eWarning, TAG, "requestHIDInput: Screen size: " + size.x + "x" + size.y);

        //if we must clip Nav Bar visible, real screen size will be 'wrong' - incorrect
        if (m_mirrorOverlay != null &&
                m_mirrorOverlay.isNavBarVisible() && m_mirrorOverlay.shouldClipNavigationBar()) {
            Point navbarSize = new Point();
            int navBarLocation = m_mirrorOverlay.getNavigationBarSize(m_context, navbarSize);

            // The clipped amount is the bar's thickness, the smaller of its two sides. Example: a
            // bottom bar of 1080x126 at ROTATION_0 on a 1080x2340 screen trims targetRect.bottom
            // from 2340 to 2214.
            int clippedValue =
                    m_mirrorOverlay.isNavBarVisible() ? Math.min(navbarSize.x, navbarSize.y) : 0;

            // 1 - side nav bar, 0 - bottom nav bar
            if (navBarLocation == MirrorOverlay.NAVIGATION_BAR_POSITION_SIDE) {
                MCSLogger.log(MCSLogger.eWarning, TAG,
                        "requestHIDInput: Side Nav Bar, screen rotation is " + m_screenRotation);
                if (m_screenRotation == Surface.ROTATION_90) {
                    targetRect.right -= clippedValue; //subtract from the right
                } else {
                    targetRect.left += clippedValue; //add on the left
                }
            } else if (navBarLocation == MirrorOverlay.NAVIGATION_BAR_POSITION_BOTTOM) {
                MCSLogger.log(MCSLogger.eWarning, TAG,
                        "requestHIDInput: Bottom Nav Bar, screen rotation is " + m_screenRotation);
                if (m_screenRotation == Surface.ROTATION_0) {
                    targetRect.bottom -= clippedValue; //subtract from the bottom
                } else {
                    targetRect.top += clippedValue; //add on the top
                }
            }
            MCSLogger.log(MCSLogger.eWarning, TAG,
                    "requestHIDInput: Clipping nav bar: " + clippedValue);
        }

        // An orientation is set here only for the two matched values. The rotation switch below
        // overwrites it for all four Surface rotations.
        switch (m_currentOrientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                targetRect.setOrientation(HIDRequestProperties.Rect.ERectOrientation.eLandscape);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                targetRect.setOrientation(HIDRequestProperties.Rect.ERectOrientation.ePortrait);
                break;
            default:
                break;
        }

        // Both rectangles take the same orientation from the current display rotation: 0 is
        // portrait, 90 landscape, 180 reverse portrait, 270 reverse landscape.
        switch (m_defaultDisplay.getRotation()) {
            case Surface.ROTATION_0:
                captureRect.setOrientation(HIDRequestProperties.Rect.ERectOrientation.ePortrait);
                targetRect.setOrientation(HIDRequestProperties.Rect.ERectOrientation.ePortrait);
                break;
            case Surface.ROTATION_90:
                captureRect.setOrientation(HIDRequestProperties.Rect.ERectOrientation.eLandscape);
                targetRect.setOrientation(HIDRequestProperties.Rect.ERectOrientation.eLandscape);
                break;
            case Surface.ROTATION_180:
                captureRect.setOrientation(
                        HIDRequestProperties.Rect.ERectOrientation.eReversePortrait);
                targetRect.setOrientation(
                        HIDRequestProperties.Rect.ERectOrientation.eReversePortrait);
                break;
            case Surface.ROTATION_270:
                captureRect.setOrientation(
                        HIDRequestProperties.Rect.ERectOrientation.eReverseLandscape);
                targetRect.setOrientation(
                        HIDRequestProperties.Rect.ERectOrientation.eReverseLandscape);
                break;
            default:
                break;
        }

        MCSLogger.log(MCSLogger.ELogType.eDebug, TAG,
                "requestHIDInput: target rect = " + targetRect + " captureRect=" + captureRect);

        // Without a handler, as with no remote pointing capability, no input is requested.
        if (m_remotePointingDeviceHandler != null) {
            m_remotePointingDeviceHandler
                    .requestHIDInput(captureRect, targetRect, size.x, size.y,
                            m_remotePointingDeviceNotificationHandler);
        }
    }

    /**
     * The handler is dropped, so the next requestHIDInput builds a new one from the current
     * capability.
     */
    private void stopHIDInput() {
        if (m_remotePointingDeviceHandler != null) {
            m_remotePointingDeviceHandler.stopHIDInput();
            m_remotePointingDeviceHandler = null;
        }
    }

    /**
     * The old display and surface are always released first. A new display is built only when the
     * overlay has bounds and a projection exists. Otherwise the method returns with nothing
     * capturing.
     */
    private void updateCaptureDisplay() {
        if (m_virtualDisplay != null) {
            m_virtualDisplay.release();
            m_virtualDisplay = null;
        }
        if (m_mirrorSurface != null) {
            m_mirrorSurface.release();
            m_mirrorSurface = null;
        }

        if (m_mirrorOverlay.getBounds() == null || m_mediaProjection == null) {
            return;
        }

        int dpi = Math.max(m_xdpi, m_ydpi);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        m_defaultDisplay.getMetrics(displayMetrics);
        Point displaySize = new Point();
        m_defaultDisplay.getRealSize(displaySize);

        // The field starts at 0, which is ORIENTATION_UNDEFINED. The first orientation is then
        // taken from the display metrics.
        if (m_currentOrientation == Configuration.ORIENTATION_UNDEFINED) {
            m_currentOrientation =
                    displayMetrics.widthPixels > displayMetrics.heightPixels ?
                            Configuration.ORIENTATION_LANDSCAPE :
                            Configuration.ORIENTATION_PORTRAIT;
        }

        Rect bounds = m_controlBarOverlay.getAppDisplayRect();

        // Example: real size 1080x2340 gives aspect 0.4615. Inside a 1280x600 app area (aspect
        // 2.133) the fitted rectangle is 276x600 (600 * 0.4615, truncated), centred horizontally.
        float aspectRatio = (float) displaySize.x / displaySize.y;
        Rect resizeRect = makeRectWithAspectRatioInsideRect(aspectRatio, bounds);

        float additionalScaleX = 1f;
        float additionalScaleY = 1f;
        // The scale is applied on the short axis of the phone. In the example, additionalScaleX =
        // 600 * 0.4615 / 276 ≈ 1.003, which makes up for the truncated width. For a landscape
        // phone additionalScaleY is computed the same way from the width.
        if (displaySize.y > displaySize.x) {
            additionalScaleX =
                    resizeRect.height() * ((float) displaySize.x / (float) displaySize.y) /
                            resizeRect.width();
        } else {
            additionalScaleY =
                    resizeRect.width() * ((float) displaySize.y / (float) displaySize.x) /
                            resizeRect.height();
        }

        // Both modes size the texture to the fitted rectangle. FILL_SCREEN places it over the
        // whole app area, stretching the image, while PRESERVE_ASPECT_RATIO uses the fitted
        // rectangle.
        switch (m_screenStretchMode) {
            case FILL_SCREEN:
                m_mirrorOverlay.updateSurfaceTexture(resizeRect.width(), resizeRect.height(),
                        m_currentOrientation);
                m_mirrorOverlay.setBounds(bounds, additionalScaleX, additionalScaleY);
                break;
            case PRESERVE_ASPECT_RATIO:
            default:
                m_mirrorOverlay.updateSurfaceTexture(resizeRect.width(), resizeRect.height(),
                        m_currentOrientation);
                m_mirrorOverlay.setBounds(resizeRect, additionalScaleX, additionalScaleY);
                break;
        }

        // The surface wraps the overlay's texture. AUTO_MIRROR makes the virtual display show the
        // default display's content, and display callbacks arrive on the projection thread.
        m_mirrorSurface = m_textureCreator.createSurface(m_mirrorOverlay.getTexture());

        m_virtualDisplay =
                m_mediaProjection.createVirtualDisplay(WL_APP_MIRRORING_DISPLAY_NAME,
                        resizeRect.width(), resizeRect.height(),
                        dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, m_mirrorSurface,
                        this, m_projectionThreadHandler);

        // One second after a rebuild, a pause reported by onPaused is cleared and the listener is
        // told mirroring resumed.
        m_mainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (AppMirroringManager.this) {
                    if (m_isMirroringPaused) {
                        m_isMirroringPaused = false;
                        if (m_mirroringNotification != null) {
                            m_mirroringNotification.onMirroringResumed();
                        }
                    }
                }
            }
        }, 1000);

        // Touch input is re-requested with the new geometry unless the driver-distraction dialog
        // is visible.
        if (m_driverDistractionDialog == null || !m_driverDistractionDialog.isVisible()) {
            requestHIDInput();
        }
    }

    /**
     * The icon shows the mode the button will switch to, taken from next(), with a separate icon
     * set for the manufacturer constant.
     */
    private void updateFullScreenButtonImage() {
        int imgResource = 0;

        if (m_manufacturer != null && m_manufacturer.compareTo(MANUFACTURER_NAME_MULTILASER) == 0) {
            switch (m_screenStretchMode.next()) {
                case PRESERVE_ASPECT_RATIO:
                    imgResource = R.drawable.shrink_screen_button;
                    break;
                case FILL_SCREEN:
                    imgResource = R.drawable.fill_screen_button;
                    break;
            }
        } else {
            switch (m_screenStretchMode.next()) {
                case PRESERVE_ASPECT_RATIO:
                    imgResource = R.drawable.icon_aspect;
                    break;
                case FILL_SCREEN:
                    imgResource = R.drawable.icon_fill_screen;
                    break;
            }
        }
        m_controlBarOverlay.setWidgetImageResource(ControlBarOverlay.EControlWidget.CW_FULL_SCREEN_MODE_BUTTON,
                imgResource);
    }

    /**
     * Does two independent things. First, it confirms a pending forced orientation: it cancels the
     * retry, installs the notch listener, and schedules the loading overlay to hide. Second, it
     * rebuilds the capture display when the orientation or the display rotation actually changed
     * and bounds are known.
     */
    public void onConfigurationChanged(Configuration newConfig) {
            MCSLogger.log(MCSLogger.ELogType.eInfo, String.format(Locale.US,
                    "OnConfigurationChanged New Orientation: %s Current Orientation: %s isChangingOrientation=%b",
                    orientationToString(newConfig.orientation),
                    orientationToString(m_currentOrientation), m_isChangingOrientation));

        if (m_isChangingOrientation && isAppMirroringStarted() &&
                newConfig.orientation == m_currentForcedOrientation) {
            MCSLogger.log(MCSLogger.ELogType.eDebug, TAG, "Orientation change detected!");
            m_mainThreadHandler.removeCallbacks(m_retryOrientationChangeRunnable);
            // The flags are set under the monitor because m_retryOrientationChangeRunnable reads
            // them while holding it.
            synchronized (this) {
                m_isChangingOrientation = false;
                m_isOrientationChanged = true;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && m_orientationChanger != null) {
                m_orientationChanger.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {

                        MCSLogger.log(MCSLogger.ELogType.eWarning, TAG, String.format(Locale.US, "onApplyWindowInsets: (%d, %d)x(%d, %d)",
                                insets.getSystemWindowInsetLeft(),
                                insets.getSystemWindowInsetTop(),
                                insets.getStableInsetRight(),
                                insets.getSystemWindowInsetBottom()
                        ));
                        // Three listed model prefixes from one manufacturer skip notch handling.
                        // Every other device passes the larger of the left and right insets to the
                        // overlay.
                        final String model = Build.MODEL.toLowerCase(Locale.US);
                        final String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);

                        if (manufacturer.equals("samsung") && model.startsWith("sm-g975")) {
                            MCSLogger.log(MCSLogger.ELogType.eWarning, TAG, "Not notching the blacklisted model:" + model);
                        } else if (manufacturer.equals("samsung") && model.startsWith("sm-g970")) {
                            MCSLogger.log(MCSLogger.ELogType.eWarning, TAG, "Not notching the blacklisted model:" + model);
                        } else if (manufacturer.equals("samsung") && model.startsWith("sm-g973")) {
                            MCSLogger.log(MCSLogger.ELogType.eWarning, TAG, "Not notching the blacklisted model:" + model);
                        } else {
                            m_mirrorOverlay.setHasNotch(true, Math.max(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetRight()));
                        }

                        return insets;
                    }
                });
            }

            // Besides hiding the overlay after a delay, this clears the wait flags, so an
            // orientation confirmation also ends the launch grace period.
            hideLoadingOverlay();
            showMirrorOverlay();
        }

        if (newConfig.orientation != Configuration.ORIENTATION_UNDEFINED &&
                (m_currentOrientation != newConfig.orientation ||
                        m_screenRotation != m_defaultDisplay.getRotation()) &&
                m_mirrorOverlay.getBounds() != null && m_projectionManager != null) {

            MCSLogger.log(MCSLogger.ELogType.eDebug, "Orientation changed. Will update display!");
            m_currentOrientation = newConfig.orientation;
            m_screenRotation = m_defaultDisplay.getRotation();
            updateCaptureDisplay();
        }
    }

    private void showMirrorOverlay() {
        m_controlBarOverlay.show();
        m_mirrorOverlay.show();
    }

    private void hideMirrorOverlay() {
        m_controlBarOverlay.hide();
        m_mirrorOverlay.hide();
    }

    /**
     * A service with an ID already in the map replaces the earlier one. A failing ID lookup leaves
     * the map unchanged.
     */
    public synchronized void setAccessibilityService(IWLAccessibilityService service) {
        if (service != null) {
            try {
                MCSLogger.log(MCSLogger.eWarning, TAG, "setAccessibilityService: " + service.getAccessibilityServiceID());
                m_accessibilityServiceMap.put(service.getAccessibilityServiceID(), service);
            } catch (RemoteException e) {
                MCSLogger.log(MCSLogger.eWarning, TAG, "getAccessibilityServiceID failed!", e);
            }
        }
    }

    /**
     * The old service is unregistered before the new one is registered. Passing null while
     * mirroring stops mirroring and opens the host home.
     */
    public void setNotificationListenerService(IWLNotificationListenerService notificationListenerService) {
        if (m_notificationListenerService != null) {
            try {
                m_notificationListenerService.unregisterNotification(m_nlServiceNotification);
            } catch (RemoteException e) {
                MCSLogger.log(MCSLogger.eWarning, TAG, "setNotificationListenerService: unregisterNotification encountered a remote exception!", e);
            }
        }
        m_notificationListenerService = notificationListenerService;
        if (m_notificationListenerService != null) {
            try {
                m_notificationListenerService.registerNotification(m_nlServiceNotification);
            } catch (RemoteException e) {
                MCSLogger.log(MCSLogger.eWarning, TAG, "setNotificationListenerService: registerNotification encountered a remote exception!", e);
            }
        } else {
            if (isAppMirroringStarted()) {
                stopMirroringAndGoHome();
            }
        }
    }

    /**
     * After removal, if mirroring is running, the still-active service gets the current keyboard
     * state. If no service is left, mirroring stops. The overlay is updated either way.
     */
    public synchronized void onAccessibilityServiceDisconnected(String id) {
        MCSLogger.log(MCSLogger.eWarning, TAG, "onAccessibilityServiceDisconnected: " + id);
        m_accessibilityServiceMap.remove(id);

        if (isAppMirroringStarted()) {
            IWLAccessibilityService service = getActiveAccessibilityService();
            if (service != null) {
                try {
                    if (m_shouldRestrictKeyboard) {
                        service.blockKeyboard();
                    } else {
                        service.allowKeyboard();
                    }
                } catch (RemoteException e) {
                    //ignore
                }
            } else {
                stopAppMirroring();
            }
        }

        m_mirrorOverlay.setAccessibilityService(getActiveAccessibilityService());
    }

    /**
     * NO_REMOTE_POINTING_DEVICE selects the touch service ID. Any other capability, including null
     * before features arrive, selects the no-touch service ID.
     */
    private synchronized IWLAccessibilityService getActiveAccessibilityService() {
        if (m_clientRemotePointingDeviceCapability ==
                WLClientFeatures.WLRemotePointingDeviceCapability.NO_REMOTE_POINTING_DEVICE) {
            MCSLogger.log(MCSLogger.eWarning, TAG, "getActiveAccessibilityService: Expected accessibility service with Touch support.");
            return m_accessibilityServiceMap.get("WLAccessibilityTouchService");
        } else {
            MCSLogger.log(MCSLogger.eWarning, TAG, "getActiveAccessibilityService: Expected accessibility service WITHOUT Touch support.");
            return m_accessibilityServiceMap.get("WLAccessibilityNoTouchService");
        }
    }

    /**
     * Sends the global action through the active accessibility service and does nothing when there
     * is none. Home below works the same way.
     */
    public void simulateBackButtonPress() {
        IWLAccessibilityService service = getActiveAccessibilityService();
        if (service != null) {
            try {
                service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
            } catch (RemoteException e) {
                MCSLogger.log(MCSLogger.ELogType.eError, TAG, "Failed to simulate back button press!", e);
            }
        }
    }

    public void simulateHomeButtonPress() {
        IWLAccessibilityService service = getActiveAccessibilityService();
        if (service != null) {
            try {
                service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
            } catch (RemoteException e) {
                MCSLogger.log(MCSLogger.ELogType.eError, TAG, "Failed to simulate home button press!", e);
            }
        }
    }

    /**
     * Acts only while mirroring. With a requested app, other apps are tolerated until the
     * requested one appears, which ends the wait and schedules the overlay swap. After the wait
     * ends, any other foreground app stops mirroring. For whole-screen mirroring the loading
     * overlay stays until a launcher package is seen.
     */
    @Override
    public void onCurrentApplicationChanged(String packageName, WLServiceAppInfo appInfo) {

        if (isAppMirroringStarted()) {

            m_currentAppID = packageName;
            if (m_requestedApp != null) {

                boolean isAppAvailable = appInfo != null;
                boolean isRequestedApp = (appInfo != null &&
                        m_requestedApp.getId().equals(appInfo.getId()));
                AppDetector.isSystemApp(m_context, packageName);

                if (m_waitForMirroredAppToLaunch && isRequestedApp) {
                    //requested mirrored app is in the foreground!
                    m_waitForMirroredAppToLaunch = false;

                    hideLoadingOverlay();
                    showMirrorOverlay();
                } else {
                    if ((!isRequestedApp || !isAppAvailable) && !m_waitForMirroredAppToLaunch) {
                        stopMirroringAndGoHome();
                    }
                }
            } else if (m_waitForTheLauncher) {
                boolean isLauncherPackage = AppDetector.isLauncherPackageName(m_context, packageName);

                if (isLauncherPackage) {
                    //if we are waiting the launcher to appear and the current appInfo is the
                    // launcher, this means it has been presented and we can hide the loading overlay
                    m_waitForTheLauncher = false;
                    hideLoadingOverlay();
                    showMirrorOverlay();
                }
            }
        }
    }

    /**
     * The popup appears only if one is not already visible, but the request is always recorded.
     * The dialog's OK button clears that record again.
     */
    @Override
    public void onKeyboardRequested() {
        if (isAppMirroringStarted() && m_shouldRestrictKeyboard) {

            if (m_driverDistractionDialog == null || !m_driverDistractionDialog.isVisible()) {
                showDriverDistractionPopup(true);
            }
        }

        MCSLogger.log(MCSLogger.ELogType.eDebug, TAG, "onKeyboardRequested! shouldRestrictKeyboard=" +
                m_shouldRestrictKeyboard);

        m_isKeyboardRequested = true;
    }

    /**
     * Recomputes both restrictions from the new level. During mirroring the notification filter
     * goes to none while restricted and back to the saved filter otherwise, and the keyboard is
     * blocked or allowed to match. If a keyboard was requested, the keyboard popup is shown unless
     * the projection popup below will cover whole-screen mirroring.
     */
    public void onRestrictionLevelChanged(EDriverRestrictionLevel drLevel) {
        MCSLogger.log(MCSLogger.ELogType.eDebug, TAG, "onRestrictionLevelChanged: " + drLevel.name());
        m_shouldRestrictKeyboard = drLevel.getValue() >= EDriverRestrictionLevel.DRL_MINOR.getValue();
        m_shouldRestrictProjection = drLevel.getValue() >= EDriverRestrictionLevel.DRL_MAJOR.getValue();
        m_currentDDRestrictionLevel = drLevel;

        if (isAppMirroringStarted()) {
            try {
                if(m_notificationListenerService != null) {
                    if (drLevel != EDriverRestrictionLevel.DRL_NONE) {
                        m_notificationListenerService.requestFilter(NotificationListenerService.INTERRUPTION_FILTER_NONE);
                    } else {
                        m_notificationListenerService.requestFilter(m_originalFilter);
                    }
                }
            } catch (RemoteException e) {
                MCSLogger.log(MCSLogger.eWarning, TAG, "requestFilter remote exception!", e);
            }

            IWLAccessibilityService service = getActiveAccessibilityService();
            try {
                if (service != null) {
                    if (m_shouldRestrictKeyboard) {
                        service.blockKeyboard();
                        MCSLogger.log(MCSLogger.ELogType.eDebug, TAG, "onRestrictionLevelChanged: should restrict keyboard! Keyboard visible: " + m_isKeyboardRequested);
                        if (m_isKeyboardRequested) {
                            if (m_requestedApp == null && !m_shouldRestrictProjection) {
                                showDriverDistractionPopup(true);
                            } else if (m_requestedApp != null) {
                                showDriverDistractionPopup(true);
                            }
                        }
                    } else {
                        service.allowKeyboard();
                    }
                }

            } catch (RemoteException e) {
                MCSLogger
                        .log(MCSLogger.eWarning, TAG, "onRestrictionLevelChanged: failed to control the keyboard.", e);
            }
        }

        // A projection restriction during whole-screen mirroring shows the feature popup, whose OK
        // button stops mirroring. With no restriction at all, any open popup is dismissed.
        if (m_shouldRestrictProjection) {
            if (isAppMirroringStarted() && m_requestedApp == null) {
                showDriverDistractionPopup(false);
            }
        } else if (!m_shouldRestrictKeyboard) {
            dismissDriverDistractionPopup();
        }
    }

    /**
     * When the host comes to the foreground, mirroring stops unless it is still waiting for a
     * requested app to launch. When the host goes to the background, the popup is dismissed if the
     * keyboard is not restricted.
     */
    public void setIsHostForeground(boolean isHostForeground) {
        if (isAppMirroringStarted()) {
            if (isHostForeground) {
                if (m_waitForMirroredAppToLaunch == false) {
                    stopAppMirroring();
                }
            } else if (!m_shouldRestrictKeyboard) {
                dismissDriverDistractionPopup();
            }
        }
    }

    @Override
    public void onDriverDistractionFlagsChanged(int flags) {

    }

    void setScreenStretchMode(EScreenStretchMode mode) {
        m_screenStretchMode = mode;
    }

    /**
     * Returns a rectangle with the given aspect ratio, centred in insideRect. For the manufacturer
     * constant, the ratio is clamped to a band of ±20% of the target ratio, so extreme images are
     * stretched instead of letterboxed. Example: in 1280x720 (target 1.778, limit 0.356) an aspect
     * of 2.1667 gives height 1280 / 2.1667 = 590 normally. Clamped to 2.133, it gives height 600.
     */
    Rect makeRectWithAspectRatioInsideRect(float aspectRatio, Rect insideRect) {
        float targetRectAspectRatio = (float) insideRect.width() / (float) insideRect.height();
        boolean isFullScreenLimit =
                m_manufacturer != null &&
                        m_manufacturer.compareTo(MANUFACTURER_NAME_MULTILASER) == 0;
        float limit = 0.2f * targetRectAspectRatio;
        int resultWidth = insideRect.width();
        int resultHeight = insideRect.height();

        if (isFullScreenLimit) {
            if (aspectRatio > targetRectAspectRatio) {
                resultHeight = (int) (insideRect.width() / Math.min(aspectRatio,
                        (targetRectAspectRatio + limit)));
            } else if (aspectRatio < targetRectAspectRatio) {
                resultWidth = (int) (insideRect.height() *
                        Math.max(aspectRatio, 1f / targetRectAspectRatio - limit));
            }
        } else {
            if (aspectRatio > targetRectAspectRatio) {
                resultHeight = (int) (insideRect.width() / aspectRatio);
            } else if (aspectRatio < targetRectAspectRatio) {
                resultWidth = (int) (insideRect.height() * aspectRatio);
            }
        }

        // These bounds are computed only for the log line.
        float limitDown = targetRectAspectRatio - limit;
        float limitUp = targetRectAspectRatio + limit;
        float aLimitDown = 1.0f / targetRectAspectRatio - limit;
        float aLimitUp = 1.0f / targetRectAspectRatio + limit;
        MCSLogger
                .log(TAG, "makeRectWithAspectRatio:" + isFullScreenLimit + " imageAspect=" +
                        aspectRatio + " targetAspect=" + targetRectAspectRatio + " limit=[" +
                        (limitDown) + "<->" + (limitUp) + " alt-limit=[" + (aLimitDown) + "<->" +
                        (aLimitUp) + "] final=" + ((float) resultWidth / resultHeight));

        // center
        int x = (int) (insideRect.left + insideRect.width() / 2f - ((float) resultWidth / 2));
        // center
        int y = (int) (insideRect.top + insideRect.height() / 2f - ((float) resultHeight / 2));

        MCSLogger.log(TAG, "makeRectWithAspectRatio:" + x + "," + y);
        // right and bottom come from the centred origin plus the fitted size.
        return new Rect(x, y, x + resultWidth, y + resultHeight);
    }

    /**
     * The delayed runnable both hides the overlay and clears the launch wait flags.
     */
    private void hideLoadingOverlay() {
        m_mainThreadHandler.postDelayed(m_hideLoadingOverlayRunnable, LOADING_OVERLAY_HIDE_TIME);
    }

    /**
     * Called by the mirror overlay. A new rotation changes the navigation-bar clipping edge and
     * the rectangle orientations, so input is requested again.
     */
    @Override
    public void onOrientationChanged(int newRotation) {
        if (m_screenRotation != newRotation) {
            m_screenRotation = newRotation;
            requestHIDInput();
        }
    }

    /**
     * OK stops mirroring when whole-screen mirroring is blocked by projection restriction, and
     * clears any recorded keyboard request. Dismissal, by any path, re-requests touch input while
     * mirroring.
     */
    PopupOverlay createDriverDistractionDialog() {

        PopupOverlay dialog = new WLDialog.Builder().setMessage(R.string.dd_feature_not_available)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (m_shouldRestrictProjection && m_requestedApp == null) {
                            stopMirroringAndGoHome();
                        }
                        if (m_isKeyboardRequested) {
                            m_isKeyboardRequested = false;
                        }

                        dialog.dismiss();
                    }
                }).create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                Point dimensions = new Point();
                m_defaultDisplay.getRealSize(dimensions);
                if (isAppMirroringStarted()) {
                    if (m_mirrorOverlay.isNavBarVisible() &&
                            m_mirrorOverlay.shouldClipNavigationBar()) {
                        m_mirrorOverlay.getDisplaySizeWithoutNavigationBar(dimensions);
                    }

                    requestHIDInput();
                }
            }
        });
        return dialog;
    }

    /**
     * The message matches which service getActiveAccessibilityService expects for the client's
     * pointing capability.
     */
    PopupOverlay createAccessibilityPermissionDialog() {
        int description = R.string.enable_accessibility_message;
        if (m_clientRemotePointingDeviceCapability ==
                WLClientFeatures.WLRemotePointingDeviceCapability.NO_REMOTE_POINTING_DEVICE) {
            description = R.string.enable_accessibility_touch_message;
        }
        return new WLDialog.Builder().setMessage(description).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create();
    }

    PopupOverlay createOverlayPermissionDialog() {
        return new WLDialog.Builder().setMessage(R.string.give_overlay_permission)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
    }

    /**
     * Has no buttons. It closes through the auto-dismiss timer or when every tracked notification
     * is removed.
     */
    PopupOverlay createNotificationPostedPopup() {
        if(m_manufacturer != null && m_manufacturer.compareTo(MANUFACTURER_NAME_MULTILASER) == 0)
        {
            return new WLDialog.Builder().setLayout(R.layout.popup_message_layout_notification).
                    setMessage(R.string.cast_notification_received).create();
        }
        return new WLDialog.Builder()
                .setMessage(R.string.cast_notification_received).create();
    }

    PopupOverlay createGenericErrorDialog() {
        return new WLDialog.Builder().setMessage(R.string.cast_failed_to_start)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
    }

    PopupOverlay createNotificationServicePermissionDialog() {
        return new WLDialog.Builder().setMessage(R.string.give_notification_access_permission)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
    }

    /**
     * Stops first, then brings up the host through its configured home scheme.
     */
    private void stopMirroringAndGoHome() {
        MCSLogger.log( TAG, "stopMirroringAndGoHome!");
        stopAppMirroring();
        AppUtils.activateApp(WLServiceSettings.instance.getHomeScheme(), m_context, true);
    }

    LinearLayout createOrientationChanger() {
        return new LinearLayout(m_context);
    }

    /**
     * The system paused the virtual display. The flag is cleared, and resume reported, only by the
     * delayed runnable posted from updateCaptureDisplay.
     */
    @Override
    public void onPaused() {
        m_isMirroringPaused = true;
        if (m_mirroringNotification != null) {
            m_mirroringNotification.onMirroringPaused();
        }
        super.onPaused();
    }

    @Override
    public void onResumed() {
        super.onResumed();
    }

    /**
     * Used for logging only. Any value other than portrait or landscape prints as UNDEFINED.
     */
    private String orientationToString(int orientation) {
        String str = "UNDEFINED";
        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            str = "PORTRAIT";
        } else if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            str = "LANDSCAPE";
        }
        return str;
    }
}
