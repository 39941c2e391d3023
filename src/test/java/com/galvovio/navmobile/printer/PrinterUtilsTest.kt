/*
 * Checks that PrinterUtils turns text into the same bytes as the JVM's own encoders for
 * windows-1251, windows-1256, IBM863 and IBM864. The checks cover Cyrillic with digits and
 * punctuation, a modifier accent, an accented capital and Arabic signs.
 */
package com.galvovio.navmobile.printer

import org.junit.Assert.assertArrayEquals
import org.junit.Test
import java.nio.charset.Charset

class PrinterUtilsTest {
    @Test
    fun cyrillicTextBecomesCp1251BytesForThePrinter() {
        val text = "Касов бон 12,50 лв."
        assertArrayEquals(text.toByteArray(Charset.forName("windows-1251")), PrinterUtils.convertUtf8ToCp1251(text))
    }

    @Test
    fun accentsAndArabicPunctuationBecomeTheirCodePageBytes() {
        assertArrayEquals("\u02C6".toByteArray(Charset.forName("windows-1256")), PrinterUtils.convertUtf8ToCp1256("\u02C6"))
        assertArrayEquals("\u00CAtre".toByteArray(Charset.forName("IBM863")), PrinterUtils.convertUtf8ToCp863("\u00CAtre"))
        val arabic = "\u060C\u061B\u061F\u0640\u0651\u0661"
        assertArrayEquals(arabic.toByteArray(Charset.forName("IBM864")), PrinterUtils.convertUtf8ToCp864(arabic))
    }
}
