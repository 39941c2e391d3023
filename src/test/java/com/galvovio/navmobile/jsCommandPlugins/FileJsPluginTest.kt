/*
 * Exercises the file commands end to end. They cover app-local files under filesDir/localfs and
 * public files under the external dms folder. They also cover the vault path, exporting pending
 * packets to a zip, wiping local files, saving and sharing PDFs through the file provider, and
 * picking files with the system picker. Text answers are single-quoted, and the two storage kinds
 * escape apostrophes differently, as the assertions pin down.
 */
package com.galvovio.navmobile.jsCommandPlugins

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Environment
import com.galvovio.navmobile.activities.MainActivity
import com.galvovio.navmobile.managers.ConfigurationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class FileJsPluginTest : PluginTestSupport() {
    @Test
    fun localFilesAreWrittenReadListedAndDeleted() {
        app.configManager.currentAppCode = "INV" // a business app's page is running
        assertEquals("ok:{}", exec("saveFile", """{"fileName":"orders/o1.txt","content":"it's 1"}"""))
        // Local loads replace each apostrophe with <#SQ> inside the single-quoted answer.
        assertEquals("ok:'it<#SQ>s 1'", exec("loadFile", """{"fileName":"orders/o1.txt"}"""))
        assertEquals("ok:true", exec("fileExists", """{"fileName":"orders/o1.txt"}"""))
        // The list holds paths relative to the local root, with the slash JSON-escaped.
        assertEquals("ok:[\"orders\\/o1.txt\"]", exec("filesList", """{"folderName":"orders"}"""))
        assertEquals("ok:'file://${app.filesDir.path}/localfs/orders/o1.txt'", exec("fileUrl", """{"fileName":"orders/o1.txt"}"""))
        assertEquals("ok:undefined", exec("fileDelete", """{"fileName":"orders/o1.txt"}"""))
        assertEquals("ok:false", exec("fileExists", """{"fileName":"orders/o1.txt"}"""))
        // Loading a deleted file takes the error callback, and its message begins with the file
        // name.
        assertTrue(exec("loadFile", """{"fileName":"orders/o1.txt"}""").startsWith("err:o1.txt "))
        // A folder name that climbs out of the root is refused, and the message shows the path
        // with | where the slash was.
        assertEquals("err:Invalid folder name: ..|x", exec("filesList", """{"folderName":"../x"}"""))
    }

    @Test
    fun publicFilesAreWrittenReadAndDeleted() {
        assertEquals("ok:{}", exec("saveFilePublic", """{"fileName":"exp/a.csv","content":"x;y"}"""))
        // Public files land in the dms folder of external storage.
        assertEquals("x;y", File(Environment.getExternalStorageDirectory(), "dms/exp/a.csv").readText())
        assertEquals("ok:true", exec("fileExistsPublic", """{"fileName":"exp/a.csv"}"""))
        assertEquals("ok:'x;y'", exec("loadFilePublic", """{"fileName":"exp/a.csv"}"""))
        exec("saveFilePublic", """{"fileName":"exp/b.txt","content":"it's"}""")
        // Unlike local files, public loads escape an apostrophe with a backslash.
        assertEquals("ok:'it\\'s'", exec("loadFilePublic", """{"fileName":"exp/b.txt"}"""))
        assertEquals("ok:undefined", exec("deleteFilePublic", """{"fileName":"exp/a.csv"}"""))
        assertEquals("ok:false", exec("fileExistsPublic", """{"fileName":"exp/a.csv"}"""))
        // A missing public file answers err:undefined, not a message.
        assertEquals("err:undefined", exec("loadFilePublic", """{"fileName":"exp/a.csv"}"""))
        assertEquals("err:Invalid file name: ..|a.csv", exec("saveFilePublic", """{"fileName":"../a.csv","content":""}"""))
    }

    @Test
    fun vaultPathPendingPacketsExportAndLocalWipe() {
        assertEquals("ok:'${ConfigurationManager.ROOT_LARGEVAULT_FOLDER}'", exec("getFileVaultPath"))
        File(ConfigurationManager.PENDING_PACKETS_FOLDER).mkdirs()
        File(ConfigurationManager.PENDING_PACKETS_FOLDER, "p1.xml").writeText("<p/>")
        assertEquals("ok:{}", exec("exportPendingPackets"))
        val zip = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "dms").listFiles()!!.single()
        // The export leaves exactly one zip in Documents/dms, and the entry for each pending
        // packet starts with pending/ and ends with ;;p1.xml.
        assertTrue(ZipFile(zip).entries().toList().any { it.name.startsWith("pending/") && it.name.endsWith(";;p1.xml") })
        // A non-JSON argument makes the export fail.
        assertTrue(exec("exportPendingPackets", "x").startsWith("err:"))
        File(ConfigurationManager.PENDING_PACKETS_FOLDER, "p2.xml").mkdir() // a packet that can't be read fails the export
        assertTrue(exec("exportPendingPackets").startsWith("err:"))

        exec("saveFile", """{"fileName":"o2.txt","content":"1"}""")
        // deleteAppLocalFiles removes what saveFile wrote and then starts the main activity anew
        // for a result.
        assertEquals("ok:{}", exec("deleteAppLocalFiles"))
        assertEquals("ok:false", exec("fileExists", """{"fileName":"o2.txt"}"""))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun pdfIsSavedAndSharedThroughTheFileProvider() {
        // As on a device, the public Documents folder lies in external storage (Robolectric keeps them apart).
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        val lines = (1..44).joinToString("\\n") { "Line $it" } // 43 lines fit on a page
        // The escaped \\n reaches the JSON as \n, so the content has 44 lines; at 43 per page that
        // makes two pages, and the width 600 from the options shows in the page box.
        assertEquals("ok:{}", exec("savePdfFile", """{"fileName":"inv1","content":"$lines","options":"{\"pageWidth\":600,\"fontSize\":12}"}"""))
        val pdf = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "dms/inv1.pdf").readText()
        assertTrue(pdf.contains("/Count 2") && pdf.contains("[0 0 600 1120]"))
        // shareFile starts a chooser wrapping an ACTION_SEND that carries a provider content URI.
        assertEquals("ok:{}", exec("shareFile", """{"fileName":"inv2","content":"x","options":"{}"}"""))
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("com.galvovio.navmobile.provider", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)
        // Leaving out options takes the error callback.
        assertEquals("err:No value for options", exec("savePdfFile", """{"fileName":"inv3","content":"x"}"""))
    }

    @Test
    fun pickedFilesComeBackAsAndroidHandsThem() {
        // The picker path needs the media permission granted first.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val a = File(app.cacheDir, "a.txt").apply { writeText("abc") }
        val b = File(app.cacheDir, "b.txt").apply { writeText("defgh") }
        send("s1", "selectFile")
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // A single pick comes back as the result's data URI, and the answer gives the size of
        // a.txt, 3 bytes.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(a)))
        assertTrue(await("s1").contains("\"fileSize\":3"))

        send("s2", "selectMultipleFiles")
        val pick2 = shadowOf(activity).nextStartedActivityForResult
        // Multiple picks come back in ClipData, here a.txt and b.txt, so the answer array holds
        // sizes 3 and 5.
        val clip = ClipData.newRawUri("", Uri.fromFile(a)).apply { addItem(ClipData.Item(Uri.fromFile(b))) }
        shadowOf(activity).receiveResult(pick2.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        val many = await("s2")
        assertTrue(many.startsWith("ok:[") && many.contains("\"fileSize\":3") && many.contains("\"fileSize\":5"))

        send("s3", "selectFile")
        // A canceled picker answers success false through the normal callback.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("ok:{\"success\":false}", await("s3"))
    }
}
