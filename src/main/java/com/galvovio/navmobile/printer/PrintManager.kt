/*
 * Sends text and bitmap images to paired Bluetooth printers over RFCOMM sockets, lists paired
 * devices, and can hold one shared connection open. checkPrinterReady validates the adapter and
 * printer name, getPrinterByName resolves the bonded device, and connectToDevice opens the socket.
 * Text then flows through internalPrint, which splits lines and encodes each via decodeText;
 * images flow through printImage, which packs pixels into 24-row bands using
 * recollectSliceORIGINAL and shouldPrintColor. The companion socket is set by connectPrinter, then
 * reused and cleared by printImage or disconnectPrinter. A PrintManager must be constructed before
 * print is called, because internalPrint reads settings through the lateinit ctx.
 */
package com.galvovio.navmobile.printer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log

import androidx.core.content.ContextCompat

import com.ganesh.intermecarabic.Arabic864
import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.managers.LogManager

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Instances only hold auto-disconnect settings; all connection and printing state lives in the
 * companion, so every instance shares one socket and one ctx.
 */
open class PrintManager(context: Context) {
    /**
     * Set from printData.enableAutoDisconnect in connectPrinter and kept for later calls on the
     * same instance.
     */
    private var isAutoDisconnectEnabled: Boolean = false
    /**
     * Delay in milliseconds before the posted auto-disconnect runs; overwritten by
     * printData.autoDisconnectTimeout.
     */
    private var autoDisconnectTimeout: Int = 10000

    init {
        // The cast throws ClassCastException for any other Context type; each construction
        // overwrites the shared ctx, so the most recent instance's application wins.
        ctx = context as NAVmobileApplication
    }

