package com.galvovio.navmobile.serverclient;

import android.preference.PreferenceManager;

import com.galvovio.navmobile.Constants;
import com.galvovio.navmobile.DeviceRollOutResponse;
import com.galvovio.navmobile.NAVmobileApplication;
import com.galvovio.navmobile.Sync.DmsSyncStatus;
import com.galvovio.navmobile.handlers.UIProgressHandler;
import com.galvovio.navmobile.managers.ConfigurationManager;
import com.galvovio.navmobile.managers.LogManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * Base of the server clients (DMServicesClient: the "?cmd=" protocol, HavanaCloudClient: the cloud REST API).
 * Holds what both share: timeouts, the pending packet/file queues and their upload loops, and defaults for
 * the calls only one of the clients makes.
 */
public abstract class ServerClientBase {
    /** One upload run at a time, so a queued packet or file is never sent twice. */
    private static final Object QUEUE_LOCK = new Object();

    protected NAVmobileApplication app;
    protected String lastError = "";

    public ServerClientBase(NAVmobileApplication app) {
        this.app = app;
    }

    public String getLastError() { return lastError; }

    public void setLastError(String lastError) { this.lastError = lastError; }

    // ---- timeouts and buffers (server settings override the defaults)

    private int intSetting(String name, int defaultValue) {
        try {
            String value = app.getWebModuleSettings().getSetting(name);
            return value.isEmpty() ? defaultValue : Integer.parseInt(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public int getConnectionTimeout() { return intSetting(Constants.SETTING_CONNECTION_TIMEOUT, Constants.CONNECTION_TIMEOUT); }

    public int getReadTimeout() { return getConnectionTimeout(); }

    public int getBinaryFileDownloadTimeout() { return intSetting(Constants.SETTING_BINARYDNL_TIMEOUT, 5 * 60 * 1000); }

    public int getByteArrayBufferSize() { return 64 * 1024; }

    // ---- shared helpers

    /** When the user has accepted the server's certificate (the NoSSLCheck preference), an https connection trusts any certificate. */
    public void trustAllCertificates(URLConnection connection) throws Exception {
        if (!(connection instanceof HttpsURLConnection)
                || !PreferenceManager.getDefaultSharedPreferences(app).getBoolean(Constants.SETTING_USE_CUSTOM_CA_ENABLED, false)) {
            return;
        }
        TrustManager[] trustAll = {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }};
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustAll, null);
        ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
        ((HttpsURLConnection) connection).setHostnameVerifier((host, session) -> true);
    }

    /** GZIP of the UTF-8 text. */
    public byte[] compress(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    public String getHttpResponseAsString(HttpURLConnection connection) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[getByteArrayBufferSize()];
        try (InputStream in = connection.getInputStream()) {
            int read;
            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    // ---- pending queues

    private static List<File> filesIn(String folder, boolean recursive) {
        List<File> result = new ArrayList<>();
        File[] files = new File(folder).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    if (recursive) result.addAll(filesIn(f.getPath(), true));
                } else {
                    result.add(f);
                }
            }
        }
        // oldest first: the server gets transactions in the order they were made
        result.sort(Comparator.comparingLong(File::lastModified));
        return result;
    }

    /** Transactions waiting for the server (postToSyncLog). */
    public List<File> getPendingPackets() { return filesIn(ConfigurationManager.PENDING_PACKETS_FOLDER, false); }

    /** Transactions waiting for the DR cloud. */
    public List<File> getDrPendingPackets() { return filesIn(ConfigurationManager.CLOUD_PENDING_PACKETS_FOLDER, false); }

    /** Files waiting for cloud storage (postFileToCloud), in sub-folders by their cloud path. */
    public List<File> getDrPendingFiles() { return filesIn(ConfigurationManager.CLOUD_BINARY_PENDING_FOLDER, true); }

    /**
     * Uploads the pending packets, oldest first, deleting each one the server took. Stops at the first failure
     * and returns -1 (callers try again later); otherwise returns how many packets are still waiting.
     */
    public int processPendingPackets() {
        synchronized (QUEUE_LOCK) {
            for (File packet : getPendingPackets()) {
                try {
                    uploadPendingPacket(packet.getAbsolutePath());
                    packet.delete();
                } catch (Exception e) {
                    lastError = e.getMessage();
                    LogManager.error("processPendingPackets " + packet.getName(), String.valueOf(e.getMessage()));
                    return -1;
                }
            }
            return getPendingPackets().size();
        }
    }

    /** Same for the DR cloud copies; the client deletes each packet the cloud accepted. */
    public int processPendingPacketsToDR() {
        synchronized (QUEUE_LOCK) {
            for (File packet : getDrPendingPackets()) {
                try {
                    uploadDRPendingPacket(packet.getAbsolutePath());
                } catch (Exception e) {
                    lastError = e.getMessage();
                    LogManager.error("processPendingPacketsToDR " + packet.getName(), String.valueOf(e.getMessage()));
                    return -1;
                }
            }
            return getDrPendingPackets().size();
        }
    }

