/*
 * Draws exhibitor tooltips over the pins drawn by its PinImageView parent. drawPins maps each
 * pin's coordinates into view space. It draws a tooltip for a pin near the last tap, and one for
 * every zone with an exhibitor name matching query. onTouchEvent records a release as lastTapUp
 * and invalidates, so drawPins runs again with the new tap. Every pin is cast to ExhibitorZone, so
 * pins must hold only that type.
 */
package com.veltavo.android.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import com.veltavo.android.model.ExhibitorZone

class FloorplanImageView : PinImageView  {

    init {
        // Sets the tooltip line height: each exhibitor name takes 36 pixels.
        bitmapPaint.textSize = 36f
    }

    var lastTapUp: MotionEvent? = null
    var query: String? = null

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)

    /**
     * Draws the pin image at twice its size at (xFill, yFill), then a light grey box to its right
     * with one line per exhibitor, stacked upward from yFill. The box is as wide as the longest
     * name and as tall as the line count times textSize, padded by 8 pixels each side. With 3
     * names it spans 108 pixels above yFill, plus padding.
     */
    private fun drawExhibitorTooltip(zone: ExhibitorZone, xFill: Float, yFill: Float, canvas: Canvas, image: Bitmap?) {
        val matrix = Matrix()
        val values = floatArrayOf(
                2f, 0f, xFill,
                0f, 2f, yFill,
                0f, 0f, 1f
        )
        matrix.setValues(values)

        // The image comes from pinBitmaps and is asserted non-null.
        canvas.drawBitmap(image!!, matrix, bitmapPaint)
        var maxWidth = 0f
        for (exhibitor in zone.exhibitors) {
            if (bitmapPaint.measureText(exhibitor.name) > maxWidth) {
                maxWidth = bitmapPaint.measureText(exhibitor.name)
            }
        }
        val rect = Rect()
        rect.left = (xFill+42).toInt()
        rect.right = rect.left + maxWidth.toInt()
        rect.bottom = yFill.toInt()
        rect.top = rect.bottom - (zone.exhibitors.size * bitmapPaint.textSize.toInt())
        rect.left -= 8
        rect.right += 8
        rect.top -= 8
        rect.bottom += 8
        bitmapPaint.style = Paint.Style.FILL
        bitmapPaint.color = Color.LTGRAY
        canvas.drawRect(rect, bitmapPaint)
        bitmapPaint.color = Color.BLACK
        for (exhibitor in zone.exhibitors) {
            // indexOf returns the first equal entry, so equal exhibitors share a line.
            val index = zone.exhibitors.indexOf(exhibitor)
            canvas.drawText(exhibitor.name, xFill+42, yFill.toFloat()-index*bitmapPaint.textSize, bitmapPaint)
        }
    }

    override fun drawPins(canvas: Canvas) {
        if (originalImage == null || pins == null) {
            return
        }
        // Scale from image pixels to view pixels. Example: an image 2000 high in a 1000 high view
        // at scale 1 gives factor 2. A pin at (400, 600) in a bitmapRect with left 0 and top 100
        // then lands at xFill 186 and yFill 340.
        val factor = originalImage!!.height.toFloat() / getHeight() / getScale()
        val rect: RectF = bitmapRect ?: return
        for (p in pins!!) {
            val image = pinBitmaps[p.relation]
            val xFill = p.x / factor + rect.left - 14
            val yFill = p.y / factor + rect.top - 60
            if (lastTapUp != null) {
                val xDistance = Math.abs(xFill - lastTapUp!!.x)
                // A tap counts as a hit when it lies within 25 pixels of xFill horizontally and
                // within 25 pixels of yFill+60 vertically, the pin's point before the drawing
                // offset.
                if (xDistance < 25) {
                    // user has clicked on one of the pins, lets deal with that click
                    // check that Y is also close
                    val tapY = yFill + 60
                    val yDistance = Math.abs(tapY - lastTapUp!!.y)
                    if (yDistance < 25) {
                        val zone = p as ExhibitorZone
                        if (zone.exhibitors.isNotEmpty()) {
                            drawExhibitorTooltip(zone, xFill, yFill, canvas, image)
                        }
                    }
                }
            }
            // draw labels if query is set
            if (query != null && !query!!.isEmpty()) {
                val zone = p as ExhibitorZone
                for (exhibitor in zone.exhibitors) {
                    // Case-insensitive substring match; the name is asserted non-null.
                    if (exhibitor.name!!.toLowerCase().contains(query!!.toLowerCase())) {
                        drawExhibitorTooltip(zone, xFill, yFill, canvas, image)
                        // Stopping at the first match gives each zone at most one query tooltip.
                        break
                    }
                }
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            // Taps are only recorded while no query is set, and setting query to null here turns
            // an empty query into none.
            if (query == null || query!!.isEmpty()) {
                // A copy is stored because the framework recycles the original event.
                lastTapUp?.recycle()
                lastTapUp = MotionEvent.obtain(event)
                query = null
                invalidate()
            }
        }
        return super.onTouchEvent(event)
    }
}
