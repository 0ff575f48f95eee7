/*
 * Keeps the list of web apps and the home app. init restores them from the saved copies and wires
 * the catalogue handler to the WEBLINK command channel. updateAppInfo then downloads fresh
 * manifests on a background thread, reuses or refetches each app's icon and bundle under a per-app
 * folder, and publishApps swaps in the new lists, saves them and tells the registered listeners.
 * The lists and load flags are guarded by the object's monitor, and readers work on copies taken
 * through getApplications. The URL helpers map between an app's remote start folder and the file
 * URL of its unpacked bundle, so pages can be matched to apps and served locally.
 */
package com.solrelio.wlhostlib;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.plugininterfaceslib.interfaces.EBackendError;
import com.solrelio.plugininterfaceslib.interfaces.IAppManifest;
import com.solrelio.plugininterfaceslib.interfaces.IBackendAdapter;
import com.solrelio.plugininterfaceslib.interfaces.IWLAppManagerNotification;
import com.solrelio.weblink.core.commandhandling.AppCatalogCommand;
import com.solrelio.weblink.core.commandhandling.Command;
import com.solrelio.weblink.core.commandhandling.IWLOutputConnection;
import com.solrelio.weblink.core.commandhandling.SetCurrentAppCommand;
import com.solrelio.weblink.sdk.WEBLINK;
import com.solrelio.weblink.service.interfaces.WLAppInfoParcelable;
import com.solrelio.weblink.utils.WLUrlUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The web apps of the host: loaded from the backend set up by setupBackend (manifests, icons and
 * zipped bundles unpacked under the "WLAppsManager" folder), cached for the next start, and
 * offered to the home app, the plugins, the service and the head unit's app catalogue.
 * A bundle holds the files of its app's start page folder, so a page under that folder is served
 * from the unpacked copy.
 */
public class WLAppManager
{
    private static final String TAG = "WLAppManager";
    /**
     * Names under which saveApplicationsList stores, and init reads back, the app list, the home
     * app and the local debug apps.
     */
    private static final String APPS_FILE = "applications";
    private static final String HOME_APP_FILE = "home_app";
    private static final String LOCAL_APPS_FILE = "local_apps";

    /**
     * Copy-on-write so the loading thread can iterate listeners while others register or
     * unregister, without holding a lock.
     */
    private final List<IWLAppManagerNotification> m_notifications = new CopyOnWriteArrayList<IWLAppManagerNotification>();
    /**
     * Answers the head unit's catalogue and set-current-app commands; it gets a fresh copy of the
     * app list each time the list is saved or the statuses are updated.
     */
    final AppCatalogHandler m_catalogHandler = new AppCatalogHandler();
    /**
     * Only ever replaced as a whole under the object's monitor, never edited in place, so a copy
     * taken by getApplications stays consistent.
     */
    private ArrayList<AppInfo> m_applications = new ArrayList<AppInfo>();
    /**
     * Kept apart from m_applications; null before the first load, after clearData, and after an
     * invalid key.
     */
    private AppInfo m_homeApp;
    private ArrayList<DebugAppInfo> m_localApps = new ArrayList<DebugAppInfo>();
    private IBackendAdapter m_backend;
    private EBackendError m_lastDownloadError;
    /**
     * True while the apps shown came from the saved copy and no download has succeeded since.
     */
    private boolean m_isLoadedFromCache;
    /**
     * Set while a load thread runs, so that updateAppInfo starts at most one at a time.
     */
    private boolean m_isLoading;
    /**
     * Never null, so sendSettings can always put both values into its JSON.
     */
    private String m_animationMode = "";
    private String m_language = "";