    /**
     * Uploads the files queued for cloud storage; each goes under its path relative to the queue folder
     * (e.g. "/orders/12.jpg"), and the client deletes it once stored.
     */
    public int processPendingBinaryFilesToCloud() {
        synchronized (QUEUE_LOCK) {
            String root = new File(ConfigurationManager.CLOUD_BINARY_PENDING_FOLDER).getAbsolutePath();
            for (File file : getDrPendingFiles()) {
                try {
                    uploadPendingCloudFile(file.getAbsolutePath().substring(root.length()), file.getAbsolutePath());
                } catch (Exception e) {
                    lastError = e.getMessage();
                    LogManager.error("processPendingBinaryFilesToCloud " + file.getName(), String.valueOf(e.getMessage()));
                    return -1;
                }
            }
            return getDrPendingFiles().size();
        }
    }

    /** Location packets: this version keeps none (the location goes straight to the page), so nothing is sent. */
    public int processPendingGeoPacketsToDR() { return 0; }

    // ---- calls both clients make

    public abstract void obtainAndCacheSessionKey(String userName, String pass) throws Exception;

    public abstract boolean performLogin(String userName, String password);

    public abstract boolean changePassword(String oldPass, String newPass) throws Exception;

    public abstract void cloudRollOutUser(String username, String password, String newPassword, String appArea,
                                          String os, String osVer, DeviceRollOutResponse response) throws Exception;

    public abstract void registerForPushNotifications(NAVmobileApplication app);

    public abstract void postToSyncLog(String fileContent) throws IOException;

    public abstract int uploadPendingPacket(String packetFilePath) throws Exception;

    public abstract void uploadPendingCloudFile(String fileName, String packetFilePath) throws Exception;

    public abstract int uploadDeviceLogs() throws Exception;

    public abstract int downloadPackage(String targetFilePath, UIProgressHandler progress) throws Exception;

    public abstract boolean downloadDatabase(String targetFilePath, UIProgressHandler progress) throws Exception;

    public abstract int downloadSettings(boolean skipDocumentSeries) throws Exception;

    public abstract String liveLinkFetchEntity(String where, String order, String moduleId, String company, String entityName) throws Exception;

    public abstract String liveLinkExecCmd(String cmd, String attr, String module, String company) throws Exception;

    public abstract String liveLinkExecSql(String sql, String module, String company) throws Exception;

    public abstract String liveLinkSelectSql(String sql, String module, String company) throws Exception;

    public abstract String getERPAttachment(String sql, String module, String company, String fileName, String fileMime) throws Exception;

    // ---- defaults for calls only one client makes

    /** The "?cmd=" server keeps no sign-in state on the device. */
    public void logOut() { }

    /** Only the "?cmd=" server keeps a DR cloud copy. */
    public void uploadDRPendingPacket(String packetFilePath) throws Exception { }

    public int postLocationFile() throws Exception { return processPendingGeoPacketsToDR(); }

    /** Document series and device config go to the "?cmd=" server only. */
    public int uploadDocSer() throws Exception { return 0; }

    public int uploadDeviceCfg() throws Exception { return 0; }

    public void receiveNotifications() throws Exception { }

    /** The cloud's downloadPackage asks the server for a newer version itself. */
    public boolean packageUpdateExists(UIProgressHandler progress) throws Exception { return true; }

    /** Only the cloud has a large file vault. */
    public int downloadLargeFilesVault(DmsSyncStatus status) throws Exception { return 0; }

    /** A stored item of the live-link server, as a JS string. */
    public String llGetStorageItem(String itemId) throws Exception {
        if (app.getSecurityManager().getSessionKey() == null || app.getSecurityManager().getSessionKey().isEmpty()) {
            obtainAndCacheSessionKey(app.getSecurityManager().getCurrentUser(), app.getSecurityManager().getCurrentPass());
        }
        URL url = new URL(app.getConfigManager().getBaseServerUrl() + "?cmd=llgetstorageitem&id=" + URLEncoder.encode(itemId, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            trustAllCertificates(connection);
            connection.setConnectTimeout(getConnectionTimeout());
            connection.setReadTimeout(getReadTimeout());
            connection.addRequestProperty("nm-username", app.getSecurityManager().getCurrentUser());
            connection.addRequestProperty("nm-agentid", app.getConfigManager().getDeviceId());
            app.getSecurityManager().appendSecurityHeader(connection);
            return JSONObject.quote(getHttpResponseAsString(connection));
        } finally {
            connection.disconnect();
        }
    }
}
