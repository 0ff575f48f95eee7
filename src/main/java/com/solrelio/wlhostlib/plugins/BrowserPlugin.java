/*
 * Lets a host page open extra WebViews over its own view and drive them from JavaScript, but only
 * when getUiMode() returns 2. init registers an image-server handler that serves PNG snapshots
 * from the app cache directory. onWebviewCreated attaches a JavascriptProviderHelper to each host
 * view under the name "WebLinkHostBrowser", and onWebviewPrepared injects the browser script into
 * that view. The helper's bridge methods hand out browser IDs at once and post the view work to
 * one shared handler, which creates, shows, loads, reloads and scrolls the nested views. Status,
 * page-history and scroll events go back to the host page as JavaScript callbacks, and snapshot
 * files are returned as URLs under BROWSER_START_URL.
 */
package com.solrelio.wlhostlib.plugins;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.solrelio.mcs.http.HttpUtils;
import com.solrelio.mcs.http.IHttpLayer;
import com.solrelio.mcs.http.IRequestHandler;
import com.solrelio.mcs.http.Request;
import com.solrelio.mcs.http.Response;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.plugininterfaceslib.interfaces.IJavascriptProvider;
import com.solrelio.plugininterfaceslib.interfaces.IPlugin;
import com.solrelio.plugininterfaceslib.interfaces.IWebviewWrapper;
import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.wlhostlib.R;
import com.solrelio.wlhostlib.WLHost;
import com.solrelio.wlhostlib.WLHostHandle;
import com.solrelio.wlhostlib.WLHostUtils;
import com.solrelio.wlhostlib.WLJSCallbackRunner;
import com.solrelio.wlhostlib.WLWebViewWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This plugin allows creating and controlling browser instances. All the commands are issued
 * through Javascript injection.
 */
public class BrowserPlugin implements IPlugin, IJavascriptProvider
{
    /**
     * State for one nested browser: its ID, the host-page callback names given to
     * createBrowserWebView, and its WebView. The wrapper is filled in later by setupWebView.
     */
    private class WebViewInfo
    {
        final int m_browserID;
        String m_lastUri = null;
        final String m_statusCallback;
        final String m_pageHistoryCallback;
        final WebView m_webView;

        /**
         * Stays null until setupWebView wraps the view. The plugins let through by filterOutPlugin
         * receive this wrapper.
         */
        IWebviewWrapper m_webviewWrapper = null;

        WebViewInfo(int browserID, String statusCallback, String pageHistoryCallback, WebView webView)
        {
            m_browserID = browserID;
            m_statusCallback = statusCallback;
            m_pageHistoryCallback = pageHistoryCallback;
            m_webView = webView;
        }
    }

    /**
     * The host handle is not kept. All state is built later, in init and in the per-view
     * callbacks.
     */
    public BrowserPlugin(WLHostHandle host)
    {
    }

    private final static String PLUGIN_ID = "com.solrelio.wlhost.BrowserPlugin";



    private static final String TAG = "BrowserPlugin";

    @Override
    public String getPluginID()
    {
        return PLUGIN_ID;
    }

    @Override
    public boolean isPermissionRequired()
    {
        // this plugin does not require permission
        return false;
    }

    @Override
    public int getRequiredDelayAfterActivation(IWebviewWrapper viewWrapper)
    {
        // no delay
        return 0;
    }

    private static final String BROWSER_ROOT_DIR = "/wlbrowserplugin";
    /**
     * Prefix of every snapshot URL returned by getBrowserImage. deleteImage ignores URLs that do
     * not start with it.
     */
    private static final String BROWSER_START_URL = WLMediaController.WEB_SERVER_URL + BROWSER_ROOT_DIR;

    /**
     * Snapshots are both written to and served from this directory, so the writer and the server
     * must agree on it.
     */
    private String getPersistentStoragePath()
    {
        return WEBLINK.getInstance().getContext().getCacheDir().getAbsolutePath();
    }

