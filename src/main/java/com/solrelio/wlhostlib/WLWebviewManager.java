/*
 * Keeps one web view per opened app plus the home view, and picks the current one: the only view
 * that is drawn, gets touch, key and editor input, and is reported to the head unit with
 * SetCurrentAppCommand. URLs come in through openURL or switchToApp and are routed to mirroring,
 * client actions, native apps or a web view. Every page load ends in tryOpenUrl, which loads the
 * page and activates the view unless it loads in the background. App-list changes and backend
 * errors are posted to the main-looper handler before the home view is reloaded or given an error
 * page. Projection callbacks set the size that later views are set up with.
 */
package com.solrelio.wlhostlib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.solrelio.plugininterfaceslib.interfaces.EAppMode;
import com.solrelio.plugininterfaceslib.interfaces.EBackendError;
import com.solrelio.plugininterfaceslib.interfaces.IWLAppManagerNotification;
import com.solrelio.plugininterfaceslib.interfaces.IWLHomeAppNotification;
import com.solrelio.plugininterfaceslib.interfaces.IWLWebviewNotification;
import com.solrelio.plugininterfaceslib.interfaces.IWebviewWrapper;
import com.solrelio.weblink.core.commandhandling.SetCurrentAppCommand;
import com.solrelio.weblink.sdk.IWLCustomUIModeHandler;
import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.weblink.utils.AppUtils;
import com.solrelio.weblink.utils.WLUrlUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shows the web apps: one WLWebViewWrapper for the home page (which shows the system page while
 * the apps load or when they failed) and one for each opened app, kept by the WebviewModes. In
 * ui mode 2 the views live on a WebPresentation on the head unit's display, else they are drawn
 * off-screen for the head unit (IWLCustomUIModeHandler).
 */
public class WLWebviewManager implements IWLCustomUIModeHandler, IWLAppManagerNotification, IWLWebviewNotification
{
    public enum EWebAppError
    {
        cannot_load_app
    }

    private static final String HOME_APP_ID = "wlhome://";

    /**
     * Bound to the main looper, so the work that postSystemError and onAppsChanged post here runs
     * on the main thread.
     */
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private final WLAppManager m_appManager = WLHost.getInstance().getAppManager();
    private final WebviewFactory m_factory = new WebviewFactory();
    private final SystemWebAppManager m_systemWebApp = new SystemWebAppManager();
    /**
     * Index 0 is the default mode, which openApp gives to every new app view; the audio and offer
     * modes take a view only when the app's modes list their names.
     */
    private final WebviewMode[] m_modes = {
            new WebviewMode(EAppMode.DEFAULT_MODE_NAME, 2, false, false),
            new WebviewMode(EAppMode.AUDIO_NAME, 1, false, true),
            new WebviewMode(EAppMode.OFFER_NAME, 1, false, false) };
    /**
     * App views keyed by app ID; the home view is kept in m_homeWebview and is never put in this
     * map.
     */
    private final HashMap<String, WLWebViewWrapper> m_appWebviews = new HashMap<String, WLWebViewWrapper>();
    private final List<IWLHomeAppNotification> m_homeAppNotifications = new CopyOnWriteArrayList<IWLHomeAppNotification>();
    private final EnumMap<EWLWebviewConfigParamName, String> m_configParams = new EnumMap<EWLWebviewConfigParamName, String>(EWLWebviewConfigParamName.class);
    private WLWebViewWrapper m_homeWebview;
    /**
     * The view that is drawn and gets input and editor text; only activateWebview sets it, and
     * release and terminate clear it.
     */
    private WLWebViewWrapper m_currentWebview;
    /**
     * Set the first time the home view reports a mode start on the home page and never reset here,
     * so home-app listeners hear onHomeAppInitialized once.
     */
    private boolean m_isHomeAppInitialized;
    private FrameLayout m_rootView;
    private EditText m_editor;
    private Activity m_hostActivity;
    private WebPresentation m_presentation;
    private Bitmap m_splashScreen;
    /**
     * Size used to set up each new view; onProjectionStarted overwrites it, so views created
     * before projection starts are 800 by 480.
     */
    private int m_width = 800;
    private int m_height = 480;

