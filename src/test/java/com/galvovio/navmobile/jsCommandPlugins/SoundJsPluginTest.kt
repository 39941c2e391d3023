/*
 * Runs the three beep commands and checks, through Robolectric's tone generator shadow, that each
 * plays one tone in call order: the proprietary beep first, then tone types 28 and 89.
 */
package com.galvovio.navmobile.jsCommandPlugins

import android.media.ToneGenerator
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class SoundJsPluginTest : PluginTestSupport() {
    @Test
    fun beepsPlayTheirTones() {
        assertEquals("ok:{}", exec("soundBeepOk"))
        assertEquals("ok:{}", exec("soundBeepDoubleOk"))
        assertEquals("ok:{}", exec("soundBeepError"))
        assertEquals(listOf(ToneGenerator.TONE_PROP_BEEP, 28, 89), ShadowToneGenerator.getPlayedTones().map { it.type() })
    }
}
