/*
 * Holds a rectangle for outlining a barcode, and setRect replaces it and schedules both a redraw
 * and a new layout pass.
 */
package com.galvovio.navmobile.barcodescanner

import android.content.Context
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

@Deprecated("Not used")
class BarcodeBoxView(context: Context) : View(context) {
    private val paint = Paint()
    private var mRect = RectF()

    fun setRect(rect: RectF) {
        mRect = rect
        invalidate()
        requestLayout()
    }

}
