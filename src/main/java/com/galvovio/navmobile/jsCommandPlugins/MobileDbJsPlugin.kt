/*
 * Routes two web-view commands to the app's database manager and reports each result to the
 * calling page through the success or error callback keyed by the command id. processCommand picks
 * the handler by exact command name and returns true for either, false for any other name. execSql
 * runs the query on the calling thread, while fetchSql parses its arguments first, runs the query
 * on a new thread and posts the callback back through mainActivity's UI thread. Both wait for the
 * optional "fetchTimeout" setting, in milliseconds, before answering.
 */
package com.galvovio.navmobile.jsCommandPlugins

import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.webViewWrapper.IWebViewWrapper

import org.json.JSONObject

/**
 * Mobile DB Js Plugin class.
 */
class MobileDbJsPlugin: JsCommandPlugInBase() {

    private val DMS_EXEC_SQL = "execsql"
    private val DMS_FETCH_SQL = "fetchsql"

    /**
     * Blocks the caller for the query plus any configured delay; any exception, such as a missing
     * "query" key or a non-numeric fetchTimeout, becomes an error callback carrying its message.
     */
    private fun execSql(commandId: String, commandName: String, argumentsString: String, currentAppView: IWebViewWrapper, DMSApplication: NAVmobileApplication){
        try {
            val jsonArgs =  JSONObject(argumentsString)
            val jsonResult = DMSApplication.databaseManager.execSql(jsonArgs.getString("query"))

            // For example, fetchTimeout "500" delays the callback by 500 ms, while an empty or
            // absent setting skips the sleep.
            val timeOut = DMSApplication.webModuleSettings.getSetting("fetchTimeout")
            if(timeOut != "" && timeOut != null) {
                Thread.sleep(timeOut.toInt().toLong())
            }

            DMSApplication.appManager.execSuccessJSCallback(currentAppView, commandId, jsonResult)
        } catch (t: Exception){
            DMSApplication.appManager.execErrorJSCallback(currentAppView, commandId, t.message)
        }
    }

    private fun fetchSql(commandId: String, commandName: String, argumentsString: String, currentAppView: IWebViewWrapper, DMSApplication: NAVmobileApplication){
        try{

            // Parsing happens before the thread starts, so malformed JSON or a missing "query" is
            // reported synchronously by the outer catch.
            val jsonArgs =  JSONObject(argumentsString)
            val query = jsonArgs.getString("query")
            Thread {
                try {
                    val jsonResult = DMSApplication.databaseManager.fetchSql(query)

                    val timeOut = DMSApplication.webModuleSettings.getSetting("fetchTimeout")
                    if(timeOut != "" && timeOut != null) {
                        Thread.sleep(timeOut.toInt().toLong())
                    }

                    // Both callbacks are reached only through mainActivity, so when it is null
                    // neither is sent.
                    mainActivity?.runOnUiThread { DMSApplication.appManager.execSuccessJSCallback(currentAppView, commandId, jsonResult)}
                } catch (e: Exception) {
                    mainActivity?.runOnUiThread { DMSApplication.appManager.execErrorJSCallback(currentAppView, commandId, e.message)}
                }
            }.start()

        } catch (e: Exception){
            DMSApplication.appManager.execErrorJSCallback(currentAppView, commandId, e.message)
        }
    }

    override fun getCommandNames()  = arrayOf(DMS_EXEC_SQL, DMS_FETCH_SQL)

    override fun processCommand(commandId: String, commandName: String, argumentsString: String, currentAppView: IWebViewWrapper, DMSApplication: NAVmobileApplication) : Boolean {
        if(commandName == DMS_EXEC_SQL){
            execSql(commandId, commandName, argumentsString, currentAppView, DMSApplication)
            return true
        } else if (commandName == DMS_FETCH_SQL){
            fetchSql(commandId, commandName, argumentsString, currentAppView, DMSApplication)
            return true
        }
        return false
    }
    override fun checkAndRequestDevicePermissions(commandName:String?): Boolean = true

}
