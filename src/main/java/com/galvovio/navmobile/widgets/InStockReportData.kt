/*
 * Holds one in-stock report row as text; number, name and quantity are required, while lot, batch
 * and unit default to null.
 */
package com.galvovio.navmobile.widgets

data class InStockReportData(var no : String
                             , var name : String
                             , var qty : String
                             , var lot : String? = null
                             , var batch : String? = null
                             , var unitOfMeasure : String? = null)
