/*
 * Wraps one Android WebView behind IWebViewWrapper, forwarding loading, script evaluation,
 * JavaScript interfaces, enabling, reload and cache clearing to it. initialize should run before
 * pages load. It enables JavaScript, file access and geolocation, attaches the custom page and
 * chrome clients, and exposes the app manager to page scripts as "_appManager". getWebViewVersion
 * reads the installed WebView package through androidx.webkit.
 */
package com.galvovio.navmobile.webViewWrapper

import android.app.Activity
import android.content.pm.PackageInfo
import android.graphics.Rect
import android.os.IBinder
import android.util.Log
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import com.galvovio.navmobile.NAVmobileApplication

class StandardWebView(app: NAVmobileApplication, v: WebView, aActivity: Activity) : IWebViewWrapper {
    private val context : NAVmobileApplication;
    private var webView: WebView = v;
    private var activity: Activity = aActivity;

    init {
        context = app;
    }

    override fun post(action: Runnable): Boolean {
        return webView.post(action)
    }

    override fun initialize() {
        // This is a static setting, so debugging is enabled for every WebView in the process, not
        // only this one.
        WebView.setWebContentsDebuggingEnabled(true);

        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT;
        webView.settings.javaScriptEnabled = true;
        webView.settings.setGeolocationEnabled(true);
        webView.settings.allowFileAccess = true;
        webView.settings.allowUniversalAccessFromFileURLs = true;

        // The setter is looked up by name with an int parameter and invoked on this view's
        // settings. Any failure is logged, and initialization continues.
        try {
            // the mixed content mode is set through reflection
            val myMethod = WebSettings::class.java.getMethod(
                "setMixedContentMode",
                *arrayOf<Class<*>>(Integer.TYPE)
            )
            myMethod.invoke(webView.settings, WebSettings.MIXED_CONTENT_NEVER_ALLOW)
            Log.d("dms", "MixedContentMode allowed")
        } catch (e: Exception) {
            Log.e("dms", e.message.toString())
        }

        webView.isHapticFeedbackEnabled = true;
        // The activity is passed on so the client's certificate dialog has a window to attach to.
        webView.webViewClient = DynamicsMobileWebClient(context, activity);
        webView.webChromeClient = DynamicsMobileChromeClient(context);
        // Page scripts reach the app manager under this name; it becomes visible to pages loaded
        // after this call.
        webView.addJavascriptInterface(context.appManager, "_appManager");
    }

    override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>) {
        // Evaluation is asynchronous, and the callback receives the script's result as a
        // JSON-encoded string.
        webView.evaluateJavascript(script, resultCallback);
    }

    override fun loadUrl(url: String) {
        webView.loadUrl(url);
    }

    override fun getWindowToken(): IBinder? {
        return webView.windowToken;
    }

    override fun addJavascriptInterface(obj: Any, name: String) {
        webView.addJavascriptInterface(obj, name);
    }

    override fun setLayerType(layerType: Int) {
        Log.d("tencent", "setLayerType");
    }

    override fun getView(): View {
        return webView;
    }

    override fun setEnabled(b: Boolean) {
        webView.isEnabled = b;
    }

    @Override
    override fun requestFocus(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        return false;
    }

    override fun reload() {
        webView.reload();
    }

    override fun clearCache() {
        // Passing true also deletes disk-cached files, not only the in-memory cache.
        webView.clearCache(true);
    }

    override fun getWebViewVersion(withVendorName: Boolean): String {
        val info: PackageInfo?;
        var version : String;

        try {
            info = WebViewCompat.getCurrentWebViewPackage(context);
            // Example: with no WebView package and withVendorName true, the result is
            // "Webview:N/A".
            version = if (info != null) {  // can be null sometimes
                info.versionName;
            } else {
                "N/A";
            }
            if (withVendorName) {
                version = "Webview:$version";
            }
            return version;
        } catch (e: NullPointerException) {
            Log.e("ERROR", e.message.toString());
        } catch (e: Exception) {
            Log.e("ERROR", e.message.toString());
            e.printStackTrace()
        }

        // Reached only when one of the catch blocks above ran; both fall through to this fallback.
        return "N/A";
    }

    override fun removeJavascriptInterface(name: String) {
        webView.removeJavascriptInterface(name);
    }
}
