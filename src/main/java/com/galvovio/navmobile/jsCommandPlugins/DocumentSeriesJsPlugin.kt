/*
 * Exposes document series storage to the web page through one DocumentSeriesManager owned by the
 * plugin. Reading returns the loaded series as a quoted JSON string. Saving stores the "series"
 * string from the arguments and replies. It then starts a background thread that creates a server
 * client and uploads the series. Load or save failures go to the error callback, while upload
 * failures are only logged.
 */
package com.galvovio.navmobile.jsCommandPlugins

import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.managers.DocumentSeriesManager
import com.galvovio.navmobile.managers.LogManager
import com.galvovio.navmobile.serverclient.ServerClientFactory
import com.galvovio.navmobile.webViewWrapper.IWebViewWrapper

import org.json.JSONObject

class DocumentSeriesJsPlugin: JsCommandPlugInBase() {
    private val DMS_GET_ALL_DOCUMENT_SERIES = "retreiveDocSeries"
    private val DMS_SAVE_ALL_DOCUMENT_SERIES = "saveAllDocSeries"

    /**
     * Created once per plugin instance and shared by both commands.
     */
    private val docSeriesManager = DocumentSeriesManager()

    override fun getCommandNames(): Array<String> {
        return arrayOf(DMS_GET_ALL_DOCUMENT_SERIES, DMS_SAVE_ALL_DOCUMENT_SERIES)
    }

    override fun processCommand(
        commandId: String,
        commandName: String,
        arguments: String,
        view: IWebViewWrapper,
        context: NAVmobileApplication
    ): Boolean {
        when (commandName) {
            DMS_GET_ALL_DOCUMENT_SERIES -> {
                retrieveDocSeries(view, commandId, arguments, context)
                return true
            }

            DMS_SAVE_ALL_DOCUMENT_SERIES -> {
                saveDocSeries(view, commandId, arguments, context)
                // The upload thread starts whether or not saveDocSeries succeeded, because
                // saveDocSeries handles its own exceptions, and it runs after the page has already
                // been answered.
                val t = Thread {
                    try {
                        val client = ServerClientFactory.createClient(context)
                        client.uploadDocSer()
                    } catch (e: Exception) {
                        LogManager.error(e.message)
                    }
                }
                t.start()

                return true
            }
        }

        return false
    }

    override fun checkAndRequestDevicePermissions(commandName: String?): Boolean {
        return true
    }

    private fun retrieveDocSeries(
        view: IWebViewWrapper, commandId: String, args: String,
        context: NAVmobileApplication
    ) {
        try {
            val result = docSeriesManager.loadDocSeries()
            // The series text is sent as a quoted JSON string rather than as a JSON object.
            context.appManager.execSuccessJSCallback(view, commandId, JSONObject.quote(result.toString()))
        } catch (e: Exception) {
            context.appManager.execErrorJSCallback(view, commandId, e.message)
        }
    }

    private fun saveDocSeries(
        view: IWebViewWrapper, commandId: String, args: String,
        context: NAVmobileApplication
    ) {
        try {
            val json = JSONObject(args)
            // getString throws if "series" is missing, giving an error callback and no save.
            val result = json.getString("series")
            docSeriesManager.saveDocSeries(result)
            context.appManager.execSuccessJSCallback(view, commandId , "undefined");
        } catch (e: Exception) {
            context.appManager.execErrorJSCallback(view, commandId, e.message)
        }
    }
}
