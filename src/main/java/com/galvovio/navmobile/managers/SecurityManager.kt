/*
 * Manages the user's sign-in state and signs outgoing requests. logIn checks credentials with a
 * server client from ServerClientFactory, or with an encrypted token kept in default
 * SharedPreferences when a local database exists and no server check is required. After a
 * successful login, the username and password are recorded and writeSecurityToken stores a token
 * encrypted with the password, which authenticateOffline later decrypts and compares with the user
 * and device id. appendSecurityHeader adds an nm-security header: either an HMAC-SHA1, keyed by
 * sessionKey, over user, device, current GMT minute and URL, or an API key when a full server URL
 * override is set. It then adds date and user-hint headers.
 */
package com.galvovio.navmobile.managers

import android.content.SharedPreferences
import android.util.Log

import androidx.preference.PreferenceManager

import com.amazonaws.services.cognitoidentityprovider.model.PasswordResetRequiredException
import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.R
import com.galvovio.navmobile.serverclient.ServerClientBase
import com.galvovio.navmobile.serverclient.ServerClientFactory
import com.galvovio.navmobile.utils.Crypto
import com.galvovio.navmobile.utils.Utils

import java.net.URLConnection
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class SecurityManager {

    private val context = NAVmobileApplication.DMSApplication
    /**
     * An empty value means "not loaded yet", so the currentUser getter rereads preferences until a
     * non-empty name is found.
     */
    private var currentUsername = ""
    private var storedPass:String? = null
    /**
     * HMAC key for calculateSecurityString; nothing in this class assigns it, so it must be set
     * before requests are signed or the security string comes out empty.
     */
    var sessionKey:String? = null
    var isAuthenticated:Boolean = false
        private set
    @JvmField
    var lastError:String? = null

    /**
     * The getter rereads "last_passw" whenever it exists and otherwise returns whatever storedPass
     * last held; the setter writes only to preferences, which the getter sees at once because
     * SharedPreferences updates its in-memory copy before apply finishes.
     */
    var currentPass: String?
        get(){
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            if(prefs.contains("last_passw")){
                storedPass = prefs.getString("last_passw",null)
            }
            return storedPass
        }
        set(value) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = prefs.edit()
        editor.putString("last_passw",value)
        editor.apply()
    }

    /**
     * logIn writes the backing field directly, so a login alone does not change the persisted
     * "last_username"; only this setter persists it.
     */
    var currentUser: String
        get() {
        try {
            if (currentUsername == "") {
                val settings = PreferenceManager.getDefaultSharedPreferences(context)

                if (settings.contains("last_username"))
                    currentUsername = settings.getString("last_username", "")!!
            }
        } catch (exc:Exception){
            currentUsername = ""
        }

        return currentUsername
    }
        set(value) {
        val settings = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = settings.edit()

        editor.putString("last_username", value)
        editor.apply()

        currentUsername = value
    }

    val isAppScreenshotEnabled: Boolean
        get() {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            return prefs.getBoolean("enableAppScreenshot", false)
        }

    /**
     * Decides whether the query string is part of the signed URL in appendSecurityHeader; defaults
     * to false.
     */
    private val isLegacyServerEnabled: Boolean
        get() {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            return prefs.getBoolean("useLegacyServer", false)
        }

    private fun setLegacyServerEnabled(value: Boolean) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = prefs.edit()
        editor.putBoolean("useLegacyServer", value)
        editor.apply()
    }

    /**
     * If decryption throws, including a null result hitting the non-null assertion, the input is
     * returned unchanged.
     */
    private fun decryptString(str: String, app: NAVmobileApplication): String {
        var str = str
        try {
            val crypto = Crypto(app.configManager.deviceId)
            str = crypto.decrypt(str)!!
        } catch (error: Exception) {
        }
        return str
    }

    /**
     * Stores Crypto(password).encrypt("user;deviceId") under "authToken" + user, with the name
     * trimmed and lowercased; e.g. " Alice " on device D1 gives key "authTokenalice" and plaintext
     * "alice;D1". commit writes synchronously, so the token exists before login returns.
     */
    fun writeSecurityToken(userName: String?, password: String) {
        try {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
            val editor = prefs.edit()

            val authString = (userName?.trim { it <= ' ' }?.lowercase() ?: "") + ";" + context.configManager.deviceId
            val encrypted = Crypto(password).encrypt(authString)

            editor.putString("authToken" + userName?.trim { it <= ' ' }?.lowercase(), encrypted)
            editor.commit()
        } catch (error: Exception) {
            Log.e("ERROR", error.message.toString())
        }
    }

    fun logIn(userName: String, password: String): Boolean {

        // Configuration is initialized before the client is created, so the factory and deviceId
        // see current settings.
        context.configManager.initialize()
        var webserverClient: ServerClientBase = ServerClientFactory.createClient(context)
        try {
            // State is reset first, so any failure path below leaves the user unauthenticated.
            isAuthenticated = false
            currentUsername = ""

            val prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
            val settings = context.webModuleSettings
            val forceLiveLink = settings.getSetting("ForceLiveLink")

            // The server is asked only when there is no local database or the ForceLiveLink
            // setting is exactly "true"; otherwise the token check runs, with a server check first
            // in havana mode when online.
            if(!context.databaseManager.checkDataBase() || forceLiveLink == "true") {
                // no local database, let's go and check login on the server

                // Connect to the server
                if (webserverClient.performLogin(userName.trim { it <= ' ' }, password.trim { it <= ' ' })){
                    // The token is rewritten with the accepted password so a later offline login
                    // with the same password succeeds.
                    currentUsername = userName.lowercase().trim { it <= ' ' }
                    currentPass = password.trim { it <= ' ' }
                    writeSecurityToken(currentUsername, currentPass!!)
                    isAuthenticated = true
                }
                else// wrong user name or password
                {
                    context.securityManager.lastError = webserverClient.lastError
                    isAuthenticated = false
                    LogManager.error("Interactive login failed", webserverClient.lastError ?: "")
                }
            }
            else{
                // there is a local database
                if(prefs.getString("server.mode","") == "server.mode.havana"){
                    // for havana we must login to the server when online

                    if (context.networkManager.isNetworkOnline()) {
                        // Unlike the first branch, the username is lowercased before it is sent;
                        // on rejection this returns false while isAuthenticated is still false
                        // from the reset above.
                        if(!webserverClient.performLogin(userName.lowercase().trim { it <= ' ' },password.trim { it <= ' ' })){
                            LogManager.error("SecurityM.login error 2", webserverClient.lastError ?: "")
                            context.securityManager.lastError = webserverClient.lastError
                            return false
                        }
                        currentUsername = userName.lowercase().trim { it <= ' ' }
                        currentPass = password.trim { it <= ' ' }
                        writeSecurityToken(currentUsername, currentPass!!)
                        isAuthenticated = true
                    } else {
                        // Offline Login
                        isAuthenticated = authenticateOffline(userName,prefs,password,webserverClient)
                    }
                } else {
                    // since we have local database the login will be done on the data in the db, do not check on the server

                    // Offline Login
                    isAuthenticated = authenticateOffline(userName,prefs,password,webserverClient)
                }
            }
        } catch (exc: PasswordResetRequiredException) {
            // A required password reset opens the password change task; isAuthenticated stays
            // false.
            context.appManager.mainActivity.loadSystemPasswordChangeTask()
        } catch (exc: Exception) {
            // Only an empty client error is replaced with the exception message; a non-empty one
            // is kept.
            if(webserverClient.lastError == ""){
                webserverClient.lastError = exc.message
            }
            context.securityManager.lastError = webserverClient.lastError
            LogManager.error("login error", "Login: " + exc.message)
            isAuthenticated = false
            currentUsername = userName.trim { it <= ' ' }
        }

        return isAuthenticated
    }

    /**
     * Returns false without setting any error when no token exists for the user. The token
     * decrypts back to "alice;D1" only with the same password on the same device, so either a
     * different password or a different deviceId makes the comparison fail.
     */
    private fun authenticateOffline(userName: String, prefs: SharedPreferences, password: String, client:ServerClientBase):Boolean{
        var result:Boolean = false
        val authStringSetting = "authToken" + userName.trim { it <= ' ' }.lowercase()
        val userAndDevice = userName.trim { it <= ' ' }.lowercase() + ";" + context.configManager.deviceId

        if(prefs.contains(authStringSetting)){
            val authString = prefs.getString(authStringSetting, "")
            val decrypted = Crypto(password.trim { it <= ' ' }).decrypt(authString)
            // A null decryption result becomes "", which never equals the user-and-device string.
            result = userAndDevice == (decrypted?:"")

            if (result) {
                // Here the username is only trimmed, not lowercased as on the server path.
                currentUsername = userName.trim { it <= ' ' }
                currentPass = password.trim { it <= ' ' }
            } else {
                // Falls back to the generic failed-login message when the client has recorded
                // nothing.
                if (client.lastError == null || client.lastError == "") {
                    // Failed Login ( wrong user name or password )
                    client.lastError = context.getString(R.string.err_msg_failed_login)
                    LogManager.error("SecurityM.login error 4", client.lastError ?: "")
                }
                context.securityManager.lastError = client.lastError
                LogManager.error("SecurityM.login error 4", client.lastError ?: "")
                currentUsername = userName.trim { it <= ' ' }
            }
        }

        return result
    }

    /**
     * Stored username, password and tokens are left in preferences, so offline login still works
     * after logging out.
     */
    fun logOut() {
        currentUsername = ""
        isAuthenticated = false
        ServerClientFactory.createClient(context).logOut()
    }

    /**
     * On success the token is re-encrypted with the new password before currentPass changes, so
     * offline login accepts only the new password. Exceptions are rethrown as a plain Exception
     * carrying only the message.
     */
    fun changePassword(oldPass: String, newPass: String): Boolean {
        lastError = ""
        var webserverClient = ServerClientFactory.createClient(context)
        try {
            val result: Boolean = webserverClient.changePassword(oldPass.trim { it <= ' ' }, newPass.trim { it <= ' ' })
            if (result) {
                writeSecurityToken(currentUsername, newPass.trim { it <= ' ' })
                currentPass = newPass.trim { it <= ' ' }
            } else {
                lastError = webserverClient.lastError ?: ""
                context.securityManager.lastError = webserverClient.lastError
            }
            return result
        } catch (e: Exception) {
            lastError = e.message
            context.securityManager.lastError = webserverClient.lastError
            throw Exception(e.message.toString())
        }
    }

    /**
     * Returns null instead of throwing, e.g. when the key bytes are empty and SecretKeySpec
     * rejects them; the content is encoded as UTF-8.
     */
    private fun calculateHmac(password: ByteArray, content:String): ByteArray? {
        try {
            val key = SecretKeySpec(password, "HmacSHA1")
            val mac = Mac.getInstance("HmacSHA1")
            mac.init(key)

            return mac.doFinal(content.toByteArray())
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Builds "USER;deviceId;dd.MM.yyyy HH:mm;url" in GMT; e.g. user "alice", device D1 at 09:07 on
     * day 5 of month 3 gives "ALICE;D1;05.03.<year> 09:07;<url>". The 20-byte HMAC-SHA1 is
     * hex-encoded by Utils.bytesToHex. Any exception yields "".
     */
    fun calculateSecurityString(fullUrl: String): String {
        return try {
            val gmt = GregorianCalendar(TimeZone.getTimeZone("GMT"))
            val day = String.format(Locale.US, "%02d", gmt[GregorianCalendar.DAY_OF_MONTH])
            // Calendar months are zero-based, so 1 is added.
            val month = String.format(Locale.US, "%02d", gmt[GregorianCalendar.MONTH] + 1)
            val year = gmt[GregorianCalendar.YEAR]
            val hour = String.format(Locale.US, "%02d", gmt[GregorianCalendar.HOUR_OF_DAY])
            val minute = String.format(Locale.US, "%02d", gmt[GregorianCalendar.MINUTE])

            val currentUser = context.securityManager.currentUser.uppercase()
            val deviceId = context.configManager.deviceId

            var rawSecString = "$currentUser;$deviceId;$day.$month.$year $hour:$minute;$fullUrl"

            // A null sessionKey gives a null result, and the assertion below throws into the
            // catch, returning "".
            val result = sessionKey?.toByteArray(Charsets.UTF_8)?.let { calculateHmac(it, rawSecString) }

            Utils.bytesToHex(result!!)
        } catch (e: Exception) {
            LogManager.debug("calcSecStr: " + e.message)
            ""
        }
    }

    /**
     * Builds the same raw string and HMAC but encodes with toHex, logs both strings and returns
     * null on failure.
     */
    @Deprecated("not used")
    fun calculateSecurityString_Legacy(fullUrl: String): String? {
        try {
            val gmt = GregorianCalendar(TimeZone.getTimeZone("GMT"))
            val day = String.format(Locale.US, "%02d", gmt[GregorianCalendar.DAY_OF_MONTH])
            val month = String.format(Locale.US, "%02d", gmt[GregorianCalendar.MONTH] + 1)
            val year = gmt[GregorianCalendar.YEAR]
            val hour = String.format(Locale.US, "%02d", gmt[GregorianCalendar.HOUR_OF_DAY])
            val minute = String.format(Locale.US, "%02d", gmt[GregorianCalendar.MINUTE])
            val currentUser = context.securityManager.currentUser.uppercase()
            val deviceId = context.configManager.deviceId
            val rawSecString = "$currentUser;$deviceId;$day.$month.$year $hour:$minute;$fullUrl"
            Log.d("NAVmobile", "rawsecstr:$rawSecString")

            val result = calculateHmac(sessionKey!!.toByteArray(Charsets.UTF_8), rawSecString)
            val secStr = toHex(result!!)

            Log.d("NAVmobile", "secstr:$secStr")
            return secStr
        } catch (e: Exception) {
            Log.d("NAVmobile", "calcSecStr:" + e.message)
        }
        return null
    }

    /**
     * Without a server URL override, the legacy mode signs the full URL, otherwise only the part
     * before "?", so "…/items?id=5" is signed as "…/items". With an override, the stored dmsApiKey
     * is sent instead. Optional headers are added in every case.
     */
    fun appendSecurityHeader(connection: URLConnection) {
        val useLegacyServer = isLegacyServerEnabled

        if (context.configManager.overrideFullServerUrl == null) {

            if ( useLegacyServer )
                connection.addRequestProperty("nm-security", calculateSecurityString(connection.url.toString()))
            else
                connection.addRequestProperty("nm-security",calculateSecurityString(connection.url.toString().split("?").toTypedArray()[0]))
        } else {
            connection.addRequestProperty("nm-security", context.webModuleSettings.getSetting("dmsApiKey")) // API Key
        }

        addOptionalHeaders(connection)
    }

    /**
     * Sends the GMT time as "dd-MM-yyyy-HH-mm", e.g. "05-03-<year>-09-07". It reads its own
     * calendar, so near a minute boundary it can differ from the minute used in the signature.
     */
    fun addOptionalHeaders(connection: URLConnection) {
        // CUSTOM SERVER HEADERS
        val gmt = GregorianCalendar(TimeZone.getTimeZone("GMT"))
        val day = gmt[GregorianCalendar.DAY_OF_MONTH]
        val month = gmt[GregorianCalendar.MONTH] + 1
        val year = gmt[GregorianCalendar.YEAR]
        val hour = gmt[GregorianCalendar.HOUR_OF_DAY]
        val minute = gmt[GregorianCalendar.MINUTE]

        val dayStr = String.format(Locale.US, "%02d", day)
        val monthStr = String.format(Locale.US, "%02d", month)
        val hourStr = String.format(Locale.US, "%02d", hour)
        val minuteStr = String.format(Locale.US, "%02d", minute)

        val parsedDate = "$dayStr-$monthStr-$year-$hourStr-$minuteStr"
        connection.addRequestProperty("nm-datetime", parsedDate)

        // The uppercased name matches the user part of the signed string.
        val currentUser = context.securityManager.currentUser.uppercase()
        connection.addRequestProperty("nm-usrhint", currentUser)
    }

    /**
     * Masking with 0xff turns negative bytes into 0–255 before formatting, so byte -1 becomes
     * "FF"; each byte gives exactly two digits.
     */
    private fun toHex(raw: ByteArray): String {
        val hex = StringBuffer()
        for (b in raw) {
            hex.append(String.format(Locale.US, "%02X", b.toInt() and 0xff))
        }
        return hex.toString().uppercase()
    }
}
