package com.galvovio.navmobile.start

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import androidx.work.WorkManager
import checkout.CheckoutServer
import com.fenlalio.mobilepaymentssdk.MyPos
import com.fenlalio.mobilepaymentssdk.PurchaseActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.KeyPairGenerator
import java.security.Permission
import java.time.Duration
import java.util.UUID
import java.util.concurrent.ExecutorService
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers

/**
 * The start (./start.sh [commands-file]): Robolectric hosts the app, the launcher activity comes up, then each
 * line `<commandId> <commandName> <argsJson>` of the file (or stdin) goes to `_appManager` as the page sends it,
 * and everything the app does in answer is printed. Asserts nothing; run through main, not as a test.
 * -Dstart.allow=true answers the app's permission requests with Allow; -Dstart.btprinter=NAME pairs a Bluetooth
 * printer of that name and prints what it receives (PRINTER, control bytes as \xNN); it answers each fiscal printer
 * request frame it receives (01 LEN SEQ CMD data 05 BCC 03) with an "OK, no data" reply. -Dstart.wifipeer=NAME puts a
 * Wi-Fi Direct peer of that name in range; it is this machine, so what `wifidi:send` sends it reaches `wifidi:receive`.
 * -Dstart.card=HOLDER,NUMBER,MM/YY,CVC runs the card checkout stand-in, sets merchant keys it trusts, and pays with that
 * card at each card form (PurchaseActivity) the app opens.
 * -Dstart.ippprinter=PORT runs an IPP printer on loopback PORT and prints each request it gets (IPP).
 * -Dstart.location=LAT,LON switches the device's GPS on with that fix. A line `wait SPAN` (e.g. `wait 15m`; ms, s, m, h)
 * passes that much time on the device's clock, running what falls due (delayed work, periodic background work). A line
 * `nfctag TEXT` holds an NFC tag with that NDEF text record to the device.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, com.galvovio.navmobile.printer.PrintService::class, StartSession.OnePrinterSocket::class, ShadowWifiP2pPeers::class])
class StartSession {

    @Test
    fun run() {
        // The app quits with System.exit (e.g. after a wipe-out): show it and stop instead of ending the host.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw AppHarness.ExitCalled(status)
        })
        try {
            session()
        } finally {
            System.setSecurityManager(null)
        }
    }

    private fun session() {
        AppHarness.allowPermissions = System.getProperty("start.allow") == "true"
        System.getProperty("start.location")?.split(",")?.let { gps(it[0].toDouble(), it[1].toDouble()) }
        // The device is on Wi-Fi (unmetered), so a full sync also fetches the large files not allowed on metered networks.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val main = AppHarness.launch()
        println("STARTED ${main.javaClass.name}")
        AppHarness.events().forEach(::println)
        val printer = System.getProperty("start.btprinter")?.let { name ->
            val adapter = BluetoothAdapter.getDefaultAdapter()
            shadowOf(adapter).setEnabled(true)
            ShadowBluetoothDevice.newInstance("00:11:22:33:44:55").also { shadowOf(it).setName(name); shadowOf(adapter).setBondedDevices(setOf(it)) }
        }
        System.getProperty("start.wifipeer")?.let { name ->
            ShadowWifiP2pPeers.peersInRange += android.net.wifi.p2p.WifiP2pDevice().apply { deviceName = name; deviceAddress = "02:00:00:00:00:01" }
        }
        val card = System.getProperty("start.card")?.split(",")
        val checkout = card?.let { CheckoutServer.start(0).also { System.setProperty("payments.checkout.url", it.url) } }
        val ippPrinter = System.getProperty("start.ippprinter")?.let { IppPrinter(it.toInt()) }
        val input = System.getProperty("start.commands")?.let { File(it).bufferedReader() } ?: System.`in`.bufferedReader()
        val waitMs = System.getProperty("start.wait", "3000").toLong()
        for (line in input.lineSequence()) {
            val parts = line.trim().split(Regex("\\s+"), 3)
            if (parts.size < 2 || parts[0].startsWith("#")) continue
            println("> ${line.trim()}")
            if (parts[0] == "wait") { passTime(parts[1]); continue }
            if (parts[0] == "nfctag") { nfcTag(line.trim().substringAfter(' ')); continue }
            val received = printer?.let(::printerInput)
            val page = AppHarness.activities.lastOrNull { it.javaClass == main.javaClass && !it.isDestroyed } ?: main
            AppHarness.exec(page, parts[0], parts[1], parts.getOrElse(2) { "{}" }, waitMs).forEach(::println)
            received?.let { Thread.sleep(300); synchronized(it) { it.toByteArray() } }?.takeIf { it.isNotEmpty() }?.let { println("PRINTER " + shown(it)) }
            ippPrinter?.requests?.run { synchronized(this) { forEach { println("IPP " + shown(it)) }; clear() } }
            if (checkout != null) AppHarness.activities.filter { it is PurchaseActivity && !it.isFinishing }.forEach { purchase ->
                // The merchant's keys (the app ships placeholders): a client key made for this run, and the stand-in's certificate.
                val clientKey = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().private
                MyPos.getInstance().init("sid", "wallet", ReflectionHelpers.getField(MyPos.getInstance(), "mCurrency"),
                    Base64.encodeToString(clientKey.encoded, Base64.NO_WRAP), checkout.certificate, true)
                println("CARD ${card.joinToString(" ")}")
                AppHarness.payByCard(purchase, page, card)
                AppHarness.events().forEach(::println)
            }
            com.galvovio.navmobile.printer.PrintService.spooled.run { forEach { println("PRINT-JOB $it") }; clear() }
            if (AppHarness.exitStatus != null) break
        }
        // What the app answers late (e.g. a wifidi:receive once the data has come).
        if (AppHarness.exitStatus == null) { Thread.sleep(500); AppHarness.events().forEach(::println) }
    }

    /** The device's GPS, switched on with the fix [lat],[lon]: it holds the fix and hands it to live requests once a second. */
    private fun gps(lat: Double, lon: Double) {
        val gps = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java))
        gps.setLocationEnabled(true)
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        fun fix() = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        gps.simulateLocation(fix())
        var last = System.currentTimeMillis()
        AppHarness.beforeIdle = {
            if (gps.getLocationRequests(LocationManager.GPS_PROVIDER).isNotEmpty() && System.currentTimeMillis() - last >= 1000) {
                last = System.currentTimeMillis(); gps.simulateLocation(fix())
            }
        }
    }

    /** Passes [span] (e.g. 15m) on the device's clock, running what falls due, then waits for the background work that started. */
    private fun passTime(span: String) {
        val (n, unit) = Regex("(\\d+)(ms|s|m|h)").matchEntire(span)!!.destructured
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(n.toLong() * mapOf("ms" to 1L, "s" to 1000L, "m" to 60000L, "h" to 3600000L)[unit]!!))
        val work = ReflectionHelpers.getField<ExecutorService>(WorkManager.getInstance(RuntimeEnvironment.getApplication()), "executor").submit {}
        while (!work.isDone) { AppHarness.events().forEach(::println); Thread.sleep(10) }
        AppHarness.events().forEach(::println)
    }

    /** As Android does with a tag read: an NDEF_DISCOVERED intent to the activity whose filter takes it (on top: onNewIntent). */
    private fun nfcTag(text: String) {
        val message = NdefMessage(NdefRecord.createTextRecord("en", text))
        val tag = Tag.createMockTag(byteArrayOf(4, 0x1A), intArrayOf(TagTechnology.NDEF), arrayOf(Bundle().apply { putParcelable(Ndef.EXTRA_NDEF_MSG, message) }), 0)
        val intent = Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain")
            .putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(message))
        val target = RuntimeEnvironment.getApplication().packageManager.queryIntentActivities(intent, 0).firstOrNull()?.activityInfo?.name
        val activity = AppHarness.activities.lastOrNull { it.javaClass.name == target && !it.isDestroyed }
            ?: return println("NFC no activity takes the tag")
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(activity, intent)
        repeat(50) { AppHarness.events().forEach(::println); Thread.sleep(20) } // the app reads the tag on a background thread
    }

    private fun shown(bytes: ByteArray) =
        bytes.joinToString("") { b -> (b.toInt() and 0xFF).let { if (it < 0x20 || it == 0x7F) "\\x%02X".format(it) else it.toChar().toString() } }

    /** The bytes the Bluetooth printer receives during the next command (a new RFCOMM socket, read on a side thread). */
    private fun printerInput(device: BluetoothDevice): ByteArrayOutputStream {
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice::class.java, "bluetoothSocket", null)
        val socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")))
        val out = ByteArrayOutputStream()
        val frame = ByteArrayOutputStream()
        Thread { runCatching { while (true) { val b = socket.outputStreamSink.read(); if (b < 0) break; synchronized(out) { out.write(b) }
            if (b == 1 || frame.size() > 0xFF) frame.reset() // a frame is at most 0xFF - 0x20 + 6 bytes (LEN is one byte)
            frame.write(b)
            val f = if (b == 3) frame.toByteArray() else continue
            if (f[0].toInt() == 1 && f.size > 4 && f.size == f[1] - 0x20 + 6) { // a whole request frame: reply 01 LEN SEQ CMD 04 status(6) 05 BCC(4) 03
                val body = byteArrayOf(0x2B, f[2], f[3], 4, *ByteArray(6) { 0x80.toByte() }, 5)
                val sum = body.sumOf { it.toInt() and 0xFF }
                socket.inputStreamFeeder.write(byteArrayOf(1, *body, *ByteArray(4) { (0x30 + (sum shr (12 - 4 * it) and 0x0F)).toByte() }, 3))
            } } } }.apply { isDaemon = true }.start()
        return out
    }

    /** The printer is one device: its insecure RFCOMM socket is the same socket as its secure one. */
    @Implements(BluetoothDevice::class)
    class OnePrinterSocket : ShadowBluetoothDevice() {
        @Implementation
        protected fun createInsecureRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket = createRfcommSocketToServiceRecord(uuid)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            args.firstOrNull()?.let { System.setProperty("start.commands", File(it).absolutePath) }
            val result = JUnitCore().run(StartSession::class.java)
            result.failures.forEach { println("START FAILED: ${it.trace}") }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
