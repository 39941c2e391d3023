package com.galvovio.navmobile.start

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** WebView shadow that keeps every script evaluated and every URL loaded (ShadowWebView keeps only the last). */
@Implements(WebView::class)
class RecordingWebView : com.galvovio.navmobile.printer.PrintingWebView() {

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        synchronized(log) { log.add("JS $script") }
        super.evaluateJavascript(script, callback)
    }

    @Implementation
    override fun loadUrl(url: String) {
        synchronized(log) { log.add("LOAD $url") }
        super.loadUrl(url)
    }

    companion object {
        @JvmField
        val log = mutableListOf<String>()
    }
}
