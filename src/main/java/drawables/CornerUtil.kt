/*
 * Builds a rectangle background from ColorUtil's gradient drawable in the given color and sets it
 * on the view, with its own radius for each corner and an optional border.
 */
package drawables

import android.graphics.drawable.GradientDrawable
import android.view.View
import utils.ColorUtil

/** Backgrounds with their own radius for each corner. */
object CornerUtil {

    /**
     * Gives [view] a background of [color] with the corner radii [radii] (top-left, top-right,
     * bottom-right, bottom-left, an x and y pair each), with a 1 px border of [borderColor] if given.
     */
    @JvmStatic
    fun setCornerRadii(view: View, radii: FloatArray, borderColor: Int?, color: Int) {
        view.background = ColorUtil.createGradientDrawable(GradientDrawable.RECTANGLE, color).apply {
            cornerRadii = radii
            // A null border color leaves the drawable without a stroke, and the stroke width is in
            // pixels, not dp.
            borderColor?.let { setStroke(1, it) }
        }
    }
}
