/*
 * Runs sign-up, log-in and full sync against the cloud REST client over HTTPS. JUnit runs the
 * support class's reset before pointAtServer, which points havanaUrl at the HTTPS port. Sign-up
 * uses the code HAV-ACME and replaces the password with fresh, which every later log-in needs. The
 * tests also cover offline log-in on the local database, fetching of large files that waits for
 * Wi-Fi, and live-link calls after sync.
 */
package com.galvovio.navmobile.serverclient

import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.galvovio.navmobile.managers.ConfigurationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The jobs against the cloud REST server (HavanaCloudClient, over HTTPS with the server's own certificate). */
@RunWith(RobolectricTestRunner::class)
class HavanaServerJobsTest : ServerTestSupport() {

    @Before
    fun pointAtServer() {
        prefs.edit().putString("havanaUrl", "https://127.0.0.1:${server.httpsPort()}").commit()
    }

    /**
     * Sign-up swaps the server's password for fresh.
     */
    private fun signUp(password: String) = exec("silentdeployuser",
        """{"userName":"demo","currentPassword":"$password","newPassword":"fresh","isDemo":false,"signUpCode":"HAV-ACME"}""")

    private fun logIn(password: String) = exec("silentloginuser", """{"userName":"demo","password":"$password"}""")

    @Test
    fun signUpSetsNewPasswordThatLogInNeeds() {
        assertTrue(signUp("wrong").startsWith("err:"))
        assertEquals("ok:{}", signUp("secret"))
        assertTrue(file("users.properties").readText().contains("DEMO=fresh"))
        // The old password no longer works after sign-up.
        assertTrue(logIn("secret").startsWith("err:"))
        assertEquals("ok:{}", logIn("fresh"))
        assertEquals("ok:\"HAV-ACME\"", exec("getApparea"))
        assertTrue(server.sessions.containsKey(exec("getSessionKey").removePrefix("ok:").trim('"')))
        // a new process logs in offline on its local database (the password typed with a trailing space); back
        // online, the server is asked for a ticket
        localDb.parentFile.mkdirs(); sql(localDb, "create table t(x)")
        // Clearing the session key and the active network makes the next log-in run as a new
        // process would, offline.
        app.securityManager.sessionKey = null
        val network = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val online = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        network.setActiveNetworkInfo(null)
        // The offline check accepts the password with a trailing space.
        assertEquals("ok:{}", logIn("fresh "))
        network.setActiveNetworkInfo(online)
        // Once back online, changePassword reaches the server, whose users file then holds next.
        assertEquals("ok:{}", exec("changePassword", """{"oldPassword":"fresh","newPassword":"next"}"""))
        assertTrue(file("users.properties").readText().contains("DEMO=next"))
    }

    @Test
    fun fullSyncOverHttpsThenLiveLink() {
        // dmsApiKey in the downloaded config matches server.properties, and liveLinkUrl points at
        // the plain HTTP port.
        file("settings/config.json").writeText("""{"color":"green","dmsApiKey":"api-1","liveLinkUrl":"http://127.0.0.1:${server.httpPort()}"}""")
        file("server.properties").writeText("dmsApiKey=api-1\n")
        sql(file("rawdb.db3"), "create table items(name text)", "insert into items values('pear')")
        file("web/index.html").writeText("<html>cloud</html>")
        file("web/version.txt").writeText("8")
        ZipOutputStream(file("largefiles/maps.zip").outputStream()).use { it.putNextEntry(ZipEntry("tile.txt")); it.write("t1".toByteArray()) }
        sql(file("livelink.db"), "create table c(n text)")
        signUp("secret"); logIn("fresh")
        assertEquals("ok:{}", exec("postToSyncLog", """{"instance":"cloud sale"}"""))
        val photo = File(app.cacheDir, "s.png").apply { writeBytes(byteArrayOf(9, 9)) }
        // Its answer is not checked. The upload is confirmed by the file under received/files.
        exec("postFileToCloud", """{"localUrl":"$photo","mime":"image/png","options":{"fileName":"sig/s.png"}}""")
        assertEquals("ok:{}", exec("silentsync", waitMs = 30000))
        assertTrue(waitFor { received("packets/DEMO").isNotEmpty() && File(data, "received/files/sig/s.png").exists() })
        assertEquals("cloud sale", received("packets/DEMO").single().readText())
        // Sync also registers DEMO for push on the server.
        assertTrue(File(data, "received/push/DEMO.json").exists())
        assertTrue(exec("fetchsql", """{"query":"select name from items"}""").contains("pear"))
        assertTrue(File(ConfigurationManager.ROOT_WEB_FOLDER, "index.html").readText().contains("cloud"))
        assertEquals("green", app.webModuleSettings.getSetting("color"))
        // Robolectric's default mobile network is metered and the vault file is not flagged for it: fetched later on Wi-Fi
        assertFalse(File(ConfigurationManager.ROOT_LARGEVAULT_FOLDER, "maps/tile.txt").exists())
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // On Wi-Fi the vault download unpacks maps.zip into a maps folder.
        HavanaCloudClient(app).downloadLargeFilesVault(null)
        assertEquals("t1", File(ConfigurationManager.ROOT_LARGEVAULT_FOLDER, "maps/tile.txt").readText())
        assertEquals("ok:'{\"rowsAffected\":1}'", exec("llexecsql", """{"query":"insert into c values('x')"}"""))
    }
}
