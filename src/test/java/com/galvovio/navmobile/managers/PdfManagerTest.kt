/*
 * Builds a PDF through the PDF manager from 40 text lines followed by two inline PNG images, one
 * without a size and one 160 by 300. It then checks the raw file for a page tree count of two,
 * which only holds if the unsized image is skipped and the tall one is moved to a new page.
 */
package com.galvovio.navmobile.managers

import com.galvovio.navmobile.NAVmobileApplication
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PdfManagerTest {
    @Test
    fun imageWithoutSizeIsSkippedAndATallImageStartsANewPage() {
        val app = RuntimeEnvironment.getApplication() as NAVmobileApplication
        val png = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAABAAAAACCAAAAAB0hgMtAAAAEUlEQVR4nGNggIL/UMCALgAAz1IP8caFID0AAAAASUVORK5CYII="
        // 40 lines fill the page down to y 1010, where a 300 high image no longer fits.
        val text = ((1..40).map { "Line $it" } + "<img src=\"$png\">" + "<img src=\"$png\" style=\"width:160px;height:300px\">").joinToString("\n")
        val path = app.pdfManager.createPdf(text, "{}", app, "dms/", "img1")
        // /Count 2 is searched in the raw file text, so the page count is read without parsing the
        // PDF.
        assertTrue(File(path).readText().contains("/Count 2"))
    }
}