    @Override
    public void init() {
        final ImageServer imageServer = ImageServer.getInstance();

        // A failed init is only logged, and the request handler below is still added.
        boolean initResult = imageServer.init();
        if (!initResult)
        {
            MCSLogger.log(
                    MCSLogger.ELogType.eError, TAG, "Cannot initialize the image server");
        }

        imageServer.addRequestHandler(new IRequestHandler() {
            @Override
            public boolean canProcess(Request request)
            {
                // Claims every request URL that begins with "/wlbrowserplugin" and leaves all
                // other URLs alone.
                if(request.getUrl().startsWith(BROWSER_ROOT_DIR))
                {
                    return true;
                }

                return false;
            }

            @Override
            public Response processRequest(Request request, int connectionID)
            {
                Response response = null;

                try
                {
                    // Worked example: "/wlbrowserplugin/browser_0_picture_1.png" splits into "",
                    // "wlbrowserplugin" and "browser_0_picture_1.png". Removing "/" + parts[1]
                    // leaves "/browser_0_picture_1.png", which is appended to the cache path.
                    String completeURL = URLDecoder.decode(HttpUtils.extractUrlPath(request.getUrl()), "UTF-8");
                    String[] parts = completeURL.split("/");

                    String relativePath = completeURL.replace("/"  + parts[1], "");
                    String fullPath = getPersistentStoragePath() + relativePath;

                    File file = new File(fullPath);

                    // serve only files that lie inside the storage directory
                    String rootPath = new File(getPersistentStoragePath()).getCanonicalPath() + File.separator;

                    byte[] data = null;

                    // Canonical paths resolve ".." and links. A request for
                    // "/wlbrowserplugin/../x" therefore ends outside rootPath and gets no data.
                    // The trailing separator on rootPath stops a sibling directory whose name
                    // merely starts with the cache name from passing the prefix test.
                    if (file.exists() && !file.isDirectory() && file.getCanonicalPath().startsWith(rootPath))
                    {
                        data = read(file);
                    }

                    // A missing file, a directory or a path outside the root leaves the response
                    // null. Every served file is labelled image/png and may be read from any
                    // origin.
                    if (data != null)
                    {
                        response = new Response("OK", 200, null, data, true);
                        response.addHeaderField("Access-Control-Allow-Origin", "*");
                        response.addHeaderField("Content-Type", "image/png");
                    }
                }
                catch(Exception ex)
                {
                    // Any failure, including a bad percent-encoding or a read error, is logged and
                    // the method returns null.
                    MCSLogger.log("BrowserPlugin", "Error loading file in memory in processRequest()", ex);
                }

                return response;
            }

            @Override
            public void setHttpParams(IHttpLayer iHttpLayer)
            {

            }

            @Override
            public Response getAdditionalResponseData(int connectionID)
            {
                return null;
            }

            @Override
            public boolean interruptProcessing()
            {
                return false;
            }
        });
    }


    /**
     * Reads the whole file into one array sized from file.length(). For an empty file the array
     * has length zero, read returns 0 rather than -1, and an empty array is returned.
     */
    byte[] read(File file) throws IOException
    {
        byte[] buffer = new byte[(int) file.length()];
        InputStream ios = null;

        try
        {
            ios = new FileInputStream(file);
            if (ios.read(buffer) == -1)
            {
                throw new IOException(
                        "EOF reached while trying to read the whole file");
            }
        }
        finally
        {
            // Close errors are swallowed so they cannot replace the read result or the exception
            // already thrown.
            try
            {
                if (ios != null)
                {
                    ios.close();
                }
            }
            catch (IOException e)
            {
            }
        }

        return buffer;
    }

    @Override
    public void terminate()
    {
        // Empties the map, so later onWebviewPrepared calls find no helper, log an error and do
        // nothing.
        m_viewsMap.clear();
    }

    @Override
    public void onWebviewPrepared(IWebviewWrapper viewWrapper) {
        // A helper exists only if onWebviewCreated ran for this wrapper while UI mode 2 was
        // active.
        JavascriptProviderHelper helper = m_viewsMap.get(viewWrapper);
        if(helper == null)
        {
            MCSLogger.log(MCSLogger.eError, "BrowserPlugin", "onWebviewCreated() not called!");
            return;
        }

        helper.onWebviewPrepared();
    }

    @Override
    public void onWebviewDestroyed(IWebviewWrapper viewWrapper) {
        // Removing and terminating the helper detaches its UI handler and clears its wrapper, so
        // any posted callbacks that run later return early.
        JavascriptProviderHelper helper = m_viewsMap.remove(viewWrapper);
        if(helper != null)
        {
            helper.terminate();
        }
    }

    @Override
    public void onWebviewCreated(IWebviewWrapper viewWrapper)
    {
        // Helpers are made only when getUiMode() returns 2. A wrapper that already has a helper
        // keeps it, so repeated calls do not register the interface twice.
        if(WEBLINK.getInstance().getUiMode() == 2)
        {
            JavascriptProviderHelper helper = m_viewsMap.get(viewWrapper);
            if (helper == null)
            {
                // Each new helper takes the next index: the first host view gets 0 and the second
                // gets 1. That index becomes part of snapshot file names.
                helper = new JavascriptProviderHelper(viewWrapper, m_jsProviderHelperIndex);
                m_jsProviderHelperIndex++;

                viewWrapper.registerJavascriptInterface(helper, "WebLinkHostBrowser");
                m_viewsMap.put(viewWrapper, helper);
            }
        }
    }

