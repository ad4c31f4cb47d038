/*
 * Resolves theme colours by attribute and builds GradientDrawable backgrounds from them.
 */
package utils

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable

/** Colours of the chat rows, read from the theme, and the plain shapes that carry them. */
object ColorUtil {

    /** The colour that the context's theme sets for [attr], an android or library attribute. */
    @JvmStatic
    fun getColor(context: Context, attr: Int): Int {
        // Index 0 of the TypedArray is the single requested attribute. A theme that lacks it
        // yields transparent.
        val values = context.obtainStyledAttributes(intArrayOf(attr))
        // The TypedArray is recycled only after the colour has been read, through also.
        return values.getColor(0, Color.TRANSPARENT).also { values.recycle() }
    }

    @JvmStatic
    fun getDefaultBackgroundColor(context: Context): Int = getColor(context, android.R.attr.colorBackground)

    /**
     * Returns View.LAYOUT_DIRECTION_LTR or LAYOUT_DIRECTION_RTL from the current configuration.
     */
    @JvmStatic
    fun getLayoutDirection(context: Context): Int = context.resources.configuration.layoutDirection

    /** A filled [GradientDrawable] of the given shape (0 rectangle, 1 oval). */
    @JvmStatic
    fun createGradientDrawable(shape: Int, color: Int): GradientDrawable = GradientDrawable().apply {
        this.shape = shape
        setColor(color)
    }

    @JvmStatic
    fun createRoundedDrawable(shape: Int, color: Int, radius: Int, strokeWidth: Int, strokeColor: Int): GradientDrawable =
        createGradientDrawable(shape, color).apply {
            // The radius, an Int in pixels, becomes the Float that GradientDrawable takes. It
            // rounds corners only on a rectangle.
            cornerRadius = radius.toFloat()
            setStroke(strokeWidth, strokeColor)
        }
}
