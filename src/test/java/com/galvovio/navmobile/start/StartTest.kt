/*
 * Robolectric tests that drive the app through AppHarness and check its events: each launches the
 * launcher activity, acts on it, then looks for LOAD and JS lines. They cover the page bridge and
 * first page load, command callbacks for known and unknown commands, pull-to-refresh whose dialog
 * answer decides whether the sync page loads, and the back key being passed to the page.
 */
package com.galvovio.navmobile.start

import android.content.DialogInterface
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.R
import com.galvovio.navmobile.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class StartTest {

    @Test
    fun launcherIsMainActivityWithPageBridge() {
        val main = AppHarness.launch()
        assertTrue(RuntimeEnvironment.getApplication() is NAVmobileApplication)
        assertTrue(main is MainActivity)
        assertNotNull(shadowOf(AppHarness.webView(main)).getJavascriptInterface("_appManager"))
        // The first page load happens during launch, so the first events() call holds it.
        assertTrue(AppHarness.events().any { it.startsWith("LOAD file:///") })
    }

    @Test
    fun bridgeAnswersKnownCommandsAndRejectsUnknown() {
        val main = AppHarness.launch()
        // Command 2 reads back what command 1 wrote; exec stops waiting once a JS line with ('2'
        // appears.
        AppHarness.exec(main, "1", "setSetting", """{"settingName":"skin","value":"win8dark"}""")
        val got = AppHarness.exec(main, "2", "getSetting", """{"settingName":"skin"}""")
        // The callback value is JSON-encoded, hence the quoted string; got.toString() shows every
        // event if this fails.
        assertTrue(got.toString(), got.any { it.endsWith("invokeCallback('2',\"win8dark\")") })
        val unknown = AppHarness.exec(main, "3", "noSuchCommand", "{}")
        // The unknown command must get exactly one error callback.
        assertEquals(1, unknown.count { it.contains("invokeErrorCallback('3'") })
    }

    @Test
    fun pullToRefreshAsksThenLoadsTheSyncPage() {
        val main = AppHarness.launch()
        val layout = main.findViewById<SwipeRefreshLayout>(R.id.activity_main_swipe_refresh_layout)
        fun pull(button: Int): List<String> {
            // Drains earlier events so the returned list holds only what this pull causes.
            AppHarness.events()
            // Down, move and up at event times 0, 1 and 2 ms, y going 0, 200, 400: a 400-pixel
            // downward drag that starts the refresh.
            for ((t, e) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_UP to 400f).withIndex())
                layout.dispatchTouchEvent(MotionEvent.obtain(0, t.toLong(), e.first, 10f, e.second, 0))
            assertTrue(layout.isRefreshing)
            // The refresh asks through an alert dialog; the button chosen is the answer.
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
            // Either answer must end the refresh indicator.
            return AppHarness.events().also { assertFalse(layout.isRefreshing) }
        }
        assertTrue(pull(DialogInterface.BUTTON_NEGATIVE).none { it.startsWith("LOAD") })
        assertTrue(pull(DialogInterface.BUTTON_POSITIVE).any { it.startsWith("LOAD") && it.endsWith("/sync.html") })
    }

    @Test
    fun backKeyGoesToThePagesPriorViewAndKeepsTheApp() {
        val main = AppHarness.launch()
        // Drains launch events so only the back key's result is checked.
        AppHarness.events()
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(AppHarness.events().any { it.startsWith("JS") && it.contains("navigatePrior()") })
        // The page handled back, so the activity stays open.
        assertFalse(main.isFinishing)
    }
}
