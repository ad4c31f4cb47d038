/*
 * Tests the typing indicator row. Its three dots scale in an endless animation that
 * cancelAnimation must stop and reset, and its label exists only under a right-to-left locale.
 * peakScaleOver pauses the choreographer and steps the main looper 20 ms at a time, recording the
 * first dot's largest horizontal scale. Stepping the clock bounds each measurement, since an
 * endless animation would otherwise never let the looper go idle.
 */
package app.chat.message

import android.os.Looper
import chat.library.R
import com.zoho.livechat.android.models.SalesIQChat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TypingIndicatorViewHolderTest {
    private fun holder() = TypingIndicatorViewHolder(Rows.inflate(Rows.activity(), R.layout.row_typing), false)

    /** Frames only as the clock moves, so the endless loop can't keep the looper busy forever. */
    private fun peakScaleOver(holder: TypingIndicatorViewHolder, millis: Int): Float {
        // While paused, frames arrive only as idleFor moves the clock forward.
        ShadowChoreographer.setPaused(true)
        var peak = 0f
        // 1100 ms gives 55 steps of 20 ms each.
        repeat(millis / 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            peak = maxOf(peak, holder.dot1.scaleX)
        }
        return peak
    }

    @Test
    fun dotsPulseInALoopAndRestAfterCancel() {
        val holder = holder()
        holder.bind(SalesIQChat("c1", "v1", 0L, 2), Rows.message("""{"chat_id":"c1","message_type":"text","message_id":"1"}"""))
        // The first window is discarded so the animation is well under way; the second window must
        // then reach a scale above 1.5.
        peakScaleOver(holder, 1100)
        assertTrue(peakScaleOver(holder, 1100) > 1.5f)

        holder.cancelAnimation()
        // The peak starts at 0, so a result of exactly 1 means the first dot stayed at rest
        // through all 55 frames after the cancel.
        assertEquals(1f, peakScaleOver(holder, 1100))
        assertFalse(holder.animatorSet.isRunning)
        // The product of the two scales is checked against 1 for the second and third dots.
        for (dot in listOf(holder.dot2, holder.dot3)) assertEquals(1f, dot.scaleY * dot.scaleX)
    }

    @Test
    @Config(qualifiers = "ar-ldrtl")
    fun rightToLeftShowsTheCapitalisedLabel() {
        assertEquals("Typing", holder().label.text.toString())
    }

    @Test
    fun leftToRightLeavesTheLabelUnset() {
        assertNull(holder().label)
    }
}
