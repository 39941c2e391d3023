/*
 * Lets the web page list, install and uninstall dynamic feature modules through a DynamicFeatures
 * instance created for each command. Install and uninstall take the bare module name from the
 * arguments and reply with an empty object once the call returns. The feature list is returned
 * inside single quotes.
 */
package com.galvovio.navmobile.jsCommandPlugins

import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.dynamicFeatures.DynamicFeatures
import com.galvovio.navmobile.webViewWrapper.IWebViewWrapper

class DynamicFeaturesJsPlugin: JsCommandPlugInBase() {
    private val DMS_GET_ALL_DYNAMIC_FEATURES = "getAllDynamicFeatures"
    private val DMS_INSTALL_FEATURE = "installFeature"
    private val DMS_UNINSTALL_FEATURE = "uninstallFeature"

    override fun getCommandNames(): Array<String> {
        return arrayOf(DMS_GET_ALL_DYNAMIC_FEATURES, DMS_INSTALL_FEATURE, DMS_UNINSTALL_FEATURE)
    }

    override fun processCommand(
        commandId: String,
        commandName: String,
        arguments: String,
        view: IWebViewWrapper,
        context: NAVmobileApplication
    ): Boolean {
        // A new instance per call, so this plugin keeps no feature state between commands.
        val dynamicFeatures = DynamicFeatures()
            when (commandName) {
                DMS_GET_ALL_DYNAMIC_FEATURES -> {
                    val result = dynamicFeatures.getFeatureList()
                    context.appManager.execSuccessJSCallback(view, commandId ,"'$result'");
                    return true
                }
                DMS_INSTALL_FEATURE -> {
                    // Arguments arrive as a JSON string literal; stripping one leading and one
                    // trailing double quote gives the name, for example "sales" in quotes becomes
                    // sales, while an unquoted name passes unchanged and escapes inside are not
                    // undone.
                    val moduleName = arguments.removePrefix("\"").removeSuffix("\"")
                    dynamicFeatures.install(moduleName)
                    // Success is sent as soon as install returns; no outcome of the install itself
                    // is reported.
                    context.appManager.execSuccessJSCallback(view, commandId ,"{}");//return empty result object
                    return true
                }
                DMS_UNINSTALL_FEATURE -> {
                    dynamicFeatures.uninstallFeature(arguments.removePrefix("\"").removeSuffix("\""))
                    context.appManager.execSuccessJSCallback(view, commandId ,"{}");//return empty result object
                    return true
                }
            }
            return false
        }

    override fun checkAndRequestDevicePermissions(commandName: String?): Boolean {
        return true
    }
}
