package com.galvovio.navmobile.managers

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Paint.Align
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfDocument.Page
import android.graphics.pdf.PdfDocument.PageInfo
import android.graphics.pdf.PdfDocument.PageInfo.Builder
import android.os.Environment
import android.text.TextPaint
import android.util.Base64
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.R
import com.galvovio.navmobile.utils.TypefaceUtil
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

class PdfManager {
    var pageHeight = 1120
    var pageWidth = 792
    var scaledbmp: Bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)

    fun generatePDF() {
        val ctx = NAVmobileApplication.getAppContext()
        // creating an object variable
        // for our PDF document.
        val pdfDocument: PdfDocument = PdfDocument()

        // two variables for paint "paint" is used
        // for drawing shapes and we will use "title"
        // for adding text in our PDF file.
        val paint: Paint = Paint()
        val title: Paint = Paint()

        // we are adding page info to our PDF file
        // in which we will be passing our pageWidth,
        // pageHeight and the page number and after that
        // we are calling it to create our PDF.
        val mypageInfo: PageInfo = Builder(pageWidth, pageHeight, 1).create()

        // below line is used for setting
        // start page for our PDF file.
        val myPage: Page = pdfDocument.startPage(mypageInfo)

        // creating a variable for canvas
        // from our page of PDF.
        val canvas: Canvas = myPage.canvas

        // below line is used to draw our image on our PDF file.
        // the first parameter of our drawbitmap method is
        // our bitmap
        // second parameter is position from left
        // third parameter is position from top and last
        // one is our variable for paint.
        canvas.drawBitmap(scaledbmp, 56f, 40f, paint)

        // below line is used for adding typeface for
        // our text which we will be adding in our PDF file.
        title.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL))

        // below line is used for setting text size
        // which we will be displaying in our PDF file.
        title.setTextSize(15f)

        // below line is used for setting color
        // of our text inside our PDF file.
        title.setColor(ContextCompat.getColor(ctx!!, R.color.Black))

        // below line is used to draw text in our PDF file.
        // the first parameter is our text, second parameter
        // is position from start, third parameter is position from top
        // and then we are passing our variable of paint which is title.
        canvas.drawText("A portal for IT professionals.", 209f, 100f, title)
        // Drawn at y 80, above the line drawn at y 100.
        canvas.drawText("Geeks for Geeks", 209f, 80f, title)

        // similarly we are creating another text and in this
        // we are aligning this text to center of our PDF file.
        title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL))
        title.setColor(ContextCompat.getColor(ctx, R.color.Black))
        title.setTextSize(15f)

        // below line is used for setting
        // our text to center of PDF.
        title.setTextAlign(Align.CENTER)
        // With center alignment, x 396 is half of the 792 page width.
        canvas.drawText("This is sample document which we have created.", 396f, 560f, title)

        // after adding all attributes to our
        // PDF file we will be finishing our page.
        pdfDocument.finishPage(myPage)

        // below line is used to set the name of
        // our PDF file and its path.
        val file = File(Environment.getExternalStorageDirectory(), "GFG.pdf")
        try {
            // after creating a file name we will
            // write our PDF file to that location.
            FileOutputStream(file).use { pdfDocument.writeTo(it) }

            // on below line we are displaying a toast message as PDF file generated..
            Toast.makeText(ctx, "PDF file generated..", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // below line is used
            // to handle error
            e.printStackTrace()
            // on below line we are displaying a toast message as fail to generate PDF
            Toast.makeText(ctx, "Fail to generate PDF file..", Toast.LENGTH_SHORT).show()
        }
        // after storing our pdf to that
        // location we are closing our PDF file.
        pdfDocument.close()
    }

    /**
     * Returns the path of "<documentNo>.pdf" inside the public Documents/dms folder.
     */
    @Throws(IOException::class, JSONException::class)
    fun createPdf(
        textContent: String,
        options: String,
        ctx: NAVmobileApplication,
        fileOutputPath: String,
        documentNo: String
    ): String {
        val OptionJson = JSONObject(options)
        val splited = textContent.split("\n".toRegex()).toTypedArray()
        // Absent or null keys fall back to width 792 and size 13; options must be valid JSON or a
        // JSONException is thrown.
        val pageWidth =
            if (!OptionJson.isNull("pageWidth")) OptionJson.optInt("pageWidth") else 792
        val fontSize =
            if (!OptionJson.isNull("fontSize")) OptionJson.optInt("fontSize")
                .toFloat() else 13f
        val document = PdfDocument()
        var pageNumber = 1
        var pageInfo = Builder(pageWidth, 1120, pageNumber).create()
        var page = document.startPage(pageInfo)
        var canvas = page.canvas
        val paint: Paint = TextPaint()
        paint.color = Color.BLACK
        paint.textSize = fontSize
        TypefaceUtil.overrideFont(ctx, "MONOSPACE", "fonts/KawkabMono-Regular.ttf")
        paint.typeface = Typeface.MONOSPACE
        var canvasHeight: Float = 50f
        var currentIndex = 0
        // Each text line moves the baseline down 24. Starting at 50, lines land at 50, 74, … 1058
        // (43 lines); the next y is 1082, which reaches 1060 and starts a new page.
        for (currentLine in splited) {
            // spaces are kept as &nbsp; so the HTML rendering does not collapse them
            val processedLine: String = currentLine.replace(" ", "&nbsp;").trim()
            Log.d("DMS_DEBUG_PDF", "currentLine index: $currentIndex")
            Log.d("DMS_DEBUG_PDF", "currentLine: $processedLine")
            Log.d("DMS_DEBUG_PDF", "currentLine Length: " + processedLine.length)
            currentIndex++
            var lineHeight = 24
            // The page break is checked before drawing, so a line is never drawn at or below y
            // 1060 of the 1120-high page; pages are numbered 1, 2, 3 in order.
            if (canvasHeight >= 1060f) {
                document.finishPage(page)
                pageNumber++
                pageInfo = Builder(pageWidth, 1120, pageNumber).create()
                page = document.startPage(pageInfo)
                canvas = page.canvas
                canvasHeight = 50f
            }
            if (!(processedLine.contains("<img"))) {
                // fromHtml turns &nbsp; and other entities back into plain characters; the text
                // baseline sits at y = canvasHeight, 20 from the left edge.
                canvas.drawText(
                    HtmlCompat.fromHtml(processedLine, HtmlCompat.FROM_HTML_MODE_LEGACY).toString(),
                    20f,
                    canvasHeight,
                    paint
                )
                lineHeight = 24
            } else {
                // inline image: base64 data after the comma, size and margin from the style attribute
                var imageWidth = 0
                var imageHeight = 0
                var marginLeft = 20
                var Base64 = ""
                // Spaces were turned into &nbsp; above, so splitting on it yields the tag's
                // attributes, e.g. src="data:image/png;base64,…" and
                // style="width:120px;height:80px".
                val ImageData = processedLine.split("&nbsp;".toRegex()).toTypedArray()
                for ((lineNo, str) in ImageData.withIndex()) {
                    if (str.contains("data")) {
                        val split = str.split(",")
                        if (split.size > 1) {
                            // Only the part after the first comma is kept as the payload; a data
                            // token without a comma leaves it empty.
                            Base64 = split[1]
                        }
                    } else if (str.contains("style")) {
                        val array = ImageData[lineNo].split(";")
                        for (styleItem in array) {
                            if (styleItem.contains("width")) {
                                // Only the digits are kept, so "width:120px" gives 120 and "1.5em"
                                // gives 15; a matching item with no digits makes toInt throw
                                // NumberFormatException. "width" is tested first, so any item
                                // containing it never reaches the later branches.
                                imageWidth = styleItem.filter { it.isDigit() }.toInt()
                            } else if (styleItem.contains("height")) {
                                imageHeight = styleItem.filter { it.isDigit() }.toInt()
                            } else if (styleItem.contains("margin-left")) {
                                marginLeft = styleItem.filter { it.isDigit() }.toInt()
                            }
                        }
                    }
                }
                // An image advances the line by its own height, which stays 0 when no height is
                // given.
                lineHeight = imageHeight
                if (canvasHeight + imageHeight >= 1060f) {
                    document.finishPage(page)
                    pageNumber++
                    pageInfo = Builder(pageWidth, 1120, pageNumber).create()
                    page = document.startPage(pageInfo)
                    canvas = page.canvas
                    canvasHeight = 50f
                }
                val decodedString: ByteArray =
                    android.util.Base64.decode(Base64, android.util.Base64.DEFAULT)
                // decodeByteArray returns null for bytes it cannot decode, which fails at this
                // non-null declaration.
                val bmp: Bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
                // The property keeps the unscaled bitmap; the local declared next shadows it, and
                // only that scaled copy is drawn.
                scaledbmp = bmp
                if (imageWidth > 0 && imageHeight > 0) {
                    val scaledbmp: Bitmap =
                        Bitmap.createScaledBitmap(bmp, imageWidth, imageHeight, false)
                    canvas.drawBitmap(scaledbmp, marginLeft.toFloat(), canvasHeight, paint)
                }
            }
            canvasHeight += lineHeight.toFloat()
        }
        // An empty textContent still gives one line (an empty string), so at least one page is
        // always finished.
        document.finishPage(page)
        val docsFolder = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
            "dms"
        )
        if (!docsFolder.exists()) {
            docsFolder.mkdirs()
        }
        val outputFile = File(docsFolder.absolutePath + "/" + documentNo + ".pdf")
        // The canonical path must stay inside docsFolder, so a documentNo holding ".." or a
        // separator is rejected before anything is written; the document is closed first so its
        // pages are released before the exception leaves.
        if (!outputFile.canonicalPath.startsWith(docsFolder.canonicalPath + File.separator)) {
            document.close()
            throw IOException("Invalid document number: $documentNo")
        }
        // A write failure is only logged; the same path is returned either way.
        try {
            FileOutputStream(docsFolder.absolutePath + "/" + documentNo + ".pdf").use { document.writeTo(it) }
        } catch (e: IOException) {
            Log.e("main", "error $e")
        }
        document.close()
        return docsFolder.absolutePath + "/" + documentNo + ".pdf"
    }
}
