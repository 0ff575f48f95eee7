/*
 * AppInfo holds one app's manifest data together with host-side status flags: whether the app can
 * be activated, whether it can be launched, and whether it is a local debug app. It can be built
 * empty, copied from an IAppManifest, or built from a DebugAppInfo. setStartUrl and
 * setApplicationType both derive the application type and the mirrored/native flags, so the order
 * in which setters run decides the final values. updateStatus(Context) recomputes activation from
 * the start URL and install location, and for client-action URLs it sets canLaunch from a
 * callback. isEqual compares manifests field by field through null-aware helpers, and
 * convertToParcelable flattens a few fields into a string map.
 */
package com.solrelio.wlhostlib;

import android.content.Context;
import android.os.Build;

import com.solrelio.plugininterfaceslib.interfaces.AppPermissions;
import com.solrelio.plugininterfaceslib.interfaces.IAppManifest;
import com.solrelio.weblink.core.clientactions.EClientResponse;
import com.solrelio.weblink.service.interfaces.WLAppInfoParcelable;
import com.solrelio.weblink.utils.AppUtils;
import com.solrelio.weblink.utils.WLUrlUtils;
import com.solrelio.weblinkmultilaser.service.IClientActionStatusNotification;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serializable, so every field must stay serializable or be marked transient.
 */
class AppInfo implements Serializable, IAppManifest {

    /**
     * Exact, case-sensitive spellings that wlApplicationTypeFromString and
     * wlApplicationTypeToString map to and from EWLApplicationType.
     */
    public static final String WLApplicationTypeAutoDetectString = "AUTO_DETECT";
    public static final String WLApplicationTypeWebAppString = "WEB_APP";
    public static final String WLApplicationTypeNativeAppString = "NATIVE_APP";
    public static final String WLApplicationTypeMirroredAppString = "MIRRORED_APP";

    /**
     * Changing this value makes instances serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 1976764040181334316L;

    private boolean m_isEnabled = true;
    private String m_id;
    private String m_name;
    private String m_startUrl;
    private String m_bundle;
    private String m_lastModified;
    private List<String> m_modes;
    private String m_category;
    private HashMap<String, String> m_adapters;
    private String m_bundleUrlSuffix;
    private AppPermissions m_appPermissions;
    private AppPermissions m_permissions;
    private String m_agentString;
    private String m_icon;
    private boolean m_isNativeApp;
    private boolean m_autostart;
    private boolean m_allowBackground;
    private String m_version;
    /**
     * Image metadata is never set by any constructor except the debug one, which sets only the
     * local file path; the rest stay null or 0 until set.
     */
    private String m_imageLocalFilePath = null;
    private byte[] m_imageCheckSum = null;
    private String m_imageMimeType = null;
    private int m_imageWidth = 0;
    private int m_imageHeight = 0;
    private String m_installLocation = null;
    private int m_index;
    private boolean m_isMirroredApp;

    /**
     * True only when the instance was built from a DebugAppInfo.
     */
    private boolean m_isLocalDebugApp;
    /**
     * Written by the constructors, by setStartUrl (empty or mirrored URLs) and by updateStatus.
     */
    private boolean m_canActivate;
    private boolean m_canLaunch;
    private EWLApplicationType m_applicationType;

    /**
     * Leaves m_canActivate false and m_isEnabled true by field defaults, and m_startUrl null, so
     * setStartUrl must run before updateStatus is called.
     */
    AppInfo() {
        m_isMirroredApp = false;
        m_applicationType = EWLApplicationType.WLAT_AutoDetect;

        m_isLocalDebugApp = false;
    }

    /**
     * Setter order matters here. setIsNativeApp and setIsEnabled run before setStartUrl, which can
     * overwrite both for mirrored URLs. setIsMirroredApp and setApplicationType run after it, so
     * the manifest's own values replace what the URL implied. A non-empty type string wins over
     * the URL-derived type.
     */
    AppInfo(IAppManifest manifest) {

        if (manifest == null) {
            throw new IllegalArgumentException("manifest cannot be null");
        }
        m_isMirroredApp = false;
        m_applicationType = EWLApplicationType.WLAT_AutoDetect;
        m_isLocalDebugApp = false;

        // canLaunch starts false; the updateStatus callback sets it true once a client-action URL
        // reports it can launch or change state.
        setCanLaunch(false);
        setCanActivate(true);
        setAdapters(manifest.getAdapters());
        setAppPermissions(manifest.getAppPermissions());
        setAutoStart(manifest.isAutoStart());
        setBundle(manifest.getBundle());
        setBundleUrlSuffix(manifest.getBundleUrlSuffix());
        setCategory(manifest.getCategory());
        setIcon(manifest.getIcon());
        setIndex(manifest.getIndex());
        setIsEnabled(manifest.getIsEnabled());
        setIsNativeApp(manifest.isNativeApp());
        setLastModified(manifest.getLastModified());
        setModes(manifest.getModes());
        setName(manifest.getName());
        setStartUrl(manifest.getStartUrl());
        setAgentString(manifest.getAgentString());
        setAllowBackground(manifest.allowBackground());
        setId(manifest.getId());
        setInstallLocation(manifest.getInstallLocation());
        setIsMirroredApp(manifest.isMirroredApp());
        setApplicationType(manifest.getApplicationType());
    }

