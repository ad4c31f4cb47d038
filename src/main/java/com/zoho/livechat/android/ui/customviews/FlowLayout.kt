/*
 * Measures and lays out with the same row-breaking rule, so both passes agree on where rows end.
 * Gone children are skipped; invisible ones still take space.
 */
package com.zoho.livechat.android.ui.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/** Lays its children out left to right in rows, starting a new row where the next child does not fit. */
open class FlowLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        // Without a width limit every child stays on one row.
        val maxWidth = if (widthMode == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE
        else MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        var rowWidth = 0
        var rowHeight = 0
        var width = 0
        var height = 0
        forEachVisibleChild { child ->
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            // rowWidth > 0 keeps a child wider than the limit on its own row instead of opening an
            // empty row first.
            if (rowWidth > 0 && rowWidth + child.measuredWidth > maxWidth) {
                // Finished rows add to height, and the last row's height is added at the end. With
                // limit 100 and children 60×20, 50×30 and 30×10, the rows are 60 and 80 wide,
                // giving width 80 and height 20 + 30 = 50 before padding.
                height += rowHeight
                rowWidth = 0
                rowHeight = 0
            }
            rowWidth += child.measuredWidth
            rowHeight = maxOf(rowHeight, child.measuredHeight)
            width = maxOf(width, rowWidth)
        }
        setMeasuredDimension(
            resolveSize(width + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(height + rowHeight + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Inner right edge in this view's own coordinates.
        val right = r - l - paddingRight
        var x = paddingLeft
        var y = paddingTop
        var rowHeight = 0
        forEachVisibleChild { child ->
            if (x > paddingLeft && x + child.measuredWidth > right) {
                x = paddingLeft
                y += rowHeight
                rowHeight = 0
            }
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            x += child.measuredWidth
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
    }

    private inline fun forEachVisibleChild(action: (View) -> Unit) {
        for (i in 0 until childCount) getChildAt(i).takeIf { it.visibility != View.GONE }?.let(action)
    }
}
