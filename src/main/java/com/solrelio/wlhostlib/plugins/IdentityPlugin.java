/*
 * Builds a JSON description of the device identity and assigns it to navigator.weblinkIdentity in
 * each prepared WebView. For every prepared WebView a worker thread reads the advertising ID and
 * the host identity, then asks the provider for the client identity asynchronously. The script is
 * sent only from that callback, posted to the WebView manager's handler. The plugin keeps no
 * per-WebView state, so creation, destruction and termination do nothing.
 */
package com.solrelio.wlhostlib.plugins;

import android.content.Context;
import android.os.Build;

import com.solrelio.plugininterfaceslib.interfaces.IJavascriptProvider;
import com.solrelio.plugininterfaceslib.interfaces.IPlugin;
import com.solrelio.plugininterfaceslib.interfaces.IWebviewWrapper;
import com.solrelio.weblink.core.authentication.DeviceIdentity;
import com.solrelio.wlhostlib.WLHost;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class IdentityPlugin implements IPlugin, IJavascriptProvider
{
    private static final String TAG = "IdentityPlugin";
    private static final String PLUGIN_ID = "com.solrelio.wlhost.IdentityPlugin";

    /**
     * Callback through which the provider hands back the client identity; a null identity is
     * accepted and replaced by a default-constructed one.
     */
    public interface IIdentityNotification
    {
        void onClientIdentityCheck(DeviceIdentity deviceIdentity);
    }

    /**
     * Supplies identities to the plugin: the host identity synchronously on the worker thread, and
     * the client identity later through a callback.
     */
    public interface IIDentityProvider
    {
        DeviceIdentity getHostIdentity();
        void getClientIdentityAsync(IIdentityNotification notification);
    }

    /**
     * Application context (required to get the Google Advertising ID)
     */
    private Context m_context;

    /**
     * Object that will return the host device identity and asynchronously return the client identity
     */
    private IIDentityProvider m_identityProvider;

    /**
     * Constructor
     * @param context Application context
     * @param identityProvider Provider of the host and client identities
     */
    public IdentityPlugin(Context context, IIDentityProvider identityProvider)
    {
        m_context = context;
        m_identityProvider = identityProvider;
    }

    /**
     * For every WebView that is prepared, inject the device identity
     * @param webviewWrapper Wrapper that embeds the WebView
     */
    @Override
    public void onWebviewPrepared(final IWebviewWrapper webviewWrapper)
    {
        // A separate thread is used because the advertising ID lookup blocks and must not run on
        // the main thread; the host identity call also runs here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                injectIdentity(webviewWrapper);
            }
        }).start();
    }

    private void injectIdentity(final IWebviewWrapper webviewWrapper)
    {
        // Create an object that will hold the identity and inject it into the webapp using navigator.weblinkIdentity
        final JSONObject weblinkIdentity = new JSONObject();
        try
        {
            // The defaults of an empty ID with tracking disabled stay in place when the lookup
            // throws one of the caught exceptions or returns null.
            JSONObject advertisingId = new JSONObject();
            advertisingId.put("id", "");
            advertisingId.put("isAdvertisingTrackingEnabled", false);

            try
            {
                AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(m_context);

                if(advertisingIdInfo != null)
                {
                    advertisingId.put("id", advertisingIdInfo.getId());
                    // The library reports whether tracking is limited, so the flag is inverted:
                    // when tracking is limited, isAdvertisingTrackingEnabled becomes false.
                    advertisingId.put("isAdvertisingTrackingEnabled", !advertisingIdInfo.isLimitAdTrackingEnabled());
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (GooglePlayServicesNotAvailableException e)
            {
                e.printStackTrace();
            }
            catch (GooglePlayServicesRepairableException e)
            {
                e.printStackTrace();
            }

            weblinkIdentity.put("advertisingId", advertisingId);

            DeviceIdentity hostDevice = m_identityProvider.getHostIdentity();
            JSONObject hostDeviceJSON = new JSONObject();
            hostDeviceJSON.put("brand", Build.BRAND);
            hostDeviceJSON.put("manufacturer", hostDevice.getManufacturer());
            hostDeviceJSON.put("model", hostDevice.getModel());
            hostDeviceJSON.put("country", hostDevice.getCountryCodes());
            hostDeviceJSON.put("osVersion", hostDevice.getOsVerison());

            // This is only the language code of the default locale, for example "en", not a full
            // tag with a region.
            String language = Locale.getDefault().getLanguage();
            hostDeviceJSON.put("language", language);
            weblinkIdentity.put("hostDevice", hostDeviceJSON);

            // Request the client identity asynchronously and inject the complete identity once it is known
            IIdentityNotification identityNotification = new IIdentityNotification()
            {
                @Override
                public void onClientIdentityCheck(DeviceIdentity deviceIdentity)
                {
                    // A null client identity still produces an injection, using the fields of a
                    // default DeviceIdentity.
                    if(deviceIdentity == null)
                    {
                        deviceIdentity = new DeviceIdentity();
                    }

                    JSONObject clientDevice = new JSONObject();
                    try
                    {
                        clientDevice.put("manufacturer", deviceIdentity.getManufacturer());
                        clientDevice.put("model", deviceIdentity.getModel());

                        // The callback adds to the same object that the worker built, so the
                        // injected JSON holds the advertising ID, host and client sections
                        // together.
                        weblinkIdentity.put("clientDevice", clientDevice);
                        final String jsonStr = weblinkIdentity.toString();

                        // The thread the callback arrives on is up to the provider, so the script
                        // is posted to the WebView manager's handler, the thread that runs the
                        // WebView.
                        WLHost.getInstance().getWebviewManager().getHandler().post(new Runnable()
                        {
                            @Override
                            public void run() {
                                // The serialized object is assigned as a JavaScript object
                                // literal; if the provider never invokes the callback, no script
                                // reaches the page.
                                webviewWrapper.sendJSCommand("javascript:navigator.weblinkIdentity=" + jsonStr);
                            }
                        });
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            };
            m_identityProvider.getClientIdentityAsync(identityNotification);
        }
        catch (JSONException e)
        {
            // A JSON failure while building the host part stops the method here, before the client
            // identity is requested, so nothing is injected.
            e.printStackTrace();
        }
    }

    /**
     * No per-WebView setup is needed, because all of the work starts in onWebviewPrepared.
     */
    @Override
    public void onWebviewCreated(IWebviewWrapper webviewWrapper)
    {
    }

    @Override
    public void onWebviewDestroyed(IWebviewWrapper webviewWrapper)
    {

    }

    @Override
    public void terminate()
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

    }

    @Override
    public boolean isPermissionRequired()
    {
        return true;
    }

    @Override
    public int getRequiredDelayAfterActivation(IWebviewWrapper webviewWrapper)
    {
        return 0;
    }
}