    /**
     * Only ever grows, so snapshot names from different host views never collide. For example,
     * browser 0 of helper 1 writes "/browser_1_picture_0.png".
     */
    private int m_jsProviderHelperIndex = 0;
    private HashMap<IWebviewWrapper, JavascriptProviderHelper> m_viewsMap = new HashMap<IWebviewWrapper, JavascriptProviderHelper>();
    /**
     * Scripts are read once, at class load. browser_inject goes into each prepared host view,
     * while the scroll and last scripts go into every nested page when it finishes loading.
     */
    private static final String ms_jsInjectBrowser = WLHostUtils.readResource(R.raw.browser_inject);
    private static final String ms_jsInjectScroll = WLHostUtils.readResource(R.raw.browser_scroll_inject);
    private static final String ms_jsInjectLast = WLHostUtils.readResource(R.raw.weblink_last_inject);

    private static final String PROPERTY_URL = "uri";
    private static final String PROPERTY_FAV_ICON_URL = "faviconURL";
    private static final String PROPERTY_TITLE = "title";

    /**
     * Taken when the plugin is built. Every *OnMainThread method and every posted callback runs on
     * this handler's thread, so nested views are created and changed only there.
     */
    private Handler m_handler = WLHost.getInstance().getWebviewManager().getHandler();

    /**
     * Bridge object exposed to one host view. It owns that view's nested browsers, keyed by ID,
     * and sends their events back to the host page.
     */
    private class JavascriptProviderHelper
    {
        private IWebviewWrapper m_webviewWrapper;
        private final int m_browserAppIndex;
        private final WLWebViewWrapper.UIEventHandler m_uiHandler;

        JavascriptProviderHelper(IWebviewWrapper webviewWrapper, int browserAppIndex)
        {
            m_webviewWrapper = webviewWrapper;
            // The host's root must be a FrameLayout, because nested views are added to it as
            // layered children.
            m_rootView = (FrameLayout)webviewWrapper.getRootView();
            m_browserAppIndex = browserAppIndex;

            // Reports a view as contained only if it is the WebView of the current browser. Hidden
            // browsers, and a state with no current browser, give false.
            m_uiHandler = new WLWebViewWrapper.UIEventHandler()
            {
                @Override
                public boolean containsView(View view)
                {
                    if(view != null && view instanceof WebView && m_currentBrowserID >= 0)
                    {
                        WebViewInfo info = m_webViews.get(m_currentBrowserID);
                        if(info != null && info.m_webView == view)
                        {
                            return true;
                        }
                    }

                    return false;
                }
            };

            WLWebViewWrapper wrapper = (WLWebViewWrapper)m_webviewWrapper;
            wrapper.addUIHandler(m_uiHandler);
        }

        public void terminate()
        {
            // Detaches the UI handler first, then clears the wrapper. Each send method checks that
            // field and does nothing once it is null.
            WLWebViewWrapper wrapper = (WLWebViewWrapper)m_webviewWrapper;
            wrapper.removeUIHandler(m_uiHandler);

            m_webviewWrapper = null;
        }

        public void onWebviewPrepared()
        {
            // Loads the browser script into the host page that owns this helper, not into any
            // nested view.
            m_webviewWrapper.sendJSCommand(ms_jsInjectBrowser);
        }

        /**
         * Sent as the second callback argument: -1 for a failed create or load, 0 right after
         * creation, 1 once loadUrl is issued, and 2 from onPageFinished.
         */
        private static final int BROWSER_STATUS_ERROR = -1;
        private static final int BROWSER_STATUS_EMPTY = 0;
        private static final int BROWSER_STATUS_LOADING = 1;
        private static final int BROWSER_STATUS_LOADED = 2;

        /**
         * Starts at -1 so the first ID is 0. IDs only grow and are never reused within one helper.
         */
        private int m_nextBrowserID = -1;
        private HashMap<Integer, WebViewInfo> m_webViews = new HashMap<Integer, WebViewInfo>();
        private final FrameLayout m_rootView;
        /**
         * Nothing in this class assigns it, so setupWebView always falls back to the default user
         * agent.
         */
        private String m_userAgent = null;

        /**
         * -1 means no browser is current. showBrowserOnMainThread keeps at most one nested view
         * visible as current.
         */
        private int m_currentBrowserID = -1;
        /**
         * Shared by all browsers of this helper. It holds the URL of whichever nested page
         * finished loading last.
         */
        private String m_lastURL = "";
        /**
         * Starts as "{}", so the first real page state always differs from it and is sent.
         */
        private String m_prevState = "{}";

