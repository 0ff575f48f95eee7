/*
 * Static Android helpers: checking and launching another app from a URI or package name, deriving
 * an app identifier, posting work to the main thread, reading the current process name, comparing
 * dotted version strings, and checking a component against a colon-separated secure setting.
 * activateApp ties the launch helpers together: it tries an ACTION_VIEW intent for the string
 * first and falls back to the package's launch intent. The cached PackageManager, ApplicationInfo
 * and main-thread Handler are static, so every caller in the process shares them.
 */
package com.solrelio.weblink.utils;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.solrelio.mcs.logger.MCSLogger;

import java.util.List;

public class AppUtils
{
    private static final String TAG = "AppUtils";
    private static Handler m_handler;
    
    /**
     * Returns true when at least one activity resolves an ACTION_VIEW intent for the parsed URI. A
     * null or empty string returns false without touching the context.
     */
    public static boolean canActivateApp(String uri, Context context)
    {
        boolean canBeActivated = false;
        if (uri != null && !uri.isEmpty()) {        
            PackageManager packageManager = context.getPackageManager();
            Intent testIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            List list = packageManager.queryIntentActivities(testIntent, 0);
            if (list.size() > 0) {
                canBeActivated = true;
            }
        }
        
        return canBeActivated;
    }
    
    public static boolean canLaunchApp(String packageName, Context context){
        boolean canBeLaunched = false;
        if (packageName != null && !packageName.isEmpty()) {
            PackageManager packageManager = context.getPackageManager();
            Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
            if (launchIntent == null && packageName.endsWith("://")) {// try to remove the :// at the end
                launchIntent = packageManager.getLaunchIntentForPackage(packageName.substring(0, packageName.length() - 3));
            }
            if (launchIntent != null) {
                canBeLaunched = true;
            }
        }
        
        return canBeLaunched;
    }
    
    /**
     * Returns false for a null context or name. Otherwise the result is false only when no
     * activity could be started or startActivity threw.
     */
    public static boolean activateApp(String packageName, Context context, boolean bNewTask){
        MCSLogger.log(MCSLogger.eDebug, "AppUtils", "activateApp: " + packageName);
        
        boolean result = true;
        
        if (context == null || packageName == null)
        {
            return false;
        }
        //first check if the package corresponds to
        //the launch intent (only the package is relevant for the intent and not the action)
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        
        //if we don't have app under this package let's check if we received expanded app id
        if(launchIntent == null && packageName.contains("://"))
        {
            //take the part of the app id before the "://" mark
            int indexOfDots = packageName.indexOf("://");
            //try to get the app id without custom uri 
            launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName.substring(0, indexOfDots));
        }
        
        // The ACTION_VIEW check picks the branch. The launchIntent resolved above, with everything
        // from the first "://" cut off, is only used in the fallback branch.
        boolean intentVerified = canActivateApp(packageName, context);
        
        if (intentVerified) {
            Uri myUri = Uri.parse(packageName);
            Intent myIntent = new Intent(Intent.ACTION_VIEW, myUri); 
            
            // FLAG_ACTIVITY_NEW_TASK is required by Android when starting an activity from a
            // non-Activity context, so callers in a service or application context must pass
            // bNewTask as true.
            int flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION;
            if (bNewTask) {
                flags |= Intent.FLAG_ACTIVITY_NEW_TASK;
            }
            myIntent.setFlags(flags);
            
            try {
                context.startActivity(myIntent);
                MCSLogger.log(MCSLogger.eDebug, "AppUtils", "activateApp: Application started - " + packageName);
            } 
            catch (Exception e)
            {
                MCSLogger.log(MCSLogger.eError, "AppUtils", "Failed to activate " + packageName, e);
                result = false;
            }
        } 
        else 
        {
            if (canLaunchApp(packageName, context)) 
            {
                int flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION;
                if (bNewTask)
                {
                    flags |= Intent.FLAG_ACTIVITY_NEW_TASK;
                }
                
                // launchIntent here is the one looked up at the top of the method. canLaunchApp
                // repeats the lookup with its own trailing-"://" handling.
                launchIntent.setFlags(flags);
                try 
                {
                    context.startActivity(launchIntent);
                    MCSLogger.log(MCSLogger.eDebug, "AppUtils", "activateApp: Application started - " + packageName);
                } 
                catch (Exception e)
                {
                    MCSLogger.log(MCSLogger.eError, "AppUtils", "Failed to activate " + packageName, e);
                    result = false;
                }
            } 
            else
            {
                Toast.makeText(context, "Application unavailable - " + packageName, Toast.LENGTH_LONG).show();
                MCSLogger.log(MCSLogger.eError, "AppUtils", "activateApp: Application unavailable - " + packageName);
                result = false;
            }
        }
        
