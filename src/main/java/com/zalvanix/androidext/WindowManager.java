/*
 * Reaches Android's hidden window-manager internals through reflection to list the visible root
 * views of the app's windows, with one initialize method and matching getter per API-level path.
 * An initialize method must run before its getter, because the getters read the static fields it
 * sets and return an empty list while those are null. The level-16 path reads the mViews array of
 * the WindowManagerImpl inside the window service. The level-17 path reads mViews from the
 * WindowManagerGlobal singleton. The 18-and-up paths call that singleton's getViewRootNames and
 * getRootView methods. Exclusion messages from one getter pile up in a static list.
 */
package com.zalvanix.androidext;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.View;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class WindowManager
{
    //Messages collected when extended logging is enabled
    private static ArrayList<String> m_ExtendedLoggingEnabledLog = new ArrayList<String>();

    /**
     * Holds mViews from WindowManagerImpl for level 16 or from WindowManagerGlobal for level 17,
     * and is read against the instance of that same class.
     */
    private static Field m_fieldViews = null;

    private static android.view.WindowManager m_windowManager = null;
    private static Object m_windowManagerGlobal = null;

    private static Method m_getViewRootNames = null;
    private static Method m_getRootView = null;


    /**
     * Clears only the level-16/17 state, so those getters return empty lists afterwards. The
     * global instance and the two methods are kept, so the 18-and-up getters still work.
     */
    static public void makeFieldsNull()
    {
        m_fieldViews = null;
        m_windowManager = null;
    }

    /**
     * Returns true only when the window service's mWindowManager field holds a WindowManagerImpl;
     * otherwise nothing is stored. A missing class or field throws instead of returning false.
     */
    static public boolean initializeApiLevel16(Context context) throws Exception
    {
        boolean result = false;
        Class<?> windowManagerClsImpl = Class.forName("android.view.WindowManagerImpl");
        Object windowService = context.getSystemService(Context.WINDOW_SERVICE);
        if (null != windowService)
        {
            // getDeclaredField searches only the service object's own runtime class, not its
            // superclasses.
            Field mWindowManager = windowService.getClass().getDeclaredField("mWindowManager");
            mWindowManager.setAccessible(true);

            Object windowsMgr = mWindowManager.get(windowService);
            if (windowsMgr != null)
            {
                if (windowManagerClsImpl.isAssignableFrom(windowsMgr.getClass()))
                {
                    m_fieldViews = windowManagerClsImpl.getDeclaredField("mViews");
                    m_fieldViews.setAccessible(true);
                    m_windowManager = (android.view.WindowManager) windowsMgr;
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * When getInstance yields null, the null is still stored and false is returned with
     * m_fieldViews left as it was.
     */
    static public boolean initializeApiLevel17() throws Exception
    {
        Class<?> classWDG = Class.forName("android.view.WindowManagerGlobal");
        Method method = classWDG.getDeclaredMethod("getInstance");
        m_windowManagerGlobal = method.invoke(null);
        if ( m_windowManagerGlobal != null)
        {
            m_fieldViews = classWDG.getDeclaredField("mViews");
            m_fieldViews.setAccessible(true);
        }
        else
            return false;
        return true;
    }

    /**
     * Returns true whenever no reflection call throws, even if getInstance yields null; the
     * getters check for that null instead.
     */
    static public boolean initializeApiLevel18AndUp() throws Exception
    {
        Class<?> classWDG = Class.forName("android.view.WindowManagerGlobal");
        Method method = classWDG.getDeclaredMethod("getInstance");
        m_windowManagerGlobal = method.invoke(null);
        m_getViewRootNames = classWDG.getDeclaredMethod("getViewRootNames");
        m_getRootView = classWDG.getDeclaredMethod("getRootView", new Class[]{String.class});
        return true;
    }

    /**
     * displayId is not used here. Null entries, non-View entries and views that are not VISIBLE
     * are skipped; for example, an array of three views with one GONE yields two.
     */
    static public ArrayList<View> getRootViewsApiLevel16(int displayId) throws Exception
    {
        ArrayList<View> views = new  ArrayList<View>();
        View rootView = null;
        if ( m_windowManager != null && m_fieldViews != null )
        {
            Object viewsArr = m_fieldViews.get(m_windowManager);
            if ( null != viewsArr && viewsArr.getClass().isArray() )
            {
                int len = Array.getLength(viewsArr);
                for (int i = 0; i < len; i++)
                {
                    Object obj = Array.get(viewsArr, i);
                    if ( obj != null && (obj instanceof View) )
                    {
                        rootView = (View) obj;
                        if (rootView.getVisibility() == View.VISIBLE)
                        {
                            views.add(rootView);
                        }
                    }
                }
            }
        }
        return views;
    }

    /**
     * Works like the level-16 getter, but reads mViews from the global singleton instead of the
     * window manager implementation; displayId is again not used.
     */
    static public ArrayList<View> getRootViewsApiLevel17(int displayId) throws Exception
    {
        ArrayList<View> views = new  ArrayList<View>();
        View rootView = null;
        if ( m_windowManagerGlobal != null && m_fieldViews != null )
        {
            Object viewsArr = m_fieldViews.get(m_windowManagerGlobal);
            if ( null != viewsArr && viewsArr.getClass().isArray() )
            {
                int len = Array.getLength(viewsArr);
                for (int i = 0; i < len; i++)
                {
                    Object obj = Array.get(viewsArr, i);
                    if ( obj != null && (obj instanceof View) )
                    {
                        rootView = (View) obj;
                        if (rootView.getVisibility() == View.VISIBLE)
                        {
                            views.add(rootView);
                        }
                    }
                }
            }
        }
        return views;
    }

    /**
     * Each named root is resolved to a view, then kept only if it is non-null, on the requested
     * display, VISIBLE, and not backed by an Activity that is finishing, destroyed or changing
     * configurations.
     */
    @SuppressLint("NewApi")
    static public ArrayList<View> getRootViewsApiLevel18AndUp(int displayId, boolean enableMcsLogger) throws Exception
    {
        ArrayList<View> views = new  ArrayList<View>();

        if ( m_getViewRootNames != null && m_windowManagerGlobal != null &&
                m_getRootView != null )
        {
            String[] viewRootNames = (String[]) m_getViewRootNames.invoke(m_windowManagerGlobal);
            for(int i = 0; i < viewRootNames.length; i++)
            {
                String name = viewRootNames[i];

                View rootView = (View) m_getRootView.invoke(m_windowManagerGlobal, name);

                //displayId -1 accepts views on any display
                boolean ok = (displayId == -1);
                // A null root view is dropped even when displayId is -1.
                if ( rootView != null )
                {
                    if ( !ok )
                    {
                        Display disp = rootView.getDisplay();
                        // A view with no display is rejected whenever a specific display is asked
                        // for; for example, displayId 0 rejects a view on display 1.
                        ok = (disp != null && disp.getDisplayId() == displayId);
                    }
                    if (ok)
                    {
                        if ( rootView.getVisibility() == View.VISIBLE )
                        {
                            Context context = rootView.getContext();

                            boolean isFinishing = false;
                            boolean isDestroyed = false;
                            boolean isChangingConfigurations = false;
                            boolean shouldInclude = true;

                            // Views whose context is not an Activity are always kept once they
                            // pass the display and visibility checks.
                            if (context instanceof Activity)
                            {
                                Activity activity = (Activity) context;
                                isFinishing = activity.isFinishing();
                                // Activity.isDestroyed and View.getDisplay are API 17 calls, which
                                // the NewApi suppression above covers.
                                isDestroyed = activity.isDestroyed();
                                isChangingConfigurations = activity.isChangingConfigurations();

                                shouldInclude = !(isFinishing || isDestroyed || isChangingConfigurations);
                            }
                            if (shouldInclude)
                            {
                                views.add(rootView);
                            }
                            else if (enableMcsLogger)
                            {
                                StringBuilder sb = new StringBuilder();
                                sb.append("Excluding context isFinishing=").append(isFinishing).
                                        append(" isDestroyed=").append(isDestroyed).append(" isChangingConfigurations=").
                                        append(isChangingConfigurations);
                                // One message is added per excluded view on each call, and nothing
                                // in this class ever clears the list.
                                m_ExtendedLoggingEnabledLog.add(sb.toString());
                            }
                        }
                    }
                }
            }
        }
        return views;
    }

    /**
     * Applies the same null, display and visibility filters as the getter above, but skips the
     * Activity-state check and never logs.
     */
    @SuppressLint("NewApi")
    static public ArrayList<View> getRootViewsApiLevel18AndUpRootViewsMethod(int displayId) throws Exception
    {
        ArrayList<View> views = new  ArrayList<View>();

        if ( m_getViewRootNames != null && m_windowManagerGlobal != null &&
                m_getRootView != null )
        {
            String[] viewRootNames = (String[]) m_getViewRootNames.invoke(m_windowManagerGlobal);
            for(int i = 0; i < viewRootNames.length; i++)
            {
                String name = viewRootNames[i];

                View rootView = (View) m_getRootView.invoke(m_windowManagerGlobal, name);
                if ( rootView == null )
                    continue;

                //displayId -1 accepts views on any display
                boolean ok = (displayId == -1);
                if ( !ok )
                {
                    Display display = rootView.getDisplay();
                    ok = (display != null && (display.getDisplayId() == displayId) );
                }
                if (ok)
                {
                    if ( rootView.getVisibility() == View.VISIBLE )
                    {
                        views.add(rootView);
                    }
                }
            }
        }
        return views;
    }

    /**
     * Returns the live static list rather than a copy, so callers see later additions and can
     * change or clear it.
     */
    static public ArrayList<String> getMCSLoggerResults()
    {
        return m_ExtendedLoggingEnabledLog;
    }
}
