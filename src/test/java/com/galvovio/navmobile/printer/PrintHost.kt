/*
 * Robolectric shadows for printing tests. PrintingWebView keeps the last loaded HTML, runs the
 * page-load callbacks at once, and hands out a print adapter that writes that HTML between PDF
 * header and end lines. PrintService replaces PrintManager.print: it lays out and writes the
 * document synchronously into a temp file, adds the job name and file text to spooled, and returns
 * a completed PrintJob built by reflection. spooled is a static list shared by every test in the
 * process.
 */
package com.galvovio.navmobile.printer

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintJobInfo
import android.print.PrintManager
import android.webkit.WebView
import java.io.File
import java.io.FileOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The WebView engine Robolectric leaves out: a page load finishes at once, and its print adapter writes the page as a PDF. */
@Implements(WebView::class)
open class PrintingWebView : ShadowWebView() {
    /**
     * Data of the last loadData or loadDataWithBaseURL call; empty until one happens.
     */
    private var html = ""

    @Implementation
    override fun loadData(data: String, mimeType: String?, encoding: String?) {
        // The HTML is stored and the success callbacks run before the shadow's own load handling.
        html = data; performSuccessfulPageLoadClientCallbacks(); super.loadData(data, mimeType, encoding)
    }

    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String, mimeType: String?, encoding: String?, historyUrl: String?) {
        html = data; performSuccessfulPageLoadClientCallbacks(); super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }

    @Implementation
    fun createPrintDocumentAdapter(name: String): PrintDocumentAdapter = object : PrintDocumentAdapter() {
        // Layout finishes at once with a document named after the job and reports the content as
        // changed.
        override fun onLayout(old: PrintAttributes?, new: PrintAttributes?, c: CancellationSignal?, cb: LayoutResultCallback, e: Bundle?) =
            cb.onLayoutFinished(PrintDocumentInfo.Builder(name).build(), true)

        override fun onWrite(pages: Array<PageRange>, out: ParcelFileDescriptor, c: CancellationSignal?, cb: WriteResultCallback) {
            // Writes a minimal text file: a %PDF-1.4 header, the HTML as a % comment line and
            // %%EOF, then reports every requested page as written.
            FileOutputStream(out.fileDescriptor).write("%PDF-1.4\n%$html\n%%EOF\n".toByteArray()); cb.onWriteFinished(pages)
        }
    }
}

/** Android's print service: lays out and spools each document it is handed, as the print spooler does. */
@Implements(PrintManager::class)
class PrintService {
    @RealObject lateinit var manager: PrintManager

    @Implementation
    fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob {
        val file = File.createTempFile("job", ".pdf")
        // The callbacks passed to the adapter are empty subclasses, so layout and write results
        // are ignored.
        adapter.onLayout(null, attributes, null, object : PrintDocumentAdapter.LayoutResultCallback() {}, null)
        // use closes the descriptor after writing, before the file is read back as text.
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY).use {
            adapter.onWrite(arrayOf(PageRange.ALL_PAGES), it, null, object : PrintDocumentAdapter.WriteResultCallback() {})
        }
        spooled += "$name: ${file.readText()}"
        val info = PrintJobInfo().apply { label = name; state = PrintJobInfo.STATE_COMPLETED }
        // PrintJob has no public constructor, so it is built through reflection from the completed
        // info and the real manager.
        return ReflectionHelpers.callConstructor(PrintJob::class.java, ClassParameter.from(PrintJobInfo::class.java, info), ClassParameter.from(PrintManager::class.java, manager))
    }

    companion object {
        /**
         * Only print adds to this list and nothing here clears it, so entries from earlier jobs
         * remain.
         */
        val spooled = mutableListOf<String>()
    }
}
