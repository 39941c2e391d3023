/*
 * Drives the app's server jobs over the ?cmd= protocol against the replacement server. The jobs
 * are sign-up and log-in, password change, log-out and wipe, full and background sync, uploads,
 * live-link queries, document series and push messages. Each test seeds the server's data folder
 * through file and sql, then signs up and logs in DEMO. It runs page commands through exec and
 * checks the answers or what the server stored under received. Background jobs are awaited with
 * waitFor, and silentsync gets a long waitMs.
 */
package com.galvovio.navmobile.serverclient

import android.content.Intent
import android.os.Looper
import android.util.Base64
import com.galvovio.navmobile.managers.ConfigurationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.Permission
import java.time.Duration
import java.util.Properties

/** The jobs against the "?cmd=" protocol (DMServicesClient), from the page's commands, the worker and the push service. */
@RunWith(RobolectricTestRunner::class)
class DmsServerJobsTest : ServerTestSupport() {

    @Test
    fun signUpNeedsTheServersPassword() {
        assertTrue(exec("getapprolloutstate").contains("\"mustStartDeployProcess\":true"))
        // %s is filled with the password by format. legacyServerUrl points the app at the server's
        // plain HTTP port.
        val args = """{"userName":"demo","currentPassword":"%s","newPassword":"x","isDemo":false,"signUpCode":"",
            "legacyServerUrl":"127.0.0.1:${server.httpPort()}"}"""
        assertTrue(exec("silentdeployuser", args.format("wrong")).startsWith("err:"))
        assertEquals("ok:{}", exec("silentdeployuser", args.format("secret")))
        val state = exec("getapprolloutstate")
        // The user name is stored as DEMO in upper case, and the next step is log-in.
        assertTrue(state, state.contains("\"mustStartLoginProcess\":true") && state.contains("\"lastUserName\":\"DEMO\""))
    }

    @Test
    fun logInOnlineThenOfflineAndIdentity() {
        // Both answers come joined by a space.
        assertEquals("ok:{} ok:{}", signUpAndLogInDms())
        assertTrue(exec("silentloginuser", """{"userName":"demo","password":"wrong"}""").startsWith("err:"))
        val key = exec("getSessionKey").removePrefix("ok:").trim('"')
        assertTrue(key, server.sessions.containsKey(key))
        // The JSON answer escapes each slash, so they are unescaped before comparing.
        assertEquals("ok:\"http://127.0.0.1:${server.httpPort()}/m/m3.ashx\"", exec("getFullServerUrl").replace("\\/", "/"))
        assertEquals("ok:\"${app.configManager.deviceId}\"", exec("getAgentId"))
        assertTrue(exec("getUserName").contains("demo", ignoreCase = true))
        assertTrue(exec("getDMSSecurityToken", """{"url":"http://x/y"}""").matches(Regex("ok:\"[0-9a-fA-F]{20,40}\"")))
        // with a local database the log-in is checked on the device: the server (now unreachable) is not asked
        localDb.parentFile.mkdirs(); sql(localDb, "create table t(x)")
        // Port 1 on loopback does not answer, so a log-in that succeeds here cannot have asked the
        // server.
        prefs.edit().putString("server_url", "127.0.0.1:1").commit()
        assertEquals("ok:{}", exec("silentloginuser", """{"userName":"demo","password":"secret"}"""))
        assertTrue(exec("silentloginuser", """{"userName":"demo","password":"wrong"}""").startsWith("err:"))
    }

    @Test
    fun changePasswordOnTheServer() {
        signUpAndLogInDms()
        assertTrue(exec("changePassword", """{"oldPassword":"wrong","newPassword":"next"}""").startsWith("err:"))
        assertEquals("ok:{}", exec("changePassword", """{"oldPassword":"secret","newPassword":"next"}"""))
        // The server's users file now holds the new password.
        assertTrue(file("users.properties").readText().contains("DEMO=next"))
        // a password with characters that have a meaning in a URL reaches the server as typed
        assertEquals("ok:{}", exec("changePassword", """{"oldPassword":"next","newPassword":"a#1 &b"}"""))
        // Properties.load undoes the file's escaping, so this compares the password exactly as
        // typed.
        assertEquals("a#1 &b", Properties().apply { file("users.properties").reader().use { load(it) } }.getProperty("DEMO"))
        assertEquals("ok:{}", exec("silentloginuser", """{"userName":"demo","password":"a#1 &b"}"""))
    }

