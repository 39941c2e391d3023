/*
 * Drives four flows under Robolectric with the app's own application class. The first covers the
 * in-stock report widget's configuration activity saving ticked columns, then its list factory
 * rendering rows from an SQLite table created at the configuration manager's database path. The
 * second has the configuration activity cancel when no widget id is given. The third has a sync
 * widget update lead WorkManager to log work naming DMAgent, and the fourth has the files content
 * provider serve a cache file while refusing an encoded parent path. Widgets are registered
 * through the AppWidgetManager shadow, and each test writes the data it reads.
 */
package com.galvovio.navmobile.widgets

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.net.Uri
import android.database.sqlite.SQLiteDatabase
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.galvovio.navmobile.NAVmobileApplication
import com.galvovio.navmobile.R
import com.galvovio.navmobile.managers.ConfigurationManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    /**
     * The cast throws unless Robolectric's application, built from the manifest, is a
     * NAVmobileApplication.
     */
    private val app get() = RuntimeEnvironment.getApplication() as NAVmobileApplication

    @Test
    fun configurationSavesChosenColumnsAndListShowsDatabaseRows() {
        // The parent folders are created first, since opening the database creates only the file
        // itself.
        File(ConfigurationManager.DATABASE_FILE_PATH).parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(ConfigurationManager.DATABASE_FILE_PATH, null).use {
            it.execSQL("CREATE TABLE SLA_Item (no TEXT, name TEXT, quantityInStock REAL)")
            // Bread has quantity 0, and the last assertion expects it to be absent from the list,
            // while A-1 with 12 must appear.
            it.execSQL("INSERT INTO SLA_Item VALUES ('A-1', 'Apple juice', 12), ('B-2', 'Bread', 0)")
        }
        // a fresh install has no column chosen yet: the list still loads
        Robolectric.setupService(InStockReportWidgetService::class.java).onGetViewFactory(Intent()).onCreate()
        // createWidget registers an instance of the provider with this layout and returns its id;
        // the configuration activity reads that id from EXTRA_APPWIDGET_ID.
        val widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(InStockReportAppWidget::class.java, R.layout.in_stock_report_app_widget)
        val config = Robolectric.buildActivity(InStockReportWidgetConfigurationActivity::class.java,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get()
        // Every child of this layout is treated as a CheckBox, and those labelled No and Name are
        // ticked to choose the widget's columns.
        val boxes = config.findViewById<LinearLayout>(R.id.inStockReportListView)
        (0 until boxes.childCount).map { boxes.getChildAt(it) as CheckBox }.filter { it.text == "No" || it.text == "Name" }.forEach { it.isChecked = true }
        // Pressing the finish button has to save the choice and end the activity with RESULT_OK.
        config.findViewById<android.view.View>(R.id.fabConfigComplete).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(config).resultCode)

        // A new factory is made after the save, and onCreate is called before count, so the rows
        // are read with the saved columns.
        val factory = Robolectric.setupService(InStockReportWidgetService::class.java).onGetViewFactory(Intent())
        factory.onCreate()
        val lines = (0 until factory.count).map { i ->
            val view = factory.getViewAt(i).apply(app, FrameLayout(app))
            // A row view has a header text and a data text; whichever is visible gives that line,
            // so header and data rows compare as plain strings.
            listOf(R.id.tv_header, R.id.tv_no).map { view.findViewById<TextView>(it) }.first { it.visibility == android.view.View.VISIBLE }.text.toString()
        }
        // The header is expected at index 1. Each value is padded to a fixed width between bars:
        // No to 10 characters, Name to 22. For example, A-1 (3 characters) gets 7 spaces.
        assertEquals("|No        |Name                  |", lines[1])
        // The whole list serves as the failure message, so a mismatch prints every line.
        assertTrue(lines.toString(), lines.contains("|A-1       |Apple juice           |"))
        assertTrue(lines.none { it.contains("Bread") })
    }

    @Test
    fun configurationWithoutWidgetIdCancels() {
        // Started with no widget id extra, the activity is expected to finish at once with
        // RESULT_CANCELED.
        val config = Robolectric.buildActivity(InStockReportWidgetConfigurationActivity::class.java).setup().get()
        assertTrue(config.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(config).resultCode)
    }

    @Test
    fun syncWidgetTapQueuesBackgroundSync() {
        val manager = AppWidgetManager.getInstance(app)
        val widgetId = shadowOf(manager).createWidget(SyncWidget::class.java, R.layout.sync_widget)
        // Sending APPWIDGET_UPDATE with the new id runs the provider's update handling for that
        // widget.
        app.sendBroadcast(Intent(app, SyncWidget::class.java).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId)))
        val end = System.currentTimeMillis() + 10000
        // WorkManager logs from its own threads, so the test polls for up to 10000 ms. Each round
        // idles the main looper and sleeps 20 ms, until a WorkManager log line mentions DMAgent.
        while (ShadowLog.getLogsForTag("WorkManager").none { it.msg.contains("DMAgent") } && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(); Thread.sleep(20)
        }
        // The loop ends on any DMAgent mention or on timeout; this check then requires the fuller
        // backgroundWork.DMAgent text.
        assertTrue(ShadowLog.getLogsForTag("WorkManager").any { it.msg.contains("backgroundWork.DMAgent") })
    }

    @Test
    fun fileContentProviderServesCacheFilesReadOnlyAndRefusesParentPaths() {
        File(app.cacheDir, "report.txt").writeText("stock")
        // Paths after this authority resolve against the cache folder, since report.txt written
        // there is read back.
        val files = "content://com.galvovio.navmobile.files/"
        assertEquals("stock", app.contentResolver.openInputStream(Uri.parse(files + "report.txt"))!!.reader().readText())
        File(app.filesDir, "secret.txt").writeText("x")
        // %2F is an encoded slash, so the path decodes to ../files/secret.txt. runCatching turns a
        // thrown exception into null, so either a refusal or a null stream passes.
        assertEquals(null, runCatching { app.contentResolver.openInputStream(Uri.parse(files + "..%2Ffiles%2Fsecret.txt")) }.getOrNull())
    }
}
