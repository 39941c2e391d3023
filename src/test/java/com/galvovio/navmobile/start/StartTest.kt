package com.galvovio.navmobile.start

import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class StartTest {

    @Test
    fun launcherIsMainActivityWithPageBridge() {
        val main = AppHarness.launch()
        assertTrue(RuntimeEnvironment.getApplication() is NAVmobileApplication)
        assertTrue(main is MainActivity)
        assertNotNull(shadowOf(AppHarness.webView(main)).getJavascriptInterface("_appManager"))
        assertTrue(AppHarness.events().any { it.startsWith("LOAD file:///") })
    }

    @Test
    fun bridgeAnswersKnownCommandsAndRejectsUnknown() {
        val main = AppHarness.launch()
        AppHarness.exec(main, "1", "setSetting", """{"settingName":"skin","value":"win8dark"}""")
        val got = AppHarness.exec(main, "2", "getSetting", """{"settingName":"skin"}""")
        assertTrue(got.toString(), got.any { it.endsWith("invokeCallback('2',\"win8dark\")") })
        val unknown = AppHarness.exec(main, "3", "noSuchCommand", "{}")
        assertEquals(1, unknown.count { it.contains("invokeErrorCallback('3'") })
    }
}
