/*
 * Routes hardware media keys from the connected client to a media player app service found by
 * protocol. init registers for keyboard commands and connection events. A client connection then
 * subscribes to service status, each registered service triggers a protocol search, and each newly
 * found service gets a WLServiceHandler listening on the mediaPlayer resource. Handlers track
 * playing, focus, error state and last update time from JSON notifications and responses. For a
 * keyboard command with action type 2, the handler with UI focus, or otherwise the most recently
 * updated one not in error, receives a PUT for play, pause, next or previous.
 */
package com.solrelio.wlhostlib.plugins;

import android.content.Context;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.plugininterfaceslib.interfaces.IPlugin;
import com.solrelio.weblink.core.WLTypes;
import com.solrelio.weblink.core.commandhandling.Command;
import com.solrelio.weblink.core.commandhandling.KeyboardCommand;
import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.wlappservices.ERequestMethod;
import com.solrelio.wlappservices.EServiceDiscoveryErrorCode;
import com.solrelio.wlappservices.EServiceErrorCode;
import com.solrelio.wlappservices.IServiceDiscoveryNotification;
import com.solrelio.wlappservices.IServiceNotificationHandler;
import com.solrelio.wlappservices.IServiceResponseNotification;
import com.solrelio.wlappservices.IServiceStatusNotification;
import com.solrelio.wlappservices.ServiceManager;
import com.solrelio.wlappservices.ServiceProxy;
import com.solrelio.wlappservices.ServiceRequest;
import com.solrelio.wlappservices.ServiceResponse;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HWButtonMediaControlPlugin implements IPlugin, WEBLINK.ICommandHandler, IServiceStatusNotification, 
																IServiceDiscoveryNotification, WEBLINK.IConnectionListener {
    /**
     * Maps service name to its handler and is guarded by this object's monitor. It is created in
     * init, so the methods that use it assume init has already run.
     */
    private HashMap<String, WLServiceHandler> m_handlers;
    private ServiceManager m_serviceManager;
    private static final String sc_MediaPlayerServiceMediaStatusKey = "mediaStatus";
    private static final String sc_UIFocusKey = "hasUIFocus";
    private static final String sc_MediaPlayerServicePlaying = "PLAYING";
    private static final String sc_MediaPlayerServicePaused = "PAUSED";
    private static final String sc_MediaPlayerServiceProtocolName = "io.wlservice.mediaplayer";
    private static final String sc_FallbackMediaPlayerServiceName = "mediaplayer";
    private static final String sc_MediaPlayerServiceResourcePath = "mediaPlayer";
    private static final String sc_MediaPlayerServiceName = "com.solrelio.weblink.mediaplayer";
    private static final String sc_MediaPlayerServicePlayCommand = "/media/player?command=PLAY";
    private static final String sc_MediaPlayerServicePauseCommand = "/media/player?command=PAUSE";
    private static final String sc_MediaPlayerServiceNextCommand = "/media/player?command=NEXT";
    private static final String sc_MediaPlayerServicePrevCommand = "/media/player?command=PREV";

    private static final String sc_HWButtonMediaControllPluginID = "com.solrelio.HWButtonMediaControll";
    private static final String TAG = "HWButtonMediaControlPlugin";
    /**
     * Tracks status registration, so repeated connect or disconnect events do not register or
     * unregister twice.
     */
    private boolean m_isSubscribed = false;

    public HWButtonMediaControlPlugin(Context context) {
    }

    @Override
    public void init() {
        m_serviceManager = ServiceManager.getInstance();
        m_handlers = new HashMap<String, WLServiceHandler>();
        WEBLINK.getInstance().registerCommandHandler(this);
        // keyboard command
        WEBLINK.getInstance().registerForCommand(KeyboardCommand.ID);
        // Status notifications are not subscribed here; that waits for onClientConnected.
        WEBLINK.getInstance().registerConnectionListener(this);
    }

    @Override
    public void terminate() {
        removeHandlers();
        // Unregisters status notifications unconditionally, even if no client ever connected, and
        // leaves m_isSubscribed unchanged.
        m_serviceManager.unRegisterForServiceStatusNotification(this);
        WEBLINK.getInstance().unregisterCommandHandler(this);
        WEBLINK.getInstance().unregisterConnectionListener(this);
        m_serviceManager = null;
    }

    private void removeHandlerForServiceName(String serviceName) {
        synchronized (this) {
            // An unknown name only logs, so a registered service that never matched the media
            // player protocol is ignored here.
            if (m_handlers.containsKey(serviceName)) {
                WLServiceHandler serviceHandler = m_handlers.get(serviceName);
                if (serviceHandler != null) {
                    serviceHandler.unregisterFromNotification();
                }
                // The entry is removed even when the stored handler is null.
                m_handlers.remove(serviceName);
            } else {
                MCSLogger.log(TAG, "HWButtonMediaControlPlugin::removeHandlerForServiceName() - " +
                                "service does not exist!"
                );
            }
        }
    }

    private void removeHandlers() {
        synchronized (this) {
            for (Map.Entry<String, WLServiceHandler> entry : m_handlers.entrySet()) {
                // Every stored handler is created by onServiceFound, so values are not null here.
                entry.getValue().unregisterFromNotification();
            }
            m_handlers.clear();
        }
    }

    private WLServiceHandler getActiveServiceHandler() {
        synchronized (this) {

            // Starting at 0 means the first usable handler is always taken. A later one replaces
            // it only with a strictly newer update time, so ties keep the earlier one in map
            // iteration order.
            long latestUpdatetime = 0, curTime = 0;
            WLServiceHandler selectedService = null;
            for (Map.Entry<String, WLServiceHandler> entry : m_handlers.entrySet()) {

                WLServiceHandler wlServiceHandler = entry.getValue();

                if (wlServiceHandler == null) {
                    continue;
                }

                // Handlers whose last status was empty, unknown or unparsable are never chosen.
                if (wlServiceHandler.m_isInErrorState) {
                    continue;
                }

                if (selectedService == null) {
                    latestUpdatetime = wlServiceHandler.m_lastUpdateTime;
                    selectedService = wlServiceHandler;
                } else {
                    curTime = wlServiceHandler.m_lastUpdateTime;
                    if (curTime > latestUpdatetime) {
                        latestUpdatetime = curTime;
                        selectedService = wlServiceHandler;
                    }
                }

                // Focus overrides time and stops the loop. Handler A at time 200 and handler B at
                // time 100 with focus give B in either iteration order. With two focused handlers,
                // the first one iterated wins.
                if(wlServiceHandler.m_isOnFocus) {
                    selectedService = wlServiceHandler;
                    break;
                }
            }
            return selectedService;
        }
    }

    @Override
    public boolean onCommand(Command command) {
        if (command.getCommandID() == KeyboardCommand.ID) {
            KeyboardCommand keyboardCommand = new KeyboardCommand(command.getRawCommandData());
            short virtualKey = keyboardCommand.getVirtualKey();
            WLServiceHandler serviceHandler = getActiveServiceHandler();

            if (serviceHandler == null || serviceHandler.m_isInErrorState) {
                return false;
            }

            // Only action type 2 sends a request; other action types for the same key are ignored.
            if (keyboardCommand.getActionType() == 2) {
                String command_key_to_send = null;
                switch (virtualKey) {
                    // play/pause toggle
                    case WLTypes.VK_MEDIA_PLAY_PAUSE:
                        // The toggle follows this handler's last reported status. For example,
                        // after a PLAYING notification, the key sends PAUSE.
                        if(serviceHandler.m_isPlaying) {
                            command_key_to_send = sc_MediaPlayerServicePauseCommand;
                        } else {
                            command_key_to_send = sc_MediaPlayerServicePlayCommand;
                        }
                        break;

                    case WLTypes.VK_MEDIA_STOP:
                        // Stop is mapped to the pause command.
                        command_key_to_send = sc_MediaPlayerServicePauseCommand;
                        break;

                    case WLTypes.VK_MEDIA_PREV_TRACK:
                        command_key_to_send = sc_MediaPlayerServicePrevCommand;
                        break;

                    case WLTypes.VK_MEDIA_NEXT_TRACK:
                        command_key_to_send = sc_MediaPlayerServiceNextCommand;
                        break;

                    default:
                        break;
                }

                if (command_key_to_send != null) {
                    ServiceRequest serviceRequest = new ServiceRequest();
                    // Commands are sent as PUT with a null body, and the action is carried in the
                    // query string of the path.
                    serviceRequest.setRequestMethod(ERequestMethod.PUT);
                    serviceRequest.setRequestBody(null);
                    // The response arrives in onResponseReceived and updates this same handler's
                    // state.
                    serviceHandler.sendRequest(command_key_to_send, serviceRequest);
                }
            }

        }
        // Returns false on every path, including after a request was sent.
        return false;
    }

    @Override
    public void onServiceRegistered(String serviceName, List<String> protocols) {
        // Any service registration, whatever its name or protocols, restarts the search for the
        // media player protocol. Names that are already known are skipped in onServiceFound.
        m_serviceManager.findServiceByProtocol(sc_MediaPlayerServiceProtocolName,
                this, false);
    }

    @Override
    public void onServiceUnregistered(String serviceName) {
        // An empty name is ignored.
        if (!serviceName.isEmpty()) {
            removeHandlerForServiceName(serviceName);
        }
    }

    @Override
    public boolean onServiceFound(ServiceProxy serviceProxy, int flags) {

        String service_name = serviceProxy.getServiceName();

        synchronized (this) {
            // Null and duplicate names are skipped, so repeated discovery does not add a second
            // notification handler for the same service.
            if (service_name != null && !m_handlers.containsKey(service_name)) {
                WLServiceHandler serviceHandler = new WLServiceHandler(service_name, serviceProxy);
                m_handlers.put(service_name, serviceHandler);
                serviceProxy.registerForNotification(sc_MediaPlayerServiceResourcePath, serviceHandler);
            }
        }

        MCSLogger.log(TAG, "onServiceFound - Connected to Media Player Service!");
        // Returns true for every found service, and logs even when the service was already known.
        return true;
    }

    @Override
    public void onServiceDiscoveryCompleted(int numServicesFound) {
        // Logs only when numServicesFound is 0. Discovery failure goes through this same path with 0.
        if (numServicesFound == 0) {
            MCSLogger.log(TAG, "onServiceFound - Media Player Service is not available!");
        }
    }

    @Override
    public void onServiceDiscoveryFailed(EServiceDiscoveryErrorCode eServiceDiscoveryErrorCode) {
        onServiceDiscoveryCompleted(0);
    }

    @Override
    public void onClientConnected() {
        if (!m_isSubscribed) {
            m_serviceManager.registerForServiceStatusNotification(this);
            m_isSubscribed = true;
        }
    }

    @Override
    public void onClientDisconnected() {
        if (m_isSubscribed) {
            m_serviceManager.unRegisterForServiceStatusNotification(this);
            m_isSubscribed = false;
        }
    }

    @Override
    public String getPluginID() {
        return sc_HWButtonMediaControllPluginID;
    }

    private class WLServiceHandler implements IServiceNotificationHandler, IServiceResponseNotification {

        private String m_serviceName;
        private ServiceProxy m_serviceProxy;
        private boolean m_isPlaying;
        private boolean m_isOnFocus;
        /**
         * Set by an empty, unparsable or unknown status and cleared by PLAYING or PAUSED. Handlers
         * in error are never selected for keys.
         */
        private boolean m_isInErrorState;
        /**
         * Wall-clock time of the last payload that parsed as JSON, even one with an unknown
         * status. It stays 0 until then.
         */
        private long m_lastUpdateTime;

        public WLServiceHandler(String serviceName, ServiceProxy serviceProxy) {
            m_serviceName = serviceName;
            m_serviceProxy = serviceProxy;
            m_lastUpdateTime = 0;
            m_isOnFocus = false;
            m_isPlaying = false;
            m_isInErrorState = false;
        }

        private void unregisterFromNotification() {
            if (m_serviceProxy != null) {
                m_serviceProxy.unregisterFromNotification(sc_MediaPlayerServiceResourcePath, this);
            }
        }

        @Override
        public void onNotification(String notificationName, byte[] data) {
            parseJSONNotificationData(data);
        }

        private void parseJSONNotificationData(byte[] data) {
            // Decoded as UTF-8. An empty payload sets the error state without touching time or
            // focus.
            String response = new String(data, Charset.forName("UTF-8"));
            if (response.length() > 0) {
                try {
                    JSONObject serviceResponse = new JSONObject(response);
                    // getString throws when mediaStatus is missing, which lands in the catch and
                    // sets the error state.
                    String playerState = serviceResponse.getString(sc_MediaPlayerServiceMediaStatusKey);
                    if (playerState != null && playerState.length() > 0) {
                        if (playerState.compareTo(sc_MediaPlayerServicePlaying) == 0) {
                            m_isPlaying = true;
                            m_isInErrorState = false;
                        } else if (playerState.compareTo(sc_MediaPlayerServicePaused) == 0) {
                            m_isPlaying = false;
                            m_isInErrorState = false;
                        } else {
                            // Any value other than PLAYING or PAUSED counts as an error.
                            m_isPlaying = false;
                            m_isInErrorState = true;
                        }
                    } else {
                        m_isInErrorState = true;
                        m_isPlaying = false;
                    };

                    // Updated even for an unknown status, so the ordering among handlers reflects
                    // the latest parsed message.
                    m_lastUpdateTime = System.currentTimeMillis();

                    // Parse UI focus flag
                    m_isOnFocus = serviceResponse.optBoolean(sc_UIFocusKey, false);

                } catch (JSONException e) {
                    MCSLogger.log(MCSLogger.ELogType.eError, TAG, "Failed to parse service response!", e);
                    // A parse failure keeps the previous update time and focus flag.
                    m_isPlaying = false;
                    m_isInErrorState = true;
                }
            } else {
                m_isPlaying = false;
                m_isInErrorState = true;
            }
        }

        private void sendRequest(String path, ServiceRequest request) {
            if (m_serviceProxy != null) {
                m_serviceProxy.sendRequest(path, request, this);
            }
        }

        @Override
        public void onResponseReceived(ServiceRequest serviceRequest, ServiceResponse serviceResponse) {
            // An empty body only logs and leaves the state as it was, unlike an empty
            // notification, which sets the error state.
            if (serviceResponse == null || serviceResponse.getResponseBody().length <= 0) {
                MCSLogger.log(TAG, "WLServiceHandler::onResponseReceived() - " +
                                "null or empty response.");
            } else {
                parseJSONNotificationData(serviceResponse.getResponseBody());
            }
        }

        @Override
        public void onRequestFailed(ServiceRequest serviceRequest, EServiceErrorCode eServiceErrorCode, ServiceResponse serviceResponse) {
            // A failed request only logs. The handler's state is unchanged, so the next key press
            // can pick it again.
            MCSLogger.log(MCSLogger.ELogType.eError, TAG, String.format("WLServiceHandler.onRequestFailed(code(%s))",
                                                                        eServiceErrorCode != null ? eServiceErrorCode.name() : "null"));
        }
    }
}
