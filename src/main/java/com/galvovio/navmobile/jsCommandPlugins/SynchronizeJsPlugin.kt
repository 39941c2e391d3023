/*
 * Starts the app's system synchronization when the web view sends the sync command, but only after
 * the network manager reports the device online. Offline requests get a localized error message
 * through the error callback. Online requests hand off to the main activity's loadSystemSyncTask.
 * Only an exception raised while doing so produces a callback here.
 */
package com.galvovio.navmobile.jsCommandPlugins

import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.R
import com.galvovio.navmobile.webViewWrapper.IWebViewWrapper

class SynchronizeJsPlugin:JsCommandPlugInBase() {
    private val DMS_SYNC  = "sync";
    override fun getCommandNames(): Array<String> {
        return arrayOf(DMS_SYNC);
    }

    private fun synchronize(commandId: String, commandName: String, args: String, view: IWebViewWrapper, context : NAVmobileApplication) {

        // Checked before touching the activity, so an offline request never starts the sync task.
        val isOnline = context.networkManager.isNetworkOnline();
        if(!isOnline) {
            val errMsg = context.getString(R.string.err_msg_no_internet_coverage);
            context.appManager.execErrorJSCallback(view, commandId, errMsg);
            return;
        }

        try {
            // A missing activity makes !! throw, which the catch reports. ex.message.toString()
            // sends the text "null" when the exception has no message.
            val mainActivity = this.mainActivity!!
            mainActivity.loadSystemSyncTask();

        }catch (ex : Exception) {
            context.appManager.execErrorJSCallback(view, commandId, ex.message.toString())
        }
    }

    override fun processCommand(commandId: String, commandName: String, arguments: String, view: IWebViewWrapper, context: NAVmobileApplication) : Boolean {
        if(commandName == DMS_SYNC) {
            synchronize(commandId, commandName, arguments, view, context);
            return true; // prevents further command processing
        }
        return false;
    }

    override fun checkAndRequestDevicePermissions(commandName: String?) : Boolean {
        //no device permission check required
        return true;
    }

}
