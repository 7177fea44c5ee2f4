/*
 * Lays tags out as wrapping rows of text views, rebuilding every child view on each measure pass
 * from items and itemsSelected. Each pass inflates a row and adds tags to it while their summed
 * widths fit, starting a new row when the next tag would pass the width limit. Selection lives in
 * itemsSelected, not in the views, so it survives each rebuild. In selectable mode a tap toggles
 * an item there and swaps its background. The context must be an Activity, since inflation goes
 * through its layoutInflater.
 */
package com.veltavo.android.ui

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.veltavo.android.model.CategoryTag
import com.veltavo.android.util.ScreenMetrics.dipToPixels
import com.veltavo.gherbo.R

class TagLayout : LinearLayout {

    /**
     * Read on each measure pass, so a change shows after the next layout.
     */
    var selectable = false
    var itemsSelected = ArrayList<CategoryTag>()
    var items = ArrayList<CategoryTag>()

    constructor(context: Context, attributeSet: AttributeSet, defStyle:Int) : super(context,attributeSet, defStyle) {
        orientation = VERTICAL
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context,attributeSet) {
        orientation = VERTICAL
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Measure can run several times per layout, so the views are dropped and recreated each
        // time, taking their click listeners with them.
        removeAllViews() // remove all views
        // With no items the layout stays empty and measures as such.
        if (items.size > 0) {
            var lineLayout:LinearLayout = ((context as Activity).layoutInflater.inflate(R.layout.row_tags, this,false)) as LinearLayout
            addView(lineLayout)
            var xPos = 0
            for (item in items) {
                val itemTagRes:Int = if (selectable) R.layout.item_tag_selectable else R.layout.item_tag
                val itemTag:TextView = ((context as Activity).layoutInflater.inflate(itemTagRes, null, false)) as TextView
                if (selectable) {
                    // set background
                    if (itemsSelected.contains(item)) {
                        itemTag.background = context.getDrawable(R.drawable.bg_item_tag_selected)
                    } else {
                        itemTag.background = context.getDrawable(R.drawable.bg_item_tag_unselected)
                    }
                    // The click changes itemsSelected and the background directly, without a new
                    // layout pass.
                    itemTag.setOnClickListener({
                        if (itemsSelected.contains(item)) {
                            itemsSelected.remove(item)
                            itemTag.background = context.getDrawable(R.drawable.bg_item_tag_unselected)
                        } else {
                            itemsSelected.add(item)
                            itemTag.background = context.getDrawable(R.drawable.bg_item_tag_selected)
                        }
                    })
                }
                itemTag.text = item.name
                // Measuring with unspecified size (0) gives the tag's natural width for the wrap
                // check.
                itemTag.measure(0,0)
                val hairGap = dipToPixels(context, 3f).toInt()

                val tagHeight:Int = if (selectable) {
                    dipToPixels(context, 32f).toInt()
                } else {
                    dipToPixels(context, 22f).toInt()
                }

                val layoutParams:LinearLayout.LayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                layoutParams.setMargins(hairGap,0,hairGap,0)
                layoutParams.height = tagHeight
                itemTag.layoutParams = layoutParams

                // The width includes the left and right margins.
                val tagWidth:Int = itemTag.getMeasuredWidth()+(hairGap*2)
                // Wraps when the row would exceed the available width minus 40 pixels. Example:
                // width 1000, xPos 900 and tagWidth 80 give 980 > 960, so the tag starts a new row
                // at xPos 0, leaving xPos 80. A tag wider than the limit still starts a new row,
                // even when the current one is empty.
                if ((xPos+tagWidth) > (View.MeasureSpec.getSize(widthMeasureSpec)-40)) {
                    // need a new layout!
                    lineLayout = ((context as Activity).layoutInflater.inflate(R.layout.row_tags,this,false)) as LinearLayout
                    addView(lineLayout)
                    xPos = 0
                }
                lineLayout.addView(itemTag)
                xPos += tagWidth
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

}
