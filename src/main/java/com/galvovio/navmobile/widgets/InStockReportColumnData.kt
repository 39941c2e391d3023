/*
 * Describes one widget column by its label, display length, visibility flag and optional query
 * field name.
 */
package com.galvovio.navmobile.widgets

data class InStockReportColumnData(var name :String,
                                   var contentLength : Int,
                                   var isVisible : Boolean,
                                   var sqlFieldName : String? = null)
