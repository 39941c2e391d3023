package com.galvovio.navmobile.printer

import android.Manifest
import com.galvovio.navmobile.start.AppHarness
import com.galvovio.navmobile.start.RecordingWebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class ScratchTest {
    @Test
    fun scratch() {
        val main = AppHarness.launch()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        AppHarness.exec(main, "a", "print", """{"printerName":"OS PRINT API","textToPrint":"<p>Hi #1</p>","pageWidth":"0","pageHeight":"0","encoding":"utf-8"}""").forEach { println("EV $it") }
        Thread.sleep(1000)
        AppHarness.events().forEach { println("EV $it") }
    }
}
