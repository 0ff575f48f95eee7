/*
 * Coordinates the screen-capture consent flow and app mirroring for the host app. Both
 * setMainActivity and setService must be called before startAppMirroring, and isInitialized checks
 * for this. startAppMirroring records an optional app ID, splits an optional launch string into a
 * URL prefix and params, starts the system screen-capture consent activity and schedules a
 * home-screen hint. The host activity must pass its results to onActivityResult. On approval, that
 * method adds the app ID and params to the result intent, hands it to the service on the main
 * thread, and then launchMirroredApp opens the requested app or a launcher activity. Setters and
 * service calls synchronize on the instance.
 */
package com.solrelio.wlhostlib.mirroring;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.support.annotation.RequiresApi;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.weblink.service.interfaces.IWLServicePrivate;
import com.solrelio.weblink.utils.AppUtils;
import com.solrelio.wlhostlib.R;
import com.solrelio.wlhostlib.WLMessage;
import com.solrelio.wlhostlib.WLMessageManager;

import java.util.Locale;

public class WLHostAppMirroringManager {
    public static final String ACCESSIBILITY_PERMISSION_REQUIRED = "com.solrelio.accessibility_permission";
    public static final String OVERLAY_PERMISSION_REQUIRED = "com.solrelio.overlay_permission";
    // Constants
    private static final String TAG = "WLHostAppMirroringManager";
    /**
     * Matched in onActivityResult to recognise the result of the screen-capture consent intent
     * among the host activity's other results.
     */
    private static final int MIRROR_REQUEST_CODE = 87108;
    /**
     * onActivityResult cancels the pending hint, so when the consent result arrives within 200 ms
     * the message is never shown.
     */
    private static final long MESSAGE_DELAY_MS = 200;

    // Member
    private Activity m_mainRequestActivity;
    private IWLServicePrivate m_servicePrivate;
    private MediaProjectionManager m_projectionManager;
    /**
     * Posted with a delay by startAppMirroring and removed in onActivityResult, so at most the
     * latest posting is pending per consent request.
     */
    private Runnable m_showMessageToUserRunnable = new Runnable() {
        @Override
        public void run() {
            WLMessageManager.getInstance().showMessageForHomeScreen(m_mirroringPermissionMessage);
        }
    };

    private Handler m_mainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * The message text is read through WEBLINK's context in this field initializer, so that
     * context must already be available when the manager is constructed; the dismiss callback
     * removes the message from WLMessageManager.
     */
    private final WLMessage m_mirroringPermissionMessage = new WLMessage(getClass().getName(), null, null, WLMessage.WLMessageType.WLMessageTypeOneTime, WLMessage.WLMessageDisplayLocation.WLMessageDisplayLocationHomeScreen, null, WEBLINK.getInstance().getContext().getString(R.string.please_allow_mirroring),
            new WLMessage.WLMessageCallback() {
                @Override
                public void dismissed() {
                    //hide the message
                    WLMessageManager.getInstance().removeMessage(m_mirroringPermissionMessage);
                }

                @Override
                public boolean activationRuleCheck() {
                    return true;
                }
            }, null, null);
    /**
     * These three fields are written by startAppMirroring and read later by onActivityResult and
     * launchMirroredApp; empty strings mean nothing was requested.
     */
    private String m_mirrorAppLaunchURL;
    private String m_mirrorAppParams;
    private String m_mirrorAppID;

    /**
     * Provide the required variables needed for app mirroring.
     * @param mainActivity The launcher activity of the app. Needed only to start the MediaProjection intent.
     */
    public void setMainActivity(Activity mainActivity) {
        synchronized (this) {
            m_mainRequestActivity = mainActivity;
            // A null activity makes this line throw NullPointerException, leaving the projection
            // manager unset.
            m_projectionManager = (MediaProjectionManager) m_mainRequestActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }
    }

    /**
     * Provides the interface to the binder.
     * @param servicePrivate The implementation of IWLServicePrivate
     */
    public void setService(IWLServicePrivate servicePrivate) {
        synchronized (this) {
            m_servicePrivate = servicePrivate;
        }
    }

    /**
     * Helper function to make sure the manager has all of the needed variables.
     * @return True if all of the variables are set and false if any is missing.
     */
    public boolean isInitialized() {
        synchronized (this) {
            return m_mainRequestActivity != null && m_projectionManager != null && m_servicePrivate != null;
        }
    }