    /**
     * The type is initialised before the null check, which is harmless because a null argument
     * throws anyway. For an invalid debug app, only the debug flag is set and canActivate is
     * false. All other fields stay null, including the start URL.
     */
    AppInfo(DebugAppInfo debugApp) {
        m_isMirroredApp = false;
        m_applicationType = EWLApplicationType.WLAT_AutoDetect;

        if (debugApp == null) {
            throw new IllegalArgumentException("debugApp cannot be null");
        }

        m_isLocalDebugApp = true;

        setCanActivate(debugApp.m_isValid);

        if (m_canActivate) {
            setIsNativeApp(WLUrlUtils.isNativeAppUrl(debugApp.m_location));
            setAutoStart(debugApp.m_autostart);
            setBundle(debugApp.m_bundle);
            setCategory(debugApp.m_category);
            setIcon(debugApp.m_iconPath);
            setImageLocalFilePath(debugApp.m_iconPath);
            setStartUrl(debugApp.m_location);
            setModes(debugApp.m_modes);
            setName(debugApp.m_name);
            // The debug app's name doubles as its id.
            setId(debugApp.m_name);
            setAllowBackground(debugApp.m_runsInBackground);

            // The object is stored before "vehicledata" is added; because the field holds the same
            // reference, the stored permissions include it.
            AppPermissions permissions = new AppPermissions(null);
            setAppPermissions(permissions);

            if (debugApp.m_injectVehicleAPI) {
                permissions.addPermission("vehicledata");
            }

            m_index = 0; //debug apps always have index 0
            m_autostart = debugApp.m_autostart;
        }
    }

    /**
     * The branches are tried in order and only the first match applies: the bare mirror URL, then
     * client-action URLs, then mirrored apps without a package, then native apps, then everything
     * else. A null start URL throws NullPointerException on the first check.
     */
    void updateStatus(Context context) {
        if (getStartUrl().equals("wlmirror://")) {
            setCanActivate(true);
        } else if (WLHost.getInstance().getClientActionRequestManager().isClientActionURI(getStartUrl())) {
            setCanActivate(true);
            WLHost.getInstance().getClientActionRequestManager().canLaunchURI(
                    "wlhome://", getStartUrl(), new IClientActionStatusNotification() {
                        @Override
                        public void onClientActionStatus(int action_id, EClientResponse result) {
                            if (result == EClientResponse.CR_CAN_LAUNCH || result == EClientResponse.CR_CAN_CHANGE_STATE) {
                                setCanLaunch(true);
                            } else {
                                setCanLaunch(false);
                            }
                        }
                    });
        } else if (isMirroredApp() && !getStartUrl().equals("wlmirror://") &&
                (getInstallLocation() == null || getInstallLocation().isEmpty())) {
            setCanActivate(false); //disable mirrored apps for which we couldn't find the package name
        } else if (isNativeApp()) {
            // An empty or null install location short-circuits to false without asking AppUtils.
            // For example, a native app with install location "" is never activatable.
            boolean canActivate = (getInstallLocation() != null && !getInstallLocation().isEmpty());

            if (canActivate) {
                canActivate = (AppUtils.canActivateApp(getStartUrl(), context) ||
                        AppUtils.canLaunchApp(getStartUrl(), context));
            }

            setCanActivate(canActivate);
        } else {
            // This branch can only clear the flag for a blank URL such as "  ". A non-blank URL
            // keeps whatever canActivate already held.
            String url = getStartUrl();
            if (url == null || url.trim().length() == 0) {
                setCanActivate(false);
            }
        }
    }

    public boolean getCanActivate() {
        return m_canActivate;
    }

    public void setCanActivate(boolean canActivate) {
        this.m_canActivate = canActivate;
    }

    public boolean canLaunch() {
        return m_canLaunch;
    }

