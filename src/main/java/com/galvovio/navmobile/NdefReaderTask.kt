/*
 * Reads text from an NFC tag on a background thread and, back on the UI thread, stores it in
 * MainActivity.NFCTagData. Only the message cached on the Ndef object is read, and the first
 * record that decodes wins.
 */
package com.galvovio.navmobile

import android.nfc.NdefRecord
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.os.AsyncTask

import com.galvovio.navmobile.activities.MainActivity
import com.galvovio.navmobile.managers.LogManager

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import kotlin.experimental.and

class NdefReaderTask : AsyncTask<Tag?, Void?, String?>() {

    override fun doInBackground(vararg params: Tag?): String? {
        val tag = params[0]
        // Ndef.get returns null for tags without NDEF support, and a tag with no cached message
        // also ends with null, leaving NFCTagData unchanged.
        val ndef = Ndef.get(tag) ?: return null
        val ndefMessage = ndef!!.cachedNdefMessage ?: return null
        val records = ndefMessage.records
        for (ndefRecord in records) {
            try {
                // Returns on the first record that decodes; an encoding failure is logged and the
                // next record is tried.
                return readText(ndefRecord)
            } catch (e: UnsupportedEncodingException) {
                LogManager.error("NFC:Unsupported Encoding: " + e.message)
            }
        }
        return null
    }

    @Throws(UnsupportedEncodingException::class)
    private fun readText(record: NdefRecord): String {
        /*
         * bit_7 defines encoding
         * bit_6 reserved for future use, must be 0
         * bit_5..0 length of IANA language code
         */
        val payload = record.payload

        // Get the Text Encoding
        val textEncoding = if (payload!![0] and 128.toByte() == 0.toByte()) "UTF-8" else "UTF-16"

        // Get the Language Code
        val languageCodeLength: Int = (payload[0] and 0x3f).toInt()

        // Get the Text
        return String(payload, languageCodeLength + 1, payload.size - languageCodeLength - 1, Charset.forName(textEncoding))
    }

    override fun onPostExecute(result: String?) {
        if (result != null) {
            try {
                MainActivity.NFCTagData = result
            }
            catch (e: Exception) {
            }
        }
    }
}
