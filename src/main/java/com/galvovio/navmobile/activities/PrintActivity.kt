package com.galvovio.navmobile.activities

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import com.galvovio.navmobile.databinding.ActivityPrintBinding

/**
 * Prints the HTML text of the "TEXT" extra through the Android print framework.
 */
class PrintActivity : Activity() {
    private lateinit var binding: ActivityPrintBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPrintBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val webView = WebView(this)
        webView.webViewClient = object : WebViewClient() {
            // The document can only be handed to the print framework once it has loaded.
            override fun onPageFinished(view: WebView, url: String?) {
                val printManager = getSystemService(Context.PRINT_SERVICE) as android.print.PrintManager
                printManager.print("Dynamics Mobile", view.createPrintDocumentAdapter("Dynamics Mobile"), null)
            }
        }
        binding.root.addView(webView)
        webView.loadDataWithBaseURL(null, intent.getStringExtra("TEXT") ?: "", "text/html", "UTF-8", null)
    }
}
