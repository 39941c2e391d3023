package com.galvovio.navmobile.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import androidx.preference.PreferenceManager;

import com.galvovio.navmobile.Constants;
import com.galvovio.navmobile.NAVmobileApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The app's configuration: the folders and files under the app's files dir, the server and account
 * values kept in the default shared preferences (keys in Constants, read again by initialize()),
 * and the state of the hosted app. Built before DatabaseManager, SecurityManager and FileManager,
 * so it uses none of them.
 */
public class ConfigurationManager {

    public static final String ROOT_WEB_INDEX_FILE_NAME = "index.html";
    public static final String ROOT_WEB_HOME_FILE_NAME = "home.html";
    public static final String DATABASE_FILE_NAME = "mobiledb.db3";
    public static final String LOG_FILE_NAME = "log";
    public static final String LOG_FILE_NAME_EXTENSION = ".log";
    /** Assets folder holding the system app (sign-up, log-in, sync and password pages). */
    private static final String SYSAPP_ASSETS_FOLDER = "sysapp";
    private static final String SETTING_DEVICE_ID = "deviceId";

    public static String ROOT_WEB_FOLDER;
    public static String ROOT_WEB_INDEX_FILE_PATH;
    public static String ROOT_CONFIG_FOLDER;
    public static String ROOT_TEMP_FOLDER;
    public static String ROOT_DB_FOLDER;
    public static String ROOT_LARGEVAULT_FOLDER;
    public static String ROOT_SYSAPP_FOLDER;
    public static String ROOT_SYSAPP_HOME_TASK_FILE_PATH;
    public static String ROOT_SYSAPP_SYNC_TASK_FILE_PATH;
    public static String ROOT_SYSAPP_PASSWORD_CHANGE_TASK_FILE_PATH;
    public static String DATABASE_FILE_PATH;
    public static String LOG_FOLDER_NAME;
    public static String PENDING_PACKETS_FOLDER;
    public static String CLOUD_PENDING_PACKETS_FOLDER;
    public static String CLOUD_BINARY_PENDING_FOLDER;
    public static String AWS_AMPLIFY_CONFIG_FILE;

    /** Amplify may be configured once per process. */
    public static boolean awsAmplifyConfifgured = false;

    private final Context context;

    private String serverMode;
    private String appArea;
    private String deviceId;

    private String overrideFullServerUrl;
    private String lastSyncTimeString = "";
    private String currentAppCode = Constants.VALUE_SYSTEM_APP_APPCODE;
    private String lastLoadedUrl;
    private String lastActiveViewId;
    private boolean requiresRestart = false;
    private boolean serverDataPendingNotification = false;

    public ConfigurationManager() {
        context = NAVmobileApplication.getAppContext();
        String root = context.getFilesDir().getAbsolutePath();
        ROOT_WEB_FOLDER = root + "/web";
        ROOT_WEB_INDEX_FILE_PATH = ROOT_WEB_FOLDER + "/" + ROOT_WEB_INDEX_FILE_NAME;
        ROOT_CONFIG_FOLDER = root + "/config";
        ROOT_TEMP_FOLDER = root + "/temp";
        ROOT_DB_FOLDER = root + "/db";
        ROOT_LARGEVAULT_FOLDER = root + "/largevault";
        ROOT_SYSAPP_FOLDER = root + "/sysapp";
        ROOT_SYSAPP_HOME_TASK_FILE_PATH = ROOT_SYSAPP_FOLDER + "/home.html";
        ROOT_SYSAPP_SYNC_TASK_FILE_PATH = ROOT_SYSAPP_FOLDER + "/sync.html";
        ROOT_SYSAPP_PASSWORD_CHANGE_TASK_FILE_PATH = ROOT_SYSAPP_FOLDER + "/changepassword.html";
        DATABASE_FILE_PATH = ROOT_DB_FOLDER + "/" + DATABASE_FILE_NAME;
        LOG_FOLDER_NAME = root + "/logs";
        PENDING_PACKETS_FOLDER = root + "/packets";
        CLOUD_PENDING_PACKETS_FOLDER = root + "/cloudpackets";
        CLOUD_BINARY_PENDING_FOLDER = root + "/cloudfiles";
        AWS_AMPLIFY_CONFIG_FILE = ROOT_CONFIG_FOLDER + "/amplifyconfiguration.json";
    }

