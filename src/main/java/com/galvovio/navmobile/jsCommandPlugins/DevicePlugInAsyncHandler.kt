/*
 * Reports a plugin command's outcome to the web view by passing success or error payloads, tagged
 * with the command id, to the app manager's JavaScript callbacks.
 */
package com.galvovio.navmobile.JsCommandPlugins

import com.galvovio.navmobile.IPluginAsyncHandler
import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.webViewWrapper.IWebViewWrapper

import org.json.JSONObject

class DevicePlugInAsyncHandler(
	var context : NAVmobileApplication,
	var view : IWebViewWrapper,
	var commandId: String) : IPluginAsyncHandler {
	override fun reject(errorAsJson: String) {
		try {
			// The error arrives as JSON; only its "message" string is forwarded, quoted as a
			// JavaScript string literal.
			val errRequestObject = JSONObject(errorAsJson);
			var msg = errRequestObject.getString("message")
			context.appManager.execErrorJSCallback(view, commandId, JSONObject.quote(msg));
		}
		catch (ex : Exception){
			// Invalid JSON or a missing "message" key lands here, so a fixed text is sent instead.
			context.appManager.execErrorJSCallback(view, commandId, "Uknown error!");
		}
	}

	override fun resolve(resultAsJson: String) {
		try {
			context.appManager.execSuccessJSCallback(view, commandId, resultAsJson);
		}
		catch (ex: Exception){

		}
	}

}
