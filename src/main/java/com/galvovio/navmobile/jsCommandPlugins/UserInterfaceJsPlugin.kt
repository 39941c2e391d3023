/*
 * Handles page commands that change the host screen: the loading message, the pull-to-sync layout,
 * the soft keyboard and screenshot blocking. processCommand matches the name and then changes the
 * web view, the uiManager or the activity window. Window and loading-message changes are posted to
 * the UI thread through the nullable mainActivity. Every matched command ends with a success
 * callback to the page, and only the pull-to-sync commands can report an error instead.
 */
package com.galvovio.navmobile.jsCommandPlugins

import android.app.Activity
import android.app.ProgressDialog
import android.view.View
import android.view.WindowManager

import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.R
import com.galvovio.navmobile.activities.MainActivity
import com.galvovio.navmobile.webViewWrapper.IWebViewWrapper

class UserInterfaceJsPlugin : JsCommandPlugInBase() {

    private var progressDialog: ProgressDialog? = null

    override fun getCommandNames(): Array<String> {
        return arrayOf(DMS_SHOW_LOADING,
                DMS_HIDE_LOADING,
                DMS_HIDE_PULLTOSYNC,
                DMS_SHOW_PULLTOSYNC,
                DMS_HIDE_KEYBOARD,
                DMS_DISABLE_SCREENSHOT,
                DMS_ENABLE_SCREENSHOT)
    }

    /**
     * Names are compared exactly and are case-sensitive. An unmatched name returns false and sends
     * no callback.
     */
    override fun processCommand(commandId: String, commandName: String, arguments: String, view: IWebViewWrapper, context: NAVmobileApplication): Boolean {
        when {
            commandName == DMS_SHOW_LOADING -> {
                // The web view is disabled here and enabled again in the hide branch, so input
                // stays blocked between a showLoadingMsg and the hideLoadingMsg that follows it.
                // Because the UI work is posted, the success callback can fire before the message
                // appears when this runs off the UI thread.
                view.setEnabled(false)
                mainActivity!!.runOnUiThread { context.uiManager.showLoadingMsg(mainActivity!! as Activity) }

                // The callback echoes the incoming arguments back, while the other commands return
                // "{}".
                context.appManager.execSuccessJSCallback(view, commandId, arguments)
                return true
            }
            commandName == DMS_HIDE_LOADING -> {
                view.setEnabled(true)
                mainActivity!!.runOnUiThread { context.uiManager.hideLoadingMsg() }

                context.appManager.execSuccessJSCallback(view, commandId, arguments)
                return true
            }
            commandName == DMS_HIDE_PULLTOSYNC -> {
                cmdHidePullToSyncHandle(commandId, commandName, arguments, view,  context)
                return true
            }
            commandName == DMS_SHOW_PULLTOSYNC -> {
                cmdShowPullToSyncHandle(commandId, commandName, arguments, view,  context)
                return true
            }
            commandName == DMS_HIDE_KEYBOARD -> {
                cmdHideKeyboard(commandId, commandName, arguments, view,  context)
                return true
            }
            commandName == DMS_DISABLE_SCREENSHOT -> {
                cmdDisableScreenshot(commandId, commandName, arguments, view,  context)
                return true
            }
            commandName == DMS_ENABLE_SCREENSHOT -> {
                cmdEnableScreenshot(commandId, commandName, arguments, view,  context)
                return true
            }
        }
        return false
    }

    override fun checkAndRequestDevicePermissions(commandName: String?): Boolean {
        return true
    }

    private fun cmdHidePullToSyncHandle(commandId: String, commandName: String, args: String, view: IWebViewWrapper, context: NAVmobileApplication) {
        try {
            // The view is looked up on the activity held by appManager, not on the mainActivity
            // field. The safe call changes nothing when the id is not in the view tree, and
            // success is still reported.
            val layoutSwipe = context.appManager.mainActivity.findViewById<View>(R.id.activity_main_swipe_refresh_layout)
            layoutSwipe?.visibility = View.GONE

            //Call Success Callback
            context.appManager.execSuccessJSCallback(view, commandId, "{}")
        } catch (e: java.lang.Exception) {
            //Error
            context.appManager.execErrorJSCallback(view, commandId, e.message)
        }
    }

    private fun cmdShowPullToSyncHandle(commandId: String, commandName: String, args: String, view: IWebViewWrapper, context: NAVmobileApplication) {
        try {
            val layoutSwipe = context.appManager.mainActivity.findViewById<View>(R.id.activity_main_swipe_refresh_layout)
            layoutSwipe?.visibility = View.VISIBLE

            //Call Success Callback
            context.appManager.execSuccessJSCallback(view, commandId, "{}")
        } catch (e: java.lang.Exception) {
            //Error
            context.appManager.execErrorJSCallback(view, commandId, e.message)
        }
    }

    private fun cmdHideKeyboard(commandId: String, commandName: String, args: String, view: IWebViewWrapper, context: NAVmobileApplication) {
        context.uiManager.hideKeyboard(view, commandId)
        context.appManager.execSuccessJSCallback(view, commandId, "{}")
    }

    private fun cmdDisableScreenshot(commandId: String, commandName: String, args: String, view: IWebViewWrapper, context: NAVmobileApplication) {
        if (mainActivity != null) {
            // FLAG_SECURE keeps the window content out of screenshots and off non-secure displays.
            // When mainActivity is null, no flag is changed, but the page is still told the
            // command succeeded.
            mainActivity!!.runOnUiThread { mainActivity!!.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE) }
        }
        context.appManager.execSuccessJSCallback(view, commandId, "{}")
    }

    private fun cmdEnableScreenshot(commandId: String, commandName: String, args: String, view: IWebViewWrapper, context: NAVmobileApplication) {
        if (mainActivity != null) {
            mainActivity!!.runOnUiThread { mainActivity!!.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
        }
        context.appManager.execSuccessJSCallback(view, commandId, "{}")
    }

    companion object {
        /**
         * These are the names exactly as the page must send them, and the two pull-to-sync names
         * are entirely lower case.
         */
        private val DMS_SHOW_LOADING = "showLoadingMsg"
        private val DMS_HIDE_LOADING = "hideLoadingMsg"
        private val DMS_HIDE_PULLTOSYNC = "hidepulltosync"
        private val DMS_SHOW_PULLTOSYNC = "showpulltosync"
        private val DMS_HIDE_KEYBOARD = "hideKeyboard"
        private val DMS_DISABLE_SCREENSHOT = "disableScreenshot"
        private val DMS_ENABLE_SCREENSHOT = "enableScreenshot"
    }
}
