package com.galvovio.navmobile.serverclient

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.preference.PreferenceManager

import com.google.firebase.perf.network.FirebasePerfUrlConnection
import org.apache.commons.codec.binary.Base64
import com.galvovio.navmobile.DeviceRollOutResponse
import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.R
import com.galvovio.navmobile.activities.SyncActivity
import com.galvovio.navmobile.handlers.UIProgressHandler
import com.galvovio.navmobile.managers.ConfigurationManager
import com.galvovio.navmobile.managers.DeviceInfo
import com.galvovio.navmobile.managers.LogManager
import com.galvovio.navmobile.utils.FileUtils
import com.galvovio.navmobile.utils.Utils

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLConnection
import java.net.URLEncoder
import java.net.UnknownHostException
import java.nio.charset.Charset
import java.util.Locale
import java.util.UUID

import javax.net.ssl.HttpsURLConnection

import org.json.JSONArray
import org.json.JSONObject

/**
 * Every public method here is an override of the base type. All of them reach the rest of the app
 * only through app: the network manager gates requests, the security manager holds user, password
 * and session key, and the configuration manager supplies URLs, device id, sync time and cloud
 * settings.
 */
class DMServicesClient(app: NAVmobileApplication) : ServerClientBase(app) {
    /**
     * Response header whose value each command compares against its own expected constant before
     * reading the body; a missing or different value is turned into the wrong-content-type error.
     */
    private val NM_CONTENT_TYPE_HEADER = "nm-contenttype"
    /**
     * The next three names are request headers that carry the current user, the device id and the
     * last sync time; appendHttpHeaders adds all three, while some methods below set a subset
     * themselves.
     */
    private val NM_USERNAME_HEADER = "nm-username"
    private val NM_AGENTID_HEADER = "nm-agentid"
    private val NM_SYNCTIME_HEADER = "nm-synctime"
    /**
     * Re-read from default shared preferences on every access, so a changed cloud.host setting
     * takes effect on the next cloud call; when the key is absent the fixed default host is used.
     */
    private val drCloudHost: String get() = PreferenceManager.getDefaultSharedPreferences(app).getString("cloud.host", null) ?: "api.cloud-backend.example"
    /**
     * Prepares a connection that has not yet connected. A null flag leaves doInput or doOutput at
     * the connection default, and a Boolean sets it. Both timeouts take connectionTimeout, and the
     * user, device id and sync time headers are added. URLConnection rejects property changes
     * after connecting, so this must run before any stream is requested. It returns the same
     * object, though callers here ignore the result.
     */
    private fun appendHttpHeaders(uCon: URLConnection, inputAllowed: Boolean?, outputAllowed: Boolean?): URLConnection {
        if (inputAllowed != null) {
            uCon.doInput = inputAllowed
        }
        if (outputAllowed != null) {
            uCon.doOutput = outputAllowed
        }
        // The read timeout deliberately reuses connectionTimeout here; methods that want
        // readTimeout set it on their own connection.
        uCon.readTimeout = connectionTimeout
        uCon.connectTimeout = connectionTimeout
        // addRequestProperty appends instead of replacing, so calling this twice on one connection
        // would send each header twice.
        uCon.addRequestProperty(NM_USERNAME_HEADER, app.securityManager.currentUser)
        uCon.addRequestProperty(NM_AGENTID_HEADER, app.configManager.deviceId)
        uCon.addRequestProperty(NM_SYNCTIME_HEADER, app.configManager.lastSyncTimeString)
        return uCon
    }

