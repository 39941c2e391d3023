package com.galvovio.navmobile.databinding

import android.app.Application
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.RemoteViews
import com.galvovio.navmobile.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LayoutsTest {

    /** Each binding class finds every view it looks up, of the type it casts to, in its layout. */
    @Test
    fun everyBindingBindsItsLayout() {
        val ctx = RuntimeEnvironment.getApplication()
        ctx.setTheme(R.style.AppTheme)
        val inflater = LayoutInflater.from(ctx)
        listOf(
            MainBinding::class.java, SyncBinding::class.java, SyncIos7Binding::class.java,
            SyncDarkOrangeBinding::class.java, SignupBinding::class.java,
            DemologinBinding::class.java, ChangepassBinding::class.java, ActivityBarcodeScannerBinding::class.java,
            ActivityCameraBinding::class.java, ActivityPrintBinding::class.java,
            ActivityInStockReportWidgetConfigurationBinding::class.java, SyncWidgetBinding::class.java
        ).forEach { it.getMethod("inflate", LayoutInflater::class.java).invoke(null, inflater) }
        SyncBinding.bind(inflater.inflate(R.layout.sync_win8dark, null)) // has no binding class of its own
        // the widget layouts hold only views RemoteViews accepts
        for (layout in listOf(R.layout.sync_widget, R.layout.in_stock_report_app_widget, R.layout.in_stock_report_app_widget_item)) {
            RemoteViews(ctx.packageName, layout).apply(ctx, FrameLayout(ctx))
        }
    }

    /** The ids the payment SDK's R class holds as constants are the ids the app's resources get. */
    @Test
    fun sdkResourceIdsMatchTheApp() {
        assertEquals(com.fenlalio.glasssdk.R.string.app_name, R.string.app_name)
        assertEquals(com.fenlalio.glasssdk.R.color.colorAccent, R.color.colorAccent)
        assertEquals(com.fenlalio.glasssdk.R.color.colorPrimary, R.color.colorPrimary)
        assertEquals(com.fenlalio.glasssdk.R.color.colorPrimaryDark, R.color.colorPrimaryDark)
    }
}
