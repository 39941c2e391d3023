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
}