    /**
     * Creates the folders, reads the server mode, app area and device id again (they can be set for
     * the session) and prepares the system app. The other settings are read when asked for.
     */
    public void initialize() {
        for (String folder : new String[]{ROOT_WEB_FOLDER, ROOT_CONFIG_FOLDER, ROOT_TEMP_FOLDER,
                ROOT_DB_FOLDER, ROOT_LARGEVAULT_FOLDER, LOG_FOLDER_NAME, PENDING_PACKETS_FOLDER,
                CLOUD_PENDING_PACKETS_FOLDER, CLOUD_BINARY_PENDING_FOLDER}) {
            new File(folder).mkdirs();
        }
        SharedPreferences prefs = prefs();
        serverMode = prefs.getString(Constants.SETTING_SERVER_MODE, null);
        appArea = prefs.getString(Constants.SETTING_APPAREA, "");
        deviceId = prefs.getString(SETTING_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString(SETTING_DEVICE_ID, deviceId).apply();
        }
        prepareSysApp(false);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    // ===========================================================
    // Server and account
    // ===========================================================

    public String getServerUrl() {
        return prefs().getString(Constants.SETTING_SERVER_URL, null);
    }

    /**
     * The full URL requests go to: the override while one is set (live link), the cloud URL in the
     * havana modes, else the DMS server's handler under the stored server URL (null without one).
     */
    public String getBaseServerUrl() {
        if (overrideFullServerUrl != null) {
            return overrideFullServerUrl;
        }
        if (getStrictCloudModeActive()) {
            return prefs().getString(Constants.SETTING_HAVANA_URL, "");
        }
        String serverUrl = getServerUrl();
        if (serverUrl == null || serverUrl.isEmpty()) {
            return null;
        }
        boolean secure = prefs().getBoolean(Constants.SETTING_SECURE_SERVER_PROTOCOL_ENABLED, false);
        return (secure ? "https://" : "http://") + serverUrl + "/m/m3.ashx";
    }

    public String getServerMode() {
        return serverMode;
    }

    public void setServerMode(String serverMode) {
        this.serverMode = serverMode;
    }

    /** Both havana modes talk to the cloud only. */
    public boolean getStrictCloudModeActive() {
        return Constants.VALUE_SERVER_MODE_HAVANA.equals(serverMode)
                || Constants.VALUE_SERVER_MODE_HAVANA_DEV01.equals(serverMode);
    }

    public String getAppArea() {
        return appArea;
    }

    public void setAppArea(String appArea) {
        this.appArea = appArea;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getCloudToken() {
        return prefs().getString(Constants.SETTING_CLOUD_TOKEN, null);
    }

    public String getOverrideFullServerUrl() {
        return overrideFullServerUrl;
    }

    public void setOverrideFullServerUrl(String overrideFullServerUrl) {
        this.overrideFullServerUrl = overrideFullServerUrl;
    }

    public boolean getDrCloudIsActive() {
        return !getDrCloudToken().isEmpty();
    }

    public String getDrCloudToken() {
        return prefs().getString(Constants.SETTING_CLOUD_TOKEN, "");
    }

    public String getDrCloudTag() {
        return prefs().getString(Constants.SETTING_CLOUD_TAG, "");
    }

    public String getDrCloudXAPIKey() {
        return prefs().getString(Constants.SETTING_CLOUD_API_KEY, "");
    }

    public int getPacketRetryTimer() {
        return prefs().getInt(Constants.SETTING_PACKET_RETRY_TIMER, Constants.PACKET_RETRY_TIMER);
    }

    public String getLastSyncTimeString() {
        return lastSyncTimeString;
    }

    public void setLastSyncTimeString(String lastSyncTimeString) {
        this.lastSyncTimeString = lastSyncTimeString;
    }

    public String getDeployedPackagesVersions() {
        return prefs().getString(Constants.SETTING_APP_VERSION, null);
    }

    // ===========================================================
    // Flags
    // ===========================================================

    public boolean isDemoMode() {
        return prefs().getBoolean(Constants.SETTING_DEMO_MODE, false);
    }

    /** Drops the current data and account and switches the app to demo mode. */
    public void forceDemoMode() {
        wipeOut(false);
        prefs().edit().putBoolean(Constants.SETTING_DEMO_MODE, true).commit();
        initialize();
    }

    public boolean getRequiresRestart() {
        return requiresRestart;
    }

    public void setRequiresRestart(boolean requiresRestart) {
        this.requiresRestart = requiresRestart;
    }

    public boolean getServerDataPendingNotification() {
        return serverDataPendingNotification;
    }

    public void setServerDataPendingNotification(boolean serverDataPendingNotification) {
        this.serverDataPendingNotification = serverDataPendingNotification;
    }

    // ===========================================================
    // Hosted app
    // ===========================================================

    public String getCurrentAppCode() {
        return currentAppCode;
    }

    public void setCurrentAppCode(String currentAppCode) {
        this.currentAppCode = currentAppCode;
    }

    public boolean isCurrentAppSystem() {
        return Constants.VALUE_SYSTEM_APP_APPCODE.equals(currentAppCode);
    }

    /** The code of the deployed (root) web app. */
    public String retrieveAppCode() {
        return Constants.VALUE_DEFAULT_APP_APPCODE;
    }

    public String getLastLoadedUrl() {
        return lastLoadedUrl;
    }

    public void setLastLoadedUrl(String lastLoadedUrl) {
        this.lastLoadedUrl = lastLoadedUrl;
    }

    public String getLastActiveViewId() {
        return lastActiveViewId;
    }

    public void setLastActiveViewId(String lastActiveViewId) {
        this.lastActiveViewId = lastActiveViewId;
    }

    /**
     * Copies the system app from the assets into its folder when forced, when the app version
     * differs from the one it was copied for, or when its home page is missing.
     */
    public void prepareSysApp(boolean force) {
        try {
            String appVersion = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            SharedPreferences prefs = prefs();
            if (!force && String.valueOf(appVersion).equals(prefs.getString(Constants.SETTING_SYSAPP_VERSION, null))
                    && new File(ROOT_SYSAPP_HOME_TASK_FILE_PATH).exists()) {
                return;
            }
            AssetManager assets = context.getAssets();
            String[] files = assets.list(SYSAPP_ASSETS_FOLDER);
            new File(ROOT_SYSAPP_FOLDER).mkdirs();
            for (String name : files == null ? new String[0] : files) {
                try (InputStream in = assets.open(SYSAPP_ASSETS_FOLDER + "/" + name);
                     OutputStream out = new FileOutputStream(new File(ROOT_SYSAPP_FOLDER, name))) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                }
            }
            prefs.edit().putString(Constants.SETTING_SYSAPP_VERSION, appVersion).apply();
        } catch (Exception e) {
            LogManager.error("prepareSysApp", String.valueOf(e.getMessage()));
        }
    }

    // ===========================================================
    // Clean-up
    // ===========================================================

    /**
     * Deletes the local data: database, web packages, configuration, large files, temporary files,
     * logs, the system app and every stored setting. The pending (not yet sent) packets and files
     * are deleted only when forced.
     */
    public void wipeOut(boolean force) {
        deleteMobileDatabase();
        deletePackagesContent();
        deleteCfgFiles();
        deleteLargeFilesVault();
        deleteFolderContent(ROOT_TEMP_FOLDER, "*");
        deleteFolderContent(LOG_FOLDER_NAME, "*");
        deleteFolderContent(ROOT_SYSAPP_FOLDER, "*");
        if (force) {
            deleteFolderContent(PENDING_PACKETS_FOLDER, "*");
            deleteFolderContent(CLOUD_PENDING_PACKETS_FOLDER, "*");
            deleteFolderContent(CLOUD_BINARY_PENDING_FOLDER, "*");
        }
        prefs().edit().clear().commit();
        awsAmplifyConfifgured = false;
        overrideFullServerUrl = null;
        lastSyncTimeString = "";
        lastLoadedUrl = null;
        lastActiveViewId = null;
        currentAppCode = Constants.VALUE_SYSTEM_APP_APPCODE;
        serverDataPendingNotification = false;
    }

    public void deleteLargeFilesVault() {
        deleteFolderContent(ROOT_LARGEVAULT_FOLDER, "*");
    }

    public void deleteMobileDatabase() {
        deleteFolderContent(ROOT_DB_FOLDER, "*");
    }

    public void deletePackagesContent() {
        deleteFolderContent(ROOT_WEB_FOLDER, "*");
    }

    public void deleteCfgFiles() {
        deleteFolderContent(ROOT_CONFIG_FOLDER, "*");
    }

    /**
     * Deletes the files and folders in path whose names match mask ('*' and '?' wildcards; "*.*"
     * matches every name, as on DOS). The folder itself stays.
     */
    public void deleteFolderContent(String path, String mask) {
        String regex = "*.*".equals(mask) ? ".*"
                : mask.replace(".", "\\.").replace("?", ".").replace("*", ".*");
        File[] children = new File(path).listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.getName().matches(regex)) {
                deleteRecursive(child);
            }
        }
    }

    private static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }
}