    @SuppressWarnings("unchecked")
    public void init()
    {
        synchronized (this)
        {
            // Restores what saveApplicationsList last wrote; a non-empty restored list counts as
            // loaded from cache until a download succeeds.
            m_applications = (ArrayList<AppInfo>) WLHostUtils.loadObject(APPS_FILE, new ArrayList<AppInfo>());
            m_homeApp = (AppInfo) WLHostUtils.loadObject(HOME_APP_FILE, null);
            m_localApps = (ArrayList<DebugAppInfo>) WLHostUtils.loadObject(LOCAL_APPS_FILE, new ArrayList<DebugAppInfo>());
            m_isLoadedFromCache = !m_applications.isEmpty();
        }

        // The handler gets a copy, so a later replacement of m_applications reaches it only when
        // setActiveApps is called again.
        m_catalogHandler.setActiveApps(getApplications());
        // Commands the handler produces go out through the WEBLINK instance.
        m_catalogHandler.setConnection(new IWLOutputConnection() {
            @Override
            public boolean sendCommand(Command command)
            {
                return WEBLINK.getInstance().sendCommand(command);
            }
        });
        // A launch request for a native app that is not installed is passed to every listener with
        // the app's id, name and install location.
        m_catalogHandler.setNotification(new AppCatalogHandler.IUninstalledAppNotification() {
            @Override
            public void onUninstalledAppLaunchRequested(AppInfo appInfo)
            {
                for (IWLAppManagerNotification notification : m_notifications)
                    notification.onUninstalledNativeAppLaunchRequested(appInfo.getId(), appInfo.getName(), appInfo.getInstallLocation());
            }
        });
        // Subscribes the handler to the catalogue and set-current-app command IDs.
        WEBLINK.getInstance().registerCommandHandler(m_catalogHandler);
        WEBLINK.getInstance().registerForCommand(AppCatalogCommand.ID);
        WEBLINK.getInstance().registerForCommand(SetCurrentAppCommand.ID);
    }

    /**
     * Native apps may have been installed or removed while the host was away.
     */
    public void onAppResumed()
    {
        Context context = WLHost.getInstance().getApplication();
        // The copy is shallow, so updateStatus changes the same AppInfo objects that
        // m_applications holds.
        for (AppInfo app : getApplications())
            app.updateStatus(context);

        // Hands the handler the statuses just updated.
        m_catalogHandler.setActiveApps(getApplications());
    }

    public void registerNotification(IWLAppManagerNotification notification)
    {
        // Null and duplicate listeners (by equals) are ignored, so each listener hears each event
        // once.
        if (notification != null && !m_notifications.contains(notification))
            m_notifications.add(notification);
    }

    public void unregisterNotification(IWLAppManagerNotification notification)
    {
        m_notifications.remove(notification);
    }

    public synchronized boolean areAppsAvaialble()
    {
        return !m_applications.isEmpty();
    }

    public synchronized boolean isLoadedFromCache()
    {
        return m_isLoadedFromCache;
    }

    public synchronized EBackendError getLastDownloadError()
    {
        return m_lastDownloadError;
    }

    /**
     * A shallow copy: callers may add or remove entries without touching the shared list, but the
     * AppInfo objects themselves are shared.
     */
    public synchronized ArrayList<AppInfo> getApplications()
    {
        return new ArrayList<AppInfo>(m_applications);
    }

    public List<ShortAppInfo> getAppInfos()
    {
        List<ShortAppInfo> infos = new ArrayList<ShortAppInfo>();
        for (AppInfo app : getApplications())
            infos.add(new ShortAppInfo(app));

        return infos;
    }

    public synchronized List<DebugAppInfo> getLocalApplicationsList()
    {
        // Unlike getApplications, this hands out the live list rather than a copy.
        return m_localApps;
    }

    public WLAppInfoParcelable[] getParcelableApplications()
    {
        return AppInfo.convertAppInfoList(getApplications());
    }

    public WLAppInfoParcelable[] getApplicationsParcelable()
    {
        // Same result as getParcelableApplications.
        return getParcelableApplications();
    }

