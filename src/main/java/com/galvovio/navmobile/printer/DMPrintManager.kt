/*
 * Sends text to a Bluetooth printer line by line, turning each line into bytes in a chosen
 * character encoding. print parses a JSON request into companion-level state (timeout, encoding,
 * per-encoding prefix strings, connection security), finds the device by name and passes the text
 * to prepareAndExecutePrinterCommand. That method opens the socket, gives each line a CR LF
 * ending, lets "@#" lines switch the encoding, routes lines containing '#' to
 * executeCustomDMPrinterCommands and encodes the rest, pausing defaultTimeout milliseconds around
 * each write. decodeText builds the bytes, either from a ":"-separated decimal list or through a
 * named encoding. Stream and socket are closed in a finally block whether or not writing fails.
 */
package com.galvovio.navmobile.printer

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.util.Log
import com.ganesh.intermecarabic.Arabic864
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern
import org.json.JSONObject

/**
 * All work is done by companion-object functions, so the fields below are shared by every caller
 * rather than held per instance.
 */
@Deprecated("Not used")
class DMPrintManager(ctx: Context): PrintManager(ctx) {

    companion object {

        /**
         * Milliseconds passed to Thread.sleep after connecting and around each write; the
         * request's "timeout" and the "printTimeout" setting overwrite it, and the new value stays
         * for later calls.
         */
        private var defaultTimeout : Int = 50
        /**
         * Compared in lower case to pick a branch in prepareAndExecutePrinterCommand; a request
         * without "defaultEncoding" keeps the value from the previous call.
         */
        private var defaultEncoding: String = "utf-8"

        /**
         * Only the "utf-8" and "cp864" entries are read, by #E tokens in
         * executeCustomDMPrinterCommands; the map is rebuilt on each print call.
         */
        private var printerEncodings: MutableMap<String, String>? = null
        /**
         * Passed to connectToDevice; keeps its last value when a request omits "secureConnection".
         */
        private var isConnectionSecure: Boolean = false

        /**
         * Expects "printerName", "text" and a "printerEncodings" object with parallel "keys" and
         * "values" arrays; a missing required key makes JSONObject throw JSONException before
         * anything is sent.
         */
        fun print(args: String) {
            val arr = JSONObject(args)

            val deviceName = arr.getString("printerName")

            val textToPrint = arr.getString("text")

            val jsonCustomEncodings = arr.getJSONObject("printerEncodings")
            val encodeKeys = jsonCustomEncodings.getJSONArray("keys")
            val encodeValues = jsonCustomEncodings.getJSONArray("values")

            if(arr.has("defaultEncoding")) {
                defaultEncoding = arr.getString("defaultEncoding")
            }

            if(arr.has("timeout")) {
                defaultTimeout = arr.getInt("timeout")
            }

            // Pairs keys[i] with values[i], skipping a pair with either side null; a repeated key
            // keeps the later value. If values is shorter, isNull returns true for the missing
            // indexes, so the extra keys are skipped. Example: keys ["cp864"], values [":1:2:3"]
            // maps cp864 to a decimal list that decodeText later turns into raw bytes.
            printerEncodings = mutableMapOf()

            if (encodeKeys.length() > 0 && encodeValues.length() > 0) {
                for (i in 0 until encodeKeys.length()) {
                    if (!encodeKeys.isNull(i) && !encodeValues.isNull(i)) {
                        printerEncodings!![encodeKeys.getString(i)] = encodeValues.getString(i)
                    }
                }
            }

            if (arr.has("secureConnection")) {
                isConnectionSecure = arr.getBoolean("secureConnection")
            }

            val mBluetoothAdapter = checkPrinterReady(deviceName)
            val bluetoothDevice = getPrinterByName(mBluetoothAdapter, deviceName )
            // A device not found by name stops the call with an exception before any connection is
            // opened.
            if (bluetoothDevice == null) {
                throw Exception("Printer name not found!")
            }
            prepareAndExecutePrinterCommand(bluetoothDevice, textToPrint)
        }

        /**
         * Writes the text in the mode chosen by defaultEncoding, then flushes; any failure is
         * logged and rethrown.
         */
        private fun prepareAndExecutePrinterCommand(bluetoothDevice: BluetoothDevice,
                                                    textToPrint: String
        ) {
            var btSocket: BluetoothSocket? = null
            var outputStream: OutputStream? = null

            try{
                btSocket = connectToDevice(bluetoothDevice, isConnectionSecure)
                outputStream = btSocket?.outputStream
                // This first pause uses the timeout from the request or an earlier call, because
                // printTimeout is read only after it.
                Thread.sleep(defaultTimeout.toLong())

                //get timeout for printer to print
                var timeoutPrint = ctx.getWebModuleSettings().getSetting("printTimeout")
                // A non-empty printTimeout replaces the request's timeout for all later pauses and
                // later calls; a non-numeric value throws NumberFormatException, which the outer
                // catch rethrows.
                if(timeoutPrint != "") {
                    defaultTimeout = timeoutPrint.toInt()
                }

                val encodingName = defaultEncoding
                when {
                    defaultEncoding.lowercase(Locale.getDefault()) == "utf-8" -> {
                        //DEFAULT
                        var workingEncoding: String = encodingName
                        //check if string has BOM characters
                        val textToDecode = if(textToPrint.startsWith('\uFEFF')) textToPrint.replace('\uFEFF', ' ') else textToPrint

                        // Splitting on \n and re-adding endings gives every line a CR LF: "abc"
                        // and "abc\r" both become "abc\r\n". A trailing \n in the text leaves an
                        // empty last line, which is still sent as "\r\n".
                        for ( textLine in textToDecode.split("\n") ){
                            var lineToPrint = textLine

                            if (!lineToPrint.endsWith("\r"))
                                lineToPrint += "\r"

                            if (!lineToPrint.endsWith("\n"))
                                lineToPrint += "\n"

                            // "@#cp864" sets workingEncoding to "cp864\r\n", and decodeText cuts
                            // it at the \r. The switch line itself is not printed, and the new
                            // encoding holds for the following lines.
                            if(lineToPrint.startsWith("@#")){
                                workingEncoding = lineToPrint.split("@#")[1]
                            }
                            else {
                                // Any '#' sends the line to executeCustomDMPrinterCommands, which
                                // prints only the #...# tokens when it finds one and the whole
                                // line otherwise.
                                if(lineToPrint.contains("#") && !lineToPrint.startsWith("@#")) {
                                    executeCustomDMPrinterCommands(lineToPrint, workingEncoding, outputStream, defaultTimeout)
                                }
                                else{
                                    // A line starting with ':' becomes raw decimal bytes;
                                    // decodeText trims its CR LF first, so no line ending is
                                    // printed for it.
                                    val to_send = decodeText(lineToPrint, workingEncoding)
                                    outputStream?.write(to_send)
                                    Thread.sleep(defaultTimeout.toLong())
                                }
                            }
                        }
                    }
                    // Plain lines in this branch bypass decodeText, so a ":" decimal list prints
                    // as literal text.
                    defaultEncoding.lowercase(Locale.ROOT) == "ascii" -> {
                        var workingEncoding:String

                        //check if string has BOM characters
                        val textToDecode = if(textToPrint.startsWith('\uFEFF')) textToPrint.replace('\uFEFF', ' ') else textToPrint

                        for ( textLine in textToDecode.split("\n") ){
                            var lineToPrint = textLine

                            if (!lineToPrint.endsWith("\r"))
                                lineToPrint += "\r"

                            if (!lineToPrint.endsWith("\n"))
                                lineToPrint += "\n"

                            if(lineToPrint.startsWith("@#")){
                                workingEncoding = lineToPrint.split("@#")[1]
                            }
                            else {
                                if(lineToPrint.contains("#") && !lineToPrint.startsWith("@#")) {
                                    executeCustomDMPrinterCommands(lineToPrint, defaultEncoding, outputStream, defaultTimeout)
                                }
                                else{
                                    // With US-ASCII, String.getBytes replaces each unmappable char
                                    // with '?', so "é" prints as "?".
                                    val to_send = lineToPrint.toByteArray(StandardCharsets.US_ASCII)
                                    outputStream?.write(to_send)
                                    Thread.sleep(defaultTimeout.toLong())
                                }
                            }
                        }
                    }
                    else -> {

                        //check if string has BOM characters
                        val textToDecode = if(textToPrint.startsWith('\uFEFF')) textToPrint.replace('\uFEFF', ' ') else textToPrint

                        var workingEncoding:String = encodingName

                        for ( textLine in textToDecode.split("\n") ){
                            var lineToPrint = textLine

                            if (!lineToPrint.endsWith("\r"))
                                lineToPrint += "\r"

                            if (!lineToPrint.endsWith("\n"))
                                lineToPrint += "\n"

                            // Here the checks use textLine without the added CR LF, and the name
                            // is the second space-separated word: "@# cp866" switches to "cp866",
                            // so "@#" must be followed by a space.
                            if(textLine.startsWith("@#")){
                                workingEncoding = textLine.split(" ")[1]
                            }
                            else {
                                if(textLine.contains("#") && !textLine.startsWith("@#")) {
                                    executeCustomDMPrinterCommands(textLine, workingEncoding, outputStream, defaultTimeout)
                                }
                                else{
                                    val to_send = decodeText(lineToPrint, workingEncoding)
                                    Thread.sleep(defaultTimeout.toLong())
                                    outputStream?.write(to_send)
                                }
                            }
                        }
                    }
                }
                // A flush failure is only logged, so the call still returns normally once the
                // lines are written.
                if (outputStream != null) {
                    try {
                        outputStream.flush()
                        Thread.sleep(defaultTimeout.toLong())
                    } catch (e: Exception) {
                        Log.e("Error", e.message.toString())
                    }
                }
            }
            catch (e: Exception) {
                Log.e("ERROR", e.message.toString())
                throw e
            }
            finally {
                // Close errors are caught and logged so they do not replace an exception already
                // being rethrown.
                try {
                    outputStream?.close()
                    btSocket?.close()
                } catch (e: Exception) {
                    Log.e("Error", e.message.toString())
                }
            }
        }

        /**
         * Writes the bytes of each #...# token in a line, then LF CR; once any token matches, text
         * outside tokens is dropped. Example: "Total #E,0,12#\r\n" writes the optional utf-8
         * prefix, "12" in UTF-8 and 0x0A 0x0D, and "Total " is not printed.
         */
        private fun executeCustomDMPrinterCommands(
            lineToPrint: String,
            encoding: String,
            outputStream: OutputStream?,
            defaultTimeout: Int
        ) {

            // Non-greedy match: "#a##b#" yields "#a#" and "#b#". After "#x#" the scan resumes past
            // the closing '#', so "#x#y#" yields only "#x#".
            val pattern: Pattern = Pattern.compile("#(.*?)#")
            val matcher: Matcher = pattern.matcher(lineToPrint)

            // Set by any match, even a #T token that adds no bytes, so such a line still ends with
            // LF CR.
            var seenFirstTIC = false
            var newTIC: Array<String>?
            var workingEncoding = encoding

            val arrayCommands = ArrayList<ByteArray>()
            while(matcher.find()) {
                seenFirstTIC = true
                // "#E,1,text#" splits into ["#E", "1", "text#"]. A comma inside the text stays
                // part of the text.
                newTIC = matcher.group(0)?.split(",", limit = 3)?.toTypedArray()
                // An #E token needs three comma-separated parts, because newTIC[2] is read without
                // a size check; any other token name adds nothing.
                if( newTIC != null && newTIC.isNotEmpty() ) {
                    when {
                        (newTIC[0] == "#E") -> {
                            if( newTIC[1] == "0" ) { //print in UTF-8
                                workingEncoding = "utf-8"
                                // The prefix goes through decodeText, so a ":" list value becomes
                                // raw bytes; it is queued before the token's text.
                                if( printerEncodings != null && printerEncodings!!.containsKey("utf-8")) {
                                    val decodeTOKEN_Start = printerEncodings!!["utf-8"] as String
                                    val decodedToken = decodeText( decodeTOKEN_Start, "utf-8" )
                                    arrayCommands.add(decodedToken)
                                }
                                // Drops the closing '#': "12#" becomes "12".
                                val textLine = newTIC[2].substring(0, newTIC[2].length - 1)
                                val to_send_chars = decodeText(textLine, workingEncoding)
                                arrayCommands.add(to_send_chars)
                            }
                            else if( newTIC[1] == "1" ) { //print in CP864
                                workingEncoding = "cp864"
                                if( printerEncodings != null && printerEncodings!!.containsKey("cp864")) {
                                    val decodeTOKEN_Start = printerEncodings!!["cp864"] as String
                                    val decodedToken = decodeText( decodeTOKEN_Start, "cp864" )
                                    arrayCommands.add(decodedToken)
                                }
                                val textLine = newTIC[2].substring(0, newTIC[2].length - 1)
                                val to_send_chars = decodeText(textLine, workingEncoding)
                                arrayCommands.add(to_send_chars)
                            }
                            else {
                                // Any mode other than "0" or "1", e.g. "#E,2,x#", prints the text
                                // as UTF-8 without a prefix.
                                val textLine = newTIC[2].substring(0, newTIC[2].length - 1)
                                val to_send_chars = decodeText(textLine, "utf-8")
                                arrayCommands.add(to_send_chars)
                            }
                        } (newTIC[0] == "#T") -> { //text row, not implemented yet
                            Log.d("DEBUG", "TO IMPLEMENT FOR TEXT ROWS")
                        } (newTIC[0] == "#MT" ) -> { //long text row, not implemented yet
                            Log.d("DEBUG", "TO IMPLEMENT FOR LONG TEXT ROWS")
                        }
                    }
                }
            }
            // One LF CR pair ends the whole line, not each token.
            if(seenFirstTIC) {
                arrayCommands.add(byteArrayOf(0x0A, 0x0D))
            }

            // Each queued command gets its own write and pause. When no token matched, e.g. "Item
            // #5", the line is encoded as received with the passed encoding.
            if (arrayCommands.isNotEmpty()) {
                for (cmd in arrayCommands) {
                    outputStream!!.write(cmd)
                    Thread.sleep(defaultTimeout.toLong())
                }
            } else {
                val to_send_chars = decodeText(lineToPrint, workingEncoding)
                outputStream!!.write(to_send_chars)
                Thread.sleep(defaultTimeout.toLong())
            }
        }

        /**
         * Encoding names match exactly and case-sensitively; a name not listed here falls through
         * to the one-byte-per-char conversion.
         */
        private fun decodeText(text: String, enc: String): ByteArray {
            var isDecimalList = text.startsWith(":") //check if text is in decimal form
            val byteOutputStream = ByteArrayOutputStream()

            if(isDecimalList) {
                // ":65:66\r\n" trims to ":65:66", drops the ':' and splits into "65" and "66",
                // giving bytes 65 and 66. Each value must fit a signed byte, -128..127, or toByte
                // throws NumberFormatException; an empty item, as in "::1", throws too.
                val textFormat = text.trim().substring(1)
                val decList = textFormat.split(":")
                for (dec in decList) {
                    var dec = dec.trim()
                    byteOutputStream.write(dec.toByte().toInt())
                }
                return byteOutputStream.toByteArray()
            }

            var enco = enc
            // Names taken from "@#" lines end in "\r\n": "cp864\r\n" becomes "cp864".
            if(enc.contains("\r")) {
                enco = enc.substring(0, enc.indexOf("\r")).trim()
            }

            when(enco) {
                "utf-8" -> return text.toByteArray(Charset.forName("UTF-8"))
                "cp863" -> return PrinterUtils.convertUtf8ToCp863(text)
                "cp864" -> {
                    val to_convert = Arabic864().Convert(text, false )
                    // A converted array shorter than two bytes gives an empty result: maxOf keeps
                    // the size at 0 and the range 2..size-1 is empty.
                    var trueToSend = ByteArray(maxOf(0, to_convert.size - 2))
                    // The first two converted bytes are skipped, so the array is two bytes
                    // shorter than the converted one.
                    for (i in 2..to_convert.size -1 ) //skip the first two bytes
                    {
                        trueToSend[i-2] = to_convert[i]
                    }
                    return  trueToSend
                }
                "apex" -> return PrinterUtils.convertUtf8ToApex(text)
                "cp1256" -> return PrinterUtils.convertUtf8ToCp1256(text)
                "cp858" -> return PrinterUtils.convertUtf8ToCp858(text)
                else -> {
                    // Each char becomes one byte. Except in koi8-r, a code above x is shifted down by x, for example
                    // cp866 1040 - 912 = 128. Lower codes are kept as is, and toByte keeps only
                    // the low 8 bits.
                    var x = 0
                    return when (enco) {
                        "8859-5" -> {
                            // Example: code 1040 gives 1040 - 864 = 176, stored as byte -80.
                            x = 864
                            val array = ByteArray(text.length)
                            for ((index, chr: Char) in text.toCharArray().withIndex()) {
                                if (chr.code > x) {
                                    array[index] = (chr.code - x).toByte()
                                } else {
                                    array[index] = chr.code.toByte()
                                }
                            }
                            array
                        }
                        "cp866" -> {
                            x = 912
                            val array = ByteArray(text.length)
                            for ((index, chr: Char) in text.toCharArray().withIndex()) {
                                if (chr.code > x) {
                                    array[index] = (chr.code - x).toByte()
                                } else {
                                    array[index] = chr.code.toByte()
                                }
                            }
                            array
                        }
                        "1251" -> {
                            // Example: code 1040 gives 1040 - 848 = 192, stored as byte -64.
                            x = 848
                            val array = ByteArray(text.length)
                            for ((index, chr: Char) in text.toCharArray().withIndex()) {
                                if (chr.code > x) {
                                    array[index] = (chr.code - x).toByte()
                                } else {
                                    array[index] = chr.code.toByte()
                                }
                            }
                            array
                        }
                        "koi8-r" -> {
                            // Uses the JVM's KOI8-R charset, where String.getBytes turns
                            // unmappable chars into '?'.
                            text.toByteArray(Charset.forName("KOI8-R"))
                        }
                        else -> {
                            // x is still 0 here, so every char keeps its code cut to the low 8
                            // bits: 'é' (233) is stored as byte -23.
                            val array = ByteArray(text.length)
                            for ((index, chr: Char) in text.toCharArray().withIndex()) {
                                if (chr.code > x) {
                                    array[index] = (chr.code - x).toByte()
                                } else {
                                    array[index] = chr.code.toByte()
                                }
                            }
                            array
                        }
                    }
                }
            }
        }
    }

}
