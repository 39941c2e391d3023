package com.galvovio.navmobile.jsCommandPlugins

import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.activities.MainActivity
import com.galvovio.navmobile.webViewWrapper.IWebViewWrapper

/**
 * Base for handlers of named commands from web content; each plugin lists the names it handles.
 */
abstract class JsCommandPlugInBase {
    @JvmField
    var mainActivity: MainActivity?= null

    abstract fun getCommandNames(): Array<String>

    /**
     * Checks whether appropriate device permissions are granted for the given command name.
     * @return True if permissions are granted.
     */
    abstract fun checkAndRequestDevicePermissions(commandName: String? = null): Boolean

    /**
     * This method is called when a command is received.
     * @param[commandId] Id of the command.
     * @param[commandName] Name of the command to process.
     * @param[arguments] Arguments of the command to process.
     * @param[view] Current web view.
     * @param[context] Context of the application.
     * @return Returns true if this plugin was responsible for processing this command false otherwise.
     */
    abstract fun processCommand(
        commandId: String, commandName: String, arguments: String,
        view: IWebViewWrapper, context: NAVmobileApplication
    ): Boolean
}
