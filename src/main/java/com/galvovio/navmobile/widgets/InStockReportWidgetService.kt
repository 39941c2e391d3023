/*
 * Hands the widget's collection view an InStockReportWidgetRemoteViewFactory bound to this
 * service.
 */
package com.galvovio.navmobile.widgets

import android.content.Intent
import android.widget.RemoteViewsService

class InStockReportWidgetService : RemoteViewsService() {

    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory =
        InStockReportWidgetRemoteViewFactory(this)
}
