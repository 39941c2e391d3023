package com.galvovio.navmobile.utils

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipInputStream

object FileUtils {
    /** Name of the document series file (DocumentSeriesManager), kept when a package is unpacked with skipDocumentSeries. */
    private const val DOCUMENT_SERIES_FILE_NAME = "docseries.cfg"

    @JvmStatic
    fun makeDirs(path: String) {
        File(path).mkdirs()
    }

    /**
     * Extracts every entry of the zip file into destination (folders included), overwriting existing
     * files. With skipDocumentSeries the document series file is left out, so the local series stay.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun unpackZip(zipFile: String, destination: String, skipDocumentSeries: Boolean) {
        val destDir = File(destination)
        ZipInputStream(File(zipFile).inputStream().buffered()).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                val target = File(destDir, entry.name)
                if (entry.isDirectory) {
                    target.mkdirs()
                } else if (!(skipDocumentSeries && target.name.equals(DOCUMENT_SERIES_FILE_NAME, ignoreCase = true))) {
                    target.parentFile?.mkdirs()
                    FileOutputStream(target).use { zis.copyTo(it) }
                }
                zis.closeEntry()
                entry = zis.nextEntry
            }
        }
    }
}
