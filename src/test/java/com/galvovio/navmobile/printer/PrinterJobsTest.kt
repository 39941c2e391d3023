/*
 * Runs the page's printing commands through exec against a shadowed, bonded Bluetooth printer
 * named PRN1, and checks the exact bytes its socket received; it also checks the system print
 * spooler and an IPP printer. bondPrinter sets up the device before each test. A test calls
 * printerInput before exec, so a reader thread drains the socket while the job writes, and
 * received then takes a snapshot. Model paths guarded by a feature preference run only after
 * enable sets it. Fiscal tests queue reply frames on the socket's input first.
 */
package com.galvovio.navmobile.printer

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.graphics.Bitmap
import android.graphics.Color
import android.preference.PreferenceManager
import android.util.Base64
import com.galvovio.navmobile.R
import com.galvovio.navmobile.activities.PrintActivity
import com.galvovio.navmobile.jsCommandPlugins.PluginTestSupport
import com.galvovio.navmobile.start.IppPrinter
import java.io.ByteArrayOutputStream
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers

/** Printing jobs sent as the page sends them, to a bonded Bluetooth printer whose socket output is read back. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PrintingWebView::class, PrintService::class])
class PrinterJobsTest : PluginTestSupport() {
    private lateinit var device: BluetoothDevice
    /**
     * A getter that asks the device for an RFCOMM socket with the standard serial-port UUID. Tests
     * null the shadow's static bluetoothSocket field to get a fresh socket, so between resets this
     * returns the socket the job writes to.
     */
    private val socket get() = shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")))
    /**
     * Two lines joined by an escaped newline, with zero page sizes and utf-8. Other tests reuse
     * this payload and change the name, encoding or protocol by string replace.
     */
    private val text = """{"printerName":"PRN1","textToPrint":"Hello\nWorld","pageWidth":"0","pageHeight":"0","encoding":"utf-8"}"""

    @Before
    fun bondPrinter() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(device).setName("PRN1")
        // PRN1 is the only bonded device, so it is the one name the commands find and getbtdevices
        // lists.
        shadowOf(adapter).setBondedDevices(setOf(device))
    }

    /** Everything the printer received, read on a side thread so a full pipe never stalls the job. */
    private fun printerInput(): ByteArrayOutputStream {
        val sink = socket.outputStreamSink
        val out = ByteArrayOutputStream()
        // Reads byte by byte until end of stream, and runCatching ends the thread quietly if the
        // read throws. As a daemon thread it never keeps the JVM alive. Writes lock on out, the
        // same lock received takes.
        Thread { runCatching { while (true) { val b = sink.read(); if (b < 0) break; synchronized(out) { out.write(b) } } } }.apply { isDaemon = true }.start()
        return out
    }

    /**
     * Waits 300 ms for the written bytes to arrive, then copies them under the lock. Bytes that
     * arrive later are left out of the result.
     */
    private fun received(out: ByteArrayOutputStream): ByteArray { Thread.sleep(300); return synchronized(out) { out.toByteArray() } }

    /**
     * commit writes synchronously, so the flag is set before the next exec reads it.
     */
    private fun enable(feature: String) = PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(feature, true).commit()

    /**
     * Base64.NO_WRAP keeps line breaks out of the text, so it can sit inside a JSON string. The
     * default 8 gives the single band that mip480Band expects.
     */
    private fun png(size: Int = 8): String {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
    }

    /** A fiscal printer reply frame: SOH LEN SEQ CMD data 04 status(6) 05 BCC(4) 03. */
    private fun reply(cmd: Int, data: String = "") =
        byteArrayOf(1, 0x30, 0x20, cmd.toByte()) + data.toByteArray() + byteArrayOf(4) + ByteArray(6) { 0x80.toByte() } + byteArrayOf(5, 0x30, 0x30, 0x30, 0x30, 3)

    private val mip480 get() = """{"printerName":"PRN1","data":{"printerModel":"MIP480","command":":27:64","commandData":"${png()}","options":{"lineTimeout":0,"imageTimeout":0}}}"""
    /**
     * ESC * with mode 0x21 and width 8 low, 0 high, so 8 columns of three bytes follow. A black
     * 8-pixel column fills only the first byte. That gives 5 + 24 + 5 = 34 bytes in all.
     */
    private val mip480Band = byteArrayOf(0x1B, 0x2A, 0x21, 8, 0) + (1..8).flatMap { listOf(0xFF.toByte(), 0, 0) } + byteArrayOf(0x1B, 0x2B, 0x32, 0x0A, 4)

    @Test
    fun printImageSendsEscPosBandsByteForByte() {
        val out = printerInput()
        assertEquals("ok:{}", exec("printImage", mip480))
        assertArrayEquals(byteArrayOf(27, 64) + mip480Band, received(out)) // the page's command, ESC @, goes first
    }

    @Test
    fun printImageAfterDisconnectConnectsAgain() {
        // Auto-disconnect is off, so the link stays open until printerDisconnect closes it.
        assertEquals("ok:true", exec("printerConnect", """{"printerName":"PRN1","printData":{"enableAutoDisconnect":false}}"""))
        assertEquals("ok:true", exec("printerDisconnect"))
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice::class.java, "bluetoothSocket", null) // a new socket, as a device gives
        val out = printerInput()
        // The job must open a new connection itself after the disconnect, and it still sends the
        // same bytes.
        assertEquals("ok:{}", exec("printImage", mip480))
        assertArrayEquals(byteArrayOf(27, 64) + mip480Band, received(out)) // the page's command, ESC @, goes first
    }

    @Test
    fun apex3SendsEachImageAsBitMappedGraphics() {
        enable("DataMaxPrinterSupport")
        val out = printerInput()
        val images = """[{"content":"${png()}","imageType":"base64"},{"content":"${png(16)}","imageType":"base64"}]"""
        val args = """{"printerName":"PRN1","data":{"printerModel":"Apex3","command":"","commandData":"","printOptions":{"printTimeout":0,"sendImageTimeout":0,"images":$images}}}"""
        assertEquals("ok:{}", exec("printImage", args))
        // ESC V n1 n2, then n1 * 256 + n2 dotlines of 72 bytes (576 dots), a 1 bit for each black pixel
        fun graphics(size: Int) = byteArrayOf(0x1B, 0x56, 0, size.toByte()) + (1..size).flatMap { ByteArray(size / 8) { -1 }.toList() + ByteArray(72 - size / 8).toList() }
        // graphics(16) is 4 header bytes plus 16 rows of 2 bytes 0xFF and 70 zero bytes, 1156
        // bytes in all. The 8-pixel image goes first.
        assertArrayEquals(graphics(8) + graphics(16), received(out))
        assertEquals("err:Printer with name NOPE can not be found!", exec("printImage", args.replace("PRN1", "NOPE")))
    }

    @Test
    fun printSendsEachLineWithCrLf() {
        val out = printerInput()
        assertEquals("ok:{}", exec("print", text))
        // Every line ends in CR LF, the last one too, although the payload holds only one LF.
        assertEquals("Hello\r\nWorld\r\n", String(received(out)))
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice::class.java, "bluetoothSocket", null) // a new socket, as a device gives
        val ascii = printerInput()
        assertEquals("ok:{}", exec("print", text.replace("utf-8", "ascii")))
        assertEquals("Hello\r\nWorld\r\n", String(received(ascii)))
    }

    @Test
    fun checkPrinterConnectionConnectAndDeviceList() {
        assertEquals("ok:true", exec("checkPrinterConnection", """{"printerName":"PRN1"}"""))
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice::class.java, "bluetoothSocket", null) // a new socket, as a device gives
        assertEquals("ok:true", exec("printerConnect", """{"printerName":"PRN1","printData":{"enableAutoDisconnect":false}}"""))
        assertEquals("ok:true", exec("printerDisconnect"))
        // The device list comes back as a JavaScript literal with single-quoted values.
        assertEquals("ok:[{name:'PRN1'}]", exec("getbtdevices"))
    }

    @Test
    fun missingPrinterOrRefusedPermissionIsAnError() {
        assertEquals("err:Printer with name NOPE can not be found!", exec("print", text.replace("PRN1", "NOPE")))
        assertEquals("err:Printer with name NOPE can not be found!", exec("checkPrinterConnection", """{"printerName":"NOPE"}"""))
        // An unknown name makes printerConnect answer ok:false, not an error.
        assertEquals("ok:false", exec("printerConnect", """{"printerName":"NOPE","printData":{}}"""))
        assertTrue(exec("printImage", mip480.replace(png(), "AAAA")).startsWith("err:")) // not an image
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        assertEquals("err:Bluetooth permissions are not granted!", exec("print", text))
        // The two refusals are worded differently: only print's message ends with an exclamation
        // mark.
        assertEquals("err:Bluetooth permissions are not granted", exec("getbtdevices"))
    }

    @Test
    fun osPrintApiAndPrintServiceSpoolTheHtml() {
        // spooled is shared state on PrintService, so it is emptied before both jobs append to it.
        PrintService.spooled.clear()
        assertEquals("ok:{}", exec("print", text.replace("PRN1", "OS PRINT API")))
        exec("printService", """{"textToPrint":"<p>Hi</p>"}""", waitMs = 100)
        // printService starts PrintActivity for a result. Building that activity from its intent
        // runs the second spool.
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(PrintActivity::class.java.name, intent.component!!.className)
        Robolectric.buildActivity(PrintActivity::class.java, intent).setup()
        // The order is fixed: the print job comes first, then the printService HTML, which is
        // unchanged.
        assertEquals(listOf("Dynamics Mobile: %PDF-1.4\n%Hello\nWorld\n%%EOF\n", "Dynamics Mobile: %PDF-1.4\n%<p>Hi</p>\n%%EOF\n"), PrintService.spooled)
    }

    @Test
    fun ippPrintSendsThePdfToTheIppPrinter() {
        val printer = IppPrinter(0)
        // drop(1) removes the opening brace of text, so protocol and uri join its fields in one
        // object.
        val args = """{"protocol":"IPP","uri":"127.0.0.1:${printer.port}/ipp/print",""" + text.drop(1)
        assertEquals("ok:{}", exec("print", args, waitMs = 10000))
        printer.stop()
        val requests = printer.requests
        // Byte 3 of an IPP request is the low byte of its operation id: first
        // Get-Printer-Attributes (0x0B), then Print-Job (0x02).
        assertEquals(listOf(0x0B, 0x02), requests.map { it[3].toInt() })
        val printJob = String(requests[1], Charsets.ISO_8859_1)
        assertTrue(printJob, printJob.contains("print.pdf") && printJob.contains("monochrome") && printJob.endsWith("%PDF-1.4\n%Hello\nWorld\n%%EOF\n"))
    }

    @Test
    fun alpha3rPrintsTsplAndApex3NeedsItsModule() {
        enable("TSC_Aplha3R_PrinterSupport")
        val out = printerInput()
        val args = """{"printerName":"PRN1","data":{"printerModel":"Alpha-3R","command":"","commandData":"AB","printOptions":{"printTimeout":0,"rowHeight":10}}}"""
        assertEquals("ok:{}", exec("printImage", args))
        val tspl = String(received(out), Charsets.ISO_8859_1)
        // The TSPL commands are CLS, one BITMAP at 0,0 that is 72 bytes wide, and PRINT of one
        // copy, each ending in CR LF.
        assertTrue(tspl, tspl.startsWith("CLS\r\nBITMAP 0,0,72,") && tspl.endsWith("\r\nPRINT 1,1\r\n"))
        // Only the TSC flag is on, so Apex3 fails for its missing module.
        assertEquals("err:" + app.getString(R.string.err_msg_datamax_dynamic_feature_missing), exec("printImage", args.replace("Alpha-3R", "Apex3")))
    }

    @Test
    fun dmAdvancedPrintSendsTextAndBarcode() {
        assertEquals("err:" + app.getString(R.string.err_msg_mirivo_dpp250_dynamic_feature_missing), exec("dmAdvancedPrint", """{"type":"DPP250"}"""))
        enable("MirivoDPP250_PrinterSupport")
        val out = printerInput()
        val args = """{"type":"DPP250","printerName":"PRN1","options":{"textContent":"Hi &amp; bye","barcode":{"type":"EAN_8","content":"1234567","align":"center"}}}"""
        assertEquals("ok:{}", exec("dmAdvancedPrint", args))
        val sent = String(received(out), Charsets.ISO_8859_1)
        // The text's &amp; arrives as &. The barcode is sent as GS k with type byte 0x44 and
        // length 7, then the digits and two line feeds.
        assertTrue(sent, sent.contains("Hi & bye") && sent.endsWith("\u001Dk\u0044\u00071234567\n\n"))
    }

    @Test
    fun printLabelMirivoPrintsTheLabel() {
        enable("DatecsDPP255PrinterSupport")
        val out = printerInput()
        assertEquals("ok:undefined", exec("printLabelMirivo", """{"printerName":"PRN1","options":{"textContent":"Label 1"}}"""))
        val sent = String(received(out), Charsets.ISO_8859_1)
        assertTrue(sent, sent.contains("Label 1") && sent.endsWith("\u001D\u000C"))
    }

    @Test
    fun mirivoN18ZReportFrames() {
        val args = """{"printerName":"PRN1","printData":{"type":"N18","clearRegisters":true}}"""
        assertEquals("err:" + app.getString(R.string.err_msg_mirivo_fmp10_n18_dynamic_feature_missing), exec("printZReportMirivo", args))
        enable("MirivoFMP10_BG_N18_PrinterSupport")
        // The replies are queued before the job: one for 62 carrying a date and time, then one for
        // 69.
        socket.inputStreamFeeder.write(reply(62, "17-12-25 10:15:30") + reply(69))
        val out = printerInput()
        assertEquals("ok:undefined", exec("printZReportMirivo", args))
        // The 62 frame has no data, LEN 0x24 and SEQ 0x20. The 69 frame carries one data byte,
        // 0x30, so LEN is 0x25, and SEQ rises to 0x21.
        val frames = byteArrayOf(1, 0x24, 0x20, 62, 5, 0x30, 0x30, 0x38, 0x37, 3) + byteArrayOf(1, 0x25, 0x21, 69, 0x30, 5, 0x30, 0x30, 0x3C, 0x30, 3)
        assertArrayEquals(frames, received(out))
    }

    @Test
    fun mirivoN18CheckForPrinterErrorAnswersTheStatusText() {
        enable("MirivoFMP10_BG_N18_PrinterSupport")
        socket.inputStreamFeeder.write(reply(32, "Paper out,12,48"))
        val out = printerInput()
        val args = """{"printerName":"PRN1","printData":{"type":"N18"}}"""
        // The reply's comma-separated fields come back joined by <#NL> and labelled error code and
        // command.
        assertEquals("ok:'Paper out<#NL>error code: 12<#NL>command: 48'", exec("checkForPrinterErrorMirivo", args))
        // the status request: 01 LEN SEQ 32 "Clear" 05 BCC 03
        assertEquals("\u0001)  Clear\u00050255\u0003", String(received(out), Charsets.ISO_8859_1))
    }

    @Test
    fun mirivoMwZReportNeedsTheModule() {
        val args = """{"printerName":"PRN1","printData":{"type":"MW","clearRegisters":false}}"""
        assertEquals("err:" + app.getString(R.string.err_msg_mirivo_fmp350_mw_dynamic_feature_missing), exec("printZReportMirivo", args))
        enable("MirivoFMP350_MW_PrinterSupport")
        socket.inputStreamFeeder.write(reply(62) + reply(69))
        val out = printerInput()
        assertEquals("ok:undefined", exec("printZReportMirivo", args))
        // Only part of the MW output is checked: the data E2,, followed by 05.
        assertTrue(String(received(out), Charsets.ISO_8859_1).contains("E2,,\u0005"))
    }
}
