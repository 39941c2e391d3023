/*
 * Speaks a cloud server's HTTP protocol for login tickets, password change, device rollout,
 * Amplify setup, downloads of the app package, database, settings and zipped large files, and
 * uploads of packets, cloud files and device logs. obtainAndCacheSessionKey stores a session key
 * in app.securityManager, and later requests read it back into an Authorization header, either raw
 * or as "apparea:<appArea>;<key>". The "authType" preference value "2" switches login, password
 * change and key refresh to another path. Most failures become a localized text in lastError,
 * rethrown as a plain Exception. Live-link calls point configManager at another URL, delegate to
 * DMServicesClient, then clear that URL and the key.
 */
package com.galvovio.navmobile.serverclient

import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Build
import android.util.Log
import androidx.preference.PreferenceManager
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.services.cognitoidentityprovider.model.PasswordResetRequiredException
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin
import com.amplifyframework.core.Amplify
import com.amplifyframework.core.AmplifyConfiguration
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.galvovio.navmobile.DeviceRollOutResponse
import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.R
import com.galvovio.navmobile.Sync.DmsSyncStatus
import com.galvovio.navmobile.handlers.UIProgressHandler
import com.galvovio.navmobile.managers.ConfigurationManager
import com.galvovio.navmobile.managers.FileManager
import com.galvovio.navmobile.managers.LogManager
import com.galvovio.navmobile.utils.FileUtils
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.nio.charset.Charset
import java.util.Locale
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

/**
 * The network methods here do blocking HttpURLConnection I/O, so calling one on the Android main
 * thread throws NetworkOnMainThreadException. The connection and read timeouts,
 * binaryFileDownloadTimeout, lastError and app are read from ServerClientBase.
 */
class HavanaCloudClient(ctx: NAVmobileApplication?) : ServerClientBase(ctx) {
    /**
     * With authType "2" the new password is POSTed as JSON to the storage reset endpoint, and true
     * is returned on HTTP 200; oldPass is not sent on that path. Otherwise the session key is
     * refreshed and both passwords go as query parameters of a "chp" command, and the result is
     * true only when the reply body is exactly "ok". Every failure ends in a catch that logs the
     * original message and throws a new Exception carrying lastError. This includes the server's
     * error text and the content-type error thrown inside.
     */
    @Throws(Exception::class)
    override fun changePassword(oldPass: String, newPass: String): Boolean {
        try {
            val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(super.app)
            var hasAwsSupport = false
            // A missing preference reads as "", so devices without authType take the query-string
            // path below.
            if (defaultSharedPreferences.getString("authType", "") == "2") {
                hasAwsSupport = true
            }
            if (hasAwsSupport) {
                // A key is fetched only when none is cached; a cached key is used as it is,
                // without a test call.
                if (super.app.securityManager.sessionKey.isNullOrEmpty()) obtainAndCacheSessionKey(
                    super.app.securityManager.currentUser, super.app.securityManager.currentPass
                )

                // The path is fixed, including its literal "null" segment; the user whose password
                // changes is named in the JSON body, not in the URL.
                val cmd = "/storage/sysentity/User/null/funcs/resetpassword"
                val url =
                    URL("${super.app.configManager.baseServerUrl}${cmd}")
                val httpConnection =
                    (FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpsURLConnection)
                httpConnection.requestMethod = "POST"

                httpConnection.addRequestProperty("Content-Type", "application/json")
                // Example: appArea "north" and session key "K9" give the header value
                // "apparea:north;K9".
                httpConnection.addRequestProperty(
                    "Authorization",
                    "apparea:${super.app.configManager.appArea};${super.app.securityManager.sessionKey}"
                )


                httpConnection.connectTimeout = super.connectionTimeout
                httpConnection.readTimeout = super.readTimeout

                httpConnection.doInput = true
                httpConnection.doOutput = true
                httpConnection.useCaches = false

                // Send request
                val json = JSONObject()
                // Lowercasing with Locale.ROOT keeps the result independent of the device
                // language. "ADMIN" becomes "admin" even under a Turkish locale, where the default
                // lowercase of "I" is a dotless i.
                val userName = super.app.securityManager.currentUser.lowercase(Locale.ROOT)
                json.put("userName", userName)
                json.put("resetPassword", true)
                json.put("forcePassword", newPass)
                val requestPayload = json.toString()
                // "UTF8" is an accepted alias of the UTF-8 charset in Java, so the body is sent as
                // UTF-8 bytes.
                val utf8Data = requestPayload.toByteArray(Charset.forName("UTF8"))
                try {
                    val wr = DataOutputStream(httpConnection.outputStream)
                    // use closes the stream once the body is written; reading responseCode
                    // afterwards sends the request and waits for the status.
                    wr.use { it.write(utf8Data) }
                    // Only 200 counts as success; any other status reads the error body and
                    // throws, even 201 or 204.
                    if (httpConnection.responseCode != HttpURLConnection.HTTP_OK) {
                        val err = StringBuffer()
                        BufferedInputStream(httpConnection.errorStream).use {
                            var read = it.read()
                            while (read != -1) {
                                err.append(read.toChar())
                                read = it.read()
                            }
                        }
                        // This exception is caught by the general handler at the end of the
                        // method, so the server's text reaches only the log, not lastError.
                        throw Exception(err.toString())
                    }
                    return true
                } finally {
                    // This runs on every exit from the block, including the throw for a non-200
                    // status, so the connection is released before the outer catch rewrites the
                    // error.
                    httpConnection.disconnect()
                }
            }

            val url = super.app.configManager.baseServerUrl
            // The offline check comes before the ticket request, so no network call is tried
            // without a connection. The message thrown here is later replaced by the general error
            // text.
            if (!super.app.networkManager.isNetworkOnline) {
                throw Exception(super.app.getString(R.string.err_msg_no_network))
            }
            // On this path the key is always refreshed. With a cached key and a live network,
            // obtainAndCacheSessionKey first tests the key with a GET of mobile/settings and
            // fetches a new one if that test fails.
            obtainAndCacheSessionKey(
                super.app.securityManager.currentUser, super.app.securityManager.currentPass
            )

            // URLEncoder encodes a space as "+", which a query parser may read back as a space or
            // as a plus. "%20" is unambiguous, and a literal plus is already encoded as "%2B", so
            // the replace does not touch it. Example: "a b+c" encodes to "a+b%2Bc" and becomes
            // "a%20b%2Bc".
            val encodedOldPass = URLEncoder.encode(oldPass, "UTF-8").replace("+", "%20")
            val encodedNewPass = URLEncoder.encode(newPass, "UTF-8").replace("+", "%20")
            // This branch casts only to HttpURLConnection, so both http and https base URLs work
            // here.
            val httpConnection =
                (FirebasePerfUrlConnection.instrument(URL("$url?cmd=chp&p1=$encodedOldPass&p2=$encodedNewPass").openConnection()) as HttpURLConnection)
            httpConnection.doInput = true
            httpConnection.doOutput = true
            httpConnection.requestMethod = "POST"

            // The nm-* headers carry the current user, the device id and the last sync time
            // string. appendSecurityHeader then adds the security manager's own header to the same
            // connection.
            httpConnection.setRequestProperty("nm-username", super.app.securityManager.currentUser)
            httpConnection.setRequestProperty("nm-agentid", super.app.configManager.deviceId)
            httpConnection.setRequestProperty(
                "nm-synctime", super.app.configManager.lastSyncTimeString
            )

            super.app.securityManager.appendSecurityHeader(httpConnection)

            // Both timeouts use the connection timeout here, while the authType "2" branch uses
            // readTimeout for reading.
            httpConnection.connectTimeout = super.getConnectionTimeout()
            httpConnection.readTimeout = super.getConnectionTimeout()

            // getInputStream sends the request and throws an IOException for an error status. A
            // FileNotFoundException raised here is what the handler below reports as access
            // forbidden.
            val inputStream = httpConnection.inputStream
            val contentType = httpConnection.getHeaderField("nm-contenttype")
            var result = false
            // The reply type is taken from the custom nm-contenttype header, not from
            // Content-Type. Any other value, or a missing header, throws before the body is read.
            if (contentType == "navmobile/chp") {
                val stringBuffer = StringBuffer()
                BufferedInputStream(inputStream).use {
                    var read = it.read()
                    while (read != -1) {
                        stringBuffer.append(read.toChar())
                        read = it.read()
                    }
                    // The comparison is exact, so a body of "ok\n" or "OK" yields false without an
                    // exception.
                    result = stringBuffer.toString() == "ok"
                }
            } else {
                throw Exception(
                    super.app.getString(
                        R.string.err_msg_wrong_server_content_type
                    )
                )
            }
            return result
        } catch (e: SocketTimeoutException) {
            // Timeouts and unknown hosts both map to the "no response, check connection or URL"
            // text; the cause's own message goes only to the log.
            super.lastError =
                "Change password esocket error" + super.app.getString(R.string.err_msg_server_no_response) + " " + super.app.getString(
                    R.string.err_msg_check_internet_connection_or_server_url
                )
            LogManager.error("Change password esocket error", e.message.toString())
            throw Exception(super.lastError)
        } catch (e: UnknownHostException) {
            super.lastError =
                "Change password ehost error" + super.app.getString(R.string.err_msg_server_no_response) + " " + super.app.getString(
                    R.string.err_msg_check_internet_connection_or_server_url
                )
            LogManager.error("Change password ehost error", e.message.toString())
            throw Exception(super.lastError)
        } catch (e: FileNotFoundException) {
            // A FileNotFoundException here comes from reading an error response and is reported to
            // the user as access forbidden.
            super.lastError = "Change password enotfound error" + super.app.getString(R.string.err_msg_access_forbidden)
            LogManager.error(
                "Change password enotfound error (Auth token may be expired)", e.message.toString()
            )
            throw Exception(super.lastError)
        } catch (e: Exception) {
            super.lastError = "Change password egeneral error"

            LogManager.error("Change password egeneral error", e.message.toString())
            throw Exception(super.lastError)
        }
    }

