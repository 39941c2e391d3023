/*
 * Checks that Crypto decrypts its own token with an equal key, makes a different token on each
 * encryption, and returns null for a key differing only in case.
 */
package com.galvovio.navmobile.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CryptoTest {
    @Test
    fun decryptGivesBackTheTextOnlyForTheSameKey() {
        val token = Crypto("secret").encrypt("user;device-1")
        assertEquals("user;device-1", Crypto("secret").decrypt(token))
        assertNotEquals(token, Crypto("secret").encrypt("user;device-1"))
        assertNull(Crypto("Secret").decrypt(token))
    }
}
