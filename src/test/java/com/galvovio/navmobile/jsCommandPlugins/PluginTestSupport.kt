/*
 * Base for the plugin tests. Before each test it starts the main activity under Robolectric. exec,
 * send and await then pass commands to the app manager and read the answer back from the last
 * script the app evaluated in its web view. exec runs send and await together under a fresh id.
 * Calling send and await apart serves commands that answer only after a picker or another screen
 * returns.
 */
package com.galvovio.navmobile.jsCommandPlugins

import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.WebView
import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.activities.MainActivity
import org.json.JSONObject
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/** Starts the app's launcher activity and sends commands to `_appManager` as the page does. */
abstract class PluginTestSupport {
    lateinit var app: NAVmobileApplication
    lateinit var activity: MainActivity
    /**
     * seq numbers the exec ids t1, t2 and so on; await's default id is the latest of them.
     */
    private var seq = 0

    @Before
    fun launch() {
        // The WebView package is set before the activity is built, so the app finds a WebView
        // version when it creates its web view.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { versionName = "120.0.6099.230" })
        app = RuntimeEnvironment.getApplication() as NAVmobileApplication
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Returns "ok:<data>" or "err:<message>" of the callback the app evaluates, or "none". */
    fun exec(name: String, args: String = "{}", waitMs: Long = 5000): String {
        val id = "t${++seq}"
        app.appManager.execCommand(id, name, args)
        return await(id, waitMs)
    }

    /** Sends a command whose answer comes later (after a picker or another screen). */
    fun send(id: String, name: String, args: String = "{}") {
        app.appManager.execCommand(id, name, args)
        // Idling once runs what the command posted, so the test can then inspect started
        // activities or permission requests.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun await(id: String = "t$seq", waitMs: Long = 5000): String {
        val end = System.currentTimeMillis() + waitMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // Only the latest evaluated script is examined, so the answer must be the most recent
            // evaluation.
            val js = shadowOf(app.appManager.mWebView.getView() as WebView).lastEvaluatedJavascript ?: ""
            val ok = js.indexOf("invokeCallback('$id',")
            // For id t1 and the script invokeCallback('t1',{}), the start is 0 + 2 + 18 = 20, just
            // past the prefix, and the final ) is cut off, giving {}.
            if (ok >= 0) return "ok:" + js.substring(ok + id.length + 18, js.length - 1)
            val err = js.indexOf("invokeErrorCallback('$id','")
            // The error prefix has 21 characters before the id and three after it. The last two
            // characters are dropped, and the rest is parsed as a JSON object whose message is
            // returned.
            if (err >= 0) return "err:" + JSONObject(js.substring(err + id.length + 24, js.length - 2)).getString("message")
            // With no answer by the deadline, await returns none instead of failing.
            if (System.currentTimeMillis() > end) return "none"
            Thread.sleep(20)
        }
    }
}
