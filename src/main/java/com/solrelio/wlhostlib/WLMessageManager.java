/*
 * Keeps a queue of user notices and shows each one either as a dialog over the current activity or
 * through a registered home-screen presenter, remembering which notices the user has dismissed.
 * init wires the manager to the app manager and webview manager callbacks, loads the
 * dismissed-hash list from the default SharedPreferences, adds the built-in notices and runs a
 * first cycleMessages pass. cycleMessages is the single decision point: it runs again on app-list
 * events, on home app initialization and after every dialog closes, and for each queued notice it
 * checks session dismissal, the activation callback and the date window. The queue, hash map,
 * dismissed sets and showing flags are shared by all of these paths, so init must run before any
 * other call because it sets m_preferences and the activity.
 */
package com.solrelio.wlhostlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.plugininterfaceslib.interfaces.EBackendError;
import com.solrelio.plugininterfaceslib.interfaces.IWLAppManagerNotification;
import com.solrelio.plugininterfaceslib.interfaces.IWLHomeAppNotification;
import com.solrelio.weblink.utils.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class WLMessageManager implements IWLAppManagerNotification, IWLHomeAppNotification {
    private static final String TAG = "WLMessageManager";
    /**
     * Preference key whose value is the dismissed hashes joined by commas; a missing value means
     * nothing has been dismissed.
     */
    public static final String KEY_DISMISSED_MESSAGES_HASHES = "dismissed_messages_hashes";


    /**
     * Home-screen notices are not drawn here: presentPopup receives the notice plus a layout
     * resource id, and removePopup is called when the app list changes.
     */
    public interface IPopupPresenter {
        void presentPopup(final WLMessage message, final int layout);
        void removePopup();
    }

    private static WLMessageManager ms_instance;
    /**
     * Lazily created on first call; only this accessor is synchronized, not the methods that
     * change the queue.
     */
    public static synchronized WLMessageManager getInstance() {
        if (ms_instance == null) {
            ms_instance = new WLMessageManager();
        }
        return ms_instance;
    }

    private IPopupPresenter m_popupPresenter;
    private Activity m_activity;
    private Context m_applicationContext;
    private SharedPreferences m_preferences;
    /**
     * Set to true on the UI thread just before a dialog is shown and cleared in every dialog
     * button or cancel handler; cycleMessages skips phone notices while it is true.
     */
    private boolean m_isShowingPhoneMessage;
    /**
     * Changed only through setIsShowingHomeAppMessage, so the presenter side must report when its
     * popup is visible.
     */
    private boolean m_isShowingHomeAppMessage;


    /**
     * Ordered and de-duplicated by WLMessage's own ordering, so two notices that compare as equal
     * occupy one slot.
     */
    private final SortedSet<WLMessage> m_messages = new TreeSet<>();
    /**
     * Repeating notices acknowledged with OK land here; they are hidden until init clears the set,
     * and the set is not persisted.
     */
    private final Set<WLMessage> m_dismissedMessagesForCurrentSession = new HashSet<>();
    /**
     * Lookup from hash string to the queued notice, kept in step with m_messages by addMessage and
     * removeMessage.
     */
    private final Map<String, WLMessage> m_hashMessageMap = new HashMap<>();
    /**
     * Hashes of permanently dismissed notices, mirrored to preferences by removeMessage and
     * refilled by readDismissedMessagesFromPreferences.
     */
    private final Set<String> m_dismissedHashes = new HashSet<>();
    /**
     * Home-screen notices are held back until onHomeAppInitialized sets this.
     */
    private boolean m_isHomeAppInitialized = false;

    /**
     * Order matters: preferences must be loaded before the dismissed list is read, and the
     * dismissed list must be read before addHardcodedMessages so that addMessage can reject
     * notices dismissed in earlier runs.
     */
    public void init(Activity activity) {
        setActivity(activity);
        setApplicationContext(activity.getApplicationContext());
        WLHost.getInstance().getAppManager().registerNotification(this);
        WLHost.getInstance().getWebviewManager().registerNotificationHomeApp(this);

        m_preferences = PreferenceManager.getDefaultSharedPreferences(m_applicationContext);
        m_messages.clear();
        m_dismissedMessagesForCurrentSession.clear();
        m_hashMessageMap.clear();
        m_dismissedHashes.clear();
        readDismissedMessagesFromPreferences();
        addHardcodedMessages();
    }

    public void registerPopupPresenter(IPopupPresenter popupPresenter) {
        m_popupPresenter = popupPresenter;
    }

    public void unregisterPopupPresenter() {
        m_popupPresenter = null;
    }

    private void setActivity(Activity activity) {
        m_activity = activity;
    }

    private void setApplicationContext(Context context) {
        m_applicationContext = context;
    }

    public void addMessage(WLMessage message) {
        if (message == null) {
            MCSLogger.log(MCSLogger.ELogType.eError, TAG, "Trying to add null message. Ignoring.");
            return;
        }

        // Messages are keyed by their hash string; a message that already exists or was
        // dismissed before is not added again
        String hashString = message.getHashString();

        // Because dismissed hashes are persisted, a notice removed once is rejected here on every
        // later add, including after a restart.
        if ((m_hashMessageMap.get(hashString) == null) && !m_dismissedHashes.contains(hashString)) {
            m_messages.add(message);
            m_hashMessageMap.put(hashString, message);
        } else {
            MCSLogger.log(MCSLogger.ELogType.eError, TAG, "addMessage() - already exists or already removed!");
        }
    }

    /**
     * Permanent dismissal: takes the notice out of the queue, records its hash for this run and
     * for later runs, and hides it for the session. apply() writes the preference asynchronously.
     * Needs init to have run, since m_preferences is used.
     */
    public void removeMessage(WLMessage message) {
        String hashString = message.getHashString();

        if (m_hashMessageMap.get(hashString) != null) {
            m_hashMessageMap.remove(hashString);
            m_messages.remove(message);
            m_dismissedHashes.add(hashString);
            m_dismissedMessagesForCurrentSession.add(message);
            // The joined string is never null here because a hash was just added to
            // m_dismissedHashes.
            m_preferences.edit().putString(KEY_DISMISSED_MESSAGES_HASHES, getDismissedMessagesHashesAsString()).apply();
        }
        else {
            MCSLogger.log(MCSLogger.ELogType.eError, TAG, String.format("removeMessage(%s) - message does not exists!", hashString));
        }
    }

    /**
     * Linear search of the queue; the loop breaks before removing, so m_messages is not changed
     * while it is being iterated. An unknown hash is silently ignored.
     */
    private void removeMessageByHashString(String hashString) {
        WLMessage message = null;
        for (WLMessage msg : m_messages) {
            if (hashString.equals(msg.getHashString())) {
                message = msg;
                break;
            }
        }

        if (message != null) {
            removeMessage(message);
        }
    }

    /**
     * Example: hashes {a, b} build "a,b," and the trailing comma is dropped to give "a,b"; the
     * order follows HashSet iteration. Returns null when nothing is dismissed, which stores a null
     * value under the key.
     */
    private String getDismissedMessagesHashesAsString() {
        if (m_dismissedHashes.size() == 0) {
            return null;
        }
        StringBuilder s = new StringBuilder();

        for (String next : m_dismissedHashes) {
            s.append(next);
            s.append(",");
        }
        // Remove last comma separator
        s.deleteCharAt(s.length() - 1);

        return s.toString();
    }

    public void setIsShowingHomeAppMessage(boolean isShowingHomeAppMessage) {
        m_isShowingHomeAppMessage = isShowingHomeAppMessage;
    }

    /**
     * Re-reads preferences first so dismissals written elsewhere drop notices from the queue
     * before any are shown. A notice is eligible only when strictly after its start and strictly
     * before its end; a null start or end leaves that side open.
     */
    public void cycleMessages() {
        readDismissedMessagesFromPreferences();
        Date now = new Date();

        for (WLMessage message : m_messages) {
            if (m_dismissedMessagesForCurrentSession.contains(message)) {
                continue;
            }
            // Every notice placed in the queue needs a non-null m_callback, since it is called
            // without a check.
            if (!message.m_callback.activationRuleCheck()) {
                continue;
            }
            if ( message.m_startDate != null && now.getTime() <= message.m_startDate.getTime()) {
                continue;
            }
            if ( message.m_endDate != null && now.getTime() >= message.m_endDate.getTime()) {
                continue;
            }

            // Phone notices go to a dialog only when no dialog is up; continue keeps a phone
            // notice from also falling into the home-screen check.
            if ((message.m_displayLocation == WLMessage.WLMessageDisplayLocation.WLMessageDisplayLocationPhone) && !m_isShowingPhoneMessage) {
                showMessageForPhone(message);
                continue;
            }
            // Home-screen notices need both the home app ready and no popup reported as visible.
            if ((message.m_displayLocation == WLMessage.WLMessageDisplayLocation.WLMessageDisplayLocationHomeScreen) && m_isHomeAppInitialized && !m_isShowingHomeAppMessage) {
                showMessageForHomeScreen(message);
            }
        }
    }

    /**
     * A missing preference clears the in-memory set; otherwise tokens are added without clearing,
     * so the set only grows during a run. StringTokenizer skips empty tokens, so ",a,,b" yields a
     * and b.
     */
    private void readDismissedMessagesFromPreferences() {
        String hashesCsvString = m_preferences.getString(KEY_DISMISSED_MESSAGES_HASHES, null);
        if (hashesCsvString == null) {
            m_dismissedHashes.clear();
            return;
        }

        StringTokenizer hashesEnumerator = new StringTokenizer(hashesCsvString, ",");

        while (hashesEnumerator.hasMoreTokens()) {
            String hashToken = null;
            try {
                hashToken = hashesEnumerator.nextToken();
            } catch (NumberFormatException ignored) {
            }
            if (hashToken != null) {
                m_dismissedHashes.add(hashToken);
            }
        }

        // removeMessageByHashString calls removeMessage, which adds the same hash back; the hash
        // is already present, so the set is not changed while this loop iterates it.
        for (String hash : m_dismissedHashes) {
            removeMessageByHashString(hash);
        }
    }

    /**
     * Uses the standard popup layout; the overload below takes a custom one.
     */
    public void showMessageForHomeScreen(final WLMessage message) {
        showMessageForHomeScreen(message, R.layout.popup_message_layout);
    }

    /**
     * Needs both an activity and a presenter; if either is missing it logs and returns without
     * showing anything or changing state.
     */
    public void showMessageForHomeScreen(final WLMessage message, int messageLayoutId) {
        if (m_activity == null) {
            MCSLogger.log(MCSLogger.ELogType.eError, TAG, "showMessageForHomeScreen() - no activity!");
            return;
        }

        if (m_popupPresenter == null) {
            MCSLogger.log(MCSLogger.ELogType.eError, TAG, "showMessageForHomeScreen() - no popup presenter!");
            return;
        }

        m_popupPresenter.presentPopup(message, messageLayoutId);
    }

    public void hideMessageFromHomeScreen() {
        if (m_popupPresenter == null) {
            MCSLogger.log(MCSLogger.ELogType.eError, TAG, "showMessageForHomeScreen() - no popup presenter!");
            return;
        }

        m_popupPresenter.removePopup();
    }

    /**
     * A finishing or destroyed activity is dropped so no dialog is attached to it; after that,
     * phone notices are only logged until init supplies a new activity.
     */
    private void showMessageForPhone(final WLMessage message) {
        if (m_activity != null && (m_activity.isFinishing() || m_activity.isDestroyed())) {
            m_activity = null;
        }
        if (m_activity == null) {
            MCSLogger.log(MCSLogger.ELogType.eError, TAG, "showMessageForPhone() - no activity!");
            return;
        }

        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(m_activity);
        dlgAlert.setMessage(message.m_text);
        dlgAlert.setTitle(message.m_title);
        // OK removes a one-time notice for good but hides a repeating one only for this session;
        // either way the flag is cleared and the queue re-cycled so the next eligible notice can
        // appear.
        dlgAlert.setPositiveButton(Resources.getSystem().getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (message.m_type == WLMessage.WLMessageType.WLMessageTypeOneTime) {
                            removeMessage(message);
                        } else if (message.m_type == WLMessage.WLMessageType.WLMessageTypeRepeating) {
                            m_dismissedMessagesForCurrentSession.add(message);
                        }
                        dialog.dismiss();
                        m_isShowingPhoneMessage = false;
                        cycleMessages();
                    }
                });

        // Only repeating notices get the extra dismiss button, which removes them permanently
        // through removeMessage.
        if (message.m_type == WLMessage.WLMessageType.WLMessageTypeRepeating) {
            dlgAlert.setNegativeButton(m_activity.getResources().getString(R.string.message_dismiss), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    removeMessage(message);
                    dialog.dismiss();
                    m_isShowingPhoneMessage = false;
                    cycleMessages();
                }
            });
        }

        // Cancel follows the same rules as the OK button.
        dlgAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (message.m_type == WLMessage.WLMessageType.WLMessageTypeOneTime) {
                    removeMessage(message);
                }
                else if (message.m_type == WLMessage.WLMessageType.WLMessageTypeRepeating) {
                    m_dismissedMessagesForCurrentSession.add(message);
                }
                dialog.dismiss();
                m_isShowingPhoneMessage = false;
                cycleMessages();
            }
        });
        // Back and outside touches do not close the dialog, so the user must pick a button.
        dlgAlert.setCancelable(false);

        // The builder is set up on the calling thread, but creation, the flag change and show
        // happen on the UI thread.
        AppUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog dlg = dlgAlert.create();
                m_isShowingPhoneMessage = true;
                dlg.show();
            }
        });

    }

    /**
     * Builds the built-in notices for one app ID: a repeating phone dialog and a one-time
     * home-screen popup. Both read strings from m_activity resources, then are queued unless
     * already past their end date, and a cycle runs at the end.
     */
    private void addHardcodedMessages() {
        if (m_applicationContext == null) {
            MCSLogger.log(MCSLogger.ELogType.eError, TAG, "addHardcodedMessages() - no application context!");
            return;
        }

        List<WLMessage> messages = new ArrayList<>();

        final WLMessage wazeMessagePhone = new WLMessage();
        wazeMessagePhone.m_identifier = "Waze.EndOfSupport.Phone";
        wazeMessagePhone.m_startDate = null;
        wazeMessagePhone.m_endDate = new GregorianCalendar(2019, Calendar.MAY, 19).getTime();
        wazeMessagePhone.m_displayLocation = WLMessage.WLMessageDisplayLocation.WLMessageDisplayLocationPhone;
        wazeMessagePhone.m_appID = "com.waze";
        wazeMessagePhone.m_appName = "Waze";
        wazeMessagePhone.m_title = m_activity.getResources().getString(R.string.app_notice_title, wazeMessagePhone.m_appName);
        wazeMessagePhone.m_text = m_activity.getResources().getString(R.string.app_notice_text, wazeMessagePhone.m_appName);
        wazeMessagePhone.m_type = WLMessage.WLMessageType.WLMessageTypeRepeating;
        // Active when the app ID is empty, or when the app list holds an entry whose ID matches
        // ignoring case and whose canActivate returns true.
        wazeMessagePhone.m_callback = new WLMessage.WLMessageCallback() {
            public boolean activationRuleCheck() {
                if (wazeMessagePhone.m_appID == null || wazeMessagePhone.m_appID.length() == 0) {
                    MCSLogger.log(TAG, String.format("Phone activationRuleCheck(%b)", true));
                    return true;
                }

                List<ShortAppInfo> apps = WLHost.getInstance().getAppManager().getAppInfos();

                // An empty or null list is only logged; the loop then finds no match and the check
                // returns false.
                if (apps == null || apps.size() == 0) {
                    MCSLogger.log(MCSLogger.ELogType.eDebug, TAG, "getApps is empty!");
                }

                if (apps != null) {
                    for (ShortAppInfo appInfo : apps) {
                        if (wazeMessagePhone.m_appID.toLowerCase().equals(appInfo.getAppID().toLowerCase())) {
                            if (appInfo.canActivate()) {
                                MCSLogger.log(TAG, String.format("Phone activationRuleCheck(%b)", true));
                                return true;
                            }
                        }
                    }
                }
                MCSLogger.log(TAG, String.format("Phone activationRuleCheck(%b)", false));
                return false;
            }

            // Left empty because a repeating phone notice is handled by its dialog buttons.
            public void dismissed() {
            }
        };


        final WLMessage wazeMessageHomeScreen = new WLMessage();
        wazeMessageHomeScreen.m_identifier = "Waze.EndOfSupport.HomeScreen";
        wazeMessageHomeScreen.m_startDate = null;
        wazeMessageHomeScreen.m_endDate = new GregorianCalendar(2019, Calendar.MAY, 19).getTime();
        wazeMessageHomeScreen.m_displayLocation = WLMessage.WLMessageDisplayLocation.WLMessageDisplayLocationHomeScreen;
        wazeMessageHomeScreen.m_appID = "com.waze";
        wazeMessageHomeScreen.m_appName = "Waze";
        wazeMessageHomeScreen.m_title = m_activity.getResources().getString(R.string.app_notice_title, wazeMessageHomeScreen.m_appName);
        wazeMessageHomeScreen.m_text = m_activity.getResources().getString(R.string.app_notice_text_hu, wazeMessageHomeScreen.m_appName);
        wazeMessageHomeScreen.m_type = WLMessage.WLMessageType.WLMessageTypeOneTime;
        // Same activation rule as the phone notice, without the logging.
        wazeMessageHomeScreen.m_callback = new WLMessage.WLMessageCallback() {
            public boolean activationRuleCheck() {
                if (wazeMessageHomeScreen.m_appID == null || wazeMessageHomeScreen.m_appID.length() == 0) {
                    return true;
                }

                List<ShortAppInfo> apps = WLHost.getInstance().getAppManager().getAppInfos();

                if (apps == null || apps.size() == 0) {
                    MCSLogger.log(MCSLogger.ELogType.eDebug, TAG, "getApps is empty!");
                }

                if (apps != null) {
                    for (ShortAppInfo appInfo : apps) {
                        if (wazeMessageHomeScreen.m_appID.toLowerCase().equals(appInfo.getAppID().toLowerCase())) {
                            if (appInfo.canActivate()) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            }

            // The one-time home-screen notice removes itself permanently when the presenter
            // reports it dismissed.
            public void dismissed() {
                removeMessage(wazeMessageHomeScreen);
            }
        };

        messages.add(wazeMessagePhone);
        messages.add(wazeMessageHomeScreen);

        // compareTo returns greater than 0 only when now is strictly after the end date; a notice
        // whose end equals now is still added, and cycleMessages then filters it out because it
        // requires now to be before the end.
        Date now = new Date();
        for (WLMessage msg : messages) {
            if (msg != null) {
                if (msg.m_endDate != null && (now.compareTo(msg.m_endDate) > 0)) {
                    MCSLogger.log(MCSLogger.ELogType.eDebug, TAG, "addHardcodedMessages() - this message has already expired, don't add it.");
                } else {
                    addMessage(msg);
                }
            }
        }
        cycleMessages();
    }

    /**
     * Only the app-available, finished-loading and apps-changed callbacks and onHomeAppInitialized
     * act; the remaining interface callbacks do nothing.
     */
    @Override
    public void onAppsStartedLoading() {

    }

    @Override
    public void onAppsFailedLoading(EBackendError error) {

    }

    @Override
    public void onUninstalledNativeAppLaunchRequested(String appId, String appName, String installLocation) {

    }

    @Override
    public void onAppDownloadProgress(double progress, int nrDownloads, int totalNrApps) {

    }

    @Override
    public void onAppsAvaialble() {
        cycleMessages();
    }

    @Override
    public void onAppsFinishedLoading() {
        cycleMessages();
    }

    @Override
    public void onAppsWillChange(boolean needHomeRestart) {

    }

    /**
     * Any visible popup is removed before re-cycling, since the app list it was chosen from has
     * changed.
     */
    @Override
    public void onAppsChanged(boolean needHomeRestart) {
        if ((m_isShowingHomeAppMessage) && (m_popupPresenter != null)) {
            m_popupPresenter.removePopup();
        }
        cycleMessages();
    }

    /**
     * Unblocks home-screen notices and runs a cycle at once so waiting ones can appear.
     */
    @Override
    public void onHomeAppInitialized() {
        m_isHomeAppInitialized = true;
        cycleMessages();
    }

    // Presents a region-specific Waze notice on the home screen.
    public void showWazeMessageForMotrexIsrael() {
        // This notice skips the queue entirely: it has no callback, dates or hash tracking, and is
        // shown at once through the presenter with the larger layout. It uses the application
        // context for resources.
        WLMessage wazeMessageHomeScreen = new WLMessage();
        wazeMessageHomeScreen.m_identifier = "Waze.MotrexIsrael.HomeScreen";
        wazeMessageHomeScreen.m_displayLocation = WLMessage.WLMessageDisplayLocation.WLMessageDisplayLocationHomeScreen;
        wazeMessageHomeScreen.m_appID = "com.waze";
        wazeMessageHomeScreen.m_appName = "Waze";
        wazeMessageHomeScreen.m_title = "TITLE";
        wazeMessageHomeScreen.m_text = m_applicationContext.getResources().getString(R.string.waze_notice_motrex_israel
        );
        wazeMessageHomeScreen.m_type = WLMessage.WLMessageType.WLMessageTypeRepeating;
        showMessageForHomeScreen(wazeMessageHomeScreen, R.layout.popup_message_layout_big);
    }

    public boolean addMessageFromJSON(String jsonString) {
        return false;
    }
}
