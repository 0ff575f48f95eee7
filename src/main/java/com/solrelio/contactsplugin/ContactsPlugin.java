/*
 * Exposes ContactManager to JavaScript in host web views as the "contactsPlugin" object. For each
 * view the host calls onWebviewCreated, which registers a helper, then onWebviewPrepared, which
 * injects the bundled script, and finally onWebviewDestroyed. The map keeps one helper per view.
 * Each JavaScript-called method posts its query to the handler created in the constructor, and the
 * result goes back as a JSON string to the named callback. Destroying a view or terminating the
 * plugin clears the helper's view, so queued work that has not run yet is dropped.
 */
package com.solrelio.contactsplugin;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.plugininterfaceslib.interfaces.IJavascriptProvider;
import com.solrelio.plugininterfaceslib.interfaces.IPlugin;
import com.solrelio.plugininterfaceslib.interfaces.IWebviewWrapper;
import com.solrelio.wlhostlib.WLHostUtils;
import com.solrelio.wlhostlib.WLJSCallbackRunner;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactsPlugin implements IPlugin, IJavascriptProvider {
    private static final String TAG = "ContactsPlugin";
    private static final String PLUGIN_ID = "com.solrelio.wlhost.contactsPlugin";

    private Context m_appContext = null;
    private ContactManager m_contactManager = null;

    private HashMap<IWebviewWrapper, JavascriptProviderHelper> m_viewsMap = new HashMap<IWebviewWrapper, JavascriptProviderHelper>();
    /**
     * Read once when the class loads and sent to each view when it is prepared.
     */
    private static final String ms_jsInjectContactsFunctions = WLHostUtils.readResource(R.raw.js_contacts_plugin_functions);

    /**
     * Created with no Looper argument, so it runs work on the constructing thread's looper; that
     * thread must have one, or the Handler constructor throws.
     */
    private Handler m_handler = null;

    class JavascriptProviderHelper {
        private IWebviewWrapper m_webview;

        public JavascriptProviderHelper(IWebviewWrapper viewWithJS) {
            m_webview = viewWithJS;
        }

        public void onWebviewPrepared() {
            m_webview.sendJSCommand(ms_jsInjectContactsFunctions);
        }

        /**
         * Nulling the view makes already-posted runnables return without calling back.
         */
        public void terminate() {
            m_webview = null;
        }

        /**
         * A null profile reaches the callback as null data. Exceptions thrown while posting are
         * printed.
         */
        @JavascriptInterface
        public void getUserProfile(final String callback) {
            try {
                m_handler.post(new Runnable() {

                    @Override
                    public void run() {

                        // The field is read once, so the null check and the later use see the same
                        // view even if terminate runs in between.
                        IWebviewWrapper webview = m_webview;
                        if (webview == null)
                            return;
                        JSONObject profile = m_contactManager.getProfile();

                        String data = null;
                        if (profile != null)
                            data = profile.toString();

                        WLJSCallbackRunner.executeCallbackFunction((WebView) webview.getWebView(), callback, "",
                                new String[]{data});

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void getContacts(final int offset, final int limit, final String filter, final String callback) {
            try {
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        IWebviewWrapper webview = m_webview;
                        if (webview == null)
                            return;
                        // getContacts never returns null, so data is always an array string, "[]"
                        // when nothing matches.
                        JSONArray contacts = m_contactManager.getContacts(offset, limit, filter);
                        String data = contacts.toString();
                        WLJSCallbackRunner.executeCallbackFunction((WebView) webview.getWebView(), callback, "",
                                new String[]{data});
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void getContactById(final String id, final String callback) {
            try {
                m_handler.post(new Runnable() {

                    @Override
                    public void run() {

                        IWebviewWrapper webview = m_webview;
                        if (webview == null)
                            return;
                        JSONObject contact = m_contactManager.getContactById(id);

                        String data = null;
                        if (contact != null)
                            data = contact.toString();

                        WLJSCallbackRunner.executeCallbackFunction((WebView) webview.getWebView(), callback, "",
                                new String[]{data});

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void searchContactByPhoneNumber(final String phoneNumber, final String callback) {
            // Unlike its siblings, this post is not wrapped in a try block, so an exception from
            // it reaches the JavaScript caller.
            m_handler.post(new Runnable() {

                @Override
                public void run() {

                    IWebviewWrapper webview = m_webview;
                    if (webview == null)
                        return;
                    JSONObject contact = m_contactManager.searchContactByPhoneNumber(phoneNumber);

                    String data = null;
                    if (contact != null)
                        data = contact.toString();

                    WLJSCallbackRunner.executeCallbackFunction((WebView) webview.getWebView(), callback, "",
                            new String[]{data});

                }
            });
        }
    }

    /**
     * Building the manager here also registers the photo handler if none exists yet.
     */
    public ContactsPlugin(Context context) {
        m_appContext = context;
        m_contactManager = new ContactManager(m_appContext);
        m_handler = new Handler();
    }


    /**
     * Repeat calls for the same wrapper keep the first helper and register nothing again.
     */
    @Override
    public void onWebviewCreated(IWebviewWrapper webviewWithJS) {
        JavascriptProviderHelper helper = m_viewsMap.get(webviewWithJS);
        if (helper == null) {
            helper = new JavascriptProviderHelper(webviewWithJS);
            m_viewsMap.put(webviewWithJS, helper);

            webviewWithJS.registerJavascriptInterface(helper, "contactsPlugin");
        }
    }

    /**
     * A view that never went through onWebviewCreated is logged and gets no script.
     */
    @Override
    public void onWebviewPrepared(IWebviewWrapper webviewWithJS) {
        JavascriptProviderHelper helper = m_viewsMap.get(webviewWithJS);
        if (helper == null) {
            MCSLogger.log(MCSLogger.eError, TAG, "onWebviewCreated() not called!");
            return;
        }

        helper.onWebviewPrepared();
    }

    @Override
    public String getPluginID() {
        return PLUGIN_ID;
    }

    @Override
    public int getRequiredDelayAfterActivation(IWebviewWrapper webviewWithJS) {
        return 0;
    }

    @Override
    public void onWebviewDestroyed(IWebviewWrapper webviewWithJS) {
        // Removing before terminating stops later calls from finding a helper whose view is gone.
        JavascriptProviderHelper helper = m_viewsMap.remove(webviewWithJS);
        if (helper != null) {
            helper.terminate();
        }
    }

    /**
     * Ends every helper's view; no view callbacks may follow this, since the map is null
     * afterwards.
     */
    @Override
    public void terminate() {
        Iterator<Map.Entry<IWebviewWrapper, JavascriptProviderHelper>> iterator = m_viewsMap.entrySet().iterator();
        while (iterator.hasNext()) {
            iterator.next().getValue().terminate();
        }
        m_viewsMap = null;

    }

    @Override
    public void init() {

    }

    @Override
    public boolean isPermissionRequired() {
        return false;
    }


}