    public WLWebviewManager()
    {
        m_appManager.registerNotification(this);
    }

    public Handler getHandler()
    {
        return m_handler;
    }

    public Context getContext()
    {
        return WLHost.getInstance().getApplication();
    }

    public int getRenderMode()
    {
        return WEBLINK.getInstance().getUiMode();
    }

    public FrameLayout getRootView()
    {
        return m_rootView;
    }

    /**
     * The views move onto the new root; those that waited for one are set up on it.
     */
    public void setRootView(FrameLayout rootView)
    {
        m_rootView = rootView;
        if (rootView == null)
            return;

        // Views that have no root view of their own are set up now at the current size; the rest
        // are moved onto the new root.
        for (WLWebViewWrapper webview : getWebviews())
        {
            if (webview.getRootView() == null)
                webview.onSetupView(m_width, m_height);
            else
                webview.setRootView(rootView);
        }
        // Called directly rather than through activateWebview, which returns early for the view
        // that is already current.
        if (m_currentWebview != null)
            m_currentWebview.onActivate();
    }

    /**
     * Returns a new list with the home view first, so terminate can release views while iterating
     * without walking the map that onWebviewReleased changes.
     */
    private List<WLWebViewWrapper> getWebviews()
    {
        List<WLWebViewWrapper> webviews = new ArrayList<WLWebViewWrapper>(m_appWebviews.values());
        if (m_homeWebview != null)
            webviews.add(0, m_homeWebview);

        return webviews;
    }

    public EditText getEditor()
    {
        return m_editor;
    }