    /**
     * The apps for the home app, the valid local debug apps included.
     */
    public JSONArray getApplicationsAsJSON()
    {
        // getApplications returns a copy, so appending the debug apps here leaves m_applications
        // unchanged.
        List<AppInfo> apps = getApplications();
        for (DebugAppInfo debugApp : getLocalApplicationsList())
        {
            if (debugApp.m_isValid)
                apps.add(new AppInfo(debugApp));
        }

        JSONArray array = new JSONArray();
        try
        {
            for (AppInfo app : apps)
            {
                JSONObject object = new JSONObject();
                object.put("id", app.getId());
                object.put("name", app.getName());
                object.put("category", app.getCategory());
                // A downloaded icon is given as a file URL to its local copy; otherwise the
                // manifest's icon address is used.
                object.put("icon", app.getImageLocalFilePath() != null ? "file://" + app.getImageLocalFilePath() : app.getIcon());
                // Points into the unpacked bundle when the app has one under its start folder.
                object.put("startUrl", getStartPage(app));
                object.put("isNativeApp", app.isNativeApp());
                object.put("isMirrorApp", app.isMirroredApp());
                object.put("canActivate", app.getCanActivate());
                object.put("isEnabled", app.getIsEnabled());
                object.put("index", app.getIndex());
                array.put(object);
            }
        }
        catch (JSONException e)
        {
            // On a JSON error, the objects put before the failure are still returned.
            MCSLogger.log(TAG, "getApplicationsAsJSON", e);
        }
        return array;
    }

    public synchronized void setupBackend(String url, String key)
    {
        // Takes effect for the next load; a load already running keeps the backend it read at its
        // start.
        m_backend = new WLBackendAdapter(url, key);
    }

