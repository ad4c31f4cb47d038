/*
 * Draws an arc with one reused Paint and RectF. progress sets the sweep directly, while
 * isIndeterminate starts a one-second looping animator that rotates a fixed quarter arc.
 */
package com.zoho.livechat.android.ui.customviews

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import theme.ThemeUtil

/**
 * A progress ring: the arc of [progress] percent, or, while [isIndeterminate], a quarter arc that
 * spins until [stopAnimation].
 */
class CircularProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = ThemeUtil.dpToPx(3f).toFloat()
    }
    private val bounds = RectF()
    private var spinner: ValueAnimator? = null
    /**
     * -90 degrees is the top of the circle, as drawArc counts clockwise from three o'clock.
     */
    private var startAngle = -90f

    /**
     * Not clamped: the sweep is progress times 3.6 degrees, so 50 draws half the ring.
     */
    var progress = 0
        set(value) {
            field = value
            invalidate()
        }

    var isIndeterminate = false
        set(value) {
            field = value
            // Cancels any running spinner first, so setting true twice never leaves two animators.
            stopAnimation()
            if (value) {
                spinner = ValueAnimator.ofFloat(0f, 360f).apply {
                    duration = 1000
                    repeatCount = ValueAnimator.INFINITE
                    interpolator = LinearInterpolator()
                    addUpdateListener { startAngle = it.animatedValue as Float; invalidate() }
                    start()
                }
            }
            invalidate()
        }

    fun setColor(color: Int) {
        paint.color = color
        invalidate()
    }

    /**
     * Resets the angle but not isIndeterminate, so a quarter arc stays drawn, still, at the top.
     */
    fun stopAnimation() {
        spinner?.cancel()
        spinner = null
        startAngle = -90f
    }

    override fun onDraw(canvas: Canvas) {
        // Keeping half the stroke inside each edge stops the line from being clipped.
        val inset = paint.strokeWidth / 2
        bounds.set(inset, inset, width - inset, height - inset)
        canvas.drawArc(bounds, startAngle, if (isIndeterminate) 90f else progress * 3.6f, false, paint)
    }
}