    @Test
    fun logOutThenWipeOut() {
        signUpAndLogInDms()
        assertEquals("ok:{}", exec("logOut"))
        assertFalse(app.securityManager.isAuthenticated)
        val exit = System.getSecurityManager()
        // While the wipe runs, System.exit throws SecurityException instead of ending the test
        // JVM. checkPermission allows every other check, and finally puts the previous manager
        // back.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            runCatching { exec("silentwipeout", """{"force":true}""") }
        } finally {
            System.setSecurityManager(exit)
        }
        // The wipe cleared the server address and the last user name from preferences.
        assertFalse(prefs.contains("server_url"))
        assertFalse(prefs.contains("last_username"))
    }

    @Test
    fun fullSyncSendsAndLandsData() {
        // The server hands down these files on sync: settings written as pipe-separated key=value
        // pairs, a database, and web files with a version.
        file("settings/srvcfg.cfg").writeText("COLOR=blue|SIZE=9")
        sql(file("rawdb.db3"), "create table items(name text)", "insert into items values('apple')")
        file("web/index.html").writeText("<html>v7</html>")
        file("web/version.txt").writeText("7")
        signUpAndLogInDms()
        assertEquals("ok:{}", exec("postToSyncLog", """{"instance":"<order no='1'/>"}"""))
        assertEquals("ok:{}", exec("silentsync", waitMs = 30000))
        assertTrue(exec("fetchsql", """{"query":"select name from items"}""").contains("apple"))
        assertTrue(File(ConfigurationManager.ROOT_WEB_FOLDER, "index.html").readText().contains("v7"))
        assertEquals("blue", app.webModuleSettings.getSetting("COLOR"))
        // The sync-log entry queued before the sync reaches the server as a packet, and the device
        // configuration goes up alongside it.
        assertTrue(received("packets/DEMO").single().readText().contains("<order no='1'/>"))
        assertTrue(received("devicecfg").single().readText().contains("<"))
    }

    @Test
    fun backgroundSyncUploadsAndReadsAlerts() {
        signUpAndLogInDms()
        File(ConfigurationManager.PENDING_PACKETS_FOLDER, "p1.INV").apply { parentFile.mkdirs() }.writeText("packet one")
        file("notifications/DEMO.json").writeText("""[{"MessageType":"fullsyncalert"}]""")
        // the app's periodic background job (enqueued by MainActivity, every 15 minutes) runs once that time has passed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
        assertTrue(waitFor { received("devicecfg").isNotEmpty() })
        // The pending packet is uploaded and then deleted. The fullsyncalert notification makes
        // getServerDataPending answer true.
        assertEquals("packet one", received("packets/DEMO").single().readText())
        assertFalse(File(ConfigurationManager.PENDING_PACKETS_FOLDER, "p1.INV").exists())
        assertEquals("ok:true", exec("getServerDataPending"))
    }

    @Test
    fun postToSyncLogAndFileReachServerAndDrCloud() {
        // The server's drApiKey matches the app's xapikey, and cloud.host points at the HTTPS
        // port.
        file("server.properties").writeText("drApiKey=k1\n")
        prefs.edit().putString("cloud.token", "T1").putString("xapikey", "k1")
            .putString("cloud.host", "127.0.0.1:${server.httpsPort()}").commit()
        signUpAndLogInDms()
        assertEquals("ok:{}", exec("postToSyncLog", """{"instance":"sale 42"}"""))
        assertTrue(waitFor { received("packets/DEMO").isNotEmpty() && received("drpackets/DEMO").isNotEmpty() })
        // One sync-log entry lands both as a server packet and as a cloud packet.
        assertEquals("sale 42", received("drpackets/DEMO").single().readText())
        val photo = File(app.cacheDir, "p.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        assertEquals("ok:'dms://orders/p.jpg'", exec("postFileToCloud", """{"localUrl":"file://$photo","mime":"image/jpeg","options":{"fileName":"orders/p.jpg"}}"""))
        assertTrue(waitFor { File(data, "received/files/orders/p.jpg").exists() })
        assertEquals(3, File(data, "received/files/orders/p.jpg").length())
    }

    @Test
    fun liveLinkCommandsRunOnServerDatabase() {
        sql(file("livelink.db"), "create table customers(id integer, name text)", "insert into customers values(1,'Ann')",
            "create table docs(id integer, content blob)", "insert into docs values(1, x'255044')")
        file("commands/rename.sql").writeText("update customers set name = :name where id = :id")
        file("storage/item1").writeText("hello")
        signUpAndLogInDms()
        assertEquals("ok:'{\"rowsAffected\":1}'", exec("llexecsql", """{"query":"insert into customers values(2,'Bob')"}"""))
        assertTrue(exec("selectsql", """{"query":"select name from customers where id=2"}""").contains("Bob"))
        // attr is JSON whose id and name fill the :id and :name parameters of the server's
        // rename.sql.
        assertTrue(exec("llexeccmd", """{"cmd":"rename","attr":"{\"id\":2,\"name\":\"Cy\"}","company":"C"}""").contains("\"success\":true"))
        assertTrue(exec("llfetchent", """{"entity":"customers","where":"id=2","order":"id"}""").contains("Cy"))
        assertTrue(exec("llexeccmd", """{"cmd":"nope","attr":"{}","company":"C"}""").startsWith("err:Unknown command"))
        val path = exec("getErpAttach", """{"query":"select content from docs where id=1","fileName":"doc","fileMime":"application/pdf","autoOpen":"false"}""")
        // getErpAttach writes the blob to a file and answers its path, which is read back here.
        assertEquals("%PD", File(Regex("\"path\":\"([^\"]+)\"").find(path)!!.groupValues[1]).readText())
        assertEquals("ok:\"hello\"", exec("llGetStorageItem", """{"itemId":"item1"}"""))
    }

    @Test
    fun documentSeriesComeDownAndGoUp() {
        file("settings/docseries.cfg").writeText("""[{"code":"CRN","next":1}]""")
        signUpAndLogInDms()
        assertEquals("ok:{}", exec("silentsync", waitMs = 30000))
        assertTrue(exec("retreiveDocSeries").contains("CRN"))
        // saveAllDocSeries answers no value. The upload finishes in the background, hence the
        // waitFor.
        assertEquals("ok:undefined", exec("saveAllDocSeries", """{"series":"[{\"code\":\"CRN\",\"next\":5}]"}"""))
        assertTrue(waitFor { received("docseries").singleOrNull()?.readText()?.contains("\"next\":5") == true })
    }

    @Test
    fun pushTokenRegistersAndMessagesAlert() {
        file("server.properties").writeText("drApiKey=k1\n")
        prefs.edit().putString("cloud.token", "T1").putString("xapikey", "k1")
            .putString("cloud.host", "127.0.0.1:${server.httpsPort()}").commit()
        signUpAndLogInDms()
        fun start(intent: Intent) = Robolectric.buildService(NAVmobileFirebaseListenerService::class.java, intent).create().startCommand(0, 1)
        // A new token is registered with the server, which stores it in dr-DEMO.json.
        start(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-9"))
        assertTrue(File(data, "received/push/dr-DEMO.json").readText().contains("token-9"))
        // The payload is Base64 of the message JSON.
        fun push(json: String) = start(Intent("com.google.firebase.MESSAGING_EVENT")
            .putExtra("payload", Base64.encodeToString(json.toByteArray(), Base64.DEFAULT)))
        push("""{"type":"1","data":"d1","userMessage":"Hello"}""")
        // Type 1 stores its data in the lastPushData setting. Type 3 with fullsyncalert sets the
        // pending-data flag.
        assertEquals("d1", app.webModuleSettings.getSetting("lastPushData"))
        push("""{"type":"3","data":"fullsyncalert"}""")
        assertTrue(app.configManager.serverDataPendingNotification)
    }
}
