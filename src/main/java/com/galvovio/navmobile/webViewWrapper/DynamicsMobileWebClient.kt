package com.galvovio.navmobile.webViewWrapper

import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.net.Uri
import android.net.http.SslError
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.preference.PreferenceManager
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.managers.ConfigurationManager
import com.galvovio.navmobile.managers.LogManager
import com.galvovio.navmobile.managers.NAVmobileLocationManager

/**
 * The activity owns the certificate dialog, while the application object gives access to the
 * preferences and the app's managers.
 */
internal class DynamicsMobileWebClient(ctx: NAVmobileApplication, private val activity: Activity) : WebViewClient() {

    private val context: NAVmobileApplication = ctx
    private var mWebView: WebView? = null


    /**
     * The API level 26 target matches RenderProcessGoneDetail, which this override receives.
     */
    @TargetApi(26)
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        if (!detail.didCrash()) {
            // Renderer was killed because the system ran out of memory.
            Firebase.crashlytics.log("System killed the WebView rendering process " + "to reclaim memory. Recreating...")
            LogManager.error("System killed the WebView rendering process " + "to reclaim memory. Recreating...")

            return true // The app continues executing.
        }

        // Renderer crashed because of an internal error, such as a memory
        // access violation. Returning false lets the app crash.
        Firebase.crashlytics.log("The WebView rendering process crashed!")
        LogManager.error("The WebView rendering process crashed!")

        return false
    }

    override fun onReceivedSslError(
        view: WebView,
        handler: SslErrorHandler,
        error: SslError
    ) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        // Once the flag is stored as true, every later certificate error proceeds without a dialog
        // until the flag is cleared.
        if (sharedPreferences.getBoolean("NoSSLCheck", false)) {
            LogManager.debug("SSL certificate error opt out")
            handler.proceed()
            return
        }

        val myurl: String = error.url
        var shortenedUrl: String = myurl
        if (shortenedUrl.indexOf("/", 0) > 0) {
            val tmp = myurl.split("/").toTypedArray()
            if (tmp.size > 2) {
                shortenedUrl = tmp[2]
                if (shortenedUrl.indexOf(":", 0) > 0) {
                    shortenedUrl = shortenedUrl.split(":").toTypedArray()[0]
                }
            }
        }

        var message = "$shortenedUrl\n\n"
        val builder = AlertDialog.Builder(activity)
        // Only the four listed kinds keep the host line; any other primaryError replaces the whole
        // message with generic text.
        message = when (error.primaryError) {
            SslError.SSL_NOTYETVALID -> "${message}The certificate is not yet valid!"
            SslError.SSL_EXPIRED -> "${message}The certificate has expired!"
            SslError.SSL_IDMISMATCH -> "${message}The certificate Hostname mismatch!"
            SslError.SSL_UNTRUSTED -> "${message}The certificate authority is not trusted!"
            else -> "SSL Certificate error"
        }
        message += "\n\nDo you want to continue anyway and remember this decision?"
        builder.setTitle("SSL Certificate Error")
        builder.setMessage(message)

        // Both buttons write the flag, so choosing cancel clears a value stored earlier. The
        // handler is resolved only when the user presses a button.
        val editor = sharedPreferences.edit()
        builder.setPositiveButton("continue") { _, _ -> // Ignore SSL certificate errors
            editor.putBoolean("NoSSLCheck", true);
            editor.apply();
            handler.proceed()
        }
        builder.setNegativeButton("cancel") { _, _ ->
            editor.putBoolean("NoSSLCheck", false);
            editor.apply();
            handler.cancel()
        }
        val dialog = builder.create()
        dialog.show()
    }

    @Deprecated("Deprecated in Java")
    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        // The loading message is hidden before the filter below, so it is cleared even for errors
        // that are then ignored.
        context.uiManager.hideLoadingMsg()

        if (description.contains("The protocol isn't supported"))
        // unsupported protocols are not reported
            return

        LogManager.error("MainActivity.ReceiveError $errorCode:$description->$failingUrl")

        // The dialog takes the view's context and cannot be cancelled, so only OK closes it.
        val alertDialog = AlertDialog.Builder(view.context).create()
        alertDialog.setTitle("DMS error")
        alertDialog.setMessage("$description ;code:$errorCode ;url:$failingUrl")
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, view.context.getString(android.R.string.ok)) { dialog, which -> dialog.dismiss() }
        alertDialog.setCancelable(false)
        alertDialog.show()
    }

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // The finally block logs after whichever branch ran, while exceptions still propagate to
        // the caller.
        try {
            val parts = url.split("/").toTypedArray()

            // extract the file name
            if (parts.isNotEmpty()) {
                try {
                    // Example: ".../ABC.html" gives the last part "ABC.html", and the "." split
                    // keeps "ABC". The task code is only logged.
                    var taskCode: String = parts.last()
                    if (taskCode.contains(".html")) {
                        val taskCodeHtmlRemoved = taskCode.split(".")
                        taskCode = taskCodeHtmlRemoved.first()
                    }
                    LogManager.debug("Task load: $taskCode")
                } catch (e: Exception) {
                    LogManager.error("Task load detection err", e.message.toString())
                }
            }

            if (url.endsWith("undefined.html")) {
                // load the module page
                view.loadUrl(
                    "file://" + ConfigurationManager.ROOT_WEB_FOLDER + "/" + context.appManager.moduleCode + ".html"
                )
            } else if (url.startsWith("nmcr://ready/")) {
                // execute conditional command
                // it is used for asynchronous communication from the web module to the mobile app manager

                // nmcr://ready/taskCode/commandName/command
                // splits by '/'
                val params : List<String> = Uri.parse(url).pathSegments
                val taskCode = params[0]
                val commandName = params[1]
                var command = ""
                if (params.size > 2) {
                    command = params[2]
                }
                context.appManager.execCommand(taskCode, commandName, command)

            } else {
                // check location permission only if the module requires it
                val app = view.context.applicationContext as NAVmobileApplication
                // Only the exact string "true" enables tracking. The status check and activation
                // then run on every such navigation, and the URL is stored as last loaded before
                // the view loads it.
                if (app.webModuleSettings.getSetting("\$agnt.tracklocation") == "true") {
                    NAVmobileLocationManager.statusCheck(activity)
                    context.locationManager.activate()
                }

                // load the given url, typically next task url
                context.configManager.setLastLoadedUrl(url);
                view.loadUrl(url)
            }
        } finally {
            Log.i("navmobile", "executed")
        }
        // Returning true in every branch means the WebView never loads a URL on its own; each
        // navigation goes through the branches above.
        return true
    }
}
