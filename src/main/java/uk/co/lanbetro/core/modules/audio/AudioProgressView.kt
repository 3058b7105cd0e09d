package uk.co.lanbetro.core.modules.audio

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * A thin bar filled from the left by the part of the track already played.
 */
class AudioProgressView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val trackPaint = Paint().apply { color = Color.parseColor("#33000000") }
    private val progressPaint = Paint().apply { color = Color.parseColor("#FF4A90A4") }

    /**
     * From 0 to 1; anything outside, or not a number, is clamped.
     */
    private var percentComplete = 0f

    fun setPercentComplete(fraction: Float) {
        val clamped = if (fraction.isNaN()) 0f else fraction.coerceIn(0f, 1f)
        if (clamped != percentComplete) {
            percentComplete = clamped
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), trackPaint)
        canvas.drawRect(0f, 0f, width * percentComplete, height.toFloat(), progressPaint)
    }
}
