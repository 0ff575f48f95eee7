/*
 * Places native map views behind WebViews and gives each WebView its own JavaScript bridge. init
 * must run first to create the wrapper-to-bridge map; onWebviewCreated then adds a NavServices_JS
 * for each WebView, and onWebviewDestroyed or terminate end them. Map views go into the WebView's
 * parent at the WebView's own index, so they are drawn before, and therefore under, the WebView.
 * Those methods need the WebView to have a ViewGroup parent.
 */
package com.solrelio.mapsplugin;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.solrelio.mapsplugin.common.IMapView;
import com.solrelio.mapsplugin.javascript_bridge.NavServices_JS;
import com.solrelio.plugininterfaceslib.interfaces.IJavascriptProvider;
import com.solrelio.plugininterfaceslib.interfaces.IPlugin;
import com.solrelio.plugininterfaceslib.interfaces.IWebviewWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapsPlugin implements IPlugin, IJavascriptProvider
{
    private final static String PLUGIN_ID = "com.solrelio.wlhost.mapsplugin";

    /*
    The keys are IWebviewWrapper. These represent the WebViews which use this plugin.
    The value of map represent the JavaScript bridge object.
     */
    private Map<IWebviewWrapper, NavServices_JS> m_navServices;

    public MapsPlugin(Context context)
    {

    }

    @Override
    public String getPluginID()
    {
        return PLUGIN_ID;
    }

    @Override
    public void init()
    {
        m_navServices = new HashMap<>();
    }

    @Override
    public void terminate()
    {
        // Bridges are ended first and the map is cleared last, because the second loop still walks
        // its keys.
        for(NavServices_JS navServices : m_navServices.values()) {
            navServices.terminate();
        }

        for(IWebviewWrapper webView : m_navServices.keySet()) {
            removeMapViews((ViewGroup) webView.getWebView());
        }

        m_navServices.clear();
    }

    /**
     * Matches are collected first and removed in a second pass, because removing inside the index
     * loop would shift later children down and skip the one right after each removal.
     */
    private void removeMapViews(ViewGroup webView)
    {
        ViewGroup parent = (ViewGroup)webView.getParent();
        List<View> dirtyViews = new ArrayList<>();

        for (int i = 0; i < parent.getChildCount(); i++)
        {
            View view = parent.getChildAt(i);
            if(view.getTag() == this)
                dirtyViews.add(view);
        }

        for (View view : dirtyViews)
        {
            parent.removeView(view);
            view.setTag(null);
            view.setVisibility(View.GONE);
        }
        dirtyViews.clear();
    }

    @Override
    public void onWebviewPrepared(IWebviewWrapper webviewWrapper)
    {

    }

    @Override
    public void onWebviewCreated(IWebviewWrapper webviewWrapper)
    {
        // The bridge is stored before its interfaces are registered; a second call for the same
        // wrapper replaces the stored bridge.
        NavServices_JS navServices = new NavServices_JS(this);
        m_navServices.put(webviewWrapper, navServices);
        navServices.registerJSInterfaces(webviewWrapper);
    }

    @Override
    public void onWebviewDestroyed(IWebviewWrapper webviewWrapper)
    {
        NavServices_JS navServices = m_navServices.get(webviewWrapper);
        if(navServices != null) {
            m_navServices.remove(webviewWrapper);
            navServices.terminate();
        }
    }

    @Override
    public int getRequiredDelayAfterActivation(IWebviewWrapper webviewWrapper)
    {
        return 0;
    }

    @Override
    public boolean isPermissionRequired()
    {
        return false;
    }

    public void addMap(WebView webView, IMapView map)
    {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        ViewGroup parent = (ViewGroup) webView.getParent();

        // Inserting at the WebView's index pushes the WebView up one slot: with the WebView at 0,
        // the map takes 0 and the WebView moves to 1.
        int index = parent.indexOfChild(webView);
        // Add the new view to the parent:
        parent.addView(map.getView(), index, params);

        map.setIsShow(true);
    }

    public void showHideMap(boolean isShow, WebView webView, IMapView map)
    {
        // From Android O on, a hidden map stays attached and only turns invisible; older versions
        // detach it on hide and attach it again on show.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            showHideMapAndroidBelowO(isShow, webView, map);
        else
        {
            ViewGroup parent = (ViewGroup) webView.getParent();

            if (isShow)
            {
                ViewGroup.LayoutParams params = map.getView().getLayoutParams();
                // Remove the map from the parent (if it happens to be added:
                parent.removeView(map.getView());
                // The index is read after the removal: with the map at 0 and the WebView at 1,
                // removing the map moves the WebView to 0, and the map is re-added at 0, still
                // under it.
                int index = parent.indexOfChild(webView);
                // Re-Add the map to the parent:
                parent.addView(map.getView(), index, params);
            }

            map.setIsShow(isShow);
            map.getView().setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void showHideMapAndroidBelowO(boolean isShow, WebView webView, IMapView map)
    {
        ViewGroup parent = (ViewGroup) webView.getParent();

        if (isShow)
        {
            ViewGroup.LayoutParams params = map.getView().getLayoutParams();
            int position = parent.indexOfChild(webView);

            int pos = parent.indexOfChild(map.getView());
            // Adding only when the map is absent avoids adding a view that already has a parent,
            // which would throw on repeated show calls.
            if (pos == -1)
            {
                parent.addView(map.getView(), position, params);
            }
        }
        else
        {
            parent.removeView(map.getView());
        }

        map.setIsShow(isShow);
        map.getView().setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
    }
}
