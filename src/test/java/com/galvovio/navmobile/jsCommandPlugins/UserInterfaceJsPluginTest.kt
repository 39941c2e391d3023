/*
 * Checks user interface commands against the main activity. The loading message shows a progress
 * dialog and disables the web view until it is hidden. The secure window flag follows the
 * screenshot commands, and the pull-to-sync swipe layout is shown or hidden on command.
 */
package com.galvovio.navmobile.jsCommandPlugins

import android.app.ProgressDialog
import android.view.View
import android.view.WindowManager
import com.galvovio.navmobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UserInterfaceJsPluginTest : PluginTestSupport() {
    @Test
    fun loadingMessageBlocksTheViewUntilHidden() {
        assertEquals("ok:{\"text\":\"x\"}", exec("showLoadingMsg", """{"text":"x"}"""))
        val dialog = ShadowDialog.getLatestDialog() as ProgressDialog
        assertTrue(dialog.isShowing)
        // While the dialog is up the web view is disabled, so the page takes no input; hiding the
        // message enables it again.
        assertFalse(app.appManager.mWebView.getView().isEnabled)
        assertEquals("ok:{}", exec("hideLoadingMsg", "{}"))
        assertFalse(dialog.isShowing)
        assertTrue(app.appManager.mWebView.getView().isEnabled)
        // a dialog that is already gone at hide does not keep the next one from showing
        exec("showLoadingMsg")
        (ShadowDialog.getLatestDialog() as ProgressDialog).dismiss()
        exec("hideLoadingMsg")
        exec("showLoadingMsg")
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun screenshotFlagAndPullToSyncFollowTheCommands() {
        assertEquals("ok:{}", exec("disableScreenshot"))
        // FLAG_SECURE in the window attributes is what disableScreenshot sets; enableScreenshot
        // must clear that bit again.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertEquals("ok:{}", exec("enableScreenshot"))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE == 0)
        val swipe = activity.findViewById<View>(R.id.activity_main_swipe_refresh_layout)
        assertEquals("ok:{}", exec("hidepulltosync"))
        assertEquals(View.GONE, swipe.visibility)
        assertEquals("ok:{}", exec("showpulltosync"))
        assertEquals(View.VISIBLE, swipe.visibility)
        // Only the ok answer of hideKeyboard is checked.
        assertEquals("ok:{}", exec("hideKeyboard"))
    }
}
