/*
 * Holds one shared helper that turns a byte array into hex text.
 */
package com.galvovio.navmobile.utils

object Hex {
    /** Two lower-case hex digits per byte. */
    @JvmStatic
    fun encodeHexString(data: ByteArray): String {
        val sb = StringBuilder(data.size * 2)
        for (b in data) {
            // Masking prints byte -1 as ff, not as a negative number.
            sb.append(String.format("%02x", b.toInt() and 0xff))
        }
        return sb.toString()
    }
}