        /**
         * Called from the host page on the bridge thread. The view itself is built later on the
         * handler thread, and the host learns the outcome through statusCallback.
         */
        @JavascriptInterface
        public int createBrowserWebView(final int x, final int y, final int width, final int height, final String statusCallback, final String pageHistoryCallback)
        {
            final int browserID;

            synchronized (this)
            {
                // The counter is incremented under the lock so concurrent bridge calls get
                // distinct IDs.
                m_nextBrowserID++;
                browserID = m_nextBrowserID;
            }

            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    createBrowserWebViewOnMainThread(x, y, width, height, statusCallback, pageHistoryCallback, browserID);
                }
            });

            // Returned before the view exists, so isBrowserWebViewAvailable is false until the
            // posted creation runs. Commands posted after this call queue behind the creation on
            // the same handler.
            return browserID;
        }

        @JavascriptInterface
        public void showBrowserWebView(final int browserID, final boolean show)
        {
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    showBrowserOnMainThread(browserID, show);
                }
            });
        }

        @JavascriptInterface
        public boolean isBrowserWebViewAvailable(int browserID)
        {
            boolean isAvailable = false;

            synchronized (this)
            {
                // Locked because creation adds entries on the handler thread while this runs on
                // the bridge thread.
                isAvailable = m_webViews.containsKey(browserID);
            }

            return isAvailable;
        }

        @JavascriptInterface
        public void loadUri(final int browserID, final String uri)
        {
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    loadUriOnMainThread(browserID, uri);
                }
            });
        }

        @JavascriptInterface
        public void reloadPage(final int browserID) {
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    reloadPageOnMainThread(browserID);
                }
            });
        }

        /**
         * Draws the nested view on the handler thread and scales it to width by height. It writes
         * a PNG to the cache directory and returns its URL, or "" if there is no browser, the size
         * is not positive, or any step fails.
         */
        @JavascriptInterface
        public String getBrowserImage(final int browserID, final int width, final int height)
        {
            String fullImageURL = "";
            WebViewInfo info;

            synchronized (this)
            {
                info = m_webViews.get(browserID);
            }

            if(info != null && info.m_webView != null && width > 0 && height > 0)
            {
                // generate name
                String imageName =  "/browser_" + m_browserAppIndex + "_picture_" + browserID + ".png";
                String absoluteImagePath = getPersistentStoragePath() + imageName;

                // the view is drawn on its own thread, not on the page's bridge thread
                final WebView webView = info.m_webView;
                // The bitmap is produced by a FutureTask, so the bridge thread can wait for a
                // result computed on the handler thread.
                FutureTask<Bitmap> drawing = new FutureTask<Bitmap>(() -> getViewBitmap(webView));
                // Runs the task inline when already on the handler's looper. Posting it and then
                // waiting in get() would block that thread forever.
                if (Looper.myLooper() == m_handler.getLooper())
                    drawing.run();
                else
                    m_handler.post(drawing);

                Bitmap originalBitmap = null;
                try
                {
                    // Blocks until drawing finishes. A failure is logged and leaves the bitmap
                    // null, so "" is returned.
                    originalBitmap = drawing.get();
                }
                catch (Exception e)
                {
                    MCSLogger.log(TAG, "Error drawing the browser view in getBrowserImage()", e);
                }

                if(originalBitmap != null)
                {
                    // if size of bitmap is not same as required resize it
                    if(originalBitmap.getWidth() != width || originalBitmap.getHeight() != height)
                    {
                        // Example: a 1280x720 view asked for at 320x180 gets a smoothed scaled
                        // copy. The full-size original is recycled right away.
                        Bitmap resizedBitmap = Bitmap.createScaledBitmap(originalBitmap, width, height, true);
                        originalBitmap.recycle();
                        originalBitmap = resizedBitmap;
                    }

                    // write image to file so server has access to it
                    File imageFile = new File(absoluteImagePath);

                    // if file exist remove it
                    if (imageFile.exists())
                    {
                        // The name depends only on the helper index and browser ID, so each new
                        // snapshot replaces the previous one at the same URL.
                        imageFile.delete();
                    }

                    OutputStream outputStream = null;
                    try
                    {
                        outputStream = new FileOutputStream(imageFile);
                        // PNG is lossless, so the quality argument has no effect.
                        originalBitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, outputStream);
                        outputStream.flush();
                        outputStream.close();
                        // Nulling the stream after a clean close keeps the finally block from
                        // closing it a second time.
                        outputStream = null;
                        // The URL is set only after a successful write, so a failed write still
                        // returns "".
                        fullImageURL = BROWSER_START_URL + imageName;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        if (outputStream != null)
                        {
                            try
                            {
                                outputStream.close();
                            }
                            catch (IOException e)
                            {
                            }
                        }
                    }

                    // Frees the bitmap memory whether the write succeeded or not.
                    originalBitmap.recycle();
                    originalBitmap = null;
                }
            }

            return fullImageURL;
        }

        /**
         * Deletes a snapshot given the URL getBrowserImage returned. BROWSER_START_URL +
         * "/browser_0_picture_1.png" maps to cacheDir + "/browser_0_picture_1.png".
         */
        @JavascriptInterface
        public void deleteImage(String imageUrl)
        {
            if(imageUrl != null && imageUrl.startsWith(BROWSER_START_URL))
            {
                String relativePath = imageUrl.substring(BROWSER_START_URL.length());

                String fullPath = getPersistentStoragePath() + relativePath;

                File file = new File(fullPath);

                try
                {
                    // delete only files that lie inside the storage directory
                    String rootPath = new File(getPersistentStoragePath()).getCanonicalPath() + File.separator;

                    // Applies the same canonical-root check as the image server, so ".." in the
                    // URL cannot reach files outside the cache directory.
                    if (file.exists() && !file.isDirectory() && file.getCanonicalPath().startsWith(rootPath))
                    {
                        file.delete();
                    }
                }
                catch (IOException e)
                {
                    MCSLogger.log(TAG, "Error deleting file in deleteImage()", e);
                }
            }
        }

        /**
         * Runs the scroll in the nested page on the handler thread. The result comes back through
         * JSHelper.onScroll only if the page script calls it.
         */
        @JavascriptInterface
        public void scroll(final int browserID, final boolean isScrollingDown)
        {
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    scrollOnMainThread(browserID, isScrollingDown);
                }
            });
        }

        private void scrollOnMainThread(int browserID, boolean isScrollingDown)
        {
            WebViewInfo info = m_webViews.get(browserID);
            if (info != null && info.m_webView != null)
            {
                // Calls WebLink.wlScroll in the nested page. That object is expected to come from
                // the scripts onPageFinished injects.
                String jsCommand = "javascript: WebLink.wlScroll." + (isScrollingDown ? "scrollDown();" : "scrollUp();");
                info.m_webView.loadUrl(jsCommand);
            }
        }

        /**
         * Returns null for a view not yet laid out, with zero width or height. Otherwise it
         * allocates 4 bytes per pixel: an 800x480 view needs 1,536,000 bytes.
         */
        private Bitmap getViewBitmap(View view)
        {
            Bitmap resultBitmap = null;

            int width = view.getWidth();
            int height = view.getHeight();

            if(width > 0 && height > 0)
            {
                resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                //Bind a canvas to it
                Canvas canvas = new Canvas(resultBitmap);
                // Render the view to canvas
                view.draw(canvas);
            }


            return resultBitmap;
        }

        /**
         * An unknown browser ID is ignored, and no status is sent.
         */
        private void reloadPageOnMainThread(int browserID)
        {
            WebViewInfo info;

            synchronized (this)
            {
                info = m_webViews.get(browserID);
            }

            if(info != null && info.m_webView != null)
            {
                info.m_webView.reload();
            }
        }

        /**
         * Loads a URI into a nested browser and reports loading (1) or error (-1) to the host
         * page.
         */
        private void loadUriOnMainThread(int browserID, String uri)
        {
            WebViewInfo info;

            synchronized (this)
            {
                info = m_webViews.get(browserID);
            }

            int status = BROWSER_STATUS_ERROR;

            if(info != null && info.m_webView != null)
            {
                // A null, empty or all-whitespace URI keeps status at error.
                if(uri != null && uri.trim().length() > 0)
                {
                    uri = uri.trim();

                    String uriLower = uri.toLowerCase();
                    if(!uriLower.startsWith("file://"))
                    {
                        if(!uriLower.startsWith("http://") && !uriLower.startsWith("https://") && !uri.startsWith("file://"))
                        {
                            uri = "http://" + uri;
                        }

                        info.m_lastUri = uri;

                        info.m_webView.loadUrl(uri);

                        status = BROWSER_STATUS_LOADING;
                    }
                }
            }

            // For an unknown browser, getStatusCallback returns "", so sendStatus sends nothing
            // even though status is error.
            sendStatus(browserID, status);
        }

        /**
         * Returns "" when the browser is not in the map. Callers treat that as "no callback".
         */
        private String getStatusCallback(int browserID)
        {
            String statusCallback = "";

            synchronized (this)
            {
                WebViewInfo info = m_webViews.get(browserID);
                if(info != null)
                {
                    statusCallback = info.m_statusCallback;
                }
            }

            return statusCallback;
        }

        private String getPageHistoryCallback(int browserID)
        {
            String pageHistoryCallback = "";

            synchronized (this)
            {
                WebViewInfo info = m_webViews.get(browserID);
                if(info != null)
                {
                    pageHistoryCallback = info.m_pageHistoryCallback;
                }
            }

            return pageHistoryCallback;
        }

        private void sendStatus(int browserID, int status)
        {
            sendStatus(browserID, getStatusCallback(browserID), status);
        }

        private void sendStatus(int browserID, final String statusCallback, int status)
        {
            // Skips sending once the helper is terminated, or when the host gave no callback name
            // or only blanks.
            if(m_webviewWrapper == null || statusCallback == null || statusCallback.trim().length() <= 0)
                return;

            WebView webview = (WebView)m_webviewWrapper.getWebView();
            // The callback runs in the host page with two string arguments, the browser ID and the
            // status: browser 3 loading gives "3" and "1".
            WLJSCallbackRunner.executeCallbackFunction(webview, statusCallback, "", new String[] {"" + browserID, "" + status});
        }

        /**
         * Builds one nested browser on the handler thread. It makes the new view current, hides
         * the previous current view, and reports empty (0), or error (-1) if anything throws.
         */
        private void createBrowserWebViewOnMainThread(int x, int y, int width, int height, String statusCallback, String pageHistoryCallback, int browserID)
        {
            try
            {
                WebView subWebView = new WebView(m_rootView.getContext());
                FrameLayout.LayoutParams lp;

                // Both sizes must be positive; otherwise the view fills the root.
                if (width > 0 && height > 0)
                {
                    lp = new FrameLayout.LayoutParams(width, height);
                }
                else
                {
                    lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);
                }

                // Adding at index getChildCount() places the view last, so it is drawn above all
                // earlier children.
                m_rootView.addView(subWebView, m_rootView.getChildCount(), lp);

                // The position is set only if x or y is positive; at (0, 0) the view keeps its
                // default placement.
                if (x > 0 || y > 0)
                {
                    subWebView.setX(x);
                    subWebView.setY(y);
                }

                m_rootView.requestLayout();

                WebViewInfo info = new WebViewInfo(browserID, statusCallback, pageHistoryCallback, subWebView);
                // Stored before setup so the browser is already available while plugins and
                // clients are attached.
                synchronized (this)
                {
                    m_webViews.put(browserID, info);
                }

                setupWebView(subWebView, browserID, info);

                // Only one browser is current, so the previous current view is hidden before the
                // new one takes its place.
                if (m_currentBrowserID >= 0)
                {
                    showBrowserOnMainThread(m_currentBrowserID, false);
                }

                m_currentBrowserID = browserID;

                sendStatus(browserID, statusCallback, BROWSER_STATUS_EMPTY);

            }
            catch (Throwable t)
            {
                MCSLogger.log(TAG, "Exception", t);
                // The callback comes from the parameter, not the map, because the entry may never
                // have been stored.
                sendStatus(browserID, statusCallback, BROWSER_STATUS_ERROR);
            }
        }

        /**
         * Showing a browser makes it current and hides the previous current one. Hiding the
         * current one leaves no current browser (-1). Negative or unknown IDs are ignored.
         */
        private void showBrowserOnMainThread(int browserID, boolean show)
        {
            if (browserID >= 0)
            {
                WebViewInfo info = m_webViews.get(browserID);
                if (info != null && info.m_webView != null)
                {
                    int visibility = show ? View.VISIBLE : View.GONE;
                    info.m_webView.setVisibility(visibility);
                    if (visibility == View.VISIBLE)
                    {
                         // This recursive call always hides, and the hide branch never recurses,
                         // so recursion stops after one level.
                         if (m_currentBrowserID >= 0 && m_currentBrowserID != browserID)
                        {
                            showBrowserOnMainThread(m_currentBrowserID, false);
                        }

                        m_currentBrowserID = browserID;
                    }
                    else if(m_currentBrowserID == browserID)
                    {
                        m_currentBrowserID = -1;
                    }
                }
            }
        }

        /**
         * Overwritten each time a nested view is set up, from that view's settings.
         */
        private String m_defaultUserAgent;

        /**
         * Per-browser client that reports page completion and prepares each finished page for the
         * allowed plugins.
         */
        private class WebViewClient extends android.webkit.WebViewClient
        {
            private final int m_browserID;
            private final IWebviewWrapper m_viewWrapper;

            WebViewClient(int browserID, IWebviewWrapper viewWrapper)
            {
                m_browserID = browserID;
                m_viewWrapper = viewWrapper;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the nested WebView follow links itself instead of handing
                // them to another app.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                // Status 2 is sent for every finished page, including pages reached by following
                // links.
                sendStatus(m_browserID, BROWSER_STATUS_LOADED);

                if (url != m_lastURL)
                {
                    // Updated before the document properties are requested, so the history entry
                    // built in sendPageHistory carries this page's URL.
                    m_lastURL = url;
                }

                // Allowed plugins get onWebviewPrepared for the nested wrapper after each page
                // load, because the page's scripts are replaced on every navigation.
                List<IJavascriptProvider> providers = WLHost.getInstance().getPluginManager().getAllJavascriptPlugins();
                if(providers != null)
                {
                    for(IJavascriptProvider provider : providers)
                    {
                        IPlugin plugin = (IPlugin)provider;
                        boolean filterOut = filterOutPlugin(plugin);

                        if (!filterOut)
                        {
                            MCSLogger.log("***>", "Added plugin: " + plugin.getPluginID());
                            provider.onWebviewPrepared(m_viewWrapper);
                        }
                    }
                }

                // The scroll and last scripts go in after the plugin preparation, then the
                // document properties are requested.
                m_viewWrapper.sendJSCommand(ms_jsInjectScroll);
                m_viewWrapper.sendJSCommand(ms_jsInjectLast);

                // get properties for current document
                String jsCommand = "javascript: WebLink.getDocumentProperties();";
                m_viewWrapper.sendJSCommand(jsCommand);
            }
        }

        /**
         * Default Chrome client with no overrides.
         */
        private class WebChromeClient extends android.webkit.WebChromeClient
        {
        }

        /**
         * IWebviewWrapper for a nested WebView, handed to the allowed plugins. Host-window
         * features such as focus, app mode and app ID are no-ops or return null or false.
         */
        private class ViewWrapper implements IWebviewWrapper
        {
            private final WebView m_webView;
            public boolean m_keyboardShown = false;
            public int m_keyboardOffset = 0;

            ViewWrapper(WebView webView)
            {
                this.m_webView = webView;
            }

            @Override
            public String getUrl()
            {
                return m_webView.getUrl();
            }

            @Override
            public void setKeyboardOffset(int keyboardOffset)
            {
                m_keyboardOffset = keyboardOffset;
            }

            @Override
            public void bringWindowToFocus()
            {
            }

            @Override
            public boolean isBackgroundAllowed()
            {
                return false;
            }

            @Override
            public boolean isKeyboardShown()
            {
                return m_keyboardShown;
            }

            @Override
            public void startAppMode(String mode)
            {
            }

            @Override
            public String getAppID()
            {
                return null;
            }

            @Override
            public void sendJSCommand(final String command)
            {
                // Adds the "javascript:" prefix only when it is missing: "f()" becomes
                // "javascript:f()".
                String cmd = command.startsWith("javascript:") ? command : "javascript:" + command;
                m_webView.loadUrl(cmd);
            }

            @Override
            @SuppressLint({"JavascriptInterface"})
            public void registerJavascriptInterface(Object javascriptInterface, String interfaceName)
            {
                m_webView.addJavascriptInterface(javascriptInterface, interfaceName);
            }

            @Override
            public int getWidth()
            {
                return m_webView.getWidth();
            }

            @Override
            public int getHeight()
            {
                return m_webView.getHeight();
            }

            @Override
            public Object getRootView()
            {
                // the page's root: plugins of the browser view (the video player) lay their views over it
                return m_rootView;
            }

            @Override
            public Object getWebView()
            {
                return m_webView;
            }

            @Override
            public void onEditTextChanged(String text)
            {
                if(m_webView != null)
                {
                    // The text is escaped with WLHostUtils before being placed inside the quoted
                    // argument.
                    String command = "javascript:WebLink.setKeyboardText('" + WLHostUtils.escapeJavaScriptFunctionParameter(text) + "')";
                    m_webView.loadUrl(command);
                }
            }

            @Override
            public boolean containsView(Object view)
            {
                // Matches by identity with this wrapper's own WebView only.
                return view == m_webView;
            }
        }

        /**
         * Configures a new nested view: cookies, the shared settings, user agent, the allowed
         * plugins, the JSHelper bridge and both clients.
         */
        private void setupWebView(WebView webView, int browserID, WebViewInfo info)
        {
            CookieManager managerInstance = CookieManager.getInstance();
            managerInstance.setAcceptCookie(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                // Third-party cookie control exists only from API 21, so older devices skip this
                // call.
                managerInstance.setAcceptThirdPartyCookies(webView, true);
            }

            WebSettings settings = WLWebViewWrapper.setupWebViewSettings(webView);

            m_defaultUserAgent = settings.getUserAgentString();

            String userAgent = m_userAgent;
            if(userAgent == null)
            {
                userAgent = m_defaultUserAgent;
            }
            settings.setUserAgentString(userAgent);


            // Bound to this browser's ID, so every event it forwards names the right browser.
            JSHelper helper = new JSHelper(browserID);

            info.m_webviewWrapper = new ViewWrapper(webView);
            List<IJavascriptProvider> providers = WLHost.getInstance().getPluginManager().getAllJavascriptPlugins();

            if(providers != null)
            {
                for(IJavascriptProvider provider : providers)
                {
                    IPlugin plugin = (IPlugin)provider;
                    boolean filterOut = filterOutPlugin(plugin);

                    if(!filterOut)
                    {
                        // BrowserPlugin's own ID is not on the allowed list, so nested views never
                        // get a nested browser helper of their own.
                        provider.onWebviewCreated(info.m_webviewWrapper);
                    }
                }
            }

            // Uses the same interface name as the host bridge, but inside the nested view, where
            // it exposes only JSHelper's methods.
            info.m_webviewWrapper.registerJavascriptInterface(helper, "WebLinkHostBrowser");

            // Set after the plugins have seen the wrapper, so onPageFinished can prepare them on
            // every load.
            webView.setWebViewClient(new WebViewClient(browserID, info.m_webviewWrapper));
            webView.setWebChromeClient(new WebChromeClient());

        }

        /**
         * Bridge exposed to a nested page. It forwards that page's scroll and document info to the
         * host page.
         */
        private class JSHelper
        {
            private final int m_browserID;

            JSHelper(int browserID)
            {
                m_browserID = browserID;
            }

            /**
             * Called on the bridge thread. The work is posted so the host view is touched only on
             * the handler thread.
             */
            @JavascriptInterface
            public void onScroll(final String displayInfo)
            {
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onScrollOnMainThread(displayInfo, m_browserID);
                    }
                });
            }


            /**
             * A null title or favicon URL becomes "", and both are trimmed before the history
             * check.
             */
            @JavascriptInterface
            public void onDocumentInfo(String title, String faviconURL)
            {
                title = title != null ? title.trim() : "";
                faviconURL = faviconURL != null ? faviconURL.trim() : "";

                sendPageHistoryCallback(m_browserID, title, faviconURL);
            }

        }

        private void sendPageHistoryCallback(int browserID, String title, String faviconURL)
        {
            sendPageHistory(browserID, getPageHistoryCallback(browserID), title, faviconURL);
        }

        /**
         * Sends (browserID, previous state, new state) to the host page's history callback, but
         * only when the state has changed.
         */
        private void sendPageHistory(final int browserID, final String pageHistoryCallback, String title, String faviconURL)
        {
            // Returns without sending when the helper is terminated, no callback is set, or no
            // page has finished loading yet.
            if(m_webviewWrapper == null || pageHistoryCallback == null || pageHistoryCallback.trim().length() <= 0 || m_lastURL == null)
                return;

            JSONObject jsonObject = new JSONObject();
            try
            {
                jsonObject.put(PROPERTY_URL, m_lastURL);
                jsonObject.put(PROPERTY_FAV_ICON_URL, faviconURL);
                jsonObject.put(PROPERTY_TITLE, title);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }

            final String newState = jsonObject.toString();

            // An identical state, such as the same page reporting again, sends nothing.
            // m_prevState is shared by all of this helper's browsers.
            if (m_prevState.compareTo(newState) != 0)
            {
                final String prevState = m_prevState;
                m_prevState = newState;

                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Re-read on the handler thread because the helper may have been
                        // terminated after the post.
                        IWebviewWrapper wrapper = m_webviewWrapper;
                        if (wrapper == null)
                            return;

                        WebView webview = (WebView)wrapper.getWebView();
                        WLJSCallbackRunner.executeCallbackFunction(webview, pageHistoryCallback, "", new String[] {"" + browserID, prevState, newState});
                    }
                });
            }
        }

        /**
         * Returns true, meaning skip, for a null ID and for any plugin not among the four listed
         * IDs.
         */
        private boolean filterOutPlugin(IPlugin plugin)
        {
            String pluginID = plugin.getPluginID();
            // only the listed plugins are passed on to the nested browser views
            if(pluginID == null ||
               !pluginID.equals("com.solrelio.wlhost.StandardWLHostPlugin") &&
               !pluginID.equals("com.solrelio.wlhost.ScaleInjectPlugin") &&
               !pluginID.equals("com.solrelio.wlhost.AudioPlugin") &&
               !pluginID.equals("com.solrelio.wlhost.VideoPlayerPlugin"))
            {
                return true;
            }

            return false;
        }

        /**
         * Forwards nested-page display info to the host page as
         * WebLink.browserPlugin._onScroll(info, browserID). Input that is not valid JSON is logged
         * and dropped.
         */
        private void onScrollOnMainThread(String displayInfo, int browserID)
        {
            if(m_webviewWrapper == null)
                return;

            String displayInfoLiteral;
            try
            {
                displayInfoLiteral = toJsonLiteral(displayInfo);
            }
            catch (JSONException e)
            {
                MCSLogger.log(TAG, "Invalid display info in onScroll()", e);
                return;
            }

            String command = "javascript: WebLink.browserPlugin._onScroll(" + displayInfoLiteral + ", " + browserID + ");";
            m_webviewWrapper.sendJSCommand(command);
        }

        /**
         * Turns a JSON text into a JavaScript literal. Null gives "null", a string value is
         * re-quoted, and objects, arrays, numbers and booleans are written back as JSON.
         */
        private String toJsonLiteral(String value) throws JSONException
        {
            if (value == null)
            {
                return "null";
            }

            // nextValue parses only the first JSON value in the text. Malformed input throws
            // JSONException, which the caller handles.
            Object parsed = new JSONTokener(value).nextValue();
            String literal = (parsed instanceof String) ? JSONObject.quote((String) parsed) : String.valueOf(parsed);
            return literal.replace("%", "\\u0025");
        }
    }
}
