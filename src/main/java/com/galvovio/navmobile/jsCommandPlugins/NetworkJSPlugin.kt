/*
 * Hands the IP-address and open-browser commands to the app manager, passing the raw argument
 * string through unparsed. processCommand returns true once a command is handed on and false for
 * unknown names. An exception from the manager is reported to the page as an error callback, and
 * the method then returns false.
 */
package com.galvovio.navmobile.jsCommandPlugins

import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.webViewWrapper.IWebViewWrapper

/**
 * Network Js Plugin class.
 */
class NetworkJSPlugin: JsCommandPlugInBase()  {

    private val DMS_GET_IP_ADDRESS = "getIPAddress"
    private val DMS_OPEN_WEB_BROWSER = "openWebBrowser"

    override fun getCommandNames() = arrayOf(DMS_GET_IP_ADDRESS, DMS_OPEN_WEB_BROWSER)

    override fun processCommand(commandId: String, commandName: String, argumentsString: String, currentAppView: IWebViewWrapper, DMSApplication: NAVmobileApplication) : Boolean
    {
        try {
            if (commandName == DMS_GET_IP_ADDRESS) {
                DMSApplication.appManager.getIPAddress(currentAppView, commandId, argumentsString)
                return true
            }
            if (commandName == DMS_OPEN_WEB_BROWSER) {

                DMSApplication.appManager.openWebBrowser(currentAppView, commandId, argumentsString)

                return true
            }

            return false
        } catch (e: Exception) {
            // toString() on a null message sends the text "null".
            DMSApplication.appManager.execErrorJSCallback(currentAppView, commandId, e.message.toString())
        }

        return false
    }

    override fun checkAndRequestDevicePermissions(commandName:String?): Boolean = true

}