    /**
     * Requests a ticket with user, password and appArea as query parameters and caches the
     * returned token as the session key. The user name is lowercased with Locale.ROOT first, and a
     * null password is sent as an empty value. A 400 whose error mentions "(202)" resets the
     * configuration and returns without touching the key. Every other non-200 status throws the
     * failed-login text.
     */
    @Throws(Exception::class)
    private fun internalObtainAndCacheSessionKey(userName: String, pass: String?) {
        val cmd = "/core/security/ticket?"
        val urlKey = URLEncoder.encode(pass ?: "", "UTF-8")
        val urlUser = URLEncoder.encode(userName.lowercase(Locale.ROOT), "UTF-8")
        val urlAppArea =
            URLEncoder.encode(super.app.configManager.appArea, "UTF-8")
        val url =
            URL("${super.app.configManager.baseServerUrl}${cmd}u=$urlUser&p=$urlKey&appArea=$urlAppArea")
        val httpConnection = (FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpURLConnection)
        // the request URL carries the password, so only the endpoint is logged
        val logUrl = "${super.app.configManager.baseServerUrl}${cmd}"
        try {
            httpConnection.requestMethod = "GET"

            httpConnection.addRequestProperty("Content-Type", "application/json")

            httpConnection.connectTimeout = getConnectionTimeout()
            httpConnection.readTimeout = getConnectionTimeout()
            // Reading responseCode sends the request. Picking the stream by status avoids the
            // IOException that getInputStream throws for 4xx and 5xx. errorStream may be null;
            // ?.use then skips reading and the response stays empty.
            val status = httpConnection.responseCode
            val stringBuffer = StringBuffer()

            val responseStream = if (status < 400) httpConnection.inputStream else httpConnection.errorStream
            responseStream?.use {
                var read = it.read()
                while (read != -1) {
                    stringBuffer.append(read.toChar())
                    read = it.read()
                }
            }
            var response = stringBuffer.toString()
            // Any status other than 200 counts as a failure here, including other 2xx codes.
            if (status != HttpURLConnection.HTTP_OK) {
                if (status == 400) {
                    // The 400 body must be a JSON object. An empty or non-JSON body makes
                    // JSONObject throw a JSONException, which escapes in place of the failed-login
                    // message.
                    val respJson = JSONObject(response)
                    var respError = ""
                    if (respJson.has("error")) {
                        respError = respJson.getString("error")
                    }
                    // Only the substring "(202)" is tested, so an error value such as "xyz (202)"
                    // matches. wipeOut(false) runs first and initialize right after it. The method
                    // then returns normally, so a caller that only watches for exceptions sees
                    // success.
                    if (respError.contains("(202)")) {
                        LogManager.debug("Get Session Key v1. Wipeout ", "status $status;$logUrl")

                        //  check older version switching solution
                        app.configManager.wipeOut(false)
                        app.configManager.initialize()
                        return
                    }
                }
                LogManager.error("Get Session Key v1. ", "status $status;$logUrl")
                throw Exception(super.app.getString(R.string.err_msg_failed_login))
            } else {
                val respJson = JSONObject(response)
                var token: String? = null
                if (respJson.has("token")) {
                    token = respJson.getString("token")
                }
                // A missing token, or one shorter than 10 characters, is rejected. For example,
                // "abc;defg" (8 characters) throws the authentication-failed text.
                if (token == null || token.length < 10) {
                    LogManager.error("Get Session Key Token Error v1.  ", "status $status;$logUrl")
                    throw Exception(super.app.getString(R.string.err_msg_authentication_failed))
                }
                // Tokens of the form "<prefix>;<key>" keep only the second field: "u17;ABCDEF1234"
                // stores "ABCDEF1234", and "aaaaa;bbbbb;c" stores "bbbbb". Kotlin's split keeps
                // empty fields, so "abcdefghij;" stores an empty key.
                if (token.contains(";")) {
                    val skidx = token.split(";")
                    val sessionKey = skidx[1]
                    super.app.securityManager.sessionKey = sessionKey
                } else {
                    // A token without ';' is stored whole as the session key.
                    super.app.securityManager.sessionKey = token
                }
            }
        } finally {
            httpConnection.disconnect()
        }
    }

    /**
     * Used by the authType "2" path. It fetches a ticket only when no key is cached; otherwise it
     * leaves the cached key as it is. A PasswordResetRequiredException is logged and rethrown as a
     * new one with the same message, so callers can still tell it apart. An Amplify
     * AlreadyConfiguredException is logged and swallowed. Any other error sets lastError and
     * throws it.
     */
    @Throws(Exception::class)
    private fun internalObtainAndCacheSessionKey_v2() {
        try {
            if (super.app.securityManager.sessionKey.isNullOrEmpty()) {
                internalObtainAndCacheSessionKey(
                    super.app.securityManager.currentUser, super.app.securityManager.currentPass
                )
            } else {
                // With a key cached, the method returns without any request, and the key is not
                // checked against the server.
                val session = super.app.securityManager.sessionKey
            }
        } catch (ex: PasswordResetRequiredException) {
            LogManager.error("Session Key v2 Password Reset Error", ex.message.toString())
            // The new exception carries only the message, not the original cause or stack trace.
            throw PasswordResetRequiredException(ex.message);
        } catch (ex: Amplify.AlreadyConfiguredException) {
            LogManager.error("Amplify was already configured", ex.message.toString())
        } catch (ex: Exception) {
            super.lastError = "${ex.message}! " + super.app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error("Session Key v2 Error", ex.message.toString())
            throw Exception(super.lastError)
        }
    }

    /**
     * With authType "2" the v2 routine runs, and on any exception it is tried once more. Otherwise
     * a missing key is fetched. A cached key is tested with a GET of mobile/settings when the
     * network is online, and a failed test clears the key and fetches a new one. Offline, a cached
     * key is kept without a test. Timeouts, unknown hosts, FileNotFoundException and other errors
     * are mapped to lastError texts and rethrown.
     */
    @Throws(Exception::class)
    override fun obtainAndCacheSessionKey(userName: String, pass: String?) {
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(super.app)
        if (defaultSharedPreferences.getString("authType", "") == "2") {
            try {
                internalObtainAndCacheSessionKey_v2()
            } catch (ex: Exception) {
                // The retry is not wrapped in a try, so its exception, already wrapped by the v2
                // routine, leaves this method unchanged.
                internalObtainAndCacheSessionKey_v2()
            }
        } else {
            try {
                if (super.app.securityManager.sessionKey.isNullOrEmpty()) {
                    internalObtainAndCacheSessionKey(userName, pass)
                } else {
                    // TEST session key by invoke an extension service
                    if (super.app.networkManager.isNetworkOnline) {
                        try {
                            // executeGetCloudAPIRequest throws on an error status or a non-JSON
                            // content type, and that throw is what marks the key as bad here. The
                            // settings body itself is only logged.
                            val jsonStr = executeGetCloudAPIRequest("mobile/settings")
                            Log.i("Havana Client", jsonStr)
                        } catch (e: Exception) {
                            LogManager.error("Session Key Retry", e.message.toString())
                            // The key is cleared before the refetch. If the refetch fails, the
                            // next call therefore finds no key and requests one, instead of
                            // testing the old key again.
                            super.app.securityManager.sessionKey = null
                            internalObtainAndCacheSessionKey(userName, pass)
                        }
                    }
                }
            } catch (e: SocketTimeoutException) {
                super.lastError = super.app.getString(R.string.err_msg_server_no_response) + " " + super.app.getString(
                    R.string.err_msg_check_internet_connection_or_server_url
                )
                LogManager.error("SessionKey Error,SocketTimeoutException: " + e.message)
                throw Exception(super.lastError)
            } catch (e: UnknownHostException) {
                super.lastError = super.app.getString(R.string.err_msg_server_no_response) + " " + super.app.getString(
                    R.string.err_msg_check_internet_connection_or_server_url
                )
                LogManager.error("SessionKey Error,UnknownHost: " + e.message)
                throw Exception(super.lastError)
            } catch (e: FileNotFoundException) {
                super.lastError = super.app.getString(R.string.err_msg_access_forbidden)
                LogManager.error("SessionKey Error,ResourceNotFoundException: (Auth token may be expired)" + e.message)
                throw Exception(super.lastError)
            } catch (e: Exception) {
                // The cause's message is kept in front of the hint. For example, a cause message
                // "bad token" yields "bad token! " followed by the check-connection text.
                super.lastError = "${e.message}! " + super.app.getString(R.string.err_msg_check_internet_connection_or_server_url)
                LogManager.error("SessionKey Error,General Error: " + e.message)
                throw Exception(super.lastError)
            }
        }
    }

