// Stands in for the native PDF renderer behind android.graphics.pdf.PdfDocument (Robolectric has none): blank pages of the documents' sizes.
package com.galvovio.navmobile.start;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Robolectric shadow that replaces PdfDocument's native calls; the page size is never kept at page
 * start but read back from the real document's PageInfo list when the file is written.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    /**
     * The shadowed PdfDocument, through which nativeWriteTo reads the finished pages.
     */
    @RealObject private PdfDocument realDocument;

    @Implementation
    protected long nativeCreateDocument() {
        // The document handle; none of the shadowed methods here reads it.
        return 1;
    }

    /** The page's canvas: a canvas without a bitmap, which draws nothing. */
    @Implementation
    protected static long nativeStartPage(long nativeDocument, int pageWidth, int pageHeight,
            int contentLeft, int contentTop, int contentRight, int contentBottom) {
        // Page size and content rectangle are ignored here; nInitRaster with bitmap handle 0 gives
        // the native canvas the page draws on.
        return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster", ClassParameter.from(long.class, 0L));
    }

    /** A PDF 1.4 file with one blank page per finished page, of that page's size (in points). */
    @Implementation
    protected void nativeWriteTo(long nativeDocument, OutputStream out, byte[] chunk) throws IOException {
        List<PdfDocument.PageInfo> pages = realDocument.getPages();
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        // Byte positions of objects 1 (catalog), 2 (page tree) and 3 onward (one per page), so
        // pages.size() + 2 slots.
        int[] offsets = new int[pages.size() + 2];
        StringBuilder kids = new StringBuilder();
        // Page objects are numbered from 3, so two pages give the kids list "3 0 R 4 0 R ".
        for (int i = 0; i < pages.size(); i++) kids.append(i + 3).append(" 0 R ");
        // StringBuilder length equals the byte offset because every character is ASCII and the
        // file is written as US-ASCII.
        offsets[0] = pdf.length();
        pdf.append("1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
        offsets[1] = pdf.length();
        pdf.append("2 0 obj\n<< /Type /Pages /Kids [ ").append(kids).append("] /Count ").append(pages.size()).append(" >>\nendobj\n");
        for (int i = 0; i < pages.size(); i++) {
            offsets[i + 2] = pdf.length();
            pdf.append(i + 3).append(" 0 obj\n<< /Type /Page /Parent 2 0 R /Resources << >> /MediaBox [0 0 ")
                    .append(pages.get(i).getPageWidth()).append(' ').append(pages.get(i).getPageHeight())
                    .append("] >>\nendobj\n");
        }
        int xref = pdf.length();
        // Entry 0 is the free-list head, hence one more than offsets: two pages give offsets of
        // length 4 and an "xref 0 5" section.
        pdf.append("xref\n0 ").append(offsets.length + 1).append("\n0000000000 65535 f \n");
        // Each entry is a 10-digit zero-padded offset, generation 00000 and "n", 20 bytes with the
        // trailing space and newline.
        for (int offset : offsets) pdf.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(offsets.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        out.write(pdf.toString().getBytes(StandardCharsets.US_ASCII));
    }
}
