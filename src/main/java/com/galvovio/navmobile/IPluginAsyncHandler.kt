/*
 * Callback contract reporting async outcomes as JSON: success through resolve, failure through
 * reject.
 */
package com.galvovio.navmobile

interface IPluginAsyncHandler {
    fun resolve(resultAsJson: String)
    fun reject(errorAsJson: String)
}
