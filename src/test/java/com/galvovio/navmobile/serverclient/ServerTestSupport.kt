package com.galvovio.navmobile.serverclient

import androidx.preference.PreferenceManager
import com.amplifyframework.core.Amplify
import com.galvovio.navmobile.jsCommandPlugins.PluginTestSupport
import com.galvovio.navmobile.managers.ConfigurationManager
import org.junit.Before
import org.robolectric.util.ReflectionHelpers
import org.sqlite.SQLiteDataSource
import server.ReplacementServer
import java.io.File
import java.nio.file.Files
import javax.net.ssl.HttpsURLConnection

/**
 * The replacement server on free loopback ports with a temp data folder (one per test JVM), the app's JVM
 * trusting its certificate; each test starts from an empty data folder holding the user DEMO/secret.
 */
abstract class ServerTestSupport : PluginTestSupport() {
    companion object {
        val data: File = Files.createTempDirectory("navserver").toFile()
        val server = ReplacementServer(data).apply {
            start(0)
            HttpsURLConnection.setDefaultSSLSocketFactory(clientSslContext().socketFactory)
        }
    }

    val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun resetServer() {
        data.listFiles()!!.filter { it.name != "tls" }.forEach { it.deleteRecursively() }
        file("users.properties").writeText("DEMO=secret\n")
        // a new app process: Amplify (configured once per JVM) not yet configured
        ReflectionHelpers.setStaticField(Amplify::class.java, "configuration", null)
        ConfigurationManager.awsAmplifyConfifgured = false
    }

    fun file(path: String) = File(data, path).apply { parentFile.mkdirs() }

    /** Files the server stored under received/[folder]. */
    fun received(folder: String): List<File> = File(data, "received/$folder").walk().filter { it.isFile }.toList()

    fun waitFor(ms: Long = 10000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(50)
        }
        return true
    }

    fun sql(db: File, vararg statements: String) {
        SQLiteDataSource().apply { url = "jdbc:sqlite:$db" }.connection.use { c ->
            statements.forEach { c.createStatement().execute(it) }
        }
    }

    /** Signs up and logs in DEMO against the "?cmd=" protocol, as the page does. */
    fun signUpAndLogInDms(): String {
        val signUp = exec("silentdeployuser", """{"userName":"demo","currentPassword":"secret","newPassword":"secret",
            "isDemo":false,"signUpCode":"","legacyServerUrl":"127.0.0.1:${server.httpPort()}"}""")
        val logIn = exec("silentloginuser", """{"userName":"demo","password":"secret"}""")
        return "$signUp $logIn"
    }

    /** The local database the app reads (fetchsql). */
    val localDb get() = File(ConfigurationManager.DATABASE_FILE_PATH)
}