    public void setCanLaunch(boolean canLaunch) {
        m_canLaunch = canLaunch;
    }

    /**
     * Queries the WLHost singleton on each call, so the result follows the manager's current
     * rules.
     */
    public boolean isClientAction() {
        return WLHost.getInstance().getClientActionRequestManager().isClientActionURI(getStartUrl());
    }

    @Override
    public int getIndex() {
        return m_index;
    }

    public void setIndex(int index) {
        this.m_index = index;
    }

    @Override
    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        this.m_name = name;
    }

    @Override
    public String getStartUrl() {
        return m_startUrl;
    }

    public void setStartUrl(String startUrl) {
        if (startUrl != null && (startUrl.startsWith("wlmirror://") ||
            m_applicationType == EWLApplicationType.WLAT_MirroredApp)) {
            setIsMirroredApp(true);
            setIsNativeApp(true);
            m_applicationType = EWLApplicationType.WLAT_MirroredApp;

            if (startUrl.startsWith("wlmirror://") &&
                    !startUrl.equals("wlmirror://")) {
                startUrl = startUrl.substring("wlmirror://".length());
            }
            //mirrored apps can only be activated and enabled on Android 7+
            m_canActivate = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
            m_isEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        } else if (startUrl == null || startUrl.isEmpty()) {
            m_applicationType = EWLApplicationType.WLAT_Unknown;
            setCanActivate(false);
            // A null or empty URL is stored as "", so getStartUrl never returns null after this
            // setter has run.
            startUrl = "";
        } else {
            try {
                // java.net.URI accepts relative references, so a bare word like "abc" becomes
                // WebApp. A string with an illegal character, such as "my app" with its space,
                // throws and becomes NativeApp. m_isNativeApp is not changed on either path.
                new URI(startUrl);
                m_applicationType = EWLApplicationType.WLAT_WebApp;
            } catch (URISyntaxException e) {
                m_applicationType = EWLApplicationType.WLAT_NativeApp;
            }
        }

        this.m_startUrl = startUrl;
    }

    @Override
    public String getBundle() {
        return m_bundle;
    }

    public void setBundle(String bundle) {
        this.m_bundle = bundle;
    }

    @Override
    public String getLastModified() {
        return m_lastModified;
    }

    public void setLastModified(String lastModified) {
        this.m_lastModified = lastModified;
    }

    @Override
    public List<String> getModes() {
        return m_modes;
    }

    public void setModes(List<String> modes) {
        this.m_modes = modes;
    }

    @Override
    public String getCategory() {
        return m_category;
    }

    public void setCategory(String category) {
        this.m_category = category;
    }

    @Override
    public HashMap<String, String> getAdapters() {
        return m_adapters;
    }

    public void setAdapters(HashMap<String, String> adapters) {
        this.m_adapters = adapters;
    }

    @Override
    public String getBundleUrlSuffix() {
        return m_bundleUrlSuffix;
    }

    public void setBundleUrlSuffix(String bundleUrlSuffix) {
        this.m_bundleUrlSuffix = bundleUrlSuffix;
    }

    @Override
    public AppPermissions getAppPermissions() {
        return m_appPermissions;
    }

    public void setAppPermissions(AppPermissions appPermissions) {
        this.m_appPermissions = appPermissions;
    }

    @Override
    public String getAgentString() {
        return m_agentString;
    }

    public void setAgentString(String agentString) {
        this.m_agentString = agentString;
    }

    @Override
    public boolean isAutoStart() {
        return m_autostart;
    }

    public void setAutoStart(boolean autoStart) {
        m_autostart = autoStart;
    }

    @Override
    public String getIcon() {
        return m_icon;
    }

    public void setIcon(String icon) {
        this.m_icon = icon;
    }

    @Override
    public boolean isNativeApp() {
        return m_isNativeApp;
    }

    public void setIsNativeApp(boolean isNativeApp) {
        m_isNativeApp = isNativeApp;
    }

    public String getAppID() {
        return m_id;
    }

    @Override
    public boolean isEqual(IAppManifest other) {
        boolean result = other != null;

        if (result) {
            result = Integer.compare(getIndex(), other.getIndex()) == 0 &&
                    Boolean.compare(allowBackground(), other.allowBackground()) == 0 &&
                    Boolean.compare(isNativeApp(), other.isNativeApp()) == 0 &&
                    Boolean.compare(isAutoStart(), other.isAutoStart()) == 0 &&
                    Boolean.compare(isMirroredApp(), other.isMirroredApp()) == 0 &&
                    !areDifferent(getName(), other.getName()) &&
                    !areDifferent(getStartUrl(), other.getStartUrl()) &&
                    !areDifferent(getBundle(), other.getBundle()) &&
                    !areDifferent(getLastModified(), other.getLastModified()) &&
                    !areDifferent(getCategory(), other.getCategory()) &&
                    !areDifferent(getBundleUrlSuffix(), other.getBundleUrlSuffix()) &&
                    !areDifferent(getAgentString(), other.getAgentString()) &&
                    !areDifferent(getIcon(), other.getIcon()) &&
                    !areDifferent(getModes(), other.getModes()) &&
                    !areDifferent(getAdapters(), other.getAdapters()) &&
                    !areDifferent(getAppPermissions(), other.getAppPermissions());
        }

        return result;
    }

    /**
     * Two nulls are equal, and exactly one null is different; otherwise the decision is delegated
     * to AppPermissions.isEqual.
     */
    private boolean areDifferent(AppPermissions permissions1, AppPermissions permissions2) {
        boolean result = false;

        if ((permissions1 != null || permissions2 != null) &&
                (permissions1 == null || permissions2 == null)) {
            result = true;
        } else {
            if (permissions1 != null && permissions2 != null) {
                result = !permissions1.isEqual(permissions2);
            }
        }

        return result;
    }

    /**
     * Maps are equal when the sizes match and every key of map1 is in map2 with an equal value;
     * equal sizes then imply equal key sets. containsKey is needed because get returns null both
     * for a missing key and for a null value. For example, {a:null} against {b:null} would look
     * equal by values alone.
     */
    private boolean areDifferent(HashMap<String, String> map1, HashMap<String, String> map2) {
        boolean result = false;

        if ((map1 != null || map2 != null) &&
                (map1 == null || map2 == null)) {
            result = true;
        } else {
            if (map1 != null && map2 != null) {
                if (map1.size() != map2.size()) {
                    result = true;
                } else {
                    // get the keys of the 1st map:
                    Set<String> keys1 = map1.keySet();
                    for (String key : keys1) {
                        if (!map2.containsKey(key) || areDifferent(map1.get(key), map2.get(key))) {
                            result = true;
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Order-sensitive and null-safe per element: ["a","b"] versus ["b","a"] differs at index 0,
     * and lists of different sizes differ without any element check.
     */
    static boolean areDifferent(List<String> list1, List<String> list2) {
        boolean result = false;

        if ((list1 != null || list2 != null) &&
                (list1 == null || list2 == null)) {
            result = true;
        } else {
            if (list1 != null && list2 != null) {
                if (list1.size() != list2.size()) {
                    result = true;
                } else {
                    int size = list1.size();
                    for (int i = 0; i < size; i++) {
                        if (areDifferent(list1.get(i), list2.get(i))) {
                            result = true;
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Null-safe, case-sensitive comparison; two nulls count as equal.
     */
    private static boolean areDifferent(String str1, String str2) {
        return (str1 == null && str2 != null) ||
                (str1 != null && str2 == null) ||
                (str1 != null && str2 != null && str1.compareTo(str2) != 0);
    }

    @Override
    public boolean getIsEnabled() {
        return m_isEnabled;
    }

    @Override
    public void setIsEnabled(boolean isEnabled) {
        this.m_isEnabled = isEnabled;
    }

    @Override
    public boolean allowBackground() {
        return m_allowBackground;
    }

    public void setAllowBackground(boolean allowBackground) {
        this.m_allowBackground = allowBackground;
    }

    public boolean isLocalDebugApp() {
        return m_isLocalDebugApp;
    }

    @Override
    public String getId() {
        return m_id;
    }

    public void setId(String id) {
        this.m_id = id;
    }

    public void setVersion(String version) {
        this.m_version = version;
    }

    public String getVersion() {
        return m_version;
    }

    public String getImageLocalFilePath() {
        return m_imageLocalFilePath;
    }

    public void setImageLocalFilePath(String imageLocalFilePath) {
        this.m_imageLocalFilePath = imageLocalFilePath;
    }

    public byte[] getImageCheckSum() {
        return m_imageCheckSum;
    }

    public void setImageCheckSum(byte[] imageCheckSum) {
        this.m_imageCheckSum = imageCheckSum;
    }

    public String getImageMimeType() {
        return m_imageMimeType;
    }

    public void setImageMimeType(String imageMimeType) {
        this.m_imageMimeType = imageMimeType;
    }

    public int getImageWidth() {
        return m_imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.m_imageWidth = imageWidth;
    }

    public int getImageHeight() {
        return m_imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.m_imageHeight = imageHeight;
    }

    @Override
    public String getInstallLocation() {
        return m_installLocation;
    }

    public void setInstallLocation(String installLocation) {
        this.m_installLocation = installLocation;
    }

    /**
     * Only seven fields are exported. Null strings become "", booleans become "true" or "false",
     * and the mirrored flag uses the key "isMirrorApp".
     */
    public WLAppInfoParcelable convertToParcelable() {
        Map<String, String> appInfo = new HashMap<>();
        appInfo.put("id", m_id != null ? m_id : "");
        appInfo.put("version", m_version != null ? m_version : "");
        appInfo.put("name", m_name != null ? m_name : "");
        appInfo.put("startUrl", m_startUrl != null ? m_startUrl : "");
        appInfo.put("bundle", m_bundle != null ? m_bundle : "");
        appInfo.put("isNativeApp", m_isNativeApp ? "true" : "false");
        appInfo.put("isMirrorApp", m_isMirroredApp ? "true" : "false");

        return new WLAppInfoParcelable(appInfo);
    }

    /**
     * Returns null rather than an empty array for a null or empty list. Each element is
     * dereferenced, so elements must be non-null.
     */
    public static WLAppInfoParcelable[] convertAppInfoList(List<AppInfo> appInfoList) {

        WLAppInfoParcelable[] result = null;

        if (appInfoList != null && !appInfoList.isEmpty()) {
            result = new WLAppInfoParcelable[appInfoList.size()];
            int index = 0;

            for (AppInfo appInfo : appInfoList) {
                result[index] = appInfo.convertToParcelable();
                ++index;
            }
        }

        return result;
    }

    @Override
    public boolean isMirroredApp() {
        return m_isMirroredApp;
    }

    public void setIsMirroredApp(boolean isMirroredApp) {
        m_isMirroredApp = isMirroredApp;
    }

    /**
     * WLAT_Unknown has no string form and maps to "".
     */
    @Override
    public String getApplicationType() {
        return wlApplicationTypeToString(m_applicationType);
    }

    /**
     * A null or empty string is ignored. An unrecognised string becomes WLAT_Unknown and leaves
     * the flags untouched, as do AutoDetect and Unknown. NativeApp sets native but leaves the
     * mirrored flag as it was, while WebApp clears both flags.
     */
    public void setApplicationType(String applicationType) {
        if (applicationType != null && !applicationType.isEmpty()) {
            m_applicationType = wlApplicationTypeFromString(applicationType);

            if (m_applicationType == EWLApplicationType.WLAT_MirroredApp) {
                setIsMirroredApp(true);
                setIsNativeApp(true);
            } else if (m_applicationType == EWLApplicationType.WLAT_NativeApp) {
                setIsNativeApp(true);
            } else if (m_applicationType == EWLApplicationType.WLAT_WebApp) {
                setIsMirroredApp(false);
                setIsNativeApp(false);
            }
        }
    }

    /**
     * Exact, case-sensitive match; for example "web_app" yields WLAT_Unknown.
     */
    private static EWLApplicationType wlApplicationTypeFromString(String string) {
        EWLApplicationType result;

        if (string.equals(WLApplicationTypeAutoDetectString)) {
            result = EWLApplicationType.WLAT_AutoDetect;
        } else if (string.equals(WLApplicationTypeWebAppString)) {
            result = EWLApplicationType.WLAT_WebApp;
        } else if (string.equals(WLApplicationTypeNativeAppString)) {
            result = EWLApplicationType.WLAT_NativeApp;
        } else if (string.equals(WLApplicationTypeMirroredAppString)) {
            result = EWLApplicationType.WLAT_MirroredApp;
        } else {
            result = EWLApplicationType.WLAT_Unknown;
        }

        return result;
    }

    private static String wlApplicationTypeToString(EWLApplicationType appType) {
        String result = "";

        if (appType == EWLApplicationType.WLAT_AutoDetect) {
            result = WLApplicationTypeAutoDetectString;
        } else if (appType == EWLApplicationType.WLAT_WebApp) {
            result = WLApplicationTypeWebAppString;
        } else if (appType == EWLApplicationType.WLAT_NativeApp) {
            result = WLApplicationTypeNativeAppString;
        } else if (appType == EWLApplicationType.WLAT_MirroredApp) {
            result = WLApplicationTypeMirroredAppString;
        }

        return result;
    }

    /**
     * Always returns true for every instance.
     */
    @Override
    public boolean validateSignature() {
        return true;
    }
}
