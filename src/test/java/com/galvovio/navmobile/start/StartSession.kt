package com.galvovio.navmobile.start

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.Permission
import java.util.UUID
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers

/**
 * The start (./start.sh [commands-file]): Robolectric hosts the app, the launcher activity comes up, then each
 * line `<commandId> <commandName> <argsJson>` of the file (or stdin) goes to `_appManager` as the page sends it,
 * and everything the app does in answer is printed. Asserts nothing; run through main, not as a test.
 * -Dstart.allow=true answers the app's permission requests with Allow; -Dstart.btprinter=NAME pairs a Bluetooth
 * printer of that name and prints what it receives (PRINTER, control bytes as \xNN); it answers each fiscal printer
 * request frame it receives (01 LEN SEQ CMD data 05 BCC 03) with an "OK, no data" reply.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, com.galvovio.navmobile.printer.PrintService::class, StartSession.OnePrinterSocket::class])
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
        val main = AppHarness.launch()
        println("STARTED ${main.javaClass.name}")
        AppHarness.events().forEach(::println)
        val printer = System.getProperty("start.btprinter")?.let { name ->
            val adapter = BluetoothAdapter.getDefaultAdapter()
            shadowOf(adapter).setEnabled(true)
            ShadowBluetoothDevice.newInstance("00:11:22:33:44:55").also { shadowOf(it).setName(name); shadowOf(adapter).setBondedDevices(setOf(it)) }
        }
        val input = System.getProperty("start.commands")?.let { File(it).bufferedReader() } ?: System.`in`.bufferedReader()
        val waitMs = System.getProperty("start.wait", "3000").toLong()
        for (line in input.lineSequence()) {
            val parts = line.trim().split(Regex("\\s+"), 3)
            if (parts.size < 2 || parts[0].startsWith("#")) continue
            println("> ${line.trim()}")
            val received = printer?.let(::printerInput)
            val page = AppHarness.activities.lastOrNull { it.javaClass == main.javaClass && !it.isDestroyed } ?: main
            AppHarness.exec(page, parts[0], parts[1], parts.getOrElse(2) { "{}" }, waitMs).forEach(::println)
            received?.let { Thread.sleep(300); synchronized(it) { it.toByteArray() } }?.takeIf { it.isNotEmpty() }?.let { bytes ->
                println("PRINTER " + bytes.joinToString("") { b -> (b.toInt() and 0xFF).let { if (it < 0x20 || it == 0x7F) "\\x%02X".format(it) else it.toChar().toString() } })
            }
            com.galvovio.navmobile.printer.PrintService.spooled.run { forEach { println("PRINT-JOB $it") }; clear() }
            if (AppHarness.exitStatus != null) break
        }
    }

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