        return result;
    }
    
    /**
     * These fields cache the PackageManager and ApplicationInfo from the last getAppPackageID
     * call. They are reloaded when a different PackageManager instance is passed (compared by
     * reference) or when no info is cached.
     */
    private static PackageManager m_packageManager;
    private static ApplicationInfo m_applicationInfo;
    /**
     * Returns the ApplicationInfo.className (the app's declared Application subclass) when one is
     * set, and otherwise the package name. A NameNotFoundException is swallowed, so the package
     * name from the context is still available.
     */
    public static String getAppPackageID(Context abaltaContext)
    {
        String packageName = null;
        
        try
        {
            // get the name of the package from the ApplicationInfo object
            packageName = abaltaContext.getApplicationInfo().packageName;
            
            // check if we can reused the cached data
            PackageManager packageManager = abaltaContext.getPackageManager();
            if (packageManager != m_packageManager || m_applicationInfo == null)
            {
                m_packageManager = packageManager;
                
                // get new ApplicationInfo object from the PackageManager
                m_applicationInfo = m_packageManager.getApplicationInfo(packageName, 0);
            }
        } catch (PackageManager.NameNotFoundException e)
        {
            ;
        }
        
        if (m_applicationInfo != null)
        {
            // get the proper appID (application class name)
            String activityName = m_applicationInfo.className;
            if (activityName != null)
            {
                packageName = activityName;
            }
        }
        
        
        return packageName;
    }
    
    public static String getServiceAppID(Context abaltaContext)
    {
        // Appends the current process id to the app identifier, for example
        // "com.example.MyApp_4312", so each process gets its own identifier.
        return getAppPackageID(abaltaContext) + "_" + Integer.toString(android.os.Process.myPid()); 
    }    
    
    /**
     * The main-looper Handler is created once under the class lock and posted to outside it. The
     * action always runs later through the queue, even when the caller is already on the main
     * thread.
     */
    public static void runOnUiThread(Runnable action)
    {
        Handler handler;
        synchronized(AppUtils.class)
        {
            if (m_handler == null)
            {
                m_handler = new Handler(Looper.getMainLooper());
            }
            handler = m_handler;
        }
        
        handler.post(action);
    }
    
    /**
     * Android names processes declared with a private process attribute "package:suffix". If the
     * pid is not found, the name is "" and the result is false.
     */
    public static boolean isService(Context localContext)
    {
        String processName = getCurrentProcName(localContext);
        return processName.contains(":");
    }
    
    /**
     * Scans the running processes for the entry whose pid matches this process. Returns "" when
     * none matches.
     */
    public static String getCurrentProcName(Context context)
    {
        // Get current process name
        int pid = android.os.Process.myPid();
        String currentProcessName = "";
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses())
        {
            if (processInfo.pid == pid)
            {
                currentProcessName = processInfo.processName;
                break;
            }
        }
        
        return currentProcessName;
    }
    
    // Waze versions starting from WAZE_MIN_NOTSUPORTED_VERSIONNAME are not supported
    private final static String WAZE_PACKAGENAME = "com.waze";
    /**
     * The bound is inclusive and compared part by part as integers. "4.51" and "4.60" are
     * unsupported, while "4.50" and "4.6" are supported because 6 < 51.
     */
    private final static String WAZE_MIN_NOTSUPORTED_VERSIONNAME = "4.51";
    
    /**
     * A missing package leaves the result true; only an installed version at or above the bound
     * makes it false.
     */
    public static boolean isWazeSupported(Context context) {
        boolean isSupported = true;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(WAZE_PACKAGENAME, 0);
            if (compareAppVersionNames(pi.versionName, WAZE_MIN_NOTSUPORTED_VERSIONNAME) >= 0) {
                isSupported = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            MCSLogger.log(TAG, "Waze app is not found on the phone application list.");
        }
        return isSupported;
    }
    
    /**
     * Integer.compare needs API level 19, which is what the annotation declares.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static int compareAppVersionNames(String version1, String version2) throws NullPointerException {

        if ((version1 == null) || (version2 == null)) {
            throw new NullPointerException("Version string is null.");
        }
               
        String[] thisParts = version1.split("\\.");
        String[] thatParts = version2.split("\\.");
        int length = Math.min(thisParts.length, thatParts.length);
        
        for (int i = 0; i < length; i++) {
            int thisPart = Integer.parseInt(thisParts[i]);
            int thatPart = Integer.parseInt(thatParts[i]);
            int result = Integer.compare(thisPart, thatPart);
            
            if (result != 0) {
                return result;
            }
        }

        return Integer.compare(thisParts.length, thatParts.length);
    }
    
    /**
     * Builds the component for this package plus cls and looks for an equal entry in the
     * colon-separated list stored under the given Settings.Secure key. A missing setting returns
     * false, and entries that ComponentName cannot parse are skipped.
     */
    public static boolean isServiceEnabled(Context context, Class<?> cls, String setting) 
    {
        ComponentName expectedComponentName = new ComponentName(context, cls);
        String enabledServicesSetting = Settings.Secure.getString(context.getContentResolver(), setting);
        
        if (enabledServicesSetting == null) 
        {
            return false;
        }
        
        TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
        colonSplitter.setString(enabledServicesSetting);
        
        while (colonSplitter.hasNext()) 
        {
            String componentNameString = colonSplitter.next();
            ComponentName enabledService = ComponentName.unflattenFromString(componentNameString);
           
            if (enabledService != null && enabledService.equals(expectedComponentName))
            {
                return true;
            }
        }
        
        return false;
    }    
}
