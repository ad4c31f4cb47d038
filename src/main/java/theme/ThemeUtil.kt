/*
 * Supplies system sans-serif typefaces and converts dp to pixels.
 */
package theme

import android.content.res.Resources
import android.graphics.Typeface
import kotlin.math.roundToInt

/** The chat screen's fonts and sizes. */
object ThemeUtil {

    @JvmStatic
    fun getRegularFont(): Typeface = Typeface.create("sans-serif", Typeface.NORMAL)

    @JvmStatic
    fun getMediumFont(): Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

    /**
     * Uses the system display density and rounds to the nearest pixel: 10 dp at density 2.625
     * gives 26.25, which rounds to 26.
     */
    @JvmStatic
    fun dpToPx(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density).roundToInt()
}