    /**
     * Asks mobile/checkversion about the deployed package versions. When the reply has mustUpdate
     * true, it downloads the file at the reply's url to targetFilePath and returns the byte count.
     * Only after the download finishes are the pending-notification flag cleared, the app's
     * notifications cancelled and "appVersion" stored, so a failed download leaves all three
     * unchanged. When no update is required, the method returns 0.
     */
    @Throws(Exception::class)
    override fun downloadPackage(targetFilePath: String, progress: UIProgressHandler?): Int {
        try {
            var newVer = "A0.0.1"
            val jsonRes =
                executeGetCloudAPIRequestAsJson("mobile/checkversion?version=${super.app.configManager.deployedPackagesVersions}&platform=AndroidNative")

            // A missing mustUpdate field counts as false. A non-boolean value makes getBoolean
            // throw, which the general catch reports.
            val mustUpgrade = jsonRes.has("mustUpdate") && jsonRes.getBoolean("mustUpdate")
            // If mustUpdate is true but url is missing, URL("") inside downloadBinaryFile throws
            // MalformedURLException, which is reported through the general handler.
            val downloadUrl = if (jsonRes.has("url")) jsonRes.getString("url") else ""
            var lastNewVer = if (jsonRes.has("version")) jsonRes.getString("version") else ""

            if (mustUpgrade) {
                val totalBytes = downloadBinaryFile(downloadUrl, targetFilePath)

                // after successfully download, then set the version to be new version
                newVer = lastNewVer
                super.app.configManager.serverDataPendingNotification = false

                /* cancel notification if any */
                val notificationService =
                    super.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // cancelAll removes every notification this app has posted, not only one about the
                // update.
                notificationService.cancelAll()

                val sharedPreferences: SharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(super.app)
                val editor = sharedPreferences.edit()
                editor.putString("appVersion", newVer)
                // apply writes the preference to disk asynchronously, but the new value is visible
                // in memory at once.
                editor.apply()
                return totalBytes
            }
        } catch (e: SocketTimeoutException) {
            super.lastError = "Download app esocket error " + super.app.getString(R.string.err_msg_server_no_response) + " " + super.app.getString(
                R.string.err_msg_check_internet_connection_or_server_url
            )
            LogManager.error("Download app esocket error ", e.message.toString())
            throw Exception(super.lastError)
        } catch (e: UnknownHostException) {
            super.lastError = "Download app ehost error " + super.app.getString(R.string.err_msg_server_no_response) + " " + super.app.getString(
                R.string.err_msg_check_internet_connection_or_server_url
            )
            LogManager.error("Download app ehost error ", e.message.toString())
            throw Exception(super.lastError)
        } catch (e: FileNotFoundException) {
            super.lastError = super.app.getString(R.string.err_msg_access_forbidden)
            LogManager.error(
                "Download app enotfound error (Auth token may be expired)", e.message.toString()
            )
            throw Exception(super.lastError)
        } catch (e: Exception) {
            super.lastError = "${
                e.message
            }! " + super.app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error("Download app egeneral error ", e.message.toString())
            throw Exception(super.lastError)
        }
        // Reached only when mustUpdate is absent or false.
        return 0
    }

    /**
     * Sends the local database ETag to mobile/pull. When the reply sets mustUpdate, it downloads
     * the reply's url to targetFilePath, stores the reply's eta as the new database ETag, clears
     * the pending-notification flag and cancels the app's notifications. Returns true only after
     * such a download, and false when no download was needed.
     */
    @Throws(Exception::class)
    override fun downloadDatabase(targetFilePath: String, progress: UIProgressHandler?): Boolean {
        try {
            var newEta = ""
            var dbEta = super.app.databaseManager.databaseEta
            // A null ETag becomes "", and double quotes are stripped, so a stored value
            // "\"abc123\"" is sent as deviceEta=abc123.
            if (dbEta == null) dbEta = ""
            if (!dbEta.isNullOrEmpty())
                dbEta = Regex("\"").replace(dbEta, "")
            val jsonRes =
                executeGetCloudAPIRequestAsJson("mobile/pull?deviceEta=$dbEta")

            val mustDownload = jsonRes.has("mustUpdate") && jsonRes.getBoolean("mustUpdate")
            val downloadUrl = if (jsonRes.has("url")) jsonRes.getString("url") else ""
            var lastNewEta = if (jsonRes.has("eta")) jsonRes.getString("eta") else ""
            if (mustDownload) {
                downloadBinaryFile(downloadUrl, targetFilePath)
                // after successfully download, then set the version to be new version
                newEta = lastNewEta
                // The ETag changes only after downloadBinaryFile returns, so an interrupted
                // download is requested again next time. If the reply has no eta, the stored ETag
                // becomes "".
                super.app.databaseManager.databaseEta = newEta
                super.app.configManager.serverDataPendingNotification = false

                /* cancel notification if any */
                val notificationService =
                    super.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationService.cancelAll()
                return true
            }
        } catch (e: SocketTimeoutException) {
            super.lastError = super.app.getString(R.string.err_msg_server_no_response) + " " + super.app.getString(
                R.string.err_msg_check_internet_connection_or_server_url
            )
            LogManager.error("Download db esocket", e.message.toString())
            throw Exception(super.lastError)
        } catch (e: UnknownHostException) {
            super.lastError = super.app.getString(R.string.err_msg_server_no_response) + " " + super.app.getString(
                R.string.err_msg_check_internet_connection_or_server_url
            )
            LogManager.error("Download db ehost ", e.message.toString())
            throw Exception(super.lastError)
        } catch (e: FileNotFoundException) {
            // Unlike the other methods, the access-forbidden text here also includes the
            // exception's own message.
            super.lastError = super.app.getString(R.string.err_msg_access_forbidden) + ": " + e.message
            LogManager.error(
                "Download db enotfound (Auth token may be expired)", e.message.toString()
            )
            throw Exception(super.lastError)
        } catch (e: Exception) {
            super.lastError = "${
                e.message
            }! " + super.app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error("Download db egeneral ", e.message.toString())
            throw Exception(super.lastError)
        }
        return false
    }

    /**
     * Reports login success as a Boolean instead of throwing; errors only set lastError and log.
     * The one exception let through is PasswordResetRequiredException, rethrown with its message.
     * With authType "2" a ticket is always requested, whatever key is cached, and a null key
     * afterwards means failure. On the other path, obtainAndCacheSessionKey may reuse and test a
     * cached key.
     */
    override fun performLogin(userName: String, password: String?): Boolean {
        var loginSuccess = false
        try {
            val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(super.app)

            if (defaultSharedPreferences.getString("authType", "") == "2") {
                internalObtainAndCacheSessionKey(userName, password)
                // After a "(202)" wipe-out the ticket call returns without setting the key, so
                // this returns false only when no key was cached before.
                if (super.app.securityManager.sessionKey == null) return loginSuccess
            } else {
                obtainAndCacheSessionKey(userName, password)
            }
            loginSuccess = true
        } catch (e: SocketTimeoutException) {
            super.lastError = "Login error esocket" + super.app.getString(R.string.err_msg_server_no_response) + " " + super.app.getString(
                R.string.err_msg_check_internet_connection_or_server_url
            )
            LogManager.error("Login error esocket", e.message.toString())
        } catch (e: UnknownHostException) {
            super.lastError = "Login error ehost" + super.app.getString(R.string.err_msg_server_no_response) + " " + super.app.getString(
                R.string.err_msg_check_internet_connection_or_server_url
            )
            LogManager.error("Login error ehost", e.message.toString())
        } catch (e: FileNotFoundException) {
            super.lastError = "Login error enotfound " + super.app.getString(R.string.err_msg_access_forbidden)
            LogManager.error("Login error enotfound (Auth token may be expired)", e.message.toString())
        } catch (e: PasswordResetRequiredException) {
            super.lastError = "${
                e.message
            }! " + super.app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error("Login error ", e.message.toString())
            throw PasswordResetRequiredException(e.message)
        } catch (e: Exception) {
            super.lastError = "${
                e.message
            }! " + super.app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error("Login error ", e.message.toString())
        }
        return loginSuccess
    }

    /**
     * Signs out through the AWSMobileClient behind Amplify's Cognito plugin. Any error, such as a
     * failed plugin lookup or cast, is logged and swallowed, so logout never throws. The cached
     * session key is not cleared here.
     */
    override fun logOut() {

        try {
            val plugin = Amplify.Auth.getPlugin("awsCognitoAuthPlugin");
            // escapeHatch exposes the plugin's underlying client; if it is of another type, the
            // cast throws into the catch below.
            val underlyingClient = plugin.escapeHatch as AWSMobileClient
            underlyingClient.releaseSignInWait()
            underlyingClient.signOut()
        } catch (e: Exception) {
            LogManager.error("logout error ", e.message.toString())
        }
    }

    /**
     * An empty appArea POSTs the username and password to mobile/rollout and copies the token and
     * appArea from the reply into response. That fails when the token is missing or shorter than 3
     * characters, or when appArea is missing. A non-empty appArea is taken as already known: the
     * user, area and password are stored in app state, a ticket is fetched, the password is
     * changed to newPassword, and response is filled from the session key. Errors in the first
     * mode are mapped to lastError; in the second they propagate as thrown.
     */
    @Throws(Exception::class)
    override fun cloudRollOutUser(
        username: String,
        password: String,
        newPassword: String,
        appArea: String,
        os: String,
        osVer: String,
        response: DeviceRollOutResponse
    ) {
        if (appArea.isNullOrEmpty() || appArea.length <= 0) {
            try {
                if (!super.app.networkManager.isNetworkOnline) {
                    throw Exception(super.app.getString(R.string.err_msg_no_network))
                }

                val cmd = "/mobile/rollout"
                val url = URL("${super.app.configManager.baseServerUrl}${cmd}")
                val httpConnection =
                    (FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpsURLConnection)
                var wr: DataOutputStream? = null
                try {
                    httpConnection.requestMethod = "POST"
                    httpConnection.addRequestProperty("Content-Type", "application/json")

                    httpConnection.connectTimeout = getConnectionTimeout()
                    httpConnection.readTimeout = readTimeout
                    httpConnection.doInput = true
                    httpConnection.doOutput = true
                    httpConnection.useCaches = false

                    // Only username and password go through JSONObject.quote, which adds the
                    // quotes and escapes. os and osVer are inserted raw, and deployToken carries
                    // appArea, which is empty on this path. The newPassword field holds the
                    // password argument; the newPassword parameter is not sent in this branch.
                    val requestPayload: String =
                        "{\"newPassword\":${JSONObject.quote(password)},\"userName\":${JSONObject.quote(username)},\"deployToken\":\"$appArea\", " +
                                " \"os\":\"$os\", " +
                                " \"osVer\":\"$osVer\", " +
                                " \"coreVer\":\"3.0\", \"deviceSerial\":\"S0001\",\"pushNotifyId\":\"PNID\"}"

                    val utf8Data = requestPayload.toByteArray(Charset.forName("UTF8"))
                    wr = DataOutputStream(httpConnection.outputStream)
                    wr.write(utf8Data)
                    // Reading responseCode sends the request. Only 200 continues; any other status
                    // throws the "(2000)" message with the status number.
                    val status = httpConnection.responseCode
                    if (status != HttpURLConnection.HTTP_OK) {
                        throw Exception("We may not sign up your device! Please contact your system administrator for support (2000). ${super.app.getString(R.string.err_msg_error_code)} $status")
                    }
                    httpConnection.connectTimeout = getConnectionTimeout()
                    httpConnection.readTimeout = readTimeout

                    val inputStream = httpConnection.inputStream
                    val stringBuffer = StringBuffer()
                    inputStream.use {
                        var read = it.read()
                        while (read != -1) {
                            stringBuffer.append(read.toChar())
                            read = it.read()
                        }
                    }
                    val respMsg = stringBuffer.toString()
                    val respJson = JSONObject(respMsg)

                    if (respJson.has("token")) {
                        response.token = respJson.getString("token")
                    }
                    // A reply without a token leaves response.token as it was; a null token, or
                    // one under 3 characters, throws the "(1000)" message.
                    if (response.token == null || response.token!!.length < 3) {
                        throw Exception("We may not sign up your device! Please contact your system administrator for support (1000).")
                    }

                    // getString throws a JSONException if the reply has no appArea, and the
                    // general handler turns that into "<message>! <hint>".
                    response.appArea = respJson.getString("appArea")
                } finally {
                    // This runs on every exit: it flushes and closes the request stream if it was
                    // opened, then releases the connection.
                    wr?.flush()
                    wr?.close()
                    httpConnection.disconnect()
                }
            } catch (e: SocketTimeoutException) {
                super.lastError = super.app.getString(R.string.err_msg_server_no_response) + " " + super.app.getString(
                    R.string.err_msg_check_internet_connection_or_server_url
                )
                LogManager.error("Rollout user error ", e.message.toString())
                throw Exception(super.lastError)
            } catch (e: UnknownHostException) {
                super.lastError = super.app.getString(R.string.err_msg_server_no_response) + " " + super.app.getString(
                    R.string.err_msg_check_internet_connection_or_server_url
                )
                LogManager.error("Rollout user error ", e.message.toString())
                throw Exception(super.lastError)
            } catch (e: FileNotFoundException) {

                super.lastError = super.app.getString(R.string.err_msg_access_forbidden)
                LogManager.error(
                    "Rollout user error (Auth token may be expired)", e.message.toString()
                )
                throw Exception(super.lastError)
            } catch (e: Exception) {
                super.lastError = "${
                    e.message
                }! " + super.app.getString(R.string.err_msg_check_internet_connection_or_server_url)
                LogManager.error("Rollout user error ", e.message.toString())
                throw Exception(super.lastError)
            }
        } else {
            // for throw caution before call this method!
            if (appArea.length < 3) {
                // An appArea of one or two characters is rejected before any app state is changed.
                throw Exception("Invalid App Area! Please check your e-mail carefully or contact your system administrator")
            }

            // User, area and password are stored first because the ticket request and the password
            // change below read them from app state.
            super.app.securityManager.currentUser = username
            super.app.configManager.appArea = appArea!!

            // save the old password to application runtime variable : currentPass
            super.app.securityManager.currentPass = password

            // obtain security ticket
            internalObtainAndCacheSessionKey(username, password)
            // securityManager.changePassword decides the result. Only true switches currentPass to
            // newPassword; false keeps the old password and continues.
            val changePassResult = super.app.securityManager.changePassword(password, newPassword)
            if (changePassResult) {
                // in case its successful set the runtime current password to be new password
                super.app.securityManager.currentPass = newPassword
            }

            // if we get a valid ticket then continue logging in
            if (super.app.securityManager.sessionKey != "") {
                // Only an exact empty string is excluded by the check above, so response receives
                // whatever key the ticket call left, including null.
                response.token = super.app.securityManager.sessionKey
                response.appArea = appArea
            }
        }
    }

    /**
     * Sets authType to "2", then GETs a ticket with the lowercased user, the installed app
     * versionName and appArea. On 200 the body is treated as an Amplify configuration: it is saved
     * through FileManager under AWS_AMPLIFY_CONFIG_FILE, used to add the Cognito plugin and
     * configure Amplify, and recorded in awsAmplifyConfifgured. A 400 naming "(202)" triggers the
     * same wipe-out as the ticket call above. Other non-200 statuses throw the failed-login text.
     */
    @Throws(Exception::class)
    internal fun obtainAmplifyConfiguration(userName: String, appArea: String) {
        val editor =
            PreferenceManager.getDefaultSharedPreferences(super.app.applicationContext).edit()
        // The preference is written before the request, so it stays "2" even when the request
        // fails.
        editor.putString("authType", "2")
        editor.apply()

        val packageInfo = super.app.applicationContext.packageManager.getPackageInfo(
            super.app.applicationContext.packageName, 0
        )
        val appVer = packageInfo.versionName

        val cmd = "/core/security/ticket?"
        val lowerCaseUserName = URLEncoder.encode(userName.lowercase(Locale.ROOT), "UTF-8")
        // Only the user name is URL-encoded; the version and appArea go into the query as they
        // are.
        val url = URL("${super.app.configManager.baseServerUrl}${cmd}u=$lowerCaseUserName&version=$appVer&appArea=$appArea")
        val httpConnection = (FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpURLConnection)
        try {
            httpConnection.requestMethod = "GET"

            httpConnection.addRequestProperty("Content-Type", "application/json")
            httpConnection.connectTimeout = getConnectionTimeout()
            httpConnection.readTimeout = getConnectionTimeout()

            val status = httpConnection.responseCode
            if (status != HttpURLConnection.HTTP_OK) {
                if (status == 400) {
                    // A null error stream becomes "", and JSONObject("") then throws a
                    // JSONException out of this method.
                    val respMsg = httpConnection.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                    val respJson = JSONObject(respMsg)
                    var respError = ""
                    if (respJson.has("error")) {
                        respError = respJson.getString("error")
                    }
                    if (respError.contains("(202)")) {
                        LogManager.debug("Get Session Key v1. Wipeout ", "status $status;$url")

                        //  check older version switching solution
                        app.configManager.wipeOut(false)
                        app.configManager.initialize()
                        return
                    }
                }
                LogManager.error("Get Session Key v1. ", "status $status;$url")
                throw Exception(super.app.getString(R.string.err_msg_failed_login))
            } else {
                val respMsg = getHttpResponseAsString(httpConnection)
                val jsonObject = JSONObject(respMsg)
                val context = NAVmobileApplication.appContext
                val fileManager = FileManager()
                // The configuration is stored before Amplify is configured, so the file exists
                // even if configure throws.
                fileManager.save(ConfigurationManager.AWS_AMPLIFY_CONFIG_FILE,jsonObject.toString())
                Amplify.addPlugin(AWSCognitoAuthPlugin())

                val configuration = AmplifyConfiguration
                    .builder(jsonObject)
                    .devMenuEnabled(false).build()

                // Amplify accepts configure only once per process; a second call throws
                // Amplify.AlreadyConfiguredException, which leaves this method after the finally
                // block.
                Amplify.configure(configuration, context)
                ConfigurationManager.awsAmplifyConfifgured = true;
            }
        } finally {
            httpConnection.disconnect()
        }
    }

    /**
     * Registers the device for push notifications, but only in strict cloud mode and with a
     * non-empty "appArea" preference. It refreshes the session key through a client from
     * ServerClientFactory, then POSTs device and push-token details as JSON to mobile/register.
     * Every error, including a non-200 status, is only logged, so this method never throws.
     */
    override fun registerForPushNotifications(app: NAVmobileApplication) {

        try {
            var appArea = PreferenceManager.getDefaultSharedPreferences(app).getString("appArea", "")
            // If no token has been saved yet, the literal "123" is sent in its place.
            val pushToken =
                PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.gcm_token_setting), "123")

            val packageInfo = app.applicationContext.packageManager.getPackageInfo(
                app.applicationContext.packageName, 0
            )
            val appVer = packageInfo.versionName

            if (app.configManager.strictCloudModeActive) {
                if(appArea == ""|| appArea == null ) return;

                // obtain latest session key
                val currentServerClient =
                    ServerClientFactory.createClient(app)
                // The factory's client writes the key into the shared app.securityManager, which
                // is why the key is read back from there right after.
                currentServerClient.obtainAndCacheSessionKey(
                    app.securityManager.currentUser,
                    app.securityManager.currentPass
                )

                val sessionKey = app.securityManager.sessionKey

                // seems everything is ok let's call register API on the server server side
                val url = app.configManager.baseServerUrl + "/mobile/register"
                val httpConnection: HttpsURLConnection =
                    FirebasePerfUrlConnection.instrument(URL(url).openConnection()) as HttpsURLConnection
                try {
                    httpConnection.requestMethod = "POST"

                    httpConnection.addRequestProperty("Content-Type", "application/json")
                    httpConnection.addRequestProperty(
                        "Authorization",
                        "apparea:${app.configManager.appArea};$sessionKey"
                    )
                    // Only the read timeout is set here; the connect timeout keeps the
                    // connection's default.
                    httpConnection.readTimeout = getReadTimeout()

                    //We want to write data, and also read from the input stream that the server provides
                    httpConnection.doInput = true
                    httpConnection.doOutput = true
                    httpConnection.useCaches = false

                    // Prepare JSON containing the GCM token and metadata for the server
                    val deviceId = app.configManager.deviceId
                    // The body is built by concatenation, so values go in as raw text, and valid
                    // JSON needs them to be free of double quotes and backslashes. The push token
                    // appears twice, under pushNotificiationId and under pushNotifyId. Example
                    // start: {"os":"Android","osVer":"14","moduleCode":"<code>",...
                    var data = ""

                    data +=
                        "{\"os\":\"Android\",\"osVer\":\"" + Build.VERSION.RELEASE + "\","

                    data += "\"moduleCode\":\"" + app.appManager.moduleCode + "\","
                    data += ("\"pushNotificiationId\":\""
                            + pushToken + "\",")
                    data +=
                        ("\"coreVer\":\""
                                + appVer + "\",")
                    data += ("\"deviceSerial\":\""
                            + deviceId + "\",")
                    data += ("\"moduleVer\":\""
                            + app.configManager.deployedPackagesVersions + "\",")
                    data +=
                        ("\"pushNotifyId\":\"" + pushToken + "\",")
                    data += ("\"tag\":\"" + app.configManager.drCloudTag + "\"")

                    data += "}"
                    val outputBytes: ByteArray = data.toByteArray(charset("UTF-8"))

                    // Send the request data
                    val outputStream: OutputStream = httpConnection.outputStream
                    outputStream.write(outputBytes, 0, outputBytes.size)
                    outputStream.flush()


                    LogManager.info("sendRegistrationToServer called")

                    // Read the status code
                    val statusCode = httpConnection.responseCode
                    if (statusCode != HttpURLConnection.HTTP_OK) {
                        LogManager.info("Unable to register for push notifications")
                    }
                } finally {
                    httpConnection.disconnect()
                }
            }
        } catch (e: Exception) {
            LogManager.error("Send reg to serve error ", e.message.toString())
        }
    }

    /**
     * Writes fileContent as UTF-8 into a new file named "<random UUID>.<moduleCode>" inside
     * PENDING_PACKETS_FOLDER, creating the folder if needed. Nothing is sent to the server here.
     * An IOException is logged and rethrown unchanged.
     */
    @Throws(IOException::class)
    override fun postToSyncLog(fileContent: String) {
        try {
            // File(folder, "") resolves to the folder itself, so mkdirs creates the folder and any
            // missing parents.
            val f = File(ConfigurationManager.PENDING_PACKETS_FOLDER, "")
            if (!f.exists()) {
                f.mkdirs()
            }
            // A random UUID gives each call its own file name, so repeated calls with the same
            // content never overwrite each other.
            val uuid = UUID.randomUUID()

            val publishPacketFilePath =
                File(f, "$uuid." + super.app.appManager.moduleCode)
            // Create file
            val fstream = FileOutputStream(publishPacketFilePath)

            val out = OutputStreamWriter(fstream, Charset.forName("UTF-8"))
            out.write(fileContent)
            out.flush()
            out.close()
        } catch (e: IOException) {
            LogManager.error("PostSyncLog Error", e.message.toString())
            throw e
        }
    }

    /**
     * Fetches mobile/settings and stores the JSON text in config.json under ROOT_CONFIG_FOLDER,
     * returning its length in characters. An empty reply deletes config.json and returns 0. Errors
     * from the request propagate unchanged, since this method has no catch.
     */
    @Throws(Exception::class)
    override fun downloadSettings(skipDocumentSeries: Boolean): Int {
        var processedSize = 0

        val reqResult = executeGetCloudAPIRequest("mobile/settings")

        /* write to disk if we have received something from
         * server or else delete the file
         */if (reqResult != "") {
            val configFile = File(ConfigurationManager.ROOT_CONFIG_FOLDER + "/config.json")
            // createNewFile does nothing if the file exists, and FileWriter then truncates it, so
            // the old settings are fully replaced.
            configFile.createNewFile()
            val settingsWriter = FileWriter(configFile)
            settingsWriter.write(reqResult)
            settingsWriter.close()
            // String.length counts UTF-16 characters, not bytes: a 1,000-character reply adds
            // 1000, whatever its encoded size.
            processedSize += reqResult.length
        } else {
            /* delete the file */
            val configFile = File(ConfigurationManager.ROOT_CONFIG_FOLDER + "/config.json")
            configFile.delete()
        }
        return processedSize
    }

    /**
     * Refreshes the session key, then POSTs the packet file's raw bytes to mobile/push and
     * requires HTTP 200 with "success" somewhere in the reply. Returns 0 both on success and for
     * an empty file; an empty file returns before the response is read. Any failure is logged with
     * the file path and rethrown as "<message>! <hint>". The packet file is not deleted here.
     */
    @Throws(java.lang.Exception::class)
    override fun uploadPendingPacket(packetFilePath: String): Int {
        Log.d("DMS UPLOAD PACKET", "Packet to upload: $packetFilePath")
        var bytes = 0


        var fStream: FileInputStream? = null
        var connection: HttpsURLConnection? = null
        var dos: DataOutputStream? = null

        try {
            obtainAndCacheSessionKey(
                super.app.securityManager.currentUser, super.app.securityManager.currentPass
            )
            val sessionKey = super.app.securityManager.sessionKey
            val url = super.app.configManager.baseServerUrl + "/mobile/push"

            connection =
                (FirebasePerfUrlConnection.instrument(URL(url).openConnection()) as HttpsURLConnection)


            connection.addRequestProperty("Content-Type", "application/text")
            connection.addRequestProperty(
                "Authorization",
                "apparea:${super.app.configManager.appArea};$sessionKey"
            )

            connection.connectTimeout = super.connectionTimeout
            connection.requestMethod = "POST"
            connection.readTimeout = super.readTimeout

            connection.doInput = true
            connection.doOutput = true
            connection.useCaches = false
            val packetFile = File(packetFilePath)
            fStream = FileInputStream(packetFile)

            // create a buffer of maximum size

            var bytesAvailable = fStream.available()

            // The buffer is sized to what the stream reports as available, capped at 1 MiB
            // (1,048,576 bytes). A 300,000-byte file gets a 300,000-byte buffer, and a larger file
            // gets a 1 MiB one.
            var maxBufferSize = 1 * 1024 * 1024
            var bufferSize = Math.min(bytesAvailable, maxBufferSize)
            val buffer = ByteArray(bufferSize)

            // read file and write it into form...
            var bytesRead = fStream.read(buffer, 0, bufferSize)
            bytes = 0
            dos = DataOutputStream(connection.outputStream)
            // Each pass writes one chunk and sizes the next read to min(available, 1 MiB). For a
            // 2.5 MiB file the reads are 1 MiB, 1 MiB and 0.5 MiB. After that, available is 0,
            // read asks for 0 bytes and returns 0, and the loop ends with bytes at 2,621,440.
            while (bytesRead > 0) {
                bytes += bytesRead
                dos.write(buffer, 0, bufferSize)
                bytesAvailable = fStream.available()
                bufferSize = Math.min(bytesAvailable, maxBufferSize)
                bytesRead = fStream.read(buffer, 0, bufferSize)
            }

            // An empty file leaves bytes at 0, so the method returns before asking for a status.
            if (bytes <= 0) return bytes

            val rescode = connection.responseCode
            if (rescode != HttpURLConnection.HTTP_OK) {
                Log.e("DMS UPLOAD PACKET ERR", rescode.toString())
                throw Exception("$rescode")
            }

            connection.connectTimeout = super.connectionTimeout
            connection.readTimeout = super.readTimeout

            val inputStream = connection.inputStream

            val stringBuffer = StringBuffer()
            inputStream.use {
                var read = it.read()
                while (read != -1) {
                    stringBuffer.append(read.toChar())
                    read = it.read()
                }
            }

            var resp = stringBuffer.toString()
            // Success is a substring test, so any reply that contains "success" counts.
            if (resp.contains("success"))
                return 0
            else {
                Log.e("DMS UPLOAD PACKET ERR", resp.toString())
                throw Exception("Can not upload packet to server. Check your network connection.")
            }

        } catch (e: Exception) {
            // The status thrown above surfaces the same way; for example, a 500 becomes "500! "
            // followed by the check-connection text.
            Log.e("DMS UPLOAD PACKET ERR", packetFilePath + " " + e.message)
            super.lastError = "${
                e.message
            }! " + super.app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            throw Exception(super.lastError)
        } finally {
            // The file stream and the request stream are closed, and the connection released, on
            // every exit, success included.
            fStream?.close()
            dos?.flush()
            dos?.close()

            connection?.disconnect()
        }
    }

    private fun prepareLiveLinkClient() {
        val liveLinkUrl = super.app.webModuleSettings.getSetting("liveLinkUrl")
        if (liveLinkUrl == "") throw Exception("liveLinkUrl is not configured in Role settings")
        val fullUrl =
            if (liveLinkUrl.endsWith("/")) "${liveLinkUrl}m/m3.ashx" else "$liveLinkUrl/m/m3.ashx"
        super.app.configManager.overrideFullServerUrl = fullUrl
    }

    /**
     * Clears the URL override and sets the session key to "". obtainAndCacheSessionKey treats ""
     * like a missing key, so the next cloud call requests a fresh ticket.
     */
    private fun finalizeLiveLinkClient() {
        super.app.configManager.overrideFullServerUrl = null
        super.app.securityManager.sessionKey = ""
    }

    /**
     * Prepares the live-link URL, delegates to a new DMServicesClient, then finalizes. The finally
     * block runs finalize again, so the override and key are cleared even when prepare or the
     * delegate throws; on success the same two assignments simply repeat. Errors are logged and
     * rethrown unchanged.
     */
    @Throws(Exception::class)
    override fun liveLinkFetchEntity(where: String?, order: String?,
                                     moduleId: String?, company: String?, entityName: String?): String {
        try {
            prepareLiveLinkClient()
            val result = DMServicesClient(super.app).liveLinkFetchEntity(where, order, moduleId, company, entityName)
            finalizeLiveLinkClient()
            return result
        } catch (e: Exception) {
            LogManager.error("LL Fetch Entity  ", e.message.toString())
            throw e
        } finally {
            finalizeLiveLinkClient()
        }
    }

    /**
     * Uses the same prepare, delegate and finalize sequence as liveLinkFetchEntity, passing cmd
     * and attr to the delegate's liveLinkExecCmd.
     */
    @Throws(Exception::class)
    override fun liveLinkExecCmd(cmd: String, attr: String, module: String, company: String): String {
        try {
            prepareLiveLinkClient()
            val result = DMServicesClient(super.app).liveLinkExecCmd(cmd, attr, module, company)
            finalizeLiveLinkClient()
            return result
        } catch (e: java.lang.Exception) {
            LogManager.error("LL Exec Cmd Error  ", e.message.toString())
            throw e
        } finally {
            finalizeLiveLinkClient()
        }
    }

    /**
     * Uses the same prepare, delegate and finalize sequence; here errors are rethrown without
     * being logged.
     */
    @Throws(Exception::class)
    override fun liveLinkExecSql(sql: String, module: String, company: String): String {
        try {
            prepareLiveLinkClient()
            val result = DMServicesClient(super.app).liveLinkExecSql(sql, module, company)
            finalizeLiveLinkClient()
            return result
        } catch (e: java.lang.Exception) {
            throw e
        } finally {
            finalizeLiveLinkClient()
        }
    }

    /**
     * Uses the same sequence for the delegate's liveLinkSelectSql; errors are logged and then
     * rethrown.
     */
    @Throws(Exception::class)
    override fun liveLinkSelectSql(sql: String, module: String, company: String): String {
        try {
            prepareLiveLinkClient()
            val result = DMServicesClient(super.app).liveLinkSelectSql(sql, module, company)
            finalizeLiveLinkClient()
            return result
        } catch (e: java.lang.Exception) {
            LogManager.error("LL Select Sql Error  ", e.message.toString())
            throw e
        } finally {
            finalizeLiveLinkClient()
        }
    }

    /**
     * Uses the same sequence to fetch an attachment through the delegate; its String result is
     * returned as it is.
     */
    @Throws(Exception::class)
    override fun getERPAttachment(sql: String, module: String, company: String, fileName: String, fileMime: String): String {
        try {
            prepareLiveLinkClient()
            val result = DMServicesClient(super.app).getERPAttachment(sql, module, company, fileName, fileMime)
            finalizeLiveLinkClient()
            return result
        } catch (e: java.lang.Exception) {
            LogManager.error("Get ERP Attachment Error ", e.message.toString())
            throw e
        } finally {
            finalizeLiveLinkClient()
        }
    }

    /**
     * Uploads a local file to cloud storage in two requests. First, a POST to
     * storage/file/<name>?root=<folder> must return JSON with signedUrl. Then a PUT sends the file
     * bytes to that URL with the same content type. The local file at packetFilePath is deleted
     * only after the PUT returns 200. The cached session key is used without a refresh, and all
     * failures are mapped to lastError and rethrown.
     */
    @Throws(Exception::class)
    override fun uploadPendingCloudFile(fileName: String, packetFilePath: String) {
        try {
            if (!super.app.networkManager.isNetworkOnline) {
                throw Exception(super.app.getString(R.string.err_msg_no_network))
            }

            // Identify the file extension
            val extension = fileName.substring(fileName.lastIndexOf('.') + 1)
            var mimeType = "application/octet-stream"
            // Extensions not listed keep "application/octet-stream".
            when (extension.lowercase(Locale.getDefault())) {
                "jpg" -> mimeType = "image/jpeg"
                "jpeg" -> mimeType = "image/jpeg"
                "html" -> mimeType = "text/html"
                "txt" -> mimeType = "text/plain"
                "pdf" -> mimeType = "application/pdf"
                "doc" -> mimeType = "application/word"
                "docx" -> mimeType = "application/word"
                "xls" -> mimeType = "application/excel"
                "xlsx" -> mimeType = "application/excel"
                "png" -> mimeType = "image/png"
                "gif" -> mimeType = "image/gif"
            }

            // === Get Siglned Url
            // Line-Item Path
            val fileNameSplitted = fileName.split("/")
            var root = ""
            if(fileNameSplitted.size>1){
                for (i in 0..(fileNameSplitted.size -2 )){
                    // File.separator is "/" on Android, matching the suffix removed below.
                    root += fileNameSplitted[i] + File.separator;
                }
                root = root.removeSuffix("/")
            } else {
                root = "/"
            }


            val pureFileName = fileNameSplitted[fileNameSplitted.size - 1]
            // The cached key is read directly; this method does not call obtainAndCacheSessionKey
            // first.
            val sessionKey = super.app.securityManager.sessionKey
            val cmd =
                "${super.app.configManager.baseServerUrl}/storage/file/$pureFileName?root=$root"

            val urlStorage = URL(cmd)

            val connection =
                (FirebasePerfUrlConnection.instrument(urlStorage.openConnection()) as HttpsURLConnection)
            var dos: DataOutputStream? = null
            var fStream: FileInputStream? = null
            var connectionStorage: HttpsURLConnection? = null
            try {
                connection.requestMethod = "POST"

                connection.addRequestProperty(
                    "Authorization",
                    "apparea:${super.app.configManager.appArea};$sessionKey"
                )

                connection.addRequestProperty("Content-Type", mimeType)
                connection.connectTimeout = connectionTimeout
                connection.readTimeout = readTimeout

                connection.doInput = true
                connection.doOutput = true
                connection.useCaches = false

                //  Get response code (success or not)
                val response = connection.responseCode
                if (response != HttpsURLConnection.HTTP_OK) {

                    throw Exception(
                        "${super.app.getString(R.string.err_msg_upload_packet_failed)} ${
                            super.app.getString(R.string.err_msg_error_code)
                        } $response"
                    )
                }

                connection.connectTimeout = connectionTimeout
                connection.readTimeout = readTimeout

                val inputStream = connection.inputStream

                val stringBuilder = StringBuilder()
                try {
                    BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { br ->
                        var line: String? = br.readLine()
                        while (line != null) {
                            stringBuilder.append(line)
                            line = br.readLine()
                        }
                    }
                } finally {
                    // The connection is released right after its body is read; the outer finally
                    // disconnects it again, with no further effect.
                    connection.disconnect()
                }

                val jSon = JSONObject(stringBuilder.toString())
                // getString throws a JSONException when signedUrl is missing, and the general
                // catch reports it.
                var resultUrl = jSon.getString("signedUrl")

                // ==== Upload the file for real
                val fullPathOfFile = packetFilePath

                connectionStorage =
                    FirebasePerfUrlConnection.instrument(URL(resultUrl).openConnection()) as HttpsURLConnection


                // The PUT carries only Content-Type, set to the same mimeType as the request that
                // produced the URL; no Authorization header is added.
                connectionStorage.requestMethod = "PUT"

                connectionStorage.addRequestProperty("Content-Type", mimeType)
                connectionStorage.connectTimeout = super.connectionTimeout
                connectionStorage.readTimeout = super.readTimeout


                connectionStorage.connectTimeout = connectionTimeout
                connectionStorage.doInput = true
                connectionStorage.doOutput = true
                connectionStorage.useCaches = false
                var packetFile: File
                packetFile = File(fullPathOfFile)

                fStream = FileInputStream(packetFile)

                // create a buffer of maximum size
                var bytesAvailable = fStream.available()
                var maxBufferSize = 1 * 1024 * 1024
                var bufferSize = Math.min(bytesAvailable, maxBufferSize)
                val buffer = ByteArray(bufferSize)

                // read file and write it into form...
                var bytesRead = fStream.read(buffer, 0, bufferSize)
                dos = DataOutputStream(connectionStorage.outputStream)
                // The chunking works as in uploadPendingPacket, capped at 1 MiB per write, but no
                // byte total is kept.
                while (bytesRead > 0) {
                    dos!!.write(buffer, 0, bufferSize)
                    bytesAvailable = fStream.available()
                    bufferSize = Math.min(bytesAvailable, maxBufferSize)
                    bytesRead = fStream.read(buffer, 0, bufferSize)
                }


                // Reading responseCode completes the PUT; anything but 200 throws, and the local
                // file is kept.
                val rescode = connectionStorage.responseCode
                if (rescode != HttpURLConnection.HTTP_OK) {

                    throw Exception(
                        "${super.app.getString(R.string.err_msg_upload_packet_failed)} ${
                            super.app.getString(R.string.err_msg_error_code)
                        } $rescode"
                    )

                }


                // Handle deleting only if upload operation is successful
                // delete uploaded pending packet
                packetFile.delete() //if upload operation successful packet will be deleted

            } finally {
                fStream?.close()
                dos?.flush()
                dos?.close()

                connection.disconnect()
                connectionStorage?.disconnect()
            }
        } catch (e: SocketTimeoutException) {
            super.lastError = super.app.getString(R.string.err_msg_server_no_response) + " " + super.app.getString(
                R.string.err_msg_check_internet_connection_or_server_url
            )
            LogManager.error("uploadPendingCloudFile esock", e.message.toString())
            throw Exception(super.lastError)
        } catch (e: UnknownHostException) {
            super.lastError = super.app.getString(R.string.err_msg_server_no_response) + " " + super.app.getString(
                R.string.err_msg_check_internet_connection_or_server_url
            )
            LogManager.error("uploadPendingCloudFile ehost", e.message.toString())
            throw Exception(super.lastError)
        } catch (e: FileNotFoundException) {
            super.lastError = super.app.getString(R.string.err_msg_access_forbidden)
            LogManager.error(
                "uploadPendingCloudFile enotfound (Auth token may be expired)",
                e.message.toString()
            )
            throw Exception(super.lastError)
        } catch (e: Exception) {
            super.lastError = "${
                e.message
            }! " + super.app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            LogManager.error("uploadPendingCloudFile egeneral", e.message.toString())
            throw Exception(super.lastError)
        }
    }

    /**
     * GETs <baseServerUrl>/<apiPath> with the raw session key as Authorization, without the
     * "apparea:" prefix, and returns the body with line breaks removed. The reply must carry
     * Content-Type exactly "application/json", so "application/json; charset=utf-8" is rejected
     * too. An error status makes getInputStream throw before that check.
     */
    @Throws(Exception::class)
    private fun executeGetCloudAPIRequest(apiPath: String): String {

        if (!super.app.networkManager.isNetworkOnline) {
            throw Exception(super.app.getString(R.string.err_msg_no_network))
        }

        val sessionKey = super.app.securityManager.sessionKey

        val cmd = "${super.app.configManager.baseServerUrl}/${apiPath}"
        val urlStorage = URL(cmd)
        // No request method is set, so HttpURLConnection uses its default, GET.
        val connection = FirebasePerfUrlConnection.instrument(urlStorage.openConnection()) as HttpURLConnection
        connection.addRequestProperty("Content-Type", "application/json")
        connection.addRequestProperty("Authorization", sessionKey)
        connection.connectTimeout = connectionTimeout
        connection.readTimeout = readTimeout

        val inputStream = connection.inputStream
        val contentType = connection.getHeaderField("Content-Type")
        if (contentType == null || contentType != "application/json") {
            LogManager.error("API: wrong response from server  ", contentType)
            inputStream.close()
            connection.disconnect()
            throw Exception(super.app.getString(R.string.err_msg_wrong_server_content_type))
        }
        val stringBuilder = StringBuilder()
        try {
            BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { br ->
                var line: String? = br.readLine()
                // readLine strips line terminators, so a multi-line JSON reply is joined into one
                // line; JSON accepts that between tokens.
                while (line != null) {
                    stringBuilder.append(line)
                    line = br.readLine()
                }
            }
        } finally {
            connection.disconnect() // Disconnect connection.
        }
        return stringBuilder.toString()
    }

    /**
     * Throws a JSONException when the body is not a JSON object, for example a top-level array.
     */
    @Throws(Exception::class)
    private fun executeGetCloudAPIRequestAsJson(apiPath: String): JSONObject {
        val jsonStr = executeGetCloudAPIRequest(apiPath)
        val json = JSONObject(jsonStr)
        return json
    }

    /**
     * Streams the resource at fileUrl into localPath, overwriting any existing file, and returns
     * the number of bytes written. No Authorization header is sent, and the read timeout is
     * binaryFileDownloadTimeout rather than readTimeout.
     */
    @Throws(Exception::class)
    private fun downloadBinaryFile(fileUrl: String, localPath: String): Int {
        var processedSize = 0
        val downloadUrl = URL(fileUrl)
        val targetFile = File(localPath)

        val connection =
            (FirebasePerfUrlConnection.instrument(downloadUrl.openConnection()) as HttpURLConnection)
        connection.connectTimeout = connectionTimeout

        connection.readTimeout = binaryFileDownloadTimeout

        val inputStream = connection.inputStream
        val input = BufferedInputStream(inputStream)


        var output: FileOutputStream? = null
        try {
            // byteArrayBufferSize reads the overridden getByteArrayBufferSize below, so each read
            // takes up to 2,097,152 bytes.
            val bufBytes = ByteArray(byteArrayBufferSize)
            output = FileOutputStream(targetFile)

            var readBytes: Int
            var bufferSize = 0
            // read returns -1 only at the end of the stream; a 0-byte read adds nothing and the
            // loop goes on. For example, reads of 2,097,152 and then 500 bytes give a total of
            // 2,097,652.
            while (input.read(bufBytes).also { readBytes = it } >= 0) {
                bufferSize += readBytes
                output.write(bufBytes, 0, readBytes)
            }
            output.flush()
            output.close()

            // processedSize is set only after flush and close succeed. On an exception, the
            // finally block closes everything and the exception propagates.
            processedSize = bufferSize
        } finally {
            connection.disconnect()
            inputStream?.close()
            input.close()
            output?.close()
        }
        return processedSize
    }

    /**
     * Returns the text of filevault.json in ROOT_LARGEVAULT_FOLDER, or "[]" when the file is
     * missing or reading fails, so callers can always parse a JSON array. The char buffer length
     * comes from the file's size in bytes, and a single read call is used.
     */
    private fun readFileVaultLocalMetadata(): String {
        val fileVaultMetadataFile =
            File(ConfigurationManager.ROOT_LARGEVAULT_FOLDER + "/filevault.json")

        var jsonStr = ""
        if (fileVaultMetadataFile.exists()) {
            val len = fileVaultMetadataFile.length().toInt()
            val chars = CharArray(len)
            try {
                val fileVaultReader = FileReader(fileVaultMetadataFile)
                fileVaultReader.read(chars, 0, len)
                fileVaultReader.close()

                jsonStr = String(chars, 0, len)
            } catch (exf: Exception) {
                LogManager.error("readFileVaultLocalMetadata", exf.message.toString())
                jsonStr = "[]"
            }
        } else {
            jsonStr = "[]"
        }
        return jsonStr
    }

    /**
     * Creates the file if needed and overwrites it with metadata. Failures are only logged, so the
     * previous metadata stays on disk.
     */
    private fun writeFileVaultLocalMetadata(metadata: String) {
        val fileVaultMetadataFile =
            File(ConfigurationManager.ROOT_LARGEVAULT_FOLDER + "/filevault.json")
        try {
            fileVaultMetadataFile.createNewFile()
            val fileVaultWriter = FileWriter(fileVaultMetadataFile)
            fileVaultWriter.write(metadata)
            fileVaultWriter.close()
        } catch (ex: Exception) {
            LogManager.error("writeFileVaultLocalMetadata", ex.message.toString())
        }
    }

    /**
     * Syncs the large-file vault. It lists server entries from
     * storage/entity/MOBFL/LargeFileVault, compares each with the local record by fileName and
     * DMS_DATEMODIFIED, and downloads and unzips only new or changed ones. Afterwards the local
     * record is rewritten with the unchanged and the successfully processed entries. Returns the
     * total downloaded bytes. Per-file failures are logged and skipped, while failures before the
     * loop are logged and rethrown.
     */
    @Throws(java.lang.Exception::class)
    override fun downloadLargeFilesVault(status: DmsSyncStatus?): Int {
        var processedSize = 0
        try {
            val appCode = super.app.appManager.getAppCode()

            val jsonLocalStr = readFileVaultLocalMetadata()

            val jsonArrayLocal = JSONArray(jsonLocalStr)

            val jsonResp =
                executeGetCloudAPIRequestAsJson("storage/entity/MOBFL/LargeFileVault")
            // getJSONArray throws when the reply has no "value" array, which ends the whole sync.
            val jsonArray = jsonResp.getJSONArray("value")

            val connMgr =
                super.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Metering is checked once, so a network change during the loop does not affect later
            // files.
            val isNetworkLimited = connMgr.isActiveNetworkMetered
            val jsonArrayFutureLocal = JSONArray()

            for (i in 0 until jsonArray.length()) {

                try {
                    val curObject = jsonArray.getJSONObject(i)

                    var isTheSameFound = false
                    var sameExistentObject: JSONObject? = null
                    // A linear search; the first local entry with the same fileName wins.
                    for (k in 0 until jsonArrayLocal.length()) {
                        if (jsonArrayLocal.getJSONObject(k).getString("fileName") != curObject.getString(
                                "fileName"
                            )
                        ) continue

                        isTheSameFound = true
                        sameExistentObject = jsonArrayLocal.getJSONObject(k)
                        break
                    }

                    // An entry is skipped only when a local entry has the same name and an
                    // identical DMS_DATEMODIFIED string. Any other difference in that text, even
                    // in format alone, marks it for processing.
                    var needProcess = true
                    if (isTheSameFound)
                        if (sameExistentObject!!.getString("DMS_DATEMODIFIED") == curObject.getString(
                                "DMS_DATEMODIFIED"
                            )
                        )
                            needProcess = false

                    if (!needProcess) {
                        // Unchanged entries are carried into the new record as the server's
                        // current object.
                        jsonArrayFutureLocal.put(curObject)
                        continue
                    }

                    val fileName = curObject.getString("fileName")
                    if (status != null) {
                        // Progress uses the index before the file is processed: at i = 2 of 8
                        // entries the bar shows 25 while the text says "3 of 8". The Int
                        // conversion truncates, so i = 1 of 3 gives 33.
                        val per =
                            (i.toDouble() / jsonArray.length() * 100).toInt()
                        status.updateState("Downloading large files ${(i + 1)} of ${jsonArray.length()} $fileName", per)
                    }
                    // The download URL is fetched before the metered check, so a file skipped for
                    // metering still costs this request.
                    val jsonForUrlResp = executeGetCloudAPIRequestAsJson("storage/file/$fileName?root=largeFilesVault")
                    var downloadUrl: String = ""
                    downloadUrl = jsonForUrlResp.getString("url")

                    var lookupName: String? = null
                    if (curObject.has("packageName"))
                        lookupName = curObject.getString("packageName")

                    var downloadOnMetered = false
                    if (curObject.has("downloadOnMeteredCnn"))
                        // Only the exact string "1" allows a download on a metered connection.
                        if (curObject.getString("downloadOnMeteredCnn") == "1")
                            downloadOnMetered = true


                    val localTargetFileName =
                        ConfigurationManager.ROOT_TEMP_FOLDER + "/" + fileName

                    // Skipped entries are not added to the new record, so they count as new on the
                    // next run and are tried again.
                    if (isNetworkLimited && !downloadOnMetered) {
                        continue
                    }

                    var localFolderPath: String
                    // A non-empty packageName selects a subfolder; for example, "maps" unpacks
                    // into ROOT_LARGEVAULT_FOLDER/maps. Otherwise files unpack into the vault
                    // folder itself.
                    if (lookupName != null && lookupName != "")
                        localFolderPath =
                            ConfigurationManager.ROOT_LARGEVAULT_FOLDER + "/" + lookupName
                    else
                        localFolderPath =
                            ConfigurationManager.ROOT_LARGEVAULT_FOLDER

                    val totalBytes = downloadBinaryFile(downloadUrl, localTargetFileName)
                    processedSize += totalBytes

                    FileUtils.unpackZip(localTargetFileName, localFolderPath, false)
                    val localTargetFile = File(localTargetFileName)
                    // The downloaded archive in ROOT_TEMP_FOLDER is deleted only after unpackZip
                    // returns.
                    localTargetFile.delete()
                    // The entry is recorded only after the unpack succeeds, so a failed download
                    // or unpack leaves it out and it is retried on the next run.
                    jsonArrayFutureLocal.put(curObject)

                } catch (ex: java.lang.Exception) {
                    // The per-entry catch keeps one bad file from stopping the others.
                    LogManager.error("download large file ", ex.message.toString())
                }
            }

            if (status != null) {
                status.updateState("Large files downloading completed", 100)
            }

            val strFutureLocal = jsonArrayFutureLocal.toString()
            // The record is written even when some entries failed. Server entries no longer listed
            // drop out of the record, while their unpacked files stay on disk.
            writeFileVaultLocalMetadata(strFutureLocal)
        } catch (e: java.lang.Exception) {
            LogManager.error("download large files vault", e.message.toString())
            throw e
        }
        return processedSize
    }

    override fun getByteArrayBufferSize(): Int {
        // 2 * 1024 * 1024 = 2,097,152 bytes, the read buffer used by downloadBinaryFile.
        return 2 * 1024 * 1024
    }

    /**
     * Refreshes the session key and sends a log file's bytes to mobile/logs. For a non-empty file
     * it requires HTTP 200 and "success" in the reply; an empty file returns 0 without reading a
     * response. Returns 0 on success. Errors are mapped to lastError texts and rethrown.
     */
    @Throws(java.lang.Exception::class)
    fun uploadOneDeviceFileLog(packetFilePath: String): Int {
        var fStream: FileInputStream? = null
        var dos: DataOutputStream? = null
        var connection: HttpsURLConnection? = null
        try {
            obtainAndCacheSessionKey(
                super.app.securityManager.currentUser, super.app.securityManager.currentPass
            )
            val sessionKey = super.app.securityManager.sessionKey
            val cmd = "${super.app.configManager.baseServerUrl}" + "/mobile/logs"
            val url = URL(cmd)
            connection =
                FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpsURLConnection
            connection.addRequestProperty("Content-Type", "application/json")
            connection.addRequestProperty(
                "Authorization",
                "apparea:${super.app.configManager.appArea};$sessionKey"
            )

            connection.connectTimeout = super.connectionTimeout
            // 180,000 ms gives the server three minutes to start sending data back.
            connection.readTimeout = 180000 //3 min
            // No request method is set; HttpURLConnection switches from GET to POST because
            // doOutput is true and the output stream is used.
            connection.doInput = true
            connection.doOutput = true
            connection.useCaches = false
            val packetFile = File(packetFilePath)
            fStream = FileInputStream(packetFile)

            var bytesAvailable = fStream.available()
            var maxBufferSize = 1 * 1024 * 1024
            var bufferSize = Math.min(bytesAvailable, maxBufferSize)
            val buffer = ByteArray(bufferSize)
            var bytesRead = fStream.read(buffer, 0, bufferSize)
            var bytes = 0
            dos = DataOutputStream(connection.outputStream)
            while (bytesRead > 0) {
                bytes += bytesRead
                dos.write(buffer, 0, bufferSize)
                bytesAvailable = fStream.available()
                bufferSize = Math.min(bytesAvailable, maxBufferSize)
                bytesRead = fStream.read(buffer, 0, bufferSize)
            }
            // An empty log file skips the status and reply checks, and the method returns 0.
            if (bytes > 0) {
                val response = connection.responseCode
                if (response != HttpURLConnection.HTTP_OK) {
                    throw Exception("uploadcloudpacket http status $response")
                }

                connection.connectTimeout = super.connectionTimeout
                connection.readTimeout = super.readTimeout
                val inputStream = connection.inputStream
                val result = StringBuffer()
                try {
                    BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { br ->
                        var line: String? = br.readLine()
                        while (line != null) {
                            result.append(line)
                            line = br.readLine()
                        }
                    }
                } finally {
                    connection.disconnect() // Disconnect connection.
                }
                val jsonStr = result.toString()
                inputStream.close()
                // A substring test: any reply that contains "success" is accepted.
                if (!jsonStr.contains("success")) {
                    throw Exception("Can not upload logs to server. Check your network connection.")
                }
            }
        } catch (e: SocketTimeoutException) {
            LogManager.error("Upload log esocket", e.message.toString())
            super.lastError = super.app.getString(R.string.err_msg_server_no_response) + " " + super.app.getString(
                R.string.err_msg_check_internet_connection_or_server_url
            )
            throw Exception(super.lastError)
        } catch (e: UnknownHostException) {
            LogManager.error("Upload log ehost", e.message.toString())
            super.lastError = super.app.getString(R.string.err_msg_server_no_response) + " " + super.app.getString(
                R.string.err_msg_check_internet_connection_or_server_url
            )
            throw java.lang.Exception(super.lastError)
        } catch (e: FileNotFoundException) {
            LogManager.error("Upload log enotfound (Auth token may be expired)", e.message.toString())
            super.lastError = super.app.getString(R.string.err_msg_access_forbidden)
            throw java.lang.Exception(super.lastError)
        } catch (e: java.lang.Exception) {
            LogManager.error("Upload log egeneral", e.message.toString())
            super.lastError = "${
                e.message
            }! " + super.app.getString(R.string.err_msg_check_internet_connection_or_server_url)
            throw java.lang.Exception(super.lastError)
        } finally {
            // The file stream and the request stream are closed, and the connection released, on
            // every exit.
            fStream?.close()
            dos?.flush()
            dos?.close()
            connection?.disconnect()
        }
        return 0
    }

    @Throws(java.lang.Exception::class)
    override fun uploadDeviceLogs(): Int {
        // Goes through LogManager.logFiles, treating null as empty. In strict cloud mode each
        // existing file is uploaded and then deleted; otherwise it is deleted without uploading.
        // An upload failure throws out of the loop, so that file and the later ones stay on disk,
        // while earlier ones are already gone. Returns 0 when the loop finishes.
        val logFilesForUpload = LogManager.logFiles.orEmpty()
        for (logfile in logFilesForUpload) {
            val filePath =
                File(ConfigurationManager.LOG_FOLDER_NAME, logfile)
            val fileFullName = filePath.toString()

            if (filePath.exists()) {
                if (super.app.configManager.strictCloudModeActive) {
                    //send the file to server
                    uploadOneDeviceFileLog(fileFullName)
                    //one log file has uploaded. Now we can delete it locally
                    filePath.delete()
                } else {
                    //app is not in strict mode:
                    //the log files will be deleted without uploading
                    filePath.delete()
                }
            }
        }
        return 0
    }

}