    /**
     * The head unit's keys go to the editor, and its text to the current web view.
     */
    public void setTextEditor(EditText editor)
    {
        m_editor = editor;
        // Only afterTextChanged acts: it hands the whole editor text, not a delta, to whichever
        // view is current at that moment.
        editor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if (m_currentWebview != null)
                    m_currentWebview.onEditTextChanged(s.toString());
            }
        });
    }

    public String getHomePage()
    {
        return m_appManager.getHomePageUrl();
    }

    public WLWebViewWrapper getCurrentWebview()
    {
        return m_currentWebview;
    }

    private WLWebViewWrapper getHomeWebview()
    {
        // Created on first use; the home view is the only view this class registers itself with
        // for notifications.
        if (m_homeWebview == null)
        {
            m_homeWebview = createWebview(HOME_APP_ID);
            m_homeWebview.registerNotification(this);
        }
        return m_homeWebview;
    }

    /**
     * Takes a view from the factory, which onWebviewReleased hands views back to, and sets it up
     * at once at the current width and height.
     */
    private WLWebViewWrapper createWebview(String appID)
    {
        WLWebViewWrapper webview = m_factory.getWebview();
        // the plugins are chosen by the app ID when the view is set up
        webview.setAppID(appID);
        webview.onSetupView(m_width, m_height);
        return webview;
    }

    /**
     * The home page, or the system page while there is none.
     */
    private void showHome()
    {
        String homePage = getHomePage();
        WLWebViewWrapper home = getHomeWebview();
        if (homePage == null)
        {
            m_systemWebApp.setSystemView(home);
        }
        else
        {
            home.onGoneHome();
            // The third argument is true only when a view other than home is current, for example
            // when onAppsChanged reloads home while an app is in front.
            home.initForApp(null, homePage, m_currentWebview != null && m_currentWebview != home);
        }
    }

    private void showSystemError(EBackendError error)
    {
        // Error pages always go into the home view, whichever view is current.
        getHomeWebview().initForApp(null, m_systemWebApp.getSysUrlError(error), false);
    }

    /**
     * With a home page, it is reloaded and activated through tryOpenUrl; without one, the home
     * view is only activated and keeps the page it already shows.
     */
    public void goHome()
    {
        String homePage = getHomePage();
        WLWebViewWrapper home = getHomeWebview();
        if (homePage != null)
        {
            home.onGoneHome();
            tryOpenUrl(homePage, home, false);
        }
        else
        {
            activateWebview(home);
        }
    }

    public void activateWebview(WLWebViewWrapper webview)
    {
        // A null view or the current view is a no-op, so no deactivate and activate pair and no
        // repeated SetCurrentAppCommand is sent.
        if (webview == null || webview == m_currentWebview)
            return;

        // The field is switched before the callbacks run, so code called from onDeactivate or
        // onActivate already sees the new current view.
        WLWebViewWrapper previous = m_currentWebview;
        m_currentWebview = webview;
        if (previous != null)
            previous.onDeactivate();

        webview.onActivate();
        String appID = webview.getAppID();
        WEBLINK.getInstance().sendCommand(new SetCurrentAppCommand(appID != null && !appID.trim().isEmpty() ? appID : webview.getCurrentAppURLID(),
                                                                   webview.getCurrentAppParams()));
    }

    /**
     * Opens the URL as the head unit's current page would: the home page, a mirrored, client or
     * native app, a web app in its own view, or else a page in the given view.
     */
    public void openURL(String url, WLWebViewWrapper webview)
    {
        if (url == null)
            return;

        // Both lookups run before the branches; localUrl is used only when the URL belongs to a
        // known web app.
        AppInfo app = m_appManager.getAppInfo(url);
        String localUrl = m_appManager.getLocalURLForApp(url);

        // The branch order matters: a home URL wins even if an app matches it, and mirroring is
        // checked before native, so a mirrored app is never launched natively.
        if (url.startsWith(HOME_APP_ID))
        {
            goHome();
        }
        else if (url.startsWith("wlmirror://") || (app != null && app.isMirroredApp()))
        {
            String packageName = url.startsWith("wlmirror://") ? url.substring("wlmirror://".length()) : app.getStartUrl();
            WLHost.getInstance().getAppMirroringManager().startAppMirroring(app == null ? null : app.getId(), packageName);
        }
        else if (WLHost.getInstance().getClientActionRequestManager().isClientActionURI(url))
        {
            WLHost.getInstance().getClientActionRequestManager().requestLaunch(url, null);
        }
        else if (app != null && app.isNativeApp())
        {
            AppUtils.activateApp(app.getStartUrl(), getContext(), true);
        }
        else if (app != null)
        {
            openApp(app, localUrl != null ? localUrl : url);
        }
        else if (webview != null && !(WLUrlUtils.isNativeAppUrl(url) && AppUtils.activateApp(url, getContext(), true)))
        {
            tryOpenUrl(url, webview, false);
        }
    }

    /**
     * An app that is already open reuses its view. Otherwise a new view is created, stored under
     * the app's ID, added to its modes and loaded with initForApp, so it is not activated here.
     */
    private void openApp(AppInfo app, String url)
    {
        WLWebViewWrapper webview = m_appWebviews.get(app.getId());
        if (webview != null)
        {
            tryOpenUrl(url, webview, false);
            return;
        }

        webview = createWebview(app.getId());
        m_appWebviews.put(app.getId(), webview);
        for (WebviewMode mode : m_modes)
        {
            // A null modes list leaves the new view in the default mode only.
            if (mode == m_modes[0] || (app.getModes() != null && app.getModes().contains(mode.getName())))
                mode.addWebview(webview);
        }
        webview.initForApp(app, url, false);
    }

    /**
     * The app's agent string is passed when the view has an app, and null otherwise; a background
     * load skips activation, so the current view stays in front.
     */
    public void tryOpenUrl(String url, WLWebViewWrapper webview, boolean isInBackground)
    {
        AppInfo app = webview.getAppInfo();
        webview.openUrl(url, app == null ? null : app.getAgentString());
        webview.setIsInBackround(isInBackground);
        if (!isInBackground)
            activateWebview(webview);
    }

    /**
     * An app by its ID or URL, with the parameters added to its start page.
     */
    public void switchToApp(String appIdOrUrl, String params)
    {
        // The argument is used as a URL unless an app has exactly that ID, in which case that
        // app's start page is used; for ID news with params ?a=1, news's start page followed by
        // ?a=1 is opened.
        String url = appIdOrUrl;
        for (AppInfo app : m_appManager.getApplications())
        {
            if (appIdOrUrl.equals(app.getId()))
                url = m_appManager.getStartPage(app);
        }
        openURL(params == null ? url : url + params, m_currentWebview);
    }

    /**
     * Runs only in the current view; with no current view the script is dropped.
     */
    public void executteJS(String js)
    {
        if (m_currentWebview != null)
            m_currentWebview.sendJSCommand(js);
    }

    /**
     * The view shows the error page set as ERR_WEBAPP_URI, else the system page's error.
     */
    public void onWebviewError(WLWebViewWrapper webview, EWebAppError error)
    {
        // With ERR_WEBAPP_URI set to err.html, the URL is err.html?error=cannot_load_app, the enum
        // constant's name. A view that is not current loads the page in the background and is not
        // brought to the front.
        String errorPage = m_configParams.get(EWLWebviewConfigParamName.ERR_WEBAPP_URI);
        String url = errorPage != null ? errorPage + "?error=" + error : m_systemWebApp.getSysUrlError(EBackendError.UNSPECIFIED_ERROR);
        tryOpenUrl(url, webview, webview != m_currentWebview);
    }

    /**
     * Detaches the view's frame from its parent, drops the view from the app map and returns it to
     * the factory; the mode argument is not read here.
     */
    void onWebviewReleased(WLWebViewWrapper webview, WebviewMode mode, boolean isTerminating)
    {
        webview.onViewReleased();
        // Removed by value, because no app ID is passed in; for the home view, which is not in the
        // map, this does nothing.
        m_appWebviews.values().remove(webview);
        FrameLayout frame = webview.getRootView();
        if (frame != null && frame.getParent() instanceof ViewGroup)
            ((ViewGroup) frame.getParent()).removeView(frame);

        m_factory.releaseWebview(webview);
        // The field is cleared before goHome so activateWebview does not call onDeactivate on the
        // released view; when terminating, home is not reopened.
        if (webview == m_currentWebview && !isTerminating)
        {
            m_currentWebview = null;
            goHome();
        }
    }

    public void registerNotificationHomeApp(IWLHomeAppNotification notification)
    {
        m_homeAppNotifications.add(notification);
    }

    /**
     * The home view is shown on the first host activity; later activities only replace the stored
     * reference, which is used as the presentation's context.
     */
    public void onHostActivityCreate(Activity activity)
    {
        m_hostActivity = activity;
        if (m_homeWebview == null)
            showHome();
    }

    public void onHostActivityDestroy()
    {
        // The presentation is dismissed together with the activity; a later onProjectionStarted
        // builds a new one.
        m_hostActivity = null;
        onProjectionStopped();
    }

    public void terminate()
    {
        // Unregisters first so app-list notifications do not reload views while they are released;
        // every view, home included, is released with isTerminating true, so none of them triggers
        // goHome.
        m_appManager.unregisterNotification(this);
        onProjectionStopped();
        for (WLWebViewWrapper webview : getWebviews())
            onWebviewReleased(webview, null, true);

        m_homeWebview = null;
        m_currentWebview = null;
    }

    public void onHostAppTooOld()
    {
        postSystemError(EBackendError.HOST_NEEDS_UPDATE_ANDROID);
    }

    public void onIdentityNotReceived()
    {
        postSystemError(EBackendError.NO_IDENTITY_DETECTED);
    }

    /**
     * The error page is always loaded from the main-looper handler, on whatever thread the error
     * is reported.
     */
    private void postSystemError(final EBackendError error)
    {
        m_handler.post(new Runnable() {
            @Override
            public void run()
            {
                showSystemError(error);
            }
        });
    }

    public void setSkinID(String skinID)
    {
        m_systemWebApp.setSkinID(skinID);
    }

    public void setSplashScreenBitmap(Bitmap bitmap)
    {
        m_splashScreen = bitmap;
    }

    public void setConfigParamString(EWLWebviewConfigParamName name, String value)
    {
        // Every value is stored for lookup, for example ERR_WEBAPP_URI by onWebviewError;
        // SYSTEM_WEBAPP_URI is also passed to the system page.
        m_configParams.put(name, value);
        if (name == EWLWebviewConfigParamName.SYSTEM_WEBAPP_URI)
            m_systemWebApp.setSysWebAppUri(value);
    }

    // IWLAppManagerNotification

    @Override
    public void onAppsStartedLoading()
    {
    }

    @Override
    public void onAppDownloadProgress(double progress, int index, int total)
    {
    }

    @Override
    public void onAppsWillChange(boolean needHomeRestart)
    {
    }

    @Override
    public void onAppsAvaialble()
    {
        // Passes true, but onAppsChanged does not read the flag.
        onAppsChanged(true);
    }

    @Override
    public void onAppsChanged(boolean needHomeRestart)
    {
        m_handler.post(new Runnable() {
            @Override
            public void run()
            {
                // Checked when the runnable runs, not when it is posted; home is reloaded only
                // while apps are available, and otherwise the page already shown stays.
                if (m_appManager.areAppsAvaialble())
                    showHome();
            }
        });
    }

    @Override
    public void onAppsFinishedLoading()
    {
    }

    /**
     * Without apps to show, the system page shows the error.
     */
    @Override
    public void onAppsFailedLoading(EBackendError error)
    {
        // When apps are still available from an earlier load, the failure is not shown and the
        // views stay as they are.
        if (!m_appManager.areAppsAvaialble())
            postSystemError(error);
    }

    @Override
    public void onUninstalledNativeAppLaunchRequested(String appId, String appName, String installLocation)
    {
    }

    // IWLWebviewNotification of the home view

    @Override
    public void onAppModeStarted(IWebviewWrapper sender, String mode)
    {
        // Both URLs go through normalizeUrl before they are compared, a null home page never
        // matches, and the mode argument is not read.
        String homePage = WLUrlUtils.normalizeUrl(getHomePage());
        if (!m_isHomeAppInitialized && homePage != null && homePage.equals(WLUrlUtils.normalizeUrl(sender.getUrl())))
        {
            m_isHomeAppInitialized = true;
            for (IWLHomeAppNotification notification : m_homeAppNotifications)
                notification.onHomeAppInitialized();
        }
    }

    @Override
    public void onActivated(IWebviewWrapper sender)
    {
    }

    @Override
    public void onDeactivated(IWebviewWrapper sender)
    {
    }

    @Override
    public void onViewReleased(IWebviewWrapper sender)
    {
    }

    // IWLCustomUIModeHandler

    @Override
    public void onProjectionStarted(int uiMode, Display display, int width, int height)
    {
        // Stored first, so views created from now on use the projection's size; views that are
        // already set up are not resized here.
        m_width = width;
        m_height = height;
        // A presentation is built only in ui mode 2 with a display, and only when none exists; the
        // host activity is used as its context when there is one, otherwise the application.
        if (uiMode == 2 && display != null && m_presentation == null)
        {
            m_presentation = new WebPresentation(m_hostActivity != null ? m_hostActivity : getContext(), display);
            m_presentation.show();
        }
    }

    @Override
    public void onProjectionStopped()
    {
        if (m_presentation != null)
        {
            m_presentation.dismiss();
            m_presentation = null;
        }
    }

    /**
     * The current view, or the splash screen while it has nothing to show.
     */
    @Override
    public boolean onDraw(Canvas canvas)
    {
        // The current view draws first; if it reports that it drew nothing, the splash screen is
        // stretched over the whole canvas, and false tells the caller that nothing was drawn.
        if (m_currentWebview != null && m_currentWebview.onRenderContents(canvas))
            return true;

        if (m_splashScreen == null)
            return false;

        canvas.drawBitmap(m_splashScreen, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
        return true;
    }

    @Override
    public boolean onInputEvent(InputEvent event)
    {
        // While a view is current every event is reported as handled, including types other than
        // touch and key, which are dropped.
        if (m_currentWebview == null)
            return false;

        if (event instanceof MotionEvent)
            m_currentWebview.onTouchEvent((MotionEvent) event, null);
        else if (event instanceof KeyEvent)
            m_currentWebview.onKeyEvent((KeyEvent) event, null);

        return true;
    }

    @Override
    public void onKeyboardStateChanged(boolean shown)
    {
        if (m_currentWebview != null)
            m_currentWebview.onKeyboardStateChanged(shown);
    }
}
