/*
 * Turns one dot-separated segment of a JWT, the header or the payload, into JSON text by
 * base64url-decoding it as UTF-8.
 */
package com.galvovio.navmobile.serverclient

import android.util.Base64
import java.io.UnsupportedEncodingException

object JWTUtils {
    @Throws(java.lang.Exception::class)
    fun getHeader(JWTEncoded: String): String? {
        return try {
            val headerEncoded = JWTEncoded.split(".").toTypedArray()[0]
            getJson(headerEncoded)
        } catch (e: UnsupportedEncodingException) {
            null
        }
    }

    @Throws(java.lang.Exception::class)
    fun getBody(JWTEncoded: String): String? {
        return try {
            // A token with no dot throws an index exception here. That exception is not
            // UnsupportedEncodingException, so it reaches the caller.
            val bodyEncoded = JWTEncoded.split(".").toTypedArray()[1]
            getJson(bodyEncoded)
        } catch (e: UnsupportedEncodingException) {
            null
        }
    }

    @Throws(UnsupportedEncodingException::class)
    fun getJson(strEncoded: String): String {
        // URL_SAFE decodes the '-' and '_' alphabet that JWT segments use. Invalid input makes
        // Android's decoder throw IllegalArgumentException.
        val decodedBytes: ByteArray = Base64.decode(strEncoded, Base64.URL_SAFE)
        return String(decodedBytes, Charsets.UTF_8)
    }
}
