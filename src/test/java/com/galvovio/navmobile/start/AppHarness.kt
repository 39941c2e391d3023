package com.galvovio.navmobile.start

import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageInfo
import android.os.Environment
import android.os.Looper
import android.os.Vibrator
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowVibrator
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

/**
 * Plays Android and the web page around the app (needs @Config(shadows = [RecordingWebView::class])):
 * launches the manifest's launcher activity, hands commands to the WebView's `_appManager` object on a
 * bridge thread as the page does, idles the main looper, and collects what the app does: scripts it
 * evaluates (JS), pages it loads (LOAD), activities it starts (ACTIVITY, each one started), toasts (TOAST),
 * dialogs (DIALOG) and vibrations (VIBRATE).
 */
object AppHarness {
    /** Activities started so far, the launcher first. */
    val activities = mutableListOf<Activity>()
    private var seenLog = 0
    private var seenToasts = 0
    private var seenDialogs = 0
    private var seenApp: Any? = null
    /** Answer the app's permission requests as a user tapping Allow (the start's -Dstart.allow=true). */
    var allowPermissions = false
    private val answered = mutableListOf<Any>()
    /** The status the app quit with (System.exit, caught as [ExitCalled] by the start's security manager), if it did. */
    var exitStatus: Int? = null
    /** The host's own part, done each time before the main looper idles (the start's GPS fix). */
    var beforeIdle: () -> Unit = {}

    class ExitCalled(val status: Int) : SecurityException("exit $status")

    fun launch(): Activity {
        // The device's WebView package (a version the app accepts).
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.android.webview"; versionName = "120.0.6099.230"
        })
        synchronized(RecordingWebView.log) { RecordingWebView.log.clear() }
        // As on a device, the public folders (Documents...) lie inside the external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        activities.clear(); seenLog = 0; seenToasts = 0; seenDialogs = 0
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return start(intent)
    }

    fun start(intent: android.content.Intent): Activity {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(cls, intent).setup().get().also { activities.add(it) }
    }

    fun webView(activity: Activity): WebView = find(activity.window.decorView)!!

    private fun find(v: View): WebView? = when (v) {
        is WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }

    /** Calls `_appManager.execCommand(id, name, args)` as the page does, then waits (up to [waitMs]) for the callback of [id]. */
    fun exec(activity: Activity, id: String, name: String, args: String, waitMs: Long = 3000): List<String> {
        val bridge = shadowOf(webView(activity)).getJavascriptInterface("_appManager")
        val method = bridge.javaClass.methods.first {
            it.name == "execCommand" && it.isAnnotationPresent(JavascriptInterface::class.java)
        }
        var failure: Throwable? = null
        val thread = Thread({ try { method.invoke(bridge, id, name, args) } catch (t: Throwable) { failure = t.cause ?: t } }, "JavaBridge")
        thread.start(); thread.join()
        failure?.let { return listOf("BRIDGE-ERROR $it") }
        val out = mutableListOf<String>()
        val end = System.currentTimeMillis() + waitMs
        do {
            out += events()
            if (exitStatus != null || out.any { it.startsWith("JS") && it.contains("('$id'") }) break
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
        return out
    }

    /**
     * Plays the customer at the payment SDK's card form ([purchase], a PurchaseActivity): fills in [card] (holder,
     * number, MM/YY, CVC), taps Pay, waits (up to 15 s) for the activity to end and hands its result to [opener].
     */
    fun payByCard(purchase: Activity, opener: Activity, card: List<String>) {
        val views = mutableListOf<View>()
        fun walk(v: View) { views += v; if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) } }
        walk(purchase.window.decorView)
        views.filterIsInstance<EditText>().zip(card).forEach { (field, text) -> field.setText(text) }
        views.filterIsInstance<Button>().single().performClick()
        val end = System.currentTimeMillis() + 15000
        while (!purchase.isFinishing && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        shadowOf(opener).receiveResult(purchase.intent, shadowOf(purchase).resultCode, shadowOf(purchase).resultIntent)
    }

    /** Idles the main looper and returns what happened since the last call; activities started are started. */
    fun events(): List<String> {
        var exit: ExitCalled? = null
        try {
            beforeIdle()
            shadowOf(Looper.getMainLooper()).idle()
        } catch (t: Throwable) {
            exit = generateSequence(t) { it.cause }.filterIsInstance<ExitCalled>().firstOrNull() ?: throw t
        }
        val out = mutableListOf<String>()
        // Each test has its own application: what an earlier one saw counts for nothing.
        if (RuntimeEnvironment.getApplication() !== seenApp) {
            seenApp = RuntimeEnvironment.getApplication(); seenToasts = 0; seenDialogs = 0
        }
        synchronized(RecordingWebView.log) {
            out += RecordingWebView.log.drop(seenLog); seenLog = RecordingWebView.log.size
        }
        val app = RuntimeEnvironment.getApplication()
        val toasts = shadowOf(app).shownToasts
        toasts.drop(seenToasts).forEach { out += "TOAST " + ReflectionHelpers.getField<String>(Shadow.extract(it), "text") }
        seenToasts = toasts.size
        val dialogs = ShadowDialog.getShownDialogs()
        dialogs.drop(seenDialogs).forEach {
            out += if (it is AlertDialog) "DIALOG ${shadowOf(it).title} | ${shadowOf(it).message}"
            else "DIALOG ${shadowOf(it).title}"
        }
        seenDialogs = dialogs.size
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        if (vibrator.milliseconds > 0) {
            out += "VIBRATE ${vibrator.milliseconds} ms"
            ReflectionHelpers.setStaticField(ShadowVibrator::class.java, "milliseconds", 0L)
        }
        if (allowPermissions) activities.forEach { a ->
            val ask = shadowOf(a).lastRequestedPermission
            if (ask != null && answered.none { it === ask }) {
                answered += ask
                shadowOf(app).grantPermissions(*ask.requestedPermissions)
                ReflectionHelpers.setField(a, "mHasCurrentPermissionsRequest", false) // answered: the activity may ask again
                a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, IntArray(ask.requestedPermissions.size))
                out += "PERMISSIONS allowed ${ask.requestedPermissions.joinToString()}"
            }
        }
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            out += "ACTIVITY $intent"
            val cls = intent.component?.className
            if (cls != null && runCatching { Class.forName(cls) }.getOrNull()?.let { Activity::class.java.isAssignableFrom(it) } == true) {
                try { start(intent) } catch (t: Throwable) { out += "ACTIVITY-ERROR $cls: $t" }
            }
        }
        exit?.let { exitStatus = it.status; out += "EXIT ${it.status}" }
        return out
    }
}