    companion object {
        /**
         * Shared connection opened by connectPrinter; printImage prefers it over a fresh
         * connection and nulls it after closing it.
         */
        var socket: BluetoothSocket? = null

        private val dataReceived = false

        // Define Bluetooth printer minor class constant
        private const val BLUETOOTH_CLASS_MINOR_PRINTER = 1664

        /**
         * Read by internalPrint for the printTimeout setting; accessing it before any PrintManager
         * is constructed throws UninitializedPropertyAccessException.
         */
        lateinit var ctx: NAVmobileApplication

        /// CHECK IF DEVICE IS CONNECTED
        @Throws(Exception::class)
        @JvmStatic
        fun checkPrinterIsConnected(printerName: String, insecure: Boolean): Boolean {
            // Probes reachability only: it opens a fresh socket, records whether connect
            // succeeded, and always closes it again, so it never fills the shared socket. The
            // adapter and name checks throw with user-facing messages.
            val adapter = checkPrinterReady(printerName)
            if (adapter == null) {
                LogManager.error(("can not print-device do not support BT"))
                throw Exception("The device does not support bluetooth!")
            }

            if (!adapter.isEnabled) {
                LogManager.error(("can not print-device has BT disabled"))
                throw Exception("Please enable bluetooth on the device!")
            }

            // Turn off Bluetooth device discovery before connecting
            adapter.cancelDiscovery()

            var isConnected = false
            // With an empty name no socket is tried, so the result is false without an error.
            if (printerName.isNotEmpty()) {
                val device = getPrinterByName(adapter, printerName)

                if (device == null) {
                    throw Exception("Printer with name $printerName can not be found!")
                }
                // The same fixed service UUID is used by connectToDevice, so the probe exercises
                // the same service that printing uses.
                val uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
                var socket: BluetoothSocket
                if (insecure) {
                    socket = device.createInsecureRfcommSocketToServiceRecord(uuid)
                } else {
                    socket = device.createRfcommSocketToServiceRecord(uuid)
                }
                try {
                    socket.connect()
                    isConnected = socket.isConnected
                } catch (ex: IOException) {
                    // A failed connect reports false instead of throwing; the finally block still
                    // closes the socket before returning.
                    return isConnected
                } finally {
                    socket.close()
                }
            }
            return isConnected
        }

        /// GET PRINTER BY NAME
        fun getPrinterByName(adapter: BluetoothAdapter, printerName: String): BluetoothDevice? {
            // Returns the first bonded device whose name equals printerName exactly, case
            // included; unpaired devices are never found.
            val pairedDevices = adapter.bondedDevices
            for (device in pairedDevices) {
                if (device.name == printerName) {
                    return device
                }
            }
            return null
        }

        /// CHECK IF PRINTER IS READY
        @Throws(Exception::class)
        fun checkPrinterReady(printerName: String): BluetoothAdapter {
            // Throws when the BluetoothManager service is missing, Bluetooth is off, or a
            // non-empty name has no paired match. An empty name skips the lookup, which
            // getBTDevicesNamesAsJSON relies on to check only the adapter.
            val bluetoothManager = ContextCompat.getSystemService(NAVmobileApplication.appContext, BluetoothManager::class.java)
                ?: throw Exception("BT Adapter not initialised")
            val adapter = bluetoothManager.adapter

            if (!adapter.isEnabled) {
                LogManager.error(("can not print-device has BT disabled"))
                throw Exception("Please enable bluetooth on the device!")
            }

            // Turn off Bluetooth device discovery before connecting
            adapter.cancelDiscovery()

            if (printerName.isNotEmpty()) {
                val pairedDeviceBT = getPrinterByName(adapter, printerName)
                if (pairedDeviceBT == null) {
                    throw Exception("Printer with name $printerName can not be found!")
                }
            }
            return adapter
        }

        /// PRINT CONTENT
        @Throws(Exception::class)
        fun print(printerName: String, linesToPrint: String, pageWidth: Int, pageHeight: Int, encoding: String?, insecure: Boolean) {
            // check printer
            val adapter = checkPrinterReady(printerName)
            // get printer
            val device = getPrinterByName(adapter, printerName)

            // we should have a device by now, if NOT it is a exception
            if (device == null) throw Exception("Printer name not found!")

            // Reaches here only with a resolved device; an empty printerName passes
            // checkPrinterReady but usually finds no device, so it fails with "Printer name not
            // found!".
            internalPrint(device, linesToPrint, pageWidth, pageHeight, encoding, insecure)
        }

        /// PRINT IMAGE
        @JvmStatic
        @Suppress("delay")
        @Throws(Exception::class)
        suspend fun printImage(printerName: String, secureConnection: Boolean, printerCommands : String, base64EncodedImage: String, options: JSONObject){
            // All socket writes and delays run on the IO dispatcher, so a caller on the main
            // thread is not blocked by the multi-second waits below.
            withContext(Dispatchers.IO) {
                val adapter = checkPrinterReady(printerName)
                val printer = getPrinterByName(adapter, printerName)
                // Default pause of 500 ms around each band write.
                val lineTimeout = if (options.has("lineTimeout")) {
                    options.getInt("lineTimeout")
                } else {
                    500
                }
                var socketIO: BluetoothSocket? = null

                try{
                    // Uses the shared socket from connectPrinter when present, otherwise connects.
                    // If no printer was found, this yields null, oStream is null, and the function
                    // returns without printing or throwing.
                    socketIO = socket ?: connectToDevice(printer, secureConnection)

                    val oStream = socketIO?.outputStream
                    if (oStream != null) {
                        val lineFeed = byteArrayOf(10)
                        // Split and construct commands
                        var strCommand = printerCommands.trim { it <= ' ' }.substring(1).split(":")
                        // printerCommands is a colon-separated list of signed decimal bytes with
                        // one leading character dropped, e.g. ":27:64" sends 27 then 64. A value
                        // outside -128..127 throws NumberFormatException.
                        val outByteStream = ByteArrayOutputStream()
                        for (cmd in strCommand) {
                            outByteStream.write(cmd.trim { it <= ' ' }.toByte().toInt())
                        }
                        oStream.write(outByteStream.toByteArray())
                        val bitImageHeader = byteArrayOf(0x1B, 0x2A, 0x21)
                        // If the data is not a decodable image, bm is null and the width read
                        // below throws; the catch logs and rethrows it.
                        val imageArr = Base64.decode(base64EncodedImage, Base64.DEFAULT)
                        val bm = BitmapFactory.decodeByteArray(imageArr, 0, imageArr.size)
                        val imgWidth = bm.width
                        val imgHeight = bm.height
                        // Pixels are copied into rows indexed [y][x] so recollectSliceORIGINAL can
                        // walk one column downward.
                        val imageVerticalPixels = Array(imgHeight) { IntArray(imgWidth) }
                        val imagePixels = IntArray(imgHeight * imgWidth)
                        for (y in 0 until imgHeight){
                            for(x in 0 until imgWidth){
                                imageVerticalPixels[y][x] = bm.getPixel(x,y)
                            }
                        }
                        var y = 0
                        // Before the first band there is one extra pause. For a 48-row image with
                        // lineTimeout 500, the waits are 500 (initial), 500 before band 1, 500
                        // after band 1, and 500 before band 2, which totals 2000 ms before the
                        // final pause.
                        if (y < imageVerticalPixels.size) {
                            delay(lineTimeout.toLong())
                        }
                        while (y < imageVerticalPixels.size) {
                            outByteStream.reset()
                            outByteStream.write(bitImageHeader)
                            // The column count goes out low byte first. A 384-pixel width becomes
                            // 0x80 then 0x01.
                            outByteStream.write(
                                byteArrayOf(
                                    (imageVerticalPixels[y].size and 0xFF).toByte(),
                                    (imageVerticalPixels[y].size and 0xFF00 shr 8).toByte()
                                )
                            )
                            // Each column adds three bytes, so a band is 5 header bytes plus
                            // 3×width plus the trailing bytes below.
                            for (x in imageVerticalPixels[y].indices) {
                                outByteStream.write(
                                    recollectSliceORIGINAL(y, x, imageVerticalPixels)
                                )
                            }
                            outByteStream.write(byteArrayOf(0x1B, 0x2B, 0x32))
                            outByteStream.write(lineFeed)
                            delay(lineTimeout.toLong())
                            oStream.write(outByteStream.toByteArray())
                            // Advancing by 24 matches the three 8-row bytes per column; a last
                            // partial band is padded with zero bits.
                            y += 24
                            if (y < imageVerticalPixels.size) {
                                delay(lineTimeout.toLong())
                            }
                        }
                        oStream.flush()
                        outByteStream.reset()

                        //delay
                        if (options.has("imageTimeout")) {
                            // Pause after the last band, 5000 ms unless options.imageTimeout is
                            // given, before any paper-advance bytes are sent.
                            delay(options.getInt("imageTimeout").toLong())
                        } else {
                            delay(5000)
                        }

                        // An explicit true sends 0x04 then 0x0C, an explicit false sends nothing,
                        // and a missing key sends 0x04 alone.
                        if (options.has("autoAdvancePaper")){
                            if (options.getBoolean("autoAdvancePaper")) {
                                outByteStream.write(0x04)
                                outByteStream.write(0x0C)
                                oStream.write(outByteStream.toByteArray())
                                oStream.flush()
                                outByteStream.reset()
                            }
                            // autoAdvancePaper it not set, we advance the paper
                        }else{
                            outByteStream.write(0x04)
                            oStream.write(outByteStream.toByteArray())
                            oStream.flush()
                            outByteStream.reset()
                        }

                        oStream.close()
                    }
                } catch (ex: Exception) {
                    // Errors are logged to both logcat and LogManager and then rethrown to the
                    // caller.
                    Log.e("ERR", ex.message.toString())
                    LogManager.error("DM Printer ERR", ex.message.toString())
                    throw ex
                } finally {
                    socketIO?.close()
                    // Closing the shared socket here means a later printImage must reconnect, and
                    // a pending auto-disconnect sees a different socket and does nothing.
                    if (socketIO != null && socketIO === socket) socket = null
                }
            }
        }

        /// DECODE TEXT
        @Suppress("NAME_SHADOWING")
        @Throws(CharacterCodingException::class, UnsupportedEncodingException::class)
        private fun decodeText(text: String, enc: String): ByteArray {
            var enc = enc
            // Text starting with ":" is treated as raw decimal bytes. Because trim strips the
            // CR/LF that internalPrint appends, the output ends with exactly one 13, 10 pair.
            if (text.startsWith(":")) { // we have byte data
                val oStream = ByteArrayOutputStream()
                val strData = text.trim { it <= ' ' }.substring(1).split(":")
                for (num in strData) {
                    oStream.write(num.trim { it <= ' ' }.toByte().toInt())
                }
                // add CRLF
                oStream.write(13)
                oStream.write(10)
                return oStream.toByteArray()
            } else { // # we have standard text data
                // Encodings arriving from an "@#" line still carry the appended line ending.
                // "cp866\r\n" is cut at the CR and becomes "cp866".
                if (enc.contains("\r")) {
                    val i2 = enc.indexOf("\r")
                    enc = enc.substring(0, i2).trim { it <= ' ' }
                }
                // characters above this offset are shifted down into the single-byte range
                var offset = 0
                // Listed encodings return immediately; "cp866", "8859-5" and any unknown name fall
                // through to the per-character offset loop below.
                when (enc.lowercase(Locale.ROOT)) {
                    "koi8-r" -> return text.toByteArray(Charset.forName("KOI8-R"))
                    "1251" -> return PrinterUtils.convertUtf8ToCp1251(text)
                    "apex" -> return PrinterUtils.convertUtf8ToApex(text)
                    "cp1256" -> return  PrinterUtils.convertUtf8ToCp1256(text)
                    "cp858" -> return PrinterUtils.convertUtf8ToCp858(text)
                    "cp863" -> return PrinterUtils.convertUtf8ToCp863(text)

                    "cp864" -> { // convert to arabic standard
                        val ara864 = Arabic864()

                        // The converted array is shifted left by two bytes, and its last two slots
                        // are then set to 10 and 13, so the result keeps the converter's length.
                        val output = ara864.Convert(text, false)
                        val outPutFinal = ByteArray(output.size)
                        // loop through each byte and strip data 2 chars
                        for (j in 2 until outPutFinal.size){ // we also remove the 1st two chars from array
                            outPutFinal[j - 2] = output[j]
                        }
                        outPutFinal[output.size - 2] = 10
                        outPutFinal[output.size - 1] = 13

                        return outPutFinal
                    }
                    "cp866" -> offset = 912
                    "utf-8" -> return text.toByteArray(StandardCharsets.UTF_8)
                    "8859-5" -> offset = 864
                }
                // One byte per UTF-16 char, so a surrogate pair yields two bytes.
                val localByte = ByteArray(text.length)
                var ijk = 0
                for (character in text.toCharArray()) {
                    // Codes above the offset are shifted down. With cp866 (912), U+0410 (1040)
                    // becomes 128; with 8859-5 (864) it becomes 176. Other chars keep only the low
                    // 8 bits of their code, e.g. 'A' stays 65.
                    localByte[ijk++] = if (character.code > offset) {
                        (character.code - offset).toByte()
                    } else {
                        character.code.toByte()
                    }
                }
                return localByte
            }
        }

        /// CONNECT TO BLUETOOTH DEVICE
        @Suppress("NAME_SHADOWING")
        @Throws(Exception::class)
        fun connectToDevice(printer: BluetoothDevice?, insecureConnection: Boolean): BluetoothSocket? {
            // A null printer gives a null socket with no error; callers then skip writing.
            val bluetoothSocket: BluetoothSocket?
            val uuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

            if (insecureConnection) {
                bluetoothSocket = printer?.createInsecureRfcommSocketToServiceRecord(uuid)
            } else {
                bluetoothSocket = printer?.createRfcommSocketToServiceRecord(uuid)
            }

            if (bluetoothSocket != null) {
                try {
                    bluetoothSocket.connect()
                } catch (ex: Exception) {
                    LogManager.error("Printer BT Connection ERR", ex.message.toString())
                    // The connect failure is rethrown as a plain Exception carrying only the
                    // original message.
                    throw Exception(ex.message.toString())
                }
            }

            return bluetoothSocket
        }

        /// RECOLLECT SLICE OF IMAGE CALLED FROM @printImage
        @Suppress("NAME_SHADOWING")
        fun recollectSliceORIGINAL(y: Int, x: Int, img: Array<IntArray>): ByteArray {
            // Builds the three bytes for column x of the band starting at row y. Each byte covers
            // 8 rows with the top row in bit 7. For example, a dark pixel at row y+9 sets bit 6 of
            // the second byte, giving 0x40.
            var y = y
            val bytes = byteArrayOf(0, 0, 0)
            var bit = 0
            var i = 0
            // Only the counter i ends the loop, which always runs three passes, one per 8-row
            // group.
            while (y < y + 24 && i < 3) {
                var slice = 0
                for (b in 0..7) {
                    var yy = y + b
                    // Rows past the image bottom are skipped, leaving their bits as 0 (no dot).
                    if (yy >= img.size) {
                        continue
                    }
                    val c = img[yy][x]
                    val iswhite = shouldPrintColor(c)
                    if (!iswhite) {
                        // A bit is set when shouldPrintColor returns false, meaning the pixel is
                        // dark or not fully opaque.
                        slice = slice or (1 shl 7 - b)
                    }
                }
                bytes[bit] = slice.toByte()
                y += 8
                bit++
                i++
            }
            return bytes
        }

        /**
         * Same three-byte packing as recollectSliceORIGINAL, except each index of a single
         * IntArray is treated as one row.
         */
        private fun recollectSlice(y: Int, img: IntArray): ByteArray {
            var y = y
            val bytes = byteArrayOf(0, 0, 0)
            var bit = 0
            var i = 0
            while (y < y + 24 && i < 3) {
                var slice = 0
                for (b in 0..7) {
                    var yy = y + b
                    if (yy >= img.size) {
                        continue
                    }
                    var c = img[yy]
                    var iswhite = shouldPrintColor(c)
                    if (!iswhite) {
                        slice = slice or (1 shl 7 - b)
                    }
                }
                bytes[bit] = slice.toByte()
                y += 8
                bit++
                i++
            }
            return bytes
        }

        /**
         * Returns true for light pixels, which receive no dot. Any alpha below 255 returns false,
         * so transparent areas print as dots.
         */
        private fun shouldPrintColor(col: Int): Boolean {
            val threshold = 127
            val a: Int
            val r: Int
            val g: Int
            val b: Int
            val luminance: Int
            a = Color.alpha(col)
            if (a != 255) {
                return false
            }
            r = Color.red(col)
            g = Color.green(col)
            b = Color.blue(col)
            // Weighted luminance on a 0..255 scale. White gives 255 (no dot), pure red gives 76
            // (dot), and pure green gives 149 (no dot).
            luminance = (0.299 * r + 0.587 * g + 0.114 * b).toInt()
            return luminance > threshold
        }

        /// INTERNAL PRINT
        @Suppress("NAME_SHADOWING")
        @Synchronized
        @Throws(Exception::class)
        protected fun internalPrint(printer: BluetoothDevice?, lines: String, pageWidth: Int, pageHeight: Int, encoding: String?, insecure: Boolean) {
            // This local shadows the companion socket, so text printing always opens its own
            // connection and never uses or clears the shared one.
            var socket: BluetoothSocket? = null
            try {
                // A null encoding falls back to utf-8, which selects the first branch below.
                var encoding: String = encoding ?: "utf-8"

                // attach output steam
                socket = connectToDevice(printer, insecure)
                val outputStream = socket?.outputStream

                if (outputStream != null) {
                    // Short pause after connecting, before the first write.
                    Thread.sleep(50)

                    // get line timeout from the web module settings
                    val printTimeoutSetting = ctx.webModuleSettings.getSetting("printTimeout")
                    // printTimeout is the per-line delay in milliseconds, 50 when the setting is
                    // empty. A non-numeric value throws, and the outer catch logs and rethrows it.
                    var printTimeout = if (printTimeoutSetting != "") printTimeoutSetting.toInt() else 50

                    LogManager.debug("Printer Encoding: $encoding")

                    // Every BOM is replaced by a space, not removed, so the text length stays the
                    // same.
                    val cleanLines = if (lines.startsWith('\ufeff')) {
                        // Once the text starts with a BOM, every BOM in it becomes a space, not
                        // just the first.
                        lines.replace('\ufeff', ' ')
                    } else {
                        lines
                    }

                    when {
                        // The branch is chosen once from the starting encoding; "@#" lines only
                        // change what decodeText receives for later lines.
                        encoding.lowercase(Locale.getDefault()) == "utf-8" -> {
                            val linesA = cleanLines.split("\n").toTypedArray()

                            for (i in linesA.indices) {
                                var s = linesA[i]

                                // Each line ends in CR LF. A line already ending in "\r" (from
                                // CRLF input) only gets "\n".
                                if (!s.endsWith("\r")) s += "\r"
                                if (!s.endsWith("\n")) s += "\n"

                                @Suppress("NAME_SHADOWING")
                                if (s.startsWith("@#")) { // change encoding on fly
                                    // The text after "@#" becomes the new encoding, still carrying
                                    // its "\r\n", which decodeText strips. The switch line itself
                                    // is not printed.
                                    encoding = s.split("@#")[1]
                                    continue
                                } else {
                                    outputStream.write(decodeText(s, encoding))
                                    Thread.sleep(printTimeout.toLong())
                                }
                            }
                        }
                        // This branch encodes every line as US-ASCII, so characters outside it are
                        // replaced by the charset's substitute byte.
                        encoding.lowercase(Locale.ROOT) == "ascii" -> {
                            for (line in cleanLines.split("\n").toTypedArray()) {
                                var s = line
                                if (!s.endsWith("\r")) s += "\r" // we add line feeds
                                if (!s.endsWith("\n")) s += "\n"

                                @Suppress("NAME_SHADOWING")
                                if (s.startsWith("@#")) { // change encoding on fly
                                    encoding = s.split("@#")[1]
                                } else {
                                    val bytData = s.toByteArray(StandardCharsets.US_ASCII)
                                    // Write to stream
                                    outputStream.write(bytData)
                                    Thread.sleep(printTimeout.toLong())
                                }
                            }
                        }
                        else -> {
                            for (line in cleanLines.split("\n").toTypedArray()) {
                                var s = line
                                // cut lines longer than the page width
                                if (pageWidth > 0 && s.length > pageWidth) {
                                    // Truncation happens before CR LF is added, so a full-width
                                    // line still gets its line ending.
                                    s = s.substring(0, pageWidth)
                                }
                                if (!s.endsWith("\r")) s += "\r"
                                if (!s.endsWith("\n")) s += "\n"

                                @Suppress("NAME_SHADOWING")
                                if (line.startsWith("@#")) { // change encoding on fly
                                    // The encoding name is the second space-separated token, or
                                    // everything after "@#" when there is no space. Both "@#
                                    // cp866" and "@#cp866" give "cp866".
                                    encoding = line.split(" ").getOrElse(1) { line.substring(2) }
                                } else {

                                    val decoded =
                                        decodeText(s, encoding)

                                    // In this branch the delay comes before each write; in the
                                    // utf-8 branch it follows each write.
                                    Thread.sleep(printTimeout.toLong()) // we introduce a delay for each line ..
                                    // Write to stream
                                    outputStream.write(decoded)
                                }
                            }
                        }
                    }

                    // Close failures here are only logged; the finally block below closes the
                    // socket once more and ignores any error.
                    try {
                        outputStream.flush()
                        Thread.sleep(printTimeout.toLong())

                        outputStream.close()
                        socket?.close()
                    } catch (ex: Exception) {
                        LogManager.error("DM Printer ERR", ex.message.toString())
                        Log.e("Error", ex.message.toString())
                    }
                }
            } catch (ex: Exception) {
                // print exception error
                LogManager.error("Printer BT printing ERR", ex.message.toString())
                Log.e("ERROR", ex.message.toString())
                throw ex
            } finally {
                runCatching { socket?.close() }
            }
        }

        /// FILTER BLUETOOTH DEVICES
        private fun filterBluetoothDevices(device: BluetoothDevice): Boolean {
            // Because && binds tighter than ||, a device passes if its class equals the printer
            // constant and its major class is imaging, or if its major class is uncategorized
            // regardless of minor class.
            return  device.bluetoothClass.deviceClass == BLUETOOTH_CLASS_MINOR_PRINTER &&
                    device.bluetoothClass.majorDeviceClass == BluetoothClass.Device.Major.IMAGING
                    || device.bluetoothClass.majorDeviceClass == BluetoothClass.Device.Major.UNCATEGORIZED
        }

        /// GET BT DEVICE LIST AS JSON ARRAY
        @JvmStatic
        fun getBTDevicesNamesAsJSON(): String {
            // Built by string concatenation with unquoted keys and single-quoted values. Filtered
            // entries include protocol and address; unfiltered entries include only the name.
            var jsData = "["

            try {
                // Empty name, so this only checks the adapter and Bluetooth state; any failure in
                // this method yields "[]".
                checkPrinterReady("")

                val deviceList: MutableSet<BluetoothDevice> = initBluetoothAdapter().bondedDevices

                for (device in deviceList) {
                    // The filter setting is re-read for every device.
                    if (NAVmobileApplication.getDMSApplication().webModuleSettings.getSetting("isFilterActive") == "true"){
                        if (filterBluetoothDevices(device)){
                            jsData += "{name:'${device.name}', protocol:'Bluetooth', address: '${device.address}'}"
                            // A comma follows every included entry whenever more than one device
                            // is paired, and the single trailing comma is stripped afterwards.
                            if (deviceList.size - 1 > 0){jsData += ","}
                        }
                    } else{
                        jsData += "{name:'${device.name}'}"
                        if (deviceList.size - 1 > 0){jsData += ","}
                    }
                }
                jsData = jsData.removeSuffix(",")
                jsData += "]"
            } catch (ex: Exception){
                LogManager.error("DM Printer BT Device List ERR", ex.message.toString())
                jsData = "[]"
            }
            return jsData
        }

        /// @getBTDevicesNamesAsJSON
        @Throws(Exception::class)
        private fun initBluetoothAdapter(): BluetoothAdapter {
            // Same service lookup as checkPrinterReady, but without the enabled check or discovery
            // cancel.
            val bluetoothManager = ContextCompat.getSystemService(NAVmobileApplication.appContext, BluetoothManager::class.java)
                ?: throw Exception("BT Adapter not initialised")
            val adapterBt: BluetoothAdapter = bluetoothManager.adapter
            return adapterBt
        }

    }

