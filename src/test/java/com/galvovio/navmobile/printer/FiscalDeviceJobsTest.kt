/*
 * Each test sends fiscal printer, Zebra or Wi-Fi Direct commands through the plugin harness, then
 * checks the answer string and what the device received. A Bluetooth device named PRN1 is bonded
 * before every test. Printer replies are queued on the shadow socket's input feeder, and the bytes
 * the app wrote are read back from its output sink. The shadow device caches one socket, so its
 * static field is reset before each new connection. Device support is switched on by boolean
 * default preferences that enable() writes.
 */
package com.galvovio.navmobile.printer

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.net.wifi.p2p.WifiP2pDevice
import android.preference.PreferenceManager
import com.galvovio.navmobile.R
import com.galvovio.navmobile.jsCommandPlugins.PluginTestSupport
import com.galvovio.navmobile.start.ShadowWifiP2pPeers
import com.galvovio.navmobile.synergysy46.BluetoothCommunicationParams
import com.galvovio.navmobile.tremolfiscalprinter.TremolZFP.FP
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers

/** Fiscal device (SY46, N18, MW), Tremol, Zebra and Wi-Fi Direct jobs as the page sends them. */
@RunWith(RobolectricTestRunner::class)
class FiscalDeviceJobsTest : PluginTestSupport() {
    /**
     * One device with a fixed address serves every test; commands find it by the name PRN1, and
     * NOPRN matches no bonded device.
     */
    private val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")

