/*
 * Declares an empty internal class that has no members or behaviour.
 */
package com.galvovio.navmobile.widgets

internal class InStockReportColumnDataExternalSyntheticBackport0 {
}
