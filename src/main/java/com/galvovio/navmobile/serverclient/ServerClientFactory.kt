/*
 * Picks a server client from configManager.serverMode. The two havana mode strings return a new
 * HavanaCloudClient, and every other value returns a new DMServicesClient.
 */
package com.galvovio.navmobile.serverclient

import com.galvovio.navmobile.NAVmobileApplication

object ServerClientFactory {
    @JvmStatic
    fun createClient(app: NAVmobileApplication): ServerClientBase {
        val serverMode = app.configManager.serverMode
        when (serverMode) {
            "server.mode.havana", "server.mode.havana.dev01" ->
                return HavanaCloudClient(app)
            "server.mode.dms" ->
                return DMServicesClient(app)
            else ->
                return DMServicesClient(app)
        }
    }
}