    @Before
    fun bondPrinter() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        shadowOf(device).setName("PRN1")
        shadowOf(adapter).setBondedDevices(setOf(device))
    }

    /**
     * commit writes the flag synchronously, so it is stored before the next command reads it; on
     * false turns a feature off.
     */
    private fun enable(feature: String, on: Boolean = true) = PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(feature, on).commit()

    /**
     * Builds one reply frame: 1, 0x30, 0x20, the command number, the data bytes, 4, six 0x80
     * bytes, 5, four 0x30 bytes and 3. reply(69) with no data is 17 bytes, and index 5 is then the
     * first 0x80 byte.
     */
    private fun reply(cmd: Int, data: String = "") = byteArrayOf(1, 0x30, 0x20, cmd.toByte()) + data.toByteArray() + byteArrayOf(4) + ByteArray(6) { 0x80.toByte() } + byteArrayOf(5, 0x30, 0x30, 0x30, 0x30, 3)

    @Test
    fun sy46ZReportThroughTheGenericFiscalDevice() {
        val zReport = """{"printerName":"PRN1","printData":{"clearRegisters":true}}"""
        // Before initFiscalPrinter selects a device the Z report is refused as not initialised;
        // after it, it is refused until the Synergy SY46 preference is on.
        assertEquals("err:" + app.getString(R.string.err_msg_command_not_initialised, "SY46 fiscalDevice"), exec("fiscalDevicePrintZReport", zReport))
        assertEquals("ok:undefined", exec("initFiscalPrinter", """{"printData":{"country":"RS","brand":"Synergy","model":"SY46","type":"SY46"}}"""))
        assertTrue(exec("fiscalDevicePrintZReport", zReport).startsWith("err:" + app.getString(R.string.err_msg_dynamic_feature_missing)))
        enable("Synergy_SY46_PrinterSupport")
        // Clearing the shared socket makes the next command open a new connection.
        BluetoothCommunicationParams.socket = null
        // An unknown printer name is answered with an error that quotes the name.
        assertEquals("err:Printer with name NOPRN can not be found!", exec("fiscalDevicePrintZReport", zReport.replace("PRN1", "NOPRN")))
        // The printer answers once the app has connected.
        Thread {
            // The socket only exists once the app has connected, so the feeder thread waits for
            // the connected flag. It then queues reply(69) and closes the input so the app's read
            // reaches an end.
            while (!BluetoothCommunicationParams.connected) Thread.sleep(10)
            shadowOf(BluetoothCommunicationParams.socket).inputStreamFeeder.apply { write(reply(69)); close() }
        }.start()
        // exec returns only once the reply has been read, which the background thread supplies.
        assertEquals("ok:{\"success\":true}", exec("fiscalDevicePrintZReport", zReport))
        val sink = shadowOf(BluetoothCommunicationParams.socket).outputStreamSink
        val sent = ByteArray(sink.available()).also { sink.read(it) }
        // The 11-byte Z report frame the app wrote, with command 69 in the fourth place.
        assertArrayEquals(byteArrayOf(1, 0x25, 0x20, 69, 0x30, 5, 0x30, 0x30, 0x3B, 0x3F, 3), sent)
        // Reading device data is not implemented for SY46 and answers with that message.
        assertEquals("err:GetFiscalPrinterDeviceData Not Implemented", exec("fiscalDeviceGetData", zReport))
        // a printer that does not answer times out
        BluetoothCommunicationParams.socket = null
        // Resetting the shadow's cached socket too leaves the next connection with no queued
        // reply, so the date and time query fails with the retrieval error.
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice::class.java, "bluetoothSocket", null)
        assertEquals("err:Error when retrieving printer date and time. ", exec("fiscalDeviceGetDateTime", zReport))
    }

    @Test
    fun n18AndMwDeviceDataFromTheirQueries() {
        enable("MirivoFMP10_BG_N18_PrinterSupport")
        enable("MirivoFMP350_MW_PrinterSupport")
        val args = """{"printerName":"PRN1","printData":{}}"""
        // N18 and MW differ in the command number of their date query, 86 and 62. Each pass primes
        // a new socket with the date, document number and device data replies.
        for ((type, date) in listOf("N18" to 86, "MW" to 62)) {
            ReflectionHelpers.setStaticField(ShadowBluetoothDevice::class.java, "bluetoothSocket", null) // a new socket for each connection
            // Creating the socket here makes the shadow device cache it, so the replies are queued
            // on the socket the app gets when it connects.
            shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")))
                .inputStreamFeeder.write(reply(date, "17-12-25 10:15") + reply(113, "42") + reply(90, "DT1,FM2"))
            assertEquals("ok:undefined", exec("initFiscalPrinter", """{"printData":{"country":"BG","brand":"Datecs","model":"M","type":"$type"}}"""))
            // Reply data map to answer fields: command 113 gives documentNumber 42. The data
            // DT1,FM2 from command 90 give deviceSerialNumber DT1 and fiscalMemory FM2.
            assertEquals("""ok:{"documentDate":"17-12-25 10:15","documentNumber":"42","fiscalMemory":"FM2","deviceSerialNumber":"DT1","success":true}""", exec("fiscalDeviceGetData", args))
        }
    }

    @Test
    fun tremolNonFiscalInvoiceAndMissingModule() {
        // Without the TremolFiscalPrinter preference the report is refused with the Tremol
        // missing-module message.
        assertEquals("err:" + app.getString(R.string.err_msg_tremol_dynamic_feature_missing), exec("printReportTremol", "{}"))
        enable("TremolFiscalPrinter")
        // FP.journal records the calls made on the Tremol printer object; clearing it keeps
        // earlier tests' calls out of the comparison.
        FP.journal.clear()
        assertEquals("ok:undefined", exec("printNonFiscalInvoiceTremol", """{"printerName":"COM1","printCopy":true,"items":[{"text":"Hi"}]}"""))
        // printCopy true adds PrintLastReceiptDuplicate after the receipt is closed.
        assertEquals(listOf("OpenNonFiscalReceipt(1, 0000)", "PrintText(Hi)", "CloseNonFiscalReceipt()", "PrintLastReceiptDuplicate()"), FP.journal)
    }

    @Test
    fun mwReceiptFailuresReachThePageAndTheTotalIsExact() {
        enable("MirivoFMP350_MW_PrinterSupport")
        // Joins the given replies into one byte stream on a new socket, in order, and returns the
        // socket shadow so its output can be read.
        fun printerAnswers(vararg replies: ByteArray) = shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")))
            .also { it.inputStreamFeeder.write(replies.reduce(ByteArray::plus)) }
        // Reply 49 with the byte at index 5 raised from 0x80 to 0x81, which the error message
        // reports as status 129.
        val rejected = reply(49).also { it[5] = 0x81.toByte() }
        val receipt = """{"printerName":"PRN1","printData":{"type":"MW","totalWithVAT":"0.30","items":[{"Name":"Pen","Qty":"3","UnitPrice":"0.10","TaxGroup":"B"}]}}"""
        assertEquals("ok:undefined", exec("initFiscalPrinter", """{"printData":{"country":"MW","brand":"Datecs","model":"FMP350","type":"MW"}}"""))
        // Both receipt commands stop at the rejected command 49 and hand the printer's command
        // number and status to the page.
        for (command in listOf("fiscalDevicePrintReceipt", "printFiscalReceiptMirivo")) {
            ReflectionHelpers.setStaticField(ShadowBluetoothDevice::class.java, "bluetoothSocket", null) // a new socket for each connection
            printerAnswers(reply(48), rejected, reply(60))
            assertEquals("err:Command 49 rejected by the fiscal printer (status 129)", exec(command, receipt))
        }
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice::class.java, "bluetoothSocket", null)
        val sink = printerAnswers(reply(48), reply(49), reply(53), reply(56)).outputStreamSink
        assertEquals("ok:undefined", exec("printFiscalReceiptMirivo", receipt))
        val sent = String(ByteArray(sink.available()).also { sink.read(it) }, Charsets.ISO_8859_1)
        assertTrue(sent, sent.contains("5P,0.3\u0005"))
        // a 10 % discount is taken off the payment too
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice::class.java, "bluetoothSocket", null)
        val discounted = printerAnswers(reply(48), reply(49), reply(53), reply(56)).outputStreamSink
        // A 10 percent discount on 0.30 leaves 0.27, and that is the amount sent as payment.
        assertEquals("ok:undefined", exec("printFiscalReceiptMirivo", receipt.replace("\"TaxGroup\"", "\"DiscountPercent\":\"10\",\"TaxGroup\"")))
        assertTrue(String(ByteArray(discounted.available()).also { discounted.read(it) }, Charsets.ISO_8859_1).contains("5P,0.27\u0005"))
        // a large total is sent as a plain number
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice::class.java, "bluetoothSocket", null)
        val large = printerAnswers(reply(48), reply(49), reply(53), reply(56)).outputStreamSink
        // A unit price of 5000000.00 times 3 gives 15000000.0, which must appear in plain digits
        // rather than Java's exponent form 1.5E7.
        assertEquals("ok:undefined", exec("printFiscalReceiptMirivo", receipt.replace("0.10", "5000000.00")))
        assertTrue(String(ByteArray(large.available()).also { large.read(it) }, Charsets.ISO_8859_1).contains("5P,15000000.0\u0005"))
        // date and time reach the clock apart
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice::class.java, "bluetoothSocket", null)
        val clock = printerAnswers(reply(61)).outputStreamSink
        // The separate date and time fields arrive at the printer as the one text 17-12-25
        // 10:15:00.
        assertEquals("ok:undefined", exec("setPrinterDateAndTimeMirivo", """{"printerName":"PRN1","printData":{"type":"MW","date":"17-12-25","time":"10:15:00"}}"""))
        assertTrue(String(ByteArray(clock.available()).also { clock.read(it) }).contains("17-12-25 10:15:00"))
        // the MW module prints no copies: the last receipt is not cancelled instead
        assertEquals("err:Not Implemented", exec("printDuplicateFiscalReceiptMirivo", receipt))
    }

    @Test
    fun tremolInvoiceFlagsAndReportErrors() {
        enable("TremolFiscalPrinter")
        FP.journal.clear()
        // The printVAT and printDetailedReceipt flags surface as arguments of the first journal
        // call, OpenReceipt.
        assertEquals("ok:undefined", exec("printFiscalInvoiceTremol", """{"printerName":"COM1","printVAT":true,"printDetailedReceipt":false,"printCopy":false,"amountCash":2,"amountMpesa":0,"items":[{"name":"Tea","quantity":1,"price":2}]}"""))
        // The receipt is awaited by polling for CloseReceipt up to 500 times at 10 ms, about five
        // seconds, before the journal is checked.
        repeat(500) { if (!FP.journal.contains("CloseReceipt()")) Thread.sleep(10) }
        assertEquals("OpenReceipt(1, 0000, Brief, Yes, Step_by_step_printing)", FP.journal[0])
        // A report request without printerName fails with the missing-key error.
        assertEquals("err:No value for printerName", exec("printZReportTremol", """{"type":"Z","printDetailedReport":false}"""))
    }

    @Test
    fun zebraListsThePrinterFiles() {
        val socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")))
        // The queued listing names two files, and only the one whose extension is GRF is answered.
        socket.inputStreamFeeder.write("- DIR R:*.*\r\n* R:LOGO.GRF 1234\r\n* E:FORMAT.ZPL 10\r\n".toByteArray())
        assertEquals("ok:['R:LOGO.GRF']", exec("getPrinterFilesZebra", """{"printerName":"PRN1","extension":"GRF"}"""))
        val sink = socket.outputStreamSink
        // The app asked for the file list with one ZPL command line ending in CR LF.
        assertEquals("^XA^HW*:*.*^XZ\r\n", String(ByteArray(sink.available()).also { sink.read(it) }))
    }

    @Test
    @Config(shadows = [ShadowWifiP2pPeers::class])
    fun wifiDirectPeersAndDataTransfer() {
        // Peer queries fail until wifidi:start has activated the receiver; the shadow supplies the
        // peer list.
        assertTrue(exec("wifidi:getdiscoveredpeers").startsWith("err:WiFi Receiver is not activated."))
        assertEquals("ok:undefined", exec("wifidi:start"))
        ShadowWifiP2pPeers.peersInRange += WifiP2pDevice().apply { deviceName = "Peer1"; deviceAddress = "aa:bb:cc:dd:ee:ff" }
        // Discovery needs the fine location permission before Peer1 is listed by name.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals("ok:undefined", exec("wifidi:startdiscoverpeers"))
        assertTrue(exec("wifidi:getdiscoveredpeers").contains("\"name\":\"Peer1\""))
        // A device name not among the peers fails with this message.
        assertEquals("err:Peer Device  Peer2  can be found (2)!", exec("wifidi:send", """{"deviceName":"Peer2","data":"Hello peer"}"""))
        // The peer is this machine: the data sent reaches its own wifidi:receive.
        send("r1", "wifidi:receive")
        // True once a thread is blocked in ServerSocket.accept, which shows the receiver is
        // listening before the data is sent; the wait is capped at 500 tries of 10 ms.
        val waiting = { Thread.getAllStackTraces().values.any { t -> t.any { it.className == "java.net.ServerSocket" && it.methodName == "accept" } } }
        repeat(500) { if (!waiting()) Thread.sleep(10) }
        assertEquals("ok:undefined", exec("wifidi:send", """{"deviceName":"Peer1","data":"Hello peer"}"""))
        // The received data come back wrapped with data type 0, the user and the app code SLA.
        assertEquals("""ok:{"dataType":"0","user":"user1","appCode":"SLA","data":"Hello peer"}""", await("r1"))
        assertEquals("ok:undefined", exec("wifidi:stop"))
    }
}
