package com.galvovio.navmobile.webViewWrapper

import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.managers.LogManager

/** Grants the page's geolocation requests (the app asks for the location permission itself) and logs its console. */
internal class DynamicsMobileChromeClient(private val context: NAVmobileApplication) : WebChromeClient() {

    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback) {
        callback.invoke(origin, true, false)
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        LogManager.debug("WebView console", consoleMessage.message())
        return true
    }
}
