/*
 * Draws a horizontal track with a filled played part and a round knob, and turns touches into a
 * fraction from 0 to 1. setProgress feeds the playback position in, but it is ignored while
 * isScrubbing is set, from ACTION_DOWN until ACTION_UP or ACTION_CANCEL, so playback updates do
 * not fight the finger. Drawing and touch handling both inset the track by the knob radius, which
 * is half the view height, so the knob stays inside the view.
 */
package uk.co.lanbetro.core.modules.soundimage

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * A progress bar with a knob that the user can drag or tap. The played part is filled from the
 * left; the listener hears the position where the finger is lifted.
 */
class SoundProgressScrubberView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#40000000") }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FF4A90A4") }
    private var listener: OnSoundProgressScrubber? = null
    /**
     * Kept within 0 to 1 by updateProgress.
     */
    private var progress = 0f
    private var isScrubbing = false

    fun setListener(listener: OnSoundProgressScrubber?) {
        this.listener = listener
    }

    /**
     * From 0 to 1; anything outside, or not a number, is clamped. Ignored while the user drags.
     */
    fun setProgress(progress: Float) {
        if (!isScrubbing) {
            updateProgress(progress)
        }
    }

    private fun updateProgress(value: Float) {
        val clamped = if (value.isNaN()) 0f else value.coerceIn(0f, 1f)
        // Redraws only on a real change, so repeated equal playback updates cause no invalidate.
        if (clamped != progress) {
            progress = clamped
            invalidate()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val knobRadius = height / 2f
        // Floored at 1 so that a view no wider than its height never divides by zero or by a
        // negative width.
        val trackWidth = (width - 2 * knobRadius).coerceAtLeast(1f)
        // E.g. width 220 and height 20 give radius 10 and track 200, so a touch at x 110 gives
        // 0.5.
        val position = (event.x - knobRadius) / trackWidth
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                isScrubbing = true
                parent?.requestDisallowInterceptTouchEvent(true)
                updateProgress(position)
            }
            MotionEvent.ACTION_MOVE -> updateProgress(position)
            MotionEvent.ACTION_UP -> {
                updateProgress(position)
                isScrubbing = false
                // Only the lift reports to the listener; down and move just redraw.
                listener?.scrubPositionUpdate(progress)
            }
            // Cancel reports nothing and leaves the knob where the finger was until the next
            // setProgress.
            MotionEvent.ACTION_CANCEL -> isScrubbing = false
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val knobRadius = height / 2f
        val trackWidth = width - 2 * knobRadius
        val trackTop = height * 3f / 8f
        val trackBottom = height * 5f / 8f
        canvas.drawRect(knobRadius, trackTop, knobRadius + trackWidth, trackBottom, trackPaint)
        val knobX = knobRadius + trackWidth * progress
        canvas.drawRect(knobRadius, trackTop, knobX, trackBottom, progressPaint)
        canvas.drawCircle(knobX, knobRadius, knobRadius, progressPaint)
    }
}