    /**
     * Asks the server to change oldPass to newPass. It returns true only when the reply body is
     * exactly ok; any other body, such as a server error text, gives false rather than an
     * exception. Exceptions arise from a missing base URL, no network, a failed session-key fetch,
     * a transport error or a wrong nm-contenttype. All of them pass through the catch chain below,
     * so lastError holds the same text that is thrown.
     */
    @Throws(Exception::class)
    override fun changePassword(oldPass: String, newPass: String): Boolean {
        try {
            val outBuffer = StringBuffer()
            val cmdUrl = app.configManager.baseServerUrl
            // Checked before the network test, so a missing URL is reported even while offline.
            if (cmdUrl.isNullOrEmpty()) {
                throw Exception(app.getString(R.string.err_msg_no_server_url))
            }
            if (!app.networkManager.isNetworkOnline) {
                throw Exception(app.getString(R.string.err_msg_no_network))
            }
            // When no key is cached, obtainAndCacheSessionKey runs with the stored user and
            // password before the request is built. Its own exception already carries a composed
            // message and is wrapped once more by the generic catch below.
            val sessionKey = app.securityManager.sessionKey
            if (sessionKey.isNullOrEmpty()) {
                obtainAndCacheSessionKey(app.securityManager.currentUser, app.securityManager.currentPass)
            }
            // URLEncoder produces form encoding, where a space becomes '+'. Replacing '+' with %20
            // keeps spaces as spaces in a query string: "a b" encodes to a+b and is sent as a%20b.
            // A literal '+' was already encoded as %2B, so it is not affected.
            val u = URL("$cmdUrl?cmd=chp&p1=${URLEncoder.encode(oldPass, "UTF-8").replace("+", "%20")}&p2=${URLEncoder.encode(newPass, "UTF-8").replace("+", "%20")}")
            // The cast holds for both http and https base URLs, since HttpsURLConnection extends
            // HttpURLConnection.
            val uCon = FirebasePerfUrlConnection.instrument(u.openConnection()) as HttpURLConnection
            trustAllCertificates(uCon)
            val resopnseInputStream: InputStream
            // Input and output are enabled and the method is POST, but no body is written; both
            // passwords travel only in the query string.
            appendHttpHeaders(uCon, true, true)
            uCon.requestMethod = "POST"
            app.securityManager.appendSecurityHeader(uCon)
            // Reading inputStream sends the request. HttpURLConnection reports a not-found status
            // here as FileNotFoundException, which the catch chain maps to the access-forbidden
            // message.
            resopnseInputStream = uCon.inputStream
            val rspContentType = uCon.getHeaderField(NM_CONTENT_TYPE_HEADER)
            if (rspContentType != null && rspContentType == "navmobile/chp") {
                // Each byte is read singly and cast to a char, which matches the reply text only
                // for single-byte characters such as the two-letter ok this method compares
                // against.
                BufferedInputStream(resopnseInputStream).use { `is` ->
                    var ch: Int
                    while (`is`.read().also { ch = it } != -1) {
                        outBuffer.append(ch.toChar())
                    }
                }
                return outBuffer.toString() == "ok"
            } else {
                throw Exception(app.getString(R.string.err_msg_wrong_server_content_type))
            }
        } catch (e: SocketTimeoutException) {
            lastError = app.getString(R.string.err_msg_server_no_response) + ' ' + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (e: UnknownHostException) {
            lastError = app.getString(R.string.err_msg_server_no_response) + ' ' + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (e: FileNotFoundException) {
            lastError = app.getString(R.string.err_msg_access_forbidden)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (e: Exception) { // NOSONAR
            lastError = e.message + "! " + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        }
    }

    /**
     * Despite its name, this only deletes every file listed by LogManager.logFiles from the log
     * folder; nothing is sent to a server. A null list is treated as empty, missing files are
     * skipped, and the result is always 0.
     */
    override fun uploadDeviceLogs(): Int {
        for (f in LogManager.logFiles.orEmpty()) {
            val lf = File(ConfigurationManager.LOG_FOLDER_NAME, f)
            if (lf.exists()) {
                lf.delete()
            }
        }
        return 0
    }

    /**
     * Roll-out here only makes username the current user and then fetches a session key with
     * password. currentPass is stored only after that fetch returns, so a failed fetch leaves the
     * previous password in place while currentUser has already changed. The remaining parameters
     * are not read.
     */
    @Throws(Exception::class)
    override fun cloudRollOutUser(
            username: String,
            password: String,
            newPassword: String,
            appArea: String,
            os: String,
            osVer: String,
            response: DeviceRollOutResponse) {
        app.securityManager.currentUser = username
        obtainAndCacheSessionKey(username, password)
        app.securityManager.currentPass = password
    }

    /**
     * Fills the cached session key. When overrideFullServerUrl is set, it copies the dmsApiKey
     * web-module setting without any request. Otherwise it sends the password to the base URL and
     * stores the reply body as the key. A wipe-out header in that reply clears local configuration
     * and logs out instead, returning normally with the key left empty.
     */
    @Throws(Exception::class)
    override fun obtainAndCacheSessionKey(userName: String, pass: String?) {
        try {
            val urlOverwiden = app.configManager.overrideFullServerUrl
            if (urlOverwiden == null) {
                // The key is cleared first, so a failed request leaves it empty and the next
                // caller's isNullOrEmpty check triggers another fetch.
                app.securityManager.sessionKey = ""
                val cmdUrl = app.configManager.baseServerUrl
                // A null pass is not dropped: String concatenation with a null value appends the
                // text null to the query.
                val u = URL(cmdUrl + "?cmd=nonse&pass=" + pass?.let { URLEncoder.encode(it, "UTF-8").replace("+", "%20") })
                val tmpCon = FirebasePerfUrlConnection.instrument(u.openConnection()) as HttpURLConnection
                trustAllCertificates(tmpCon)
                tmpCon.disconnect()
                val uCon = FirebasePerfUrlConnection.instrument(u.openConnection()) as HttpURLConnection
                appendHttpHeaders(uCon, null, null)
                // Only identity headers and the security manager's optional headers go on this
                // request. The security header is not appended, and the cached key was just
                // cleared.
                app.securityManager.addOptionalHeaders(uCon)
                val resopnseInputStream = uCon.inputStream
                val rspContentType = uCon.getHeaderField(NM_CONTENT_TYPE_HEADER)
                // The nm-wipeout header is checked only after the content type has matched, so a
                // wipe-out instruction on any other reply is ignored and that reply raises the
                // wrong-content-type error.
                if (rspContentType != null && rspContentType == "navmobile/nonse") {
                    // check "wipeout"
                    val wO = uCon.getHeaderField("nm-wipeout")
                    // Both nm-wipeout values are handled identically. Configuration is wiped and
                    // re-initialized, the user is logged out, and the method returns without an
                    // exception. Callers then continue with an empty session key.
                    if (wO != null && wO == "navmobile/entwipeout") {
                        // wipe out here
                        app.configManager.wipeOut(false)
                        app.configManager.initialize()
                        app.appManager.logOut(null, "", "")
                        return
                    }
                    if (wO != null && wO == "navmobile/wipeout") {
                        // wipe out here
                        app.configManager.wipeOut(false)
                        app.configManager.initialize()
                        app.appManager.logOut(null, "", "")
                        return
                    }
                    // The whole body becomes the session key as read, with no trimming. The
                    // connection is disconnected whether or not reading succeeds.
                    try {
                        BufferedInputStream(resopnseInputStream).use { `is` ->
                            val outBuffer = StringBuffer()
                            var ch: Int
                            while (`is`.read().also { ch = it } != -1) {
                                outBuffer.append(ch.toChar())
                            }
                            app.securityManager.sessionKey = outBuffer.toString()
                        }
                    } finally {
                        uCon.disconnect()
                    }
                } else {
                    throw Exception(app.getString(R.string.err_msg_wrong_server_content_type))
                }
            } else {
                // In override mode no network call is made, so a null or missing setting is stored
                // as the key unchanged.
                app.securityManager.sessionKey = app.webModuleSettings.getSetting("dmsApiKey")
            }
        } catch (e: SocketTimeoutException) {
            lastError = app.getString(R.string.err_msg_server_no_response) + ' ' + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (e: UnknownHostException) {
            lastError = app.getString(R.string.err_msg_server_no_response) + ' ' + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (e: FileNotFoundException) {
            lastError = app.getString(R.string.err_msg_access_forbidden)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (e: Exception) { // NOSONAR
            lastError = e.message + "! " + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        }
    }

    /**
     * Delegates to processPendingGeoPacketsToDR and returns 0 whatever that call does, unless it
     * throws.
     */
    @Deprecated("not used")
    @Throws(Exception::class)
    override fun postLocationFile(): Int {
        processPendingGeoPacketsToDR()
        return 0
    }

    /**
     * Downloads the app package for the installed version into targetFilePath and returns the
     * number of bytes written. The progress handler is not used. The pending-server-data flag is
     * cleared and every notification this app has posted is cancelled, including the sync alert
     * from receiveNotifications. The connection is disconnected in finally on both success and
     * failure.
     */
    @Suppress("LocalVariableName")
    @Throws(Exception::class)
    override fun downloadPackage(targetFilePath: String, progress: UIProgressHandler?): Int {
        var uCon: HttpURLConnection? = null
        try {
            if (!app.networkManager.isNetworkOnline) {
                throw Exception(app.getString(R.string.err_msg_no_network))
            }
            val sessionKey = app.securityManager.sessionKey
            if (sessionKey.isNullOrEmpty()) {
                obtainAndCacheSessionKey(app.securityManager.currentUser, app.securityManager.currentPass)
            }
            val pkgInfo = app.packageManager.getPackageInfo(app.packageName, 0)
            val ver = pkgInfo.versionName
            val cmdUrl = app.configManager.baseServerUrl
            // The version name is sent as standard Base64 of its UTF-8 bytes, so "1.0" becomes
            // MS4w. A null versionName throws at the !! and surfaces through the generic catch as
            // "null! …".
            val verBytes = Base64.encodeBase64String(ver!!.toByteArray(Charsets.UTF_8))
            val u = URL("$cmdUrl?cmd=update&id=package&ver=$verBytes")
            val targetFile = File(targetFilePath)
            var readLen: Int
            val BUFFER_SIZE = getByteArrayBufferSize()
            val outBuffer = ByteArray(BUFFER_SIZE)
            val iStream: InputStream
            uCon = FirebasePerfUrlConnection.instrument(u.openConnection()) as HttpURLConnection
            trustAllCertificates(uCon)
            appendHttpHeaders(uCon, null, null)
            app.securityManager.appendSecurityHeader(uCon)
            iStream = uCon.inputStream
            val rspContentType = uCon.getHeaderField(NM_CONTENT_TYPE_HEADER)
            // The type is checked before any body byte is read, so a reply of the wrong kind never
            // reaches the target file.
            if (rspContentType == null || rspContentType != "navmobile/package") {
                throw Exception(app.getString(R.string.err_msg_wrong_server_content_type))
            }
            // The entire package is held in memory before the file is opened. A transfer that
            // breaks midway therefore never creates or truncates the target file, but memory use
            // grows with package size.
            val `is` = BufferedInputStream(iStream)
            val oStreamBuff = ByteArrayOutputStream()
            while (`is`.read(outBuffer).also { readLen = it } >= 0) {
                oStreamBuff.write(outBuffer, 0, readLen)
            }
            FileOutputStream(targetFile).use { oStream ->
                oStream.write(oStreamBuff.toByteArray())
                oStream.flush()
            }
            // Runs only after the file is written, so a failed download keeps the pending flag and
            // the sync notification in place.
            app.configManager.setServerDataPendingNotification(false)
            val nMgr = app
                    .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nMgr.cancelAll()
            return oStreamBuff.size()
        } catch (e: SocketTimeoutException) {
            lastError = app.getString(R.string.err_msg_server_no_response) + ' ' + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (e: UnknownHostException) {
            lastError = app.getString(R.string.err_msg_server_no_response) + ' ' + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (e: FileNotFoundException) {
            lastError = app.getString(R.string.err_msg_access_forbidden)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (e: Exception) { // NOSONAR
            lastError = e.message + "! " + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } finally {
            uCon?.disconnect()
        }
    }

    /**
     * Sends the deployed package versions and the app version, each Base64-encoded from UTF-8, and
     * asks whether an update is needed. It returns true only when the body is exactly true. The
     * progress handler is not used, and errors follow the same catch chain as the other commands.
     */
    @Suppress("LocalVariableName")
    @Throws(Exception::class)
    override fun packageUpdateExists(progress: UIProgressHandler?): Boolean {
        try {
            val BUFFER_SIZE = getByteArrayBufferSize()
            val outBuffer = ByteArray(BUFFER_SIZE)
            var len: Int
            if (!app.networkManager.isNetworkOnline) {
                throw Exception(app.getString(R.string.err_msg_no_network))
            }
            val sessionKey = app.securityManager.sessionKey
            if (sessionKey.isNullOrEmpty()) {
                obtainAndCacheSessionKey(app.securityManager.currentUser, app.securityManager.currentPass)
            }
            // A null value from the configuration manager becomes an empty string, and Base64 of
            // empty input is empty, so the server then receives ver= with no value.
            val deployedPkgVersions = app.configManager.deployedPackagesVersions ?: ""
            val pkgInfo = app.packageManager.getPackageInfo(app.packageName, 0)
            val ver = pkgInfo.versionName
            val cmdUrl = app.configManager.baseServerUrl
            val verBytes = Base64.encodeBase64String(deployedPkgVersions.toByteArray(Charsets.UTF_8))
            val verBytes2 = Base64.encodeBase64String(ver!!.toByteArray(Charsets.UTF_8))
            val u = URL("$cmdUrl?cmd=checkver&ver=$verBytes&ver2=$verBytes2")
            val oStreamBuff: ByteArrayOutputStream
            val uCon = FirebasePerfUrlConnection.instrument(u.openConnection()) as HttpURLConnection
            trustAllCertificates(uCon)
            appendHttpHeaders(uCon, null, null)
            app.securityManager.appendSecurityHeader(uCon)
            val `is` = uCon.inputStream
            val rspContentType = uCon.getHeaderField(NM_CONTENT_TYPE_HEADER)
            if (rspContentType == null || rspContentType != "navmobile/packagever") {
                throw Exception(app.getString(R.string.err_msg_wrong_server_content_type))
            }
            val inputStream = BufferedInputStream(`is`)
            oStreamBuff = ByteArrayOutputStream()
            while (inputStream.read(outBuffer).also { len = it } >= 0) {
                oStreamBuff.write(outBuffer, 0, len)
            }
            // The body is decoded with the platform default charset and compared exactly. A reply
            // such as true followed by a newline therefore counts as no update.
            val updateRequired = String(oStreamBuff.toByteArray())
            return updateRequired == "true"
        } catch (e: SocketTimeoutException) {
            lastError = app.getString(R.string.err_msg_server_no_response) + ' ' + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (e: UnknownHostException) {
            lastError = app.getString(R.string.err_msg_server_no_response) + ' ' + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (e: FileNotFoundException) {
            lastError = app.getString(R.string.err_msg_access_forbidden)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (e: Exception) { // NOSONAR
            lastError = e.message + "! " + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        }
    }

    /**
     * Downloads the database into targetFilePath. It returns false when the server reports the
     * copy unchanged and true after writing a new one. The nm-eta value is the version marker: the
     * stored one is sent, and the reply's value replaces it only after the file is written. The
     * progress handler is not used.
     */
    @Suppress("LocalVariableName")
    @Throws(Exception::class)
    override fun downloadDatabase(targetFilePath: String, progress: UIProgressHandler?): Boolean {
        try {
            if (!app.networkManager.isNetworkOnline) {
                throw Exception(app.getString(R.string.err_msg_no_network))
            }
            val sessionKey = app.securityManager.sessionKey
            if (sessionKey.isNullOrEmpty()) {
                obtainAndCacheSessionKey(app.securityManager.currentUser, app.securityManager.currentPass)
            }
            val cmdUrl = app.configManager.baseServerUrl
            val u = URL(cmdUrl + "?cmd=getdb")
            val targetFile = File(targetFilePath)
            var readLen: Int
            val BUFFER_SIZE = getByteArrayBufferSize()
            val outBuffer = ByteArray(BUFFER_SIZE)
            val uCon = FirebasePerfUrlConnection.instrument(u.openConnection()) as HttpURLConnection
            trustAllCertificates(uCon)
            appendHttpHeaders(uCon, null, null)
            // Sends the currently stored database ETA so the server can decide whether the local
            // copy is current.
            uCon.addRequestProperty("nm-eta", app.databaseManager.databaseEta)
            app.securityManager.appendSecurityHeader(uCon)
            val iStream = uCon.inputStream
            val rspContentType = uCon.getHeaderField(NM_CONTENT_TYPE_HEADER)
            if (rspContentType == null || rspContentType != "navmobile/db") {
                throw Exception(app.getString(R.string.err_msg_wrong_server_content_type))
            }
            // The content type is verified first, so even an unmodified reply must carry the
            // database content type or it is treated as an error.
            val dbETAString = uCon.getHeaderField("nm-eta")
            val status = uCon.getHeaderField("nm-status")
            // Returns before touching the file, the pending flag or notifications when nm-status
            // is unmodified.
            if (status != null && status == "unmodified") {
                return false
            }
            val `is` = BufferedInputStream(iStream)
            val oStreamBuff = ByteArrayOutputStream()
            while (`is`.read(outBuffer).also { readLen = it } >= 0) {
                oStreamBuff.write(outBuffer, 0, readLen)
            }
            val oStream = FileOutputStream(targetFile)
            oStream.write(oStreamBuff.toByteArray())
            oStream.close()
            app.configManager.setServerDataPendingNotification(false)
            val nMgr = app
                    .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nMgr.cancelAll()
            // An absent or empty nm-eta in the reply keeps the old ETA, so the next call sends
            // that older value again.
            if (!dbETAString.isNullOrEmpty()) {
                // update ETA
                app.databaseManager.databaseEta = dbETAString
            }
            return true
        } catch (e: SocketTimeoutException) {
            lastError = app.getString(R.string.err_msg_server_no_response) + ' ' + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (e: UnknownHostException) {
            lastError = app.getString(R.string.err_msg_server_no_response) + ' ' + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (e: FileNotFoundException) {
            lastError = app.getString(R.string.err_msg_access_forbidden)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (e: Exception) { // NOSONAR
            lastError = e.message + "! " + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        }
    }

    /**
     * Fetches entity data for a live link and returns the reply body wrapped in single quotes. No
     * content-type check is made, and the connection is disconnected in finally.
     */
    @Throws(Exception::class)
    override fun liveLinkFetchEntity(where: String?, order: String?, moduleId: String?, company: String?, entityName: String?): String {
        var uCon: HttpURLConnection? = null
        try {
            if (!app.networkManager.isNetworkOnline) {
                throw Exception(app.getString(R.string.err_msg_no_network))
            }
            val sessionKey = app.securityManager.sessionKey
            if (sessionKey.isNullOrEmpty()) {
                obtainAndCacheSessionKey(app.securityManager.currentUser, app.securityManager.currentPass)
            }
            val cmdUrl = app.configManager.baseServerUrl
            var readLen: Int
            // order, where, company and entityName are sent as Base64 of their UTF-8 bytes, while
            // moduleId goes into the URL as given.
            val orBytes = Base64.encodeBase64String(order?.toByteArray(Charsets.UTF_8))
            val whBytes = Base64.encodeBase64String(where?.toByteArray(Charsets.UTF_8))
            val cmpBytes = Base64.encodeBase64String(company?.toByteArray(Charsets.UTF_8))
            val paramsBytes = Base64.encodeBase64String(entityName?.toByteArray(Charsets.UTF_8))
            val u = URL("$cmdUrl?cmd=llfetchent&o=$orBytes&wh=$whBytes&mod=$moduleId&cmp=$cmpBytes&params=$paramsBytes")
            // call entity fetch; the response is the entity JSON data
            uCon = FirebasePerfUrlConnection.instrument(u.openConnection()) as HttpURLConnection
            trustAllCertificates(uCon)
            // appendHttpHeaders is not used here. Only the user and device id headers are sent,
            // without the sync time, and the read timeout comes from readTimeout instead of
            // connectionTimeout.
            uCon.addRequestProperty(NM_USERNAME_HEADER, app.securityManager.currentUser)
            uCon.addRequestProperty(NM_AGENTID_HEADER, app.configManager.deviceId)
            app.securityManager.appendSecurityHeader(uCon)
            uCon.connectTimeout = connectionTimeout
            uCon.readTimeout = readTimeout
            // The whole body is buffered and then wrapped in single quotes: a body {"a":1} is
            // returned as '{"a":1}'. Quotes inside the body are left as they are.
            val `is` = BufferedInputStream(uCon.inputStream)
            val outBuffer = ByteArray(getByteArrayBufferSize())
            val oStreamBuff = ByteArrayOutputStream()
            while (`is`.read(outBuffer).also { readLen = it } >= 0) {
                oStreamBuff.write(outBuffer, 0, readLen)
            }
            // encode as string
            return "'" + String(oStreamBuff.toByteArray(), Charsets.UTF_8) + "'"
        } catch (e: SocketTimeoutException) {
            lastError = app.getString(R.string.err_msg_server_no_response) + ' ' + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (e: UnknownHostException) {
            lastError = app.getString(R.string.err_msg_server_no_response) + ' ' + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (e: FileNotFoundException) {
            lastError = app.getString(R.string.err_msg_access_forbidden)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (e: Exception) { // NOSONAR
            lastError = e.message + "! " + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } finally {
            uCon?.disconnect()
        }
    }

    /**
     * Checks userName and password against the server and returns true only for the reply body ok.
     * It never throws. Every failure sets lastError, logs it and ends in a false result, so
     * callers must read lastError to tell a rejected login from a network error. No session key is
     * needed or fetched.
     */
    override fun performLogin(userName: String, password: String?): Boolean {
        try {
            if (!app.networkManager.isNetworkOnline) {
                throw Exception(app.getString(R.string.err_msg_no_network))
            }
            val cmdUrl = app.configManager.baseServerUrl
            // Both credentials are form-encoded with '+' turned into %20, as in changePassword. A
            // null password appears in the query as the text null.
            val u = URL("$cmdUrl?cmd=login&usr=${URLEncoder.encode(userName, "UTF-8").replace("+", "%20")}&pass=${password?.let { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }}")
            // The return inside run is a non-local return from performLogin, so a successful read
            // leaves the method directly. Every inner catch falls through to the final return
            // false.
            run {
                val uCon = FirebasePerfUrlConnection.instrument(u.openConnection()) as HttpURLConnection
                try {
                    trustAllCertificates(uCon)
                    // Only the device id header and the two timeouts are set; no user header, sync
                    // time or security header is sent.
                    uCon.addRequestProperty(NM_AGENTID_HEADER, app.configManager.deviceId)
                    uCon.connectTimeout = connectionTimeout
                    uCon.readTimeout = readTimeout
                    val iStream = uCon.inputStream
                    val rspContentType = uCon.getHeaderField(NM_CONTENT_TYPE_HEADER)
                    // Thrown as IOException so the inner generic handler catches it, sets
                    // lastError and lets the method return false.
                    if (rspContentType == null || rspContentType != "navmobile/auth") {
                        throw IOException(app.getString(R.string.err_msg_wrong_server_content_type))
                    }
                    val inputStream = BufferedInputStream(iStream)
                    val oStreamBuff = ByteArrayOutputStream()
                    val outBuffer = ByteArray(getByteArrayBufferSize())
                    var readLen: Int
                    while (inputStream.read(outBuffer).also { readLen = it } >= 0) {
                        oStreamBuff.write(outBuffer, 0, readLen)
                    }
                    val loginReply = String(oStreamBuff.toByteArray())
                    return loginReply == "ok"
                } catch (e: SocketTimeoutException) {
                    lastError = app.getString(R.string.err_msg_server_no_response) + ' ' + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
                    LogManager.error(lastError!!)
                } catch (e: UnknownHostException) {
                    lastError = app.getString(R.string.err_msg_server_no_response) + ' ' + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
                    LogManager.error(lastError!!)
                } catch (e: FileNotFoundException) {
                    lastError = app.getString(R.string.err_msg_access_forbidden)
                    LogManager.error(lastError!!)
                } catch (e: Exception) { // NOSONAR
                    lastError = e.message + "! " + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
                    LogManager.error(lastError!!)
                }
            }
        } catch (e: Exception) { // NOSONAR
            // Reached only for failures before the inner try, such as no network or a malformed
            // URL. Like the inner handlers, it records lastError and falls through to false.
            lastError = e.message + "! " + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
        }
        return false
    }

    /**
     * Downloads the device configuration as a zip and returns its byte count. It saves the zip as
     * cfg.zip in the temp folder and unpacks it into the config folder. Top-level .html files are
     * then moved to the web folder, the server's sync time is stored, and configuration is
     * re-initialized. An empty reply returns 0 after saving the empty file and clearing
     * notifications, but before unpacking.
     */
    @Suppress("LocalVariableName")
    @Throws(Exception::class)
    override fun downloadSettings(skipDocumentSeries: Boolean): Int {
        try {
            if (!app.networkManager.isNetworkOnline) {
                throw Exception(app.getString(R.string.err_msg_no_network))
            }
            val cmdUrl = app.configManager.baseServerUrl
            val sessionKey = app.securityManager.sessionKey
            if (sessionKey.isNullOrEmpty()) {
                obtainAndCacheSessionKey(app.securityManager.currentUser, app.securityManager.currentPass)
            }
            val u = URL("$cmdUrl?cmd=getcfg")
            var readLen: Int
            val BUFFER_SIZE = getByteArrayBufferSize()
            val outBuffer = ByteArray(BUFFER_SIZE)
            // check if server is correctly pointing to nav server
            val uConTest = FirebasePerfUrlConnection.instrument(u.openConnection()) as HttpURLConnection
            appendHttpHeaders(uConTest, null, null)
            trustAllCertificates(uConTest)
            app.securityManager.appendSecurityHeader(uConTest)
            val iStream = uConTest.inputStream
            val rspContentType = uConTest.getHeaderField(NM_CONTENT_TYPE_HEADER)
            if (rspContentType == null || rspContentType != "navmobile/cfg") {
                throw Exception(app.getString(R.string.err_msg_wrong_server_content_type))
            }
            // The server must send nm-lastsynctime. Without it the download is rejected before the
            // body is read, so the stored sync time can only advance together with a successful
            // configuration download.
            val dbETAString = uConTest.getHeaderField("nm-lastsynctime")
            if (dbETAString.isNullOrEmpty()) {
                throw Exception("Server did not return ETA string!")
            }
            val `is` = BufferedInputStream(iStream)
            val oStreamBuff = ByteArrayOutputStream()
            // totalSize counts the same bytes as oStreamBuff.size(); it is used only for the
            // empty-reply test.
            var totalSize = 0
            while (`is`.read(outBuffer).also { readLen = it } >= 0) {
                totalSize = totalSize + readLen
                oStreamBuff.write(outBuffer, 0, readLen)
            }
            val tmpFolderPath = File(ConfigurationManager.ROOT_TEMP_FOLDER)
            if (!tmpFolderPath.exists()) {
                tmpFolderPath.mkdirs()
            }
            // The path is fixed, so each call overwrites the previous cfg.zip.
            val targetFilePath = ConfigurationManager.ROOT_TEMP_FOLDER + "/cfg.zip"
            val targetFile = File(targetFilePath)
            val oStream = FileOutputStream(targetFile)
            oStream.write(oStreamBuff.toByteArray())
            oStream.close()
            app.configManager.setServerDataPendingNotification(false)
            val nMgr = app
                    .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nMgr.cancelAll()
            // With an empty reply nothing is unpacked and lastSyncTimeString stays unchanged,
            // although the pending flag and notifications have already been cleared above.
            if (totalSize == 0) {
                return 0
            }
            // now we need to un-ZIP the package
            FileUtils.unpackZip(targetFilePath, ConfigurationManager.ROOT_CONFIG_FOLDER,
                    skipDocumentSeries)
            // now copy web to the proper folder
            val cfgFolder = File(ConfigurationManager.ROOT_CONFIG_FOLDER)
            // Only files directly in the config folder whose names end in .html are moved.
            // listFiles returns null when the folder is missing or unreadable, which skips the
            // move.
            val filesInConfig = cfgFolder.listFiles { _, filename -> filename.endsWith(".html") }
            if (filesInConfig != null) {
                for (i in filesInConfig.indices) {
                    val dInStream = FileInputStream(filesInConfig[i])
                    val dOutStream = FileOutputStream(
                            File(ConfigurationManager.ROOT_WEB_FOLDER,
                                    filesInConfig[i].name))
                    var read: Int
                    val rBytes = ByteArray(BUFFER_SIZE)
                    // Each file is copied in BUFFER_SIZE chunks to the web folder under the same
                    // name, overwriting any existing file, and the source is deleted only after
                    // its streams are closed.
                    while (dInStream.read(rBytes).also { read = it } > 0) {
                        dOutStream.write(rBytes, 0, read)
                    }
                    dInStream.close()
                    dOutStream.close()
                    filesInConfig[i].delete()
                }
            }
            // Stored after unpacking, so every later request that goes through appendHttpHeaders
            // carries this value in nm-synctime.
            app.configManager.lastSyncTimeString = dbETAString
            app.configManager.initialize()
            return oStreamBuff.size()
        } catch (e: SocketTimeoutException) {
            lastError = app.getString(R.string.err_msg_server_no_response) + ' ' + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (e: UnknownHostException) {
            lastError = app.getString(R.string.err_msg_server_no_response) + ' ' + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (e: FileNotFoundException) {
            lastError = app.getString(R.string.err_msg_access_forbidden)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (e: Exception) { // NOSONAR
            lastError = e.message + "! " + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        }
    }

    /**
     * Posts the document series text produced by the document series manager and returns 0 on
     * success. Any reply body other than ok, or a wrong content type, is thrown as an exception.
     * Nothing on the device changes on either path.
     */
    @Throws(Exception::class)
    override fun uploadDocSer(): Int {
        try {
            val dSerCur: String
            val outStream: OutputStream
            if (!app.networkManager.isNetworkOnline) {
                throw Exception(app.getString(R.string.err_msg_no_network))
            }
            val sessionKey = app.securityManager.sessionKey
            if (sessionKey.isNullOrEmpty()) {
                obtainAndCacheSessionKey(app.securityManager.currentUser, app.securityManager.currentPass)
            }
            var cmdUrl = app.configManager.baseServerUrl
            cmdUrl = "$cmdUrl?cmd=saveser"
            val u = URL(cmdUrl)
            val uCon = FirebasePerfUrlConnection.instrument(u.openConnection()) as HttpURLConnection
            appendHttpHeaders(uCon, true, true)
            trustAllCertificates(uCon)
            uCon.requestMethod = "POST"
            app.securityManager.appendSecurityHeader(uCon)
            // load the document series and post them
            dSerCur = app.docSeriesManager.loadDocSeries()
            // The document series string is sent as its UTF-8 bytes in the POST body.
            val data = dSerCur.toByteArray(Charsets.UTF_8)
            outStream = uCon.outputStream
            outStream.write(data, 0, data.size)
            outStream.flush()

            // check if ok, otherwise produce exception
            val sres = uCon.inputStream.use { inStream ->
                val respReader = StringBuffer()
                var c: Int
                while (inStream.read().also { c = it } != -1) {
                    respReader.append(c.toChar())
                }
                respReader.toString()
            }
            // A non-ok body becomes the exception text and then gets the generic suffix: a body
            // "denied" ends up as "denied! " followed by the check-connection text.
            if (sres != "ok") {
                throw Exception(sres)
            }
            // The content type is checked only after the body has been read and found to be ok.
            val rspContentType = uCon.getHeaderField(NM_CONTENT_TYPE_HEADER)
            if (rspContentType == null || rspContentType != "navmobile/sdocser") {
                throw Exception("Invalid response from server!")
            }
        } catch (e: SocketTimeoutException) {
            lastError = app.getString(R.string.err_msg_server_no_response) + ' ' + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (e: UnknownHostException) {
            lastError = app.getString(R.string.err_msg_server_no_response) + ' ' + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (e: FileNotFoundException) {
            lastError = app.getString(R.string.err_msg_access_forbidden)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (e: Exception) { // NOSONAR
            lastError = e.message + "! " + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        }
        return 0
    }

    /**
     * Posts one pending packet file to the server under the module code taken from its file
     * extension and returns 0. The file itself is left in place, and any reply other than ok, or a
     * wrong content type, throws.
     */
    @Throws(Exception::class)
    override fun uploadPendingPacket(packetFilePath: String): Int {
        try {
            if (!app.networkManager.isNetworkOnline) {
                throw Exception(app.getString(R.string.err_msg_no_network))
            }
            val sessionKey = app.securityManager.sessionKey
            if (sessionKey.isNullOrEmpty()) {
                obtainAndCacheSessionKey(app.securityManager.currentUser, app.securityManager.currentPass)
            }
            val modCode: String
            // the module code is the packet file extension
            val splitFileName = packetFilePath.split(".").toTypedArray()
            // The text after the last '.' in the full path becomes mod: a packet named
            // "3f2a.SALES" gives SALES, matching the "<uuid>.<moduleCode>" names written by
            // postToSyncLog. A path with no '.' is sent whole.
            modCode = if (splitFileName.size > 0) {
                splitFileName[splitFileName.size - 1]
            } else {
                ""
            }
            var cmdUrl = app.configManager.baseServerUrl
            cmdUrl = "$cmdUrl?cmd=postsl&mod=$modCode"
            val u = URL(cmdUrl)
            val uCon = FirebasePerfUrlConnection.instrument(u.openConnection()) as HttpURLConnection
            trustAllCertificates(uCon)
            appendHttpHeaders(uCon, true, true)
            uCon.requestMethod = "POST"
            // append session key in headers
            app.securityManager.appendSecurityHeader(uCon)
            // read the packet file and post it to the output stream
            val dataFile = File(packetFilePath)
            // A buffer of exactly the file's length is allocated and filled by one read call, so
            // the whole packet sits in memory before the upload starts.
            val outBuffer = BufferedInputStream(FileInputStream(dataFile)).use { dataStream ->
                val fileSize = dataFile.length().toInt()
                val buffer = ByteArray(fileSize)
                dataStream.read(buffer)
                buffer
            }

            val outStream = uCon.outputStream
            outStream.write(outBuffer, 0, outBuffer.size)
            outStream.flush()
            // read response stream for errors
            val inStream = uCon.inputStream
            val sres = inStream.use { rspStream ->
                val respReader = StringBuffer()
                var c: Int
                while (rspStream.read().also { c = it } != -1) {
                    respReader.append(c.toChar())
                }
                respReader.toString()
            }
            // The body must be exactly ok and the content type must match; either failure ends in
            // the generic catch with the suffix added.
            if (sres != "ok") {
                throw Exception(sres)
            }
            val rspContentType = uCon.getHeaderField(NM_CONTENT_TYPE_HEADER)
            if (rspContentType == null || rspContentType != "navmobile/postsl") {
                throw Exception("Invalid response from server!")
            }
            // Success is signalled only by returning 0; deciding whether to keep or remove the
            // packet is left to the caller.
            return 0
        } catch (e: SocketTimeoutException) {
            lastError = app.getString(R.string.err_msg_server_no_response) + ' ' + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (e: UnknownHostException) {
            lastError = app.getString(R.string.err_msg_server_no_response) + ' ' + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (e: FileNotFoundException) {
            lastError = app.getString(R.string.err_msg_access_forbidden)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (e: Exception) { // NOSONAR
            lastError = e.message + "! " + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        }
    }

    /**
     * Uploads a packet file to the cloud host when the cloud is active and does nothing otherwise.
     * The request is authenticated by the x-api-key header rather than the session key. The local
     * file is deleted only after a 200 response whose body contains success.
     */
    @Throws(Exception::class)
    override fun uploadDRPendingPacket(packetFilePath: String) {
        try {
            if (!app.networkManager.isNetworkOnline) {
                throw Exception(app.getString(R.string.err_msg_no_network))
            }
            // When the cloud is inactive, the method returns without an exception and without
            // reading the file.
            if (app.configManager.drCloudIsActive) {
                var conn: HttpsURLConnection? = null
                var fileSrc: FileInputStream? = null
                var dos: DataOutputStream? = null
                try {
                    // The cloud token and current user are placed into the path unencoded.
                    val u = URL("https://$drCloudHost/mobile/drpush/packet/"
                            + app.configManager.drCloudToken + "/" + app.securityManager.currentUser)
                    conn = FirebasePerfUrlConnection.instrument(u.openConnection()) as HttpsURLConnection
                    conn.requestMethod = "POST"
                    conn.addRequestProperty("Content-Type", "application/json")
                    conn.addRequestProperty("x-api-key", app.configManager.drCloudXAPIKey)
                    conn.connectTimeout = connectionTimeout
                    conn.readTimeout = connectionTimeout
                    conn.doInput = true
                    conn.doOutput = true
                    conn.useCaches = false
                    val dataFile = File(packetFilePath)
                    fileSrc = FileInputStream(dataFile)
                    // upload in chunks of at most 1 MB
                    var bytesAvailable = fileSrc.available()
                    // The file is sent in slices of at most 1048576 bytes (1 MB), each sized from
                    // available(). A 2.5 MB file goes out as 1 MB, 1 MB and 0.5 MB. Then
                    // available() is 0, a zero-length read returns 0, and the loop stops. An empty
                    // file writes nothing.
                    var bufferSize = Math.min(bytesAvailable, 1048576)
                    val buffer = ByteArray(bufferSize)
                    var bytesRead = fileSrc.read(buffer, 0, bufferSize)
                    dos = DataOutputStream(conn.outputStream)
                    while (bytesRead > 0) {
                        dos.write(buffer, 0, bufferSize)
                        bytesAvailable = fileSrc.available()
                        bufferSize = Math.min(bytesAvailable, 1048576)
                        bytesRead = fileSrc.read(buffer, 0, bufferSize)
                    }
                    // Reading responseCode completes the upload and waits for the status; anything
                    // other than 200 is thrown with the code in the message.
                    val serverResponseCode = conn.responseCode
                    if (serverResponseCode != HttpURLConnection.HTTP_OK) {
                        throw Exception("unable to upload to dr $serverResponseCode")
                    }
                    conn.connectTimeout = connectionTimeout
                    conn.readTimeout = readTimeout
                    val str = conn.inputStream.use { iStream ->
                        val sb = StringBuffer()
                        var character: Int
                        while (iStream.read().also { character = it } != -1) {
                            sb.append(character.toChar())
                        }
                        sb.toString()
                    }
                    // Any body containing the word success counts; otherwise the file stays on
                    // disk with no error raised.
                    if (str.contains("success")) {
                        dataFile.delete()
                    }
                } finally {
                    // Streams are closed and the connection is released on every path, including
                    // after an exception from the upload.
                    fileSrc?.close()
                    if (dos != null) {
                        dos.flush()
                        dos.close()
                    }
                    conn?.disconnect()
                }
            }
        } catch (e: SocketTimeoutException) {
            lastError = app.getString(R.string.err_msg_server_no_response) + ' ' + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (e: UnknownHostException) {
            lastError = app.getString(R.string.err_msg_server_no_response) + ' ' + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (e: FileNotFoundException) {
            lastError = app.getString(R.string.err_msg_access_forbidden)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (e: Exception) { // NOSONAR
            lastError = e.message + "! " + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        }
    }

    /**
     * Posts compressed device information to the server and returns 0. It returns 0 at once,
     * without any request, in strict cloud mode. Its generic error handler differs from the other
     * methods: it uses the server's error body as the message when there is one and adds no
     * suffix.
     */
    @Throws(Exception::class)
    override fun uploadDeviceCfg(): Int {
        if (app.configManager.strictCloudModeActive) {
            return 0
        }
        var tmp: String?
        // get device config as XML
        // POST it to our portal
        var uCon: HttpURLConnection? = null
        try {
            if (!app.networkManager.isNetworkOnline) {
                throw Exception(app.getString(R.string.err_msg_no_network))
            }
            val sessionKey = app.securityManager.sessionKey
            if (sessionKey.isNullOrEmpty()) {
                obtainAndCacheSessionKey(app.securityManager.currentUser, app.securityManager.currentPass)
            }
            var cmdUrl = app.configManager.baseServerUrl
            cmdUrl = "$cmdUrl?cmd=postcfg"
            val u = URL(cmdUrl)
            uCon = FirebasePerfUrlConnection.instrument(u.openConnection()) as HttpURLConnection
            trustAllCertificates(uCon)
            appendHttpHeaders(uCon, true, true)
            uCon.requestMethod = "POST"
            // append session key in headers
            app.securityManager.appendSecurityHeader(uCon)
            val outStream = uCon.outputStream
            // The device info XML is compressed before sending, so the body is not plain text.
            val data = compress(DeviceInfo.getDeviceInfoXml(app))
            outStream.write(data, 0, data.size)
            outStream.flush()
            // check if ok, otherwise produce exception
            val sres = uCon.inputStream.use { rspStream ->
                val responseReader = StringBuffer()
                var c: Int
                while (rspStream.read().also { c = it } != -1) {
                    responseReader.append(c.toChar())
                }
                responseReader.toString()
            }
            if (sres != "ok") {
                throw Exception(sres)
            }
            val rspContentType = uCon.getHeaderField(NM_CONTENT_TYPE_HEADER)
            if (rspContentType == null || rspContentType != "navmobile/postcfg") {
                throw Exception("Invalid response from server!")
            }
            return 0
        } catch (ste: SocketTimeoutException) {
            lastError = app.getString(R.string.err_msg_server_no_response) + ' ' + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (ste: UnknownHostException) {
            lastError = app.getString(R.string.err_msg_server_no_response) + ' ' + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (ste: FileNotFoundException) {
            lastError = app.getString(R.string.err_msg_access_forbidden)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (e: Exception) {
            // This handler adds no check-connection suffix, unlike the others in this class; the
            // thrown text is either the original message or the server's error body.
            tmp = e.message
            // A null connection means the failure happened before it was opened, for example with
            // no network. The raw message is then stored and thrown without logging.
            if (uCon == null) { // NOSONAR
                lastError = tmp
                throw Exception(tmp)
            }
            // use the server's error body as message when there is one
            val errStream = uCon.errorStream
            // errorStream is non-null only when the server answered with an error status, so
            // failures after a successful status, such as a non-ok body, keep their original
            // message.
            if (errStream != null) {
                val errReader = StringBuffer()
                var c: Int
                try {
                    while (errStream.read().also { c = it } != -1) {
                        errReader.append(c.toChar())
                    }
                    tmp = errReader.toString()
                } finally {
                    errStream.close()
                    uCon.errorStream.close()
                }
            }
            LogManager.error(tmp)
            lastError = tmp
            throw Exception(tmp)
        }
    }

    /**
     * Fetches pending server notifications as a JSON array. For each sync, update or config alert,
     * it sets the pending-data flag and shows a system notification that opens SyncActivity. The
     * download methods clear that flag and cancel notifications again. Strict cloud mode skips the
     * request.
     */
    @Throws(Exception::class)
    override fun receiveNotifications() {
        try {
            if (!app.networkManager.isNetworkOnline) {
                throw Exception(app.getString(R.string.err_msg_no_network))
            }
            // The network check comes first, so an offline device throws even when strict cloud
            // mode would have skipped the call.
            if (app.configManager.strictCloudModeActive) {
                return
            }
            val sessionKey = app.securityManager.sessionKey
            if (sessionKey.isNullOrEmpty()) {
                obtainAndCacheSessionKey(app.securityManager.currentUser, app.securityManager.currentPass)
            }
            val cmdUrl = app.configManager.baseServerUrl
            val u = URL("$cmdUrl?cmd=recntf")
            val uCon = FirebasePerfUrlConnection.instrument(u.openConnection()) as HttpURLConnection
            appendHttpHeaders(uCon, null, null)
            trustAllCertificates(uCon)
            app.securityManager.appendSecurityHeader(uCon)
            val iStream = uCon.inputStream
            val rspContentType = uCon.getHeaderField(NM_CONTENT_TYPE_HEADER)
            if (rspContentType == null || rspContentType != "navmobile/ntf") {
                throw Exception(app.getString(R.string.err_msg_wrong_server_content_type))
            }
            // read response through buffered stream reader
            val outBuffer = ByteArray(getByteArrayBufferSize())
            var readLen: Int
            val `is` = BufferedInputStream(iStream)
            val oStreamBuff = ByteArrayOutputStream()
            while (`is`.read(outBuffer).also { readLen = it } >= 0) {
                oStreamBuff.write(outBuffer, 0, readLen)
            }
            val replyStr = String(oStreamBuff.toByteArray(), Charsets.UTF_8)
            // The body must be a JSON array of objects that each have MessageType. A malformed
            // body or a missing key throws JSONException, which the generic catch turns into the
            // suffixed message.
            val jRehyd = JSONArray(replyStr)
            for (i in 0 until jRehyd.length()) {
                val notificationAlertName = jRehyd.getJSONObject(i).getString("MessageType")
                // The three alert types share one branch. ualert is only logged, and any other
                // type is ignored.
                when (notificationAlertName) {
                    "fullsyncalert", "upalert", "cfgalert" -> {
                        // The flag is set before the notification is built, so it stays set even
                        // if showing the notification fails.
                        app.configManager.setServerDataPendingNotification(true)
                        // show a notification that opens the sync screen
                        try {
                            val builder = Notification.Builder(app)
                                    .setSmallIcon(R.drawable.smalllogo)
                                    .setContentTitle(app.getString(R.string.syncPushNotificationTitle))
                                    .setContentText(app.getString(R.string.syncPushNotificationText))
                            val syncConfigIntent = Intent(app, SyncActivity::class.java)
                            val stackBuilder = TaskStackBuilder.create(app)
                            stackBuilder.addParentStack(SyncActivity::class.java)
                            stackBuilder.addNextIntent(syncConfigIntent)
                            // The pending intent is built from a task stack with SyncActivity's
                            // parent activities, so back navigation from the opened screen follows
                            // that stack. FLAG_IMMUTABLE is required by newer Android versions
                            // when creating a PendingIntent.
                            builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                            val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                            // A fixed id means several alerts in one reply, or repeated polls,
                            // replace a single notification instead of stacking.
                            manager.notify(123, builder.build())
                        } catch (e: Exception) {
                            LogManager.error("DMServices receiveNotifications", e.message.toString())
                        }
                    }
                    "ualert" -> Log.i("DMS Notification", "ualert called")
                }
            }
        } catch (e: SocketTimeoutException) {
            lastError = app.getString(R.string.err_msg_server_no_response) + ' ' + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (e: UnknownHostException) {
            lastError = app.getString(R.string.err_msg_server_no_response) + ' ' + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (e: FileNotFoundException) {
            lastError = app.getString(R.string.err_msg_access_forbidden)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (e: Exception) { // NOSONAR
            lastError = e.message + "! " + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        }
    }

    /**
     * Runs a live-link command on the server by POSTing attr as the request body and returns the
     * raw UTF-8 reply without quotes. No content type is checked. cmd and module go into the URL
     * unencoded, while company is Base64-encoded.
     */
    @Throws(Exception::class)
    override fun liveLinkExecCmd(cmd: String, attr: String, module: String, company: String): String {
        LogManager.debug("execcmd:$cmd,attr:$attr")
        var uCon: HttpURLConnection? = null
        try {
            val iStream: InputStream
            if (!app.networkManager.isNetworkOnline) {
                LogManager.error("execcmd: not network avail")
                throw Exception(app.getString(R.string.err_msg_no_network))
            }
            val sessionKey = app.securityManager.sessionKey
            if (sessionKey.isNullOrEmpty()) {
                obtainAndCacheSessionKey(app.securityManager.currentUser, app.securityManager.currentPass)
            }
            val cmdUrl = app.configManager.baseServerUrl
            val cmpBytes = Base64.encodeBase64String(company.toByteArray(Charsets.UTF_8))
            // Only company is Base64-encoded; cmd and module are inserted into the query as given.
            val u = URL("$cmdUrl?cmd=llexeccmd&cmdid=$cmd&mod=$module&cmp=$cmpBytes")
            uCon = FirebasePerfUrlConnection.instrument(u.openConnection()) as HttpURLConnection
            appendHttpHeaders(uCon, true, true)
            uCon.requestMethod = "POST"
            // append session key in headers
            app.securityManager.appendSecurityHeader(uCon)
            trustAllCertificates(uCon)
            // send the action parameters as request body
            val attrBytes = attr.toByteArray(Charsets.UTF_8)
            // Getting outputStream here opens the connection, so all headers and the method must
            // be set before this line.
            val wOutStream = uCon.outputStream
            wOutStream.write(attrBytes, 0, attrBytes.size)
            wOutStream.flush()
            uCon.connectTimeout = connectionTimeout
            iStream = uCon.inputStream
            val `is` = BufferedInputStream(iStream)
            var readLen: Int
            val outBuffer = ByteArray(getByteArrayBufferSize())
            val oStreamBuff = ByteArrayOutputStream()
            while (`is`.read(outBuffer).also { readLen = it } >= 0) {
                oStreamBuff.write(outBuffer, 0, readLen)
            }
            // encode as string
            return String(oStreamBuff.toByteArray(), Charsets.UTF_8)
        } catch (ste: SocketTimeoutException) {
            lastError = app.getString(R.string.err_msg_server_no_response) + ' ' + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (fe: FileNotFoundException) {
            lastError = app.getString(R.string.err_msg_access_forbidden)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (re: UnknownHostException) {
            lastError = app.getString(R.string.err_msg_server_no_response) + ' ' + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (e: Exception) {
            // lastError gets the check-connection suffix, but the thrown exception keeps only the
            // original message; the same split appears in the two SQL methods and
            // getERPAttachment.
            lastError = e.message + "! " + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(e.message)
        } finally {
            uCon?.disconnect()
        }
    }

    /**
     * POSTs sql to the server for execution and returns the UTF-8 reply wrapped in single quotes,
     * with no content-type check. Errors are handled as in liveLinkExecCmd.
     */
    @Throws(Exception::class)
    override fun liveLinkExecSql(sql: String, module: String, company: String): String {
        LogManager.debug("execsql:$sql")
        var uCon: HttpURLConnection? = null
        try {
            val iStream: InputStream
            if (!app.networkManager.isNetworkOnline) {
                LogManager.error("\$\$execsql:  network available")
                throw Exception(app.getString(R.string.err_msg_no_network))
            }
            var cmdUrl: String?
            val sessionKey = app.securityManager.sessionKey
            if (sessionKey.isNullOrEmpty()) {
                obtainAndCacheSessionKey(app.securityManager.currentUser, app.securityManager.currentPass)
            }
            cmdUrl = app.configManager.baseServerUrl
            val cmpBytes = Base64.encodeBase64String(company.toByteArray(Charsets.UTF_8))
            cmdUrl = "$cmdUrl?cmd=llexecsql&mod=$module&cmp=$cmpBytes"
            val u = URL(cmdUrl)
            uCon = FirebasePerfUrlConnection.instrument(u.openConnection()) as HttpURLConnection
            uCon.connectTimeout = connectionTimeout
            uCon.readTimeout = connectionTimeout
            uCon.doInput = true // true indicates the server returns response
            uCon.doOutput = true
            uCon.requestMethod = "POST"
            // These set the same three headers as appendHttpHeaders, but setRequestProperty
            // replaces any existing value instead of adding a second one.
            uCon.setRequestProperty(NM_USERNAME_HEADER, app.securityManager.currentUser)
            uCon.setRequestProperty(NM_AGENTID_HEADER, app.configManager.deviceId)
            uCon.setRequestProperty(NM_SYNCTIME_HEADER, app.configManager.lastSyncTimeString)
            app.securityManager.appendSecurityHeader(uCon)
            trustAllCertificates(uCon)
            val attrBytes = sql.toByteArray(Charsets.UTF_8)
            val wOutStream = uCon.outputStream
            wOutStream.write(attrBytes, 0, attrBytes.size)
            wOutStream.flush()
            uCon.connectTimeout = connectionTimeout
            iStream = uCon.inputStream
            val `is` = BufferedInputStream(iStream)
            var readLen: Int
            val outBuffer = ByteArray(getByteArrayBufferSize())
            val oStreamBuff = ByteArrayOutputStream()
            while (`is`.read(outBuffer).also { readLen = it } >= 0) {
                oStreamBuff.write(outBuffer, 0, readLen)
            }
            // Quotes inside the body are kept, so a reply containing ' is returned unchanged
            // between the outer quotes.
            return "'" + String(oStreamBuff.toByteArray(), Charsets.UTF_8) + "'"
        } catch (ste: SocketTimeoutException) {
            lastError = app.getString(R.string.err_msg_server_no_response) + ' ' + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (fe: FileNotFoundException) {
            lastError = app.getString(R.string.err_msg_access_forbidden)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (re: UnknownHostException) {
            lastError = app.getString(R.string.err_msg_server_no_response) + ' ' + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (e: Exception) {
            lastError = e.message + "! " + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(e.message)
        } finally {
            uCon?.disconnect()
        }
    }

    /**
     * POSTs a select statement and returns the UTF-8 reply wrapped in single quotes. Unlike
     * liveLinkExecSql, it first removes every single quote from the body.
     */
    @Throws(Exception::class)
    override fun liveLinkSelectSql(sql: String, module: String, company: String): String {
        LogManager.debug("selectSql:$sql")
        var uCon: HttpURLConnection? = null
        try {
            val iStream: InputStream
            if (!app.networkManager.isNetworkOnline) {
                LogManager.error("execsql:no network available")
                throw Exception(app.getString(R.string.err_msg_no_network))
            }
            val sessionKey = app.securityManager.sessionKey
            if (sessionKey.isNullOrEmpty()) {
                obtainAndCacheSessionKey(app.securityManager.currentUser, app.securityManager.currentPass)
            }
            val cmdUrl = app.configManager.baseServerUrl
            val cmpBytes = Base64.encodeBase64String(company.toByteArray(Charsets.UTF_8))
            val u = URL("$cmdUrl?cmd=llselectsql&params=&mod=$module&cmp=$cmpBytes")
            uCon = FirebasePerfUrlConnection.instrument(u.openConnection()) as HttpURLConnection
            uCon.connectTimeout = connectionTimeout
            uCon.readTimeout = connectionTimeout
            appendHttpHeaders(uCon, true, true)
            uCon.requestMethod = "POST"
            app.securityManager.appendSecurityHeader(uCon)
            trustAllCertificates(uCon)
            val attrBytes = sql.toByteArray(Charsets.UTF_8)
            val wOutStream = uCon.outputStream
            wOutStream.write(attrBytes, 0, attrBytes.size)
            wOutStream.flush()
            uCon.connectTimeout = connectionTimeout
            iStream = uCon.inputStream
            val `is` = BufferedInputStream(iStream)
            var readLen: Int
            val outBuffer = ByteArray(getByteArrayBufferSize())
            val oStreamBuff = ByteArrayOutputStream()
            while (`is`.read(outBuffer).also { readLen = it } >= 0) {
                oStreamBuff.write(outBuffer, 0, readLen)
            }
            val aRes = String(oStreamBuff.toByteArray(), Charsets.UTF_8)
            // Every ' in the body is removed before wrapping: a body [{"n":"O'Brien"}] is returned
            // as '[{"n":"OBrien"}]'.
            return "'" + aRes.replace("'".toRegex(), "") + "'"
        } catch (ste: SocketTimeoutException) {
            lastError = app.getString(R.string.err_msg_server_no_response) + ' ' + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (fe: FileNotFoundException) {
            lastError = app.getString(R.string.err_msg_access_forbidden)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (re: UnknownHostException) {
            lastError = app.getString(R.string.err_msg_server_no_response) + ' ' + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (e: Exception) {
            lastError = e.message + "! " + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(e.message)
        } finally {
            uCon?.disconnect()
        }
    }

    /**
     * Downloads attachment content selected by sql into a new temp file in the app cache directory
     * and returns that file's absolute path. fileName is used as the temp-file prefix, and the
     * file extension comes from the sql text.
     */
    @Throws(Exception::class)
    override fun getERPAttachment(sql: String, module: String, company: String,
                                  fileName: String, fileMime: String): String {
        LogManager.debug("getattach:$sql")
        var uCon: HttpURLConnection? = null
        try {
            val iStream: InputStream
            val cmdUrl = app.configManager.baseServerUrl
            if (!app.networkManager.isNetworkOnline) {
                LogManager.error("getattach:no network available")
                throw Exception(app.getString(R.string.err_msg_no_network))
            }
            val sessionKey = app.securityManager.sessionKey
            if (sessionKey.isNullOrEmpty()) {
                obtainAndCacheSessionKey(app.securityManager.currentUser, app.securityManager.currentPass)
            }
            // sql goes to the server twice: Base64-encoded in the sql query parameter and as raw
            // UTF-8 in the request body.
            val sqlBytes = Base64.encodeBase64String(sql.toByteArray(Charsets.UTF_8))
            val cmpBytes = Base64.encodeBase64String(company.toByteArray(Charsets.UTF_8))
            val u = URL(
                    "$cmdUrl?cmd=getAttachCnt&sql=$sqlBytes&mod=$module&cmp=$cmpBytes"
            )
            uCon = FirebasePerfUrlConnection.instrument(u.openConnection()) as HttpURLConnection
            uCon.connectTimeout = connectionTimeout
            appendHttpHeaders(uCon, true, true)
            uCon.requestMethod = "GET"
            // append session key in headers
            app.securityManager.appendSecurityHeader(uCon)
            trustAllCertificates(uCon)
            // send the sql as request body
            val attrBytes = sql.toByteArray(Charsets.UTF_8)
            val wOutStream = uCon.outputStream
            wOutStream.write(attrBytes, 0, attrBytes.size)
            wOutStream.flush()
            iStream = uCon.inputStream
            val `is` = BufferedInputStream(iStream)
            var readLen: Int
            val outBuffer = ByteArray(getByteArrayBufferSize())
            val oStreamBuff = ByteArrayOutputStream()
            while (`is`.read(outBuffer).also { readLen = it } >= 0) {
                oStreamBuff.write(outBuffer, 0, readLen)
            }
            // temp file extension is taken from the first '.' in the sql value
            var ext: String? = null
            // The extension is everything from the first '.' in sql, dot included: "photo.tar.gz"
            // gives .tar.gz. A '.' at position 0 or no '.' at all leaves ext null.
            if (sql.indexOf(".") > 0) {
                ext = sql.substring(sql.indexOf("."))
            }
            // File.createTempFile uses .tmp when the suffix is null and throws
            // IllegalArgumentException for a prefix shorter than three characters. Each call
            // creates a distinct file, and nothing here deletes it.
            val tempFile = File.createTempFile(fileName, ext, app.cacheDir)
            val tempFilePath = tempFile.absolutePath
            val oStream = FileOutputStream(tempFilePath)
            oStream.write(oStreamBuff.toByteArray())
            oStream.close()
            return tempFile.absolutePath
        } catch (ste: SocketTimeoutException) {
            lastError = app.getString(R.string.err_msg_server_no_response) + ' ' + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (fe: FileNotFoundException) {
            lastError = app.getString(R.string.err_msg_access_forbidden)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (re: UnknownHostException) {
            lastError = app.getString(R.string.err_msg_server_no_response) + ' ' + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (e: Exception) {
            lastError = e.message + "! " + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(e.message)
        } finally {
            uCon?.disconnect()
        }
    }

    /**
     * Registers this device with the cloud host for push notifications. It sends device and app
     * details together with the stored push token. It never throws: missing user or cloud token
     * returns quietly, and every other failure, including a non-200 status, is only logged.
     */
    override fun registerForPushNotifications(app: NAVmobileApplication) {
        var connection: HttpsURLConnection? = null
        try {
            val pushID: String?
            val prefs = PreferenceManager.getDefaultSharedPreferences(app.applicationContext)
            pushID = try {
                // A missing token setting yields the default 123; only an exception while reading
                // the preference aborts registration.
                prefs.getString(app.getString(R.string.gcm_token_setting), "123")
            } catch (e: Exception) {
                Log.e("ERROR", e.message.toString())
                return
            }
            val usr = app.securityManager.currentUser
            val coreVer = app.applicationContext.packageManager.getPackageInfo(app.applicationContext.packageName, 0).versionName
            val dr_token = app.configManager.drCloudToken
            // Both checks compare with the empty string only, so a null user or token is not
            // caught here.
            if (usr == "") {
                return  // user is not logged in
            }
            if (dr_token == "") {
                return  // we have not setup the cloud yet
            }
            try {
                // The cloud token and user are placed into the path unencoded, and the request is
                // authenticated with the x-api-key header.
                val url = "https://$drCloudHost/mobile/drpush/reg/$dr_token/$usr"
                connection = FirebasePerfUrlConnection.instrument(URL(url).openConnection()) as HttpsURLConnection
                connection.requestMethod = "POST"
                connection.addRequestProperty("Content-Type", "application/json")
                connection.addRequestProperty("x-api-key", app.configManager.drCloudXAPIKey) // API key for cloud
                connection.readTimeout = 3 * 60 * 1000 // 3 minutes
                connection.doInput = true
                connection.doOutput = true
                connection.useCaches = false
                var deviceSerial: String
                try {
                    // A failure to read ANDROID_ID is logged and replaced by an empty serial so
                    // that registration still proceeds.
                    deviceSerial = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)
                } catch (e: Exception) {
                    LogManager.error("DMServices sendRegistrationToServer", e.message.toString())
                    deviceSerial = ""
                }
                var webViewVer = "N/A"
                try {
                    // A failure to read the WebView version leaves N/A in the payload.
                    webViewVer = Utils.getWebViewVersion(NAVmobileApplication.getDMSApplication())
                } catch (exx: Exception) {
                }
                // The JSON body is assembled by string concatenation, and the push token is sent
                // under both pushNotificiationId and pushNotifyId.
                val data = StringBuilder("{")
                // OS info
                data.append("\"os\":\"").append("Android").append("\",")
                data.append("\"osVer\":\"").append(Build.VERSION.RELEASE).append("\",")
                data.append("\"moduleCode\":\"").append(app.appManager.moduleCode).append("\",")
                data.append("\"pushNotificiationId\":\"").append(pushID).append("\",")
                data.append("\"coreVer\":\"").append(coreVer).append("\",")
                data.append("\"deviceSerial\":\"").append(deviceSerial).append("\",")
                data.append("\"moduleVer\":\"n.a.\",")
                data.append("\"pushNotifyId\":\"").append(pushID).append("\",")
                data.append("\"webViewVersion\":\"").append(webViewVer).append("\",")
                data.append("\"tag\":\"").append(app.configManager.drCloudTag).append("\"")
                data.append("}")
                val outbuff: ByteArray
                outbuff = data.toString().toByteArray(Charsets.UTF_8)
                val connectionOut = connection.outputStream
                connectionOut.write(outbuff, 0, outbuff.size)
                connectionOut.flush()
                val serverResponseCode = connection.responseCode
                // A non-200 status is logged but not retried or reported to the caller.
                if (serverResponseCode != HttpURLConnection.HTTP_OK) {
                    Log.e("ERROR", "" + serverResponseCode)
                }
            } catch (e: Exception) {
                Log.e("ERROR", e.message.toString())
            } finally {
                connection?.disconnect()
            }
        } catch (e: Exception) {
            Log.e("ERROR", e.message.toString())
        }
    }

    /**
     * Saves fileContent as a new pending packet for later upload. It always writes one copy to the
     * pending-packets folder and, when the cloud is active, a second copy to the cloud pending
     * folder. Each copy gets its own random UUID name with the module code as extension. An
     * IOException is logged and rethrown.
     */
    @Throws(IOException::class)
    override fun postToSyncLog(fileContent: String?) {
        try {
            val fPath: File
            fPath = File(ConfigurationManager.PENDING_PACKETS_FOLDER, "")
            if (!fPath.exists()) {
                fPath.mkdirs()
            }
            val fName = UUID.randomUUID()
            // The module code as extension is what uploadPendingPacket later reads back as its mod
            // parameter.
            val file = File(fPath, "$fName.${app.appManager.moduleCode}")
            val outputStream = FileOutputStream(file)
            val writer = OutputStreamWriter(outputStream, Charset.forName(Charsets.UTF_8.name()))
            writer.write(fileContent)
            writer.flush()
            writer.close()
        } catch (e: IOException) {
            Log.e("ERROR", e.message.toString())
            throw e
        }
        // This runs only after the first copy was written; an IOException there is rethrown before
        // this point, so no cloud copy exists without the ordinary one.
        if (app.configManager.drCloudIsActive) {
            try {
                val fPath: File
                fPath = File(ConfigurationManager.CLOUD_PENDING_PACKETS_FOLDER, "")
                if (!fPath.exists()) {
                    fPath.mkdirs()
                }
                val fName = UUID.randomUUID()
                val file = File(fPath, "$fName.${app.appManager.moduleCode}")
                val outputStream = FileOutputStream(file)
                val writer = OutputStreamWriter(outputStream, Charset.forName(Charsets.UTF_8.name()))
                writer.write(fileContent)
                writer.flush()
                writer.close()
            } catch (e: IOException) {
                Log.e("ERROR", e.message.toString())
                throw e
            }
        }
    }

    /**
     * Uploads a binary file in two steps. First it POSTs the file's MIME type to the cloud host,
     * authenticated with the cached session key, and reads a target url from the JSON reply. Then
     * it PUTs the file bytes to that url. The local file is deleted only after a 200 on the PUT;
     * any other status throws.
     */
    @Throws(Exception::class)
    override fun uploadPendingCloudFile(fileName: String, packetFilePath: String) {
        var conn: HttpsURLConnection? = null
        var conn2: HttpsURLConnection? = null
        var fileSrc: FileInputStream? = null
        var dos: DataOutputStream? = null
        try {
            if (!app.networkManager.isNetworkOnline) {
                throw Exception(app.getString(R.string.err_msg_no_network))
            }
            try {
                val sessionKey = app.securityManager.sessionKey
                // fileName is appended directly after binarydr with no separator, and the session
                // key is sent as cached, without the fetch other methods perform when it is empty.
                val url = "https://$drCloudHost/mobile/binarydr$fileName"
                val uuu = URL(url)
                conn = FirebasePerfUrlConnection.instrument(uuu.openConnection()) as HttpsURLConnection
                conn.requestMethod = "POST"
                conn.addRequestProperty("DM-Authorization", sessionKey)
                conn.addRequestProperty("Content-Type", "application/json")
                conn.connectTimeout = connectionTimeout
                conn.readTimeout = 3 * 60 * 1000 // 3 minutes
                conn.doInput = true
                conn.doOutput = true
                conn.useCaches = false

                // derive the mime type from the file extension
                var mime: String
                // The extension is the text after the last '.', lowercased: "logo.PNG" gives png
                // and maps to image/png. Without a dot, lastIndexOf returns -1, so the whole name
                // is used and falls to application/octet-stream.
                val fileExt = fileName.substring(fileName.lastIndexOf('.') + 1).lowercase(Locale.getDefault())
                mime = when(fileExt) {
                    "gif" -> "image/gif"
                    "jpg" -> "image/jpeg"
                    "jpeg" -> "image/jpeg"
                    "png" -> "image/png"
                    "bin" -> "application/octet-stream"
                    "ttf" -> "application/x-font-ttf"
                    "woff" -> "application/x-font-woff"
                    "woff2" -> "application/x-font-woff2"
                    else -> "application/octet-stream"
                }
                // The first request's body is just {"binaryMime": mime}; the file bytes are not
                // part of it.
                val requestObject = JSONObject()
                requestObject.put("binaryMime", mime)
                val wr = DataOutputStream(conn.outputStream)
                wr.writeBytes(requestObject.toString())
                wr.flush()
                wr.close()
                val serverResponseCode = conn.responseCode
                if (serverResponseCode != HttpURLConnection.HTTP_OK) {
                    throw Exception(app.getString(R.string.err_msg_upload_packet_failed) + " " + app.getString(R.string.err_msg_error_code) + " " + serverResponseCode)
                }
                conn.connectTimeout = connectionTimeout
                conn.readTimeout = readTimeout
                val urlFrom = conn.inputStream.use { iStream ->
                    val sb = StringBuffer()
                    var character: Int
                    while (iStream.read().also { character = it } != -1) {
                        sb.append(character.toChar())
                    }
                    sb.toString()
                }
                // The reply must be a JSON object with a url string, or JSONException ends the
                // upload through the generic catch.
                val responseJSON = JSONObject(urlFrom)
                val putUrl = responseJSON.getString("url")
                // PUT the file to the returned url
                conn2 = FirebasePerfUrlConnection.instrument(URL(putUrl).openConnection()) as HttpsURLConnection
                conn2.requestMethod = "PUT"
                conn2.addRequestProperty("Content-Type", mime)
                conn2.connectTimeout = connectionTimeout
                conn2.readTimeout = 5 * 60 * 1000 // 5 minutes
                // The second assignment overrides the first, so the PUT uses 5 minutes (300000 ms)
                // for both connect and read.
                conn2.connectTimeout = 5 * 60 * 1000
                conn2.doInput = true
                conn2.doOutput = true
                conn2.useCaches = false
                val dataFile = File(packetFilePath)
                fileSrc = FileInputStream(dataFile)
                // upload in chunks of at most 1 MB
                var bytesAvailable = fileSrc.available()
                // Same 1 MB slicing as uploadDRPendingPacket: a 2.5 MB file goes out as 1 MB, 1 MB
                // and 0.5 MB, and the loop ends when available() reaches 0.
                var bufferSize = Math.min(bytesAvailable, 1048576)
                val buffer = ByteArray(bufferSize)
                var bytesRead = fileSrc.read(buffer, 0, bufferSize)
                dos = DataOutputStream(conn2.outputStream)
                while (bytesRead > 0) {
                    dos.write(buffer, 0, bufferSize)
                    bytesAvailable = fileSrc.available()
                    bufferSize = Math.min(bytesAvailable, 1048576)
                    bytesRead = fileSrc.read(buffer, 0, bufferSize)
                }
                val putRC = conn2.responseCode
                // The file is deleted only after the PUT returns 200, so a failed upload leaves it
                // in place for another attempt.
                if (putRC == HttpURLConnection.HTTP_OK) {
                    dataFile.delete()
                } else {
                    throw Exception(app.getString(R.string.err_msg_upload_packet_failed) + " " + app.getString(R.string.err_msg_error_code) + " " + putRC)
                }
            } finally {
                // Both connections and the file stream are released on every path; dos is flushed
                // before closing so buffered bytes are not dropped.
                fileSrc?.close()
                if (dos != null) {
                    dos.flush()
                    dos.close()
                }
                conn?.disconnect()
                conn2?.disconnect()
            }
        } catch (e: SocketTimeoutException) {
            lastError = app.getString(R.string.err_msg_server_no_response) + ' ' + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (e: UnknownHostException) {
            lastError = app.getString(R.string.err_msg_server_no_response) + ' ' + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (e: FileNotFoundException) {
            lastError = app.getString(R.string.err_msg_access_forbidden)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        } catch (e: Exception) { // NOSONAR
            lastError = e.message + "! " + app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error(lastError!!)
            throw Exception(lastError)
        }
    }
}