    /**
     * Starts the app mirroring. This function requests the user's permission and notifies the WLService to start.
     * @return False if something went wrong, true otherwise.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean startAppMirroring() {
        // With no app ID, all three launch fields become empty, so an approved request ends in the
        // generic launcher path.
        return startAppMirroring(null, null);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean startAppMirroring(String mirrorAppId, String launchAppString) {
        boolean success = false;

        // Devices below Android N always get false here, before any state is touched.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return success;
        }

        if(!isInitialized()) {
            MCSLogger.log(MCSLogger.eWarning,TAG,"startAppMirroring: Not initialized!");
            return success;
        }

        synchronized (this) {
            try {
                // If the service already reports mirroring as running, no consent is requested,
                // yet the method still returns true.
                if (m_servicePrivate != null && !m_servicePrivate.isAppMirroringStarted()) {
                    if(mirrorAppId != null && !mirrorAppId.isEmpty()) {
                        m_mirrorAppID = mirrorAppId;
                        m_mirrorAppParams = "";
                        m_mirrorAppLaunchURL = "";
                        if(launchAppString != null && !launchAppString.isEmpty()) {

                            if(launchAppString.contains("://")) {
                                m_mirrorAppParams = launchAppString.substring(launchAppString.indexOf("://") + 3);
                                m_mirrorAppLaunchURL = launchAppString.substring(0, launchAppString.indexOf("://") + 3);
                            } else {
                                m_mirrorAppParams = "";
                            }
                        }
                    } else {
                        m_mirrorAppID = "";
                        m_mirrorAppParams = "";
                        m_mirrorAppLaunchURL = "";
                    }
                    
                    MCSLogger.log(MCSLogger.eWarning,TAG,"startAppMirroring: Will try to launch mirroring! app ID: " + m_mirrorAppID
                            + " params="+ m_mirrorAppParams + " launch URL=" + m_mirrorAppLaunchURL);

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        return success;
                    }

                    // The user's answer arrives in the host activity's onActivityResult, which has
                    // to forward it to this manager's onActivityResult.
                    m_mainRequestActivity.startActivityForResult(
                            m_projectionManager.createScreenCaptureIntent(), MIRROR_REQUEST_CODE);
                    m_mainThreadHandler.postDelayed(m_showMessageToUserRunnable, MESSAGE_DELAY_MS);
                }
                // Reached both after a new request and when mirroring was already running; only a
                // RemoteException leaves the result false.
                success = true;
            } catch (RemoteException e) {
                MCSLogger.log(MCSLogger.eError,TAG,"Calling startAppMirroring raised an exception:", e);
            }
        }

        return success;
    }

    public void stopAppMirroring() {
        synchronized (this) {
            try {
                // Stopping is skipped when no service is set or mirroring is not running; a
                // failing binder call is only logged.
                if (m_servicePrivate != null && m_servicePrivate.isAppMirroringStarted()) {
                    m_servicePrivate.stopAppMirroring();
                }
            } catch (RemoteException e) {
                MCSLogger.log(MCSLogger.eError,TAG,"Calling stopAppMirroring raised an exception:", e);
            }
        }
    }

    public boolean isAppMirroringStarted() {
        boolean mirroringStarted = false;
        try {
            synchronized (this) {
                // A missing service or a RemoteException both give false.
                mirroringStarted = (m_servicePrivate != null && m_servicePrivate.isAppMirroringStarted());
            }
        } catch (RemoteException e) {
            // ignore
        }
        return mirroringStarted;
    }

    /**
     * Returns true for every result carrying this request code, whether the user approved or
     * denied, so the caller can stop its own handling; other codes return false.
     */
    public boolean onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == MIRROR_REQUEST_CODE) {
            // The hint is cancelled and hidden on both approval and denial.
            m_mainThreadHandler.removeCallbacks(m_showMessageToUserRunnable);
            WLMessageManager.getInstance().hideMessageFromHomeScreen();
            if (resultCode == Activity.RESULT_OK) {
                MCSLogger.log(MCSLogger.eWarning,TAG,"onActivityResult: launch app id: "+m_mirrorAppID + " params: " + m_mirrorAppParams);
                // The requested app ID and params travel to the service as extras on the consent
                // result intent.
                if(m_mirrorAppID != null && !m_mirrorAppID.isEmpty())
                    data.putExtra("mirroring_launch_app_id", m_mirrorAppID);
                if(m_mirrorAppParams != null && !m_mirrorAppParams.isEmpty())
                    data.putExtra("mirroring_launch_app_params", m_mirrorAppParams);

                // The service call and the app launch run later on the main thread, after this
                // method has already returned true.
                m_mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            synchronized (WLHostAppMirroringManager.this) {
                                MCSLogger.log(MCSLogger.eWarning,TAG,"onActivityResult: Starting app mirroring ...");
                                if (m_servicePrivate != null && m_servicePrivate.startAppMirroring(data)) {
                                    MCSLogger.log(MCSLogger.eWarning,TAG,"onActivityResult: startAppMirroring success!");
                                    // The mirrored app is launched only after the service reports
                                    // that mirroring started.
                                    launchMirroredApp();
                                }else {
                                    MCSLogger.log(MCSLogger.eError,TAG,"onActivityResult: startAppMirroring FAIL!");
                                }
                            }
                        } catch (RemoteException e) {
                            MCSLogger.log(TAG,"Calling startAppMirroring:", e);
                        }
                    }
                });
            }

            return true;
        }

        return false;
    }

    private synchronized void launchMirroredApp() {
        // A non-empty URL is opened directly through AppUtils.activateApp; failure is only logged,
        // and mirroring keeps running.
        if(m_mirrorAppLaunchURL != null && !m_mirrorAppLaunchURL.isEmpty()) {
            MCSLogger.log(MCSLogger.eWarning,TAG,"launchMirroredApp: direct launching "+m_mirrorAppLaunchURL);
            boolean result = AppUtils.activateApp(m_mirrorAppLaunchURL, m_mainRequestActivity, true);
            MCSLogger.log(MCSLogger.eWarning,TAG,"launchMirroredApp: AppUtils.activateApp result = "+result);

            if(!result) {
                final String errorMessageText = String.format(Locale.US,
                        "launchMirroredApp: AppUtils.activateApp(%s) failed.",
                        m_mirrorAppID != null ? m_mirrorAppID : m_mirrorAppLaunchURL);
                MCSLogger.log(MCSLogger.eWarning,TAG,errorMessageText);
            }
        }else {
            MCSLogger.log(MCSLogger.eWarning, TAG, "launchMirroredApp: Generic mirroring");
            // Generic mode starts an ACTION_MAIN launcher intent with no target component in a new
            // task, then moves the host's own task to the back.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            m_mainRequestActivity.startActivity(intent);
            m_mainRequestActivity.moveTaskToBack(true);
        }
    }

}
