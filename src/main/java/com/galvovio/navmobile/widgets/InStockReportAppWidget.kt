package com.galvovio.navmobile.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import com.galvovio.navmobile.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Provider for the in-stock list widget. Each widget instance is rebuilt on its own, keyed by its
 * appWidgetId.
 */
class InStockReportAppWidget : AppWidgetProvider() {

    companion object {
        /**
         * Shared for the whole process. The configuration screen builds its checkboxes from this
         * list in this order, and keys each saved choice by the column name.
         */
        var widgetColumns : MutableList<InStockReportColumnData> = mutableListOf(
            InStockReportColumnData("No",10,false,"no"),
            InStockReportColumnData("Name",22,false,"name"),
            InStockReportColumnData("Qty",7,false,"sumOfAvailPhysical"),
            InStockReportColumnData("BatchId",12,false,"inventBatchId"),
            InStockReportColumnData("Unit of Measure",7,false,"salesUnitOfMeasure")
        )
        /**
         * Rebuilds one widget's views, then asks for the list data to be fetched again.
         */
        fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {

            // Construct the RemoteViews object
            val intent = Intent(context, InStockReportWidgetService::class.java)
            // Lets the remote list service tell which widget instance it is serving.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // When intents are compared, the extras are ignored, so we need to embed the extras
            // into the data so that the extras will not be ignored.
            intent.data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))
            val views = RemoteViews(context.packageName, R.layout.in_stock_report_app_widget)
            views.setRemoteAdapter(R.id.in_stock_report_list_view, intent)
            // The empty view is shown while the adapter has no rows.
            views.setEmptyView(R.id.in_stock_report_list_view,R.id.empty_view)
            // Refresh on demand from the widget itself
            val ids = intArrayOf(appWidgetId)

            // Broadcast back to this provider so a tap on refresh runs onUpdate for this one
            // widget only.
            val refreshIntent = Intent(context, InStockReportAppWidget::class.java)
            refreshIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)

            // Using appWidgetId as the request code keeps a separate PendingIntent per widget.
            // Otherwise FLAG_UPDATE_CURRENT would overwrite the ids of a shared one.
            val pendingIntent = PendingIntent.getBroadcast(
                context, appWidgetId, refreshIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )



            // set last update label
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            // This is the time the views were built on the device, not the time the list data was
            // fetched.
            views.setTextViewText(R.id.in_stock_report_widget_tv_last_sync,
                "Last Update On: ${sdf.format(Date())}")
            // Bind image refresh on click
            views.setOnClickPendingIntent(R.id.in_stock_report_widget_refresh_btn, pendingIntent)
            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views)
            // Force the list data to reload
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId,R.id.in_stock_report_list_view)
        }
    }





    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // There may be multiple widgets active, so update all of them
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }
}
