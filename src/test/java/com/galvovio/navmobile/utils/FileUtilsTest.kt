/*
 * Builds a small zip with a folder entry, a page inside that folder and a docseries.cfg, then
 * unpacks it twice into one folder to check that the boolean argument decides whether an existing
 * docseries.cfg is kept.
 */
package com.galvovio.navmobile.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class FileUtilsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private fun zip(): String {
        val zip = File(tmp.root, "cfg.zip")
        ZipOutputStream(FileOutputStream(zip)).use { z ->
            z.putNextEntry(ZipEntry("en/")); z.closeEntry()
            z.putNextEntry(ZipEntry("en/index.html")); z.write("<html/>".toByteArray()); z.closeEntry()
            z.putNextEntry(ZipEntry("docseries.cfg")); z.write("server".toByteArray()); z.closeEntry()
        }
        return zip.path
    }

    @Test
    fun unpackZipExtractsFoldersAndFilesAndCanKeepLocalDocumentSeries() {
        val dest = tmp.newFolder("config")
        File(dest, "docseries.cfg").writeText("local")
        // With true, the local docseries.cfg written just before survives, although the zip
        // carries its own copy.
        FileUtils.unpackZip(zip(), dest.path, true)
        assertEquals("<html/>", File(dest, "en/index.html").readText())
        assertEquals("local", File(dest, "docseries.cfg").readText())

        // With false, the zip's copy replaces the local one; en must exist as a directory because
        // the zip holds an explicit folder entry for it.
        FileUtils.unpackZip(zip(), dest.path, false)
        assertEquals("server", File(dest, "docseries.cfg").readText())
        assertTrue(File(dest, "en").isDirectory)
    }
}