    /**
     * Loads the apps on a thread of its own; a load already running is let finish. Without force,
     * an app whose manifest did not change keeps its icon and unpacked bundle.
     */
    public void updateAppInfo(final Context context, final boolean force)
    {
        synchronized (this)
        {
            // Check and set under one lock, so two callers cannot both start a thread.
            if (m_isLoading)
                return;

            m_isLoading = true;
        }

        new Thread(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    loadApps(context, force);
                }
                finally
                {
                    // Cleared in finally, so an exception thrown by loadApps still lets the next
                    // update start.
                    synchronized (WLAppManager.this)
                    {
                        m_isLoading = false;
                    }
                }
            }
        }, TAG).start();
    }

    private void loadApps(Context context, boolean force)
    {
        // Listeners are called on this load thread, not on the main one.
        for (IWLAppManagerNotification notification : m_notifications)
            notification.onAppsStartedLoading();

        IBackendAdapter backend;
        synchronized (this)
        {
            // Read once, so the whole load uses one backend even if setupBackend runs meanwhile.
            backend = m_backend;
        }

        // The home manifest is fetched only when the list arrived. If either fails, or there is no
        // backend, the load fails with the backend's last error (UNSPECIFIED_ERROR when there is
        // none), and the current apps stay unless that error is INVALID_KEY.
        List<IAppManifest> manifests = backend == null ? null : backend.downloadAppManifests();
        IAppManifest homeManifest = manifests == null ? null : backend.downloadHomeApp();
        if (homeManifest == null)
        {
            EBackendError error = backend == null ? null : backend.getLastError();
            onLoadingFailed(error != null ? error : EBackendError.UNSPECIFIED_ERROR);
            return;
        }

        List<AppInfo> oldApps = getApplications();
        ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
        // the home app is the last one fetched
        int total = manifests.size() + 1;
        // One progress step per manifest plus one for the home app; with 4 manifests the total is
        // 5, and the first finished manifest reports 1/5 = 0.2.
        int done = 0;
        for (IAppManifest manifest : manifests)
        {
            if (!manifest.validateSignature())
            {
                // An app that fails the signature check is left out of the list, and a
                // ManifestValidationToast is posted to the main looper.
                new Handler(Looper.getMainLooper()).post(new ManifestValidationToast(this, context, manifest));
            }
            else
            {
                // done is this app's slot among total and is used to place the bundle's download
                // progress.
                AppInfo app = prepareApp(manifest, findApp(oldApps, manifest.getId()), backend, force, done, total);
                app.updateStatus(context);
                apps.add(app);
            }
            // Counted for skipped apps too, so progress still reaches total.
            notifyProgress(++done, total);
        }

        AppInfo oldHome;
        synchronized (this)
        {
            oldHome = m_homeApp;
        }
        // Prepared like the other apps, but without updateStatus and not added to the list.
        AppInfo home = prepareApp(homeManifest, oldHome, backend, force, done, total);
        notifyProgress(total, total);
        // Listeners are asked to restart the home app when there was none before or its manifest
        // changed.
        boolean needHomeRestart = oldHome == null || !home.isEqual(oldHome);

        publishApps(apps, home, needHomeRestart);
        synchronized (this)
        {
            // A successful load clears the last error and the cache flag.
            m_lastDownloadError = null;
            m_isLoadedFromCache = false;
        }

        for (IWLAppManagerNotification notification : m_notifications)
            notification.onAppsFinishedLoading();
    }

    private void notifyProgress(int done, int total)
    {
        for (IWLAppManagerNotification notification : m_notifications)
            notification.onAppDownloadProgress((double) done / total, done, total);
    }

    private void onLoadingFailed(EBackendError error)
    {
        synchronized (this)
        {
            m_lastDownloadError = error;
        }

        // An invalid key drops all apps and the home app and saves that empty state; any other
        // error keeps the current apps.
        if (error == EBackendError.INVALID_KEY)
            publishApps(new ArrayList<AppInfo>(), null, true);

        for (IWLAppManagerNotification notification : m_notifications)
            notification.onAppsFailedLoading(error);
    }

    private static AppInfo findApp(List<AppInfo> apps, String id)
    {
        for (AppInfo app : apps)
        {
            // Returns the first app with the same non-null id; a null id argument never matches.
            if (app.getId() != null && app.getId().equals(id))
                return app;
        }
        return null;
    }

    /**
     * Wraps the manifest and fetches its icon and bundle, unless the same manifest was loaded
     * before and force is off. The isEnabled flag chosen by the user stays.
     */
    private AppInfo prepareApp(IAppManifest manifest, AppInfo oldApp, IBackendAdapter backend, boolean force,
                               final int index, final int total)
    {
        AppInfo app = new AppInfo(manifest);
        app.setVersion(manifest.getLastModified());
        File appDir = getAppDir(app);
        // The user's enabled flag from the previous copy overrides what the new manifest says.
        if (oldApp != null)
            app.setIsEnabled(oldApp.getIsEnabled());

        // Reuse only when not forced, the old app exists, its manifest is identical, and either it
        // has no bundle or its app folder still exists; for example, an unchanged app whose folder
        // was deleted is fetched again.
        if (!force && oldApp != null && app.isEqual(oldApp) && (oldApp.getBundle() == null || appDir.isDirectory()))
        {
            app.setImageLocalFilePath(oldApp.getImageLocalFilePath());
            app.setImageCheckSum(oldApp.getImageCheckSum());
            app.setImageMimeType(oldApp.getImageMimeType());
            app.setImageWidth(oldApp.getImageWidth());
            app.setImageHeight(oldApp.getImageHeight());
            return app;
        }

        // Otherwise the folder is emptied and recreated before fetching, so files of an earlier
        // version do not linger.
        WLHostUtils.deleteDirectory(appDir);
        WLHostUtils.createDirectory(appDir);
        // No watcher is given for the icon, so it adds no progress.
        byte[] icon = app.getIcon() == null ? null : backend.downloadFile(app.getIcon(), null);
        if (icon != null && writeFile(new File(appDir, "icon"), icon))
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the bounds are decoded, so the mime type and size are read without building a
            // bitmap.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(icon, 0, icon.length, options);
            app.setImageLocalFilePath(new File(appDir, "icon").getAbsolutePath());
            app.setImageCheckSum(WLHostUtils.calculateMD5(icon));
            app.setImageMimeType(options.outMimeType);
            app.setImageWidth(options.outWidth);
            app.setImageHeight(options.outHeight);
        }

        // Native apps have no bundle to unpack.
        if (app.getBundle() != null && !app.isNativeApp())
        {
            byte[] bundle = backend.downloadFile(app.getBundle(), new IBackendAdapter.IDownloadWatcher() {
                // Content length reported by the server; with -1 for an unknown length, no
                // progress is reported.
                private int m_size;

                @Override
                public void onSizeRetrieved(int size)
                {
                    m_size = size;
                }

                @Override
                public void onProgress(int receivedSize)
                {
                    // Bundle progress is spread inside this app's slot: index 2 of total 5 with
                    // half the bundle received gives (2 + 0.5) / 5 = 0.5.
                    if (m_size > 0)
                    {
                        for (IWLAppManagerNotification notification : m_notifications)
                            notification.onAppDownloadProgress((index + (double) receivedSize / m_size) / total, index, total);
                    }
                }
            });
            // Unpacked into the app's bundle folder. A failed download or unpack is only logged
            // and the app is still listed; when no bundle folder results, its pages are served
            // remotely.
            if (bundle == null || DebugAppInfo.loadBundle(new ByteArrayInputStream(bundle), new File(appDir, "bundle").getAbsolutePath() + "/") == null)
                MCSLogger.log(TAG, "The bundle of " + app.getId() + " could not be loaded");
        }
        return app;
    }

    private static boolean writeFile(File file, byte[] data)
    {
        // Returns false after logging when the file cannot be written; the stream is closed
        // whether or not the write succeeds.
        try
        {
            FileOutputStream out = new FileOutputStream(file);
            try
            {
                out.write(data);
            }
            finally
            {
                out.close();
            }
            return true;
        }
        catch (IOException e)
        {
            MCSLogger.log(TAG, "Cannot write " + file, e);
            return false;
        }
    }

    private void publishApps(ArrayList<AppInfo> apps, AppInfo home, boolean needHomeRestart)
    {
        // Read before the swap. Listeners that already had apps get onAppsWillChange and then
        // onAppsChanged, while the first arrival of apps gives onAppsAvaialble instead.
        boolean hadApps = areAppsAvaialble();
        if (hadApps)
        {
            for (IWLAppManagerNotification notification : m_notifications)
                notification.onAppsWillChange(needHomeRestart);
        }

        synchronized (this)
        {
            m_applications = apps;
            m_homeApp = home;
        }
        // Called outside the lock, since saveApplicationsList takes it itself; it also refreshes
        // the catalogue handler.
        saveApplicationsList();

        // When there were no apps before and none arrived, listeners hear nothing.
        for (IWLAppManagerNotification notification : m_notifications)
        {
            if (hadApps)
                notification.onAppsChanged(needHomeRestart);
            else if (!apps.isEmpty())
                notification.onAppsAvaialble();
        }
    }

    public void onInvalidKeySet()
    {
        onLoadingFailed(EBackendError.INVALID_KEY);
    }

    /**
     * Forgets the apps, their files and the local debug apps.
     */
    public void clearData()
    {
        Context context = WLHost.getInstance().getApplication();
        synchronized (this)
        {
            m_applications = new ArrayList<AppInfo>();
            m_homeApp = null;
            m_localApps = new ArrayList<DebugAppInfo>();
            m_isLoadedFromCache = false;
        }
        // The catalogue handler is given null rather than an empty list.
        m_catalogHandler.setActiveApps(null);
        // Removes every app's icon and bundle folder.
        WLHostUtils.deleteDirectory(context.getDir("WLAppsManager", Context.MODE_PRIVATE));
        WLHostUtils.deleteDirectory(new File(context.getDir("WebLink", Context.MODE_PRIVATE), "local_apps"));
    }

    /**
     * Keeps the apps (with the isEnabled flags set through ShortAppInfo), the home app and the
     * local debug apps for the next start.
     */
    public void saveApplicationsList()
    {
        synchronized (this)
        {
            // The three objects are written under one lock, so they describe the same state.
            WLHostUtils.saveObject(m_applications, APPS_FILE);
            WLHostUtils.saveObject(m_homeApp, HOME_APP_FILE);
            WLHostUtils.saveObject(m_localApps, LOCAL_APPS_FILE);
        }
        // Keeps the catalogue in step with what was just saved.
        m_catalogHandler.setActiveApps(getApplications());
    }

    public void setAnimationMode(String animationMode)
    {
        // Null becomes empty, and each change broadcasts both settings at once.
        m_animationMode = animationMode == null ? "" : animationMode;
        sendSettings();
    }

    public void setLanguage(String language)
    {
        m_language = language == null ? "" : language;
        sendSettings();
    }

    /**
     * Tells the web views (WLWebViewWrapper) the settings in the form of getWLHostAppSettings.
     */
    private void sendSettings()
    {
        String language = m_language;
        // A code longer than two characters is replaced through WLHostUtils.getLanguageMap when
        // the map has an entry for it; shorter or unknown codes are sent as given.
        if (language.length() > 2 && WLHostUtils.getLanguageMap().containsKey(language))
            language = WLHostUtils.getLanguageMap().get(language);

        try
        {
            JSONObject settings = new JSONObject();
            settings.put("language", language);
            settings.put("animation_mode", m_animationMode);
            // Broadcast with action onChangedSettings, with the JSON text in the settings extra.
            WLHost.getInstance().getApplication().sendBroadcast(new Intent("onChangedSettings").putExtra("settings", settings.toString()));
        }
        catch (JSONException e)
        {
            MCSLogger.log(TAG, "sendSettings", e);
        }
    }

    private static File getAppDir(AppInfo app)
    {
        // Characters other than letters, digits, dot, underscore and hyphen become underscores, so
        // the id a/b:c gives the folder apps/a_b_c.
        String id = app.getId() == null ? "" : app.getId();
        return new File(WLHost.getInstance().getApplication().getDir("WLAppsManager", Context.MODE_PRIVATE),
                        "apps/" + id.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    /**
     * The start page's folder, as a remote URL and as the file URL of the unpacked bundle; null
     * when the app has no unpacked bundle.
     */
    private static String[] getBundleFolders(AppInfo app)
    {
        String startUrl = app.getStartUrl();
        File bundleDir = new File(getAppDir(app), "bundle");
        if (app.getBundle() == null || startUrl == null || startUrl.lastIndexOf('/') < 0 || !bundleDir.isDirectory()
            || (startUrl.indexOf("://") >= 0 && startUrl.lastIndexOf('/') < startUrl.indexOf("://") + 3))
            return null;

        return new String[] { startUrl.substring(0, startUrl.lastIndexOf('/') + 1), "file://" + bundleDir.getAbsolutePath() + "/" };
    }

    /**
     * The page to open for the app: its start page, from the unpacked bundle if it has one.
     */
    String getStartPage(AppInfo app)
    {
        String local = getLocalURLForApp(app.getStartUrl());
        return local != null ? local : app.getStartUrl();
    }

    /**
     * The home app's page, or null while there is none.
     */
    synchronized String getHomePageUrl()
    {
        return m_homeApp == null ? null : getStartPage(m_homeApp);
    }

    private List<AppInfo> getAppsWithHome()
    {
        // The home app is appended last, so in the bundle lookups an ordinary app whose folder
        // also matches wins.
        List<AppInfo> apps = getApplications();
        synchronized (this)
        {
            if (m_homeApp != null)
                apps.add(m_homeApp);
        }
        return apps;
    }

    /**
     * The app whose start page this is, remote or local.
     */
    public AppInfo getAppInfo(String url)
    {
        // A page of a bundle is first mapped back to its remote URL, then compared after
        // normalization with each app's start URL; the home app is not searched.
        String remote = matchAppUrlIfLocal(url);
        String normalized = WLUrlUtils.normalizeUrl(remote != null ? remote : url);
        if (normalized == null)
            return null;

        for (AppInfo app : getApplications())
        {
            if (normalized.equals(WLUrlUtils.normalizeUrl(app.getStartUrl())))
                return app;
        }
        return null;
    }

    /**
     * The page of the unpacked bundle for a page under an app's start folder, else null.
     */
    public String getLocalURLForApp(String url)
    {
        if (url == null)
            return null;

        for (AppInfo app : getAppsWithHome())
        {
            String[] folders = getBundleFolders(app);
            if (folders != null && url.startsWith(folders[0]))
                return folders[1] + url.substring(folders[0].length());
        }
        return null;
    }

    /**
     * The remote page for a page of an unpacked bundle, else null.
     */
    public String matchAppUrlIfLocal(String url)
    {
        if (url == null)
            return null;

        for (AppInfo app : getAppsWithHome())
        {
            String[] folders = getBundleFolders(app);
            // The reverse of getLocalURLForApp: the file folder prefix is swapped back to the
            // remote one.
            if (folders != null && url.startsWith(folders[1]))
                return folders[0] + url.substring(folders[1].length());
        }
        return null;
    }

    /**
     * The ID of the app the page belongs to; the URL itself for a page of no app.
     */
    public String URLToAppID(String url)
    {
        String remote = matchAppUrlIfLocal(url);
        String normalized = WLUrlUtils.normalizeUrl(remote != null ? remote : url);
        // Unlike getAppInfo, this is a prefix match: any page under an app's normalized start URL
        // belongs to that app, and the first app in list order wins.
        for (AppInfo app : getApplications())
        {
            String start = WLUrlUtils.normalizeUrl(app.getStartUrl());
            if (start != null && normalized.startsWith(start))
                return app.getId();
        }
        // When no app matches, the URL is returned as given, not normalized.
        return url;
    }

    /**
     * The start URL of the app (or local debug app) with this name, ignoring case, else null.
     */
    public String findAppLocationByAppName(String name)
    {
        for (AppInfo app : getApplications())
        {
            // Listed apps are searched before valid local debug apps, and the first name match
            // wins.
            if (app.getName() != null && app.getName().equalsIgnoreCase(name))
                return app.getStartUrl();
        }
        for (DebugAppInfo app : getLocalApplicationsList())
        {
            if (app.m_isValid && app.m_name.equalsIgnoreCase(name))
                return app.m_location;
        }
        return null;
    }

    /**
     * The script among the manifests' adapters (page URL -> script) for the page, else null.
     */
    public String getAdapterForApp(String url)
    {
        String remote = matchAppUrlIfLocal(url);
        String normalized = WLUrlUtils.normalizeUrl(remote != null ? remote : url);
        if (normalized == null)
            return null;

        for (AppInfo app : getApplications())
        {
            if (app.getAdapters() == null)
                continue;

            for (Map.Entry<String, String> adapter : app.getAdapters().entrySet())
            {
                // Adapter keys are normalized the same way and matched as prefixes; the first
                // match in HashMap iteration order is used, and that order is unspecified when
                // several keys match.
                if (normalized.startsWith(WLUrlUtils.normalizeUrl(adapter.getKey())))
                    return adapter.getValue();
            }
        }
        return null;
    }

    /**
     * Sets the attributes of the page's meta tag of that name (adding the tag when missing), for a
     * page of an unpacked bundle; other pages are not touched.
     */
    public void updateMetaTagInject(String url, String name, Map<String, String> attrs)
    {
        if (url == null || matchAppUrlIfLocal(url) == null)
            return;

        String path = url.substring("file://".length());
        for (char end : new char[] { '?', '#' })
        {
            if (path.indexOf(end) >= 0)
                path = path.substring(0, path.indexOf(end));
        }

        RandomAccessFile file = null;
        try
        {
            file = new RandomAccessFile(path, "rw");
            // The whole file is read into memory and decoded as UTF-8.
            byte[] content = new byte[(int) file.length()];
            file.readFully(content);
            String html = new String(content, "UTF-8");

            // The name comes first, then each attribute in map order; the name viewport with
            // width=device-width gives <meta name="viewport" width="device-width">.
            StringBuilder tag = new StringBuilder("<meta name=\"" + name + "\"");
            for (Map.Entry<String, String> attr : attrs.entrySet())
                tag.append(' ').append(attr.getKey()).append("=\"").append(attr.getValue()).append('"');
            tag.append(">");

            // The first meta tag whose quoted name attribute equals the name, in any letter case,
            // is replaced; otherwise the tag goes right after the opening head tag, or at the very
            // start when there is none.
            Matcher meta = Pattern.compile("<meta[^>]*name=[\"']" + Pattern.quote(name) + "[\"'][^>]*>", Pattern.CASE_INSENSITIVE).matcher(html);
            Matcher head = Pattern.compile("<head[^>]*>", Pattern.CASE_INSENSITIVE).matcher(html);
            if (meta.find())
                html = html.substring(0, meta.start()) + tag + html.substring(meta.end());
            else if (head.find())
                html = html.substring(0, head.end()) + tag + html.substring(head.end());
            else
                html = tag + html;

            // Written back in place and truncated to the new length, because the result may be
            // shorter than the old content.
            byte[] result = html.getBytes("UTF-8");
            file.seek(0);
            file.write(result);
            file.setLength(result.length);
            file.close();
        }
        catch (IOException e)
        {
            MCSLogger.log(TAG, "updateMetaTagInject: " + url, e);
        }
        finally
        {
            // Closes the file when an exception skipped the close above.
            if (file != null)
            {
                try
                {
                    file.close();
                }
                catch (IOException e)
                {
                    MCSLogger.log(TAG, "updateMetaTagInject: " + url, e);
                }
            }
        }
    }
}
