package com.galvovio.navmobile.handlers

/**
 * IPluginAsyncHandler describes the asynchronous operations that a native HAVANA frawmwork plugin can handle
 */
interface IPluginAsyncHandler {
    fun resolve(resultAsJson:String) // The asynchronous operation has finished successfully
    /**
     * errorAsJson should be a JSON object with a string "message" field.
     */
    fun reject(errorAsJson:String) // The asynchronous operation has finished with an error to be reported
}
