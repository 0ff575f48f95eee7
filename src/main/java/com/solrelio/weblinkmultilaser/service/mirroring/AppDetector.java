package com.solrelio.weblinkmultilaser.service.mirroring;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.weblink.sdk.driverdistraction.DriverDistractionManager;
import com.solrelio.weblink.sdk.driverdistraction.EDriverRestrictionLevel;
import com.solrelio.weblink.sdk.driverdistraction.EWidgetType;
import com.solrelio.weblinkmultilaser.service.WLServiceAppInfo;
import com.solrelio.weblinkmultilaser.service.WLServiceAppManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Turns accessibility events and driver distraction changes into listener callbacks: current app
 * changed, keyboard requested and restriction flags changed.
 */
public class AppDetector {

    /**
     * This class uses passive methods to detect a keyboard request.
     */

    private static final String TAG = "AppDetector";
    private static final String SYSTEM_UI_PACKAGE_NAME = "com.android.systemui";
    private static final String WHATSAPP_PACKAGE_NAME = "com.whatsapp";
    private static final String EDIT_TEXT_CLASS_NAME = "EditText";
    private static final String TEXT_VIEW_CLASS_NAME = "TextView";

    /**
     * Packages listed here are never reported as system apps by isSystemApp, even if they carry
     * the system flag.
     */
    private static List<String> s_SystemAppExceptions = Arrays.asList(WHATSAPP_PACKAGE_NAME);

    /**
     * A list of package names that should not be handled or considered by AppDetector
     */
    static final List<String> s_Exceptions = Arrays.asList(SYSTEM_UI_PACKAGE_NAME);

    private final WLServiceAppManager m_serviceAppManager;
    private List<IAppDetectorNotification> m_notifications = new ArrayList<>();

    // These variables map to PACKAGE names, not APPLICATION name
    private CharSequence m_currentApp;

    private final InputMethodManager m_inputMethodManager;

    /**
     * Reference to the application's context
     */
    private final Context m_context;
    private final String m_hostAppPackage;


