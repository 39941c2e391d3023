package com.galvovio.navmobile.handlers

import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.webViewWrapper.IWebViewWrapper

import org.json.JSONObject

/**
 * A DevicePlugInAsyncHandler object executes the JS callbacks for native plugins
 * executed asynchronously.
 * An asynchronous operation can be resolved or rejected
 */
class DevicePlugInAsyncHandler (
    var context: NAVmobileApplication,
    var view: IWebViewWrapper,
    var commandId:String,
) :
    IPluginAsyncHandler {

    /**
     * The asynchronous operation has finished successfully
     */
    override fun resolve(resultAsJson: String) {
        // Any exception thrown while running the success callback is swallowed, so a resolve never
        // propagates an error to the plugin.
        try {
            this.context.appManager.execSuccessJSCallback(this.view, this.commandId, resultAsJson)
        }
        catch(e:Exception) {    }
    }

    /**
     * The asynchronous operation has finished with an error to be reported
     */
    override fun reject(errorAsJson: String) {
        try {
            // Malformed JSON or a missing "message" key throws JSONException. The generic fallback
            // message is then sent instead, without quotes.
            val jsonObject = JSONObject(errorAsJson)
            val msg = jsonObject.getString("message")
            // The message goes to the callback wrapped in single quotes, for example 'Timeout'.
            this.context.appManager.execErrorJSCallback(this.view, this.commandId, "'$msg'")
        }
        catch(e:Exception) {
            this.context.appManager.execErrorJSCallback(this.view, commandId, "Uknown error!")
        }
    }

}