    /**
     * Returns false on any failure, including a missing printData object. An empty printerName can
     * still return true with a null socket, since connectToDevice returns null for a null device.
     */
    fun connectPrinter(printerName: String, isConnectionSecure: Boolean, data: JSONObject): Boolean {
        var isConnected = false
        try {

            if(data.getJSONObject("printData").has("enableAutoDisconnect")){
                isAutoDisconnectEnabled = data.getJSONObject("printData").getBoolean("enableAutoDisconnect")
            }
            if(data.getJSONObject("printData").has("autoDisconnectTimeout")){
                autoDisconnectTimeout = data.getJSONObject("printData").getInt("autoDisconnectTimeout")
            }

            //connect to printer
            val adapter: BluetoothAdapter = checkPrinterReady(printerName)
            val device = getPrinterByName(adapter, printerName)
            // Any existing shared connection is closed first, so at most one is tracked.
            disconnectPrinter()
            socket = connectToDevice(device, isConnectionSecure)
            // The socket is captured so the delayed task below can check that it is still the
            // current shared socket.
            val connectedSocket = socket

            // when auto disconnect is enabled, disconnect after autoDisconnectTimeout milliseconds
            if (isAutoDisconnectEnabled) {
                // The task is posted to the main looper, and the disconnect runs only if
                // auto-disconnect is still enabled and no reconnect, printImage or disconnect has
                // replaced the shared socket.
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({
                    if (isAutoDisconnectEnabled && socket === connectedSocket) {
                        disconnectPrinter()
                    }
                }, autoDisconnectTimeout.toLong())
            }

            isConnected = true
        }catch (ex: Exception){
            isConnected = false
        }

        return isConnected
    }

    /**
     * Works on the companion socket, so calling it on any instance drops the connection for all
     * instances.
     */
    fun disconnectPrinter(): Boolean {
        var isDisconnected:Boolean = false
        try {
            // Closes only a connected socket, then forgets it, so the next print connects anew.
            // Returns false only if close throws.
            if (socket?.isConnected == true){
                socket?.close()
            }
            socket = null
            isDisconnected = true
        }catch (ex: Exception){
            isDisconnected = false
        }

        return isDisconnected
    }

}