    public AppDetector(WLServiceAppManager serviceAppManager, Context serviceContext) {
        m_serviceAppManager = serviceAppManager;
        m_currentApp = "";
        m_context = serviceContext;
        // Keeps only the part before the first colon, so "com.x:svc" becomes "com.x". A name
        // without a colon is kept whole.
        m_hostAppPackage = serviceContext.getPackageName().split(":")[0];
        m_inputMethodManager = (InputMethodManager) m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public void registerAppDetectorNotification(IAppDetectorNotification notification) {
        if (notification != null) {
            // Duplicates are ignored, so each listener gets one callback per notification.
            if (m_notifications.indexOf(notification) == -1) {
                m_notifications.add(notification);
            }
        }
    }

    public void unregisterAppDetectorNotification(IAppDetectorNotification notification) {
        if (notification != null) {
            m_notifications.remove(notification);
        }
    }

    public void onAccessibilityEvent(AccessibilityEvent event) {
        // TYPE_WINDOW_STATE_CHANGED fires when any app opens (pops to top)
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            CharSequence packageName = event.getPackageName();
            if (packageName != null) {
                MCSLogger.log(TAG, "onAccessibilityEvent: TYPE_WINDOW_STATE_CHANGED package=" + packageName + " type=...");

                // Check if this event is for a different app than the previous event package name
                if (!m_currentApp.equals(packageName)) {
                    String packageNameAsString = packageName.toString();
                    // Detect if Android keyboard activated
                    for( InputMethodInfo inputMethodInfo : m_inputMethodManager.getInputMethodList() )
                    {
                        if( packageNameAsString.equals(inputMethodInfo.getPackageName()) &&
                            !packageNameAsString.equals(m_context.getPackageName()) )
                        {
                            notifyListenersForOnKeyboardRequested();
                            return;
                        }
                    }

                    // Packages in the exception list are ignored
                    if (s_Exceptions.indexOf(packageNameAsString) != -1) {
                        // Returning here leaves m_currentApp unchanged, so returning to the
                        // previous app does not notify again.
                        return;
                    }

                    // If this events package is the host app, do not update current app
                    if (packageNameAsString.equals(m_hostAppPackage))
                        return;

                    // Listeners are notified before m_currentApp is updated.
                    notifyListenersForOnCurrentApplicationChanged(packageNameAsString, m_serviceAppManager.getAppInfoForId(packageNameAsString));

                    // Only packages that passed every filter become the current app, so system UI,
                    // keyboards and the host app never do.
                    m_currentApp = packageNameAsString;
                }
            }
            else {
                MCSLogger.log(TAG, "onAccessibilityEvent: TYPE_WINDOW_STATE_CHANGED no package");
            }
        }
        else if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
            // Detect if Android keyboard activated
            if( event.getClassName() != null && event.getClassName().toString().contains(EDIT_TEXT_CLASS_NAME))
                notifyListenersForOnKeyboardRequested();
        }
        else if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_FOCUSED) {
            // A focused text field also counts as a keyboard request
            if( event.getClassName() != null && (event.getClassName().toString().contains(EDIT_TEXT_CLASS_NAME) || event.getClassName().toString().contains(TEXT_VIEW_CLASS_NAME)))
                notifyListenersForOnKeyboardRequested();
        }
    }

    /**
     * Check if a given package name is a system app
     *
     * @param context {@link Context} that can access the PackageManager
     * @param pkgName Package name to check
     * @return true if pkgName is a system app, false otherwise.
     */
    static boolean isSystemApp(Context context, String pkgName) {
        // Packages in the system app exception list are never treated as system apps
        if( s_SystemAppExceptions.indexOf(pkgName) != -1 )
            return false;

        PackageManager pm = context.getPackageManager();
        ApplicationInfo info;
        try {
            // A package that is not installed counts as not a system app.
            info = pm.getApplicationInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
    * Checks if a given package is a launcher
    *
    * @param context Context calling function
    * @param packageName Name of the package to check
    * @return true  if the package is a launcher, false otherwise
    */
    static boolean isLauncherPackageName(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        PackageManager pm = context.getPackageManager();
        ResolveInfo res = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Only the package of the activity resolved for the HOME intent matches, so other
        // installed launchers return false.
        return res != null && res.activityInfo.packageName.equals(packageName);
    }
    
    //--------------------------------------------------------------------------------------------------
    // DriverDistraction Event Handlers
    //--------------------------------------------------------------------------------------------------

    public void onRestrictionLevelChanged(EDriverRestrictionLevel restrictionLevel) {
        // The flags are read again from DriverDistractionManager rather than derived from
        // restrictionLevel.
        notifyListenersForOnDriverDistractionFlagsChanged();
    }

    //--------------------------------------------------------------------------------------------------
    // Notifications
    //--------------------------------------------------------------------------------------------------

    private void notifyListenersForOnCurrentApplicationChanged(String packageName, WLServiceAppInfo appInfo) {
        for(IAppDetectorNotification notification : m_notifications) {
            notification.onCurrentApplicationChanged(packageName, appInfo);
        }
    }

    private void notifyListenersForOnDriverDistractionFlagsChanged() {
        DriverDistractionManager ddManager = DriverDistractionManager.getInstance();
        // WT_ANY with a null second argument asks for the restriction that applies to any widget
        // type.
        int restrictions = ddManager.getWidgetRestrictions(EWidgetType.WT_ANY, null).getRestrictionFlags();

        for(IAppDetectorNotification notification : m_notifications) {
            notification.onDriverDistractionFlagsChanged(restrictions);
        }
    }

    /**
     * Nothing is deduplicated here, so one tap can fire this several times, once for the click and
     * once for the focus.
     */
    private void notifyListenersForOnKeyboardRequested() {
        for(IAppDetectorNotification notification : m_notifications) {
            notification.onKeyboardRequested();
        }
    }
}
